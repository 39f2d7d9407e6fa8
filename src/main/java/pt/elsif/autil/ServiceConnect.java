/*
 * Calls operations of a .NET SOAP import service through ksoap2. Each method builds a SoapObject
 * in the tempuri namespace and adds named properties. It wraps the object in a SOAP 1.1 envelope
 * with dotNet set and posts it to MainMod.WS_AUtilService_ServerAddress with the matching
 * SOAPAction. Failures come back as return values and lastErrorMsg, not as exceptions. The calls
 * block the calling thread; TestaServico runs the connection test in an AsyncTask and reports the
 * outcome through the registered onConnectSrvListener.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceConnect {
	String m_serveraddress;
	private static boolean isRunning = false;
	Activity m_actBase;
	Context m_ctx;
	/**
	 * Set in the constructor so that the inner TestaServicoOnline can reach the outer listener.
	 */
	private ServiceConnect thisInstance;
	
   public interface onConnectSrvListener { 
      public abstract void onConnectStatus(boolean connectStatus);
   };
   private onConnectSrvListener onConnectSrv = null;

   /**
    * Teste and CheckPassword clear it first and fill it on failure. InitLic sets it only when an
    * exception is thrown and never clears it.
    */
   public String lastErrorMsg;
	
	public ServiceConnect(Activity actBase, Context ctx, String aServeraddress){
		m_actBase = actBase;
		thisInstance = this;
		m_ctx = ctx;
		m_serveraddress = aServeraddress;
	}
	
   public void setOnConnectSrvListener(onConnectSrvListener listener) {
      onConnectSrv = listener;
   }

   /**
    * Sends aa="ok" to the Teste operation. Returns true only when the trimmed reply is exactly
    * "ok"; any other reply text is stored in lastErrorMsg.
    */
   private boolean Teste(){
      lastErrorMsg = ""; 
      boolean out = false;
      String result = "!";
      
      String address = MainMod.WS_AUtilService_ServerAddress;
      String namespace = "http://tempuri.org/";
      String methodName = "Teste";
      
      SoapObject request = new SoapObject(namespace, methodName);
      
      PropertyInfo pInfo;
      
      pInfo = new PropertyInfo();
      pInfo.setName("aa");
      pInfo.setValue("ok");
      request.addProperty(pInfo);

      // Sets the JVM-wide property that turns off HTTP keep-alive before the call, so the request
      // does not reuse a pooled connection.
      System.setProperty("http.keepAlive", "false");
      // ****** VERSAO DOT NET *********************************
      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject(request);
      // The timeout of 600000 ms is 10 minutes.
      HttpTransportSE  httpTransport = new HttpTransportSE(address, 600000); 
      try {
         httpTransport.call("http://tempuri.org/IAndroidImport/Teste", envelope);
         result = envelope.getResponse().toString();
         if(result.trim().equals("ok"))
            out = true;
         else
            lastErrorMsg = result;
      } catch(java.net.ConnectException e){
         // A ConnectException gets a fixed Portuguese hint asking the user to check the server
         // connection settings and whether the import service is available.
         lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
      }catch (Exception e) {
         lastErrorMsg = e.getMessage();
         e.printStackTrace();
      }  
      return out;
	}
	
	/**
	 * Shows an indeterminate dialog, runs Teste on a worker thread, then dismisses the dialog and
	 * passes the boolean to the outer listener if one is set.
	 */
	public class TestaServicoOnline extends AsyncTask<Void, Void, Boolean>{
	   
	   private ProgressDialog pgdial;
	   public Context Ctx;
	   private String lastErrorMsg = "";
      
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // ProgressDialog needs a window token, so m_ctx has to be an Activity context for the
         // dialog to appear.
         pgdial = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Procurando Serviço...", true);
      }
      
      @Override
      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         pgdial.dismiss();
         // onPostExecute runs on the UI thread, so the listener is called there. Without a
         // listener the result is dropped.
         if (thisInstance.onConnectSrv != null){
            thisInstance.onConnectSrv.onConnectStatus(result);
         }
      }
      
      @Override
      protected Boolean doInBackground(Void... params) {
         lastErrorMsg = "";
         return Teste();
      }
	
	}
	   
   /**
    * Returns at once. The outcome arrives later through onConnectSrvListener.
    */
   public void TestaServico(){ 
      (new TestaServicoOnline()).execute();
   }
   

   /**
    * Sends the SQL Server name, database, login and password to CheckPassword. Returns true only
    * for a trimmed "ok" reply; otherwise the reply text goes to lastErrorMsg. Blocks the caller
    * until the reply arrives or the 10-minute timeout expires.
    */
   public boolean CheckPassword(String sqlServer, String dbName, String uid, String pwd){
      lastErrorMsg = ""; 
      boolean out = false;
      String result = "!";
      
      String address = MainMod.WS_AUtilService_ServerAddress;
      String namespace = "http://tempuri.org/";
      String methodName = "CheckPassword";
      
      SoapObject request = new SoapObject(namespace, methodName);
      
      PropertyInfo pInfo;
      
      pInfo = new PropertyInfo();
      pInfo.setName("sqlServer");
      pInfo.setValue(sqlServer);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("dbName");
      pInfo.setValue(dbName);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("uid");
      pInfo.setValue(uid);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("pwd");
      pInfo.setValue(pwd);
      request.addProperty(pInfo);
      
      System.setProperty("http.keepAlive", "false");
      // ****** VERSAO DOT NET *********************************
      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject(request);
      HttpTransportSE  httpTransport = new HttpTransportSE(address, 600000); 
      try {
         httpTransport.call("http://tempuri.org/IAndroidImport/CheckPassword", envelope);
         result = envelope.getResponse().toString();
         if(result.trim().equals("ok"))
            out = true;
         else
            lastErrorMsg = result;
      } catch(java.net.ConnectException e){
         lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
      }catch (Exception e) {
         lastErrorMsg = e.getMessage();
         e.printStackTrace();
      }  
      return out;
	}
   
	/**
	 * Sends the connection data, mvnum, assembly and terminalid to WELIC_Init. Returns the reply
	 * text converted by Funcoes.ParseInt. If an exception is thrown, it returns -98 when the
	 * message mentions an unreachable network and -999 in every other case.
	 */
	public int InitLic(String sqlServer, String dbName, String uid, String pwd, int mvnum, String assembly, String terminalid){
	   int out = -1;
	   String result = "";
	   
	   String address = MainMod.WS_AUtilService_ServerAddress;
	   String namespace = "http://tempuri.org/";
	   String methodName = "WELIC_Init";
	   
	   SoapObject request = new SoapObject(namespace, methodName);
	   
	   PropertyInfo pInfo;
	   
	   pInfo = new PropertyInfo();
	   pInfo.setName("sqlServer");
	   pInfo.setValue(sqlServer);
	   request.addProperty(pInfo);
	   
	   pInfo = new PropertyInfo();
	   pInfo.setName("dbName");
	   pInfo.setValue(dbName);
	   request.addProperty(pInfo);
	   
      pInfo = new PropertyInfo();
      pInfo.setName("uid");
      pInfo.setValue(uid);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("pwd");
      pInfo.setValue(pwd);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("mvnum");
      pInfo.setValue(mvnum);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("assembly");
      pInfo.setValue(assembly);
      request.addProperty(pInfo);
      
      pInfo = new PropertyInfo();
      pInfo.setName("terminalid");
      pInfo.setValue(terminalid);
      request.addProperty(pInfo);

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;
   
      envelope.setOutputSoapObject(request);
   
      MarshalBase64 marshalBase64 = new MarshalBase64();
      marshalBase64.register(envelope);
      
      // A timeout of Integer.MAX_VALUE ms is about 24.8 days.
      HttpTransportSE  httpTransport = new HttpTransportSE(address, Integer.MAX_VALUE); 
      try {
         httpTransport.call("http://tempuri.org/IAndroidImport/WELIC_Init", envelope);
         result = envelope.getResponse().toString();
         out = Funcoes.ParseInt(result);
      }catch (Exception e) {
         lastErrorMsg = e.getMessage();
         // The null check comes first because getMessage can return null.
         if (e.getMessage() != null && e.getMessage().contains("Network is unreachable"))
            out = -98; // Available Network Error
         else
            out = -999;
      }  
      return out;
	}
   
   /**
    * Returns the WELIC_IsAlive reply as text. On an exception it returns the exception message
    * instead, which can be null, so a reply and an error both arrive as the same String.
    */
   public String isAlive(String pIN){
      String out = "OK";
      
      String address = MainMod.WS_AUtilService_ServerAddress;
      String namespace = "http://tempuri.org/";
      String methodName = "WELIC_IsAlive";
      
      SoapObject request = new SoapObject(namespace, methodName);
      
      PropertyInfo pInfo;
      
      pInfo = new PropertyInfo();
      pInfo.setName("In");
      pInfo.setValue(pIN);
      request.addProperty(pInfo);

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject(request);

      MarshalBase64 marshalBase64 = new MarshalBase64();
      marshalBase64.register(envelope);
      
   
      HttpTransportSE  httpTransport = new HttpTransportSE(address, Integer.MAX_VALUE); 
      try {
         httpTransport.call("http://tempuri.org/IAndroidImport/WELIC_IsAlive", envelope);
         out = envelope.getResponse().toString();
      }catch (Exception e) {
         out = e.getMessage();
      }  
      return out;
   }

   /**
    * Posts terminalid to WELIC_LicCheckIn and returns 0 on every path, success or exception alike.
    */
   public int LicCheckIn(String terminalid){
      int out = 0;
      
      String address = MainMod.WS_AUtilService_ServerAddress;
      String namespace = "http://tempuri.org/";
      String methodName = "WELIC_LicCheckIn";
      
      SoapObject request = new SoapObject(namespace, methodName);
      
      PropertyInfo pInfo;
      
      pInfo = new PropertyInfo();
      pInfo.setName("terminalid");
      pInfo.setValue(terminalid);
      request.addProperty(pInfo);
      
      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject(request);

      MarshalBase64 marshalBase64 = new MarshalBase64();
      marshalBase64.register(envelope);
      String res = "";
      HttpTransportSE  httpTransport = new HttpTransportSE(address, Integer.MAX_VALUE); 
      try {
         httpTransport.call("http://tempuri.org/IAndroidImport/WELIC_LicCheckIn", envelope);
         res = envelope.getResponse().toString(); 
         out = 0;
      }catch (Exception e) {
         res = e.getMessage();
         out = 0;
      }  
      return out;
   }
   
   /**
    * Same shape as LicCheckIn, for WELIC_LicLogoff; it also returns 0 on every path.
    */
   public int LicLogoff(String terminalid){
      int out = 0;
      
      String address = MainMod.WS_AUtilService_ServerAddress;
      String namespace = "http://tempuri.org/";
      String methodName = "WELIC_LicLogoff";
      
      SoapObject request = new SoapObject(namespace, methodName);
      
      PropertyInfo pInfo;
      
      pInfo = new PropertyInfo();
      pInfo.setName("terminalid");
      pInfo.setValue(terminalid);
      request.addProperty(pInfo);
      
      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject(request);

      MarshalBase64 marshalBase64 = new MarshalBase64();
      marshalBase64.register(envelope);
      String res = "";
      HttpTransportSE  httpTransport = new HttpTransportSE(address, Integer.MAX_VALUE); 
      try {
         httpTransport.call("http://tempuri.org/IAndroidImport/WELIC_LicLogoff", envelope);
         res = envelope.getResponse().toString(); 
         out = 0;
      }catch (Exception e) {
         res = e.getMessage();
         out = 0;
      }  
      return out;
   }
   
      
	/**
	 * Reads the whole database file dbFileName into memory and uploads it to DeviceDBToSRV with
	 * the server, database and login values. Returns true only when the service replies with the
	 * exact text "0". A read failure, any other reply or an exception returns false after playing
	 * a fail sound and posting a toast or alert through runOnUiThread. Because the UI work is
	 * posted that way and the call blocks, this method runs on a worker thread.
	 */
	public boolean LocalDBToSrv(final String pServer, final String pDB, final String pU, final String pP, String dbFileName){
		boolean out = true;
		
		
		String address = MainMod.WS_AUtilService_ServerAddress;
		String namespace = "http://tempuri.org/";
		String methodName = "DeviceDBToSRV";
		
		SoapObject request = new SoapObject(namespace, methodName);
		
		PropertyInfo pInfo;
		
		pInfo = new PropertyInfo();
		pInfo.setName("pp");
		pInfo.setValue("PP_SECRET_PLACEHOLDER");
		request.addProperty(pInfo);
		
		pInfo = new PropertyInfo();
		pInfo.setName("s");
		pInfo.setValue(pServer);
		request.addProperty(pInfo);
		
		pInfo = new PropertyInfo();
		pInfo.setName("db");
		pInfo.setValue(pDB);
		request.addProperty(pInfo);
		
		pInfo = new PropertyInfo();
		pInfo.setName("u");
		pInfo.setValue(pU);
		request.addProperty(pInfo);

		pInfo = new PropertyInfo();
		pInfo.setName("p");
		pInfo.setValue(pP);
		request.addProperty(pInfo);
		
		byte[] mybytearray = new byte[1];
		
		try {
			// The path is built from the package name: for example, package com.example.app and
			// file X.db give //data/data/com.example.app/databases/X.db.
			File file = new File("//data/data/"+ m_ctx.getPackageName() +"/databases/"+ dbFileName);
			mybytearray = new byte [(int)file.length()];
			FileInputStream fis = new FileInputStream(file);
			fis.read(mybytearray);
			fis.close();
		} catch (final Exception e) {
			// A read failure notifies the user and nothing is sent.
			VibraSounds.Play_Fail(this.m_ctx);
			m_actBase.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			// Returns before any request is sent, so a failed read never reaches the server.
			return false;
		}
		
		// Unique suffix for the uploaded file name, taken from a temp file name
		String sValue = "";
		try {
		   // File.createTempFile with a null suffix gives a name of AUtilDB, a random number and
		   // .tmp, such as AUtilDB123456.tmp. The file is deleted straight away and only its name
		   // is kept. If creation throws, sValue stays empty.
		   File fFile = File.createTempFile("AUtilDB", null);
		   
		   sValue = fFile.getName();
		   
       fFile.delete();
       
       
		} catch (IOException e) {
		   e.printStackTrace();
		}
		
		
		pInfo = new PropertyInfo();
		pInfo.setName("db_filename");
		// For example, X.db and AUtilDB123456.tmp give X.db_AUtilDB123456.tmp. With an empty
		// sValue the name becomes X.db_.
		pInfo.setValue(dbFileName+"_"+ sValue);
		request.addProperty(pInfo);
      
		pInfo = new PropertyInfo();
		pInfo.setName("db_data");
		pInfo.setValue(mybytearray);
		request.addProperty(pInfo);
		
	   SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

      envelope.dotNet = true;

   
      envelope.setOutputSoapObject(request);
	
      // Sends the byte array as base64
      MarshalBase64 marshalBase64 = new MarshalBase64();
      marshalBase64.register(envelope);
      
	   HttpTransportSE  httpTransport = new HttpTransportSE(address, Integer.MAX_VALUE); 
	   try {
	      httpTransport.call("http://tempuri.org/IAndroidImport/DeviceDBToSRV", envelope);
	      String result = envelope.getResponse().toString();
	      
	      // Only the exact text "0" counts as success. Any other reply is shown to the user,
	      // together with the reply text, as a server error.
	      if(!result.equals("0")) {
		      Runnable showDlgFail = new Runnable() {
				   public void run() {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!",
								"Ocorreu um erro no servidor.\n"+ result, "OK").show();
				   }
		      };
		      
		      m_actBase.runOnUiThread(showDlgFail);
		      out = false;
	      }
	   }catch (final Exception e) {
	      // Timeouts, connection errors and SOAP faults from the call end here, and the alert
	      // shows the exception message.
	      out = false;
	      
	      Runnable showDlgFail = new Runnable() {
            public void run() {
               VibraSounds.Play_Fail(m_ctx);
               new Alert(m_ctx).ShowInfoAlert("Atenção!",
                     e.getMessage(), "OK").show();
            }
         };
         
         m_actBase.runOnUiThread(showDlgFail);
	   }  

	   return out;
	}
}
