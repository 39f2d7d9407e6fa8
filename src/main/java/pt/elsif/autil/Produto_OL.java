/*
 * Serializable data holder with field defaults and no behaviour; other classes fill and read its
 * fields directly.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class Produto_OL implements Serializable {


	/**
	 * Kept fixed so that serialized instances stay readable after compatible changes to the
	 * fields, as long as this value is not changed.
	 */
	private static final long serialVersionUID = -7381118234985982184L;
	
	
	public int Selecionado = 0;
	public String 	Codigo="",
					Descricao="";
	public String		IvaTabVenda="";
	public double			IvaTaxaVenda = 0;		
	public int	IvaIncluido=0;
	public String 	TipoProduto="";
	public String		Armazem="",
						Localizacao="";
	public String		Lote="",		
			    		Estacao="",		
						Sexo="",		
						Referencia="",	
						Modelo="",		
						Cor="",		
						Tamanho="",		
						Comprimento="",	
						Fornecedor="";
	public double	Existencia=0;	
	/**
	 * Nothing in this class computes PrecoVenda, PrecoVendaSemIva or the numbered prices from one
	 * another.
	 */
	public double	PrecoVenda=0,
					PrecoVendaSemIva=0,
			   		PrecoVenda1=0,
					PrecoVenda2=0,
			   		PrecoVenda3=0,
			   		PrecoVenda4=0,		
			   		PrecoVenda5=0,
			   		PrecoVenda6=0,
			   		PrecoVenda7=0;
	public double PrecoLote=0;
	public String		PrecoEmPromocao=""; 
	public double	Desconto1=0,		
			    	Desconto2=0,		
			    	Desconto3=0,
			    	MaxDesconto1=0,	
			    	MaxDesconto2=0,	
			    	MaxDesconto3=0;
	public String		DescontoEmPromocao="";
	public String		UnidadeVenda="";
	public String Vendedor="";
	public int  CtrlExistencia=0;		
	public String	LoteDataFabrico="",	
			    	LoteDataValidade="";
	public int ProdutoDiversos=0;
	public int ProdutoOutUni=0;
	public String OutUniDefault="";
	public int ProdutoServicos=0;
	public int ClienteIRS=0;
	public double ClienteIRSTaxa=0;
	public double PrecoCusto=0,
				  PrecoCompra=0,
				  DescontoPromocaoValor=0;
	public int ProdutoComposicao=0;
	public int ProdutoPreco=0;
	public int InibirMensagemAviso=0;
	/**
	 * Unlike most numeric fields here, FormulaLote starts at 3, and ControlaDataValidade_Fabrico,
	 * Movimenta and Movimenta_ClienteProdutos start at 1, so an unfilled object does not read as
	 * all zeros.
	 */
	public int FormulaLote=3;
	public int ControlaDataValidade_Fabrico=1;
	public String SAFT_SerialNumber="";
	public String SAFT_SerialNumberT="";
	public int Movimenta=1;
	public int Movimenta_ClienteProdutos=1;
	public int CodBarras_ActivaQuant=0;
	public double CodBarras_Quant=0;
	/**
	 * Medic through MultiplosUnidade have no access modifier, so only classes in pt.elsif.autil
	 * can read or set them.
	 */
	int Medic=0;
	int DispositivoMedic=0;
	int DispositivoMedicRepeteSerie=0;
	int ProdutoReferencias=0;
	double MultiplosUnidade=0;
	public double DescontoCompra1=0,
				DescontoCompra2=0,
				DescontoCompra3=0;
	public String ForneceExterno="",
				ForneceExternoDescricao="";		
	public String IvaTabCompra="";
	public String IvaTabCompraDescricao="";
	public double IvaTaxaCompra=0;
	public double PVP=0,
				  Preco=0;
	public int Medic_AplicaMCF=0;
	public int Medic_AplicaMC=0;
	public int Medic_Guarda_MC=0;
	public int Medic_Guarda_MCF=0;
	public double Desconto1PromoCli=0,
			Desconto2PromoCli=0,
			Desconto3PromoCli=0,
			PrecoPromoCli=0;
	public int Medic_RetiraIvaCompras=0;

}
