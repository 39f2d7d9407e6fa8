/*
 * Serializable holder of code, description and grouping strings; Movimenta starts at 1, while
 * Diversos and IvaCaixa start at 0.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class RegistoTabela_OL implements Serializable {

	
	private static final long serialVersionUID = -3251950279991862416L;
	
	public String	Codigo="",		
				  	Descricao="",
				  	DescricaoAgeMar="",
				  	TipoCli="",
				  	Observa="";
	public int	Diversos=0;
	
	public String	Contribuinte="";
	
	public int Movimenta=1;
	
	public int IvaCaixa=0;
	
	public String	Grupo="",
				  	Familia="",
				  	Subfamilia="";
}
