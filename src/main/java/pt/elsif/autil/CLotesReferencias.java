/*
 * Serializable record of a batch (Lote and its two dates) with the product variant fields; the
 * constructor sets every field to an empty string, so none starts null.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class CLotesReferencias implements Serializable
{
	private static final long serialVersionUID = -1240256363745372572L;
	public String Lote, DataFabrico, DataValidade;
	public String Estacao,Sexo,Referencia,Modelo,Cor,Tamanho;
	public String Comprimento,Fornecedor;

	public CLotesReferencias()
	{
		Lote="";
		DataFabrico="";
		DataValidade="";
		Estacao="";
		Sexo="";
		Referencia="";
		Modelo="";
		Cor="";
		Tamanho="";
		Comprimento="";
		Fornecedor="";
	}
}
