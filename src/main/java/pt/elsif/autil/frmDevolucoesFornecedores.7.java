package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmDevolucoesFornecedores extends Activity {

	Context m_ctx;

	ListViewManager lvwMovimentos;
	String m_vendedor = "";
	Utilizador m_utilizador;
	private boolean mValidadandoPro = false;

	private String m_tempdb3Name_1 = "AUtilOnlineTransf_vp.db";
	private String m_dbname_listview_movtrocas = "";

	private String lastErrorMsg = "";

	// Sends a supplier return line to the web service, stores the returned
	// database and then refreshes the list and shows the MVO messages.
	private class GetData_OL_DevolucoesFornecedor_Save_ extends AsyncTask<Void, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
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
		String mcodbarras_datavalidade;
		String mcodbarras_numeronacional;
		String mcodbarras_udi;
		double mPrecoVendaCaixa;
		int mMC_Hist_For;
		int mMC_Hist_Cli;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.setCancelable(false);
			dialog.show();
			mValidadandoPro = true;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {

				m_dbname_listview_movtrocas = MainMod.DB_Online_Transf_1;
				lvwMovimentos._setDbName(MainMod.DB_Online_Transf_1);
				lvwMovimentos._Load();

				//  mostra uma caixa com a mensagem(MVO)
				DB_Transf mda = new DB_Transf(m_ctx,
						MainMod.DB_Online_Transf_1);
				mda.open();
				SQLiteDatabase db = mda.Database();
				Cursor c = db.rawQuery("Select * from RespostaMVO order by NumRegisto ", null);
				if (c != null) {
					while (c.moveToNext()) {
						String mMsg = c.getString(c.getColumnIndex("Chave"));
						mMsg = c.getString(c.getColumnIndex("Msg"));

						Alert alert = new Alert(m_ctx);

						alert.ShowInfoAlert("Aten\u00e7\u00e3o (MVO)!", //titulo
								mMsg, //texto
								"OK"); //botao
					}
					c.close();
				}
				mda.close();

				dialog.dismiss();
				LimpaProduto();
			} else {
				dialog.dismiss();

				VibraSounds.Play_Fail(m_ctx);

				Alert alert = new Alert(m_ctx);

				if (!lastErrorMsg.startsWith("exp_")) {
					alert.ShowInfoAlert("Atenção", //titulo
							lastErrorMsg.substring(4), //texto
							"OK") //botao
							.show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						public void RetAlert(Context arg0, int arg1, String arg2, String arg3,
								String arg4) {
						}
					});
				} else {
					alert.ShowInfoAlert("ERRO", //titulo
							"Ocorreu um erro ao tentar aceder a informação no servidor!" + "\n" +
									MainMod.FiltraMsgExcep(lastErrorMsg), //texto
							"OK") //botao
							.show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						public void RetAlert(Context arg0, int arg1, String arg2, String arg3,
								String arg4) {
						}
					});

				}
			}
			mValidadandoPro = false;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			DB_Transf mda = new DB_Transf(m_ctx,
					m_tempdb3Name_1);
			mda.open();
			SQLiteDatabase db = mda.Database();
			Cursor c = db.rawQuery("Select DataValidade, DataFabrico from TabLotes Where Codigo=?", new String[]{mlote});
			if (c != null) {
				if (c.moveToFirst()) {

					mdata_fabrico = c.getString(c.getColumnIndex("DataFabrico"));
					mdata_validade = c.getString(c.getColumnIndex("DataValidade"));

				}
				c.close();
			}
			mda.close();

			Boolean RetValue = false;

			lastErrorMsg = "";
			String NAMESPACE = "http://tempuri.org/",
					URL = MainMod.WS_AUtilService_ServerAddress,
					METHOD_NAME = "AUtil_OL_DevolucoesFornecedores_Save",
					SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo myfield = new PropertyInfo();

			myfield = new PropertyInfo();
			myfield.setName("sqlServer");
			myfield.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("dbName");
			myfield.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("uid");
			myfield.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("pwd");
			myfield.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("cliente");
			myfield.setValue(mcliente);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("fornecedor");
			myfield.setValue(mfornecedor);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("produto");
			myfield.setValue(mproduto);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("armazem");
			myfield.setValue(marmazem);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("localizacao");
			myfield.setValue(mlocalizacao);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("lote");
			myfield.setValue(mlote);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("data_validade");
			myfield.setValue(mdata_validade);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("data_fabrico");
			myfield.setValue(mdata_fabrico);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("quantidade");
			myfield.setValue(mquantidade);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("LancaComoProCasa");
			myfield.setValue(mLancaComoProCasa);
			myfield.setType(Integer.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescP1_Vendas");
			myfield.setValue(mcurDescP1_Vendas);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescP2_Vendas");
			myfield.setValue(mcurDescP2_Vendas);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescP3_Vendas");
			myfield.setValue(mcurDescP3_Vendas);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curPrecoVenda");
			myfield.setValue(mcurPrecoVenda);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curPVP");
			myfield.setValue(mcurPVP);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curPrecoCompra");
			myfield.setValue(mcurPrecoCompra);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescC1");
			myfield.setValue(mcurDescC1);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescC2");
			myfield.setValue(mcurDescC2);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescC3");
			myfield.setValue(mcurDescC3);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("ivacompras");
			myfield.setValue(mivacompras);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("obslinha");
			myfield.setValue(mobslinha);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("numDEVCliente");
			myfield.setValue(mnumDEVCliente);
			request.addProperty(myfield);

            /* Begin - AMS */

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Arm_Valor");
			myfield.setValue(mcurFMC_Arm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Arm_Perc");
			myfield.setValue(mcurFMC_Arm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_Valor");
			myfield.setValue(mcurFMC_Farm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_Perc");
			myfield.setValue(mcurFMC_Farm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_Fee");
			myfield.setValue(mcurFMC_Farm_Fee);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_INF");
			myfield.setValue(mcurFMC_Farm_INF);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Port1041");
			myfield.setValue(mcurFMC_Port1041);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_ValorMargem");
			myfield.setValue(mcurFMC_ValorMargem);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_PrecoBase");
			myfield.setValue(mcurFMC_PrecoBase);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("strFMC_Escalao");
			myfield.setValue(mstrFMC_Escalao);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_PVP");
			myfield.setValue(mcurFMC_PVP);
			myfield.setType(Double.class);
			request.addProperty(myfield);


			myfield = new PropertyInfo();
			myfield.setName("curFMC_PVPMax");
			myfield.setValue(mcurFMC_PVPMax);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_PVA");
			myfield.setValue(mcurFMC_PVA);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Arm_Valor");
			myfield.setValue(mcurCMC_Arm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Arm_Perc");
			myfield.setValue(mcurCMC_Arm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_Valor");
			myfield.setValue(mcurCMC_Farm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_Perc");
			myfield.setValue(mcurCMC_Farm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_Fee");
			myfield.setValue(mcurCMC_Farm_Fee);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_INF");
			myfield.setValue(mcurCMC_Farm_INF);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Port1041");
			myfield.setValue(mcurCMC_Port1041);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_ValorMargem");
			myfield.setValue(mcurCMC_ValorMargem);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PrecoBase");
			myfield.setValue(mcurCMC_PrecoBase);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("strCMC_Escalao");
			myfield.setValue(mstrCMC_Escalao);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PVP");
			myfield.setValue(mcurCMC_PVP);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PVPMax");
			myfield.setValue(mcurCMC_PVPMax);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PVA");
			myfield.setValue(mcurCMC_PVA);
			myfield.setType(Double.class);
			request.addProperty(myfield);
            /* End - AMS */

            /* Begin - Código Barras */

			myfield = new PropertyInfo();
			myfield.setName("codbarras_tipo");
			myfield.setValue(mcodbarras_tipo);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_produto");
			myfield.setValue(mcodbarras_produto);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_numserie");
			myfield.setValue(mcodbarras_numserie);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_datavalidade");
			myfield.setValue(mcodbarras_datavalidade);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_numeronacional");
			myfield.setValue(mcodbarras_numeronacional);
			request.addProperty(myfield);

            myfield = new PropertyInfo();
            myfield.setName("codbarras_udi");
            myfield.setValue(mcodbarras_udi);
            request.addProperty(myfield);
            /* End - Código Barras */

			myfield = new PropertyInfo();
			myfield.setName("utilizador");
			myfield.setValue(m_utilizador.Utilizador);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("vendedor_pda");
			myfield.setValue(m_vendedor);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("PrecoVendaCaixa");
			myfield.setValue(mPrecoVendaCaixa);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("MC_Hist_For");
			myfield.setValue(mMC_Hist_For);
			myfield.setType(Integer.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("MC_Hist_Cli");
			myfield.setValue(mMC_Hist_Cli);
			myfield.setType(Integer.class);
			request.addProperty(myfield);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			MarshalDouble md = new MarshalDouble();
			md.register(envelope);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE aht;
			aht = new HttpTransportSE(URL, 600000);

			try {

				aht.call(SOAP_ACTION, envelope);

				String mresult = envelope.getResponse().toString();
				if (mresult.toLowerCase().startsWith("exp_") || mresult.toLowerCase().startsWith("ex1_") ||
						mresult.toLowerCase().startsWith("exi_")) {
					lastErrorMsg = mresult;
					return false;
				}

				//Transforma o valpr devolvido, de base 64 para array de bytes
				byte[] RetByte = Base64.decode(mresult);

				//Cria o ficheiro de transf
				try {
					File F = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf_1);
					FileOutputStream OutArq = new FileOutputStream(F);
					//Guarda os bytes no ficheiro de transf
					OutArq.write(RetByte);
					//Fecha o ficheiro de transf
					OutArq.close();
					RetValue = true;
				}
				catch (Exception e) {
					lastErrorMsg = e.getMessage();
				}
			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}

			return RetValue;
		}
	}
}
