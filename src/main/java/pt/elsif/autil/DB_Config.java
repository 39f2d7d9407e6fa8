/*
 * Wraps the process-wide config database held in MainMod.dbConfig, so every instance works on the
 * same shared connection. The constructor initialises that shared object on first use, open()
 * opens it if needed, and the helper methods run SQL through the SQLCipher database it exposes.
 * close() without arguments leaves the connection open; only close(true) closes it.
 */
package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Config 
{
	private Context mctx; 
	private String mDbName; 
	
	public DB_Config(Context ctx, String Filename) 
	{
		super();
		mctx=ctx;
		mDbName=Filename; 
	      
		// Only the file name of the first instance is used; later names are ignored once
		// MainMod.dbConfig exists.
		if ( MainMod.dbConfig == null)
			MainMod.initDBConfig(mctx, mDbName);
	}  

	public void close()
	{
	}	
	
	public DB_ConfigBase open() throws SQLException 
	{
		
		if (!MainMod.dbConfig_IsOpen())
		{			
			try
			{
				MainMod.dbConfig.open();
			}
			catch (Exception ex )
			{
				// The original failure is kept as the cause of the thrown SQLException.
				SQLException e = new SQLException("Unable to open config database");
				e.initCause(ex);
				throw e;
			}	
		}
		return MainMod.dbConfig;	
	}

	public SQLiteDatabase Database()
	{
		return MainMod.dbConfig.Database();
	}
	
    public void close(boolean forcafecho)    
    {
    	if (forcafecho)
    		MainMod.dbConfig.close();    	
    }
	
	public void AddField(String tabela, String campo, String campo_def)
	{
		try
		{
			// SQLException errors from ALTER TABLE, such as adding an existing column, are printed
			// and swallowed, so callers cannot tell whether the column was added.
			Database().execSQL("ALTER TABLE " + tabela + " ADD COLUMN " + campo + " " + campo_def + ";");
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
	}

	public long Conta(String Tabela)
	{
		long ret = 0;

		// Counts rows by fetching numregisto from every row, so the table must have that column.
		String sql = "Select numregisto from " + Tabela;
		Cursor c = Query(sql);
		ret = c.getCount();
		c.close();
		
		return ret;
	}


	public long Insert(String Tabela, ContentValues values)
	{
		long NumRegisto = Database().insert(Tabela,null, values);
		return NumRegisto;		
	}
	
	public void Update(String Tabela, ContentValues values, long NumRegisto)
	{
		String sql = "NumRegisto=?";
		Database().update(Tabela, values, sql, new String[]{String.valueOf(NumRegisto)});
	}
		
	public void ExecSQL(String sql)
	{
		Database().execSQL(sql);		
	}

	public Cursor Query(String sql)
	{
		return Database().rawQuery(sql, null);
	}
	
	public Cursor GetTabela(String pTabela, String[] pFieldsList, String pWhere)
	{
		// Runs a DISTINCT query and positions the cursor on its first row; the caller must close
		// the cursor.
		Cursor retCursor1 = Database().query(true, pTabela, pFieldsList, pWhere, null, null, null, null, null);
		if (retCursor1 != null) 
			retCursor1.moveToFirst();
        return retCursor1;
	}

	public int GetNumRegistoEmpresaActiva()
	{
		// Returns 0 when no Configura row is marked active.
		int ret = 0;
		Cursor c = Database().rawQuery("Select NumRegisto from Configura Where Activo=1  ", null);
		if (c != null) 
	    {
	      if (c.getCount()>0)
	      {
	    	  c.moveToFirst();
	    	  ret = c.getInt(c.getColumnIndex("NumRegisto"));
	      }
	      c.close();
	    }
		return ret;
	}
}
