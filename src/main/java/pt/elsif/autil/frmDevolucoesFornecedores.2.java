package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;

/**
 * This screen enters product returns to suppliers. One page of the flipper holds the entry form
 * and the other lists the open MovTrocas lines. The product, supplier and client must all be
 * chosen, and the local tables loaded, before a line can be saved.
 */
public class frmDevolucoesFornecedores extends Activity {
	Context m_ctx;
    RegistoTabela_OL m_cliente;
    RegistoTabela_OL m_cliente_casa;
    RegistoTabela_OL m_fornecedor;
    Utilizador m_utilizador;

    ViewFlipper m_vflipper;
    EditText txtProduto;
    EditText txtObservacoes, txtNumDevolucao;
    EditText txtSerialNumber;
    LinearLayout lo_SerialNumber;
    RelativeLayout m_lo_Lote;
    EToggleButton chkLancaRapido;
    CheckBox chkLancaComoProCasa;
    Esel eselLote, eselLocalizacao, eselArmazem ;
    TextView tvDescricao;
    ImageButton butVerProduto, butPesqProd, butEliminar, butUltObs, butGravar,
            butMenos, butMais, butMedic, butLancamentos, butMovimentos, butPesqLote;
    Button butFornecedores, butIvaCompras, butPVP, butCliente, butClienteCasa;

    Valor evalQuantidade, evalPreco,  evalPVP;
    Valor evalD1, evalD2, evalD3;
    
    private boolean mShowAllColumns = false;
    private int mAplicaControloMVO = 0;
    private String m_tempdb3Name_1   = "AUtilOnlineTransf_vp.db";
	   
    ListViewManager lvwMovimentos;
    Boolean bigscr;
    
    MCPreco_RetVal mMedicMargens;
    MCPreco_RetVal mMedicMargens_Cli;
    MCPrecosMargens_MovPro mMedicMargens_MovPro;
    MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli;
    
    /**
     * This holds the margins and prices taken from the last movement for a product. encontrou is
     * true only when such a movement was found. Fields never filled stay at zero or empty and are
     * sent as such.
     */
    private class MCPrecosMargens_MovPro {
    	double curArm_Valor = 0, curArm_Perc = 0, curFarm_Valor = 0, curFarm_Perc = 0, curFarm_Fee = 0, curFarm_INF = 0, curPort1041 = 0, curValorMargem = 0, curPrecoBase = 0;
    	String strEscalao = "";
    	double curPVP = 0, curPVA = 0, curPVPMAX = 0;
    	double MC_Preco_cur = 0, Preco_Medic = 0;
    	double curPreco = 0, curDescontoPer1 = 0, curDescontoPer2 = 0, curDescontoPer3 = 0;
    	boolean encontrou = false;
    }
    
    CarregaLotes ceselLotes;
    String m_vendedor = "";
    
    private ZebraScanner mZebraScanner;
    private boolean mValidadandoPro;
    ArrayList<String> mCodigosTeste;
    
    private String m_dbname_listview_movtrocas = "";
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
    private ConteudoCodBarras mConteudoCodBarras = null;
    int esel_item_layout = 0;
    Produto_OL m_produto = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      MainMod.DB_Online_Transf_1 = "AUtilOnlineTransf_mt.db";
	      m_ctx = this;
	      Bundle extras = getIntent().getExtras();  
	      // The launching intent must carry extras with "Utilizador" and "Vendedor".
	      this.m_utilizador = (Utilizador)extras.getSerializable("Utilizador");
	      this.m_vendedor   = extras.getString("Vendedor");
	      this.setTitle("Devolução de Produtos a Fornecedores");
	      
	      this.bigscr = Funcoes.IsBigDisplay(this);
	      
	      mMedicMargens = new MCPreco_RetVal();
	      mMedicMargens_Cli = new MCPreco_RetVal();
	      mMedicMargens_MovPro = new MCPrecosMargens_MovPro();
	      mMedicMargens_MovPro_Cli = new MCPrecosMargens_MovPro();
	      
	      // On small screens the selectors use a custom item layout. On big screens 0 is passed,
	      // and CarregaEsel receives that value.
	      if (this.bigscr)
	      { 
	    	 this.esel_item_layout = 0;
	         setContentView(R.layout.frmdevolucoes_fornecedores_tab);
	      } 
	      else
	      { 
	    	 this.esel_item_layout = R.layout.eselcustomitem_15;
	    	 setContentView(R.layout.frmdevolucoes_fornecedores); 
	      }
	      
	      mCodigosTeste = new ArrayList<String>();
	      
	      m_lo_Lote = (RelativeLayout) findViewById(R.id.relLote);
	         
	      m_vflipper = (ViewFlipper)findViewById(R.id.frmdevolucoes_fornecedores_VF);
	      m_vflipper.setOutAnimation(m_ctx, android.R.anim.fade_out);
	      m_vflipper.setInAnimation(m_ctx, android.R.anim.fade_in);
	      
	      lvwMovimentos = (ListViewManager)findViewById(R.id.frmdevolucoes_fornecedores_mov_lvwMovimentos);
	      
	      lvwMovimentos._setCabHeight(60);
	      
	      // NumRegisto has width 0, so it is hidden. It is still the record id and the sort key
	      // set below.
	      ListViewColumn lv_numregisto    = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
	      lvwMovimentos._addColumn(lv_numregisto);
	      
	      ListViewColumn lv_codigo        = new ListViewColumn("Codigo", "Produto", 155, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_codigo);
	      
	      ListViewColumn lv_descricao     = new ListViewColumn("Descricao", "Descrição", 350, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_descricao);
	      
	      ListViewColumn lv_qty           = new ListViewColumn("QuantNormal", "Qty.", 100, 1, 2, "", MainMod.Config_CasaDecQuant);
	      lvwMovimentos._addColumn(lv_qty);
	      
	      ListViewColumn lv_preco         = new ListViewColumn("Preco", "Preço", 100, 1, 2, "", MainMod.Config_CasaDecPreco);
	      lvwMovimentos._addColumn(lv_preco);
	      
	      ListViewColumn lv_iva           = new ListViewColumn("IvaTaxa", "Iva %", 60, 1, 2, "", 2); 	
	      lvwMovimentos._addColumn(lv_iva);
	      
	      ListViewColumn lv_desc1         = new ListViewColumn("DescontoPer1", "Desc.1", 60, 1, 2, "", 2);
	      lvwMovimentos._addColumn(lv_desc1);
	      
	      ListViewColumn lv_desc2         = new ListViewColumn("DescontoPer2", "Desc.2", 60, 1, 2, "", 2);
	      lvwMovimentos._addColumn(lv_desc2);
	      
	      ListViewColumn lv_desc3         = new ListViewColumn("DescontoPer3", "Desc.3", 60, 1, 2, "", 2);
	      lvwMovimentos._addColumn(lv_desc3);

	      ListViewColumn lv_ivatabela     = new ListViewColumn("IvaTabela", "Iva.Tab.", 60, 0, 0, "", 0);
	      lv_ivatabela.paddingLeft = 10;
	      lvwMovimentos._addColumn(lv_ivatabela);

	      ListViewColumn lv_vdesc         = new ListViewColumn("TotalDesconto", "V.Desc.", 120, 1, 2, "", 2);
	      lvwMovimentos._addColumn(lv_vdesc);

	      ListViewColumn lv_vIva          = new ListViewColumn("ValorIva", "V.Iva.", 120, 1, 2, "", 2);
	      lvwMovimentos._addColumn(lv_vIva);
	      
	      ListViewColumn lv_vlinha        = new ListViewColumn("ValorLinha", "V.Linha", 120, 1, 2, "", 2);
	      lvwMovimentos._addColumn(lv_vlinha);
	      
	      ListViewColumn lv_unidade       = new ListViewColumn("Unidade", "Unid.", 60, 0, 0, "", 0);
	      lv_unidade.paddingLeft = 10;
	      lvwMovimentos._addColumn(lv_unidade); 
	 
	      ListViewColumn lv_obs           = new ListViewColumn("ObsLinha", "Obs. Linha", 200, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_obs);
	      
	      ListViewColumn lv_lote          = new ListViewColumn("Lote", "Lote", 100, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_lote);
	      
	      ListViewColumn lv_datafabrico    = new ListViewColumn("DataFabrico", "Dt.Fab.", 100, 0, 1, "", 0);
	      lvwMovimentos._addColumn(lv_datafabrico);
	      
	      ListViewColumn lv_datavalidade    = new ListViewColumn("DataValidade", "Dt.Val.", 100, 0, 1, "", 0);
	      lvwMovimentos._addColumn(lv_datavalidade);
	      
	      ListViewColumn lv_fornece       = new ListViewColumn("Fornece", "Fornecedor", 120, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_fornece);
	      
	      ListViewColumn lv_terceiro      = new ListViewColumn("Terceiro", "Cliente", 120, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_terceiro);

	      ListViewColumn lv_afectastk     = new ListViewColumn("AfectaSTK", "Af.Stk.", 80, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_afectastk);

	      ListViewColumn lv_numdoccliente = new ListViewColumn("NumDocCliente_DEV", "NºDoc.Dev.Cli.", 250, 0, 0, "", 0);
	      lvwMovimentos._addColumn(lv_numdoccliente);      
	      
	      
	      // mShowAllColumns is false and is not changed in this class, so the margin columns are
	      // added only if it is set to true.
	      if (mShowAllColumns)
	      {
		      ListViewColumn lv_descp1_vendas = new ListViewColumn("DescP1_Vendas", "Desc.1 CL", 70, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_descp1_vendas);
		      
		      ListViewColumn lv_descp2_vendas = new ListViewColumn("DescP2_Vendas", "Desc.2 CL", 70, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_descp2_vendas);
		      
		      ListViewColumn lv_descp3_vendas = new ListViewColumn("DescP3_Vendas", "Desc.3 CL", 70, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_descp3_vendas);
		      
		      ListViewColumn lv_preco_vendas        = new ListViewColumn("PrecoVenda", "Pr.Venda", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_preco_vendas);
		      
		      ListViewColumn lv_PVP                 = new ListViewColumn("PrecoVendaCaixa", "PVP", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_PVP);
		      
		      ListViewColumn lv_FMC_Arm_Perc		= new ListViewColumn("FMC_Arm_Perc", "MC Arm. %", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Arm_Perc);
		      
		      ListViewColumn lv_FMC_Arm_Valor		= new ListViewColumn("FMC_Arm_Valor", "MC Arm. Val.",    120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Arm_Valor);
		      
		      ListViewColumn lv_FMC_Farm_Perc		= new ListViewColumn("FMC_Farm_Perc", "MC Farm. %",      120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Farm_Perc);
		      
		      ListViewColumn lv_FMC_Farm_Valor		= new ListViewColumn("FMC_Farm_Valor", "MC Farm.Val.",   120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Farm_Valor);
		      
		      ListViewColumn lv_FMC_Farm_Fee		= new ListViewColumn("FMC_Farm_Fee", "MC Farm.Fee",      120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Farm_Fee);
		      
		      ListViewColumn lv_FMC_Farm_INF		= new ListViewColumn("FMC_Farm_INF", "MC Farm.INF",      120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Farm_INF);
		      
		      ListViewColumn lv_FMC_Port1041		= new ListViewColumn("FMC_Port1041", "MC Portaria",      120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_Port1041);
		      
		      ListViewColumn lv_FMC_ValorMargem		= new ListViewColumn("FMC_ValorMargem", "MC Val. Mrg.",  120, 1, 2, "", MainMod.Config_CasaDecPreco);
		      lvwMovimentos._addColumn(lv_FMC_ValorMargem);
		      
		      ListViewColumn lv_FMC_PrecoBase		= new ListViewColumn("FMC_PrecoBase", "MC Prç Base",     120, 1, 2, "", MainMod.Config_CasaDecPreco);
		      lvwMovimentos._addColumn(lv_FMC_PrecoBase);
		      
		      ListViewColumn lv_FMC_Escalao			= new ListViewColumn("FMC_Escalao", "MC Escalão",   120, 0, 0, "", 0);
		      lv_FMC_Escalao.paddingLeft = 10;
		      lvwMovimentos._addColumn(lv_FMC_Escalao);
		      
		      ListViewColumn lv_FMC_PVP				= new ListViewColumn("FMC_PVP", "MC PVP",                120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_FMC_PVP);
		      
		      ListViewColumn lv_CMC_Arm_Perc		= new ListViewColumn("CMC_Arm_Perc", "(C)MC Arm. %",    120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Arm_Perc);
		      
		      ListViewColumn lv_CMC_Arm_Valor		= new ListViewColumn("CMC_Arm_Valor", "(C)MC Arm. Valor", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Arm_Valor);
		      
		      ListViewColumn lv_CMC_Farm_Perc		= new ListViewColumn("CMC_Farm_Perc", "(C)MC Farm. %",  120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Farm_Perc);
		      
		      ListViewColumn lv_CMC_Farm_Valor		= new ListViewColumn("CMC_Farm_Valor", "(C)MC Frm.Val.", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Farm_Valor);
		      
		      ListViewColumn lv_CMC_Farm_Fee		= new ListViewColumn("CMC_Farm_Fee", "(C)MC Farm. Fee", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Farm_Fee);
		      
		      ListViewColumn lv_CMC_Farm_INF		= new ListViewColumn("CMC_Farm_INF", "(C)MC Farm. INF", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Farm_INF);
		      
		      ListViewColumn lv_CMC_Port1041		= new ListViewColumn("CMC_Port1041", "(C)MC Portaria", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_Port1041);
		      
		      ListViewColumn lv_CMC_ValorMargem		= new ListViewColumn("CMC_ValorMargem", "(C)MC Val. Mrg.", 120, 1, 2, "", MainMod.Config_CasaDecPreco);
		      lvwMovimentos._addColumn(lv_CMC_ValorMargem);
		      
		      ListViewColumn lv_CMC_PrecoBase		= new ListViewColumn("CMC_PrecoBase", "(C)MC Preço Base", 120, 1, 2, "", MainMod.Config_CasaDecPreco);
		      lvwMovimentos._addColumn(lv_CMC_PrecoBase);
		      
		      ListViewColumn lv_CMC_Escalao			= new ListViewColumn("CMC_Escalao", "(C)MC Escalão", 120, 0, 0, "", 0);
		      lv_CMC_Escalao.paddingLeft = 10;
		      lvwMovimentos._addColumn(lv_CMC_Escalao);
		      
		      ListViewColumn lv_CMC_PVP				= new ListViewColumn("CMC_PVP", "(C)MC PVP", 120, 1, 2, "", 2);
		      lvwMovimentos._addColumn(lv_CMC_PVP);
	      }
	      
	      ListViewColumn lv_utilizador    	= new ListViewColumn("Utilizador", "Utilizador", 120, 0 , 0, "", 0);
	      lv_utilizador.paddingLeft = 10;
	      lvwMovimentos._addColumn(lv_utilizador);
	      
	      ListViewColumn lv_datasysreg    	= new ListViewColumn("DataSys", "Dt/Hr Registo", 120, 0 , 0, "", 0);
	      lvwMovimentos._addColumn(lv_datasysreg);
	 
	      lvwMovimentos._setPermanentSelector(true);
	      lvwMovimentos._setFieldForRecordID("NumRegisto");
	      lvwMovimentos._setSorted(false);
	      lvwMovimentos._setSortkey("NumRegisto");
	      lvwMovimentos._setCheckBoxes(false);
	      lvwMovimentos._setRowHeight(40);
	      // Each line's value is (Preco*QuantNormal)-TotalDesconto+ValorIva, computed in SQL
	      // rather than stored. For example, Preco 10.00, QuantNormal 3, TotalDesconto 2.00 and
	      // ValorIva 6.44 give 34.44. Only open lines (Fechado='N') are listed, newest first;
	      // sorting is off above, so this ORDER BY decides the row order.
	      lvwMovimentos._setSQLStatement("Select (Preco*QuantNormal)-TotalDesconto+ValorIva as ValorLinha, MovTrocas.* FROM MovTrocas WHERE Fechado='N' order by NumRegisto Desc");
	      
	      lvwMovimentos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

			@Override
			public void onLoadFinished(int recordcount) {
				// The newest row is selected after each load so that Eliminar always has a row to
				// act on.
				if (recordcount > 0)
				{
		    	  lvwMovimentos._setSelectedItemIndex(0);
				}
			}
	      });
	      
	      this.lo_SerialNumber = (LinearLayout)findViewById(R.id.loSerialNumber);
   	      txtSerialNumber = (EditText)findViewById(R.id.txtSerialNumber);
   	      
	      this.tvDescricao = (TextView)findViewById(R.id.frmdevolucoes_fornecedores_tvDescricaoProduto);
	      this.txtProduto = (EditText)findViewById(R.id.frmdevolucoes_fornecedores_txtProduto);
	      this.txtObservacoes = (EditText)findViewById(R.id.frmdevolucoes_fornecedores_txtObservacoes);
	      this.txtNumDevolucao = (EditText)findViewById(R.id.frmdevolucoes_fornecedores_txtNumDevolucao);
	      
	      butClienteCasa = (Button)findViewById(R.id.frmdevolucoes_fornecedores_butClienteCasa);
	      
	      butClienteCasa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	  // Consome os códigos de teste para simular o scanner
		    	  if (mCodigosTeste.size() > 0)
		    	  {
		    		  mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
		    		  mCodigosTeste.remove(0);	
		    	  }
		    	  else
		    	  {
			    	  if (m_cliente_casa != null)
			    	  {
			    		  // The product is cleared before the client changes, because the loaded
			    		  // prices depend on the client.
			    		  LimpaProduto();
			    		  m_cliente = m_cliente_casa;
				          butCliente.setTag(m_cliente_casa);
					      butCliente.setText(m_cliente_casa.Codigo + " - " + m_cliente_casa.Descricao);  
				          SaveTerceiroDB("C",m_cliente_casa);
				          setEnabled_Condicoes();	    		  
			    	  }
		    	  }
			}
    	  });
	      
		  butGravar = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butGravar);
	      butGravar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        String armazem             = eselArmazem.GetChave();
		        String localizacao         = eselLocalizacao.GetChave();
		        String codigo              = txtProduto.getText().toString();
		        // The quantity is converted through the product's MultiplosUnidade before any
		        // check. A product must therefore already be loaded into m_produto when Gravar is
		        // pressed.
		        double quantidade          = Funcoes.Produto_MultiplosUnidade(m_produto.MultiplosUnidade, evalQuantidade.getValor());
		        String lote                = eselLote.GetChave();
		        
				// Each discount must lie in 0..100. An out-of-range value is reset to 0 and the
				// save stops, so the user has to press Gravar again after the correction.
				if (evalD1.getValor() < 0)
				{
					evalD1.setValor(0);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Os descontos não podem ser negativos!", "Ok");
					return;
				}
				
				if (evalD1.getValor() > 100)
				{
					evalD1.setValor(0);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Os descontos não podem ser superiores a 100% !", "Ok");
					return;
				}
				
				if (evalD2.getValor() < 0)
				{
					evalD2.setValor(0);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Os descontos não podem ser negativos!", "Ok");
					return;
				}
				
				if (evalD2.getValor() > 100)
				{
					evalD2.setValor(0);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Os descontos não podem ser superiores a 100% !", "Ok");
					return;
				}
				
				
				if (evalD3.getValor() < 0)
				{
					evalD3.setValor(0);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Os descontos não podem ser negativos!", "Ok");
					return;
				}
				
				if (evalD3.getValor() > 100)
				{
					evalD3.setValor(0);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Os descontos não podem ser superiores a 100% !", "Ok");
					return;
				}
				
				
		        if (evalQuantidade.getValor() < 0)
		        {
		        	evalQuantidade.setValor(0);
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "A quantidade não pode ser negativa!", "Ok");
		        	return;
		        }
		        if (evalPreco.getValor() < 0)
		        {
		        	evalPreco.setValor(0);
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "O preço não pode ser negativo!", "Ok");
		        	return;
		        }
		        if (evalPVP.getValor() < 0)
		        {
		        	evalPVP.setValor(0);
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "O preço de venda não pode ser negativo!", "Ok");
		        	return;
		        }
				if (armazem.trim().length() == 0)
				{
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o armazém!", "Ok");
					return;
				}
				if (localizacao.trim().length() == 0)
				{
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a localização!", "Ok");
					return;
				}
			    if (codigo.trim().length() == 0) 
			    {
			    	new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o produto!", "Ok");
			    	return;
			    }
				
		        if (m_cliente == null)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o cliente!", "Ok");
		        	return;
		        }
		        if (m_fornecedor == null)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o fornecedor!", "Ok");
		        	return;
		        }
		        
		        // Zero is rejected here, on the converted quantity, while the earlier check on the
		        // raw field only rejects negatives.
		        if (quantidade <= 0)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok");
		        	return;
		        }
			    
			    // The chosen supplier must be the product's ForneceExterno. On a mismatch the
			    // whole product entry is cleared, not just the save cancelled.
			    if ((m_fornecedor != null) && (!m_fornecedor.Codigo.equals(m_produto.ForneceExterno)))
			    {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Este produto pertence a outro fornecedor\r\nNão pode movimentar!", "Ok");
		        	LimpaProduto();
		        	return;
		        }
			    
			    if (m_lo_Lote.getVisibility() == View.VISIBLE)
			    {
			    	if (lote.trim().length() == 0)
			    	{
			    		new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o lote!", "Ok");
			    		return;
			    	}
			    }
	    	    
		        String numSerieDigitado = txtSerialNumber.getText().toString().trim();
		        // A typed serial number wins. The serial read from the last barcode is used only
		        // when the field is empty.
		        final String m_numeroserie = (numSerieDigitado.trim().length() == 0 && mConteudoCodBarras != null)
		        		? mConteudoCodBarras.getNumSerie() : numSerieDigitado;
			    
		        // The IVA tag is dereferenced when the record is sent, so an IVA must have been
		        // chosen on butIvaCompras before saving.
		        final Iva ivaCompra = (Iva)butIvaCompras.getTag();
		        
		        // In quick mode the record must be backed by history. It needs history for
		        // product/supplier, and for any client other than the house client also history
		        // for product/client. The checks below read the flags left by this call.
		        if (chkLancaRapido.isChecked())
		        {
		            CheckMargensMovProduto_Syn(codigo, lote, m_fornecedor.Codigo, m_cliente.Codigo);
		            if (mMedicMargens_MovPro.encontrou == false)
		            {
		            	new Alert(m_ctx).ShowInfoAlert("Atenção", "Não existe histórico para este produto/fornecedor!\nPode optar por efetuar o lançamento em modo manual.", "Ok");
		            	return;
		            }
		            // The house-client comparison requires m_cliente_casa to be set, which happens
		            // once the tables have loaded.
		            if (m_cliente.Codigo.equals(m_cliente_casa.Codigo) == false)
		            {
		                if (mMedicMargens_MovPro_Cli.encontrou == false)
		                {
		                	new Alert(m_ctx).ShowInfoAlert("Atenção", "Não existe histórico para este produto/cliente!\nPode optar por efetuar o lançamento em modo manual.", "Ok");
		                	return;
		                }
		            }
		        }
		        
		        // The dialog is built on every save but shown only on the path for a client
		        // without client history. Its listener sends the record only when it closes with
		        // retval 1.
		        frmDevolucoesFornecedores_DescCli dlgDescCli = new frmDevolucoesFornecedores_DescCli(m_ctx);
				dlgDescCli.SetOnDialogClosedListener(new frmDevolucoesFornecedores_DescCli.DialogClosedListener() {
			        
					@Override
					public void DialogClosed(int retval, MCPreco_RetVal medicMargens, double PrecoMedicCompras, double Descp1, double Descp2, double Descp3) {
						 if (retval == 1)
			             {
							 ConteudoCodBarras m_CodigoBarras;
							 if (mConteudoCodBarras == null)
					   	     {
					   	    	m_CodigoBarras = new ConteudoCodBarras();
					   	     }
					   	     else
					   	     {
					   	    	m_CodigoBarras = mConteudoCodBarras;
					   	     }
					   	     
			                 final double PVP_ = evalPVP.getValor();
					   	     double Preco_Compras_sem_Iva;
					   	     double l_PrecoMedicCompras;
					   	     // For a medic product whose purchase price includes VAT, the VAT is
					   	     // taken out of the price from the dialog. For example, 12.30 with
					   	     // IvaTaxaCompra 23 gives 12.30/1.23 = 10.00 at two decimals. In every
					   	     // other case the dialog price is passed on unchanged, and the
					   	     // on-screen PVP takes its place as the medic price.
					   	     if ((m_produto.Medic == 1) && (m_produto.Medic_RetiraIvaCompras == 1))
					   	     {
					   	    	l_PrecoMedicCompras = PrecoMedicCompras;
					   	    	Preco_Compras_sem_Iva = Funcoes.Arredonda((PrecoMedicCompras/(1 + (m_produto.IvaTaxaCompra/100.0))), MainMod.Config_CasaDecPreco);
					   	     }
					   	     else
					   	     {
					   	    	Preco_Compras_sem_Iva = PrecoMedicCompras;
					   	    	l_PrecoMedicCompras = PVP_;
					   	     }
					   	     
					   	     // Supplier-side margins come from the last movement history when it
					   	     // was found. Otherwise they come from the values edited by hand
					   	     // through butMedic. In that case the two slots only history fills
					   	     // (PVPMAX and PVA) are sent as -1.0.
					   	     if (mMedicMargens_MovPro.encontrou == true)
							 {
								 new GetData_OL_DevolucoesFornecedor_VerificaMVO(
					                     m_cliente.Codigo, m_fornecedor.Codigo, codigo, armazem,
					                     localizacao, lote, "", "", quantidade,
					                     Funcoes.BoolToInt(chkLancaComoProCasa.isChecked()),
					                     Descp1, Descp2, Descp3, Preco_Compras_sem_Iva, l_PrecoMedicCompras,
					                     evalPreco.getValor(),
				                            evalD1.getValor(), evalD2.getValor(), evalD3.getValor(),
				                            ivaCompra.Codigo, txtObservacoes.getText().toString(), txtNumDevolucao.getText().toString(),
				                            
				                            mMedicMargens_MovPro.curArm_Valor,
				                            mMedicMargens_MovPro.curArm_Perc,
				                            mMedicMargens_MovPro.curFarm_Valor,
				                            mMedicMargens_MovPro.curFarm_Perc,
				                            mMedicMargens_MovPro.curFarm_Fee,
				                            mMedicMargens_MovPro.curFarm_INF,
				                            mMedicMargens_MovPro.curPort1041,
				                            mMedicMargens_MovPro.curValorMargem,
				                            mMedicMargens_MovPro.curPrecoBase,
				                            mMedicMargens_MovPro.strEscalao,
				                            mMedicMargens_MovPro.curPVP,
				                            mMedicMargens_MovPro.curPVPMAX,
				                            mMedicMargens_MovPro.curPVA,
				                            
				                            medicMargens.curArm_Valor,
				                            medicMargens.curArm_Perc,
				                            medicMargens.curFarm_Valor,
				                            medicMargens.curFarm_Perc,
				                            medicMargens.curFarm_Fee,
				                            medicMargens.curFarm_INF,
				                            medicMargens.curPort1041,
				                            medicMargens.curValorMargem,
				                            medicMargens.curPrecoBase,
				                            medicMargens.strEscalao,
				                            medicMargens.curPVP,
				                            -1.0,
				                            -1.0,
				                            m_CodigoBarras.getTipoCodigo(),
				                            m_CodigoBarras.getCodProduto(),
				                            m_numeroserie,
				                            m_CodigoBarras.getDataValidadeOriginal(),
				                            m_CodigoBarras.getNumeroNacional(),
				                            m_CodigoBarras.getUDI(),
				                            l_PrecoMedicCompras,
			                            Funcoes.BoolToInt(mMedicMargens_MovPro.encontrou),
			                            Funcoes.BoolToInt(mMedicMargens_MovPro_Cli.encontrou)).execute();
							 }
							 else
							 {
								 new GetData_OL_DevolucoesFornecedor_VerificaMVO(
					                     m_cliente.Codigo, m_fornecedor.Codigo, codigo, armazem,
					                     localizacao, lote, "", "", quantidade,
					                     Funcoes.BoolToInt(chkLancaComoProCasa.isChecked()),
							 			   Descp1, Descp2, Descp3, Preco_Compras_sem_Iva, l_PrecoMedicCompras,
							 			   evalPreco.getValor(),
				                            evalD1.getValor(), evalD2.getValor(), evalD3.getValor(),
				                            ivaCompra.Codigo, txtObservacoes.getText().toString(), txtNumDevolucao.getText().toString(),
				                            
				                            mMedicMargens.curArm_Valor,
				                            mMedicMargens.curArm_Perc,
				                            mMedicMargens.curFarm_Valor,
				                            mMedicMargens.curFarm_Perc,
				                            mMedicMargens.curFarm_Fee,
				                            mMedicMargens.curFarm_INF,
				                            mMedicMargens.curPort1041,
				                            mMedicMargens.curValorMargem,
				                            mMedicMargens.curPrecoBase,
				                            mMedicMargens.strEscalao,
				                            mMedicMargens.curPVP,
				                            -1.00,
				                            -1.00,
				                            
				                            medicMargens.curArm_Valor,
				                            medicMargens.curArm_Perc,
				                            medicMargens.curFarm_Valor,
				                            medicMargens.curFarm_Perc,
				                            medicMargens.curFarm_Fee,
				                            medicMargens.curFarm_INF,
				                            medicMargens.curPort1041,
				                            medicMargens.curValorMargem,
				                            medicMargens.curPrecoBase,
				                            medicMargens.strEscalao,
				                            medicMargens.curPVP,
				                            -1.00,
				                            -1.00,
				                            m_CodigoBarras.getTipoCodigo(),
				                            m_CodigoBarras.getCodProduto(),
				                            m_numeroserie,
				                            m_CodigoBarras.getDataValidadeOriginal(),
				                            m_CodigoBarras.getNumeroNacional(),
				                            m_CodigoBarras.getUDI(),
				                            l_PrecoMedicCompras,
			                            Funcoes.BoolToInt(mMedicMargens_MovPro.encontrou),
			                            Funcoes.BoolToInt(mMedicMargens_MovPro_Cli.encontrou)).execute();
							 }
			             }
					}
				});
				
		        // Se o cliente for de casa não abrir o dialogo e sim executar a query direta
				ConteudoCodBarras m_CodigoBarras;
				// When nothing was scanned, an empty ConteudoCodBarras supplies the barcode
				// fields, so the getters below always have an object to read.
				if (mConteudoCodBarras == null)
				{
					m_CodigoBarras = new ConteudoCodBarras();
				}
				else
				{
					m_CodigoBarras = mConteudoCodBarras;
				}
		        
		        // There are three ways to save. A client other than the house client with client
		        // history is sent straight away with that history. Such a client without history
		        // opens the discount dialog, which sends the record itself when confirmed. The
		        // house client is sent straight away with zeros in every client field.
		        if (m_cliente.Codigo.equals(m_cliente_casa.Codigo) == false)
		        {
		        	if (mMedicMargens_MovPro_Cli.encontrou == true)
		        	{
		        		double PVP_ = evalPVP.getValor();
		        		double Preco_ = mMedicMargens_MovPro_Cli.curPreco;
		                // The client's historic medic price replaces the PVP only when it is
		                // positive. The price is then recomputed from it without purchase VAT; for
		                // example, 24.60 with 23% gives 20.00. Otherwise the client's historic
		                // price is used as it is.
		                if ((m_produto.Medic_RetiraIvaCompras == 1) && (mMedicMargens_MovPro_Cli.Preco_Medic > 0))
		                {
		                    PVP_ = mMedicMargens_MovPro_Cli.Preco_Medic;
		                    Preco_ = Funcoes.Arredonda(PVP_ / (1 + m_produto.IvaTaxaCompra/100.0), MainMod.Config_CasaDecPreco);
		                }

		                if (mMedicMargens_MovPro.encontrou == true)
		                {
		                	new GetData_OL_DevolucoesFornecedor_VerificaMVO(
		                            m_cliente.Codigo, m_fornecedor.Codigo, codigo, armazem, localizacao, lote, "", "", quantidade,
		                            Funcoes.BoolToInt(chkLancaComoProCasa.isChecked()),
		                            mMedicMargens_MovPro_Cli.curDescontoPer1, mMedicMargens_MovPro_Cli.curDescontoPer2, mMedicMargens_MovPro_Cli.curDescontoPer3,
		                            Preco_, PVP_, evalPreco.getValor(),
		                            evalD1.getValor(), evalD2.getValor(), evalD3.getValor(),
		                            ivaCompra.Codigo, txtObservacoes.getText().toString(), txtNumDevolucao.getText().toString(),
		                            
		                            mMedicMargens_MovPro.curArm_Valor, mMedicMargens_MovPro.curArm_Perc, mMedicMargens_MovPro.curFarm_Valor, mMedicMargens_MovPro.curFarm_Perc, mMedicMargens_MovPro.curFarm_Fee, mMedicMargens_MovPro.curFarm_INF, mMedicMargens_MovPro.curPort1041,
		                            mMedicMargens_MovPro.curValorMargem, mMedicMargens_MovPro.curPrecoBase, mMedicMargens_MovPro.strEscalao, mMedicMargens_MovPro.curPVP, mMedicMargens_MovPro.curPVPMAX, mMedicMargens_MovPro.curPVA,

		                            mMedicMargens_MovPro_Cli.curArm_Valor, mMedicMargens_MovPro_Cli.curArm_Perc, mMedicMargens_MovPro_Cli.curFarm_Valor, mMedicMargens_MovPro_Cli.curFarm_Perc, mMedicMargens_MovPro_Cli.curFarm_Fee, mMedicMargens_MovPro_Cli.curFarm_INF, mMedicMargens_MovPro_Cli.curPort1041, 
		                            mMedicMargens_MovPro_Cli.curValorMargem, mMedicMargens_MovPro_Cli.curPrecoBase, mMedicMargens_MovPro_Cli.strEscalao, mMedicMargens_MovPro_Cli.curPVP, mMedicMargens_MovPro_Cli.curPVPMAX, mMedicMargens_MovPro_Cli.curPVA,
		                            m_CodigoBarras.getTipoCodigo(),
		                            m_CodigoBarras.getCodProduto(),
		                            m_numeroserie,
		                            m_CodigoBarras.getDataValidadeOriginal(),
		                            m_CodigoBarras.getNumeroNacional(),
		                            m_CodigoBarras.getUDI(),
		                            PVP_,		                            
		                            Funcoes.BoolToInt(mMedicMargens_MovPro.encontrou), Funcoes.BoolToInt(mMedicMargens_MovPro_Cli.encontrou)).execute();
		                }
		                else
		                {
		                	new GetData_OL_DevolucoesFornecedor_VerificaMVO(
		                		m_cliente.Codigo, m_fornecedor.Codigo, codigo, armazem,
		                		localizacao, lote, "", "", quantidade,
		                		Funcoes.BoolToInt(chkLancaComoProCasa.isChecked()),
		                		mMedicMargens_MovPro_Cli.curDescontoPer1, mMedicMargens_MovPro_Cli.curDescontoPer2, mMedicMargens_MovPro_Cli.curDescontoPer3,
		                		Preco_, PVP_, evalPreco.getValor(),
		                		evalD1.getValor(), evalD2.getValor(), evalD3.getValor(),
		                		ivaCompra.Codigo, txtObservacoes.getText().toString(), txtNumDevolucao.getText().toString(),
		                		
		                		mMedicMargens.curArm_Valor,
		                		mMedicMargens.curArm_Perc,
		                		mMedicMargens.curFarm_Valor,
		                		mMedicMargens.curFarm_Perc,
		                		mMedicMargens.curFarm_Fee,
		                		mMedicMargens.curFarm_INF,
		                		mMedicMargens.curPort1041,
		                		mMedicMargens.curValorMargem,
		                		mMedicMargens.curPrecoBase,
		                		mMedicMargens.strEscalao,
		                		mMedicMargens.curPVP,
		                		-1.00,
		                		-1.00,
		                		
		                		mMedicMargens_MovPro_Cli.curArm_Valor,
		                		mMedicMargens_MovPro_Cli.curArm_Perc,
		                		mMedicMargens_MovPro_Cli.curFarm_Valor,
		                		mMedicMargens_MovPro_Cli.curFarm_Perc,
		                		mMedicMargens_MovPro_Cli.curFarm_Fee,
		                		mMedicMargens_MovPro_Cli.curFarm_INF,
		                		mMedicMargens_MovPro_Cli.curPort1041,
		                		mMedicMargens_MovPro_Cli.curValorMargem,
		                		mMedicMargens_MovPro_Cli.curPrecoBase,
		                		mMedicMargens_MovPro_Cli.strEscalao,
		                		mMedicMargens_MovPro_Cli.curPVP,
		                		mMedicMargens_MovPro_Cli.curPVPMAX,
		                		mMedicMargens_MovPro_Cli.curPVA,
		                		m_CodigoBarras.getTipoCodigo(),
		                		m_CodigoBarras.getCodProduto(),
		                		m_numeroserie,
		                		m_CodigoBarras.getDataValidadeOriginal(),
		                		m_CodigoBarras.getNumeroNacional(),
		                		m_CodigoBarras.getUDI(),
		                		PVP_,                   
		                		Funcoes.BoolToInt(mMedicMargens_MovPro.encontrou), Funcoes.BoolToInt(mMedicMargens_MovPro_Cli.encontrou)).execute();
		                }
		            }
		            else
		            {
		            	dlgDescCli.ShowDialog(m_tempdb3Name_1, m_cliente_casa.Codigo, m_cliente.Codigo, m_produto, armazem, quantidade, lote, chkLancaRapido.isChecked());
		                dlgDescCli.Show1();
		            }
		        }
		        else
		        {
		            if (mMedicMargens_MovPro.encontrou == true)
		            {
		            	new GetData_OL_DevolucoesFornecedor_VerificaMVO(
		                        m_cliente.Codigo, m_fornecedor.Codigo, codigo, armazem,
		                        localizacao, lote, "", "", quantidade,
		                        Funcoes.BoolToInt(chkLancaComoProCasa.isChecked()),
		                        0.00, 0.00, 0.00, 0.00, 
		                        evalPVP.getValor(),
		                        evalPreco.getValor(),
		                        evalD1.getValor(), evalD2.getValor(), evalD3.getValor(),
		                        ivaCompra.Codigo, txtObservacoes.getText().toString(), txtNumDevolucao.getText().toString(),
		                        
		                        mMedicMargens_MovPro.curArm_Valor,
				                mMedicMargens_MovPro.curArm_Perc,
				                mMedicMargens_MovPro.curFarm_Valor,
				                mMedicMargens_MovPro.curFarm_Perc,
				                mMedicMargens_MovPro.curFarm_Fee,
				                mMedicMargens_MovPro.curFarm_INF,
				                mMedicMargens_MovPro.curPort1041,
				                mMedicMargens_MovPro.curValorMargem,
				                mMedicMargens_MovPro.curPrecoBase,
				                mMedicMargens_MovPro.strEscalao,
				                mMedicMargens_MovPro.curPVP,
				                mMedicMargens_MovPro.curPVPMAX,
				                mMedicMargens_MovPro.curPVA,
		                        
				                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "", 0.0, 0.0, 0.0,                              
		                        m_CodigoBarras.getTipoCodigo(),
		                        m_CodigoBarras.getCodProduto(),
		                        m_numeroserie,
		                        m_CodigoBarras.getDataValidadeOriginal(),
		                        m_CodigoBarras.getNumeroNacional(),
		                        m_CodigoBarras.getUDI(),
		                        evalPVP.getValor(),
		                        
		                        Funcoes.BoolToInt(mMedicMargens_MovPro.encontrou), Funcoes.BoolToInt(mMedicMargens_MovPro_Cli.encontrou)).execute();
		            }
		            else
		            {
		            	new GetData_OL_DevolucoesFornecedor_VerificaMVO(
		        			m_cliente.Codigo, m_fornecedor.Codigo, codigo, armazem,
		        			localizacao, lote, "", "", quantidade,
		        			Funcoes.BoolToInt(chkLancaComoProCasa.isChecked()),
		        			0.00, 0.00, 0.00, 0.00, 
		        			evalPVP.getValor(),
		        			evalPreco.getValor(),
		        			evalD1.getValor(), evalD2.getValor(), evalD3.getValor(),
		        			ivaCompra.Codigo, txtObservacoes.getText().toString(), txtNumDevolucao.getText().toString(),
		        			
				        	mMedicMargens.curArm_Valor,
					        mMedicMargens.curArm_Perc,
					        mMedicMargens.curFarm_Valor,
					        mMedicMargens.curFarm_Perc,
					        mMedicMargens.curFarm_Fee,
					        mMedicMargens.curFarm_INF,
					        mMedicMargens.curPort1041,
					        mMedicMargens.curValorMargem,
					        mMedicMargens.curPrecoBase,
					        mMedicMargens.strEscalao,
					        mMedicMargens.curPVP,
					        -1.0,
					        -1.0,
			        		                        
					        0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "", 0.0, 0.0, 0.0,  
					        
		        			m_CodigoBarras.getTipoCodigo(),
		        			m_CodigoBarras.getCodProduto(),
		        			m_numeroserie,
		        			m_CodigoBarras.getDataValidadeOriginal(),
		        			m_CodigoBarras.getNumeroNacional(),
		        			m_CodigoBarras.getUDI(),
		        			evalPVP.getValor(),
		        			Funcoes.BoolToInt(mMedicMargens_MovPro.encontrou), Funcoes.BoolToInt(mMedicMargens_MovPro_Cli.encontrou)).execute();	
		        			
		        }
		        }		        
			}
	      });
	      
	      butMovimentos = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butMovimentos);
	      butMovimentos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        m_vflipper.showNext();				
			}
	      });
	      
	      butEliminar = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butEliminar);
	      butEliminar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        if (lvwMovimentos._getRecordCount() > 0)
		        {
		           Alert m_alert = new Alert(m_ctx);
		           m_alert.setOnRetAlertListener(new Alert.RetAlertListener() {
	
						@SuppressWarnings("deprecation")
						@Override
						public void RetAlert(Context context, int retval, String titulo,
								String mensagem, String codigo) {
							if (retval == 1)
							{
								// The row to delete is the list's selected row, identified by the
								// hidden NumRegisto column.
								final int numreg = lvwMovimentos._getIntColumnValue("NumRegisto");
								
								
								// This reads the local copy named in m_dbname_listview_movtrocas.
								// That name is empty until the table import has finished
								// successfully.
								DB_Transf db = new DB_Transf(m_ctx,m_dbname_listview_movtrocas);
								db.open();
								Cursor cur;
								String docori = "", CLIdocori = "";
								String afectastk = "", CLIafectastk = "";
								cur = db.Database().rawQuery("Select * from MovTrocas Where NumRegisto=?", new String[]{String.valueOf(numreg)});
								if (cur != null)
								{
									if (cur.moveToFirst())
									{
										docori      = cur.getString(cur.getColumnIndex("Numero"));
										CLIdocori   = cur.getString(cur.getColumnIndex("CLI_Numero"));
										afectastk   = cur.getString(cur.getColumnIndex("AfectaSTK"));
										CLIafectastk= cur.getString(cur.getColumnIndex("CLI_AfectaStk"));
									}										
									cur.close();
								}
								db.close();
								 
								// A line that produced neither a supplier document nor a client
								// document is deleted with flag 0. If it moved stock ("E-" on the
								// supplier side or "S-" on the client side), the user chooses
								// whether the stock movement goes too: flag 1 for yes, 0 for no.
								if ((docori.trim().equals(""))&&(CLIdocori.trim().equals("")))
								{
									new GetData_OL_DevolucoesFornecedor_DelTrocas(numreg,0).execute();	   
								}
								else if ((afectastk.equals("E-")) || (CLIafectastk.equals("S-")))
								{
									Alert m_alert2 = new Alert(m_ctx);
									m_alert2.setOnRetAlertListener(new Alert.RetAlertListener() {
	
											@Override
											public void RetAlert(Context context, int retval,
													String titulo, String mensagem, String codigo) {
												if (retval == 1) new GetData_OL_DevolucoesFornecedor_DelTrocas(numreg,1).execute();
												else  new GetData_OL_DevolucoesFornecedor_DelTrocas(numreg,0).execute();
											}
									});
									m_alert2.Show2ButtonAlert("Eliminação", "Deseja eliminar o movimento gerado em Stocks?", "Sim", "Não");
											
								}
								else new GetData_OL_DevolucoesFornecedor_DelTrocas(numreg,0).execute();	
							}
						}
		           });
		           m_alert.Show2ButtonAlert("Eliminação", "Confirma a eliminação?", "Sim", "Não");
		        }
		        else new Alert(m_ctx).ShowInfoAlert("Atenção","Não tem registos para eliminar!", "OK");
			}
	      });
	      
	      butMedic = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butMedic);
	      butMedic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        // Margins found in the last document for this lot take precedence and cannot be
		        // edited by hand.
		        if (mMedicMargens_MovPro.encontrou == true)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção!", "Margens já calculadas a partir do último documento para este lote.", "OK");
		            return;
		        }

		        final frmMargemComercial_Edit_OL dlgMargemComercial = new frmMargemComercial_Edit_OL(m_ctx);
		        dlgMargemComercial.SetOnDialogClosedListener(new frmMargemComercial_Edit_OL.DialogClosedListener() {
					
					@Override
					public void DialogClosed(int retval, MCPreco_RetVal medicMargens) {
						// The edited margins replace the current ones only on confirm. Cancelling
						// keeps the previous values.
						if (retval == 1) mMedicMargens = medicMargens;
					}
				});
		        
		        if (m_fornecedor == null)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o fornecedor!", "OK");
		        }
		        else
		        {
		        	txtObservacoes.requestFocus();
			        final double PrecodCompra =  evalPreco.getValor();
			        // This needs m_cliente_casa and m_produto to be set. The current purchase
			        // price is read here, when the dialog opens.
			        dlgMargemComercial.ShowDialog(m_tempdb3Name_1, m_cliente_casa.Codigo, MainMod.GetUtilizadorFromLogin(m_ctx,MainMod.Utilizador), "F", m_fornecedor.Codigo, m_produto.Codigo, eselLote.GetChave() ,PrecodCompra,false, mMedicMargens);
		        }		        	
			}
	      });
	      
	      butPVP = (Button)findViewById(R.id.frmdevolucoes_fornecedores_butPVP);
	      butPVP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	String codigo = txtProduto.getText().toString();
		    	Iva iv = (Iva)butIvaCompras.getTag();
		    	String codIva = "";
		    	if (iv != null) codIva = iv.Codigo;
				// Without a chosen IVA the price is calculated with an empty IVA code.
				new GetData_OL_DevolucoesFornecedor_CalcularPreco(evalPVP.getValor()).execute(codigo, codIva);
			}
	      });
	      
	      butUltObs = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butUltObs);
	      butUltObs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		new EnviaLocalDB2SRV(m_ctx).execute(m_tempdb3Name_1);
	      		
	    	  	String codigo = txtProduto.getText().toString();
	    	  	String lote   = eselLote.GetChave();
	    	  	RegistoTabela_OL forn = (RegistoTabela_OL)butFornecedores.getTag();
	    	  	String cod_forn = "";
	    	  	// Without a chosen supplier the query is sent an empty supplier code.
	    	  	if (forn != null) cod_forn = forn.Codigo;
	    	  	
				new GetData_OL_DevolucoesFornecedor_UltObs().execute(codigo, cod_forn, lote);
			}
	      });
	      
	      butPesqProd = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butPesqProd);
	      butPesqProd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		Intent intent = frmPesquisa_OL.GetBaseIntent(m_ctx, "Produtos");
		        // Products, clients and suppliers all use the same request code, so the result
		        // itself must identify which search returned.
		        startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
			}
	      });
	      
	      butCliente = (Button)findViewById(R.id.frmdevolucoes_fornecedores_butCliente);
	      butCliente.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		Intent intent = frmPesquisa_OL.GetBaseIntent(m_ctx, "clientes");
		        startActivityForResult(intent, MainMod.FRMPESQUISA_OL);	
			}
	      });
	      
	      butFornecedores = (Button)findViewById(R.id.frmdevolucoes_fornecedores_butFornecedor);
	      // The supplier button starts disabled.
	      butFornecedores.setEnabled(false);
	      butFornecedores.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		Intent intent = frmPesquisa_OL.GetBaseIntent(m_ctx, "fornece");
		        startActivityForResult(intent, MainMod.FRMPESQUISA_OL);	
			}
	      });
	      
	      butIvaCompras = (Button)findViewById(R.id.frmdevolucoes_fornecedores_butIvaCompras);
	      butIvaCompras.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		PesqIvaCompras dlg = new PesqIvaCompras(m_ctx, MainMod.DB_Online_Transf);
	    		dlg.setOnSelecionouListener(new PesqIvaCompras.onSelecionouListener() {
					
					@Override
					public void onSelecionou(Iva iva) {
						butIvaCompras.setText(iva.Codigo + " - "  + iva.Descricao); 
						// Coloca no botão o nome do Iva que selecionou
						if (iva.Codigo.trim().length() == 0)
						{
							butIvaCompras.setText("Clique para selecionar o Iva Compras");
						}
						
						butIvaCompras.setTag(iva);
					}
				});
	    		dlg.show();
			}
	      });
	      
	      butVerProduto = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butVerProduto);
	      butVerProduto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	    	  	String armazem             = eselArmazem.GetChave();
	    	  	
	    	  	if (armazem.trim().length() == 0)
				{
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar armazém!", "Ok");
					return;	
				}
	    	  	if (m_cliente == null)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o cliente!", "Ok");
		        	return;
		        }
	    	  	
	    	  	String l_Produto;
	    	  	
	    	  	// A typed code is cleaned of special characters, and an empty result stops the
	    	  	// lookup. The code is padded to 15 characters when EMP_ZerarProduto is 1, and then
	    	  	// checked for a code cut. Each change is written back to the field.
	    	  	if (mConteudoCodBarras == null)
	    	  	{
			       	l_Produto = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString()); 
			        if (l_Produto.trim().length() == 0) return;
			        
			        if (MainMod.EMP_ZerarProduto == 1)
			        {
			           l_Produto = Funcoes.Zerar(l_Produto,15);
			           txtProduto.setText(l_Produto);	   
			        }
	
			        CortesCodigoProduto corteCodProduto = new CortesCodigoProduto();
			        // The cut check reads the field, so it sees the padded code written just
			        // above.
			        mCortesCodigoProduto = corteCodProduto.CheckCorte(txtProduto.getText().toString());
			        if (mCortesCodigoProduto.Cortou)
			        {
			           l_Produto = mCortesCodigoProduto.CodigoProduto;
			           txtProduto.setText(l_Produto);	   
			        }
	    	  	}
	    	  	else
	    	  	{
	    	  		// A scanned barcode takes precedence over whatever is in the text field.
	    	  		l_Produto = mConteudoCodBarras.getCodProduto();
	    	  	}
		        new GetData_OL_DevolucoesFornecedor_1().execute(l_Produto, armazem);
	    	  	
			}
	      });
	      	      	      
	      butPesqProd = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butPesqProd);
	      	      
	      butLancamentos = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butLancamentos);
	      butLancamentos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        m_vflipper.showPrevious();				
			}
	      });
	      
	      chkLancaComoProCasa    = (CheckBox)findViewById(R.id.frmdevolucoes_fornecedores_chkLancaComoProCasa);	      
	         
	      eselArmazem = (Esel)findViewById(R.id.frmdevolucoes_fornecedores_eselArmazem);
	      eselArmazem.setOnSelClickListener(new Esel.OnSelClickListener() {
			
				@Override
				public void onSelClick() {
					
					LimpaProduto();
				}
			});
	      
	      eselLocalizacao = (Esel)findViewById(R.id.frmdevolucoes_fornecedores_eselLocalizacao); 
	      
	      chkLancaRapido = (EToggleButton)findViewById(R.id.frmdevolucoes_fornecedores_chkLancaScanner);
	      chkLancaRapido.setBigSize(false);
	      // The quick-launch state is persisted between sessions under "chkLancaRapido".
	      int val = Funcoes.GetSettings_Int(m_ctx, "chkLancaRapido");
	  	  chkLancaRapido.setChecked(val==1?true:false, true);
	  	  
	      evalQuantidade = (Valor)findViewById(R.id.frmdevolucoes_fornecedores_evalQuantidade);
	      evalQuantidade.setNumDec(MainMod.Config_CasaDecQuant);
	      evalPreco      = (Valor)findViewById(R.id.frmdevolucoes_fornecedores_evalPreco);
	      evalPreco.setNumDec(MainMod.Config_CasaDecPreco);
	      evalPreco.setEditOnAlert(true);
	      evalPreco.setOnValorChangedListener(new Valor.onValorChangedListener() {
			
	    	  @Override
	    	  public void onValorChanged(View v) {
		    		// The recalculation is suppressed while a product is being validated. It runs
		    		// only for medic products once a supplier is chosen.
		    		if (!mValidadandoPro)
		  	        {
		  	        	if ((m_produto != null) && (m_produto.Medic == 1) && (m_fornecedor != null))
		  	        	{
		  	        		new SetMedicMC().execute();
		  	        	}
		  	        }
		    	}
	      	});
	      
	      evalPVP        = (Valor)findViewById(R.id.frmdevolucoes_fornecedores_evalPVP);
	      evalPVP.setNumDec(MainMod.Config_CasaDecPreco);
	      evalD1         = (Valor)findViewById(R.id.frmdevolucoes_fornecedores_evalDesc1);
	      evalPreco.setNumDec(MainMod.Config_CasaDecPreco);
	      evalD2         = (Valor)findViewById(R.id.frmdevolucoes_fornecedores_evalDesc2);
	      evalD3         = (Valor)findViewById(R.id.frmdevolucoes_fornecedores_evalDesc3);
      

	      eselLote = (Esel)findViewById(R.id.frmdevolucoes_fornecedores_eselLote);
	      eselLote.setOnSelClickListener(new Esel.OnSelClickListener() {
				
				@Override
				public void onSelClick() {
					// "ADICIONAR" is a pseudo-key that opens lot creation. The key is reset to
					// empty so the pseudo entry does not stay selected. A created lot is reloaded
					// and selected, and closing the dialog reopens the selector.
					if (eselLote.GetChave().equals("ADICIONAR"))
		        	{
		        		CriaRegistoTabelaLotes_OL dlg = new CriaRegistoTabelaLotes_OL(m_ctx,m_tempdb3Name_1, txtProduto.getText().toString(), "TabLotes", "Criação de Lote", 20, 30, false);
		        		dlg.ShowCria();
		        		dlg.setOnCriouLoteListener(new CriaRegistoTabelaLotes_OL.onCriouLoteListener() {
							
							@Override
							public void onCriouLote(String Codigo, String Descricao) {
								ceselLotes.Reload_e_Seleciona(Codigo, false);
							}
						});
		        		dlg.setOnFechouLoteListener(new CriaRegistoTabelaLotes_OL.onFechouLoteListener() {
							
							@Override
							public void onFechouLote() {
								eselLote.performClick();
							}
						});
		        		eselLote.SetChave("");
		        	}
		        	else
		        	{
		            	String codigo    = txtProduto.getText().toString();
		                String lote      = eselLote.GetChave();
		                if (lote.trim().length() > 0)
		                {
		                	// In manual mode, choosing a lot reloads that lot's margin history
		                	// straight away; in quick mode this happens at save. It needs both a
		                	// supplier and a client to be selected.
		                	if (chkLancaRapido.isChecked() == false)
		                    {
	                			CheckMargensMovProduto_Syn(codigo, lote, m_fornecedor.Codigo, m_cliente.Codigo);                			
		                    }        
		                }
		                else
		                {
		                	// With no lot chosen, the price fields are unlocked and reset to the
		                	// product's defaults.
		                	evalPreco.setEnabled(true);
		                	evalPreco.setEnabled_EditOnAlert(true);
		                    evalPVP.setEnabled(true);
		                    evalD1.setEnabled(true);
		                    evalD2.setEnabled(true);
		                	evalD3.setEnabled(true);
		                	butPVP.setEnabled(true);
		                    butIvaCompras.setEnabled(true);
		                    evalPreco.setValor(m_produto.Preco);
		                    evalPVP.setValor(m_produto.PVP);
		                    evalD1.setValor(m_produto.DescontoCompra1);
		                    evalD2.setValor(m_produto.DescontoCompra2);
		                    evalD3.setValor(m_produto.DescontoCompra3);
		                }   		            		
		        	}
				}
			});
	      
	      butMais = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butMais);
	      butMais.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                double qty = evalQuantidade.getValor() + 1;
            	evalQuantidade.setValor(qty);
			}
	      });
	      
	      butMenos = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butMenos);
	      butMenos.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					double qty = evalQuantidade.getValor();
	                // The quantity is lowered only from a positive value.
	                if (qty > 0)
	                    evalQuantidade.setValor(qty - 1);
	                else
	                	evalQuantidade.setValor(evalQuantidade.getValor());
				}
		      });
		      	      	      
		      // Everything that needs the local tables happens in this callback. On failure only
		      // an alert is shown; the list stays empty and the lot, warehouse and location
		      // selectors stay unloaded.
		      OL_GetTabelasLista getTabelas = new OL_GetTabelasLista(m_ctx, "frmdevolucoesfornecedores_1");
		      getTabelas.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
					
					@Override
					public void onFinished(boolean retval, String numtabelas) {
						if (!retval)
			        	{
		      			   new Alert(m_ctx).ShowInfoAlert("Falha ao importar os dados", numtabelas, "Ok");
			        	}
						else
						{
							m_dbname_listview_movtrocas = MainMod.DB_Online_Transf;
							lvwMovimentos._setDbName(MainMod.DB_Online_Transf);
							lvwMovimentos._Load();	
								
							// The "Armazém" pre-item has an empty key. Leaving it selected is what
							// the empty-warehouse checks catch.
							CarregaEsel ce = new CarregaEsel(m_ctx, eselArmazem,"select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' Order by ProdutosInventario.Armazem ","Codigo", "Descricao", "[]", "eselArmazens", esel_item_layout);
						      
				        	ce.AddPreItems("", "Armazém", "");
				        	ce.Carrega();
				        	ce.setOnFinishedListener(new CarregaEsel.onFinishedListener() {
								
								@Override
								public void onFinished() {
									if (MainMod.Conf_ArmazemDef.trim().length() > 0)
							    	{
							           eselArmazem.SetChave(MainMod.Conf_ArmazemDef);
							    	}			
								}
							});
				        	
				        	// loc
				        	CarregaEsel Loc = new CarregaEsel(m_ctx, eselLocalizacao, "Select * from Localizacao ", "Codigo", "Descricao", "[]", "eselLocalizacao", esel_item_layout);
				        	Loc.setIsTransf(true);
				        	Loc.AddPreItems("","Localização","");
				        	Loc.setOnFinishedListener(new CarregaEsel.onFinishedListener() {
								
								@Override
								public void onFinished() {
									if (MainMod.Conf_LocalizacaoDef.length() > 0)
							    	{
							           eselLocalizacao.SetChave(MainMod.Conf_LocalizacaoDef);
							    	}
								}
							});
				        	Loc.Carrega();	
				        	
				        	// A blank house client is set first. It is then replaced by the first
				        	// row returned from Clientes, which this screen treats as the house
				        	// client.
				        	m_cliente_casa = new RegistoTabela_OL();			        	
				        	
				    		if (m_cliente_casa != null)
				            {     
				                butCliente.setTag(m_cliente_casa);
					      	    butCliente.setText(m_cliente_casa.Codigo + " - " + m_cliente_casa.Descricao);  	           
					            m_cliente = m_cliente_casa;     
				            }
				    		
				            // Validar se é para aplicar o controlo de Margens Médio de Venda
				            try
				            {
				          	    DB_Transf db= new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
				          	    db.open();
				          	    Cursor cur;
				          	    cur = db.Database().rawQuery("Select Codigo , Descricao , Grupo, Familia , SubFamilia from Clientes ", null);
				          	    if (cur != null)
				          	    {
				          		   if (cur.moveToFirst())
				          		   {
				          			   m_cliente_casa = new RegistoTabela_OL();
				          			   m_cliente_casa.Codigo      = cur.getString(cur.getColumnIndex("Codigo"));
				          			   m_cliente_casa.Descricao   = cur.getString(cur.getColumnIndex("Descricao"));
				          			   m_cliente_casa.Grupo       = cur.getString(cur.getColumnIndex("Grupo"));
				          			   m_cliente_casa.Familia     = cur.getString(cur.getColumnIndex("Familia"));
				                       m_cliente_casa.Subfamilia  = cur.getString(cur.getColumnIndex("SubFamilia"));
				          		   }
				          		   cur.close();
				          	    }
				          	    cur = db.Database().rawQuery("Select AplicaControloMVO from ParamGeral ", null);
				          	    if (cur != null)
				          	    {
				          		   if (cur.moveToFirst())
				          		   {
				          			   mAplicaControloMVO      = cur.getInt(cur.getColumnIndex("AplicaControloMVO"));
				                   }
				          		   cur.close();
				          	    }
				          	   
				                // When ParamGeral.AplicaControloMVO is 1, launching as a house
				                // product is forced on and locked.
				                if (mAplicaControloMVO == 1)
				                {
				                  chkLancaComoProCasa.setEnabled(false);
				                  chkLancaComoProCasa.setChecked(true);
				                }
				          	    db.close();
				          	    
				          	    if (m_cliente_casa != null)
					            {     
					                butCliente.setTag(m_cliente_casa);
						      	    butCliente.setText(m_cliente_casa.Codigo + " - " + m_cliente_casa.Descricao);  	           
						            m_cliente = m_cliente_casa;     
					            }
				            }
				            catch(Exception ex)
				            {
				        	   Log.e("Attach", ex.getMessage(), ex);
				            }
				            
				            // This runs even if reading the house client or ParamGeral failed, so
				            // the controls are always brought into a consistent state.
				            setEnabled_Condicoes();
						}						
					}
					
		      });   
		      getTabelas.doWork();
				      	      
		      // Touching the product field starts a new entry. Returning false lets the touch
		      // still reach the field.
		      txtProduto.setOnTouchListener(new View.OnTouchListener() {
			        
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Começar tudo do zero
						LimpaProduto();					
						return false;
					}
			  });
		      
		      txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					  txtProduto.setText(v.getText());
					  // Pressing the keyboard action looks the product up as if butVerProduto had
					  // been pressed.
					  butVerProduto.performClick();
			          txtProduto.requestFocus();	
					  return false;
					}
			  });
		      txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
				
					@Override
					public boolean onLongClick(View v) {
						// A long press opens the camera scanner only when the field is empty.
						if (txtProduto.getText().toString().trim().length() == 0)
			        	{
							Intent intent = frmScanner.GetBaseIntent(m_ctx, "Scan");
					        startActivityForResult(intent, MainMod.FRMSCANNER);
			        	}
						
						return false;
					}
			});
		      
		      chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
				
					@Override
					public void onClicou() {
						// In quick mode Gravar is disabled, and it is re-enabled when quick mode
						// is turned off.
						Funcoes.SaveSetting_Int(m_ctx, "chkLancaRapido", chkLancaRapido.isChecked()?1:0);
						if (chkLancaRapido.isChecked())
			        	{
			        	   butGravar.setEnabled(false);
			        	}
			        	else
			        	{
			        	   butGravar.setEnabled(true);
			        	}
						txtProduto.requestFocus();							
					}
			  });
		      
		      mZebraScanner = new ZebraScanner(this);
		      mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
		      
		  		@Override
		  		public void ScanReceived(String dadosDecoded, ArrayList<byte[]> rawData) {
		  			// Scans arriving while a product is being validated are dropped.
		  			if (mValidadandoPro) return;
		  			
		  			ConteudoCodBarras l_DadosBarras;
		  			
		  			// The raw barcode bytes are preferred over the decoded text when the scanner
		  			// supplies them.
		  			if (rawData != null)
		  			{
		  				l_DadosBarras = new ConteudoCodBarras(rawData);
		  			}
		  			else
		  			{
		  				l_DadosBarras = new ConteudoCodBarras(dadosDecoded);
		  			}

					// A scan with no product code clears the stored barcode content. A later save
					// then cannot reuse the serial or dates from an earlier scan.
					if (l_DadosBarras.getCodProduto().trim().length() != 0) 
	   	    	    {	    	    		
	   	    	    	mConteudoCodBarras = l_DadosBarras;
	   	    	    	
	   	    	    	// A scanned item counts as one unit when no quantity has been entered.
	   	    	    	if (evalQuantidade.getValor() == 0)
					   	{
	   	    	    		evalQuantidade.setValor(1);
					   	}
	   	    	    	
	   	    	    	butVerProduto.performClick();
	   	    	    		            	  	
	   	    	    }
					else
					{
						mConteudoCodBarras = null;
					}
		  		}  	  
		      });

		      mZebraScanner.RegisterReceiver();
		      
		      
		      butPesqLote = (ImageButton)findViewById(R.id.butPesqLote);
		      butPesqLote.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) {
						Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(m_ctx, "Tabela de Lotes", "TabLotes" , txtProduto.getText().toString());
						dlg.setDBName(m_tempdb3Name_1);
						dlg.setTodosOsLotes(true);
						// The lot search needs m_produto to be loaded for its date-control
						// setting.
						dlg.setControlaDataValidade_Fabrico(m_produto.ControlaDataValidade_Fabrico);
			            dlg.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
							
							@Override
							public void OnPesqTabelas(Boolean retval, String Codigo) {
			            		   eselLote.SetChave(Codigo);
							}
						});
			            dlg.show();
					}
			  });
	      
		      super.onCreate(savedInstanceState);
	   }

}
