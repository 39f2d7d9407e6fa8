/*
 * Reads the TabTipoObra row with a given code, either from the current company database or from
 * another database opened through DB_Transf. Its six columns are copied into package-visible
 * fields that other classes read directly.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

/**
 * Holds one row of TabTipoObra, looked up by Codigo. Fields keep their defaults (empty strings)
 * when no row matches.
 */
public class TipoObra {
   String Codigo = "";
   String Descricao = "";
   String Precario = "";
   String TipoSaida = "";
   String TipoDev = "";
   String TipoPrevisto = "";

   public void LoadTipoObra(Context ctx, String codigo){
      LoadTipoObra(ctx, codigo, MainMod.DB_EmpresaName);
   }

   public void LoadTipoObra(Context ctx, String codigo, String DB_EmpresaName){
      DB_Empresa db = null;
      DB_Transf dbTransf = null;
         
      Cursor cursor;
      
      // The code is bound as a parameter rather than pasted into the SQL, so quotes in it cannot
      // break the query.
      String sqlQry = "Select * from TabTipoObra Where Codigo=? ";
      String[] sqlparam =  {codigo};
      
      // As in TipoMov.LoadDB: the current company name opens DB_Empresa, any other name DB_Transf.
      if (DB_EmpresaName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())){
         db = new DB_Empresa(ctx, DB_EmpresaName);
         db.open();
         cursor = db.Database().rawQuery(sqlQry, sqlparam);
      } else {
         dbTransf = new DB_Transf(ctx, DB_EmpresaName);
         dbTransf.open();
         cursor = dbTransf.Database().rawQuery(sqlQry, sqlparam);
      }
      
      if (cursor != null) {
         // Only the first matching row is used. A NULL column sets its field to null, replacing
         // the empty default.
         if (cursor.moveToFirst()) {
            Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
            Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
            Precario = cursor.getString(cursor.getColumnIndex("Precario"));
            TipoSaida = cursor.getString(cursor.getColumnIndex("TipoSaida"));
            TipoDev = cursor.getString(cursor.getColumnIndex("TipoDev"));
            TipoPrevisto = cursor.getString(cursor.getColumnIndex("TipoPrevisto"));
         } 
         cursor.close();
      }
      // Whichever database was opened is closed after the cursor, so both branches release their
      // connection.
      if (db != null){
         db.close();
      }
      if (dbTransf != null){
         dbTransf.close();
      }
   }   
}
