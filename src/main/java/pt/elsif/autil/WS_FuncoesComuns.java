/*
 * Wraps calls to a SOAP import service made with ksoap2. Each method builds a request with named
 * parameters, posts it to the address held in MainMod, and reads back one text reply. Errors reach
 * the caller through the shared static lastErrorMsg, filled either from a reply starting with
 * "exp_" or from a thrown exception. CheckFile and GetFileSize turn errors into an empty string or
 * zero, while the chunk methods return the "exp_" text itself.
 */
package pt.elsif.autil;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WS_FuncoesComuns {
	/**
	 * Shared by every call in the process. Only the chunk and KillFile methods clear it at their
	 * start, so read it right after the call it belongs to.
	 */
	public static String lastErrorMsg = "";
	
	
	/**
	 * Returns the reply text, or an empty string on an "exp_" reply or on any exception. A failure
	 * therefore cannot be told apart from an empty reply without checking lastErrorMsg.
	 */
	public static String CheckFile(String Filename)
	{
		String res = "";
		String SOAP_ACTION;
		SoapObject soapReq;
		SoapSerializationEnvelope soapSE;
		PropertyInfo propriedade; 
	    		
		//Inicializa um novo SOAP com o nome do método e adiciona parâmetros
		SOAP_ACTION = "http://tempuri.org/";                
		soapReq = new SoapObject(SOAP_ACTION, "CheckFile_New");
		
		propriedade = new PropertyInfo();
		propriedade.setName("i_pp");
		propriedade.setValue("YOUR_I_PP");
		soapReq.addProperty(propriedade);
		
		propriedade = new PropertyInfo();
		propriedade.setName("fn");
		propriedade.setValue(Filename);
		soapReq.addProperty(propriedade);	
		
		// This is a process-wide system property, so turning keep-alive off here affects every
		// later connection in the process that honours it, not only this request.
		System.setProperty("http.keepAlive", "false"); 
			
		soapSE = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 write the parameters in the namespace-qualified form that .NET services
		// expect.
		soapSE.dotNet = true;
		soapSE.setOutputSoapObject(soapReq);
		
		HttpTransportSE ht;
		try{
			// The timeout is 120000 ms, which is two minutes; the chunk and delete calls allow
			// 600000 ms, which is ten minutes.
			ht = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 120000);      
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
		
		try
		{					
			ht.call("http://tempuri.org/IAndroidImport/CheckFile_New", soapSE);
			res = soapSE.getResponse().toString();
			// The prefix test ignores case, so replies starting with "EXP_" and with "exp_" both
			// count as errors.
			if(res.toLowerCase().startsWith("exp_"))
			{
				lastErrorMsg = res;
				res = "";
			}
		}catch(Exception ex)
		{
			res ="";
			lastErrorMsg = ex.getMessage();
			ex.printStackTrace();
		}
		
		return res;
	}
	
	public static long GetFileSize(String Filename)
	{
		// This int is widened to long on return. Every failure path yields 0, so a real size of 0
		// cannot be told apart from an error without lastErrorMsg.
		int res = 0;
		String SOAP_ACTION;
		SoapObject soapReq;
		SoapSerializationEnvelope soapSE;
		PropertyInfo propriedade; 
	    		
		//Inicializa um novo SOAP com o nome do método e adiciona parâmetros
		SOAP_ACTION = "http://tempuri.org/";                
		soapReq = new SoapObject(SOAP_ACTION, "GetFileSize");
				
		propriedade = new PropertyInfo();
		propriedade.setName("db_filename");
		propriedade.setValue(Filename);
		soapReq.addProperty(propriedade);	
		
		System.setProperty("http.keepAlive", "false"); 
			
		soapSE = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapSE.dotNet = true;
		soapSE.setOutputSoapObject(soapReq);
		
		HttpTransportSE ht;
		try{
			ht = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 120000);      
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return 0;
		}
		
		try
		{					
			ht.call("http://tempuri.org/IAndroidImport/GetFileSize", soapSE);
			
			String TempVal = soapSE.getResponse().toString();
			if(TempVal.toLowerCase().startsWith("exp_"))
			{
				lastErrorMsg = TempVal;
				return 0;
			}
			
			// The size arrives as text and is turned into a long by Funcoes.drlong.
			return Funcoes.drlong(TempVal);
		}catch(Exception ex)
		{
			res = 0;
			lastErrorMsg = ex.getMessage();
			ex.printStackTrace();
		}
		
		return res;
	}
	
	
	/**
	 * Lê um bloco de um ficheiro do servidor
	 * @return Conteúdo devolvido pelo serviço, ou mensagem de erro começada por "exp_"
	 */
	public static String GetFileChuk(String Filename, long offset, long numbytes){
		String res = ""; 
		String SOAP_ACTION;
		SoapObject soapReq;
		SoapSerializationEnvelope soapSE;
		PropertyInfo propriedade; 
		
		// Cleared first so that, after a normal reply, callers see an empty message rather than
		// one left over from an earlier call.
		lastErrorMsg = "";
	    		
		//Inicializa um novo SOAP com o nome Métod e adiciona parâmetros
		SOAP_ACTION = "http://tempuri.org/";                
		soapReq = new SoapObject(SOAP_ACTION, "GetFileChunk_New");
		
		propriedade = new PropertyInfo();
		propriedade.setName("db_filename");
		propriedade.setValue(Filename);
		soapReq.addProperty(propriedade);	

		propriedade = new PropertyInfo();
		propriedade.setName("StartIndex");
		propriedade.setValue(offset);
		soapReq.addProperty(propriedade);
		
		propriedade = new PropertyInfo();
		propriedade.setName("Length");
		propriedade.setValue(numbytes);
		soapReq.addProperty(propriedade);

		System.setProperty("http.keepAlive", "false"); 
				
		soapSE = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapSE.dotNet = true;
		soapSE.setOutputSoapObject(soapReq);
		
		HttpTransportSE ht;
		
		// The transport is created outside the try, unlike in CheckFile and GetFileSize, so a
		// failure in the constructor reaches the caller instead of becoming an "exp_" result.
		ht = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 600000);      
		
		try
		{					
			ht.call("http://tempuri.org/IAndroidImport/GetFileChunk_New", soapSE);
			res = soapSE.getResponse().toString();
			
			// An error reply is recorded but still returned, so callers must test for the "exp_"
			// prefix rather than for an empty string.
			if(res.toLowerCase().startsWith("exp_"))
			{
				lastErrorMsg = res;	
			}
			
			return res;
		}catch(ConnectException ex)
		{
			// A refused connection gets a fixed Portuguese message asking the user to check the
			// server link settings and whether the import service is available.
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			res = "exp_"+lastErrorMsg;
			return res;
		}catch(Exception ex)
		{
			lastErrorMsg = ex.getMessage();
			// Other failures wrap the exception message; when that message is null, Java string
			// concatenation yields "exp_null".
			res = "exp_"+lastErrorMsg;
			return res;
		}
	}
	
	/**
	 * Escreve um ficheiro em chunks para o servidor
	 */
	public static String SendFileChuk(String Filename, long offset, long numbytes, byte[] dados){
		String res = ""; 
		String SOAP_ACTION;
		SoapObject soapReq;
		SoapSerializationEnvelope soapSE;
		PropertyInfo propriedade; 
		
		lastErrorMsg = "";
	    		
		//Inicializa um novo SOAP com o nome Métod e adiciona parâmetros
		SOAP_ACTION = "http://tempuri.org/";                
		soapReq = new SoapObject(SOAP_ACTION, "SendFileChunk");
		
		propriedade = new PropertyInfo();
		propriedade.setName("db_filename");
		propriedade.setValue(Filename);
		soapReq.addProperty(propriedade);	

		propriedade = new PropertyInfo();
		propriedade.setName("StartIndex");
		propriedade.setValue(offset);
		soapReq.addProperty(propriedade);
		
		propriedade = new PropertyInfo();
		propriedade.setName("Length");
		propriedade.setValue(numbytes);
		soapReq.addProperty(propriedade);
				
		propriedade = new PropertyInfo();
		propriedade.setName("data");
		propriedade.setValue(dados);
		soapReq.addProperty(propriedade);
		
		System.setProperty("http.keepAlive", "false"); 
				
		soapSE = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapSE.dotNet = true;
		soapSE.setOutputSoapObject(soapReq);
		
		HttpTransportSE ht;
		
		ht = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 600000);      
		
		try
		{					
			(new MarshalBase64()).register(soapSE);
			// MarshalBase64 was registered on the envelope just before this call, so the byte[]
			// data parameter is written as base64 text; without it ksoap2 has no encoder for byte
			// arrays.
			ht.call("http://tempuri.org/IAndroidImport/SendFileChunk", soapSE);
			res = soapSE.getResponse().toString();
			
			if(res.toLowerCase().startsWith("exp_"))
			{
				lastErrorMsg = res;	
			}
			
			return res;
		}catch(ConnectException ex)
		{
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			res = "exp_"+lastErrorMsg;
			return res;
		}catch(Exception ex)
		{
			lastErrorMsg = ex.getMessage();
			res = "exp_"+lastErrorMsg;
			return res;
		}
	}
		
	/**
	 * Apaga um ficheiro no servidor
	 */
	public static void KillFile(String Filename){
		String SOAP_ACTION;
		SoapObject soapReq;
		SoapSerializationEnvelope soapSE;
		PropertyInfo propriedade; 
		
		// Returns nothing, so lastErrorMsg is the only outcome: it is empty after success and
		// otherwise holds the error reply or the exception text.
		lastErrorMsg = "";
	    		
		//Inicializa um novo SOAP com o nome Métod e adiciona parâmetros
		SOAP_ACTION = "http://tempuri.org/";                
		soapReq = new SoapObject(SOAP_ACTION, "KillFile");
		
		propriedade = new PropertyInfo();
		propriedade.setName("db_filename");
		propriedade.setValue(Filename);
		soapReq.addProperty(propriedade);	

		System.setProperty("http.keepAlive", "false"); 
				
		soapSE = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapSE.dotNet = true;
		soapSE.setOutputSoapObject(soapReq);
		
		HttpTransportSE ht;
		
		ht = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 600000);      
		
		try
		{					
			ht.call("http://tempuri.org/IAndroidImport/KillFile", soapSE);
			Object resp = soapSE.getResponse();
			// The null check covers a reply with no body before the prefix test runs.
			if(resp != null && resp.toString().toLowerCase().startsWith("exp_"))
			{
				lastErrorMsg = resp.toString();
			}
		}catch(ConnectException ex)
		{
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			return;
		}catch(Exception ex)
		{
			lastErrorMsg = ex.getMessage();
			return;
		}
	}	
	
	/**
	 * Callback contract that takes a boolean flag and an error message text.
	 */
	public interface onLockUnlockCompletedListener{
		void onLockUnlockCompleted(boolean islocked, String errormessage);
	}
}
