/*
 * Runs an Android screen that counts stock for one warehouse by scanning or typing product codes.
 * A Zebra scan, the camera scanner, the description search or the text field all put a code into
 * txtProduto and click butVerProduto. That click converts the code and calls VerProduto, which
 * reads the product and starts LoadReferenciasLotes. LoadReferenciasLotes builds a filtered query
 * over ProdutosInventario and can insert a new lot or serial row. When one row matches, it adds
 * the quantity at once through ValidaProduto_e_Lanca; otherwise LotesReferenciasAdapter lists the
 * rows so each count can be edited. The parsed barcode in mConteudoCodBarras and the row list in
 * m_referenciaslotes are shared by all of these steps.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class frmRecolhaInventarioScanner extends Activity
{
	TextView tv_cabEstacao, tv_cabSexo, tv_cabReferencia, tv_cabModelo, tv_cabCor;
	TextView tv_cabTamanho, tv_cabComprimento, tv_DescricaoProduto, tv_cabnumserie;
	/**
	 * Quantity added to a row when a lookup ends on a single match. It starts at 1, the minus
	 * button keeps it at 1 or more, and it is reset to 1 after each successful record.
	 */
	Valor evalQuantidade;
	EditText txtProduto;
	ListView m_lvwReferencias;
	//Adapter para o seleccionador de lotes de um produto
	private LotesReferenciasAdapter m_adapter;
	// Conjunto de linhas de combinacoes de lotes referencias
	ArrayList<Inventario> m_referenciaslotes;	
	/**
	 * Read from the launch extras and passed on to the product search screen and to
	 * MainMod.ActualizaRegistoInventario when list rows are edited.
	 */
	Utilizador m_utilizador;
	ImageButton butMais, butMenos, butPesqProdutos, butVerProduto;
	ImageButton butGravar;
	cPesqDescricao m_pesqdescpro;
	/**
	 * Chosen once in onCreate through Funcoes.IsBigDisplay. It selects the "_tab" layouts for both
	 * the screen and the list rows.
	 */
	boolean bigscr;
	Context mctx;
	private ImageButton butValidaLote;
	private TextView tvCabPesqLote;
	private EditText txtPesqLote;
	
	/**
	 * Its receiver is registered at the end of the listener setup in onCreate and unregistered in
	 * onDestroy. Each scan it delivers is fed into txtProduto.
	 */
	private ZebraScanner mZebraScanner;
	
	/**
	 * Guards onCreate against running twice on the same instance, which would register a second
	 * scanner receiver.
	 */
	private boolean mCreated = false;
	
	/**
	 * Product code of the last lookup, set by VerProduto. butValidaLote uses it to run that
	 * product again with the lot filter text.
	 */
	private String mLastProdutoValidado = "";
	
	/**
	 * Warehouse from the launch extras. It filters every inventory query here and is written into
	 * every inserted row.
	 */
	String m_armazem = "";
	/**
	 * The seven caption strings are filled on a background thread by SetCabCaptions and copied
	 * into the header views in its onPostExecute.
	 */
	String cabEstacao = "";
	String cabSexo = "";
	String cabReferencia = "";
	String cabModelo = "";
	String cabCor = "";
	String cabTamanho = "";
	String cabComprimento = "";
	
	/**
	 * Parsed content of the last hardware scan, and null until the first scan. Only the scan
	 * listener assigns it, so its lot, serial and UDI keep applying to later lookups until the
	 * next scan replaces it.
	 */
	private ConteudoCodBarras mConteudoCodBarras = null;
	
	/**
	 * Queue of codes. While it is not empty, a tap on butPesqProdutos takes the first code, feeds
	 * it to the scanner as a simulated scan and removes it, instead of opening the search.
	 */
	private ArrayList<String> mCodigosTeste = new ArrayList<String>();
	
	//Filtro de localizacoes sendo activo apenas mostra artigos dessa localizacao
	private String m_filtroLocalizacoes = "";
	
	/**
	 * Retorna o objecto para invocar este form
	 * 
	 * @param context Contexto invocador
	 * 
	 * @param utilizador Utilizador actualmente logado
	 */
	public static Intent GetBaseIntent(Context context, Utilizador utilizador, String armazem, String filtroLocalizacoes)
	{
		Intent intent = new Intent(context, frmRecolhaInventarioScanner.class);

		// Each value goes in as a Serializable. onCreate reads the two strings back with
		// getString, which works because the values are Strings.
		Bundle bundle = new Bundle();
		bundle.putSerializable("Utilizador", utilizador);
		bundle.putSerializable("Armazem", armazem);
		bundle.putSerializable("FiltroLocalizacoes", filtroLocalizacoes);

		intent.putExtras(bundle); // Colocar argumentos

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		// Returns before super.onCreate when this instance was already set up.
		if (mCreated) {
			return;
		}
		
		super.onCreate(savedInstanceState);
		
		mCodigosTeste = new ArrayList<String>();
		mCreated = true;
		
		// The listener prefers the raw byte segments when the scanner supplies them and falls back
		// to the decoded text. A scan with a blank product code is ignored. Otherwise the code
		// goes through the same butVerProduto path as typed input.
		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener()
		{
			public void ScanReceived(String codigoBarras, ArrayList<byte[]> rawdata)
			{
				if (rawdata != null)
					mConteudoCodBarras = new ConteudoCodBarras(rawdata);
				else
					mConteudoCodBarras = new ConteudoCodBarras(codigoBarras);
				
				if (mConteudoCodBarras.getCodProduto().trim().length() == 0)
					return;
				
				txtProduto.setText(mConteudoCodBarras.getCodProduto());
				butVerProduto.performClick();
			}
		});
		mZebraScanner.RegisterReceiver();
		
    	mctx = this;
		
    	// Extras must be present as GetBaseIntent puts them; starting this screen without them
    	// fails on the next line.
    	Bundle extras = getIntent().getExtras();
		m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
		m_armazem = extras.getString("Armazem");
		m_filtroLocalizacoes = extras.getString("FiltroLocalizacoes");
		
		bigscr = Funcoes.IsBigDisplay(this);
					
		if (bigscr)
			setContentView(R.layout.frmrecolhasinventarioscanner_tab);
		else
			setContentView(R.layout.frmrecolhasinventarioscanner);
		
		setTitle("Recolhas de Inventário com Scanner");
		
		tv_cabEstacao = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabEstacao);
		tv_cabSexo = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabSexo);
		tv_cabReferencia = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabReferencia);
		tv_cabModelo = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabModelo);
		tv_cabCor = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabCor);
		tv_cabTamanho = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabTamanho);
		tv_cabComprimento = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabComprimento);
		evalQuantidade = (Valor)findViewById(R.id.frmrecolhasinventario_scanner_evalQuantidade);
		txtProduto = (EditText)findViewById(R.id.frmrecolhasinventario_scanner_txtProduto);
		tv_cabnumserie = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_cabNumSerie);
		
		
		butMais = (ImageButton)findViewById(R.id.frmrecolhasinventario_scanner_butMais);
		butMenos = (ImageButton)findViewById(R.id.frmrecolhasinventario_scanner_butMenos);
		butPesqProdutos = (ImageButton)findViewById(R.id.frmrecolhasinventario_scanner_butPesqProd);
		butVerProduto = (ImageButton)findViewById(R.id.frmrecolhasinventario_scanner_butVerProduto);
		tv_DescricaoProduto = (TextView)findViewById(R.id.frmrecolhasinventario_scanner_txtDescricaoProduto);
		m_lvwReferencias = (ListView)findViewById(R.id.frmrecolhasinventario_scanner_lvwLotesReferencias);
		
		// Direct typing into the count is disabled, and it starts at 1.
		evalQuantidade.setEnabled(false);
		evalQuantidade.setEditOnAlert(true);
		evalQuantidade.setValor(1);
		
		m_pesqdescpro = (cPesqDescricao)findViewById(R.id.frmrecolhasinventario_scanner_PesqProDesc);
		// A product picked by description is looked up exactly as if it had been typed.
		m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
			@Override
			public void onClicou(String codProduto)
			{
				txtProduto.setText(codProduto);
				butVerProduto.performClick();
			}
		});
		
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener()
		{	
			@Override
			public void onValorAlert(double valor)
			{
				
			}
		});
		
		butMais.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				evalQuantidade.setValor(evalQuantidade.getValor() + 1);
			}
		});
		
		butMenos.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				// Keeps the count to add at 1 or more; a tap at 1 does nothing.
				if (evalQuantidade.getValor() > 1)
					evalQuantidade.setValor(evalQuantidade.getValor() - 1);
			}
		});
		
		butPesqProdutos.setOnClickListener(new View.OnClickListener()                          
		{
			@Override
			public void onClick(View v)
			{
				// Test codes in the queue take priority over the search screen; each tap consumes
				// one code.
				if (mCodigosTeste.size() > 0)
				{
					mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
					
					mCodigosTeste.remove(0);
					
					return;
				}
					
				
				// Opens the product launcher in mode 3 with this warehouse, user and location
				// filter. onActivityResult handles only FRMSCANNER, so this launch's result is not
				// read here.
				Intent intentPesqProd = frmLancaProdutos.GetBaseIntent(mctx, 3, m_armazem, "", m_utilizador, m_filtroLocalizacoes);
				startActivityForResult(intentPesqProd, MainMod.FRMLANCAPRODUTOS);
			}
		});
		
		butPesqProdutos.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Toast.makeText(mctx, "Lançar manualmente pesquisando produtos pela descrição!", Toast.LENGTH_LONG).show();
				
				return false;
			}
		});
		
		butVerProduto.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick( View v )
			{
				// Passed unchanged to ConverteCodigoProduto.
				boolean xtal = false;

				// Empties the shared row list before a new lookup so the list on screen shows
				// nothing stale while the lookup runs.
				if ( m_referenciaslotes != null )
				{
					m_referenciaslotes.clear();
					
					if ( m_adapter != null )
						m_adapter.notifyDataSetChanged();
				}

				// A code that is blank after Funcoes.LimpaStringsChrEsp clears the description and
				// stops the lookup.
				String prodcod =Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());

				if ( prodcod.trim().length() == 0 )
				{
					tv_DescricaoProduto.setText("");

					return;
				}

				// When the company setting EMP_ZerarProduto is 1, the code is normalised by
				// Funcoes.Zerar with width 15 and written back into the field.
				if (MainMod.EMP_ZerarProduto == 1)
				{
					prodcod = Funcoes.Zerar(prodcod, 15);
					txtProduto.setText(prodcod);
				}
				
				MainMod.FechaTeclado(mctx, txtProduto);
				
				// ConverteCodigoProduto reports the resolved product code through onTerminou. It
				// also reports whether the input was a barcode and which quantity it carried.
				ConverteCodigoProduto ccp = new ConverteCodigoProduto(mctx, prodcod, xtal); 
				
				ccp.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener()
				{					
					@Override
					public void onTerminou(String codigoProduto, boolean temCodBarras, double quantidade)
					{
						String codProduto = codigoProduto;
						
						VerProduto(codProduto);
						
						// A barcode that carries a quantity replaces the count to add, but only
						// when UsaQuantCodBarras is 1.
						if ((temCodBarras) && (MainMod.UsaQuantCodBarras == 1))
							evalQuantidade.setValor(quantidade);
					}					
				});
				
				ccp.Converte();
			}
		});
		
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// An empty field hides and clears the lot filter panel instead of running a
				// lookup.
				if (v.getText().toString().length() == 0)
				{
					EnableLote(false);
					
					return false;
				}
				
				txtProduto.setText(v.getText());
				
				butVerProduto.performClick();
				
				return false;
			}
		});
		
		txtProduto.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press opens the camera scanner, and only when the field is blank. Its
				// barcode comes back in onActivityResult under FRMSCANNER.
				if (txtProduto.getText().toString().trim().length() == 0)
				{
					Intent intentScan = frmScanner.GetBaseIntent(mctx, "Scan");
					startActivityForResult(intentScan, MainMod.FRMSCANNER);
				}
				
				return false;
			}
		});
		
		
		tvCabPesqLote = (TextView)findViewById(R.id.tvCapPesqLote);
		txtPesqLote = (EditText)findViewById(R.id.frmrecolhasinventario_scanner_txtPesqLote);
		
		
		butValidaLote = (ImageButton)findViewById(R.id.frmrecolhasinventario_scanner_butValidaLote);
		// Runs the last validated product again. The text in txtPesqLote then narrows the rows,
		// because LoadReferenciasLotes reads it while the lot panel is visible.
		butValidaLote.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				txtProduto.setText(mLastProdutoValidado);
				
				butVerProduto.performClick();
			}
		});
		
		// Loads the header captions while a progress dialog is shown.
		SetCabCaptions task = new SetCabCaptions();
    	task.execute();
	}
	
	/**
	 * Reads the configurable column names from ParamGeral off the UI thread and applies them to
	 * the header views on the UI thread.
	 */
	private class SetCabCaptions extends AsyncTask<Void, Void, Void>
    {
    	private final ProgressDialog dialog = new ProgressDialog(frmRecolhaInventarioScanner.this);
    	
    	@Override
    	protected void onPreExecute()
    	{
    		dialog.setMessage("Aguarde por Favor");
    		dialog.show();
    		
    		super.onPreExecute();
    	}
    	
		@Override
		protected Void doInBackground(Void... params)
		{
			DB_Empresa cDb = new DB_Empresa(mctx, MainMod.DB_EmpresaName);    				
   			cDb.open ();
   			   			
   			// Only the first ParamGeral row is used; if there are no rows, the captions stay as
   			// empty strings.
   			Cursor cursor = cDb.Database().rawQuery("Select * from ParamGeral ", null);
   			
   			if (cursor != null && cursor.getCount() > 0)
   			{
	   			if (cursor.moveToFirst())
				{
	   				cabEstacao = cursor.getString(cursor.getColumnIndex("NomeEstacao"));
	   				cabSexo = cursor.getString(cursor.getColumnIndex("NomeSexo"));
	   				cabReferencia = cursor.getString(cursor.getColumnIndex("NomeReferencia"));
	   				cabModelo = cursor.getString(cursor.getColumnIndex("NomeModelo"));
	   				cabCor = cursor.getString(cursor.getColumnIndex("NomeCor"));
	   				cabTamanho = cursor.getString(cursor.getColumnIndex("NomeTamanho"));
	   				cabComprimento = cursor.getString(cursor.getColumnIndex("NomeComprimento"));
				}
   			}
   			
   			cursor.close();
   			
   			cDb.close();

			return null;
		}
		
		@Override
        protected void onPostExecute(final Void result)
    	{
			super.onPostExecute(result);
			
			// Runs on the UI thread after doInBackground, so the caption fields are already
			// filled.
			tv_cabEstacao.setText(cabEstacao);
			tv_cabSexo.setText(cabSexo);
			tv_cabReferencia.setText(cabReferencia);
			tv_cabModelo.setText(cabModelo);
			tv_cabCor.setText(cabCor);
			tv_cabTamanho.setText(cabTamanho);
			tv_cabComprimento.setText(cabComprimento);
			
			dialog.dismiss();
    	}
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops scan delivery to this destroyed activity.
		mZebraScanner.UnregisterReceiver();
	}
	
	/**
	 * Shows or hides the lot search row. Hiding also empties txtPesqLote so that an old lot filter
	 * does not narrow the next lookup.
	 */
	private void EnableLote(boolean mostrar)
	{
		if (mostrar)
		{
			tvCabPesqLote.setVisibility(View.VISIBLE);
			txtPesqLote.setVisibility(View.VISIBLE);
			butValidaLote.setVisibility(View.VISIBLE);
		}
		else
		{
			txtPesqLote.setText("");
			tvCabPesqLote.setVisibility(View.GONE);
			txtPesqLote.setVisibility(View.GONE);
			butValidaLote.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed child screens are ignored.
		if ( resultCode != RESULT_OK )
			return;

		try
		{
			if (requestCode == MainMod.FRMSCANNER)
			{
				// The camera scanner returns its text in the "barcode" extra. That text goes
				// through the usual lookup, and any exception is only logged.
				String cod = data.getExtras().getString("barcode");
				
				txtProduto.setText(cod);
				txtProduto.requestFocus();
				
				butVerProduto.performClick();
			}
		} catch (Exception ex)
		{
			Log.e("Scan", ex.getMessage(), ex);
		}
	}

	/**
	 * Resolves a converted product code to an inventory record for this warehouse, shows its
	 * description and starts LoadReferenciasLotes with that record. On failure it plays the fail
	 * sound, shows an alert and empties the field. The lot panel follows the product's Lotes flag.
	 */
	private void VerProduto(String codProdParam)
	{
		String codProduto = codProdParam;
		
		Produto produto = new Produto();
		
		produto.LoadProduto(mctx, codProduto);
		
		DB_Empresa cDb = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		
		cDb.open();
		                 					
		Inventario recolha = new Inventario();			
		
		/**-----------------------------------------------------------------
         * Gravar em Inventario lote so quando produto controla lotes
         -----------------------------------------------------------------**/
        if (produto.Lotes == 1)
        	EnableLote(true);
        else
        	EnableLote(false);
		
		/**-----------------------------------------------------------------
         * Limpar Cod Lote Cod Barras so quando produto nao controla lotes
         -----------------------------------------------------------------**/
		if (produto.Lotes == 0)
		{
			// For products without lot control, the lot read from the barcode is cleared so that
			// it cannot filter the rows later.
			if (mConteudoCodBarras != null)
			mConteudoCodBarras.LimpaLote();
		}
		
		MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, produto.DispositivoMedic, produto.Lotes);
		
		Cursor cursor;
		
		boolean foundFromCodBarras = false;

		// Codes starting with "654321" are matched on the CodigoBarras column for this warehouse.
		// The first row, in descending barcode order, supplies the full record with every
		// dimension field. foundFromCodBarras then makes LoadReferenciasLotes match all of those
		// fields exactly.
		if ( codProdParam.startsWith("654321"))
		{
			cursor = cDb.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By CodigoBarras Desc", new String[] {codProdParam, m_armazem});
			
			if (cursor != null)
			{
				if (cursor.getCount() <= 0)
				{
					VibraSounds.Play_Fail(mctx);
					
					Alert dialog = new Alert(mctx);
					
					// MainMod.ProdutoValido picks the message: the product exists but has no row
					// in this warehouse, or it does not exist at all.
					if (MainMod.ProdutoValido(mctx, txtProduto.getText().toString()))
						dialog.ShowInfoAlert( "Atenção", "Produto sem histórico para o armazém selecionado !", "Ok").show();
					else
						dialog.ShowInfoAlert( "Atenção", "Produto Inexistente !", "Ok").show();
					
					txtProduto.setText("");
					
					cursor.close();
					
					cDb.close();
					
					return;					
				}				
				
				// The first moveToNext lands on the first row. Its Codigo replaces the scanned
				// barcode as the product code for the rest of the method.
				if (cursor.moveToNext())
				{
					foundFromCodBarras = true;
					
					codProduto = cursor.getString(cursor.getColumnIndex("Codigo"));

					txtProduto.setText(codProduto);							

					recolha.NumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
					recolha.Produto = cursor.getString(cursor.getColumnIndex("Codigo"));
					recolha.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
		            recolha.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
		            recolha.Fornecedor = cursor.getString(cursor.getColumnIndex("Fornecedor"));
		            recolha.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
		            recolha.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
		            recolha.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
		            recolha.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
		            recolha.Sexo = cursor.getString(cursor.getColumnIndex("Sexo"));
		            recolha.Tamanho = cursor.getString(cursor.getColumnIndex("Tamanho"));
		            recolha.Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
		            recolha.Existencia = cursor.getDouble(cursor.getColumnIndex("Existencia"));
					recolha.Quantidade =  cursor.getDouble(cursor.getColumnIndex("Quantidade"));
					recolha.DispositivoMedic = cursor.getInt(cursor.getColumnIndex("DispositivoMedic"));
					recolha.DispositivoMedicRepeteSerie = cursor.getInt(cursor.getColumnIndex("DispositivoMedicRepeteSerie"));
					recolha.PRO_SAFT_SerialNumber = produto.SAFT_SerialNumber;
					
					cursor.close();
					cDb.close();
				}
				
				cursor.close();
			}
		}
		else
		{
			// For any other code only the product is known, so LoadReferenciasLotes filters only
			// on the fields that are set.
			recolha.Produto = codProduto;
		}
		
		mLastProdutoValidado = recolha.Produto;
           
		// The inner join means an inventory row whose product is missing from Produtos is reported
		// as not found.
		cursor = cDb.Database().rawQuery("Select ProdutosInventario.Quantidade,ProdutosInventario.Descricao,ProdutosInventario.TipoProduto, Produtos.UnidadeVenda from ProdutosInventario inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=?", new String[] {codProduto, m_armazem});							
			
		if (cursor.moveToNext())
		{
            String nomepro = cursor.getString(cursor.getColumnIndex("Descricao"));
            String UniVenda = cursor.getString(cursor.getColumnIndex("UnidadeVenda"));
            
            StringBuilder sb = new StringBuilder();
            // Builds the description as code, dash, description, plus the sale unit in brackets
            // when there is one. For example "A1", "Parafuso" and "UN" give "A1-Parafuso [UN]".
            sb.append(codProduto +"-" + nomepro);
            
            if (UniVenda.trim().length() > 0)
            	sb.append(" [" + UniVenda + "]");
                                                
            tv_DescricaoProduto.setText(sb);
        	cursor.close();
    		
        	cDb.close();
        	        				        	  	        	
        	// The record passed here is the one filled above. For typed codes it carries only
        	// Produto until doInBackground copies in the product flags.
        	LoadReferenciasLotes task = new LoadReferenciasLotes(foundFromCodBarras);
			task.execute(recolha);
		}
		else
		{
			Alert dialog = new Alert(mctx);
			
			VibraSounds.Play_Fail(mctx);
				
			if (MainMod.ProdutoValido(mctx, txtProduto.getText().toString()))
				dialog.ShowInfoAlert( "Atenção", "Produto sem histórico para o armazém selecionado !", "Ok").show();
			else
				dialog.ShowInfoAlert( "Atenção", "Produto Inexistente !", "Ok").show();
					
			txtProduto.setText("");
			tv_DescricaoProduto.setText("");
				
			cursor.close();
					
			cDb.close();
		}
	}
	
	/**
	 * Adds the count in evalQuantidade to one inventory row and marks it counted. First, when the
	 * last scan carries a product code, it may require that the scanned lot and serial have not
	 * been collected before. On success it resets the input. On failure it alerts.
	 */
	private void ValidaProduto_e_Lanca(Inventario item)
	{
		String codProduto = item.Produto;
		
		DB_Empresa cDb = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		cDb.open();

		//DECIDE SE NECESSITA DE VALIDAÇÃO POR NÚMERO DE SÉRIE
		Cursor cursor;
		boolean encontrou;
		
		boolean precisaval = false;
		
		if (mConteudoCodBarras != null)
			if (mConteudoCodBarras.getCodProduto().trim().length() > 0)
			{
				// A serial check is needed for a medical device that does not repeat serials, when
				// its product serial mode is NOLANCA. For other products it is needed when the
				// product has ControloMVO set and the scan carries a serial.
				if ((item.DispositivoMedic == 1) && (item.DispositivoMedicRepeteSerie == 0))
				{
					if (item.PRO_SAFT_SerialNumber.toUpperCase().equals("NOLANCA"))
						precisaval = true;
				}
				else
				{
					//Verifica se o numero de serie controla MVO's
					Produto clsProd = new Produto();
					clsProd.LoadProduto(mctx, codProduto);
							
					if ((clsProd.ControloMVO == 1) && (mConteudoCodBarras.getNumSerie().trim().length() > 0))
						precisaval = true;
				}
			
				encontrou = false;
			
				if (precisaval)
				{
					// SacoNumSerie holds every warehouse, product, lot and serial already
					// collected. A match stops the record, so the same serialised unit is not
					// counted twice.
					cursor = cDb.Database().rawQuery("Select NumRegisto from  SacoNumSerie Where Armazem=? and Produto=? and Lote=? and NumSerie=?", new String[] {m_armazem, codProduto, mConteudoCodBarras.getLote(), mConteudoCodBarras.getNumSerie()});
			        
					if (cursor.moveToNext())
						encontrou = true;
				
					cursor.close();
			        
					if (encontrou)
					{
						cDb.close();
			        	
						new Alert(mctx).ShowInfoAlert("Validação de números de série", "Já efectuou recolha desse número de série!", "Ok");
			        	
						return;
					}
				}
			}	
		//DECIDE SE NECESSITA DE VALIDAÇÃO POR NÚMERO DE SÉRIE
		
		final String SELECT = "Select Descricao";
		final String FROM = " from ProdutosInventario";
		final String WHERE = " Where Codigo=? and Armazem=?";

		StringBuilder sb = new StringBuilder();
				
		// For non-repeating medical devices in NOLANCA mode, the row must also carry the scanned
		// serial in SAFT_SerialNumber.
		if ((item.DispositivoMedic == 1) && (item.DispositivoMedicRepeteSerie == 0))
		{
			if (item.PRO_SAFT_SerialNumber.toUpperCase().equals("NOLANCA"))
				cursor = cDb.Database().rawQuery(sb.append(SELECT).append(FROM).append(WHERE).append(" and SAFT_SerialNumber=?").toString(), new String[] {codProduto, m_armazem, mConteudoCodBarras.getNumSerie()});
			else
				cursor = cDb.Database().rawQuery(sb.append(SELECT).append(FROM).append(WHERE).toString(), new String[] {codProduto, m_armazem});
		}
		else
			cursor = cDb.Database().rawQuery(sb.append(SELECT).append(FROM).append(WHERE).toString(), new String[] {codProduto, m_armazem});
	            		
		boolean encontrado = cursor.getCount() > 0 ? true : false;
		cursor.close();
		        		
		boolean found = false;
		if (encontrado)
        {
			// The current quantity is read from the stored row by NumRegisto rather than from
			// item. A stored 3 plus a count of 1 is saved as 4.
			cursor = cDb.Database().rawQuery("Select Quantidade from ProdutosInventario Where NumRegisto=?", new String[] {item.NumRegisto + ""});
			            				
			double QuantAtual = 0;

			if (cursor != null)
			{
				if (cursor.moveToFirst())
		        	QuantAtual = cursor.getDouble(cursor.getColumnIndex("Quantidade"));
						    	
		        cursor.close();
			}
				    
			double QuantDacta = evalQuantidade.getValor();
			
			String udi = "";
			String numSerie = "";
			
			if (mConteudoCodBarras != null)
			{
				// UDI is kept only for medical devices, and the scanned serial only in NOLANCA
				// mode. Otherwise both are saved as empty strings.
				if (item.DispositivoMedic == 1)
					udi = mConteudoCodBarras.getUDI();
				
				if (item.PRO_SAFT_SerialNumber.toUpperCase().equals("NOLANCA"))
					numSerie = mConteudoCodBarras.getNumSerie();
			}
			
			ContentValues initialValues = new ContentValues();
            			
			
			initialValues.put("Quantidade", QuantAtual + QuantDacta);
			initialValues.put("Inventariado", 1);
			initialValues.put("UDI", udi);
			initialValues.put("SAFT_SerialNumber", numSerie);
            	        			
			cDb.Update("ProdutosInventario", initialValues, item.NumRegisto);

			// Logs the updated row, marked "A", in the shared browse list in MainMod.
			MainMod.m_nregistos_browse.add(new CLancEfect(item.NumRegisto, "A"));
			
			evalQuantidade.setValor(1);
            txtProduto.setText("");
            
            if (m_referenciaslotes != null)
            	m_referenciaslotes.clear();

			if (m_adapter != null)
				m_adapter.notifyDataSetChanged();
			
			// The serial is stored only after the quantity update, so a repeat scan of the same
			// unit is stopped by the check above.
			if (precisaval)
			{
				ContentValues sacorec = new ContentValues();
				
				sacorec.put("Armazem", m_armazem);
				sacorec.put("Produto", item.Produto);
				sacorec.put("Lote", mConteudoCodBarras.getLote());
				sacorec.put("NumSerie", mConteudoCodBarras.getNumSerie());
				
				cDb.Database().insert("SacoNumSerie", null, sacorec);
			}					
            found = true;
        }

        cDb.close();

        if (found)
        {
			Toast.makeText(mctx, "Registo efectuado com sucesso!", Toast.LENGTH_SHORT).show();

			txtProduto.requestFocus();
			
			EnableLote(false);
			
        } 
        else
        {
    	
        	VibraSounds.Play_Fail(mctx);
            
            Alert dialog = new Alert(mctx);
			
			if (MainMod.ProdutoValido(mctx, txtProduto.getText().toString()))
				dialog.ShowInfoAlert( "Atenção", "Produto sem histórico para o armazém selecionado !", "Ok").show();
			else
				dialog.ShowInfoAlert( "Atenção", "Produto Inexistente !", "Ok").show();
					
			txtProduto.setText("");
			EnableLote(false);
        }
	}
	
	/**
	 * Builds and runs the row query for a product in this warehouse, fills m_referenciaslotes and
	 * drops rows that are expired or outside the allowed locations. For a scanned medical lot in
	 * NOLANCA mode it may also insert a new row. onPostExecute then records a single match at once
	 * or shows the list.
	 */
	private class LoadReferenciasLotes extends AsyncTask<Inventario, Void, Void>
	{
		private String mLotePesq = "";
		
		/**
		 * True when VerProduto resolved an internal "654321" barcode. Every dimension field is
		 * then matched exactly, empty values included.
		 */
		boolean m_is654321;
	
		public LoadReferenciasLotes(boolean is654321)
		{
			m_is654321 = is654321;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	
			// The lot filter is captured here on the UI thread, and only while the lot panel is
			// visible.
			txtProduto.setText("");
			
			if (txtPesqLote.getVisibility() == View.VISIBLE)
				mLotePesq = txtPesqLote.getText().toString();
		}

		@Override
		protected Void doInBackground(Inventario...inventarios)
		{
			// The product is loaded again so that its serial mode and medical device flags reach
			// item; for typed codes, VerProduto only set Produto.
			Inventario item = inventarios[0];
			
			Produto cProduto = new Produto();
			cProduto.LoadProduto(mctx, item.Produto);
			
			item.PRO_SAFT_SerialNumber = cProduto.SAFT_SerialNumber;
			item.DispositivoMedic = cProduto.DispositivoMedic;
			item.DispositivoMedicRepeteSerie = cProduto.DispositivoMedicRepeteSerie;
			
			DB_Empresa cDb = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			cDb.open();

			String SQL_PRODUTO;
			
			if (true)
			{
				// The numbered comments give each column's position in the select. Values are read
				// by column name below, so the order only matters for those comments.
				StringBuilder sb = new StringBuilder();
				
				sb.append("Select Produtos.ControlaDataValidade_Fabrico,"); //		0
				sb.append(" TabLotes.DataValidade,"); //						1
				sb.append(" TabLotes.DataFabrico,"); //						2
				sb.append("ProdutosInventario.NumRegisto,"); //				3
				sb.append("ProdutosInventario.TipoProduto,"); //				4
				sb.append("ProdutosInventario.Codigo,"); //					5
				sb.append(" ProdutosInventario.Estacao,"); //					6
				sb.append("ProdutosInventario.Sexo,"); //						7
				sb.append("ProdutosInventario.Modelo,"); //					8
				sb.append("ProdutosInventario.Comprimento,"); //				9
				sb.append("ProdutosInventario.Tamanho,"); //					10
				sb.append("ProdutosInventario.Cor,"); //						11
				sb.append("ProdutosInventario.Referencia,"); //				12
				sb.append("ProdutosInventario.Fornecedor,"); //				13
				sb.append("ProdutosInventario.Lote,"); //						14
				sb.append("ProdutosInventario.Localizacao,"); //				15
				sb.append("ProdutosInventario.Quantidade,"); //				16
				sb.append("ProdutosInventario.Existencia,"); //				17
				sb.append("ProdutosInventario.SAFT_SerialNumber"); //			18
				sb.append(" from ProdutosInventario");
				sb.append(" inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
				// The left join keeps rows without a matching TabLotes entry; their validity and
				// manufacture dates come back null.
				sb.append(" left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=Produtos.Codigo ");
				sb.append("Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=? ");
				
				SQL_PRODUTO = sb.toString();
			}
			
			Cursor cursor;
			
			ArrayList<Object> wheres = new ArrayList<Object>();		
			
			wheres.add(item.Produto);
			wheres.add(m_armazem);
			
			StringBuilder sbSql = new StringBuilder();
			sbSql.append(SQL_PRODUTO);
			
			if (m_is654321)
			{
				sbSql.append(" and ProdutosInventario.Lote=? ");
				sbSql.append(" and ProdutosInventario.Estacao=? ");
				sbSql.append(" and ProdutosInventario.Sexo=? ");
				sbSql.append(" and ProdutosInventario.Referencia=? ");
				sbSql.append(" and ProdutosInventario.Modelo=? ");
				sbSql.append(" and ProdutosInventario.Cor=? ");
				sbSql.append(" and ProdutosInventario.Tamanho=? ");
				sbSql.append(" and ProdutosInventario.Comprimento=? ");
				sbSql.append(" and ProdutosInventario.Fornecedor=? ");
				
				wheres.add(item.Lote);
				wheres.add(item.Estacao);
				wheres.add(item.Sexo);
				wheres.add(item.Referencia);
				wheres.add(item.Modelo);
				wheres.add(item.Cor);
				wheres.add(item.Tamanho);
				wheres.add(item.Comprimento);
				wheres.add(item.Fornecedor);
			}
			else
			{
				// Only the non-empty fields of the record add conditions, so a bare product code
				// returns every lot and dimension row in the warehouse.
				if ((item.Lote != null) && (item.Lote.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Lote=? ");
					
					wheres.add(item.Lote);
				}
				
				if ((item.Estacao != null) && (item.Estacao.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Estacao=? ");
					
					wheres.add(item.Estacao);
				}
					
				if ((item.Sexo != null) && (item.Sexo.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Sexo=? ");						
					
					wheres.add(item.Sexo);
				}
					
				if ((item.Referencia != null) && (item.Referencia.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Referencia=? ");
					
					wheres.add(item.Referencia);
				}
			
				if ((item.Modelo != null) && (item.Modelo.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Modelo=? ");
					
					wheres.add(item.Modelo);
				}
			
				if ((item.Cor != null) && (item.Cor.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Cor=? ");
					
					wheres.add(item.Cor);
				}
			
				if ((item.Tamanho != null) && (item.Tamanho.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Tamanho=? ");					
					
					wheres.add(item.Tamanho);
				}
			
				if ((item.Comprimento != null) && (item.Comprimento.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Comprimento=? ");
					
					wheres.add(item.Comprimento);
				}
			
				if ((item.Fornecedor != null) && (item.Fornecedor.length() > 0))
				{
					sbSql.append(" and ProdutosInventario.Fornecedor=? ");				
					
					wheres.add(item.Fornecedor);
				}
			}
			
			if (mConteudoCodBarras != null)
			{
				// A scanned lot adds its own lot condition. With a scanned serial in nolanca mode,
				// rows with no serial yet or with this serial both match.
				if (mConteudoCodBarras.getLote().trim().length() > 0)
				{
					sbSql.append(" and ProdutosInventario.Lote=? ");
					
					wheres.add(mConteudoCodBarras.getLote());
				}
				
				if ((mConteudoCodBarras.getNumSerie().trim().length() > 0) && (cProduto.SAFT_SerialNumber.toLowerCase().equals("nolanca")))
				{
					sbSql.append(" and (ProdutosInventario.SAFT_SerialNumber='' or ProdutosInventario.SAFT_SerialNumber=?) ");
					
					wheres.add(mConteudoCodBarras.getNumSerie());
				}

			}
			
			if (mLotePesq.trim().length() > 0)
			{
				// The lot search matches anywhere in the lot code. For example "23" becomes "%23%"
				// and matches "L123A".
				mLotePesq = "%" + mLotePesq + "%";
				
				sbSql.append(" and ProdutosInventario.Lote Like ? ");
				
				wheres.add(mLotePesq);
			}
			
			// Copying with String[].class needs every element to be a String; only String values
			// are added to wheres.
			String[] wheresFinal = Arrays.copyOf(wheres.toArray(), wheres.toArray().length, String[].class);
			
			// Each appended condition ends with a space, so "order by" can follow without one.
			// Rows are ordered by location first, then by the dimension fields, the lot dates or
			// nothing more, depending on the product.
			if (cProduto.Referencias == 1)
			{
				sbSql.append("order by ProdutosInventario.Localizacao,ProdutosInventario.Lote,ProdutosInventario.Estacao,ProdutosInventario.Sexo,ProdutosInventario.Referencia,ProdutosInventario.Modelo,ProdutosInventario.Cor,ProdutosInventario.Tamanho,ProdutosInventario.Comprimento,ProdutosInventario.Fornecedor");
			}
			else
			{
				if (cProduto.Lotes == 1)
				{
					if (cProduto.ControlaDataValidade_Fabrico == 1)
						sbSql.append("order by ProdutosInventario.Localizacao, TabLotes.DataFabrico DESC, TabLotes.DataValidade ASC,  ProdutosInventario.Lote ASC ");
					else
						sbSql.append("order by ProdutosInventario.Localizacao, TabLotes.DataValidade DESC, TabLotes.DataFabrico ASC,  ProdutosInventario.Lote ASC ");
				}
				else
					sbSql.append("order by ProdutosInventario.Localizacao ");				
			}
			
			m_referenciaslotes = new ArrayList<Inventario>();
			
			cursor = cDb.Database().rawQuery(sbSql.toString(), wheresFinal);
			
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						// Only validity control (value 2) computes the month difference. A row is
						// skipped when that difference and EMP_InibirLotesMeses are both positive
						// and the difference is larger. With the setting at 3, a difference of 5
						// is dropped and a difference of 2 is kept.
						int ControlaDataValidade_Fabrico = cursor.getInt(cursor.getColumnIndex("ControlaDataValidade_Fabrico"));
						
						if (ControlaDataValidade_Fabrico > 0)
						{
							String DataValidade = cursor.getString(cursor.getColumnIndex("DataValidade"));
								
							String DataAtual = Funcoes.getCurrentDateAMD();
							
							int iMesesProtVal = 0;
							
							// Apenas o controlo por validade inibe lotes
							if (ControlaDataValidade_Fabrico == 2) 
								iMesesProtVal = Funcoes.int_DateDiff("m", DataValidade, DataAtual);
							
							if ((iMesesProtVal > 0) && (MainMod.EMP_InibirLotesMeses > 0) && (iMesesProtVal > MainMod.EMP_InibirLotesMeses))
								continue;
						}
						
						//Inserido o filtro de localizacoes
						if (m_filtroLocalizacoes.trim().length()> 0)
						{
							String campolocal = cursor.getString(cursor.getColumnIndex("Localizacao"));
							// The filter is a semicolon list that must end with ";" for its last
							// entry to match. For "A1;B2;" the test string is ";A1;B2;", which
							// contains ";B2;" for location B2 but not ";C3;".
							if (!((";" + m_filtroLocalizacoes).contains(";" + campolocal + ";")) )
								continue;
						}
						
						Inventario recolha = new Inventario();
						
						recolha.Produto = cursor.getString(cursor.getColumnIndex("Codigo"));
						recolha.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
			            recolha.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
			            recolha.Fornecedor = cursor.getString(cursor.getColumnIndex("Fornecedor"));
			            recolha.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
			            recolha.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
			            recolha.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
			            recolha.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
			            recolha.Sexo = cursor.getString(cursor.getColumnIndex("Sexo"));
			            recolha.Tamanho = cursor.getString(cursor.getColumnIndex("Tamanho"));
			            recolha.Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
			            recolha.Existencia = cursor.getDouble(cursor.getColumnIndex("Existencia"));
						recolha.Quantidade =  cursor.getDouble(cursor.getColumnIndex("Quantidade"));
						recolha.NumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
						// Medical device flags and serial mode come from the product, not from the
						// row.
						recolha.DispositivoMedic = item.DispositivoMedic;
						recolha.DispositivoMedicRepeteSerie = item.DispositivoMedicRepeteSerie;
						recolha.SAFT_SerialNumber = cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber"));
						recolha.PRO_SAFT_SerialNumber = item.PRO_SAFT_SerialNumber;
						
						m_referenciaslotes.add(recolha);
					}
				}
								
				cursor.close();
				
				if (mConteudoCodBarras != null)
				{
					// For lot-controlled medical devices in NOLANCA mode with a scan, only rows
					// matching the product, the scanned lot and the scanned serial are kept. The
					// loop runs backwards so that each removal does not shift rows still to be
					// checked.
					if (cProduto.Lotes == 1 && cProduto.DispositivoMedic == 1 && cProduto.SAFT_SerialNumber.toUpperCase().equals("NOLANCA"))
					{
						//Apenas informacoes do lote lido
						for (int i = m_referenciaslotes.size() - 1; i >= 0; i--)
						{
							Inventario linha = new Inventario();
							
							linha = m_referenciaslotes.get(i);
							
							if (!(linha.Produto.equals(cProduto.Codigo)  &&
								  linha.Lote.equals(mConteudoCodBarras.getLote()) &&
								  (linha.SAFT_SerialNumber.equals(mConteudoCodBarras.getNumSerie())) 
									
						)) 
								m_referenciaslotes.remove(i);
						}
						
						boolean exists = false;
						
						for (int i = 0; i < m_referenciaslotes.size(); i++)
						{
							Inventario linha = new Inventario();
							
							linha = m_referenciaslotes.get(i);
							
							if (linha.Produto.equals(cProduto.Codigo)  &&
								linha.Lote.equals(mConteudoCodBarras.getLote()) &&
								(linha.SAFT_SerialNumber.equals(mConteudoCodBarras.getNumSerie())))
							{
								exists = true;
								
								break;
							}
						}
						
						// With no matching row left, a new row is created for this lot and serial.
						if (!exists)
						{
							Inventario inventario = new Inventario();
							
							// The template row is the first row with this product and lot from any
							// warehouse. If none exists, nothing is inserted.
							Cursor cursor2 = cDb.Database().rawQuery("Select * from ProdutosInventario Where Codigo=? and Lote=? Limit 1", new String[] {cProduto.Codigo, mConteudoCodBarras.getLote()});
							ContentValues insert = null;
							boolean insPronroupd = false;
		                    
							if (cursor2.moveToNext())
							{
								// MainMod.Conf_LocalizacaoDef, when set, overrides the template's
								// location.
								String localizacao = MainMod.Conf_LocalizacaoDef.trim().length() == 0 ? cursor2.getString(cursor2.getColumnIndex("Localizacao")) : MainMod.Conf_LocalizacaoDef;
								
								insert = new ContentValues();
								
								insert.put("Codigo", cursor2.getString(cursor2.getColumnIndex("Codigo")));
								insert.put("CodigoBarras", cursor2.getString(cursor2.getColumnIndex("CodigoBarras")));
								insert.put("IvaTabVenda", cursor2.getString(cursor2.getColumnIndex("IvaTabVenda")));
								insert.put("IvaTabCompra", cursor2.getString(cursor2.getColumnIndex("IvaTabCompra")));
								insert.put("Descricao", cursor2.getString(cursor2.getColumnIndex("Descricao")));
								insert.put("TipoProduto", cursor2.getString(cursor2.getColumnIndex("TipoProduto")));
								insert.put("Grupo", cursor2.getString(cursor2.getColumnIndex("Grupo")));
								insert.put("Familia", cursor2.getString(cursor2.getColumnIndex("Familia")));
								insert.put("Subfamilia", cursor2.getString(cursor2.getColumnIndex("Subfamilia")));
								insert.put("Armazem", m_armazem);
								insert.put("Localizacao", localizacao);
								
								insert.put("Lote", cursor2.getString(cursor2.getColumnIndex("Lote")));
								
								insert.put("Estacao", "");
								insert.put("Sexo", "");
								insert.put("Referencia", "");
								insert.put("Modelo", "");
								insert.put("Cor", "");
								insert.put("Tamanho", "");
								insert.put("Comprimento", "");
								insert.put("Fornecedor", "");				                    			
								insert.put("Quantidade", 0);
								insert.put("Existencia", 0);
								insert.put("Inventariado", 0);
								insert.put("CtrlExist", cursor2.getInt(cursor2.getColumnIndex("CtrlExist")));
								insert.put("OutUnidades", cursor2.getInt(cursor2.getColumnIndex("OutUnidades")));
								insert.put("OutUniCod", "");
								// Each inserted row gets a fresh upper-case UUID in braces as its
								// Identifica.
								insert.put("Identifica", '{' + UUID.randomUUID().toString().toUpperCase() + '}');
								// Inside this branch the serial mode is already NOLANCA, so this
								// test holds. The new row stores the scanned serial with a
								// quantity of 1.
								if (cProduto.SAFT_SerialNumber.toLowerCase().equals("nolanca"))
								{
									insert.put("SAFT_SerialNumber", mConteudoCodBarras.getNumSerie());
									inventario.SAFT_SerialNumber = mConteudoCodBarras.getNumSerie();
									insert.remove("Quantidade");
									insert.put("Quantidade", Integer.valueOf(1));
									inventario.Quantidade = 1;
									
									insPronroupd = true;
								}
								else
									insert.put("SAFT_SerialNumber", "");
								
								insert.put("UDI", mConteudoCodBarras.getUDI());
								insert.put("DispositivoMedic", cProduto.DispositivoMedic);
								insert.put("DispositivoMedicRepeteSerie", cProduto.DispositivoMedicRepeteSerie);
								
								inventario.Produto = cursor2.getString(cursor2.getColumnIndex("Codigo"));
								inventario.Cor = "";
								inventario.Estacao = "";
								inventario.Fornecedor = "";
								inventario.Localizacao = localizacao;
								inventario.Lote = cursor2.getString(cursor2.getColumnIndex("Lote"));
								inventario.Modelo = "";
								inventario.Referencia = "";
								inventario.Sexo = "";
								inventario.Tamanho = "";
								inventario.Comprimento = "";
								inventario.Existencia = 0;
								inventario.Quantidade = 0;
								inventario.NumRegisto = 0;
								inventario.DispositivoMedic = cProduto.DispositivoMedic;
								inventario.DispositivoMedicRepeteSerie = cProduto.DispositivoMedicRepeteSerie;
								inventario.PRO_SAFT_SerialNumber = cProduto.SAFT_SerialNumber;
							}
							
							cursor2.close();
		                
							if (insert != null)
							{					
								try
								{	
									// The row id returned by insertOrThrow becomes the record's
									// NumRegisto. If the insert fails, the message is printed and
									// no row is added to the list.
									inventario.NumRegisto = (int)cDb.Database().insertOrThrow("ProdutosInventario", null, insert);

									if (insPronroupd)
										m_referenciaslotes.clear();
									
									m_referenciaslotes.add(inventario);
								} 
								catch (Exception ex)
								{
									System.out.println(ex.getMessage());
								}
							}
						}
					}
				}
			}
			
			cDb.close();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			super.onPostExecute(param);
		
			// When a scan exists and a default location is configured, only rows at that location
			// are kept. Where both lots are non-empty, only rows with the scanned lot are kept
			// too. The loop runs backwards so removals do not skip rows.
			if (mConteudoCodBarras != null)
			{
				if (MainMod.Conf_LocalizacaoDef.trim().length() > 0)
				{
					if (m_referenciaslotes.size() > 0)
					{
						for (int i = m_referenciaslotes.size() - 1; i >= 0; i--)
						{
							if (!m_referenciaslotes.get(i).Localizacao.equals(MainMod.Conf_LocalizacaoDef))
								m_referenciaslotes.remove(i);
							else
							{
								if (m_referenciaslotes.get(i).Lote.trim().length() > 0 && mConteudoCodBarras.getLote().trim().length() > 0)
								{
									if (!m_referenciaslotes.get(i).Lote.equals(mConteudoCodBarras.getLote()))
										m_referenciaslotes.remove(i);
								}
							}
						}
					}
				}
			}
			
			if (m_referenciaslotes.size() > 0)
			{
				// A single row is recorded at once with the count in evalQuantidade. Several rows
				// are listed so the user can count each one; the adapter shares the same list
				// object.
				Inventario linha = m_referenciaslotes.get(0);
				
				if (m_referenciaslotes.size() == 1)
					ValidaProduto_e_Lanca(linha);
				else
				{
					m_adapter = new LotesReferenciasAdapter(mctx, m_referenciaslotes);
					m_lvwReferencias.setAdapter(m_adapter);
				}
				
				txtProduto.requestFocus();
			}
			else
			{
				// The message depends on whether a product description is showing, which tells
				// whether the product itself was found.
				if (tv_DescricaoProduto.getText().toString().trim().length() == 0)
				{
					final Alert dialog = new Alert(mctx);
					
					dialog.ShowInfoAlert("Atenção:", "Não foi feito qualquer lançamento\r\nRegisto não encontrado!", "Ok");
				}
				else
				{
					final Alert dialog = new Alert(mctx);
			
					String msg = "Não existe histórico deste produto para o armazém selecionado.\nVerifique o lote / número de série e outras condições que impeçam esta recolha!";
	               
					dialog.ShowInfoAlert("Atenção:", msg , "Ok");
				}
				
				txtProduto.setText("");
				txtProduto.requestFocus();
			}
		}
	}
	
	/**
	 * Shows the shared inventory rows. Each row's plus and minus buttons and its quantity alert
	 * write the new count to the database at once through MainMod.ActualizaRegistoInventario.
	 */
	public class LotesReferenciasAdapter extends BaseAdapter
	{
		private ArrayList<Inventario> elements;
		private Context c;
		
		public LotesReferenciasAdapter(Context c , ArrayList<Inventario> array)
		{
			super();
			
			this.elements = array;
			this.c = c;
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
		
		public void Remove(int position)
		{  
	        notifyDataSetChanged();  
	    }
	
		@Override
		public long getItemId(int position)
		{
			// The list position also serves as the item id.
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View linha = convertView;
	
			final Inventario inv = elements.get(position);
	
			// Recycled row views are reused. Every listener is set again on each bind, so it
			// refers to the item now at this position.
			if(linha == null)
			{
				LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (bigscr)
					linha = li.inflate(R.layout.frmrecolhainventarioscanner_row_tab, null);
				else
					linha = li.inflate(R.layout.frmrecolhainventarioscanner_row, null);
			}
	
			TextView tvLocaliz = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Localizacao);
			TextView tvLote = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Lote);
			TextView tvEstacao = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Estacao);
			TextView tvSexo = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Sexo);
			TextView tvReferencia = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Referencia);
			TextView tvModelo = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Modelo);
			TextView tvCor = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Cor);
			TextView tvTamanho = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Tamanho);
			TextView tvComprimento = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Comprimento);
			TextView tvFornecedor = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_Fornecedor);
			TextView tvNumSerie = (TextView)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_NumSerie);
			Valor evalQuantidade = (Valor)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_evalQuantidade);
			ImageButton butMais = (ImageButton)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_butMais);
			ImageButton butMenos = (ImageButton)linha.findViewById(R.id.frmrecolhasinventario_scanner_row_butMenos);
	
			evalQuantidade.setEnabled(false);
			evalQuantidade.setEditOnAlert(true);
			evalQuantidade.setValor(inv.Quantidade);
			// The position tag lets the alert listener find its row in m_referenciaslotes.
			evalQuantidade.setTag(position);
			
			evalQuantidade.setOnValorAlertWithTagListener(new Valor.onValorAlertWithTagListener()
			{
				@Override
				public void onValorAlertWithTag(double valor, Object Tag)
				{
					int position = (Integer)Tag;
					
					Inventario inv = m_referenciaslotes.get(position);
					
					// A value entered through the quantity alert replaces the row's count; it is
					// not added to it.
					inv.Quantidade = valor;
					
					MainMod.ActualizaRegistoInventario(mctx, inv, valor, m_utilizador);
					
					// Each change to a count also clears the lot search text.
					txtPesqLote.setText("");
					
					notifyDataSetChanged();
				}
			});
			
			butMais.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					double NovaQuantidade = inv.Quantidade + 1;
					
					inv.Quantidade = NovaQuantidade;
					
					MainMod.ActualizaRegistoInventario(mctx, inv, NovaQuantidade, m_utilizador);
								
					txtPesqLote.setText("");
					
					notifyDataSetChanged();
				}
			});
					
			butMenos.setOnClickListener(new View.OnClickListener()
			{		
				@Override
				public void onClick(View v)
				{
					double NovaQuantidade = inv.Quantidade - 1;
					
					// Counts never go below 0; a minus tap at 0 does nothing.
					if (NovaQuantidade >= 0)
					{
						inv.Quantidade = NovaQuantidade;
						
						MainMod.ActualizaRegistoInventario(mctx, inv, NovaQuantidade, m_utilizador);
					
						txtPesqLote.setText("");
						
						notifyDataSetChanged();
					}
				}
			});
	
			tvLocaliz.setText(inv.Localizacao);
			tvLote.setText(inv.Lote);
			tvEstacao.setText(inv.Estacao);
			tvSexo.setText(inv.Sexo);
			tvReferencia.setText(inv.Referencia);
			tvModelo.setText(inv.Modelo);
			tvCor.setText(inv.Cor);
			tvTamanho.setText(inv.Tamanho);
			tvComprimento.setText(inv.Comprimento);
			tvFornecedor.setText(inv.Fornecedor);
			tvNumSerie.setText(inv.SAFT_SerialNumber);
			
			// For rows with a lot, the Estacao and Referencia cells show the labels "Validade:"
			// and "Fabrico:". The Sexo and Modelo cells show the lot's validity and manufacture
			// dates loaded from Lote.
			if (inv.Lote.trim().length() > 0)
			{
				Lote lote = new Lote();
				
				lote.LoadLote(mctx, inv.Lote, inv.Produto);
				
				tvEstacao.setText("Validade:");
				tvEstacao.setGravity(Gravity.RIGHT);
				tvSexo.setText(Funcoes.gData(lote.DataValidade));
				
				tvReferencia.setText("Fabrico:");
				tvReferencia.setGravity(Gravity.RIGHT);
				tvModelo.setText(Funcoes.gData(lote.DataFabrico));
			}
			
			return (linha);
		}
	}
}
