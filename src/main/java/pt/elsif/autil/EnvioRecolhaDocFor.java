/*
 * Sends the supplier-document lines the user has marked to a SOAP web service. EnviaDocumentos
 * starts an AsyncTask. Its background step empties the transfer database's tables and copies into
 * them the matching unsent DocFor rows from the company database, plus related MVO_Movimentos,
 * MedicAlteraPrecos, TabProdutoLotePreco and ParamGeral rows. RecolhasDocForToWebService then
 * reads the transfer database file as bytes and posts it with connection and licence parameters.
 * When the task finishes on the UI thread, the result, the same list and the message in
 * m_msgretorno go to the listener, which must be set before the task completes.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each instance holds the inputs and the shared message field; the background step writes
 * m_msgretorno and onPostExecute reads it after doInBackground returns.
 */
public class EnvioRecolhaDocFor {

    private Context m_ctx = null;
    /**
     * Only lines with Enviar set supply the Tipo/Fornecedor pairs used to select rows; the same
     * list object is handed back to the listener.
     */
    private ArrayList<DocFor> m_listaDocFor;
    /**
     * Sent as the "Data" parameter of the SOAP request and used nowhere else.
     */
    private String m_Data = "";
    /**
     * Filled by RecolhasDocForToWebService with a server error, the exception message or the text
     * after an "inf_" prefix; left unchanged when the reply is exactly "0".
     */
    private String m_msgretorno = "";
    private onFinishedListener onFinished = null;
    /**
     * Lets the inner task reach the outer listener field; it refers to the same object as
     * EnvioRecolhaDocFor.this.
     */
    EnvioRecolhaDocFor thisInstance = this;
    /**
     * Bound to the context's main looper, so Runnables posted from the background thread run on
     * the UI thread.
     */
    private Handler handler;

    public EnvioRecolhaDocFor(Context ctx, String sData, ArrayList<DocFor> listaDocFor) {
        handler = new Handler(ctx.getMainLooper());
        m_ctx = ctx;
        m_Data = sData;
        m_listaDocFor = listaDocFor;
    }

    //region Eventos
    public interface onFinishedListener {
        void onFinished(boolean ok, ArrayList<DocFor> listaDocFor, String msgRetorno);
    }

    //CHAMADA PARA SETAR O EVENTO
    public void setOnFinishedListener(onFinishedListener listener) {
        // Replaces any earlier listener; with null, onPostExecute skips the notification.
        onFinished = listener;
    }
    //endregion

    //INICIAR EXECUCAO DA TAREFA
    public void EnviaDocumentos() {
        // A new task is built per call because an AsyncTask instance can be executed only once.
        EnviaRecolhasDocFor task = new EnviaRecolhasDocFor();

        task.execute();
    }

    /**
     * Lets code running in doInBackground show Toasts, which have to be created on the UI thread.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    /**
     * Runs the copy and the upload off the UI thread, with a progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    private class EnviaRecolhasDocFor extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created with m_ctx when the task object is built in EnviaDocumentos, and shown from
         * onPreExecute on the UI thread.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Enviando Recolhas de Documentos de Fornecedores!");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The transfer database is the file that is later read and uploaded, so everything the
            // server needs is copied into it.
            DB_Transf dbTransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
            dbTransf.open();

            //Criar os campos Preco e PrecoAlterado
            try {
                // Adds the Preco column and turns nulls into 0; any exception is ignored so that
                // the rest of the preparation still runs.
                dbTransf.AddField("DocFor", "Preco", "real null");
                dbTransf.Database().execSQL("Update DocFor Set Preco=0 Where Preco Is Null");
            } catch (Exception ex) {
                //Ignorar erros
            }
            try {
                // Same step for PrecoAlterado, also with any exception ignored.
                dbTransf.AddField("DocFor", "PrecoAlterado", "integer null");
                dbTransf.Database().execSQL("Update DocFor Set PrecoAlterado=0 Where PrecoAlterado Is Null");
            } catch (Exception ex) {
                //Ignorar erros
            }

            // The four tables are emptied before the copy, so the uploaded file holds only rows
            // gathered in this run.
            dbTransf.Database().execSQL("Delete from DocFor");

            dbTransf.Database().execSQL("Delete from MVO_Movimentos");

            dbTransf.Database().execSQL("Delete from TabProdutoLotePreco");
            
            dbTransf.Database().execSQL("Delete from MedicAlteraPrecos");


            // The company database is the source of every row copied below.
            DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbEmpresa.open();

            // Bind arguments in the same order as the ? markers: Tipo then Fornecedor for each
            // marked line.
            ArrayList<String> listaQuery = new ArrayList<String>();
            StringBuilder Sql_str = new StringBuilder();

            String tempWhere = "";
            // Example: marked lines (A, F1) and (B, F2) give " Select * from DocFor Where
            // Enviado=0 and ( ( Tipo=? and Fornecedor=? ) or ( Tipo=? and Fornecedor=? ))" with
            // arguments A, F1, B, F2.
            Sql_str.append(" Select * from DocFor Where Enviado=0 and (");

            for (int nLinha = 0; nLinha < m_listaDocFor.size(); nLinha++) {
                if (m_listaDocFor.get(nLinha).Enviar) {
                    //Filtrar segundo as linhas marcadas para enviar

                    listaQuery.add(m_listaDocFor.get(nLinha).Tipo);
                    listaQuery.add(m_listaDocFor.get(nLinha).Fornecedor);

                    Sql_str.append(" ( Tipo=? and Fornecedor=? )");
                    // The " or" is skipped only for the list's last element, so when that element
                    // is not marked the text ends in " or", which is removed below.
                    if (nLinha < (m_listaDocFor.size() - 1))
                        Sql_str.append(" or");
                }
            }

            tempWhere = Sql_str.toString();
            // Example: with three lines where only the first two are marked, the text ends
            // "...Fornecedor=? ) or"; the last two characters are cut before the closing
            // parenthesis is added.
            if (tempWhere.endsWith("or")) {
                tempWhere = tempWhere.substring(0, tempWhere.length() - 2);
                Sql_str = new StringBuilder();
                Sql_str.append(tempWhere);
            }
            Sql_str.append(")");

            ArrayList<String> listaIdentifica = new ArrayList<String>();

            ContentValues values;
            // listaQuery is converted to an array and passed as the selection arguments, so the
            // Tipo and Fornecedor values are bound rather than pasted into the SQL.
            Cursor cr = dbEmpresa.Database().rawQuery(Sql_str.toString(), Funcoes.ArrayList2Array(listaQuery));

            if (cr != null) {
                while (cr.moveToNext()) {

                    // Each copied row's Identifica is kept to select its MVO movements afterwards.
                    listaIdentifica.add(cr.getString(cr.getColumnIndex("Identifica")));


                    // Copies the row column by column; every column name read here must exist in
                    // the company table, and every key must exist in the transfer table.
                    values = new ContentValues();
                    values.put("Utilizador", cr.getString(cr.getColumnIndex("Utilizador")));
                    values.put("Vendedor", cr.getString(cr.getColumnIndex("Vendedor")));
                    values.put("Fornecedor", cr.getString(cr.getColumnIndex("Fornecedor")));
                    values.put("Tipo", cr.getString(cr.getColumnIndex("Tipo")));
                    values.put("Armazem", cr.getString(cr.getColumnIndex("Armazem")));
                    values.put("Localizacao", cr.getString(cr.getColumnIndex("Localizacao")));
                    values.put("Produto", cr.getString(cr.getColumnIndex("Produto")));
                    values.put("Descricao", cr.getString(cr.getColumnIndex("Descricao")));
                    values.put("DescricaoAgeMar", cr.getString(cr.getColumnIndex("DescricaoAgeMar")));
                    values.put("Quantidade", cr.getDouble(cr.getColumnIndex("Quantidade")));
                    values.put("LoteC", cr.getString(cr.getColumnIndex("LoteC")));
                    values.put("LoteD", cr.getString(cr.getColumnIndex("LoteD")));
                    values.put("LoteDataFabrico", cr.getString(cr.getColumnIndex("LoteDataFabrico")));
                    values.put("LoteDataValidade", cr.getString(cr.getColumnIndex("LoteDataValidade")));
                    values.put("EstacaoC", cr.getString(cr.getColumnIndex("EstacaoC")));
                    values.put("EstacaoD", cr.getString(cr.getColumnIndex("EstacaoD")));
                    values.put("SexoC", cr.getString(cr.getColumnIndex("SexoC")));
                    values.put("SexoD", cr.getString(cr.getColumnIndex("SexoD")));
                    values.put("ReferenciaC", cr.getString(cr.getColumnIndex("ReferenciaC")));
                    values.put("ReferenciaD", cr.getString(cr.getColumnIndex("ReferenciaD")));
                    values.put("ModeloC", cr.getString(cr.getColumnIndex("ModeloC")));
                    values.put("ModeloD", cr.getString(cr.getColumnIndex("ModeloD")));
                    values.put("CorC", cr.getString(cr.getColumnIndex("CorC")));
                    values.put("CorD", cr.getString(cr.getColumnIndex("CorD")));
                    values.put("TamanhoC", cr.getString(cr.getColumnIndex("TamanhoC")));
                    values.put("TamanhoD", cr.getString(cr.getColumnIndex("TamanhoD")));
                    values.put("ComprimentoC", cr.getString(cr.getColumnIndex("ComprimentoC")));
                    values.put("ComprimentoD", cr.getString(cr.getColumnIndex("ComprimentoD")));
                    values.put("Fornece", cr.getString(cr.getColumnIndex("Fornece")));
                    values.put("Identifica", cr.getString(cr.getColumnIndex("Identifica")));
                    values.put("SAFT_SerialNumber", cr.getString(cr.getColumnIndex("SAFT_SerialNumber")));
                    // Preco and PrecoAlterado are the columns ensured in the transfer table at the
                    // start of this method.
                    values.put("Preco", cr.getDouble(cr.getColumnIndex("Preco")));
                    values.put("PrecoAlterado", cr.getInt(cr.getColumnIndex("PrecoAlterado")));
                    values.put("UDI", cr.getString(cr.getColumnIndex("UDI")));
                    values.put("MC_Arm_Perc", cr.getDouble(cr.getColumnIndex("MC_Arm_Perc")));
                    values.put("MC_Arm_Valor", cr.getDouble(cr.getColumnIndex("MC_Arm_Valor")));
                    values.put("MC_Farm_Perc", cr.getDouble(cr.getColumnIndex("MC_Farm_Perc")));
                    values.put("MC_Farm_Valor", cr.getDouble(cr.getColumnIndex("MC_Farm_Valor")));
                    values.put("MC_Farm_Fee", cr.getDouble(cr.getColumnIndex("MC_Farm_Fee")));
                    values.put("MC_Farm_INF", cr.getDouble(cr.getColumnIndex("MC_Farm_INF")));
                    values.put("MC_PrecoBase", cr.getDouble(cr.getColumnIndex("MC_PrecoBase")));
                    values.put("MC_ValorMargem", cr.getDouble(cr.getColumnIndex("MC_ValorMargem")));
                    values.put("MC_Escalao", cr.getString(cr.getColumnIndex("MC_Escalao")));
                    values.put("MC_PVP", cr.getDouble(cr.getColumnIndex("MC_PVP")));
                    values.put("MC_PVPMax", cr.getDouble(cr.getColumnIndex("MC_PVPMax")));
                    values.put("MC_PVA", cr.getDouble(cr.getColumnIndex("MC_PVA")));
                    values.put("MC_IvaTaxaCompra", cr.getDouble(cr.getColumnIndex("MC_IvaTaxaCompra")));
                    values.put("MC_Port1041", cr.getDouble(cr.getColumnIndex("MC_Port1041")));
                    values.put("NumEnc", cr.getString(cr.getColumnIndex("NumEnc")));
                    // Insert returns the new row id, which is only written to the log.
                    long longReg = dbTransf.Insert("DocFor", values);

                    Log.w("REG", longReg + "");

                }
                cr.close();
                
                
                
                // ParamGeral commands are copied into the transfer database's Configura table.
                Cursor crConfig = dbEmpresa.Database().rawQuery("Select comando from ParamGeral", null);

                if (crConfig != null) {
                    while (crConfig.moveToNext()) {
                        values = new ContentValues();
                        values.put("Comando", crConfig.getString(crConfig.getColumnIndex("Comando")));
                        // Configura is emptied before each insert, so after the loop it holds only
                        // the Comando of the last ParamGeral row read.
                        dbTransf.ExecSQL("Delete from configura");
                        dbTransf.Insert("Configura", values);
                    }
                    crConfig.close();
                }
                
                // Movements are selected by the Identifica values of the DocFor rows just copied.
                StringBuilder Sql_str_MVO = new StringBuilder(" Select * from MVO_Movimentos Where NumRegisto > 0 ");
                StringBuilder tempWhereMVO = new StringBuilder();
                ArrayList<String> listaIdentificaMVO = new ArrayList<String>();

                for (int i = 0; i < listaIdentifica.size(); i++) {
                    // Blank identifiers are skipped, so they add neither a marker nor an argument.
                    if (listaIdentifica.get(i).trim().length() > 0) {
                        listaIdentificaMVO.add(listaIdentifica.get(i));

                        if (tempWhereMVO.length() > 0) tempWhereMVO.append(" or ");
                        tempWhereMVO.append("IdentificaOrigem=?");
                    }
                }
                // Example: two non-blank identifiers give "... Where NumRegisto > 0  and
                // (IdentificaOrigem=? or IdentificaOrigem=?)".
                Sql_str_MVO.append(" and (").append(tempWhereMVO.toString()).append(")");

                Cursor crMVO = dbEmpresa.Database().rawQuery(Sql_str_MVO.toString(), Funcoes.ArrayList2Array(listaIdentificaMVO));

                if (crMVO != null) {
                    while (crMVO.moveToNext()) {
                        values = new ContentValues();
                        values.put("IdentificaOrigem", crMVO.getString(crMVO.getColumnIndex("IdentificaOrigem")));
                        values.put("Acao", crMVO.getString(crMVO.getColumnIndex("Acao")));
                        values.put("TipoCodigo", crMVO.getString(crMVO.getColumnIndex("TipoCodigo")));
                        values.put("ProdutoWEuroGest", crMVO.getString(crMVO.getColumnIndex("ProdutoWEuroGest")));
                        values.put("Produto", crMVO.getString(crMVO.getColumnIndex("Produto")));
                        values.put("NumeroSerie", crMVO.getString(crMVO.getColumnIndex("NumeroSerie")));
                        values.put("Lote", crMVO.getString(crMVO.getColumnIndex("Lote")));
                        values.put("DataValidade", crMVO.getString(crMVO.getColumnIndex("DataValidade")));
                        values.put("NumeroNacional", crMVO.getString(crMVO.getColumnIndex("NumeroNacional")));
                        values.put("Processado", crMVO.getString(crMVO.getColumnIndex("Processado")));
                        values.put("Utilizador", crMVO.getString(crMVO.getColumnIndex("Utilizador")));
                        values.put("DataSys", crMVO.getString(crMVO.getColumnIndex("DataSys")));

                        // A failing insert is printed and skipped, so the remaining movements are
                        // still copied.
                        try {
                            dbTransf.Insert("MVO_Movimentos", values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }
                crMVO.close();


                
                
                //Update dos Precos Modificados
                Cursor crMedic = dbEmpresa.Database().rawQuery("Select * from MedicAlteraPrecos Where IfNull(Enviado,0)=0", null);
    
                // Copies the price changes whose Enviado is null or 0; Enviado itself is copied
                // with its value, which getInt reads as 0 for a null.
                if (crMedic != null) {
                    while (crMedic.moveToNext()) {
                        values = new ContentValues();
                        values.put("Produto", crMedic.getString(crMedic.getColumnIndex("Produto")));
                        values.put("Campo", crMedic.getString(crMedic.getColumnIndex("Campo")));
                        values.put("PrecoAlt", crMedic.getDouble(crMedic.getColumnIndex("PrecoAlt")));
                        values.put("Enviado", crMedic.getInt(crMedic.getColumnIndex("Enviado")));
                        
                        try {
                            dbTransf.Insert("MedicAlteraPrecos", values);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    crMedic.close();
                }


                //Actividades Lotes
                Cursor crActLotes = dbEmpresa.Database().rawQuery("Select * from TabProdutoLotePreco Where Act_Activa=1", null);
    
                // Copies only lot price activities that are active (Act_Activa=1), with all seven
                // PVP levels and the warehouse prices.
                if (crActLotes != null) {
                    while (crActLotes.moveToNext()) {
                        values = new ContentValues();
                        values.put("Produto", crActLotes.getString(crActLotes.getColumnIndex("Produto")));
                        values.put("Lote", crActLotes.getString(crActLotes.getColumnIndex("Lote")));
                        values.put("PrecoVenda", crActLotes.getDouble(crActLotes.getColumnIndex("PrecoVenda")));
                        values.put("Utilizador", crActLotes.getString(crActLotes.getColumnIndex("Utilizador")));
                        values.put("DataSys", crActLotes.getString(crActLotes.getColumnIndex("DataSys")));
                        values.put("Act_Activa", crActLotes.getInt(crActLotes.getColumnIndex("Act_Activa")));
                        values.put("Act_PVP1", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP1")));
                        values.put("Act_PVP2", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP2")));
                        values.put("Act_PVP3", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP3")));
                        values.put("Act_PVP4", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP4")));
                        values.put("Act_PVP5", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP5")));
                        values.put("Act_PVP6", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP6")));
                        values.put("Act_PVP7", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PVP7")));
                        values.put("Act_PrecoVendaArm", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PrecoVendaArm")));
                        values.put("Act_PrecoVendaArmPVP", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PrecoVendaArmPVP")));
                        values.put("Act_PrecoVendaArmPVPMax", crActLotes.getDouble(crActLotes.getColumnIndex("Act_PrecoVendaArmPVPMax")));
                        values.put("Armazem", crActLotes.getString(crActLotes.getColumnIndex("Armazem")));
                        
                        try {
                            dbTransf.Insert("TabProdutoLotePreco", values);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    crActLotes.close();
                    
                }
    
            }
            // Both databases are closed before the upload step reads the transfer database file
            // from disk.
            dbEmpresa.close();
            dbTransf.close();

            // The boolean returned here is the result onPostExecute receives.
            return RecolhasDocForToWebService();


        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground; the listener gets the result, the list
            // passed to the constructor and the message set during the upload.
            super.onPostExecute(result);
            
            //Atribuir o evento, para enviar de volta o resultado
            if (thisInstance.onFinished != null)
                thisInstance.onFinished.onFinished(result, m_listaDocFor, m_msgretorno);

            // The dialog is dismissed only after the listener returns.
            dialog.dismiss();
        }
    }

    /**
     * Builds the SOAP request, sends it and decides the result from the reply: true for "0" or a
     * reply starting with "inf_", false for any other reply or any exception, with m_msgretorno
     * set to match. It is called from doInBackground, so it runs off the UI thread.
     */
    private boolean RecolhasDocForToWebService() {
        String WS_AUtilService_ServerAddress = MainMod.WS_AUtilService_ServerAddress;
        // The operation name here and SOAP_ACTION below must both match the service's contract.
        SoapObject request = new SoapObject("http://tempuri.org/", "AUtil_RecolhasDocFor");

        // Each parameter is a named PropertyInfo added to the request; the names must match the
        // service's parameter names.
        PropertyInfo propertyPP = new PropertyInfo();
        propertyPP.setName("pp");
        propertyPP.setValue("PP_PLACEHOLDER");
        request.addProperty(propertyPP);

        PropertyInfo propertyData = new PropertyInfo();
        propertyData.setName("Data");
        propertyData.setValue(m_Data);
        request.addProperty(propertyData);

        PropertyInfo propertyPPK = new PropertyInfo();
        propertyPPK.setName("AssemblyKeyp");

        // If the bytes cannot be turned into a String, the exception is swallowed and the property
        // is added without a value.
        try {
            propertyPPK.setValue(new String(MainMod.AssemblyKeyP, "UTF8"));
        } catch (Exception ex) {

        }

        request.addProperty(propertyPPK);

        PropertyInfo propertyS = new PropertyInfo();
        propertyS.setName("s");
        propertyS.setValue(MainMod.WS_AUtilService_SQLServer);
        request.addProperty(propertyS);

        PropertyInfo propertyDb = new PropertyInfo();
        propertyDb.setName("db");
        propertyDb.setValue(MainMod.WS_AUtilService_SQLDataBase);
        request.addProperty(propertyDb);

        PropertyInfo propertyU = new PropertyInfo();
        propertyU.setName("u");
        propertyU.setValue(MainMod.WS_AUtilService_SQLLogin);
        request.addProperty(propertyU);

        PropertyInfo propertyP = new PropertyInfo();
        propertyP.setName("p");
        propertyP.setValue(MainMod.WS_AUtilService_SQLPassword);
        request.addProperty(propertyP);


        //ficheiro DB 
        byte[] BytesDB = new byte[1];

        try {
            // Path of the transfer database, built from the package name and the transfer database
            // name.
            File f = new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + MainMod.DB_EmpresaNameTempTransf);
            // The buffer is sized to the file length, cast to int, and a single read fills it.
            BytesDB = new byte[(int) f.length()];

            FileInputStream fin = new FileInputStream(f);
            fin.read(BytesDB);
            fin.close();


        } catch (Exception ex) {
            // Plays the failure signal and posts the Toast through the main-looper handler,
            // because this code runs on the background thread.
            VibraSounds.Play_Fail(m_ctx);
            final String msgErro = ex.getMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(m_ctx, msgErro, Toast.LENGTH_LONG).show();
                }
            });
        }

        String Identificador = "";
        File Ficheiro = null;
        try {
            // A temp file is created only to get a unique generated name and is deleted at once;
            // if creation fails, Identificador stays empty.
            Ficheiro = File.createTempFile("AUTLTrans", null);
            Identificador = Ficheiro.getName();

            Ficheiro.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PropertyInfo propertyDb_filename = new PropertyInfo();
        propertyDb_filename.setName("db_filename");
        // Example: a generated name "AUTLTrans123.tmp" (createTempFile adds ".tmp" when the suffix
        // is null) gives the transfer database name followed by "_AUTLTrans123.tmp".
        propertyDb_filename.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + Identificador);
        request.addProperty(propertyDb_filename);

        PropertyInfo propertyDb_data = new PropertyInfo();
        propertyDb_data.setName("db_data");
        // The raw bytes are serialized as base64 by the MarshalBase64 registered before the call.
        propertyDb_data.setValue(BytesDB);
        request.addProperty(propertyDb_data);


        //Licenca
        PropertyInfo propertySL = new PropertyInfo();
        // The licence server, login and password are sent as separate parameters.
        propertySL.setName("sl");
        propertySL.setValue(MainMod.WS_AUtilService_SQLServerLIC);
        request.addProperty(propertySL);

        PropertyInfo propertyUL = new PropertyInfo();
        propertyUL.setName("ul");
        propertyUL.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
        request.addProperty(propertyUL);

        PropertyInfo propertyPL = new PropertyInfo();
        propertyPL.setName("pl");
        propertyPL.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
        request.addProperty(propertyPL);


        // SOAP 1.1 envelope; dotNet makes ksoap2 use the parameter encoding a .NET service
        // expects.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // A timeout of Integer.MAX_VALUE milliseconds means that, in practice, the call waits as
        // long as the server takes.
        HttpTransportSE transport = new HttpTransportSE(WS_AUtilService_ServerAddress, Integer.MAX_VALUE);

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_RecolhasDocFor";


        boolean Importou = false;


        try {
            // Must be registered on the envelope before transport.call, or the byte[] parameter
            // cannot be serialized.
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            transport.call(SOAP_ACTION, envelope);
            String resultado = envelope.getResponse().toString();

            // "0" and any reply starting with "inf_" both count as success; on success DocFor in
            // the transfer database is emptied.
            if (resultado.equals("0") || resultado.startsWith("inf_")) {
                Importou = true;

                // The company database is opened and closed again with no work in between.
                DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                dbEmpresa.open();
                dbEmpresa.close();

                DB_Transf dbTransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
                dbTransf.open();
                // Only DocFor is cleared here; the other transfer tables keep their rows until the
                // next run empties them.
                dbTransf.Database().execSQL("delete from DocFor ");
                dbTransf.close();

            } else {
                Importou = false;
                // Any other reply is a failure, and the server text follows a fixed error prefix
                // in the message.
                m_msgretorno = "Ocorreu um erro no servidor.\n" + resultado;
            }

            try {
                // An "inf_" reply keeps the result true and passes the rest of the text to the
                // listener, e.g. "inf_3 linhas" becomes "3 linhas".
                if (resultado.startsWith("inf_"))
                    m_msgretorno = resultado.substring(4);
            } catch (Exception ex) {
                m_msgretorno = ex.getMessage();
            }

        } catch (Exception e) {
            // A failure in the call or in reading the response gives false, with the exception's
            // message as the text for the listener.
            Importou = false;
            m_msgretorno = e.getMessage();
        }


        return Importou;
    }
}
