package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolhaObras extends Activity
{
	private boolean mDisableItemClick = false;
	
	private static boolean m_iswindowopen = false;
	public static boolean IsWindowOpen()
	{
		return m_iswindowopen;
	}
	
	private String lastErrorMsg = "";
	Timer tmrSyncObras;
	
	Context m_ctx;
	
	Utilizador m_utilizador;
	String m_vendedor = "";
	Obra m_lastObraSelected;
	boolean bigscr = false;
	int esel_item_layout=0;
	
	ProgressBar pgBar;
	ImageButton butSync;
	Button butFiltro, butLimpaFiltro, butAdicionar;

	ListView m_listview;
	ObraAdapter m_adapter;
	ArrayList<Obra> m_tabela;
	
	EditText txtFiltroNumObra;
	Esel eselFiltroCliente;
	
	public static Intent GetBaseIntent(Context ctx, Utilizador u, String vendedor )
	{
		Intent n = new Intent(ctx, frmRecolhaObras.class);
		
		//Passagem de parâmetros
		Bundle b = new Bundle();
		// These keys must match the ones read in onCreate.
		b.putSerializable("Utilizador", u);
		b.putString("Vendedor", vendedor);
		n.putExtras(b);
		
		return n;
	}
	
	/**
	 * The flag stays true while the activity is stopped in the background and only goes false in
	 * onDestroy.
	 */
	@Override
	protected void onStart() {m_iswindowopen = true;super.onStart();	}
	@Override
	protected void onDestroy() 
	{
		m_iswindowopen = false;
		// Stops the periodic sync so no new task starts after the activity is gone.
		if(tmrSyncObras != null) tmrSyncObras.cancel();	
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		m_ctx = this;
		
		//Só para garantir isto
		MainMod.m_sync_running = false;
		
		Bundle extras = getIntent().getExtras();
		m_utilizador = (Utilizador)extras.getSerializable("Utilizador");
		m_vendedor = extras.getString("Vendedor");	
		
		setTitle("Recolha de Obras (Offline)");
		
		//Verifica se é um tablet ou um telefone
		bigscr = Funcoes.IsBigDisplay(this);
		if(bigscr)
		{
			esel_item_layout = 0;
			setContentView(R.layout.frmrecolha_obras_tab);
		}
		else
		{
			esel_item_layout = R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolha_obras);
		}
		
		butSync = (ImageButton)findViewById(R.id.frmrecolha_obras_butSync);

		m_listview = (ListView)findViewById(R.id.frmrecolha_obras_lvwObras);
		eselFiltroCliente = (Esel)findViewById(R.id.frmrecolha_obras_eselFiltroCliente);
		txtFiltroNumObra = (EditText)findViewById(R.id.frmrecolha_obras_txtFiltroNumObra);
		txtFiltroNumObra.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the editor's default handling of the action in place
				// after the filter runs.
				butFiltro.performClick();
				return false;
			}
		});		
		butLimpaFiltro = (Button)findViewById(R.id.frmrecolha_obras_butLimpaFiltra);
		butLimpaFiltro.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				txtFiltroNumObra.setText("");
				eselFiltroCliente.SetChave("");
				// Clears both filters and reloads every obra.
				new	frmRecolhaObras.LoadObras("","").execute();
				
			}
		});
		
		butFiltro = (Button)findViewById(R.id.frmrecolha_obras_butFiltra);
		butFiltro.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				String numObraFiltro = txtFiltroNumObra.getText().toString();
				String ClienteFiltro = eselFiltroCliente.GetChave();
				
				new	frmRecolhaObras.LoadObras(ClienteFiltro, numObraFiltro).execute();
			}
		});
		
		pgBar = (ProgressBar)findViewById(R.id.frmrecolha_obras_pgBar);
		
		//Botão Sync
		butSync.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				//Só pode sincronizar se nenhuma destas janelas estiver aberta
				if(!frmRecolhaObras_Adicionar.IsWindowOpen() && !frmRecolhaObras_Mov_Ins.IsWindowOpen() && !MainMod.m_sync_running)
				{
					//Confirma se existe versão mais recente
					if(!MainMod.CheckLastVersion())
					{
						Alert msg = new Alert(m_ctx);
						msg.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					}

					VerificaServico vs = new VerificaServico(m_ctx);
					vs.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
						
						public void onVerified(boolean siteOK) 
						{
							//Confirma se tem comunicação com o serviço
							if(!siteOK)
							{
								Alert alert;
								alert = new Alert(m_ctx);
								alert.ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
								return;
							}
							
							VerificaDeviceReg vdr = new VerificaDeviceReg(m_ctx);
							vdr.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() 
							{
								
								public void onVerified(boolean registered, String ExceptionMsg) 
								{
									if(registered)
										new Get_AUtil_Obras_Sync0().execute();
									else
									{
										Alert alert;
										alert = new Alert(m_ctx);
										alert.ShowInfoAlert("Atenção!", ExceptionMsg, "OK").show();
									}
								}
							});
							vdr.Verifica();
						}
					});
					vs.Verifica();
				}
			}
		}); 
		
		
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				
				// Opening the context menu sets this flag, in case a click follows the long press.
				// Such a click is swallowed and the flag is cleared, so the movement window does
				// not open underneath the menu dialog. A new touch also clears the flag.
				if(mDisableItemClick) { mDisableItemClick = false; return; }
				
				//Não está a actualizar
				if(!MainMod.CheckLastVersion())
				{
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
				
				//Verifica se não está a sincronizar
				if(MainMod.m_sync_running)
				{
					Toast.makeText(m_ctx, "Sincronização de Movimentos em curso\nAguarde e tente novamente por favor!",Toast.LENGTH_LONG).show();
					return;
				}
				
				// Kept in a field because the alert callback below and onContextItemSelected read
				// it after this handler returns.
				m_lastObraSelected = m_tabela.get(position);
				
				Cliente c = new Cliente();
				DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				dbemp.open();
					c.LoadDBCliente(m_ctx,m_lastObraSelected.Cliente);
				dbemp.close();
				
				//Verifica se cliente não está bloqueado
				if(c.Codigo.trim().length()>0 && c.Movimenta==0)
				{
					Alert alert;
					alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Cliente bloqueado !", "OK").show();
					return;
				}
				
				if(MainMod.Config_ObrasVerObservaCliente==1)
				{
					if(c.Observa.trim().length()>0)
					{
						Alert msgerro = new Alert(frmRecolhaObras.this.m_ctx);										
						msgerro.ShowInfoAlert("Atenção!", c.Codigo + " - " + c.Descricao +"\n\n" + c.Observa, "OK");
						msgerro.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context context, int result,String param2, String param3, String param4) {
								//Lança a janela de Movimentação de Obras
								Intent n = frmRecolhaObras_Mov.GetBaseIntent(m_ctx, m_utilizador, MainMod.Vendedor, m_lastObraSelected);
								frmRecolhaObras.this.startActivityForResult(n,MainMod.FRMRECOLHA_OBRAS_MOV);
							}
						});
					}
					else
					{
						//Lança a janela de Movimentação de Obras
						Intent n = frmRecolhaObras_Mov.GetBaseIntent(m_ctx, m_utilizador, MainMod.Vendedor, m_lastObraSelected);
						frmRecolhaObras.this.startActivityForResult(n,MainMod.FRMRECOLHA_OBRAS_MOV);
					}
				}
				else
				{
					//Lança a janela de Movimentação de Obras
					Intent n = frmRecolhaObras_Mov.GetBaseIntent(m_ctx, m_utilizador, MainMod.Vendedor, m_lastObraSelected);
					frmRecolhaObras.this.startActivityForResult(n,MainMod.FRMRECOLHA_OBRAS_MOV);
				}

			}
		});
		
		
		//Cada novo toque limpa o indicador do menu de contexto
		m_listview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) mDisableItemClick = false;
				return false;
			}
		});
		
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				final int index = info.position;
				
				//Verifica se não está a sincronizar
				if(MainMod.m_sync_running)
				{
					Toast.makeText(m_ctx, "Sincronização de Movimentos em curso\nAguarde e tente novamente por favor!",Toast.LENGTH_LONG).show();
					return;
				}
				
				m_lastObraSelected = m_tabela.get(index);

				//Ignora o clique que se segue à abertura do menu de contexto
				mDisableItemClick = true;

				menu = CriaMenuContexto (menu, v, menuInfo);

				ContextMenuDialog Dialog= new ContextMenuDialog(m_ctx, "Opções diversas");
				Dialog.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					
					// The custom dialog sends the chosen item back through onContextItemSelected,
					// the same handler the system menu would use.
					public void onMenu(MenuItem item) { onContextItemSelected(item); }
				});
				Dialog.PrepareDialog(menu);				
			}
		});
		
		butAdicionar = (Button)findViewById(R.id.frmrecolha_obras_butAdicionar);
		butAdicionar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				//Não está a actualizar
				if(!MainMod.CheckLastVersion())
				{
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
				
				//Verifica se não está a sincronizar
				if(MainMod.m_sync_running)
				{
					Toast.makeText(m_ctx, "Sincronização de Movimentos em curso\nAguarde e tente novamente por favor!",Toast.LENGTH_LONG).show();
					return;
				}
				
				//Lança a janela de adição de obras
				Intent n = frmRecolhaObras_Adicionar.GetBaseIntent(m_ctx, "N", "", m_utilizador, MainMod.Vendedor); 
				startActivityForResult(n, MainMod.FRMRECOLHA_OBRAS_ADICIONAR);
			}
		});
		
		new	frmRecolhaObras.LoadObras("", "").execute();
		new LoadListaClientes().execute();
		
		//Thread de sincronização
		if(MainMod.TempoSyncObrasMins > 0)
		{
			tmrSyncObras = new Timer();
			// The delay and the period are both TempoSyncObrasMins minutes in milliseconds, so 5
			// gives 300000 ms. With a value of 0 or less no timer is created and only the button
			// syncs.
			tmrSyncObras.schedule(new sincronizacao(), MainMod.TempoSyncObrasMins * 60000, MainMod.TempoSyncObrasMins * 60000);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	class sincronizacao extends TimerTask
	{
		@Override
		public void run()
		{
			//Só pode sincronizar se nenhuma destas janelas estiver aberta
			if(!frmRecolhaObras_Adicionar.IsWindowOpen() && !frmRecolhaObras_Mov_Ins.IsWindowOpen() && !MainMod.m_sync_running && MainMod.PodeSincronizar("O"))
				new Get_AUtil_Obras_Sync0().execute();
		}  
	}  
	
	
	static private int mnuEditar  = 10;
	static private int mnuEliminar = 20;
	static private int mnuSync = 30;
	
	private ContextMenu CriaMenuContexto(ContextMenu menu,	View v,	ContextMenu.ContextMenuInfo menuInfo) 
	{		
		// Define the cabeçalho
		menu.setHeaderTitle("Opções diversas");

		//Só as obras ainda sem código podem ser editadas ou eliminadas
		if(m_lastObraSelected.Codigo.trim().length() == 0)
		{
			menu.add(0, mnuEditar, 10, "Editar Obra");
			menu.add(0, mnuEliminar, 20, "Eliminar Obra");
		}
		
		//Permite Sincronizar uma apenas!!
		menu.add(0, mnuSync, 30, "Sincronizar Obra");
		
		return menu;
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{		
		// Selecção do menu de contexto
		if (item.getItemId() == mnuEditar) 
		{
			Intent ta = frmRecolhaObras_Adicionar.GetBaseIntent(m_ctx, "A", m_lastObraSelected.ID, m_utilizador, MainMod.Vendedor);
			startActivityForResult(ta,MainMod.FRMRECOLHA_OBRAS_ADICIONAR);
		}
		else if (item.getItemId() == mnuEliminar) 
		{	
			Alert msg = new Alert(m_ctx);
			msg.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação da obra selecionada?", "Sim", "Não");
			msg.setOnRetAlertListener(new Alert.RetAlertListener() 
			{
				public void RetAlert(Context context, int result, String param2, String param3, String param4) 
				{
					if (result == 1) //Clicou em Sim
					{
						DB_Empresa dbempresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						boolean eliminada = false;
						try
						{
							dbempresa.open();
							
							// Both deletes run in one transaction. If either throws SQLException,
							// setTransactionSuccessful is skipped and endTransaction rolls both
							// back, so an obra and its movements are removed together or not at
							// all. MovObras.id holds the local obra id.
							dbempresa.Database().beginTransaction();
								dbempresa.Database().execSQL("delete from obras where id=?", new Object[]{ m_lastObraSelected.ID });
								dbempresa.Database().execSQL("delete from Movobras where id=?", new Object[]{ m_lastObraSelected.ID });
							dbempresa.Database().setTransactionSuccessful();
							eliminada = true;
						}
						catch (SQLException ex){ }
						dbempresa.Database().endTransaction();

						dbempresa.close();
						
						if(!eliminada)
						{
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("Atenção!", "Não foi possível eliminar a obra!", "OK").show();
							return;
						}
						
						m_tabela.remove(m_lastObraSelected);

						//Notifica a ListView de alterações dos dados
						m_adapter.notifyDataSetChanged();
					}
				}
			});
		}
		else if (item.getItemId() == mnuSync) 
		{	
			VerificaServico vs = new VerificaServico(m_ctx);
			vs.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
				
				public void onVerified(boolean siteOK) 
				{
					//Confirma se tem comunicação com o serviço
					if(!siteOK)
					{
						Alert alert;
						alert = new Alert(m_ctx);
						alert.ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
						return;
					}
					
					VerificaDeviceReg vdr = new VerificaDeviceReg(m_ctx);
					vdr.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() 
					{
						
						public void onVerified(boolean registered, String ExceptionMsg) 
						{
							if(registered)
							{
								if(tmrSyncObras != null) tmrSyncObras.cancel();			
								pgBar.setVisibility(View.VISIBLE);
								
								//Activa refresh da sincronizacao
								MainMod.m_sync_running = true;
								
								//Envia para o servidor a obra
								ObrasSyncUma sync = new ObrasSyncUma(m_ctx, m_lastObraSelected.ID, m_utilizador);
								
								sync.setOnFinishedListener(new ObrasSyncUma.onFinishedListener() {
									
									public void onFinished(boolean finishedOK, String ExceptionMsg) 
									{
										// onFinished restores the state set above, before the
										// sync started.
										pgBar.setVisibility(View.INVISIBLE);
										
										//Inicia timer novamente
										if(MainMod.TempoSyncObrasMins > 0 && !isDestroyed())
										{
											tmrSyncObras = new Timer();
											tmrSyncObras.schedule(new sincronizacao(), MainMod.TempoSyncObrasMins * 60000, MainMod.TempoSyncObrasMins * 60000);
										}

										//Activa refresh da sincronizacao
										MainMod.m_sync_running = false;
										
										//Mostra o erro devolvido pela sincronização
										if(!finishedOK && !isDestroyed())
										{
											VibraSounds.Play_Fail(m_ctx);
											new Alert(m_ctx).ShowInfoAlert("Atenção!", ExceptionMsg, "OK");
										}
										
										//Centraliza código de actualização da listview
										new	frmRecolhaObras.LoadObras("", "").execute();
										new LoadListaClientes().execute();
										
									}
								});
								sync.Sincroniza();
							}
							else
							{
								Alert alert;
								alert = new Alert(m_ctx);
								alert.ShowInfoAlert("Atenção!", ExceptionMsg, "OK").show();
							}
						}
					});
					vdr.Verifica();
				}
			});
			vs.Verifica();
			
		} 
		return super.onContextItemSelected(item);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The list is reloaded after any child window returns, whatever the result code, and the
		// current filters are kept.
		String numObraFiltro = txtFiltroNumObra.getText().toString();
		String ClienteFiltro = eselFiltroCliente.GetChave();
		
		new	frmRecolhaObras.LoadObras(ClienteFiltro, numObraFiltro).execute();
		new LoadListaClientes().execute();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class ObraAdapter extends BaseAdapter
	{
		private ArrayList<Obra> elements;
		private Context ctx;
		
		public ObraAdapter(Context ctx, ArrayList<Obra> elements)
		{
			this.elements=elements;
			this.ctx = ctx;
		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void Remove(int pos)
		{
			notifyDataSetChanged();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View LayoutV = convertView;
		    // Get the data item for this position
			Obra itm = elements.get(position);
			
			//Estivar a construir o layout
			if(LayoutV == null)
			{
				LayoutInflater vInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(bigscr) LayoutV = vInflater.inflate(R.layout.frmrecolha_obras_row_tab, null);
				else LayoutV = vInflater.inflate(R.layout.frmrecolha_obras_row, null);
			}
			
			//A obra tem movimentos pendentes, por isso a cor da letra é Yellow
			int itemRowColor = Color.YELLOW;
			
			//Verifica se a obra já está com todos os movimentos enviados para o servidor, excepto se for uma obra nova
			if(!itm.EnviosPendentes && itm.Codigo.trim().length()!=0) itemRowColor = Color.GREEN;
			
	    	//Carrega o numero de obra
			TextView DataView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtCodigo);
			DataView.setText( itm.Codigo );   
			DataView.setTextColor(itemRowColor); 
			
	    	//Carrega a descrição da obra
			TextView DescView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtDescricao);
			DescView.setText( itm.Descricao );  
			DescView.setTextColor(itemRowColor); 
			
	    	//Carrega o Cliente
			TextView CodigoView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtCliente);
			CodigoView.setText( itm.Cliente );
			CodigoView.setTextColor(itemRowColor); 
			
	    	//Carrega o NOme do Cliente
			TextView ClienteView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtDescricaoCliente);
			ClienteView.setText( itm.NomeCliente );
			ClienteView.setTextColor(itemRowColor);
			
	    	//Carrega o Tipo de Obra
			TextView TipoObraView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtTipoObra);
			TipoObraView.setText( itm.TipoObra );
			TipoObraView.setTextColor(itemRowColor);
			
	    	//Carrega a data de Início
			TextView DataInicioView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtDataInicio);
			DataInicioView.setText( Funcoes.gData(itm.DataInicio) );
			DataInicioView.setTextColor(itemRowColor);
			
	    	//Carrega o responsável (Vendedor)
			TextView VendedorView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtVendedor);
			VendedorView.setText( itm.NomeVendedor );
			VendedorView.setTextColor(itemRowColor);
			
	    	//Carrega a descrição da máquina
			TextView MaquinaView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtMaquina);
			MaquinaView.setText( itm.Maquina );
			MaquinaView.setTextColor(itemRowColor);
			
	    	//Carrega o ano da máquina
			TextView MaquinaAnoView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtMaquinaAno);
			MaquinaAnoView.setText( itm.MaquinaAno );
			MaquinaAnoView.setTextColor(itemRowColor);
			
	    	//Obervações
			TextView ObservacoesView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtObservacoes);
			ObservacoesView.setText( itm.Observacoes );
			ObservacoesView.setTextColor(itemRowColor);
			
			if(itm.Observacoes.trim().length()==0) 
				ObservacoesView.setVisibility(View.GONE);
			else
				ObservacoesView.setVisibility(View.VISIBLE);

	    	//Carrega o estado de sincronização
			TextView SyncStatusView = (TextView)LayoutV.findViewById(R.id.frmrecolha_obras_row_txtSyncStatus);
			SyncStatusView.setText(itm.SyncStatus);
			
			if(itm.SyncStatus.trim().length()==0)
			{
				SyncStatusView.setVisibility(View.GONE);
			}
			else
			{
				SyncStatusView.setVisibility(View.VISIBLE);
				SyncStatusView.setTextColor(Color.RED);
			}

			return LayoutV;
		}
	}
	
	private class LoadObras extends AsyncTask<String, Void, String> 
	{	
    	private String ClienteFiltro;
    	private String NumObraFiltro;
    	private ArrayList<Obra> novaTabela;
    	
		public LoadObras(String clienteFiltro, String numObraFiltro)
		{
			ClienteFiltro = clienteFiltro;
			NumObraFiltro = numObraFiltro;
		}
    	
		@Override
		protected void onPreExecute() {super.onPreExecute();}
        
		@Override
		protected String doInBackground(String... params) 
		{
			String ret = LoadTabela();
            return ret;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			//Sem filtro de cliente, recarrega a lista de clientes
			if(eselFiltroCliente.GetChave().trim().length()==0) 
				new LoadListaClientes().execute();
			
			// LoadTabela fills a new list, which replaces m_tabela here on the UI thread. The old
			// adapter still holds the previous list, so a new adapter has to be bound for the rows to show.
			m_tabela = novaTabela;
			m_adapter = new ObraAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);	
		}
		
		private String LoadTabela()
		{
    		try
    		{
    			// The new list is filled on the background thread and only reaches the ListView in
    			// onPostExecute.
    			novaTabela = new ArrayList<Obra>();
    			
    			DB_Empresa dbhelper = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
    			dbhelper.open();

    			// The nrmo subquery returns the numregisto of an unsent MovObras row for the
    			// obra's code, or NULL when none exists. getInt on NULL gives 0, so
    			// EnviosPendentes is true only when a pending movement exists.
    			StringBuilder sql = new StringBuilder("Select Obras.*, Clientes.Descricao as NomeCli,Clientes.Diversos, TabTipoObra.[Descricao] as DescTipObra, (Select numregisto from MovObras Where MovObras.Obra=Obras.Codigo and MovObras.Enviado=0) as nrmo,  ProdutosInventarioTabelas.Descricao as VendedorDesc ");
    			sql.append(" from Obras ");
    			sql.append(" left outer join Clientes on Obras.cliente=Clientes.codigo ");
    			sql.append(" left outer join TabTipoObra on TabTipoObra.[Codigo]=Obras.TipoObra ");
    			sql.append(" left outer join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Tabela='Vendedores' and ProdutosInventarioTabelas.Codigo=Obras.Vendedor ");
    			sql.append(" Where Obras.NumRegisto>0 ");
    			
    			//Filtro por cliente (aplicado pelos recursos da UI, no caso de existir algum na base de dados) 
    			ArrayList<String> vars = new ArrayList<String>();
    			if(ClienteFiltro.trim().length()>0)
    			{
	    			sql.append(" and Obras.Cliente=?");
	    			vars.add(ClienteFiltro);
    			}
    			
    			//Filtro por Nº de obra
    			if(NumObraFiltro.trim().length()>0)
    			{
	    			sql.append(" and Obras.Codigo like ?");
	    			// The code filter matches anywhere in Codigo. For example, "12" matches "12",
	    			// "A120" and "312".
	    			vars.add("%" + NumObraFiltro + "%");
    			}
    			
    			sql.append(" Order by Obras.NumRegisto Desc, Obras.Codigo Desc");
    			
    			//Preenche o cursor
    			Cursor cursor = dbhelper.Database().rawQuery(sql.toString(), Funcoes.ArrayList2Array(vars) );
    			if(cursor!=null)
    			{
	    			if(cursor.getCount()>0)
	    			{
	        			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
	    				{
	        				Obra obj = new Obra();
	        				obj.ID = cursor.getString(cursor.getColumnIndex("id"));
	        				obj.Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
	        				obj.NumeroDoc = cursor.getString(cursor.getColumnIndex("NumeroDoc"));
	        				obj.AnoDoc = cursor.getString(cursor.getColumnIndex("AnoDoc"));
	        				obj.Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
	        				obj.Cliente = cursor.getString(cursor.getColumnIndex("Cliente"));
	        				// For obras of a client flagged Diversos=1, the name is taken from the
	        				// obra's own DesCliente column instead of the joined Clientes name.
	        				if(cursor.getInt(cursor.getColumnIndex("Diversos")) == 1) obj.NomeCliente = cursor.getString(cursor.getColumnIndex("DesCliente"));
	        				else obj.NomeCliente = cursor.getString(cursor.getColumnIndex("NomeCli"));
	        				obj.DataInicio = cursor.getString(cursor.getColumnIndex("DataInicio"));
	        				obj.Vendedor = cursor.getString(cursor.getColumnIndex("Vendedor"));
	        				obj.NomeVendedor = cursor.getString(cursor.getColumnIndex("VendedorDesc"));
	        				obj.TipoObra = cursor.getString(cursor.getColumnIndex("DescTipObra"));
	        				obj.Maquina = cursor.getString(cursor.getColumnIndex("Maquina"));
	        				obj.MaquinaAno = cursor.getString(cursor.getColumnIndex("MaquinaAno"));
	        				obj.SyncStatus = cursor.getString(cursor.getColumnIndex("SyncStatus"));
	        				obj.Observacoes = cursor.getString(cursor.getColumnIndex("Observacoes"));
	        				obj.PrepLista(cursor.getString(cursor.getColumnIndex("Extra")));
	        				
	        				//Se nr de movimentos pendentes é maior do que 0 então existem Movimentos por enviar para o servidor
	        				if(cursor.getInt(cursor.getColumnIndex("nrmo"))>0) obj.EnviosPendentes = true;
	        				
	        				novaTabela.add(obj);
	    				}
					}
	    			
	    			cursor.close();
    			}
    			
        		dbhelper.close();
    				
    			return "";
    		}
    		catch(Exception ex){ex.printStackTrace();return "";}
		}
	}

	/**
	 * Esta tarefa preenche a lista de clientes com obras registadas, em que o valor da Chave é o codigo do cliente
	 */
	private class LoadListaClientes extends AsyncTask<String, Void, String> 
	{	
        @Override
		protected void onPostExecute(String result) 
        {
            eselFiltroCliente.SetLista(result,MainMod.Esel_SepField,MainMod.Esel_SepReg, esel_item_layout);
            
            MainMod.FechaTeclado(m_ctx, txtFiltroNumObra);
            
			super.onPostExecute(result);

        }

        @Override
		protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            sb.append("");

            //Adiciona o ITEM TODOS
            sb.append(MainMod.Esel_SepField);
            sb.append("Todos");
            sb.append(MainMod.Esel_SepReg);
            
            //Adiciona os dados dos clientes que tem alguma requisição de Obra
            DB_Empresa dbhelper = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbhelper.open();

            StringBuilder sql = new StringBuilder();
			sql.append("Select Distinct Obras.Cliente, Clientes.Descricao from Obras ");
			sql.append("Inner Join Clientes on Clientes.Codigo=Obras.Cliente ");
			sql.append("order by Clientes.Descricao ");

			Cursor cursor = dbhelper.Database().rawQuery(sql.toString(), null );
			if(cursor!=null)
			{
    			if(cursor.getCount()>0)
    			{
        			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
    				{
        				// Each record is written as key, SepField, label, SepReg. The key is the
        				// client code and the label is "[code] description", for example "[C01]
        				// Descrição".
        				sb.append(cursor.getString(cursor.getColumnIndex("Cliente")));
        				sb.append(MainMod.Esel_SepField);
        				sb.append("[");
        				sb.append(cursor.getString(cursor.getColumnIndex("Cliente")));
        				sb.append("] ");
        				sb.append(cursor.getString(cursor.getColumnIndex("Descricao")));
        				sb.append(MainMod.Esel_SepReg);
    				}
				}
    			
    			cursor.close();
			}

            String ret = sb.toString();
            dbhelper.close();
			return ret;
        }
    }
	
	/**
	 * Esta tarefa vai procurar as obras existentes no servidor através da classe WebService
	 * Vai preencher a Base de dados local com os dados obtidos.
	 */
	private class Get_AUtil_Obras_Sync0 extends AsyncTask<Void, Void, Boolean> 
	{	
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean result = false;
			
			lastErrorMsg="";
			
		    String sMethodName = MainMod.WS_AUtilService_ServerAddress;
		    String METHOD_NAME = "AUtil_Obras_Sync0";
		    SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

		    String sSqlServer = MainMod.WS_AUtilService_SQLServer;
		    String sDbName = MainMod.WS_AUtilService_SQLDataBase;
		    String sLogin = MainMod.WS_AUtilService_SQLLogin;
		    String sPassword = MainMod.WS_AUtilService_SQLPassword;

		    
		    PropertyInfo pi;
		    
		    pi = new PropertyInfo(); pi.setName("sqlServer"); pi.setValue(sSqlServer); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("dbName"); pi.setValue(sDbName); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("uid"); pi.setValue(sLogin); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("pwd"); pi.setValue(sPassword); request.addProperty(pi);

		    // Sets the JVM-wide property so HTTP connections are not reused between requests.
		    System.setProperty("http.keepAlive", "false"); 

		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request);
		    // The timeout is 10*60*1000 = 600000 ms, which is ten minutes.
		    HttpTransportSE androidHttpTransport = new HttpTransportSE(sMethodName, 10*60*1000);
		    try 
		    {
		        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_Obras_Sync0";
		        androidHttpTransport.call(SOAP_ACTION, envelope);
		        	String resultstring = envelope.getResponse().toString();
			        
		        	//Se começa com exp_ então ocorreu um erro no servidor
		        	if(resultstring.toLowerCase().startsWith("exp_"))
		        	{ 
		        		//Grava a mensagem de erro para ser mostrado no OnPostExecute
		        		lastErrorMsg = resultstring;
		        		return false; 
			        }
			        
		        	//Converte o resultado para um array
		    		final byte[] DB64_Sqlite = Base64.decode(resultstring);

		    		try
		    		{
		    			File file=new File("//data/data/"+m_ctx.getPackageName()+"/databases/"+MainMod.DB_TransfObras);
	    				FileOutputStream outputStream;
						outputStream = new FileOutputStream(file);
						try {
							outputStream.write(DB64_Sqlite);
						} finally {
							outputStream.close();
						}
		    		}
		    		catch(Exception ex) 
		    		{
		    			//Grava a mensagem de erro para ser mostrado no OnPostExecute
		    			lastErrorMsg = ex.getMessage();
		    			return false;
		    		}

		    		result = true;

		    } 
		    catch (ConnectException cex)
		    {
		    	//Grava a mensagem de erro para ser mostrado no OnPostExecute
		    	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	    		return false;
		    }
		    catch (Exception e) 
		    {
		    	//Grava a mensagem de erro para ser mostrado no OnPostExecute
		    	lastErrorMsg = e.getMessage();
	    		return false;
		    }

		    return result;
		}
	
		@Override
		protected void onPostExecute(Boolean result) 
		{
	        // On failure the progress bar, timer and m_sync_running are restored here and no alert
	        // is shown. On success m_sync_running stays true through EnviaObras, whose
	        // onPostExecute clears it.
	        if(!result) 
	        {
				//Altera Visibilidade do progressBar
				runOnUiThread(new Runnable() 
				{
				    public void run() 
				    {
						pgBar.setVisibility(View.INVISIBLE);
				    }
				});
			    
				//Inicia timer novamente
				if(MainMod.TempoSyncObrasMins > 0 && !isDestroyed())
				{
					tmrSyncObras = new Timer();
					tmrSyncObras.schedule(new sincronizacao(), MainMod.TempoSyncObrasMins * 60000, MainMod.TempoSyncObrasMins * 60000);
				}
				
				//Activa refresh da sincronizacao
				MainMod.m_sync_running = false;

	        }
	        else
	        {
	        	//Envia para o servidor
	        	new EnviaObras().execute(); 
	        }
	        
	        super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			
			//Pára Timer de sincronização de obras
			if(tmrSyncObras != null) tmrSyncObras.cancel();

			//Altera Visibilidade do progressBar
			runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
					pgBar.setVisibility(View.VISIBLE);
			    }
			});
		    
			//Activa refresh da sincronizacao
			MainMod.m_sync_running = true;

			super.onPreExecute();
		}
		
	}
		
	/**
	 * Esta tarefa vai enviar a base de dados local com a DB_transfObras para que no servidor se proceda ao reconhecimento das obras e seus movimentos
	 * Vai preencher a Base de dados local (a que foi transferida) com os dados obtidos.
	 */
	private class EnviaObras extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() {
			
			// This runs on the UI thread before doInBackground reads the transfer file. New obras
			// and unsent movements must already be in that file when it is read into
			// DB_TransObras.
			PreparaObras2Envio();
			
			super.onPreExecute();
		}
	/**
	 * Prepara as obras para envio, coloca todas as "novas" obras e os movimentos por enviar numa db temporária
	 * @return boolean
	 */
	private boolean PreparaObras2Envio()
	{
		boolean result = false;
			
		DB_Transf dbt = new DB_Transf(m_ctx, MainMod.DB_TransfObras);
		dbt.open();

		DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		dbe.open();
		
		//Copia as obras que ainda não tem o código preenchido (não sincronizadas)
		Cursor c = dbe.Database().rawQuery(" Select * from Obras Where Codigo='' ", null);
		if(c!=null)
		{
	        while(c.moveToNext())
	        {
	      		ContentValues cv = new ContentValues();
	      		DatabaseUtils.cursorRowToContentValues(c, cv);
	      		
	      		//Remove NumRegisto, não é preciso para este processamento
	      		cv.remove("NumRegisto");
	      		// A row that fails to insert is logged and skipped. The copy carries on with the
	      		// rest, and result is still set.
	      		try { dbt.Database().insertOrThrow("Obras", "", cv); }
	      		catch(Exception ex) { Log.e("SyncObras", ex.getMessage(),ex); }
	      		
	      		result = true;
	        }
			
			c.close();
		}
		
		//Copia os movimentos ainda não enviados
		c = dbe.Database().rawQuery(" Select * from MovObras Where Enviado<>1 Order By NumRegisto", null);
		if(c!=null)
		{
	        while(c.moveToNext())
	        {
	      		ContentValues cv = new ContentValues();
	      		DatabaseUtils.cursorRowToContentValues(c, cv);
	      		
	      		//Remove NumRegisto, não é preciso para este processamento
	      		cv.remove("NumRegisto");
	      		dbt.Insert("MovObras", cv);
	      		
	      		result = true;
	        }
			
			c.close();
		}

		dbe.close();
		dbt.close();
		
		// True when at least one obra or movement was copied.
		return result;
	}
	
	private String UltNumObra()
	{
		String resultado = "";
		DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		dbe.open();
		// If Obras has no rows, Max returns NULL, getString yields null, and that null is sent as
		// ultnumobra.
		Cursor cursor = dbe.Database().rawQuery(" Select Max(Codigo) as maximo from Obras ", null);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				resultado = cursor.getString(cursor.getColumnIndex("maximo"));
			}
			
			cursor.close();
		}
		
		dbe.close();
		
		return resultado;
	}
	
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean result = false;
			
		    String sMethodName = MainMod.WS_AUtilService_ServerAddress;
		    String METHOD_NAME = "AUtil_Obras_SendObras";
		    SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

		    String sSqlServer = MainMod.WS_AUtilService_SQLServer;
		    String sDbName = MainMod.WS_AUtilService_SQLDataBase;
		    String sLogin = MainMod.WS_AUtilService_SQLLogin;
		    String sPassword = MainMod.WS_AUtilService_SQLPassword;
		    
		    PropertyInfo pi;
		    
		    pi = new PropertyInfo(); pi.setName("s"); pi.setValue(sSqlServer); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("db"); pi.setValue(sDbName); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("u"); pi.setValue(sLogin); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("p"); pi.setValue(sPassword); request.addProperty(pi);
		    
			//Vai carregar toda a BD e enviar como parâmetro para outro método
    		final byte[] DB_TransObras;

			try
			{
	    		File file = new File("//data/data/"+this.getClass().getPackage().getName()+"/databases/"+MainMod.DB_TransfObras);
				DB_TransObras = new byte[(int) file.length()];
				FileInputStream inputStream = new FileInputStream(file);
				inputStream.read(DB_TransObras);
				inputStream.close();
			}
			catch(Exception ex)
    		{
				//Grava a mensagem de erro para ser mostrado no OnPostExecute
				lastErrorMsg = ex.getMessage();
    			return false;
    		}
			
			//Gera um nome aleatório para o ficheiro a transferir
			String dbfile = "";
			try 
			{
				// The temporary file is created only to obtain a unique name and is deleted right
				// away. The server receives DB_TransfObras + "_" + that name as the upload's file
				// name.
				File tmpFile = File.createTempFile("AUTLObrasTrans", null);
				dbfile = tmpFile.getName();
				tmpFile.delete();
			}
			catch (IOException e1) 
			{
				//Grava a mensagem de erro para ser mostrado no OnPostExecute
				lastErrorMsg = e1.getMessage();
    			return false;
			}
			
		    pi = new PropertyInfo(); pi.setName("db_filename"); pi.setValue(MainMod.DB_TransfObras +"_"+dbfile); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("db_data"); pi.setValue(DB_TransObras); request.addProperty(pi);
		    
		    pi = new PropertyInfo(); pi.setName("sl"); pi.setValue(MainMod.WS_AUtilService_SQLServerLIC); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("ul"); pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("pl"); pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC); request.addProperty(pi);
		   
		    pi = new PropertyInfo(); pi.setName("utilizador"); pi.setValue(m_utilizador.Utilizador); request.addProperty(pi);
		    pi = new PropertyInfo(); pi.setName("ultnumobra"); pi.setValue( UltNumObra() ); request.addProperty(pi);
		    
		    // 0 is sent here. This call carries all new obras and unsent movements, while the
		    // single-obra sync from the context menu goes through ObrasSyncUma.
		    pi = new PropertyInfo(); pi.setName("umasoapenas"); pi.setValue( 0 ); request.addProperty(pi);
		    
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request);
		    // Integer.MAX_VALUE milliseconds is about 24.8 days, so the upload and processing call
		    // has no practical timeout.
		    HttpTransportSE androidHttpTransport = new HttpTransportSE(sMethodName, Integer.MAX_VALUE);
		    try 
		    {
			    // Registering MarshalBase64 lets the byte[] db_data property be serialized as
			    // Base64 in the SOAP body. Without it the envelope cannot write that value.
			    new MarshalBase64().register(envelope);
		        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_Obras_SendObras";
		        androidHttpTransport.call(SOAP_ACTION, envelope);
		        	String resultstring = envelope.getResponse().toString();
		        	
		        	//Se começa com exp_ então ocorreu um erro no servidor
		        	if(resultstring.startsWith("exp_"))
		        	{
		        		lastErrorMsg = MainMod.FiltraMsgExcep(resultstring);
		        		return false; 
			        }
			        
		        	//Sabe o nome do ficheiro e o seu tamanho
		        	String nomeficheiro = resultstring.substring(0,resultstring.indexOf("|"));
		        	int tamanho = Funcoes.ParseInt(resultstring.substring(resultstring.indexOf("|") + 1));

		        	//Faz o download do ficheiro
		        	FileOutputStream outputStream = null;
		        	DB_Empresa dbe = null;
		        	DB_Transf dbt = null;
		        	Cursor cursor = null;
		    		try
		    		{
		    			//Vai gravar o ficheiro
		    			File file=new File("//data/data/"+m_ctx.getPackageName()+"/databases/"+MainMod.DB_TransfObras);
	    				outputStream = new FileOutputStream(file);
	    				
	    				//Trabalha em chunks, assim não fica em memória
	    				long chunk_size = MainMod.FileGet_ChunkSize;
	    				long chunk_qtd = 0;
	    				int tentativas = 0;
	    				// Set before the loop so the download counts as successful unless the
	    				// retry limit stops it.
	    				result = true;
	    				
	    				//Todo o arquivo vai ser copiado em sequências de valor "chunk_size", até copiar o último pedaço do ficheiro
	    				while (chunk_qtd < tamanho)
	    				{		    				
		    				//O último chunk pode ser menor que o anterior
		    				if((chunk_qtd + chunk_size) > tamanho)
		    				{
		    					chunk_size = tamanho - chunk_qtd;
		    				}

	    		    		//Vai chamar o método GetFileChuk do site para que devolva os dados do ficheiro
	    		    		String dados = WS_FuncoesComuns.GetFileChuk(nomeficheiro, chunk_qtd, chunk_size);
	    		    		
	    		    			//Verifica se tem alguma msg de exception devolvida
	    		        		if(dados.trim().startsWith("exp_")) 
	    		        		{
	    		        			//Vai tentar retransmitir apenas por 3 vezes
	    		        			if(++tentativas > 3)
	    		        			{
		    		        			//Grava a mensagem de erro para ser mostrado no OnPostExecute
		    		        			lastErrorMsg = dados;
		    		        			result = false;
		    		        			break;
	    		        			}
	    		        			
	    		        			//Não incrementa o chuck, assim é retransmitido, mas não mais do que 3 vezes
	    		        			continue; 
	    	    		        }

    		        			//Incrementa quantidade do chunk transferido
    		        			chunk_qtd += chunk_size;
	    		        		
	    		        		//Converte o resultado para byte para gravar
	    		        		byte[] DB64 = Base64.decode(dados);
	    		        		
	    		        		//Grava o chuck obtido
	    		        		outputStream.write(DB64);
	    				}
	    				
	    				//Fecha ficheiro
			    		outputStream.close();

			    		//Transferência incompleta, não actualiza a BD local
			    		if(!result) return false;

	        		    //Elimina ficheiro do servidor
	        		    WS_FuncoesComuns.KillFile(nomeficheiro);
	        		    
	    				//Agora vai actualizar a BD local
	    				dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	    				dbe.open();
	    				dbt = new DB_Transf(m_ctx, MainMod.DB_TransfObras);
	    				dbt.open();

	    				//Percorre as obras recebidas
	    				cursor = dbt.Database().rawQuery("Select * from obras", null);
	    				if(cursor != null)
	    				{
	    	        		while(cursor.moveToNext())
			    			{
	    	        			//Vai verificar se já existe com a chave primária, vai actualizar o código, se estiver preenchido
	    	        			
	    	        			String codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
	    	        			String rid = cursor.getString(cursor.getColumnIndex("id"));
	    	        			
	    	        			// Merge rule for each received obra. A local row with the same id
	    	        			// only receives Codigo, SyncStatus and Extra, and only when the
	    	        			// server sent a non-empty Codigo. An unknown id with an unknown
	    	        			// Codigo is inserted as a new row. An unknown id whose Codigo
	    	        			// already exists only updates Extra on that Codigo.
	    	        			if(ExisteID(dbe,rid))
	    	        			{
	    	        				String p_codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
	    	        				String p_SyncStatus = cursor.getString(cursor.getColumnIndex("SyncStatus"));
	    	        				String p_Extra = cursor.getString(cursor.getColumnIndex("Extra"));
	    	        				
	    	        				// Null columns become "" so the trim checks and the
	    	        				// ContentValues below never see null.
	    	        				p_SyncStatus = Funcoes.isNulo(p_SyncStatus,"").toString();
	    	        				p_codigo = Funcoes.isNulo(p_codigo,"").toString();
	    	        				p_Extra = Funcoes.isNulo(p_Extra,"").toString();
	    	        				
		    	        			String[] whereArgs = new String[]{ rid };
		    	        			
		    	        			//Só vai atualizar se codigo tiver valor
		    	        			if(p_codigo.trim().length()>0)
		    	        			{
			    	        			ContentValues cv = new ContentValues();
		    	        				cv.put("Codigo", p_codigo);
			    	        			cv.put("SyncStatus", p_SyncStatus);
			    	        			cv.put("Extra", p_Extra);
			    	        			dbe.Update("Obras", cv, "id=?", whereArgs);
		    	        			}
	    	        			}
	    	        			else
	    	        			{
	    	        				if(!ExisteCodigo(dbe,codigo))
	    	        				{
		    	        				String s = cursor.getString(cursor.getColumnIndex("SyncStatus"));
		    	        				String SyncStatus = Funcoes.isNulo(s,"").toString();
		    	        				
		    	        				ContentValues cv = new ContentValues();
		    	        				cv.put("id", cursor.getString(cursor.getColumnIndex("id")));
		    	        				cv.put("Codigo", cursor.getString(cursor.getColumnIndex("Codigo")));
		    	        				cv.put("NumeroDoc", cursor.getString(cursor.getColumnIndex("NumeroDoc")));
		    	        				cv.put("AnoDoc", cursor.getString(cursor.getColumnIndex("AnoDoc")));
		    	        				cv.put("Descricao", cursor.getString(cursor.getColumnIndex("Descricao")));
		    	        				cv.put("Cliente", cursor.getString(cursor.getColumnIndex("Cliente")));
		    	        				cv.put("DesCliente", cursor.getString(cursor.getColumnIndex("DesCliente")));
		    	        				cv.put("DataInicio", cursor.getString(cursor.getColumnIndex("DataInicio")));
		    	        				cv.put("Vendedor", cursor.getString(cursor.getColumnIndex("Vendedor")));
		    	        				cv.put("TipoObra", cursor.getString(cursor.getColumnIndex("TipoObra")));
		    	        				cv.put("Maquina", cursor.getString(cursor.getColumnIndex("Maquina")));
		    	        				cv.put("MaquinaAno", cursor.getString(cursor.getColumnIndex("MaquinaAno")));
		    	        				cv.put("Observacoes", cursor.getString(cursor.getColumnIndex("Observacoes")));
		    	        				cv.put("Extra", cursor.getString(cursor.getColumnIndex("Extra")));
		    	        				cv.put("SyncStatus", SyncStatus);
		    	        				
		    	        				dbe.Insert("Obras", cv);
	    	        				}
		    	        			else
		    	        			{
		    	        				//Só actualiza o campo Extra
		    	        				String[] whereArgs = new String[]{codigo};
		    	        				
	    	        					ContentValues cv = new ContentValues();
	    	        					cv.put("Extra", cursor.getString(cursor.getColumnIndex("Extra")));
	    	        					dbe.Update("Obras", cv, "Codigo=?", whereArgs);
		    	        			}
	    	        			}
			    			}
	    	        		cursor.close();
	    				}
	    				
	    				//Agora vai actualizar os movimentos recebidos
	    				cursor = dbt.Database().rawQuery("Select * from movobras", null);
	    				if(cursor != null)
	    				{
	    	        		while(cursor.moveToNext())
			    			{
	    	        			String rid = cursor.getString(cursor.getColumnIndex("recid"));
	    	        			
	    	        			// A movement whose recid already exists locally only receives the
	    	        			// server's SyncStatus. An empty status marks it as sent
	    	        			// (Enviado=1). A non-empty status keeps it unsent, so it is
	    	        			// offered again in the next PreparaObras2Envio.
	    	        			if(ExisteMovID(dbe,rid))
	    	        			{
			    	        		String p_SyncStatus = cursor.getString(cursor.getColumnIndex("SyncStatus"));
		    	        			p_SyncStatus = Funcoes.isNulo(p_SyncStatus,"").toString();
	    	        				
			    	        		String[] whereArgs = new String[]{ rid };
		    	        			
			    	        		ContentValues cv = new ContentValues();
		    	        			
			    	        		cv.put("SyncStatus", p_SyncStatus);
		    	        			
		    	        			//Se a linha não tem erro, marca-a como enviada
		    	        			if(p_SyncStatus.trim().length()==0)
		    	        			{
		    	        				cv.put("Enviado", 1);
		    	        			}
		    	        					    	        			
		    	        			dbe.Update("MovObras", cv, "recid=?", whereArgs);
	    	        			}
	    	        			else
	    	        			{
		    	        			//Obtém o ID local da obra a partir do código
	    	        				String obra = GetObraIDFromCodigo(dbe,cursor.getString(cursor.getColumnIndex("Obra")));
	    	        				if(obra.trim().length()>0)
	    	        				{
		    	        				ContentValues cv = new ContentValues();
		    	        				DatabaseUtils.cursorRowToContentValues(cursor, cv);
		    	        				
		    	        				cv.remove("NumRegisto");
		    	        				cv.remove("id");
		    	        				
		    	        				cv.put("id", obra);
		    	        				
		    	        				dbe.Insert("MovObras", cv);
	    	        				}
	    	        			}
			    			}
	    	        		cursor.close();
	    				}

	    				
	    				//Substitui o Movimento de Artigos dos Orçamentos pelo recebido
	    				dbe.Database().execSQL("Delete from MovOrcamentoProdutos");
						cursor = dbt.Database().rawQuery("Select * from MovOrcamentoProdutos", null);
	    				if(cursor != null)
	    				{
	    	        		while(cursor.moveToNext())
			    			{
		    	        		ContentValues cv = new ContentValues();

		    	        		cv.put("NumeroDoc", cursor.getString(cursor.getColumnIndex("NumeroDoc")));
		    	        		cv.put("AnoDoc", cursor.getString(cursor.getColumnIndex("AnoDoc")));
	    	        			cv.put("Produto", cursor.getString(cursor.getColumnIndex("Produto")));
	    	        			cv.put("Quantidade", cursor.getDouble(cursor.getColumnIndex("Quantidade")));
	    	        			cv.put("CtrlQty", cursor.getInt(cursor.getColumnIndex("CtrlQty")));
	    	        				
	    	        			dbe.Insert("MovOrcamentoProdutos", cv);
			    			}
	    	        		cursor.close();
	    				}
	    				
	    				
	    				//Elimina as obras locais que não existem na base de dados temporária
	    				cursor = dbe.Database().rawQuery("Select Codigo from obras", null);
	    				if(cursor != null)
	    				{
	    	        		while(cursor.moveToNext())
			    			{
	    	        			String Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
	    	        			
	    	        			// dbt is a DB_Transf, so the DB_Transf overload is chosen and the
	    	        			// lookup runs in the transfer database, not the local one.
	    	        			if(!ExisteCodigoTemp(dbt, Codigo ))
	    	        			{
	    	        				String[] wa = new String[]{Codigo};
	    	        				dbe.Database().delete("Obras","Codigo=?",wa);
	    	        				
	    	        				//Elimina também os movimentos relacionados com esta obra
	    	        				dbe.Database().delete("MovObras","Obra=?",wa);
	    	        			}
			    			}
	    	        		cursor.close();
	    				}

	    				
	    				//Elimina os movimentos já enviados que não existem na base de dados temporária
	    				cursor = dbe.Database().rawQuery("Select recid from movobras where enviado=1 ", null);
	    				if(cursor != null)
	    				{
	    	        		while(cursor.moveToNext())
			    			{
	    	        			String recid = cursor.getString(cursor.getColumnIndex("recid"));
	    	        			
	    	        			// The DB_Transf overload is chosen here, so recid is looked up in
	    	        			// the received data.
	    	        			if(!ExisteMovID(dbt, recid ))
	    	        			{
	    	        				String[] wa = new String[]{ recid };
	    	        				dbe.Database().delete("MovObras","recid=?",wa);
	    	        			}
			    			}
	    	        		cursor.close();
	    				}
	    				
	    				dbe.close();
	    				dbt.close();
			    		
		    		}
		    		catch(Exception ex) 
		    		{
		    			//Liberta os recursos abertos
		    			if(cursor != null) cursor.close();
		    			try { if(dbt != null) dbt.close(); } catch(Exception e2) { }
		    			try { if(dbe != null) dbe.close(); } catch(Exception e2) { }
		    			try { if(outputStream != null) outputStream.close(); } catch(IOException e2) { }
		    			//Grava a mensagem de erro para ser mostrado no OnPostExecute
		    			lastErrorMsg = ex.getMessage();
		    			return false;
		    		}

		    } 
		    catch (Exception e) 
		    {
		    	//Grava a mensagem de erro para ser mostrado no OnPostExecute
		    	lastErrorMsg = e.getMessage();
	    		return false;
		    }

		    return result;
		}
		
		private boolean ExisteCodigo(DB_Empresa dbe, String Codigo)
		{
			String[] wa = new String[]{ Codigo };
			Cursor c = dbe.Database().rawQuery("Select id from Obras where Codigo=?", wa);
			if(c!=null)
			{
				boolean result = false;
				result = c.moveToFirst();
				c.close();
				return result;
			}
			
			return false;
		}
		
		private boolean ExisteCodigoTemp(DB_Empresa dbe, String Codigo)
		{
			String[] wa = new String[]{ Codigo };
			Cursor c = dbe.Database().rawQuery("Select id from Obras where Codigo=?", wa);
			if(c!=null)
			{
				boolean result = false;
				result = c.moveToFirst();
				c.close();
				return result;
			}
			
			return false;
		}
				
		private boolean ExisteCodigoTemp(DB_Transf db, String Codigo)
		{
			String[] wa = new String[]{ Codigo };
			Cursor c = db.Database().rawQuery("Select id from Obras where Codigo=?", wa);
			if(c!=null)
			{
				boolean result = false;
				result = c.moveToFirst();
				c.close();
				return result;
			}
			
			return false;
		}

		private boolean ExisteID(DB_Empresa dbe, String id)
		{
			String[] wa = new String[]{ id };
			Cursor c = dbe.Database().rawQuery("Select numregisto from Obras where id=?", wa);
			if(c!=null)
			{
				boolean result = false;
				result = c.moveToFirst();
				c.close();
				return result;
			}
			
			return false;
		}

		private boolean ExisteMovID(DB_Empresa dbe, String id)
		{
			String[] wa = new String[]{ id };
			Cursor c = dbe.Database().rawQuery("Select numregisto from MovObras where recid=?", wa);
			if(c!=null)
			{
				boolean result = false;
				result = c.moveToFirst();
				c.close();
				return result;
			}
			
			return false;
		}

		private boolean ExisteMovID(DB_Transf db, String id)
		{
			String[] wa = new String[]{ id };
			Cursor c = db.Database().rawQuery("Select numregisto from MovObras where recid=?", wa);
			if(c!=null)
			{
				boolean result = false;
				result = c.moveToFirst();
				c.close();
				return result;
			}
			
			return false;
		}

		/**
		 * Returns "" when no obra has that Codigo.
		 */
		private String GetObraIDFromCodigo(DB_Empresa dbe, String Codigo)
		{
			String[] wa = new String[]{ Codigo };
			String resultado = "";
			Cursor c = dbe.Database().rawQuery("Select id from Obras where Codigo=?", wa);
			if(c!=null)
			{
				if(c.moveToFirst())
				{
					resultado = c.getString(c.getColumnIndex("id"));
				}
				c.close();
				return resultado;
			}
			
			return resultado;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			//Altera Visibilidade do progressBar
			runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
					pgBar.setVisibility(View.INVISIBLE);
			    }
			});
		    
			//Activa refresh da sincronizacao
			MainMod.m_sync_running = false;
			
			//Inicia timer novamente
			if(MainMod.TempoSyncObrasMins > 0 && !isDestroyed())
			{
				tmrSyncObras = new Timer();
				tmrSyncObras.schedule(new sincronizacao(), MainMod.TempoSyncObrasMins * 60000, MainMod.TempoSyncObrasMins * 60000);
			}
			
	        // On failure lastErrorMsg holds the message from whichever step failed. Timer, flag
	        // and progress bar were already restored above.
	        if(!result) 
	        {
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("Atenção!", lastErrorMsg, "OK").show();
				return;
	        }
	        
	        //Tudo ok, já foi feito o processo de actualização da DB, agora só actualiza a ListView
	        String ClienteFiltro = eselFiltroCliente.GetChave();
	    	String numObraFiltro = txtFiltroNumObra.getText().toString();
	    	new	frmRecolhaObras.LoadObras(ClienteFiltro, numObraFiltro).execute();
		}
	}
}
