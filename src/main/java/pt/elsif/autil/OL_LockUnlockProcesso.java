/*
 * Sends a lock or unlock request for one process key to the SOAP web service on a background
 * thread, while a progress dialog blocks the screen. The constructor fixes the option, the key and
 * the direction. The listener is set afterwards and reports the outcome. doInBackground writes its
 * outcome message into the static WS_FuncoesComuns.lastErrorMsg, and onPostExecute reads that
 * field back for the listener, so the message reported is whatever was last written there.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class OL_LockUnlockProcesso extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog dialog;
	private Context mctx;
	/**
	 * Both strings are sent unchanged as the "opcao" and "chaveProcesso" request parameters.
	 */
	private String mChaveProcesso, mOpcao;
	/**
	 * false selects the lock web method and true selects the unlock web method.
	 */
	private boolean mUnlock;
	private WS_FuncoesComuns.onLockUnlockCompletedListener mLockUnlockListener = null;
	
	public OL_LockUnlockProcesso(Context c, String opcao, String chaveProcesso, boolean unlock) {
		this.mctx = c;
		this.mChaveProcesso = chaveProcesso;
		this.mOpcao = opcao;
		this.mUnlock = unlock;
	}

	public void setonLockUnlockCompletedListener(WS_FuncoesComuns.onLockUnlockCompletedListener mLockUnlockListener){
        this.mLockUnlockListener = mLockUnlockListener;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is indeterminate and cannot be cancelled, so the user stays blocked until
		// onPostExecute dismisses it.
		dialog = ProgressDialog.show(mctx, "Aguarde por favor",
				"Verificando processo em uso", true, false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		String METHOD_NAME, SOAP_ACTION;
		SoapObject soapObj;
		PropertyInfo pi;

		// Cleared first so that a successful call reports an empty message.
		WS_FuncoesComuns.lastErrorMsg = "";
		boolean ret = true;		
			
	   	if (this.mUnlock == false) {
	   		SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_LockProcesso"; 
	   		METHOD_NAME = "AUtil_OL_LockProcesso"; 
	   	}
  	else {
    	SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_UnlockProcesso"; 
    	METHOD_NAME = "AUtil_OL_UnlockProcesso";
  	}

	String URL = MainMod.WS_AUtilService_ServerAddress;
		
		// The method name and the parameter names below must match the service operation.
		// Parameters are added in this order: connection settings from MainMod, then the option
		// and the key.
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
  	    
  	    // Turns off HTTP keep-alive for the whole process, not just for this request.
  	    System.setProperty("http.keepAlive", "false");
  	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
  	    // Makes ksoap2 serialise the request in the style a .NET service expects.
  	    envelope.dotNet = true;
  	    envelope.setOutputSoapObject(soapObj);
  	    
  	    // The timeout of 600000 ms is ten minutes, so a stalled server holds the dialog for that
  	    // long.
  	    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);
		
		try
		{
			
    		androidHttpTransport.call(SOAP_ACTION, envelope);
			
			String result = envelope.getResponse().toString();
			
			// The server reports failure as text starting with "exp_", in any letter case. For
			// example, "EXP_in use" yields the message "in use".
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
		// The dialog is dismissed before the listener is called.
		dialog.dismiss();

		
		if(mLockUnlockListener != null) {
			mLockUnlockListener.onLockUnlockCompleted(result, WS_FuncoesComuns.lastErrorMsg);
		}
	}
}
