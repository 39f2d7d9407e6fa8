/*
 * Prices products from margin tiers in TabMargensEntidade, and decides and records MVO control for
 * products, all through queries on the SQLiteDatabase each method is given. MC_SQL_Patamar_str
 * builds an extra WHERE fragment that narrows the tier lookup to the client's or supplier's own
 * group. MC_CalculaPVA, MC_CalculaPVF, MC_Preco_cur and MC_Guarda append that fragment to the same
 * "CliFor, LimiteMinimo<=price<=LimiteMaximo" tier query and read the first row found.
 * MC_CalculaPVA and MC_CalculaPVF work backwards from a retail price, while MC_Preco_cur works
 * forwards from a base price and fills an MCPreco_RetVal, which MC_Guarda also resets and loads
 * with tier values. Final prices are rounded to the shared MainMod.Config_CasaDecPreco, and MVO
 * movements record MainMod.Utilizador.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

public class MedicMC_OL {
	
	/**
	 * Picks which entity column the tier must match from one TabMargensEntidade row (Limit 1) for
	 * the given CliFor. Each later non-blank column among Terceiro, Grupo, Familia and SubFamilia
	 * overrides the earlier ones, so SubFamilia wins over Familia, Familia over Grupo, and so on.
	 * The returned text is appended straight after "CliFor=?" in the tier queries. Example: with
	 * Grupo "A" and Familia "B" both set, client "C001" whose Familia is "F9" gives " and
	 * Familia='F9'".
	 */
	public static String MC_SQL_Patamar_str(String str_CliFor, String str_CodEnt, SQLiteDatabase dbSQL ){
		String str_Patamar="";
		String str_Campo="";
		String str_Valor="";
		
		// Upper-casing lets "c" and "f" reach the "C" and "F" branches below, and the query
		// parameter is upper-cased too.
		str_CliFor=str_CliFor.toUpperCase();		
		
		Cursor cursor = dbSQL.rawQuery("Select Terceiro,Grupo,Familia,SubFamilia from TabMargensEntidade where CliFor=? Limit 1" , new String[] {str_CliFor} );
		if (cursor.moveToNext()){
			if (cursor.getString(cursor.getColumnIndex("Terceiro")).trim().length() > 0) {str_Campo = "Terceiro";}
			if (cursor.getString(cursor.getColumnIndex("Grupo")).trim().length() > 0) {str_Campo = "Grupo";}				
			if (cursor.getString(cursor.getColumnIndex("Familia")).trim().length() > 0) {str_Campo = "Familia";}				
			if (cursor.getString(cursor.getColumnIndex("SubFamilia")).trim().length() > 0) {str_Campo = "SubFamilia";}				
		}
		cursor.close();
		
		// When no column is set, or no row exists for this CliFor, the empty fragment leaves the
		// tier queries filtered by CliFor and price only.
		if (str_Campo.trim().length() == 0){
			str_Campo="";
			return str_Patamar;
		} 
		// For "Terceiro" the entity code itself is the value; otherwise the chosen column is read
		// from the entity's Clientes (C) or Fornecedores (F) record keyed by Codigo. Any other
		// CliFor leaves the value empty, giving a fragment such as " and Grupo=''".
		if (str_CliFor.equals("C")){
			if (str_Campo.toUpperCase().equals("Terceiro".toUpperCase())){
				str_Valor = str_CodEnt;
			} else {
				str_Valor = Funcoes.ResultaCampo_str("Clientes",str_Campo,"Codigo",str_CodEnt,"",dbSQL);	
			}
		}

		if (str_CliFor.equals("F")){
			if (str_Campo.toUpperCase().equals("Terceiro".toUpperCase())){
				str_Valor = str_CodEnt;
			} else {
				str_Valor = Funcoes.ResultaCampo_str("Fornecedores",str_Campo,"Codigo",str_CodEnt,"",dbSQL);	
			}
		}

		// Aspas duplicadas para o valor não quebrar a instrução SQL
		str_Patamar = " and "+str_Campo+"='"+String.valueOf(str_Valor).replace("'", "''")+"'";		
		return str_Patamar;		
	}
	
	/**
	 * Derives the base price from a retail price by undoing the tier factor: (PrecoPVP minus fixed
	 * amounts) divided by (1 + Arm_Perc/100 + Farm_Perc/100) times the VAT multiplier over (1 -
	 * Farm_INF/100), rounded to Config_CasaDecPreco. Returns 0 when no framing method is
	 * configured or no tier row matches. Returns the product's stored PrecoVendaArm when the
	 * method is "PVA".
	 */
	public static double MC_CalculaPVA(Context contText,String STRCliFor,String STRCLiente,String STRProduto,double PrecoPVPMax,double PrecoPVP,SQLiteDatabase dbSQL ){
		
		double MC_CalculaPVA_result=0;

		String STR_Patamar = MC_SQL_Patamar_str(STRCliFor, STRCLiente, dbSQL );
		
		// The method is read from TabMargensEntidade through Funcoes.ResultaCampo_str with no key
		// column.
		String STRTipoPrecoPVF = Funcoes.ResultaCampo_str("TabMargensEntidade","ModoPVF_MetodoEnquadramento","","","",dbSQL);
		if (STRTipoPrecoPVF.trim().length() == 0) {
			// Any exception raised while showing the toast is printed and swallowed, so the method
			// still returns 0.
			try {
				Toast.makeText(contText, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
			} catch (Exception e){
				System.out.println(e);
			}
			return MC_CalculaPVA_result;
		} 
		
		double DoubleTipoPreco = 0;
		
		// "PVP" uses the current retail price and "PVPMax" the maximum one; any other value, such
		// as "PVA", leaves 0 as the tier price.
		if (STRTipoPrecoPVF.equals("PVP")){
			DoubleTipoPreco = PrecoPVP;
		}
		if (STRTipoPrecoPVF.equals("PVPMax")){
			DoubleTipoPreco = PrecoPVPMax;
		}
		
		
		Cursor cursor;
		double DoublePercIva=0;
		String MedicCompart="";
		cursor = dbSQL.rawQuery("Select MedicComparticipado,IvaTaxaCompra,PrecoVendaArm from Produtos where Codigo=?" , new String[] {STRProduto} );
		if (cursor.moveToNext()){
			// A purchase VAT rate of 6 becomes the multiplier 1.06.
			DoublePercIva = (cursor.getDouble(cursor.getColumnIndex("IvaTaxaCompra")))/100+1;
			
			// The "PVA" method skips the tier calculation when the product exists; the cursor is
			// closed first because this exits early.
			if (STRTipoPrecoPVF.equals("PVA")){
				MC_CalculaPVA_result = cursor.getDouble(cursor.getColumnIndex("PrecoVendaArm"));
				cursor.close();
				return MC_CalculaPVA_result;
			}
			
			MedicCompart = cursor.getString(cursor.getColumnIndex("MedicComparticipado"));
		}		
		cursor.close();

		// The Patamar fragment is concatenated into the SQL while CliFor and both price bounds are
		// bound, with the tier price passed as text (12.5 becomes "12.5"). If no row matches, the
		// result stays 0.
		cursor = dbSQL.rawQuery("Select * from TabMargensEntidade where CliFor=?" + STR_Patamar +" and LimiteMinimo<=?  and LimiteMaximo>=?" , new String[] {STRCliFor,String.valueOf(DoubleTipoPreco) ,String.valueOf(DoubleTipoPreco)});
		if (cursor.moveToNext()){		
			double P1041=0;
			// Port1041 adjustment applies to a comparticipated product ("1") with a positive
			// Port1041 and PVPMax, whose PVP exceeds ModoPVF_PVPMaximoPort1041 and sits less than
			// Port1041 percent below PVPMax; its PVP becomes PVPMax lowered by Port1041 percent.
			// Example: PVPMax 10, PVP 9.8, Port1041 6 give a 2% gap, below 6%, so PVP becomes 10 -
			// 0.6 = 9.4. In this branch the new PVP is always lower than the old one.
			if (MedicCompart.equals("1") && cursor.getDouble(cursor.getColumnIndex("Port1041")) > 0 && PrecoPVPMax > 0 ){				
				if (PrecoPVP > cursor.getDouble(cursor.getColumnIndex("ModoPVF_PVPMaximoPort1041"))){
					if (!( (((PrecoPVPMax-PrecoPVP)/PrecoPVPMax)*100) >= cursor.getDouble(cursor.getColumnIndex("Port1041")))){
						P1041 = cursor.getDouble(cursor.getColumnIndex("Port1041"));
						PrecoPVP = PrecoPVPMax - (P1041/100)*PrecoPVPMax;
					}
				}
			}
			
			double PercArm=0,ValorArm=0,PercFarm=0,FeeFarm=0,PercINF=0;
			// Example tier: Arm_Perc 5, Farm_Perc 20, Farm_INF 0 and VAT 6% give PercArm 1.05,
			// PercFarm 0.20, PercINF 1, DoubleFatorIva 1.06 and DoubleFator 1.25 x 1.06 = 1.325.
			PercArm = 1+(cursor.getDouble(cursor.getColumnIndex("Arm_Perc"))/100);
			PercFarm = (cursor.getDouble(cursor.getColumnIndex("Farm_Perc"))/100);
			PercINF = 1 - (cursor.getDouble(cursor.getColumnIndex("Farm_INF"))/100);
			
			double DoubleFatorIva = ((DoublePercIva)/PercINF);
			double DoublePercTotal = PercArm+PercFarm;
			double DoubleFator = (DoublePercTotal*DoublePercIva)/PercINF;

			// Existe Armazenamento & Valor de Armazenamento				
			if (cursor.getDouble(cursor.getColumnIndex("Arm_Perc")) > 0 && cursor.getDouble(cursor.getColumnIndex("Arm_Valor")) > 0) {
				// When Arm_Perc and Arm_Valor are both positive, the fixed storage value plus
				// Farm_Fee is grossed up by VAT and INF only, not by the percentage margins.
				ValorArm = 	DoubleFatorIva * (cursor.getDouble(cursor.getColumnIndex("Arm_Valor")) + cursor.getDouble(cursor.getColumnIndex("Farm_Fee"))); // Armazenamento e outras instalações
			} else {
				// Otherwise Farm_Fee alone is grossed up by VAT and INF. A positive Farm_Valor
				// instead sends Arm_Valor plus Farm_Valor through the full DoubleFator, and that
				// branch leaves Farm_Fee out.
				FeeFarm= DoubleFatorIva * cursor.getDouble(cursor.getColumnIndex("Farm_Fee"));
				if (cursor.getDouble(cursor.getColumnIndex("Farm_Valor")) > 0){
					ValorArm = 	(cursor.getDouble(cursor.getColumnIndex("Arm_Valor")) + cursor.getDouble(cursor.getColumnIndex("Farm_Valor"))) * DoubleFator; // Armazenamento e outras instalações
				} else {
					ValorArm = 	FeeFarm; // Armazenamento e outras instalações
				}

			}
			
			// The fixed amounts are rounded to 2 decimals before they are subtracted from the
			// retail price.
			ValorArm = Funcoes.Arredonda(ValorArm,2); 
					
			// Example: factor 1.325, PVP 13.25 and no fixed amounts give (13.25 - 0) / 1.325 =
			// 10.00.
			MC_CalculaPVA_result = Funcoes.Arredonda(((PrecoPVP-ValorArm)/DoubleFator),MainMod.Config_CasaDecPreco);
		}
		cursor.close();
		return MC_CalculaPVA_result;
	}
	
	/**
	 * Works out a price from a retail price: the retail price without VAT, minus Farm_Perc applied
	 * to the implied base price, minus Farm_Valor and the pharmacy fee. Uses the same
	 * configuration check, tier price choice, tier query and Port1041 adjustment as MC_CalculaPVA.
	 * Has no "PVA" shortcut, and returns 0 when no tier matches.
	 */
	public static double MC_CalculaPVF(Context contText,String STRCliFor,String STRCLiente,String STRProduto,double PrecoPVPMax,double PrecoPVP,SQLiteDatabase dbSQL ){
		double MC_CalculaPVF_result=0;
		String STRTipoPrecoPVF = "";
		double DoubleTipoPreco = 0;
		String STR_Patamar = MC_SQL_Patamar_str(STRCliFor, STRCLiente, dbSQL);
		
		STRTipoPrecoPVF = Funcoes.ResultaCampo_str("TabMargensEntidade","ModoPVF_MetodoEnquadramento","","","",dbSQL);
		if (STRTipoPrecoPVF.trim().length() == 0) {
			Toast.makeText(contText, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
			return MC_CalculaPVF_result;
		} 
		
		DoubleTipoPreco = 0;
		if (STRTipoPrecoPVF.equals("PVP")){
			DoubleTipoPreco = PrecoPVP;
		}
		if (STRTipoPrecoPVF.equals("PVPMax")){
			DoubleTipoPreco = PrecoPVPMax;
		}

		
			double DoublePercIva=0;
			String MedicCompart="";
			Cursor cursor;

			// A missing product leaves MedicCompart empty, which rules out the Port1041
			// adjustment.
			cursor = dbSQL.rawQuery("Select MedicComparticipado,IvaTaxaCompra from Produtos where Codigo=?" , new String[] {STRProduto} );
			if (cursor.moveToNext()){
				DoublePercIva = (cursor.getDouble(cursor.getColumnIndex("IvaTaxaCompra")))/100+1;
				MedicCompart = cursor.getString(cursor.getColumnIndex("MedicComparticipado"));					
			}		
			cursor.close();

			cursor = dbSQL.rawQuery("Select * from TabMargensEntidade where CliFor=?" + STR_Patamar +" and LimiteMinimo<=? and LimiteMaximo>=?" , new String[] {STRCliFor,String.valueOf(DoubleTipoPreco) ,String.valueOf(DoubleTipoPreco)});
			if (cursor.moveToNext()){		
						
				double P1041=0;
				// P1041 stays 0 unless this adjustment actually lowered the PVP, and that later
				// decides whether the fee is reduced.
				if (MedicCompart.equals("1") && cursor.getDouble(cursor.getColumnIndex("Port1041")) > 0 && PrecoPVPMax > 0 ){				
					if (PrecoPVP > cursor.getDouble(cursor.getColumnIndex("ModoPVF_PVPMaximoPort1041"))){
						if (!( (((PrecoPVPMax-PrecoPVP)/PrecoPVPMax)*100) >= cursor.getDouble(cursor.getColumnIndex("Port1041")))){
							P1041 = cursor.getDouble(cursor.getColumnIndex("Port1041"));
							PrecoPVP = PrecoPVPMax - (P1041/100)*PrecoPVPMax;
						}
					}
				}
				
				double PercArm=0,ValorArm=0,PercFarm=0,ValorFarm=0,FeeFarm=0,PercINF=0;
				PercArm = 1+(cursor.getDouble(cursor.getColumnIndex("Arm_Perc"))/100);
				PercFarm = (cursor.getDouble(cursor.getColumnIndex("Farm_Perc"))/100);
				PercINF = 1 - (cursor.getDouble(cursor.getColumnIndex("Farm_INF"))/100);

				// This factor holds only VAT over INF; the percentage margins enter later through
				// VPV2.
				double DoubleFator = (DoublePercIva)/PercINF;
				
				// Existe Armazenamento & Valor de Armazenamento				
				if (cursor.getDouble(cursor.getColumnIndex("Arm_Perc")) > 0 && cursor.getDouble(cursor.getColumnIndex("Arm_Valor")) > 0) {
					// Follows the first branch of MC_CalculaPVA but has no Farm_Valor case,
					// because Farm_Valor is subtracted separately in the final formula.
					ValorArm = 	DoubleFator * (cursor.getDouble(cursor.getColumnIndex("Arm_Valor")) + cursor.getDouble(cursor.getColumnIndex("Farm_Fee"))); // Armazenamento e outras instalações
				} else {
					FeeFarm= DoubleFator * cursor.getDouble(cursor.getColumnIndex("Farm_Fee"));
					ValorArm = 	FeeFarm;
				}
				
				ValorArm = Funcoes.Arredonda(ValorArm,2); 
				
				double PercTotal = PercArm+PercFarm;
				ValorFarm = 	cursor.getDouble(cursor.getColumnIndex("Farm_Valor"));			
							
				double VPV1=0,VPV2=0,VPC=0;
				// VPV1 is the retail price without VAT. VPV2 is the full tier factor, so (PrecoPVP
				// - ValorArm)/VPV2 recovers the base price, and multiplying that by PercFarm gives
				// the percentage margin.
				VPV1 = PrecoPVP/DoublePercIva;
				VPV2 = PercTotal*DoublePercIva;
				VPV2 = VPV2/PercINF;
				
				// The fee is reduced by Port1041 percent only when ModoPVF_AplicaPort1041Fee is 1
				// and P1041 was set above. A positive Farm_Fee is cut by that percentage. A zero
				// or negative Farm_Fee instead has Port1041 percent of a positive Farm_Valor
				// subtracted from it.
				if (cursor.getInt(cursor.getColumnIndex("ModoPVF_AplicaPort1041Fee")) == 1 && P1041 > 0){
					if ( cursor.getDouble(cursor.getColumnIndex("Farm_Fee")) > 0 ){
						FeeFarm = (cursor.getDouble(cursor.getColumnIndex("Farm_Fee")) - (cursor.getDouble(cursor.getColumnIndex("Farm_Fee")) * (P1041/100))); // Farmácia Fee						
					} else {
						FeeFarm = cursor.getDouble(cursor.getColumnIndex("Farm_Fee"));
						if ((cursor.getDouble(cursor.getColumnIndex("Farm_Valor")) > 0)){							
							FeeFarm = (cursor.getDouble(cursor.getColumnIndex("Farm_Fee")) - (cursor.getDouble(cursor.getColumnIndex("Farm_Valor")) * (P1041/100))); // Farmácia fixo
						}
					}
				} else {
					FeeFarm = cursor.getDouble(cursor.getColumnIndex("Farm_Fee")); // Farmácia Fee
				}				
				
				// Example: PVP 13.25, VAT 6%, Arm 5%, Farm 20%, with no INF or fixed amounts,
				// gives VPV1 12.50, VPV2 1.325, base 10.00 and margin 2.00, so the result is 12.50
				// - 2.00 = 10.50.
				VPC= VPV1 - (((PrecoPVP-ValorArm)/VPV2) * PercFarm + ValorFarm);
				MC_CalculaPVF_result = VPC - FeeFarm;
			}
			cursor.close();
	
		return MC_CalculaPVF_result;
	}

	
	/**
	 * Computes the sale price from a base price by applying the tier factor and fixed amounts, and
	 * fills the passed MCPreco_RetVal (created when null) with the price, tier values and margin.
	 * MC_Preco_cur is preset to the base price, so every early exit returns the base price
	 * unchanged. With curApenasPreco true the tier fields are not reloaded, and the calculation
	 * uses whatever the passed object already holds, such as values loaded by MC_Guarda.
	 */
	public static MCPreco_RetVal MC_Preco_cur(Context contText,String STRCliFor,String STRCliente,String STRProduto,double curPrecoBase,boolean curApenasPreco,boolean curMostraComIVA,SQLiteDatabase dbSQL,MCPreco_RetVal MC_Preco_curPreco_RetVal){
		if (MC_Preco_curPreco_RetVal == null) {MC_Preco_curPreco_RetVal = new MCPreco_RetVal();}		
		MC_Preco_curPreco_RetVal.MC_Preco_cur = curPrecoBase;
		String curModo = Funcoes.ResultaCampo_str("TabMargensEntidade","Modo","","","",dbSQL);
		
		int ModoPVA_INFxPVPsIVA = Funcoes.ResultaCampo_int("TabMargensEntidade","ModoPVA_INFxPVPsIVA","","","",dbSQL);
				
		// Outside "PVF" mode the base price itself places the product in a tier. In "PVF" mode the
		// product's PrecoVendaArmPVP or PrecoVendaArmPVPMax is used, according to
		// ModoPVF_MetodoEnquadramento, and any other method gives 0.
		double STR_Patamar_NRDocPreco = curPrecoBase;

		if (curModo.equals("PVF")) {
			String STRTipoPrecoPVF = Funcoes.ResultaCampo_str("TabMargensEntidade","ModoPVF_MetodoEnquadramento","","","",dbSQL);
			if (STRTipoPrecoPVF.trim().length() == 0) {
				Toast.makeText(contText, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
				return MC_Preco_curPreco_RetVal;
			} 
			STR_Patamar_NRDocPreco = 0;
			if (STRTipoPrecoPVF.equals("PVP")){				
				STR_Patamar_NRDocPreco = Funcoes.ResultaCampo_double("Produtos","PrecoVendaArmPVP","Codigo",STRProduto,"",dbSQL);
			}
			if (STRTipoPrecoPVF.equals("PVPMax")){
				STR_Patamar_NRDocPreco = Funcoes.ResultaCampo_double("Produtos","PrecoVendaArmPVPMax","Codigo",STRProduto,"",dbSQL);
			}
		}
	
		// No margin applies, and the base price is returned, when the base price is 0 or the
		// product is flagged out of the calculation: Medic_AplicaMC 0 for clients "C",
		// Medic_AplicaMCF 0 for suppliers "F". Other CliFor values pass this check.
		if ( (STRCliFor.equals("C") && (curPrecoBase == 0 || (((STRProduto.trim().length() > 0) && (Funcoes.ResultaCampo_double("Produtos","Medic_AplicaMC","Codigo",STRProduto,"",dbSQL) == 0))))) || ( (STRCliFor.equals("F") && (curPrecoBase == 0 || ((STRProduto.trim().length() > 0) && (Funcoes.ResultaCampo_double("Produtos","Medic_AplicaMCF","Codigo",STRProduto,"",dbSQL) == 0))))) ) {
			return MC_Preco_curPreco_RetVal;
		}
				
		String STR_Patamar = MC_SQL_Patamar_str(STRCliFor, STRCliente, dbSQL);
		
		Cursor cursor;
		
		// This first query only checks that a tier exists; without one the base price is returned.
		cursor = dbSQL.rawQuery("Select * from TabMargensEntidade where CliFor=?" + STR_Patamar +" and LimiteMinimo<=? and LimiteMaximo>=?" , new String[] {STRCliFor,String.valueOf(STR_Patamar_NRDocPreco) ,String.valueOf(STR_Patamar_NRDocPreco)});
		if (cursor.moveToNext()){
			cursor.close();			 
		} else {
			cursor.close();
			return MC_Preco_curPreco_RetVal;	
		} 

		
		if (!curApenasPreco){
			// Re-runs the same query to copy the tier's percentages, fixed values, Port1041 and
			// Escalao into the result.
			cursor = dbSQL.rawQuery("Select * from TabMargensEntidade where CliFor=?" + STR_Patamar +" and LimiteMinimo<=? and LimiteMaximo>=?" , new String[] {STRCliFor,String.valueOf(STR_Patamar_NRDocPreco) ,String.valueOf(STR_Patamar_NRDocPreco)});
			if (cursor.moveToNext()){
				MC_Preco_curPreco_RetVal.curArm_Perc = cursor.getDouble(cursor.getColumnIndex("Arm_Perc")); 
				MC_Preco_curPreco_RetVal.curArm_Valor = cursor.getDouble(cursor.getColumnIndex("Arm_Valor")); 
				MC_Preco_curPreco_RetVal.curFarm_Perc = cursor.getDouble(cursor.getColumnIndex("Farm_Perc")); 
				MC_Preco_curPreco_RetVal.curFarm_Valor = cursor.getDouble(cursor.getColumnIndex("Farm_Valor")); 
				MC_Preco_curPreco_RetVal.curFarm_Fee = cursor.getDouble(cursor.getColumnIndex("Farm_Fee")); 
				MC_Preco_curPreco_RetVal.curFarm_INF = cursor.getDouble(cursor.getColumnIndex("Farm_INF")); 
				MC_Preco_curPreco_RetVal.curPort1041 = cursor.getDouble(cursor.getColumnIndex("Port1041")); 
				MC_Preco_curPreco_RetVal.strEscalao = cursor.getString(cursor.getColumnIndex("Escalao")); 
			}
			cursor.close();		
		}

		
		// A nonzero curPVP already in the passed object is kept; otherwise it is loaded from the
		// product's PrecoVendaArmPVP.
		if (MC_Preco_curPreco_RetVal.curPVP == 0 && curPrecoBase != 0) {
			MC_Preco_curPreco_RetVal.curPVP = Funcoes.ResultaCampo_double("Produtos","PrecoVendaArmPVP","Codigo",STRProduto,"",dbSQL);					
		}
		
		double curPerc_IVA = Funcoes.ResultaCampo_double("Produtos","IvaTaxaCompra","Codigo",STRProduto,"",dbSQL);
		double curTaxa_PercArm = MC_Preco_curPreco_RetVal.curArm_Perc / 100;
		double curTaxa_ValorArm = MC_Preco_curPreco_RetVal.curArm_Valor;
		double curTaxa_PercFarm = MC_Preco_curPreco_RetVal.curFarm_Perc / 100;
		double curTaxa_ValorFarm = MC_Preco_curPreco_RetVal.curFarm_Valor;
		double curTaxa_Fixo = MC_Preco_curPreco_RetVal.curFarm_Fee;
		double curTaxa_PercINF = MC_Preco_curPreco_RetVal.curFarm_INF / 100;	
		double curPrecoPVP = MC_Preco_curPreco_RetVal.curPVP;

		
		// Calculos ------------------------------------------------------------------------------------------
		// Fator = (1 + % Armazém + % Farmácia) x IVA / (1 - % INF)
		
		double STR_FatorINF_DesconFornc = 1-curTaxa_PercINF;
				
		// Each partial result is rounded to 4 decimals. With Arm 5%, Farm 20%, INF 0 and VAT 6%,
		// the margin is 1.25, a_Calc_IVA is 1.06 and the multiplier is 1.325, so a base of 10
		// gives 13.25.
		STR_FatorINF_DesconFornc = Funcoes.Arredonda(STR_FatorINF_DesconFornc,4);
		
		double STR_Margem_Docum = 1+Funcoes.Arredonda((curTaxa_PercFarm+curTaxa_PercArm),4);
		
		double d_Result_Perc = STR_Margem_Docum;
		
		double STR_ivaMult = curPerc_IVA/100+1;	
		double a_Calc_IVA = Funcoes.Arredonda((STR_ivaMult / STR_FatorINF_DesconFornc),4);
		
		d_Result_Perc = d_Result_Perc * a_Calc_IVA;
		
		STR_Margem_Docum = Funcoes.Arredonda(d_Result_Perc,4);
		
		MC_Preco_curPreco_RetVal.MC_Preco_cur = curPrecoBase * STR_Margem_Docum;
		
		
		// Calculo dos Valores de Armazenamento
		double STR_Margem_Valor=0;
		// Arm_Valor, Farm_Valor and Farm_Fee are grossed up by VAT over INF only, then rounded to
		// 2 decimals with Funcoes.Arredonda's extra argument 1. A total of 0.50 with VAT 6% adds
		// 0.53, giving 13.78.
		STR_Margem_Valor = (curTaxa_ValorArm+curTaxa_ValorFarm+curTaxa_Fixo);
		STR_Margem_Valor = Funcoes.Arredonda(STR_Margem_Valor * a_Calc_IVA,4);
		STR_Margem_Valor = Funcoes.Arredonda(STR_Margem_Valor,2,1);

		MC_Preco_curPreco_RetVal.MC_Preco_cur = MC_Preco_curPreco_RetVal.MC_Preco_cur + STR_Margem_Valor;
		MC_Preco_curPreco_RetVal.MC_Preco_cur = Funcoes.Arredonda(MC_Preco_curPreco_RetVal.MC_Preco_cur,4);
		// The price without VAT divides out VAT only, not INF: 13.78 / 1.06 = 13.00.
		double curPrecoPVPSIva = MC_Preco_curPreco_RetVal.MC_Preco_cur / STR_ivaMult;
		curPrecoPVPSIva = Funcoes.Arredonda(curPrecoPVPSIva,4);
		
		// SE N HA COMPARTI...
		if (!Funcoes.ResultaCampo_str("Produtos","MedicComparticipado","Codigo",STRProduto,"",dbSQL).equals("1")){
			// The returned Port1041 is cleared for non-comparticipated products; this does not
			// change the price computed here.
			MC_Preco_curPreco_RetVal.curPort1041 = 0;
		}
		
		// Controla com/s/ ivA
		if (!curMostraComIVA){				
			MC_Preco_curPreco_RetVal.MC_Preco_cur = curPrecoPVPSIva;
		}
		
		// The final rounding to Config_CasaDecPreco comes after the VAT choice, so the price is
		// rounded the same way with or without VAT.
		MC_Preco_curPreco_RetVal.MC_Preco_cur = Funcoes.Arredonda(MC_Preco_curPreco_RetVal.MC_Preco_cur,MainMod.Config_CasaDecPreco,1);
		
		// Valor Margem (SEM IVA)
		MC_Preco_curPreco_RetVal.curValorMargem = curPrecoPVPSIva - curPrecoBase;
		// Example: 13.00 - 10 = 3.00. The margin uses curPrecoPVPSIva whatever curMostraComIVA
		// says.
		MC_Preco_curPreco_RetVal.curValorMargem = Funcoes.Arredonda(MC_Preco_curPreco_RetVal.curValorMargem,MainMod.Config_CasaDecPreco,1);
		
		MC_Preco_curPreco_RetVal.curPrecoBase = curPrecoBase;

		
		// Se Modulo for por s/iva e tem aplica % INF no PVA...
		if ( curModo.equals("PVA") && ModoPVA_INFxPVPsIVA == 1 ) {
			 MC_Preco_curPreco_RetVal.curValorMargem = 0;
			 if (curTaxa_PercArm > 0) {
				 MC_Preco_curPreco_RetVal.curValorMargem = (curPrecoBase * curTaxa_PercArm);
			 }
			 MC_Preco_curPreco_RetVal.curValorMargem +=  curTaxa_ValorArm;
			 MC_Preco_curPreco_RetVal.curValorMargem = Funcoes.Arredonda(MC_Preco_curPreco_RetVal.curValorMargem,4);
			 MC_Preco_curPreco_RetVal.curValorMargem += (MC_Preco_curPreco_RetVal.curPVP / ((curPerc_IVA)/100+1))*curTaxa_PercINF; 
			 MC_Preco_curPreco_RetVal.curValorMargem = Funcoes.Arredonda(MC_Preco_curPreco_RetVal.curValorMargem,MainMod.Config_CasaDecPreco,1);
		}
		// "PVF" mode always reports a margin of 0.
		if ( curModo.equals("PVF")) {
			 MC_Preco_curPreco_RetVal.curValorMargem = 0;
		}

		return MC_Preco_curPreco_RetVal;
	}	
	
	/**
	 * Clears the tier, base, margin, PVP and Escalao fields of curMCPreco_RetVal, which must not
	 * be null, and reloads them from the product record and its matching tier without computing a
	 * price. MC_Preco_cur is left as it is, and unlike the other methods this one is an instance
	 * method.
	 */
	public void MC_Guarda(Context contText,String CliOrFor,String CliForCodigo,String ArtigoCodigo,double ArtigoPreco,MCPreco_RetVal curMCPreco_RetVal, SQLiteDatabase dbSQL) {
		
		curMCPreco_RetVal.curArm_Perc=0;
		curMCPreco_RetVal.curArm_Valor=0;
		curMCPreco_RetVal.curFarm_Perc=0;
		curMCPreco_RetVal.curFarm_Valor=0;
		curMCPreco_RetVal.curFarm_Fee=0;
		curMCPreco_RetVal.curFarm_INF=0;
		curMCPreco_RetVal.curPort1041=0;
		curMCPreco_RetVal.curPrecoBase=0;
		curMCPreco_RetVal.curValorMargem=0;
		curMCPreco_RetVal.strEscalao="";
		curMCPreco_RetVal.curPVP = 0;
		
		String curModo = Funcoes.ResultaCampo_str("TabMargensEntidade","Modo","","","",dbSQL);
		String STRTipoPrecoPVF = "";
		if (curModo.equals("PVF")) {
			STRTipoPrecoPVF = Funcoes.ResultaCampo_str("TabMargensEntidade","ModoPVF_MetodoEnquadramento","","","",dbSQL);
		}
		
		int curArt_Medic=0;
		// Because curPrecoBase was just set to 0, the tier price starts at 0, and only "PVF" or
		// "PVA" mode sets it; in any other mode no tier is looked up.
		double curPrecoEscalao = curMCPreco_RetVal.curPrecoBase; 
		// IfNull turns missing prices into 0, so a product without prices also skips the tier
		// lookup.
		Cursor curs = dbSQL.rawQuery("Select IfNull(PrecoVendaArm,0) as MPVA,IfNull(PrecoVendaArmPVP,0) as MPVP ,IfNull(PrecoVendaArmPVPMax,0) MPVPMax,MedicComparticipado from Produtos Where Codigo=?",new String[] {ArtigoCodigo});
		if (curs.moveToNext()) {
			if (curModo.equals("PVF")) {
				// With no framing method the toast is shown and the method returns with the fields
				// left cleared.
				if (STRTipoPrecoPVF.trim().length() == 0) {
					Toast.makeText(contText, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
					curs.close();					
					return;
				} 
				// "PVP" and "PVPMax" pick the matching product price for the tier, and any other
				// method leaves 0, so no tier is loaded. In this mode the base price and the PVP
				// both take the product's PVP.
				if (STRTipoPrecoPVF.equals("PVP")){
					curPrecoEscalao = curs.getDouble(curs.getColumnIndex("MPVP"));						
				} else {
					curPrecoEscalao = 0;
				}
				if (STRTipoPrecoPVF.equals("PVPMax")){
					curPrecoEscalao = curs.getDouble(curs.getColumnIndex("MPVPMax"));
				}
				curMCPreco_RetVal.curPrecoBase = curs.getDouble(curs.getColumnIndex("MPVP"));
				curMCPreco_RetVal.curPVP = curs.getDouble(curs.getColumnIndex("MPVP")); 				
			}			
			// In "PVA" mode the stored PrecoVendaArm both sets the base and places the product in
			// a tier.
			if (curModo.equals("PVA")) {
				curMCPreco_RetVal.curPrecoBase = curs.getDouble(curs.getColumnIndex("MPVA"));
				curPrecoEscalao = curs.getDouble(curs.getColumnIndex("MPVA"));
				curMCPreco_RetVal.curPVP = curs.getDouble(curs.getColumnIndex("MPVP")); 	
			}
			curArt_Medic = curs.getInt(curs.getColumnIndex("MedicComparticipado"));
		}
		
		curs.close();
		
		// A product not found or a tier price of 0 or less skips the lookup, leaving the tier
		// fields at 0 and Escalao empty.
		if (curPrecoEscalao > 0){					
			Cursor cursor;
			cursor = dbSQL.rawQuery("Select * from TabMargensEntidade where CliFor=? " + MC_SQL_Patamar_str(CliOrFor, CliForCodigo, dbSQL) + " and LimiteMinimo<=? and LimiteMaximo>=?", new String[] {CliOrFor,String.valueOf(curPrecoEscalao),String.valueOf(curPrecoEscalao)});
			if (cursor.moveToNext()){
					curMCPreco_RetVal.curArm_Perc = cursor.getDouble(cursor.getColumnIndex("Arm_Perc")); 
					curMCPreco_RetVal.curArm_Valor = cursor.getDouble(cursor.getColumnIndex("Arm_Valor")); 
					curMCPreco_RetVal.curFarm_Perc = cursor.getDouble(cursor.getColumnIndex("Farm_Perc")); 
					curMCPreco_RetVal.curFarm_Valor = cursor.getDouble(cursor.getColumnIndex("Farm_Valor")); 
					curMCPreco_RetVal.curFarm_Fee = cursor.getDouble(cursor.getColumnIndex("Farm_Fee")); 
					curMCPreco_RetVal.curFarm_INF = cursor.getDouble(cursor.getColumnIndex("Farm_INF")); 
					curMCPreco_RetVal.curPort1041 = cursor.getDouble(cursor.getColumnIndex("Port1041")); 					
					curMCPreco_RetVal.strEscalao = cursor.getString(cursor.getColumnIndex("Escalao")); 
					// Port1041 is kept only for comparticipated products. In "PVF" mode the
					// caller's ArtigoPreco replaces the base price, but only when a tier matched.
					if (curArt_Medic == 0) {
						curMCPreco_RetVal.curPort1041 = 0;
					}
					if (curModo.equals("PVF")) {
						curMCPreco_RetVal.curPrecoBase = ArtigoPreco;
					}					
			}		
			cursor.close();
		}
	}

	/**
	 * Decides whether a product movement falls under MVO control. A product that is not found, or
	 * whose ControloMVO is not 1, gives false. For a controlled product, AplicaControloMVOTodosMov
	 * = 1 in ParamGeral makes the result true for every movement; otherwise the supplier rules and
	 * then the client rules can clear it. With neither Fornecedor nor Cliente given, a controlled
	 * product stays true.
	 */
	public static boolean MVO_ProdutoComControlo(SQLiteDatabase dbSQL,String ProdutoWEuroGest, String Fornecedor, String Cliente, String Acao) {
		
		String mGrupo = "", mFamilia = "", mSubFamilia= "";
		boolean resultado = false;
		
		Cursor curs = dbSQL.rawQuery("Select ControloMVO,Grupo,Familia,SubFamilia from Produtos Where Codigo=?",new String[] {ProdutoWEuroGest});
		if (curs.moveToNext()) {
			mGrupo = curs.getString(curs.getColumnIndex("Grupo"));
			mFamilia = curs.getString(curs.getColumnIndex("Familia"));
			mSubFamilia = curs.getString(curs.getColumnIndex("SubFamilia"));
			resultado = curs.getInt(curs.getColumnIndex("ControloMVO")) == 1 ? true : false;  
		}
		curs.close();
		
		if (resultado){ // Se Produto está em MVO
			// Controlo aplicado a todos os movimentos?
			int AplicaMVO2Arts = 0;
			curs = dbSQL.rawQuery("Select AplicaControloMVOTodosMov from ParamGeral",null);
			if (curs.moveToNext()) {AplicaMVO2Arts = curs.getInt(curs.getColumnIndex("AplicaControloMVOTodosMov"));}
			curs.close();
			if (AplicaMVO2Arts == 1) {return resultado;}
			
			
			// Posso Vender/Importar/ProdutoNâoMVO... SE sim Resultado é False
			if (Fornecedor.trim().length() != 0){ // Se é Fornecedor
				if (Acao.trim().equals("") || Acao.equals("E+")){ //Comprar  e Importar e tenho em tab fornecedor
					curs = dbSQL.rawQuery("Select NumRegisto from MVO_TabFornecePro  where Fornecedor=? and (Produto='<TODOS>' or Produto=?) ",new String[] {Fornecedor,ProdutoWEuroGest});
					if (curs.moveToNext()) {resultado = false;}
					curs.close();
					if (resultado){
						curs = dbSQL.rawQuery("Select NumRegisto from MVO_TabFornecePro where Fornecedor= ? and Produto='' and (Grupo='' or Grupo=?) and (Familia='' or Familia=?) and (Subfamilia='' or Subfamilia=?)",new String[] {Fornecedor,mGrupo,mFamilia,mSubFamilia});
						if (curs.moveToNext()) {resultado = false;}
						curs.close();
					}
					if (!resultado){
						return resultado;
					}
				} else {
					return false;
				}
			}
			
			if (Cliente.trim().length() != 0){ // Se é Cliente, E ou E-
				// An empty ControloMvoAcao, which also results when the client is not found, makes
				// only the "S-" action controlled. A set ControloMvoAcao keeps control except for
				// a blank Acao or "NA". Either way this decides the result.
				curs = dbSQL.rawQuery("Select ControloMvoAcao from Clientes Where Codigo=?",new String[] {Cliente});
				String curControloMVOAcao="";
				if (curs.moveToNext()) {curControloMVOAcao = curs.getString(curs.getColumnIndex("ControloMvoAcao"));}						
				curs.close();
				
				if (curControloMVOAcao.trim().length() == 0) {
					if (Acao.equals("S-")){
						resultado = true;
					} else {
						resultado = false;
					}
				} else {
					if (Acao.trim().length() == 0 || Acao.equals("NA")){		
						resultado = false;
					}
				}
				
				return resultado;
			}
					
		}
		return resultado;
	}
	
	/**
	 * Records one MVO movement, first deleting any row with the same IdentificaOrigem,
	 * ProdutoWEuroGest, Lote and NumeroSerie, so repeated calls keep one row per item. The new row
	 * gets Processado "N" and is stamped with MainMod.Utilizador and Funcoes.getCurrentDateTime().
	 * Returns the row ID from SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	public static long MVO_LancaMVOMovimentos(SQLiteDatabase dbSQL,String pIdentificaOrigem,String pProdutoWEuroGest, String pAcao, String pTipoCodigo, String pProduto, String pNumeroSerie, String pLote, String pDataValidade, String pNumeroNacional) {
		dbSQL.execSQL("Delete from MVO_Movimentos Where IdentificaOrigem=? and ProdutoWEuroGest=? and Lote=? and NumeroSerie=?",new String[] {pIdentificaOrigem,pProdutoWEuroGest,pLote,pNumeroSerie});
		ContentValues newValues = new ContentValues();
		newValues.put("IdentificaOrigem", pIdentificaOrigem);
		newValues.put("Acao", pAcao);
		newValues.put("TipoCodigo", pTipoCodigo);
		newValues.put("ProdutoWEuroGest", pProdutoWEuroGest);
		newValues.put("Produto", pProduto);
		newValues.put("NumeroSerie", pNumeroSerie);
		newValues.put("Lote", pLote);
		newValues.put("DataValidade", pDataValidade);
		newValues.put("NumeroNacional", pNumeroNacional);
		newValues.put("Processado", "N");
		newValues.put("Utilizador", MainMod.Utilizador);
		newValues.put("DataSys", Funcoes.getCurrentDateTime());
		return dbSQL.insert("MVO_Movimentos", null, newValues);
	}
	
}
