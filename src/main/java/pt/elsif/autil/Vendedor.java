/*
 * Fills Codigo and Descricao from the ProdutosInventarioTabelas row with Tabela 'Vendedores' and
 * the given code. Each call opens and closes its own DB_Empresa connection.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Vendedor implements Serializable {

	private static final long serialVersionUID = 913989541353936231l;

	public String Codigo = "";
	public String Descricao = "";
	
	public void LoadVendedor(Context ctx,String CodigoLoad) {

	    DB_Empresa DB = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		
		DB.open();

		String[] Params=new String[]{CodigoLoad};
		Cursor ProdItem = DB.Database().rawQuery("select Codigo,Descricao from ProdutosInventarioTabelas Where Tabela='Vendedores' " +
                " and Codigo=? Order by Descricao ",Params);

		if (ProdItem != null) {
	
			// With no matching row, both fields keep their previous values, which start empty.
			if (ProdItem.moveToFirst()) {

				Codigo = ProdItem.getString(ProdItem.getColumnIndex("Codigo"));
				Descricao = ProdItem.getString(ProdItem.getColumnIndex("Descricao"));
				
				
			}
		
		
			ProdItem.close();
		}
	
		ProdItem = null;
		DB.close();
		DB = null;
		
	}
	
	


}
