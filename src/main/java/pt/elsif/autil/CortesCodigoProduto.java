package pt.elsif.autil;

public class CortesCodigoProduto {

	public CortesCodigoProduto() {
		
	}
	

	/**
	 * @param CodigoBarras Código de barras lido 
	 * @return <b>class CortesCodigoProdutoRet</b><br>
	 * 		.Cortou = TRUE-FALSE se Cortou o Código<br>
	 * 		.Corte1 = Código do Produto a procura a base<br>
	 * 		.tipoCorteQ_P = "Q"-Quantidade "P"-Preço<br>
	 * 		.Corte2 = Valor a Cortar (Quantidade ou Preço, consoante está nas configurações)<br>
	 * 		 
	 * {@link CortesCodigoProdutoRet}
	 */
	public CortesCodigoProdutoRet CheckCorte(String CodigoBarras) {
		// Default result: not cut, with the product code equal to the scanned code.
		CortesCodigoProdutoRet Ret = new CortesCodigoProdutoRet();		
		Ret.CodigoProduto = CodigoBarras;
		if ((MainMod.Config_ControlEspecifico != 0) || (MainMod.Config_ControlOficial != 0)) {
			if (MainMod.Config_Corte1 != 0) {				
				// The code must be strictly longer than Corte1 so that digits remain after the
				// cut.
				if (CodigoBarras.length() > MainMod.Config_Corte1) {
					try {
						// The digits from position Corte1 on are the quantity. E.g. with Corte1 7
						// and Config_Divisao 1000, "12345670250" leaves "0250", which gives 250 /
						// 1000 = 0.25.
						if (MainMod.Config_ControlEspecifico == 1) {
							String Codigo = Funcoes.cSubString(CodigoBarras, 0, MainMod.Config_Corte1, false);
							int Quanti = Integer.parseInt(CodigoBarras.substring(MainMod.Config_Corte1));
							Ret.Cortou = true;
							Ret.CodigoProduto = Codigo;
							Ret.Corte1 = Double.parseDouble(Codigo);
							Ret.Corte2 = Double.valueOf(Quanti) / Double.valueOf(MainMod.Config_Divisao);
							Ret.tipoCorteQ_P = "Q";
						}
						// This can overwrite the result of the block above. If a code matches both
						// a price and a quantity prefix, the quantity block runs last and wins.
						if (MainMod.Config_ControlOficial == 1) {
							// INSTRUÇOES
							// PrefixoPrecoCodigo1 e PrefixoPrecoCodigo2 -
							// Prefixos de Código de barras que tem preço
							// no fim
							// PrefixoPrecoCorte1 = Número de digitos depois
							// do prefixo a usar como código
							// PrefixoPrecoCorte2
							// Dívide o preço por: Config_PrefixoPrecoDivisor
							// (Ex: 100) para obter o preço final

							// PrefixoQuantCodigo1 e PrefixoQuantCodigo2 -
							// Prefixos de Código de barras que tem
							// quantidade
							// PrefixoQuantCorte1 = Número de digitos depois
							// do prefixo a usar como código
							// PrefixoQuantCorte2
							// Dívide a quantidade por: Config_PrefixoQuantDivisor
							// (Ex: 1000) para obter a quantidade final
							String Prefixo;
							// The first two characters are compared with the decimal text of each
							// prefix, so only prefixes written with two digits can match.
							Prefixo = Funcoes.cSubString(CodigoBarras, 0, 2, false);
							if (Prefixo.equals(String.valueOf(MainMod.Config_Prefixo1Preco)) || Prefixo.equals(String.valueOf(MainMod.Config_Prefixo2Preco))) {
								String Codigo = Funcoes.cSubString(CodigoBarras, 2, MainMod.Config_PrefixoPrecoCorte1, false);
								// Price digits start after the prefix and code. E.g. with
								// Config_PrefixoPrecoDivisor 100, "00199" gives 1.99.
								String Preco = CodigoBarras.substring(2 + MainMod.Config_PrefixoPrecoCorte1);
								Ret.Cortou = true;				
								Ret.Corte1 = Double.parseDouble(Codigo);
								Ret.Corte2 = Double.valueOf(Integer.parseInt(Preco)) / Double.valueOf(MainMod.Config_PrefixoPrecoDivisor);
								Ret.CodigoProduto = Codigo;
								Ret.tipoCorteQ_P = "P";								
							}
							if (Prefixo.equals(String.valueOf(MainMod.Config_Prefixo1Quant)) || Prefixo.equals(String.valueOf(MainMod.Config_Prefixo2Quant))) {
								String Codigo = Funcoes.cSubString(CodigoBarras, 2, MainMod.Config_PrefixoQuantCorte1, false);
								String Quanti = CodigoBarras.substring(2 + MainMod.Config_PrefixoQuantCorte1);
								Ret.Cortou = true;
								Ret.Corte1 = Double.parseDouble(Codigo);
								Ret.Corte2 = Double.valueOf(Integer.parseInt(Quanti)) / Double.valueOf(MainMod.Config_PrefixoQuantDivisor);
								Ret.CodigoProduto = Codigo;
								Ret.tipoCorteQ_P = "Q";
							}
						}
					}
					catch (Exception e) {
						// Any parse failure resets the result to uncut: non-digits, a remainder
						// too long for int, or a remainder that is empty. Corte1, Corte2 and
						// tipoCorteQ_P may keep earlier values, so read them only when Cortou is
						// true.
						Ret.Cortou = false;
						Ret.CodigoProduto = CodigoBarras;
					}					
				}
			}
		} 
		return Ret;
	}

	/**
	 * Inner non-static class, so creating one requires a CortesCodigoProduto instance.
	 */
	public class CortesCodigoProdutoRet {
		public boolean Cortou = false;
		public String CodigoProduto = "";
		public String tipoCorteQ_P = "";
		public double Corte1 = 0;
		public double Corte2 = 0;
	}
}
