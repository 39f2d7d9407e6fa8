/*
 * Holds one MovObras row, loaded in one of two ways. LoadRegisto looks it up by NumRegisto in the
 * DB_Empresa database, joined to Produtos. LoadRegisto_OL looks it up by identifica in the
 * DB_Transf database named MainMod.DB_Online_Init. Each loader reads only the first matching row
 * and leaves every field unchanged when nothing matches. The constructors that take a Context load
 * at once; the no-argument one leaves empty strings and zeros to be filled by hand.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class RegistoMovObra implements Serializable {

	private static final long serialVersionUID = 7988923428133569434L;
	
	/**
	 * Keeps this 0 default on a fresh object when no row matched.
	 */
	int NumRegisto = 0;
	String 	Id="",
			Obra="",
			Utilizador="",
	  		TipoLancamento="",
	  		Data="",
	  		Armazem="",
	  		Localizacao="",
		   	Produto="",
		    Descricao="",
			Lote="",		
			Estacao="",		
		    Sexo="",		
		    Referencia="",	
		    Modelo="",		
		    Cor="",		
		    Tamanho="",		
		    Comprimento="",	
		    Fornecedor="";
	double Quantidade=0;
	String Seccao="",
			Fase="",
			Auto="";
		   
		   
	String Observacoes="",
  			UnidadeVenda="";

  	/**
  	 * recid comes from the recid column in LoadRegisto but from the identifica column in
  	 * LoadRegisto_OL.
  	 */
  	String 	SyncStatus="",
  			recid="";
  	
  	int 	RComposicao=0,
  			Enviado=0;
  	String	 Extra="";
  	String SAFT_SerialNumber="";
  	
  	
  	/**
  	 * Reads nothing from any database; every field keeps its default.
  	 */
  	public RegistoMovObra(){
  		
  	}
  	
  	/**
  	 * Queries the database before the constructor returns.
  	 */
  	public RegistoMovObra(Context context, int NumRegisto){
		LoadRegisto(context,NumRegisto);
	} 	
  	
  	public RegistoMovObra(Context context, String identifica){
		LoadRegisto_OL(context,identifica);
	} 	

  	
  	
	/**
	 * num is bound as a string, so 42 goes in as "42". The Inner Join drops any MovObras row whose
	 * Produto has no matching Produtos row, so such a record loads nothing. Descricao and
	 * UnidadeVenda are selected from Produtos alongside the MovObras columns.
	 */
	public void LoadRegisto(Context context, int num){
		
		DB_Empresa BDEmpresa=new DB_Empresa(context, MainMod.DB_EmpresaName);
		BDEmpresa.open();
		net.sqlcipher.database.SQLiteDatabase db_DataAdapter = BDEmpresa.Database();
		String whereArgs[] = {""+num};
		Cursor cr = db_DataAdapter.rawQuery(
				"Select MovObras.*, Produtos.Descricao, Produtos.UnidadeVenda from MovObras " +
				"Inner Join Produtos on " +
					"Produtos.Codigo=MovObras.Produto " +
					"Where MovObras.numregisto=?", whereArgs);
		
		if (cr != null) {
			if  (cr.moveToFirst())
	        {
	        	NumRegisto = cr.getInt(cr.getColumnIndex("NumRegisto"));
	            Utilizador = cr.getString(cr.getColumnIndex("Utilizador"));
	            Id = cr.getString(cr.getColumnIndex("id"));
	            Obra = cr.getString(cr.getColumnIndex("Obra"));
	            Fase = cr.getString(cr.getColumnIndex("Fase"));
	            Seccao = cr.getString(cr.getColumnIndex("Seccao"));
	            Auto = cr.getString(cr.getColumnIndex("Auto"));
                Armazem= cr.getString(cr.getColumnIndex("Armazem"));
                Data= cr.getString(cr.getColumnIndex("Data"));
                Localizacao= cr.getString(cr.getColumnIndex("Localizacao"));
                Produto=cr.getString(cr.getColumnIndex("Produto"));
                Descricao=cr.getString(cr.getColumnIndex("Descricao"));
                TipoLancamento=cr.getString(cr.getColumnIndex("TipoLancamento"));
                Quantidade= cr.getDouble(cr.getColumnIndex("Quantidade"));
	            Lote= cr.getString(cr.getColumnIndex("Lote"));		
				Estacao=cr.getString(cr.getColumnIndex("Estacao"));
			    Sexo=cr.getString(cr.getColumnIndex("Sexo"));		
			    Referencia=cr.getString(cr.getColumnIndex("Referencia"));	
			    Modelo=cr.getString(cr.getColumnIndex("Modelo"));		
			    Cor=cr.getString(cr.getColumnIndex("Cor"));		
			    Tamanho=cr.getString(cr.getColumnIndex("Tamanho"));		
			    Comprimento=cr.getString(cr.getColumnIndex("Comprimento"));	
			    Fornecedor=cr.getString(cr.getColumnIndex("Fornecedor"));
			    Observacoes=cr.getString(cr.getColumnIndex("Observacoes"));
			    SyncStatus=cr.getString(cr.getColumnIndex("SyncStatus"));
			    recid=cr.getString(cr.getColumnIndex("recid"));	
			    RComposicao=cr.getInt(cr.getColumnIndex("RComposicao"));
			    Enviado=cr.getInt(cr.getColumnIndex("Enviado"));
			    UnidadeVenda=cr.getString(cr.getColumnIndex("UnidadeVenda"));
			    Extra=cr.getString(cr.getColumnIndex("Extra"));
			    SAFT_SerialNumber=cr.getString(cr.getColumnIndex("SAFT_SerialNumber"));
			    
	        }
	        // The cursor is closed before the database, and both are closed whether or not a row
	        // matched.
	        cr.close();
		}
		BDEmpresa.close();
	}
	
	
	
	/**
	 * Queries MovObras alone with no join, so Descricao and UnidadeVenda are read from MovObras
	 * columns in that database.
	 */
	public void LoadRegisto_OL(Context context, String identifica){
		
		DB_Transf BDEmpresa=new DB_Transf(context,MainMod.DB_Online_Init );
		BDEmpresa.open();
		SQLiteDatabase db_DataAdapter = BDEmpresa.Database();
		String whereArgs[] = {identifica};
		Cursor cr = db_DataAdapter.rawQuery(
				"Select * from MovObras  Where MovObras.identifica=?", whereArgs);
		
		if (cr != null) {
			if  (cr.moveToFirst())
	        {
	        	NumRegisto = cr.getInt(cr.getColumnIndex("NumRegisto"));
	            Utilizador = cr.getString(cr.getColumnIndex("Utilizador"));
	            Id = cr.getString(cr.getColumnIndex("id"));
	            Obra = cr.getString(cr.getColumnIndex("Obra"));
	            Fase = cr.getString(cr.getColumnIndex("Fase"));
	            Seccao = cr.getString(cr.getColumnIndex("Seccao"));
	            Auto = cr.getString(cr.getColumnIndex("Auto"));
                Armazem= cr.getString(cr.getColumnIndex("Armazem"));
                Data= cr.getString(cr.getColumnIndex("Data"));
                Localizacao= cr.getString(cr.getColumnIndex("Localizacao"));
                Produto=cr.getString(cr.getColumnIndex("Produto"));
                Descricao=cr.getString(cr.getColumnIndex("Descricao"));
                TipoLancamento=cr.getString(cr.getColumnIndex("TipoLancamento"));
                Quantidade= cr.getDouble(cr.getColumnIndex("Quantidade"));
	            Lote= cr.getString(cr.getColumnIndex("Lote"));		
				Estacao=cr.getString(cr.getColumnIndex("Estacao"));
			    Sexo=cr.getString(cr.getColumnIndex("Sexo"));		
			    Referencia=cr.getString(cr.getColumnIndex("Referencia"));	
			    Modelo=cr.getString(cr.getColumnIndex("Modelo"));		
			    Cor=cr.getString(cr.getColumnIndex("Cor"));		
			    Tamanho=cr.getString(cr.getColumnIndex("Tamanho"));		
			    Comprimento=cr.getString(cr.getColumnIndex("Comprimento"));	
			    Fornecedor=cr.getString(cr.getColumnIndex("Fornecedor"));
			    Observacoes=cr.getString(cr.getColumnIndex("Observacoes"));
			    SyncStatus=cr.getString(cr.getColumnIndex("SyncStatus"));
			    // On a match this holds the identifica value that was passed in.
			    recid=cr.getString(cr.getColumnIndex("identifica"));	
			    RComposicao=cr.getInt(cr.getColumnIndex("RComposicao"));
			    Enviado=cr.getInt(cr.getColumnIndex("Enviado"));
			    Extra=cr.getString(cr.getColumnIndex("Extra"));
			    UnidadeVenda=cr.getString(cr.getColumnIndex("UnidadeVenda"));
			    SAFT_SerialNumber=cr.getString(cr.getColumnIndex("SAFT_SerialNumber"));
	        }
	        cr.close();
		}
		BDEmpresa.close();
	}
	

	}
