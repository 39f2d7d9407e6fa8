/*
 * Shows a list of records from a named table (clients, suppliers, products, works or any other)
 * fetched from a SOAP web service, and returns the record the user picks to the calling activity.
 * The search criteria live in the m_ string fields, filled from the code/description boxes or from
 * the filter and A-Z forms started for a result. GetRegistosPesq_OL sends those criteria with a
 * letter to the service and writes the Base64 reply as a local database file. LoadTabela then
 * reads that file into m_tabelarecs and binds TabelaAdapter, so the two tasks must run in that
 * order. Tapping a row, or a single auto-selected match, ends the activity with RESULT_OK carrying
 * "RegistoSel" and "TipoReg".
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class frmPesquisa_OL extends AppBaseActivity
{
	/**
	 * Set once in onCreate from Funcoes.IsBigDisplay; it picks the tablet layouts both for the
	 * screen and for each list row.
	 */
	boolean bigscr;
	Context m_ctx;
	/**
	 * Cleared at the start of every web request and filled from the reply or the exception; it is
	 * shown only when the request fails.
	 */
	String lastErrorMsg = "";
	/**
	 * Replaced with a new list on each LoadTabela run off the UI thread, then read by the adapter
	 * and the row click handler.
	 */
	ArrayList<RegistoTabela_OL> m_tabelarecs;
	ListView m_listview;
	TabelaAdapter m_adapter;
	TextView tvCabDescricaoAgeMar;
	TextView tvCabContrib;
	ImageButton butFiltros;
	ImageButton butPesquisar;
	
	private LinearLayout loPesqCodDesc;
	private EditText txtPesqCodigo;
	private EditText txtPesqDescricao;
	private Button butPesquisaCodDesc;
	
	/**
	 * Current search criteria, all empty at start, sent as SOAP parameters. The filter form
	 * overwrites the group, family, subfamily, code, description and tax-number criteria; the
	 * code/description box sets code and description.
	 */
	private String m_grupo="";
	private String m_familia="";
	private String m_subfamilia="";
	private String m_codigo="";
	private String m_descricao="";
	/**
	 * Comes from the "tabela" extra and drives the title, the visible columns, the search mode and
	 * the auto-selection rule.
	 */
	private String m_tabela="";
	private String m_letra="";
	private String m_contribuinte = "";
	private String m_obrascli = "";
	
	/**
	 * Delegates to the three-argument form with an empty ClienteObra, so the "obrascli" extra is
	 * always present.
	 */
	public static Intent GetBaseIntent(Context ctx, String tabela)
	{
		Intent it = new Intent(ctx, frmPesquisa_OL.class);
		it = GetBaseIntent(ctx, tabela, "");
		return it;
	}	

	/**
	 * Builds the launch intent with the "tabela" and "obrascli" extras that onCreate reads back.
	 */
	public static Intent GetBaseIntent(Context ctx, String tabela, String ClienteObra)
	{
		Intent it = new Intent(ctx, frmPesquisa_OL.class);
		Bundle bnds = new Bundle();
		bnds.putString("tabela", tabela);
		bnds.putString("obrascli", ClienteObra);
		it.putExtras(bnds);
		return it;
	}	

	@Override
	protected void onDestroy() 
	{
		// Pairs with the registerBaseActivityReceiver call in onCreate.
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		m_ctx = this;
		
		registerBaseActivityReceiver();
		bigscr = Funcoes.IsBigDisplay(this);
		if(bigscr)
			setContentView(R.layout.frmpesquisa_ol_tab);
		else
			setContentView(R.layout.frmpesquisa_ol);

		// Extras may be absent; m_tabela then stays "", and the title becomes "Pesquisa de " with
		// nothing after it.
		Bundle bnds = this.getIntent().getExtras();
		if(bnds != null)
		{
			if(bnds.containsKey("tabela"))
				m_tabela = bnds.getString("tabela");
			if(bnds.containsKey("obrascli"))
				m_obrascli = bnds.getString("obrascli");
		}
		
		tvCabContrib = (TextView)findViewById(R.id.frmpesquisa_ol_cabContribuinte);
		tvCabDescricaoAgeMar = (TextView)findViewById(R.id.frmpesquisa_ol_cabDescricaoAgeMar);
		// Hidden by default; only "produtos" makes this header visible. Table names are compared
		// in lower case, so "Clientes" and "clientes" behave alike.
		tvCabDescricaoAgeMar.setVisibility(View.GONE);
		
		if(m_tabela.toLowerCase().equals("clientes"))
		{
			tvCabDescricaoAgeMar.setVisibility(View.GONE);
			tvCabContrib.setVisibility(View.VISIBLE);
			setTitle("Pesquisa de Clientes");
		}
		else if(m_tabela.toLowerCase().equals("fornece"))
		{
			tvCabDescricaoAgeMar.setVisibility(View.GONE);
			tvCabContrib.setText("");
			setTitle("Pesquisa de Fornecedores");
		}
		else if(m_tabela.toLowerCase().equals("produtos"))
		{
			tvCabDescricaoAgeMar.setVisibility(View.VISIBLE);
			tvCabContrib.setText("");
			setTitle("Pesquisa de Produtos");
		}
		else if(m_tabela.toLowerCase().equals("obras"))
		{
			setTitle("Pesquisa de Obras");
		}
		else
			setTitle("Pesquisa de " + m_tabela);

		
		m_listview = (ListView)findViewById(R.id.frmpesquisa_ol_lvwTabela);		
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	        {
	        	// The position indexes m_tabelarecs directly, which lines up with the rows because
	        	// the adapter wraps that same list.
	        	RegistoTabela_OL m_tabelarec = m_tabelarecs.get(position);
	        	Intent it = new Intent();
	        	Bundle bnds = new Bundle();
	        	bnds.putSerializable("RegistoSel", m_tabelarec);
	        	bnds.putSerializable("TipoReg", m_tabela);
	        	it.putExtras(bnds);
	        	// The caller receives the whole record as "RegistoSel" and the table name as
	        	// "TipoReg".
	        	setResult(Activity.RESULT_OK, it);
	        	
	        	finish();
	        }
	    });

		butFiltros = (ImageButton)findViewById(R.id.frmpesquisa_ol_butFiltros);
		butPesquisar = (ImageButton)findViewById(R.id.frmpesquisa_ol_butPesq);
		butFiltros.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Code and description are cleared before the filter form opens, so it starts
				// without them.
				m_codigo="";
				m_descricao="";
        		Intent it = new Intent(m_ctx, frmPesquisa_OL_Filtros.class);
        		Bundle bnds = new Bundle();
        		bnds.putString("grupo", m_grupo);
        		bnds.putString("familia", m_familia);
        		bnds.putString("subfamilia", m_subfamilia);
        		bnds.putString("codigo", m_codigo);
        		bnds.putString("descricao", m_descricao);
        		bnds.putString("tabela", m_tabela);
        		bnds.putString("contribuinte", m_contribuinte);
        		bnds.putString("obrascli", m_obrascli);
        		it.putExtras(bnds);
        		// The reply is handled in onActivityResult under FRMPESQUISA_OL_FILTROS.
        		startActivityForResult(it, MainMod.FRMPESQUISA_OL_FILTROS);				
			}
		});
		// Only for products does the A-Z button get a product icon, sized for the screen type.
		if(m_tabela.toLowerCase().equals("produtos"))
		{
			if(bigscr)
				butPesquisar.setImageResource(R.drawable.product_blue_128);
			else
				butPesquisar.setImageResource(R.drawable.product_blue_48);
		}
		butPesquisar.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{
	    		// Every current criterion is passed on; the chosen letter comes back in
	    		// onActivityResult under FRMPESQUISA_OL_AZ.
	    		Intent it = frmPesquisa_OL_AZ.GetBaseIntent(m_ctx, m_tabela, m_grupo, m_familia, m_subfamilia, m_codigo, m_descricao, m_contribuinte, m_obrascli);
	    		startActivityForResult(it, MainMod.FRMPESQUISA_OL_AZ);
			}
		});
		
		loPesqCodDesc = (LinearLayout)findViewById(R.id.loPesqCodDesc);
		txtPesqCodigo = (EditText)findViewById(R.id.txtPesqCodigo);
		txtPesqDescricao = (EditText)findViewById(R.id.txtPesqDescricao);
		butPesquisaCodDesc = (Button)findViewById(R.id.butPesquisaCodDesc);
		
		// Both stay hidden unless code search mode is chosen below.
		loPesqCodDesc.setVisibility(View.GONE);
		butPesquisaCodDesc.setVisibility(View.GONE);
		
		// pesq: open the A-Z search directly; otherwise show the code/description search fields
		boolean pesq = true;
		// Clients with PesqCliCodigo == 1, suppliers with PesqForCodigo == 1, and works in every
		// case get the code/description fields; any other table opens the A-Z picker at once.
		if(m_tabela.toLowerCase().equals("clientes"))
		{
			if (MainMod.PesqCliCodigo == 1)
				pesq = false;
		}
		else if(m_tabela.toLowerCase().equals("fornece"))
		{
			if (MainMod.PesqForCodigo == 1)
				pesq = false;
		}

		if(m_tabela.toLowerCase().equals("obras"))
			pesq = false;
		
		// The simulated click starts the A-Z form as soon as the screen is created.
		if(pesq)
			butPesquisar.performClick();
		else
		{
			loPesqCodDesc.setVisibility(View.VISIBLE);
			butPesquisaCodDesc.setVisibility(View.VISIBLE);
			
			butPesquisaCodDesc.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					loPesqCodDesc.setVisibility(View.VISIBLE);
					butPesquisaCodDesc.setVisibility(View.VISIBLE);
					// The code is trimmed before use. If it is not empty and the company flag is
					// set, it passes through Funcoes.Zerar with width 10.
					m_codigo = txtPesqCodigo.getText().toString().trim();
					if(m_codigo.trim().length() > 0)
					{
						// Here the table name must match exactly in lower case, unlike the
						// lowercased checks above.
						if(m_tabela.equals("clientes"))
						{
							if(MainMod.EMP_ZerarClientes == 1)
								m_codigo = Funcoes.Zerar(m_codigo, 10);
						}
						else if(m_tabela.equals("fornece"))
						{
							if(MainMod.EMP_ZerarFornece== 1)
								m_codigo = Funcoes.Zerar(m_codigo, 10);
						}
					}
					m_descricao = txtPesqDescricao.getText().toString();
					// The empty letter leaves the search to the code and description criteria.
					new GetRegistosPesq_OL().execute("");
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{		
		// Cancelled results are ignored, so the list keeps whatever it showed before.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == MainMod.FRMPESQUISA_OL_FILTROS)
			{
				// New filter values replace the current criteria, including the code and
				// description returned by the form.
				m_grupo = intent.getExtras().getString("grupo");
				m_familia = intent.getExtras().getString("familia");
				m_subfamilia = intent.getExtras().getString("subfamilia");
				m_codigo = intent.getExtras().getString("codigo");
				m_descricao = intent.getExtras().getString("descricao");
				m_contribuinte = intent.getExtras().getString("contribuinte");
				// Reopens the A-Z picker so the new filters are applied together with a chosen
				// letter.
				butPesquisar.performClick();
			}
			if(requestCode == MainMod.FRMPESQUISA_OL_AZ)
			{
				// A result without a "letra" extra starts no search.
				if((intent != null) && (intent.getExtras().containsKey("letra")))
				{
					String letra = intent.getExtras().getString("letra");
					new GetRegistosPesq_OL().execute(letra);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Renders rows from the list passed in. The constructor keeps a reference to that list, not a
	 * copy.
	 */
	public class TabelaAdapter extends BaseAdapter 
	{
		private ArrayList<RegistoTabela_OL> elements;
		private Context c;
		
		public TabelaAdapter(Context context, ArrayList<RegistoTabela_OL> arr) 
		{
			elements = arr;
			c = context;
		}

		@Override
		public int getCount() 
		{
			return elements.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return elements.get(position);
		}

		public void Remove(int pos)
		{
			notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) 
		{
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RegistoTabela_OL reg = elements.get(position);
			View v = convertView;
			// A recycled view is reused; a new row is inflated only when none is given, using the
			// tablet row when bigscr is set.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(bigscr)
					v = vi.inflate(R.layout.frmpesquisa_ol_row_tab, null);
				else
					v = vi.inflate(R.layout.frmpesquisa_ol_row, null);
			}
			TextView tvCodigo = (TextView) v.findViewById(R.id.frmpesquisa_ol_row_Codigo);
			tvCodigo.setText(reg.Codigo);

			TextView tvDescricao = (TextView) v.findViewById(R.id.frmpesquisa_ol_row_Descricao);
			tvDescricao.setText(reg.Descricao);

			TextView tvDescricaoAgeMar = (TextView) v.findViewById(R.id.frmpesquisa_ol_row_DescricaoAgeMar);
			// Visibility is set on every bind, so a recycled row always gets the right state for
			// the current table.
			if(m_tabela.toLowerCase().equals("produtos"))
				tvDescricaoAgeMar.setVisibility(View.VISIBLE);
			else
				tvDescricaoAgeMar.setVisibility(View.GONE);
			tvDescricaoAgeMar.setText(reg.DescricaoAgeMar);

			TextView tvContrib = (TextView) v.findViewById(R.id.frmpesquisa_ol_row_Contribuinte);
			// The tax-number column is shown only for clients.
			if(m_tabela.toLowerCase().equals("clientes"))
			{
				tvContrib.setText(reg.Contribuinte);
				tvContrib.setVisibility(View.VISIBLE);
			}
			else
				tvContrib.setVisibility(View.GONE);
			
			return v;
		}
	}

    /**
     * Second stage of a search: it loads the result database written by GetRegistosPesq_OL into
     * the list and shows it.
     */
    private class LoadTabela extends AsyncTask<String, Void, String> 
    {
        private final ProgressDialog dialog = new ProgressDialog(frmPesquisa_OL.this);
        
        @Override
        protected void onPreExecute() 
        {        	
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... s0) 
        {
        	// The query runs on the background thread. onPostExecute then binds the result on the
        	// UI thread.
        	LoadTabela();
        	return null;
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
        	super.onPostExecute(result);
        	this.dialog.dismiss();
            // A new adapter is created each time over the freshly built list.
            m_adapter = new TabelaAdapter(m_ctx, m_tabelarecs);            
            m_listview.setAdapter(m_adapter);
            boolean autosel = false;
			if (m_tabela.equals("clientes"))
			{
				if(MainMod.PesqCliCodigo == 1)
					autosel = true;
			}
			else if (m_tabela.equals("fornece"))
			{
				if(MainMod.PesqForCodigo == 1)
					autosel = true;
			}
		
            // Example: in client code mode (PesqCliCodigo == 1), a search that yields exactly one
            // row returns that client at once with no tap. Zero or two or more rows leave the list
            // on screen.
            if(autosel && (m_tabelarecs.size() == 1))
            {
	    	    RegistoTabela_OL m_tabelarec = m_tabelarecs.get(0);
	    	    Intent it = new Intent();
	    	    Bundle bnds = new Bundle();
	    	    bnds.putSerializable("RegistoSel", m_tabelarec);
	    	    bnds.putSerializable("TipoReg", m_tabela);
	    	    it.putExtras(bnds);
	    	    setResult(Activity.RESULT_OK, it);
	    	    finish();
            }
        }
        
        private void LoadTabela() 
    	{
	    	try
	    	{
	    		// A new list is made on every run. If an exception occurs, the list keeps only the
	    		// rows read before it.
	    		m_tabelarecs = new ArrayList<RegistoTabela_OL>();
	    		String q ="";
	    		RegistoTabela_OL m_registo;
	    		// Opens the same database name the web task wrote under the app's databases
	    		// directory.
	    		DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf_Pesq);
	    		db.open();
	    		// Comparing NumRegisto with itself keeps only rows whose NumRegisto is not null.
	    		// Results are ordered by description.
	    		q = "Select * from TabelaResult Where TabelaResult.NumRegisto=TabelaResult.NumRegisto Order By TabelaResult.Descricao";
	            Cursor cursor = null;
				cursor = db.Database().rawQuery(q, null);
				if (cursor != null)
				{
					// With zero rows the list stays empty and the screen shows nothing.
					if(cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						do
						{
							m_registo = new RegistoTabela_OL();
							m_registo.Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
							m_registo.Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
							m_registo.TipoCli = cursor.getString(cursor.getColumnIndex("TipoCli"));
							m_registo.Diversos = cursor.getInt(cursor.getColumnIndex("Diversos"));
							// Each optional column is read in its own try, so a table without that
							// column still yields the record with that field left unset.
							try{m_registo.Observa = cursor.getString(cursor.getColumnIndex("Observa"));}catch(Exception e){e.printStackTrace();}
							try{m_registo.Contribuinte = cursor.getString(cursor.getColumnIndex("Contribuinte"));}catch(Exception e){e.printStackTrace();}
							try{m_registo.Movimenta = cursor.getInt(cursor.getColumnIndex("Movimenta"));}catch(Exception e){e.printStackTrace();}
							try{m_registo.IvaCaixa = cursor.getInt(cursor.getColumnIndex("IvaCaixa"));}catch(Exception e){e.printStackTrace();}
							m_registo.Grupo = cursor.getString(cursor.getColumnIndex("Grupo"));
							m_registo.Familia = cursor.getString(cursor.getColumnIndex("Familia"));
							m_registo.Subfamilia = cursor.getString(cursor.getColumnIndex("SubFamilia"));
							try{m_registo.DescricaoAgeMar = cursor.getString(cursor.getColumnIndex("DescricaoAgeMar"));}catch(Exception e){e.printStackTrace();}
							m_tabelarecs.add(m_registo);
						}while(cursor.moveToNext());
					}
					cursor.close();
				}
				db.close();
			}
	    	catch (Exception ex)
	    	{
				ex.printStackTrace();
			}
    	}
    }
	
    /**
     * First stage of a search: it sends the criteria and the letter to the web service and writes
     * the returned database file. On success it starts LoadTabela.
     */
    private class GetRegistosPesq_OL extends AsyncTask<String, Void, Boolean>
    {
        private final ProgressDialog dialog = new ProgressDialog(frmPesquisa_OL.this);

        @Override
        protected Boolean doInBackground(String... arg0) 
        {
        	lastErrorMsg = "";
    		boolean res = false;
        	
    		String wsdlURL = MainMod.WS_AUtilService_ServerAddress;
    		String SOAP_ACTION_EXEC = "http://tempuri.org/IAndroidImport/AUtil_OL_PesquisaResult";
    		String WS_NAMESPACE = "http://tempuri.org/";
    		String metodo = "AUtil_OL_PesquisaResult";
    		
    		// The request carries the SQL server connection values from MainMod, the table, the
    		// letter, every criterion, the user and obrascli, each as a named property.
    		SoapObject request = new SoapObject(WS_NAMESPACE, metodo );
    		PropertyInfo pi = new PropertyInfo();
    		pi.setName("sqlServer");
    		pi.setValue(MainMod.WS_AUtilService_SQLServer);
            request.addProperty(pi);

    		pi = new PropertyInfo();
    		pi.setName("dbName");
    		pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
            request.addProperty(pi);

    		pi = new PropertyInfo();
    		pi.setName("uid");
    		pi.setValue(MainMod.WS_AUtilService_SQLLogin);
            request.addProperty(pi);

    		pi = new PropertyInfo();
    		pi.setName("pwd");
    		pi.setValue(MainMod.WS_AUtilService_SQLPassword);
            request.addProperty(pi);
            
    		pi = new PropertyInfo();
    		pi.setName("tabela");
    		pi.setValue(m_tabela);
            request.addProperty(pi);

    		pi = new PropertyInfo();
    		pi.setName("letra");
    		// The letter is "" in code mode, or the letter returned by the A-Z form.
    		pi.setValue(arg0[0]);
            request.addProperty(pi);
            
    		pi = new PropertyInfo();
    		pi.setName("cod");
    		pi.setValue(m_codigo);
            request.addProperty(pi);
            
    		pi = new PropertyInfo();
    		pi.setName("desc");
    		pi.setValue(m_descricao);
            request.addProperty(pi);
            
            pi = new PropertyInfo();
    		pi.setName("gru");
    		pi.setValue(m_grupo);
            request.addProperty(pi);
            
            pi = new PropertyInfo();
    		pi.setName("fam");
    		pi.setValue(m_familia);
            request.addProperty(pi);
            
            pi = new PropertyInfo();
    		pi.setName("sub");
    		pi.setValue(m_subfamilia);
            request.addProperty(pi);
            
            pi = new PropertyInfo();
    		pi.setName("contrib");
    		pi.setValue(m_contribuinte);
            request.addProperty(pi);

            pi = new PropertyInfo();
    		pi.setName("utilizador");
    		pi.setValue(MainMod.Utilizador);
            request.addProperty(pi);
            
            pi = new PropertyInfo();
    		pi.setName("obrascli");
    		pi.setValue(m_obrascli);
            request.addProperty(pi);
    		
    		// Turns off HTTP keep-alive for the whole process before the call.
    		System.setProperty("http.keepAlive", "false");
        	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	// Sets the .NET-style encoding for the SOAP envelope.
        	envelope.dotNet = true;
        	envelope.setOutputSoapObject(request);
    		
    		 
    		// The timeout is 600000 ms, which is ten minutes.
    		HttpTransportSE androidHttpTransport = new HttpTransportSE(wsdlURL, 600000);
    		
    	 	try 
    		{
    			androidHttpTransport.call(SOAP_ACTION_EXEC, envelope);
    			String s = envelope.getResponse().toString();
    			// A reply starting with "exp_", in any case, is error text. It is kept as the
    			// message, and res stays false.
    			if(s.toLowerCase().startsWith("exp_"))
    				lastErrorMsg = s;    			
    			else
    			{
    				// the response is the Base64 encoded results database
        			byte[] b = Base64.decode(s);
        	    	try 
        	    	{
        	    		// The decoded bytes overwrite the database file at this path, which is the
        	    		// one LoadTabela opens.
        	    		File f = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf_Pesq);
        				FileOutputStream fos = new FileOutputStream(f);
        				try
        				{
        					fos.write(b);
        				}
        				finally
        				{
        					// The stream is closed even when the write throws. That exception is
        					// then caught below and its message kept.
        					fos.close();
        				}
        	    		// Success is reported only once the file has been fully written.
        	    		res = true;
        			} 
        	    	catch (Exception ex) 
        	    	{
        	    		lastErrorMsg = ex.getMessage();
        			}
    			}
    		}
    	 	catch (ConnectException ex)
    	 	{
    	 		// A connection failure gets a fixed message asking the user to check the server
    	 		// settings and the import service.
    	 		lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
    		} 
    	 	catch (Exception ex) 
    		{
    			lastErrorMsg = ex.getMessage();
    		}
    		
    		return res;
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {
            // On success the load task is chained and this dialog is closed; LoadTabela shows its
            // own dialog.
            if(result)
            {
            	new LoadTabela().execute(new String[]{});
        		dialog.dismiss();
            }
            else
            {
            	// On failure the user hears the fail sound and sees the filtered error. Closing
            	// the alert finishes the activity without setResult, so the caller gets
            	// RESULT_CANCELED.
            	this.dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
        		Alert alrt = new Alert(m_ctx);
        		alrt.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + 
        				MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				alrt.setOnRetAlertListener(new Alert.RetAlertListener()
				{
					@Override
					public void RetAlert(Context ctx, int Id,String Titulo, String Mensagem, String Res)
					{
						finish();
					}
				});
        	}
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();
            super.onPreExecute();
        }
    }
	
}
