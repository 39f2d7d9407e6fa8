/*
 * Shows one product's details: sale prices with optional VAT and extra taxes, costs, photo,
 * warehouse stock, and per-warehouse lots and references. The screen runs in one of two modes.
 * Offline, it reads the company database directly and subtracts quantities already launched from
 * stock. Online, it first runs an ImportaTabelas import for the product's code and then reads the
 * transfer database. The background tasks fill m_produto and the three record lists, and the
 * adapters render those same lists. Picking a warehouse row starts the lot and reference loads.
 * ShowPrecosVenda redraws prices whenever the product loads or a checkbox changes.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Activity behind the product detail screen. It is started with the Intent from GetBaseIntent, and
 * its state is kept in the fields below, which the AsyncTasks and adapters share.
 */
public class frmDadosProdutos extends Activity 
{
	/**
	 * True when Funcoes.IsBigDisplay reports a large display; onCreate uses it to pick the tablet
	 * layout.
	 */
	private boolean bigscr;
	Context mctx;
	private Produto m_produto;
	/**
	 * Warehouse rows shown by ArmazensAdapter. Field initializers start all three lists empty, so
	 * the adapters and onSaveInstanceState can call size() before any load finishes.
	 */
	private ArrayList<Armazem> mrecs_armazens=new ArrayList<Armazem>();
	/**
	 * Lot rows for the selected warehouse. The lot tasks replace this list in onPostExecute, and
	 * LotesAdapter reads the field on every call.
	 */
	private ArrayList<Lote> mrecs_lotes=new ArrayList<Lote>();
	/**
	 * Reference rows for the selected warehouse, swapped in the same way as mrecs_lotes.
	 */
	private ArrayList<Referencias> mrecs_ref=new ArrayList<Referencias>();
	private ListView m_lvwArmazens;
	private ListView m_lvwLotes;
	private ListView m_lvwRef;
	private ArmazensAdapter m_armazens_adapter;
	private LotesAdapter m_lotes_adapter;
	private ReferenciasAdapter m_ref_adapter;
	private TextView m_tvNomeEstacao;
	private TextView m_tvNomeSexo;
	private TextView m_tvNomeReferencia;
	private TextView m_tvNomeModelo;
	private TextView m_tvNomeCor;
	private TextView m_tvNomeTamanho;
	private TextView m_tvNomeComprimento;
	private TextView m_tvLotesHead;
	private TextView m_tvPreco1;
	private TextView m_tvPreco2;
	private TextView m_tvPreco3;
	private TextView m_tvPreco4;
	private TextView m_tvPreco5;
	private TextView m_tvPreco6;
	private TextView m_tvPreco7;
	private TextView m_tvProdutoIva;
	private TextView m_tvDescricaoProduto;
	private TextView m_tvDescricaoAgeMarProduto;
	private TextView m_tvObserva;
	private TextView m_tvUnidadeVenda;
	private CheckBox chkIva;
	private CheckBox chkImpostos;
	private TextView m_tvReferenciasHead;
	private LinearLayout m_loLotes1;
	private LinearLayout m_loDescricaoAgeMar;
	private LinearLayout m_loLotes2;
	private LinearLayout m_loReferencias;
	private ZebraScanner mZebraScanner;
	/**
	 * Warehouse last tapped in m_lvwArmazens. It stays null until a tap or a restored "armsel"
	 * entry, and it is only saved when set.
	 */
	private Armazem m_armsel;
	/**
	 * Chooses the data source for every load and for ValorImpostos: true means DB_Empresa tables,
	 * false means the DB_Transf tables filled after the import.
	 */
	private boolean m_offline=false;
    private ImportaTabelas mimportatab;
    ImageView imgImagem;
    private LinearLayout mloDadosProdutoCustos;
    private TextView mtvUltPrecoCompra;
	private TextView mtvUltPrecoCusto;
	private TextView mtvPrecoMedioCusto;
	/**
	 * Read from UtilConfGeral.AcessoCustos for the current user; only the value 1 makes
	 * ShowPrecosVenda reveal the cost panel. It stays 0 until a product task has run
	 * CheckAcessoCustos.
	 */
	private int mAcessoCustos=0;
	
	/**
	 * Builds the only Intent shape onCreate can read: the product goes under "produto" as a
	 * Serializable and the mode under "offline". Launching without these extras makes getExtras()
	 * null in onCreate.
	 */
	public static Intent GetBaseIntent(Context ctx,Produto produto, boolean offline)
	{
		Intent it = new Intent(ctx, frmDadosProdutos.class);
		Bundle bd=new Bundle();
		bd.putSerializable("produto", produto);
		bd.putBoolean("offline", offline);
		it.putExtras(bd);
		return it;
	}
	/**
	 * Calls super first, then unregisters the scan receiver and saves both checkbox states as 0/1
	 * ints under "chkImpostos" and "chkIva". onCreate reads these keys back, so the price options
	 * carry over to the next product opened.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mZebraScanner.UnregisterReceiver();
		Funcoes.SaveSetting_Int(mctx, "chkImpostos", Funcoes.BoolToInt(chkImpostos.isChecked()));
		Funcoes.SaveSetting_Int(mctx, "chkIva", Funcoes.BoolToInt(chkIva.isChecked()));
	}
	/**
	 * Order matters here. The layout must be set before any findViewById, and the Intent extras
	 * must be read before the listeners and visibility checks, which all use m_produto. After that
	 * come the data loads, whose path depends on saved state and mode. Last, the scanner receiver
	 * is registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mctx=this;
		setTitle("Consulta de Produtos");
		// A large display gets frmdadosproduto_tab, any other gets frmdadosproduto. Both must
		// define every view id looked up below.
		bigscr=Funcoes.IsBigDisplay(this);
		if(bigscr)
			setContentView(R.layout.frmdadosproduto_tab);
		else
			setContentView(R.layout.frmdadosproduto);
		// The product object arrives serialized, so m_produto is this activity's own instance. The
		// load tasks fill its price, VAT, photo and cost fields in place.
		Bundle b=getIntent().getExtras();
		m_produto=(Produto) b.getSerializable("produto");
		m_offline=b.getBoolean("offline");
		
		// Tapping the thumbnail opens a dialog with the product's decoded bitmap, titled "code -
		// description".
		imgImagem=(ImageView) findViewById(R.id.frmdadosprodutos_imgImagem);
		imgImagem.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The dialog is built fresh on every tap. It uses m_produto.fotobm, which exists
				// only after a product load task has decoded Foto.
				final Dialog dlg=new Dialog(mctx);
				dlg.setTitle(m_produto.Codigo+" - "+m_produto.Descricao);
				dlg.setContentView(R.layout.frmdadosprodutos_imagem);
				Funcoes.void_SizeDialog_Perc(mctx, dlg, (float) 0.9, (float) 0.9);
				ImageView imgFoto=(ImageView) dlg.findViewById(R.id.frmdadosprodutos_imagem_imgFoto);
    			try
        		{
        			// A null fotobm yields a drawable with no positive size, so the check keeps
        			// the dialog's default image instead of showing an empty one.
        			Drawable d =  new BitmapDrawable(getResources(), m_produto.fotobm); 
        			if((d.getIntrinsicHeight()>0) & (d.getIntrinsicWidth()>0))
        			{
        				imgFoto.setImageDrawable(d);
        			}
        		}catch(Exception ex){ex.printStackTrace();}
				EButton butFechar=(EButton) dlg.findViewById(R.id.frmdadosprodutos_imagem_butFechar);
				butFechar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_64, 0, 0, 0);
				butFechar.setTextSize(25);
				butFechar.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						dlg.dismiss();
					}
				});
				dlg.show();
			}
		});
		
		
		// Both checkboxes start from the values onDestroy saved. Each click only calls
		// ShowPrecosVenda, which recomputes every price from m_produto's stored base values.
		chkIva=(CheckBox) findViewById(R.id.frmdadosprodutos_chkIVA);
    	chkImpostos=(CheckBox) findViewById(R.id.frmdadosprodutos_chkImpostos);
    	// GetSettings_Int returns an int that IntToBool turns into the checked state, mirroring
    	// the BoolToInt write in onDestroy.
    	chkIva.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkIva")));
    	chkImpostos.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkImpostos")));
		
		
		m_tvObserva=(TextView) findViewById(R.id.frmdadosprodutos_txtObservacoes);
		m_tvNomeEstacao=(TextView) findViewById(R.id.frmdadosprodutos_EstacaoCab);
		m_tvNomeSexo=(TextView) findViewById(R.id.frmdadosprodutos_SexoCab);
		m_tvNomeReferencia=(TextView) findViewById(R.id.frmdadosprodutos_ReferenciaCab);
		m_tvNomeModelo=(TextView) findViewById(R.id.frmdadosprodutos_ModeloCab);
		m_tvNomeCor=(TextView) findViewById(R.id.frmdadosprodutos_CorCab);
		m_tvNomeTamanho=(TextView) findViewById(R.id.frmdadosprodutos_TamanhoCab);
		m_tvNomeComprimento=(TextView) findViewById(R.id.frmdadosprodutos_ComprimentoCab);
		m_tvDescricaoProduto=(TextView) findViewById(R.id.frmdadosprodutos_DescricaoProduto);
		m_tvDescricaoAgeMarProduto=(TextView) findViewById(R.id.frmdadosprodutos_DescricaoAgeMar);
		m_loDescricaoAgeMar=(LinearLayout) findViewById(R.id.frmdadosprodutos_lo_DescricaoAgeMar);
		
		m_tvProdutoIva=(TextView) findViewById(R.id.frmdadosprodutos_IvaIncluido);
		m_tvLotesHead=(TextView)findViewById(R.id.frmdadosprodutos_LotesHead);
		m_loLotes1=(LinearLayout)findViewById(R.id.frmdadosprodutos_LotesLO1);
		m_loLotes2=(LinearLayout)findViewById(R.id.frmdadosprodutos_LotesLO2);
		m_tvReferenciasHead=(TextView)findViewById(R.id.frmdadosprodutos_ReferenciasHead);
		m_loReferencias=(LinearLayout)findViewById(R.id.frmdadosprodutos_ReferenciasLO);
		
		m_tvPreco1=(TextView)findViewById(R.id.frmdadosprodutos_Preco1);
		m_tvPreco2=(TextView)findViewById(R.id.frmdadosprodutos_Preco2);
		m_tvPreco3=(TextView)findViewById(R.id.frmdadosprodutos_Preco3);
		m_tvPreco4=(TextView)findViewById(R.id.frmdadosprodutos_Preco4);
		m_tvPreco5=(TextView)findViewById(R.id.frmdadosprodutos_Preco5);
		m_tvPreco6=(TextView)findViewById(R.id.frmdadosprodutos_Preco6);
		m_tvPreco7=(TextView)findViewById(R.id.frmdadosprodutos_Preco7);
		
		m_tvUnidadeVenda=(TextView) findViewById(R.id.frmdadosprodutos_UnidadeVenda);
		
		mloDadosProdutoCustos=(LinearLayout) findViewById(R.id.loDadosProdutoCustos);
		mtvUltPrecoCompra=(TextView) findViewById(R.id.tvUPCompra);
		mtvUltPrecoCusto=(TextView) findViewById(R.id.tvUPCusto);
		mtvPrecoMedioCusto=(TextView) findViewById(R.id.tvPrecoMedioCusto);
		
		chkIva.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.w("teste","onclick");
				ShowPrecosVenda();
			}
		});
		chkImpostos.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.w("teste","onclick");
				ShowPrecosVenda();
			}
		});
		// A warehouse tap records the selection and reloads only the sections the product uses.
		// Lots load when Lotes == 1 and references when Referencias == 1, each from the offline or
		// online source. A product with both flags at 0 does nothing on tap.
		m_lvwArmazens=(ListView) findViewById(R.id.frmdadosproduto_lvwarmazens);
		m_lvwArmazens.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position indexes mrecs_armazens directly, which works because
				// ArmazensAdapter draws that same list in the same order.
				Armazem arm=mrecs_armazens.get(position);
				m_armsel=arm;
				if(m_produto.Lotes==1)
				{
					m_tvLotesHead.setText("Lotes - Armazém:"+m_armsel.Codigo);
					if(m_offline)
						new LoadLotes_OffLine().execute(new String[]{arm.Codigo});
					else
						new LoadLotes().execute(new String[]{arm.Codigo});
				}
				if(m_produto.Referencias==1)
				{
					m_tvReferenciasHead.setText("Referencias - Armazém:"+m_armsel.Codigo);
					if(m_offline)
						new LoadReferencias_Offline().execute(new String[]{arm.Codigo});
					else
						new LoadReferencias().execute(new String[]{arm.Codigo});
				}
			}
		});
		m_lvwLotes=(ListView) findViewById(R.id.frmdadosproduto_lvwlotes);
		m_lvwRef=(ListView) findViewById(R.id.frmdadosproduto_lvwreferencias);
		// Lotes == 1 shows the header, both lot layouts and the lot list. Any other value hides
		// all four, and the tap handler above never loads lots for it.
		if(m_produto.Lotes==1)
		{
			m_tvLotesHead.setVisibility(View.VISIBLE);
			m_loLotes1.setVisibility(View.VISIBLE);
			m_loLotes2.setVisibility(View.VISIBLE);
			m_lvwLotes.setVisibility(View.VISIBLE);
		}
		else
		{
			m_tvLotesHead.setVisibility(View.GONE);
			m_loLotes1.setVisibility(View.GONE);
			m_loLotes2.setVisibility(View.GONE);
			m_lvwLotes.setVisibility(View.GONE);
		}
		// References follow the same rule with Referencias == 1. Only the header and its layout
		// are toggled, and the list view sits inside that layout.
		if(m_produto.Referencias==1)
		{
			m_tvReferenciasHead.setVisibility(View.VISIBLE);
			m_loReferencias.setVisibility(View.VISIBLE);
		}
		else
		{
			m_tvReferenciasHead.setVisibility(View.GONE);
			m_loReferencias.setVisibility(View.GONE);
		}
		// Column captions for the reference grid come from MainMod's EMP_Nome* values, not from
		// fixed strings.
		m_tvNomeEstacao.setText(MainMod.EMP_NomeEstacao);
		m_tvNomeSexo.setText(MainMod.EMP_NomeSexo);
		m_tvNomeReferencia.setText(MainMod.EMP_NomeReferencia);
		m_tvNomeModelo.setText(MainMod.EMP_NomeModelo);
		m_tvNomeCor.setText(MainMod.EMP_NomeCor);
		m_tvNomeTamanho.setText(MainMod.EMP_NomeTamanho);
		m_tvNomeComprimento.setText(MainMod.EMP_NomeComprimento);
		// Recreation path, such as after rotation. The product is reloaded from the database,
		// while the warehouse, lot and reference lists come back from the bundle. Each list key
		// exists only if its list was non-empty when saved, so absent keys leave the initial empty
		// lists.
		if(savedInstanceState!=null)
		{
			if(savedInstanceState.containsKey("armsel"))
			{
				m_armsel=(Armazem) savedInstanceState.getSerializable("armsel");
				m_tvReferenciasHead.setText("Referencias - Armazém:"+m_armsel.Codigo);
    			m_tvLotesHead.setText("Lotes - Armazém:"+m_armsel.Codigo);
			}
			// Only the product is re-queried here. Restoring a list from the bundle does not
			// re-run its load task, so list contents reflect the moment the state was saved.
			if(m_offline)
				new LoadProduto_OffLine().execute(new String[]{});
			else
				new LoadProduto().execute(new String[]{});
			// Each restored list gets a new adapter. setListViewHeightBasedOnChildren then resizes
			// the ListView to fit its rows.
			if(savedInstanceState.containsKey("mrecs_arm"))
			{
				mrecs_armazens=(ArrayList<Armazem>) savedInstanceState.getSerializable("mrecs_arm");
				if(mrecs_armazens!=null)
				{
					m_armazens_adapter=new ArmazensAdapter();
					m_lvwArmazens.setAdapter(m_armazens_adapter);
					MainMod.setListViewHeightBasedOnChildren(m_lvwArmazens);
				}
			}
			if(savedInstanceState.containsKey("mrecs_lotes"))
			{
				mrecs_lotes=(ArrayList<Lote>) savedInstanceState.getSerializable("mrecs_lotes");
	    		if(mrecs_lotes!=null)
	    		{
		    		m_lotes_adapter=new LotesAdapter();
		    		m_lvwLotes.setAdapter(m_lotes_adapter);
		    		MainMod.setListViewHeightBasedOnChildren(m_lvwLotes);
	    		}
			}
			if(savedInstanceState.containsKey("mrecs_ref"))
			{
				mrecs_ref=(ArrayList<Referencias>) savedInstanceState.getSerializable("mrecs_ref");
	    		if(mrecs_ref!=null)
	    		{
		    		m_ref_adapter=new ReferenciasAdapter();
		    		m_lvwRef.setAdapter(m_ref_adapter);
		    		MainMod.setListViewHeightBasedOnChildren(m_lvwRef);
	    		}
			}
		}
		else
		{
			// First launch. Offline, the product and warehouse tasks start together, reading the
			// local company database.
			if(m_offline)
			{
				new LoadProduto_OffLine().execute(new String[]{});
				new LoadArmazens_OffLine().execute(new String[]{});
			}
			else
			{
		        // Online, nothing is read until the import for this product's code finishes. The
		        // online queries that follow carry no product filter of their own.
		        mimportatab=new ImportaTabelas();
		        mimportatab.Ctx=mctx;
				mimportatab.Produto=m_produto.Codigo;
				// The listener runs LoadProduto and LoadArmazens whatever resultado and mensagem
				// report. The description is set early so the screen shows which product is being
				// loaded.
				mimportatab.setOnImportaFinishedListener(new ImportaTabelas.ImportaFinishedListener()
				{
					@Override
					public void onImportaFinished(boolean resultado,String mensagem) 
					{
						m_tvDescricaoProduto.setText(m_produto.Codigo+"-"+m_produto.Descricao);
						new LoadProduto().execute(new String[]{});
						new LoadArmazens().execute(new String[]{});
					}
					
				});
				mimportatab.execute();
			}
		}
		// Any scan received while this screen is open closes it, and the scanned code and raw data
		// are ignored. The receiver is unregistered in onDestroy.
		mZebraScanner=new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener()
		{
			@Override
			public void ScanReceived(String strcodigo,ArrayList<byte[]> raw_data) 
			{
				finish();
			}
		});
		mZebraScanner.RegisterReceiver();
	}
	/**
	 * Stores only non-empty lists and a non-null selected warehouse, so onCreate's containsKey
	 * checks line up with these rules. For example, with two warehouses and no lots, the bundle
	 * gets "mrecs_arm" but not "mrecs_lotes".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if(mrecs_armazens.size()!=0)outState.putSerializable("mrecs_arm", mrecs_armazens);
		if(mrecs_lotes.size()!=0)outState.putSerializable("mrecs_lotes", mrecs_lotes);
		if(mrecs_ref.size()!=0)outState.putSerializable("mrecs_ref", mrecs_ref);
		if(m_armsel!=null) outState.putSerializable("armsel", m_armsel);
		// Stored under "Produto", while onCreate reads the product from the Intent's "produto"
		// extra.
		outState.putSerializable("Produto", m_produto);
	}
	/**
	 * Runs inside the product tasks' doInBackground, before their onPostExecute calls
	 * ShowPrecosVenda. The order matters, because mAcessoCustos must be set by then for the cost
	 * panel to show.
	 */
	private void CheckAcessoCustos()
	{
		DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try 
		{
			db.open();
			// The reset to 0 comes before the query, so a user with no UtilConfGeral row, or a
			// failed query, ends with costs hidden.
			mAcessoCustos=0;
			Cursor c=db.Database().rawQuery("Select AcessoCustos from UtilConfGeral Where Utilizador=?", new String[]{MainMod.Utilizador});
			if(c.moveToNext())
				mAcessoCustos=c.getInt(c.getColumnIndex("AcessoCustos"));
			c.close();
		} 
		catch (Exception e) 
		{
			System.out.println(e.getMessage());
		}
		finally
		{
			// Closes the database only while it is still open, which covers a failure both before
			// and after open().
			if(db.Database().isOpen())db.close();
		}
	}
	/**
	 * Derives the seven displayed sale prices from the base values in m_produto, which are never
	 * modified. Repeated checkbox clicks therefore do not compound VAT or taxes. VAT is added or
	 * removed only when the checkbox and IvaIncluido disagree. Per-column taxes come from
	 * ValorImpostos, and costs show only when mAcessoCustos is 1. It is called from both product
	 * tasks and both checkbox clicks.
	 */
	void ShowPrecosVenda()
	{
		Log.w("teste","showprecosvenda");
		double preco1=m_produto.Preco1;
		double preco2=m_produto.Preco2;
		double preco3=m_produto.Preco3;
		double preco4=m_produto.Preco4;
		double preco5=m_produto.Preco5;
		double preco6=m_produto.Preco6;
		double preco7=m_produto.Preco7;
		try
		{
			// VAT requested but the base price excludes it: multiply by 1 + TaxaIva/100 and round
			// to Config_CasaDecPreco places. For example, 10.00 at 23% becomes 12.30. A base that
			// already includes VAT is shown as stored.
			if(chkIva.isChecked())
			{
				if(m_produto.IvaIncluido==0)
				{
					preco1=Funcoes.Arredonda(preco1*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
					preco2=Funcoes.Arredonda(preco2*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
					preco3=Funcoes.Arredonda(preco3*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
					preco4=Funcoes.Arredonda(preco4*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
					preco5=Funcoes.Arredonda(preco5*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
					preco6=Funcoes.Arredonda(preco6*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
					preco7=Funcoes.Arredonda(preco7*(1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				}
			}
			else
			{
				// VAT not requested but the base includes it: divide by 1 + TaxaIva/100. For
				// example, 12.30 at 23% becomes 10.00. TaxaIva is a double, so the /100 is
				// floating-point.
				if(m_produto.IvaIncluido==1)
				{
					preco1=Funcoes.Arredonda((preco1/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
					preco2=Funcoes.Arredonda((preco2/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
					preco3=Funcoes.Arredonda((preco3/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
					preco4=Funcoes.Arredonda((preco4/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
					preco5=Funcoes.Arredonda((preco5/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
					preco6=Funcoes.Arredonda((preco6/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
					preco7=Funcoes.Arredonda((preco7/(1+(m_produto.TaxaIva/100))), MainMod.Config_CasaDecPreco);
				}
			}
			// Adds each column's tax total after the VAT step. The VAT flag is passed so
			// ValorImpostos can put VAT on the taxes that are subject to it. Each call opens the
			// database and runs the query again, seven times in all.
			if(chkImpostos.isChecked())
			{
				preco1+=ValorImpostos(m_produto,chkIva.isChecked(),1);
				preco2+=ValorImpostos(m_produto,chkIva.isChecked(),2);
				preco3+=ValorImpostos(m_produto,chkIva.isChecked(),3);
				preco4+=ValorImpostos(m_produto,chkIva.isChecked(),4);
				preco5+=ValorImpostos(m_produto,chkIva.isChecked(),5);
				preco6+=ValorImpostos(m_produto,chkIva.isChecked(),6);
				preco7+=ValorImpostos(m_produto,chkIva.isChecked(),7);
			}
			
			
			// These sums are not rounded again, but FDNum formats them to Config_CasaDecPreco
			// decimals with a euro sign.
			m_tvPreco1.setText(Funcoes.FDNum(preco1, MainMod.Config_CasaDecPreco)+"€");
			m_tvPreco2.setText(Funcoes.FDNum(preco2, MainMod.Config_CasaDecPreco)+"€");
			m_tvPreco3.setText(Funcoes.FDNum(preco3, MainMod.Config_CasaDecPreco)+"€");
			m_tvPreco4.setText(Funcoes.FDNum(preco4, MainMod.Config_CasaDecPreco)+"€");
			m_tvPreco5.setText(Funcoes.FDNum(preco5, MainMod.Config_CasaDecPreco)+"€");
			m_tvPreco6.setText(Funcoes.FDNum(preco6, MainMod.Config_CasaDecPreco)+"€");
			m_tvPreco7.setText(Funcoes.FDNum(preco7, MainMod.Config_CasaDecPreco)+"€");
			// The cost panel shows or hides on every redraw, so a change in access takes effect
			// the next time prices are redrawn.
			if(mAcessoCustos==1)
			{
				mloDadosProdutoCustos.setVisibility(View.VISIBLE);
				mtvUltPrecoCompra.setText(Funcoes.FDNum(m_produto.UltPrecoCompra, MainMod.Config_CasaDecPreco)+"€");
				mtvUltPrecoCusto.setText(Funcoes.FDNum(m_produto.UltPrecoCusto, MainMod.Config_CasaDecPreco)+"€");
				mtvPrecoMedioCusto.setText(Funcoes.FDNum(m_produto.PrecoMedioCusto, MainMod.Config_CasaDecPreco)+"€");
			}
			else
			{
				mloDadosProdutoCustos.setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Sums the ProdutosImpostos rows for the product into one amount for price column coluna, from
	 * 1 to 7. For each row, the base is ValorUnitario when positive, otherwise Factor1 × Factor2 ×
	 * Factor3. The base is then multiplied by that column's ConvertePVn and, when incluiIva is set
	 * and the row's ValorResulSujeitoIVA is 1, by 1 + TaxaIva/100. It runs on the calling thread.
	 */
	double ValorImpostos(Produto produto,boolean incluiIva,int coluna)
	{
		String dsql = "Select * from ProdutosImpostos Where Produto=?";
		String db_to_open=MainMod.DB_EmpresaName;
		DB_Empresa db=null;
		DB_Transf dbt=null;
		String[] args={produto.Codigo};
		// The mode picks the database: DB_Empresa when offline, DB_Transf online. Both use the
		// same table and Produto filter.
		if(m_offline)
		{
			db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db.open();
		}
		else
		{
			dbt=new DB_Transf(mctx, MainMod.DB_TransfName);
			dbt.open();
		}
		Cursor c=null;
		if(m_offline)
			c=db.Database().rawQuery(dsql, args);
		else
			c=dbt.Database().rawQuery(dsql, args);
		double total=0;
		// No tax rows gives a total of 0, so prices are unchanged.
		if(c!=null)
		{		
			while(c.moveToNext())
			{
				double factorConvPV1=c.getDouble(c.getColumnIndex("ConvertePV1"));
				double factorConvPV2=c.getDouble(c.getColumnIndex("ConvertePV2"));
				double factorConvPV3=c.getDouble(c.getColumnIndex("ConvertePV3"));
				double factorConvPV4=c.getDouble(c.getColumnIndex("ConvertePV4"));
				double factorConvPV5=c.getDouble(c.getColumnIndex("ConvertePV5"));
				double factorConvPV6=c.getDouble(c.getColumnIndex("ConvertePV6"));
				double factorConvPV7=c.getDouble(c.getColumnIndex("ConvertePV7"));
				
				double valor_imposto=0;
				// A positive ValorUnitario wins and the factors are not read. Zero or negative
				// values fall through to the factor product.
				if(c.getDouble(c.getColumnIndex("ValorUnitario"))>0)
				{
					valor_imposto=c.getDouble(c.getColumnIndex("ValorUnitario"));
				}
				else
				{
					// Zero factors count as 1, but only when at least one factor is non-zero. For
					// example, factors 2, 0 and 0.5 give 2 × 1 × 0.5 = 1.0, while three zeros
					// leave the tax at 0 instead of 1.
					double f1=c.getDouble(c.getColumnIndex("Factor1"));
					double f2=c.getDouble(c.getColumnIndex("Factor2"));
					double f3=c.getDouble(c.getColumnIndex("Factor3"));
					if((f1!=0)|(f2!=0)|(f3!=0))
					{
						if(f1==0) f1=1;
						if(f2==0) f2=1;
						if(f3==0) f3=1;
						valor_imposto=f1*f2*f3;
					}
				}
				
				// Scales by the conversion factor for the requested column. A coluna outside 1–7
				// leaves the unscaled value, and a factor of 0 removes that row's tax from the
				// column.
				if(coluna==1)valor_imposto=valor_imposto*factorConvPV1;
				else
					if(coluna==2)valor_imposto=valor_imposto*factorConvPV2;
				else
					if(coluna==3)valor_imposto=valor_imposto*factorConvPV3;
				else
					if(coluna==4)valor_imposto=valor_imposto*factorConvPV4;
				else
					if(coluna==5)valor_imposto=valor_imposto*factorConvPV5;
				else
					if(coluna==6)valor_imposto=valor_imposto*factorConvPV6;
				else
					if(coluna==7)valor_imposto=valor_imposto*factorConvPV7;
				// For example, a converted tax of 1.0 with VAT 23% and ValorResulSujeitoIVA = 1
				// adds 1.23 to the total. Rows with any other flag value add 1.0.
				if(incluiIva)
				{
					if(c.getInt(c.getColumnIndex("ValorResulSujeitoIVA"))==1)
						valor_imposto=valor_imposto*(1+(produto.TaxaIva/100));
				}
				total+=valor_imposto;
			}
			c.close();
		}
		if(m_offline)
			db.close();
		else
			dbt.close();
		// The tax total is not rounded here; ShowPrecosVenda only formats it after adding it to
		// the price.
		return 0+total;
	}	
	/**
	 * Offline product load. It reads the Produtos row whose Codigo matches, then fills the labels,
	 * the VAT note and the thumbnail on the UI thread.
	 */
	private class LoadProduto_OffLine extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... arg0) 
		{
			// The access check runs on the worker thread first, so mAcessoCustos is final before
			// onPostExecute calls ShowPrecosVenda.
			CheckAcessoCustos();
			DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db.open();
			try 
			{
				String dsql="Select * from Produtos Where Codigo=?";
				String[] args={m_produto.Codigo};
				Cursor c=db.Database().rawQuery(dsql, args);
				// When no row matches, m_produto keeps the values it arrived with from the Intent,
				// and the screen is still filled from them.
				if(c.moveToNext())
				{
					m_produto.Preco1=c.getDouble(c.getColumnIndex("PrecoVenda1"));
					m_produto.Preco2=c.getDouble(c.getColumnIndex("PrecoVenda2"));
					m_produto.Preco3=c.getDouble(c.getColumnIndex("PrecoVenda3"));
					m_produto.Preco4=c.getDouble(c.getColumnIndex("PrecoVenda4"));
					m_produto.Preco5=c.getDouble(c.getColumnIndex("PrecoVenda5"));
					m_produto.Preco6=c.getDouble(c.getColumnIndex("PrecoVenda6"));
					m_produto.Preco7=c.getDouble(c.getColumnIndex("PrecoVenda7"));
					m_produto.TaxaIva=c.getDouble(c.getColumnIndex("IvaTaxaVenda"));
					m_produto.IvaIncluido=c.getInt(c.getColumnIndex("IvaIncluido"));
					m_produto.UnidadeVenda=c.getString(c.getColumnIndex("UnidadeVenda"));
					m_produto.FormulaLote=c.getInt(c.getColumnIndex("FormulaLote"));
					m_produto.ControlaDataValidade_Fabrico=c.getInt(c.getColumnIndex("ControlaDataValidade_Fabrico"));
					// Foto holds the raw image bytes. onPostExecute decodes them into fotobm,
					// which both the thumbnail and the image dialog use.
					m_produto.Foto=c.getBlob(c.getColumnIndex("Foto"));
					m_produto.Observa=c.getString(c.getColumnIndex("Observa"));
					m_produto.UltPrecoCompra=c.getDouble(c.getColumnIndex("UltPrecoCompra"));
					m_produto.UltPrecoCusto=c.getDouble(c.getColumnIndex("UltPrecoCusto"));
					m_produto.PrecoMedioCusto=c.getDouble(c.getColumnIndex("PrecoMedioCusto"));
					m_produto.DescricaoAgeMar=c.getString(c.getColumnIndex("DescricaoAgeMar"));		
				}
				c.close();
			} 
			catch (Exception e) 
			{
				System.out.print(e.getMessage());
			}
			finally
			{
				if(db.Database().isOpen())
					db.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			try
			{
				ShowPrecosVenda();
				m_tvUnidadeVenda.setText(m_produto.UnidadeVenda);
				m_tvDescricaoProduto.setText(m_produto.Codigo+" - "+m_produto.Descricao);
				m_tvDescricaoProduto.setText(m_produto.Codigo+" - "+m_produto.Descricao);
				m_tvDescricaoAgeMarProduto.setText(m_produto.DescricaoAgeMar);
				// A blank DescricaoAgeMar hides its section. A null value throws, and the outer
				// catch then skips the observations, VAT note and photo below.
				if(m_produto.DescricaoAgeMar.trim().length()==0)m_loDescricaoAgeMar.setVisibility(View.GONE);
				else m_loDescricaoAgeMar.setVisibility(View.VISIBLE);
				m_tvObserva.setText(m_produto.Observa);
				// The VAT note shows the rate to two decimals, marked "Inc." when IvaIncluido is 1
				// and "Exc." for any other value.
				if(m_produto.IvaIncluido==1)
					m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva, 2)+"% Inc.");
				else
					m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva, 2)+"% Exc.");
				// The inner try keeps a missing or undecodable photo from aborting the rest. A
				// null Foto throws on .length, and a failed decode gives no positive drawable
				// size, so the current thumbnail stays.
				try
        		{
					m_produto.fotobm = BitmapFactory.decodeByteArray(m_produto.Foto, 0 ,m_produto.Foto.length);
        			Drawable d =  new BitmapDrawable(getResources(), m_produto.fotobm); 
        			if((d.getIntrinsicHeight()>0) & (d.getIntrinsicWidth()>0))
        			{
        				imgImagem.setImageDrawable(d);
        			}
        		}catch(Exception ex){ex.printStackTrace();}
			}
			catch(Exception ex){ex.printStackTrace();}
		}
	}
	/**
	 * Offline lot load for one warehouse, whose code is passed as arm[0]. It groups inventory by
	 * lot and location, joins the lot dates from TabLotes, and subtracts quantities already
	 * launched for each lot and location.
	 */
	private class LoadLotes_OffLine extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog pgdial;
		private ArrayList<Lote> lotes;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!","Carregando Lotes ...", true);
		}
		@Override
		protected Void doInBackground(String... arm) 
		{
			// A new list is filled here and assigned to the field in onPostExecute. The adapters
			// read the field on every call, so notifyDataSetChanged there picks up the new list.
			lotes=new ArrayList<Lote>();
			DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db.open();
			// The product code and the warehouse code bind to the two ? placeholders in that
			// order.
			String[] args={m_produto.Codigo,arm[0]};
			StringBuilder dsql=new StringBuilder();
			dsql.append("Select distinct ProdutosInventario.Lote,ProdutosInventario.Localizacao,TabLotes.DataFabrico,TabLotes.DataValidade, Sum(ProdutosInventario.Existencia) as Existencia ");
			dsql.append(" from ProdutosInventario ");
			dsql.append(" Inner Join TabLotes on TabLotes.[Codigo]=ProdutosInventario.Lote and TabLotes.[Produto]=ProdutosInventario.[Codigo] ");
			dsql.append(" Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=? ");
			dsql.append(" Group by ProdutosInventario.Lote,ProdutosInventario.Localizacao,TabLotes.DataFabrico,TabLotes.DataValidade");
			// Sort order follows the product's lot rule. FormulaLote 1 sorts ascending by date,
			// and 2 sorts descending by date with lot ascending. ControlaDataValidade_Fabrico
			// picks the date: 1 for manufacture, 2 for expiry. FormulaLote 3 sorts by lot only.
			// Any other combination appends no ORDER BY, leaving the database's own order.
			if(m_produto.FormulaLote==1)
			{
				if(m_produto.ControlaDataValidade_Fabrico==1)
					dsql.append(" Order By TabLotes.DataFabrico,ProdutosInventario.Lote ");
				if(m_produto.ControlaDataValidade_Fabrico==2)
					dsql.append(" Order By TabLotes.DataValidade,ProdutosInventario.Lote ");
			}
			else if(m_produto.FormulaLote==2)
			{
				if(m_produto.ControlaDataValidade_Fabrico==1)
					dsql.append(" Order By TabLotes.DataFabrico desc,ProdutosInventario.Lote asc");
				if(m_produto.ControlaDataValidade_Fabrico==2)
					dsql.append(" Order By TabLotes.DataValidade desc,ProdutosInventario.Lote asc");
			}
			else if(m_produto.FormulaLote==3)
			{
				dsql.append(" Order By ProdutosInventario.Lote ");
			}
			Cursor c=db.Database().rawQuery(dsql.toString(), args);
			while(c.moveToNext())
			{
				Lote l=new Lote();
				l.Lote=c.getString(c.getColumnIndex("Lote"));
				l.DataFabrico=c.getString(c.getColumnIndex("DataFabrico"));
				l.DataValidade=c.getString(c.getColumnIndex("DataValidade"));
				l.Localiza=c.getString(c.getColumnIndex("Localizacao"));
				Inventario inv=new Inventario();
				inv.Produto=m_produto.Codigo;
				inv.Lote=l.Lote;
				inv.Localizacao=l.Localiza;
				// Net stock is the grouped Existencia minus the quantity MainMod reports as
				// already launched for this product, lot and location in this warehouse. For
				// example, 50 − 12 = 38.
				double qtd_lancada=MainMod.getQuantidadeTotalLancada(mctx, inv,arm[0]);
				l.Existe=c.getDouble(c.getColumnIndex("Existencia"))-qtd_lancada;
				// When VeApenasComExist is 1, only lots with positive net stock are listed. A lot
				// whose launched quantity equals or exceeds its stock is dropped.
				if(MainMod.VeApenasComExist==1)
				{
					if(l.Existe>0)
						lotes.add(l);
				}
				else
					lotes.add(l);
			}
			c.close();
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread. The adapter is created once and afterwards only notified,
			// since it reads mrecs_lotes on every call.
			mrecs_lotes=lotes;
			try
			{
				if(m_lotes_adapter==null)
				{
					m_lotes_adapter=new LotesAdapter();
					m_lvwLotes.setAdapter(m_lotes_adapter);
				}
				else
				{
					m_lotes_adapter.notifyDataSetChanged();
				}
				// The list height is recomputed after each load, so the list grows or shrinks with
				// the new row count.
				MainMod.setListViewHeightBasedOnChildren(m_lvwLotes);
			}catch(Exception ex){ex.printStackTrace();}
			// The progress dialog from onPreExecute is closed only after the list is updated.
			pgdial.dismiss();
		}
	}

	/**
	 * Online product load. It reads the first row of the transfer database's Produto table, filled
	 * by the import for this product. Unlike the offline task, it reads the rate from TaxaIva
	 * instead of IvaTaxaVenda.
	 */
	private class LoadProduto extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... arg0) 
		{
			// The same rule as offline: the cost access must be set before onPostExecute redraws
			// prices.
			CheckAcessoCustos();
			DB_Transf dbt=new DB_Transf(mctx, MainMod.DB_TransfName);
			try 
			{
				dbt.open();
				// There is no WHERE clause; only the first row is used, so the table is expected
				// to hold the imported product.
				String dsql="Select * from Produto";
				Cursor c=dbt.Database().rawQuery(dsql, null);
				
				if(c.moveToNext())
				{
					m_produto.Preco1=c.getDouble(c.getColumnIndex("PrecoVenda1"));
					m_produto.Preco2=c.getDouble(c.getColumnIndex("PrecoVenda2"));
					m_produto.Preco3=c.getDouble(c.getColumnIndex("PrecoVenda3"));
					m_produto.Preco4=c.getDouble(c.getColumnIndex("PrecoVenda4"));
					m_produto.Preco5=c.getDouble(c.getColumnIndex("PrecoVenda5"));
					m_produto.Preco6=c.getDouble(c.getColumnIndex("PrecoVenda6"));
					m_produto.Preco7=c.getDouble(c.getColumnIndex("PrecoVenda7"));
					m_produto.TaxaIva=c.getDouble(c.getColumnIndex("TaxaIva"));
					m_produto.IvaIncluido=c.getInt(c.getColumnIndex("IvaIncluido"));
					m_produto.UnidadeVenda=c.getString(c.getColumnIndex("UnidadeVenda"));
					m_produto.FormulaLote=c.getInt(c.getColumnIndex("FormulaLote"));
					m_produto.ControlaDataValidade_Fabrico=c.getInt(c.getColumnIndex("ControlaDataValidade_Fabrico"));
					m_produto.Observa=c.getString(c.getColumnIndex("Observa"));
					m_produto.Foto=c.getBlob(c.getColumnIndex("Foto"));
					m_produto.UltPrecoCompra=c.getDouble(c.getColumnIndex("UltPrecoCompra"));
					m_produto.UltPrecoCusto=c.getDouble(c.getColumnIndex("UltPrecoCusto"));
					m_produto.PrecoMedioCusto=c.getDouble(c.getColumnIndex("PrecoMedioCusto"));
					m_produto.DescricaoAgeMar=c.getString(c.getColumnIndex("DescricaoAgeMar"));
				}
				c.close();
			} 
			catch (Exception e) 
			{
				System.out.println(e.getMessage());
			}
			finally
			{
				if(dbt.Database().isOpen())
					dbt.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			try
			{
				ShowPrecosVenda();
				m_tvUnidadeVenda.setText(m_produto.UnidadeVenda);
				m_tvDescricaoProduto.setText(m_produto.Codigo+" - "+m_produto.Descricao);
				// The blank check runs before setText here. A null DescricaoAgeMar throws straight
				// into the outer catch, leaving the description text and every later field unset.
				if(m_produto.DescricaoAgeMar.trim().length()==0)m_loDescricaoAgeMar.setVisibility(View.GONE);
				else m_loDescricaoAgeMar.setVisibility(View.VISIBLE);
				m_tvDescricaoAgeMarProduto.setText(m_produto.DescricaoAgeMar);
				m_tvObserva.setText(m_produto.Observa);
				if(m_produto.IvaIncluido==1)
					m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva, 2)+"% Inc.");
				else
					m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva, 2)+"% Exc.");
				try
        		{
					m_produto.fotobm = BitmapFactory.decodeByteArray(m_produto.Foto, 0, m_produto.Foto.length);
        			Drawable d =  new BitmapDrawable(getResources(), m_produto.fotobm); 
        			if((d.getIntrinsicHeight()>0) & (d.getIntrinsicWidth()>0))
        			{
        				imgImagem.setImageDrawable(d);
        			}
        		}catch(Exception ex){ex.printStackTrace();}
			}
			catch(Exception ex){ex.printStackTrace();}
		}
	}
	/**
	 * Online lot load for one warehouse. It reads the transfer Lotes table, whose Existencia is
	 * used as given, with no launched quantities subtracted. Sorting follows the same FormulaLote
	 * and ControlaDataValidade_Fabrico rules as the offline task.
	 */
	private class LoadLotes extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog pgdial;
		private ArrayList<Lote> lotes;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!","Carregando Lotes ...", true);
		}
		@Override
		protected Void doInBackground(String... arm) 
		{
			lotes=new ArrayList<Lote>();
			DB_Transf dbt=new DB_Transf(mctx, MainMod.DB_TransfName);
			dbt.open();
			// Only the warehouse code is bound; the Lotes table is not filtered by product.
			String[] args={arm[0]};
			StringBuilder dsql=new StringBuilder();
			dsql.append("Select * from Lotes Where Armazem=? ");
			// For example, FormulaLote 2 with ControlaDataValidade_Fabrico 2 sorts by newest
			// expiry first, and ties break on ascending lot code.
			if(m_produto.FormulaLote==1)
			{
				if(m_produto.ControlaDataValidade_Fabrico==1)
					dsql.append(" Order By DataFabrico,Lote ");
				if(m_produto.ControlaDataValidade_Fabrico==2)
					dsql.append(" Order By DataValidade,Lote ");
			}
			else if(m_produto.FormulaLote==2)
			{
				if(m_produto.ControlaDataValidade_Fabrico==1)
					dsql.append(" Order By DataFabrico desc,Lote asc");
				if(m_produto.ControlaDataValidade_Fabrico==2)
					dsql.append(" Order By DataValidade desc,Lote asc");
			}
			else if(m_produto.FormulaLote==3)
			{
				dsql.append(" Order By Lote ");
			}
			Cursor c=dbt.Database().rawQuery(dsql.toString(), args);
			while(c.moveToNext())
			{
				Lote l=new Lote();
				double ex=c.getDouble(c.getColumnIndex("Existencia"));
				// With VeApenasComExist set to 1, rows whose Existencia is zero or negative are
				// skipped before any other column is read.
				if(MainMod.VeApenasComExist==1)
				{
					if(ex>0)
					{
						l.Lote=c.getString(c.getColumnIndex("Lote"));
						l.DataFabrico=c.getString(c.getColumnIndex("DataFabrico"));
						l.DataValidade=c.getString(c.getColumnIndex("DataValidade"));
						l.Existe=ex;
						l.Localiza=c.getString(c.getColumnIndex("Localizacao"));
						lotes.add(l);
					}
				}
				else
				{
					l.Lote=c.getString(c.getColumnIndex("Lote"));
					l.DataFabrico=c.getString(c.getColumnIndex("DataFabrico"));
					l.DataValidade=c.getString(c.getColumnIndex("DataValidade"));
					l.Existe=ex;
					l.Localiza=c.getString(c.getColumnIndex("Localizacao"));
					lotes.add(l);
				}
			}
			c.close();
			dbt.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// mrecs_lotes is swapped on the UI thread, just before the adapter is notified.
			mrecs_lotes=lotes;
			try
			{
				if(m_lotes_adapter==null)
				{
					m_lotes_adapter=new LotesAdapter();
					m_lvwLotes.setAdapter(m_lotes_adapter);
				}
				else
				{
					m_lotes_adapter.notifyDataSetChanged();
				}
				MainMod.setListViewHeightBasedOnChildren(m_lvwLotes);
			}catch(Exception ex){ex.printStackTrace();}
			pgdial.dismiss();
		}
	}
	/**
	 * Offline warehouse load. It sums the product's inventory per warehouse, joining the warehouse
	 * names from ProdutosInventarioTabelas rows whose Tabela is 'Armazens'. It subtracts
	 * quantities already launched per warehouse and closes the screen when no warehouse remains.
	 */
	private class LoadArmazens_OffLine extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog pgdial;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!","Carregando Armazens ...", true);
		}
		@Override
		protected Void doInBackground(String... data) 
		{
			// The shared list is replaced on the worker thread before any rows are read, so rows
			// from an earlier load are never kept.
			mrecs_armazens=new ArrayList<Armazem>();
			DB_Empresa db=new DB_Empresa(frmDadosProdutos.this.mctx, MainMod.DB_EmpresaName);
			db.open();
			StringBuilder stb=new StringBuilder();
			stb.append("select distinct ProdutosInventario.Armazem as Codigo,");
			stb.append("ProdutosInventarioTabelas.Descricao,");
			stb.append("sum(ProdutosInventario.Existencia) as Existencia from ProdutosInventario ");
			stb.append(" Inner Join ProdutosInventarioTabelas on ");
			stb.append("ProdutosInventarioTabelas.[Codigo]=ProdutosInventario.Armazem and ");
			stb.append("ProdutosInventarioTabelas.[Tabela]='Armazens' ");
			// Only the product code is bound; the warehouse is the grouping key, and rows are
			// sorted by warehouse code.
			stb.append(" Where ProdutosInventario.Codigo=? ");
			stb.append(" group by ProdutosInventario.Armazem ");
			stb.append(" Order by ProdutosInventario.Armazem ");
			String[] args={m_produto.Codigo};
			Cursor c=db.Database().rawQuery(stb.toString(), args);
			while(c.moveToNext())
			{
				Armazem a=new Armazem();
				a.Codigo=c.getString(c.getColumnIndex("Codigo"));
				a.Descricao=c.getString(c.getColumnIndex("Descricao"));
				Inventario inv=new Inventario();
				inv.Produto=m_produto.Codigo;
				// For example, a summed stock of 30 with 30 already launched gives 0. That
				// warehouse is dropped when VeApenasComExist is 1.
				double qtd_lancada=MainMod.getQuantidadeTotalLancada_Armazem(mctx, inv,a.Codigo);
				a.Existencia=c.getDouble(c.getColumnIndex("Existencia"))-qtd_lancada;
				if(MainMod.VeApenasComExist==1)
				{
					if(a.Existencia>0)
						mrecs_armazens.add(a);
				}
				else
					mrecs_armazens.add(a);
			}
			c.close();
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// No warehouses left, either because the product has no inventory or because filtering
			// removed every row. The task dismisses the progress dialog first, then signals
			// failure with sound and a toast, and finishes the activity.
			if(mrecs_armazens.size()==0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try
			{
				if(m_armazens_adapter==null)
				{
					m_armazens_adapter=new ArmazensAdapter();
					m_lvwArmazens.setAdapter(m_armazens_adapter);
				}
				else
				{
					m_armazens_adapter.notifyDataSetChanged();
				}
				MainMod.setListViewHeightBasedOnChildren(m_lvwArmazens);
			}catch(Exception ex){ex.printStackTrace();}
			pgdial.dismiss();
		}
	}
	
	/**
	 * Online warehouse load. It reads every row of the transfer Armazens table with the stock as
	 * stored, and has no progress dialog.
	 */
	private class LoadArmazens extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... data) 
		{
			// The list is replaced on the worker thread, as in the offline task.
			mrecs_armazens=new ArrayList<Armazem>();
			DB_Transf dbt=new DB_Transf(mctx, MainMod.DB_TransfName);
			dbt.open();
			// No product or other filter is applied; every row the import left in Armazens is
			// listed, subject to the stock rule below.
			Cursor c=dbt.Database().rawQuery("Select * from Armazens", null);
			while(c.moveToNext())
			{
				Armazem a=new Armazem();
				a.Codigo=c.getString(c.getColumnIndex("Codigo"));
				a.Descricao=c.getString(c.getColumnIndex("Descricao"));
				a.Existencia=c.getDouble(c.getColumnIndex("Existencia"));
				if(MainMod.VeApenasComExist==1)
				{
					if(a.Existencia>0)
						mrecs_armazens.add(a);
				}
				else
					mrecs_armazens.add(a);
			}
			c.close();
			dbt.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// The same empty-list rule as offline: fail sound, toast and finish.
			if(mrecs_armazens.size()==0)
			{
				VibraSounds.Play_Fail(mctx);
				Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try
			{
				if(m_armazens_adapter==null)
				{
					m_armazens_adapter=new ArmazensAdapter();
					m_lvwArmazens.setAdapter(m_armazens_adapter);
				}
				else
				{
					m_armazens_adapter.notifyDataSetChanged();
				}
				MainMod.setListViewHeightBasedOnChildren(m_lvwArmazens);
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
	
	/**
	 * Offline reference load for one warehouse. It lists each inventory row's variant attributes,
	 * location and supplier, and subtracts the quantity already launched for that exact
	 * combination.
	 */
	private class LoadReferencias_Offline extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog pgdial;
		private ArrayList<Referencias> refs;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!","Carregando Referências ...", true);
		}
		@Override
		protected Void doInBackground(String... codigo) 
		{
			refs=new ArrayList<Referencias>();
			DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db.open();
			// The product code and the warehouse code, in that order.
			String[] args={m_produto.Codigo,codigo[0]};
			Cursor c=db.Database().rawQuery("Select localizacao,estacao,sexo,referencia,modelo,cor,tamanho,comprimento,fornecedor,Existencia from ProdutosInventario Where Codigo=? and Armazem=? order by Estacao,Sexo,Referencia,Modelo,Cor,Tamanho,Comprimento,Fornecedor ", args);
			while(c.moveToNext())
			{
				Referencias ref=new Referencias();
				ref.Localizacao=c.getString(c.getColumnIndex("Localizacao"));
				ref.Estacao=c.getString(c.getColumnIndex("Estacao"));
				ref.Sexo=c.getString(c.getColumnIndex("Sexo"));
				ref.Referencia=c.getString(c.getColumnIndex("Referencia"));
				ref.Modelo=c.getString(c.getColumnIndex("Modelo"));
				ref.Cor=c.getString(c.getColumnIndex("Cor"));
				ref.Tamanho=c.getString(c.getColumnIndex("Tamanho"));
				ref.Comprimento=c.getString(c.getColumnIndex("Comprimento"));
				ref.Fornece=c.getString(c.getColumnIndex("Fornecedor"));
				Inventario inv=new Inventario();
				inv.Produto=m_produto.Codigo;
				inv.Localizacao=ref.Localizacao;
				inv.Estacao=ref.Estacao;
				inv.Sexo=ref.Sexo;
				inv.Referencia=ref.Referencia;
				inv.Modelo=ref.Modelo;
				inv.Cor=ref.Cor;
				inv.Tamanho=ref.Tamanho;
				inv.Comprimento=ref.Comprimento;
				inv.Fornecedor=ref.Fornece;
				double ex=c.getDouble(c.getColumnIndex("Existencia"));
				// The launched quantity is looked up for the product's location, estacao, sexo,
				// referencia, modelo, cor, tamanho, comprimento and supplier in this warehouse.
				// For example, a row with Existencia 8 and 3 launched shows 5.
				double qtd_lancada=MainMod.getQuantidadeTotalLancada(mctx, inv,codigo[0]);
				ref.Existe=ex-qtd_lancada;
				// With VeApenasComExist set to 1, the test uses the raw Existencia column, not
				// ref.Existe computed above.
				if(MainMod.VeApenasComExist==1)
				{
					if(ex>0)
						refs.add(ref);
				}
				else
					refs.add(ref);
			}
			c.close();
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// The reference list is swapped on the UI thread, then the adapter is created or
			// notified and the list is resized.
			mrecs_ref=refs;
			try
			{
				if(m_ref_adapter==null)
				{
					m_ref_adapter=new ReferenciasAdapter();
					m_lvwRef.setAdapter(m_ref_adapter);
				}
				else
				{
					m_ref_adapter.notifyDataSetChanged();
				}
				MainMod.setListViewHeightBasedOnChildren(m_lvwRef);
			}catch(Exception ex){ex.printStackTrace();}
			pgdial.dismiss();
		}
	}
	/**
	 * Online reference load. It reads the transfer Referencias table for one warehouse, with stock
	 * as stored. The supplier column here is Fornece, where the offline query uses Fornecedor.
	 */
	private class LoadReferencias extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog pgdial;
		private ArrayList<Referencias> refs;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!","Carregando Referências ...", true);
		}
		@Override
		protected Void doInBackground(String... codigo) 
		{
			refs=new ArrayList<Referencias>();
			DB_Transf dbt=new DB_Transf(mctx, MainMod.DB_TransfName);
			dbt.open();
			// Only the warehouse code is bound, and the sort runs over the same attribute columns
			// as the offline query.
			String[] args={codigo[0]};
			Cursor c=dbt.Database().rawQuery("Select * from Referencias Where Armazem=? order by Estacao,Sexo,Referencia,Modelo,Cor,Tamanho,Comprimento,Fornece ", args);
			while(c.moveToNext())
			{
				Referencias ref=new Referencias();
				double ex=c.getDouble(c.getColumnIndex("Existencia"));
				// As with online lots, rows with zero or negative stock are skipped before their
				// other columns are read.
				if(MainMod.VeApenasComExist==1)
				{
					if(ex>0)
					{
						ref.Localizacao=c.getString(c.getColumnIndex("Localizacao"));
						ref.Estacao=c.getString(c.getColumnIndex("Estacao"));
						ref.Sexo=c.getString(c.getColumnIndex("Sexo"));
						ref.Referencia=c.getString(c.getColumnIndex("Referencia"));
						ref.Modelo=c.getString(c.getColumnIndex("Modelo"));
						ref.Cor=c.getString(c.getColumnIndex("Cor"));
						ref.Tamanho=c.getString(c.getColumnIndex("Tamanho"));
						ref.Comprimento=c.getString(c.getColumnIndex("Comprimento"));
						ref.Fornece=c.getString(c.getColumnIndex("Fornece"));
						ref.Existe=ex;
						refs.add(ref);
					}
				}
				else
				{
					ref.Localizacao=c.getString(c.getColumnIndex("Localizacao"));
					ref.Estacao=c.getString(c.getColumnIndex("Estacao"));
					ref.Sexo=c.getString(c.getColumnIndex("Sexo"));
					ref.Referencia=c.getString(c.getColumnIndex("Referencia"));
					ref.Modelo=c.getString(c.getColumnIndex("Modelo"));
					ref.Cor=c.getString(c.getColumnIndex("Cor"));
					ref.Tamanho=c.getString(c.getColumnIndex("Tamanho"));
					ref.Comprimento=c.getString(c.getColumnIndex("Comprimento"));
					ref.Fornece=c.getString(c.getColumnIndex("Fornece"));
					ref.Existe=ex;
					refs.add(ref);
				}
			}
			c.close();
			dbt.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// The UI thread swaps the list in, and the adapter then picks it up by reading the
			// field.
			mrecs_ref=refs;
			try
			{
				if(m_ref_adapter==null)
				{
					m_ref_adapter=new ReferenciasAdapter();
					m_lvwRef.setAdapter(m_ref_adapter);
				}
				else
				{
					m_ref_adapter.notifyDataSetChanged();
				}
				MainMod.setListViewHeightBasedOnChildren(m_lvwRef);
			}catch(Exception ex){ex.printStackTrace();}
			pgdial.dismiss();
		}
	}
	/** ADAPTER ARMAZENS */
	private class ArmazensAdapter extends BaseAdapter
	{
		/**
		 * The three adapters hold no data of their own. Each reads its activity list field on
		 * every call, so assigning a new list and calling notifyDataSetChanged is enough to
		 * refresh. Item ids are simply positions.
		 */
		@Override
		public int getCount() 
		{
			return mrecs_armazens.size();
		}
		@Override
		public Object getItem(int arg0) 
		{
			return mrecs_armazens.get(arg0);
		}
		@Override
		public long getItemId(int arg0) 
		{
			return arg0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) 
		{
			// Recycled rows are reused when the ListView passes one in; a row is inflated only
			// when arg1 is null. Each cell's tag is set to the current position.
			View v = arg1;
			try
			{
				Armazem a = mrecs_armazens.get(arg0);
				if (v == null) 
				{
		            LayoutInflater vi = (LayoutInflater) mctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		            if(bigscr)
		            	v = vi.inflate(R.layout.frmdadosprodutos_lvwarmazens_row, null);
		            else
		            	v = vi.inflate(R.layout.frmdadosprodutos_lvwarmazens_row, null);
		            v.setId(arg0);
				}
				TextView s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwarm_codigo);
				s.setText(a.Codigo);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwarm_descricao);
				s.setText(a.Descricao);
				s.setTag(arg0);
				
				((TextView) v.findViewById(R.id.frmdadosprodutos_lvwarm_existencia)).setText(Funcoes.FDNum(a.Existencia, MainMod.Config_CasaDecQuant));
				s.setTag(arg0);
				return v;
			}catch(Exception ex){ex.printStackTrace();}
			return v;
		}
	}
	/** ADAPTER Lotes */
	private class LotesAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return mrecs_lotes.size();
		}
		@Override
		public Object getItem(int arg0) 
		{
			return mrecs_lotes.get(arg0);
		}
		@Override
		public long getItemId(int arg0) 
		{
			return arg0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) 
		{
			// Recycling works as for warehouses. Dates pass through Funcoes.gData before display,
			// and Existe is formatted with Config_CasaDecQuant decimals.
			View v = arg1;
			try
			{
				Lote l = mrecs_lotes.get(arg0);
				if (v == null) 
				{
		            LayoutInflater vi = (LayoutInflater) mctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		            if(bigscr)
		            	v = vi.inflate(R.layout.frmdadosprodutos_lvwlotes_row, null);
		            else
		            	v = vi.inflate(R.layout.frmdadosprodutos_lvwlotes_row, null);
		            v.setId(arg0);
				}
				TextView s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwlotes_Lote);
				s.setText(l.Lote);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwlotes_DataFabrico);
				// Both date columns are stored as strings from the query, and gData converts them
				// for display.
				s.setText(Funcoes.gData(l.DataFabrico));
				s.setTag(arg0);

				s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwlotes_DataValidade);
				s.setText(Funcoes.gData(l.DataValidade));
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwlotes_Localiza);
				s.setText(l.Localiza);
				s.setTag(arg0);

				s=(TextView) v.findViewById(R.id.frmdadosprodutos_lvwlotes_existencia);
				s.setText(Funcoes.FDNum(l.Existe, MainMod.Config_CasaDecQuant));
				s.setTag(arg0);
				return v;
			}catch(Exception ex){ex.printStackTrace();}
			return v;
		}
	}
	/** ADAPTER Referencias */
	private class ReferenciasAdapter extends BaseAdapter
	{
		
		/**
		 * Row count and items come straight from mrecs_ref, so the count changes as soon as a task
		 * swaps the list in.
		 */
		@Override
		public int getCount() 
		{
			return mrecs_ref.size();
		}
		@Override
		public Object getItem(int arg0) 
		{
			return mrecs_ref.get(arg0);
		}
		@Override
		public long getItemId(int arg0) 
		{
			return arg0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) 
		{
			// Fills nine cells: the eight attribute and supplier texts as stored, then stock
			// formatted to Config_CasaDecQuant decimals. Each cell gets the row position as its
			// tag.
			View v = arg1;
			try
			{
				Referencias l = mrecs_ref.get(arg0);
				if (v == null) 
				{
		            LayoutInflater vi = (LayoutInflater) mctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		            if(bigscr)
		            	v = vi.inflate(R.layout.frmdadosprodutos_lvwref_row, null);
		            else
		            	v = vi.inflate(R.layout.frmdadosprodutos_lvwref_row, null);
		            v.setId(arg0);
				}
				TextView s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_estacao);
				s.setText(l.Estacao);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_sexo);
				s.setText(l.Sexo);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_referencia);
				s.setText(l.Referencia);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_modelo);
				s.setText(l.Modelo);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_cor);
				s.setText(l.Cor);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_tamanho);
				s.setText(l.Tamanho);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_comprimento);
				s.setText(l.Comprimento);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_fornecedor);
				s.setText(l.Fornece);
				s.setTag(arg0);
				
				s=(TextView) v.findViewById(R.id.frmdadosproduto_lvwreferencias_existe);
				s.setText(Funcoes.FDNum(l.Existe, MainMod.Config_CasaDecQuant));
				s.setTag(arg0);
				return v;
			}catch(Exception ex){ex.printStackTrace();}
			return v;
		}
	}
}
