/*
 * Asks for a password and checks it against the one stored for a given user before letting the
 * caller continue. Pressing validate starts validaPassword, which reads the field on the UI
 * thread, then reads and decrypts the user's stored password from UtilConfGeral on a background
 * thread and compares the two. On a match the registered listener is told and the dialog closes;
 * otherwise an alert is shown and the typed text is selected for retyping.
 */
package pt.elsif.autil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Dlg_ValidaPassword extends Dialog {
	private Context mctx;
	private onValidouPasswordListener mValidouListener = null;
	private EditText txtPassword;
	
	private String mUtilSel;
	
	/**
	 * texto appears in lblUtil after a leading newline; UtilSel is the user whose stored password
	 * is read.
	 */
	public Dlg_ValidaPassword(Context context, String UtilSel, String texto) {
		super(context);
		
		mctx = context;
		mUtilSel = UtilSel;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
     	setContentView(R.layout.dlg_password);
     	Funcoes.void_SizeDialog_Perc(mctx, this, 0.8f,1.0f);
     	
     	TextView lblUtil = (TextView)findViewById(R.id.lblUtil);
     	lblUtil.setText("\n" + texto);
     	
     	txtPassword = (EditText)findViewById(R.id.txtPassword);
     	
     	setCancelable(false);
     	
     	Button butValidar = (Button)findViewById(R.id.butValidar);
     	butValidar.setOnClickListener(new Button.OnClickListener
     	(){
 			@Override
 			public void onClick(View v) {
 				// A new task is built for each press, because an AsyncTask instance can be
 				// executed only once.
 				validaPassword ValidaPass = new validaPassword();
        		ValidaPass.execute();
 			}
     	});
     	
     	Button butCancelar = (Button)findViewById(R.id.butCancelar);
     	butCancelar.setOnClickListener(new Button.OnClickListener
     	(){
 			@Override
 			public void onClick(View v) {
 				dismiss();
 			}
     	});
	}
	
	public void setOnValidouPasswordListener(onValidouPasswordListener ValidouListener) {
		mValidouListener = ValidouListener;
	}
	
	private class validaPassword extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pgdialog;
		
		private String mPass = "";
		private boolean mResult = false;
		
		private String mLastErrorMsg = "";
		private boolean mError = false;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The field is read here on the UI thread, before doInBackground starts.
			mPass = txtPassword.getText().toString();
			
	        pgdialog = new ProgressDialog(mctx);
	        
	        pgdialog.setTitle("Aguarde por favor");
	        pgdialog.setMessage("Validando...");
	        pgdialog.setIndeterminate(true);
	        pgdialog.setCancelable(false);
	        pgdialog.show();
		}	
		
		@Override
		protected Void doInBackground(Void... arg0) {
			DB_Empresa dbDados = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			Cursor rsUtil;
			
			try {
				dbDados.open();
				
				rsUtil = dbDados.Database().rawQuery("Select Password from UtilConfGeral Where Utilizador=?", new String[] { mUtilSel });
				
				String PassCript = "";
				// With no row for the user, PassCript stays empty and is still passed to
				// Desencripta_Throw.
				if (rsUtil.moveToNext()) {
					PassCript = rsUtil.getString(rsUtil.getColumnIndex("Password"));
				}
				
				rsUtil.close();
				
				CEncripta oEnc = new CEncripta(mctx);
				String Password = oEnc.Desencripta_Throw(PassCript);
				
				// A decrypted password that is empty or all blanks never matches; otherwise the
				// match is exact and case-sensitive, with no trimming of the typed text.
				if (Password.trim().length() > 0) {
					if (Password.equals(mPass) == true)
						mResult = true;
				}
			}
			catch (Exception e) {
				// Any failure, from opening the database to decryption, leaves mResult false and
				// keeps the message for onPostExecute.
				mError = true;
				mLastErrorMsg = e.getMessage();
				System.out.println(e.getMessage());
			}
			finally {
				if(dbDados.Database().isOpen()) {
		            dbDados.close();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			pgdialog.dismiss();
			
			// A validation error with a message is shown and then treated as invalid
			if (mError == true) {
				if (mLastErrorMsg.trim().length() > 0) {
					Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_SHORT).show();
					mResult = false;
				}
			}
			
			// An error whose message is blank skips the toast but still lands here, because
			// mResult was never set.
			if (mResult == false) {
				Alert oAlert = new Alert(mctx);
    			oAlert.ShowInfoAlert("Atenção", "Password Inválida!", "Ok");
    			txtPassword.selectAll();
			}
			else
        	{
				// With no listener registered, a correct password closes nothing and notifies no
				// one.
				if (mValidouListener != null) {
					mValidouListener.OnValidouPassword(true);
						
					dismiss();
				}
        	}
		}
		
	}
	
	public interface onValidouPasswordListener {
		public void OnValidouPassword(boolean Valido);
	}

}
