/*
 * Downloads a product list as a prebuilt database file from a SOAP service and writes it over the
 * transfer database. Callers set Ctx and the search fields before execute. onPreExecute fires the
 * begin listener and shows a progress dialog, doInBackground sends the request and writes the
 * file, and onPostExecute dismisses the dialog, alerts on failure and fires the finished listener.
 * lastErrorMsg carries the error text from the worker thread to the UI thread.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ImportaListaProdutos extends AsyncTask<Void, Void, Boolean>{
	
	/**
	 * Must be set before execute: onPreExecute, the file path and onPostExecute all use it.
	 */
	public Context Ctx;
	
	public String Codigo = "";
	public String Descricao = "";
	public String ListaArmazens = "";
	/**
	 * Sent as the typed boolean parameter codexacto.
	 */
	public boolean CodExacto = false;
	
	private ProgressDialog pgdial;
	
	private ImportaListaBeginListener onImportaListaBegin = null;
	private ImportaListaFinishedListener onImportaListaFinished = null;
	
	public static interface ImportaListaBeginListener{
		void onImportaListaBegin();
	}
	public static interface ImportaListaFinishedListener{
		void onImportaListaFinished(boolean isOk, String Mensagem);
	}
	
	public void setOnImportaBeginListener(ImportaListaBeginListener listener){
		onImportaListaBegin = listener;
	}
	public void setOnImportaFinishedListener(ImportaListaFinishedListener listener){
		onImportaListaFinished = listener;
	}

	private String lastErrorMsg = "";
	
	@Override
	protected Boolean doInBackground(Void... params) {
		lastErrorMsg = "";
    	String MetodoWS = "GetAUtilListaProdutos";
    	String URL = MainMod.WS_AUtilService_ServerAddress;
 
        
        SoapObject Request = new SoapObject("http://tempuri.org/",MetodoWS);
    	PropertyInfo pi;
    	
    	// SqlServer
    	pi=new PropertyInfo();
    	// Server, database and login values come from MainMod's static settings, as do the sl, ul
    	// and pl values below.
    	pi.setName("sqlServer");
    	pi.setValue(MainMod.WS_AUtilService_SQLServer);
    	Request.addProperty(pi);
    	// dbName
    	pi=new PropertyInfo();
    	pi.setName("dbName");
    	pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
    	Request.addProperty(pi);
    	// uid
    	pi=new PropertyInfo();
    	pi.setName("uid");
    	pi.setValue(MainMod.WS_AUtilService_SQLLogin);
    	Request.addProperty(pi);
    	// pwd
    	pi=new PropertyInfo();
    	pi.setName("pwd");
    	pi.setValue(MainMod.WS_AUtilService_SQLPassword);
    	Request.addProperty(pi);
    	//codigo
    	pi=new PropertyInfo();
    	pi.setName("Codigo");
    	pi.setValue(Codigo);
    	Request.addProperty(pi);
    	//descricao
    	pi=new PropertyInfo();
    	pi.setName("Descricao");
    	pi.setValue(Descricao);
    	Request.addProperty(pi);
    	
    	//sl
    	pi=new PropertyInfo();
    	pi.setName("sl");
    	pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
    	Request.addProperty(pi);
    	
    	//ul
    	pi=new PropertyInfo();
    	pi.setName("ul");
    	pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
    	Request.addProperty(pi);
    	//pl
    	pi=new PropertyInfo();
    	pi.setName("pl");
    	pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
    	Request.addProperty(pi);
    	
    	//Utilizador
    	pi=new PropertyInfo();
    	pi.setName("utilizador");
    	pi.setValue(MainMod.Utilizador);
    	Request.addProperty(pi);
    	
    	//codigoexacto
    	pi=new PropertyInfo();
    	pi.setName("codexacto");
    	pi.setType(Boolean.class);
    	pi.setValue(CodExacto);
    	Request.addProperty(pi);
    	
    	//Lista Armazens
    	pi=new PropertyInfo();
    	pi.setName("lstarm");
    	pi.setValue(ListaArmazens);
    	Request.addProperty(pi);
    	
    	System.setProperty("http.keepAlive", "false");
    	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
		soapEnvelope.dotNet = true;
    	soapEnvelope.setOutputSoapObject(Request);

    	// The 600000 ms timeout allows ten minutes for the download.
    	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);
    	
    	boolean result = false;
    	try
    	{
    		androidHttpTransport.call("http://tempuri.org/IAndroidImport/" + MetodoWS, soapEnvelope);
    		Object resposta = soapEnvelope.getResponse();

    		String ResultAsString = resposta.toString();
    		// The service reports errors as text starting with exp_, matched case-insensitively;
    		// that text becomes the alert message.
    		if(ResultAsString.toLowerCase().startsWith("exp_")){
    			lastErrorMsg = ResultAsString;
    			return false;
    		}
    		
    		// Any other reply is Base64 of the whole database file; a decoding error reaches the
    		// outer catch with result still false.
    		byte[] decodedBytes = Base64.decode(ResultAsString);
    		result = true;
			try {
				// The decoded bytes replace the transfer database file in the app's databases
				// folder, overwriting any previous download.
				File db = new File("//data/data/"+ Ctx.getPackageName() +"/databases/" + MainMod.DB_TransfName);
				FileOutputStream fos = new FileOutputStream(db);
				try {
					fos.write(decodedBytes);
				} finally {
					fos.close();
				}
				
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				result = false;
			}
    		return result;
    	}
    	catch(ConnectException e){
    		// A connection failure gets a fixed message instead of the exception text.
    		lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
    		return result;
    	}
    	catch(Exception e)
    	{
	    	lastErrorMsg = e.getMessage();
    		return result;
    	}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The dialog created in onPreExecute is dismissed before any alert, on success or failure.
		pgdial.dismiss();
		
		// Failure plays the fail sound and shows lastErrorMsg; the finished listener is called in
		// both cases.
		if(!result){
			VibraSounds.Play_Fail(Ctx);
			new Alert(Ctx).ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
		}
		if(this.onImportaListaFinished != null){
			onImportaListaFinished.onImportaListaFinished(result, lastErrorMsg);
		}
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(this.onImportaListaBegin != null){
			onImportaListaBegin.onImportaListaBegin();
		}
		// Indeterminate dialog, shown after the begin listener has run.
		pgdial = ProgressDialog.show(Ctx, "Aguarde por Favor!", "Transferindo Dados ...", true);
	}	
}
