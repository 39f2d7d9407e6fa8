/*
 * Plain record, not Serializable, holding a product line's Existencia and Contagem per warehouse,
 * location and lot; every field starts empty or zero.
 */
package pt.elsif.autil;

public class ContagemExistencias
{
	public int NumRegisto;
	public String Codigo, Descricao;
	public String Armazem, Localizacao;
	public String Lote;
	public double Existencia;
	public double Contagem;

	public ContagemExistencias()
	{
		NumRegisto=0;
		Codigo="";
		Descricao="";
		Armazem="";
		Localizacao="";
		Lote="";
		Existencia=0;
		Contagem=0;
	}

}
