package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.ImageButton;

public class frmDevolucoesFornecedores extends Activity {

	Context m_ctx;
	
	
	private String m_tempdb3Name_1 = "AUtilOnlineTransf_vp.db";

	Esel eselLote;
	
	Boolean bigscr;
	EToggleButton chkLancaRapido;
	
	ImageButton butMedic;
	Valor evalPreco;
	Valor evalD1;
	Valor evalD2;
	Valor evalD3;
	Valor evalPVP;
	
	Button butPVP;
	
	Button butIvaCompras;
	
	ImageButton butGravar;
	
	private ConteudoCodBarras mConteudoCodBarras = null;

	Produto_OL m_produto=null;

	/**
	 * Values copied from one MovProduto row. encontrou stays false when no row matched, and every
	 * other field then keeps its default.
	 */
	private class MCPrecosMargens_MovPro {
		// Dados para Precos/Margens ARM/FARM
		double curArm_Valor = 0;
		double curArm_Perc = 0;
		double curFarm_Valor = 0;
		double curFarm_Perc = 0;
		double curFarm_Fee = 0;
		double curFarm_INF = 0;
		double curPort1041 = 0;

		double curValorMargem = 0;
		double curPrecoBase = 0;
		String strEscalao = "";
		double curPVP = 0;
		double curPVA = 0;
		double curPVPMAX = 0;
		double MC_Preco_cur = 0;

		double Preco_Medic = 0;
		double curPreco = 0;

		double curDescontoPer1 = 0;
		double curDescontoPer2 = 0;
		double curDescontoPer3 = 0;

		boolean encontrou = false;
	}
	
	MCPrecosMargens_MovPro mMedicMargens_MovPro;
	MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli;
	
	/**
	 * Looks up the product's 'E+' movement with the supplier and its 'S+' movement with the
	 * client, limited to the lot when one is given.
	 */
	private class CheckMargensMovProduto extends
			AsyncTask<Void, Void, Void> {
		private double mPreco = 0;
		private String mProduto = "";
		private String mClifor = "";
		private String mLote = "";
		private String mCliente = "";
		private String mFornecedor = "";

		MCPrecosMargens_MovPro ret = new MCPrecosMargens_MovPro();
		MCPrecosMargens_MovPro ret_cli = new MCPrecosMargens_MovPro();

		public CheckMargensMovProduto(String ArgProduto, String ArgLote,
				String ArgFornecedor, String ArgCliente) {
			mProduto = ArgProduto;
			mLote = ArgLote;
			mFornecedor = ArgFornecedor;
			mCliente = ArgCliente;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only a supplier entry drives the form. The client lookup is stored only when the
			// supplier entry is found. Inputs are locked so the values copied from that entry stay
			// as they are.
			if (ret.encontrou) {

				mMedicMargens_MovPro = ret;
				mMedicMargens_MovPro_Cli = ret_cli;

				butMedic.setEnabled(false);
				evalPreco.setEnabled(false);
				evalPreco.setEnabled_EditOnAlert(false);
				evalPVP.setEnabled(false);
				evalD1.setEnabled(false);
				evalD2.setEnabled(false);
				evalD3.setEnabled(false);
				butPVP.setEnabled(false);
				butIvaCompras.setEnabled(false);

				if (m_produto.Medic_AplicaMCF == 1) {
					evalPreco.setValor(ret.curPrecoBase);

					evalPVP.setValor(ret.curPVP);
				} else {
					evalPreco.setValor(ret.curPreco);
					if (ret.encontrou == true) {
						if (m_produto.Medic_RetiraIvaCompras == 1) {
							// A Preco_Medic of zero leaves the current PVP unchanged.
							if (ret.Preco_Medic > 0.0)
								evalPVP.setValor(ret.Preco_Medic);
						}
					}
				}

				evalD1.setValor(ret.curDescontoPer1);
				evalD2.setValor(ret.curDescontoPer2);
				evalD3.setValor(ret.curDescontoPer3);
			} else {
				// With no earlier entry, the values come from SetMedicMC and the inputs are
				// unlocked. butMedic is enabled only when Medic_AplicaMCF is 1.
				new SetMedicMC().execute();

				if (m_produto.Medic_AplicaMCF == 1) {
					butMedic.setEnabled(true);
				}
				evalPreco.setEnabled(true);
				evalPreco.setEnabled_EditOnAlert(true);
				evalPVP.setEnabled(true);
				evalD1.setEnabled(true);
				evalD2.setEnabled(true);
				evalD3.setEnabled(true);
				butPVP.setEnabled(true);
				butIvaCompras.setEnabled(true);
				
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			DB_Transf mTransf = new DB_Transf(m_ctx, m_tempdb3Name_1);
			mTransf.open();

			String strSQLMovPro = "Select * from MovProduto " + "Where "
					+ "Codigo=? " + "and Terceiro=? ";
			strSQLMovPro = strSQLMovPro + " and AfectaSTK='E+' ";
			String[] sqlArgs = new String[] { String.valueOf(mProduto),
					String.valueOf(mFornecedor) };
			// mLote must not be null. The lot filter is added only for a non-blank lot, and the
			// argument array is rebuilt so its size matches the three placeholders.
			if (mLote.trim().length() > 0) {
				strSQLMovPro = strSQLMovPro + "and lote=? ";
				sqlArgs = new String[] { String.valueOf(mProduto),
						String.valueOf(mFornecedor), mLote };
			}

			Cursor xc = mTransf.Database().rawQuery(strSQLMovPro, sqlArgs);
			if (xc != null) {
				// Only the first row returned is read. The query has no ORDER BY.
				if (xc.moveToFirst()) {
					ret.encontrou = true;

					ret.curDescontoPer1 = xc.getDouble(xc
							.getColumnIndex("DescontoPer1"));
					ret.curDescontoPer2 = xc.getDouble(xc
							.getColumnIndex("DescontoPer2"));
					ret.curDescontoPer3 = xc.getDouble(xc
							.getColumnIndex("DescontoPer3"));
					ret.curPreco = xc
							.getDouble(xc.getColumnIndex("Preco"));
					ret.Preco_Medic = xc.getDouble(xc
							.getColumnIndex("Preco_Medic"));
					// ------------------------- MEDICAMENTOS MC
					if (m_produto.Medic_AplicaMCF == 1
							|| m_produto.Medic_Guarda_MCF == 1) {

						ret.curArm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Perc"));
						ret.curArm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Valor"));

						ret.curFarm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Perc"));
						ret.curFarm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Valor"));

						ret.curFarm_Fee = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Fee"));
						ret.curFarm_INF = xc.getDouble(xc
								.getColumnIndex("MC_Farm_INF"));

						ret.curPrecoBase = xc.getDouble(xc
								.getColumnIndex("MC_PrecoBase"));
						ret.curValorMargem = xc.getDouble(xc
								.getColumnIndex("MC_ValorMargem"));

						ret.strEscalao = xc.getString(xc
								.getColumnIndex("MC_Escalao"));
						ret.curPVP = xc.getDouble(xc.getColumnIndex("MC_PVP"));
						ret.curPort1041 = xc.getDouble(xc
								.getColumnIndex("MC_Port1041"));
						ret.curPVA = xc.getDouble(xc.getColumnIndex("MC_PVA"));
						ret.curPVPMAX = xc.getDouble(xc
								.getColumnIndex("MC_PVPMax"));
					}
				}
				xc.close();
				xc = null;
			}

			strSQLMovPro = "Select * from MovProduto " + "Where " + "Codigo=? "
					+ "and Terceiro=? ";
			strSQLMovPro = strSQLMovPro + " and AfectaSTK='S+' ";
			sqlArgs = new String[] { String.valueOf(mProduto),
					String.valueOf(mCliente) };
			if (mLote.trim().length() > 0) {
				strSQLMovPro = strSQLMovPro + "and lote=? ";
				sqlArgs = new String[] { String.valueOf(mProduto),
						String.valueOf(mCliente), mLote };
			}

			xc = mTransf.Database().rawQuery(strSQLMovPro, sqlArgs);
			if (xc != null) {
				if (xc.moveToFirst()) {
					ret_cli.encontrou = true;

					ret_cli.curDescontoPer1 = xc.getDouble(xc
							.getColumnIndex("DescontoPer1"));
					ret_cli.curDescontoPer2 = xc.getDouble(xc
							.getColumnIndex("DescontoPer2"));
					ret_cli.curDescontoPer3 = xc.getDouble(xc
							.getColumnIndex("DescontoPer3"));
					ret_cli.curPreco = xc.getDouble(xc
							.getColumnIndex("Preco"));
					ret_cli.Preco_Medic = xc.getDouble(xc
							.getColumnIndex("Preco_Medic"));
					// ------------------------- MEDICAMENTOS MC
					if (m_produto.Medic_AplicaMC == 1
							|| m_produto.Medic_Guarda_MC == 1) {

						ret_cli.curArm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Perc"));
						ret_cli.curArm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Valor"));

						ret_cli.curFarm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Perc"));
						ret_cli.curFarm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Valor"));

						ret_cli.curFarm_Fee = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Fee"));
						ret_cli.curFarm_INF = xc.getDouble(xc
								.getColumnIndex("MC_Farm_INF"));

						ret_cli.curPrecoBase = xc.getDouble(xc
								.getColumnIndex("MC_PrecoBase"));
						ret_cli.curValorMargem = xc.getDouble(xc
								.getColumnIndex("MC_ValorMargem"));

						ret_cli.strEscalao = xc.getString(xc
								.getColumnIndex("MC_Escalao"));
						ret_cli.curPVP = xc.getDouble(xc
								.getColumnIndex("MC_PVP"));
						ret_cli.curPort1041 = xc.getDouble(xc
								.getColumnIndex("MC_Port1041"));
						ret_cli.curPVA = xc.getDouble(xc
								.getColumnIndex("MC_PVA"));
						ret_cli.curPVPMAX = xc.getDouble(xc
								.getColumnIndex("MC_PVPMax"));
					}
				}
				xc.close();
				xc = null;
			}

			mTransf.close();

			return null;
		}
	}
	
	
	private class CarregaLotes {
		
		Produto_OL m_produto;
		
		public CarregaLotes(Produto_OL pProdOL){
			m_produto = pProdOL;
		}
		
		boolean tempreload=false;
		String tempchaveToselect="";
		boolean mNaoExisteLoteCria = false;
		/**
		 * These fields are shared with the background task. onPostExecute clears tempreload, so
		 * only this load reselects a key or creates a missing lot.
		 */
		public void Reload_e_Seleciona(String chaveToselect,boolean NaoExisteLoteCria){
			tempreload=true;
			tempchaveToselect=chaveToselect;
			mNaoExisteLoteCria = NaoExisteLoteCria;
			new CarregaEselLotes().execute(m_produto);
		}
		
		public void Carrega(){
			new CarregaEselLotes().execute(m_produto);
		}
		
		private class CarregaEselLotes extends
				AsyncTask<Produto_OL, Void, String> {

			
			private boolean mNaoCriouDtVal = false;
			private String mDtValLida = "";
			@Override
			protected void onPostExecute(String eselData) {
				super.onPostExecute(eselData);
				
				if (mNaoCriouDtVal) {
					(new Alert(m_ctx))
							.ShowInfoAlert(
									"Atenção:",
									"Não foi possível criar o Lote por ter sido detectada Data de Validade Expirada ("
											+ mDtValLida
											+ ").\r\n"
											+ "Por favor confirme os dados e crie o Lote manualmente.",
									"Ok");
					
				}
				
				if (bigscr) {
					eselLote.SetLista(eselData, MainMod.Esel_SepField, MainMod.Esel_SepReg,
							R.layout.eselcustomitem_13);
				} else {
					eselLote.SetLista(eselData, MainMod.Esel_SepField, MainMod.Esel_SepReg,
							R.layout.eselcustomitem_10);
				}

				// Selection must come after SetLista, which replaces the list contents.
				if (tempreload) {
					
					tempreload = false;
					eselLote.SetChave(tempchaveToselect);
				}
				
				// This runs after the tempchaveToselect selection, so a lot read from a barcode
				// takes its place.
				if (mConteudoCodBarras != null){
					eselLote.SetChave(mConteudoCodBarras.getLote());

					// Quick launch saves straight away, but only when the barcode also carried a
					// product code.
					if (chkLancaRapido.isChecked()
							&& mConteudoCodBarras != null) {
						if (mConteudoCodBarras.getCodProduto().trim().length() > 0) {
							butGravar.performClick();
						}
					}
				}
			}

			@Override
			protected String doInBackground(Produto_OL... params) {
				Produto_OL lProd = params[0];

				DB_Transf mTransf = new DB_Transf(m_ctx, m_tempdb3Name_1);
				mTransf.open();
				StringBuilder sb1 = new StringBuilder();
				StringBuilder sb2 = new StringBuilder();
				// For Lote "1", lots are listed newest first by manufacture or expiry date;
				// otherwise they are listed by code.
				if (lProd.Lote.equals("1")) {
					if (lProd.ControlaDataValidade_Fabrico == 1) {
						sb2.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by DataFabrico DESC");
					} else {
						sb2.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by DataValidade DESC");
					}
				} else {
					sb2.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by Codigo");
				}

				// The list always starts with a header record with an empty key and the
				// "ADICIONAR" entry, even when the product has no lots.
				sb1.append(MainMod.Esel_SepField);
				sb1.append("Lotes - Vazio");
				sb1.append(MainMod.Esel_SepReg);
				sb1.append("ADICIONAR");
				sb1.append(MainMod.Esel_SepField);
				sb1.append("CRIAR NOVO REGISTO");
				sb1.append(MainMod.Esel_SepReg);

				String[] sArgs = new String[] { lProd.Codigo };
				Cursor c = mTransf.Database().rawQuery(sb2.toString(), sArgs);
				while (c.moveToNext()) {
					// A failing row is printed and skipped, and the loop goes on with the next
					// one.
					try {
						String strDtFabrico = c.getString(c
								.getColumnIndex("DataFabrico"));
						String strDtValidade = c.getString(c
								.getColumnIndex("DataValidade"));

						sb1.append(c.getString(c.getColumnIndex("Codigo")));
						sb1.append(MainMod.Esel_SepField);
						sb1.append("Cód.[");
						sb1.append(Funcoes.ZerarD(c.getString(c
								.getColumnIndex("Codigo")), 20, " "));
						sb1.append("]");
						sb1.append("\nFab.[");
						if (strDtFabrico != null
								&& strDtFabrico.trim().length() != 0)
							sb1.append(Funcoes.gData(strDtFabrico));
						sb1.append("]");
						sb1.append("\nVal.[");
						if (strDtValidade != null
								&& strDtValidade.trim().length() != 0)
							sb1.append(Funcoes.gData(strDtValidade));
						sb1.append("]");
						sb1.append(MainMod.Esel_SepReg);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				c.close();

				// CASO FOR AUTO-RECARREGAR
				if (tempreload) {
					if (mNaoExisteLoteCria) {
						if (mConteudoCodBarras != null){
						// A lot counts as existing when its key is followed by the field
						// separator, so the key is matched against the start of a record and not
						// against the label text.
						if (sb1.toString().contains(
								tempchaveToselect + MainMod.Esel_SepField) == false) {
							// CRIAR LOTE

							String strDtFabrico = mConteudoCodBarras.getDataFabrico();
							// An empty manufacture date defaults to today.
							if (strDtFabrico.trim().length() == 0)
								strDtFabrico = Funcoes.getCurrentDateAMD();

							// An empty expiry is replaced with a far-future date and written back
							// into mConteudoCodBarras, so the insert below and later reads see the
							// same value.
							if (mConteudoCodBarras.getDataValidade().trim()
									.length() == 0)
								mConteudoCodBarras.setDataValidade("2100-12-31");

							// Dates are year-month-day strings, so comparing them as text orders
							// them by date; an expiry before today stops the lot from being
							// created.
							if (mConteudoCodBarras.getDataValidade().trim()
									.length() > 0)
								if (mConteudoCodBarras.getDataValidade()
										.compareTo(Funcoes.getCurrentDateAMD()) < 0) {
									
									// The flag makes onPostExecute show the alert. The database is
									// closed here because this early return skips the close at the
									// end.
									mNaoCriouDtVal = true;
									mDtValLida =Funcoes.gData(mConteudoCodBarras.getDataValidade());
									
									mTransf.close();
									return sb1.toString();
								}

							ContentValues args = new ContentValues();
							args.put("Codigo", mConteudoCodBarras.getLote());
							args.put("Descricao", mConteudoCodBarras.getLote());
							args.put("DataFabrico", strDtFabrico);
							args.put("DataValidade",
									mConteudoCodBarras.getDataValidade());
							args.put("Produto", m_produto.Codigo);
							mTransf.Insert("TabLotes", args);

							// The new lot is added to the returned list so that onPostExecute can
							// select it without running the query again.
							sb1.append(mConteudoCodBarras.getLote());
							sb1.append(MainMod.Esel_SepField);
							sb1.append("C.[");
							sb1.append(Funcoes.ZerarD(
									mConteudoCodBarras.getLote(), 20, " "));
							sb1.append("]");
							sb1.append("F.[");
							sb1.append(Funcoes.gData(strDtFabrico));
							sb1.append("]");
							sb1.append(" V.[");
							sb1.append(Funcoes.gData(mConteudoCodBarras
									.getDataValidade()));
							sb1.append("]");
							sb1.append(MainMod.Esel_SepReg);
						}
					}
				}
				}
				mTransf.close();
				return sb1.toString();
			}
		}
	}
	

}
