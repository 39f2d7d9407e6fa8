/*
 * Shows and manages the movement entries recorded offline against one work (Obra) passed in by the
 * caller. GetBaseIntent packs the user, seller and Obra into the launching Intent, and onCreate
 * unpacks them, fills the header, wires the list, and starts LoadMovObras to read the MovObras
 * rows for that Obra into a list. Tapping a row or opening its context menu stores the row in
 * m_lastRegistoMovObraSelected, which onContextItemSelected reads later to edit or delete it.
 * Adding and editing both open frmRecolhaObras_Mov_Ins for a result, and onActivityResult reloads
 * the whole list when it returns. Add and the context menu are blocked while
 * MainMod.m_sync_running is set.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmRecolhaObras_Mov extends Activity {
	
	/**
	 * Item ids for the context menu. CriaMenuContexto adds items with these ids and
	 * onContextItemSelected matches on them, so the two places must stay in step.
	 */
	private static int mnuEditar = 10;
	private static int mnuEliminar = 20;
	Context m_ctx;
	/**
	 * Backing list for the ListView. LoadMovObras replaces it on each reload, and the adapter
	 * holds a reference to this same list, so deleting from it and calling notifyDataSetChanged
	 * updates the screen.
	 */
	ArrayList<RegistoMovObra> m_tabela;
	ListView m_listview;
	/**
	 * Row last tapped or long-pressed. The delete and edit handlers read it after the menu closes,
	 * so it must be set before a menu item is handled.
	 */
	RegistoMovObra m_lastRegistoMovObraSelected;
	Utilizador m_utilizador;
	Obra m_obra;
	TextView txtCodigo;
	TextView txtDescricao;
	TextView txtCliente;
	TextView txtNomeCliente;
	TextView txtVendedor;
	TextView txtData;
	TextView txtObservacoes;
	MovObraAdapter m_adapter;
	String m_vendedor = "";
	ImageButton butRefresh;
	/**
	 * Set once from Funcoes.IsBigDisplay. It chooses both the screen layout and the row layout
	 * used by the adapter.
	 */
	boolean bigscr = false;
	int esel_item_layout = 0;
	Button butAdicionar;
	
	/**
	 * The extra keys "Utilizador", "Vendedor" and "obra" must match the keys onCreate reads. The
	 * Obra and Utilizador go through Serializable, so the receiver works with its own deserialized
	 * objects.
	 */
	public static Intent GetBaseIntent(Context ctx, Utilizador _utilizador, String _vendedor, Obra _obra) {
		Intent intent = new Intent(ctx, frmRecolhaObras_Mov.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("Utilizador", _utilizador);
		bundle.putString("Vendedor", _vendedor);
		bundle.putSerializable("obra", _obra);
		intent.putExtras(bundle);
		return intent;
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	// Kept as a context for the listeners and the background task, which need the activity but
    	// run outside onCreate.
    	m_ctx = this;
    	// Obter parametros
    	Intent i = this.getIntent();
    	Bundle extras = i.getExtras();
    	// Extras are read without null checks, so the activity has to be started with an Intent
    	// built by GetBaseIntent.
    	m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
    	m_vendedor = extras.getString("Vendedor");
    	m_obra = (Obra) extras.getSerializable("obra");

    	// Ajustar Titulo
    	this.setTitle("Lançamento em Obras (Offline)");

		// On a big display esel_item_layout stays 0; otherwise it takes the eselcustomitem_15
		// layout id.
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr) {
			esel_item_layout = 0;
		}
		else {
			esel_item_layout = R.layout.eselcustomitem_15;
		}
		
    	if (bigscr) {
    		setContentView(R.layout.frmrecolha_obras_mov_tab); // Large Layout
    	}
    	else {
    		setContentView(R.layout.frmrecolha_obras_mov); // Normal Layout
    	}
    	
		butRefresh = (ImageButton)findViewById(R.id.frmrecolha_obras_mov_butRefresh);
		// The refresh button is in both layouts but is hidden here, so the list reloads only
		// through onActivityResult.
		butRefresh.setVisibility(View.INVISIBLE);
		
		// Efetuar inicializações de campos de cabeçalho para o utilizador
		TextView txtCodEstacao = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabEstacao);
		// The column captions come from global label names in MainMod, so the header matches
		// whatever names the company configured.
		txtCodEstacao.setText(MainMod.EMP_NomeEstacao);
		
		TextView txtCodSexo = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabSexo);
		txtCodSexo.setText(MainMod.EMP_NomeSexo);
		
		TextView txtCodReferencia = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabReferencia);
		txtCodReferencia.setText(MainMod.EMP_NomeReferencia);

		TextView txtCodModelo = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabModelo);
		txtCodModelo.setText(MainMod.EMP_NomeModelo);

		TextView txtCodCor = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabCor);
		txtCodCor.setText(MainMod.EMP_NomeCor);

		TextView txtCodTamanho = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabTamanho);
		txtCodTamanho.setText(MainMod.EMP_NomeTamanho);

		TextView txtCodComprimento = (TextView)findViewById(R.id.frmrecolha_obras_mov_cabComprimento);
		txtCodComprimento.setText(MainMod.EMP_NomeComprimento);
		
		m_listview = (ListView)findViewById(R.id.frmrecolha_obras_mov_lvwObraMov);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int pos, long id) {
										
					// A plain tap only records the selection; it opens nothing.
					m_lastRegistoMovObraSelected = m_tabela.get(pos);
					
				}
		   });	
		
    	m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The position from the menu info indexes m_tabela directly, which holds because
				// the adapter is built over that same list.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				int pos = info.position;

				// Se estiver em sincronismo de movimentos, sair
				if (MainMod.m_sync_running) {
					// Blocks the menu while a sync runs, so a row the sync is sending can't be
					// edited or deleted at the same moment.
					Toast.makeText(m_ctx, "Sincronização de Movimentos em curso\nAguarde e tente novamente por favor!", Toast.LENGTH_LONG).show();

					return;
				}
				
				// Obter o registo correspondente
				m_lastRegistoMovObraSelected = m_tabela.get(pos);
				
				// Se já estiver enviado, não pode alterar nem eliminar o registo
				if (m_lastRegistoMovObraSelected.Enviado == 0) {
			        // Only rows with Enviado == 0 get a menu; a long press on a sent row does
			        // nothing. The built menu is shown through ContextMenuDialog, whose listener
			        // forwards the chosen item to onContextItemSelected.
			        ContextMenu menuCont = CriaMenuContexto(menu, v, menuInfo);
			        ContextMenuDialog dm = new ContextMenuDialog(m_ctx, "Opções diversas");
			        dm.setonMenuListener(new ContextMenuDialog.onMenuSel() {
								
								@Override
								public void onMenu(MenuItem item) {
									onContextItemSelected(item);									
								}
							});
			        dm.PrepareDialog(menuCont);
				}
			}
		});
		
		// Carregar ecrã com dados do cabeçalho
		txtCodigo = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtCodigo);
		// The header fields are filled straight from the Obra passed by the caller and are not
		// read from the database again.
		txtCodigo.setText(m_obra.Codigo);
		
		txtDescricao = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtDescricao);
		txtDescricao.setText(m_obra.Descricao);

		txtCliente = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtCliente);
		txtCliente.setText(m_obra.Cliente);

		txtNomeCliente = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtNomeCliente);
		txtNomeCliente.setText(m_obra.NomeCliente);

		txtData = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtData);
		txtData.setText(Funcoes.gData(m_obra.DataInicio));
		
		txtObservacoes = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtObservacoes);
		txtObservacoes.setText(m_obra.Observacoes);
		
		
		// Adicionar evento onclick ao botao para adicionar registos
		((Button)findViewById(R.id.frmrecolha_obras_mov_butAdicionar)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Se estiver em sincronismo de movimentos, sair
			if (MainMod.m_sync_running) {
				Toast.makeText(m_ctx, "Sincronização de Movimentos em curso\nAguarde e tente novamente por favor!", Toast.LENGTH_LONG).show();

				return;
			}
			
			// Verificar se Cliente Movimenta
			Cliente cli = new Cliente(m_ctx, m_obra.Cliente);
			// The Cliente is loaded by code each time Add is pressed, so a block set after the
			// screen opened still takes effect. Movimenta == 0 means no new entries for that
			// client.
			if (cli.Movimenta == 0) {
				// Alerta
				Alert alert = new Alert(m_ctx);
				// Edit doesn't run this client check, because the context menu skips it.
				alert.ShowInfoAlert("Atenção!",  "Cliente Bloqueado!\nNão pode fazer lançamentos!", "OK");
			}
			else {
				// Obter o objeto Intent para a activity de inserção com os seguintes parametros
				Intent i = frmRecolhaObras_Mov_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, MainMod.Vendedor, m_obra);
				// Invocar a activity
				startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_MOV_INS);
			}
		}
		});
		
    	// Carregar tabela de movimentos
    	new LoadMovObras().execute();
    	
        super.onCreate(savedInstanceState);
        
    }
    
	// ***************************************** override ************************************************************
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Edit opens the insert screen in mode "A" with the row's NumRegisto. Add uses mode "N"
		// with 0.
		if (item.getItemId() == mnuEditar) {
	        // Obter o objeto Intent para a activity de edição com os seguintes parametros
	        Intent i = frmRecolhaObras_Mov_Ins.GetBaseIntent(m_ctx, "A", m_lastRegistoMovObraSelected.NumRegisto, m_utilizador, MainMod.Vendedor, m_obra);
	        // Invocar a activity
	        this.startActivityForResult(i, MainMod.FRMRECOLHA_OBRAS_MOV_INS);	
		}
		else if (item.getItemId() == mnuEliminar) {
			// Deletion runs only after the Yes button answers this two-button alert, in the
			// listener below. For example, NumRegisto 7 builds "delete from Movobras where
			// numregisto=7".
			Alert alert = new Alert(m_ctx);
			alert.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context context, int iret, String szparam1, String szparam2,
										String resultado) {
					// Any other button, such as No, leaves both the database and the list as they
					// are.
					if (iret == Alert.Button1) {
						// Fazer eliminação
						DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						try {
							db.open();
							db.ExecSQL("delete from Movobras where numregisto="+m_lastRegistoMovObraSelected.NumRegisto);
						}
						catch(SQLException exd) {	
							// On a database error the row stays in the list, so the screen keeps
							// matching the table.
							db.close();
							return;
						}
						// The list entry is removed by object identity and only after the delete
						// succeeded. notifyDataSetChanged then redraws through the adapter, which
						// shares this list.
						db.close();
						
						// Retirar elemento
						m_tabela.remove(m_lastRegistoMovObraSelected);
						
						// Notificar
						m_adapter.notifyDataSetChanged();
					}
				}
			});
		}
		// Returns the base class result for both ids, so the handling above doesn't mark the event
		// as consumed.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Reloads for every request and result code, including a cancelled insert screen, so saved
	 * changes always show.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent mData) {

		// Recarregar a lista para manter a coerência
		new LoadMovObras().execute();
		
		super.onActivityResult(requestCode, resultCode, mData);

	}

	
	// ************************************* Funções auxiliares *******************************************************
	/* Criar o menu de contexto */
	private ContextMenu CriaMenuContexto(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// Título
		menu.setHeaderTitle("Opções diversas");
		
		// Operações
		menu.add(Menu.NONE, mnuEditar, 10, "Editar Lançamento");
		// The order values 10 and 20 put Edit above Delete. The ids come from mnuEditar and
		// mnuEliminar.
		menu.add(Menu.NONE, mnuEliminar, 20, "Eliminar Lançamento");

		return menu;
	}
	
	
	// Adapter para a tabela de movimentos
	public class MovObraAdapter extends BaseAdapter {
		   
		   private Context context;
		   /**
		    * Same list object as m_tabela when built by LoadMovObras, not a copy.
		    */
		   private ArrayList<RegistoMovObra> elements;
		 
		   public MovObraAdapter(Context context, ArrayList<RegistoMovObra> elements) {
		      this.elements = elements;
		      this.context = context;
		   }
		 
		   @Override
		   public int getCount() {
		      return elements.size();
		   }
		 
		   @Override
		   public Object getItem(int position) {
		      return elements.get(position);
		   }
		 
		   @Override
		   public long getItemId(int position) {
		      // The position doubles as the id; rows have no stable id here.
		      return position;
		   }
		   
		   public void Remove(int i) {
			   
			   this.notifyDataSetChanged();
		   }
		   
		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) {

		      RegistoMovObra menu = this.elements.get(position);
		      // Rows are recycled. The layout is chosen only when a new view is inflated, and
		      // every field below is set again on each call so no value from an earlier row is
		      // left behind.
		      if (convertView == null) {
		          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		          if (bigscr) {
		        	  convertView = inflater.inflate(R.layout.frmrecolha_obras_mov_row_tab, null);
		          }
		          else {
		        	  convertView = inflater.inflate(R.layout.frmrecolha_obras_mov_row, null);
		          }
		      }
		      
		      // Unsent rows (Enviado other than 1) are yellow and sent rows are green, applied to
		      // every text field but the sync status.
		      int corletra = Color.YELLOW;
		      if (menu.Enviado == 1) {
		    	  corletra = Color.GREEN;
		      }

		      TextView txtProduto = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtProduto);
		      txtProduto.setText(menu.Produto);
		      txtProduto.setTextColor(corletra);

		      TextView txtDescricao = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtDescricao);
		      txtDescricao.setText(menu.Descricao);
		      txtDescricao.setTextColor(corletra);

		      TextView txtQuantidade = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtQuantidade);
		      // A trailing space pads the number away from the unit column next to it.
		      txtQuantidade.setText(Funcoes.FDNum(menu.Quantidade, MainMod.Config_CasaDecQuant)+" ");
		      txtQuantidade.setTextColor(corletra);

		      TextView txtUnidadeVenda = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtUnidadeVenda);
		      txtUnidadeVenda.setText(menu.UnidadeVenda);
		      txtUnidadeVenda.setTextColor(corletra);
		      
		      TextView txtTipoLancamento = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtTipoLancamento);
		      txtTipoLancamento.setText(menu.TipoLancamento);
		      txtTipoLancamento.setTextColor(corletra);

		      TextView txtArmazem = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtArmazem);
		      txtArmazem.setText(menu.Armazem);
		      txtArmazem.setTextColor(corletra);

		      TextView txtFase = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtFase);
		      txtFase.setText(menu.Fase);
		      txtFase.setTextColor(corletra);

		      TextView txtAuto = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtAuto);
		      txtAuto.setText(menu.Auto);
		      txtAuto.setTextColor(corletra);

		      TextView txtSeccao = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtSeccao);
		      txtSeccao.setText(menu.Seccao);
		      txtSeccao.setTextColor(corletra);

		      TextView txtLocalizacao = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Localizacao);
		      txtLocalizacao.setText(menu.Localizacao);
		      txtLocalizacao.setTextColor(corletra);
		      
		      TextView txtLote = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Lote);
		      txtLote.setText(menu.Lote);
		      txtLote.setTextColor(corletra);
		      
		      TextView txtEstacao = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Estacao);
		      txtEstacao.setText(menu.Estacao);
		      // Gravity is reset to LEFT on each call because a row with a lot turns this field
		      // and Referencia to RIGHT, and a recycled view would keep that setting.
		      txtEstacao.setGravity(Gravity.LEFT);
		      txtEstacao.setTextColor(corletra);
		      
		      TextView txtSexo = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Sexo);
		      txtSexo.setText(menu.Sexo);
		      txtSexo.setTextColor(corletra);
		      
		      TextView txtReferencia = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Referencia);
		      txtReferencia.setText(menu.Referencia);
		      txtReferencia.setGravity(Gravity.LEFT);
		      txtReferencia.setTextColor(corletra);
		      
		      TextView txtModelo = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Modelo);
		      txtModelo.setText(menu.Modelo);
		      txtModelo.setTextColor(corletra);
		      
		      TextView txtCor = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Cor);
		      txtCor.setText(menu.Cor);
		      txtCor.setTextColor(corletra);
		      
		      TextView txtTamanho = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Tamanho);
		      txtTamanho.setText(menu.Tamanho);
		      txtTamanho.setTextColor(corletra);
		      
		      TextView txtComprimento = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Comprimento);
		      txtComprimento.setText(menu.Comprimento);
		      txtComprimento.setTextColor(corletra);
		      
		      TextView txtFornecedor = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Fornecedor);
		      txtFornecedor.setText(menu.Fornecedor);
		      txtFornecedor.setTextColor(corletra);
		      
		      
		      TextView txtObservacoes = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtObservacoes);
		      txtObservacoes.setText(menu.Observacoes);
		      txtObservacoes.setTextColor(corletra);
		      // Blank or whitespace-only notes hide the view with GONE, so no empty line takes up
		      // space; both branches are needed because views are reused.
		      if (menu.Observacoes.trim().length() == 0) {
		    	  txtObservacoes.setVisibility(View.GONE);
		      }
		      else{
		    	  txtObservacoes.setVisibility(View.VISIBLE);		    	  		    	  
		      }
		      TextView txtSyncStatus = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtSyncStatus);
		      txtSyncStatus.setText(menu.SyncStatus);
		      
		      // An empty sync status hides the field. Any text, such as a sync error, shows it in
		      // red.
		      if (menu.SyncStatus.trim().length() == 0) {
		    	  txtSyncStatus.setVisibility(View.GONE);
		      }
		      else {
		    	  txtSyncStatus.setTextColor(Color.RED);
		    	  txtSyncStatus.setVisibility(View.VISIBLE);
		      }
		      
			  // Obter Lote
			  if (menu.Lote.trim().length() > 0) {
				  // Loadlote
				  Lote lote = new Lote();
				  // LoadLote reads the lot for this product on the UI thread each time the row is
				  // drawn. Its dates then replace the Estacao/Sexo/Referencia/Modelo columns:
				  // Estacao and Referencia become the labels "Validade:" and "Fabrico:", and Sexo
				  // and Modelo hold the dates.
				  lote.LoadLote(m_ctx, menu.Lote, menu.Produto);
				  // Afetar as labels
				  // Preparar a label e campo da validade
				  txtEstacao.setText(" Validade:");
				  txtEstacao.setGravity(Gravity.RIGHT);
				  txtSexo.setText(Funcoes.gData(lote.DataValidade));
				  // Preparar a label e campo do fabrico
				  txtReferencia.setText("Fabrico:");
				  txtReferencia.setGravity(Gravity.RIGHT);
				  txtModelo.setText(Funcoes.gData(lote.DataFabrico));
		      }
		      
			  
		      return convertView;
		   }
	}
	
	
	// Efetuar load da tabela com dados
	private class LoadMovObras extends AsyncTask<String, Void, String> {
		
		/**
		 * Built with the activity as its context, so the dialog belongs to this screen; it shows
		 * before the query and closes when the list is swapped in.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov.this);
		private ArrayList<RegistoMovObra> m_nova = new ArrayList<RegistoMovObra>();
		
		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}
		
		// automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final String... args) {
			// Carregar os dados da tabela alvo
			LoadTabela();

			return null;
		}
		
		// can use UI thread here
		@Override
		protected void onPostExecute(final String objfile) {
			super.onPostExecute(objfile);
			this.dialog.dismiss();
			// The swap happens on the UI thread, so the list and adapter are never changed while
			// the ListView reads them. A new adapter is set on each reload instead of changing the
			// old one.
			m_tabela = m_nova;
			m_adapter = new MovObraAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);

			}
			  
			
		/**
		 * This runs on the worker thread and fills a new list that onPostExecute puts in m_tabela
		 * when the adapter is swapped.
		 */
		private void LoadTabela() {

			// Obter todos os registos existentes para uma determinada obra
			DB_Empresa mydb = null;
			Cursor r = null;
			try {
				// Starts fresh on each run. If an exception stops the loop, the rows added so far
				// stay here and are still shown by onPostExecute.
				m_nova = new ArrayList<RegistoMovObra>();			
				RegistoMovObra item = null;
				// Open DB
				mydb = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				// Abrir a bd
				mydb.open();
				
				String[] params = new String[1];
				params[0] = m_obra.ID;
				
		        // Preparar o statement SQL para obter os movimentos
		        String mysql;
		        // Takes every movement whose id equals the Obra's ID, adding the product
		        // description and sale unit through an inner join; a movement whose Produto has no
		        // Produtos row is left out. Newest NumRegisto comes first.
		        mysql = "Select MovObras.*, Produtos.Descricao, Produtos.UnidadeVenda from MovObras Inner Join Produtos on Produtos.Codigo=MovObras.Produto Where MovObras.id=? order by MovObras.NumRegisto Desc ";
		        
		        SQLiteDatabase sqldb = mydb.Database();
				r = sqldb.rawQuery(mysql, params);
				
				if (r != null) {
					// moveToFirst with do/while is used only when rows exist. With zero rows the
					// list stays empty and the screen shows nothing.
					if (r.getCount() > 0) {
						// Correr todo o cursor e carregar a informacao de base
						r.moveToFirst();				
						do {
							// Carregar da base de dados
							item = new RegistoMovObra();
							// Carregar dados base do registo
							item.Enviado = r.getInt(r.getColumnIndex("Enviado"));
							item.NumRegisto = r.getInt(r.getColumnIndex("NumRegisto"));
							item.Produto = r.getString(r.getColumnIndex("Produto"));
							item.Descricao = r.getString(r.getColumnIndex("Descricao"));
							item.Quantidade = r.getDouble(r.getColumnIndex("Quantidade"));
							item.Armazem = r.getString(r.getColumnIndex("Armazem"));
							item.TipoLancamento = r.getString(r.getColumnIndex("TipoLancamento"));
							item.Fase = r.getString(r.getColumnIndex("Fase"));
							item.Auto = r.getString(r.getColumnIndex("Auto"));
							item.Seccao = r.getString(r.getColumnIndex("Seccao"));
							item.Observacoes = r.getString(r.getColumnIndex("Observacoes"));
							item.SyncStatus = r.getString(r.getColumnIndex("SyncStatus"));
							item.Modelo = r.getString(r.getColumnIndex("Modelo"));
							item.Lote = r.getString(r.getColumnIndex("Lote"));
							item.Localizacao = r.getString(r.getColumnIndex("Localizacao"));
							item.Estacao = r.getString(r.getColumnIndex("Estacao"));
							item.Sexo = r.getString(r.getColumnIndex("Sexo"));
							item.Referencia = r.getString(r.getColumnIndex("Referencia"));
							item.Tamanho = r.getString(r.getColumnIndex("Tamanho"));
							item.Comprimento = r.getString(r.getColumnIndex("Comprimento"));
							item.Cor = r.getString(r.getColumnIndex("Cor"));
							item.Fornecedor = r.getString(r.getColumnIndex("Fornecedor"));
							item.Enviado = r.getInt(r.getColumnIndex("Enviado"));
							item.RComposicao = r.getInt(r.getColumnIndex("RComposicao"));
							item.UnidadeVenda = r.getString(r.getColumnIndex("UnidadeVenda"));
	    					// Inserir na tabela
	    					m_nova.add(item);
	    				
						} while (r.moveToNext());
					}
					// The cursor is closed before the database on the success path; the catch
					// below closes both when an error skips these lines.
					r.close();
		    	}		
				// Fechar a BD
				mydb.close();
				
			}
			catch (Exception e) {
				// Errors are only logged. The user sees whatever partial or empty list was built,
				// with no message.
				e.printStackTrace();
				if (r != null) {
					r.close();
				}
				if (mydb != null) {
					mydb.close();
				}
			}
		}							  
	}

	
}
