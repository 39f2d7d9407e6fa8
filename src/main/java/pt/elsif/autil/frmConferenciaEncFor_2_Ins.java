/*
 * Runs the check of goods received against one supplier order, identified by the NumEnc extra. On
 * start, SetImportaTab asks OL_GetTabelasLista for tables filtered to this order. LoadDados then
 * copies them into the company database and builds three lists: order lines with their net
 * quantity (mRecsBase), unsent checked rows from DocFor (mRecsConferidos), and what is still
 * outstanding (mRecsConferir). A scanned, typed or searched code goes through code cuts,
 * ConverteCodigoProduto and ValidaProduto into mRecGravar. The ValidaLancaProduto_1 to _5 chain
 * fits it to an order line, and LancaProduto writes or merges a DocFor row. EnvioConferencia
 * copies this order's DocFor and MVO_Movimentos rows into a per-order database file, uploads it
 * over SOAP and, on success, deletes the local rows.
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
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import net.sqlcipher.database.SQLiteDatabase;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Screen for checking a supplier order. It has two pages: products still to check and products
 * already checked. Products are read by scanner, typed or searched, then posted with quantity, lot
 * and serial. Finishing sends the check after confirmation.
 *
 * Screen for checking received items against one supplier order: mRecsBase holds the order lines,
 * mRecsConferidos what was already checked, and mRecsConferir what is still outstanding.
 *
 * This screen registers checked order lines. Validation runs as a chain of steps, each of which
 * may stop at a dialog and resume from its callback.
 */
public class frmConferenciaEncFor_2_Ins extends Activity {

    /**
     * The activity itself, used as the Context for dialogs, databases and background tasks.
     */
    private Context mctx;
    /**
     * Scanner wrapper. It is registered at the end of onCreate and unregistered in doFinishWork
     * before the activity finishes.
     */
    private ZebraScanner mZebraScanner;
    /**
     * Parsed content of the last scan; it stays null when the code was typed or searched.
     * ValidaProduto, enquadraProNaEncomenda and LancaProduto read the lot, serial and UDI from it.
     * It is set to null only after a post or a deletion, not when a code is typed.
     */
    private ConteudoCodBarras mConteudoCodBarras;
    
    //GUI
    private ViewFlipper vFlip;
    /**
     * Shown on page 1, where it returns to page 0; butShow_Pag1 is its counterpart, and only one
     * of the two is visible at a time.
     */
    private Button butShow_Pag0;
    private Button butShow_Pag1;
    private TextView tvTitle;
    private EditText txtProduto;
    private ImageButton butVerProduto;
    private ImageButton butMais;
    private ImageButton butMenos;
    /**
     * Quantity field. It starts at 1, is reset to 1 by LimpaCtrls(true), and may be overwritten by
     * a barcode or cut quantity after validation.
     */
    private Valor evalQuant;
    private ImageButton butPesqProduto;
    private ImageButton butPesqLote;
    private ListView lvwProdutosConferir;
    private ListView lvwProdutosConferidos;
    /**
     * Its visibility is read as a flag. enquadraProNaEncomenda and ValidaLancaProduto_5 treat a
     * visible serial panel as meaning the product needs a serial.
     */
    private LinearLayout loSerialNumber;
    private EditText txtSerialNumber;
    private LinearLayout loLote;
    /**
     * Lot selector. The key ADICIONAR is the first entry that ValidaProduto.onPostExecute adds,
     * and picking it opens lot creation instead of selecting a lot.
     */
    private Esel eselLote;
    private TextView tvDescProduto;
    private Button butTerminar;
    private ImageButton butLancar;
    /**
     * Fast-post toggle, persisted as the setting chkLancaRapido. When it is checked, a successful
     * ValidaProduto starts posting by itself, and butLancar is disabled.
     */
    private EToggleButton chkLancaScanner;
    private Esel eselLocalizacao;
    private Esel eselArmazem;
    
    //Lista
    private String mNumEnc = "";
    /**
     * One entry per order line (NumOrdem), holding the net ordered quantity after adding P rows
     * and subtracting S rows. Built by LoadDados; later code only reads it and clones from it.
     */
    private ArrayList<CEncomendaConferencia> mRecsBase;
    /**
     * Unsent DocFor rows for this order, sorted newest first by NumRegisto. LancaProduto adds or
     * updates entries and EliminaLancaConf removes them, both from their background threads.
     */
    private ArrayList<CEncomendaConferencia> mRecsConferidos;
    /**
     * Derived list of outstanding lines, rebuilt from scratch by AcertaConferidos_Conferir.
     * enquadraProNaEncomenda subtracts from these clones on a trial basis, so a rebuild undoes
     * that.
     */
    private ArrayList<CEncomendaConferencia> mRecsConferir;
    /**
     * Entry being built for posting. LancaProduto adds this same object to mRecsConferidos, which
     * is why LimpaCtrls and ValidaProduto replace it with a new instance instead of clearing its
     * fields.
     */
    private CEncomendaConferencia mRecGravar;
    /**
     * 0 or 1, following the ViewFlipper. The scanner listener ignores reads while it is 1.
     */
    private int mActivePage = 0;
    private ProdutosConferirAdapter mProdutosConferirAdapter = null;
    private ProdutosConferidosAdapter mProdutosConferidosAdapter = null;
    /**
     * Product loaded for the validated code, assigned on ValidaProduto's background thread. When a
     * code cut applies, this stays the product found for the converted code, not the one reloaded
     * for the cut. Lot, serial, multiples and medical-device flags are read from it during
     * posting.
     */
    private Produto mPro;
    /**
     * Lots or reference combinations for the current product, rebuilt by each ValidaProduto. Its
     * first element is an empty entry, which the lot list shows as an empty lot.
     */
    private ArrayList<CLotesReferencias> mLotesReferencias;
    
    //Aux
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
    /**
     * Location choices in Esel list form (key, field separator, "code-description", record
     * separator), appended by LoadDados and handed to eselLocalizacao.
     */
    private StringBuilder mListaLoc = new StringBuilder();
    /**
     * Warehouse choices built the same way as mListaLoc, from the local Armazens table.
     */
    private StringBuilder mListaArm = new StringBuilder();
    /**
     * When true, LoadDados.onPostExecute hides the soft keyboard once and then sets it to false.
     */
    private boolean mEscondeTeclado = true;
    /**
     * Gate for scanner input: false until LoadDados finishes, and set false again while a
     * validation chain, post or deletion is running. Each exit path of those steps sets it back to
     * true.
     */
    private boolean mAllowRead = false;
    /**
     * True while the product search activity is open, so that the onPause it causes does not
     * finish this screen.
     */
    private boolean mOnPesqProdutos = false;
    private boolean bigscr;
    /**
     * Supplier code taken from the last ForMovEnc row copied by LoadDados. It is used for DocFor
     * rows, the merge lookup and the MVO checks.
     */
    private String mFornece = "";
    /**
     * The code as it stood in txtProduto before ConverteCodigoProduto replaced it. ValidaProduto
     * checks its prefix to decide whether to look it up as a barcode in ProdutosInventario.
     */
    private String mProdutoLido = "";
    /**
     * Read from ConfigEnc by LoadDados. When it is 1, an entry may exceed the outstanding
     * quantity, and enquadraProNaEncomenda may also fall back to order lines that are already
     * fully checked.
     */
    private int mPermitePassarLimiteQty = 0;
    
    /**
     * Builds the intent that opens this screen; onCreate reads the NumEnc extra back from it.
     */
    public static Intent GetBaseIntent(Context ctx, String NumEnc) {
        
        Intent I = new  Intent(ctx, frmConferenciaEncFor_2_Ins.class);
        Bundle b = new Bundle();        
        b.putString("NumEnc",NumEnc);
        I.putExtras(b);
        return I;
        
    }

    /**
     * Inflates the layout that fits the screen size, wires every control and the scanner, and
     * finally starts the data import with SetImportaTab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        
        super.onCreate(savedInstanceState);
        
        mctx = this;
        
        // Selects the tablet layouts for the screen, the list rows and the lot list items.
        bigscr = Funcoes.IsBigDisplay(this);
        
        //Tirar a barra das aplicações.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        // The requestWindowFeature call above has to run before setContentView; Android rejects
        // window features requested after the content is set.
        if(bigscr) setContentView(R.layout.frmconferenciaencfor_2_ins_tab);
        else setContentView(R.layout.frmconferenciaencfor_2_ins);
        
        //Get parametros do Intent
        Bundle Extras = getIntent().getExtras();

        // Without the extra, mNumEnc stays empty and every order filter below matches on an empty
        // order number.
        if (Extras.containsKey("NumEnc")) mNumEnc = Extras.getString("NumEnc");
        
        // Child 0 of the flipper is the page of products to check and child 1 the page of checked
        // products; showPrevious and showNext move between them.
        vFlip = (ViewFlipper)findViewById(R.id.vFlipper);
        vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
        vFlip.setInAnimation(mctx, android.R.anim.fade_in);
        
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        setTvTitle();
        
        butShow_Pag0 = (Button)findViewById(R.id.butShow_Pag0);
        // Returns to page 0 and closes the soft keyboard on whichever input currently holds focus.
        butShow_Pag0.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                mActivePage = 0;
                setTvTitle();
        
                butShow_Pag1.setVisibility(View.VISIBLE);
                butShow_Pag0.setVisibility(View.GONE);
        
                vFlip.showPrevious();
                
                if (txtProduto.hasFocus()) {                    
                    
                    MainMod.FechaTeclado(mctx, txtProduto);
                    
                } else if (evalQuant.hasFocus()) {
                    
                    MainMod.FechaTeclado(mctx, evalQuant);
                    
                }
        
            }
        });
        
        butShow_Pag1 = (Button)findViewById(R.id.butShow_Pag1);
        // Moves to page 1. From then on scans are ignored until the user returns to page 0.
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
        
        // setAllowSave is a method of the Valor control, whose code is not part of this screen.
        evalQuant = (Valor)findViewById(R.id.evalQuant);
        evalQuant.setValor(1.0);
        evalQuant.setAllowSave(true);
        
        txtProduto = (EditText)findViewById(R.id.txtProduto);
        // Focusing the product field discards the current entry, apart from the quantity
        // (LimpaCtrls(false)), so tapping it drops a validated product that was not yet posted.
        txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LimpaCtrls(false);
                }
            }
        });
        
        txtSerialNumber = (EditText)findViewById(R.id.txtSerialNumber);
        // Selects the whole serial text on every focus change, on gaining and on losing focus
        // alike, because hasFocus is not checked.
        txtSerialNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                
                txtSerialNumber.selectAll();
                
            }
        });
        
        butMais = (ImageButton)findViewById(R.id.butMais);
        // Adds 1 to the quantity with no upper bound; the limit against the order is applied later
        // by enquadraProNaEncomenda.
        butMais.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                double Qt = evalQuant.getValor();
                Qt = Qt + 1;
                evalQuant.setValor(Qt);
        
            }
        });
        
        butMenos = (ImageButton)findViewById(R.id.butMenos);
        // Subtracts 1 and stops at 0. A quantity of 0 is then refused by ValidaLancaProduto_1.
        butMenos.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                double Qt = evalQuant.getValor();
                Qt = Qt - 1;
                if (Qt < 0) Qt = 0;
                evalQuant.setValor(Qt);
                
            }
        });
        
        butVerProduto = (ImageButton)findViewById(R.id.butVerProduto);
        // Shared entry point for typed codes, scans (through performClick) and search results. The
        // code is cleaned, optionally rewritten by Zerar and the cut rules, converted, and then
        // passed to ValidaProduto.
        butVerProduto.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                // Cleared first, so that a conversion which never calls back does not leave an
                // earlier code behind for ValidaProduto's prefix check.
                mProdutoLido = "";
                
                String COD_Barras = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
                // A blank or whitespace-only code stops here without clearing the screen.
                if (COD_Barras.trim().length() == 0) return;
                
                //EMP Definições
                if (MainMod.EMP_ZerarProduto == 1) {
                    // With EMP_ZerarProduto set to 1, the code is rewritten by Funcoes.Zerar with
                    // width 15 and shown back in the field before the cut check reads it.
                    COD_Barras = Funcoes.Zerar(COD_Barras, 15);
                    txtProduto.setText(COD_Barras);
                }
                
                //EMP Cortes Verificar Cortes
                CortesCodigoProduto CCP = new CortesCodigoProduto();
                // The cut check reads the field, not COD_Barras, which is why the Zerar result was
                // written back first. The result is kept in mCortesCodigoProduto for
                // ValidaProduto.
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
                        
                        // Captured before setText replaces the field with the converted code, so
                        // mProdutoLido keeps what was read or typed.
                        mProdutoLido = txtProduto.getText().toString();
                                                
                        txtProduto.setText(codProduto);
                        // IsComposto goes in as the flag that lets the barcode quantity Qt replace
                        // the typed one, which ValidaProduto does only when
                        // MainMod.UsaQuantCodBarras is 1.
                        new ValidaProduto(codProduto, IsComposto, Qt).execute();
                        
                    }
                });
                
                CCP_.Converte();

                
            }
        });
        
        lvwProdutosConferir = (ListView)findViewById(R.id.lvwProdutosConferir);
        // A long press on an outstanding line copies its warehouse and location into the
        // selectors, so the next post is charged there. Returning false leaves the long click
        // unconsumed.
        lvwProdutosConferir.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemId returns the position, so id indexes mRecsConferir directly.
                CEncomendaConferencia R = mRecsConferir.get((int)id);
                
                eselArmazem.SetChave(R.Armazem);
                eselLocalizacao.SetChave(R.Localizacao);
                
                return false;
            }
        });
        
        lvwProdutosConferidos = (ListView)findViewById(R.id.lvwProdutosConferidos);
        // The context-menu event is used only to ask for confirmation; no menu items are added.
        // The row is read by position from mRecsConferidos when the user answers.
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
                            case Alert.Button1:
                                CEncomendaConferencia R = mRecsConferidos.get(pos);                                    
                                // The DocFor row is deleted by its NumRegisto, which LoadDados or
                                // LancaProduto stored on the entry.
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
        // Both panels stay hidden until ValidaProduto.onPostExecute decides the product needs a
        // lot or a serial.
        loSerialNumber.setVisibility(View.GONE);
        
        //Lote
        loLote = (LinearLayout)findViewById(R.id.loLote);
        loLote.setVisibility(View.GONE);
        
        eselLote = (Esel)findViewById(R.id.eselLote);
        // Reacts to any selection, but acts only on ADICIONAR, the first entry of the list built
        // by ValidaProduto.onPostExecute.
        eselLote.setOnSelClickListener(new Esel.OnSelClickListener() {
            
            @Override
            public void onSelClick() {
                
                String Sel = eselLote.GetChave();
                
                if (Sel.equals("ADICIONAR")) {
                    
                    String Prod = txtProduto.getText().toString();
                                        
                    // Lot creation is for the product code currently in txtProduto; 20 and 30 are
                    // passed as given to CriaRegistoTabelaLotes.
                    CriaRegistoTabelaLotes RegLote = new CriaRegistoTabelaLotes(mctx, Prod, "TabLotes", "Criação de Lote", 20, 30, false);
                    RegLote.setOnCriouLoteComDatasListener(new CriaRegistoTabelaLotes.onCriouLoteComDatasListener() {
                        
                        @Override
                        public void onCriouLoteComDatas(String Ref, String Desc, String DataFab, String DataVal) {

                            //Atualizar lista e select novo lote            
                            StringBuilder SB = new StringBuilder();
                            
                            // Appends the new lot to the existing list in the same row format as
                            // onPostExecute, instead of reloading. The lot is not added to
                            // mLotesReferencias, so its dates reach the entry only through
                            // LancaProduto's lookup in TabLotes.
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
                            
                            if(bigscr) eselLote.SetLista(SB.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
                            else eselLote.SetLista(SB.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_10);
                            
                            // Selects the new lot, replacing the empty key set right after
                            // ShowCria.
                            eselLote.SetChave(Ref);
                        }
                    });
                    
                    RegLote.setOnFechouLoteListener(new CriaRegistoTabelaLotes.onFechouLoteListener() {
                        
                        @Override
                        public void onFechouLote() {
                            // Closing the creation dialog opens the lot selector again so a lot
                            // can still be chosen.
                            eselLote.performClick();
                        }
                    });
                    
                    RegLote.ShowCria();
                    // Runs right after the dialog is shown, so ADICIONAR never remains the
                    // selected lot; the creation callback sets the real key later.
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
        
                // Manual post; it starts the same chain that fast-post mode runs from
                // ValidaProduto.
                ValidaLancaProduto_1();
                
            }
        });
        
        chkLancaScanner = (EToggleButton)findViewById(R.id.chkLancaScanner);
        chkLancaScanner.setBigSize(false);
        chkLancaScanner.setOnClicouListener(new EToggleButton.onClicouListener() {
        
            @Override
            public void onClicou() {

                // Saved as 1 or 0. In fast-post mode the manual button is disabled, because
                // posting starts by itself after validation.
                Funcoes.SaveSetting_Int(mctx, "chkLancaRapido", chkLancaScanner.isChecked()? 1 : 0);
                butLancar.setEnabled(!chkLancaScanner.isChecked());
                
            }
        });
        
        // Restores the saved choice; the next line brings the button state in line with it, as
        // onClicou does.
        chkLancaScanner.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkLancaRapido", 0)), false);
        butLancar.setEnabled(!chkLancaScanner.isChecked());
                
        butTerminar = (Button)findViewById(R.id.butTerminar);
        // Asks before sending, with a stronger warning while lines are still outstanding. Button1
        // ("Enviar" or "Sim") starts EnvioConferencia in both cases. LancaProduto also clicks this
        // button by itself once nothing is left to check.
        butTerminar.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        
                Alert Al = new Alert(mctx);
                Al.setOnRetAlertListener(new Alert.RetAlertListener() {
                    
                    @Override
                    public void RetAlert(Context ctx, int Ret, String Obs, String Obs2, String Obs3) {
                        
                        switch (Ret) {
                            
                            case Alert.Button1:
                                
                                EnvioConferencia Env = new EnvioConferencia();
                                Env.execute();
                                
                                break;
                                
                        }
                    }
                });
                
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
                // Reads mPro, which is assigned only once a product has been validated in
                // ValidaProduto.
                DlgPes.setControlaDataValidade_Fabrico(mPro.ControlaDataValidade_Fabrico);
                
                DlgPes.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
                    
                    @Override
                    public void OnPesqTabelas(Boolean OK, String chave) {
                        
                        // The returned key is applied whatever the OK flag says.
                        eselLote.SetChave(chave);
                        
                    }
                });
                
                DlgPes.show();
                                                
            }
        });
        
        butPesqProduto = (ImageButton)findViewById(R.id.butPesqProduto);
        // Opens the product search limited to products on this order through an inner join with
        // ForLinEnc. sqlEscapeString quotes the order number for that SQL fragment.
        butPesqProduto.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                
                // Set before starting the search activity, so that the onPause it triggers leaves
                // this screen open; onActivityResult clears it.
                mOnPesqProdutos = true;
                
                String Where = " inner join ForLinEnc on ForLinEnc.CodProduto = Produtos.Codigo  and ForLinEnc.NumEnc=" + DatabaseUtils.sqlEscapeString(mNumEnc); 
                
                Intent I = frmProdBasePesquisa.GetBaseIntent(mctx, "", true, MainMod.DB_EmpresaName, Where);
                startActivityForResult(I, MainMod.FRMPRODBASEPESQUISA);
                
            }
        });
        
        mZebraScanner = new ZebraScanner(this);
        mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
            
            @Override
            public void ScanReceived(String Barcode, ArrayList<byte[]> barcodes) {
                
                // The entry is cleared, quantity included, before the page and mAllowRead checks,
                // so even a scan that is then ignored wipes the current entry.
                LimpaCtrls(true);
                
                if ((mActivePage == 1) || (!mAllowRead)) return;
                
                ConteudoCodBarras CC;
                
                // A multi-part scan arrives as byte arrays; otherwise the single string is parsed.
                if (barcodes != null) CC = new ConteudoCodBarras(barcodes);
                else CC = new ConteudoCodBarras(Barcode);
                                
                mConteudoCodBarras = CC;
                                
                // Goes on only when the scan yields a product code, and then runs the same path as
                // a typed code by clicking the Ver button.
                if (mConteudoCodBarras.getCodProduto().trim().length() != 0) {
                    txtProduto.setText(CC.getCodProduto());
                    butVerProduto.performClick();
                }
                
            }
        });
        // Registered last, after every control the listener uses has been assigned.
        mZebraScanner.RegisterReceiver();
        
        // Starts the import; mAllowRead stays false until LoadDados.onPostExecute runs.
        SetImportaTab();
        
    }
        
    private void setTvTitle() {
        // The title always shows the order number.
        tvTitle.setText("Conferência Enc. a Fornecedores - " + mNumEnc);
    }
            
    /**
     * Handles only the product search result. mOnPesqProdutos is cleared first, whatever the
     * result, so the next onPause behaves normally again.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        mOnPesqProdutos = false;
        
        // Cancelled searches are ignored.
        if(resultCode == RESULT_OK) {
        
            if (requestCode == MainMod.FRMPRODBASEPESQUISA) {
        
                if (data != null) {
        
                    Bundle Extras = data.getExtras();
        
                    if (Extras != null) {
                        
                        // The chosen product's code is put in the field and validated through the
                        // Ver button, like a typed code.
                        Produto ProdutoSelecionado = (Produto)Extras.getSerializable("ProdutoSel");
                        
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
    
    /**
     * Any pause other than the one caused by the product search unregisters the scanner and
     * finishes the screen. Unsent checks remain in DocFor and are loaded again when the screen
     * reopens.
     */
    @Override
    protected void onPause() {        
        super.onPause();
                
        if (mOnPesqProdutos) return;
        
        doFinishWork();
    }
            
    /**
     * super.onBackPressed already finishes the activity; doFinishWork adds the scanner
     * unregistration.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        doFinishWork();
        
    }
    
    /**
     * Called from onPause, onBackPressed and a successful send, so the scanner receiver is
     * released before the activity ends.
     */
    private void doFinishWork() {
        mZebraScanner.UnregisterReceiver();
        finish();        
    }
	
	
	
	/**
	 * Builds one filter string for OL_GetTabelasLista: sections of the form "table:where clause",
	 * each ended by "<@>". A clause may be appended in two parts, with the marker after the
	 * second. Every section limits a table to what this order references. The line, product and
	 * inventory sections also require a nonzero net ordered quantity. On success LoadDados runs;
	 * on failure the error is shown.
	 */
	private void SetImportaTab(){
		// quotes are doubled so the order number cannot break out of the SQL literals
		String numEncSql = mNumEnc == null ? null : mNumEnc.replace("'", "''");
		String mWhere="";
		mWhere="formovenc:where " +
    			"ForMovEnc.NumEnc='" + numEncSql + "' " +
    			"<@>";
		
		// Order lines for this order. The clause continues in the next append, which is where the
		// "<@>" marker is placed.
		mWhere= mWhere+ "forlinenc:" +
    			"where ForLinEnc.NumEnc='" + numEncSql + "' " +
    			"";
		
		// Keeps products whose P total minus S total is not zero. For example, 10 ordered (P) and
		// 10 satisfied (S) gives 0, and every line of that product is excluded.
		mWhere= mWhere+"and IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc=ForLinEnc.NumEnc  and FLin.CodProduto = ForLinEnc.CodProduto and FLin.TipoMov='P'),0) " +
    					"- " +
    					"IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc=ForLinEnc.NumEnc  and FLin.CodProduto = ForLinEnc.CodProduto and FLin.TipoMov='S'),0) <> 0 <@>";
		
		// Suppliers that appear on this order's header.
		mWhere= mWhere+"fornece:" +
				"where (Select count(numRegisto) from ForMovEnc Where ForMovEnc.CodFornece = Fornece.Codigo and ForMovEnc.NumEnc='" + numEncSql + "') > 0 " +
				"<@>";
		// Warehouses that appear on this order's header.
		mWhere= mWhere+"armazens:" +
				"where (Select count(numRegisto) from ForMovEnc Where ForMovEnc.Armazem = Armazens.Codigo and ForMovEnc.NumEnc='" + numEncSql + "') > 0 " +
				"<@>";
		// Products that appear on this order's lines; the next append adds the same nonzero
		// net-quantity condition, keyed by Produtos.Codigo.
		mWhere= mWhere+"produtos:" +
				"where (Select count(numRegisto) from ForLinEnc Where ForLinEnc.CodProduto = Produtos.Codigo and ForLinEnc.NumEnc='" + numEncSql + "') > 0 " +
				"";
		mWhere= mWhere+"and IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc='" + numEncSql + "'  and FLin.CodProduto = Produtos.Codigo and FLin.TipoMov='P'),0) " +
    					"- " +
    					"IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc='" + numEncSql + "'  and FLin.CodProduto = Produtos.Codigo and FLin.TipoMov='S'),0) <> 0 <@>";
		// Barcodes whose base product is on this order.
		mWhere= mWhere+"produtoscodigosbarras:" +
				"where (Select count(numRegisto) from ForLinEnc Where ForLinEnc.CodProduto = ProdutosCodigosBarras.ProdutoBase and ForLinEnc.NumEnc='" + numEncSql + "') > 0 <@>";
		// Lots of products on this order.
		mWhere= mWhere+"tablotes:" +
				"where (Select count(numRegisto) from ForLinEnc Where ForLinEnc.NumEnc='" + numEncSql + "' and TabLotes.Produto = ForLinEnc.CodProduto) > 0 <@>";
		// Inventory rows, filtered by order and by the net-quantity condition keyed on
		// MovProduto.Codigo; these names are used as written in the clause.
		mWhere= mWhere+"produtosinventario:" +
				"where ForLinEnc.NumEnc='" + numEncSql + "' ";
		mWhere= mWhere+"and IsNull((Select Sum(Quantidade) from ForLinEnc Where ForLinEnc.NumEnc='" + numEncSql + "' and ForLinEnc.CodProduto = MovProduto.Codigo and TipoMov='P'),0) " +
    					"- " +
    					"IsNull((Select Sum(Quantidade) from ForLinEnc Where ForLinEnc.NumEnc='" + numEncSql + "' and ForLinEnc.CodProduto = MovProduto.Codigo and TipoMov='S'),0) <> 0 <@>";

		// "conferenciaencfor_2" and the filter string are passed as given; the empty last argument
		// is left to OL_GetTabelasLista.
		OL_GetTabelasLista task = new OL_GetTabelasLista(mctx,"conferenciaencfor_2", mWhere,"");
		task.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			@Override
			public void onFinished(boolean bRet, String msg) {
				// On failure the reason is shown and LoadDados is not started, so mAllowRead stays
				// false and scans are ignored.
				if (!bRet){
					new Alert(mctx).ShowInfoAlert("Falha ao importar os dados",msg,"Ok");
					return;
				}
				
				LoadDados task = new LoadDados();
				task.execute();

			}
		});
		// Starts the work; the listener above continues the flow.
		task.doWork();

	}




	/*
	*******************************************************************************************************************************************************
	* Métodos de Recarga e acerto dos valores para mostrar das Linhas do movimento para as consultas de "produtos para conferir"
	******************************************************************************************************************************************************
	 */

	private void AcertaConferidos_Conferir(boolean mRecarregaAdapters){
		// Rebuilds the outstanding list: clones every order line, subtracts the checked quantity
		// of entries with the same NumOrdem, clamps at 0, and drops lines at or below 0. For
		// example, a line with NumOrdem 3 and quantity 10, with checked rows of 4 and 3, leaves 3
		// outstanding; checked rows of 12 give 0 and the line is removed. Cloning keeps mRecsBase
		// unchanged when enquadraProNaEncomenda subtracts from these copies.
		mRecsConferir.clear();
		for (CEncomendaConferencia itm:mRecsBase) {
			try {
				// Object.clone copies field by field, which is enough here because every field is
				// a primitive or an immutable String. The class is Cloneable, so the catch below
				// cannot be reached.
				mRecsConferir.add((CEncomendaConferencia) itm.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// Compares every checked entry with every outstanding line, so several checked rows on one
		// line subtract one after another.
		for (CEncomendaConferencia itm:mRecsConferidos) {
			for (CEncomendaConferencia itm1:mRecsConferir) {
				if (itm1.NumOrdem.equals(itm.NumOrdem)){
					double mQtd=itm1.Quantidade-itm.Quantidade;
					itm1.Quantidade=mQtd;
					if (itm1.Quantidade<0) itm1.Quantidade=0;
				}
			}
		}
		// Walks backwards so that removing an item does not shift the indexes still to be visited.
		for (int i=mRecsConferir.size()-1; i>=0; i--) {
			if (mRecsConferir.get(i).Quantidade<=0){
				mRecsConferir.remove(i);
			}
		}

		// LoadDados passes false because it runs in the background, where views must not be
		// touched; its onPostExecute sets the adapters instead.
		if (mRecarregaAdapters){
			setAdapters();
		}
	}



	/**
	 * Replaces both adapters. They read mRecsConferir and mRecsConferidos on each call, so this
	 * mainly forces both lists to redraw from the current data.
	 */
	private void setAdapters(){

		if (mProdutosConferirAdapter!=null){
			lvwProdutosConferir.setAdapter(null);
			mProdutosConferirAdapter=null;
		}
		mProdutosConferirAdapter = new ProdutosConferirAdapter();
		lvwProdutosConferir.setAdapter(mProdutosConferirAdapter);

		if (mProdutosConferidosAdapter!=null){
			lvwProdutosConferidos.setAdapter(null);
			mProdutosConferidosAdapter=null;
		}
		mProdutosConferidosAdapter = new ProdutosConferidosAdapter();
		lvwProdutosConferidos.setAdapter(mProdutosConferidosAdapter);
	}






	/**
	 * Finds the order line to charge mRecGravar against, and copies its NumOrdem, price and MC_
	 * values into mRecGravar. After rebuilding the outstanding list, it tries outstanding lines by
	 * three keys, from most to least specific, subtracting the quantity from the first match. When
	 * none fits and mPermitePassarLimiteQty is 1, it tries the same keys on mRecsBase without
	 * subtracting. It also sets the serial and UDI. Returns whether a line was found.
	 */
	private boolean enquadraProNaEncomenda(){
		boolean lencontrou=false;

		// The rebuild undoes any trial subtraction left by an earlier call, and refreshes both
		// lists on screen.
		AcertaConferidos_Conferir(true);


		///descobrir quantidade em base de multiplo
		double mQtdOriginaMenosQueMultiplo=Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.Quantidade);

		CEncomendaConferencia line;
		boolean lpodePassar=false;
		//lotes
		for (int f = 0; f<=mRecsConferir.size()-1; f++) {
			line=mRecsConferir.get(f);
			if (line.getChaveProArmLoc().equals(mRecGravar.getChaveProArmLoc())){
				lpodePassar=false;
				if (line.Quantidade>=mQtdOriginaMenosQueMultiplo) lpodePassar=true;
				if (mPermitePassarLimiteQty==1) lpodePassar=true;
				if (lpodePassar){
					line.Quantidade = line.Quantidade-mQtdOriginaMenosQueMultiplo;

					// From here the entry inherits the line's identity, price and margin values;
					// LancaProduto writes them to DocFor as they stand.
					mRecGravar.NumOrdem=line.NumOrdem;

					mRecGravar.Preco=line.Preco;
					mRecGravar.PrecoAlterado=line.PrecoAlterado;


					mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
					mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
					mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
					mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
					mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
					mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

					mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
					mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
					mRecGravar.MC_Escalao=line.MC_Escalao;
					mRecGravar.MC_PVP=line.MC_PVP;
					mRecGravar.MC_PVPMax=line.MC_PVPMax;
					mRecGravar.MC_PVA=line.MC_PVA;
					mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
					mRecGravar.MC_Port1041=line.MC_Port1041;

					lencontrou=true;
					// Takes the first match only, so lines earlier in the list (in NumOrdem order
					// from the load) are used up first.
					break;
				}
			}
		}
		//se não encontrar - arm
		if (!lencontrou){
			// Second pass: location is ignored, so a product put away in another location still
			// counts against the line for its warehouse.
			for (int f = 0; f<=mRecsConferir.size()-1; f++) {
				line=mRecsConferir.get(f);
				if (line.getChaveProArm().equals(mRecGravar.getChaveProArm())){
					lpodePassar=false;
					if (line.Quantidade>=mQtdOriginaMenosQueMultiplo) lpodePassar=true;
					if (mPermitePassarLimiteQty==1) lpodePassar=true;
					if (lpodePassar){
						line.Quantidade = line.Quantidade-mQtdOriginaMenosQueMultiplo;

						mRecGravar.NumOrdem=line.NumOrdem;

						mRecGravar.Preco=line.Preco;
						mRecGravar.PrecoAlterado=line.PrecoAlterado;


						mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
						mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
						mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
						mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
						mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
						mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

						mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
						mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
						mRecGravar.MC_Escalao=line.MC_Escalao;
						mRecGravar.MC_PVP=line.MC_PVP;
						mRecGravar.MC_PVPMax=line.MC_PVPMax;
						mRecGravar.MC_PVA=line.MC_PVA;
						mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
						mRecGravar.MC_Port1041=line.MC_Port1041;


						lencontrou=true;
						break;
					}
				}
			}

		}



		//se não encontrar - pro
		if (!lencontrou){
			// Third pass: warehouse and location are both ignored; only the product and its
			// reference fields must match.
			for (int f = 0; f<=mRecsConferir.size()-1; f++) {
				line=mRecsConferir.get(f);
				if (line.getChavePro().equals(mRecGravar.getChavePro())){
					lpodePassar=false;
					if (line.Quantidade>=mQtdOriginaMenosQueMultiplo) lpodePassar=true;
					if (mPermitePassarLimiteQty==1) lpodePassar=true;
					if (lpodePassar){
						line.Quantidade = line.Quantidade-mQtdOriginaMenosQueMultiplo;

						mRecGravar.NumOrdem=line.NumOrdem;

						mRecGravar.Preco=line.Preco;
						mRecGravar.PrecoAlterado=line.PrecoAlterado;


						mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
						mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
						mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
						mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
						mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
						mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

						mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
						mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
						mRecGravar.MC_Escalao=line.MC_Escalao;
						mRecGravar.MC_PVP=line.MC_PVP;
						mRecGravar.MC_PVPMax=line.MC_PVPMax;
						mRecGravar.MC_PVA=line.MC_PVA;
						mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
						mRecGravar.MC_Port1041=line.MC_Port1041;


						lencontrou=true;
						break;
					}
				}
			}

		}

		// Fallback for quantities beyond the order. mRecsBase still holds fully checked lines that
		// were dropped from mRecsConferir, so the excess is attached to the first matching line,
		// and no quantity is subtracted.
		if (!lencontrou){
			if (mPermitePassarLimiteQty==1){
				//se não encontrar - Lote
				for (int f = 0; f<=mRecsBase.size()-1; f++) {
					line=mRecsBase.get(f);
					if (line.getChaveProArmLoc().equals(mRecGravar.getChaveProArmLoc())){
						lencontrou=true;


						mRecGravar.NumOrdem=line.NumOrdem;

						mRecGravar.Preco=line.Preco;
						mRecGravar.PrecoAlterado=line.PrecoAlterado;


						mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
						mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
						mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
						mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
						mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
						mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

						mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
						mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
						mRecGravar.MC_Escalao=line.MC_Escalao;
						mRecGravar.MC_PVP=line.MC_PVP;
						mRecGravar.MC_PVPMax=line.MC_PVPMax;
						mRecGravar.MC_PVA=line.MC_PVA;
						mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
						mRecGravar.MC_Port1041=line.MC_Port1041;


						break;
					}
				}
			}
			if (!lencontrou){
				if (mPermitePassarLimiteQty==1){
					//se não encontrar - Armazém
					for (int f = 0; f<=mRecsBase.size()-1; f++) {
						line=mRecsBase.get(f);
						if (line.getChaveProArm().equals(mRecGravar.getChaveProArm())){
							lencontrou=true;


							mRecGravar.NumOrdem=line.NumOrdem;

							mRecGravar.Preco=line.Preco;
							mRecGravar.PrecoAlterado=line.PrecoAlterado;


							mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
							mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
							mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
							mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
							mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
							mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

							mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
							mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
							mRecGravar.MC_Escalao=line.MC_Escalao;
							mRecGravar.MC_PVP=line.MC_PVP;
							mRecGravar.MC_PVPMax=line.MC_PVPMax;
							mRecGravar.MC_PVA=line.MC_PVA;
							mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
							mRecGravar.MC_Port1041=line.MC_Port1041;

							break;
						}
					}
				}

				if (!lencontrou){
					if (mPermitePassarLimiteQty==1){
						//se não encontrar - pro
						for (int f = 0; f<=mRecsBase.size()-1; f++) {
							line=mRecsBase.get(f);
							if (line.getChavePro().equals(mRecGravar.getChavePro())){
								lencontrou=true;


								mRecGravar.NumOrdem=line.NumOrdem;

								mRecGravar.Preco=line.Preco;
								mRecGravar.PrecoAlterado=line.PrecoAlterado;



								mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
								mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
								mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
								mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
								mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
								mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

								mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
								mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
								mRecGravar.MC_Escalao=line.MC_Escalao;
								mRecGravar.MC_PVP=line.MC_PVP;
								mRecGravar.MC_PVPMax=line.MC_PVPMax;
								mRecGravar.MC_PVA=line.MC_PVA;
								mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
								mRecGravar.MC_Port1041=line.MC_Port1041;

								break;
							}
						}
					}
				}
			}
		}

		// For products whose SAFT_SerialNumber setting reads NoLanca, in any letter case, the
		// serial comes from the typed field.
		if (mPro.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")){
			mRecGravar.SAFT_SerialNumber=txtSerialNumber.getText().toString();
		}
		// With the serial panel visible and a product that has both Medic and ControloMVO set to
		// 1, a scanned serial replaces the typed one.
		if (loSerialNumber.getVisibility()==View.VISIBLE) {
			if (mPro.Medic == 1 && mPro.ControloMVO == 1) {
				if (mConteudoCodBarras != null) {

					mRecGravar.SAFT_SerialNumber = mConteudoCodBarras.getNumSerie();

				}
			}
		}
		// The UDI is taken from the scan only for medical devices, and is set even when no order
		// line was found.
		if (mConteudoCodBarras!=null && mPro.DispositivoMedic==1){
			mRecGravar.UDI = mConteudoCodBarras.getUDI();
		}

		return lencontrou;
	}

    /**
     * First step of the posting chain. It blocks scans, then checks the product, the lot and a
     * positive quantity, and fits the entry to the order. Products with references may first open
     * dlg_SelRef and continue from its callback. Every refusal shows an alert whose callback
     * re-enables reading.
     */
    private void ValidaLancaProduto_1() {
        mAllowRead = false;
        // An empty product means nothing was validated, since ValidaProduto and LimpaCtrls leave a
        // blank mRecGravar.
        if (mRecGravar.Produto.length() == 0) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    butLancar.setEnabled(true);
                    mAllowRead = true;
                }
            });
            alert.ShowInfoAlert("Atenção","Não indicou o produto!", "Ok");
            return;
        }
        if (mPro.Lotes == 1) {
            // The lot comes from the selector at posting time; its dates are looked up in
            // mLotesReferencias when the lot is known there.
            mRecGravar.LoteC = eselLote.GetChave();
            mRecGravar.Pro_ControlaDataValidade_Fabrico = mPro.ControlaDataValidade_Fabrico;
            if (mRecGravar.LoteC.trim().length() > 0) {
                for (CLotesReferencias rLoteRef : mLotesReferencias) {
                    if (rLoteRef.Lote.equals(mRecGravar.LoteC)) {
                        mRecGravar.LoteDataFabrico = rLoteRef.DataFabrico;
                        mRecGravar.LoteDataValidade = rLoteRef.DataValidade;
                        break;
                    }
                }
            }

            // Without a lot, manual mode shows an alert. In fast-post mode, where butLancar is
            // disabled, the button is enabled instead, so the user can pick the lot and post by
            // hand.
            if (mRecGravar.LoteC.trim().length() == 0 ) {
                if (butLancar.isEnabled()) {
                    Alert alert = new Alert(mctx);
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                            mAllowRead = true;
                        }
                    });
                    alert.ShowInfoAlert("Atenção", "Não indicou o lote!", "Ok");
                } else {
                    butLancar.setEnabled(true);
                    mAllowRead = true;
                }
                return;
            }
        }
        // Quantity and location are re-read from the screen here. The warehouse stays as
        // ValidaProduto captured it, so changing the warehouse after validation does not change
        // the entry.
        mRecGravar.Quantidade = evalQuant.getValor();

        mRecGravar.Localizacao = eselLocalizacao.GetChave();

        if (evalQuant.getValor() <= 0) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    butLancar.setEnabled(true);
                    mAllowRead = true;
                }
            });
            alert.ShowInfoAlert("Atenção","A quantidade tem que ser positiva!", "Ok");
            return;
        }
        // For products without references the entry is fitted directly. When the multiples
        // adjustment changes the quantity (for example 5 becomes 6), the message adds a hint about
        // the product's multiples.
        if (mPro.Referencias == 0) {
            if (!enquadraProNaEncomenda()) {
                String sMulti = "";
                if (Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.Quantidade) != mRecGravar.Quantidade)
                    sMulti = "\r\nTenha em consideração os múltiplos definidos na ficha do produto";

                Alert alert = new Alert(mctx);
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    @Override
                    public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                        butLancar.setEnabled(true);
                        mAllowRead = true;
                    }
                });
                alert.ShowInfoAlert("Atenção","Não foi possível enquadrar o produto na encomenda original!" + sMulti, "Ok");
                return;
            }
        } else {
            // All reference fields and the supplier are empty, so the combination is asked for
            // through dlg_SelRef, limited to forlinenc for this product and location.
            if ((mRecGravar.EstacaoC+mRecGravar.SexoC+mRecGravar.ReferenciaC+mRecGravar.ModeloC+mRecGravar.CorC+mRecGravar.TamanhoC+mRecGravar.ComprimentoC+mRecGravar.Fornece).trim().length() == 0) {
                dlg_SelRef dRef = new dlg_SelRef(mctx, MainMod.DB_EmpresaName, "", eselLocalizacao.GetChave(), mRecGravar.Produto, "forlinenc");
                dRef.setonSelReferenciaListenerListener(new dlg_SelRef.onSelReferenciaListener() {
                    @Override
                    public void onSelReferencia(boolean bSelRef, String estacao, String sexo, String ref, String modelo, String cor, String tamanho, String comprimento, String fornecedor) {
                        // If the dialog returns without a selection, the chain stops here.
                        if (bSelRef) {
                            mRecGravar.EstacaoC = estacao;
                            mRecGravar.SexoC = sexo;
                            mRecGravar.ReferenciaC = ref;
                            mRecGravar.ModeloC = modelo;
                            mRecGravar.CorC = cor;
                            mRecGravar.TamanhoC = tamanho;
                            mRecGravar.ComprimentoC = comprimento;
                            mRecGravar.Fornece = fornecedor;

                            if (!enquadraProNaEncomenda()) {
                                Alert alert = new Alert(mctx);
                                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                    @Override
                                    public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                                        butLancar.setEnabled(true);
                                        mAllowRead = true;
                                    }
                                });
                                alert.ShowInfoAlert("Atenção","Não foi possível enquadrar o produto na encomenda original!", "Ok");
                                return;
                            }
                            ValidaLancaProduto_2();
                        }
                    }
                });
                dRef.show();
                // The dialog is asynchronous; the chain continues in its callback.
                return;
            } else {
                // References were already filled, for example by the barcode lookup in
                // ProdutosInventario, so the entry is fitted at once.
                if (!enquadraProNaEncomenda()) {
                    Alert alert = new Alert(mctx);
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                            butLancar.setEnabled(true);
                            mAllowRead = true;
                        }
                    });
                    alert.ShowInfoAlert("Atenção","Não foi possível enquadrar o produto na encomenda original!", "Ok");
                    return;
                }
            }
        }

        // Reached only once the entry has been fitted to an order line.
        ValidaLancaProduto_2();
    }

    /**
     * Only passes on to the next step; the numbered steps keep the order of the chain.
     */
    private void ValidaLancaProduto_2() {
        ValidaLancaProduto_3();
    }

    /**
     * Only passes on to the next step.
     */
    private void ValidaLancaProduto_3() {
        ValidaLancaProduto_4();
    }

    /**
     * Checks that the warehouse and location now in the selectors appear among the order lines for
     * this product. A line with both empty matches any selection, but the search keeps looking for
     * an exact match. When there is no match, the user may continue or go back.
     */
    private void ValidaLancaProduto_4() {
        boolean bExiste = false;
        for (CEncomendaConferencia rRecsConferir : mRecsConferir) {
            if (rRecsConferir.Produto.equals(mRecGravar.Produto)) {
                if (rRecsConferir.Armazem.equals("") && rRecsConferir.Localizacao.equals("")) {
                    bExiste = true;
                } else {
                    if(rRecsConferir.Localizacao.equals(eselLocalizacao.GetChave()) && rRecsConferir.Armazem.equals(eselArmazem.GetChave())) {
                        bExiste = true;
                        break;
                    }
                }
            }
        }

        // The fallback covers deliveries after everything has been checked; while any line is
        // outstanding, only outstanding lines are searched.
        if (!bExiste && mRecsConferir.size() == 0) { // Sem registos por conferir, procura nos registos base da encomenda
            for (CEncomendaConferencia rRecsBase : mRecsBase) {
                if (rRecsBase.Produto.equals(mRecGravar.Produto)) {
                    if (rRecsBase.Armazem.equals("") && rRecsBase.Localizacao.equals("")) {
                        bExiste = true;
                    } else {
                        if (rRecsBase.Localizacao.equals(eselLocalizacao.GetChave()) && rRecsBase.Armazem.equals(eselArmazem.GetChave())) {
                            bExiste = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!bExiste) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    // Button 1 continues. Going back rebuilds the lists to undo
                    // enquadraProNaEncomenda's trial subtraction.
                    if (iRes == 1) {
                        ValidaLancaProduto_5();
                    } else {
                        AcertaConferidos_Conferir(true);
                        butLancar.setEnabled(true);
                        mAllowRead = true;
                    }
                }
            });
            alert.Show2ButtonAlert("Atenção","O Armazém / Localização indicados não constam da encomenda original para o produto indicado!", "Continuar", "Voltar");
            return;
        }

        ValidaLancaProduto_5();
    }

    /**
     * Last check before writing. A visible serial panel with an empty serial asks for
     * confirmation. A serial already among the checked entries is refused: for medical devices
     * only when DispositivoMedicRepeteSerie is 0, and for other products whenever it repeats.
     * LancaProduto repeats the serial check against the database.
     */
    private void ValidaLancaProduto_5() {
        if (loSerialNumber.getVisibility() == View.VISIBLE && mRecGravar.SAFT_SerialNumber.trim().length() == 0) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    if (iRes == 1) {
                        LancaProduto();
                    } else {
                        AcertaConferidos_Conferir(true);
                        butLancar.setEnabled(true);
                        mAllowRead = true;
                    }
                }
            });
            alert.Show2ButtonAlert("Atenção","Não preencheu o número de série!", "Continuar", "Voltar");
            return;
        }

        if (mRecGravar.SAFT_SerialNumber.trim().length() > 0) {
            if (mPro.DispositivoMedic == 1) {
                if (mPro.DispositivoMedicRepeteSerie == 0) {
                    // não pode repetir o código do dispositivo médico
                    for (CEncomendaConferencia rConferidos : mRecsConferidos) {
                        if(rConferidos.SAFT_SerialNumber.equals(mRecGravar.SAFT_SerialNumber)) {
                            // já tem esse serial number
                            Alert alert = new Alert(mctx);
                            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                @Override
                                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                                    mAllowRead = true;
                                }
                            });
                            // Rebuilding before the alert undoes the trial subtraction made while
                            // fitting the entry.
                            AcertaConferidos_Conferir(true);
                            alert.ShowInfoAlert("Atenção", "Esse número de série já foi recolhido!", "Ok");
                            return;
                        }
                    }
                }
            } else {
                for (CEncomendaConferencia rConferidos : mRecsConferidos) {
                    if(rConferidos.SAFT_SerialNumber.equals(mRecGravar.SAFT_SerialNumber)) {
                        // já tem esse serial number
                        Alert alert = new Alert(mctx);
                        alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                                mAllowRead = true;
                            }
                        });
                        AcertaConferidos_Conferir(true);
                        alert.ShowInfoAlert("Atenção", "Esse número de série já foi recolhido!", "Ok");
                        return;
                    }
                }
            }
        }

        LancaProduto();
    }

    /**
     * Stores the multiples-adjusted quantity, the same value enquadraProNaEncomenda matched with,
     * before the write task runs.
     */
    private void LancaProduto() {
        mRecGravar.Quantidade = Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.Quantidade);
        LancaProduto b = new LancaProduto();
        b.execute();
    }

    /**
     * onPreExecute runs on the UI thread. It captures the location and warehouse keys and resets
     * the lot references and lot list before the background step.
     * Validates a product in the background. onPostExecute runs on the UI thread and either resets
     * the screen with an error, or fills it from mRet_Processa and may launch the entry straight
     * away.
     */
    private class ValidaProduto extends AsyncTask<Void, Void, Boolean> {
        /**
         * Non-cancelable progress dialog, dismissed in onPostExecute.
         */
        ProgressDialog pgDial;
        private String mProdutoCod;
        /**
         * Receives ConverteCodigoProduto's IsComposto flag; it allows the barcode quantity only
         * when MainMod.UsaQuantCodBarras is 1.
         */
        private boolean mCodBarrasActivaQuantidade;
        private double mCodBarrasQuantidade;
        /**
         * Built in the background and handed over as mRecGravar in onPostExecute when validation
         * succeeds.
         */
        private CEncomendaConferencia mRet_Processa;
        private String mRet_Msg = "";
        /**
         * True only for products whose SAFT_SerialNumber setting is exactly NoLanca; it shows the
         * serial panel.
         */
        private boolean mRet_ShowSerialNumber = false;
        private String mRet_SerialNumber = "";
        /**
         * The selector keys are read in onPreExecute, on the UI thread, so the background step
         * never touches views.
         */
        private String mLocEsel = "";
        private String mArmEsel = "";

        public ValidaProduto(String produtoCod, boolean codBarrasActivaQuantidade, double codBarrasQuantidade) {
            mProdutoCod = produtoCod;
            mCodBarrasActivaQuantidade = codBarrasActivaQuantidade;
            mCodBarrasQuantidade = codBarrasQuantidade;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Validando produto", true, false);
            mRet_Processa = new CEncomendaConferencia();
            // Starts from the quantity on screen; a barcode quantity or a Q cut may replace it in
            // the background.
            mRet_Processa.Quantidade = evalQuant.getValor();
            mLotesReferencias = new ArrayList<>();
            mLocEsel = eselLocalizacao.GetChave();
            // Empties the lot selector before the lookup, so no lot of the previous product can be
            // picked meanwhile.
            eselLote.SetLista(";;", MainMod.Esel_SepField, MainMod.Esel_SepReg);
            mArmEsel = eselArmazem.GetChave();

        }
		
		/**
		 * Loads the product and requires it to appear on an order line. Then it checks it is not
		 * blocked, applies the cut product, resolves a barcode read through ProdutosInventario,
		 * and lists lots or reference combinations. It also reads the serial and lot from the
		 * scan, and inserts a scanned lot that is not yet known. Returns true only when the
		 * product is on the order and usable.
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			Produto Pro = null;
			DB_Empresa DB = null;
			boolean lProcessa = false;
			boolean lExiste   = false;
			boolean lIgual    = false;
			boolean lEAN      = false;

			try {
 
				Pro = new Produto();
				Pro.LoadProduto(mctx, mProdutoCod);
				
				// An empty Codigo after LoadProduto means the code was not found.
				if (Pro.Codigo.equals("")) {
					mRet_Msg = "O produto indicado n\u00e3o existe!";
					return lProcessa;
				} 
				
				
				// Stops at the first order line for this product (break further down); the
				// remaining lines are not looked at here.
				for (Iterator<CEncomendaConferencia> it = mRecsBase.iterator(); it.hasNext(); ) {
					lIgual = it.next().Produto.equals(mProdutoCod);
					
					if (!lIgual) {
						continue;
					} else {
						lExiste = true;
						if (mCodBarrasActivaQuantidade) {
							if (MainMod.UsaQuantCodBarras == 1) {
								mRet_Processa.Quantidade = mCodBarrasQuantidade;
							}
						}
						
						mRet_Processa.Produto = Pro.Codigo;
						// Set from the background thread; the posting steps read it afterwards on
						// the UI thread.
						mPro = Pro;
						if (Pro.Codigo.trim().length()>0) {
							// Valida produtos bloqueados
							if (Pro.Movimenta <= 0) {
								mRet_Msg = "Produto bloqueado!";
								return lProcessa;
							}							
						}

						StringBuilder sQuery = new StringBuilder();
						
						// Verifica se produto e sub-produto
						if (mCortesCodigoProduto.Cortou) {
							try {
								Pro = new Produto(); 
								Pro.LoadProduto(mctx, mCortesCodigoProduto.CodigoProduto);
								if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q")) {
									mRet_Processa.Quantidade = mCortesCodigoProduto.Corte2;
								} else if (mCortesCodigoProduto.tipoCorteQ_P.equals("P")) {
									// Corte de peso: quantidade mantém-se
								}
									
								mRet_Processa.Produto = Pro.Codigo;
							} catch (Exception ign) { }
						} 
						
						
						// Hands the scan content and this product's lot and medical-device flags
						// to MainMod.SetLoteNS_CodBarras before the lot and serial are read from
						// the scan below.
						MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, Pro.DispositivoMedic, Pro.Lotes);
						mRet_Processa.Descricao = Pro.Descricao;
						//
						// Localização
						//
						mRet_Processa.Armazem = mArmEsel;
						mRet_Processa.Localizacao = mLocEsel;

						mRet_Processa.EstacaoC   = "";
												
						mRet_Processa.Pro_Lote       = Pro.Lotes;
						mRet_Processa.Pro_Referencia = Pro.Referencias;
						
						// Closed in the finally block on every way out.
						DB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						DB.open();												
						
						//Vamos verificar se a leitura foi de um codigo de barras
						lEAN = mProdutoLido.startsWith("654321");
						
						sQuery = new StringBuilder();
						
						//Query para ler os produtos relacionados com o produto lido
						if (lEAN) {
							
							// Limit 1, ordered by location, takes the row with the lowest
							// location, so the loop below runs at most once.
							sQuery.append("Select * from ProdutosInventario Where CodigoBarras=? Order By  Localizacao Limit 1");

							Cursor curProdutosInventario = DB.Database().rawQuery(sQuery.toString(), new String[] { mProdutoLido });
							if (curProdutosInventario != null) {
								if (curProdutosInventario.getCount() > 0) {

									while (curProdutosInventario.moveToNext()) { 
										
										// Obtem Produto
										mRet_Processa.Produto = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Codigo")); 
										mRet_Processa.Descricao = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Descricao"));
										
										//Obter referenias
										if (mRet_Processa.Pro_Referencia == 1) {
											mRet_Processa.EstacaoC 		= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Estacao"));
											mRet_Processa.SexoC 			= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Sexo"));
											mRet_Processa.ReferenciaC = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Referencia"));
											mRet_Processa.ModeloC  		= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Modelo"));
											mRet_Processa.CorC 				= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Cor"));
											mRet_Processa.TamanhoC 		= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Tamanho"));
											mRet_Processa.ComprimentoC= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Comprimento"));
											mRet_Processa.Fornece			= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Fornecedor"));
										}
										if (mRet_Processa.Pro_Lote == 1) {
											mRet_Processa.LoteC = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Lote"));
										} 
									}
									
								}
								curProdutosInventario.close();
							}
							
						} 
						
						// Lot products list their TabLotes rows by manufacture date and then code.
						// Reference-only products list the distinct reference combinations in
						// ProdutosInventario. The query uses mRet_Processa.Produto, which the
						// barcode lookup may have replaced.
						if (mRet_Processa.Pro_Lote == 1 || mRet_Processa.Pro_Referencia == 1) {
							sQuery = new StringBuilder();
							if (Pro.Lotes==1) {
								//
								//Tem lotes sem referencias
								//
								sQuery.append("Select TabLotes.Codigo as Lote, TabLotes.DataFabrico, TabLotes.DataValidade, ");
								sQuery.append("'' as Estacao, '' as Sexo, '' as Referencia, '' as Modelo, '' as Cor, '' as Tamanho, '' as Comprimento, '' as Fornecedor ");
								sQuery.append("from TabLotes ");
								sQuery.append("Where TabLotes.Produto=? ");
								sQuery.append("Order By TabLotes.DataFabrico, TabLotes.Codigo ");
								
							} else {
								sQuery.append("Select distinct '' as Lote, '' as DataFabrico, '' as DataValidade, ");
								sQuery.append("ProdutosInventario.Estacao, ProdutosInventario.Sexo, ProdutosInventario.Referencia, ProdutosInventario.Modelo, ");
								sQuery.append("ProdutosInventario.Cor, ProdutosInventario.Tamanho, ProdutosInventario.Comprimento, ProdutosInventario.Fornecedor ");
								sQuery.append("from ProdutosInventario ");
								sQuery.append("Inner Join Produtos on Produtos.Codigo = ProdutosInventario.Codigo ");
								sQuery.append("Where Produtos.Codigo=? and Produtos.Referencia=1 ");
							}

							// An empty first entry, which the lot list later shows as an empty
							// lot.
							mLotesReferencias.add(new CLotesReferencias());
							SQLiteDatabase Database = DB.Database();
							Cursor curProdutosInventario1 = Database.rawQuery(sQuery.toString(), new String[] { mRet_Processa.Produto });
							while (curProdutosInventario1.moveToNext()) { 
								//
								// Obtem Lote
								//
								CLotesReferencias lotesreferencias = new CLotesReferencias();
								
								lotesreferencias.Lote            = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Lote"));
								lotesreferencias.DataFabrico     = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("DataFabrico"));
								lotesreferencias.DataValidade    = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("DataValidade"));

								lotesreferencias.Estacao		   = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Estacao"));
								lotesreferencias.Sexo						 = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Sexo"));
								lotesreferencias.Referencia = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Referencia"));
								lotesreferencias.Modelo     = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Modelo"));
								lotesreferencias.Cor 				= curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Cor"));
								lotesreferencias.Tamanho 		= curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Tamanho"));
								lotesreferencias.Comprimento= curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Comprimento"));
								lotesreferencias.Fornecedor =	curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Fornecedor"));
								

								mLotesReferencias.add(lotesreferencias);
							}
							
							curProdutosInventario1.close();
						}		 					
												
						//SAFT
						mRet_Processa.Identifica 				= "";
	  				mRet_Processa.SAFT_SerialNumber = "";
	  				mRet_Processa.UDI               = "";

	  				// The comparison is case-sensitive here, while enquadraProNaEncomenda compares
	  				// in upper case.
	  				if (!Pro.SAFT_SerialNumber.equals("NoLanca")) {
							//Region Dispositivos Medicos
							if (Pro.Medic==1 && Pro.ControloMVO==1) {
	  						if (mConteudoCodBarras!=null) {
	  							mRet_SerialNumber = mConteudoCodBarras.getNumSerie(); 
	  						}
	  					} else {
	  						mRet_ShowSerialNumber = false;

	  					}
	  				} else {
	  					mRet_ShowSerialNumber = true;
	  					if (mConteudoCodBarras!=null) {
	  						mRet_SerialNumber = mConteudoCodBarras.getNumSerie();
	  					} else {
	  						mRet_SerialNumber = "";
	  					}
	  				}
	  						
						
						//
						// Controlo de lote
						//
						if (mConteudoCodBarras!=null) {
							// A scanned lot preselects the lot selector. A known lot brings its
							// dates along. An unknown lot gets today's date as manufacture date
							// and a fixed default expiry, and is inserted into TabLotes here,
							// during validation, before anything is posted.
							if (Pro.Lotes==1 && mConteudoCodBarras.getLote().trim().length() > 0) {
								
								mRet_Processa.LoteC = mConteudoCodBarras.getLote();
								String LDataFabrico  = null;
								boolean lLoteExiste = false;
								for (int pa = 0 ; pa < mLotesReferencias.size() ; pa++) {
										if (mRet_Processa.LoteC.equals(mLotesReferencias.get(pa).Lote)) {
											mRet_Processa.LoteDataFabrico  = mLotesReferencias.get(pa).DataFabrico;
											mRet_Processa.LoteDataValidade = mLotesReferencias.get(pa).DataValidade;
											lLoteExiste = true;
											break;
										}
								}
								// Lote ainda não registado: adiciona-o
								if (!lLoteExiste) {
									//
									// Dados lote cod. barras
									//
									LDataFabrico = mConteudoCodBarras.getDataFabrico();
									if (LDataFabrico.trim().length() == 0) {
										LDataFabrico = Funcoes.getCurrentDateAMD();
									}
									if (mConteudoCodBarras.getDataValidade().trim().length() == 0) {
										// The default is written back into the scan content, so
										// MVO_LancaMVOMovimentos later receives the same expiry.
										mConteudoCodBarras.setDataValidade("2100-12-31");
									}
									//
									// Adiciona lote
									//
									CLotesReferencias lotesreferencias = new CLotesReferencias();
									
									lotesreferencias.Lote         = mConteudoCodBarras.getLote();
									lotesreferencias.DataFabrico  = LDataFabrico;
									lotesreferencias.DataValidade = mConteudoCodBarras.getDataValidade();
									mLotesReferencias.add(lotesreferencias);	
									ContentValues Valores = new ContentValues();
									Valores.put("Codigo",mConteudoCodBarras.getLote());
									Valores.put("Descricao",mConteudoCodBarras.getLote());
									Valores.put("DataFabrico",LDataFabrico);
									Valores.put("DataValidade",mConteudoCodBarras.getDataValidade());
									Valores.put("Produto",Pro.Codigo);
									DB.Insert("TabLotes", Valores);
								}
							}
						}
							
						
							
						// Success is set only after every step above; an exception leaves it
						// false.
						lProcessa = true;
						break;
					}
				}
				
				// The product exists but is on no line of this order.
				if (!lExiste) {
					mRet_Msg = "O produto indicado n\u00e3o consta da encomenda original!";
					lProcessa = false;
				}
				
				
			} catch (Exception e) {
				// The exception message becomes the alert text in onPostExecute.
				mRet_Msg = e.getMessage();
				Log.e("ValidaProduto", e.getMessage(), e);
			} finally {
				if (DB != null) {
					DB.close();
				}
			}
			return lProcessa;
		}

        /**
         * mRecGravar is replaced even on failure, so the chain finds an empty product until a new
         * validation succeeds.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgDial.dismiss();
            mRecGravar = new CEncomendaConferencia();
            if (!result) {
                // On failure the entry is cleared with the quantity reset, the fail sound plays,
                // and the reason is shown.
                LimpaCtrls(true);
                MainMod.FechaTeclado(mctx, txtProduto);
                VibraSounds.Play_Fail(mctx);
                new Alert(mctx).ShowInfoAlert("Atenção", mRet_Msg, "Ok").show();
                LimpaCtrls(false);
            } else {
                txtProduto.requestFocus();
                MainMod.FechaTeclado(mctx, txtProduto);
                // The entry takes the validated record. Quantity, code and description on screen
                // follow it, and the quantity may come from the barcode or the cut.
                mRecGravar = mRet_Processa;
                evalQuant.setValor(mRet_Processa.Quantidade);
                txtProduto.setText(mRet_Processa.Produto);
                tvDescProduto.setText(mRet_Processa.Descricao);
                if (mRet_Processa.Pro_Lote == 1) {
                    loLote.setVisibility(View.VISIBLE);
                    // List for the batch selector: first entry creates a new batch, then one entry per existing batch
                    StringBuilder tlista = new StringBuilder();
                    tlista.append("ADICIONAR");
                    tlista.append(MainMod.Esel_SepField);
                    tlista.append("CRIAR NOVO REGISTO");
                    tlista.append(MainMod.Esel_SepReg);
                    for (CLotesReferencias rec : mLotesReferencias) {
                        tlista.append(rec.Lote);
                        tlista.append(MainMod.Esel_SepField);
                        tlista.append("C.[");
                        // An empty lot, such as the first entry of mLotesReferencias, is labelled
                        // as an empty lot.
                        if (rec.Lote.trim().length() > 0) {
                            tlista.append(Funcoes.ZerarD(rec.Lote, 20, " "));
                        } else {
                            tlista.append(Funcoes.ZerarD("Lotes - Vazio", 20, " "));
                        }
                        tlista.append("]");
                        tlista.append("\nF.[");
                        tlista.append(Funcoes.gData(rec.DataFabrico));
                        tlista.append("]");
                        tlista.append("\nV.[");
                        tlista.append(Funcoes.gData(rec.DataValidade));
                        tlista.append("]");
                        tlista.append(MainMod.Esel_SepReg);
                    }
                    if (bigscr) {
                        eselLote.SetLista(tlista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
                    } else {
                        eselLote.SetLista(tlista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_10);
                    }
                    // Preselects the scanned lot when there is one; otherwise nothing is selected,
                    // and ValidaLancaProduto_1 will ask for a lot.
                    if (mRet_Processa.LoteC.trim().length() > 0) {
                        eselLote.SetChave(mRet_Processa.LoteC);
                    } else {
                        eselLote.SetChave("");
                    }
                } else {
                    loLote.setVisibility(View.GONE);
                }
                // When the scan brought a serial it fills the field; otherwise focus moves there
                // for typing.
                if (mRet_ShowSerialNumber) {
                    loSerialNumber.setVisibility(View.VISIBLE);
                    if (mConteudoCodBarras == null) {
                        txtSerialNumber.requestFocus();
                    } else if (mConteudoCodBarras.getNumSerie().trim().length() != 0) {
                        txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
                    } else {
                        txtSerialNumber.requestFocus();
                    }
                } else {
                    loSerialNumber.setVisibility(View.GONE);
                }
                // In fast-post mode the posting chain starts at once.
                if (chkLancaScanner.isChecked()) {
                    ValidaLancaProduto_1();
                }
            }
        }
    }

    /**
     * Resets the entry without touching the selectors or mConteudoCodBarras. A new mRecGravar
     * object is created because the previous one may already be held in mRecsConferidos. The
     * quantity returns to 1 only when bRefresh is true.
     */
    private void LimpaCtrls(boolean bRefresh) {
        mRecGravar = new CEncomendaConferencia();
        txtProduto.setText("");
        tvDescProduto.setText("");
        // The lot list is emptied with the tablet item layout whatever the screen size; the list
        // is empty anyway.
        eselLote.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
        loLote.setVisibility(View.GONE);loSerialNumber.setVisibility(View.GONE);txtSerialNumber.setText("");
        if (bRefresh)
            evalQuant.setValor(1.0);
    }

    /**
     * Adapter for the outstanding lines. The item id is the position, which the long-click handler
     * uses as an index into mRecsConferir.
     */
    public class ProdutosConferirAdapter extends BaseAdapter {

        public ProdutosConferirAdapter() {
        }

        @Override
        public int getCount() {
            return mRecsConferir.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecsConferir.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused through convertView; every visibility is set on each call, so a
            // reused row keeps nothing from before.
            CEncomendaConferencia rec = mRecsConferir.get(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr) {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow_tab, null);
                } else {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow, null);
                }
            }
            TextView tv;
            tv = (TextView) convertView.findViewById(R.id.tvProduto);
            tv.setText(rec.Produto + " - " + rec.Descricao);
            tv = (TextView) convertView.findViewById(R.id.tvQuant);
            // Outstanding quantity, formatted with MainMod.Config_CasaDecQuant decimals.
            tv.setText(Funcoes.FDNum(rec.Quantidade, MainMod.Config_CasaDecQuant));

            LinearLayout loLote = (LinearLayout) convertView.findViewById(R.id.loLote);
            LinearLayout loReferencia = (LinearLayout) convertView.findViewById(R.id.loReferencia);
            LinearLayout loSerialNumber = (LinearLayout) convertView.findViewById(R.id.loSerialNumber);
            tv = (TextView) convertView.findViewById(R.id.tvArm);
            tv.setText("Arm.: " + rec.Armazem);
            tv = (TextView) convertView.findViewById(R.id.tvLoc);
            tv.setText("Loc.: " + rec.Localizacao);
            // Batch details are never shown for products still to be checked
            loLote.setVisibility(View.GONE);
            if (rec.Pro_Referencia == 0) {
                loReferencia.setVisibility(View.GONE);
            } else {
                loReferencia.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvEstacao);
                tv.setText(MainMod.EMP_NomeEstacao + ": " + rec.EstacaoC);

                tv = (TextView) convertView.findViewById(R.id.tvSexo);
                tv.setText(MainMod.EMP_NomeSexo + ": " + rec.SexoC);

                tv = (TextView) convertView.findViewById(R.id.tvReferencia);
                tv.setText(MainMod.EMP_NomeReferencia + ": " + rec.ReferenciaC);

                tv = (TextView) convertView.findViewById(R.id.tvModelo);
                tv.setText(MainMod.EMP_NomeModelo + ": " + rec.ModeloC);

                tv = (TextView) convertView.findViewById(R.id.tvCor);
                tv.setText(MainMod.EMP_NomeCor + ": " + rec.CorC);

                tv = (TextView) convertView.findViewById(R.id.tvTamanho);
                tv.setText(MainMod.EMP_NomeTamanho + ": " + rec.TamanhoC);

                tv = (TextView) convertView.findViewById(R.id.tvComprimento);
                tv.setText(MainMod.EMP_NomeComprimento + ": " + rec.ComprimentoC);

                tv = (TextView) convertView.findViewById(R.id.tvFornece);
                tv.setText("Forn.: " + rec.Fornece);
            }
            // INVISIBLE rather than GONE keeps the row height when there is no serial.
            if (rec.SAFT_SerialNumber.trim().length() > 0) {
                loSerialNumber.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvSerialNumber);
                tv.setText("Número de Série: " + rec.SAFT_SerialNumber);
            } else {
                loSerialNumber.setVisibility(View.INVISIBLE);
            }

            // The row view's id is set to its position.
            convertView.setId(position);
            return convertView;
        }

    }

    /**
     * Adapter for the checked entries, in mRecsConferidos order (newest first). The context menu
     * position indexes the same list.
     */
    public class ProdutosConferidosAdapter extends BaseAdapter {

        public ProdutosConferidosAdapter() {
        }

        @Override
        public int getCount() {
            return mRecsConferidos.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecsConferidos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CEncomendaConferencia rec = mRecsConferidos.get(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr) {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow_tab, null);
                } else {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow, null);
                }
            }

            TextView tv;
            tv = (TextView) convertView.findViewById(R.id.tvProduto);
            tv.setText(rec.Produto + " - " + rec.Descricao);
            tv = (TextView) convertView.findViewById(R.id.tvQuant);
            tv.setText(Funcoes.FDNum(rec.Quantidade, MainMod.Config_CasaDecQuant));

            LinearLayout loLote = (LinearLayout) convertView.findViewById(R.id.loLote);
            LinearLayout loReferencia = (LinearLayout) convertView.findViewById(R.id.loReferencia);
            LinearLayout loSerialNumber = (LinearLayout) convertView.findViewById(R.id.loSerialNumber);
            LinearLayout loObs = (LinearLayout) convertView.findViewById(R.id.loObs);

            tv = (TextView) convertView.findViewById(R.id.tvMemoTransf);
            tv = (TextView) convertView.findViewById(R.id.tvArm);
            tv.setText("Arm.: " + rec.Armazem);
            tv = (TextView) convertView.findViewById(R.id.tvLoc);
            tv.setText("Loc.: " + rec.Localizacao);
            // Lot details are shown only for lot products.
            if (rec.Pro_Lote == 0) {
                loLote.setVisibility(View.GONE);
            } else {
                loLote.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvLote);
                tv.setText("Lote: " + rec.LoteC);
                tv = (TextView) convertView.findViewById(R.id.tvDataFabricoValidade);
                // Shows the manufacture date when the product controls by manufacture (value 1),
                // and the expiry date otherwise.
                if (rec.Pro_ControlaDataValidade_Fabrico == 1) {
                    tv.setText("Fabrico: " + Funcoes.gData(rec.LoteDataFabrico));
                } else {
                    tv.setText("Validade: " + Funcoes.gData(rec.LoteDataValidade));
                }
            }
            if (rec.Pro_Referencia == 0) {
                loReferencia.setVisibility(View.GONE);
            } else {
                loReferencia.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvEstacao);
                tv.setText(MainMod.EMP_NomeEstacao + ": " + rec.EstacaoC);

                tv = (TextView) convertView.findViewById(R.id.tvSexo);
                tv.setText(MainMod.EMP_NomeSexo + ": " + rec.SexoC);

                tv = (TextView) convertView.findViewById(R.id.tvReferencia);
                tv.setText(MainMod.EMP_NomeReferencia + ": " + rec.ReferenciaC);

                tv = (TextView) convertView.findViewById(R.id.tvModelo);
                tv.setText(MainMod.EMP_NomeModelo + ": " + rec.ModeloC);

                tv = (TextView) convertView.findViewById(R.id.tvCor);
                tv.setText(MainMod.EMP_NomeCor + ": " + rec.CorC);

                tv = (TextView) convertView.findViewById(R.id.tvTamanho);
                tv.setText(MainMod.EMP_NomeTamanho + ": " + rec.TamanhoC);

                tv = (TextView) convertView.findViewById(R.id.tvComprimento);
                tv.setText(MainMod.EMP_NomeComprimento + ": " + rec.ComprimentoC);

                tv = (TextView) convertView.findViewById(R.id.tvFornece);
                tv.setText("Forn.: " + rec.Fornece);
            }
            if (rec.SAFT_SerialNumber.trim().length() > 0) {
                loSerialNumber.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvSerialNumber);
                tv.setText("Número de Série: " + rec.SAFT_SerialNumber);
            } else {
                loSerialNumber.setVisibility(View.INVISIBLE);
            }

            convertView.setId(position);
            return convertView;
        }
    }

    /**
     * Loads the data in the background, showing a progress dialog while it runs.
	 * Background load that copies the transfer database (aDBTransf, read only here) into the
	 * company database (aDBETransf), then builds the order lines and the already-checked lines for
	 * order mNumEnc. doInBackground returns false if any step outside the per-row try blocks
	 * throws.
     */
    private class LoadDados extends AsyncTask<Void, Void, Boolean> {

        /**
         * Never changed, so the location selector starts with nothing selected.
         */
        private String firstLoc = "";
        /**
         * Warehouse on the order header; it becomes the default warehouse selection.
         */
        private String mArmEnc = "";
        /**
         * Read from the last ForMovEnc row; above 0 it triggers the warning about checks not yet
         * processed.
         */
        private int mContaRecsPendentes = 0;
        private ProgressDialog pgDial;

        public LoadDados() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados", true, false);
            // Drops the current list views before the background step replaces the lists that the
            // adapter reads.
            if (mProdutosConferirAdapter != null) mProdutosConferirAdapter.notifyDataSetInvalidated();
        }

		@Override
		protected Boolean doInBackground(Void... voids) 
		{
			boolean aResult = true;
			
			try
			{
				// The lists are replaced on the background thread; the adapters are set again in
				// onPostExecute.
				mRecsBase=new ArrayList<CEncomendaConferencia>();
				mRecsConferir=new ArrayList<CEncomendaConferencia>();
				mRecsConferidos=new ArrayList<CEncomendaConferencia>();

				// Source database named MainMod.DB_Online_Transf; rows are copied from it into the
				// company database.
				DB_Transf aDBTransf=new DB_Transf(mctx, MainMod.DB_Online_Transf);
				DB_Empresa aDBETransf=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				
				try
				{
					Cursor aRec=null,aRecL=null;
					Cursor aRecE=null;

					aDBETransf.open();

					// garante tabelas
					FuncoesDB.ExecStatement(aDBETransf.Database(),FuncoesDB.getTableScript(mctx, MainMod.DB_Online_Transf, "ForMovEnc"));
					FuncoesDB.ExecStatement(aDBETransf.Database(),FuncoesDB.getTableScript(mctx, MainMod.DB_Online_Transf, "ForLinEnc"));
					FuncoesDB.ExecStatement(aDBETransf.Database(),FuncoesDB.getTableScript(mctx, MainMod.DB_Online_Transf, "ConfigEnc"));
					FuncoesDB.AlterTable(aDBETransf.Database(),"ForMovEnc","ContaRecsPendentes","integer null");
					FuncoesDB.ExecStatement(aDBETransf.Database(),"Update ForMovEnc Set ContaRecsPendentes=0 Where ContaRecsPendentes Is Null");

					// remove registos anteriores
					aDBETransf.Database().delete("ForMovEnc", "NumEnc=?", new String[]{mNumEnc});				
					aDBETransf.Database().delete("ForLinEnc", "NumEnc=?", new String[]{mNumEnc});				
					aDBETransf.Database().delete("ConfigEnc", "", null);				

					aDBTransf.open();
					
					// Null locations become '' in the source, so the copied lines compare equal to
					// the selector keys and to "Localizacao = ?" lookups.
					FuncoesDB.ExecStatement(aDBTransf.Database(),"Update ForLinEnc Set Localizacao='' Where Localizacao is Null");

					// carrega a base de dados
					aRec=aDBTransf.Database().rawQuery("Select * from Produtos ", null);
					while (aRec.moveToNext()) 
					{
						aDBETransf.Database().beginTransaction();

						try
						{
							ContentValues aLine = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(aRec, aLine);
							// NumRegisto is dropped so the company database keeps or assigns its
							// own row ids.
							if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
							if (aDBETransf.Database().update("Produtos", aLine, "Codigo=?",new String[]{aRec.getString(aRec.getColumnIndex("Codigo"))}) == 0)
							{
								aDBETransf.Database().insertOrThrow("Produtos", null, aLine);
							}
							
							MainMod.RegistaServiceLog(mctx, "SyncProd", "SyncProd Produto"+aRec.getString(aRec.getColumnIndex("Codigo")));
							
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_Pro",e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
						
					}
					aRec.close();

					
					// Lines are inserted with no per-row try, so a failing insert ends the whole
					// load through the outer catch.
					aRecL=aDBTransf.Database().rawQuery("Select * from ForLinEnc Order By NumRegisto", null);
					while (aRecL.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecL, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						aDBETransf.Database().insertOrThrow("ForLinEnc", null, aLine);
					}
					aRecL.close();

					aRecE=aDBTransf.Database().rawQuery("Select * from ForMovEnc Order By NumRegisto", null);
					while (aRecE.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecE, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						aDBETransf.Database().insertOrThrow("ForMovEnc", null, aLine);
						// mFornece and mContaRecsPendentes keep the values of the last header row
						// read.
						mFornece=aRecE.getString(aRecE.getColumnIndex("CodFornece"));
						mContaRecsPendentes=aRecE.getInt(aRecE.getColumnIndexOrThrow("ContaRecsPendentes"));
					}
					aRecE.close();
					
					aRecL=aDBTransf.Database().rawQuery("Select * from ConfigEnc Order By NumRegisto", null);
					while (aRecL.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecL, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						aDBETransf.Database().insertOrThrow("ConfigEnc", null, aLine);
						
						// The last ConfigEnc row read decides mPermitePassarLimiteQty.
						mPermitePassarLimiteQty=aRecL.getInt(aRecL.getColumnIndex("PermitePassarLimiteQty"));
					}
					aRecL.close();

					
					aRecL=aDBTransf.Database().rawQuery("Select * from Fornecedores Order By NumRegisto", null);
					while (aRecL.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecL, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						// Suppliers are upserted by Codigo, read from the copied values.
						if (aDBETransf.Database().update("Fornecedores", aLine, "Codigo=?",new String[]{aLine.getAsString("Codigo")}) == 0)
						{
							aDBETransf.Database().insertOrThrow("Fornecedores", null, aLine);
						}
					}
					aRecL.close();

					aRec=aDBTransf.Database().rawQuery("Select * from ProdutosCodigosBarras ", null);
					while (aRec.moveToNext()) 
					{
						aDBETransf.Database().beginTransaction();

						try
						{
							ContentValues aLine = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(aRec, aLine);
							if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
							// Barcodes are upserted by the pair of base product and barcode.
							if (aDBETransf.Database().update("ProdutosCodigosBarras", aLine, "ProdutoBase=? and CodigoBarras=?",new String[]{aRec.getString(aRec.getColumnIndex("ProdutoBase")),aRec.getString(aRec.getColumnIndex("CodigoBarras"))}) == 0)
							{
								aDBETransf.Database().insertOrThrow("ProdutosCodigosBarras", null, aLine);
							}
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_CB",e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
						
					}
					aRec.close();

					aRec=aDBTransf.Database().rawQuery("Select * from TabLotes ", null);
					while (aRec.moveToNext()) 
					{
						aDBETransf.Database().beginTransaction();

						try
						{
							ContentValues aLine = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(aRec, aLine);
							if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
							// These columns are removed from the copy, so an update leaves their
							// local values as they are.
							if (aLine.containsKey("DataSys")) aLine.remove("DataSys");
							if (aLine.containsKey("Bloqueado")) aLine.remove("Bloqueado");
							if (aLine.containsKey("Saft_ArcNo")) aLine.remove("Saft_ArcNo");
							if (aLine.containsKey("Utilizador")) aLine.remove("Utilizador");
							if (aDBETransf.Database().update("TabLotes", aLine, "Produto=? and Codigo=?",new String[]{aRec.getString(aRec.getColumnIndex("Produto")),aRec.getString(aRec.getColumnIndex("Codigo"))}) == 0)
							{
								aDBETransf.Database().insertOrThrow("TabLotes", null, aLine);
							}
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_Lot",e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
						
					}
					aRec.close();

					// carrega inventario
					ArrayList<String> aProdutos = new ArrayList<String>();
					
					// Inventory is replaced product by product: the local rows are deleted and the
					// source rows inserted in one transaction per product. A failure rolls back,
					// leaving that product's old rows in place.
					aRec=aDBTransf.Database().rawQuery("Select distinct Codigo from ProdutosInventario", null);
					while (aRec.moveToNext()) 
					{
						aProdutos.add(aRec.getString(aRec.getColumnIndex("Codigo")));
					}
					aRec.close();

					StringBuilder aSql = new StringBuilder();
					for (int aCont=0; aCont<aProdutos.size(); aCont++)
					{
						aDBETransf.Database().beginTransaction();
						
						try
						{
							aDBETransf.Database().delete("ProdutosInventario", "Codigo=?", new String[]{aProdutos.get(aCont)});

							aSql.setLength(0);
							aSql.append("Select * from ProdutosInventario Where Codigo=?");
							
							aRec=aDBTransf.Database().rawQuery(aSql.toString(), new String[]{aProdutos.get(aCont)});
							while (aRec.moveToNext()) 
							{
								ContentValues aLine = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(aRec, aLine);
								if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
								aDBETransf.Database().insertOrThrow("ProdutosInventario", null, aLine);
							}
							aRec.close();
							
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_In","Prod: + "+aProdutos.get(aCont)+"\n"+e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
					}
					
					aSql.setLength(0);
					aSql.append("Select Codigo, Descricao from ProdutosInventarioTabelas ");
					aSql.append("Where Tabela='Localizacao' ");
					aSql.append("Order By Codigo");
					
					// Built from the company database after the copy, in Esel list form, for the
					// location selector.
					aRec=aDBETransf.Database().rawQuery(aSql.toString(), null);
					while (aRec.moveToNext()) 
					{
						mListaLoc.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaLoc.append(MainMod.Esel_SepField);
						mListaLoc.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaLoc.append("-");
						mListaLoc.append(aRec.getString(aRec.getColumnIndex("Descricao")));
						mListaLoc.append(MainMod.Esel_SepReg);
					}
					aRec.close();
					
					aSql.setLength(0);
					aSql.append("Select Codigo, Descricao from Armazens ");
					aSql.append("Order By Codigo");
					
					aRec=aDBETransf.Database().rawQuery(aSql.toString(), null);
					while (aRec.moveToNext()) 
					{
						mListaArm.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaArm.append(MainMod.Esel_SepField);
						mListaArm.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaArm.append("-");
						mListaArm.append(aRec.getString(aRec.getColumnIndex("Descricao")));
						mListaArm.append(MainMod.Esel_SepReg);
					}
					aRec.close();

					// Only the first header row of this order is read.
					aRec=aDBETransf.Database().rawQuery("Select Armazem from ForMovEnc Where NumEnc=?",new String[]{mNumEnc});
					if (aRec.moveToNext()) 
					{
						mArmEnc=aRec.getString(aRec.getColumnIndex("Armazem"));
					}
					aRec.close();
					
					// carrega as linhas da encomenda original
					aSql.setLength(0);
					// The lot and serial columns are constant '' and PrecoAlterado is a constant
					// 1, so base lines carry no lot. The inner join with Produtos leaves out lines
					// whose product is missing locally.
					aSql.append("Select ForLinEnc.NumOrdem, ForLinEnc.TipoMov, ForLinEnc.CodProduto, ForLinEnc.Descricao, ");
					aSql.append("ForLinEnc.Quantidade, ForLinEnc.Armazem, ForLinEnc.Localizacao, ");
					aSql.append("'' as LoteC, '' as LoteD, '' as LoteDataFabrico, '' as LoteDataValidade, ");
					aSql.append("Produtos.ControlaDataValidade_Fabrico, Produtos.Lote as Pro_Lote, Produtos.Referencia as Pro_Ref, ");
					aSql.append("ForLinEnc.Estacao, ForLinEnc.Sexo, ForLinEnc.Referencia, ForLinEnc.Modelo, ForLinEnc.Cor, ");
					aSql.append("ForLinEnc.Tamanho, ForLinEnc.Comprimento, ForLinEnc.Fornece, '' as SAFT_SerialNumber, ");
					aSql.append("ForLinEnc.PrecoCompra, 1 as PrecoAlterado, ForLinEnc.MC_Arm_Perc, ForLinEnc.MC_Arm_Valor, ForLinEnc.MC_Farm_Perc, ");
					aSql.append("ForLinEnc.MC_Farm_Valor, ForLinEnc.MC_Farm_Fee, ForLinEnc.MC_Farm_INF, ForLinEnc.MC_PrecoBase, ForLinEnc.MC_ValorMargem, ");
					aSql.append("ForLinEnc.MC_Escalao, ForLinEnc.MC_PVP, 0 as MC_PVPMax, 0 as MC_PVA, 0 as MC_IvaTaxaCompra, ForLinEnc.MC_Port1041 ");
					aSql.append("from ForLinEnc ");
					aSql.append("Inner Join Produtos on Produtos.Codigo = ForLinEnc.CodProduto ");
					aSql.append("Where ForLinEnc.NumEnc=?");
					aSql.append("Order By ForLinEnc.NumOrdem, ForLinEnc.TipoMov ");
					
					ArrayList<String> aParams = new ArrayList<String>();
					aParams.add(mNumEnc);
										
					aRecL=aDBETransf.Database().rawQuery(aSql.toString(),aParams.toArray(new String[aParams.size()]));
					// Rows sharing a NumOrdem merge into one entry: S subtracts its quantity and
					// any other TipoMov adds it. With the order by NumOrdem and TipoMov, P comes
					// before S. For example, P 10 followed by S 4 gives 6.
					while (aRecL.moveToNext()) 
					{
						boolean aExiste=true;
						
						for (CEncomendaConferencia aRecItem : mRecsBase) 
						{
							if (aRecItem.NumOrdem.equals(aRecL.getString(aRecL.getColumnIndex("NumOrdem"))))
							{
								if (aRecL.getString(aRecL.getColumnIndex("TipoMov")).equals("S"))
								{
									aRecItem.Quantidade-=aRecL.getDouble(aRecL.getColumnIndex("Quantidade"));
								}
								else
								{
									aRecItem.Quantidade+=aRecL.getDouble(aRecL.getColumnIndex("Quantidade"));
								}
		
								aExiste=false;
							}
						}

						if (aExiste)
						{
							CEncomendaConferencia aRecItem = new CEncomendaConferencia();
							
							aRecItem.NumOrdem=aRecL.getString(aRecL.getColumnIndex("NumOrdem"));
							aRecItem.Produto=aRecL.getString(aRecL.getColumnIndex("CodProduto"));
							aRecItem.Descricao=aRecL.getString(aRecL.getColumnIndex("Descricao"));
							aRecItem.Pro_Lote=aRecL.getInt(aRecL.getColumnIndex("Pro_Lote"));
							aRecItem.Pro_Referencia=aRecL.getInt(aRecL.getColumnIndex("Pro_Ref"));
							
							if (aRecL.getString(aRecL.getColumnIndex("TipoMov")).equals("P"))
							{
								aRecItem.Quantidade=aRecL.getDouble(aRecL.getColumnIndex("Quantidade"));
							}
							else
							{
								// A line first seen with a TipoMov other than P starts negative.
								aRecItem.Quantidade=aRecL.getDouble(aRecL.getColumnIndex("Quantidade")) * -1;
							}
							
							aRecItem.Preco=aRecL.getDouble(aRecL.getColumnIndex("PrecoCompra"));
							aRecItem.PrecoAlterado=aRecL.getInt(aRecL.getColumnIndex("PrecoAlterado"));
							aRecItem.Armazem=aRecL.getString(aRecL.getColumnIndex("Armazem"));
							aRecItem.Localizacao=aRecL.getString(aRecL.getColumnIndex("Localizacao"));
							
							if (aRecItem.Pro_Lote==1)
							{
								aRecItem.LoteC=aRecL.getString(aRecL.getColumnIndex("LoteC"));
								aRecItem.LoteDataFabrico=aRecL.getString(aRecL.getColumnIndex("LoteDataFabrico"));
								aRecItem.LoteDataValidade=aRecL.getString(aRecL.getColumnIndex("LoteDataValidade"));
								aRecItem.Pro_ControlaDataValidade_Fabrico=aRecL.getInt(aRecL.getColumnIndex("ControlaDataValidade_Fabrico"));
							}
							if (aRecItem.Pro_Referencia==1)
							{
								aRecItem.EstacaoC=aRecL.getString(aRecL.getColumnIndex("Estacao"));
								aRecItem.SexoC=aRecL.getString(aRecL.getColumnIndex("Sexo"));
								aRecItem.ReferenciaC=aRecL.getString(aRecL.getColumnIndex("Referencia"));
								aRecItem.ModeloC=aRecL.getString(aRecL.getColumnIndex("Modelo"));
								aRecItem.CorC=aRecL.getString(aRecL.getColumnIndex("Cor"));
								aRecItem.TamanhoC=aRecL.getString(aRecL.getColumnIndex("Tamanho"));
								aRecItem.ComprimentoC=aRecL.getString(aRecL.getColumnIndex("Comprimento"));
								aRecItem.Fornece=aRecL.getString(aRecL.getColumnIndex("Fornece"));
							}
							
							mRecsBase.add(aRecItem);
						}
					}
					aRecL.close();
					
					// carrega documento a acertar
					aSql.setLength(0);
					// Unsent checked rows for this order, newest first, become mRecsConferidos
					// with their NumRegisto and serial.
					aSql.append("Select DocFor.NumOrdem, DocFor.Armazem, DocFor.Localizacao, DocFor.Produto, DocFor.Descricao, DocFor.Quantidade, DocFor.LoteC, DocFor.LoteD, ");
					aSql.append("DocFor.LoteDataFabrico, DocFor.LoteDataValidade, Produtos.ControlaDataValidade_Fabrico, ");
					aSql.append("DocFor.EstacaoC, DocFor.SexoC, DocFor.ReferenciaC, DocFor.ModeloC, DocFor.CorC, ");
					aSql.append("DocFor.TamanhoC, DocFor.ComprimentoC, DocFor.Fornece, DocFor.SAFT_SerialNumber as SAFT_SerialNumber, ");
					aSql.append("DocFor.Preco, 1 as PrecoAlterado, ");
					aSql.append(" DocFor.MC_Arm_Perc, DocFor.MC_Arm_Valor, DocFor.MC_Farm_Perc, ");
					aSql.append("DocFor.MC_Farm_Valor, DocFor.MC_Farm_Fee, DocFor.MC_Farm_INF, DocFor.MC_PrecoBase, DocFor.MC_ValorMargem, ");
					aSql.append("DocFor.MC_Escalao, DocFor.MC_PVP, 0 as MC_PVPMax, 0 as MC_PVA, 0 as MC_IvaTaxaCompra, DocFor.MC_Port1041, ");
					aSql.append("Produtos.Lote as Pro_Lote, Produtos.Referencia as Pro_Ref, DocFor.NumRegisto ");
					aSql.append("from DocFor "); 
					aSql.append("Inner Join Produtos on Produtos.Codigo = DocFor.Produto ");
					aSql.append("Where DocFor.NumEnc=? and IfNull(DocFor.Enviado,0)=0 ");
					aSql.append(" Order By DocFor.NumRegisto Desc");
					
					aRecE=aDBETransf.Database().rawQuery(aSql.toString(), aParams.toArray(new String[aParams.size()]));
					while (aRecE.moveToNext()) 
					{
						CEncomendaConferencia aReg = new CEncomendaConferencia();

						aReg.NumOrdem=aRecE.getString(aRecE.getColumnIndex("NumOrdem"));
						aReg.Produto=aRecE.getString(aRecE.getColumnIndex("Produto"));
						aReg.Descricao=aRecE.getString(aRecE.getColumnIndex("Descricao"));
						aReg.Pro_Lote=aRecE.getInt(aRecE.getColumnIndex("Pro_Lote"));
						aReg.Pro_Referencia=aRecE.getInt(aRecE.getColumnIndex("Pro_Ref"));
						aReg.Quantidade=aRecE.getDouble(aRecE.getColumnIndex("Quantidade"));
						aReg.Preco=aRecE.getDouble(aRecE.getColumnIndex("Preco"));
						aReg.Armazem=aRecE.getString(aRecE.getColumnIndex("Armazem"));
						aReg.Localizacao=aRecE.getString(aRecE.getColumnIndex("Localizacao"));
						
						if (aReg.Pro_Lote==1)
						{
							aReg.LoteC=aRecE.getString(aRecE.getColumnIndex("LoteC"));
							aReg.LoteDataFabrico=aRecE.getString(aRecE.getColumnIndex("LoteDataFabrico"));
							aReg.LoteDataValidade=aRecE.getString(aRecE.getColumnIndex("LoteDataValidade"));
							aReg.Pro_ControlaDataValidade_Fabrico=aRecE.getInt(aRecE.getColumnIndex("ControlaDataValidade_Fabrico"));
						}
						
						if (aReg.Pro_Referencia==1)
						{
							aReg.EstacaoC=aRecE.getString(aRecE.getColumnIndex("EstacaoC"));
							aReg.SexoC=aRecE.getString(aRecE.getColumnIndex("SexoC"));
							aReg.ReferenciaC=aRecE.getString(aRecE.getColumnIndex("ReferenciaC"));
							aReg.ModeloC=aRecE.getString(aRecE.getColumnIndex("ModeloC"));
							aReg.CorC=aRecE.getString(aRecE.getColumnIndex("CorC"));
							aReg.TamanhoC=aRecE.getString(aRecE.getColumnIndex("TamanhoC"));
							aReg.ComprimentoC=aRecE.getString(aRecE.getColumnIndex("ComprimentoC"));
							aReg.Fornece=aRecE.getString(aRecE.getColumnIndex("Fornece"));

						}

						aReg.NumRegisto=aRecE.getInt(aRecE.getColumnIndex("NumRegisto"));
						aReg.SAFT_SerialNumber=aRecE.getString(aRecE.getColumnIndex("SAFT_SerialNumber"));
						
						mRecsConferidos.add(aReg);
					}
					aRecE.close();
					
					// Derives the outstanding list without adapters, since this runs off the UI
					// thread.
					AcertaConferidos_Conferir(false);
				}
				catch (Exception e) 
				{
					Log.e("TransfEncFor2_Load",e.getMessage(),e);
					
					// On any failure inside, the result is false, and onPostExecute then fills
					// nothing.
					aResult=false;
				} 
				finally 
				{
					// Closes both databases whether or not the load failed.
					if (aDBETransf.Database().isOpen()) aDBETransf.close();
					if (aDBTransf.Database().isOpen()) aDBTransf.close();
				}
			}
			catch (Throwable thrown)
			{
				// Anything thrown outside the inner try, including from the database constructors,
				// is rethrown unchecked instead of becoming false.
				throw new RuntimeException(thrown);
			}
			
			return aResult;
		}

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            pgDial.dismiss();
            // Reading is enabled whatever the result.
            mAllowRead = true;

            if (b) {
                eselLocalizacao.SetLista(mListaLoc.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
                eselLocalizacao.SetChave(firstLoc);

                eselArmazem.SetLista(mListaArm.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
                // The header's warehouse becomes the default warehouse; the location starts with
                // nothing selected.
                eselArmazem.SetChave(mArmEnc);

                setAdapters();

                // Hide the soft keyboard shortly after the data is shown, only the first time
                if (mEscondeTeclado) {
                    // The task runs on the Timer's own thread; it cancels the timer on its first
                    // run, 250 ms after scheduling, so the 1000 ms period is never reached.
                    Timer tmrTeclado = new Timer(true);
                    TimerTask taskTeclado = new TimerTask() {
                        @Override
                        public void run() {
                            if (txtProduto.hasFocus()) {
                                MainMod.FechaTeclado(mctx, txtProduto);
                            } else {
                                MainMod.FechaTeclado(mctx, evalQuant);
                            }
                            tmrTeclado.cancel();
                        }
                    };
                    tmrTeclado.schedule(taskTeclado, 250, 1000);
                    mEscondeTeclado = false;
                }
                butShow_Pag1.setVisibility(View.VISIBLE);
                // With nothing left to check, the screen switches to the checked page.
                if (mRecsConferir.size() == 0) {
                    butShow_Pag1.performClick();
                }

                if(mContaRecsPendentes > 0) {
                    new Alert(mctx).ShowInfoAlert("Atenção", "Existem conferências aínda não processadas "
                            + "referentes a esta encomenda.\nEsta situação pode gerar satisfação da encomenda em duplicado (caso sejam conferidos os mesmos produtos)!", "Ok");
                }
            }
        }

    }

    /**
     * Writes mRecGravar to DocFor in the background. A repeated serial is refused. An unsent row
     * with the same keys has its quantity increased; otherwise a new row is inserted and added to
     * mRecsConferidos. For MVO-controlled products with a scanned serial, a movement is recorded
     * under the row's Identifica.
     */
    private class LancaProduto extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog pgDial;
        private String mRetMsg = "";
        private boolean mFinishActivity = false;
        /**
         * Set when the serial already exists in DocFor or MVO_Movimentos; it makes doInBackground
         * return false before anything is written.
         */
        private boolean mNumSerieRepetido = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde", "Registando Lançamento", true, false);
            // Scans stay blocked until onPostExecute.
            mAllowRead = false;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) 
        {
        	
            Cursor Dados = null;
        	DB_Empresa DbEmpresa=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        	try
        	{
        		DbEmpresa.open();
        		if (mRecGravar.Produto.length()==0)
        		{
        			mRetMsg="Falha na identificação do produto!";
        			return false;
        		}
        		
        		// Garante que existe conteúdo do código de barras
        		if (mConteudoCodBarras==null) mConteudoCodBarras=new ConteudoCodBarras();
        		// Verificar se já existe recolha para o número de série
    	    	if (mRecGravar.SAFT_SerialNumber.trim().length()>0)
    	    	{
    	    		// Searches DocFor for this product and serial across every order, sent or not.
    	    		// A hit blocks only when DispositivoMedicRepeteSerie is 0.
    	    		Dados=DbEmpresa.Database().rawQuery("Select NumRegisto from DocFor Where Produto=? and SAFT_SerialNumber=? ", 
    						new String[] {mPro.Codigo, mRecGravar.SAFT_SerialNumber});
    				if (Dados.moveToNext())
    				{
    					if (mPro.DispositivoMedicRepeteSerie==0)
    					{
    						mNumSerieRepetido=true;
    						mRetMsg="Já foi efectuada uma recolha para esse número de série!";
    					}
    				}
    				Dados.close();
    	    	}
    	    	// Ver se já existe essa série no movimento
    	    	if (mConteudoCodBarras.getNumSerie().trim().length()>0)
    	    	{
    	    		// For products that MVO_ProdutoComControlo accepts with this supplier, the
    	    		// scanned serial must not already be in MVO_Movimentos.
    	    		if (MedicMC.MVO_ProdutoComControlo(DbEmpresa.Database(), mRecGravar.Produto, mFornece, "", "E+"))
    	    		{
    	    			Dados=DbEmpresa.Database().rawQuery("Select NumRegisto from MVO_Movimentos Where ProdutoWEuroGest=? and NumeroSerie=? ", 
    		    				   new String[] {mPro.Codigo, mConteudoCodBarras.getNumSerie()});
	    				// Se encontrou, a série já existe
	    				if (Dados.moveToNext())
	    				{
	    					mNumSerieRepetido=true;
	    					mRetMsg="Já foi efectuada uma recolha para esse número de série!";
	    				}
	    				Dados.close();
    	    		}
    	    	}
    	    	
    	    	if (mNumSerieRepetido) return false;
    	    	// A new identifier links the DocFor row to its MVO_Movimentos rows through
    	    	// IdentificaOrigem; EliminaLancaConf and EnvioConferencia follow that link.
    	    	mRecGravar.Identifica=UUID.randomUUID().toString();
    	    	
    	    	
    	    	
    	    	
    	    	// Obtém as datas de fabrico e de validade do lote
	    		if (mRecGravar.Pro_Lote==1)
				{
	    			String LocLoteDataFabrico=mRecGravar.LoteDataFabrico;
	    			String LocLoteDataValidade=mRecGravar.LoteDataValidade;
					// Dates stored in TabLotes take priority; the values from validation are kept
					// only when no row is found.
					Dados = DbEmpresa.Database().rawQuery("Select DataFabrico, DataValidade from TabLotes Where Produto=? and Codigo=?", 
						   new String[] {mRecGravar.Produto,mRecGravar.LoteC});
					if (Dados.moveToNext())
					{
						LocLoteDataFabrico=Dados.getString(Dados.getColumnIndex("DataFabrico"));
						LocLoteDataValidade=Dados.getString(Dados.getColumnIndex("DataValidade"));
					}
					Dados.close();
					mRecGravar.LoteDataFabrico=LocLoteDataFabrico;
					mRecGravar.LoteDataValidade=LocLoteDataValidade;
				}
	    	  
	    	  // O UDI só é usado em dispositivos médicos; caso contrário fica ""
	    	  String SAFT_SerialNumber="";
	    	  // The local named SAFT_SerialNumber holds the UDI, not the serial; it goes into the
	    	  // UDI column.
	    	  if (mConteudoCodBarras!=null && mPro.DispositivoMedic==1) SAFT_SerialNumber=mConteudoCodBarras.getUDI();
    	      
	    	  boolean LocEncontrado=false;
	    	  String LocIdentifica=mRecGravar.Identifica;
              int LocEncRegisto=0;
              double LocEncQtd=0;
  			  StringBuilder LocSQL=new StringBuilder();
  			  ArrayList<String> LocArgs=new ArrayList<String>();
  			
  			  // Looks for an unsent row of this user, supplier, order line, warehouse, location,
  			  // product, serial and UDI, plus the lot and references where the product uses them.
  			  // A match is extended instead of adding a second row.
  			  LocSQL.append("Select Quantidade, NumRegisto, Identifica from DocFor ");
  			  LocSQL.append(" Where Utilizador = ? ");
  			  LocArgs.add(MainMod.Utilizador);
  			  LocSQL.append(" and Fornecedor = ? ");
  			  LocArgs.add(mFornece);
  			  LocSQL.append(" and Tipo = ? ");
  			  LocArgs.add("");
  			  LocSQL.append(" and Armazem = ? ");
  			  LocArgs.add(mRecGravar.Armazem);
  			  LocSQL.append(" and Localizacao = ? ");
  			  LocArgs.add(mRecGravar.Localizacao);
  			  LocSQL.append(" and Produto = ? ");
  			  LocArgs.add(mRecGravar.Produto);
  			  LocSQL.append(" and SAFT_SerialNumber = ? ");
  			  LocArgs.add(mRecGravar.SAFT_SerialNumber);
  			  // Verificar se tem lote
  			if (mRecGravar.Pro_Lote==1)
  			{
  				LocSQL.append(" and LoteC = ? ");
  				LocArgs.add(mRecGravar.LoteC);
  			}
  			if (mRecGravar.Pro_Referencia==1)
  			{
  				LocSQL.append(" and EstacaoC = ? ");
  				LocArgs.add(mRecGravar.EstacaoC);
  				LocSQL.append(" and SexoC = ? ");
  				LocArgs.add(mRecGravar.SexoC);
  				LocSQL.append(" and ReferenciaC = ? ");
  				LocArgs.add(mRecGravar.ReferenciaC);
  				LocSQL.append(" and ModeloC = ? ");
  				LocArgs.add(mRecGravar.ModeloC);
  				LocSQL.append(" and CorC = ? ");
  				LocArgs.add(mRecGravar.CorC);
  				LocSQL.append(" and  TamanhoC = ? ");
  				LocArgs.add(mRecGravar.TamanhoC);
  				LocSQL.append(" and ComprimentoC = ? ");
  				LocArgs.add(mRecGravar.ComprimentoC);
  				LocSQL.append(" and Fornece = ? ");
  				LocArgs.add(mRecGravar.Fornece);
  			}
  			  
  			LocSQL.append(" and UDI = ? ");
  			LocArgs.add(SAFT_SerialNumber); // UDI
  			
  			LocSQL.append(" and NumEnc = ? ");
  			LocArgs.add(mNumEnc);
			
  			LocSQL.append(" and NumOrdem = ? ");
  			LocArgs.add(mRecGravar.NumOrdem);
  			  
  			  LocSQL.append(" and Enviado = 0 ");
  			  
  			  Dados = DbEmpresa.Database().rawQuery(LocSQL.toString(), LocArgs.toArray(new String[LocArgs.size()]));
  			  // On a match, the existing row's Identifica is kept, so the MVO movement below hangs
  			  // under that row.
  			  if (Dados.moveToNext())
  			  {
  				LocEncontrado=true;
  				LocEncQtd=Dados.getDouble(Dados.getColumnIndex("Quantidade"));
  				LocIdentifica=Dados.getString(Dados.getColumnIndex("Identifica"));
  				LocEncRegisto=Dados.getInt(Dados.getColumnIndex("NumRegisto"));
  			  }
  			 Dados.close();
  			  
  			  if (LocEncontrado)
  			  {
  				// Actualiza a quantidade
  				 double LocQuantidade=LocEncQtd+mRecGravar.Quantidade;
  				 
  				 // Existing quantity plus this entry; for example 2 already stored and 3 posted
  				 // gives 5.
  				 ContentValues cv = new ContentValues();
  				cv.put("Quantidade", LocQuantidade);
  				// Actualiza
				DbEmpresa.Database().update("DocFor",  cv, " NumRegisto=?", new String[] {String.valueOf(LocEncRegisto)});
  				  
  				// Actualiza quantidade na colecção
  				for (CEncomendaConferencia LocConf : mRecsConferidos)
  		    	{
  					if (LocConf.NumRegisto==LocEncRegisto) LocConf.Quantidade=LocQuantidade;
  		    	}
  				
  			  }
  			  else // Não existe
  			  {
  				// New row. Lot and reference columns are blanked for products that do not use
  				// them, and NumOrdem ties the row to its order line.
  				ContentValues cv = new ContentValues();
  				cv.put("Utilizador",MainMod.Utilizador);
				cv.put("Vendedor","");
				cv.put("Fornecedor",mFornece);
				cv.put("Tipo", "");
				cv.put("Armazem", mRecGravar.Armazem);
				cv.put("Localizacao", mRecGravar.Localizacao);
				cv.put("Produto", mRecGravar.Produto);
				cv.put("Descricao", mRecGravar.Descricao);
				cv.put("Quantidade", mRecGravar.Quantidade);
				cv.put("SAFT_SerialNumber", mRecGravar.SAFT_SerialNumber);
				cv.put("Preco", mRecGravar.Preco);
				cv.put("PrecoAlterado", mRecGravar.PrecoAlterado);
				if (mRecGravar.Pro_Lote==0)
				{
					cv.put("LoteC","");
			      	cv.put("LoteD","");
			      	cv.put("LoteDataFabrico","");
			      	cv.put("LoteDataValidade","");
				}
				else
				{
					// The lot description column receives the lot code.
					cv.put("LoteC",mRecGravar.LoteC);
			      	cv.put("LoteD",mRecGravar.LoteC);
			      	cv.put("LoteDataFabrico",mRecGravar.LoteDataFabrico);
					cv.put("LoteDataValidade",mRecGravar.LoteDataValidade);
				}

				if (mRecGravar.Pro_Referencia==0)
				{
			      	cv.put("EstacaoC","");
			      	cv.put("EstacaoD","");
			      	cv.put("SexoC","");
			      	cv.put("SexoD","");
			      	cv.put("ReferenciaC","");
			      	cv.put("ReferenciaD","");
			      	cv.put("ModeloC","");
			      	cv.put("ModeloD","");
			      	cv.put("CorC","");
			      	cv.put("CorD","");
			      	cv.put("TamanhoC","");
			      	cv.put("TamanhoD","");
			      	cv.put("ComprimentoC","");
			      	cv.put("ComprimentoD","");
			      	cv.put("Fornece", "");
				}
				else
				{
			      	cv.put("EstacaoC",mRecGravar.EstacaoC);
			      	cv.put("EstacaoD",mRecGravar.EstacaoD);
					cv.put("SexoC",mRecGravar.SexoC);
			      	cv.put("SexoD",mRecGravar.SexoC);
			      	cv.put("ReferenciaC",mRecGravar.ReferenciaC);
			      	cv.put("ReferenciaD",mRecGravar.ReferenciaD);
			      	cv.put("ModeloC",mRecGravar.ModeloC);
			      	cv.put("ModeloD",mRecGravar.ModeloD);
			      	cv.put("CorC",mRecGravar.CorC);
			      	cv.put("CorD",mRecGravar.CorD);
			      	cv.put("TamanhoC",mRecGravar.TamanhoC);
			      	cv.put("TamanhoD",mRecGravar.TamanhoD);
			      	cv.put("ComprimentoC",mRecGravar.ComprimentoC);
			      	cv.put("ComprimentoD",mRecGravar.ComprimendoD);
			      	cv.put("Fornece", mRecGravar.Fornece);
				}
				
				cv.put("UDI", SAFT_SerialNumber); // UDI
				
				cv.put("MC_Arm_Perc", mRecGravar.MC_Arm_Perc);
				cv.put("MC_Arm_Valor", mRecGravar.MC_Arm_Valor);
				cv.put("MC_Farm_Perc", mRecGravar.MC_Farm_Perc);
				cv.put("MC_Farm_Valor", mRecGravar.MC_Farm_Valor);
				cv.put("MC_Farm_Fee", mRecGravar.MC_Farm_Fee);
				cv.put("MC_Farm_INF", mRecGravar.MC_Farm_INF);
				cv.put("MC_PrecoBase", mRecGravar.MC_PrecoBase);
				cv.put("MC_ValorMargem", mRecGravar.MC_ValorMargem);
				cv.put("MC_Escalao", mRecGravar.MC_Escalao);
				cv.put("MC_PVP", mRecGravar.MC_PVP);
				cv.put("MC_PVPMax", mRecGravar.MC_PVPMax);
				cv.put("MC_PVA", mRecGravar.MC_PVA);
				cv.put("MC_IvaTaxaCompra", mRecGravar.MC_IvaTaxaCompra);
				cv.put("MC_Port1041", mRecGravar.MC_Port1041);
				
				cv.put("NumOrdem", mRecGravar.NumOrdem);
				cv.put("NumEnc", mNumEnc);
				
				cv.put("Enviado", 0);
				cv.put("Identifica", mRecGravar.Identifica);
  				
				// The row id returned by the insert becomes NumRegisto, which deletion and sorting
				// rely on.
				mRecGravar.NumRegisto=(int) DbEmpresa.Database().insertOrThrow("DocFor", null, cv);

				// The same mRecGravar object enters the list, which is why LimpaCtrls later
				// creates a new one. Sorting puts the new row first.
				mRecsConferidos.add(mRecGravar);
	    		Collections.sort(mRecsConferidos, new CEncomendaConferenciaComparator());
  			  }
  			  
  			if (mConteudoCodBarras.getNumSerie().trim().length()>0)
	    	{
	    		// G110 and the scan fields are passed as given to MVO_LancaMVOMovimentos, under
	    		// the Identifica of the new or merged row.
	    		if (MedicMC.MVO_ProdutoComControlo(DbEmpresa.Database(), mRecGravar.Produto, mFornece, "", "E+"))
	    		{
	    			MedicMC.MVO_LancaMVOMovimentos(DbEmpresa.Database(), 
	 						   			LocIdentifica, 
	 						   			mRecGravar.Produto, 
	 						   			"G110", 
	 						   			mConteudoCodBarras.getTipoCodigo(), 
	 						   			mConteudoCodBarras.getCodProduto(), 
	 						   			mConteudoCodBarras.getNumSerie(), 
	 						   			mConteudoCodBarras.getLote(), 
	 						   			mConteudoCodBarras.getDataValidade(),
	 						   			mConteudoCodBarras.getNumeroNacional());
	    		}
	    	}
        		
        		return true;
        	}
        	catch (Exception ex)
        	{
        		Log.e("ConfEncFor", ex.getMessage(),ex);
        		// The exception message is shown in the failure alert.
        		mRetMsg=ex.getMessage();
       	    	return false;
        	}
        	finally
        	{
				// Closes the database on every way out.
				if (DbEmpresa.Database().isOpen()) DbEmpresa.close();
			}
   		    
        }

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgDial.dismiss();

			// Apaga o codigo de barras lido
			mConteudoCodBarras=null;
			// Reading is re-enabled and the button is restored to match the fast-post mode.
			mAllowRead=true;
			butLancar.setEnabled(!chkLancaScanner.isChecked());

			// Acerta os registos
			AcertaConferidos_Conferir(true);

			// On failure the entry stays on screen so it can be posted again, and reading waits
			// until the alert is closed.
			if (!result){
				mAllowRead = false;

				Alert alert= new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int Resposta, String Texto1, String Texto2, String Identifica) {
						mAllowRead= true;

					}

				});

				alert.ShowInfoAlert(
						"Falha  na gravação do registo",
						mRetMsg,
						"Ok");
				return;
			}
			else{
				// On success the entry is cleared with the quantity back to 1. If nothing is
				// outstanding, the send confirmation appears by itself.
				LimpaCtrls(true);

				if (mRecsConferir.size()==0){
					butTerminar.performClick();
				}


			}


		}
    }

	
	/**
	 * Orders by NumRegisto, highest first. For left 12 and right 9 it returns 9 - 12 = -3, so 12
	 * sorts first.
	 */
	public class CEncomendaConferenciaComparator implements Comparator<CEncomendaConferencia> 
	{
	    @Override
	    public int compare(CEncomendaConferencia left, CEncomendaConferencia right) 
	    {
	    	return right.NumRegisto - left.NumRegisto;
	    }
	} 

    
    
    /**
     * One record used three ways: an order line in mRecsBase or mRecsConferir, a checked DocFor
     * row in mRecsConferidos, or the entry being posted. Strings default to "" so the equals and
     * trim calls on them have a value.
     */
    public class CEncomendaConferencia implements Cloneable {
        /**
         * Order line id that links checked rows to their base line.
         */
        public String NumOrdem="";
        public int Pro_Lote=0;
        public int Pro_Referencia=0;
        public String Produto="";
        public String Descricao="";
        /**
         * Net ordered, outstanding or checked quantity, depending on the list that holds the
         * record.
         */
        public double Quantidade=0d;
        public String Armazem="";
        public String Localizacao="";
        /**
         * The C and D fields form code and description pairs written to DocFor columns of the same
         * names.
         */
        public String LoteC="";
        public String LoteD="";
        public String LoteDataFabrico="";
        public String LoteDataValidade="";
        public int Pro_ControlaDataValidade_Fabrico=0;
        public String EstacaoC="";
        public String EstacaoD="";
        public String SexoC="";
        public String SexoD="";
        public String ReferenciaC="";
        public String ReferenciaD="";
        public String ModeloC="";
        public String ModeloD="";
        public String CorC="";
        public String CorD="";
        public String TamanhoC="";
        public String TamanhoD="";
        public String ComprimentoC="";
        public String ComprimendoD="";

		public String Fornece = "";
        public String Identifica="";
        public String SAFT_SerialNumber = "";



       
        /**
         * Purchase price taken from the order line by enquadraProNaEncomenda.
         */
        public double Preco=0d;
        public int PrecoAlterado=0;
        public String UDI="";

        public double MC_Arm_Perc=0d;
        public double MC_Arm_Valor=0d;
        public double MC_Farm_Perc=0d;
        public double MC_Farm_Valor=0d;
        public double MC_Farm_Fee=0d;
        public double MC_Farm_INF=0d;

        public double MC_PrecoBase=0d;
        public double MC_ValorMargem=0d;
        public String MC_Escalao="";
        public double MC_PVP=0d;
        public double MC_PVPMax=0d;
        public double MC_PVA=0d;
        public double MC_IvaTaxaCompra=0d;
        public double MC_Port1041=0d;

        /**
         * DocFor row id of a checked record; 0 for order lines.
         */
        public int NumRegisto=0;


        /**
         * The three match keys used by enquadraProNaEncomenda, built by plain concatenation. For
         * example, Produto P1, Armazem A and Localizacao L2, with the other fields empty, give
         * P1AL2, P1A and P1.
         */
        public String getChaveProArmLoc() { return Produto + Armazem + Localizacao +EstacaoC + SexoC + ReferenciaC + ModeloC + CorC + TamanhoC + ComprimentoC + Fornece; }
        public String getChaveProArm() { return Produto + Armazem +  EstacaoC + SexoC + ReferenciaC + ModeloC + CorC + TamanhoC + ComprimentoC + Fornece; }
        public String getChavePro() { return Produto +  EstacaoC + SexoC + ReferenciaC + ModeloC + CorC + TamanhoC + ComprimentoC + Fornece; }

        /**
         * Shallow copy, used by AcertaConferidos_Conferir to give mRecsConferir its own objects.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }



	/**
	 * Deletes one checked row in the background, then the MVO movements left without a DocFor row.
	 * It drops the entry from mRecsConferidos and refreshes the lists.
	 */
	private class EliminaLancaConf extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog pgDial;
        private String mRetMsg="";
        private boolean mFinishActivity = false;
        private int mNumRegisto;

        public EliminaLancaConf(int NumRegisto){
            mNumRegisto = NumRegisto;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde", "Eliminando Conferência", true, false);
            // Scans stay blocked until onPostExecute.
            mAllowRead = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DB_Empresa db_Emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            boolean rBool = false;
            try{

                db_Emp.open();
                db_Emp.Database().delete("DocFor", "NumRegisto=?", new String[]{String.valueOf(mNumRegisto)});
                // Removes every MVO_Movimentos row whose IdentificaOrigem no longer matches any
                // DocFor row, across all orders.
                db_Emp.ExecSQL("Delete from MVO_Movimentos Where (Select count(NumRegisto) from DocFor Where DocFor.Identifica = MVO_Movimentos.IdentificaOrigem)=0");

                // The in-memory entry is removed from the background thread, matched by
                // NumRegisto.
                for(int i=0;i<mRecsConferidos.size(); i++){
                    if(mRecsConferidos.get(i).NumRegisto==mNumRegisto) {
                        mRecsConferidos.remove(i);
                        break;
                    }
                }
                rBool=true;
            } catch(Exception ex)
            {
                Log.e("ConfEncFor_DelLinha", ex.getMessage(), ex);
            } finally{
                if (db_Emp.Database().isOpen()) { db_Emp.close(); }
            }
            return rBool;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgDial.dismiss();

            // Clears the entry and the scan content whatever the result.
            mAllowRead = true;
            mConteudoCodBarras=null;
            LimpaCtrls(true);

            if (!result){

                Alert alert= new Alert(mctx);
                alert.ShowInfoAlert("Falha na eliminação do registo", mRetMsg, "Ok");
                return;
            } else{
		        // On success the outstanding list is rebuilt, so the deleted quantity counts as
		        // outstanding again.
		        AcertaConferidos_Conferir(false);
		        setAdapters();
            }


        }
    }


	/**
	 * Sends the checks of this order. It builds a per-order database file with the DocFor rows and
	 * their MVO_Movimentos rows, and uploads it through ConferenciaToWebService. After an upload
	 * counted as successful, it deletes those rows locally. The activity then returns RESULT_OK
	 * and finishes.
	 */
	private class EnvioConferencia extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog pgDial;
		private String mRetMsg="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Enviando dados", true, false);


		}


		@Override
		protected Boolean doInBackground(Void... params) {
			DB_Empresa mDB_Empresa= new DB_Empresa(mctx, MainMod.DB_EmpresaName);

			// The database file is named after the order, so each order is sent in its own file.
			String NDBF= MainMod.DB_TransfName + mNumEnc;
			DB_Transf mDB_Transf= new DB_Transf(mctx, NDBF);


			boolean mResult=false;
			// Indica se a transação na base da empresa foi iniciada
			boolean mEncerradoEmpresa=false;

			ArrayList<String> mListDocumentos= new ArrayList<String>();

			Cursor cRec;

			try
			{
				mDB_Empresa.open(); // Abre

				// ########################################
				// Abre AUTILTRANS
				mDB_Transf.open();
				// Creates DocFor and MVO_Movimentos in the transfer file from the company
				// database's definitions.
				FuncoesDB.ExecStatement(mDB_Transf.Database(), FuncoesDB.getTableScript(mctx,MainMod.DB_EmpresaName,"DocFor") );
				FuncoesDB.ExecStatement(mDB_Transf.Database(), FuncoesDB.getTableScript(mctx,MainMod.DB_EmpresaName,"MVO_Movimentos") );
				// ########################################

				FuncoesDB.CreateTable(mDB_Transf.Database(),"Configura");
				FuncoesDB.AlterTable(mDB_Transf.Database(), "Configura", "Comando", "text null COLLATE NOCASE");

				// Passa os ParamONLY
				cRec = mDB_Empresa.Database().rawQuery("Select comando from ParamGeral", null);
				// Configura is emptied before each insert, so after the loop it holds only the
				// last ParamGeral command.
				if (cRec!=null) {
					while (cRec.moveToNext()) {

						ContentValues rec= new ContentValues();
						rec.put("Comando", cRec.getString(cRec.getColumnIndex("Comando")));

						mDB_Transf.ExecSQL("Delete from configura");
						mDB_Transf.Insert("Configura", rec);

					}
					cRec.close();
				}
				
				

				// limpa as tabelas
				mDB_Transf.ExecSQL("Delete from DocFor");
				mDB_Transf.ExecSQL("Delete from MVO_Movimentos");
				
				
				mListDocumentos= new ArrayList<String>();

				// Consulta os documentos
				cRec= mDB_Empresa.Database().rawQuery("Select * from DocFor Where NumEnc=? ", new String[]{mNumEnc});
				while (cRec.moveToNext()) {
					ContentValues rec= new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cRec, rec);
					
					rec.remove("NumRegisto");
					
					mDB_Transf.Database().insertOrThrow("DocFor", null, rec);
					mListDocumentos.add(rec.getAsString("Identifica"));
					
				}
				cRec.close();
				
				// Envio dos movimentos
				for (String mIdentifica : mListDocumentos){

					// Movements are picked by IdentificaOrigem, the link set when the row was
					// written.
					cRec= mDB_Empresa.Database().rawQuery("Select * from MVO_Movimentos Where IdentificaOrigem=?", new String[]{mIdentifica});
					while (cRec.moveToNext()) {
						ContentValues rec= new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cRec, rec);
						
						rec.remove("NumRegisto");						
						mDB_Transf.Database().insertOrThrow("MVO_Movimentos", null, rec);
						
					}
					cRec.close();
					
				}
				
				// Nothing local is deleted unless the upload reports success.
				mResult= ConferenciaToWebService(NDBF);

				if (mResult) {
					// Remove da base da empresa os documentos enviados
					mDB_Empresa.Database().beginTransaction();
					mEncerradoEmpresa=true;

					ContentValues rec= new ContentValues();
					rec.put("Enviado", 1);

					// Sent rows are deleted rather than flagged, so a reload finds nothing unsent
					// for this order.
					mDB_Empresa.Database().delete("DocFor", "NumEnc=?", new String[]{mNumEnc});
					for (String mIdentifica : mListDocumentos){
						mDB_Empresa.Database().delete("MVO_Movimentos", "IdentificaOrigem=?", new String[]{mIdentifica});
					}
					mDB_Empresa.Database().setTransactionSuccessful();
				}

				// Elimina a base temporária
				new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + NDBF).delete();


			} catch (Exception e) {
				// Any exception turns into a failure with its message.
				mResult=false;
				mRetMsg=e.getMessage();
			} finally{
				// Fecha o trabalho
				if(mEncerradoEmpresa){ mDB_Empresa.Database().endTransaction();	}
				// Closes both databases on every way out.
				if(mDB_Empresa.Database().isOpen()) {mDB_Empresa.close();}

				if (mDB_Transf.Database().isOpen()) { mDB_Transf.close(); }

			}

			return mResult;
		}


		/**
		 * Builds a SOAP 1.1 request with the service and database credentials from MainMod, the
		 * transfer file's bytes and a unique file name. The reply "0" or one starting with inf_
		 * counts as success; anything else fails with the reply as message.
		 */
		private boolean ConferenciaToWebService(String NomeBaseDados)
		{
			// *******************************************************************************************
			String URL_Servico = MainMod.WS_AUtilService_ServerAddress;

			// *****************************************************
			// Inicializa o objecto soap definindo o namespace e funcao
			SoapObject request = new SoapObject("http://tempuri.org/","AUtil_RecolhasDocFor");

			// Password ProP
			PropertyInfo SoapParameter = new PropertyInfo();
			SoapParameter.setName("pp"); SoapParameter.setValue("YOUR_PP_PASSWORD");
			request.addProperty(SoapParameter);

			// Data
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("Data"); SoapParameter.setValue("");
			request.addProperty(SoapParameter);
			
			
			// Password
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("AssemblyKeyp");
			try {
				// The key bytes are decoded as UTF-8; if that fails, the parameter is added
				// without a value.
				SoapParameter.setValue(new String(MainMod.AssemblyKeyP, "UTF8"));
			} catch (Exception e) {
			}			
			request.addProperty(SoapParameter);

			// Server name
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("s"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(SoapParameter);

			// DataBase name
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("db"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(SoapParameter);

			// login 
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("u"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(SoapParameter);

			// password do login 
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("p"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(SoapParameter);
			// ***************************************************************************************************

			byte[] mDataBuffer= new byte[1];

			// Reads the whole file into a buffer the size of the file, in one read call. If
			// reading fails, the fail sound and a toast play, and the upload goes on with the
			// buffer as it stands.
			try {
				File mFile = new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + NomeBaseDados);
				mDataBuffer = new byte[(int) mFile.length()];

				FileInputStream fis = new FileInputStream(mFile);
				fis.read(mDataBuffer);
				fis.close();
			} catch (Exception e) {
				VibraSounds.Play_Fail(mctx);
				Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_LONG).show();

			}

			// Nome do ficheiro da DB de sincronização
			String NomeFicheiroSincronismo = "";
			// The temporary file only supplies a unique name and is deleted at once; the name is
			// sent prefixed with MainMod.DB_EmpresaNameTempTransf and an underscore.
			try
			{
				// Cria um ficheiro temporário

				File file = File.createTempFile("AUTLTrans", null);
				NomeFicheiroSincronismo = file.getName();
				file.delete();

			}catch (IOException e) {
				e.printStackTrace();
			}
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("db_filename"); SoapParameter.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + NomeFicheiroSincronismo);
			request.addProperty(SoapParameter);

			// BUFFER da base de dados a enviar
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("db_data"); SoapParameter.setValue(mDataBuffer);
			request.addProperty(SoapParameter);

			//******************************************************************************
			// Dados de licenciamento
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("sl"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(SoapParameter);

			SoapParameter = new PropertyInfo();
			SoapParameter.setName("ul"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(SoapParameter);

			SoapParameter = new PropertyInfo();
			SoapParameter.setName("pl"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(SoapParameter);

			// Cria o Envelope para poder enviar a obeject soap numa conexao http
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet mode shapes the envelope for a .NET SOAP service.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The timeout is Integer.MAX_VALUE, so a large file is not cut off by the transport.
			HttpTransportSE transporte = new HttpTransportSE(URL_Servico, Integer.MAX_VALUE);

			String result="";

			try{
				(new MarshalBase64()).register(envelope);

				transporte.call("http://tempuri.org/IAndroidImport/AUtil_RecolhasDocFor", envelope);
				result = envelope.getResponse().toString();

				if(result.equals("0") || result.startsWith("inf_")){
					DB_Empresa mDB_Empresa= new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					mDB_Empresa.open();
					mDB_Empresa.close();
				}else{
					mRetMsg = "Ocorreu um erro no servidor.\n" + result;

					return false;
				}

				// ***** AUtilTrans *****
				DB_Transf mDB_Transf = new DB_Transf(mctx, MainMod.DB_EmpresaNameTempTransf);
				mDB_Transf.open();

				mDB_Transf.Database().execSQL("delete from DocFor ");
				mDB_Transf.close();
				

			}catch(Exception e)
			{
				mRetMsg=e.getMessage();
				return false;
			}

			if (result.startsWith("inf_")){	
				// Keeps the text after the four-character inf_ prefix; for example inf_abc gives
				// abc. onPostExecute shows mRetMsg only on failure.
				mRetMsg=result.substring(4);
			}
			
			return true;
		}



		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgDial.dismiss();

			// On failure the send can be tried again, because no local rows were deleted.
			if (!result)
			{
				Alert alt= new Alert(mctx);
				alt.ShowInfoAlert("Atenção:", "Ocorreu uma falha no envio dos dados \n" + mRetMsg, "Ok");
				
			}else{
				// Sets RESULT_OK for the calling screen, then unregisters the scanner and
				// finishes.
				setResult(RESULT_OK);
				doFinishWork();
				
			}

		}




	}

}
