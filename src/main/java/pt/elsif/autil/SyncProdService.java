/*
 * Runs product synchronisation on a timer inside a started, unbound service. A caller builds the
 * start Intent with getBaseIntent. onStartCommand copies the extras into fields and into MainMod
 * static state, then schedules a daemon timer. On each tick the timer starts a new CSyncProd,
 * unless CSyncProd.isRunning is set. onDestroy cancels the timer and raises CSyncProd's static
 * cancel flag if a sync is in progress.
 */
package pt.elsif.autil;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class SyncProdService extends Service {
   
   private Timer tmrSyncProdutos;
   private int mConf_SyncProdutos = 0;
   private String mWS_AUtilService_ServerAddress = "";
   private String mWS_AUtilService_SQLServer = "";
   private String mWS_AUtilService_SQLLogin = "";
   private String mWS_AUtilService_SQLPassword = "";
   private String mWS_AUtilService_SQLDataBase = "";
   private String mListaArmazens = "";
   private String mDBSyncProdutosName = "";
   private String mDB_EmpresaName = "";
   private Context mctx;
   
   @Override
   public void onCreate() {
      super.onCreate();
   }
   
   /**
    * Packs every setting under the keys that onStartCommand reads back, so the two methods must
    * stay in step. The database-name key ends with a space in both places. LastSyncProdutos
    * travels as a Serializable extra.
    */
   public static Intent getBaseIntent(Context ctx, int Conf_SyncProdutos,
         String WS_AUtilService_ServerAddress, String WS_AUtilService_SQLServer,
         String WS_AUtilService_SQLLogin, String WS_AUtilService_SQLPassword,
         String WS_AUtilService_SQLDataBase , String ListaArmazens, String DBSyncProdutosName, String DB_EmpresaName,
         String Device_ID, GregorianCalendar LastSyncProdutos){
      Intent out = new Intent(ctx, SyncProdService.class);
      out.putExtra("mConf_SyncProdutos", Conf_SyncProdutos);
      out.putExtra("mWS_AUtilService_ServerAddress", WS_AUtilService_ServerAddress);
      out.putExtra("mWS_AUtilService_SQLServer", WS_AUtilService_SQLServer);
      out.putExtra("mWS_AUtilService_SQLLogin", WS_AUtilService_SQLLogin);
      out.putExtra("mWS_AUtilService_SQLPassword", WS_AUtilService_SQLPassword);
      out.putExtra("mWS_AUtilService_SQLDataBase ", WS_AUtilService_SQLDataBase );
      out.putExtra("mListaArmazens", ListaArmazens);
      out.putExtra("mDBSyncProdutosName", DBSyncProdutosName);
      out.putExtra("mDB_EmpresaName", DB_EmpresaName);
      out.putExtra("mDevice_ID", Device_ID);
      out.putExtra("mLastSync", LastSyncProdutos);
      
      return out;
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      mctx = getApplicationContext();

      // SQLCipher's native libraries are loaded once per process; MainMod.SQLCipherLoadLibs
      // records that they are loaded.
      if (!MainMod.SQLCipherLoadLibs) {
         SQLiteDatabase.loadLibs(mctx);
         MainMod.SQLCipherLoadLibs  = true;
      }
      
      Bundle extras = intent == null ? null : intent.getExtras();
      // The default onStartCommand returns START_STICKY, so the system may restart the service
      // with a null intent. That path schedules no timer.
      if (extras == null)
         return super.onStartCommand(intent, flags, startId);
      
      mConf_SyncProdutos = extras.getInt("mConf_SyncProdutos"); 
      mWS_AUtilService_ServerAddress = extras.getString("mWS_AUtilService_ServerAddress");
      mWS_AUtilService_SQLServer = extras.getString("mWS_AUtilService_SQLServer");
      mWS_AUtilService_SQLLogin = extras.getString("mWS_AUtilService_SQLLogin");
      mWS_AUtilService_SQLPassword = extras.getString("mWS_AUtilService_SQLPassword");
      mWS_AUtilService_SQLDataBase = extras.getString("mWS_AUtilService_SQLDataBase ");
      mListaArmazens = extras.getString("mListaArmazens");
      mDBSyncProdutosName = extras.getString("mDBSyncProdutosName");
      mDB_EmpresaName = extras.getString("mDB_EmpresaName");
      
      // Publishes the server address, device id and last-sync date to MainMod, where the timer
      // task reads LastSyncProdutos on each tick.
      MainMod.WS_AUtilService_ServerAddress = mWS_AUtilService_ServerAddress;
      
      MainMod.Device_ID = extras.getString("mDevice_ID");
      MainMod.LastSyncProdutos = (GregorianCalendar) extras.getSerializable("mLastSync");
      
      // Sync interval in milliseconds (setting is in minutes)
      int aConf_SyncProdutos = (mConf_SyncProdutos * 1000) * 60; 
      
      MainMod.RegistaServiceLog(mctx, "SyncProd", "Conf_SyncProdutos "+ String.valueOf(mConf_SyncProdutos));
      
      // A zero or negative setting schedules nothing. A setting of 5, for example, repeats every
      // 300000 ms.
      if(mConf_SyncProdutos> 0){
         // A daemon timer does not keep the process alive. The first run comes 15 s after start.
         tmrSyncProdutos = new Timer(true);
         tmrSyncProdutos.schedule(new TimerTask(){
            @Override
            public void run() {
               // A tick is skipped while CSyncProd.isRunning is set, and the next one checks
               // again.
               if(!CSyncProd.isRunning){
                  Log.i("SyncProSrv_Start", "Timer_Run");
                  MainMod.RegistaServiceLog(mctx, "SyncProd", "SyncProSrv_Start");
                  String lastSync = Funcoes.getCalendarDate(MainMod.LastSyncProdutos);
                  // Replaces the space between date and time with T, turning the "date time" text
                  // into the date-T-time form.
                  lastSync = lastSync.replace(" ", "T");
                  new CSyncProd(mctx, lastSync, mWS_AUtilService_ServerAddress ,mWS_AUtilService_SQLServer, mWS_AUtilService_SQLLogin,
                        mWS_AUtilService_SQLPassword, mWS_AUtilService_SQLDataBase,
                        mListaArmazens, mDBSyncProdutosName, mDB_EmpresaName).execute();
               }
            }
         }, 15000, aConf_SyncProdutos);
      }
   
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      Log.i("SyncProSrv", "onDestroy");
      try {
         // Cancelling the timer stops further ticks. It does not stop a CSyncProd that has already
         // started.
         if(tmrSyncProdutos != null)
            tmrSyncProdutos.cancel();
      } catch (Exception e) {
         Log.e("SyncProSrv", e.getMessage(), e);
      }
      
      try {
         if(CSyncProd.isRunning){
            // Only sets the static flag and returns; onDestroy does not wait for the running sync
            // to stop.
            CSyncProd.cancel = true;
         }
      } catch (Exception e) {
         Log.e("SyncProSrv", e.getMessage(), e);
      }
   }
   
   @Override
   public IBinder onBind(Intent arg0) {
      // Returning null means clients cannot bind to the service; it can only be started.
      return null;
   }

}
