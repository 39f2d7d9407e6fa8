/*
 * Lists open warehouse transfer groups from the online transfer database and lets the user open
 * one for checking, either by tapping a row or by scanning a barcode of the form "TRA" plus the
 * group code. Filter buttons open lookup dialogs that set the user, origin warehouse or group
 * filter, and every search first makes sure the lookup tables are recent enough, then reloads the
 * list in an AsyncTask. Opening a group first takes a lock on it; while the checking screen is
 * open, a timer renews that lock every five seconds. When that screen returns, the timer stops and
 * the list is reloaded with a forced table refresh.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class frmConferenciaTransfArm_1_SelDoc extends Activity 
{
	/**
	 * Chooses between the tablet and phone layouts in onCreate.
	 */
	private boolean bigscr = false;
	private Button butSelUtilizador, butSelArmazemOri, butSelAgrupamento, butPesquisar, butResetFiltros;
	private EditText txtSelAgrupamento;
	private ListView lvwTransfPendentes;
	private String mTextoUtilizadorDefault = "Clique para selecionar utilizador";
	private String mTextoArmazemDefault = "Clique para selecionar armazém";
	private String mUtilizador = "", mArmazemOri = "";
	/**
	 * Barcodes queued here are fed one at a time to the scanner simulation by the reset button.
	 */
	private ArrayList<String> mCodigosTeste = new ArrayList<String>();
	private ZebraScanner mZebraScanner;
	private ArrayList<RecTranf> mRecs = new ArrayList<RecTranf>();
	private TransfPendentesAdapter mAdapter = null;
	private Context mctx;
	private Timer tmrLockCheckIn;
	/**
	 * Group code of the transfer most recently opened; the check-in timer reuses it on each tick.
	 */
	private String mChaveProcesso = "";
	/**
	 * Time of the last table import; SetImportaTab compares its age in seconds with
	 * MainMod.OL_SegundosValidade to decide whether to import again.
	 */
	private GregorianCalendar dtUpdate;
	
	public frmConferenciaTransfArm_1_SelDoc() {
		
	}

	/**
	 * The bundle is empty; the screen takes no parameters.
	 */
	public static Intent GetBaseIntent(Context context){
		Intent it = new Intent(context, frmConferenciaTransfArm_1_SelDoc.class);
    	Bundle b = new Bundle();
    	it.putExtras(b);
    	return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bigscr = Funcoes.IsBigDisplay(this);
		
		// Backdated by 15 minutes (900 seconds), so the first SetImportaTab imports the tables
		// unless the validity window is longer than 900 seconds.
		dtUpdate = new GregorianCalendar();
		dtUpdate.add(Calendar.MINUTE,-15);
		
		if (bigscr){
			setContentView(R.layout.frmconferenciatransfarm_1_seldoc_tab);
		}else{
			setContentView(R.layout.frmconferenciatransfarm_1_seldoc);
		}

		mctx = this;
		
		setTitle("Conferência Trf. Armazéns");
		
		butSelUtilizador = (Button) findViewById(R.id.butSelUtilizador);
		butSelArmazemOri= (Button) findViewById(R.id.butSelArmazemOri);
		butSelAgrupamento= (Button) findViewById(R.id.butSelAgrupamento);
		butPesquisar = (Button) findViewById(R.id.butPesquisar);
		butResetFiltros = (Button) findViewById(R.id.butResetFiltros);
		txtSelAgrupamento = (EditText) findViewById(R.id.txtSelAgrupamento);
		
		lvwTransfPendentes = (ListView) findViewById(R.id.lvwTransfPendentes);
		
		lvwTransfPendentes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The list position indexes mRecs directly, because the adapter builds its rows
				// from mRecs in the same order.
				RecTranf rc = mRecs.get(pos);
				showConferenciaTransfArm(rc.ArmazemOrigem, rc.Agrupamento);
			}
		});
		
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetImportaTab("");
			}
		});
		
		
		butResetFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If queued barcodes remain, the first one is passed to the scanner as if it had
				// been read, then removed, so each click uses the next one.
				if (mCodigosTeste.size() > 0){
					mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
					mCodigosTeste.remove(0);
				}

				butSelUtilizador.setText(mTextoUtilizadorDefault);
				butSelArmazemOri.setText(mTextoArmazemDefault);
				txtSelAgrupamento.setText("");
				
				mUtilizador = "";
				mArmazemOri = "";
				
				// An empty option means no lookup dialog: only the list is reloaded, now with no
				// filters.
				SetImportaTab("");
			}
		});
		
		butSelUtilizador.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetImportaTab("pesqutilizador");
			}
		});
		
		butSelArmazemOri.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetImportaTab("pesqarmazemori");
			}
		});
		
		txtSelAgrupamento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					txtSelAgrupamento.selectAll();
				}
			}
		});
		
		txtSelAgrupamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Selects the whole text only when the cursor sits at the start and the text is
				// longer than one character; for example, "7" is left as is, while "72" is fully
				// selected.
				if (txtSelAgrupamento.getSelectionEnd() == 0){
					if (txtSelAgrupamento.getText().length() > 1){
						txtSelAgrupamento.selectAll();
					}
				}
			}
		});
		
		
		butSelAgrupamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetImportaTab("pesqagrupamento");
			}
		});
		
		
		
		
		
		//Aciona o scanner
		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
			@Override
			public void ScanReceived(String barcode, ArrayList<byte[]> arrByteValues) {
				// Barcodes that do not start with "TRA" are ignored without a message.
				if (barcode.startsWith("TRA") == true){
					for (int c = 0; c < mRecs.size();c++){
						// Only the groups in the current list are searched; for example, "TRA123"
						// opens the record whose group is "123", even when it is hidden by the
						// active filters.
						if (barcode.equals("TRA" + mRecs.get(c).Agrupamento)){
							showConferenciaTransfArm(mRecs.get(c).ArmazemOrigem, mRecs.get(c).Agrupamento);
							return;						
						}
					}

					//Caso chegue aqui
					Toast.makeText(mctx, "Documento não encontrado", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		// Starts receiving scans before the first list load.
		mZebraScanner.RegisterReceiver();
		
		SetImportaTab("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Backdating again forces the next SetImportaTab to import fresh tables, so the list shows
		// the state after the checking screen closes.
		dtUpdate = new GregorianCalendar();
		dtUpdate.add(Calendar.MINUTE,-15);
		
		if (requestCode == MainMod.FRMCONFERENCIATRANSFARM_2_INS){
			if (tmrLockCheckIn != null){
				// Stops renewing the lock once the checking screen has returned.
				tmrLockCheckIn.cancel();
			}
			
			SetImportaTab("");
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		mZebraScanner.UnregisterReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mZebraScanner.RegisterReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is cancelled here as well, so lock check-ins stop when the activity is
		// destroyed while a group is open.
		mZebraScanner.UnregisterReceiver();
		if (tmrLockCheckIn != null){
			tmrLockCheckIn.cancel();
		}
	}
	
	/*********************************************************************************
	 ************************ Verificar se está em bloqueio **************************
	 ********************************************************************************* */
	private void showConferenciaTransfArm(final String armOri, final String Agrupamento) {
		// Stored before the lock request, so TimerExec checks in with this group's key.
		mChaveProcesso = Agrupamento;
		
		OL_LockUnlockProcesso olb = new OL_LockUnlockProcesso(mctx, "TRA", mChaveProcesso, false);
    	olb.setonLockUnlockCompletedListener(new WS_FuncoesComuns.onLockUnlockCompletedListener() {
			@Override
			public void onLockUnlockCompleted(boolean success, String msg) {
				if (success){
                	//Dispara o timer que irá fazer o checkin
					if (tmrLockCheckIn != null){
						// Cancels any earlier timer, so only one check-in loop runs at a time.
						tmrLockCheckIn.cancel();
					}
					// A daemon timer: first run after 100 ms, then every 5000 ms until it is
					// cancelled.
					tmrLockCheckIn = new Timer(true);
					tmrLockCheckIn.schedule(new TimerTask() {
						@Override
						public void run() {
							TimerExec();
						}
					}, 100, 5000);
                	
                	//Dispara a tela de conferencia
                	 Intent it = frmConferenciaTransfArm_2_Ins.GetBaseIntent(mctx, armOri, Agrupamento);
					 startActivityForResult(it, MainMod.FRMCONFERENCIATRANSFARM_2_INS);

				}else{
					// Lock refused: the checking screen is not opened and no timer is started.
					Alert alert = new Alert(mctx);
		            alert.ShowInfoAlert("Atenção", "A transferência indicada encontra-se em conferência por outro utilizador!", "Ok");
				}			
			}
		});
		olb.execute();
	}
	
	/**
	 * Renews the lock on the group in mChaveProcesso; the result is only logged, and a failed
	 * check-in does not close the checking screen.
	 */
	private void TimerExec(){
		final OL_LockUnlockProcesso_CheckIn mchk = new OL_LockUnlockProcesso_CheckIn(mctx, "TRA", mChaveProcesso); 
	    	mchk.setonLockUnlockCompletedListener(new WS_FuncoesComuns.onLockUnlockCompletedListener() {
				@Override
				public void onLockUnlockCompleted(boolean success, String msg) {
					if (success == false){
		    			Log.i("LockProc", "Timer CheckIn(1) Not OK ");
		    		}else{
		    			Log.i("LockProc", "Timer CheckIn(1) OK ");
		    		}
				}
			});
	    	mchk.execute();	
	}
	

	/*****************************************************************************************
	 ***************************** Buscar e importar a tab de pesquisa ********************
	 ***************************************************************************************** */	
	private void SetImportaTab(final String opcao) {
    	
		//Importa a Tab
    	if (Funcoes.int_DateDiff("s", dtUpdate, new GregorianCalendar()) < MainMod.OL_SegundosValidade){
    		// Tables are recent enough: goes straight to the list or dialog with no import.
    		DepoisGetTabelas(true,"",opcao);
    		return;
    	}
    	
    	OL_GetTabelasLista tlb = new OL_GetTabelasLista(mctx, "conferenciatransfarm_1");
		tlb.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			@Override
			public void onFinished(boolean success, String msg) {
				// The import time is reset whether or not the import succeeds.
				dtUpdate = new GregorianCalendar();
				
				if (success == false){
					// On failure the time is pushed back by the full validity window, so the next
					// call imports again; for example, with a 60-second window the age is already
					// 60 s, which is not below 60.
					dtUpdate.add(Calendar.SECOND,(MainMod.OL_SegundosValidade * -1));
				}
				DepoisGetTabelas(success, msg,opcao);
			}
		});
		tlb.doWork();
    }
	
    /**
     * After a failed import it only shows the error; otherwise an empty option reloads the list,
     * and a named option opens the matching lookup dialog. In every case the keyboard is then
     * hidden.
     */
    private void DepoisGetTabelas(boolean success, String msg, final String opcao) {
    	if (success == false){
    		Alert alert = new Alert(mctx);
			alert.ShowInfoAlert("Falha ao importar os dados", msg, "Ok");
		}else{
    		Dlg_PesqTabelas mDlg = null;

    		if (opcao.trim().length() == 0){
    			//Buscar os agrupamentos
    			final LoadListView asvw = new LoadListView();
        		asvw.execute();
    		}else{
    			if (opcao.toLowerCase().equals("pesqutilizador")){
    				mDlg = new Dlg_PesqTabelas(mctx, "Pesquisa de Utilizadores", "Utilizador", "", "Descricao", "Login");
    				// The join keeps only users who own at least one open transfer.
    				mDlg.setSQL("Select distinct Utilizador.NumRegisto, Utilizador.Codigo as Codigo, Utilizador.Login as  Descricao " +
    						"from Utilizador Inner Join TransferenciasAbertas on TransferenciasAbertas.Utilizador = Utilizador.Codigo Where Utilizador.NumRegisto = Utilizador.NumRegisto ");
    				mDlg.setDBName(MainMod.DB_Online_Transf);
    			}else if (opcao.toLowerCase().equals("pesqarmazemori")){
					mDlg = new Dlg_PesqTabelas(mctx, "Pesquisa de Armazéns", "Armazens", "");
					mDlg.setDBName(MainMod.DB_Online_Transf);
					// Keeps only warehouses whose code appears within the text of
					// MainMod.ListaArmazens.
					mDlg.setWhereAdic(" and instr('" + MainMod.ListaArmazens + "', Armazens.Codigo) > 0 ");	
					ArrayList<String> campos = new ArrayList<String>();
				}else if (opcao.toLowerCase().equals("pesqagrupamento")){
    				mDlg = new Dlg_PesqTabelas(mctx, "Pesquisa de Transferências", "transferenciasabertas", "", "Descricao", "Observação");
    				mDlg.setDBName(MainMod.DB_Online_Transf);
    			}
    			
    			mDlg.setOnPesqTabelasResultCodDescListener(new Dlg_PesqTabelas.OnPesqTabelasResultCodDescListener() {
					@Override
					public void OnPesqTabelas(Boolean efetuouPesquisa, CodDesc rec) {
						// Picking a row stores its code as the filter; closing without a pick
						// resets that filter to empty and restores the default text. The list is
						// reloaded only on a later search.
						if (opcao.equals("pesqutilizador")){
							if (efetuouPesquisa == true){
								mUtilizador = rec.Codigo;
								butSelUtilizador.setText(rec.Codigo + " - " + rec.Descricao);
								butSelUtilizador.setEnabled(true);
							}else{
								mUtilizador = "";
								butSelUtilizador.setText(mTextoUtilizadorDefault);
							}
						}else if (opcao.equals("pesqarmazemori")){
							if (efetuouPesquisa == true){
								mArmazemOri = rec.Codigo;
								butSelArmazemOri.setText(rec.Codigo + " - " + rec.Descricao);
							}else{
								mArmazemOri = "";
								butSelArmazemOri.setText(mTextoArmazemDefault);
							}
						}else if (opcao.equals("pesqagrupamento")){
							if (efetuouPesquisa == true){
								txtSelAgrupamento.setText(rec.Codigo);
							}else{
								txtSelAgrupamento.setText("");
							}
						}
					}
				});
    			mDlg.show();
    		}
			
			
		}
		new HideTecladoAsync(mctx, txtSelAgrupamento).execute();
	}

	/**
	 * Builds a new list of transfer groups from the current filters off the UI thread and then
	 * swaps it in as the list contents.
	 */
	private class LoadListView extends AsyncTask<Void, Void, Void> {
    	private String mAgrupamentoSel = "";
    	private ArrayList<RecTranf> mRecsNovos = new ArrayList<RecTranf>();
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The group text is read here on the UI thread; the user and warehouse filters are
			// read later from fields in doInBackground.
			mAgrupamentoSel = txtSelAgrupamento.getText().toString();
		}

    	
		@Override
		protected Void doInBackground(Void... params) {
			// A new list is built apart from mRecs; onPostExecute puts it in mRecs on the UI
			// thread and sets a new adapter.
			mRecsNovos = new ArrayList<RecTranf>();
			
			ArrayList<String> campos = new ArrayList<String>();
			StringBuilder sql = new StringBuilder("Select distinct Agrupamento, ObservaGeral, TransferenciasAbertas.ArmazemOrigem, "
					+ "ArmOri.Descricao as ArmazemOrigemDesc, TransferenciasAbertas.ArmazemDestino, ArmDest.Descricao as ArmazemDestinoDesc " +
					"from TransferenciasAbertas Inner Join Armazens as ArmOri on ArmOri.Codigo = TransferenciasAbertas.ArmazemOrigem " +
					"Inner Join Armazens as ArmDest on ArmDest.Codigo = TransferenciasAbertas.ArmazemDestino " +
					"Inner Join Utilizador on Utilizador.Codigo = TransferenciasAbertas.Utilizador " +					
					"Where Agrupamento = Agrupamento ");
			
			// Limits origins to warehouses whose code appears within the text of
			// MainMod.ListaArmazens.
			sql.append(" and instr('" + MainMod.ListaArmazens + "', TransferenciasAbertas.ArmazemOrigem) > 0 ");
			
			// Each filter is added only when not blank, and its value is bound to a ? placeholder
			// in the same order it is appended.
			if (mUtilizador.trim().length() > 0){
				sql.append(" and TransferenciasAbertas.Utilizador=?");
				campos.add(mUtilizador);
			}
			
			if (mArmazemOri.trim().length() > 0){
				sql.append(" and TransferenciasAbertas.ArmazemOrigem=?");
				campos.add(mArmazemOri);
			}
			
			if (mAgrupamentoSel.trim().length() > 0){
				sql.append(" and TransferenciasAbertas.Agrupamento=?");
				campos.add(mAgrupamentoSel);
			}
			
			sql.append(" Order By TransferenciasAbertas.Agrupamento, TransferenciasAbertas.ArmazemDestino ");
			
			DB_Transf dbonline = new DB_Transf(mctx, MainMod.DB_Online_Transf);
			 try {
				dbonline.open();
				 
				 Cursor cr = dbonline.Database().rawQuery(sql.toString(),campos.toArray(new String[campos.size()]));
				 // One cursor row per origin and destination pair; rows that share a group are
				 // folded into one record, found by a linear search of the records built so far.
				 while (cr.moveToNext()){
					 boolean bfound = false;
					 
					 for (RecTranf rc : mRecsNovos){
						 if (rc.Agrupamento.equals(cr.getString(cr.getColumnIndex("Agrupamento")))){
							 // Extra destinations go on new lines; for example, destinations D1
							 // and D2 give "D1 - desc1\nD2 - desc2".
							 rc.ListaArmDestino = rc.ListaArmDestino + "\n";
							 rc.ListaArmDestino = rc.ListaArmDestino + cr.getString(cr.getColumnIndex("ArmazemDestino")) + 
									 " - " + cr.getString(cr.getColumnIndex("ArmazemDestinoDesc"));
							 bfound= true;
							 break;
						 }
					 }
					 
					 if (bfound == false){
						 RecTranf rcnovo = new RecTranf();
						 rcnovo.Agrupamento = cr.getString(cr.getColumnIndex("Agrupamento"));
						 // Origin, its description and the observation are taken from the first
						 // row of each group only.
						 rcnovo.ArmazemOrigem = cr.getString(cr.getColumnIndex("ArmazemOrigem"));
						 rcnovo.ArmazemOrigemDesc = cr.getString(cr.getColumnIndex("ArmazemOrigemDesc"));
						 rcnovo.ListaArmDestino = rcnovo.ListaArmDestino +  cr.getString(cr.getColumnIndex("ArmazemDestino"))  
								 + " - " + cr.getString(cr.getColumnIndex("ArmazemDestinoDesc"));
						 rcnovo.ObservaGeral = cr.getString(cr.getColumnIndex("ObservaGeral"));
						 mRecsNovos.add(rcnovo);
					 }
				 }
				 cr.close();
			} catch (Exception e) {
				// After an error, the records read so far remain in mRecsNovos and are still shown
				// by onPostExecute.
				Log.e("ConfTransfArm1", e.getMessage(),e);
			}finally{
				if (dbonline.Database().isOpen()){
					dbonline.Database().close();
				}
			}
			return null;
		}

		@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		// Replacing the list on the UI thread and attaching a new adapter keeps the adapter
    		// and the click handler reading the same list.
    		mRecs = mRecsNovos;
    		
    		if (mAdapter != null){
    			mAdapter = null;
    		}
    		
    		mAdapter = new TransfPendentesAdapter();
    		lvwTransfPendentes.setAdapter(mAdapter);
    		
    	}
	}
	
	/**
	 * One transfer group as shown in a row; ListaArmDestino holds every destination, one per line.
	 */
	public class RecTranf{
		public String Agrupamento = "";
		public String ArmazemOrigem = "";
		public String ArmazemOrigemDesc = "";
		public String ListaArmDestino = "";
		public String ObservaGeral = "";
	}
	
	
	/*****************************************************************************************
	 ***************** Adapter que monta as linhas de transferências em aberto **************
	 ***************************************************************************************** */
	public class TransfPendentesAdapter extends BaseAdapter {
	    
	    public TransfPendentesAdapter() {
	       
	    }

	    /**
	     * Reads mRecs each time, so the adapter always reflects the list currently held by the
	     * activity.
	     */
	    @Override
	    public int getCount() {
	        return mRecs.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return mRecs.get(position);     
	    }

	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id, since records have no numeric key.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        
	        RecTranf rec = mRecs.get(position);
	 
	        // A recycled row is reused; only a missing one is inflated.
	        if(vi==null){
	        	LayoutInflater vi2 = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi = vi2.inflate(R.layout.frmconferenciatransfarm_1_seldoclv_row, null);
	        }

	        TextView tvAgrupamento = (TextView) vi.findViewById(R.id.tvAgrupamento);
	        tvAgrupamento.setText("Agrupamento: " + rec.Agrupamento);
	        
	        TextView tvArmOri = (TextView) vi.findViewById(R.id.tvArmOri);
	        tvArmOri.setText(rec.ArmazemOrigem  + " - " + rec.ArmazemOrigemDesc);
	        
	        TextView tvArmDest = (TextView) vi.findViewById(R.id.tvArmDest);
	        tvArmDest.setText(rec.ListaArmDestino);
	        
	        TextView tvObserva = (TextView) vi.findViewById(R.id.tvObserva);
	        tvObserva.setText(rec.ObservaGeral);
	        
	        // The row view's id is set to its list position.
	        vi.setId(position);
	        return vi;
	    }
	}
	
	
}
