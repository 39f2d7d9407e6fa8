/*
 * Tests whether the configured SOAP service responds, using a background task, and reports a
 * boolean to a listener. Verifica starts an AT_TestaSrv task. Its onPreExecute shows a progress
 * dialog, and TestaSrv calls the Teste operation at MainMod.WS_AUtilService_ServerAddress with aa
 * set to "ok". onPostExecute dismisses the dialog and passes the result to the listener set by
 * setOnVerifiedListener.
 */
package pt.elsif.autil;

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

public class VerificaServico
{
	ProgressDialog dialog;
	
	//Esta interface permite acionar um callback no formulario com o resultado da verificacao do servico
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
	

	public VerificaServico(Context ctx)
	{
		m_ctx = ctx;		
		thisInstance=this;
	}
	
	VerificaServico thisInstance;
	
	public void Verifica()
	{
           // A new task is needed per call, because an AsyncTask runs only once.
           new VerificaServico.AT_TestaSrv().execute();
	}
        
//*********************************************************************************************************************************//	
//*********************************************************************************************************************************//
	private class AT_TestaSrv extends AsyncTask<Void, Void, Boolean>
	{
		ProgressDialog dialog = new ProgressDialog(m_ctx);

		protected Boolean doInBackground(Void... arg0)
		{
			return TestaSrv();
		}
	
	    protected void onPreExecute()
	    {
	        dialog = ProgressDialog.show(m_ctx,  "Aguarde por Favor!","Verificando Servi\u00e7o ", true);
	            super.onPreExecute();
	    }
	    
	    protected void onPostExecute(Boolean b)
	    {
	        dialog.dismiss();
                
                // With no listener set, the result is discarded, though the dialog is still
                // dismissed.
                if(thisInstance.onVerified!=null)
                 {
                   thisInstance.onVerified.onVerified(b);
                 }
	            
	            super.onPostExecute(b);
	    }
	
	//------------------------------------------------------------------------//------------------------------------------------------------------------
	
	private boolean TestaSrv()
	{
                //Ligar ao Servidor
		boolean b =false;
	    String URL = MainMod.WS_AUtilService_ServerAddress;
            
		//Consumir Webservice
	    String NAMESPACE = "http://tempuri.org/";
	    // The operation name is combined with the IAndroidImport contract path to build the
	    // SOAPAction header.
	    String METHOD_NAME = "Teste";
	    String SOAP_ACTION = NAMESPACE+"IAndroidImport/"+METHOD_NAME;
	
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	 
            //aa
	    PropertyInfo newpropInfo = new PropertyInfo();
	    newpropInfo.setName("aa");
	    newpropInfo.setValue("ok");
	    request.addProperty(newpropInfo);
	    
	    System.setProperty("http.keepAlive", "false");
	    // 110 is ksoap2's SOAP 1.1 envelope version. dotNet adjusts serialization for a .NET
	    // service.
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request);
	    envelope.implicitTypes = true;
	    // The second argument is the timeout in milliseconds, here 60 seconds.
	    HttpTransportSE ht = new HttpTransportSE(URL,60000);
                
	    try
	    {
	    	new MarshalBase64().register(envelope);
	    	String sss="";
	        sss = ht.requestDump;
	        ht.debug = true;
            ht.call(SOAP_ACTION, envelope);
	    			
	        //interpretar resultados
			Object result = envelope.getResponse();
			
                         
	    	// Only a reply that reads exactly "ok" after trimming counts as success. Any other
	    	// reply gives false.
	    	if(result.toString().trim().equals("ok"))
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
	    }
	    catch(Exception e)
		{
	        e.printStackTrace();
		}
	    
            // False covers an unreachable server, any exception and an unexpected reply alike, so
            // the listener cannot tell these cases apart.
            return b;
        }
    //------------------------------------------------------------------------//------------------------------------------------------------------------    
}//Terminar   
}
