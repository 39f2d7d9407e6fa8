/*
 * Main menu activity. onCreate checks permissions, loads the SQLCipher libraries, works out the
 * version strings and picks a layout, then runs DBCrypt, whose callback starts LoadDados.
 * LoadDados reads the active company's settings from the config database into MainMod statics,
 * fills the user and vendor selectors, and rebuilds the feature buttons through SetBotoes from the
 * MainMod.USA_ flags. Each button asks for a selected user and a password, held in the shared
 * MainMod.Util_ValidouPass flag, then calls a click_ method; that method runs asynchronous checks
 * through listener callbacks before it opens a screen with startActivityForResult. onPause clears
 * the password flag unless mWaitResult marks that a child screen is open. The data import runs as
 * a chain: GetData_OL_Armazens, the LoadArmazens selection dialog, ImportaDados, GetDevK_CRY,
 * ImportaDados_TempTransf, and finally LoadDados again.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WMenu extends Activity 
{

	Activity m_activity;

    
    /**
     * Shows the company name, which LoadDados.onPostExecute writes.
     */
    private TextView txtEmpresa;
    private TextView txtbutRecolhasLabel;
    /**
     * Holds the import item created in onCreateOptionsMenu. Selection is matched by item id, not
     * through this reference.
     */
    private MenuItem mnuImporta;
    /**
     * Each feature button is created only by its Set* method, and only when its MainMod.USA_ flag
     * is 1. A disabled feature leaves its field null, which is why code outside the builders
     * checks for null first.
     */
    Button butConsultas,butEtiquetas,butConsultasOffLine,butEtiquetas_OL;
    Button butTransfArmComVend;
    Button butTransfArmSemVend;
    Button butRecolhaInventario;
    Button butContagemExistencias;
    Button butRecolhaDocFor;
    Button butDevolveFor;
    Button butRecolhaDocCli;
    Button butRecolha_OL_DocCli;
    Button butConferenciaTransfArm;
    Button butConferenciaEncFor;
    Button butConferenciaSepCli;
    Button butRecolha_DevGuiasFor;
    Button butRecolhaObras;
    Button butRecolhaObras_OL;
    Button butEventos;
    /**
     * Shared between LoadUtilizadores, which creates and shows it, and LoadVendedores, which
     * changes its message and dismisses it. LoadVendedores needs it to exist, so it must run after
     * LoadUtilizadores. AUtil_OL_LockUser and GetData_OL_Armazens declare their own field of the
     * same name, and inside them that field hides this one.
     */
    ProgressDialog dialog;
    /**
     * Vertical container of horizontal rows, filled by AddBotao and cleared by SetBotoes.
     */
    private LinearLayout loBotoes;
    /**
     * m_armazens is replaced by LoadArmazens.LoadTabela on a background thread, then wrapped by a
     * new adapter in onPostExecute. The list and the adapter always belong to the most recent
     * import dialog.
     */
    ArmazensAdapter m_adapter_arm;
    ArrayList<Armazem> m_armazens = new ArrayList<Armazem>();
    ListView m_lvwArmazens;
    /**
     * Set once in onCreate from Funcoes.IsBigDisplay. It picks the layout, the menu icon sizes,
     * and the button icon and text sizes.
     */
    private boolean bigscr = false;
    private boolean mNaoExistemEmpresas = false;
    /**
     * List adapter for the warehouse selection dialog. Each row's checkbox writes Ligado (1 or 0)
     * straight into the Armazem it shows, so the list itself holds the selection that the Importar
     * button reads later.
     */
    public class ArmazensAdapter extends BaseAdapter 
    {
		private ArrayList<Armazem> elements;
		private Context context;

	    public ArmazensAdapter(Context context, ArrayList<Armazem> thearray)
	    {
	      	// Keeps a reference to the caller's list, not a copy. Changes to Ligado made here are
	      	// seen through m_armazens, and the reverse holds too.
	      	this.elements = thearray;
	      	this.context = context;
	    }

	    @Override
    	public int getCount() 
	    {
	    	return this.elements.size();
	    }

	    @Override
	    public Object getItem(int pos) 
	    {
	    	return elements.get(pos);
	    }

	    public void Remove(int toRemove)
	    {
	      	notifyDataSetChanged();
	    }

	    @Override
	    public long getItemId(int pos) 
	    {
	    	// The position doubles as the row id, since Armazem carries no numeric key here.
	    	return pos;
	    }

	    @Override
	    public View getView(final int position, View view, ViewGroup parent) 
	    {
	        final Armazem entry = elements.get(position);
	        View vi = view;
	        // A recycled row view is reused as is, and a new one is inflated only when none is
	        // passed in. Because rows are reused, every field below must be set again on each
	        // call.
	        if(view == null)
	        {
	            LayoutInflater vInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (bigscr) vi = vInflater.inflate(R.layout.frmwmenu_importaarm_row, null);
	            else vi = vInflater.inflate(R.layout.frmwmenu_importaarm_row, null);
	        }
	        CheckBox chk = (CheckBox) vi.findViewById(R.id.frmwmenu_importaarm_row_checkLiga);
	        // The check state is reset from Ligado on each bind. Without this, a recycled row
	        // would show the previous element's tick.
	        chk.setChecked(entry.Ligado==1);
	        // A new listener is attached on each bind and replaces the old one. The click looks up
	        // the element at the row's current position, so a recycled row never writes into the
	        // element it showed before.
	        chk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox sel = (CheckBox) v;
					Armazem entry = elements.get(position);
					// A checked box maps to 1 and an unchecked box to 0. Importar then collects
					// every element whose Ligado is 1.
					if(sel.isChecked()) entry.Ligado=1;
					else entry.Ligado=0;
				}
			});
	        // Codigo
            TextView txtcod = (TextView) vi.findViewById(R.id.frmwmenu_importaarm_row_textCodigo);
            txtcod.setText(entry.Codigo);
			// Descricao
            TextView txtdesc = (TextView) vi.findViewById(R.id.frmwmenu_importaarm_row_textDescricao);
            txtdesc.setText(entry.Descricao);
	        return vi;
	    }
    }

	
    /**
     * temporientation is saved by ImportaDados and ImportaDados_TempTransf as the import starts.
     * While isLoading is true, onConfigurationChanged applies it again. isLoading is cleared in
     * their onPostExecute, and also in ImportaDados.onCancelled when the import is refused.
     */
    private int temporientation = 0;
    private boolean isLoading=false;
    /**
     * Closes the process-wide MainMod.dbEmp and dbConfig handles after the activity is torn down.
     * Each close sits in its own empty catch, so a null or already-closed handle cannot stop the
     * second close or the destroy.
     */
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	try
    	{
    		if (MainMod.dbEmp.Database().isOpen()) MainMod.dbEmp.close();
    	}
		catch (Exception e) 
    	{
    		
    	}
    	try
    	{
    		if (MainMod.dbConfig.Database().isOpen()) MainMod.dbConfig.close();
    	}
		catch (Exception e) 
    	{
    		
    	}
    }
    
    /**
     * The activity itself, set first in onCreate. It serves as the Context for every database,
     * dialog, intent and service call here.
     */
    private Context mctx;
    
    /**
     * Set true by each click_ method before it opens a child screen, and reset to false in
     * onResume. While it is true, onPause keeps MainMod.Util_ValidouPass, so returning from a
     * screen opened here does not ask for the password again. Any other pause clears the
     * validation.
     */
    private boolean mWaitResult=false;
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	if (!mWaitResult) 
    	{
    		MainMod.Util_ValidouPass=false;
    	}
    	
    	
    }
    
    /**
     * On return, a running product sync service is stopped and started again by SetSyncProdutos,
     * which reads the current MainMod connection values.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	mWaitResult=false;
    	if (Funcoes.isServiceRunning(mctx, SyncProdService.class))
    		SetSyncProdutos();
    	
    
    }
    
    private UpdateClient updClient;
    private EditText txtTeste;
    
    private String id="",msg="";
    /**
     * appname, apppackage and appversion are filled in onCreate and handed to
     * UpdateClient.InitUpdateClient in LoadDados and onActivityResult.
     */
    private String appname="";
    private String apppackage="";
    private String appversion="";
    Licenciamento lic;
    Esel eselVendedores;
    Esel eselUtilizadores;
    private CSyncProdReceiver mSyncReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	mctx=this;
    	m_activity=this;
    	
    	// The display density is stored in MainMod before the two base sizes below are converted
    	// with MainMod.Medidas_Densi. The values 60 and 70 are overwritten by their converted
    	// results.
    	MainMod.Densidade_Display=getResources().getDisplayMetrics().density;

    	MainMod.BAZ_Height=60;
    	MainMod.BAZ_Width=70;
    	MainMod.BAZ_Height=MainMod.Medidas_Densi(MainMod.BAZ_Height);
    	MainMod.BAZ_Width=MainMod.Medidas_Densi(MainMod.BAZ_Width);

    	
    	// If checkPermissions returns any entries, the CheckPermissions screen is started and this
    	// activity finishes and returns at once. No layout, selector or data is set up in that
    	// case.
    	String[] permList = MainMod.checkPermissions(mctx);
    	if (permList.length>0)
    	{
    		Intent io=new Intent(mctx,CheckPermissions.class);
    		startActivity(io);
    		finish();
    		return;
    	}
    	
    	// Set when the launch intent carries "abre_eventos". LoadDados.onPostExecute then opens
    	// the events screen after the buttons are built.
    	if (getIntent().hasExtra("abre_eventos")) abreEventos=true;
    	
    	CNotification.createNotificationChannel(this);
    	
    	// SQLCipher
    	if(!MainMod.SQLCipherLoadLibs)
    	{
    		// The SQLCipher native libraries are loaded once per process, guarded by the static
    		// MainMod.SQLCipherLoadLibs flag. On that first pass, DB_DeviceID is also opened and
    		// closed. An open failure is only printed, and the finally still closes the database
    		// if it is open.
    		SQLiteDatabase.loadLibs(mctx);
    		MainMod.SQLCipherLoadLibs=true;
    		
    		DB_DeviceID db = new DB_DeviceID(mctx);
    		try {
				db.open();
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			finally
			{
				if (db.Database().isOpen()) db.close();
			}
    		
    	}
    	
    	
    	apppackage =mctx.getPackageName();
    	appversion="";
    	// The package versionName becomes MainMod.Mov_AppVersion: the part before the first dot
    	// and the rest are each passed through Funcoes.Zerar(…,4), with "0000" between them. For
    	// "2.15", mt is "2" and mt1 is "15", and for "1.2.3" mt1 is "2.3". With no dot, indexOf
    	// gives -1 and substring(0,-1) throws. appversion then becomes "" and Mov_AppVersion keeps
    	// its previous value.
    	try {
			appversion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String mt = appversion.substring(0,appversion.indexOf("."));
			String mt1 = appversion.substring(appversion.indexOf(".")+1);
			mt1 = Funcoes.Zerar(mt1, 4);
			MainMod.Mov_AppVersion = Funcoes.Zerar(mt,4) + "0000" + mt1;
			
		} catch (Exception e) {
			appversion="";
		}
    	appname =getResources().getString(R.string.app_name);

    	this.setTitle(appname+" - v"+appversion);
		
		bigscr=Funcoes.IsBigDisplay(this);
		// Tablet-sized displays get frmwmenu_tab. Both layouts must provide loBotoes, txtEmpresa,
		// the two Esel views and updClientMenu, since all are looked up by id.
		if (bigscr) setContentView(R.layout.frmwmenu_tab);
	    else setContentView(R.layout.frmwmenu);
		
	    loBotoes = (LinearLayout) this.findViewById(R.id.loBotoes);
	    txtEmpresa=(TextView) findViewById(R.id.txtEmpresa);
	    eselVendedores=(Esel) findViewById(R.id.eselVendedores);
	    eselUtilizadores = (Esel) findViewById(R.id.eselUtilizadores);
	    
	    // Any change of user clears the shared password validation, so the next button asks for
	    // the new user's password. The key goes to MainMod.Utilizador, which the click_ methods
	    // use to build the Utilizador. It is saved as "Menu_Utilizador" only while the selector is
	    // enabled, and the selector is disabled while pending transfer or inventory records exist.
	    eselUtilizadores.setOnSelClickListener(new Esel.OnSelClickListener() {
		
			@Override
			public void onSelClick() 
			{
				MainMod.Util_ValidouPass=false;
				String usr = eselUtilizadores.GetChave();
				MainMod.Utilizador=usr;
				if (eselUtilizadores.isEnabled()) 
				{
					SaveSettings.setStringSetting(mctx, "Menu_Utilizador", usr);
				}
				
			}
		});
		
		eselVendedores.setOnSelClickListener(new Esel.OnSelClickListener() {
			
			@Override
			public void onSelClick() 
			{
				String vend = eselVendedores.GetChave();
				// An empty vendor key, the "Não definido" entry, disables vendor transfers and
				// inventory. Otherwise they follow USA_TransferenciasVend and USA_Inventario. Either
				// button is null when its feature is off, hence the checks.
				if (vend.trim().equals(""))
				{
					if (butTransfArmComVend!=null) butTransfArmComVend.setEnabled(false);
					if (butRecolhaInventario!=null) butRecolhaInventario.setEnabled(false);
				}
				else
				{
					if (butTransfArmComVend!=null)
					{
						if (MainMod.USA_TransferenciasVend==1)
							butTransfArmComVend.setEnabled(true);
						else
							butTransfArmComVend.setEnabled(false);
					}
					if (butRecolhaInventario!=null)
					{
						if (MainMod.USA_Inventario==1)
							butRecolhaInventario.setEnabled(true);
						else
							butRecolhaInventario.setEnabled(false);
					}
				}
				// MainMod.Vendedor is passed by the click_ methods to the child screens. The key
				// is saved as "eselVendedores" only while the selector is enabled, and LoadDados
				// and LoadVendedores read it back from that same key.
				MainMod.Vendedor=vend;
				if (eselVendedores.isEnabled()) 
				{
					Funcoes.SaveSetting_String(mctx,"eselVendedores", vend);
				}
			}
		});
		
		
		// DBCrypt.Processa runs first, and its listener starts LoadDados whatever the ok flag is.
		// The menu therefore loads even when that step reports failure, and msg is not shown.
		DBCrypt Crypt = new DBCrypt(mctx);
		Crypt.setOnTerminouListener(new DBCrypt.onTerminouListener() {
			
			@Override
			public void onTerminou(boolean ok, String msg) {
				new LoadDados().execute();
				
			}
		});
		Crypt.Processa();
		
    }

    
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    	
    	
    	
    }
    
    
    /**
     * super.onBackPressed finishes the activity, and the product sync service is then stopped.
     * Leaving the app any other way leaves the service running.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	CancelSyncProdutos();
    }
    
    
    private void CancelSyncProdutos()
    {
    	Intent io=new Intent(mctx,SyncProdService.class);
		mctx.stopService(io);
    }
    
    /**
     * Always gives a fresh start: a running product sync service is stopped first, so the new one
     * receives the current MainMod connection values, warehouse list and LastSyncProdutos. If
     * building or starting the intent throws, the exception is printed and no service is left
     * running.
     */
    private void SetSyncProdutos()
    {
    	
    	if (Funcoes.isServiceRunning(mctx, SyncProdService.class)) CancelSyncProdutos();
    	
    	try {
    		Intent io=SyncProdService.getBaseIntent(mctx, MainMod.Conf_SyncProdutos, 
    				MainMod.WS_AUtilService_ServerAddress, MainMod.WS_AUtilService_SQLServer,
    				MainMod.WS_AUtilService_SQLLogin, MainMod.WS_AUtilService_SQLPassword, 
    				MainMod.WS_AUtilService_SQLDataBase, MainMod.ListaArmazens,
    				MainMod.DBSyncProdutosName,MainMod.DB_EmpresaName,MainMod.Device_ID,
    				MainMod.LastSyncProdutos);
    		mctx.startService(io);
			} catch (Exception e) {
				e.printStackTrace();
			}   
    }
    
    private void CancelSyncEventos()
    {
    	Intent io=new Intent(mctx,CEventosSync.class);
		mctx.stopService(io);
    }
    
    /**
     * Unlike product sync, the events service is started only when it is not already running. An
     * existing instance is never restarted here.
     */
    private void SetSyncEventos()
    {
    	try 
    	{
    		if (!Funcoes.isServiceRunning(mctx, CEventosSync.class))
    		{
	    		Intent io=new Intent(mctx,CEventosSync.class);
				mctx.startService(io);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}   
    }
    
    
	/**
	 * During an import, the orientation saved when the task started is requested again on every
	 * configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (isLoading) 
		{
			setRequestedOrientation(temporientation);
		}
	}
    
    
    
    
    
	// As opções do menu
	private static int mnuImportaDados=2;
    /**
     * Menu item ids, matched in onOptionsItemSelected. Both items go in group 1 with order 1.
     */
    private static int mnuManutEmpresas=1;
    private static int mnuTesteNotif = 3;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Icons come in 64 or 48 pixel variants chosen by bigscr. Returning true makes the menu
    	// visible.
    	MenuItem mnu;
    	mnu=menu.add(1, mnuManutEmpresas,1,"Manutenção de Empresas");
    	if (bigscr) mnu.setIcon(R.drawable.data_64);
    	else mnu.setIcon(R.drawable.data_48);

    	mnuImporta=menu.add(1, mnuImportaDados, 1,"Importação de Dados");
    	if (bigscr) mnuImporta.setIcon(R.drawable.pda_into_64);
    	else mnuImporta.setIcon(R.drawable.pda_into_48);
    	
		return true;
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
    	// Posts a sample notification. Tapping it opens the offline product search intent built by
    	// frmPesqProdutos.GetBaseIntent(…, true).
    	if (item.getItemId()==mnuTesteNotif)
    	{
    		Intent io = frmPesqProdutos.GetBaseIntent(mctx, true);
    		
    		CNotification.ShowNotification(mctx, io, "AUtil - Exemplo de notificação", "Conteudo da mensagem");
    		
    	}
    	else if (item.getItemId()==mnuManutEmpresas)
    	{
    		// Company maintenance screen. Its result is handled in onActivityResult, which closes
    		// dbEmp and reloads everything through LoadDados.
    		Intent io=new Intent(mctx,frmSelEmpresa.class);
			startActivityForResult(io, MainMod.FRMSELEMPRESAS);
    	}
    	else
    	if (item.getItemId()==mnuImportaDados)
    	{
    		// Import path: the service must answer, then the device registration check must pass,
    		// and it runs twice in a row. Only then does GetData_OL_Armazens start. A failed
    		// service check shows nothing here, while a failed registration check shows its
    		// motivo.
    		VerificaServico serv = new VerificaServico(mctx);
    		serv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
				
				@Override
				public void onVerified(boolean ok) 
				{
					if (ok)
					{
						VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
						reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
							
							@Override
							public void onVerified(boolean ok, String motivo) {
								if (ok)
								{
									VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
									reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
										
										@Override
										public void onVerified(boolean ok, String motivo) 
										{
											if (ok) new GetData_OL_Armazens().execute();
											else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
										}
									});
									reg.Verifica();
								}
								else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
							}
						});
						reg.Verifica();
					}
					
				}
			});
			serv.Verifica();

    	}
		// Returns false for every item, including those handled above.
		return false;
    }


	/**
	 * Runs after every screen this activity opens. The user and vendor selectors are first locked
	 * or unlocked from the pending transfer and inventory counts, and then the request code picks
	 * any follow-up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		try
		{
			int contatrans=PodeFazerUpdate.ContaTransferencias(mctx);
			int containv=PodeFazerUpdate.ContaRegistosInventariados(mctx);
			// Example: 2 pending transfers and 0 inventory records give 2, which disables both
			// selectors so user and vendor stay fixed until those records are gone. A sum of 0
			// enables them again.
			if ((contatrans+containv)>0)
			{
				eselUtilizadores.setEnabled(false);
				eselVendedores.setEnabled(false);
			}
			else
			{
				eselUtilizadores.setEnabled(true);
				eselVendedores.setEnabled(true);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// The two online screens were opened only after AUtil_OL_LockUser succeeded. Returning
		// from either runs AUtil_OL_UnLockUser for the current user, and its result is not shown.
		if (requestCode==MainMod.FRMRECOLHA_OL_DOCCLI)
		{
			new AUtil_OL_UnLockUser().execute();
		}
		if (requestCode==MainMod.FRMRECOLHA_OL_DEVGUIASFOR0)
		{
			new AUtil_OL_UnLockUser().execute();
		}
		// Company maintenance may have changed the active company. The shared handle is closed so
		// LoadDados reopens whatever file the config now names, and the return skips the update
		// client refresh below.
		if (requestCode==MainMod.FRMSELEMPRESAS)
		{
			if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
			new LoadDados().execute();
			
			return;
		}
	
		// updClient is assigned only in LoadDados.onPostExecute when company data exists. Before
		// that it is null, and the empty catch swallows the resulting exception.
		try 
		{
			updClient.InitUpdateClient(((Activity)mctx), 
					MainMod.WS_AUtilService_ServerAddress,
					MainMod.WS_AUtilService_SQLServer, 
					MainMod.WS_AUtilService_SQLLogin, 
					MainMod.WS_AUtilService_SQLPassword, 
					MainMod.WS_AUtilService_SQLDataBase, appname, apppackage, appversion);
		} 
		catch (Exception e) 
		{

		}
		
	}

	
	
    
    
    
        
    /**
     * mWaitResult is set before the asynchronous check, so the pause caused by the child screen
     * keeps the password validation. On a passed device check, the Utilizador for
     * MainMod.Utilizador is passed to frmContagemExistencias. On failure, the check's motivo is
     * shown.
     */
    private void click_ContagemExistencias()
    {
		mWaitResult=true;

		VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
		reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
				
			@Override
			public void onVerified(boolean ok, String motivo) {
				if (ok)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmContagemExistencias.GetBaseIntent(mctx, u);
					startActivityForResult(io, MainMod.FRMCONTAGEMEXISTENCIAS);
				}
				else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
			}
		});
		reg.Verifica();

    }	

    /**
     * VerificaExistenciaDados.VerificaObras reports whether local data for this feature exists. If
     * it does, frmRecolhaObras opens with the user and the selected vendor. If not, the user is
     * told to import first.
     */
    private void click_RecolhaObras()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmRecolhaObras.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMRECOLHA_OBRAS);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaObras();
    }
    
    /**
     * Online works use only the device registration check, with no local-data check. The user and
     * vendor are passed to frmRecolhaObras_OL.
     */
    private void click_RecolhaObras_OL()
    {
		mWaitResult=true;
		VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
		reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
				
			@Override
			public void onVerified(boolean ok, String motivo) {
				if (ok)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmRecolhaObras_OL.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMRECOLHAOBRAS_OL);
					return;
				}
				else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
			}
		});
		reg.Verifica();
    }
    
    
    /**
     * Device registration check only. The user and vendor are passed to frmDevolucoesFornecedores.
     */
    private void click_DevolucoesFornecedores()
    {
		mWaitResult=true;
		VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
		reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
				
			@Override
			public void onVerified(boolean ok, String motivo) {
				if (ok)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmDevolucoesFornecedores.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMDEVOLUCOES_FORNECEDORES);
					return;
				}
				else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
			}
		});
		reg.Verifica();
    }
  
    
    /**
     * After the device check, AUtil_OL_LockUser("F") runs. Its onPostExecute opens
     * frmRecolha_OL_DocCli only when the server call succeeds, and onActivityResult unlocks on
     * return.
     */
    private void click_Recolha_OL_DocCli()
    {
		mWaitResult=true;
		VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
		reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
				
			@Override
			public void onVerified(boolean ok, String motivo) {
				if (ok)
				{
					new AUtil_OL_LockUser("F").execute();
					return;
				}
				else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
			}
		});
		reg.Verifica();
    }
    
    /**
     * Checks for local supplier document data with VerificaDocFor, then opens
     * frmConferenciaEncFor_1_SelDoc, whose intent takes only the context.
     */
    private void click_ConferenciaEncFor()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmConferenciaEncFor_1_SelDoc.GetBaseIntent(mctx);
					startActivityForResult(io, MainMod.FRMCONFERENCIAENCFOR_1_SELDOC);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaDocFor();
    }
    
    /**
     * Same lock-then-open path as click_Recolha_OL_DocCli, but "DGF" makes AUtil_OL_LockUser open
     * frmRecolha_OL_DevGuiasFor0.
     */
    private void click_Recolha_OL_DevGuiasFor()
    {
		mWaitResult=true;
		VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
		reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
				
			@Override
			public void onVerified(boolean ok, String motivo) {
				if (ok)
				{
					new AUtil_OL_LockUser("DGF").execute();
					return;
				}
				else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
			}
		});
		reg.Verifica();
    }
    
    
    
    /**
     * Checks for local supplier document data, then opens frmRecolhaDocFor with the user and
     * vendor.
     */
    private void click_RecolhaDocFor()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmRecolhaDocFor.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMRECOLHADOCFOR);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaDocFor();
    }
    

    /**
     * Checks for local client document data with VerificaDocCli, then opens frmRecolhaDocCli with
     * the user and vendor.
     */
    private void click_RecolhaDocCli()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent io = frmRecolhaDocCli.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMRECOLHADOCCLI);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaDocCli();
    }
    

	/**
	 * If no Utilizador matches MainMod.Utilizador, the callback returns without opening anything
	 * or showing a message.
	 */
	private void click_RecolhaInventario()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					if (u==null) return;
					Intent io = frmRecolhaInventario.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMRECOLHAINVENTARIO);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaInventario();
    	
    }
    
    /**
     * tipoop is 1 from the vendor transfer button and 2 from the plain transfer button, and it is
     * passed unchanged to frmTranfArmVend. As in the inventory path, a missing Utilizador ends
     * silently.
     */
    private void click_TransArm(final int tipoop)
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					if (u==null) return;
					Intent io = frmTranfArmVend.GetBaseIntent(mctx, u, tipoop);
					startActivityForResult(io, MainMod.FRMTRANSFARMVEND);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaTransferencias();
    }
    		
    

	/**
	 * Three checks in sequence, each starting the next from its callback: local data exists
	 * (VerificaConsultas), then the service answers, then the device is registered. Each failure
	 * shows its own message, and only when all three pass does frmPesqProdutos open in online mode
	 * (false).
	 */
	private void click_ConsultasOnline()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					VerificaServico serv = new VerificaServico(mctx);
					serv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
						
						@Override
						public void onVerified(boolean ok) 
						{
							if (ok)
							{
								VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
								reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
									
									@Override
									public void onVerified(boolean ok, String motivo) 
									{
										if (ok)
										{
											Intent io = frmPesqProdutos.GetBaseIntent(mctx, false);
											startActivityForResult(io, MainMod.FRMPESQPRODUTOS);
										}
										else
										{
											new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
										}
									}
								});
								reg.Verifica();
							}
							else
							{
								new Alert(mctx).ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
							}
						}
					});
					serv.Verifica();
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaConsultas();
    }
    
    
    private void click_ConsultasOffLine()
    {
		mWaitResult=true;
		
		// When MainMod.CheckLastVersion returns false, the warning text from MainMod is handed to
		// the alert and nothing else happens. The local-data check is skipped.
		if (!MainMod.CheckLastVersion())
		{
			new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
			return;
		}
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					Intent io = frmPesqProdutos.GetBaseIntent(mctx, true);
					startActivityForResult(io, MainMod.FRMPESQPRODUTOS);
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		
		ok.VerificaConsultas();
    }
    
    
    /**
     * The version check runs only when offline is false. The flag goes unchanged to
     * frmImpEtiquetas.GetBaseIntent, and no data or device check is made here.
     */
    private void click_Etiquetas(boolean offline)
    {
		mWaitResult=true;
		if (!offline)
		{
			if (!MainMod.CheckLastVersion())
			{
				new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
				return;
			}
		}
		
		Intent io = null;
		io = frmImpEtiquetas.GetBaseIntent(mctx,offline);
		startActivityForResult(io, MainMod.FRMIMPETIQUETAS);
		
    }
    
    
    /**
     * Only the version check guards the events screen. frmEventos always opens with false.
     */
    private void click_Eventos()
    {
    	Intent io = null;
    	mWaitResult=true;
    	if (!MainMod.CheckLastVersion())
    	{
    		new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
    		return;
    	}
    	io = frmEventos.GetBaseIntent(mctx,false);
    	startActivityForResult(io, MainMod.FRMEVENTOS);
    	
    }
    
    /**
     * Same three-stage check as click_ConsultasOnline: local data, then service, then device
     * registration. It ends in frmConferenciaSepCli_1_SelDoc.
     */
    private void click_ConferenciaSepCli()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					VerificaServico serv = new VerificaServico(mctx);
					serv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
						
						@Override
						public void onVerified(boolean ok) 
						{
							if (ok)
							{
								VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
								reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
									
									@Override
									public void onVerified(boolean ok, String motivo) 
									{
										if (ok)
										{
											Intent io = frmConferenciaSepCli_1_SelDoc.GetBaseIntent(mctx);
											startActivityForResult(io, MainMod.FRMCONFERENCIASEPCLI_1_SELDOC);
										}
										else
										{
											new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
										}
									}
								});
								reg.Verifica();
							}
							else
							{
								new Alert(mctx).ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
							}
						}
					});
					serv.Verifica();
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaConsultas();
    }
    
    /**
     * Same three-stage check as click_ConsultasOnline. It ends in
     * frmConferenciaTransfArm_1_SelDoc.
     */
    private void click_ConferenciaTransfArm()
    {
		mWaitResult=true;
		VerificaExistenciaDados ok = new VerificaExistenciaDados(mctx);
		ok.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {
			
			@Override
			public void onVerificado(boolean existe) 
			{
				if (existe)
				{
					VerificaServico serv = new VerificaServico(mctx);
					serv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
						
						@Override
						public void onVerified(boolean ok) 
						{
							if (ok)
							{
								VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
								reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
									
									@Override
									public void onVerified(boolean ok, String motivo) 
									{
										if (ok)
										{
											Intent io = frmConferenciaTransfArm_1_SelDoc.GetBaseIntent(mctx);
											startActivityForResult(io, MainMod.FRMCONFERENCIATRANSFARM_1_SELDOC);
										}
										else
										{
											new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
										}
									}
								});
								reg.Verifica();
							}
							else
							{
								new Alert(mctx).ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
							}
						}
					});
					serv.Verifica();
				}
				else
				{
					new Alert(mctx).ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}
			}
		});
		ok.VerificaConsultas();
    }
    
    
    



	/**
	 * Rebuilds the whole button grid from the current MainMod.USA_ flags. The calls run in a fixed
	 * order, and since AddBotao pairs buttons two per row, that order decides which buttons share
	 * a row. Each call creates new Button objects and stores them in the fields.
	 */
	private void SetBotoes()
	{
		loBotoes.removeAllViews();
		
		
		SetConsultas();
		SetConsultasOL();

		SetTransfArmComVend();
		SetTransfArmSemVend();
		SetConferenciaTransfArm();
		SetConferenciaEncFor();
		SetRecolhaInventario();
		
		SetRecolhaDocFor();
		SetDevolveFor();
		SetRecolhaDocCli();
		SetRecolhaDocCliOL();
		SetConferenciaSepCli();
		SetDevGuiasFor();
		SetObras();
		SetObrasOL();
		SetEtiquetas();
		SetEtiquetasOL();
		SetEventos();
		SetContagemExistencias();
	
	}
	
	// Botoes dispostos em linhas de dois
	private void AddBotao(Button but)
	{
		// Adds a button to the last row, or starts a new row when there is none or the last row
		// already holds 2. Example with three buttons: the first creates row 1, the second joins
		// it, and the third finds 2 children and creates row 2. A width of 0 with weight 0.5 gives
		// each button half the row, so a lone last button also takes half.
		LinearLayout loH=null;
		boolean bNovaLinha=false;
		if (loBotoes.getChildCount()==0) 
		{
			bNovaLinha=true;
		}
		else
		{
			loH = (LinearLayout) loBotoes.getChildAt(loBotoes.getChildCount()-1);
			if (loH.getChildCount()==2) bNovaLinha=true;
			else bNovaLinha=false;
		}
		if (bNovaLinha)
		{
			loH=new LinearLayout(mctx);
			loH.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			loBotoes.addView(loH);
		}
		loH.addView(but,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.5f));
	}
	
	/**
	 * Small displays get the first drawable and 16 scaled pixels of text, and big displays get the
	 * second drawable and 22. The icon is placed on the left of the text.
	 */
	private void SetButtonProps(Button but,String txt,int resid,int resid_1)
	{
		but.setText(txt);
		if (!bigscr) 
		{
			but.setCompoundDrawablesWithIntrinsicBounds(resid, 0 , 0, 0);
			but.setTextSize(16.0f);
		}
		else
		{
			but.setCompoundDrawablesWithIntrinsicBounds(resid_1, 0 , 0, 0);
			but.setTextSize(22.0f);
		}
	}
	
	/**
	 * All the feature buttons follow one pattern. If MainMod.Util_ValidouPass is already true, the
	 * action runs. Otherwise an empty user key stops with a message, and Dlg_ValidaPassword asks
	 * for the selected user's password. A positive answer sets the shared flag, so later buttons
	 * skip the dialog, and then runs the action. A failed or cancelled validation does nothing.
	 */
	private void SetConsultas()
	{
		if (MainMod.USA_Consultas==1)
		{
			butConsultasOffLine = new Button(mctx);
			SetButtonProps(butConsultasOffLine, "Consultas de Produtos (Offline)", R.drawable.find_text_64,R.drawable.find_text_128);
			AddBotao(butConsultasOffLine);
			butConsultasOffLine.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					if (MainMod.Util_ValidouPass) 
					{
						click_ConsultasOffLine();
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_ConsultasOffLine();
								}
							}
						});
						d.show();
					}
				}
			});
		}
		
	}
	
	/**
	 * Builds the online product search button. LoadDados.onPostExecute also sets the enabled state
	 * of butConsultas from whether the company parameters were read.
	 */
	private void SetConsultasOL()
	{
		if (MainMod.USA_ConsultasOL==1)
		{
			butConsultas = new Button(mctx);
			SetButtonProps(butConsultas, "Consultas de Produtos (Online)", R.drawable.find_text_64,R.drawable.find_text_128);
			AddBotao(butConsultas);
			butConsultas.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					if (MainMod.Util_ValidouPass) 
					{
						click_ConsultasOnline();
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_ConsultasOnline();
								}
							}
						});
						d.show();
					}
				}
			});
		}
		
	}
	
	/**
	 * The vendor selector listener disables this button while no vendor is chosen, and enables it
	 * only when USA_TransferenciasVend is 1.
	 */
	private void SetTransfArmComVend()
	{
		if (MainMod.USA_TransferenciasVend==1)
		{
			butTransfArmComVend = new Button(mctx);
			SetButtonProps(butTransfArmComVend, "Transferências entre Armazéns de Vendedores", R.drawable.vbox64,R.drawable.vbox128);
			
			AddBotao(butTransfArmComVend);
			butTransfArmComVend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					if (MainMod.Util_ValidouPass) 
					{
						click_TransArm(1);
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_TransArm(1);
								}
							}
						});
						d.show();
					}
				
				}
			});
		}
	}
	
	/**
	 * Warehouse transfers without a vendor: the same pattern, with operation type 2.
	 */
	private void SetTransfArmSemVend()
	{
		if (MainMod.USA_Transferencias==1)
		{
			butTransfArmSemVend = new Button(mctx);
			SetButtonProps(butTransfArmSemVend, "Transferências entre Armazéns", R.drawable.box64,R.drawable.box128);
			AddBotao(butTransfArmSemVend);
			butTransfArmSemVend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (MainMod.Util_ValidouPass) 
					{
						click_TransArm(2);
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_TransArm(2);
								}
							}
						});
						d.show();
					}
			
		}
			});
		}
	}
	
	/**
	 * The vendor selector listener also controls this button: it is disabled with an empty vendor
	 * key.
	 */
	private void SetRecolhaInventario()
	{
		if (MainMod.USA_Inventario==1)
		{
			butRecolhaInventario = new Button(mctx);
			SetButtonProps(butRecolhaInventario, "Recolha de Inventário", R.drawable.inventario64,R.drawable.inventario128);
			AddBotao(butRecolhaInventario);
			butRecolhaInventario.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					if (MainMod.Util_ValidouPass) 
					{
						click_RecolhaInventario();
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_RecolhaInventario();
								}
							}
						});
						d.show();
					}
			}
		
		
			});
			
			
			
		}
	}
	
	/**
	 * Unlike the common pattern, the empty-user check runs even when the password is already
	 * validated. After a successful dialog, the early return keeps click_ContagemExistencias from
	 * running twice.
	 */
	private void SetContagemExistencias()
	{
		if (MainMod.USA_ContagemExistencias==1)
		{
			butContagemExistencias = new Button(mctx);
			SetButtonProps(butContagemExistencias, "Contagem de Existências", R.drawable.inventario64,R.drawable.inventario128);
			AddBotao(butContagemExistencias);
			butContagemExistencias.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
	    			if (eselUtilizadores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
	    				return;
	    			}
	    			if (!MainMod.Util_ValidouPass)
	    			{
	    				Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_ContagemExistencias();
								}
							}
						});
						d.show();
	    				return;
	    			}
	    			click_ContagemExistencias();
				}
			});
		}
	}
	/**
	 * Supplier document collection. The user is checked only when no validation is held yet.
	 */
	private void SetRecolhaDocFor()
	{
		if (MainMod.USA_FFornecedores==1)
		{
			butRecolhaDocFor = new Button(mctx);
			SetButtonProps(butRecolhaDocFor, "Recolha de Documentos de Fornecedores", R.drawable.truck_red_64,R.drawable.truck_red_128);
			AddBotao(butRecolhaDocFor);
			butRecolhaDocFor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					if (MainMod.Util_ValidouPass) 
					{
						click_RecolhaDocFor();
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_RecolhaDocFor();
								}
							}
						});
						d.show();
					}
				
				}
				});
		}
	}
	
	/**
	 * The user check comes before the validation flag, so an empty user always stops here.
	 */
	private void SetDevolveFor()
	{
		if (MainMod.USA_DevolveFor==1)
		{
			
			butDevolveFor = new Button(mctx);
			SetButtonProps(butDevolveFor, "Devoluções a Fornecedores (Medic.)", R.drawable.truck_blue_64,R.drawable.truck_blue_128);
			AddBotao(butDevolveFor);
			butDevolveFor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
	    			if (eselUtilizadores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
	    				return;
	    			}
	    			if (MainMod.Util_ValidouPass) 
					{
						click_DevolucoesFornecedores();
					}
					else
					{
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_DevolucoesFornecedores();
								}
							}
						});
						d.show();
					}
				
				}
				});
		}
	}
	
	
	/**
	 * Offline client billing uses the common pattern.
	 */
	private void SetRecolhaDocCli()
	{
		if (MainMod.USA_FClientes==1)
		{
			butRecolhaDocCli = new Button(mctx);
			SetButtonProps(butRecolhaDocCli, "Faturação Clientes Simplificada (Offline)", R.drawable.cliente_64,R.drawable.cliente_128);
			AddBotao(butRecolhaDocCli);
			butRecolhaDocCli.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
			
					if (MainMod.Util_ValidouPass) 
					{
						click_RecolhaDocCli();
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) 
							{
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_RecolhaDocCli();
								}
							}
						});
						d.show();
					}
				
				}
				});
		}
	}
	
	/**
	 * The user check comes first. click_Recolha_OL_DocCli then locks the user on the server before
	 * the screen opens.
	 */
	private void SetRecolhaDocCliOL()
	{
		if (MainMod.USA_FClientesOL==1)
		{
			butRecolha_OL_DocCli = new Button(mctx);
			SetButtonProps(butRecolha_OL_DocCli, "Faturação Clientes (Online)", R.drawable.cliente_64,R.drawable.cliente_128);
			AddBotao(butRecolha_OL_DocCli);
			butRecolha_OL_DocCli.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
	    			if (eselUtilizadores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
	    				return;
	    			}
					if (MainMod.Util_ValidouPass) 
					{
						click_Recolha_OL_DocCli();
					}
					else
					{
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_Recolha_OL_DocCli();
								}
							}
						});
						d.show();
					}
		
				}
				});
		}
	}
	
/**
 * Conference and separation uses the common pattern.
 */
private void SetConferenciaSepCli()
	{
		if (MainMod.USA_ConfSepCli==1)
		{
			butConferenciaSepCli = new Button(mctx);
			SetButtonProps(butConferenciaSepCli, "Conferência e Separação de Mercadoria", R.drawable.text_ok_64,R.drawable.text_ok_128);
			AddBotao(butConferenciaSepCli);
			butConferenciaSepCli.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
	
					
					if (MainMod.Util_ValidouPass) 
					{
						click_ConferenciaSepCli();
					}
					else
					{
						if (eselUtilizadores.GetChave().trim().length()==0)
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
							return;
						}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_ConferenciaSepCli();
								}
							}
						});
						d.show();
					}
				
				}
				});
		}
	}
	
/**
 * Transfer conference uses the common pattern.
 */
private void SetConferenciaTransfArm()
{
	if (MainMod.USA_ConfTransfArm==1)
	{
		butConferenciaTransfArm = new Button(mctx);
		SetButtonProps(butConferenciaTransfArm, "Conferência de Transf. entre Armazéns", R.drawable.forklift_64,R.drawable.forklift_128);
		AddBotao(butConferenciaTransfArm);
		butConferenciaTransfArm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (MainMod.Util_ValidouPass) 
				{
					click_ConferenciaTransfArm();
				}
				else
				{
					if (eselUtilizadores.GetChave().trim().length()==0)
					{
						new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}
					Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
						
						@Override
						public void OnValidouPassword(boolean ok) 
						{
							if (ok) 
							{
								MainMod.Util_ValidouPass=true;
								click_ConferenciaTransfArm();
							}
						}
					});
					d.show();
				}
									
			}
		});
	}
	
	}

/**
 * Supplier order conference uses the common pattern.
 */
private void SetConferenciaEncFor()
{
	if (MainMod.USA_ConfEncFor==1)
	{
		butConferenciaEncFor = new Button(mctx);
		SetButtonProps(butConferenciaEncFor, "Conferência Encomendas a Fornecedores", R.drawable.package_view_48,R.drawable.package_view_128);
		AddBotao(butConferenciaEncFor);
		butConferenciaEncFor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				
				if (MainMod.Util_ValidouPass) 
				{
					click_ConferenciaEncFor();
				}
				else
				{
					if (eselUtilizadores.GetChave().trim().length()==0)
					{
						new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}
					Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
						
						@Override
						public void OnValidouPassword(boolean ok) {
							if (ok) {
								MainMod.Util_ValidouPass=true;
								click_ConferenciaEncFor();
							}
						}
					});
					d.show();
				}
									
			}
		});
	}
	
	}

/**
 * Supplier guide returns lead to the server lock with option "DGF".
 */
private void SetDevGuiasFor()
{
	if (MainMod.USA_DevGuiasFor==1)
	{
		butRecolha_DevGuiasFor = new Button(mctx);
		SetButtonProps(butRecolha_DevGuiasFor, "Devolução Guias Fornecedores", R.drawable.nav_undo_red_64,R.drawable.nav_undo_red_128);
		AddBotao(butRecolha_DevGuiasFor);
		butRecolha_DevGuiasFor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
	
				if (MainMod.Util_ValidouPass) 
				{
					click_Recolha_OL_DevGuiasFor();
				}
				else
				{
					if (eselUtilizadores.GetChave().trim().length()==0)
					{
						new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}
					Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
						
						@Override
						public void OnValidouPassword(boolean ok) {
							if (ok) 
							{
								MainMod.Util_ValidouPass=true;
								click_Recolha_OL_DevGuiasFor();
							}
						}
					});
					d.show();
				}
			}
		});
	}
	
	}


    
    /**
     * Both a user and a vendor are required, but only when the password is not yet validated. An
     * already validated session can open the offline works screen with the vendor at "Não
     * definido".
     */
    private void SetObras()
    {
    	
    	if (MainMod.USA_Obras==1)
		{
			 butRecolhaObras = new Button(mctx);
    		SetButtonProps(butRecolhaObras, "Recolha de Obras (Offline)", R.drawable.obras_64,R.drawable.obras_128);
    		AddBotao(butRecolhaObras);
    		butRecolhaObras.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					if (MainMod.Util_ValidouPass) 
					{
						click_RecolhaObras();
					}
					else
					{
		    			if (eselUtilizadores.GetChave().trim().length()==0 || eselVendedores.GetChave().trim().length()==0)
		    			{
		    				new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador / vendedor!", "Ok");
		    				return;
		    			}
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_RecolhaObras();
								}
							}
						});
						d.show();
					}
				}
    		});

		}

    }
    
    /**
     * The online works button always requires both a user and a vendor key, before looking at the
     * validation flag.
     */
    private void SetObrasOL()
    {
    	
    	if (MainMod.USA_ObrasOL==1)
		{
			 butRecolhaObras_OL = new Button(mctx);
    		SetButtonProps(butRecolhaObras_OL, "Recolha de Obras (Online)", R.drawable.obras_64,R.drawable.obras_128);
    		AddBotao(butRecolhaObras_OL);
    		butRecolhaObras_OL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
	    			if (eselUtilizadores.GetChave().trim().length()==0 || eselVendedores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o utilizador / vendedor!", "Ok");
	    				return;
	    			}
	    			if (MainMod.Util_ValidouPass) 
					{
						click_RecolhaObras_OL();
					}
					else
					{
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_RecolhaObras_OL();
								}
							}
						});
						d.show();
					}
				}
    		});

		}

    }
    
    /**
     * The labels button labelled Offline calls click_Etiquetas(false), which runs the version
     * check.
     */
    private void SetEtiquetas()
    {
    	
		if (MainMod.USA_ImpEtiquetas==1)
		{
			butEtiquetas = new Button(mctx);
			SetButtonProps(butEtiquetas, "Etiquetas (Offline)", R.drawable.easy_labels_64,R.drawable.easy_labels_128);
			AddBotao(butEtiquetas);
			butEtiquetas.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
	
	    			if (eselUtilizadores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
	    				return;
	    			}
					if (MainMod.Util_ValidouPass) 
					{
						click_Etiquetas(false);
					}
					else
					{
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_Etiquetas(false);
								}
							}
						});
						d.show();
					}
					
				}
			});
			
		}
		
    }
    
    /**
     * The labels button labelled Online calls click_Etiquetas(true), which skips the version
     * check.
     */
    private void SetEtiquetasOL()
    {
    	
		if (MainMod.USA_ImpEtiquetasOL==1)
		{
			butEtiquetas_OL = new Button(mctx);
			SetButtonProps(butEtiquetas_OL, "Etiquetas (Online)", R.drawable.easy_labels_64,R.drawable.easy_labels_128);
			AddBotao(butEtiquetas_OL);
			butEtiquetas_OL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
	
	    			if (eselUtilizadores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
	    				return;
	    			}
					if (MainMod.Util_ValidouPass) 
					{
						click_Etiquetas(true);
					}
					else
					{
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_Etiquetas(true);
								}
							}
						});
						d.show();
					}
					
				}
			});
			
		}
		
    }
    
    /**
     * A user must be chosen. click_Eventos then applies the version check.
     */
    private void SetEventos()
    {
    	
		if (MainMod.USA_Eventos==1)
		{
			butEventos = new Button(mctx);
			SetButtonProps(butEventos, "Eventos (Online)", R.drawable.date_time_64,R.drawable.date_time_128);
			AddBotao(butEventos);
			butEventos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
	
	    			if (eselUtilizadores.GetChave().trim().length()==0)
	    			{
	    				new Alert(mctx).ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
	    				return;
	    			}
					if (MainMod.Util_ValidouPass) 
					{
						click_Eventos();
					}
					else
					{
						Dlg_ValidaPassword d = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
						d.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
							
							@Override
							public void OnValidouPassword(boolean ok) {
								if (ok) 
								{
									MainMod.Util_ValidouPass=true;
									click_Eventos();
								}
							}
						});
						d.show();
					}
					
				}
			});
			
		}
		
    }
    
    
    /**
     * Loads the vendor list for the Esel selector as one string of records, each "key, SepField,
     * text, SepReg". The first record has an empty key and the text "Não definido". Example with
     * one row ("01","North"): SepField+"Não definido"+SepReg+"01"+SepField+"North"+SepReg.
     */
    private class LoadVendedores extends AsyncTask<Void, Void, String>
    {
    	@Override
    	protected void onPreExecute() 
    	{
    		// Uses the ProgressDialog created by LoadUtilizadores, which starts this task from its
    		// onPostExecute. The selector is emptied before the query runs.
    		dialog.setMessage("Carregando Vendedores");
    		eselVendedores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
    		super.onPreExecute();
    	}

    	@Override
    	protected String doInBackground(Void... params) 
    	{
    		StringBuilder sb = new StringBuilder();
    		sb.append(MainMod.Esel_SepField);
    		sb.append("Não definido");
    		sb.append(MainMod.Esel_SepReg);
    		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
    		try
    		{
    			db.open();
    			// Only rows of ProdutosInventarioTabelas whose Tabela is 'Vendedores' are read,
    			// sorted by description. Only SQLException is caught.
    			Cursor c = db.Database().rawQuery("select Codigo,Descricao from ProdutosInventarioTabelas Where Tabela='Vendedores'  Order by Descricao ", null);
    			while (c.moveToNext()) 
    			{
    				sb.append(c.getString(c.getColumnIndex("Codigo")));
    				sb.append(MainMod.Esel_SepField);
    				sb.append(c.getString(c.getColumnIndex("Descricao")));
    				sb.append(MainMod.Esel_SepReg);
    			}
    			c.close();
    		}
    		catch (SQLException e) 
    		{
    			e.printStackTrace();
    		}
    		db.close();
    		return sb.toString();
    	}

    	@Override
    	protected void onPostExecute(String result) 
    	{
    		super.onPostExecute(result);
    		// The result always holds at least the "Não definido" record, so the list is always
    		// replaced.
    		if (result.length()>0) eselVendedores.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
    		// Restores the last saved vendor key from "eselVendedores", the key the selector
    		// listener writes.
    		String ues = Funcoes.GetSettings_String(mctx, "eselVendedores");
    		if (ues.length()>0) eselVendedores.SetChave(ues);
    		// The same lock rule as onActivityResult: any pending transfer or inventory record
    		// disables both selectors. The shared dialog is dismissed afterwards.
    		if ((PodeFazerUpdate.ContaTransferencias(mctx)+PodeFazerUpdate.ContaRegistosInventariados(mctx))>0)
    		{
    			eselUtilizadores.setEnabled(false);
    			eselVendedores.setEnabled(false);
    		}
    		else
    		{
    			eselUtilizadores.setEnabled(true);
    			eselVendedores.setEnabled(true);
    		}
    		dialog.dismiss();
    	}
    }

    /**
     * Loads the user list and starts LoadVendedores when done. The first record, "[Log Off]", has
     * an empty key, and selecting it makes every feature button stop at the missing-user message.
     * Users with code '00' are left out, and the rest are sorted by login.
     */
    private class LoadUtilizadores extends AsyncTask<Void, Void, String>
    {
    	@Override
    	protected void onPreExecute() 
    	{
    		// Creates the shared ProgressDialog that LoadVendedores later reuses and dismisses.
    		dialog = new ProgressDialog(WMenu.this);
    		eselUtilizadores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
    		dialog.setMessage("Carregando Utilizadores");
    		dialog.show();
    		super.onPreExecute();
    	}

    	@Override
    	protected String doInBackground(Void... params) 
    	{
    		StringBuilder sb = new StringBuilder();
    		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
    		try
    		{
    			db.open();
    			sb.append("");
    			sb.append(MainMod.Esel_SepField);
    			sb.append("[Log Off]");
    			sb.append(MainMod.Esel_SepReg);
    			Cursor c = db.Database().rawQuery("select Utilizador,Login from UtilConfGeral Where Utilizador <> '00'  Order by Login ", null);
    			while (c.moveToNext()) 
    			{
    				sb.append(c.getString(c.getColumnIndex("Utilizador")));
    				sb.append(MainMod.Esel_SepField);
    				sb.append(c.getString(c.getColumnIndex("Login")));
    				sb.append(MainMod.Esel_SepReg);
    			}
    			c.close();
    		}
    		catch (SQLException e) 
    		{
    			e.printStackTrace();
    		}
    		db.close();
    		return sb.toString();
    	}

    	@Override
    	protected void onPostExecute(String result) 
    	{
    		super.onPostExecute(result);
    		if (result.length()>0) eselUtilizadores.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
    		// The saved user comes from "Menu_Utilizador". When that is absent, the value saved
    		// under "eselUtilizadores" is the fallback default.
    		String ues = SaveSettings.getStringSetting(mctx, "Menu_Utilizador", Funcoes.GetSettings_String(mctx, "eselUtilizadores"));
    		if (ues.length()>0) eselUtilizadores.SetChave(ues);
    		if ((PodeFazerUpdate.ContaTransferencias(mctx)+PodeFazerUpdate.ContaRegistosInventariados(mctx))>0)
    		{
    			eselUtilizadores.setEnabled(false);
    			eselVendedores.setEnabled(false);
    		}
    		else
    		{
    			eselUtilizadores.setEnabled(true);
    			eselVendedores.setEnabled(true);
    		}
    		new LoadVendedores().execute();
    	}
    }


	/**
	 * Asks the web service to release the server lock held for the current user. The request
	 * carries pp, the SQL connection values from MainMod, and the user code. The outcome goes to
	 * WS_FuncoesComuns.lastErrorMsg, and onPostExecute takes no action on it.
	 */
	private class AUtil_OL_UnLockUser extends AsyncTask<Void, Void, Boolean>  
	{



		@Override
	    protected Boolean doInBackground(Void... params) 
	    {
			boolean ok=true;
			WS_FuncoesComuns.lastErrorMsg="";
			String i_Server=MainMod.WS_AUtilService_ServerAddress;
			String OPERATION_NAME="AUtil_OL_UnlockUser"; 
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + OPERATION_NAME;
			SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
	        PropertyInfo pi =  new  PropertyInfo();
			pi.setName("pp");
			pi.setValue(0); // service passcode placeholder
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);

			
			// The Utilizador lookup runs before any network use. An unknown login ends the task
			// with false and a message.
			Utilizador u =MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador); 
			pi =  new  PropertyInfo();
			pi.setName("utilizador");
			if (u==null)
			{
				WS_FuncoesComuns.lastErrorMsg="Utilizador não encontrado!";
				return false;
			}
			pi.setValue(u.Utilizador);
			request.addProperty(pi);

			
			// Turns off HTTP keep-alive for the whole process before each call. Every SOAP task
			// here does the same.
			System.setProperty("http.keepAlive", "false");
	        // A SOAP 1.1 envelope with dotNet set makes ksoap2 encode the request the way .NET
	        // services expect. The transport timeout is 600000 ms, that is 10 minutes.
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        // Set output SOAP object
	        envelope.setOutputSoapObject(request);
	        // Create HTTP call object
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(i_Server,600000);
			try
			{
				// Invoke web service
				androidHttpTransport.call(SOAP_ACTION, envelope);
	            String resultstr = envelope.getResponse().toString();
	            // Any answer starting with "exp_", in any letter case, is an error. The text after
	            // those 4 characters is kept, so "exp_Busy" gives "Busy".
	            if (resultstr.toLowerCase().startsWith("exp_"))
	            {
	            	WS_FuncoesComuns.lastErrorMsg=resultstr.substring(4);
	            	ok=false;
	            }
				
	    	} 
	        catch (ConnectException cex)
	        {
					// A refused connection gets a fixed message about server settings. Any other
					// exception passes its own message on.
					WS_FuncoesComuns.lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
					ok=false;
	        }
	        catch (Exception e) 
	        {
				WS_FuncoesComuns.lastErrorMsg = e.getMessage();
				ok=false;
			}
	        
		   
	        return ok;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	
	    	if (result) 
	    	{
	    		
	    	}
	    	else
	    	{

	    	}
	    	
	    	super.onPostExecute(result);
	    }
	    
	    @Override
	    protected void onPreExecute() 
	    {
	    	super.onPreExecute();
	    }
	}


	/**
	 * Same request as AUtil_OL_UnLockUser, sent to the lock operation. On success, onPostExecute
	 * opens the screen chosen by m_opcao: "F" opens online client billing and "DGF" opens supplier
	 * guide returns. Any other value closes the dialog and opens nothing.
	 */
	private class AUtil_OL_LockUser extends AsyncTask<Void, Void, Boolean>  
	{
		/**
		 * The screen choice, defaulting to "F", replaced by the constructor argument.
		 */
		String m_opcao="F";


		public AUtil_OL_LockUser(String i_opcao)
		{
			m_opcao=i_opcao;
		}

		/**
		 * The task's own progress dialog, shown in onPreExecute and dismissed on both outcomes.
		 */
		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);

		@Override
	    protected Boolean doInBackground(Void... params) 
	    {
			boolean ok=true;
			WS_FuncoesComuns.lastErrorMsg="";
			String i_Server=MainMod.WS_AUtilService_ServerAddress;
			String OPERATION_NAME="AUtil_OL_LockUser"; 
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + OPERATION_NAME;
			SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
	        PropertyInfo pi =  new  PropertyInfo();
			pi.setName("pp");
			pi.setValue(0); // service passcode placeholder
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);

			
			Utilizador u =MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador); 
			pi =  new  PropertyInfo();
			pi.setName("utilizador");
			if (u==null)
			{
				WS_FuncoesComuns.lastErrorMsg="Utilizador não encontrado!";
				return false;
			}
			pi.setValue(u.Utilizador);
			request.addProperty(pi);

			
			System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        // Set output SOAP object
	        envelope.setOutputSoapObject(request);
	        // Create HTTP call object
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(i_Server,600000);
			try
			{
				// Invoke web service
				androidHttpTransport.call(SOAP_ACTION, envelope);
	            String resultstr = envelope.getResponse().toString();
	            if (resultstr.toLowerCase().startsWith("exp_"))
	            {
	            	WS_FuncoesComuns.lastErrorMsg=resultstr.substring(4);
	            	ok=false;
	            }
				
	    	} catch (ConnectException cex)
	        {
				WS_FuncoesComuns.lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				ok=false;
	        }
	        catch (Exception e) 
	        {
				WS_FuncoesComuns.lastErrorMsg = e.getMessage();
				ok=false;
			}
	        
		   
	        return ok;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	
	    	if (result) 
	    	{
	    		dialog.dismiss();
	    		Intent io;
	    		// The user is looked up again on the UI thread to build the intent. The matching
	    		// unlock runs in onActivityResult when the screen returns.
	    		Utilizador u = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
	    		if (m_opcao.equals("F")) 
	    		{
					io = frmRecolha_OL_DocCli.GetBaseIntent(mctx, u, MainMod.Vendedor);
					startActivityForResult(io, MainMod.FRMRECOLHA_OL_DOCCLI);
				}
	    		else if(m_opcao.equals("DGF") )
				{
	    			io = frmRecolha_OL_DevGuiasFor0.GetBaseIntent(mctx, u, MainMod.Vendedor);
	    			startActivityForResult(io, MainMod.FRMRECOLHA_OL_DEVGUIASFOR0);
				}
	    	}
	    	else
	    	{
	    		dialog.dismiss();
	    		// On failure, the fail sound plays and the message stored by doInBackground is
	    		// shown.
	    		VibraSounds.Play_Fail(mctx);
	    		Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção", WS_FuncoesComuns.lastErrorMsg, "OK").show();
				dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int button, String titulo, String msg,
							String lista_botoes) {
						
					}
				});
	    	}
	    	
	    	super.onPostExecute(result);
	    }
	    
	    @Override
	    protected void onPreExecute() 
	    {
	    	dialog.setMessage("Aguarde por Favor\nVerificando Utilizador em Uso!");
	        dialog.show();
	    	super.onPreExecute();
	    }
	}

	
	
    /**
     * Reloads all menu state. onPreExecute shows a non-cancelable progress dialog, starts fresh
     * user and vendor buffers, empties both selectors, and stops both sync services while the
     * configuration is reread. ActDados fills the fields below in the background, and
     * onPostExecute picks one of three paths from them.
     */
    private class LoadDados extends AsyncTask<Void, Void, Void>  
    {
    	private ProgressDialog pgDial;
        
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pgDial = new ProgressDialog(mctx);
            pgDial.setIndeterminate(true);
            pgDial.setCancelable(false);
	        pgDial.setTitle("Aguarde por Favor");
	        pgDial.setMessage("Carregando Configurações");
	        pgDial.show();
	        mUtil = new StringBuilder();
	        mVendedores = new StringBuilder();
	        eselUtilizadores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
	        eselVendedores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
	        if (Funcoes.isServiceRunning(mctx, SyncProdService.class))CancelSyncProdutos();
    		if (Funcoes.isServiceRunning(mctx, CEventosSync.class))CancelSyncEventos();
        }
        
        
        @Override
        protected Void doInBackground(Void... params)
        {
        	ActDados();
        
			return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs GetDevK_CRY with no listener, then restarts product sync with the values
            // ActDados has just loaded into MainMod.
            new GetDevK_CRY().execute(mctx);
            SetSyncProdutos();
            pgDial.dismiss();
            
            txtEmpresa.setText(mNomeEmpresa);
            if (butConsultas!=null) butConsultas.setEnabled(mButconsultas);
            // Path 1, no active company (or the config database failed to open): a welcome alert
            // appears, and its button opens company maintenance, whose result runs LoadDados
            // again.
            if (mNaoExistemEmpresas)
            {
            	Alert dlg = new Alert(mctx); 
            	dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int button, String titulo,String msg, String lista_botoes)
					{
						Intent io=new Intent(mctx,frmSelEmpresa.class);
						startActivityForResult(io, MainMod.FRMSELEMPRESAS);
					}
				}); 
				dlg.ShowInfoAlert("Bem Vindo ao AUtil Android", "Para começar a trabalhar, crie uma empresa.", "Ok");
            }
            else
            if (!mJaImportouEmpresa)
            {

            	// Path 2, a company is configured but ParamGeral could not be read: after the
            	// service and device checks, the user picks Importar, which starts
            	// GetData_OL_Armazens, or Cancelar, which only builds the buttons.
            	VerificaServico serv = new VerificaServico(mctx);
        		serv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
    				
    				@Override
    				public void onVerified(boolean ok) 
    				{
    					if (ok)
    					{
    						VerificaDeviceReg reg = new VerificaDeviceReg(mctx);
    						reg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
    							
    							@Override
    							public void onVerified(boolean ok, String motivo) {
    								if (ok)
    								{
    									Alert dlg = new Alert(mctx);
    				            		dlg.Show2ButtonAlert("Atenção!", "Ainda não importou os dados do Servidor!", "Importar", "Cancelar");
    				            		dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
    										
    										@Override
    										public void RetAlert(Context ctx, int button, String titulo, String msg,String lista_botoes)
    										{
    											if (button == Alert.Button1) new GetData_OL_Armazens().execute();
    											else SetBotoes();
    										}
    									});
    								}
    								else new Alert(mctx).ShowInfoAlert("Atenção!", motivo, "OK").show();
    							}
    						});
    						reg.Verifica();
    					}
    					
    				}
    			});
    			serv.Verifica();
            }
           
            else
            {
            	// Path 3, company data is present: the selectors are locked from the counts taken
            	// in the background, then filled and set to the saved keys.
            	int contatrans=mContaTransf;
    			int containv=mContaInventario;
    			if ((contatrans+containv)>0)
    			{
    				eselUtilizadores.setEnabled(false);
    				eselVendedores.setEnabled(false);
    			}
    			else
    			{
    				eselUtilizadores.setEnabled(true);
    				eselVendedores.setEnabled(true);
    			}
            	if (mUtil.length()>0)
                {
                	eselUtilizadores.SetLista(mUtil.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
     		        String ues = SaveSettings.getStringSetting(mctx, "Menu_Utilizador", Funcoes.GetSettings_String(mctx, "eselUtilizadores"));
     		        if (ues.length()>0) eselUtilizadores.SetChave(ues);
                }
            	if (mVendedores.length()>0)
            	{
                	eselVendedores.SetLista(mVendedores.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
    		        String ues = Funcoes.GetSettings_String(mctx, "eselVendedores");
    		        if (ues.length()>0) eselVendedores.SetChave(ues);
                }
        		
            	// The update button first runs PodeFazerUpdate. A negative answer shows its
            	// message, and only a positive one calls BeginUpdate.
            	updClient = (UpdateClient)findViewById(R.id.updClientMenu);
            	updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener() {
					
					@Override
					public void onButUpdate(final Context ctx) 
					{
						
						PodeFazerUpdate pfu = new PodeFazerUpdate(mctx);
						pfu.setOnVerifiedListener(new PodeFazerUpdate.onVerifiedListener() {
							
							@Override
							public void onVerified(boolean ok, String msg) 
							{
								if (!ok)
								{
									Alert dlg = new Alert(mctx); 
				    				dlg.ShowInfoAlert("Atenção", "A actualização não é possível neste momento\r\n"+ msg, "OK");
								}
								else
								{
									updClient.BeginUpdate();
								}
							}
						});
						pfu.Verifica();

					}
				});
            	updClient.InitUpdateClient(((Activity)mctx), 
						MainMod.WS_AUtilService_ServerAddress,
						MainMod.WS_AUtilService_SQLServer, 
						MainMod.WS_AUtilService_SQLLogin, 
						MainMod.WS_AUtilService_SQLPassword, 
						MainMod.WS_AUtilService_SQLDataBase, appname, apppackage, appversion);
            	
            	if (MainMod.USA_ImpEtiquetas==1)
        		{
    				// With labels enabled and the saved "ModeloImp" setting (default "0") other
    				// than 2, Bluetooth is checked, and Funcoes.TostaBluetooth runs when it is
    				// off.
    				if (Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"))!=2 )
    				{
    					if (!Funcoes.CheckBluetoothEnabled((Activity)mctx)) Funcoes.TostaBluetooth(mctx,null);
    				}
        		}
            	
            	           	
            }
            // Buttons are rebuilt on every path. The events screen opens afterwards whenever
            // abreEventos is set.
            SetBotoes();
            if (abreEventos) 
            {
        		Intent io = frmEventos.GetBaseIntent(mctx,false);
        		startActivityForResult(io, MainMod.FRMEVENTOS);
            }
        }
        
        
        
        /**
         * Results of ActDados, written on the background thread and read in onPostExecute.
         * AsyncTask makes writes in doInBackground visible to onPostExecute.
         */
        private String mNomeEmpresa="";
        private boolean mNaoExistemEmpresas=false;
        private boolean mJaImportouEmpresa=false,mButconsultas=false,mShowconfig=false;
        
        private StringBuilder mUtil;
        private StringBuilder mVendedores;
        private int mContaTransf=0;
        private int mContaInventario=0;
		/**
		 * Resets the connection and zeroing statics first, so a failed read leaves empty values,
		 * not those of the previous company. It then reads the active Configura row into MainMod,
		 * opens the company file it names, and reads ParamGeral, the user list, the vendor list
		 * and the pending counts.
		 */
		private void ActDados()
		{
			// mNaoExistemEmpresas starts true and is cleared only once the config database opens.
			// An open failure lands in the outer catch with it still true, which selects the
			// welcome path.
			mNaoExistemEmpresas=true;
			mJaImportouEmpresa=false;
			String num_emp="";
			MainMod.WS_AUtilService_ServerAddress="";
			MainMod.WS_AUtilService_SQLServer="";
			MainMod.WS_AUtilService_SQLLogin="";
			MainMod.WS_AUtilService_SQLPassword="";
			MainMod.WS_AUtilService_SQLDataBase="";
			MainMod.LastUserSelected="";
			MainMod.Conf_ArmazemDef="";
			MainMod.Conf_LocalizacaoDef="";
			MainMod.EMP_ZerarProduto=0;
			MainMod.EMP_ZerarClientes=0;
			MainMod.EMP_ZerarFornece=0;
			DB_Config dbCft=new DB_Config(mctx, MainMod.DB_ConfigName);
			try
			{
				dbCft.open();
				mNaoExistemEmpresas=false;
				// Only the first row with activo=1 is read. With no such row, mShowconfig and
				// mNaoExistemEmpresas are set and the company name stays empty.
				Cursor c = dbCft.Database().rawQuery("Select * from Configura where activo=1", null);
				if (c.moveToNext())
				{
					num_emp=c.getString(c.getColumnIndex("NomeEmpresa"));
					MainMod.WS_AUtilService_ServerAddress=c.getString(c.getColumnIndex("ServerAddress"));
					MainMod.WS_AUtilService_SQLServer=c.getString(c.getColumnIndex("SQLServer"));
					MainMod.WS_AUtilService_SQLLogin=c.getString(c.getColumnIndex("SQLLogin"));
					MainMod.WS_AUtilService_SQLPassword=c.getString(c.getColumnIndex("SQLPassword"));
					MainMod.WS_AUtilService_SQLDataBase=c.getString(c.getColumnIndex("SQLDatabase"));
					MainMod.LastUserSelected=c.getString(c.getColumnIndex("LastUserSelected"));
					MainMod.DB_EmpresaName=c.getString(c.getColumnIndex("FileName"));
					// The temporary transfer and label transfer files have fixed names, unlike the
					// company file, whose name comes from the FileName column.
					MainMod.DB_EmpresaNameTempTransf="WUtilTempTransf.db";
					MainMod.DB_EtiquetasTransfName="AUtilEtiqTransf.db";
					VibraSounds.TocaSonsAlerta=c.getInt(c.getColumnIndex("TocaAlertas"));
					VibraSounds.VibraAlerta=c.getInt(c.getColumnIndex("VibraAlertas"));
					MainMod.USA_Consultas=c.getInt(c.getColumnIndex("UsaConsultas"));
					MainMod.USA_Transferencias=c.getInt(c.getColumnIndex("UsaTransferencias"));
					MainMod.TransferenciasSemExist=c.getInt(c.getColumnIndex("TransferenciasSemExist"));
					MainMod.USA_Inventario=c.getInt(c.getColumnIndex("UsaInventario"));
					MainMod.USA_FFornecedores=c.getInt(c.getColumnIndex("UsaFFornecedores"));
					MainMod.USA_FClientes=c.getInt(c.getColumnIndex("UsaFClientes"));
					MainMod.USA_Obras=c.getInt(c.getColumnIndex("UsaObras"));
					MainMod.USA_ContagemExistencias=c.getInt(c.getColumnIndex("UsaContagemExistencia"));
					MainMod.USA_ImagensProdutos=c.getInt(c.getColumnIndex("ImagensProdutos"));
					MainMod.USA_DevolveFor=c.getInt(c.getColumnIndex("UsaDevolveFor"));
					MainMod.TempoSyncObrasMins=c.getInt(c.getColumnIndex("TempoSyncObrasMin"));
					MainMod.USA_ImpEtiquetas=c.getInt(c.getColumnIndex("UsaImpEtiquetas"));
					MainMod.EMP_VerLancaRapidoVoltar=c.getInt(c.getColumnIndex("VerLancaRapidoVoltar"));
					MainMod.WS_AUtilService_SQLServerLIC=c.getString(c.getColumnIndex("SQLServerLic"));
					MainMod.WS_AUtilService_SQLLoginLIC=c.getString(c.getColumnIndex("SQLLoginLic"));
					MainMod.WS_AUtilService_SQLPasswordLIC=c.getString(c.getColumnIndex("SQLPasswordLic"));
					MainMod.PesqProTresNiveis=c.getInt(c.getColumnIndex("PesqProTresNiveis"));
					MainMod.lastVersion=c.getString(c.getColumnIndex("LastVersion"));
					MainMod.UsaQuantCodBarras=c.getInt(c.getColumnIndex("UsaQuantCodBarras"));
					MainMod.NaoLancaLoteAuto=c.getInt(c.getColumnIndex("NaoLancaLoteAuto"));
					
					MainMod.Conf_ArmazemDef=c.getString(c.getColumnIndex("ArmazemDef"));
					MainMod.Conf_LocalizacaoDef=c.getString(c.getColumnIndex("LocalizacaoDef"));
					MainMod.Conf_SyncProdutos=c.getInt(c.getColumnIndex("SyncProdutos"));

					MainMod.USA_ConsultasOL=c.getInt(c.getColumnIndex("UsaConsultasOL"));
					MainMod.USA_FClientesOL=c.getInt(c.getColumnIndex("UsaFClientesOL"));
					MainMod.USA_ObrasOL=c.getInt(c.getColumnIndex("UsaObrasOL"));
					MainMod.USA_ImpEtiquetasOL=c.getInt(c.getColumnIndex("UsaImpEtiquetasOL"));
					MainMod.USA_ConfSepCli=c.getInt(c.getColumnIndex("UsaConfSepCli"));
					MainMod.USA_ConfTransfArm=c.getInt(c.getColumnIndex("UsaConfTransfArm"));
					MainMod.USA_DevGuiasFor=c.getInt(c.getColumnIndex("UsaDevGuiasFor"));
					MainMod.Config_ImportaProdBloq=c.getInt(c.getColumnIndex("ImportaProdBloq"));
					MainMod.USA_TransferenciasVend=c.getInt(c.getColumnIndex("UsaTransferenciasVend"));
					MainMod.USA_ConfEncFor=c.getInt(c.getColumnIndex("UsaConfEncFor"));
					MainMod.PesqCliCodigo=c.getInt(c.getColumnIndex("PesqCliCodigo"));
					MainMod.PesqForCodigo=c.getInt(c.getColumnIndex("PesqForCodigo"));
					MainMod.USA_Eventos=c.getInt(c.getColumnIndex("UsaEventos"));
					MainMod.lista_agenda_eventos=MainMod.ReadAgenda("Eventos",c);
					MainMod.lista_agenda_obras=MainMod.ReadAgenda("Obras",c);
					
					
					
				}
				else 
				{
					mShowconfig=true;
					mNaoExistemEmpresas=true;	
					num_emp="";
				}
				c.close();
				dbCft.close();
				
				
				MainMod.ListaArmazens=Funcoes.GetSettings_String(mctx, MainMod.Armazems_Importacao_Key);
				
				// An empty company name falls back to "server.database": SQLServer "SRV1" and
				// SQLDatabase "GEST" show "SRV1.GEST".
				if (num_emp.trim().length()==0) mNomeEmpresa=MainMod.WS_AUtilService_SQLServer+"."+MainMod.WS_AUtilService_SQLDataBase;
				else mNomeEmpresa=num_emp;
				
				// Sync file names derive from the database name: "GEST" gives
				// "GEST_ProdutosSync.db3" and "GESTEventosSync.db3".
				MainMod.DBSyncProdutosName=MainMod.WS_AUtilService_SQLDataBase+"_ProdutosSync.db3";
				MainMod.DBSyncEventos=MainMod.WS_AUtilService_SQLDataBase+"EventosSync.db3";
				// The shared company handle is closed and cleared before this local handle opens
				// the file that may have just been renamed.
				if (MainMod.dbEmp_IsOpen())
				{
					MainMod.dbEmp.close();
					MainMod.dbEmp=null;
				}
				DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				Cursor p = null;
				try
				{
					db.open();
					p = db.Database().rawQuery("Select * from ParamGeral", null);
					// Only the first ParamGeral row is read. Columns that may be absent from a
					// given file are each read in their own try, so a missing column only skips
					// that value and leaves the previous MainMod value.
					if (p.moveToNext())
					{
						MainMod.Config_CasaDec=p.getInt(p.getColumnIndex("CasaDec"));
						MainMod.Config_CasaDecPreco=p.getInt(p.getColumnIndex("CasaDecPreco"));
						MainMod.Config_CasaDecQuant=p.getInt(p.getColumnIndex("CasaDecQuant"));
						try
						{
							MainMod.Config_MaquinaObrigatorio=p.getInt(p.getColumnIndex("MaquinaObrigatorio"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						try
						{
							MainMod.Config_SeccaoObrigatorio=p.getInt(p.getColumnIndex("SeccaoObrigatorio"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						MainMod.EMP_NomeEstacao=p.getString(p.getColumnIndex("NomeEstacao"));
						MainMod.EMP_NomeSexo=p.getString(p.getColumnIndex("NomeSexo"));
						MainMod.EMP_NomeReferencia=p.getString(p.getColumnIndex("NomeReferencia"));
						MainMod.EMP_NomeModelo=p.getString(p.getColumnIndex("NomeModelo"));
						MainMod.EMP_NomeCor=p.getString(p.getColumnIndex("NomeCor"));
						MainMod.EMP_NomeTamanho=p.getString(p.getColumnIndex("NomeTamanho"));
						MainMod.EMP_NomeComprimento=p.getString(p.getColumnIndex("NomeComprimento"));
						MainMod.EMP_ZerarProduto=p.getInt(p.getColumnIndex("ZerarProduto"));
						try
						{
							MainMod.Config_ProdutoDiversos1=p.getString(p.getColumnIndex("ProdutoDiversos1"));
							MainMod.Config_ProdutoDiversos2=p.getString(p.getColumnIndex("ProdutoDiversos2"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						try
						{
							MainMod.Config_ProdutoRequisitado1=p.getString(p.getColumnIndex("ProdutoRequisitado1"));
							MainMod.Config_ProdutoRequisitado2=p.getString(p.getColumnIndex("ProdutoRequisitado2"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						try
						{
							MainMod.Config_ControlaDevol=p.getInt(p.getColumnIndex("ControlaDevol"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						try
						{
							MainMod.Config_ObrasVerObservaCliente=p.getInt(p.getColumnIndex("ObrasVerObservaCliente"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						// The barcode prefix settings share one try. If any read fails, the values
						// after it in the block keep their previous contents.
						try
						{
							MainMod.Config_ControlEspecifico=p.getInt(p.getColumnIndex("ControlEspecifico"));
							MainMod.Config_Corte1=p.getInt(p.getColumnIndex("Corte1"));
							MainMod.Config_Corte2=p.getInt(p.getColumnIndex("Corte2"));
							MainMod.Config_Divisao=p.getDouble(p.getColumnIndex("Divisao"));
							MainMod.Config_ControlOficial=p.getInt(p.getColumnIndex("ControlOficial"));
							MainMod.Config_Prefixo1Preco=p.getInt(p.getColumnIndex("Prefixo1Preco"));
							MainMod.Config_Prefixo2Preco=p.getInt(p.getColumnIndex("Prefixo2Preco"));
							MainMod.Config_Prefixo1Quant=p.getInt(p.getColumnIndex("Prefixo1Quant"));
							MainMod.Config_Prefixo2Quant=p.getInt(p.getColumnIndex("Prefixo2Quant"));
							MainMod.Config_PrefixoPrecoCorte1=p.getInt(p.getColumnIndex("PrefixoPrecoCorte1"));
							MainMod.Config_PrefixoPrecoCorte2=p.getInt(p.getColumnIndex("PrefixoPrecoCorte2"));
							MainMod.Config_PrefixoQuantCorte1=p.getInt(p.getColumnIndex("PrefixoQuantCorte1"));
							MainMod.Config_PrefixoQuantCorte2=p.getInt(p.getColumnIndex("PrefixoQuantCorte2"));
							MainMod.Config_PrefixoPrecoDivisor=p.getDouble(p.getColumnIndex("PrefixoPrecoDivisor"));
							MainMod.Config_PrefixoQuantDivisor=p.getDouble(p.getColumnIndex("PrefixoQuantDivisor"));
							
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						

						
						
						// Reset to 0 before the read, so a file without the column gives 0 rather
						// than the previous company's value. The same holds for InibirLotesMeses
						// and MostraTipoCli.
						MainMod.EMP_ControlaProdutoFornecedor=0;
						try
						{
							MainMod.EMP_ControlaProdutoFornecedor=p.getInt(p.getColumnIndex("ControlaProdutoFornecedor"));
						}
						catch (Exception e) 
						{
							
						}
						
						MainMod.EMP_InibirLotesMeses=0;
						try
						{
							MainMod.EMP_InibirLotesMeses=p.getInt(p.getColumnIndex("InibirLotesMeses"));
						}
						catch (Exception e) 
						{
							
						}
						
						// These flags are set only when a ParamGeral row exists.
						// mJaImportouEmpresa decides whether onPostExecute offers the import
						// prompt.
						mButconsultas=true;
						mNaoExistemEmpresas=false;
						mJaImportouEmpresa=true;
						try
						{
							// A missing or unparsable LastSync leaves MainMod.LastSyncProdutos as
							// it was.
							MainMod.LastSyncProdutos=Funcoes.getDateFromDateTime(p.getString(p.getColumnIndex("LastSync")), "");
						} 
						catch (Exception e) 
						{
							
						}


						
						
						try
						{
							MainMod.EMP_ZerarClientes=p.getInt(p.getColumnIndex("ZerarClientes"));
							MainMod.EMP_ZerarFornece=p.getInt(p.getColumnIndex("ZerarFornece"));
						}
						catch (Exception e) 
						{
							
						}
						
						MainMod.Config_MostraTipoCli=0;
						try
						{
							MainMod.Config_MostraTipoCli=p.getInt(p.getColumnIndex("MostraTipoCli"));
						}
						catch (Exception e) 
						{
							
						}
					}
					p.close();
					// Carregar o ESEL com os utilizadores
			        mUtil.append("");
			        // Built in the same record format as LoadUtilizadores, led by an empty-key
			        // "[Log Off]" entry, and applied to the selector in onPostExecute.
			        mUtil.append(MainMod.Esel_SepField);
			        mUtil.append("[Log Off]");
			        mUtil.append(MainMod.Esel_SepReg);
					c=db.Database().rawQuery("select Utilizador,Login from UtilConfGeral Where Utilizador <> '00'  Order by Login ", null);
					while (c.moveToNext()) 
					{
						mUtil.append(c.getString(c.getColumnIndex("Utilizador")));
						mUtil.append(MainMod.Esel_SepField);
						mUtil.append(c.getString(c.getColumnIndex("Login")));
						mUtil.append(MainMod.Esel_SepReg);
					}
					c.close();
					// Vendor records start with an empty-key "Não definido" entry, the same format
					// LoadVendedores builds.
					mVendedores.append(MainMod.Esel_SepField);
					mVendedores.append("Não definido");
					mVendedores.append(MainMod.Esel_SepReg);
					
					String sqlv =  "select Codigo,Descricao from ProdutosInventarioTabelas Where Tabela='Vendedores' " ;
					sqlv+=" Order by Descricao ";
					c=db.Database().rawQuery(sqlv, null);
					while (c.moveToNext()) 
					{
						
						mVendedores.append(c.getString(c.getColumnIndex("Codigo")));
						mVendedores.append(MainMod.Esel_SepField);
						mVendedores.append(c.getString(c.getColumnIndex("Descricao")));
						mVendedores.append(MainMod.Esel_SepReg);
					}
					c.close();
					// Verificar se pode actualizar
					 mContaTransf=PodeFazerUpdate.ContaTransferencias(mctx);
					 mContaInventario=PodeFazerUpdate.ContaRegistosInventariados(mctx);
					
					
					try
					{
						// db.AddField is given the DocFor columns Preco and PrecoAlterado, and
						// existing nulls are then set to 0. A failure in either step is printed,
						// and loading continues.
						db.AddField("DocFor", "Preco", "real null");
						db.Database().execSQL("Update DocFor Set Preco=0 Where Preco Is Null");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

					try
					{
						db.AddField("DocFor", "PrecoAlterado", "integer null");
						db.Database().execSQL("Update DocFor Set PrecoAlterado=0 Where PrecoAlterado Is Null");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

		
				db.close();
				} 
				catch (Exception e) 
				{
					// Any failure with the company file clears mButconsultas, closes whichever
					// cursor is still open, and closes the database. The Configura values already
					// loaded stay in MainMod.
					mButconsultas=false;
					e.printStackTrace();
					if (p!=null && !p.isClosed()) p.close();
					if (c!=null && !c.isClosed()) c.close();
					try { if (db.Database().isOpen()) db.close(); } catch (Exception e1) { }
				}
				
				// The events sync starts after the company step, even when that step failed.
				SetSyncEventos();
  
			}
			catch (Exception e)
			{
				// Reached when the config database itself fails. mButconsultas is cleared, and
				// mNaoExistemEmpresas keeps the true it was set to at the start.
				mButconsultas=false;
				e.printStackTrace();
			}
			
		}
    }
    
    

    
    
    /**
     * Set in onCreate from the launch intent and read at the end of LoadDados.onPostExecute.
     */
    private boolean abreEventos=false;

    
    /**
     * First import step: the AUtil_OL_Armazens service operation returns a whole database file as
     * Base64, written over DB_Online_Transf in the app's databases folder. On success LoadArmazens
     * reads its warehouse table. Here an "exp_" answer is kept whole as the error message, prefix
     * included.
     */
    private class GetData_OL_Armazens extends AsyncTask<Void, Void, Boolean>  
	{

    	
		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);

		@Override
	    protected Boolean doInBackground(Void... params) 
	    {
			boolean ok = true;
			WS_FuncoesComuns.lastErrorMsg="";
			String i_Server=MainMod.WS_AUtilService_ServerAddress;
			String OPERATION_NAME="AUtil_OL_Armazens"; 
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + OPERATION_NAME;

			SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
	        PropertyInfo pi =  new  PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			
			
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        // Set output SOAP object
	        envelope.setOutputSoapObject(request);
	        // Create HTTP call object
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(i_Server,600000);
			try
			{
				// Invoke web service
				androidHttpTransport.call(SOAP_ACTION, envelope);
	            String resultstr = envelope.getResponse().toString();
	            if (resultstr.toLowerCase().startsWith("exp_"))
	            {
	            	WS_FuncoesComuns.lastErrorMsg=resultstr;
	            	return false;
	            }

				// The whole answer is decoded in memory at once, with no chunking.
				byte[] blob=Base64.decode(resultstr);
				try {
				// FileOutputStream truncates an existing file, so the previous download is
				// replaced, not appended to.
				File fx = new File("//data/data/"+mctx.getPackageName()+"/databases/"+MainMod.DB_Online_Transf);
				FileOutputStream fs = new FileOutputStream(fx);
				try {
					fs.write(blob);
				} finally {
					fs.close();
				}
				blob=null;
				} 
				catch (Exception e) 
				{
					WS_FuncoesComuns.lastErrorMsg=e.getMessage();
					ok=false;
				}
	    		
	    	}
	    	catch(ConnectException ce)
	    	{
	    		WS_FuncoesComuns.lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	    		ok=false;
	    	}
	    	catch (Exception e) 
	    	{
				WS_FuncoesComuns.lastErrorMsg=e.getMessage();
				ok=false;
			}

	        return ok;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	if (result) 
			{
	    		dialog.dismiss();
	    		new LoadArmazens().execute();
			}
			else
			{
				dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + WS_FuncoesComuns.lastErrorMsg, "OK").show();
				dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int button, String titulo, String msg,
							String lista_botoes) 
					{
						
					}
				});
			}
	    	
	    	super.onPostExecute(result);
	    }
	    
	    @Override
	    protected void onPreExecute() 
	    {
	    	dialog.setMessage("Aguarde por Favor");
	        dialog.show();
	    	super.onPreExecute();
	    }
	    
	}
    
    
    /**
     * Stops both sync services, reads the Armazens table of the downloaded file in the background,
     * and then shows the selection dialog. The String parameters and result are not used.
     */
    private class LoadArmazens extends AsyncTask<String, Void, String>  
    {

		@Override
    	protected void onPreExecute() 
    	{
        	super.onPreExecute();
        	if (Funcoes.isServiceRunning(mctx, SyncProdService.class))CancelSyncProdutos();
    		if (Funcoes.isServiceRunning(mctx, CEventosSync.class))CancelSyncEventos();
    	}
    	

		@Override
        protected String doInBackground(String... params) 
        {
        	LoadTabela();
         	return null;
        }
        
       
       
   
		@Override
    	protected void onPostExecute(String result) 
    	{
	        super.onPostExecute(result);
	        final Dialog dialog = new Dialog(mctx);
	        dialog.setContentView(R.layout.frmwmenu_importaarm);
	        dialog.setTitle("Importação de Dados - Seleção de Armazéns");
	        String ues=MainMod.ListaArmazens;
	        
	        // A lista guardada tem os codigos terminados por ';'
	        for (Armazem a : m_armazens) 
	        {
	        	// Example: a saved list "01;03;" becomes ";01;03;". Code "03" finds ";03;" and is
	        	// ticked, while code "0" looks for ";0;" and is not, so a code never matches one
	        	// that merely starts with it.
	        	if ((";"+ues).contains(";"+a.Codigo+";")) a.Ligado=1;
			
			}
	        m_lvwArmazens=(ListView)dialog.findViewById(R.id.frmwmenu_importaarm_lvwArmazens);
			// A new adapter over the list LoadTabela has just replaced, so ticks from an earlier
			// dialog never carry over except through the saved list.
			m_adapter_arm= new ArmazensAdapter(mctx,m_armazens);
			m_lvwArmazens.setAdapter(m_adapter_arm);
			
			Button butCancelar=(Button) dialog.findViewById(R.id.frmwmenu_importaarm_butCancelar);
			butCancelar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					dialog.dismiss();
					
				}
			});
			// Importar builds the list in the same "code;" form as the saved one, for example
			// "01;03;", and passes it to ImportaDados. With nothing ticked, the dialog still
			// closes and an alert is shown instead.
			Button butImportar=(Button) dialog.findViewById(R.id.frmwmenu_importaarm_butImportar);
			butImportar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					String ues="";
					boolean umsel=false;
					for (Armazem a : m_armazens) 
					{
						if (a.Ligado==1) 
						{
							ues+=a.Codigo+";";
							umsel=true;
						}
					}
					dialog.dismiss();
					if (umsel) 
					{
						new ImportaDados().execute(ues);
					}
					else
					{
						VibraSounds.Play_Fail(mctx);
						Alert dlg = new Alert(mctx); 
						dlg.ShowInfoAlert("Atenção", "Não Selecionou nenhum armazém!", "OK").show();
						dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context ctx, int button, String titulo, String msg,
									String lista_botoes) 
							{
								
								
							}
						});
						
					}
				}
			});
			
	        // Tapping a row toggles its warehouse, with 1 - Ligado turning 0 into 1 and 1 into 0,
	        // then redraws so the checkbox follows.
	        m_lvwArmazens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					Armazem entry = m_armazens.get(position);
					entry.Ligado=1-entry.Ligado;
					m_adapter_arm.notifyDataSetChanged();
				}
			});
	        
	        registerForContextMenu(m_lvwArmazens);
	        m_lvwArmazens.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {			
			
	        	
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo arg2) 
				{
					
					menu.setHeaderTitle("Opções diversas");
					menu.add(Menu.NONE,MainMod.cmnuInverte,1,"Inverte");
					menu.add(Menu.NONE,MainMod.cmnuLigaTodos,2,"Liga Todos");
					menu.add(Menu.NONE,MainMod.cmnuDesligaTodos,3,"Desliga Todos");
					menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem menu) 
						{
							clickMenu(menu);
							return false;
						}
					});
					menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem menu) {
							clickMenu(menu);
							return false;
						}
					});
					menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem menu) {
							clickMenu(menu);
							return false;
						}
					});
					
		  			ContextMenuDialog dmenu = new ContextMenuDialog(mctx, "Opções diversas");
		  			dmenu.setonMenuListener(new ContextMenuDialog.onMenuSel() {
						
						@Override
						public void onMenu(MenuItem menu) {
							clickMenu(menu);
						}
					});
		  			dmenu.PrepareDialog(menu);
				}
				
				// Each action changes Ligado on every warehouse and then redraws once. Inverte
				// turns 0,1,1 into 1,0,0.
				private void clickMenu(MenuItem menu)
				{
			        	if (menu.getItemId()==MainMod.cmnuInverte)
						{
			        		for (Armazem a : m_armazens) 
			        		{
			        			a.Ligado=1-a.Ligado;
							}
						    m_adapter_arm.notifyDataSetChanged();
						}
			        	
			        	if (menu.getItemId()==MainMod.cmnuLigaTodos)
						{
			        		for (Armazem a : m_armazens) 
			        		{
			        			a.Ligado=1;
							}
			        		m_adapter_arm.notifyDataSetChanged();
						}
			        	
			        	if (menu.getItemId()==MainMod.cmnuDesligaTodos)
						{
			        		for (Armazem a : m_armazens) 
			        		{
			        			a.Ligado=0;
							}
			        		m_adapter_arm.notifyDataSetChanged();
						}

				}
			});
	        dialog.show();
			
    	}
    	
    	/**
    	 * A new list is assigned before the database opens, so a failure leaves the dialog with an
    	 * empty list instead of the previous one.
    	 */
    	private void LoadTabela()
		{
			DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf);
			try
			{
				m_armazens = new ArrayList<Armazem>();
				db.open();

				String ssql="Select * from Armazens ";
				ssql+="  order by codigo ";
				Cursor c = db.Database().rawQuery(ssql, null);
				
				// moveToFirst is called only when rows exist, and the do-while then visits each
				// row in code order with Ligado set to 0.
				if (c!=null && c.getCount()>0) 
				{
					c.moveToFirst();
					do 
					{
						Armazem a = new Armazem();
						a.Ligado=0;
						a.Codigo=c.getString(c.getColumnIndex("Codigo"));
						a.Descricao=c.getString(c.getColumnIndex("Descricao"));
						m_armazens.add(a);
					} 
					while (c.moveToNext());
				}
				if (c!=null) c.close();
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try { if (db.Database().isOpen()) db.close(); } catch (Exception e1) { }

			}

		}
    	
    }

	/**
	 * Last import step, run after ImportaDados and GetDevK_CRY. The service answers "file|size",
	 * and the file is downloaded in chunks over the temporary transfer database. On success an
	 * alert appears, and its button reloads the menu through LoadDados.
	 */
	public class ImportaDados_TempTransf extends AsyncTask<Void, Void, Boolean>   
	{   
		public Context Ctx;
		
		private ProgressDialog pgdial;
		
		public ImportaDados_TempTransf()
		{
	    	super();
	    	
		}
	    
	    @Override
	    protected void onPreExecute() 
	    {
			super.onPreExecute();
			// The orientation is saved and isLoading set, so onConfigurationChanged keeps it fixed
			// until onPostExecute clears the flag.
			temporientation= getRequestedOrientation();
			isLoading=true;
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Importando Dados Adicionais...", true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			pgdial.dismiss();		
			if (!result) 
			{
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Erro", WS_FuncoesComuns.lastErrorMsg, "Ok").show();
			}
			else 
			{
				Alert dlg = new Alert(mctx); 
				dlg.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context ctx, int button_pressed,String titulo, String msg, String lista_botoes) 
					{
						new LoadDados().execute();
					}
				});
				dlg.ShowInfoAlert("Importação", "Importação Terminada!", "Ok").show();
			}
			isLoading=false;
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			
			WS_FuncoesComuns.lastErrorMsg="";
				
			String i_Server=MainMod.WS_AUtilService_ServerAddress;
			String OPERATION_NAME="SQLToSQLite_AUtilTempTransf"; 
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + OPERATION_NAME;
			SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
	        PropertyInfo pi =  new  PropertyInfo();
			pi.setName("i_pp");
			pi.setValue("YOUR_IMPORT_PASSCODE");
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_ser");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_l");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

	        envelope.dotNet = true;

	        envelope.setOutputSoapObject(request);
	        HttpTransportSE androidHttpTransport;
			try 
			{
				// The transport timeout is Integer.MAX_VALUE milliseconds, so this call is in
				// effect never timed out.
				androidHttpTransport = new HttpTransportSE(i_Server,Integer.MAX_VALUE);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
			try
			{
				
				androidHttpTransport.call(SOAP_ACTION, envelope);
		        
				String resultstr = envelope.getResponse().toString();
				String sfinal="";
				
				if (resultstr.toLowerCase().startsWith("exp_"))
		        {
		        	WS_FuncoesComuns.lastErrorMsg=resultstr;
		        	return false;
		        }
				int loops=0;
				int tfile=0;
				
				// Example: "X|2500" gives the server file name "X" and a size of 2500. An answer
				// with no "|" makes substring(0,-1) throw, which the outer catch turns into false
				// with the exception's message.
				sfinal=resultstr.substring(0,resultstr.indexOf("|"));
				tfile = Funcoes.ParseInt(resultstr.substring(resultstr.indexOf("|")+1));
					
				
					String db_file=sfinal;

                    // Overwrites the temporary transfer database file. If the chunk loop stops
                    // after four failed chunks, the partial copy is deleted.
                    File fx = new File("//data/data/"+mctx.getPackageName()+"/databases/"+MainMod.DB_EmpresaNameTempTransf);
                    FileOutputStream fs = new FileOutputStream(fx);  
                    long taille_bloc=MainMod.FileGet_ChunkSize;
                    long faltam=tfile;
                    long copiados=0;
                    String conteudo="";
                    boolean bcontinua=true;
                    // faltam always equals tfile, so the last request is trimmed to tfile -
                    // copiados. With tfile 2500 and a chunk size of 1000, the requests are 1000,
                    // 1000 and 500. Leaving through the break after four "exp_" answers makes
                    // this task report failure, as does an exception.
                    try
                    {
                    while (copiados<tfile)
                    {
                        if (copiados+taille_bloc>faltam)
                        {
                            taille_bloc=faltam-copiados;
                        }
                        // An "exp_" chunk does not advance copiados, so the same offset and size
                        // are requested again. loops is never reset after a good chunk, so the
                        // failures count across the whole download.
                        if (bcontinua) conteudo=WS_FuncoesComuns.GetFileChuk(db_file, copiados, taille_bloc);
                        if (!conteudo.trim().startsWith("exp_"))
                        {
                            copiados+=taille_bloc;
                            // Chunks are decoded and appended in order, so the file is correct
                            // only if each chunk covers exactly the range requested.
                            byte[] blob=Base64.decode(conteudo);
                            conteudo="";
                            fs.write(blob);

                            blob=null;
                        }
                        else
                        {
                            loops++;
                            if (loops>3)
                            {
                                bcontinua=false;
                                WS_FuncoesComuns.lastErrorMsg=conteudo;
                                break;
                            }
                        }
                    }
                    }
                    finally
                    {
                        fs.close();
                    }
                    conteudo="";
                    // Once the loop ends, whether complete or not, WS_FuncoesComuns.KillFile is
                    // called with the server file name. An exception thrown inside the loop skips
                    // this call.
                    WS_FuncoesComuns.KillFile(db_file);
                    if (!bcontinua)
                    {
                        fx.delete();
                        return false;
                    }

			} 
			catch (ConnectException cex)
	        {
				WS_FuncoesComuns.lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				return false;
	        }
			catch (Exception e) 
			{
				WS_FuncoesComuns.lastErrorMsg=e.getMessage();
				return false;
			}
		   
			return true;
		}  
	
    }

	/**
	 * Main import. params[0] is the warehouse list from the selection dialog, such as "01;03;".
	 * onPreExecute refuses to run while local records are still unsent. doInBackground asks the
	 * service to build the company file, waits until it is ready, downloads it over
	 * DB_EmpresaName, encrypts it, and updates the config and command tables. The list is saved
	 * only at the very end.
	 */
	public class ImportaDados extends AsyncTask<String, String, Boolean>   
	{   
		public Context Ctx;
		
		private ProgressDialog pgdial;
		
		public ImportaDados()
		{
	    	super();
	    	
		}
				
	    @Override
	    protected void onProgressUpdate(String... values) 
	    {
    		// Messages sent with publishProgress replace the progress dialog text on the UI
    		// thread.
    		pgdial.setMessage(values[0]);
	    	super.onProgressUpdate(values);
	    }
	    
	    @Override
	    protected void onCancelled() 
	    {
	    	// Reached when onPreExecute refuses the import. It clears the keep-screen-on flag and
	    	// isLoading, which onPostExecute would otherwise have cleared.
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	isLoading=false;
	    	super.onCancelled();
	    }
	    
	    private String m_vendedor="";
	    
	    /**
	     * Stops both sync services first, then counts unsent records of each kind. The first
	     * positive count dismisses the dialog, shows why, and calls cancel(true), so the task ends
	     * through onCancelled instead of onPostExecute.
	     */
	    @Override
	    protected void onPreExecute() 
	    {
	    	if (Funcoes.isServiceRunning(mctx, SyncProdService.class))CancelSyncProdutos();
			if (Funcoes.isServiceRunning(mctx, CEventosSync.class))CancelSyncEventos();
	    	
	    	WS_FuncoesComuns.lastErrorMsg="";
	    	// Keeps the screen on for the whole import. onPostExecute, or onCancelled when the
	    	// import is refused, clears the flag.
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);
			temporientation= getRequestedOrientation();
			isLoading=true;
	        
			pgdial.setMessage("Verificando Transferências...");
			int contatrans=PodeFazerUpdate.ContaTransferencias(mctx);
			pgdial.setMessage("Verificando Inventário...");
			int containv=PodeFazerUpdate.ContaRegistosInventariados(mctx);
			pgdial.setMessage("Verificando Recolhas Fornecedores...");
			int contadocfor=PodeFazerUpdate.ContaRegistosDocFor(mctx);
			pgdial.setMessage("Verificando Conferência de Encomendas...");
			PodeFazerUpdate.ContaRegistosDocFor_ConfEnc(mctx);
			pgdial.setMessage("Verificando Recolhas Clientes...");
			int contadoccli=PodeFazerUpdate.ContaRegistosDocCli(mctx);
			pgdial.setMessage("Verificando Obras...");	
			int contaobras=PodeFazerUpdate.ContaRegistosObras(mctx);
			pgdial.setMessage("Verificando Movimentos em Obras...");
			int contaobras_mov=PodeFazerUpdate.ContaRegistosMovObras(mctx);
			
			// The vendor key is read here on the UI thread and sent as "vendedor" by the
			// background request.
			m_vendedor=eselVendedores.GetChave();
			
			if ((contatrans)>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção !", "Existem lançamentos de transferências efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
				return;
			}
			
			if ((containv)>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção !", "Existem lançamentos de recolha de inventário efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
				return;
			}
			if ((contadocfor)>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção !", "Existem  recolhas de documentos de fornecedores efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
				return;
			}
			if ((contadoccli)>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção !", "Existem  recolhas de documentos de clientes efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
				return;
			}
			
			if ((contaobras)>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção !", "Existem  obras criadas e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
				return;
			}
			
			if ((contaobras_mov)>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Atenção !", "Existem  movimentos em obras efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
				return;
			}
			
			
			pgdial.setMessage("Importando Dados do Servidor...");
			super.onPreExecute();
			
		}
		
		/**
		 * On failure the stored error is shown. On success GetDevK_CRY runs, and only when it
		 * reports ok does ImportaDados_TempTransf start. A failed key step shows nothing here.
		 */
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			pgdial.dismiss();		
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (!result) 
			{
				VibraSounds.Play_Fail(mctx);
				Alert dlg = new Alert(mctx); 
				dlg.ShowInfoAlert("Erro", WS_FuncoesComuns.lastErrorMsg, "Ok").show();
			}
			else 
			{
				GetDevK_CRY k = new GetDevK_CRY();
				k.setOnTerminouListener(new GetDevK_CRY.onTerminouListener() {
					
					@Override
					public void onTerminou(boolean ok, String msg) 
					{
						if (ok) 
						{
							new ImportaDados_TempTransf().execute();
						}
					}
				});
				k.execute(mctx);
				
			}
			isLoading=false;
		}

		
		
		
		@Override
		protected Boolean doInBackground(String ... params) 
		{
			
			// The request carries the passcode, the SQL connection values, each feature flag, the
			// warehouse list, the app and Android versions, the licence connection values, the
			// vendor, the device id and the blocked-products option.
			String i_Server=MainMod.WS_AUtilService_ServerAddress;
			String OPERATION_NAME="SQLToSQLite_AUtil"; 
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + OPERATION_NAME;
			SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
	        PropertyInfo pi =  new  PropertyInfo();
			pi.setName("i_pp");
			pi.setValue("YOUR_IMPORT_PASSCODE");
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_ser");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_l");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("i_p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UC");
			pi.setValue(MainMod.USA_Consultas);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UT");
			pi.setValue(MainMod.USA_Transferencias);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UI");
			pi.setValue(MainMod.USA_Inventario);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UFF");
			pi.setValue(MainMod.USA_FFornecedores);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UFC");
			pi.setValue(MainMod.USA_FClientes);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UOB");
			pi.setValue(MainMod.USA_Obras);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("IMG");
			pi.setValue(MainMod.USA_ImagensProdutos);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("listaarmazens");
			// When stock counting is enabled, the fixed token is sent instead of the selected
			// list. The list in params[0] is still saved at the end.
			if (MainMod.USA_ContagemExistencias==1) pi.setValue("@£§;");
			else pi.setValue(params[0]);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("UETIQ");
			pi.setValue(MainMod.USA_ImpEtiquetas);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("appversion");
			pi.setValue(Funcoes.String_getManifestVersion(mctx));
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("androidversion");
			pi.setValue(Funcoes.String_getAndroidVersion());
			request.addProperty(pi);	
			pi =  new  PropertyInfo();
			pi.setName("ls");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("ll");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("lp");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("vendedor");
			pi.setValue(m_vendedor);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("did");
			pi.setValue(MainMod.Device_ID);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("did");
			pi.setValue(MainMod.Device_ID);
			request.addProperty(pi);
			pi =  new  PropertyInfo();
			pi.setName("prodbloq");
			pi.setValue(MainMod.Config_ImportaProdBloq);
			request.addProperty(pi);

			
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        // Set output SOAP object
	        envelope.setOutputSoapObject(request);
	        // Create HTTP call object
	        HttpTransportSE androidHttpTransport;
			try 
			{
				// 120000 ms, that is 2 minutes, for the call that asks the server to prepare the
				// file.
				androidHttpTransport = new HttpTransportSE(i_Server,120000);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
			try
			{
				
				publishProgress("Preparando dados!");
				
				androidHttpTransport.call(SOAP_ACTION, envelope);
		        
				String resultstr = envelope.getResponse().toString();
				
				if (resultstr.toLowerCase().startsWith("exp_"))
		        {
		        	WS_FuncoesComuns.lastErrorMsg=resultstr;
		        	return false;
		        }
				
				// Aguarda que o ficheiro esteja pronto no servidor
				long tfile=0;
				// Polls every 2 seconds with no limit. An empty CheckFile answer ends the task
				// with false, a 1-character answer means not ready yet, and a longer one is
				// "name|size". tfile, from GetFileSize, is compared with decoded bytes written.
				// tser, from the answer, bounds the offsets and sizes passed to GetFileChuk.
				String sfinal="";
				long tser=0;
				while (true)
	            {
					String sfile=WS_FuncoesComuns.CheckFile(resultstr);
					if (sfile.length()==0) return false;
	            	if (sfile.length()>1)
	            	{
	            		tfile = WS_FuncoesComuns.GetFileSize(resultstr);
	            		publishProgress("Copiando dados!");
	            		sfinal=sfile.substring(0,sfile.indexOf("|"));
	            		tser = Funcoes.ParseLong(sfile.substring(sfile.indexOf("|")+1));
	            		break;
	            	}
	            	Thread.sleep(2000);
	            }

				
					String db_file=sfinal;

                    File fx = new File("//data/data/"+mctx.getPackageName()+"/databases/"+MainMod.DB_EmpresaName);
                    FileOutputStream fs = new FileOutputStream(fx);  
                    long taille_bloc=MainMod.FileGet_ChunkSize;
                    long tjafoi=0;
                    long copiados=0;
                    String conteudo="";
                    boolean bcontinua=true;
                    int loops=0;
                    try
                    {
                    // The loop stops once decoded bytes reach tfile. The last request is trimmed
                    // to tser - copiados. As in the temporary step, an "exp_" chunk is retried at
                    // the same offset, and the fourth failure breaks with the message kept.
                    while (tjafoi<tfile)
                    {
                        if (copiados+taille_bloc>tser)
                        {
                            taille_bloc=tser-copiados;
                        }
                        if (bcontinua) conteudo=WS_FuncoesComuns.GetFileChuk(db_file, copiados, taille_bloc);
                        if (!conteudo.trim().startsWith("exp_"))
                        {
                            copiados+=taille_bloc;
                            byte[] blob=Base64.decode(conteudo);
                            conteudo="";
                            fs.write(blob);
                            tjafoi+=blob.length;
                            blob=null;
                            // The percentage uses integer division before the cast: tjafoi 1500
                            // and tfile 4000 give 150000/4000 = 37, shown as "37.0%".
                            publishProgress("Copiando dados ("+(double)(100*tjafoi/tfile)+"%)");
                        }
                        else
                        {
                            loops++;
                            if (loops>3)
                            {
                                bcontinua=false;
                                WS_FuncoesComuns.lastErrorMsg=conteudo;
                                break;
                            }
                        }
                    }
                    }
                    finally
                    {
                        fs.close();
                    }
                    conteudo="";
                    WS_FuncoesComuns.KillFile(db_file);
                    // On failure the partly written company file is left in place, and the task
                    // returns false without encrypting it.
                    if (!bcontinua) return false;

                    // The downloaded file is encrypted with the device id as the key. Only after
                    // that is the shared handle closed and the file opened to read the company
                    // name.
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
                    
				
					if (MainMod.dbEmp_IsOpen())
					{
						MainMod.dbEmp.close();
						MainMod.dbEmp=null;
					}
					DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					String num_emp="";
					try
					{
						db.open();
						Cursor c=db.Database().rawQuery("Select NomeEmpresa from ParamGeral", null);
						if (c.moveToFirst()) num_emp=c.getString(c.getColumnIndex("NomeEmpresa"));
						c.close();
						db.close();
						
					} 
					catch (Exception e) 
					{
						// If the name cannot be read, num_emp stays empty and lastErrorMsg is
						// cleared, so the import still counts as successful.
						WS_FuncoesComuns.lastErrorMsg="";
					}
					// Actualizar informaçao de versao
					DB_Config cf = new DB_Config(mctx, MainMod.DB_ConfigName);
					// The active Configura row gets the company name just read and
					// MainMod.Mov_AppVersion as LastVersion.
					cf.open();
					Funcoes.getCalendarDate(new GregorianCalendar());
					ContentValues cv = new ContentValues();
					cv.put("NomeEmpresa", num_emp);
					cv.put("LastVersion", MainMod.Mov_AppVersion);
					cf.Database().update("Configura", cv, "activo=1", null);
					cf.close();

					// Comandos Adicionais
					DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					dbe.open();
					// Reads Comando from the first ParamGeral row with numregisto>0. It is split
					// on ';', and its first element is compared as a string with the Date stored
					// in the config table NV.
					String ssql="Select * from ParamGeral where numregisto>0 ";
					Cursor c = dbe.Database().rawQuery(ssql, null);
					if (c!=null && c.getCount()>0) 
					{
						c.moveToFirst();
						String listav=c.getString(c.getColumnIndex("Comando"));
						c.close();
						if (listav==null) listav="";
						DB_Config dcg = new DB_Config(mctx, MainMod.DB_ConfigName);
						dcg.open();
						dcg.GetNumRegistoEmpresaActiva();
						String[] lista = listav.split(";");
						
						String date="";
						String lista_nv="";
						Cursor nv = dcg.Database().rawQuery("Select * from nv", null);
						if (nv.moveToNext())
						{
							date=nv.getString(nv.getColumnIndex("Date"));
							lista_nv=nv.getString(nv.getColumnIndex("lista"));
						}
						nv.close();
						
						nv=null;
						// No stored date: NV gets a new row. A first element that sorts after the
						// stored one replaces NV's row. Otherwise ParamGeral.Comando is
						// overwritten with the stored list. The comparison is lexicographic, so
						// "2" counts as after "10".
						if (!listav.equals("")) 
						{
							if (date.trim().length()==0)
							{
								ContentValues ar = new ContentValues();
								ar.put("Date", lista[0]);
								ar.put("lista", listav);
								dcg.Database().insert("NV", null, ar);
								
							}
							else
							{
								if (lista[0].compareTo(date)>0)
								{
									ContentValues av = new ContentValues();
									av.put("Date", lista[0]);
									av.put("lista", listav);
									dcg.Database().update("NV", av, null, null);
								}
								else
								{
									ContentValues pv = new ContentValues();
									pv.put("Comando", lista_nv);
									dbe.Database().update("ParamGeral", pv, null, null);
								}
							}
						}
						dcg.close();
					}
					if (c!=null && !c.isClosed()) c.close();
					dbe.close();
                    
                    

					// The warehouse list is saved only after every step succeeded, so the next
					// selection dialog ticks exactly the warehouses of the last complete import.
					Funcoes.SaveSetting_String(mctx, MainMod.Armazems_Importacao_Key,params[0]);
					MainMod.ListaArmazens=params[0];

			} 
			catch (ConnectException cex)
	        {
				WS_FuncoesComuns.lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				return false;
	        }
			catch (Exception e) 
			{
				WS_FuncoesComuns.lastErrorMsg=e.getMessage();
				return false;
			}
		   
			return true;
		}  
	
    }
   
}
