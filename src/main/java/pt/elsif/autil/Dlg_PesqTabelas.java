/*
 * Shows a modal search dialog over one database table, with code and description filters, a
 * results grid and select/cancel buttons. InitDialog builds the grid columns for the table. The
 * search button builds a parameterised SELECT, hands it to the ListViewManager and loads it behind
 * a progress dialog. The load-finished callback dismisses the progress dialog, may drop stale lots
 * and re-enables the buttons. Select reports the chosen row's Codigo, alone or with its
 * description, to whichever listeners are set, then closes.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Dlg_PesqTabelas extends Dialog {

    /**
     * Receives only the selected Codigo, and only on a successful selection.
     */
    public interface OnPesqTabelasResultListener {
        void OnPesqTabelas(Boolean selectedOK, String codigoSel);
    }

    /**
     * Receives the code and the mColDesc column value on selection, and (false, null) when the
     * dialog is cancelled.
     */
    public interface OnPesqTabelasResultCodDescListener {
        void OnPesqTabelas(Boolean selectedOK, CodDesc codigoDescSel);
    }

    private OnPesqTabelasResultListener mListener;
    private OnPesqTabelasResultCodDescListener mListenerCodDesc;

    private boolean bigscr;
    private TextView tvTitle;
    private EditText txtPesqCodigo;
    private EditText txtPesqDescricao;
    private ListViewManager lvwTabela;

    private Button butPesq;
    private Button butCancelar;
    private Button butSeleccionar;
    /**
     * Column widths are read by InitDialog during construction, so only the constructor that takes
     * them can change the grid.
     */
    private int mColCodigoWidth=120;
    private int mColDescWidth=800;
    /**
     * Created on each search and dismissed by the load-finished callback; stays null until the
     * first search.
     */
    private ProgressDialog mPgDialog=null;
    /**
     * Overwritten with MainMod.DB_EmpresaName inside InitDialog, so setDBName only takes effect
     * when called after construction.
     */
    private String mDBName="";
    private Context mctx;
    /**
     * Column name that is both displayed and concatenated into the generic query and the
     * description LIKE filter; the caption below is only the header text.
     */
    private String mColDesc = "Descricao";
    private String mColDescCap = "Descrição";
    private String mDialogTitle;
    private String mTableName;
    private boolean mTodosOsLotes=false;
    /**
     * When non-empty (for utilizador, obras and the generic case), replaces the built-in SELECT.
     * It must end inside a WHERE clause, because " and ..." fragments are appended to it.
     */
    private String mSQL="";
    /**
     * Appended right after the base query, so it should start with " and". Its ? placeholders are
     * filled from mWhereAdicPars in order.
     */
    private String mWhereAdic="";
    private ArrayList<String> mWhereAdicPars = new ArrayList<>();
    private String mProdutoParaLote;
    /**
     * Only the value 2 enables hiding old lots after a load; the default -1 leaves results
     * untouched.
     */
    private int mControlaDataValidade_Fabrico = -1;

    /**
     * Each constructor stores its settings before calling InitDialog, because InitDialog reads
     * them to build the columns. ctx must be an Activity, since InitDialog casts it to one.
     */
    public Dlg_PesqTabelas(Context ctx,String DialogTitle, String TableName,String ProdutoParaLote){
        super(ctx);
        this.mctx = ctx;
        this.mDialogTitle = DialogTitle;
        this.mTableName = TableName;
        this.mProdutoParaLote = ProdutoParaLote;
        InitDialog();
    }
    public Dlg_PesqTabelas(Context ctx,String DialogTitle, String TableName,String ProdutoParaLote,int ColCodigoWidth,int ColDescWidth,String ColDesc,String ColDescCap){
        super(ctx);
        this.mctx = ctx;
        this.mDialogTitle = DialogTitle;
        this.mTableName = TableName;
        this.mColCodigoWidth = ColCodigoWidth;
        this.mColDescWidth = ColDescWidth;
        this.mProdutoParaLote = ProdutoParaLote;
        this.mColDesc= ColDesc;
        this.mColDescCap = ColDescCap;
        InitDialog();
    }

    public Dlg_PesqTabelas(Context ctx,String DialogTitle, String TableName,String ProdutoParaLote, String ColDesc,String ColDescCap){
        super(ctx);
        this.mctx = ctx;
        this.mDialogTitle = DialogTitle;
        this.mTableName = TableName;
        this.mProdutoParaLote = ProdutoParaLote;
        this.mColDesc= ColDesc;
        this.mColDescCap = ColDescCap;
        InitDialog();
    }
    public void setDBName(String DBName){
        this.mDBName = DBName;
    }
    /**
     * When true, the load callback keeps every lot regardless of its validity date.
     */
    public void setTodosOsLotes(boolean value){mTodosOsLotes=value;}
    public String getDBName(){
        return this.mDBName;
    }
    public void setWhereAdic(String WhereAdic){
        this.mWhereAdic = WhereAdic;
    }
    public String getWhereAdic(){
        return this.mWhereAdic;
    }
    public void setWhereAdicPars(ArrayList<String> WhereAdicPars){
        this.mWhereAdicPars = WhereAdicPars;
    }
    public ArrayList<String> getWhereAdicPars(){
        return this.mWhereAdicPars;
    }
    public void setSQL(String sql){
        this.mSQL=sql;
    }
    public String getSQL(){
        return this.mSQL;
    }
    public void setControlaDataValidade_Fabrico(int value){
        this.mControlaDataValidade_Fabrico=value;
    }

    public void setOnPesqTabelasResultListener(OnPesqTabelasResultListener mListener){
        this.mListener = mListener;
    }
    public void setOnPesqTabelasResultCodDescListener(OnPesqTabelasResultCodDescListener mListenerCodDesc){
         this.mListenerCodDesc = mListenerCodDesc;
    }


    /**
     * Not cancelable, so the dialog closes only through Cancel or a successful Select.
     */
    private void InitDialog(){
        final Dialog thisdialog = this;
        mDBName = MainMod.DB_EmpresaName;

        this.setTitle("Pesquisa de Registos");
        this.setCancelable(false);

        bigscr = Funcoes.IsBigDisplay((Activity)this.mctx);
        this.setContentView(R.layout.dlg_pesqtabelas_tab);
        TextView lblDescricao =  (TextView)thisdialog.findViewById(R.id.lblDescricao);
        lblDescricao.setText(mColDescCap);

        Funcoes.void_SizeDialog_Perc(this.mctx,this,.80f,1.0f);

        this.tvTitle = (TextView)findViewById(R.id.tvTitle);
        this.tvTitle.setText(this.mDialogTitle);

        // An empty record-ID field and sorting are set before columns are added. The table name,
        // compared case-insensitively, picks the column layout.
        this.lvwTabela = (ListViewManager)findViewById(R.id.lvwTabela);
        this.lvwTabela._setFieldForRecordID("");
        this.lvwTabela._setSorted(true);

        ListViewColumn col = new ListViewColumn("Codigo","Código",this.mColCodigoWidth,0,0,"",0);
        this.lvwTabela._addColumn(col);

        // Lots get fixed date and Descricao columns instead of mColDesc, matching the fixed column
        // list of the lot query below.
        if(this.mTableName.toLowerCase().equals("tablotes")){
            col = new ListViewColumn("DataFabrico","Dt. Fabrico",100,2,1,"",0,false,false);
            this.lvwTabela._addColumn(col);

            col = new ListViewColumn("DataValidade","Dt. Validade",100,2,1,"",0,false,false);
            this.lvwTabela._addColumn(col);

            col = new ListViewColumn("Descricao","Descrição",this.mColDescWidth,0,0,"",0,false,false);
            this.lvwTabela._addColumn(col);



        } else if(this.mTableName.toLowerCase().equals("transferenciasabertas")){
            this.lvwTabela._setFieldForRecordID("");
            col = new ListViewColumn(this.mColDesc,this.mColDescCap,this.mColDescWidth,0,0,"",0,false,true);
            this.lvwTabela._addColumn(col);

        } else if(this.mTableName.toLowerCase().equals("obras")){
            col = new ListViewColumn(this.mColDesc,this.mColDescCap,this.mColDescWidth,0,0,"",0,false,false);
            this.lvwTabela._addColumn(col);
            col = new ListViewColumn("DataFim","Dt. Fim",100,2,1,"",0,false,true);
            this.lvwTabela._addColumn(col);

        } else {
            col = new ListViewColumn(this.mColDesc,this.mColDescCap,this.mColDescWidth,0,0,"",0,false,true);
            this.lvwTabela._addColumn(col);
        }


        this.lvwTabela._setRowHeight(24);
        this.lvwTabela._setCabHeight(24);
        this.lvwTabela._setTextSize(16);
        this.lvwTabela._setPermanentSelector(true);
        // Runs after each _Load. The buttons were disabled when the search started and are
        // re-enabled here whether or not any rows came back.
        this.lvwTabela.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int RecordCount) {
                if(mPgDialog!=null){
                    mPgDialog.dismiss();
                }
                if (!mTodosOsLotes && mTableName.toLowerCase().equals("tablotes") && lvwTabela._getRecordCount() > 0) {
                    if(mControlaDataValidade_Fabrico == 2) {
                        // Hide lots expired for more months than the company allows
                        String hj = Funcoes.getCurrentDateAMD();
                        boolean bap = false;
                        // Walks from the last row to the first, so removing row i never shifts
                        // rows not yet visited.
                        for (int i = lvwTabela._getRecordCount() - 1; i >= 0; i--) {
                            int dif = Funcoes.int_DateDiff("m", lvwTabela._getStringColumnValue(i, "DataValidade"), hj);

                            // A row is removed only when the month difference between its
                            // DataValidade and today is positive and exceeds
                            // MainMod.EMP_InibirLotesMeses. For example, a difference of 5 with a
                            // limit of 3 removes the row, while a limit of 0 disables the check.
                            if (dif > 0 && MainMod.EMP_InibirLotesMeses > 0) {
                                if (dif > MainMod.EMP_InibirLotesMeses) {
                                    lvwTabela._clearRecords(i, i, false);
                                    bap = true;
                                }
                            }
                        }
                        // The adapter is refreshed once after all removals rather than once per
                        // row.
                        if (bap) {
                            lvwTabela._notifyAdapter();
                        }
                    }
                }
                butCancelar.setEnabled(true);
                butSeleccionar.setEnabled(true);
            }
        });



        this.txtPesqCodigo = (EditText)findViewById(R.id.txtPesqCodigo);
        this.txtPesqDescricao = (EditText)findViewById(R.id.txtPesqDescricao);

        this.butPesq = (Button)findViewById(R.id.butPesq);
        this.butPesq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)mctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // A trailing % makes both filters prefix matches, so typing AB searches AB%. Empty
                // fields still give "%", which keeps the LIKE clause but matches everything.
                String codigoPesq = txtPesqCodigo.getText().toString() + "%";
                String descricaoPesq = txtPesqDescricao.getText().toString() + "%";
                if(mTableName.toLowerCase().equals("fornecedores")) {
                    // With the company flag set to 1, the % is dropped and non-blank input goes
                    // through Funcoes.Zerar with 10, so the code is matched without a wildcard.
                    // Blank input becomes "" and the code filter is skipped entirely.
                    if (MainMod.EMP_ZerarFornece == 1) {
                        codigoPesq = txtPesqCodigo.getText().toString();
                        if (codigoPesq.trim().length() > 0) {
                            codigoPesq = Funcoes.Zerar(txtPesqCodigo.getText().toString().trim(), 10);
                        }
                    }
                } else if( mTableName.toLowerCase().equals("clientes")){
                    if(MainMod.EMP_ZerarClientes==1){
                        codigoPesq = txtPesqCodigo.getText().toString();
                        if (codigoPesq.trim().length() > 0) {
                            codigoPesq = Funcoes.Zerar(txtPesqCodigo.getText().toString().trim(), 10);
                        }
                    }
                }

                // For obras the match becomes a substring search: AB becomes %AB%.
                if(mTableName.toLowerCase().equals("obras")){
                    codigoPesq = "%" + codigoPesq;
                }

                String selectComando ="";
                // Parameter order must follow placeholder order: base query, then mWhereAdicPars,
                // then the code, then the description.
                ArrayList<String> WhereAll = new ArrayList<>();
                WhereAll.addAll(mWhereAdicPars);

                if(mTableName.toLowerCase().equals("tablotes")){
                    selectComando = "Select NumRegisto, Codigo, Descricao, DataFabrico, DataValidade from  " + mTableName + " Where ";
                    selectComando += " Produto=?";
                    // Inserted at index 0 because Produto=? comes before any mWhereAdic
                    // placeholder in the lot query.
                    WhereAll.add(0, mProdutoParaLote);
                } else if(mTableName.toLowerCase().equals("transferenciasabertas")){
                    // The always-true conditions that end these base queries let every later
                    // fragment start with " and".
                    selectComando ="Select distinct Agrupamento as Codigo, ObservaGeral as Descricao from TransferenciasAbertas  Where Agrupamento = Agrupamento ";
                } else  if(mTableName.toLowerCase().equals("utilizador")){
                    if(mSQL.trim().length()==0){
                        selectComando = "Select distinct NumRegisto, Codigo as Codigo, Login as  Descricao from Utilizador  Where NumRegisto = NumRegisto ";
                    } else {
                        selectComando = mSQL;
                    }
                } else  if(mTableName.toLowerCase().equals("obras")){
                    if(mSQL.trim().length()==0){
                        selectComando = "Select distinct Obras.Codigo, Obras.Descricao, Obras.DataFim from Obras Where Obras.NumRegisto > 0 ";
                    } else {
                        selectComando = mSQL;
                    }

                }else {
                    if("".equals(mSQL)){
                        selectComando = "Select NumRegisto, Codigo, " + mColDesc + " from  " + mTableName + " Where ";
                        selectComando += " Codigo = Codigo ";
                    }else{
                        selectComando = mSQL;
                    }

                }

                selectComando += mWhereAdic;

                if (codigoPesq.trim().length()>0){
                    if(!mTableName.toLowerCase().equals("transferenciasabertas")){
                        // Open transfers expose Agrupamento only as an alias, so the filter must
                        // use the real column name.
                        selectComando += " and Codigo Like ?";
                        WhereAll.add(codigoPesq);
                    } else {
                        selectComando += " and Agrupamento Like ?";
                        WhereAll.add(codigoPesq);
                    }
                }
                if (descricaoPesq.trim().length()>0){
                    selectComando += " and " + mColDesc + " Like ?";
                    WhereAll.add(descricaoPesq);
                }


                // The buttons stay disabled until the load-finished callback, so Select cannot
                // read a grid that is still loading.
                butCancelar.setEnabled(false);
                butSeleccionar.setEnabled(false);
                lvwTabela._setSQLStatement(selectComando);
                lvwTabela._setSQLWherePars(WhereAll.toArray(new String[WhereAll.size()]));
                lvwTabela._setDbName(mDBName);
                mPgDialog = new ProgressDialog(mctx);
                mPgDialog.setIndeterminate(true);
                mPgDialog.setCancelable(false);
                mPgDialog.setTitle("Aguarde por favor...");
                mPgDialog.setMessage("Carregando Registos");
                mPgDialog.show();
                lvwTabela._Load();
            }
        });

        this.butCancelar = (Button)findViewById(R.id.butCancelar);
        this.butCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel notifies only the code/description listener, then closes.
                if(mListenerCodDesc!=null){
                    mListenerCodDesc.OnPesqTabelas(false,null);
                }
                thisdialog.dismiss();
            }
        });
        this.butSeleccionar = (Button)findViewById(R.id.butSeleccionar);
        this.butSeleccionar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty grids and missing selections show a toast and leave the dialog open for
                // another try.
                if(lvwTabela._getRecordCount()==0){
                    Toast.makeText(mctx,"Não existem itens na grelha",Toast.LENGTH_SHORT).show();
                } else  if(lvwTabela._getSelectedRecordIndex()<0){
                    Toast.makeText(mctx,"Não selecionou nenhum item",Toast.LENGTH_SHORT).show();
                } else{
                    // The no-argument column read uses the current selected row, which the check
                    // above guarantees is valid.
                    String sel_codigo = lvwTabela._getStringColumnValue("Codigo");
                    if(mListener!=null){
                        mListener.OnPesqTabelas(true,sel_codigo);
                    }
                    if(mListenerCodDesc!=null){
                        CodDesc cd = new CodDesc();
                        cd.Codigo = sel_codigo;
                        cd.Descricao = lvwTabela._getStringColumnValue(mColDesc);
                        mListenerCodDesc.OnPesqTabelas(true,cd);
                    }
                    thisdialog.dismiss();
                }
            }
        });

    }
}
