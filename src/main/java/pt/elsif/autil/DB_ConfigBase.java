/*
 * Wraps one SQLCipher-encrypted database. open() builds a DatabaseHelper from the name given to
 * the constructor, unlocks the file with MainMod.Device_ID as the passphrase and keeps the
 * connection in mDb, which the data methods then use. When the file is first created, or when
 * DATABASE_VERSION is higher than the version stored in it, the helper runs CreateAlterTables.
 * That method adds the Configura, Settings, NV, NK_CRY and LogServico tables column by column and
 * fills NULL settings with defaults. open() must run before any other instance method, because mDb
 * and mDbHelper stay null until then.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DB_ConfigBase {

    //region Fields

    private static String DATABASE_NAME = "";

    /**
     * Raising this number makes the helper run onUpgrade on existing files, which re-applies
     * CreateAlterTables. A column added there reaches databases already on devices only after this
     * value goes up.
     */
    private static final int DATABASE_VERSION = 36;

    /**
     * Created anew by open() whenever the cached connection is missing or closed. Its close() is
     * what close() delegates to.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Cached connection used by every data method; it stays null until open() succeeds.
     */
    private SQLiteDatabase mDb;

    /**
     * Used to build the helper and handed to the conversion routine when the first unlock attempt
     * fails.
     */
    private final Context mCtx;

    //endregion

    //region CONSTRUTOR
    public DB_ConfigBase(Context ctx, String BDName) {
        this.mCtx = ctx;

        // The name lives in a static field, so this overwrites it for every instance. An instance
        // opened later reads whatever name the most recent constructor stored, not necessarily its
        // own.
        DATABASE_NAME = BDName;
    }

    /**
     * Returns this so calls can be chained, e.g. new DB_ConfigBase(ctx, name).open().Query(...).
     * Any exception from the second unlock attempt propagates to the caller.
     */
    public DB_ConfigBase open() throws Exception {

        // Reuses the existing connection only when both references are set and the database still
        // reports itself open. After close(), this check fails and a fresh helper is built.
        if (mDbHelper != null && mDb != null) {
            if (mDb.isOpen()) {

                return this;
            }
        }

        mDbHelper = new DatabaseHelper(mCtx);
        try {
            // The SQLCipher getWritableDatabase overload takes the passphrase, so
            // MainMod.Device_ID must be set before this runs.
            mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
        } catch (Exception e) {
            // Any failure of the first unlock leads to one call to
            // CipherConvertDB.SQLCipherConvertDB with the context and file name, then one retry
            // with the same passphrase. If the retry throws, mDb keeps its previous value and the
            // exception leaves open().
            CipherConvertDB.SQLCipherConvertDB(mCtx,DATABASE_NAME);
            mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
        }
        try { //indicar que em memoria com declaração de pass não esconda a pass
            mDb.rawExecSQL("PRAGMA cipher_memory_security = OFF");
        }catch (Exception ex) { }

        return this;
    }

    /**
     * Asks the helper for the connection again rather than returning mDb. Because mDbHelper is
     * only assigned in open(), calling this first throws a NullPointerException.
     */
    public  SQLiteDatabase Database()
    {
        return mDbHelper.getWritableDatabase(MainMod.Device_ID);
    }

    public void close() {
        // Only the helper is closed. mDb keeps its reference, so data methods called before the
        // next open() act on a closed connection.
        mDbHelper.close();
    }

    /**
     * Builds the statement by plain concatenation, e.g. AddField("Configura","Extra","integer
     * null") runs "ALTER TABLE Configura ADD COLUMN Extra integer null;". Table, column and type
     * are not quoted or checked.
     */
    public void AddField(String Table,String campo,String type)
    {
        try {
            String qry = "ALTER TABLE " + Table + " ADD COLUMN " + campo + " " + type + ";";
            mDb.execSQL(qry);
        }catch (SQLException ex){
            // A failing ALTER, such as one adding a column that already exists, is only printed.
            // The caller gets no signal, and exception types other than SQLException still
            // propagate.
            ex.printStackTrace();
        }
    }

    /**
     * Counts rows by running the select and reading the cursor size. A table with three rows
     * returns 3, and an empty table returns 0.
     */
    public long Conta(String Tabela) {

        long iConta = 0;

        // The table must have a numregisto column, or rawQuery throws before any count is taken.
        String qry = "Select numregisto from " + Tabela;

        Cursor c = mDb.rawQuery(qry, null);
        iConta = c.getCount();
        c.close();
        return iConta;
    }

    public long Insert(String Tabela,ContentValues values)
    {
        // Passes the ContentValues straight through with a null nullColumnHack and returns the row
        // id reported by the library.
        return  mDb.insert(Tabela,null, values);
    }

    public void Update(String Tabela,ContentValues values, long NumRegisto)
    {
        // Matches the row by its NumRegisto column with a bound argument. The affected-row count
        // is discarded, so an id that matches nothing changes nothing and the caller is not told.
        mDb.update(Tabela,values,"NumRegisto=?",new String[] { String.valueOf(NumRegisto)});
    }

    public void ExecSQL(String SQL)
    {
        // Runs the SQL text as given with no arguments. Statements that return rows belong in
        // Query instead.
        mDb.execSQL(SQL);
    }

    public Cursor Query(String SQL)
    {
        // The caller owns the returned cursor and must close it.
        return mDb.rawQuery(SQL,null);
    }

     /**
      * Runs a DISTINCT query. The ordem argument is passed in the selection position, so it acts
      * as a WHERE condition, and no ORDER BY is applied. With campos null, all columns are
      * returned.
      */
     public Cursor GetTabela(String tabela,String[] campos,String ordem) {
        Cursor cursor = mDb.query(true, tabela, campos, ordem, null,
                null, null, null, null);
        // The cursor is positioned on the first row before it is returned. On an empty result
        // moveToFirst leaves it with no current row, so callers must check getCount() or the move
        // result before reading. The caller must close it.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the NumRegisto of a Configura row whose Activo is 1, or 0 when no row is active.
     * With two rows flagged active, the first one the query yields is used, since the SQL has no
     * ORDER BY.
     */
    public int GetNumRegistoEmpresaActiva() {
        int retorno = 0;
        Cursor cs = mDb.rawQuery("Select NumRegisto from Configura Where Activo=1  ",null);

        if (cs != null) {
            if (cs.getCount() > 0) {
                cs.moveToFirst();
                // getColumnIndex resolves the column by name, and getInt reads it from the row
                // moveToFirst selected.
                retorno = cs.getInt(cs.getColumnIndex("NumRegisto"));
            }

            cs.close();
        }
        return retorno;
    }

    //endregion
    //CONSTRUTOR CRIAÇÃO DAS TABELAS
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Reads the static DATABASE_NAME at construction time, so the name in force when open()
         * creates the helper is the file that gets opened or created.
         */
        DatabaseHelper(Context context) {
            super(context,  DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creation and upgrade share one routine, so a new install and an upgraded one end up
            // with the same table and column set.
            CreateAlterTables(db);
        }

        /**
         * Runs the whole list in order on every create and every version bump. Each UPDATE below
         * must come after the AlterTable for every column it names. Most defaults only touch NULL
         * or empty values, so settings already chosen on a device survive a re-run.
         */
        private void CreateAlterTables(SQLiteDatabase db)
        {
            // Configura holds the per-row settings. GetNumRegistoEmpresaActiva reads its Activo
            // column, and the Update statements below give its flag columns their defaults.
            FuncoesDB.CreateTable(db,"Configura");
            FuncoesDB.AlterTable(db,"Configura","Activo","integer null");
            FuncoesDB.AlterTable(db,"Configura","NomeEmpresa","text null");
            FuncoesDB.AlterTable(db,"Configura","ServerAddress","text null");
            FuncoesDB.AlterTable(db,"Configura","SQLServer","text null");
            FuncoesDB.AlterTable(db,"Configura","SQLLogin","text null");
            FuncoesDB.AlterTable(db,"Configura","SQLPassword","text null");
            FuncoesDB.AlterTable(db,"Configura","SQLDatabase","text null");
            FuncoesDB.AlterTable(db,"Configura","VeApenasComExist","integer null");
            FuncoesDB.AlterTable(db,"Configura","FileName","text null");
            FuncoesDB.AlterTable(db,"Configura","LastActivo","integer null");
            FuncoesDB.AlterTable(db,"Configura","LastUserSelected","text null");
            FuncoesDB.AlterTable(db,"Configura","UsaConsultas","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaTransferencias","integer null");
            FuncoesDB.AlterTable(db,"Configura","TransferenciasSemExist","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaInventario","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaFFornecedores","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaFClientes","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaObras","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaContagemExistencia","integer null");
            FuncoesDB.AlterTable(db,"Configura","ImagensProdutos","integer null");
            FuncoesDB.AlterTable(db,"Configura","TocaAlertas","integer null");
            FuncoesDB.AlterTable(db,"Configura","VibraAlertas","integer null");
            FuncoesDB.AlterTable(db,"Configura","SQLServerLic","text null");
            FuncoesDB.AlterTable(db,"Configura","SQLLoginLic","text null");
            FuncoesDB.AlterTable(db,"Configura","SQLPasswordLic","text null");
            FuncoesDB.AlterTable(db,"Configura","TempoSyncObrasMin","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaImpEtiquetas","integer null");
            FuncoesDB.AlterTable(db,"Configura","VerLancaRapidoVoltar","integer null");
            // COLLATE NOCASE makes SQLite comparisons on this column ignore ASCII letter case.
            FuncoesDB.AlterTable(db,"Configura","LastVersion","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","UsaDevolveFor","integer null");

            // Three columns, one integer and two text, added after the table itself is created.
            FuncoesDB.CreateTable(db,"Settings");
            FuncoesDB.AlterTable(db,"Settings","Chave","text null");
            FuncoesDB.AlterTable(db,"Settings","IntValue","integer null");
            FuncoesDB.AlterTable(db,"Settings","StringValue","text null");

            FuncoesDB.CreateTable(db,"NV");
            FuncoesDB.AlterTable(db,"NV","Date","text null");
            FuncoesDB.AlterTable(db,"NV","lista","text null");

            // Eight text columns, all compared without regard to ASCII letter case.
            FuncoesDB.CreateTable(db,"NK_CRY");
            FuncoesDB.AlterTable(db,"NK_CRY","par1","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par2","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par3","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par4","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par5","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par6","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par7","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"NK_CRY","par8","text null COLLATE NOCASE");

            // Backfills rows that existed before these columns were added, so readers get '' or 0
            // instead of NULL.
            FuncoesDB.ExecStatement(db,"Update Configura Set FileName='' Where FileName is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set LastActivo=0 Where LastActivo is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set UsaImpEtiquetas=0 Where UsaImpEtiquetas is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set VerLancaRapidoVoltar=0 Where VerLancaRapidoVoltar is Null");

            // Each new column is added and then given its default straight away, so rows already
            // present never keep a NULL in it.
            FuncoesDB.AlterTable(db,"Configura","PesqProTresNiveis","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura Set PesqProTresNiveis=0 Where PesqProTresNiveis is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set TransferenciasSemExist=0 Where TransferenciasSemExist is Null");
            FuncoesDB.AlterTable(db,"Configura","UsaQuantCodBarras","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura Set UsaQuantCodBarras=0 Where UsaQuantCodBarras is Null");

            FuncoesDB.AlterTable(db,"Configura","ArmazemDef","text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update Configura Set ArmazemDef='' Where ArmazemDef is Null");
            FuncoesDB.AlterTable(db,"Configura","LocalizacaoDef","text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update Configura Set LocalizacaoDef='' Where LocalizacaoDef is Null");
            FuncoesDB.AlterTable(db,"Configura","NaoLancaLoteAuto","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura Set NaoLancaLoteAuto=0 Where NaoLancaLoteAuto is Null");
            FuncoesDB.AlterTable(db,"Configura","SyncProdutos","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura Set SyncProdutos=0 Where SyncProdutos is Null");
            FuncoesDB.AlterTable(db,"Configura","UsaConsultasOL","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaFClientesOL","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaObrasOL","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaImpEtiquetasOL","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaConfSepCli","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaConfTransfArm","integer null");
            FuncoesDB.AlterTable(db,"Configura","UsaDevGuiasFor","integer null");
            FuncoesDB.AlterTable(db,"Configura","ImportaProdBloq","integer null");

            // The new OL flags start as copies of the matching older flags on rows where they are
            // still NULL. For example, a row with UsaConsultas=1 and UsaConsultasOL NULL ends with
            // UsaConsultasOL=1. These copies must run after both columns exist.
            FuncoesDB.ExecStatement(db,"Update Configura set UsaConsultasOL=UsaConsultas Where UsaConsultasOL is null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaFClientesOL=UsaFClientes Where UsaFClientesOL is null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaObrasOL = UsaObras Where UsaObrasOL is null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaImpEtiquetasOL = UsaImpEtiquetas where UsaImpEtiquetasOL is null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaConfSepCli = 0 where UsaConfSepCli is null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaConfTransfArm = 0 where UsaConfTransfArm is null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaDevGuiasFor = 0 where UsaDevGuiasFor is null");
            // Unlike the other flags in this group, ImportaProdBloq defaults to 1, not 0.
            FuncoesDB.ExecStatement(db,"Update Configura set ImportaProdBloq = 1 where ImportaProdBloq is null");

            FuncoesDB.AlterTable(db,"Configura","UsaTransferenciasVend","integer null");
            // Copies UsaTransferencias into the new column on rows where it is still NULL, the
            // same way as the OL flags above.
            FuncoesDB.ExecStatement(db,"Update Configura set UsaTransferenciasVend=UsaTransferencias Where UsaTransferenciasVend is null");
            FuncoesDB.AlterTable(db,"Configura","UsaConfEncFor","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaConfEncFor=0 Where UsaConfEncFor is null");

            FuncoesDB.AlterTable(db,"Configura","PesqCliCodigo","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura set PesqCliCodigo=0 Where PesqCliCodigo is null");
            FuncoesDB.AlterTable(db,"Configura","PesqForCodigo","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura set PesqForCodigo=0 Where PesqForCodigo is null");
            FuncoesDB.AlterTable(db,"Configura","UsaEventos","integer null");
            FuncoesDB.ExecStatement(db,"Update Configura set UsaEventos=0 Where UsaEventos is null");
            // Three text columns, each compared without regard to ASCII letter case.
            FuncoesDB.CreateTable(db,"LogServico");

            FuncoesDB.AlterTable(db,"LogServico","DataSys","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"LogServico","Srv","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"LogServico","Msg","text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db,"Configura","SyncEventos","integer null");
            // Defaults to 1 on rows where it is still NULL, unlike the 0 used by most flags here.
            FuncoesDB.ExecStatement(db,"Update Configura Set SyncEventos=1 Where SyncEventos is Null");

            // Seven numbered columns, then seven matching _lig columns. The statements below give
            // them values.
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_1","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_2","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_3","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_4","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_5","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_6","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_7","integer null");

            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_1_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_2_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_3_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_4_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_5_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_6_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_7_lig","integer null");

            // Sync_Obras_N is rewritten to N on every run, replacing any other value. A row where
            // the column is NULL is set to N as well.
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_1=1 Where Sync_Obras_1<>1 or Sync_Obras_1 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_2=2 Where Sync_Obras_2<>2 or Sync_Obras_2 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_3=3 Where Sync_Obras_3<>3 or Sync_Obras_3 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_4=4 Where Sync_Obras_4<>4 or Sync_Obras_4 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_5=5 Where Sync_Obras_5<>5 or Sync_Obras_5 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_6=6 Where Sync_Obras_6<>6 or Sync_Obras_6 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_7=7 Where Sync_Obras_7<>7 or Sync_Obras_7 is Null");
            // The _lig flags default to 1 only where NULL, so a 0 already stored on a device is
            // kept across upgrades.
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_1_lig=1 Where Sync_Obras_1_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_2_lig=1 Where Sync_Obras_2_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_3_lig=1 Where Sync_Obras_3_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_4_lig=1 Where Sync_Obras_4_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_5_lig=1 Where Sync_Obras_5_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_6_lig=1 Where Sync_Obras_6_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_7_lig=1 Where Sync_Obras_7_lig is Null");

            // Fourteen text columns, one _ini and one _fim for each of the seven numbered entries.
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_1_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_1_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_2_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_2_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_3_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_3_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_4_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_4_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_5_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_5_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_6_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_6_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_7_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Obras_7_fim","text null COLLATE NOCASE");
            // Empty or NULL _ini values become '00:00' and _fim values become '23:59'. A row with
            // Sync_Obras_3_ini='' and Sync_Obras_3_fim NULL ends with '00:00' and '23:59', while a
            // stored '08:30' is left alone.
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_1_ini='00:00' Where length(Sync_Obras_1_ini)=0 or Sync_Obras_1_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_1_fim='23:59' Where length(Sync_Obras_1_fim)=0 or Sync_Obras_1_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_2_ini='00:00' Where length(Sync_Obras_2_ini)=0 or Sync_Obras_2_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_2_fim='23:59' Where length(Sync_Obras_2_fim)=0 or Sync_Obras_2_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_3_ini='00:00' Where length(Sync_Obras_3_ini)=0 or Sync_Obras_3_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_3_fim='23:59' Where length(Sync_Obras_3_fim)=0 or Sync_Obras_3_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_4_ini='00:00' Where length(Sync_Obras_4_ini)=0 or Sync_Obras_4_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_4_fim='23:59' Where length(Sync_Obras_4_fim)=0 or Sync_Obras_4_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_5_ini='00:00' Where length(Sync_Obras_5_ini)=0 or Sync_Obras_5_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_5_fim='23:59' Where length(Sync_Obras_5_fim)=0 or Sync_Obras_5_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_6_ini='00:00' Where length(Sync_Obras_6_ini)=0 or Sync_Obras_6_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_6_fim='23:59' Where length(Sync_Obras_6_fim)=0 or Sync_Obras_6_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_7_ini='00:00' Where length(Sync_Obras_7_ini)=0 or Sync_Obras_7_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Obras_7_fim='23:59' Where length(Sync_Obras_7_fim)=0 or Sync_Obras_7_fim is Null");

            // Mirrors the Sync_Obras layout: seven numbered columns, seven _lig flags, then
            // _ini/_fim text pairs, each filled by the statements that follow.
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_1","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_2","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_3","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_4","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_5","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_6","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_7","integer null");

            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_1_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_2_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_3_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_4_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_5_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_6_lig","integer null");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_7_lig","integer null");

            // Same rule as the Sync_Obras block: each Sync_Eventos_N is forced to N on every run,
            // and NULL values are set to N as well.
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_1=1 Where Sync_Eventos_1<>1 or Sync_Eventos_1 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_2=2 Where Sync_Eventos_2<>2 or Sync_Eventos_2 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_3=3 Where Sync_Eventos_3<>3 or Sync_Eventos_3 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_4=4 Where Sync_Eventos_4<>4 or Sync_Eventos_4 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_5=5 Where Sync_Eventos_5<>5 or Sync_Eventos_5 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_6=6 Where Sync_Eventos_6<>6 or Sync_Eventos_6 is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_7=7 Where Sync_Eventos_7<>7 or Sync_Eventos_7 is Null");
            // As with the Sync_Obras flags, only NULL values become 1, so flags already set are
            // kept.
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_1_lig=1 Where Sync_Eventos_1_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_2_lig=1 Where Sync_Eventos_2_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_3_lig=1 Where Sync_Eventos_3_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_4_lig=1 Where Sync_Eventos_4_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_5_lig=1 Where Sync_Eventos_5_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_6_lig=1 Where Sync_Eventos_6_lig is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_7_lig=1 Where Sync_Eventos_7_lig is Null");

            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_1_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_1_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_2_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_2_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_3_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_3_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_4_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_4_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_5_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_5_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_6_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_6_fim","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_7_ini","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Configura","Sync_Eventos_7_fim","text null COLLATE NOCASE");

            // Same defaults as the Sync_Obras times: an empty or NULL start becomes '00:00' and an
            // empty or NULL end becomes '23:59'.
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_1_ini='00:00' Where length(Sync_Eventos_1_ini)=0 or Sync_Eventos_1_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_1_fim='23:59' Where length(Sync_Eventos_1_fim)=0 or Sync_Eventos_1_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_2_ini='00:00' Where length(Sync_Eventos_2_ini)=0 or Sync_Eventos_2_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_2_fim='23:59' Where length(Sync_Eventos_2_fim)=0 or Sync_Eventos_2_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_3_ini='00:00' Where length(Sync_Eventos_3_ini)=0 or Sync_Eventos_3_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_3_fim='23:59' Where length(Sync_Eventos_3_fim)=0 or Sync_Eventos_3_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_4_ini='00:00' Where length(Sync_Eventos_4_ini)=0 or Sync_Eventos_4_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_4_fim='23:59' Where length(Sync_Eventos_4_fim)=0 or Sync_Eventos_4_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_5_ini='00:00' Where length(Sync_Eventos_5_ini)=0 or Sync_Eventos_5_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_5_fim='23:59' Where length(Sync_Eventos_5_fim)=0 or Sync_Eventos_5_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_6_ini='00:00' Where length(Sync_Eventos_6_ini)=0 or Sync_Eventos_6_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_6_fim='23:59' Where length(Sync_Eventos_6_fim)=0 or Sync_Eventos_6_fim is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_7_ini='00:00' Where length(Sync_Eventos_7_ini)=0 or Sync_Eventos_7_ini is Null");
            FuncoesDB.ExecStatement(db,"Update Configura Set Sync_Eventos_7_fim='23:59' Where length(Sync_Eventos_7_fim)=0 or Sync_Eventos_7_fim is Null");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The version numbers are ignored. Every upgrade re-runs the full create-and-alter
            // list against the existing file, whichever version it comes from.
            CreateAlterTables(db);
        }
    }
}
