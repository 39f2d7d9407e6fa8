/*
 * Shows a modal list of VAT rates from the TabIva table of a company database and reports the
 * tapped row to the caller. onCreate sizes the dialog against the host activity, wires the list
 * and both buttons, then starts LoadTabela, which fills m_tabela off the UI thread and binds it
 * through TabelaAdapter when done. The caller registers an onSelecionouListener before showing the
 * dialog: a row sends its Iva, clear sends a new empty Iva, close sends nothing, and all three
 * dismiss the dialog.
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

public class PesqIvaCompras extends Dialog {

	/**
	 * Holds this dialog so the anonymous click handlers can reach the listener field; both
	 * constructors set it.
	 */
	PesqIvaCompras thisInstance = null;
	Context m_ctx;
	ArrayList<Iva> m_tabela;
	private String m_empresaname = ""; 

	/**
	 * Uses the database named in MainMod.DB_EmpresaName; the context must be an Activity because
	 * onCreate casts it.
	 */
	public PesqIvaCompras(Context context) {
		super(context);
		m_ctx = context;
		thisInstance = this;
		m_empresaname = MainMod.DB_EmpresaName;
	}

	public PesqIvaCompras(Context context, String p_EmpresaName) {
		super(context);
		m_ctx = context;
		thisInstance = this;
		m_empresaname = p_EmpresaName;
	}


	// Interface
	public interface onSelecionouListener {
		public abstract void onSelecionou(Iva p_op);
	}
	/**
	 * Stays null until setOnSelecionouListener runs; taps then still dismiss the dialog but report
	 * nothing.
	 */
	private onSelecionouListener onSelecionou = null;
	public void setOnSelecionouListener(onSelecionouListener l) {
		onSelecionou = l; 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("Pesquisa de Iva Compras");
		setContentView(R.layout.frmpesqiva);

		// dimensao da janela
		Activity a = (Activity) m_ctx;
		Rect r = new Rect();
		Window window = a.getWindow();
		window.getDecorView().getDrawingRect(r);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The dialog takes 70% of the activity's visible height and 90% of its width, truncated to
		// int; a 1000 by 600 rect gives 700 by 540 pixels.
		params.height = (int) (r.height() * 0.70f);
		params.width = (int) (r.width() * 0.90f);
		getWindow().setAttributes(params);

		/// tabela
		m_listview = (ListView) findViewById(R.id.frmpesqiva_lvwTabela);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// position indexes m_tabela directly, which matches the adapter because it wraps
				// the same list in the same order.
				if (thisInstance.onSelecionou!=null)
					thisInstance.onSelecionou.onSelecionou( m_tabela.get(position));
				dismiss();
			}
		});

		// Botao    
		butClose= (ImageButton)findViewById(R.id.frmpesqiva_close);
		butClose.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				dismiss();
			}
		});

		// Botao    
		butClear= (ImageButton)findViewById(R.id.frmpesqiva_clear);
		butClear.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				// Clearing reports a freshly built Iva rather than null, so the listener gets an
				// object with default field values.
				if (thisInstance.onSelecionou!=null)
					thisInstance.onSelecionou.onSelecionou(new Iva() );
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

		private ArrayList<Iva> elements;
		private Context context;

		public TabelaAdapter(Context ctx, ArrayList<Iva> list ) { 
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

			Iva m = elements.get(position);

			// A recycled row view is reused and only its text is rewritten; inflation happens only
			// when the list offers none.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (Funcoes.IsBigDisplay( (Activity) m_ctx ))
					view = vi.inflate(R.layout.frmpesqiva_row, null);
				else
					view = vi.inflate(R.layout.frmpesqiva_row, null);
			} 

			TextView v1 =(TextView)view.findViewById(R.id.frmpesqiva_row_Codigo);
			v1.setText(m.Codigo);
			TextView v2 =(TextView)view.findViewById(R.id.frmpesqiva_row_Descricao);
			v2.setText(m.Descricao );
			TextView v5 =(TextView)view.findViewById(R.id.frmpesqiva_row_Taxa);
			// The rate is shown with MainMod.Config_CasaDec decimal places.
			v5.setText(Funcoes.FDNum(m.Taxa, MainMod.Config_CasaDec ));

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
			// A new list replaces m_tabela on every load, so rows never pile up across runs.
			m_tabela = new ArrayList<Iva>();
			DB_Empresa db_es = null;
			DB_Transf db_o = null;

			String m_sql = " select *  "+
			" from TabIva   Order by Descricao " ;

			Cursor cur = null;
			// The comparison ignores case, so any casing of the online transfer name opens
			// DB_Transf; every other name opens that company's DB_Empresa.
			if (!m_empresaname.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
				db_es = new DB_Empresa(m_ctx, m_empresaname);
				db_es.open();  
				cur = db_es.Database().rawQuery(m_sql, null);
			} else { 
				db_o = new DB_Transf(m_ctx, m_empresaname);
				db_o.open();
				cur = db_o.Database().rawQuery(m_sql, null); 
			}
			
			// Each result row becomes one Iva with code, description and rate, in the Descricao
			// order set by the query.
			if (cur != null) { 
				while (cur.moveToNext()) { 
					Iva item = new Iva();
					item.Codigo = cur.getString(cur.getColumnIndex("Codigo"));
					item.Descricao = cur.getString(cur.getColumnIndex("Descricao"));
					item.Taxa = cur.getDouble(cur.getColumnIndex("Taxa"));
					m_tabela.add(item); 
				} 
				cur.close();
			}            

			// Only the database opened above is non-null, and it is closed only if still open.
			if (db_es!=null)
				if (db_es.Database().isOpen())
					db_es.close();

			if (db_o!=null)
				if (db_o.Database().isOpen())
					db_o.Database().close();


			return null;
		}

		protected void onPostExecute(final Void unused) {
			// Runs on the UI thread after loading, so the list stays empty and untappable until
			// m_tabela is filled.
			m_adapter = new TabelaAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			super.onPostExecute(unused);
		}
	}

}
