/*
 * Background task that fetches eight parameters from a SOAP service and stores them as the single
 * row of the NK_CRY config table. doInBackground encrypts a key and the device ID with
 * CryptBlowFish, calls WsGetK_CRY and splits the reply on "<@>". It writes the row only when all
 * eight parts are present and none is an error, then calls CEncripta.ClearKeys. onPostExecute then
 * notifies the listener on the UI thread.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetDevK_CRY extends AsyncTask<Context, Void, Boolean>{

	/**
	 * Self-reference used by onPostExecute to reach the listener.
	 */
	GetDevK_CRY thisInstance = this;
	private onTerminouListener onTerminou = null;
	public static interface onTerminouListener{
		void onTerminou(boolean Successo, String Mensagem);
	}
	public void setOnTerminouListener(onTerminouListener listener){
		onTerminou = listener;
	}
	
	private String lastErrorMsg = "";
	
	/**
	 * Returns the service response as text, or an "exp_"-prefixed message on failure so errors can
	 * be told apart by prefix; the exception text is also kept in lastErrorMsg. The 600000 ms
	 * timeout allows ten minutes.
	 */
	private String WsGetK_CRY(String PKey, String dEvK){
    	String MetodoWS = "CRY_getPars";
    	String URL = MainMod.WS_AUtilService_ServerAddress;
 
    	SoapObject Request = new SoapObject("http://tempuri.org/",MetodoWS);
    	PropertyInfo pi;
    	// P1
    	pi=new PropertyInfo();
    	pi.setName("p1");
    	pi.setValue(PKey);
    	Request.addProperty(pi);
    	// P2
    	pi=new PropertyInfo();
    	pi.setName("p2");
    	pi.setValue(dEvK);
    	Request.addProperty(pi);

    	// Disables HTTP keep-alive for the whole process, not just this request.
    	System.setProperty("http.keepAlive", "false");
    	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
		soapEnvelope.dotNet = true;
    	soapEnvelope.setOutputSoapObject(Request);
    	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

    	try
    	{
    	  androidHttpTransport.call("http://tempuri.org/IAndroidImport/" + MetodoWS, soapEnvelope);
		  Object obj = soapEnvelope.getResponse();            
		  return obj.toString();
    	}
    	catch(ConnectException e){
    		lastErrorMsg = e.getMessage();
    		return "exp_" + "Verifique se tem ligação ao servidor e se o mesmo tem o serviço de importação disponível";
    	}
    	catch(Exception e)
    	{
    		lastErrorMsg = e.getMessage();
    	    return "exp_" + e.getMessage();
    	}
    	
    }


	@Override
	protected Boolean doInBackground(Context... params) {
		try{
			String dEvK = MainMod.Device_ID;
			
			
			String PrvKey = CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF-8"), new String(MainMod.GlobalCache, "UTF-8"));
			String ResultPars = WsGetK_CRY(PrvKey, CryptBlowFish.encrypt(dEvK, new String(MainMod.GlobalCache, "UTF-8"))  );
	    	
			String par1 = "";
			String par2 = "";
			String par3 = "";
			String par4 = "";
			String par5 = "";
			String par6 = "";
			String par7 = "";
			String par8 = "";
			
			// A reply with fewer than eight parts, such as an exp_ error string with no separator,
			// throws when Res is indexed and is caught by the outer handler, leaving NK_CRY
			// unchanged.
			String[] Res = ResultPars.split("<@>");
			par1 = Res[0];
			par2 = Res[1];
			par3 = Res[2];
			par4 = Res[3];
			par5 = Res[4];
			par6 = Res[5];
			par7 = Res[6];
			par8 = Res[7];
			
			if(par1.startsWith("exp_") || par2.startsWith("exp_") || par3.startsWith("exp_") || par4.startsWith("exp_") || par5.startsWith("exp_") || par6.startsWith("exp_") || par7.startsWith("exp_") || par8.startsWith("exp_")){
				par1 = "";
				par2 = "";
				par3 = "";
				par4 = "";
				par5 = "";
				par6 = "";
				par7 = "";
				par8 = "";
			}
			
			if(par1.length()!=0 && par2.length()!=0 && par3.length()!=0 && par4.length()!=0 && par5.length()!=0 && par6.length()!=0 && par7.length()!=0 && par8.length()!=0){
			    DB_Config _db_cfg = new DB_Config(params[0], MainMod.DB_ConfigName);    		
		    	try{
		    		_db_cfg.open();
		    		// Old rows are deleted first so the table holds only the newly inserted row.
		    		_db_cfg.Database().execSQL("Delete from NK_CRY");
		    		ContentValues reg = new ContentValues();
		    		reg.put("par1", par1);
		    		reg.put("par2", par2);
		    		reg.put("par3", par3);
		    		reg.put("par4", par4);
		    		reg.put("par5", par5);
		    		reg.put("par6", par6);
		    		reg.put("par7", par7);
		    		reg.put("par8", par8);
		    		_db_cfg.Database().insert("NK_CRY", null, reg);
		    		_db_cfg.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				CEncripta.ClearKeys();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(thisInstance.onTerminou!=null){
			// The listener always receives true and an empty message, whatever doInBackground did.
			thisInstance.onTerminou.onTerminou(true, "");
		}
	}

}
