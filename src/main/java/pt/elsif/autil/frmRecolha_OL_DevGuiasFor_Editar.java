/*
 * Shows the lines of a supplier return document for one movement type and supplier, with both of
 * those fixed on screen, and lets the user edit, continue or delete lines. On start a SOAP call
 * fetches the document as Base64 data and writes it over the local transfer database file.
 * LoadLinhas then reads that file's Linhas table and binds the rows to the ListView through
 * LinhaProdutoAdapter. Edit and continue open frmRecolha_OL_DevGuiasFor1_Ins and refetch when it
 * returns. Delete calls a second SOAP method and then refetches. The tasks share m_tabela,
 * m_lastLinhaProdutoSelected and lastErrorMsg, and the screen closes once a load yields no lines.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolha_OL_DevGuiasFor_Editar extends AppBaseActivity {

    Button butFornece;
    Esel eselTipoMov;

    /**
     * Set once in onCreate: 0 on big displays, R.layout.eselcustomitem_15 otherwise, and passed to
     * eselTipoMov.SetLista as the item layout.
     */
    private int esel_item_layout;
    String m_listaTipoMov = "";

    /**
     * These ids are compared against MenuItem.getItemId() in onContextItemSelected, and the same
     * numbers are reused as the menu order values in CriaMenuContexto.
     */
    private static int mnuEditar = 10;
    private static int mnuEliminar = 20;
    private static int mnuContinuarAdicionar = 30;

    /**
     * Chosen once from Funcoes.IsBigDisplay, this picks both the activity layout in onCreate and
     * the row layout in LinhaProdutoAdapter.getView.
     */
    boolean bigscr;
    Utilizador m_utilizador;
    String m_Tipo = "";
    RegistoTabela_OL m_Fornece;
    String m_vendedor;


    /**
     * Each LoadLinhas run replaces this list as a whole, and list positions from clicks index into
     * it, so it must be the same list the current adapter holds.
     */
    ArrayList<LinhaProduto> m_tabela;
    ListView m_listview;
    private LinhaProdutoAdapter m_adapter;
    /**
     * Set on a short tap and again when a context menu opens, then read by every menu handler. It
     * stays null until some row has been touched.
     */
    LinhaProduto m_lastLinhaProdutoSelected;


    Context m_ctx;
    /**
     * Shared by both SOAP tasks: cleared at the start of each doInBackground, written on the
     * worker thread and read in onPostExecute to build the error alert.
     */
    String lastErrorMsg = "";

    /**
     * Packs the start arguments under the keys that onCreate reads back, so the key strings must
     * match on both sides. ListaTipoMov is put with putSerializable, but because a String is
     * Serializable, getString reads it back unchanged.
     */
    public static Intent GetBaseIntent(Context a_ctx, Utilizador _utilizador, String _vendedor, String _tipo, RegistoTabela_OL _fornece, String _listaTipoMov) {

        Intent intent = new Intent(a_ctx, frmRecolha_OL_DevGuiasFor_Editar.class);
        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("Utilizador", _utilizador);
        dataBundle.putString("Vendedor", _vendedor);
        dataBundle.putString("Tipo", _tipo);
        dataBundle.putSerializable("Fornece", _fornece);
        dataBundle.putSerializable("ListaTipoMov", _listaTipoMov);

        intent.putExtras(dataBundle);
        return intent;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerBaseActivityReceiver in onCreate, so the receiver lives exactly as
        // long as this activity.
        unRegisterBaseActivityReceiver();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Kept so that listeners, inner tasks and the adapter have a Context to build dialogs,
        // alerts and the database helper.
        m_ctx = this;
        registerBaseActivityReceiver();


        // Expects the intent built by GetBaseIntent. The extras bundle and the supplier record are
        // used without null checks.
        Bundle b = getIntent().getExtras();
        m_utilizador = (Utilizador) b.getSerializable("Utilizador");
        m_vendedor = b.getString("Vendedor");
        m_Tipo = b.getString("Tipo");
        m_Fornece = (RegistoTabela_OL) b.getSerializable("Fornece");
        m_listaTipoMov = b.getString("ListaTipoMov");


        this.setTitle("Editar Dev. Guia Remessa");

        // Big displays get the tablet layout with no custom Esel item layout, and other displays
        // get the phone layout with eselcustomitem_15.
        bigscr = Funcoes.IsBigDisplay(this);
        if (bigscr == true) {
            esel_item_layout = 0;
            this.setContentView(R.layout.frmrecolha_ol_devguiasfor_editar_tab);
        } else {
            esel_item_layout = R.layout.eselcustomitem_15;
            this.setContentView(R.layout.frmrecolha_ol_devguiasfor_editar);
        }

        butFornece = (Button) findViewById(R.id.butFornece);
        // The supplier record travels in the button tag. The menu handlers read it from there and
        // onActivityResult may replace it, and the button is disabled so the supplier can't be
        // changed here.
        butFornece.setTag(m_Fornece);
        butFornece.setText(m_Fornece.Codigo + " - " + m_Fornece.Descricao);
        butFornece.setEnabled(false);


        eselTipoMov = (Esel) findViewById(R.id.eselTipoMov);
        // Fills the selector from the separator-delimited list, selects the entry whose key is
        // m_Tipo and locks it. GetChave later returns that key to the edit form.
        eselTipoMov.SetLista(m_listaTipoMov,
                MainMod.Esel_SepField, MainMod.Esel_SepReg, esel_item_layout);
        eselTipoMov.SetChave(m_Tipo);
        eselTipoMov.setEnabled(false);


        m_listview = (ListView) findViewById(R.id.lvwDocumentos);

        // The column headers take their captions from the configured names in MainMod, so rows
        // line up under whatever labels the installation uses.
        TextView txtcabEstacao = (TextView) findViewById(R.id.cabEstacao);
        txtcabEstacao.setText(MainMod.EMP_NomeEstacao);
        TextView txtcabSexo = (TextView) findViewById(R.id.cabSexo);
        txtcabSexo.setText(MainMod.EMP_NomeSexo);
        TextView txtcabReferencia = (TextView) findViewById(R.id.cabReferencia);
        txtcabReferencia.setText(MainMod.EMP_NomeReferencia);
        TextView txtcabModelo = (TextView) findViewById(R.id.cabModelo);
        txtcabModelo.setText(MainMod.EMP_NomeModelo);
        TextView txtcabCor = (TextView) findViewById(R.id.cabCor);
        txtcabCor.setText(MainMod.EMP_NomeCor);
        TextView txtcabTamanho = (TextView) findViewById(R.id.cabTamanho);
        txtcabTamanho.setText(MainMod.EMP_NomeTamanho);
        TextView txtcabComprimento = (TextView) findViewById(R.id.cabComprimento);
        txtcabComprimento.setText(MainMod.EMP_NomeComprimento);


        // A short tap only records the selected line and opens nothing.
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                m_lastLinhaProdutoSelected = m_tabela.get(position);
            }
        });


        //context menu
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            // A long press records the pressed row from the menu info position, builds the menu
            // entries and shows them in a ContextMenuDialog. The chosen item is routed back to
            // onContextItemSelected as if it came from the normal context menu.
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Will return the index in the listview of the selected item.
                int selectedItemIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                m_lastLinhaProdutoSelected = m_tabela.get(selectedItemIndex);
                ContextMenu contextMenu = CriaMenuContexto(menu, v, menuInfo);
                ContextMenuDialog contextMenuDialog = new ContextMenuDialog(m_ctx, "Opções diversas");
                contextMenuDialog.setonMenuListener(new ContextMenuDialog.onMenuSel() {
                    public void onMenu(MenuItem item) {
                        onContextItemSelected(item);
                    }
                });
                contextMenuDialog.PrepareDialog(contextMenu);
            }
        });


        // Starts the first fetch. Its onPostExecute starts LoadLinhas, which fills the list.
        GetData_OL_DevGuiaFor_Editar GetData_OL_DevGuiaFor_Editar = new GetData_OL_DevGuiaFor_Editar();
        GetData_OL_DevGuiaFor_Editar.execute();

        super.onCreate(savedInstanceState);
    }


    /**
     * The third argument of add is the display order, so the menu shows Editar (10), Eliminar (20)
     * and then Continuar (30), even though Continuar is added first.
     */
    private ContextMenu CriaMenuContexto(ContextMenu a_menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        a_menu.setHeaderTitle("Opções diversas");
        a_menu.add(0, mnuContinuarAdicionar, 30, "Continuar Documento");

        a_menu.add(0, mnuEditar, 10, "Editar Registo");
        a_menu.add(0, mnuEliminar, 20, "Eliminar Registo");

        return a_menu;
    }


    /**
     * A result from the search screen with RESULT_OK and a bundle replaces the supplier shown on
     * the button. Any return from the line form, whatever its result code, refetches the whole
     * document so the list shows the server's current lines.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MainMod.FRMPESQUISA_OL) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        RegistoTabela_OL fornece = (RegistoTabela_OL)b.getSerializable("RegistoSel");
                        butFornece.setTag(fornece);
                        butFornece.setText(fornece.Codigo + " - " + fornece.Descricao);
                    }
                }
            }
        }


        if (requestCode == MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins) {
            GetData_OL_DevGuiaFor_Editar GetData_OL_DevGuiaFor_Editar = new GetData_OL_DevGuiaFor_Editar();
            GetData_OL_DevGuiaFor_Editar.execute();
        }


        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Edit opens the line form in mode "A" with the selected line, while continue opens it in mode
     * "N" with no line. Both pass the selected line's Vendedor, the current movement-type key and
     * the supplier from the button tag.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == mnuEditar) {

            RegistoTabela_OL _fornece = (RegistoTabela_OL) butFornece.getTag();
            startActivityForResult(frmRecolha_OL_DevGuiasFor1_Ins.GetBaseIntent(m_ctx, "A", 
            		m_lastLinhaProdutoSelected, m_utilizador, 
            		m_lastLinhaProdutoSelected.Vendedor, eselTipoMov.GetChave(), _fornece),
                    MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins);

        } else if (item.getItemId() == mnuContinuarAdicionar) {
            RegistoTabela_OL _fornece = (RegistoTabela_OL) butFornece.getTag();
            startActivityForResult(frmRecolha_OL_DevGuiasFor1_Ins.GetBaseIntent(m_ctx, "N", 
            					   null, m_utilizador, 
            					   m_lastLinhaProdutoSelected.Vendedor, eselTipoMov.GetChave(), _fornece),
                    MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins);
        } else if (item.getItemId() == mnuEliminar) {

            Alert alert = new Alert(m_ctx);
            alert.Show2ButtonAlert("ELIMINAR DOCUMENTO",
                    "Confirma a eliminação do produto selecionado?", "Sim", "Não");
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                public void RetAlert(Context sender, int alertSel, String alertID, String alertNameBtSel, String alertTxtBtSel) {
                    // Only alertSel 1 starts the delete task; any other choice leaves the line in
                    // place.
                    if (alertSel == 1) {
                        AUtil_OL_DevGuiasFor_DelLin AUtil_OL_DevGuiasFor_DelLin = new AUtil_OL_DevGuiasFor_DelLin();
						AUtil_OL_DevGuiasFor_DelLin.execute(m_lastLinhaProdutoSelected);
                    }
                }
            });

        }
        // The parent's result is returned for every item, handled or not.
        return super.onContextItemSelected(item);
    }


    /**
     * Shows a progress dialog and calls AUtil_OL_DevGuiasFor_Editar on the service. It writes the
     * decoded reply over the local transfer database, then hands over to LoadLinhas on success or
     * shows an error and closes on failure.
     */
    private class GetData_OL_DevGuiaFor_Editar extends AsyncTask<Void, Void, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DevGuiasFor_Editar.this);

        // can use UI thread here

        protected void onPreExecute() {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();

            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected Boolean doInBackground(final Void... params) {

            lastErrorMsg = "";

            boolean retornoFunction = false;

            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "AUtil_OL_DevGuiasFor_Editar";
            final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_DevGuiasFor_Editar";
            final String URL = MainMod.WS_AUtilService_ServerAddress;


            // The request carries the SQL connection settings from MainMod plus the movement type,
            // supplier code and user name. The ksoap2 property names must match the service's
            // parameter names.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo _sqlServer = new PropertyInfo();
            _sqlServer.setName("sqlServer");
            _sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
            request.addProperty(_sqlServer);
            PropertyInfo _dbName = new PropertyInfo();
            _dbName.setName("dbName");
            _dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
            request.addProperty(_dbName);
            PropertyInfo _uid = new PropertyInfo();
            _uid.setName("uid");
            _uid.setValue(MainMod.WS_AUtilService_SQLLogin);
            request.addProperty(_uid);
            PropertyInfo _pwd = new PropertyInfo();
            _pwd.setName("pwd");
            _pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
            request.addProperty(_pwd);
            PropertyInfo _tipo = new PropertyInfo();
            _tipo.setName("tipo");
            _tipo.setValue(m_Tipo);
            request.addProperty(_tipo);
            PropertyInfo _fornece = new PropertyInfo();
            _fornece.setName("fornece");
            _fornece.setValue(m_Fornece.Codigo);
            request.addProperty(_fornece);
            PropertyInfo _utilizador = new PropertyInfo();
            _utilizador.setName("utilizador");
            _utilizador.setValue(m_utilizador.Utilizador);
            request.addProperty(_utilizador);

            // Turns off HTTP keep-alive for the whole process, so each call opens a new connection
            // instead of reusing a pooled one.
            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag makes ksoap2 encode the envelope in the form .NET SOAP services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // The timeout is 600 * 1000 = 600000 ms, which is ten minutes, for a reply that may
            // carry a whole database file.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600 * 1000);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);

                String resultstring = envelope.getResponse().toString();
                // A reply beginning with "exp_", in any letter case, is the server's error text
                // and is kept whole in lastErrorMsg. Any other reply is taken as the Base64
                // database.
                if (resultstring.toLowerCase().startsWith("exp_")) {
                    lastErrorMsg = resultstring;
                    retornoFunction = false;
                } else {

                    byte[] transformed_data = null;
                    transformed_data = Base64.decode(resultstring);

                    try {
                        // write the received data over the local online database
                        File f = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf);
                        FileOutputStream fos = new FileOutputStream(f);
                        try {
                            fos.write(transformed_data);
                        } finally {
                            // Closing in finally releases the file even when the write throws. The
                            // outer catch then reports that exception's message.
                            fos.close();
                        }
                        retornoFunction = true;
                    } catch (Exception e) {
                        lastErrorMsg = e.getMessage();
                        retornoFunction = false;
                    }
                }
            } catch (ConnectException e) {
                // A refused connection gets a fixed hint about server settings. Every other
                // exception passes its own message to the alert.
                lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                retornoFunction = false;
            } catch (Exception e) {
                lastErrorMsg = e.getMessage();
                retornoFunction = false;
            }
            return retornoFunction;
        }

        // can use UI thread here 
        protected void onPostExecute(final Boolean success) {
            // On success LoadLinhas is started before the dialog is dismissed. On failure the user
            // hears the fail sound and sees the error, and closing the alert finishes the
            // activity.
            if (success == true) {
                LoadLinhas LoadLinhas = new LoadLinhas();
                LoadLinhas.execute();
                this.dialog.dismiss();
            } else {
                this.dialog.dismiss();
                VibraSounds.Play_Fail(m_ctx);
                Alert alert = new Alert(m_ctx);
                alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!" + "\n" +
                        MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    public void RetAlert(Context sender, int alertSel, String alertID, String alertNameBtSel, String alertTxtBtSel) {
                        finish();
                    }
                });
            }

            super.onPostExecute(success);
        }
    }


    /**
     * Deletes one line on the server through AUtil_OL_DevGuiasFor_DelLin, then refetches the
     * document. On failure it shows the same error flow as the fetch.
     */
    private class AUtil_OL_DevGuiasFor_DelLin extends AsyncTask<LinhaProduto, Void, Boolean> {

        private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DevGuiasFor_Editar.this);


        // can use UI thread here

        protected void onPreExecute() {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();

            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected Boolean doInBackground(final LinhaProduto... params) {

            lastErrorMsg = "";

            boolean retornoFunction = false;

            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "AUtil_OL_DevGuiasFor_DelLin";
            final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_DevGuiasFor_DelLin";

            final String URL = MainMod.WS_AUtilService_ServerAddress;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo _pp = new PropertyInfo();
            _pp.setName("pp");
            // The "pp" parameter is sent with a fixed integer value on every call.
            _pp.setValue(451263);
            request.addProperty(_pp);

            PropertyInfo _server = new PropertyInfo();
            _server.setName("sqlServer");
            _server.setValue(MainMod.WS_AUtilService_SQLServer);
            request.addProperty(_server);

            PropertyInfo _database = new PropertyInfo();
            _database.setName("dbName");
            _database.setValue(MainMod.WS_AUtilService_SQLDataBase);
            request.addProperty(_database);

            PropertyInfo _user = new PropertyInfo();
            _user.setName("uid");
            _user.setValue(MainMod.WS_AUtilService_SQLLogin);
            request.addProperty(_user);

            PropertyInfo _pass = new PropertyInfo();
            _pass.setName("pwd");
            _pass.setValue(MainMod.WS_AUtilService_SQLPassword);
            request.addProperty(_pass);

            // The sl, ul and pl parameters carry the licence server's address and login, sent in
            // addition to the main connection settings.
            PropertyInfo _serverLIC = new PropertyInfo();
            _serverLIC.setName("sl");
            _serverLIC.setValue(MainMod.WS_AUtilService_SQLServerLIC);
            request.addProperty(_serverLIC);
            PropertyInfo _userLIC = new PropertyInfo();
            _userLIC.setName("ul");
            _userLIC.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
            request.addProperty(_userLIC);
            PropertyInfo _passLIC = new PropertyInfo();
            _passLIC.setName("pl");
            _passLIC.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
            request.addProperty(_passLIC);

            PropertyInfo _user_utilizador = new PropertyInfo();
            _user_utilizador.setName("utilizador");
            _user_utilizador.setValue(m_utilizador.Utilizador);
            request.addProperty(_user_utilizador);

            PropertyInfo _user_identifica = new PropertyInfo();
            _user_identifica.setName("identifica");
            // Only the first argument to execute is used, and its Identifica value names the line
            // to delete.
            _user_identifica.setValue(params[0].Identifica);
            request.addProperty(_user_identifica);


            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600 * 1000);

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);

                String resultstring = envelope.getResponse().toString();
                // This reply carries no data, so any reply without the "exp_" prefix counts as a
                // successful delete.
                if (resultstring.toLowerCase().startsWith("exp_")) {
                    lastErrorMsg = resultstring;
                    retornoFunction = false;
                } else {
                    retornoFunction = true;
                }
            } catch (ConnectException e) {
                lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                retornoFunction = false;
            } catch (Exception e) {
                lastErrorMsg = e.getMessage();
                retornoFunction = false;
            }
            return retornoFunction;
        }


        // can use UI thread here 
        protected void onPostExecute(final Boolean success) {

            // After a delete the whole document is fetched again rather than removing the row
            // locally, so the list matches the server.
            if (success) {

            	GetData_OL_DevGuiaFor_Editar GetData_OL_DevGuiaFor_Editar = new GetData_OL_DevGuiaFor_Editar();
                GetData_OL_DevGuiaFor_Editar.execute();
                this.dialog.dismiss();

            } else {
                this.dialog.dismiss();
                VibraSounds.Play_Fail(m_ctx);
                Alert alert = new Alert(m_ctx);
                alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!" + "\n" +
                        MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    public void RetAlert(Context sender, int alertSel, String alertID, String alertNameBtSel, String alertTxtBtSel) {
                        finish();
                    }
                });
            }
            super.onPostExecute(success);
        }
    }


    /**
     * This reads the local Linhas table off the UI thread, then puts the lines in m_tabela and
     * binds them to the list on the UI thread.
     */
    private class LoadLinhas extends AsyncTask<String, Void, String> {
        /**
         * Filled on the worker thread and published to m_tabela only in onPostExecute. The UI
         * thread therefore never binds a half-built list.
         */
        private ArrayList<LinhaProduto> tabela;

        // can use UI thread here

        protected void onPreExecute() {
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... args) {

            String resultstring = "";
            // The returned string is always empty, and only the side effect of filling tabela
            // matters.
            LoadTabela();

            return resultstring;
        }


        // can use UI thread here
        protected void onPostExecute(final String resultstring) {

            super.onPostExecute(resultstring);


            // The list built by LoadTabela replaces m_tabela here on the UI thread, and a new
            // adapter is bound to it.
            m_tabela = tabela;
            // A new adapter is built over the new list each time, and the ListView height is then
            // recomputed from its children.
            m_adapter = new LinhaProdutoAdapter(m_ctx, m_tabela);
            m_listview.setAdapter(m_adapter);
            MainMod.setListViewHeightBasedOnChildren(m_listview);

            // With no lines the screen closes. For example, deleting the last line refetches zero
            // rows and the activity finishes, and a failed database read leaves tabela empty with
            // the same result.
            if (m_tabela.size() == 0) {
                finish();
            }
        }// on post


        /**
         * Opens the transfer database named DB_Online_Transf and reads every Linhas row in
         * NumRegisto order, mapping each column by name into a LinhaProduto. The cursor and
         * database are closed in finally, and any exception is printed and swallowed, leaving
         * tabela with the rows read so far.
         */
        private void LoadTabela() {

            try {
                tabela = new ArrayList<LinhaProduto>();
                DB_Transf transf = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
                transf.open();
                Cursor cursor = null;
                try {
                cursor = transf.Database().rawQuery("Select * from Linhas  " +
                        " order by NumRegisto ", null);
                // moveToFirst and the do/while run only when the cursor has at least one row, so
                // an empty table leaves tabela empty.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        LinhaProduto item = new LinhaProduto();

                        item.Identifica = cursor.getString(cursor.getColumnIndex("Identifica"));
                        item.Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
                        item.Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
                        item.Armazem = cursor.getString(cursor.getColumnIndex("Armazem"));
                        item.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
                        item.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
                        item.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
                        item.Sexo = cursor.getString(cursor.getColumnIndex("Sexo"));
                        item.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
                        item.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
                        item.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
                        item.Tamanho = cursor.getString(cursor.getColumnIndex("Tamanho"));
                        item.Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
                        item.Fornecedor = cursor.getString(cursor.getColumnIndex("Fornecedor"));
                        item.UnidadeVenda = cursor.getString(cursor.getColumnIndex("UnidadeVenda"));
                        item.Observacoes = cursor.getString(cursor.getColumnIndex("Observacoes"));
                        item.Vendedor = cursor.getString(cursor.getColumnIndex("Vendedor"));
                        item.NumRegistoMP = cursor.getInt(cursor.getColumnIndex("NumRegistoMP"));
                        item.SAFT_SerialNumber = cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber"));
                        item.Quantidade = cursor.getDouble(cursor.getColumnIndex("Quantidade"));

                        tabela.add(item);

                    } while (cursor.moveToNext());
                }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    transf.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Binds the loaded lines to the rows of the ListView. Item ids are just positions, and
     * elements is the same list object as m_tabela.
     */
    public class LinhaProdutoAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<LinhaProduto> elements;

        public LinhaProdutoAdapter(Context context, ArrayList<LinhaProduto> elements) {
            this.elements = elements;
            this.context = context;
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int arg0) {
            return elements.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        public void Remove(int arg0) {
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. A new one is inflated from the tablet or phone
            // row layout according to bigscr.
            View row = convertView;
            LinhaProduto entry = elements.get(position);
            
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (bigscr) {
                    row = inflater.inflate(R.layout.frmrecolha_ol_devguiasfor_editar_row_tab, null);
                } else {
                    row = inflater.inflate(R.layout.frmrecolha_ol_devguiasfor_editar_row, null);
                }

            }

            // Every field is set on each call so that a recycled row never keeps another line's
            // values.
            TextView txtCodigo = (TextView) row.findViewById(R.id.txtProduto);
            txtCodigo.setText(entry.Codigo);

            TextView txtDescricao = (TextView) row.findViewById(R.id.txtDescricao);
            txtDescricao.setText(entry.Descricao);

            TextView txtEstacao = (TextView) row.findViewById(R.id.txtEstacao);
            txtEstacao.setText(entry.Estacao);

            TextView txtSexo = (TextView) row.findViewById(R.id.txtSexo);
            txtSexo.setText(entry.Sexo);

            TextView txtReferencia = (TextView) row.findViewById(R.id.txtReferencia);
            txtReferencia.setText(entry.Referencia);

            TextView txtModelo = (TextView) row.findViewById(R.id.txtModelo);
            txtModelo.setText(entry.Modelo);

            TextView txtCor = (TextView) row.findViewById(R.id.txtCor);
            txtCor.setText(entry.Cor);

            TextView txtTamanho = (TextView) row.findViewById(R.id.txtTamanho);
            txtTamanho.setText(entry.Tamanho);

            TextView txtComprimento = (TextView) row.findViewById(R.id.txtComprimento);
            txtComprimento.setText(entry.Comprimento);

            TextView txtLote = (TextView) row.findViewById(R.id.txtLote);
            txtLote.setText(entry.Lote);

            TextView txtQuantidade = (TextView) row.findViewById(R.id.txtQuantidade);
            // The quantity is formatted with the configured number of decimal places from
            // MainMod.Config_CasaDecQuant.
            txtQuantidade.setText(Funcoes.FDNum(entry.Quantidade, MainMod.Config_CasaDecQuant));

            TextView txtNumSerie = (TextView) row.findViewById(R.id.txtNumSerie);
            txtNumSerie.setText(entry.SAFT_SerialNumber);
            
            // rows with a batch show its expiry and manufacture dates instead
            if (entry.Lote.trim().length() > 0){
            	   
            	// Loads the batch by its code and the product code. The Estacao/Sexo and
            	// Referencia/Modelo cells are then reused as right-aligned "Val.:" and "Fab.:"
            	// labels followed by the expiry and manufacture dates.
            	Lote lote = new Lote();
            	lote.LoadLote(m_ctx, entry.Lote, entry.Codigo);
            	
            	txtEstacao.setText(" Val.:");
            	txtEstacao.setGravity(Gravity.RIGHT);
            	txtSexo.setText(Funcoes.gData(lote.DataValidade));
            	
            	txtReferencia.setText("Fab.:");
            	txtReferencia.setGravity(Gravity.RIGHT);
            	txtModelo.setText(Funcoes.gData(lote.DataFabrico));
            	
            	
            }else{
            	// The texts were already reset above, but the gravity must be set back to left
            	// here, because a recycled row may come from a batch line that right-aligned these
            	// labels.
            	txtEstacao.setGravity(Gravity.LEFT);
            	txtReferencia.setGravity(Gravity.LEFT);
            }
            
            
            return row;
        }
    }

}
