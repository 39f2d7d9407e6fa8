/*
 * Lets the user pick a supplier from the company database and hands it back to the calling screen
 * as the "FornecedorSel" extra with RESULT_OK. When MainMod.PesqForCodigo is 0, the
 * code/description panel is hidden and the frmFornecedoresAZ screen opens at once. Otherwise the
 * user types a code or description and searches directly. The filters screen returns the group,
 * family, subfamily, code and description values, which are kept in fields and sent to
 * frmFornecedoresAZ. A returned "where" fragment is appended to the query by LoadFornecedores,
 * which fills m_tabela off the UI thread and rebuilds the list adapter afterwards.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmFornecedoresPesquisa extends Activity {

	private LinearLayout loPesqCodDesc;
	private EditText txtPesqCodigo;
	private EditText txtPesqDescricao;
	private Button butPesquisaCodDesc;

	Context m_ctx;
	ImageButton butFiltros;
	ImageButton butPesquisar;
	ListView m_listview;
	private FornecedoresAdapter m_adapter;
	ArrayList<Fornecedor> m_tabela;
	
	/**
	 * The filter values start empty and are replaced by whatever the filters screen returns;
	 * Bundle.getString gives null for a missing key.
	 */
	private String m_grupo = "";
	private String m_familia = "";
	private String m_subfamilia = "";
	private String m_codigo = "";
	private String m_descricao = "";
	
	/**
	 * The bundle is empty; callers should use startActivityForResult to receive the selected
	 * supplier.
	 */
	public static Intent GetBaseIntent(Context ctx) {
		Intent lRet =  new Intent(ctx, frmFornecedoresPesquisa.class);
		Bundle lTab = new Bundle();
		lRet.putExtras(lTab);
		return lRet;
	}
	
	/**
	 * Set in onCreate before any adapter exists; it selects the tablet layout for both the screen
	 * and each row.
	 */
	boolean bigscr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The anonymous listeners and the background task use m_ctx as their context.
		m_ctx = this;
		bigscr = Funcoes.IsBigDisplay(this);
	    if (bigscr){
			setContentView(R.layout.frmpesquisafornecedores_tab);
	    }
	    else{
	    	setContentView(R.layout.frmpesquisafornecedores);
	    }
	    
	    this.setTitle("Pesquisa de Fornecedores");
	    m_listview = (ListView)findViewById(R.id.frmpesquisafornecedores_lvwFornecedores);
		// Tapping a row returns that row's Fornecedor as a serializable extra and closes this
		// screen.
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Escuta o click numa linha da tabela.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Obter o objcto da pesquisa
				Fornecedor sel = (Fornecedor) parent.getItemAtPosition(position);
				
				// Preparar o resultado  e devolve-lo
				Intent resultIntent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("FornecedorSel", sel);
				resultIntent.putExtras(mBundle);
				
				setResult(android.app.Activity.RESULT_OK, resultIntent);
				finish();
			}			
		});

		
		butFiltros = (ImageButton)findViewById(R.id.frmpesquisafornecedores_butFiltros);
		butPesquisar = (ImageButton)findViewById(R.id.frmpesquisafornecedores_butPesqFornecedores);
		
		
		//Handlers
		butFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chamar a pagina fornecedoresPesquisaFiltros
				Intent intent = new Intent(m_ctx, frmFornecedoresPesquisaFiltros.class);
				Bundle params = new Bundle();
				
				params.putString("grupo", m_grupo);
				params.putString("familia", m_familia);
				params.putString("subfamilia", m_subfamilia);
				params.putString("codigo", m_codigo);
				params.putString("descricao", m_descricao);
				
				intent.putExtras(params);
				
				startActivityForResult(intent, MainMod.FRMFORNECEDORESPESQUISAFILTROS);
			}
		});	
		
		// The result of this screen comes back through onActivityResult under FRMFORNECEDORESAZ.
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newWin = frmFornecedoresAZ.GetBaseIntent(m_ctx, m_grupo,m_familia,m_subfamilia,m_codigo,m_descricao);
				startActivityForResult(newWin,MainMod.FRMFORNECEDORESAZ);
			}
		});	

		
		loPesqCodDesc = (LinearLayout)findViewById(R.id.loPesqCodDesc);
		txtPesqCodigo = (EditText)findViewById(R.id.txtPesqCodigo);
		txtPesqDescricao = (EditText)findViewById(R.id.txtPesqDescricao);
		butPesquisaCodDesc = (Button)findViewById(R.id.butPesquisaCodDesc);
		
		
		// With PesqForCodigo 0 the search panel is hidden and the A-Z screen opens at once; with
		// any other value the direct search is wired up and nothing loads until the user searches.
		if (MainMod.PesqForCodigo == 0){
			loPesqCodDesc.setVisibility(View.GONE);
			butPesquisaCodDesc.setVisibility(View.GONE);
			//Obter dados e fazer load dos mesmos
			butPesquisar.performClick();
		}
		else{
			butPesquisaCodDesc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Executar a pesquisa
					String wcond = "";
					
					// Condição por Codigo.
					String val = txtPesqCodigo.getText().toString().trim();
					// When EMP_ZerarFornece is 1, a non-empty code is passed through Funcoes.Zerar
					// with width 10 before it is compared.
					if (val.length()>0 && MainMod.EMP_ZerarFornece==1)
						val = Funcoes.Zerar(val, 10);
					
					// Condição por Descricao
					String desc = txtPesqDescricao.getText().toString().trim();
					// Each non-empty field adds an " and ..." clause, and single quotes are
					// doubled so the text stays inside the SQL literal. For example, code A'B
					// gives Codigo='A''B'. The code must match exactly, while the description
					// matches as a substring through LIKE '%...%'. If both fields are empty, wcond
					// stays "" and every supplier allowed by the situation filter is loaded.
					if (val.trim().length()!=0){
						wcond += " and Fornecedores.Codigo='" + val.replace("'", "''") + "' "; 
					}
					if (desc.trim().length()!=0){
						wcond += " and Fornecedores.Descricao like '%" + desc.replace("'", "''") + "%'"; 
					}
					
					// Condições WHERE acrescentadas à consulta em LoadTabela
					new LoadFornecedores().execute(wcond);	
					
				}
			});
			
			// Pressing the keyboard action in either field runs the same search; returning false
			// leaves the default editor handling in place.
			txtPesqCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					butPesquisaCodDesc.performClick();
					return false;
				}
			});
			
			txtPesqDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					butPesquisaCodDesc.performClick();
					return false;
				}
			});
		
		}
		
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Cancelled child screens change nothing, because only RESULT_OK is handled.
		if (resultCode == android.app.Activity.RESULT_OK){
			if (requestCode == MainMod.FRMFORNECEDORESPESQUISAFILTROS){
				// Parametros para pesquisa
				// Setar esporadicamente, as condições da pesquisa para base da pesquisa
			    m_grupo = data.getExtras().getString("grupo");
			    m_familia = data.getExtras().getString("familia");
			    m_subfamilia = data.getExtras().getString("subfamilia");
			    m_codigo = data.getExtras().getString("codigo");
			    m_descricao = data.getExtras().getString("descricao");
			    
				
				//Executar a ação de pesquisar como se não tivesse chamado novamente
			    butPesquisar.performClick();
			}
			
			
			// A load runs only when the A-Z screen sent back a "where" extra; its value is
			// appended as is to the query.
			if (requestCode == MainMod.FRMFORNECEDORESAZ){
				//Obter dados e fazer load dos mesmos
				if (data != null && data.getExtras().containsKey("where")) {
					String sql = data.getExtras().getString("where");
					
					new LoadFornecedores().execute(sql);
				}					
			}				
		}		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * A single string parameter carries the extra WHERE fragment. The progress dialog is shown
	 * before the query and dismissed on the UI thread after it.
	 */
	private class LoadFornecedores extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(frmFornecedoresPesquisa.this);
		/**
		 * This flag is written on the background thread and read in onPostExecute.
		 */
		private boolean m_erro = false;

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}
		
		 @Override
		 protected String doInBackground(String... arg0) {
				//Carregar dados do DB
				LoadTabela(arg0[0]);
				return null;
		 }
		 
		@Override
		protected void onPostExecute(String msg){
				super.onPostExecute(msg);
				dialog.dismiss();
				//Informar o adapter sobre modificação dos dados da tabela		
			    m_adapter = new FornecedoresAdapter(m_ctx, m_tabela);
			    m_listview.setAdapter(m_adapter);	
			    if (m_erro){
			    	Toast.makeText(m_ctx, "Erro ao carregar fornecedores", Toast.LENGTH_LONG).show();
			    	return;
			    }
			    
				// In direct-search mode a single match is returned straight away without a tap;
				// zero or several matches stay on screen for the user.
				if (MainMod.PesqForCodigo == 1){
				    if (m_tabela.size() == 1){
						// Obter o objcto da pesquisa
						Fornecedor sel = m_tabela.get(0);
						
						// Preparar o resultado  e devolve-lo
						Intent resultIntent = new Intent();
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("FornecedorSel", sel);
						resultIntent.putExtras(mBundle);
						
						setResult(android.app.Activity.RESULT_OK, resultIntent);
						finish();
				    }
				}						    			    	
		}
		
		// Carregar a tabela.
		private void LoadTabela(String sql) {
			try {
				// Obter a os registos do DB
				m_tabela = new ArrayList<Fornecedor>();
				DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName); 
				db.open();
				
				// The WHERE clause starts with an always-true NumRegisto comparison, so every
				// appended fragment can begin with " and". The situation condition for the current
				// user goes first, then the caller's fragment, and results are ordered by
				// description. For example, a caller fragment " and Fornecedores.Codigo='X1' " is
				// placed just before " Order by Fornecedores.Descricao ".
				String wcond = MainMod.sqlSituacoesPesquisa(m_ctx, MainMod.Utilizador, "Fornecedores.Situacao");
				sql = "Select * from Fornecedores Where Fornecedores.NumRegisto=Fornecedores.NumRegisto " + wcond + sql + " Order by Fornecedores.Descricao ";
				SQLiteDatabase dbsis = db.Database();
				Cursor linhas_cli = dbsis.rawQuery(sql, null);
				if (linhas_cli != null) {
					// Checking the count first stops the do-while from reading a row out of an
					// empty cursor.
					if (linhas_cli.getCount()>0){
						linhas_cli.moveToFirst();
						do{
							Fornecedor fornecedor = new Fornecedor();
							// Column indexes are looked up by name on every row; note the table
							// column is spelled SubFamilia.
							fornecedor.Codigo = linhas_cli.getString(linhas_cli.getColumnIndex("Codigo"));
							fornecedor.Descricao = linhas_cli.getString(linhas_cli.getColumnIndex("Descricao"));
							fornecedor.Grupo = linhas_cli.getString(linhas_cli.getColumnIndex("Grupo"));
							fornecedor.Familia = linhas_cli.getString(linhas_cli.getColumnIndex("Familia"));
							fornecedor.Subfamilia = linhas_cli.getString(linhas_cli.getColumnIndex("SubFamilia"));
							fornecedor.Movimenta = linhas_cli.getInt(linhas_cli.getColumnIndex("Movimenta"));
							fornecedor.IvaCaixa = linhas_cli.getInt(linhas_cli.getColumnIndex("IvaCaixa"));
							fornecedor.TipoFor = linhas_cli.getString(linhas_cli.getColumnIndex("TipoFor"));
							m_tabela.add(fornecedor);
						}while (linhas_cli.moveToNext());
					}
					linhas_cli.close();
				}
				db.close();
			}catch (Exception e1){
				// Any failure during the query or row reading is only recorded here and reported
				// by a toast after the task finishes.
				m_erro = true;
				e1.printStackTrace();
			}
			
		}		
	}
		
	/**
	 * The adapter shows the given list as is, and reads bigscr from the enclosing activity to
	 * choose the row layout.
	 */
	public class FornecedoresAdapter extends BaseAdapter{

        private ArrayList<Fornecedor> elements;
        private Context c;

        public FornecedoresAdapter( Context c,  ArrayList<Fornecedor> listRecords ) {
            elements = listRecords;
            this.c = c;
        }

        public int getCount() {
       		return elements.size();
        }

        public Object getItem(int pos) {
            return elements.get(pos);
        }

        /**
         * The item id is simply the row position.
         */
        public long getItemId(int pos) {
            return pos;
        }

        public void Remove(int pos){
            notifyDataSetChanged();
        }
        
        
        public View getView(int pos, View view, ViewGroup parent) {

        	final Fornecedor elem = elements.get(pos);

        	View v;
            // A recycled row view is reused, and a new one is inflated only when none is supplied.
            if ( view == null ) {
                LayoutInflater li = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                if (bigscr){
                	v = li.inflate(R.layout.frmpesquisafornecedores_row_tab, null);
                }
                else{
                	v = li.inflate(R.layout.frmpesquisafornecedores_row, null);
                }
                        	
            } else {
                v = view;
            }

            // Preencher os valores da tabela
            TextView txtCodigo = (TextView)v.findViewById(R.id.frmpesquisafornecedores_row_Codigo);
            txtCodigo.setText(elem.Codigo);
            
            TextView txtDescricao = (TextView)v.findViewById(R.id.frmpesquisafornecedores_row_Descricao);
            txtDescricao.setText(elem.Descricao);
            
            return v;
        }
			
	}
}
