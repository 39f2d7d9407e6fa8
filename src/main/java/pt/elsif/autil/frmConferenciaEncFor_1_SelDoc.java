/*
 * Lists supplier orders for checking, filtered by warehouse, supplier and order number, and opens
 * the next step for the one the user taps. Each search, reset or filter pick goes through
 * SetImportaTab, which refreshes the online tables only once dtUpdate is older than the validity
 * window and then calls DepoisGetTabelas. DepoisGetTabelas either starts LoadListView, which
 * queries orders on a background thread and flags those with unsent local documents, or opens a
 * lookup dialog whose result updates the filter state. The adapter reads the shared mRecs list, so
 * mRecs is replaced only on the UI thread and always before a new adapter is set.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class frmConferenciaEncFor_1_SelDoc extends Activity {

    /**
     * Registered in onResume and unregistered in onPause and onDestroy, so scans only arrive while
     * the screen is in front.
     */
    private ZebraScanner mZebraScanner;
    private Context mctx;
    private boolean bigscr = false;

    /**
     * Time of the last table refresh; SetImportaTab compares it with the current time to decide
     * whether to fetch again.
     */
    private GregorianCalendar dtUpdate;

    private Button butSelArmazem;
    private Button butSelFornecedor;
    private EditText txtNumEnc;

    private Button butPesquisar;
    private Button butResetFiltros;
    private Button butSelNumEnc;

    private ListView lvwTransfPendentes;

    private String mTextoArmazemDefault = "Clique para selecionar armazém";
    private String mTextoForneceDefault = "Clique para selecionar fornecedor";

    /**
     * Current warehouse and supplier filter codes; an empty or blank value means no filter on that
     * field.
     */
    private String mArmazem = "";
    private String mFornece = "";

    private ArrayList<String> mCodigosTeste = new ArrayList<String>();
    /**
     * Rows shown in the list; the item click handler and the adapter both index this list by
     * position, so it must match what the adapter shows.
     */
    private ArrayList<EncFor> mRecs = new ArrayList<EncFor>();
    private EncomendasPendentesAdapter mAdapter = null;

    /**
     * Builds the intent that opens this screen; the bundle is empty, so the screen starts with no
     * filters.
     */
    public static Intent GetBaseIntent(Context context){
        Intent Result = new Intent(context, frmConferenciaEncFor_1_SelDoc.class);

        Bundle array = new Bundle();

        Result.putExtras(array);
        return Result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Large displays get the tablet layout; both layouts must define the same view ids looked
        // up below.
        bigscr = Funcoes.IsBigDisplay(this);

        //Simula DataUpdate (fica a 15 minutos abaixo da data atual)
        dtUpdate = new GregorianCalendar();
        // Starts 15 minutes in the past, so the first SetImportaTab fetches tables only when
        // OL_SegundosValidade is at most 900 seconds; otherwise it uses the data already there.
        dtUpdate.add(GregorianCalendar.MINUTE, -15);


        if(bigscr) setContentView(R.layout.frmconferenciaencfor_1_seldoc_tab);
        else setContentView(R.layout.frmconferenciaencfor_1_seldoc);

        mctx = this;

        this.setTitle("Conferência Enc. a Fornecedores");

        butSelArmazem = (Button)findViewById(R.id.butSelArmazem);
        butSelFornecedor = (Button)findViewById(R.id.butSelFornecedor);
        butPesquisar = (Button)findViewById(R.id.butPesquisar);
        butResetFiltros = (Button)findViewById(R.id.butResetFiltros);
        butSelNumEnc = (Button)findViewById(R.id.butSelNumEnc);
        txtNumEnc = (EditText)findViewById(R.id.txtNumEnc);

        lvwTransfPendentes = (ListView)findViewById(R.id.lvwTransfPendentes);
        lvwTransfPendentes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                // The position from the list indexes mRecs directly, which holds because the
                // adapter shows mRecs in order.
                showConferenciaEncFor(mRecs.get(postion).NumEnc);
            }
        });

        butPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetImportaTab("");
            }
        });

        butResetFiltros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If test codes are queued, the first one is sent to the scanner as a simulated
                // scan and then removed, so each press uses the next code.
                if(mCodigosTeste.size()>0) {
                    mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
                    mCodigosTeste.remove(0);
                }

                // Clears all three filters, the buttons' texts and the stored codes, before
                // reloading the unfiltered list.
                butSelArmazem.setText(mTextoArmazemDefault);
                butSelFornecedor.setText(mTextoForneceDefault);
                txtNumEnc.setText("");

                mArmazem = "";
                mFornece = "";

                SetImportaTab("");
            }
        });

        butSelArmazem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetImportaTab("pesqarmazem");
            }
        });

        butSelFornecedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetImportaTab("pesqfornece");
            }
        });

        butSelNumEnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetImportaTab("pesqnumenc");
            }
        });

        //Leitor código Barras Zebra
        mZebraScanner = new ZebraScanner(this);
        mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
            @Override
            public void ScanReceived(String code, ArrayList<byte[]> bytes) {
                // A code starting with TRA ends with the not-found toast; any other code is
                // ignored.
                if (code.startsWith("TRA")) {

                    for (int i = 0; i < mRecs.size(); i++) {
                    }

                    Toast.makeText(mctx, "Documento não encontrado", Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        });
        // Loads the list when the screen opens, with the table refresh check applied first.
        SetImportaTab("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from a started activity moves dtUpdate back 15 minutes, the same as at
        // startup.
        dtUpdate = new GregorianCalendar();
        dtUpdate.add(GregorianCalendar.MINUTE, -15);

        // Only a return from the order check step reloads the list, so changes made there show up.
        if(requestCode == MainMod.FRMCONFERENCIAENCFOR_2_INS) {
            SetImportaTab("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner receiver is registered in onResume and unregistered in onPause
        // and onDestroy.
        mZebraScanner.UnregisterReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mZebraScanner.RegisterReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mZebraScanner.UnregisterReceiver();
    }


    private void showConferenciaEncFor(String pNumEnc) {
        // The request code lets onActivityResult recognise the return from this step.
        Intent mIntent = frmConferenciaEncFor_2_Ins.GetBaseIntent(mctx, pNumEnc);
        startActivityForResult(mIntent, MainMod.FRMCONFERENCIAENCFOR_2_INS);
    }

    //---------------------------------------------------------------------
    private void SetImportaTab(final String opcao){
        //Só importa de novo se a validade desde dtUpdate expirou
            GregorianCalendar pAgora = new GregorianCalendar();
            // While the last refresh is still within OL_SegundosValidade, the download is skipped
            // and the next step runs as if it had succeeded. For example, with a 300 second window
            // and a refresh 120 seconds ago, nothing is fetched.
            if (Funcoes.int_DateDiff("s", dtUpdate, pAgora) < MainMod.OL_SegundosValidade) {
                DepoisGetTabelas(true, "", opcao);
                return;
            }

            OL_GetTabelasLista getTabelas = new OL_GetTabelasLista(mctx, "conferenciaencfor_1");

            getTabelas.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
                @Override
                public void onFinished(boolean ok, String errMsg) {

                    //Simula DataUpdate
                    dtUpdate = new GregorianCalendar();
                    // On failure the stamp is moved back by the full window, so the difference is
                    // already at least OL_SegundosValidade and the next call downloads again
                    // instead of waiting.
                    if(!ok) dtUpdate.add(GregorianCalendar.SECOND, MainMod.OL_SegundosValidade * -1);

                    // The option is passed through so the same follow-up runs whether or not a
                    // download happened.
                    DepoisGetTabelas(ok, errMsg, opcao);
                }
            });
            getTabelas.doWork();
    }

    /**
     * Runs after the table check with the option chosen by the caller: an empty option reloads the
     * list, and the three search options open a lookup dialog.
     */
    private void DepoisGetTabelas(boolean ok, String errMsg, final String opcao){
        // A failed download shows the error and stops, so neither the list nor a dialog is opened.
        if(!ok) { new Alert(mctx).ShowInfoAlert("Falha ao importar os dados", errMsg, "Ok"); return; }

        Dlg_PesqTabelas pesqTab = null;

        if(opcao.trim().length()==0) {
            LoadListView loadListView = new LoadListView();
            loadListView.execute();
            return;
        }
        else if(opcao.toLowerCase().equals("pesqarmazem")) {
            pesqTab = new  Dlg_PesqTabelas(mctx, "Pesquisa de Armazéns", "Armazens", "");
            // Limits the lookup to warehouses whose code appears inside MainMod.ListaArmazens,
            // matching the warehouse rule used for the order list.
            pesqTab.setWhereAdic(" and instr(?, Armazens.Codigo) > 0 ");

            ArrayList<String> pPars = new ArrayList<String>();
            pPars.add(MainMod.ListaArmazens);
            pesqTab.setWhereAdicPars(pPars);
        }
        else if(opcao.toLowerCase().equals("pesqfornece")) pesqTab = new  Dlg_PesqTabelas(mctx, "Pesquisa de Fornecedores", "Fornecedores", "");
        else if(opcao.toLowerCase().equals("pesqnumenc")) {
            pesqTab = new  Dlg_PesqTabelas(mctx, "Pesquisa de Encomendas", "ForMovEnc", "");
            // Aliases NumEnc as Codigo beside Descricao, so order numbers come back in the same
            // code and description pair as the other lookups, skipping rows with an empty number.
            pesqTab.setSQL("Select ForMovEnc.NumEnc as Codigo, ForMovEnc.Descricao from ForMovEnc Where ForMovEnc.NumEnc <>'' ");
            // A chosen supplier narrows the order lookup to that supplier's orders; with none
            // chosen, every order is offered.
            if(mFornece.trim().length()>0){
                pesqTab.setWhereAdic(" and ForMovEnc.CodFornece=?");

                ArrayList<String> pPars = new ArrayList<String>();
                pPars.add(mFornece);
                pesqTab.setWhereAdicPars(pPars);
            }
        }

        // All three lookups read from the online transfer database, the same one LoadListView
        // queries.
        pesqTab.setDBName(MainMod.DB_Online_Transf);
        pesqTab.setOnPesqTabelasResultCodDescListener(new Dlg_PesqTabelas.OnPesqTabelasResultCodDescListener() {
            @Override
            public void OnPesqTabelas(Boolean ok, CodDesc codDesc) {
                if(opcao.equals("pesqarmazem")) {
                    // Only a confirmed choice stores the code. Cancelling resets the button text
                    // and clears mArmazem.
                    if (ok) { mArmazem = codDesc.Codigo; butSelArmazem.setText(codDesc.Codigo + " - " + codDesc.Descricao); }
                    else { mArmazem = ""; butSelArmazem.setText(mTextoArmazemDefault); }
                }
                else if(opcao.equals("pesqfornece")) {
                    // Cancelling resets the button text and clears mFornece, so later searches
                    // no longer filter on it.
                    if (ok) { mFornece = codDesc.Codigo; butSelFornecedor.setText(codDesc.Codigo + " - " + codDesc.Descricao); }
                    else { mFornece = ""; butSelFornecedor.setText(mTextoForneceDefault); }
                }
                else if(opcao.equals("pesqnumenc")) {
                    // The chosen order number only fills the text box; it applies as a filter on
                    // the next search.
                    if (ok) { txtNumEnc.setText(codDesc.Codigo); }
                    else txtNumEnc.setText("");
                }

            }
        });

        pesqTab.show();
    }

    //--------------------------------------------------------------------------
    private class LoadListView extends AsyncTask<Void,Void,Void> {
        String mNumEnc = "";
        ArrayList<EncFor> mLista = new ArrayList<EncFor>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread before the background work starts, so doInBackground never
            // reads the EditText.
            mNumEnc = txtNumEnc.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The rows are read into mLista, which onPostExecute hands to mRecs on the UI thread
            // before making the new adapter.
            ArrayList<String> pfiltros = new ArrayList<String>();
            StringBuilder sql = new StringBuilder();

            sql.append("Select ForMovEnc.CodFornece as Fornece, ForMovEnc.Descricao as ForneceDesc, ForMovEnc.DataPedido, ForMovEnc.Situacao, ForMovEnc.NumEnc, ForMovEnc.Serie, ForMovEnc.Armazem, Armazens.Descricao as ArmazemDesc from ForMovEnc Inner Join Armazens on Armazens.Codigo = ForMovEnc.Armazem ");
            // Gives the Where clause a first condition, so each filter below can start with "
            // and".
            sql.append(" Where ForMovEnc.NumEnc = FormovEnc.NumEnc ");

            //Armazéns do operador
            sql.append(" and instr(?, ForMovEnc.Armazem) > 0 ");
            // Keeps only orders whose warehouse code appears as a substring of
            // MainMod.ListaArmazens.
            pfiltros.add(MainMod.ListaArmazens);

            //Usuário marcou um armazém
            if(mArmazem.trim().length()>0) {
                sql.append(" and ForMovEnc.Armazem=?");
                pfiltros.add(mArmazem);
            }

            //Usuário marcou um fornecedor
            if(mFornece.trim().length()>0) {
                sql.append(" and ForMovEnc.CodFornece=?");
                pfiltros.add(mFornece);
            }

            //Usuário marcou um NumEnc
            if(mNumEnc.length()>0) {
                sql.append(" and ForMovEnc.NumEnc Like ?");
                // Wrapped in % signs, so a partial number matches anywhere; typing 123 matches an
                // order numbered 41230.
                pfiltros.add("%" + mNumEnc + "%");
            }

            // Sorted by order date, so the list shows orders in DataPedido order.
            sql.append(" Order By ForMovEnc.DataPedido ");

            DB_Transf dbTransf = new DB_Transf(mctx, MainMod.DB_Online_Transf);

            try{
                dbTransf.open();

                // A failure is only logged, and mLista keeps whatever rows were read before it,
                // possibly none.
                Cursor cursor = dbTransf.Database().rawQuery(sql.toString(), pfiltros.toArray(new String[pfiltros.size()]));

                while(cursor.moveToNext()){
                    EncFor recItem = new EncFor();

                    recItem.Fornece = cursor.getString(cursor.getColumnIndex("Fornece"));
                    recItem.ForneceDesc = cursor.getString(cursor.getColumnIndex("ForneceDesc"));

                    recItem.DataPedido = cursor.getString(cursor.getColumnIndex("DataPedido"));
                    recItem.NumEnc = cursor.getString(cursor.getColumnIndex("NumEnc"));
                    recItem.Serie = cursor.getString(cursor.getColumnIndex("Serie"));
                    recItem.Armazem = cursor.getString(cursor.getColumnIndex("Armazem"));
                    recItem.ArmazemDesc = cursor.getString(cursor.getColumnIndex("ArmazemDesc"));
                    recItem.Situacao = cursor.getString(cursor.getColumnIndex("Situacao"));

                    mLista.add(recItem);
                }

                cursor.close();
            }
            catch (Exception ex){
                Log.e("ConfEncFor1", ex.getMessage(), ex);
            }
            finally{
                // Closes the database even when the query failed, if it is still open.
                if(dbTransf.Database().isOpen()) dbTransf.Database().close();
            }

            //Verifica Enc a Fornecedores com DF Pendente
            DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

            try{
                dbEmpresa.open();

                // Finds orders that still have local supplier documents not yet sent; IfNull
                // counts a null Enviado as unsent.
                Cursor cursor = dbEmpresa.Database().rawQuery("Select distinct NumEnc from DocFor Where IfNull(Enviado,0)=0 and NumEnc <> ''", null);

                while(cursor.moveToNext()){

                    String pNumEnc = cursor.getString(cursor.getColumnIndex("NumEnc"));

                    for(EncFor encItem: mLista){
                        // Marks only the first list entry with that order number and then stops
                        // searching for this one.
                        if(encItem.NumEnc.equals(pNumEnc)) { encItem.RecsLocais=true; break; }
                    }
                }

                cursor.close();
            }
            catch (Exception ex){
                Log.e("ConfEncFor1", ex.getMessage(), ex);
            }
            finally{
                // The flags already set in mLista are kept even if this second query fails part
                // way.
                if(dbEmpresa.Database().isOpen()) dbEmpresa.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Swapping the list and setting a new adapter here on the UI thread replaces the rows
            // shown.
            mRecs = mLista;
            if(mAdapter != null) { mAdapter = null; }
            mAdapter = new EncomendasPendentesAdapter();
            lvwTransfPendentes.setAdapter(mAdapter);
        }
    }

    /**
     * Shows mRecs, reading the field on every call, so it follows whatever list LoadListView last
     * put in place.
     */
    public class EncomendasPendentesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRecs.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, matching the position used by the item click
            // handler.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EncFor rec = mRecs.get(i);

            if(view == null){
                LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.frmconferenciaencfor_1_seldoclv_row, null);
                TextView tvNovo = (TextView)view.findViewById(R.id.tvNumEnc);
                // Stores the row's default number colour in the tag when it is inflated, so a
                // recycled row that was painted red can be set back.
                tvNovo.setTag(tvNovo.getTextColors());
            }

            TextView tvFornece = (TextView)view.findViewById(R.id.tvFornece);
            tvFornece.setText(rec.Fornece + " - " + rec.ForneceDesc);

            TextView tvDataPedido = (TextView)view.findViewById(R.id.tvDataPedido);
            tvDataPedido.setText(Funcoes.gData(rec.DataPedido));

            TextView tvNumEnc = (TextView)view.findViewById(R.id.tvNumEnc);
            // Orders with unsent local documents show their number in red; the others get the
            // saved default colour back.
            if(rec.RecsLocais) tvNumEnc.setTextColor(mctx.getResources().getColor(R.color.red));
            else tvNumEnc.setTextColor((ColorStateList)tvNumEnc.getTag());
            // Appends the series only when it is not blank; order 100 with series A shows as
            // 100/A, and with a blank series as 100.
            tvNumEnc.setText(rec.NumEnc + (rec.Serie.trim().length()>0 ? "/" + rec.Serie : ""));

            TextView tvArmazem = (TextView)view.findViewById(R.id.tvArmazem);
            tvArmazem.setText(rec.Armazem + " - " + rec.ArmazemDesc);

            // Sets the row view's id to its position, changing it whenever the view is reused for
            // another row.
            view.setId(i);

            return view;
        }
    }

    /**
     * One order row as read by LoadListView; the string fields come straight from the query
     * columns of the same names.
     */
    public class EncFor{
        public String Fornece;
        public String ForneceDesc;
        public String DataPedido;
        public String NumEnc;
        public String Serie;
        public String Armazem;
        public String ArmazemDesc;
        public String Situacao;
        /**
         * Set only by the DocFor check in LoadListView and read by the adapter to colour the order
         * number.
         */
        public boolean RecsLocais = false; //Tem DFs locais ainda não enviados
    }

}
