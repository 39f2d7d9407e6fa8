/*
 * Calls the CheckReg SOAP operation on a background AsyncTask while a progress dialog is shown,
 * and reports the outcome through onVerifiedListener. Verifica starts the task. onPreExecute shows
 * the dialog, doInBackground builds and sends the request, and onPostExecute dismisses the dialog
 * and notifies the listener. The outcome is true only when the trimmed response is exactly "1".
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg {

	private Context m_ctx;
	VerificaDeviceReg thisInstance;

	public VerificaDeviceReg(Context ctx){
		m_ctx=ctx;
		thisInstance=this;
	}
	
	
	
	public interface onVerifiedListener {
		void onVerified(boolean result,String message);
	}

	private onVerifiedListener onVerified = null;
	
	public void setOnVerifiedListener (onVerifiedListener CallBack){
		onVerified=CallBack;
	}

	/**
	 * Each call starts a new task; the listener must be set before the task finishes, or the
	 * result is dropped.
	 */
	public void Verifica()
	{
	    new AT_VerificaDeviceReg().execute();

	}

	ProgressDialog dialog;
	private class AT_VerificaDeviceReg  extends AsyncTask<Void,  Void, String> {

		/**
		 * Replaced in onPreExecute by the dialog that ProgressDialog.show returns; that one is
		 * dismissed in onPostExecute.
		 */
		ProgressDialog dialog = new ProgressDialog(m_ctx);

		@Override
		protected String doInBackground(Void... arg0) {
			return VerificaDevReg();

		}
		
	    @Override
	    protected void onPreExecute() {
	    	dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Registo ", true);
	        super.onPreExecute();
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	dialog.dismiss();
	    	
			if (thisInstance.onVerified!=null)
			{
                // Errors come back as text starting with "exp_", so they always report false; the
                // full text goes through MainMod.FiltraMsgExcep first.
                boolean CadRet=result.equals("1");
                thisInstance.onVerified.onVerified(CadRet, MainMod.FiltraMsgExcep(result));
			}
	    	
	        super.onPostExecute(result);
	    }
		
		private  String VerificaDevReg() {

            String RetMsg="";

            String url = MainMod.WS_AUtilService_ServerAddress;
			String CS="http://tempuri.org/";

			// The request carries five named string properties: s, u and p from MainMod's licence
			// settings, did from MainMod.Device_ID, and a fixed aid.
			SoapObject request = new SoapObject(CS, "CheckReg");
			PropertyInfo unboundProperty = new PropertyInfo();
			unboundProperty.setName("s");
			unboundProperty.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(unboundProperty);
			PropertyInfo unboundProperty2 = new PropertyInfo();
			unboundProperty2.setName("u");
			unboundProperty2.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(unboundProperty2);
			PropertyInfo unboundProperty3 = new PropertyInfo();
			unboundProperty3.setName("p");
			unboundProperty3.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(unboundProperty3);
			PropertyInfo unboundProperty4 = new PropertyInfo();
			unboundProperty4.setName("did");
			unboundProperty4.setValue(MainMod.Device_ID);
			request.addProperty(unboundProperty4);

            PropertyInfo unboundProperty5 = new PropertyInfo();
            unboundProperty5.setName("aid");
            unboundProperty5.setValue("UTL543");
            request.addProperty(unboundProperty5);

		
			// This is set as a process-wide system property before the call, so it affects every
			// later HttpURLConnection in the app.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet adjusts ksoap2 serialization for a .NET service, and implicitTypes leaves out
			// the xsi:type attributes.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			envelope.implicitTypes = true;
			
			// The HTTP call times out after 60000 ms.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					url, 60000);
			
		
			try {

				
                // Registers Base64 marshalling so byte arrays can be serialized in this envelope.
                new MarshalBase64().register(envelope);
                
				androidHttpTransport.debug=true;
				androidHttpTransport.call(CS + "IAndroidImport/CheckReg", envelope);

				// The trimmed string form of the response body becomes the result handed to
				// onPostExecute.
				Object resultsRequestSOAP = envelope.getResponse();
				RetMsg = resultsRequestSOAP.toString().trim();

				// A failure to disconnect is only printed and does not change RetMsg.
				try {
					androidHttpTransport.getConnection().disconnect();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
			catch (ConnectException cx)
			{
				RetMsg="exp_"+cx.getMessage();
			}
			catch (Exception ex) {
				RetMsg="exp_"+ex.getMessage();
				ex.printStackTrace();

			}
			
			return RetMsg;
			
			
		}
		
	}

}
