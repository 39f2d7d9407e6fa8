/*
 * Holds one row of TabTipoMov: the code, description, module, three Afecta columns and two integer
 * columns. LoadDB fills it by code from either the company database or a transfer database. A
 * case-insensitive comparison of DB_EmpresaName with MainMod.DB_EmpresaName chooses which one to
 * open. LoadDB copies the first matching row and closes what it opened. If no row matches, the
 * fields keep their defaults or earlier values.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class TipoMov implements Serializable {
   private static final long serialVersionUID = -6483641832662469193L;
   String Codigo = "";
   String Descricao = "";
   String Modulo = "";
   String AfectaCli = "";
   String AfectaStk = "";
   String AfectaFor = "";
   int GuiaTransp = 0;
   int IvaCaixa = 0;
   
   public void LoadDB(Context ctx, String codigo, String DB_EmpresaName){
      DB_Empresa db = null;
      DB_Transf dbTransf = null;
         
      Cursor cursor;
      
      StringBuilder sqlQry = new StringBuilder("Select * from TabTipoMov Where Codigo=? ");
      String[] sqlparam =  {codigo};
      
      // Only a name equal to MainMod.DB_EmpresaName, ignoring case, opens DB_Empresa. Any other
      // name opens DB_Transf under that name.
      if (DB_EmpresaName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())){
         db = new DB_Empresa(ctx, DB_EmpresaName);
         db.open();
         cursor = db.Database().rawQuery(sqlQry.toString(), sqlparam);
      } else {
         dbTransf = new DB_Transf(ctx, DB_EmpresaName);
         dbTransf.open();
         cursor = dbTransf.Database().rawQuery(sqlQry.toString(), sqlparam);
      }
      
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
            Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
            AfectaCli = cursor.getString(cursor.getColumnIndex("AfectaCli"));
            AfectaFor = cursor.getString(cursor.getColumnIndex("AfectaFor"));
            AfectaStk = cursor.getString(cursor.getColumnIndex("AfectaStk"));
            Modulo = cursor.getString(cursor.getColumnIndex("Modulo"));
            // GuiaTransp and IvaCaixa are read with getInt, unlike the text columns above.
            GuiaTransp = cursor.getInt(cursor.getColumnIndex("GuiaTransp"));
            IvaCaixa = cursor.getInt(cursor.getColumnIndex("IvaCaixa"));
         } 
         cursor.close();
      }
      // Exactly one of db and dbTransf is non-null here, so one close runs.
      if (db != null){
         db.close();
      }
      if (dbTransf != null){
         dbTransf.close();
      }
   }   
}
