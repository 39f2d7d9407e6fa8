/*
 * Holds a supplier record read by code from the Fornecedores table of the company database. It is
 * serializable, so it can be passed between components. A code that matches no row leaves every
 * field at its default.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Fornecedor implements  Serializable {
	
	private static final long serialVersionUID = -5228129868483674005L;
	
	public String Codigo="",Descricao="",Grupo="",Familia="",Subfamilia="";
	public int Movimenta=0;				
	public String Situacao="";						
	public String TipoFor="";
	public int IvaCaixa=0;
		
	
	public Fornecedor() {	
	}
	
	/**
	 * Loads immediately; the context is needed to open the database.
	 */
	public Fornecedor(Context ctx,String codigo) {					
		LoadDBFornecedor(ctx,codigo); 
	}

	/**
	 * Uses a bound parameter for the code and reads only the first matching row.
	 */
	public void LoadDBFornecedor(Context ctx,String codigo) { 	     		
   	    DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   	  	db.open();    	    
   	    String[] codigo_forn={codigo};
	    Cursor ctemp=db.Database().rawQuery("Select * from Fornecedores Where Codigo=?", codigo_forn);	
	    if(ctemp!=null) 	 			
	 		{
	 		if  (ctemp.moveToFirst())
	 			{		 			
		 		Codigo=ctemp.getString(ctemp.getColumnIndex("Codigo"));
		 		Descricao=ctemp.getString(ctemp.getColumnIndex("Descricao"));
		 		Grupo=ctemp.getString(ctemp.getColumnIndex("Grupo"));
		 		Familia=ctemp.getString(ctemp.getColumnIndex("Familia"));
		 		Subfamilia=ctemp.getString(ctemp.getColumnIndex("SubFamilia"));
		 		Movimenta=ctemp.getInt(ctemp.getColumnIndex("Movimenta"));				
		 		Situacao=ctemp.getString(ctemp.getColumnIndex("Situacao"));						
		 		IvaCaixa=ctemp.getInt(ctemp.getColumnIndex("IvaCaixa"));
		 		
		 		// When reading TipoFor fails, as when the column is absent, the value falls back
		 		// to "C".
		 		try {
		 			TipoFor=ctemp.getString(ctemp.getColumnIndex("TipoFor"));
		 			} 
		 		catch (Exception e) {
		 			//Coluna TipoFor nao existe
		 			TipoFor="C";
					}					
	 			}
	 		ctemp.close();
	 		}					       
   	    db.close();
		}	
}
