/*
 * Shows a grid of buttons for picking customers by the first two letters of their description,
 * within a start letter passed in by the caller. onCreate reads the filter values and the letter
 * from the intent extras into fields, builds a scrollable table, and then LoadAaZz fills it.
 * LoadAaZz queries the distinct two-letter prefixes and adds one button per prefix after a button
 * for the letter itself. A tap on any button builds a SQL condition from the chosen text and the
 * same filters, returns it under "where" with RESULT_OK, and closes the activity.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmClientesAAZZ extends Activity{
	private  boolean bigscr=false;
	/**
	 * Filter values from the intent extras; each one that is not blank after trimming adds a
	 * condition both to the prefix query and to the returned where clause.
	 */
	private  String mgrup;
	private  String mfam;
	private  String msubfam;
	private String mcodigo;
	private String mdescricao;
	private  String mcontribuinte;
	
	TableLayout m_grelha ;
	Context ctx ;
	
	/**
	 * Packs the six filters and the start letter into extras under the keys onCreate reads; the
	 * letter limits which descriptions the prefix query covers, e.g. "M" lists only prefixes of
	 * descriptions starting with M.
	 */
	public static Intent GetBaseIntentInv(Context ctx, String grupo, String familia, String subfamilia,
    		String codigo, String descricao,String contribuinte,String letra) {
        
    	Intent i = new Intent(ctx, frmClientesAAZZ.class);
		
		Bundle b=new Bundle();
		
		b.putString("grupo",grupo);
		b.putString("familia",familia);
		b.putString("subfamilia",subfamilia);
		b.putString("codigo",codigo);
		b.putString("descricao",descricao);
		b.putString("contribuinte",contribuinte);
		b.putString("letra",letra);
		
		i.putExtras(b);
		
        return i;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setTitle("Selec\u00e7\u00e3o de Cliente");
		 ctx=this;
		 
		 // Checked once here; when true every button gets the larger text size.
		 bigscr = Funcoes.IsBigDisplay(this);

			Bundle b=getIntent().getExtras();
			
			// An absent key leaves its field null; LoadAaZz calls trim on every filter, so each
			// must arrive as a string, empty when unused.
			if(b!=null){
				if (b.containsKey("grupo"))
			    {
					mgrup=b.getString("grupo");  
			    }
				if (b.containsKey("familia"))
			    {
					mfam=b.getString("familia");  
			    }
				if (b.containsKey("subfamilia"))
			    {
					msubfam=b.getString("subfamilia");  
			    }
				if (b.containsKey("codigo"))
			    {
					mcodigo=b.getString("codigo"); 
			    }
				if (b.containsKey("descricao"))
			    {
					mdescricao=b.getString("descricao");  
			    }
				if (b.containsKey("contribuinte"))
			    {
					mcontribuinte=b.getString("contribuinte");  
			    }
			}
			
		 	LinearLayout ll = new LinearLayout(this);
		 	ll.setOrientation(LinearLayout.VERTICAL);

		 	addContentView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		 	// The vertical ScrollView holds a HorizontalScrollView that holds the table, so a grid
		 	// wider or taller than the screen can scroll both ways.
		 	ScrollView sv = new ScrollView(ctx);		
		 	sv.setVerticalScrollBarEnabled(true);
		 	sv.setHorizontalScrollBarEnabled(true);

		 	addContentView(sv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		 	HorizontalScrollView hsv = new HorizontalScrollView(ctx);

		 	sv.addView(hsv, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		 	m_grelha = new TableLayout(ctx);
		 	m_grelha.setGravity(Gravity.CENTER);
		 	

		 	hsv.addView(m_grelha);

		 	
		 	Bundle bc = this.getIntent().getExtras();
	 		// The start letter is not kept in a field; it is only passed on to LoadAaZz.
	 		String letra=bc.getString("letra");
	 		
	 		m_grelha.setPadding(0, 30, 0, 30);
	 		
	 		LoadAaZz(letra);
	}
	 private void LoadAaZz(String letra)
	 {
		 // Clears earlier rows so the grid holds only the buttons of this load.
		 m_grelha.removeAllViews();
		 
		 // L and A both take BAZ_Width, so every button is square.
		 final int L=MainMod.BAZ_Width;
		 final int A=MainMod.BAZ_Width;
		 DB_Empresa mDB_Empresa = null;
		 Cursor mCursor = null;
		  
		 
		 try{  
			mDB_Empresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		    mDB_Empresa.open();

		    ArrayList<String> paramList = new ArrayList<String>();
		    
		    // Each condition is appended together with its parameter, so the ? markers and
		    // paramList stay in the same order, and blank filters add neither. Example: letra "M"
		    // and grupo "G1" with the rest blank give the parameters ["M%", "G1"].
		    String mysql= "select distinct upper(substr(descricao,1,2)) as letra1 from Clientes  " +
		    				"where descricao like ? ";
		    
 		    paramList.add(letra+"%");
 		    
 		    if(mgrup.trim().length()!=0)
 		    {
 		    	mysql+="and Clientes.grupo=? ";
 		    	paramList.add(mgrup);
 		    }
 		    if(mfam.trim().length()!=0)
		    {
 		    	mysql+="and Clientes.familia=? ";
		    	paramList.add(mfam);
		    }
 		    if(msubfam.trim().length()!=0)
		    {
 		    	mysql+="and Clientes.subfamilia=? ";
		    	paramList.add(msubfam);
		    }
 		    if(mcodigo.trim().length()!=0)
		    {
		    	mysql+="and Clientes.codigo like ? ";
		    	// Code, description and contribuinte match anywhere in the column through %value%,
		    	// while grupo, familia and subfamilia must match exactly.
		    	paramList.add("%"+mcodigo+"%");
		    }
		    if(mdescricao.trim().length()!=0)
		    {
		    	mysql+="and Clientes.descricao like ? ";
		    	paramList.add("%"+mdescricao+"%");
		    }
		    if(mcontribuinte.trim().length()!=0)
		    {
		    	mysql+="and Clientes.Contribuinte like ? ";
		    	paramList.add("%"+mcontribuinte+"%");
		    }
		    
		    // The situation fragment that MainMod builds for the current user goes after the
		    // filters and before ORDER BY.
		    String strSituacoes = MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador,"Clientes.Situacao");
		    mysql=mysql+strSituacoes + " Order by Clientes.descricao"  ;
		    
		    String[] paramArray = Funcoes.ArrayList2Array(paramList);	    
			mCursor = mDB_Empresa.Database().rawQuery(mysql, paramArray );
		
			if(mCursor != null) {
				
				// With no rows nothing is drawn, not even the letter button, and the activity
				// stays open with an empty grid.
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					
					// totBtnPerLin is how many buttons of width L fit in a row; colnum counts the
					// buttons in the current row and starts at 1 because the letter button already
					// fills the first slot.
					int totBtnPerLin = Funcoes.getTotBotoesPorCol((Activity)ctx, L);
					TableRow tr =new TableRow(ctx);
					m_grelha.addView(tr);
					int colnum=1;
					
					// botao com a letra inicial (filtra apenas pela primeira letra)
					Button btnTag = new Button(ctx);
					btnTag.setText(letra);
					btnTag.setHeight(A);
					btnTag.setWidth(L);
					if (bigscr) btnTag.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
					
					btnTag.setOnLongClickListener(new View.OnLongClickListener() {
	    				@Override
						public boolean onLongClick(View view) {
							
	    					Toast.makeText(frmClientesAAZZ.this.ctx, "Listar os clientes cujo a descrição comece pelas letras correspondentes", Toast.LENGTH_LONG).show();
							
							return true;
						}});
					
					btnTag.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						    String letra = ((Button) v).getText().toString();
						    
					    	Intent returnIntent = new Intent();
					        Bundle b=new Bundle();
					        String mwhere="";
					        
					        // Matches only the first character, so choosing the letter returns
					        // every customer under it. Quotes inside values are doubled so each
					        // value stays within its SQL string literal, and every part starts
					        // with " and" so the string can follow an existing condition.
					        mwhere +=" and upper(substr(Clientes.descricao,1,1)) like '"+letra.replace("'", "''")+"%'";
					        if(mgrup.trim().length()!=0) mwhere +=" and Clientes.grupo='"+mgrup.replace("'", "''")+"'";
						    if(mfam.trim().length()!=0) mwhere +=" and Clientes.familia='"+mfam.replace("'", "''")+"'";
						    if(msubfam.trim().length()!=0) mwhere +=" and Clientes.subfamilia='"+msubfam.replace("'", "''")+"'";
						    if(mcodigo.trim().length()!=0) mwhere +=" and Clientes.codigo like '%"+mcodigo.replace("'", "''")+"%'";
						    if(mdescricao.trim().length()!=0) mwhere +=" and Clientes.descricao like '%"+mdescricao.replace("'", "''")+"%'";
						    if(mcontribuinte.trim().length()!=0) mwhere +=" and Clientes.Contribuinte like '%"+mcontribuinte.replace("'", "''")+"%'";
						    
						    b.putString("where", mwhere);
				    	    returnIntent.putExtras(b);

				    	    setResult(RESULT_OK,returnIntent);
				    	    finish();
						}
					});
					tr.addView(btnTag);
					
					// When a row is full a new one starts with colnum 0, so with totBtnPerLin 4
					// the first row holds the letter and three prefixes and each later row holds
					// four prefixes.
					do {
						
						if (colnum >= totBtnPerLin){
							 tr =new TableRow(ctx);
							 m_grelha.addView(tr);
							 colnum=0;
						}
						
						// The prefix becomes the button label, and the click handler reads it back
						// from the button, not from the cursor.
						String subfamilia=mCursor.getString(mCursor.getColumnIndex("letra1"));
						
						btnTag = new Button(ctx);
						btnTag.setText(subfamilia);
						btnTag.setHeight(A);
						btnTag.setWidth(L);
						if (bigscr) btnTag.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
						
						btnTag.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
							    String letra = ((Button) v).getText().toString();
							    
						    	Intent returnIntent = new Intent();
						        Bundle b=new Bundle();
						        String mwhere="";
						        
						        // Matches the first two characters against the tapped prefix, e.g.
						        // "MA%"; the filter conditions that follow repeat those of the
						        // letter button.
						        mwhere +=" and upper(substr(Clientes.descricao,1,2)) like '"+letra.replace("'", "''")+"%'";
						        if(mgrup.trim().length()!=0) mwhere +=" and Clientes.grupo='"+mgrup.replace("'", "''")+"'";
							    if(mfam.trim().length()!=0) mwhere +=" and Clientes.familia='"+mfam.replace("'", "''")+"'";
							    if(msubfam.trim().length()!=0) mwhere +=" and Clientes.subfamilia='"+msubfam.replace("'", "''")+"'";
							    if(mcodigo.trim().length()!=0) mwhere +=" and Clientes.codigo like '%"+mcodigo.replace("'", "''")+"%'";
							    if(mdescricao.trim().length()!=0) mwhere +=" and Clientes.descricao like '%"+mdescricao.replace("'", "''")+"%'";
							    if(mcontribuinte.trim().length()!=0) mwhere +=" and Clientes.Contribuinte like '%"+mcontribuinte.replace("'", "''")+"%'";
							    
							    b.putString("where", mwhere);
					    	    returnIntent.putExtras(b);

					    	    setResult(RESULT_OK,returnIntent);
					    	    finish();
							}
						});
						tr.addView(btnTag);
						
						colnum++;
					} while (mCursor.moveToNext());
				}
				
				// On the normal path cursor and database are closed here; if a step throws, the
				// catch block closes whichever is still open.
				mCursor.close();
			}

			mDB_Empresa.close();

		 }
		 catch (Exception e) 
		 {
			 // Any failure plays the fail sound and shows the exception message, and the activity
			 // stays open with whatever rows were added before it.
			 VibraSounds.Play_Fail(ctx);		 		 
		 	 new Alert(ctx).ShowInfoAlert("ERRO", e.getMessage(), "OK").show();
		 	 if (mCursor != null && !mCursor.isClosed()) mCursor.close();
		 	 if (mDB_Empresa != null) mDB_Empresa.close();
		 }
	 }
}
