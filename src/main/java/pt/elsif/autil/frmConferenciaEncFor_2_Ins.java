package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;

/**
 * Screen for checking a supplier order. It has two pages: products still to check and products
 * already checked. Products are read by scanner, typed or searched, then posted with quantity, lot
 * and serial. Finishing sends the check after confirmation.
 */
public class frmConferenciaEncFor_2_Ins extends Activity {

    private Context mctx;
    private ZebraScanner mZebraScanner;
    private ConteudoCodBarras mConteudoCodBarras;
    
    //GUI
    private ViewFlipper vFlip;
    private Button butShow_Pag0;
    private Button butShow_Pag1;
    private TextView tvTitle;
    private EditText txtProduto;
    private ImageButton butVerProduto;
    private ImageButton butMais;
    private ImageButton butMenos;
    private Valor evalQuant;
    private ImageButton butPesqProduto;
    private ImageButton butPesqLote;
    private ListView lvwProdutosConferir;
    private ListView lvwProdutosConferidos;
    private LinearLayout loSerialNumber;
    private EditText txtSerialNumber;
    private LinearLayout loLote;
    private Esel eselLote;
    private TextView tvDescProduto;
    private Button butTerminar;
    private ImageButton butLancar;
    private EToggleButton chkLancaScanner;
    private Esel eselLocalizacao;
    private Esel eselArmazem;
    
    //Lista
    private String mNumEnc = "";
    private ArrayList<CEncomendaConferencia> mRecsBase;
    private ArrayList<CEncomendaConferencia> mRecsConferidos;
    private ArrayList<CEncomendaConferencia> mRecsConferir;
    private CEncomendaConferencia mRecGravar;
    private int mActivePage = 0;
    private ProdutosConferirAdapter mProdutosConferirAdapter = null;
    private ProdutosConferidosAdapter mProdutosConferidosAdapter = null;
    private Produto mPro;
    private ArrayList<CLotesReferencias> mLotesReferencias;
    
    //Aux
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
    private StringBuilder mListaLoc = new StringBuilder();
    private StringBuilder mListaArm = new StringBuilder();
    private boolean mEscondeTeclado = true;
    private boolean mAllowRead = false;
    private boolean mOnPesqProdutos = false;
    private boolean bigscr;
    private String mFornece = "";
    private String mProdutoLido = "";
    private int mPermitePassarLimiteQty = 0;
    
    /**
     * Builds the intent that opens this screen for order NumEnc, passed as the "NumEnc" extra.
     */
    public static Intent GetBaseIntent(Context ctx, String NumEnc) {
        
        Intent I = new  Intent(ctx, frmConferenciaEncFor_2_Ins.class);
        Bundle b = new Bundle();        
        b.putString("NumEnc",NumEnc);
        I.putExtras(b);
        return I;
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        
        super.onCreate(savedInstanceState);
        
        mctx = this;
        
        bigscr = Funcoes.IsBigDisplay(this);
        
        //Tirar a barra das aplicações.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        // Large displays get the tablet layout. Both layouts must define the same view ids.
        if(bigscr) setContentView(R.layout.frmconferenciaencfor_2_ins_tab);
        else setContentView(R.layout.frmconferenciaencfor_2_ins);
        
        //Get parametros do Intent
        Bundle Extras = getIntent().getExtras();

        // NumEnc is optional and stays "" when absent. It is used in the title and the product
        // search filter.
        if (Extras.containsKey("NumEnc")) mNumEnc = Extras.getString("NumEnc");
        
        vFlip = (ViewFlipper)findViewById(R.id.vFlipper);
        vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
        vFlip.setInAnimation(mctx, android.R.anim.fade_in);
        
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        setTvTitle();
        
        butShow_Pag0 = (Button)findViewById(R.id.butShow_Pag0);
        butShow_Pag0.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                mActivePage = 0;
                setTvTitle();
        
                // Only the button leading to the other page stays visible. mActivePage, the title
                // and the flipper are kept in step.
                butShow_Pag1.setVisibility(View.VISIBLE);
                butShow_Pag0.setVisibility(View.GONE);
        
                vFlip.showPrevious();
                
                // The keyboard is closed only for whichever of the two input fields holds focus.
                if (txtProduto.hasFocus()) {                    
                    
                    MainMod.FechaTeclado(mctx, txtProduto);
                    
                } else if (evalQuant.hasFocus()) {
                    
                    MainMod.FechaTeclado(mctx, evalQuant);
                    
                }
        
            }
        });
        
        butShow_Pag1 = (Button)findViewById(R.id.butShow_Pag1);
        butShow_Pag1.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                mActivePage = 1;
                setTvTitle();
        
                butShow_Pag0.setVisibility(View.VISIBLE);
                butShow_Pag1.setVisibility(View.GONE);
        
                vFlip.showNext();
                mEscondeTeclado = true;
                
            }
        });
        
        evalQuant = (Valor)findViewById(R.id.evalQuant);
        // Quantity starts at 1 per product read.
        evalQuant.setValor(1.0);
        evalQuant.setAllowSave(true);
        
        txtProduto = (EditText)findViewById(R.id.txtProduto);
        txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focusing the product field clears the other controls, ready for a new
                    // product.
                    LimpaCtrls(false);
                }
            }
        });
        
        txtSerialNumber = (EditText)findViewById(R.id.txtSerialNumber);
        txtSerialNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                
                // Runs on both gaining and losing focus, so the whole serial is selected either
                // way.
                txtSerialNumber.selectAll();
                
            }
        });
        
        butMais = (ImageButton)findViewById(R.id.butMais);
        butMais.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                double Qt = evalQuant.getValor();
                Qt = Qt + 1;
                evalQuant.setValor(Qt);
        
            }
        });
        
        butMenos = (ImageButton)findViewById(R.id.butMenos);
        butMenos.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                double Qt = evalQuant.getValor();
                Qt = Qt - 1;
                // The quantity is clamped at 0 and never goes negative. Increasing has no upper
                // limit.
                if (Qt < 0) Qt = 0;
                evalQuant.setValor(Qt);
                
            }
        });
        
        butVerProduto = (ImageButton)findViewById(R.id.butVerProduto);
        butVerProduto.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                // Reset first so that a blank entry or a lookup that never finishes leaves no
                // stale value from an earlier read.
                mProdutoLido = "";
                
                String COD_Barras = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
                // Blank or whitespace-only input stops here, before any padding or conversion.
                if (COD_Barras.trim().length() == 0) return;
                
                //EMP Definições
                if (MainMod.EMP_ZerarProduto == 1) {
                    // With the company setting EMP_ZerarProduto equal to 1, the code is normalised
                    // to width 15 and shown that way in the field.
                    COD_Barras = Funcoes.Zerar(COD_Barras, 15);
                    txtProduto.setText(COD_Barras);
                }
                
                //EMP Cortes Verificar Cortes
                CortesCodigoProduto CCP = new CortesCodigoProduto();
                // CheckCorte reads the field text, not COD_Barras. The padded value has already
                // been written back, so padding must come before this call.
                mCortesCodigoProduto = CCP.CheckCorte(txtProduto.getText().toString());

                if (mCortesCodigoProduto.Cortou) {
                    COD_Barras = mCortesCodigoProduto.CodigoProduto;
                    txtProduto.setText(COD_Barras);
                }
                
                //Converter codigo para produto
                ConverteCodigoProduto CCP_ = new ConverteCodigoProduto(mctx, COD_Barras, true);
                CCP_.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
                    
                    @Override
                    public void onTerminou(String codProduto, boolean IsComposto, double Qt) {
                        
                        // Keeps the code exactly as it was read, after any padding or cut, before
                        // the field is overwritten with the converted product code.
                        mProdutoLido = txtProduto.getText().toString();
                                                
                        txtProduto.setText(codProduto);
                        new ValidaProduto(codProduto, IsComposto, Qt).execute();
                        
                    }
                });
                
                CCP_.Converte();

                
            }
        });
        
        lvwProdutosConferir = (ListView)findViewById(R.id.lvwProdutosConferir);
        lvwProdutosConferir.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The row id, not the position, is used as the index into mRecsConferir. Returning
                // false leaves the long click unconsumed.
                CEncomendaConferencia R = mRecsConferir.get((int)id);
                
                eselArmazem.SetChave(R.Armazem);
                eselLocalizacao.SetChave(R.Localizacao);
                
                return false;
            }
        });
        
        lvwProdutosConferidos = (ListView)findViewById(R.id.lvwProdutosConferidos);
        lvwProdutosConferidos.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                
                try {
                    
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    final int pos = info.position;
                  
                    Alert Al = new Alert(mctx);
                    Al.setOnRetAlertListener(new Alert.RetAlertListener() {
                        
                        @Override
                        public void RetAlert(Context ctx, int Ret, String Obs, String Obs2, String Obs3) {

                            switch (Ret) {
                            // Ret 1 is the first button ("Sim"). Any other answer does nothing.
                            case 1:
                                CEncomendaConferencia R = mRecsConferidos.get(pos);                                    
                                // The delete goes by the record's NumRegisto. The list position is
                                // used only to find the record.
                                EliminaLancaConf Elimina = new EliminaLancaConf(R.NumRegisto);
                                Elimina.execute();
                                break;
                            }
                            
                        }
                    });
                    
                    
                    Al.Show2ButtonAlert("Eliminação de registo", "Confirma a eliminação da conferência?", "Sim", "Não");
                    
                } catch (Exception e) {
                    Log.e("ConfEncFor_Ctx", e.getMessage(), e);
                }
                
            }
        });
        
        //Serial Number
        loSerialNumber = (LinearLayout)findViewById(R.id.loSerialNumber);
        loSerialNumber.setVisibility(View.GONE);
        
        //Lote
        loLote = (LinearLayout)findViewById(R.id.loLote);
        loLote.setVisibility(View.GONE);
        
        eselLote = (Esel)findViewById(R.id.eselLote);
        eselLote.setOnSelClickListener(new Esel.OnSelClickListener() {
            
            @Override
            public void onSelClick() {
                
                String Sel = eselLote.GetChave();
                
                // "ADICIONAR" is a special key in the lot list that opens lot creation instead of
                // selecting a lot.
                if (Sel.equals("ADICIONAR")) {
                    
                    String Prod = txtProduto.getText().toString();
                                        
                    CriaRegistoTabelaLotes RegLote = new CriaRegistoTabelaLotes(mctx, Prod, "TabLotes", "Criação de Lote", 20, 30, false);
                    RegLote.setOnCriouLoteComDatasListener(new CriaRegistoTabelaLotes.onCriouLoteComDatasListener() {
                        
                        @Override
                        public void onCriouLoteComDatas(String Ref, String Desc, String DataFab, String DataVal) {

                            //Atualizar lista e select novo lote            
                            StringBuilder SB = new StringBuilder();
                            
                            // Appends one record to the current list string. The key and display
                            // text are split by Esel_SepField, and the record ends with
                            // Esel_SepReg. The display has three lines: code padded to 20 with
                            // spaces, manufacture date, expiry date.
                            SB.append(eselLote.GetLista());
                            SB.append(Ref);
                            SB.append(MainMod.Esel_SepField);
                            SB.append("C.[");
                            SB.append(Funcoes.ZerarD(Ref, 20, " "));                            
                            SB.append("]\n");
                            SB.append("F.[");
                            SB.append(Funcoes.gData(DataFab));                            
                            SB.append("]\n");
                            SB.append("V.[");
                            SB.append(Funcoes.gData(DataVal));
                            SB.append("]");
                            SB.append(MainMod.Esel_SepReg);
                            
                            // The item layout follows the same large/small screen choice as the
                            // main layout.
                            if(bigscr) eselLote.SetLista(SB.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
                            else eselLote.SetLista(SB.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_10);
                            
                            eselLote.SetChave(Ref);
                        }
                    });
                    
                    RegLote.setOnFechouLoteListener(new CriaRegistoTabelaLotes.onFechouLoteListener() {
                        
                        @Override
                        public void onFechouLote() {
                            // Reopens the lot selector once the creation dialog closes, so the
                            // user can pick again.
                            eselLote.performClick();
                        }
                    });
                    
                    RegLote.ShowCria();
                    // Clears the selection so the "ADICIONAR" entry does not stay selected. The
                    // new lot is selected later, from the creation callback.
                    eselLote.SetChave("");
                    
                    
                } 
                
            }
        });
        
        //Localização
        eselLocalizacao = (Esel)findViewById(R.id.eselLocalizacao);
        
        //Armazem
        eselArmazem = (Esel)findViewById(R.id.eselArmazem);
        
        //Desc Produto
        tvDescProduto = (TextView)findViewById(R.id.tvDescProduto);
        tvDescProduto.setText("");
                
        butLancar = (ImageButton)findViewById(R.id.butLancar);
        butLancar.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                ValidaLancaProduto_1();
                
            }
        });
        
        chkLancaScanner = (EToggleButton)findViewById(R.id.chkLancaScanner);
        chkLancaScanner.setBigSize(false);
        chkLancaScanner.setOnClicouListener(new EToggleButton.onClicouListener() {
        
            @Override
            public void onClicou() {

                // The choice is kept in the "chkLancaRapido" setting. With quick scanning on, the
                // manual post button is disabled.
                Funcoes.SaveSetting_Int(mctx, "chkLancaRapido", chkLancaScanner.isChecked()? 1 : 0);
                butLancar.setEnabled(!chkLancaScanner.isChecked());
                
            }
        });
        
        chkLancaScanner.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkLancaRapido", 0)), false);
        // Applies the same rule to the post button at start-up as the click listener does.
        butLancar.setEnabled(!chkLancaScanner.isChecked());
                
        butTerminar = (Button)findViewById(R.id.butTerminar);
        butTerminar.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                Alert Al = new Alert(mctx);
                Al.setOnRetAlertListener(new Alert.RetAlertListener() {
                    
                    @Override
                    public void RetAlert(Context ctx, int Ret, String Obs, String Obs2, String Obs3) {
                        
                        switch (Ret) {
                            
                            case 1:
                                
                                EnvioConferencia Env = new EnvioConferencia();
                                Env.execute();
                                
                                break;
                                
                        }
                    }
                });
                
                // Products still left to check only change the warning text. Sending is allowed in
                // both cases.
                if (mRecsConferir.size() > 0) {
                    Al.Show2ButtonAlert("Envio da Conferência", "Não conferiu todos os produtos!", "Enviar", "Voltar");
                    
                } else {
                    Al.Show2ButtonAlert("Envio da Conferência", "Confirma o envio da conferência?", "Sim", "Não");        
                }
                
            }
        });
        
        butPesqLote = (ImageButton)findViewById(R.id.butPesqLote);
        butPesqLote.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Dlg_PesqTabelas DlgPes = new Dlg_PesqTabelas(mctx, "Tabela de Lotes", "TabLotes", txtProduto.getText().toString());
                DlgPes.setControlaDataValidade_Fabrico(mPro.ControlaDataValidade_Fabrico);
                
                DlgPes.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
                    
                    @Override
                    public void OnPesqTabelas(Boolean OK, String chave) {
                        
                        eselLote.SetChave(chave);
                        
                    }
                });
                
                DlgPes.show();
                                                
            }
        });
        
        butPesqProduto = (ImageButton)findViewById(R.id.butPesqProduto);
        butPesqProduto.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                
                // Set so that onPause does not finish this screen while the search activity is on
                // top. It is cleared in onActivityResult.
                mOnPesqProdutos = true;
                
                // The join limits the product search to lines of this order. The order number is
                // quoted with sqlEscapeString.
                String Where = " inner join ForLinEnc on ForLinEnc.CodProduto = Produtos.Codigo  and ForLinEnc.NumEnc=" + DatabaseUtils.sqlEscapeString(mNumEnc); 
                
                Intent I = frmProdBasePesquisa.GetBaseIntent(mctx, "", true, MainMod.DB_EmpresaName, Where);
                startActivityForResult(I, MainMod.FRMPRODBASEPESQUISA);
                
            }
        });
        
        mZebraScanner = new ZebraScanner(this);
        mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
            
            @Override
            public void ScanReceived(String Barcode, ArrayList<byte[]> barcodes) {
                
                LimpaCtrls(true);
                
                // Scans are dropped while the checked list (page 1) is showing or while mAllowRead
                // is false. LimpaCtrls(true) runs before this check, so the controls are cleared
                // even when the scan is then ignored.
                if ((mActivePage == 1) || (!mAllowRead)) return;
                
                ConteudoCodBarras CC;
                
                // A non-null raw byte list takes precedence over the decoded string when building
                // the barcode content.
                if (barcodes != null) CC = new ConteudoCodBarras(barcodes);
                else CC = new ConteudoCodBarras(Barcode);
                                
                mConteudoCodBarras = CC;
                                
                // The field is filled and the lookup started only when a product code could be
                // extracted. A scan with no product code leaves txtProduto as it was.
                if (mConteudoCodBarras.getCodProduto().trim().length() != 0) {
                    txtProduto.setText(CC.getCodProduto());
                    butVerProduto.performClick();
                }
                
            }
        });
        // Scans are received from here until doFinishWork unregisters the receiver.
        mZebraScanner.RegisterReceiver();
        
        SetImportaTab();
        
    }
        
    private void setTvTitle() {
        tvTitle.setText("Conferência Enc. a Fornecedores - " + mNumEnc);
    }
            
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        mOnPesqProdutos = false;
        
        // -1 is Activity.RESULT_OK. Cancelled searches are ignored.
        if(resultCode == -1) {
        
            if (requestCode == MainMod.FRMPRODBASEPESQUISA) {
        
                if (data != null) {
        
                    Bundle Extras = data.getExtras();
        
                    if (Extras != null) {
                        
                        Produto ProdutoSelecionado = (Produto)Extras.getSerializable("ProdutoSel");
                        
                        // The selected product goes through the same lookup path as a typed or
                        // scanned code.
                        txtProduto.setText(ProdutoSelecionado.Codigo);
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
                
        // Any pause other than the product search unregisters the scanner and finishes this
        // screen.
        if (mOnPesqProdutos) return;
        
        // Going to the background ends this screen, so a later return starts again from onCreate.
        doFinishWork();
    }
            
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        // Back also unregisters the scanner receiver registered in onCreate.
        doFinishWork();
        
    }
    
    private void doFinishWork() {
        mZebraScanner.UnregisterReceiver();
        finish();        
    }

}
