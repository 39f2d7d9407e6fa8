/*
 * Shows a non-cancelable dialog for choosing a label model and a client before printing, plus
 * where the first label starts and some print options. The constructor wires the views, restores
 * saved choices from settings and starts LoadCtrls, which reads the Clientes and Etiq tables on a
 * background thread from one of two databases, picked by the online flag, and fills both selectors
 * when it finishes. Pressing print saves some choices back to settings, dismisses the dialog and
 * passes every value to the registered onSelPrintListener. Cancel only dismisses, with no
 * callback.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class Dlg_SelEtiqueta extends Dialog {
	private Context mctx;
	/**
	 * Chooses which database LoadCtrls reads: the transfer database when true, the company
	 * database otherwise.
	 */
	private boolean mOnLine;
	
	/**
	 * Receives the print choices; when none is set, pressing print still saves the settings and
	 * closes the dialog.
	 */
	private onSelPrintListener mSelPrintListener = null;
	
	/**
	 * Both start at 1, are limited to 1 through 20 in the constructor, and are passed unchanged to
	 * the listener.
	 */
	private Inteiro eintPrimEtiqH;
	private Inteiro eintPrimEtiqV;
	
	private Esel eselCliente;
	private Esel eselModeloEtiqueta;
	
	private CheckBox chkImprimeContorno;
	private CheckBox chkImprimeVazio;
	private CheckBox chkRodaEtiqu;
	private LinearLayout loRodaEtiq;
	
	/**
	 * show_primetiq false hides the first-label row, show_imprimevazio false hides the empty-print
	 * box, and only Modo 4 reveals the rotation row.
	 */
	public Dlg_SelEtiqueta(Context context, boolean online, boolean show_primetiq, boolean show_imprimevazio, int Modo) {
		super(context);
		
		mctx = context;
		mOnLine = online;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_seletiqueta);
		Funcoes.void_SizeDialog_Perc(mctx, this, 0.8f,1.0f);
			
		eintPrimEtiqV = (Inteiro) findViewById(R.id.eintPrimEtiqV);
		eintPrimEtiqV.setMinimo(1);
		eintPrimEtiqV.setMaximo(20);
		eintPrimEtiqV.setValor(1);
		
		eintPrimEtiqH = (Inteiro) findViewById(R.id.eintPrimEtiqH);
		eintPrimEtiqH.setMinimo(1);
		eintPrimEtiqH.setMaximo(20);
		eintPrimEtiqH.setValor(1);
		
		if (show_primetiq == false) {
			LinearLayout loPrimEtiq = (LinearLayout) findViewById(R.id.loPrimEtiq);
			loPrimEtiq.setVisibility(View.GONE);
		}
		
		chkImprimeContorno = (CheckBox) findViewById(R.id.chkImprimeContorno);
		chkImprimeVazio = (CheckBox) findViewById(R.id.chkImprimeVazio);
		if (show_imprimevazio == false)
			chkImprimeVazio.setVisibility(View.GONE);
		
		// Only a saved value of 1 ticks the outline box; any other value keeps the layout's
		// initial state.
		int iImprimeContorno = Funcoes.GetSettings_Int(mctx, "ImprimeContorno");
		if (iImprimeContorno == 1)
			chkImprimeContorno.setChecked(true);
		
		loRodaEtiq = (LinearLayout) findViewById(R.id.loRodaEtiq);
		chkRodaEtiqu = (CheckBox) findViewById(R.id.chkRodaEtiq);
		
		if (Modo == 4) {
			loRodaEtiq.setVisibility(View.VISIBLE);
			
			// With no stored value the default 0 applies, so the box starts unticked.
			int iRodaEtiq = Funcoes.GetSettings_Int(mctx, "RodaEtiq", 0);
			if (iRodaEtiq == 1)
				chkRodaEtiqu.setChecked(true);
			else
				chkRodaEtiqu.setChecked(false);
		}
		
		eselCliente = (Esel) findViewById(R.id.eselCliCalculos);
		eselModeloEtiqueta = (Esel) findViewById(R.id.eselModeloEtiqueta);
		
		// Back-press and outside touches cannot close it, so it closes only through the two
		// buttons.
		setCancelable(false);
		
		Button butImprimir = (Button)findViewById(R.id.butImprimir);
    	butImprimir.setOnClickListener(new Button.OnClickListener
    	(){
			@Override
			public void onClick(View v) {
				int intImprimeContorno = 0;
				
				if (chkImprimeContorno.isChecked())
					intImprimeContorno = 1;
				
				// These are written before dismissing, so the next dialog opens with the same
				// outline and model choices; ImprimeVazio is passed on but not stored.
				Funcoes.SaveSetting_Int(mctx, "ImprimeContorno", intImprimeContorno);
				Funcoes.SaveSetting_String(mctx, "ModeloEtiq", eselModeloEtiqueta.GetChave());
				
				int intRodaEtiq = 0;
				
				if (chkRodaEtiqu.isChecked())
					intRodaEtiq = 1;
				
				// The rotation setting is stored only when its row is visible (mode 4), so other
				// modes keep the stored value; the listener still gets the checkbox state either
				// way.
				if (loRodaEtiq.getVisibility() == View.VISIBLE)
					Funcoes.SaveSetting_Int(mctx, "RodaEtiq", intRodaEtiq);
				
				int intImprimeVazio = 0;
				
				if (chkImprimeVazio.isChecked())
					intImprimeVazio = 1;
				
				// Dismissing first means the listener runs after this dialog is gone.
				Dlg_SelEtiqueta.this.dismiss();
				
				if (mSelPrintListener != null) {
					// confirmado is always true here, because the cancel button never calls the
					// listener.
					mSelPrintListener.onSelPrint(true, eselModeloEtiqueta.GetChave(), eselCliente.GetChave(), eintPrimEtiqH.getValor(), eintPrimEtiqV.getValor(), intImprimeContorno, intImprimeVazio, intRodaEtiq);
				}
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
		
		// Loading starts only after every view is found, because onPostExecute fills eselCliente
		// and eselModeloEtiqueta.
		LoadCtrls LoadCtrls = new LoadCtrls();
		LoadCtrls.execute();
    	
	}
	
	/**
	 * If reading the cursors throws, mResult stays false and both selectors are left unfilled.
	 */
	private class LoadCtrls extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pgdialog;
		
		private boolean mResult = false;
		private StringBuilder mListaCli;
		private StringBuilder mListaEtiq;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
	        
	        // The progress dialog cannot be cancelled and is closed in onPostExecute whether
	        // loading succeeded or not.
	        pgdialog = new ProgressDialog(mctx);
	        
	        pgdialog.setTitle("Aguarde por favor");
	        pgdialog.setMessage("Carregando...");
	        pgdialog.setIndeterminate(true);
	        pgdialog.setCancelable(false);
	        pgdialog.show();
		}	
		
		@Override
		protected Void doInBackground(Void... arg0) {
			DB_Empresa dbDados = null;
			DB_Transf dbTransf = null;
			
			Cursor rsLista;
			Cursor rsListaEtiq;
			
			mListaCli = new StringBuilder();
			mListaEtiq = new StringBuilder();

			// Both branches run the same two queries; only the database differs.
			if (mOnLine == false) {
				dbDados = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				dbDados.open();
				
				rsLista = dbDados.Database().rawQuery("Select Codigo, Descricao from Clientes Order By Codigo", null);
				rsListaEtiq = dbDados.Database().rawQuery("Select Codigo, Descricao from Etiq Order By Codigo", null);
			}
			else {
				dbTransf = new DB_Transf(mctx, MainMod.DB_EtiquetasTransfName);
				dbTransf.open();
				
				rsLista = dbTransf.Database().rawQuery("Select Codigo, Descricao from Clientes Order By Codigo", null);
				rsListaEtiq = dbTransf.Database().rawQuery("Select Codigo, Descricao from Etiq Order By Codigo", null);
			}
			
			try {
				// Each row adds the code, a field separator, then "code - description", then a
				// record separator; code C01 with description Loja adds C01, Esel_SepField, "C01 -
				// Loja", Esel_SepReg.
				while (rsLista.moveToNext()) {
					mListaCli.append(rsLista.getString(rsLista.getColumnIndex("Codigo")));
					mListaCli.append(MainMod.Esel_SepField);
					mListaCli.append(rsLista.getString(rsLista.getColumnIndex("Codigo")));
					mListaCli.append(" - ");
					mListaCli.append(rsLista.getString(rsLista.getColumnIndex("Descricao")));
					mListaCli.append(MainMod.Esel_SepReg);
				}
				
				rsLista.close();
				
				while (rsListaEtiq.moveToNext()) {
					mListaEtiq.append(rsListaEtiq.getString(rsListaEtiq.getColumnIndex("Codigo")));
					mListaEtiq.append(MainMod.Esel_SepField);
					mListaEtiq.append(rsListaEtiq.getString(rsListaEtiq.getColumnIndex("Codigo")));
					mListaEtiq.append(" - ");
					mListaEtiq.append(rsListaEtiq.getString(rsListaEtiq.getColumnIndex("Descricao")));
					mListaEtiq.append(MainMod.Esel_SepReg);
				}
				
				rsListaEtiq.close();
				
				mResult = true;
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
			finally {
				// Only the handle for the branch that ran is non-null, and it is closed only if it
				// is still open.
				if (dbDados != null && dbDados.Database().isOpen()) {
		            dbDados.close();
				}
				
				if (dbTransf != null && dbTransf.Database().isOpen()) {
					dbTransf.close();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			pgdialog.dismiss();
			
			// On failure both selectors stay as they were.
			if (mResult == true) {
				eselCliente.SetLista(mListaCli.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
				eselModeloEtiqueta.SetLista(mListaEtiq.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
				// The saved model key is applied after SetLista, so the list it refers to is
				// already loaded.
				eselModeloEtiqueta.SetChave(Funcoes.GetSettings_String(mctx, "ModeloEtiq"));
			}
		}
		
	}
	
	/**
	 * Must be set before print is pressed for the choices to be delivered.
	 */
	public void setonSelPrintListenerListener(onSelPrintListener SelPrintListener) {
		mSelPrintListener = SelPrintListener;
	}
	
	public interface onSelPrintListener {
		public void onSelPrint(boolean confirmado, String Modelo, String Cliente, 
				int PrimEtiqH, int PrimEtiqV, int ImprimeContorno, int ImprimeVazio, int RodaEtiq);
	}
	
}
