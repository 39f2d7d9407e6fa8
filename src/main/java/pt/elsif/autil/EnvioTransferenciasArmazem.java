/*
 * Copies the warehouse transfer rows that match one option type and a set of origin/destination
 * warehouse pairs from the company database into a temporary transfer database, together with the
 * command value from ParamGeral, then uploads the bytes of that database file to a SOAP web
 * service. The caller builds the object with context, option, date, user and pair list, may set a
 * finished listener, and then calls EnviaTransferencia to start an AsyncTask. The copy and the
 * SOAP call run in doInBackground on a worker thread. Errors are posted to the main thread through
 * a Handler, and onPostExecute hands the service reply to the listener.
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

public class EnvioTransferenciasArmazem {
    /**
     * Callback that receives the web service response text, or an empty string when the SOAP call
     * throws.
     */
    public interface onFinishedListener {

        void onFinished(String Resultados);
    }


    /**
     * Stays null unless setOnFinishedListener is called, and then the result is discarded.
     */
    private onFinishedListener onFinished = null;
    /**
     * Bound to the main looper in the constructor, so runnables posted from the background task
     * can show Toasts and alerts.
     */
    private Handler handler;   // need for call UI from calling Activity thread
    private  Context m_ctx;
    /**
     * Each origin/destination pair adds one "(ArmOri=? and ArmDest=?)" clause to the copy query.
     */
    private ArrayList<RegistoTransferenciaArmazem> m_listaArmazens;
    private int m_TipoOpcao=0;
    private String m_Data="";
    private String m_Utilizador="";
    /**
     * Outer-instance reference that onPostExecute uses to read the listener.
     */
    EnvioTransferenciasArmazem thisInstance=this;
    public EnvioTransferenciasArmazem(Context ctx, final int TipoOpcao, final String Data, final String Utilizador, final ArrayList<RegistoTransferenciaArmazem> listaArmazens)
    {
        // Uses the context's main looper, so posted work runs on the main thread whichever thread
        // built this object.
        handler= new Handler(ctx.getMainLooper());
        m_ctx = ctx;
        m_TipoOpcao=TipoOpcao;
        m_Data=Data;
        m_Utilizador=Utilizador;
        m_listaArmazens=listaArmazens;
    }
    public void setOnFinishedListener(onFinishedListener listener)
    {
        this.onFinished=listener;
    }

    /**
     * A new task is created per call because an AsyncTask instance can be executed only once.
     * AsyncTask.execute is meant to be called from the main thread.
     */
    public void EnviaTransferencia()
    {
        new EnviaTransferencias().execute();
    }


    /**
     * Queues the runnable on the main-thread handler and returns at once, without waiting for it
     * to run.
     */
    private void runOnUiThread(Runnable runnable)
    {
        handler.post(runnable);
    }

    private class EnviaTransferencias extends AsyncTask< Void, Void, String>
    {

        /**
         * Created in the task constructor, shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog dialog;


        public EnviaTransferencias() {
            dialog =  new ProgressDialog(m_ctx);
        }


        /**
         * Runs on the main thread before doInBackground starts.
         */
        protected void onPreExecute() {
            this.dialog.setMessage("Enviando Transferências");
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {


            DB_Transf empresaTransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);

            empresaTransf.open();

            // Empties the temporary table so the uploaded file holds only the rows copied by this
            // run.
            empresaTransf.Database().execSQL("Delete from TransferenciasArmazens");

                // abre a empresa origem para copiar os dados para a base de dados de transferencia
            DB_Empresa empresaTransfOri = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            empresaTransfOri.open();
            Cursor cursor;



            // The parameter list starts with TipoOpcao as text, followed by each pair's origin and
            // destination in the same order as the placeholders.
            StringBuilder sqlWhere= new StringBuilder("");
            ArrayList<String> parametros = new ArrayList<>();
            parametros.add(""+ m_TipoOpcao);

            // For pairs A→B and C→D the query becomes "...where TipoOpcao=? and ( (ArmOri=? and
            // ArmDest=?) or (ArmOri=? and ArmDest=?))" with parameters [opt, A, B, C, D].
            for(int x=0; x< m_listaArmazens.size();x++)
            {
                RegistoTransferenciaArmazem r = m_listaArmazens.get(x);
                parametros.add(r.ArmOri);
                parametros.add(r.ArmDest);
                sqlWhere.append("(ArmOri=? and ArmDest=?)");
                // Adds " or " only between clauses, never after the last one.
                if(x<m_listaArmazens.size()-1)
                    sqlWhere.append(" or ");
            }

            StringBuilder query = new StringBuilder("Select * from TransferenciasArmazens where TipoOpcao=? and ( ");
            query.append(sqlWhere).append(")");

            cursor = empresaTransfOri.Database().rawQuery (query.toString(), Funcoes.ArrayList2Array(parametros));

            ContentValues values;

            // Copies each matched row column by column into the temporary table; Quantidade is
            // read as a double and every other column as a string.
            if(cursor!=null) {
                while (cursor.moveToNext()) {
                    values = new ContentValues();
                    values.put("TipoOpcao", cursor.getString(cursor.getColumnIndex("TipoOpcao")));
                    values.put("Produto", cursor.getString(cursor.getColumnIndex("Produto")));
                    values.put("IvaTabVenda", cursor.getString(cursor.getColumnIndex("IvaTabVenda")));
                    values.put("IvaTabCompra", cursor.getString(cursor.getColumnIndex("IvaTabCompra")));
                    values.put("ArmOri", cursor.getString(cursor.getColumnIndex("ArmOri")));
                    values.put("ArmDest", cursor.getString(cursor.getColumnIndex("ArmDest")));
                    values.put("Observacoes", cursor.getString(cursor.getColumnIndex("Observacoes")));
                    values.put("Vendedor", cursor.getString(cursor.getColumnIndex("Vendedor")));
                    values.put("LocalizacaoOrigem", cursor.getString(cursor.getColumnIndex("LocalizacaoOrigem")));
                    values.put("LocalizacaoDestino", cursor.getString(cursor.getColumnIndex("LocalizacaoDestino")));
                    values.put("Lote", cursor.getString(cursor.getColumnIndex("Lote")));
                    values.put("Estacao", cursor.getString(cursor.getColumnIndex("Estacao")));
                    values.put("Sexo", cursor.getString(cursor.getColumnIndex("Sexo")));
                    values.put("Referencia", cursor.getString(cursor.getColumnIndex("Referencia")));
                    values.put("Modelo", cursor.getString(cursor.getColumnIndex("Modelo")));
                    values.put("Cor", cursor.getString(cursor.getColumnIndex("Cor")));
                    values.put("Tamanho", cursor.getString(cursor.getColumnIndex("Tamanho")));
                    values.put("Comprimento", cursor.getString(cursor.getColumnIndex("Comprimento")));
                    values.put("Fornecedor", cursor.getString(cursor.getColumnIndex("Fornecedor")));
                    values.put("Quantidade", cursor.getDouble(cursor.getColumnIndex("Quantidade")));
                    values.put("DataSys", cursor.getString(cursor.getColumnIndex("DataSys")));
                    values.put("Utilizador", cursor.getString(cursor.getColumnIndex("Utilizador")));
                    values.put("Identifica", cursor.getString(cursor.getColumnIndex("Identifica")));
                    values.put("SAFT_SerialNumber", cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber")));
                    values.put("UDI", cursor.getString(cursor.getColumnIndex("UDI")));

                    empresaTransf.Insert("TransferenciasArmazens", values);

                }

                cursor.close();
            }
//----------------------------------------------------------------------------------------------------------------------------
//- Comando
//----------------------------------------------------------------------------------------------------------------------------
            cursor = empresaTransfOri.Database().rawQuery ("Select comando from ParamGeral", null);

            // A single row for the Configura table, holding the command read from ParamGeral.
            ContentValues valuesC;

            if(cursor!=null) {
                while (cursor.moveToNext()) {
                    valuesC = new ContentValues();
                    valuesC.put("Comando", cursor.getString(cursor.getColumnIndex("Comando")));
                    // The delete runs inside the loop, so Configura ends up holding only the
                    // command from the last ParamGeral row read.
                    empresaTransf.ExecSQL("Delete from configura");
                    empresaTransf.Insert("Configura", valuesC);
                }
                cursor.close();
            }






            // Both databases are closed before the upload, which reads the temporary database file
            // straight from disk.
            empresaTransfOri.close();


            empresaTransf.close();

            // The SOAP reply text becomes the task result passed to onPostExecute.
            return(TransferenciasToWebService1());
        }


        @Override
        protected void onPostExecute(String Resultados) {

            super.onPostExecute(Resultados);
            // Runs on the main thread; the listener receives the reply text, which is empty if the
            // SOAP call failed.
            if(thisInstance.onFinished!=null)
            {
                onFinished.onFinished(Resultados);
            }
            // The dialog is dismissed only after the listener has returned.
            dialog.dismiss();

        }
    }

    /**
     * Builds the AUtil_Transferencias request from the date, user, server settings, file name and
     * raw bytes of the temporary database. It returns the response as text, or "" if the call
     * throws.
     */
    private String TransferenciasToWebService1()
    {
        String Result = "";
        String url = MainMod.WS_AUtilService_ServerAddress;

        // The namespace and method name must match the SOAPAction passed to transport.call further
        // down.
        SoapObject request = new SoapObject("http://tempuri.org/", "AUtil_Transferencias");
        SoapSerializationEnvelope envelope = null;
        PropertyInfo pi;

        pi=new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_PP_VALUE");
        request.addProperty(pi);

//-----------------------------------------------------------------------------------------------------------
// Data
//-----------------------------------------------------------------------------------------------------------

        pi=new PropertyInfo();
        pi.setName("Data");
        pi.setValue(m_Data);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("Utilizador");
        pi.setValue(m_Utilizador);
        request.addProperty(pi);

//-----------------------------------------------------------------------------------------------------------
// AssemblyKey
//-----------------------------------------------------------------------------------------------------------

        pi=new PropertyInfo();
        pi.setName("AssemblyKeyp");
        // Decodes the AssemblyKeyP bytes as UTF-8; if decoding throws, the property is added
        // without a value.
        try {
            pi.setValue(new String(MainMod.AssemblyKeyP,"UTF8"));
        } catch (Exception ignored) {
        }
        request.addProperty(pi);



//-----------------------------------------------------------------------------------------------------------
// SQL Dados Empresa
//-----------------------------------------------------------------------------------------------------------

        pi=new PropertyInfo();
        pi.setName("s");
        pi.setValue(MainMod.WS_AUtilService_SQLServer);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("db");
        pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("u");
        pi.setValue(MainMod.WS_AUtilService_SQLLogin);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("p");
        pi.setValue(MainMod.WS_AUtilService_SQLPassword);
        request.addProperty(pi);

//-----------------------------------------------------------------------------------------------------------
// Base de Dados
//-----------------------------------------------------------------------------------------------------------

        byte[] Bytes = new byte[1];

        // Reads the whole temporary database file into Bytes, sizing the array from the file
        // length. On failure a Toast is posted to the main thread and the request is still sent
        // with whatever array Bytes holds at that point.
        try {
            File F = new File("//data/data/" + this.getClass().getPackage().getName() + "/databases/" + MainMod.DB_EmpresaNameTempTransf);
            Bytes = new byte[(int) F.length()];
            FileInputStream stream = new FileInputStream(F);
            stream.read(Bytes);
            stream.close();
        } catch (final Exception ex) {
            // corre em segundo plano; o Toast tem de ser mostrado na thread de UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VibraSounds.Play_Fail(m_ctx);
                    Toast.makeText(m_ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        String filename = "";
        try {
            // The temp file is created only to obtain a unique name and is deleted at once. Java
            // names it with the "AUTLTrans" prefix, random digits and a ".tmp" suffix, because the
            // suffix argument is null.
            File auxf = File.createTempFile("AUTLTrans", null);
            filename = auxf.getName();
            auxf.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pi = new PropertyInfo();
        pi.setName("db_filename");
        // For example "<db name>_AUTLTrans123.tmp"; if createTempFile threw, filename stays "" and
        // the name ends in "_".
        pi.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + filename);
        request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("db_data");
        // A raw byte array; the MarshalBase64 registered before the call serializes it as base64.
        pi.setValue(Bytes);
        request.addProperty(pi);


//-----------------------------------------------------------------------------------------------------------
// SQL Licencas
//-----------------------------------------------------------------------------------------------------------

        pi=new PropertyInfo();
        pi.setName("sl");
        pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("ul");
        pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("pl");
        pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
        request.addProperty(pi);

        pi=new PropertyInfo();
        pi.setName("pl");
        pi.setValue(MainMod.TransferenciasSemExist);
        request.addProperty(pi);
//-----------------------------------------------------------------------------------------------------------


        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 format the parameters the way a .NET SOAP service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // An Integer.MAX_VALUE millisecond timeout keeps a large database upload from being cut
        // off by the transport timeout.
        HttpTransportSE transport = new HttpTransportSE(url,Integer.MAX_VALUE);


        try {
            MarshalBase64 mb64 = new MarshalBase64();
            // Registration must come before transport.call, or the byte[] db_data property cannot
            // be serialized.
            mb64.register(envelope);

            // call to service
            transport.call("http://tempuri.org/IAndroidImport/AUtil_Transferencias", envelope);
            // get the result from the response
            Result = envelope.getResponse().toString();
            return Result;


        }
        catch (final Exception ex) {
            // Failures are shown as an alert on the main thread, and the method then returns the
            // empty Result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert a = new Alert(m_ctx);
                    a.ShowInfoAlert("Atenção!",ex.getMessage(), "OK").show();
                }
            });
        }
        return Result;

    }




}
