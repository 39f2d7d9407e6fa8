/*
 * Mutable record of one product line in a conference, holding the product, its variant fields,
 * warehouse and location, batch data and quantities. The key getters join field values into
 * strings for matching lines, each leaving out a different subset. getSortKey gives the order that
 * CMovProdutoConferenciaComparator applies.
 */
package pt.elsif.autil;

public class CMovProdutoConferencia implements Cloneable
{
	public int NumRegisto;
	public String Codigo, Descricao;
	public double QuantNormal,TempQuantCtrl;
	public String Armazem,Localizacao,LocalizacaoDesc,Estacao,Sexo,Referencia,Modelo,Cor,Tamanho;
	public String Comprimento,Fornece,Lote,DataFabrico,DataValidade,Identifica,Saft_SerialNumber,UDI;
	public int Pro_Lote,Pro_Referencia,Pro_ControlaDataValidade_Fabrico;
	public double Preco;
	public String LocalizacaoDestino,OutUniCod; public double OutUniQuant;
	public String MemoTransf;
	public String AUtil_IdentificaDescontou;
	public int RegistaMVO;
	public String ArmazemDestino;
	public String MVO_NumeroSerie;
	public double QuantMult;

	public CMovProdutoConferencia()
	{
		NumRegisto=0;
		Codigo="";
		Descricao="";
		QuantNormal = 0;
		TempQuantCtrl=0;
		Armazem="";
		Localizacao="";
		LocalizacaoDesc="";
		Estacao="";
		Sexo="";
		Referencia="";
		Modelo="";
		Cor="";
		Tamanho="";
		Comprimento="";
		Fornece="";
		Lote="";
		DataFabrico="";
		DataValidade="";
		Identifica="";
		Saft_SerialNumber="";
		UDI="";
		Pro_Lote=0;
		Pro_Referencia=0;
		Preco=0;
		LocalizacaoDestino="";
		OutUniCod=""; OutUniQuant=0;
		MemoTransf="";
		AUtil_IdentificaDescontou="";
		RegistaMVO=0;
		ArmazemDestino="";
		Pro_ControlaDataValidade_Fabrico=0;
		MVO_NumeroSerie="";
		QuantMult=1;
	}

	/**
	 * Fields are joined with no separator, so two lines share a key only when the whole joined
	 * text matches; getChaveConferencia returns the same text as this method.
	 */
	public String getChave()
	{
		return (Codigo + Armazem + Localizacao + Estacao + Sexo + Referencia + Modelo + Cor + Tamanho + Comprimento + Lote);
	}
	
	/**
	 * Uses the same fields as getChave but ends with UDI instead of Lote, so lines with different
	 * batches but the same UDI get the same key.
	 */
	public String getChaveSemLote()
	{
		return (Codigo + Armazem + Localizacao + Estacao + Sexo + Referencia + Modelo + Cor + Tamanho + Comprimento + UDI);
	}

	public String getChaveConferencia()
	{
		return (Codigo + Armazem + Localizacao + Estacao + Sexo + Referencia + Modelo + Cor + Tamanho + Comprimento + Lote);
	}

	public String getChaveConferenciaSemLote()
	{
		// Drops Lote from the conference key; the two getters below drop Localizacao, and then
		// both Localizacao and Lote.
		return (Codigo + Armazem + Localizacao + Estacao + Sexo + Referencia + Modelo + Cor + Tamanho + Comprimento);
	}

	public String getChaveConferenciaSemLoc()
	{
		return (Codigo + Armazem + Estacao + Sexo + Referencia + Modelo + Cor + Tamanho + Comprimento + Lote);
	}

	public String getChaveConferenciaSemLocLote()
	{
		return (Codigo + Armazem + Estacao + Sexo + Referencia + Modelo + Cor + Tamanho + Comprimento);
	}

	public String getSortKey()
	{
		// Only here are fields separated by ";". For example, Armazem "A1", Localizacao "L2",
		// Codigo "X" and NumRegisto 7 give "A1;L2;X" followed by Funcoes.Zerar's result for "7"
		// and 10.
		return (Armazem + ";" + Localizacao + ";" + Codigo + Funcoes.Zerar(String.valueOf(NumRegisto), 10));
	}
	
	@Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
