/*
 * Shows a modal list of machines from the TabMaquinas table of a company database and reports the
 * tapped row to the caller. onCreate measures the host activity, decides whether the wide row
 * layout is used, wires the list and both buttons, then starts LoadTabela. LoadTabela reads every
 * machine column into m_tabela on a background thread and, on the UI thread, binds the list
 * through TabelaAdapter. A row sends its Maquina, clear sends a new empty Maquina, close sends
 * nothing, and each of them dismisses the dialog.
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

public class PesqMaquinas extends Dialog {

	PesqMaquinas thisInstance = null;
	Context m_ctx;
	ArrayList<Maquina> m_tabela;
	private String m_empresaname = "";
	/**
	 * Set once in onCreate before loading starts, so it is already known when TabelaAdapter
	 * inflates its first row.
	 */
	boolean isBigDisplay = false;

	/**
	 * Falls back to the database named in MainMod.DB_EmpresaName; the context must be an Activity
	 * because onCreate casts it.
	 */
	public PesqMaquinas(Context context) {
		super(context);
		m_empresaname = MainMod.DB_EmpresaName; 
		m_ctx = context;
		thisInstance = this;
	}

	public PesqMaquinas(Context context, String p_EmpresaName) {
		super(context);
		m_ctx = context;
		thisInstance = this;
		m_empresaname = p_EmpresaName;
	}

	// Interface
	public interface onSelecionouListener {
		public abstract void onSelecionou(Maquina p_op);
	}
	/**
	 * With no listener set, selecting or clearing only dismisses the dialog.
	 */
	private onSelecionouListener onSelecionou = null;
	public void setOnSelecionouListener(onSelecionouListener l) {
		onSelecionou = l; 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("Pesquisa de Máquinas");
		setContentView(R.layout.frmpesqmaquina);

		// dimensao da janela
		Activity a = (Activity) m_ctx;
		isBigDisplay = Funcoes.IsBigDisplay(a);
		Rect r = new Rect();
		Window window = a.getWindow();
		window.getDecorView().getDrawingRect(r);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The dialog is 70% of the activity's drawing height and 90% of its width; an 800 by 480
		// rect gives 560 by 432 pixels.
		params.height = (int) (r.height() * 0.70f);
		params.width = (int) (r.width() * 0.90f);
		getWindow().setAttributes(params);

		/// tabela
		m_listview = (ListView) findViewById(R.id.frmpesqmaquina_lvwTabela);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// position is valid for m_tabela because the adapter wraps that same list in the
				// same order.
				if (thisInstance.onSelecionou!=null)
					thisInstance.onSelecionou.onSelecionou( m_tabela.get(position));
				dismiss();
			}
		});

		// Botao    
		butClose= (ImageButton)findViewById(R.id.frmpesqmaquina_close);
		butClose.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				dismiss();
			}
		});

		// Botao    
		butClear= (ImageButton)findViewById(R.id.frmpesqmaquina_clear);
		butClear.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				// The listener gets an empty Maquina, not null, when the choice is cleared.
				if (thisInstance.onSelecionou!=null)
					thisInstance.onSelecionou.onSelecionou(new Maquina() );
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

		private ArrayList<Maquina> elements;
		private Context context;

		public TabelaAdapter(Context ctx, ArrayList<Maquina> list ) { 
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

			Maquina m = elements.get(position);

			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Large displays get the wider row layout; both layouts must define the Codigo,
				// Descricao and Ano views looked up below.
				if (isBigDisplay)
					view = vi.inflate(R.layout.frmpesqmaquina_row_tab, null);
				else
					view = vi.inflate(R.layout.frmpesqmaquina_row, null);
			} 

			TextView v1 =(TextView)view.findViewById(R.id.frmpesqmaquina_row_Codigo);
			v1.setText(m.Codigo);
			TextView v2 =(TextView)view.findViewById(R.id.frmpesqmaquina_row_Descricao);
			v2.setText(m.Descricao );
			TextView v3 =(TextView)view.findViewById(R.id.frmpesqmaquina_row_Ano);
			// Only code, description and year are shown, although each Maquina carries every
			// column read by LoadTabela.
			v3.setText(m.Ano);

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
			m_tabela = new ArrayList<Maquina>();
			DB_Empresa db_es = null;
			DB_Transf db_o = null;

			// There is no ORDER BY, so rows appear in whatever order the database returns them.
			String m_sql = "Select * from TabMaquinas ";
			Cursor cur;

			// Matching ignores case: the online transfer name opens DB_Transf, any other name
			// opens that company's DB_Empresa.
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
				// Every column is copied as a string, including Peso and Cilindrada, so the caller
				// receives the whole record and not just the displayed fields.
				while (cur.moveToNext()) { 
					Maquina item = new Maquina();
					item.Codigo = cur.getString(cur.getColumnIndex("Codigo"));
					item.Descricao = cur.getString(cur.getColumnIndex("Descricao"));
					item.Ano = cur.getString(cur.getColumnIndex("Ano"));
					item.Motor = cur.getString(cur.getColumnIndex("Motor"));
					item.Carrocaria = cur.getString(cur.getColumnIndex("Carrocaria"));
					item.Peso = cur.getString(cur.getColumnIndex("Peso"));
					item.Pneumaticos = cur.getString(cur.getColumnIndex("Pneumaticos"));
					item.Cilindrada = cur.getString(cur.getColumnIndex("Cilindrada"));
					item.Marca = cur.getString(cur.getColumnIndex("Marca"));
					item.Modelo = cur.getString(cur.getColumnIndex("Modelo"));
					item.Cor = cur.getString(cur.getColumnIndex("Cor"));
					item.Situacao = cur.getString(cur.getColumnIndex("Situacao"));
					item.SituacaoObserva = cur.getString(cur.getColumnIndex("SituacaoObserva"));
					item.TipoMaquina = cur.getString(cur.getColumnIndex("TipoMaquina"));
					m_tabela.add(item); 
				} 
				cur.close();
			}            

			// Repeats the branch test from above, so the database that was opened is the one
			// closed.
			if (m_empresaname.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
				db_o.close(); } 
			else
				db_es.close();

			return null;
		}

		protected void onPostExecute(final Void unused) {
			// Runs on the UI thread after the query; until then the list has no adapter and shows
			// nothing.
			m_adapter = new TabelaAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			super.onPostExecute(unused);
		}
	}

}
