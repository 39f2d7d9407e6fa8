package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class frmConferenciaEncFor_2_Ins extends Activity 
{
	private Context mctx;
	private String mNumEnc="";
	private String mFornece="";

	
	private  ConteudoCodBarras mConteudoCodBarras;
	private Produto mPro;
	private CEncomendaConferencia mRecGravar;
	private ArrayList<CEncomendaConferencia> mRecsConferidos;
	
	
	
	
	
	/**
	 * Background task that records one scanned line in DocFor. It first rejects repeated serial
	 * numbers. An unsent matching line has its quantity added to; otherwise a new row is inserted.
	 * For MVO-controlled products it also records the movement. It returns false with mRetMsg set
	 * on any failure.
	 */
	private class LancaProduto extends AsyncTask<Void, Void, Boolean> 
	{
		/**
		 * Text explaining why doInBackground returned false. On an exception it is the exception
		 * message.
		 */
		private String mRetMsg="";
		private boolean mNumSerieRepetido=false;
        
        @Override
        protected Boolean doInBackground(Void... params) 
        {
        	
            Cursor Dados = null;
        	DB_Empresa DbEmpresa=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        	try
        	{
        		DbEmpresa.open();
        		// The database is already open here, so this early return still relies on the
        		// finally block to close it.
        		if (mRecGravar.Produto.length()==0)
        		{
        			mRetMsg="Falha na identificação do produto!";
        			return false;
        		}
        		
        		// Garante que existe conteúdo do código de barras
        		if (mConteudoCodBarras==null) mConteudoCodBarras=new ConteudoCodBarras();
        		// Verificar se já existe recolha para o número de série
    	    	if (mRecGravar.SAFT_SerialNumber.trim().length()>0)
    	    	{
    	    		Dados=DbEmpresa.Database().rawQuery("Select NumRegisto from DocFor Where Produto=? and SAFT_SerialNumber=? ", 
    						new String[] {mPro.Codigo, mRecGravar.SAFT_SerialNumber});
    				if (Dados.moveToNext())
    				{
    					// A serial already present in DocFor blocks the scan only when the product
    					// does not allow repeated serials.
    					if (mPro.DispositivoMedicRepeteSerie==0)
    					{
    						mNumSerieRepetido=true;
    						mRetMsg="Já foi efectuada uma recolha para esse número de série!";
    					}
    				}
    				Dados.close();
    	    	}
    	    	// Ver se já existe essa série no movimento
    	    	if (mConteudoCodBarras.getNumSerie().trim().length()>0)
    	    	{
    	    		// Only products under MVO control for entry ("E+") are checked against
    	    		// MVO_Movimentos. Here a repeat is rejected whatever
    	    		// DispositivoMedicRepeteSerie says.
    	    		if (MedicMC.MVO_ProdutoComControlo(DbEmpresa.Database(), mRecGravar.Produto, mFornece, "", "E+"))
    	    		{
    	    			Dados=DbEmpresa.Database().rawQuery("Select NumRegisto from MVO_Movimentos Where ProdutoWEuroGest=? and NumeroSerie=? ", 
    		    				   new String[] {mPro.Codigo, mConteudoCodBarras.getNumSerie()});
	    				// Se encontrou, a série já existe
	    				if (Dados.moveToNext())
	    				{
	    					mNumSerieRepetido=true;
	    					mRetMsg="Já foi efectuada uma recolha para esse número de série!";
	    				}
	    				Dados.close();
    	    		}
    	    	}
    	    	
    	    	// Stop before any write, so a rejected serial leaves DocFor and MVO_Movimentos
    	    	// untouched.
    	    	if (mNumSerieRepetido) return false;
    	    	// A fresh identifier is made even if the line is later merged. In that case
    	    	// LocIdentifica is replaced by the existing row's value.
    	    	mRecGravar.Identifica=UUID.randomUUID().toString();
    	    	
    	    	
    	    	
    	    	
    	    	// Obtém as datas de fabrico e de validade do lote
	    		if (mRecGravar.Pro_Lote==1)
				{
	    			// Keep the dates already on the record when the lot is not found in TabLotes.
	    			String LocLoteDataFabrico=mRecGravar.LoteDataFabrico;
	    			String LocLoteDataValidade=mRecGravar.LoteDataValidade;
					Dados = DbEmpresa.Database().rawQuery("Select DataFabrico, DataValidade from TabLotes Where Produto=? and Codigo=?", 
						   new String[] {mRecGravar.Produto,mRecGravar.LoteC});
					if (Dados.moveToNext())
					{
						LocLoteDataFabrico=Dados.getString(Dados.getColumnIndex("DataFabrico"));
						LocLoteDataValidade=Dados.getString(Dados.getColumnIndex("DataValidade"));
					}
					Dados.close();
					mRecGravar.LoteDataFabrico=LocLoteDataFabrico;
					mRecGravar.LoteDataValidade=LocLoteDataValidade;
				}
	    	  
	    	  // O UDI só é usado em dispositivos médicos; caso contrário fica ""
	    	  String SAFT_SerialNumber="";
	    	  if (mConteudoCodBarras!=null && mPro.DispositivoMedic==1) SAFT_SerialNumber=mConteudoCodBarras.getUDI();
    	      
	    	  boolean LocEncontrado=false;
	    	  String LocIdentifica=mRecGravar.Identifica;
              int LocEncRegisto=0;
              double LocEncQtd=0;
  			  StringBuilder LocSQL=new StringBuilder();
  			  ArrayList<String> LocArgs=new ArrayList<String>();
  			
  			  // The filters must use the same values the insert below writes. Tipo is always "".
  			  // Lot and reference columns are compared only when the product uses them, and are
  			  // stored as "" otherwise. If these drift apart, every scan inserts a new row instead
  			  // of accumulating.
  			  LocSQL.append("Select Quantidade, NumRegisto, Identifica from DocFor ");
  			  LocSQL.append(" Where Utilizador = ? ");
  			  LocArgs.add(MainMod.Utilizador);
  			  LocSQL.append(" and Fornecedor = ? ");
  			  LocArgs.add(mFornece);
  			  LocSQL.append(" and Tipo = ? ");
  			  LocArgs.add("");
  			  LocSQL.append(" and Armazem = ? ");
  			  LocArgs.add(mRecGravar.Armazem);
  			  LocSQL.append(" and Localizacao = ? ");
  			  LocArgs.add(mRecGravar.Localizacao);
  			  LocSQL.append(" and Produto = ? ");
  			  LocArgs.add(mRecGravar.Produto);
  			  LocSQL.append(" and SAFT_SerialNumber = ? ");
  			  LocArgs.add(mRecGravar.SAFT_SerialNumber);
  			  // Verificar se tem lote
  			if (mRecGravar.Pro_Lote==1)
  			{
  				LocSQL.append(" and LoteC = ? ");
  				LocArgs.add(mRecGravar.LoteC);
  			}
  			if (mRecGravar.Pro_Referencia==1)
  			{
  				LocSQL.append(" and EstacaoC = ? ");
  				LocArgs.add(mRecGravar.EstacaoC);
  				LocSQL.append(" and SexoC = ? ");
  				LocArgs.add(mRecGravar.SexoC);
  				LocSQL.append(" and ReferenciaC = ? ");
  				LocArgs.add(mRecGravar.ReferenciaC);
  				LocSQL.append(" and ModeloC = ? ");
  				LocArgs.add(mRecGravar.ModeloC);
  				LocSQL.append(" and CorC = ? ");
  				LocArgs.add(mRecGravar.CorC);
  				LocSQL.append(" and  TamanhoC = ? ");
  				LocArgs.add(mRecGravar.TamanhoC);
  				LocSQL.append(" and ComprimentoC = ? ");
  				LocArgs.add(mRecGravar.ComprimentoC);
  				LocSQL.append(" and Fornece = ? ");
  				LocArgs.add(mRecGravar.Fornece);
  			}
  			  
  			LocSQL.append(" and UDI = ? ");
  			LocArgs.add(SAFT_SerialNumber); // UDI
  			
  			LocSQL.append(" and NumEnc = ? ");
  			LocArgs.add(mNumEnc);
			
  			LocSQL.append(" and NumOrdem = ? ");
  			LocArgs.add(mRecGravar.NumOrdem);
  			  
  			  // Only unsent lines are merged. Once a line is sent, a new scan starts a new row.
  			  LocSQL.append(" and Enviado = 0 ");
  			  
  			  Dados = DbEmpresa.Database().rawQuery(LocSQL.toString(), LocArgs.toArray(new String[LocArgs.size()]));
  			  if (Dados.moveToNext())
  			  {
  				LocEncontrado=true;
  				LocEncQtd=Dados.getDouble(Dados.getColumnIndex("Quantidade"));
  				LocIdentifica=Dados.getString(Dados.getColumnIndex("Identifica"));
  				LocEncRegisto=Dados.getInt(Dados.getColumnIndex("NumRegisto"));
  			  }
  			 Dados.close();
  			  
  			  if (LocEncontrado)
  			  {
  				// Actualiza a quantidade
  				 double LocQuantidade=LocEncQtd+mRecGravar.Quantidade;
  				 
  				 ContentValues cv = new ContentValues();
  				cv.put("Quantidade", LocQuantidade);
  				// Actualiza
				DbEmpresa.Database().update("DocFor",  cv, " NumRegisto=?", new String[] {String.valueOf(LocEncRegisto)});
  				  
  				// Actualiza quantidade na colecção
  				for (CEncomendaConferencia LocConf : mRecsConferidos)
  		    	{
  					// Keep the in-memory list equal to the stored quantity.
  					if (LocConf.NumRegisto==LocEncRegisto) LocConf.Quantidade=LocQuantidade;
  		    	}
  				
  			  }
  			  else // Não existe
  			  {
  				ContentValues cv = new ContentValues();
  				cv.put("Utilizador",MainMod.Utilizador);
				cv.put("Vendedor","");
				cv.put("Fornecedor",mFornece);
				cv.put("Tipo", "");
				cv.put("Armazem", mRecGravar.Armazem);
				cv.put("Localizacao", mRecGravar.Localizacao);
				cv.put("Produto", mRecGravar.Produto);
				cv.put("Descricao", mRecGravar.Descricao);
				cv.put("Quantidade", mRecGravar.Quantidade);
				cv.put("SAFT_SerialNumber", mRecGravar.SAFT_SerialNumber);
				cv.put("Preco", mRecGravar.Preco);
				cv.put("PrecoAlterado", mRecGravar.PrecoAlterado);
				if (mRecGravar.Pro_Lote==0)
				{
					cv.put("LoteC","");
			      	cv.put("LoteD","");
			      	cv.put("LoteDataFabrico","");
			      	cv.put("LoteDataValidade","");
				}
				else
				{
					cv.put("LoteC",mRecGravar.LoteC);
			      	cv.put("LoteD",mRecGravar.LoteC);
			      	cv.put("LoteDataFabrico",mRecGravar.LoteDataFabrico);
					cv.put("LoteDataValidade",mRecGravar.LoteDataValidade);
				}

				if (mRecGravar.Pro_Referencia==0)
				{
			      	cv.put("EstacaoC","");
			      	cv.put("EstacaoD","");
			      	cv.put("SexoC","");
			      	cv.put("SexoD","");
			      	cv.put("ReferenciaC","");
			      	cv.put("ReferenciaD","");
			      	cv.put("ModeloC","");
			      	cv.put("ModeloD","");
			      	cv.put("CorC","");
			      	cv.put("CorD","");
			      	cv.put("TamanhoC","");
			      	cv.put("TamanhoD","");
			      	cv.put("ComprimentoC","");
			      	cv.put("ComprimentoD","");
			      	cv.put("Fornece", "");
				}
				else
				{
			      	cv.put("EstacaoC",mRecGravar.EstacaoC);
			      	cv.put("EstacaoD",mRecGravar.EstacaoD);
					cv.put("SexoC",mRecGravar.SexoC);
			      	cv.put("SexoD",mRecGravar.SexoC);
			      	cv.put("ReferenciaC",mRecGravar.ReferenciaC);
			      	cv.put("ReferenciaD",mRecGravar.ReferenciaD);
			      	cv.put("ModeloC",mRecGravar.ModeloC);
			      	cv.put("ModeloD",mRecGravar.ModeloD);
			      	cv.put("CorC",mRecGravar.CorC);
			      	cv.put("CorD",mRecGravar.CorD);
			      	cv.put("TamanhoC",mRecGravar.TamanhoC);
			      	cv.put("TamanhoD",mRecGravar.TamanhoD);
			      	cv.put("ComprimentoC",mRecGravar.ComprimentoC);
			      	cv.put("ComprimentoD",mRecGravar.ComprimendoD);
			      	cv.put("Fornece", mRecGravar.Fornece);
				}
				
				cv.put("UDI", SAFT_SerialNumber); // UDI
				
				cv.put("MC_Arm_Perc", mRecGravar.MC_Arm_Perc);
				cv.put("MC_Arm_Valor", mRecGravar.MC_Arm_Valor);
				cv.put("MC_Farm_Perc", mRecGravar.MC_Farm_Perc);
				cv.put("MC_Farm_Valor", mRecGravar.MC_Farm_Valor);
				cv.put("MC_Farm_Fee", mRecGravar.MC_Farm_Fee);
				cv.put("MC_Farm_INF", mRecGravar.MC_Farm_INF);
				cv.put("MC_PrecoBase", mRecGravar.MC_PrecoBase);
				cv.put("MC_ValorMargem", mRecGravar.MC_ValorMargem);
				cv.put("MC_Escalao", mRecGravar.MC_Escalao);
				cv.put("MC_PVP", mRecGravar.MC_PVP);
				cv.put("MC_PVPMax", mRecGravar.MC_PVPMax);
				cv.put("MC_PVA", mRecGravar.MC_PVA);
				cv.put("MC_IvaTaxaCompra", mRecGravar.MC_IvaTaxaCompra);
				cv.put("MC_Port1041", mRecGravar.MC_Port1041);
				
				cv.put("NumOrdem", mRecGravar.NumOrdem);
				cv.put("NumEnc", mNumEnc);
				
				cv.put("Enviado", 0);
				cv.put("Identifica", mRecGravar.Identifica);
  				
				// The row id becomes NumRegisto, which the update loop above uses to find this
				// record in mRecsConferidos.
				mRecGravar.NumRegisto=(int) DbEmpresa.Database().insertOrThrow("DocFor", null, cv);

				mRecsConferidos.add(mRecGravar);
	    		// The comparator orders by NumRegisto descending, so the line just inserted comes
	    		// first.
	    		Collections.sort(mRecsConferidos, new CEncomendaConferenciaComparator());
  			  }
  			  
  			// Same condition as the duplicate check above, so movements are recorded only for
  			// products whose serial was checked.
  			if (mConteudoCodBarras.getNumSerie().trim().length()>0)
	    	{
	    		if (MedicMC.MVO_ProdutoComControlo(DbEmpresa.Database(), mRecGravar.Produto, mFornece, "", "E+"))
	    		{
	    			// LocIdentifica is the existing row's identifier when the scan was merged.
	    			// This ties the movement to the DocFor line that holds the quantity.
	    			MedicMC.MVO_LancaMVOMovimentos(DbEmpresa.Database(), 
	 						   			LocIdentifica, 
	 						   			mRecGravar.Produto, 
	 						   			"G110", 
	 						   			mConteudoCodBarras.getTipoCodigo(), 
	 						   			mConteudoCodBarras.getCodProduto(), 
	 						   			mConteudoCodBarras.getNumSerie(), 
	 						   			mConteudoCodBarras.getLote(), 
	 						   			mConteudoCodBarras.getDataValidade(),
	 						   			mConteudoCodBarras.getNumeroNacional());
	    		}
	    	}
        		
        		return true;
        	}
        	catch (Exception ex)
        	{
        		Log.e("ConfEncFor", ex.getMessage(),ex);
        		mRetMsg=ex.getMessage();
       	    	return false;
        	}
        	finally
        	{
				// This runs on every return path, including the early failures and the exception.
				if (DbEmpresa.Database().isOpen()) DbEmpresa.close();
			}
   		    
        }

	}

	
	/**
	 * Orders by NumRegisto from highest to lowest, so newer rows come first.
	 */
	public class CEncomendaConferenciaComparator implements Comparator<CEncomendaConferencia> 
	{
	    @Override
	    public int compare(CEncomendaConferencia left, CEncomendaConferencia right) 
	    {
	    	return right.NumRegisto - left.NumRegisto;
	    }
	} 
		

}
