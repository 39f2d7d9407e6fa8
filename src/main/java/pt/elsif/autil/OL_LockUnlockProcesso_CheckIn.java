/*
 * Sends a check-in lock request for one process key to the SOAP web service on a background
 * thread, with no dialog, so the caller stays usable. The constructor fixes the option and the
 * key, and the optional listener receives the outcome. doInBackground always calls the same web
 * method, and it leaves its message in the static WS_FuncoesComuns.lastErrorMsg. onPostExecute
 * passes that message to the listener.
 */
package pt.elsif.autil;

import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class OL_LockUnlockProcesso_CheckIn extends AsyncTask<Void, Void, Boolean> {

	private Context mctx;
	private String mChaveProcesso, mOpcao;

	private WS_FuncoesComuns.onLockUnlockCompletedListener mLockUnlockListener = null;
	
	public OL_LockUnlockProcesso_CheckIn(Context c, String opcao, String chaveProcesso) {
		this.mctx = c;
		this.mChaveProcesso = chaveProcesso;
		this.mOpcao = opcao;		
	}

	public void setonLockUnlockCompletedListener(WS_FuncoesComuns.onLockUnlockCompletedListener mLockUnlockListener){
        this.mLockUnlockListener = mLockUnlockListener;
    }

	@Override
	protected void onPreExecute() {
		// There is no UI preparation, unlike the task with a progress dialog.
		super.onPreExecute();		
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		String METHOD_NAME, SOAP_ACTION;
		SoapObject soapObj;
		PropertyInfo pi;

		// Reset first so that success reports an empty message.
		WS_FuncoesComuns.lastErrorMsg = "";
		boolean ret = true;		
			
		// There is no lock or unlock choice here; only the check-in operation is called.
		SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_LockProcessoCheckIn"; 
		METHOD_NAME = "AUtil_OL_LockProcessoCheckIn";
   		

		String URL = MainMod.WS_AUtilService_ServerAddress;
		
		// The parameter names and their order mirror the other lock request: connection settings
		// first, then the option and the key.
		soapObj = new SoapObject("http://tempuri.org/", METHOD_NAME);
		
		pi = new PropertyInfo();
		pi.setName("sqlServer");
		pi.setValue(MainMod.WS_AUtilService_SQLServer);
		soapObj.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("dbName");
		pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
		soapObj.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("uid");
		pi.setValue(MainMod.WS_AUtilService_SQLLogin);
		soapObj.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("pwd");
		pi.setValue(MainMod.WS_AUtilService_SQLPassword);
		soapObj.addProperty(pi);
		
  	    pi = new PropertyInfo();
  	    pi.setName("opcao"); 
  	    pi.setValue(mOpcao);
  	    soapObj.addProperty(pi);
  	  
  	    pi = new PropertyInfo();
  	    pi.setName("chaveProcesso"); 
  	    pi.setValue(mChaveProcesso);
  	    soapObj.addProperty(pi);	    	    
  	    
  	    // This disables keep-alive globally for the process.
  	    System.setProperty("http.keepAlive", "false");
  	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
  	    envelope.dotNet = true;
  	    envelope.setOutputSoapObject(soapObj);
  	    
  	    // 600000 ms is a ten minute timeout for the call.
  	    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);
		
		try
		{
			
    		androidHttpTransport.call(SOAP_ACTION, envelope);
			
			String result = envelope.getResponse().toString();
			
			// The "exp_" prefix marks a server-side failure whatever its case. The rest of the
			// text, from index 4, becomes the message; for example, "exp_busy" gives "busy".
			if (result.toLowerCase().startsWith("exp_") == true){
				WS_FuncoesComuns.lastErrorMsg = result.substring(4);
				ret = false;
			}
			else {
				ret = true;
			}
		}
		catch(ConnectException excep){
			WS_FuncoesComuns.lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			ret = false;			
		}
		catch(Exception excep){
			WS_FuncoesComuns.lastErrorMsg = excep.getMessage();
			ret = false;
		}
			
		return ret;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// If no listener is set, the result is discarded silently.
		if(mLockUnlockListener != null) {
			mLockUnlockListener.onLockUnlockCompleted(result, WS_FuncoesComuns.lastErrorMsg);
		}
	}
}
