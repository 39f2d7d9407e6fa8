package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The company database, as DB_Config is the config database: every instance works on the one
 * shared connection MainMod.dbEmp, which the first instance creates for the file it names.
 */
public class DB_Empresa 
{
	private Context mctx; 
	private String mDbName; 
	
	public DB_Empresa(Context ctx, String Filename) 
	{
		super();
		mctx=ctx;
		mDbName=Filename; 
	      
		// A different file takes effect only after MainMod.dbEmp is closed and set to null, as
		// WMenu does when the company changes.
		if ( MainMod.dbEmp == null)
			MainMod.initDBEmp(mctx, mDbName);
	}  

	// The connection is shared, so closing one instance leaves it open for the others.
	public void close()
	{
	}	
	
	public DB_EmpresaBase open() throws SQLException 
	{
		// Always asked: callers close the shared connection through Database().close(), after
		// which Database() hands out a fresh one while DB_EmpresaBase's own (used by Insert,
		// Update, ExecSQL) stays closed; its open() reconnects only in that case.
		try
		{
			MainMod.dbEmp.open();
		}
		catch (Exception ex )
		{
			ex.printStackTrace();
			SQLException sqlEx = new SQLException(String.valueOf(ex.getMessage()));
			sqlEx.initCause(ex);
			throw sqlEx;
		}	
		return MainMod.dbEmp;	
	}

	public SQLiteDatabase Database()
	{
		return MainMod.dbEmp.Database();
	}
	
	public void AddField(String tabela, String campo, String campo_def)
	{
		MainMod.dbEmp.AddField(tabela, campo, campo_def);
	}

	public long Insert(String Tabela, ContentValues values)
	{
		return MainMod.dbEmp.Insert(Tabela, values);		
	}
	
	public void Update(String Tabela, ContentValues values, int NumRegisto)
	{
		MainMod.dbEmp.Update(Tabela, values, NumRegisto);
	}
	
	public void Update(String Tabela, ContentValues values, String where, String... whereArgs)
	{
		MainMod.dbEmp.Update(Tabela, values, where, whereArgs);
	}
		
	public void ExecSQL(String sql)
	{
		MainMod.dbEmp.ExecSQL(sql);		
	}
}
