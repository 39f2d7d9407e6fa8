/*
 * Serializable lot record whose LoadLote fills it from the TabLotes table of the company database.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Lote implements Serializable {


	private static final long serialVersionUID = -391285491154384071L;

	String Lote;
	String DataFabrico;
	String DataValidade;
	String Localiza;
	double Existe;

    /**
     * Opens and closes its own DB_Empresa on each call and copies only the first matching row. If
     * nothing matches, the fields keep their earlier values, which are null on a new object.
     * Localiza and Existe are not set here.
     */
    public void LoadLote(Context c,String armazem,String produto)
    {
        DB_Empresa dbe = new DB_Empresa(c, MainMod.DB_EmpresaName);
        dbe.open();
        String s = "Select * from TabLotes Where Codigo=? and Produto=?";
        Cursor cur = dbe.Database().rawQuery(s, new String[]{armazem,produto});
        if (cur != null)
        {
            if (cur.moveToFirst())
            {
                Lote = cur.getString(cur.getColumnIndex("Codigo"));
                DataFabrico = cur.getString(cur.getColumnIndex("DataFabrico"));
                DataValidade = cur.getString(cur.getColumnIndex("DataValidade"));
                Lote = cur.getString(cur.getColumnIndex("Codigo"));
            }
            cur.close();
        }
        dbe.close();
    }
}
