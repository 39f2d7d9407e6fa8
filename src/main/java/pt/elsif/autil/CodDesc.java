/*
 * Loads one Codigo/Descricao pair by code from any table that has those columns. LoadDB0 uses
 * DB_Empresa when the database name equals MainMod.DB_EmpresaName ignoring case, and DB_Transf for
 * any other name.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CodDesc implements Serializable
{
	private static final long serialVersionUID = 3668062272118771433L;
	public String Codigo;
	public String Descricao;

	public CodDesc()
	{
		Codigo="";
		Descricao="";
	}


	public void LoadDB(Context ctx1,String Tabela, String Codigo)
	{
		LoadDB0(ctx1, Tabela, Codigo,MainMod.DB_EmpresaName);
	}

	public void LoadDB(Context ctx1,String Tabela, String Codigo,String DBName)
	{
		LoadDB0(ctx1, Tabela, Codigo,DBName);
	}
	
	private void LoadDB0(Context ctx1,String Tabela, String Codigo,String DBName)
	{
		DB_Empresa DBEmp = null;
		DB_Transf DBTransf = null;
		Cursor mcursor = null;
		String strSQL = "";
		
		StringBuilder sQuery = new StringBuilder();
		// The table name is concatenated into the SQL while the code is bound as an argument, so
		// Tabela must be a literal table name.
		sQuery.append("Select * from " + Tabela + " Where Codigo=?");
		String szlitCampo = Codigo;
		String[] mArgsCampo = new String[] { szlitCampo };
		strSQL = sQuery.toString();

		try
		{
		if (DBName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase()))
		{
			DBEmp = new DB_Empresa(ctx1, DBName);
			DBEmp.open();
			mcursor = DBEmp.Database().rawQuery(strSQL, mArgsCampo);
		}
		else
		{
			DBTransf = new DB_Transf(ctx1, DBName);
			DBTransf.open();
			mcursor = DBTransf.Database().rawQuery(strSQL, mArgsCampo);
		}
		
		if (mcursor != null)
		{
			// With no matching row, both fields stay unchanged.
			if (mcursor.moveToFirst())
			{
				this.Codigo = mcursor.getString(mcursor.getColumnIndex("Codigo"));
				this.Descricao = mcursor.getString(mcursor.getColumnIndex("Descricao"));
			}
			mcursor.close();
		}
		}
		finally
		{
		// There is no catch, so query errors reach the caller, but only after this finally closes
		// the cursor and whichever database was opened.
		if (mcursor != null && !mcursor.isClosed())
		{
			mcursor.close();
		}
		if (DBEmp!=null)
		{
			DBEmp.close();
		}
		if (DBTransf!=null)
		{
			DBTransf.close();
		}
		}
	}
}
