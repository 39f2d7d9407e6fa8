/*
 * Records lines into the DocCli table for one client and movement type, either adding new lines
 * (mode "N") or rewriting one existing line (mode "A"). A product code can come from typing, the
 * description search, the product search screen, the camera scanner or the Zebra scanner. Every
 * route ends in butVerProduto, which cleans, converts and checks the code and then starts
 * LoadReferenciasLotes to list the stock rows (location, lot, references) for the chosen
 * warehouse. Picking a row and pressing butGravar runs the checks, then AT_VerificaGravar, then
 * Gravar0 and InsertUpdateDocCli, which merges the line into an unsent row or inserts it. The
 * fast-launch toggle skips the manual steps by saving straight from a selection or from a single
 * candidate row. All these steps share the fields m_referenciaslotes, m_adapter, m_produto,
 * item_umso and mConteudoCodBarras.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * All handlers, alert callbacks and AsyncTask post-steps below run on the UI thread and share the
 * fields declared here. LoadReferenciasLotes.doInBackground is the exception: it replaces
 * m_referenciaslotes and reads mConteudoCodBarras from a worker thread.
 */
public class frmRecolhaDocCli_Ins extends Activity {

    Context m_ctx;
    /**
     * Client received through the intent. Its Codigo filters the stored-warehouse lookup, the
     * merge query and the MVO checks, and its PrecoStock picks the price column in the price-cut
     * path when the user's PVP is "C".
     */
    Cliente m_cliente;
    /**
     * Created only in mode "A", by reading the record to edit. It prefills the form, fixes the
     * warehouse and attributes passed to the stock query, and marks the matching stock row as
     * selected. It stays null in mode "N".
     */
    RegistoDocCli m_regDocCli;
    Utilizador m_utilizador;

    /**
     * Row layout id handed to CarregaEsel for the warehouse list: 0 on big displays and a
     * small-screen layout otherwise.
     */
    int esel_item_layout;
    String m_vendedor;
    /**
     * Movement type code from the intent. m_tipoobj is loaded from it, and its AfectaStk value
     * decides the stock checks: "S+" caps quantities at stock, and "NA" turns stock control off
     * per row.
     */
    String m_tipo;
    TipoMov m_tipoobj;

    LinearLayout lo_SerialNumber;
    EditText txtSerialNumber;
    ListView m_lvwReferencias;
    TextView lblDescProduto;
    EditText txtProduto;
    /**
     * Quantity written into every saved line. After a save it is reset to 1 with fast launch on or
     * to 0 with it off, unless chkFixaQuant is ticked.
     */
    Valor evalQuantidade;
    private LotesReferenciasAdapter m_adapter;
    /**
     * Candidate stock rows for the current product, rebuilt by LoadReferenciasLotes. It is cleared
     * when the warehouse changes, when fast launch is toggled and after a save. Clicks leave at
     * most one row with Selecionado 1. It is null until the first load, which is why many handlers
     * test it for null.
     */
    ArrayList<Inventario> m_referenciaslotes;
    /**
     * Fast-launch toggle. When on, a single candidate row or a click on a row saves at once, and
     * butGravar is disabled. Its state is saved in the "chkLancaRapido" setting, but only in mode
     * "N".
     */
    EToggleButton chkLancaRapido;
    /**
     * When ticked, the quantity is kept between saves instead of being reset.
     */
    private CheckBox chkFixaQuant;

    /**
     * Header captions read from ParamGeral by SetCabCaptions in the background. They are copied
     * into the tv_cab* views only in onPostExecute, on the UI thread.
     */
    String cabEstacao = "";
    String cabSexo = "";
    String cabReferencia = "";
    String cabModelo = "";
    String cabCor = "";
    String cabTamanho = "";
    String cabComprimento = "";

    TextView tv_cabEstacao, tv_cabSexo, tv_cabReferencia, tv_cabModelo, tv_cabCor, tv_cabTamanho, tv_cabComprimento;
    TextView tv_Existencia;
    cPesqDescricao m_pesqdescpro;
    /**
     * Warehouse selector. Its GetChave() key is the Armazem used in the stock queries and in every
     * line written by Gravar0 and the fast-save paths.
     */
    Esel eselArmazens;

    /**
     * "N" inserts or merges lines and "A" updates record m_numregisto. With any other value
     * InsertUpdateDocCli writes no row.
     */
    String m_modo = "";
    int m_numregisto = 0;
    boolean bigscr;

    ImageButton butVerProduto, butGravar, butPesquisaProduto;
    ImageButton butMais, butMenos;

    /**
     * Set only once butVerProduto has found the product row, or by the code-cut path. A null value
     * means the code has not been validated, and butGravar refuses to save. AT_VerificaGravar
     * reads its serial-number and medical-device flags.
     */
    Produto m_produto;

    /**
     * Fallback row used by butGravar when no list row is selected. It is set to the first
     * candidate when the list is shown after a load, and the saved line then takes only its
     * product, description and location.
     */
    Inventario item_umso = null;
    /**
     * Result of CheckCorte on the typed code. When Cortou is set, the code is replaced by the
     * extracted product code and the quantity is derived from Corte2.
     */
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;

    private ZebraScanner mZebraScanner;
    /**
     * Queue of codes replayed through the scanner. While it holds entries, each press of the
     * search button feeds the first entry to SimulaScanner and removes it, instead of opening the
     * search screen.
     */
    private ArrayList<String> mCodigosTeste;
    /**
     * Parsed content of the last hardware scan. It supplies the lot filter, serial number, UDI and
     * MVO fields. InsertUpdateDocCli sets it to null, and a scan with no product code also sets it
     * to null.
     */
    private ConteudoCodBarras mConteudoCodBarras = null;
    /**
     * True while the lot-validity confirmation dialog is open. Scans received in that time are
     * dropped, so a new code cannot replace the pending line.
     */
    private boolean mInibirLanca = false;

    /**
     * Packs mode, record number, user, seller, type and client into extras. onCreate reads them
     * back under the same keys. Utilizador and Cliente travel as Serializable objects.
     */
    public static Intent GetBaseIntent(Context ctx, String modo, int numregisto, Utilizador utilizador, String vendedor, String tipo, Cliente cliente) {
        Intent intent = new Intent(ctx, frmRecolhaDocCli_Ins.class);
        Bundle b = new Bundle();
        b.putString("Modo", modo);
        b.putInt("NumRegisto", numregisto);
        b.putSerializable("Utilizador", utilizador);
        b.putString("Vendedor", vendedor);
        b.putString("Tipo", tipo);
        b.putSerializable("Cliente", cliente);
        intent.putExtras(b);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCodigosTeste = new ArrayList<String>();

        m_ctx = this;

        Bundle bundle = getIntent().getExtras();
        m_modo = bundle.getString("Modo");
        m_numregisto = bundle.getInt("NumRegisto");

        // In edit mode the record is read from the database right away, before the layout is set,
        // so the warehouse callback and the stock query can use m_regDocCli.
        if (m_modo.equals("A")) {
            m_regDocCli = new RegistoDocCli(m_numregisto);
            setTitle("Recolha de Doc. Clientes (Editar)");
        } else {
            setTitle("Recolha de Doc. Clientes (Inserir)");
        }

        m_utilizador = (Utilizador) bundle.getSerializable("Utilizador");
        m_vendedor = bundle.getString("Vendedor");
        m_tipo = bundle.getString("Tipo");
        m_tipoobj = new TipoMov();
        m_tipoobj.LoadDB(m_ctx, m_tipo, MainMod.DB_EmpresaName);
        m_cliente = (Cliente) bundle.getSerializable("Cliente");

        // Big displays get the tablet layout with the default list item (0). Other displays get
        // the compact layout and a custom item layout for the warehouse list.
        bigscr = Funcoes.IsBigDisplay(this);

        if (bigscr) {
            setContentView(R.layout.frmrecolhadoccli_adicionar_tab);
            esel_item_layout = 0;
        } else {
            esel_item_layout = R.layout.eselcustomitem_15;
            setContentView(R.layout.frmrecolhadoccli_adicionar);
        }

        m_pesqdescpro = (cPesqDescricao) findViewById(R.id.frmRecolhaDocCli_Adicionar_PesqProDesc);
        // The description search returns a product code. It is placed in the code field and
        // validated as if it had been typed. txtProduto and butVerProduto are assigned further
        // down; the callback can use them because it fires later, from user action.
        m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
            @Override
            public void onClicou(String codprod) {
                txtProduto.setText(codprod);
                butVerProduto.performClick();
            }
        });

        lo_SerialNumber = findViewById(R.id.frmRecolhaDocCli_Adicionar_LOSerialNumber);
        txtSerialNumber = findViewById(R.id.frmRecolhaDocCli_Adicionar_txtNumeroSerie);

        m_lvwReferencias = (ListView) findViewById(R.id.frmRecolhaDocCli_Adicionar_lvwLotesReferencias);
        tv_cabEstacao = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabEstacao);
        tv_cabSexo = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabSexo);
        tv_cabReferencia = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabReferencia);
        tv_cabModelo = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabModelo);
        tv_cabCor = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabCor);
        tv_cabTamanho = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabTamanho);
        tv_cabComprimento = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_cabComprimento);

        chkFixaQuant = (CheckBox) findViewById(R.id.chkFixaQuant);
        eselArmazens = (Esel) findViewById(R.id.frmRecolhaDocCli_Adicionar_eselArmazem);

        // Users with AltArmazem 0 cannot change the warehouse that is preselected for them.
        if (m_utilizador.AltArmazem == 0) {
            eselArmazens.setEnabled(false);
        } else {
            eselArmazens.setEnabled(true);
        }

        // Lists each warehouse code that appears in ProdutosInventario and has a matching
        // description row in ProdutosInventarioTabelas under Tabela 'Armazens', ordered by code.
        CarregaEsel eselarmazem = new CarregaEsel(m_ctx, eselArmazens,
                "select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' Order by ProdutosInventario.Armazem ",
                "Codigo", "Descricao", "[]",
                "eselArmazens", esel_item_layout);
        // Runs once the warehouse list is loaded. It reads chkLancaRapido, txtProduto and
        // evalQuantidade, which are assigned later in onCreate, so it relies on firing after those
        // assignments.
        eselarmazem.setOnFinishedListener(new CarregaEsel.onFinishedListener() {
            @Override
            public void onFinished() {
                String tmp1;
                // For a new line, preselects the warehouse of the client's most recent DocCli line
                // of this type. If there is none (empty string), it uses the user's
                // ArmazemDestino.
                if (m_modo.equals("N")) {
                    tmp1 = GetArmazem(m_tipo, m_cliente.Codigo);
                    if (tmp1.trim().length() == 0) {
                        tmp1 = m_utilizador.ArmazemDestino;
                    }
                    eselArmazens.SetChave(tmp1);
                }
                // Edit mode turns fast launch off and locks it, fills the form from the stored
                // record, and runs validation so the stock list shows the record's row selected.
                if (m_modo.equals("A")) {
                    chkLancaRapido.setChecked(false, true);
                    chkLancaRapido.setEnabled(false);
                    txtProduto.setText(m_regDocCli.Produto);
                    eselArmazens.SetChave(m_regDocCli.Armazem);
                    evalQuantidade.setValor(m_regDocCli.Quantidade);
                    txtSerialNumber.setText(m_regDocCli.SAFT_SerialNumber);
                    butVerProduto.performClick();
                } else {
                    chkLancaRapido.setEnabled(true);

                    // Restores the saved fast-launch state. With fast launch on, the quantity
                    // starts at 1; if the quantity is fixed, only a zero value is raised to 1.
                    int _fast = Funcoes.GetSettings_Int(m_ctx, "chkLancaRapido");
                    chkLancaRapido.setChecked(_fast == 1, true);
                    if (chkLancaRapido.isChecked()) {
                        if (chkFixaQuant.isChecked() == false) {
                            evalQuantidade.setValor(1);
                        } else {
                            if (evalQuantidade.getValor() == 0) {
                                evalQuantidade.setValor(1);
                            }
                        }
                    }

                    txtProduto.requestFocus();
                }
            }
        });

        // Edit mode loads the list and selects the stored warehouse in one call; insert mode only
        // loads it and lets onFinished choose.
        if (m_modo.equals("A")) {
            eselarmazem.Load_e_Seleciona(m_regDocCli.Armazem);
        } else {
            eselarmazem.Carrega();
        }

        txtProduto = (EditText) findViewById(R.id.frmRecolhaDocCli_Adicionar_txtProduto);
        evalQuantidade = (Valor) findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade);
        lblDescProduto = (TextView) findViewById(R.id.frmRecolhaDocCli_Adicionar_txtDescricaoProduto);

        chkLancaRapido = (EToggleButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_chkLancaScanner);

        txtProduto.setHint("Código do Produto");
        evalQuantidade.setHint("Quantidade");

        // The quantity cannot be typed into directly; it changes through the plus/minus buttons,
        // barcode quantities, code cuts and the resets after a save.
        evalQuantidade.setEnabled(false);
        evalQuantidade.setEditOnAlert(true);

        // A tap on a list row selects it. When the first row carries a lot and FormulaLote is not
        // 3, only rows with that same lot can be chosen and taps on other rows are ignored. The
        // query order therefore decides which lot must be used.
        m_lvwReferencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (m_referenciaslotes.get(0).Lote.trim().length() > 0 && m_referenciaslotes.get(0).FormulaLote != 3) {
                    if (!m_referenciaslotes.get(0).Lote.equals(m_referenciaslotes.get(i).Lote)) {
                        return;
                    }
                }

                // Clears every flag before setting the tapped row, so exactly one row stays
                // selected.
                for (Inventario rl : m_referenciaslotes) {
                    rl.Selecionado = 0;
                }

                m_referenciaslotes.get(i).Selecionado = 1;
                m_adapter.notifyDataSetChanged();

                // With fast launch on, a tap also saves through the normal butGravar checks.
                if (chkLancaRapido.isChecked()) {
                    butGravar.performClick();
                }
            }
        });

        // Changing the warehouse drops the candidate rows, since they were read for the previous
        // warehouse.
        eselArmazens.setOnSelClickListener(new Esel.OnSelClickListener() {
            @Override
            public void onSelClick() {
                if (m_referenciaslotes != null) {
                    m_referenciaslotes.clear();
                }
                if (m_adapter != null) {
                    m_adapter.notifyDataSetChanged();
                }
            }
        });

        butVerProduto = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butVerProduto);
        // Validation pipeline for the typed code: clean it, optionally pad it, apply the cut
        // rules, require a warehouse, convert the code, reject blocked products, resolve
        // barcode-prefixed codes, check the client may move the product, read the product, then
        // start the stock-row load.
        butVerProduto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Special characters are removed first, and a blank code ends here with no
                // message.
                String _codprod = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());

                if (_codprod.trim().length() == 0) return;

                // When the company setting EMP_ZerarProduto is 1, the code goes through
                // Funcoes.Zerar with length 15 and the field shows the result.
                if (MainMod.EMP_ZerarProduto == 1) {
                    _codprod = Funcoes.Zerar(_codprod, 15);
                    txtProduto.setText(_codprod);
                }

                // CheckCorte works on the field text after padding. When it reports a cut, the
                // product code is replaced by the extracted part, and its second value becomes a
                // quantity further down.
                mCortesCodigoProduto = (new CortesCodigoProduto()).CheckCorte(txtProduto.getText().toString());

                if (mCortesCodigoProduto.Cortou) {
                    _codprod = mCortesCodigoProduto.CodigoProduto;
                    txtProduto.setText(_codprod);
                }

                // Only new lines need a chosen warehouse here, because edit mode takes it from the
                // stored record. In fast launch the code is cleared after the alert so the next
                // scan starts fresh.
                if (!m_modo.equals("A")) {
                    if (eselArmazens.GetChave().trim().length() == 0) {
                        Alert alert = new Alert(m_ctx);
                        VibraSounds.Play_Fail(m_ctx);
                        alert.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK");
                        alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
                            @Override
                            public void RetAlertWithTag(Context context, int retValue, String title, String msg, String button, Object tag) {
                                if (chkLancaRapido.isChecked()) {
                                    txtProduto.setText("");
                                }
                                txtProduto.requestFocus();
                            }
                        });
                        return;
                    }
                }

                // The conversion result comes back in onTerminou, with the final code and, when
                // the barcode carried one, a quantity. All remaining checks run inside that
                // callback.
                ConverteCodigoProduto convert = new ConverteCodigoProduto(m_ctx, _codprod, false);
                convert.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
                    @Override
                    public void onTerminou(String codigoconvertido, boolean usa_quantidade_codbarras, double quantidade_lida) {

                        String tmp = codigoconvertido;

                        txtProduto.setText(codigoconvertido);

                        // The barcode quantity is used only if the converter found one and the
                        // global UsaQuantCodBarras setting is 1.
                        if (usa_quantidade_codbarras) {
                            if (MainMod.UsaQuantCodBarras == 1) {
                                evalQuantidade.setValor(quantidade_lida);
                            }
                        }

                        // A product that exists (non-blank Codigo) but has Movimenta 0 or less is
                        // rejected and the list cleared. A code not found at all passes this test
                        // and is rejected further down as nonexistent.
                        Produto prod = new Produto();
                        prod.LoadProduto(m_ctx, codigoconvertido);
                        if ((prod.Codigo.trim().length() > 0) && (prod.Movimenta <= 0)) {
                            MainMod.FechaTeclado(m_ctx, txtProduto);
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção", "Produto bloqueado !", "Ok").show();
                            txtProduto.setText("");
                            if (m_referenciaslotes != null) {
                                m_referenciaslotes.clear();
                            }
                            if (m_adapter != null) {
                                m_adapter.notifyDataSetChanged();
                            }
                            return;
                        }

                        // Connection used only for the barcode-prefix lookup. It is closed before
                        // returning in the fast-save path, and otherwise just before the second
                        // connection is opened.
                        DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                        dbemp.open();

                        Inventario inventario = new Inventario();
                        inventario.Produto = codigoconvertido;

                        // Cut codes turn the second part into a quantity. Type "Q" uses Corte2 as
                        // the quantity. Type "P" treats Corte2 as an amount and divides it by the
                        // product price.
                        if (mCortesCodigoProduto.Cortou) {
                            try {
                                m_produto = new Produto();
                                m_produto.LoadProduto(m_ctx, mCortesCodigoProduto.CodigoProduto);

                                double tmp_quant_temp = 0;

                                if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q")) {
                                    tmp_quant_temp = mCortesCodigoProduto.Corte2;
                                } else if (mCortesCodigoProduto.tipoCorteQ_P.equals("P")) {
                                    // Picks the price column: the user's PVP when their Precario
                                    // is "P", the client's PrecoStock when the user's PVP is "C",
                                    // and column "1" otherwise. Values "1" to "4" map to Preco1 to
                                    // Preco4; any other value leaves the price at 0.
                                    String PrecoUtilizado = "1";
                                    if (m_utilizador.Precario.equals("P")) {
                                        PrecoUtilizado = m_utilizador.PVP;
                                    } else {
                                        if (m_utilizador.PVP.equals("C")) {
                                            PrecoUtilizado = m_cliente.PrecoStock;
                                        } else {
                                            PrecoUtilizado = "1";
                                        }
                                    }

                                    double temp_preco = 0;
                                    if (PrecoUtilizado.equals("1"))
                                        temp_preco = m_produto.Preco1;
                                    if (PrecoUtilizado.equals("2"))
                                        temp_preco = m_produto.Preco2;
                                    if (PrecoUtilizado.equals("3"))
                                        temp_preco = m_produto.Preco3;
                                    if (PrecoUtilizado.equals("4"))
                                        temp_preco = m_produto.Preco4;

                                    // With a zero price the quantity stays 0. Example: Corte2
                                    // 12.00 with Preco2 3.00 and column "2" gives a quantity of 4.
                                    // Any exception skips the quantity update.
                                    if (temp_preco != 0) {
                                        tmp_quant_temp = mCortesCodigoProduto.Corte2 / temp_preco;
                                    }
                                }
                                evalQuantidade.setValor(tmp_quant_temp);
                            } catch (Exception e) {
                            }
                        }

                        // Edit mode locks the warehouse and copies the stored record's attributes.
                        // The non-exact query in LoadReferenciasLotes then filters on the
                        // attributes that are not blank, and the stored quantity is carried along
                        // so it can be added back to the row's stock.
                        if (m_modo.equals("A")) {
                            eselArmazens.setEnabled(false);
                            inventario.Armazem = m_regDocCli.Armazem;
                            inventario.Lote = m_regDocCli.LoteC;
                            inventario.Cor = m_regDocCli.CorC;
                            inventario.Estacao = m_regDocCli.EstacaoC;
                            inventario.Fornecedor = m_regDocCli.Fornecedor;
                            inventario.Localizacao = m_regDocCli.Localizacao;
                            inventario.Modelo = m_regDocCli.ModeloC;
                            inventario.Referencia = m_regDocCli.ReferenciaC;
                            inventario.Sexo = m_regDocCli.SexoC;
                            inventario.Tamanho = m_regDocCli.TamanhoC;
                            inventario.Comprimento = m_regDocCli.ComprimentoC;
                            inventario.Quantidade = m_regDocCli.Quantidade;
                        } else {
                            eselArmazens.setEnabled(true);
                            inventario.Armazem = eselArmazens.GetChave();
                        }

                        boolean _novoregisto = false;
                        // Codes with this prefix are looked up by CodigoBarras in the chosen
                        // warehouse, ordered by location. Each matching row replaces the product
                        // code (tmp and the field) and all attributes, so the last row read wins
                        // unless a fast save returns first.
                        if (codigoconvertido.startsWith("654321")) {
                            Cursor c_6 = dbemp.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By  Localizacao",
                                    new String[]{codigoconvertido, eselArmazens.GetChave()});

                            if (c_6 != null) {
                                if (c_6.getCount() > 0) {
                                    while (c_6.moveToNext()) {

                                        tmp = c_6.getString(c_6.getColumnIndex("Codigo"));
                                        txtProduto.setText(tmp);

                                        inventario.Produto = c_6.getString(c_6.getColumnIndex("Codigo"));
                                        inventario.ProdutoDescricao = c_6.getString(c_6.getColumnIndex("Descricao"));
                                        inventario.Cor = c_6.getString(c_6.getColumnIndex("Cor"));
                                        inventario.Estacao = c_6.getString(c_6.getColumnIndex("Estacao"));
                                        inventario.Fornecedor = c_6.getString(c_6.getColumnIndex("Fornecedor"));
                                        inventario.Localizacao = c_6.getString(c_6.getColumnIndex("Localizacao"));
                                        inventario.Lote = c_6.getString(c_6.getColumnIndex("Lote"));
                                        inventario.Modelo = c_6.getString(c_6.getColumnIndex("Modelo"));
                                        inventario.Referencia = c_6.getString(c_6.getColumnIndex("Referencia"));
                                        inventario.Sexo = c_6.getString(c_6.getColumnIndex("Sexo"));
                                        inventario.Tamanho = c_6.getString(c_6.getColumnIndex("Tamanho"));
                                        inventario.Comprimento = c_6.getString(c_6.getColumnIndex("Comprimento"));

                                        // Usable stock is the row's Existencia minus what is
                                        // already recorded for that stock row and warehouse, as
                                        // returned by getQuantidadeTotalLancada. Example:
                                        // Existencia 10 with 7 recorded leaves 3, so a quantity of
                                        // 2 can be saved at once and a quantity of 5 cannot.
                                        double existprev = c_6.getDouble(c_6.getColumnIndex("Existencia"));

                                        double tmpprevistoquantidade = MainMod.getQuantidadeTotalLancada(m_ctx, inventario, inventario.Armazem);
                                        existprev -= tmpprevistoquantidade;

                                        if (existprev >= evalQuantidade.getValor()) {
                                            // With fast launch on and enough stock, the line is
                                            // written here directly, skipping the product read and
                                            // the list. The DB connection and cursor are closed
                                            // first because InsertUpdateDocCli opens its own
                                            // connection.
                                            if (chkLancaRapido.isChecked()) {

                                                c_6.close();
                                                dbemp.close();

                                                // New identifier: an uppercase random UUID inside
                                                // braces. When InsertUpdateDocCli merges into an
                                                // existing row, it uses that row's Identifica
                                                // instead for the MVO movement.
                                                String _identifica = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
                                                ContentValues values = new ContentValues();
                                                values.put("Utilizador", m_utilizador.Utilizador);
                                                values.put("Vendedor", m_vendedor);
                                                values.put("Cliente", m_cliente.Codigo);
                                                values.put("Tipo", m_tipo);
                                                values.put("Armazem", eselArmazens.GetChave());
                                                values.put("Localizacao", inventario.Localizacao);
                                                values.put("Produto", inventario.Produto);
                                                values.put("Descricao", inventario.ProdutoDescricao);
                                                values.put("Quantidade", evalQuantidade.getValor());
                                                values.put("LoteC", inventario.Lote);
                                                values.put("LoteD", inventario.LoteD);
                                                values.put("LoteDataFabrico", inventario.LoteDataFabrico);
                                                values.put("LoteDataValidade", inventario.LoteDataValidade);
                                                values.put("EstacaoC", inventario.Estacao);
                                                values.put("SexoC", inventario.Sexo);
                                                values.put("ReferenciaC", inventario.Referencia);
                                                values.put("ModeloC", inventario.Modelo);
                                                values.put("CorC", inventario.Cor);
                                                values.put("TamanhoC", inventario.Tamanho);
                                                values.put("ComprimentoC", inventario.Comprimento);
                                                values.put("Fornecedor", inventario.Fornecedor);
                                                values.put("Identifica", _identifica);
                                                values.put("Enviado", 0);

                                                InsertUpdateDocCli(values, _identifica);

                                                if (m_referenciaslotes != null) {
                                                    m_referenciaslotes.clear();
                                                }
                                                if (m_adapter != null) {
                                                    m_adapter.notifyDataSetChanged();
                                                }

                                                if (chkLancaRapido.isChecked()) {
                                                    if (chkFixaQuant.isChecked() == false) {
                                                        evalQuantidade.setValor(1);
                                                    }
                                                } else {
                                                    if (chkFixaQuant.isChecked() == false) {
                                                        evalQuantidade.setValor(0);
                                                    }
                                                }
                                                txtProduto.requestFocus();
                                                return;
                                            } else {
                                                // Without fast launch, or without enough stock, the
                                                // flag asks LoadReferenciasLotes for the exact
                                                // attribute match taken from this barcode row.
                                                _novoregisto = true;
                                            }
                                        } else {
                                            _novoregisto = true;
                                        }
                                    }
                                }
                                c_6.close();
                            }
                        }

                        dbemp.close();

                        // Second connection for the client-movement check and the product read.
                        // Both branches close it at the end of the callback.
                        final DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                        emp.open();
                        // The product (tmp, possibly already resolved from the barcode prefix)
                        // must be allowed for this client. Otherwise the form is cleared and an
                        // alert is shown.
                        if (MainMod.MovimentaProdutoCliente(emp, m_cliente.Codigo, tmp)) {

                            // Reads the flags the save path needs. IfNull turns missing
                            // serial-number settings into empty strings, so the later equals calls
                            // get a string to compare.
                            Cursor c = emp.Database().rawQuery("Select Codigo,Descricao,Referencia,Lote,UnidadeVenda," +
                                            "IfNull(SAFT_SerialNumber,'') as SAFT_SerialNumber, " +
                                            "IfNull(SAFT_SerialNumberT,'') as SAFT_SerialNumberT, " +
                                            "Medic, DispositivoMedic, DispositivoMedicRepeteSerie from Produtos Where Codigo=? ",
                                    new String[]{tmp});

                            if (c != null) {
                                if (c.moveToFirst()) {
                                    m_produto = new Produto();
                                    m_produto.Codigo = c.getString(c.getColumnIndex("Codigo"));
                                    m_produto.Descricao = c.getString(c.getColumnIndex("Descricao"));
                                    m_produto.Referencias = c.getInt(c.getColumnIndex("Referencia"));
                                    m_produto.Lotes = c.getInt(c.getColumnIndex("Lote"));
                                    m_produto.SAFT_SerialNumber = c.getString(c.getColumnIndex("SAFT_SerialNumber"));
                                    m_produto.SAFT_SerialNumberT = c.getString(c.getColumnIndex("SAFT_SerialNumberT"));
                                    m_produto.Medic = c.getInt(c.getColumnIndex("Medic"));
                                    m_produto.DispositivoMedic = c.getInt(c.getColumnIndex("DispositivoMedic"));
                                    m_produto.DispositivoMedicRepeteSerie = c.getInt(c.getColumnIndex("DispositivoMedicRepeteSerie"));

                                    String tmp_UnVenda = c.getString(c.getColumnIndex("UnidadeVenda"));

                                    // Label text is the description, plus the sales unit in
                                    // brackets when it is not blank, for example "Parafuso [CX]".
                                    StringBuilder lab = new StringBuilder();
                                    lab.append(m_produto.Descricao);
                                    if (tmp_UnVenda.trim().length() > 0) {
                                        lab.append(" [" + tmp_UnVenda + "]");
                                    }

                                    lblDescProduto.setText(lab.toString());

                                    //tratar do lote e ns
                                    MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, prod.DispositivoMedic, prod.Lotes);

                                    // adicionar o serial number
                                    if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
                                        lo_SerialNumber.setVisibility(View.VISIBLE);
                                        if (mConteudoCodBarras == null) {
                                            txtSerialNumber.requestFocus();
                                        } else {
                                            if (mConteudoCodBarras.getNumSerie().trim().length() != 0) {
                                                txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
                                            } else {
                                                txtSerialNumber.requestFocus();
                                            }
                                        }
                                    } else {
                                        lo_SerialNumber.setVisibility(View.GONE);
                                    }

                                    lblDescProduto.setTextColor(Color.YELLOW);
                                    // The label turns yellow and the stock rows load in the
                                    // background. _novoregisto chooses the exact-match query.
                                    new LoadReferenciasLotes(_novoregisto).execute(inventario);

                                    MainMod.FechaTeclado(m_ctx, txtProduto);

                                    c.close();
                                } else {
                                    m_produto = null;
                                    lblDescProduto.setText("");
                                    Alert alert = new Alert(m_ctx);
                                    VibraSounds.Play_Fail(m_ctx);
                                    txtProduto.setText("");
                                    alert.ShowInfoAlert("Atenção!", "Produto Inexistente !\n(" + tmp + ")", "OK").show();
                                    txtProduto.requestFocus();
                                }
                            }
                        } else {
                            m_produto = null;
                            lblDescProduto.setText("");
                            Alert alert = new Alert(m_ctx);
                            VibraSounds.Play_Fail(m_ctx);
                            txtProduto.setText("");
                            alert.ShowInfoAlert("Atenção!", "Não pode movimentar este produto para este cliente !", "OK").show();
                            txtProduto.requestFocus();
                        }
                        emp.close();
                    }
                });
                convert.Converte();
            }
        });

        butGravar = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butGravar);
        // Checks run in this order: warehouse, code, validated product, a selected or fallback
        // row, reference history, quantity above zero, stock cap, expired lot, then the
        // lot-validity months rule. The first failure stops the save.
        butGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (eselArmazens.GetChave().trim().length() == 0) {
                    Alert alert = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alert.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK").show();
                    if (chkLancaRapido.isChecked()) {
                        txtProduto.setText("");
                    }
                    txtProduto.requestFocus();
                    return;
                }

                if ((txtProduto.getText().toString().trim().length()) == 0) {
                    Alert alert = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alert.ShowInfoAlert("Atenção!", "Tem que preencher o produto !", "OK").show();
                    if (chkLancaRapido.isChecked()) {
                        txtProduto.setText("");
                    }
                    txtProduto.requestFocus();
                    return;
                }

                if (m_produto == null) {
                    Alert alert = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alert.ShowInfoAlert("Atenção!", "Ainda não validou o produto !", "OK").show();
                    if (chkLancaRapido.isChecked()) {
                        txtProduto.setText("");
                    }
                    txtProduto.requestFocus();
                    return;
                }

                // Takes the first row with Selecionado 1. Taps and the post-load preselection
                // leave at most one such row.
                Inventario inv = null;
                if (m_referenciaslotes != null) {
                    for (Inventario invtmp : m_referenciaslotes) {
                        if (invtmp.Selecionado == 1) {
                            inv = invtmp;
                            break;
                        }
                    }
                }

                if (inv == null) {
                    if (item_umso == null) {
                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o Localização/Lote/Referência!", "Ok").show();
                        return;
                    }
                }

                // For products with reference handling, the row must carry at least one non-blank
                // attribute. tot1 adds up the trimmed lengths of the seven attributes, so 0 means
                // all of them are blank.
                if (m_produto.Referencias == 1) {
                    int tot1 = 0;
                    tot1 = inv.Estacao.trim().length() + inv.Sexo.trim().length() + inv.Referencia.trim().length() +
                            inv.Modelo.trim().length() + inv.Cor.trim().length() + inv.Tamanho.trim().length() + inv.Comprimento.trim().length();
                    if (tot1 == 0) {
                        new Alert(m_ctx).ShowInfoAlert("Atenção", "Produto com tratamento de referências sem histórico no armazém selecionado!", "Ok");
                        return;
                    }
                }

                // The fallback keeps only product, description and location from item_umso. Every
                // attribute is blank, so the saved line has no lot or references.
                if (inv == null) {
                    inv = new Inventario();
                    inv.Produto = item_umso.Produto;
                    inv.ProdutoDescricao = item_umso.ProdutoDescricao;
                    inv.Localizacao = item_umso.Localizacao;
                    inv.Lote = "";
                    inv.Estacao = "";
                    inv.Sexo = "";
                    inv.Referencia = "";
                    inv.Modelo = "";
                    inv.Cor = "";
                    inv.Tamanho = "";
                    inv.Comprimento = "";
                    inv.Fornecedor = "";
                }
                if (evalQuantidade.getValor() <= 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok").show();
                    return;
                }
                // The stock cap applies only when the row controls stock and the movement type is
                // "S+". Example: 4 units against Existencia 3 is refused, and the message shows
                // the 3.
                if (inv.CtrlExistencia == 1) {
                    if (m_tipoobj.AfectaStk.equals("S+")) {
                        if (evalQuantidade.getValor() > inv.Existencia) {
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente (ex:" + inv.Existencia + ") !", "Ok").show();
                            return;
                        }
                    }
                }
                // A lot is loaded only when the row has one; otherwise lt keeps its default fields
                // for the checks below.
                Lote lt = new Lote();
                if (inv.Lote.trim().length() > 0) {
                    lt.LoadLote(m_ctx, inv.Lote, inv.Produto);
                }
                // Compares today's date string with the lot's DataValidade as strings. A positive
                // result means today sorts after the validity date, and the save is blocked.
                if (m_utilizador.NaoPermiteLanLoteExpirado == 1) {
                    if (lt.Lote != null && !lt.Lote.trim().isEmpty()) {
                        if (Funcoes.getCurrentDateAMD().compareTo(lt.DataValidade) > 0) {
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção", "Produto fora da validade!", "Ok").show();
                            return;
                        }
                    }
                }

                // When this rule returns 0, a two-button dialog shows its message and scans are
                // ignored until it is answered. Return value 1 ("Continuar") carries on to the
                // serial checks, and either answer clears mInibirLanca.
                Val_Msg_RET ret1 = Funcoes.ControloDataLoteNumMeses(inv.Produto, inv.ProdutoDescricao, m_utilizador, lt.Lote, lt.DataValidade);
                if (ret1.Val == 0) {
                    mInibirLanca = true;
                    final Inventario fInv = inv;
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alt1 = new Alert(m_ctx);
                    alt1.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context context, int retValue, String title, String msg, String button) {
                            if (retValue == 1) {
                                AntesVerificaGravar(fInv);
                            }
                            mInibirLanca = false;
                        }
                    });
                    alt1.Show2ButtonAlert("Controlo da validade de lotes", ret1.Msg, "Continuar", "Voltar");

                    return;
                } else {
                    AntesVerificaGravar(inv);
                }
            }
        });

        //Buscar Produto ao clicar no Botão
        butPesquisaProduto = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butPesqProd);
        butPesquisaProduto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Queued codes take priority over opening the search screen.
                if (mCodigosTeste.size() > 0) {
                    mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
                    mCodigosTeste.remove(0);
                    return;
                }

                // Opens product search for the current warehouse. The chosen product comes back
                // through onActivityResult under FRMPRODBASEPESQUISA.
                Intent intent = frmProdBasePesquisa.GetBaseIntent(m_ctx, eselArmazens.GetChave(), true);
                startActivityForResult(intent, MainMod.FRMPRODBASEPESQUISA);
            }
        });
        butMais = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butMais);
        // Adds one unit. Example: 2.5 becomes 3.5.
        butMais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double _qtd = evalQuantidade.getValor();
                _qtd += 1d;
                evalQuantidade.setValor(_qtd);
            }
        });
        butMenos = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butMenos);
        // Subtracts one unit only when the current value is positive, so 3 becomes 2 and 0 stays
        // 0.
        butMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double _qtd = evalQuantidade.getValor();
                if (_qtd > 0) {
                    _qtd -= 1d;
                    evalQuantidade.setValor(_qtd);
                } else {
                    evalQuantidade.setValor(evalQuantidade.getValor());
                }
            }
        });
        evalQuantidade = (Valor) findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade);
        evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
            @Override
            public void onValorAlert(double v) {
            }
        });

        //Tecla ENTER no Teclado Virtual
        txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                txtProduto.setText(textView.getText());

                butVerProduto.performClick();
                txtProduto.requestFocus();

                return false;
            }
        });
        // A long press on an empty code field opens the camera scanner. The barcode comes back
        // through onActivityResult under FRMSCANNER.
        txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (txtProduto.getText().toString().trim().length() == 0) {
                    //scanner
                    Intent intent = frmScanner.GetBaseIntent(m_ctx, "Scan");
                    startActivityForResult(intent, MainMod.FRMSCANNER);
                }
                return false;
            }
        });

        // Only in insert mode does the toggle save its state, clear the code and candidate rows,
        // and disable the save button while fast launch is on. With fast launch on, saving happens
        // on selection or automatically.
        chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
            @Override
            public void onClicou() {

                if (!m_modo.equals("N")) return;

                Funcoes.SaveSetting_Int(m_ctx, "chkLancaRapido", chkLancaRapido.isChecked() ? 1 : 0);

                txtProduto.setText("");

                if (m_referenciaslotes != null) {
                    m_referenciaslotes.clear();
                }

                if (m_adapter != null) {
                    m_adapter.notifyDataSetChanged();
                }

                if (chkLancaRapido.isChecked()) {
                    butGravar.setEnabled(false);
                } else {
                    butGravar.setEnabled(true);
                }

                txtProduto.requestFocus();
            }
        });

        mZebraScanner = new ZebraScanner(this);
        // Scans are dropped while the validity dialog is open. A raw byte list is parsed when
        // present, otherwise the string. A scan with a product code raises a zero quantity to 1
        // and runs validation; a scan without one clears mConteudoCodBarras so no stale lot or
        // serial is used.
        mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
            @Override
            public void ScanReceived(String codigo, ArrayList<byte[]> listabyte) {

                if (mInibirLanca == true) return;

                if (listabyte != null) {
                    mConteudoCodBarras = new ConteudoCodBarras(listabyte);
                } else {
                    mConteudoCodBarras = new ConteudoCodBarras(codigo);
                }

                if (mConteudoCodBarras.getCodProduto().trim().length() != 0) {

                    if (evalQuantidade.getValor() == 0) {
                        evalQuantidade.setValor(1);
                    }

                    txtProduto.setText(mConteudoCodBarras.getCodProduto());
                    butVerProduto.performClick();
                } else {
                    mConteudoCodBarras = null;
                }
            }
        });


        // The receiver registered here is unregistered in onDestroy.
        mZebraScanner.RegisterReceiver();

        // Header captions load in the background with a progress dialog.
        new SetCabCaptions().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mZebraScanner.UnregisterReceiver();
    }

    /**
     * Builds the complete DocCli row from the chosen stock row, the quantity, the typed serial
     * number and, for medical devices with a scan, the scanned UDI. It then writes it through
     * InsertUpdateDocCli. Edit mode returns RESULT_OK and closes; insert mode clears the form for
     * the next product.
     */
    private void Gravar0(Inventario inv) {
        String _idt = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        ContentValues values = new ContentValues();
        values.put("Utilizador", m_utilizador.Utilizador);
        values.put("Vendedor", m_vendedor);
        values.put("Cliente", m_cliente.Codigo);
        values.put("Tipo", m_tipo);
        values.put("Armazem", eselArmazens.GetChave());
        values.put("Localizacao", inv.Localizacao);
        values.put("Produto", inv.Produto);
        values.put("Descricao", inv.ProdutoDescricao);
        values.put("Quantidade", evalQuantidade.getValor());
        values.put("LoteC", inv.Lote);
        values.put("LoteD", inv.LoteD);
        values.put("LoteDataFabrico", inv.LoteDataFabrico);
        values.put("LoteDataValidade", inv.LoteDataValidade);
        values.put("EstacaoC", inv.Estacao);
        values.put("SexoC", inv.Sexo);
        values.put("ReferenciaC", inv.Referencia);
        values.put("ModeloC", inv.Modelo);
        values.put("CorC", inv.Cor);
        values.put("TamanhoC", inv.Tamanho);
        values.put("ComprimentoC", inv.Comprimento);
        values.put("Fornecedor", inv.Fornecedor);
        values.put("SAFT_SerialNumber", txtSerialNumber.getText().toString());
        values.put("Identifica", _idt);
        values.put("Enviado", 0);
        // The UDI is filled only when a scan exists and the product has DispositivoMedic 1;
        // otherwise an empty string is stored.
        values.put("UDI", ((mConteudoCodBarras != null)&&(m_produto.DispositivoMedic==1)) ? mConteudoCodBarras.getUDI() : "");

        InsertUpdateDocCli(values, _idt);
        if (m_modo.equals("A")) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The insert-mode reset clears the code, serial, label and candidate rows, and resets
            // the quantity the same way as at startup.
            m_referenciaslotes.clear();
            if (m_adapter != null) {
                m_adapter.notifyDataSetChanged();
            }
            txtProduto.setText("");
            txtSerialNumber.setText("");
            lo_SerialNumber.setVisibility(View.GONE);
            lblDescProduto.setText("");

            if (chkLancaRapido.isChecked()) {
                if (chkFixaQuant.isChecked() == false) {
                    evalQuantidade.setValor(1);
                }
            } else {
                if (chkFixaQuant.isChecked() == false) {
                    evalQuantidade.setValor(0);
                }
            }
            txtProduto.requestFocus();
            lo_SerialNumber.setVisibility(View.GONE);
            txtSerialNumber.setText("");
            // InsertUpdateDocCli has just set mConteudoCodBarras to null. Here it becomes an empty
            // parsed content, so the following null checks see a scan object with blank fields.
            mConteudoCodBarras = new ConteudoCodBarras();
            if (chkLancaRapido.isChecked()) {
                butGravar.setEnabled(false);
            }
        }
    }


    /**
     * Insert mode first converts the quantity with Produto_MultiplosUnidade, then looks for an
     * unsent (Enviado=0) DocCli row with the same key. If one is found, the quantities are added;
     * otherwise a row is inserted. Edit mode overwrites record m_numregisto. Each write is added
     * to MainMod.m_nregistos_browse, then the MVO movement is recorded when it applies.
     */
    private void InsertUpdateDocCli(ContentValues values, String _idt) {
        // Ensures the scan object exists, because the MVO call below reads its getters.
        if (mConteudoCodBarras == null) {
            mConteudoCodBarras = new ConteudoCodBarras();
        }

        Produto prod0 = new Produto();
        // The product is loaded only in insert mode, because only there is the quantity converted
        // by unit multiples.
        if (m_modo.equals("N")) {
            prod0.LoadProduto(m_ctx, values.getAsString("Produto"));
        }
        DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        emp.open();

        int _ct = 0;
        double _np = 0;
        if (m_modo.equals("N")) {

            values.remove("Quantidade");
            values.put("Quantidade", Funcoes.Produto_MultiplosUnidade(prod0, evalQuantidade.getValor()));

            // The merge key covers only non-blank columns, and a blank value adds no condition.
            // Example: Tipo "V", Cliente "C1", Produto "P1" with every other column blank gives
            // three conditions, so any unsent line of that product matches. Armazem is not part of
            // the key.
            StringBuilder sb = new StringBuilder();
            sb.append("Select ");
            sb.append("NumRegisto,Quantidade, Identifica ");
            sb.append("from DocCli Where 1=1 and Enviado=0 ");
            ArrayList<String> lst = new ArrayList<String>();
            if (values.getAsString("Tipo").length() > 0) {
                sb.append(" and Tipo=? ");
                lst.add(values.getAsString("Tipo"));
            }
            if (values.getAsString("Cliente").length() > 0) {
                sb.append(" and Cliente=? ");
                lst.add(values.getAsString("Cliente"));
            }
            if (values.getAsString("Localizacao").length() > 0) {
                sb.append(" and Localizacao=? ");
                lst.add(values.getAsString("Localizacao"));
            }
            if (values.getAsString("Produto").length() > 0) {
                sb.append(" and Produto=? ");
                lst.add(values.getAsString("Produto"));
            }
            if (values.getAsString("LoteC").length() > 0) {
                sb.append(" and LoteC=? ");
                lst.add(values.getAsString("LoteC"));
            }
            if (values.getAsString("EstacaoC").length() > 0) {
                sb.append(" and EstacaoC=? ");
                lst.add(values.getAsString("EstacaoC"));
            }
            if (values.getAsString("SexoC").length() > 0) {
                sb.append(" and SexoC=? ");
                lst.add(values.getAsString("SexoC"));
            }
            if (values.getAsString("ReferenciaC").length() > 0) {
                sb.append(" and ReferenciaC=? ");
                lst.add(values.getAsString("ReferenciaC"));
            }
            if (values.getAsString("ModeloC").length() > 0) {
                sb.append(" and ModeloC=? ");
                lst.add(values.getAsString("ModeloC"));
            }
            if (values.getAsString("CorC").length() > 0) {
                sb.append(" and CorC=? ");
                lst.add(values.getAsString("CorC"));
            }
            if (values.getAsString("TamanhoC").length() > 0) {
                sb.append(" and TamanhoC=? ");
                lst.add(values.getAsString("TamanhoC"));
            }
            if (values.getAsString("ComprimentoC").length() > 0) {
                sb.append(" and ComprimentoC=? ");
                lst.add(values.getAsString("ComprimentoC"));
            }
            Cursor cursor = emp.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(lst));
            if (cursor != null) {
                // The first matching row is used: its NumRegisto, quantity and Identifica.
                if (cursor.moveToFirst()) {
                    _ct = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
                    _np = cursor.getDouble(cursor.getColumnIndex("Quantidade"));
                    _idt = cursor.getString(cursor.getColumnIndex("Identifica"));
                }
                cursor.close();
            }
            if (_ct == 0) {
                long _nrg = emp.Insert("DocCli", values);
                MainMod.m_nregistos_browse.add(new CLancEfect(_nrg, m_modo));
            } else {
                ContentValues vl1 = new ContentValues();
                // Adds the new converted quantity to the stored one, for example 3 + 2 = 5, and
                // keeps the row unsent. The browse list records it as an edit ("A") of that row.
                double nqtd = values.getAsDouble("Quantidade") + _np;
                vl1.put("Quantidade", nqtd);
                vl1.put("Enviado", 0);
                emp.Update("DocCli", vl1, _ct);
                MainMod.m_nregistos_browse.add(new CLancEfect(_ct, "A"));
            }
        } else {
            // Edit mode writes every value, Identifica included, over the edited record.
            if (m_modo.equals("A")) {
                emp.Update("DocCli", values, m_numregisto);
                MainMod.m_nregistos_browse.add(new CLancEfect(m_numregisto, "A"));
            }
        }
        /*
         * CONTROLO DE MVO
         * */
        String tcodigo = values.getAsString("Produto");

        // MVO movements are recorded only when the product is under MVO control for this client
        // and the movement type's AfectaStk, and the client has a non-blank ControloMVOAcao. The
        // movement is keyed by _idt and takes its code type, product, serial, lot, validity date
        // and national number from the scan.
        if (MedicMC.MVO_ProdutoComControlo(emp.Database(), tcodigo, "", m_cliente.Codigo,
                Funcoes.ResultaCampo_str("TabTipoMov", "AfectaStk", "Codigo", m_tipo, "", emp.Database()))) {
            String act = Funcoes.ResultaCampo_str("Clientes", "ControloMVOAcao", "Codigo", m_cliente.Codigo, "", emp.Database());

            if (act.trim().length() > 0) {
                MedicMC.MVO_LancaMVOMovimentos(emp.Database(),
                         _idt, m_produto.Codigo, act,
                         mConteudoCodBarras.getTipoCodigo(),
                         mConteudoCodBarras.getCodProduto(),
                         mConteudoCodBarras.getNumSerie(),
                         mConteudoCodBarras.getLote(),
                         mConteudoCodBarras.getDataValidade(),
                         mConteudoCodBarras.getNumeroNacional());
            }
        }
        /*
         * FIM DO CONTROLO DE MVO
         * */
        emp.close();
        // The scan has now been used, so the next save does not reuse its lot, serial or UDI.
        mConteudoCodBarras = null;
        Toast.makeText(m_ctx, "Registo gravado com sucesso!", Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A camera scan puts the barcode in the code field and validates it. Any exception here is
        // only logged.
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == MainMod.FRMSCANNER) {
                    Bundle b = intent.getExtras();
                    String barcode = b.getString("barcode");

                    txtProduto.setText(barcode);

                    txtProduto.requestFocus();
                    butVerProduto.performClick();
                }
            }
        } catch (Exception e) {
            Log.e("Scan", e.getMessage(), e);
        }
        // The search result clears the old candidate rows, takes the chosen product's code and
        // validates it. It returns without calling the superclass.
        if (requestCode == MainMod.FRMPRODBASEPESQUISA) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        if (m_adapter != null) {
                            if (m_referenciaslotes != null) {
                                m_referenciaslotes.clear();
                            }
                            m_adapter.notifyDataSetChanged();
                        }
                        Produto pnew = (Produto) b.getSerializable("ProdutoSel");
                        txtProduto.setText(pnew.Codigo);
                        butVerProduto.performClick();
                        return;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Snapshot of one DocCli row. Field initializers run before the constructor body, so
     * LoadRegisto's values are not overwritten by the defaults declared below. A missing record
     * leaves every field empty or zero.
     */
    private class RegistoDocCli {
        public RegistoDocCli() {
        }

        public RegistoDocCli(int nreg) {
            LoadRegisto(nreg);
        }

        public void LoadRegisto(int nreg) {
            DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            emp.open();
            // The record number goes into the query as a string argument, and only the first
            // matching row is read.
            Cursor ct = emp.Database().rawQuery("Select * from doccli Where numregisto=?", new String[]{nreg + ""});
            if (ct != null) {
                if (ct.moveToFirst()) {
                    NumRegisto = ct.getInt(ct.getColumnIndex("NumRegisto"));
                    Utilizador = ct.getString(ct.getColumnIndex("Utilizador"));
                    Vendedor = ct.getString(ct.getColumnIndex("Vendedor"));
                    Cliente = ct.getString(ct.getColumnIndex("Cliente"));
                    Tipo = ct.getString(ct.getColumnIndex("Tipo"));
                    Armazem = ct.getString(ct.getColumnIndex("Armazem"));
                    Localizacao = ct.getString(ct.getColumnIndex("Localizacao"));
                    Produto = ct.getString(ct.getColumnIndex("Produto"));
                    Quantidade = ct.getDouble(ct.getColumnIndex("Quantidade"));
                    LoteC = ct.getString(ct.getColumnIndex("LoteC"));
                    EstacaoC = ct.getString(ct.getColumnIndex("EstacaoC"));
                    SexoC = ct.getString(ct.getColumnIndex("SexoC"));
                    ReferenciaC = ct.getString(ct.getColumnIndex("ReferenciaC"));
                    ModeloC = ct.getString(ct.getColumnIndex("ModeloC"));
                    CorC = ct.getString(ct.getColumnIndex("CorC"));
                    TamanhoC = ct.getString(ct.getColumnIndex("TamanhoC"));
                    ComprimentoC = ct.getString(ct.getColumnIndex("ComprimentoC"));
                    Fornecedor = ct.getString(ct.getColumnIndex("Fornecedor"));
                    SAFT_SerialNumber = ct.getString(ct.getColumnIndex("SAFT_SerialNumber"));
                }
                ct.close();
            }
            emp.close();
        }

        int NumRegisto = 0;
        String Utilizador = "";
        String Vendedor = "";
        String Cliente = "";
        String Tipo = "";
        String Armazem = "";
        String Localizacao = "";
        String Produto = "";
        double Quantidade = 0;
        String LoteC = "";
        String EstacaoC = "";
        String SexoC = "";
        String ReferenciaC = "";
        String ModeloC = "";
        String CorC = "";
        String TamanhoC = "";
        String ComprimentoC = "";
        String Fornecedor = "";
        String SAFT_SerialNumber = "";
    }

    /**
     * Shows each candidate stock row with a radio button. Tapping the radio can save the line
     * directly when fast launch is on.
     */
    public class LotesReferenciasAdapter extends BaseAdapter {

        private Context c;
        private ArrayList<Inventario> elements;

        public LotesReferenciasAdapter(Context c, ArrayList<Inventario> p_elements) {
            elements = p_elements;
            this.c = c;
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        public void Remove(int position) {

            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Inventario item = elements.get(position);
            View v = convertView;

            // Recycled rows are reused. A new row uses the tablet or compact layout to match the
            // screen layout.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr) {
                    v = inflater.inflate(R.layout.frmrecolhadoccli_adicionar_row_tab, null);
                } else {
                    v = inflater.inflate(R.layout.frmrecolhadoccli_adicionar_row, null);
                }
            }

            RadioButton radio = (RadioButton) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_radioSelect);

            // The tag carries the row's Inventario, so the click handler knows which stock row was
            // chosen.
            radio.setTag(item);
            if (item.Selecionado == 1) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }
            TextView tvLocalizacao = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Localizacao);
            TextView tvLote = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Lote);
            TextView tvEstacao = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Estacao);
            TextView tvSexo = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Sexo);
            TextView tvReferencia = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Referencia);
            TextView tvModelo = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Modelo);
            TextView tvCor = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Cor);
            TextView tvTamanho = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Tamanho);
            TextView tvComprimento = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Comprimento);

            TextView tvFornecedor = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Fornecedor);
            TextView tvExistencia = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Existencia);

            // The first-row lot rule: when the first row has a lot and FormulaLote is not 3,
            // tapping a row with a different lot selects the first row instead, and fast launch
            // then saves through butGravar. Without fast launch, the tapped row is just selected.
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    RadioButton tmw = (RadioButton) view;
                    Inventario tvw = (Inventario) view.getTag();
                    for (Inventario rl : m_referenciaslotes) {
                        rl.Selecionado = 0;
                    }
                    if (m_referenciaslotes.get(0).Lote.trim().length() > 0 && m_referenciaslotes.get(0).FormulaLote != 3) {
                        if (!tvw.Lote.equals(m_referenciaslotes.get(0).Lote)) {
                            m_referenciaslotes.get(0).Selecionado = 1;
                            notifyDataSetChanged();
                            if (chkLancaRapido.isChecked()) {
                                butGravar.performClick();
                            }
                            return;
                        }
                    }
                    if (chkLancaRapido.isChecked() == false) {
                        tvw.Selecionado = 1;
                        notifyDataSetChanged();
                        return;
                    }
                    // In fast launch the line is written straight through InsertUpdateDocCli,
                    // after only the quantity and stock-cap checks, without going through
                    // butGravar or AT_VerificaGravar.
                    double _quantidade = evalQuantidade.getValor();
                    if (_quantidade <= 0) {
                        VibraSounds.Play_Fail(m_ctx);
                        Toast.makeText(m_ctx, "A Quantidade não pode ser Zero!", Toast.LENGTH_SHORT).show();
                        tmw.setChecked(false);
                        return;
                    }

                    if (tvw.CtrlExistencia == 1) {
                        if (_quantidade > tvw.Existencia) {
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente!", "Ok").show();
                            tmw.setChecked(false);
                            return;
                        }
                    }
                    String _idt = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
                    ContentValues values = new ContentValues();
                    values.put("Utilizador", m_utilizador.Utilizador);
                    values.put("Vendedor", m_vendedor);
                    values.put("Cliente", m_cliente.Codigo);
                    values.put("Tipo", m_tipo);
                    values.put("Armazem", eselArmazens.GetChave());
                    values.put("Localizacao", tvw.Localizacao);
                    values.put("Produto", tvw.Produto);
                    values.put("Descricao", tvw.ProdutoDescricao);
                    values.put("Quantidade", evalQuantidade.getValor());
                    values.put("LoteC", tvw.Lote);
                    values.put("LoteD", tvw.LoteD);
                    values.put("LoteDataFabrico", tvw.LoteDataFabrico);
                    values.put("LoteDataValidade", tvw.LoteDataValidade);
                    values.put("EstacaoC", tvw.Estacao);
                    values.put("SexoC", tvw.Sexo);
                    values.put("ReferenciaC", tvw.Referencia);
                    values.put("ModeloC", tvw.Modelo);
                    values.put("CorC", tvw.Cor);
                    values.put("TamanhoC", tvw.Tamanho);
                    values.put("ComprimentoC", tvw.Comprimento);
                    values.put("Fornecedor", tvw.Fornecedor);
                    // Identifica is set only for new lines, so an edit keeps the identifier the
                    // record already has.
                    if (m_modo.equals("N")) {
                        values.put("Identifica", _idt);
                    }
                    values.put("Enviado", 0);

                    InsertUpdateDocCli(values, _idt);
                    m_referenciaslotes.clear();
                    m_adapter.notifyDataSetChanged();
                    if (chkLancaRapido.isChecked()) {
                        evalQuantidade.setValor(1);
                    } else {
                        evalQuantidade.setValor(0);
                    }
                    txtProduto.setText("");
                    txtProduto.requestFocus();
                }
            });
            tvLocalizacao.setText(item.Localizacao);
            tvLote.setText(item.Lote);
            tvEstacao.setText(item.Estacao);
            tvSexo.setText(item.Sexo);
            tvReferencia.setText(item.Referencia);
            tvModelo.setText(item.Modelo);
            tvCor.setText(item.Cor);
            tvTamanho.setText(item.Tamanho);
            tvComprimento.setText(item.Comprimento);
            tvFornecedor.setText(item.Fornecedor);
            tvExistencia.setText(Funcoes.FDNum(item.Existencia, MainMod.Config_CasaDecQuant));

            // Rows with a lot reuse the Estacao, Sexo, Referencia and Modelo columns to show the
            // lot's validity and manufacture dates.
            if (item.Lote.trim().length() > 0) {
                Lote lt = new Lote();
                lt.LoadLote(m_ctx, item.Lote, item.Produto);
                tvEstacao.setText(" Validade:");
                tvEstacao.setGravity(Gravity.RIGHT);
                tvSexo.setText(Funcoes.gData(lt.DataValidade));
                tvReferencia.setText("Fabrico:");
                tvReferencia.setGravity(Gravity.RIGHT);
                tvModelo.setText(Funcoes.gData(lt.DataFabrico));
            } else {
                String lb1 = item.Lote;
            }
            return v;
        }
    }

    /**
     * Reads the warehouse stock rows for the product on a worker thread and builds
     * m_referenciaslotes. It then shows the list, auto-saves, or rejects the product in
     * onPostExecute. The constructor flag asks for an exact match on all attributes.
     */
    private class LoadReferenciasLotes extends AsyncTask<Inventario, Void, Void> {

        private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocCli_Ins.this);
        boolean novo_registo = false;

        public LoadReferenciasLotes(boolean p_novo_registo) {
            novo_registo = p_novo_registo;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Carregando Lotes e Referências");
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Inventario... invs) {
            Inventario inv = invs[0];

            DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            emp.open();
            StringBuilder sb = new StringBuilder();
            sb.append("Select ");
            sb.append("distinct ProdutosInventario.TipoProduto,");
            sb.append("ProdutosInventario.Armazem, ");
            sb.append("ProdutosInventario.Codigo, ");
            sb.append("ProdutosInventario.Descricao, ");
            sb.append("ProdutosInventario.Estacao,");
            sb.append("ProdutosInventario.Sexo,");
            sb.append("ProdutosInventario.Modelo,");
            sb.append("ProdutosInventario.Comprimento, ");
            sb.append("ProdutosInventario.Tamanho,");
            sb.append("ProdutosInventario.Cor,");
            sb.append("ProdutosInventario.Referencia,");
            sb.append("ProdutosInventario.Fornecedor, ");
            sb.append("ProdutosInventario.Lote,");
            sb.append("ProdutosInventario.Localizacao, ");
            sb.append("ProdutosInventario.CtrlExist, ");
            sb.append("IfNull(TabLotes.Descricao,'') as LoteD, ");
            sb.append("IfNull(TabLotes.DataFabrico,'') as LoteDataFabrico, ");
            sb.append("IfNull(TabLotes.DataValidade,'') as LoteDataValidade, ");
            // Existencia is the sum over all ProdutosInventario rows with the same warehouse,
            // code, attributes, lot and location. Together with DISTINCT, duplicate stock entries
            // collapse into one row with their total.
            sb.append("IfNull((");
            sb.append("Select Sum(Quant.Existencia) ");
            sb.append("From ProdutosInventario as Quant ");
            sb.append("Where ");
            sb.append("Quant.Armazem = ProdutosInventario.Armazem ");
            sb.append("and Quant.Codigo = ProdutosInventario.Codigo ");
            sb.append("and Quant.Estacao = ProdutosInventario.Estacao ");
            sb.append("and Quant.Sexo = ProdutosInventario.Sexo ");
            sb.append("and Quant.Modelo = ProdutosInventario.Modelo ");
            sb.append("and Quant.Sexo = ProdutosInventario.Sexo ");
            sb.append("and Quant.Modelo = ProdutosInventario.Modelo ");
            sb.append("and Quant.Comprimento = ProdutosInventario.Comprimento ");
            sb.append("and Quant.Tamanho = ProdutosInventario.Tamanho ");
            sb.append("and Quant.Cor = ProdutosInventario.Cor ");
            sb.append("and Quant.Referencia = ProdutosInventario.Referencia ");
            sb.append("and Quant.Fornecedor = ProdutosInventario.Fornecedor ");
            sb.append("and Quant.Lote = ProdutosInventario.Lote ");
            sb.append("and Quant.Localizacao = ProdutosInventario.Localizacao ");
            sb.append("),0) as Existencia ");
            sb.append("from ProdutosInventario ");
            // The left join keeps rows without a lot record; IfNull then gives empty lot
            // description and dates.
            sb.append(" left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=ProdutosInventario.Codigo ");
            sb.append(" Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=?  ");

            ArrayList<String> _parmsA = new ArrayList<String>();

            Produto prod0 = new Produto();
            prod0.LoadProduto(m_ctx, inv.Produto);

            _parmsA.add(inv.Produto);
            _parmsA.add(inv.Armazem);

            // The exact match binds all nine attributes, including blank ones. The other branch
            // binds only the attributes that are not blank, and the lot never narrows that query.
            if (novo_registo) {
                sb.append(" and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?");
                _parmsA.add(inv.Lote);
                _parmsA.add(inv.Estacao);
                _parmsA.add(inv.Sexo);
                _parmsA.add(inv.Referencia);
                _parmsA.add(inv.Modelo);
                _parmsA.add(inv.Cor);
                _parmsA.add(inv.Tamanho);
                _parmsA.add(inv.Comprimento);
                _parmsA.add(inv.Fornecedor);
            } else {
                int _idx = 0;
                if (inv.Lote != null) {
                    _idx = inv.Lote.length();
                }
                if (inv.Estacao != null) {
                    if (inv.Estacao.length() > 0) {
                        sb.append("and ProdutosInventario.Estacao=?");
                        _parmsA.add(inv.Estacao);
                    }
                }
                if (inv.Sexo != null) {
                    if (inv.Sexo.length() > 0) {
                        sb.append("and ProdutosInventario.Sexo=?");
                        _parmsA.add(inv.Sexo);
                    }
                }
                if (inv.Referencia != null) {
                    if (inv.Referencia.length() > 0) {
                        sb.append("and ProdutosInventario.Referencia=?");
                        _parmsA.add(inv.Referencia);
                    }
                }
                if (inv.Modelo != null) {
                    if (inv.Modelo.length() > 0) {
                        sb.append("and ProdutosInventario.Modelo=?");
                        _parmsA.add(inv.Modelo);
                    }
                }
                if (inv.Cor != null) {
                    if (inv.Cor.length() > 0) {
                        sb.append("and ProdutosInventario.Cor=?");
                        _parmsA.add(inv.Cor);
                    }
                }
                if (inv.Tamanho != null) {
                    if (inv.Tamanho.length() > 0) {
                        sb.append("and ProdutosInventario.Tamanho=?");
                        _parmsA.add(inv.Tamanho);
                    }
                }
                if (inv.Comprimento != null) {
                    if (inv.Comprimento.length() > 0) {
                        sb.append("and ProdutosInventario.Comprimento=?");
                        _parmsA.add(inv.Comprimento);
                    }
                }
                if (inv.Fornecedor != null) {
                    if (inv.Fornecedor.length() > 0) {
                        sb.append("and ProdutosInventario.Fornecedor=?");
                        _parmsA.add(inv.Fornecedor);
                    }
                }
            }
            String[] stringArray = Arrays.copyOf(_parmsA.toArray(), _parmsA.toArray().length, String[].class);
            // Ordering sets which row comes first, and the first-row lot rule relies on it.
            // FormulaLote 1 sorts by oldest date and FormulaLote 2 by newest date, where
            // ControlaDataValidade_Fabrico 1 means manufacture date and 2 means validity date.
            // FormulaLote 3 sorts by lot code. Any other FormulaLote sorts by largest stock first.
            if (prod0.FormulaLote == 1) {

                if (prod0.ControlaDataValidade_Fabrico == 1) {
                    sb.append(" Order By TabLotes.DataFabrico,ProdutosInventario.Lote ");
                }

                if (prod0.ControlaDataValidade_Fabrico == 2) {
                    sb.append(" Order By TabLotes.DataValidade,ProdutosInventario.Lote ");
                }

            } else if (prod0.FormulaLote == 2) {

                if (prod0.ControlaDataValidade_Fabrico == 1) {
                    sb.append(" Order By TabLotes.DataFabrico desc,ProdutosInventario.Lote asc");
                }

                if (prod0.ControlaDataValidade_Fabrico == 2) {
                    sb.append(" Order By TabLotes.DataValidade desc,ProdutosInventario.Lote asc");
                }

            } else if (prod0.FormulaLote == 3) {

                sb.append(" Order By ProdutosInventario.Lote ");

            } else {
                sb.append("order by ProdutosInventario.Existencia desc, ProdutosInventario.Localizacao,ProdutosInventario.Lote,");
                sb.append("ProdutosInventario.Estacao,ProdutosInventario.Sexo,ProdutosInventario.Referencia,");
                sb.append("ProdutosInventario.Modelo,ProdutosInventario.Cor,ProdutosInventario.Tamanho,");
                sb.append("ProdutosInventario.Comprimento,ProdutosInventario.Fornecedor");
            }

            // A fresh list is assigned from the worker thread; the UI reads it only after
            // onPostExecute.
            m_referenciaslotes = new ArrayList<Inventario>();
            Cursor ct = emp.Database().rawQuery(sb.toString(), stringArray);
            if (ct != null) {
                if (ct.getCount() > 0) {
                    while (ct.moveToNext()) {

                        Inventario rl = new Inventario();
                        rl.Produto = ct.getString(ct.getColumnIndex("Codigo"));
                        rl.ProdutoDescricao = ct.getString(ct.getColumnIndex("Descricao"));
                        rl.Armazem = ct.getString(ct.getColumnIndex("Armazem"));
                        rl.Cor = ct.getString(ct.getColumnIndex("Cor"));
                        rl.Estacao = ct.getString(ct.getColumnIndex("Estacao"));
                        rl.Fornecedor = ct.getString(ct.getColumnIndex("Fornecedor"));
                        rl.Localizacao = ct.getString(ct.getColumnIndex("Localizacao"));
                        rl.Lote = ct.getString(ct.getColumnIndex("Lote"));
                        rl.LoteD = ct.getString(ct.getColumnIndex("LoteD"));
                        rl.LoteDataFabrico = ct.getString(ct.getColumnIndex("LoteDataFabrico"));
                        rl.LoteDataValidade = ct.getString(ct.getColumnIndex("LoteDataValidade"));
                        rl.Modelo = ct.getString(ct.getColumnIndex("Modelo"));
                        rl.Referencia = ct.getString(ct.getColumnIndex("Referencia"));
                        rl.Sexo = ct.getString(ct.getColumnIndex("Sexo"));
                        rl.Tamanho = ct.getString(ct.getColumnIndex("Tamanho"));
                        rl.Comprimento = ct.getString(ct.getColumnIndex("Comprimento"));

                        // Movement types with AfectaStk "NA" never cap quantities by stock.
                        if (m_tipoobj.AfectaStk.equals("NA")) {
                            rl.CtrlExistencia = 0;
                        } else {
                            rl.CtrlExistencia = ct.getInt(ct.getColumnIndex("CtrlExist"));
                        }

                        rl.FormulaLote = prod0.FormulaLote;

                        // Usable stock is the summed Existencia minus the quantity already
                        // recorded for this row, for example 10 - 4 = 6.
                        double existprev = ct.getDouble(ct.getColumnIndex("Existencia"));

                        double tmpprevistoquantidade = MainMod.getQuantidadeTotalLancada(m_ctx, rl, rl.Armazem);
                        rl.Existencia = existprev - tmpprevistoquantidade;

                        // In edit mode the row matching the stored record is selected, and the
                        // record's own quantity is added back. Example: usable stock 6 with a
                        // stored quantity of 2 becomes 8.
                        if (m_modo.equals("A")) {
                            if (rl.Produto.equals(m_regDocCli.Produto) &&
                                    rl.Armazem.equals(m_regDocCli.Armazem) &&
                                    rl.Cor.equals(m_regDocCli.CorC) &&
                                    rl.Estacao.equals(m_regDocCli.EstacaoC) &&
                                    rl.Fornecedor.equals(m_regDocCli.Fornecedor) &&
                                    rl.Localizacao.equals(m_regDocCli.Localizacao) &&
                                    rl.Lote.equals(m_regDocCli.LoteC) &&
                                    rl.Modelo.equals(m_regDocCli.ModeloC) &&
                                    rl.Referencia.equals(m_regDocCli.ReferenciaC) &&
                                    rl.Sexo.equals(m_regDocCli.SexoC) &&
                                    rl.Tamanho.equals(m_regDocCli.TamanhoC) &&
                                    rl.Comprimento.equals(m_regDocCli.ComprimentoC)) {

                                rl.Selecionado = 1;
                                rl.Existencia += inv.Quantidade;
                            }
                        }
                        // Lot rows with no usable stock are left out for "S+" types. Rows without
                        // a lot are always kept.
                        if (rl.Lote.trim().length() > 0) {
                            if (m_tipoobj.AfectaStk.equals("S+")) {
                                if (rl.Existencia > 0)
                                    m_referenciaslotes.add(rl);
                            } else {
                                m_referenciaslotes.add(rl);
                            }
                        } else {
                            m_referenciaslotes.add(rl);
                        }
                    }
                }
                ct.close();
            }

            emp.close();
            // With no rows, a product that does not control stock in this warehouse (or a type
            // with "NA") gets one bare row with no attributes. Its stock is minus the recorded
            // quantity, for example 3 recorded gives -3.
            if (m_referenciaslotes.size() == 0) {
                if (!prod0.CtrlExistencia(inv.Armazem) || m_tipoobj.AfectaStk.equals("NA")) {

                    Inventario rl = new Inventario();
                    rl.Produto = inv.Produto;
                    rl.ProdutoDescricao = inv.ProdutoDescricao;
                    rl.Armazem = inv.Armazem;

                    double qtd = MainMod.getQuantidadeTotalLancada(m_ctx, rl, rl.Armazem);
                    rl.Existencia = qtd * (-1);

                    m_referenciaslotes.add(rl);
                }
            }

            // Com lote lido no código de barras, ficam só as linhas desse lote ou sem lote
            if (mConteudoCodBarras != null) {
                if (mConteudoCodBarras.getLote().trim().length() > 0) {
                    // Walks backwards so each removal does not shift the indexes still to be
                    // checked. Rows without a lot stay.
                    for (int n5 = (m_referenciaslotes.size() - 1); n5 >= 0; n5--) {
                        if (m_referenciaslotes.get(n5).Lote.trim().length() > 0 &&
                                !m_referenciaslotes.get(n5).Lote.equals(mConteudoCodBarras.getLote())) {
                            m_referenciaslotes.remove(n5);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // No usable rows: warns, and after the alert clears the code and label.
            if (m_referenciaslotes.size() == 0) {
                dialog.dismiss();
                VibraSounds.Play_Fail(m_ctx);
                Alert alt = new Alert(m_ctx);
                alt.ShowInfoAlert("Atenção", "Produto não existe no armazém selecionado!", "Ok");
                alt.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
                    @Override
                    public void RetAlertWithTag(Context context, int retValue, String title, String msg, String button, Object tag) {
                        txtProduto.setText("");
                        lblDescProduto.setText("");
                        txtProduto.requestFocus();
                    }
                });
                return;
            }
            // In insert mode the first row is preselected, so butGravar or auto-save has a row.
            Inventario inv2 = m_referenciaslotes.get(0);
            if (m_modo.equals("N")) {
                inv2.Selecionado = 1;
            }
            boolean _inibilancamento = false;
            boolean _lanca = false;
            // Auto-save is considered only in insert mode with fast launch, when there is a single
            // row or the first row carries a lot under FormulaLote other than 3. It then requires
            // a positive quantity, stock within the cap and, for users who block expired lots, an
            // unexpired lot. Any failure clears the product instead.
            if ((m_referenciaslotes.size() == 1 || (inv2.FormulaLote != 3 && inv2.Lote.trim().length() > 0)) &&
                    m_modo.equals("N") &&
                    chkLancaRapido.isChecked()) {
                if (evalQuantidade.getValor() <= 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção", "A Quantidade não pode ser Zero!!", "Ok").show();
                    _inibilancamento = true;
                    _lanca = false;
                } else {
                    _inibilancamento = false;
                    _lanca = true;
                }

                if (evalQuantidade.getValor() <= 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade Inválida !", "Ok").show();
                    _inibilancamento = true;
                    _lanca = false;
                }
                if (inv2.CtrlExistencia == 1) {
                    if (evalQuantidade.getValor() > inv2.Existencia) {
                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente (ex:" + inv2.Existencia + ") !", "Ok").show();
                        _inibilancamento = true;
                        _lanca = false;
                    }
                }
                if (m_utilizador.NaoPermiteLanLoteExpirado == 1) {
                    Lote lt = new Lote();
                    lt.LoadLote(m_ctx, inv2.Lote, inv2.Produto);
                    if (lt.Lote != null) {
                        if (!lt.Lote.trim().isEmpty()) {
                            if (Funcoes.getCurrentDateAMD().compareTo(lt.DataValidade) > 0) {
                                VibraSounds.Play_Fail(m_ctx);
                                new Alert(m_ctx).ShowInfoAlert("Atenção", "Produto fora da validade!", "Ok").show();
                                _inibilancamento = true;
                                _lanca = false;
                            }
                        }
                    }
                }
            }
            // Outcomes: without auto-save, a clean run shows the list and a failed check resets
            // the code, product and serial. With auto-save, one row plus LancaProd_UmLote_Auto
            // saves through butGravar; otherwise the list is shown, save is enabled and the first
            // row becomes the fallback. Without fast launch, the list is shown with the first row
            // as fallback.
            if (_lanca == false) {
                if (_inibilancamento == false) {
                    m_adapter = new LotesReferenciasAdapter(m_ctx, m_referenciaslotes);
                    m_lvwReferencias.setAdapter(m_adapter);
                } else {
                    txtProduto.setText("");
                    m_produto = null;
                    txtSerialNumber.setText("");
                    lo_SerialNumber.setVisibility(View.INVISIBLE);
                }
            } else if (chkLancaRapido.isChecked()) {
                if (Funcoes.LancaProd_UmLote_Auto(mConteudoCodBarras, txtProduto.getText().toString()) && m_referenciaslotes.size() == 1) {
                    butGravar.performClick();
                } else {
                    butGravar.setEnabled(true);

                    m_adapter = new LotesReferenciasAdapter(m_ctx, m_referenciaslotes);
                    m_lvwReferencias.setAdapter(m_adapter);
                    item_umso = new Inventario();
                    item_umso = inv2;
                }
            } else {
                m_adapter = new LotesReferenciasAdapter(m_ctx, m_referenciaslotes);
                m_lvwReferencias.setAdapter(m_adapter);
                item_umso = new Inventario();
                item_umso = inv2;
            }
            dialog.dismiss();
        }
    }

    /**
     * Reads the seven attribute captions from the first ParamGeral row in the background, then
     * copies them into the header views.
     */
    private class SetCabCaptions extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocCli_Ins.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            emp.open();
            Cursor cursor = emp.Database().rawQuery("Select * from ParamGeral ", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        cabEstacao = cursor.getString(cursor.getColumnIndex("NomeEstacao"));
                        cabSexo = cursor.getString(cursor.getColumnIndex("NomeSexo"));
                        cabReferencia = cursor.getString(cursor.getColumnIndex("NomeReferencia"));
                        cabModelo = cursor.getString(cursor.getColumnIndex("NomeModelo"));
                        cabCor = cursor.getString(cursor.getColumnIndex("NomeCor"));
                        cabTamanho = cursor.getString(cursor.getColumnIndex("NomeTamanho"));
                        cabComprimento = cursor.getString(cursor.getColumnIndex("NomeComprimento"));
                    }
                }
            }
            cursor.close();
            emp.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            tv_cabEstacao.setText(cabEstacao);
            tv_cabSexo.setText(cabSexo);
            tv_cabReferencia.setText(cabReferencia);
            tv_cabModelo.setText(cabModelo);
            tv_cabCor.setText(cabCor);
            tv_cabTamanho.setText(cabTamanho);
            tv_cabComprimento.setText(cabComprimento);
            this.dialog.dismiss();
        }
    }


    /**
     * Starts the background serial-number checks; saving continues in their onPostExecute.
     */
    private void AntesVerificaGravar(final Inventario inv) {
        new AT_VerificaGravar(inv).execute();
    }

    /**
     * Returns the warehouse of the highest-numbered DocCli line for this type and client, or ""
     * when there is none.
     */
    private String GetArmazem(String tipo, String cliente) {
        DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        emp.open();
        Cursor ct = emp.Database().rawQuery("Select Armazem From DocCli Where Tipo=? and Cliente=? Order By NumRegisto Desc", new String[]{tipo, cliente});
        String armazem = "";
        if (ct != null) {
            if (ct.moveToFirst()) {
                armazem = ct.getString(ct.getColumnIndex("Armazem"));
            }
            ct.close();
        }
        emp.close();
        return armazem;
    }

    /**
     * Runs the serial-number duplicate checks on a worker thread. It copies the code, serial and
     * quantity from the views in onPreExecute, on the UI thread, so doInBackground never reads
     * views. A message decides whether Gravar0 runs.
     */
    private class AT_VerificaGravar extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pgDial;
        private String mProduto = "";
        private String mNumSerie = "";
        private boolean mPodeContinuar = true;
        private String msgAlert = "";
        private double mQuant = 0;
        private Inventario minv;

        public AT_VerificaGravar(Inventario p_inv) {
            minv = p_inv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProduto = txtProduto.getText().toString();
            mNumSerie = txtSerialNumber.getText().toString();
            mQuant = evalQuantidade.getValor();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            mPodeContinuar = true;

            DB_Empresa emp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            try {
                emp.open();
                Cursor cursor = null;

                // Medical devices with a "NOLANCA" serial setting that do not allow repeated
                // serials must have a quantity of exactly 1 (2 is refused). A typed serial already
                // present in DocCli for the same product is refused too.
                if (m_produto.SAFT_SerialNumber.toUpperCase().equals("NOLANCA") && m_produto.DispositivoMedic == 1) {
                    if ((m_produto.DispositivoMedicRepeteSerie == 0)) {
                        if (mQuant != 1) {
                            msgAlert = "A quantidade tem que ser 1";
                            mPodeContinuar = false;
                        }
                    }
                    if (mNumSerie.trim().length() > 0) {
                        cursor = emp.Database().rawQuery("Select NumRegisto from DocCli Where Produto=? and SAFT_SerialNumber=?", new String[]{mProduto, mNumSerie});
                        if (cursor.moveToNext()) {
                            if (m_produto.DispositivoMedicRepeteSerie == 0) {
                                msgAlert = "Já fez um recolha com esse número de série";
                                mPodeContinuar = false;
                            }
                        }
                        cursor.close();
                    }
                }


                // A scanned serial for an MVO-controlled product is refused when MVO_Movimentos
                // already has that product and serial.
                if (((mConteudoCodBarras != null) && (mConteudoCodBarras.getNumSerie().trim().length() != 0))) {
                    if (m_modo.equals("A")) {
                        int tmp_numregisto = m_numregisto;
                    }
                    if (MedicMC.MVO_ProdutoComControlo(emp.Database(), m_produto.Codigo, "", m_cliente.Codigo,
                            Funcoes.ResultaCampo_str("TabTipoMov", "AfectaStk", "Codigo", m_tipo, "", emp.Database()))) {


                        cursor = emp.Database().rawQuery("Select NumRegisto from MVO_Movimentos Where ProdutoWEuroGest=? and NumeroSerie=? ", new String[]{mProduto, mConteudoCodBarras.getNumSerie()});
                        if (cursor.moveToNext()) {
                            msgAlert = "Já fez uma recolha com esse número de série";
                            mPodeContinuar = false;
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // Errors are only printed; the flags keep the values set before the failure.
                System.out.println(e.getMessage());
            } finally {
                if (emp.Database().isOpen()) {
                    emp.Database().close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A message with mPodeContinuar still true asks for confirmation before saving;
            // otherwise the message is only shown and nothing is saved.
            if (msgAlert.trim().length() > 0) {

                if (mPodeContinuar) {

                    Alert alt = new Alert(m_ctx);
                    alt.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context context, int retValue, String title, String msg, String button) {
                            if (retValue == 1) {
                                Gravar0(minv);
                            }
                        }
                    });
                    alt.Show2ButtonAlert("Atenção", msgAlert, "Ok", "Cancelar");

                } else {
                    Alert alt = new Alert(m_ctx);
                    alt.ShowInfoAlert("Atenção:", msgAlert, "Ok");
                }
                return;
            }

            // For lot-managed products with a single candidate row, a scanned lot that differs
            // from that row's lot ends here without saving and without a message.
            if (mConteudoCodBarras != null) {
                if ((m_produto.Lotes == 1) && m_referenciaslotes.size()==1) {
                    if ((mConteudoCodBarras.getLote().trim().length() > 0) &&
                            (m_referenciaslotes.get(0).Lote.equals(mConteudoCodBarras.getLote()) == false)) {
                        return;
                    }
                }
            }

            // All checks passed, so the line is built and written.
            Gravar0(minv);
        }
    }

}
