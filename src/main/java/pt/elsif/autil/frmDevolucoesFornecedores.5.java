package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import java.net.ConnectException;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmDevolucoesFornecedores extends Activity {

	private String m_tempdb3Name_1 = "AUtilOnlineTransf_vp.db";
	/**
	 * Set back to false whenever the flow ends without starting the save task, so a new validation
	 * can run.
	 */
	private boolean mValidadandoPro;
	Context m_ctx;
	Utilizador m_utilizador;
	private String lastErrorMsg = "";

	/**
	 * Validates one supplier-return line against the web service before saving it. Every value
	 * given to the constructor is passed unchanged to GetData_OL_DevolucoesFornecedor_Save_,
	 * except the lot dates, which may be replaced from the local lot table.
	 */
	private class GetData_OL_DevolucoesFornecedor_VerificaMVO extends AsyncTask<Void, Void, Boolean> {

		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
		private boolean podeContinuar = false;

		String mcliente;
		String mfornecedor;
		String mproduto;
		String marmazem;
		String mlocalizacao;
		String mlote;
		String mdata_validade;
		String mdata_fabrico;
		double mquantidade;
		int mLancaComoProCasa;

		double mcurDescP1_Vendas;
		double mcurDescP2_Vendas;
		double mcurDescP3_Vendas;
		double mcurPrecoVenda;
		double mcurPVP;
		double mcurPrecoCompra;
		double mcurDescC1;
		double mcurDescC2;
		double mcurDescC3;
		String mivacompras;
		String mobslinha;
		String mnumDEVCliente;

		double mcurFMC_Arm_Valor;
		double mcurFMC_Arm_Perc;
		double mcurFMC_Farm_Valor;
		double mcurFMC_Farm_Perc;
		double mcurFMC_Farm_Fee;
		double mcurFMC_Farm_INF;
		double mcurFMC_Port1041;
		double mcurFMC_ValorMargem;
		double mcurFMC_PrecoBase;
		String mstrFMC_Escalao;
		double mcurFMC_PVP;
		double mcurFMC_PVPMax;
		double mcurFMC_PVA;

		double mcurCMC_Arm_Valor;
		double mcurCMC_Arm_Perc;
		double mcurCMC_Farm_Valor;
		double mcurCMC_Farm_Perc;
		double mcurCMC_Farm_Fee;
		double mcurCMC_Farm_INF;
		double mcurCMC_Port1041;
		double mcurCMC_ValorMargem;
		double mcurCMC_PrecoBase;
		String mstrCMC_Escalao;
		double mcurCMC_PVP;
		double mcurCMC_PVPMax;
		double mcurCMC_PVA;
		String mcodbarras_tipo;
		String mcodbarras_produto;
		String mcodbarras_numserie;
		String mcodbarras_datavalidade;
		String mcodbarras_numeronacional;
		String mcodbarras_udi;
		double mPrecoVendaCaixa;
		int mMC_Hist_For;
		int mMC_Hist_Cli;

		/**
		 * Only stores the values. No lookup or network work happens until execute().
		 */
		public GetData_OL_DevolucoesFornecedor_VerificaMVO(String xcliente, String xfornecedor, String xproduto, String xarmazem,
				String xlocalizacao, String xlote, String xdata_validade, String xdata_fabrico, double xquantidade,
				int xLancaComoProCasa, double xcurDescP1_Vendas, double xcurDescP2_Vendas, double xcurDescP3_Vendas,
				double xcurPrecoVenda, double xcurPVP, double xcurPrecoCompra, double xcurDescC1, double xcurDescC2,
				double xcurDescC3, String xivacompras, String xobslinha, String xnumDEVCliente,

				double xcurFMC_Arm_Valor, double xcurFMC_Arm_Perc, double xcurFMC_Farm_Valor, double xcurFMC_Farm_Perc,
				double xcurFMC_Farm_Fee, double xcurFMC_Farm_INF, double xcurFMC_Port1041, double xcurFMC_ValorMargem,
				double xcurFMC_PrecoBase, String xstrFMC_Escalao, double xcurFMC_PVP, double xcurFMC_PVPMax, double xcurFMC_PVA,
				double xcurCMC_Arm_Valor, double xcurCMC_Arm_Perc, double xcurCMC_Farm_Valor, double xcurCMC_Farm_Perc,
				double xcurCMC_Farm_Fee, double xcurCMC_Farm_INF, double xcurCMC_Port1041, double xcurCMC_ValorMargem,
				double xcurCMC_PrecoBase, String xstrCMC_Escalao, double xcurCMC_PVP, double xcurCMC_PVPMax, double xcurCMC_PVA,
				String xcodbarras_tipo, String xcodbarras_produto, String xcodbarras_numserie, String xcodbarras_datavalidade,
				String xcodbarras_numeronacional, String xcodbarras_udi, double xPrecoVendaCaixa, int xMC_Hist_For,
				int xMC_Hist_Cli) {

			mcliente = xcliente;
			mfornecedor = xfornecedor;
			mproduto = xproduto;
			marmazem = xarmazem;
			mlocalizacao = xlocalizacao;
			mlote = xlote;
			mdata_validade = xdata_validade;
			mdata_fabrico = xdata_fabrico;
			mquantidade = xquantidade;
			mLancaComoProCasa = xLancaComoProCasa;

			mcurDescP1_Vendas = xcurDescP1_Vendas;
			mcurDescP2_Vendas = xcurDescP2_Vendas;
			mcurDescP3_Vendas = xcurDescP3_Vendas;
			mcurPrecoVenda = xcurPrecoVenda;
			mcurPVP = xcurPVP;
			mcurPrecoCompra = xcurPrecoCompra;
			mcurDescC1 = xcurDescC1;
			mcurDescC2 = xcurDescC2;
			mcurDescC3 = xcurDescC3;
			mivacompras = xivacompras;
			mobslinha = xobslinha;
			mnumDEVCliente = xnumDEVCliente;

			mcurFMC_Arm_Valor = xcurFMC_Arm_Valor;
			mcurFMC_Arm_Perc = xcurFMC_Arm_Perc;
			mcurFMC_Farm_Valor = xcurFMC_Farm_Valor;
			mcurFMC_Farm_Perc = xcurFMC_Farm_Perc;
			mcurFMC_Farm_Fee = xcurFMC_Farm_Fee;
			mcurFMC_Farm_INF = xcurFMC_Farm_INF;
			mcurFMC_Port1041 = xcurFMC_Port1041;
			mcurFMC_ValorMargem = xcurFMC_ValorMargem;
			mcurFMC_PrecoBase = xcurFMC_PrecoBase;
			mstrFMC_Escalao = xstrFMC_Escalao;
			mcurFMC_PVP = xcurFMC_PVP;
			mcurFMC_PVPMax = xcurFMC_PVPMax;
			mcurFMC_PVA = xcurFMC_PVA;

			mcurCMC_Arm_Valor = xcurCMC_Arm_Valor;
			mcurCMC_Arm_Perc = xcurCMC_Arm_Perc;
			mcurCMC_Farm_Valor = xcurCMC_Farm_Valor;
			mcurCMC_Farm_Perc = xcurCMC_Farm_Perc;
			mcurCMC_Farm_Fee = xcurCMC_Farm_Fee;
			mcurCMC_Farm_INF = xcurCMC_Farm_INF;
			mcurCMC_Port1041 = xcurCMC_Port1041;
			mcurCMC_ValorMargem = xcurCMC_ValorMargem;
			mcurCMC_PrecoBase = xcurCMC_PrecoBase;
			mstrCMC_Escalao = xstrCMC_Escalao;
			mcurCMC_PVP = xcurCMC_PVP;
			mcurCMC_PVPMax = xcurCMC_PVPMax;
			mcurCMC_PVA = xcurCMC_PVA;
			mcodbarras_tipo = xcodbarras_tipo;
			mcodbarras_produto = xcodbarras_produto;
			mcodbarras_numserie = xcodbarras_numserie;
			mcodbarras_datavalidade = xcodbarras_datavalidade;
			mcodbarras_numeronacional = xcodbarras_numeronacional;
			mcodbarras_udi = xcodbarras_udi;
			mPrecoVendaCaixa = xPrecoVendaCaixa;
			mMC_Hist_For = xMC_Hist_For;
			mMC_Hist_Cli = xMC_Hist_Cli;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			DB_Transf db1 = new DB_Transf(m_ctx, m_tempdb3Name_1);
			db1.open();
			SQLiteDatabase w_db1 = db1.Database();
			Cursor cursor = null;
			// The lot dates in TabLotes take priority over the dates passed in. If the lot has no
			// row, the caller's dates are kept. This must run before the request is built, because
			// the request and the later save both use these fields.
			String SQL = "Select DataValidade, DataFabrico from TabLotes Where Codigo=?";
			cursor = w_db1.rawQuery(SQL, new String[] { mlote });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mdata_fabrico = cursor.getString(cursor.getColumnIndex("DataFabrico"));
					mdata_validade = cursor.getString(cursor.getColumnIndex("DataValidade"));
				}
				cursor.close();
			}
			// The local database is closed before the network call, so it is not held open during
			// the long SOAP timeout.
			db1.close();

			// Cleared so that a message from an earlier run is never shown for this one.
			lastErrorMsg = "";
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "AUtil_OL_DevolucoesVerificaMVO";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			String URL = MainMod.WS_AUtilService_ServerAddress;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo p0 = new PropertyInfo();
			p0.setName("sqlServer");
			p0.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(p0);

			PropertyInfo p1 = new PropertyInfo();
			p1.setName("dbName");
			p1.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(p1);

			PropertyInfo p2 = new PropertyInfo();
			p2.setName("uid");
			p2.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(p2);

			PropertyInfo p3 = new PropertyInfo();
			p3.setName("pwd");
			p3.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(p3);

			PropertyInfo p4 = new PropertyInfo();
			p4.setName("cliente");
			p4.setValue(mcliente);
			request.addProperty(p4);

			PropertyInfo p4a = new PropertyInfo();
			p4a.setName("fornecedor");
			p4a.setValue(mfornecedor);
			request.addProperty(p4a);

			PropertyInfo p5 = new PropertyInfo();
			p5.setName("produto");
			p5.setValue(mproduto);
			request.addProperty(p5);

			PropertyInfo p9 = new PropertyInfo();
			p9.setName("lote");
			p9.setValue(mlote);
			request.addProperty(p9);

			PropertyInfo p10 = new PropertyInfo();
			p10.setName("data_validade");
			p10.setValue(mdata_validade);
			request.addProperty(p10);

			PropertyInfo p11 = new PropertyInfo();
			p11.setName("data_fabrico");
			p11.setValue(mdata_fabrico);
			request.addProperty(p11);

			PropertyInfo p12 = new PropertyInfo();
			p12.setName("LancaComoProCasa");
			p12.setValue(mLancaComoProCasa);
			// This is the only property given an explicit type, so it is sent as an integer. The
			// others are left untyped.
			p12.setType(Integer.class);
			request.addProperty(p12);

			PropertyInfo p150b = new PropertyInfo();
			p150b.setName("codbarras_tipo");
			p150b.setValue(mcodbarras_tipo);
			request.addProperty(p150b);
			PropertyInfo p151b = new PropertyInfo();
			p151b.setName("codbarras_produto");
			p151b.setValue(mcodbarras_produto);
			request.addProperty(p151b);
			PropertyInfo p152b = new PropertyInfo();
			p152b.setName("codbarras_numserie");
			p152b.setValue(mcodbarras_numserie);
			request.addProperty(p152b);
			PropertyInfo p153b = new PropertyInfo();
			p153b.setName("codbarras_datavalidade");
			p153b.setValue(mcodbarras_datavalidade);
			request.addProperty(p153b);
			PropertyInfo p154b = new PropertyInfo();
			p154b.setName("codbarras_numeronacional");
			p154b.setValue(mcodbarras_numeronacional);
			request.addProperty(p154b);

			PropertyInfo p158b = new PropertyInfo();
			p158b.setName("utilizador");
			p158b.setValue(m_utilizador.Utilizador);
			request.addProperty(p158b);

			// This is a process-wide system property, so it also affects other HTTP connections in
			// the app.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			// Required by ksoap2 to match the namespace handling of .NET SOAP services.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The timeout is in milliseconds: 600000 ms is 10 minutes.
			HttpTransportSE ht = new HttpTransportSE(URL, 600000);
			String serverResult = "";
			boolean serverResultbool = true;
			try {
				ht.call(SOAP_ACTION, envelope);
				serverResult = envelope.getResponse().toString();
				// A reply was received, so the server was reached. Any later false result is then
				// a validation refusal that the user may override, not a connection failure.
				podeContinuar = true;

				// An empty or blank reply means the line is valid. Any other text is the
				// validation message, and the task returns false.
				if (serverResult.trim().length() > 0) {
					lastErrorMsg = serverResult;
					return false;
				}
				return true;

			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				podeContinuar = false;
				serverResultbool = false;
			} catch (Exception ex) {
				lastErrorMsg = ex.getMessage();

				podeContinuar = false;
				serverResultbool = false;
			}

			// Reached only after an exception, so the value here is always false.
			return serverResultbool;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			dialog.dismiss();
			// A valid line goes straight to saving, without asking the user.
			if (success) {
				// É válido
				// Continuar o lançamento de devolução de fornecedor

				GetData_OL_DevolucoesFornecedor_Save_ dataTask = new GetData_OL_DevolucoesFornecedor_Save_(mcliente, mfornecedor,
						mproduto, marmazem, mlocalizacao, mlote, mdata_validade, mdata_fabrico, mquantidade, mLancaComoProCasa,

						mcurDescP1_Vendas, mcurDescP2_Vendas, mcurDescP3_Vendas, mcurPrecoVenda, mcurPVP, mcurPrecoCompra,
						mcurDescC1, mcurDescC2, mcurDescC3, mivacompras, mobslinha, mnumDEVCliente,

						mcurFMC_Arm_Valor, mcurFMC_Arm_Perc, mcurFMC_Farm_Valor, mcurFMC_Farm_Perc, mcurFMC_Farm_Fee,
						mcurFMC_Farm_INF, mcurFMC_Port1041, mcurFMC_ValorMargem, mcurFMC_PrecoBase, mstrFMC_Escalao,
						mcurFMC_PVP, mcurFMC_PVPMax, mcurFMC_PVA,

						mcurCMC_Arm_Valor, mcurCMC_Arm_Perc, mcurCMC_Farm_Valor, mcurCMC_Farm_Perc, mcurCMC_Farm_Fee,
						mcurCMC_Farm_INF, mcurCMC_Port1041, mcurCMC_ValorMargem, mcurCMC_PrecoBase, mstrCMC_Escalao,
						mcurCMC_PVP, mcurCMC_PVPMax, mcurCMC_PVA, mcodbarras_tipo, mcodbarras_produto, mcodbarras_numserie,
						mcodbarras_datavalidade, mcodbarras_numeronacional, mcodbarras_udi,
						mPrecoVendaCaixa, mMC_Hist_For, mMC_Hist_Cli);
				dataTask.execute(new Void[0]);
			} else {
				// A connection or other exception stops the flow: the user sees the error and no
				// save starts.
				if (podeContinuar == false) {
					mValidadandoPro = false;
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", lastErrorMsg, "Ok");
				} else {
					Alert alert3 = new Alert(m_ctx);
					alert3.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context xContext, int xReturnType, String xTag, String xTitle, String xMsg) {
							// Only a return of 1 saves the line, with the same values as the
							// direct path above. Any other return abandons it.
							if (xReturnType == 1) {
								// Continuar o lançamento de devolução de fornecedor

								GetData_OL_DevolucoesFornecedor_Save_ dataTask = new GetData_OL_DevolucoesFornecedor_Save_(mcliente,
										mfornecedor, mproduto, marmazem, mlocalizacao, mlote, mdata_validade, mdata_fabrico, mquantidade,
										mLancaComoProCasa,

										mcurDescP1_Vendas, mcurDescP2_Vendas, mcurDescP3_Vendas, mcurPrecoVenda, mcurPVP,
										mcurPrecoCompra, mcurDescC1, mcurDescC2, mcurDescC3, mivacompras, mobslinha, mnumDEVCliente,

										mcurFMC_Arm_Valor, mcurFMC_Arm_Perc, mcurFMC_Farm_Valor, mcurFMC_Farm_Perc, mcurFMC_Farm_Fee,
										mcurFMC_Farm_INF, mcurFMC_Port1041, mcurFMC_ValorMargem, mcurFMC_PrecoBase, mstrFMC_Escalao,
										mcurFMC_PVP, mcurFMC_PVPMax, mcurFMC_PVA,

										mcurCMC_Arm_Valor, mcurCMC_Arm_Perc, mcurCMC_Farm_Valor, mcurCMC_Farm_Perc, mcurCMC_Farm_Fee,
										mcurCMC_Farm_INF, mcurCMC_Port1041, mcurCMC_ValorMargem, mcurCMC_PrecoBase, mstrCMC_Escalao,
										mcurCMC_PVP, mcurCMC_PVPMax, mcurCMC_PVA, mcodbarras_tipo, mcodbarras_produto,
										mcodbarras_numserie, mcodbarras_datavalidade, mcodbarras_numeronacional, mcodbarras_udi,
										mPrecoVendaCaixa, mMC_Hist_For, mMC_Hist_Cli);
								dataTask.execute(new Void[0]);

							} else {
								mValidadandoPro = false;
							}

						}
					});
					// The server's message is shown without its first four characters. This
					// assumes the reply is at least four characters long.
					alert3.Show2ButtonAlert("Validação MVO", lastErrorMsg.substring(4), "Continuar", "Voltar");
				}

			}
		}
	}

}
