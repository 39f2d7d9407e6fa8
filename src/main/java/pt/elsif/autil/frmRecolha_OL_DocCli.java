/*
 * Lists a user's open customer documents, fetched from a remote SOAP service, and lets the user
 * pick a customer and movement type to add a document, or edit, continue or delete an existing
 * one. On create, GetData_OL_RecolhaDocCli downloads a Base64 payload and writes it as a local
 * database file, then starts LoadTabTipoMov to fill the movement-type selector and LoadDocAbertos
 * to read the DocAbertos rows into m_tabela and the list adapter. Child screens opened for a
 * result come back through onActivityResult, which either reloads that data or chains into the
 * edit screen. A Timer sends a check-in call every five seconds, and a failed check-in closes all
 * activities. The download and delete tasks share lastErrorMsg with their onPostExecute handlers.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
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
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity for collecting customer documents online; registerBaseActivityReceiver,
 * unRegisterBaseActivityReceiver and closeAllActivities are not defined here and come through
 * AppBaseActivity.
 */
public class frmRecolha_OL_DocCli extends AppBaseActivity {

    /**
     * Context menu item ids. CriaMenuContexto gives each item an order equal to its id, so the
     * menu shows Editar (10), then Eliminar (20), then ContinuarAdicionar (30), whatever order
     * they are added in.
     */
    private static int mnuEditar=10;
    private static int mnuEliminar=20;
    private static int mnuContinuarAdicionar=30;
    /**
     * Set to this in onCreate so that anonymous listeners and inner tasks can pass the activity as
     * a Context.
     */
    Context m_ctx;
    Utilizador m_utilizador;

    /**
     * Only the edit screen gets this value; the insert screen is given MainMod.Vendedor instead.
     */
    String m_vendedor; //Para mandar o valor para a activity seginte

    ListView m_listview;

    /**
     * Replaced as a whole by LoadDocAbertos.onPostExecute and null until the first load finishes;
     * the click and context-menu handlers index into it by list position.
     */
    ArrayList<DocCli> m_tabela;
    private DocsCliAdapter m_adapter;

    /**
     * The tag of this button holds the chosen customer as a RegistoTabela_OL. It stays null until
     * a search result is accepted in onActivityResult.
     */
    Button butCliente;
    Button butAdicionar;
    /**
     * GetChave on this selector gives the chosen movement-type code that is passed to the
     * validations and to the child screens.
     */
    Esel eselTipoMov;

    /**
     * Written by item clicks and by context-menu creation. Read by the menu actions and by the
     * fallback in onActivityResult when no customer is selected.
     */
    DocCli m_lastDocCliSelected; //Guarda o último documento selecionado

    /**
     * Written on background threads by the download and delete tasks and shown by their
     * onPostExecute. The check-in task uses its own local variable with the same name instead.
     */
    String lastErrorMsg="";

    /**
     * Packs the user (as Serializable) and the seller code under the keys "Utilizador" and
     * "Vendedor", which onCreate reads back.
     */
    public static Intent GetBaseIntent(Context contexto, Utilizador _m_utilizador, String _m_vendedor ) {
        Intent intent = new Intent(contexto, frmRecolha_OL_DocCli.class);
        Bundle b = new Bundle();
        b.putSerializable("Utilizador", _m_utilizador);
        b.putString("Vendedor", _m_vendedor);
        intent.putExtras(b);
        return intent;
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so that it stops starting check-in tasks once the activity
        // is being destroyed.
        tmrUserLockCheckIn.cancel();
        // Undoes the registerBaseActivityReceiver call made in onCreate.
        unRegisterBaseActivityReceiver();
        super.onDestroy();
    };

    /**
     * Item layout passed to eselTipoMov.SetLista: 0 on big displays, R.layout.eselcustomitem_15
     * otherwise.
     */
    private int esel_item_layout;
    /**
     * Set once in onCreate. DocsCliAdapter also reads it to choose the tablet or phone row layout.
     */
    boolean bigscr;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_ctx=this;
        // The extras come from GetBaseIntent, and the code reads them without a null check.
        Bundle b = getIntent().getExtras();
        m_utilizador=(Utilizador)b.getSerializable("Utilizador");
        m_vendedor=b.getString("Vendedor");
        this.setTitle("Recolha de Doc. Clientes (Online)");

        registerBaseActivityReceiver();

        // The assignment inside the condition stores the display check in bigscr, and that choice
        // picks both the content layout and the selector item layout.
        if ( bigscr = Funcoes.IsBigDisplay(this) ) {
            esel_item_layout = 0;
            setContentView(R.layout.frmrecolha_ol_doccli_tab);
        }
        else {
            esel_item_layout = R.layout.eselcustomitem_15;
            setContentView(R.layout.frmrecolha_ol_doccli);
        }
        butCliente=(Button)findViewById(R.id.frmrecolha_ol_doccli_butCliente);
        butAdicionar=(Button)findViewById(R.id.frmrecolha_ol_doccli_butAdicionar);
        eselTipoMov=(Esel)findViewById(R.id.frmrecolha_ol_doccli_eselTipoMov);

        m_listview=(ListView)findViewById(R.id.frmrecolha_ol_doccli_lvwDocumentos);

        // A plain tap only records the selected document and opens nothing; the actions live in
        // the context menu.
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int location,long rowid) {
                m_lastDocCliSelected=m_tabela.get(location);
            }
        });

        // On a long press, records the pressed row, fills the menu through CriaMenuContexto, and
        // hands it to ContextMenuDialog. The dialog routes the chosen item back into
        // onContextItemSelected.
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                // The cast holds because this listener is attached to a ListView, which supplies
                // AdapterContextMenuInfo.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int location = info.position;
                m_lastDocCliSelected=m_tabela.get(location);
                menu=CriaMenuContexto(menu, v, menuInfo);
                ContextMenuDialog contextMenuDialog = new ContextMenuDialog(m_ctx,"Opções diversas");
                contextMenuDialog.setonMenuListener(new ContextMenuDialog.onMenuSel() {
                    @Override
                    public void onMenu(MenuItem item) {
                        onContextItemSelected(item);
                    }
                });
                contextMenuDialog.PrepareDialog(menu);
            }
        });

        // Adding needs a selected customer, then two checks. TipoEntidade_TipoMov_OL must accept
        // the "C" entity and movement type. IvaCaixa_ValidaIntervenientes then decides the path:
        // Val 0 blocks with an alert, -1 asks for confirmation, and any other value opens the
        // insert screen at once.
        butAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final so the confirmation listener below can capture it.
                final RegistoTabela_OL CliSel=(RegistoTabela_OL)butCliente.getTag();
                if (CliSel != null ) {
                    Val_Msg_RET ret = MainMod.TipoEntidade_TipoMov_OL(m_ctx, "C", CliSel, eselTipoMov.GetChave());
                    if (ret.BoolRet ) {
                        Val_Msg_RET ivaval = MainMod.IvaCaixa_ValidaIntervenientes(m_ctx,CliSel.Codigo,eselTipoMov.GetChave(),"C");
                        // Val 0 is a hard stop. The message is shown and no screen is opened.
                        if ( ivaval.Val == 0) {
                            VibraSounds.Play_Fail(m_ctx);
                            Alert alerta = new Alert(m_ctx);
                            alerta.ShowInfoAlert("Atenção",ivaval.Msg,"Ok").show();
                        }
                        else if ( ivaval.Val == -1 ) {
                            Alert alerta = new Alert(m_ctx);
                            alerta.Show2ButtonAlert("Atenção",ivaval.Msg+"\n\nContinuar?","OK","Cancelar");
                            alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
                                @Override
                                public void RetAlert(Context Contexto, int Button, String Params1, String Params2, String TAG) {
                                    // Button 1 is the "OK" choice. "Cancelar" does nothing.
                                    if ( Button == 1 ) {
                                        // Opens the insert screen in mode "N" with the selected
                                        // movement type and customer. Its result comes back as
                                        // FRMRECOLHA_OL_DOCCLIADICIONAR.
                                        Intent intent = frmRecolha_OL_DocCli_Ins.GetBaseIntent(m_ctx, "N", null, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(), CliSel);
                                        startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR);
                                    }
                                }
                            });
                        }
                        else {
                            Intent intent = frmRecolha_OL_DocCli_Ins.GetBaseIntent(m_ctx, "N", null, m_utilizador, MainMod.Vendedor,eselTipoMov.GetChave(), CliSel);
                            startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR);
                        }
                    }
                    else {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert alerta = new Alert(m_ctx);
                        alerta.ShowInfoAlert("Atenção",ret.Msg,"Ok").show();
                    }
                }
                else {
                    // No customer picked yet, because butCliente's tag is still null.
                    Alert alerta= new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alerta.ShowInfoAlert("Atenção!","Tem que selecionar um cliente!","OK").show();
                }
            }
        });

        butCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the search screen over "clientes". The chosen record comes back in
                // onActivityResult under FRMPESQUISA_OL.
                Intent intent = frmPesquisa_OL.GetBaseIntent(m_ctx,"clientes");
                startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
            }
        });

        eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener() {
            @Override
            public void onSelClick() {
                // Saves the chosen key under "eselTipoMov". LoadTabTipoMov reads this setting back
                // to restore the selection after each reload.
                Funcoes.SaveSetting_String(m_ctx,"eselTipoMov",eselTipoMov.GetChave());
            }
        });


        //Inicializa vars e carrega info
        new GetData_OL_RecolhaDocCli().execute();

        // Each tick creates a fresh AUtil_OL_UserCheckIn, because an AsyncTask instance can only
        // be executed once.
        tmrUserLockCheckIn = new Timer();
        tmrUserLockCheckIn.schedule(new TimerTask() {
            @Override
            public void run() {
                new AUtil_OL_UserCheckIn().execute();
            }
        }, 1000, 5000); // Agora + 1 segundo e depois a cada 5 segundos

        // super.onCreate runs after the views, listeners, first load and timer are set up.
        super.onCreate(savedInstanceState);
    }


    /**
     * Shared by onCreate, onDestroy and the check-in task, which cancels it when a check-in fails.
     */
    Timer tmrUserLockCheckIn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Search result: a customer with Movimenta != 0 is stored as the button tag, shown as
        // "Codigo - Descricao", and used to reload the movement types filtered by TipoCli and
        // Diversos.
        if (requestCode == MainMod.FRMPESQUISA_OL) {
            if (resultCode == RESULT_OK && data != null) {
                final Bundle b = data.getExtras();
                if ( b != null ) {
                    RegistoTabela_OL Cli = (RegistoTabela_OL) b.getSerializable("RegistoSel");
                    if ( Cli.Movimenta !=  0 ) {
                        butCliente.setTag(Cli);
                        butCliente.setText(Cli.Codigo + " - " + Cli.Descricao);
                        // Diversos is turned into a String because LoadTabTipoMov takes String
                        // parameters.
                        new LoadTabTipoMov().execute(Cli.TipoCli, Cli.Diversos + "");
                    }
                    else {
                        Alert alerta = new Alert(m_ctx);
                        alerta.ShowInfoAlert("Atenção!","Cliente Bloqueado!\nNão pode fazer lançamentos!","OK");
                        // A blocked customer returns early, so the button keeps any earlier
                        // customer and super.onActivityResult is skipped on this path.
                        return;
                    }
                }
            }
        }
        // After the insert screen returns: when MainMod.EMP_VerLancaRapidoVoltar is 1, the user
        // goes straight to the edit screen for the same customer and type; otherwise the list is
        // reloaded from the server.
        if ( requestCode == MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR) {
            if ( MainMod.EMP_VerLancaRapidoVoltar == 1 ) {
                RegistoTabela_OL Cli=null;
                String TipoDocSel=null;
                try {
                    Cli=(RegistoTabela_OL)butCliente.getTag();
                    TipoDocSel=eselTipoMov.GetChave();
                    // When no customer was picked, as after "Continuar Documento", Cli is null
                    // here and Cli.TipoCli throws. The catch below swallows that and leaves Cli
                    // null.
                    new LoadTabTipoMov().execute(Cli.TipoCli, Cli.Diversos + "");
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                // Fallback for that case: a minimal customer record is built from the last
                // selected document, and its Tipo replaces the selector key that may have been
                // read before the exception.
                if ( Cli==null ) {
                    Cli = new RegistoTabela_OL();
                    Cli.Codigo=m_lastDocCliSelected.Cliente;
                    Cli.Descricao=m_lastDocCliSelected.NomeCliente;
                    TipoDocSel=m_lastDocCliSelected.Tipo;
                }
                // The edit screen receives the current list of movement types from the selector
                // along with the chosen type. Its result returns as FRMRECOLHA_OL_DOCCLIEDITAR_1.
                Intent intent = frmRecolha_OL_DocCli_Editar.GetBaseIntent(m_ctx, m_utilizador, m_vendedor,TipoDocSel, Cli, eselTipoMov.GetLista());
                startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DOCCLIEDITAR_1);
            }
            else {
                new GetData_OL_RecolhaDocCli().execute();
            }
        }
        else if ( requestCode == MainMod.FRMRECOLHA_OL_DOCCLIEDITAR_1 || requestCode == MainMod.FRMRECOLHA_OL_DOCCLIEDITAR  ) {
                new GetData_OL_RecolhaDocCli().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Adds the three document actions with order values 30, 10 and 20. The menu sorts by those
     * values, not by the order of the add calls.
     */
    private ContextMenu CriaMenuContexto(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Opções diversas");
        menu.add(0, mnuContinuarAdicionar, 30, "Continuar Documento");
        menu.add(0, mnuEditar, 10, "Ver/Alterar Documento");
        menu.add(0, mnuEliminar, 20, "Eliminar Documento");

        return menu;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Edit builds a customer record with only Codigo and Descricao from the selected row and
        // opens the edit screen for that row's Tipo.
        if (item.getItemId() == mnuEditar)
        {
            RegistoTabela_OL Cli=new RegistoTabela_OL();
            Cli.Codigo=m_lastDocCliSelected.Cliente;
            Cli.Descricao=m_lastDocCliSelected.NomeCliente;
            Intent intent = frmRecolha_OL_DocCli_Editar.GetBaseIntent(m_ctx, m_utilizador, m_vendedor,m_lastDocCliSelected.Tipo, Cli, eselTipoMov.GetLista());
            startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DOCCLIEDITAR);
        }
        else if (item.getItemId() == mnuContinuarAdicionar) {
            RegistoTabela_OL Cli=new RegistoTabela_OL();
            Cli.Codigo=m_lastDocCliSelected.Cliente;
            Cli.Descricao=m_lastDocCliSelected.NomeCliente;
            Intent intent = frmRecolha_OL_DocCli_Ins.GetBaseIntent(m_ctx, "N", null, m_utilizador, MainMod.Vendedor,m_lastDocCliSelected.Tipo, Cli);
            startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DOCCLIADICIONAR);
        } else if (item.getItemId() == mnuEliminar) {
            // Deletion needs confirmation. Button 1 ("Sim") starts the delete task with the
            // selected document.
            Alert alerta = new Alert(m_ctx);
            alerta.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do documento selecionado?", "Sim", "Não");
            alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context Contexto, int Button,String Params, String Params1, String TAG) {
                    if (Button == 1) {
                        new AUtil_OL_RecolhaDocCli_DelDoc().execute(m_lastDocCliSelected);
                    }
                }
            });
        }
        else if (item.getItemId() == MainMod.cmnuInverte) {
            for (DocCli recolha : m_tabela) {
                recolha.Enviar=!recolha.Enviar;
            }
            m_adapter.notifyDataSetChanged();
        }
        else if (item.getItemId() == MainMod.cmnuLigaTodos) {
            for (DocCli recolha : m_tabela) {
                recolha.Enviar=true;
            }
            m_adapter.notifyDataSetChanged();
        }
        else if (item.getItemId() == MainMod.cmnuDesligaTodos) {
            for (DocCli recolha : m_tabela) {
                recolha.Enviar=false;
            }
            m_adapter.notifyDataSetChanged();
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Calls the service method AUtil_OL_RecolhaDocCli with the server, database, login, password
     * and user. A reply starting with "exp_" is an error text. Any other reply is Base64 data that
     * is written over the local transfer database file, which the loader tasks then open.
     */
    private class GetData_OL_RecolhaDocCli extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built when the task is constructed. Callers create the task on the UI thread, which is
         * where the dialog belongs.
         */
        private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Aguarde por Favor");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... Void) {

            // Cleared so that a message left by an earlier task is not shown for this call.
            lastErrorMsg="";
            boolean retval=false;

            {
                Boolean RetBool = false;
                String NAMESPACE = "http://tempuri.org/";
                String URL = MainMod.WS_AUtilService_ServerAddress;
                String METHOD_NAME = "AUtil_OL_RecolhaDocCli";
                // The SOAP action has the form namespace + "IAndroidImport/" + method name, and
                // the service matches on it.
                String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

                SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);

                PropertyInfo sqlServer = new PropertyInfo();
                sqlServer.setName("sqlServer");
                sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
                rpc.addProperty(sqlServer);

                PropertyInfo dbName = new PropertyInfo();
                dbName.setName("dbName");
                dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
                rpc.addProperty(dbName);

                PropertyInfo uid = new PropertyInfo();
                uid.setName("uid");
                uid.setValue(MainMod.WS_AUtilService_SQLLogin);
                rpc.addProperty(uid);

                PropertyInfo pwd = new PropertyInfo();
                pwd.setName("pwd");
                pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
                rpc.addProperty(pwd);

                PropertyInfo utilizador = new PropertyInfo();
                utilizador.setName("utilizador");
                utilizador.setValue(m_utilizador.Utilizador);
                rpc.addProperty(utilizador);

                // Sets the JVM-wide "http.keepAlive" property to false, so HTTP connections are
                // not reused between calls.
                System.setProperty("http.keepAlive", "false");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet = true makes ksoap2 write the envelope in the form a .NET service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(rpc);
                // The timeout is 600000 ms, which is ten minutes, to allow for a large download.
                HttpTransportSE transport = new HttpTransportSE(URL, 600000);
                try {
                    transport.call(SOAP_ACTION, envelope);
                    String roo=envelope.getResponse().toString();
                    // The check is case-insensitive because of toLowerCase, so "EXP_..." and
                    // "exp_..." both count as errors, and the whole reply becomes lastErrorMsg.
                    if ( roo.toLowerCase().startsWith("exp_")) {
                        lastErrorMsg=roo;
                        RetBool=false;
                    } else {
                        RetBool = true;
                        byte[] roo2 = Base64.decode(roo);
                        try {
                            // The target is the app's databases folder plus
                            // MainMod.DB_Online_Transf, the same name DB_Transf opens later. Each
                            // successful call replaces the file's contents.
                            File f = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf);
                            FileOutputStream str = new FileOutputStream(f);
                            // The finally block closes the stream even when the write fails. The
                            // outer catch then turns the result into failure and keeps the
                            // message.
                            try {
                                str.write(roo2);
                            } finally {
                                str.close();
                            }
                        } catch (Exception e) {
                            lastErrorMsg = e.getMessage();
                            RetBool = false;
                        }
                    }
                    retval= RetBool;
                }
                catch (ConnectException e ) {
                    lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                    retval=false;
                }
                catch (Exception e) {
                    lastErrorMsg = e.getMessage();
                    retval=false;
                }
            }

            return retval;
        }
        /**
         * On success, movement types and open documents are both reloaded from the new file. On
         * failure an alert is shown, and closing it finishes the activity.
         */
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                dialog.dismiss();
                try {
                // The selected customer drives the movement-type filter. With no customer the tag
                // is null, the next line throws, and the catch reloads with empty parameters.
                RegistoTabela_OL Cli=(RegistoTabela_OL)butCliente.getTag();
                eselTipoMov.GetChave();
                new LoadTabTipoMov().execute(Cli.TipoCli, Cli.Diversos + "");
                }
                catch (Exception e) {
                    // With tipo[0] set to "" rather than "D", LoadTabTipoMov takes its credit-side
                    // query.
                    new LoadTabTipoMov().execute("", "");
                }
                new LoadDocAbertos().execute();
            } else {
                        dialog.dismiss();
                        VibraSounds.Play_Fail(m_ctx);
                        Alert alerta= new Alert(m_ctx);
                        alerta.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n"+ MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
                        alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context Contexto, int Button, String Params, String Params1, String Params2) {
                                finish();
                            }
                        });
            }
        }
    }


    /**
     * Sends a delete request for one document, identified by the user, the customer and the
     * document type. Along with the usual connection values it sends pp and the sl, ul and pl
     * values. Only the first DocCli argument is read.
     */
    private class AUtil_OL_RecolhaDocCli_DelDoc extends AsyncTask<DocCli, Void, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Aguarde por Favor");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(DocCli... doccli) {

            lastErrorMsg="";
            boolean retval=false;

            {
                Boolean RetBool = false;
                String NAMESPACE = "http://tempuri.org/";
                String URL = MainMod.WS_AUtilService_ServerAddress;
                String METHOD_NAME = "AUtil_OL_RecolhaDocCli_DelDoc";
                String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

                SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);

                PropertyInfo pp = new PropertyInfo();
                pp.setName("pp");
                pp.setValue(451263);
                rpc.addProperty(pp);

                PropertyInfo sqlServer = new PropertyInfo();
                sqlServer.setName("sqlServer");
                sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
                rpc.addProperty(sqlServer);

                PropertyInfo dbName = new PropertyInfo();
                dbName.setName("dbName");
                dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
                rpc.addProperty(dbName);

                PropertyInfo uid = new PropertyInfo();
                uid.setName("uid");
                uid.setValue(MainMod.WS_AUtilService_SQLLogin);
                rpc.addProperty(uid);

                PropertyInfo pwd = new PropertyInfo();
                pwd.setName("pwd");
                pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
                rpc.addProperty(pwd);

                //3º grupo de valores para o modo online

                //SQL Server para Licenças
                PropertyInfo slProp = new PropertyInfo();
                slProp.setName("sl");
                slProp.setValue(MainMod.WS_AUtilService_SQLServerLIC);
                rpc.addProperty(slProp);

                //SQL Login Licenças
                PropertyInfo ulProp = new PropertyInfo();
                ulProp.setName("ul");
                ulProp.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
                rpc.addProperty(ulProp);

                //SQL Password Licenças
                PropertyInfo plProp = new PropertyInfo();
                plProp.setName("pl");
                plProp.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
                rpc.addProperty(plProp);

                PropertyInfo utilizador = new PropertyInfo();
                utilizador.setName("utilizador");
                utilizador.setValue(m_utilizador.Utilizador);
                rpc.addProperty(utilizador);

                PropertyInfo cliente = new PropertyInfo();
                cliente.setName("cliente");
                // Only doccli[0] is used. onContextItemSelected passes exactly one document.
                cliente.setValue(doccli[0].Cliente);
                rpc.addProperty(cliente);

                PropertyInfo tipo = new PropertyInfo();
                tipo.setName("tipo");
                tipo.setValue(doccli[0].Tipo);
                rpc.addProperty(tipo);


                System.setProperty("http.keepAlive", "false");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(rpc);
                HttpTransportSE transport = new HttpTransportSE(URL, 600000);
                try {
                    transport.call(SOAP_ACTION, envelope);
                    String roo=envelope.getResponse().toString();
                    // Same error rule as the download: a reply starting with "exp_", in any case,
                    // is a failure carrying the whole reply as its message.
                    if ( roo.toLowerCase().startsWith("exp_")) {
                        lastErrorMsg=roo;
                        RetBool=false;
                    } else {
                        RetBool = true;
                    }
                    retval= RetBool;
                }
                catch (ConnectException e ) {
                    lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                    retval=false;
                }
                catch (Exception e) {
                    lastErrorMsg = e.getMessage();
                    retval=false;
                }
            }

            return retval;
        }
        /**
         * After a successful delete the data is downloaded again, and that task shows its own
         * progress dialog. On failure an alert is shown, and closing it finishes the activity.
         */
        protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        if (success) {
                new GetData_OL_RecolhaDocCli().execute(); //Recarrega...
            dialog.dismiss();
        } else {
            dialog.dismiss();
            VibraSounds.Play_Fail(m_ctx);
            Alert alerta= new Alert(m_ctx);
            alerta.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n"+ MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
            alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context Contexto, int Button, String Params, String Params1, String Params2) {
                    finish();
                }
            });
                    }
        }
    }


    /**
     * Reads the DocAbertos table on a background thread into a new list. That list is swapped into
     * m_tabela only in onPostExecute on the UI thread, so handlers never see a list that is still
     * being filled.
     */
    private class LoadDocAbertos extends AsyncTask<String,Void,String> {
        /**
         * Filled only by LoadTabela. It becomes m_tabela only when the read ends without error.
         */
        ArrayList<DocCli> m_novaTabela;
        boolean m_erro=false;
        String m_erroMsg;

        @Override
        protected String doInBackground(String... params) {
            LoadTabela();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected void onPostExecute(String dados) {
            super.onPostExecute(dados);
            // On error the earlier m_tabela and adapter stay in place and only the alert is shown.
            if ( m_erro ) {
                VibraSounds.Play_Fail(m_ctx);
                Alert alerta= new Alert(m_ctx);
                alerta.ShowInfoAlert("ERRO","Ocorreu um erro ao ler os documentos abertos!\n"+ MainMod.FiltraMsgExcep(m_erroMsg),"OK").show();
                return;
            }
            m_tabela = m_novaTabela;
            // A new adapter is built for each load instead of changing the old one, because the
            // list object itself is replaced.
            m_adapter = new DocsCliAdapter(m_ctx,m_tabela);
            m_listview.setAdapter(m_adapter);
            // Resizes the ListView to the height of its rows once the new adapter is set.
            MainMod.setListViewHeightBasedOnChildren(m_listview);
        }

        /**
         * One DocCli is built per row, ordered by Tipo and then Cliente. The Descricao column
         * fills NomeCliente. An empty table gives an empty list, not an error.
         */
        private void LoadTabela() {
            DB_Transf db=null;
            try {

                m_novaTabela = new ArrayList<DocCli>();

                db=new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
                db.open();
                Cursor cursor= db.Database().rawQuery("Select * from DocAbertos   order by Tipo,Cliente ",null);
                // The count check matters because the do/while reads the first row before testing,
                // which would fail on an empty cursor.
                if ( cursor != null && cursor.getCount() >0 ) {
                    cursor.moveToFirst();
                    do {
                        DocCli dc=new DocCli();
                        dc.Tipo=cursor.getString(cursor.getColumnIndex("Tipo"));
                        dc.Cliente=cursor.getString(cursor.getColumnIndex("Cliente"));
                        dc.NomeCliente=cursor.getString(cursor.getColumnIndex("Descricao"));
                        dc.TotMerc=cursor.getDouble(cursor.getColumnIndex("TotalMerc"));
                        dc.TotDesc=cursor.getDouble(cursor.getColumnIndex("TotalDesc"));
                        dc.TotIva=cursor.getDouble(cursor.getColumnIndex("TotalIva"));
                        dc.TotDoc=cursor.getDouble(cursor.getColumnIndex("TotalDoc"));
                        m_novaTabela.add(dc);
                    } while (cursor.moveToNext());
                }
                // Closes the database on the normal path. The finally block closes it only if it
                // is still open, so a failed read also releases it.
                if ( cursor != null )
                    cursor.close();
                db.close();
            }
            catch (Exception e) {
                // The error is recorded for onPostExecute to show, because background code cannot
                // show alerts.
                m_erro=true;
                m_erroMsg=e.getMessage();
                e.printStackTrace();
            }
            finally {
                if ( db!=null)
                    if (db.Database().isOpen())
                        db.close();
            }
        }
    }

    /**
     * Builds the selector list of movement types allowed for the customer side. tipo[0] picks the
     * debit ("D") or credit query and tipo[1] is the Diversos flag. The result has one entry per
     * type, each made of a key and a label.
     */
    private class LoadTabTipoMov extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute once the list is set.
         */
        ProgressDialog pgTipoMov;
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Parses the string built in doInBackground with the same field and record separators
            // used to build it.
            eselTipoMov.SetLista(s, MainMod.Esel_SepField, MainMod.Esel_SepReg,esel_item_layout);
            final String LastDefSerie= Funcoes.GetSettings_String(m_ctx,"eselTipoMov");
            // Restores the type the user last chose, saved by the selector's click listener. An
            // empty setting leaves the selector as SetLista left it.
            if ( LastDefSerie.length() >0 ) {
                eselTipoMov.SetChave(LastDefSerie);
            }
            pgTipoMov.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so the user waits until the
            // list is set.
            pgTipoMov=ProgressDialog.show(m_ctx, "Aguarde por favor", "Carregando Tipos de Movimento", true, false);
        }

        @Override
        protected String doInBackground(String... tipo) {
            //tipo[0]="D"/"C" Devedor/Credor tipo[1]=X (Diversos=1 ou n=0)
            int OperaControloAcessoAuxMovs=0;
            // tipo[1] is converted with Funcoes.drint. The value 1 turns on the GuiaTransp
            // exclusion below.
            int Diversos=Funcoes.drint(tipo[1]);
            StringBuilder sb = new StringBuilder();
            DB_Transf db=null;
            try {
                db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
                db.open();
                // Counts the rows assigned to this user in TabTipoMovUtilizador. Any count above 0
                // means the user is limited to those types.
                Cursor cursor=db.Database().rawQuery("Select count(*) as Conta from TabTipoMovUtilizador Where Util=?",new String[]{ m_utilizador.Utilizador });
                if (cursor!=null) {
                    if (cursor.moveToFirst()) {
                        OperaControloAcessoAuxMovs=Funcoes.drint(cursor.getString(cursor.getColumnIndex("Conta")));
                    }
                    cursor.close();
                }

                String query;
                String[] queryArgs=null;
                cursor=null;
                query="Select Codigo,Descricao,Modulo,AfectaCli,AfectaStk, GuiaTransp  from TabTipoMov ";
                // With per-user limits, the inner join keeps only the types linked to this user.
                // Otherwise queryArgs stays null, because the query then has no "?" placeholder.
                if ( OperaControloAcessoAuxMovs > 0 ) {
                    query=query+"inner Join TabTipoMovUtilizador on TabTipoMov.Codigo=TabTipoMovUtilizador.Tipo and TabTipoMovUtilizador.Util=? ";
                    queryArgs=new String[]{ m_utilizador.Utilizador };
                }
                // Both branches need Modulo 'FC', ControloHash=1 and stock effect S+, S- or NA.
                // Debit allows AfectaCli S+, S- or NA, while credit allows D+, D-, S+ or NA.
                if ( tipo[0].equals("D") ) { //Documentos Devedores
                    cursor = db.Database().rawQuery(query+
                                    " Where Modulo='FC' and (AfectaCli='S+' or AfectaCli='S-' or AfectaCli='NA') and (AfectaStk='S+' or AfectaStk='NA' or AfectaStk='S-') and ControloHash=1 Order by Descricao ",
                            queryArgs);
                }
                else { //Documentos Credores
                    cursor = db.Database().rawQuery(query+
                                    " Where Modulo='FC' and (AfectaCli='D+' or AfectaCli='D-' or AfectaCli='S+' or AfectaCli='NA') and (AfectaStk='S+' or AfectaStk='NA'  or AfectaStk='S-') and ControloHash=1 Order by Descricao ",
                            queryArgs);
                }
                // moveToNext starts before the first row, so no moveToFirst call or count check is
                // needed, and an empty result adds nothing.
                while ( cursor.moveToNext()) {
                    // Transport-guide types (GuiaTransp=1) are left out only when Diversos is 1.
                    if ( ! (Diversos==1 && cursor.getInt(cursor.getColumnIndex("GuiaTransp"))==1) ) {
                        // For example, Codigo "FT" with Descricao "Factura" adds "FT", the field
                        // separator, " (FT) Factura" and the record separator.
                        sb.append(cursor.getString(cursor.getColumnIndex("Codigo")));
                        sb.append(MainMod.Esel_SepField);
                        sb.append(" (" + cursor.getString(cursor.getColumnIndex("Codigo")) + ") " + cursor.getString(cursor.getColumnIndex("Descricao")));
                        sb.append(MainMod.Esel_SepReg);
                    }
                }
                cursor.close();
                db.close();
            }
            catch (Exception e) {
                // On any exception the rows appended so far are still returned, so the selector
                // may be filled with a partial or empty list.
                System.out.print(e.getMessage());
            }
            finally {
                if ( db!=null)
                    if (db.Database().isOpen())
                        db.close();
            }
            return sb.toString();
        }
    }


    /**
     * Adapter over m_tabela that keeps the same list reference. Changes to row fields followed by
     * notifyDataSetChanged are therefore shown without rebuilding it.
     */
    public class DocsCliAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<DocCli> elements;
        public DocsCliAdapter(Context context, ArrayList<DocCli> sellist) {
            super();
            this.elements = sellist;
            this.context = context;
        }
        @Override
        public int getCount() {
            return this.elements.size();
        }
        @Override
        public Object getItem(int itmPos) {
            return this.elements.get(itmPos);
        }
        @Override
        public long getItemId(int itmPos) {
            // The list position doubles as the row id.
            return itmPos;
        }
        public void Remove(int line) {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int itmPos, View convertView,ViewGroup parent) {
            DocCli FC = this.elements.get(itmPos);
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if ( bigscr ) {
                    v = vi.inflate(R.layout.frmrecolha_ol_doccli_row_tab, null);
                }
                else {
                    v = vi.inflate(R.layout.frmrecolha_ol_doccli_row, null);
                }
            }


            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtTipo)).setText(FC.Tipo);
            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtCliente)).setText(FC.Cliente);
            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtClienteNome)).setText(FC.NomeCliente);
            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtTotMerc)).setText(Funcoes.FDNum(FC.TotMerc,MainMod.Config_CasaDec));
            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtTotDesc)).setText(Funcoes.FDNum(FC.TotDesc,MainMod.Config_CasaDec));
            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtTotIva)).setText(Funcoes.FDNum(FC.TotIva,MainMod.Config_CasaDec));
            ((TextView) v.findViewById(R.id.frmrecolha_ol_doccli_row_txtTotDoc)).setText(Funcoes.FDNum(FC.TotDoc,MainMod.Config_CasaDec));
            return v;
        }
    }

    /**
     * Check-in sent every five seconds by the timer. It sends the connection values, pp and the
     * user. Any failure cancels the timer and closes every activity, while a success changes
     * nothing.
     */
    private class AUtil_OL_UserCheckIn extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... diaslinha) {

            // This local variable hides the activity field, so check-ins never overwrite the
            // message used by the other tasks.
            String lastErrorMsg="";
            boolean retval=false;

            {
                Boolean RetBool = false;
                String NAMESPACE = "http://tempuri.org/";
                String URL = MainMod.WS_AUtilService_ServerAddress;
                String METHOD_NAME = "AUtil_OL_UserCheckIn";
                String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

                SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);

                PropertyInfo pp = new PropertyInfo();
                pp.setName("pp");
                pp.setValue(451263);
                rpc.addProperty(pp);

                PropertyInfo sqlServer = new PropertyInfo();
                sqlServer.setName("sqlServer");
                sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
                rpc.addProperty(sqlServer);

                PropertyInfo dbName = new PropertyInfo();
                dbName.setName("dbName");
                dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
                rpc.addProperty(dbName);

                PropertyInfo uid = new PropertyInfo();
                uid.setName("uid");
                uid.setValue(MainMod.WS_AUtilService_SQLLogin);
                rpc.addProperty(uid);

                PropertyInfo pwd = new PropertyInfo();
                pwd.setName("pwd");
                pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
                rpc.addProperty(pwd);

                PropertyInfo utilizador = new PropertyInfo();
                utilizador.setName("utilizador");
                utilizador.setValue(m_utilizador.Utilizador);
                rpc.addProperty(utilizador);

                System.setProperty("http.keepAlive", "false");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(rpc);
                HttpTransportSE transport = new HttpTransportSE(URL, 600000);
                try {
                    transport.call(SOAP_ACTION, envelope);
                    String roo = envelope.getResponse().toString();
                    if (roo.toLowerCase().startsWith("exp_")) {
                        // substring(4) drops the four-character "exp_" prefix, so "exp_abc" gives
                        // "abc".
                        lastErrorMsg = roo.substring(4);
                        RetBool = false;
                    } else {
                        RetBool = true;
                    }
                    retval = RetBool;
                } catch (ConnectException e) {
                    lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                    retval = false;
                } catch (Exception e) {
                    lastErrorMsg = e.getMessage();
                    retval = false;
                }
            }

            return retval;
        }
        protected void onPostExecute(final Boolean success) {
            // Failure covers both an "exp_" reply and any network exception, so an unreachable
            // server also closes the app's activities.
            if ( ! success ) {
                tmrUserLockCheckIn.cancel();
                closeAllActivities();
            }
            super.onPostExecute(success);
        }

    }

}
