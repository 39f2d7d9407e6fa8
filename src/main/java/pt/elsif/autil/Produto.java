/*
 * Fills the object from the Produtos row whose Codigo matches a given value. Each LoadProduto
 * overload opens its database, runs the query and hands the cursor to LoadProdutoFromCursor, which
 * closes it. It then recreates mControlaQuant and closes the database. Only the overload that
 * takes a database name also reads ProdutosControlaQuant rows into that list. CtrlExistencia
 * answers from the list, so after the two-argument overload it returns false for every Armazem.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class Produto implements Serializable{

	private static final long serialVersionUID = 5734913182996432590L;

	/**
	 * Scans every entry without breaking, so when an Armazem appears twice the last entry decides:
	 * entries (A,1) then (A,0) give false for A. No match, or a null argument, gives false. The
	 * comparison is case-sensitive.
	 */
	public boolean CtrlExistencia(String Armazem){
		
		if (mControlaQuant==null)
			return false;
		
		boolean res=false;
		for(int i=0;i<mControlaQuant.size();i++){
			
			if (mControlaQuant.get(i).Armazem.equals(Armazem))
				res = (mControlaQuant.get(i).CtrlExistencia==1);
		}
		
		return res;
		
	}
	
	
	/**
	 * Reads only the first row. With an empty cursor every field keeps its previous value, so a
	 * code that is not found leaves a fresh object at its defaults. Several fields come from
	 * differently named columns: Lotes from Lote, Referencias from Referencia, TaxaIva from
	 * IvaTaxaVenda, and Preco1 to Preco7 from PrecoVenda1 to PrecoVenda7.
	 */
	private void LoadProdutoFromCursor(Cursor cr)
	{

	    if (cr != null) {
	        if  (cr.moveToFirst())
	        {
	        	Codigo = cr.getString(cr.getColumnIndex("Codigo"));
	        	Descricao = cr.getString(cr.getColumnIndex("Descricao"));
	        	DescricaoAgeMar=cr.getString(cr.getColumnIndex("DescricaoAgeMar"));
	        	Lotes = cr.getInt(cr.getColumnIndex("Lote"));
	        	Referencias = cr.getInt(cr.getColumnIndex("Referencia"));
	        	IvaIncluido=cr.getInt(cr.getColumnIndex("IvaIncluido"));
	        	TaxaIva  =cr.getDouble(cr.getColumnIndex("IvaTaxaVenda"));
	        	Preco1 = cr.getDouble(cr.getColumnIndex("PrecoVenda1"));
	        	Preco2 = cr.getDouble(cr.getColumnIndex("PrecoVenda2"));
	        	Preco3 = cr.getDouble(cr.getColumnIndex("PrecoVenda3"));
	        	Preco4 = cr.getDouble(cr.getColumnIndex("PrecoVenda4"));
	        	Preco5 = cr.getDouble(cr.getColumnIndex("PrecoVenda5"));
	        	Preco6 = cr.getDouble(cr.getColumnIndex("PrecoVenda6"));
	        	Preco7 = cr.getDouble(cr.getColumnIndex("PrecoVenda7"));
	        	Grupo= cr.getString(cr.getColumnIndex("Grupo"));
	        	Familia=cr.getString(cr.getColumnIndex("Familia"));
	        	SubFamilia=cr.getString(cr.getColumnIndex("SubFamilia"));
	        	CodigoProForneceExterno=cr.getString(cr.getColumnIndex("CodigoProForneceExterno"));
	        	CodigoProForneceLocal=cr.getString(cr.getColumnIndex("CodigoProForneceLocal"));
	        	FormulaLote= cr.getInt(cr.getColumnIndex("FormulaLote"));
	        	ControlaDataValidade_Fabrico=cr.getInt(cr.getColumnIndex("ControlaDataValidade_Fabrico"));
	        	UnidadeVenda=cr.getString(cr.getColumnIndex("UnidadeVenda"));
	        	Foto = cr.getBlob(cr.getColumnIndex("Foto"));
	        	Observa=cr.getString(cr.getColumnIndex("Observa"));
	        	SAFT_SerialNumber=cr.getString(cr.getColumnIndex("SAFT_SerialNumber"));
	        	SAFT_SerialNumberT=cr.getString(cr.getColumnIndex("SAFT_SerialNumberT"));
	        	Situacao=cr.getString(cr.getColumnIndex("Situacao"));
	        	Movimenta = cr.getInt (cr.getColumnIndex("Movimenta"));
	        	Medic = cr.getInt (cr.getColumnIndex("Medic"));
	        	DispositivoMedic = cr.getInt (cr.getColumnIndex("DispositivoMedic"));
	        	DispositivoMedicRepeteSerie = cr.getInt (cr.getColumnIndex("DispositivoMedicRepeteSerie"));
	        	ControloMVO = cr.getInt (cr.getColumnIndex("ControloMVO"));
	        	MultiplosUnidade = cr.getDouble(cr.getColumnIndex("MultiplosUnidade"));
	        }
	        cr.close();
	    }
	}
	
	
	/**
	 * Appends one entry per row to mControlaQuant, so the list must already exist. moveToNext from
	 * the starting position visits every row, and an empty result adds nothing.
	 */
	private void LoadProdutosControlaQuantFromCursor(Cursor cr){

		
	    if (cr != null) {
	        while (cr.moveToNext())	        	
	        {
	        	ProdutoControlaQuant item=new ProdutoControlaQuant();
	        	item.Armazem=cr.getString(cr.getColumnIndex("Armazem"));
	        	item.CtrlExistencia = cr.getInt(cr.getColumnIndex("CtrlExistencia"));
	        	mControlaQuant.add(item);
	        }
	        cr.close();
	    }
	}
	
	
	/**
	 * Reads through the SQLCipher database that DB_Empresa returns.
	 */
	public void LoadProduto(Context context, String Produto)
	{
		DB_Empresa BDEmpresa=new DB_Empresa(context, MainMod.DB_EmpresaName);
		BDEmpresa.open();
		
		net.sqlcipher.database.SQLiteDatabase db_DataAdapter = BDEmpresa.Database();
		String whereArgs[] = {Produto};
		Cursor cr = db_DataAdapter.rawQuery("Select * from Produtos Where Codigo=? ", whereArgs); 
		LoadProdutoFromCursor(cr);
		
		mControlaQuant=new ArrayList<ProdutoControlaQuant>();
		
		BDEmpresa.close();
	}

	/**
	 * Same Produtos load as the other overload, but from the plain Android database that DB_Transf
	 * opens for the given name.
	 */
	public void LoadProduto(Context context, String Produto, String DB)
	{
		DB_Transf BDEmpresa=new DB_Transf(context,DB);
		BDEmpresa.open();
		
		SQLiteDatabase db_DataAdapter = BDEmpresa.Database();
		String whereArgs[] = {Produto};
		Cursor cr = db_DataAdapter.rawQuery("Select * from Produtos Where Codigo=? ", whereArgs); 
		LoadProdutoFromCursor(cr);
		
		// Must come before LoadProdutosControlaQuantFromCursor, which adds to this list;
		// recreating it also drops rows from any earlier load.
		mControlaQuant=new ArrayList<ProdutoControlaQuant>();
		try{
			// Reuses whereArgs, so the same code filters both tables. Any exception from this
			// query or its row reads is swallowed, leaving the list with whatever rows were added
			// before it, possibly none.
			cr = db_DataAdapter.rawQuery("Select Armazem, CtrlExistencia from ProdutosControlaQuant Where Codigo=?", whereArgs); 
			LoadProdutosControlaQuantFromCursor(cr);
		}
		catch(Exception ex){
			;
		}
		BDEmpresa.close();
	}
	
	String 	Codigo="",
			Descricao="",
			DescricaoAgeMar="";
	int 	Lotes=0,	
			Referencias=0;
	int IvaIncluido=0;
	double	TaxaIva=0,
			Preco1=0, 
			Preco2=0,
			Preco3=0, 
			Preco4=0,
			Preco5=0,
			Preco6=0,
			Preco7=0;
	String	Grupo="",
			Familia="",
			SubFamilia="",
			CodigoProForneceExterno="",
			CodigoProForneceLocal="";
	int     FormulaLote=0,
			ControlaDataValidade_Fabrico=0;
	String UnidadeVenda="";
	byte[] 	Foto = null;
	Bitmap fotobm;
	String Observa="";
	String SAFT_SerialNumber="",
			SAFT_SerialNumberT="";
	int Movimenta=0;
	String Situacao="";
	int Medic=0;
	int DispositivoMedic=0;
	int DispositivoMedicRepeteSerie=0;
	int ControloMVO=0;
	double UltPrecoCompra=0,
			UltPrecoCusto=0,
			PrecoMedioCusto=0,
			MultiplosUnidade=0;
	
	/**
	 * Null until a LoadProduto overload replaces it; CtrlExistencia returns false while it is
	 * null.
	 */
	private ArrayList<ProdutoControlaQuant> mControlaQuant=null;

	
}
