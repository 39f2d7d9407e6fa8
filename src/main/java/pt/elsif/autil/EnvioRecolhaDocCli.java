/*
 * Sends the user's chosen client document collections to a SOAP web service by first copying them
 * into a separate transfer SQLite database and then uploading that whole database file as bytes.
 * EnviaDocumentos starts an AsyncTask that shows a progress dialog and fills the transfer database
 * in the background. It copies the unsent DocCli rows, the ParamGeral command and the
 * MVO_Movimentos rows linked to those documents, then calls RecolhasDocCliToWebService. The
 * boolean result and the original list reach the registered onFinishedListener on the UI thread.
 * Failures inside the background work are shown through a Handler bound to the context's main
 * looper.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EnvioRecolhaDocCli {

	private Context m_ctx = null;
	/**
	 * Only entries whose Enviar flag is true select rows, but the whole list, unselected entries
	 * included, is handed back to the listener.
	 */
	private ArrayList<DocCli> m_listaDocCli = null;
	/**
	 * Passed unchanged as the "Data" property of the SOAP request.
	 */
	private String m_Data = "";
	private onFinishedListener onFinished = null;
	/**
	 * Bound to the main looper in the constructor, so runOnUiThread can show toasts and alerts
	 * while the code runs on the AsyncTask's worker thread.
	 */
	private Handler handler;
	/**
	 * Lets the inner task's onPostExecute read the listener as it stands when the task completes,
	 * not when the task was created.
	 */
	EnvioRecolhaDocCli thisInstance = this;
	
	
	private class EnviaRecolhasDocCli  extends AsyncTask<Void, Void, Boolean>  {
		
		/**
		 * Built when the task object is constructed, on the thread that calls EnviaDocumentos,
		 * using the stored context.
		 */
		private ProgressDialog dialog = new ProgressDialog(m_ctx);
		
		@Override
		protected void onPreExecute() {
			
			this.dialog.setMessage("Enviando Recolhas de Documentos de Clientes!");
			this.dialog.show();
			super.onPreExecute();
		}
		
		/**
		 * Work order matters: clear the transfer tables, copy documents, copy the config command,
		 * copy the linked movements, close both databases, and only then upload the transfer file.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// DocCli and MVO_Movimentos in the transfer database are emptied first, so the uploaded
			// file holds only this batch.
			DB_Transf tD = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
			tD.open();
			String sql0 = "Delete from DocCli";
			tD.Database().execSQL(sql0);
			tD.Database().execSQL("Delete from MVO_Movimentos");
			
			DB_Empresa eD = new  DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			eD.open();
			ArrayList<String> Args = new ArrayList<String>();
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append(" Select * from DocCli Where  Enviado=0 and ");
			sqlBuilder.append("(");
			
			// Each selected entry adds one parameter pair and one group, and the Args order
			// matches the placeholders. Example: flags true,false,true give "( Tipo=? and
			// Cliente=? ) or ( Tipo=? and Cliente=? )" with args Tipo0,Cliente0,Tipo2,Cliente2.
			for ( int i=0; i< m_listaDocCli.size();i++ ) {
				if ( m_listaDocCli.get(i).Enviar ) {
					Args.add(m_listaDocCli.get(i).Tipo);
					Args.add(m_listaDocCli.get(i).Cliente);
					sqlBuilder.append(" ( Tipo=? and Cliente=? )");
					if ( i< m_listaDocCli.size()-1  ) {
						sqlBuilder.append(" or");
					}
					
				}
			}
			String sql = sqlBuilder.toString();
			
			// Remove a conjunção "or" final quando o último documento não foi selecionado
			if ( sql.endsWith("or")) {
				sql = sql.substring(0, sql.length() - 2); 
				sqlBuilder = new StringBuilder();
				sqlBuilder.append(sql);
			}
			sqlBuilder.append(")");
			sql = sqlBuilder.toString();
			
			ContentValues cvT = null;
			// Holds the Identifica of every copied document row so the movement query below can
			// select only the movements that belong to this batch.
			ArrayList<String> IdentificasSelecionadas = new ArrayList<String>();
			Cursor cD = eD.Database().rawQuery(sql,Funcoes.ArrayList2Array(Args));
			if ( cD != null ) {
				while (cD.moveToNext() ) {
					IdentificasSelecionadas.add(cD.getString(cD.getColumnIndex("Identifica")));
					cvT = new ContentValues();
					cvT.put("Utilizador",cD.getString(cD.getColumnIndex("Utilizador")));
					cvT.put("Vendedor",cD.getString(cD.getColumnIndex("Vendedor")));
					cvT.put("Cliente",cD.getString(cD.getColumnIndex("Cliente")));
					cvT.put("Tipo",cD.getString(cD.getColumnIndex("Tipo")));
					cvT.put("Armazem",cD.getString(cD.getColumnIndex("Armazem")));
					cvT.put("Localizacao",cD.getString(cD.getColumnIndex("Localizacao")));
					cvT.put("Produto",cD.getString(cD.getColumnIndex("Produto")));
					cvT.put("Descricao",cD.getString(cD.getColumnIndex("Descricao")));
					cvT.put("Quantidade",cD.getDouble(cD.getColumnIndex("Quantidade")));
					cvT.put("LoteC",cD.getString(cD.getColumnIndex("LoteC")));
					cvT.put("LoteD",cD.getString(cD.getColumnIndex("LoteD")));
					cvT.put("LoteDataFabrico",cD.getString(cD.getColumnIndex("LoteDataFabrico")));
					cvT.put("LoteDataValidade",cD.getString(cD.getColumnIndex("LoteDataValidade")));
					cvT.put("EstacaoC",cD.getString(cD.getColumnIndex("EstacaoC")));
					cvT.put("EstacaoD",cD.getString(cD.getColumnIndex("EstacaoD")));
					cvT.put("SexoC",cD.getString(cD.getColumnIndex("SexoC")));
					cvT.put("SexoD",cD.getString(cD.getColumnIndex("SexoD")));
					cvT.put("ReferenciaC",cD.getString(cD.getColumnIndex("ReferenciaC")));
					cvT.put("ReferenciaD",cD.getString(cD.getColumnIndex("ReferenciaD")));
					cvT.put("ModeloC",cD.getString(cD.getColumnIndex("ModeloC")));
					cvT.put("ModeloD",cD.getString(cD.getColumnIndex("ModeloD")));
					cvT.put("CorC",cD.getString(cD.getColumnIndex("CorC")));
					cvT.put("CorD",cD.getString(cD.getColumnIndex("CorD")));
					cvT.put("TamanhoC",cD.getString(cD.getColumnIndex("TamanhoC")));
					cvT.put("TamanhoD",cD.getString(cD.getColumnIndex("TamanhoD")));
					cvT.put("ComprimentoC",cD.getString(cD.getColumnIndex("ComprimentoC")));
					cvT.put("ComprimentoD",cD.getString(cD.getColumnIndex("ComprimentoD")));
					cvT.put("Fornecedor",cD.getString(cD.getColumnIndex("Fornecedor")));
					cvT.put("Identifica",cD.getString(cD.getColumnIndex("Identifica")));
					cvT.put("SAFT_SerialNumber",cD.getString(cD.getColumnIndex("SAFT_SerialNumber")));
					cvT.put("SAFT_SerialNumber",cD.getString(cD.getColumnIndex("SAFT_SerialNumber")));
					cvT.put("UDI",cD.getString(cD.getColumnIndex("UDI")));
					
					
					// Each source row becomes one DocCli row in the transfer database, column for
					// column, with Quantidade read as a double.
					tD.Insert("DocCli", cvT);
				}
				cD.close();
			}
			
			cvT = null;
			// Configura is emptied before every insert, so after the loop it holds only the
			// Comando of the last ParamGeral row.
			sql = "Select comando from ParamGeral";
			cD = eD.Database().rawQuery(sql, null);
			if ( cD != null ) {
				while (cD.moveToNext() ) {
					cvT = new ContentValues();
					cvT.put("Comando",cD.getString(cD.getColumnIndex("Comando")));
					tD.ExecSQL("Delete from configura");
					tD.Insert("Configura", cvT);
				}
				cD.close();
			}
			
			// Joins one "IdentificaOrigem=?" per non-blank identifier with " or " and skips blank
			// ones. Example: ids "A", " ", "B" give "IdentificaOrigem=? or IdentificaOrigem=?"
			// with args A,B.
			sqlBuilder = new StringBuilder();
			ArrayList<String> identificasArgs = new ArrayList<String>();
			for ( int i=0;i < IdentificasSelecionadas.size();i++ ) {
				if (IdentificasSelecionadas.get(i).trim().length() > 0 ) {
					identificasArgs.add(IdentificasSelecionadas.get(i));
					if (sqlBuilder.length() > 0) {
						sqlBuilder.append(" or ");
					}
					sqlBuilder.append("IdentificaOrigem=?");
				}
			}
			// Only movements with NumRegisto above zero that point back to a copied document are
			// taken.
			sql = " Select * from MVO_Movimentos Where NumRegisto > 0 and (" + sqlBuilder.toString() + ")";
			cD = eD.Database().rawQuery(sql,Funcoes.ArrayList2Array(identificasArgs));
			if ( cD != null ) {
				while (cD.moveToNext() ) {
					cvT = new ContentValues();
					cvT.put("IdentificaOrigem",cD.getString(cD.getColumnIndex("IdentificaOrigem")));
					cvT.put("Acao",cD.getString(cD.getColumnIndex("Acao")));
					cvT.put("TipoCodigo",cD.getString(cD.getColumnIndex("TipoCodigo")));
					cvT.put("ProdutoWEuroGest",cD.getString(cD.getColumnIndex("ProdutoWEuroGest")));
					cvT.put("Produto",cD.getString(cD.getColumnIndex("Produto")));
					cvT.put("NumeroSerie",cD.getString(cD.getColumnIndex("NumeroSerie")));
					cvT.put("Lote",cD.getString(cD.getColumnIndex("Lote")));
					cvT.put("DataValidade",cD.getString(cD.getColumnIndex("DataValidade")));
					cvT.put("NumeroNacional",cD.getString(cD.getColumnIndex("NumeroNacional")));
					cvT.put("Processado",cD.getString(cD.getColumnIndex("Processado")));
					cvT.put("Utilizador",cD.getString(cD.getColumnIndex("Utilizador")));
					cvT.put("DataSys",cD.getString(cD.getColumnIndex("DataSys")));
					
					// A failed insert is printed and skipped, so one bad movement row does not
					// stop the remaining rows or the upload.
					try{
						tD.Insert("MVO_Movimentos", cvT);
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
			cD.close();
			// Both connections are closed before RecolhasDocCliToWebService reads the transfer
			// database file from disk.
			eD.close();
			tD.close();
			
			return RecolhasDocCliToWebService();
		}

		/**
		 * Runs on the UI thread. The listener is called before the progress dialog is dismissed.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if ( thisInstance.onFinished != null ) {
				thisInstance.onFinished.onFinished(result, m_listaDocCli);	
			}
			this.dialog.dismiss();
		}
		
	}
	
	/**
	 * ctx supplies the main looper for the Handler, the database contexts and the dialog. data and
	 * listaDoc are kept for the background task.
	 */
	public EnvioRecolhaDocCli( Context ctx, String data, ArrayList<DocCli> listaDoc) {
		this.handler = new Handler(ctx.getMainLooper());
		m_ctx = ctx;
		m_Data = data;
		m_listaDocCli = listaDoc;
	}
	
	public void setOnFinishedListener ( onFinishedListener finished ) {
		onFinished = finished;
	}
	
	/**
	 * Creates a fresh task on each call, because an AsyncTask instance can be executed only once.
	 */
	public void EnviaDocumentos() {
		new EnviaRecolhasDocCli().execute();
	}

	private void runOnUiThread ( Runnable runnable ) {
		this.handler.post(runnable); 
	}
	
	/**
	 * Builds a SOAP 1.1 request, sends it and returns true only when the service answers exactly
	 * "0". Any other answer or any exception shows an alert on the UI thread and returns false.
	 */
	private boolean RecolhasDocCliToWebService ( ) {
	
		
		// Create request
	    String URL = MainMod.WS_AUtilService_ServerAddress;//AUtil Service

	    
	    SoapObject Request = null;
	    
		//ANDROID AUtil
		Request = new SoapObject("http://tempuri.org/", "AUtil_RecolhasDocCli"); 
		
		
		

		//Chave PP
	    String _pp = "PP_KEY_PLACEHOLDER";
	    PropertyInfo propertyPP = new PropertyInfo();
	    propertyPP.setName("pp");
	    propertyPP.setValue(_pp);
	    Request.addProperty(propertyPP);

	    //DATA
	    String _DataDoc = m_Data;
	    PropertyInfo propertyDataDoc = new PropertyInfo();
	    propertyDataDoc.setName("Data");
	    propertyDataDoc.setValue(_DataDoc);
	    Request.addProperty(propertyDataDoc);
	    
	    //Chave Assembly
	    String _AryKey = "";
	    try {
	    	// AssemblyKeyP bytes are decoded as UTF-8. If decoding throws, the property is sent
	    	// with the variable's initial value.
	    	_AryKey = new String(MainMod.AssemblyKeyP,"UTF8");
	    }catch ( Exception e) {}
	    PropertyInfo propertyAssemblyKey = new PropertyInfo();
	    propertyAssemblyKey.setName("AssemblyKeyp");
	    propertyAssemblyKey.setValue(_AryKey);
	    Request.addProperty(propertyAssemblyKey);
	    
	    
	    //Server name
	    String _s = MainMod.WS_AUtilService_SQLServer;
	    PropertyInfo propertySQLServer = new PropertyInfo();
	    propertySQLServer.setName("s");
	    propertySQLServer.setValue(_s);
	    Request.addProperty(propertySQLServer);
	    
	    //DBName
	    String _db = MainMod.WS_AUtilService_SQLDataBase;
	    PropertyInfo propertySQLDB = new PropertyInfo();
	    propertySQLDB.setName("db");
	    propertySQLDB.setValue(_db);
	    Request.addProperty(propertySQLDB);
	    
	    //SQL Login
	    String _u = MainMod.WS_AUtilService_SQLLogin;
	    PropertyInfo propertySQLLogin = new PropertyInfo();
	    propertySQLLogin.setName("u");
	    propertySQLLogin.setValue(_u);
	    Request.addProperty(propertySQLLogin);
	    
	    //SQL Password
	    String _p = MainMod.WS_AUtilService_SQLPassword;
	    PropertyInfo propertySQLPassword = new PropertyInfo();
	    propertySQLPassword.setName("p");
	    propertySQLPassword.setValue(_p);
	    Request.addProperty(propertySQLPassword);
	    
	    
	    //DB_EmpresaNameTransf
	    byte buffer[] = new byte[1];
	    try {
	    	// Points at the app's private databases directory, using this class's package name and
	    	// the transfer database name.
	    	File  f = new File ( "//data/data/" + getClass().getPackage().getName() + "/databases/" + MainMod.DB_EmpresaNameTempTransf );
	    	buffer = new byte[(int)f.length()];
	    	FileInputStream fs;
	    	fs = new FileInputStream(f);
	    	fs.read(buffer);
	    	
	    	fs.close();
	    	
	    }catch( final Exception e) {
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			VibraSounds.Play_Fail(m_ctx);
	    			Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_LONG).show();
	    		}
	    	});
	    }
	    
	    // A temp file is created only to get a unique name and is deleted right away. That name is
	    // added after the database name and an underscore to form db_filename.
	    String LogFileName = "";
	    File log;
	    try {
			log = File.createTempFile("AUTLTrans", null);
			LogFileName = log.getName();
			log.delete();
			log = null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    
	    PropertyInfo propertyDBFileName = new PropertyInfo();
	    propertyDBFileName.setName("db_filename");
	    propertyDBFileName.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + LogFileName);
	    Request.addProperty(propertyDBFileName);
	    
	    
	    PropertyInfo propertyDBData = new PropertyInfo();
	    propertyDBData.setName("db_data");
	    // The file bytes go out as a byte array, which needs the MarshalBase64 registration made
	    // before the call.
	    propertyDBData.setValue(buffer);
	    Request.addProperty(propertyDBData);
	    
	    
	    
	    //Server name
	    String _sl = MainMod.WS_AUtilService_SQLServerLIC;
	    PropertyInfo propertySQLServerLIC = new PropertyInfo();
	    propertySQLServerLIC.setName("sl");
	    propertySQLServerLIC.setValue(_sl);
	    Request.addProperty(propertySQLServerLIC);
	    
	    //SQL Login
	    String _ul = MainMod.WS_AUtilService_SQLLoginLIC;
	    PropertyInfo propertySQLLoginLIC = new PropertyInfo();
	    propertySQLLoginLIC.setName("ul");
	    propertySQLLoginLIC.setValue(_ul);
	    Request.addProperty(propertySQLLoginLIC);
	    
	    //SQL Password
	    String _pl = MainMod.WS_AUtilService_SQLPasswordLIC;
	    PropertyInfo propertySQLPasswordLIC = new PropertyInfo();
	    propertySQLPasswordLIC.setName("pl");
	    propertySQLPasswordLIC.setValue(_pl);
	    Request.addProperty(propertySQLPasswordLIC);
	    
	    
	    // Create Envelope
	    SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(
	            SoapSerializationEnvelope.VER11);
	    // ksoap2's dotNet flag makes the envelope follow the conventions of .NET SOAP services.
	    Envelope.dotNet = true;
	    Envelope.setOutputSoapObject(Request);

	    // Call SOAP
	    HttpTransportSE Transport = new HttpTransportSE(URL,Integer.MAX_VALUE);

	    try {
	        // Envia pedido ao WS
	        (new MarshalBase64()).register(Envelope);
	        	
	        	
	        Transport.call("http://tempuri.org/IAndroidImport/AUtil_RecolhasDocCli", Envelope);

	        // The response is compared as text, so only the exact string "0" counts as success.
	        String TipoConfirma = Envelope.getResponse().toString();
	        
	        // Verifica se o importador detectou erros
	        if (TipoConfirma.equals("0")) {
	        	DB_Empresa ds = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
	            ds.open();
	            ds.close();
	            
	            // On success, rows in the transfer database's DocFor table are deleted before
	            // returning true.
	            DB_Transf dsT = new DB_Transf(m_ctx,MainMod.DB_EmpresaNameTempTransf);
	            dsT.open();
	            dsT.Database().execSQL("delete from DocFor ");
	            
	            dsT.close();
	            dsT= null;
	            
	            return true;
	        } else {
	        	// Copied into a final local so the posted Runnable can show the server's text in
	        	// the alert.
	        	final String Tconfirma= TipoConfirma;
	        	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			VibraSounds.Play_Fail(m_ctx);
		    			Alert a = new Alert(m_ctx);
		    			a.ShowInfoAlert("Atenção!", "Ocorreu um erro no servidor.\n" + Tconfirma, "OK").show();
		    		}
		    	});
	        	return false;
	        }
	    } catch (final Exception e) {
	    	// Network, SOAP and response errors all end here and are shown with the exception
	    	// message.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			VibraSounds.Play_Fail(m_ctx);
	    			Alert a = new Alert(m_ctx);
	    			a.ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
	    		}
	    	});
	        return false;
	    }
	}
	
	/**
	 * The boolean passed to onFinished is the task's result, which is true only when the service
	 * answered "0".
	 */
	public interface onFinishedListener
	{
	    public void onFinished(boolean NumMoveProc,ArrayList<DocCli> m_listaDocCli );
	}
	
}
