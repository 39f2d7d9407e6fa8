/*
 * Loads one record of the Armazens table from the company database, matched by code, into Codigo
 * and Descricao; Ligado and Existencia are left as they are.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Armazem implements Serializable {

    private static final long serialVersionUID = -1874004973247697361L;

    int Ligado = 0;
    String Codigo = "";
    String Descricao = "";
    double Existencia = 0;


    // region LoadDBArmazem
    public void LoadDBArmazem(Context ctx, String CodArmazem){
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);

        try {
            db.open();

            String vars[] = {CodArmazem};
            Cursor cur = db.Database().rawQuery("Select * from Armazens Where Codigo=?", vars);

            // When no row matches, the fields keep their previous values, and any exception is
            // swallowed.
            if (cur != null) {
                if (cur.moveToFirst()) {
                    Codigo = cur.getString(cur.getColumnIndex("Codigo"));
                    Descricao = cur.getString(cur.getColumnIndex("Descricao"));
                }

                cur.close();
            }

            db.close();
        } catch (Exception e) {
        }
    }
    // endregion

}
