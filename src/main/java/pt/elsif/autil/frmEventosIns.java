/*
 * Screen for creating or editing one event, backed by a local transfer database and a SOAP web
 * service. onCreate wires the widgets and search buttons, reads NumRegisto from the intent, then
 * SetImportaTab imports the event and its related rows into the "_ins" local database, and only on
 * success LoadDados fills the form from it. Search results come back through onActivityResult into
 * the shared holders mCli, mFor, mPro and mNumObra, which setTextoBotoesPesq turns into button
 * labels. Gravar validates the form and runs GravaEvento, which sends every field to the server
 * and can resend without the collision check when the user agrees.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDouble;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity whose mode depends on mNumRegisto: 0 means a new event, any other value edits that
 * record.
 */
public class frmEventosIns extends Activity {

	private EditText txtCodigo;
	private EditText txtAssunto;
	private EditText txtDescricao;
	private EditText txtObservaExe;
	private Button butGravar;
	private Button butCancelar;
	private TextView tvTitle;
	/**
	 * Dates pass in and out as AMD strings through getDataAMD/setDataAMD; an empty string means no
	 * date, which saving rejects for the event and warning dates.
	 */
	private Edata edatRegisto;
	private Edata edatDataEvento;
	private Ehora ehorHoraEvento;
	private Edata edatDataAviso;
	private Ehora ehorHoraAviso;
	private CheckBox chkInibirMensagens;
	private CheckBox chkExecutado;
	private RadioButton radCli;
	private RadioButton radFor;
	
	private Button butEntidade;
	private Button butProduto;
	private Button butObras;
	
	/**
	 * Days before the event used to prefill the warning date; kept in the "dias" setting between
	 * uses of the screen.
	 */
	private Valor evalDias;
	private Valor evalTempoPrevisto;
	
	/**
	 * Checkable user list; the Codigo of each checked row goes into the ';'-separated
	 * listautilaviso sent on save.
	 */
	private ListViewManager lvwUtilizadores;
	
	/**
	 * Read from the "NumRegisto" intent extra, used as the local lookup key in LoadDados and sent
	 * to the server as numRegisto.
	 */
	private int mNumRegisto = 0;
	
	/**
	 * Set just before a search screen is opened so that onActivityResult knows which selection to
	 * clear when the search returns no record; all four are reset after every result.
	 */
	private boolean mOnPesqProdutos = false;
	private boolean mOnPesqClientes = false;
	private boolean mOnPesqFornece = false;
	private boolean mOnPesqObras = false;
	/**
	 * At most one of mCli and mFor holds a value, because the radio handlers and onActivityResult
	 * null the other whenever one is chosen.
	 */
	private RegistoTabela_OL mCli = null;
	private RegistoTabela_OL mFor = null;
	private RegistoTabela_OL mPro = null;
	/**
	 * "C" or "F", set by the radio buttons and by the entity search button.
	 */
	private String mCliFor = "";
	/**
	 * Work number, empty when none; it is cleared whenever the client or supplier changes because
	 * the works search is filtered by the client code.
	 */
	private String mNumObra = "";
	private String mObraDesc = "";
	
	/**
	 * Appended to DB_Online_Transf so the user list, the import and LoadDados all use the same
	 * local database.
	 */
	private String mdbSuffix = "_ins";
	
	private Context mctx;
	
	/**
	 * True selects the tablet layout.
	 */
	private boolean bigscr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mctx = this;
		
		bigscr = Funcoes.IsBigDisplay(this);
		
		// requestWindowFeature must run before setContentView, otherwise Android throws, so the
		// layout is set only after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (bigscr)
		{
			setContentView(R.layout.frmeventos_ins_tab);	
		}
		else{
			
			setContentView(R.layout.frmeventos_ins);
		}
		
		// Iniciar Form
		txtCodigo = (EditText) findViewById(R.id.txtCodigo);
		txtAssunto = (EditText) findViewById(R.id.txtAssunto);
		txtDescricao = (EditText) findViewById(R.id.txtDescricao);
		txtObservaExe = (EditText) findViewById(R.id.txtObservaExe);
		butGravar = (Button) findViewById(R.id.butGravar);
		butCancelar = (Button) findViewById(R.id.butCancelar);
		
		mCliFor = "";
		radCli = (RadioButton) findViewById(R.id.radCli);
		// Switching to client mode drops the supplier and work and enables the works search.
		radCli.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mCliFor = "C";
				mFor = null;
				mNumObra = "";
				butObras.setEnabled(true);
				setTextoBotoesPesq();
			}	
		});
		
		radFor = (RadioButton) findViewById(R.id.radFor);
		// Works are looked up by client code, so supplier mode disables the works button.
		radFor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mCliFor = "F";
				mCli = null;
				mNumObra = "";
				butObras.setEnabled(false);
				setTextoBotoesPesq();
			}	
		});
		
		butEntidade = (Button) findViewById(R.id.butEntidade);
		// Opens the client or supplier search depending on the radio; both use request code
		// FRMPESQUISA_OL, and the returned TipoReg tells which one answered.
		butEntidade.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {				
				if (radCli.isChecked()) {
					mOnPesqClientes = true;
					mCliFor = "C";
					Intent intent = frmPesquisa_OL.GetBaseIntent(mctx, "clientes");				
					startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
				}else{
					mOnPesqFornece = true;
					mCliFor = "F";
					Intent intent = frmPesquisa_OL.GetBaseIntent(mctx, "fornece");				
					startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
				}
				
			}
			
		});
		
		butProduto = (Button) findViewById(R.id.butProduto);
		butProduto.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {				
				
				mOnPesqProdutos = true;
				Intent intent = frmPesquisa_OL.GetBaseIntent(mctx, "produtos");				
				startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
				
			}
			
		});
		
		butObras = (Button) findViewById(R.id.butObra);
		butObras.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {				
				
				// A works search needs a selected client with a non-blank code, which is passed to
				// the search as its filter.
				boolean lErro = true;
				
				if (mCli == null){
					lErro = true;
				}else{
					lErro = false;
					if (mCli.Codigo.trim().length() == 0){
						lErro = true;	
					}				
				}
				
				if (lErro){
					Toast.makeText(mctx, "Não pode selecionar obra sem indicar o cliente", Toast.LENGTH_SHORT).show();
				}else{
					mOnPesqObras = true;
					Intent intent = frmPesquisa_OL.GetBaseIntent(mctx, "obras", mCli.Codigo);				
					startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
				}
				
			}
			
		});
		
		butGravar = (Button) findViewById(R.id.butGravar);
		// Checks run in order warning date, event date, subject, and the first missing one shows
		// an alert; otherwise the save starts with the collision check enabled.
		butGravar.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (edatDataAviso.getDataAMD().trim().length() == 0 ) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar a data de aviso!", "Ok");
				}else if (edatDataEvento.getDataAMD().trim().length() == 0 ) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar a data do evento!", "Ok");
				}else if (txtAssunto.getText().toString().trim().length() == 0) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Assunto!", "Ok");
				}else{
					(new GravaEvento(true)).execute();
				}
			}
			
		});
		
		butCancelar = (Button) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}	
		});

		chkInibirMensagens = (CheckBox) findViewById(R.id.chkInibirMensagens);
		chkExecutado = (CheckBox) findViewById(R.id.chkExecutado);
		evalDias = (Valor) findViewById(R.id.evalDias);
		evalDias.setNumDec(0);
		// Restored here with default 0 and written back in GravaEvento.onPreExecute on each save
		// attempt.
		evalDias.setValor(SaveSettings.getIntSetting(mctx, "dias", 0));  
		evalTempoPrevisto = (Valor) findViewById(R.id.evalTempoPrevisto);
		evalTempoPrevisto.setNumDec(MainMod.Config_CasaDecQuant);
		
		lvwUtilizadores = (ListViewManager) findViewById(R.id.lvwUtilizadores);
		lvwUtilizadores._setCabHeight(45);
		lvwUtilizadores._setCheckBoxes(true);
		
		ListViewColumn lvwc = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwUtilizadores._addColumn(lvwc);
		
		lvwc = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwUtilizadores._addColumn(lvwc);
		
		lvwc = new ListViewColumn("Codigo", "Codigo", 80, 2, 0, "", 0);
		lvwUtilizadores._addColumn(lvwc);
		
		lvwc = new ListViewColumn("Login", "Login", 200, 0, 0, "", 0, false, true);
		lvwUtilizadores._addColumn(lvwc);
		
		// The list only gets its source here; the rows are fetched when LoadDados.onPreExecute
		// calls _Load, after the import has filled this database.
		lvwUtilizadores._setDbName(MainMod.DB_Online_Transf + mdbSuffix); 
		
		lvwUtilizadores._setSQLStatement("Select NumRegisto as NumRegisto, Codigo as Codigo, Login as Login from Utilizador Where Utilizador.NumRegisto > 0 Order By Login ");
		
		// GetBaseIntent always puts NumRegisto, so an intent built by it selects insert or edit
		// mode.
		Bundle b = getIntent().getExtras();
		
		if (b.containsKey("NumRegisto")) {
			mNumRegisto = b.getInt("NumRegisto");
		}
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		if (mNumRegisto == 0) {
			tvTitle.setText("Eventos - Introdução");
		}else{
			tvTitle.setText("Eventos - Alteração");
		}
		
		edatRegisto = (Edata) findViewById(R.id.edatRegisto);
		// Defaults to today; LoadDados later overwrites it with the stored date, or today again
		// for a new event.
		edatRegisto.setDataAMD(Funcoes.getCurrentDateAMD());
				
		edatDataEvento = (Edata) findViewById(R.id.edatDataEvento);
		
		// Prefills the warning date as event date minus Dias only when the event date is set, Dias
		// is nonzero and the warning date is still empty; with Dias 3 the warning falls three days
		// before the event, and a negative Dias puts it after.
		edatDataEvento.setonSelDataListener(new Edata.onSelDataListener() {
			
			@Override
			public void onSelData() {
				String texto = edatDataEvento.getDataAMD();
				if (texto.trim().length() != 0 && evalDias.getValor() != 0 && edatDataAviso.getDataAMD().trim().length() == 0){
					String lData = Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("d", (int)evalDias.getValor() * -1, edatDataEvento.getDataAMD()));   
					edatDataAviso.setDataAMD(lData);
				}
				
			}
			
		});
		
		edatDataAviso = (Edata) findViewById(R.id.edatDataAviso);
		
		ehorHoraEvento = (Ehora) findViewById(R.id.ehorHoraEvento);
		ehorHoraEvento._setHoraHH_MM("00:00");
		ehorHoraAviso = (Ehora) findViewById(R.id.ehorHoraAviso);
		ehorHoraAviso._setHoraHH_MM("00:00");
		
		// The form keeps its defaults until this import finishes and LoadDados has run.
		SetImportaTab();		

	}

	/**
	 * Rebuilds the search button labels from the selection holders; called after each search
	 * result, radio change and load, and leaves the entity label untouched when neither radio is
	 * checked.
	 */
	private void setTextoBotoesPesq() {
		if (radCli.isChecked()) {
			if (mCli != null ) {
				butEntidade.setText(mCli.Codigo + " - " + mCli.Descricao);
			}else{
				butEntidade.setText("Sel. Cliente");
			}			
		}
		if (radFor.isChecked()) {
			if (mFor != null ) {
				butEntidade.setText(mFor.Codigo + " - " + mFor.Descricao);
			}else{
				butEntidade.setText("Sel. Fornecedor");
			}			
		}
		if (mPro != null ) {
			butProduto.setText(mPro.Codigo + " - " + mPro.Descricao);
		}else{
			butProduto.setText("Sel. Produto");
		}
		if (mNumObra.length() > 0 ) {
			butObras.setText("Obra Nº." + mNumObra);
		}else{
			butObras.setText("Sel. Obra");
		}
	}
	
	/**
	 * Pass 0 to create a new event, or an existing record number to edit it.
	 */
	public static Intent GetBaseIntent(Context packageContext, int pNumRegisto){
		
		Intent intent = new Intent (packageContext, frmEventosIns.class);
		Bundle b = new Bundle();
		b.putInt("NumRegisto", pNumRegisto);
		intent.putExtras(b);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			
			if (requestCode == MainMod.FRMPESQUISA_OL) {
				if (data != null) {
					
					Bundle miBundle = data.getExtras();
					
					RegistoTabela_OL RegSel = (RegistoTabela_OL) miBundle.getSerializable("RegistoSel");
					// Lowercased so the type comparison below ignores case.
					String pTipoReg = miBundle.getSerializable("TipoReg").toString().toLowerCase();
					
					if (pTipoReg.equals("clientes")){
						mCli = RegSel;
						mFor = null;
						mNumObra = "";

					}else if (pTipoReg.equals("fornece")){
						mFor = RegSel;
						mCli = null;
						mNumObra = "";

					}else if (pTipoReg.equals("produtos")){
						mPro = RegSel;
					}else if (pTipoReg.equals("obras")){
						mNumObra = RegSel.Codigo;
						butObras.setText("Obra Nº." + mNumObra);
						
					}

	            }else {
	            	if (mOnPesqClientes){		            		
	            		mCli = null; 
	            	}else if (mOnPesqFornece){
	            		mFor = null; 
	            	}else if (mOnPesqProdutos){
	            		mPro = null; 
	            	}
	            }
			}
		}else{
        	if (mOnPesqClientes){		            		
        		mCli = null; 
        	}else if (mOnPesqFornece){
        		mFor = null; 
        	}else if (mOnPesqProdutos){
        		mPro = null; 
        	}
        }
		
		// Reset after every result so a later search is not mistaken for this one.
		mOnPesqProdutos = false;
		mOnPesqFornece = false;
		mOnPesqClientes = false;
		mOnPesqObras = false;
		
		setTextoBotoesPesq();
		
	}
	
	/**
	 * Reads the imported event in the background and copies it to the widgets in onPostExecute,
	 * with a modal, non-cancellable progress dialog shown meanwhile.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Boolean>{
		
		private ProgressDialog pgDial;
		private String mRetLoadDados = "";
		private String codigo = "";
		private String assunto = "";
		private String descricao = "";
		private String cliente = "";
		private String fornece = "";
		private String produto = "";
		private String dataregisto = "";
		private String dataevento = "";
		private String horaevento = "";
		private String dataaviso = "";
		private String horaaviso = "";
		private String obsexecucao = "";
		private String listautilaviso = ""; 
		private String inibirmensagensaviso = "";
		private String eventoexecutado = "";
		private double tempoprovisto = 0;
		
		private String entidadedesc = "";
		private String clifor = "";
		private String produtodesc = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados", true, false);
			// Loads the user rows on the UI thread before the background read, so they exist when
			// onPostExecute checks the notify list.
			lvwUtilizadores._Load();
		}

		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean retorno = false;
			DB_Transf objDB = new DB_Transf(mctx, MainMod.DB_Online_Transf + mdbSuffix);
			
			try {
				objDB.open();
				String sql = "";						
				// Only the first row with NumRegOri equal to mNumRegisto is used; with no row, as
				// for a new event, the dates and hours get the defaults below.
				sql = "Select * from TabEventos Where NumRegOri=?";
				Cursor cDados = objDB.Database().rawQuery(sql, new String[] { String.valueOf(mNumRegisto)}); 
				if (cDados.moveToNext()) {
					codigo = cDados.getString(cDados.getColumnIndex("Codigo"));
					assunto = cDados.getString(cDados.getColumnIndex("Assunto"));
					descricao = cDados.getString(cDados.getColumnIndex("Descricao"));
					// Only "C" or "F" fills an entity code and clifor; any other value leaves both
					// empty and skips the description lookup.
					if (cDados.getString(cDados.getColumnIndex("CliFor")).equals("C")){					
						cliente = cDados.getString(cDados.getColumnIndex("Entidade"));
						clifor = "C";
					}else if (cDados.getString(cDados.getColumnIndex("CliFor")).equals("F")){
						fornece = cDados.getString(cDados.getColumnIndex("Entidade"));
						clifor = "F";
					}
					produto = cDados.getString(cDados.getColumnIndex("Produto"));
					// Written straight into the activity field rather than a task field, and shown
					// when onPostExecute calls setTextoBotoesPesq.
					mNumObra = cDados.getString(cDados.getColumnIndex("NumObra"));
					dataregisto = cDados.getString(cDados.getColumnIndex("DataRegisto"));
					dataevento = cDados.getString(cDados.getColumnIndex("DataEvento"));
					horaevento = cDados.getString(cDados.getColumnIndex("HoraEvento"));
					dataaviso = cDados.getString(cDados.getColumnIndex("DataAviso"));
					horaaviso = cDados.getString(cDados.getColumnIndex("HoraAviso"));
					obsexecucao = cDados.getString(cDados.getColumnIndex("ObservaEXE"));
					listautilaviso = cDados.getString(cDados.getColumnIndex("UtilizadorAviso")); 
					inibirmensagensaviso = cDados.getString(cDados.getColumnIndex("InibirMensagens"));
					eventoexecutado = cDados.getString(cDados.getColumnIndex("Executado"));
					tempoprovisto = cDados.getDouble(cDados.getColumnIndex("TempoPrevisto"));
				}else{
					dataregisto = Funcoes.getCurrentDateAMD();
					horaaviso = "00:00";
					horaevento = "00:00";
				}
				cDados.close();
				
				// Picks the Clientes or Fornecedores table by clifor and fetches the description
				// of that single code.
				if (clifor.trim().length() > 0) {
					String lSQL = "Select Descricao from ";
					if (clifor.equals("C")) {
						lSQL += "Clientes ";
					}else if (clifor.equals("F")){
						lSQL += "Fornecedores ";
					}
					lSQL += "Where Codigo = ? ";
					String lEntidade = clifor.equals("C") ? cliente : fornece;
					Cursor cEntDesc = objDB.Database().rawQuery(lSQL, new String[] { lEntidade }); 
					if (cEntDesc.moveToNext()) {
						entidadedesc = cEntDesc.getString(cEntDesc.getColumnIndex("Descricao"));
					}
					cEntDesc.close();					
				}
					
				// The product description is only looked up when a product code was stored.
				if (produto.trim().length() > 0) {				
					cDados = objDB.Database().rawQuery("Select Descricao from Produtos where Codigo=?", new String[] { produto });
					if (cDados.moveToNext()) {
						produtodesc = cDados.getString(cDados.getColumnIndex("Descricao"));
					}
					cDados.close();					
				}
				
				retorno = true;
				
				
			} catch (Exception e) {
				retorno = false;
				Log.e("ConfSepCli_2_LoadDados", e.getMessage(), e);
				mRetLoadDados = e.getMessage();
			}
			finally{
				// Closes the database only if it is still open, since open() may have thrown
				// first.
				if (objDB.Database().isOpen()) {
					objDB.close();
				}
			}
			
			return retorno;
		}
		

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pgDial.dismiss();
			
			Funcoes.void_setListViewHeightBasedOnChildren(lvwUtilizadores._getListView());
						
			if (result) {
				txtCodigo.setText(codigo);
				txtAssunto.setText(assunto);
				txtDescricao.setText(descricao);
				// One entity description is shared by both branches because only one of client or
				// supplier is loaded.
				if (cliente.length()>0) {
					mCli = new RegistoTabela_OL();
					mCli.Codigo = cliente;
					mCli.Descricao = entidadedesc;
					radCli.setChecked(true);
				}
				if (fornece.trim().length()>0) {
					mFor = new RegistoTabela_OL();
					mFor.Codigo = fornece;
					mFor.Descricao = entidadedesc;
					radFor.setChecked(true);
				}
				if (produto.trim().length()>0) {
					mPro = new RegistoTabela_OL();
					mPro.Codigo = produto;
					mPro.Descricao = produtodesc;
				}
							
				
				edatRegisto.setDataAMD(dataregisto);
				edatDataAviso.setDataAMD(dataaviso);
				ehorHoraAviso._setHoraHH_MM(horaaviso);
				edatDataEvento.setDataAMD(dataevento);
				ehorHoraEvento._setHoraHH_MM(horaevento);
				evalTempoPrevisto.setValor(tempoprovisto);
				txtObservaExe.setText(obsexecucao);
				
				// Only "S" checks a box; the boxes start unchecked, so they are never cleared
				// here.
				if (inibirmensagensaviso.equals("S")) {
					chkInibirMensagens.setChecked(true);
				}
				
				if (eventoexecutado.equals("S")) {
					chkExecutado.setChecked(true);
				}
				
				// Wrapping makes a code match only as a whole entry: with list "A1;B2;" the text
				// ";A1;B2;;" contains ";B2;", but a user coded "B" is not matched.
				for (int i = 0; i < lvwUtilizadores._getRecordCount(); i++) {
					// Each code is matched between ";" delimiters; GravaEvento stores a trailing ";", other records may not.
					if ((";" + listautilaviso + ";").contains(";" + lvwUtilizadores._getStringColumnValue(i, "Codigo") + ";")) {
						lvwUtilizadores._setItemChecked(i, true);
					}
				}
				
				MainMod.FechaTeclado(mctx, txtAssunto);
				
				setTextoBotoesPesq();
				
			}else {
				// On failure the alert's dismissal closes the screen, since the form could not be
				// filled.
				Alert lMsg = new Alert(mctx);
				lMsg.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context pCtx, int pTecla, String pBTXT, String pCallID, String pExtra) {
						finish();
					}
				});
				lMsg.ShowInfoAlert("Atenção", mRetLoadDados, "Ok");
			}
		}  	
		
	}
	
	/**
	 * Snapshots the form on the UI thread, sends it to the server in the background and then
	 * closes the screen or asks the user. checkcolisoes true asks the server to check for
	 * collisions; false is used for the resend after the user chose to continue.
	 */
	private class GravaEvento extends AsyncTask<Void, Void, Boolean>{
		
		private String assunto = "";
		private String descricao = "";
		private String cliente = "";
		private String fornece = "";
		private String produto = "";
		private String obra = "";
		private String dataregisto = "";
		private String dataevento = "";
		private String horaevento = "";
		private String dataaviso = "";
		private String horaaviso = "";
		private String obsexecucao = "";
		private String listautilaviso = "";
		private String inibirmensagensaviso = "N";
		private String eventoexecutado = "N";
		private double tempoprevisto = 0;
		
		/**
		 * Set in doInBackground when the server reply starts with "exm_", so onPostExecute offers
		 * the continue prompt instead of a plain error.
		 */
		private boolean perguntacolisoes = false;
		
		private boolean checkcolisoes;
		
		public GravaEvento(boolean pCheckcolisoes) {
			checkcolisoes = pCheckcolisoes;
		}

		private ProgressDialog pgDial;
		private String mRetMsg = "";
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pgDial = ProgressDialog.show(mctx, "Aguarde", "Registando Evento", true, false);
			
			// Widgets are read here because views may only be touched on the UI thread.
			assunto = txtAssunto.getText().toString();
			descricao = txtDescricao.getText().toString();
			if (mCli != null) {
				cliente = mCli.Codigo;
			}
			if (mFor != null) {
				fornece = mFor.Codigo;
			}
			if (mPro != null) {
				produto = mPro.Codigo;
			}
			obra = mNumObra;
			dataregisto = edatRegisto.getDataAMD();
			dataevento = edatDataEvento.getDataAMD();
			horaevento = ehorHoraEvento._getHoraHH_MM();
			// An empty hour is sent as "00:00".
			if (horaevento.equals("")) {
				horaevento = "00:00";
			}
			
			dataaviso = edatDataAviso.getDataAMD();
			horaaviso = ehorHoraAviso._getHoraHH_MM();
			if (horaaviso.equals("")) {
				horaaviso = "00:00";
			}
			obsexecucao = txtObservaExe.getText().toString();
			tempoprevisto = evalTempoPrevisto.getValor();
			// Each checked user's Codigo is appended with a trailing ";", so checked users A1 and
			// B2 give "A1;B2;" and none give "".
			listautilaviso = "";	
			
			if (chkInibirMensagens.isChecked()) {
				inibirmensagensaviso = "S";
			}
			
			eventoexecutado = "N";
			if (chkExecutado.isChecked()) {
				eventoexecutado = "S";
			}	
			
			for (int i = 0; i < lvwUtilizadores._getRecordCount(); i++) {
				if (lvwUtilizadores._getItemChecked(i)== true) {
					listautilaviso = listautilaviso + lvwUtilizadores._getStringColumnValue(i, "Codigo") + ";";
				}
			}	
			
			// Saved before the request, so Dias is kept even if the save fails.
			SaveSettings.setIntSetting(mctx, "dias", (int) evalDias.getValor());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Stays true unless an error occurs; any reply not starting with "exp_" or "exm_", in
			// any case, counts as success.
			boolean retorno = true;
			
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUTIL_GravaEvento";
			final String METHOD_NAME = "AUTIL_GravaEvento";
			final String NAMESPACE = "http://tempuri.org/";
			// Server address and database connection parameters come from MainMod settings.
			String URL = MainMod.WS_AUtilService_ServerAddress;
			// Create request
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			// Añadir Propriedades
			PropertyInfo pi = new PropertyInfo();
			pi.setName("pp");
			pi.setValue("PP_PLACEHOLDER");
			pi.setType(Integer.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(MainMod.Utilizador);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("numRegisto");
			pi.setValue(mNumRegisto);
			pi.setType(Integer.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("assunto");
			pi.setValue(assunto);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("descricao");
			pi.setValue(descricao);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("cliente");
			pi.setValue(cliente);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("fornece");
			pi.setValue(fornece);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("produto");
			pi.setValue(produto);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("obra");
			pi.setValue(obra);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("dataregisto");
			pi.setValue(dataregisto);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("dataevento");
			pi.setValue(dataevento);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("horaevento");
			pi.setValue(horaevento);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("dataaviso");
			pi.setValue(dataaviso);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("horaaviso");
			pi.setValue(horaaviso);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("inibirmensagensaviso");
			pi.setValue(inibirmensagensaviso);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("eventoexecutado");
			pi.setValue(eventoexecutado);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("obsexecucao");
			pi.setValue(obsexecucao);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("listautilaviso");
			pi.setValue(listautilaviso);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("tempoprevisto");
			pi.setValue(tempoprevisto);
			pi.setType(Double.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("checkcolisoes");
			pi.setValue(checkcolisoes);
			pi.setType(Boolean.class);
			request.addProperty(pi);
			
			// Process-wide system property that turns off HTTP connection reuse for the requests
			// made after it.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			// ksoap2 cannot serialize double values without MarshalDouble, which tempoprevisto
			// needs.
			new MarshalDouble().register(envelope);
			
			// Formats the request for a .NET-style SOAP service.
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport;
			try {
				// A timeout of Integer.MAX_VALUE means the call effectively never times out.
				httpTransport = new HttpTransportSE(URL, Integer.MAX_VALUE);
			} catch (Exception e2) {
				e2.printStackTrace();
				retorno = false;
				return retorno;
			}
			
			perguntacolisoes = false;
			try {
				httpTransport.call(SOAP_ACTION, envelope);
				String returnData = envelope.getResponse().toString();
				
				// The four-character prefix is dropped from the shown message, so a reply
				// "EXP_text" gives "text".
				if (returnData.toLowerCase().startsWith("exp_")) {
					mRetMsg = returnData.substring(4);
					retorno = false;
				}else if (returnData.toLowerCase().startsWith("exm_")) {
					// The server reports schedule collisions; the user is asked whether to continue
					perguntacolisoes = true;
					mRetMsg = returnData.substring(4);
					retorno = false;
				}

			} catch (ConnectException e8) {
				mRetMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				retorno = false;
			} catch (Exception e) {
				mRetMsg = e.getMessage();
				retorno = false;
			}
			return retorno;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pgDial.dismiss();
			
			// Success closes the screen; a collision reply shows a two-button prompt; any other
			// failure shows the message and leaves the form open.
			if (result) {
				finish();
			}else {
				if (perguntacolisoes){
					Alert lMsg = new Alert(mctx);
					lMsg.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context pCtx, int pTecla, String pBTXT, String pCallID, String pExtra) {
							// Key 1 starts a new task, whose onPreExecute re-reads the form, and
							// sends it again with the collision check off.
							if (pTecla == 1){
								(new GravaEvento(false)).execute();
							}
						}
					});
					lMsg.Show2ButtonAlert("Atenção", mRetMsg, "Continuar", "Cancelar");
					
				}else{
					Alert lMsg = new Alert(mctx);
					lMsg.ShowInfoAlert("Falha na gravação do registo", mRetMsg, "Ok");
				}
			}
		}  	
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	/**
	 * Builds the import filters for this event number: lfiltro selects the TabEventos row, and
	 * each tabelast entry is "table:join clause" ending in "<@>", limiting products, clients,
	 * suppliers, their addresses and works to rows linked to the event. For number 12 the first
	 * filter is "TabEventos:Where TabEventos.NumRegisto=12<@>".
	 */
	private void SetImportaTab() {
		
		// Código para importar Dados 
		String lfiltro = "TabEventos:Where TabEventos.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>"; 
		String tabelast = ""; 
		
		tabelast += "produtos:Inner Join TabEventos  as TabEvFiltros on TabEvFiltros.Produto=Produtos.Codigo and TabEvFiltros.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>";		 
	
		tabelast += "clientes:Inner Join TabEventos as TabEvFiltros on TabEvFiltros.CliFor='C' and TabEvFiltros.Entidade=Clientes.Codigo and TabEvFiltros.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>";			
	
		tabelast += "fornece:Inner Join TabEventos as TabEvFiltros on TabEvFiltros.CliFor='F' and TabEvFiltros.Entidade=Fornece.Codigo and TabEvFiltros.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>";			
		
		tabelast += "clientesmoradas:inner join TabEventos as TabEvFiltros on TabEvFiltros.CliFor='C' and TabEvFiltros.Entidade = ClientesMoradas.Cliente and TabEvFiltros.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>";			

		tabelast += "fornecemoradas:inner join TabEventos as TabEvFiltros on TabEvFiltros.CliFor='F' and TabEvFiltros.Entidade = ForneceMoradas.Cliente and TabEvFiltros.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>";			
		
		tabelast += "obras:inner join TabEventos as TabEvFiltros on TabEvFiltros.NumObra = Obras.NumObra and TabEvFiltros.NumRegisto=" + String.valueOf(mNumRegisto) + "<@>";			
		
		

		// Cleared before each import started by this screen.
		MainMod.LastSyncEnventos = "";
		OL_GetTabelasLista mGetTabs = new OL_GetTabelasLista(mctx, "synceventos", lfiltro, tabelast, MainMod.DB_Online_Transf + mdbSuffix);
		mGetTabs.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			
			@Override
			public void onFinished(boolean pRet, String pRetString) {
				// A failed import only shows an alert, so the form keeps its defaults; success
				// starts LoadDados.
				if (!pRet) {
					Alert lMsg = new Alert(mctx);
					lMsg.ShowInfoAlert("Falha ao importar os dados", pRetString, "Ok");
				}else{
					(new LoadDados()).execute();
				}
			}
		});
		// Starts the import; the listener above runs when it finishes.
		mGetTabs.doWork();
		
	}	
	

}
