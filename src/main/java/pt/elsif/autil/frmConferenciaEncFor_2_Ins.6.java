package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;

public class frmConferenciaEncFor_2_Ins extends Activity {
	private Context mctx;

	private String mNumEnc = "";

	private StringBuilder mListaLoc=new StringBuilder();
	private StringBuilder mListaArm=new StringBuilder();
	private String mFornece="";
	
	private int mPermitePassarLimiteQty=0;
	
	private ArrayList<CEncomendaConferencia> mRecsBase;
	private ArrayList<CEncomendaConferencia> mRecsConferir;
	private ArrayList<CEncomendaConferencia> mRecsConferidos;

	/**
	 * Background load that copies the transfer database (aDBTransf, read only here) into the
	 * company database (aDBETransf), then builds the order lines and the already-checked lines for
	 * order mNumEnc. doInBackground returns false if any step outside the per-row try blocks
	 * throws.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Boolean> 
	{
		private int mContaRecsPendentes=0;
		private String mArmEnc="";

		@Override
		protected Boolean doInBackground(Void... voids) 
		{
			boolean aResult = true;
			
			try
			{
				// The three lists are recreated on every run, so a repeated load starts from empty
				// lists rather than appending to the previous run.
				mRecsBase=new ArrayList<CEncomendaConferencia>();
				mRecsConferir=new ArrayList<CEncomendaConferencia>();
				mRecsConferidos=new ArrayList<CEncomendaConferencia>();

				DB_Transf aDBTransf=new DB_Transf(mctx, MainMod.DB_Online_Transf);
				DB_Empresa aDBETransf=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				
				try
				{
					Cursor aRec=null,aRecL=null;
					Cursor aRecE=null;

					aDBETransf.open();

					// garante tabelas
					FuncoesDB.ExecStatement(aDBETransf.Database(),FuncoesDB.getTableScript(mctx, MainMod.DB_Online_Transf, "ForMovEnc"));
					FuncoesDB.ExecStatement(aDBETransf.Database(),FuncoesDB.getTableScript(mctx, MainMod.DB_Online_Transf, "ForLinEnc"));
					FuncoesDB.ExecStatement(aDBETransf.Database(),FuncoesDB.getTableScript(mctx, MainMod.DB_Online_Transf, "ConfigEnc"));
					FuncoesDB.AlterTable(aDBETransf.Database(),"ForMovEnc","ContaRecsPendentes","integer null");
					FuncoesDB.ExecStatement(aDBETransf.Database(),"Update ForMovEnc Set ContaRecsPendentes=0 Where ContaRecsPendentes Is Null");

					// remove registos anteriores
					aDBETransf.Database().delete("ForMovEnc", "NumEnc=?", new String[]{mNumEnc});				
					aDBETransf.Database().delete("ForLinEnc", "NumEnc=?", new String[]{mNumEnc});				
					aDBETransf.Database().delete("ConfigEnc", "", null);				

					aDBTransf.open();
					
					// Null Localizacao is normalised to '' in the source before ForLinEnc is
					// copied.
					FuncoesDB.ExecStatement(aDBTransf.Database(),"Update ForLinEnc Set Localizacao='' Where Localizacao is Null");

					// carrega a base de dados
					aRec=aDBTransf.Database().rawQuery("Select * from Produtos ", null);
					while (aRec.moveToNext()) 
					{
						// Each product is upserted in its own transaction. A failing row is logged
						// and rolled back by endTransaction, and the loop goes on with the next
						// product.
						aDBETransf.Database().beginTransaction();

						try
						{
							ContentValues aLine = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(aRec, aLine);
							// NumRegisto is dropped from every copied row, so the source's value
							// is never written into the destination's NumRegisto column.
							if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
							// Upsert: update by Codigo, and insert only when no existing row
							// matched.
							if (aDBETransf.Database().update("Produtos", aLine, "Codigo=?",new String[]{aRec.getString(aRec.getColumnIndex("Codigo"))}) == 0)
							{
								aDBETransf.Database().insertOrThrow("Produtos", null, aLine);
							}
							
							MainMod.RegistaServiceLog(mctx, "SyncProd", "SyncProd Produto"+aRec.getString(aRec.getColumnIndex("Codigo")));
							
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_Pro",e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
						
					}
					aRec.close();

					
					aRecL=aDBTransf.Database().rawQuery("Select * from ForLinEnc Order By NumRegisto", null);
					// Unlike the product loop, an insertOrThrow failure here is not caught per
					// row. It ends the whole load with aResult false.
					while (aRecL.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecL, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						aDBETransf.Database().insertOrThrow("ForLinEnc", null, aLine);
					}
					aRecL.close();

					aRecE=aDBTransf.Database().rawQuery("Select * from ForMovEnc Order By NumRegisto", null);
					while (aRecE.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecE, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						aDBETransf.Database().insertOrThrow("ForMovEnc", null, aLine);
						// With rows read in NumRegisto order, mFornece and mContaRecsPendentes end
						// up holding the last row's values.
						mFornece=aRecE.getString(aRecE.getColumnIndex("CodFornece"));
						mContaRecsPendentes=aRecE.getInt(aRecE.getColumnIndexOrThrow("ContaRecsPendentes"));
					}
					aRecE.close();
					
					aRecL=aDBTransf.Database().rawQuery("Select * from ConfigEnc Order By NumRegisto", null);
					while (aRecL.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecL, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						aDBETransf.Database().insertOrThrow("ConfigEnc", null, aLine);
						
						// Likewise, the last ConfigEnc row decides mPermitePassarLimiteQty.
						mPermitePassarLimiteQty=aRecL.getInt(aRecL.getColumnIndex("PermitePassarLimiteQty"));
					}
					aRecL.close();

					
					aRecL=aDBTransf.Database().rawQuery("Select * from Fornecedores Order By NumRegisto", null);
					while (aRecL.moveToNext()) 
					{
						ContentValues aLine = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(aRecL, aLine);
						if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
						if (aDBETransf.Database().update("Fornecedores", aLine, "Codigo=?",new String[]{aLine.getAsString("Codigo")}) == 0)
						{
							aDBETransf.Database().insertOrThrow("Fornecedores", null, aLine);
						}
					}
					aRecL.close();

					aRec=aDBTransf.Database().rawQuery("Select * from ProdutosCodigosBarras ", null);
					while (aRec.moveToNext()) 
					{
						aDBETransf.Database().beginTransaction();

						try
						{
							ContentValues aLine = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(aRec, aLine);
							if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
							if (aDBETransf.Database().update("ProdutosCodigosBarras", aLine, "ProdutoBase=? and CodigoBarras=?",new String[]{aRec.getString(aRec.getColumnIndex("ProdutoBase")),aRec.getString(aRec.getColumnIndex("CodigoBarras"))}) == 0)
							{
								aDBETransf.Database().insertOrThrow("ProdutosCodigosBarras", null, aLine);
							}
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_CB",e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
						
					}
					aRec.close();

					aRec=aDBTransf.Database().rawQuery("Select * from TabLotes ", null);
					while (aRec.moveToNext()) 
					{
						aDBETransf.Database().beginTransaction();

						try
						{
							ContentValues aLine = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(aRec, aLine);
							if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
							// These columns are left out of the TabLotes copy. On update the
							// destination keeps its own values for them, and on insert they are
							// not supplied.
							if (aLine.containsKey("DataSys")) aLine.remove("DataSys");
							if (aLine.containsKey("Bloqueado")) aLine.remove("Bloqueado");
							if (aLine.containsKey("Saft_ArcNo")) aLine.remove("Saft_ArcNo");
							if (aLine.containsKey("Utilizador")) aLine.remove("Utilizador");
							if (aDBETransf.Database().update("TabLotes", aLine, "Produto=? and Codigo=?",new String[]{aRec.getString(aRec.getColumnIndex("Produto")),aRec.getString(aRec.getColumnIndex("Codigo"))}) == 0)
							{
								aDBETransf.Database().insertOrThrow("TabLotes", null, aLine);
							}
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_Lot",e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
						
					}
					aRec.close();

					// carrega inventario
					ArrayList<String> aProdutos = new ArrayList<String>();
					
					// Inventory is replaced per product. The delete and reinsert share one
					// transaction, so a failure rolls back to that product's previous rows.
					aRec=aDBTransf.Database().rawQuery("Select distinct Codigo from ProdutosInventario", null);
					while (aRec.moveToNext()) 
					{
						aProdutos.add(aRec.getString(aRec.getColumnIndex("Codigo")));
					}
					aRec.close();

					StringBuilder aSql = new StringBuilder();
					for (int aCont=0; aCont<aProdutos.size(); aCont++)
					{
						aDBETransf.Database().beginTransaction();
						
						try
						{
							aDBETransf.Database().delete("ProdutosInventario", "Codigo=?", new String[]{aProdutos.get(aCont)});

							aSql.setLength(0);
							aSql.append("Select * from ProdutosInventario Where Codigo=?");
							
							aRec=aDBTransf.Database().rawQuery(aSql.toString(), new String[]{aProdutos.get(aCont)});
							while (aRec.moveToNext()) 
							{
								ContentValues aLine = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(aRec, aLine);
								if (aLine.containsKey("NumRegisto")) aLine.remove("NumRegisto");
								aDBETransf.Database().insertOrThrow("ProdutosInventario", null, aLine);
							}
							aRec.close();
							
							aDBETransf.Database().setTransactionSuccessful();
						}
						catch (Exception e2) 
						{
							Log.i("SyncProSrv_In","Prod: + "+aProdutos.get(aCont)+"\n"+e2.getMessage(),e2);
						} 
						finally 
						{
							aDBETransf.Database().endTransaction();
						}
					}
					
					aSql.setLength(0);
					aSql.append("Select Codigo, Descricao from ProdutosInventarioTabelas ");
					aSql.append("Where Tabela='Localizacao' ");
					aSql.append("Order By Codigo");
					
					aRec=aDBETransf.Database().rawQuery(aSql.toString(), null);
					while (aRec.moveToNext()) 
					{
						// Each entry is Codigo, field separator, "Codigo-Descricao", record
						// separator. For example, code A1 with description Cais gives A1, the
						// separator, then A1-Cais.
						mListaLoc.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaLoc.append(MainMod.Esel_SepField);
						mListaLoc.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaLoc.append("-");
						mListaLoc.append(aRec.getString(aRec.getColumnIndex("Descricao")));
						mListaLoc.append(MainMod.Esel_SepReg);
					}
					aRec.close();
					
					aSql.setLength(0);
					aSql.append("Select Codigo, Descricao from Armazens ");
					aSql.append("Order By Codigo");
					
					aRec=aDBETransf.Database().rawQuery(aSql.toString(), null);
					while (aRec.moveToNext()) 
					{
						mListaArm.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaArm.append(MainMod.Esel_SepField);
						mListaArm.append(aRec.getString(aRec.getColumnIndex("Codigo")));
						mListaArm.append("-");
						mListaArm.append(aRec.getString(aRec.getColumnIndex("Descricao")));
						mListaArm.append(MainMod.Esel_SepReg);
					}
					aRec.close();

					// Only the first matching ForMovEnc row sets mArmEnc, and it stays "" if there
					// is none.
					aRec=aDBETransf.Database().rawQuery("Select Armazem from ForMovEnc Where NumEnc=?",new String[]{mNumEnc});
					if (aRec.moveToNext()) 
					{
						mArmEnc=aRec.getString(aRec.getColumnIndex("Armazem"));
					}
					aRec.close();
					
					// carrega as linhas da encomenda original
					aSql.setLength(0);
					// Lot, serial and some price fields are selected as constants so this row has
					// the same shape as the DocFor query below.
					aSql.append("Select ForLinEnc.NumOrdem, ForLinEnc.TipoMov, ForLinEnc.CodProduto, ForLinEnc.Descricao, ");
					aSql.append("ForLinEnc.Quantidade, ForLinEnc.Armazem, ForLinEnc.Localizacao, ");
					aSql.append("'' as LoteC, '' as LoteD, '' as LoteDataFabrico, '' as LoteDataValidade, ");
					aSql.append("Produtos.ControlaDataValidade_Fabrico, Produtos.Lote as Pro_Lote, Produtos.Referencia as Pro_Ref, ");
					aSql.append("ForLinEnc.Estacao, ForLinEnc.Sexo, ForLinEnc.Referencia, ForLinEnc.Modelo, ForLinEnc.Cor, ");
					aSql.append("ForLinEnc.Tamanho, ForLinEnc.Comprimento, ForLinEnc.Fornece, '' as SAFT_SerialNumber, ");
					aSql.append("ForLinEnc.PrecoCompra, 1 as PrecoAlterado, ForLinEnc.MC_Arm_Perc, ForLinEnc.MC_Arm_Valor, ForLinEnc.MC_Farm_Perc, ");
					aSql.append("ForLinEnc.MC_Farm_Valor, ForLinEnc.MC_Farm_Fee, ForLinEnc.MC_Farm_INF, ForLinEnc.MC_PrecoBase, ForLinEnc.MC_ValorMargem, ");
					aSql.append("ForLinEnc.MC_Escalao, ForLinEnc.MC_PVP, 0 as MC_PVPMax, 0 as MC_PVA, 0 as MC_IvaTaxaCompra, ForLinEnc.MC_Port1041 ");
					aSql.append("from ForLinEnc ");
					// The inner join drops order lines whose product is not in Produtos. That is
					// why Produtos is synced before this query.
					aSql.append("Inner Join Produtos on Produtos.Codigo = ForLinEnc.CodProduto ");
					aSql.append("Where ForLinEnc.NumEnc=?");
					aSql.append("Order By ForLinEnc.NumOrdem, ForLinEnc.TipoMov ");
					
					ArrayList<String> aParams = new ArrayList<String>();
					aParams.add(mNumEnc);
										
					aRecL=aDBETransf.Database().rawQuery(aSql.toString(),aParams.toArray(new String[aParams.size()]));
					while (aRecL.moveToNext()) 
					{
						// aExiste is true when no entry with this NumOrdem is in mRecsBase yet.
						boolean aExiste=true;
						
						for (CEncomendaConferencia aRecItem : mRecsBase) 
						{
							// Lines sharing a NumOrdem are merged into one entry. Later rows
							// subtract when TipoMov is S and add otherwise. For example, P 10
							// followed by S 3 gives 7.
							if (aRecItem.NumOrdem.equals(aRecL.getString(aRecL.getColumnIndex("NumOrdem"))))
							{
								if (aRecL.getString(aRecL.getColumnIndex("TipoMov")).equals("S"))
								{
									aRecItem.Quantidade-=aRecL.getDouble(aRecL.getColumnIndex("Quantidade"));
								}
								else
								{
									aRecItem.Quantidade+=aRecL.getDouble(aRecL.getColumnIndex("Quantidade"));
								}
		
								aExiste=false;
							}
						}

						if (aExiste)
						{
							CEncomendaConferencia aRecItem = new CEncomendaConferencia();
							
							aRecItem.NumOrdem=aRecL.getString(aRecL.getColumnIndex("NumOrdem"));
							aRecItem.Produto=aRecL.getString(aRecL.getColumnIndex("CodProduto"));
							aRecItem.Descricao=aRecL.getString(aRecL.getColumnIndex("Descricao"));
							aRecItem.Pro_Lote=aRecL.getInt(aRecL.getColumnIndex("Pro_Lote"));
							aRecItem.Pro_Referencia=aRecL.getInt(aRecL.getColumnIndex("Pro_Ref"));
							
							// The first row for a NumOrdem is positive only for TipoMov P, and any
							// other type starts negative.
							if (aRecL.getString(aRecL.getColumnIndex("TipoMov")).equals("P"))
							{
								aRecItem.Quantidade=aRecL.getDouble(aRecL.getColumnIndex("Quantidade"));
							}
							else
							{
								aRecItem.Quantidade=aRecL.getDouble(aRecL.getColumnIndex("Quantidade")) * -1;
							}
							
							aRecItem.Preco=aRecL.getDouble(aRecL.getColumnIndex("PrecoCompra"));
							aRecItem.PrecoAlterado=aRecL.getInt(aRecL.getColumnIndex("PrecoAlterado"));
							aRecItem.Armazem=aRecL.getString(aRecL.getColumnIndex("Armazem"));
							aRecItem.Localizacao=aRecL.getString(aRecL.getColumnIndex("Localizacao"));
							
							// Lot fields are filled only for lot-controlled products, and
							// reference fields only for reference-controlled ones. Otherwise those
							// fields keep the object's defaults.
							if (aRecItem.Pro_Lote==1)
							{
								aRecItem.LoteC=aRecL.getString(aRecL.getColumnIndex("LoteC"));
								aRecItem.LoteDataFabrico=aRecL.getString(aRecL.getColumnIndex("LoteDataFabrico"));
								aRecItem.LoteDataValidade=aRecL.getString(aRecL.getColumnIndex("LoteDataValidade"));
								aRecItem.Pro_ControlaDataValidade_Fabrico=aRecL.getInt(aRecL.getColumnIndex("ControlaDataValidade_Fabrico"));
							}
							if (aRecItem.Pro_Referencia==1)
							{
								aRecItem.EstacaoC=aRecL.getString(aRecL.getColumnIndex("Estacao"));
								aRecItem.SexoC=aRecL.getString(aRecL.getColumnIndex("Sexo"));
								aRecItem.ReferenciaC=aRecL.getString(aRecL.getColumnIndex("Referencia"));
								aRecItem.ModeloC=aRecL.getString(aRecL.getColumnIndex("Modelo"));
								aRecItem.CorC=aRecL.getString(aRecL.getColumnIndex("Cor"));
								aRecItem.TamanhoC=aRecL.getString(aRecL.getColumnIndex("Tamanho"));
								aRecItem.ComprimentoC=aRecL.getString(aRecL.getColumnIndex("Comprimento"));
								aRecItem.Fornece=aRecL.getString(aRecL.getColumnIndex("Fornece"));
							}
							
							mRecsBase.add(aRecItem);
						}
					}
					aRecL.close();
					
					// carrega documento a acertar
					aSql.setLength(0);
					// Loads the order's DocFor lines that are not yet sent (Enviado null or 0),
					// newest NumRegisto first, together with their NumRegisto.
					aSql.append("Select DocFor.NumOrdem, DocFor.Armazem, DocFor.Localizacao, DocFor.Produto, DocFor.Descricao, DocFor.Quantidade, DocFor.LoteC, DocFor.LoteD, ");
					aSql.append("DocFor.LoteDataFabrico, DocFor.LoteDataValidade, Produtos.ControlaDataValidade_Fabrico, ");
					aSql.append("DocFor.EstacaoC, DocFor.SexoC, DocFor.ReferenciaC, DocFor.ModeloC, DocFor.CorC, ");
					aSql.append("DocFor.TamanhoC, DocFor.ComprimentoC, DocFor.Fornece, DocFor.SAFT_SerialNumber as SAFT_SerialNumber, ");
					aSql.append("DocFor.Preco, 1 as PrecoAlterado, ");
					aSql.append(" DocFor.MC_Arm_Perc, DocFor.MC_Arm_Valor, DocFor.MC_Farm_Perc, ");
					aSql.append("DocFor.MC_Farm_Valor, DocFor.MC_Farm_Fee, DocFor.MC_Farm_INF, DocFor.MC_PrecoBase, DocFor.MC_ValorMargem, ");
					aSql.append("DocFor.MC_Escalao, DocFor.MC_PVP, 0 as MC_PVPMax, 0 as MC_PVA, 0 as MC_IvaTaxaCompra, DocFor.MC_Port1041, ");
					aSql.append("Produtos.Lote as Pro_Lote, Produtos.Referencia as Pro_Ref, DocFor.NumRegisto ");
					aSql.append("from DocFor "); 
					aSql.append("Inner Join Produtos on Produtos.Codigo = DocFor.Produto ");
					aSql.append("Where DocFor.NumEnc=? and IfNull(DocFor.Enviado,0)=0 ");
					aSql.append(" Order By DocFor.NumRegisto Desc");
					
					// aParams still holds only mNumEnc, for the single placeholder in this query.
					aRecE=aDBETransf.Database().rawQuery(aSql.toString(), aParams.toArray(new String[aParams.size()]));
					while (aRecE.moveToNext()) 
					{
						CEncomendaConferencia aReg = new CEncomendaConferencia();

						aReg.NumOrdem=aRecE.getString(aRecE.getColumnIndex("NumOrdem"));
						aReg.Produto=aRecE.getString(aRecE.getColumnIndex("Produto"));
						aReg.Descricao=aRecE.getString(aRecE.getColumnIndex("Descricao"));
						aReg.Pro_Lote=aRecE.getInt(aRecE.getColumnIndex("Pro_Lote"));
						aReg.Pro_Referencia=aRecE.getInt(aRecE.getColumnIndex("Pro_Ref"));
						aReg.Quantidade=aRecE.getDouble(aRecE.getColumnIndex("Quantidade"));
						aReg.Preco=aRecE.getDouble(aRecE.getColumnIndex("Preco"));
						aReg.Armazem=aRecE.getString(aRecE.getColumnIndex("Armazem"));
						aReg.Localizacao=aRecE.getString(aRecE.getColumnIndex("Localizacao"));
						
						if (aReg.Pro_Lote==1)
						{
							aReg.LoteC=aRecE.getString(aRecE.getColumnIndex("LoteC"));
							aReg.LoteDataFabrico=aRecE.getString(aRecE.getColumnIndex("LoteDataFabrico"));
							aReg.LoteDataValidade=aRecE.getString(aRecE.getColumnIndex("LoteDataValidade"));
							aReg.Pro_ControlaDataValidade_Fabrico=aRecE.getInt(aRecE.getColumnIndex("ControlaDataValidade_Fabrico"));
						}
						
						if (aReg.Pro_Referencia==1)
						{
							aReg.EstacaoC=aRecE.getString(aRecE.getColumnIndex("EstacaoC"));
							aReg.SexoC=aRecE.getString(aRecE.getColumnIndex("SexoC"));
							aReg.ReferenciaC=aRecE.getString(aRecE.getColumnIndex("ReferenciaC"));
							aReg.ModeloC=aRecE.getString(aRecE.getColumnIndex("ModeloC"));
							aReg.CorC=aRecE.getString(aRecE.getColumnIndex("CorC"));
							aReg.TamanhoC=aRecE.getString(aRecE.getColumnIndex("TamanhoC"));
							aReg.ComprimentoC=aRecE.getString(aRecE.getColumnIndex("ComprimentoC"));
							aReg.Fornece=aRecE.getString(aRecE.getColumnIndex("Fornece"));

						}

						aReg.NumRegisto=aRecE.getInt(aRecE.getColumnIndex("NumRegisto"));
						aReg.SAFT_SerialNumber=aRecE.getString(aRecE.getColumnIndex("SAFT_SerialNumber"));
						
						mRecsConferidos.add(aReg);
					}
					aRecE.close();
					
					// Runs only after both mRecsBase and mRecsConferidos have been filled from the
					// queries above.
					AcertaConferidos_Conferir(false);
				}
				catch (Exception e) 
				{
					Log.e("TransfEncFor2_Load",e.getMessage(),e);
					
					aResult=false;
				} 
				finally 
				{
					// Both databases are closed on success or failure, each only if it is still
					// open.
					if (aDBETransf.Database().isOpen()) aDBETransf.close();
					if (aDBTransf.Database().isOpen()) aDBTransf.close();
				}
			}
			catch (Throwable thrown)
			{
				throw rethrow$(thrown);
			}
			
			return aResult;
		}
	}
}
