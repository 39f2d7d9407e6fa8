/*
 * Wraps an Android SQLite database whose file name is given to the constructor, and keeps its
 * schema current by adding tables and columns. Callers build the object, call open() to get a
 * writable handle through the nested helper, use the insert, update, count and query methods, then
 * call close(). The helper runs one schema routine both when the file is first created and on
 * every version change, so that routine alone defines the columns the app expects. The file name
 * lives in a static field, so it is shared by all instances and must be set before open() creates
 * the helper.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Transf{
    /**
     * Static: each constructor call overwrites it, and the helper reads it only when open() builds
     * it, so two instances constructed before opening both use the last name given.
     */
    private static String DATABASE_NAME = "";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files the next time
     * they are opened, which reruns the schema routine; new steps added to CreateAlterTables reach
     * existing installs only after this number goes up.
     */
    private static final int DATABASE_VERSION = 26;

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DB_Transf(Context ctx,String database420_445)
    {
        this.mCtx = ctx;
        DATABASE_NAME=database420_445;

    }

    /**
     * Must run before any other data method: it creates the helper, which may run onCreate or
     * onUpgrade while fetching the handle, and stores that handle in mDb. Returns this so
     * construction and opening can be chained.
     */
    public DB_Transf open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Asks the helper again rather than returning mDb; requires open() first, since mDbHelper is
     * null until then.
     */
    public SQLiteDatabase Database() { return mDbHelper.getWritableDatabase(); }

    public void close()
    {
        // Closing the helper also closes the handle held in mDb, so the object needs open() again
        // before reuse.
        mDbHelper.close();
    }

    public void AddField(String table, String field, String tipo)
    {
        // Table, column and type are joined straight into the statement text, as ALTER TABLE takes
        // no bound parameters; for example ("Obras", "Cor", "text null") runs ALTER TABLE Obras
        // ADD COLUMN Cor text null;.
        mDb.execSQL("ALTER TABLE "+table+" ADD COLUMN "+field+" "+tipo+";");
    }

    /**
     * Counts rows by fetching the numregisto column for every row and reading the cursor size, so
     * the table must have that column.
     */
    public long Conta(String table)
    {
        Cursor locCursor = mDb.rawQuery("Select numregisto from "+table, null);
        long locCount=locCursor.getCount();
        locCursor.close();
        return locCount;
    }

    public long Conta(String table, String condicao, String[] argumentos)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("Select numregisto from ");
        sql.append(table);
        // condicao must not be null; an empty string gives an unfiltered count. Its ? placeholders
        // are filled from argumentos in order, e.g. ("DocFor", "UDI=?", {"X"}) counts rows whose
        // UDI is X.
        if (condicao.length()>0) {
            sql.append(" WHERE " + condicao);
        }
        Cursor locCursor = mDb.rawQuery(sql.toString(), argumentos);
        long locCount=locCursor.getCount();
        locCursor.close();
        return locCount;
    }

    public long Insert(String table, ContentValues values)
    {
        // Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
        return mDb.insert(table, null, values);
    }

    public void Update(String table, ContentValues values, int numRegisto)
    {
        // Matches on the NumRegisto column; e.g. numRegisto 42 becomes the clause NumRegisto=?
        // bound to "42". The count of changed rows is not returned.
        mDb.update(table,values,"NumRegisto=?",new String[]{String.valueOf(numRegisto)});
    }

    public void Update(String table, ContentValues values, String where, String ... whereArgs)
    {
        // A null where updates every row; whereArgs fill its ? placeholders in order.
        mDb.update(table,values,where,whereArgs);
    }

    public void ExecSQL(String sSQL)
    {
        mDb.execSQL(sSQL);
    }

    public Cursor Query(String sSQL)
    {
        // The caller owns the returned cursor and must close it.
        return mDb.rawQuery(sSQL,null);
    }

    /**
     * Runs a SELECT DISTINCT of the given columns with an optional where (null means all rows) and
     * places the cursor on the first row; on an empty result it stays past the end, so callers
     * should check getCount() before reading, and must close it.
     */
    public Cursor GetTabela(String table, String[] colunas, String where) {
        Cursor mCursor =
                mDb.query(true, table, colunas, where,
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Links SQLiteOpenHelper to the schema routine, opening the file named by the static
     * DATABASE_NAME at DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
               CreateAlterTables(db);
        }

        /**
         * Each block adds columns with FuncoesDB.AlterTable and then replaces NULL with '' or 0,
         * because rows that existed before a column was added hold NULL in it. The whole list runs
         * on creation and on every upgrade, so each step meets databases that may already carry
         * it.
         */
        private void CreateAlterTables(SQLiteDatabase db)
        {
            //SAFT Adição do campo do numero de serie do software
            FuncoesDB.AlterTable(db,"DocFor","DescricaoAgeMar","Text null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set DescricaoAgeMar='' Where DescricaoAgeMar Is Null");

            FuncoesDB.AlterTable(db,"DocCli","SAFT_SerialNumber","Text null");
            FuncoesDB.AlterTable(db,"DocFor","SAFT_SerialNumber","Text null");

            FuncoesDB.AlterTable(db,"DocFor","UDI","text null");
            FuncoesDB.ExecStatement(db,"Update DocFor set UDI='' where UDI is null");

            FuncoesDB.AlterTable(db,"DocCli","UDI","text null");
            FuncoesDB.ExecStatement(db,"Update DocCli set UDI='' where UDI is null");

            //WMediAutil
            FuncoesDB.AlterTable(db,"DocFor","MC_Arm_Perc","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Arm_Valor","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Farm_Perc","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Farm_Valor","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Farm_Fee","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Farm_INF","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_PrecoBase","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_ValorMargem","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Escalao","text NULL COLLATE NOCASE ");
            FuncoesDB.AlterTable(db,"DocFor","MC_PVP real","NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_PVPMax","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_PVA","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_IvaTaxaCompra","real NULL ");
            FuncoesDB.AlterTable(db,"DocFor","MC_Port1041","real NULL ");

            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Arm_Perc=0 Where MC_Arm_Perc Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Arm_Valor=0 Where MC_Arm_Valor Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Farm_Perc=0 Where MC_Farm_Perc Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Farm_Valor=0 Where MC_Farm_Valor Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Farm_Fee=0 Where MC_Farm_Fee Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Farm_INF=0 Where MC_Farm_INF Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_PrecoBase=0 Where MC_PrecoBase Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_ValorMargem=0 Where MC_ValorMargem Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Escalao='' Where MC_Escalao Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_PVP=0  Where MC_PVP Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_PVPMax=0 Where MC_PVPMax Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_PVA=0 Where MC_PVA Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_IvaTaxaCompra=0 Where MC_IvaTaxaCompra Is Null");
            FuncoesDB.ExecStatement(db,"Update DocFor Set MC_Port1041=0 Where MC_Port1041 Is Null");

            //NumEnc text NULL COLLATE NOCASE
            FuncoesDB.AlterTable(db,"DocFor","NumEnc","text NULL COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update DocFor set NumEnc='' Where NumEnc Is Null");

            //MVO_Movimentos
            FuncoesDB.CreateTable(db, "MVO_Movimentos");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "IdentificaOrigem", "text null COLLATE NOCASE  ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "Acao", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "TipoCodigo", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "ProdutoWEuroGest", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "Produto", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "NumeroSerie", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "Lote", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "DataValidade", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "NumeroNacional", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "Processado", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "Utilizador", "text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "MVO_Movimentos", "DataSys", "text null COLLATE NOCASE ");

            //TabProdutoLotePreco
            FuncoesDB.CreateTable(db, "TabProdutoLotePreco");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Produto", "text NULL COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Lote", "text NULL COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "PrecoVenda", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Utilizador", "text NULL COLLATE NOCASE ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "DataSys", "text NULL COLLATE NOCASE ");

            //WMediAutil
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_Activa", "integer null ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP1", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP2", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP3", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP4", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP5", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP6", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PVP7", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PrecoVendaArm", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PrecoVendaArmPVP", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Act_PrecoVendaArmPVPMax", "real NULL ");
            FuncoesDB.AlterTable(db, "TabProdutoLotePreco", "Armazem", "text null COLLATE NOCASE ");

            // Unlike the DocFor and ProdutosInventario blocks, the columns of this table,
            // MVO_Movimentos and TabProdutoLotePreco get no NULL backfill, so existing rows keep
            // NULL in them.
            FuncoesDB.CreateTable(db,"MedicAlteraPrecos");
            FuncoesDB.AlterTable(db,"MedicAlteraPrecos","Produto","text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db,"MedicAlteraPrecos","Campo","text null COLLATE NOCASE ");
            FuncoesDB.AlterTable(db,"MedicAlteraPrecos","PrecoAlt","real NULL " );
            FuncoesDB.AlterTable(db,"MedicAlteraPrecos","Enviado","integer NULL ");

            // ProdutosInventario
            FuncoesDB.AlterTable(db,"ProdutosInventario","UDI","text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update ProdutosInventario Set  UDI = '' Where UDI is null");
            FuncoesDB.AlterTable(db,"ProdutosInventario","DispositivoMedic","integer null");
            FuncoesDB.ExecStatement(db,"Update ProdutosInventario Set  DispositivoMedic = 0 Where DispositivoMedic is null");
            FuncoesDB.AlterTable(db,"ProdutosInventario","SAFT_SerialNumber","text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update ProdutosInventario Set  SAFT_SerialNumber = '' Where SAFT_SerialNumber is null");

            //TransferenciasArmazens
            FuncoesDB.AlterTable(db,"TransferenciasArmazens","SAFT_SerialNumber","text NULL COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"TransferenciasArmazens","UDI","text NULL COLLATE NOCASE");

            FuncoesDB.ExecStatement(db,"Update TransferenciasArmazens Set  SAFT_SerialNumber = '' Where SAFT_SerialNumber is null");
            FuncoesDB.ExecStatement(db,"Update TransferenciasArmazens Set  UDI = '' Where UDI is null");

            //Obras
            FuncoesDB.AlterTable(db,"Obras","Responsavel","Text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update Obras Set  Responsavel = '' Where Responsavel is null");

            FuncoesDB.AlterTable(db,"Obras","DataFim","Text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db,"Update Obras Set  DataFim = '' Where DataFim is null");

            FuncoesDB.AlterTable(db,"Obras","HoraInicio","text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db,"Obras","HoraPrevista","text null COLLATE NOCASE");
            // Existing rows get the text 00:00 for these time columns instead of NULL or an empty
            // string.
            FuncoesDB.ExecStatement(db,"Update Obras set HoraPrevista = '00:00' where HoraPrevista is null");
            FuncoesDB.ExecStatement(db,"Update Obras set HoraInicio = '00:00' where HoraInicio is null");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
              // Both version numbers are ignored: any upgrade reruns the full routine rather than
              // steps chosen by oldVersion.
              CreateAlterTables(db);
        }

    }
}
