/*
 * Lists works (obras) fetched from a SOAP service and lets the user open, add, edit or delete
 * them. AUTIL_Obras_OL downloads a Base64 database image and writes it over the local SQLite file
 * named by MainMod.DB_Online_Transf. On success it starts LoadObras, which queries that file into
 * m_tabela and binds it through ObraAdapter, and LoadListaClientes, which fills the client filter.
 * The download runs at the end of onCreate, on every onActivityResult, on the sync and filter
 * buttons, and after a verification alert or a delete. m_lastObraSelected is set by a row tap or
 * long press and read later by the async callbacks and menu handlers.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.elsif.autil.Alert.RetAlertListener;

public class frmRecolhaObras_OL extends AppBaseActivity {
	/**
	 * Set when a long press opens the context menu, so that one item click following it is
	 * swallowed; the touch listener clears it on the next ACTION_DOWN.
	 */
	private boolean mDisableItemClick = false;
	
	/**
	 * Shared by both web-service tasks: doInBackground writes it on every failure path and
	 * onPostExecute shows it, filtered by MainMod.FiltraMsgExcep, in the error alert.
	 */
	private String lastErrorMsg = "" ;
	Context m_ctx ;

	Button butFiltro ;
	Button butLimpaFiltro ;
	Button butAdicionar ;
	ProgressBar pgBar ;
	Esel eselFiltroCliente ;
	EditText txtFiltroNumObra ;
	ImageButton butSync ;
	ListView m_listview ;
	Utilizador m_utilizador ;
	String m_vendedor = "" ;
	ArrayList<Obra> m_tabela ;
	ObraAdapter m_adapter ;

	/**
	 * True on a big display, decided once in onCreate; it picks both the screen layout and the row
	 * layout inflated in ObraAdapter.getView.
	 */
	boolean bigscr = false ;
	/**
	 * Item layout handed to the client Esel in SetLista: 0 on big screens, eselcustomitem_15
	 * otherwise.
	 */
	int esel_item_layout = 0 ;
	
	/**
	 * Last row tapped or long-pressed; the verification callbacks, the edit/delete menu and the
	 * delete confirmation all read it after their async steps finish.
	 */
	Obra m_lastObraSelected ;
	/**
	 * These ids are used both when building the menu in CriaMenuContexto and when dispatching in
	 * onContextItemSelected, so they must stay distinct.
	 */
	private static int mnuEditar = 10 ;
	private static int mnuEliminar= 20 ;

 	/**
 	 * The bundle keys written here, "Utilizador" and "Vendedor", are the ones onCreate reads back;
 	 * onCreate assumes the extras are present.
 	 */
 	public static Intent GetBaseIntent(Context ctx,  Utilizador utilizador, String vendedor) {
		Intent i = new Intent(ctx, frmRecolhaObras_OL.class) ;
		
		Bundle b = new Bundle() ;
		b.putSerializable("Utilizador", utilizador) ;
		b.putString("Vendedor", vendedor) ;
		
		i.putExtras(b) ;
		
		return i ;
	}
	

	/**
	 * Undoes registerBaseActivityReceiver from onCreate before the base class tears down.
	 */
	protected void onDestroy() { 
		unRegisterBaseActivityReceiver() ;
		super.onDestroy();
	} 

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		// Clears the shared MainMod sync flag each time this screen is created.
		MainMod.m_sync_running = false ;
		Bundle b = this.getIntent().getExtras() ;
		m_utilizador = (Utilizador)b.getSerializable("Utilizador") ;
		m_vendedor = b.getString("Vendedor") ;
		
		this.setTitle("Recolha de Obras (Online)") ;
		
		bigscr = Funcoes.IsBigDisplay(this) ;
		
		// Big displays use the tab layout and the default Esel item (0); other displays use the
		// compact layout and item. Both layouts must define the same view ids looked up below.
		if(bigscr)
		{
			esel_item_layout = 0 ;
			setContentView(R.layout.frmrecolha_obras_tab)  ;
		}
		else
		{
			esel_item_layout = R.layout.eselcustomitem_15 ;
			setContentView(R.layout.frmrecolha_obras)  ;
		}
		// Registration is paired with unRegisterBaseActivityReceiver in onDestroy.
		registerBaseActivityReceiver() ;

		m_listview = (ListView)findViewById(R.id.frmrecolha_obras_lvwObras) ;
		
		eselFiltroCliente = (Esel) findViewById(R.id.frmrecolha_obras_eselFiltroCliente) ;

		txtFiltroNumObra = (EditText)findViewById(R.id.frmrecolha_obras_txtFiltroNumObra) ;
		
		// Any editor action, including Enter, behaves like pressing the filter button, which
		// re-downloads and then applies the filters. butFiltro is assigned further down, but it is
		// set by the time a key event can arrive. Returning false keeps the default editor
		// handling.
		txtFiltroNumObra.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView view, int actionid,
					KeyEvent keyevt) {
				butFiltro.performClick() ; //definido abaixo
				return false;
			}
			
		}) ;
		
	
		butSync = (ImageButton)findViewById(R.id.frmrecolha_obras_butSync) ;
		// Sync does a full server download; the filter values are read only when the download
		// finishes (AUTIL_Obras_OL.onPostExecute).
		butSync.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
						AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
						impt.execute() ;
					}
		}) ;
		
		butLimpaFiltro = (Button)findViewById(R.id.frmrecolha_obras_butLimpaFiltra) ;
		// Clearing the filters reloads from the local database only, without contacting the
		// server. With both filters empty LoadObras returns every row with NumRegisto>0, and since
		// the client key is now empty it also reloads the client list.
		butLimpaFiltro.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				txtFiltroNumObra.setText("") ;
				eselFiltroCliente.SetChave("") ;
				LoadObras bkTask = new LoadObras("","") ;
				bkTask.execute();
			}
		}) ;
		
		butFiltro = (Button)findViewById(R.id.frmrecolha_obras_butFiltra) ;
		// Same action as sync: a fresh download followed by a filtered LoadObras built from the
		// current text and client key.
		butFiltro.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		
			AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
			impt.execute() ;
			
			}
		}) ;
		
		
		pgBar = (ProgressBar)findViewById(R.id.frmrecolha_obras_pgBar) ;

		
		// Tap flow: a blocked client stops at once; otherwise VerificaObraEncerrada runs, and only
		// if the work is still open does the movement screen start. Its result comes back through
		// onActivityResult, which re-downloads.
		m_listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mDisableItemClick)
			 	{
					mDisableItemClick = false ;
					return ;
				}
				m_lastObraSelected = (Obra)m_adapter.getItem(position) ;
				
				// This check runs before VerificaObraEncerrada is created, so a blocked client's
				// work never starts that verification.
				if(m_lastObraSelected.ClienteMovimenta==0) //verifica se cliente está bloqueado
				{
					
					Alert a = new Alert(m_ctx) ;
					a.ShowInfoAlert("Atenção", "Cliente bloqueado!", "OK") ;
					return ;
				}
				
				VerificaObraEncerrada verif = new VerificaObraEncerrada(m_ctx, m_lastObraSelected.Codigo) ;
				verif.setOnVerifiedListener(new VerificaObraEncerrada.onVerifiedListener() {
					public void onVerified(boolean vencerrada)
					{
						// A closed or missing work shows an alert, and a fresh download runs once
						// it is dismissed, so the stale row disappears from the list.
						if (vencerrada) {
							Alert a = new Alert(m_ctx) ;
							a.ShowInfoAlert("Atenção", "Obra inexistente ou já encerrada!", "OK") ;
							a.setOnRetAlertListener(new Alert.RetAlertListener() {
								public void RetAlert(Context ctx, int ID,String Msg, String Tag, String Valor) {
									AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
									impt.execute() ;
								}
							}) ;
	
							return ;
						} 
						
						// All three branches end with the same intent; the only difference is that
						// when the flag is 1 and ClienteOBS is not blank, the observations alert
						// is shown first and the screen opens only after it is dismissed.
						if(m_lastObraSelected.VerObservaCliente==1) //Está com a flag de verificação do cliente ativa 
						{
							if(m_lastObraSelected.ClienteOBS.trim().length()>0)   //tem observações para o Cliente
							{
								Alert a = new Alert(m_ctx) ;
								a.ShowInfoAlert("Atenção!", m_lastObraSelected.Cliente + " - " + m_lastObraSelected.NomeCliente + "\n\n" + m_lastObraSelected.ClienteOBS , "OK");
								a.setOnRetAlertListener(new Alert.RetAlertListener() {
									public void RetAlert(Context ctx, int ID,String Msg, String Tag, String Valor) {
										Intent i = frmRecolhaObras_Mov_OL.GetBaseIntent(m_ctx, m_utilizador, MainMod.Vendedor, m_lastObraSelected) ;
										startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_MOV_OL) ;
									}
								}); 
							}
							else    //está vazio e vai prosseguir...
							{
								Intent i = frmRecolhaObras_Mov_OL.GetBaseIntent(m_ctx, m_utilizador, MainMod.Vendedor, m_lastObraSelected) ;
								startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_MOV_OL) ;
							}
						}
						else  //não verifica as observações
						{
							Intent i = frmRecolhaObras_Mov_OL.GetBaseIntent(m_ctx, m_utilizador, MainMod.Vendedor, m_lastObraSelected) ;
							startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_MOV_OL) ;
						}
					}
				}) ;
				// The listener must already be attached here, because the outcome is delivered
				// only through onVerified.
				verif.Verifica() ;
			}
		}) ;
		
		
		//Cada novo toque limpa o indicador do menu de contexto
		m_listview.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the event unconsumed, so the list still runs its own click
			// and long-press handling.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) mDisableItemClick = false ;
				return false ;
			}
		}) ;
		
		// A long press records the row, arms mDisableItemClick and fills the menu with
		// CriaMenuContexto. The items are then shown in a ContextMenuDialog, whose selection is
		// routed by hand to onContextItemSelected.
		m_listview.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
										public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenuInfo menuInfo) {
											int position = ((AdapterContextMenuInfo) menuInfo).position;
											m_lastObraSelected = (Obra)m_adapter.getItem(position) ;
											mDisableItemClick = true ;
											menu = CriaMenuContexto(menu, v, menuInfo) ;

											ContextMenuDialog cmd = new ContextMenuDialog(m_ctx, "Opções diversas") ;
											cmd.setonMenuListener(new ContextMenuDialog.onMenuSel() {
												public void onMenu(MenuItem item) {
													onContextItemSelected(item) ;
												}
											}) ;
											cmd.PrepareDialog(menu) ;
										}
									}) ;
		
		
		butAdicionar = (Button)findViewById(R.id.frmrecolha_obras_butAdicionar) ;
		butAdicionar.setOnClickListener(new OnClickListener() {
			
		public void onClick(View v) 
		{
			// Mode "N" with an empty Obra opens the add screen for a new work; the edit path in
			// onContextItemSelected uses mode "A" with the selected work.
			Intent i = frmRecolhaObras_Adicionar_OL.GetBaseIntent(m_ctx, "N", new Obra(), m_utilizador, MainMod.Vendedor) ;
			startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_ADICIONAR_OL) ;
		}
		}) ;

		// The first download runs as soon as the views and listeners exist; the list stays empty
		// until it and LoadObras finish.
		AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
		impt.execute() ;
		
		super.onCreate(savedInstanceState);
	}
	

	
	private class LoadListaClientes extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread: hands the string to the Esel with the layout chosen in
			// onCreate, then closes the keyboard opened by the work-number field.
			eselFiltroCliente.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg,esel_item_layout) ;
			MainMod.FechaTeclado(m_ctx, txtFiltroNumObra) ;
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			StringBuilder sb = new StringBuilder("") ;
			sb.append(MainMod.Esel_SepField).append("Todos").append(MainMod.Esel_SepReg) ;
			
			// Reads the same database file that AUTIL_Obras_OL overwrites, so the list reflects
			// the last successful download.
			DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf) ;
			db.open() ;
			
			Cursor cr = db.Database().rawQuery("Select Distinct "+
								  				"Obras.Cliente, Obras.DescCliente "+
							  				  "from Obras "+
							  				  "order by Obras.DescCliente ", null) ;
			
			if(cr!=null){
				if(cr.getCount()>0){
					cr.moveToFirst() ;
					do {
						sb.append(cr.getString(cr.getColumnIndex("Cliente"))).append(MainMod.Esel_SepField) ;
						sb.append("[").append(cr.getString(cr.getColumnIndex("Cliente"))).append("] ");
						sb.append(cr.getString(cr.getColumnIndex("DescCliente"))) ;
						sb.append(MainMod.Esel_SepReg) ;
					}while(cr.moveToNext()) ;
				}
				cr.close();
			}

			String ret = sb.toString() ;
			db.close();
			return ret;
		}

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
		impt.execute() ;
				
		super.onActivityResult(requestCode, resultCode,  data);
	}
		
	/**
	 * Loads the works from the local file into m_tabela in the background, then rebuilds the
	 * adapter on the UI thread; the two filters are fixed at construction.
	 */
	private class LoadObras extends AsyncTask<String, Void, String> {

		private String ClienteFiltro ;
		private String NumObraFiltro ;
		
		public LoadObras(String clientfiltro, String numobrafiltro) {
			ClienteFiltro = clientfiltro ;
			NumObraFiltro = numobrafiltro ;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return LoadTabela();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The client list is reloaded only when no client key is set, so an active client
			// selection is left as it is.
			if(eselFiltroCliente.GetChave().trim().length()==0) //se ainda não tem a lista de clientes carrega
				new LoadListaClientes().execute();
			
			// A new adapter wraps the list that LoadTabela just replaced; the adapter keeps the
			// list by reference.
			m_adapter = new ObraAdapter(m_ctx, m_tabela) ;
			m_listview.setAdapter(m_adapter) ;

		}

		/**
		 * Builds the query with only the filters that are non-blank, passed as bound parameters.
		 * For example, ClienteFiltro "123" and NumObraFiltro "45" produce "... NumRegisto>0 and
		 * Obras.Cliente=? and Obras.Codigo like ?" with the arguments "123" and "%45%", so the
		 * code filter is a substring match. The returned string is always "" and onPostExecute
		 * does not use it.
		 */
		private String LoadTabela() 
		{
			try
			{
				String ret = "" ;
	
				// The list is replaced before the query runs, so if an exception is caught
				// part-way m_tabela holds only the rows added up to that point.
				m_tabela = new ArrayList<Obra>() ;
				
				DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf) ;
				db.open();
				ArrayList<String> params_list = new ArrayList<String>() ;
				StringBuilder sb = new StringBuilder("Select Obras.*  from Obras  Where Obras.NumRegisto>0 ") ;
				
				if(ClienteFiltro.trim().length()>0)
				{
					sb.append(" and Obras.Cliente=?") ;
					params_list.add(ClienteFiltro) ;
				}
				if(NumObraFiltro.trim().length()>0) 
				{
					sb.append(" and Obras.Codigo like ?") ;
					params_list.add("%" + NumObraFiltro + "%") ;
				}
				Cursor cr = db.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(params_list)) ;
				if(cr!=null)
				{
					if(cr.getCount()>0)
					{
						cr.moveToFirst() ;
						
						do {
							
							Obra ob = new Obra() ;
							ob.ClienteMovimenta	=  cr.getInt(cr.getColumnIndex("ClienteMovimenta")) ;
							ob.Codigo			=  cr.getString(cr.getColumnIndex("Codigo")) ;
							ob.Descricao		=  cr.getString(cr.getColumnIndex("Descricao")) ;
							
							ob.Cliente			= 	cr.getString(cr.getColumnIndex("Cliente")) ;
							ob.NomeCliente		= 	cr.getString(cr.getColumnIndex("DescCliente")) ;
							ob.DataInicio		= 	cr.getString(cr.getColumnIndex("DataInicio")) ;
							ob.HoraInicio		= 	cr.getString(cr.getColumnIndex("HoraInicio")) ;
							ob.DataPrevista		= 	cr.getString(cr.getColumnIndex("DataPrevista")) ;
							ob.HoraPrevista		= 	cr.getString(cr.getColumnIndex("HoraPrevista")) ;
							ob.Vendedor			= 	cr.getString(cr.getColumnIndex("Vendedor")) ;
							ob.NomeVendedor		= 	cr.getString(cr.getColumnIndex("VendedorDesc")) ;
							ob.TipoObra			= 	cr.getString(cr.getColumnIndex("TipoObra")) ;
							ob.TipoObraDesc		= 	cr.getString(cr.getColumnIndex("TipoObraDesc")) ;
							ob.Maquina			= 	cr.getString(cr.getColumnIndex("Maquina")) ;
							ob.MaquinaAno		= 	cr.getString(cr.getColumnIndex("MaquinaAno")) ;
							ob.Observacoes		= 	cr.getString(cr.getColumnIndex("Observacoes")) ;
							ob.NumRequisicao	= 	cr.getString(cr.getColumnIndex("NumRequisicao")) ;
							ob.AguardarRequisicao=	cr.getInt(cr.getColumnIndex("AguardarRequisicao")) ;
							
							ob.ClienteOBS		= cr.getString(cr.getColumnIndex("ClienteObs"));
							ob.VerObservaCliente= cr.getInt(cr.getColumnIndex("VerObservaCliente")) ;
							
							ob.PrepLista(cr.getString(cr.getColumnIndex("Extra"))) ;
							
							ob.Estado			= cr.getString(cr.getColumnIndex("Estado")) ;
							ob.Responsavel		= cr.getString(cr.getColumnIndex("Responsavel")) ;
							
							m_tabela.add(ob) ;
							
						} while (cr.moveToNext()) ;
					}
					cr.close() ;
				}
				db.close() ;
				
				return ret ;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return "" ;
			}
		}
	}
	
	/**
	 * Adapter over m_tabela; the item id is the position, which is what the click and context-menu
	 * handlers use to look items up with getItem.
	 */
	public class ObraAdapter extends BaseAdapter
	{		
		private ArrayList<Obra> elements ;
		private Context context;
		
		public ObraAdapter(Context ctx, ArrayList<Obra> tab) 
		{
			elements = tab ;
			context = ctx ;
		}
		
		public int getCount() {
			return elements.size() ;
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void Remove(int position) 
		{
			notifyDataSetChanged() ;
		}

		/**
		 * Reuses convertView when given and inflates the row layout that matches bigscr otherwise.
		 * Every field is set on each call, so a recycled row shows nothing from its previous work.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Obra m_obra  = elements.get(position) ;
			View v = convertView ;
			
			if(v==null)
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
				if(bigscr)
					v = vi.inflate(R.layout.frmrecolha_obras_row_tab, null) ;
				else
					v = vi.inflate(R.layout.frmrecolha_obras_row, null) ;
			}
			
			TextView tv ;
			
			int color ;
			// The colour applies to all the main text fields of the row: yellow when
			// EnviosPendentes is true or Codigo is blank, green otherwise.
			if(m_obra.EnviosPendentes || m_obra.Codigo.trim().length()==0)
				color = Color.YELLOW ;
			else
				color = Color.GREEN ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtCodigo) ;
			tv.setText(m_obra.Codigo) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtDescricao) ;
			tv.setText(m_obra.Descricao) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtCliente) ;
			tv.setText(m_obra.Cliente) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtDescricaoCliente) ;
			tv.setText(m_obra.NomeCliente) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtTipoObra) ;
			tv.setText(m_obra.TipoObraDesc) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtDataInicio) ;
			tv.setText(Funcoes.gData(m_obra.DataInicio)) ;
			tv.setTextColor(color) ;
			
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtVendedor) ;
			tv.setText(m_obra.NomeVendedor) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtMaquina) ;
			tv.setText(m_obra.Maquina) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtMaquinaAno) ;
			tv.setText(m_obra.MaquinaAno) ;
			tv.setTextColor(color) ;
			
			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtObservacoes) ;
			tv.setText(m_obra.Observacoes) ;
			tv.setTextColor(color) ;
			
			// Observations are hidden when blank; the visibility is set both ways because recycled
			// rows keep the previous state.
			if(m_obra.Observacoes.trim().length()==0)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);

			tv = (TextView)v.findViewById(R.id.frmrecolha_obras_row_txtSyncStatus) ;
			tv.setText(m_obra.SyncStatus) ;
			// SyncStatus is shown in red only when it is not blank, and hidden otherwise.
			if(m_obra.SyncStatus.trim().length()==0)
				tv.setVisibility(View.GONE) ;
			else {
				tv.setVisibility(View.VISIBLE);
				tv.setTextColor(Color.RED) ;
			}

			return v ;
		}
		
	}

	
	/* WEBSERVICE DE CONSULTA DE TABELAS */
	private class AUTIL_Obras_OL extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Downloads the works database image. The dialog is created in onPreExecute only when
		 * m_timer is false, and every caller in this class passes false.
		 */
		private ProgressDialog dialog ;
		boolean m_timer ;
		
	
		public AUTIL_Obras_OL(boolean timer) {
			
			m_timer = timer ;
		}
		
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	// Cleared first so that a message from an earlier run is never shown for this one.
	    	lastErrorMsg = "" ;
	        String URL = MainMod.WS_AUtilService_ServerAddress ;
			String METHOD_NAME = "AUTIL_Obras_OL" ;
			String NAMESPACE = "http://tempuri.org/" ;

			// The request carries nine named properties in this order: seven MainMod connection
			// settings, then the logged-in user's Utilizador and m_vendedor.
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			PropertyInfo
			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("sl");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador.Utilizador);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("vendedor");
			pi.setValue(m_vendedor);
			request.addProperty(pi);
			

	        // This sets a JVM-wide system property, so it also affects other HTTP connections in
	        // the process.
	        System.setProperty("http.keepAlive", "false");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			// The timeout is 600000 ms, which is ten minutes, to allow for a large database image.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

			try 
			{
				androidHttpTransport.call("http://tempuri.org/IAndroidImport/AUTIL_Obras_OL", envelope);
				
				String result = envelope.getResponse().toString() ;
				
				// The server reports errors as a normal response whose text starts with "exp_" in
				// any case; that text becomes the error message.
				if(result.toLowerCase().startsWith("exp_"))
				{
					lastErrorMsg = result ;
					return false ;
				}
				
				// a resposta é a base de dados local codificada em Base64
				byte[] data = Base64.decode(result);
	            try 
	            {
					// The decoded bytes replace the whole database file that LoadObras and
					// LoadListaClientes open. The finally block closes the stream even when write
					// throws, and any failure here returns false with the exception message.
					File file = new File("//data/data/"+ m_ctx.getPackageName()+"/databases/" + MainMod.DB_Online_Transf) ;
					FileOutputStream os;
					os = new FileOutputStream(file);
					try {
						os.write(data);
					} finally {
						os.close();
					}
				} 
	            catch (Exception e) 
				{
					lastErrorMsg = e.getMessage() ;
					return false ;
				}
				

			} 
			catch(ConnectException e)
			{
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível." ;
				return false ;
			}
			catch (Exception e)
			{
				lastErrorMsg = e.getMessage() ;
				return false ;
			}
				
			// True is reached only after the response was not an "exp_" error and the file was
			// written.
			return true ;
	    }
	    
	    protected void onPreExecute() {
	    	
	    	if(!m_timer)
	    	{
		        dialog = new ProgressDialog(frmRecolhaObras_OL.this);
		        dialog.setMessage("Aguarde por Favor");
		        dialog.show();
	    	}
	    	super.onPreExecute();
	    }        
	    
	    @Override
	    protected void onPostExecute(Boolean ret) {
	    	// On success, the current filter text and client key feed a new LoadObras, and the
	    	// client list is reloaded. On failure an alert is shown, and dismissing it closes the
	    	// activity.
	    	if(ret)
	    	{
				String numObra=txtFiltroNumObra.getText().toString();
				String codigoCliente=eselFiltroCliente.GetChave();
				LoadObras bkTask = new LoadObras(codigoCliente,numObra) ;
				bkTask.execute();
				new LoadListaClientes().execute();
	    		if(!m_timer)
	    			dialog.dismiss();
	    		
	    	}
	    	else
	    	{
	     		dialog.dismiss() ;
	    		VibraSounds.Play_Fail(m_ctx) ;
	   			Alert a = new Alert(m_ctx) ;
	   			a.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show() ;
	   			a.setOnRetAlertListener(new RetAlertListener() {
	   				public void RetAlert(Context ctx, int ID, String Msg, String Tag, String Valor) {
			    		finish() ;
	   				}
	   			}) ;
	    	}
	    	super.onPostExecute(ret);
	    }
	}

	
	/**
	 * Deletes one work on the server by code, then re-downloads. The dialog is created together
	 * with the task, so it must be constructed on the UI thread.
	 */
	private class AUTIL_Obras_OL_Del extends AsyncTask<Void, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_OL.this);
		
		String m_numobra ;
		/**
		 * Holds the user name string passed by the caller; it hides the outer Utilizador field
		 * inside this task.
		 */
		String m_utilizador ;
		
		public AUTIL_Obras_OL_Del(String numobra, String utilizador) {
			m_numobra = numobra ;
			m_utilizador = utilizador ;
		}
		
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	lastErrorMsg = "" ;
	        String URL = MainMod.WS_AUtilService_ServerAddress ;
			String METHOD_NAME = "AUTIL_Obras_OL_Del" ;
			String NAMESPACE = "http://tempuri.org/" ;

			// Uses the same seven connection properties as the download, then the extra properties
			// set below, the work code and the user name.
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			PropertyInfo
			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("sl");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pp");
			pi.setValue(451263);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("numobra");
			pi.setValue(m_numobra);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador);
			request.addProperty(pi);


	        System.setProperty("http.keepAlive", "false");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

			try 
			{
				androidHttpTransport.call("http://tempuri.org/IAndroidImport/AUTIL_Obras_OL_Del", envelope);
				
				String result = envelope.getResponse().toString() ;
				
				// Same "exp_" error convention as the download; any other response counts as
				// success and its content is not used.
				if(result.toLowerCase().startsWith("exp_"))
				{
					lastErrorMsg = result ;
					return false ;
				}
				
			} 
			catch(ConnectException e)
			{
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível." ;
				return false ;
			}
			catch (Exception e)
			{
				lastErrorMsg = e.getMessage() ;
				return false ;
			}
				
			return true ;
	    }
	    
	    protected void onPreExecute() {
	    	
	        dialog.setMessage("Aguarde por Favor");
	      	dialog.show();
        	super.onPreExecute();
	    }        
	    
	    @Override
	    protected void onPostExecute(Boolean ret) {
	    	// After a successful delete a full download refreshes the list so the removed work
	    	// disappears. A failure shows the alert and closes the activity when it is dismissed.
	    	if(ret)
	    	{
 	    		dialog.dismiss() ;
	    		
	    		AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
				impt.execute() ;
	    	}
	    	else
	    	{
	     		dialog.dismiss() ;
	    		VibraSounds.Play_Fail(m_ctx) ;
	   			Alert a = new Alert(m_ctx) ;
	   			a.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show() ;
	   			a.setOnRetAlertListener(new RetAlertListener() {
	   				public void RetAlert(Context ctx, int ID, String Msg, String Tag, String Valor) {
			    		finish() ;
	   				}
	   			}) ;
	    	}
	    	super.onPostExecute(ret);
	    }
	}



	/**
	 * Adds the edit and delete items with order 10 and 20 and returns the same menu, which the
	 * long-press handler then passes to ContextMenuDialog.
	 */
	private ContextMenu CriaMenuContexto(ContextMenu menu, View v,  ContextMenuInfo menuInfo ) {
	    menu.setHeaderTitle("Opções diversas");
	    menu.add(0, mnuEditar, 10, "Editar Obra");
		menu.add(0, mnuEliminar, 20, "Eliminar Obra");
		return menu ;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId()== mnuEditar)
		{
		
			VerificaObraEncerrada verif = new VerificaObraEncerrada(m_ctx, m_lastObraSelected.Codigo) ;
			verif.setOnVerifiedListener(new VerificaObraEncerrada.onVerifiedListener() {
				public void onVerified(boolean vencerrada)
				{
					if (vencerrada) {
						Alert a = new Alert(m_ctx) ;
						a.ShowInfoAlert("Atenção", "Obra inexistente ou já encerrada!", "OK") ;
						a.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int ID,String Msg, String Tag, String Valor) {
								AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
								impt.execute() ;
							}
						}) ;
		
					} 
					else
					{

						Intent i = frmRecolhaObras_Adicionar_OL.GetBaseIntent(m_ctx, "A", m_lastObraSelected, m_utilizador, MainMod.Vendedor) ;
						startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_ADICIONAR_OL) ;
						
					}
				}
			}) ;
			verif.Verifica() ;
		}
		else if(item.getItemId()== mnuEliminar)
		{
		
			VerificaObraEncerrada verif = new VerificaObraEncerrada(m_ctx, m_lastObraSelected.Codigo) ;
			verif.setOnVerifiedListener(new VerificaObraEncerrada.onVerifiedListener() {
				public void onVerified(boolean vencerrada)
				{
					if (vencerrada) {
						Alert a = new Alert(m_ctx) ;
						a.ShowInfoAlert("Atenção", "Obra inexistente ou já encerrada!", "OK") ;
						a.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int ID,String Msg, String Tag, String Valor) {
								AUTIL_Obras_OL impt = new AUTIL_Obras_OL(false) ;
								impt.execute() ;
							}
						}) ;
		
					} 
					else
					{
						Alert a = new Alert(m_ctx) ;
						
						a.Show2ButtonAlert("ELIMINAR OBRA", "Note que se eliminar a obra, todos os históricos também serão eliminados.\n\n" +
									 						"Confirma a eliminação da obra selecionada?", "Sim", "Não") ;
						a.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int ID,String Msg, String Tag, String Valor) {
								// Only ID 1 starts the delete with the selected work's code and
								// the user name; any other ID does nothing.
								if(ID==1) 
								{
									AUTIL_Obras_OL_Del newimport = new AUTIL_Obras_OL_Del(m_lastObraSelected.Codigo, m_utilizador.Utilizador) ;
						    		newimport.execute() ;
								}
							}
						}) ;
							
					}
				}
			}) ;
			verif.Verifica() ;
		
		}
		// The base class handler is called for every item, whichever branch ran above, and its
		// result is returned.
		return super.onContextItemSelected(item);
	}
	
}
