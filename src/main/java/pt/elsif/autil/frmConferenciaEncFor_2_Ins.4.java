package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

public class frmConferenciaEncFor_2_Ins  extends Activity {
	
	private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
	private ArrayList<CEncomendaConferencia> mRecsBase;
	private ArrayList<CLotesReferencias> mLotesReferencias;
	private Produto mPro;
	private String mProdutoLido = "";
	private ConteudoCodBarras mConteudoCodBarras;
	private Context mctx;

	
	
	/*************************************************************************
	 * ValidaProduto
	 *************************************************************************/
	private class ValidaProduto extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Filled in place by doInBackground, so it must be assigned before the task runs.
		 */
		private CEncomendaConferencia mRet_Processa;
		private String  mRet_Msg = "";
		private boolean mRet_ShowSerialNumber = false;
		private String mRet_SerialNumber = "";
		/**
		 * Compared with the order lines. mProdutoLido is the raw reading, used only for the prefix
		 * check and the inventory lookup.
		 */
		private String mProdutoCod;
		private String mLocEsel = "";
		private String mArmEsel = "";
		
		
		private boolean mCodBarrasActivaQuantidade;
		private double  mCodBarrasQuantidade;
		
		/**
		 * Runs off the UI thread and returns true only when the product exists, appears in the
		 * order, is not blocked and was fully processed. Otherwise mRet_Msg holds the reason. The
		 * database is opened only for a matching order line and is always closed in finally.
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			Produto Pro = null;
			DB_Empresa DB = null;
			boolean lProcessa = false;
			boolean lExiste   = false;
			boolean lIgual    = false;
			boolean lEAN      = false;

			try {
 
				Pro = new Produto();
				Pro.LoadProduto(mctx, mProdutoCod);
				
				// An empty code is treated as "product not found".
				if (Pro.Codigo.equals("")) {
					mRet_Msg = "O produto indicado n\u00e3o existe!";
					return lProcessa;
				} 
				
				
				// Only the first order line with this product is processed; the loop breaks once
				// it is done.
				for (Iterator<CEncomendaConferencia> it = mRecsBase.iterator(); it.hasNext(); ) {
					lIgual = it.next().Produto.equals(mProdutoCod);
					
					if (!lIgual) {
						continue;
					} else {
						lExiste = true;
						if (mCodBarrasActivaQuantidade) {
							// The barcode quantity is used only when the reading carries one and
							// the global setting equals 1.
							if (MainMod.UsaQuantCodBarras == 1) {
								mRet_Processa.Quantidade = mCodBarrasQuantidade;
							}
						}
						
						mRet_Processa.Produto = Pro.Codigo;
						// mPro keeps the product as read, not the sub-product that may replace Pro
						// below.
						mPro = Pro;
						if (Pro.Codigo.trim().length()>0) {
							// Valida produtos bloqueados
							if (Pro.Movimenta <= 0) {
								mRet_Msg = "Produto bloqueado!";
								return lProcessa;
							}							
						}

						StringBuilder sQuery = new StringBuilder();
						
						// Verifica se produto e sub-produto
						if (mCortesCodigoProduto.Cortou) {
							// Load errors are ignored. Pro is then the new, unfilled instance and
							// Produto keeps the code as read.
							try {
								Pro = new Produto(); 
								Pro.LoadProduto(mctx, mCortesCodigoProduto.CodigoProduto);
								// Only a "Q" cut overrides the quantity. A "P" cut leaves it
								// unchanged.
								if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q")) {
									mRet_Processa.Quantidade = mCortesCodigoProduto.Corte2;
								} else if (mCortesCodigoProduto.tipoCorteQ_P.equals("P")) {
									// Corte de peso: quantidade mantém-se
								}
									
								mRet_Processa.Produto = Pro.Codigo;
							} catch (Exception ign) { }
						} 
						
						
						// From here on Pro is the sub-product when the code was cut.
						MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, Pro.DispositivoMedic, Pro.Lotes);
						mRet_Processa.Descricao = Pro.Descricao;
						//
						// Localização
						//
						mRet_Processa.Armazem = mArmEsel;
						mRet_Processa.Localizacao = mLocEsel;

						// Cleared so that only the inventory lookup below can set it.
						mRet_Processa.EstacaoC   = "";
												
						mRet_Processa.Pro_Lote       = Pro.Lotes;
						mRet_Processa.Pro_Referencia = Pro.Referencias;
						
						DB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						DB.open();												
						
						//Vamos verificar se a leitura foi de um codigo de barras
						lEAN = mProdutoLido.startsWith("654321");
						
						sQuery = new StringBuilder();
						
						//Query para ler os produtos relacionados com o produto lido
						if (lEAN) {
							
							// With Limit 1 the loop runs at most once. It overwrites Produto and
							// Descricao, so the lot/reference query below filters on the inventory
							// code.
							sQuery.append("Select * from ProdutosInventario Where CodigoBarras=? Order By  Localizacao Limit 1");

							Cursor curProdutosInventario = DB.Database().rawQuery(sQuery.toString(), new String[] { mProdutoLido });
							if (curProdutosInventario != null) {
								if (curProdutosInventario.getCount() > 0) {

									while (curProdutosInventario.moveToNext()) { 
										
										// Obtem Produto
										mRet_Processa.Produto = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Codigo")); 
										mRet_Processa.Descricao = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Descricao"));
										
										//Obter referenias
										if (mRet_Processa.Pro_Referencia == 1) {
											mRet_Processa.EstacaoC 		= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Estacao"));
											mRet_Processa.SexoC 			= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Sexo"));
											mRet_Processa.ReferenciaC = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Referencia"));
											mRet_Processa.ModeloC  		= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Modelo"));
											mRet_Processa.CorC 				= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Cor"));
											mRet_Processa.TamanhoC 		= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Tamanho"));
											mRet_Processa.ComprimentoC= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Comprimento"));
											mRet_Processa.Fornece			= curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Fornecedor"));
										}
										if (mRet_Processa.Pro_Lote == 1) {
											mRet_Processa.LoteC = curProdutosInventario.getString(curProdutosInventario.getColumnIndex("Lote"));
										} 
									}
									
								}
								curProdutosInventario.close();
							}
							
						} 
						
						// Both queries return the same column names, so one reading loop serves
						// either one.
						if (mRet_Processa.Pro_Lote == 1 || mRet_Processa.Pro_Referencia == 1) {
							sQuery = new StringBuilder();
							if (Pro.Lotes==1) {
								//
								//Tem lotes sem referencias
								//
								sQuery.append("Select TabLotes.Codigo as Lote, TabLotes.DataFabrico, TabLotes.DataValidade, ");
								sQuery.append("'' as Estacao, '' as Sexo, '' as Referencia, '' as Modelo, '' as Cor, '' as Tamanho, '' as Comprimento, '' as Fornecedor ");
								sQuery.append("from TabLotes ");
								sQuery.append("Where TabLotes.Produto=? ");
								sQuery.append("Order By TabLotes.DataFabrico, TabLotes.Codigo ");
								
							} else {
								sQuery.append("Select distinct '' as Lote, '' as DataFabrico, '' as DataValidade, ");
								sQuery.append("ProdutosInventario.Estacao, ProdutosInventario.Sexo, ProdutosInventario.Referencia, ProdutosInventario.Modelo, ");
								sQuery.append("ProdutosInventario.Cor, ProdutosInventario.Tamanho, ProdutosInventario.Comprimento, ProdutosInventario.Fornecedor ");
								sQuery.append("from ProdutosInventario ");
								sQuery.append("Inner Join Produtos on Produtos.Codigo = ProdutosInventario.Codigo ");
								sQuery.append("Where Produtos.Codigo=? and Produtos.Referencia=1 ");
							}

							// A blank entry goes in ahead of the rows. The list is appended to and
							// never cleared in this method, so entries from earlier calls stay.
							mLotesReferencias.add(new CLotesReferencias());
							SQLiteDatabase Database = DB.Database();
							Cursor curProdutosInventario1 = Database.rawQuery(sQuery.toString(), new String[] { mRet_Processa.Produto });
							while (curProdutosInventario1.moveToNext()) { 
								//
								// Obtem Lote
								//
								CLotesReferencias lotesreferencias = new CLotesReferencias();
								
								lotesreferencias.Lote            = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Lote"));
								lotesreferencias.DataFabrico     = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("DataFabrico"));
								lotesreferencias.DataValidade    = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("DataValidade"));

								lotesreferencias.Estacao		   = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Estacao"));
								lotesreferencias.Sexo						 = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Sexo"));
								lotesreferencias.Referencia = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Referencia"));
								lotesreferencias.Modelo     = curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Modelo"));
								lotesreferencias.Cor 				= curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Cor"));
								lotesreferencias.Tamanho 		= curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Tamanho"));
								lotesreferencias.Comprimento= curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Comprimento"));
								lotesreferencias.Fornecedor =	curProdutosInventario1.getString(curProdutosInventario1.getColumnIndex("Fornecedor"));
								

								mLotesReferencias.add(lotesreferencias);
							}
							
							curProdutosInventario1.close();
						}		 					
												
						//SAFT
						mRet_Processa.Identifica 				= "";
	  				mRet_Processa.SAFT_SerialNumber = "";
	  				mRet_Processa.UDI               = "";

	  				// For "NoLanca" the serial number is shown. The medical-device branch takes
	  				// the serial but leaves the show flag unchanged.
	  				if (!Pro.SAFT_SerialNumber.equals("NoLanca")) {
							//Region Dispositivos Medicos
							if (Pro.Medic==1 && Pro.ControloMVO==1) {
	  						if (mConteudoCodBarras!=null) {
	  							mRet_SerialNumber = mConteudoCodBarras.getNumSerie(); 
	  						}
	  					} else {
	  						mRet_ShowSerialNumber = false;

	  					}
	  				} else {
	  					mRet_ShowSerialNumber = true;
	  					if (mConteudoCodBarras!=null) {
	  						mRet_SerialNumber = mConteudoCodBarras.getNumSerie();
	  					} else {
	  						mRet_SerialNumber = "";
	  					}
	  				}
	  						
						
						//
						// Controlo de lote
						//
						if (mConteudoCodBarras!=null) {
							// A lot read from the barcode is looked up in mLotesReferencias,
							// including entries from earlier calls. If it is missing, it is
							// inserted into TabLotes.
							if (Pro.Lotes==1 && mConteudoCodBarras.getLote().trim().length() > 0) {
								
								mRet_Processa.LoteC = mConteudoCodBarras.getLote();
								String LDataFabrico  = null;
								boolean lLoteExiste = false;
								for (int pa = 0 ; pa < mLotesReferencias.size() ; pa++) {
										// The first entry with the same lot wins.
										if (mRet_Processa.LoteC.equals(mLotesReferencias.get(pa).Lote)) {
											mRet_Processa.LoteDataFabrico  = mLotesReferencias.get(pa).DataFabrico;
											mRet_Processa.LoteDataValidade = mLotesReferencias.get(pa).DataValidade;
											lLoteExiste = true;
											break;
										}
								}
								// Lote ainda não registado: adiciona-o
								if (!lLoteExiste) {
									//
									// Dados lote cod. barras
									//
									LDataFabrico = mConteudoCodBarras.getDataFabrico();
									// With no manufacture date in the barcode, today's date is
									// stored.
									if (LDataFabrico.trim().length() == 0) {
										LDataFabrico = Funcoes.getCurrentDateAMD();
									}
									if (mConteudoCodBarras.getDataValidade().trim().length() == 0) {
										// This also changes mConteudoCodBarras itself, so later
										// readers of it see the default expiry date.
										mConteudoCodBarras.setDataValidade("2100-12-31");
									}
									//
									// Adiciona lote
									//
									CLotesReferencias lotesreferencias = new CLotesReferencias();
									
									lotesreferencias.Lote         = mConteudoCodBarras.getLote();
									lotesreferencias.DataFabrico  = LDataFabrico;
									lotesreferencias.DataValidade = mConteudoCodBarras.getDataValidade();
									mLotesReferencias.add(lotesreferencias);	
									ContentValues Valores = new ContentValues();
									Valores.put("Codigo",mConteudoCodBarras.getLote());
									Valores.put("Descricao",mConteudoCodBarras.getLote());
									Valores.put("DataFabrico",LDataFabrico);
									Valores.put("DataValidade",mConteudoCodBarras.getDataValidade());
									Valores.put("Produto",Pro.Codigo);
									DB.Insert("TabLotes", Valores);
								}
							}
						}
							
						
							
						// Reached only after every step above succeeded.
						lProcessa = true;
						break;
					}
				}
				
				if (!lExiste) {
					mRet_Msg = "O produto indicado n\u00e3o consta da encomenda original!";
					lProcessa = false;
				}
				
				
			} catch (Exception e) {
				// getMessage() can be null, so mRet_Msg may end up null.
				mRet_Msg = e.getMessage();
				Log.e("ValidaProduto", e.getMessage(), e);
			} finally {
				if (DB != null) {
					DB.close();
				}
			}
			return lProcessa;
		}
		
		
		
	}//ValidaProduto	
}
