/*
 * Background task that shows a progress dialog, then, off the UI thread, asks ServiceConnect to
 * send the local database to the server. It uses connection settings held in MainMod and passes
 * the first execute argument as a string. The dialog is dismissed when the task finishes.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class EnviaLocalDB2SRV extends AsyncTask {

    Context mctx;
    private final ProgressDialog dialog;


    /**
     * The context must be an Activity, since it is cast for the progress dialog here and again for
     * ServiceConnect.
     */
    public EnviaLocalDB2SRV(Context context){
        mctx=context;
        dialog = new ProgressDialog((Activity)mctx);
    }
    @Override
    protected void onPreExecute() {
        this.dialog.setMessage("Enviando Base de Dados Local");
        this.dialog.show();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Requires at least one non-null execute argument; params[0] is read without a check.
        new ServiceConnect((Activity) mctx,mctx,MainMod.WS_AUtilService_ServerAddress).LocalDBToSrv(MainMod.WS_AUtilService_SQLServer,MainMod.WS_AUtilService_SQLDataBase, MainMod.WS_AUtilService_SQLLogin, MainMod.WS_AUtilService_SQLPassword, params[0].toString());
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        this.dialog.dismiss();
    }
}
