/*
 * Runs the screen that records stock transfers out of an origin warehouse, either to sellers or to
 * another warehouse, depending on TipoOpcao. A product code can be typed, read by the hardware
 * scanner, returned by the camera scanner activity, or picked in the description search, and each
 * path ends in butVerProduto's click. That click resolves the code, and VerProduto then loads the
 * product and its description and starts LoadReferenciasLotes, which builds the list of inventory
 * rows with stock still available. The list either launches a lone row at once or is shown so the
 * user can pick one. ValidaProduto_e_Lanca checks the chosen row and records it, and all of these
 * steps share mProduto, mConteudoCodBarras and m_referenciaslotes.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the screen's views and the state carried through the scan, lookup and launch cycle;
 * onCreate binds the views and the async tasks fill the rest.
 */
public class frmTransArmVendScanner extends Activity {
	TextView			tv_cabEstacao;
	TextView			tv_cabSexo;
	TextView			tv_cabReferencia;
	TextView			tv_cabModelo;
	TextView			tv_cabCor;
	TextView			tv_cabTamanho;
	TextView			tv_cabComprimento;
	TextView			tv_DescricaoProduto;
	TextView			tv_Existencia;
	Valor				evalQuantidade;
	EditText			txtProduto;
	ImageButton			butMais;
	ImageButton			butMenos;
	ImageButton 		butPesqProdutos;
	ImageButton			butVerProduto;
	Esel				eselLocalizacaoDest;
	ListView			m_lvwReferencias;
	Context				mctx;
	boolean				bigscr;
	ImageButton			butGravar;
	Utilizador			m_utilizador;
	/**
	 * Origin and destination warehouse codes read from the intent; every inventory lookup on this
	 * screen filters on the origin code.
	 */
	String				m_armori			= "";
	String				m_armdest			= "";
	/**
	 * Column captions for the header; they stay empty until SetCabCaptions has read them from
	 * ParamGeral.
	 */
	String				cabEstacao			= "";
	String				cabSexo				= "";
	String				cabReferencia		= "";
	String				cabModelo			= "";
	String				cabCor				= "";
	String				cabTamanho			= "";
	String				cabComprimento		= "";
	//--------------------------------------
	private LotesReferenciasAdapter	 	m_adapter;
	/**
	 * A value of 1 gives the warehouse-to-seller title and 2 the warehouse-to-warehouse one; it is
	 * also passed to every MainMod transfer call and used as a filter when searching pending
	 * transfers.
	 */
	private int					 		m_TipoOpcao 		  	= 0;
	/**
	 * Candidate inventory rows for the current product; LoadReferenciasLotes replaces it with a
	 * new list, and the adapter holds the same instance, so clearing it and notifying the adapter
	 * empties the list view.
	 */
	ArrayList<Inventario> 		 		m_referenciaslotes;
	cPesqDescricao						m_pesqdescpro;
	/**
	 * Parsed content of the last hardware scan; only the scanner listener assigns it, and it is
	 * set to null when a scan yields an empty product code.
	 */
	private ConteudoCodBarras			mConteudoCodBarras 		= null;
	/**
	 * Product loaded by VerProduto; later steps read its unit multiples, its lot and serial flags
	 * and its block state from here.
	 */
	private Produto						mProduto 				= null;
	private ZebraScanner				mZebraScanner;
	/**
	 * Queue consumed from the front by the product-search button: while it holds codes, each press
	 * feeds the head code to SimulaScanner instead of opening the search screen.
	 */
	private ArrayList<String> 		 	mCodigosTeste;

	/**
	 * Builds the start intent; onCreate reads these four extras back by the same keys, so the keys
	 * must stay in step.
	 */
	public static Intent GetBaseIntent(Context ctx,int TipoOpcao,Utilizador utilizador,String ArmOri,String ArmDest) {
		Intent it=new Intent(ctx,frmTransArmVendScanner.class);
   	 	Bundle param = new Bundle();
   	 	param.putInt("TipoOpcao",TipoOpcao);
   	 	param.putSerializable("Utilizador",utilizador);
   	 	param.putSerializable("ArmOri", ArmOri);
   	 	param.putSerializable("ArmDest", ArmDest);
   	 	it.putExtras(param);
   	 	return it;
	}

	
	/**
	 * ON CREATE
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCodigosTeste = new ArrayList<String>();

		mctx=this;
		// Assumes the activity was started with GetBaseIntent's extras, because the reads below go
		// straight into the bundle.
		Bundle param = getIntent().getExtras();
		m_TipoOpcao=param.getInt("TipoOpcao");
		m_utilizador=((Utilizador)param.getSerializable("Utilizador"));
		m_armori=param.getString("ArmOri");
		m_armdest=param.getString("ArmDest");
		// Chooses between the tablet and phone layouts here, and the row adapter makes the same
		// choice for each row.
		bigscr=Funcoes.IsBigDisplay(this);
		
		if(bigscr) {
			setContentView(R.layout.frmtransfarmvend_scanner_tab);
		} else {
			setContentView(R.layout.frmtransfarmvend_scanner);
		}
		// Any TipoOpcao other than 1 or 2 leaves the default title.
		if(m_TipoOpcao==1) setTitle("Transferências de Armazem para Vendedores");
		else if(m_TipoOpcao==2) setTitle("Transferências entre Armazens");
		
		//-------------------------
		tv_cabEstacao	    	=	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabEstacao);
		tv_cabSexo	    		=	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabSexo);
		tv_cabReferencia    	=	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabReferencia);
		tv_cabModelo	    	=	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabModelo);
		tv_cabCor	    		=	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabCor);
		tv_cabTamanho	    	=	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabTamanho);
		tv_cabComprimento	    =	(TextView)findViewById(R.id.frmtranfarmvend_scanner_cabComprimento);
		evalQuantidade			=	(Valor)findViewById(R.id.frmtranfarmvend_scanner_evalQuantidade);
		txtProduto			 	= 	(EditText)findViewById(R.id.frmtranfarmvend_scanner_txtProduto);
		butMais			 		= 	(ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butMais);
		butMenos			 	= 	(ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butMenos);
		butPesqProdutos 		=	(ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butPesqProd);
		butVerProduto 			=	(ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butVerProduto);
		tv_DescricaoProduto     =	(TextView)findViewById(R.id.frmtranfarmvend_scanner_txtDescricaoProduto);
		m_lvwReferencias=(ListView)findViewById(R.id.frmtranfarmvend_scanner_lvwLotesReferencias);
		eselLocalizacaoDest = (Esel)findViewById(R.id.frmtranfarmvend_scanner_eselLocalizacaoDest);
		m_pesqdescpro       = (cPesqDescricao)findViewById(R.id.frmtranfarmvend_scanner_PesqProDesc);
		//-------------------------------
		m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
			@Override
			public void onClicou(String Codigo) {
				txtProduto.setText(Codigo);
				butVerProduto.performClick();
			}
		});
		//-------------------------------------------
		m_lvwReferencias.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for(Inventario i : m_referenciaslotes) i.Selecionado=0;
				final Inventario inventario=m_referenciaslotes.get(position);
				inventario.Selecionado=1;
				m_adapter.notifyDataSetChanged();
				if(evalQuantidade.getValor()<=0) {
					
					VibraSounds.Play_Fail(mctx);
					Toast.makeText(mctx, "A Quantidade não pode ser Zero!", Toast.LENGTH_SHORT).show();
					inventario.Selecionado=0;
					m_adapter.notifyDataSetChanged();
					return;
				}
				// Existencia here is already net of the quantity launched so far; for example, a
				// stock of 10 with 3 launched leaves 7, so asking for 8 units is refused.
				if (Funcoes.Produto_MultiplosUnidade(mProduto,evalQuantidade.getValor())> inventario.Existencia) {
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente!", "Ok").show();
					inventario.Selecionado=0;
					m_adapter.notifyDataSetChanged();
				} else {

		            AlertDialog.Builder builder = new AlertDialog.Builder(mctx);
		            builder.setTitle("Confirma? ");
		            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	ValidaProduto_e_Lanca(inventario);
		                }
		            });
		            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	inventario.Selecionado=0;
		                	m_adapter.notifyDataSetChanged();
		                    dialog.cancel();
		                }
		            });
		            builder.show();
				}
			}
		});
		//-----------------
		evalQuantidade.setEnabled(false);
		evalQuantidade.setEditOnAlert(true);
		evalQuantidade.setValor(1);
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			@Override
			public void onValorAlert(double valor) {
				// A negative entry is reset to 1; zero is accepted here but is refused later, when
				// a row is picked or launched automatically.
				if(valor<0) {
					evalQuantidade.setValor(1);
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode introduzir quantidades negativas !", "Ok").show();
				}
			}
		});
		//-----------------------------------
		butMais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				evalQuantidade.setValor(evalQuantidade.getValor()+1);
			}
		});
		//-----------------------------------
		butMenos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Decrements only while the value exceeds 1, so whole-number quantities stop at 1.
				if(evalQuantidade.getValor()>1) evalQuantidade.setValor(evalQuantidade.getValor()-1);
			}
		});
		//-----------------------
		butPesqProdutos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A queued test code is replayed as a scan and then dropped from the queue.
				if (mCodigosTeste.size() > 0) {
					mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
					mCodigosTeste.remove(0);
				} else {
					// With no test codes left, opens the product search screen under the
					// FRMLANCAPRODUTOS request code.
					Intent it = frmLancaProdutos.GetBaseIntent(mctx, m_TipoOpcao, m_armori, m_armdest, m_utilizador, "");
					startActivityForResult(it, MainMod.FRMLANCAPRODUTOS);
				}
			}
		});
		// A long press only shows a hint, and it returns false so the press is not reported as
		// consumed.
		butPesqProdutos.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				Toast.makeText(mctx, "Lançar manualmente pesquisando produtos pela descrição!", Toast.LENGTH_LONG).show();
				return false;
			}
		});
		
		// Common entry point for every code source. It clears the previous candidates and strips
		// special characters; an empty result only blanks the description. Otherwise it optionally
		// zero-pads the code, then resolves it asynchronously before calling VerProduto.
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (m_referenciaslotes!=null) {
					m_referenciaslotes.clear();
					 if (m_adapter!=null) m_adapter.notifyDataSetChanged();
				}
				String tmpstr=Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				if(tmpstr.trim().length()==0) {
					tv_DescricaoProduto.setText("");
					return;
				}
				
				// When the company flag is 1, the code goes through Funcoes.Zerar with width 15
				// and is written back, so later reads of the field see the padded value.
				if(MainMod.EMP_ZerarProduto==1) {
					tmpstr=Funcoes.Zerar(tmpstr,15);
					txtProduto.setText(tmpstr);
				}
				//----------------------------------------
		    	ConverteCodigoProduto conv=new ConverteCodigoProduto(mctx, tmpstr, false);
		    	// The converter can return both a code and a quantity; the quantity replaces the
		    	// current one only when the barcode carried it and UsaQuantCodBarras is 1.
		    	conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
					@Override
					public void onTerminou(String CodigoProduto, boolean TemQuantidade, double Quantidade) {
						txtProduto.setText(CodigoProduto);
						if(TemQuantidade && MainMod.UsaQuantCodBarras==1) {
							evalQuantidade.setValor(Quantidade);
						}
						VerProduto(CodigoProduto);
					}
				});
		    	conv.Converte();
			}
		});
		//--------------------------------------------
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener () {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				txtProduto.setText(v.getText());
				butVerProduto.performClick();
				return false;
			}
		});
		//---------------------------
		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(txtProduto.getText().toString().trim().length()==0) {
					Intent it=frmScanner.GetBaseIntent(mctx,"Scan");
					startActivityForResult(it,MainMod.FRMSCANNER);
				}
				return false;
			}
		});


		//----------------------------------------------------
		mZebraScanner=new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
			@Override
			public void ScanReceived(String CodBarras,ArrayList<byte[]> RawData) {
										ConteudoCodBarras ce;
										if(RawData!=null) ce=new ConteudoCodBarras(RawData);
										else ce=new ConteudoCodBarras(CodBarras);
										if(ce.getCodProduto().trim().length()==0) {
											mConteudoCodBarras=null;
										} else {
											mConteudoCodBarras=ce;
											if(evalQuantidade.getValor()==0) evalQuantidade.setValor(1);
											txtProduto.setText(ce.getCodProduto());
											butVerProduto.performClick();
										} 
									}
									});
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired.
		mZebraScanner.RegisterReceiver();
		//------------------------------------
		new SetCabCaptions().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mZebraScanner.UnregisterReceiver();
	}

	/**
	 * ON ACTIVITY RESULT
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only successful camera-scanner results are handled; the barcode is fed into the normal
		// lookup, and any failure while reading it, such as missing extras, is only logged.
		if (resultCode == RESULT_OK) {
			try {
				if(requestCode==MainMod.FRMSCANNER) {
					Bundle extras = intent.getExtras();
					String barcode=extras.getString("barcode");
	 				txtProduto.setText(barcode);
	 				txtProduto.requestFocus();
	    			butVerProduto.performClick();
				}
			} catch (Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}
		}
	}

	
	/**
	 * VER PRODUTO
	 */
	private void VerProduto(String ProdCodigo) {
		// Set when the code was resolved through ProdutosInventario.CodigoBarras; it makes the
		// later lot query match every attribute of that exact inventory row.
		boolean vai6543=false;
		Cursor c1;
		
		mProduto= new Produto();
		mProduto.LoadProduto(mctx,ProdCodigo);
		// A known product whose Movimenta is zero or less is refused and the field is cleared; an
		// unknown code skips this check.
		if(mProduto.Codigo.trim().length()>0) {
			if(mProduto.Movimenta<=0) {
				MainMod.FechaTeclado(mctx,txtProduto);
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("Atenção","Produto bloqueado !", "Ok").show();
				txtProduto.setText("");
				return;
			}
		}
		//------------------------------------------------
		DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
    	dbemp.open();
    	//----------------------------------
		Inventario inventario=new Inventario();
		// Codes with this prefix are looked up by barcode in the origin warehouse. On a match, the
		// row's real product code and all its attributes go into the seed, with the stock net of
		// what is already launched. No match ends the lookup with an alert.
		if(ProdCodigo.startsWith("654321")) {
			c1=dbemp.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By CodigoBarras Desc",
					new String[] { ProdCodigo,m_armori });
			if(c1!=null) {
				if(c1.getCount()>0) {
					// é inventario
					vai6543=true;
					if(c1.moveToNext()) {
						ProdCodigo=c1.getString(c1.getColumnIndex("Codigo"));
						txtProduto.setText(ProdCodigo);						
						inventario.Produto=c1.getString(c1.getColumnIndex("Codigo"));				
						inventario.Cor=c1.getString(c1.getColumnIndex("Cor"));				
						inventario.Estacao=c1.getString(c1.getColumnIndex("Estacao"));				
						inventario.Fornecedor=c1.getString(c1.getColumnIndex("Fornecedor"));				
						inventario.Localizacao=c1.getString(c1.getColumnIndex("Localizacao"));				
						inventario.Lote=c1.getString(c1.getColumnIndex("Lote"));				
						inventario.Modelo=c1.getString(c1.getColumnIndex("Modelo"));				
						inventario.Referencia=c1.getString(c1.getColumnIndex("Referencia"));				
						inventario.Sexo=c1.getString(c1.getColumnIndex("Sexo"));				
						inventario.Tamanho=c1.getString(c1.getColumnIndex("Tamanho"));				
						inventario.Comprimento=c1.getString(c1.getColumnIndex("Comprimento"));				
						// Net stock is the stored Existencia minus MainMod.getQuantidade for this
						// option and these warehouses; a stored 10 with 4 launched gives 6.
						double qtlanc=MainMod.getQuantidade(mctx,m_TipoOpcao,inventario,m_armori,m_armdest,m_utilizador);
						inventario.Existencia=c1.getDouble(c1.getColumnIndex("Existencia"))-qtlanc;
						inventario.NumRegisto=c1.getInt(c1.getColumnIndex("NumRegisto"));
						inventario.SAFT_SerialNumber=c1.getString(c1.getColumnIndex("SAFT_SerialNumber"));
						inventario.UDI=c1.getString(c1.getColumnIndex("UDI"));
											
						c1.close();
						dbemp.close();
					}
					
				} else {
					c1.close();
					dbemp.close();
					MainMod.FechaTeclado(mctx,txtProduto);
					VibraSounds.Play_Fail(mctx);
					Alert alerta=new Alert(mctx);
					// ProdutoValido picks the message: a valid product has no stock in this
					// warehouse, otherwise the product does not exist.
					if(MainMod.ProdutoValido(mctx,txtProduto.getText().toString())) {
						alerta.ShowInfoAlert("Atenção", "Produto sem histórico/existência para o armazém selecionado !", "Ok").show();
					} else 
						alerta.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
					// resetar codigo
					txtProduto.setText("");
					return;
				}
			}
		} else {
			// For an ordinary code only Produto is set, so LoadReferenciasLotes adds no attribute
			// filters from the seed.
			inventario.Produto=ProdCodigo;
		}
		//--------------------------------
		c1=dbemp.Database().rawQuery("Select ProdutosInventario.Quantidade,ProdutosInventario.Descricao,ProdutosInventario.TipoProduto, Produtos.UnidadeVenda from ProdutosInventario inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=?",
			new String[] { ProdCodigo,m_armori });
		if (c1.moveToNext()) {
			String tmpdesc=c1.getString(c1.getColumnIndex("Descricao"));
			String unidven=c1.getString(c1.getColumnIndex("UnidadeVenda"));
			StringBuilder sb=new StringBuilder();
			sb.append(tmpdesc);
			// The sale unit is added in brackets when it is not blank, so "Camisa" with unit "CX"
			// shows as "Camisa [CX]".
			if(unidven.trim().length()>0) { 
				sb.append( " [" + unidven + "]");
			}
			tv_DescricaoProduto.setText(sb.toString());
			//--------------------
			c1.close();
			dbemp.close();
			// The lot task only starts after the description query succeeded.
			new LoadReferenciasLotes(vai6543).execute(new Inventario[] { inventario });						
			MainMod.FechaTeclado(mctx,txtProduto);
			//-----------------------------------
		} else {
			Alert alerta=new Alert(mctx);
			VibraSounds.Play_Fail(mctx);
			MainMod.FechaTeclado(mctx,txtProduto);
			if(MainMod.ProdutoValido(mctx,txtProduto.getText().toString())) {
				alerta.ShowInfoAlert("Atenção", "Produto sem histórico/existência para o armazém selecionado !", "Ok").show();
			} else 
				alerta.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
			// resetar codigo
			txtProduto.setText("");
			c1.close();
			dbemp.close();
		}
	}


	/**
	 * VALIDA PRODUTO E LANÇA
	 */
	private void ValidaProduto_e_Lanca(Inventario inventario) {
		String ProdCodigo=inventario.Produto;
		// Destination location currently chosen in the selector, which CarregaLocalizacoesDest
		// fills.
		String LocalizacaoDest=eselLocalizacaoDest.GetChave();
		DB_Empresa dbemp;
		Cursor c;
		//---------------------------------------------------------------
		// resto das validações e lançamento
		dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		dbemp.open();
		boolean haveserie=false;
		// Serial control only applies to scanned content with a product code. A medical device
		// that may not repeat serials needs serial control when its SAFT_SerialNumber equals
		// NOLANCA, ignoring case. Any other product needs it when a freshly loaded copy has
		// ControloMVO set to 1.
		if(mConteudoCodBarras!=null) { //controla numero de serie ou medicamentos
			if(mConteudoCodBarras.getCodProduto().trim().length()>0) {
				if(mProduto.DispositivoMedic==1 && mProduto.DispositivoMedicRepeteSerie==0) {
					//----------------------------
					if(mProduto.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) haveserie=true;
					//----------------
				} else {
					Produto produto=new Produto();
					produto.LoadProduto(mctx,ProdCodigo);
					if(produto.ControloMVO==1) haveserie=true;
				}
				//-----------------------------
				if(haveserie==true) {
					// A serial already stored for this warehouse, product and lot stops the
					// launch.
					c=dbemp.Database().rawQuery("Select NumRegisto from  SacoNumSerie Where Armazem=? and Produto=? and Lote=? and NumSerie=?",new String[] { 
						m_armori,	
						ProdCodigo,
						mConteudoCodBarras.getLote(),
						mConteudoCodBarras.getNumSerie()
					});
					if(c.moveToNext()) {
						c.close();
						dbemp.close();
						new Alert(mctx).ShowInfoAlert("Validação de números de série", "Já efectuou recolha desse número de série!", "Ok");
						return;
					}
					c.close();
				}
			}
		}
		//-----------------------------------------------
		boolean pode=false;
		c=dbemp.Database().rawQuery("Select Descricao from ProdutosInventario Where Codigo=? and Armazem=?",new String[] { ProdCodigo,m_armori });
		if(c.getCount()>0) pode=true; else pode=false;
		c.close();
		//--------------------------------------------------------------
		// verificar se tem ja transações com outra localizacao
		//--------------------------------------------------------------
		c=dbemp.Database().rawQuery("Select LocalizacaoDestino,Localizacoes.descricao as locdesc from TransferenciasArmazens "+
									"inner join Localizacoes on TransferenciasArmazens.Localizacaodestino=Localizacoes.Codigo "+
									"Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?",new String[] {
				""+m_TipoOpcao,inventario.Produto,m_armori,m_armdest,m_utilizador.Vendedor,inventario.Localizacao,inventario.Lote,inventario.Estacao,inventario.Sexo,inventario.Referencia,inventario.Modelo,inventario.Cor,inventario.Tamanho,inventario.Comprimento,inventario.Fornecedor
		});
		if(c.moveToFirst()==true) {
			String LocalDest=c.getString(c.getColumnIndex("LocalizacaoDestino"));
			String locddesc=c.getString(c.getColumnIndex("locdesc"));
			// Only the first matching row is compared. A different destination blocks the launch
			// until the pending transfers are sent, while the same destination lets the launch go
			// on.
			if(LocalizacaoDest.equals(LocalDest)==false) {
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("Atenção", "Tem Transferências por enviar para este produto e outra localização("+locddesc+")\nEnvie primeiro antes de efectuar este lançamento para a nova localização!", "Ok").show();
				c.close();
				dbemp.close();
				txtProduto.setText("");
				if(m_referenciaslotes!=null) m_referenciaslotes.clear();
				if(m_adapter!=null) m_adapter.notifyDataSetChanged();
				txtProduto.requestFocus();
				MainMod.FechaTeclado(mctx,txtProduto);
				return;
			}
		}
		c.close();
		//---------------------------------------------------------------
		if(haveserie==true) { 
			ContentValues values=new ContentValues();
			values.put("Armazem", m_armori);
			values.put("Produto", inventario.Produto);
			values.put("Lote", mConteudoCodBarras.getLote());
			values.put("NumSerie", mConteudoCodBarras.getNumSerie());
			dbemp.Database().insert("SacoNumSerie", null, values);
		}
		//-------------------------------------------------------------------------------------
		dbemp.close();
		// Quantity to record, converted to the product's unit multiples.
		double qlan=Funcoes.Produto_MultiplosUnidade(mProduto,evalQuantidade.getValor());
				
		if(pode==true) {
			// PodeMeterIva must allow the row's VAT rate for this warehouse pair; its alert tells
			// of a limit of 4 distinct rates per transfer.
			if(MainMod.PodeMeterIva(mctx,m_TipoOpcao,m_armori,m_armdest,inventario.IvaTabVenda)==true) {
				MainMod.ActualizaRegistoTransferencias(mctx,m_TipoOpcao,inventario,qlan,m_utilizador,m_armori,m_armdest,LocalizacaoDest,mProduto,mConteudoCodBarras);
				Toast.makeText(mctx, "Registo efectuado com sucesso!", Toast.LENGTH_SHORT).show();
			} else { 
				VibraSounds.Play_Fail(mctx); 
				new Alert(mctx).ShowInfoAlert("Atenção", "Chegou ao limite de 4 ivas diferentes na transferência para estes armazéns origem/destino.\nEncerre a transferência para continuar.", "Ok").show();
			}
			// Both the success and the VAT-refusal paths reset the quantity to 1, empty the field
			// and the list, and return focus to the code field.
			evalQuantidade.setValor(1);
			txtProduto.setText("");
			if (m_referenciaslotes!=null) m_referenciaslotes.clear();
			if (m_adapter!=null) m_adapter.notifyDataSetChanged();
			txtProduto.requestFocus();
			MainMod.FechaTeclado(mctx,txtProduto);
		} else {
			VibraSounds.Play_Fail(mctx);
			Alert alerta=new Alert(mctx);
			if(MainMod.ProdutoValido(mctx,txtProduto.getText().toString())) {
				alerta.ShowInfoAlert("Atenção", "Produto sem histórico/existência para o armazém selecionado !", "Ok").show();
			} else 
				alerta.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
			txtProduto.setText("");
		}
	}


	/**
	 * LOTES REFERENCIAS ADAPTER
	 */
	public class LotesReferenciasAdapter extends BaseAdapter {
		private ArrayList<Inventario> elements ;
	    private Context context;

	    public LotesReferenciasAdapter(Context c, ArrayList<Inventario>plementos) {
	    	elements = plementos;
	    	context=c;
	    }

	    public int getCount() {
	    	return elements.size();
	    }

	    public Object getItem(int arg0) {
	    	return elements.get(arg0);
	    }

	    public void Remove(int position) {
	    	notifyDataSetChanged();
	    }

	    public long getItemId(int position) {
	    	return position;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Recycled rows are reused as they are, so every row text and the radio listener are
	    	// set again on each call.
	    	final Inventario inventario=elements.get(position);
	    	View row;
	        row = convertView;
	        if (row == null){
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if(bigscr) {
	            	row = inflater.inflate(R.layout.frmtransarmvendscanner_row_tab, null);
	            } else {
	            	row = inflater.inflate(R.layout.frmtransfarmvend_scanner_row, null);
	            }
	        }
	        RadioButton radioSelect=(RadioButton)row.findViewById(R.id.frmtranfarmvend_scanner_row_radioSelect);
	        radioSelect.setTag(inventario);
	        radioSelect.setOnClickListener(new RadioButton.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioButton rb =(RadioButton)v;
				}
			});

	        // The listener is attached before setChecked, so binding a row marked as selected also
	        // runs it and clears the mark on every row with a different NumRegisto.
	        radioSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean checked) {
						final Inventario MyInventario=(Inventario) b.getTag();
						if(checked==true) {
							MyInventario.Selecionado=1;
							boolean renova=false;
							for(Inventario i : elements) {
								// Selection is single by NumRegisto: rows sharing the picked
								// NumRegisto are all marked and every other marked row is cleared.
								if(i.NumRegisto!=MyInventario.NumRegisto) {
									if(i.Selecionado==1) {
										i.Selecionado=0;
										renova=true;
									}
								} else {
									i.Selecionado=1;
									MyInventario.Selecionado=1;
								}
							}
							// Refreshes only when another row was actually unmarked, so redrawing
							// the already consistent rows does not trigger another refresh.
							if(renova==true)  notifyDataSetChanged();
						}
					}
			});
	        radioSelect.setChecked(inventario.Selecionado==1);
	        //----------------
	        TextView tv_row_Localizacao 	= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Localizacao);
	        TextView tv_row_Lote 			= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Lote);
	    	TextView tv_row_Estacao 		= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Estacao);
	    	TextView tv_row_Sexo 			= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Sexo);
	    	TextView tv_row_Referencia 		= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Referencia);
	    	TextView tv_row_Modelo 			= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Modelo);
	    	TextView tv_row_Cor 			= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Cor);
	    	TextView tv_row_Tamanho 		= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Tamanho);
	    	TextView tv_row_Comprimento 	= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Comprimento);
	    	TextView tv_row_Fornecedor 		= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Fornecedor);
	    	TextView tv_row_Existencia 		= (TextView)row.findViewById(R.id.frmtranfarmvend_scanner_row_Existencia);
            //---------------------------------------------------------------------
            tv_row_Localizacao.setText(inventario.Localizacao);
            tv_row_Lote.setText(inventario.Lote);
        	tv_row_Estacao.setText(inventario.Estacao);
        	tv_row_Sexo.setText(inventario.Sexo);
        	tv_row_Referencia.setText(inventario.Referencia);
        	tv_row_Modelo.setText(inventario.Modelo);
        	tv_row_Cor.setText(inventario.Cor);
        	tv_row_Tamanho.setText(inventario.Tamanho);
        	tv_row_Comprimento.setText(inventario.Comprimento);
        	tv_row_Fornecedor.setText(inventario.Fornecedor);
            //---------------------------------------
            tv_row_Existencia.setText(Funcoes.FDNum(inventario.Existencia,MainMod.Config_CasaDecQuant));
            // For a row with a lot, the season, gender, reference and model cells show the lot's
            // validity and manufacture dates with their labels instead.
            if(inventario.Lote.trim().length()>0) {
            	Lote lote=new Lote();
            	lote.LoadLote(mctx,inventario.Lote,inventario.Produto);
            	tv_row_Estacao.setText(" Val.:");
            	tv_row_Estacao.setGravity(Gravity.RIGHT);
            	tv_row_Sexo.setText(Funcoes.gData(lote.DataValidade));
            	tv_row_Referencia.setText("Fab.:");
            	tv_row_Referencia.setGravity(Gravity.RIGHT);
            	tv_row_Modelo.setText(Funcoes.gData(lote.DataFabrico));
            }
            return row;
	    }
	}
	//---------------------------------------------
	private class LoadReferenciasLotes extends AsyncTask<Inventario,Void,Void> {
		private final ProgressDialog dialog = new ProgressDialog(frmTransArmVendScanner.this);
		/**
		 * True when the seed came from a barcode lookup, so every attribute must match exactly.
		 */
		boolean m_is654321=false;

		public LoadReferenciasLotes(boolean is654321) {
			this.m_is654321=is654321;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Lotes e Referências");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Inventario... params) {
			// Runs before the query, so the scan content is prepared with the product's
			// medical-device and lot flags before the serial filter below reads it.
			MainMod.SetLoteNS_CodBarras(mConteudoCodBarras,mProduto.DispositivoMedic,mProduto.Lotes);
			Inventario inventario=params[0];
			DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			dbemp.open();
			StringBuilder sql = new StringBuilder(  "Select NumRegisto,TipoProduto,Codigo, Estacao,Sexo,Modelo,Comprimento,Tamanho,Cor,Referencia,Fornecedor,Lote,Localizacao,Existencia, SAFT_SerialNumber, UDI from ProdutosInventario "+
													"Where Codigo=? and Armazem=? "
												);
			ArrayList<Object> varr=new ArrayList<Object>();
			varr.add(inventario.Produto);
			varr.add(m_armori);
			//----------------
			if(m_is654321==true) {
				sql.append(  " and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?");
				varr.add(inventario.Lote);
				varr.add(inventario.Estacao);
				varr.add(inventario.Sexo);
				varr.add(inventario.Referencia);
				varr.add(inventario.Modelo);
				varr.add(inventario.Cor);
				varr.add(inventario.Tamanho);
				varr.add(inventario.Comprimento);
				varr.add(inventario.Fornecedor);
			} else {
				// In the normal path each attribute filter is added only when the seed has a
				// non-empty value, so an empty seed lists every row of the product in the origin
				// warehouse.
				if(inventario.Lote!=null && inventario.Lote.length()>0) {
					sql.append("and Lote=?");
					varr.add(inventario.Lote);
				}
				if(inventario.Estacao!=null && inventario.Estacao.length()>0) {
					sql.append(" and Estacao=? ");
					varr.add(inventario.Estacao);
				}
				if(inventario.Sexo!=null && inventario.Sexo.length()>0) {
					sql.append(" and Sexo=? ");
					varr.add(inventario.Sexo);
				}
				if(inventario.Referencia!=null && inventario.Referencia.length()>0) {
					sql.append(" and Referencia=? ");
					varr.add(inventario.Referencia);
				}
				if(inventario.Modelo!=null && inventario.Modelo.length()>0) {
					sql.append(" and Modelo=? ");
					varr.add(inventario.Modelo);
				}
				if(inventario.Cor!=null && inventario.Cor.length()>0) {
					sql.append(" and Cor=? ");
					varr.add(inventario.Cor);
				}
				if(inventario.Tamanho!=null && inventario.Tamanho.length()>0) {
					sql.append(" and Tamanho=? ");
					varr.add(inventario.Tamanho);
				}
				if(inventario.Comprimento!=null && inventario.Comprimento.length()>0) {
					sql.append(" and Comprimento=? ");
					varr.add(inventario.Comprimento);
				}
				if(inventario.Fornecedor!=null && inventario.Fornecedor.length()>0) {
					sql.append(" and Fornecedor=? ");
					varr.add(inventario.Fornecedor);
				}
			}
		
			//--------------------
			if(mConteudoCodBarras!=null) {
				// Rows are narrowed to the scanned serial only when the scan carries one and the
				// product's SAFT_SerialNumber equals NOLANCA, ignoring case.
				if(mConteudoCodBarras.getNumSerie().trim().length()>0) {
					if(mProduto.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) {
						sql.append(" and SAFT_SerialNumber=? ");
						varr.add(mConteudoCodBarras.getNumSerie());
					}
				}
			}
			//--------------------------------------
			String[] arglist = Arrays.copyOf(varr.toArray(),varr.toArray().length, String[].class);
			sql.append( "order by Localizacao,Lote,Estacao,Sexo,Referencia,Modelo,Cor,Tamanho,Comprimento,Fornecedor");
			m_referenciaslotes=new ArrayList<Inventario>();
			Cursor c1=dbemp.Database().rawQuery(sql.toString(),arglist);
			if(c1!=null) {
				if(c1.getCount()>0) {
					while(c1.moveToNext()) {
						Inventario inv=new Inventario();
						inv.Produto=					c1.getString(c1.getColumnIndex("Codigo"));		
						inv.Cor=						c1.getString(c1.getColumnIndex("Cor"));			
						inv.Estacao=					c1.getString(c1.getColumnIndex("Estacao"));	
						inv.Fornecedor=					c1.getString(c1.getColumnIndex("Fornecedor"));	
						inv.Localizacao=				c1.getString(c1.getColumnIndex("Localizacao"));
						inv.Lote=						c1.getString(c1.getColumnIndex("Lote"));		
						inv.Modelo=						c1.getString(c1.getColumnIndex("Modelo"));		
						inv.Referencia=					c1.getString(c1.getColumnIndex("Referencia"));	
						inv.Sexo=						c1.getString(c1.getColumnIndex("Sexo"));		
						inv.Tamanho=					c1.getString(c1.getColumnIndex("Tamanho"));	
						inv.Comprimento=				c1.getString(c1.getColumnIndex("Comprimento"));
						// Net stock subtracts everything already launched from this warehouse for
						// this row; a stock of 5 with 2 launched gives 3.
						double qtlanc=MainMod.getQuantidadeTotalLancada(mctx,inv,m_armori);
						inv.Existencia=					c1.getDouble(c1.getColumnIndex("Existencia"))-qtlanc;
						inv.NumRegisto=					c1.getInt(c1.getColumnIndex("NumRegisto"));
						inv.SAFT_SerialNumber=			c1.getString(c1.getColumnIndex("SAFT_SerialNumber"));
						inv.UDI=						c1.getString(c1.getColumnIndex("UDI"));
						//----------
						if(inv.Existencia > 0) {
							m_referenciaslotes.add(inv);
						} else {
							// é artigo sem lote
							if(inv.Lote.trim().length()==0 && MainMod.TransferenciasSemExist==1) {
								m_referenciaslotes.add(inv);
							}
						}
					}
				}
				c1.close();
			}
			dbemp.close();
			return null;
		}
		
		@Override
		protected	void onPostExecute(Void ret) {
			super.onPostExecute(ret);
						
			if(mConteudoCodBarras!=null) {
				// aqui, se tiver localizacao default, filtra-a
				if(MainMod.Conf_LocalizacaoDef.trim().length()>0) {
					if(m_referenciaslotes.size()>0) {
						for(int n=m_referenciaslotes.size()-1;n>=0;n--) {
							if(m_referenciaslotes.get(n).Localizacao.equals(MainMod.Conf_LocalizacaoDef)==false) {
								m_referenciaslotes.remove(n);
							} 
						}
					}
				}
				// aqui se tiver lote no codigo de barras, retira as linhas com outro lote
				if(mConteudoCodBarras.getLote().trim().length()>0) {
					for(int n=m_referenciaslotes.size()-1;n>=0;n--) {
						if(m_referenciaslotes.get(n).Lote.trim().length()>0) {
							if(m_referenciaslotes.get(n).Lote.equals(mConteudoCodBarras.getLote())==false) {
								m_referenciaslotes.remove(n);
							} 
						}
					}
				}
			}
			// -------------------				
			if(m_referenciaslotes.size()==0) {
				dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alerta=new Alert(mctx);
				if(MainMod.ProdutoValido(mctx,txtProduto.getText().toString())) {
					alerta.ShowInfoAlert("Atenção", "Produto sem histórico/existência para o armazém selecionado !", "Ok").show();
				} else 
					alerta.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
				txtProduto.setText("");
				txtProduto.requestFocus();
			} else {
				boolean direct=false;
				boolean vaibora=false;
				Inventario inventario=m_referenciaslotes.get(0);
				//------------------------------------------------------------------------
				if(m_referenciaslotes.size()==1) {
					direct=true;
					if(evalQuantidade.getValor()<=0) {
						vaibora=true;
						direct=false;
						VibraSounds.Play_Fail(mctx);
						new Alert(mctx).ShowInfoAlert("Atenção", "A Quantidade não pode ser Zero!!", "Ok").show();
					}
					
					if(Funcoes.Produto_MultiplosUnidade(mProduto,evalQuantidade.getValor())>inventario.Existencia) {
						vaibora=true;
						direct=false;
						if(MainMod.TransferenciasSemExist==0) {
							VibraSounds.Play_Fail(mctx);
							new Alert(mctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente\n(Existência:"+inventario.Existencia+ ") !", "Ok").show();
						} else {
							vaibora=true;
							dialog.dismiss();
							Alert alert=new Alert(mctx);
							alert.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context context,int indbut, String titulo,String mensagem, String nomebotao) {
									if(indbut==1) ValidaProduto_e_Lanca(m_referenciaslotes.get(0));
									else {
										txtProduto.setText("");
									}
								}
							});
							alert.Show2ButtonAlert("Registo sem existência", "Pretende continuar?", "Sim", "Não");
							return;
						}
					} 
				}
				//---------------------
				if(direct==true) {
					// LancaProd_UmLote_Auto decides whether the lone row is launched straight away
					// or shown for a tap.
					if(Funcoes.LancaProd_UmLote_Auto(mConteudoCodBarras,txtProduto.getText().toString())==true) {
							ValidaProduto_e_Lanca(inventario);
					} else {
						m_adapter=new LotesReferenciasAdapter(mctx,m_referenciaslotes);
						m_lvwReferencias.setAdapter(m_adapter);
					}
				} else if(vaibora==false) {
					m_adapter=new LotesReferenciasAdapter(mctx,m_referenciaslotes);
					m_lvwReferencias.setAdapter(m_adapter);
				} else txtProduto.setText("");
				
				dialog.dismiss();
			}
		}
	}

	
	//-------------------------------------------------------
	private class SetCabCaptions extends AsyncTask<Void,Void,Void> {
		private final ProgressDialog dialog = new ProgressDialog(frmTransArmVendScanner.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			dbemp.open();
			Cursor c=dbemp.Database().rawQuery("Select * from ParamGeral ",null);
			if(c!=null && c.getCount()>0) {
				if(c.moveToFirst()) {
					cabEstacao=c.getString(c.getColumnIndex("NomeEstacao"));
					cabSexo=c.getString(c.getColumnIndex("NomeSexo"));
					cabReferencia=c.getString(c.getColumnIndex("NomeReferencia"));
					cabModelo=c.getString(c.getColumnIndex("NomeModelo"));
					cabCor=c.getString(c.getColumnIndex("NomeCor"));
					cabTamanho=c.getString(c.getColumnIndex("NomeTamanho"));
					cabComprimento=c.getString(c.getColumnIndex("NomeComprimento"));
				}
			}
			c.close();
			dbemp.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void ret) {
			super.onPostExecute(ret);
			tv_cabEstacao.setText(cabEstacao);
			tv_cabSexo.setText(cabSexo);
			tv_cabReferencia.setText(cabReferencia);
			tv_cabModelo.setText(cabModelo);
			tv_cabCor.setText(cabCor);
			tv_cabTamanho.setText(cabTamanho);
			tv_cabComprimento.setText(cabComprimento);
			dialog.dismiss();
			//----------------------------------------------
			new CarregaLocalizacoesDest().execute();
		}
	}
	//----------------------------------------------
	//----------------------------------------------
	private class CarregaLocalizacoesDest extends AsyncTask<Void,Void,String> {
		private final ProgressDialog dialog = new ProgressDialog(frmTransArmVendScanner.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Localizações!");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			dbemp.open();
			Cursor c1;
		    String elementos="";
		    
    		c1=dbemp.Database().rawQuery("Select * from Localizacoes  Order By Descricao",null);
    		if(c1!=null) {
    			while(c1.moveToNext()) {
    				elementos+=c1.getString(c1.getColumnIndex("Codigo"))+ 
    						   MainMod.Esel_SepField +
    						   c1.getString(c1.getColumnIndex("Descricao"))+
    						   MainMod.Esel_SepReg;
    			}
    			c1.close();
    		}
    		
			dbemp.close();
			return elementos;
		}
		
		@Override
		protected void onPostExecute(String elementos) {
			super.onPostExecute(elementos);
			eselLocalizacaoDest.SetLista(elementos, MainMod.Esel_SepField , MainMod.Esel_SepReg);
			Funcoes.GetSettings_String(mctx,"LocalizacaoDest");
			if(MainMod.Conf_LocalizacaoDef.trim().length()>0) eselLocalizacaoDest.SetChave(MainMod.Conf_LocalizacaoDef);
			dialog.dismiss();
		}
	}
}
