/*
 * Lets a user check, line by line, the goods of an open warehouse transfer, identified by an
 * origin warehouse and a grouping code, and then sends the result to a SOAP service. At start,
 * CheckTransferenciaInDB makes sure the local TransferenciasAbertas table exists and may import
 * data through the service. LoadDados then fills mRecsBase with the unchecked lines and
 * mRecsConferidos with the checked ones, and AcertaConferidos_Conferir derives mRecsConferir, the
 * quantities still pending, from the two. A product that is typed, picked or scanned goes through
 * ValidaProduto and then the ValidaLancaProduto_1 to _5 chain, where enquadraProNaTransf matches
 * it to a pending line before LancaProduto stores it as a checked row. EnvioTransferencia writes
 * the remaining quantities back, copies the rows into a separate database file and uploads it,
 * while a timer keeps a process lock alive and doFinishWork releases the lock and closes the
 * screen.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmConferenciaTransfArm_2_Ins extends Activity
{
	private static int mnuEliConf = Menu.FIRST + 0;
	private Context mctx;
	/**
	 * True on large displays; it selects the tablet variants of both the screen layout and the row
	 * layouts.
	 */
	private boolean bigscr;

	private TextView tvTitle; 
	private Button butShow_Pag0; 
	private Button butShow_Pag1;
	
	private TextView tvArmOri;
	
	private LinearLayout loSerialNumber;
	private EditText txtSerialNumber;
	
	private LinearLayout loLote;
	private Esel eselLote;
	private EditText txtProduto;
	private TextView tvDescProduto;
	private ImageButton butPesqProduto;
	private ImageButton butPesqLote;
	private Valor evalQuant;
	private ImageButton butMenos;
	private ImageButton butMais;
	private ImageButton butVerProduto;
	private Esel eselLocalizacao;	
	private ImageButton butLancar;
	private Button butTerminar;
	private Esel eselArmazemDestino;
		
	private ListView lvwProdutosConferir;
	private ListView lvwProdutosConferidos;
	private EToggleButton chkLancaScanner;
	
	/**
	 * Header values copied from the first unchecked row in LoadDados and written into each row
	 * that LancaProduto inserts.
	 */
	private String mTipo = "";
	private String mAno = "";
	private String mUtilizador = "";
	
	/**
	 * Origin warehouse and grouping code from the launching intent; together they select the
	 * transfer rows in the transfer queries of this screen.
	 */
	private String mArmOri = "";
	private String mAgrupamento = "";
	private String mObsGeral = "";
	
	private ViewFlipper vFlip;
	
	/**
	 * 0 while the entry page is shown and 1 on the list page; the scanner listener drops scans
	 * while this is 1.
	 */
	private int mActivePage = 0;
	
	/**
	 * Distinct destination warehouses of the transfer in code order; after a launch, LancaProduto
	 * walks this list to move to the next destination once the current one has nothing pending.
	 */
	private ArrayList<String> mArmazensConferir;
	
	private ArrayList<CMovProdutoConferencia> mRecsBase; // Conferencia original
	private ArrayList<CMovProdutoConferencia> mRecsConferir; // Por conferir
	/**
	 * Clones of mRecsConferir filtered to the selected destination warehouse and rebuilt by
	 * setAdapters; the pending adapter and the long-click handler index this list by position.
	 */
	private ArrayList<CMovProdutoConferencia> mRecsConferirView; // Por conferir
	
	private ArrayList<CMovProdutoConferencia> mRecsConferidos; // Conferidos
	/**
	 * Clones of mRecsConferidos filtered to the selected destination; the context-menu delete
	 * reads the Identifica of a row from this list by position.
	 */
	private ArrayList<CMovProdutoConferencia> mRecsConferidosView; // Conferidos
	
	/**
	 * Line being composed for the next launch: ValidaProduto replaces it, the ValidaLancaProduto
	 * chain fills destination, lot, quantity and location, and LancaProduto inserts it and keeps
	 * the same object in mRecsConferidos.
	 */
	private CMovProdutoConferencia mRecGravar;
	
	private ProdutosConferirAdapter mProdutosConferirAdapter = null;
	private ProdutosConferidosAdapter mProdutosConferidosAdapter = null; 

	/**
	 * Lot or variant choices for the current product, rebuilt by ValidaProduto; its first entry is
	 * a blank one.
	 */
	private ArrayList<CLotesReferencias> mLotesReferencias;	
	private Produto mPro;
	
	/**
	 * Result of the code-cut check made in the butVerProduto handler; ValidaProduto reads it, so
	 * it must be set before that task runs, which that handler ensures.
	 */
	private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
	
	/**
	 * Text of the location picker's list in the field and record separator format that Esel takes;
	 * LoadDados fills it.
	 */
	private StringBuilder mListaLoc = new StringBuilder(); 
	
	/**
	 * Keep-alive timer for the process lock; doFinishWork cancels it.
	 */
	Timer tmrCheckSrv;
	
	/**
	 * When true, the next successful LoadDados closes the soft keyboard once and clears the flag;
	 * the list-page button sets it again.
	 */
	private boolean mEscondeTeclado = true;
	/**
	 * Gate for scanner input: false until the first load ends and while a save or delete task
	 * runs.
	 */
	private boolean mAllowRead = false;
	
	/**
	 * Set while the product search screen is open, so onPause does not close this screen and
	 * release the lock.
	 */
	private boolean mOnPesqProdutos = false;
	
   private String mCodigoTeste = "";
	/**
	 * Product code as entered before ConverteCodigoProduto rewrites it; ValidaProduto uses it for
	 * a barcode lookup in inventory when it starts with the prefix tested there.
	 */
	private String mProdutoLido = "";
	/**
	 * Lock key sent with type TRA to the lock services; it equals the grouping code, so the origin
	 * warehouse is not part of the key.
	 */
	private String mChaveProcesso = "";
	
   /**
    * Parsed content of the last scan; null for typed or picked codes, and reset to null after each
    * save or delete.
    */
   private ConteudoCodBarras mConteudoCodBarras;
   
   private ZebraScanner mZebraScanner;
   
	/**
	 * Builds the intent this screen needs; onCreate reads ArmOri and Agrupamento from its extras
	 * and expects the extras bundle to exist.
	 */
	public static Intent GetBaseIntent(Context ctx, String pArmOri, String pAgrupamento)
   {
		Intent it = new Intent(ctx, frmConferenciaTransfArm_2_Ins.class);
      Bundle bun = new Bundle();
      bun.putString("ArmOri", pArmOri);
      bun.putString("Agrupamento", pAgrupamento);
      it.putExtras(bun);
      return it;
	}	

	@Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       mctx = this;
       
       bigscr = Funcoes.IsBigDisplay(this);
		
		// Full screen without a title bar; requestWindowFeature has to run before setContentView,
		// which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		if (bigscr)
			setContentView(R.layout.frmconferenciatransfarm_2_ins_tab);
		else
			setContentView(R.layout.frmconferenciatransfarm_2_ins);

		// The extras bundle must be present; a missing key leaves the matching field empty.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("ArmOri"))
			mArmOri = extras.getString("ArmOri");
		if (extras.containsKey("Agrupamento"))
			mAgrupamento = extras.getString("Agrupamento");

		mChaveProcesso = mAgrupamento;
		
		// Invoca ciclicamente para manter o lock do processo
	   tmrCheckSrv = new Timer(true);
	   // java.util.Timer runs the task on its own daemon thread: the first check-in comes after
	   // 100 ms and then one every 5000 ms until doFinishWork cancels the timer.
	   tmrCheckSrv.schedule(
	   	new TimerTask(){
	            @Override
	            public void run() {
	        			TimerExec();
	            }
	        }, 100, 5000);		
		
		// Gestor de páginas
		vFlip = (ViewFlipper)findViewById(R.id.vFlipper);
		vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
		vFlip.setInAnimation(mctx, android.R.anim.fade_in);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		setTvTitle();
		
		butShow_Pag0 = (Button)findViewById(R.id.butShow_Pag0);
		butShow_Pag0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
         {
				// Returning to the entry page also closes the keyboard on whichever input holds
				// focus.
				mActivePage = 0;
				setTvTitle();
				butShow_Pag1.setVisibility(View.VISIBLE);
				butShow_Pag0.setVisibility(View.GONE);
				vFlip.showPrevious();
				if (txtProduto.hasFocus())
					MainMod.FechaTeclado(mctx, txtProduto);
				else if (evalQuant.hasFocus())
					MainMod.FechaTeclado(mctx, evalQuant);
         }
		});
		
		butShow_Pag1 = (Button)findViewById(R.id.butShow_Pag1);
		butShow_Pag1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
         {
				// Opening the list page sets mEscondeTeclado, so the next successful load closes
				// the keyboard again.
				mActivePage = 1;
				setTvTitle();
				butShow_Pag0.setVisibility(View.VISIBLE);
				butShow_Pag1.setVisibility(View.GONE);
				vFlip.showNext();
				mEscondeTeclado = true;
         }
		});
		
		evalQuant = (Valor) findViewById(R.id.evalQuant);
		// The quantity starts at 1; LimpaCtrls(true) restores it after each launch or delete.
		evalQuant.setValor(1);
		
		txtProduto = (EditText)findViewById(R.id.txtProduto);
		txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
         {
				// Focusing the product field discards the line in progress (a new mRecGravar, lot
				// and serial panels hidden) but keeps the quantity, because LimpaCtrls gets false.
				if (hasFocus)
					LimpaCtrls(false);				
         }
		});
		
		txtSerialNumber = (EditText)findViewById(R.id.txtSerialNumber);
		txtSerialNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
         {
				// Selecting all the text on focus lets a newly typed serial replace the old one.
				txtSerialNumber.selectAll();				
         }
		});		
		
		butMais = (ImageButton)findViewById(R.id.butMais);
		butMais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With mCodigoTeste empty, as set here, the button only adds 1 to the quantity; a
				// non-empty value would instead look that code up through butVerProduto.
				if (mCodigoTeste.trim().length() > 0)
          {
					txtProduto.setText(mCodigoTeste);
					butVerProduto.performClick();
          }
				else
				{
					evalQuant.setValor(evalQuant.getValor()+1);
				}				
         }
		});
		
		butMenos = (ImageButton)findViewById(R.id.butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This button never takes the quantity below zero: 0.5 becomes -0.5 and is clamped
				// to 0.
				double quant = evalQuant.getValor()-1;
				if (quant < 0)
					quant = 0;
				evalQuant.setValor(quant);
         }
		});		
		
		butVerProduto = (ImageButton)findViewById(R.id.butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mProdutoLido = ""; //Apura se leu uma etiqueta para efetuar o lancamento do produto. (Etiquetas de inventário quando tem um mesmo produto em Localizações diferentes)

				// The code is stripped of special characters first, and an empty result does
				// nothing.
				String codprod = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				if (codprod.trim().length() == 0)
					return;
				
				// With EMP_ZerarProduto set to 1, Funcoes.Zerar zero-fills the code to width 15,
				// and the result is written back to the field before the cut check reads the
				// field.
				if (MainMod.EMP_ZerarProduto == 1)
				{
					codprod = Funcoes.Zerar(codprod, 15);
					txtProduto.setText(codprod);
				}				
				
				// CheckCorte reads the field rather than codprod, which is why the field is
				// updated above; when it cuts, the extracted product code replaces both.
				CortesCodigoProduto cortesCodigoProduto = new CortesCodigoProduto();
				mCortesCodigoProduto = cortesCodigoProduto.CheckCorte(txtProduto.getText().toString());
				if (mCortesCodigoProduto.Cortou)
				{
					codprod = mCortesCodigoProduto.CodigoProduto;
					txtProduto.setText(codprod);
				}

	         // ValidaProduto starts from the onTerminou callback with the converted code, the
	         // barcode quantity flag and the barcode quantity.
	         ConverteCodigoProduto ConvProd = new ConverteCodigoProduto(mctx, codprod, true);
	         ConvProd.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
				@Override
				public void onTerminou(String pCodigoProduto, boolean ActivaQuantidade, double Quantidade) {

					// At this point the field still holds the code before conversion, so it is
					// saved as mProdutoLido before being replaced.
					mProdutoLido = txtProduto.getText().toString();
					txtProduto.setText(pCodigoProduto);
					
					ValidaProduto valproduto = new ValidaProduto(pCodigoProduto, ActivaQuantidade, Quantidade);
					valproduto.execute();
				}
	         });
	         
	         ConvProd.Converte();

         }
		});
		
		tvArmOri = (TextView)findViewById(R.id.tvArmOri);
		
		lvwProdutosConferir = (ListView)findViewById(R.id.lvwProdutosConferir);
		lvwProdutosConferir.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// id equals the row position because getItemId returns pos, so it indexes
				// mRecsConferirView directly; returning false leaves the long click unconsumed.
				CMovProdutoConferencia rec = mRecsConferirView.get((int)id);
				eselLocalizacao.SetChave(rec.Localizacao);				
				
				return false;
			}
		});
		
		lvwProdutosConferidos = (ListView)findViewById(R.id.lvwProdutosConferidos);
		lvwProdutosConferidos.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				try
				{
					// No menu entries are added; opening the context menu on a checked row shows a
					// confirmation instead, and answer 1 deletes that row by its Identifica
					// through EliminaLancaConf.
					final int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
					
					Alert alert = new Alert(mctx);
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra) {
							if (resposta == 1)
							{
								// pos indexes the filtered view list, which is the list the
								// checked adapter shows.
								String lancaId = mRecsConferidosView.get(pos).Identifica;
								EliminaLancaConf velconf = new EliminaLancaConf(lancaId);
								velconf.execute();							
							}
						}
					});
					alert.Show2ButtonAlert("Eliminação de registo", "Confirma a eliminação da conferência?", "Sim", "Não");
					
				}
				catch (Exception ex)
				{
					Log.e("Conftransfarm_Ctx", ex.getMessage(), ex);
				}
				
			}
		});

		loSerialNumber = (LinearLayout)findViewById(R.id.loSerialNumber);
		// The serial and lot panels stay hidden until ValidaProduto finds a product that needs
		// them.
		loSerialNumber.setVisibility(View.GONE);
		
		loLote = (LinearLayout)findViewById(R.id.loLote);
		loLote.setVisibility(View.GONE);
		
		eselLote = (Esel)findViewById(R.id.eselLote);
		eselLocalizacao = (Esel)findViewById(R.id.eselLocalizacao);
		eselArmazemDestino = (Esel)findViewById(R.id.eselArmazemDestino);
		eselArmazemDestino.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick()
			{
				// Choosing a destination warehouse rebuilds both filtered lists for that
				// destination.
				setAdapters();
			}
		});
		
		tvDescProduto = (TextView)findViewById(R.id.tvDescProduto);
		tvDescProduto.setText("");
		
		butLancar = (ImageButton)findViewById(R.id.butLancar);
		butLancar.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
         	// Starts the ValidaLancaProduto chain for the line that the last successful
         	// ValidaProduto composed.
         	ValidaLancaProduto_1();
         }
		});
		
		chkLancaScanner = (EToggleButton)findViewById(R.id.chkLancaScanner);
		chkLancaScanner.setBigSize(false);
		chkLancaScanner.setOnClicouListener(new EToggleButton.onClicouListener() {
			@Override
			public void onClicou()
         {
				// Quick-launch mode is stored under the setting chkLancaRapido; while it is on,
				// the launch button is disabled and ValidaProduto starts the launch itself after a
				// successful lookup.
				Funcoes.SaveSetting_Int(mctx, "chkLancaRapido", (chkLancaScanner.isChecked() ? 1 : 0));
				butLancar.setEnabled(!chkLancaScanner.isChecked());
         }
		});		
		// Restores the saved mode at start and sets the launch button to match it.
		chkLancaScanner.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkLancaRapido", 0)), false);
		butLancar.setEnabled(!chkLancaScanner.isChecked());
		
		butTerminar = (Button)findViewById(R.id.butTerminar);
		butTerminar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
         {
				final Alert alert = new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
	            @Override
	            public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra)
	            {
	            	if (resposta == 1)
	            	{
	            		EnvioTransferencia envtransf = new EnvioTransferencia();
	            		envtransf.execute();
	            	}
	            }
            });
				
				// Closing is allowed with lines still pending; only the warning text differs, and
				// in both cases answer 1 sends the transfer.
				if (mRecsConferir.size() > 0)
					alert.Show2ButtonAlert("Encerramento", "Não conferiu todos os produtos!", "Encerrar", "Voltar");
				else
					alert.Show2ButtonAlert("Encerramento", "Confirma o encerramento da conferência?", "Sim", "Não");
         }
		});
		
		butPesqLote = (ImageButton)findViewById(R.id.butPesqLote);
		butPesqLote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
         {
				Dlg_PesqTabelas dlgPesqTabelas = new Dlg_PesqTabelas(mctx, "Tabela de Lotes", "TabLotes", txtProduto.getText().toString());
				// mPro is set by a successful ValidaProduto, and the lot panel holding this button
				// is only made visible after one.
				dlgPesqTabelas.setControlaDataValidade_Fabrico(mPro.ControlaDataValidade_Fabrico);
				dlgPesqTabelas.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
					
					@Override
					public void OnPesqTabelas(Boolean Aceitou, String Valor)
               {
						// The chosen value is put into the lot picker whether or not the dialog
						// was accepted.
						eselLote.SetChave(Valor);
               }
				});
				dlgPesqTabelas.show();				
         }
		});
		
		butPesqProduto = (ImageButton)findViewById(R.id.butPesqProduto);
		butPesqProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Keeps onPause from closing this screen while the search activity is in front.
				mOnPesqProdutos = true;
				
				// The join limits the search to products present in open transfer rows for this
				// origin and grouping; sqlEscapeString quotes both values.
				String str_filtro = "" +
                    " inner join TransferenciasAbertas on " +
                    "TransferenciasAbertas.Produto = Produtos.Codigo and " +
                    "TransferenciasAbertas.ArmazemOrigem=" + DatabaseUtils.sqlEscapeString(mArmOri) + " and " +
                    "TransferenciasAbertas.Agrupamento=" + DatabaseUtils.sqlEscapeString(mAgrupamento) + " ";
				
				Intent it = frmProdBasePesquisa.GetBaseIntent(mctx, mArmOri, true, MainMod.DB_EmpresaName, str_filtro);
				startActivityForResult(it, MainMod.FRMPRODBASEPESQUISA);

			}
		});
		
		// Leitura de códigos de barras pelo scanner
		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
			@Override
			public void ScanReceived(String scannerData, ArrayList<byte[]> rawBytes) {

				// Scans are dropped on the list page and while mAllowRead is false, which covers
				// the time before the first load and any running save or delete.
				if (mActivePage == 1) return; // Não leio na segunda folha
				if (!mAllowRead) return;

				// Each accepted scan resets the line and sets the quantity back to 1 before
				// parsing.
				LimpaCtrls(true);

				ConteudoCodBarras ret = null;
				// Raw bytes are parsed when the scanner supplies them; otherwise the decoded
				// string is parsed.
				if (rawBytes != null)
					ret = new ConteudoCodBarras(rawBytes);
				else
					ret = new ConteudoCodBarras(scannerData);

				mConteudoCodBarras = ret;

				// Only a scan that holds a product code triggers a lookup; the parsed content
				// stays in mConteudoCodBarras for the lot, serial and barcode columns later on.
				if (ret.getCodProduto().trim().length() != 0) {
					txtProduto.setText(ret.getCodProduto());
					butVerProduto.performClick();
				}
			}
		});
		mZebraScanner.RegisterReceiver();
		
		// Startup continues in CheckTransferenciaInDB, which leads to SetImportaTab or LoadDados.
		CheckTransferenciaInDB checktransf = new CheckTransferenciaInDB();
		checktransf.execute();
   }
	
	private void setTvTitle()
	{
		tvTitle.setText("Conferência Trf. Arm. - " + mAgrupamento);
	}
	
	private void TimerExec()
	{
		// Runs on the timer thread and renews the TRA lock for mChaveProcesso; a failed renewal
		// shows an alert, and dismissing it closes the screen through doFinishWork.
		OL_LockUnlockProcesso_CheckIn livraprocesso = new OL_LockUnlockProcesso_CheckIn(mctx, "TRA", mChaveProcesso);
		livraprocesso.setonLockUnlockCompletedListener(new WS_FuncoesComuns.onLockUnlockCompletedListener() {
			@Override
			public void onLockUnlockCompleted(boolean success, String retorno)
         {
				if (!success)
         	{
         		Alert alert = new Alert(mctx);
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra)
	               {
							doFinishWork();
	               }
					});
         		alert.ShowInfoAlert("Falha de comunicação com o Serviço!", "A conferência vai ser terminada!", "Ok");
         	}
         }
		});
		livraprocesso.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared whatever the result, so the next pause closes the screen again.
		mOnPesqProdutos = false;
		
		// Only an accepted product search is handled, and its product code goes through the same
		// lookup as a typed code.
		if ((resultCode == RESULT_OK) && (requestCode == MainMod.FRMPRODBASEPESQUISA))
      {
			if (data == null) return;
			
			Bundle extras = data.getExtras();
			if (extras != null)
         {
				Produto prod = (Produto)extras.getSerializable("ProdutoSel");
				txtProduto.setText(prod.Codigo);
				butVerProduto.performClick();
         }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
   protected void onPause()
   {
		super.onPause();
		
		// Any other pause, such as leaving the app, ends the session: the scanner stops, the lock
		// is released and the activity finishes.
		if (mOnPesqProdutos) return;
		
		doFinishWork();
   }
	
	@Override
	public void onBackPressed() {
		// doFinishWork runs after the default back handling, and finish is called again when the
		// unlock completes.
		super.onBackPressed();
		doFinishWork();
	}
	
	private void doFinishWork()
	{
		// Scanner input and lock renewals stop first, so no new renewal is scheduled after the
		// release below.
		mZebraScanner.UnregisterReceiver();

		tmrCheckSrv.cancel();
		
		// The unlock completion callback finishes the activity without looking at success, so the
		// screen closes even when the service cannot be reached.
		OL_LockUnlockProcesso livraprocesso = new OL_LockUnlockProcesso(mctx, "TRA", mChaveProcesso, true);
		livraprocesso.setonLockUnlockCompletedListener(new WS_FuncoesComuns.onLockUnlockCompletedListener() {
			@Override
			public void onLockUnlockCompleted(boolean success, String retorno)
         {
				finish();
         }
		});
		livraprocesso.execute();
	}

	/**
	 * Adapter over mRecsConferirView for the pending list; setAdapters builds a new one on each
	 * refresh instead of notifying the old one of changes.
	 */
	public class ProdutosConferirAdapter extends BaseAdapter
	{
		@Override
      public int getCount()
		{
			return mRecsConferirView.size();
		}

		@Override
      public Object getItem(int pos)
		{
			return mRecsConferirView.get(pos);
		}

		/**
		 * The item id is the position, and the long-click handler depends on that to index
		 * mRecsConferirView.
		 */
		@Override
      public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			
			CMovProdutoConferencia rec = mRecsConferirView.get(pos);
			View v = convertView;

			// Rows are reused when convertView is given, so each visibility and text below is set
			// on every call to avoid values left over from another row.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (bigscr)
					v = vi.inflate(R.layout.frmconferenciatransfarm_2_insrow_tab, null);
				else
					v = vi.inflate(R.layout.frmconferenciatransfarm_2_insrow, null);
			}
			
			TextView tvProduto = (TextView)v.findViewById(R.id.tvProduto);
			tvProduto.setText(rec.Codigo + " - " + rec.Descricao);
			TextView tvQuant = (TextView)v.findViewById(R.id.tvQuant);
			tvQuant.setText(Funcoes.FDNum(rec.QuantNormal, MainMod.Config_CasaDecQuant));

			LinearLayout loPesquisa = (LinearLayout)v.findViewById(R.id.loLote);
			LinearLayout loReferencia = (LinearLayout)v.findViewById(R.id.loReferencia);
			LinearLayout loSerialNumber = (LinearLayout)v.findViewById(R.id.loSerialNumber);
			
			TextView tvArm = (TextView)v.findViewById(R.id.tvArm);
			tvArm.setText("Arm.: " + rec.Armazem);
			TextView tvLoc = (TextView)v.findViewById(R.id.tvLoc);
			tvLoc.setText("Loc.: " + rec.Localizacao);
			
			// Pro_Lote 0 hides the lot block; otherwise the row shows the manufacture date when
			// Pro_ControlaDataValidade_Fabrico is 1 and the expiry date for any other value.
			if (rec.Pro_Lote == 0)
			{
				loPesquisa.setVisibility(View.GONE);
			}
			else
			{
				loPesquisa.setVisibility(View.VISIBLE);
				TextView tvLote = (TextView)v.findViewById(R.id.tvLote);
				tvLote.setText("Lote: " + rec.Lote);
				
				TextView tvDataFabricoValidade = (TextView)v.findViewById(R.id.tvDataFabricoValidade);
				if (rec.Pro_ControlaDataValidade_Fabrico == 1)
					tvDataFabricoValidade.setText("Fabrico: " + Funcoes.gData(rec.DataFabrico));
				else
					tvDataFabricoValidade.setText("Validade: " + Funcoes.gData(rec.DataValidade));
			}
			
			// Variant fields appear only when Pro_Referencia is non-zero, and their labels come
			// from the company names configured in MainMod.
			if (rec.Pro_Referencia == 0)
			{
				loReferencia.setVisibility(View.GONE);
			}
			else
			{
				loReferencia.setVisibility(View.VISIBLE);
				TextView tvEstacao = (TextView)v.findViewById(R.id.tvEstacao);
				tvEstacao.setText(MainMod.EMP_NomeEstacao + ": " + rec.Estacao);
				TextView tvSexo = (TextView)v.findViewById(R.id.tvSexo);				
				tvSexo.setText(MainMod.EMP_NomeSexo + ": " + rec.Sexo);
				TextView tvReferencia = (TextView)v.findViewById(R.id.tvReferencia);
				tvReferencia.setText(MainMod.EMP_NomeReferencia + ": " + rec.Referencia);
				TextView tvModelo = (TextView)v.findViewById(R.id.tvModelo);
				tvModelo.setText(MainMod.EMP_NomeModelo + ": " + rec.Modelo);
				TextView tvCor = (TextView)v.findViewById(R.id.tvCor);
				tvCor.setText(MainMod.EMP_NomeCor + ": " + rec.Cor);
				TextView tvTamanho = (TextView)v.findViewById(R.id.tvTamanho);
				tvTamanho.setText(MainMod.EMP_NomeTamanho + ": " + rec.Tamanho);
				TextView tvComprimento = (TextView)v.findViewById(R.id.tvComprimento);
				tvComprimento.setText(MainMod.EMP_NomeComprimento + ": " + rec.Comprimento);
				TextView tvFornece = (TextView)v.findViewById(R.id.tvFornece);
				tvFornece.setText("Forn.: " + rec.Fornece);
			}

			// INVISIBLE keeps the space of the serial line, unlike the GONE used for the lot and
			// variant blocks.
			if (rec.Saft_SerialNumber.trim().length() > 0)
			{
				loSerialNumber.setVisibility(View.VISIBLE);
				TextView tvSerialNumber = (TextView)v.findViewById(R.id.tvSerialNumber);
				tvSerialNumber.setText("Número de Série: " + rec.Saft_SerialNumber);
			}
			else
			{
				loSerialNumber.setVisibility(View.INVISIBLE);
			}
			
			v.setId(pos);
			return v;
		}
	}

	/**
	 * Same row layout and binding as the pending adapter, over mRecsConferidosView, plus an
	 * observations block.
	 */
	public class ProdutosConferidosAdapter extends BaseAdapter
	{
		@Override
      public int getCount()
		{
			return mRecsConferidosView.size();
		}

		@Override
      public Object getItem(int pos)
		{
			return mRecsConferidosView.get(pos);
		}

		@Override
      public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			CMovProdutoConferencia rec = mRecsConferidosView.get(pos);
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr)
					v = vi.inflate(R.layout.frmconferenciatransfarm_2_insrow_tab, null);
				else
					v = vi.inflate(R.layout.frmconferenciatransfarm_2_insrow, null);
			}
			
			TextView tvProduto = (TextView)v.findViewById(R.id.tvProduto);
			tvProduto.setText(rec.Codigo + " - " + rec.Descricao);
			TextView tvQuant = (TextView)v.findViewById(R.id.tvQuant);
			tvQuant.setText(Funcoes.FDNum(rec.QuantNormal, MainMod.Config_CasaDecQuant));
			
			LinearLayout loPesquisa = (LinearLayout)v.findViewById(R.id.loLote);
			LinearLayout loReferencia = (LinearLayout)v.findViewById(R.id.loReferencia);
			LinearLayout loSerialNumber = (LinearLayout)v.findViewById(R.id.loSerialNumber);

			LinearLayout loObs = (LinearLayout)v.findViewById(R.id.loObs);
			TextView tvMemoTransf = (TextView)v.findViewById(R.id.tvMemoTransf);
			
			TextView tvArm = (TextView)v.findViewById(R.id.tvArm);
			tvArm.setText("Arm.: " + rec.Armazem);
			TextView tvLoc = (TextView)v.findViewById(R.id.tvLoc);
			tvLoc.setText("Loc.: " + rec.Localizacao);
			
			if (rec.Pro_Lote == 0)
			{
				loPesquisa.setVisibility(View.GONE);
			}
			else
			{
				loPesquisa.setVisibility(View.VISIBLE);
				TextView tvLote = (TextView)v.findViewById(R.id.tvLote);
				tvLote.setText("Lote: " + rec.Lote);
				
				TextView tvDataFabricoValidade = (TextView)v.findViewById(R.id.tvDataFabricoValidade);
				if (rec.Pro_ControlaDataValidade_Fabrico == 1)
					tvDataFabricoValidade.setText("Fabrico: " + Funcoes.gData(rec.DataFabrico));
				else
					tvDataFabricoValidade.setText("Validade: " + Funcoes.gData(rec.DataValidade));
				
			}
			
			if (rec.Pro_Referencia == 0)
			{
				loReferencia.setVisibility(View.GONE);
			}
			else
			{
				loReferencia.setVisibility(View.VISIBLE);
				TextView tvEstacao = (TextView)v.findViewById(R.id.tvEstacao);
				tvEstacao.setText(MainMod.EMP_NomeEstacao + ": " + rec.Estacao);
				TextView tvSexo = (TextView)v.findViewById(R.id.tvSexo);				
				tvSexo.setText(MainMod.EMP_NomeSexo + ": " + rec.Sexo);
				TextView tvReferencia = (TextView)v.findViewById(R.id.tvReferencia);
				tvReferencia.setText(MainMod.EMP_NomeReferencia + ": " + rec.Referencia);
				TextView tvModelo = (TextView)v.findViewById(R.id.tvModelo);
				tvModelo.setText(MainMod.EMP_NomeModelo + ": " + rec.Modelo);
				TextView tvCor = (TextView)v.findViewById(R.id.tvCor);
				tvCor.setText(MainMod.EMP_NomeCor + ": " + rec.Cor);
				TextView tvTamanho = (TextView)v.findViewById(R.id.tvTamanho);
				tvTamanho.setText(MainMod.EMP_NomeTamanho + ": " + rec.Tamanho);
				TextView tvComprimento = (TextView)v.findViewById(R.id.tvComprimento);
				tvComprimento.setText(MainMod.EMP_NomeComprimento + ": " + rec.Comprimento);
				TextView tvFornece = (TextView)v.findViewById(R.id.tvFornece);
				tvFornece.setText("Forn.: " + rec.Fornece);
			}
			
			if (rec.Saft_SerialNumber.trim().length() > 0)
			{
				loSerialNumber.setVisibility(View.VISIBLE);
				TextView tvSerialNumber = (TextView)v.findViewById(R.id.tvSerialNumber);
				tvSerialNumber.setText("Número de Série: " + rec.Saft_SerialNumber);
			}
			else
			{
				loSerialNumber.setVisibility(View.INVISIBLE);
			}
			
			// The observations block is hidden on every row, although its text is still filled
			// with the row's memo.
			loObs.setVisibility(View.GONE);
			tvMemoTransf.setText("Obs: " + rec.MemoTransf);
			
			v.setId(pos);
			return v;
		}
	}
	
	/**
	 * Loads the transfer into memory on a background thread: an optional import from the online
	 * transfer database, clean-up of nulls, the picker list texts, the pending and checked rows,
	 * and then the pending quantities; onPostExecute fills the screen.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog pgDial;
		
		private String mArmOriComp = "";
		private String firstLoc = "";
		private String firstArm = "";
		
		/**
		 * True makes doInBackground replace the unchecked local rows with those of the online
		 * transfer database.
		 */
		private boolean mImportaTransfOnline = false;
		private StringBuilder mListaArmDest = new StringBuilder();
		
		public LoadDados(boolean pImportaTransfOnline)
		{
			mImportaTransfOnline = pImportaTransfOnline;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor","Carregando dados",true,false);
			
			// The old adapter is invalidated before the lists are rebuilt in the background.
			if (mProdutosConferirAdapter != null)
				mProdutosConferirAdapter.notifyDataSetInvalidated();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			mRecsBase = new ArrayList<CMovProdutoConferencia>();
			mRecsConferir = new ArrayList<CMovProdutoConferencia>();
			mRecsConferidos = new ArrayList<CMovProdutoConferencia>();
			DB_Transf dbtransf = null;
			
			if (mImportaTransfOnline)
				dbtransf = new DB_Transf(mctx, MainMod.DB_Online_Transf);
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			boolean Sucesso = true;			
			
         try
         {
         	dbempresa.open();
         	
         	if (dbtransf != null)
         	{
         		// Before the copy, unchecked local rows are deleted, while rows with Conferido
         		// set, which hold the local check results, are kept.
         		dbtransf.open();
         		
         		// Remove dados antigos
         		dbempresa.Database().delete("TransferenciasAbertas", "IfNull(Conferido,0)=0", null);
         		
	         	Cursor c_import = dbtransf.Database().rawQuery("Select * from TransferenciasAbertas Order By NumRegisto", null);
		     	while (c_import.moveToNext())
		     	{
		     		ContentValues initialValues = new ContentValues();
		     		DatabaseUtils.cursorRowToContentValues(c_import, initialValues);
		     		// NumRegisto is removed from each copied row, so the local insert does not
		     		// carry the source value of that column.
		     		if (initialValues.containsKey("NumRegisto"))
		     			initialValues.remove("NumRegisto");
		     		// insertOrThrow makes any failed copy abort the whole load through the catch
		     		// below, which closes the screen.
		     		dbempresa.Database().insertOrThrow("TransferenciasAbertas", null, initialValues);
		     	}
		     	c_import.close();
         	}
	     	
	     	// Nulls become empty strings or 0, so later reads see defined values; a NULL Conferido
	     	// would match neither the Conferido = 0 filter nor the Conferido = 1 filter below.
	     	FuncoesDB.ExecStatement(dbempresa.Database(), "Update TransferenciasAbertas Set CodBarrasTipoCodigo = '' Where CodBarrasTipoCodigo Is Null");
			FuncoesDB.ExecStatement(dbempresa.Database(), "Update TransferenciasAbertas Set CodBarrasProduto = '' Where CodBarrasProduto Is Null");
			FuncoesDB.ExecStatement(dbempresa.Database(), "Update TransferenciasAbertas Set CodBarrasNumeroSerie = '' Where CodBarrasNumeroSerie Is Null");
			FuncoesDB.ExecStatement(dbempresa.Database(), "Update TransferenciasAbertas Set CodBarrasDataValidade = '' Where CodBarrasDataValidade Is Null");
			FuncoesDB.ExecStatement(dbempresa.Database(), "Update TransferenciasAbertas Set CodBarrasNumeroNacional = '' Where CodBarrasNumeroNacional Is Null");
			FuncoesDB.ExecStatement(dbempresa.Database(), "Update TransferenciasAbertas Set Conferido = 0  Where Conferido Is Null");


			// Header text for the origin: the code followed by the description, or empty when the
			// warehouse is not in the table.
			Cursor c_arm = dbempresa.Database().rawQuery("Select Descricao from armazens Where Codigo=?", new String[]{mArmOri});
	     	if (c_arm.moveToNext())
	     		mArmOriComp = mArmOri + " - " + c_arm.getString(c_arm.getColumnIndex("Descricao"));
	     	c_arm.close();
	     	
	     	mArmazensConferir = new ArrayList<String>();
	     	
	     	// Distinct destinations of this transfer; the inner join with Armazens leaves out any
	     	// destination missing from that table.
	     	c_arm = dbempresa.Database().rawQuery("" +
				   "Select distinct TransferenciasAbertas.ArmazemDestino, Armazens.Descricao " +
				   "From TransferenciasAbertas " +
				   "Inner Join Armazens on Armazens.Codigo = TransferenciasAbertas.ArmazemDestino " +
				   "Where TransferenciasAbertas.ArmazemOrigem=? and TransferenciasAbertas.Agrupamento=? " +
				   "Order By TransferenciasAbertas.ArmazemDestino " +
				   "", new String[]{mArmOri, mAgrupamento});
	     			     	
	     	while (c_arm.moveToNext())
	     	{
					// Each record is the code, the field separator, the display text
					// code-description, and the record separator; for code A1 described as Norte
					// the display text is A1-Norte.
					mArmazensConferir.add(c_arm.getString(c_arm.getColumnIndex("ArmazemDestino")));
					mListaArmDest.append(c_arm.getString(c_arm.getColumnIndex("ArmazemDestino")));
					mListaArmDest.append(MainMod.Esel_SepField);
					mListaArmDest.append(c_arm.getString(c_arm.getColumnIndex("ArmazemDestino"))).append("-").append(c_arm.getString(c_arm.getColumnIndex("Descricao")));
					mListaArmDest.append(MainMod.Esel_SepReg);
	     	}
	     	c_arm.close();
	     	
	     	// Location choices come from the ProdutosInventarioTabelas rows of table Localizacao,
	     	// formatted the same way; mListaLoc is a field and is appended to on every load.
	     	Cursor c_sel = dbempresa.Database().rawQuery("Select Codigo, Descricao from ProdutosInventarioTabelas Where Tabela='Localizacao' Order By Codigo", null);
	     	while (c_sel.moveToNext())
	     	{
	     		mListaLoc.append(c_sel.getString(c_sel.getColumnIndex("Codigo")));
	     		mListaLoc.append(MainMod.Esel_SepField);
	     		mListaLoc.append(c_sel.getString(c_sel.getColumnIndex("Codigo"))).append("-").append(c_sel.getString(c_sel.getColumnIndex("Descricao")));
	     		mListaLoc.append(MainMod.Esel_SepReg);
	     	}
	     	c_sel.close();
	     	
	     	StringBuilder sql = new StringBuilder();
	     	// Unchecked rows of this transfer with location descriptions, lot dates and product
	     	// flags; IfNull turns joins that found nothing into empty strings.
	     	sql.append("Select distinct Transf.NumRegisto, Transf.ObservaGeral, Transf.Tipo, Transf.Ano, Transf.Utilizador, Transf.Produto, Transf.Descricao, ");
	     	sql.append("Transf.Quantidade, Transf.Preco, ");
	     	sql.append("Transf.LocalizacaoOrigem, IfNull(LocOrigem.Descricao,'') as LocalizacaoOrigemDesc, Transf.LocalizacaoDestino, IfNull(LocDestino.Descricao,'') as LocalizacaoDestinoDesc, ");
	     	sql.append("Transf.Lote, IfNull(TabLotes.DataFabrico, '') as DataFabrico, IfNull(TabLotes.DataValidade, '') as DataValidade, ");
	     	sql.append("Transf.Estacao, Transf.Sexo, Transf.Referencia, Transf.Modelo, Transf.Cor, Transf.Tamanho, ");
	     	sql.append("Transf.Comprimento, Transf.Fornece, Transf.OutUniCod, Transf.OutUniQuant, ");
	     	sql.append("Transf.Identifica, Transf.Agrupamento, Transf.ObservaGeral,  Transf.AUtil_Memo, ");
	     	sql.append("Produtos.Lote as Pro_Lote, Produtos.Referencia as Pro_Ref, ");
	     	sql.append("Produtos.ControlaDataValidade_Fabrico as Pro_ControlaDataValidade_Fabrico, Transf.RegistaMVO, Transf.ArmazemDestino ");
	     	sql.append("from TransferenciasAbertas as Transf ");
	     	sql.append("Left Outer Join ProdutosInventarioTabelas as LocOrigem on LocOrigem.Tabela='Localizacao' and LocOrigem.Codigo = Transf.LocalizacaoOrigem ");
	     	sql.append("Left Outer Join ProdutosInventarioTabelas as LocDestino on LocDestino.Tabela='Localizacao' and LocDestino.Codigo = Transf.LocalizacaoDestino ");
	     	sql.append("Left Outer Join TabLotes on TabLotes.Produto = Transf.Produto and TabLotes.Codigo = Transf.Lote ");
	     	sql.append("Left Outer Join Produtos on Produtos.Codigo = Transf.Produto ");
	     	sql.append("Where Transf.ArmazemOrigem=? and Transf.Agrupamento=? and Transf.Conferido = 0 ");
	     	
	     	ArrayList<String> param = new ArrayList<String>();
	     	param.add(mArmOri);
	     	param.add(mAgrupamento);
	     	
	     	Cursor c_conf = dbempresa.Database().rawQuery(sql.toString(), param.toArray(new String[param.size()]));
	     	
	     	boolean first = true;
	     	
	     	while (c_conf.moveToNext())
	     	{
	     		CMovProdutoConferencia rec;
	     		
	     		// Header values are taken from the first row only and apply to the whole transfer.
	     		if (first)
	     		{
	     			mObsGeral = c_conf.getString(c_conf.getColumnIndex("ObservaGeral"));
	     			mTipo = c_conf.getString(c_conf.getColumnIndex("Tipo"));
	     			mAno = c_conf.getString(c_conf.getColumnIndex("Ano"));
	     			mUtilizador = c_conf.getString(c_conf.getColumnIndex("Utilizador"));
	     			first = false;
	     		}

	     		rec = new CMovProdutoConferencia();
	     		rec.Codigo = c_conf.getString(c_conf.getColumnIndex("Produto"));
	     		rec.Descricao = c_conf.getString(c_conf.getColumnIndex("Descricao"));
	     		rec.Pro_Lote = c_conf.getInt(c_conf.getColumnIndex("Pro_Lote"));
	     		rec.Pro_Referencia = c_conf.getInt(c_conf.getColumnIndex("Pro_Ref"));
	     		rec.QuantNormal = c_conf.getDouble(c_conf.getColumnIndex("Quantidade"));
	     		// TempQuantCtrl keeps the original quantity; AcertaConferidos_Conferir and
	     		// EnvioTransferencia reset QuantNormal from it before subtracting the checked
	     		// amounts.
	     		rec.TempQuantCtrl = rec.QuantNormal;
	     		rec.Preco = c_conf.getDouble(c_conf.getColumnIndex("Preco"));
	     		// Armazem is set from the screen's origin rather than read from the row.
	     		rec.Armazem = mArmOri;
	     		rec.Localizacao = c_conf.getString(c_conf.getColumnIndex("LocalizacaoOrigem"));
	     		rec.LocalizacaoDesc = c_conf.getString(c_conf.getColumnIndex("LocalizacaoOrigemDesc"));
	     		rec.Lote = c_conf.getString(c_conf.getColumnIndex("Lote"));
	     		rec.DataFabrico = c_conf.getString(c_conf.getColumnIndex("DataFabrico"));
	     		rec.DataValidade = c_conf.getString(c_conf.getColumnIndex("DataValidade"));
	     		rec.Pro_ControlaDataValidade_Fabrico = c_conf.getInt(c_conf.getColumnIndex("Pro_ControlaDataValidade_Fabrico"));
	     		rec.Estacao = c_conf.getString(c_conf.getColumnIndex("Estacao"));
	     		rec.Sexo = c_conf.getString(c_conf.getColumnIndex("Sexo"));
	     		rec.Referencia = c_conf.getString(c_conf.getColumnIndex("Referencia"));
	     		rec.Modelo = c_conf.getString(c_conf.getColumnIndex("Modelo"));
	     		rec.Cor = c_conf.getString(c_conf.getColumnIndex("Cor"));
	     		rec.Tamanho = c_conf.getString(c_conf.getColumnIndex("Tamanho"));
	     		rec.Comprimento = c_conf.getString(c_conf.getColumnIndex("Comprimento"));
	     		rec.Fornece = c_conf.getString(c_conf.getColumnIndex("Fornece"));
	     		rec.Identifica = c_conf.getString(c_conf.getColumnIndex("Identifica"));
	     		rec.RegistaMVO = c_conf.getInt(c_conf.getColumnIndex("RegistaMVO"));
	     		rec.ArmazemDestino = c_conf.getString(c_conf.getColumnIndex("ArmazemDestino"));
                rec.LocalizacaoDestino = c_conf.getString(c_conf.getColumnIndex("LocalizacaoDestino"));
	     		
	     		// firstLoc becomes the default of the location picker after loading.
	     		if (firstLoc.length() == 0)
	     			firstLoc = rec.Localizacao;
	     		
	     		if (firstArm.length() == 0)
	     			firstArm = rec.ArmazemDestino;
	     		
	     		mRecsBase.add(rec);
	     	}
	     	c_conf.close();
	     	
	     	// Checked rows, newest first by NumRegisto; the query also reads
	     	// AUtil_IdentificaDescontou, the Identifica of the pending line each checked row was
	     	// counted against.
	     	StringBuilder sqlconf = new StringBuilder();
	     	sqlconf.append("Select distinct Transf.NumRegisto, Transf.ObservaGeral, Transf.Tipo, Transf.Ano, Transf.Utilizador, Transf.Produto, Transf.Descricao, ");
	     	sqlconf.append("Transf.Quantidade, Transf.Preco, ");
	     	sqlconf.append("Transf.LocalizacaoOrigem, LocOrigem.Descricao as LocalizacaoOrigemDesc, Transf.LocalizacaoDestino, LocDestino.Descricao as LocalizacaoDestinoDesc, ");
	     	sqlconf.append("Transf.Lote, IfNull(TabLotes.DataFabrico, '') as DataFabrico, IfNull(TabLotes.DataValidade, '') as DataValidade, ");
	     	sqlconf.append("Transf.Estacao, Transf.Sexo, Transf.Referencia, Transf.Modelo, Transf.Cor, Transf.Tamanho, ");
	     	sqlconf.append("Transf.Comprimento, Transf.Fornece, Transf.OutUniCod, Transf.OutUniQuant, ");
	     	sqlconf.append("Transf.Identifica, Transf.Agrupamento, Transf.ObservaGeral,  Transf.AUtil_Memo, Transf.AUtil_IdentificaDescontou, ");
	     	sqlconf.append("Produtos.Lote as Pro_Lote, Produtos.Referencia as Pro_Ref, ");
	     	sqlconf.append("Produtos.ControlaDataValidade_Fabrico as Pro_ControlaDataValidade_Fabrico, Transf.RegistaMVO, Transf.Saft_SerialNumber, Transf.ArmazemDestino ");
	     	sqlconf.append("from TransferenciasAbertas as Transf ");
	     	sqlconf.append("Left Outer Join ProdutosInventarioTabelas as LocOrigem on LocOrigem.Tabela='Localizacao' and LocOrigem.Codigo = Transf.LocalizacaoOrigem ");
	     	sqlconf.append("Left Outer Join ProdutosInventarioTabelas as LocDestino on LocDestino.Tabela='Localizacao' and LocDestino.Codigo = Transf.LocalizacaoDestino ");
	     	sqlconf.append("Left Outer Join TabLotes on TabLotes.Produto = Transf.Produto and TabLotes.Codigo = Transf.Lote ");
	     	sqlconf.append("Left Outer Join Produtos on Produtos.Codigo = Transf.Produto ");
	     	sqlconf.append("Where Transf.ArmazemOrigem=? and Transf.Agrupamento=? and Transf.Conferido = 1 ");
	     	sqlconf.append("Order By Transf.NumRegisto Desc ");
	     	
	     	Cursor c_confok = dbempresa.Database().rawQuery(sqlconf.toString(), param.toArray(new String[param.size()]));
	     	
	     	while (c_confok.moveToNext())
	     	{
	     		CMovProdutoConferencia rec = new CMovProdutoConferencia();
	     		rec.Codigo = c_confok.getString(c_confok.getColumnIndex("Produto"));
	     		rec.Descricao = c_confok.getString(c_confok.getColumnIndex("Descricao"));
	     		rec.QuantNormal = c_confok.getDouble(c_confok.getColumnIndex("Quantidade"));
	     		rec.Preco = c_confok.getDouble(c_confok.getColumnIndex("Preco"));
	     		rec.Armazem = mArmOri;
	     		rec.Localizacao = c_confok.getString(c_confok.getColumnIndex("LocalizacaoOrigem"));
	     		rec.LocalizacaoDesc = c_confok.getString(c_confok.getColumnIndex("LocalizacaoOrigemDesc"));
	     		rec.Pro_Lote = c_confok.getInt(c_confok.getColumnIndex("Pro_Lote"));
	     		rec.Pro_Referencia = c_confok.getInt(c_confok.getColumnIndex("Pro_Ref"));
	     		rec.Lote = c_confok.getString(c_confok.getColumnIndex("Lote"));
	     		rec.DataFabrico = c_confok.getString(c_confok.getColumnIndex("DataFabrico"));
	     		rec.DataValidade = c_confok.getString(c_confok.getColumnIndex("DataValidade"));
	     		rec.Pro_ControlaDataValidade_Fabrico = c_confok.getInt(c_confok.getColumnIndex("Pro_ControlaDataValidade_Fabrico"));
	     		rec.Estacao = c_confok.getString(c_confok.getColumnIndex("Estacao"));
	     		rec.Sexo = c_confok.getString(c_confok.getColumnIndex("Sexo"));
	     		rec.Referencia = c_confok.getString(c_confok.getColumnIndex("Referencia"));
	     		rec.Modelo = c_confok.getString(c_confok.getColumnIndex("Modelo"));
	     		rec.Cor = c_confok.getString(c_confok.getColumnIndex("Cor"));
	     		rec.Tamanho = c_confok.getString(c_confok.getColumnIndex("Tamanho"));
	     		rec.Comprimento = c_confok.getString(c_confok.getColumnIndex("Comprimento"));
	     		rec.Fornece = c_confok.getString(c_confok.getColumnIndex("Fornece"));
	     		rec.Identifica = c_confok.getString(c_confok.getColumnIndex("Identifica"));
	     		rec.AUtil_IdentificaDescontou = c_confok.getString(c_confok.getColumnIndex("AUtil_IdentificaDescontou"));
	     		rec.RegistaMVO = c_confok.getInt(c_confok.getColumnIndex("RegistaMVO"));
	     		rec.Saft_SerialNumber = c_confok.getString(c_confok.getColumnIndex("Saft_SerialNumber"));
	     		rec.MemoTransf = c_confok.getString(c_confok.getColumnIndex("AUtil_Memo"));
                rec.ArmazemDestino = c_confok.getString(c_confok.getColumnIndex("ArmazemDestino"));
                rec.LocalizacaoDestino = c_confok.getString(c_confok.getColumnIndex("LocalizacaoDestino"));
	     		
	     		mRecsConferidos.add(rec);
	     	}
	     	c_confok.close();

	     	// Called without refreshing adapters because this runs off the UI thread;
	     	// onPostExecute calls setAdapters.
	     	AcertaConferidos_Conferir(false);
         }
         catch (Exception ex)
         {
         	Sucesso = false;
         	Log.e("TransfArm2_Load", ex.getMessage(), ex);
         }
         finally
         {
         	// Each database is closed only when its handle reports that it is open.
         	if (dbempresa.Database().isOpen())
         		dbempresa.close();
         	if (dbtransf != null)
	      		if (dbtransf.Database().isOpen())
	      			dbtransf.close();
         }
         
			return Sucesso;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pgDial.dismiss();

			// Scanner input opens once the first load has ended.
			mAllowRead = true;
			
			if (result)
			{
				// No unchecked rows means the transfer is unknown or fully checked; the user is
				// told it was not found, and dismissing the alert closes the screen.
				if (mRecsBase.size() == 0)
				{
					Alert alert = new Alert(mctx);
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra) {
							doFinishWork();
						}
					});
					alert.ShowInfoAlert("Atenção", "A transferência indicada não foi encontrada\nEsta janela será fechada", "Ok");
				}				
				
				// The rest of the setup still runs while that alert is open.
				eselLocalizacao.SetLista(mListaLoc.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
				eselArmazemDestino.SetLista(mListaArmDest.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
				eselLocalizacao.SetChave(firstLoc);
				tvArmOri.setText(mArmOriComp);
				
				setAdapters();
				
				if (mEscondeTeclado)
				{
					// Fecha teclado (caso tenha aberto)
	            final Timer tmrTeclado = new Timer(true);
	            // The one-shot timer waits 250 ms and cancels itself inside its first run, so the
	            // 1000 ms period never repeats.
	            tmrTeclado.schedule(
	            	new TimerTask(){
	                    @Override
	                    public void run() {
	                    	
	                    	if (txtProduto.hasFocus())
	                    		MainMod.FechaTeclado(mctx, txtProduto);
	                    	else
	                    		MainMod.FechaTeclado(mctx, evalQuant);
	            			
	                    	tmrTeclado.cancel();
	                    }
	                }, 250, 1000);				
					mEscondeTeclado = false;
				}
				
				butShow_Pag1.setVisibility(View.VISIBLE);
				
				// With nothing left to check, the list page opens directly.
				if (mRecsConferir.size() == 0)
					butShow_Pag1.performClick();
			}
			else
				doFinishWork();
		}
	}
	
	/**
	 * Rebuilds mRecsConferir from mRecsBase: each base line restarts at its original quantity,
	 * loses the quantity of every checked row that points to it through AUtil_IdentificaDescontou,
	 * and is cloned into the pending list if anything remains. For example, a base line of 10 with
	 * checked rows of 4 and 3 leaves a pending clone of 3, while checked rows of 6 and 4 leave 0
	 * and no clone.
	 */
	private void AcertaConferidos_Conferir(boolean setAdapters)
	{		
		mRecsConferir.clear();
		
		// The reset comes first so that repeated calls do not subtract the same checked rows
		// twice.
		for (CMovProdutoConferencia it : mRecsBase)
			it.QuantNormal = it.TempQuantCtrl;
		
		for (CMovProdutoConferencia it : mRecsBase)
		{
			for (CMovProdutoConferencia itc : mRecsConferidos)
			{
				if (itc.AUtil_IdentificaDescontou.equals(it.Identifica))
				{
					it.QuantNormal -= itc.QuantNormal;
				}
			}
			
			// Lines at zero or below, including over-checked ones, drop out of the pending list.
			if (it.QuantNormal > 0)
			{
				try
				{
					mRecsConferir.add((CMovProdutoConferencia)it.clone());
				}
				catch (CloneNotSupportedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (setAdapters)
			setAdapters();
	}
	
	/**
	 * Sorts the pending lines with CMovProdutoConferenciaComparator, copies the pending and
	 * checked lines whose ArmazemDestino equals the selected destination key into the view lists,
	 * and binds new adapters to both list views.
	 */
	private void setAdapters()
	{
		Collections.sort(mRecsConferir, new CMovProdutoConferenciaComparator());

		mRecsConferirView = new ArrayList<CMovProdutoConferencia>();		
		mRecsConferidosView = new ArrayList<CMovProdutoConferencia>();
		
		String pArmDest = eselArmazemDestino.GetChave();
		
		for (CMovProdutoConferencia it : mRecsConferir)
		{
			if (it.ArmazemDestino.equals(pArmDest))
			{
				try
				{
					mRecsConferirView.add((CMovProdutoConferencia)it.clone());
				}
				catch (CloneNotSupportedException e) { }
			}
		}
		
		for (CMovProdutoConferencia it : mRecsConferidos)
		{
			if (it.ArmazemDestino.equals(pArmDest))
			{
				try
				{
					mRecsConferidosView.add((CMovProdutoConferencia)it.clone());
				}
				catch (CloneNotSupportedException e) { }
			}
		}

		// The old adapter is detached before a new one is bound on every call, so each list view
		// shows the freshly built view list.
		if (mProdutosConferirAdapter != null)
		{
			lvwProdutosConferir.setAdapter(null);
			mProdutosConferirAdapter = null;
		}
		mProdutosConferirAdapter = new ProdutosConferirAdapter();
		lvwProdutosConferir.setAdapter(mProdutosConferirAdapter);
		
		if (mProdutosConferidosAdapter != null)
		{
			lvwProdutosConferidos.setAdapter(null);
			mProdutosConferidosAdapter = null;
		}
		mProdutosConferidosAdapter = new ProdutosConferidosAdapter();
		lvwProdutosConferidos.setAdapter(mProdutosConferidosAdapter);
	}
	
	/**
	 * Finds the pending line that the composed line counts against, in four passes from strict to
	 * loose keys: the full key, then the key without lot, without location, and without both.
	 * Every pass is limited to the same destination and to lines with enough quantity left. The
	 * first match loses the quantity and gives its Identifica, destination location, price and
	 * RegistaMVO to mRecGravar, and the looser passes also write a note to MemoTransf. Returns
	 * whether any pass matched.
	 */
	private boolean enquadraProNaTransf()
	{
		// Starts from fresh pending quantities so that earlier launches are counted; this call
		// also refreshes the lists.
		AcertaConferidos_Conferir(true); // Valores atualizados -> Acerta cadas lancamento efetuado
		
		// Funcoes.Produto_MultiplosUnidade first adjusts the entered quantity to the product's
		// unit multiples, and that adjusted value is what has to fit.
		double quantMulti = Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.QuantNormal); 						
		
		// Enquadra primeiro no registo. Localização. Lote (apuro o registo com todas estas condições)
		boolean encontrou = false;
		
		for (int i = 0; i < mRecsConferir.size(); i++)
		{
			CMovProdutoConferencia it = mRecsConferir.get(i);
			if (it.ArmazemDestino.equals(mRecGravar.ArmazemDestino))
			{
				if (it.getChaveConferencia().equals(mRecGravar.getChaveConferencia()))
				{
					// A line with less left is skipped rather than split: with 5 pending, an entry
					// of 3 leaves 2, but an entry of 6 moves the search on to the next line or
					// pass.
					if (it.QuantNormal >= quantMulti)
					{
						it.QuantNormal -= quantMulti;
						mRecGravar.AUtil_IdentificaDescontou = it.Identifica;
						mRecGravar.LocalizacaoDestino = it.LocalizacaoDestino;

						mRecGravar.Preco = it.Preco;
						mRecGravar.RegistaMVO = it.RegistaMVO;
						
						encontrou = true;
						break;
					}					
				}
			}
		}
		
		
		// Enquadra segundo sem Lote (apuro o registo com todas estas condições, exceto lote)
		if (!encontrou)
		{
			for (int i = 0; i < mRecsConferir.size(); i++)
			{
				CMovProdutoConferencia it = mRecsConferir.get(i);
				
				
				if (it.ArmazemDestino.equals(mRecGravar.ArmazemDestino))
				{
					if (it.getChaveConferenciaSemLote().equals(mRecGravar.getChaveConferenciaSemLote()))
					{
						if (it.QuantNormal >= quantMulti)
						{
							it.QuantNormal -= quantMulti;
							// The note records the lot actually used and the quantity, formatted
							// with the configured number of decimals.
							mRecGravar.MemoTransf = "Substituído pelo lote " + mRecGravar.Lote + ": " + Funcoes.FDNumWEG(quantMulti, MainMod.Config_CasaDecQuant);
							mRecGravar.AUtil_IdentificaDescontou = it.Identifica;
							mRecGravar.LocalizacaoDestino = it.LocalizacaoDestino;

							mRecGravar.Preco = it.Preco;
							mRecGravar.RegistaMVO = it.RegistaMVO;
							
							encontrou = true;
							break;
						}					
					}
				}				
			}
		}
		
		// Enquadra terceiro sem Localização (apuro o registo com todas estas condições, exceto localização)
		if (!encontrou)
		{
			for (int i = 0; i < mRecsConferir.size(); i++)
			{
				CMovProdutoConferencia it = mRecsConferir.get(i);
				
				if (it.ArmazemDestino.equals(mRecGravar.ArmazemDestino))
				{
					if (it.getChaveConferenciaSemLoc().equals(mRecGravar.getChaveConferenciaSemLoc()))
					{
						if (it.QuantNormal >= quantMulti)
						{
							it.QuantNormal -= quantMulti;
							mRecGravar.MemoTransf = "Localização não encontrada, substituída pela localização " + mRecGravar.Localizacao;
							mRecGravar.AUtil_IdentificaDescontou = it.Identifica;
							mRecGravar.LocalizacaoDestino = it.LocalizacaoDestino;

							mRecGravar.Preco = it.Preco;
							mRecGravar.RegistaMVO = it.RegistaMVO;
							
							encontrou = true;
							break;
						}					
					}
				}				
			}
		}
		
		// Enquadra quarto sem Localização. Lote (apuro o registo com todas estas condições, exceto localização e lote)
		if (!encontrou)
		{
			for (int i = 0; i < mRecsConferir.size(); i++)
			{
				CMovProdutoConferencia it = mRecsConferir.get(i);
				
				if (it.ArmazemDestino.equals(mRecGravar.ArmazemDestino))
				{
					if (it.getChaveConferenciaSemLocLote().equals(mRecGravar.getChaveConferenciaSemLocLote()))
					{
						if (it.QuantNormal >= quantMulti)
						{
							it.QuantNormal -= quantMulti;
							mRecGravar.MemoTransf = " Localização não encontrada, substituída pela localização " + mRecGravar.Localizacao;
							mRecGravar.MemoTransf += "\r\nSubstituído pelo lote " + mRecGravar.Lote + ": " + Funcoes.FDNumWEG(quantMulti, MainMod.Config_CasaDecQuant);
							mRecGravar.AUtil_IdentificaDescontou = it.Identifica;
							mRecGravar.LocalizacaoDestino = it.LocalizacaoDestino;

							mRecGravar.Preco = it.Preco;
							mRecGravar.RegistaMVO = it.RegistaMVO;
							
							encontrou = true;
							break;
						}					
					}					
				}
			}
		}
		
		
		// The serial comes from the entry field for products marked NOLANCA, compared here without
		// regard to case, and from the barcode for medicines under MVO control, which overrides
		// the field when both apply.
		if (mPro.SAFT_SerialNumber.toUpperCase().equals("NOLANCA"))
		{
			mRecGravar.Saft_SerialNumber = txtSerialNumber.getText().toString();
		}
		
		if (mPro.Medic == 1 && mPro.ControloMVO == 1) {
         if (mConteudoCodBarras != null)
            mRecGravar.Saft_SerialNumber = mConteudoCodBarras.getNumSerie();
		}
		
		// The UDI is taken only from a scanned barcode and only for medical devices.
		if (mConteudoCodBarras != null && mPro.DispositivoMedic == 1)
         mRecGravar.UDI = mConteudoCodBarras.getUDI();
		
		return encontrou;
	}
	
	/**
	 * First step of the launch chain, run from the launch button or automatically after a lookup
	 * in quick-launch mode. It copies destination, lot and lot dates, quantity and location from
	 * the controls and checks them, then matches the line: directly when the product has no
	 * variants, otherwise after the variant dialog.
	 */
	private void ValidaLancaProduto_1()
	{		
		mRecGravar.ArmazemDestino = eselArmazemDestino.GetChave();
		
		// Codigo is empty when no successful lookup has happened since LimpaCtrls.
		if (mRecGravar.Codigo.length() == 0)
		{
			new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o produto!", "Ok");
			butLancar.setEnabled(true);
			return;
		}
		
		if (mPro.Lotes == 1)
		{
			mRecGravar.Lote = eselLote.GetChave();
			mRecGravar.Pro_ControlaDataValidade_Fabrico = mPro.ControlaDataValidade_Fabrico;
			
			if (mRecGravar.Lote.trim().length() > 0)
			{
				// Lot dates come from the lookup's choices; a lot not in that list keeps whatever
				// dates mRecGravar already had.
				for (CLotesReferencias lr : mLotesReferencias)
				{
					if (lr.Lote.equals(mRecGravar.Lote))
					{
						mRecGravar.DataFabrico = lr.DataFabrico;
						mRecGravar.DataValidade = lr.DataValidade;
						break;
					}
				}
			}
			
			// In quick-launch mode the button is disabled, so a missing lot shows no alert and
			// only re-enables the button, allowing a manual launch after the lot is picked.
			if (mRecGravar.Lote.trim().length() == 0)
			{
				if (butLancar.isEnabled())
				{
					new Alert(mctx).ShowInfoAlert("Atenção", "Não indicou o lote!", "Ok");
					return;
				}
				else
				{
					butLancar.setEnabled(true);
					return;
				}
			}
		}
		
		mRecGravar.QuantNormal = evalQuant.getValor();
		mRecGravar.Localizacao = eselLocalizacao.GetChave();
		
		// A quantity of zero or less stops here, and butMenos can produce 0.
		if (evalQuant.getValor() <= 0)
		{
			new Alert(mctx).ShowInfoAlert("Atenção", "A quantidade tem que ser positiva!", "Ok");
			butLancar.setEnabled(true);
			return;
		}
		
		// Se tem referencia, pede a ref e valida depois
		if (mPro.Referencias == 0)
		{
			if (!enquadraProNaTransf())
			{
				// The hint about multiples is added only when the adjustment changed the entered
				// quantity.
				String dadosextra = "";
				double quantAjust = Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.QuantNormal);
				if (quantAjust != mRecGravar.QuantNormal)
					dadosextra = "\r\nTenha em consideração os múltiplos definidos na ficha do produto";
				
				new Alert(mctx).ShowInfoAlert("Atenção", "Não foi possível enquadrar o produto na transferência original!" + dadosextra, "Ok");
				butLancar.setEnabled(true);
				return;
			}			
			ValidaLancaProduto_2();
		}
		else
		{
			// Filtro para pegar só produtos de inventário da transferência
			String str_filtro = " and TransferenciasAbertas.Agrupamento=" + DatabaseUtils.sqlEscapeString(mAgrupamento) + " ";
			
			// The variant dialog's query joins every variant column with the open transfer rows
			// and adds the escaped grouping literal, so only variants present in this transfer are
			// offered.
			dlg_SelRef dlg_sr = new dlg_SelRef(mctx, MainMod.DB_EmpresaName, mArmOri, eselLocalizacao.GetChave(), mRecGravar.Codigo, "produtosinventario",
				"Inner Join TransferenciasAbertas on " +
				"TransferenciasAbertas.Produto = ProdutosInventario.Codigo  and " +
				"TransferenciasAbertas.Estacao = ProdutosInventario.Estacao  and " +
				"TransferenciasAbertas.Sexo = ProdutosInventario.Sexo  and " +
				"TransferenciasAbertas.Referencia = ProdutosInventario.Referencia  and " +
				"TransferenciasAbertas.Modelo = ProdutosInventario.Modelo  and " +
				"TransferenciasAbertas.Cor = ProdutosInventario.Cor  and " +
				"TransferenciasAbertas.Tamanho = ProdutosInventario.Tamanho  and " +
				"TransferenciasAbertas.Comprimento = ProdutosInventario.Comprimento  and " +
				"TransferenciasAbertas.Fornece = ProdutosInventario.Fornecedor ",
				str_filtro);
			
			dlg_sr.setonSelReferenciaListenerListener(new dlg_SelRef.onSelReferenciaListener() {
				
				@Override
				public void onSelReferencia(boolean Selecionou, String pEstacao, String pSexo, String pReferencia, String pModelo,
						String pCor, String pTamanho, String pComprimento, String pFornecedor) {
					// Cancelling the dialog leaves the button state as it was.
					if (Selecionou){
						
						mRecGravar.Estacao = pEstacao;
						mRecGravar.Sexo = pSexo;
						mRecGravar.Referencia = pReferencia;
						mRecGravar.Modelo = pModelo;
						mRecGravar.Cor = pCor;
						mRecGravar.Tamanho = pTamanho;
						mRecGravar.Comprimento = pComprimento;
						mRecGravar.Fornece = pFornecedor;
						
						if (!enquadraProNaTransf())
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Não foi possível enquadrar o produto na transferência original!", "Ok");
							butLancar.setEnabled(true);
							return;
						}
						
						ValidaLancaProduto_2();	
					}
				}
			});
			dlg_sr.show();
		}
	}

	/**
	 * Asks for confirmation when the chosen lot appears on no base line of this product; answer 1
	 * goes on, and any other answer stops the chain without changing the button.
	 */
	private void ValidaLancaProduto_2()
	{
		// Confirmação de lotes adicionais, não presentes na confenrencia original
		boolean encontrou = false;
		
		// An empty lot skips this check.
		if (mRecGravar.Lote.trim().length() > 0)
		{
			for (CMovProdutoConferencia it : mRecsBase)
			{
				if (it.Codigo.equals(mPro.Codigo) && it.Lote.equals(mRecGravar.Lote))
					encontrou = true;
			}
			
			if (!encontrou)
			{
				final Alert alert = new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra) {
						
						if (resposta == 1)
						{
							ValidaLancaProduto_3();
						}
					}
				});
				alert.Show2ButtonAlert("Atenção:", "O lote registado não consta da conferência original", "Continuar","Voltar");
				return;
			}
		}
		
		ValidaLancaProduto_3();
	}
	
	private void ValidaLancaProduto_3()
	{
		ValidaLancaProduto_4();
	}
	
	/**
	 * Warns when no pending line of this product has the selected location; answer 1 goes on, and
	 * any other answer re-enables the button.
	 */
	private void ValidaLancaProduto_4()
	{
		// Confirmação de Localizaçoes adicionais, não presentes na conferencia original
		boolean encontrou = false;
		
		for (CMovProdutoConferencia it : mRecsConferir)
		{
			// This check reads mRecsConferir as enquadraProNaTransf left it, including the
			// decrement it has just made.
			if (it.Codigo.equals(mRecGravar.Codigo) && it.Localizacao.equals(eselLocalizacao.GetChave()))
				encontrou = true;
		}
		
		if (!encontrou)
		{
			final Alert alert = new Alert(mctx);
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra) {
					
					if (resposta == 1)
						ValidaLancaProduto_5();
					else
						butLancar.setEnabled(true);
				}
			});
			alert.Show2ButtonAlert("Atenção", "O Armazém / Localização indicados não constam da transferência original para o produto indicado!", "Continuar","Voltar");
			return;
		}
		
		ValidaLancaProduto_5();
	}
	
	/**
	 * Serial checks before saving: a visible but empty serial field asks for confirmation, and a
	 * serial already among the checked rows blocks the launch, except for medical devices that
	 * allow repeated serials.
	 */
	private void ValidaLancaProduto_5()
	{		
		if (loSerialNumber.getVisibility() == View.VISIBLE)
		{
			if (mRecGravar.Saft_SerialNumber.trim().length() == 0)
			{
				final Alert alert = new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int resposta, String e, String identificador, String extra) {
						
						if (resposta == 1)
							LancaProduto();
						else
							butLancar.setEnabled(true);
					}
				});
				alert.Show2ButtonAlert("Atenção", "Não preencheu o número de série!", "Continuar","Voltar");
				return;
			}
		}		
	
		// Example: a medical device with DispositivoMedicRepeteSerie 1 skips the duplicate search;
		// the same device with 0, or any product that is not a medical device, is rejected when
		// the serial matches a checked row.
		if (mRecGravar.Saft_SerialNumber.trim().length() > 0)
		{
			if (mPro.DispositivoMedic == 1)
			{
				if (mPro.DispositivoMedicRepeteSerie == 0)
				{
					for (CMovProdutoConferencia it : mRecsConferidos)
					{
						if (it.Saft_SerialNumber.equals(mRecGravar.Saft_SerialNumber))
						{
							new Alert(mctx).ShowInfoAlert("Atenção", "Esse número de série já foi recolhido!", "Ok");
							return;
						}
					}
				}
			}
			else
			{
				for (CMovProdutoConferencia it : mRecsConferidos)
				{
					if (it.Saft_SerialNumber.equals(mRecGravar.Saft_SerialNumber))
					{
						new Alert(mctx).ShowInfoAlert("Atenção", "Esse número de série já foi recolhido!", "Ok");
						return;
					}
				}
			}
		}
		
		LancaProduto();
	}
	
	/**
	 * The stored quantity is the multiple-adjusted one, the same value enquadraProNaTransf
	 * matched.
	 */
	private void LancaProduto()
	{
		//Valida multiplos
		mRecGravar.QuantNormal = Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.QuantNormal);
		
		LancaProduto lanca = new LancaProduto();
		lanca.execute();
		
	}

	/**
	 * Inserts the composed line into the local table as a checked row (Conferido 1) and appends it
	 * to mRecsConferidos; scanner input is paused while the task runs.
	 */
	private class LancaProduto extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog pgDial;
		private String mRetMsg = "";
		private boolean mFinishActivity = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde","Registando Lançamento",true,false);
			
			mAllowRead = false;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			boolean Sucesso = true;
			
			try
			{
            // Without a scan, a default ConteudoCodBarras supplies the values for the CodBarras
            // columns.
            if (mConteudoCodBarras == null)
               mConteudoCodBarras = new ConteudoCodBarras();

            // Each checked row gets a new random Identifica, which is the key EliminaLancaConf
            // deletes by.
            mRecGravar.Identifica = UUID.randomUUID().toString();
				ContentValues data = new ContentValues();
				data.put("Tipo", mTipo);
				data.put("Ano", mAno);
				data.put("Utilizador", mUtilizador);
				data.put("ArmazemOrigem", mArmOri);
				data.put("ArmazemDestino", mRecGravar.ArmazemDestino);
				data.put("Produto", mRecGravar.Codigo);
				data.put("Descricao", mRecGravar.Descricao);
				data.put("Quantidade", mRecGravar.QuantNormal);
				data.put("Preco", mRecGravar.Preco);
				data.put("LocalizacaoOrigem", mRecGravar.Localizacao);
				data.put("LocalizacaoDestino", mRecGravar.LocalizacaoDestino);
				data.put("Lote", mRecGravar.Lote);
				data.put("Estacao", mRecGravar.Estacao);
				data.put("Sexo", mRecGravar.Sexo);
				data.put("Referencia", mRecGravar.Referencia);
				data.put("Modelo", mRecGravar.Modelo);
				data.put("Cor", mRecGravar.Cor);
				data.put("Tamanho", mRecGravar.Tamanho);
				data.put("Comprimento", mRecGravar.Comprimento);
				data.put("Fornece", mRecGravar.Fornece);
				data.put("OutUniCod", mRecGravar.OutUniCod);
				data.put("OutUniQuant", mRecGravar.OutUniQuant);
				data.put("Identifica", mRecGravar.Identifica);
				data.put("Agrupamento", mAgrupamento);
				data.put("ObservaGeral", mObsGeral);
				data.put("AUtil_Memo", mRecGravar.MemoTransf);
				data.put("AUtil_Utilizador", MainMod.Utilizador);
				data.put("CodBarrasTipoCodigo", mConteudoCodBarras.getTipoCodigo());
				data.put("CodBarrasProduto", mConteudoCodBarras.getCodProduto());
				data.put("CodBarrasNumeroSerie", mConteudoCodBarras.getNumSerie());
				data.put("CodBarrasDataValidade", mConteudoCodBarras.getDataValidadeOriginal());
				data.put("CodBarrasNumeroNacional", mConteudoCodBarras.getNumeroNacional());
				data.put("Conferido", 1);
				// AUtil_IdentificaDescontou links the row to the pending line it consumed;
				// AcertaConferidos_Conferir and EnvioTransferencia subtract its quantity from that
				// line.
				data.put("AUtil_IdentificaDescontou", mRecGravar.AUtil_IdentificaDescontou);
				data.put("RegistaMVO", mRecGravar.RegistaMVO);
				data.put("Saft_SerialNumber", mRecGravar.Saft_SerialNumber);
				data.put("UDI", mRecGravar.UDI);
				dbempresa.Database().insertOrThrow("TransferenciasAbertas", null, data);
				
				// The same object is kept in memory, so mRecGravar must be replaced before the
				// next line is composed, as LimpaCtrls and ValidaProduto do.
				mRecsConferidos.add(mRecGravar);
			}
			catch (Exception ex)
			{
				Sucesso = false;
				Log.e("TArm_LancaProd", ex.getMessage(), ex);
				mRetMsg = ex.getMessage();
			}
			finally
			{
				if (dbempresa.Database().isOpen()) dbempresa.close();
			}
			return Sucesso;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The lists are refreshed even on failure. On success the pending quantities are
			// recomputed, and when nothing is left the close button is pressed, which still asks
			// for confirmation.
			pgDial.dismiss();
			
			mConteudoCodBarras = null;
			mAllowRead = true;
			butLancar.setEnabled(!chkLancaScanner.isChecked());

			setAdapters();
			
			if (!result)
			{
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Falha na gravação do registo", mRetMsg, "Ok");
			}
			else
			{
				LimpaCtrls(true);
				AcertaConferidos_Conferir(true);
				
				if (mRecsConferir.size() == 0)
				{
					butTerminar.performClick();
				}
				else
				{
					// When the current destination has no pending lines, the picker moves to the
					// next destination in mArmazensConferir: with A, B, C and B selected it moves
					// to C, with C selected it stays, and a key not in the list leaves pos at 0
					// and selects B.
					if (mRecsConferirView.size() == 0)
					{
						int pos = 0;
						for (int i = 0; i < mArmazensConferir.size(); i++)
						{
							if (mArmazensConferir.get(i).equals(eselArmazemDestino.GetChave()))
								pos = i;
						}
						if (pos < mArmazensConferir.size()-1)
							eselArmazemDestino.SetChave(mArmazensConferir.get(pos+1));
					}
				}
			}
		}
	}
	
	/**
	 * Discards the line in progress and clears the product, lot and serial controls;
	 * pAtualizaAdapters only decides whether the quantity goes back to 1.
	 */
	private void LimpaCtrls(boolean pAtualizaAdapters)
	{
		mRecGravar = new CMovProdutoConferencia();
		txtProduto.setText("");
		tvDescProduto.setText("");
		eselLote.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
		loLote.setVisibility(View.GONE);
		loSerialNumber.setVisibility(View.GONE);
		txtSerialNumber.setText("");
		if (pAtualizaAdapters)
			evalQuant.setValor(1);
	}
	
	/**
	 * Looks up a product code. It checks that the product exists, belongs to the transfer and can
	 * move, applies code cuts and barcode content, loads the lot or variant choices with stock in
	 * the origin warehouse, and decides whether a serial is needed; onPostExecute moves the result
	 * into mRecGravar and the controls.
	 */
	private class ValidaProduto extends AsyncTask<Void, Void, Boolean>
	{

		ProgressDialog pgDial;
		private CMovProdutoConferencia mRet_Processa;
		private String mRet_Msg = "";
		private boolean mRet_ShowSerialNumber = false;
		private String mRet_SerialNumber = "";
		private String mLocEsel = "";
		private String mProdutoCod;
		private boolean mCodBarrasActivaQuantidade;
		private double mCodBarrasQuantidade;

		public ValidaProduto(String pProdutoCod, boolean pCodBarrasActiva, double pCodBarrasQuantidade)
		{
			mProdutoCod = pProdutoCod;
			mCodBarrasActivaQuantidade = pCodBarrasActiva;
			mCodBarrasQuantidade = pCodBarrasQuantidade;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor","Validando produto",true,false);
			
			// Values from the screen are read here on the UI thread for use in the background; the
			// quantity starts from the current field.
			mRet_Processa = new CMovProdutoConferencia();
			mRet_Processa.QuantNormal = evalQuant.getValor();
			mLotesReferencias = new ArrayList<CLotesReferencias>();
			mLocEsel = eselLocalizacao.GetChave();
			// Resets the lot picker while the lookup runs.
			eselLote.SetLista(";;", MainMod.Esel_SepField, MainMod.Esel_SepReg);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = true;
			
			DB_Empresa dbempresa = null;
			
			try
			{
				Produto ProdutoBase = new Produto();
				ProdutoBase.LoadProduto(mctx, mProdutoCod);

				// LoadProduto leaves Codigo empty for an unknown code.
				if (ProdutoBase.Codigo.equals(""))
				{
					mRet_Msg = "O produto indicado não existe!";
					success = false;
					return false;
				}

				boolean produtoExiste = false;
				// The product must appear on some base line; only then, and only when
				// UsaQuantCodBarras is 1, may a barcode quantity replace the field quantity.
				for (CMovProdutoConferencia it : mRecsBase)
				{
					if (it.Codigo.equals(mProdutoCod))
					{
						produtoExiste = true;
                        if(mCodBarrasActivaQuantidade){
                            if (MainMod.UsaQuantCodBarras == 1)
                                mRet_Processa.QuantNormal = mCodBarrasQuantidade;
                        }
						break;
					}
				}
				
				if (!produtoExiste)
				{
					mRet_Msg = "O produto indicado não consta da transferência original!";
					success = false;
					return false;
				}
				
				mRet_Processa.Codigo = ProdutoBase.Codigo;
				// mPro is assigned here, before the movement check below.
				mPro = ProdutoBase;
				
				if (ProdutoBase.Codigo.trim().length() > 0)
				{
					// A Movimenta value of zero or less rejects the product as blocked.
					if (ProdutoBase.Movimenta <= 0)
					{
						mRet_Msg = "Produto bloqueado!";
						success = false;
						return false;
					}
				}

				StringBuilder sql;
				
				sql = new StringBuilder();
				
				// For a cut code the product is loaded again by the extracted code; cut type Q
				// takes the quantity from Corte2, type P changes nothing, and an exception during
				// this step is swallowed.
				if (mCortesCodigoProduto.Cortou)
				{
					try
					{
						ProdutoBase = new Produto();
						ProdutoBase.LoadProduto(mctx, mCortesCodigoProduto.CodigoProduto);
						
						if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q"))
							mRet_Processa.QuantNormal = mCortesCodigoProduto.Corte2;
						else if (mCortesCodigoProduto.tipoCorteQ_P.equals("P"))
							; // Nada a fazer.
						
						mRet_Processa.Codigo = ProdutoBase.Codigo;
					}
					catch (Exception ex)
					{
					}
				}
				
				mRet_Processa.Descricao = ProdutoBase.Descricao;
				mRet_Processa.Armazem = mArmOri;
				mRet_Processa.Localizacao = mLocEsel;
				mRet_Processa.Estacao = "";
				mRet_Processa.Pro_Lote = ProdutoBase.Lotes;
				mRet_Processa.Pro_Referencia = ProdutoBase.Referencias;
				
				dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				dbempresa.open();
				
				// When the code as read starts with the prefix tested here, the inventory row with
				// that barcode in the origin warehouse, lowest location first, supplies the code
				// and description, plus variant or lot values when the product uses them.
				boolean produtoLido = mProdutoLido.startsWith("654321");
				if (produtoLido) {
					sql.append("Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By  Localizacao Limit 1");
					Cursor Cursor = dbempresa.Database().rawQuery(sql.toString(), new String[]{mProdutoLido, mArmOri});
					
					if (Cursor != null) {
						if (Cursor.getCount() > 0) {
							while (Cursor.moveToNext()) {
								mRet_Processa.Codigo = Cursor.getString(Cursor.getColumnIndex("Codigo"));
								mRet_Processa.Descricao = Cursor.getString(Cursor.getColumnIndex("Descricao"));
								
								if (mRet_Processa.Pro_Referencia == 1) {
									mRet_Processa.Estacao = Cursor.getString(Cursor.getColumnIndex("Estacao"));
									mRet_Processa.Sexo = Cursor.getString(Cursor.getColumnIndex("Sexo"));
									mRet_Processa.Referencia = Cursor.getString(Cursor.getColumnIndex("Referencia"));
									mRet_Processa.Modelo = Cursor.getString(Cursor.getColumnIndex("Modelo"));
									mRet_Processa.Cor = Cursor.getString(Cursor.getColumnIndex("Cor"));
									mRet_Processa.Tamanho = Cursor.getString(Cursor.getColumnIndex("Tamanho"));
									mRet_Processa.Comprimento = Cursor.getString(Cursor.getColumnIndex("Comprimento"));
									mRet_Processa.Fornece = Cursor.getString(Cursor.getColumnIndex("Fornecedor"));
								}
								
								if (mRet_Processa.Pro_Lote == 1) {
									mRet_Processa.Lote = Cursor.getString(Cursor.getColumnIndex("Lote"));
								}
							}
						}
						
						Cursor.close();
					}
				}

				// Lot products get their lots with stock above zero in the origin warehouse,
				// together with dates; variant products get in-stock variants that also appear in
				// open transfer rows of this grouping, which needs a third parameter.
				if (ProdutoBase.Lotes == 1 || ProdutoBase.Referencias == 1)
				{
					sql = new StringBuilder();
					
					ArrayList<String> param = new ArrayList<String>();
					param.add(mRet_Processa.Codigo);
					param.add(mArmOri);

	            if (ProdutoBase.Lotes == 1)
	            {
	                sql.append("Select distinct ProdutosInventario.Lote, TabLotes.DataFabrico, TabLotes.DataValidade, ");
	                sql.append("'' as Estacao, '' as Sexo, '' as Referencia, '' as Modelo, '' as Cor, '' as Tamanho, '' as Comprimento, '' as Fornecedor ");
	                sql.append("from ProdutosInventario ");
	                sql.append("Inner Join Produtos on Produtos.Codigo = ProdutosInventario.Codigo ");
	                sql.append("Inner Join TabLotes on TabLotes.Produto = ProdutosInventario.Codigo and TabLotes.Codigo = ProdutosInventario.Lote ");
	                sql.append("Where Produtos.Codigo = ? and Produtos.Lote=1 ");
	                sql.append(" and ProdutosInventario.Armazem=? and ProdutosInventario.Existencia > 0 ");
	            }
	            else //Referencia
	            {
	                sql.append("Select distinct '' as Lote, '' as DataFabrico, '' as DataValidade, ");
	                sql.append("ProdutosInventario.Estacao, ProdutosInventario.Sexo, ProdutosInventario.Referencia, ProdutosInventario.Modelo, ");
	                sql.append("ProdutosInventario.Cor, ProdutosInventario.Tamanho, ProdutosInventario.Comprimento, ProdutosInventario.Fornecedor ");
	                sql.append("from ProdutosInventario ");
	                sql.append("Inner Join Produtos on Produtos.Codigo = ProdutosInventario.Codigo ");
	                sql.append("Inner Join TransferenciasAbertas on TransferenciasAbertas.Produto = ProdutosInventario.Codigo ");
	                sql.append(" and TransferenciasAbertas.Estacao = ProdutosInventario.Estacao ");
	                sql.append(" and TransferenciasAbertas.Sexo = ProdutosInventario.Sexo ");
	                sql.append(" and TransferenciasAbertas.Referencia = ProdutosInventario.Referencia ");
	                sql.append(" and TransferenciasAbertas.Modelo = ProdutosInventario.Modelo ");
	                sql.append(" and TransferenciasAbertas.Cor = ProdutosInventario.Cor ");
	                sql.append(" and TransferenciasAbertas.Tamanho = ProdutosInventario.Tamanho ");
	                sql.append(" and TransferenciasAbertas.Comprimento = ProdutosInventario.Comprimento ");
	                sql.append(" and TransferenciasAbertas.Fornece = ProdutosInventario.Fornecedor ");
	                sql.append("Where Produtos.Codigo=? and Produtos.Referencia=1 ");
	                sql.append(" and ProdutosInventario.Armazem=? and ProdutosInventario.Existencia > 0 ");
	                sql.append(" and TransferenciasAbertas.Agrupamento=?");
					
					param.add(mAgrupamento);
	            }					
					
					// A blank entry is added before the query rows and gives the lot picker an
					// empty choice, shown as Lotes - Vazio.
					CLotesReferencias lotref = new CLotesReferencias();
					mLotesReferencias.add(lotref);
					
					Cursor c = dbempresa.Database().rawQuery(sql.toString(), param.toArray(new String[param.size()]));
	
					while (c.moveToNext())
					{
						lotref = new CLotesReferencias();
						lotref.Lote = c.getString(c.getColumnIndex("Lote"));
						lotref.DataFabrico = c.getString(c.getColumnIndex("DataFabrico"));
						lotref.DataValidade = c.getString(c.getColumnIndex("DataValidade"));
						lotref.Estacao = c.getString(c.getColumnIndex("Estacao"));
						lotref.Sexo = c.getString(c.getColumnIndex("Sexo"));
						lotref.Referencia = c.getString(c.getColumnIndex("Referencia"));
						lotref.Modelo = c.getString(c.getColumnIndex("Modelo"));
						lotref.Cor = c.getString(c.getColumnIndex("Cor"));
						lotref.Tamanho = c.getString(c.getColumnIndex("Tamanho"));
						lotref.Comprimento = c.getString(c.getColumnIndex("Comprimento"));
						lotref.Fornecedor = c.getString(c.getColumnIndex("Fornecedor"));
						mLotesReferencias.add(lotref);
					}
					
					c.close();
				}

            // The scan content is passed, with the device and lot flags, to
            // MainMod.SetLoteNS_CodBarras before its lot and serial are read below.
            MainMod.SetLoteNS_CodBarras(mConteudoCodBarras,ProdutoBase.DispositivoMedic,ProdutoBase.Lotes);

				mRet_Processa.Identifica = "";
				mRet_Processa.Saft_SerialNumber = "";
				mRet_Processa.UDI = ""; 
				
				// Products whose SAFT_SerialNumber is exactly NoLanca show the serial field,
				// prefilled from the scan; medicines under MVO control take the scanned serial
				// without showing the field.
				if (ProdutoBase.SAFT_SerialNumber.equals("NoLanca"))
				{
					mRet_ShowSerialNumber = true;
					
					// Preenche n. serie do codbarras (caso exista)
					if (mConteudoCodBarras != null)
					{
                  mRet_SerialNumber = mConteudoCodBarras.getNumSerie();
					}
					else
					{
						mRet_SerialNumber = "";
					}
				}
				else if (ProdutoBase.Medic == 1 && ProdutoBase.ControloMVO == 1)
				{
					if (mConteudoCodBarras != null)
					{
                  mRet_SerialNumber = mConteudoCodBarras.getNumSerie();
					}
				}
				else
				{
					mRet_ShowSerialNumber = false;
				}
				
				// Procura o lote fornecido no codbarras na lista de lotes
				if (mConteudoCodBarras != null && mConteudoCodBarras.getLote().trim().length() > 0)
				{
					// A scanned lot is selected and its dates are taken from the list; a lot not
					// in the list is appended with empty dates so the picker can still select it.
					mRet_Processa.Lote = mConteudoCodBarras.getLote();
					boolean lotefound = false;
					for (int i = 0; i < mLotesReferencias.size(); i++)
					{
						if (mRet_Processa.Lote.equals(mLotesReferencias.get(i).Lote))
						{
							mRet_Processa.DataFabrico = mLotesReferencias.get(i).DataFabrico;
							mRet_Processa.DataValidade = mLotesReferencias.get(i).DataValidade;
							lotefound = true;
							break;
						}
					}
					
					if (!lotefound) // crio um lote novo para o codbarras
					{
						CLotesReferencias lotref = new CLotesReferencias();
						lotref.Lote = mConteudoCodBarras.getLote();
						lotref.DataFabrico = "";
						lotref.DataValidade = "";
						mLotesReferencias.add(lotref);
					}
				}
			}
			catch (Exception ex)
			{
				success = false;
				mRet_Msg = ex.getMessage();
				Log.e("ValidaProduto", ex.getMessage(), ex);
			}
			finally
			{
				// The database is opened only after the early returns, so it can still be null
				// here.
				if (dbempresa != null)
					dbempresa.close();
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean sucesso) {
			super.onPostExecute(sucesso);
			
			pgDial.dismiss();
			
			// mRecGravar is reset first, so a failed lookup leaves no line to launch.
			mRecGravar = new CMovProdutoConferencia();
			
			if (!sucesso)
			{
				// On failure the controls are cleared twice, around the alert: first with the
				// quantity reset to 1, then without touching the quantity.
				LimpaCtrls(true);
				MainMod.FechaTeclado(mctx, txtProduto);
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("Atenção", mRet_Msg, "Ok").show();
				
				LimpaCtrls(false);
			}
			else
			{
				txtProduto.requestFocus();
				MainMod.FechaTeclado(mctx, txtProduto);
				
				mRecGravar = mRet_Processa;
				
				evalQuant.setValor(mRet_Processa.QuantNormal);
				txtProduto.setText(mRet_Processa.Codigo);
				tvDescProduto.setText(mRet_Processa.Descricao);
				
				// The display text of each lot entry has three lines, the code and then the
				// manufacture and expiry dates; an empty code is shown as Lotes - Vazio, and
				// Funcoes.ZerarD with width 20 is applied to the code text.
				if (mRet_Processa.Pro_Lote == 1)
				{
					loLote.setVisibility(View.VISIBLE);
					String itembig = MainMod.Esel_SepReg;
					
					StringBuilder lista = new StringBuilder();
					for (CLotesReferencias it : mLotesReferencias)
					{
						lista.append(it.Lote);
						lista.append(MainMod.Esel_SepField);
						lista.append("C.[");
						if (it.Lote.trim().length() > 0)
							lista.append(Funcoes.ZerarD(it.Lote, 20, " "));
						else
							lista.append(Funcoes.ZerarD("Lotes - Vazio", 20, " "));
						lista.append("]\n");
						lista.append("F.[");
						lista.append(Funcoes.gData(it.DataFabrico));
						lista.append("]\n");
						lista.append("V.[");
						lista.append(Funcoes.gData(it.DataValidade));
						lista.append("]");
						lista.append(itembig);
					}
					// The size of the item layout follows the screen size.
					if (bigscr)
						eselLote.SetLista(lista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
					else
						eselLote.SetLista(lista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_10);
					
					// Selects the scanned or inventory lot, otherwise the blank entry.
					if (mRet_Processa.Lote.trim().length() > 0)
						eselLote.SetChave(mRet_Processa.Lote);
					else
						eselLote.SetChave("");
				}
				else
					loLote.setVisibility(View.GONE);
				
				if (mRet_ShowSerialNumber)
				{
					loSerialNumber.setVisibility(View.VISIBLE);
					
					// Focus goes to the serial field unless the scan supplied a non-empty serial.
					if (mConteudoCodBarras == null)
						txtSerialNumber.requestFocus();
					else
					{
						if (mConteudoCodBarras.getNumSerie().trim().length() != 0)
							txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
						else
							txtSerialNumber.requestFocus();
					}
				}
				else
				{
					loSerialNumber.setVisibility(View.GONE);
				}
				
				// Quick-launch mode goes straight on into the launch chain.
				if (chkLancaScanner.isChecked())
					ValidaLancaProduto_1();
			}
		}
		
	}
	
	/**
	 * Closes the check: it writes the remaining quantities and notes onto the base lines, copies
	 * all rows of this transfer into a separate database named after the grouping, uploads that
	 * file to the SOAP service and deletes it. On success it sets RESULT_OK and closes the screen.
	 */
	private class EnvioTransferencia extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog pgDial;
		private String mRetMsg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor","Enviando dados",true,false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			String DB_DestName = MainMod.DB_TransfName + mAgrupamento;			
			DB_Transf dbtransf = new DB_Transf(mctx, DB_DestName);

			boolean Sucesso = true;			
			
         try
         {
         	dbempresa.open();
         	dbtransf.open();
         	// The destination database gets the same table layout and is emptied before the copy.
         	CreateTablesInDB(dbtransf);
         	
         	dbtransf.ExecSQL("Delete from TransferenciasAbertas");
         	         	
         	// Uses the same arithmetic as AcertaConferidos_Conferir, and also gathers the notes of
         	// the checked rows.
         	for (CMovProdutoConferencia it : mRecsBase)
         	{
         		// Apuro quantidades remanscentes
         		// Preenche a quantidade pendente no ficheiro e meto o memo
         		it.QuantNormal = it.TempQuantCtrl;
         		
         		StringBuilder memo = new StringBuilder();
         		
         		for (CMovProdutoConferencia itc : mRecsConferidos)
         		{
         			if (itc.AUtil_IdentificaDescontou.equals(it.Identifica))
         			{
         				it.QuantNormal -= itc.QuantNormal;
         				if (itc.MemoTransf.trim().length() != 0)
         				{
         					if (memo.length() > 0)
         						memo.append("\r\n");
         					
         					memo.append(itc.MemoTransf);
         				}
         			}
         		}
         		
         		// Example: an original of 10 with a checked row of 4 noted X gives Quantidade 6
         		// and the note Quantidade original: 10, a line break, then X; when nothing
         		// remains, Quantidade is 0 or below and only the checked rows' notes are kept.
         		if (it.QuantNormal > 0) // Regista a quantidade original nos pendentes
         		{
         			String memotransf = "Quantidade original: " + Funcoes.FDNumWEG(it.TempQuantCtrl, MainMod.Config_CasaDecQuant);
            		if (memo.length() > 0)
            			memotransf += "\r\n";
            		memo.insert(0, memotransf);
         		}
         		
				ContentValues data = new ContentValues();
				data.put("AUtil_Memo", memo.toString());
				data.put("Quantidade", it.QuantNormal);
				// Base lines are updated in the local table by Identifica, before the upload.
				dbempresa.Database().update("TransferenciasAbertas", data, "Identifica=?", new String[]{it.Identifica});
         	}         	

				// Notes on checked rows are cleared, since they have just been merged into the
				// base lines.
				dbempresa.Database().execSQL("Update TransferenciasAbertas set AUtil_Memo='' Where Conferido=1 and ArmazemOrigem=? and Agrupamento=? ", new Object[]{mArmOri, mAgrupamento});
         	
         	
	     	// Every row of this origin and grouping, base and checked alike, goes into the file,
	     	// with NumRegisto dropped from each.
	     	Cursor rec = dbempresa.Database().rawQuery("Select * from TransferenciasAbertas Where ArmazemOrigem=?  and Agrupamento=?", new String[]{mArmOri, mAgrupamento});
	     	while (rec.moveToNext())
	     	{
	     		ContentValues data = new ContentValues();
	     		DatabaseUtils.cursorRowToContentValues(rec, data);
	     		data.remove("NumRegisto");
	     		dbtransf.Database().insertOrThrow("TransferenciasAbertas", null, data);
	     	}
	     	rec.close();
	     	
	     	// The file is deleted after the call whatever its result, unless an exception is
	     	// thrown first.
	     	Sucesso = TransferenciaToWebService(DB_DestName);
	     	
	     	new File("//data/data/"+getClass().getPackage().getName()+"/databases/"+DB_DestName).delete();     	
         }
         catch (Exception ex)
         {
         	Sucesso = false;
         	mRetMsg = ex.getMessage();
         }
         finally
         {
         	if (dbempresa.Database().isOpen())
         		dbempresa.close();
         	if (dbtransf.Database().isOpen())
         		dbtransf.close();
         }
         
			return Sucesso;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pgDial.dismiss();
			
			if (!result)
			{
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção:", "Ocorreu uma falha no envio dos dados \n" + mRetMsg, "Ok");
			}
			else
			{
				setResult(Activity.RESULT_OK);
				doFinishWork();
			}
		}
		
		/**
		 * Sends the database file in a single SOAP call with the connection settings from MainMod,
		 * the user, the grouping, the origin, a file name and the file bytes; returns true only
		 * when the response text is 0.
		 */
		private boolean TransferenciaToWebService(String DB_DestName)
		{
			
			String url = MainMod.WS_AUtilService_ServerAddress;
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_ConfTransfArm_FechaProcesso";
			final String OPERATION_NAME = "AUtil_ConfTransfArm_FechaProcesso";
			final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			final String SOAP_ADDRESS = url;
			
			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,OPERATION_NAME);

			PropertyInfo paramInfo;
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("i_pp");
			paramInfo.setValue("YOUR_SERVICE_PIN");
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("i_ser");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("i_db");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("i_l");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("i_p");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("sl");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("ul");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("pl");
			paramInfo.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();
			paramInfo.setName("util");
			paramInfo.setValue(MainMod.Utilizador);
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();
			paramInfo.setName("agrup");
			paramInfo.setValue(mAgrupamento);
			request.addProperty(paramInfo);

			paramInfo = new PropertyInfo();
			paramInfo.setName("armori");
			paramInfo.setValue(mArmOri);
			request.addProperty(paramInfo);			
			
			String FileName = "";
			byte[] filearray = null;
			try {
				
				// The whole file is read into one array sized by its length; a read failure
				// returns false with the exception message.
				File file = new File("//data/data/"+getClass().getPackage().getName()+"/databases/" + DB_DestName);
				filearray = new byte[(int)file.length()];
				FileInputStream filestream = new FileInputStream(file);
				filestream.read(filearray);
				filestream.close();
				
			}
			catch (Exception ex)
			{
				mRetMsg = ex.getMessage();
				return false;
			}
			
			try {
				// A temporary file is created and deleted only to obtain a unique name to send as
				// db_filename; if that fails, the name stays empty.
				File file = File.createTempFile("AUTLTrans", null);
				FileName = file.getName();
				file.delete();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("db_filename");
			paramInfo.setValue(FileName + "");
			request.addProperty(paramInfo);
			
			paramInfo = new PropertyInfo();			
			paramInfo.setName("db_data");
			paramInfo.setValue(filearray);
			request.addProperty(paramInfo);
			
			// SOAP 1.1 with the .NET encoding style; registering MarshalBase64 lets the byte array
			// travel as base64.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        
	        // The timeout argument is Integer.MAX_VALUE.
	        HttpTransportSE transporte = new HttpTransportSE(SOAP_ADDRESS, 2147483647);
	        boolean ret = false;
	        try
	        {
	        	MarshalBase64 marshal = new MarshalBase64();
	        	marshal.register(envelope);
	        	
	        	transporte.call(SOAP_ACTION, envelope);
	        	String msg = envelope.getResponse().toString();
	        	
	        	// Any other response is treated as error text, and its first four characters are
	        	// dropped from the message.
	        	if (msg.equals("0"))
	        		ret = true;
	        	else
	        		mRetMsg = "Ocorreu um erro no servidor.\n" + msg.substring(4);
			}
	        catch (Exception e)
	        {
	        	mRetMsg = e.getMessage();
			}
			return ret;
		}
	}
	
	/**
	 * Deletes one checked row by Identifica from the local table and from mRecsConferidos, then
	 * recomputes the pending quantities.
	 */
	private class EliminaLancaConf extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog pgDial;
		private String mRetMsg = "";
		private boolean mFinishActivity = false;
		private String mIdentifica = "";

		public EliminaLancaConf(String pIdentifica)
		{
			mIdentifica = pIdentifica;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde","Eliminando Conferência",true,false);
			
			mAllowRead = false;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			boolean Sucesso = false;
			
			try
			{
				dbempresa.open();
				dbempresa.Database().delete("TransferenciasAbertas", "Identifica=?", new String[]{mIdentifica});
				
				// Only the first matching entry is removed.
				for (int z = 0; z < mRecsConferidos.size(); z++)
				{
					if (mRecsConferidos.get(z).Identifica.equals(mIdentifica))
					{
						mRecsConferidos.remove(z);
						break;
					}
				}
				Sucesso = true;
			}
			catch (Exception ex)
			{
				Log.e("Transf_DelLinha", ex.getMessage(), ex);
			}
			finally
			{
				if (dbempresa.Database().isOpen()) dbempresa.close();
			}
			
			return Sucesso;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pgDial.dismiss();
			
			mAllowRead = true;
			mConteudoCodBarras = null;
			
			// The controls are cleared in both outcomes, but the lists are rebuilt only on
			// success.
			LimpaCtrls(true);
			
			if (!result)
			{
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Falha na eliminação do registo", mRetMsg, "Ok");
			}
			else
			{
				AcertaConferidos_Conferir(false);
				setAdapters();
			}
		}
	}
	
	/**
	 * Makes sure TransferenciasAbertas exists with all the expected columns in the company
	 * database, then starts loading.
	 */
	private class CheckTransferenciaInDB extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog pgdial;
		private String mRetMsg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(mctx, "Aguarde por favor","Verificando informação", true, false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			boolean Sucesso = true;
			
			try
			{
				CreateTablesInDB(dbempresa);
			}
			catch (Exception ex)
			{
				Sucesso = false;
				mRetMsg = ex.getMessage();
			}
			finally
			{
				if (dbempresa.Database().isOpen()) dbempresa.close();
			}
				
			return Sucesso;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pgdial.dismiss();
			
			// With no error message, success first imports the tables through the service via
			// SetImportaTab, and a failure without a message goes straight to LoadDados.
			if (mRetMsg.trim().length() == 0)
			{
				if (result)
				{
					SetImportaTab();
				}
				else
				{
					LoadDados dados = new LoadDados(true);
					dados.execute();
				}
			}
			else
			{
				new Alert(mctx).ShowInfoAlert("Atenção:", "Ocorreu uma falha ao preparar a informação\n" + mRetMsg, "Ok");
			}
				
		}
	}
	
	/**
	 * Builds the import request: for each table, its name, a colon, a where clause on this origin
	 * and grouping, and the <@> separator; for grouping G1 the produtos entry ends in
	 * Agrupamento='G1'<@>.
	 */
	private void SetImportaTab()
	{
		
		String sql = "";
		String armOriLit = DatabaseUtils.sqlEscapeString(mArmOri);
		String agrupLit = DatabaseUtils.sqlEscapeString(mAgrupamento);
		
		sql += "localizacao:where TransferenciasAbertas.ArmazemOrigem=" + armOriLit + " and TransferenciasAbertas.Agrupamento=" + agrupLit + "<@>";
		sql += "produtos:where TransferenciasAbertas.ArmazemOrigem=" + armOriLit + " and TransferenciasAbertas.Agrupamento=" + agrupLit + "<@>";
		sql += "produtoscodigosbarras:where TransferenciasAbertas.ArmazemOrigem=" + armOriLit + " and TransferenciasAbertas.Agrupamento=" + agrupLit + "<@>";
		sql += "tablotes:where TransferenciasAbertas.ArmazemOrigem=" + armOriLit + " and TransferenciasAbertas.Agrupamento=" + agrupLit + "<@>";
		sql += "produtosinventario:where TransferenciasAbertas.ArmazemOrigem=" + armOriLit + " and TransferenciasAbertas.Agrupamento=" + agrupLit + "<@>";
		
		// On success the load imports from the online transfer database; on failure only an alert
		// is shown and the screen stays open.
		OL_GetTabelasLista GetDados = new OL_GetTabelasLista(mctx, "conferenciatransfarm_2", sql, "");
		GetDados.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			
			@Override
			public void onFinished(boolean success, String retorno) {
			
				if (success)
				{
					LoadDados dados = new LoadDados(true);
					dados.execute();
				}
				else
				{
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Falha ao importar os dados", retorno, "Ok");
				}
				
			}
		});
		GetDados.doWork();
	}
	
	/**
	 * Accepts either database wrapper: for a DB_Transf the cast to DB_Empresa throws a
	 * ClassCastException, which leads to the second cast, and any other type makes the second cast
	 * throw as well; a null argument reaches the explicit exception.
	 */
	private void CreateTablesInDB(Object pdb) throws Exception
	{
		DB_Empresa dbempresa = null;
		DB_Transf dbtransf = null;
		ArrayList<DBFieldDef> FieldsDefs = new ArrayList<DBFieldDef>();
		
		try
		{
			dbempresa = (DB_Empresa)pdb;
		}
		catch (Exception ex)
		{
			dbtransf = (DB_Transf)pdb;
		}
		
		if (dbempresa == null && dbtransf == null)
			throw new Exception("Falha na criação das tabelas na base de dados");
		
		// The table is created first, and then each column definition below is passed to
		// FuncoesDB.AlterTable for that table.
		if (dbempresa != null)
			FuncoesDB.CreateTable(dbempresa.Database(), "TransferenciasAbertas");
		else
			FuncoesDB.CreateTable(dbtransf.Database(), "TransferenciasAbertas");
		
		// Text columns use case-insensitive collation, quantities and prices are real, and flags
		// are integer.
		FieldsDefs.add(new DBFieldDef("Tipo", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Ano", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Utilizador", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("ArmazemOrigem", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("ArmazemDestino", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Produto", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Descricao", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Quantidade", "real null"));
		FieldsDefs.add(new DBFieldDef("Preco", "real null"));
		FieldsDefs.add(new DBFieldDef("LocalizacaoOrigem", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("LocalizacaoDestino", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Lote", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Estacao", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Sexo", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Referencia", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Modelo", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Cor", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Tamanho", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Comprimento", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Fornece", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("OutUniCod", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("OutUniQuant", "real null"));
		FieldsDefs.add(new DBFieldDef("Identifica", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Agrupamento", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("ObservaGeral", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("AUtil_Memo", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("AUtil_Utilizador", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("AUtil_IdentificaDescontou", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("RegistaMVO", "integer null"));
		FieldsDefs.add(new DBFieldDef("Saft_SerialNumber", "text null COLLATE NOCASE"));
      FieldsDefs.add(new DBFieldDef("UDI", "text null COLLATE NOCASE"));
      
      FieldsDefs.add(new DBFieldDef("CodBarrasTipoCodigo", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("CodBarrasProduto", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("CodBarrasNumeroSerie", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("CodBarrasDataValidade", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("CodBarrasNumeroNacional", "text null COLLATE NOCASE"));
		FieldsDefs.add(new DBFieldDef("Conferido", "integer null"));
		
		if (dbempresa != null)
			FuncoesDB.CreateTable(dbempresa.Database(), "TransferenciasAbertas");
		else
			FuncoesDB.CreateTable(dbtransf.Database(), "TransferenciasAbertas");
		
		for (int i = 0; i < FieldsDefs.size(); i++)
		{
			DBFieldDef fdef = FieldsDefs.get(i);
			
			if (dbempresa != null)
				FuncoesDB.AlterTable(dbempresa.Database(), "TransferenciasAbertas", fdef.dbFieldName, fdef.dbFieldDef);
			else
				FuncoesDB.AlterTable(dbtransf.Database(), "TransferenciasAbertas", fdef.dbFieldName, fdef.dbFieldDef);			
		}
	}
}
