/*
 * Runs a background service that periodically asks a SOAP web service whether new events exist
 * and, if so, posts a notification that opens the events screen. On start, LoadDados reads the
 * active configuration row into MainMod statics through refreshConfig. Only when that succeeds and
 * events are enabled does a timer tick every 10 s. Each tick rereads the configuration, throttles
 * through the static lastRunDate and mOnSync, then calls SyncEventos, which uses
 * AUTIL_CheckEventos to exchange the last-checked timestamp with the server. Separately, the
 * static DoSyncEventos merges events and master tables from a downloaded transfer database into
 * the company database and reports whether alerts are due.
 */
package pt.elsif.autil;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.net.ConnectException;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CEventosSync extends Service {
	
	/**
	 * Created only when the configuration loads and USA_Eventos is 1; otherwise it stays null, and
	 * onDestroy swallows the exception its cancel call then throws.
	 */
	private Timer tmrEventos;
	private Context mctx;
	/**
	 * Time of the last completed check, shared by every instance. It is null until the first tick,
	 * and it is not advanced when a check ends in an exp_ error.
	 */
	private static GregorianCalendar lastRunDate;
	/**
	 * Set for the whole of SyncEventos; while it is true, ticks skip syncing.
	 */
	private static boolean mOnSync = false;
	/**
	 * User setting sent to the server as utilaviso; it is reread before each sync.
	 */
	private String mUtilAvisos = "";
	/**
	 * Updated each time refreshConfig finds an active row.
	 */
	private static GregorianCalendar lastRefreshConfig = new GregorianCalendar(); 

	/**
	 * Returns true only when an active configuration row was read. The sync database names are
	 * built from SQLDataBase afterwards, so they must follow refreshConfig. For example, "ABC"
	 * gives "ABC_ProdutosSync.db3" and "ABCEventosSync.db3", the second without an underscore. If
	 * the refresh failed, the names are built from whatever value SQLDataBase already held.
	 */
	public static boolean LoadDados(Context ictx) {
		// SQLCipher native libraries are loaded once per process, guarded by a MainMod flag.
		if (!MainMod.SQLCipherLoadLibs) {
			SQLiteDatabase.loadLibs(ictx);
			MainMod.SQLCipherLoadLibs = true;
		}
		DB_DeviceID deviceid = new DB_DeviceID(ictx);
		deviceid.open();
		deviceid.close();

		boolean inrefreshcfg = refreshConfig(ictx);
		
		MainMod.DBSyncProdutosName = MainMod.WS_AUtilService_SQLDataBase+"_ProdutosSync.db3";
		MainMod.DBSyncEventos      = MainMod.WS_AUtilService_SQLDataBase+"EventosSync.db3";

		return inrefreshcfg;

	}

	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.i("CEventosSync", "onBind");
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Stops further ticks; a tick that is already running still finishes.
			tmrEventos.cancel();
		}catch (Exception ex) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation calls onStart, where all the startup work happens.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		// The application context outlives the service and is used from the timer thread.
		mctx = getApplicationContext();
		Log.i("CEventosSync", "StartService");
		mUtilAvisos = SaveSettings.getStringSetting(mctx, "Menu_Utilizador", "");
		if (LoadDados(mctx)) {
			if (MainMod.USA_Eventos == 1) {
				tmrEventos = new Timer(true);
				// The first run comes after 10 s and then every 10 s; the real sync interval is
				// enforced inside tmrTask.
				tmrEventos.schedule(new tmrTask(),10000,10000);
			}
		}
	}
	
	/**
	 * Copies the first Configura row with activo=1 into MainMod and VibraSounds statics. It
	 * returns true only if such a row exists and every column read succeeds. A column missing from
	 * the table makes getColumnIndex return -1, the read throws, and the fields stay partly
	 * updated. That error is logged and false is returned.
	 */
	private static boolean refreshConfig(Context ictx){
		boolean blret = false;
		DB_Config aconf = new DB_Config(ictx,MainMod.DB_ConfigName);
		try {
			aconf.open();
			Cursor curSource = aconf.Database().rawQuery("Select * from Configura where activo=1", null);
			if (curSource.moveToNext()) {

				MainMod.WS_AUtilService_ServerAddress = curSource.getString(curSource.getColumnIndex("ServerAddress"));
				MainMod.WS_AUtilService_SQLServer = curSource.getString(curSource.getColumnIndex("SQLServer"));
				MainMod.WS_AUtilService_SQLLogin = curSource.getString(curSource.getColumnIndex("SQLLogin"));
				MainMod.WS_AUtilService_SQLPassword = curSource.getString(curSource.getColumnIndex("SQLPassword"));
				MainMod.WS_AUtilService_SQLDataBase = curSource.getString(curSource.getColumnIndex("SQLDatabase"));
				MainMod.LastUserSelected = curSource.getString(curSource.getColumnIndex("LastUserSelected"));

				MainMod.DB_EmpresaName = curSource.getString(curSource.getColumnIndex("FileName"));
				// These two file names are fixed and do not depend on the configuration.
				MainMod.DB_EmpresaNameTempTransf = "WUtilTempTransf.db";
				MainMod.DB_EtiquetasTransfName = "AUtilEtiqTransf.db";
				VibraSounds.TocaSonsAlerta= curSource.getInt(curSource.getColumnIndex("TocaAlertas"));  
				VibraSounds.VibraAlerta = curSource.getInt(curSource.getColumnIndex("VibraAlertas"));
				MainMod.USA_Consultas= curSource.getInt(curSource.getColumnIndex("UsaConsultas"));
				MainMod.USA_Transferencias= curSource.getInt(curSource.getColumnIndex("UsaTransferencias"));
				MainMod.TransferenciasSemExist= curSource.getInt(curSource.getColumnIndex("TransferenciasSemExist"));
				MainMod.USA_Inventario= curSource.getInt(curSource.getColumnIndex("UsaInventario"));
				MainMod.USA_FFornecedores= curSource.getInt(curSource.getColumnIndex("UsaFFornecedores"));
				MainMod.USA_FClientes= curSource.getInt(curSource.getColumnIndex("UsaFClientes"));
				MainMod.USA_Obras=curSource.getInt(curSource.getColumnIndex("UsaObras"));
				MainMod.USA_ContagemExistencias=curSource.getInt(curSource.getColumnIndex("UsaContagemExistencia"));
				MainMod.USA_ImagensProdutos=curSource.getInt(curSource.getColumnIndex("ImagensProdutos"));
				MainMod.USA_DevolveFor=curSource.getInt(curSource.getColumnIndex("UsaDevolveFor"));
				MainMod.TempoSyncObrasMins=curSource.getInt(curSource.getColumnIndex("TempoSyncObrasMin"));
				MainMod.USA_ImpEtiquetas=curSource.getInt(curSource.getColumnIndex("UsaImpEtiquetas"));
				MainMod.EMP_VerLancaRapidoVoltar=curSource.getInt(curSource.getColumnIndex("VerLancaRapidoVoltar"));
				MainMod.WS_AUtilService_SQLServerLIC = curSource.getString(curSource.getColumnIndex("SQLServerLic"));
	 			MainMod.WS_AUtilService_SQLLoginLIC = curSource.getString(curSource.getColumnIndex("SQLLoginLic"));
	 			MainMod.WS_AUtilService_SQLPasswordLIC = curSource.getString(curSource.getColumnIndex("SQLPasswordLic"));
	 			MainMod.PesqProTresNiveis=curSource.getInt(curSource.getColumnIndex("PesqProTresNiveis"));
	 			MainMod.lastVersion=curSource.getString(curSource.getColumnIndex("LastVersion"));
	 			MainMod.UsaQuantCodBarras=curSource.getInt(curSource.getColumnIndex("UsaQuantCodBarras"));
	 			MainMod.NaoLancaLoteAuto=curSource.getInt(curSource.getColumnIndex("NaoLancaLoteAuto"));
	 			MainMod.Conf_ArmazemDef=curSource.getString(curSource.getColumnIndex("ArmazemDef"));
 				MainMod.Conf_LocalizacaoDef=curSource.getString(curSource.getColumnIndex("LocalizacaoDef"));
 				MainMod.Conf_SyncProdutos=curSource.getInt(curSource.getColumnIndex("SyncProdutos"));
 				MainMod.USA_ConsultasOL =curSource.getInt(curSource.getColumnIndex("UsaConsultasOL"));
 				MainMod.USA_FClientesOL =curSource.getInt(curSource.getColumnIndex("UsaFClientesOL"));
 				MainMod.USA_ObrasOL=curSource.getInt(curSource.getColumnIndex("UsaObrasOL"));
 				MainMod.USA_ImpEtiquetasOL=curSource.getInt(curSource.getColumnIndex("UsaImpEtiquetasOL"));
 				MainMod.USA_ConfSepCli=curSource.getInt(curSource.getColumnIndex("UsaConfSepCli"));
 				MainMod.USA_ConfTransfArm=curSource.getInt(curSource.getColumnIndex("UsaConfTransfArm"));
 				MainMod.USA_DevGuiasFor=curSource.getInt(curSource.getColumnIndex("UsaDevGuiasFor"));
 				MainMod.Config_ImportaProdBloq=curSource.getInt(curSource.getColumnIndex("ImportaProdBloq"));
 				MainMod.USA_TransferenciasVend=curSource.getInt(curSource.getColumnIndex("UsaTransferenciasVend"));
 				MainMod.USA_Eventos = curSource.getInt(curSource.getColumnIndex("UsaEventos"));
 				MainMod.Conf_SyncEventos = curSource.getInt(curSource.getColumnIndex("SyncEventos"));
 				
 				// Both agenda lists are read from the current row, so these calls must come before
 				// the cursor is closed.
 				MainMod.lista_agenda_eventos = MainMod.ReadAgenda("Eventos",curSource); 
 				MainMod.lista_agenda_obras = MainMod.ReadAgenda("Obras",curSource); 				
 				
				blret = true;
				lastRefreshConfig = new GregorianCalendar();
			}
			curSource.close();
		} catch (Exception e) {
			Log.e("CEventosSync",e.getMessage(),e);
		}finally{
			// The configuration database is closed on both the success path and the error path.
			aconf.Database().close();
		}
		return blret;

	}
	
	/**
	 * The result from AUTIL_CheckEventos falls into three cases: an exp_ prefix means an error, an
	 * empty string means nothing new, and any other value is a newer server timestamp, which
	 * triggers the notification.
	 */
	private void SyncEventos() {
		mOnSync = true;
		String lastdtevento = AUTIL_CheckEventos();
		if (lastdtevento.toLowerCase().startsWith("exp_")) {
			// on error the last run date is kept, so the check is retried on the next tick
			mOnSync = false;
			return;
		}
		if (lastdtevento.length()>0) {
			Intent it;
			// When the app is running, the notification opens the events screen directly.
			// Otherwise it opens WMenu with the abre_eventos extra.
			if (IsAppRunning.isAppRunning(mctx, "pt.elsif.autil")) {
				it = frmEventos.GetBaseIntent(mctx, true);					
			} else {
				it = new Intent(mctx,WMenu.class);
				Bundle xtra = new Bundle();
				xtra.putBoolean("abre_eventos", true);
				it.putExtras(xtra);
			}
			CNotification.ShowNotification(mctx, it, "AUtil - Eventos","Existem novos eventos\nClique para consultar");
		}
		mOnSync = false;
		// Starts the next interval only after a check that did not fail.
		lastRunDate = new GregorianCalendar(); 			
	}
	
	/**
	 * Picks lastdtcheck from the stored Eventos_Check value, falling back to the newest local
	 * TabEventos.DataSys, and finally to an empty string. It sends that value with the connection
	 * settings and stores any non-empty server reply. It returns an empty string when nothing is
	 * new, the exp_ text on error, or the new server timestamp.
	 */
	private String AUTIL_CheckEventos() {
		String ret = "";
		DB_Empresa mempr=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		Cursor curSource;
		String lastdtcheck = "";
		try {
			mempr.open();
			curSource = mempr.Database().rawQuery("Select LastDataCheck from Eventos_Check", null);
			if (curSource.moveToNext()) {
				lastdtcheck = curSource.getString(curSource.getColumnIndex("LastDataCheck"));
			} else {
				lastdtcheck="";
			}
			curSource.close();
			// An empty stored check falls back to the newest local event time.
			if(lastdtcheck.trim().length()==0) {
				curSource = mempr.Database().rawQuery("Select DataSys from TabEventos Order By DataSys desc Limit 1", null);
				if (curSource.moveToNext()) {
					lastdtcheck = curSource.getString(curSource.getColumnIndex("DataSys"));
				}			
			}
			curSource.close();
		} catch (Exception e) {
			// Local read failures are only logged; the request is still sent with whatever
			// lastdtcheck holds.
			Log.e("LastDtEvento", e.getMessage());
		}
		String httpaddr = MainMod.WS_AUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "AUTIL_CheckEventos");
		PropertyInfo prop = new PropertyInfo();
		prop.setName("pp");
		prop.setValue("PP_CODE_PLACEHOLDER");
		prop.setType(Integer.class);
		request.addProperty(prop);

		prop = new PropertyInfo();
		prop.setName("sqlserver");
		prop.setValue(MainMod.WS_AUtilService_SQLServer);
		prop.setType(String.class);
		request.addProperty(prop);

		prop = new PropertyInfo();
		prop.setName("dbname");
		prop.setValue(MainMod.WS_AUtilService_SQLDataBase);
		prop.setType(String.class);
		request.addProperty(prop);

		prop = new PropertyInfo();
		prop.setName("uid");
		prop.setValue(MainMod.WS_AUtilService_SQLLogin);
		prop.setType(String.class);
		request.addProperty(prop);

		prop = new PropertyInfo();
		prop.setName("pwd");
		prop.setValue(MainMod.WS_AUtilService_SQLPassword);
		prop.setType(String.class);
		request.addProperty(prop);	

		prop = new PropertyInfo();
		prop.setName("utilaviso");
		prop.setValue(mUtilAvisos);
		prop.setType(String.class);
		request.addProperty(prop);	

		prop = new PropertyInfo();
		prop.setName("lastdatacheck");
		prop.setValue(lastdtcheck);
		prop.setType(String.class);
		request.addProperty(prop);		
		
		// With Integer.MAX_VALUE milliseconds, the call effectively waits without limit, and
		// mOnSync stays true while it waits.
		int timeout = Integer.MAX_VALUE;
		// This is a process-wide system property, so it disables HTTP keep-alive for every
		// connection in the app, not only this call.
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Uses .NET-compatible serialization, matching the SOAP action format used in the call
		// below.
		envelope.dotNet=true; 
		envelope.setOutputSoapObject(request);
		HttpTransportSE trans;
		try {
			trans = new HttpTransportSE(httpaddr, timeout);
		}catch(Exception ex) {
			ex.printStackTrace();
			// A transport that cannot be built is reported as nothing new, so SyncEventos still
			// advances lastRunDate.
			return "";
		}
		try {
			trans.call("http://tempuri.org/IAndroidImport/AUTIL_CheckEventos", envelope);
			String resp = envelope.getResponse().toString();
			// The server's minimum-date reply means there are no events; it becomes an empty
			// string, so nothing is stored and no notification is shown.
			if (resp.equals("0001-01-01 00:00:00.000")) {
				resp = "";
			}
			// Error replies from the server pass through unchanged and are not stored.
			if (resp.toLowerCase().startsWith("exp_")) {
				return resp;
			}
			// If the reply T1 equals the lastdtcheck that was sent, the result is an empty string
			// and no notification appears. If the reply is T2, the result is T2.
			ret = resp.equals(lastdtcheck) ? "" : resp;
			Log.i("SyncEventosTime | ret",Funcoes.getCurrentDateTime()+"|"+resp);
			if (resp.length()>0) {
	 			ContentValues cnt = new ContentValues();
	 			cnt.put("LastDataCheck",resp);
	 			// An empty where clause updates every row. Only when no row exists is the first
	 			// one inserted.
	 			if (mempr.Database().update("Eventos_Check", cnt, "",null)==0) {
	 				mempr.Database().insertOrThrow("Eventos_Check", "", cnt);
	 			}					
 			}

		}catch (ConnectException cex) {
			// Both error results carry the exp_ prefix, which SyncEventos tests for.
			ret = "exp_Verifique os parâmetros de Ligação ao servidor "+
					"e se o mesmo tem o serviço de importação disponível.";
		}catch (Exception ex) {
			ret = "exp_" + ex.getMessage();
		}
		return ret;
	}

	
	/**
	 * Imports from the transfer database named DB_Online_Transf+UID into the company database. It
	 * returns true only when pAvisos is set and at least one due, not-yet-notified event exists.
	 * Any exception stops the remaining steps; it is logged and the current value of blret is
	 * returned.
	 */
	public static boolean DoSyncEventos(Context ictx,String UID,boolean pFechaWTransf,String pUtilizador,boolean pAvisos,boolean pAlteraMestres) {
		boolean blret = false;
		DB_Transf mdbdados = new DB_Transf(ictx, MainMod.DB_Online_Transf+UID);
		DB_Empresa dbempr = new DB_Empresa(ictx,MainMod.DB_EmpresaName);
		ContentValues ctr;
		Cursor curSource;
		try {
			mdbdados.open();
			dbempr.open();
			FuncoesDB.ExecStatement(dbempr.Database(),FuncoesDB.getTableScript(ictx, MainMod.DB_Online_Transf+UID, "TabEventos"));
			// The unique index on NumRegOri makes a repeated event fail insertOrThrow below, which
			// sends it to the update branch.
			FuncoesDB.ExecStatement(dbempr.Database(),"CREATE UNIQUE INDEX IX_NumRegOri ON TabEventos (NumRegOri)");
			// Adds the Avisou column that the alert query filters on.
			FuncoesDB.AlterTable(dbempr.Database(),"TabEventos","Avisou","integer null");
			
			curSource = mdbdados.Database().rawQuery("Select * from TabEventos Order By NumRegOri", null);
			while (curSource.moveToNext()) {
				ctr = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(curSource, ctr);
				// The transfer's own row number is not copied; rows are matched by NumRegOri
				// instead.
				ctr.remove("NumRegisto");				
				try {
					// Any insert failure, not only a duplicate NumRegOri, falls through to the
					// update branch.
					dbempr.Database().insertOrThrow("TabEventos", null, ctr);
				}catch (Exception exOri) {
				  // the event already exists locally: update it only when it changed
				  Cursor cr = dbempr.Database().rawQuery("Select * from TabEventos Where NumRegOri=?", new String[] {curSource.getString(curSource.getColumnIndex("NumRegOri"))});
				  boolean blupd = false;
				  if (cr.moveToNext()) {
					  String DataLoc = cr.getString(cr.getColumnIndex("DataSys"));
					  String DataImp = curSource.getString(curSource.getColumnIndex("DataSys"));
					  int NRegistoOri = curSource.getInt(curSource.getColumnIndex("NumRegOri"));
					  
					  if (!DataLoc.equals(DataImp)) {
						  blupd = true;
					  }
					  if (cr.getInt(cr.getColumnIndex("Reduzida")) == 1) {
						   blupd = true;  
					  }
					  // An update is forced whenever the server DataSys differs from the local
					  // one, the local row has Reduzida set to 1, or the caller sets
					  // pAlteraMestres.
					  if (pAlteraMestres) {
						  blupd = true;
					  }
				  }
				  cr.close();
				  cr = null;
				  if (blupd) {
					  dbempr.Database().update("TabEventos", ctr, "NumRegOri=?", new String[] {curSource.getString(curSource.getColumnIndex("NumRegOri"))});					  
				  }
			    }
			}		
			curSource.close();
			curSource = mdbdados.Database().rawQuery("Select DataSys from TabEventos Order By DataSys Desc Limit 1",null);
			if (curSource.moveToNext()) {
				// Holds the newest DataSys from the transfer database; it keeps its old value when
				// that table is empty.
				MainMod.LastSyncEnventos = curSource.getString(curSource.getColumnIndex("DataSys"));				
			}
			curSource.close();				
			if (pAvisos) {
				// Spaces are stripped so the value can be compared as text with
				// DataAviso||HoraAviso. For example, "X Y" becomes "XY".
				String pAgora = Funcoes.getCurrentDateTime().replace(" ", "");
				// An empty UtilizadorAviso matches every user. Otherwise the field is lowercased
				// and searched for "user;". For example, "u1;u2;" with pUtilizador "u2" finds
				// "u2;". pUtilizador itself is not lowercased.
				curSource = dbempr.Database().rawQuery("Select count(NumRegisto) as contagem "+
													   "from TabEventos "+
													   "Where (UtilizadorAviso='' or Instr(lower(UtilizadorAviso),?) > 0) "+
													   "and DataAviso || HoraAviso <=? and Avisou = 0 and Executado='N' and InibirMensagens='N' ", new String[] {
																							pUtilizador+";",
																							pAgora} );
				if (curSource.moveToNext()) {
					blret = curSource.getInt(curSource.getColumnIndex("contagem")) > 0;
				}
				curSource.close();
				if (blret) {
					ctr = new ContentValues();
					ctr.put("Avisou", 1);
					// This filter leaves out the Avisou and InibirMensagens conditions, so every
					// due, unexecuted event for the user is marked, including rows the count
					// skipped.
					dbempr.Database().update("TabEventos",ctr,
							"(UtilizadorAviso='' or Instr(lower(UtilizadorAviso),?) > 0) and DataAviso || HoraAviso <=? and Executado='N'",
							 new String[] {pUtilizador+";",
							pAgora});
				}
				
			}
			// Master tables are copied only when pAlteraMestres is false.
			if (!pAlteraMestres) {
				curSource = mdbdados.Database().rawQuery("Select * from Clientes Order by Codigo", null);
				while (curSource.moveToNext()) {
					ctr = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(curSource, ctr);
					ctr.remove("NumRegisto");
					// Pais is dropped, so an update keeps the local Pais and an insert leaves it
					// unset.
					ctr.remove("Pais");
					// Each row is updated by its key; when no row matches, it is inserted instead.
					if (dbempr.Database().update("Clientes", ctr, "Codigo=?",new String[] {curSource.getString(curSource.getColumnIndex("Codigo"))})==0) {
						dbempr.Database().insertOrThrow("Clientes", null, ctr);
					}
				}
				curSource.close();
				curSource = mdbdados.Database().rawQuery("Select * from ClientesMoradas Order by Codigo", null);
				while (curSource.moveToNext()) {
					ctr = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(curSource, ctr);
					ctr.remove("NumRegisto");
					// Addresses are keyed by the Cliente and Codigo pair.
					if(dbempr.Database().update("ClientesMoradas", ctr, "Cliente=? and Codigo=?",new String[] {curSource.getString(curSource.getColumnIndex("Cliente")),curSource.getString(curSource.getColumnIndex("Codigo"))})==0) {
						dbempr.Database().insertOrThrow("ClientesMoradas", null, ctr);
					}
				}
				curSource.close();
				curSource = mdbdados.Database().rawQuery("Select * from Produtos Order by Codigo", null);
				while (curSource.moveToNext()) {
					ctr = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(curSource, ctr);
					ctr.remove("NumRegisto");
					if(dbempr.Database().update("Produtos", ctr, "Codigo=?",new String[] {curSource.getString(curSource.getColumnIndex("Codigo"))})==0) {
						dbempr.Database().insertOrThrow("Produtos", null, ctr);
					}
				}
				curSource.close();
				curSource = mdbdados.Database().rawQuery("Select * from Fornecedores Order by Codigo", null);
				while (curSource.moveToNext()) {
					ctr = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(curSource, ctr);
					ctr.remove("NumRegisto");
					if(dbempr.Database().update("Fornecedores", ctr, "Codigo=?",new String[] {curSource.getString(curSource.getColumnIndex("Codigo"))})==0) {
						dbempr.Database().insertOrThrow("Fornecedores", null, ctr);
					}
				}
				curSource.close();
			} // !pAlteraMestres
		}catch (Exception ex) {
			Log.e("SyncEventos",ex.getMessage(),ex);
		}finally {
			// The transfer database is always closed. The company database is closed only when
			// pFechaWTransf is true, so a caller can keep it open.
			if (mdbdados.Database().isOpen())
				mdbdados.Database().close();
			if (dbempr.Database().isOpen()&&pFechaWTransf)
				dbempr.Database().close();
		}
		return blret;
	}

	// Periodic check: runs the sync once every Conf_SyncEventos minutes
	private class tmrTask extends TimerTask {

		/**
		 * Each tick rereads the configuration, so interval changes apply without a restart. The
		 * first tick, with lastRunDate still null, may sync at once. After that, with
		 * Conf_SyncEventos at 5, the limit is 300 s, and with 10 s ticks the sync runs on the
		 * first tick at least 300 s after lastRunDate. A Conf_SyncEventos of 0 disables syncing.
		 */
		@Override
		public void run() {
			refreshConfig(mctx);
			// The starting value comes from PodeSincronizar("E"); the interval check below can
			// only turn it off.
			boolean blok = MainMod.PodeSincronizar("E"); 
			if (lastRunDate==null) {
				lastRunDate = new GregorianCalendar();
			} else if (Funcoes.int_DateDiff("s", lastRunDate, new GregorianCalendar())<(MainMod.Conf_SyncEventos*60)) {
			    blok=false;
			}
			if (MainMod.Conf_SyncEventos != 0) {
				if (blok) {
					mUtilAvisos = SaveSettings.getStringSetting(mctx, "Menu_Utilizador", "");
					// Skips the tick while a previous check is still running.
					if (!mOnSync) {
						Log.i("SyncEventosTime",Funcoes.getCurrentDateTime());
						SyncEventos();
					}
				}
			}
		}		
	}
	
}
