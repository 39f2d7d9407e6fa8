/*
 * Lets the user pick one product from a list loaded through a search chooser. On start it opens
 * frmProdBaseAZ with the current filters. When that screen returns a "where" fragment, a
 * background task queries the products and fills the list. The filters button sends the five
 * filter strings to frmProdBaseFiltros; an OK result replaces them and opens the chooser again.
 * Tapping a row ends the activity with RESULT_OK and the chosen Produto under "ProdutoSel". The
 * filter fields, the database name, the extra join text and m_tabela are activity state shared by
 * the click handlers, onActivityResult and the LoadProdutos task.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmProdBasePesquisa extends Activity {

	// Variaveis da frm 
	ArrayList<Produto> m_tabela;    
	/**
	 * Replaced by a new adapter after every completed load, so it always wraps the latest
	 * m_tabela.
	 */
	private ProdutosAdapter m_adapter;
	ListView m_listview ;
    Context m_ctx;
    
	ImageButton butPesquisar;
	ImageButton butFiltros;	
	
	// Varaiveis para criterio de seleccao (filtros)
	private String m_grupo 		= "";
	private String m_familia 	= "";
	private String m_subfamilia = "";
	private String m_codigo 	= "";
	private String m_descricao 	= "";
	private String m_armazem 	= "";

	private boolean mAllowMedic = false;
	/**
	 * This default applies only until onCreate reads "dbname". The value DB_EmpresaName selects
	 * DB_Empresa in LoadTabela; any other name selects DB_Transf.
	 */
	private String mDbName = MainMod.DB_EmpresaName;
	/**
	 * Raw SQL text placed right after "from Produtos". When it is not blank, the select also
	 * becomes distinct.
	 */
	private String mInnerAdic = "";
	
	/**
	 * Chooses the tablet layouts, both for the activity and for each list row.
	 */
	boolean bigscr=false;
	
	
    /**
     * The shorter overloads fill in DB_EmpresaName and an empty join text, then delegate to the
     * five-argument form.
     */
    public static Intent GetBaseIntent(Context context, String armazem, boolean allowMedic)
    {
    	return GetBaseIntent(context, armazem, allowMedic, MainMod.DB_EmpresaName);
    }
    
    public static Intent GetBaseIntent(Context context, String armazem, boolean allowMedic, String dbname)
    {
    	return GetBaseIntent(context, armazem, allowMedic, dbname, "");
    }
    
    /**
     * The four keys written here are the ones onCreate reads back.
     */
    public static Intent GetBaseIntent(Context context, String armazem, boolean allowMedic, String dbname, String innerAdic)
    {
        Intent i = new Intent(context, frmProdBasePesquisa.class);
        Bundle b = new Bundle();
        b.putString("armazem", armazem);
        b.putBoolean("allowmedic", allowMedic);
        b.putString("dbname", dbname);
        b.putString("innerAdic", innerAdic);
        i.putExtras(b);
        return i;
    }
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {

    	m_ctx = this;

    	bigscr = Funcoes.IsBigDisplay(this);
    	
    	if(bigscr==true){
    		setContentView(R.layout.frmpesquisaprodutosbase_tab);
    	}else{
    		setContentView(R.layout.frmpesquisaprodutosbase);
    	}
    	
    	
    	
    	
		this.setTitle("Pesquisa de Produtos");
		
		// getExtras is used without a null check, so the intent must carry the keys written by
		// GetBaseIntent.
		Bundle b = getIntent().getExtras();   	
    	m_armazem = b.getString("armazem");
    	mAllowMedic = b.getBoolean("allowmedic");
		mDbName = b.getString("dbname");
		mInnerAdic = b.getString("innerAdic");
		
        // ListView dos produtos
        m_listview = (ListView) findViewById (R.id.frmpesquisaprodutosbase_lvwProdutos);

        
        // Evento click no produto
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick(AdapterView<?> listary, View v, int index, long id)
        	{
            	// The item comes from ProdutosAdapter.getItem, which returns the Produto at that
            	// position in m_tabela.
            	Produto p = (Produto) listary.getItemAtPosition(index);
           
            	Intent i = new Intent();
            	Bundle b = new Bundle();
            	// The Produto goes back serialized, and the caller reads it under "ProdutoSel".
            	b.putSerializable("ProdutoSel", p);	
            	i.putExtras(b);
            	setResult(RESULT_OK, i);
            	finish();
        
        	}
		}); 
        
        butFiltros = (ImageButton)findViewById(R.id.frmpesquisaprodutosbase_butFiltros);
        butPesquisar = (ImageButton)findViewById(R.id.frmpesquisaprodutosbase_butPesqProdutos);
        
        butFiltros.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				// Chama Activiy
				Intent i = new Intent(m_ctx, frmProdBaseFiltros.class);				
				
				// Envia dados (filtros)
				Bundle b = new Bundle();
				
				// The current filters are sent so the filter screen starts from them. The
				// warehouse is not part of this set.
				b.putString("grupo", m_grupo);
				b.putString("familia", m_familia);
				b.putString("subfamilia", m_subfamilia);
				b.putString("codigo", m_codigo);
				b.putString("descricao", m_descricao);
				
				i.putExtras(b);
				startActivityForResult(i, MainMod.FRMPRODBASEPESQUISAFILTROS);
							
			}
		});
        
        butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 
				// The chooser gets the warehouse, all filters, the database name and the join
				// text. Its result arrives in onActivityResult under FRMPRODBASEAZ.
				Intent i = frmProdBaseAZ.GetBaseIntent(m_ctx, m_armazem, m_grupo, m_familia, m_subfamilia, m_codigo, m_descricao, mAllowMedic, mDbName, mInnerAdic);
				startActivityForResult(i, MainMod.FRMPRODBASEAZ);
				
			}
		});
        
        // Simula click no butao pesquisar para carregar a lista de produtos do armazem
        butPesquisar.performClick();
 
    	
        super.onCreate(savedInstanceState);
    }
	
	
    
    // Devolve resultados (filtros e seleccao AZ)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
    	// Any result other than OK, such as backing out, leaves the filters and the list as they
    	// were.
    	if (resultCode == Activity.RESULT_OK)
        {
    		// frmProdBaseFiltros
    		if (requestCode == MainMod.FRMPRODBASEPESQUISAFILTROS)
    		{
    		
    			// Actualiza dados (filtros)
    			m_grupo = data.getExtras().getString("grupo");
    			m_familia = data.getExtras().getString("familia");
    			m_subfamilia = data.getExtras().getString("subfamilia");
    			m_codigo = data.getExtras().getString("codigo");
    			m_descricao = data.getExtras().getString("descricao");
    			
    			// Simula click no botao para recarregar lista de produtos
    			butPesquisar.performClick();    		
    		}
        	//FRMPRODBASEAZ
    		if (requestCode == MainMod.FRMPRODBASEAZ && data != null)
    		{
    		
    			// A reload starts only when the chooser returned a "where" key. Each reload runs a
    			// new task that replaces m_tabela.
    			if (data.getExtras().containsKey("where"))
    			{
    				String where = data.getExtras().getString("where");
    				LoadProdutos ls1 = new LoadProdutos();
    				// The fragment is appended as-is after the fixed conditions, so it has to
    				// start with " and ".
    				ls1.execute(where);
    			}
    			     					
    		}
        }
        super.onActivityResult(requestCode, resultCode, data);

    } 
    
    
  
    
    /**
     * Shows the list it was given, one row per element. Item ids are simply the positions.
     */
    public class ProdutosAdapter extends BaseAdapter { 

        private Context c;
        private ArrayList<Produto> elements;

        public ProdutosAdapter(Context ctx, ArrayList<Produto> elements) { 
            this.elements = elements; 
            c = ctx; 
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

        /**
         * The position argument is not used; this only asks the list to redraw.
         */
        public void Remove(int Position){
        		notifyDataSetChanged();
        }
        
        public View getView(int position, View convertView, ViewGroup parent) { 

            // A recycled row is reused when one is passed in, and only its three texts are set
            // again.
            View v = convertView; 
            Produto p = elements.get(position); 

            if (v == null) { 
                LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                if(bigscr==true){
                	v = vi.inflate(R.layout.frmpesquisaprodutosbase_row_tab, null);
                }else{
                	v = vi.inflate(R.layout.frmpesquisaprodutosbase_row, null);
                }
            } 

            TextView codigo = (TextView) v.findViewById(R.id.frmpesquisaprodutosbase_row_Codigo); 
            codigo.setText(p.Codigo); 

            TextView descricao = (TextView) v.findViewById(R.id.frmpesquisaprodutosbase_row_Descricao); 
            descricao.setText(p.Descricao); 

            TextView DescricaoAgeMar = (TextView) v.findViewById(R.id.frmpesquisaprodutosbase_row_DescricaoAgeMar); 
            DescricaoAgeMar.setText(p.DescricaoAgeMar); 
            
            return v; 
        } 
    } 
    

	private class LoadProdutos extends AsyncTask<String, Void, String> 
	{
		/**
		 * The dialog is built with the activity as its context when the task object is created.
		 */
		private ProgressDialog dialog = new ProgressDialog(frmProdBasePesquisa.this);

		protected void onPreExecute()
		{
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		protected String doInBackground(String... params)
		{
			// Runs off the UI thread and fills m_tabela as a side effect. The returned result is
			// always null.
			LoadTabela(params[0]);
			return null;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			this.dialog.dismiss();
			
			// This runs back on the UI thread. If LoadTabela failed, the list shows whatever rows
			// were added before the error, possibly none.
			m_adapter = new ProdutosAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
		}


		private void LoadTabela(String where) 
		{
			try
			{    			
				// A new list is made on every run, so a reload replaces the earlier rows rather
				// than adding to them.
				m_tabela = new ArrayList<Produto>();
				DB_Empresa db_empresa = null;
				DB_Transf db_transf = null;

				if (mDbName.equals(MainMod.DB_EmpresaName))
				{
					db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
					db_empresa.open();
				}
				else
				{
					db_transf = new DB_Transf(m_ctx, mDbName);
					db_transf.open();
				}

				StringBuilder mysql = new StringBuilder();

				mysql.append("Select ");

				// The extra join can yield several rows per product, and distinct merges identical
				// ones.
				if (mInnerAdic.trim().length() > 0)
				{
					mysql.append(" distinct ");
				}			
				mysql.append("Produtos.Codigo,Produtos.Descricao, Produtos.DescricaoAgeMar, Produtos.Grupo,Produtos.Familia, Produtos.Subfamilia, Produtos.Movimenta, Produtos.Situacao from Produtos ");
				mysql.append(mInnerAdic + " ");
				// The self-comparison is true for every non-null NumRegisto. This gives a fixed
				// where clause, so each appended piece can start with "and".
				mysql.append(" Where Produtos.NumRegisto=Produtos.NumRegisto and Produtos.Movimenta=1 ");
				mysql.append(where);
				// Adds the per-user restriction on Produtos.Situacao built by MainMod.
				mysql.append(MainMod.sqlSituacoesPesquisa(m_ctx, MainMod.Utilizador, "Produtos.Situacao"));
				mysql.append(" Order by Produtos.Descricao  ");

				Cursor c;

				if(db_empresa != null)
				{
					c = db_empresa.Database().rawQuery(mysql.toString(), null);
				}
				else
				{
					c = db_transf.Database().rawQuery(mysql.toString(), null);
				}								
	       	 
				// An empty result adds nothing, and the list is shown empty.
				if (c != null && c.getCount() >0){
	            	c.moveToFirst();
	             
					do
					{
						Produto p = new Produto();
						p.Codigo = c.getString(c.getColumnIndex("Codigo"));
						p.Descricao = c.getString(c.getColumnIndex("Descricao"));
						p.DescricaoAgeMar = c.getString(c.getColumnIndex("DescricaoAgeMar"));
						p.Grupo = c.getString(c.getColumnIndex("Grupo"));
						p.Familia = c.getString(c.getColumnIndex("Familia"));
						p.SubFamilia = c.getString(c.getColumnIndex("SubFamilia"));
						p.Movimenta = c.getInt(c.getColumnIndex("Movimenta"));
						p.Situacao = c.getString(c.getColumnIndex("Situacao"));
		            
						m_tabela.add(p);            
					}
					while (c.moveToNext());
				} 

				// The cursor and then the database are closed here. An exception thrown earlier
				// skips both, because the catch only prints it.
				if (c != null)
				{
					c.close();
				}

				if (db_empresa != null)
				{
					db_empresa.close();
				}
				else
				{
					db_transf.close();
				}
			}
			catch (Exception e)
			{
				// Errors are only printed, and onPostExecute still runs with the list as it
				// stands.
				e.printStackTrace();
			}			
		}
	}

}
