/*
 * Android screen for picking a client: it loads matching rows from the company database in the
 * background and hands the chosen client back to the caller as the serializable extra "ClienteSel"
 * with RESULT_OK. Six filter strings live in fields and are passed to the filter screen and to
 * frmClientesAZ. Those screens answer either with new filter values, which reopen frmClientesAZ,
 * or with a "where" fragment that LoadClientes runs. When MainMod.PesqCliCodigo is nonzero, a
 * code/description box builds its own fragment instead. LoadClientes fills m_tabela on a worker
 * thread, and onPostExecute rebinds the list with a new ClientesAdapter.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

public class frmClientesPesquisa extends Activity {

	/**
	 * Replaced by a new list on every LoadTabela run; the adapter is only rebuilt from it in
	 * onPostExecute, after the background work ends.
	 */
	ArrayList<Cliente> m_tabela;
	ImageButton butFiltros,butPesquisar;
	ListView m_listview;
	private ClientesAdapter m_adapter;
	/**
	 * The filters start empty, so the first filter or A–Z call sends empty strings; they are
	 * overwritten only by a RESULT_OK from the filter screen.
	 */
	private String m_grupo="";
	private String m_familia="";
	private String m_subfamilia="";
	private String m_codigo="";
	private String m_descricao="";
	private String m_contribuinte="";
	Context m_ctx;

	boolean bigscr;
	private LinearLayout loPesqCodDesc; 
	private EditText txtPesqCodigo;
	private EditText txtPesqDescricao;
	private Button butPesquisaCodDesc;


	/**
	 * Carries an empty bundle; callers must use startActivityForResult to receive "ClienteSel".
	 */
	public static Intent GetBaseIntent(Context ctx)
	{
		Intent intent=new Intent(ctx,frmClientesPesquisa.class);

		Bundle b=new Bundle();
		intent.putExtras(b);
		return intent;		
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_ctx=this;
		// Also read by ClientesAdapter.getView to choose the matching row layout.
		bigscr=Funcoes.IsBigDisplay(this);
		if(bigscr)
		{
			setContentView(R.layout.frmpesquisaclientes_tab);

		}
		else
		{
			setContentView(R.layout.frmpesquisaclientes);

		}

		setTitle("Pesquisa de Clientes");

		m_listview=(ListView)findViewById(R.id.frmpesquisaclientes_lvwClientes);

		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {


				Cliente cli=(Cliente) parent.getItemAtPosition(position);			
				Intent intent = new Intent();
				Bundle b=new Bundle();
				b.putSerializable("ClienteSel", cli);
				intent.putExtras(b);

				// The result is set before finish so the calling activity receives the selected
				// client.
				setResult(Activity.RESULT_OK, intent); 
				finish();

			} 
		});

		butFiltros=(ImageButton)findViewById(R.id.frmpesquisaclientes_butFiltros);
		butPesquisar=(ImageButton)findViewById(R.id.frmpesquisaclientes_butPesqClientes);

		butFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The current filters are sent so the filter screen can show them; its answer is
				// read in onActivityResult under FRMCLIENTESPESQUISAFILTROS.
				Intent intent=new Intent(m_ctx,frmClientesPesquisaFiltros.class);

				Bundle b=new Bundle();
				b.putString("grupo",m_grupo);
				b.putString("familia",m_familia);
				b.putString("subfamilia",m_subfamilia);				
				b.putString("codigo",m_codigo);
				b.putString("descricao",m_descricao);
				b.putString("contribuinte",m_contribuinte);

				intent.putExtras(b);
				startActivityForResult(intent,MainMod.FRMCLIENTESPESQUISAFILTROS);

			}

		});

		butPesquisar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// frmClientesAZ receives the filters, and its result may carry a "where" fragment
				// that onActivityResult passes to LoadClientes.
				Intent intent=frmClientesAZ.GetBaseIntent(m_ctx,m_grupo,m_familia,m_subfamilia,m_codigo,m_descricao,m_contribuinte);
				startActivityForResult(intent,MainMod.FRMCLIENTESAZ);
			}
		});

		// Configura o modo de aceitar código ou descrição numa unica pesquisa
		loPesqCodDesc=(LinearLayout)findViewById(R.id.loPesqCodDesc);
		txtPesqCodigo=(EditText)findViewById(R.id.txtPesqCodigo);
		txtPesqDescricao=(EditText)findViewById(R.id.txtPesqDescricao);
		butPesquisaCodDesc=(Button)findViewById(R.id.butPesquisaCodDesc);

		// In mode 0 the code/description controls are hidden and the A–Z search opens at once;
		// performClick works here because butPesquisar's listener was already set above.
		if (MainMod.PesqCliCodigo==0) {
			loPesqCodDesc.setVisibility(View.GONE);
			butPesquisaCodDesc.setVisibility(View.GONE);
			// Dispara a pesquisa
			butPesquisar.performClick();
		} else {
			butPesquisaCodDesc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String sql="";
					String strcodigo=txtPesqCodigo.getText().toString().trim();
					if (strcodigo.length()>0) {
						// Only a non-empty code goes through Funcoes.Zerar, and only when
						// EMP_ZerarClientes is 1.
						if (MainMod.EMP_ZerarClientes==1)
							strcodigo=Funcoes.Zerar(strcodigo, 10);  // Zerar códigos de cliente
					}
					String strdescricao=txtPesqDescricao.getText().toString().trim();
					// As plicas são duplicadas para não quebrarem o SQL
					if (strcodigo.trim().length()!=0)
						sql=" and Clientes.Codigo='" + strcodigo.replace("'", "''") + "' ";
					// Each fragment starts with " and " so it can follow the WHERE in LoadTabela.
					// For example, code "A'1" and description "Silva" give " and
					// Clientes.Codigo='A''1'  and Clientes.Descricao like '%Silva%'"; with both
					// empty, sql stays "" and every client allowed by the situation filter is
					// loaded.
					if (strdescricao.trim().length()!=0)
						sql+=" and Clientes.Descricao like '%" + strdescricao.replace("'", "''") + "%'";
					// Carrega a base de dados em background
					LoadClientes lc=new LoadClientes();
					// A fresh task is needed on each click because an AsyncTask instance can only
					// be executed once.
					lc.execute(sql);
				}
			});
			txtPesqCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					butPesquisaCodDesc.performClick();
					// Returning false leaves the editor action unconsumed, so the keyboard's
					// default handling still runs after the search starts.
					return false;
				}
			});
			txtPesqDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					butPesquisaCodDesc.performClick();
					return false;
				}
			});
		}
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Cancelled results from either screen are ignored and the filters and list stay as they
		// were.
		if (resultCode==RESULT_OK) {

			if (requestCode==MainMod.FRMCLIENTESPESQUISAFILTROS) {

				m_grupo=data.getExtras().getString("grupo");
				m_familia=data.getExtras().getString("familia");
				m_subfamilia=data.getExtras().getString("subfamilia");
				m_codigo=data.getExtras().getString("codigo");
				m_descricao=data.getExtras().getString("descricao");
				m_contribuinte=data.getExtras().getString("contribuinte");

				// New filters do not load the list directly; they reopen the A–Z screen with the
				// updated values.
				butPesquisar.performClick();
			}

			if (requestCode==MainMod.FRMCLIENTESAZ) {
				if (data!=null) {
					// Without a "where" key the list is left unchanged.
					if (data.getExtras().containsKey("where")) {
						String where=data.getExtras().getString("where");
						LoadClientes lc=new LoadClientes();
						lc.execute(where);
					}
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the list reference it is given and shows it in order; getItemId is just the position.
	 */
	public class ClientesAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Cliente> elements;

		public ClientesAdapter(Context context,ArrayList<Cliente> elements) {
			this.elements = elements;
			this.context=context;
		}

		@Override
		public int getCount() {
			// quantidade de itens do array
			return this.elements.size(); 
		}

		@Override
		public Object getItem(int position) {
			// retorna o item do array pela posição
			return this.elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// passa a posição
			return position;
		}

		public void Remove(int position)
		{
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Rows are inflated only when no recycled view is passed in, using the same big-screen
			// choice as the activity layout.
			Cliente cli=this.elements.get(position);

			// atribui o layout da linha ao objeto view
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (bigscr)
				{
					view = inflater.inflate(R.layout.frmpesquisaclientes_row_tab, null);

				}else{
					view = inflater.inflate(R.layout.frmpesquisaclientes_row, null);

				}	

			}

			// pega o controle da linha de acordo com o resource
			TextView title = (TextView)view.findViewById(R.id.frmpesquisaclientes_row_Codigo);				

			// atribui o texto de acordo com a posição
			title.setText(cli.Codigo);

			TextView linetwo = (TextView)view.findViewById(R.id.frmpesquisaclientes_row_Descricao);
			linetwo.setText(cli.Descricao);

			TextView linethree = (TextView)view.findViewById(R.id.frmpesquisaclientes_row_Contribuinte);
			// Contribuinte keeps whatever value Cliente gives it when reading that column failed
			// in LoadTabela.
			linethree.setText(cli.Contribuinte);


			return view;
		}

	}


	private class LoadClientes extends AsyncTask<String, Void, String> {
		/**
		 * Created when the task is constructed, which happens on the UI thread in the click and
		 * result handlers.
		 */
		private final ProgressDialog dialog=new ProgressDialog(frmClientesPesquisa.this);
		private boolean m_erro = false;

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Conecta a base de dados
			LoadTabela(params[0]);

			// The return value is unused; the outcome reaches onPostExecute through m_tabela and
			// m_erro.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			this.dialog.dismiss();
			// The list is rebound even after an error, so it shows whatever rows were added before
			// the failure.
			m_adapter = new ClientesAdapter(m_ctx,m_tabela);  
			m_listview.setAdapter(m_adapter);
			if (m_erro) {
				Toast.makeText(m_ctx, "Erro ao carregar clientes", Toast.LENGTH_LONG).show();
				return;
			}

			// In code/description mode, a search that finds exactly one client returns it at once,
			// just like tapping that row.
			if (MainMod.PesqCliCodigo==1) {
				if (m_tabela.size() == 1) {
					// Devolve o cliente
					Cliente cli=m_tabela.get(0);
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putSerializable("ClienteSel", cli);
					intent.putExtras(b);

					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			}
		}
		private void LoadTabela(String so)
		{
			String sql;
			Cursor c;
			try {

				m_tabela=new ArrayList<Cliente>();
				DB_Empresa dbempr=null;
				dbempr=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				dbempr.open();

				String somelhorado="";
				somelhorado+=MainMod.sqlSituacoesPesquisa(m_ctx,MainMod.Utilizador,"Clientes.Situacao");

				// Comparing NumRegisto with itself gives a WHERE clause that the caller's " and
				// ..." fragment and then the situation restriction can follow; results are sorted
				// by Descricao.
				sql="Select * from Clientes Where Clientes.NumRegisto=Clientes.NumRegisto " + so + somelhorado + " Order by Descricao ";
				c=dbempr.Database().rawQuery(sql, null);
				// An empty result is not an error: m_tabela stays empty and m_erro stays false.
				if (c!=null && c.getCount()>0)
				{
					c.moveToFirst();
					do {

						Cliente cli=new Cliente();

						cli.Codigo=c.getString(c.getColumnIndex("Codigo"));
						cli.Descricao=c.getString(c.getColumnIndex("Descricao"));
						cli.Grupo=c.getString(c.getColumnIndex("Grupo"));
						cli.Familia=c.getString(c.getColumnIndex("Familia"));
						cli.Subfamilia=c.getString(c.getColumnIndex("SubFamilia"));
						cli.TipoCli=c.getString(c.getColumnIndex("TipoCli"));
						cli.Diversos=c.getInt(c.getColumnIndex("Diversos"));
						cli.Movimenta=c.getInt(c.getColumnIndex("Movimenta"));
						cli.Observa=c.getString(c.getColumnIndex("Observa"));
						// Contribuinte is read in its own try because getColumnIndex gives -1 for
						// a missing column and getString then throws; this keeps the row and the
						// rest of the load.
						try {
							cli.Contribuinte=c.getString(c.getColumnIndex("Contribuinte"));

						} catch (Exception e) {
							e.printStackTrace();
						}

						m_tabela.add(cli);

					} while (c.moveToNext());
				}
				if (c!=null)
					c.close();

				dbempr.close();

			} catch (Exception e) {
				// Any other failure, such as opening the database or running the query, sets
				// m_erro, and onPostExecute then shows the error toast instead of auto-returning.
				m_erro = true;
				e.printStackTrace();

			}
		}	

	}

}
