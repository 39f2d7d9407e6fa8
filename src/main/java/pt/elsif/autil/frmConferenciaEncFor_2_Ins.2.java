package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;

/**
 * Screen for checking received items against one supplier order: mRecsBase holds the order lines,
 * mRecsConferidos what was already checked, and mRecsConferir what is still outstanding.
 */
public class frmConferenciaEncFor_2_Ins extends Activity {
	//CONTROLS
    private LinearLayout loSerialNumber;
    private EditText txtSerialNumber;

    private Produto mPro;

    private ArrayList<CEncomendaConferencia> mRecsBase;
    private ArrayList<CEncomendaConferencia> mRecsConferir;
    private ArrayList<CEncomendaConferencia> mRecsConferidos;
    private CEncomendaConferencia mRecGravar;


    private ListView lvwProdutosConferir;
    private ListView lvwProdutosConferidos;
   

    private ProdutosConferirAdapter mProdutosConferirAdapter=null;
    private ProdutosConferidosAdapter mProdutosConferidosAdapter=null;

	private Context mctx;

	private String mNumEnc="";
	private int mPermitePassarLimiteQty=0;
	private ConteudoCodBarras mConteudoCodBarras;
	
	
	
	/**
	 * Builds one filter per table as "table:where ...", with sections separated by "<@>", then
	 * imports the tables and loads the data only after the import succeeds.
	 */
	private void SetImportaTab(){
		// quotes are doubled so the order number cannot break out of the SQL literals
		String numEncSql = mNumEnc == null ? null : mNumEnc.replace("'", "''");
		String mWhere="";
		mWhere="formovenc:where " +
    			"ForMovEnc.NumEnc='" + numEncSql + "' " +
    			"<@>";
		
		// The forlinenc clause has no "<@>" here because the next append continues it with "and
		// ...". Adding a separator here would split the clause in two.
		mWhere= mWhere+ "forlinenc:" +
    			"where ForLinEnc.NumEnc='" + numEncSql + "' " +
    			"";
		
		// Keeps only products whose 'P' total minus 'S' total on this order is not zero. IsNull
		// turns a missing sum into 0, so a product with only 'P' lines still counts.
		mWhere= mWhere+"and IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc=ForLinEnc.NumEnc  and FLin.CodProduto = ForLinEnc.CodProduto and FLin.TipoMov='P'),0) " +
    					"- " +
    					"IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc=ForLinEnc.NumEnc  and FLin.CodProduto = ForLinEnc.CodProduto and FLin.TipoMov='S'),0) <> 0 <@>";
		
		mWhere= mWhere+"fornece:" +
				"where (Select count(numRegisto) from ForMovEnc Where ForMovEnc.CodFornece = Fornece.Codigo and ForMovEnc.NumEnc='" + numEncSql + "') > 0 " +
				"<@>";
		mWhere= mWhere+"armazens:" +
				"where (Select count(numRegisto) from ForMovEnc Where ForMovEnc.Armazem = Armazens.Codigo and ForMovEnc.NumEnc='" + numEncSql + "') > 0 " +
				"<@>";
		// Same continuation pattern: the produtos section is closed only by the "<@>" at the end
		// of the next append.
		mWhere= mWhere+"produtos:" +
				"where (Select count(numRegisto) from ForLinEnc Where ForLinEnc.CodProduto = Produtos.Codigo and ForLinEnc.NumEnc='" + numEncSql + "') > 0 " +
				"";
		mWhere= mWhere+"and IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc='" + numEncSql + "'  and FLin.CodProduto = Produtos.Codigo and FLin.TipoMov='P'),0) " +
    					"- " +
    					"IsNull((Select Sum(Quantidade) from ForLinEnc as FLin Where FLin.NumEnc='" + numEncSql + "'  and FLin.CodProduto = Produtos.Codigo and FLin.TipoMov='S'),0) <> 0 <@>";
		mWhere= mWhere+"produtoscodigosbarras:" +
				"where (Select count(numRegisto) from ForLinEnc Where ForLinEnc.CodProduto = ProdutosCodigosBarras.ProdutoBase and ForLinEnc.NumEnc='" + numEncSql + "') > 0 <@>";
		mWhere= mWhere+"tablotes:" +
				"where (Select count(numRegisto) from ForLinEnc Where ForLinEnc.NumEnc='" + numEncSql + "' and TabLotes.Produto = ForLinEnc.CodProduto) > 0 <@>";
		mWhere= mWhere+"produtosinventario:" +
				"where ForLinEnc.NumEnc='" + numEncSql + "' ";
		mWhere= mWhere+"and IsNull((Select Sum(Quantidade) from ForLinEnc Where ForLinEnc.NumEnc='" + numEncSql + "' and ForLinEnc.CodProduto = MovProduto.Codigo and TipoMov='P'),0) " +
    					"- " +
    					"IsNull((Select Sum(Quantidade) from ForLinEnc Where ForLinEnc.NumEnc='" + numEncSql + "' and ForLinEnc.CodProduto = MovProduto.Codigo and TipoMov='S'),0) <> 0 <@>";

		OL_GetTabelasLista task = new OL_GetTabelasLista(mctx,"conferenciaencfor_2", mWhere,"");
		task.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			@Override
			public void onFinished(boolean bRet, String msg) {
				// On failure the user only sees the alert and LoadDados never runs, so the lists
				// keep their previous contents.
				if (!bRet){
					new Alert(mctx).ShowInfoAlert("Falha ao importar os dados",msg,"Ok");
					return;
				}
				
				LoadDados task = new LoadDados();
				task.execute();

			}
		});
		task.doWork();

	}




	/*
	*******************************************************************************************************************************************************
	* Métodos de Recarga e acerto dos valores para mostrar das Linhas do movimento para as consultas de "produtos para conferir"
	******************************************************************************************************************************************************
	 */

	private void AcertaConferidos_Conferir(boolean mRecarregaAdapters){
		// Rebuilt from clones every time, so consuming quantity from mRecsConferir never changes
		// mRecsBase. An item whose clone fails is left out of the outstanding list.
		mRecsConferir.clear();
		for (CEncomendaConferencia itm:mRecsBase) {
			try {
				mRecsConferir.add((CEncomendaConferencia) itm.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// Checked quantities are subtracted per NumOrdem, and each checked record subtracts again.
		// For example, base 10 minus checks of 4 and 3 leaves 3, while base 5 minus a check of 7
		// is held at 0.
		for (CEncomendaConferencia itm:mRecsConferidos) {
			for (CEncomendaConferencia itm1:mRecsConferir) {
				if (itm1.NumOrdem.equals(itm.NumOrdem)){
					double mQtd=itm1.Quantidade-itm.Quantidade;
					itm1.Quantidade=mQtd;
					if (itm1.Quantidade<0) itm1.Quantidade=0;
				}
			}
		}
		// Runs backwards so removing an item does not shift the items still to be visited. Lines
		// at 0 are dropped, so fully checked lines can no longer match.
		for (int i=mRecsConferir.size()-1; i>=0; i--) {
			if (mRecsConferir.get(i).Quantidade<=0){
				mRecsConferir.remove(i);
			}
		}

		if (mRecarregaAdapters){
			setAdapters();
		}
	}



	/**
	 * Fresh adapters are created so both lists redraw from the current contents of the lists. The
	 * old adapter is detached first.
	 */
	private void setAdapters(){

		if (mProdutosConferirAdapter!=null){
			lvwProdutosConferir.setAdapter(null);
			mProdutosConferirAdapter=null;
		}
		mProdutosConferirAdapter = new ProdutosConferirAdapter();
		lvwProdutosConferir.setAdapter(mProdutosConferirAdapter);

		if (mProdutosConferidosAdapter!=null){
			lvwProdutosConferidos.setAdapter(null);
			mProdutosConferidosAdapter=null;
		}
		mProdutosConferidosAdapter = new ProdutosConferidosAdapter();
		lvwProdutosConferidos.setAdapter(mProdutosConferidosAdapter);
	}






	/**
	 * Assigns mRecGravar to an order line, copying its NumOrdem, price and MC_ values. It tries
	 * getChaveProArmLoc, then getChaveProArm, then getChavePro against the outstanding lines.
	 * Returns false when no line fits, but the serial number and UDI are still set below.
	 */
	private boolean enquadraProNaEncomenda(){
		boolean lencontrou=false;

		// Outstanding quantities are recomputed first, so anything consumed by an earlier call
		// that was not saved is restored.
		AcertaConferidos_Conferir(true);


		///descobrir quantidade em base de multiplo
		double mQtdOriginaMenosQueMultiplo=Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.Quantidade);

		CEncomendaConferencia line;
		boolean lpodePassar=false;
		//lotes
		for (int f = 0; f<=mRecsConferir.size()-1; f++) {
			line=mRecsConferir.get(f);
			if (line.getChaveProArmLoc().equals(mRecGravar.getChaveProArmLoc())){
				lpodePassar=false;
				// A line accepts the scan only if its remaining quantity covers the converted
				// quantity. When mPermitePassarLimiteQty is 1 the first line with a matching key
				// is always taken.
				if (line.Quantidade>=mQtdOriginaMenosQueMultiplo) lpodePassar=true;
				if (mPermitePassarLimiteQty==1) lpodePassar=true;
				if (lpodePassar){
					// This can go below zero when the limit is overridden. It only affects the
					// working copy, which the next rebuild replaces.
					line.Quantidade = line.Quantidade-mQtdOriginaMenosQueMultiplo;

					mRecGravar.NumOrdem=line.NumOrdem;

					mRecGravar.Preco=line.Preco;
					mRecGravar.PrecoAlterado=line.PrecoAlterado;


					mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
					mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
					mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
					mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
					mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
					mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

					mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
					mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
					mRecGravar.MC_Escalao=line.MC_Escalao;
					mRecGravar.MC_PVP=line.MC_PVP;
					mRecGravar.MC_PVPMax=line.MC_PVPMax;
					mRecGravar.MC_PVA=line.MC_PVA;
					mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
					mRecGravar.MC_Port1041=line.MC_Port1041;

					lencontrou=true;
					break;
				}
			}
		}
		//se não encontrar - arm
		if (!lencontrou){
			for (int f = 0; f<=mRecsConferir.size()-1; f++) {
				line=mRecsConferir.get(f);
				if (line.getChaveProArm().equals(mRecGravar.getChaveProArm())){
					lpodePassar=false;
					if (line.Quantidade>=mQtdOriginaMenosQueMultiplo) lpodePassar=true;
					if (mPermitePassarLimiteQty==1) lpodePassar=true;
					if (lpodePassar){
						line.Quantidade = line.Quantidade-mQtdOriginaMenosQueMultiplo;

						mRecGravar.NumOrdem=line.NumOrdem;

						mRecGravar.Preco=line.Preco;
						mRecGravar.PrecoAlterado=line.PrecoAlterado;


						mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
						mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
						mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
						mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
						mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
						mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

						mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
						mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
						mRecGravar.MC_Escalao=line.MC_Escalao;
						mRecGravar.MC_PVP=line.MC_PVP;
						mRecGravar.MC_PVPMax=line.MC_PVPMax;
						mRecGravar.MC_PVA=line.MC_PVA;
						mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
						mRecGravar.MC_Port1041=line.MC_Port1041;


						lencontrou=true;
						break;
					}
				}
			}

		}



		//se não encontrar - pro
		if (!lencontrou){
			for (int f = 0; f<=mRecsConferir.size()-1; f++) {
				line=mRecsConferir.get(f);
				if (line.getChavePro().equals(mRecGravar.getChavePro())){
					lpodePassar=false;
					if (line.Quantidade>=mQtdOriginaMenosQueMultiplo) lpodePassar=true;
					if (mPermitePassarLimiteQty==1) lpodePassar=true;
					if (lpodePassar){
						line.Quantidade = line.Quantidade-mQtdOriginaMenosQueMultiplo;

						mRecGravar.NumOrdem=line.NumOrdem;

						mRecGravar.Preco=line.Preco;
						mRecGravar.PrecoAlterado=line.PrecoAlterado;


						mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
						mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
						mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
						mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
						mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
						mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

						mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
						mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
						mRecGravar.MC_Escalao=line.MC_Escalao;
						mRecGravar.MC_PVP=line.MC_PVP;
						mRecGravar.MC_PVPMax=line.MC_PVPMax;
						mRecGravar.MC_PVA=line.MC_PVA;
						mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
						mRecGravar.MC_Port1041=line.MC_Port1041;


						lencontrou=true;
						break;
					}
				}
			}

		}

		// This is reached only when no outstanding line has a matching key, for example when every
		// matching line is already fully checked. With the override on, the search falls back to
		// the full base list, with no quantity check and no subtraction.
		if (!lencontrou){
			if (mPermitePassarLimiteQty==1){
				//se não encontrar - Lote
				for (int f = 0; f<=mRecsBase.size()-1; f++) {
					line=mRecsBase.get(f);
					if (line.getChaveProArmLoc().equals(mRecGravar.getChaveProArmLoc())){
						lencontrou=true;


						mRecGravar.NumOrdem=line.NumOrdem;

						mRecGravar.Preco=line.Preco;
						mRecGravar.PrecoAlterado=line.PrecoAlterado;


						mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
						mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
						mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
						mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
						mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
						mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

						mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
						mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
						mRecGravar.MC_Escalao=line.MC_Escalao;
						mRecGravar.MC_PVP=line.MC_PVP;
						mRecGravar.MC_PVPMax=line.MC_PVPMax;
						mRecGravar.MC_PVA=line.MC_PVA;
						mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
						mRecGravar.MC_Port1041=line.MC_Port1041;


						break;
					}
				}
			}
			if (!lencontrou){
				if (mPermitePassarLimiteQty==1){
					//se não encontrar - Armazém
					for (int f = 0; f<=mRecsBase.size()-1; f++) {
						line=mRecsBase.get(f);
						if (line.getChaveProArm().equals(mRecGravar.getChaveProArm())){
							lencontrou=true;


							mRecGravar.NumOrdem=line.NumOrdem;

							mRecGravar.Preco=line.Preco;
							mRecGravar.PrecoAlterado=line.PrecoAlterado;


							mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
							mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
							mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
							mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
							mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
							mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

							mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
							mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
							mRecGravar.MC_Escalao=line.MC_Escalao;
							mRecGravar.MC_PVP=line.MC_PVP;
							mRecGravar.MC_PVPMax=line.MC_PVPMax;
							mRecGravar.MC_PVA=line.MC_PVA;
							mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
							mRecGravar.MC_Port1041=line.MC_Port1041;

							break;
						}
					}
				}

				if (!lencontrou){
					if (mPermitePassarLimiteQty==1){
						//se não encontrar - pro
						for (int f = 0; f<=mRecsBase.size()-1; f++) {
							line=mRecsBase.get(f);
							if (line.getChavePro().equals(mRecGravar.getChavePro())){
								lencontrou=true;


								mRecGravar.NumOrdem=line.NumOrdem;

								mRecGravar.Preco=line.Preco;
								mRecGravar.PrecoAlterado=line.PrecoAlterado;



								mRecGravar.MC_Arm_Perc = line.MC_Arm_Perc;
								mRecGravar.MC_Arm_Valor = line.MC_Arm_Valor;
								mRecGravar.MC_Farm_Perc =line.MC_Farm_Perc;
								mRecGravar.MC_Farm_Valor =line.MC_Farm_Valor;
								mRecGravar.MC_Farm_Fee =line.MC_Farm_Fee;
								mRecGravar.MC_Farm_INF=line.MC_Farm_INF;

								mRecGravar.MC_PrecoBase=line.MC_PrecoBase;
								mRecGravar.MC_ValorMargem=line.MC_ValorMargem;
								mRecGravar.MC_Escalao=line.MC_Escalao;
								mRecGravar.MC_PVP=line.MC_PVP;
								mRecGravar.MC_PVPMax=line.MC_PVPMax;
								mRecGravar.MC_PVA=line.MC_PVA;
								mRecGravar.MC_IvaTaxaCompra=line.MC_IvaTaxaCompra;
								mRecGravar.MC_Port1041=line.MC_Port1041;

								break;
							}
						}
					}
				}
			}
		}

		// A null SAFT_SerialNumber throws here, so the product must have it set.
		if (mPro.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")){
			mRecGravar.SAFT_SerialNumber=txtSerialNumber.getText().toString();
		}
		// Runs after the typed value above, so a serial number read from the barcode replaces the
		// typed one when both apply.
		if (loSerialNumber.getVisibility()==View.VISIBLE) {
			if (mPro.Medic == 1 && mPro.ControloMVO == 1) {
				if (mConteudoCodBarras != null) {

					mRecGravar.SAFT_SerialNumber = mConteudoCodBarras.getNumSerie();

				}
			}
		}
		// The UDI is taken only from a scanned barcode; a typed entry never sets it.
		if (mConteudoCodBarras!=null && mPro.DispositivoMedic==1){
			mRecGravar.UDI = mConteudoCodBarras.getUDI();
		}

		return lencontrou;
	}



}
