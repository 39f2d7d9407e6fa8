/*
 * Runs one product synchronisation off the UI thread as an AsyncTask. It sends the last sync date,
 * warehouse list and SQL connection settings to a SOAP service and polls until the server reports
 * a data file. It then downloads that file in base64 chunks into a local database file and copies
 * its Produtos, TabLotes, ProdutosCodigosBarras and ProdutosInventario rows into the company
 * database, ending with a broadcast on success. Progress and outcome live in public static flags
 * (isRunning, cancel, mLastSyncResult, mLastSyncMsg, insertedRecs) that other code can read;
 * setting cancel stops the polling loop and the per-row copy loops.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CSyncProd  extends AsyncTask<Void, Void, Void> {


	/**
	 * Outcome of the most recent run; written on every exit path of doInBackground and read by
	 * onPostExecute to decide whether to broadcast.
	 */
	public static  boolean 			mLastSyncResult=false;
	/**
	 * Server text after the four-character prefix, an exception message or a fixed connection
	 * hint; left unchanged on paths that do not set it.
	 */
	public static  String 			mLastSyncMsg="";
	private Context 		mctx;

	/**
	 * Set true in onPreExecute and false in onPostExecute, so it stays true for the whole
	 * background run.
	 */
	public static boolean 	isRunning=false;
	/**
	 * Cooperative cancel flag, checked between server polls and after each copied row or inventory
	 * product; it is cleared in onPreExecute, so setting it before execute has no effect.
	 */
	public static boolean 	cancel=false;
	
	private String			mDB_EmpresaName;
	private String			mDBSyncProdutosName;
	private String			mListaArmazens;

	private String 	mLastSync;

	/**
	 * Becomes true as soon as any row is committed or inserted into the company database; it
	 * decides whether MainMod.LastSyncProdutos is advanced.
	 */
	public static boolean insertedRecs=false;
	
	/**
	 * Timestamp taken just before the request is built; later stored as ParamGeral.LastSync and
	 * MainMod.LastSyncProdutos, so it is no later than the moment the server was asked.
	 */
	private GregorianCalendar mLastCalSync;
	
	
	private String		mWS_AUtilService_ServerAddress;
	private String		mWS_AUtilService_SQLServer;
	private String		mWS_AUtilService_SQLLogin;
	private String		mWS_AUtilService_SQLPassword;
	private String		mWS_AUtilService_SQLDataBase;

	public CSyncProd(Context ctx, String LastSync
					,String IP
					,String SQLServer
					,String SQLLogin
					,String SQLPass
					,String SQLBase
					,String ListaArmazens
					,String DBSyncProdutosName
					,String DB_EmpresaName) {
		this.mctx=ctx;
		this.mLastSync=LastSync;
	
		this.mWS_AUtilService_ServerAddress=IP;
		this.mWS_AUtilService_SQLServer=SQLServer;
		this.mWS_AUtilService_SQLLogin=SQLLogin;
		this.mWS_AUtilService_SQLPassword=SQLPass;
		this.mWS_AUtilService_SQLDataBase=SQLBase;

		this.mListaArmazens=ListaArmazens;

		this.mDBSyncProdutosName=DBSyncProdutosName;
		
		this.mDB_EmpresaName=DB_EmpresaName;
		
		
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isRunning=true;
		// Cleared here on the UI thread so a cancel from an earlier run does not stop this one.
		cancel=false;
	}




	@Override
	protected Void doInBackground(Void... params) {
		
		// Reset per run because the field is static and shared with earlier executions.
		insertedRecs=false;

		Log.i("SyncProSrv", "DoInBackground");
		MainMod.RegistaServiceLog(mctx, "SyncProd", "DoInBackground");

		String Method="AUtil_SincronizaDadosPro";
		String NameSpace="http://tempuri.org/";
		String Url=mWS_AUtilService_ServerAddress;


		// Create request
		SoapObject Pedido = new SoapObject(NameSpace, Method);

		// Each PropertyInfo becomes one named parameter of the SOAP call, in the order added.
		PropertyInfo pi  =new PropertyInfo();
		pi.setName("pp");
		pi.setValue("PP_PLACEHOLDER");
		Pedido.addProperty(pi);
		
		pi  =new PropertyInfo();
		pi.setName("sqlServer");
		pi.setValue(mWS_AUtilService_SQLServer);
		Pedido.addProperty(pi);

		pi  =new PropertyInfo();
		pi.setName("dbName");
		pi.setValue(mWS_AUtilService_SQLDataBase);
		Pedido.addProperty(pi);

		pi  =new PropertyInfo();
		pi.setName("uid");
		pi.setValue(mWS_AUtilService_SQLLogin);
		Pedido.addProperty(pi);

		pi  =new PropertyInfo();
		pi.setName("pwd");
		pi.setValue(mWS_AUtilService_SQLPassword);
		Pedido.addProperty(pi);

		pi  =new PropertyInfo();
		pi.setName("lastDateSync");
		pi.setValue(mLastSync);
		Pedido.addProperty(pi);

		mLastCalSync=new GregorianCalendar();

		//***Lista de Armazens
		pi  =new PropertyInfo();
		pi.setName("listaArm");
		pi.setValue(mListaArmazens);
		Pedido.addProperty(pi);
		//Fim Lista de Armazens
		
		pi  =new PropertyInfo();
		pi.setName("deviceID");
		pi.setValue(MainMod.Device_ID);
		Pedido.addProperty(pi);

		// This system property turns off HTTP connection reuse for the whole process, not only for
		// this call.
		System.setProperty("http.keepAlive", "false");
		// Create envelope

		SoapSerializationEnvelope pedidoEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		// The ksoap2 dotNet flag makes the envelope use the element style a .NET service expects.
		pedidoEnvelope.dotNet = true;
		pedidoEnvelope.setOutputSoapObject(Pedido);

		// Create HTTP call object
		HttpTransportSE androidHttpTransport=null;

		try {
			// The timeout of Integer.MAX_VALUE milliseconds means a slow server is never cut off
			// by time.
			androidHttpTransport = new HttpTransportSE(Url, Integer.MAX_VALUE);
		} catch (Exception e) {

			e.printStackTrace();
			mLastSyncResult=false;
			return null;

		}

		try {
			// Invoke web service
			androidHttpTransport.call(NameSpace + "IAndroidImport/" + Method, pedidoEnvelope);
			// Get the response
			String Resposta = pedidoEnvelope.getResponse().toString();

			// The prefix test ignores case; "EXP_msg" and "exp_msg" both fail, and substring(4)
			// keeps "msg" as the message.
			if (Resposta.toLowerCase().startsWith("exp_")) {

				mLastSyncMsg=Resposta.substring(4);

				mLastSyncResult=false;
				MainMod.RegistaServiceLog(mctx, "SyncProd", "LastSyncResult falha \nResponse:" + Resposta);
				return null;

			} else if (Resposta.toLowerCase().startsWith("exi_")) {

				// An "exi_" reply counts as success with nothing to copy, so no file is fetched
				// and ParamGeral is not touched.
				mLastSyncMsg=Resposta.substring(4);

				mLastSyncResult=true;
				MainMod.RegistaServiceLog(mctx, "SyncProd", "LastSyncResult Nada Sync\nResponse:" + Resposta);
				return null;

			} else {


				// Any other reply is treated as a job identifier that is passed to CheckFile.
				String FileResposta;

				// Wait until the server has the file ready
				while (true) {
					
					FileResposta= WS_FuncoesComuns.CheckFile(Resposta);
					// CheckFile's reply drives the loop by length: empty means failure, two or
					// more characters means ready, and exactly one character means wait.
					if (FileResposta.length()==0) {

						mLastSyncResult=false;
						break;
						
					} else if (FileResposta.length()>1) {

						mLastSyncResult=true;
						break;
						
					}

					GregorianCalendar Agora = new GregorianCalendar();
					
					if (cancel) {
						mLastSyncResult=false;
						return null;
					}
					
					// Each wait lasts 20 seconds, and cancel is checked once per wait, so a cancel
					// can take up to 20 seconds to be noticed.
					Thread.sleep(20000);


				}

				MainMod.RegistaServiceLog(mctx, "SyncProd", "LastSyncResult " + String.valueOf(mLastSyncResult) + "\nResponse:" + Resposta);

				if (mLastSyncResult) {
					
					
					
					// The ready reply has the form name|size; for example "p.db|250000" gives
					// FileName "p.db" and a size of 250000 bytes.
					String FileName=FileResposta.substring(0, FileResposta.indexOf("|"));
					long m_FileSize=Funcoes.ParseLong(FileResposta.substring(FileResposta.indexOf("|")+1));
					
					long		m_ChunkOffSet=0;
					long		m_ChunkSize=MainMod.FileGet_ChunkSize;
					long		m_ChunkDimRec=0;
					int 		errors=0;
					byte[] 		rawbytes = null;
					
					String LocalDatabaseFile="//data/data/" + mctx.getPackageName() + "/databases/" + mDBSyncProdutosName;
					File Base = new File(LocalDatabaseFile);
					
					
					if (Base.exists()) {
						Base.delete();
					}

					FileOutputStream fos=new FileOutputStream(Base);

					try {
					// With a size of 250000 and a chunk size of 100000, chunks are requested at
					// offsets 0, 100000 and 200000, and the last one is cut to 50000 by the check
					// below.
					while(m_ChunkOffSet < m_FileSize) {
						
						if ((m_ChunkOffSet + m_ChunkSize) > m_FileSize) {
							m_ChunkSize=m_FileSize-m_ChunkOffSet;
						}
						
						String chuck= WS_FuncoesComuns.GetFileChuk(FileName, m_ChunkOffSet, m_ChunkSize);
						
						// A chunk starting with "exp_" leaves the offset unchanged, so the same
						// range is asked for again on the next pass.
						if (!chuck.trim().startsWith("exp_")) {
							
							m_ChunkOffSet+=m_ChunkSize;
						
							rawbytes = org.kobjects.base64.Base64.decode(chuck);
							fos.write(rawbytes);
							
							m_ChunkDimRec+=rawbytes.length;
							long percentage=100*m_ChunkDimRec/m_FileSize;
							

						} else {
							errors++;
							// The errors counter is never reset after a good chunk, so a fourth
							// failed chunk anywhere in the download aborts the run and deletes the
							// partial file.
							if (errors>3) {
								mLastSyncMsg=Resposta;
								mLastSyncResult=false;
								fos.close();
								Base.delete();
								return null;
							}
						}
						
					}
					} finally {
						fos.close();
					}

					// Apaga o Backup do ficheiro de produtos
					WS_FuncoesComuns.KillFile(FileName);
					MainMod.RegistaServiceLog(mctx, "SyncProd", "Tamanho ficheiro recebido: " + m_FileSize);


					//------------ PROCESSAR DADOS --------
					DB_Transf dbTransf= new DB_Transf(mctx, mDBSyncProdutosName);
					// Rows flow from the downloaded transfer database (dbTransf) into the company
					// database (dbEmpresa).
					DB_Empresa dbEmpresa= new DB_Empresa(mctx, mDB_EmpresaName);

					try {

						
						dbTransf.open();
						try {
							
							// A failure to open the company database is only logged; the copy
							// still goes ahead.
							dbEmpresa.open();
							
						} catch (android.database.SQLException e) {
							
							Log.e("SyncProSrv_DBE", e.getMessage(), e);
							MainMod.RegistaServiceLog(mctx, "SyncProd", "Open DBE " + e.getMessage());
							
						}
						

						String 					Sql;

						ContentValues 		Initialvalues;
						Cursor 					Cursor;

						// Fill Table Produtos

						Sql="Select * from Produtos ";
						Cursor=dbTransf.Database().rawQuery(Sql, null);
						
						while (Cursor.moveToNext()) {

							// Each row gets its own transaction, so one bad row is rolled back and
							// logged while the loop goes on with the next.
							dbEmpresa.Database().beginTransaction();
							
							try {
								
								Initialvalues= new ContentValues();

								DatabaseUtils.cursorRowToContentValues(Cursor, Initialvalues);
								
								// NumRegisto is dropped so that value is never copied from the
								// transfer file into the company row.
								if (Initialvalues.containsKey("NumRegisto")) {
									Initialvalues.remove("NumRegisto");
								}
								
								// Upsert by Codigo: when the update changes zero rows, the same
								// values are inserted as a new row.
								if (dbEmpresa.Database().update("Produtos", Initialvalues, "Codigo=?", new String[] {Cursor.getString(Cursor.getColumnIndex("Codigo"))})==0) {
									
									dbEmpresa.Database().insertOrThrow("Produtos", null, Initialvalues);
									
								}
								
								MainMod.RegistaServiceLog(mctx, "SyncProd", "SyncProd Produto" + Cursor.getString(Cursor.getColumnIndex("Codigo")));
								dbEmpresa.Database().setTransactionSuccessful();
	
								insertedRecs=true;
								
							} catch (Exception e) {
								
								Log.i("SyncProSrv_Pro", e.getMessage(), e);
								MainMod.RegistaServiceLog(mctx, "SyncProd", "SyncProd " + e.getMessage());
								
							} finally{
								
								dbEmpresa.Database().endTransaction();
								
								MainMod.RegistaServiceLog(mctx, "SyncProd", "SyncProd endTransaction");
								
							}

							// The check comes after endTransaction, so the row just handled is
							// already committed or rolled back.
							if (cancel) {
								break;	
							}
							
						}
						
						Cursor.close();
						
						// A cancel during the product copy ends the run here, before TabLotes and
						// the other tables.
						mLastSyncResult=!cancel;
						if (mLastSyncResult) {
						
							// Fill Table Lotes

							Sql="Select * from TabLotes ";
							Cursor=dbTransf.Database().rawQuery(Sql, null);
							
							while (Cursor.moveToNext()) {

								dbEmpresa.Database().beginTransaction();
								
								try {
									
									Initialvalues=new ContentValues();
	
									DatabaseUtils.cursorRowToContentValues(Cursor, Initialvalues);
									
									if (Initialvalues.containsKey("NumRegisto")) {
										Initialvalues.remove("NumRegisto");
									}
	
									// Lots are matched on the pair Produto and Codigo; a pair with
									// no existing row is inserted.
									if (dbEmpresa.Database().update("TabLotes", Initialvalues, "Produto=? and Codigo=?", new String[]{Cursor.getString(Cursor.getColumnIndex("Produto")),Cursor.getString(Cursor.getColumnIndex("Codigo"))})==0) {
										
										dbEmpresa.Database().insertOrThrow("TabLotes", null, Initialvalues);
										
									}
									
									dbEmpresa.Database().setTransactionSuccessful();

									insertedRecs=true;
									
								} catch (Exception e) {
									
									Log.i("SyncProSrv_Lot", e.getMessage(), e);
									
								} finally {
									
									dbEmpresa.Database().endTransaction();
									
								}

								if (cancel) {
									break;	
								}
								
							}
							
							Cursor.close();
						
						} else {
							return null;
						}

						if (!cancel) {

							// Fill Table Codigos Barras

							Sql="Select * from ProdutosCodigosBarras ";
							Cursor=dbTransf.Database().rawQuery(Sql, null);
							
							while (Cursor.moveToNext()) {

								dbEmpresa.Database().beginTransaction();
								
								try {
									
									Initialvalues=new ContentValues();
	
									DatabaseUtils.cursorRowToContentValues(Cursor, Initialvalues);
									
									if (Initialvalues.containsKey("NumRegisto")) {
										Initialvalues.remove("NumRegisto");
									}
	
									// Barcodes are matched on the pair ProdutoBase and
									// CodigoBarras.
									if (dbEmpresa.Database().update("ProdutosCodigosBarras", Initialvalues, "ProdutoBase=? and CodigoBarras=?", new String[]{Cursor.getString(Cursor.getColumnIndex("ProdutoBase")),Cursor.getString(Cursor.getColumnIndex("CodigoBarras"))})==0) {
										
										dbEmpresa.Database().insertOrThrow("ProdutosCodigosBarras", null, Initialvalues);
										
									}
									
									dbEmpresa.Database().setTransactionSuccessful();
	
									insertedRecs=true;
									
								} catch (Exception e) {
									
									Log.i("SyncProSrv_CB", e.getMessage(), e);
									
								} finally {
									
									dbEmpresa.Database().endTransaction();
									
								}

								if (cancel) {
									break;	
								}
								
							}
							
							Cursor.close();
							
						} else {
							mLastSyncResult=false;
							return null;
						}
						
						//Tabela de Inventário
						if (!cancel) {
							
							// The distinct codes are read first and that cursor is closed before
							// the per-code queries run.
							ArrayList<String> aProd=new ArrayList<String>();
							
							Cursor=dbTransf.Database().rawQuery("Select distinct Codigo from ProdutosInventario", null);
							
							while(Cursor.moveToNext()) {
								
								aProd.add(Cursor.getString(Cursor.getColumnIndex("Codigo")));
								
							}
							Cursor.close();
							
							for (int i=0; i<aProd.size(); i++) {
							
								try {
									
									// For each product code, the existing inventory rows are
									// deleted and the rows from the transfer file inserted in one
									// transaction, so inventory is replaced rather than merged.
									dbEmpresa.Database().beginTransaction();
	
									dbEmpresa.Database().delete("ProdutosInventario", "Codigo=?", new String[]{aProd.get(i)});
	
									Cursor=dbTransf.Database().rawQuery("Select * from ProdutosInventario Where Codigo=?", new String[]{aProd.get(i)});
	
									while (Cursor.moveToNext()) {
										
										Initialvalues=new ContentValues();
										
										DatabaseUtils.cursorRowToContentValues(Cursor, Initialvalues);
										
										if (Initialvalues.containsKey("NumRegisto")) {
											Initialvalues.remove("NumRegisto");
										}
	
										dbEmpresa.Database().insertOrThrow("ProdutosInventario", null, Initialvalues);
	
										insertedRecs=true;
	
									}
									
									Cursor.close();
									
									// A break at this point skips setTransactionSuccessful, so
									// endTransaction rolls back that code's delete and inserts.
									if (cancel) {
										break;	
									} else {
										dbEmpresa.Database().setTransactionSuccessful();
									}
								
								} catch (Exception e) {
									
									Log.i("SyncProSrv_In" ,"Prod: + " + aProd.get(i) + "\n" + e.getMessage(), e);
									Cursor.close();
		
								} finally {
										
									dbEmpresa.Database().endTransaction();
										
								}
							
								
							}
							
							if (cancel) {
								
								mLastSyncResult=false;
								return null;
								
							}
							
						} else {
							mLastSyncResult=false;
							return null;
						}
		
						try {
							
							Initialvalues= new ContentValues();
							// The stored LastSync uses the "yyyy-MM-dd HH:mm:ss" form of the time
							// taken before the request; if this update fails it is only logged.
							Initialvalues.put("LastSync",Funcoes.getCalendarDate(mLastCalSync, "yyyy-MM-dd HH:mm:ss") );	
							dbEmpresa.Database().update("ParamGeral", Initialvalues, "", null);
							
						} catch (Exception e) {
							
							Log.e("SyncProd", "Update ParamGeral\n" + e.getMessage(), e);
							
						}
						
					} catch (Exception e) {
						
						Log.e("SynccProd_DB", e.getMessage(), e);
						mLastSyncMsg=e.getMessage();
						mLastSyncResult=false;
						return null;
						
					} finally {
						
						// Both databases are closed and the downloaded file is deleted on every
						// exit from the copy, including the early returns.
						if (dbTransf.Database().isOpen()) dbTransf.close();
						if (dbEmpresa.Database().isOpen()) dbEmpresa.Database().close();

						if (Base.exists()) {
							Base.delete();
						}
					}

					// Set even when row errors or a failed ParamGeral update were caught and only
					// logged above.
					mLastSyncResult=true;
					
				} else {

					mLastSyncResult=false;
					return null;

				}

			}
			
		} catch (ConnectException e) {

			// A refused connection gets this fixed message asking the user to check the server
			// connection settings and whether the import service is available.
			mLastSyncMsg="Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";

			mLastSyncResult=false;
			return null;

		} catch (Exception e) {

			mLastSyncMsg=e.getMessage();

			mLastSyncResult=false;
			return null;

		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// No broadcast is sent after a failure; isRunning is still reset below.
		if (mLastSyncResult) {

			if (insertedRecs) {
				
				MainMod.LastSyncProdutos=mLastCalSync;
				
			}
			
			Log.i("SyncProSrv_", "finish sync");
			Intent intent = new Intent(MainMod.ServiceBroadcast_UpdateParamGeral);
			// CSyncProdReceiver is declared in the manifest: from Android 8 it gets only broadcasts sent to this app.
			intent.setPackage(mctx.getPackageName());
			// DateUpdate is the current time passed through Funcoes.DateAdd with unit "s" and
			// amount -10.
			intent.putExtra("DateUpdate", Funcoes.DateAdd("s", -10, new GregorianCalendar()));
			intent.putExtra("InsertedRecs", insertedRecs);
			this.mctx.sendBroadcast(intent);
		}

		// Cleared only here, so the flag stays true until the result has been handled on the UI
		// thread.
		isRunning=false;

	}

}
