/*
 * Records product returns to suppliers, one line at a time, through a remote SOAP service. A
 * product code, typed, searched or scanned, is sent with the client and warehouse, and the answer
 * is a SQLite file written over the local m_tempdb3Name_1 database, from which LoadDadosProduto
 * fills the form. Gravar validates the form and takes prices and margins from stored history, from
 * a client-price dialog or from calculated values. It then runs the MVO check task, which leads to
 * the save task, and the save returns another database file that refreshes the list of open lines.
 * The tasks share mValidadandoPro, lastErrorMsg, the margin holders and mConteudoCodBarras.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDouble;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmDevolucoesFornecedores extends Activity {

    /**
     * Holds what one MovProduto history row gives for a product. The three discounts, the price
     * and Preco_Medic are always filled; the margin figures only when the product's margin flags
     * ask for them. A new instance has every number at zero, an empty escalão and encontrou false,
     * so the form forgets earlier history by replacing the instance, as LimpaProduto and
     * CheckMargensMovProduto_Syn do.
     */
    private class MCPrecosMargens_MovPro
    {
    	double curArm_Valor= 0;
    	double curArm_Perc= 0;
    	double curFarm_Valor= 0;
    	double curFarm_Perc= 0;
    	double curFarm_Fee= 0;
    	double curFarm_INF= 0;
    	double curPort1041= 0;
    	double curValorMargem= 0;
    	double curPrecoBase= 0;
    	String  strEscalao= "";
    	
    	double curPVP= 0;
    	double curPVA= 0;
    	double curPVPMAX= 0;
    	double MC_Preco_cur= 0;
    	double Preco_Medic= 0;
    	double curPreco= 0;
    	
    	// Descontos Normais
    	double curDescontoPer1= 0;
    	double curDescontoPer2= 0;
    	double curDescontoPer3= 0;
    	
    	/**
    	 * True only when the history query returned a row. Gravar uses it to choose between these
    	 * stored values and freshly calculated margins, and quick mode refuses to save while it is
    	 * false. Its value also goes to the server as the MC_Hist_For or MC_Hist_Cli flag,
    	 * converted to 1 or 0 by BoolToInt.
    	 */
    	boolean encontrou= false;
    }
	
    
    
	/**
	 * Shows the open return lines of the MovTrocas table from whichever local database
	 * m_dbname_listview_movtrocas names. The NumRegisto of the selected row is what butEliminar
	 * deletes.
	 */
	ListViewManager lvwMovimentos;
	/**
	 * Raw quantity as typed or changed by butMais and butMenos. The scanner sets it to 1 when it
	 * is 0, quick mode clears it in LimpaProduto, and Gravar converts it with the product's
	 * MultiplosUnidade before sending.
	 */
	Valor evalQuantidade;
	Valor evalPVP;
	Valor evalD1;
	Valor evalD2;
	Valor evalD3;	
	/**
	 * Purchase price field. Each change made while no lookup or save runs starts a margin
	 * recalculation for medicine products; a product load, a history match or the price service
	 * can also fill it.
	 */
	Valor evalPreco;	
	/**
	 * Lot selector. Its key "ADICIONAR" opens lot creation, an empty key means no lot chosen, and
	 * any other key is a TabLotes code that is sent on save.
	 */
	Esel eselLote;
	TextView tvDescricao;
	Esel eselArmazem;
	Esel eselLocalizacao;
	/**
	 * Made visible only for products whose Lote field is "1". Gravar demands a lot only while this
	 * row is visible, so a hidden row lets a line be saved with an empty lot.
	 */
	RelativeLayout m_lo_Lote;
	EditText txtProduto;

	EditText txtNumDevolucao;
	EditText txtObservacoes;

	LinearLayout lo_SerialNumber;
	EditText txtSerialNumber;

	/**
	 * Loader for the current product's lot list. It is replaced each time a product with lots is
	 * loaded, and the lot-creation dialog uses it to reload the list and select the new code.
	 */
	CarregaLotes ceselLotes;
	/**
	 * Codes that butClienteCasa hands to the scanner, one per click, instead of selecting the
	 * house client; as long as the list holds codes, that button only feeds the scanner.
	 */
	ArrayList<String> mCodigosTeste;

	// Margens e preços
	MCPreco_RetVal mMedicMargens;
	MCPreco_RetVal mMedicMargens_Cli;
	/**
	 * Counter that tags each SetMedicMC run. butMedic also increments it when margins are
	 * confirmed, so any calculation started earlier finds a different value when it ends and drops
	 * its result.
	 */
	private int mRecalcSeq = 0;
	/**
	 * Supplier-side history found by CheckMargensMovProduto_Syn. When its encontrou is true its
	 * values lock and fill the price fields, and Gravar sends them as the FMC set of margins.
	 */
	MCPrecosMargens_MovPro mMedicMargens_MovPro;
	/**
	 * Client-side history. For a client other than the house client, its discounts and price
	 * become the sale values and its margins the CMC set; quick mode demands it for such clients.
	 */
	MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli;

	/**
	 * True while a product is being looked up or a line is checked and saved. While it is set,
	 * scanner reads are ignored and price edits start no margin recalculation, because the form is
	 * being filled by code rather than typed. Each task clears it at its end or on its failure
	 * paths.
	 */
	private boolean mValidadandoPro;
	
	// ImageButtons
	ImageButton butMais;
	ImageButton butMenos;
	ImageButton butMedic;
	ImageButton butEliminar;
	ImageButton butPesqProd;
	ImageButton butPesqLote;
	ImageButton butUltObs;
	ImageButton butVerProduto;
	ImageButton butGravar;
	
	/**
	 * Quick mode toggle. Its state is stored in settings, Gravar then requires stored history, and
	 * a loaded product is saved without pressing Gravar (see LoadDadosProduto and
	 * CarregaEselLotes).
	 */
	EToggleButton chkLancaRapido;

	ImageButton butLancamentos;
	ImageButton butMovimentos;
	
	Button butCliente;
	Button butClienteCasa;
	Button butFornecedores;
	Button butPVP;
	Button butIvaCompras;
	/**
	 * Sent as the 1 or 0 LancaComoProCasa value. It is hidden while the client is the house client
	 * and locked checked when ParamGeral.AplicaControloMVO is 1.
	 */
	CheckBox chkLancaComoProCasa;
	
	// Ultimo cliente e fornecedor
	RegistoTabela_OL m_cliente= null;
	/**
	 * House client, read from the first Clientes row once the tables load; it is null until then.
	 * Comparing its Codigo with the current client decides whether the client-price dialog, the
	 * return number field and the house-product checkbox apply.
	 */
	RegistoTabela_OL m_cliente_casa= null;
	/**
	 * Supplier of the current line. LoadDadosProduto builds it from the product's ForneceExterno,
	 * and LimpaProduto clears it together with the product.
	 */
	RegistoTabela_OL m_fornecedor= null;

	/**
	 * Holds the entry page and the movement list; butMovimentos moves to the next page and
	 * butLancamentos back to the previous one, both with fade animations.
	 */
	ViewFlipper m_vflipper;
	/**
	 * Chooses the tablet layouts, the Esel item layout and the lot item layout.
	 */
	Boolean bigscr;
	
	Context m_ctx;
	Utilizador m_utilizador;

	/**
	 * When true, onCreate also adds the FMC and CMC margin columns to the list; it starts false
	 * and nothing in this class changes it.
	 */
	private boolean mShowAllColumns = false;

	/**
	 * Shared by every web-service task: each clears it when its background work starts and stores
	 * the server text or exception message on failure. Because the tasks share it, a message
	 * belongs to whichever task wrote last.
	 */
	private String lastErrorMsg = "";
	/**
	 * Set by the price task: true when the server answered with an "exi_" prefix, so the alert is
	 * titled as information instead of error.
	 */
	private boolean isWarn = false;


	/**
	 * Scanner wrapper; its reads arrive in the listener set at the end of onCreate, after
	 * RegisterReceiver.
	 */
	private ZebraScanner mZebraScanner;

	// Controlo MVO
	private int mAplicaControloMVO= 0;
	
	/**
	 * Local database holding Clientes, Fornece and MovProduto, also attached as db2 in
	 * Load_ClienteCasa.
     * Every DB_Transf in this form opens this same local database file.
	 */
	private String m_tempdb3Name_1= "AUtilOnlineTransf_vp.db";

    private String m_tempdb3Name_2= "AUtilOnlineTransf_mt.db";
    
    /**
     * Database file that the movement list and the delete path read. It is set to DB_Online_Transf
     * when the tables load and to DB_Online_Transf_1 after each save, because the save replaces
     * that file with the server's answer.
     */
    private String m_dbname_listview_movtrocas= "";
    
	// ESEL layout
	int esel_item_layout= 0;
	
	// Vendedor associado ao documento
	String m_vendedor= "";

	// Produto
	Produto_OL m_produto= null;
	
	// CortesCodigoProduto
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto= null;	
	/**
	 * Content of the last scanned barcode that carried a product code. While set it supplies the
	 * product code, lot, serial number and barcode fields sent on save; LimpaProduto and any read
	 * without a product code clear it.
	 */
	private ConteudoCodBarras mConteudoCodBarras= null;
	
	// CTabDescProQuant
	private ArrayList<CTabDescProQuant> mDescProQuant= new ArrayList<CTabDescProQuant>();

	private boolean mInibirLanca = false;

	// Intent base para abrir este ecrã com o utilizador e o vendedor
	public static Intent GetBaseIntent(Context context, Utilizador utilizador, String vendedor)
	{
		// Packs the two extras onCreate needs; onCreate reads Utilizador and Vendedor back by
		// these keys, so an intent built any other way must carry both.
		Intent intent = new Intent(context, frmDevolucoesFornecedores.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("Utilizador", utilizador);
		bundle.putString("Vendedor", vendedor);
		intent.putExtras(bundle);
		return intent;
	}
    
	/**
	 * Builds the screen: list columns, button handlers, selectors and the scanner. Every part that
	 * reads the local tables (list, warehouses, locations, house client, MVO setting) waits for
	 * the table-load callback near the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      // Names the database file each save overwrites with the server's answer; after a save,
	      // the movement list and the RespostaMVO messages are read from this file.
	      MainMod.DB_Online_Transf_1 = "AUtilOnlineTransf_mt.db";
	      m_ctx = this;
	      // getExtras() returns null for an intent with no extras, so this screen must be started
	      // with the Utilizador and Vendedor extras, as GetBaseIntent builds them.
	      Bundle extras = getIntent().getExtras();  
	      this.m_utilizador = (Utilizador)extras.getSerializable("Utilizador");
	      this.m_vendedor   = extras.getString("Vendedor");
	      this.setTitle("Devolução de Produtos a Fornecedores");
	      
	      this.bigscr = Funcoes.IsBigDisplay(this);
	      
	      // The four margin holders start empty, so handlers that read them before any product is
	      // loaded find zeros and encontrou false rather than null.
	      mMedicMargens = new MCPreco_RetVal();
	      mMedicMargens_Cli = new MCPreco_RetVal();
	      mMedicMargens_MovPro = new MCPrecosMargens_MovPro();
	      mMedicMargens_MovPro_Cli = new MCPrecosMargens_MovPro();
	      
	      // Large displays get the tablet layout and Esel item layout 0; smaller ones get the
	      // compact layout and a custom item layout that every selector loaded below uses.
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
	      
	      // Each column key names a field of the MovTrocas query set below, or its computed
	      // ValorLinha; NumRegisto is also set as the record ID that the delete path reads from
	      // the selection.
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
	      
	      
	      // The margin columns are added only when mShowAllColumns is true; the list then carries
	      // the FMC and CMC fields of each line as well.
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
	      // Lists only open lines (Fechado='N'), newest NumRegisto first, with a computed line
	      // value: Preco 2.50, QuantNormal 4, TotalDesconto 1.00 and ValorIva 2.07 give
	      // 2.50*4-1.00+2.07 = 11.07. The database it runs on is chosen later by _setDbName.
	      lvwMovimentos._setSQLStatement("Select (Preco*QuantNormal)-TotalDesconto+ValorIva as ValorLinha, MovTrocas.* FROM MovTrocas WHERE Fechado='N' order by NumRegisto Desc");
	      
	      // Selecting the first row after each load keeps a current row for butEliminar, which
	      // reads NumRegisto from the selection; an empty load selects nothing.
	      lvwMovimentos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

			@Override
			public void onLoadFinished(int recordcount) {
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
	      
	      // Outside testing, this switches back to the house client. It clears the loaded product
	      // first, because product data is fetched per client, then stores the house client in the
	      // local Clientes table and updates the return-number and house-product controls.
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
			    	  // Does nothing until the table load in onCreate has set m_cliente_casa.
			    	  if (m_cliente_casa != null)
			    	  {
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
	      // Saves one return line. The checks run in order and the first failure shows an alert
	      // and stops. Then prices and margins are chosen by client type and by whether history
	      // was found, and the MVO check task starts, either directly or from the client-price
	      // dialog's callback.
	      butGravar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        String armazem             = eselArmazem.GetChave();
		        String localizacao         = eselLocalizacao.GetChave();
		        String codigo              = txtProduto.getText().toString();
		        // Reads m_produto before any check, so the handler expects a loaded product;
		        // LimpaProduto disables Gravar and a product load enables it again. The quantity
		        // used from here on is the one converted with the product's MultiplosUnidade, not
		        // the raw field.
		        double quantidade          = Funcoes.Produto_MultiplosUnidade(m_produto.MultiplosUnidade, evalQuantidade.getValor());
		        String lote                = eselLote.GetChave();
		        
				// Each discount must lie between 0 and 100. The first one out of range is reset to
				// 0 and the save stops, so a second discount of 120 becomes 0 and has to be typed
				// again before saving.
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
				
				
		        // Negative quantity, price and PVP are reset to 0 in the same way. A quantity of 0
		        // passes here and is caught after conversion further down.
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
				// An empty key means no warehouse or location is chosen; the pre-items added when
				// the tables load have empty keys.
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
		        
		        // Checks the converted quantity, so a typed value that converts to 0 or less is
		        // refused here even though it passed the raw check above.
		        if (quantidade <= 0)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok");
		        	return;
		        }
			    
			    // The product's ForneceExterno must match the supplier of the line. On a mismatch
			    // the whole product is cleared, supplier included, and the line has to be started
			    // again.
			    if ((m_fornecedor != null) && (!m_fornecedor.Codigo.equals(m_produto.ForneceExterno)))
			    {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Este produto pertence a outro fornecedor\r\nNão pode movimentar!", "Ok");
		        	LimpaProduto();
		        	return;
		        }
			    
			    // A lot is required only while the lot row is visible, which LoadDadosProduto
			    // arranges for products whose Lote field is "1".
			    if (m_lo_Lote.getVisibility() == View.VISIBLE)
			    {
			    	if (lote.trim().length() == 0)
			    	{
			    		new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o lote!", "Ok");
			    		return;
			    	}
			    }
	    	    
		        // A typed serial number wins. When the field is blank, the serial read from the
		        // scanned barcode is used, and with no scan the blank value is sent.
		        String numSerieDigitado = txtSerialNumber.getText().toString().trim();
		        final String m_numeroserie = (numSerieDigitado.trim().length() == 0 && mConteudoCodBarras != null)
		        		? mConteudoCodBarras.getNumSerie() : numSerieDigitado;
			    
		        // The IVA tag is set by a product load or by the IVA dialog, and its Codigo is
		        // sent as ivacompras. LimpaProduto clears the tag, and the handler expects a
		        // product load to have set it again.
		        final Iva ivaCompra = (Iva)butIvaCompras.getTag();
		        
		        // Quick mode repeats the history lookup here with the current lot, because the lot
		        // selector runs it only when quick mode is off. Without supplier history, or
		        // without client history for a client other than the house client, the save is
		        // refused and the user is pointed to manual mode.
		        if (chkLancaRapido.isChecked())
		        {
		            // The arguments are supplier first, then client; CheckMargensMovProduto_Syn
		            // matches the supplier against 'E+' rows and the client against 'S+' rows.
		            CheckMargensMovProduto_Syn(codigo, lote, m_fornecedor.Codigo, m_cliente.Codigo);
		            if (mMedicMargens_MovPro.encontrou == false)
		            {
		            	new Alert(m_ctx).ShowInfoAlert("Atenção", "Não existe histórico para este produto/fornecedor!\nPode optar por efetuar o lançamento em modo manual.", "Ok");
		            	return;
		            }
		            if (m_cliente.Codigo.equals(m_cliente_casa.Codigo) == false)
		            {
		                if (mMedicMargens_MovPro_Cli.encontrou == false)
		                {
		                	new Alert(m_ctx).ShowInfoAlert("Atenção", "Não existe histórico para este produto/cliente!\nPode optar por efetuar o lançamento em modo manual.", "Ok");
		                	return;
		                }
		            }
		        }
		        
		        // The dialog is built here but shown only for a client other than the house client
		        // who has no stored client history; its callback then finishes the save with the
		        // discounts and price the user confirmed.
		        frmDevolucoesFornecedores_DescCli dlgDescCli = new frmDevolucoesFornecedores_DescCli(m_ctx);
				dlgDescCli.SetOnDialogClosedListener(new frmDevolucoesFornecedores_DescCli.DialogClosedListener() {
			        
					@Override
					public void DialogClosed(int retval, MCPreco_RetVal medicMargens, double PrecoMedicCompras, double Descp1, double Descp2, double Descp3) {
						 // 1 means the user confirmed; any other value drops the line without a
						 // server call.
						 if (retval == 1)
			             {
							 ConteudoCodBarras m_CodigoBarras;
							 // Without a scan an empty ConteudoCodBarras is used, so the barcode
							 // getters below can be called on either path.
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
					   	     // For medicine products whose purchase price carries IVA, the
					   	     // dialog's price is gross and the net price is derived. With 12.30
					   	     // and IvaTaxaCompra 23 this gives 12.30/1.23 = 10.00, rounded to
					   	     // Config_CasaDecPreco places, and 12.30 is also sent as the PVP.
					   	     // Otherwise the dialog price is sent as it is and the PVP field
					   	     // supplies the PVP.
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
					   	     
					   	     // Supplier-side margins come from the stored history when it was
					   	     // found; otherwise from mMedicMargens, the last calculated margins,
					   	     // with -1 in the PVPMax and PVA slots. On both paths the client-side
					   	     // margins come from the dialog, with -1 in those two slots.
					   	     if (mMedicMargens_MovPro.encontrou == true)
							 {
								 // Order of the arguments: client, supplier, product, warehouse,
								 // location, lot and two empty dates, which the task fills from
								 // TabLotes when the lot is found. Then the converted quantity,
								 // house-product flag, three client discounts, curPrecoVenda,
								 // curPVP and curPrecoCompra, three purchase discounts, IVA code,
								 // notes and client return number. Last come thirteen supplier
								 // margin values, thirteen client margin values, six barcode
								 // fields, PrecoVendaCaixa and the two history flags.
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
								 // No supplier history: the supplier margins are the last ones
								 // calculated into mMedicMargens, which SetMedicMC refreshes on
								 // price edits and butMedic can replace.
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
				// Same barcode handling as in the dialog callback, for the paths that save without
				// the dialog.
				if (mConteudoCodBarras == null)
				{
					m_CodigoBarras = new ConteudoCodBarras();
				}
				else
				{
					m_CodigoBarras = mConteudoCodBarras;
				}
		        
		        // Three paths follow. A non-house client with stored client history saves at once
		        // with the history values; a non-house client without it goes through the
		        // client-price dialog; the house client saves at once with every client-side value
		        // at zero.
		        if (m_cliente.Codigo.equals(m_cliente_casa.Codigo) == false)
		        {
		        	if (mMedicMargens_MovPro_Cli.encontrou == true)
		        	{
		        		double PVP_ = evalPVP.getValor();
		        		// The client's stored price is the sale price. When purchase prices carry
		        		// IVA and Preco_Medic is positive, that value becomes the PVP and the net
		        		// price is derived from it, so 12.30 at 23% gives 10.00; otherwise the PVP
		        		// field is sent.
		        		double Preco_ = mMedicMargens_MovPro_Cli.curPreco;
		                if ((m_produto.Medic_RetiraIvaCompras == 1) && (mMedicMargens_MovPro_Cli.Preco_Medic > 0))
		                {
		                    PVP_ = mMedicMargens_MovPro_Cli.Preco_Medic;
		                    Preco_ = Funcoes.Arredonda(PVP_ / (1 + m_produto.IvaTaxaCompra/100.0), MainMod.Config_CasaDecPreco);
		                }

		                // When supplier history was found, all thirteen supplier margin values
		                // come from it; the else branch uses the calculated ones, with -1 in
		                // PVPMax and PVA. On this path the client margins always come from the
		                // client history.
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
		            	// ShowDialog receives the local database name, the house and current
		            	// client codes, the product, warehouse, converted quantity, lot and
		            	// quick-mode state, and Show1 is then called; the save goes on only in the
		            	// callback set above.
		            	dlgDescCli.ShowDialog(m_tempdb3Name_1, m_cliente_casa.Codigo, m_cliente.Codigo, m_produto, armazem, quantidade, lote, chkLancaRapido.isChecked());
		                dlgDescCli.Show1();
		            }
		        }
		        else
		        {
		            // House client: there is no client sale, so the three client discounts and the
		            // curPrecoVenda slot are 0. The PVP field fills both the curPVP and
		            // PrecoVendaCaixa slots, and the thirteen client margin values are zeros with
		            // an empty escalão.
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
		            	// Same as the branch above, but the supplier margins come from the
		            	// calculated mMedicMargens, with -1 in the PVPMax and PVA slots.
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
		        // Moves the flipper to its next page; butLancamentos moves back.
		        m_vflipper.showNext();				
			}
	      });
	      
	      butEliminar = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butEliminar);
	      butEliminar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        // Deletion works on the selected row and asks for confirmation first; with an
		        // empty list only a notice is shown and nothing is sent.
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
								// Declared final so the nested stock-question callback can still
								// use it after this callback returns.
								final int numreg = lvwMovimentos._getIntColumnValue("NumRegisto");
								
								
								// Reads the row from the same database file the list shows, to
								// learn whether supplier and client documents and stock movements
								// were generated for it.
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
								 
								// With neither a supplier document number nor a client document
								// number, only the return line exists, so it is deleted with stock
								// flag 0 and no further question.
								if ((docori.trim().equals(""))&&(CLIdocori.trim().equals("")))
								{
									new GetData_OL_DevolucoesFornecedor_DelTrocas(numreg,0).execute();	   
								}
								else if ((afectastk.equals("E-")) || (CLIafectastk.equals("S-")))
								{
									// When the supplier side moved stock with "E-" or the client
									// side with "S-", the user chooses whether the stock movement
									// goes too: Sim sends 1 and Não sends 0. Any other combination
									// deletes with 0.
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
		        // With supplier history found, the margins come from that history and stay fixed,
		        // so the editor is not opened.
		        if (mMedicMargens_MovPro.encontrou == true)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção!", "Margens já calculadas a partir do último documento para este lote.", "OK");
		            return;
		        }

		        final frmMargemComercial_Edit_OL dlgMargemComercial = new frmMargemComercial_Edit_OL(m_ctx);
		        dlgMargemComercial.SetOnDialogClosedListener(new frmMargemComercial_Edit_OL.DialogClosedListener() {
					
					@Override
					public void DialogClosed(int retval, MCPreco_RetVal medicMargens) {
						// Confirming increments mRecalcSeq before storing the margins, so a
						// SetMedicMC run that started earlier cannot overwrite them when it ends.
						if (retval == 1) { mRecalcSeq++; mMedicMargens = medicMargens; }
					}
				});
		        
		        // The editor needs a supplier; without one only a notice is shown and the editor
		        // stays closed.
		        if (m_fornecedor == null)
		        {
		        	new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o fornecedor!", "OK");
		        }
		        else
		        {
		        	txtObservacoes.requestFocus();
			        // The current purchase price and the existing mMedicMargens go to the editor.
			        // It also gets the house client code, the logged-in user, type "F" with the
			        // supplier code, the product code and the selected lot.
			        final double PrecodCompra =  evalPreco.getValor();
			        dlgMargemComercial.ShowDialog(m_tempdb3Name_1, m_cliente_casa.Codigo, MainMod.GetUtilizadorFromLogin(m_ctx,MainMod.Utilizador), "F", m_fornecedor.Codigo, m_produto.Codigo, eselLote.GetChave() ,PrecodCompra,false, mMedicMargens);
		        }		        	
			}
	      });
	      
	      butPVP = (Button)findViewById(R.id.frmdevolucoes_fornecedores_butPVP);
	      butPVP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	// Asks the service for a purchase price from the current PVP and IVA code, sending
		    	// an empty code when no IVA tag is set; a successful answer replaces the price
		    	// field.
		    	String codigo = txtProduto.getText().toString();
		    	Iva iv = (Iva)butIvaCompras.getTag();
		    	String codIva = "";
		    	if (iv != null) codIva = iv.Codigo;
				new GetData_OL_DevolucoesFornecedor_CalcularPreco(evalPVP.getValor()).execute(codigo, codIva);
			}
	      });
	      
	      butUltObs = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butUltObs);
	      butUltObs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		// The local database file is handed to EnviaLocalDB2SRV first, and the observation
	      		// lookup below is started right after it.
	      		new EnviaLocalDB2SRV(m_ctx).execute(m_tempdb3Name_1);
	      		
	    	  	String codigo = txtProduto.getText().toString();
	    	  	String lote   = eselLote.GetChave();
	    	  	// The supplier comes from the button tag, so with no supplier loaded an empty code
	    	  	// is sent.
	    	  	RegistoTabela_OL forn = (RegistoTabela_OL)butFornecedores.getTag();
	    	  	String cod_forn = "";
	    	  	if (forn != null) cod_forn = forn.Codigo;
	    	  	
				new GetData_OL_DevolucoesFornecedor_UltObs().execute(codigo, cod_forn, lote);
			}
	      });
	      
	      butPesqProd = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butPesqProd);
	      butPesqProd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	      		// Search results come back in onActivityResult, which tells products, clients and
	      		// suppliers apart by the returned TipoReg.
	      		Intent intent = frmPesquisa_OL.GetBaseIntent(m_ctx, "Produtos");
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
	      // Disabled because the supplier is taken from the loaded product's ForneceExterno;
	      // LoadDadosProduto keeps it disabled after each load.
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
	      		// Lists IVA codes from the DB_Online_Transf database. A choice with an empty code
	      		// shows the prompt text again, but the tag is still stored.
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
	    	  	// Starts a product lookup. It needs a warehouse and a client, because both are
	    	  	// sent to the service and the answer is built for them.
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
	    	  	
	    	  	// Without a scan, the typed code is cleaned of special characters, passed through
	    	  	// Funcoes.Zerar with 15 when EMP_ZerarProduto is 1, and replaced by CheckCorte's
	    	  	// CodigoProduto when Cortou is set; each change is written back to the field. A
	    	  	// scanned barcode supplies its own product code instead.
	    	  	if (mConteudoCodBarras == null)
	    	  	{
			       	l_Produto = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString()); 
			        // An empty code stops here, with no alert and no lookup.
			        if (l_Produto.trim().length() == 0) return;
			        
			        if (MainMod.EMP_ZerarProduto == 1)
			        {
			           l_Produto = Funcoes.Zerar(l_Produto,15);
			           txtProduto.setText(l_Produto);	   
			        }
	
			        // The check runs on the field's text, which already holds the result of the
			        // Zerar step above when that applied.
			        CortesCodigoProduto corteCodProduto = new CortesCodigoProduto();
			        mCortesCodigoProduto = corteCodProduto.CheckCorte(txtProduto.getText().toString());
			        if (mCortesCodigoProduto.Cortou)
			        {
			           l_Produto = mCortesCodigoProduto.CodigoProduto;
			           txtProduto.setText(l_Produto);	   
			        }
	    	  	}
	    	  	else
	    	  	{
	    	  		l_Produto = mConteudoCodBarras.getCodProduto();
	    	  	}
		        // The service answer replaces the local database file, and LoadDadosProduto then
		        // reads the product from it.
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
	      // Touching the warehouse selector discards the loaded product, whose data was fetched
	      // for a warehouse.
	      eselArmazem.setOnSelClickListener(new Esel.OnSelClickListener() {
			
				@Override
				public void onSelClick() {
					
					LimpaProduto();
				}
			});
	      
	      eselLocalizacao = (Esel)findViewById(R.id.frmdevolucoes_fornecedores_eselLocalizacao); 
	      
	      chkLancaRapido = (EToggleButton)findViewById(R.id.frmdevolucoes_fornecedores_chkLancaScanner);
	      chkLancaRapido.setBigSize(false);
	      // Quick mode survives restarts through the "chkLancaRapido" setting, which the click
	      // listener stores as 1 or 0.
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
		    		// Price edits recalculate medicine margins through SetMedicMC, but not while
		    		// mValidadandoPro is set, because the price is then being filled by a load or
		    		// a save rather than typed.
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
					// ADICIONAR is the key of the create-new-record entry that CarregaLotes puts
					// second in the list.
					if (eselLote.GetChave().equals("ADICIONAR"))
		        	{
		        		// Creates a lot for the typed product in TabLotes of the local database;
		        		// the listeners below react to creation and to closing.
		        		CriaRegistoTabelaLotes_OL dlg = new CriaRegistoTabelaLotes_OL(m_ctx,m_tempdb3Name_1, txtProduto.getText().toString(), "TabLotes", "Criação de Lote", 20, 30, false);
		        		dlg.ShowCria();
		        		dlg.setOnCriouLoteListener(new CriaRegistoTabelaLotes_OL.onCriouLoteListener() {
							
							@Override
							public void onCriouLote(String Codigo, String Descricao) {
								// Reloads the list and selects the new lot; false means no lot is
								// created from a barcode during that reload.
								ceselLotes.Reload_e_Seleciona(Codigo, false);
							}
						});
		        		dlg.setOnFechouLoteListener(new CriaRegistoTabelaLotes_OL.onFechouLoteListener() {
							
							@Override
							public void onFechouLote() {
								// Closing the creation dialog opens the lot selector again so the
								// user can pick a lot.
								eselLote.performClick();
							}
						});
		        		// Clears the ADICIONAR key at once so it never stays selected, since
		        		// Gravar would accept it as a non-empty lot.
		        		eselLote.SetChave("");
		        	}
		        	else
		        	{
		            	String codigo    = txtProduto.getText().toString();
		                String lote      = eselLote.GetChave();
		                // Choosing a real lot runs the history lookup for that lot in manual mode;
		                // quick mode leaves it to Gravar.
		                if (lote.trim().length() > 0)
		                {
		                	if (chkLancaRapido.isChecked() == false)
		                    {
	                			// Supplier first, then client, as in Gravar.
	                			CheckMargensMovProduto_Syn(codigo, lote, m_fornecedor.Codigo, m_cliente.Codigo);                			
		                    }        
		                }
		                else
		                {
		                	// Choosing the empty entry unlocks the price fields and restores the
		                	// product's own price, PVP and purchase discounts, undoing what a
		                	// lot's history may have filled in.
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
                // Adds one unit to the raw quantity; the MultiplosUnidade conversion happens only
                // at save.
                double qty = evalQuantidade.getValor() + 1;
            	evalQuantidade.setValor(qty);
			}
	      });
	      
	      butMenos = (ImageButton)findViewById(R.id.frmdevolucoes_fornecedores_butMenos);
	      butMenos.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Lowers the quantity by one while it is above 0; at 0 the value is left as it
					// is.
					double qty = evalQuantidade.getValor();
	                if (qty > 0)
	                    evalQuantidade.setValor(qty - 1);
	                else
	                	evalQuantidade.setValor(evalQuantidade.getValor());
				}
		      });
		      	      	      
		      // Runs the table load for this screen under the key "frmdevolucoesfornecedores_1".
		      // The list, selectors, house client and MVO setting are all set up only in its
		      // finish callback.
		      OL_GetTabelasLista getTabelas = new OL_GetTabelasLista(m_ctx, "frmdevolucoesfornecedores_1");
		      getTabelas.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
					
					@Override
					public void onFinished(boolean retval, String numtabelas) {
						// On failure the second argument carries the error text shown to the user,
						// and no selector or house client is set.
						if (!retval)
			        	{
		      			   new Alert(m_ctx).ShowInfoAlert("Falha ao importar os dados", numtabelas, "Ok");
			        	}
						else
						{
							// The movement list starts on DB_Online_Transf; after a save it moves
							// to DB_Online_Transf_1.
							m_dbname_listview_movtrocas = MainMod.DB_Online_Transf;
							lvwMovimentos._setDbName(MainMod.DB_Online_Transf);
							lvwMovimentos._Load();	
								
							// Lists each warehouse with inventory rows once, with its description
							// from the ProdutosInventarioTabelas rows of table Armazens. A
							// pre-item with an empty key comes first, so no warehouse is chosen
							// unless Conf_ArmazemDef is set.
							CarregaEsel ce = new CarregaEsel(m_ctx, eselArmazem,"select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' Order by ProdutosInventario.Armazem ","Codigo", "Descricao", "[]", "eselArmazens", esel_item_layout);
						      
				        	ce.AddPreItems("", "Armazém", "");
				        	ce.Carrega();
				        	ce.setOnFinishedListener(new CarregaEsel.onFinishedListener() {
								
								@Override
								public void onFinished() {
									// The default warehouse is applied in the finish callback,
									// after the list has loaded; the default location below works
									// the same way.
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
				        	
				        	// A blank record is set first and then replaced by the first Clientes
				        	// row below; if reading that row fails, the blank record stays as both
				        	// house client and current client.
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
				          	    // The query has no WHERE or ORDER BY, so whichever Clientes row
				          	    // comes first in DB_Online_Transf becomes the house client.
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
				          	    // ParamGeral is read the same way, first row only.
				          	    cur = db.Database().rawQuery("Select AplicaControloMVO from ParamGeral ", null);
				          	    if (cur != null)
				          	    {
				          		   if (cur.moveToFirst())
				          		   {
				          			   mAplicaControloMVO      = cur.getInt(cur.getColumnIndex("AplicaControloMVO"));
				                   }
				          		   cur.close();
				          	    }
				          	   
				                // AplicaControloMVO 1 sends every line with the house-product flag
				                // set, and the user cannot clear the checkbox.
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
				        	   // Any failure is only logged under the tag "Attach", and the screen
				        	   // goes on with whatever was read before it.
				        	   Log.e("Attach", ex.getMessage(), ex);
				            }
				            
				            // Shows or hides the return-number and house-product controls for the
				            // client just set; it needs both m_cliente and m_cliente_casa, which
				            // the code above sets.
				            setEnabled_Condicoes();
						}						
					}
					
		      });   
		      getTabelas.doWork();
				      	      
		      // Touching the product field starts a new line from scratch: product, supplier,
		      // prices, lot and scan are all cleared.
		      txtProduto.setOnTouchListener(new View.OnTouchListener() {
			        
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Começar tudo do zero
						LimpaProduto();					
						// Returning false leaves the touch to the field's normal handling, so the
						// keyboard and cursor still work.
						return false;
					}
			  });
		      
		      txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					  // Pressing the keyboard action runs the same lookup as butVerProduto, then
					  // focus returns to the field.
					  txtProduto.setText(v.getText());
					  butVerProduto.performClick();
			          txtProduto.requestFocus();	
					  return false;
					}
			  });
		      txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
				
					@Override
					public boolean onLongClick(View v) {
						// A long press on an empty field opens the frmScanner screen with request
						// code FRMSCANNER; with text in the field nothing happens.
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
						// is turned off and a product is loaded.
						Funcoes.SaveSetting_Int(m_ctx, "chkLancaRapido", chkLancaRapido.isChecked()?1:0);
						if (chkLancaRapido.isChecked())
			        	{
			        	   butGravar.setEnabled(false);
			        	}
			        	else
			        	{
			        	   butGravar.setEnabled(m_produto != null);
			        	}
						txtProduto.requestFocus();							
					}
			  });
		      
		      // Scanner reads arrive through this listener once RegisterReceiver has run below.
		      mZebraScanner = new ZebraScanner(this);
		      mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
		      
		  		@Override
		  		public void ScanReceived(String dadosDecoded, ArrayList<byte[]> rawData) {
		  			// Reads that arrive while a lookup or save runs are dropped, so a scan cannot
		  			// start a second lookup while the first is still filling the form.
		  			if (mValidadandoPro) return;
		  			
		  			ConteudoCodBarras l_DadosBarras;
		  			
		  			// Raw byte blocks are parsed when the scanner provides them; otherwise the
		  			// decoded text is parsed.
		  			if (rawData != null)
		  			{
		  				l_DadosBarras = new ConteudoCodBarras(rawData);
		  			}
		  			else
		  			{
		  				l_DadosBarras = new ConteudoCodBarras(dadosDecoded);
		  			}

					// Only a barcode that yields a product code is kept and looked up; any other
					// read clears the stored barcode, so the next lookup uses the typed code.
					if (l_DadosBarras.getCodProduto().trim().length() != 0) 
	   	    	    {	    	    		
	   	    	    	mConteudoCodBarras = l_DadosBarras;
	   	    	    	
	   	    	    	// A quantity of 0 becomes 1, so each scan counts one unit unless a
	   	    	    	// quantity was entered. In quick mode LimpaProduto zeroes the quantity
	   	    	    	// after every save, so every scan counts one.
	   	    	    	if (evalQuantidade.getValor() == 0)
					   	{
	   	    	    		evalQuantidade.setValor(1);
					   	}
	   	    	    	
	   	    	    	// Reuses the lookup button's handler, which takes the product code from
	   	    	    	// this barcode because mConteudoCodBarras is now set.
	   	    	    	butVerProduto.performClick();
	   	    	    		            	  	
	   	    	    }
					else
					{
						mConteudoCodBarras = null;
					}
		  		}  	  
		      });

		      // Scans reach the listener above only after this call.
		      mZebraScanner.RegisterReceiver();
		      
		      
		      butPesqLote = (ImageButton)findViewById(R.id.butPesqLote);
		      butPesqLote.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) {
						// Searches the lot table of the local database for the typed product, with
						// all lots shown and the product's date-control setting; it reads
						// m_produto, so a product must be loaded. The chosen code becomes the
						// selector key.
						Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(m_ctx, "Tabela de Lotes", "TabLotes" , txtProduto.getText().toString());
						dlg.setDBName(m_tempdb3Name_1);
						dlg.setTodosOsLotes(true);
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

	private void Load_ClienteCasa() {
		DB_Transf mDB = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
		String QAnexa = "";
		try {
			mDB.open();
			String sdfile = "//data/data/" + m_ctx.getPackageName() + "/databases/" + m_tempdb3Name_1;
			String qryscript = "Attach '" + sdfile + "' as db2";

			mDB.Database().execSQL(qryscript);

			qryscript = "Select ConfigTrocas.Cliente as Cliente, db2.Clientes.Descricao as Descricao, db2.Clientes.Grupo as Grupo, db2.Clientes.Familia as Familia, db2.Clientes.SubFamilia as SubFamilia "
					+ "from ConfigTrocas Inner Join db2.Clientes ON db2.Clientes.Codigo=ConfigTrocas.Cliente"
					+ QAnexa;

			Cursor cVerifica = mDB.Database().rawQuery(qryscript, null);

			if (cVerifica != null) {
				if (cVerifica.moveToFirst()) {
					m_cliente_casa = new RegistoTabela_OL();

					m_cliente_casa.Codigo = cVerifica.getString(cVerifica.getColumnIndex("Cliente"));
					m_cliente_casa.Descricao = cVerifica.getString(cVerifica.getColumnIndex("Descricao"));
					m_cliente_casa.Grupo = cVerifica.getString(cVerifica.getColumnIndex("Grupo"));
					m_cliente_casa.Familia = cVerifica.getString(cVerifica.getColumnIndex("Familia"));
					m_cliente_casa.Subfamilia = cVerifica.getString(cVerifica.getColumnIndex("SubFamilia"));
				}
				cVerifica.close();
			}
		} catch (Exception ex) {
			Log.e("clicasa", ex.getMessage(), ex);
		} finally {

			if (mDB.Database().isOpen()) {
				mDB.close();
			}

		}
	}

	/**
	 * Needs both m_cliente and m_cliente_casa. For the house client there is no client return
	 * document, so the return number is cleared and locked and the house-product checkbox hidden;
	 * any other client gets both.
	 */
	private void setEnabled_Condicoes() {
		if (m_cliente.Codigo.equals(m_cliente_casa.Codigo)) {
			txtNumDevolucao.setText("");
			txtNumDevolucao.setEnabled(false);
			chkLancaComoProCasa.setVisibility(View.GONE);
		} else {
			txtNumDevolucao.setEnabled(true);
			chkLancaComoProCasa.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes a client (type "C") or a supplier (any other type) into the Clientes or Fornece table
	 * of the local product database.
	 */
	private void SaveTerceiroDB(String Tipo, RegistoTabela_OL rt) {
		DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);

		mDB.open();

		ContentValues Reg = new ContentValues();
		// Preenche o registo do terceiro (cliente ou fornecedor)
		Reg.put("Codigo", rt.Codigo);
		Reg.put("Descricao", rt.Descricao);
		Reg.put("Grupo", rt.Grupo);
		Reg.put("Familia", rt.Familia);
		Reg.put("SubFamilia", rt.Subfamilia);

		try {
			if (Tipo.equals("C")) {
				mDB.Insert("Clientes", Reg);
			} else {
				mDB.Insert("Fornece", Reg);
			}
		} catch (Exception e) {
			// An insert error is only printed, so a failed write does not stop the caller, and the
			// database is still closed below.
			e.printStackTrace();
		}

		mDB.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results of the search screen are handled here; TipoReg is lower-cased before
		// comparing, so its case in the result does not matter.
		if (requestCode == MainMod.FRMPESQUISA_OL) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle mBundle = data.getExtras();

					if (mBundle != null) {
						RegistoTabela_OL rt = (RegistoTabela_OL) mBundle.getSerializable("RegistoSel");
						// The search screen must return both RegistoSel and TipoReg; the lowered
						// type picks the branch below.
						String Tipo = mBundle.getSerializable("TipoReg").toString();
						Tipo = Tipo.toLowerCase();

						if (Tipo.equals("clientes")) {
							// A client whose Movimenta is 0 is refused and the current client
							// cleared, so Gravar and the lookup ask for a client until another is
							// chosen.
							if (rt.Movimenta == 0) {
								new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o!", "Cliente bloqueado!\nN\u00e3o pode fazer lan\u00e7amentos!", "OK");
								m_cliente = null;
								butCliente.setTag(null);
								butCliente.setText("");
								return;
							} else {
								// A new client clears the loaded product first, because product
								// data is fetched per client.
								LimpaProduto();
								m_cliente = rt;
								butCliente.setTag(rt);
								butCliente.setText(rt.Codigo + " - " + rt.Descricao);
								SaveTerceiroDB("C", rt);
								setEnabled_Condicoes();
							}

						} else {

							if (Tipo.equals("fornece")) {
								// A supplier whose Movimenta is 0 is refused the same way; an
								// accepted one is also stored in the local Fornece table.
								if (rt.Movimenta == 0) {
									new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o!", "Fornecedor bloqueado!\nN\u00e3o pode fazer lan\u00e7amentos!", "OK");
									m_fornecedor = null;
									butFornecedores.setTag(null);
									butFornecedores.setText("");
									return;
								} else {
									m_fornecedor = rt;
									butFornecedores.setTag(rt);
									butFornecedores.setText(rt.Codigo + " - " + rt.Descricao);
									SaveTerceiroDB("F", rt);
								}
							} else {
								// A product picked in the search goes through the same lookup as a
								// typed code.
								if (Tipo.equals("produtos")) {
									txtProduto.setText(rt.Codigo);
									butVerProduto.performClick();

									return;
								}
							}
						}

					}
				}
			}
		}

		// Every other request code, and every cancelled or empty result, falls through to the base
		// handler.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the entry page to its no-product state: fields unlocked and zeroed, lot and serial
	 * rows hidden, IVA, supplier and scanned barcode cleared, Gravar disabled and the margin
	 * holders replaced by empty ones.
	 */
	private void LimpaProduto() {
		evalPreco.setEnabled(true);
		evalPreco.setEnabled_EditOnAlert(true);
		evalPVP.setEnabled(true);
		evalD1.setEnabled(true);
		evalD2.setEnabled(true);
		evalD3.setEnabled(true);
		butPVP.setEnabled(true);
		butIvaCompras.setEnabled(true);

		txtProduto.setText("");
		m_produto = null;
		tvDescricao.setText("");
		m_lo_Lote.setVisibility(View.GONE);
		lo_SerialNumber.setVisibility(View.GONE);
		txtSerialNumber.setText("");
		butMedic.setEnabled(false);

		evalPreco.setValor(0.0);
		evalPVP.setValor(0.0);
		evalD1.setValor(0.0);
		evalD2.setValor(0.0);
		evalD3.setValor(0.0);

		butIvaCompras.setTag(null);
		butIvaCompras.setText("Clique para selecionar o IVA Compras");

		// The supplier is cleared as well, because each product load sets it from the product.
		m_fornecedor = null;
		butFornecedores.setTag(null);
		butFornecedores.setText("Clique para selecionar o fornecedor pretendido");

		mConteudoCodBarras = null;

		butGravar.setEnabled(false);

		// Only quick mode zeroes the quantity, so each scan starts again from 1; manual mode keeps
		// the last quantity for the next line.
		if (chkLancaRapido.isChecked()) {
			evalQuantidade.setValor(0.0);
		}

		// Fresh holders have encontrou false, so the next save cannot reuse the previous product's
		// history or margins.
		mMedicMargens = new MCPreco_RetVal();
		mMedicMargens_Cli = new MCPreco_RetVal();
		mMedicMargens_MovPro = new MCPrecosMargens_MovPro();
		mMedicMargens_MovPro_Cli = new MCPrecosMargens_MovPro();

		txtProduto.requestFocus();
	}

	/**
	 * Reads purchase history from MovProduto in the local database and applies it to the form, on
	 * the calling thread. The third argument selects rows with AfectaSTK 'E+' and fills the
	 * supplier-side holder; the fourth selects 'S+' rows and fills the client-side holder. Callers
	 * pass the supplier code third and the client code fourth, and m_produto must be loaded.
	 */
	public void CheckMargensMovProduto_Syn(String codigov, String Lote, String Codigo_Cli, String Codigo_For) {

		MCPrecosMargens_MovPro mMedicMargens_MovPro = new MCPrecosMargens_MovPro();
		MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli = new MCPrecosMargens_MovPro();
		DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);
		String qryscript = "";
		String[] qryargs;
		mDB.open();

		qryscript = "Select * from MovProduto Where Codigo=? and Terceiro=? ";
		qryscript += " and AfectaSTK='E+' ";
		qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_Cli) };
		// A non-blank lot narrows the match: product P1, supplier F1 and lot L7 give the arguments
		// {P1, F1, L7}, while a blank lot matches every lot of that product and third party.
		if (Lote.trim().length() > 0) {
			qryscript += "and lote=? ";
			qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_Cli), Lote };
		}

		Cursor cMargensMovPro = mDB.Database().rawQuery(qryscript, qryargs);
		if (cMargensMovPro != null) {
			// Only the first row the query returns is read; the query sets no order.
			if (cMargensMovPro.moveToFirst()) {
				mMedicMargens_MovPro.encontrou = true;
				mMedicMargens_MovPro.curDescontoPer1 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer1"));
				mMedicMargens_MovPro.curDescontoPer2 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer2"));
				mMedicMargens_MovPro.curDescontoPer3 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer3"));
				mMedicMargens_MovPro.curPreco = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco"));

				mMedicMargens_MovPro.Preco_Medic = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco_Medic"));

				// Margin values are copied only when the product applies or keeps supplier margins
				// (Medic_AplicaMCF or Medic_Guarda_MCF is 1); otherwise they stay at zero while
				// encontrou is still true.
				if ((m_produto.Medic_AplicaMCF == 1) || (m_produto.Medic_Guarda_MCF == 1)) {
					mMedicMargens_MovPro.curArm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Perc"));
					mMedicMargens_MovPro.curArm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Valor"));

					mMedicMargens_MovPro.curFarm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Perc"));
					mMedicMargens_MovPro.curFarm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Valor"));
					mMedicMargens_MovPro.curFarm_Fee = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Fee"));
					mMedicMargens_MovPro.curFarm_INF = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_INF"));

					mMedicMargens_MovPro.curPrecoBase = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PrecoBase"));
					mMedicMargens_MovPro.curValorMargem = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_ValorMargem"));
					mMedicMargens_MovPro.strEscalao = cMargensMovPro.getString(cMargensMovPro.getColumnIndex("MC_Escalao"));

					mMedicMargens_MovPro.curPVP = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVP"));
					mMedicMargens_MovPro.curPort1041 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Port1041"));
					mMedicMargens_MovPro.curPVA = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVA"));
					mMedicMargens_MovPro.curPVPMAX = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVPMax"));

				}

			}
			cMargensMovPro.close();
		}

		// Same lookup for the fourth argument, on rows with AfectaSTK 'S+'.
		qryscript = "Select * from MovProduto Where Codigo=? and Terceiro=? ";
		qryscript += " and AfectaSTK='S+' ";
		qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_For) };
		if (Lote.trim().length() > 0) {
			qryscript += "and lote=? ";
			qryargs = new String[] { String.valueOf(codigov), String.valueOf(Codigo_For), Lote };
		}

		cMargensMovPro = mDB.Database().rawQuery(qryscript, qryargs);
		if (cMargensMovPro != null) {
			if (cMargensMovPro.moveToFirst()) {
				mMedicMargens_MovPro_Cli.encontrou = true;

				mMedicMargens_MovPro_Cli.curDescontoPer1 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer1"));
				mMedicMargens_MovPro_Cli.curDescontoPer2 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer2"));
				mMedicMargens_MovPro_Cli.curDescontoPer3 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("DescontoPer3"));
				mMedicMargens_MovPro_Cli.curPreco = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco"));

				mMedicMargens_MovPro_Cli.Preco_Medic = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("Preco_Medic"));

				// Client-side margins depend on Medic_AplicaMC or Medic_Guarda_MC instead.
				if ((m_produto.Medic_AplicaMC == 1) || (m_produto.Medic_Guarda_MC == 1)) {
					mMedicMargens_MovPro_Cli.curArm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Perc"));
					mMedicMargens_MovPro_Cli.curArm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Arm_Valor"));

					mMedicMargens_MovPro_Cli.curFarm_Perc = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Perc"));
					mMedicMargens_MovPro_Cli.curFarm_Valor = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Valor"));
					mMedicMargens_MovPro_Cli.curFarm_Fee = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_Fee"));
					mMedicMargens_MovPro_Cli.curFarm_INF = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Farm_INF"));

					mMedicMargens_MovPro_Cli.curPrecoBase = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PrecoBase"));
					mMedicMargens_MovPro_Cli.curValorMargem = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_ValorMargem"));

					mMedicMargens_MovPro_Cli.strEscalao = cMargensMovPro.getString(cMargensMovPro.getColumnIndex("MC_Escalao"));

					mMedicMargens_MovPro_Cli.curPVP = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVP"));
					mMedicMargens_MovPro_Cli.curPort1041 = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_Port1041"));
					mMedicMargens_MovPro_Cli.curPVA = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVA"));
					mMedicMargens_MovPro_Cli.curPVPMAX = cMargensMovPro.getDouble(cMargensMovPro.getColumnIndex("MC_PVPMax"));
				}
			}
			cMargensMovPro.close();
		}

		mDB.close();

		// The fields are always replaced by this lookup, both together, so values from an
		// earlier product cannot remain.
		this.mMedicMargens_MovPro = mMedicMargens_MovPro;
		this.mMedicMargens_MovPro_Cli = mMedicMargens_MovPro_Cli;
		// With supplier history, the price, PVP, discounts, IVA and margin editor are locked and
		// filled from it; the client holder alone never locks the form.
		if (mMedicMargens_MovPro.encontrou) {

			butMedic.setEnabled(false);
			evalPreco.setEnabled(false);
			evalPreco.setEnabled_EditOnAlert(false);
			evalPVP.setEnabled(false);
			evalD1.setEnabled(false);
			evalD2.setEnabled(false);
			evalD3.setEnabled(false);
			butPVP.setEnabled(false);
			butIvaCompras.setEnabled(false);

			// Products that apply supplier margins take the history's PrecoBase as price and its
			// margin PVP. Others take the stored price, and also Preco_Medic as PVP when purchase
			// prices carry IVA and that value is positive.
			if (m_produto.Medic_AplicaMCF == 1) {
				evalPreco.setValor(mMedicMargens_MovPro.curPrecoBase);
				evalPVP.setValor(mMedicMargens_MovPro.curPVP);

			} else {
				evalPreco.setValor(mMedicMargens_MovPro.curPreco);
				if (mMedicMargens_MovPro.encontrou == true && m_produto.Medic_RetiraIvaCompras == 1) {
					if (mMedicMargens_MovPro.Preco_Medic > 0) {
						evalPVP.setValor(mMedicMargens_MovPro.Preco_Medic);
					}
				}
			}

			evalD1.setValor(mMedicMargens_MovPro.curDescontoPer1);
			evalD2.setValor(mMedicMargens_MovPro.curDescontoPer2);
			evalD3.setValor(mMedicMargens_MovPro.curDescontoPer3);

		} else {
			// Without supplier history the fields are unlocked, and the margin editor only for
			// products that apply supplier margins; their values are left as they were.
			if (m_produto.Medic_AplicaMCF == 1) {
				butMedic.setEnabled(true);
			}

			evalPreco.setEnabled(true);
			evalPreco.setEnabled_EditOnAlert(true);
			evalPVP.setEnabled(true);
			evalD1.setEnabled(true);
			evalD2.setEnabled(true);
			evalD3.setEnabled(true);
			butPVP.setEnabled(true);
			butIvaCompras.setEnabled(true);
		}
	}

	/**
	 * Recalculates supplier margins for the current price in the background. Price and product
	 * code are read on the UI thread before the work starts, and each run takes a new mRecalcSeq
	 * value so a result can be matched to the latest request.
	 */
	private class SetMedicMC extends AsyncTask<Void, Void, MCPreco_RetVal> {
		private double mPreco = 0;
		private String mProduto = "";
		private int mSeq = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPreco = evalPreco.getValor();
			mProduto = txtProduto.getText().toString();
			// Example: two edits start runs 3 and 4. If run 3 ends last, mRecalcSeq is 4 and run
			// 3's result is dropped, leaving run 4's margins in place.
			mSeq = ++mRecalcSeq;
		}

		@Override
		protected MCPreco_RetVal doInBackground(Void... params) {
			DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);
			mDB.open();
			// Type "F" with the supplier's code; the supplier must still be set when the task
			// runs, which the price listener checks before starting it.
			MCPreco_RetVal ret = MedicMC_OL.MC_Preco_cur(m_ctx, "F", m_fornecedor.Codigo, mProduto, mPreco, false, false, mDB.Database(), null);
			mDB.close();
			return ret;
		}

		@Override
		protected void onPostExecute(MCPreco_RetVal ret) {
			// Only the latest recalculation is kept, and none started before margins confirmed
			// in butMedic.
			if (mSeq == mRecalcSeq) mMedicMargens = ret;
		}

	}

	private class SetMedicMC_Cli extends AsyncTask<Void, Void, Void> {
		private double mPreco = 0;
		private String mProduto = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mPreco = evalPreco.getValor();
			mProduto = txtProduto.getText().toString();

		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Transf mDB = new DB_Transf(m_ctx, m_tempdb3Name_1);
			mDB.open();
			mMedicMargens_Cli = MedicMC_OL.MC_Preco_cur(m_ctx, "C", m_cliente.Codigo, mProduto, mPreco, false, false, mDB.Database(), null);
			mDB.close();
			return null;
		}

	}

	private class LoadInit extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

	}

    /**
     * Loads the product from the database file GetData_OL_DevolucoesFornecedor_1 has just written
     * and fills the form with it. The background part reads the product row, the supplier grouping
     * and, for medicine products, calculated margins. The UI part checks blocks, sets supplier and
     * IVA, shows the serial and lot rows, looks up history and, in quick mode, saves.
     */
    private class LoadDadosProduto extends AsyncTask <Void, Void, Produto_OL>
    {
        /**
         * Grouping fields read from Fornecedores in the background and used in onPostExecute for
         * the supplier record.
         */
        String mgrupo ="";
         String mfamilia="";
        String msubfamilia="";
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Set before the background read so scans and price edits are ignored while the form
            // is filled; each exit of onPostExecute clears it.
            mValidadandoPro = true;
        }
        @Override
        protected Produto_OL doInBackground ( Void ... params )

        {
            Produto_OL prod=null;


            DB_Transf db_transf = new DB_Transf( m_ctx, m_tempdb3Name_1 );
            db_transf.open();
            SQLiteDatabase sqlDB = db_transf.Database();

            // The file was just replaced by the service's answer for the requested product, so the
            // first Produtos row is taken with no WHERE clause; an empty table gives null.
            String sqlcabdocs = "Select * from Produtos ";
            Cursor c = sqlDB.rawQuery ( sqlcabdocs, null );
            if ( c != null )
            {
                String codarm= "";
                if ( c.moveToNext() )
                {
                    prod= new Produto_OL();

                    prod.Codigo = c.getString ( c.getColumnIndex ( "Codigo" ) );
                    codarm = prod.Codigo;
                    prod.Descricao = c.getString ( c.getColumnIndex ( "Descricao" ) );
                    prod.IvaTabVenda = c.getString ( c.getColumnIndex ( "IvaTabVenda" ) );
                    prod.IvaTaxaVenda = c.getDouble ( c.getColumnIndex ( "IvaTaxaVenda" ) );
                    prod.IvaIncluido = c.getInt ( c.getColumnIndex ( "IvaIncluido" ) );
                    prod.TipoProduto = c.getString ( c.getColumnIndex ( "TipoProduto" ) );
                    prod.Lote = c.getString ( c.getColumnIndex ( "Lote" ) );
                    prod.PrecoVenda = c.getDouble ( c.getColumnIndex ( "PrecoVenda" ) );
                    prod.PrecoVendaSemIva = c.getDouble ( c.getColumnIndex ( "PrecoVendaSemIva" ) );
                    prod.PrecoVenda1 = c.getDouble ( c.getColumnIndex ( "PrecoVenda1" ) );
                    prod.PrecoVenda2 = c.getDouble ( c.getColumnIndex ( "PrecoVenda2" ) );
                    prod.PrecoVenda3 = c.getDouble ( c.getColumnIndex ( "PrecoVenda3" ) );
                    prod.PrecoVenda4 = c.getDouble ( c.getColumnIndex ( "PrecoVenda4" ) );
                    prod.PrecoVenda5 = c.getDouble ( c.getColumnIndex ( "PrecoVenda5" ) );
                    prod.PrecoVenda6 = c.getDouble ( c.getColumnIndex ( "PrecoVenda6" ) );
                    prod.PrecoVenda7 = c.getDouble ( c.getColumnIndex ( "PrecoVenda7" ) );
                    prod.PrecoLote = c.getDouble ( c.getColumnIndex ( "PrecoLote" ) );
                    prod.PrecoEmPromocao = c.getString ( c.getColumnIndex ( "PrecoEmPromocao" ) );
                    prod.DescontoEmPromocao = c.getString ( c.getColumnIndex ( "DescontoEmPromocao" ) );
                    prod.Desconto1 = c.getDouble ( c.getColumnIndex ( "Desconto1" ) );
                    prod.Desconto2 = c.getDouble ( c.getColumnIndex ( "Desconto2" ) );
                    prod.Desconto3 = c.getDouble ( c.getColumnIndex ( "Desconto3" ) );
                    prod.MaxDesconto1 = c.getDouble ( c.getColumnIndex ( "MaxDesconto1" ) );
                    prod.MaxDesconto2 = c.getDouble ( c.getColumnIndex ( "MaxDesconto2" ) );
                    prod.MaxDesconto3 = c.getDouble ( c.getColumnIndex ( "MaxDesconto3" ) );
                    prod.UnidadeVenda = c.getString ( c.getColumnIndex ( "UnidadeVenda" ) );
                    prod.Vendedor = c.getString ( c.getColumnIndex ( "Vendedor" ) );
                    prod.SAFT_SerialNumber = c.getString ( c.getColumnIndex ( "SAFT_SerialNumber" ) );
                    prod.SAFT_SerialNumberT = c.getString ( c.getColumnIndex ( "SAFT_SerialNumberT" ) );
                    prod.LoteDataFabrico = c.getString ( c.getColumnIndex ( "LoteDataFabrico" ) );
                    prod.LoteDataValidade = c.getString ( c.getColumnIndex ( "LoteDataValidade" ) );
                    prod.ProdutoDiversos = c.getInt ( c.getColumnIndex ( "ProdutoDiversos" ) );
                    prod.ProdutoOutUni = c.getInt ( c.getColumnIndex ( "ProdutoOutUni" ) );
                    prod.OutUniDefault = c.getString ( c.getColumnIndex ( "OutUniDefault" ) );
                    prod.ProdutoServicos = c.getInt ( c.getColumnIndex ( "ProdutoServicos" ) );
                    prod.ClienteIRS = c.getInt ( c.getColumnIndex ( "ClienteIRS" ) );
                    prod.ClienteIRSTaxa = c.getInt ( c.getColumnIndex ( "ClienteIRSTaxa" ) );
                    prod.PrecoCompra = c.getInt ( c.getColumnIndex ( "PrecoCompra" ) );
                    prod.PrecoCusto = c.getInt ( c.getColumnIndex ( "PrecoCusto" ) );
                    prod.DescontoPromocaoValor = c.getInt ( c.getColumnIndex ( "DescontoPromocaoValor" ) );
                    prod.ProdutoComposicao = c.getInt ( c.getColumnIndex ( "ProdutoComposicao" ) );
                    prod.ProdutoPreco = c.getInt ( c.getColumnIndex ( "ProdutoPreco" ) );
                    prod.InibirMensagemAviso = c.getInt ( c.getColumnIndex ( "InibirMensagemAviso" ) );
                    prod.FormulaLote = c.getInt ( c.getColumnIndex ( "FormulaLote" ) );
                    prod.ControlaDataValidade_Fabrico = c.getInt ( c.getColumnIndex ( "ControlaDataValidade_Fabrico" ) );
                    prod.Movimenta = c.getInt ( c.getColumnIndex ( "Movimenta" ) );
                    prod.Movimenta_ClienteProdutos = c.getInt ( c.getColumnIndex ( "Movimenta_ClienteProdutos" ) );
                    prod.CodBarras_ActivaQuant = c.getInt ( c.getColumnIndex ( "CodBarras_ActivaQuant" ) );
                    prod.CodBarras_Quant = c.getDouble ( c.getColumnIndex ( "CodBarras_Quant" ) );
                    prod.Medic = c.getInt ( c.getColumnIndex ( "Medic" ) );
                    prod.DispositivoMedic = c.getInt ( c.getColumnIndex ( "DispositivoMedic" ) );
                    prod.DispositivoMedicRepeteSerie = c.getInt ( c.getColumnIndex ( "DispositivoMedicRepeteSerie" ) );
                    prod.ProdutoReferencias = 0;
                    prod.MultiplosUnidade = c.getDouble ( c.getColumnIndex ( "MultiplosUnidade" ) );

                    prod.DescontoCompra1 = c.getDouble ( c.getColumnIndex ( "DescontoCompra1" ) );
                    prod.DescontoCompra2 = c.getDouble ( c.getColumnIndex ( "DescontoCompra2" ) );
                    prod.DescontoCompra3 = c.getDouble ( c.getColumnIndex ( "DescontoCompra3" ) );
                    prod.PVP= c.getDouble ( c.getColumnIndex ( "PVP" ) );
                    prod.Preco = c.getDouble ( c.getColumnIndex ( "Preco" ) );

                    prod.Localizacao = c.getString ( c.getColumnIndex ( "Localizacao" ) );


                    prod.IvaTabCompra = c.getString ( c.getColumnIndex ( "IvaTabCompra" ) );
                    prod.IvaTabCompraDescricao = c.getString ( c.getColumnIndex ( "IvaTabCompraDesc" ) );
                    prod.ForneceExterno = c.getString ( c.getColumnIndex ( "ForneceExterno" ) );
                    prod.ForneceExternoDescricao = c.getString ( c.getColumnIndex ( "ForneceExternoDescricao" ) );

                    prod.Medic_AplicaMCF = c.getInt ( c.getColumnIndex ( "Medic_AplicaMCF" ) );
                    prod.Medic_AplicaMC = c.getInt ( c.getColumnIndex ( "Medic_AplicaMC" ) );
                    prod.Medic_Guarda_MC = c.getInt ( c.getColumnIndex ( "Medic_Guarda_MC" ) );
                    prod.Medic_Guarda_MCF = c.getInt ( c.getColumnIndex ( "Medic_Guarda_MCF" ) );
                    prod.PrecoPromoCli = c.getDouble ( c.getColumnIndex ( "PrecoPromoCli" ) );
                    prod.Desconto1PromoCli = c.getDouble ( c.getColumnIndex ( "Desconto1PromoCli" ) );
                    prod.Desconto2PromoCli = c.getDouble ( c.getColumnIndex ( "Desconto2PromoCli" ) );
                    prod.Desconto3PromoCli = c.getDouble ( c.getColumnIndex ( "Desconto3PromoCli" ) );
                    prod.Medic_RetiraIvaCompras = c.getInt ( c.getColumnIndex ( "Medic_RetiraIvaCompras" ) );
                    prod.IvaTaxaCompra = c.getDouble ( c.getColumnIndex ( "IvaTaxaCompra" ) );

                    new Produto_OL();

                    // Medicine products with a supplier already set get margins calculated from
                    // PrecoVenda into mMedicMargens; this call runs on the background thread.
                    if ( prod.Medic == 1 )
                    {
                        if ( m_fornecedor != null )
                        {
                            mMedicMargens = MedicMC_OL.MC_Preco_cur ( m_ctx, "F", m_fornecedor.Codigo, prod.Codigo, prod.PrecoVenda, false, false, db_transf.Database(), null );

                        }
                    }
                }
                else
                {
                    prod= null;
                }
                c.close();

                // Fornecedores is read without a filter as well, and its first row's grouping is
                // used.
                String sqlgetcli = "Select * from Fornecedores";

                Cursor c1 = db_transf.Database().rawQuery ( sqlgetcli, null );
                if ( c1 != null )
                {
                    if ( c1.moveToFirst() )
                    {
                        mgrupo = c1.getString(c1.getColumnIndex("Grupo"));
                        mfamilia = c1.getString(c1.getColumnIndex("Familia"));
                        msubfamilia = c1.getString(c1.getColumnIndex("SubFamilia"));

                    }
                    c1.close();
                }



            }

            db_transf.close();

            return prod;

        }

        @Override
        protected void onPostExecute ( Produto_OL prod )
        {
            super.onPostExecute ( prod );

            // m_produto is set before the checks, so a refused product is then cleared again by
            // LimpaProduto.
            m_produto = prod;

            if ( prod == null )
            {
                VibraSounds.Play_Fail ( m_ctx );
                new Alert ( m_ctx ).ShowInfoAlert ( "Atenção", "Produto bloqueado!\n", "OK" ).show();

                LimpaProduto();
                txtProduto.requestFocus();

                // This return and the ones after the Movimenta checks leave before the end of the
                // method. On those paths the keyboard is not closed.
                mValidadandoPro = false;
                return;
            }

            boolean isLote = false;
            if ( prod.TipoProduto.equals ( "L" ) )
            {
                isLote = true;
            }
            // Passes the scanned barcode, DispositivoMedic and a lot flag (1 when TipoProduto is
            // "L") to MainMod.SetLoteNS_CodBarras before the lot and serial handling below.
            MainMod.SetLoteNS_CodBarras ( mConteudoCodBarras, prod.DispositivoMedic, isLote ? 1 : 0 );

            evalQuantidade.getValor();

            if ( prod == null )
            {
                VibraSounds.Play_Fail ( m_ctx );
                Alert a = new Alert ( m_ctx );
                a.ShowInfoAlert ( "Atenção", "Produto Inexistente ou sem movimento no armazem selecionado!\n" + MainMod.FiltraMsgExcep ( lastErrorMsg ), "OK" ).show();

                a.setOnRetAlertListener ( new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert ( Context ctx, int btn_id, String titulo, String msg, String tag )
                    {
                        LimpaProduto();
                        txtProduto.requestFocus();
                    }
                });

            }
            else
            {
                // Movimenta 0 marks a blocked product; the form is cleared and the load ends
                // early.
                if ( prod.Movimenta == 0 )
                {
                    VibraSounds.Play_Fail ( m_ctx );
                    new Alert ( m_ctx ).ShowInfoAlert ( "Atenção", "Produto bloqueado!\n", "OK" ).show();

                    LimpaProduto();
                    txtProduto.requestFocus();

                    mValidadandoPro = false;
                    return;
                }

                // Movimenta_ClienteProdutos 0 means this product may not be moved for this client;
                // it ends the load the same way.
                if ( prod.Movimenta_ClienteProdutos == 0 )
                {
                    VibraSounds.Play_Fail ( m_ctx );
                    new Alert ( m_ctx ).ShowInfoAlert ( "Atenção", "Não pode movimentar este produto para este cliente!\n", "OK" ).show();

                    LimpaProduto();
                    txtProduto.requestFocus();

                    mValidadandoPro = false;
                    return;
                }

                txtProduto.setText ( prod.Codigo );
                tvDescricao.setText ( prod.Descricao );


                // The supplier is always the product's own ForneceExterno, with the grouping
                // fields taken from the Fornecedores row read in the background.
                RegistoTabela_OL forne = new RegistoTabela_OL();
                forne.Codigo = prod.ForneceExterno;
                forne.Descricao = prod.ForneceExternoDescricao;

                forne.Grupo= mgrupo;
                forne.Familia= mfamilia;
                forne.Subfamilia= msubfamilia;


                butFornecedores.setTag ( forne );
                butFornecedores.setText ( forne.Codigo + " - " + forne.Descricao );
                // The supplier button stays disabled, because the supplier can only come from the
                // product.
                butFornecedores.setEnabled( false );

                m_fornecedor = forne;

                // The current client is written into the freshly downloaded database, since the
                // download replaced the copy stored before.
                if (m_cliente != null) {
                    SaveTerceiroDB("C", m_cliente);
                }

                // The product's own purchase price, PVP and discounts fill the form; history found
                // later for the lot may replace them.
                evalPreco.setValor(prod.Preco);
                evalPVP.setValor(prod.PVP);
                evalD1.setValor(prod.DescontoCompra1 );
                evalD2.setValor(prod.DescontoCompra2 );
                evalD3.setValor(prod.DescontoCompra3 );

                // Builds the IVA tag that Gravar sends; an empty code shows the prompt instead of
                // a blank label.
                Iva iva = new Iva();
                iva.Codigo = prod.IvaTabCompra;
                iva.Taxa = prod.IvaTaxaCompra;
                iva.Descricao = prod.IvaTabCompraDescricao;

                butIvaCompras.setTag(iva);
                butIvaCompras.setText(iva.Codigo + " - " + iva.Descricao);
                if (iva.Codigo.trim().length() == 0)
                    butIvaCompras.setText("Clique para selecionar o Iva Compras");


                // SAFT_SerialNumber "NoLanca" shows the serial row, filled from the barcode's
                // serial when it has one; otherwise the focus moves there for typing.
                if ( prod.SAFT_SerialNumber.equals ( "NoLanca" ))
                {

                    if (mConteudoCodBarras != null)
                    {
                        if (mConteudoCodBarras.getNumSerie().trim().length() > 0) {
                            txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
                        }
                        else
                        txtSerialNumber.requestFocus();
                    }
                    else
                        txtSerialNumber.requestFocus();

                    lo_SerialNumber.setVisibility( View.VISIBLE );

                }
                else
                    lo_SerialNumber.setVisibility( View.GONE );



                   // With a scanned lot on a product whose Lote is "1", the lot must exist in
                   // TabLotes before the list is loaded. Otherwise the usual rule applies: lot
                   // products show the list, others hide it and clear the selector.
                   if ( mConteudoCodBarras != null )
                {
                    if ( mConteudoCodBarras.getLote().trim().length() > 0 && prod.Lote.trim().equals ( "1" ))
                    {

                        //se existir lote avança, senão cria...
                        DB_Transf db_transf = new DB_Transf ( m_ctx, m_tempdb3Name_1 );
                        db_transf.open();

                        // The lot is looked up by code only, not by product.
                        String sql="select * from TabLotes Where Codigo=?";
                        Cursor c = db_transf.Database().rawQuery ( sql, new String[]{ mConteudoCodBarras.getLote() } );
                        boolean encontrou = false;
                        if ( c!= null )
                        {
                            if ( c.moveToFirst() )
                                encontrou = true;
                            c.close();
                        }

                        db_transf.close();

                        Alert a = new Alert( m_ctx );
                        a.setOnRetAlertListener( new Alert.RetAlertListener()
                        {
                            @Override
                            public void RetAlert ( Context ctx, int but_id, String titulo, String msg, String tag )
                            {

                                // Button 1 is Cancelar and drops the product; the other creates
                                // the lot from the barcode and then loads the list, which selects
                                // the scanned lot.
                                if ( but_id == 1 )
                                {
                                    LimpaProduto();

                                        return;


                                }
                                else
                                {
                                        // The manufacture date defaults to today's date and the
                                        // validity to a fixed default when the barcode has none,
                                        // so the inserted lot always has both dates.
                                        String data_fabrico = mConteudoCodBarras.getDataFabrico();
                                        if ( data_fabrico.trim().length() == 0 )
                                        data_fabrico = Funcoes.getCurrentDateAMD();

                                        if ( mConteudoCodBarras.getDataValidade().trim().length() == 0 )
                                        mConteudoCodBarras.setDataValidade ( "2100-12-31" );

                                        //cria lote;
                                        DB_Transf db_transf = new DB_Transf ( m_ctx, m_tempdb3Name_1 );
                                        db_transf.open();

                                        ContentValues nv = new ContentValues();
                                        nv.put ( "Codigo", mConteudoCodBarras.getLote() );
                                        nv.put ( "Descricao", mConteudoCodBarras.getLote() );
                                        nv.put ( "Produto", prod.Codigo );
                                        nv.put ( "DataValidade", mConteudoCodBarras.getDataValidade() );
                                        nv.put ( "DataFabrico", data_fabrico );

                                        db_transf.Insert ( "TabLotes", nv );

                                        db_transf.close();

                                        m_lo_Lote.setVisibility( View.VISIBLE );
                                        ceselLotes = new CarregaLotes ( prod );
                                        ceselLotes.Carrega();


                                }
                            }
                        } );

                        // The question is asked only for an unknown lot; a known lot loads the
                        // list at once.
                        if ( encontrou == false )
                        {
                            a.Show2ButtonAlert ( "Lote", "O lote " + mConteudoCodBarras.getLote() + " não existe!", "Cancelar", "Criar lote e continuar" );
                        }
                        else
                        {
                            m_lo_Lote.setVisibility( View.VISIBLE );
                            ceselLotes = new CarregaLotes ( prod );
                            ceselLotes.Carrega();
                        }



                    }
                    else
                    {
                        // Without a scanned lot, lot products still show their list and others
                        // hide the row, as in the no-scan branch below.
                        if ( prod.Lote.trim().equals ( "1" ) )
                        {
                            m_lo_Lote.setVisibility( View.VISIBLE );
                            ceselLotes = new CarregaLotes ( prod );
                            ceselLotes.Carrega();

                        }
                        else
                        {
                            m_lo_Lote.setVisibility( View.GONE );
                            eselLote.SetLista ( "","","" );
                        }
                    }
                }
                else
                {
                    if ( prod.Lote.trim().equals ( "1" ) )
                    {
                        m_lo_Lote.setVisibility( View.VISIBLE );
                        ceselLotes = new CarregaLotes ( prod );
                        ceselLotes.Carrega();

                    }
                    else
                    {
                        eselLote.SetLista ( "","","" );
                        m_lo_Lote.setVisibility( View.GONE );
                    }
                }

                    // The margin editor is offered only for products that apply supplier margins.
                    if ( prod.Medic_AplicaMCF == 1 )
                    {
                        butMedic.setEnabled( true);
                    }
                    else
                    {
                        butMedic.setEnabled( false );
                    }

                //ter atenção ao gravar sem lotes...
                if ( !prod.Lote.equals ( "1" ))
                {
                    // Products without lots look up history now, with a blank lot; lot products do
                    // it when a lot is chosen in manual mode, or at save in quick mode.
                    CheckMargensMovProduto_Syn( prod.Codigo, "", m_fornecedor.Codigo, m_cliente.Codigo );

                    // In quick mode a product without lots is saved at once; lot products are
                    // saved from the lot list's load instead.
                    if ( chkLancaRapido.isChecked())
                    {
                        butGravar.performClick();
                    }
                }


                if (!(chkLancaRapido.isChecked()))
                    butGravar.setEnabled(true);
            }

            MainMod.FechaTeclado ( m_ctx, txtProduto );
            butGravar.setEnabled(true);

            // The flag is cleared here at the end of the full path, and before each early return.
            mValidadandoPro = false;
        }
    }

	/**
	 * First step of saving a line. It reads the lot's dates from TabLotes and calls the service's
	 * MVO check with client, supplier, product, lot, dates, house flag, barcode fields and user.
	 * On a clean answer, or when the user overrides a warning, it starts
	 * GetData_OL_DevolucoesFornecedor_Save_ with every value it was given; the other fields are
	 * only carried to the save.
	 */
	private class GetData_OL_DevolucoesFornecedor_VerificaMVO extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Shown without a cancel option from onPreExecute until the answer arrives.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
		/**
		 * True when the service answered at all. A non-empty answer is then a warning the user may
		 * override, while false means the call failed and the line cannot go on.
		 */
		private boolean podeContinuar = false;

		String mcliente;
		String mfornecedor;
		String mproduto;
		String marmazem;
		String mlocalizacao;
		String mlote;
		String mdata_validade;
		String mdata_fabrico;
		double mquantidade;
		int mLancaComoProCasa;

		double mcurDescP1_Vendas;
		double mcurDescP2_Vendas;
		double mcurDescP3_Vendas;
		double mcurPrecoVenda;
		double mcurPVP;
		double mcurPrecoCompra;
		double mcurDescC1;
		double mcurDescC2;
		double mcurDescC3;
		String mivacompras;
		String mobslinha;
		String mnumDEVCliente;

		double mcurFMC_Arm_Valor;
		double mcurFMC_Arm_Perc;
		double mcurFMC_Farm_Valor;
		double mcurFMC_Farm_Perc;
		double mcurFMC_Farm_Fee;
		double mcurFMC_Farm_INF;
		double mcurFMC_Port1041;
		double mcurFMC_ValorMargem;
		double mcurFMC_PrecoBase;
		String mstrFMC_Escalao;
		double mcurFMC_PVP;
		double mcurFMC_PVPMax;
		double mcurFMC_PVA;

		double mcurCMC_Arm_Valor;
		double mcurCMC_Arm_Perc;
		double mcurCMC_Farm_Valor;
		double mcurCMC_Farm_Perc;
		double mcurCMC_Farm_Fee;
		double mcurCMC_Farm_INF;
		double mcurCMC_Port1041;
		double mcurCMC_ValorMargem;
		double mcurCMC_PrecoBase;
		String mstrCMC_Escalao;
		double mcurCMC_PVP;
		double mcurCMC_PVPMax;
		double mcurCMC_PVA;
		String mcodbarras_tipo;
		String mcodbarras_produto;
		String mcodbarras_numserie;
		String mcodbarras_datavalidade;
		String mcodbarras_numeronacional;
		String mcodbarras_udi;
		double mPrecoVendaCaixa;
		int mMC_Hist_For;
		int mMC_Hist_Cli;

		/**
		 * Only copies its arguments; Gravar shows their order.
		 */
		public GetData_OL_DevolucoesFornecedor_VerificaMVO(String xcliente, String xfornecedor, String xproduto, String xarmazem,
				String xlocalizacao, String xlote, String xdata_validade, String xdata_fabrico, double xquantidade,
				int xLancaComoProCasa, double xcurDescP1_Vendas, double xcurDescP2_Vendas, double xcurDescP3_Vendas,
				double xcurPrecoVenda, double xcurPVP, double xcurPrecoCompra, double xcurDescC1, double xcurDescC2,
				double xcurDescC3, String xivacompras, String xobslinha, String xnumDEVCliente,

				double xcurFMC_Arm_Valor, double xcurFMC_Arm_Perc, double xcurFMC_Farm_Valor, double xcurFMC_Farm_Perc,
				double xcurFMC_Farm_Fee, double xcurFMC_Farm_INF, double xcurFMC_Port1041, double xcurFMC_ValorMargem,
				double xcurFMC_PrecoBase, String xstrFMC_Escalao, double xcurFMC_PVP, double xcurFMC_PVPMax, double xcurFMC_PVA,
				double xcurCMC_Arm_Valor, double xcurCMC_Arm_Perc, double xcurCMC_Farm_Valor, double xcurCMC_Farm_Perc,
				double xcurCMC_Farm_Fee, double xcurCMC_Farm_INF, double xcurCMC_Port1041, double xcurCMC_ValorMargem,
				double xcurCMC_PrecoBase, String xstrCMC_Escalao, double xcurCMC_PVP, double xcurCMC_PVPMax, double xcurCMC_PVA,
				String xcodbarras_tipo, String xcodbarras_produto, String xcodbarras_numserie, String xcodbarras_datavalidade,
				String xcodbarras_numeronacional, String xcodbarras_udi, double xPrecoVendaCaixa, int xMC_Hist_For,
				int xMC_Hist_Cli) {

			mcliente = xcliente;
			mfornecedor = xfornecedor;
			mproduto = xproduto;
			marmazem = xarmazem;
			mlocalizacao = xlocalizacao;
			mlote = xlote;
			mdata_validade = xdata_validade;
			mdata_fabrico = xdata_fabrico;
			mquantidade = xquantidade;
			mLancaComoProCasa = xLancaComoProCasa;

			mcurDescP1_Vendas = xcurDescP1_Vendas;
			mcurDescP2_Vendas = xcurDescP2_Vendas;
			mcurDescP3_Vendas = xcurDescP3_Vendas;
			mcurPrecoVenda = xcurPrecoVenda;
			mcurPVP = xcurPVP;
			mcurPrecoCompra = xcurPrecoCompra;
			mcurDescC1 = xcurDescC1;
			mcurDescC2 = xcurDescC2;
			mcurDescC3 = xcurDescC3;
			mivacompras = xivacompras;
			mobslinha = xobslinha;
			mnumDEVCliente = xnumDEVCliente;

			mcurFMC_Arm_Valor = xcurFMC_Arm_Valor;
			mcurFMC_Arm_Perc = xcurFMC_Arm_Perc;
			mcurFMC_Farm_Valor = xcurFMC_Farm_Valor;
			mcurFMC_Farm_Perc = xcurFMC_Farm_Perc;
			mcurFMC_Farm_Fee = xcurFMC_Farm_Fee;
			mcurFMC_Farm_INF = xcurFMC_Farm_INF;
			mcurFMC_Port1041 = xcurFMC_Port1041;
			mcurFMC_ValorMargem = xcurFMC_ValorMargem;
			mcurFMC_PrecoBase = xcurFMC_PrecoBase;
			mstrFMC_Escalao = xstrFMC_Escalao;
			mcurFMC_PVP = xcurFMC_PVP;
			mcurFMC_PVPMax = xcurFMC_PVPMax;
			mcurFMC_PVA = xcurFMC_PVA;

			mcurCMC_Arm_Valor = xcurCMC_Arm_Valor;
			mcurCMC_Arm_Perc = xcurCMC_Arm_Perc;
			mcurCMC_Farm_Valor = xcurCMC_Farm_Valor;
			mcurCMC_Farm_Perc = xcurCMC_Farm_Perc;
			mcurCMC_Farm_Fee = xcurCMC_Farm_Fee;
			mcurCMC_Farm_INF = xcurCMC_Farm_INF;
			mcurCMC_Port1041 = xcurCMC_Port1041;
			mcurCMC_ValorMargem = xcurCMC_ValorMargem;
			mcurCMC_PrecoBase = xcurCMC_PrecoBase;
			mstrCMC_Escalao = xstrCMC_Escalao;
			mcurCMC_PVP = xcurCMC_PVP;
			mcurCMC_PVPMax = xcurCMC_PVPMax;
			mcurCMC_PVA = xcurCMC_PVA;
			mcodbarras_tipo = xcodbarras_tipo;
			mcodbarras_produto = xcodbarras_produto;
			mcodbarras_numserie = xcodbarras_numserie;
			mcodbarras_datavalidade = xcodbarras_datavalidade;
			mcodbarras_numeronacional = xcodbarras_numeronacional;
			mcodbarras_udi = xcodbarras_udi;
			mPrecoVendaCaixa = xPrecoVendaCaixa;
			mMC_Hist_For = xMC_Hist_For;
			mMC_Hist_Cli = xMC_Hist_Cli;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The lot dates come from TabLotes, replacing the empty dates Gravar passes; an
			// unknown or blank lot leaves them empty.
			DB_Transf db1 = new DB_Transf(m_ctx, m_tempdb3Name_1);
			db1.open();
			SQLiteDatabase w_db1 = db1.Database();
			Cursor cursor = null;
			String SQL = "Select DataValidade, DataFabrico from TabLotes Where Codigo=?";
			cursor = w_db1.rawQuery(SQL, new String[] { mlote });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mdata_fabrico = cursor.getString(cursor.getColumnIndex("DataFabrico"));
					mdata_validade = cursor.getString(cursor.getColumnIndex("DataValidade"));
				}
				cursor.close();
			}
			db1.close();

			// Cleared before the call so a message from an earlier task is not shown for this one.
			lastErrorMsg = "";
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "AUtil_OL_DevolucoesVerificaMVO";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			String URL = MainMod.WS_AUtilService_ServerAddress;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			// The first four properties are the server connection values from MainMod, sent the
			// same way by every call in this class.
			PropertyInfo p0 = new PropertyInfo();
			p0.setName("sqlServer");
			p0.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(p0);

			PropertyInfo p1 = new PropertyInfo();
			p1.setName("dbName");
			p1.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(p1);

			PropertyInfo p2 = new PropertyInfo();
			p2.setName("uid");
			p2.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(p2);

			PropertyInfo p3 = new PropertyInfo();
			p3.setName("pwd");
			p3.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(p3);

			PropertyInfo p4 = new PropertyInfo();
			p4.setName("cliente");
			p4.setValue(mcliente);
			request.addProperty(p4);

			PropertyInfo p4a = new PropertyInfo();
			p4a.setName("fornecedor");
			p4a.setValue(mfornecedor);
			request.addProperty(p4a);

			PropertyInfo p5 = new PropertyInfo();
			p5.setName("produto");
			p5.setValue(mproduto);
			request.addProperty(p5);

			PropertyInfo p9 = new PropertyInfo();
			p9.setName("lote");
			p9.setValue(mlote);
			request.addProperty(p9);

			PropertyInfo p10 = new PropertyInfo();
			p10.setName("data_validade");
			p10.setValue(mdata_validade);
			request.addProperty(p10);

			PropertyInfo p11 = new PropertyInfo();
			p11.setName("data_fabrico");
			p11.setValue(mdata_fabrico);
			request.addProperty(p11);

			PropertyInfo p12 = new PropertyInfo();
			p12.setName("LancaComoProCasa");
			p12.setValue(mLancaComoProCasa);
			// Marks the value as an Integer for the SOAP serializer; the string properties carry
			// no type.
			p12.setType(Integer.class);
			request.addProperty(p12);

			PropertyInfo p150b = new PropertyInfo();
			p150b.setName("codbarras_tipo");
			p150b.setValue(mcodbarras_tipo);
			request.addProperty(p150b);
			PropertyInfo p151b = new PropertyInfo();
			p151b.setName("codbarras_produto");
			p151b.setValue(mcodbarras_produto);
			request.addProperty(p151b);
			PropertyInfo p152b = new PropertyInfo();
			p152b.setName("codbarras_numserie");
			p152b.setValue(mcodbarras_numserie);
			request.addProperty(p152b);
			PropertyInfo p153b = new PropertyInfo();
			p153b.setName("codbarras_datavalidade");
			p153b.setValue(mcodbarras_datavalidade);
			request.addProperty(p153b);
			PropertyInfo p154b = new PropertyInfo();
			p154b.setName("codbarras_numeronacional");
			p154b.setValue(mcodbarras_numeronacional);
			request.addProperty(p154b);

			PropertyInfo p158b = new PropertyInfo();
			p158b.setName("utilizador");
			p158b.setValue(m_utilizador.Utilizador);
			request.addProperty(p158b);

			// Turns off HTTP keep-alive for the process before the call, as every service task
			// here does.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			// Makes ksoap2 write the request in the form a .NET service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The timeout is 600000 ms, ten minutes.
			HttpTransportSE ht = new HttpTransportSE(URL, 600000);
			String serverResult = "";
			boolean serverResultbool = true;
			try {
				ht.call(SOAP_ACTION, envelope);
				serverResult = envelope.getResponse().toString();
				// Set as soon as any answer arrives, warnings included; only the catch blocks
				// clear it.
				podeContinuar = true;

				// An empty answer means the check passed; any text is an MVO message the user may
				// override.
				if (serverResult.trim().length() > 0) {
					lastErrorMsg = serverResult;
					return false;
				}
				return true;

			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				podeContinuar = false;
				serverResultbool = false;
			} catch (Exception ex) {
				lastErrorMsg = ex.getMessage();

				podeContinuar = false;
				serverResultbool = false;
			}

			return serverResultbool;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			dialog.dismiss();
			// A clean check goes straight to the save, and mValidadandoPro stays set until the
			// save ends.
			if (success) {
				// É válido
				// Continuar o lançamento de devolução de fornecedor

				GetData_OL_DevolucoesFornecedor_Save_ dataTask = new GetData_OL_DevolucoesFornecedor_Save_(mcliente, mfornecedor,
						mproduto, marmazem, mlocalizacao, mlote, mdata_validade, mdata_fabrico, mquantidade, mLancaComoProCasa,

						mcurDescP1_Vendas, mcurDescP2_Vendas, mcurDescP3_Vendas, mcurPrecoVenda, mcurPVP, mcurPrecoCompra,
						mcurDescC1, mcurDescC2, mcurDescC3, mivacompras, mobslinha, mnumDEVCliente,

						mcurFMC_Arm_Valor, mcurFMC_Arm_Perc, mcurFMC_Farm_Valor, mcurFMC_Farm_Perc, mcurFMC_Farm_Fee,
						mcurFMC_Farm_INF, mcurFMC_Port1041, mcurFMC_ValorMargem, mcurFMC_PrecoBase, mstrFMC_Escalao,
						mcurFMC_PVP, mcurFMC_PVPMax, mcurFMC_PVA,

						mcurCMC_Arm_Valor, mcurCMC_Arm_Perc, mcurCMC_Farm_Valor, mcurCMC_Farm_Perc, mcurCMC_Farm_Fee,
						mcurCMC_Farm_INF, mcurCMC_Port1041, mcurCMC_ValorMargem, mcurCMC_PrecoBase, mstrCMC_Escalao,
						mcurCMC_PVP, mcurCMC_PVPMax, mcurCMC_PVA, mcodbarras_tipo, mcodbarras_produto, mcodbarras_numserie,
						mcodbarras_datavalidade, mcodbarras_numeronacional, mcodbarras_udi,
						mPrecoVendaCaixa, mMC_Hist_For, mMC_Hist_Cli);
				// The save keeps every value unchanged, including the lot dates read above.
				dataTask.execute(new Void[0]);
			} else {
				// A failed call clears the flag and only reports. A warning shows the message
				// without its first four characters and offers Continuar, which saves anyway, or
				// Voltar, which clears the flag and leaves the form as it is.
				if (podeContinuar == false) {
					mValidadandoPro = false;
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", lastErrorMsg, "Ok");
				} else {
					Alert alert3 = new Alert(m_ctx);
					alert3.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context xContext, int xReturnType, String xTag, String xTitle, String xMsg) {
							if (xReturnType == 1) {
								// Continuar o lançamento de devolução de fornecedor

								GetData_OL_DevolucoesFornecedor_Save_ dataTask = new GetData_OL_DevolucoesFornecedor_Save_(mcliente,
										mfornecedor, mproduto, marmazem, mlocalizacao, mlote, mdata_validade, mdata_fabrico, mquantidade,
										mLancaComoProCasa,

										mcurDescP1_Vendas, mcurDescP2_Vendas, mcurDescP3_Vendas, mcurPrecoVenda, mcurPVP,
										mcurPrecoCompra, mcurDescC1, mcurDescC2, mcurDescC3, mivacompras, mobslinha, mnumDEVCliente,

										mcurFMC_Arm_Valor, mcurFMC_Arm_Perc, mcurFMC_Farm_Valor, mcurFMC_Farm_Perc, mcurFMC_Farm_Fee,
										mcurFMC_Farm_INF, mcurFMC_Port1041, mcurFMC_ValorMargem, mcurFMC_PrecoBase, mstrFMC_Escalao,
										mcurFMC_PVP, mcurFMC_PVPMax, mcurFMC_PVA,

										mcurCMC_Arm_Valor, mcurCMC_Arm_Perc, mcurCMC_Farm_Valor, mcurCMC_Farm_Perc, mcurCMC_Farm_Fee,
										mcurCMC_Farm_INF, mcurCMC_Port1041, mcurCMC_ValorMargem, mcurCMC_PrecoBase, mstrCMC_Escalao,
										mcurCMC_PVP, mcurCMC_PVPMax, mcurCMC_PVA, mcodbarras_tipo, mcodbarras_produto,
										mcodbarras_numserie, mcodbarras_datavalidade, mcodbarras_numeronacional, mcodbarras_udi,
										mPrecoVendaCaixa, mMC_Hist_For, mMC_Hist_Cli);
								dataTask.execute(new Void[0]);

							} else {
								mValidadandoPro = false;
							}

						}
					});
					alert3.Show2ButtonAlert("Validação MVO", lastErrorMsg.substring(4), "Continuar", "Voltar");
				}

			}
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			// Setting the flag here blocks scans and price recalculations while the check runs.
			this.dialog.setCancelable(false);
			this.dialog.show();
			mValidadandoPro = true;
			super.onPreExecute();
		}
	}
	/**
	 * Fetches the last observation stored for a product, supplier and lot and adds it to the notes
	 * field. The answer is Base64 text in which "VAZIO" means none; an answer starting with "exp_"
	 * is an error.
	 */
	private class GetData_OL_DevolucoesFornecedor_UltObs extends
			AsyncTask<String, Void, Boolean> {
		private String m_observacao = "";
		private final ProgressDialog dialog = new ProgressDialog(
				frmDevolucoesFornecedores.this);

		@Override
		protected Boolean doInBackground(String... params) {
			String str_PRODUTO = params[0];
			String str_FORNECE = params[1];
			String str_LOTE = params[2];
			boolean fechaLoading = false;

			lastErrorMsg = "";

			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "AUtil_OL_DevolucoesFornecedores_UltObs";
			String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

			String serverAddress = MainMod.WS_AUtilService_ServerAddress;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo de_pi = new PropertyInfo();
			de_pi.setName("sqlServer");
			de_pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("dbName");
			de_pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("uid");
			de_pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("pwd");
			de_pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("produto");
			de_pi.setValue(str_PRODUTO);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("fornece");
			de_pi.setValue(str_FORNECE);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("lote");
			de_pi.setValue(str_LOTE);
			request.addProperty(de_pi);

			de_pi = new PropertyInfo();
			de_pi.setName("utilizador");
			de_pi.setValue(m_utilizador.Utilizador);
			request.addProperty(de_pi);

			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport = new HttpTransportSE(serverAddress, 600000);

			try {
				// INICIA A CHAMADA AO WS
				httpTransport.call(SOAP_ACTION, envelope);
				String retorno = envelope.getResponse().toString();
				// The prefix check ignores case.
				if (retorno.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = retorno;
					fechaLoading = false;
				} else {
					// Any other answer is decoded from Base64 and turned into text with the
					// platform's default charset.
					byte[] decodeString = Base64.decode(retorno);

					String myfinalstring = new String(decodeString);
					m_observacao = myfinalstring;
					// The marker "VAZIO" becomes an empty string, so nothing visible is added to
					// the notes.
					if (m_observacao.equals("VAZIO"))
						m_observacao = "";

					fechaLoading = true;
				}

			} catch (java.net.ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			return fechaLoading;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {

				// Existing notes are kept and the observation is added after a CR LF pair; an
				// empty field just takes the observation.
				String temp = txtObservacoes.getText().toString();
				if (temp.length() > 0) {
					temp = temp + "\r\n" + m_observacao;
				} else {
					temp = m_observacao;
				}

				txtObservacoes.setText(temp);
				dialog.dismiss();

			} else {
				dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert
						.ShowInfoAlert(
								"ERRO",
								"Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),
								"OK").show();
				// On failure the screen closes once the alert is dismissed.
				alert
						.setOnRetAlertListener(new pt.elsif.autil.Alert.RetAlertListener() {

							public void RetAlert(Context contexto, int codigo,
									String mensagem, String dadoAdicional,
									String operacao) {
								finish();
							}

						});

			}
		}
	}
	/**
	 * This task holds every value of one supplier return line to be saved.
	 */
	// Sends a supplier return line to the web service, stores the returned
	// database and then refreshes the list and shows the MVO messages.
	private class GetData_OL_DevolucoesFornecedor_Save_ extends
	AsyncTask<Void, Void, Boolean> {
private final ProgressDialog dialog = new ProgressDialog(
		frmDevolucoesFornecedores.this);
String mcliente ;
String mfornecedor;
String mproduto;
String marmazem;
String mlocalizacao;
String mlote;
String mdata_validade;
String mdata_fabrico;
double mquantidade;
int mLancaComoProCasa;
double mcurDescP1_Vendas;
double mcurDescP2_Vendas;
double mcurDescP3_Vendas;
double mcurPrecoVenda;
double mcurPVP;
double mcurPrecoCompra;
double mcurDescC1;
double mcurDescC2;
double mcurDescC3;
String mivacompras;
String mobslinha;
String mnumDEVCliente;
double mcurFMC_Arm_Valor;
double mcurFMC_Arm_Perc;
double mcurFMC_Farm_Valor;
double mcurFMC_Farm_Perc;
double mcurFMC_Farm_Fee;
double mcurFMC_Farm_INF;
double mcurFMC_Port1041;
double mcurFMC_ValorMargem;
double mcurFMC_PrecoBase;
String mstrFMC_Escalao;
double mcurFMC_PVP;
double mcurFMC_PVPMax;
double mcurFMC_PVA;
double mcurCMC_PVPMax;
double mcurCMC_PVA;
double mcurCMC_Arm_Valor;
double mcurCMC_Arm_Perc;
double mcurCMC_Farm_Valor;
double mcurCMC_Farm_Perc;
double mcurCMC_Farm_Fee;
double mcurCMC_Farm_INF;
double mcurCMC_Port1041;
double mcurCMC_ValorMargem;
double mcurCMC_PrecoBase;
String mstrCMC_Escalao;
double mcurCMC_PVP;
String mcodbarras_tipo;
String mcodbarras_produto;
String mcodbarras_numserie;
String  mcodbarras_datavalidade;
String mcodbarras_numeronacional;
String mcodbarras_udi;
double mPrecoVendaCaixa;
int mMC_Hist_For;
int mMC_Hist_Cli;


	public GetData_OL_DevolucoesFornecedor_Save_(String cliente,
			String fornecedor, String produto, String armazem,
			String localizacao, String lote, String data_validade,
			String data_fabrico, double quantidade,
			int lancaComoProCasa, double curDescP1_Vendas,
			double curDescP2_Vendas, double curDescP3_Vendas,
			double curPrecoVenda, double curPVP, double curPrecoCompra,
			double curDescC1, double curDescC2, double curDescC3,
			String ivacompras, String obslinha, String numDEVCliente,
			double curFMC_Arm_Valor, double curFMC_Arm_Perc,
			double curFMC_Farm_Valor, double curFMC_Farm_Perc,
			double curFMC_Farm_Fee, double curFMC_Farm_INF,
			double curFMC_Port1041, double curFMC_ValorMargem,
			double curFMC_PrecoBase, String strFMC_Escalao,
			double curFMC_PVP, double curFMC_PVPMax,
			double curFMC_PVA, double curCMC_Arm_Valor,
			double curCMC_Arm_Perc, double curCMC_Farm_Valor,
			double curCMC_Farm_Perc, double curCMC_Farm_Fee,
			double curCMC_Farm_INF, double curCMC_Port1041,
			double curCMC_ValorMargem, double curCMC_PrecoBase,
			String strCMC_Escalao, double curCMC_PVP,
			double curCMC_PVPMax, double curCMC_PVA, String codbarras_tipo, String codbarras_produto, 
			String codbarras_numserie, String codbarras_datavalidade, String codbarras_numeronacional, String codbarras_udi, double precovendacaixa,
			int mc_hist_for,int mc_hist_cli) {
	
		this.mcliente = cliente;
this.mfornecedor =  fornecedor;
this.mproduto = produto;
this.marmazem = armazem;
this.mlocalizacao = localizacao;
this.mlote = lote ;
this.mdata_validade = data_validade;
this.mdata_fabrico = data_fabrico;
this.mquantidade = quantidade;
this.mLancaComoProCasa = lancaComoProCasa;
this.mcurDescP1_Vendas = curDescP1_Vendas;
this.mcurDescP2_Vendas = curDescP2_Vendas;
this.mcurDescP3_Vendas = curDescP3_Vendas;
this.mcurPrecoVenda = curPrecoVenda;
this.mcurPVP = curPVP;
this.mcurPrecoCompra = curPrecoCompra;
this.mcurDescC1 = curDescC1;
this.mcurDescC2 = curDescC2;
this.mcurDescC3 = curDescC3;
this.mivacompras = ivacompras;
this.mobslinha = obslinha;
this.mnumDEVCliente = numDEVCliente;
this.mcurFMC_Arm_Valor = curFMC_Arm_Valor;
this.mcurFMC_Arm_Perc = curFMC_Arm_Perc;
this.mcurFMC_Farm_Valor = curFMC_Farm_Valor;
this.mcurFMC_Farm_Perc = curFMC_Farm_Perc;
this.mcurFMC_Farm_Fee = curFMC_Farm_Fee;
this.mcurFMC_Farm_INF = curFMC_Farm_INF;
this.mcurFMC_Port1041 = curFMC_Port1041;
this.mcurFMC_ValorMargem = curFMC_ValorMargem;
this.mcurFMC_PrecoBase = curFMC_PrecoBase;
this.mstrFMC_Escalao = strFMC_Escalao;
this.mcurFMC_PVP = curFMC_PVP;
this.mcurFMC_PVPMax = curFMC_PVPMax;
this.mcurFMC_PVA = curFMC_PVA;
this.mcurCMC_PVPMax = curCMC_PVPMax;
this.mcurCMC_PVA = curCMC_PVA;
this.mcurCMC_Arm_Valor = curCMC_Arm_Valor;
this.mcurCMC_Arm_Perc = curCMC_Arm_Perc;
this.mcurCMC_Farm_Valor = curCMC_Farm_Valor;
this.mcurCMC_Farm_Perc = curCMC_Farm_Perc;
this.mcurCMC_Farm_Fee = curCMC_Farm_Fee;
this.mcurCMC_Farm_INF = curCMC_Farm_INF;
this.mcurCMC_Port1041 = curCMC_Port1041;
this.mcurCMC_ValorMargem = curCMC_ValorMargem;
this.mcurCMC_PrecoBase = curCMC_PrecoBase;
this.mstrCMC_Escalao = strCMC_Escalao;
this.mcurCMC_PVP = curCMC_PVP;
this.mcodbarras_tipo = codbarras_tipo;
this.mcodbarras_produto = codbarras_produto;
this.mcodbarras_numserie = codbarras_numserie;
this.mcodbarras_datavalidade = codbarras_datavalidade;
this.mcodbarras_numeronacional =	 codbarras_numeronacional;
this.mcodbarras_udi = codbarras_udi;
this.mPrecoVendaCaixa = precovendacaixa;
this.mMC_Hist_For = mc_hist_for;
this.mMC_Hist_Cli = mc_hist_cli;
	}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.setCancelable(false);
			dialog.show();
			// Keeps mValidadandoPro set across the save; onPostExecute clears it on success and on
			// failure alike.
			mValidadandoPro = true;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {

				// The answer was written over DB_Online_Transf_1, so from now on both the list and
				// deletions read that file.
				m_dbname_listview_movtrocas = MainMod.DB_Online_Transf_1;
				lvwMovimentos._setDbName(MainMod.DB_Online_Transf_1);
				lvwMovimentos._Load();

				//  mostra uma caixa com a mensagem(MVO)
				DB_Transf mda = new DB_Transf(m_ctx,
						MainMod.DB_Online_Transf_1);
				mda.open();
				SQLiteDatabase db = mda.Database();
				// Each RespostaMVO row, in NumRegisto order, is shown as its own alert.
				Cursor c = db.rawQuery("Select * from RespostaMVO order by NumRegisto ", null);
				if (c != null) {
					while (c.moveToNext()) {
						// The Chave value is read and then replaced at once; only the Msg column
						// is shown.
						String mMsg = c.getString(c.getColumnIndex("Chave"));
						mMsg = c.getString(c.getColumnIndex("Msg"));

						Alert alert = new Alert(m_ctx);

						alert.ShowInfoAlert("Aten\u00e7\u00e3o (MVO)!", //titulo
								mMsg, //texto
								"OK"); //botao
					}
					c.close();
				}
				mda.close();

				dialog.dismiss();
				// Clears the entry page for the next line; in quick mode this also zeroes the
				// quantity.
				LimpaProduto();
			} else {
				dialog.dismiss();

				VibraSounds.Play_Fail(m_ctx);

				Alert alert = new Alert(m_ctx);

				// lastErrorMsg can be null after an exception without a message, so it is turned
				// into an empty string first.
				if (lastErrorMsg == null) lastErrorMsg = "";
				// Answers starting with "ex1_" or "exi_" are shown without their first four
				// characters, when at least four long; "exp_" answers are shown as server errors
				// after MainMod.FiltraMsgExcep.
				if (!lastErrorMsg.startsWith("exp_")) {
					alert.ShowInfoAlert("Atenção", //titulo
							lastErrorMsg.length() >= 4 ? lastErrorMsg.substring(4) : lastErrorMsg, //texto
							"OK") //botao
							.show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						public void RetAlert(Context arg0, int arg1, String arg2, String arg3,
								String arg4) {
						}
					});
				} else {
					alert.ShowInfoAlert("ERRO", //titulo
							"Ocorreu um erro ao tentar aceder a informação no servidor!" + "\n" +
									MainMod.FiltraMsgExcep(lastErrorMsg), //texto
							"OK") //botao
							.show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						public void RetAlert(Context arg0, int arg1, String arg2, String arg3,
								String arg4) {
						}
					});

				}
			}
			mValidadandoPro = false;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			DB_Transf mda = new DB_Transf(m_ctx,
					m_tempdb3Name_1);
			mda.open();
			SQLiteDatabase db = mda.Database();
			// Reads the lot dates again, as the check task did, so the dates saved are the ones
			// TabLotes holds now.
			Cursor c = db.rawQuery("Select DataValidade, DataFabrico from TabLotes Where Codigo=?", new String[]{mlote});
			if (c != null) {
				if (c.moveToFirst()) {

					mdata_fabrico = c.getString(c.getColumnIndex("DataFabrico"));
					mdata_validade = c.getString(c.getColumnIndex("DataValidade"));

				}
				c.close();
			}
			mda.close();

			Boolean RetValue = false;

			lastErrorMsg = "";
			String NAMESPACE = "http://tempuri.org/",
					URL = MainMod.WS_AUtilService_ServerAddress,
					METHOD_NAME = "AUtil_OL_DevolucoesFornecedores_Save",
					SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo myfield = new PropertyInfo();

			myfield = new PropertyInfo();
			myfield.setName("sqlServer");
			myfield.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("dbName");
			myfield.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("uid");
			myfield.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("pwd");
			myfield.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("cliente");
			myfield.setValue(mcliente);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("fornecedor");
			myfield.setValue(mfornecedor);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("produto");
			myfield.setValue(mproduto);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("armazem");
			myfield.setValue(marmazem);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("localizacao");
			myfield.setValue(mlocalizacao);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("lote");
			myfield.setValue(mlote);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("data_validade");
			myfield.setValue(mdata_validade);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("data_fabrico");
			myfield.setValue(mdata_fabrico);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("quantidade");
			myfield.setValue(mquantidade);
			// Doubles are typed and then serialized through the MarshalDouble registered below.
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("LancaComoProCasa");
			myfield.setValue(mLancaComoProCasa);
			myfield.setType(Integer.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescP1_Vendas");
			myfield.setValue(mcurDescP1_Vendas);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescP2_Vendas");
			myfield.setValue(mcurDescP2_Vendas);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescP3_Vendas");
			myfield.setValue(mcurDescP3_Vendas);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curPrecoVenda");
			myfield.setValue(mcurPrecoVenda);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curPVP");
			myfield.setValue(mcurPVP);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curPrecoCompra");
			myfield.setValue(mcurPrecoCompra);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescC1");
			myfield.setValue(mcurDescC1);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescC2");
			myfield.setValue(mcurDescC2);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curDescC3");
			myfield.setValue(mcurDescC3);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("ivacompras");
			myfield.setValue(mivacompras);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("obslinha");
			myfield.setValue(mobslinha);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("numDEVCliente");
			myfield.setValue(mnumDEVCliente);
			request.addProperty(myfield);

            /* Begin - AMS */

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Arm_Valor");
			myfield.setValue(mcurFMC_Arm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Arm_Perc");
			myfield.setValue(mcurFMC_Arm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_Valor");
			myfield.setValue(mcurFMC_Farm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_Perc");
			myfield.setValue(mcurFMC_Farm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_Fee");
			myfield.setValue(mcurFMC_Farm_Fee);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Farm_INF");
			myfield.setValue(mcurFMC_Farm_INF);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_Port1041");
			myfield.setValue(mcurFMC_Port1041);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_ValorMargem");
			myfield.setValue(mcurFMC_ValorMargem);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_PrecoBase");
			myfield.setValue(mcurFMC_PrecoBase);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("strFMC_Escalao");
			myfield.setValue(mstrFMC_Escalao);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_PVP");
			myfield.setValue(mcurFMC_PVP);
			myfield.setType(Double.class);
			request.addProperty(myfield);


			myfield = new PropertyInfo();
			myfield.setName("curFMC_PVPMax");
			myfield.setValue(mcurFMC_PVPMax);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curFMC_PVA");
			myfield.setValue(mcurFMC_PVA);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Arm_Valor");
			myfield.setValue(mcurCMC_Arm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Arm_Perc");
			myfield.setValue(mcurCMC_Arm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_Valor");
			myfield.setValue(mcurCMC_Farm_Valor);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_Perc");
			myfield.setValue(mcurCMC_Farm_Perc);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_Fee");
			myfield.setValue(mcurCMC_Farm_Fee);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Farm_INF");
			myfield.setValue(mcurCMC_Farm_INF);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_Port1041");
			myfield.setValue(mcurCMC_Port1041);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_ValorMargem");
			myfield.setValue(mcurCMC_ValorMargem);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PrecoBase");
			myfield.setValue(mcurCMC_PrecoBase);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("strCMC_Escalao");
			myfield.setValue(mstrCMC_Escalao);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PVP");
			myfield.setValue(mcurCMC_PVP);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PVPMax");
			myfield.setValue(mcurCMC_PVPMax);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("curCMC_PVA");
			myfield.setValue(mcurCMC_PVA);
			myfield.setType(Double.class);
			request.addProperty(myfield);
            /* End - AMS */

            /* Begin - Código Barras */

			myfield = new PropertyInfo();
			myfield.setName("codbarras_tipo");
			myfield.setValue(mcodbarras_tipo);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_produto");
			myfield.setValue(mcodbarras_produto);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_numserie");
			myfield.setValue(mcodbarras_numserie);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_datavalidade");
			myfield.setValue(mcodbarras_datavalidade);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("codbarras_numeronacional");
			myfield.setValue(mcodbarras_numeronacional);
			request.addProperty(myfield);

            myfield = new PropertyInfo();
            myfield.setName("codbarras_udi");
            myfield.setValue(mcodbarras_udi);
            request.addProperty(myfield);
            /* End - Código Barras */

			myfield = new PropertyInfo();
			myfield.setName("utilizador");
			myfield.setValue(m_utilizador.Utilizador);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("vendedor_pda");
			// The vendedor passed in the intent is sent with each save, next to the user.
			myfield.setValue(m_vendedor);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("PrecoVendaCaixa");
			myfield.setValue(mPrecoVendaCaixa);
			myfield.setType(Double.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			// The two history flags tell the server whether the supplier and client margins came
			// from stored history (1) or not (0).
			myfield.setName("MC_Hist_For");
			myfield.setValue(mMC_Hist_For);
			myfield.setType(Integer.class);
			request.addProperty(myfield);

			myfield = new PropertyInfo();
			myfield.setName("MC_Hist_Cli");
			myfield.setValue(mMC_Hist_Cli);
			myfield.setType(Integer.class);
			request.addProperty(myfield);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			// ksoap2 cannot serialize double values unless MarshalDouble is registered on the
			// envelope.
			MarshalDouble md = new MarshalDouble();
			md.register(envelope);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE aht;
			aht = new HttpTransportSE(URL, 600000);

			try {

				aht.call(SOAP_ACTION, envelope);

				String mresult = envelope.getResponse().toString();
				// Three error prefixes are recognised without regard to case; anything else is the
				// Base64 content of a database file.
				if (mresult.toLowerCase().startsWith("exp_") || mresult.toLowerCase().startsWith("ex1_") ||
						mresult.toLowerCase().startsWith("exi_")) {
					lastErrorMsg = mresult;
					return false;
				}

				//Transforma o valpr devolvido, de base 64 para array de bytes
				byte[] RetByte = Base64.decode(mresult);

				//Cria o ficheiro de transf
				try {
					// Overwrites the whole DB_Online_Transf_1 file in the app's databases folder
					// with the decoded bytes; the task returns true only when the write completed.
					File F = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf_1);
					FileOutputStream OutArq = new FileOutputStream(F);
					//Guarda os bytes no ficheiro de transf
					OutArq.write(RetByte);
					//Fecha o ficheiro de transf
					OutArq.close();
					RetValue = true;
				}
				catch (Exception e) {
					lastErrorMsg = e.getMessage();
				}
			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}

			return RetValue;
		}

}

	/**
	 * Asks the service for a purchase price from a product code, an IVA code and the PVP given at
	 * construction; a numeric answer replaces the price field.
	 */
	private class GetData_OL_DevolucoesFornecedor_CalcularPreco extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
		private			  double 		 m_pvp = 0;
		
		public GetData_OL_DevolucoesFornecedor_CalcularPreco(double pvp) {
			m_pvp = pvp;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String m_codprod = params[0];
			String m_ivacompras = params[1];
			
			lastErrorMsg = "";
			
			String sr = MainMod.WS_AUtilService_ServerAddress;
			String soapMethod = null;
			SoapObject request = null;
			soapMethod = "AUtil_OL_DevolucoesFornecedores_CalcularPreco";
			request = new SoapObject("http://tempuri.org/", soapMethod);
			
			PropertyInfo pparam = new PropertyInfo();
			pparam.setName("sqlServer");
			pparam.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pparam);

			PropertyInfo pparam_dbName = new PropertyInfo();
			pparam_dbName.setName("dbName");
			pparam_dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pparam_dbName);

			PropertyInfo pparam_Uid = new PropertyInfo();
			pparam_Uid.setName("uid");
			pparam_Uid.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pparam_Uid);

			PropertyInfo pparam_pwd = new PropertyInfo();
			pparam_pwd.setName("pwd");
			pparam_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pparam_pwd);
			
			PropertyInfo pparam_codprod = new PropertyInfo();
			pparam_codprod.setName("produto");
			pparam_codprod.setValue(m_codprod);
			request.addProperty(pparam_codprod);

			PropertyInfo pparam_ivacompras = new PropertyInfo();
			pparam_ivacompras.setName("ivacompras");
			pparam_ivacompras.setValue(m_ivacompras);
			request.addProperty(pparam_ivacompras);

			PropertyInfo pparam_pvp = new PropertyInfo();
			pparam_pvp.setType(Double.class);
			pparam_pvp.setName("pvp");
			pparam_pvp.setValue(m_pvp);
			request.addProperty(pparam_pvp);
			
			System.setProperty("http.keepAlive", "false");
			
			SoapSerializationEnvelope sp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			MarshalDouble md = new MarshalDouble();
			md.register(sp); 
			
			sp.dotNet = true;
			sp.setOutputSoapObject(request);

			HttpTransportSE  androidHttpTransport = new HttpTransportSE(sr,600000); 

			try {
				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/"+soapMethod;
				androidHttpTransport.call(SOAP_ACTION, sp);
				String responses = sp.getResponse().toString();
				// "exp_" answers are errors and "exi_" answers notices; both set m_pvp to 0 and
				// leave the price field untouched.
				if(responses.toLowerCase().startsWith("exp_")){
					isWarn = false;
					m_pvp = 0;
					lastErrorMsg = responses;
				}else if(responses.toLowerCase().startsWith("exi_")){
					m_pvp = 0;
					lastErrorMsg = responses;
					isWarn = true;
				}else{
					// Any other answer must parse as a double: "10.5" gives 10.5, while a
					// non-numeric answer ends in the general catch and fails the task.
					m_pvp = Double.valueOf(responses);
					result = true;
				}
			}catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(!result) {
				dialog.dismiss();
				VibraSounds.Play_Fail(frmDevolucoesFornecedores.this.m_ctx);
				Alert alert = new Alert( frmDevolucoesFornecedores.this.m_ctx );
				// isWarn picks the title: "Informação" for a notice, or a server error text
				// otherwise.
				if (!isWarn)
					alert .ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
				else
					alert.ShowInfoAlert("Informação", MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();;
			
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context context, int alertid, String title, String text, String op) {
						return;
					}
				});
				return;
			}
			
			// Only a successful answer reaches this line.
			evalPreco.setValor(m_pvp);
			dialog.dismiss();
			
		}
	}

	/**
	 * Product lookup: sends client, product code, warehouse, user and vendedor. The Base64 answer
	 * is a database file written over m_tempdb3Name_1, after which LoadDadosProduto reads the
	 * product from it.
	 */
	private class GetData_OL_DevolucoesFornecedor_1 extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.setCancelable(false);
			dialog.show();
			
			super.onPreExecute();

			// indicação que se encontra em processo de validação
			mValidadandoPro = true; 
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String m_codprod = params[0];
			String m_armazem = params[1];
			
			lastErrorMsg = "";
			
			String sr = MainMod.WS_AUtilService_ServerAddress;
			String soapMethod = null;
			SoapObject request = null;
			soapMethod = "AUtil_OL_DevolucoesFornecedores_1";
			request = new SoapObject("http://tempuri.org/", soapMethod);
			
			PropertyInfo pparam = new PropertyInfo();
			pparam.setName("sqlServer");
			pparam.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pparam);

			PropertyInfo pparam_dbName = new PropertyInfo();
			pparam_dbName.setName("dbName");
			pparam_dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pparam_dbName);

			PropertyInfo pparam_Uid = new PropertyInfo();
			pparam_Uid.setName("uid");
			pparam_Uid.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pparam_Uid);

			PropertyInfo pparam_pwd = new PropertyInfo();
			pparam_pwd.setName("pwd");
			pparam_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pparam_pwd);
			
			// parâmetros do pedido
			PropertyInfo cliente = new PropertyInfo();
			cliente.setName("cliente");
			// Reads m_cliente on the background thread; butVerProduto has already checked that it
			// is set.
			cliente.setValue(m_cliente.Codigo);
			request.addProperty(cliente);

			PropertyInfo pparam_codprod = new PropertyInfo();
			pparam_codprod.setName("produto");
			pparam_codprod.setValue(m_codprod);
			request.addProperty(pparam_codprod);

			PropertyInfo armazem = new PropertyInfo();
			armazem.setName("armazem");
			armazem.setValue(m_armazem);
			request.addProperty(armazem);
			
			PropertyInfo p_utilizador = new PropertyInfo();
			p_utilizador.setName("utilizador");
			p_utilizador.setValue(m_utilizador.Utilizador);
			request.addProperty(p_utilizador);

			PropertyInfo vendedor_pda = new PropertyInfo();
			vendedor_pda.setName("vendedor_pda");
			vendedor_pda.setValue(m_vendedor);
			request.addProperty(vendedor_pda);
			
			System.setProperty("http.keepAlive", "false");
			
			SoapSerializationEnvelope sp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			sp.dotNet = true;
			sp.setOutputSoapObject(request);

			HttpTransportSE  androidHttpTransport = new HttpTransportSE(sr,600000); 
			
			// Valor Resposta!
			String repos;
			try {
				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/"+soapMethod;
				androidHttpTransport.call(SOAP_ACTION, sp);
				repos = sp.getResponse().toString();
				// Only an "exp_" answer counts as a server error here; every other answer is
				// decoded.
				if(repos.toLowerCase().startsWith("exp_")){
					lastErrorMsg = repos;
				}else{
					// base temporária com os dados a importar obtida em bytes[]
					byte[] decArray = null;
					decArray = Base64.decode(repos);

					// gravação da base temporária
					try {
						File outputFile = null;
						
						// The write replaces the file every local lookup of this screen opens, lot
						// lists and history queries included. onPostExecute starts
						// LoadDadosProduto only after this returns true, so the product is read
						// from a complete file.
						outputFile = new File("//data/data/"+ m_ctx.getPackageName() + "/databases/" + m_tempdb3Name_1);
					
						FileOutputStream fos = new FileOutputStream(outputFile);
						try {
							fos.write(decArray);
						} finally {
							fos.close();
						}

						result = true;
					} catch(Exception e) {
						lastErrorMsg = e.getMessage();
					}
					
				}
			}catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The flag is cleared here and set again by LoadDadosProduto's onPreExecute; on
			// failure it stays cleared.
			mValidadandoPro = false; // reset a estado de validação
			
			// Any failure closes the screen when the alert is dismissed.
			if(!result) {
				dialog.dismiss();				
				VibraSounds.Play_Fail(frmDevolucoesFornecedores.this.m_ctx);
				Alert alert = new Alert( frmDevolucoesFornecedores.this.m_ctx );
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();			
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context context, int alertid, String title, String text, String op) {
						finish();
					}
				});
				return;
			}
			
			// The product is read from the file just written.
			new LoadDadosProduto().execute();	// valida produto a partir dos dados recebidos

			dialog.dismiss();
		}
	}

	/**
	 * Deletes one return line on the server by NumRegisto, with eliminamov_stk 1 to remove its
	 * stock movement too. On success the local MovTrocas row is deleted and the list reloaded; on
	 * failure the screen closes after the alert.
	 */
	private class GetData_OL_DevolucoesFornecedor_DelTrocas extends AsyncTask<Void, Void, Boolean> {
			private final	ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
			private			int 		   m_numregisto = 0;
			private			int 		   m_eliminamov_stk = 0;
		
			public GetData_OL_DevolucoesFornecedor_DelTrocas(int numregisto, int deletemov_stk) {
				super();
				m_numregisto = numregisto;
				m_eliminamov_stk = deletemov_stk;
			}
		
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				dialog.setMessage("Aguarde por Favor");
				dialog.setCancelable(false);
				dialog.show();
			}
		
		@Override
		protected Boolean doInBackground(Void... params) {
				Boolean boo = true;

				lastErrorMsg = "";
				
				String sr = MainMod.WS_AUtilService_ServerAddress;
				String soapMethod = null;
				SoapObject request = null;
				soapMethod = "AUtil_OL_DevolucoesFornecedores_DelTrocas";
				request = new SoapObject("http://tempuri.org/", soapMethod);
				
				PropertyInfo pparam = new PropertyInfo();
				pparam.setName("sqlServer");
				pparam.setValue(MainMod.WS_AUtilService_SQLServer);
				request.addProperty(pparam);

				PropertyInfo pparam_dbName = new PropertyInfo();
				pparam_dbName.setName("dbName");
				pparam_dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
				request.addProperty(pparam_dbName);

				PropertyInfo pparam_Uid = new PropertyInfo();
				pparam_Uid.setName("uid");
				pparam_Uid.setValue(MainMod.WS_AUtilService_SQLLogin);
				request.addProperty(pparam_Uid);

				PropertyInfo pparam_pwd = new PropertyInfo();
				pparam_pwd.setName("pwd");
				pparam_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
				request.addProperty(pparam_pwd);
			
			// parâmetros do pedido
				PropertyInfo p_nr = new PropertyInfo();
				p_nr.setName("nr");
				p_nr.setType(Integer.class);
				// nr and eliminamov_stk are sent as typed integers.
				p_nr.setValue(m_numregisto);
				request.addProperty(p_nr);

				PropertyInfo p_utilizador = new PropertyInfo();
				p_utilizador.setName("utilizador");
				p_utilizador.setValue(m_utilizador.Utilizador);
				request.addProperty(p_utilizador);

				PropertyInfo p_vendedor_pda = new PropertyInfo();
				p_vendedor_pda.setName("vendedor_pda");
				p_vendedor_pda.setValue(m_vendedor);
				request.addProperty(p_vendedor_pda);
			
				PropertyInfo p_eliminamov_stk = new PropertyInfo();
				p_eliminamov_stk.setName("eliminamov_stk");
				p_eliminamov_stk.setType(Integer.class);
				p_eliminamov_stk.setValue(m_eliminamov_stk);
				request.addProperty(p_eliminamov_stk);
			
				System.setProperty("http.keepAlive", "false");
				
				SoapSerializationEnvelope sp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				sp.dotNet = true;
				sp.setOutputSoapObject(request);

				HttpTransportSE  androidHttpTransport = new HttpTransportSE(sr,600000); 
			
				// Valor Resposta!
				String repos;
				try {
					String SOAP_ACTION = "http://tempuri.org/IAndroidImport/"+soapMethod;
					androidHttpTransport.call(SOAP_ACTION, sp);
					repos = sp.getResponse().toString();
					// Only an "exp_" answer counts as failure; any other text, empty included, is
					// success.
					if (repos.toLowerCase().startsWith("exp_")) {
						boo =false;
						lastErrorMsg = repos;
					}
				}catch (ConnectException e) {
					lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
					boo =false;
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					boo =false;
				}
				
				return boo;
			}

		@Override
		protected void onPostExecute(Boolean boo) {
			super.onPostExecute(boo);
			
			if(boo) {
				DB_Transf db = new DB_Transf(m_ctx, m_dbname_listview_movtrocas);
				db.open();
				// Deletes from the file the list reads now, so the row disappears without a new
				// download.
				db.Database().execSQL("Delete from MovTrocas Where NumRegisto="+m_numregisto);
				db.close();
				
				lvwMovimentos._Load();

				dialog.dismiss();
			} else { // ocorreu um erro no servidor
				dialog.dismiss();
				
				VibraSounds.Play_Fail(frmDevolucoesFornecedores.this.m_ctx);
				Alert alert = new Alert( frmDevolucoesFornecedores.this.m_ctx );
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
			
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context context, int alertid, String title, String text, String op) {
						// A failed deletion closes the screen once the alert is dismissed.
						finish();
					}
				});
			}
		}
	}
	
	private class CheckMargensMovProduto extends
			AsyncTask<Void, Void, Void> {
		private double mPreco = 0;
		private String mProduto = "";
		private String mClifor = "";
		private String mLote = "";
		private String mCliente = "";
		private String mFornecedor = "";

		MCPrecosMargens_MovPro ret = new MCPrecosMargens_MovPro();
		MCPrecosMargens_MovPro ret_cli = new MCPrecosMargens_MovPro();

		public CheckMargensMovProduto(String ArgProduto, String ArgLote,
				String ArgFornecedor, String ArgCliente) {
			mProduto = ArgProduto;
			mLote = ArgLote;
			mFornecedor = ArgFornecedor;
			mCliente = ArgCliente;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (ret.encontrou) {

				mMedicMargens_MovPro = ret;
				mMedicMargens_MovPro_Cli = ret_cli;

				butMedic.setEnabled(false);
				evalPreco.setEnabled(false);
				evalPreco.setEnabled_EditOnAlert(false);
				evalPVP.setEnabled(false);
				evalD1.setEnabled(false);
				evalD2.setEnabled(false);
				evalD3.setEnabled(false);
				butPVP.setEnabled(false);
				butIvaCompras.setEnabled(false);

				if (m_produto.Medic_AplicaMCF == 1) {
					evalPreco.setValor(ret.curPrecoBase);

					evalPVP.setValor(ret.curPVP);
				} else {
					evalPreco.setValor(ret.curPreco);
					if (ret.encontrou == true) {
						if (m_produto.Medic_RetiraIvaCompras == 1) {
							if (ret.Preco_Medic > 0.0)
								evalPVP.setValor(ret.Preco_Medic);
						}
					}
				}

				evalD1.setValor(ret.curDescontoPer1);
				evalD2.setValor(ret.curDescontoPer2);
				evalD3.setValor(ret.curDescontoPer3);
			} else {
				new SetMedicMC().execute();

				if (m_produto.Medic_AplicaMCF == 1) {
					butMedic.setEnabled(true);
				}
				evalPreco.setEnabled(true);
				evalPreco.setEnabled_EditOnAlert(true);
				evalPVP.setEnabled(true);
				evalD1.setEnabled(true);
				evalD2.setEnabled(true);
				evalD3.setEnabled(true);
				butPVP.setEnabled(true);
				butIvaCompras.setEnabled(true);
				
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			DB_Transf mTransf = new DB_Transf(m_ctx, m_tempdb3Name_1);
			mTransf.open();

			String strSQLMovPro = "Select * from MovProduto " + "Where "
					+ "Codigo=? " + "and Terceiro=? ";
			strSQLMovPro = strSQLMovPro + " and AfectaSTK='E+' ";
			String[] sqlArgs = new String[] { String.valueOf(mProduto),
					String.valueOf(mFornecedor) };
			if (mLote.trim().length() > 0) {
				strSQLMovPro = strSQLMovPro + "and lote=? ";
				sqlArgs = new String[] { String.valueOf(mProduto),
						String.valueOf(mFornecedor), mLote };
			}

			Cursor xc = mTransf.Database().rawQuery(strSQLMovPro, sqlArgs);
			if (xc != null) {
				if (xc.moveToFirst()) {
					ret.encontrou = true;

					ret.curDescontoPer1 = xc.getDouble(xc
							.getColumnIndex("DescontoPer1"));
					ret.curDescontoPer2 = xc.getDouble(xc
							.getColumnIndex("DescontoPer2"));
					ret.curDescontoPer3 = xc.getDouble(xc
							.getColumnIndex("DescontoPer3"));
					ret.curPreco = xc
							.getDouble(xc.getColumnIndex("Preco"));
					ret.Preco_Medic = xc.getDouble(xc
							.getColumnIndex("Preco_Medic"));
					// ------------------------- MEDICAMENTOS MC
					if (m_produto.Medic_AplicaMCF == 1
							|| m_produto.Medic_Guarda_MCF == 1) {

						ret.curArm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Perc"));
						ret.curArm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Valor"));

						ret.curFarm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Perc"));
						ret.curFarm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Valor"));

						ret.curFarm_Fee = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Fee"));
						ret.curFarm_INF = xc.getDouble(xc
								.getColumnIndex("MC_Farm_INF"));

						ret.curPrecoBase = xc.getDouble(xc
								.getColumnIndex("MC_PrecoBase"));
						ret.curValorMargem = xc.getDouble(xc
								.getColumnIndex("MC_ValorMargem"));

						ret.strEscalao = xc.getString(xc
								.getColumnIndex("MC_Escalao"));
						ret.curPVP = xc.getDouble(xc.getColumnIndex("MC_PVP"));
						ret.curPort1041 = xc.getDouble(xc
								.getColumnIndex("MC_Port1041"));
						ret.curPVA = xc.getDouble(xc.getColumnIndex("MC_PVA"));
						ret.curPVPMAX = xc.getDouble(xc
								.getColumnIndex("MC_PVPMax"));
					}
				}
				xc.close();
				xc = null;
			}

			strSQLMovPro = "Select * from MovProduto " + "Where " + "Codigo=? "
					+ "and Terceiro=? ";
			strSQLMovPro = strSQLMovPro + " and AfectaSTK='S+' ";
			sqlArgs = new String[] { String.valueOf(mProduto),
					String.valueOf(mCliente) };
			if (mLote.trim().length() > 0) {
				strSQLMovPro = strSQLMovPro + "and lote=? ";
				sqlArgs = new String[] { String.valueOf(mProduto),
						String.valueOf(mCliente), mLote };
			}

			xc = mTransf.Database().rawQuery(strSQLMovPro, sqlArgs);
			if (xc != null) {
				if (xc.moveToFirst()) {
					ret_cli.encontrou = true;

					ret_cli.curDescontoPer1 = xc.getDouble(xc
							.getColumnIndex("DescontoPer1"));
					ret_cli.curDescontoPer2 = xc.getDouble(xc
							.getColumnIndex("DescontoPer2"));
					ret_cli.curDescontoPer3 = xc.getDouble(xc
							.getColumnIndex("DescontoPer3"));
					ret_cli.curPreco = xc.getDouble(xc
							.getColumnIndex("Preco"));
					ret_cli.Preco_Medic = xc.getDouble(xc
							.getColumnIndex("Preco_Medic"));
					// ------------------------- MEDICAMENTOS MC
					if (m_produto.Medic_AplicaMC == 1
							|| m_produto.Medic_Guarda_MC == 1) {

						ret_cli.curArm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Perc"));
						ret_cli.curArm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Arm_Valor"));

						ret_cli.curFarm_Perc = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Perc"));
						ret_cli.curFarm_Valor = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Valor"));

						ret_cli.curFarm_Fee = xc.getDouble(xc
								.getColumnIndex("MC_Farm_Fee"));
						ret_cli.curFarm_INF = xc.getDouble(xc
								.getColumnIndex("MC_Farm_INF"));

						ret_cli.curPrecoBase = xc.getDouble(xc
								.getColumnIndex("MC_PrecoBase"));
						ret_cli.curValorMargem = xc.getDouble(xc
								.getColumnIndex("MC_ValorMargem"));

						ret_cli.strEscalao = xc.getString(xc
								.getColumnIndex("MC_Escalao"));
						ret_cli.curPVP = xc.getDouble(xc
								.getColumnIndex("MC_PVP"));
						ret_cli.curPort1041 = xc.getDouble(xc
								.getColumnIndex("MC_Port1041"));
						ret_cli.curPVA = xc.getDouble(xc
								.getColumnIndex("MC_PVA"));
						ret_cli.curPVPMAX = xc.getDouble(xc
								.getColumnIndex("MC_PVPMax"));
					}
				}
				xc.close();
				xc = null;
			}

			mTransf.close();

			return null;
		}
	}
	
	
	/**
	 * Fills eselLote with one product's lots from the local TabLotes. Reload_e_Seleciona also
	 * selects a given code after loading; when a barcode was scanned, its lot is selected and, in
	 * quick mode, the line is saved.
	 */
	private class CarregaLotes {
		
		Produto_OL m_produto;
		
		public CarregaLotes(Produto_OL pProdOL){
			m_produto = pProdOL;
		}
		
		/**
		 * These three fields are set by Reload_e_Seleciona before its task starts and read by that
		 * task; onPostExecute resets tempreload after one use, while a plain Carrega leaves them
		 * unchanged.
		 */
		boolean tempreload=false;
		String tempchaveToselect="";
		boolean mNaoExisteLoteCria = false;
		/**
		 * Reloads the list and selects chaveToselect; NaoExisteLoteCria true also lets a barcode
		 * lot that is not listed be created during the load.
		 */
		public void Reload_e_Seleciona(String chaveToselect,boolean NaoExisteLoteCria){
			tempreload=true;
			tempchaveToselect=chaveToselect;
			mNaoExisteLoteCria = NaoExisteLoteCria;
			new CarregaEselLotes().execute(m_produto);
		}
		
		public void Carrega(){
			new CarregaEselLotes().execute(m_produto);
		}
		
		private class CarregaEselLotes extends
				AsyncTask<Produto_OL, Void, String> {

			
			/**
			 * Set when a barcode lot was not created because its validity date is already past;
			 * mDtValLida holds that date, formatted for the alert.
			 */
			private boolean mNaoCriouDtVal = false;
			private String mDtValLida = "";
			@Override
			protected void onPostExecute(String eselData) {
				super.onPostExecute(eselData);
				
				// Reports the lot that was not created and asks the user to check the data and
				// create it by hand.
				if (mNaoCriouDtVal) {
					(new Alert(m_ctx))
							.ShowInfoAlert(
									"Atenção:",
									"Não foi possível criar o Lote por ter sido detectada Data de Validade Expirada ("
											+ mDtValLida
											+ ").\r\n"
											+ "Por favor confirme os dados e crie o Lote manualmente.",
									"Ok");
					
				}
				
				// The item layouts differ by screen size only.
				if (bigscr) {
					eselLote.SetLista(eselData, MainMod.Esel_SepField, MainMod.Esel_SepReg,
							R.layout.eselcustomitem_13);
				} else {
					eselLote.SetLista(eselData, MainMod.Esel_SepField, MainMod.Esel_SepReg,
							R.layout.eselcustomitem_10);
				}

				// A requested key is selected once and the reload flag cleared.
				if (tempreload) {
					
					tempreload = false;
					eselLote.SetChave(tempchaveToselect);
				}
				
				// A scanned lot is selected after any requested key, so the scan wins when both
				// are set.
				if (mConteudoCodBarras != null){
					eselLote.SetChave(mConteudoCodBarras.getLote());

					// Quick mode saves as soon as the list is loaded, since the lot is already
					// known from the barcode; LoadDadosProduto leaves lot products to this point.
					if (chkLancaRapido.isChecked()
							&& mConteudoCodBarras != null) {
						if (mConteudoCodBarras.getCodProduto().trim().length() > 0) {
							butGravar.performClick();
						}
					}
				}
			}

			@Override
			protected String doInBackground(Produto_OL... params) {
				Produto_OL lProd = params[0];

				DB_Transf mTransf = new DB_Transf(m_ctx, m_tempdb3Name_1);
				mTransf.open();
				StringBuilder sb1 = new StringBuilder();
				StringBuilder sb2 = new StringBuilder();
				// Products whose Lote is "1" list lots newest first, by manufacture date when
				// ControlaDataValidade_Fabrico is 1 and by validity date otherwise; other products
				// list them by code.
				if (lProd.Lote.equals("1")) {
					if (lProd.ControlaDataValidade_Fabrico == 1) {
						sb2.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by DataFabrico DESC");
					} else {
						sb2.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by DataValidade DESC");
					}
				} else {
					sb2.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by Codigo");
				}

				// Each entry is key, field separator, label, record separator. The first entry has
				// an empty key and the label "Lotes - Vazio", and the second has the ADICIONAR key
				// that opens lot creation.
				sb1.append(MainMod.Esel_SepField);
				sb1.append("Lotes - Vazio");
				sb1.append(MainMod.Esel_SepReg);
				sb1.append("ADICIONAR");
				sb1.append(MainMod.Esel_SepField);
				sb1.append("CRIAR NOVO REGISTO");
				sb1.append(MainMod.Esel_SepReg);

				String[] sArgs = new String[] { lProd.Codigo };
				Cursor c = mTransf.Database().rawQuery(sb2.toString(), sArgs);
				// Each lot is labelled with its code padded by ZerarD to 20 and its formatted
				// dates, empty inside the brackets when missing; a row that throws is printed and
				// the loop goes on.
				while (c.moveToNext()) {
					try {
						String strDtFabrico = c.getString(c
								.getColumnIndex("DataFabrico"));
						String strDtValidade = c.getString(c
								.getColumnIndex("DataValidade"));

						sb1.append(c.getString(c.getColumnIndex("Codigo")));
						sb1.append(MainMod.Esel_SepField);
						sb1.append("Cód.[");
						sb1.append(Funcoes.ZerarD(c.getString(c
								.getColumnIndex("Codigo")), 20, " "));
						sb1.append("]");
						sb1.append("\nFab.[");
						if (strDtFabrico != null
								&& strDtFabrico.trim().length() != 0)
							sb1.append(Funcoes.gData(strDtFabrico));
						sb1.append("]");
						sb1.append("\nVal.[");
						if (strDtValidade != null
								&& strDtValidade.trim().length() != 0)
							sb1.append(Funcoes.gData(strDtValidade));
						sb1.append("]");
						sb1.append(MainMod.Esel_SepReg);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				c.close();

				// CASO FOR AUTO-RECARREGAR
				if (tempreload) {
					// During such a reload with a scanned barcode, a lot not yet listed (matched
					// as its code followed by the field separator) is inserted. It gets today's
					// manufacture date and a fixed default validity when the barcode has none, and
					// is appended to the list.
					if (mNaoExisteLoteCria) {
						if (mConteudoCodBarras != null){
						if (sb1.toString().contains(
								tempchaveToselect + MainMod.Esel_SepField) == false) {
							// CRIAR LOTE

							String strDtFabrico = mConteudoCodBarras.getDataFabrico();
							if (strDtFabrico.trim().length() == 0)
								strDtFabrico = Funcoes.getCurrentDateAMD();

							if (mConteudoCodBarras.getDataValidade().trim()
									.length() == 0)
								mConteudoCodBarras.setDataValidade("2100-12-31");

							// A validity earlier than today, compared as strings, stops the
							// creation; the list is returned without the lot and onPostExecute
							// explains why.
							if (mConteudoCodBarras.getDataValidade().trim()
									.length() > 0)
								if (mConteudoCodBarras.getDataValidade()
										.compareTo(Funcoes.getCurrentDateAMD()) < 0) {
									
									mNaoCriouDtVal = true;
									mDtValLida =Funcoes.gData(mConteudoCodBarras.getDataValidade());
									
									mTransf.close();
									// The database is closed before this early return as on the
									// normal path.
									return sb1.toString();
								}

							ContentValues args = new ContentValues();
							args.put("Codigo", mConteudoCodBarras.getLote());
							args.put("Descricao", mConteudoCodBarras.getLote());
							args.put("DataFabrico", strDtFabrico);
							args.put("DataValidade",
									mConteudoCodBarras.getDataValidade());
							args.put("Produto", m_produto.Codigo);
							mTransf.Insert("TabLotes", args);

							sb1.append(mConteudoCodBarras.getLote());
							sb1.append(MainMod.Esel_SepField);
							sb1.append("C.[");
							sb1.append(Funcoes.ZerarD(
									mConteudoCodBarras.getLote(), 20, " "));
							sb1.append("]");
							sb1.append("F.[");
							sb1.append(Funcoes.gData(strDtFabrico));
							sb1.append("]");
							sb1.append(" V.[");
							sb1.append(Funcoes.gData(mConteudoCodBarras
									.getDataValidade()));
							sb1.append("]");
							sb1.append(MainMod.Esel_SepReg);
						}
					}
				}
				}
				mTransf.close();
				return sb1.toString();
			}
		}
	}
}
