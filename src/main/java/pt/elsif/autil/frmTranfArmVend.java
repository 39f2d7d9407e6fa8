/*
 * Android screen for recording stock transfers, either from a warehouse to sellers (operation type
 * 1) or between warehouses (operation type 2). onCreate reads the user and the operation type from
 * the intent extras, picks a layout by screen size and wires two warehouse selectors and three
 * buttons. Warehouse lists load in a chain: the origin task's onPostExecute starts the destination
 * task, and each one restores the last choice saved for the current operation type. A count of
 * pending transfers is refreshed at start, on selector clicks and whenever a child screen returns,
 * and it becomes the send button's text.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class frmTranfArmVend extends Activity{

	//utilizador que esta a utilizar o sistema
	Utilizador m_utilizador;
	Context mctx;

	//layout
	Esel eselArmOri, eselArmDest;
	Button butScanner, butPesqPro, butEnviarTransf;
	TextView txtbutEnviarTransfLabel;

	/**
	 * True when Funcoes.IsBigDisplay reports a large screen; it selects the tablet layout in
	 * onCreate.
	 */
	boolean bigscr;

	/**
	 * Packs the user (as Serializable) and the operation type under the keys "Utilizador" and
	 * "TipoOp". onCreate reads both back from the extras, so it expects to be started with an
	 * intent like this one.
	 */
	public static Intent GetBaseIntent(Context context, Utilizador utilizador, int Tp_Op) {

		Intent intent = new Intent(context, frmTranfArmVend.class);
		Bundle bundle = new Bundle();

		bundle.putSerializable("Utilizador", utilizador);
		bundle.putInt("TipoOp", Tp_Op);
		intent.putExtras(bundle);
		return intent;

	}

	//Tipo de Operacao recebida
	int m_TipoOpcao=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mctx = this;

		Bundle bundle = getIntent().getExtras();
		m_utilizador = (Utilizador) bundle.getSerializable("Utilizador");
		m_TipoOpcao = bundle.getInt("TipoOp");

		bigscr = Funcoes.IsBigDisplay(this);

		if (bigscr)
			setContentView(R.layout.frmtransfarmvend_tab);
		else
			setContentView(R.layout.frmtransfarmvend);

		//parte visual
		eselArmOri=(Esel)findViewById(R.id.frmtransfarmvend_eselArmOri);
		eselArmDest=(Esel)findViewById(R.id.frmtransfarmvend_eselArmDest);
		butScanner=(Button)findViewById(R.id.frmtransfarmvend_butTransfArmVendScanner);
		butPesqPro= (Button)findViewById(R.id.frmtransfarmvend_butTransfArmVendPesqPro);
		butEnviarTransf=(Button)findViewById(R.id.frmtransfarmvend_butEnviaTransferencias);
		txtbutEnviarTransfLabel=(TextView)findViewById(R.id.frmtransfarmvend_txtbutEnviaTransferenciasLabel);
		
		// Changing either warehouse reruns the pending-transfer count so the send button text
		// stays current.
		eselArmOri.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				new VerificaExistenciaTransferencias().execute("");
			}
		});

		
		eselArmDest.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				new VerificaExistenciaTransferencias().execute("");
			}
		});

		// Type 1 locks the destination to the user's default warehouse, set later by
		// CarregaArmazensDestino. Type 2 lets both be chosen. Any other value keeps the enabled
		// state from the layout.
		if (m_TipoOpcao == 1) {
			eselArmOri.setEnabled(true);
			eselArmDest.setEnabled(false);
			setTitle("Transferências de Armazem para Vendedores");

		} else if (m_TipoOpcao == 2) {
			setTitle("Transferências entre Armazens");
			eselArmOri.setEnabled(true);
			eselArmDest.setEnabled(true);
		}

		
		butScanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Verifica se esta a utilizar a ultima versão do programa
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", 
							MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
				
				// Rejects the same warehouse as both origin and destination, with a fail sound and
				// a toast.
				if (eselArmOri.GetChave().equals(eselArmDest.GetChave())) {
					VibraSounds.Play_Fail(mctx);
					Toast.makeText(mctx,"O Armazem Origem não pode ser igual ao de Destino!", Toast.LENGTH_LONG).show();	
					return;				
				}

				// The keys carry the operation type, e.g. "eselArmOri1" and "eselArmOri2", so each
				// type remembers its own selection. The load tasks read these keys back in
				// onPostExecute.
				Funcoes.SaveSetting_String(mctx, "eselArmOri"+m_TipoOpcao,eselArmOri.GetChave());
				Funcoes.SaveSetting_String(mctx, "eselArmDest"+m_TipoOpcao,eselArmDest.GetChave());

				Intent intent = frmTransArmVendScanner.GetBaseIntent(mctx, m_TipoOpcao, m_utilizador,
						eselArmOri.GetChave().toString(), eselArmDest.GetChave().toString());
				startActivityForResult(intent, MainMod.FRMTRANSFARMVENDSCANNER);
			}
		});

		
		butPesqPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				
				//Verifica se esta a utilizar a ultima versão do programa
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", 
							MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
				
				if (eselArmOri.GetChave().equals(eselArmDest.GetChave())) {
					VibraSounds.Play_Fail(mctx);
					Toast.makeText(mctx,"O Armazem Origem não pode ser igual ao de Destino!", Toast.LENGTH_LONG).show();	
					return;				
				}
				
				Funcoes.SaveSetting_String(mctx, "eselArmOri"+m_TipoOpcao,eselArmOri.GetChave());
				Funcoes.SaveSetting_String(mctx, "eselArmDest"+m_TipoOpcao,eselArmDest.GetChave());

				// Opens the manual product entry screen with the same warehouse pair. The empty
				// last argument is passed as it stands.
				Intent intent = frmLancaProdutos.GetBaseIntent(mctx, m_TipoOpcao, eselArmOri.GetChave(), eselArmDest.GetChave().toString(), m_utilizador, "");
				startActivityForResult(intent, MainMod.FRMLANCAPRODUTOS);

			}
		});

		// Runs three checks in nested callbacks: service reachability, then device registration,
		// then the local count. Each failure shows an alert and stops the chain.
		butEnviarTransf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				//verifica ligação ao servidor
				VerificaServico verificaServico=new VerificaServico(mctx);
					
				verificaServico.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
					@Override
					public void onVerified(boolean status) {

						if (!status){
							new Alert(mctx).ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
							return;
						}
						
						//verifica o registo do dispositivo
						VerificaDeviceReg verificaDeviceReg=new VerificaDeviceReg(mctx);
						verificaDeviceReg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

							@Override
							public void onVerified(boolean status, String errMsg) {

								if (!status) {
									new Alert(mctx).ShowInfoAlert("Atenção!", errMsg, "OK").show();
									return;
								}

								//verifica se existem transferencias
								DB_Empresa DBEmp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								DBEmp.open();

								// Counts distinct (ArmOri, ArmDest) pairs with a non-zero quantity
								// for this operation type. For example, rows A→B, A→B and A→C
								// count as 2.
								Cursor cursor=DBEmp.Database().rawQuery("Select Count(*) from (Select distinct ArmOri, ArmDest from TransferenciasArmazens where Quantidade<>0 and TipoOpcao=?) ", new String[] {m_TipoOpcao+""});
								int ntransf=0;
								if (cursor!=null) {
									if (cursor.moveToNext()) {
										ntransf=cursor.getInt(0);
									}
									cursor.close();
								}
								
								DBEmp.close();

								// The selection screen opens only when at least one pair is
								// pending.
								if (ntransf>0) {
									Intent intent = frmEnvioTransferenciasArmazemSeleciona.GetBaseIntent(mctx, m_TipoOpcao, m_utilizador);
									startActivityForResult(intent, MainMod.FRMENVIOTRANSFERENCIASARMAZEMSELECIONA);
								} else {
									new Alert(mctx).ShowInfoAlert("Atenção!", "Não tem transferências para enviar!", "OK").show();
								} 
							}
						});
						verificaDeviceReg.Verifica();
					}
				});
				verificaServico.Verifica();
			}
		});

		// The destination list is not started here. CarregaArmazensOrigem starts it after the
		// origin list is in place.
		new CarregaArmazensOrigem().execute();
		new VerificaExistenciaTransferencias().execute("");

	}

	/**
	 * Loads the origin choices. These are only warehouses that appear in ProdutosInventario and
	 * also have an entry in the 'Armazens' table, ordered by code.
	 */
	private class CarregaArmazensOrigem extends AsyncTask<Void, Void, String> {

		/**
		 * Each task owns its own progress dialog, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Armazens!");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			String listaArmazem = "";

			//carrega armazens
			DB_Empresa DBEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			DBEmp.open();
			String qry = "select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario "
					+ "inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' "
					+ "Order by ProdutosInventario.Armazem ";

			//Armazem Origem "distíncto"
			Cursor cursor=DBEmp.Database().rawQuery(qry, null);
			if (cursor!=null) {
				while (cursor.moveToNext()) {
					// Each record is key, field separator, display text, record separator. For
					// example, code "01" with description "Central" becomes "01" + SepField +
					// "[01] Central" + SepReg, which SetLista splits back apart.
					listaArmazem += cursor.getString(cursor.getColumnIndex("Codigo"))
							  	 + MainMod.Esel_SepField 
							  	 + "[" + cursor.getString(cursor.getColumnIndex("Codigo")) + "] " + cursor.getString(cursor.getColumnIndex("Descricao"))
							  	 + MainMod.Esel_SepReg;
				}
				cursor.close();
			}
			
			DBEmp.close();
			return listaArmazem;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			eselArmOri.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			String sellast="eselArmOri"+m_TipoOpcao;
			String Es = Funcoes.GetSettings_String(mctx, sellast);

			// The user's default origin is set first. A saved choice overrides it only when the
			// selector is enabled and the saved value is not blank.
			eselArmOri.SetChave(m_utilizador.ArmazemOrigem);

			if (eselArmOri.isEnabled() && Es.trim().length()>0)
				eselArmOri.SetChave(Es);

			dialog.dismiss();

			// Starting the destination load here makes it run only after the origin selector has
			// been filled.
			new CarregaArmazensDestino().execute();

		}
	}

	/**
	 * Loads the destination choices from every entry of the 'Armazens' table, whether or not it
	 * has inventory.
	 */
	private class CarregaArmazensDestino extends AsyncTask<Void, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Armazens!");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			String listaArmazem = "";

			//carrega armazens
			DB_Empresa DBEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			DBEmp.open();

			String qry="Select * from ProdutosInventarioTabelas where Tabela='Armazens' Order By Codigo";
			Cursor cursor=DBEmp.Database().rawQuery(qry, null);

			if (cursor!=null) {
				while (cursor.moveToNext()) {
					listaArmazem += cursor.getString(cursor.getColumnIndex("Codigo")) 
							  	 + MainMod.Esel_SepField 
							  	 + "[" + cursor.getString(cursor.getColumnIndex("Codigo")) + "] " + cursor.getString(cursor.getColumnIndex("Descricao"))
							  	 + MainMod.Esel_SepReg;
				}
				cursor.close();			    	 
			}

			DBEmp.close();
			return listaArmazem;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			eselArmDest.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			String sellast="eselArmDest"+m_TipoOpcao;
			String Es=Funcoes.GetSettings_String(mctx, sellast);
			// For type 1 the selector is disabled, so the saved value is skipped and the user's
			// ArmazemDestino stays selected.
			eselArmDest.SetChave(m_utilizador.ArmazemDestino);
			if (eselArmDest.isEnabled() && Es.trim().length()>0)
				eselArmDest.SetChave(Es);

			dialog.dismiss();
		}
	}

	//Activity Result
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		// After a return from the scanner, the launch browser for "transferenciasarmazens" opens
		// only when EMP_VerLancaRapidoVoltar is 1 and MainMod.m_nregistos_browse holds entries.
		if ((reqCode==MainMod.FRMTRANSFARMVENDSCANNER) && MainMod.EMP_VerLancaRapidoVoltar == 1 && MainMod.m_nregistos_browse.size() > 0){
			Intent intent =frmBrowseLancamentos.GetBaseIntent(mctx,"transferenciasarmazens",0);
			startActivityForResult(intent, MainMod.FRMBROWSELANCAMENTOS);
		}
		
	    // The count is refreshed after every child screen returns, whatever the request or result
	    // code.
	    new VerificaExistenciaTransferencias().execute("");
	}
	
	//Verifica existencia de transferencias
	//se sim mostra opção para envio
	private class VerificaExistenciaTransferencias extends AsyncTask<String, Void, Integer>{

		/**
		 * Counts pending transfers with the same query as the send button and shows the number on
		 * that button.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Verificando Transferências");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {

			//verifica se existem transferencias
			DB_Empresa DBEmp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			DBEmp.open();

			// The query result is read on the background thread. Only the integer is handed to
			// onPostExecute, which runs on the UI thread.
			Cursor cursor=DBEmp.Database().rawQuery("Select Count(*) from (Select distinct ArmOri, ArmDest from TransferenciasArmazens where Quantidade<>0 and TipoOpcao=?) ", new String[] {m_TipoOpcao+""});
			int ntransf=0;
			if (cursor!=null) {
				if (cursor.moveToNext()) {
					ntransf=cursor.getInt(0);
				}
				cursor.close();
			}
			
			DBEmp.close();

			return ntransf;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			//seta texto no botão
			butEnviarTransf.setText("Tem "+result +" transferências para enviar!");
			
			//habilita ou desabilita dependendo da parametirzação
			if (result>0) {
				// With pending transfers, type 1 keeps the destination locked. The type 2
				// selectors are left as they are.
				if (m_TipoOpcao == 1) {
					eselArmOri.setEnabled(true);
					eselArmDest.setEnabled(false);
				}
				
			} else {
				
				// With nothing pending, type 2 re-enables both selectors. Type 1 is left as it is.
				if (m_TipoOpcao == 2) {
					eselArmOri.setEnabled(true);
					eselArmDest.setEnabled(true);
				}
			} 
			
			dialog.dismiss();
			
		}

	}

	
}
