/*
 * Resolves a scanned or typed product code to a base product code on a background thread. Converte
 * starts AT_Converte, whose doInBackground picks the company database (when the DB name is empty
 * or equals MainMod.DB_EmpresaName) or else a transfer database named mDB_Name. It then runs the
 * same lookups in order, and onPostExecute passes the result and the barcode's quantity settings
 * to the onTerminou listener. When no lookup matches, the original code is returned unchanged.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

public class ConverteCodigoProduto {

	Context m_ctx;
	String m_produto;
	/**
	 * When true, codes starting with 654321 get one more lookup in ProdutosInventario as a last
	 * resort.
	 */
	private boolean mConverte654321;
	/**
	 * Empty selects the company database; the three-argument constructor leaves it empty.
	 */
	private String mDB_Name = "";
	private onTerminouListener onTerminou = null;
	public interface onTerminouListener {
		public void onTerminou(String CodigoProduto, boolean ActivaQtd, double QtdCodigo);
	}
	/**
	 * Lets the inner task reach the outer listener field.
	 */
	ConverteCodigoProduto thisInstance = this;

	public ConverteCodigoProduto(Context ctx, String CodigoProduto, boolean Converte654321) {		
		m_ctx = ctx;
		m_produto = CodigoProduto;
		mConverte654321 = Converte654321;
	}

	public ConverteCodigoProduto(Context ctx, String CodigoProduto, boolean Converte654321, String DB_Name) {		
		m_ctx = ctx;
		m_produto = CodigoProduto;
		mConverte654321 = Converte654321;
		mDB_Name = DB_Name;
	}

	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}

	/**
	 * Each call starts a new task, and the listener fires once per call when that task finishes.
	 */
	public void Converte() {
		new AT_Converte().execute(m_produto);
	}
	
	private class AT_Converte extends AsyncTask<String, Void, String> {

		/**
		 * Stay false and 0 unless the barcode table supplies a match; they are reported together
		 * with the result.
		 */
		private boolean mActivaQuantidade = false;
		private double mQuantidade = 0;

		@Override
		protected void onPostExecute(String result) {
			if (thisInstance.onTerminou != null) {
				thisInstance.onTerminou.onTerminou(result, mActivaQuantidade, mQuantidade);
			}
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {			
			// The argument given to execute is not read; both lookups use m_produto.
			if (mDB_Name.equals("")) {
				return Converte_DBEmpresa();
			} else if (mDB_Name.equals(MainMod.DB_EmpresaName)) {
				return Converte_DBEmpresa();
			} else {
				return Converte_DBTransf();
			}
		}

		/**
		 * Lookup order: Produtos by its code or either supplier code, then ProdutosCodigosBarras
		 * by barcode (also setting the quantity fields), then the optional 654321 inventory match.
		 * A value that trims to empty counts as no match, so a blank ProdutoBase, for example,
		 * falls through to the next step.
		 */
		private String Converte_DBEmpresa() {
			String Ret = "";
			DB_Empresa DB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				DB.open();
				String[] args = {m_produto, m_produto, m_produto};					
				Cursor c = DB.Database().rawQuery("Select Codigo from Produtos Where Codigo=? or CodigoProForneceExterno=? or CodigoProForneceLocal=?", args);
				if (c != null) {
					if (c.moveToFirst()) {
						Ret = c.getString(c.getColumnIndex("Codigo"));
					}
					c.close();
				}
				if (Ret.trim().length() == 0) {
					String[] argscb = {m_produto};					
					Cursor ccb = DB.Database().rawQuery("Select ProdutoBase, ActivaQuantidade, Quantidade from ProdutosCodigosBarras Where CodigoBarras=?", argscb);
					if (ccb != null) {
						if (ccb.moveToFirst()) {
							Ret = ccb.getString(ccb.getColumnIndex("ProdutoBase"));							
							mActivaQuantidade = Funcoes.IntToBool(ccb.getInt(ccb.getColumnIndex("ActivaQuantidade")));
							mQuantidade = ccb.getDouble(ccb.getColumnIndex("Quantidade"));
						}
						ccb.close();
					}
				}
				if (Ret.trim().length() == 0) {
					if (mConverte654321) {
						if (m_produto.startsWith("654321")) {
							String[] argsc = {m_produto};					
							Cursor cp = DB.Database().rawQuery("Select Codigo from ProdutosInventario Where CodigoBarras=? Limit 1", argsc);
							if (cp != null) {
								if (cp.getCount() > 0) {
									if (cp.moveToNext()) {
										Ret = cp.getString(cp.getColumnIndex("Codigo"));
									}
								}
								cp.close();
							}
						}
					}
				}

				// An unmatched code is returned as given.
				if (Ret.trim().length() == 0) {
					Ret = m_produto;
				}
				return Ret;
			} catch (SQLException e) {
				// On SQLException the last value found is kept, or the input code if none was
				// found; the finally block closes the database on every path, including the normal
				// return above.
				e.printStackTrace();
				if (Ret.trim().length() == 0) {
					Ret = m_produto;
				}
			} finally {
				DB.close();
			}
			return Ret;
		}

		/**
		 * Same steps as Converte_DBEmpresa, run against the DB_Transf database named mDB_Name.
		 */
		private String Converte_DBTransf() {
			String Ret = "";
			DB_Transf DB = new DB_Transf(m_ctx, mDB_Name);
			try {
				DB.open();
				String[] args = {m_produto, m_produto, m_produto};					
				Cursor c = DB.Database().rawQuery("Select Codigo from Produtos Where Codigo=? or CodigoProForneceExterno=? or CodigoProForneceLocal=?", args);
				if (c != null) {
					if (c.moveToFirst()) {
						Ret = c.getString(c.getColumnIndex("Codigo"));
					}
					c.close();
				}
				if (Ret.trim().length() == 0) {
					String[] argscb = {m_produto};					
					Cursor ccb = DB.Database().rawQuery("Select ProdutoBase, ActivaQuantidade, Quantidade from ProdutosCodigosBarras Where CodigoBarras=?", argscb);
					if (ccb != null) {
						if (ccb.moveToFirst()) {
							Ret = ccb.getString(ccb.getColumnIndex("ProdutoBase"));							
							mActivaQuantidade = Funcoes.IntToBool(ccb.getInt(ccb.getColumnIndex("ActivaQuantidade")));
							mQuantidade = ccb.getDouble(ccb.getColumnIndex("Quantidade"));
						}
						ccb.close();
					}
				}
				if (Ret.trim().length() == 0) {
					if (mConverte654321) {
						if (m_produto.startsWith("654321")) {
							String[] argsc = {m_produto};					
							Cursor cp = DB.Database().rawQuery("Select Codigo from ProdutosInventario Where CodigoBarras=? Limit 1", argsc);
							if (cp != null) {
								if (cp.getCount() > 0) {
									if (cp.moveToNext()) {
										Ret = cp.getString(cp.getColumnIndex("Codigo"));
									}
								}
								cp.close();
							}
						}
					}
				}

				if (Ret.trim().length() == 0) {
					Ret = m_produto;
				}
				return Ret;
			} catch (SQLException e) {
				e.printStackTrace();
				if (Ret.trim().length() == 0) {
					Ret = m_produto;
				}
			} finally {
				DB.close();
			}
			return Ret;
		}		
	}
}
