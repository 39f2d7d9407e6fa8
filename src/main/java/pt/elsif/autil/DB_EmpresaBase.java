/*
 * Wraps an encrypted SQLCipher database for one company file. The constructor records the file
 * path, and open() builds the helper and opens the database with MainMod.Device_ID as the
 * passphrase. The other methods then count, insert, update and query through that open handle.
 * Opening runs the nested helper's create or upgrade callback, and both run the same schema
 * script, which adds tables and columns and fills defaults. The path is kept in a static field
 * that the helper reads when it is built, so every instance uses the most recent path. open() must
 * come before any other call, because the data methods use mDb and close() and Database() use
 * mDbHelper without null checks.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DB_EmpresaBase {
	
	/**
	 * Handle that open() stores and that every data method uses. It is null until open() succeeds.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Helper built by open(). close() and Database() use it directly, so they throw
	 * NullPointerException if called before open().
	 */
	private DatabaseHelper mDbHelper;	
    /**
     * Context passed to the helper and to the conversion step when the first open attempt fails.
     */
    private final Context mCtx;
    
    /**
     * Static, so it is shared by all instances and read by DatabaseHelper's constructor. The
     * helper opens whichever path was stored by the last constructor call before open() built it.
     */
    private static String DATABASE_NAME = "";
    /**
     * Stored schema version. When a file's stored version is lower, the helper calls onUpgrade.
     * Raising this number is what makes existing files rerun CreateAlterTables.
     */
    private static final int DATABASE_VERSION = 45;

    /**
     * Overwrites the shared static path rather than a per-instance one. A second instance built
     * with another path changes the file that any later open() on the first instance will use.
     */
    public DB_EmpresaBase(Context ctx, String path) {
        this.mCtx = ctx;
        DATABASE_NAME = path;
    }
    
    /**
     * Rebuilds the helper only when there is no helper, no handle, or the handle has been closed.
     * Calling it again on an open instance does nothing and returns the same object. It returns
     * this, so calls can be chained, for example new DB_EmpresaBase(ctx, path).open().
     */
    public DB_EmpresaBase open() throws SQLException, Exception {    	
        // After close(), mDb.isOpen() is false, so this check lets the same instance be reopened
        // with a fresh helper.
        if (mDbHelper == null || mDb == null || !mDb.isOpen()) {
	    	mDbHelper = new DatabaseHelper(mCtx);
	    	try {
    			// Opening the file can run onCreate or onUpgrade, so a schema error in
    			// CreateAlterTables can also reach the catch below.
    			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);        	                               			
	    	} catch(Exception e) {
	    		//tentar converter a DB
    			CipherConvertDB.SQLCipherConvertDB(mCtx, DATABASE_NAME);
        		// Second attempt after the conversion. If this one also fails, its exception is
        		// not caught and leaves open() to the caller.
        		mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
	    	}
	    	
	    	try {
	    		mDb.rawExecSQL("PRAGMA cipher_memory_security = OFF");
	    	} catch(Exception e) {}
        }
        
        return this;
    }
    
    /**
     * Asks the helper for the writable database again with the same passphrase instead of
     * returning mDb. It needs open() to have run first, because mDbHelper is otherwise null.
     */
    public SQLiteDatabase Database() {    	
    	return mDbHelper.getWritableDatabase(MainMod.Device_ID);
    }

    /**
     * Closes through the helper, which also closes the database it opened. The next open() then
     * sees a closed handle and builds a new helper.
     */
    public void close() {
    	mDbHelper.close();
    }
	    
    
    /**
     * Puts the three strings into the statement as they are, so each must already be valid SQL
     * text. For example, ("Clientes", "Observa", "text null") gives ALTER TABLE Clientes ADD
     * COLUMN Observa text null;. SQLite rejects the statement if the column already exists, and
     * the exception reaches the caller.
     */
    public void AddField(String Tabela, String Campo, String Tipo)
    {
    	mDb.execSQL("ALTER TABLE " + Tabela + " ADD COLUMN " + Campo + " " + Tipo + ";"); 
    }
    
    /**
     * Counts by fetching every row's numregisto and reading the cursor size, so the table must
     * have a numregisto column. The cursor is closed before returning.
     */
    public long Conta (String Tabela)
    {   	   
    	Cursor mCursor = mDb.rawQuery("Select numregisto from " + Tabela, null);
    	long count = mCursor.getCount();
    	mCursor.close();
    	return count;
    }
    
    /**
     * Sql is a bare condition with no WHERE keyword. Its ? placeholders are filled in order from
     * params. An empty Sql counts the whole table; a null Sql throws NullPointerException at the
     * length check. For example, Tabela "DocCli", Sql "Cliente=?" and params {"C1"} give Select
     * numregisto from DocCli WHERE Cliente=?.
     */
    public long Conta (String Tabela, String Sql, String[] params)
    {   	   
    	StringBuilder qry = new StringBuilder();
    	qry.append("Select numregisto from ");
    	qry.append(Tabela);
    	if (Sql.length() > 0)
    		qry.append(" WHERE " + Sql);
    	Cursor mCursor = mDb.rawQuery(qry.toString(), params);
    	long count = mCursor.getCount();
    	mCursor.close();
    	return count;
    }
    
    /**
     * The id returned is the one the database assigns to the new row, and it is -1 when the insert
     * fails. With no null-column hack, valores needs at least one value for the insert to work.
     */
    public long Insert (String Tabela, ContentValues valores)
    {
        // INSERT , returns ID
        return mDb.insert(Tabela, null, valores);
    }
    
    /**
     * Matches a single row by its NumRegisto key, with the int turned into a bound string, so Row
     * 17 updates the row WHERE NumRegisto='17'. The number of rows changed is discarded.
     */
    public void Update (String Tabela, ContentValues valores, int Row)
    {
        mDb.update(Tabela, valores, "NumRegisto=?", new String[] {String.valueOf(Row)}); 
    }
    
    /**
     * where is a condition with ? placeholders, filled in order from whereArgs. A null where
     * updates every row in the table. The count of changed rows is not returned.
     */
    public void Update (String Tabela, ContentValues valores, String where, String... whereArgs)
    {
        mDb.update(Tabela, valores, where, whereArgs); 
    }
    
    /**
     * Runs one statement that returns no rows. SQL errors come back as exceptions.
     */
    public void ExecSQL (String Sql)
    {
        mDb.execSQL(Sql); 
    }
    
    /**
     * Runs the text with no bound arguments. The caller owns the returned cursor and must close
     * it.
     */
    public Cursor Query (String Sql)
    {
    	return mDb.rawQuery(Sql, null);
    }
    
    /**
     * Runs a DISTINCT query, so duplicate rows in the chosen columns come back once. Condicao is a
     * bare WHERE condition with no arguments, and null means all rows. The cursor is already
     * placed on its first row. When the result is empty, moveToFirst leaves it with no current
     * row, so callers should check the count before reading. The caller must close the cursor.
     */
    public Cursor GetTabela (String Tabela, String[] Campos, String Condicao)
    {
        // SELECT
        Cursor mCursor = mDb.query(true, Tabela, Campos, Condicao, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
 
    /**
     * Static nested class, so it cannot see the outer instance and reads the file name from the
     * static DATABASE_NAME at construction.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);           
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A brand-new file gets the same column-adding script as an upgrade. Creating the base
            // tables is not part of this method.
            CreateAlterTables(db);
        }
        
        /**
         * Runs in full on creation and on every version upgrade, with no check of which version a
         * file came from. Each step therefore has to cope with a schema where an earlier upgrade
         * already applied it. The usual pattern adds a nullable column and then sets rows that are
         * still null to a default. For example, after adding Clientes.IvaCaixa, existing clients
         * get 0 while rows that already have a value keep it.
         */
        private void CreateAlterTables(SQLiteDatabase db) {
        	
        	FuncoesDB.AlterTable(db, "Produtos", "SAFT_SerialNumber", "Text null");
			FuncoesDB.AlterTable(db, "Produtos", "SAFT_SerialNumberT", "Text null");
			
			FuncoesDB.AlterTable(db, "DocCli", "SAFT_SerialNumber", "Text null");
			FuncoesDB.AlterTable(db, "DocFor", "SAFT_SerialNumber", "Text null");
			FuncoesDB.AlterTable(db, "MovObras", "SAFT_SerialNumber", "Text null");
        	
			FuncoesDB.AlterTable(db, "Clientes", "IvaCaixa", "integer null");
			FuncoesDB.ExecStatement(db, "Update Clientes set IvaCaixa=0 Where IvaCaixa is null");
			
			FuncoesDB.AlterTable(db, "TabTipoMov", "IvaCaixa", "integer null");
			FuncoesDB.ExecStatement(db, "Update TabTipoMov set IvaCaixa=0 Where IvaCaixa is null");			
			
			FuncoesDB.AlterTable(db, "Fornecedores", "Movimenta", "integer null");
			FuncoesDB.ExecStatement(db, "Update Fornecedores set Movimenta=1 Where Movimenta is null");
			
			FuncoesDB.AlterTable(db, "Fornecedores", "IvaCaixa", "integer null");
			FuncoesDB.ExecStatement(db, "Update Fornecedores set IvaCaixa=0 Where IvaCaixa is null");
			
		    FuncoesDB.AlterTable(db, "Produtos", "Movimenta", "integer null");
			FuncoesDB.ExecStatement(db, "Update Produtos set Movimenta=1 Where Movimenta is null");
			
			FuncoesDB.AlterTable(db, "UtilConfGeral", "NaoPermiteLanLoteExpirado", "integer null");
			FuncoesDB.ExecStatement(db, "Update UtilConfGeral set NaoPermiteLanLoteExpirado=0 Where NaoPermiteLanLoteExpirado is null");
			
			FuncoesDB.AlterTable(db, "ParamGeral", "ObrasVerObservaCliente", "integer null");
			FuncoesDB.ExecStatement(db, "Update ParamGeral set ObrasVerObservaCliente=0 Where ObrasVerObservaCliente is null");
			
			FuncoesDB.AlterTable(db, "Clientes", "Observa", "text null");
			FuncoesDB.ExecStatement(db, "Update Clientes set Observa='' Where Observa is null");
			
			FuncoesDB.AlterTable(db, "UtilConfGeral", "NaoPermiteLanLoteExpiradoMeses", "integer null");
			FuncoesDB.ExecStatement(db, "Update UtilConfGeral set NaoPermiteLanLoteExpiradoMeses=0 Where NaoPermiteLanLoteExpiradoMeses is null");
			
			FuncoesDB.AlterTable(db, "DocFor", "UDI", "text null");
			FuncoesDB.ExecStatement(db, "Update DocFor set UDI='' where UDI is null");			
			
			FuncoesDB.AlterTable(db, "DocCli", "UDI", "text null");
			FuncoesDB.ExecStatement(db, "Update DocCli set UDI='' where UDI is null");			
			
			FuncoesDB.AlterTable(db, "Produtos", "ControloMVO", "integer null");			
			
			FuncoesDB.AlterTable(db, "Obras", "HoraInicio", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "Obras", "HoraPrevista", "text null COLLATE NOCASE");
			
			// Obras rows written before these time columns existed start at midnight, '00:00',
			// instead of null.
			FuncoesDB.ExecStatement(db, "Update Obras set HoraPrevista = '00:00' where HoraPrevista is null");
			FuncoesDB.ExecStatement(db, "Update Obras set HoraInicio = '00:00' where HoraInicio is null");
			
			FuncoesDB.AlterTable(db, "Produtos", "DispositivoMedic", "integer null");			
			FuncoesDB.AlterTable(db, "Produtos", "DispositivoMedicRepeteSerie", "integer null");			
			FuncoesDB.AlterTable(db, "Produtos", "Medic_AplicaMC", "integer null");			
			FuncoesDB.AlterTable(db, "Produtos", "Medic_AplicaMCF", "integer null");			
			FuncoesDB.AlterTable(db, "Produtos", "Medic_Guarda_MCF", "integer null");			
			FuncoesDB.AlterTable(db, "Produtos", "PrecoVendaArm", "real null");			
			FuncoesDB.AlterTable(db, "Produtos", "PrecoVendaArmPVP", "real null");			
			FuncoesDB.AlterTable(db, "Produtos", "PrecoVendaArmPVPMax", "real null");	
			FuncoesDB.AlterTable(db, "Produtos", "MedicComparticipado", "integer null");			
			
			// The flag and price columns added just above are defaulted together here. This must
			// come after all the AlterTable calls, because updating a column that does not exist
			// yet would fail.
			FuncoesDB.ExecStatement(db, "Update Produtos set ControloMVO=0 where ControloMVO is null");
			FuncoesDB.ExecStatement(db, "Update Produtos set DispositivoMedic=0 where DispositivoMedic is null");
			FuncoesDB.ExecStatement(db, "Update Produtos set DispositivoMedicRepeteSerie=0 where DispositivoMedicRepeteSerie is null");			
			FuncoesDB.ExecStatement(db, "Update Produtos set Medic_AplicaMC=0 where Medic_AplicaMC is null");			
			FuncoesDB.ExecStatement(db, "Update Produtos set Medic_AplicaMCF=0 where Medic_AplicaMCF is null");			
			FuncoesDB.ExecStatement(db, "Update Produtos set Medic_Guarda_MCF=0 where Medic_Guarda_MCF is null");			
			FuncoesDB.ExecStatement(db, "Update Produtos set PrecoVendaArm=0 where PrecoVendaArm is null");			
			FuncoesDB.ExecStatement(db, "Update Produtos set PrecoVendaArmPVP=0 where PrecoVendaArmPVP is null");			
			FuncoesDB.ExecStatement(db, "Update Produtos set PrecoVendaArmPVPMax=0 where PrecoVendaArmPVPMax is null");
			FuncoesDB.ExecStatement(db, "Update Produtos set MedicComparticipado=0 where MedicComparticipado is null");
						
			FuncoesDB.AlterTable(db, "DocFor", "MC_Arm_Perc", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Arm_Valor", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Farm_Perc", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Farm_Valor", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Farm_Fee", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Farm_INF", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_PrecoBase", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_ValorMargem", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Escalao", "text NULL COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_PVP real", "NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_PVPMax", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_PVA", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_IvaTaxaCompra", "real NULL ");
			FuncoesDB.AlterTable(db, "DocFor", "MC_Port1041", "real NULL ");
			
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Arm_Perc=0 Where MC_Arm_Perc Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Arm_Valor=0 Where MC_Arm_Valor Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Farm_Perc=0 Where MC_Farm_Perc Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Farm_Valor=0 Where MC_Farm_Valor Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Farm_Fee=0 Where MC_Farm_Fee Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Farm_INF=0 Where MC_Farm_INF Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_PrecoBase=0 Where MC_PrecoBase Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_ValorMargem=0 Where MC_ValorMargem Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Escalao='' Where MC_Escalao Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_PVP=0 Where MC_PVP Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_PVPMax=0 Where MC_PVPMax Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_PVA=0 Where MC_PVA Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_IvaTaxaCompra=0 Where MC_IvaTaxaCompra Is Null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set MC_Port1041=0 Where MC_Port1041 Is Null");
			
			
			// New tables are created first and then given their columns one by one through the
			// same AlterTable path used for existing tables.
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
			
			// Access flags for the new margin features start at 0 for existing configuration rows.
			FuncoesDB.AlterTable(db, "UtilConfGeral", "MC_AccessoAlteraMargens", "integer null");
			FuncoesDB.AlterTable(db, "UtilConfGeral", "MC_AccessoActualizaPV", "integer null");
			FuncoesDB.AlterTable(db, "UtilConfGeral", "MC_AcessoPermiteUltrapassarMargens", "integer null");
			
			FuncoesDB.ExecStatement(db, "Update UtilConfGeral Set  MC_AccessoAlteraMargens = 0 Where MC_AccessoAlteraMargens is null");
			FuncoesDB.ExecStatement(db, "Update UtilConfGeral Set  MC_AccessoActualizaPV = 0 Where MC_AccessoActualizaPV is null");
			FuncoesDB.ExecStatement(db, "Update UtilConfGeral Set  MC_AcessoPermiteUltrapassarMargens = 0 Where MC_AcessoPermiteUltrapassarMargens is null");
			
			FuncoesDB.CreateTable(db, "MedicAlteraPrecos");
			FuncoesDB.AlterTable(db, "MedicAlteraPrecos", "Produto", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "MedicAlteraPrecos", "Campo", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "MedicAlteraPrecos", "PrecoAlt", "real NULL ");
			FuncoesDB.AlterTable(db, "MedicAlteraPrecos", "Enviado", "integer NULL ");
			
			FuncoesDB.AlterTable(db, "ProdutosInventario", "UDI", "text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update ProdutosInventario Set  UDI = '' Where UDI is null");
			
			FuncoesDB.AlterTable(db, "ProdutosInventario", "DispositivoMedic", "integer null");
			FuncoesDB.ExecStatement(db, "Update ProdutosInventario Set  DispositivoMedic = 0 Where DispositivoMedic is null");
			
			FuncoesDB.AlterTable(db, "ProdutosInventario", "DispositivoMedicRepeteSerie", "integer null");
			FuncoesDB.ExecStatement(db, "Update ProdutosInventario Set  DispositivoMedicRepeteSerie = 0 Where DispositivoMedicRepeteSerie is null");
			
			FuncoesDB.AlterTable(db, "ProdutosInventario", "SAFT_SerialNumber", "text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update ProdutosInventario Set  SAFT_SerialNumber = '' Where SAFT_SerialNumber is null");
			
			FuncoesDB.CreateTable(db, "MVO_TabFornecePro");
			FuncoesDB.AlterTable(db, "MVO_TabFornecePro", "Fornecedor", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "MVO_TabFornecePro", "Produto", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "MVO_TabFornecePro", "Grupo", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "MVO_TabFornecePro", "Familia", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "MVO_TabFornecePro", "SubFamilia", "text null COLLATE NOCASE ");
			
			FuncoesDB.CreateTable(db, "TabMargensEntidade");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "CliFor", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Terceiro", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Grupo", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Familia", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "SubFamilia", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Escalao", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "LimiteMinimo", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "LimiteMaximo", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Arm_Perc", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Arm_Valor", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Farm_Perc", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Farm_Valor", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Farm_Fee", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Farm_INF", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Port1041", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "Modo text", "null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "ModoPVF_AplicaPort1041Fee", "integer NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "ModoPVF_PVPMaximoPort1041", "real NULL");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "ModoPVF_MetodoEnquadramento", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TabMargensEntidade", "ModoPVA_INFxPVPsIVA", "integer NULL");
			
			FuncoesDB.AlterTable(db, "TransferenciasArmazens", "SAFT_SerialNumber", "text NULL COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "TransferenciasArmazens", "UDI", "text NULL COLLATE NOCASE");
			
			FuncoesDB.ExecStatement(db, "Update TransferenciasArmazens Set  SAFT_SerialNumber = '' Where SAFT_SerialNumber is null");
			FuncoesDB.ExecStatement(db, "Update TransferenciasArmazens Set  UDI = '' Where UDI is null");
			
			
			FuncoesDB.CreateTable(db, "SacoNumSerie");
			FuncoesDB.AlterTable(db, "SacoNumSerie", "Armazem", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "SacoNumSerie", "Produto", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "SacoNumSerie", "Lote", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "SacoNumSerie", "NumSerie", "text null COLLATE NOCASE");
			
			// Two indexes on ProdutosInventario. The second has only Codigo then Armazem, for
			// lookups by product code with or without a warehouse filter.
			FuncoesDB.ExecStatement(db, "Create Index IX_ProInv on ProdutosInventario (Armazem, Codigo, Estacao, Sexo, Modelo, Comprimento, Tamanho, Cor, Referencia, Fornecedor, Lote, Localizacao)");
			FuncoesDB.ExecStatement(db, "Create Index IX_ProInv2 on ProdutosInventario (Codigo, Armazem)");
			
			
			FuncoesDB.AlterTable(db, "ParamGeral", "AplicaControloMVO", "Integer null");
			FuncoesDB.AlterTable(db, "ParamGeral", "AplicaControloMVOTodosMov", "Integer null");
			
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set AplicaControloMVO=0 Where AplicaControloMVO is null");
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set AplicaControloMVOTodosMov=0 Where AplicaControloMVOTodosMov is null");
			
			FuncoesDB.AlterTable(db, "ParamGeral", "ControlaProdutoFornecedor", "Integer null");
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set ControlaProdutoFornecedor=0 Where ControlaProdutoFornecedor is null");
			
			
			FuncoesDB.AlterTable(db, "Produtos", "Portes", "integer null");
			FuncoesDB.AlterTable(db, "Produtos", "Servico", "integer null");
			FuncoesDB.AlterTable(db, "Produtos", "ForneceExterno", "text null COLLATE NOCASE");
			
			FuncoesDB.ExecStatement(db, "Update Produtos Set Portes=0 Where Portes is null");
			FuncoesDB.ExecStatement(db, "Update Produtos Set Servico=0 Where Servico is null");
			FuncoesDB.ExecStatement(db, "Update Produtos Set ForneceExterno='' Where ForneceExterno is null");

			
			FuncoesDB.AlterTable(db, "UtilConfGeral", "AcessoCustos", "integer null");			
			
			// Any error from this update is swallowed, so the rest of the script still runs.
			try {
				FuncoesDB.ExecStatement(db, "Update UtilConfGeral Set AcessoCustos = 0 Where AcessoCustos Is Null");
			} catch(Exception e) {}
			
			FuncoesDB.AlterTable(db, "Obras", "Responsavel", "Text null COLLATE NOCASE");
			
			// A failure in this default is ignored in the same way, and the script goes on to
			// create TabResponsaveis.
			try {
				FuncoesDB.ExecStatement(db, "Update Obras Set Responsavel = '' Where Responsavel Is Null");
			} catch(Exception e) {}
			
			FuncoesDB.CreateTable(db, "TabResponsaveis");
			FuncoesDB.AlterTable(db, "TabResponsaveis", "Codigo", "text null COLLATE NOCASE  ");
			FuncoesDB.AlterTable(db, "TabResponsaveis", "Descricao", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "TabResponsaveis", "Categoria", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "TabResponsaveis", "Contactos", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(db, "TabResponsaveis", "Observacao", "text null COLLATE NOCASE ");
			
					
			// Unlike the other defaults, the update below has no null filter. Every ParamGeral
			// row's LastSync is reset to the current time each time this script runs, which
			// includes every upgrade.
			FuncoesDB.AlterTable(db, "ParamGeral", "LastSync", "datetime null");
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set LastSync=CURRENT_TIMESTAMP");
			
			
			FuncoesDB.AlterTable(db, "DocFor", "NumEnc", "text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update DocFor Set NumEnc='' Where NumEnc Is Null");
			
			FuncoesDB.AlterTable(db, "DocFor", "NumOrdem", "text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update DocFor Set NumOrdem='' Where NumOrdem Is Null");
			

			// These columns are declared as text but defaulted with the number 0. SQLite's text
			// affinity stores it as the text '0'.
			FuncoesDB.AlterTable(db, "ParamGeral", "ZerarClientes", "text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set ZerarClientes=0 Where ZerarClientes Is Null");
			
			FuncoesDB.AlterTable(db, "ParamGeral", "ZerarFornece", "text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set ZerarFornece=0 Where ZerarFornece Is Null");
			
			FuncoesDB.AlterTable(db, "ParamGeral", "MostraTipoCli", "integer null");
			FuncoesDB.ExecStatement(db, "Update ParamGeral Set MostraTipoCli=0 Where MostraTipoCli Is Null");
			

			FuncoesDB.AlterTable(db, "DocFor", "DescricaoAgeMar", "Text null");
			FuncoesDB.ExecStatement(db, "Update DocFor Set DescricaoAgeMar='' Where DescricaoAgeMar Is Null");
			

			FuncoesDB.AlterTable(db, "TabEventos", "Reduzida", "integer null");
			FuncoesDB.ExecStatement(db, "Update TabEventos Set Reduzida=0 Where Reduzida Is Null");
			
			
			FuncoesDB.AlterTable(db, "TabEventos", "Reduzida", "integer null");
			FuncoesDB.ExecStatement(db, "Update TabEventos Set Reduzida=0 Where Reduzida Is Null");
			
			
			// A table holding a single added datetime column, LastDataCheck, which starts out
			// null.
			FuncoesDB.CreateTable(db, "Eventos_Check");
			FuncoesDB.AlterTable(db, "Eventos_Check", "LastDataCheck", "datetime null");
			
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	 CreateAlterTables(db);
        }
    }
}
