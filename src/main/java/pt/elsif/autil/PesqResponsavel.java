/*
 * Shows a modal list of people responsible from the TabResponsaveis table of a company database
 * and reports the chosen one to the caller. onCreate measures the host activity, sets the display
 * size flag, wires the list and buttons, then launches LoadTabela. LoadTabela fills m_tabela off
 * the UI thread and binds it through TabelaAdapter when finished. A row sends its Responsavel,
 * clear sends a new empty Responsavel, close sends nothing, and all three dismiss the dialog.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PesqResponsavel extends Dialog {

	PesqResponsavel thisInstance = null;
	Context m_ctx;
	ArrayList<Responsavel> m_tabela;
	private String m_empresaname = ""; 
	/**
	 * Computed in onCreate before loading starts, so getView can read it when choosing a row
	 * layout.
	 */
	boolean isBigDisplay = false;

	/**
	 * Uses the database named in MainMod.DB_EmpresaName; the context must be an Activity because
	 * onCreate casts it.
	 */
	public PesqResponsavel(Context context) {
		super(context);
		m_empresaname = MainMod.DB_EmpresaName; 
		m_ctx = context;
		thisInstance = this;
	}

	public PesqResponsavel(Context context, String p_EmpresaName) {
		super(context);
		m_empresaname = p_EmpresaName; 
		m_ctx = context;
		thisInstance = this;
	}

	// Interface
	public interface onSelecionouListener {
		public abstract void onSelecionou(Responsavel p_op);
	}
	/**
	 * Remains null unless setOnSelecionouListener is called; taps then only dismiss.
	 */
	private onSelecionouListener onSelecionou = null;
	public void setOnSelecionouListener(onSelecionouListener l) {
		onSelecionou = l; 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("Pesquisa de Responsáveis");
		setContentView(R.layout.frmpesqresponsavel);

		// dimensao da janela
		Activity a = (Activity) m_ctx;
		isBigDisplay = Funcoes.IsBigDisplay( (Activity) m_ctx );
		Rect r = new Rect();
		Window window = a.getWindow();
		window.getDecorView().getDrawingRect(r);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = (int) (r.height() * 0.70f);
		// Sized from the activity's drawing rect at 70% height and 90% width; a 1200 by 720 rect
		// gives 840 by 648 pixels.
		params.width = (int) (r.width() * 0.90f);
		getWindow().setAttributes(params);

		/// tabela
		m_listview = (ListView) findViewById(R.id.frmpesqtipoobra_lvwTabela);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Relies on m_tabela and the adapter sharing one list, so position picks the row
				// that was tapped.
				if (thisInstance.onSelecionou!=null)
					thisInstance.onSelecionou.onSelecionou( m_tabela.get(position));
				dismiss();
			}
		});

		// Botao    
		butClose= (ImageButton)findViewById(R.id.frmpesqtipoobra_close);
		butClose.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				dismiss();
			}
		});

		// Botao    
		butClear= (ImageButton)findViewById(R.id.frmpesqtipoobra_clear);
		butClear.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				// Clearing passes a newly created Responsavel with default fields, never null.
				if (thisInstance.onSelecionou!=null)
					thisInstance.onSelecionou.onSelecionou(new Responsavel() );
				dismiss();
			}
		});


		// carrega 
		LoadTabela x = new LoadTabela();
		x.execute();


		super.onCreate(savedInstanceState);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// TABELA//////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////

	TabelaAdapter m_adapter;
	ListView m_listview;
	ImageButton butClose;
	ImageButton butClear;

	public class TabelaAdapter extends BaseAdapter {

		private ArrayList<Responsavel> elements;
		private Context context;

		public TabelaAdapter(Context ctx, ArrayList<Responsavel> list ) { 
			elements = list;
			context = ctx;
		}

		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void Remove(int p_index) {
			notifyDataSetChanged();
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View view, ViewGroup parent) {

			Responsavel m = elements.get(position);

			// A recycled view is kept; otherwise large displays inflate the wider layout, and both
			// must contain the Codigo and Descricao views.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isBigDisplay)
					view = vi.inflate(R.layout.frmpesqresponsavel_row_tab, null);
				else 
					view = vi.inflate(R.layout.frmpesqresponsavel_row, null);
			} 

			TextView v1 =(TextView)view.findViewById(R.id.frmpesqresponsavel_row_Codigo);
			v1.setText(m.Codigo);
			TextView v2 =(TextView)view.findViewById(R.id.frmpesqresponsavel_row_Descricao);
			// Only code and description are shown; category, contacts and notes travel with the
			// object to the listener.
			v2.setText(m.Descricao );

			return view;
		}

	} 


	///////////////////////////////////////////////////////////////////////////////////////
	// LoadTabela//////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
	private class LoadTabela extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each run replaces m_tabela with a fresh list instead of appending to the old one.
			m_tabela = new ArrayList<Responsavel>();

			// No ORDER BY, so row order is whatever the database returns.
			String m_sql = "Select * from TabResponsaveis ";
			Cursor cur;
			DB_Empresa db_es = null;
			DB_Transf db_o = null;

			// A case-insensitive match on the online transfer name opens DB_Transf; any other name
			// opens DB_Empresa for that company.
			if (!m_empresaname.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
				db_es = new DB_Empresa(m_ctx, m_empresaname);
				db_es.open(); 
				cur = db_es.Database().rawQuery(m_sql, null);
			} else {
				db_o = new DB_Transf(m_ctx, m_empresaname);
				db_o.open();
				cur = db_o.Database().rawQuery(m_sql, null);
			} 

			if (cur != null) { 
				// Each cursor row becomes one Responsavel with all five columns read by name.
				while (cur.moveToNext()) { 
					Responsavel item = new Responsavel();
					item.Codigo = cur.getString(cur.getColumnIndex("Codigo"));
					item.Descricao = cur.getString(cur.getColumnIndex("Descricao"));
					item.Categoria = cur.getString(cur.getColumnIndex("Categoria"));
					item.Contactos = cur.getString(cur.getColumnIndex("Contactos"));
					item.Observacao = cur.getString(cur.getColumnIndex("Observacao"));
					m_tabela.add(item); 
				} 
				cur.close();
			}            

			// Uses the same test as the opening branch, so the database that was opened is the one
			// closed.
			if (m_empresaname.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
				db_o.close(); } 
			else
				db_es.close();

			return null;
		}

		protected void onPostExecute(final Void unused) {
			// Runs on the UI thread after the background query, so the list is empty until the
			// adapter is set here.
			m_adapter = new TabelaAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			super.onPostExecute(unused);
		}
	}

}
