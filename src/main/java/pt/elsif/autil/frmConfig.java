/*
 * Edits one row of the Configura table in the local configuration database, chosen by the "modo"
 * and "numreg" extras that GetBaseIntent packs: mode N starts from blank fields and inserts a new
 * row, mode A loads row NumRegisto and updates it. onCreate binds the widgets and their listeners,
 * reads the extras and then calls LoadDados, so every widget field must be assigned before that
 * last call. Connection fields can also be filled from a scanned QR payload, either from the
 * scanner screen's result or from the scanner receiver that is registered in onCreate and released
 * in onDestroy. Saving runs Gravar, which may ask for confirmation, then SaveDados, which
 * validates, checks for duplicates and writes inside one transaction with SaveAgendas adding the
 * schedule columns. Printer choices are kept through SaveSettings rather than in the table.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.autil.Alert.RetAlertListener;
import pt.elsif.autil.PrintersDialog.OnPrintersDialogResultListener;
import pt.elsif.autil.ZebraScanner.ScanReceivedListener;

/**
 * The widget fields are assigned once in onCreate and then read by LoadDados, SaveDados and both
 * QR handlers; the two agenda lists are replaced by the dialogs and by LoadDados, and are written
 * out only through SaveAgendas.
 */
public class frmConfig extends Activity {

	private ImageButton butQRConfig;
	private Context mctx;
	/**
	 * butGravar starts the save path; the two agenda buttons open a schedule dialog seeded with
	 * the current list.
	 */
	private EButton butGravar,butAgenda_sync_obras,butAgenda_sync_eventos;
	private Button butPrintersDialog;
	/**
	 * Each box except chkPapelContinuo maps to an integer column of Configura holding 0 or 1;
	 * chkPapelContinuo is stored under the "PapelCont" setting instead.
	 */
	private CheckBox chkVibraAlertas,chkTocaAlertas,chkUsaTransferencias,chkUsaInventario,chkUsaFFornecedores,chkUsaFClientes,chkUsaObras,chkUsaImpEtiquetas,chkUsaEventos,chkUsaDevolveFor,chkVerLancaRepidoVoltar,chkUsaConsultas
	,chkPesqProTresNiveis,chkUsaQuantCodBarras,chkNaoLancaLoteAuto,chkUsaContagemExistencias,chkTransferenciasSemExist
	,chkUsaConsultasOL,chkUsaFClientesOL,chkUsaObrasOL,chkUsaImpEtiquetasOL,chkUsaConfSepCli,chkUsaConfTransfArm,chkUsaTransferenciasVend,chkPesqCliCodigo,chkPesqForCodigo,chkImagensProdutos
	,chkUsaDevGuiasFor	,chkImportaProdBloq,chkUsaConfEncFor,chkPapelContinuo;
	/**
	 * txtBlueAddr is stored under the "BluAddr" setting; the other fields map to text columns of
	 * Configura.
	 */
	private EditText txtServerAddress,txtSQLServer,txtSQLLogin,txtSQLPassword,txtSQLDatabase,txtArmazemDef,txtLocalizacaoDef
	,txtSQLServerLIC,txtSQLLoginLIC,txtSQLPasswordLIC,txtBlueAddr;
	/**
	 * Each bar ranges 0 to 61 minutes because of setMax(61), where 0 means the sync is off.
	 */
	SeekBar seekBarSyncObras,seekBarSyncProdutos,seekBarSyncEventos;
	/**
	 * Labels for the three bars, rewritten by each bar's change listener.
	 */
	TextView txtseekBarSyncObras,txtSyncProdutos,txtSyncEventos;
	/**
	 * Printer model selector; its key, not its label, is what gets saved as "ModeloImp" (default
	 * "0").
	 */
	private Esel eselModeloImpressora;
	/**
	 * Starts empty; an empty list makes SaveAgendas add no Sync_obras_ columns, so an update
	 * leaves those columns as they were.
	 */
	private ArrayList<AgendaSync> m_agenda_obras = new ArrayList<AgendaSync>();
	private ArrayList<AgendaSync> m_agenda_eventos = new ArrayList<AgendaSync>();

	/**
	 * Created and registered in onCreate and unregistered in onDestroy; its listener fills the
	 * same fields as a camera scan.
	 */
	private ZebraScanner mZebraScanner;
	//Chaves necessárias
	//-------------------------------------------------------------
	private String m_modo="";
	/**
	 * NumRegisto of the row being edited; stays 0 when the extra is missing, and SaveDados also
	 * uses it to exclude this row from the duplicate check.
	 */
	private int m_numreg=0;
	//-------------------------------------------------------------
	private boolean bigscr = false;

	//Retorna o Intent correspondente
	public static Intent GetBaseIntent(Context ctx,String modo,int numreg ) {
		// The mode is upper-cased here and again in onCreate, so "n" and "N" behave the same; a
		// null modo throws here.
		Intent it = new Intent(ctx, frmConfig.class);
		Bundle b = new Bundle();
		b.putString("modo", modo.toUpperCase());
		b.putInt("numreg", numreg);
		it.putExtras(b);
		return it;
	}
	/**
	 * Widgets are bound before the extras are read, and LoadDados runs last because it writes into
	 * every field assigned here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Either layout may be used, so both must define every id looked up below, since each
		// lookup result is used without a null check.
		bigscr = Funcoes.IsBigDisplay(this);

		mctx =this;

		if(bigscr)
			this.setContentView(R.layout.frmconfig_tab);
		else
		    this.setContentView(R.layout.frmconfig);

		// The dialog gets the current list, and the listener replaces the field only when Ret is
		// true, so cancelling keeps the previous schedule.
		butAgenda_sync_eventos = (EButton)this.findViewById(R.id.butAgenda_sync_eventos);
		butAgenda_sync_eventos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dlgConfigAgendaSync dlg = new dlgConfigAgendaSync(mctx,"Agenda sincr. de eventos",m_agenda_eventos);

				dlg.setOnSelecionouListener(new dlgConfigAgendaSync.onSelecionouListener() {

					@Override
					public void onSelecionou(Boolean Ret, ArrayList<AgendaSync> agenda) {

						if(Ret)
							m_agenda_eventos = agenda;
					}
				});

				dlg.show();
			}
		});

		// Same pattern as the events schedule, writing to m_agenda_obras only on a confirmed
		// result.
		butAgenda_sync_obras = (EButton)this.findViewById(R.id.butAgenda_sync_obras);
		butAgenda_sync_obras.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dlgConfigAgendaSync dlg = new dlgConfigAgendaSync(mctx,"Horário sincr. de obras",m_agenda_obras);

				dlg.setOnSelecionouListener(new dlgConfigAgendaSync.onSelecionouListener() {

					@Override
					public void onSelecionou(Boolean Ret, ArrayList<AgendaSync> agenda) {

						if(Ret)
							m_agenda_obras = agenda;
					}
				});

				dlg.show();
			}
		});

		txtServerAddress = (EditText)this.findViewById(R.id.conf_txtServerAddress);
		txtSQLServer = (EditText)this.findViewById(R.id.conf_txtSQLServer);
		txtSQLLogin = (EditText)this.findViewById(R.id.conf_txtSQLLogin);
		txtSQLPassword = (EditText)this.findViewById(R.id.conf_txtSQLPassword);
		txtSQLDatabase = (EditText)this.findViewById(R.id.conf_txtSQLDatabase);
		chkVibraAlertas = (CheckBox)this.findViewById(R.id.conf_chkVibraAlertas);
		chkTocaAlertas = (CheckBox)this.findViewById(R.id.conf_chkTocaAlertas);
		chkUsaConsultas = (CheckBox)this.findViewById(R.id.conf_chkUsaConsultas);

		chkUsaTransferencias = (CheckBox)this.findViewById(R.id.conf_chkUsaTransferencias);
		// Keeps chkTransferenciasSemExist enabled while either transfer box is checked, e.g. both
		// unchecked disables it; the listener runs only on a change, after both referenced fields
		// are assigned.
		chkUsaTransferencias.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

				chkTransferenciasSemExist.setEnabled(isChecked || chkUsaTransferenciasVend.isChecked());
			}
		});
		chkUsaTransferenciasVend = (CheckBox)this.findViewById(R.id.conf_chkUsaTransferenciasVend);
		chkUsaTransferenciasVend.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

				chkTransferenciasSemExist.setEnabled(isChecked || chkUsaTransferencias.isChecked());
			}
		});
		chkTransferenciasSemExist = (CheckBox)this.findViewById(R.id.conf_chkTransferenciasSemExist);

		chkUsaInventario = (CheckBox)this.findViewById(R.id.conf_chkUsaInventario);
		chkUsaFFornecedores = (CheckBox)this.findViewById(R.id.conf_chkUsaFFornecedores);
		chkUsaFClientes = (CheckBox)this.findViewById(R.id.conf_chkUsaFClientes);
		chkUsaObras = (CheckBox)this.findViewById(R.id.conf_chkUsaObras);
		chkUsaContagemExistencias = (CheckBox)this.findViewById(R.id.conf_chkContaExistencias);
		// Hidden from the user, and LoadDados unchecks it, so the lock-out listener below is not
		// reached from this screen's own controls.
		chkUsaContagemExistencias.setVisibility(View.GONE);

		chkUsaImpEtiquetas = (CheckBox)this.findViewById(R.id.conf_chkUsaImpEtiquetas);
		chkUsaDevolveFor = (CheckBox)this.findViewById(R.id.conf_chkUsaDevolveFor);
		chkVerLancaRepidoVoltar = (CheckBox)this.findViewById(R.id.conf_chkVerLancaRapidoVoltar);
		chkPesqProTresNiveis = (CheckBox)this.findViewById(R.id.conf_chkPesqProTresNiveis);
		chkUsaQuantCodBarras = (CheckBox)this.findViewById(R.id.conf_chkUsaQuantCodBarras);
		chkNaoLancaLoteAuto = (CheckBox)this.findViewById(R.id.conf_chkNaoLancaLoteAuto);

		// When checked, seven module boxes are cleared and disabled; unchecking re-enables them
		// but does not restore their earlier checked state.
		chkUsaContagemExistencias.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

				if(chkUsaContagemExistencias.isChecked()){
					chkUsaConsultas.setChecked(false);
					chkUsaConsultas.setEnabled(false);
					chkUsaTransferencias.setChecked(false);
					chkUsaTransferencias.setEnabled(false);
					chkUsaInventario.setChecked(false);
					chkUsaInventario.setEnabled(false);
					chkUsaFFornecedores.setChecked(false);
					chkUsaFFornecedores.setEnabled(false);
					chkUsaFClientes.setChecked(false);
					chkUsaFClientes.setEnabled(false);
					chkUsaObras.setChecked(false);
					chkUsaObras.setEnabled(false);
					chkUsaDevolveFor.setChecked(false);
					chkUsaDevolveFor.setEnabled(false);
				}else{
					chkUsaConsultas.setEnabled(true);
					chkUsaTransferencias.setEnabled(true);
					chkUsaInventario.setEnabled(true);
					chkUsaFFornecedores.setEnabled(true);
					chkUsaFClientes.setEnabled(true);
					chkUsaObras.setEnabled(true);
					chkUsaDevolveFor.setEnabled(true);
				}

			}
		});
		
		chkUsaConsultasOL = (CheckBox)this.findViewById(R.id.conf_chkUsaConsultasOL);
		chkUsaFClientesOL = (CheckBox)this.findViewById(R.id.conf_chkUsaFClientesOL);
		chkUsaObrasOL = (CheckBox)this.findViewById(R.id.conf_chkUsaObrasOL);
		chkUsaImpEtiquetasOL = (CheckBox)this.findViewById(R.id.conf_chkUsaImpEtiquetasOL);
		chkUsaConfSepCli = (CheckBox)this.findViewById(R.id.conf_chkUsaConfSepCli);
		chkUsaConfTransfArm = (CheckBox)this.findViewById(R.id.conf_chkUsaConfTransfArm);
		chkUsaDevGuiasFor = (CheckBox)this.findViewById(R.id.conf_chkUsaDevGuiasFor);
		chkImportaProdBloq = (CheckBox)this.findViewById(R.id.conf_chkImportaProdBloq);
		chkUsaConfEncFor = (CheckBox)this.findViewById(R.id.conf_chkUsaConfEncFor);
		chkUsaEventos = (CheckBox)this.findViewById(R.id.conf_chkUsaEventos);

		chkImagensProdutos = (CheckBox)this.findViewById(R.id.conf_chkImagensProdutos);

		txtSQLServerLIC = (EditText)this.findViewById(R.id.conf_txtSQLServerLic);
		txtSQLLoginLIC = (EditText)this.findViewById(R.id.conf_txtSQLLoginLic);
		txtSQLPasswordLIC = (EditText)this.findViewById(R.id.conf_txtSQLPasswordLic);

		seekBarSyncObras = (SeekBar) findViewById(R.id.conf_seekBarTempoSync);
		// With max 61 the user picks 0 to 61; the listener shows the off text for 0 and, for
		// example, "25 mins" for 25.
		seekBarSyncObras.setMax(61);
		seekBarSyncObras.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if(progress == 0){
					txtseekBarSyncObras.setText("Sincronização Desligada");
					return;
				}

				txtseekBarSyncObras.setText(progress +" mins");
			}
		});
		// Assigned after the listener is attached, which works because the listener first fires
		// when LoadDados sets the progress.
		txtseekBarSyncObras = (TextView) this.findViewById(R.id.conf_txtseekBarTempoSync);

		txtSyncProdutos = (TextView) this.findViewById(R.id.conf_txtSyncProdutos);
		seekBarSyncProdutos = (SeekBar) findViewById(R.id.conf_seekBarSyncProdutos);
		// Same 0 to 61 range and off-at-zero labelling as the works bar.
		seekBarSyncProdutos.setMax(61);
		seekBarSyncProdutos.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if(progress == 0){
					txtSyncProdutos.setText("Sincronização Desligada");
					return;
				}

				txtSyncProdutos.setText(progress +" mins");
			}
		});

		txtSyncEventos = (TextView) this.findViewById(R.id.conf_txtSyncEventos);
		seekBarSyncEventos = (SeekBar) findViewById(R.id.conf_seekBarSyncEventos);
		// Same 0 to 61 range and off-at-zero labelling as the works bar.
		seekBarSyncEventos.setMax(61);
		seekBarSyncEventos.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if(progress == 0){
					txtSyncEventos.setText("Sincronização Desligada");
					return;
				}

				txtSyncEventos.setText(progress +" mins");
			}
		});

		chkPesqCliCodigo = (CheckBox)this.findViewById(R.id.conf_chkPesqCliCodigo);
		chkPesqForCodigo = (CheckBox)this.findViewById(R.id.conf_chkPesqForCodigo);

		//Processa os parâmetros
		Bundle bparams = this.getIntent().getExtras();

		// With no extras m_modo stays "", which is neither N nor A, so LoadDados takes the load
		// branch for NumRegisto 0.
		if(bparams != null){

			if(bparams.containsKey("modo"))
				m_modo = bparams.getString("modo").toUpperCase();

			if(bparams.containsKey("numreg"))
				m_numreg = bparams.getInt("numreg");

		}

		txtBlueAddr = (EditText) this.findViewById(R.id.conf_txtBlueAddr);
		eselModeloImpressora = (Esel) this.findViewById(R.id.conf_eselModeloImpressora);
		// Items are key:label pairs separated by ";"; the numeric key is what SetChave and
		// GetChave exchange with the "ModeloImp" setting.
		String strtipos = "0:Zebra MZ320;3:SPRT L51;2:Documento PDF;4:Zebra (ZPL);";
		eselModeloImpressora.SetLista(strtipos, ":", ";");

		butPrintersDialog = (Button) findViewById(R.id.butPrintersDialog);
		butPrintersDialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog is seeded with the typed address and overwrites the field only when
				// the user confirms.
				PrintersDialog dlg = new PrintersDialog(mctx, txtBlueAddr.getText().toString());
				dlg.setTitle("Dispositivos disponíveis:");
				dlg.setCancelable(true);
				dlg.setOnPrintersDialogResultListener(new OnPrintersDialogResultListener() {

					@Override
					public void OnPrintersDialog(Boolean Ok, String Result) {

						if(Ok)
							txtBlueAddr.setText(Result);
					}
				});
				dlg.show();
			}
		});

		chkPapelContinuo = (CheckBox)this.findViewById(R.id.conf_chkPapelContinuo);

		butGravar = (EButton)this.findViewById(R.id.butGravar);
		butGravar._setAutoResizeImgs(false);

		butGravar.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Gravar();

			}
		});

		butQRConfig = (ImageButton) this.findViewById(R.id.butQRConfig);
		butQRConfig.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result comes back through onActivityResult under the same request code
				// MainMod.FRMSCANNER.
				Intent it = frmScanner.GetBaseIntent(mctx,"Scan");
				startActivityForResult(it, MainMod.FRMSCANNER);
			}
		});

		txtArmazemDef   = (EditText) this.findViewById(R.id.conf_txtArmazemDef);
		txtLocalizacaoDef = (EditText) this.findViewById(R.id.conf_txtLocalizacaoDef);
		// The listener field is initialised when the instance is built, before onCreate, so it is
		// non-null when handed over here.
		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(onScanReceivedListener);
		mZebraScanner.RegisterReceiver();

		// Runs last so every widget it fills has already been looked up.
		LoadDados();
	}


	@Override
	protected void onDestroy() {
		// Pairs with RegisterReceiver in onCreate so the receiver does not outlive the activity.
		super.onDestroy();
		//Desativa o serviço
		mZebraScanner.UnregisterReceiver();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled scan is ignored; a missing data extra throws and is logged by the outer
		// catch.
		if(resultCode == RESULT_OK){
			try{
				if(requestCode == MainMod.FRMSCANNER){

					String Barcode = data.getExtras().getString("barcode");
					QRCodeConfig qrConfig = new QRCodeConfig("WEuroGest");

					qrConfig.Init(Barcode);

					try{
						txtServerAddress.setText("http://" + qrConfig.getValue("WS_Address") + ":" + qrConfig.getValue("WS_Port") + "/AndroidImportService");
						txtSQLServer.setText(qrConfig.getValue("WS_SQLServer"));
						txtSQLLogin.setText(qrConfig.getValue("WS_SQLLogin"));
						txtSQLPassword.setText(qrConfig.getValue("WS_SQLPassword"));
						txtSQLDatabase.setText(qrConfig.getValue("WS_SQLDB"));
						txtSQLServerLIC.setText(qrConfig.getValue("WS_SQLServerLIC"));
						txtSQLLoginLIC.setText(qrConfig.getValue("WS_SQLLoginLIC"));
						txtSQLPasswordLIC.setText(qrConfig.getValue("WS_SQLPasswordLIC"));

					}catch (Exception e) {
						Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}

		}
	}

	/**
	 * A server name with "/" (e.g. "srv/inst") asks for confirmation, while "srv\inst" saves at
	 * once; on success the activity closes with RESULT_OK, otherwise it stays open.
	 */
	private void Gravar(){

		String alerta = "";

		String sqlserver = txtSQLServer.getText().toString();
		String sqlserverlic = txtSQLServerLIC.getText().toString();

		//Se o nome do servidor tiver / então coloca um alerta
		if(sqlserver.contains("/") || sqlserverlic.contains("/"))
			alerta = "A definição dos servidores de SQL contêm / no seu nome.\n" +
					"O que normalmente é usado para várias instâncias de SQL seria \\";

		if(alerta.equals("")){
			if(SaveDados()){
				setResult(RESULT_OK);
				finish();
			}
		}else{
			Alert al = new Alert(mctx);
			al.Show2ButtonAlert("Atenção", alerta, "Continuar", "Cancelar").show();

			// Only the first button ("Continuar") proceeds to SaveDados; "Cancelar" leaves the
			// form as it is.
			al.setOnRetAlertListener(new RetAlertListener() {

				@Override
				public void RetAlert(Context context, int Ret, String Result,	String Prog, String TAG) {

					if(Ret == Alert.Button1)
						if(SaveDados()){
							setResult(RESULT_OK);
							finish();
						}
				}
			});
			return;
		}

	}

	/**
	 * Fills the form from Configura, then the printer settings; the two parts have separate
	 * catches, so a database failure still lets the printer fields load.
	 */
	private void LoadDados(){

		DB_Config db_config = new DB_Config(mctx,  MainMod.DB_ConfigName);

		try{

			db_config.open();

			if(m_modo.equals("N")){
				txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
				txtSQLDatabase.setText("EuroGestXXXX");
				txtSQLDatabase.setEnabled(true);

				seekBarSyncObras.setProgress(10);

				seekBarSyncProdutos.setProgress(0);

				seekBarSyncEventos.setProgress(0);

				txtServerAddress.setText("http://");
				txtSQLServer.setText("");
				txtSQLLogin.setText("");
				txtSQLPassword.setText("");
				txtSQLDatabase.setText("");
				txtSQLServerLIC.setText("");
				txtSQLLoginLIC.setText("");
				txtSQLPasswordLIC.setText("");

			}else{

				// NumRegisto is bound as a parameter; when no row matches, moveToFirst is false
				// and the fields keep their layout defaults.
				Cursor c = db_config.Database().rawQuery("Select * from Configura Where NumRegisto=?", new String[]{String.valueOf(m_numreg)});

				if(c.moveToFirst()){
					txtServerAddress.setText(c.getString(c.getColumnIndex("ServerAddress")));
					txtSQLServer.setText(c.getString(c.getColumnIndex("SQLServer")));
					txtSQLLogin.setText(c.getString(c.getColumnIndex("SQLLogin")));
					txtSQLPassword.setText(c.getString(c.getColumnIndex("SQLPassword")));
					txtSQLDatabase.setText(c.getString(c.getColumnIndex("SQLDatabase")));
					// The database name is locked when editing, since with the server it
					// identifies the company in the duplicate check.
					txtSQLDatabase.setEnabled(false);
					txtSQLServerLIC.setText(c.getString(c.getColumnIndex("SQLServerLic")));
					txtSQLLoginLIC.setText(c.getString(c.getColumnIndex("SQLLoginLic")));
					txtSQLPasswordLIC.setText(c.getString(c.getColumnIndex("SQLPasswordLic")));
					// Only the stored value 1 counts as checked; any other value, such as 2 or 0,
					// leaves the box unchecked.
					chkUsaConsultas.setChecked(c.getInt(c.getColumnIndex("UsaConsultas")) == 1 ? true : false);
					chkUsaTransferencias.setChecked(c.getInt(c.getColumnIndex("UsaTransferencias")) == 1 ? true : false);
					chkTransferenciasSemExist.setChecked(c.getInt(c.getColumnIndex("TransferenciasSemExist")) == 1 ? true : false);
					chkUsaInventario.setChecked(c.getInt(c.getColumnIndex("UsaInventario")) == 1 ? true : false);
					chkUsaFFornecedores.setChecked(c.getInt(c.getColumnIndex("UsaFFornecedores")) == 1 ? true : false);
					chkUsaFClientes.setChecked(c.getInt(c.getColumnIndex("UsaFClientes")) == 1 ? true : false);
					chkUsaObras.setChecked(c.getInt(c.getColumnIndex("UsaObras")) == 1 ? true : false);
					chkImagensProdutos.setChecked(c.getInt(c.getColumnIndex("ImagensProdutos")) == 1 ? true : false);
					chkUsaDevolveFor.setChecked(c.getInt(c.getColumnIndex("UsaDevolveFor")) == 1 ? true : false);
					chkUsaContagemExistencias.setChecked(false);
					chkVibraAlertas.setChecked(c.getInt(c.getColumnIndex("VibraAlertas")) == 1 ? true : false);
					chkTocaAlertas.setChecked(c.getInt(c.getColumnIndex("TocaAlertas")) == 1 ? true : false);

					// A stored 0 matches the bar's initial progress, so setProgress raises no
					// change event and the off label is set directly here.
					int progressnum = c.getInt(c.getColumnIndex("TempoSyncObrasMin"));

					if(progressnum == 0){
						txtseekBarSyncObras.setText("Sincronização Desligada");
					}

					seekBarSyncObras.setProgress(progressnum);

					chkUsaImpEtiquetas.setChecked(c.getInt(c.getColumnIndex("UsaImpEtiquetas")) == 1 ? true : false);
					chkVerLancaRepidoVoltar.setChecked(c.getInt(c.getColumnIndex("VerLancaRapidoVoltar")) == 1 ? true : false);
					chkPesqProTresNiveis.setChecked(c.getInt(c.getColumnIndex("PesqProTresNiveis")) == 1 ? true : false);
					chkUsaQuantCodBarras.setChecked(c.getInt(c.getColumnIndex("UsaQuantCodBarras")) == 1 ? true : false);

					txtArmazemDef.setText(c.getString(c.getColumnIndex("ArmazemDef")));
					txtLocalizacaoDef.setText(c.getString(c.getColumnIndex("LocalizacaoDef")));

					chkNaoLancaLoteAuto.setChecked(c.getInt(c.getColumnIndex("NaoLancaLoteAuto")) == 1 ? true : false);


					seekBarSyncProdutos.setProgress(c.getInt(c.getColumnIndex("SyncProdutos")));

					// Same reason as the works bar: a zero value raises no change event, so the
					// label is set explicitly.
					if(c.getInt(c.getColumnIndex("SyncProdutos")) == 0)
						txtSyncProdutos.setText("Sincronização Desligada");

					chkUsaConsultasOL.setChecked(c.getInt(c.getColumnIndex("UsaConsultasOL")) == 1 ? true : false);
					chkUsaFClientesOL.setChecked(c.getInt(c.getColumnIndex("UsaFClientesOL")) == 1 ? true : false);
					chkUsaObrasOL.setChecked(c.getInt(c.getColumnIndex("UsaObrasOL")) == 1 ? true : false);
					chkUsaImpEtiquetasOL.setChecked(c.getInt(c.getColumnIndex("UsaImpEtiquetasOL")) == 1 ? true : false);
					chkUsaConfSepCli.setChecked(c.getInt(c.getColumnIndex("UsaConfSepCli")) == 1 ? true : false);
					chkUsaConfTransfArm.setChecked(c.getInt(c.getColumnIndex("UsaConfTransfArm")) == 1 ? true : false);
					chkUsaDevGuiasFor.setChecked(c.getInt(c.getColumnIndex("UsaDevGuiasFor")) == 1 ? true : false);
					chkImportaProdBloq.setChecked(c.getInt(c.getColumnIndex("ImportaProdBloq")) == 1 ? true : false);
					chkUsaConfEncFor.setChecked(c.getInt(c.getColumnIndex("UsaConfEncFor")) == 1 ? true : false);
					chkUsaTransferenciasVend.setChecked(c.getInt(c.getColumnIndex("UsaTransferenciasVend")) == 1 ? true : false);

					chkPesqCliCodigo.setChecked(c.getInt(c.getColumnIndex("PesqCliCodigo")) == 1 ? true : false);
					chkPesqForCodigo.setChecked(c.getInt(c.getColumnIndex("PesqForCodigo")) == 1 ? true : false);
					chkUsaEventos.setChecked(c.getInt(c.getColumnIndex("UsaEventos")) == 1 ? true : false);

					seekBarSyncEventos.setProgress(c.getInt(c.getColumnIndex("SyncEventos")));

					if(c.getInt(c.getColumnIndex("SyncEventos")) == 0)
						txtSyncEventos.setText("Sincronização Desligada");

					// Both schedules are read from the same cursor row before it is closed.
					m_agenda_obras = MainMod.ReadAgenda("Obras",c);
					m_agenda_eventos = MainMod.ReadAgenda("Eventos",c);
				}

				c.close();
			}
			db_config.close();

		}catch (Exception e) {}

		try{
			// Defaults apply when nothing was saved: model key "0", empty address and continuous
			// paper checked.
			eselModeloImpressora.SetChave(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
			txtBlueAddr.setText(SaveSettings.getStringSetting(mctx, "BluAddr", ""));
			chkPapelContinuo.setChecked(SaveSettings.getIntSetting(mctx, "PapelCont", 1) == 1);
		}catch(Exception e){}
	}

	/**
	 * Returns false when validation, the duplicate check or the database write fails; otherwise it returns true.
	 */
	private boolean SaveDados(){

		// Validation order is SQL server, licensing server, database, login, licensing login, then
		// service URL; the first empty trimmed value stops the save, and the passwords are not
		// required.
		String sqlserver = txtSQLServer.getText().toString();
		String database = txtSQLDatabase.getText().toString();
		String loginsql = txtSQLLogin.getText().toString();
		String serverurl = txtServerAddress.getText().toString();
		String sqlserverlic = txtSQLServerLIC.getText().toString();
		String loginlic = txtSQLLoginLIC.getText().toString();
		String armazemdef = txtArmazemDef.getText().toString();
		String localdef = txtLocalizacaoDef.getText().toString();

		if(sqlserver.trim().equals("")){
			txtSQLServer.requestFocus();
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if(sqlserverlic.trim().equals("")){
			txtSQLServerLIC.requestFocus();
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server de Licenciamento!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if(database.trim().equals("")){
			VibraSounds.Play_Fail(mctx);
			txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Nome da Base de Dados!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if(loginsql.trim().equals("")){
			VibraSounds.Play_Fail(mctx);
			txtSQLLogin.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if(loginlic.trim().equals("")){
			VibraSounds.Play_Fail(mctx);
			txtSQLLoginLIC.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor de Licenciamento!", Toast.LENGTH_SHORT).show();
			return false;
		}


		if(serverurl.trim().equals("")){
			VibraSounds.Play_Fail(mctx);
			txtServerAddress.setText("http://" + sqlserver + ":porta/androidimportservice");
			Toast.makeText(mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", Toast.LENGTH_SHORT).show();
			txtServerAddress.requestFocus();
			return false;
		}

		int tocaalertas,vibraalertas,usaconsultas,usatransferencias,usainventario,usaffornecedores,usafclientes,usaobras
		,usaimpetiquetas,usadevolvefor,verlancarapido,pesqprotresniveis,usaquantcodbarras,naolancarloteauto,usacontagemstock
		,imagensprodutos,usatransferenciasvend,pesqclicod,pesqforcod,usaeventos;

		// Each checkbox becomes 0 or 1 for its integer column.
		int transfSemExist = chkTransferenciasSemExist.isChecked() == true ? 1 : 0;

		tocaalertas = chkTocaAlertas.isChecked() == true ? 1 : 0;
		vibraalertas = chkVibraAlertas.isChecked() == true ? 1 : 0;
		usaconsultas = chkUsaConsultas.isChecked() == true ? 1 : 0;
		usatransferencias = chkUsaTransferencias.isChecked() == true ? 1 : 0;
		usainventario = chkUsaInventario.isChecked() == true ? 1 : 0;
		usaffornecedores = chkUsaFFornecedores.isChecked() == true ? 1 : 0;
		usafclientes = chkUsaFClientes.isChecked() == true ? 1 : 0;
		usaobras = chkUsaObras.isChecked() == true ? 1 : 0;
		usadevolvefor = chkUsaDevolveFor.isChecked() == true ? 1 : 0;
		imagensprodutos = chkImagensProdutos.isChecked() == true ? 1 : 0;

		usacontagemstock = chkUsaContagemExistencias.isChecked() == true ? 1 : 0;
		usaimpetiquetas = chkUsaImpEtiquetas.isChecked() == true ? 1 : 0;
		verlancarapido = chkVerLancaRepidoVoltar.isChecked() == true ? 1 : 0;
		pesqprotresniveis = chkPesqProTresNiveis.isChecked() == true ? 1 : 0;
		usaquantcodbarras = chkUsaQuantCodBarras.isChecked() == true ? 1 : 0;
		naolancarloteauto = chkNaoLancaLoteAuto.isChecked() == true ? 1 : 0;
		usatransferenciasvend = chkUsaTransferenciasVend.isChecked() == true ? 1 : 0;

		pesqclicod = chkPesqCliCodigo.isChecked() == true ? 1 : 0;
		pesqforcod = chkPesqForCodigo.isChecked() == true ? 1 : 0;
		usaeventos = chkUsaEventos.isChecked() == true ? 1 : 0;

		DB_Config db_config = new DB_Config(mctx,  MainMod.DB_ConfigName);
		db_config.open();
		boolean gravou = false;

		try{

			//Verifica se não existe a mesma empresa para o mesmo servidor
			Cursor c = db_config.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and NumRegisto <>?", new String[]{sqlserver,database,String.valueOf(m_numreg)});

			// This exit happens before any write and returns false.
			if(c.getCount() != 0){
				c.close();
				db_config.close();
				txtSQLServer.requestFocus();
				VibraSounds.Play_Fail(mctx);
				Alert al = new Alert(mctx);
				al.ShowInfoAlert("Atenção:","Já existe a empresa " + database + " para o servidor " + sqlserver + "!", "Ok");
				return false;
			}
			c.close();


			// The three updates and the insert or update share one transaction, so the row flags
			// are not left half-changed.
			db_config.Database().beginTransaction();

			//Desativa os anteriores
			db_config.Database().execSQL("Update Configura Set LastActivo=0");
			// LastActivo is first cleared, then set to each row's Activo, then Activo is cleared:
			// a row that was active ends with Activo 0 and LastActivo 1, the rest with both 0.
			db_config.Database().execSQL("Update Configura Set LastActivo=Activo");
			db_config.Database().execSQL("Update Configura Set Activo=0");

			ContentValues values = new ContentValues();

			// The saved row becomes the only active one and has its own LastActivo set to 0 below.
			values.put("Activo", 1);

			// NomeEmpresa is set to blank only on insert, so an update keeps the existing name.
			if(m_modo.equals("N")){
				values.put("NomeEmpresa", "");
			}

			values.put("ServerAddress", serverurl);

			values.put("SQLServer", sqlserver);
			values.put("SQLLogin", loginsql);
			values.put("SQLPassword", txtSQLPassword.getText().toString());
			values.put("SQLDatabase", database);
			values.put("LastActivo", 0);
			values.put("VibraAlertas", vibraalertas);
			values.put("TocaAlertas", tocaalertas);
			values.put("UsaConsultas", usaconsultas);
			values.put("UsaTransferencias", usatransferencias);
			values.put("TransferenciasSemExist", transfSemExist);
			values.put("UsaInventario", usainventario);
			values.put("UsaFFornecedores", usaffornecedores);
			values.put("UsaFClientes", usafclientes);
			values.put("UsaObras", usaobras);
			values.put("UsaContagemExistencia", usacontagemstock);
			values.put("UsaDevolveFor", usadevolvefor);
			values.put("ImagensProdutos", imagensprodutos);

			//Licenciamento
			values.put("SQLServerLic", sqlserverlic);
			values.put("SQLLoginLic", loginlic);
			values.put("SQLPasswordLic", txtSQLPasswordLIC.getText().toString());

			values.put("TempoSyncObrasMin", seekBarSyncObras.getProgress());

			values.put("UsaImpEtiquetas", usaimpetiquetas);
			values.put("VerLancaRapidoVoltar", verlancarapido);

			values.put("PesqProTresNiveis", pesqprotresniveis);
			values.put("UsaQuantCodBarras", usaquantcodbarras);
			values.put("NaoLancaLoteAuto", naolancarloteauto);
			values.put("ArmazemDef", armazemdef);
			values.put("LocalizacaoDef", localdef);

			values.put("SyncProdutos", seekBarSyncProdutos.getProgress());

			values.put("UsaConsultasOL", Funcoes.BoolToInt(chkUsaConsultasOL.isChecked()));
			values.put("UsaFClientesOL", Funcoes.BoolToInt(chkUsaFClientesOL.isChecked()));
			values.put("UsaObrasOL", Funcoes.BoolToInt(chkUsaObrasOL.isChecked()));
			values.put("UsaImpEtiquetasOL", Funcoes.BoolToInt(chkUsaImpEtiquetasOL.isChecked()));
			values.put("UsaConfSepCli", Funcoes.BoolToInt(chkUsaConfSepCli.isChecked()));
			values.put("UsaConfTransfArm", Funcoes.BoolToInt(chkUsaConfTransfArm.isChecked()));
			values.put("UsaDevGuiasFor", Funcoes.BoolToInt(chkUsaDevGuiasFor.isChecked()));
			values.put("ImportaProdBloq", Funcoes.BoolToInt(chkImportaProdBloq.isChecked()));
			values.put("UsaConfEncFor", Funcoes.BoolToInt(chkUsaConfEncFor.isChecked()));

			values.put("UsaTransferenciasVend", usatransferenciasvend);
			values.put("PesqCliCodigo", pesqclicod);
			values.put("PesqForCodigo", pesqforcod);
			values.put("UsaEventos", usaeventos);
			values.put("SyncEventos", seekBarSyncEventos.getProgress());

			// Adds the per-day schedule columns to the same values before the write.
			SaveAgendas(values);

			if(m_modo.equals("N")){
				// The file name is a fixed prefix, the current date without dashes and the time
				// without colons, plus ".db", so records created at different times get different
				// names.
				values.put("FileName", "WUtil" + Funcoes.getCurrentDateAMD().replace("-", "") + Funcoes.getCurrentTime().replace(":", "") + ".db");
				db_config.Insert("Configura", values);
			}
			else if(m_modo.equals("A")){
				// Only modes N and A write the row; any other mode still applies the Activo
				// updates and commits.
				db_config.Database().update("Configura", values, "numregisto=?", new String[]{String.valueOf(m_numreg)});
			}

			// Reached only when no exception was thrown, so endTransaction below commits;
			// otherwise it rolls back and gravou stays false.
			db_config.Database().setTransactionSuccessful();
			gravou = true;

		}catch(SQLiteException dbex){
			dbex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

		db_config.Database().endTransaction();
		db_config.close();

		// Printer settings are saved whenever the database block was reached, even if the row
		// write failed.
		try{
			SaveSettings.setStringSetting(mctx, "ModeloImp", eselModeloImpressora.GetChave());
			SaveSettings.setStringSetting(mctx, "BluAddr", txtBlueAddr.getText().toString());
			SaveSettings.setIntSetting(mctx, "PapelCont", Funcoes.BoolToInt(chkPapelContinuo.isChecked()));
		}catch(Exception e){}

		return gravou;
	}

	//Regista as Agendas
	private void SaveAgendas(ContentValues values){

		// Each entry adds four columns keyed by its day, e.g. DiaSemana 3 gives Sync_obras_3,
		// Sync_obras_3_ini, Sync_obras_3_fim and Sync_obras_3_lig, the last as 1 or 0.
		for(AgendaSync as: m_agenda_obras){
			values.put("Sync_obras_" + as.DiaSemana, as.DiaSemana);
			values.put("Sync_obras_" + as.DiaSemana + "_ini", as.Inicio);
			values.put("Sync_obras_" + as.DiaSemana + "_fim", as.Fim);
			values.put("Sync_obras_" + as.DiaSemana + "_lig", as.Ligado ? 1 : 0);
		}

		// Same four-column layout under the Sync_eventos_ prefix.
		for(AgendaSync as: m_agenda_eventos){
			values.put("Sync_eventos_" + as.DiaSemana, as.DiaSemana);
			values.put("Sync_eventos_" + as.DiaSemana + "_ini", as.Inicio);
			values.put("Sync_eventos_" + as.DiaSemana + "_fim", as.Fim);
			values.put("Sync_eventos_" + as.DiaSemana + "_lig", as.Ligado ? 1 : 0);
		}
	}

	/**
	 * Parses the payload the same way as the camera result in onActivityResult; any failure shows
	 * the toast, and fields set before the failure keep their new values.
	 */
	private ScanReceivedListener onScanReceivedListener = new ScanReceivedListener() {

		@Override
		public void ScanReceived(String Barcode, ArrayList<byte[]> scannerData) {

			try{
				QRCodeConfig qrConfig = new QRCodeConfig("WEuroGest");

				qrConfig.Init(Barcode);

				txtServerAddress.setText("http://" + qrConfig.getValue("WS_Address") + ":" + qrConfig.getValue("WS_Port") + "/AndroidImportService");
				txtSQLServer.setText(qrConfig.getValue("WS_SQLServer"));
				txtSQLLogin.setText(qrConfig.getValue("WS_SQLLogin"));
				txtSQLPassword.setText(qrConfig.getValue("WS_SQLPassword"));
				txtSQLDatabase.setText(qrConfig.getValue("WS_SQLDB"));
				txtSQLServerLIC.setText(qrConfig.getValue("WS_SQLServerLIC"));
				txtSQLLoginLIC.setText(qrConfig.getValue("WS_SQLLoginLIC"));
				txtSQLPasswordLIC.setText(qrConfig.getValue("WS_SQLPasswordLIC"));

			}catch(Exception E){
				Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
			}
		}
	};
}
