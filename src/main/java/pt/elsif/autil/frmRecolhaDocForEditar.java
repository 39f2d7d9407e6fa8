/*
 * Shows and edits the lines of one supplier document, meaning the DocFor rows that share a
 * movement type and supplier code. They are split by whether they were already sent (Enviado 1 or
 * 0). GetBaseIntent packs the document, user and sent flag; onCreate unpacks them, picks phone or
 * tablet layouts, fills the movement-type selector according to the supplier's type, wires the
 * listeners and starts LoadTabela. LoadTabela reads the rows on a worker thread and then binds
 * them on the UI thread through TabelaAdapter. m_doc's Tipo and Fornecedor are the shared key for
 * every reload and bulk update, and m_lastRegistoSelected carries the row picked in the list to
 * the edit and delete actions.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmRecolhaDocForEditar extends Activity {

	/**
	 * Holds the activity itself so the anonymous listeners and inner classes have a Context to
	 * pass on.
	 */
	Context m_ctx;	
	Utilizador m_utilizador;
	private TabelaAdapter m_adapter;
	/**
	 * Chooses whether LoadTabela lists rows with Enviado=1 (true) or Enviado=0 (false).
	 */
	private boolean m_verenviados = false;		//Cálculo realizado na form anterior	
	//Variaves Diversas
	int 	 esel_item_layout;
	/**
	 * Ids of the two context menu entries (Menu.FIRST and Menu.FIRST+1), matched again in
	 * onContextItemSelected.
	 */
	private static int mnuEditar = Menu.FIRST+0, mnuEliminar = Menu.FIRST+1;
	/**
	 * Also read by TabelaAdapter.getView to choose the row layout that matches the screen layout.
	 */
	boolean bigscr;
	/**
	 * Its Tipo and Fornecedor are the WHERE key for loads and bulk updates and are overwritten
	 * when the user changes either one.
	 */
	DocFor m_doc;
	Fornecedor m_fornecedor;	
	CarregaEsel ceselTipoMov;
	/**
	 * Set by a plain item click or when the context menu is built; read by the edit and delete
	 * actions.
	 */
	Registo m_lastRegistoSelected;
	/**
	 * Replaced by each finished LoadTabela; the adapter holds this same list, so removing from it
	 * and calling notifyDataSetChanged updates the screen.
	 */
	ArrayList<Registo> m_tabela;
	Esel   m_eselTipoMov;
	ListView   m_lvwTabela;
	Button	   m_butFornecedor;
	
	/**
	 * The keys "DocFor", "Utilizador" and "verenviados" must match the ones onCreate reads back.
	 */
	public static Intent GetBaseIntent(Context ctx,Utilizador utilizador,DocFor doc,boolean verenviados) {
		Intent intent = new Intent(ctx, frmRecolhaDocForEditar.class);
		Bundle b = new Bundle();
		b.putSerializable("DocFor", doc);
		b.putSerializable("Utilizador", utilizador);	
		b.putBoolean("verenviados", verenviados);
		intent.putExtras(b);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		//Contexto
		m_ctx = this;	
		//<-Receber dados
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Expects the extras written by GetBaseIntent.
		m_doc = (DocFor)b.getSerializable("DocFor");
		m_utilizador = (Utilizador)b.getSerializable("Utilizador");		
		m_verenviados = b.getBoolean("verenviados");
		bigscr = Funcoes.IsBigDisplay(this);
		// Big displays get the tab layout and item layout 0; other devices get the phone layout
		// with eselcustomitem_13.
		if(bigscr){
			esel_item_layout = 0;
			setContentView(R.layout.frmrecolhadocfor_editar_tab);
		}else{
			esel_item_layout = R.layout.eselcustomitem_13;
			setContentView(R.layout.frmrecolhadocfor_editar);
		}
		setTitle("Recolha de Doc. Fornecedores (Editar)");
		// The column captions for the product characteristics come from the company names kept in
		// MainMod.
		TextView lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabEstacao);
		lbl.setText(MainMod.EMP_NomeEstacao);
		lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabSexo);
		lbl.setText(MainMod.EMP_NomeSexo);
		lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabReferencia);
		lbl.setText(MainMod.EMP_NomeReferencia);
		lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabModelo);
		lbl.setText(MainMod.EMP_NomeModelo);
		lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabCor);
		lbl.setText(MainMod.EMP_NomeCor);
		lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabTamanho);
		lbl.setText(MainMod.EMP_NomeTamanho);
		lbl = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabComprimento);
		lbl.setText(MainMod.EMP_NomeComprimento);	
		//Tratar objectos efetivos no ecra
		m_eselTipoMov = (Esel) findViewById(R.id.frmrecolhadocforeditar_eselTipoMov);	
		m_lvwTabela   = (ListView)findViewById(R.id.frmrecolhadocforeditar_lvwTabela);
		m_butFornecedor  = (Button)findViewById(R.id.frmrecolhadocforeditar_butFornecedor);
		// The third argument puts the truck icon on the right side of the button.
		m_butFornecedor.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.truck_red_64,0);	
		//Eventos
		m_butFornecedor.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
				 // Asks for confirmation before opening the supplier search; its result is handled
				 // in onActivityResult under FRMFORNECEDORESPESQUISA.
				 Alert al = new Alert(m_ctx);
				 al.Show2ButtonAlert("Aten\u00E7\u00E3o!", "Pretende alterar o Fornecedor desde documento?", "Sim", "N\u00E3o").show();
				 al.setOnRetAlertListener( new Alert.RetAlertListener() {
						public void RetAlert(Context ctx, int af,
								String nmestado, String descrstado,
								String notes) {
							// Only a reply of 1 opens the search; any other reply leaves
							// everything as it is.
							if(af==1){
								Intent intent = frmFornecedoresPesquisa.GetBaseIntent(m_ctx);
								startActivityForResult(intent, MainMod.FRMFORNECEDORESPESQUISA);
							}	
						}						 
				 });		
	         }
	    });
		//Load Dados Diversos
		m_fornecedor = new Fornecedor(m_ctx, m_doc.Fornecedor);		
		//Carregar Eseis
		 String add = "";
		 // For example, TipoFor "C" allows AfectaFor C+, D+, S+, S- and NA, while any other value
		 // allows only S+, S- and NA.
		 if(m_fornecedor.TipoFor.equals("C")){
			 add = " and (AfectaFor='C+' or AfectaFor='D+' or AfectaFor='S+' or AfectaFor='S-' or AfectaFor='NA') ";
		 }else{
			 add = " and (AfectaFor='S+' or AfectaFor='S-' or AfectaFor='NA') ";
		 }
   	     // Only types of module 'FF' are listed, keyed by Codigo and shown by Descricao, in
   	     // description order.
   	     ceselTipoMov = new CarregaEsel(m_ctx,m_eselTipoMov,
					 				    "Select Codigo,Descricao,Modulo,AfectaFor,AfectaStk from TabTipoMov Where Modulo='FF' " + add +  " Order by Descricao ",
					 				    "Codigo","Descricao","[]","",esel_item_layout);	   	 
   		 // Preselects the document's current type so the selector starts on it.
   		 ceselTipoMov.Load_e_Seleciona(m_doc.Tipo);
		// The tag keeps the supplier on display; onActivityResult reads it back as the old code
		// for its UPDATE.
		m_butFornecedor.setTag(m_fornecedor);
		m_butFornecedor.setText(m_fornecedor.Codigo + " - " + m_fornecedor.Descricao);		
		m_eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener() {
			public void onSelClick() {
				// Reacts only when the chosen key differs from the current type, so reselecting
				// the same type does nothing.
				if(!m_doc.Tipo.equals(m_eselTipoMov.GetChave())){					
					 Alert al = new Alert(m_ctx);
					 al.Show2ButtonAlert("Aten\u00E7\u00E3o!", "Confirma a altera\u00E7\u00E3o do Tipo de Movimento ?", "Sim", "N\u00E3o").show();
					 al.setOnRetAlertListener( new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int af,
									String nmestado, String descrstado,
									String notes) {
								if(af==1){
					    			DB_Empresa dbempresa2 = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);				 
				  		            dbempresa2.open();				            			             
				  		            // Moves every row of this supplier from the old type to the
				  		            // new one and resets Enviado to 0. Rows changed here are no
				  		            // longer listed by a later reload when m_verenviados is true.
				  		            dbempresa2.Database().execSQL("Update DocFor Set Enviado=0, Tipo=? Where Fornecedor=? and Tipo=?",
				  		            		new Object[]{m_eselTipoMov.GetChave(), m_doc.Fornecedor, m_doc.Tipo});
				  		            dbempresa2.close();
				  		            // Updated only after the UPDATE, because the statement uses
				  		            // m_doc.Tipo as the old type in its WHERE.
				  		            m_doc.Tipo = m_eselTipoMov.GetChave();
								}else{
									// On refusal the selector goes back to the stored type,
									// keeping screen and database in step.
									m_eselTipoMov.SetChave(m_doc.Tipo);
								}
							}						 
					 });					
				}														
			}
		});
		m_lvwTabela.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent,View view,int pos, long id) {
				  // A plain click only records the row; the actions come from the context menu.
				  m_lastRegistoSelected = m_tabela.get(pos);
			  }
		});
		//Menu Editar
		m_lvwTabela.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int pos = info.position;
				// Recorded before the menu is shown so the later callback acts on the row that was
				// long-pressed.
				m_lastRegistoSelected = m_tabela.get(pos);
				
		        menu.setHeaderTitle("Op\u00E7\u00F5es diversas");				
		    	menu.add(0, mnuEditar, 1, "Editar Lan\u00E7amento");
		    	menu.add(0, mnuEliminar, 2, "Eliminar Lan\u00E7amento");
		    	// The built menu is handed to ContextMenuDialog for display, and its choice is
		    	// routed back to onContextItemSelected.
		    	ContextMenuDialog cm = new ContextMenuDialog(m_ctx,"Op\u00E7\u00F5es diversas");		    	 
		    	cm.setonMenuListener( new ContextMenuDialog.onMenuSel() {
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
					}
				});
		    	cm.PrepareDialog(menu);
			}
		});
	   //LOAD DADOS
	   LoadTabela L = new LoadTabela();
	   L.execute(m_doc.Tipo,m_doc.Fornecedor);
		super.onCreate(savedInstanceState);		
	}
	
	
	/**
	 * Edit opens frmRecolhaDocFor_Ins in mode "A" for the selected NumRegisto with the current
	 * type and supplier; a RESULT_OK reply triggers a reload. Delete asks for confirmation and
	 * then removes the row from the database, the list and the adapter.
	 */
	public boolean onContextItemSelected(MenuItem item) {
	      if(item.getItemId()==mnuEditar) {	  	
	    	 Intent it = frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx, "A", m_lastRegistoSelected.NumRegisto, m_utilizador, MainMod.Vendedor, m_eselTipoMov.GetChave(), m_fornecedor);
			 startActivityForResult(it,MainMod.FRMRECOLHADOCFORADICIONAR);
	      }else if (item.getItemId()==mnuEliminar){
	    	 	    	
				 Alert al = new Alert(m_ctx);
				 al.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a elimina\u00E7\u00E3o do lan\u00E7amento selecionado?", "Sim", "N\u00E3o");
				 al.setOnRetAlertListener( new Alert.RetAlertListener() {
						public void RetAlert(Context ctx, int af,
								String nmestado, String descrstado,
								String notes) {
							if(af==1){	
						 		//Delete bd
				    			DB_Empresa dbempresa2 = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				    			dbempresa2.open();
				    			// Deletes the single DocFor row by its NumRegisto.
				    			dbempresa2.ExecSQL("delete from docfor where Numregisto=" + m_lastRegistoSelected.NumRegisto);
				    			dbempresa2.close();    
				    			// ArrayList.remove(Object) uses equals; Registo keeps Object's
				    			// identity equals, so exactly the selected instance is removed.
				    			m_tabela.remove(m_lastRegistoSelected);
				    			m_adapter.notifyDataSetChanged();					
							}
						}						
				 });

	      }
	      // Both branches fall through to the superclass result.
	      return super.onContextItemSelected(item);
	}
	
//==============================================================================>

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  if (requestCode==MainMod.FRMRECOLHADOCFORADICIONAR){
		      if (resultCode==Activity.RESULT_OK){
					// After a confirmed edit, reloads with the current m_doc type and supplier so
					// the changed line shows.
					LoadTabela L = new LoadTabela();
					L.execute(m_doc.Tipo,m_doc.Fornecedor);		    	  
		      }
		  }
		  if (requestCode==MainMod.FRMFORNECEDORESPESQUISA){
			  if (resultCode==Activity.RESULT_OK ){
				    //->Receber dados( Se Activo )
				    if(data!=null){ 
						Bundle b = data.getExtras();
					    if(b!=null){
					    	// The old supplier must be read from the tag before setTag replaces it
					    	// with the new one.
					    	Fornecedor sbk = (Fornecedor)m_butFornecedor.getTag();
					    	Fornecedor sgu = (Fornecedor)b.getSerializable("FornecedorSel");
					    	m_butFornecedor.setTag(sgu);
							m_butFornecedor.setText(sgu.Codigo + " - " + sgu.Descricao);
							// The working supplier is reloaded from the database by code rather
							// than reusing the object returned by the search.
							m_fornecedor = new Fornecedor(m_ctx, sgu.Codigo);
							m_doc.Fornecedor = sgu.Codigo;
							m_doc.NomeFornecedor = sgu.Descricao;
							//Mudar em BD
							DB_Empresa bdemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
							bdemp.open();
							// Moves every row of the old supplier and the current type to the new
							// supplier, with Enviado reset to 0; the parameter order is new code,
							// old code, type.
							bdemp.Database().execSQL("Update DocFor Set Enviado=0, Fornecedor=? Where Fornecedor=? and Tipo=?",
									new Object[]{sgu.Codigo, sbk.Codigo, m_doc.Tipo});
							bdemp.close();		
					    }
					}
				}
		  }
		  super.onActivityResult(requestCode, resultCode, data);			
	}	

	
//==============================================================================>
 
    //CUSTOM ADAPTER
    public class TabelaAdapter extends BaseAdapter  {

      /**
       * Same list reference as m_tabela, so changes made to m_tabela are visible here.
       */
      private ArrayList<Registo> elements;
      private Context context;

      public TabelaAdapter(Context context, ArrayList<Registo> elements)
      {
    	super();
        this.elements = elements;
        this.context = context;
      }

      public int getCount()
      {
        return elements.size();
      }

      public Object getItem(int position)
      {
        return elements.get(position);
      }

      public long getItemId(int position)
      {
        // The row id is simply its position.
        return position;
      }
      
      //Remove Item
      public void Remove(int position){
    	  notifyDataSetChanged();
      } 
      
      /**
       * Inflates a row only when no recycled view is given, choosing the layout by bigscr, then
       * sets every field on each call so recycled rows show no stale text.
       */
      public View getView(int position, View view, ViewGroup parent)
      {
        Registo registo = elements.get(position);
        if (view == null)
        {
          LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          if(bigscr){      	  	
            	  view = vi.inflate(R.layout.frmrecolhadocfor_editar_row_tab, null);
              }else{	
            	  view = vi.inflate(R.layout.frmrecolhadocfor_editar_row, null);
            } 
        }
        //Carregar Normal
      	 TextView txtProduto = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtProduto);
      	 txtProduto.setText(registo.Produto);
         TextView txtDescricao = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtDescricao);
      	 txtDescricao.setText(registo.Descricao);       	 
      	 TextView txtArmazem = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtArmazem);
      	 txtArmazem.setText(registo.Armazem);
      	 TextView txtLocalizacao = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtLocalizacao);
      	 txtLocalizacao.setText(registo.Localizacao);      	 
      	 TextView txtEstacao = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtEstacao);
      	 txtEstacao.setText(registo.Estacao);
      	 TextView txtSexo = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtSexo);
      	 txtSexo.setText(registo.Sexo);     
      	 TextView txtReferencia = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtReferencia);
      	 txtReferencia.setText(registo.Referencia);
      	 TextView txtModelo = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtModelo);
      	 txtModelo.setText(registo.Modelo);
      	 TextView txtCor = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtCor);
      	 txtCor.setText(registo.Cor);
      	 TextView txtTamanho = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtTamanho);
      	 txtTamanho.setText(registo.Tamanho);
      	 TextView txtComprimento = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtComprimento);
      	 txtComprimento.setText(registo.Comprimento);     	 
      	 TextView txtLote = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtLote);
      	 txtLote.setText(registo.Lote);       	  	 
      	 TextView txtQuantidade = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtQuantidade);
      	 // Quantity is formatted with the decimal places configured for quantities.
      	 txtQuantidade.setText( Funcoes.FDNum(registo.Quantidade,MainMod.Config_CasaDecQuant) );  
      	 
      	 TextView txtPreco = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtPreco);
      	 // The price is shown only when PrecoAlterado is 1; otherwise the cell reads "N/A".
      	 if(registo.PrecoAlterado==1){
      		txtPreco.setText( Funcoes.FDNum(registo.Preco,MainMod.Config_CasaDecPreco) );
      	 }else{
      		txtPreco.setText( "N/A" );
      	 }      	 
      	 
      	 TextView txtNumSerie = (TextView) view.findViewById(R.id.frmrecolhadocfor_editar_row_txtNumSerie);
      	 txtNumSerie.setText(registo.SAFT_SerialNumber);
      	 //Com lote, mostrar as datas de validade e fabrico no lugar das caracteristicas
      	 if (registo.Lote.trim().length()>0){
      		   Lote lote = new Lote();
      		   lote.LoadLote(m_ctx, registo.Lote,registo.Produto);  
      		   // A null tag means the original gravity has not been saved yet, so it is stored
      		   // once before being forced to RIGHT.
      		   if (txtEstacao.getTag()==null){
      			   txtEstacao.setTag(txtEstacao.getGravity());
      			   txtReferencia.setTag(txtReferencia.getGravity());
      		   }
          	   txtEstacao.setText(" Validade:");
          	   txtEstacao.setGravity(Gravity.RIGHT);
          	   txtSexo.setText(Funcoes.gData(lote.DataValidade));
          	   txtReferencia.setText("Fabrico:");
          	   txtReferencia.setGravity(Gravity.RIGHT);
          	   txtModelo.setText(Funcoes.gData(lote.DataFabrico));         		  	    		 
         	  	    	 
      	  }else{
      		  String teste=registo.Lote;
      		  // A recycled view that once showed a lot gets its saved gravity back; the texts were
      		  // already reset above.
      		  if (txtEstacao.getTag()!=null){
      			  txtEstacao.setGravity((Integer)txtEstacao.getTag());
      			  txtReferencia.setGravity((Integer)txtReferencia.getTag());
      		  }
      	  }
        return view;
      }
    }
  
    //==============================================================================>  
    //IMPLEMENTAR A CLASSE REGISTOS  
    private class Registo {
    	int    	NumRegisto    		= 0;
    	String 	Produto               = ""; 	
    	String 	Descricao             = "";
    	double   Quantidade           = 0d;  	   	
	       String Armazem      = "";
	       String Localizacao  = ""; 
	       String Lote         = "";
	       String Estacao      = "";
	       String Sexo         = "";	       
	       String Referencia   = "";
	       String Modelo       = "";
	       String Cor          = "";
	       String Tamanho      = "";
	       String Comprimento  = "";
	       /**
	        * Read by getView to decide whether the price is displayed.
	        */
	       int    PrecoAlterado = 0;
	       double Preco        = 0d;
	       String SAFT_SerialNumber = "";
    	  
    }
    
    //=======
    //Load Dados da Tabela
    private class LoadTabela extends AsyncTask<String, Void, String> {   
    	private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocForEditar.this);
    	private ArrayList<Registo> tabela;
        // can use UI thread here
        protected void onPreExecute() {    	
           this.dialog.setMessage("Aguarde por Favor");            
           this.dialog.show();
           super.onPreExecute();
        }
        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... args) {    	
        	// The order args[0] type and args[1] supplier must match both execute calls.
        	Load(args[0],args[1]);
        	return null;
        }
        // can use UI thread here
        protected void onPostExecute(final String result) {   
            super.onPostExecute(result);
            this.dialog.dismiss();
            //Load Adapter
            m_tabela = tabela;
            // A new adapter is built on each load instead of refreshing the old one.
            m_adapter = new TabelaAdapter(m_ctx, m_tabela);
            m_lvwTabela.setAdapter(m_adapter);
            //MUDAR O TAMANHO DA LISTAVIEW (IMPORTANTE PARA COM O SCROLLVIEW)
            MainMod.setListViewHeightBasedOnChildren(m_lvwTabela);
        }
        /**
         * Joins Produtos for the description, filters by type, supplier and the Enviado value
         * chosen by m_verenviados, and orders by NumRegisto. The product characteristics are read
         * from the columns with the C suffix.
         */
        private void Load(String tipomov, String codfornecedor){  
        	try {        		
        		//Recriar arraylist
        		tabela = new ArrayList<Registo>();  
        		
	   	    	DB_Empresa dbempresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
	   	        dbempresa.open();	  
	   	        StringBuilder sql = new StringBuilder(" Select Produtos.Descricao,docfor.* from DocFor ");
	   	        sql.append(" inner join Produtos on Produtos.Codigo=DocFor.Produto ");
	   	        if(	m_verenviados == true){
	   	        	sql.append(" Where DocFor.Tipo=? and DocFor.Fornecedor=? and DocFor.Enviado=1 ");
	   	        }else{
	   	        	sql.append(" Where DocFor.Tipo=? and DocFor.Fornecedor=? and DocFor.Enviado=0 ");
	   	        }
	   	        sql.append(" order by DocFor.NumRegisto ");
	   	     
	   	        String[] args = {tipomov, codfornecedor};
	    		//Dados diversos
	    		Cursor rs = dbempresa.Database().rawQuery(sql.toString(), args);	 		
	      	    // An empty result leaves the list empty; the do-while runs only when there is at
	      	    // least one row.
	      	    if ((rs!=null) && (rs.getCount()>0) ) {
	      	    	rs.moveToFirst();
	      	        do{       	               	        	
	      	    		Registo registo = new Registo();
	      	    		registo.NumRegisto = rs.getInt(rs.getColumnIndex("NumRegisto"));
	      	    		registo.Produto = rs.getString(rs.getColumnIndex("Produto"));
	      	    		registo.Descricao = rs.getString(rs.getColumnIndex("Descricao"));
	      	    		registo.Armazem = rs.getString(rs.getColumnIndex("Armazem"));
	      	    		registo.Localizacao = rs.getString(rs.getColumnIndex("Localizacao")); 
	      	    		registo.Lote = rs.getString(rs.getColumnIndex("LoteC"));
	      	    		registo.Estacao = rs.getString(rs.getColumnIndex("EstacaoC"));
	      	    		registo.Sexo = rs.getString(rs.getColumnIndex("SexoC"));	      	    		
	      	    		registo.Referencia = rs.getString(rs.getColumnIndex("ReferenciaC"));
	      	    		registo.Modelo = rs.getString(rs.getColumnIndex("ModeloC"));
	      	    		registo.Cor = rs.getString(rs.getColumnIndex("CorC"));
	      	    		registo.Tamanho = rs.getString(rs.getColumnIndex("TamanhoC"));
	      	    		registo.Comprimento = rs.getString(rs.getColumnIndex("ComprimentoC"));
	      	    		registo.Quantidade = rs.getDouble(rs.getColumnIndex("Quantidade"));
	      	    		registo.Preco = rs.getDouble(rs.getColumnIndex("Preco"));
	      	    		registo.PrecoAlterado = rs.getInt(rs.getColumnIndex("PrecoAlterado"));
	      	    		registo.SAFT_SerialNumber = rs.getString(rs.getColumnIndex("SAFT_SerialNumber"));
	      	    		tabela.add(registo);
	      	        }while (rs.moveToNext());
	      	    }       	
	      	    if (rs!=null) rs.close();
	      	    dbempresa.close(); 
        	}catch(Exception e){
        		e.printStackTrace();
        	}      	    
        }
    }       
    
}
