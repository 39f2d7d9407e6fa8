/*
 * Shows a grid of first-letter buttons for the inventory products that match filters passed in the
 * launching intent, and returns a choice to the caller. onCreate reads the filters into fields,
 * builds a vertical scroll view holding a horizontal scroll view holding a table, then calls
 * LoadAZ. LoadAZ queries the distinct upper-cased first letters of matching descriptions and adds
 * an all-products button, then one button per letter, wrapped into rows. A letter button opens
 * frmProdutosAAZZ with the same filters plus the letter, and onActivityResult passes its where
 * clause back. The all-products button finishes at once with result code 3 or 4.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosAZ extends Activity {
	/**
	 * Filter values read from the intent extras in onCreate and reused by the query, the where
	 * fragment and the intent for the letter screen.
	 */
	private String marm, mloc, mgrup, mfam, msubfam, mcodigo, mdescricao;
	TableLayout m_grelha;
	Context ctx;

	/**
	 * Stays 0 when the intent has no TipoOpcao. Values 1 and 2 select the transfer behaviour,
	 * going by the toast text, and any other value selects the inventory behaviour.
	 */
	private int m_TipoOpcao = 0;

	/**
	 * Chooses the 64 or 48 pixel icon and the larger letter text size.
	 */
	private boolean bigscr;

	/**
	 * Packs the mode and filters under the same keys that onCreate reads back, so callers should
	 * build the intent here rather than setting the keys by hand.
	 */
	public static Intent GetBaseIntentInv(Context ctx, int TipoOpcao, String marm, String mloc, String mgrup, String mfam, String msubfam, String mcodigo, String mdescricao) {
		Intent i = new Intent(ctx, frmProdutosAZ.class);
		Bundle b = new Bundle();
		b.putInt("TipoOpcao", TipoOpcao);
		b.putString("armazem", marm);
		b.putString("localizacao", mloc);
		b.putString("grupo", mgrup);
		b.putString("familia", mfam);
		b.putString("subfamilia", msubfam);
		b.putString("codigo", mcodigo);
		b.putString("descricao", mdescricao);
		i.putExtras(b);
		return i;
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ctx = this;
        super.onCreate(savedInstanceState);
        
        bigscr = Funcoes.IsBigDisplay(this);
        
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			// Get data via the key
			if(extras.containsKey("armazem"))
				marm= extras.getString("armazem");
			if(extras.containsKey("localizacao"))
				mloc= extras.getString("localizacao");
			if(extras.containsKey("grupo"))
				mgrup= extras.getString("grupo");
			if(extras.containsKey("familia"))
				mfam= extras.getString("familia");
			if(extras.containsKey("subfamilia"))
				msubfam= extras.getString("subfamilia");
			if(extras.containsKey("TipoOpcao"))
				m_TipoOpcao = extras.getInt("TipoOpcao");
			if(extras.containsKey("codigo")) 
				mcodigo = extras.getString("codigo");
			if(extras.containsKey("descricao")) 
				mdescricao = extras.getString("descricao");
		}
		
		setTitle("Seleção de Produto");
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(true);
		sv.setHorizontalScrollBarEnabled(true);
		addContentView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
		HorizontalScrollView hsv = new HorizontalScrollView(ctx);
		sv.addView(hsv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	
		m_grelha =  new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		m_grelha.setPadding(0, 30, 0, 30);
		hsv.addView(m_grelha);
		
		// The table is rebuilt from scratch, because LoadAZ removes all of its views first.
		LoadAZ();
	}

	private void LoadAZ() {

		m_grelha.removeAllViews();
		DB_Empresa db_empresa = null;
		Cursor c = null;
		
		try{
			db_empresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			db_empresa.open();
								
			// Reduces each description to its upper-cased first character, with duplicates
			// removed, so "banana" and "Bolo" both give a single "B" row.
			String sql="select distinct upper(substr(produtosinventario.descricao,1,1)) as letra from produtosinventario  ".concat(
					" Left outer Join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
			
			ArrayList<String> myArgs = new ArrayList<String>();
			
			// Placeholders and myArgs are appended in the same order, because rawQuery binds the
			// arguments by position. For example, marm "01" with only mcodigo "12" set gives the
			// arguments ["01", "%12%"].
			sql=sql.concat("where produtosinventario.armazem=? and Produtos.Movimenta=1 ");
			myArgs.add(marm);
			if(mloc.trim().length()!=0){
				sql=sql.concat("and produtosinventario.localizacao=? ");
				myArgs.add(mloc);
			}
			if(mgrup.trim().length()!=0){
				sql=sql.concat("and produtosinventario.grupo=? ");
				myArgs.add(mgrup);
			}
			if(mfam.trim().length()!=0){
				sql=sql.concat("and produtosinventario.familia=? ");
				myArgs.add(mfam);
			}
			if(msubfam.trim().length()!=0){
				sql=sql.concat("and produtosinventario.subfamilia=? ");
				myArgs.add(msubfam);
			}
			if(mcodigo.trim().length()!=0){
				sql=sql.concat("and produtosinventario.codigo like ? ");
				myArgs.add("%"+mcodigo+"%");
			}
			if(mdescricao.trim().length()!=0){
				sql=sql.concat("and (produtosinventario.descricao like ? or Produtos.DescricaoAgeMar like ?)");
				myArgs.add("%"+mdescricao+"%");
				// The description is added twice because this clause has two placeholders.
				myArgs.add("%"+mdescricao+"%");
			}
			
			if(m_TipoOpcao==1 || m_TipoOpcao==2 ) {
				// In the transfer modes, the fragment built by MainMod for the current user is
				// appended as a restriction on Produtos.Situacao.
				sql = sql.concat(MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador, "Produtos.Situacao"));
				// não listar produtos sem existencia se MainMod.TransferenciasSemExist==0
				if (MainMod.TransferenciasSemExist==0)
					sql = sql.concat(" and produtosinventario.existencia >0 ");
			}
				
			// Ordering by description lists the letters in alphabetical order.
			sql=sql.concat(" Order by produtosinventario.descricao");
			
			c = db_empresa.Database().rawQuery(sql,Funcoes.ArrayList2Array(myArgs));
						
			if (c != null){
				if(c.getCount()>0) {
					c.moveToFirst();
					TableRow tr;
					
					tr = new TableRow(ctx); m_grelha.addView(tr);
					
					// The buttons are square, with both sides equal to MainMod.BAZ_Width.
					int btn_h = MainMod.BAZ_Width;
					int btn_w = btn_h;
					
					// Used as the row capacity when the letter buttons are wrapped below.
					int MaxBtnNumRW=Funcoes.getTotBotoesPorCol((Activity)ctx, btn_w);
					
					int nxl=1;
					
					ImageButton BtAll = new ImageButton(ctx);
					if(bigscr) BtAll.setImageResource(R.drawable.package_view_64);
					else BtAll.setImageResource(R.drawable.package_view_48);
					BtAll.setMinimumHeight(btn_h);
					tr.addView(BtAll); nxl++;
					BtAll.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							if(m_TipoOpcao==1 || m_TipoOpcao==2)
								Toast.makeText(ctx, "Listar as transferências já efectuadas para os armazens selecionados de acordo com os filtros existentes.",Toast.LENGTH_LONG).show();
							else
								Toast.makeText(ctx, "Listar os produtos já inventariados para o armazem selecionado de acordo com os filtros existentes.",Toast.LENGTH_LONG).show();
							
							// Returning true consumes the long press, so the click action below
							// does not also run when the press is released.
							return true;
						}
					});
					// The mode decides the result: the transfer modes return code 3 with an empty
					// bundle, and the other modes return code 4 with a "where" fragment built from
					// the non-blank filters.
					BtAll.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							
							if(m_TipoOpcao==1 || m_TipoOpcao==2){
								Bundle returnbundle;
								Intent returnintent;
								
								returnbundle = new Bundle();
								returnintent = new Intent();
					
								returnintent.putExtras(returnbundle);
					
								setResult(3, returnintent);
								frmProdutosAZ.this.finish();
							}else{
							
								Bundle returnbundle;
								Intent returnintent;
								
								returnbundle = new Bundle();
								returnintent = new Intent();
					
								StringBuilder m_sql = new StringBuilder();
								
								// Quotes are doubled in every value.
								if(mloc.trim().length()!=0)
									m_sql.append(" and produtosinventario.localizacao='"+ mloc.replace("'", "''") +"'");
								if(mgrup.trim().length()!=0)
									m_sql.append(" and produtosinventario.grupo='"+ mgrup.replace("'", "''") +"'");
								if(mfam.trim().length()!=0)
									m_sql.append(" and produtosinventario.familia='"+ mfam.replace("'", "''") +"'");
								if(msubfam.trim().length()!=0)
									m_sql.append(" and produtosinventario.subfamilia='"+ msubfam.replace("'", "''") +"'");
								if(mcodigo.trim().length()!=0)
									m_sql.append(" and produtosinventario.codigo like '%"+mcodigo.replace("'", "''")+"%'");
								if(mdescricao.trim().length()!=0) {
									m_sql.append(" and  ( ");
									m_sql.append(" produtosinventario.descricao like '%"+mdescricao.replace("'", "''")+"%'");
									m_sql.append(" or ");
									m_sql.append(" Produtos.DescricaoAgeMar like '%"+mdescricao.replace("'", "''")+"%'");
									m_sql.append(" ) ");
								}
								
								// The fragment starts with " and" and carries no armazem clause,
								// so the caller has to supply the beginning of the statement.
								returnbundle.putString("where", m_sql.toString());
					
								returnintent.putExtras(returnbundle);
					
								setResult(4, returnintent);
								frmProdutosAZ.this.finish();
							}
						}
					});
					
					if(2>MaxBtnNumRW) {
						nxl=1;
						tr = new TableRow(ctx); m_grelha.addView(tr);
					}
					
					if(nxl+1>MaxBtnNumRW) {
						tr = new TableRow(ctx); m_grelha.addView(tr);
					}
					
					// Letter buttons always start on a new row, with the counter reset to 1.
					tr = new TableRow(ctx); m_grelha.addView(tr);
					nxl=1;
					do {
						
						// nxl is the position of the next button in the current row. With a
						// capacity of 4 and the letters A to F, A to D fill the first row, and E
						// finds nxl at 5 and opens a new row.
						if(nxl>MaxBtnNumRW) {
							nxl=1;
							tr = new TableRow(ctx); m_grelha.addView(tr);
						}
						
						String letra = c.getString(c.getColumnIndex("letra"));
						
						Button bt = new Button(ctx);
						bt.setText(letra);
						
						bt.setHeight(btn_h);
						bt.setWidth(btn_w);
						if(bigscr) bt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
						bt.setOnClickListener(new View.OnClickListener() {
						      
							  @Override
							  public void onClick(View v) {
								   
								   // Reads the letter back from the button's text, so each
								   // listener needs no captured copy.
								   String letra = ((Button) v).getText().toString();
								   
								   Intent prod_act = frmProdutosAAZZ.GetBaseIntentInv(ctx, m_TipoOpcao, marm, mloc, mgrup, mfam, msubfam, mcodigo, mdescricao, letra);
								   
								   // Launched for a result, so the choice made on the letter
								   // screen comes back through onActivityResult.
								   startActivityForResult(prod_act, MainMod.FRMPRODUTOSAAZZ);
							  }
						  });
	
						tr.addView(bt);
						nxl++;
														
					} while (c.moveToNext());
				}else{
					// When nothing matches, the screen closes at once with result code 1 and shows
					// no grid.
					this.setResult(1);
					this.finish();
				}
				c.close();
			}
			db_empresa.close();
		}catch(Exception e){
			// The cursor and database are closed here as well, because an exception skips the
			// normal close calls.
			if (c != null && !c.isClosed()) c.close();
			if (db_empresa != null) db_empresa.close();
			VibraSounds.Play_Fail(ctx); 
			new Alert(ctx).ShowInfoAlert("ERRO", e.getMessage(),"OK").show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the letter screen is forwarded. Any other result leaves this
		// screen open so another letter can be chosen.
		if(requestCode==MainMod.FRMPRODUTOSAAZZ && resultCode == RESULT_OK){
			Bundle extras = data.getExtras();
			Bundle returnbundle = new Bundle();
			// The "where" key is copied only when present, so the caller may receive RESULT_OK
			// with an empty bundle.
			if(extras.containsKey("where"))
	 			returnbundle.putString("where", extras.getString("where"));

			Intent returnintent = new Intent();
			returnintent.putExtras(returnbundle);
			this.setResult(RESULT_OK, returnintent);
			this.finish();
		}
	}
}
