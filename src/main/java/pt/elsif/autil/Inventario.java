/*
 * Holds one inventory record and fills it by NumRegisto from the ProdutosInventario table, joined
 * with Produtos to add UnidadeVenda. Two LoadDBRegisto overloads open a DB_Empresa themselves, by
 * MainMod.DB_EmpresaName or a given name, and close it again. The other two use an already open
 * DB_Empresa or DB_Transf and leave it open. Both private loaders run the same query and copy the
 * same columns. One reads through the Android SQLite API and the other through net.sqlcipher, so a
 * change to one must be made in both. If no row matches, every field keeps its previous value.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Inventario {
	/**
	 * Only fields named in the loaders are read from the database; the others keep these defaults
	 * or whatever the caller assigns.
	 */
	public int NumRegisto = 0;
	public String Produto = "";
	public String ProdutoDescricao = "";
	public double Quantidade = 0;
	public String Localizacao = "";
	public String Lote = "";
	public String LoteD = "";
	public String LoteDataFabrico = "";
	public String LoteDataValidade = "";
	public String Estacao = ""; 
	public String Sexo = "";
	public String Referencia = "";
	public String Modelo = ""; 
	public String Cor = "";
	public String Tamanho = "";
	public String Comprimento = "";
	public String Fornecedor = "";
	public String IvaTabVenda = "";
	public String IvaTabCompra = "";
	public String Armazem = "";
	public double Existencia = 0;
	public int Inventariado = 0;
	public int Selecionado = 0;
	public String LocalizacaoDestino = "";
	public int CtrlExistencia = 0;
	public int FormulaLote = 0;
	public String UnidadeVenda = "";
	public String CodigoBarras = "";
	public String TipoProduto = "";
	public String Grupo = "";
	public String Familia = "";
	public String SubFamilia = "";
	public int OutUnidades = 0;
	public String OutUniCod = "";
	public String Identifica = "";

	public int DispositivoMedic = 0;
	public int DispositivoMedicRepeteSerie = 0;
	public String SAFT_SerialNumber = "";
	public String UDI = "";
	public String PRO_SAFT_SerialNumber = "";

	/**
	 * Failures are printed and swallowed, so the caller gets no signal and the fields keep
	 * whatever had been set before the failure.
	 */
	public void LoadDBRegisto(Context Ctx, int nRegisto) {
		DB_Empresa LocalDB = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
		try {
			LocalDB.open();
			LoadDBRegisto0(LocalDB, nRegisto);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closes only a connection that is still open.
			if (LocalDB.Database().isOpen()) {
				LocalDB.close();
			}
		}
	}

	public void LoadDBRegisto(Context Ctx, int nRegisto, String DBName) {
		DB_Empresa LocalDB = new DB_Empresa(Ctx, DBName);
		try {
			LocalDB.open();
			LoadDBRegisto0(LocalDB, nRegisto);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (LocalDB.Database().isOpen()) {
				LocalDB.close();
			}
		}
	}

	/**
	 * The caller owns the connection: it must already be open, is not closed here, and exceptions
	 * reach the caller.
	 */
	public void LoadDBRegisto(DB_Empresa LocalDB, int nRegisto) {
		LoadDBRegisto0(LocalDB, nRegisto);
	}

	public void LoadDBRegisto(DB_Transf MainDB, int nRegisto) {
		LoadDBRegisto0(MainDB, nRegisto);
	}

	private void LoadDBRegisto0(DB_Transf MainDB, int nRegisto) {
		SQLiteDatabase lDB = MainDB.Database();

		// NumRegisto is bound as a query parameter rather than joined into the SQL text, e.g. 42
		// becomes the argument "42".
		String[] args = {"" + nRegisto};

		// Because of the inner join, a record whose Codigo has no row in Produtos is not found at
		// all.
		String myQuery
			= "Select ProdutosInventario.*, Produtos.UnidadeVenda "
			+ "from ProdutosInventario "
			+ "inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo "
			+ "Where ProdutosInventario.NumRegisto=?";

		Cursor mycursor = lDB.rawQuery(myQuery, args);

		if (mycursor != null) {
			try {
			// Only the first row is read; with no row the fields are left untouched.
			if (mycursor.moveToFirst()) {
				NumRegisto = mycursor.getInt(mycursor.getColumnIndex("NumRegisto"));
				// The Codigo column fills Produto.
				Produto = mycursor.getString(mycursor.getColumnIndex("Codigo"));
				ProdutoDescricao = mycursor.getString(mycursor.getColumnIndex("Descricao"));
				Quantidade = mycursor.getDouble(mycursor.getColumnIndex("Quantidade"));
				Localizacao = mycursor.getString(mycursor.getColumnIndex("Localizacao"));
				Lote = mycursor.getString(mycursor.getColumnIndex("Lote"));
				Estacao = mycursor.getString(mycursor.getColumnIndex("Estacao"));
				Sexo = mycursor.getString(mycursor.getColumnIndex("Sexo"));
				Referencia = mycursor.getString(mycursor.getColumnIndex("Referencia"));
				Modelo = mycursor.getString(mycursor.getColumnIndex("Modelo"));
				Cor = mycursor.getString(mycursor.getColumnIndex("Cor"));
				Tamanho = mycursor.getString(mycursor.getColumnIndex("Tamanho"));
				Comprimento = mycursor.getString(mycursor.getColumnIndex("Comprimento"));
				Fornecedor = mycursor.getString(mycursor.getColumnIndex("Fornecedor"));
				IvaTabVenda = mycursor.getString(mycursor.getColumnIndex("IvaTabVenda"));
				IvaTabCompra = mycursor.getString(mycursor.getColumnIndex("IvaTabCompra"));
				Armazem = mycursor.getString(mycursor.getColumnIndex("Armazem"));
				Existencia = mycursor.getDouble(mycursor.getColumnIndex("Existencia"));
				Inventariado = mycursor.getInt(mycursor.getColumnIndex("Inventariado"));
				UnidadeVenda = mycursor.getString(mycursor.getColumnIndex("UnidadeVenda"));
				CodigoBarras = mycursor.getString(mycursor.getColumnIndex("CodigoBarras"));
				TipoProduto = mycursor.getString(mycursor.getColumnIndex("TipoProduto"));
				Grupo = mycursor.getString(mycursor.getColumnIndex("Grupo"));
				Familia = mycursor.getString(mycursor.getColumnIndex("Familia"));
				SubFamilia = mycursor.getString(mycursor.getColumnIndex("Subfamilia"));
				OutUnidades = mycursor.getInt(mycursor.getColumnIndex("OutUnidades"));

				{
					// OutUniCod may be missing from the table
					OutUniCod = "";
					try {
						// If this read throws, the exception is ignored and the empty string set
						// above remains.
						OutUniCod = mycursor.getString(mycursor.getColumnIndex("OutUniCod"));
					}
					catch (Exception e) {
					}

					// A NULL column value becomes "" here; the other string fields can still come
					// back null.
					if (OutUniCod == null) OutUniCod = "";
				}
				Identifica = mycursor.getString(mycursor.getColumnIndex("Identifica"));
			}
			}
			finally {
				// The cursor is closed even when a column read throws partway through.
				mycursor.close();
			}
		}
	}

	private void LoadDBRegisto0(DB_Empresa LocalDB, int nRegisto) {
		// Mirrors the loader above line for line, but queries through the net.sqlcipher database
		// type that DB_Empresa returns.
		net.sqlcipher.database.SQLiteDatabase lDB = LocalDB.Database();

		String[] args = {"" + nRegisto};

		String myQuery
			= "Select ProdutosInventario.*, Produtos.UnidadeVenda "
			+ "from ProdutosInventario "
			+ "inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo "
			+ "Where ProdutosInventario.NumRegisto=?";

		// Same parameterized query as the DB_Transf loader.
		Cursor mycursor = lDB.rawQuery(myQuery, args);

		if (mycursor != null) {
			try {
			// Only the first row is read; with no row the fields are left untouched.
			if (mycursor.moveToFirst()) {
				NumRegisto = mycursor.getInt(mycursor.getColumnIndex("NumRegisto"));
				Produto = mycursor.getString(mycursor.getColumnIndex("Codigo"));
				ProdutoDescricao = mycursor.getString(mycursor.getColumnIndex("Descricao"));
				Quantidade = mycursor.getDouble(mycursor.getColumnIndex("Quantidade"));
				Localizacao = mycursor.getString(mycursor.getColumnIndex("Localizacao"));
				Lote = mycursor.getString(mycursor.getColumnIndex("Lote"));
				Estacao = mycursor.getString(mycursor.getColumnIndex("Estacao"));
				Sexo = mycursor.getString(mycursor.getColumnIndex("Sexo"));
				Referencia = mycursor.getString(mycursor.getColumnIndex("Referencia"));
				Modelo = mycursor.getString(mycursor.getColumnIndex("Modelo"));
				Cor = mycursor.getString(mycursor.getColumnIndex("Cor"));
				Tamanho = mycursor.getString(mycursor.getColumnIndex("Tamanho"));
				Comprimento = mycursor.getString(mycursor.getColumnIndex("Comprimento"));
				Fornecedor = mycursor.getString(mycursor.getColumnIndex("Fornecedor"));
				IvaTabVenda = mycursor.getString(mycursor.getColumnIndex("IvaTabVenda"));
				IvaTabCompra = mycursor.getString(mycursor.getColumnIndex("IvaTabCompra"));
				Armazem = mycursor.getString(mycursor.getColumnIndex("Armazem"));
				Existencia = mycursor.getDouble(mycursor.getColumnIndex("Existencia"));
				Inventariado = mycursor.getInt(mycursor.getColumnIndex("Inventariado"));
				UnidadeVenda = mycursor.getString(mycursor.getColumnIndex("UnidadeVenda"));
				CodigoBarras = mycursor.getString(mycursor.getColumnIndex("CodigoBarras"));
				TipoProduto = mycursor.getString(mycursor.getColumnIndex("TipoProduto"));
				Grupo = mycursor.getString(mycursor.getColumnIndex("Grupo"));
				Familia = mycursor.getString(mycursor.getColumnIndex("Familia"));
				SubFamilia = mycursor.getString(mycursor.getColumnIndex("Subfamilia"));
				OutUnidades = mycursor.getInt(mycursor.getColumnIndex("OutUnidades"));

				{
					// OutUniCod may be missing from the table
					OutUniCod = "";
					try {
						// If this read throws, the exception is ignored and the empty string set
						// above remains.
						OutUniCod = mycursor.getString(mycursor.getColumnIndex("OutUniCod"));
					}
					catch (Exception e) {
					}

					// A NULL column value becomes "" here; the other string fields can still come
					// back null.
					if (OutUniCod == null) OutUniCod = "";
				}
				Identifica = mycursor.getString(mycursor.getColumnIndex("Identifica"));
			}
			}
			finally {
				// The cursor is closed even when a column read throws partway through.
				mycursor.close();
			}
		}
	}
}
