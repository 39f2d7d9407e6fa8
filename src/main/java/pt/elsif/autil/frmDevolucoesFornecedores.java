package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;

public class frmDevolucoesFornecedores extends Activity {

    /**
     * Holds the price, margin and discount figures of one movement line. Every number starts at
     * zero and encontrou at false, so a new instance carries no values until it is filled in.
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
    	
    	boolean encontrou= false;
    }
	
    
    
	ListViewManager lvwMovimentos;
	Valor evalQuantidade;
	Valor evalPVP;
	Valor evalD1;
	Valor evalD2;
	Valor evalD3;	
	Valor evalPreco;	
	Esel eselLote;
	TextView tvDescricao;
	Esel eselArmazem;
	Esel eselLocalizacao;
	RelativeLayout m_lo_Lote;
	EditText txtProduto;

	EditText txtNumDevolucao;
	EditText txtObservacoes;

	LinearLayout lo_SerialNumber;
	EditText txtSerialNumber;

	CarregaLotes ceselLotes;
	ArrayList<String> mCodigosTeste;

	// Margens e preços
	MCPreco_RetVal mMedicMargens;
	MCPreco_RetVal mMedicMargens_Cli;
	MCPrecosMargens_MovPro mMedicMargens_MovPro;
	MCPrecosMargens_MovPro mMedicMargens_MovPro_Cli;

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
	
	EToggleButton chkLancaRapido;

	ImageButton butLancamentos;
	ImageButton butMovimentos;
	
	Button butCliente;
	Button butClienteCasa;
	Button butFornecedores;
	Button butPVP;
	Button butIvaCompras;
	CheckBox chkLancaComoProCasa;
	
	// Ultimo cliente e fornecedor
	RegistoTabela_OL m_cliente= null;
	RegistoTabela_OL m_cliente_casa= null;
	RegistoTabela_OL m_fornecedor= null;

	ViewFlipper m_vflipper;
	/**
	 * Boxed Boolean, so it is null until assigned; unboxing it in a condition before then throws a
	 * NullPointerException.
	 */
	Boolean bigscr;
	
	Context m_ctx;
	Utilizador m_utilizador;

	private boolean mShowAllColumns = false;

	private String lastErrorMsg = "";
	private boolean isWarn = false;


	private ZebraScanner mZebraScanner;

	// Controlo MVO
	private int mAplicaControloMVO= 0;
	
	private String m_tempdb3Name_1= "AUtilOnlineTransf_vp.db";

    private String m_tempdb3Name_2= "AUtilOnlineTransf_mt.db";
    
    private String m_dbname_listview_movtrocas= "";
    
	// ESEL layout
	int esel_item_layout= 0;
	
	// Vendedor associado ao documento
	String m_vendedor= "";

	// Produto
	Produto_OL m_produto= null;
	
	// CortesCodigoProduto
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto= null;	
	private ConteudoCodBarras mConteudoCodBarras= null;
	
	// CTabDescProQuant
	private ArrayList<CTabDescProQuant> mDescProQuant= new ArrayList<CTabDescProQuant>();

	private boolean mInibirLanca = false;

	// Intent base para abrir este ecrã com o utilizador e o vendedor
	public static Intent GetBaseIntent(Context context, Utilizador utilizador, String vendedor)
	{
		Intent intent = new Intent(context, frmDevolucoesFornecedores.class);
		Bundle bundle = new Bundle();
		// The Utilizador goes in through putSerializable, so that class must stay Serializable,
		// and whatever reads these extras must use the same "Utilizador" and "Vendedor" keys.
		bundle.putSerializable("Utilizador", utilizador);
		bundle.putString("Vendedor", vendedor);
		// putExtras copies the bundle's entries into the intent, so changing the bundle after this
		// line does not change the intent.
		intent.putExtras(bundle);
		return intent;
	}
}
