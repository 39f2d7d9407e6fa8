/*
 * Computes margin-based prices for products from tiered rows of TabMargensEntidade, and decides
 * and records MVO control movements. MC_SQL_Patamar_str builds an extra WHERE fragment that
 * narrows margin rows to one level of the entity. MC_CalculaPVA, MC_CalculaPVF, MC_Preco_cur and
 * MC_Guarda append that fragment to the same bracket query on CliFor, LimiteMinimo and
 * LimiteMaximo, and read the Arm_*, Farm_* and Port1041 columns of the first matching row.
 * MC_Guarda fills an MCPreco_RetVal with bracket data, and MC_Preco_cur can reuse those fields
 * instead of reloading them. MVO_ProdutoComControlo decides whether a movement needs MVO control,
 * and MVO_LancaMVOMovimentos replaces a matching MVO_Movimentos row with a new unprocessed one.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Has no fields; the only state shared between calls is the configuration read from MainMod and
 * the database, and MC_Guarda is the only method that needs an instance.
 */
public class MedicMC {

	/**
	 * Picks the margin level from the first TabMargensEntidade row for the entity type, testing
	 * Terceiro, Grupo, Familia and SubFamilia in that order so the last non-blank one wins. For
	 * example, a row with Grupo and Familia filled gives level Familia. It returns "" when there
	 * is no row or every level column is blank.
	 */
	public static String MC_SQL_Patamar_str(String cliForstr, String codigostr, SQLiteDatabase conn) {

		String v_Aux;
		String v_Cmd;
		String v_Patamar = "";
		// The upper-cased type is used both as the query argument and in the C and F checks, so
		// "c" behaves like "C".
		String cliFor = cliForstr.toUpperCase();
		String codigo = codigostr ;

		v_Cmd = "Select Terceiro,Grupo,Familia,SubFamilia from TabMargensEntidade where CliFor=? Limit 1";

		Cursor TabMargensEntidade = conn.rawQuery(v_Cmd, new String[] { cliFor });
		if (TabMargensEntidade.moveToNext()) {
			v_Aux = TabMargensEntidade.getString(TabMargensEntidade.getColumnIndex("Terceiro"));
			if (v_Aux.trim().length() > 0) {
				v_Patamar = "Terceiro";
			}

			v_Aux = TabMargensEntidade.getString(TabMargensEntidade.getColumnIndex("Grupo"));
			if (v_Aux.trim().length() > 0) {
				v_Patamar = "Grupo";
			}

			v_Aux = TabMargensEntidade.getString(TabMargensEntidade.getColumnIndex("Familia"));
			if (v_Aux.trim().length() > 0) {
				v_Patamar = "Familia";
			}

			v_Aux = TabMargensEntidade.getString(TabMargensEntidade.getColumnIndex("SubFamilia"));
			if (v_Aux.trim().length() > 0) {
				v_Patamar = "SubFamilia";
			}

		}
		TabMargensEntidade.close();

		// With no level the fragment stays empty, and callers then match on CliFor and the price
		// limits only.
		if (v_Patamar.length() == 0) {
			return "";
		}

		v_Aux = "";

		// For a client at level Terceiro the entity code itself is the value; other levels pass
		// Clientes, the level name, Codigo and the code to Funcoes.ResultaCampo_str. A type other
		// than C or F leaves the value "", giving a fragment such as " and Grupo=''".
		if (cliFor.equals("C")) {
			if (v_Patamar.toUpperCase().equals("Terceiro".toUpperCase())) {
				v_Aux = codigo;
			} else {
				v_Aux = Funcoes.ResultaCampo_str("Clientes", v_Patamar, "Codigo", codigo, "", conn);
			}
		}

		if (cliFor.equals("F")) {
			if (v_Patamar.toUpperCase().equals("Terceiro".toUpperCase())) {
				v_Aux = codigo;
			} else {
				v_Aux = Funcoes.ResultaCampo_str("Fornecedores", v_Patamar, "Codigo", codigo, "", conn);
			}
		}

		// Single quotes are doubled so the value stays inside the SQL literal, e.g. O'Neil becomes
		// 'O''Neil'. The leading " and " lets callers append the fragment straight after
		// "CliFor=?".
		v_Aux = " and " + v_Patamar + "='" + String.valueOf(v_Aux).replace("'", "''") + "'";

		return v_Aux;
	}

	/**
	 * Works backwards from a retail price to a pre-tax price: it picks the bracket value, finds
	 * the bracket row, may lower pvp under the Port1041 rule, subtracts a fixed part PA and
	 * divides by a gross multiplier. It returns 0 when the method setting is blank or no bracket
	 * row matches. When the setting is "PVA" and the product exists, it returns the stored
	 * PrecoVendaArm unchanged.
	 */
	public static double MC_CalculaPVA(Context ctx, String tipoEntidade, String codEntidade, String codProduto, double pvpMax, double pvp, SQLiteDatabase conn) {

		String MC_SQLPatamar;
		String v_Cmd;
		Cursor MTabMargemEntidade;
		Cursor MProdutos;
		double MC_PVA = 0;
		String Config_MetodoCalcPVA;
		double nArmPerc;
		double nArmValor;
		double nFarmPerc;
		double nFarmValor;
		double nFarmFee;
		double nFarmInf;
		double nIVA;
		String MMedicamento = "";
		double nPort1041 = 0;
		double aux_PCU_Medic = 0;
		double aux_PA = 0;
		double aux_A = 0;
		double aux_B = 0;

		MC_SQLPatamar = MC_SQL_Patamar_str(tipoEntidade, codEntidade,conn);

        Config_MetodoCalcPVA = Funcoes.ResultaCampo_str("TabMargensEntidade", "ModoPVF_MetodoEnquadramento", "", "", "",conn);

		if (Config_MetodoCalcPVA.trim().length() == 0) {
			try {
				Toast.makeText(ctx, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
				return 0;
			} catch (Exception erro) {
				System.out.println(erro);
				return 0;
			}
		}

		// A method other than PVP or PVPMax leaves aux_A at 0, so only brackets whose LimiteMinimo
		// is at most 0 can match.
		if (Config_MetodoCalcPVA.equals("PVP")) {
			aux_A = pvp;
		}

		if (Config_MetodoCalcPVA.equals("PVPMax")) {
			aux_A = pvpMax;
		}

		v_Cmd = "Select MedicComparticipado,IvaTaxaCompra,PrecoVendaArm from Produtos where Codigo=?";

		MProdutos = conn.rawQuery(v_Cmd, new String[] { codProduto });
		if (MProdutos.moveToNext()) {
			// nIVA is a multiplier, e.g. IvaTaxaCompra 6 gives 1.06. When the product is missing,
			// nIVA is 0 and MMedicamento stays "", so the Port1041 branch is skipped.
			nIVA = 1 + MProdutos.getDouble(MProdutos.getColumnIndex("IvaTaxaCompra")) / 100;
			MMedicamento = MProdutos.getString(MProdutos.getColumnIndex("MedicComparticipado"));
			if(Config_MetodoCalcPVA.equals("PVA")) {
				MC_PVA = MProdutos.getDouble(MProdutos.getColumnIndex("PrecoVendaArm"));
				MProdutos.close();
				return MC_PVA;
			}
		} else {
			nIVA = 0;
		}

		MProdutos.close();

		v_Cmd = "Select * from TabMargensEntidade where CliFor=?" + MC_SQLPatamar+ " and LimiteMinimo<=?  and LimiteMaximo>=?";

		MTabMargemEntidade = conn.rawQuery(v_Cmd, new String[] { tipoEntidade,String.valueOf(aux_A),String.valueOf(aux_A) });
		if (MTabMargemEntidade.moveToNext()) {

			nArmPerc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Perc"));
			nArmValor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Valor"));
			nFarmPerc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Perc"));
			nFarmValor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Valor"));
			nFarmFee = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee"));
			nFarmInf = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_INF"));
			nPort1041 = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Port1041"));

			// Port1041 applies only to products whose MedicComparticipado is "1", with positive
			// Port1041 and pvpMax, and a pvp above ModoPVF_PVPMaximoPort1041.
			if (MMedicamento.equals("1")) {
				if (nPort1041 > 0) {
					if (pvpMax > 0) {
						/* ************************************************************ */
						/* o modo legacy do 1041 aplica em termos de comparticipação o PVP */
						/* e não um PVP > do que o máximo permitido. */
						/* ************************************************************ */
						if (pvp > MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("ModoPVF_PVPMaximoPort1041"))) {
							// If pvp is less than Port1041 percent below pvpMax, it is pulled down
							// to exactly that percent below. Example: pvpMax 10, pvp 9.8, Port1041
							// 5 gives a gap of 2 < 5, so pvp becomes 10 − 0.5 = 9.5.
							if (((pvpMax - pvp) / pvpMax * 100) < (nPort1041)) {
								pvp = pvpMax - (pvpMax * (nPort1041 / 100));
							}
						}
					}
				}
			}

				aux_A = pvp;
				// Percentages add, e.g. Arm_Perc 8 and Farm_Perc 12 give aux_B 1.20.
				aux_B = 1 + nArmPerc / 100 + nFarmPerc / 100;

				aux_PCU_Medic = (1 - nFarmInf / 100);
				// aux_PCU_Medic grosses a net value up for tax and Farm_INF, e.g. 1.06 / (1 −
				// 0.004) ≈ 1.0643.
				aux_PCU_Medic = (nIVA) / aux_PCU_Medic;

				// PA is Arm_Valor plus the fee only when both Arm_Perc and Arm_Valor are positive.
				// Otherwise it is the fee alone, unless Farm_Valor is positive; then it becomes
				// (Arm_Valor + Farm_Valor) times the full multiplier, and the fee is not included.
				if (nArmPerc > 0 && nArmValor > 0) {
					aux_PA = (nArmValor + nFarmFee) * aux_PCU_Medic;
				} else {

					aux_PA = nFarmFee * aux_PCU_Medic;

					if (nFarmValor > 0) {
						aux_PA = (nArmValor + nFarmValor) * (aux_B * nIVA / (1 - nFarmInf / 100));

					}
				}

				// PA is rounded to two places before it is subtracted, e.g. fee 0.47 × 1.0643 =
				// 0.5002 gives 0.50.
				aux_PA = Funcoes.Arredonda(aux_PA,2);

				// Worked through: aux_B = 1.20 × 1.06 / 0.996 ≈ 1.27711, and with pvp 12.40 and PA
				// 0.50, (12.40 − 0.50) / 1.27711 ≈ 9.318 before the final rounding.
				aux_B = aux_B * nIVA / (1 - nFarmInf / 100);
				aux_A = aux_A - aux_PA;

			MC_PVA = aux_A / aux_B;

			// MainMod.Config_CasaDecPreco sets the number of decimals used for the returned price.
			MC_PVA = Funcoes.Arredonda(MC_PVA, MainMod.Config_CasaDecPreco);

		}
		MTabMargemEntidade.close();

		return MC_PVA;

	}

	/**
	 * Uses the same bracket lookup as MC_CalculaPVA but returns the pharmacy price: pvp net of
	 * tax, less the pharmacy percentage on the PVA equivalent, Farm_Valor and the fee. It returns
	 * 0 when the method setting is blank or no bracket row matches. Unlike MC_CalculaPVA, it has
	 * no shortcut for "PVA" and applies no final rounding.
	 */
	public static double MC_CalculaPVF(Context ctx, String tipoEntidade, String codEntidade, String codProduto,
			double pvpMax, double pvp, SQLiteDatabase conn) {

		String MC_SQLPatamar;
		String Config_MetodoCalcPVA;
		double aux_A = 0;
		double aux_B;
		double aux_PCU_Medic;
		double aux_PA;
		String v_Cmd;
		Cursor MTabMargemEntidade;
		Cursor MProdutos;
		String MMedicamento = "";
		double nIVA;
		double nArmPerc;
		double nArmValor;
		double nFarmPerc;
		double nFarmValor;
		double nFarmFee;
		double nFarmInf;
		double nPort1041;
		double MC_PVF = 0;

		MC_SQLPatamar = MC_SQL_Patamar_str(tipoEntidade, codEntidade,conn);

        Config_MetodoCalcPVA = Funcoes.ResultaCampo_str("TabMargensEntidade", "ModoPVF_MetodoEnquadramento", "", "", "",conn);

		if (Config_MetodoCalcPVA.trim().length() == 0) {
			Toast.makeText(ctx, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
			return 0;
		}

		if (Config_MetodoCalcPVA.equals("PVP")) {
			aux_A = pvp;
		}

		if (Config_MetodoCalcPVA.equals("PVPMax")) {
			aux_A = pvpMax;
		}

		v_Cmd = "Select MedicComparticipado,IvaTaxaCompra from Produtos where Codigo=?";

		MProdutos = conn.rawQuery(v_Cmd, new String[] { codProduto });
		if (MProdutos.moveToNext()) {
			nIVA = 1 + MProdutos.getDouble(MProdutos.getColumnIndex("IvaTaxaCompra")) / 100;
			MMedicamento = MProdutos.getString(MProdutos.getColumnIndex("MedicComparticipado"));
		} else {
			nIVA = 0;
		}

		MProdutos.close();

		v_Cmd = "Select * from TabMargensEntidade where CliFor=?" + MC_SQLPatamar + " and LimiteMinimo<=? and LimiteMaximo>=?";

		MTabMargemEntidade = conn.rawQuery(v_Cmd, new String[] { tipoEntidade, String.valueOf(aux_A) , String.valueOf(aux_A)});
		if (MTabMargemEntidade.moveToNext()) {

			nArmPerc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Perc"));
			nArmValor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Valor"));
			nFarmPerc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Perc"));
			nFarmValor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Valor"));
			nFarmFee = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee"));
			nFarmInf = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_INF"));
			// nPort1041 stays 0 unless the Port1041 rule actually lowers pvp, so the fee reduction
			// further down only runs for adjusted prices.
			nPort1041 = 0;

			if (MMedicamento.equals("1")) {
				if ((MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Port1041")) > 0) && pvpMax>0) {
					/* ************************************************************ */
					/* o modo legacy do 1041 aplica em termos de comparticipação o PVP */
					/* e não um PVP > do que o máximo permitido. */
					/* ************************************************************ */
					if (pvp > MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("ModoPVF_PVPMaximoPort1041"))) {
						if (((pvpMax - pvp) / pvpMax * 100) < (MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Port1041")))) {
							nPort1041 = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Port1041"));
							pvp = pvpMax - (pvpMax * (nPort1041 / 100));
						}
					}
				}
			}

				aux_A = pvp;
				// aux_B and aux_PCU_Medic are built as in MC_CalculaPVA, but here PA is always the
				// fee-based value; no Farm_Valor branch exists.
				aux_B = 1 + nArmPerc / 100 + nFarmPerc / 100;

				aux_PCU_Medic = (1 - nFarmInf / 100);
				aux_PCU_Medic = (nIVA) / aux_PCU_Medic;

				if (nArmPerc > 0 && nArmValor > 0) {
					aux_PA = (nArmValor + nFarmFee) * aux_PCU_Medic;
				} else {
					aux_PA = nFarmFee * aux_PCU_Medic;
				}

				aux_PA = Funcoes.Arredonda(aux_PA,2);

				// Reading the expression: pvp / nIVA minus (the PVA equivalent (pvp − PA) / grossB
				// × Farm_Perc% + Farm_Valor). Example: pvp 12.40, nIVA 1.06, PA 0.50, grossB
				// 1.27711, Farm_Perc 12, Farm_Valor 0 gives 11.6981 − 1.1182 = 10.5799, and the
				// fee 0.47 then leaves 10.1099.
				aux_A = (aux_A / nIVA) - ((aux_A - aux_PA) / (aux_B * nIVA / (1 - nFarmInf / 100)) * (nFarmPerc / 100) + nFarmValor);
				MC_PVF = aux_A - (nFarmFee );

				// When ModoPVF_AplicaPort1041Fee is 1, the result is recomputed from aux_A so that
				// only Farm_Fee less IFee is subtracted.
				if(nPort1041>0) {
					// Aplica redução proporcional à comparticipação sobre o Fee
					if(MTabMargemEntidade.getInt(MTabMargemEntidade.getColumnIndex("ModoPVF_AplicaPort1041Fee"))==1)
					{
						// O desconto de comparticipação aplica sobre o Fee do cliente se o Fee estiver definido no cliente
						// se o Fee não estiver definido no cliente então aplica sobre o farmValor do cliente
						double IFee=0;
						// Example: fee 2.00 at 20% gives IFee 0.40, and 1.60 is subtracted instead
						// of 2.00.
						if(MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee"))>0) {
							IFee= MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee")) * (nPort1041/100);
						}
						else
						{
							if(MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Valor"))>0) {
								IFee = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Valor")) * (nPort1041/100);
							}
						}

						MC_PVF = aux_A - (MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee"))-IFee) ;
					}
				}

		}
		MTabMargemEntidade.close();

		return MC_PVF;

	}

	/**
	 * Works forward from a base price preco_in to the final price, storing the price, margin and
	 * bracket data in MRetorno. Every early return leaves MC_Preco_cur equal to preco_in. Early
	 * returns happen when the PVF method is blank, the price is zero for C or F, the product's
	 * Medic_AplicaMC or Medic_AplicaMCF flag is 0, or no bracket row matches.
	 */
	public static MCPreco_RetVal MC_Preco_cur(Context ctx, String tipoCliFor, String cliFor, String codProduto, double preco_in, boolean ApenasPrecoFinalCalculado, boolean retornaPVAouPVF, SQLiteDatabase conn, MCPreco_RetVal MRet) {
		
		String MC_SQLPatamar;
		String v_Cmd;
		Cursor MTabMargemEntidade;
		double nIVA;
		double nTaxaIVA;
		double nArmPerc;
		double nArmValor;
		double nFarmPerc;
		double nFarmValor;
		double nFarmFee;
		double nFarmInf;
		double nPVP;
		double aux_A;
		double aux_B;
		double aux_PCU_Medic;
		double nPVA;
		String Config_MetodoCalcPVA;
		int Config_ModoPVA_INFxPVPsIVA;
		String Config_TipoGestao;
		double valorRetorno;
		MCPreco_RetVal MRetorno;

		// A null MRet is replaced by a new object, so callers must use the returned instance, not
		// their own argument.
		if(MRet==null) {
			MRet = new MCPreco_RetVal();
		}

		MRetorno = MRet;
		MRetorno.MC_Preco_cur = preco_in;

		Config_TipoGestao = Funcoes.ResultaCampo_str("TabMargensEntidade","Modo" , "", "", "",conn);
		Config_ModoPVA_INFxPVPsIVA = Funcoes.ResultaCampo_int("TabMargensEntidade","ModoPVA_INFxPVPsIVA" , "", "", "",conn);

		/* *********************************************************************** */
		/* Preço para enquadramento nos escalões no modo PVF */

		valorRetorno = preco_in;
		// In PVF mode the bracket is chosen by the product's stored PVP or PVPMax, and any other
		// method gives 0. In other modes the bracket value is preco_in itself.
		if(Config_TipoGestao.equals("PVF")) {
			Config_MetodoCalcPVA = Funcoes.ResultaCampo_str("TabMargensEntidade", "ModoPVF_MetodoEnquadramento", "", "", "", conn);
			if (Config_MetodoCalcPVA.trim().length() == 0) {
				Toast.makeText(ctx, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
				return MRetorno;
			}
			if (Config_MetodoCalcPVA.equals("PVP")) {
				valorRetorno = Funcoes.ResultaCampo_double("Produtos", "PrecoVendaArmPVP", "Codigo", codProduto, "", conn);
			} else {
				valorRetorno = 0;
			}
			if (Config_MetodoCalcPVA.equals("PVPMax")) {
				valorRetorno = Funcoes.ResultaCampo_double("Produtos", "PrecoVendaArmPVPMax", "Codigo", codProduto, "", conn);
			}
		}
		MC_SQLPatamar = MC_SQL_Patamar_str(tipoCliFor, cliFor,conn);

		/* *********************************************************************** */
		/* Só aplicar margens ao produto se este definir "Margem de Entidade" */
		/* *********************************************************************** */
		if(tipoCliFor.equals("C")) {
			// The zero-price and product-flag checks only run for types C and F; another type goes
			// straight to the bracket lookup.
			if(preco_in ==0) {
				return MRetorno;
			}
			if(codProduto.trim().length()>0) {
				// Tabela de Clientes
				if (Funcoes.ResultaCampo_double("Produtos", "Medic_AplicaMC", "Codigo", codProduto, "", conn) == 0) {
					return MRetorno;
				}
			}
		}

		if(tipoCliFor.equals("F")) {
			if(preco_in ==0) {
				return MRetorno;
			}
			if(codProduto.trim().length()>0) {
				if (Funcoes.ResultaCampo_double("Produtos", "Medic_AplicaMCF", "Codigo", codProduto, "", conn) == 0) {
					return MRetorno;
				}
			}
		}

			v_Cmd = "Select * from TabMargensEntidade where CliFor=?" + MC_SQLPatamar + " and LimiteMinimo<=? and LimiteMaximo>=?";
			MTabMargemEntidade = conn.rawQuery(v_Cmd, new String[] { tipoCliFor, String.valueOf(valorRetorno), String.valueOf(valorRetorno)});
			// This first query only confirms that a bracket row exists; its columns are not read.
			if (MTabMargemEntidade.moveToNext()) {

				MTabMargemEntidade.close();

				// When ApenasPrecoFinalCalculado is true, the margin fields already in MRet are
				// used, for example those filled by MC_Guarda. When it is false, they are reloaded
				// by running the same bracket query again.
				if (!ApenasPrecoFinalCalculado)
				{
					v_Cmd = "Select * from TabMargensEntidade where CliFor=?" + MC_SQLPatamar	+ " and LimiteMinimo<=? and LimiteMaximo>=?";
					MTabMargemEntidade = conn.rawQuery(v_Cmd, new String[] { tipoCliFor,String.valueOf(valorRetorno), String.valueOf(valorRetorno) });

					if (MTabMargemEntidade.moveToNext()) {
						MRetorno.curArm_Perc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Perc"));
						MRetorno.curArm_Valor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Valor"));
						MRetorno.curFarm_Perc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Perc"));
						MRetorno.curFarm_Valor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Valor"));
						MRetorno.curFarm_Fee = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee"));
						MRetorno.curFarm_INF = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_INF"));
						MRetorno.curPort1041 = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Port1041"));
						MRetorno.strEscalao = MTabMargemEntidade.getString(MTabMargemEntidade.getColumnIndex("Escalao"));
					}

					MTabMargemEntidade.close();
				}

			}
			else
			{
				MTabMargemEntidade.close();
				return MRetorno;
			}


		/* *********************************************************************** */

		if (MRetorno.curPVP == 0) {
			/* Default do PVP */
			if (preco_in !=0) {
				// curPVP is filled from the product only if the caller left it at 0.
				MRetorno.curPVP = Funcoes.ResultaCampo_double("Produtos", "PrecoVendaArmPVP", "Codigo", codProduto, "", conn);
			}
		}

		// Here nIVA is the tax rate in percent, not a multiplier; nTaxaIVA below is the
		// multiplier.
		nIVA = Funcoes.ResultaCampo_double("Produtos", "IvaTaxaCompra", "Codigo", codProduto, "", conn);
		// Percentages become fractions here, e.g. Arm_Perc 8 becomes 0.08, so later formulas do
		// not divide by 100 again.
		nArmPerc = MRetorno.curArm_Perc / 100;
		nArmValor = MRetorno.curArm_Valor;
		nFarmPerc = MRetorno.curFarm_Perc / 100;
		nFarmValor = MRetorno.curFarm_Valor;
		nFarmFee = MRetorno.curFarm_Fee;
		nFarmInf = MRetorno.curFarm_INF / 100;
		nPVP = MRetorno.curPVP;


		aux_A = Funcoes.Arredonda(1 - nFarmInf, 4);
		aux_B = Funcoes.Arredonda(nFarmPerc + nArmPerc, 4) + 1;
		nTaxaIVA = nIVA / 100 + 1;
		// Each factor is rounded to four places, e.g. 1 − 0.004 = 0.996 and 1.06 / 0.996 = 1.0643;
		// with percentages 0.08 and 0.12, aux_B is 1.20.
		aux_PCU_Medic = Funcoes.Arredonda(nTaxaIVA / aux_A, 4);

			/* Aplicar 4 Casas Decimais */
			/* (Arm Valor + Farm Valor + Farm Fee) arredondado a 2 casas com RND_MODE_POINT5 */
			MRetorno.MC_Preco_cur = Funcoes.Arredonda(preco_in * Funcoes.Arredonda(aux_B * aux_PCU_Medic, 4)
					+ Funcoes.Arredonda(Funcoes.Arredonda(aux_PCU_Medic * (nArmValor + nFarmValor + nFarmFee), 4), 2, 1), 4);

			/* *********************************************************** */
			/* NOTA: TIRAR O IVA PARA TER VALOR ANTES DE IVA */
			/* *********************************************************** */
			nPVA = Funcoes.Arredonda(MRetorno.MC_Preco_cur / nTaxaIVA, 4);
			// The gross price is preco_in × round(aux_B × aux_PCU_Medic) plus the fixed values ×
			// aux_PCU_Medic at two places. Example: 10 × 1.2772 + 0.50 = 13.272, and nPVA = 13.272
			// / 1.06 ≈ 12.5208. With retornaPVAouPVF false, that pre-tax nPVA is what gets
			// returned.
			if(!retornaPVAouPVF) {
				MRetorno.MC_Preco_cur = nPVA;
			}

			String medicComp = Funcoes.ResultaCampo_str("Produtos", "MedicComparticipado", "Codigo", codProduto, "", conn);

			// Only products whose MedicComparticipado is "1" keep their Port1041 value.
			if (!medicComp.equals("1")) {
				MRetorno.curPort1041 = 0;
			}

			MRetorno.MC_Preco_cur = Funcoes.Arredonda(MRetorno.MC_Preco_cur, MainMod.Config_CasaDecPreco, 1); // CasaDecPreco -
																			// RND_MODE_POINT5

			/* ************************************************************************* */
			MRetorno.curValorMargem = nPVA - preco_in;
			MRetorno.curValorMargem = Funcoes.Arredonda(MRetorno.curValorMargem ,MainMod.Config_CasaDecPreco,1 );
			MRetorno.curPrecoBase = preco_in;


		if(Config_TipoGestao.equals("PVA")) {
			// MRet and MRetorno are the same object, so MRet.curPrecoBase here is preco_in.
			// Example: base 10, Arm_Perc 0.08, Arm_Valor 0, PVP 13.78, tax 6, INF 0.004 gives 0.80
			// + 13.00 × 0.004 = 0.852.
			if(Config_ModoPVA_INFxPVPsIVA ==1) {
				// No caso de se calcular no Modo PVA as percentagens da Margem mas se desejar gerir o valor final pelo PVA Arm dos PVPs IVA
				MRetorno.curValorMargem =0;
				if(nArmPerc>0) {
					MRetorno.curValorMargem = MRet.curPrecoBase * nArmPerc;
				}
				MRetorno.curValorMargem = MRetorno.curValorMargem + nArmValor ;
				MRetorno.curValorMargem = Funcoes.Arredonda(MRetorno.curValorMargem,4);
				MRetorno.curValorMargem = MRetorno.curValorMargem + (((MRetorno.curPVP / (1+ (nIVA / 100)))) * nFarmInf);
				MRetorno.curValorMargem = Funcoes.Arredonda(MRetorno.curValorMargem,MainMod.Config_CasaDecPreco,1);
			}
		}

		// In PVF mode the margin is always reported as 0, overriding both earlier computations.
		if(Config_TipoGestao.equals("PVF")) {
			MRetorno.curValorMargem = 0;
		}


		return MRetorno;


	}

	/**
	 * Resets every field of MRet, then reloads the bracket data using the product's stored prices
	 * instead of preco_in. MRet must not be null, because it is written to at once.
	 */
	public void MC_Guarda(Context ctx, String tipoCliFor, String cliFor, String codProduto, double preco_in, MCPreco_RetVal MRet, SQLiteDatabase conn) {

		String MC_SQLPatamar;
		String v_Cmd;
		Cursor MTabMargemEntidade;
		Cursor Produto;
		int medicComp;
		String Config_MetodoCalcPVA;
		String Config_TipoGestao;

		// Zerar variáveis de retorno
		MRet.curArm_Perc = 0;
		MRet.curArm_Valor = 0;
		MRet.curFarm_Perc = 0;
		MRet.curFarm_Valor = 0;
		MRet.curFarm_Fee = 0;
		MRet.curFarm_INF = 0;
		MRet.curPort1041 = 0;
		MRet.curPrecoBase = 0;
		MRet.curValorMargem = 0;
		Config_MetodoCalcPVA = "";
		MRet.strEscalao = "";
		MRet.curPVP = 0;
		Config_TipoGestao = Funcoes.ResultaCampo_str("TabMargensEntidade","Modo", "", "", "",conn);

		if (Config_TipoGestao.equals("PVF")) {
				Config_MetodoCalcPVA = Funcoes.ResultaCampo_str("TabMargensEntidade", "ModoPVF_MetodoEnquadramento", "", "", "", conn);
		}

		// curPrecoBase starts at 0 after the reset, so the bracket query runs only when the
		// product exists and the mode gives a positive stored price.
		double curPrecoBase = MRet.curPrecoBase;
		v_Cmd = "Select IfNull(PrecoVendaArm,0) as MPVA,IfNull(PrecoVendaArmPVP,0) as MPVP "
						 + ",IfNull(PrecoVendaArmPVPMax,0) MPVPMax"
						 + ",MedicComparticipado"
						 + " from Produtos Where Codigo=?";
		Produto = conn.rawQuery(v_Cmd, new String[] { codProduto });
		if (Produto.moveToNext()) {
			if (Config_TipoGestao.equals("PVF")) {

				if (Config_MetodoCalcPVA.trim().length() == 0) {
					Toast.makeText(ctx, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
					Produto.close();
					return;
				}

				// A base para cálculo está no PVP ou PVPMax
				if (Config_MetodoCalcPVA.equals("PVP")) {
					// In PVF mode the bracket is chosen by PVP or PVPMax, but MRet.curPrecoBase
					// and curPVP are both set to the stored PVP.
					curPrecoBase = Produto.getDouble(Produto.getColumnIndex("MPVP"));
				}

				if (Config_MetodoCalcPVA.equals("PVPMax")) {
					curPrecoBase = Produto.getDouble(Produto.getColumnIndex("MPVPMax"));
				}

				MRet.curPrecoBase = Produto.getDouble(Produto.getColumnIndex("MPVP"));
				MRet.curPVP = Produto.getDouble(Produto.getColumnIndex("MPVP"));

			}

			if (Config_TipoGestao.equals("PVA")) {
				// In PVA mode the stored PVA is both the bracket value and the reported base, and
				// curPVP takes the stored PVP.
				MRet.curPrecoBase = Produto.getDouble(Produto.getColumnIndex("MPVA"));
				curPrecoBase = Produto.getDouble(Produto.getColumnIndex("MPVA"));
				MRet.curPVP = Produto.getDouble(Produto.getColumnIndex("MPVP"));
			}

			// Integer.valueOf throws NumberFormatException if MedicComparticipado is null or not
			// numeric; only 0 clears Port1041 below.
			medicComp = Integer.valueOf(Produto.getString(Produto.getColumnIndex("MedicComparticipado")));
		} else {
			medicComp = 0;
		}
		Produto.close();

		// Without a positive base, MRet keeps the zeroed values set above.
		if (curPrecoBase > 0) {
			MC_SQLPatamar = MC_SQL_Patamar_str(tipoCliFor, cliFor,conn);

			v_Cmd = "Select * from TabMargensEntidade where CliFor=? " + MC_SQLPatamar + " and LimiteMinimo<=? and LimiteMaximo>=?";

			MTabMargemEntidade = conn.rawQuery(v_Cmd, new String[] { tipoCliFor , String.valueOf(curPrecoBase), String.valueOf(curPrecoBase)  });
			if (MTabMargemEntidade.moveToNext()) {
				MRet.curArm_Perc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Perc"));
				MRet.curArm_Valor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Arm_Valor"));
				MRet.curFarm_Perc = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Perc"));
				MRet.curFarm_Valor = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Valor"));
				MRet.curFarm_Fee = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_Fee"));
				MRet.curFarm_INF = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Farm_INF"));
				MRet.curPort1041 = MTabMargemEntidade.getDouble(MTabMargemEntidade.getColumnIndex("Port1041"));
				MRet.strEscalao = MTabMargemEntidade.getString(MTabMargemEntidade.getColumnIndex("Escalao"));

				if (medicComp == 0) {
					MRet.curPort1041 = 0;
				}

				if (Config_TipoGestao.equals("PVF")) {
					// In PVF mode a matching bracket replaces the reported base with the caller's
					// preco_in.
					MRet.curPrecoBase = preco_in;
				}

			}
			MTabMargemEntidade.close();
		}
	}

	/**
	 * Returns false for an unknown product or one whose ControloMVO is not 1. It returns true at
	 * once when ParamGeral's AplicaControloMVOTodosMov is 1. Otherwise the supplier rules run
	 * first and then the client rules, and the client rules can override a result the supplier
	 * rules left true.
	 */
	public static boolean MVO_ProdutoComControlo(SQLiteDatabase conn, String codProduto, String codFornecedor, String codCliente, String acao) {
		
		// acao - E+ / S- ...
		
		Cursor Produtos;
		String v_Cmd;
		boolean ProdutoComControlo;
		String GProd;
		String FProd;
		String SubFamiliaProd;
		Cursor MVO_ParamGeral;
		int AplicaControloMVOTodosMov;
		Cursor MVO_TabFornecePro;
		Cursor Clientes;
		String CliControloMvoAcao;
		
		v_Cmd = "Select ControloMVO,Grupo,Familia,SubFamilia from Produtos Where Codigo=?";
		
		Produtos = conn.rawQuery(v_Cmd,new String[]{codProduto});
		if(Produtos.moveToNext()) {
			GProd = Produtos.getString(Produtos.getColumnIndex("Grupo"));
			FProd = Produtos.getString(Produtos.getColumnIndex("Familia"));
			SubFamiliaProd = Produtos.getString(Produtos.getColumnIndex("SubFamilia"));
			ProdutoComControlo = (Produtos.getInt(Produtos.getColumnIndex("ControloMVO"))==1);
		}
		else
		{
			ProdutoComControlo = false;
			GProd = "";
			FProd = "";
			SubFamiliaProd = "";
		}
		Produtos.close();
		
		if(!ProdutoComControlo) {
			return ProdutoComControlo;
		}
		
		v_Cmd = "Select AplicaControloMVOTodosMov from ParamGeral";

		AplicaControloMVOTodosMov = 0;
		MVO_ParamGeral = conn.rawQuery(v_Cmd,null);
		if(MVO_ParamGeral.moveToNext()) {
			AplicaControloMVOTodosMov =  MVO_ParamGeral.getInt(MVO_ParamGeral.getColumnIndex("AplicaControloMVOTodosMov"));
		}
		MVO_ParamGeral.close();

		if (AplicaControloMVOTodosMov==1) {
			// se o parâmetro estiver a 1 então avança sem testes
			return ProdutoComControlo;
		}
		
		// This condition is always true at this point, since a false value returned earlier.
		if(ProdutoComControlo) {
			
			// *********************************************************************** */
			// Validar Fornecedor */
			// *********************************************************************** */
			if (codFornecedor.trim().length()!=0) {
				
				// Com fornecedor só os movimentos de entrada ficam sujeitos a controlo
				if(acao.trim().equals("") || acao.equals("E+")) {
				
					v_Cmd = "Select NumRegisto from MVO_TabFornecePro " 
							+ " where Fornecedor=? and (Produto='<TODOS>' or Produto=?) ";
					
					MVO_TabFornecePro = conn.rawQuery(v_Cmd,new String[]{ codFornecedor,codProduto });
					if(MVO_TabFornecePro.moveToNext()) {
						ProdutoComControlo = false;
					}
					MVO_TabFornecePro.close();
					
					if (!ProdutoComControlo) {
						return ProdutoComControlo;
					}
					
					// Blank Grupo, Familia or Subfamilia act as wildcards, so a row with only
					// Familia 'F1' exempts every product of family F1 from that supplier.
					v_Cmd = "Select NumRegisto from MVO_TabFornecePro where Fornecedor= ? and Produto='' and (Grupo='' or Grupo=?) and "
							+ "(Familia='' or Familia=?) and (Subfamilia='' or Subfamilia=?)";
					
					MVO_TabFornecePro = conn.rawQuery(v_Cmd,new String[]{ codFornecedor,GProd,FProd,SubFamiliaProd  });
					if(MVO_TabFornecePro.moveToNext()) {
						ProdutoComControlo = false;
					}
					MVO_TabFornecePro.close();
					
				 	if (!ProdutoComControlo) {
						return ProdutoComControlo;
					}
				}
				else
				{
					// Any action other than blank or "E+" with a supplier given is never
					// controlled.
					return false;
				}
			}
			
			
			// *********************************************************************** */
			// Testar Acção para o Clientes */
			// *********************************************************************** */
			if (codCliente.trim().length()!=0) {
			
				// A client that is not found is treated like one with blank ControloMvoAcao.
				v_Cmd = "Select ControloMvoAcao from Clientes Where Codigo=?";
				Clientes = conn.rawQuery(v_Cmd,new String[]{codCliente});
				
				if(Clientes.moveToNext()) {
					CliControloMvoAcao = Clientes.getString(Clientes.getColumnIndex("ControloMvoAcao"));
				}
				else
				{
					CliControloMvoAcao = "";
				}
				Clientes.close();
				
				// Without a client setting only "S-" is controlled; with one, only a blank or "NA"
				// action clears control. For example, supplier plus client with action "E+" and no
				// client setting returns false.
				if (CliControloMvoAcao.trim().length()==0 ) {
					if (acao.equals("S-")) {
						ProdutoComControlo = true;
					}
					else
					{
						ProdutoComControlo = false;
					}
				}
				else
				{
					if (acao.trim().length()==0 || acao.equals("NA")) {
						ProdutoComControlo = false;
					}
            	}
			}
        }		
		
		return ProdutoComControlo;
		
	}
	
	/**
	 * Replaces the movement for the same origin, product, lot and serial number. It deletes any
	 * matching rows, then inserts one with Processado "N", MainMod.Utilizador and the current date
	 * and time. It returns the insert's row ID, which SQLiteDatabase.insert sets to -1 on failure.
	 */
	public static long MVO_LancaMVOMovimentos(SQLiteDatabase conn,
			String pOrigem, String pProdutoGestao, String pAcao,
			String pTipoCodigo, String pProdutoLido,
			String pNumeroSerie, String pLote, String pDataValidade,
			String pNumeroNacional) {
		
		String v_Cmd;
		
		v_Cmd = "Delete from MVO_Movimentos"
				+ " Where IdentificaOrigem=? and ProdutoWEuroGest=?"
				+ " and Lote=? and NumeroSerie=?";

		// The delete runs first so repeated calls for the same key leave a single row.
		conn.execSQL(v_Cmd, new String[]{ pOrigem, pProdutoGestao,pLote,pNumeroSerie});
		
		/* Inserir na Tabela MVO_Movimentos */
		
		ContentValues dados = new ContentValues();
		
		dados.put("IdentificaOrigem", pOrigem);
		dados.put("Acao", pAcao);
		
		dados.put("TipoCodigo", pTipoCodigo);
		dados.put("ProdutoWEuroGest", pProdutoGestao);
		dados.put("Produto", pProdutoLido);
		dados.put("NumeroSerie", pNumeroSerie);
		dados.put("Lote", pLote);
		dados.put("DataValidade", pDataValidade);
		dados.put("NumeroNacional", pNumeroNacional);
		dados.put("Processado", "N");
		dados.put("Utilizador", MainMod.Utilizador);
		dados.put("DataSys", Funcoes.getCurrentDateTime());
		
		long r = conn.insert("MVO_Movimentos",null,dados);
		return r;
	}
	
	
	
}
