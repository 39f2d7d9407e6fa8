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

/**
 * Letter-selection screen. It shows the starting letter plus one button per two-character
 * description prefix, and returns a "where" clause to the caller.
 */
public class frmProdutosAAZZ extends Activity{
	Context ctx;															// Contexto actual
	TableLayout m_grelha;													// Vista de Tabela para os botões
	private boolean bigscr;													// Valida se é um terminal com tamanho grande

	private int		m_TipoOpcao=0;											// Tipo de opção da form
	private String	marm;
	private String	mloc;
	private String	mgrup;
	private String	mfam;
	private String	msubfam;
	private String	mcodigo;
	private String	mdescricao;

	/**
	 * Builds the launch intent. Every string argument should be non-null, because the filters trim
	 * them.
	 */
	public static Intent GetBaseIntentInv(Context ctx        ,
										int tipoopcao    ,
										String armazem   ,
										String localiz   ,
										String grupo     ,
										String familia   ,
										String subfamilia,
										String codigo    ,
										String descricao ,
											  String letra){

		Intent i = new Intent(ctx, frmProdutosAAZZ.class);
		Bundle extras = new Bundle();
		extras.putInt("TipoOpcao", tipoopcao);
		  extras.putString("armazem"     , armazem    );
		  extras.putString("localizacao" , localiz    );
		  extras.putString("grupo"       , grupo      );
		  extras.putString("familia"     , familia    );
		  extras.putString("subfamilia"  , subfamilia );
		  extras.putString("codigo"      , codigo     );
		  extras.putString("descricao"   , descricao  );
		  extras.putString("letra"   	 , letra	  );
		i.putExtras(extras)          ;				// Adiciona o extras ao intent.

		return i;
	}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			this.setTitle("Seleção de Produto");
			ctx=this;																		//Inicialização do contexto de forma a ser utilizado em subclasses

			bigscr = Funcoes.IsBigDisplay(this);

			Bundle extras = getIntent().getExtras();// Obtencao dos extras
			if (extras!=null) 																// Passagem dos parâmetros para o dialog
			{
				if (extras.containsKey("TipoOpcao" )) m_TipoOpcao=      extras.getInt("TipoOpcao")							;
				if (extras.containsKey("armazem"   )) marm       =      extras.getString("armazem"  );
				if (extras.containsKey("localizacao")) mloc       =      extras.getString("localizacao");
				if (extras.containsKey("grupo"     )) mgrup      =      extras.getString("grupo"          );
				if (extras.containsKey("familia"   )) mfam       =      extras.getString("familia"        );
				if (extras.containsKey("subfamilia")) msubfam    =      extras.getString("subfamilia"     );
				if (extras.containsKey("codigo"    )) mcodigo    =      extras.getString("codigo"         );
				if (extras.containsKey("descricao" )) mdescricao =      extras.getString("descricao"      );
			}
			
	        LinearLayout ll = new LinearLayout(this);      		// creating a Linear layout
	        ll.setOrientation(LinearLayout.VERTICAL);
	        addContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	        		ViewGroup.LayoutParams.FILL_PARENT));						// setting the content view of the Activity
	  
	    // Adiciona uma View ScrollBar
	    ScrollView scrollView_Grelha = new ScrollView(ctx);				// Vista de Scroll
	    scrollView_Grelha.setVerticalScrollBarEnabled(true);			//Active a ScrollBar Vertical
	    scrollView_Grelha.setHorizontalScrollBarEnabled(true); 			// Active a ScrollBar Horizontal
	    addContentView(scrollView_Grelha, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	    		ViewGroup.LayoutParams.FILL_PARENT));        
	    // Adiciona uma View HorizontalScrollBar
	    HorizontalScrollView horizontalView_Grelha = new HorizontalScrollView(ctx);
	    scrollView_Grelha.addView(horizontalView_Grelha, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	    		ViewGroup.LayoutParams.FILL_PARENT));
	    
	    // Adiciona uma View Layout
	    m_grelha = new TableLayout(ctx);
	    m_grelha.setGravity(Gravity.CENTER);
	    horizontalView_Grelha.addView(m_grelha);
	    
	    // The intent must carry extras. Without them this line throws outside any try block.
	    extras = getIntent().getExtras();
		String letra = extras.getString("letra");

		m_grelha.setPadding(0, 30, 0, 30);

		LoadAaZz(letra); //Carrega o AaZz segundo o número de colunas

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only a confirmed result from the three-letter screen is passed on, and only its "where"
		// value. A cancelled one leaves this screen open.
		if(requestCode == MainMod.FRMPRODUTOSAAAZZZ){
			if(resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				Bundle bundle = new Bundle();
				if(extras.containsKey("where"))
					bundle.putString("where", extras.getString("where"));
				Intent i = new Intent();
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}


	
	//Carrega o AaZz segundo o número de colunas definidas
	private void LoadAaZz(String letra){
		// Clears earlier buttons so a reload does not stack a second grid.
		m_grelha.removeAllViews();
		DB_Empresa dbEmpresa=null;
		Cursor objCursor=null;
		 try{
		    	dbEmpresa=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				dbEmpresa.open();
				// One button per distinct two-character prefix. Prefixes are upper-cased, so "ab"
				// and "AB" give one button.
				String sql = "select distinct upper(substr(produtosinventario.descricao,1,2)) as letra1 from produtosinventario  "
				.concat(" Left outer Join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
				// Values are added in the same order as their placeholders. Any new condition must
				// keep both in step.
				ArrayList<String> params = new ArrayList<String>();
				sql+="where produtosinventario.descricao like ? ";		//Filtra pelas letras iniciais da descrição
				params.add(letra+"%");
				// The Movimenta test in the WHERE clause drops inventory rows that have no
				// matching Produtos row, even with the outer join.
				sql+="and produtosinventario.armazem=? and Produtos.Movimenta=1 ";
				params.add(marm);
				// All filter strings must be non-null, or trim() throws and the error alert below
				// is shown instead of the grid.
				if (mloc.trim().length()!=0){
					sql+="and produtosinventario.localizacao=? ";		//Executa a filtragem por localização (caso preenchida)
					params.add(mloc);
				}
				if (mgrup.trim().length()!=0){
					sql+="and produtosinventario.grupo=? ";				//Executa a filtragem por grupo (caso preenchido)
					params.add(mgrup);
				}
				if (mfam.trim().length()!=0){
					sql+="and produtosinventario.familia=? ";			//Executa a filtragem por família (caso preenchida)
					params.add(mfam);
				}
				if (msubfam.trim().length()!=0){
					sql+="and produtosinventario.subfamilia=? ";		//Executa a filtragem por subfamília (caso preenchida)
					params.add(msubfam);
				}
				if (mcodigo.trim().length()!=0){
					sql+="and produtosinventario.codigo like ? ";		//Executa a filtragem por código (caso preenchido)
					params.add("%"+mcodigo+"%");
				}
				if (mdescricao.trim().length()!=0){
					sql+="and (produtosinventario.descricao like ? " +
						 "or Produtos.DescricaoAgeMar like ?" +
						 ")"; 											//Executa a filtragem por descrição (caso preenchida)
					// The description is bound twice because the condition has two placeholders.
					params.add("%"+mdescricao+"%");
					params.add("%"+mdescricao+"%");
				}
				// Only option types 1 and 2 add the stock and situation conditions. Other types
				// list every product that moves.
				switch(m_TipoOpcao)										//Consoante o tipo de Operação
				{
					case 1:
					case 2:

						if (MainMod.TransferenciasSemExist==0)					//Só produtos com existência
							sql +="and produtosinventario.existencia >0 ";
						sql+=MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador, "Produtos.Situacao");
						break;
				}
		    	sql+="Order by produtosinventario.descricao";
		    	objCursor=dbEmpresa.Database().rawQuery(sql,Funcoes.ArrayList2Array(params));
		    	if (objCursor != null) 
		 		{
					if (objCursor.getCount()>0) 					//Caso contenha dados na Cursor
					{
						// The cursor is not empty here, so the do/while can read the first row
						// before advancing.
						objCursor.moveToFirst();		//Coloca o apontador no primeiro registo
						
						//Espaçamento
						final int cWidth = MainMod.BAZ_Width;	//Atribuir a variável largura o controlo cWidth
						// The width constant is used for the height too, so the buttons are
						// square.
						final int cHeight = MainMod.BAZ_Width;		//Atribuir a variável altura o controlo cHeight

						int colsPerRow=Funcoes.getTotBotoesPorCol((Activity)ctx, cWidth);
						
						//Cria a linha da tabela (TableRow) 
						TableRow tr = new TableRow(ctx);
						
						m_grelha.addView(tr);			//Adiciona uma linha na tabela
						// The leading button repeats the letter that was passed in. Choosing it
						// selects every product starting with that single letter.
						Button btn = new Button(ctx);			//Cria um botão
						btn.setText(letra);						//Coloca o texto no botão
						btn.setHeight(cHeight);
						btn.setWidth(cWidth);
						if (bigscr)
							btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
						
						btn.setOnLongClickListener(new View.OnLongClickListener() {
		
							@Override
							public boolean onLongClick(View v) {
								Toast.makeText(frmProdutosAAZZ.this.ctx, "Listar os produtos cujo a descrição comece pelas letras correspondentes", Toast.LENGTH_LONG).show();
								// Returning true consumes the long press, so releasing the
								// button does not run the click handler.
								return true;
							}
						});
						
						btn.setOnClickListener(new Button.OnClickListener()		//Quando o utilizador clicar no botão
						{
							@Override
							public void onClick(View v) 
							{
								String letra = ((Button)v).getText().toString();
								Intent i = new Intent();
								Bundle bundle = new Bundle();
								StringBuilder where = new StringBuilder();
								where.append(" and upper(substr(produtosinventario.descricao,1,1)) like '"+letra.replace("'", "''")+"%'");
								if(mloc.trim().length() != 0)
									where.append(" and produtosinventario.localizacao='"+mloc.replace("'", "''")+"'");
								if(mgrup.trim().length() != 0)
									where.append(" and produtosinventario.grupo='"+mgrup.replace("'", "''")+"'");
								if(mfam.trim().length() != 0)
									where.append(" and produtosinventario.familia='"+mfam.replace("'", "''")+"'");
								if(msubfam.trim().length() != 0)
									where.append(" and produtosinventario.subfamilia='"+msubfam.replace("'", "''")+"'");
								if(mcodigo.trim().length() != 0)
									where.append(" and produtosinventario.codigo like '%"+mcodigo.replace("'", "''")+"%'");
								if(mdescricao.trim().length() != 0)
									where.append(" and  ( " +
											" produtosinventario.descricao like '%"+mdescricao.replace("'", "''")+"%'"	+	
											" or " +
											" Produtos.DescricaoAgeMar like '%"+mdescricao.replace("'", "''")+"%'" +
											" ) ");

								bundle.putString("where", where.toString());
								i.putExtras(bundle);
								setResult(RESULT_OK, i);
								finish();
							}
							
						});

						tr.addView(btn);						//Adiciona o botão ao layout
						// The first row already holds the letter button, so counting starts at 1.
						// A row breaks once col reaches colsPerRow, so with colsPerRow 5 every
						// row shows 5 buttons.
						int col=1; //1ª coluna
						do
						{
							if( col >= colsPerRow)
							{
								tr = new TableRow(ctx);
								m_grelha.addView(tr);//Adiciona uma nova linha na tabela
								col=0;
							}
							int colItemNom = objCursor.getColumnIndex("letra1");
							String letradois = objCursor.getString(colItemNom);
								final Button btnl2 = new Button(ctx);
							btnl2.setText(letradois);
							btnl2.setHeight(cHeight);
							btnl2.setWidth(cWidth);
							if (bigscr)
								btnl2.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
							btnl2.setOnClickListener(new Button.OnClickListener()		//Quando o utilizador clicar no botão
							{
								@Override
								public void onClick(View v)


								{
									String letraRaiz = ((Button)v).getText().toString();
									StringBuilder where = new StringBuilder();
									where.append(" and upper(substr(produtosinventario.descricao,1,2)) like '"+letraRaiz.replace("'", "''")+"%'");
									if(mloc.trim().length() != 0)
										where.append(" and produtosinventario.localizacao='"+mloc.replace("'", "''")+"'");
									if(mgrup.trim().length() != 0)
										where.append(" and produtosinventario.grupo='"+mgrup.replace("'", "''")+"'");
									if(mfam.trim().length() != 0)
										where.append(" and produtosinventario.familia='"+mfam.replace("'", "''")+"'");
									if(msubfam.trim().length() != 0)
										where.append(" and produtosinventario.subfamilia='"+msubfam.replace("'", "''")+"'");
									if(mcodigo.trim().length() != 0)
										where.append(" and produtosinventario.codigo like '%"+mcodigo.replace("'", "''")+"%'");
									if(mdescricao.trim().length() != 0)
										where.append(" and  ( " +
												" produtosinventario.descricao like '%"+mdescricao.replace("'", "''")+"%'"	+	
												" or " +
												" Produtos.DescricaoAgeMar like '%"+mdescricao.replace("'", "''")+"%'" +
												" ) ");
									// With the three-level mode off, picking a two-character
									// prefix ends the selection here. Otherwise a third screen
									// opens, and its result is forwarded by onActivityResult.
									if (MainMod.PesqProTresNiveis==0){ //Modo tradicional das 2 letras
										Intent i = new Intent();
										Bundle bundle = new Bundle();
										bundle.putString("where", where.toString());
										i.putExtras(bundle);
										setResult(RESULT_OK, i);
										finish();
									}else{//Modo 3 letras
										Intent i = frmProdutosAAAZZZ.GetBaseIntentInv(ctx, m_TipoOpcao, marm, mloc, mgrup, mfam, msubfam, mcodigo, mdescricao, letraRaiz);
										startActivityForResult(i,MainMod.FRMPRODUTOSAAAZZZ);
									}
								}
							});
							tr.addView(btnl2);

							col++;

						}while (objCursor.moveToNext());
					}
					objCursor.close();
					objCursor=null;
		 		} 
		 		dbEmpresa.close();
		 		dbEmpresa=null;
		    }
		    catch (Exception e) 
		    {
		    	VibraSounds.Play_Fail(ctx);
		    	new Alert(ctx).ShowInfoAlert("ERRO", e.getMessage(),"OK").show();
		    }
		    finally
		    {
		    	if (objCursor != null) objCursor.close();
		    	if (dbEmpresa != null) dbEmpresa.close();
		    }
	}

}
