package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Asks the AUtil web service whether the obra given as numobra is closed, and reports the answer
 * to the listener on the UI thread.
 */
public class VerificaObraEncerrada
{
	ProgressDialog dialog;
	
	//Esta interface permite acionar um callback no formulario com o resultado da verificacao da obra
	//de forma a nao seja necessario tratar os dados recebidos de forma sincrona
	public interface onVerifiedListener
	{
		void onVerified(boolean verified);
	}; 
	//Variavel interna da interface, definida atraves de setOnVerifiedListener
	private onVerifiedListener onVerified = null;
	//Funcao publica para instanciar um evento onVerified na class
	public void setOnVerifiedListener(onVerifiedListener l)
	{
	        onVerified = l;
	}

	//Variaveis da classe
	private Context m_ctx;
	private String m_numobra;
	
	
	public VerificaObraEncerrada(Context ctx, String numobra)
	{
		m_numobra = numobra;
		m_ctx = ctx;		
		thisInstance=this;
	}
	
	VerificaObraEncerrada thisInstance;
	
	public void Verifica()
	{
           // A new task per call, since an AsyncTask runs only once. Call from the UI thread.
           new VerificaObraEncerrada.AT_VerificaObra().execute();
	}
        
//*********************************************************************************************************************************//	
//*********************************************************************************************************************************//
	private class AT_VerificaObra extends AsyncTask<Void, Void, Boolean>
	{
		/** Set when the service can't be asked; the check has then failed and gives no answer. */
		String lastErrorMsg = "";

		/**
		 * Replaced in onPreExecute by the dialog that ProgressDialog.show returns; that is the one
		 * dismissed in onPostExecute.
		 */
		ProgressDialog dialog = new ProgressDialog(m_ctx);

		protected Boolean doInBackground(Void... arg0)
		{
			return VerificaObra();
		}
	
	    protected void onPreExecute()
	    {
	        dialog = ProgressDialog.show(m_ctx,  "Aguarde por Favor!","Verificando Obra ", true);
	            super.onPreExecute();
	    }
	    
	    protected void onPostExecute(Boolean b)
	    {
	        try
	        {
	        	dialog.dismiss();
	        }
	        catch(IllegalArgumentException e)
	        {
	        }
                
                // The listener is read at completion; null, or a form that is closing or being recreated, drops the result.
                // A failed check is shown, and the listener is not told.
                boolean formGone = m_ctx instanceof Activity && (((Activity) m_ctx).isFinishing() || ((Activity) m_ctx).isChangingConfigurations());
                if(!formGone && !"".equals(lastErrorMsg))
                    new Alert(m_ctx).ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK");
                else if(thisInstance.onVerified!=null && !formGone)
                 {
                   thisInstance.onVerified.onVerified(b);
                 }
	            
	            super.onPostExecute(b);
	    }
	
	//------------------------------------------------------------------------//------------------------------------------------------------------------
	
	private boolean VerificaObra()
	{
                //Ligar ao Servidor
		boolean b =false;
	    String URL = MainMod.WS_AUtilService_ServerAddress;
            
		//Consumir Webservice
	    String NAMESPACE = "http://tempuri.org/";
	    String METHOD_NAME = "AUtil_Obras_IsEncerrada";
	    // The action is namespace + "IAndroidImport/" + method name and must match what the
	    // service declares.
	    String SOAP_ACTION = NAMESPACE+"IAndroidImport/"+METHOD_NAME;
	
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	 
	    //s
	    PropertyInfo newpropInfo = new PropertyInfo();
	    // Parameter names must match the service operation. s, db, u and p carry SQL settings from
	    // MainMod, and numobra the obra to check.
	    newpropInfo.setName("s");
	    newpropInfo.setValue(MainMod.WS_AUtilService_SQLServer);
	    request.addProperty(newpropInfo);
	 
	    //db
	    newpropInfo = new PropertyInfo();
	    newpropInfo.setName("db");
	    newpropInfo.setValue(MainMod.WS_AUtilService_SQLDataBase);
	    request.addProperty(newpropInfo);
	
	    //u
	    newpropInfo = new PropertyInfo();
	    newpropInfo.setName("u");
	    newpropInfo.setValue(MainMod.WS_AUtilService_SQLLogin);
	    request.addProperty(newpropInfo);
	
	    //p
	    newpropInfo = new PropertyInfo();
	    newpropInfo.setName("p");
	    newpropInfo.setValue(MainMod.WS_AUtilService_SQLPassword);
	    request.addProperty(newpropInfo);

	    //numobra
	    newpropInfo = new PropertyInfo();
	    newpropInfo.setName("numobra");
	    newpropInfo.setValue(m_numobra);
	    request.addProperty(newpropInfo);
	    
	    // Process-wide setting: it turns off HTTP keep-alive for every later connection in the
	    // app, not just this call.
	    System.setProperty("http.keepAlive", "false");
	    // 110 is the ksoap2 code for SOAP 1.1. dotNet makes the body follow the style a .NET
	    // service expects.
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request);
	    envelope.implicitTypes = true;
	    // Timeout in milliseconds, 60 s.
	    HttpTransportSE ht = new HttpTransportSE(URL,60000);
                
	    try
	    {
	    	new MarshalBase64().register(envelope);
	        ht.debug = true;
            ht.call(SOAP_ACTION, envelope);
	    			
	        //interpretar resultados
			Object result = envelope.getResponse();
                        
	    	// Only a reply of exactly "1" after trimming means closed. A null response throws and
	    	// is caught, giving false.
	    	if(result.toString().trim().equals("1"))
                {
		       b=true;	    	
                 }
	    
	        try
	        {
	        //Fechar a ligacao HTTP
	        ht.getConnection().disconnect();
	        }
		    catch(IOException e)
		    {
		        e.printStackTrace();
		    }
	    }  
	    catch(ConnectException connectex)
	    {
	        lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	    }
	    catch(Exception e)
		{
	        e.printStackTrace();
	        lastErrorMsg = e.toString();
		}
	    
            // False on any error, which is kept in lastErrorMsg for onPostExecute to show.
            return b;
        }
    //------------------------------------------------------------------------//------------------------------------------------------------------------    
}//Terminar   
}
