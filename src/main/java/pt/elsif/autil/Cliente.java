/*
 * Serializable customer record read from the Clientes table. The Context-and-code constructor, or
 * either LoadDBCliente overload, runs one parameterized query and copies the first matching row
 * into the fields. It then closes the cursor and the database. The overload without a database
 * name uses MainMod.DB_EmpresaName.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Cliente implements Serializable
{
	private static final long serialVersionUID = 2719436733028033933L;

	public Cliente()
	{
		Codigo="";
		Descricao="";
		Grupo="";
		Familia="";
		Subfamilia="";
		Diversos=0;
		TipoCli="";
		Movimenta=1;
		Contribuinte="";
		Situacao="";
		IvaCaixa=0;
		Observa="";
		PrecoStock="";
	}

	/**
	 * Field initializers still run before this body, so when no row is found the defaults match
	 * those of the no-argument constructor.
	 */
	public Cliente(Context ctx1, String aCodigo)
	{

		LoadDBCliente(ctx1,aCodigo);
	}

	public String Codigo = "";
	public String Descricao = "";
	public String Grupo = "";
	public String Familia = "";
	public String Subfamilia = "";
	public int Diversos = 0;
	public String TipoCli = "";
	public int Movimenta = 1;
	public String Contribuinte = "";
	public String Situacao = "";
	public int IvaCaixa = 0;
	public String Observa = "";
	public String PrecoStock = "";

	
	public void LoadDBCliente(Context ctx1, String Codigo,String NomeDB)
	{
		LoadDBCliente0(ctx1,Codigo,NomeDB);
	}

	public void LoadDBCliente(Context ctx1, String Codigo)
	{
		LoadDBCliente0(ctx1,Codigo,MainMod.DB_EmpresaName);
	}	

	/**
	 * The parameter Codigo hides the field, which is why the copies below go through this.
	 */
	private void LoadDBCliente0(Context ctx1, String Codigo,String NomeDB)
	{
		Cursor mcursor = null;
		DB_Empresa DBCli = new DB_Empresa(ctx1,NomeDB);
		
		try
		{
			String strSQL;
			StringBuilder sQuery = new StringBuilder();
			// The code is bound as a query argument, not spliced into the SQL text.
			sQuery.append("Select * from Clientes Where Codigo=?");
			String szlitCliente = Codigo;
			String[] mArgsCliente = new String[] { szlitCliente };
			strSQL = sQuery.toString();
		
			
			DBCli.open();
			mcursor = DBCli.Database().rawQuery(strSQL, mArgsCliente);

			if (mcursor != null)
			{
				// With no matching row the fields keep their previous values; with several rows
				// only the first is used.
				if (mcursor.moveToFirst())
				{
					this.Codigo = mcursor.getString(mcursor.getColumnIndex("Codigo"));
					this.Descricao = mcursor.getString(mcursor.getColumnIndex("Descricao"));
					this.Grupo = mcursor.getString(mcursor.getColumnIndex("Grupo"));
					this.Familia = mcursor.getString(mcursor.getColumnIndex("Familia"));
					this.Subfamilia = mcursor.getString(mcursor.getColumnIndex("SubFamilia"));
					this.Diversos = mcursor.getInt(mcursor.getColumnIndex("Diversos"));
					this.TipoCli = mcursor.getString(mcursor.getColumnIndex("TipoCli"));
					this.Movimenta = mcursor.getInt(mcursor.getColumnIndex("Movimenta"));
					this.Contribuinte = mcursor.getString(mcursor.getColumnIndex("Contribuinte"));
					this.Situacao = mcursor.getString(mcursor.getColumnIndex("Situacao"));
					this.IvaCaixa = mcursor.getInt(mcursor.getColumnIndex("IvaCaixa"));
					this.Observa = mcursor.getString(mcursor.getColumnIndex("Observa"));
					this.PrecoStock = mcursor.getString(mcursor.getColumnIndex("PrecoStock"));
				}
				mcursor.close();
			}
			DBCli.close();
		}
		catch (Exception e)
		{
			// Errors are swallowed after closing what is open. Fields copied before the failure
			// keep their new values; for example, a missing PrecoStock column still leaves every
			// earlier field loaded.
			if (mcursor != null && !mcursor.isClosed())
				mcursor.close();
			try
			{
				DBCli.close();
			}
			catch (Exception e2)
			{
			}
				
		}
		
	}
}
