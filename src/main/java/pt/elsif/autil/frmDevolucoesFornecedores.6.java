package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmDevolucoesFornecedores extends Activity {
	private String lastErrorMsg = "";
	EditText txtObservacoes;
	Context m_ctx;
	Utilizador m_utilizador;
	private boolean mValidadandoPro;

	private class GetData_OL_DevolucoesFornecedor_VerificaMVO extends AsyncTask<Void, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(
				frmDevolucoesFornecedores.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.setCancelable(false);
			this.dialog.show();
			// The flag is set on the UI thread before the background work starts. The dialog is
			// not cancelable, so the user cannot interact until it is dismissed.
			mValidadandoPro = true;
			super.onPreExecute();
		}

	}
	/**
	 * This task asks the server for the last observation for a product, supplier and lot and
	 * appends it to txtObservacoes.
	 */
	private class GetData_OL_DevolucoesFornecedor_UltObs extends
			AsyncTask<String, Void, Boolean> {
		private String m_observacao = "";
		private final ProgressDialog dialog = new ProgressDialog(
				frmDevolucoesFornecedores.this);

		@Override
		protected Boolean doInBackground(String... params) {
			// The parameters must be, in order, product, supplier and lot. Fewer than three throws
			// ArrayIndexOutOfBoundsException.
			String str_PRODUTO = params[0];
			String str_FORNECE = params[1];
			String str_LOTE = params[2];
			boolean fechaLoading = false;

			// This is cleared before each call so an error from an earlier run is not shown again.
			lastErrorMsg = "";

			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "AUtil_OL_DevolucoesFornecedores_UltObs";
			// The SOAP action is namespace + "IAndroidImport/" + method name, and it must match
			// what the service expects.
			String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

			String serverAddress = MainMod.WS_AUtilService_ServerAddress;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo de_pi = new PropertyInfo();
			de_pi.setName("sqlServer");
			de_pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("dbName");
			de_pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("uid");
			de_pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("pwd");
			de_pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("produto");
			de_pi.setValue(str_PRODUTO);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("fornece");
			de_pi.setValue(str_FORNECE);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("lote");
			de_pi.setValue(str_LOTE);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("utilizador");
			// m_utilizador must be set before the task runs, or this line throws
			// NullPointerException.
			de_pi.setValue(m_utilizador.Utilizador);
			request.addProperty(de_pi);

			// This is a JVM-wide system property, so it turns off keep-alive for every later HTTP
			// connection in the process, not only this call.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// This tells ksoap2 to serialize the envelope in the form .NET services expect.
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			// The timeout is in milliseconds: 600000 ms is 10 minutes.
			HttpTransportSE httpTransport = new HttpTransportSE(serverAddress, 600000);

			try {
				// INICIA A CHAMADA AO WS
				httpTransport.call(SOAP_ACTION, envelope);
				String retorno = envelope.getResponse().toString();
				// A reply starting with "exp_", in any letter case, is the service's error text
				// rather than data. It is kept for the alert, and the task reports failure.
				if (retorno.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = retorno;
					fechaLoading = false;
				} else {
					// Any other reply is Base64. The decoded bytes become a String in the platform
					// default charset.
					byte[] decodeString = Base64.decode(retorno);

					String myfinalstring = new String(decodeString);
					m_observacao = myfinalstring;
					// "VAZIO" from the server means there is no observation. It becomes empty so
					// only the caller's text stays in the box.
					if (m_observacao.equals("VAZIO"))
						m_observacao = "";

					fechaLoading = true;
				}

			} catch (java.net.ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			// This stays false on every error path and is set true only after a reply has been
			// decoded.
			return fechaLoading;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {

				// The observation is appended on a new "\r\n" line only when the box already has
				// text. For example, "A" plus "B" gives "A\r\nB", and an empty box plus "B" gives
				// "B".
				String temp = txtObservacoes.getText().toString();
				if (temp.length() > 0) {
					temp = temp + "\r\n" + m_observacao;
				} else {
					temp = m_observacao;
				}

				txtObservacoes.setText(temp);
				dialog.dismiss();

			} else {
				dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert
						.ShowInfoAlert(
								"ERRO",
								"Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),
								"OK").show();
				alert
						.setOnRetAlertListener(new pt.elsif.autil.Alert.RetAlertListener() {

							public void RetAlert(Context contexto, int codigo,
									String mensagem, String dadoAdicional,
									String operacao) {
								finish();
							}

						});

			}
		}
	}
	/**
	 * This task holds every value of one supplier return line to be saved.
	 */
	private class GetData_OL_DevolucoesFornecedor_Save_ extends
	AsyncTask<Void, Void, Boolean> {
private final ProgressDialog dialog = new ProgressDialog(
		frmDevolucoesFornecedores.this);
String mcliente ;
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
double mcurCMC_PVPMax;
double mcurCMC_PVA;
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
String mcodbarras_tipo;
String mcodbarras_produto;
String mcodbarras_numserie;
String  mcodbarras_datavalidade;
String mcodbarras_numeronacional;
String mcodbarras_udi;
double mPrecoVendaCaixa;
int mMC_Hist_For;
int mMC_Hist_Cli;


	/**
	 * Many neighbouring parameters share the type double or String, so swapping two of them still
	 * compiles. Callers must keep this exact order.
	 */
	public GetData_OL_DevolucoesFornecedor_Save_(String cliente,
			String fornecedor, String produto, String armazem,
			String localizacao, String lote, String data_validade,
			String data_fabrico, double quantidade,
			int lancaComoProCasa, double curDescP1_Vendas,
			double curDescP2_Vendas, double curDescP3_Vendas,
			double curPrecoVenda, double curPVP, double curPrecoCompra,
			double curDescC1, double curDescC2, double curDescC3,
			String ivacompras, String obslinha, String numDEVCliente,
			double curFMC_Arm_Valor, double curFMC_Arm_Perc,
			double curFMC_Farm_Valor, double curFMC_Farm_Perc,
			double curFMC_Farm_Fee, double curFMC_Farm_INF,
			double curFMC_Port1041, double curFMC_ValorMargem,
			double curFMC_PrecoBase, String strFMC_Escalao,
			double curFMC_PVP, double curFMC_PVPMax,
			double curFMC_PVA, double curCMC_Arm_Valor,
			double curCMC_Arm_Perc, double curCMC_Farm_Valor,
			double curCMC_Farm_Perc, double curCMC_Farm_Fee,
			double curCMC_Farm_INF, double curCMC_Port1041,
			double curCMC_ValorMargem, double curCMC_PrecoBase,
			String strCMC_Escalao, double curCMC_PVP,
			double curCMC_PVPMax, double curCMC_PVA, String codbarras_tipo, String codbarras_produto, 
			String codbarras_numserie, String codbarras_datavalidade, String codbarras_numeronacional, String codbarras_udi, double precovendacaixa,
			int mc_hist_for,int mc_hist_cli) {
	
		this.mcliente = cliente;
this.mfornecedor =  fornecedor;
this.mproduto = produto;
this.marmazem = armazem;
this.mlocalizacao = localizacao;
this.mlote = lote ;
this.mdata_validade = data_validade;
this.mdata_fabrico = data_fabrico;
this.mquantidade = quantidade;
this.mLancaComoProCasa = lancaComoProCasa;
this.mcurDescP1_Vendas = curDescP1_Vendas;
this.mcurDescP2_Vendas = curDescP2_Vendas;
this.mcurDescP3_Vendas = curDescP3_Vendas;
this.mcurPrecoVenda = curPrecoVenda;
this.mcurPVP = curPVP;
this.mcurPrecoCompra = curPrecoCompra;
this.mcurDescC1 = curDescC1;
this.mcurDescC2 = curDescC2;
this.mcurDescC3 = curDescC3;
this.mivacompras = ivacompras;
this.mobslinha = obslinha;
this.mnumDEVCliente = numDEVCliente;
this.mcurFMC_Arm_Valor = curFMC_Arm_Valor;
this.mcurFMC_Arm_Perc = curFMC_Arm_Perc;
this.mcurFMC_Farm_Valor = curFMC_Farm_Valor;
this.mcurFMC_Farm_Perc = curFMC_Farm_Perc;
this.mcurFMC_Farm_Fee = curFMC_Farm_Fee;
this.mcurFMC_Farm_INF = curFMC_Farm_INF;
this.mcurFMC_Port1041 = curFMC_Port1041;
this.mcurFMC_ValorMargem = curFMC_ValorMargem;
this.mcurFMC_PrecoBase = curFMC_PrecoBase;
this.mstrFMC_Escalao = strFMC_Escalao;
this.mcurFMC_PVP = curFMC_PVP;
this.mcurFMC_PVPMax = curFMC_PVPMax;
this.mcurFMC_PVA = curFMC_PVA;
this.mcurCMC_PVPMax = curCMC_PVPMax;
this.mcurCMC_PVA = curCMC_PVA;
this.mcurCMC_Arm_Valor = curCMC_Arm_Valor;
this.mcurCMC_Arm_Perc = curCMC_Arm_Perc;
this.mcurCMC_Farm_Valor = curCMC_Farm_Valor;
this.mcurCMC_Farm_Perc = curCMC_Farm_Perc;
this.mcurCMC_Farm_Fee = curCMC_Farm_Fee;
this.mcurCMC_Farm_INF = curCMC_Farm_INF;
this.mcurCMC_Port1041 = curCMC_Port1041;
this.mcurCMC_ValorMargem = curCMC_ValorMargem;
this.mcurCMC_PrecoBase = curCMC_PrecoBase;
this.mstrCMC_Escalao = strCMC_Escalao;
this.mcurCMC_PVP = curCMC_PVP;
this.mcodbarras_tipo = codbarras_tipo;
this.mcodbarras_produto = codbarras_produto;
this.mcodbarras_numserie = codbarras_numserie;
this.mcodbarras_datavalidade = codbarras_datavalidade;
this.mcodbarras_numeronacional =	 codbarras_numeronacional;
this.mcodbarras_udi = codbarras_udi;
this.mPrecoVendaCaixa = precovendacaixa;
this.mMC_Hist_For = mc_hist_for;
this.mMC_Hist_Cli = mc_hist_cli;
	}

}

}
