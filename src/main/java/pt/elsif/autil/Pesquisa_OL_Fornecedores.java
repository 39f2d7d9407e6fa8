/*
 * Same download flow as the client search, but it asks the service for the "Fornece" table. The
 * nested AsyncTask shows a progress dialog, calls AUtil_OL_PesquisaInit with the server settings
 * from MainMod, decodes the Base64 reply and writes it over the file MainMod.DB_Online_Transf in
 * the databases directory. On failure it alerts with lastErrorMsg. Because it writes to the same
 * file name as the client download, whichever finishes last determines that file's contents.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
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

public class Pesquisa_OL_Fornecedores {
	Context m_ctx;

	public Pesquisa_OL_Fornecedores(Context ctx) {
		m_ctx = ctx;
	}

	
	
	/**
	 * Ctx has to be set before execute(), because the progress dialog, the target path and the
	 * failure alert all use it.
	 */
	public class GetLetrasAZAAZZ extends AsyncTask<Void, Void, Boolean> {
		public Context Ctx; 
		private ProgressDialog pgdial;
		public String Codigo="";
		public String Descricao="";
		private String lastErrorMsg="";


		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			lastErrorMsg = "";			

			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_PesquisaInit";
			String METHOD_NAME = "AUtil_OL_PesquisaInit";
			String NAMESPACE = "http://tempuri.org/";

			String sURL = MainMod.WS_AUtilService_ServerAddress;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo pi = new PropertyInfo();
  			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);

			pi = new PropertyInfo();
  			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);

			pi = new PropertyInfo();
  			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
  			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);

			pi = new PropertyInfo();
  			pi.setName("tabela");
			// The table name sent here is the only request parameter that differs from the client
			// download.
			pi.setValue("Fornece");
			request.addProperty(pi);

			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;

	        envelope.setOutputSoapObject(request);

	        // The transport waits up to 600000 ms (ten minutes) for the reply.
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL, 1000 * 60 * 10);

			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				String resultString = envelope.getResponse().toString();
				// An "exp_" prefix, checked case-insensitively, marks a service-side error. That
				// text becomes the alert message, and the method returns false.
				if(resultString.toLowerCase().startsWith("exp_")) {//Caso Retorne Erro na mensagem
					lastErrorMsg = resultString;

				} else {
					
					byte[] sqlBuffer = Base64.decode(resultString);

					try {
						// Writing here overwrites any file already saved under this name,
						// including one from the client download.
						File f1 = new File("//data/data/"+Ctx.getPackageName()+"/databases/"+MainMod.DB_Online_Transf);
        	            FileOutputStream fos  = new FileOutputStream (f1);
        	            try {
        	                fos.write(sqlBuffer);
        	            } finally {
        	                // The stream is closed even when the write throws. The exception is
        	                // then caught below and recorded as the error message.
        	                fos.close();
        	            }
        	            success = true;
        	        } catch (Exception e) {
        	        	lastErrorMsg = e.getMessage();
        	        }
				}
				
								
			} catch(ConnectException ex) {
				// A connection failure gets a fixed instruction to check the server settings.
				// Other exceptions pass their message through unchanged.
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				return false;

			} catch (Exception ex) {
				lastErrorMsg = ex.getMessage();
				return false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			// On success nothing is shown beyond dismissing the dialog. On failure a sound plays
			// and an alert with lastErrorMsg appears.
			if(!result) {
				VibraSounds.Play_Fail(Ctx);
				Alert obj = new Alert(Ctx);
				obj.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(Ctx, "Aguarde por Favor!", "Transferindo Dados ...", true);
		}
	}
	
	
}
