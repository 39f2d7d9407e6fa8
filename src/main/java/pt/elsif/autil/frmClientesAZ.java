/*
 * First step of picking customers by description: shows one button per distinct first letter among
 * customers with NumRegisto above zero that pass the filters given in the intent. Tapping a letter
 * opens frmClientesAAZZ with the same filters and that letter. When it replies with RESULT_OK,
 * onActivityResult copies its "where" condition into this activity's own result and finishes, so
 * the caller receives the condition built on the second screen. If no customer matches, the
 * activity finishes at once with result code 1.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

public class frmClientesAZ extends Activity{
	private  boolean bigscr=false;
	private  String mgrup;
	private  String mfam;
	private  String msubfam;
	private String mcodigo;
	private String mdescricao;
	private  String mcontribuinte;
 
	TableLayout m_grelha ;
	Context ctx ;
	
	/**
	 * Puts the six filters into extras under the keys onCreate reads; no letter is passed, since
	 * this screen lists every first letter.
	 */
	public static Intent GetBaseIntent(Context ctx, String grupo, String familia, String subfamilia,
    		String codigo, String descricao,String contribuinte) {
        
    	Intent i = new Intent(ctx, frmClientesAZ.class);
		
		Bundle b=new Bundle();
		
		b.putString("grupo",grupo);
		b.putString("familia",familia);
		b.putString("subfamilia",subfamilia);
		b.putString("codigo",codigo);
		b.putString("descricao",descricao);
		b.putString("contribuinte",contribuinte);

		i.putExtras(b);
		
        return i;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 ctx=this;
		 
		 super.onCreate(savedInstanceState);
		 
		 bigscr = Funcoes.IsBigDisplay(this);
		 
		 Bundle b=getIntent().getExtras();
			
			// An absent key leaves its field null; LoadAZ calls trim on each filter, so each must
			// arrive as a string, empty when unused.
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
			
		 	setTitle("Selec\u00e7\u00e3o de Cliente");
		 	
		 	LinearLayout ll = new LinearLayout(this);
		 	ll.setOrientation(LinearLayout.VERTICAL);

		 	addContentView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		 	ScrollView sv = new ScrollView(ctx);		
		 	sv.setVerticalScrollBarEnabled(true);
		 	sv.setHorizontalScrollBarEnabled(true);

		 	addContentView(sv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		 	// Nesting the table in a horizontal view inside a vertical one lets the grid scroll
		 	// both ways.
		 	HorizontalScrollView hsv = new HorizontalScrollView(ctx);

		 	sv.addView(hsv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		 	m_grelha = new TableLayout(ctx);
		 	m_grelha.setGravity(Gravity.CENTER);
		 	m_grelha.setPadding(0, 30, 0, 30);
		 	
		 	hsv.addView(m_grelha);

		 	LoadAZ();
		 	
	}
	 private void LoadAZ()
	 {
		 m_grelha.removeAllViews();
		 
		 final int L=MainMod.BAZ_Width;
		 final int A=MainMod.BAZ_Width;
		 DB_Empresa mDB_Empresa = null;
		 Cursor mCursor = null;
		  
		 try{  
			mDB_Empresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		    mDB_Empresa.open();

		    ArrayList<String> paramList = new ArrayList<String>();
		    
		    // NumRegisto>0 gives the WHERE a first condition, so each filter can be appended with
		    // "and"; each parameter is added together with its ? marker, keeping both in the same
		    // order.
		    String mysql= "select distinct upper(substr(descricao,1,1)) as letra"+
		    		" from Clientes  " +
		    		"where Clientes.NumRegisto>0 ";
		    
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
		    	// Code, description and contribuinte match anywhere in the column, while grupo,
		    	// familia and subfamilia must match exactly.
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
		    
		    // The user's situation fragment goes after the filters and before ORDER BY.
		    String strSituacoes = MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador,"Clientes.Situacao");
 		    mysql=mysql+strSituacoes + " Order by Clientes.Descricao"  ;
		    
		    String[] paramArray = Funcoes.ArrayList2Array(paramList);	    
			mCursor = mDB_Empresa.Database().rawQuery(mysql, paramArray );
		
			if(mCursor != null) {
				
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					
					int totLetraPerLin = 1;
					int totBotoesPorCol = 0;

					// totBotoesPorCol is how many buttons of width L fit in one row.
					totBotoesPorCol = Funcoes.getTotBotoesPorCol((Activity)ctx, L);

					TableRow tr =new TableRow(ctx);
					m_grelha.addView(tr);
					
					// linhas vazias no topo da grelha, conforme os botoes que cabem por linha
					totLetraPerLin++;
					if (totLetraPerLin > totBotoesPorCol){
						tr =new TableRow(ctx);
						m_grelha.addView(tr);
						totLetraPerLin = 1;
					}
					
					totLetraPerLin++;
					if (totLetraPerLin > totBotoesPorCol){
						tr =new TableRow(ctx);
						m_grelha.addView(tr);
					}
					
					// Reset to 1 so the loop puts totBotoesPorCol buttons in each row before
					// starting another, e.g. with 5 the sixth letter begins the second row.
					totLetraPerLin = 1;
					tr =new TableRow(ctx);
					m_grelha.addView(tr);
					
					
					do {
						
						if (totLetraPerLin > totBotoesPorCol){
							tr =new TableRow(ctx);
							m_grelha.addView(tr);
							totLetraPerLin = 1;
						}
						
						String letra=mCursor.getString(mCursor.getColumnIndex("letra"));
						
						Button btnTag = new Button(ctx);
						btnTag.setText(letra);
						btnTag.setHeight(A);
						btnTag.setWidth(L);	
						if (bigscr) btnTag.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
						
						btnTag.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
							    String letra = ((Button) v).getText().toString();
						    	// The letter is read back from the tapped button; the request code
						    	// lets onActivityResult pick out the reply from frmClientesAAZZ.
						    	startActivityForResult( frmClientesAAZZ.GetBaseIntentInv(ctx, mgrup , mfam , msubfam, mcodigo,mdescricao,mcontribuinte,letra), MainMod.FRMCLIENTESAAZZ);
							}
						});
						tr.addView(btnTag);
						
						totLetraPerLin++;
					} while (mCursor.moveToNext());
				}
				else
				{
					// No matching customer: finish with result code 1, which is neither RESULT_OK
					// nor RESULT_CANCELED, so the caller gets no where clause.
					setResult(1);
					finish();
				}
				
				mCursor.close();
			}

			mDB_Empresa.close();

			
		 }
		 catch (Exception e) 
		 {
			 // A failure plays the fail sound, shows the exception message and closes whatever is
			 // still open, leaving the activity on screen.
			 VibraSounds.Play_Fail(ctx);		 		 
		 	 new Alert(ctx).ShowInfoAlert("ERRO", e.getMessage(), "OK").show();
		 	 if (mCursor != null && !mCursor.isClosed()) mCursor.close();
		 	 if (mDB_Empresa != null) mDB_Empresa.close();
		 }
	 }
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
			
			super.onActivityResult(requestCode, resultCode, returnedIntent);
			// Only an OK reply from frmClientesAAZZ is passed on; any other reply leaves this
			// screen open so another letter can be chosen. The where value is copied into a fresh
			// bundle, so the caller sees only that key, and it is absent if the reply did not
			// carry it.
			if ((requestCode == MainMod.FRMCLIENTESAAZZ) && (resultCode == RESULT_OK)) 
			 {
				 Bundle b=returnedIntent.getExtras();
				 Bundle mreturnb = new Bundle();
				 if (b.containsKey("where")) { 
					 mreturnb.putString("where", b.getString("where") ); 
				 } 
				 
				 Intent returni=new Intent();
				 returni.putExtras(mreturnb);
				 setResult(RESULT_OK,returni);
				 finish();
				 
			 }
		}
}
