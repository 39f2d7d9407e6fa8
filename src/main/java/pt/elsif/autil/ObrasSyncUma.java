/*
 * Synchronises one Obras record, chosen by id, and its unsent MovObras rows with a SOAP service,
 * using a chain of two AsyncTasks. Sincroniza starts Get_AUtil_Obras_Sync0, which fetches a base64
 * database and writes it over the local transfer database file. Only if that succeeds does it
 * start EnviaObras. EnviaObras fills that file with the record, uploads it, downloads the server's
 * reply database in chunks and merges it into the company database. Both tasks share
 * m_lastErrorMsg, and whichever task ends the chain reports through the listener.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ObrasSyncUma {

	/**
	 * Called on the UI thread at most once per Sincroniza run, with the chain's boolean result and
	 * the last error text, which is empty on success.
	 */
	public interface onFinishedListener {
		void onFinished(boolean hasDocs, String erro);
	}
	
	/**
	 * Optional; when it is null, both tasks finish without notifying anyone.
	 */
	private onFinishedListener onFinished = null;

	public void setOnFinishedListener(onFinishedListener listener) {
		this.onFinished = listener;
	}
	
	/**
	 * Only stores its arguments; no work starts until Sincroniza is called.
	 */
	public ObrasSyncUma(Context ctx,String id,Utilizador utilizador) {
		m_id = id;
		m_ctx = ctx;
		thisInstance=this;
		m_utilizador=utilizador;
	}

	/**
	 * Obras id bound into both selection queries that fill the transfer database.
	 */
	String     m_id;
	Context    m_ctx;
	/**
	 * Same object as this; the inner tasks reach the listener through it.
	 */
	ObrasSyncUma thisInstance;
	/**
	 * Set by whichever step fails and cleared when the first task starts; passed to the listener
	 * only on failure.
	 */
	String     m_lastErrorMsg = "";
	Utilizador m_utilizador;

	
	//
	// Programa Principal para iniciar a sincronização
	//
	public void Sincroniza()
	{
		// Each call creates a fresh first task; the second task is started only from the first
		// task's onPostExecute, so the two tasks of one call never overlap.
		new Get_AUtil_Obras_Sync0().execute();
	}
	
	
	/**
	 * Second stage; its doInBackground result becomes the listener's hasDocs.
	 */
	private class EnviaObras extends AsyncTask<Void, Void,Boolean> {
    	
    	/**
    	 * Runs on the UI thread, so the transfer database is filled before doInBackground reads
    	 * its file.
    	 */
    	@Override	
		protected void onPreExecute() {
			// Copia a obra e os seus movobras para a base de dados de transferência
    		PreparaObras2Envio();
			super.onPreExecute();
		}
    
		/**
		 * Appends to the transfer database, already overwritten by the first task, the Obras row
		 * with id m_id and its MovObras rows not marked Enviado=1, in NumRegisto order. NumRegisto
		 * is removed from each copied row before insertion. Returns true if any row was copied.
		 */
		private boolean PreparaObras2Envio() {
			
			boolean res = false;
			DB_Transf transf = new DB_Transf(m_ctx, MainMod.DB_TransfObras);
			transf.open();
			DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			empresa.open();

			
			Cursor c = null;
			
			// Obras
			c = empresa.Database().rawQuery(" Select * from Obras Where id=? ",new String[]{m_id});
			if (c != null) {
				while (c.moveToNext()) {
					res = true;
					ContentValues v = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, v);
					v.remove("NumRegisto");
					transf.Insert("Obras", v);
				}
				c.close();
			}

			// MovObras
			c = empresa.Database().rawQuery(" Select * from MovObras Where Enviado<>1 and id=? Order By NumRegisto",new String[]{m_id});
			if (c != null) {
				while (c.moveToNext()) {
					res = true;
					ContentValues v = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, v);
					v.remove("NumRegisto");
					transf.Insert("MovObras", v);
				}
				c.close();
			}

			empresa.close();
			transf.close();
			
			return res;
		}
		
		/**
		 * Highest Codigo in local Obras, sent as ultnumobra. On an empty table Max still yields
		 * one row holding NULL, so the result is then null.
		 */
		private String UltNumObra() {
			String ultnumobra="";
			DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			empresa.open();
			Cursor c = empresa.Database().rawQuery(" Select Max(Codigo) as maximo from Obras ", null);
			if (c != null) {
				if (c.moveToFirst()) {
					ultnumobra=c.getString(c.getColumnIndex("maximo"));
				} 
				c.close();
			}		
			empresa.close();
			return ultnumobra;
		}
				
		@Override
		protected Boolean doInBackground(Void... params) {
		
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_Obras_SendObras";
			String METHOD_NAME = "AUtil_Obras_SendObras";
			String NAMESPACE   = "http://tempuri.org/";
			String URL         = MainMod.WS_AUtilService_ServerAddress;										


			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo pi;
			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);

			// Carrega o Ficheiro de Base de Dados de Transferencia
			byte[] bytes;
			// Prefix for a throw-away temp file whose generated name makes the uploaded file name
			// distinct on each call.
			String file_temp = "AUTLObrasTrans";
			
			try {
				// The whole transfer database is loaded into memory in one array sized to the file
				// length.
				File file = new File("//data/data/" + this.getClass().getPackage().getName() + "/databases/" + MainMod.DB_TransfObras);
				
				// Conversion in Byte Array
				bytes = new byte[(int) file.length()];
				InputStream is;
				is = new FileInputStream(file);
				is.read(bytes);
				is.close();
			} catch (Exception e) {
				m_lastErrorMsg = e.getMessage();
				return false;
			}

			try {
				// The file is created only to obtain a unique name (the prefix, generated digits
				// and .tmp) and is deleted at once.
				File file = File.createTempFile(file_temp, null); 
				file_temp = file.getName();
				file.delete();
			} catch (IOException e) {
				m_lastErrorMsg = e.getMessage();
				return false;
			}
			
			pi = new PropertyInfo();
			pi.setName("db_filename");
			pi.setValue(MainMod.DB_TransfObras + "_" + file_temp);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("db_data");
			// Sent as a byte array; MarshalBase64, registered before the call, serialises it as
			// base64.
			pi.setValue(bytes);
			request.addProperty(pi);

			// Parametros para ligar ao Servidor de Dados
			pi = new PropertyInfo();
			pi.setName("sl");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador.Utilizador); 
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("ultnumobra");
			// Evaluated here on the background thread, opening the company database a second time.
			pi.setValue(UltNumObra()); 
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("umasoapenas");
			pi.setValue(1); 
			request.addProperty(pi);
			
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);			
			
			// The timeout is in milliseconds; Integer.MAX_VALUE leaves the upload effectively
			// unbounded, while the first task uses ten minutes.
			HttpTransportSE httpTransport = new HttpTransportSE(URL,Integer.MAX_VALUE);

			boolean res = false;
			try {
				(new MarshalBase64()).register(envelope);
				httpTransport.call(SOAP_ACTION, envelope);
				String r = envelope.getResponse().toString();
				
				// A reply starting with exp_ is error text. Any other reply must read "<server
				// file>|<size in bytes>".
				if (r.startsWith("exp_")) {
					
					m_lastErrorMsg = MainMod.FiltraMsgExcep(r);
					res = false;
					
				} else {
				
					// For example, "f1|2500" gives file f1 and size 2500. A reply without | makes
					// indexOf return -1 and substring throw, which the outer catch turns into a
					// failure.
					String ficheiro_cliente = r.substring(0,r.indexOf("|"));
					int tamanho_ficheiro = Funcoes.ParseInt(r.substring(r.indexOf("|")+1));
					DB_Empresa empresa = null;
					DB_Transf transf = null;
					Cursor c_orig = null;
					
					// Recebe o Ficheiro
					try {
					
						// The download replaces the transfer database that was just uploaded, and
						// the merge below reads this new content.
						File arqData = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_TransfObras);
						FileOutputStream outData = new FileOutputStream(arqData);
						try {
				   
						// With a chunk size of 1000 and a size of 2500, requests start at offsets
						// 0, 1000 and 2000, and the last one is shrunk to 500 bytes. A size of 0
						// skips the loop and leaves an empty file with res true.
						long chunk = MainMod.FileGet_ChunkSize;
						long inicio = 0;
						// Counts failed chunk requests across the whole download, not per chunk; a
						// failed chunk is requested again at the same offset.
						int tentativas = 0;
						
						res = true;
						while (inicio < tamanho_ficheiro) {
							
							if ((inicio + chunk) > tamanho_ficheiro) {
								chunk = tamanho_ficheiro - inicio;
							}
					   
							String s = WS_FuncoesComuns.GetFileChuk(ficheiro_cliente,inicio,chunk);
						
							if (s.trim().startsWith("exp_")) {
								tentativas++;
								// The fourth failure ends the download and keeps that reply as the
								// error.
								if (tentativas>3) {
									m_lastErrorMsg = s;
									res = false;
									break;
								}
							} else {
								// The offset advances by the requested length, not by the number
								// of decoded bytes written.
								inicio = inicio + chunk;
								byte[] teste = Base64.decode(s);
								outData.write(teste);							
							}
						}
						
						} finally {
							// Closes the file whether the loop completes, breaks or throws.
							outData.close();
						}
						if (!res) return false;
						
						// Reached only after a complete download; asks the service to delete its
						// copy.
						WS_FuncoesComuns.KillFile(ficheiro_cliente);
						
					} catch (Exception e) {
						m_lastErrorMsg = e.getMessage();
						return false;
					}					
					
					try {

						empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						empresa.open();
						transf = new DB_Transf(m_ctx, MainMod.DB_TransfObras);
						transf.open();
						
						// These keep the values of the last Obras row read and stay empty if the
						// download has no Obras rows; the product and cleanup steps below depend
						// on them.
						String UltCodigo="";
						String UltNumeroDoc="";
						String UltAnoDoc="";
						String id;

						String codigo;
						String SyncStatus;
						
						// Obras
						c_orig = transf.Database().rawQuery("Select * from obras", null);
						if (c_orig != null) {
							while (c_orig.moveToNext()) {
								UltCodigo   = c_orig.getString(c_orig.getColumnIndex("Codigo"));
								id          = c_orig.getString(c_orig.getColumnIndex("id"));
								UltNumeroDoc = c_orig.getString(c_orig.getColumnIndex("NumeroDoc"));
								UltAnoDoc   = c_orig.getString(c_orig.getColumnIndex("AnoDoc"));
								
								// For a known id, only Codigo and SyncStatus are refreshed, and
								// only when the incoming Codigo is non-blank; a null SyncStatus is
								// stored as empty.
								if (ExisteID(empresa,id)) {
									codigo    = c_orig.getString(c_orig.getColumnIndex("Codigo"));
			    					SyncStatus = Funcoes.isNulo(c_orig.getString(c_orig.getColumnIndex("SyncStatus")), "").toString();
			    					codigo = Funcoes.isNulo(codigo, "").toString();
			    					if (codigo.trim().length()>0) {
		    							ContentValues v = new ContentValues();
		    							v.put("Codigo", codigo);
		    							v.put("SyncStatus", SyncStatus);
		    							empresa.Update("Obras", v, "id=?", new String[]{id});
			    					}
								} else 
									// Se o código não existe
									if (! ExisteCodigo(empresa, UltCodigo)) {
									
	    							SyncStatus = Funcoes.isNulo(c_orig.getString(c_orig.getColumnIndex("SyncStatus")), "").toString();
	    							ContentValues v = new ContentValues();
	    							v.put("id"         ,c_orig.getString(c_orig.getColumnIndex("id")));
	    							v.put("Codigo"     ,c_orig.getString(c_orig.getColumnIndex("Codigo")));
	    							v.put("NumeroDoc"  ,c_orig.getString(c_orig.getColumnIndex("NumeroDoc")));
	    							v.put("AnoDoc"     ,c_orig.getString(c_orig.getColumnIndex("AnoDoc")));
		    						v.put("Descricao"  ,c_orig.getString(c_orig.getColumnIndex("Descricao")));
		    						v.put("Cliente"    ,c_orig.getString(c_orig.getColumnIndex("Cliente")));
		    						v.put("DesCliente" ,c_orig.getString(c_orig.getColumnIndex("DesCliente")));
		    						v.put("DataInicio" ,c_orig.getString(c_orig.getColumnIndex("DataInicio")));
		    						v.put("Vendedor"   ,c_orig.getString(c_orig.getColumnIndex("Vendedor")));
		    						v.put("TipoObra"   ,c_orig.getString(c_orig.getColumnIndex("TipoObra")));
		    						v.put("Maquina"    ,c_orig.getString(c_orig.getColumnIndex("Maquina")));
		    						v.put("MaquinaAno" ,c_orig.getString(c_orig.getColumnIndex("MaquinaAno")));
		    						v.put("Observacoes",c_orig.getString(c_orig.getColumnIndex("Observacoes")));
	    							v.put("SyncStatus" ,SyncStatus);

	    							empresa.Insert("Obras", v);
								}
								
							}
							c_orig.close();
						}
						
						// MovObras
						c_orig = transf.Database().rawQuery("Select * from movobras", null);
						if (c_orig != null) {
							while (c_orig.moveToNext()) {
								
								// Movements are matched by recid, not by obra id.
								id = c_orig.getString(c_orig.getColumnIndex("recid"));
								if (ExisteMovID(empresa,id)) {
	    							SyncStatus = Funcoes.isNulo(c_orig.getString(c_orig.getColumnIndex("SyncStatus")), "").toString();
	    							ContentValues v = new ContentValues();
	    							// Enviado=1 is set only when the server left SyncStatus blank,
	    							// and that keeps the row out of the next upload query.
	    							if (SyncStatus.trim().length()==0) {
	    								v.put("Enviado", 1);
	    							}
	    							v.put("SyncStatus", SyncStatus);
	    							empresa.Update("MovObras", v, "recid=?", new String[]{id});

								} else {
									// Determina o id da obra a partir do seu código
									String ObraID = GetObraIDFromCodigo(empresa,c_orig.getString(c_orig.getColumnIndex("Obra")));
									if (ObraID.trim().length()>0) {
	    								ContentValues v = new ContentValues();
	    		    					DatabaseUtils.cursorRowToContentValues(c_orig, v);					    		    					
	    		    					v.remove("NumRegisto");		
	    		    					v.remove("id");
	    		    					v.put("id", ObraID);
	    								empresa.Insert("MovObras", v);
									}
								}
							}
							c_orig.close();
						}

						// MovOrcamentoProdutos
						Object[] bind = new Object[]{UltAnoDoc,UltNumeroDoc};
						// Product lines of the last document are replaced: rows with its AnoDoc
						// and NumeroDoc are deleted, then every row from the transfer table is
						// inserted. With no downloaded Obras, empty strings are bound.
						empresa.Database().execSQL("Delete from MovOrcamentoProdutos where AnoDoc=? and NumeroDoc=?", bind);
						
						c_orig = transf.Database().rawQuery("Select * from MovOrcamentoProdutos", null);
						if (c_orig != null) {
							while (c_orig.moveToNext()) {

								// Copy Contents
								ContentValues v = new ContentValues();
								v.put("NumeroDoc" ,c_orig.getString(c_orig.getColumnIndex("NumeroDoc")));
								v.put("AnoDoc"    ,c_orig.getString(c_orig.getColumnIndex("AnoDoc")));
								v.put("Produto"   ,c_orig.getString(c_orig.getColumnIndex("Produto")));
								v.put("Quantidade",c_orig.getDouble(c_orig.getColumnIndex("Quantidade")));
								v.put("CtrlQty"   ,c_orig.getInt(c_orig.getColumnIndex("CtrlQty")));
								empresa.Insert("MovOrcamentoProdutos", v);
							}
							c_orig.close();
						}

						// Faz limpeza de registos em movobras
						c_orig = empresa.Database().rawQuery("Select recid from movobras where enviado=1 and Obra=? ",new String[]{UltCodigo});
						if (c_orig != null) {
							while (c_orig.moveToNext()) {
								
								id = c_orig.getString(c_orig.getColumnIndex("recid"));
								if (! ExisteMovID(transf,id)) {
									empresa.Database().delete("MovObras", "recid=?", new String[]{id});
								}
							}
							c_orig.close();
						}							
						
						empresa.close();
						transf.close();

					} catch (Exception e) {
						// Releases whatever was opened before the failure, because the success
						// path's closes were skipped.
						if (c_orig != null) c_orig.close();
						if (transf != null) transf.close();
						if (empresa != null) empresa.close();
						m_lastErrorMsg = e.getMessage();
						return false;						
					}
				}
				
			} catch (Exception e) {
				// Catches failures of the call itself and of parsing its reply; the nested blocks
				// return directly.
				m_lastErrorMsg = e.getMessage();
				res = false;
			}
			
			return res;
		}
		
		/**
		 * True when at least one local Obras row has this Codigo.
		 */
		private boolean ExisteCodigo(DB_Empresa empresa, String codigo) {
			boolean res = false;
			Cursor c_dest = empresa.Database().rawQuery("Select id from Obras where Codigo=?", new String[]{codigo});
			if (c_dest != null) {
				res = c_dest.moveToFirst();
				c_dest.close();
			}
			return res;
		}

		private boolean ExisteCodigoTemp(DB_Empresa empresa, String codigo) {
			boolean res = false;
			Cursor c_dest = empresa.Database().rawQuery("Select id from Obras where Codigo=?", new String[]{codigo});
			if (c_dest != null) {
				res = c_dest.moveToFirst();
				c_dest.close();
			}
			return res;
		}

		

		/**
		 * True when a local Obras row has this id.
		 */
		private boolean ExisteID(DB_Empresa empresa, String id) {
			boolean res = false;
			Cursor c_dest = empresa.Database().rawQuery("Select numregisto from Obras where id=?", new String[]{id});
			if (c_dest != null) {
				res = c_dest.moveToFirst();
				c_dest.close();
			}
			return res;
		}

		private boolean ExisteMovID(DB_Empresa empresa, String recid) {
			boolean res = false;
			Cursor c_dest = empresa.Database().rawQuery("Select numregisto from MovObras where recid=?", new String[]{recid});
			if (c_dest != null) {
				res = c_dest.moveToFirst();
				c_dest.close();
			}
			return res;
		}

		/**
		 * Overload that looks in the transfer database; the cleanup step uses it.
		 */
		private boolean ExisteMovID(DB_Transf transf, String recid) {
			boolean res = false;
			Cursor c_dest = transf.Database().rawQuery("Select numregisto from MovObras where recid=?", new String[]{recid});
			if (c_dest != null) {
				res = c_dest.moveToFirst();
				c_dest.close();
			}
			return res;
		}

		/**
		 * Returns the id of the first obra with this Codigo, or an empty string when there is
		 * none.
		 */
		private String GetObraIDFromCodigo(DB_Empresa empresa, String codigo) {
			String res = "";
			Cursor c_dest = empresa.Database().rawQuery("Select id from Obras where Codigo=?", new String[]{codigo});
			if (c_dest != null) {
				if (c_dest.moveToFirst()) res = c_dest.getString(c_dest.getColumnIndex("id"));
				c_dest.close();
			}
			return res;
		}
		
    	@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On failure the collected error is passed; on success the error is always an empty
			// string.
			if (!result) {
				if (thisInstance.onFinished != null) {
    	 			thisInstance.onFinished.onFinished(result,m_lastErrorMsg);
    	 		}			
			} else {

				if (thisInstance.onFinished != null) {
					thisInstance.onFinished.onFinished(result,"");
				}
			}

		}


	}
	

	
	/**
	 * First stage: replaces the local transfer database with the one the service returns.
	 */
	private class Get_AUtil_Obras_Sync0 extends AsyncTask<Void, Void,Boolean> {

		public  Get_AUtil_Obras_Sync0() {
			super();
		}
		
		@Override	
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
		
			// Cleared here so an error left from an earlier run is not reported.
			m_lastErrorMsg = "";
			
			String url = MainMod.WS_AUtilService_ServerAddress;
			String METHOD_NAME = "AUtil_Obras_Sync0";
			String NAMESPACE = "http://tempuri.org/";

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo pi;
			pi = new PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);

			// A process-wide setting: it turns off HTTP connection reuse for every later
			// connection in the app.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope1 = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope1.dotNet = true;
			envelope1.setOutputSoapObject(request);

			// Ten-minute timeout in milliseconds.
			HttpTransportSE httpTransport = new HttpTransportSE(url, 600000);

			boolean result = false;

			try {

				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_Obras_Sync0";

				httpTransport.call(SOAP_ACTION, envelope1);
				
				String r = envelope1.getResponse().toString();

				// This check is case-insensitive, and the raw reply becomes the error text.
				if (r.toLowerCase().startsWith("exp_")) {
					m_lastErrorMsg = r;
					return false;
				}

				// The whole reply is one base64 payload, decoded in memory and written over the
				// transfer database file for EnviaObras to fill.
				byte[] teste = Base64.decode(r);

				try {
					File arqData = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_TransfObras);
					FileOutputStream outData = new FileOutputStream(arqData);
					try {
						outData.write(teste);
					} finally {
						outData.close();
					}
				} catch (Exception e) {
					m_lastErrorMsg = e.getMessage();
					return false;
				}
			
				result = true;					
				
			} catch (ConnectException e) {
				// A refused connection gets a fixed message asking the user to check the server
				// connection settings and that the import service is available.
				m_lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				m_lastErrorMsg = e.getMessage();
			}

			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// On success the listener is not called here; EnviaObras reports the final result.
				new EnviaObras().execute();
			} else {
				if (thisInstance.onFinished != null) {
	    	 		thisInstance.onFinished.onFinished(result,m_lastErrorMsg);
	    	 	}
			}

			super.onPostExecute(result);


		}
 
	}
	
}
