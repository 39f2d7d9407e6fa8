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
 * Asks the AUtil web service whether a record exists for the value passed as identifica, and
 * reports true or false to the listener on the UI thread.
 */
public class VerificaRegistoExistente
{
	ProgressDialog dialog;
	
	//Esta interface permite acionar um callback no formulario com o resultado da verificacao do registo
	//de forma a nao seja necessario tratar os dados recebidos de forma sincrona
	public interface onVerifiedListener
	{
		void onVerified(boolean verificado);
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
	
	private String m_identifica;

        
	public VerificaRegistoExistente(Context ctx, String identifica)
	{
		m_identifica = identifica;
		m_ctx = ctx;		
		thisInstance=this;
	}
	
	VerificaRegistoExistente thisInstance;
	
	public void Verifica()
	{
           // New task per call because an AsyncTask instance can execute only once. It must start
           // on the UI thread.
           new VerificaRegistoExistente.AT_VerificaRegistoExistente().execute();
	}
        
//*********************************************************************************************************************************//	
//*********************************************************************************************************************************//
	private class AT_VerificaRegistoExistente extends AsyncTask<Void, Void, Boolean>
	{
		/** Set when the service can't be asked; the check has then failed and gives no answer. */
		String lastErrorMsg = "";

		ProgressDialog dialog = new ProgressDialog(m_ctx);

		protected Boolean doInBackground(Void... arg0)
		{
			// VerificaObra here calls AUtil_Obras_RegistoExistente, not the closed-obra check.
			return VerificaObra();
		}
	
	    protected void onPreExecute()
	    {
	        dialog = ProgressDialog.show(m_ctx,  "Aguarde por Favor!","Verificando Registo ", true);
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
                
                // Read when the task ends; with no listener set, or a form that is closing or being recreated, the result is dropped.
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
	    String METHOD_NAME = "AUtil_Obras_RegistoExistente";
	    // The action string is namespace + "IAndroidImport/" + method name and must match what the
	    // service declares.
	    String SOAP_ACTION = NAMESPACE+"IAndroidImport/"+METHOD_NAME;
	
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	 
	    //s
	    PropertyInfo newpropInfo = new PropertyInfo();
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
            
            //identifica
	    newpropInfo = new PropertyInfo();
	    // The service parameter is named identifica. s, db, u and p above carry SQL settings from
	    // MainMod.
	    newpropInfo.setName("identifica");
	    newpropInfo.setValue(m_identifica);
	    request.addProperty(newpropInfo);

	    
	    // Sets http.keepAlive for the whole process, not just this call.
	    System.setProperty("http.keepAlive", "false");
	    // 110 selects SOAP 1.1 in ksoap2.
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request);
	    envelope.implicitTypes = true;
	    // Timeout of 60000 ms.
	    HttpTransportSE ht = new HttpTransportSE(URL,60000);
                
	    try
	    {
	    	new MarshalBase64().register(envelope);
	        ht.debug = true;
            ht.call(SOAP_ACTION, envelope);
	    			
	        //interpretar resultados
			Object result = envelope.getResponse();
			
                        
	    	// Exactly "1" after trimming means the record exists, and any other text gives false.
	    	// A null response throws into the catch below.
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
