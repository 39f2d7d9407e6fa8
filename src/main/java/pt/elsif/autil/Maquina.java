/*
 * Serializable machine record loaded from TabMaquinas by code and year. Both LoadMaquina overloads
 * go through LoadMaquina0. One uses MainMod.DB_EmpresaName as the database; the other takes any
 * database name. LoadMaquina0 picks the database helper by name, runs one parameterised query,
 * copies the first row into the public fields and closes everything it opened.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Maquina implements Serializable {

    private static final long serialVersionUID = -6481849069502444456L;

	/**
	 * The fields start empty and stay unchanged when no row matches.
	 */
	public String Codigo = ""; 
	public String Descricao = ""; 
	public String Ano = ""; 
	public String Motor = ""; 
	public String Carrocaria = ""; 
	public String Peso = ""; 
	public String Pneumaticos = ""; 
	public String Cilindrada = ""; 
	public String Marca = ""; 
	public String Modelo = ""; 
	public String Cor = ""; 
	public String Situacao = ""; 
	public String SituacaoObserva = ""; 
	public String TipoMaquina = ""; 
    /**
     * Reads from the company database named in MainMod.
     */
    public void LoadMaquina(Context c,String codigo,String ano)
    {
        LoadMaquina0(c,codigo,ano,MainMod.DB_EmpresaName);
    }

    public void LoadMaquina(Context c,String codigo,String ano,String dbname) { LoadMaquina0(c,codigo,ano,dbname); }

    /**
     * Exactly one of dbe and dbt is opened, and the cursor is closed before that helper is closed.
     */
    private void LoadMaquina0(Context c,String codigo,String ano,String dbname)
    {

        StringBuilder s = new StringBuilder();
        s.append("Select * from TabMaquinas Where Codigo=? and Ano=? ");

        DB_Empresa dbe = null;
        DB_Transf dbt = null;
        Cursor cur = null;

        // The comparison ignores case, so a name that differs from MainMod.DB_EmpresaName only in
        // letter case still uses DB_Empresa. Every other name goes to DB_Transf.
        if (dbname.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
            dbe = new DB_Empresa(c, dbname);
            dbe.open();
            cur = dbe.Database().rawQuery(s.toString(), new String[]{codigo,ano});
        } else {
            dbt = new DB_Transf(c, dbname);
            dbt.open();
            cur = dbt.Database().rawQuery(s.toString(), new String[]{codigo,ano});
        }

        if (cur != null) {
            // Only the first row is used; further rows with the same code and year are ignored.
            if (cur.moveToFirst()) {
                Codigo = cur.getString(cur.getColumnIndex("Codigo"));
                Descricao = cur.getString(cur.getColumnIndex("Descricao"));
                Ano = cur.getString(cur.getColumnIndex("Ano"));
                Motor = cur.getString(cur.getColumnIndex("Motor"));
                Carrocaria = cur.getString(cur.getColumnIndex("Carrocaria"));
                Peso = cur.getString(cur.getColumnIndex("Peso"));
                Pneumaticos = cur.getString(cur.getColumnIndex("Pneumaticos"));
                Cilindrada = cur.getString(cur.getColumnIndex("Cilindrada"));
                Marca = cur.getString(cur.getColumnIndex("Marca"));
                Modelo = cur.getString(cur.getColumnIndex("Modelo"));
                Cor = cur.getString(cur.getColumnIndex("Cor"));
                Situacao = cur.getString(cur.getColumnIndex("Situacao"));
                SituacaoObserva = cur.getString(cur.getColumnIndex("SituacaoObserva"));
                TipoMaquina = cur.getString(cur.getColumnIndex("TipoMaquina"));

            }
            cur.close();
        }
        // Closes whichever of the two helpers was opened.
        if (dbe != null)
            dbe.close();
        if (dbt != null)
            dbt.close();
    }
}
