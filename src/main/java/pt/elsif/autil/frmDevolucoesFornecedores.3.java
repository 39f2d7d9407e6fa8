package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class frmDevolucoesFornecedores extends android.app.Activity {

	Context m_ctx;
	/**
	 * Local database holding Clientes, Fornece and MovProduto, also attached as db2 in
	 * Load_ClienteCasa.
	 */
	private String m_tempdb3Name_1 = "AUtilOnlineTransf_vp.db";

	RegistoTabela_OL m_cliente = null;
	RegistoTabela_OL m_fornecedor = null;

	EditText txtNumDevolucao;
	private ConteudoCodBarras mConteudoCodBarras = null;
	Produto_OL m_produto = null;

	EditText txtProduto;
	TextView tvDescricao;
	Valor evalPreco;
	Valor evalQuantidade;
	Valor evalD1;
	Valor evalD2;
	Valor evalD3;
	Valor evalPVP;
	LinearLayout lo_SerialNumber;
	EditText txtSerialNumber;
	EToggleButton chkLancaRapido;

	RegistoTabela_OL m_cliente_casa;
	RelativeLayout m_lo_Lote;
	CheckBox chkLancaComoProCasa;

	ImageButton butVerProduto;
	ImageButton butGravar;
	Button butCliente, butFornecedores;
	Button butPVP, butIvaCompras;

	MCPreco_RetVal mMedicMargens;
	MCPrecosMargens_MovPro mMedicMargens_MovPro;
	MCPreco_RetVal mMedicMargens_Cli;
	MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli;
	ImageButton butMedic;

	/**
	 * Reads the "casa" client from ConfigTrocas joined with the Clientes table of the second
	 * database. Only the first row is used, and if none matches, m_cliente_casa stays null.
	 */
	private void Load_ClienteCasa() {
		DB_Transf mDB = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
		String QAnexa = "";
		try {
			mDB.open();
			String sdfile = "//data/data/" + m_ctx.getPackageName() + "/databases/" + m_tempdb3Name_1;
			// The second database is attached as db2 so one query can join across both files.
			String qryscript = "Attach '" + sdfile + "' as db2";

			mDB.Database().execSQL(qryscript);

			qryscript = "Select ConfigTrocas.Cliente as Cliente, db2.Clientes.Descricao as Descricao, db2.Clientes.Grupo as Grupo, db2.Clientes.Familia as Familia, db2.Clientes.SubFamilia as SubFamilia "
					+ "from ConfigTrocas Inner Join db2.Clientes ON db2.Clientes.Codigo=ConfigTrocas.Cliente"
					+ QAnexa;

			Cursor cVerifica = mDB.Database().rawQuery(qryscript, null);

			if (cVerifica != null) {
				if (cVerifica.moveToFirst()) {
					m_cliente_casa = new RegistoTabela_OL();

					m_cliente_casa.Codigo = cVerifica.getString(cVerifica.getColumnIndex("Cliente"));
					m_cliente_casa.Descricao = cVerifica.getString(cVerifica.getColumnIndex("Descricao"));
					m_cliente_casa.Grupo = cVerifica.getString(cVerifica.getColumnIndex("Grupo"));
					m_cliente_casa.Familia = cVerifica.getString(cVerifica.getColumnIndex("Familia"));
					m_cliente_casa.Subfamilia = cVerifica.getString(cVerifica.getColumnIndex("SubFamilia"));
				}
				cVerifica.close();
			}
		} catch (Exception ex) {
			Log.e("clicasa", ex.getMessage(), ex);
		} finally {

			if (mDB.Database().isOpen()) {
				mDB.close();
			}

		}
	}

	/**
	 * Needs both m_cliente and m_cliente_casa set. When the chosen client is the casa client, the
	 * return number is cleared and locked and the checkbox is hidden.
	 */
	private void setEnabled_Condicoes() {
		if (m_cliente.Codigo.equals(m_cliente_casa.Codigo)) {
			txtNumDevolucao.setText("");
			txtNumDevolucao.setEnabled(false);
			chkLancaComoProCasa.setVisibility(View.GONE);
		} else {
			txtNumDevolucao.setEnabled(true);
			chkLancaComoProCasa.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tipo "C" writes to Clientes and any other value writes to Fornece. A failed insert is only
	 * printed, so the screen goes on without the local copy.
	 */
	private void SaveTerceiroDB(String Tipo, RegistoTabela_OL rt) {
		DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);

		mDB.open();

		ContentValues Reg = new ContentValues();
		// Preenche o registo do terceiro (cliente ou fornecedor)
		Reg.put("Codigo", rt.Codigo);
		Reg.put("Descricao", rt.Descricao);
		Reg.put("Grupo", rt.Grupo);
		Reg.put("Familia", rt.Familia);
		Reg.put("SubFamilia", rt.Subfamilia);

		try {
			if (Tipo.equals("C")) {
				mDB.Insert("Clientes", Reg);
			} else {
				mDB.Insert("Fornece", Reg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mDB.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MainMod.FRMPESQUISA_OL) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle mBundle = data.getExtras();

					if (mBundle != null) {
						RegistoTabela_OL rt = (RegistoTabela_OL) mBundle.getSerializable("RegistoSel");
						String Tipo = mBundle.getSerializable("TipoReg").toString();
						// TipoReg is compared in lower case, so the picker may send any case.
						Tipo = Tipo.toLowerCase();

						if (Tipo.equals("clientes")) {
							// Movimenta 0 marks a blocked record. The selection is cleared, and
							// the early return skips super.onActivityResult.
							if (rt.Movimenta == 0) {
								new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o!", "Cliente bloqueado!\nN\u00e3o pode fazer lan\u00e7amentos!", "OK");
								m_cliente = null;
								butCliente.setTag(null);
								butCliente.setText("");
								return;
							} else {
								// Changing client clears the product and also the supplier, since
								// LimpaProduto resets m_fornecedor.
								LimpaProduto();
								m_cliente = rt;
								butCliente.setTag(rt);
								butCliente.setText(rt.Codigo + " - " + rt.Descricao);
								SaveTerceiroDB("C", rt);
								setEnabled_Condicoes();
							}

						} else {

							if (Tipo.equals("fornece")) {
								if (rt.Movimenta == 0) {
									new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o!", "Fornecedor bloqueado!\nN\u00e3o pode fazer lan\u00e7amentos!", "OK");
									m_fornecedor = null;
									butFornecedores.setTag(null);
									butFornecedores.setText("");
									return;
								} else {
									m_fornecedor = rt;
									butFornecedores.setTag(rt);
									butFornecedores.setText(rt.Codigo + " - " + rt.Descricao);
									SaveTerceiroDB("F", rt);
								}
							} else {
								if (Tipo.equals("produtos")) {
									txtProduto.setText(rt.Codigo);
									// Reuses the product lookup bound to butVerProduto, so a
									// picked product goes through the same path as a typed code.
									butVerProduto.performClick();

									return;
								}
							}
						}

					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Undoes the locks set by CheckMargensMovProduto_Syn and clears product, supplier and prices.
	 * Quantity is reset only in fast entry mode, so otherwise it carries over to the next product.
	 */
	private void LimpaProduto() {
		evalPreco.setEnabled(true);
		evalPreco.setEnabled_EditOnAlert(true);
		evalPVP.setEnabled(true);
		evalD1.setEnabled(true);
		evalD2.setEnabled(true);
		evalD3.setEnabled(true);
		butPVP.setEnabled(true);
		butIvaCompras.setEnabled(true);

		txtProduto.setText("");
		m_produto = null;
		tvDescricao.setText("");
		m_lo_Lote.setVisibility(View.GONE);
		lo_SerialNumber.setVisibility(View.GONE);
		txtSerialNumber.setText("");
		butMedic.setEnabled(false);

		evalPreco.setValor(0.0);
		evalPVP.setValor(0.0);
		evalD1.setValor(0.0);
		evalD2.setValor(0.0);
		evalD3.setValor(0.0);

		butIvaCompras.setTag(null);
		butIvaCompras.setText("Clique para selecionar o IVA Compras");

		m_fornecedor = null;
		butFornecedores.setTag(null);
		butFornecedores.setText("Clique para selecionar o fornecedor pretendido");

		mConteudoCodBarras = null;

		butGravar.setEnabled(false);

		if (chkLancaRapido.isChecked()) {
			evalQuantidade.setValor(0.0);
		}

		// Fresh holders, all zero with encontrou false, so margins from the previous product
		// cannot leak into the next one.
		mMedicMargens = new MCPreco_RetVal();
		mMedicMargens_Cli = new MCPreco_RetVal();
		mMedicMargens_MovPro = new MCPrecosMargens_MovPro();
		mMedicMargens_MovPro_Cli = new MCPrecosMargens_MovPro();

		txtProduto.requestFocus();
	}

	/**
	 * Every value starts at 0, or "" for strEscalao, and encontrou stays false until a movement
	 * row is read.
	 */
	private class MCPrecosMargens_MovPro { // Preços e margens Médic do produto lidos dos movimentos
		double curArm_Valor;
		double curArm_Perc;
		double curFarm_Valor;
		double curFarm_Perc;
		double curFarm_Fee;
		double curFarm_INF;
		double curPort1041;
		double curValorMargem;
		double curPrecoBase;
		String strEscalao;
		double curPVP;
		double curPVA;
		double curPVPMAX;
		double MC_Preco_cur;
		double Preco_Medic;
		double curPreco;
		double curDescontoPer1;
		double curDescontoPer2;
		double curDescontoPer3;
		boolean encontrou;

		MCPrecosMargens_MovPro() {
			super();
			curArm_Valor = 0;
			curArm_Perc = 0;
			curFarm_Valor = 0;
			curFarm_Perc = 0;
			curFarm_Fee = 0;
			curFarm_INF = 0;
			curPort1041 = 0;
			curValorMargem = 0;
			curPrecoBase = 0;
			strEscalao = "";
			curPVP = 0;
			curPVA = 0;
			curPVPMAX = 0;
			MC_Preco_cur = 0;
			Preco_Medic = 0;
			curPreco = 0;
			curDescontoPer1 = 0;
			curDescontoPer2 = 0;
			curDescontoPer3 = 0;
			encontrou = false;

		}
	}

	/**
	 * Looks up the last entry movement for the client and the last exit movement for the supplier
	 * of this product, and locks the price fields to the client's values when an entry exists.
	 * Precondition: m_produto is set and Lote is not null.
	 */
	public void CheckMargensMovProduto_Syn(String codigov, String Lote, String Codigo_Cli, String Codigo_For) {

		// These locals shadow the fields of the same name. The fields are assigned through this.
		// further down.
		MCPrecosMargens_MovPro mMedicMargens_MovPro = new MCPrecosMargens_MovPro();
		MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli = new MCPrecosMargens_MovPro();
		DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);
		String qryscript = "";
		String[] qryargs;
		mDB.open();

		qryscript = "Select * from MovProduto Where Codigo=? and Terceiro=? ";
		qryscript += " and AfectaSTK='E+' ";
		qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_Cli) };
		// A blank or whitespace-only lote means no lote filter, so the first movement of any lote
		// is taken.
		if (Lote.trim().length() > 0) {
			qryscript += "and lote=? ";
			qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_Cli), Lote };
		}

		Cursor cMargensMovPro = mDB.Database().rawQuery(qryscript, qryargs);
		if (cMargensMovPro != null) {
			if (cMargensMovPro.moveToFirst()) {
				mMedicMargens_MovPro.encontrou = true;
				mMedicMargens_MovPro.curDescontoPer1 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer1"));
				mMedicMargens_MovPro.curDescontoPer2 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer2"));
				mMedicMargens_MovPro.curDescontoPer3 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer3"));
				mMedicMargens_MovPro.curPreco = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco"));

				mMedicMargens_MovPro.Preco_Medic = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco_Medic"));

				// The MC_ columns are read only when the product applies or stores these margins.
				// Otherwise those values stay 0 from the constructor.
				if ((m_produto.Medic_AplicaMCF == 1) || (m_produto.Medic_Guarda_MCF == 1)) {
					mMedicMargens_MovPro.curArm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Perc"));
					mMedicMargens_MovPro.curArm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Valor"));

					mMedicMargens_MovPro.curFarm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Perc"));
					mMedicMargens_MovPro.curFarm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Valor"));
					mMedicMargens_MovPro.curFarm_Fee = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Fee"));
					mMedicMargens_MovPro.curFarm_INF = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_INF"));

					mMedicMargens_MovPro.curPrecoBase = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PrecoBase"));
					mMedicMargens_MovPro.curValorMargem = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_ValorMargem"));
					mMedicMargens_MovPro.strEscalao = cMargensMovPro.getString(cMargensMovPro.getColumnIndex("MC_Escalao"));

					mMedicMargens_MovPro.curPVP = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVP"));
					mMedicMargens_MovPro.curPort1041 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Port1041"));
					mMedicMargens_MovPro.curPVA = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVA"));
					mMedicMargens_MovPro.curPVPMAX = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVPMax"));

				}

			}
			cMargensMovPro.close();
		}

		qryscript = "Select * from MovProduto Where Codigo=? and Terceiro=? ";
		qryscript += " and AfectaSTK='S+' ";
		qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_For) };
		if (Lote.trim().length() > 0) {
			qryscript += "and lote=? ";
			qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_For), Lote };
		}

		cMargensMovPro = mDB.Database().rawQuery(qryscript, qryargs);
		if (cMargensMovPro != null) {
			if (cMargensMovPro.moveToFirst()) {
				// The _Cli holder receives the row filtered by Codigo_For and 'S+', while the
				// holder without suffix gets the Codigo_Cli 'E+' row.
				mMedicMargens_MovPro_Cli.encontrou = true;

				mMedicMargens_MovPro_Cli.curDescontoPer1 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer1"));
				mMedicMargens_MovPro_Cli.curDescontoPer2 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer2"));
				mMedicMargens_MovPro_Cli.curDescontoPer3 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer3"));
				mMedicMargens_MovPro_Cli.curPreco = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco"));

				mMedicMargens_MovPro_Cli.Preco_Medic = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco_Medic"));

				if ((m_produto.Medic_AplicaMC == 1) || (m_produto.Medic_Guarda_MC == 1)) {
					mMedicMargens_MovPro_Cli.curArm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Perc"));
					mMedicMargens_MovPro_Cli.curArm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Valor"));

					mMedicMargens_MovPro_Cli.curFarm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Perc"));
					mMedicMargens_MovPro_Cli.curFarm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Valor"));
					mMedicMargens_MovPro_Cli.curFarm_Fee = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Fee"));
					mMedicMargens_MovPro_Cli.curFarm_INF = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_INF"));

					mMedicMargens_MovPro_Cli.curPrecoBase = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PrecoBase"));
					mMedicMargens_MovPro_Cli.curValorMargem = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_ValorMargem"));

					mMedicMargens_MovPro_Cli.strEscalao = cMargensMovPro.getString(cMargensMovPro.getColumnIndex("MC_Escalao"));

					mMedicMargens_MovPro_Cli.curPVP = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVP"));
					mMedicMargens_MovPro_Cli.curPort1041 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Port1041"));
					mMedicMargens_MovPro_Cli.curPVA = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVA"));
					mMedicMargens_MovPro_Cli.curPVPMAX = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVPMax"));
				}
			}
			cMargensMovPro.close();
		}

		mDB.close();

		// The fields are replaced only when the client entry row exists, and then both together,
		// even if the supplier row was not found. Otherwise they keep whatever LimpaProduto or an
		// earlier call left.
		if (mMedicMargens_MovPro.encontrou) {
			this.mMedicMargens_MovPro = mMedicMargens_MovPro;
			this.mMedicMargens_MovPro_Cli = mMedicMargens_MovPro_Cli;

			butMedic.setEnabled(false);
			evalPreco.setEnabled(false);
			evalPreco.setEnabled_EditOnAlert(false);
			evalPVP.setEnabled(false);
			evalD1.setEnabled(false);
			evalD2.setEnabled(false);
			evalD3.setEnabled(false);
			butPVP.setEnabled(false);
			butIvaCompras.setEnabled(false);

			// With AplicaMCF the base price and PVP come from the stored margins. Otherwise the
			// movement price is used, and PVP is overwritten only by a positive Preco_Medic when
			// RetiraIvaCompras is 1.
			if (m_produto.Medic_AplicaMCF == 1) {
				evalPreco.setValor(mMedicMargens_MovPro.curPrecoBase);
				evalPVP.setValor(mMedicMargens_MovPro.curPVP);

			} else {
				evalPreco.setValor(mMedicMargens_MovPro.curPreco);
				if (mMedicMargens_MovPro.encontrou == true && m_produto.Medic_RetiraIvaCompras == 1) {
					if (mMedicMargens_MovPro.Preco_Medic > 0) {
						evalPVP.setValor(mMedicMargens_MovPro.Preco_Medic);
					}
				}
			}

			evalD1.setValor(mMedicMargens_MovPro.curDescontoPer1);
			evalD2.setValor(mMedicMargens_MovPro.curDescontoPer2);
			evalD3.setValor(mMedicMargens_MovPro.curDescontoPer3);

		} else {
			// butMedic is enabled only for AplicaMCF products. Otherwise it keeps its state, which
			// LimpaProduto leaves disabled.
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

	/**
	 * Calculates supplier ("F") margins in the background. The price and product code are read in
	 * onPreExecute because views must be read on the UI thread. m_fornecedor must be set before
	 * execute.
	 */
	private class SetMedicMC extends AsyncTask<Void, Void, Void> {
		private double mPreco = 0;
		private String mProduto = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPreco = evalPreco.getValor();
			mProduto = txtProduto.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);
			mDB.open();
			mMedicMargens = MedicMC_OL.MC_Preco_cur(m_ctx, "F", m_fornecedor.Codigo, mProduto, mPreco, false, false, mDB.Database(), null);
			mDB.close();
			return null;
		}

	}

	/**
	 * Same as SetMedicMC, for the selected client ("C"). m_cliente must be set before execute.
	 */
	private class SetMedicMC_Cli extends AsyncTask<Void, Void, Void> {
		private double mPreco = 0;
		private String mProduto = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mPreco = evalPreco.getValor();
			mProduto = txtProduto.getText().toString();

		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);
			mDB.open();
			mMedicMargens_Cli = MedicMC_OL.MC_Preco_cur(m_ctx, "C", m_cliente.Codigo, mProduto, mPreco, false, false, mDB.Database(), null);
			mDB.close();
			return null;
		}

	}

	private class LoadInit extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

	}
}
