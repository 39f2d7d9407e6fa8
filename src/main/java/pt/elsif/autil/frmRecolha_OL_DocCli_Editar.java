/*
 * Shows the lines of an existing customer document that an online service returns, and lets the
 * user edit a line, add more lines or delete one. onCreate reads the user, salesperson, document
 * type, customer and type list from the intent extras, fills the fixed header, then starts
 * GetData_OL_RecolhaDocCli_Editar. That task calls a SOAP operation, decodes the base64 reply and
 * writes it over a local SQLite file. On success LoadLinhas reads table Linhas from that file into
 * m_tabela and binds a LinhaProdutoAdapter. Context-menu actions open the insert screen or run
 * AUtil_OL_RecolhaDocCli_DelLin, and each path ends in a fresh GetData run, all acting on
 * m_lastLinhaProdutoSelected.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

public class frmRecolha_OL_DocCli_Editar extends AppBaseActivity {
	
	@Override
	protected void onDestroy() {
		// Pairs with registerBaseActivityReceiver in onCreate, and runs before super.onDestroy so
		// the receiver is gone before the activity is torn down.
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first because the listeners, adapters, alerts and async tasks below all use m_ctx as
		// their context.
		m_ctx=this;
		
		registerBaseActivityReceiver();
		
		//ir buscar os parametros recebidos	
		Bundle bParams = getIntent().getExtras();
		// Expects the extras built by GetBaseIntent under the same keys; Cliente must be non-null,
		// since its Codigo and Descricao are read here and its Codigo is sent to the server.
		m_utilizador = (Utilizador) bParams.getSerializable("Utilizador");
		m_vendedor=bParams.getString("Vendedor");
		m_Tipo=bParams.getString("Tipo");
		m_Cliente=(RegistoTabela_OL) bParams.getSerializable("Cliente");
		m_listaTipoMov=bParams.getString("ListaTipoMov");
		
		setTitle("Editar Documento (Online)");
		//verificar se é smartphone ou tablet
		bigscr=Funcoes.IsBigDisplay(this);
				
		// A big display gets the tablet layout and passes 0 as the Esel item layout; otherwise the
		// phone layout with eselcustomitem_15 is used. The adapter repeats the same choice for its
		// row layouts through bigscr.
		if (bigscr){
			esel_item_layout=0;
			setContentView(R.layout.frmrecolha_ol_doccli_editar_tab); 	
		}
		else{
			esel_item_layout=R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolha_ol_doccli_editar); 	
		}
		
		//cliente
		butCliente=(Button) findViewById(R.id.frmrecolha_ol_doccli_editar_butCliente);
		// The tag holds the customer object itself; the menu actions read the customer back from
		// this tag rather than from m_Cliente, so a customer chosen in onActivityResult is the one
		// passed on.
		butCliente.setTag(m_Cliente);
		butCliente.setText(m_Cliente.Codigo + " - " + m_Cliente.Descricao);
		// Customer and movement type are shown but locked, because this screen edits a document
		// that already has both.
		butCliente.setEnabled(false);
		
		//eselTipoMov
		eselTipoMov=(Esel) findViewById(R.id.frmrecolha_ol_doccli_editar_eselTipoMov);
		// The type list is one string split with the MainMod field and record separators; SetChave
		// preselects m_Tipo, and GetChave later passes that key to the insert screen.
		eselTipoMov.SetLista(m_listaTipoMov,MainMod.Esel_SepField,MainMod.Esel_SepReg,esel_item_layout);
		eselTipoMov.SetChave(m_Tipo);
		eselTipoMov.setEnabled(false);
		
		//lista
		m_listview=(ListView) findViewById(R.id.frmrecolha_ol_doccli_editar_lvwDocumentos);
		
		//define os header
		TextView txtCabEstacao=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabEstacao);
		// Column headers come from configurable names in MainMod rather than fixed text, matching
		// the row fields that getView fills.
		txtCabEstacao.setText(MainMod.EMP_NomeEstacao);
		
		TextView txtCabSexo=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabSexo);
		txtCabSexo.setText(MainMod.EMP_NomeSexo);
		
		TextView txtCabReferencia=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabReferencia);
		txtCabReferencia.setText(MainMod.EMP_NomeReferencia);
		
		TextView txtCabModelo=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabModelo);
		txtCabModelo.setText(MainMod.EMP_NomeModelo);
		
		TextView txtCabCor=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabCor);
		txtCabCor.setText(MainMod.EMP_NomeCor);
		
		TextView txtCabTamanho=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabTamanho);
		txtCabTamanho.setText(MainMod.EMP_NomeTamanho);
		
		TextView txtCabComprimento=(TextView) findViewById(R.id.frmrecolha_ol_doccli_editar_cabComprimento);
		txtCabComprimento.setText(MainMod.EMP_NomeComprimento);
		

		
		//Permite detetar que item está em evidência para poder fazer o "remove"
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
		    // position indexes m_tabela directly; this works because LoadLinhas hands the same
		    // list object to the adapter, so list rows and m_tabela entries line up one to one.
		    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) { 
		    	//guarda numregisto seleccionado
		    	m_lastLinhaProdutoSelected=m_tabela.get(position);
		    }
		    });
		
		//evento que cria dinamicamente o menu sob contexto
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

			// A long press also records the row, so the menu actions always act on the pressed
			// line. The built menu is shown through ContextMenuDialog, and its choice is routed
			// back into onContextItemSelected.
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				//identificar a linha seleccionada
				final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				m_lastLinhaProdutoSelected=m_tabela.get(position);
				
				//criar dinamicamente o menu de contexto
				ContextMenu contextMenu=CriaMenuContexto(menu, v, menuInfo);
				
				ContextMenuDialog contextMenuDialog=new ContextMenuDialog(m_ctx,"Opções diversas");
				contextMenuDialog.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					
					public void onMenu(MenuItem item) {
						frmRecolha_OL_DocCli_Editar.this.onContextItemSelected(item);
					}
				});
				contextMenuDialog.PrepareDialog(contextMenu);
		   }
		   });
		
		//popular a listview
		new GetData_OL_RecolhaDocCli_Editar().execute();
		
		
		
		
		
		
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Replaced wholesale by each LoadLinhas run, and it is the same list the adapter shows.
	 */
	ArrayList<LinhaProduto> m_tabela;
	
	/**
	 * Target of the edit, continue and delete actions. After a reload it still refers to an object
	 * from the previous list until the user clicks or long-presses again.
	 */
	LinhaProduto m_lastLinhaProdutoSelected;
	
	ListView m_listview;
	private LinhaProdutoAdapter m_adapter;
	
	/**
	 * Shared by both SOAP tasks: written on the worker thread and read in onPostExecute to build
	 * the error alert; an empty value means no error text.
	 */
	String lastErrorMsg="";
	Button butCliente;
	Esel eselTipoMov;
	
	/**
	 * Document type key, sent to the server as "tipo" and preselected in eselTipoMov.
	 */
	String m_Tipo="";
	Context m_ctx;
	boolean bigscr;
	
	RegistoTabela_OL m_Cliente;
	Utilizador m_utilizador;
	String m_vendedor;
	
	/**
	 * Menu item ids, compared in onContextItemSelected; they double as the order values passed to
	 * menu.add.
	 */
	static private int mnuEditar=10;
	static private int mnuEliminar=20;
	static private int mnuContinuarAdicionar=30;
	
	private int esel_item_layout;
	
	Button butAdicionar;
	
	String m_listaTipoMov="";
	
	/**
	 * Builds the intent this activity expects; the key names must match those read in onCreate.
	 * ListaTipoMov is put with putSerializable, yet getString in onCreate still reads it back
	 * because the stored value is a String.
	 */
	public static Intent GetBaseIntent(Context ctx,Utilizador utilizador,String vendedor,String tipo,RegistoTabela_OL cliente,String listaTipoMov){
		//cria o objecto Intent e passar os parametros "por bagagem"
		Intent intent = new Intent(ctx, frmRecolha_OL_DocCli_Editar.class);
		Bundle bParams=new Bundle();
		bParams.putSerializable("Utilizador", utilizador);
		bParams.putString("Vendedor",vendedor);
		bParams.putString("Tipo",tipo);
		bParams.putSerializable("Cliente", cliente);
		bParams.putSerializable("ListaTipoMov", listaTipoMov);
		intent.putExtras(bParams);
		return intent;
	}
	
	
	private ContextMenu CriaMenuContexto(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Opções diversas");
		// The third argument sets display order, so the menu shows Editar (10), Eliminar (20),
		// Continuar (30) even though Continuar is added first.
		menu.add(0, mnuContinuarAdicionar, 30, "Continuar Documento");
		menu.add(0, mnuEditar, 10, "Editar Registo");
		menu.add(0, mnuEliminar, 20, "Eliminar Registo");
		
		
		return menu;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A search result replaces the customer on the button and its tag, but not m_Cliente,
		// which GetData still sends to the server.
		if ((requestCode==MainMod.FRMPESQUISA_OL) && (resultCode==Activity.RESULT_OK) && (data!= null)) {
			Bundle bParams=data.getExtras();
			if (bParams!=null){
				RegistoTabela_OL cliente=(RegistoTabela_OL) bParams.getSerializable("RegistoSel");
				butCliente.setTag(cliente);
				butCliente.setText(cliente.Codigo + " - " + cliente.Descricao);
			}
        }
		// Returning from the insert screen reloads the whole document whatever the resultCode, so
		// a cancelled edit also refreshes the list.
		if ((requestCode==MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR) || (requestCode==MainMod.FRMRECOLHA_OL_DOCCLIEDITAR)) {
			
			
			new GetData_OL_RecolhaDocCli_Editar().execute();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
			
		if (item.getItemId()==mnuEditar){
			RegistoTabela_OL cliente=(RegistoTabela_OL) butCliente.getTag();
			// Mode "A" opens the insert screen on the selected line; the salesperson is taken from
			// that line, not from m_vendedor.
			startActivityForResult(frmRecolha_OL_DocCli_Ins.GetBaseIntent(m_ctx,"A",m_lastLinhaProdutoSelected,m_utilizador,
					m_lastLinhaProdutoSelected.Vendedor,eselTipoMov.GetChave(),cliente), MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR);	
		}
		else if (item.getItemId()==mnuContinuarAdicionar){
			RegistoTabela_OL cliente=(RegistoTabela_OL) butCliente.getTag();
			// Mode "N" opens an empty insert for the same customer and type; it still reads
			// Vendedor from the selected line, so a line must have been pressed first, which the
			// long press guarantees.
			startActivityForResult(frmRecolha_OL_DocCli_Ins.GetBaseIntent(m_ctx,"N",null,m_utilizador,
					m_lastLinhaProdutoSelected.Vendedor,eselTipoMov.GetChave(),cliente), MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR);	
		}
		else if (item.getItemId()==mnuEliminar){
			Alert msg = new Alert(m_ctx);
	    	msg.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do produto selecionado?","Sim", "Não");
	    	
			msg.setOnRetAlertListener(new Alert.RetAlertListener() {
	    		public void RetAlert(Context ctx,int resposta, String titulo, String msg, String botao) {
	    			// Only answer 1 starts the deletion; any other answer leaves the document
	    			// unchanged.
	    			if (resposta==1){
	    				new AUtil_OL_RecolhaDocCli_DelLin().execute(new LinhaProduto[]{m_lastLinhaProdutoSelected});
	    			}
	    		}
	    	});
		}
		
		// Handled items still fall through to the base implementation, whose result is returned.
		return super.onContextItemSelected(item);
	}
	

	
	/**
	 * Reads the downloaded lines off the UI thread into its own list, then publishes them on the
	 * UI thread in onPostExecute, so m_tabela and the adapter change together.
	 */
	private class LoadLinhas extends AsyncTask<String, Void, String>{
		private ArrayList<LinhaProduto> tabela;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			LoadTabela();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
	
			m_tabela=tabela;
			m_adapter= new LinhaProdutoAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			// Recomputes the ListView height from its rows after each new adapter, so the list
			// grows with the number of lines.
			MainMod.setListViewHeightBasedOnChildren(m_listview);
			
			// An empty document closes the screen; for example, deleting the last line reloads
			// zero rows and the activity finishes. A failure to open the file also ends here,
			// because tabela is created before the database is opened.
			if (m_tabela.size()==0) finish();
	    }
	
		private void LoadTabela(){
			DB_Transf dbTransf = null;
			Cursor cRegistos = null;
			try {
				// Created before anything that can throw, so onPostExecute never receives a null
				// list; if a later row fails, the rows read before it are kept.
				tabela=new ArrayList<LinhaProduto>();
				dbTransf = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
		        dbTransf.open();
		        
		        // NumRegisto order decides the row positions that clicks and the adapter index
		        // into.
		        String strSQL="Select * from Linhas   order by NumRegisto ";
		        cRegistos = dbTransf.Database().rawQuery(strSQL, null);
		    	
		        if (cRegistos!=null){
		        	// An empty table skips the loop, leaving tabela empty.
		        	if (cRegistos.getCount()>0){
		        		cRegistos.moveToFirst();
		        		
		        		do{
		        			LinhaProduto linha = new LinhaProduto();
		        			
		        			// Columns are looked up by name on each row; a column missing from the
		        			// downloaded file throws, which the catch below absorbs. The IvaTabela
		        			// and IvaTaxa columns fill IvaTabVenda and IvaTaxaVenda.
		        			linha.Identifica=cRegistos.getString(cRegistos.getColumnIndex("Identifica"));
		        			
		        			linha.Codigo=cRegistos.getString(cRegistos.getColumnIndex("Codigo"));
		        			linha.Descricao=cRegistos.getString(cRegistos.getColumnIndex("Descricao"));
		        			linha.Armazem=cRegistos.getString(cRegistos.getColumnIndex("Armazem"));
		        			linha.Localizacao=cRegistos.getString(cRegistos.getColumnIndex("Localizacao"));
		        			linha.Lote=cRegistos.getString(cRegistos.getColumnIndex("Lote"));
		        			linha.Estacao=cRegistos.getString(cRegistos.getColumnIndex("Estacao"));
		        			linha.Sexo=cRegistos.getString(cRegistos.getColumnIndex("Sexo"));
		        			linha.Referencia=cRegistos.getString(cRegistos.getColumnIndex("Referencia"));
		        			linha.Modelo=cRegistos.getString(cRegistos.getColumnIndex("Modelo"));
		        			linha.Cor=cRegistos.getString(cRegistos.getColumnIndex("Cor"));
		        			linha.Tamanho=cRegistos.getString(cRegistos.getColumnIndex("Tamanho"));
		        			linha.Comprimento=cRegistos.getString(cRegistos.getColumnIndex("Comprimento"));
		        			
		        			linha.Fornecedor=cRegistos.getString(cRegistos.getColumnIndex("Fornecedor"));
		        			
		        			linha.Preco=cRegistos.getDouble(cRegistos.getColumnIndex("Preco"));
		        			linha.Quantidade=cRegistos.getDouble(cRegistos.getColumnIndex("Quantidade"));
		        			linha.Desconto1=cRegistos.getDouble(cRegistos.getColumnIndex("Desconto1"));
		        			linha.Desconto2=cRegistos.getDouble(cRegistos.getColumnIndex("Desconto2"));
		        			linha.Desconto3=cRegistos.getDouble(cRegistos.getColumnIndex("Desconto3"));
		        			linha.PVPAplicado=cRegistos.getString(cRegistos.getColumnIndex("PVPAplicado"));
		        			
		        			
		        			linha.IvaTabVenda=cRegistos.getString(cRegistos.getColumnIndex("IvaTabela"));
		        			linha.IvaTaxaVenda=cRegistos.getDouble(cRegistos.getColumnIndex("IvaTaxa"));
		        					        			
		        			linha.UnidadeVenda=cRegistos.getString(cRegistos.getColumnIndex("UnidadeVenda"));
		        			
		        			linha.Observacoes=cRegistos.getString(cRegistos.getColumnIndex("Observacoes"));
		        			
		        			linha.Vendedor=cRegistos.getString(cRegistos.getColumnIndex("Vendedor"));

		        			linha.NumRegistoMP=cRegistos.getInt(cRegistos.getColumnIndex("NumRegistoMP"));
		        			linha.SAFT_SerialNumber=cRegistos.getString(cRegistos.getColumnIndex("SAFT_SerialNumber"));
		        		
		        			
		        			tabela.add(linha);
		        		}while (cRegistos.moveToNext());	
		        	}
		        }
		        
			} catch (Exception e) {
				// Errors are only printed; the caller learns nothing except through the rows that
				// were loaded.
				e.printStackTrace();
			} finally {
				// Cursor and database are closed on every path, including after an exception.
				if (cRegistos!=null) cRegistos.close();
				if (dbTransf!=null) dbTransf.close();
			}
			
			
		}
	}
	
	
	//adaptador de dados
	public class LinhaProdutoAdapter extends BaseAdapter {
    
		/**
		 * Holds the same list object as m_tabela, which is what lets the click handlers index
		 * m_tabela by adapter position.
		 */
		private ArrayList<LinhaProduto> elements;
        private Context context;
 
        public LinhaProdutoAdapter(Context ctx, ArrayList<LinhaProduto> elements) {
            this.elements = elements;
            this.context = ctx;
        }
 
        public int getCount() {
            return elements.size();
        }
 
        public Object getItem(int position) {
            return elements.get(position);
        }
 
        public long getItemId(int i) {
            // The id is simply the position; rows carry no stable id across reloads.
            return i;
        }
 
        public void Remove(int position){
        	notifyDataSetChanged();
        }
                
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	LayoutInflater l=(LayoutInflater) this.context.getSystemService(
                                                 Context.LAYOUT_INFLATER_SERVICE);
        	
        	LinhaProduto s=elements.get(position);
            // Recycled views keep whatever text and gravity they had, so every field below is
            // written on each call, and both lot branches set gravity so a reused row does not
            // keep another line's alignment.
            View v=convertView;//para poupar memória, para não inflar sempre e poder
        	//contruir uma linha de altura variável, consoante o conteúdo
        	if (v==null){
        		if (bigscr){
                	v=l.inflate(R.layout.frmrecolha_ol_editar_row_tab, null);
                } 
                else{
                	v=l.inflate(R.layout.frmrecolha_ol_editar_row, null);
                }
        	}
        	
        	TextView txtProduto=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtProduto);
        	txtProduto.setText(s.Codigo);
        	
        	TextView txtDescricao=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtDescricao);
        	txtDescricao.setText(s.Descricao);
        	
        	TextView txtArmazem=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtArmazem);
        	txtArmazem.setText(s.Armazem);
        	
        	TextView txtLocalizacao=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtLocalizacao);
        	txtLocalizacao.setText(s.Localizacao);
        	
        	TextView txtEstacao=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtEstacao);
        	txtEstacao.setText(s.Estacao);
        	
        	TextView txtSexo=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtSexo);
        	txtSexo.setText(s.Sexo);
        	
        	TextView txtReferencia=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtReferencia);
        	txtReferencia.setText(s.Referencia);
        	
        	TextView txtModelo=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtModelo);
        	txtModelo.setText(s.Modelo);
        	
        	TextView txtCor=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtCor);
        	txtCor.setText(s.Cor);

        	TextView txtTamanho=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtTamanho);
        	txtTamanho.setText(s.Tamanho);
        	
        	TextView txtComprimento=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtComprimento);
        	txtComprimento.setText(s.Comprimento);
        	
        	TextView txtLote=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtLote);
        	txtLote.setText(s.Lote);
        	
        	TextView txtQuantidade=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtQuantidade);
        	// Quantity and price use decimal places from the configuration, while the three
        	// discounts always show 2.
        	txtQuantidade.setText(Funcoes.FDNum(s.Quantidade,MainMod.Config_CasaDecQuant));
        	
        	
        	TextView txtUniVend=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtUniVend);
        	txtUniVend.setText(s.UnidadeVenda);
        	
        	TextView txtPreco=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtPreco);
        	txtPreco.setText(Funcoes.FDNum(s.Preco,MainMod.Config_CasaDecPreco));
        	
        	TextView txtD1=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtD1);
        	txtD1.setText(Funcoes.FDNum(s.Desconto1,2));
        	
        	TextView txtD2=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtD2);
        	txtD2.setText(Funcoes.FDNum(s.Desconto2,2));
        	
        	TextView txtD3=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtD3);
        	txtD3.setText(Funcoes.FDNum(s.Desconto3,2));
        	
        	TextView txtNumSerie=(TextView) v.findViewById(R.id.frmrecolha_ol_editar_row_txtNumSerie);
        	txtNumSerie.setText(s.SAFT_SerialNumber);
        	
        	
        	
        	
        	// For a line with a lot, the Estacao, Sexo, Referencia and Modelo cells are reused as
        	// labels and values for the lot's expiry and manufacture dates, loaded by product code
        	// and lot.
        	if (s.Lote.trim().length()>0){
        		Lote lote=new Lote();
        		lote.LoadLote(m_ctx, s.Lote, s.Codigo);
        		
        		//colocu no txtEstacao a palavra Val.: para dizer data validade
        		txtEstacao.setText(" Val.:");
        		
        		//alinha à direita
        		txtEstacao.setGravity(Gravity.RIGHT);
        		
        		txtSexo.setText(Funcoes.gData(lote.DataValidade));
        		
        		txtReferencia.setText("Fab.:");
        		//alinha à direita
        		txtReferencia.setGravity(Gravity.RIGHT);
        		
        		txtModelo.setText(Funcoes.gData(lote.DataFabrico));
        	}	
        	else{
        		// Restores left alignment that a recycled lot row may have set to right.
        		txtEstacao.setGravity(Gravity.LEFT);
        		txtReferencia.setGravity(Gravity.LEFT);
        		String x="";
        		x=s.Lote;
        	}
        	
        	
        	
        	
        	
        	
        	
            return v;
        }
	}
	


	
	private class GetData_OL_RecolhaDocCli_Editar extends AsyncTask<Void, Void, Boolean> {
	    /**
	     * Created with the activity as owner; it is shown in onPreExecute and dismissed on both
	     * outcomes in onPostExecute.
	     */
	    private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli_Editar.this);
	 
	    // can use UI thread here
	    @Override
	    protected void onPreExecute() {
	       this.dialog.setMessage("Aguarde por Favor");
	       this.dialog.show();
	       super.onPreExecute();
	    }
	 
	    // automatically done on worker thread (separate from UI thread)
        @Override
	    protected Boolean doInBackground(final Void... params) {
	        boolean ret_val = false;
	        // Cleared so a message from an earlier run is not shown for this one.
	        lastErrorMsg = "";

	        
	        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_RecolhaDocCli_Editar";
		    String OPERATION_NAME = "AUtil_OL_RecolhaDocCli_Editar";
			String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ADDRESS = MainMod.WS_AUtilService_ServerAddress;
		       
			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		   
			PropertyInfo pi=new PropertyInfo();        
			// Connection settings for the server database come from MainMod; tipo, cliente and
			// utilizador below identify which document is returned.
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
	        
		    
			
			//tipo
			pi=new PropertyInfo();
			pi.setName("tipo");
			pi.setValue(m_Tipo);
			request.addProperty(pi);
			
			//cliente
			pi=new PropertyInfo();
			pi.setName("cliente");
			pi.setValue(m_Cliente.Codigo);
			request.addProperty(pi);
			
			//utilizador
			pi=new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador.Utilizador);
			request.addProperty(pi);
			
	     
	        
	        // This is a process-wide system property, so it also applies to other HTTP use in the
	        // app, and it is set again before each call.
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        // Standard ksoap2 setting for a .NET-style SOAP 1.1 service.
	        envelope.dotNet = true;
	        
	        envelope.setOutputSoapObject(request);
	        
	        // The timeout is in milliseconds: 600000 ms is 10 minutes before the call gives up.
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
	      
	        
	       try {
	    	    
	    	    androidHttpTransport.call(SOAP_ACTION, envelope);
			    	
			    String rets=envelope.getResponse().toString();

			    // A reply starting with "exp_", in any case, is treated as a server-side error
			    // text and is shown to the user rather than decoded.
			    if (rets.toLowerCase().startsWith("exp_")) {
			    	lastErrorMsg=rets;
			    	return false;
			    }
			    else ret_val=true;
        	    
			    //converte base64 para byte array
				byte[] b=Base64.decode(rets);
				
				FileOutputStream fos=null;
				
				try{
					File f;
					
					// Writes into the app's databases folder under the name DB_Online_Transf, the
					// same name DB_Transf opens in LoadLinhas, truncating any earlier copy.
					f=new File("//data/data/"+m_ctx.getPackageName()+"/databases/" + MainMod.DB_Online_Transf);
					
					fos = new FileOutputStream(f);
					fos.write(b);//escreve byte array no ficheiro
					fos.close();
					
				} catch (	Exception e) {
					// A failed write turns the whole run into a failure even though the download
					// succeeded.
					ret_val=false;
					lastErrorMsg=e.getMessage();
				} finally {
					// The second close covers the case where write throws before the first close
					// runs.
					if (fos!=null) try { fos.close(); } catch (Exception ex) {}
				}
				
			} catch (ConnectException e) {
				// A refused connection gets a fixed hint about the server settings; other
				// exceptions pass their own message on.
				ret_val=false;
				lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
	        	ret_val=false;
		        lastErrorMsg=e.getMessage();
			}  
			
			
	        
			return ret_val;
            
    }
	    
	    
        @Override
	    protected void onPostExecute(final Boolean success) {
	        
            // On success the dialog is dismissed while LoadLinhas starts; on failure the alert's
            // dismissal closes the screen, since there is nothing to edit.
            if (success) {
	        	//lança asynctask que popula tabela
				new LoadLinhas().execute();
		       	this.dialog.dismiss();
	        } else {
	        	this.dialog.dismiss();
	        	VibraSounds.Play_Fail(m_ctx);
	        	Alert msg = new Alert(m_ctx);
		    	msg.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
		    	
		    	msg.setOnRetAlertListener(new Alert.RetAlertListener() {
		    		public void RetAlert(Context ctx,int resposta, String titulo, String msg, String botao) {
		    			finish();
		    		}
		    	});
	        }
            super.onPostExecute(success);
	    }
	}
	
	
	private class AUtil_OL_RecolhaDocCli_DelLin extends AsyncTask<LinhaProduto, Void, Boolean> {
	    /**
	     * Deletes one document line on the server, then reloads the document through
	     * GetData_OL_RecolhaDocCli_Editar.
	     */
	    private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli_Editar.this);
	 
	    @Override
	    protected void onPreExecute() {
	       this.dialog.setMessage("Aguarde por Favor");
	       this.dialog.show();
	       super.onPreExecute();
	    }
	 
	    @Override
	    protected Boolean doInBackground(final LinhaProduto... params) {
	        boolean ret_val = false;
	        lastErrorMsg = "";
	        
	        // Only the first argument is used; the caller always passes exactly the selected line.
	        LinhaProduto linha=params[0];
	        
	        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_RecolhaDocCli_DelLin";
		    String OPERATION_NAME = "AUtil_OL_RecolhaDocCli_DelLin";
			String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ADDRESS = MainMod.WS_AUtilService_ServerAddress;
		       

			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		   
			PropertyInfo pi=new PropertyInfo();        
			pi.setName("pp");
			pi.setValue(451263);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
	        
			
			pi=new PropertyInfo();        
			pi.setName("sl");
			// Besides the usual database settings, this call also sends the three LIC values from
			// MainMod.
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			
			pi=new PropertyInfo();        
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);
			
		    
			//utilizador
			pi=new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador.Utilizador);
			request.addProperty(pi);
			
			//identifica
			pi=new PropertyInfo();
			pi.setName("identifica");
			// Identifica, read from the Linhas table, tells the server which line to delete.
			pi.setValue(linha.Identifica);
			request.addProperty(pi);
			
			
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        
	        envelope.setOutputSoapObject(request);
	        
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
	      
	        
	       try {
	    	    
	        	androidHttpTransport.call(SOAP_ACTION, envelope);
			    		        	    
		        String rets=envelope.getResponse().toString();
		        
	        	// An "exp_" reply leaves ret_val false and keeps the server text for the alert;
	        	// any other reply counts as success without reading it further.
	        	if (rets.toLowerCase().startsWith("exp_")) {
	        		lastErrorMsg=rets;
	        	}
	        	else ret_val=true;
 
	        	
			} catch (ConnectException e) {
				ret_val=false;
				lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
	        	ret_val=false;
		        lastErrorMsg=e.getMessage();
			}  
			
			
	        
			return ret_val;
            
    }
	    
	    
        @Override
	    protected void onPostExecute(final Boolean success) {
	        
            // Success downloads and relists the whole document, so the list shows the server's
            // state; if that was the last line, LoadLinhas closes the screen.
            if (success) {
	        	//lança asynctask que popula tabela
	    		new GetData_OL_RecolhaDocCli_Editar().execute();
		       	this.dialog.dismiss();
	        } else {
	        	this.dialog.dismiss();
	        	VibraSounds.Play_Fail(m_ctx);
	        	Alert msg = new Alert(m_ctx);
		    	msg.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
		    	
		    	msg.setOnRetAlertListener(new Alert.RetAlertListener() {
		    		public void RetAlert(Context ctx,int resposta, String titulo, String msg, String botao) {
		    			finish();
		    		}
		    	});
	        }
            super.onPostExecute(success);
	    }
	}
	
}
