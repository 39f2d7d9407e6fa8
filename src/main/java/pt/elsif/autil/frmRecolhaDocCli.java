/*
 * Lists the client documents stored in the local database, one row per type and client pair, and
 * lets the user pick a client and movement type to add new ones, edit or delete them, and send the
 * marked ones. onCreate wires the widgets. LoadTabTipoMov fills the movement type selector off the
 * UI thread, and LoadDocCli rebuilds m_tabela and binds a new DocsCliAdapter to it. m_tabela is
 * state shared by the adapter, the context menu, the delete action and the send action, and each
 * row's Enviar flag decides what gets sent. Sending runs as a chain: confirmation, service check,
 * device registration check, then EnviaDocumentos, which marks the sent rows and reloads the list.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmRecolhaDocCli extends Activity {

	Button butCliente, butAdicionar, butEnviar;
	Esel eselTipoMov;
	ListView m_listview;
	CheckBox chkVerEnviados;
	Context m_ctx;
	Utilizador m_utilizador;
	/**
	 * Set both by a plain item click and when the context menu is built, so every context menu
	 * action works on the row pressed last.
	 */
	DocCli m_lastDocCliSelected;
	TextView txtEnviaLabel;
	String m_vendedor;
	private DocsCliAdapter m_adapter;
	/**
	 * Zero on big displays, otherwise a row layout id; LoadTabTipoMov passes it to SetLista.
	 */
	private int esel_item_layout;
	/**
	 * Menu ids compared in onContextItemSelected; CriaMenuContexto also uses each id's value as
	 * its display order.
	 */
	private static int mnuEditar=10;
	private static int mnuEliminar=20;
	private static int mnuContinuarAdicionar=30;
	/**
	 * Replaced by a new list on each load, so an adapter only sees the list it was built with
	 * until LoadDocCli builds a new one.
	 */
	ArrayList<DocCli> m_tabela;
	/**
	 * Chooses the tablet screen layout in onCreate and the tablet row layout in
	 * DocsCliAdapter.getView.
	 */
	boolean bigscr;
	
	/**
	 * The "Utilizador" and "Vendedor" keys must match the ones onCreate reads back.
	 */
	public static Intent GetBaseIntent(Context ctx,Utilizador utilizador, String Vendedor) {
    	Intent intent = new Intent(ctx, frmRecolhaDocCli.class);
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("Utilizador", utilizador);
    	bundle.putString("Vendedor", Vendedor);
    	intent.putExtras(bundle);
    	
    	return intent;
    }

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_ctx=this;
    	
        // The extras are used without a null check, so the activity must be started with an intent
        // from GetBaseIntent.
        Bundle b = getIntent().getExtras();

        m_utilizador = (Utilizador) b.getSerializable("Utilizador");
        m_vendedor = b.getString("Vendedor");
        
        setTitle("Recolha de Doc. Clientes");
        // Big displays get layout 0 for the selector items and the tab screen; other displays get
        // the 15 item layout and the normal screen.
        bigscr=Funcoes.IsBigDisplay(this);
        if (bigscr) {
        	esel_item_layout=0;
        	setContentView(R.layout.frmrecolhadoccli_tab);
        }
        else {
        	esel_item_layout=R.layout.eselcustomitem_15;
        	setContentView(R.layout.frmrecolhadoccli);
        }
        
        butCliente = (Button) findViewById(R.id.frmrecolhadoccli_butCliente);
        butAdicionar = (Button) findViewById(R.id.frmrecolhadoccli_butAdicionar);
        butEnviar = (Button)findViewById(R.id.frmrecolhadoccli_butEnviar);
        eselTipoMov = (Esel)findViewById(R.id.frmrecolhadoccli_eselTipoMov);
        txtEnviaLabel = (TextView)findViewById(R.id.frmrecolhadoccli_txtbutEnviaLabel);
        
        chkVerEnviados = (CheckBox)findViewById(R.id.frmrecolhadoccli_chkVerEnviados);
        chkVerEnviados.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While sent documents are shown, sending is disabled, so rows already sent cannot
				// be sent again from this view.
				butEnviar.setEnabled(isChecked==false);

			}
		});
        
        
        m_listview = (ListView)findViewById(R.id.frmrecolhadoccli_lvwDocumentos);
        
        
        butEnviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int nselected=0;
				// Counts the marked rows; with 3 rows and 1 marked, nselected is 1 and the
				// confirmation is shown.
				for (DocCli o : m_tabela) {
					if (o.Enviar==true) nselected++;
				}
				if (nselected==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não selecionou nenhum documento para enviar !", "OK").show();
					return;
				}
				

				if (m_tabela.size()==0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!","Não tem documentos para enviar!","OK").show();
					return;
				}
				
				Alert a=new Alert(m_ctx);
				
				// The answer comes back through the listener; only Button1 ("Sim") goes on to the
				// checks.
				a.Show2ButtonAlert("ENVIAR DOCUMENTOS", "Confirma o envio dos documentos ?", "Sim", "Não");
				a.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context ctx, int button, String title,String msg,String parametro) {

						if (button == Alert.Button1) {
							// The service check runs first and the device registration check runs
							// from its callback; EnviaDocumentos runs only when both report
							// success, otherwise a message is shown.
							VerificaServico verifica = new VerificaServico(m_ctx);
							verifica.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {

								@Override
								public void onVerified(boolean opstat) {
									if (opstat==false) {
										new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
										return;
									}
									
									VerificaDeviceReg vreg= new VerificaDeviceReg(m_ctx);
									vreg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
										
										@Override
										public void onVerified(boolean opstatus, String opmsg) {
											
											if (opstatus==true) {
												EnviaDocumentos();
												
												return;
												
											}
											else {
												new Alert(m_ctx).ShowInfoAlert("Atenção!", opmsg, "OK").show();
												return;
											}
										}
									});
									
									vreg.Verifica();
								}
							});
							verifica.Verifica();
							
						}

					}
				});
			}
		});
        
        
        // Reloads so that LoadTabela applies or drops the Enviado filter; enabling or disabling
        // the send button is done by the checked-change listener above.
        chkVerEnviados.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				new LoadDocCli().execute();
			}
		});
        
        
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only records the selection; editing and deleting are reached through the context
				// menu.
				m_lastDocCliSelected=m_tabela.get(position);
				
			}
		});
        
        
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The row is taken from the menu info's position before the menu is built, and the
				// items are shown in a ContextMenuDialog whose choices are passed to
				// onContextItemSelected.
				int pos=((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				m_lastDocCliSelected=m_tabela.get(pos);
				ContextMenu m=CriaMenuContexto(menu, v, menuInfo);
				
				
				ContextMenuDialog cmd = new ContextMenuDialog(m_ctx, "Opções diversas");
				cmd.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
						
					}
				});
				cmd.PrepareDialog(m);
			}
		});
        
        butAdicionar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adding is refused when MainMod.CheckLastVersion returns false.
				if (MainMod.CheckLastVersion()==false) {
					new Alert(m_ctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning,"Ok"); 
					return;
				}


				// The chosen Cliente travels on the button's tag, set in onActivityResult or by
				// "Continuar Documento".
				Cliente cli=(Cliente) butCliente.getTag();
				
				if (cli != null)
				{
					// A Movimenta of 0 blocks adding documents for that client.
					if (cli.Movimenta==0) {
						new Alert(m_ctx).ShowInfoAlert("Atenção!","Cliente Bloqueado!\nNão pode fazer lançamentos!","OK");
						return;
					}

					// Checks that the client may use the selected movement type; on false, the
					// returned message is shown.
					Val_Msg_RET ret=MainMod.TipoEntidade_TipoMov(m_ctx, "C", cli.Codigo, eselTipoMov.GetChave());
					if (ret.BoolRet==false) {
						new Alert(m_ctx).ShowInfoAlert("Atenção:",ret.Msg,"Ok");
						return;
					}

					// Val 0 refuses, Val -1 asks for confirmation and opens the insert screen only
					// on OK, and any other value opens it at once.
					Val_Msg_RET ivaVal = MainMod.IvaCaixa_ValidaIntervenientes(m_ctx, cli.Codigo, eselTipoMov.GetChave(), "C");
					if (ivaVal.Val==0) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", ivaVal.Msg, "Ok").show();
						return;
					}else if (ivaVal.Val==-1) {
						Alert confirma=new Alert(m_ctx);
						confirma.Show2ButtonAlert("Atenção", ivaVal.Msg +"\n\nContinuar?", "OK", "Cancelar");
						confirma.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context ctx, int button, String title, String msg, String parametro) {
								if (button == Alert.Button1) {
									// The same intent as the direct path below, so a confirmed
									// warning leads to the same screen.
									Intent i2 = frmRecolhaDocCli_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(),cli);
									startActivityForResult(i2, MainMod.FRMRECOLHADOCCLIADICIONAR);
								}
							}
						});
						return;
						
					}else {
						Intent i = frmRecolhaDocCli_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(),cli);
						startActivityForResult(i, MainMod.FRMRECOLHADOCCLIADICIONAR);
					}

				}
				else
				{
					Alert a=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					a.ShowInfoAlert("Atenção!","Tem que selecionar um cliente!","OK").show();
				}
			}
		});
        

        butCliente.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (MainMod.CheckLastVersion()==false) {
					new Alert(m_ctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning,"Ok"); 
					return;
				}

				
				// The chosen client comes back in onActivityResult under request code
				// FRMCLIENTESPESQUISA.
				Intent i=frmClientesPesquisa.GetBaseIntent(m_ctx);
				startActivityForResult(i, MainMod.FRMCLIENTESPESQUISA);

			}
		});
        
        eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener() {
			
			@Override
			public void onSelClick() {
				// Stores the chosen key under "eselTipoMov" so that LoadTabTipoMov can reselect it
				// after the next load.
				Funcoes.SaveSetting_String(m_ctx, "eselTipoMov", eselTipoMov.GetChave());
				
			}
		});

        // A null client loads the movement types without the client-specific query or filter.
        new LoadTabTipoMov().execute(new Cliente[]{null});
        new LoadDocCli().execute();

        super.onCreate(savedInstanceState);
    }
    
    /**
     * The send itself, once the service and the device registration have been verified:
     * EnvioRecolhaDocCli and the marking of the sent documents.
     */
    void EnviaDocumentos() {
		//ENVIA DOCUMENTOS
		EnvioRecolhaDocCli ert = new EnvioRecolhaDocCli(m_ctx, "", m_tabela);
		// The whole list is handed over; on success only rows with Enviar true are marked, with
		// Tipo and Cliente as the key, so every DocCli record of that pair gets Enviado=1. On
		// failure nothing is marked and nothing is reloaded.
		ert.setOnFinishedListener(new EnvioRecolhaDocCli.onFinishedListener() {
			
			@Override
			public void onFinished(boolean opstatus, ArrayList<DocCli> tabela) {
				if (opstatus==true) { 
					//MARCA DOCS
					
					DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
					db.open();
					
					
					for (DocCli dc : tabela) {
						if (dc.Enviar==true) {
							String where="Tipo=? and Cliente=?";
							String [] vals = new String[]{dc.Tipo, dc.Cliente};
							ContentValues values = new ContentValues();
							values.put("Enviado","1");
							db.Update("DocCli",values,where,vals);
						}
					}
					db.close();
					
						// Reloading drops the marked pairs from the view unless chkVerEnviados is
						// checked.
						new LoadDocCli().execute();
						
				}
				
			}
		});
		
		ert.EnviaDocumentos();
    }
    
    private ContextMenu CriaMenuContexto(ContextMenu contextMenu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		contextMenu.setHeaderTitle("Opções diversas");
		contextMenu.add(0, mnuContinuarAdicionar, 30, "Continuar Documento");
		contextMenu.add(0, mnuEditar, 10, "Editar Documento");
		contextMenu.add(0, mnuEliminar, 20, "Eliminar Documento");
		contextMenu.add(0, MainMod.cmnuInverte,1, "Inverte");
		contextMenu.add(0, MainMod.cmnuLigaTodos, 2, "Liga Todos");
		contextMenu.add(0, MainMod.cmnuDesligaTodos, 3, "Desliga Todos");

		return contextMenu;
	}
	
	
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		// Needs RESULT_OK and data; the selected Cliente is stored on the button's tag for
		// butAdicionar, and the movement types are reloaded for that client.
		if ((req == MainMod.FRMCLIENTESPESQUISA) && (res==RESULT_OK) && (data!=null)) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Cliente cli= (Cliente)bundle.getSerializable("ClienteSel");
				butCliente.setTag(cli);
				butCliente.setText(cli.Codigo +" - "+cli.Descricao );
			
				if (cli.Movimenta==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção!","Cliente Bloqueado!\nNão pode fazer lançamentos!","OK");
				}
				//Carregar novos Tipos de Movimento
				new LoadTabTipoMov().execute(new Cliente[]{cli});
			}
		}
		
		
		// After an add or edit, when EMP_VerLancaRapidoVoltar is 1 and m_nregistos_browse has
		// entries, the browse screen opens first and the list is reloaded when it returns;
		// otherwise the list is reloaded at once.
		if (req == MainMod.FRMRECOLHADOCCLIADICIONAR || req==MainMod.FRMRECOLHADOCCLIEDITAR) {
			if (MainMod.EMP_VerLancaRapidoVoltar==1) {
				if (MainMod.m_nregistos_browse.size()>0) {
					startActivityForResult(frmBrowseLancamentos.GetBaseIntent(m_ctx, "doccli",0), MainMod.FRMBROWSELANCAMENTOS);
				}
				else
				{
					new LoadDocCli().execute();
				}
			}
			else
			{
				new LoadDocCli().execute();
			}
		
		}
		
		if (req==MainMod.FRMBROWSELANCAMENTOS) {
			new LoadDocCli().execute();
		}
		
		
		super.onActivityResult(req, res, data);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId()==mnuEditar) {
			// Passes the current chkVerEnviados state on to the edit screen.
			Intent i=frmRecolhaDocCliEditar.GetBaseIntent(m_ctx,m_utilizador,m_lastDocCliSelected, chkVerEnviados.isChecked());
			startActivityForResult(i, MainMod.FRMRECOLHADOCCLIEDITAR);
		}
		else if (item.getItemId()==mnuContinuarAdicionar) {
			// Builds the client from the selected row's code, shows it on butCliente and selects
			// the row's type, then opens the insert screen for that pair.
			Cliente cli = new Cliente(m_ctx,m_lastDocCliSelected.Cliente);
			butCliente.setTag(cli);
			butCliente.setText(cli.Codigo +" - "+cli.Descricao );
			
			eselTipoMov.SetChave(m_lastDocCliSelected.Tipo);
			Intent i2 = frmRecolhaDocCli_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(),cli);
			startActivityForResult(i2, MainMod.FRMRECOLHADOCCLIADICIONAR);
			
		} 
		else if (item.getItemId()==mnuEliminar) {
			Alert a=new Alert(m_ctx);
			
			a.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do documento selecionado?", "Sim", "Não");
			a.setOnRetAlertListener(new Alert.RetAlertListener() {

				@Override
				public void RetAlert(Context ctx, int button, String title,String msg,String parametro) {

					if (button == Alert.Button1) {
						
						DB_Empresa db= new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
						db.open();
						// Deletes every DocCli record of the type and client pair; the second
						// statement then removes movements whose IdentificaOrigem no longer
						// matches any DocCli Identifica, so it has to run after the first.
						String cmd="Delete from DocCli Where Tipo=? and Cliente=?";
						db.Database().execSQL(cmd, new Object[]{m_lastDocCliSelected.Tipo, m_lastDocCliSelected.Cliente});
						cmd="Delete from MVO_Movimentos Where (Select count(NumRegisto) from DocCli Where DocCli.Identifica = MVO_Movimentos.IdentificaOrigem)=0";
						db.ExecSQL(cmd);
						db.close();
						
						// The row is removed from the in-memory list and the adapter is refreshed,
						// without reloading from the database.
						m_tabela.remove(m_lastDocCliSelected);
						m_adapter.notifyDataSetChanged();
					}
				}
			});
		}
		else if (item.getItemId()==MainMod.cmnuInverte) {
			// Flips every row's mark, so 2 marked rows out of 5 become 3 marked.
			for (DocCli o : m_tabela) {
				o.Enviar=!o.Enviar;
			}
			m_adapter.notifyDataSetChanged();
		}
		else if (item.getItemId()==MainMod.cmnuLigaTodos) {
			for (DocCli o : m_tabela) {
				o.Enviar=true;
			}
			m_adapter.notifyDataSetChanged();
		}
		else if (item.getItemId()==MainMod.cmnuDesligaTodos) {
			for (DocCli o : m_tabela) {
				o.Enviar=false;
			}
			m_adapter.notifyDataSetChanged();
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Takes one Cliente or null and returns every allowed movement type as one string of records
	 * for the selector.
	 */
	private class LoadTabTipoMov extends AsyncTask<Cliente, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			eselTipoMov.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg, esel_item_layout);
			// A non-empty saved key reselects the type chosen last.
			String lasttipomov = Funcoes.GetSettings_String(m_ctx, "eselTipoMov");
			if (lasttipomov.length() > 0)
			{
				eselTipoMov.SetChave(lasttipomov);
			}
			
			

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Cliente... params) {
			DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			db.open();
			
			StringBuilder ret = new StringBuilder();
			int ntiposmov=0;
			// When the user has entries in TabTipoMovUtilizador, the inner join limits the list to
			// those types; with none, all matching types are listed.
			Cursor c = db.Database().rawQuery("Select count(*) as Conta from TabTipoMovUtilizador Where Util=?", new String[]{m_utilizador.Utilizador});
			if (c != null)
			{
				if (c.moveToFirst()==true)
				{
					ntiposmov=Funcoes.drint(c.getString(c.getColumnIndex("Conta")));
				}
				c.close();
			}
			String[] args = null;
			StringBuilder cmd = new StringBuilder();
			cmd.append("Select Codigo,Descricao,Modulo,AfectaCli,AfectaStk, GuiaTransp  from TabTipoMov ");
			if (ntiposmov > 0)
			{
				cmd.append("inner Join TabTipoMovUtilizador on TabTipoMov.Codigo=TabTipoMovUtilizador.Tipo and TabTipoMovUtilizador.Util=? ");
				args = new String[]{m_utilizador.Utilizador};
			}
			cmd.append(" Where Modulo='FC' and (AfectaCli='D+' or AfectaCli='D-' or AfectaCli='S+' or AfectaCli='NA') and (AfectaStk='S+' or AfectaStk='S-' or AfectaStk='NA') and ControloHash=1 Order by Descricao ");
        
			// A client with TipoCli "D" or Diversos 1 gets a narrower set of AfectaCli values.
			// args keeps the value set above, which binds the join's placeholder when it is
			// present.
			if ((params[0]!=null) && ((params[0].TipoCli.equals("D")) || (params[0].Diversos==1))) {
				cmd = new StringBuilder();
				cmd.append("Select Codigo,Descricao,Modulo,AfectaCli,AfectaStk, GuiaTransp  from TabTipoMov ");
				if (ntiposmov > 0)
				{
					cmd.append("inner Join TabTipoMovUtilizador on TabTipoMov.Codigo=TabTipoMovUtilizador.Tipo and TabTipoMovUtilizador.Util=? ");
				}
				cmd.append(" Where Modulo='FC' and ( AfectaCli='S+' or AfectaCli='S-' or AfectaCli='NA') and (AfectaStk='S+' or AfectaStk='S-' or AfectaStk='NA') and ControloHash=1 Order by Descricao ");

			}
			
			c = db.Database().rawQuery(cmd.toString(), args);
			
			while (c.moveToNext())
			{
				// For a Diversos client, types with GuiaTransp 1 are skipped.
				if ((params[0] != null) && (params[0].Diversos==1) && (c.getInt(c.getColumnIndex("GuiaTransp"))==1)) continue;
				
				// Each record is the code, the field separator, then " (code) " plus the
				// description, then the record separator; code X with description Desc gives X,
				// separator, " (X) Desc", separator.
				ret.append(c.getString(c.getColumnIndex("Codigo")));
				ret.append(MainMod.Esel_SepField);
				ret.append(" (" + c.getString(c.getColumnIndex("Codigo")) + ") ");
				ret.append(c.getString(c.getColumnIndex("Descricao")));
				ret.append(MainMod.Esel_SepReg);
			}
			c.close();
            db.close();
            
			return ret.toString();
			
		}
		
	}

	
	private class LoadDocCli extends AsyncTask<String, Void, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute on the UI thread.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocCli.this);
		/**
		 * Set only in LoadTabela's catch block and checked in onPostExecute to show the error
		 * alert.
		 */
		private boolean mLoadFalhou;
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(String... arg0) {
			LoadTabela();
				return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			this.dialog.dismiss();
			// A new adapter is needed because LoadTabela replaced m_tabela with a new list.
			m_adapter = new DocsCliAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			// Resizes the list view after the adapter is set.
			MainMod.setListViewHeightBasedOnChildren(m_listview);
			if (mLoadFalhou)
				new Alert(m_ctx).ShowInfoAlert("Atenção!", "Erro ao carregar os documentos!", "OK");
			
		}
		
		private void LoadTabela() {
			try {
					// The list is replaced before querying. A database error is printed and
					// reported when loading ends; the list stays empty or partly filled.
					m_tabela=new ArrayList<DocCli>();
					DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
					db.open();

				// distinct gives one row per type and client pair, however many DocCli records
				// that pair has; the inner join leaves out documents whose client is missing from
				// Clientes.
				StringBuilder cmd= new StringBuilder("Select distinct DocCli.Tipo, DocCli.Cliente,Clientes.Descricao  from DocCli  ");
				
				cmd.append("	inner join Clientes on doccli.cliente=Clientes.codigo ");
				// When the box is unchecked, only unsent documents are listed.
				if (chkVerEnviados.isChecked()==false) cmd.append(" Where DocCli.enviado=0 ");
				
				cmd.append(" order by DocCli.Tipo,DocCli.Cliente ");
				
				Cursor c = db.Database().rawQuery(cmd.toString(),null);
				// The count check is needed because the do-while reads the first row before
				// testing anything.
				if( (c!=null) && (c.getCount()>0)) {
					c.moveToFirst();
					do {

						DocCli dc=new DocCli();
						dc.Tipo=c.getString(c.getColumnIndex("Tipo"));
						dc.Cliente=c.getString(c.getColumnIndex("Cliente"));
						dc.NomeCliente=c.getString(c.getColumnIndex("Descricao"));
						m_tabela.add(dc);
					} while(c.moveToNext());
				}
				if (c!=null) c.close();
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
					mLoadFalhou=true;
				}
		}
	} 
	
	
	/**
	 * Binds m_tabela rows to the checkbox and three text views of the row layout chosen by bigscr.
	 */
	public class DocsCliAdapter extends BaseAdapter {
		private ArrayList<DocCli> elements;
		private Context c;
		
		public DocsCliAdapter(Context ctx, ArrayList<DocCli> elements) {
			this.elements = elements;
			this.c=ctx;
		}
		
		public int getCount() {
			return elements.size();
		}
		
		public Object getItem(int pos) {
			return elements.get(pos);
		}
		
		/**
		 * The id is the position, so it changes when rows are removed.
		 */
		public long getItemId(int pos) {
			return pos;
		}
		
		
		public void Remove(int pos) {
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DocCli it=elements.get(position);
			// Views are reused, so the check state, tag, listener and texts are set again on every
			// call.
			if (convertView==null) {
				LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) convertView=vi.inflate(R.layout.frmrecolhadoccli_row_tab, null);
				else convertView=vi.inflate(R.layout.frmrecolhadoccli_row, null);
			}
			
			CheckBox chk = (CheckBox)convertView.findViewById(R.id.frmrecolhadoccli_row_chkSel);
			chk.setChecked(it.Enviar);
			// The listener reads the row from the tag rather than a captured variable, so a reused
			// view writes Enviar to the row it shows now.
			chk.setTag(it);
			chk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox ce=(CheckBox)v;
					DocCli ige=(DocCli) v.getTag();
					ige.Enviar=ce.isChecked();
					
				}
			});
			
			TextView t1 = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_row_txtTipo);
			t1.setText(it.Tipo);
			t1 = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_row_txtCliente);
			t1.setText(it.Cliente);

			t1 = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_row_txtClienteNome);
			t1.setText(it.NomeCliente);

			return convertView;
		}
	} 
	
	
}
