/*
 * Lets the user set product quantities taken from an origin warehouse, either as transfers (modes
 * 1 and 2) or as inventory counts (mode 3). onCreate reads the mode, warehouses, user and location
 * filter from the intent extras. It then loads the location list in the background, and that task
 * starts the product load into m_tabela, which the list adapter shows. The filter and
 * product-selection screens report back through onActivityResult, which reruns the load with a
 * WHERE fragment. Each row's plus, minus and typed-quantity handlers save every change at once
 * through MainMod and refresh that row's quantity and remaining-stock figures.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmLancaProdutos extends Activity
{

	/**
	 * The activity itself, kept so the anonymous listeners and background tasks can pass it as a
	 * Context.
	 */
	private Context m_ctx;

	/**
	 * Stays 0 when the extra is absent; then no title is set, no delete menu item is added, and
	 * the row plus and minus buttons change nothing.
	 */
	private int m_TipoOpcao = 0;
	// 1-Transferencias aos Vendedores
	// 2-Transferencias Entre Armazens
	// 3-Recolhas de Inventario

	private String m_armazemori = "";
	/**
	 * Used only in modes 1 and 2, where it is bound to TransferenciasArmazens.ArmDest and passed
	 * to the MainMod transfer helpers.
	 */
	private String m_armazemdest = "";
	/**
	 * These product filters start empty, are sent to the filter and product-list screens, and are
	 * replaced by whatever the filter screen returns.
	 */
	private String m_localizacao = "";
	private String m_grupo = "";
	private String m_familia = "";
	private String m_subfamilia = "";
	private String m_codigo = "";
	private String m_descricao = "";
	
	/**
	 * Filled by CarregaLocalizacoesDest with one record per location, each record being Codigo,
	 * Esel_SepField, Descricao and then Esel_SepReg; every transfer row's destination selector is
	 * loaded from it.
	 */
	private String m_listaLocalizacoes = "";
	/**
	 * Semicolon-separated location codes, applied only in mode 3; a row is kept when ";" plus this
	 * string contains ";code;". For example, "A1;B2;" keeps A1 and B2, so each code must be
	 * followed by a semicolon to match. Blank means no filter.
	 */
	private String m_filtroLocalizacoes = "";
	
	/**
	 * Passed unchanged to every MainMod read and save for transfers and counts.
	 */
	private Utilizador m_utilizador;
	/**
	 * One progress dialog shared by all three background tasks.
	 */
	private ProgressDialog dialog;
	/**
	 * Replaced by a new list on each successful load; the adapter wraps the same list, the
	 * typed-quantity handler indexes it by row position, and EliminaRecolhasGrelha walks it.
	 */
	ArrayList<Inventario> m_tabela;
	private InventarioAdapter m_adapter;

	/**
	 * Both buttons are disabled while locations load and re-enabled when the product load
	 * finishes.
	 */
	ImageButton butSelProdutos;
	ImageButton butFiltros;
	ListView m_listview;
	/**
	 * LoadTabela reads this only when its second argument is not "S", and onPostExecute checks it
	 * for null before clearing it.
	 */
	private EditText txtProduto;
	String Resultado;

	/**
	 * Set in onCreate; it picks the tablet layouts for the screen and rows, and the larger menu
	 * icon.
	 */
	private boolean bigscr;
	
	/**
	 * Menu item id that is added only in mode 3 and matched in onOptionsItemSelected.
	 */
	private static int mnuEliminaRecolhasGrelha = 1;

	/**
	 * Builds the launch intent; the extra keys must match the ones onCreate looks up, or the
	 * values fall back to their defaults.
	 */
	public static Intent GetBaseIntent(Context ctx, int tipoopcao, String armOrigem, String armDestino, Utilizador util, String filtro_localizacoes)
	{
		Intent i = new Intent(ctx, frmLancaProdutos.class);
		Bundle bun = new Bundle();
		bun.putInt("TipoOpcao", tipoopcao);
		
		bun.putString("armazemori", armOrigem);
		bun.putString("armazemdest", armDestino);
		bun.putSerializable("utilizador", util);
		bun.putString("filtrolocalizacoes", filtro_localizacoes);
		i.putExtras(bun);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_ctx = this;
		// The assignment inside the condition keeps the display check for onCreateOptionsMenu and
		// the adapter.
		if ((bigscr = Funcoes.IsBigDisplay(this)))
			setContentView(R.layout.frmlancaprodutos_tab);
		else
			setContentView(R.layout.frmlancaprodutos);	

		// Created before any task runs, because each task's onPreExecute uses it.
		dialog = new ProgressDialog(this);
		m_listview = (ListView) findViewById(R.id.inventario_lvwProdutos);
		Funcoes.SetCorCab(this, R.id.inv_cabproduto);
		
		
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// Each value is read only when its key is present, so a missing extra leaves the field
			// default ("" or 0) rather than null.
			if (extras.containsKey("armazemori"))
				m_armazemori = extras.getString("armazemori");
			if (extras.containsKey("armazemdest"))
				m_armazemdest = extras.getString("armazemdest");

			if(extras.containsKey("TipoOpcao"))
				m_TipoOpcao = extras.getInt("TipoOpcao"); 

			if(extras.containsKey("utilizador"))
				m_utilizador = (Utilizador) extras.getSerializable("utilizador");

			if(extras.containsKey("filtrolocalizacoes"))
				m_filtroLocalizacoes = extras.getString("filtrolocalizacoes");
		}
		// The title shows origin and destination for transfers, and only the origin warehouse for
		// counts.
		if(m_TipoOpcao==1)
		setTitle("Transferências Para Vendedores ("+m_armazemori+"->"+m_armazemdest+")");
		else if(m_TipoOpcao==2)
			setTitle("Transferências entre Armazens ("+m_armazemori+"->"+m_armazemdest+")");		
		else if(m_TipoOpcao==3)
			setTitle("Recolhas de Inventário do Armazem "+ m_armazemori);		

		
		LinearLayout lo_scanner = (LinearLayout) findViewById(R.id.inventario_loScanner);
		// Clears the scanner container so none of its child views appear on this screen.
		lo_scanner.removeAllViews();

		butFiltros = (ImageButton) findViewById(R.id.inventario_butFiltros);
		// Opens the filter screen pre-filled with the current warehouse and filters; the answer
		// arrives in onActivityResult under FRMPRODUTOSFILTROS.
		butFiltros.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(m_ctx, frmProdutosFiltros.class);
				Bundle bun = new Bundle();
				bun.putString("armazem", m_armazemori);
				bun.putString("localizacao", m_localizacao);
				bun.putString("grupo", m_grupo);
				bun.putString("familia", m_familia);
				bun.putString("subfamilia", m_subfamilia);
				bun.putString("codigo", m_codigo);
				bun.putString("descricao", m_descricao);
				i.putExtras(bun);
				startActivityForResult(i, MainMod.FRMPRODUTOSFILTROS);
			}
		});

		butFiltros.setOnLongClickListener(new View.OnLongClickListener()
		{

			public boolean onLongClick(View v)
			{
				Toast.makeText(m_ctx, "Selecção de filtros de produtos", Toast.LENGTH_LONG).show();
				// Returning false leaves the long press unconsumed, so the framework may also
				// deliver the normal click when the finger lifts.
				return false;
			}
		});

		// Seleccionar Produtos
		butSelProdutos = (ImageButton) findViewById(R.id.inventario_butSelProdutos);
		butSelProdutos.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				// Sends the mode, origin warehouse and filters to the product list; its result
				// code decides which load onActivityResult starts.
				Intent i = frmProdutosAZ.GetBaseIntentInv(m_ctx, m_TipoOpcao, m_armazemori, m_localizacao, m_grupo, m_familia, m_subfamilia, m_codigo, m_descricao);
				startActivityForResult(i, MainMod.FRMPRODUTOSAZ);

			}
		});

		butSelProdutos.setOnLongClickListener(new View.OnLongClickListener()
		{

			public boolean onLongClick(View v)
			{
				Toast.makeText(m_ctx, "Pesquisar os produtos existentes mediante os filtros aplicados.", Toast.LENGTH_LONG).show();
				return false;
			}
		});

		// Starts the startup chain: locations load first, and their onPostExecute starts the
		// product load.
		new CarregaLocalizacoesDest().execute();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		MenuItem MenuEliminaRecolhasGrelha = null;

		// The delete option exists only for inventory counts; its icon size follows the screen
		// size.
		if(m_TipoOpcao==3){
			MenuEliminaRecolhasGrelha = menu.add(1, mnuEliminaRecolhasGrelha, 1, "Eliminar recolhas existentes na grelha");
			if (bigscr)
			MenuEliminaRecolhasGrelha.setIcon(R.drawable.delete2_64);
			else
				MenuEliminaRecolhasGrelha.setIcon(R.drawable.delete2_48);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	//*************************************************************************
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		// The reset runs only if the user confirms with the first button; any other answer leaves
		// the counts untouched.
		if (item.getItemId() == mnuEliminaRecolhasGrelha)
		{
			final Alert alert = new Alert(m_ctx);
			alert.Show2ButtonAlert("Eliminar Recolhas", "Confirma a eliminação das recolhas existentes na grelha?", "Sim", "Não");
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx,int button, String titulo, String texto, String btnText) {
					if(button == Alert.Button1)
						new EliminaRecolhasGrelha().execute();		
				}
			});

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK is -1, so it can never collide with the custom codes 1, 3 and 4 checked below.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == MainMod.FRMPRODUTOSFILTROS)
			{
				// Actualiza Filtros
				m_localizacao = data.getExtras().getString("localizacao");
				// The new filters are stored first, because performClick builds its intent from
				// these fields.
				m_grupo = data.getExtras().getString("grupo");
				m_familia = data.getExtras().getString("familia");
				m_subfamilia = data.getExtras().getString("subfamilia");
				m_codigo = data.getExtras().getString("codigo");
				m_descricao = data.getExtras().getString("descricao");
				
				// Reopens the product list with the new filters, so saving filters leads straight
				// to product selection.
				butSelProdutos.performClick();
			}

			if (requestCode == MainMod.FRMPRODUTOSAZ)
			{
				// With "N" as the third argument, the first query runs: every inventory row of the
				// origin warehouse that matches the returned fragment.
				String where = data.getExtras().getString("where");
				new backgroundtask().execute(where, "S", "N");
			}
		}
		
		// Code 3 reloads with no extra condition through the second query, which returns rows
		// already in a transfer of this mode or, in mode 3, rows already counted.
		if(resultCode==3 && requestCode == MainMod.FRMPRODUTOSAZ)
		{
		    // Todos os produtos
			new backgroundtask().execute("", "S", "S");
		}
		// Code 4 is the same second query, narrowed by the returned WHERE fragment.
		if(resultCode==4 && requestCode == MainMod.FRMPRODUTOSAZ)
		{
			String where = data.getExtras().getString("where");
			new backgroundtask().execute(where, "S", "S");
		}	
		// Code 1 means the selection produced nothing, so the user is warned and the current list
		// stays as it is.
		if(resultCode==1 && requestCode == MainMod.FRMPRODUTOSAZ)
		{
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não existem produtos nestas condições de pesquisa!", "OK").show();
			
		}
	}

	/**
	 * The arguments are the WHERE fragment, which is appended to the SQL verbatim; "S" to load
	 * even when txtProduto is empty; and "S" to pick the second query.
	 */
	private class backgroundtask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Aguarde por Favor");

			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args)
		{
			// Any value other than "S" selects the first query.
			boolean porpiconovo = args[2].equals("S");
			LoadTabela(args[0], args[1], porpiconovo);		
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			dialog.dismiss();

			Resultado = result;
			butSelProdutos.setEnabled(true);
			butFiltros.setEnabled(true);

			// A new adapter is built around the just-loaded list on the UI thread, because
			// m_tabela was replaced in the background.
			m_adapter = new InventarioAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);

			if (txtProduto != null)
			{
				txtProduto.setText("");
				txtProduto.requestFocus();
			}

		}

		/**
		 * Builds one of two joined queries, reads each row into a new m_tabela, and in mode 3
		 * skips rows that fail the lot-age or location checks; if the guard is false, m_tabela is
		 * left as it was.
		 */
		private void LoadTabela(String where, String todosprodutos, boolean porpiconovo)
		{
			try
			{
				if(todosprodutos.equals("S")||txtProduto.getText().toString().trim().length()!=0)
				{ 
				m_tabela = new ArrayList<Inventario>();

				// The database and the cursor are both closed in the finally block, even when the
				// query or the read throws.
				DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				db.open();
				Cursor cur = null;
				try
				{
				StringBuilder sql = new StringBuilder();

				// First query: all inventory rows of the origin warehouse that match the caller's
				// fragment.
				if(!porpiconovo){

				sql.append("Select TabLotes.DataValidade, TabLotes.DataFabrico, ");
				sql.append("ProdutosInventario.*, ProdutosInventario.NumRegisto as NregPI, Produtos.UnidadeVenda, Produtos.ControlaDataValidade_Fabrico from ProdutosInventario ");
				sql.append("inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo  ");
				sql.append("left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=Produtos.Codigo ");
				// This condition is always true, so every condition appended after it, the
				// caller's fragment included, can begin with "and".
				sql.append("Where ProdutosInventario.NumRegisto=ProdutosInventario.NumRegisto ");				
				if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
				{
					// For transfers, only products whose situation passes the user's search
					// settings are returned.
					sql.append(MainMod.sqlSituacoesPesquisa(m_ctx, MainMod.Utilizador, "Produtos.Situacao"));
					// When stockless transfers are off, stock plus the product's DocFor quantities
					// must be positive. For example, existencia -2 with DocFor totalling 5 gives
					// 3, so the row is kept.
					if(MainMod.TransferenciasSemExist == 0)
						sql.append(" and ProdutosInventario.existencia + IfNull((Select Sum(DocFor.Quantidade)  from DocFor Where DocFor.Produto = Produtos.Codigo),0)  > 0 ");

				}
				sql.append(where);
				// The single placeholder is bound to m_armazemori in the rawQuery call below.
				sql.append(" and ProdutosInventario.Armazem=? ");
				if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
					sql.append(" and Produtos.Movimenta=1 ");
				// Rows are ordered by description and code, then newest validity date first, then
				// lot.
				sql.append(" Order By ProdutosInventario.Descricao, ProdutosInventario.Codigo, TabLotes.DataValidade DESC, ProdutosInventario.Lote ");
				cur = db.Database().rawQuery(sql.toString(), new String[]
				{ m_armazemori });	
				
				}else{
					
					// Second query: only rows that are already part of the current work.
					sql.append("Select TabLotes.DataValidade, TabLotes.DataFabrico, ");
					sql.append("ProdutosInventario.*,ProdutosInventario.NumRegisto as NregPI, Produtos.UnidadeVenda, Produtos.ControlaDataValidade_Fabrico from ProdutosInventario ");
					sql.append("inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo  ");
					sql.append("left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=Produtos.Codigo ");
					
					// For transfers, the inner join keeps only inventory rows that have a transfer
					// record of this mode; the integer mode is concatenated rather than bound.
					if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
						 sql.append(" inner join TransferenciasArmazens on TransferenciasArmazens.NumRegistoPI=ProdutosInventario.NumRegisto and TransferenciasArmazens.TipoOpcao="+m_TipoOpcao);

					
					sql.append(" Where ProdutosInventario.NumRegisto=ProdutosInventario.NumRegisto ");				
					
					if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
						sql.append(" and Produtos.Movimenta=1 ");
					else{
						if(m_TipoOpcao == 3)
						{
							// Mode 3 keeps only rows already marked as counted.
							sql.append(" and ProdutosInventario.Inventariado=1 ");
						}
					}
					
					sql.append(where);

		
					if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
					{
						// Both placeholders are bound to origin then destination, and rows sharing
						// a product are ordered by origin location.
						sql.append(" and TransferenciasArmazens.ArmOri=? and TransferenciasArmazens.ArmDest=? Order by ProdutosInventario.Descricao,ProdutosInventario.Codigo, TransferenciasArmazens.LocalizacaoOrigem, TabLotes.DataValidade DESC, TransferenciasArmazens.Lote ");
						cur = db.Database().rawQuery(sql.toString(), new String[]
				        { m_armazemori,m_armazemdest});
						   
					}
					else
					{
						
						sql.append(" and ProdutosInventario.Armazem=?  Order by ProdutosInventario.Descricao,ProdutosInventario.Codigo, ProdutosInventario.Localizacao, TabLotes.DataValidade DESC, ProdutosInventario.Lote  ");
						cur = db.Database().rawQuery(sql.toString(), new String[]
					    { m_armazemori });
					}		
				}
				
				
				if (cur != null)
				{

					if (cur.getCount() > 0)
					{

						// A non-empty cursor is positioned on its first row, so the do/while reads
						// every row exactly once.
						cur.moveToFirst();

						do
						{
							 
							// Mode 3 filtering: within a do/while, continue jumps to the
							// moveToNext() condition, so a rejected row is skipped and the loop
							// goes on.
							if(m_TipoOpcao==3){
								
								boolean ok = true;
								
								// mesesdiff stays 0 unless the product's control value is 2, so
								// only that case can exclude a row here.
								int ControlaDataValidade_Fabrico = 0, mesesdiff=0;
								ControlaDataValidade_Fabrico = cur.getInt(cur.getColumnIndex("ControlaDataValidade_Fabrico"));
								
								if(ControlaDataValidade_Fabrico>0){
								
								String sDataValidade = cur.getString(cur.getColumnIndex("DataValidade"));
								String sDataFabrico  = cur.getString(cur.getColumnIndex("DataFabrico"));
								String dataactual = Funcoes.getCurrentDateAMD(); 
								
								if(ControlaDataValidade_Fabrico==1) //Validade
								{
									
								}else
								{
									if(ControlaDataValidade_Fabrico==2) //Fabrico
									{
										mesesdiff = Funcoes.int_DateDiff("m", sDataValidade, dataactual);
									}
								}
								// Verificar se data fabrico+prazo excedeu
								 if(mesesdiff>0)
								 {
									 // An inhibit limit of 0 switches the check off. With a limit
									 // of 6, a difference of 7 months drops the row, while 6 keeps
									 // it.
									 if(MainMod.EMP_InibirLotesMeses>0)
									 {
										 if(mesesdiff> MainMod.EMP_InibirLotesMeses)
										 {
											ok=false;
										 }
									 }
								 }
								 
								}
								
								if(ok){
									
									// Applied only when a filter was passed in and the row
									// survived the lot check; see m_filtroLocalizacoes for the
									// matching rule.
									if (m_filtroLocalizacoes.trim().length() > 0)
									{
										String locproduto = cur.getString(cur.getColumnIndex("Localizacao"));
										if ((";" + m_filtroLocalizacoes).contains(";" + locproduto + ";"))
											ok= true;
										else
											ok= false;			
									}	
								}
								
								if(!ok)
								{
									continue;
								}
							}
							
							Inventario prod = new Inventario();

							// Read through the NregPI alias so the value is ProdutosInventario's
							// own NumRegisto and not any same-named column from the joined tables.
							prod.NumRegisto = cur.getInt(cur.getColumnIndex("NregPI"));
							prod.Produto = cur.getString(cur.getColumnIndex("Codigo"));
							prod.ProdutoDescricao = cur.getString(cur.getColumnIndex("Descricao"));
							prod.IvaTabVenda = cur.getString(cur.getColumnIndex("IvaTabVenda"));
							prod.IvaTabCompra = cur.getString(cur.getColumnIndex("IvaTabCompra"));
							prod.Quantidade = cur.getDouble(cur.getColumnIndex("Quantidade"));
							prod.Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));
							prod.Lote = cur.getString(cur.getColumnIndex("Lote"));
							prod.Estacao = cur.getString(cur.getColumnIndex("Estacao"));
							prod.Sexo = cur.getString(cur.getColumnIndex("Sexo"));
							prod.Referencia = cur.getString(cur.getColumnIndex("Referencia"));
							prod.Modelo = cur.getString(cur.getColumnIndex("Modelo"));
							prod.Cor = cur.getString(cur.getColumnIndex("Cor"));
							prod.Tamanho = cur.getString(cur.getColumnIndex("Tamanho"));
							prod.Comprimento = cur.getString(cur.getColumnIndex("Comprimento"));
							prod.Fornecedor = cur.getString(cur.getColumnIndex("Fornecedor"));
							prod.Existencia = cur.getDouble(cur.getColumnIndex("Existencia"));
							prod.Inventariado = cur.getInt(cur.getColumnIndex("Inventariado"));
							// The warehouse comes from the screen's origin, not from a column.
							prod.Armazem = m_armazemori;
							prod.UnidadeVenda = cur.getString(cur.getColumnIndex("UnidadeVenda"));
							prod.SAFT_SerialNumber = cur.getString(cur.getColumnIndex("SAFT_SerialNumber"));
							m_tabela.add(prod);

						}
						while (cur.moveToNext());
					}

				}
				}
				finally
				{
					if (cur != null)
						cur.close();
					db.close();
				}
				}

			}
			catch (Exception e)
			{

				// The error is only printed; m_tabela keeps any rows added before the failure, and
				// onPostExecute still shows them.
				e.printStackTrace();

			}

		}

	}

	//***********************************************************************************************
	public class InventarioAdapter extends BaseAdapter
	{
		/**
		 * Holds the caller's list by reference, so the row handlers edit the same Inventario
		 * objects held in m_tabela.
		 */
		public InventarioAdapter(Context c, ArrayList<Inventario> a)
		{
			this.c = c;
			elements = a;
		}

		private ArrayList<Inventario> elements;
		private Context c;

		public int getCount()
		{
			return elements.size();
		}

		public Object getItem(int pos)
		{
			return elements.get(pos);
		}

		public long getItemId(int pos)
		{
			// The position doubles as the id, so ids change whenever the list is reloaded.
			return pos;
		}

		public void Remove(int pos)
		{
			notifyDataSetChanged();
		}

		/**
		 * Recycles the row view when one is given, rebinds every label, and attaches new handlers
		 * that capture this row's Inventario.
		 */
		public View getView(final int pos, View v, ViewGroup parent)
		{
			final Inventario t = elements.get(pos);

			View view = v;
			// A layout is inflated only when there is no recycled view; the layout matches the
			// screen-size choice made in onCreate.
			if (view == null)
			{
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr)
					view = vi.inflate(R.layout.frminventariolista_tab, null);
				else
					view = vi.inflate(R.layout.frminventariolista, null);

			}

			TextView tv_CodProd = (TextView) view.findViewById(R.id.invlista_txtcodigo);
			tv_CodProd.setText(t.Produto);

			TextView tv_DescProd = (TextView) view.findViewById(R.id.invlista_txtDescricao);
			StringBuilder descricao = new StringBuilder();
			descricao.append(t.ProdutoDescricao);
			// A blank unit or serial number is left out. For example, "Agua" with unit "UN" shows
			// "Agua [UN]", and a serial number goes on a new "SN:" line.
			if(t.UnidadeVenda.trim().length()>0)
			descricao.append(" ["+t.UnidadeVenda+"]");
			if(t.SAFT_SerialNumber.trim().length()>0)
			{
				descricao.append("\r\nSN: ");
				descricao.append(t.SAFT_SerialNumber);
			}
			tv_DescProd.setText(descricao.toString());
			

			// The quantity field cannot be typed into directly; typed values arrive through the
			// onValorAlertWithTag listener registered further down.
			final Valor tv_quantidade = (Valor) view.findViewById(R.id.invlista_evalQuantidade);
			tv_quantidade.setNumDec(MainMod.Config_CasaDecQuant);
			tv_quantidade.setEnabled(false);
			tv_quantidade.setEditOnAlert(true);
			
			TextView tv_Armazem = (TextView) view.findViewById(R.id.invlista_lblArmazem);
			tv_Armazem.setText(t.Armazem);
			TextView tv_Localizacao = (TextView) view.findViewById(R.id.invlista_lblLocalizacao);
			tv_Localizacao.setText(t.Localizacao);
			TextView tv_Lote = (TextView) view.findViewById(R.id.invlista_lblLote);

			TextView tv_cabestacao = (TextView) view.findViewById(R.id.invlista_lblcabestacao);
			TextView tv_cabsexo = (TextView) view.findViewById(R.id.invlista_lblcabsexo);
			TextView tv_cabreferencia = (TextView) view.findViewById(R.id.invlista_lblcabreferencia);
			TextView tv_cabmodelo = (TextView) view.findViewById(R.id.invlista_lblcabmodelo);
			TextView tv_cabcor = (TextView) view.findViewById(R.id.invlista_lblcabcor);
			TextView tv_cabtamanho = (TextView) view.findViewById(R.id.invlista_lblcabtamanho);
			TextView tv_cabcomprimento = (TextView) view.findViewById(R.id.invlista_lblcabcomprimento);
			TextView tv_cabfornecedor = (TextView) view.findViewById(R.id.invlista_lblcabFornecedor);

			TextView tv_estacao = (TextView) view.findViewById(R.id.invlista_lblEstacao);
			TextView tv_sexo = (TextView) view.findViewById(R.id.invlista_lblSexo);
			TextView tv_referencia = (TextView) view.findViewById(R.id.invlista_lblReferencia);
			TextView tv_modelo = (TextView) view.findViewById(R.id.invlista_lblModelo);
			TextView tv_cor = (TextView) view.findViewById(R.id.invlista_lblCor);
			TextView tv_tamanho = (TextView) view.findViewById(R.id.invlista_lblTamanho);
			TextView tv_comprimento = (TextView) view.findViewById(R.id.invlista_lblComprimento);
			TextView tv_fornecedor = (TextView) view.findViewById(R.id.invlista_lblFornecedor);

			tv_Lote.setText(t.Lote);
			// Each attribute shows its header and value only when the value is non-blank;
			// otherwise both are cleared so a recycled view keeps no stale text.
			if (t.Estacao.trim().length() > 0)
			{
				tv_cabestacao.setText(MainMod.EMP_NomeEstacao);
				tv_estacao.setText(t.Estacao);
			}
			else
			{
				tv_cabestacao.setText("");
				tv_estacao.setText("");
			}

			if (t.Sexo.trim().length() > 0)
			{
				tv_cabsexo.setText(MainMod.EMP_NomeSexo);
				tv_sexo.setText(t.Sexo);
			}
			else
			{
				tv_cabsexo.setText("");
				tv_sexo.setText("");
			}

			if (t.Referencia.trim().length() > 0)
			{
				tv_cabreferencia.setText(MainMod.EMP_NomeReferencia);
				tv_referencia.setText(t.Referencia);
			}
			else
			{
				tv_cabreferencia.setText("");
				tv_referencia.setText("");
			}

			if (t.Modelo.trim().length() > 0)
			{
				tv_cabmodelo.setText(MainMod.EMP_NomeModelo);
				tv_modelo.setText(t.Modelo);
			}
			else
			{
				tv_cabmodelo.setText("");
				tv_modelo.setText("");
			}

			if (t.Cor.trim().length() > 0)
			{
				tv_cabcor.setText(MainMod.EMP_NomeCor);
				tv_cor.setText(t.Cor);
			}
			else
			{
				tv_cabcor.setText("");
				tv_cor.setText("");
			}

			if (t.Tamanho.trim().length() > 0)
			{
				tv_cabtamanho.setText(MainMod.EMP_NomeTamanho);
				tv_tamanho.setText(t.Tamanho);
			}
			else
			{
				tv_cabtamanho.setText("");
				tv_tamanho.setText("");
			}

			if (t.Comprimento.trim().length() > 0)
			{
				tv_cabcomprimento.setText(MainMod.EMP_NomeComprimento);
				tv_comprimento.setText(t.Comprimento);
			}
			else
			{
				tv_cabcomprimento.setText("");
				tv_comprimento.setText("");
			}

			if (t.Fornecedor.trim().length() > 0)
			{
				tv_cabfornecedor.setText("Fornecedor");
				tv_fornecedor.setText(t.Fornecedor);
			}
			else
			{
				tv_cabfornecedor.setText("");
				tv_fornecedor.setText("");
			}
			
			// This runs after the attribute blocks, so for lot-tracked products the reference and
			// length slots are overwritten with the lot's validity and manufacture dates.
			if (t.Lote.trim().length() > 0)
			{//Verificar Lote
				Lote lote = new Lote();
				lote.LoadLote(m_ctx, t.Lote, t.Produto);
				tv_cabreferencia.setText(" Validade:");			
				tv_cabreferencia.setGravity(Gravity.RIGHT);
				tv_referencia.setText(Funcoes.gData(lote.DataValidade));
				tv_cabcomprimento.setText("Fabrico:");
                tv_cabcomprimento.setGravity(Gravity.RIGHT);
                tv_comprimento.setText(Funcoes.gData(lote.DataFabrico));
			}
			final TextView tv_Existencia = (TextView) view.findViewById(R.id.invlista_lblExistencia);
			// Shown stock is Existencia minus everything already entered for this product and
			// warehouse; for example, 10 in stock with 3 entered shows 7.
			double quantidade_lancada = MainMod.getQuantidadeTotalLancada(m_ctx, t, m_armazemori);
			tv_Existencia.setText(Funcoes.FDNum((t.Existencia-quantidade_lancada), MainMod.Config_CasaDecQuant));
			
			final Esel eselLocDest = (Esel)view.findViewById(R.id.invlista_eselLocalizacaoDest);
			
			// The destination selector is shown only for transfers; in counts it is hidden and the
			// quantity is centred vertically instead.
			if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
			{
				eselLocDest.setVisibility(View.VISIBLE);
			}
			else
			{
				eselLocDest.setVisibility(View.GONE);
				tv_quantidade.setGravity(Gravity.CENTER_VERTICAL);
			}
			
			if ((m_TipoOpcao == 1 || m_TipoOpcao == 2)) 
			{
				eselLocDest.SetLista(m_listaLocalizacoes, MainMod.Esel_SepField, MainMod.Esel_SepReg);
				// On every bind, the quantity and destination are reloaded from the saved
				// transfer, replacing the quantity read by the query.
				t.Quantidade = MainMod.getQuantidade(m_ctx, m_TipoOpcao, t, m_armazemori, m_armazemdest, m_utilizador);

				t.LocalizacaoDestino = MainMod.getLocalizacaoDest(m_ctx, m_TipoOpcao, t, m_armazemori, m_armazemdest, m_utilizador);
				// If no destination has been saved yet, the selector defaults to the product's own
				// location.
				if (t.LocalizacaoDestino.trim().length() > 0)
					eselLocDest.SetChave(t.LocalizacaoDestino);
				else
					eselLocDest.SetChave(t.Localizacao);
							
				// Choosing a new destination saves the current quantity again, so the saved record
				// follows the new location.
				eselLocDest.setOnSelClickListener(new Esel.OnSelClickListener() {				
					@Override
					public void onSelClick() {
						
						t.LocalizacaoDestino = eselLocDest.GetChave();
						MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,t.Quantidade, m_utilizador, m_armazemori , m_armazemdest);		
					}
				});
			}
     
			tv_quantidade.setValor(t.Quantidade);
         			

			ImageButton butMais = (ImageButton) view.findViewById(R.id.invlista_butMais);
			butMais.setTag(pos);

		   butMais.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					

					// The quantity before this click; each branch below adds one to it.
					double currquant = t.Quantidade;

					if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
					{
						// The destination is taken from the selector before saving, so the save
						// uses what is on screen.
						t.LocalizacaoDestino = eselLocDest.GetChave();
						
						double quantidadelancada = MainMod.getQuantidadeTotalLancada(m_ctx, t, m_armazemori);
						
						// One more unit is allowed only if one is left. For example, with
						// Existencia 5 and 4 entered, 1 <= 1 passes; with 5 entered it fails.
						if (1 <= t.Existencia-quantidadelancada)
						{	
							// Verifica se pode meter iva
							if(t.Quantidade == 0){
								// The VAT limit is checked only when the row goes from 0 to its
								// first unit; a refusal plays the fail sound and leaves the
								// quantity and saved record unchanged.
								if (MainMod.PodeMeterIva(m_ctx, m_TipoOpcao, m_armazemori, m_armazemdest, t.IvaTabVenda))
								{
									t.Quantidade = currquant + 1;
									MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,t.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
									// The remaining stock is computed from the entered total read
									// before the click plus one, instead of being queried again.
									tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada+1)), MainMod.Config_CasaDecQuant));
									tv_quantidade.setValor(t.Quantidade);
								}
								else {
									VibraSounds.Play_Fail(m_ctx);
									Toast.makeText(m_ctx, "Chegou ao limite de 4 ivas diferentes na transferência para estes armazéns origem/destino.\nEncerre a transferência para continuar.", Toast.LENGTH_LONG).show();
									return;
								}
							} else
							{
								
								t.Quantidade = currquant + 1;
								MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,t.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
								tv_quantidade.setValor(t.Quantidade);
								tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada+1)), MainMod.Config_CasaDecQuant));
							}
						}
						else
						{
							// With no stock left, a unit can be added only when stockless
							// transfers are enabled; otherwise the click does nothing.
							if(MainMod.TransferenciasSemExist==1){
								
								// Verifica se pode meter iva
								if(t.Quantidade == 0){
									if (MainMod.PodeMeterIva(m_ctx, m_TipoOpcao, m_armazemori, m_armazemdest, t.IvaTabVenda))
									{
										double temp_q = (currquant + 1);
										// A quantity above stock needs confirmation; only the
										// first button saves temp_q, and any other answer changes
										// nothing. For example, Existencia 0 gives 0 - 1 < 0, so
										// the dialog is shown.
										if(t.Existencia-(temp_q)<0)
										{
											Alert alert = new Alert(m_ctx);
											alert.setOnRetAlertListener(new Alert.RetAlertListener() {
												
												@Override
												public void RetAlert(Context ctx, int button, String titulo, String texto, String btnText)
												{
														if(button == Alert.Button1)
														{
															t.Quantidade = temp_q;
															MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,temp_q, m_utilizador, m_armazemori , m_armazemdest);
															tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada+1)), MainMod.Config_CasaDecQuant));
															tv_quantidade.setValor(temp_q);
														}
												}
											});
											alert.Show2ButtonAlert("Registo sem existência", "Pretende continuar?", "Sim", "Não");
										}else
										{
											t.Quantidade = (currquant + 1);
											MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,temp_q, m_utilizador, m_armazemori , m_armazemdest);
											tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada+1)), MainMod.Config_CasaDecQuant));
											tv_quantidade.setValor(t.Quantidade);
										}
										
									}
									else {
										VibraSounds.Play_Fail(m_ctx);
										Toast.makeText(m_ctx, "Chegou ao limite de 4 ivas diferentes na transferência para estes armazéns origem/destino.\nEncerre a transferência para continuar.", Toast.LENGTH_LONG).show();
										return;
									}
								} else
								{
									t.Quantidade = currquant + 1;
									MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,t.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
									tv_quantidade.setValor(t.Quantidade);
									tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada+1)), MainMod.Config_CasaDecQuant));
									
								}
							}
							
						}
							
					}
					else
					{
						if (m_TipoOpcao == 3)
						{
							// Counts have no stock limit; every change also marks the row as
							// counted before it is saved.
							double newquant = currquant + 1;			
							t.Quantidade = newquant;
							t.Inventariado = 1;
							MainMod.ActualizaRegistoInventario(m_ctx, t, newquant, m_utilizador);
							tv_quantidade.setValor(newquant);
						}

					}

				}
			});

			ImageButton butMenos = (ImageButton) view.findViewById(R.id.invlista_butMenos);
			butMenos.setTag(pos);
			butMenos.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					
					// The quantity before this click; each branch below subtracts one from it.
					double currquant = t.Quantidade;
					if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
					{
						t.LocalizacaoDestino = eselLocDest.GetChave();
						double quantidadelancada = MainMod.getQuantidadeTotalLancada(m_ctx, t, m_armazemori);
						// The quantity never goes below zero; a click at 0 is ignored and nothing
						// is saved.
						currquant = currquant - 1;
						if (!(currquant < 0))
						{
							t.Quantidade = currquant;
							MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,t,t.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
							
							tv_quantidade.setValor(currquant);
							// Removing a unit gives one back to the shown stock, computed from the
							// total read before the save.
							tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada-1)), MainMod.Config_CasaDecQuant));
						}
					}
					else 
					{
						if (m_TipoOpcao == 3)
						{
							double newquant = currquant - 1;

							if (!(newquant < 0))
							{
								t.Quantidade = newquant;
								t.Inventariado = 1;
								MainMod.ActualizaRegistoInventario(m_ctx, t, newquant, m_utilizador);
								tv_quantidade.setValor(newquant);
							}
						}
					}

				}
			});

			
			tv_quantidade.setTag(pos);
			// The row is found through the tag, which holds the position, in m_tabela; this is the
			// same list the adapter wraps.
			tv_quantidade.setOnValorAlertWithTagListener(new Valor.onValorAlertWithTagListener()
			{
				
				public void onValorAlertWithTag(final double valueIns, Object objTag) {
					
					final Inventario tt = m_tabela.get((Integer) objTag);
					

					// A negative value is rejected and the field goes back to the stored quantity.
					if (valueIns < 0)
					{
						tv_quantidade.setValor(tt.Quantidade);
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não pode introduzir quantidades negativas!", "OK").show();
					}
					else
					{

						if (m_TipoOpcao == 1 || m_TipoOpcao == 2)
						{
							tt.LocalizacaoDestino = eselLocDest.GetChave();
							double quantidadelancada = MainMod.getQuantidadeTotalLancada(m_ctx, tt, m_armazemori);
							// quantacima is what other records already hold: the entered total
							// minus this row's quantity. For example, Existencia 10 with 6
							// entered, 2 of them here, gives 4, so up to 6 can be typed, leaving a
							// shown stock of 0.
							double quantacima = MainMod.getQuantidadeTotalLancada(m_ctx, tt, m_armazemori) - tt.Quantidade; 
							
							if ((tt.Existencia-quantacima)<valueIns){
							// When the typed value exceeds the stock and stockless transfers are
							// off, the value is refused and the old quantity is restored.
							if (MainMod.TransferenciasSemExist == 0)
							{
								new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não pode introduzir quantidades superiores à existência!", "OK").show();
								tv_quantidade.setValor(tt.Quantidade);
							}
							else
							{
								// When stockless transfers are on, an over-stock value first
								// passes the VAT check regardless of the current quantity, and is
								// then saved only if the user confirms.
								if (MainMod.PodeMeterIva(m_ctx, m_TipoOpcao, m_armazemori, m_armazemdest, tt.IvaTabVenda))
								{
									Alert alert = new Alert(m_ctx);
									alert.setOnRetAlertListener(new Alert.RetAlertListener() {
										
										@Override
										public void RetAlert(Context ctx, int button, String titulo, String texto, String btnText)
										{
												if(button == Alert.Button1)
												{
													tt.Quantidade = valueIns;
													MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,tt,tt.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
													tv_quantidade.setValor(valueIns);
													tv_Existencia.setText(Funcoes.FDNum((tt.Existencia-quantacima-valueIns), MainMod.Config_CasaDecQuant));
												}else
												{
													tv_quantidade.setValor(tt.Quantidade);
												}
										}
									});
									alert.Show2ButtonAlert("Registo sem existência", "Pretende continuar?", "Sim", "Não");
								}else {
									VibraSounds.Play_Fail(m_ctx);
									Toast.makeText(m_ctx, "Chegou ao limite de 4 ivas diferentes na transferência para estes armazéns origem/destino.\nEncerre a transferência para continuar.", Toast.LENGTH_LONG).show();
									
								}		
							}
							
							}else
							{
								// Within stock, the VAT check applies only if the row is still at
								// 0, the same rule the plus button follows.
								if(tt.Quantidade == 0){
								if (MainMod.PodeMeterIva(m_ctx, m_TipoOpcao, m_armazemori, m_armazemdest, tt.IvaTabVenda)){
									  tt.Quantidade = valueIns;
									  MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,tt,tt.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
									   tv_quantidade.setValor(valueIns);
									   tv_Existencia.setText(Funcoes.FDNum((t.Existencia-(quantidadelancada+valueIns)), MainMod.Config_CasaDecQuant));
								}else{
									VibraSounds.Play_Fail(m_ctx);
									Toast.makeText(m_ctx, "Chegou ao limite de 4 ivas diferentes na transferência para estes armazéns origem/destino.\nEncerre a transferência para continuar.", Toast.LENGTH_LONG).show();
								}
								}else
								{
									tt.Quantidade = valueIns;
									MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx,m_TipoOpcao,tt,tt.Quantidade, m_utilizador, m_armazemori , m_armazemdest);
									tv_quantidade.setValor(valueIns);
									tv_Existencia.setText(Funcoes.FDNum((tt.Existencia-quantacima-valueIns), MainMod.Config_CasaDecQuant));
								}
							}
							

						}
						else
						{
							// In counts, the typed value is saved as is and the row is marked as
							// counted.
							if (m_TipoOpcao == 3)
							{
								tt.Inventariado = 1;
								tt.Quantidade = valueIns;
								MainMod.ActualizaRegistoInventario(m_ctx, tt, valueIns, m_utilizador);
								tv_quantidade.setValor(valueIns);
							}
						}


					}

				}
			});
		

			return view;
		}

	}

	/**
	 * Resets every listed row to quantity 0 and not counted, saving each one, and shows each
	 * product's description on the dialog as it goes.
	 */
	private class EliminaRecolhasGrelha extends AsyncTask<Void, String, String>
	{
		@Override
		protected void onProgressUpdate(String...values)
		{
			dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute()
		{	
			// The dialog is made non-cancellable, and this stays in effect for later tasks because
			// none of them resets it.
			dialog.setCancelable(false);
			dialog.setMessage("Aguarde por Favor\nEliminando Recolhas.");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			for (Inventario item : m_tabela)
			{
				publishProgress(item.ProdutoDescricao);
				
				// Each row is changed in place on the background thread; the list is redrawn only
				// in onPostExecute.
				item.Quantidade = 0;
				item.Inventariado=0;
				
				MainMod.ActualizaRegistoInventario(m_ctx, item, 0, m_utilizador);

			}
			
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			dialog.dismiss();
			// Redrawing shows the zeros, because in mode 3 getView reads the quantity from the
			// Inventario objects just reset.
			m_adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Builds the location string for the transfer destination selectors, then starts the first
	 * product load.
	 */
	private class CarregaLocalizacoesDest extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor\nCarregando Localizações.");
			dialog.show();
			// Both buttons stay disabled until the chained product load finishes, so no selection
			// can start before the locations exist.
			butSelProdutos.setEnabled(false);
			butFiltros.setEnabled(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();
			String listaloc = "";
			// Reads every location, ordered by description, so the selector lists them in that
			// order.
			Cursor cur = db.Database().rawQuery("Select * from Localizacoes " + " Order By Descricao", null);
			if (cur != null)
			{
 				while (cur.moveToNext())
				{					
					// For example, code A1 with description "Loja" adds "A1", then Esel_SepField,
					// then "Loja", then Esel_SepReg.
					listaloc += cur.getString(cur.getColumnIndex("Codigo")) + MainMod.Esel_SepField + cur.getString(cur.getColumnIndex("Descricao")) + MainMod.Esel_SepReg;
				}
				
				cur.close();
			}
			db.close();
			
			return listaloc;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);		
			m_listaLocalizacoes = result;
			// The dialog is not dismissed here; the product load shows it again and dismisses it
			// when done. Its "", "S", "S" arguments open the screen on the records already entered
			// or counted.
			new backgroundtask().execute("", "S", "S");
		}
	}

}
