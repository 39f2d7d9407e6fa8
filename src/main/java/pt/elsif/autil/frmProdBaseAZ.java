/*
 * Shows one button per distinct first letter of the product descriptions that pass the given
 * filters, as the first step of a letter-by-letter product search. onCreate copies the extras
 * built by GetBaseIntent into fields, builds a scrolling table and calls LoadAZ to query and fill
 * it. A letter button opens frmProdBaseAAZZ for that letter, and onActivityResult returns its
 * "where" condition to this screen's own caller. When no letter matches, the screen finishes at
 * once with result code 1.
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

import java.util.ArrayList;

public class frmProdBaseAZ extends Activity{
	Context ctx;
	private String marmazem;
	private String mgrup;
	private String mfam;
	private String msubfam;
	private String mcodigo;
	private String mdescricao;
	private String mInnerAdic="";
	private String mDbName=MainMod.DB_EmpresaName;
	
	private boolean bigscr;
	private boolean mAllowMedic=false;
	
	TableLayout m_grelha;
	
	
	
	/**
	 * Packs the filters under the keys onCreate reads; blank strings disable a filter, and null
	 * ones make LoadAZ fail on trim and show its error alert.
	 */
	public static Intent GetBaseIntent(Context ctx,String armazem,String grupo,String familia,String subfamilia,String codigo,String descricao, boolean allowMedic,
			String dbName,String innerAdic)
	{
		Intent it=new Intent(ctx, frmProdBaseAZ.class);	
		Bundle b=new Bundle();
		b.putString("armazem", armazem);			
		b.putString("grupo", grupo);
		b.putString("familia", familia);
		b.putString("subfamilia", subfamilia);
		b.putString("codigo", codigo);
		b.putString("descricao", descricao);				
		b.putBoolean("allowmedic",allowMedic);
		b.putString("dbname", dbName);
		b.putBoolean("allowmedic",allowMedic);
		b.putString("innerAdic",innerAdic);
		it.putExtras(b);
		return it;
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		ctx=this;
		super.onCreate(savedInstanceState);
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
			// Read without containsKey, so a missing key leaves null instead of the empty default.
			mInnerAdic=b.getString("innerAdic");
		}
		
		this.setTitle("Selecção de Produto");		
				
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		addContentView(linLayout, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		ScrollView svV = new ScrollView(ctx);
		svV.setVerticalScrollBarEnabled(true);		
		svV.setHorizontalScrollBarEnabled(true);
		addContentView(svV, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));			
		HorizontalScrollView hsvH = new HorizontalScrollView(ctx);		
		// The vertical ScrollView wraps a HorizontalScrollView so the table scrolls in both
		// directions.
		svV.addView(hsvH,new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		m_grelha.setPadding(0, 30, 0, 30);
		hsvH.addView(m_grelha);
			
		LoadAZ();
	}

	/**
	 * Exactly one of m_db and m_dbT is opened, chosen by mDbName, and both close paths rely on
	 * that.
	 */
	private void LoadAZ()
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
			
			// Each row is one upper-cased first character, so "agua" and "Azeite" both give "A",
			// once thanks to distinct.
			String sql="select distinct upper(substr(Produtos.descricao,1,1)) as letra from Produtos  "+mInnerAdic+" ";
			ArrayList<String> args=new ArrayList<String>();
			// NumRegisto>0 and Movimenta=1 always apply; unless allowMedic was set, rows whose
			// Medic is 1 are dropped, while a null Medic counts as 0.
			sql=sql+"where Produtos.NumRegisto>0  and Produtos.Movimenta=1 "; if (mAllowMedic==false){sql=sql+" and ifnull(Produtos.Medic,0)<>1 ";} 
			// Placeholders and arguments are appended together, keeping their order aligned for
			// rawQuery.
			if (mgrup.trim().length()!=0){sql=sql+"and Produtos.Grupo=? ";args.add(mgrup);}
			if (mfam.trim().length()!=0){sql=sql+"and Produtos.Familia=? ";args.add(mfam);}
			if (msubfam.trim().length()!=0){sql=sql+"and Produtos.SubFamilia=? ";args.add(msubfam);}
			if (mcodigo.trim().length()!=0){sql=sql+"and Produtos.Codigo like ? ";args.add("%"+mcodigo+"%");}
			if (mdescricao.trim().length()!=0){sql=sql+"and (Produtos.Descricao like ? or Produtos.DescricaoAgeMar like ?) ";args.add("%"+mdescricao+"%");args.add("%"+mdescricao+"%");}			
			
			sql=sql+MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador,"Produtos.Situacao");		
					
			sql=sql+" Order by Produtos.Descricao";
			
			if (m_db!=null){m_cr=m_db.Database().rawQuery(sql, Funcoes.ArrayList2Array(args));}
			else{m_cr=m_dbT.Database().rawQuery(sql, Funcoes.ArrayList2Array(args));}
			
			if (m_cr!=null)
			{
				if (m_cr.getCount()!=0)
				{
					m_cr.moveToFirst();
																										
					String m_aux;
					
					TableRow m_ln=new TableRow(ctx);
					m_grelha.addView(m_ln);
										
					int buttonW = MainMod.BAZ_Width;
					int buttonH = MainMod.BAZ_Width;
					int BotoesPorCol = Funcoes.getTotBotoesPorCol((Activity) ctx, buttonW);
					
					// These steps only add rows that receive no buttons: the row from 446 always,
					// one more when BotoesPorCol is 2, and two more when it is 1 or less. Buttons
					// start in the row added at 457.
					int col=2;
					
					if (col > BotoesPorCol) {	m_ln = new TableRow(ctx);m_grelha.addView(m_ln);col = 1;}
					if (col+1 > BotoesPorCol) {	m_ln = new TableRow(ctx);m_grelha.addView(m_ln);}
					m_ln=new TableRow(ctx);		
					m_grelha.addView(m_ln);
												
					// col is the slot the next button takes; once it passes BotoesPorCol a new row
					// starts, e.g. with 5 per row and 12 letters the rows hold 5, 5 and 2.
					col=1;
					do
					{
						if (col > BotoesPorCol)
						{
							m_ln = new TableRow(ctx);
							m_grelha.addView(m_ln);
										
							col = 1;
						}
											
						m_aux=m_cr.getString(m_cr.getColumnIndex("letra"));
						
						Button butt= new Button(ctx);
						butt.setText(m_aux);
						butt.setHeight(buttonH);
						butt.setWidth(buttonW);
						if (bigscr==true){butt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
						
						butt.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								String mAux=((Button) v).getText().toString();
								
								Intent it=frmProdBaseAAZZ.GetBaseIntent(ctx, marmazem, mgrup, mfam, msubfam, mcodigo, mdescricao, mAux, mAllowMedic,mDbName,mInnerAdic);
								// The letter becomes the letra of the next screen, which lists the
								// two-letter prefixes starting with it.
								frmProdBaseAZ.this.startActivityForResult(it, MainMod.FRMPRODBASEAAZZ);
							}
						});
						
						m_ln.addView(butt);
						col++;						
					}
					while(m_cr.moveToNext());				
					
				}
				else
				{
					// No letter matches: the screen closes with result code 1, not RESULT_OK or
					// RESULT_CANCELED, and sets no "where".
					setResult(1);
					finish();
				}
				
				m_cr.close();
			}
			
			if (m_db!=null){m_db.close();}
			else {m_dbT.close();}
		}
		catch(Exception e)
		{
			// On failure the open cursor and database are closed, then a fail sound plays and an
			// alert shows the exception message; the screen stays open.
			if (m_cr!=null && !m_cr.isClosed()){m_cr.close();}
			if (m_db!=null){m_db.close();}
			else if (m_dbT!=null){m_dbT.close();}
			VibraSounds.Play_Fail(ctx);
    		Alert mes=new Alert(ctx);
    		mes.ShowInfoAlert("ERRO",e.getMessage(),"OK").show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode, data);
				
		// Only an accepted child result is forwarded: "where" is copied into a new result and this
		// screen finishes, passing the choice to its own caller. A cancelled child leaves the
		// letters shown.
		if( (requestCode == MainMod.FRMPRODBASEAAZZ) && (resultCode == RESULT_OK) )
		{
	    	Bundle b = data.getExtras();
	    	Bundle meuBundle = new Bundle();
	    	if (b.containsKey("where")){meuBundle.putString("where", b.getString("where"));}
			Intent meuIntento = new Intent();
			meuIntento.putExtras(meuBundle);
			setResult(RESULT_OK, meuIntento);
			finish();
		}
	}
}
