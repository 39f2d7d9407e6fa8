/*
 * Asks a SOAP web service to prepare one product for a work order, saves the Base64-decoded reply
 * as a database file in the app's databases folder, then reads a product code from that file and
 * passes it to a listener. The constructor only stores the request values, and Prepara starts the
 * background task with m_produto as its single argument. The task shows a progress dialog, builds
 * and sends the request off the UI thread, then opens the saved file on the UI thread.
 * lastErrorMsg carries any failure text from the background step to the UI step. The listener must
 * be registered before the task finishes to be notified.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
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

public class PreparaProduto_Obras_OL {

	/**
	 * Outcome callback: on success Result holds the product code read from the received database
	 * and fault is empty; on failure Result is empty and fault holds the error text.
	 */
	public interface onTerminouListener { 
	    public void onTerminou(String Result,String fault); 
	} 	    
	    private onTerminouListener onTerminou 	= null;  
	
	
    private class AUTIL_Obras_Mov_Ins1_OL extends AsyncTask<String, Void, Boolean> {
    	/**
    	 * Built from the outer context when the task object is created; it is shown in
    	 * onPreExecute and dismissed in both branches of onPostExecute.
    	 */
    	private final ProgressDialog dialog = new ProgressDialog(m_ctx);
    	

    	/**
    	 * Returns true only when the reply was decoded and written to the transfer database file;
    	 * every failure path sets lastErrorMsg first, so onPostExecute can show it.
    	 */
    	protected Boolean doInBackground(final String... args) {

    		// Cleared so a message from an earlier run is not reported again.
    		lastErrorMsg = "";
    		String NAMESPACE 	= "http://tempuri.org/";
    		String METHOD_NAME 	= "AUTIL_Obras_Mov_Ins1_OL";
    		String SOAP_ACTION 	= "http://tempuri.org/IAndroidImport/AUTIL_Obras_Mov_Ins1_OL"; 
    		// Read from MainMod on each run, so a changed server address applies to the next call.
    		String URL 			= MainMod.WS_AUtilService_ServerAddress;

    		
    		// Each parameter is added as a named property, and the names must match the ones the
    		// service method expects: first the connection settings, then the product and the
    		// movement fields.
    		SoapObject request 			= new SoapObject(NAMESPACE, METHOD_NAME);
    				
    		PropertyInfo pi_s 			= new PropertyInfo(); 
	        pi_s.setName("s"); 
	        pi_s.setValue(MainMod.WS_AUtilService_SQLServer); 
	        request.addProperty(pi_s); 
	        
	        PropertyInfo pi_db 			= new PropertyInfo(); 
	        pi_db.setName("db"); 
	        pi_db.setValue(MainMod.WS_AUtilService_SQLDataBase); 
	        request.addProperty(pi_db);
	          
	        
	        PropertyInfo pi_u 			= new PropertyInfo(); 
	        pi_u.setName("u"); 
	        pi_u.setValue(MainMod.WS_AUtilService_SQLLogin); 
	        request.addProperty(pi_u);
	        
	        PropertyInfo pi_p 			= new PropertyInfo(); 
	        pi_p.setName("p"); 
	        pi_p.setValue(MainMod.WS_AUtilService_SQLPassword); 
	        request.addProperty(pi_p);  
	        
	        PropertyInfo pi_sl 			= new PropertyInfo(); 
	        pi_sl.setName("sl"); 
	        pi_sl.setValue(MainMod.WS_AUtilService_SQLServerLIC); 
	        request.addProperty(pi_sl); 
	        
	        PropertyInfo pi_ul 			= new PropertyInfo(); 
	        pi_ul.setName("ul"); 
	        pi_ul.setValue(MainMod.WS_AUtilService_SQLLoginLIC); 
	        request.addProperty(pi_ul);
	        
	        PropertyInfo pi_pl 			= new PropertyInfo(); 
	        pi_pl.setName("pl"); 
	        pi_pl.setValue(MainMod.WS_AUtilService_SQLPasswordLIC); 
	        request.addProperty(pi_pl); 
	        
	        
	        PropertyInfo pi_produto 			= new PropertyInfo(); 
	        pi_produto.setName("produto"); 
	        // args[0] is the m_produto value that Prepara passes to execute.
	        pi_produto.setValue(args[0]); 
	        request.addProperty(pi_produto);
	        
	        PropertyInfo pi_numobra 			= new PropertyInfo(); 
	        pi_numobra.setName("numobra"); 
	        pi_numobra.setValue(m_obra); 
	        request.addProperty(pi_numobra);
	        
	        PropertyInfo pi_utilizador 				= new PropertyInfo(); 
	        pi_utilizador.setName("utilizador"); 
	        pi_utilizador.setValue(m_utilizador); 
	        request.addProperty(pi_utilizador);
	        
	        PropertyInfo pi_vendedor 				= new PropertyInfo(); 
	        pi_vendedor.setName("vendedor"); 
	        pi_vendedor.setValue(m_vendedor); 
	        request.addProperty(pi_vendedor);
	        
	        PropertyInfo pi_data 					= new PropertyInfo(); 
	        pi_data.setName("data"); 
	        pi_data.setValue(m_data); 
	        request.addProperty(pi_data);
	        
	        PropertyInfo pi_armazem 				= new PropertyInfo(); 
	        pi_armazem.setName("armazem"); 
	        pi_armazem.setValue(m_armazem); 
	        request.addProperty(pi_armazem);
	        
	        PropertyInfo pi_identifica 				= new PropertyInfo(); 
	        pi_identifica.setName("identifica"); 
	        pi_identifica.setValue(m_identifica); 
	        request.addProperty(pi_identifica);

	        
	        // Disables HTTP keep-alive for the whole process, so each call opens a new connection.
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope 		= new SoapSerializationEnvelope(SoapEnvelope.VER11);  
	        
	        // Makes ksoap2 encode the request in the form that .NET-hosted SOAP services expect.
	        envelope.dotNet = true;  
	        
	        envelope.setOutputSoapObject(request); 
	        
	        // Timeout of 600000 ms, ten minutes, which gives the server time to build the file.
	        HttpTransportSE androidHttpTransport 	= new HttpTransportSE(URL,600000);
	        
	        try { 

	        	androidHttpTransport.call(SOAP_ACTION, envelope); 

	        	// The reply text is either an error message or the Base64 content of a database
	        	// file.
	        	String respostaWS 					= envelope.getResponse().toString();
	        	
	            // The prefix check ignores case, so "EXP_Timeout" becomes "exp_timeout", matches,
	            // and is stored as the error.
	            if ( respostaWS.toLowerCase().startsWith("exp_"))
	            {
	            	lastErrorMsg 					= respostaWS;
	            	return false;
	            }
	            else 
	            {
	        		byte[] data 					= Base64.decode(respostaWS);
	        		
					File file 						= null; 
					try {
						
				        // Written under the app's private databases folder with the name
				        // MainMod.DB_Online_Transf. onPostExecute opens the same name through
				        // DB_Transf, and any existing file is overwritten.
				        String destino 				= "//data/data/"+ m_ctx.getPackageName()  + "/databases/" + MainMod.DB_Online_Transf;
				        
				        file 						= new File(destino);
				        FileOutputStream myOutput 	= new FileOutputStream(file);
				        // The finally block closes the stream even when the write fails; the catch
				        // below then records the error.
				        try {
				        	myOutput.write(data);
				        } finally {
				        	myOutput.close();
				        }

					} catch (Exception e) {
						lastErrorMsg 				= e.getMessage();
						return false;
					}            	
	            	
	            }
	            
	        }
	        catch (ConnectException CEx1) {
	        	// A failed connection gets a fixed hint to check the server settings and the
	        	// import service, not the exception text.
	        	lastErrorMsg 					= "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	        	return false; 
	        	
			} catch (Exception e) {
				lastErrorMsg 					= e.getMessage();
				return false;
			}	        
            
    		return true;
    		
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		// Stays empty if Produtos has no rows, and the listener is then still told the call
    		// succeeded.
    		String Produto 						= "";
    		
    		if (result)
    		{
    			DB_Transf 			DB_Transf 		= new DB_Transf(m_ctx,MainMod.DB_Online_Transf);
    			DB_Transf.open();
    			
    			// Only the first row is read, because the prepared file is expected to describe a
    			// single product.
    			String query 						= "Select Codigo from Produtos Limit 1";
    			
    			Cursor c = DB_Transf.Database().rawQuery(query, null);
    			if (c!=null){
    				if  (c.moveToFirst()){
    					Produto 						= c.getString(c.getColumnIndex("Codigo"));
    				}
    				c.close();
    			}

				DB_Transf.close();
    			
    			// The dialog is closed before the listener runs, so the listener can open its own
    			// UI.
    			dialog.dismiss();
    			if (thisInstance.onTerminou != null)
    				thisInstance.onTerminou.onTerminou(Produto,"");
    		}
    		else
    		{
				dialog.dismiss();
    			VibraSounds.Play_Fail(m_ctx);
    			Alert myAlert 			 = new Alert(m_ctx);
    			myAlert.ShowInfoAlert("Atenção", MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();    			
    			// On failure the listener is called only after the user closes the alert, with an
    			// empty result and the error text.
    			myAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int tipoBotao, String Titulo,
							String Mensagem, String Tag) {
						if (thisInstance.onTerminou != null)
							thisInstance.onTerminou.onTerminou("",lastErrorMsg);
					}
				});
    		}
    		
    		super.onPostExecute(result);
    	}

    	@Override
    	protected void onPreExecute() {
    		dialog.setMessage("Aguarde por Favor");
    		dialog.show();
    		super.onPreExecute();
    	}
    }        
    
    
    /**
     * Set by doInBackground and read by onPostExecute and by the alert callback.
     */
    String 						lastErrorMsg				= "";
    Context 					m_ctx;
    String 						m_produto;
    String 						m_obra;
    String 						m_utilizador;
    String 						m_vendedor;
    String 						m_data;
    String 						m_armazem;
    String 						m_identifica;
    /**
     * Lets the inner task and the anonymous alert listener reach onTerminou on the outer object.
     */
    PreparaProduto_Obras_OL		thisInstance					= this;

    
    
    public PreparaProduto_Obras_OL(Context ctx,String produto,String obra,String utilizador,	
    								String vendedor,String data,String armazem,String identifica)
    {
    	m_ctx					 				= ctx;
    	
    	m_produto 								= produto;
    	m_obra 									= obra;
    	m_utilizador 							= utilizador;
    	m_vendedor 								= vendedor;
    	m_data 									= data;
    	m_armazem 								= armazem;
    	m_identifica							= identifica;    	

    }

    
    public void setOnTerminouListener(onTerminouListener Listener) { 
        // Store the listener object 
        this.onTerminou 						= Listener; 
    }
    
    /**
     * An AsyncTask can be executed only once, so each call creates a new task and sends a new
     * request.
     */
    public void Prepara(){
    	new AUTIL_Obras_Mov_Ins1_OL().execute(m_produto);
    }
    
    
    
	  
}
