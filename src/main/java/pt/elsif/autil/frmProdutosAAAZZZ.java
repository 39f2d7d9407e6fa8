/*
 * Shows a grid of buttons for narrowing a product search by the start of the inventory
 * description, and returns the choice as a SQL "where" fragment. onCreate reads the filter extras,
 * nests a TableLayout inside vertical and horizontal scroll views, and calls LoadAaZz with the
 * "letra" extra. LoadAaZz queries the distinct upper-cased three-character prefixes of
 * produtosinventario descriptions that match that letter and the filters, binding every value as a
 * parameter. It adds one button for the letter itself, then one per prefix. A click on any button
 * finishes with RESULT_OK and a "where" text that repeats the filters as quoted literals, plus a
 * prefix condition on the button's label.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosAAAZZZ extends Activity {
	
	// Varivveis de classes
	Context ctx;
	TableLayout m_grelha;
	
	/**
	 * These filter values stay null when their key is missing. GetBaseIntentInv sets every key,
	 * and LoadAaZz expects each value to be non-null because it trims them.
	 */
	private String marm;
	private String mloc;
	private String mgrup;
	private String mfam;
	private String msubfam;
	private String mcodigo;
	private String mdescricao;
	
	/**
	 * Values 1 and 2 add the stock and situation restrictions to the prefix query; any other value
	 * adds neither.
	 */
	private int m_TipoOpcao = 0;
	private boolean bigscr;
	
	
	/**
	 * Packs the keys onCreate reads. letraenc travels under "letra".
	 */
	public static Intent GetBaseIntentInv(Context context, int TipoOpcao, String armazem, String localizacao, String grupo, String familia, String subfamilia, String codigo, String descricao, String letraenc){
    	
		
    	Intent i = new Intent(context, frmProdutosAAAZZZ.class);
    	
    	// Envia dados
    	Bundle b = new Bundle();
    	
    	b.putInt("TipoOpcao", TipoOpcao);
    	b.putString("armazem", armazem);
    	b.putString("localizacao", localizacao);
    	b.putString("grupo", grupo);
    	b.putString("familia", familia);
    	b.putString("subfamilia", subfamilia);
    	b.putString("codigo", codigo);
    	b.putString("descricao", descricao);
    	b.putString("letra", letraenc);
    	i.putExtras(b);
    	
       	return i;
        
    }
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Selecção de Produto");
		
		ctx = this;
		
		bigscr = Funcoes.IsBigDisplay(this);

		
		// ************************* Recebe variaves FrmActivity *************************************************		
		Bundle b = getIntent().getExtras();   	
		// Each field is read only if its key is present; otherwise it keeps its default.
		if (b != null)
    	{
			if (b.containsKey("TipoOpcao"))
			{
				m_TipoOpcao = b.getInt("TipoOpcao");
			}

			if (b.containsKey("armazem"))
			{
				marm = b.getString("armazem");
			}

			if (b.containsKey("localizacao"))
			{
				mloc = b.getString("localizacao");
			}

			if (b.containsKey("grupo"))
			{
				mgrup = b.getString("grupo");
			}

			if (b.containsKey("familia"))
			{
				mfam = b.getString("familia");
			}

			if (b.containsKey("subfamilia"))
			{
				msubfam = b.getString("subfamilia");
			}

			if (b.containsKey("codigo"))
			{
				mcodigo = b.getString("codigo");
			}

			if (b.containsKey("descricao"))
			{
				mdescricao = b.getString("descricao");
			}
    	}
				
		
		// ****************************************************************************************

		LinearLayout baselay = new LinearLayout(this);
		baselay.setOrientation(LinearLayout.VERTICAL);
		addContentView(baselay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		
		ScrollView sc_vertical = new ScrollView(ctx);
		sc_vertical.setVerticalScrollBarEnabled(true);
		sc_vertical.setHorizontalScrollBarEnabled(true);
		// addContentView adds this scroll view on top of the content already set rather than
		// replacing it.
		addContentView(sc_vertical, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		
		HorizontalScrollView sc_horizontal = new HorizontalScrollView(ctx);
		// The vertical scroll view holds a horizontal one, which holds the grid, so a wide or tall
		// grid scrolls both ways.
		sc_vertical.addView(sc_horizontal, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		
		// Grelha
        m_grelha = new TableLayout(ctx);
        m_grelha.setGravity(Gravity.CENTER);
        sc_horizontal.addView(m_grelha);
        
        
		
		
		String letra = getIntent().getExtras().getString("letra");
		
		
		// Leaves 30 pixels above and below the grid.
		m_grelha.setPadding(0, 30, 0, 30);

		
		LoadAaZz(letra);
		
		
	}
	
	
	/**
	 * Clears the grid first, so each call rebuilds the buttons rather than adding to them.
	 */
	private void LoadAaZz(String letraenc){
	
		m_grelha.removeAllViews();
		DB_Empresa db_empresa = null;
		Cursor c = null;
    
		try
		{
			db_empresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db_empresa.open();				
			 
			 // Each description gives its first three characters, upper-cased, and distinct keeps
			 // one row per prefix. For example, "Abacate" and "abano" both give "ABA".
			 String xsql = "select distinct upper(substr(produtosinventario.descricao,1,3)) as letra1 from produtosinventario  ";
			 				
					 // Movimenta=1 in the where clause also drops inventory rows that have no
					 // matching product, despite the outer join.
					 xsql = xsql.concat(" Left outer Join Produtos on Produtos.Codigo=ProdutosInventario.Codigo "); 
					 xsql = xsql.concat("where produtosinventario.descricao like ? ");
					 
					 
					 // Values must go in the same order as the ? marks. Each optional clause adds
					 // its value right after its SQL text.
					 ArrayList<String> listPars = new ArrayList<String>();
					 // For letraenc "A", the first parameter is "A%".
					 listPars.add( letraenc + "%");
					 
					 xsql = xsql.concat("and produtosinventario.armazem=? and Produtos.Movimenta=1 ");
					 listPars.add(marm);
					 
					 if(mloc.trim().length() != 0) {
			    		xsql = xsql.concat("and produtosinventario.localizacao=? ");
			    		listPars.add( mloc);
			    	 }
					 
					 if(mgrup.trim().length() != 0) {
			    		xsql = xsql.concat("and produtosinventario.grupo=? ");
			    		listPars.add( mgrup);
			    	 }
			    	 
			    	 if(mfam.trim().length() != 0) {
						xsql = xsql.concat("and produtosinventario.familia=? ");
						listPars.add( mfam);
					 }
			    	 
			    	 if(msubfam.trim().length() != 0) {
						 xsql = xsql.concat("and produtosinventario.subfamilia=? ");
						 listPars.add( msubfam);
					 }
			    	 
			    	 // The code matches anywhere in the field: "12" becomes "%12%".
			    	 if(mcodigo.trim().length() != 0) {
			    		xsql = xsql.concat("and produtosinventario.codigo like ? ");
			    		listPars.add( "%" + mcodigo + "%");
			    	 }
			    	 
			    	 if(mdescricao.trim().length() != 0) {
						// The clause has two ? marks, so the same value is added twice.
						xsql = xsql.concat("and (Produtos.Descricao like ? or Produtos.DescricaoAgeMar like ?) ");
						listPars.add( "%" + mdescricao + "%");
						listPars.add( "%" + mdescricao + "%");
					 }
			    	 
					// For types 1 and 2, stock must be positive unless TransferenciasSemExist is
					// non-zero. The situation restriction is added in both cases.
					if(m_TipoOpcao==1 || m_TipoOpcao==2) {
						if(MainMod.TransferenciasSemExist==0) {
							xsql = xsql.concat("and produtosinventario.existencia >0 ");
						}
						xsql = xsql.concat(MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador, "Produtos.Situacao"));
					}			    	 
					xsql = xsql.concat("Order by produtosinventario.descricao");

			// Bind arguments go in as an array, built from listPars in order.
			c = db_empresa.Database().rawQuery(xsql, Funcoes.ArrayList2Array(listPars));
        	  
	       	if (c != null)
	       	{

	       		if (c.getCount() > 0) 
	       		{
	       			c.moveToFirst();
	           
					// Each button is 15 wider than it is tall. If BAZ_Width were 80, buttons would
					// be 95 wide and 80 high.
					int coltotal = MainMod.BAZ_Width +15;
					int rowtotal = MainMod.BAZ_Width;
					
					// Numero de botoes que cabem em cada linha da grelha
					int maxbutcol = Funcoes.getTotBotoesPorCol(((Activity)ctx), coltotal);
	
					int colcount = 0;
					
					TableRow rowgrelha = new TableRow(ctx);
		       	 	m_grelha.addView(rowgrelha);
		       	 
		       	 	// Botao "Todas"
		       	 	Button butlet = new Button(ctx);
		       	 	// The first button carries the letter that was received, such as "A", and
		       	 	// selects everything under it.
		       	 	butlet.setText(letraenc);
		       	 	butlet.setHeight(rowtotal);
		       	 	butlet.setWidth(coltotal);
		       	 	
		       	 	if(bigscr) {
		       	 		butlet.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
		       	 	}
		       	 	
		       	 	// Returning true consumes the long press, so a long press shows only the help
		       	 	// toast and does not select.
		       	 	butlet.setOnLongClickListener(new View.OnLongClickListener() {
			    			    			
						@Override
						public boolean onLongClick(View v) {
							
							Toast.makeText(ctx, "Listar os produtos cujo a descrição comece pelas letras correspondentes", Toast.LENGTH_LONG).show();

							return true;
						}
	                });
		       	 	
		       	 	butlet.setOnClickListener(new View.OnClickListener() {
		       	 			
		       	 			public void onClick(View v) {
		       	 				
		       	 				// Letra clicada
		       	 				String letra = ((Button)v).getText().toString();
		                	
		       	 				// Sai devolvendo o selecionado
		       	 				
		       	 				Intent i = new Intent();
		       	 				Bundle b = new Bundle();
		                	
								// This button matches a two-character prefix against its label
								// with a trailing %, for example like 'A%'. Quotes are doubled so
								// that O'R becomes O''R inside the literal.
								StringBuilder where = new StringBuilder();
		                   		where.append(" and upper(substr(produtosinventario.descricao,1,2)) like '" + letra.replace("'", "''") + "%'");
		                	
		                   		// The filters are repeated as literals because the fragment leaves
		                   		// this screen as text, not as bound parameters.
		                   		if(mloc.trim().length() != 0) {
		                   			where.append(" and produtosinventario.localizacao='" + mloc.replace("'", "''") + "'");
		                   		}
		                	 
		                   		if(mgrup.trim().length() != 0) {
		                   			where.append(" and produtosinventario.grupo='" + mgrup.replace("'", "''") + "'");
		                   		}
		                	 
		                   		if(mfam.trim().length() != 0) {
		                   			where.append(" and produtosinventario.familia='" + mfam.replace("'", "''") + "'");
		                   		}
		                	 
		                   		if(msubfam.trim().length() != 0) {
		                   			where.append(" and produtosinventario.subfamilia='" + msubfam.replace("'", "''") + "'");
		                   		}
		                	 
		                   		if(mcodigo.trim().length() != 0) {
		                   			where.append(" and produtosinventario.codigo like '%" + mcodigo.replace("'", "''") + "%'");
		                   		}
		                	 
		                   		if(mdescricao.trim().length() != 0) {
		                   			where.append(" and  ( ");
		                   			where.append(" Produtos.Descricao like '%" + mdescricao.replace("'", "''") + "%'");
		                   			where.append(" or ");
		                   			where.append(" Produtos.DescricaoAgeMar like '%" + mdescricao.replace("'", "''") + "%'");
		                   			where.append(" ) ");
		                   		}
		                	
		                   		// The fragment starts with " and " so the receiving query can
		                   		// append it after its own conditions.
		                   		b.putString("where", where.toString());
		                	
		                   		i.putExtras(b);
		                	
		                   		setResult(RESULT_OK, i);
		                   		// finish hands the intent to the caller's onActivityResult.
		                   		finish();
		       	 			}   	        
		       	 		});
		       	 	
		       	 	rowgrelha.addView(butlet);
		       	 		       
		       	 	// The letter button takes the first cell of the first row.
		       	 	colcount = colcount + 1;
		       	 
		       	 	do
            		{
		       	 			// The row check runs before each button is added. With maxbutcol 4,
		       	 			// the first row holds the letter button and three prefixes, and the
		       	 			// fifth button starts a new row.
		       	 			if (colcount >= maxbutcol)
		       	 			{
		       	 				rowgrelha = new TableRow(ctx);
		       	 				m_grelha.addView(rowgrelha);
		       	 				colcount = 0;
		       	 			}
            
            			// This reads the prefix column by its alias from the query.
            			String letra = c.getString(c.getColumnIndex("letra1"));
            	
            			Button but = new Button(ctx);
            			but.setText(letra);
            			but.setHeight(rowtotal);
            			but.setWidth(coltotal);
            
            			if(bigscr) {
            				but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
            			}
            			
            			but.setOnClickListener(new View.OnClickListener() {
            	        
            				public void onClick(View v) {
            				
            					// Letra clicada
            					String letra = ((Button)v).getText().toString();
		                     
		                    	// Sai devolvendo o selecionado
		                    
		                    	Intent i = new Intent();
		                    	Bundle b = new Bundle();
		                    	
		                    	// A prefix button matches on three characters: the label "ABA"
		                    	// produces like 'ABA%', plus the same filters as the letter
		                    	// button.
		                    	StringBuilder where = new StringBuilder();
		                       	where.append(" and upper(substr(produtosinventario.descricao,1,3)) like '" + letra.replace("'", "''") + "%'");
		                    	
		                       	if(mloc.trim().length() != 0)
		                       	{
		                       		where.append(" and produtosinventario.localizacao='" + mloc.replace("'", "''") + "'");
		                       	}
		                    	 
		                       	if(mgrup.trim().length() != 0)
		                       	{
		                       		where.append(" and produtosinventario.grupo='" + mgrup.replace("'", "''") + "'");
		                       	}
		                    	 
		                       	if(mfam.trim().length() != 0)
		                       	{
		                       		where.append(" and produtosinventario.familia='" + mfam.replace("'", "''") + "'");
		                       	}
		                    	 
		                       	if(msubfam.trim().length() != 0)
		                       	{
		                       		where.append(" and produtosinventario.subfamilia='" + msubfam.replace("'", "''") + "'");
		                       	}
		                    	 
		                       	if(mcodigo.trim().length() != 0)
		                       	{
		                       		where.append(" and produtosinventario.codigo like '%" + mcodigo.replace("'", "''") + "%'");
		                       	}
		                    	 
		                       	if(mdescricao.trim().length() != 0)
		                       	{
		                       		where.append(" and  ( ");
		                       		where.append(" Produtos.Descricao like '%" + mdescricao.replace("'", "''") + "%'");
		                       		where.append(" or ");
		                       		where.append(" Produtos.DescricaoAgeMar like '%" + mdescricao.replace("'", "''") + "%'");
		                       		where.append(" ) ");
		                       	}
		                    	
		                       	b.putString("where", where.toString());
		                    	
		                       	i.putExtras(b);
		                    	
		                       	setResult(RESULT_OK, i);
		                       	finish();
            				}   	        
            			});
            
            			rowgrelha.addView(but);
            	
            			colcount = colcount + 1;

            		}
	            	while (c.moveToNext());
	       		}
	       		// The cursor is closed whenever it exists, even when it has no rows.
	       		c.close();
			}
        	  
			db_empresa.close();
		} 
		catch (Exception e)
		{	
			// Only what is still open is closed. Then a failure sound plays and an alert shows the
			// exception message.
			if (c != null && !c.isClosed()) c.close();
			if (db_empresa != null) db_empresa.close();
			VibraSounds.Play_Fail(ctx);
			Alert a = new Alert(ctx);
			a.ShowInfoAlert("ERRO", e.getMessage(), "OK").show();
		}
	}
	
	
	/**
	 * Results are ignored; this screen starts no activity for a result.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
    }

}
