/*
 * Shows a grid of buttons for the two-letter starts of product descriptions that begin with a
 * given letter, and turns the user's choice into a SQL condition returned to the caller under
 * "where". The caller builds the launch intent with GetBaseIntent; onCreate copies its extras into
 * the filter fields, builds a scrolling table and calls LoadAaZz, which queries the database and
 * fills the table. A button either returns its condition at once or, when
 * MainMod.PesqProTresNiveis is non-zero, opens frmProdBaseAAAZZZ for the chosen prefix, whose
 * accepted result onActivityResult passes straight back.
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

public class frmProdBaseAAZZ extends Activity
{
	Context ctx;
	TableLayout m_grelha;
	private String marmazem;
	private String mgrup;
	private String mfam;
	private String msubfam;
	private String mcodigo;
	private String mdescricao;
	/**
	 * The company database is used unless the extras name another, which is then opened through
	 * DB_Transf instead of DB_Empresa.
	 */
	private String mDbName = MainMod.DB_EmpresaName;
	/**
	 * Spliced verbatim between "from Produtos" and the where clause of the query, so it can only
	 * hold text valid at that point, or be empty.
	 */
	private String mInnerAdic="";
	private boolean bigscr;
	private boolean mAllowMedic=false;
	
	/**
	 * Packs the filters under the keys that onCreate reads back; blank strings disable the grupo,
	 * familia, subfamilia, codigo and descricao filters, while null ones make LoadAaZz fail on
	 * trim and show its error alert.
	 */
	public static Intent GetBaseIntent(Context ctx,String armazem,String grupo,String familia,String subfamilia,String codigo,String descricao,String letra, boolean allowMedic,
			String dbName,String innerAdic)
	{
		Intent it=new Intent(ctx, frmProdBaseAAZZ.class);	
		Bundle b=new Bundle();
		b.putString("armazem", armazem);			
		b.putString("grupo", grupo);
		b.putString("familia", familia);
		b.putString("subfamilia", subfamilia);
		b.putString("codigo", codigo);
		b.putString("descricao", descricao);				
		b.putString("letra", letra);				
		b.putBoolean("allowmedic",allowMedic);
		b.putString("dbname",dbName);
		b.putString("innerAdic",innerAdic);
		it.putExtras(b);
		return it;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode, data);
				
		// Only an accepted result from the three-level screen is forwarded: its "where" is copied
		// into a fresh result and this screen finishes too, so the condition travels up the chain
		// of screens. A cancelled child leaves this grid open for another choice.
		if( (requestCode == MainMod.FRMPRODBASEAAAZZZ) && (resultCode == RESULT_OK) )
		{
	    	Bundle b = data.getExtras();
	    	Bundle meuBundle = new Bundle();
	    	// If the child sent no "where", an empty result is still returned with RESULT_OK.
	    	if (b.containsKey("where")){meuBundle.putString("where", b.getString("where"));}
			Intent meuIntento = new Intent();
			meuIntento.putExtras(meuBundle);
			setResult(RESULT_OK, meuIntento);
			finish();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setTitle("Selecção de Produto");		
		ctx=this;
		bigscr=Funcoes.IsBigDisplay(this);
		
		Intent i=getIntent();
		Bundle b=i.getExtras();
		
		if (b!= null)
		{
			if (b.containsKey("armazem")==true){marmazem=b.getString("armazem");}
			if (b.containsKey("grupo")==true){mgrup=b.getString("grupo");}
			if (b.containsKey("familia")==true){mfam=b.getString("familia");}
			if (b.containsKey("subfamilia")==true){msubfam=b.getString("subfamilia");}
			if (b.containsKey("codigo")==true){mcodigo=b.getString("codigo");}
			if (b.containsKey("descricao")==true){mdescricao=b.getString("descricao");}
			if (b.containsKey("allowmedic")==true){mAllowMedic=b.getBoolean("allowmedic");}			
			if (b.containsKey("dbname")==true){mDbName=b.getString("dbname");}
			// Read without containsKey, unlike the fields above, so a missing key replaces the
			// empty default with null.
			mInnerAdic=b.getString("innerAdic");			
		}
		
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		// The empty LinearLayout and the ScrollView are both added as content views; the
		// ScrollView holds a HorizontalScrollView so the table can scroll both ways.
		addContentView(linLayout, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));						
		ScrollView svV = new ScrollView(ctx);
		svV.setVerticalScrollBarEnabled(true);		
		svV.setHorizontalScrollBarEnabled(true);
		addContentView(svV, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));			
		HorizontalScrollView hsvH = new HorizontalScrollView(ctx);		
		svV.addView(hsvH,new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));		
		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		hsvH.addView(m_grelha);
		
		// The extras are read again without a null check, so starting this activity without extras
		// fails here, outside any try block.
		i=this.getIntent();
		b=i.getExtras();
		String l=b.getString("letra");
		
		m_grelha.setPadding(0, 30, 0, 30);
		
		LoadAaZz(l);		
	}

	/**
	 * Rebuilds the grid for prefixes of descriptions starting with letra. Exactly one of m_db and
	 * m_dbT is opened, chosen by mDbName, and the close calls at the end and in the catch rely on
	 * that.
	 */
	private void LoadAaZz(String letra)
	{				
		m_grelha.removeAllViews();
		DB_Empresa m_db=null;
		DB_Transf m_dbT=null;
		Cursor m_cr=null;
		
		try
		{
			
			if (mDbName.equals(MainMod.DB_EmpresaName)==true)
			{
				m_db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				m_db.open();
			}
			else
			{
				m_dbT=new DB_Transf(ctx,mDbName);
				m_dbT.open();					
			}
														
			// Each row is the first two characters in upper case, so "agua" and "AGRAFOS" collapse
			// into one button "AG"; distinct removes the repeats.
			String sql="select distinct upper(substr(Produtos.descricao,1,2)) as letra1 from Produtos  " +mInnerAdic+ " ";
			ArrayList<String> args=new ArrayList<String>();			
			// The first bound parameter is letra followed by %, e.g. "A%" keeps descriptions
			// starting with A; SQLite's like ignores ASCII case by default, which matches the
			// upper-cased prefixes.
			sql=sql+"where Produtos.descricao like ?  and Produtos.Movimenta=1 "; if (mAllowMedic==false){sql=sql+" and ifnull(Produtos.Medic,0)<>1 ";} 
			args.add(letra+"%");
						
			// Each optional filter applies only when its field is non-blank, and appends its
			// placeholder and argument together so the order of ? marks and args stays aligned.
			if (mgrup.trim().length()!=0){sql=sql+"and Produtos.grupo=? ";args.add(mgrup);}
			if (mfam.trim().length()!=0){sql=sql+"and Produtos.familia=? ";args.add(mfam);}
			if (msubfam.trim().length()!=0){sql=sql+"and Produtos.subfamilia=? ";args.add(msubfam);}
			if (mcodigo.trim().length()!=0){sql=sql+"and Produtos.codigo like ? ";args.add("%"+mcodigo+"%");}
			if (mdescricao.trim().length()!=0){sql=sql+"and (Produtos.Descricao like ? or Produtos.DescricaoAgeMar like ?) ";args.add("%"+mdescricao+"%");args.add("%"+mdescricao+"%");}					
			
			// Appends the restriction on Produtos.Situacao that MainMod builds for the current
			// user, after the bound filters and before the ordering.
			sql=sql+MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador,"Produtos.Situacao");	
			
			sql=sql+" Order by Produtos.descricao";
							
			if(m_db!=null){m_cr=m_db.Database().rawQuery(sql, Funcoes.ArrayList2Array(args));}
			else{m_cr=m_dbT.Database().rawQuery(sql, Funcoes.ArrayList2Array(args));}
											
			// Activity "build" da lista de letras dos produtos encontrados:
			if (m_cr!=null)
			{
				// With no matching prefix the grid stays empty and the screen stays open.
				if (m_cr.getCount()>0)
				{
					m_cr.moveToFirst();
				
					String m_aux;
												
					int buttonW = MainMod.BAZ_Width;
					int buttonH = MainMod.BAZ_Width;
					// BotoesPorCol is how many buttons fit across one row at this width; every
					// row, the first included, holds at most that many.
					int BotoesPorCol = Funcoes.getTotBotoesPorCol((Activity) ctx, buttonW);

					TableRow m_lBefore = new TableRow(ctx);
					m_grelha.addView(m_lBefore);
						
					// The first button repeats letra itself, so the user can take every product
					// under that letter instead of a narrower prefix.
					final Button butt_before= new Button(ctx);
					butt_before.setText(letra);
					butt_before.setHeight(buttonH);
					butt_before.setWidth(buttonW);
					if (bigscr==true){butt_before.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
					
					butt_before.setOnLongClickListener(new View.OnLongClickListener()
																	{
																		public boolean onLongClick(View arg0)
																		{																
																			Toast.makeText(ctx, "Listar os produtos cujo a descrição comece pelas letras correspondentes", Toast.LENGTH_LONG).show();
																			// Returning true consumes the long press, so the
																			// click handler does not run on release.
																			return true;
																		}																							
																	});
					
					
					butt_before.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							String mAux=((Button) v).getText().toString();
							
							// Todos os produtos começados pela letra
							Intent meuIntento = new Intent();
							Bundle meuBundle = new Bundle();
								
							StringBuilder wb=new StringBuilder();
							// The fragment starts with " and", so the caller must append it after
							// an existing condition. Quotes are doubled to stay inside the literal.
							wb.append(" and upper(substr(Produtos.descricao,1,1)) like '"+mAux.replace("'","''")+"%' ");							
							// The same optional filters as the query are repeated as literals,
							// because the condition leaves this screen as plain text without bound
							// arguments.
							if (mgrup.trim().length() != 0) {wb.append(" and Produtos.grupo='" + mgrup.replace("'","''") + "'");}
							if (mfam.trim().length() != 0) {wb.append(" and Produtos.familia='" + mfam.replace("'","''") + "'");}
							if (msubfam.trim().length() != 0) {wb.append(" and Produtos.subfamilia='" + msubfam.replace("'","''") + "'");}
							if (mcodigo.trim().length() != 0) {wb.append(" and Produtos.codigo like '%" + mcodigo.replace("'","''") + "%'");}
							if (mdescricao.trim().length() != 0){wb.append(" and (Produtos.descricao like '%"+ mdescricao.replace("'","''") + "%' or Produtos.DescricaoAgeMar like '%"+mdescricao.replace("'","''") + "%') ");}		
							if (mAllowMedic==false){wb.append(" and ifnull(Produtos.Medic,0)<>1 ");}
								
							meuBundle.putString("where", wb.toString());
							meuIntento.putExtras(meuBundle);
					
							setResult(RESULT_OK, meuIntento);
							finish();
						}
					});
										    
					m_lBefore.addView(butt_before);
				
					// letras especificas da lista, a seguir ao botao da letra inicial
					int col=1;
					// col counts buttons already in the current row and starts at 1 because the
					// letra button fills the first slot. With BotoesPorCol of 4 the first row
					// takes letra plus three prefixes and each later row four, as col resets to 0
					// before the next button is added.
					TableRow m_ln = m_lBefore;
				
					do
					{
						if (col >= BotoesPorCol)
						{
							m_ln = new TableRow(ctx);
							m_grelha.addView(m_ln);
										
							col = 0;
						}
											
						// Looked up by the alias letra1 given in the select.
						m_aux=m_cr.getString(m_cr.getColumnIndex("letra1"));
											
						Button butt_act= new Button(ctx);
						butt_act.setText(m_aux);
						butt_act.setHeight(buttonH);
						butt_act.setWidth(buttonW);
						if (bigscr==true){butt_act.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
											
						butt_act.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								String mAux=((Button) v).getText().toString();
								// With PesqProTresNiveis at 0 the two-letter prefix ends the
								// search here; otherwise the prefix is passed as letra to
								// frmProdBaseAAAZZZ, whose accepted result onActivityResult
								// forwards.
								if(MainMod.PesqProTresNiveis==0)
								{
									Intent meuIntento = new Intent();
									Bundle meuBundle = new Bundle();
								
									StringBuilder wb=new StringBuilder();
									// Matches the first two characters against the prefix, e.g.
									// button "AG" yields like 'AG%'.
									wb.append(" and upper(substr(Produtos.descricao,1,2)) like '"+mAux.replace("'","''")+"%'");
									if(mgrup.trim().length()!=0){wb.append(" and Produtos.grupo='"+mgrup.replace("'","''")+"'");}
									if(mfam.trim().length()!=0){wb.append(" and Produtos.familia='"+mfam.replace("'","''")+"'");}
									if(msubfam.trim().length()!=0){wb.append(" and Produtos.subfamilia='"+msubfam.replace("'","''")+"'");}
									if(mcodigo.trim().length()!=0){wb.append(" and Produtos.codigo like '%"+mcodigo.replace("'","''")+"%'");}
									if(mdescricao.trim().length()!=0){wb.append(" and (Produtos.descricao like '%"+mdescricao.replace("'","''")+"%' or Produtos.DescricaoAgeMar like '%"+mdescricao.replace("'","''")+"%') ");}		
									if(mAllowMedic==false){wb.append(" and ifnull(Produtos.Medic,0)<>1 ");}
									meuBundle.putString("where", wb.toString());
									meuIntento.putExtras(meuBundle);
							
									setResult(RESULT_OK, meuIntento);
									finish();
								}
								else
								{
									Intent it=frmProdBaseAAAZZZ.GetBaseIntent(ctx,marmazem,mgrup,mfam,msubfam,mcodigo,mdescricao,mAux,mAllowMedic,mDbName,mInnerAdic);
									startActivityForResult(it, MainMod.FRMPRODBASEAAAZZZ);
								}
							}
						});
						
						m_ln.addView(butt_act);
						col++;
					}
					while(m_cr.moveToNext());
				}
			
				// On every path without an exception the cursor is closed inside the null check
				// and the open database after it.
				m_cr.close();
			}
					
			if (m_db!=null){m_db.close();}
			else{m_dbT.close();}	
		}
		catch(Exception e)
		{
			// On failure the cursor and whichever database was opened are closed before a fail
			// sound and an alert with the exception message; the screen stays open.
			if (m_cr!=null && !m_cr.isClosed()){m_cr.close();}
			if (m_db!=null){m_db.close();}
			else if (m_dbT!=null){m_dbT.close();}
			VibraSounds.Play_Fail(ctx);
    		Alert mes=new Alert(ctx);
    		mes.ShowInfoAlert("ERRO",e.getMessage(),"OK").show();
		}
	}		
}
