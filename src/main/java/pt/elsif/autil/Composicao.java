/*
 * Serializable line of a composition: a component product with quantity, price, stock, location
 * and batch fields, plus a related Inventario.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class Composicao implements Serializable
{
	private static final long serialVersionUID = 7778867865648848145L;
	public int Selecionado;
	public String Codigo, Descricao;
	public double Quantidade,Preco;
	public double Existencia;
	public String Armazem, Localizacao;
	public String Lote,CtrlLote,DataFabrico,DataValidade;
	public int NumRegisto;
	public String TipoPrecoAplicar;
	
	/**
	 * The constructor does not set this field, so it stays null until assigned.
	 */
	public Inventario Produto_Relacionado;

	public Composicao()
	{
		Selecionado=0;
		Codigo="";
		Descricao="";
		Quantidade=0;
		Preco=0;
		Existencia=0;
		Armazem="";
		Localizacao="";
		Lote="";
		CtrlLote="";
		DataFabrico="";
		DataValidade="";
		NumRegisto=0;
		TipoPrecoAplicar="";
	}

}
