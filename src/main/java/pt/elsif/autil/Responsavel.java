/*
 * Holds one row of TabResponsaveis in public string fields and fills it from either the current
 * company database or a transfer database. Both LoadResponsavel overloads pass to
 * LoadResponsavel0. That method picks the database by name, runs a query by code with a bound
 * parameter and copies the first row's columns. If no row matches, the fields keep their defaults
 * or earlier values.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Responsavel implements Serializable {
   public static final long serialVersionUID = 1859709959886565110L;
   public String Codigo = ""; 
   public String Descricao = "";
   public String Categoria = "";
   public String Contactos = "";
   public String Observacao = "";
   
   public void LoadResponsavel(Context ctx, String codigo, String DB_EmpresaName){
      LoadResponsavel0(ctx, codigo, DB_EmpresaName);
   }   

   /**
    * Passes MainMod.DB_EmpresaName as the name, so the comparison in LoadResponsavel0 matches and
    * the query runs against DB_Empresa.
    */
   public void LoadResponsavel(Context ctx, String codigo){
      LoadResponsavel0(ctx, codigo, MainMod.DB_EmpresaName);
   } 
   
   private void LoadResponsavel0(Context ctx, String codigo, String DB_EmpresaName){
      DB_Empresa db = null;
      DB_Transf dbTransf = null;
      
      Cursor cursor;
      
      StringBuilder sqlQry = new StringBuilder("Select * from TabResponsaveis Where Codigo=? ");
      String[] sqlparam =  {codigo};
      
      // The names are compared ignoring case, so "EMP1" and "emp1" both open DB_Empresa. Any other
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
            Categoria = cursor.getString(cursor.getColumnIndex("Categoria"));
            Contactos = cursor.getString(cursor.getColumnIndex("Contactos"));
            Observacao = cursor.getString(cursor.getColumnIndex("Observacao"));
         } 
         cursor.close();
      }
      // Only one of db and dbTransf was opened above, so exactly one of these two closes runs.
      if (db != null){
         db.close();
      }
      if (dbTransf != null){
         dbTransf.close();
      }
   }

}
