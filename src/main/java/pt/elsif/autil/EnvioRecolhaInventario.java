/*
 * Sends one salesperson's collected inventory counts for a set of warehouses to a SOAP web
 * service, and after a successful send marks those counts as processed locally. EnviaTransferencia
 * first checks for unprocessed fixed locations and may ask the user to confirm. An AsyncTask then
 * copies the counted rows and the ParamGeral commands into a separate transfer database. It reads
 * that database file as bytes and posts it together with the connection parameters. A server reply
 * of "0", or one starting with "inf_", counts as success. The outcome and m_msgretorno reach the
 * registered listener on the UI thread.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Keeps the send parameters given at construction, and m_msgretorno, which the background task
 * writes and onPostExecute reads.
 */
public class EnvioRecolhaInventario {


    /**
     * When no listener is set, the outcome of a send is not reported to any caller.
     */
    private onFinishedListener onFinished = null;
    public interface onFinishedListener {
        /**
         * result is true only for a server reply of "0" or "inf_…". ret holds the server error
         * text, an exception message or the text after "inf_". A reply of exactly "0" leaves ret
         * unchanged from its previous value.
         */
        void onFinished(boolean result, String ret);
    }

    private Context m_ctx;
    private String m_Data = "";
    private String m_Utilizador = "";
    private String m_Vendedor = "";
    private String m_msgretorno = "";

    /**
     * Each entry becomes one Armazem=? placeholder in the generated OR clauses, and the whole list
     * is bound as arguments in the same order.
     */
    private ArrayList<String> m_listaArmazens ;


    /**
     * An explicit reference to the outer object, read by the inner task in onPostExecute.
     */
    EnvioRecolhaInventario thisInstance = this;

    private Handler handler;

    public EnvioRecolhaInventario(Context ctx, String Data, String Utilizador, String Vendedor, ArrayList<String> listaArmazens){
        // The handler is tied to the main looper of ctx, so the background thread can post UI work
        // such as Toasts through runOnUiThread.
        handler = new Handler(ctx.getMainLooper());

        m_ctx = ctx;
        m_Data = Data;
        m_Utilizador = Utilizador;
        m_listaArmazens = listaArmazens;
        m_Vendedor = Vendedor;
    }


    public void setOnFinishedListener(onFinishedListener retListener){
        onFinished = retListener;
    }

    /**
     * Returns true as soon as any listed warehouse has at least one InventarioArmLoc row for
     * m_Vendedor that is not yet processed, and stops looping at that first match. A fresh
     * DB_Empresa is opened for each warehouse checked.
     */
    private boolean TemLocalizacoesFixadas() {
        boolean Existe = false;

        for (String armazem : m_listaArmazens) {

            DB_Empresa dbenterp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbenterp.open();
            // IFNULL makes rows whose Processado was never set count as unprocessed ('N').
            Cursor myCursor = dbenterp.Database().rawQuery("Select NumRegisto from InventarioArmLoc Where Armazem=? and Vendedor=? and IFNULL(Processado,'N')='N' ", new String[]{armazem, m_Vendedor});
            // A null cursor just skips that warehouse, so it never reports pending locations.
            if (myCursor == null) continue;

            if (myCursor.moveToFirst()) {
                Existe = true;
            }
            myCursor.close();

            if (Existe) break;
        }

        return Existe;
    }
    /**
     * Each call starts a new background task; any confirmation has already happened in
     * EnviaTransferencia.
     */
    private void enviaRecolhas(boolean fixarLocalizacao) {
        new EnviaRecolhasInventario().execute();
    }

        /**
         * This is the public entry point. With no pending fixed locations it sends straight away;
         * otherwise the send depends on the user's choice in a two-button alert.
         */
        public void EnviaTransferencia() {

            if (TemLocalizacoesFixadas()) {

                Alert alert = new Alert(m_ctx);


                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    @Override
                    public void RetAlert(Context context, int selected, String text1, String text2, String text3) {
                        // Only a selection value of 1 starts the send. Any other value sends
                        // nothing and never calls the listener.
                        if (selected == 1) {
                            enviaRecolhas(true);
                        }
                    }
                });

                alert.Show2ButtonAlert("Atenção", "Tem localizações pré-definidas para a combinação vendedor/armazém.\nAo enviar, será dada como concluída a inventariação para cada armazém.", "Continuar", "Cancelar");
            } else {
                enviaRecolhas(true);
            }
        }


    /**
     * Always queues r on the main looper through the handler, even when called from the main
     * thread.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }


    /**
     * Runs on the background thread. It builds the SOAP request, uploads the transfer database
     * and, when the server accepts it, updates the local inventory tables. It returns false on a
     * server error reply or on any exception during the call or the local updates, and the reason
     * is left in m_msgretorno.
     */
    private boolean RecolhasInventarioToWebService() {

        boolean retorno = true;
        final String URL = MainMod.WS_AUtilService_ServerAddress;
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "AUtil_RecolhasInventario";
        final String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

        final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo pi = new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_PP_KEY");
        request.addProperty(pi);

        PropertyInfo PropUtilizador = new PropertyInfo();
        PropUtilizador.setName("Utilizador");
        PropUtilizador.setValue(m_Utilizador);
        request.addProperty(PropUtilizador);

        PropertyInfo PropVendedor = new PropertyInfo();
        PropVendedor.setName("Vendedor");
        PropVendedor.setValue(m_Vendedor);
        request.addProperty(PropVendedor);

        PropertyInfo piAssemblyKeyp = new PropertyInfo();
        piAssemblyKeyp.setName("AssemblyKeyp");
        // If the byte-to-string conversion throws, the property is still added with no value set.
        try {
            piAssemblyKeyp.setValue(new String(MainMod.AssemblyKeyP, "UTF8"));
        } catch (Exception e) {
        }
        request.addProperty(piAssemblyKeyp);


        PropertyInfo SQLServerInfo = new PropertyInfo();
        SQLServerInfo.setName("s");
        SQLServerInfo.setValue(MainMod.WS_AUtilService_SQLServer);
        request.addProperty(SQLServerInfo);

        PropertyInfo SQLDataBaseInfo = new PropertyInfo();
        SQLDataBaseInfo.setName("db");
        SQLDataBaseInfo.setValue(MainMod.WS_AUtilService_SQLDataBase);
        request.addProperty(SQLDataBaseInfo);

        PropertyInfo SQLLoginInfo = new PropertyInfo();
        SQLLoginInfo.setName("u");
        SQLLoginInfo.setValue(MainMod.WS_AUtilService_SQLLogin);
        request.addProperty(SQLLoginInfo);

        PropertyInfo SQLPasswordInfo = new PropertyInfo();
        SQLPasswordInfo.setName("p");
        SQLPasswordInfo.setValue(MainMod.WS_AUtilService_SQLPassword);
        request.addProperty(SQLPasswordInfo);

        // If reading the transfer database fails below, this one-byte array is what gets sent as
        // db_data.
        byte[] buffer = new byte[1];
        try {
            // The path points at the app's own databases directory, built from the package name,
            // where DB_Transf keeps the file.
            File f = new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + MainMod.DB_EmpresaNameTempTransf);
            buffer = new byte[(int) f.length()];
            FileInputStream inputStream = new FileInputStream(f);
            inputStream.read(buffer);

            inputStream.close();

        } catch (Exception ex) {
            // The failure sound plays at once on this thread, while the Toast is posted to the
            // main thread because Toasts must be shown from a looper thread.
            VibraSounds.Play_Fail(m_ctx);
            final String msgErro = ex.getMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(m_ctx, msgErro, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Only the generated unique name is used; the temp file itself is discarded
        String FicheiroTemp = "";
        try {
            File tmpTRFicheiro = File.createTempFile("AUTLTrans", null);
            // createTempFile with a null suffix produces a name like "AUTLTrans12345.tmp", so
            // db_filename becomes the transfer DB name + "_" + that name.
            FicheiroTemp = tmpTRFicheiro.getName();
            tmpTRFicheiro.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }


        PropertyInfo dbFilename = new PropertyInfo();
        dbFilename.setName("db_filename");
        dbFilename.setValue(MainMod.DB_EmpresaNameTempTransf +"_"+FicheiroTemp);
        request.addProperty(dbFilename);

        PropertyInfo dbdata = new PropertyInfo();
        dbdata.setName("db_data");
        // The byte array can be serialized because MarshalBase64 is registered on the envelope
        // before the call, which sends it as base64 text.
        dbdata.setValue(buffer);
        request.addProperty(dbdata);

        PropertyInfo SQLServerLicInfo = new PropertyInfo();
        SQLServerLicInfo.setName("sl");
        SQLServerLicInfo.setValue(MainMod.WS_AUtilService_SQLServerLIC);
        request.addProperty(SQLServerLicInfo);

        PropertyInfo SQLLoginLicInfo = new PropertyInfo();
        SQLLoginLicInfo.setName("ul");
        SQLLoginLicInfo.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
        request.addProperty(SQLLoginLicInfo);

        PropertyInfo SQLPasswordLicInfo = new PropertyInfo();
        SQLPasswordLicInfo.setName("pl");
        SQLPasswordLicInfo.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
        request.addProperty(SQLPasswordLicInfo);


        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // dotNet = true makes ksoap2 format the request the way .NET (WCF/ASMX) services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // A timeout of Integer.MAX_VALUE means the call waits for a large upload without a
        // practical time limit.
        HttpTransportSE transport = new HttpTransportSE(URL, Integer.MAX_VALUE);

        String responseString = "";

        try {
            new MarshalBase64().register(envelope);

            transport.call(SOAP_ACTION, envelope);
            responseString = envelope.getResponse().toString();

            // For example, "0" is success with no new message, "inf_OK" is success with message
            // "OK", and any other text is failure with that text shown.
            if (!responseString.equals("0") && !responseString.startsWith("inf_")) {
                retorno = false;
                m_msgretorno = "Ocorreu um erro no servidor.\n" + responseString;
            } else {

                DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                db.open();

                // valores is bound to both the update and the delete, each of which has one
                // placeholder per warehouse in list order.
                String[] valores= Funcoes.ArrayList2Array(m_listaArmazens);
                StringBuilder strBuilderOrWhere = new StringBuilder();
                StringBuilder strBuilderDeleteWhere = new StringBuilder();

                // With warehouses A and B this clause becomes " Inventariado=1 and ( Armazem=?  or
                // Armazem=? )".
                strBuilderOrWhere.append(" Inventariado=1 and (");
                strBuilderDeleteWhere.append("Delete from SacoNumSerie Where NumRegisto >= 0 and (");

                int idx = 0;
                for(idx=0;idx < m_listaArmazens.size();idx++) {
                    strBuilderOrWhere.append(" Armazem=? ");
                    strBuilderDeleteWhere.append(" Armazem=? ");

                    if (idx < m_listaArmazens.size()-1) {
                        strBuilderOrWhere.append(" or ");
                        strBuilderDeleteWhere.append(" or ");
                    }

                    // Every location row for this warehouse and salesperson is marked 'S', which
                    // clears the condition that TemLocalizacoesFixadas checks on the next send.
                    db.Database().execSQL("Update InventarioArmLoc Set Processado='S' Where Armazem=? and Vendedor=?",new String[]{m_listaArmazens.get(idx), m_Vendedor});

                }

                strBuilderOrWhere.append(")");
                strBuilderDeleteWhere.append(")");

                ContentValues myValues = new ContentValues();
                // Counted rows move from 1 to 2 and their quantity resets to 0, so the next send,
                // which copies only Inventariado=1, will not resend them.
                myValues.put("Inventariado",2);
                myValues.put("Quantidade", 0);


                // These local changes run as separate statements, so an exception partway through
                // leaves the earlier ones in place.
                db.Update("ProdutosInventario", myValues, strBuilderOrWhere.toString(),valores);
                db.Database().execSQL(strBuilderDeleteWhere.toString(), valores);

                db.close();
                // Limpar BD Transferencia
                DB_Transf dbtransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
                dbtransf.open();
                // The transfer copy is emptied only after success; on failure its rows stay until
                // the next send clears them at the start.
                dbtransf.Database().execSQL("delete from  ProdutosInventario ");
                dbtransf.close();

                if (responseString.startsWith("inf_")) {
                    // substring(4) drops the four-character "inf_" prefix.
                    m_msgretorno = responseString.substring(4);
                }
            }
        } catch (Exception e) {
            // An exception here, including one from the local database after the server has
            // already accepted the upload, returns false with the exception message.
            retorno = false;
            m_msgretorno = e.getMessage();
        }

        return retorno;
    }



    /**
     * Shows a progress dialog on the UI thread, builds the transfer database and calls the web
     * service in doInBackground, then reports the result on the UI thread.
     */
    private class EnviaRecolhasInventario extends AsyncTask<Void, Void, Boolean> {
        /**
         * The dialog is created when the task object is constructed in enviaRecolhas, using the
         * outer context.
         */
        private ProgressDialog dialog = new ProgressDialog (m_ctx);

        @Override
        protected void onPreExecute () {
            dialog.setMessage("Enviando Recolhas de Inventário!");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            // ---- Constroi BD de Transferencia

            DB_Transf trfdb = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);

            trfdb.open();
            // Rows left from an earlier send are cleared so only this send's counted rows are
            // uploaded.
            trfdb.Database().execSQL("Delete from ProdutosInventario");


            DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbemp.open();

            String[] valores= Funcoes.ArrayList2Array(m_listaArmazens);
            // Uses the same one-placeholder-per-warehouse OR clause as the later update, so both
            // select and update the same rows.
            StringBuilder strBuilder = new StringBuilder(" Select * from ProdutosInventario Where Inventariado=1 and (");

            int idx = 0;
            for(idx=0;idx < m_listaArmazens.size();idx++) {
                  strBuilder.append(" Armazem=? ");

                if (idx < m_listaArmazens.size()-1)
                    strBuilder.append(" or ");
            }

            strBuilder.append(")");


            Cursor myCursor = dbemp.Database().rawQuery(strBuilder.toString(), valores);
                if (myCursor != null) {

                    // Only the columns named below are copied. Quantidade and Existencia are read
                    // as doubles, Inventariado as an int and the rest as strings.
                    while (myCursor.moveToNext()) {
                        ContentValues myCV = new ContentValues();
                        myCV.put("Codigo", myCursor.getString(myCursor.getColumnIndex("Codigo")));
                        myCV.put("CodigoBarras", myCursor.getString(myCursor.getColumnIndex("CodigoBarras")));
                        myCV.put("Descricao", myCursor.getString(myCursor.getColumnIndex("Descricao")));

                        myCV.put("IvaTabVenda", myCursor.getString(myCursor.getColumnIndex("IvaTabVenda")));
                        myCV.put("IvaTabCompra", myCursor.getString(myCursor.getColumnIndex("IvaTabCompra")));
                        myCV.put("Armazem", myCursor.getString(myCursor.getColumnIndex("Armazem")));
                        myCV.put("Localizacao", myCursor.getString(myCursor.getColumnIndex("Localizacao")));
                        myCV.put("Lote", myCursor.getString(myCursor.getColumnIndex("Lote")));
                        myCV.put("Estacao", myCursor.getString(myCursor.getColumnIndex("Estacao")));
                        myCV.put("Sexo", myCursor.getString(myCursor.getColumnIndex("Sexo")));
                        myCV.put("Referencia", myCursor.getString(myCursor.getColumnIndex("Referencia")));
                        myCV.put("Modelo", myCursor.getString(myCursor.getColumnIndex("Modelo")));
                        myCV.put("Cor", myCursor.getString(myCursor.getColumnIndex("Cor")));
                        myCV.put("Tamanho", myCursor.getString(myCursor.getColumnIndex("Tamanho")));
                        myCV.put("Comprimento", myCursor.getString(myCursor.getColumnIndex("Comprimento")));
                        myCV.put("Fornecedor", myCursor.getString(myCursor.getColumnIndex("Fornecedor")));
                        myCV.put("Quantidade", myCursor.getDouble(myCursor.getColumnIndex("Quantidade")));
                        myCV.put("Existencia", myCursor.getDouble(myCursor.getColumnIndex("Existencia")));
                        myCV.put("Inventariado", myCursor.getInt(myCursor.getColumnIndex("Inventariado")));
                        myCV.put("Identifica", myCursor.getString(myCursor.getColumnIndex("Identifica")));

                        myCV.put("DataSys", myCursor.getString(myCursor.getColumnIndex("DataSys")));

                        myCV.put("UDI", myCursor.getString(myCursor.getColumnIndex("UDI")));
                        myCV.put("SAFT_SerialNumber", myCursor.getString(myCursor.getColumnIndex("SAFT_SerialNumber")));

                        trfdb.Insert("ProdutosInventario", myCV);
                    }
                    myCursor.close();

                }


            //////////// Incluir a configuração //////////////////////////
            Cursor myCursor2 = dbemp.Database().rawQuery("Select comando from ParamGeral", null);
            // Configura is cleared before each insert, so after the loop it holds only the last
            // ParamGeral command read.
            if (myCursor2 != null) {

                while (myCursor2.moveToNext()) {

                    ContentValues myCV = new ContentValues();
                    myCV.put("Comando", myCursor2.getString(myCursor2.getColumnIndex("Comando")));

                    trfdb.ExecSQL("Delete from configura");

                    trfdb.Insert("Configura", myCV);
                }
                myCursor2.close();
            }


            // Both databases are closed before the upload, so the copied rows are in the transfer
            // database file when its bytes are read.
            dbemp.close();
            trfdb.close();



            // The upload and the local updates also run on this background thread, and their
            // boolean result becomes onPostExecute's argument.
            return RecolhasInventarioToWebService();

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // The listener is called before the progress dialog is dismissed.
            if (thisInstance.onFinished != null) {
                onFinished.onFinished(result,m_msgretorno);
            }

            dialog.dismiss();

            return;
        }

    }

}
