/*
 * Checks this device's licence against a remote service in the background, reports the result to a
 * listener, and keeps a heartbeat running while the licence holds. Init starts ConectaSrv. Its
 * onPreExecute shows a progress dialog. Its doInBackground creates the ServiceConnect and calls
 * InitLic with settings read from MainMod. Its onPostExecute turns the returned code into
 * MainMod.LicOK, a message and an isLicOK flag. A positive code starts a Timer that runs IsAlive.
 * LicLogOff stops that timer and sends the logoff, and it needs Init to have run first because
 * srvcnt is only created there.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

public class Licenciamento {

	    /**
	     * onPostExecute calls this on the UI thread, but IsAlive calls it from the Timer's own
	     * thread, so an implementation must not assume it runs on the UI thread.
	     */
	    public interface onConnectStatusListener {
	        public void onConnectStatus(int resultvalue, String message,boolean isLicOk );
	    }

	    private class ConectaSrv extends AsyncTask<Void,Void,Integer>  {
	        private ProgressDialog pgdial ;


	        
			@Override
			protected Integer doInBackground(Void... params) {
				
				int  integer = 0;

				// Stored in the field so onPostExecute (lastErrorMsg), IsAlive and LicLogOff all
				// reuse this same connection.
				srvcnt = new ServiceConnect(m_baseactivity,mctx, MainMod.WS_AUtilService_ServerAddress);
				integer = srvcnt.InitLic(MainMod.WS_AUtilService_SQLServer, MainMod.WS_AUtilService_SQLDataBase,
						MainMod.WS_AUtilService_SQLLogin, MainMod.WS_AUtilService_SQLPassword,
						40999,
						"System.ComponentModel;",
						MainMod.Device_ID);

				return integer;
			}

			@Override
			protected void onPostExecute(Integer integer) {
				super.onPostExecute(integer);

				// Dismissed outside the try block, so the dialog closes whatever code came back.
				pgdial.dismiss();

				try {

					String msg = "";
					// false only when the service could not be reached or an unknown error occurred
					boolean isLicOK = true;

					// Codes such as -2 set MainMod.LicOK false but leave isLicOK true; only 0,
					// -98, -999 and unlisted codes clear isLicOK.
					if (integer == 1) {
						MainMod.LicOK = true;
						isLicOK = true;
					} else if (integer == 0) {
						MainMod.LicOK = false;
						isLicOK = false;
						msg = "O serviço de controle dos terminais não está em funcionamento!";
					} else if (integer == -1) {
						MainMod.LicOK = false;
						msg = "Licença Inválida!";
					} else if (integer == -2) {
						MainMod.LicOK = false;
						msg = "Excedeu o número máximo de postos em simultâneo!";
					} else if (integer == -3) {
						MainMod.LicOK = false;
						msg = "Erro Interno";
					}else if (integer == -4) {
						MainMod.LicOK = false;
						msg = "Não tem licença para esta versão do aplicativo!";
					} else if (integer == -99) {
						MainMod.LicOK = false;
						msg = "Não tem a licença instalada !";
					} else if ((integer == -98) || (integer == -999)) {
						MainMod.LicOK = false;
						isLicOK = false;
						msg = "Não foi possivel contactar o serviço , certifique-se que o equipamento tem o wifi ligado e que o serviço está em funcionamento !";
					} else {
						MainMod.LicOK = false;
						isLicOK = false;
						msg = srvcnt.lastErrorMsg;
					}

					// The first check-in runs at once (delay 0) and then every 10000 ms, until
					// IsAlive or LicLogOff cancels the timer.
					if (integer > 0) // all ok
					{
						tmrRegist = new java.util.Timer();
						tmrRegist.schedule(new IsAlive(), 0, 10000);
					}


					// With no listener set, the result is only visible through MainMod.LicOK.
					if (thisInstance.onConnectStatus != null) {
						thisInstance.onConnectStatus.onConnectStatus(integer, msg, isLicOK);
					}

				}catch (Exception e) { e.printStackTrace(); }
			}

			@Override
			protected void onPreExecute() {

	            pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Ligando ao Serviço ...", true);
				
				super.onPreExecute();
			}
	    	
	    }

	    private onConnectStatusListener onConnectStatus = null;
	    private ServiceConnect srvcnt;
	    private Context mctx = null;
	    private Activity m_baseactivity = null;
	    private String id = "";
	    private Licenciamento thisInstance = null;
	    /**
	     * Null until a positive InitLic result; LicLogOff checks for that.
	     */
	    private Timer tmrRegist;

	    /**
	     * Each run echoes "ola" and checks in when the reply matches. On a mismatch it stops the
	     * task and the timer and reports -1, but only if a listener is set; otherwise it keeps
	     * running. Exceptions are printed and the schedule continues.
	     */
	    private class IsAlive extends TimerTask {
	        @Override
	        public void run() {
	            try {
	                if (srvcnt.isAlive("ola").equals("ola")) {
	                    srvcnt.LicCheckIn(id);
	                    return;
	                } else {
	                    if (thisInstance.onConnectStatus != null) {
	                        boolean isLicOK = false;
	                        this.cancel();
	                        tmrRegist.cancel();
	                        thisInstance.onConnectStatus.onConnectStatus(-1, "O Serviço AndroidImport está OFFLINE !", isLicOK);
	                        return;
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	        }

	        ;
	    }
	    
	    /**
	     * Constructor of this class
	     *
	     * @param appContext   the context used for the progress dialog
	     * @param baseActivity the activity passed to the service connection
	     */
	    public Licenciamento(Context appContext, Activity baseActivity) {
	        mctx = appContext;
	        m_baseactivity = baseActivity;
	    }

	    /**
	     * The listener is read when the task finishes, so set it before calling Init.
	     */
	    public void setOnConnectStatusListener(onConnectStatusListener l) {
	        onConnectStatus = l;
	    }

	    /**
	     * Make the connection with the licensing service
	     */
	    public void Init() {
	        // A new ConectaSrv is built on every call because an AsyncTask instance can be
	        // executed only once.
	        thisInstance = this;
	        final ConectaSrv con = new ConectaSrv();
	        con.execute();
	    }



	    /**
	     * The timer is cancelled first so that no check-in runs after the logoff. The logoff call
	     * runs on its own thread so it does not block the caller.
	     */
	    public void LicLogOff()
	    {
	    	if (tmrRegist != null)
	    	 tmrRegist.cancel();
	    	
			Thread thrLigacaoSocket;
			thrLigacaoSocket = new Thread()
			{
			    public void run()
			    {
			    	srvcnt.LicLogoff(id);
			    }
			};
			thrLigacaoSocket.start();
	    }

}
