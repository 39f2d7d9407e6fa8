/*
 * Waits 250 ms on a background thread, then on the UI thread passes the stored context and
 * EditText to MainMod.FechaTeclado.
 */
package pt.elsif.autil;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;

public class HideTecladoAsync extends AsyncTask<Void, Void, Void>{

	private Context mctx;
	private EditText mTarget;
	
	public HideTecladoAsync(Context ctx, EditText target) {
		mctx = ctx;
		mTarget = target;
	}
		
	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		EditText tm = mTarget;
		MainMod.FechaTeclado(mctx, tm);
	}
}
