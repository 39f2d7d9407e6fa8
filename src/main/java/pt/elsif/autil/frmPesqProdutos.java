/*
 * Product lookup screen. A code and/or description comes from typing, from the camera scanner
 * activity or from a Zebra hardware scan. Offline, LoadProdutos_OffLine queries the local company
 * database. Online, ImportaListaProdutos runs first and LoadProdutos then reads the table it
 * filled. Each load replaces mrecs_Produtos, which ProdutosAdapter shows; tapping a row, or a
 * search with exactly one hit, opens frmDadosProdutos. Online, the warehouse button runs
 * Get_Armazens, which downloads a warehouse database, then LoadArmazens, which shows a selection
 * dialog whose checked codes are saved as a setting that the online import sends along.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmPesqProdutos  extends Activity{
	
    private Context mctx;
	EditText txtProduto;
	EditText txtDescricao;
	ImageButton butPesquisar;
	private ListView m_lvwProdutos;

	private ProgressDialog _pgdial;
	
	/**
	 * Current search results, read directly by ProdutosAdapter. Each load task replaces the whole
	 * list rather than adding to it, and binds a new adapter to it.
	 */
	private ArrayList<Produto> mrecs_Produtos = new ArrayList<Produto>();
	
	private ProdutosAdapter m_produtos_adapter;
	/**
	 * Taken from the "offline" extra in onCreate. It picks local search or online import, and it
	 * hides the warehouse button when true.
	 */
	private boolean m_offline = true;
	private CheckBox chkVerSoExist;
	
	private Button butSelArmazem;
	private ZebraScanner mZebraScanner;
	/**
	 * Set once in onCreate from Funcoes.IsBigDisplay. It selects the tablet variants of the screen
	 * layout and of the product rows.
	 */
	private boolean bigscr = false;
	
	/**
	 * Last hardware scan, or null if none. While its product code still equals the code field, the
	 * offline search uses an exact match and the online import gets CodExacto.
	 */
	private ConteudoCodBarras mConteudoCodBarras;
	
	
	/**
	 * onCreate reads the "offline" boolean from the intent extras without a null check, so the
	 * screen must be started with an intent that carries this bundle.
	 */
	public static Intent GetBaseIntent(Context packageContext,boolean OffLine){
		Intent it = new Intent(packageContext,frmPesqProdutos.class);
		Bundle extras = new Bundle();		
		extras.putBoolean("offline", OffLine);		
		it.putExtras(extras);
		return it;
	}
	
	ArmazensAdapter m_adapter_arm;
	ListView m_lvwArmazens;
	
	/**
	 * Warehouses shown in the selection dialog. Ligado is 1 when a row is checked and 0 when not;
	 * the adapter, the row taps and the context menu all change these same objects.
	 */
	ArrayList<Armazem> m_armazens = new ArrayList<Armazem>();
	ImportaListaProdutos mimportatab;

	/**
	 * Builds the label from the saved "code;code;" setting. For example, "A1;B2;" becomes "Apenas
	 * produtos com exist.: A1; B2; ". An empty setting gives the no-stock-control text.
	 */
	private void SetButArmText() {
		String linhaarm = SaveSettings.getStringSetting(mctx, "frmpesqprodutos_ListaArmazens", "");	
		linhaarm = linhaarm.replaceAll(";", "; ");
		if (linhaarm.length() > 0) butSelArmazem.setText("Apenas produtos com exist.: " + linhaarm);
		else	butSelArmazem.setText("Sem controlo de exist.");			
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mctx = this;
    	// The big-display check has to come first, because it decides which layout, and so which
    	// view ids, the findViewById calls below find.
    	bigscr = Funcoes.IsBigDisplay(this);
    	if (bigscr) setContentView(R.layout.frmpesqprodutos_tab);
    	else   setContentView(R.layout.frmpesqprodutos);
    	setTitle("Consulta de Produtos"); 	
    	
    	// Must be read before the button setup below, which hides the warehouse button and
    	// branches the search on this flag.
    	m_offline = this.getIntent().getExtras().getBoolean("offline");
    	
    	txtProduto = (EditText)findViewById(R.id.pesqprodutos_txtCodigo);
    	txtDescricao = (EditText)findViewById(R.id.pesqprodutos_txtDescricao);
    	butPesquisar = (ImageButton)findViewById(R.id.pesqprodutos_butPesquisar);
    	m_lvwProdutos = (ListView)findViewById(R.id.pesqprodutos_lvwProdutos);

    	Funcoes.SetCorCab(this, R.id.frmpesqprodutos_lvprodutos_codigo_cab); 
    	Funcoes.SetCorCab(this, R.id.frmpesqprodutos_lvwprodutos_descricao_cab); 
    	Funcoes.SetCorCab(this, R.id.frmpesqprodutos_lvwprodutos_descricaoagemar_cab); 
    	
    	// The editor action (for example Enter or Done) on either field runs the search. Returning
    	// false lets the keyboard's default handling go on.
    	txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {					
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				butPesquisar.performClick();
				return false;
			}
		});
    	// A long press opens the camera scanner, but only when the code field is empty. The
    	// barcode comes back through onActivityResult, which fills the field and searches.
    	txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				Intent it;
				if (txtProduto.getText().toString().trim().length() == 0 ){
					it = frmScanner.GetBaseIntent(mctx,"Scan");
					startActivityForResult(it,MainMod.FRMSCANNER);
				}				
				return false;
			}
		});
    	txtDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {					
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				butPesquisar.performClick();
				return false;
			}
		});
    	
    	
    	
    	chkVerSoExist = (CheckBox)findViewById(R.id.frmpesqprodutos_chkVerSoExist);    
    	// Each change is written to the active row of the Configura table and to
    	// MainMod.VeApenasComExist. The setChecked call further down, which fires this listener
    	// only if the state changes, writes back the value it has just read.
    	chkVerSoExist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DB_Config cfg = new DB_Config(mctx,MainMod.DB_ConfigName);
        		cfg.open();
        		ContentValues iniReg = new ContentValues();
        		if (isChecked) {
        			iniReg.put("VeApenasComExist", 1); 
        			MainMod.VeApenasComExist = 1;
        		}	
        		else {
        			iniReg.put("VeApenasComExist", 0);
        			MainMod.VeApenasComExist = 0;
        		}	
        		cfg.Database().update("Configura", iniReg,"activo=1",null);
        		cfg.close();			
			}
		});
    	butSelArmazem = (Button)findViewById(R.id.butSelArmazem);
    	butSelArmazem.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new Get_Armazens().execute();
			}
		});
    	SetButArmText();
    	// The warehouse filter is only sent with the online import, so the button is hidden
    	// offline.
    	if (m_offline){
    		butSelArmazem.setVisibility(View.GONE);
    	}    	
    	
    	butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Alert alert = new Alert(mctx);
				// At least one of the two fields must hold text. Otherwise the user gets a fail
				// sound and an alert, and no search starts.
				if (txtProduto.getText().length() == 0 && txtDescricao.getText().length()==0){
					VibraSounds.Play_Fail(mctx);
					alert.ShowInfoAlert("Atenção", "Tem que introduzir pelo menos 1 caractere na pesquisa", "Ok").show();
					return;
				}
				
				if (m_offline) {					
					String m_codigo;
					
					m_codigo = txtProduto.getText().toString();
					// With no code, only the description is searched, and the code conversion step
					// below is skipped.
					if (m_codigo.trim().length() == 0){
						new LoadProdutos_OffLine("",txtDescricao.getText().toString()).execute();
						return;						
					}
					else	_pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Carregando Produtos...", true);
					
					String CodParaConverter;
		            // When MainMod.EMP_ZerarProduto is 1, the typed code first goes through
		            // Funcoes.Zerar with length 15 before conversion.
		            if (MainMod.EMP_ZerarProduto == 1) CodParaConverter = Funcoes.Zerar(m_codigo, 15); 
		            else CodParaConverter = m_codigo;
					
					// The conversion finishes through a callback. The progress dialog opened above
					// is dismissed there, just before the offline load starts.
					ConverteCodigoProduto covcod = new ConverteCodigoProduto(mctx, CodParaConverter,false);							
					covcod.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
						
						public void onTerminou(String codigo, boolean showscan, double pqt) {	
							// A converted code that begins with "654321" is looked up in
							// ProdutosInventario.CodigoBarras. If a row matches, its Codigo
							// replaces the search code and is also shown in the code field; if
							// none matches, the code stays as it was.
							if (codigo.startsWith("654321")){
								DB_Empresa dbemp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
								dbemp.open();
								Cursor c = dbemp.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? Order By CodigoBarras Desc", new String[] {codigo});
								if (c!= null){
									if (c.getCount()>0 && c.moveToNext()){
										codigo = c.getString(c.getColumnIndex("Codigo"));
										txtProduto.setText(codigo);
									}
									c.close();
								}
								dbemp.close();
							}
							_pgdial.dismiss();
							new LoadProdutos_OffLine(codigo,txtDescricao.getText().toString()).execute();
						}
					});
					covcod.Converte();															
					
				}
				else {
					// The online search imports matching products into the transfer database. The
					// finish callback starts LoadProdutos whatever the success flag says, so the
					// list shows whatever that table holds.
					mimportatab = new ImportaListaProdutos();
					mimportatab.Ctx = mctx;
					mimportatab.Codigo = txtProduto.getText().toString();
					mimportatab.Descricao = txtDescricao.getText().toString();
					mimportatab.ListaArmazens = SaveSettings.getStringSetting(mctx, "frmpesqprodutos_ListaArmazens", "");
					// If the scanned product code equals the code field, the import is asked for
					// that exact code instead of a partial match.
					if (mConteudoCodBarras != null){
						if (mConteudoCodBarras.getCodProduto().equals(txtProduto.getText().toString()))
							mimportatab.CodExacto = true;
					}
					mimportatab.setOnImportaFinishedListener(new ImportaListaProdutos.ImportaListaFinishedListener(){

						public void onImportaListaFinished(boolean b,
								String errodesc) {
							new LoadProdutos().execute();
						}                                              
						
					});
					mimportatab.execute();					
				}
			}
		});
    	// The clicked position indexes mrecs_Produtos directly, because the adapter's item ids are
    	// positions in that list.
    	m_lvwProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				Produto prod = mrecs_Produtos.get(position);				
				Intent it = frmDadosProdutos.GetBaseIntent(mctx, prod, m_offline);
				startActivityForResult(it,MainMod.FRMDADOSPRODUTOS);				
			}
		});
    	

    	// Loads the saved "only with stock" flag from the active config row before setting the
    	// checkbox, so the global and the UI match on start.
    	DB_Config dbcfg = new  DB_Config(mctx,MainMod.DB_ConfigName);
		dbcfg.open();
		Cursor cv1 = dbcfg.Database().rawQuery("Select VeApenasComExist from configura where activo=1",null);
		if (cv1.moveToNext()){
			MainMod.VeApenasComExist = cv1.getInt(cv1.getColumnIndex("VeApenasComExist"));
		}
		cv1.close();
		dbcfg.close();
		chkVerSoExist.setChecked((MainMod.VeApenasComExist == 1 ? true : false));
		// After a rotation or restart, the results saved in onSaveInstanceState are restored and
		// rebound without querying again.
		if (savedInstanceState!= null) {
			if (savedInstanceState.containsKey("recs_produtos")) {
		    	mrecs_Produtos = (ArrayList<Produto>)savedInstanceState.getSerializable("recs_produtos");
		    	if (mrecs_Produtos != null){
		    		m_produtos_adapter = new ProdutosAdapter();
		    		m_lvwProdutos.setAdapter(m_produtos_adapter);
		    	}
			}
		}	
		// Hardware scans are parsed into ConteudoCodBarras, using the raw bytes when the scanner
		// supplies them. A non-empty product code fills the field and runs the search. The
		// receiver registered here is unregistered in onDestroy.
		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener(){

			public void ScanReceived(String rawbarcode,
					ArrayList<byte[]> rawbytes) {
				if  (rawbytes != null) 	mConteudoCodBarras = new ConteudoCodBarras(rawbytes);
				else mConteudoCodBarras = new ConteudoCodBarras(rawbarcode);
				if  (mConteudoCodBarras.getCodProduto().trim().length() != 0) {
					txtProduto.setText(mConteudoCodBarras.getCodProduto());
					butPesquisar.performClick();
				}
				
			}
			
		});
		mZebraScanner.RegisterReceiver();
    }
	
	
	/**
	 * Pairs with RegisterReceiver in onCreate, so that scans stop being delivered to this
	 * destroyed activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mZebraScanner.UnregisterReceiver();
	}
	
	/**
	 * Only a RESULT_OK from the scanner triggers a search. The fields are cleared on every return,
	 * including from frmDadosProdutos. The code text is read synchronously inside the search
	 * click, so a search started here has already captured it before the clearing.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
		if (resultCode == Activity.RESULT_OK){
			if (requestCode==MainMod.FRMSCANNER){
				Bundle b = data.getExtras();
				String material = b.getString("barcode");
				txtProduto.setText(material);
				txtProduto.requestFocus();
				butPesquisar.performClick();				
			}
		}
		}
		catch (Exception e) {Log.e("Scan",e.getMessage(),e);}
		txtProduto.setText("");
		txtDescricao.setText("");
		txtProduto.requestFocus();
	}	
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty result list is not saved, so onCreate finds no "recs_produtos" key and leaves
		// the list empty.
		if (mrecs_Produtos.size() != 0) outState.putSerializable("recs_produtos", mrecs_Produtos);
	}

	/**
	 * Reads the outer mrecs_Produtos field on every call, so it always shows the list most
	 * recently assigned by a load task.
	 */
	private class ProdutosAdapter extends BaseAdapter{

		public int getCount() {			
			return mrecs_Produtos.size();
		}

		public Object getItem(int position) {			
			return mrecs_Produtos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflated rows are reused when Android passes one back. Each field is rewritten for the
		 * current product and tagged with its position. Any exception is printed, and the view is
		 * still returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
			Produto prod = mrecs_Produtos.get(position);
			if (convertView == null){
				LayoutInflater li = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) convertView = li.inflate(R.layout.frmpesqprodutos_lvwprodutos_row_tab, null);
				else convertView = li.inflate(R.layout.frmpesqprodutos_lvwprodutos_row, null);
				convertView.setId(position);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.frmpesqprodutos_lvwprodutos_codigo);
			tv.setText(prod.Codigo);
		
			tv.setTag(position);
			tv = (TextView) convertView.findViewById(R.id.frmpesqprodutos_lvwprodutos_descricao);			
			tv.setText(prod.Descricao);
			tv.setTag(position);
			tv = (TextView) convertView.findViewById(R.id.frmpesqprodutos_lvwprodutos_descricaoagemar);			
			tv.setText(prod.DescricaoAgeMar);
			tv.setTag(position);					
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
			return convertView;
		}		
	}

	/**
	 * Searches the local company database on a worker thread, between a progress dialog shown in
	 * onPreExecute and dismissed in onPostExecute.
	 */
	private class  LoadProdutos_OffLine extends AsyncTask<String, Void, Void>{

		String m_Codigo;
		String m_Descricao;
		String m_ConteudoTxtCodigo="";
        private ProgressDialog pgdial;
        private ArrayList<Produto> m_novos = new ArrayList<Produto>();
		
        
		/**
		 * Runs on the UI thread, so it takes a copy of the code field's text here. doInBackground
		 * can then compare it with the last scan without touching views.
		 */
		public LoadProdutos_OffLine(String codigo,String descricao){
			m_Codigo= codigo;
			m_Descricao = descricao;
			m_ConteudoTxtCodigo = txtProduto.getText().toString();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(mctx,"Aguarde por Favor!","Carregando Produtos...",true);
		}
		
		protected Void doInBackground(String... params) {
			// The rows are collected into a separate list on the worker thread. onPostExecute
			// then swaps it in and binds a new adapter to the new list.
			DB_Empresa dbarm = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			dbarm.open();
			// The left join keeps products that have no inventory row; their TipoProduto becomes
			// '' through ifnull. The distinct removes duplicates caused by several inventory rows
			// per product.
			String sql = "Select  distinct Produtos.Codigo,Produtos.Descricao, Produtos.DescricaoAgeMar, ifnull(ProdutosInventario.TipoProduto,'') as TipoProduto from Produtos Left Outer Join ProdutosInventario on ProdutosInventario.Codigo=Produtos.Codigo Where Produtos.NumRegisto>0 ";
			ArrayList<String>paras = new ArrayList<String>();
			// A typed code is matched as a substring: "123" becomes "%123%", which matches
			// "A1234". Only a code that still equals the last scan's product code uses equality.
			if (m_Codigo.trim().length()>0) {
				if (mConteudoCodBarras != null){
					if (mConteudoCodBarras.getCodProduto().equals(m_ConteudoTxtCodigo)) {						
						paras.add(m_Codigo.trim());
						sql += " and Produtos.Codigo = ? ";
					}
					else {
						paras.add("%" + m_Codigo.trim() + "%");
						sql += " and Produtos.Codigo Like ? ";
					}
				}
				else{
					paras.add("%" + m_Codigo.trim() + "%");
					sql += " and Produtos.Codigo Like ? ";
				}
			}	
			// The description may match either description column. The situation filter from
			// MainMod.sqlSituacoesPesquisa is appended only in this branch, so a code-only search
			// does not get it.
			if (m_Descricao.length()>0) {
				sql += " and (Produtos.Descricao Like ? or Produtos.DescricaoAgeMar Like ?) ";
				paras.add("%" + m_Descricao.trim() + "%");	
				paras.add("%" + m_Descricao.trim()+ "%");
				sql += MainMod.sqlSituacoesPesquisa(mctx, MainMod.Utilizador, "Produtos.Situacao");
			}			
				sql += " Order By Produtos.Descricao ";
			Cursor c; 
			if (paras.size() != 0) {
				String[] wheres = paras.toArray(new String[paras.size()]);
				c = dbarm.Database().rawQuery(sql,wheres);
			}
			else c = dbarm.Database().rawQuery(sql,null);
				while(c.moveToNext()){									
					Produto prod = new Produto();					
					prod.Codigo = c.getString(c.getColumnIndex("Codigo"));					
					prod.Descricao = c.getString(c.getColumnIndex("Descricao"));
					prod.DescricaoAgeMar = c.getString(c.getColumnIndex("DescricaoAgeMar"));
					
					String tipoprod = c.getString(c.getColumnIndex("TipoProduto"));
											
					// Maps the inventory type to flags: "R" gives Referencias=1, "L" gives
					// Lotes=1, and anything else, including the '' from the join, leaves both at
					// 0.
					if (tipoprod.equals("R")) {
						prod.Lotes = 0;
						prod.Referencias = 1;
					}	
					else if (tipoprod.equals("L")) {
						prod.Lotes = 1;
						prod.Referencias = 0;
					}	
					else {
						prod.Lotes = 0;
						prod.Referencias = 0;
					}	
					
					m_novos.add(prod);
				}
				c.close();
			dbarm.close();
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			try {
			// The field is cleared just before the test, so a new adapter is always bound to the
			// new list. More than one hit clears the search fields. Exactly one hit opens its
			// details at once, and zero hits leave an empty list.
			mrecs_Produtos = m_novos;
			m_produtos_adapter = null;
			if (mrecs_Produtos.size()>1) {
				txtProduto.setText("");
				txtDescricao.setText("");
			}	
			if (m_produtos_adapter == null) {
				m_produtos_adapter = new ProdutosAdapter();
				m_lvwProdutos.setAdapter(m_produtos_adapter);
			}
			else m_produtos_adapter.notifyDataSetChanged();
			
			if (mrecs_Produtos.size() == 1){
				Produto prod = mrecs_Produtos.get(0);								
				Intent it = frmDadosProdutos.GetBaseIntent(mctx, prod, m_offline);
				startActivityForResult(it,MainMod.FRMDADOSPRODUTOS);				
			}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
	}

	/**
	 * Reads back what ImportaListaProdutos wrote to the transfer database. No arguments are bound:
	 * every row with NumRegisto>0 is loaded, ordered by description.
	 */
	private class  LoadProdutos extends AsyncTask<String, Void, Void>{
		private ArrayList<Produto> m_novos = new ArrayList<Produto>();

		
	        private ProgressDialog pgdial;
		
        
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(mctx,"Aguarde por Favor!","Carregando Produtos...",true);
		}
		
		protected Void doInBackground(String... params) {
			DB_Transf dbarm = new DB_Transf(mctx,MainMod.DB_TransfName);
			dbarm.open();
			ArrayList<String>paras = new ArrayList<String>();
			String sql = "Select * from Produtos Where NumRegisto>0  Order By Descricao ";
			String[] wheres = null;
			if (paras.size() != 0) wheres =  paras.toArray(new String[paras.size()]);
			Cursor c = dbarm.Database().rawQuery(sql, wheres);			
				while(c.moveToNext()){									
					Empresa cli = new Empresa();
					Produto prod = new Produto();
					prod.Codigo = c.getString(c.getColumnIndex("Codigo"));
					prod.Descricao = c.getString(c.getColumnIndex("Descricao"));
					prod.DescricaoAgeMar = c.getString(c.getColumnIndex("DescricaoAgeMar"));
					// Unlike the offline search, the lot and reference flags come straight from
					// the Lote and Referencia integer columns.
					prod.Lotes = c.getInt(c.getColumnIndex("Lote"));
					prod.Referencias = c.getInt(c.getColumnIndex("Referencia"));
					
					m_novos.add(prod);
				}
				c.close();
			dbarm.close();
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			// Same result handling as the offline task: a new adapter, the fields cleared on more
			// than one hit, and details opened on exactly one.
			mrecs_Produtos = m_novos;
			m_produtos_adapter = null;
			try {
			if (mrecs_Produtos.size()>1) {
				txtProduto.setText("");
				txtDescricao.setText("");
			}	
			if (m_produtos_adapter == null) {
				m_produtos_adapter = new ProdutosAdapter();
				m_lvwProdutos.setAdapter(m_produtos_adapter);
			}
			else m_produtos_adapter.notifyDataSetChanged();
			
			if (mrecs_Produtos.size() == 1){
				Produto prod = mrecs_Produtos.get(0);								
				Intent it = frmDadosProdutos.GetBaseIntent(mctx, prod, m_offline);
				startActivityForResult(it,MainMod.FRMDADOSPRODUTOS);				
			}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
	}

	
	/**
	 * Reads the downloaded warehouse database on a worker thread. It then builds the selection
	 * dialog on the UI thread. It is started only after Get_Armazens has written the file.
	 */
	private class LoadArmazens extends AsyncTask<String,Void,String>{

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
			final Dialog dial = new Dialog(mctx);
			dial.setContentView(R.layout.frmpesqprodutos_importaarm);
			dial.setTitle("Seleção de armazéns");
			
			String linhaarm = SaveSettings.getStringSetting(mctx, "frmpesqprodutos_ListaArmazens", "");			
			// Marks the saved warehouses as checked. The leading ";" makes every code in the saved
			// list end and start with ";", so "A1" matches in "A1;B2;" but not in "XA1;".
			Iterator<Armazem> iter = m_armazens.iterator();
			while (iter.hasNext()) {
				Armazem doc = iter.next();
				// the saved list has the form "code;code;", so match whole codes only
				if ((";" + linhaarm).contains(";" + doc.Codigo + ";"))doc.Ligado = 1; 
			}			
			
			m_lvwArmazens =(ListView)dial.findViewById(R.id.frmpesqprodutos_importaarm_lvwArmazens);  
			m_adapter_arm = new ArmazensAdapter(mctx,m_armazens);
			m_lvwArmazens.setAdapter(m_adapter_arm);
			
			Button but = (Button)dial.findViewById(R.id.frmpesqprodutos_importaarm_butCancelar);
			but.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dial.dismiss();					
				}
			});
			
			// Joins the checked codes as "code;" entries and saves them; none checked saves "".
			// The button label is then refreshed from the setting.
			but = (Button)dial.findViewById(R.id.frmpesqprodutos_importaarm_butSelecionar);
			but.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					String linhaarm = "";
					boolean algumligado = false;
					Iterator<Armazem> iter = m_armazens.iterator();
					while (iter.hasNext()){
						Armazem doc = iter.next();
						if (doc.Ligado == 1){
							linhaarm += doc.Codigo + ";";
							algumligado = true;
						}	
					}
					
					SaveSettings.setStringSetting(mctx, "frmpesqprodutos_ListaArmazens", linhaarm);
					dial.dismiss();
					if (algumligado)  SetButArmText();					
				    else SetButArmText();				    
				}
			});
			
			// A tap on a row flips Ligado between 0 and 1 through 1 - Ligado, then redraws the
			// rows.
			m_lvwArmazens.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					Armazem line = m_armazens.get(position);
					line.Ligado = 1 - line.Ligado;
					m_adapter_arm.notifyDataSetChanged();				
				}
						
			});
			
			// The long-press menu offers three actions, all handled by clickMenu. The same menu is
			// also handed to ContextMenuDialog, whose selection goes to clickMenu as well.
			registerForContextMenu(m_lvwArmazens );
			m_lvwArmazens .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
						menu.setHeaderTitle("Opções diversas");
						menu.add(0,MainMod.cmnuInverte,1,"Inverte");
						menu.add(0,MainMod.cmnuLigaTodos,2,"Liga Todos");
						menu.add(0,MainMod.cmnuDesligaTodos,3,"Desliga Todos");
						menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {							
							public boolean onMenuItemClick(MenuItem item) {
								clickMenu(item);									
								return false;
							}
						});
						menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {							
							public boolean onMenuItemClick(MenuItem item) {
								clickMenu(item);
								return false;
							}
						});
						menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {							
							public boolean onMenuItemClick(MenuItem item) {
								clickMenu(item);									
								return false;
							}
						});
						ContextMenuDialog cdial = new ContextMenuDialog(mctx,"Opções diversas");				
						cdial.setonMenuListener(new ContextMenuDialog.onMenuSel() {

							public void onMenu(MenuItem item) {
								clickMenu(item);
							}
						});
						cdial.PrepareDialog(menu);
				}
			});


			dial.show();				
		}

		/**
		 * Inverts, checks or unchecks every warehouse according to the menu item id, then redraws
		 * the list.
		 */
		private void clickMenu(MenuItem item) {
			if (item.getItemId()==MainMod.cmnuInverte) {
				Iterator<Armazem> iter = m_armazens.iterator();
				while (iter.hasNext()){
					Armazem line = iter.next();								
					line.Ligado = 1 - line.Ligado;
				}
				m_adapter_arm.notifyDataSetChanged();
			}
			if (item.getItemId()==MainMod.cmnuLigaTodos) {
				Iterator<Armazem> iter = m_armazens.iterator();
				while (iter.hasNext()){
					Armazem line = iter.next();								
					line.Ligado = 1;
				}
				m_adapter_arm.notifyDataSetChanged();
			}
			if (item.getItemId()==MainMod.cmnuDesligaTodos) {
				Iterator<Armazem> iter = m_armazens.iterator();
				while (iter.hasNext()){
					Armazem line = iter.next();								
					line.Ligado = 0;
				}
				m_adapter_arm.notifyDataSetChanged();
			}
		}
						
		
		/**
		 * Starts a new list in which every warehouse is unchecked. Any error is printed, and the
		 * list keeps the rows read before it. The finally block closes the database on every path.
		 */
		private void LoadTabela(){
			
			try {
				m_armazens = new ArrayList<Armazem>();
				DB_Transf dbenc = new DB_Transf(mctx,"Armazens.db3");
				dbenc.open();				
				try {
				String sql="Select * from Armazens  ";
				sql +=" order by codigo ";
				Cursor c = dbenc.Database().rawQuery(sql, null);				
				if (c != null){
					if (c.getCount()>0){
						c.moveToFirst();
						
						do {
							Armazem cab = new Armazem();
							cab.Ligado = 0;
							cab.Codigo = c.getString(c.getColumnIndex("Codigo"));
							cab.Descricao = c.getString(c.getColumnIndex("Descricao"));
							m_armazens.add(cab);
						} while (c.moveToNext());			
					}
					c.close();
				}
				} finally {
				dbenc.close();
				}
			} catch (Exception e) {e.printStackTrace();	}					
		}
	}
	/**
	 * Calls the SOAP method AUtil_OL_Armazens with the SQL server parameters from MainMod. The
	 * reply is either an error text starting with "exp_" or a Base64 database file. That file is
	 * written over databases/Armazens.db3, where LoadArmazens opens it.
	 */
	private class Get_Armazens extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Built with the activity as context. It is shown in onPreExecute and dismissed in
		 * onPostExecute on both outcomes.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmPesqProdutos.this);

		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			boolean res = false;
			
			WS_FuncoesComuns.lastErrorMsg ="";
			String  NAMESPACE  = "http://tempuri.org/";
		   	String URL = MainMod.WS_AUtilService_ServerAddress;		   

			String METHOD_NAME = "AUtil_OL_Armazens";	
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);					
			PropertyInfo w1 = new PropertyInfo();
			w1.setName("sqlServer");
			w1.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(w1);			
			PropertyInfo w2 = new PropertyInfo();
			w2.setName("dbName");
			w2.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(w2);			
			PropertyInfo w3 = new PropertyInfo();
			w3.setName("uid");
			w3.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(w3);			
			PropertyInfo w4 = new PropertyInfo();
			w4.setName("pwd");
			w4.setValue(MainMod.WS_AUtilService_SQLPassword);			
			request.addProperty(w4);

			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;					
			 	
		   	// Sets a system-wide property before the HTTP call, so it also affects other
		   	// connections made later in this process.
		   	System.setProperty("http.keepAlive", "false");			    
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    // dotNet makes ksoap2 serialize the request the way a .NET service expects, with the
		    // elements in the tempuri.org namespace.
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request);
	 	    // The timeout is in milliseconds: 600*1000 = 600000 ms, which is ten minutes.
	 	    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600*1000);			
		    try {
		    	androidHttpTransport.call(SOAP_ACTION, envelope);
		        String enc = envelope.getResponse().toString();
		        // The check ignores case, so a reply such as "EXP_login failed" or "exp_..." is
		        // stored as the error message and nothing is written.
		        if (enc.toLowerCase().startsWith("exp_"))
		        {
		        	WS_FuncoesComuns.lastErrorMsg = enc; 
		        	return false;
		        }	
		        else 
		        {
		            byte[] codebytes = Base64.decode(enc);
		        	res = true;
		            try {
						// Writes the decoded bytes over any previous warehouse file. A write
						// failure sets res back to false and records the exception message.
						File f = new File("//data/data/" + mctx.getPackageName() + "/databases/Armazens.db3");
				    	FileOutputStream fos = new FileOutputStream(f);
				    	try {
				    		fos.write(codebytes);
				    	} finally {
				    		fos.close();
				    	}
			    	} catch (Exception e) { 
			    		WS_FuncoesComuns.lastErrorMsg = e.getMessage();	
			    		res = false;
			    	}
                    
		        }
		    } 
		    catch (ConnectException conne) { 
		    	// A refused or failed connection gets a fixed message about the server settings.
		    	// Any other exception keeps its own message. In both cases res stays false.
		    	WS_FuncoesComuns.lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";		    	
		    } catch (Exception e) { 
	    		WS_FuncoesComuns.lastErrorMsg = e.getMessage(); 
	    	}
	
		    return res;										
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On success the warehouse dialog is loaded. On failure the user sees lastErrorMsg in
			// an alert, together with a fail sound.
			if (result) {
				dialog.dismiss();
				new LoadArmazens().execute();
			}
			else {
				dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + WS_FuncoesComuns.lastErrorMsg, "OK").show();
				a.setOnRetAlertListener(new Alert.RetAlertListener() {				
					public void RetAlert(Context ctx, int alertId, String key,
							String ret, String operacao) {						
					}
				});
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}			
	}	
	
	/**
	 * Rows show a checkbox bound to each warehouse's Ligado flag. Checkbox clicks change the
	 * shared Armazem objects in place, which the Selecionar button then reads.
	 */
	public class ArmazensAdapter extends BaseAdapter{

		private Context c;
		private ArrayList<Armazem> elements;
		
		public ArmazensAdapter(Context ctx,ArrayList<Armazem> data){
			elements = data;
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
		
		public void Remove(int position){
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Armazem armazem = elements.get(position);
			if (convertView == null){
				LayoutInflater li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) convertView = li.inflate(R.layout.frmpesqprodutos_importaarm_row, null);
				else {
					convertView = li.inflate(R.layout.frmpesqprodutos_importaarm_row,null);
				}
			}
			CheckBox chk = (CheckBox)convertView.findViewById(R.id.frmpesqprodutos_importaarm_row_checkLiga);
			chk.setChecked((armazem.Ligado == 1 ? true:false));
			// The listener is set again on every getView call, so a reused row's checkbox changes
			// the warehouse now shown in that row, not the one it showed before.
			chk.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CheckBox chk = (CheckBox)v;
					if (chk.isChecked()) armazem.Ligado = 1;
					else armazem.Ligado = 0;
				}
			});
			TextView tvServidor = (TextView)convertView.findViewById(R.id.frmpesqprodutos_importaarm_row_textCodigo);
			tvServidor.setText(armazem.Codigo); 			
			TextView tvNomeBD = (TextView)convertView.findViewById(R.id.frmpesqprodutos_importaarm_row_textDescricao);
			tvNomeBD.setText(armazem.Descricao); 		
			return convertView;
		}
	}
	
}
