/*
 * Checks one pre-invoice line by line: it imports the document's tables from the server into the
 * local transfer database, lists lines still to check and lines already checked, and posts each
 * check to a SOAP service. A scan or the verify button runs ConverteCodigoProduto and the
 * ValidaProduto task, which fill mRecGravar; ValidaLancaProduto_1 to _5 then validate it and the
 * LancaProduto task sends it, after which AcertaConferidos_Conferir recomputes what is pending. A
 * timer renews a server lock on the document every five seconds, and doFinishWork releases it
 * before calling finish(). mAllowRead gates scans while an entry is in progress.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDouble;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Must be started with the intent from GetBaseIntent, because onCreate reads its extras without a
 * null check. Every call to finish() in this class goes through doFinishWork, so the document lock
 * is released and the scanner receiver unregistered on each exit the activity starts itself,
 * including onPause unless a product search or zone dialog is open.
 */
public class frmConferenciaSepCli_2_Ins extends Activity {

	private Context mctx;
	private String mCliente = "";
	/**
	 * Default warehouse from the intent. ValidaProduto writes it into each entered line and uses
	 * it for the inventory lookup by barcode, but ValidaLancaProduto_1 then overwrites the line's
	 * warehouse with the value of the warehouse selector.
	 */
	private String mArmazem = "";
	/**
	 * Key of the pre-invoice being checked. Concatenated as Tipo + Numero + Ano it is the lock key
	 * sent by TimerExec and doFinishWork, and it filters the import, the lines loaded as pending
	 * and every service call.
	 */
	private String mPreFac_Tipo = "";
	private String mPreFac_Numero = "";
	private String mPreFac_Ano = "";

	/**
	 * Second document whose MovProduto and MovProdutoOutrosDados rows are added to the import
	 * filter in SetImportaTab; no other method in this class reads these three fields.
	 */
	private String mNeg_Tipo = "";
	private String mNeg_Numero = "";
	private String mNeg_Ano = "";
	/**
	 * Document whose MovProduto rows LoadDados reads as the lines already checked, newest first.
	 */
	private String mPos_Tipo = "";
	private String mPos_Numero = "";
	private String mPos_Ano = "";

	private ZebraScanner mZebraScanner;
	/**
	 * Both flags are raised while a child screen or dialog owns the foreground, so onPause does
	 * not treat the pause as leaving and does not call doFinishWork; onActivityResult and the zone
	 * callback lower them again.
	 */
	private boolean mOnPesqProdutos = false;
	private boolean mOnSelZona = false;
	/**
	 * Conference state read from MovConferencia by LoadDados. "Z" blocks launches and deletions
	 * with an info alert and makes Terminar offer only the zone-closing confirmation.
	 */
	private String mEstado = "";

	/**
	 * Daemon timer started in onCreate; its task calls TimerExec on the timer thread and is
	 * cancelled only in doFinishWork.
	 */
	private Timer tmrCheckSrv;

	/**
	 * mRecsConferirBase keeps the pre-invoice lines as loaded and is never filtered. mRecsConferir
	 * is rebuilt from clones of it minus what mRecsConferidos covers, so it must not be treated as
	 * the source of truth. mRecsConferidos keeps the checked lines with the newest at index 0.
	 */
	private ArrayList<CMovProdutoConferencia> mRecsConferir;
	private ArrayList<CMovProdutoConferencia> mRecsConferirBase;
	private ArrayList<CMovProdutoConferencia> mRecsConferidos;

	/**
	 * Lots with their dates, or variant combinations, for the product last validated.
	 * ValidaProduto replaces the list on each run; the lot selector is built from it and
	 * LancaProduto reads it to fill missing lot dates.
	 */
	private ArrayList<CLotesReferencias> mLotesReferencias;

	private ViewFlipper vFlip;
	/**
	 * 0 is the page of lines to check, 1 the page of checked lines; the scan listener ignores
	 * scans while this is 1.
	 */
	private int mActivePage = 0;

	private TextView tvTitle;
	private Button butShow_Pag0;
	private Button butShow_Pag1;

	private TextView tvCliente;
	private TextView tvMorada;
	private Button butTerminar;
	private Button butSelZonaSep;

	private ProdutosConferirAdapter mProdutosConferirAdapter = null;
	private ProdutosConferidosAdapter mProdutosConferidosAdapter = null;
	private EditText txtProduto;
	private Valor evalQuant;
	private ImageButton butMais;
	private ImageButton butMenos;
	private ImageButton butVerProduto;
	private EToggleButton chkLancaScanner;
	private ImageButton butLancar;
	private ImageButton butPesqLote;
	private ImageButton butPesqProduto;
	private TextView tvDescProduto;
	private LinearLayout loLote;
	private LinearLayout loSerialNumber;
	private EditText txtSerialNumber;
	private Esel eselLote;
	private Esel eselArmazem;
	private Esel eselLocalizacao;

	private ListView lvwProdutosConferir;
	private ListView lvwProdutosConferidos;

	/**
	 * Result of CheckCorte for the code last verified; ValidaProduto reads Cortou, CodigoProduto,
	 * tipoCorteQ_P and Corte2 from it, so it must be set by the verify button before that task
	 * runs.
	 */
	private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;

	/**
	 * Entries "code<@>lot;" and "code<@>serial;" built once from the pre-invoice lines;
	 * ValidaLancaProduto_2 checks the entered lot by substring search in mLotesPreFac.
	 */
	private StringBuilder mLotesPreFac = new StringBuilder();
	private StringBuilder mSeriesPreFac = new StringBuilder();

	/**
	 * Selector lists built once by LoadDados as code, Esel_SepField, "code - description",
	 * Esel_SepReg for each row; they stay filled for the life of the activity, so later loads
	 * reuse them.
	 */
	private StringBuilder mListaArmazens = new StringBuilder();
	private StringBuilder mListaLoc = new StringBuilder();

	/**
	 * When true, LoadDados closes the keyboard after loading and then clears it; showing page 1
	 * sets it again.
	 */
	private boolean mEscondeTeclado = true;
	private boolean bigscr;

	/**
	 * Gate for scanner input and for ending an entry: cleared when verification or a server task
	 * starts and set back when the entry ends in an alert, a cancelled dialog or a finished task,
	 * so a scan arriving mid-entry is dropped rather than overwriting mRecGravar.
	 */
	private boolean mAllowRead = false;

	private static int mnuEliConf = 1;

	/**
	 * Parsed content of the last accepted scan. It is cleared when a launch or deletion finishes;
	 * until then ValidaProduto reads its lot and serial, and LancaProduto sends its barcode fields
	 * with the launched line.
	 */
	private ConteudoCodBarras mConteudoCodBarras;

	/**
	 * mZonaSep is the zone shown on the zone button; mProdutoLido is the box text just before
	 * ConverteCodigoProduto replaces it, which ValidaProduto tests for the inventory-barcode
	 * prefix.
	 */
	private String mZonaSep = "";
	private String mProdutoLido = "";

	/**
	 * mRecGravar is the line being entered: ValidaProduto fills it, ValidaLancaProduto_1 copies
	 * the screen values into it, and a successful launch sets it to null until LimpaCtrls creates
	 * a fresh one. mPro is assigned only by ValidaProduto and is read by the lot search button and
	 * by LancaProduto.
	 */
	private CMovProdutoConferencia mRecGravar;
	private Produto mPro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mctx = this;

		// Chooses the tablet layouts here and in both list adapters and the lot selector item
		// layout.
		bigscr = Funcoes.IsBigDisplay(this);

		// sem barra de título e em ecrã completo
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (bigscr) {
			this.setContentView(R.layout.frmconferenciasepcli_2_ins_tab);
		} else {
			this.setContentView(R.layout.frmconferenciasepcli_2_ins);
		}

		// The first check-in runs 100 ms after creation and then every 5000 ms; the daemon flag
		// keeps the timer thread from holding the process alive.
		tmrCheckSrv = new Timer(true);
		tmrCheckSrv.schedule(new TimerTask() {
			public void run() {
				TimerExec();
			}
		}, 100, 5000);

		// Keys missing from the extras leave the field at its empty-string default; the key names
		// must match those written by GetBaseIntent.
		Bundle bundle0 = this.getIntent().getExtras();
		if (bundle0.containsKey("Cliente")) {
			mCliente = bundle0.getString("Cliente");
		}
		if (bundle0.containsKey("Armazem")) {
			mArmazem = bundle0.getString("Armazem");
		}

		if (bundle0.containsKey("PreFac_Tipo")) {
			mPreFac_Tipo = bundle0.getString("PreFac_Tipo");
		}
		if (bundle0.containsKey("PreFac_Numero")) {
			mPreFac_Numero = bundle0.getString("PreFac_Numero");
		}
		if (bundle0.containsKey("PreFac_Ano")) {
			mPreFac_Ano = bundle0.getString("PreFac_Ano");
		}

		if (bundle0.containsKey("Neg_Tipo")) {
			mNeg_Tipo = bundle0.getString("Neg_Tipo");
		}
		if (bundle0.containsKey("Neg_Numero")) {
			mNeg_Numero = bundle0.getString("Neg_Numero");
		}
		if (bundle0.containsKey("Neg_Ano")) {
			mNeg_Ano = bundle0.getString("Neg_Ano");
		}

		if (bundle0.containsKey("Pos_Tipo")) {
			mPos_Tipo = bundle0.getString("Pos_Tipo");
		}
		if (bundle0.containsKey("Pos_Numero")) {
			mPos_Numero = bundle0.getString("Pos_Numero");
		}
		if (bundle0.containsKey("Pos_Ano")) {
			mPos_Ano = bundle0.getString("Pos_Ano");
		}

		// The flipper's first child is the page of lines to check and the second the page of
		// checked lines; the two page buttons move between them with showPrevious and showNext.
		vFlip = (ViewFlipper) findViewById(R.id.vFlipper);
		vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
		vFlip.setInAnimation(mctx, android.R.anim.fade_in);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		setTvTitle();

		butShow_Pag0 = (Button) findViewById(R.id.butShow_Pag0);
		// Only one of the two page buttons is visible at a time, so each click flips exactly one
		// page and the button for the other direction takes its place.
		butShow_Pag0.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mActivePage = 0;
				setTvTitle();
				butShow_Pag1.setVisibility(View.VISIBLE);
				butShow_Pag0.setVisibility(View.GONE);

				vFlip.showPrevious();
				// The keyboard may still be up from page 0's entry fields, so it is closed for
				// whichever of the two fields holds focus.
				if (txtProduto.hasFocus()) {
					MainMod.FechaTeclado(mctx, txtProduto);
				} else if (evalQuant.hasFocus()) {
					MainMod.FechaTeclado(mctx, evalQuant);
				}
			}
		});

		butShow_Pag1 = (Button) findViewById(R.id.butShow_Pag1);
		butShow_Pag1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mActivePage = 1;
				setTvTitle();
				butShow_Pag0.setVisibility(View.VISIBLE);
				butShow_Pag1.setVisibility(View.GONE);
				vFlip.showNext();
				// Marks that the next LoadDados should hide the keyboard again.
				mEscondeTeclado = true;
			}
		});

		evalQuant = (Valor) findViewById(R.id.evalQuant);
		// Every new entry starts with quantity 1; LimpaCtrls(true) restores this value.
		evalQuant.setValor(1);

		txtProduto = (EditText) findViewById(R.id.txtProduto);
		// Gaining focus clears the entry but keeps the quantity, so a quantity set with the plus
		// and minus buttons before typing the product survives. ValidaProduto relies on this
		// listener by requesting focus here before it fills the fields.
		txtProduto.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					LimpaCtrls(false);
				}
			}
		});
		txtProduto.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// A touch also resets the quantity to 1; returning false lets the EditText still
				// handle the touch and place the cursor.
				LimpaCtrls(true);

				return false;
			}
		});

		txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
		txtSerialNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting the whole serial on focus lets a new scan or typed value replace the
				// old one instead of appending to it.
				txtSerialNumber.selectAll();
			}
		});

		butMais = (ImageButton) findViewById(R.id.butMais);
		butMais.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				evalQuant.setValor(evalQuant.getValor() + 1);
			}
		});

		butMenos = (ImageButton) findViewById(R.id.butMenos);
		butMenos.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clamped at zero; ValidaLancaProduto_1 still rejects zero, so the lowest quantity
				// that can be launched is reached by the plus button or the barcode.
				double quant = evalQuant.getValor() - 1;
				if (quant < 0) {
					quant = 0;
				}
				evalQuant.setValor(quant);
			}
		});

		// Botão para validar o produto indicado...
		butVerProduto = (ImageButton) findViewById(R.id.butVerProduto);
		butVerProduto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mProdutoLido = "";
				// Blocks further scans until ValidaProduto or an empty-code return sets mAllowRead
				// again; mProdutoLido is cleared so a stale read code cannot reach ValidaProduto
				// if conversion fails.
				mAllowRead = false;
				String codProduto = Funcoes
						.LimpaStringsChrEsp(txtProduto.getText().toString());

				// se a caixa de texto do produto estiver vazia, não fazer nada
				// ... retornar
				if (codProduto.trim().length() == 0) {
					mAllowRead = true;
					return;
				}
				// With EMP_ZerarProduto equal to 1 the code is passed through Funcoes.Zerar with
				// length 15 and shown in the box, so CheckCorte below reads the adjusted code.
				if (MainMod.EMP_ZerarProduto == 1) {
					codProduto = Funcoes.Zerar(codProduto, 15);
					// colocar o código zerado na caixa de texto...
					txtProduto.setText(codProduto);
				}

				// CheckCorte reads the box text, which already holds any adjusted code; when it
				// cut the code, the cut code replaces both the local value and the box text.
				mCortesCodigoProduto = new CortesCodigoProduto()
						.CheckCorte(txtProduto.getText().toString());
				if (mCortesCodigoProduto.Cortou) {
					codProduto = mCortesCodigoProduto.CodigoProduto;
					// colocar o código corrigido na caixa de texto...
					txtProduto.setText(codProduto);
				}

				ConverteCodigoProduto conv = new ConverteCodigoProduto(mctx,
						codProduto, true, MainMod.DB_Online_Transf);
				conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {

					public void onTerminou(String codProduto,
							boolean activaQuantidade, double quantidade) {
						// Captures the box content before it is overwritten with the converted
						// code, so ValidaProduto can test the code as read for the
						// inventory-barcode prefix.
						mProdutoLido = txtProduto.getText().toString();

						txtProduto.setText(codProduto);

						ValidaProduto valida = new ValidaProduto(codProduto,
								activaQuantidade, quantidade);
						valida.execute();
					}
				});
				conv.Converte();
			}
		});

		butSelZonaSep = (Button) findViewById(R.id.butSelZonaSep);
		butSelZonaSep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The scanner is detached while the dialog is open and mOnSelZona keeps
					// onPause from finishing the activity. An empty zone from the dialog ends the
					// whole check via doFinishWork; otherwise scanning resumes and the zone is
					// shown on the button.
					mZebraScanner.UnregisterReceiver();
					mOnSelZona = true;
					dlg_SelZonaSep dlg = new dlg_SelZonaSep(mctx, mZonaSep,
							mPreFac_Tipo, mPreFac_Numero, mPreFac_Ano);
					dlg.setonSelZonaSepListenerListener(new dlg_SelZonaSep.onSelZonaSepListener() {
						@Override
						public void onSelZonaSep(boolean cancelar,
												 String zonaSep) {
							mOnSelZona = false;
							if (zonaSep.trim().length() == 0) {
								doFinishWork();
							} else {
								mZebraScanner.RegisterReceiver();
								mZonaSep = zonaSep;
								SetZonaNoBotao();
							}
						}
					});
					dlg.show();
				} catch (Exception ex) {
					Log.e("SelZona", ex.getMessage(), ex);
				}
			}
		});

		tvCliente = (TextView) findViewById(R.id.tvCliente);
		tvMorada = (TextView) findViewById(R.id.tvMorada);

		lvwProdutosConferir = (ListView) findViewById(R.id.lvwProdutosConferir);
		// index equals the row position because ProdutosConferirAdapter.getItemId returns the
		// position. The long click copies that row's warehouse and location into the selectors;
		// returning false leaves the event unconsumed.
		lvwProdutosConferir
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int pos, long index) {
						CMovProdutoConferencia rec = mRecsConferir
								.get((int) index);
						eselArmazem.SetChave(rec.Armazem);
						eselLocalizacao.SetChave(rec.Localizacao);
						return false;
					}
				});

		lvwProdutosConferidos = (ListView) findViewById(R.id.lvwProdutosConferidos);

		lvwProdutosConferidos
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(
							ContextMenu menu,
							View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// A closed document (state "Z") only shows an info alert instead of
						// offering deletion.
						if (mEstado.equals("Z")) {
							Alert alerta = new Alert(mctx);

							alerta.ShowInfoAlert(
									"Atenção",
									"Este processo já foi finalizado\nPode apenas encerrar a zona de conferência",
									"Ok");
							return;
						}
						try {
							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
							// Position is captured now because the confirmation arrives later in a
							// callback; only botao == 1 runs EliminaLancaConf with that row's
							// Identifica.
							final int pos = info.position;
							Alert alerta = new Alert(mctx);
							alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context ctx, int botao,
										String aux1, String aux2, String aux3) {
									if (botao == 1) {
										String identifica = mRecsConferidos
												.get(pos).Identifica;
										EliminaLancaConf delConf = new EliminaLancaConf(
												identifica);
										delConf.execute();
									}
								}
							});
							alerta.Show2ButtonAlert(
										"Eliminação de registo",
										"Confirma a eliminação da conferência?",
										"Sim", "Não");
						} catch (Exception ex) {
							Log.e("ConfSepCli_Ctx", ex.getMessage(), ex);
						}
					}
				});

		loSerialNumber = (LinearLayout) findViewById(R.id.loSerialNumber);
		// Lot and serial rows stay hidden until ValidaProduto shows them for a product that needs
		// them; the validation chain decides what is required from their visibility.
		loSerialNumber.setVisibility(View.GONE);

		loLote = (LinearLayout) findViewById(R.id.loLote);
		loLote.setVisibility(View.GONE);

		eselLote = (Esel) findViewById(R.id.eselLote);
		eselArmazem = (Esel) findViewById(R.id.eselArmazem);
		eselLocalizacao = (Esel) findViewById(R.id.eselLocalizacao);

		tvDescProduto = (TextView) findViewById(R.id.tvDescProduto);
		tvDescProduto.setText("");

		// Botão para lançar produto...
		butLancar = (ImageButton) findViewById(R.id.butLancar);
		butLancar.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ValidaLancaProduto_1();
			}
		});

		// When checked, ValidaProduto goes straight into ValidaLancaProduto_1 after a successful
		// validation, so the Lançar button is disabled while the toggle is on.
		chkLancaScanner = (EToggleButton) findViewById(R.id.chkLancaScanner);
		chkLancaScanner.setBigSize(false);
		chkLancaScanner.setOnClicouListener(new EToggleButton.onClicouListener() {

			@Override
			public void onClicou() {
				Funcoes.SaveSetting_Int(mctx, "chkLancaRapido", chkLancaScanner
						.isChecked() ? 1 : 0);
				butLancar.setEnabled(!chkLancaScanner.isChecked());
			}
		});
		// Restores the toggle from the "chkLancaRapido" setting, stored as 1 or 0 by the listener
		// above.
		chkLancaScanner.setChecked(
				Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,
						"chkLancaRapido", 0)), false);

		// Botão Terminar com opção de terminar totalmente ou terminar apenas a
		// Zona...
		butTerminar = (Button) findViewById(R.id.butTerminar);
		// In state "Z" a plain confirmation is shown and returns no selection, so aux1 arrives
		// empty and defaults to "F". Otherwise the single-choice dialog offers "Z" and "F" with
		// "Z" preselected, and its key is passed to FechaProcesso.
		butTerminar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert alerta = new Alert(mctx);
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int botao, String aux1,
										 String aux2, String aux3) {
						if (aux1.trim().length() == 0) {
							aux1 = "F";
						}
						if (botao == 1) {
							FechaProcesso fechaProc = new FechaProcesso(aux1);
							fechaProc.execute();
						}
					}
				});
				if (mEstado.equals("Z")) {

					alerta.Show2ButtonAlert("Encerramento",
							"Confirma o encerramento da zona de conferência?",
							"Sim", "Não");
				} else {
					alerta.ShowSingleSelDialog("Encerramento do Processo", "Ok", "Cancelar",
							"Z:Encerrar conferência do documento;"
									+
									"F:Encerrar conferência da zona;",
							"Z");
				}
			}
		});

		// Botão para pesquisar lotes ...
		butPesqLote = (ImageButton) findViewById(R.id.butPesqLote);
		butPesqLote.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Lists lots for the code in the product box; setControlaDataValidade_Fabrico
				// reads mPro, which is set only after ValidaProduto has run for a product. The
				// chosen key becomes the lot selector value.
				Dlg_PesqTabelas dlg0 = new Dlg_PesqTabelas(mctx, "Tabela de Lotes",
						"TabLotes", txtProduto.getText().toString());
				dlg0.setDBName(MainMod.DB_Online_Transf);
				dlg0.setControlaDataValidade_Fabrico(mPro.ControlaDataValidade_Fabrico);

				dlg0.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
					@Override
					public void OnPesqTabelas(Boolean sel, String chave) {
						eselLote.SetChave(chave);
					}
				});
				dlg0.show();
			}
		});

		// Botão para pesquisar produtos ...
		butPesqProduto = (ImageButton) findViewById(R.id.butPesqProduto);
		butPesqProduto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Searches products in the warehouse currently in the selector; mOnPesqProdutos
				// keeps onPause from finishing while the search activity is in front, and
				// onActivityResult lowers it.
				Intent pesquisaIntent = frmProdBasePesquisa
						.GetBaseIntent(
								mctx,
								eselArmazem.GetChave(),
								true,
								MainMod.DB_Online_Transf);

				mOnPesqProdutos = true;
				startActivityForResult(pesquisaIntent,
						MainMod.FRMPRODBASEPESQUISA);
			}
		});

		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {

			@Override
			public void ScanReceived(String Data,
					ArrayList<byte[]> DataBytes) {
				// The entry is cleared before the page and mAllowRead checks, so any scan resets
				// the fields even when it is then ignored.
				LimpaCtrls(true);
				if (mActivePage != 1 && mAllowRead) {
					ConteudoCodBarras local;

					// The byte form of the scan is preferred when present; the parsed content is
					// kept in mConteudoCodBarras for ValidaProduto and LancaProduto.
					if (DataBytes != null) {
						local = new ConteudoCodBarras(DataBytes);
					} else {
						local = new ConteudoCodBarras(Data);
					}

					mConteudoCodBarras = local;

					String codigoProduto = local.getCodProduto();
					// A scan with no product code leaves the box empty and does not start
					// verification.
					if (codigoProduto.trim().length() == 0) {
						return;
					}

					txtProduto.setText(codigoProduto);
					butVerProduto.performClick();
				}
			}
		});
		mZebraScanner.RegisterReceiver();

		// Starts the import; its success callback runs LoadDados, which fills the lists and allows
		// scanning.
		SetImportaTab();
	}

	private void TimerExec() {
		// Renews the lock on "ConfSepCli" for this pre-invoice key. It runs on the timer thread
		// every five seconds and from each import progress update; a failed renewal shows an alert
		// whose OK ends the check through doFinishWork.
		OL_LockUnlockProcesso_CheckIn lockUnlockProcessoCheckIn =
				new OL_LockUnlockProcesso_CheckIn(
						mctx,
						"ConfSepCli",
						mPreFac_Tipo + mPreFac_Numero + mPreFac_Ano);

		lockUnlockProcessoCheckIn.setonLockUnlockCompletedListener(
				new WS_FuncoesComuns.onLockUnlockCompletedListener() {
					@Override
					public void onLockUnlockCompleted(boolean mRet, String msg) {
						if (!mRet) {
							Alert alerta = new Alert(mctx);
							alerta.setOnRetAlertListener(
									new Alert.RetAlertListener() {

										public void RetAlert(Context context, int botao,
															 String aux1, String aux2, String aux3) {
											doFinishWork();
										}
									});
							alerta.ShowInfoAlert(
									"Falha de comunicação com o Serviço!",
									"A conferência vai ser terminada!",
									"Ok");
						}
					}
				});

		lockUnlockProcessoCheckIn.execute();
	}

	private void SetZonaNoBotao() {
		butSelZonaSep.setText(mZonaSep);
	}

	private void setTvTitle() {
		if (mActivePage == 0) {
			// Titles read "Conferência: " or "Conferidos: " followed by Tipo, Ano and Numero, e.g.
			// "FT 24/15" style with "/" between year and number, matching the page in mActivePage.
			tvTitle.setText("Conferência: " + mPreFac_Tipo + " " + mPreFac_Ano
					+ "/" + mPreFac_Numero);
		} else {
			tvTitle.setText("Conferidos: " + mPreFac_Tipo + " " + mPreFac_Ano
					+ "/" + mPreFac_Numero);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared before the result checks so a cancelled search also lets onPause finish the
		// activity again.
		mOnPesqProdutos = false;

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MainMod.FRMPRODBASEPESQUISA) {

				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// The chosen product arrives as the serializable "ProdutoSel"; its code is
						// placed in the box and verified exactly as a typed code.
						Produto rec = (Produto) bundle.getSerializable("ProdutoSel");

						txtProduto.setText(rec.Codigo);
						butVerProduto.performClick();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends the check and releases the lock, except while the product search
		// or zone dialog is open.
		if (!mOnPesqProdutos && !mOnSelZona) {
			doFinishWork();
		}
	}

	@Override
	public void onBackPressed() {
		doFinishWork();
	}

	private void doFinishWork() {
		// Stops scanning and renewal first so no check-in or scan runs after the unlock; finish()
		// runs in the unlock callback whatever its result.
		mZebraScanner.UnregisterReceiver();
		tmrCheckSrv.cancel();
		OL_LockUnlockProcesso lockUnlockProcesso = new OL_LockUnlockProcesso(
				mctx,
				"ConfSepCli",
				mPreFac_Tipo + mPreFac_Numero + mPreFac_Ano,
				true);

		lockUnlockProcesso.setonLockUnlockCompletedListener(
				new WS_FuncoesComuns.onLockUnlockCompletedListener() {
					@Override
					public void onLockUnlockCompleted(boolean mRet, String msg)  {
						finish();
					}
				});

		lockUnlockProcesso.execute();
	}

	private void SetImportaTab() {
		// Builds the import request as "table:Where condition<@>" segments concatenated into one
		// string; the values are placed between single quotes as they are.
		String importFieldsPreFat = "movconferencia:"
				+ "Where MovConferencia.PreFac_Tipo='" + mPreFac_Tipo + "' "
				+ "and MovConferencia.PreFac_Numero='" + mPreFac_Numero + "' "
				+ "and MovConferencia.PreFac_Ano='" + mPreFac_Ano + "'"
				+ "<@>";

		String importFieldsCliente = "movcliente:"
				+ "Where MovCliente.Tipo='" + mPreFac_Tipo + "' "
				+ "and MovCliente.Numero='" + mPreFac_Numero + "' "
				+ "and MovCliente.Ano='" + mPreFac_Ano + "'"
				+ "<@>";

		// The MovProduto and MovProdutoOutrosDados filters cover the pre-invoice, Neg and Pos
		// documents with OR, and their "table:Where " prefix is added when the string is assembled
		// below.
		String importFieldsProdutos =
				"( MovProduto.Tipo='" + mPreFac_Tipo + "' "
						+ "and MovProduto.Numero='" + mPreFac_Numero + "' "
						+ "and MovProduto.Ano='" + mPreFac_Ano + "') or "
						+ "( MovProduto.Tipo='" + mNeg_Tipo + "' "
						+ "and MovProduto.Numero='" + mNeg_Numero + "' "
						+ "and MovProduto.Ano='" + mNeg_Ano + "') or "
						+ "( MovProduto.Tipo='" + mPos_Tipo + "' "
						+ "and MovProduto.Numero='" + mPos_Numero + "' "
						+ "and MovProduto.Ano='" + mPos_Ano + "') "
						+ "<@>";

		String importFieldsClientes = "clientes:"
				+ "Where Clientes.Codigo='" + mCliente + "'"
				+ "<@>";

		String importFieldsClientesMoradas = "clientesmoradas:"
				+ "Where ClientesMoradas.Cliente='" + mCliente + "'"
				+ "<@>";

		String importFieldsMovProdutoSM =
				"( MovProdutoOutrosDados.Tipo='" + mPreFac_Tipo + "' "
						+ "and MovProdutoOutrosDados.Numero='" + mPreFac_Numero + "' "
						+ "and MovProdutoOutrosDados.Ano='" + mPreFac_Ano + "') or "
						+ "( MovProdutoOutrosDados.Tipo='" + mNeg_Tipo + "' "
						+ "and MovProdutoOutrosDados.Numero='" + mNeg_Numero + "' "
						+ "and MovProdutoOutrosDados.Ano='" + mNeg_Ano + "') or "
						+ "( MovProdutoOutrosDados.Tipo='" + mPos_Tipo + "' "
						+ "and MovProdutoOutrosDados.Numero='" + mPos_Numero + "' "
						+ "and MovProdutoOutrosDados.Ano='" + mPos_Ano + "') "
						+ "<@>";

		String importFieldsProdutos2 = "produtos:"
				+ "Where MovProduto.Tipo='" + mPreFac_Tipo + "' "
				+ "and MovProduto.Numero='" + mPreFac_Numero + "' "
				+ "and MovProduto.Ano='" + mPreFac_Ano + "' "
				+ "<@>";

		String importFieldsProdutosCodBarras = "produtoscodigosbarras:"
				+ "Where MovProduto.Tipo='" + mPreFac_Tipo + "' "
				+ "and MovProduto.Numero='" + mPreFac_Numero + "' "
				+ "and MovProduto.Ano='" + mPreFac_Ano + "' "
				+ "<@>";

		String importFieldsProdutosInventario = "produtosinventario:"
				+ "Where MProSep.Tipo='" + mPreFac_Tipo + "' "
				+ "and MProSep.Numero='" + mPreFac_Numero + "' "
				+ "and MProSep.Ano='" + mPreFac_Ano + "' "
				+ "<@>";

		String importFieldsTabLotes = "tablotes:"
				+ "Where MovProduto.Tipo='" + mPreFac_Tipo + "' "
				+ "and MovProduto.Numero='" + mPreFac_Numero + "' "
				+ "and MovProduto.Ano='" + mPreFac_Ano + "'"
				+ "<@>";

		// Segment order: MovConferencia, MovCliente, MovProduto, Clientes, ClientesMoradas,
		// MovProdutoOutrosDados, Produtos, codigos de barras, inventario and TabLotes, each ended
		// by "<@>".
		String importFields = importFieldsPreFat + importFieldsCliente + "movProduto:Where "
				+ importFieldsProdutos + importFieldsClientes
				+ importFieldsClientesMoradas + "movprodutooutrosdados:Where "
				+ importFieldsMovProdutoSM + importFieldsProdutos2
				+ importFieldsProdutosCodBarras + importFieldsProdutosInventario
				+ importFieldsTabLotes;

		OL_GetTabelasLista getTabelas = new OL_GetTabelasLista(
				mctx,
				"conferenciasepcli_2",
				importFields, "");
		// A failed import only shows the message and leaves the activity open with scanning still
		// disabled, because mAllowRead is first set by LoadDados.
		getTabelas.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			@Override
			public void onFinished(boolean mRet, String msg) {
				if (!mRet) {
					Alert alerta = new Alert(mctx);
					alerta.ShowInfoAlert("Falha ao importar os dados", msg, "Ok");
				} else {
					new LoadDados().execute();
				}
			}
		});
		getTabelas.setOnUpdateListener(new OL_GetTabelasLista.onUpdateListener() {
			@Override
			public void onUpdate(String message) {
				TimerExec();
			}
		});
		getTabelas.doWork();
	}

	/**
	 * Reads the imported tables on a background thread: the header, the selector lists, the
	 * pre-invoice lines as pending and the Pos document lines as checked, then reconciles them.
	 * Any exception or a missing header returns false, and onPostExecute then ends the activity
	 * after an alert.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;

		private String mClienteDesc = "";
		private String mMoradaDesc = "";

		private String firstArm = "";
		private String firstLoc = "";
		private String mRetLoadDados = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pgDial = ProgressDialog.show(mctx, "Aguarde por favor",
					"Carregando dados", true, false);

			// Invalidates the old adapter because the record lists are about to be replaced on the
			// background thread.
			if (mProdutosConferirAdapter != null) {
				mProdutosConferirAdapter.notifyDataSetInvalidated();
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf);

			try {
				db.open();

				ArrayList<String> argsList = new ArrayList<>();

				argsList.add(mPreFac_Tipo);
				argsList.add(mPreFac_Numero);
				argsList.add(mPreFac_Ano);

				// The header row joins client, conference and address of the pre-invoice; no row
				// means the pre-invoice was not imported, which ends the activity.
				StringBuilder sql0 = new StringBuilder()
						.append("Select ")
						.append("MovCliente.Descricao, ")
						.append("IfNull(ClientesMoradas.Descricao,'') as MoradaDesc, ")
						.append("MovConferencia.ZonaSeparacao, ")
						.append("MovConferencia.Estado ")
						.append("From MovCliente ")
						.append("Inner Join MovConferencia on ")
						.append("    MovConferencia.PreFac_Tipo = MovCliente.Tipo and ")
						.append("    MovConferencia.PreFac_Numero = MovCliente.Numero and ")
						.append("    MovConferencia.PreFac_Ano = MovCliente.Ano ")
						.append("Left Outer Join ClientesMoradas on ")
						.append("    ClientesMoradas.Cliente = MovCliente.Codigo and ")
						.append("    ClientesMoradas.Codigo = MovCliente.CodigoMorada ")
						.append("Where ")
						.append("MovCliente.Tipo = ? ")
						.append("and MovCliente.Numero = ? ")
						.append("and MovCliente.Ano=? ");

				String sql = sql0.toString();

				Cursor rs = db.Database().rawQuery(sql,
						argsList.toArray(new String[argsList.size()]));
				if (!rs.moveToNext()) {
					mRetLoadDados = "A pré-fatura selecionada não foi encontrada";
					rs.close();
					return false;
				}
				mClienteDesc = rs.getString(rs.getColumnIndex("Descricao"));
				mMoradaDesc = rs.getString(rs.getColumnIndex("MoradaDesc"));
				mZonaSep = rs.getString(rs.getColumnIndex("ZonaSeparacao"));
				mEstado = rs.getString(rs.getColumnIndex("Estado"));
				rs.close();

				// An empty address description from the IfNull is shown as the default-address
				// text.
				if (mMoradaDesc.trim().length() == 0) {
					mMoradaDesc = "Morada por defeito";
				}

				// The lists are built only when empty; firstArm and firstLoc take the first code
				// read and are overridden below by the first pending line.
				if (mListaArmazens.length() == 0) {
					rs = db.Database()
							.rawQuery("Select Codigo, Descricao from Armazens",
									null);
					while (rs.moveToNext()) {
						if (firstArm.trim().length() == 0) {
							firstArm = rs.getString(rs.getColumnIndex("Codigo"));
						}
						mListaArmazens.append(rs.getString(rs
								.getColumnIndex("Codigo")));
						mListaArmazens.append(MainMod.Esel_SepField);
						mListaArmazens.append(rs.getString(rs
								.getColumnIndex("Codigo"))
								+ " - "
								+ rs.getString(rs.getColumnIndex("Descricao")));
						mListaArmazens.append(MainMod.Esel_SepReg);
					}
					rs.close();
				}

				if (mListaLoc.length() == 0) {
					rs = db.Database().rawQuery(
							"Select Codigo, Descricao from Localizacao", null);
					while (rs.moveToNext()) {
						if (firstLoc.trim().length() == 0) {
							firstLoc = rs.getString(rs.getColumnIndex("Codigo"));
						}
						mListaLoc.append(rs
								.getString(rs.getColumnIndex("Codigo")));
						mListaLoc.append(MainMod.Esel_SepField);
						mListaLoc.append(rs
								.getString(rs.getColumnIndex("Codigo"))
								+ " - "
								+ rs.getString(rs.getColumnIndex("Descricao")));
						mListaLoc.append(MainMod.Esel_SepReg);
					}
					rs.close();
				}

				// New lists replace the old ones; the adapters read the fields at call time, so
				// setAdapters in onPostExecute picks them up.
				mRecsConferirBase = new ArrayList<>();
				mRecsConferir = new ArrayList<>();
				mRecsConferidos = new ArrayList<>();

				// Pending lines come from the pre-invoice ordered by warehouse, location, code and
				// record number; Saft_SerialNumber is selected but not read into these records.
				StringBuilder sql2 = new StringBuilder()
						.append("Select ")
						.append("MovProduto.NumRegisto, ")
						.append("MovProduto.Codigo, ")
						.append("MovProduto.Descricao, ")
						.append("MovProduto.QuantNormal, ")
						.append("MovProduto.Lote, ")
						.append("MovProduto.DataFabrico, ")
						.append("MovProduto.DataValidade, ")
						.append("MovProduto.Estacao, ")
						.append("MovProduto.Sexo, ")
						.append("MovProduto.Referencia, ")
						.append("MovProduto.Modelo, ")
						.append("MovProduto.Cor, ")
						.append("MovProduto.Tamanho, ")
						.append("MovProduto.Comprimento, ")
						.append("MovProduto.Fornece, ")
						.append("IfNull(MovProdutoOutrosDados.Saft_SerialNumber,'') as Saft_SerialNumber, ")
						.append("IfNull(MovProdutoOutrosDados.UDI,'') as UDI, ")
						.append("MovProduto.Identifica, ")
						.append("Produtos.Lote as Pro_Lote, ")
						.append("Produtos.Referencia as Pro_Referencia, ")
						.append("MovProduto.Armazem, ")
						.append("MovProduto.Localizacao, ")
						.append("Produtos.ControlaDataValidade_Fabrico as Pro_ControlaDataValidade_Fabrico ")
						.append("from MovProduto ")
						.append("Inner Join Produtos on ")
						.append("    Produtos.Codigo = MovProduto.Codigo ")
						.append("Left Outer Join MovProdutoOutrosDados on ")
						.append("    MovProdutoOutrosDados.Tipo = MovProduto.Tipo and ")
						.append("    MovProdutoOutrosDados.Numero = MovProduto.Numero and ")
						.append("    MovProdutoOutrosDados.Ano = MovProduto.Ano ")
						.append(" and MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ")
						.append("Where ")
						.append("MovProduto.Tipo=? and ")
						.append("MovProduto.Numero=? and ")
						.append("MovProduto.Ano=? ")
						.append("Order By ")
						.append("MovProduto.Armazem, ")
						.append("MovProduto.Localizacao, ")
						.append("MovProduto.Codigo, ")
						.append("MovProduto.NumRegisto ");

				String sql3 = sql2.toString();

				rs = db.Database().rawQuery(sql3,
						argsList.toArray(new String[argsList.size()]));
				int i = 10;
				while (rs.moveToNext()) {
					if (i == 10) {
						i = 0;
					}
					CMovProdutoConferencia rec = new CMovProdutoConferencia();

					rec.NumRegisto = rs.getInt(rs
							.getColumnIndex("NumRegisto"));
					rec.Codigo = rs.getString(rs
							.getColumnIndex("Codigo"));
					rec.Descricao = rs.getString(rs
							.getColumnIndex("Descricao"));
					rec.QuantNormal = rs.getDouble(rs
							.getColumnIndex("QuantNormal"));
					// TempQuantCtrl is the quantity still to check; it starts equal to QuantNormal
					// and AcertaConferidos_Conferir lowers it.
					rec.TempQuantCtrl = rs.getDouble(rs
							.getColumnIndex("QuantNormal"));
					rec.Estacao = rs.getString(rs
							.getColumnIndex("Estacao"));
					rec.Sexo = rs.getString(rs
							.getColumnIndex("Sexo"));
					rec.Referencia = rs.getString(rs
							.getColumnIndex("Referencia"));
					rec.Modelo = rs.getString(rs
							.getColumnIndex("Modelo"));
					rec.Cor = rs.getString(rs
							.getColumnIndex("Cor"));
					rec.Tamanho = rs.getString(rs
							.getColumnIndex("Tamanho"));
					rec.Comprimento = rs.getString(rs
							.getColumnIndex("Comprimento"));
					rec.Fornece = rs.getString(rs
							.getColumnIndex("Fornece"));
					rec.Lote = rs.getString(rs
							.getColumnIndex("Lote"));
					rec.DataFabrico = rs.getString(rs
							.getColumnIndex("DataFabrico"));
					rec.DataValidade = rs.getString(rs
							.getColumnIndex("DataValidade"));
					rec.Identifica = rs.getString(rs
							.getColumnIndex("Identifica"));
					rec.Pro_Lote = rs.getInt(rs
							.getColumnIndex("Pro_Lote"));
					rec.Pro_Referencia = rs.getInt(rs
							.getColumnIndex("Pro_Referencia"));
					rec.Pro_ControlaDataValidade_Fabrico = rs.getInt(rs
							.getColumnIndex("Pro_ControlaDataValidade_Fabrico"));
					rec.Armazem = rs.getString(rs
							.getColumnIndex("Armazem"));
					if (rec.Armazem.equals("002")) {
						rec.Armazem = rec.Armazem;
					}
					rec.Localizacao = rs.getString(rs
							.getColumnIndex("Localizacao"));

					// The base keeps the original record and a clone goes to the pending list, so
					// later reconciliation never alters the base.
					mRecsConferirBase.add(rec);
					mRecsConferir.add((CMovProdutoConferencia) rec.clone());
				}
				rs.close();

				// Built once per activity from the pending lines, adding each "code<@>value;" only
				// if not already present.
				if (mLotesPreFac.toString().trim().length() == 0
						&& mSeriesPreFac.toString().trim().length() == 0) {
					for (CMovProdutoConferencia recLotesPreFac : mRecsConferir) {
						if (recLotesPreFac.Pro_Lote == 1) {
							String aux = recLotesPreFac.Codigo + "<@>"
									+ recLotesPreFac.Lote + ";";
							if (!mLotesPreFac.toString().contains(aux)) {
								mLotesPreFac.append(aux);
							}
						}

						if (recLotesPreFac.Saft_SerialNumber.trim().length() > 0) {
							String aux = recLotesPreFac.Codigo + "<@>"
									+ recLotesPreFac.Saft_SerialNumber + ";";
							if (!mSeriesPreFac.toString().contains(aux)) {
								mSeriesPreFac.append(aux);
							}
						}
					}
				}

				// Checked lines also read MVO_NumeroSerie and are ordered by record number
				// descending, which matches LancaProduto inserting new lines at index 0.
				StringBuilder sql4 = new StringBuilder()
						.append("Select ")
						.append("MovProduto.NumRegisto, ")
						.append("MovProduto.Codigo, ")
						.append("MovProduto.Descricao, ")
						.append("MovProduto.QuantNormal, ")
						.append("MovProduto.Lote, ")
						.append("MovProduto.DataFabrico, ")
						.append("MovProduto.DataValidade, ")
						.append("MovProduto.Estacao, ")
						.append("MovProduto.Sexo, ")
						.append("MovProduto.Referencia, ")
						.append("MovProduto.Modelo, ")
						.append("MovProduto.Cor, ")
						.append("MovProduto.Tamanho, ")
						.append("MovProduto.Comprimento, ")
						.append("MovProduto.Fornece, ")
						.append("IfNull(MovProdutoOutrosDados.Saft_SerialNumber,'') as Saft_SerialNumber, ")
						.append("IfNull(MovProdutoOutrosDados.UDI,'') as UDI, ")
						.append("MovProduto.Identifica,  ")
						.append("Produtos.Lote as Pro_Lote, ")
						.append("Produtos.Referencia as Pro_Referencia, ")
						.append("MovProduto.Armazem, ")
						.append("MovProduto.Localizacao, ")
						.append("Produtos.ControlaDataValidade_Fabrico as Pro_ControlaDataValidade_Fabrico, ")
						.append("IfNull(MovProduto.MVO_NumeroSerie,'') as MVO_NumeroSerie  ")
						.append("from MovProduto ")
						.append("Inner Join Produtos on ")
						.append("    Produtos.Codigo = MovProduto.Codigo ")
						.append("Left Outer Join MovProdutoOutrosDados on ")
						.append("    MovProdutoOutrosDados.Tipo = MovProduto.Tipo and ")
						.append("    MovProdutoOutrosDados.Numero = MovProduto.Numero and ")
						.append("    MovProdutoOutrosDados.Ano = MovProduto.Ano ")
						.append(" and MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ")
						.append("Where ")
						.append("MovProduto.Tipo=? and ")
						.append("MovProduto.Numero=? and ")
						.append("MovProduto.Ano=? ")
						.append("Order By ")
						.append("MovProduto.NumRegisto Desc, ")
						.append("MovProduto.Armazem, ")
						.append("MovProduto.Localizacao, ")
						.append("MovProduto.Codigo");

				String sql5 = sql4.toString();

				// The same arguments now select the Pos document instead of the pre-invoice.
				argsList.clear();
				argsList.add(mPos_Tipo);
				argsList.add(mPos_Numero);
				argsList.add(mPos_Ano);

				rs = db.Database().rawQuery(sql5,
						argsList.toArray(new String[argsList.size()]));
				i = 10;
				while (rs.moveToNext()) {
					if (i == 10) {
						i = 0;
					}
					CMovProdutoConferencia rec = new CMovProdutoConferencia();

					rec.NumRegisto = rs.getInt(rs
							.getColumnIndex("NumRegisto"));
					rec.Codigo = rs.getString(rs
							.getColumnIndex("Codigo"));
					rec.Descricao = rs.getString(rs
							.getColumnIndex("Descricao"));
					rec.QuantNormal = rs.getDouble(rs
							.getColumnIndex("QuantNormal"));
					rec.Estacao = rs.getString(rs
							.getColumnIndex("Estacao"));
					rec.Sexo = rs.getString(rs
							.getColumnIndex("Sexo"));
					rec.Referencia = rs.getString(rs
							.getColumnIndex("Referencia"));
					rec.Modelo = rs.getString(rs
							.getColumnIndex("Modelo"));
					rec.Cor = rs.getString(rs
							.getColumnIndex("Cor"));
					rec.Tamanho = rs.getString(rs
							.getColumnIndex("Tamanho"));
					rec.Comprimento = rs.getString(rs
							.getColumnIndex("Comprimento"));
					rec.Fornece = rs.getString(rs
							.getColumnIndex("Fornece"));
					rec.Lote = rs.getString(rs
							.getColumnIndex("Lote"));
					rec.DataFabrico = rs.getString(rs
							.getColumnIndex("DataFabrico"));
					rec.DataValidade = rs.getString(rs
							.getColumnIndex("DataValidade"));
					rec.Identifica = rs.getString(rs
							.getColumnIndex("Identifica"));
					rec.Pro_Lote = rs.getInt(rs
							.getColumnIndex("Pro_Lote"));
					rec.Pro_Referencia = rs.getInt(rs
							.getColumnIndex("Pro_Referencia"));
					rec.Pro_ControlaDataValidade_Fabrico = rs.getInt(rs
							.getColumnIndex("Pro_ControlaDataValidade_Fabrico"));
					rec.Armazem = rs.getString(rs
							.getColumnIndex("Armazem"));
					rec.Localizacao = rs.getString(rs
							.getColumnIndex("Localizacao"));
					rec.Saft_SerialNumber = rs.getString(rs
							.getColumnIndex("Saft_SerialNumber"));
					rec.MVO_NumeroSerie = rs.getString(rs
							.getColumnIndex("MVO_NumeroSerie"));

					mRecsConferidos.add(rec);
				}
				rs.close();

				// Reconciles without refreshing the lists, because the adapters are created in
				// onPostExecute on the UI thread.
				AcertaConferidos_Conferir(false);

				// The selectors start at the warehouse and location of the first pending line when
				// there is one.
				if (mRecsConferir.size() > 0) {
					firstArm = mRecsConferir.get(0).Armazem;
					firstLoc = mRecsConferir.get(0).Localizacao;
				}

			} catch (Exception ex) {
				Log.e("ConfSepCli_2_LoadDados", ex.getMessage(), ex);
				return false;
			} finally {
				if (db.Database().isOpen()) {
					db.close();
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean mRet) {
			super.onPostExecute(mRet);

			pgDial.dismiss();
			// Scanning is allowed again even after a failure, since the failure alert then ends
			// the activity.
			mAllowRead = true;
			if (!mRet) {
				Alert alerta = new Alert(mctx);
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {

					public void RetAlert(Context context, int botao,
							String aux1, String aux2, String aux3) {
						doFinishWork();
					}
				});
				alerta.ShowInfoAlert("Atenção", mRetLoadDados, "Ok");
			} else {

				eselArmazem.SetLista(mListaArmazens.toString(),
						MainMod.Esel_SepField, MainMod.Esel_SepReg);
				eselLocalizacao.SetLista(mListaLoc.toString(),
						MainMod.Esel_SepField, MainMod.Esel_SepReg);

				eselArmazem.SetChave(firstArm);
				eselLocalizacao.SetChave(firstLoc);

				tvCliente.setText(mClienteDesc);
				tvMorada.setText(mMoradaDesc);

				setAdapters();

				if (mEscondeTeclado) {
					MainMod.FechaTeclado(mctx, evalQuant);
					mEscondeTeclado = false;
				}

				// Without a zone the zone dialog opens at once, and an empty choice there ends the
				// check.
				if (mZonaSep.trim().length() == 0) {
					butSelZonaSep.performClick();
				} else {
					SetZonaNoBotao();
				}
				butShow_Pag1.setVisibility(View.VISIBLE);
				// With nothing left to check the screen switches to the checked-lines page.
				if (mRecsConferir.size() == 0){
					butShow_Pag1.performClick();
				}
			}
		}
	}

	/**
	 * Rebuilds mRecsConferir from clones of the base and subtracts checked quantities per
	 * getChave. For key K with pending rows of 3 and 2 and one checked row of 4: the first pending
	 * row takes 3 (pending 0, checked left 1), the second takes 1 (pending 1, checked 0), so only
	 * the second row stays, showing 1. Checked quantity beyond what is pending stays unmatched.
	 */
	private void AcertaConferidos_Conferir(boolean doRefresh) {

		mRecsConferir.clear();
		for (CMovProdutoConferencia rec : mRecsConferirBase) {
			try {
				mRecsConferir.add((CMovProdutoConferencia) rec.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		double temp = 0;
		for (int r = 0; r < mRecsConferidos.size(); r++) {
			// Each call starts every checked row's TempQuantCtrl from its full QuantNormal, so
			// repeated calls give the same result.
			mRecsConferidos.get(r).TempQuantCtrl = mRecsConferidos.get(r).QuantNormal;
		}

		for (int r1 = 0; r1 < mRecsConferir.size(); r1++) {
			CMovProdutoConferencia recProdutoConferir = mRecsConferir.get(r1);
			for (int r2 = 0; r2 < mRecsConferidos.size(); r2++) {
				CMovProdutoConferencia recProdutoConferidos = mRecsConferidos
						.get(r2);

				if (recProdutoConferir.getChave().equals(
						recProdutoConferidos.getChave())) {

					// Rows already used up on either side are skipped, so each unit of checked
					// quantity is consumed by one pending row only.
					if (recProdutoConferidos.TempQuantCtrl > 0
							&& recProdutoConferir.TempQuantCtrl > 0) {

						if (recProdutoConferir.TempQuantCtrl >= recProdutoConferidos.TempQuantCtrl) {
							temp = recProdutoConferir.TempQuantCtrl
									- recProdutoConferidos.TempQuantCtrl;
							recProdutoConferir.TempQuantCtrl = temp;
							recProdutoConferidos.TempQuantCtrl = 0;
						} else {
							temp = recProdutoConferidos.TempQuantCtrl
									- recProdutoConferir.TempQuantCtrl;
							recProdutoConferidos.TempQuantCtrl = temp;
							recProdutoConferir.TempQuantCtrl = 0;
						}
					}
				}
			}
		}

		// Removal runs from the end so the indices not yet visited stay valid; rows at zero or
		// below disappear from the pending list.
		for (int r3 = mRecsConferir.size() - 1; r3 >= 0; r3--) {
			if (mRecsConferir.get(r3).TempQuantCtrl <= 0) {
				mRecsConferir.remove(r3);
			}
		}

		if (doRefresh) {
			setAdapters();
		}
	}

	/**
	 * Rows show the quantity still to check (TempQuantCtrl), plus lot, variant and serial details
	 * when the product uses them.
	 */
	public class ProdutosConferirAdapter extends BaseAdapter {
		public int getCount() {
			return mRecsConferir.size();
		}

		public Object getItem(int arg0) {
			return mRecsConferir.get(arg0);
		}

		/**
		 * The id is the position; the long-click listener uses it as the index into mRecsConferir.
		 */
		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {

			// pegar registo...
			final CMovProdutoConferencia rec = mRecsConferir.get(arg0);

			if (arg1 == null) {
				LayoutInflater inflater = (LayoutInflater) mctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) {
					arg1 = inflater.inflate(
							R.layout.frmconferenciasepcli_2_insrow_tab, null);
				} else {
					arg1 = inflater
							.inflate(R.layout.frmconferenciasepcli_2_insrow,
									null);
				}
			}

			TextView tvProd = (TextView) arg1.findViewById(R.id.tvProduto);
			tvProd.setText(rec.Codigo + " - " + rec.Descricao);
			TextView tvQuant = (TextView) arg1.findViewById(R.id.tvQuant);
			tvQuant.setText(Funcoes.FDNum(rec.TempQuantCtrl,
					MainMod.Config_CasaDecQuant));

			// dados dos lotes
			LinearLayout loLote = (LinearLayout) arg1.findViewById(R.id.loLote);
			LinearLayout loReferencia = (LinearLayout) arg1
					.findViewById(R.id.loReferencia);
			LinearLayout loSerialNumber = (LinearLayout) arg1
					.findViewById(R.id.loSerialNumber);

			TextView tvArm = (TextView) arg1.findViewById(R.id.tvArm);
			tvArm.setText("Arm.: " + rec.Armazem);
			TextView tvLoc = (TextView) arg1.findViewById(R.id.tvLoc);
			tvLoc.setText("Loc.: " + rec.Localizacao);

			if (rec.Pro_Lote == 0) {
				loLote.setVisibility(View.GONE);
			} else {
				TextView tvLote = (TextView) arg1.findViewById(R.id.tvLote);
				tvLote.setText("Lote: " + rec.Lote);
				TextView tvData = (TextView) arg1
						.findViewById(R.id.tvDataFabricoValidade);
				if (rec.Pro_ControlaDataValidade_Fabrico == 1) {
					tvData.setText("Fabrico: " + Funcoes.gData(rec.DataFabrico));
				} else {
					tvData.setText("Validade: " + Funcoes.gData(rec.DataValidade));
				}
			}

			if (rec.Pro_Referencia == 0) {
				loReferencia.setVisibility(View.GONE);
			} else {
				TextView tvEstacao = (TextView) arg1
						.findViewById(R.id.tvEstacao);
				tvEstacao.setText(MainMod.EMP_NomeEstacao + ": "
						+ rec.Estacao);
				TextView tvSexo = (TextView) arg1.findViewById(R.id.tvSexo);
				tvSexo.setText(MainMod.EMP_NomeSexo + ": " + rec.Sexo);
				TextView tvReferencia = (TextView) arg1
						.findViewById(R.id.tvReferencia);
				tvReferencia.setText(MainMod.EMP_NomeReferencia + ": "
						+ rec.Referencia);
				TextView tvModelo = (TextView) arg1.findViewById(R.id.tvModelo);
				tvModelo.setText(MainMod.EMP_NomeModelo + ": "
						+ rec.Modelo);
				TextView tvCor = (TextView) arg1
						.findViewById(R.id.tvCor);
				tvCor.setText(MainMod.EMP_NomeCor + ": " + rec.Cor);
				TextView tvTamanho = (TextView) arg1
						.findViewById(R.id.tvTamanho);
				tvTamanho.setText(MainMod.EMP_NomeTamanho + ": "
						+ rec.Tamanho);
				TextView tvComprimento = (TextView) arg1
						.findViewById(R.id.tvComprimento);
				tvComprimento.setText(MainMod.EMP_NomeComprimento
						+ ": " + rec.Comprimento);
				TextView tvFornece = (TextView) arg1
						.findViewById(R.id.tvFornece);
				tvFornece.setText("Forn.: " + rec.Fornece);
			}

			// SerialNumber
			if (rec.Saft_SerialNumber.trim().length() > 0) {
				loSerialNumber.setVisibility(View.VISIBLE);
				TextView tvSerialNumber = (TextView) arg1
						.findViewById(R.id.tvSerialNumber);
				tvSerialNumber.setText("Número de Série: "
						+ rec.Saft_SerialNumber);
			} else {
				loSerialNumber.setVisibility(View.GONE);
			}

			// The row view's id is set to its position on every bind, including reused views.
			arg1.setId(arg0);

			return arg1;
		}
	}

	/**
	 * Rows show the checked quantity (QuantNormal) for each line in mRecsConferidos, in list
	 * order.
	 */
	public class ProdutosConferidosAdapter extends BaseAdapter {
		public int getCount() {
			return mRecsConferidos.size();
		}

		public Object getItem(int arg0) {
			return mRecsConferidos.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {

			// pegar registo...
			final CMovProdutoConferencia rec = mRecsConferidos.get(arg0);

			if (arg1 == null) {
				LayoutInflater inflater = (LayoutInflater) mctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) {
					arg1 = inflater.inflate(
							R.layout.frmconferenciasepcli_2_insrow_tab, null);
				} else {
					arg1 = inflater
							.inflate(R.layout.frmconferenciasepcli_2_insrow,
									null);
				}
			}

			TextView tvProd = (TextView) arg1.findViewById(R.id.tvProduto);
			tvProd.setText(rec.Codigo + " - " + rec.Descricao);
			TextView tvQuant = (TextView) arg1.findViewById(R.id.tvQuant);
			tvQuant.setText(Funcoes.FDNum(rec.QuantNormal,
					MainMod.Config_CasaDecQuant));

			// dados dos lotes
			LinearLayout loLote = (LinearLayout) arg1.findViewById(R.id.loLote);
			LinearLayout loReferencia = (LinearLayout) arg1
					.findViewById(R.id.loReferencia);
			LinearLayout loSerialNumber = (LinearLayout) arg1.findViewById(R.id.loSerialNumber);

			TextView tvArm = (TextView) arg1.findViewById(R.id.tvArm);
			tvArm.setText("Arm.: " + rec.Armazem);
			TextView tvLoc = (TextView) arg1.findViewById(R.id.tvLoc);
			tvLoc.setText("Loc.: " + rec.Localizacao);

			if (rec.Pro_Lote == 0) {
				loLote.setVisibility(View.GONE);
			} else {

				TextView tvLote = (TextView) arg1.findViewById(R.id.tvLote);
				tvLote.setText("Lote: " + rec.Lote);
				TextView tvData = (TextView) arg1
						.findViewById(R.id.tvDataFabricoValidade);
				if (rec.Pro_ControlaDataValidade_Fabrico == 1) {
					tvData.setText("Fabrico: " + Funcoes.gData(rec.DataFabrico));
				} else {
					tvData.setText("Validade: " + Funcoes.gData(rec.DataValidade));
				}
			}

			if (rec.Pro_Referencia == 0) {
				loReferencia.setVisibility(View.GONE);
			} else {
				TextView tvEstacao = (TextView) arg1
						.findViewById(R.id.tvEstacao);
				tvEstacao.setText(MainMod.EMP_NomeEstacao + ": "
						+ rec.Estacao);
				TextView tvSexo = (TextView) arg1.findViewById(R.id.tvSexo);
				tvSexo.setText(MainMod.EMP_NomeSexo + ": " + rec.Sexo);
				TextView tvReferencia = (TextView) arg1
						.findViewById(R.id.tvReferencia);
				tvReferencia.setText(MainMod.EMP_NomeReferencia + ": "
						+ rec.Referencia);
				TextView tvModelo = (TextView) arg1.findViewById(R.id.tvModelo);
				tvModelo.setText(MainMod.EMP_NomeModelo + ": "
						+ rec.Modelo);
				TextView tvCor = (TextView) arg1
						.findViewById(R.id.tvCor);
				tvCor.setText(MainMod.EMP_NomeCor + ": " + rec.Cor);
				TextView tvTamanho = (TextView) arg1
						.findViewById(R.id.tvTamanho);
				tvTamanho.setText(MainMod.EMP_NomeTamanho + ": "
						+ rec.Tamanho);
				TextView tvComprimento = (TextView) arg1
						.findViewById(R.id.tvComprimento);
				tvComprimento.setText(MainMod.EMP_NomeComprimento
						+ ": " + rec.Comprimento);
				TextView tvFornece = (TextView) arg1
						.findViewById(R.id.tvFornece);
				tvFornece.setText("Forn.: " + rec.Fornece);
			}

			// SerialNumber
			if (rec.Saft_SerialNumber.trim().length() > 0
					|| rec.MVO_NumeroSerie.trim().length() > 0) {

				loSerialNumber.setVisibility(View.VISIBLE);

				TextView tvSerialNumber = (TextView) arg1
						.findViewById(R.id.tvSerialNumber);

				if (rec.MVO_NumeroSerie.trim().length() > 0) {
					tvSerialNumber.setText("Número de Série: "
							+ rec.MVO_NumeroSerie);
				} else {
					tvSerialNumber.setText("Número de Série: "
							+ rec.Saft_SerialNumber);
				}
			} else {
				loSerialNumber.setVisibility(View.GONE);
			}

			arg1.setId(arg0);

			return arg1;
		}
	}

	/**
	 * Sorts the pending list and replaces both adapters with new instances so the lists rebind
	 * from the current record lists; the checked list is not sorted and keeps its newest-first
	 * order.
	 */
	private void setAdapters() {

		Collections.sort(mRecsConferir, new CMovProdutoConferenciaComparator());

		if (mProdutosConferirAdapter != null) {
			lvwProdutosConferir.setAdapter((ProdutosConferirAdapter) null);
			mProdutosConferirAdapter = null;
		}
		mProdutosConferirAdapter = new ProdutosConferirAdapter();
		lvwProdutosConferir.setAdapter(mProdutosConferirAdapter);

		if (mProdutosConferidosAdapter != null) {
			lvwProdutosConferidos.setAdapter((ProdutosConferidosAdapter) null);
			mProdutosConferidosAdapter = null;
		}
		mProdutosConferidosAdapter = new ProdutosConferidosAdapter();
		lvwProdutosConferidos.setAdapter(mProdutosConferidosAdapter);

	}

	/**
	 * Valida os dados indicados antes do lançamento...
	 */
	private void ValidaLancaProduto_1() {
		// Step 1 of the launch chain. Each failing check shows an alert whose OK restores
		// mAllowRead (and Lançar where it was used) and stops the chain; passing checks hand over
		// to ValidaLancaProduto_2.
		if (mEstado.equals("Z")) {
			Alert alerta = new Alert(mctx);
			alerta.setOnRetAlertListener(
					new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context context, int momento,
								 String aux1, String aux2, String aux3) {
							mAllowRead = true;
						}
					});

			alerta.ShowInfoAlert(
					"Atenção",
					"Este processo já foi finalizado\nPode apenas encerrar a zona de conferência",
					"Ok");
			return;
		}

		// Screen values are copied into mRecGravar here, so lot, serial, quantity, warehouse and
		// location sent later are the ones showing at this moment.
		mRecGravar.Lote = eselLote.GetChave();
		mRecGravar.Saft_SerialNumber = txtSerialNumber.getText().toString();
		mRecGravar.QuantNormal = evalQuant.getValor();

		mRecGravar.Armazem = eselArmazem.GetChave();
		mRecGravar.Localizacao = eselLocalizacao.GetChave();

		if (mRecGravar.Codigo.length() == 0) {
			Alert alerta = new Alert(mctx);
			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int momento,
						String aux1, String aux2, String aux3) {
					butLancar.setEnabled(true);
					mAllowRead = true;
				}
			});

			alerta.ShowInfoAlert("Atenção", "Não indicou o produto!", "Ok");
			return;
		}

		if (evalQuant.getValor() <= 0) {
			Alert alerta = new Alert(mctx);
			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int momento,
						String aux1, String aux2, String aux3) {
					butLancar.setEnabled(true);
					mAllowRead = true;
				}
			});

			alerta.ShowInfoAlert("Atenção",
					"A quantidade tem que ser positiva!", "Ok");
			return;
		}

		// A lot is required only when ValidaProduto made the lot row visible for this product.
		if (loLote.getVisibility() == View.VISIBLE) {
			if (mRecGravar.Lote.trim().length() == 0) {
				Alert alerta = new Alert(mctx);
				alerta.setOnRetAlertListener(
						new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context context, int momento,
									 String aux1, String aux2, String aux3) {
								eselLote.requestFocus();
								butLancar.setEnabled(true);
								mAllowRead = true;
							}
						});

				alerta.ShowInfoAlert("Atenção", "Não preencheu o lote!", "Ok");
				return;
			}
		}

		// Any pending row with the same code, in any warehouse or location, lets the entry go on;
		// warehouse and location are checked later in step 4.
		boolean encontrouRecConferir = false;
		for (CMovProdutoConferencia recAux : mRecsConferir) {
			if (recAux.Codigo.equals(mRecGravar.Codigo)) {
				encontrouRecConferir = true;
			}
		}

		if (encontrouRecConferir) {
			ValidaLancaProduto_2();
		} else {
			Alert alerta = new Alert(mctx);
			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int momento,
						String aux1, String aux2, String aux3) {
					mAllowRead = true;
				}
			});
			alerta
					.ShowInfoAlert(
							"Atenção",
							"O produto indicado já se encontra totalmente conferido!",
							"Ok");
		}

	}

	private void ValidaLancaProduto_2() {

		// Step 2: the lot is looked up as "code<@>lot;" in mLotesPreFac, e.g. code P1 with lot L7
		// must appear as "P1<@>L7;". A lot not found only warns, and "Continuar" proceeds to step
		// 3.
		if (loLote.getVisibility() == View.VISIBLE) {
			StringBuilder lote = new StringBuilder();
			lote.append(mRecGravar.Codigo);
			lote.append("<@>");
			lote.append(mRecGravar.Lote);
			lote.append(";");

			if (!mLotesPreFac.toString().contains(lote)) {
				Alert alerta = new Alert(mctx);
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int momento,
							String aux1, String aux2, String aux3) {
						if (momento == 1) {// continuar
							ValidaLancaProduto_3();
						} else {// voltar ao ecrã
							butLancar.setEnabled(true);
							mAllowRead = true;
						}
					}
				});
				alerta
						.Show2ButtonAlert("Atenção:",
								"O lote registado não consta da pré-fatura original",
								"Continuar", "Voltar");
			} else {
				ValidaLancaProduto_3();
			}
		} else {
			ValidaLancaProduto_3();
		}
	}

	private void ValidaLancaProduto_3() {
		// Step 3: products with variants open dlg_SelRef for the warehouse, location and code, and
		// the chosen attributes are written into mRecGravar before step 4; cancelling ends the
		// entry and allows scanning.
		if (mRecGravar.Pro_Referencia == 1) {
			dlg_SelRef dlg = new dlg_SelRef(
					mctx,
					MainMod.DB_Online_Transf,
					mRecGravar.Armazem,
					mRecGravar.Localizacao,
					mRecGravar.Codigo,
					"movproduto");
			dlg.setonSelReferenciaListenerListener(new dlg_SelRef.onSelReferenciaListener() {
				@Override
				public void onSelReferencia(boolean selecionou,
						String estacao, String sexo,
						String referencia, String modelo, String cor,
						String tamanho, String comprimento,
						String fornece) {

					if (selecionou) {
						mRecGravar.Estacao = estacao;
						mRecGravar.Sexo = sexo;
						mRecGravar.Referencia = referencia;
						mRecGravar.Modelo = modelo;
						mRecGravar.Cor = cor;
						mRecGravar.Tamanho = tamanho;
						mRecGravar.Comprimento = comprimento;
						mRecGravar.Fornece = fornece;
						ValidaLancaProduto_4();
					} else {
						mAllowRead = true;
					}
				}
			});
			dlg.show();
		} else {
			ValidaLancaProduto_4();
		}
	}

	/**
	 * Step 4: warns when no pending row has this code in the selected warehouse and location;
	 * "Continuar" goes on to step 5, "Voltar" ends the entry.
	 */
	private void ValidaLancaProduto_4() {
		boolean encontrou = false;
		for (CMovProdutoConferencia rec : mRecsConferir) {
			if (rec.Codigo.equals(mRecGravar.Codigo)
					&& rec.Armazem.equals(eselArmazem.GetChave())
					&& rec.Localizacao.equals(eselLocalizacao.GetChave())) {
				encontrou = true;
			}
		}
		if (!encontrou) {
			Alert alerta = new Alert(mctx);
			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int momento,
						String aux1, String aux2, String aux3) {
					if (momento == 1) {// continuar
						ValidaLancaProduto_5();
					} else {// voltar ao ecrã
						butLancar.setEnabled(true);
						mAllowRead = true;
					}
				}
			});
			alerta
					.Show2ButtonAlert(
							"Atenção",
							"O Armazém / Localização indicados não constam da pré-fatura original para o produto indicado!",
							"Continuar", "Voltar");
		} else {
			ValidaLancaProduto_5();
		}
	}

	/**
	 * Verifica se mostra campo 'Número de Série' e se o mesmo está
	 * preenchido...
	 */
	private void ValidaLancaProduto_5() {

		// Step 5: an empty serial only warns when the serial row is visible; "Continuar" launches,
		// "Voltar" re-enables Lançar.
		if (loSerialNumber.getVisibility() == View.VISIBLE) {

			if (mRecGravar.Saft_SerialNumber.trim().length() == 0) {
				Alert alerta = new Alert(mctx);
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int momento,
							String aux1, String aux2, String aux3) {
						if (momento == 1) {// continuar com o lançamento
							LancaProduto();
						} else {// voltar ao ecrã
							butLancar.setEnabled(true);
						}
					}

				});
				alerta
						.Show2ButtonAlert("Atenção",
								"Não preencheu o número de série!",
								"Continuar", "Voltar");
			} else {
				LancaProduto();
			}
		} else {
			LancaProduto();
		}
	}

	/**
	 * Ajusta a quantidade aos múltiplos do produto e lança...
	 */
	private void LancaProduto() {
		// QuantNormal becomes whatever Funcoes.Produto_MultiplosUnidade returns for it and
		// QuantMult what it returns for one unit; the task below sends both and uses QuantMult as
		// the size of each checked line it creates.
		mRecGravar.QuantNormal = Funcoes.Produto_MultiplosUnidade(mPro,
				mRecGravar.QuantNormal);
		mRecGravar.QuantMult = Funcoes.Produto_MultiplosUnidade(mPro, 1);

		LancaProduto lancaP = new LancaProduto();
		lancaP.execute();
	}

	/**
	 * Sends one checked line to AUtil_ConfDocCli_RegistaLinha and, on success, adds the returned
	 * lines to mRecsConferidos and recomputes the pending list.
	 */
	private class LancaProduto extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;

		private String mRetMsg = "";
		private boolean mFinishActivity = false;

		private CMovProdutoConferencia mRecGravar_Lanca;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAllowRead = false;

			pgDial = ProgressDialog.show(mctx, "Aguarde", "Registando Lançamento", true, false);

			try {
				// A clone taken on the UI thread is what gets sent, so later screen changes or
				// LimpaCtrls do not alter it; if cloning fails the field stays null and
				// doInBackground returns false.
				mRecGravar_Lanca = (CMovProdutoConferencia) mRecGravar.clone();
			} catch (Exception exception) {
				// sem registo a lançar
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			if (mRecGravar_Lanca == null) {
				return false;
			}
			if (mRecGravar_Lanca.Codigo.trim().length() == 0) {
				return false;
			}

			boolean lancOk = false;

			String URL = MainMod.WS_AUtilService_ServerAddress;
			SoapObject Request = new SoapObject("http://tempuri.org/",
					"AUtil_ConfDocCli_RegistaLinha");

			SoapSerializationEnvelope sEnv;
			PropertyInfo pi;
			SoapObject se;

			se = Request;

			// The first six properties carry the connection values from MainMod and the user; the
			// rest describe the document, the line and the last scan, in the order the service
			// call receives them.
			pi = new PropertyInfo();
			pi.setName("i_pp");
			pi.setValue("000000");
			pi.setType(Integer.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_ser");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_l");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("util");
			pi.setValue(MainMod.Utilizador);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_tipo");
			pi.setValue(mPreFac_Tipo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_numero");
			pi.setValue(mPreFac_Numero);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_ano");
			pi.setValue(mPreFac_Ano);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pro_arm");
			pi.setValue(mRecGravar_Lanca.Armazem);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pro_loc");
			pi.setValue(mRecGravar_Lanca.Localizacao);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("produto");
			pi.setValue(mRecGravar_Lanca.Codigo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("quantrecolher");
			pi.setValue(mRecGravar_Lanca.QuantNormal);
			pi.setType(Double.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("lote");
			pi.setValue(mRecGravar_Lanca.Lote);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("estacao");
			pi.setValue(mRecGravar_Lanca.Estacao);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("sexo");
			pi.setValue(mRecGravar_Lanca.Sexo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("referencia");
			pi.setValue(mRecGravar_Lanca.Referencia);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("modelo");
			pi.setValue(mRecGravar_Lanca.Modelo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("cor");
			pi.setValue(mRecGravar_Lanca.Cor);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("tamanho");
			pi.setValue(mRecGravar_Lanca.Tamanho);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("comprimento");
			pi.setValue(mRecGravar_Lanca.Comprimento);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("fornece");
			pi.setValue(mRecGravar_Lanca.Fornece);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("saft_serialnumber");
			pi.setValue(mRecGravar_Lanca.Saft_SerialNumber);
			pi.setType(String.class);
			se.addProperty(pi);

			// Barcode fields are sent empty when no scan content is kept, as for typed or searched
			// products.
			String codbarras_tipo = "";
			String codbarras_produto = "";
			String codbarras_numserie = "";
			String codbarras_numeronacional = "";
			String codbarras_datavalidade = "";
			String UDI = "";
			if (mConteudoCodBarras != null) {
				codbarras_tipo = mConteudoCodBarras.getTipoCodigo();
				codbarras_produto = mConteudoCodBarras.getCodProduto();
				codbarras_numserie = mConteudoCodBarras.getNumSerie();
				codbarras_datavalidade = mConteudoCodBarras.getDataValidadeOriginal();
				codbarras_numeronacional = mConteudoCodBarras.getNumeroNacional();
				UDI = mConteudoCodBarras.getUDI();
			}

			pi = new PropertyInfo();
			pi.setName("udi");
			pi.setValue(UDI);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("codbarras_tipo");
			pi.setValue(codbarras_tipo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("codbarras_produto");
			pi.setValue(codbarras_produto);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("codbarras_numserie");
			pi.setValue(codbarras_numserie);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("codbarras_datavalidade");
			pi.setValue(codbarras_datavalidade);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("codbarras_numeronacional");
			pi.setValue(codbarras_numeronacional);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("quantMult");
			pi.setValue(mRecGravar_Lanca.QuantMult);
			pi.setType(Double.class);
			se.addProperty(pi);

			// Sets the JVM-wide http.keepAlive property off before each call so every request
			// opens its own connection.
			System.setProperty("http.keepAlive", "false");

			sEnv = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// MarshalDouble lets the Double properties be serialised, and dotNet selects the
			// ksoap2 encoding used for .NET-style services.
			new MarshalDouble().register(sEnv);
			sEnv.dotNet = true;
			sEnv.setOutputSoapObject(Request);

			HttpTransportSE ht;
			try {
				// The second argument is the transport timeout in milliseconds, so the call
				// effectively waits without limit.
				ht = new HttpTransportSE(URL, Integer.MAX_VALUE);
			} catch (Exception exception) {
				exception.printStackTrace();
				return false;
			}

			try {

				ht.call("http://tempuri.org/IAndroidImport/AUtil_ConfDocCli_RegistaLinha", sEnv);
				String retwsSoap = sEnv.getResponse().toString();

				// A reply starting with "exp_" in any case is a server error whose text follows
				// the first four characters; any other reply is taken as success.
				if (retwsSoap.toLowerCase().startsWith("exp_")) {
					mRetMsg = retwsSoap.substring(4);
				} else {

					// The success reply is one line per created record, separated by CRLF, each
					// holding the record id after its first colon.
					String numS[] = retwsSoap.split("\r\n");

					// Lot lines with a missing fabrication or validity date take both dates from
					// the matching entry in mLotesReferencias.
					if (mRecGravar_Lanca.Pro_Lote == 1
							&&	(
									mRecGravar_Lanca.DataValidade.trim().length() == 0
											|| mRecGravar_Lanca.DataFabrico.trim().length() == 0
								)
							) {
						for (CLotesReferencias RecLotes : mLotesReferencias) {
							if (RecLotes.Lote.equals(mRecGravar_Lanca.Lote))
							{
								mRecGravar_Lanca.DataFabrico = RecLotes.DataFabrico;
								mRecGravar_Lanca.DataValidade = RecLotes.DataValidade;
							}
						}
					}

					// distribuir a quantidade por diversas linhas se for
					// indicado multiplo ...
					double tempQuant = mRecGravar_Lanca.QuantNormal;

					// Products under MVO control keep the serial read from the barcode as
					// MVO_NumeroSerie, which the checked list shows first.
					if (mPro.ControloMVO == 1 && codbarras_numserie.trim().length() > 0) {
						mRecGravar_Lanca.MVO_NumeroSerie = codbarras_numserie;
					}

					for (int m = 0; m < numS.length; m++) {
						String idStr = numS[m];
						idStr = idStr.substring(idStr.indexOf(":") + 1);

						double tempQuantMult = mRecGravar_Lanca.QuantMult;
						// Each returned id gets a clone holding at most QuantMult, and the last
						// one takes what is left: QuantNormal 10 with QuantMult 4 and three ids
						// gives lines of 4, 4 and 2.
						if ((tempQuant - tempQuantMult) < 0) {
							tempQuantMult = tempQuant;
						}

						CMovProdutoConferencia rec_clone = (CMovProdutoConferencia) mRecGravar_Lanca.clone();
						rec_clone.QuantNormal = tempQuantMult;
						rec_clone.Identifica = idStr;
						tempQuant = tempQuant - tempQuantMult;

						// Insertion at index 0 keeps the checked list newest first, as LoadDados
						// loads it.
						mRecsConferidos.add(0, rec_clone);
					}

					lancOk = true;
				}

			} catch (ConnectException e) {
				// A refused connection gets a fixed hint about the server settings; any other
				// exception passes its own message.
				mRetMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception exception) {
				mRetMsg = exception.getMessage();
			}

			return lancOk;
		}

		@Override
		protected void onPostExecute(Boolean mRet) {
			super.onPostExecute(mRet);

			pgDial.dismiss();

			// The scan content is dropped whatever the result, so the next launch only carries
			// barcode data from a new scan.
			mConteudoCodBarras = null;
			if (mRet) {
				mRecGravar = null;
			}

			// Lançar is enabled again only when automatic launch is off.
			butLancar.setEnabled(!chkLancaScanner.isChecked());

			mAllowRead = true;

			if (!mRet) {
				Alert alerta = new Alert(mctx);
				alerta.ShowInfoAlert("Falha na gravação do registo", mRetMsg,
						"Ok");
			} else {
				LimpaCtrls(true);
				AcertaConferidos_Conferir(true);
				// When nothing is left to check the close dialog opens automatically.
				if (mRecsConferir.size() == 0) {
					butTerminar.performClick();
				}
			}
		}
	}

	/**
	 * Loads the product behind the converted code, checks it may move, applies barcode or cut
	 * quantities, resolves inventory barcodes and collects lots or variants; onPostExecute fills
	 * the entry fields and mRecGravar, or shows the error and clears the entry.
	 */
	private class ValidaProduto extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;
		private String mRet_Msg = "";
		private CMovProdutoConferencia mRet_Processa;
		private boolean mRet_ShowSerialNumber = false;
		private String mRet_SerialNumber = "";
		private String mProdutoCod = "";
		private boolean mCodBarrasActivaQuantidade;
		private double mCodBarrasQuantidade;

		public ValidaProduto(String codigo, boolean activaQuantidade, double quantidade) {
			mProdutoCod = codigo;
			mCodBarrasActivaQuantidade = activaQuantidade;
			mCodBarrasQuantidade = quantidade;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pgDial = ProgressDialog.show(mctx, "Aguarde por favor",
					"Validando produto", true, false);

			mRet_Processa = new CMovProdutoConferencia();
			// The result starts with the quantity on screen; barcode or cut quantities below may
			// replace it.
			mRet_Processa.QuantNormal = evalQuant.getValor();

			// The list is replaced before the background work, so a failed validation leaves it
			// empty rather than with the previous product's lots.
			mLotesReferencias = new ArrayList<>();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			DB_Transf dbt = null;

			try {
				Produto pro = new Produto();
				pro.LoadProduto(mctx, mProdutoCod, MainMod.DB_Online_Transf);

				// An empty Codigo after LoadProduto means the product was not found.
				if (pro.Codigo.equals("")) {
					mRet_Msg = "O produto indicado não existe ou não consta da pré-fatura!";
					return false;
				}

				// A quantity carried in the barcode replaces the screen quantity only when
				// MainMod.UsaQuantCodBarras is 1.
				if (mCodBarrasActivaQuantidade) {
					if (MainMod.UsaQuantCodBarras == 1) {
						mRet_Processa.QuantNormal = mCodBarrasQuantidade;
					}
				}

				mRet_Processa.Codigo = pro.Codigo;
				// mPro keeps the product loaded from the converted code, also when the cut branch
				// below reloads another one.
				mPro = pro;
				if (pro.Codigo.trim().length() > 0) {
					if (pro.Movimenta <= 0) {
						mRet_Msg = "Produto bloqueado!";
						return false;
					}
				}

				// código com corte: carregar o produto do código cortado
				if (mCortesCodigoProduto.Cortou) {
					try {
						pro = new Produto();
						pro.LoadProduto(mctx, mCortesCodigoProduto.CodigoProduto);

						if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q")) {
							mRet_Processa.QuantNormal = mCortesCodigoProduto.Corte2;
						}

						mRet_Processa.Codigo = pro.Codigo;

					} catch (Exception exception) {
						// mantém os dados já obtidos
					}
				}

				mRet_Processa.Descricao = pro.Descricao;
				mRet_Processa.Armazem = mArmazem;
				mRet_Processa.Estacao = "";
				mRet_Processa.Pro_Lote = pro.Lotes;
				mRet_Processa.Pro_Referencia = pro.Referencias;

				dbt = new DB_Transf(mctx, MainMod.DB_Online_Transf);
				dbt.open();

				String sql;
				String barcode = mProdutoLido;
				// Codes read with this prefix are looked up in ProdutosInventario for the default
				// warehouse; the row first by location supplies code, description and, when the
				// product uses them, variant attributes and lot.
				if (barcode.startsWith("654321")) {

					sql = "Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By  Localizacao Limit 1";

					Cursor rs2 = dbt.Database().rawQuery(sql, new String[] {
							mProdutoLido, mArmazem });

					if (rs2 != null) {

						if (rs2.getCount() > 0) {
							while (rs2.moveToNext()) {

								mRet_Processa.Codigo = rs2.getString(rs2.getColumnIndex("Codigo"));
								mRet_Processa.Descricao = rs2.getString(rs2.getColumnIndex("Descricao"));

								if (mRet_Processa.Pro_Referencia == 1) {
									mRet_Processa.Estacao = rs2.getString(rs2.getColumnIndex("Estacao"));
									mRet_Processa.Sexo = rs2.getString(rs2.getColumnIndex("Sexo"));
									mRet_Processa.Referencia = rs2.getString(rs2.getColumnIndex("Referencia"));
									mRet_Processa.Modelo = rs2.getString(rs2.getColumnIndex("Modelo"));
									mRet_Processa.Cor = rs2.getString(rs2.getColumnIndex("Cor"));
									mRet_Processa.Tamanho = rs2.getString(rs2.getColumnIndex("Tamanho"));
									mRet_Processa.Comprimento = rs2.getString(rs2.getColumnIndex("Comprimento"));
									mRet_Processa.Fornece = rs2.getString(rs2.getColumnIndex("Fornecedor"));
								}
								if (mRet_Processa.Pro_Lote == 1) {
									mRet_Processa.Lote = rs2.getString(rs2.getColumnIndex("Lote"));
								}
							}
						}

						rs2.close();
					}

				}

				// A product with lots uses the lot query, also when it has variants; a
				// variant-only product uses the variant query. Both are keyed by the code after
				// any inventory lookup.
				if (pro.Lotes == 1 || pro.Referencias == 1) {
					if (pro.Lotes != 1) {

						// Distinct variant combinations in inventory that also appear on
						// MovProduto lines for the product, with empty lot and date columns.
						StringBuilder sb = new StringBuilder()
								.append("Select distinct ")
								.append("'' as Lote, ")
								.append("'' as DataFabrico, ")
								.append("'' as DataValidade, ")
								.append("ProdutosInventario.Estacao, ")
								.append("ProdutosInventario.Sexo, ")
								.append("ProdutosInventario.Referencia, ")
								.append("ProdutosInventario.Modelo, ")
								.append("ProdutosInventario.Cor, ")
								.append("ProdutosInventario.Tamanho, ")
								.append("ProdutosInventario.Comprimento, ")
								.append("ProdutosInventario.Fornecedor ")
								.append("from ProdutosInventario ")
								.append("Inner Join Produtos on ")
								.append("    Produtos.Codigo = ProdutosInventario.Codigo ")
								.append("Inner Join MovProduto on ")
								.append("    MovProduto.Codigo = ProdutosInventario.Codigo and ")
								.append("    MovProduto.Estacao = ProdutosInventario.Estacao and ")
								.append("    MovProduto.Sexo = ProdutosInventario.Sexo and ")
								.append("    MovProduto.Referencia = ProdutosInventario.Referencia and ")
								.append("    MovProduto.Modelo = ProdutosInventario.Modelo and ")
								.append("    MovProduto.Cor = ProdutosInventario.Cor and ")
								.append("    MovProduto.Tamanho = ProdutosInventario.Tamanho and ")
								.append("    MovProduto.Comprimento = ProdutosInventario.Comprimento and ")
								.append("    MovProduto.Fornece = ProdutosInventario.Fornecedor ")
								.append("Where ")
								.append("Produtos.Codigo = ? and Produtos.Referencia=1 ");

						sql = sb.toString();

					} else {

						// Distinct inventory lots of the product that exist in TabLotes, with
						// their dates and empty variant columns.
						StringBuilder sb = new StringBuilder()
								.append("Select distinct ")
								.append("ProdutosInventario.Lote, ")
								.append("TabLotes.DataFabrico, ")
								.append("TabLotes.DataValidade, ")
								.append("'' as Estacao, ")
								.append("'' as Sexo, ")
								.append("'' as Referencia, ")
								.append("'' as Modelo, ")
								.append("'' as Cor, ")
								.append("'' as Tamanho, ")
								.append("'' as Comprimento, ")
								.append("'' as Fornecedor ")
								.append("from ProdutosInventario ")
								.append("Inner Join Produtos on ")
								.append("    Produtos.Codigo = ProdutosInventario.Codigo ")
								.append("Inner Join MovProduto on ")
								.append("    MovProduto.Codigo = ProdutosInventario.Codigo ")
								.append("Inner Join TabLotes on ")
								.append("    TabLotes.Produto = ProdutosInventario.Codigo and ")
								.append("    TabLotes.Codigo = ProdutosInventario.Lote ")
								.append("Where ")
								.append("Produtos.Codigo = ? and Produtos.Lote=1  ");

						sql = sb.toString();
					}

					Cursor rs2 = dbt.Database().rawQuery(sql,
							new String[] { mRet_Processa.Codigo });

					while (rs2.moveToNext()) {

						CLotesReferencias rec = new CLotesReferencias();

						rec.Lote = rs2.getString(rs2.getColumnIndex("Lote"));
						rec.DataFabrico = rs2.getString(rs2.getColumnIndex("DataFabrico"));
						rec.DataValidade = rs2.getString(rs2.getColumnIndex("DataValidade"));
						rec.Estacao = rs2.getString(rs2.getColumnIndex("Estacao"));
						rec.Sexo = rs2.getString(rs2.getColumnIndex("Sexo"));
						rec.Referencia = rs2.getString(rs2.getColumnIndex("Referencia"));
						rec.Modelo = rs2.getString(rs2.getColumnIndex("Modelo"));
						rec.Cor = rs2.getString(rs2.getColumnIndex("Cor"));
						rec.Tamanho = rs2.getString(rs2.getColumnIndex("Tamanho"));
						rec.Comprimento = rs2.getString(rs2.getColumnIndex("Comprimento"));
						rec.Fornecedor = rs2.getString(rs2.getColumnIndex("Fornecedor"));

						mLotesReferencias.add(rec);
					}

					rs2.close();
				}

				mRet_Processa.Identifica = "";
				mRet_Processa.Saft_SerialNumber = "";
				mRet_Processa.UDI = "";

				MainMod.SetLoteNS_CodBarras(
						mConteudoCodBarras,
						pro.DispositivoMedic,
						pro.Lotes);

				// The serial row is shown when SAFT_SerialNumber equals "NoLanca", prefilled with
				// the serial from the scan when there is one.
				boolean needNumSerie = pro.SAFT_SerialNumber.equals(
						"NoLanca");
				if (needNumSerie) {
					mRet_ShowSerialNumber = true;
					if (mConteudoCodBarras != null) {
						mRet_SerialNumber = mConteudoCodBarras.getNumSerie();
					} else {
						mRet_SerialNumber = "";
					}
				} else {
					mRet_ShowSerialNumber = false;
				}

				// A lot read from the barcode becomes the line's lot and takes its dates from the
				// matching list entry; a lot not in the list is added with empty dates so the
				// selector can show it.
				if (mConteudoCodBarras != null) {
					if (mConteudoCodBarras.getLote().trim().length() > 0) {

						mRet_Processa.Lote = mConteudoCodBarras.getLote();
						boolean encontrouLote = false;
						for (int i = 0; i < mLotesReferencias.size(); i++) {

							if (mRet_Processa.Lote
									.equals(mLotesReferencias.get(i).Lote)) {
								mRet_Processa.DataFabrico = mLotesReferencias
										.get(i).DataFabrico;
								mRet_Processa.DataValidade = mLotesReferencias
										.get(i).DataValidade;
								encontrouLote = true;
								break;
							}
						}

						if (!encontrouLote) {
							CLotesReferencias rec = new CLotesReferencias();
							rec.Lote = mConteudoCodBarras.getLote();
							rec.DataFabrico = "";
							rec.DataValidade = "";
							mLotesReferencias.add(rec);
						}
					}
				}
			} catch (Exception ex) {

				mRet_Msg = ex.getMessage();

				Log.e("ValidaProduto", ex.getMessage(), ex);
				return false;
			} finally {
				if (dbt != null)
					dbt.close();

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean mRet) {
			super.onPostExecute(mRet);

			pgDial.dismiss();

			// mRecGravar is reset before either outcome, so a failed validation leaves an empty
			// line that step 1 rejects for missing product.
			mRecGravar = new CMovProdutoConferencia();
			if (!mRet) {
				// On failure the entry is cleared, the fail sound plays and the message is shown;
				// scanning is allowed again at once.
				LimpaCtrls(true);

				MainMod.FechaTeclado(mctx, txtProduto);
				VibraSounds.Play_Fail(mctx);
				Alert alerta = new Alert(mctx);
				alerta.ShowInfoAlert("Atenção", mRet_Msg, "Ok").show();

				LimpaCtrls(false);

				mAllowRead = true;
			} else {

				// Focus is requested before the fields are filled: if focus moves now, the focus
				// listener's LimpaCtrls(false) runs first and does not wipe the values set below.
				txtProduto.requestFocus();
				MainMod.FechaTeclado(mctx, txtProduto);
				mRecGravar = mRet_Processa;
				evalQuant.setValor(mRet_Processa.QuantNormal);

				txtProduto.setText(mRet_Processa.Codigo);
				tvDescProduto.setText(mRet_Processa.Descricao);
				if (mRet_Processa.Pro_Lote == 1) {
					loLote.setVisibility(View.VISIBLE);
					// Each lot becomes a selector entry keyed by lot, shown as the lot padded to
					// 20 and the fabrication and validity dates on separate lines.
					StringBuilder loLotes = new StringBuilder();
					for (CLotesReferencias recLotes : mLotesReferencias) {
						loLotes.append(recLotes.Lote);
						loLotes.append(MainMod.Esel_SepField);
						loLotes.append("C.[");
						loLotes.append(Funcoes.ZerarD(recLotes.Lote, 20,
								" "));
						loLotes.append("]\nF.[");
						loLotes.append(Funcoes.gData(recLotes.DataFabrico));
						loLotes.append("]\nV.[");
						loLotes.append(Funcoes.gData(recLotes.DataValidade));
						loLotes.append("]");
						loLotes.append(MainMod.Esel_SepReg);
					}

					if (bigscr) {
						eselLote.SetLista(loLotes.toString(),
								MainMod.Esel_SepField, MainMod.Esel_SepReg,
								R.layout.eselcustomitem_13);
					} else {
						eselLote.SetLista(loLotes.toString(),
								MainMod.Esel_SepField, MainMod.Esel_SepReg,
								R.layout.eselcustomitem_10);
					}

					// A lot from the barcode is preselected in the selector.
					if (mRet_Processa.Lote.trim().length() > 0) {

						eselLote.SetChave(mRet_Processa.Lote);
					}
				} else {
					loLote.setVisibility(View.GONE);
				}

				if (mRet_ShowSerialNumber) {
					loSerialNumber.setVisibility(View.VISIBLE);
					// The serial box takes focus when the scan carried no serial, so the operator
					// types it next.
					if (mConteudoCodBarras == null) {
						txtSerialNumber.requestFocus();
					} else {
						if (mConteudoCodBarras.getNumSerie().trim().length() != 0) {
							txtSerialNumber.setText(mConteudoCodBarras
									.getNumSerie());
						} else {
							txtSerialNumber.requestFocus();
						}
					}
				} else {
					loSerialNumber.setVisibility(View.GONE);
				}

				// With automatic launch on, the launch chain starts now and mAllowRead stays false
				// until it ends; otherwise scanning is allowed again.
				if (chkLancaScanner.isChecked())
					ValidaLancaProduto_1();
				else
					mAllowRead = true;
			}
		}
	}

	/**
	 * Resets the entry: new empty mRecGravar, cleared product and description, empty lot list,
	 * hidden lot and serial rows. doQuantidade also sets the quantity back to 1.
	 */
	private void LimpaCtrls(boolean doQuantidade) {

		mRecGravar = new CMovProdutoConferencia();

		txtProduto.setText("");
		tvDescProduto.setText("");

		eselLote.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg,
				R.layout.eselcustomitem_13);

		loLote.setVisibility(View.GONE);
		loSerialNumber.setVisibility(View.GONE);
		txtSerialNumber.setText("");

		if (doQuantidade) {
			evalQuant.setValor(1);
		}
	}

	/**
	 * Builds the intent with the extras onCreate reads; the key names here and there must stay
	 * identical.
	 */
	public static Intent GetBaseIntent(Context ctx,
			String Cliente,
			String Armazem,
			String PreFac_Tipo, String PreFac_Numero, String PreFac_Ano,
			String Neg_Tipo, String Neg_Numero, String Neg_Ano,
			String Pos_Tipo, String Pos_Numero, String Pos_Ano) {

		Intent frmCliInsert = new Intent(ctx,
				frmConferenciaSepCli_2_Ins.class);

		Bundle b = new Bundle();
		b.putString("Cliente", Cliente);
		b.putString("Armazem", Armazem);
		b.putString("PreFac_Tipo", PreFac_Tipo);
		b.putString("PreFac_Numero", PreFac_Numero);
		b.putString("PreFac_Ano", PreFac_Ano);

		b.putString("Neg_Tipo", Neg_Tipo);
		b.putString("Neg_Numero", Neg_Numero);
		b.putString("Neg_Ano", Neg_Ano);

		b.putString("Pos_Tipo", Pos_Tipo);
		b.putString("Pos_Numero", Pos_Numero);
		b.putString("Pos_Ano", Pos_Ano);

		frmCliInsert.putExtras(b);

		return frmCliInsert;
	}

	/**
	 * Deletes one checked line through AUtil_ConfDocCli_EliminaLinha, identified by its
	 * Identifica, then removes it from mRecsConferidos and recomputes the pending list.
	 */
	private class EliminaLancaConf extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;

		private String mRetMsg = "";
		private boolean mFinishActivity = false;

		private String mIdentificaNeg = "";
		private String mIdentifica = "";

		public EliminaLancaConf(String identifica) {
			mIdentifica = identifica;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAllowRead = false;

			pgDial = ProgressDialog
					.show(mctx, "Aguarde",
							"Eliminando Conferência", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean lancOk = false;
			String URL = MainMod.WS_AUtilService_ServerAddress;
			SoapObject Request = new SoapObject("http://tempuri.org/",
					"AUtil_ConfDocCli_EliminaLinha");

			SoapSerializationEnvelope sEnv;
			PropertyInfo pi;
			SoapObject se;

			se = Request;

			pi = new PropertyInfo();
			pi.setName("i_pp");
			pi.setValue("000000");
			pi.setType(Integer.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_ser");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_l");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("util");
			pi.setValue(MainMod.Utilizador);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_tipo");
			pi.setValue(mPreFac_Tipo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_numero");
			pi.setValue(mPreFac_Numero);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_ano");
			pi.setValue(mPreFac_Ano);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("identifica");
			pi.setValue(mIdentifica);
			pi.setType(String.class);
			se.addProperty(pi);

			System.setProperty("http.keepAlive", "false");

			sEnv = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			new MarshalDouble().register(sEnv);
			sEnv.dotNet = true;
			sEnv.setOutputSoapObject(Request);

			HttpTransportSE ht;
			try {
				ht = new HttpTransportSE(URL, Integer.MAX_VALUE);
			} catch (Exception exception) {
				exception.printStackTrace();
				return false;
			}

			try {

				ht.call("http://tempuri.org/IAndroidImport/AUtil_ConfDocCli_EliminaLinha", sEnv);
				String retwsSoap = sEnv.getResponse().toString();

				// Same "exp_" error convention as the launch; otherwise the text after the first
				// colon is kept as mIdentificaNeg.
				if (retwsSoap.toLowerCase().startsWith("exp_")) {
					mRetMsg = retwsSoap.substring(4);
				} else {

					lancOk = true;
					mIdentificaNeg = retwsSoap.substring(retwsSoap.indexOf(":") + 1);
				}

			} catch (ConnectException e) {
				mRetMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception exception) {
				mRetMsg = exception.getMessage();
			}

			return lancOk;
		}

		@Override
		protected void onPostExecute(Boolean mRet) {
			super.onPostExecute(mRet);

			pgDial.dismiss();
			// Scanning, scan content and entry fields are reset whatever the result.
			mAllowRead = true;
			mConteudoCodBarras = null;
			LimpaCtrls(true);
			if (!mRet) {
				Alert alerta = new Alert(mctx);
				alerta.ShowInfoAlert("Falha na eliminação do registo", mRetMsg,
						"Ok");
			} else {// Limpar o registo

				CMovProdutoConferencia recConferido = null;

				// Finds the checked record by Identifica; with no match recConferido stays null
				// and nothing is removed.
				if (mIdentifica.trim().length() > 0) {
					for (CMovProdutoConferencia rec1 : mRecsConferidos) {
						if (rec1.Identifica.equals(mIdentifica)) {
							recConferido = rec1;
							break;
						}
					}
				}

				// A non-empty mIdentificaNeg adds the deleted quantity back to the pending row
				// with the same key, or appends the record as a new pending row;
				// AcertaConferidos_Conferir then rebuilds the pending list from the base and the
				// remaining checked lines.
				if (mIdentificaNeg.trim().length() > 0) {
					boolean existeRegConferir = false;
					for (CMovProdutoConferencia rec1 : mRecsConferir) {
						if (rec1.getChave().equals(recConferido.getChave())) {
							existeRegConferir = true;
							rec1.TempQuantCtrl = rec1.TempQuantCtrl + recConferido.QuantNormal;
							break;
						}
					}
					if (!existeRegConferir) {
						recConferido.Saft_SerialNumber = "";
						recConferido.TempQuantCtrl = recConferido.QuantNormal;
						mRecsConferir.add(recConferido);
					}
				}

				if (recConferido != null) {
					mRecsConferidos.remove(recConferido);
				}

				AcertaConferidos_Conferir(true);

			}
		}
	}

	/**
	 * Closes the conference on the server with state "Z" (the document) or "F" (the zone), then
	 * sets RESULT_OK and ends the activity.
	 */
	private class FechaProcesso extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;

		private String mRetMsg = "";
		/**
		 * This field shadows the activity's mEstado, so the state sent is the one chosen in the
		 * Terminar dialog, not the one loaded.
		 */
		private String mEstado = "";

		public FechaProcesso(String estado) {
			mEstado = estado;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pgDial = ProgressDialog.show(mctx, "Aguarde",
					"Encerrando Processo", true, false);

			mAllowRead = false;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			boolean ret = false;
			String URL = MainMod.WS_AUtilService_ServerAddress;
			SoapObject Request = new SoapObject("http://tempuri.org/",
					"AUtil_ConfDocCli_FechaProcesso");

			SoapSerializationEnvelope sEnv;
			PropertyInfo pi;
			SoapObject se;

			se = Request;

			pi = new PropertyInfo();
			pi.setName("i_pp");
			pi.setValue("000000");
			pi.setType(Integer.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_ser");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_l");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("i_p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("util");
			pi.setValue(MainMod.Utilizador);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_tipo");
			pi.setValue(mPreFac_Tipo);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_numero");
			pi.setValue(mPreFac_Numero);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("prefac_ano");
			pi.setValue(mPreFac_Ano);
			pi.setType(String.class);
			se.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("estado");
			pi.setValue(mEstado);
			pi.setType(String.class);
			se.addProperty(pi);

			System.setProperty("http.keepAlive", "false");

			sEnv = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			new MarshalDouble().register(sEnv);
			sEnv.dotNet = true;
			sEnv.setOutputSoapObject(Request);

			HttpTransportSE ht;
			try {
				ht = new HttpTransportSE(URL, Integer.MAX_VALUE);
			} catch (Exception exception) {
				exception.printStackTrace();
				return false;
			}

			try {
				ht.call("http://tempuri.org/IAndroidImport/AUtil_ConfDocCli_FechaProcesso", sEnv);
				String retwsSoap = sEnv.getResponse().toString();
				// "exp_" marks a failure; an "inf_" reply is a success whose text is shown before
				// closing.
				if (retwsSoap.toLowerCase().startsWith("exp_")) {
					mRetMsg = retwsSoap.substring(4);
				} else {
					ret = true;

					if (retwsSoap.toLowerCase().startsWith("inf_")) {
						mRetMsg = retwsSoap.substring(4);
					}
				}

			} catch (ConnectException e) {
				mRetMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception exception) {
				mRetMsg = exception.getMessage();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean mRet) {
			super.onPostExecute(mRet);

			pgDial.dismiss();
			mAllowRead = true;

			if (!mRet) {
				Alert alerta = new Alert(mctx);
				alerta.ShowInfoAlert("Falha no encerramento do processo",
						mRetMsg, "Ok");
			} else {
				// With no info text the activity closes at once; otherwise it closes when the info
				// alert is dismissed.
				if (mRetMsg.trim().length() == 0) {
					setResult(Activity.RESULT_OK);

					doFinishWork();
				} else {
					Alert alerta = new Alert(mctx);
					alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context context, int momento,
								String aux1, String aux2, String aux3) {
							setResult(Activity.RESULT_OK);
							doFinishWork();
						}
					});
					alerta.ShowInfoAlert("Informação:", mRetMsg, "Ok");
				}
			}
		}
	}
}
