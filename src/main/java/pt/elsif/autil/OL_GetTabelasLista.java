/*
 * Downloads a server-built SQLite database into the app's databases folder through a SOAP web
 * service. A constructor takes an option name, and SetListasPorOpcao turns it into three request
 * strings: the tables to export, per-table join clauses and per-table filter clauses, with caller
 * fragments added at the end. doWork then starts a background task. The task sends those strings
 * and the MainMod connection settings, polls until the server reports a file ready and fetches
 * that file in Base64 chunks into the local file named mDBName, unpacking it first if zipFile is
 * set. Progress and the final result go to the two optional listeners, and error text goes through
 * the static WS_FuncoesComuns.lastErrorMsg.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each instance is set up once by its constructor. Call setZipFile and the listener setters before
 * doWork, because the background task reads those fields while it runs.
 */
public class OL_GetTabelasLista {

    /**
     * The table list is ';'-separated; mListaWhere and mListaInner hold "table:clause" entries,
     * each ended by "<@>". All three are rebuilt by SetListasPorOpcao and sent unchanged as the
     * listatab, listatabwhere and listatabinner SOAP parameters.
     */
    private StringBuilder mListaTabelas;
    private StringBuilder mListaWhere;
    private StringBuilder mListaInner;
    /**
     * Names the local file under the app's databases folder that the download overwrites. The
     * shorter constructors use MainMod.DB_Online_Transf.
     */
    private String mDBName = "";
    /**
     * Set only through the six-argument constructor. It decides whether the ProgressDialog is
     * created, and every use of pg checks it, so pg is never touched when it was never shown.
     */
    private boolean mShowProgress = true;
    private Context mctx;
    /**
     * Sent as the "zip" parameter. When it is not blank, the downloaded file is treated as an
     * archive and unpacked after the download.
     */
    private String zipFile = "";
    /**
     * Keeps the option as the caller passed it; it is lower-cased each time it is compared or
     * sent.
     */
    private String mOpcao = "";

    public String getZipFile() {
        return zipFile;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * With no extra clauses, only the built-in lists for the option are sent, and the target file
     * is MainMod.DB_Online_Transf.
     */
    public OL_GetTabelasLista(Context ctx, String opcao) {
        this.mctx = ctx;
        mDBName = MainMod.DB_Online_Transf;
        SetListasPorOpcao(opcao, "", "");
    }

    public OL_GetTabelasLista(Context ctx, String opcao, String where_Params, String inner_Params) {
        this.mctx = ctx;
        mDBName = MainMod.DB_Online_Transf;
        // The arguments are passed in a different order than they are declared here, because
        // SetListasPorOpcao takes the join fragment before the filter fragment.
        SetListasPorOpcao(opcao, inner_Params, where_Params);
    }

    public OL_GetTabelasLista(Context ctx, String opcao, String where_Params, String inner_Params, String DBName) {
        this.mctx = ctx;
        this.mDBName = DBName;
        SetListasPorOpcao(opcao, inner_Params, where_Params);
    }

    /**
     * This is the only constructor that can turn off the ProgressDialog, for example when the
     * download runs without a visible screen.
     */
    public OL_GetTabelasLista(Context ctx, String opcao, String where_Params, String inner_Params, String DBName, boolean showProgress) {
        this.mctx = ctx;
        this.mDBName = DBName;
        this.mShowProgress = showProgress;
        SetListasPorOpcao(opcao, inner_Params, where_Params);
    }

    private onFinishedListener onFinished = null;

    /**
     * onFinished is called once per doWork, from onPostExecute on the UI thread, whether the
     * download worked or not.
     */
    public void setOnFinishedLisner(onFinishedListener of) {
        this.onFinished = of;
    }

    public interface onFinishedListener {
        /**
         * ok is the task's mOk; msgError is WS_FuncoesComuns.lastErrorMsg, which is empty on
         * success unless other code has set it since the task reset it.
         */
        public abstract void onFinished(boolean ok, String msgError);
    }

    private onUpdateListener onUpdate = null;

    public void setOnUpdateListener(onUpdateListener of) {
        this.onUpdate = of;
    }

    public interface onUpdateListener {
        /**
         * Gets the same status text that is shown in the ProgressDialog, on the UI thread, even
         * when the dialog is off.
         */
        public abstract void onUpdate(String msg);
    }

    /**
     * Each call starts a new task that reads this object's fields, so two overlapping calls would
     * write the same local database file.
     */
    public void doWork() {
        new GetTabelasLista().execute();
    }

    private class GetTabelasLista extends AsyncTask<Void, String, Void> {
        /**
         * Written only on the background thread and read in onPostExecute, which AsyncTask runs
         * after doInBackground has returned.
         */
        private boolean mOk;
        private ProgressDialog pg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Mostrar a progressdialog
            if (mShowProgress) {
                // The dialog is indeterminate and not cancelable, so the user cannot dismiss it
                // until onPostExecute does.
                pg = ProgressDialog.show(mctx, "Aguarde por favor", "Recolhendo informa\u00e7\u00e3o", true, false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if (onUpdate != null) {
                onUpdate.onUpdate(values[0]);
            }
            if (mShowProgress) {
                pg.setMessage(values[0]);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // lastErrorMsg is static and shared, so it is cleared here; otherwise a previous run's
            // error would be reported by a run that succeeds.
            WS_FuncoesComuns.lastErrorMsg = "";
            String URL = MainMod.WS_AUtilService_ServerAddress;

            final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_AUtil_OL_GetTabelasLista";
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "SQLToSQLite_AUtil_OL_GetTabelasLista";

            String sTemp = "";
            final SoapObject envia = new SoapObject(NAMESPACE, METHOD_NAME);

            // The parameter names and their order must match what the remote
            // SQLToSQLite_AUtil_OL_GetTabelasLista operation expects. Each PropertyInfo is a new
            // object, because addProperty keeps a reference to the one it is given.
            PropertyInfo pi = new PropertyInfo();
            pi.setName("i_pp");
            pi.setValue("YOUR_SERVICE_PIN");
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("i_ser");
            pi.setValue(MainMod.WS_AUtilService_SQLServer);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("i_db");
            pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("i_l");
            pi.setValue(MainMod.WS_AUtilService_SQLLogin);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("i_p");
            pi.setValue(MainMod.WS_AUtilService_SQLPassword);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("sl");
            pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("ul");
            pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("pl");
            pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("listatab");
            pi.setValue(mListaTabelas.toString());
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("listatabwhere");
            pi.setValue(mListaWhere.toString());
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("listatabinner");
            pi.setValue(mListaInner.toString());
            envia.addProperty(pi);

            // The warehouse list is sent for every option except conferenciatransfarm_2, where an
            // empty string is sent instead.
            sTemp = MainMod.ListaArmazens;
            if (mOpcao.toLowerCase().equals("conferenciatransfarm_2")) {
                sTemp = "";
            }

            pi = new PropertyInfo();
            pi.setName("listaarm");
            pi.setValue(sTemp);
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("opname");
            pi.setValue(mOpcao.toLowerCase());
            envia.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("zip");
            pi.setValue(zipFile);
            envia.addProperty(pi);

            // Turns off HTTP keep-alive for the whole process, so each SOAP call here opens a new
            // connection.
            System.setProperty("http.keepAlive", "false");
            final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.toString();
            // The dotNet flag makes ksoap2 write the envelope in the form that .NET SOAP services
            // read.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(envia);

            final HttpTransportSE ht;

            try {
                // Integer.MAX_VALUE milliseconds means the call waits in effect with no time limit
                // for a reply.
                ht = new HttpTransportSE(URL, Integer.MAX_VALUE);
            } catch (Exception e) {
                e.printStackTrace();
                mOk = false;
                return null;
            }

            try {
                String sRet;

                publishProgress("Preparando dados!");
                // The first call only asks the server to build the export. Its reply is either an
                // "exp_" error text or a token that is then polled through CheckFile.
                ht.call(SOAP_ACTION, soapEnvelope);
                sRet = soapEnvelope.getResponse().toString();
                // The check ignores case, so "EXP_..." is also treated as a server error, and its
                // full text becomes the message passed to onFinished.
                if (sRet.toLowerCase().startsWith("exp_")) {
                    WS_FuncoesComuns.lastErrorMsg = sRet;
                    mOk = false;
                    return null;
                }

                //Preparar o ficheiro
                boolean bExit = false;
                // CheckFile gives three outcomes: an empty string means failure, a single
                // character means the file is not ready yet (wait 2 s and ask again), and anything
                // longer is "name|size". The loop has no retry limit, so it keeps polling for as
                // long as the server answers with one character.
                while (!bExit) {
                    publishProgress("Preparando dados!");
                    String sRet1 = WS_FuncoesComuns.CheckFile(sRet);   // ficheiro + "|" + tamanho
                    if (sRet1.length() == 0) {
                        mOk = false;
                        bExit = true;
                    } else if (sRet1.length() > 1) {
                        mOk = true;
                        sRet = sRet1;
                        bExit = true;
                    } else {
                        Thread.sleep(2000);
                    }
                }

                // ############# DownLoad do ficheiro ####################

                if (mOk) {
                    publishProgress("Copiando dados!");
                } else {
                    return null;
                }

                // Copiar o Ficheiro
                long actualPos = 0;
                // Chunk size in bytes, read from MainMod. It is shrunk only for the last chunk.
                long lOffSet = MainMod.FileGet_ChunkSize;
                long lenfile = 0;
                long filesize = 0;
                // For a reply such as "x.db|2500", fileName becomes "x.db" and filesize becomes
                // 2500.
                String fileName = sRet.substring(0, sRet.indexOf("|"));
                filesize = Funcoes.ParseLong(sRet.substring(sRet.indexOf("|") + 1));
                String c = "";
                int errosRes = 0;

                // FileOutputStream creates the file or truncates an existing one, so the old local
                // database is replaced from the first chunk.
                File dbFile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + mDBName);
                FileOutputStream fos = new FileOutputStream(dbFile);

                try {
                // With filesize 2500 and chunk size 1000, the loop asks for offsets 0 and 1000
                // with length 1000, then offset 2000 with length 500. lOffSet keeps the shorter
                // length, but by then it is the last chunk.
                while (actualPos < filesize) {
                    if (actualPos + lOffSet > filesize) {
                        lOffSet = filesize - actualPos;
                    }
                    c = WS_FuncoesComuns.GetFileChuk(fileName, actualPos, lOffSet);
                    // After a failed chunk, actualPos does not move, so the same chunk is
                    // requested again. errosRes counts failures over the whole download, not in a
                    // row, so the fourth failure ends the task with that chunk's text as the
                    // error.
                    if (!c.trim().startsWith("exp_")) {
                        actualPos += lOffSet;
                        byte[] data;
                        data = Base64.decode(c);
                        fos.write(data);
                        lenfile += data.length;
                        // The division is done in long arithmetic before the cast. For example,
                        // 100*1250/2500 shows as "50.0%", and any fraction is dropped before it is
                        // displayed.
                        publishProgress("Copiando dados (" + (double) (100 * lenfile / filesize) + "%)");
                    } else {
                        errosRes++;
                        if (errosRes > 3) {
                            WS_FuncoesComuns.lastErrorMsg = c;
                            mOk = false;
                            return null;
                        }
                    }
                }

                } finally {
                    // The stream is closed on every way out of the loop, including the return
                    // after too many chunk errors. In that case the local file is left holding
                    // only the chunks written so far.
                    fos.close();
                }

                // Apagar o ficheiro
                WS_FuncoesComuns.KillFile(fileName);

                /// Descompactar o ficheiro //
                if (zipFile.trim().length() > 0) {
                    // The archive was written under mDBName. It is unpacked in the same folder,
                    // then deleted, and the file named by Funcoes.zipContents is copied over the
                    // mDBName path, so the end result is at the same place as an uncompressed
                    // download.
                    Funcoes.unpackZip("//data/data/" + mctx.getPackageName() + "/databases/", mDBName);
                    dbFile.delete();
                    Funcoes.CopyFile(mctx, "//data/data/" + mctx.getPackageName() + "/databases/" + Funcoes.zipContents,
                            "//data/data/" + mctx.getPackageName() + "/databases/" + mDBName);
                }
                /// TUDO OBTIDO COM SUCESSO //
                mOk = true;
                return null;


            } catch (final ConnectException e) {
                // A ConnectException gets a fixed message for the user. Every other exception
                // passes on its own getMessage(), which can be null.
                WS_FuncoesComuns.lastErrorMsg =
                        "Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";
                mOk = false;
                return null;
            } catch (final Exception e1) {
                WS_FuncoesComuns.lastErrorMsg = e1.getMessage();
                mOk = false;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mShowProgress) {
                // Dismissed before the listener runs, so onFinished can show its own dialog
                // without this one still on screen.
                pg.dismiss();
            }
            if (onFinished != null) {
                onFinished.onFinished(mOk, WS_FuncoesComuns.lastErrorMsg);
            }
        }
    }

    /**
     * Fills the three request strings for one option, chosen by its lower-cased name. An unknown
     * option hits default and sends empty table, join and filter lists, so the caller's fragments
     * are all that is added.
     */
    private void SetListasPorOpcao(String opcao, String inner_Params, String where_Params) {
        String whereTMP = "";

        mListaTabelas = new StringBuilder();
        mListaInner = new StringBuilder();
        mListaWhere = new StringBuilder();

        mOpcao = opcao;
        // Each switch case builds the lists from scratch, because the StringBuilders were just
        // replaced. The same key can appear more than once in the join list, for example clientes
        // here, and each entry stays a separate "<@>" item.
        switch (opcao.toLowerCase()) {
            case "conferenciasepcli_1":
                // Tabelas
                mListaTabelas.append("movconferencia_config;movconferencia;clientes;movcliente;utilizador;armazens;");

                // Inners
                mListaInner.append("clientes:Inner Join MovCliente With (NoLock) on MovCliente.Codigo = Clientes.Codigo<@>");
                mListaInner.append("clientes:Inner Join MovConferencia With (NoLock) on MovConferencia.PreFac_Tipo = MovCliente.Tipo and MovConferencia.PreFac_Numero = MovCliente.Numero and MovConferencia.PreFac_Ano = MovCliente.Ano<@>");

                mListaInner.append("clientesmoradas:Left Outer Join MovCliente With (NoLock) on MovCliente.Codigo = ClientesMoradas.Cliente and MovCliente.CodigoMorada = ClientesMoradas.Codigo<@>");
                mListaInner.append("clientesmoradas:Inner Join MovConferencia With (NoLock) on MovConferencia.PreFac_Tipo = MovCliente.Tipo and MovConferencia.PreFac_Numero = MovCliente.Numero and MovConferencia.PreFac_Ano = MovCliente.Ano<@>");

                mListaInner.append("movcliente:Inner Join MovConferencia With (NoLock) on MovConferencia.PreFac_Tipo = MovCliente.Tipo and MovConferencia.PreFac_Numero = MovCliente.Numero and MovConferencia.PreFac_Ano = MovCliente.Ano<@>");
                mListaInner.append("movconferencia:Inner Join MovCliente With (NoLock) on MovCliente.Tipo = MovConferencia.PreFac_Tipo and MovCliente.Numero = MovConferencia.PreFac_Numero and MovCliente.Ano = MovConferencia.PreFac_Ano<@>");

                // Where
                String sAno = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));
                // Keeps only conferences whose state is P, U or Z, whose warehouse code is found
                // in MainMod.ListaArmazens by CharIndex, and whose year is the current calendar
                // year or later.
                mListaWhere.append("movconferencia:Where (MovConferencia.Estado='P' or MovConferencia.Estado='U' or MovConferencia.Estado='Z') and CharIndex(MovCliente.Armazem, '" + MainMod.ListaArmazens + "') > 0 and MovConferencia.PreFac_Ano >='" + sAno + "'<@>");
                mListaWhere.append("clientes:Where CharIndex(MovCliente.Armazem, '" + MainMod.ListaArmazens + "') > 0<@>");
                mListaWhere.append("movcliente:Where CharIndex(MovCliente.Armazem, '" + MainMod.ListaArmazens + "') > 0<@>");
                break;

            case "conferenciasepcli_2":
                // Tabelas
                mListaTabelas.append("movconferencia;movcliente;movproduto;utilizador;armazens;clientes;produtos;produtosinventario;armazens;localizacao;produtoscodigosbarras;tablotes;");

                // Inners
                mListaInner.append("clientesmoradas:Left Outer Join MovCliente With (NoLock) on MovCliente.Codigo = ClientesMoradas.Cliente and MovCliente.CodigoMorada = ClientesMoradas.Codigo<@>");
                mListaInner.append("clientesmoradas:Inner Join MovConferencia With (NoLock) on MovConferencia.PreFac_Tipo = MovCliente.Tipo and MovConferencia.PreFac_Numero = MovCliente.Numero and MovConferencia.PreFac_Ano = MovCliente.Ano<@>");

                mListaInner.append("movcliente:Inner Join MovConferencia With (NoLock) on MovConferencia.PreFac_Tipo = MovCliente.Tipo and MovConferencia.PreFac_Numero = MovCliente.Numero and MovConferencia.PreFac_Ano = MovCliente.Ano<@>");

                mListaInner.append("produtos:Inner Join MovProduto With (NoLock) on MovProduto.Codigo = Produtos.Codigo<@>");
                mListaInner.append("produtoscodigosbarras:inner join MovProduto With (NoLock) on MovProduto.Codigo = ProdutosCodigosBarras.ProdutoBase<@>");
                mListaInner.append("produtoscodigosbarras:inner join MovConferencia With (NoLock) on MovConferencia.PreFac_Tipo = MovProduto.Tipo and MovConferencia.PreFac_Numero = MovProduto.Numero and MovConferencia.PreFac_Ano = MovProduto.Ano<@>");
                mListaInner.append("tablotes:inner join MovProduto With (NoLock) on MovProduto.Codigo = TabLotes.Produto<@>");
                // Like the other produtosinventario clauses, this one refers to the alias PRDT,
                // which these strings never define, so the query built around the clause by the
                // service must supply it.
                mListaInner.append("produtosinventario:inner join Produtos as ProdFiltro With (NoLock) on ProdFiltro.Codigo = PRDT.Codigo<@>");
                mListaInner.append("produtosinventario:inner join MovProduto as MProSep on MProSep.Codigo = ProdFiltro.Codigo<@>");

                // Where
                mListaWhere.append("localizacao:Where (Select count(MovProduto.numregisto) from MovProduto Where CharIndex(MovProduto.Armazem, '" + MainMod.ListaArmazens + "') > 0) >0 <@>");
                mListaWhere.append("armazens:Where CharIndex(Armazens.Codigo, '" + MainMod.ListaArmazens + "') > 0<@>");
                break;

            case "frmdevolucoesfornecedores_1":
                // Tabelas
                mListaTabelas.append("localizacao;tabivac;configtrocas;movtrocas;clientecasa;paramgeral; ");
                break;

            case "conferenciatransfarm_1":
                // Tabelas
                mListaTabelas.append("transferenciasabertas;armazens;utilizador;");
                // Where
                mListaWhere.append("localizacao:Where (Select count(MovProduto.numregisto) from MovProduto Where CharIndex(MovProduto.Armazem, '" + MainMod.ListaArmazens + "') > 0) >0 <@>");
                // The filter sent for transferenciasabertas keeps rows whose AUtil_Utilizador is
                // empty and whose Agrupamento is not empty.
                mListaWhere.append("transferenciasabertas:Where AUtil_Utilizador='' and Agrupamento <> '' <@>");
                break;

            case "conferenciatransfarm_2":
                // Tabelas
                mListaTabelas.append("transferenciasabertas;produtos;armazens;produtosinventario;localizacoes;produtoscodigosbarras;tablotes;");
                // Inners
                mListaInner.append("localizacao:left outer join TransferenciasAbertas With (NoLock) on TransferenciasAbertas.LocalizacaoOrigem = Localizacao.Codigo<@>");
                mListaInner.append("localizacao:left outer join TransferenciasAbertas as TransfDest With (NoLock) on TransfDest.LocalizacaoDestino = Localizacao.Codigo<@>");
                mListaInner.append("produtos:Inner Join TransferenciasAbertas With (NoLock) on TransferenciasAbertas.Produto = Produtos.Codigo<@>");
                mListaInner.append("produtoscodigosbarras:inner join TransferenciasAbertas With (NoLock) on TransferenciasAbertas.Produto = ProdutosCodigosBarras.ProdutoBase<@>");
                mListaInner.append("tablotes:inner join TransferenciasAbertas With (NoLock) on TransferenciasAbertas.Produto = TabLotes.Produto <@>");
                mListaInner.append("produtosinventario:inner join TransferenciasAbertas With (NoLock) on TransferenciasAbertas.ArmazemOrigem = MovProduto.Armazem and TransferenciasAbertas.Produto = PRDT.Codigo<@>");
                break;

            case "synceventos_red":
                // Tabelas
                mListaTabelas.append("tabeventos_red");
                break;

            case "synceventos":
                // Tabelas
                mListaTabelas.append("tabeventos;clientes;fornece;obras;produtos;utilizador;");
                // Inners
                mListaInner.append("clientes:inner join TabEventos on TabEventos.CliFor='C' and TabEventos.Entidade = Clientes.Codigo<@>");
                mListaInner.append("fornece:inner join TabEventos on TabEventos.CliFor='F' and TabEventos.Entidade = Fornece.Codigo<@>");
                mListaInner.append("produtos:inner join TabEventos on TabEventos.Produto = Produtos.Codigo<@>");
                mListaInner.append("clientesmoradas:inner join TabEventos on TabEventos.CliFor='C' and TabEventos.Entidade = ClientesMoradas.Cliente<@>");
                mListaInner.append("fornecemoradas:inner join TabEventos on TabEventos.CliFor='F' and TabEventos.Entidade = ForneceMoradas.Fornece<@>");
                mListaInner.append("obras:inner join TabEventos on TabEventos.NumObra = Obras.NumObra <@>");
                // Unlike the other clauses, this one starts with "and" rather than "where". The
                // tabeventos clause and the other six date filters are sent only when
                // MainMod.LastSyncEnventos is not blank, so an empty last-sync value asks for the
                // full event history.
                whereTMP = "and DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') ";
                if (MainMod.LastSyncEnventos.trim().length() > 0) {
                    mListaWhere.append("tabeventos:" + whereTMP + "<@>");
                    mListaWhere.append("clientes:where TabEventos.DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') <@>");
                    mListaWhere.append("fornece:where TabEventos.DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') <@>");
                    mListaWhere.append("produtos:where TabEventos.DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') <@>");
                    mListaWhere.append("obras:where TabEventos.DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') <@>");
                    mListaWhere.append("clientesmoradas:where TabEventos.DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') <@>");
                    mListaWhere.append("fornecemoradas:where TabEventos.DataSys > convert(datetime, '" + MainMod.LastSyncEnventos + "') <@>");
                }
                break;

            case "synceventosapp":
                // Tabelas
                mListaTabelas.append("tabeventos;clientes;fornece;obras;produtos;utilizador;");
                // Inners
                mListaInner.append("clientes:inner join TabEventos on TabEventos.CliFor='C' and TabEventos.Entidade = Clientes.Codigo<@>");
                mListaInner.append("fornece:inner join TabEventos on TabEventos.CliFor='F' and TabEventos.Entidade = Fornece.Codigo<@>");
                mListaInner.append("produtos:inner join TabEventos on TabEventos.Produto = Produtos.Codigo<@>");
                mListaInner.append("clientesmoradas:inner join TabEventos on TabEventos.CliFor='C' and TabEventos.Entidade = ClientesMoradas.Cliente<@>");
                mListaInner.append("fornecemoradas:inner join TabEventos on TabEventos.CliFor='F' and TabEventos.Entidade = ForneceMoradas.Fornece<@>");
                mListaInner.append("obras:inner join TabEventos on TabEventos.NumObra = Obras.NumObra <@>");
                break;

            case "conferenciaencfor_1":
                // Tabelas
                mListaTabelas.append("formovenc;fornece;armazens;");
                // Where
                mListaWhere.append("formovenc: where (ForMovEnc.Situacao='A' or ForMovEnc.Situacao='P')<@> and CharIndex(ForMovEnc.Armazem, '" + MainMod.ListaArmazens + "') > 0<@>");
                mListaWhere.append("fornece: where (Select count(numRegisto) from ForMovEnc Where ForMovEnc.CodFornece = Fornece.Codigo and (ForMovEnc.Situacao='A' or ForMovEnc.Situacao='P') and CharIndex(ForMovEnc.Armazem, '" + MainMod.ListaArmazens + "') > 0) > 0<@>");
                mListaWhere.append("armazens: where CharIndex(Armazens.Codigo, '" + MainMod.ListaArmazens + "') > 0<@>");
                break;

            case "conferenciaencfor_2":
                // Tabelas
                mListaTabelas.append("formovenc;forlinenc;fornece;armazens;produtos;produtoscodigosbarras;tablotes;produtosinventario;localizacoes;configenc;");
                // Inners
                mListaInner.append("produtosinventario:inner join ForLinEnc on ForLinEnc.CodProduto = PRDT.Codigo<@>");
                break;

            default:
                break;
        }

        // An extra "<@>" separates the built-in entries from whatever the caller adds. For
        // example, "a:x<@>" becomes "a:x<@><@>" before the caller's where_Params. Empty lists get
        // no separator, so caller fragments then start the string.
        if (mListaWhere.length() > 0) {
            mListaWhere.append("<@>");
        }

        if (mListaInner.length() > 0) {
            mListaInner.append("<@>");
        }

        // Acrescentar o que entra por parametro nesta funcao!
        mListaWhere.append(where_Params);
        mListaInner.append(inner_Params);
    }
}
