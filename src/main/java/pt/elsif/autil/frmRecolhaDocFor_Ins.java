/*
 * Lets a user add or edit one line of a supplier document (a DocFor row) from a scanned or typed
 * product code, then records the line and updates the inventory keys. A code goes through
 * butVerProduto, which converts and looks it up in Produtos, rejects blocked or other-supplier
 * products, and then shows the lot and reference selectors the product needs. Saving then runs
 * butGravar, AT_VerificaGravar (serial checks off the UI thread), Gravar (field validation),
 * GravaLinha_antes (stock check) and GravaLinha, which builds the row and hands it to
 * InsertUpdateDocFor. The steps share m_produto, mConteudoCodBarras, mMedicMargens and m_modo,
 * which is "N" for insert and "A" for edit. In insert mode with fast launch on, a product needing
 * no further choices is saved as soon as it validates.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * onCreate reads every extra that GetBaseIntent puts, so the activity is meant to be started
 * through that intent.
 */
public class frmRecolhaDocFor_Ins extends Activity {
	//
	Context m_ctx;
	/**
	 * Every branch in the class compares this with "N" (insert) or "A" (edit); the titles set in
	 * onCreate show which is which.
	 */
	String m_modo = "";
	/**
	 * NumRegisto of the DocFor row being edited in mode "A". It is also the row that the
	 * duplicate-serial search in AT_VerificaGravar leaves out.
	 */
	int m_numregisto = 0;
	Utilizador m_utilizador;
	String m_vendedor;
	String m_tipo;
	/**
	 * Its Codigo drives the default warehouse and location lookups, the supplier ownership check,
	 * the Fornece column and the stock and MVO checks.
	 */
	Fornecedor m_fornecedor;

	EditText txtProduto;
	TextView lblDescProduto;
	ImageButton butMais, butMenos;

	Valor evalQuantidade;
	Esel eselArmazens;
	Esel eselLocalizacoes;
	ImageButton butGravar,butVerProduto;
	ImageButton butPesquisaProduto;
	ImageButton butAddProd;
	ImageButton butPesqLote, butPesqEstacao,butPesqSexo,butPesqReferencia,butPesqModelo, butPesqCor,butPesqTamanho,butPesqComprimento;

	EditText txtMultiSN;
	TextView lblMultiSN;
	LinearLayout lo_SerialInput;
	LinearLayout lo_SerialNumber;
	EditText txtSerialNumber;

	/**
	 * When checked in insert mode, a validated product with no lots and no references is saved at
	 * once. A barcode-driven lot reload also saves automatically. The state is stored under the
	 * setting "chkLancaRapido".
	 */
	EToggleButton chkLancaRapido;

	Esel eselLotes;
	/**
	 * Replaced by a new CarregaLotes, bound to the code, each time a product with lots is
	 * validated. The lot-creation callback reloads through it.
	 */
	CarregaLotes ceselLotes;
	RelativeLayout relLote;
	//
	Esel eselEstacao,eselSexo,eselReferencia,eselModelo,eselCor,eselTamanho,eselComprimento;
	RelativeLayout relEstacao,relSexo,relReferencia,relModelo,relCor,relTamanho,relComprimento;
	/**
	 * Built by CarregaReferencias each time a product with references validates. The "create new"
	 * callbacks use them to reload and select the key just created.
	 */
	CarregaEsel ceselEstacao,ceselSexo,ceselReferencia,ceselModelo,ceselCor,ceselTamanho,ceselComprimento;
	//
	Produto m_produto;
	cPesqDescricao m_pesqdescpro;

	/**
	 * Set to 0 on big displays and to a compact item layout otherwise. It is passed to every
	 * CarregaEsel built here.
	 */
	int item_layout_esel;
	boolean bigscr;

	RegistoDocFor m_regDocFor;
	/**
	 * Set while the lot-validity confirmation is open, so that scanner events are dropped and a
	 * new read cannot start another line before the user answers.
	 */
	private boolean mInibirLanca = false;

	CheckBox chkAltPreco;
	private CheckBox chkFixaQuant;
	Valor evalPreco;
	private Button butMedicamentos;
	/**
	 * Medicine margin values written into the MC_ columns of the saved row. Each product
	 * validation resets it to a fresh instance. The margin dialog replaces it on OK, and a price
	 * change recalculates it for products with Medic equal to 1.
	 */
	MCPreco_RetVal mMedicMargens;
	
	/**
	 * Queue of codes. While it holds any, butAddProd feeds the first to the scanner simulation and
	 * removes it, instead of opening product creation.
	 */
	private ArrayList<String> mCodigosTeste; 
	
    /**
     * Parsed content of the last scan that carried a product code. It supplies serial, lot, dates
     * and UDI to validation and saving. It is set to null after each saved line and when a scan
     * carries no product code.
     */
    private ConteudoCodBarras mConteudoCodBarras = null;
    private ZebraScanner mZebraScanner;

	// ================== Activity ====================================
	//
	public static Intent GetBaseIntent(Context ctx, String modo, int m_numregisto, Utilizador m_utilizador,
			String m_vendedor, String m_tipo, Fornecedor m_fornecedor) {
		//
		Intent att = new Intent(ctx, frmRecolhaDocFor_Ins.class);
		// passa parametro...
		Bundle bundle = new Bundle();
		// These keys must match the ones onCreate reads back. Utilizador and Fornecedor travel as
		// Serializable objects.
		bundle.putString("Modo", modo);
		bundle.putInt("NumRegisto", m_numregisto);
		bundle.putSerializable("Utilizador", m_utilizador);
		bundle.putString("Vendedor", m_vendedor);
		bundle.putString("Tipo", m_tipo);
		bundle.putSerializable("Fornecedor", m_fornecedor);

		att.putExtras(bundle);
		return att;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before anything else, because butAddProd reads its size on every click.
		mCodigosTeste = new ArrayList<>();
		
		m_ctx = this;
		Bundle bundle = getIntent().getExtras();
		// The mode is read first because the title, the loading of the stored row and every
		// selector loader branch on it.
		m_modo = bundle.getString("Modo");
		m_numregisto = bundle.getInt("NumRegisto");

		if (m_modo.equals("A")) {
			setTitle("Recolha de Doc. Fornecedores (Editar)");
			// The stored row is loaded synchronously here, before any selector is built, because
			// the warehouse, location, lot and reference loaders select keys taken from it.
			m_regDocFor = new RegistoDocFor(this.m_numregisto);
		} else {
			setTitle("Recolha de Doc. Fornecedores (Inserir)");
		}

		mMedicMargens = new MCPreco_RetVal();
		
		m_utilizador = (Utilizador) bundle.getSerializable("Utilizador");
		m_vendedor = bundle.getString("Vendedor");
		m_tipo = bundle.getString("Tipo");
		m_fornecedor = (Fornecedor) bundle.getSerializable("Fornecedor");
		//
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr == true) {
			item_layout_esel = 0;
			setContentView(R.layout.frmrecolhadocfor_adicionar_tab);
		} else {
			item_layout_esel = R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolhadocfor_adicionar);
		}

		//
		lo_SerialNumber = (LinearLayout) findViewById(R.id.frmRecolhaDocFor_Adicionar_LOSerialNumber);
		chkFixaQuant=(CheckBox) findViewById(R.id.chkFixaQuant);

		txtMultiSN = (EditText) findViewById(R.id.frmRecolhaDocFor_Adicionar_txtMultiSN);
		lblMultiSN = (TextView) findViewById(R.id.frmRecolhaDocFor_Adicionar_lblMultiSN);
		lo_SerialInput = (LinearLayout) findViewById(R.id.frmRecolhaDocFor_Adicionar_loSerialInput);
		txtSerialNumber = (EditText) findViewById(R.id.frmRecolhaDocFor_Adicionar_txtNumeroSerie);
		eselArmazens = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselArmazem);
		eselLocalizacoes = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselLocalizacao);
		txtProduto = (EditText) findViewById(R.id.frmRecolhaDocFor_Adicionar_txtProduto);
		evalQuantidade = (Valor) findViewById(R.id.frmRecolhaDocFor_Adicionar_evalQuantidade);
		// The quantity field is not typed into directly. With setEditOnAlert(true) it is changed
		// through an alert, or by the plus and minus buttons, scans and resets.
		evalQuantidade.setEnabled(false);
		evalQuantidade.setEditOnAlert(true);
		evalQuantidade.setNumDec(MainMod.Config_CasaDecQuant);

		// ======== Medicamentos =======================
		butMedicamentos = (Button) findViewById(R.id.frmRecolhaDocFor_butMedicamentos);
		// Opens the margin dialog with the supplier, the validated product code, the lot key and
		// the current price. Only an OK close (tag 1) replaces mMedicMargens. The chkAltPreco
		// listener enables this button only when a validated product has Medic equal to 1 and the
		// price box is checked.
		butMedicamentos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					frmMargemComercial_Edit mc = new frmMargemComercial_Edit(m_ctx);
					mc.SetOnDialogClosedListener(new frmMargemComercial_Edit.DialogClosedListener() {
						@Override
						public void DialogClosed(int tag, MCPreco_RetVal RetVal) {
							if (tag == 1) {
								// OK
								mMedicMargens = RetVal;
							}
						}
					});
					//
					mc.ShowDialog(MainMod.GetUtilizadorFromLogin(m_ctx, MainMod.Utilizador), "F",
							m_fornecedor.Codigo, m_produto.Codigo, eselLotes.GetChave(), evalPreco.getValor(), false,
							mMedicMargens);
			}
		});

		// ======== Preco =======================
		int APreco=SaveSettings.getIntSetting(m_ctx,"DocFor_AltPreco",0);
		evalPreco = (Valor) findViewById(R.id.frmRecolhaDocFor_Adicionar_evalPreco);
		evalPreco.setEnabled(false);
		evalPreco.setEditOnAlert(Funcoes.IntToBool(APreco));
		evalPreco.setNumDec(MainMod.Config_CasaDecPreco);
		evalPreco.setOnValorChangedListener(new Valor.onValorChangedListener(){
			@Override
			public void onValorChanged(View v) {
				// For a medicine, each price change recalculates the margins from the typed
				// product code and the new price. A database is opened just for the call and
				// closed right after.
				if (m_produto != null) {
					if (m_produto.Medic == 1) {
						DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						mEmpresa.open();
						mMedicMargens = MedicMC.MC_Preco_cur(m_ctx, "F", m_fornecedor.Codigo, txtProduto.getText().toString(), evalPreco.getValor(), false,false, mEmpresa.Database(),null);
						mEmpresa.close();
					}
				}
			}
		});

		//
		chkAltPreco = (CheckBox) findViewById(R.id.frmRecolhaDocFor_Adicionar_chkAltPreco);
		// Persists the choice, re-evaluates the medicines button for the current product and
		// toggles price editing. Unchecking also clears the price: a price of 4.50 becomes 0 once
		// the box is unchecked.
		chkAltPreco.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//
				int APreco=Funcoes.BoolToInt(chkAltPreco.isChecked());
				SaveSettings.setIntSetting(m_ctx, "DocFor_AltPreco",APreco);
				if (m_produto != null){
					if (m_produto.Medic == 1) {
						butMedicamentos.setEnabled(chkAltPreco.isChecked());
					}else{
						butMedicamentos.setEnabled(false);
					}
				}else{
					butMedicamentos.setEnabled(false);					
				}					
				//
				evalPreco.setEditOnAlert(chkAltPreco.isChecked());
				if (APreco==0){
					evalPreco.setValor(0);
				}
			}
		});
		// CompoundButton calls the listener only when the state actually changes, so restoring a
		// value equal to the current state runs none of its side effects.
		chkAltPreco.setChecked(Funcoes.IntToBool(APreco));
		//
		lblDescProduto = (TextView) findViewById(R.id.frmRecolhaDocFor_Adicionar_txtDescricaoProduto);
		chkLancaRapido = (EToggleButton) findViewById(R.id.frmRecolhaDocFor_Adicionar_chkLancaScanner);
		txtProduto.setHint("Código do Produto");
		evalQuantidade.setHint("Quantidade");

		// Pesquisa de Descrição
		m_pesqdescpro = (cPesqDescricao) findViewById(R.id.frmRecolhaDocFor_Adicionar_PesqProDesc);
		// Picking a description puts that product code in the field and validates it through the
		// same path as a typed code.
		m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {

			@Override
			public void onClicou(String descricao) {
				txtProduto.setText(descricao);
				butVerProduto.performClick();
			}

		});
		//
		// Armazens
		CarregaEsel ceselArmazens = new CarregaEsel(m_ctx, eselArmazens,
				"Select * from ProdutosInventarioTabelas Where Tabela='Armazens' order by Codigo", "Codigo",
				"Descricao", "[]", "eselArmazens", item_layout_esel);
		// The empty-key pre-item lets no warehouse be chosen; Gravar then rejects the line with
		// "Tem que preencher o Armazém!".
		ceselArmazens.AddPreItems("", "Armazém", "");
		ceselArmazens.setOnFinishedListener(new CarregaEsel.onFinishedListener() {

			@Override
			public void onFinished() {
				// In insert mode the warehouse falls back to the newest DocFor row for this
				// movement type and supplier, then a non-blank configured default overrides it.
				// Fast launch is restored from settings and, when on, the quantity starts at 1
				// unless it is fixed.
				if (m_modo.equals("N")) {
					// Nao tem qdo esta a editar, esta a ler
					// do registo em causa (basta logo a armazens)!
					eselArmazens.SetChave(GetArmazem(m_tipo, m_fornecedor.Codigo));
					// LancaRapido
					int lancaRapido = Funcoes.GetSettings_Int(m_ctx, "chkLancaRapido");
					chkLancaRapido.setChecked(lancaRapido == 1, true);
					chkLancaRapido.setEnabled(true);
					if (chkLancaRapido.isChecked()) {
						if (!chkFixaQuant.isChecked()) {
							evalQuantidade.setValor(1);
						}
					}
					if (MainMod.Conf_ArmazemDef.trim().length() > 0) {
						eselArmazens.SetChave(MainMod.Conf_ArmazemDef);
					}
				} else {
					// LancaRapido Desligado
					chkLancaRapido.setChecked(false, true);
					chkLancaRapido.setEnabled(false);
				}
			}
		});
		// Se for edicao do registo num.
		if (m_modo.equals("A")) {
			// The edit path loads the list and selects the stored warehouse. The insert path loads
			// it plain and leaves selection to onFinished.
			ceselArmazens.Load_e_Seleciona(m_regDocFor.Armazem);
		} else {
			ceselArmazens.Carrega();
		}

		//
		CarregaEsel ceselLoc = new CarregaEsel(m_ctx, eselLocalizacoes,
				"Select * from ProdutosInventarioTabelas Where Tabela='Localizacao' order by Codigo", "Codigo",
				"Descricao", "[]", "eselLocalizacoes", item_layout_esel);
		ceselLoc.AddPreItems("", "Localização", "");
		ceselLoc.setOnFinishedListener(new CarregaEsel.onFinishedListener() {

			@Override
			public void onFinished() {
				if (m_modo.equals("N")) {
					// Nao tem qdo esta a editar, esta a ler
					// do registo em causa (basta logo a armazens)!
					eselLocalizacoes.SetChave(GetLocalizacao(m_tipo, m_fornecedor.Codigo));
					// Unlike the warehouse default, this default location is tested with length()
					// and no trim, so any non-empty text overrides the last used location.
					if (MainMod.Conf_LocalizacaoDef.length() > 0) {
						eselLocalizacoes.SetChave(MainMod.Conf_LocalizacaoDef);
					}
				}
			}
		});
		// Se for edicao do registo num.
		if (m_modo.equals("A")) {
			ceselLoc.Load_e_Seleciona(m_regDocFor.Localizacao);
		} else {
			ceselLoc.Carrega();
		}
		//
		relLote = (RelativeLayout) findViewById(R.id.relLote);

		//
		relEstacao = (RelativeLayout) findViewById(R.id.relEstacao);
		relSexo = (RelativeLayout) findViewById(R.id.relSexo);
		relReferencia = (RelativeLayout) findViewById(R.id.relReferencia);
		relModelo = (RelativeLayout) findViewById(R.id.relModelo);
		relCor = (RelativeLayout) findViewById(R.id.relCor);
		relTamanho = (RelativeLayout) findViewById(R.id.relTamanho);
		relComprimento = (RelativeLayout) findViewById(R.id.relComprimento);

		// esels
		eselLotes = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselLote);
		//
		eselEstacao = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselEstacao);
		eselSexo = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselSexo);
		eselReferencia = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselReferencia);
		eselModelo = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselModelo);
		eselCor = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselCor);
		eselTamanho = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselTamanho);
		eselComprimento = (Esel) findViewById(R.id.frmRecolhaDocFor_Adicionar_eselComprimento);

		// esels - On Click
		// Lotes:
		eselLotes.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				//
				if (eselLotes.GetChave().equals("ADICIONAR")) {
					// Cria um novo lote
					CriaRegistoTabelaLotes tabLotes = new CriaRegistoTabelaLotes(m_ctx, txtProduto.getText()
							.toString(), "TabLotes", "Criação de Lote", 20, 30, false);
					tabLotes.ShowCria();
					tabLotes.setOnCriouLoteListener(new CriaRegistoTabelaLotes.onCriouLoteListener() {

						@Override
						public void onCriouLote(String chave, String descricao) {
							ceselLotes.Reload_e_Seleciona(chave, false);
						}
					});
					tabLotes.setOnFechouLoteListener(new CriaRegistoTabelaLotes.onFechouLoteListener() {

						@Override
						public void onFechouLote() {
							// Reabre o esel para selecionar outro
							eselLotes.performClick();
						}
					});
					// Reset
					eselLotes.SetChave("");
				}
			}
		});

		// Estacao
		eselEstacao.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				// Same pattern as the lot selector, on the common tables. The entry "ADICIONAR"
				// comes from CarregaReferencias. A created key is selected through
				// Load_e_Seleciona, closing reopens the selector, and the key is reset so the
				// sentinel is never saved. The remaining six selectors below repeat this with
				// their own table names.
				if (eselEstacao.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"TabEstacao", "Criação de " + MainMod.EMP_NomeEstacao, 1, 15, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselEstacao.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselEstacao.performClick();
						}
					});
					// Reset
					eselEstacao.SetChave("");
				}
			}
		});
		// Sexo
		eselSexo.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				if (eselSexo.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"TabSexo", "Criação de " + MainMod.EMP_NomeSexo, 1, 15, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselSexo.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselSexo.performClick();
						}
					});
					// Reset
					eselSexo.SetChave("");
				}
			}
		});
		// Referencia
		eselReferencia.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				if (eselReferencia.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"Referencias", "Criação de " + MainMod.EMP_NomeReferencia, 20, 20, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselReferencia.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselReferencia.performClick();
						}
					});
					// Reset
					eselReferencia.SetChave("");
				}
			}
		});
		// Modelo
		eselModelo.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				if (eselModelo.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"Modelos", "Criação de " + MainMod.EMP_NomeModelo, 10, 15, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselModelo.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselModelo.performClick();
						}
					});
					// Reset
					eselModelo.SetChave("");
				}
			}
		});
		// Cor
		eselCor.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				if (eselCor.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"Cores", "Criação de " + MainMod.EMP_NomeCor, 10, 15, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselCor.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselCor.performClick();
						}
					});
					// Reset
					eselCor.SetChave("");
				}
			}
		});
		// Tamanho
		eselTamanho.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				if (eselTamanho.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"Tamanhos", "Criação de " + MainMod.EMP_NomeTamanho, 5, 15, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselTamanho.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselTamanho.performClick();
						}
					});
					// Reset
					eselTamanho.SetChave("");
				}
			}
		});
		// Comprimento
		eselComprimento.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				if (eselComprimento.GetChave().equals("ADICIONAR")) {
					// Cria um novo registo
					CriaRegistoTabelaComum tabComum = new CriaRegistoTabelaComum(m_ctx, "ProdutosInventarioTabelas",
							"Comprimentos", "Criação de " + MainMod.EMP_NomeComprimento, 5, 15, false);
					tabComum.ShowCria();
					tabComum.setOnCriouListener(new CriaRegistoTabelaComum.onCriouListener() {

						@Override
						public void onCriou(String chave, String descricao) {
							ceselComprimento.Load_e_Seleciona(chave);
						}
					});
					tabComum.setOnFechouListener(new CriaRegistoTabelaComum.onFechouListener() {

						@Override
						public void onFechou() {
							// Reabre o esel para selecionar outro
							eselComprimento.performClick();
						}
					});
					// Reset
					eselComprimento.SetChave("");
				}
			}
		});

		// Pesquisa de Descrição dos Campos do ESEL
		// Lote
		butPesqLote = (ImageButton) findViewById(R.id.butPesqLote);
		// The search dialog gets a title, the table name and the current product text. The key it
		// returns is written into the matching selector whether or not btPressed is set. The six
		// search buttons after this one work the same way on their tables.
		butPesqLote.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Lotes
				Dlg_PesqTabelas dlg_pesqLote = new Dlg_PesqTabelas(m_ctx, "Tabela de Lotes", "TabLotes", txtProduto
						.getText().toString());
				dlg_pesqLote.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselLotes.SetChave(resChave);
					}
				});
				dlg_pesqLote.show();
			}
		});
		// Estacao
		butPesqEstacao = (ImageButton) findViewById(R.id.butPesqEstacao);
		butPesqEstacao.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Estações
				Dlg_PesqTabelas dlg_pesqEstacao = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeEstacao, "TabEstacao",
						txtProduto.getText().toString());
				dlg_pesqEstacao.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselEstacao.SetChave(resChave);
					}
				});
				dlg_pesqEstacao.show();
			}
		});
		// Sexo
		butPesqSexo = (ImageButton) findViewById(R.id.butPesqSexo);
		butPesqSexo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Sexo
				Dlg_PesqTabelas dlg_pesqSexo = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeSexo, "TabSexo", txtProduto
						.getText().toString());
				dlg_pesqSexo.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselSexo.SetChave(resChave);
					}
				});
				dlg_pesqSexo.show();
			}
		});
		// Referencia
		butPesqReferencia = (ImageButton) findViewById(R.id.butPesqReferencia);
		butPesqReferencia.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Referências
				Dlg_PesqTabelas dlg_pesqReferencia = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeReferencia,
						"Referencias", txtProduto.getText().toString());
				dlg_pesqReferencia.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselReferencia.SetChave(resChave);
					}
				});
				dlg_pesqReferencia.show();
			}
		});
		// Modelo
		butPesqModelo = (ImageButton) findViewById(R.id.butPesqModelo);
		butPesqModelo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Modelos
				Dlg_PesqTabelas dlg_pesqModelo = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeModelo, "Modelos",
						txtProduto.getText().toString());
				dlg_pesqModelo.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselModelo.SetChave(resChave);
					}
				});
				dlg_pesqModelo.show();
			}
		});
		// Cor
		butPesqCor = (ImageButton) findViewById(R.id.butPesqCor);
		butPesqCor.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Cores
				Dlg_PesqTabelas dlg_pesqCor = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeCor, "Cores", txtProduto
						.getText().toString());
				dlg_pesqCor.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselCor.SetChave(resChave);
					}
				});
				dlg_pesqCor.show();
			}
		});
		// Tamanho
		butPesqTamanho = (ImageButton) findViewById(R.id.butPesqTamanho);
		butPesqTamanho.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Tamanhos
				Dlg_PesqTabelas dlg_pesqTamanho = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeTamanho, "Tamanhos",
						txtProduto.getText().toString());
				dlg_pesqTamanho.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselTamanho.SetChave(resChave);
					}
				});
				dlg_pesqTamanho.show();
			}
		});
		// Comprimento
		butPesqComprimento = (ImageButton) findViewById(R.id.butPesqComprimento);
		butPesqComprimento.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Faz a pesquisa da Descrição na Tabela de Comprimentos
				Dlg_PesqTabelas dlg_pesqComprimento = new Dlg_PesqTabelas(m_ctx, MainMod.EMP_NomeComprimento,
						"Comprimentos", txtProduto.getText().toString());
				dlg_pesqComprimento.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {

					@Override
					public void OnPesqTabelas(Boolean btPressed, String resChave) {
						eselComprimento.SetChave(resChave);
					}
				});
				dlg_pesqComprimento.show();
			}
		});

		//
		//
		butGravar = (ImageButton) findViewById(R.id.frmRecolhaDocFor_Adicionar_butGravar);
		// Saving stays disabled until butVerProduto validates a product, and is disabled again
		// after each save or reset.
		butGravar.setEnabled(false);
		butGravar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//
				if (txtProduto.getText().toString().trim().length() > 0) {
					// A price of exactly 0 with price editing on asks for confirmation, and only
					// button 1 ("Sim") goes on. A negative price passes here and is rejected later
					// in Gravar. An empty product field also goes through AntesVerificaGravar, so
					// the same later checks report it.
					if ((chkAltPreco.isChecked()) && (evalPreco.getValor()==0)){
						//
						Alert dlg = new Alert(m_ctx);
						dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx, int BT, String texto1, String texto2, String texto3) {
								if (BT == 1) {
									AntesVerificaGravar();
								}
							}
						});
						dlg.Show2ButtonAlert("Indicou preço zero!", "Pretende continuar?", "Sim", "Não");
						return;						
					}
					AntesVerificaGravar();
				} else {
					AntesVerificaGravar();
				}
			}
		});

		//
		butVerProduto = (ImageButton) findViewById(R.id.frmRecolhaDocFor_Adicionar_butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remove chars especiais
				String w_codigotemp = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				if (w_codigotemp.trim().length() == 0) {
					return;
				}
				
				// Zerar Codigo Produto ?
				if (MainMod.EMP_ZerarProduto == 1){
					w_codigotemp=Funcoes.Zerar(w_codigotemp,15);
					txtProduto.setText(w_codigotemp);
				}
				
				// inicializa
				mMedicMargens = new MCPreco_RetVal();
				//
				ConverteCodigoProduto ct = new ConverteCodigoProduto(m_ctx, w_codigotemp, true);
				ct.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {

					@Override
					public void onTerminou(String codProduto, boolean temQuantidadeLida, double quantidadeLida) {
						//
						txtProduto.setText(codProduto);
						//
						if ((temQuantidadeLida) && (MainMod.UsaQuantCodBarras == 1)) {
							// faz update da quantidade
							evalQuantidade.setValor(quantidadeLida);
						}
						//
						DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						mEmpresa.open();
						//
						Cursor C = mEmpresa.Database().rawQuery(
								"Select Movimenta,Codigo,Descricao, ifnull(DescricaoAgeMar,'') as DescricaoAgeMar, Referencia,Lote,IfNull(UnidadeVenda,'') as UnidadeVenda, IfNull(SAFT_SerialNumber,'') as SAFT_SerialNumber, IfNull(SAFT_SerialNumberT,'') as SAFT_SerialNumberT, IfNull(Produtos.DispositivoMedic,0) as DispositivoMedic, IfNull(Produtos.DispositivoMedicRepeteSerie,0) as DispositivoMedicRepeteSerie, IfNull(Produtos.Medic,0) as Medic, IfNull(Produtos.Servico,0) as Servico, IfNull(Produtos.Portes,0) as Portes, IfNull(Produtos.ForneceExterno,'') as ForneceExterno, IfNull(Produtos.MultiplosUnidade,0) as MultiplosUnidade from Produtos Where Codigo=? ",
								new String[] { codProduto });
						if (C != null) {
							if (C.moveToFirst()) {
								// Verifica se o registo esta movimentavel
								if (C.getInt(C.getColumnIndex("Movimenta")) == 0) {
									C.close();
									mEmpresa.close();
									m_produto = null;
									butGravar.setEnabled(false);
									lblDescProduto.setText("");
									Alert alert = new Alert(m_ctx);
									VibraSounds.Play_Fail(m_ctx);
									txtProduto.setText("");
									txtSerialNumber.setText("");
									lo_SerialNumber.setVisibility(View.GONE);
									alert.ShowInfoAlert("Atenção!", "Produto bloqueado!", "OK").show();
									txtProduto.requestFocus();
									return;
								}
								// Se tiver activa a configuracao de verificar
								// se o produto
								// pertence ao fornecedor, verifica!
								//
								if (MainMod.EMP_ControlaProdutoFornecedor == 1) {
									//
									if ((C.getInt(C.getColumnIndex("Servico")) == 0)
											&& (C.getInt(C.getColumnIndex("Portes")) == 0)) {
										//
										if ((codProduto.equals(MainMod.Config_ProdutoDiversos1) == false)
												&& (codProduto.equals(MainMod.Config_ProdutoDiversos2) == false)) {
											//
											if (C.getString(C.getColumnIndex("ForneceExterno")).trim().length() > 0) {
												if (C.getString(C.getColumnIndex("ForneceExterno")).equals(
														m_fornecedor.Codigo) == false) {
													C.close();
													mEmpresa.close();
													m_produto = null;
													butGravar.setEnabled(false);
													lblDescProduto.setText("");
													Alert alert = new Alert(m_ctx);
													VibraSounds.Play_Fail(m_ctx);
													txtProduto.setText("");
													txtSerialNumber.setText("");
													lo_SerialNumber.setVisibility(View.GONE);
													alert.ShowInfoAlert("Atenção!",
															"Este produto não pertence a este fornecedor!", "OK")
															.show();
													txtProduto.requestFocus();
													return;
												}
											}
										}
									}
								}
								//
								m_produto = new Produto();
								m_produto.Codigo = C.getString(C.getColumnIndex("Codigo"));
								m_produto.Descricao = C.getString(C.getColumnIndex("Descricao"));
								m_produto.DescricaoAgeMar= C.getString(C.getColumnIndex("DescricaoAgeMar"));
								m_produto.Referencias = C.getInt(C.getColumnIndex("Referencia"));
								m_produto.Lotes = C.getInt(C.getColumnIndex("Lote"));
								m_produto.Movimenta = C.getInt(C.getColumnIndex("Movimenta"));
								String UnidadeVendaD = C.getString(C.getColumnIndex("UnidadeVenda"));
								m_produto.SAFT_SerialNumber = C.getString(C.getColumnIndex("SAFT_SerialNumber"));
								m_produto.SAFT_SerialNumberT = C.getString(C.getColumnIndex("SAFT_SerialNumberT"));
								m_produto.Medic = C.getInt(C.getColumnIndex("Medic"));
								m_produto.DispositivoMedic = C.getInt(C.getColumnIndex("DispositivoMedic"));
								m_produto.DispositivoMedicRepeteSerie = C.getInt(C
										.getColumnIndex("DispositivoMedicRepeteSerie"));
								m_produto.MultiplosUnidade=C.getDouble(C.getColumnIndex("MultiplosUnidade"));

								// Refresca o ChkBox Alterar Preco para o novo produto
								double precoLinha = evalPreco.getValor();
								chkAltPreco.setChecked(chkAltPreco.isChecked()==false);
								// Together with the flip just above, this leaves the box as it was
								// but runs its listener once each way. The setting is rewritten
								// and the medicines button is re-evaluated for the new product.
								// The line's price, which the unchecked pass clears, is put back.
								chkAltPreco.setChecked(chkAltPreco.isChecked()==false);
								evalPreco.setValor(precoLinha);


								StringBuilder stdescprod = new StringBuilder();
								stdescprod.append(m_produto.Descricao);
								// The sale unit is appended in brackets only when present. For
								// example, description "ABC" with unit "UN" shows "ABC [UN]".
								if (UnidadeVendaD.trim().length() > 0) {
									stdescprod.append(" [" + UnidadeVendaD + "]");
								}
								lblDescProduto.setText(stdescprod.toString());
								// When SAFT_SerialNumber equals "NoLanca", the serial field is
								// shown. A serial from the current scan is filled in; without one,
								// focus moves there for typing.
								if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
									lo_SerialNumber.setVisibility(View.VISIBLE);
									if (mConteudoCodBarras == null) {
										//
										txtSerialNumber.requestFocus();
									} else {
										if (mConteudoCodBarras.getNumSerie().trim().length() == 0) {
											txtSerialNumber.requestFocus();
										} else {
											txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
										}
									}
								} else {
									lo_SerialNumber.setVisibility(View.GONE);
								}
								lblDescProduto.setTextColor(Color.YELLOW);

								// Lote e Fabrico e Validade (se tiver com
								// leitura de codigo de barras)
								MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, m_produto.DispositivoMedic,m_produto.Lotes);

								// Tab Referencias
								if (m_produto.Referencias == 1) {
									// Carrega as ESEL
									CarregaReferencias();
									// /Visible!
									ReferenciasVisible(View.VISIBLE);
								} else {
									// /Invisible!
									ReferenciasVisible(View.GONE);
								}
								// Tab Lotes
								if (m_produto.Lotes == 1) {
									// Carrega o ESEL dos lotes atribuidos ao
									// produto!
									ceselLotes = new CarregaLotes(codProduto);
									// Novo registo
									if (m_modo.equals("N")) {
										// Se nao tiver codigo barras, carrega lotes normalmente
										if (mConteudoCodBarras==null){
												ceselLotes.Carrega();
										}else{
											// Se tiver codigo barras, e ler de Lote seleciona automaticamente
											if (mConteudoCodBarras.getLote().trim().length()>0){
												// Reload e posiciona no lote, caso ele ainda não exista cria-o atraves do codigo de barras	
												ceselLotes.Reload_e_Seleciona(mConteudoCodBarras.getLote(),true);
											}else{
												// Lotes normalmente
												ceselLotes.Carrega();
											}
										}
									} else {
										ceselLotes.Reload_e_Seleciona(m_regDocFor.LoteC,false);
									}

									relLote.setVisibility(View.VISIBLE);
								} else {
									relLote.setVisibility(View.GONE);
								}

								// Fast launch saves only when there is no lot and no reference to
								// choose. The cursor and database are closed before the click
								// because the return skips the common close.
								if ((m_produto.Lotes == 0) && (m_produto.Referencias == 0) && (chkLancaRapido.isChecked())) {
									C.close();
									mEmpresa.close();
									// => Lança
									butGravar.performClick();
									return;
								} else {
									// Numero Serie Especial
									CheckProdutoRefEspecial(m_produto);
									//
									butGravar.setEnabled(true);
								}
							} else {
								// No row for the code: the form is cleared and the alert shows the
								// code that was looked up.
								m_produto = null;
								butGravar.setEnabled(false);
								lblDescProduto.setText("");
								Alert alert = new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								txtProduto.setText("");
								txtSerialNumber.setText("");
								lo_SerialNumber.setVisibility(View.GONE);
								alert.ShowInfoAlert("Atenção!", "Produto Inexistente !\n(" + codProduto + ")", "OK")
										.show();
								txtProduto.requestFocus();
							}
							//
							C.close();
							C = null;
						}
						//
						mEmpresa.close();
					}
				});
				ct.Converte();
			}
		});

		// Adiciona Produto (ou simula leitura de codigos de teste)
		butAddProd = (ImageButton) this.findViewById(R.id.frmRecolhaDocFor_Adicionar_butAddProd);
		butAddProd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//
				if (mCodigosTeste.size()>0){
					mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
					mCodigosTeste.remove(0);
				}else{
					//
					CriaRegistoTabelaProdutos tabProd =  new CriaRegistoTabelaProdutos(m_ctx,"Produtos", "Criação de Produtos",
							15, 50, (MainMod.EMP_ZerarProduto == 1));
					//
					tabProd.ShowCria();
					// A newly created product is put in the field and validated. Closing the
					// dialog resets the form, with the quantity at 1 in fast launch or 0 otherwise
					// unless it is fixed.
					tabProd.setOnCriouProdutoListener(new CriaRegistoTabelaProdutos.onCriouProdutoListener() {
						@Override
						public void onCriouProduto(String produto, String descricao) {
							txtProduto.setText(produto);
							butVerProduto.performClick();
						}
					});
					//
					tabProd.setOnFechouProdutoListener(new CriaRegistoTabelaProdutos.onFechouProdutoListener() {
						@Override
						public void onFechouProduto() {
							//
							butGravar.setEnabled(false);
							txtProduto.setText("");
							lblDescProduto.setText("");
							if (chkLancaRapido.isChecked()) {
								if (!chkFixaQuant.isChecked()){
									evalQuantidade.setValor(1);
								}
							} else {
								if (!chkFixaQuant.isChecked()){
									evalQuantidade.setValor(0);
								}
							}
							//
							ReferenciasVisible(View.GONE);
							//
							relLote.setVisibility(View.GONE);
							//
							txtProduto.requestFocus();
						}
					});
					
				}
			}
		});
		
		// Pesquisa Produto
		butPesquisaProduto = (ImageButton) this.findViewById(R.id.frmRecolhaDocFor_Adicionar_butPesqProd);
		butPesquisaProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = frmProdBasePesquisa.GetBaseIntent(m_ctx, eselArmazens.GetChave(), true);
				startActivityForResult(intent, MainMod.FRMPRODBASEPESQUISA);

			}
		});
		//
		butMais = (ImageButton) findViewById(R.id.frmRecolhaDocFor_Adicionar_butMais);
		butMais.setOnClickListener(new View.OnClickListener() {

			// Adds exactly 1 to the current value: 2.5 becomes 3.5.
			public void onClick(View v) {
				//
				double Qtd = evalQuantidade.getValor() + 1;
				evalQuantidade.setValor(Qtd);
			}
		});
		//
		butMenos = (ImageButton) findViewById(R.id.frmRecolhaDocFor_Adicionar_butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//
				double Qtd = evalQuantidade.getValor();
				// At zero or below, the value is written back unchanged, so this button never
				// moves the quantity under zero. For example, 2 becomes 1, and 0 stays 0.
				if (Qtd > 0) {
					evalQuantidade.setValor(Qtd - 1);
				} else {
					evalQuantidade.setValor(evalQuantidade.getValor());
				}
			}
		});

		//
		evalQuantidade = (Valor) findViewById(R.id.frmRecolhaDocFor_Adicionar_evalQuantidade);
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			@Override
			public void onValorAlert(double Valor) {
			}
		});

		//
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Every editor action on the code field validates it. Returning false leaves the
				// keyboard's default handling to go on.
				txtProduto.setText(v.getText());
				butVerProduto.performClick();
				return false;
			}
		});

		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// The camera scanner opens only when the code field is empty, so a long press on a
				// typed code does nothing here.
				if (txtProduto.getText().toString().trim().length() == 0) {

					Intent intent = frmScanner.GetBaseIntent(m_ctx, "Scan");
					startActivityForResult(intent, MainMod.FRMSCANNER);
				}

				return false;
			}
		});
		//

		// Se for edicao do registo anterior
		if (m_modo.equals("A")) {
			//
			txtProduto.setText(m_regDocFor.Produto);
			evalQuantidade.setValor(m_regDocFor.Quantidade);
			chkAltPreco.setChecked(Funcoes.IntToBool(m_regDocFor.PrecoAlterado));
			evalPreco.setValor(m_regDocFor.Preco);
			if (m_regDocFor.SAFT_SerialNumber.trim().length() > 0) {
				lo_SerialNumber.setVisibility(View.VISIBLE);
				txtSerialNumber.setText(m_regDocFor.SAFT_SerialNumber);
			}
			// Valida o registo!
			butVerProduto.performClick();
		}
		// Guarda a opcao LancaRapido e ajusta o estado dos controlos
		chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
			@Override
			public void onClicou() {
				// Only insert mode reacts. Turning fast launch on clears the product, disables
				// saving, zeroes the price and unchecks and locks price editing. Turning it off
				// gives saving back to the user.
				if (m_modo.equals("N")) {
					Funcoes.SaveSetting_Int(m_ctx, "chkLancaRapido", (chkLancaRapido.isChecked()?1:0));
					//
					txtProduto.setText("");
					txtProduto.requestFocus();
					if (chkLancaRapido.isChecked()) {
						butGravar.setEnabled(false);
						evalPreco.setValor(0);
						chkAltPreco.setChecked(false);
						chkAltPreco.setEnabled(false);
					} else {
						// Quando desativa, o controlo passa para o utilizador gravar...
						butGravar.setEnabled(true);
						chkAltPreco.setEnabled(true);
					}
				}
			}
		});
		
		
        // Zebra Scan
        mZebraScanner = new ZebraScanner(this);
        mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
			@Override
			public void ScanReceived(String codigoLido, ArrayList<byte[]> ArrayListBytes) {
				//
				if (mInibirLanca){
					return;
				}
				//
				ConteudoCodBarras mcdsb;
				// Raw byte segments are parsed when present; otherwise the decoded string is
				// parsed.
				if (ArrayListBytes != null) {
					mcdsb = new ConteudoCodBarras(ArrayListBytes);
				} else {
					mcdsb = new ConteudoCodBarras(codigoLido);
				}
				//
				if (mcdsb.getCodProduto().trim().length() != 0) {
                    Funcoes.hideKeyboard((Activity) m_ctx);
					mConteudoCodBarras = mcdsb;
					//
					if (evalQuantidade.getValor()==0){
						evalQuantidade.setValor(1);
					}
					//
					txtProduto.setText(mcdsb.getCodProduto());
					butVerProduto.performClick();
				} else {
					// A scan without a product code drops the previous scan content, so no stale
					// lot or serial reaches the next line.
					mConteudoCodBarras = null;
				}				
			}
		});
        // RegistarObservador
        mZebraScanner.RegisterReceiver();
        
        
	}
	
	// Verifica o numero de serie em background antes de gravar
	private void AntesVerificaGravar() {
		// The serial checks need database queries, so they run in AT_VerificaGravar, which calls
		// Gravar from onPostExecute.
		new AT_VerificaGravar().execute();
		
	}
	/**
	 * Applies only to products with references. If SAFT_SerialNumber names one of the seven
	 * dimensions, in any letter case, the normal selectors are hidden and cleared and a multi-line
	 * input labelled with that dimension's name is shown. For example, "COR" becomes "cor" and the
	 * label uses EMP_NomeCor. Any other value hides the input and shows the selectors again.
	 */
	private void CheckProdutoRefEspecial(Produto produto) {
		// Ve se o produto é tipo referencia especial.
		//
		if (produto.Referencias==1){
			String LblRef_Nome="";
			boolean loaddados=false;
			//
			if (produto.SAFT_SerialNumber.toLowerCase().equals("estacao")){
				LblRef_Nome=MainMod.EMP_NomeEstacao;
				loaddados=true;
			}
			if (produto.SAFT_SerialNumber.toLowerCase().equals("sexo")){
				LblRef_Nome=MainMod.EMP_NomeSexo;
				loaddados=true;		
			}
			if (produto.SAFT_SerialNumber.toLowerCase().equals("referencia")){
				LblRef_Nome=MainMod.EMP_NomeReferencia;
				loaddados=true;		
			}
			if (produto.SAFT_SerialNumber.toLowerCase().equals("modelo")){
				LblRef_Nome=MainMod.EMP_NomeModelo;
				loaddados=true;		
			}
			if (produto.SAFT_SerialNumber.toLowerCase().equals("cor")){
				LblRef_Nome=MainMod.EMP_NomeCor;
				loaddados=true;		
			}
			if (produto.SAFT_SerialNumber.toLowerCase().equals("tamanho")){
				LblRef_Nome=MainMod.EMP_NomeTamanho;
				loaddados=true;		
			}
			if (produto.SAFT_SerialNumber.toLowerCase().equals("comprimento")){
				LblRef_Nome=MainMod.EMP_NomeComprimento;
				loaddados=true;		
			}
			if (loaddados==true){
				ReferenciasVisible(View.GONE);
				// Permite Lancar Varios 
				lo_SerialInput.setVisibility(View.VISIBLE);
				txtMultiSN.setVisibility(View.VISIBLE);
				lblMultiSN.setVisibility(View.VISIBLE);
				lblMultiSN.setText("Recolha de registos (" + LblRef_Nome + ")");
			}else{
				// Cancela Visual
				txtMultiSN.setVisibility(View.GONE);
				lblMultiSN.setVisibility(View.GONE);
				lblMultiSN.setText("");
				lo_SerialInput.setVisibility(View.GONE);
				// => 	
				ReferenciasVisible(View.VISIBLE);
			}
		}	
	}
	
	/**
	 * In insert mode, an unsent row (Enviado=0) with the same non-empty fields absorbs the new
	 * quantity and reuses its Identifica. Otherwise a new row is inserted. Edit mode overwrites
	 * row m_numregisto. Each saved row number is added to MainMod.m_nregistos_browse, tagged "N"
	 * for insert or "A" for update.
	 */
	private void InsertUpdateDocFor(ContentValues iniValues,String Identifica) {
		//
		DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		mEmpresa.open();
		//
		int NumRegNewEdita = 0;
		double RegistoAlterado = 0;
		String lMovID=Identifica;
		// Novo
		if (m_modo.equals("N")) {
			// Procura se tem registo identico
			StringBuilder stbsql = new StringBuilder();
			// "1=1" lets every condition that follows start with "and", whichever of them are
			// added.
			stbsql.append("Select NumRegisto,Quantidade, Identifica from DocFor Where 1=1 and Enviado=0 ");
			ArrayList<String> argsDb = new ArrayList<String>();

			// A field adds a condition only when non-empty, so an empty field matches any value in
			// that column. For example, a line without lot does not filter on LoteC. GravaLinha
			// puts every key tested here, so none is absent.
			if (iniValues.getAsString("Tipo").length() > 0) {
				stbsql.append(" and Tipo=? ");
				argsDb.add(iniValues.getAsString("Tipo"));
			}
			if (iniValues.getAsString("Fornecedor").length() > 0) {
				stbsql.append(" and Fornecedor=? ");
				argsDb.add(iniValues.getAsString("Fornecedor"));
			}
			if (iniValues.getAsString("Localizacao").length() > 0) {
				stbsql.append(" and Localizacao=? ");
				argsDb.add(iniValues.getAsString("Localizacao"));
			}
			if (iniValues.getAsString("Produto").length() > 0) {
				stbsql.append(" and Produto=? ");
				argsDb.add(iniValues.getAsString("Produto"));
			}
			if (iniValues.getAsString("LoteC").length() > 0) {
				stbsql.append(" and LoteC=? ");
				argsDb.add(iniValues.getAsString("LoteC"));
			}
			//
			if (iniValues.getAsString("EstacaoC").length() > 0) {
				stbsql.append(" and EstacaoC=? ");
				argsDb.add(iniValues.getAsString("EstacaoC"));
			}
			if (iniValues.getAsString("SexoC").length() > 0) {
				stbsql.append(" and SexoC=? ");
				argsDb.add(iniValues.getAsString("SexoC"));
			}
			if (iniValues.getAsString("ReferenciaC").length() > 0) {
				stbsql.append(" and ReferenciaC=? ");
				argsDb.add(iniValues.getAsString("ReferenciaC"));
			}
			if (iniValues.getAsString("ModeloC").length() > 0) {
				stbsql.append(" and ModeloC=? ");
				argsDb.add(iniValues.getAsString("ModeloC"));
			}
			if (iniValues.getAsString("CorC").length() > 0) {
				stbsql.append(" and CorC=? ");
				argsDb.add(iniValues.getAsString("CorC"));
			}
			if (iniValues.getAsString("TamanhoC").length() > 0) {
				stbsql.append(" and TamanhoC=? ");
				argsDb.add(iniValues.getAsString("TamanhoC"));
			}
			if (iniValues.getAsString("ComprimentoC").length() > 0) {
				stbsql.append(" and ComprimentoC=? ");
				argsDb.add(iniValues.getAsString("ComprimentoC"));
			}
			if (iniValues.getAsString("Fornece").length() > 0) {
				stbsql.append(" and Fornece=? ");
				argsDb.add(iniValues.getAsString("Fornece"));
			}
			//
			if (iniValues.getAsString("SAFT_SerialNumber").length() > 0) {
				stbsql.append(" and SAFT_SerialNumber=? ");
				argsDb.add(iniValues.getAsString("SAFT_SerialNumber"));
			}			
			//
			Cursor C = mEmpresa.Database().rawQuery(stbsql.toString(), Funcoes.ArrayList2Array(argsDb));
			if (C != null) {
				if (C.moveToFirst()) {
					NumRegNewEdita = C.getInt(C.getColumnIndex("NumRegisto"));
					RegistoAlterado = C.getDouble(C.getColumnIndex("Quantidade"));
					lMovID=C.getString(C.getColumnIndex("Identifica"));
				}
				C.close();
				C = null;
			}
			if (NumRegNewEdita == 0) {
				// NOVO REGISTO DE INSERT...
				long NumRegNovo = mEmpresa.Insert("DocFor", iniValues);
				MainMod.m_nregistos_browse.add(new CLancEfect(NumRegNovo, "N"));
			} else {
				// reutiliza o ID
				ContentValues updValues = new ContentValues();
				// The quantities are added: a pending row with 3 plus a new line of 2 becomes 5.
				// Price and the price flag take the new line's values, and Enviado goes back to 0.
				updValues.put("Quantidade", iniValues.getAsDouble("Quantidade") + RegistoAlterado);
				updValues.put("Enviado", 0);	
				//
				updValues.put("Preco", iniValues.getAsDouble("Preco"));
				updValues.put("PrecoAlterado", iniValues.getAsInteger("PrecoAlterado"));
				
				//
				mEmpresa.Update("DocFor", updValues, NumRegNewEdita);
				MainMod.m_nregistos_browse.add(new CLancEfect(NumRegNewEdita, "A"));
			}

		} else {
			// EDICAO DO REGISTO!
			if (m_modo.equals("A")) {
				mEmpresa.Update("DocFor", iniValues, m_numregisto);
				MainMod.m_nregistos_browse.add(new CLancEfect(m_numregisto, "A"));
			}
		}
		
		// Products under MVO control for this supplier and movement type get a movement logged
		// under lMovID, which is the new Identifica or the merged row's. mConteudoCodBarras is not
		// null here because GravaLinha creates an empty one before calling this.
		if (MedicMC.MVO_ProdutoComControlo(mEmpresa.Database(), m_produto.Codigo,
				m_fornecedor.Codigo, "", Funcoes
				.ResultaCampo_str("TabTipoMov", "AfectaStk", "Codigo", m_tipo, "", mEmpresa.Database()))) {
			MedicMC.MVO_LancaMVOMovimentos(mEmpresa.Database(), lMovID, m_produto.Codigo, "G110",
					mConteudoCodBarras.getTipoCodigo(), mConteudoCodBarras.getCodProduto(),
					mConteudoCodBarras.getNumSerie(), mConteudoCodBarras.getLote(),
					mConteudoCodBarras.getDataValidade(),mConteudoCodBarras.getNumeroNacional());
		}
		//
		mEmpresa.close();
	}

	@Override
	protected void onDestroy() {
		// The scanner receiver registered in onCreate is released here.
		super.onDestroy();
		//
		// Desregistar observador
        mZebraScanner.UnregisterReceiver();
	}

	/**
	 * Sets the visibility of the seven reference rows and always clears their keys.
	 */
	private void ReferenciasVisible(int TipoVisivel) {
		relEstacao.setVisibility(TipoVisivel);
		relSexo.setVisibility(TipoVisivel);
		relReferencia.setVisibility(TipoVisivel);
		relModelo.setVisibility(TipoVisivel);
		relCor.setVisibility(TipoVisivel);
		relTamanho.setVisibility(TipoVisivel);
		relComprimento.setVisibility(TipoVisivel);
		//
		eselEstacao.SetChave("");
		eselSexo.SetChave("");
		eselReferencia.SetChave("");
		eselModelo.SetChave("");
		eselCor.SetChave("");
		eselTamanho.SetChave("");
		eselComprimento.SetChave("");
	}

	/**
	 * Each of the seven loaders gets an empty-key "<name> - Vazio" entry and the "ADICIONAR" entry
	 * the click handlers react to. Insert mode loads plain lists, and edit mode selects the key
	 * stored in the row being edited.
	 */
	private void CarregaReferencias() {
		// Carrega os ESEL
		ceselEstacao = new CarregaEsel(m_ctx, eselEstacao,
				"Select * from ProdutosInventarioTabelas Where Tabela='TabEstacao' order by Codigo", "Codigo",
				"Descricao", "[]", "eselEstacao", item_layout_esel);
		ceselEstacao.AddPreItems("", MainMod.EMP_NomeEstacao + " - Vazio", "");
		ceselEstacao.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselEstacao.Carrega();
		} else {
			ceselEstacao.Load_e_Seleciona(m_regDocFor.EstacaoC);
		}
		//
		ceselSexo = new CarregaEsel(m_ctx, eselSexo,
				"Select * from ProdutosInventarioTabelas Where Tabela='TabSexo' order by Codigo", "Codigo",
				"Descricao", "[]", "eselSexo", item_layout_esel);
		ceselSexo.AddPreItems("", MainMod.EMP_NomeSexo + " - Vazio", "");
		ceselSexo.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselSexo.Carrega();
		} else {
			ceselSexo.Load_e_Seleciona(m_regDocFor.SexoC);
		}
		//
		ceselReferencia = new CarregaEsel(m_ctx, eselReferencia,
				"Select * from ProdutosInventarioTabelas Where Tabela='Referencias' order by Codigo", "Codigo",
				"Descricao", "[]", "eselReferencia", item_layout_esel);
		ceselReferencia.AddPreItems("", MainMod.EMP_NomeReferencia + " - Vazio", "");
		ceselReferencia.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselReferencia.Carrega();
		} else {
			ceselReferencia.Load_e_Seleciona(m_regDocFor.ReferenciaC);
		}
		//
		ceselModelo = new CarregaEsel(m_ctx, eselModelo,
				"Select * from ProdutosInventarioTabelas Where Tabela='Modelos' order by Codigo", "Codigo",
				"Descricao", "[]", "eselModelo", item_layout_esel);
		ceselModelo.AddPreItems("", MainMod.EMP_NomeModelo + " - Vazio", "");
		ceselModelo.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselModelo.Carrega();
		} else {
			ceselModelo.Load_e_Seleciona(m_regDocFor.ModeloC);
		}
		//
		ceselCor = new CarregaEsel(m_ctx, eselCor,
				"Select * from ProdutosInventarioTabelas Where Tabela='Cores' order by Codigo", "Codigo", "Descricao",
				"[]", "eselCor", item_layout_esel);
		ceselCor.AddPreItems("", MainMod.EMP_NomeCor + " - Vazio", "");
		ceselCor.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselCor.Carrega();
		} else {
			ceselCor.Load_e_Seleciona(m_regDocFor.CorC);
		}
		//

		ceselTamanho = new CarregaEsel(m_ctx, eselTamanho,
				"Select * from ProdutosInventarioTabelas Where Tabela='Tamanhos' order by Codigo", "Codigo",
				"Descricao", "[]", "eselTamanho", item_layout_esel);
		ceselTamanho.AddPreItems("", MainMod.EMP_NomeTamanho + " - Vazio", "");
		ceselTamanho.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselTamanho.Carrega();
		} else {
			ceselTamanho.Load_e_Seleciona(m_regDocFor.TamanhoC);
		}
		//
		ceselComprimento = new CarregaEsel(m_ctx, eselComprimento,
				"Select * from ProdutosInventarioTabelas Where Tabela='Comprimentos' order by Codigo", "Codigo",
				"Descricao", "[]", "eselComprimento", item_layout_esel);
		ceselComprimento.AddPreItems("", MainMod.EMP_NomeComprimento + " - Vazio", "");
		ceselComprimento.AddPreItems("ADICIONAR", "CRIAR NOVO REGISTO", "");
		if (m_modo.equals("N")) {
			ceselComprimento.Carrega();
		} else {
			ceselComprimento.Load_e_Seleciona(m_regDocFor.ComprimentoC);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			try {
				// The camera scanner returns the code in the "barcode" extra, and that code is
				// validated as if typed. Exceptions are logged and ignored.
				if (requestCode == MainMod.FRMSCANNER) {
					String conteudo = intent.getExtras().getString("barcode");
					//
					txtProduto.setText(conteudo);
					txtProduto.requestFocus();
					butVerProduto.performClick();
				}
			} catch (Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}
		}
		// Recebe o codigo do produto
		if (requestCode == MainMod.FRMPRODBASEPESQUISA) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					Bundle b = intent.getExtras();
					if (b != null) {
						//
						Produto mReProduto = (Produto) b.getSerializable("ProdutoSel");
						//
						txtProduto.setText(mReProduto.Codigo);
						butVerProduto.performClick();
					}
				}
			}
		}
	}

	/**
	 * Returns the warehouse of the newest DocFor row (highest NumRegisto) for this movement type
	 * and supplier, or "" when there is none.
	 */
	private String GetArmazem(String Tipo, String Fornecedor) {
		//
		DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		mEmpresa.open();
		//
		String res = "";
		Cursor C = mEmpresa.Database().rawQuery(
				"Select Armazem From DocFor Where Tipo=? and Fornecedor=? Order By NumRegisto Desc",
				new String[] { Tipo, Fornecedor });
		if (C != null) {
			if (C.moveToFirst()) {
				res = C.getString(C.getColumnIndex("Armazem"));
			}
			C.close();
			C = null;
		}
		//
		mEmpresa.close();
		return res;
	}

	/**
	 * Same lookup as GetArmazem, returning the Localizacao of the newest row, or "".
	 */
	private String GetLocalizacao(String Tipo, String Fornecedor) {
		//
		DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		mEmpresa.open();
		//
		String res = "";
		Cursor C = mEmpresa.Database().rawQuery(
				"Select Localizacao From DocFor Where Tipo=? and Fornecedor=? Order By NumRegisto Desc",
				new String[] { Tipo, Fornecedor });
		if (C != null) {
			if (C.moveToFirst()) {
				res = C.getString(C.getColumnIndex("Localizacao"));
			}
			C.close();
			C = null;
		}
		//
		mEmpresa.close();
		return res;
	}

	/**
	 * Stock gate before the real save. The product is reloaded, and the check runs only when it
	 * controls stock in the chosen warehouse and the movement type's AfectaStk equals "E-".
	 * Otherwise it goes straight to GravaLinha with the same arguments.
	 */
	private void GravaLinha_antes(final String farmazem,
								  final String flocalizacao,
								  final double fquant,
								  final String flotec,
								  final Lote fclote,
								  final String festacaoc,
								  final String festacaod,
								  final String fsexoc,
								  final String fsexod,
								  final String freferenciac,
								  final String freferenciad,
								  final String fmodeloc,
								  final String fmodelod,
								  final String fcorc,
								  final String fcord,
								  final String ftamanhoc,
								  final String ftamanhod,
								  final String fcomprimentoc,
								  final String fcomprimentod,
								  final boolean faltpreco,
								  final double fpreco){
		//
		m_produto.LoadProduto(m_ctx, m_produto.Codigo);
		//
		boolean ctrlexistencia=m_produto.CtrlExistencia(eselArmazens.GetChave());
		if (ctrlexistencia==true){
			//
			DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mEmpresa.open();			
			String TipoMov=Funcoes.ResultaCampo_str("TabTipoMov", "AfectaStk", "Codigo", m_tipo, "",mEmpresa.Database());
			if (TipoMov.equals("E-")){
				ArrayList<String> args = new ArrayList<String>();
				StringBuilder stbdb = new StringBuilder();
				//
				stbdb.append("Select distinct ProdutosInventario.TipoProduto,ProdutosInventario.Armazem, ProdutosInventario.Codigo, ProdutosInventario.Descricao, ProdutosInventario.Estacao,ProdutosInventario.Sexo,ProdutosInventario.Modelo,ProdutosInventario.Comprimento, ProdutosInventario.Tamanho,ProdutosInventario.Cor,ProdutosInventario.Referencia,ProdutosInventario.Fornecedor, ProdutosInventario.Lote,ProdutosInventario.Localizacao, ProdutosInventario.CtrlExist, IfNull(TabLotes.Descricao,'') as LoteD, IfNull(TabLotes.DataFabrico,'') as LoteDataFabrico, IfNull(TabLotes.DataValidade,'') as LoteDataValidade, IfNull((Select Sum(Quant.Existencia) From ProdutosInventario as Quant Where Quant.Armazem = ProdutosInventario.Armazem and Quant.Codigo = ProdutosInventario.Codigo and Quant.Estacao = ProdutosInventario.Estacao and Quant.Sexo = ProdutosInventario.Sexo and Quant.Modelo = ProdutosInventario.Modelo and Quant.Sexo = ProdutosInventario.Sexo and Quant.Modelo = ProdutosInventario.Modelo and Quant.Comprimento = ProdutosInventario.Comprimento and Quant.Tamanho = ProdutosInventario.Tamanho and Quant.Cor = ProdutosInventario.Cor and Quant.Referencia = ProdutosInventario.Referencia and Quant.Fornecedor = ProdutosInventario.Fornecedor and Quant.Lote = ProdutosInventario.Lote and Quant.Localizacao = ProdutosInventario.Localizacao ),0) as Existencia from ProdutosInventario ");
				stbdb.append(" left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=ProdutosInventario.Codigo ");
				stbdb.append(" Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=?  and ProdutosInventario.Localizacao=?");
				args.add(m_produto.Codigo);
				args.add(eselArmazens.GetChave());
				args.add(eselLocalizacoes.GetChave());
				//
				if (fclote.Lote!=null && fclote.Lote.length()>0){
					stbdb.append("and ProdutosInventario.Lote=?");
					args.add(fclote.Lote);
				}
				if (festacaoc!=null && festacaoc.length()>0){
					stbdb.append("and ProdutosInventario.Estacao=?");
					args.add(festacaoc);
				}
				if (fsexoc!=null && fsexoc.length()>0){
					stbdb.append("and ProdutosInventario.Sexo=?");
					args.add(fsexoc);
				}
				if (freferenciac!=null && freferenciac.length()>0){
					stbdb.append("and ProdutosInventario.Referencia=?");
					args.add(freferenciac);
				}
				if (fmodeloc!=null && fmodeloc.length()>0){
					stbdb.append("and ProdutosInventario.Modelo=?");
					args.add(fmodeloc);
				}
				if (fcorc!=null && fcorc.length()>0){
					stbdb.append("and ProdutosInventario.Cor=?");
					args.add(fcorc);
				}
				if (ftamanhoc!=null && ftamanhoc.length()>0){
					stbdb.append("and ProdutosInventario.Tamanho=?");
					args.add(ftamanhoc);
				}
				if (fcomprimentoc!=null && fcomprimentoc.length()>0){
					stbdb.append("and ProdutosInventario.Comprimento=?");
					args.add(fcomprimentoc);
				}
				//
				Inventario mInventario=new Inventario();
				mInventario.Produto=m_produto.Codigo;
				mInventario.ProdutoDescricao=m_produto.Descricao;
				Cursor C= mEmpresa.Database().rawQuery(stbdb.toString(),args.toArray(new String[0]));
				// Only the first matching row is read. Lot and reference values are copied into
				// mInventario so getQuantidadeTotalLancada can match already recorded quantities
				// to the same key.
				if (C.moveToFirst()){
					//
					if (m_produto.Lotes==1){
						mInventario.Lote=flotec;
						mInventario.TipoProduto="L";
					}
					//
					if (m_produto.Referencias==1){
						mInventario.TipoProduto="R";
						mInventario.Estacao=festacaoc;
						mInventario.Sexo=fsexoc;
						mInventario.Tamanho=ftamanhoc;
						mInventario.Comprimento=fcomprimentoc;
						mInventario.Referencia=freferenciac;
						mInventario.Modelo=fmodeloc;
						mInventario.Cor=fcorc;
						mInventario.Fornecedor=m_fornecedor.Codigo;
					}
					//
					mInventario.Existencia=C.getDouble(C.getColumnIndex("Existencia"));
				}
				C.close();
				C=null;
				mInventario.Localizacao=eselLocalizacoes.GetChave();
				//
				double qtdhidden =MainMod.getQuantidadeTotalLancada(m_ctx, mInventario,eselArmazens.GetChave());
				//
				double stockFinal=mInventario.Existencia - qtdhidden - evalQuantidade.getValor();
				if (stockFinal<0){					
					mEmpresa.close();
					VibraSounds.Play_Fail(m_ctx);
					Alert alert= new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção","Não tem existência para o lançamento actual!","Ok").show();
					return;
				}
			}
			mEmpresa.close();
		}
		//
		GravaLinha(farmazem, 
			  	   flocalizacao, 
			  	   fquant, 
				   flotec, 
				   fclote, 
			  	   festacaoc,
			  	   festacaod,
			  	   fsexoc,
			  	   fsexod,
				   freferenciac,
				   freferenciad,
				   fmodeloc,
				   fmodelod,
				   fcorc,
				   fcord,
				   ftamanhoc,
				   ftamanhod,
				   fcomprimentoc,
				   fcomprimentod,
				   faltpreco,
				   fpreco);	
		//
	}
	/**
	 * Builds the DocFor row from the arguments and the validated product, saves it through
	 * InsertUpdateDocFor, updates the inventory keys, then either finishes (edit) or resets the
	 * form for the next line (insert).
	 */
	private void GravaLinha(String farmazem,
			String flocalizacao,
			double fquant,
			String flotec,
			Lote fclote,
			String festacaoc,
			String festacaod,
			String fsexoc,
			String fsexod,
			String freferenciac,
			String freferenciad,
			String fmodeloc,
			String fmodelod,
			String fcorc,
			String fcord,
			String ftamanhoc,
			String ftamanhod,
			String fcomprimentoc,
			String fcomprimentod,
			boolean faltpreco,
			double fpreco){
		//
		if (mConteudoCodBarras == null) {
			// Guarantees a scan object so InsertUpdateDocFor and the UDI step can read from it
			// even for typed codes.
			mConteudoCodBarras = new ConteudoCodBarras();
		}
		//
		Inventario m_Inventario=new Inventario(); 
		//
		ContentValues initialValues = new ContentValues();
		initialValues.put("Utilizador", m_utilizador.Utilizador);
		initialValues.put("Vendedor", m_vendedor);
		initialValues.put("Fornecedor", m_fornecedor.Codigo);
		initialValues.put("Tipo", m_tipo);
		//
		initialValues.put("Armazem", farmazem);
		initialValues.put("Localizacao", flocalizacao);
		//
		initialValues.put("Produto", m_produto.Codigo);
		initialValues.put("Descricao", m_produto.Descricao);
		initialValues.put("DescricaoAgeMar", m_produto.DescricaoAgeMar);
		initialValues.put("Quantidade", fquant);
		initialValues.put("SAFT_SerialNumber", txtSerialNumber.getText().toString());	
		//
		initialValues.put("Preco", fpreco);
		initialValues.put("PrecoAlterado", Funcoes.BoolToInt(faltpreco));
		// Lotes
		if (m_produto.Lotes == 0) {
			initialValues.put("LoteC", "");
			initialValues.put("LoteD", "");
			initialValues.put("LoteDataFabrico", "");
			initialValues.put("LoteDataValidade", "");
			m_Inventario.Lote="";
		} else {
			m_Inventario.Lote=flotec;
			m_Inventario.TipoProduto="L";
			initialValues.put("LoteC", flotec);
			initialValues.put("LoteD", flotec);
			initialValues.put("LoteDataFabrico", fclote.DataFabrico);
			initialValues.put("LoteDataValidade", fclote.DataValidade);
		}
		
		// Products without references store all reference columns empty, including Fornece. This
		// matters because InsertUpdateDocFor only matches on non-empty values.
		if (m_produto.Referencias == 0) {
			initialValues.put("EstacaoC", "");
			initialValues.put("EstacaoD", "");
			initialValues.put("SexoC", "");
			initialValues.put("SexoD", "");
			initialValues.put("ReferenciaC", "");
			initialValues.put("ReferenciaD", "");
			initialValues.put("ModeloC", "");
			initialValues.put("ModeloD", "");
			initialValues.put("CorC", "");
			initialValues.put("CorD", "");
			initialValues.put("TamanhoC", "");
			initialValues.put("TamanhoD", "");
			initialValues.put("ComprimentoC", "");
			initialValues.put("ComprimentoD", "");
			initialValues.put("Fornece", "");
			m_Inventario.Estacao="";
			m_Inventario.Sexo="";
			m_Inventario.Tamanho="";
			m_Inventario.Comprimento="";
			m_Inventario.Referencia="";
			m_Inventario.Modelo="";
			m_Inventario.Cor="";
			m_Inventario.Fornecedor="";
		} else {
			//
			initialValues.put("EstacaoC", festacaoc);
			// The stored descriptions pass through TiraChavesDaDescricaoESEL together with their
			// keys before saving.
			initialValues.put("EstacaoD", MainMod.TiraChavesDaDescricaoESEL(festacaoc, festacaod));
			initialValues.put("SexoC", fsexoc);
			initialValues.put("SexoD", MainMod.TiraChavesDaDescricaoESEL(fsexoc, fsexod));
			initialValues.put("ReferenciaC", freferenciac);
			initialValues.put("ReferenciaD", MainMod.TiraChavesDaDescricaoESEL(freferenciac, freferenciad));
			initialValues.put("ModeloC", fmodeloc);
			initialValues.put("ModeloD", MainMod.TiraChavesDaDescricaoESEL(fmodeloc, fmodelod));
			initialValues.put("CorC", fcorc);
			initialValues.put("CorD", MainMod.TiraChavesDaDescricaoESEL(fcorc, fcord));
			initialValues.put("TamanhoC", ftamanhoc);
			initialValues.put("TamanhoD", MainMod.TiraChavesDaDescricaoESEL(ftamanhoc, ftamanhod));
			initialValues.put("ComprimentoC", fcomprimentoc);
			initialValues.put("ComprimentoD", MainMod.TiraChavesDaDescricaoESEL(fcomprimentoc, fcomprimentod));
			initialValues.put("Fornece", m_fornecedor.Codigo);
			
			m_Inventario.TipoProduto="R";
			m_Inventario.Estacao=festacaoc;
			m_Inventario.Sexo=fsexoc;
			m_Inventario.Tamanho=ftamanhoc;
			m_Inventario.Comprimento=fcomprimentoc;
			m_Inventario.Referencia=freferenciac;
			m_Inventario.Modelo=fmodeloc;
			m_Inventario.Cor=fcorc;
			m_Inventario.Fornecedor=m_fornecedor.Codigo;
		}

		String Identifica="";
		if (m_modo.equals("N")) {
			// Novo Movimento
			Identifica="{"+UUID.randomUUID().toString().toUpperCase()+"}";
			initialValues.put("Identifica", Identifica);
		}else{
			Identifica=m_regDocFor.Identifica;
		}
		//
		initialValues.put("Enviado", 0);
		//
		// Ret Info Medicamentos
		// *****************************************
		String w_UDI="";
		// The UDI is stored only for medical devices (DispositivoMedic 1); every other product
		// saves an empty UDI.
		if (mConteudoCodBarras!=null){
			if (m_produto.DispositivoMedic==1){
				w_UDI=mConteudoCodBarras.getUDI();
			}
		}
		initialValues.put("UDI", w_UDI);		
		//
		initialValues.put("MC_Arm_Perc",mMedicMargens.curArm_Perc);
		initialValues.put("MC_Arm_Valor",mMedicMargens.curArm_Valor);
		initialValues.put("MC_Farm_Perc",mMedicMargens.curFarm_Perc);
		initialValues.put("MC_Farm_Valor",mMedicMargens.curFarm_Valor);
		initialValues.put("MC_Farm_Fee",mMedicMargens.curFarm_Fee);
		initialValues.put("MC_Farm_INF",mMedicMargens.curFarm_INF);
		initialValues.put("MC_PrecoBase",mMedicMargens.curPrecoBase);
		initialValues.put("MC_ValorMargem",mMedicMargens.curValorMargem);
		initialValues.put("MC_Escalao",mMedicMargens.strEscalao);
		initialValues.put("MC_PVP",mMedicMargens.curPVP);
		initialValues.put("MC_PVPMax",0.0);
		initialValues.put("MC_PVA",0.0);
		initialValues.put("MC_IvaTaxaCompra",0.0);
		initialValues.put("MC_Port1041",mMedicMargens.curPort1041);
		//
		InsertUpdateDocFor(initialValues,Identifica);
		
		//
		//
		m_Inventario.Produto=m_produto.Codigo;
		m_Inventario.ProdutoDescricao=m_produto.Descricao;
		m_Inventario.Armazem=farmazem;
		m_Inventario.Localizacao=flocalizacao;
		m_Inventario.LocalizacaoDestino=flocalizacao;
		//
		m_Inventario.Identifica="{"+UUID.randomUUID().toString().toUpperCase()+"}";
		//
		Produto mProduto=new Produto(); 
		DB_Empresa mEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		mEmpresa.open();		
		mProduto.LoadProduto(m_ctx, m_Inventario.Produto);
		//
		String[] args={m_Inventario.Produto,m_Inventario.Lote,m_Inventario.Estacao,m_Inventario.Sexo,m_Inventario.Referencia,m_Inventario.Modelo,m_Inventario.Cor,m_Inventario.Tamanho,m_Inventario.Comprimento,m_Inventario.Fornecedor};
		// Tax tables, product type and groups are copied from the inventory row with the exact
		// key. Failing that, any row of the product is used. Failing both, only the groups come
		// from the product record.
		Cursor C= mEmpresa.Database().rawQuery("Select * from ProdutosInventario Where Codigo=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?",args);
		if (C!=null){
			if (C.moveToFirst()){
				m_Inventario.IvaTabCompra=C.getString(C.getColumnIndex("IvaTabCompra"));
				m_Inventario.IvaTabVenda=C.getString(C.getColumnIndex("IvaTabVenda"));
				m_Inventario.TipoProduto=C.getString(C.getColumnIndex("TipoProduto"));
				m_Inventario.CtrlExistencia=C.getInt(C.getColumnIndex("CtrlExist"));
				m_Inventario.CodigoBarras=C.getString(C.getColumnIndex("CodigoBarras"));
				//
				m_Inventario.UnidadeVenda=mProduto.UnidadeVenda;
				m_Inventario.OutUnidades=C.getInt(C.getColumnIndex("OutUnidades"));
				m_Inventario.OutUniCod=C.getString(C.getColumnIndex("OutUniCod"));
				m_Inventario.Grupo=C.getString(C.getColumnIndex("Grupo"));
				m_Inventario.Familia=C.getString(C.getColumnIndex("Familia"));
				m_Inventario.SubFamilia=C.getString(C.getColumnIndex("Subfamilia"));
				//
			}else{
				//
				String[] args2={m_Inventario.Produto};
				Cursor C2= mEmpresa.Database().rawQuery("Select * from ProdutosInventario Where Codigo=? ",args2);
				if (C!=null){
					if (C2.moveToFirst()){
						//
						m_Inventario.IvaTabCompra=C2.getString(C2.getColumnIndex("IvaTabCompra"));
						m_Inventario.IvaTabVenda=C2.getString(C2.getColumnIndex("IvaTabVenda"));
						m_Inventario.CtrlExistencia=C2.getInt(C2.getColumnIndex("CtrlExist"));
						//
						m_Inventario.TipoProduto=C2.getString(C2.getColumnIndex("TipoProduto"));
						m_Inventario.UnidadeVenda=mProduto.UnidadeVenda;
						m_Inventario.OutUnidades=C2.getInt(C2.getColumnIndex("OutUnidades"));
						m_Inventario.OutUniCod=C2.getString(C2.getColumnIndex("OutUniCod"));
						m_Inventario.Grupo=C2.getString(C2.getColumnIndex("Grupo"));
						m_Inventario.Familia=C2.getString(C2.getColumnIndex("Familia"));
						m_Inventario.SubFamilia=C2.getString(C2.getColumnIndex("Subfamilia"));
					}else{
						m_Inventario.Grupo=mProduto.Grupo;
						m_Inventario.Familia=mProduto.Familia;
						m_Inventario.SubFamilia=mProduto.SubFamilia;
						//
					}
					C2.close();
					C2=null;
				}
			}
			C.close();
			C=null;
		}
		//
		MainMod.ActualizaProdutosInventarioChaves(mEmpresa, m_Inventario, farmazem, farmazem);
		//
		mEmpresa.close();
		//
		Toast.makeText(m_ctx, "Lançamento registado com sucesso!", Toast.LENGTH_LONG).show();
		mConteudoCodBarras = null;
		// Edit mode returns RESULT_OK and closes. Insert mode clears the product, serial and
		// collected entries, hides the optional sections and keeps a fixed quantity, ready for the
		// next scan.
		if (m_modo.equals("A")) {
			//
			setResult(RESULT_OK);
			finish();
		} else {
			butGravar.setEnabled(false);
			txtProduto.setText("");
			lblDescProduto.setText("");
			txtSerialNumber.setText("");
			txtMultiSN.setText("");
			lo_SerialNumber.setVisibility(View.GONE);
			if (chkLancaRapido.isChecked()) {
				if (!chkFixaQuant.isChecked()){
					evalQuantidade.setValor(1);
				}
			} else {
				if (!chkFixaQuant.isChecked()){
					evalQuantidade.setValor(0);
				}
			}
			//
			lo_SerialInput.setVisibility(View.GONE);	
			//
			ReferenciasVisible(View.GONE);
			//
			relLote.setVisibility(View.GONE);
			//
			txtProduto.requestFocus();
			//
			evalPreco.setValor(0);
		}
	}

	/**
	 * Validation runs in this order: warehouse, location, product text, validated product, blocked
	 * product, quantity, price, collected entries, then lot rules. The first failure alerts and
	 * returns. In fast launch the product failures also clear the code so the next scan starts
	 * fresh.
	 */
	private void Gravar() {
		//
		double fquant = Funcoes.Produto_MultiplosUnidade(m_produto, evalQuantidade.getValor());
		//
		String farmazem = eselArmazens.GetChave();
		String flocalizacao = eselLocalizacoes.GetChave();
		double fpreco = evalPreco.getValor();
		boolean faltpreco = chkAltPreco.isChecked();
		//
		Alert alert = new Alert(m_ctx);
		if (farmazem.trim().equals("")) {
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "Tem que preencher o Armazém!", "OK").show();
			if (chkLancaRapido.isChecked()) {
			}
			return;
		}
		if (flocalizacao.trim().equals("")) {
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "Tem que preencher a Localização!", "OK").show();
			if (chkLancaRapido.isChecked()) {
			}
			return;
		}
		if (txtProduto.getText().toString().trim().equals("")) {
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "Tem que preencher o Produto!", "OK").show();
			if (chkLancaRapido.isChecked()) {
				txtProduto.setText("");
				m_produto = null;
			}
			return;
		} else {
			if (m_produto == null) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Ainda não validou o Produto!", "OK").show();
				if (chkLancaRapido.isChecked()) {
					txtProduto.setText("");
					m_produto = null;
				}
				return;
			}else{
				// Em principio aqui nao devera entrar pois o produto bloqueado
				// ja foi despistado ao validar o produto
				// (2ª linha de defesa).
				if (m_produto.Movimenta == 0) {
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Produto bloqueado!", "OK").show();
					txtProduto.setText("");
					m_produto=null;
					return;
				}
			}
		}
		//
		if (fquant <= 0) {
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "A Quantidade não pode ser igual ou inferior a Zero!", "OK").show();
			if (chkLancaRapido.isChecked()) {
				txtProduto.setText("");
				m_produto = null;
			}
			return;
		}
		// Preco
		if (faltpreco){
			if (fpreco<0){
				alert.ShowInfoAlert("Atenção", "O preço não pode ser inferior a Zero!", "OK").show();
				return;
			}
		}
		
		//
		String[] serial=txtMultiSN.getText().toString().split("\n");
		// Controlo dos Registos Recolhidos (Maximo de Caracteres e se Quantidade bate certa com nº de linhas)
		if (lo_SerialInput.getVisibility()==View.VISIBLE){
			// Each dimension has its maximum entry length: 1 for Estacao and Sexo, 20 for
			// Referencia, 10 for Modelo and Cor, and 5 for Tamanho and Comprimento. For example, a
			// "cor" product with the entry "VERMELHO" (8 characters) passes, and an 11-character
			// entry is rejected.
			int CaracNoMax=0;
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("estacao")){
				CaracNoMax=1;
			}
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("sexo")){
				CaracNoMax=1;		
			}
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("referencia")){
				CaracNoMax=20;		
			}
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("modelo")){
				CaracNoMax=10;		
			}
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("cor")){
				CaracNoMax=10;		
			}
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("tamanho")){
				CaracNoMax=5;		
			}
			if (m_produto.SAFT_SerialNumber.toLowerCase().equals("comprimento")){
				CaracNoMax=5;		
			}
			//
			int NumReg=0;
			for (String serialNum:serial){
				if (serialNum.length()>0){
					NumReg++;
				}
				if (serialNum.length()>CaracNoMax){
					Alert aSerialNum=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					aSerialNum.ShowInfoAlert("Atenção!", "A recolha (" + serialNum + ") tem mais do que " + CaracNoMax +" caracteres de comprimento!", "OK").show();
					return;
				}
			}
			//
			double qtdRecolhida=evalQuantidade.getValor();
			// The quantity must be whole: 2.5 truncates to 2, and 2 − 2.5 is not zero, so it is
			// refused.
			if ((double)((long)qtdRecolhida)-qtdRecolhida!=0){
				Alert aserial=new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				aserial.ShowInfoAlert("Atenção!", "Tem que introduzir quantidades sem decimais!", "OK").show();
				return;					
			}
			
			//
			if (NumReg!=qtdRecolhida){
				Alert aserial=new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				aserial.ShowInfoAlert("Atenção!", "A quantidade lançada não corresponde ao número de registos recolhidos!", "OK").show();
				return;
			}
		}					
		
		// Pode Gravar?
		// Lotes
		String flotec = eselLotes.GetChave();	
		// The lot is loaded before any check because its dates are both validated below and passed
		// on to GravaLinha.
		Lote fclote=new Lote();
		fclote.LoadLote(m_ctx, flotec,m_produto.Codigo);			
		// Referencias Varias
		// Estacao
		String festacaoc = eselEstacao.GetChave().trim();
		String festacaod;
		if (festacaoc.trim().length() == 0) {
			festacaod = "";
		} else {
			festacaod = eselEstacao.GetTexto();
		}
		//
		String fsexoc = eselSexo.GetChave().trim();
		String fsexod;
		if (fsexoc.trim().length() == 0) {
			fsexod = "";
		} else {
			fsexod = eselSexo.GetTexto();
		}
		//
		String freferenciac = eselReferencia.GetChave().trim();
		String freferenciad;
		if (freferenciac.trim().length() == 0) {
			freferenciad = "";
		} else {
			freferenciad = eselReferencia.GetTexto();
		}
		//
		String fmodeloc = eselModelo.GetChave().trim();
		String fmodelod;
		if (fmodeloc.trim().length() == 0) {
			fmodelod = "";
		} else {
			fmodelod = eselModelo.GetTexto();
		}
		//
		String fcorc = eselCor.GetChave().trim();
		String fcord;
		if (fcorc.trim().length() == 0) {
			fcord = "";
		} else {
			fcord = eselCor.GetTexto();
		}
		//
		String ftamanhoc = eselTamanho.GetChave().trim();
		String ftamanhod;
		if (ftamanhoc.trim().length() == 0) {
			ftamanhod = "";
		} else {
			ftamanhod = eselTamanho.GetTexto();
		}
		//
		String fcomprimentoc = eselComprimento.GetChave().trim();
		String fcomprimentod;
		if (fcomprimentoc.trim().length() == 0) {
			fcomprimentod = "";
		} else {
			fcomprimentod = eselComprimento.GetTexto();
		}
		//
		if (m_produto.Lotes == 1) {
			//
			if (flotec.trim().equals("")) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o Lote!", "OK").show();
				return;
			} else {

				if (fclote.DataValidade.trim().equals("")) {
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Lote sem data de validade!", "OK").show();
					return;
				}
				
				if (fclote.DataFabrico.trim().equals("")) {
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Lote sem data de fabrico!", "OK").show();
					return;
				}

				// When the user may not record expired lots, the validity date is read again from
				// TabLotes.
				if (m_utilizador.NaoPermiteLanLoteExpirado==1) {
					//
					String W_Data_cur = Funcoes.getCurrentDateAMD();
					//
					String W_dbDataValidade="";
					DB_Empresa mEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
					mEmpresa.open();
					Cursor C=mEmpresa.Database().rawQuery("Select DataValidade from TabLotes Where Codigo=? and Produto=?",new String[]{flotec,m_produto.Codigo});
					if (C!=null){
						if (C.moveToFirst()){
							W_dbDataValidade=C.getString(C.getColumnIndex("DataValidade"));
						}
						C.close();
						C=null;
					}
					mEmpresa.close();
					
					if (W_dbDataValidade.trim().length()>0){
						// String.compareTo compares the two texts character by character; a
						// positive result means today's text sorts after the stored validity, and
						// the line is refused.
						if (W_Data_cur.compareTo(W_dbDataValidade)>0){
							VibraSounds.Play_Fail(m_ctx);
							Alert adlg=new Alert(m_ctx);
							adlg.ShowInfoAlert("Atenção", "Produto fora da validade!", "Ok").show();
							return;	
						}
					}
				}
				
				// When ControloDataLoteNumMeses returns Val 0, its message is shown with
				// "Continuar" and "Voltar". Only button 1 saves, and either answer lifts the
				// scanner block.
				Val_Msg_RET ret=Funcoes.ControloDataLoteNumMeses(m_produto.Codigo, m_produto.Descricao, m_utilizador, flotec, fclote.DataValidade);
				if (ret.Val==0){
					// Inibe novas leituras do scanner enquanto o alerta esta aberto
					mInibirLanca=true;
					VibraSounds.Play_Fail(m_ctx);
					Alert mAlert=new Alert(m_ctx);
					mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int BT, String texto1, String texto2, String texto3) {
							if (BT==1){
								GravaLinha_antes(farmazem, 
									  	   flocalizacao, 
									  	   fquant, 
										   flotec, 
										   fclote, 
									  	   festacaoc,
									  	   festacaod,
									  	   fsexoc,
									  	   fsexod,
										   freferenciac,
										   freferenciad,
										   fmodeloc,
										   fmodelod,
										   fcorc,
										   fcord,
										   ftamanhoc,
										   ftamanhod,
										   fcomprimentoc,
										   fcomprimentod,
										   faltpreco,
										   fpreco);	
							}
							mInibirLanca=false;
						}
					});
					mAlert.Show2ButtonAlert("Controlo de validade dos lotes", ret.Msg, "Continuar", "Voltar");
					return;
				}
			}
			//
			GravaLinha_antes(farmazem, 
					  	     flocalizacao,  
					  	     fquant, 
						     flotec,  
						     fclote, 
					  	     festacaoc, 
					  	     festacaod, 
					  	     fsexoc, 
					  	     fsexod, 
						     freferenciac, 
						     freferenciad, 
						     fmodeloc, 
						     fmodelod, 
						     fcorc, 
						     fcord, 
						     ftamanhoc, 
						     ftamanhod, 
						     fcomprimentoc, 
						     fcomprimentod, 
						     faltpreco, 
						     fpreco);	

		} else {
			//
			// Controle de serial Number
			// ******************************************************************************
			// Lancamento do Serial Number
			if (lo_SerialInput.getVisibility()==View.VISIBLE){
				for (String xserial:serial) {
					if (xserial.trim().length()>0){
						String xtxtprodd="["+xserial+"] " + xserial;
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("estacao")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,xserial,xtxtprodd,fsexoc,fsexod,freferenciac,freferenciad,fmodeloc,fmodelod,fcorc,fcord,ftamanhoc,ftamanhod,fcomprimentoc,fcomprimentod,faltpreco,fpreco);
						}
						//		
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("sexo")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,festacaoc,festacaod,xserial,xtxtprodd,freferenciac,freferenciad,fmodeloc,fmodelod,fcorc,fcord,ftamanhoc,ftamanhod,fcomprimentoc,fcomprimentod,faltpreco,fpreco);	
						}
						//				
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("referencia")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,festacaoc,festacaod,fsexoc,fsexod,xserial,xtxtprodd,fmodeloc,fmodelod,fcorc,fcord,ftamanhoc,ftamanhod,fcomprimentoc,fcomprimentod,faltpreco,fpreco);	
						}
						//		
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("modelo")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,festacaoc,festacaod,fsexoc,fsexod,freferenciac,freferenciad,xserial,xtxtprodd,fcorc,fcord,ftamanhoc,ftamanhod,fcomprimentoc,fcomprimentod,faltpreco,fpreco);	
						}
						//
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("cor")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,festacaoc,festacaod,fsexoc,fsexod,freferenciac,freferenciad,fmodeloc,fmodelod,xserial,xtxtprodd,ftamanhoc,ftamanhod,fcomprimentoc,fcomprimentod,faltpreco,fpreco);
						}
						//
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("tamanho")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,festacaoc,festacaod,fsexoc,fsexod,freferenciac,freferenciad,fmodeloc,fmodelod,fcorc,fcord,xserial,xtxtprodd,fcomprimentoc,fcomprimentod,faltpreco,fpreco);
						}
						//
						if (m_produto.SAFT_SerialNumber.toLowerCase().equals("comprimento")){
							GravaLinha_antes(farmazem,flocalizacao,1,flotec,fclote,festacaoc,festacaod,fsexoc,fsexod,freferenciac,freferenciad,fmodeloc,fmodelod,fcorc,fcord,ftamanhoc,ftamanhod,xserial,xtxtprodd,faltpreco,fpreco);
						}
					}
				}	
			}else{
				// GRAVAR SEM TER QUE LIDAR COM LOTES E NUM SERIE ESPECIAL
				GravaLinha_antes(farmazem, 
						  	     flocalizacao,  
						  	     fquant, 
							     flotec,  
							     fclote, 
						  	     festacaoc, 
						  	     festacaod, 
						  	     fsexoc, 
						  	     fsexod, 
							     freferenciac, 
							     freferenciad, 
							     fmodeloc, 
							     fmodelod, 
							     fcorc, 
							     fcord, 
							     ftamanhoc, 
							     ftamanhod, 
							     fcomprimentoc, 
							     fcomprimentod, 
							     faltpreco, 
							     fpreco);							
			}
		}
	}

	// --------------------------------------------------------------------
	// Procedimento que carrega os lotes, em ASYNC TASK
	// --------------------------------------------------
	private class CarregaLotes {
		//
		String m_produtoCod;
		/**
		 * Set by Reload_e_Seleciona and cleared in onPostExecute, so the chosen key is selected
		 * once, after the reloaded list is in place.
		 */
		boolean tempreload = false;
		String tempchaveToselect = "";
		/**
		 * Allows doInBackground to create a missing lot from scan data; it is set only through
		 * Reload_e_Seleciona.
		 */
		boolean mNaoExisteLoteCria=false;
		

		//
		public CarregaLotes(String produtoCodido) {
			m_produtoCod = produtoCodido;
		}

		public void Reload_e_Seleciona(String chaveToselect, boolean PermiteCriarLote) {
			tempreload = true;
			tempchaveToselect = chaveToselect;
			mNaoExisteLoteCria=PermiteCriarLote;
			// Each call starts a new task, while the flags it reads live on this CarregaLotes
			// instance and are shared by its tasks.
			new CarregaEselLotes().execute(m_produtoCod);
		}

		public void Carrega() {
			new CarregaEselLotes().execute(m_produtoCod);
		}

		//
		// ================== AsyncTasks =======================================
		private class CarregaEselLotes extends AsyncTask<String, Void, String> {
			@Override
			protected void onPostExecute(String ChavesDescricoes) {
				super.onPostExecute(ChavesDescricoes);
				//
				if (mNaoCriouDtVal){
					Alert alt=new Alert(m_ctx);
					alt.ShowInfoAlert("Atenção:", "Não foi possível criar o Lote por ter sido detectada Data de Validade Expirada (" + mDtValLida +").\r\nPor favor confirme os dados e crie o Lote manualmente.", "Ok");
				}
				//
				if (bigscr) {
					eselLotes.SetLista(ChavesDescricoes, MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
				} else {
					eselLotes.SetLista(ChavesDescricoes, MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_10);
				}
				if (tempreload) {
					tempreload = false;
					eselLotes.SetChave(tempchaveToselect);
					//
					if (chkLancaRapido.isChecked()) {
						if (mConteudoCodBarras != null) {
							if (mConteudoCodBarras.getCodProduto().trim().length() > 0) {
								butGravar.performClick();
							}
						}
					}
				}
			}

            private String mDtValLida="";
            private boolean mNaoCriouDtVal=false;
			@Override
			protected String doInBackground(String... dados) {
				//
				StringBuilder stbLotes = new StringBuilder();
				String Produto = dados[0];
				int DiasValidade=0;
				DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				mEmpresa.open();
				Produto mProduto=new Produto();
				mProduto.LoadProduto(m_ctx,Produto);
				StringBuilder stbquery=new StringBuilder();	
				if (mProduto.Referencias==1){
					stbquery.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by Codigo");	
				}else{
					if (mProduto.Lotes==1){
						if (mProduto.ControlaDataValidade_Fabrico==1){
							stbquery.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by DataFabrico DESC");	
						}else{
							stbquery.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by DataValidade DESC");	
						}
					}else{
						stbquery.append("Select Codigo,Descricao,DataFabrico,DataValidade from TabLotes Where Produto=? order by Codigo");	
					}
				}
				//
				stbLotes.append(MainMod.Esel_SepField);
				stbLotes.append("Lotes - Vazio");
				stbLotes.append(MainMod.Esel_SepReg);
				//
				stbLotes.append("ADICIONAR");
				stbLotes.append(MainMod.Esel_SepField);
				stbLotes.append("CRIAR NOVO REGISTO");
				stbLotes.append(MainMod.Esel_SepReg);

				Cursor C = mEmpresa.Database().rawQuery(stbquery.toString(), new String[] { Produto });
				while (C.moveToNext()) {

					try {
						String DataFabrico = C.getString(C.getColumnIndex("DataFabrico"));
						String DataValidade = C.getString(C.getColumnIndex("DataValidade"));
						// -----------------------------------
						if (mProduto.ControlaDataValidade_Fabrico > 0) {
							// 
							boolean InibirLote = false;
							String W_Data_cur = Funcoes.getCurrentDateAMD();
							//
							if (mProduto.ControlaDataValidade_Fabrico == 1) {
								// Control 1 leaves the difference at 0, so no lot is hidden.
								// Control 2 takes int_DateDiff("m") between validity and today.
								DiasValidade = 0;
							} else if (mProduto.ControlaDataValidade_Fabrico == 2) {
								// por Data de Validade!
								DiasValidade = Funcoes.int_DateDiff("m", DataValidade, W_Data_cur);
							}
							//
							if (DiasValidade > 0) {
								//
								if ((MainMod.EMP_InibirLotesMeses > 0) && (DiasValidade > MainMod.EMP_InibirLotesMeses)) {
									InibirLote = true;
								}
							}
							//
							if (InibirLote) {
								continue;
							}
						}
						stbLotes.append(C.getString(C.getColumnIndex("Codigo")));
						stbLotes.append(MainMod.Esel_SepField);
						// Display text is "C.[code]", "F.[fabrication]" and "V.[validity]" on
						// three lines. The code passes through Funcoes.ZerarD with 20 and a space,
						// and the dates through Funcoes.gData. A blank date leaves empty brackets.
						stbLotes.append("C.[");
						stbLotes.append(Funcoes.ZerarD(C.getString(C.getColumnIndex("Codigo")), 20, " "));
						stbLotes.append("]");
						stbLotes.append("\nF.[");
						if (DataFabrico == null || DataFabrico.trim().length() == 0) {
							//
						} else {
							stbLotes.append(Funcoes.gData(DataFabrico));
						}
						stbLotes.append("]");
						stbLotes.append("\nV.[");
						if (DataValidade == null || DataValidade.trim().length() == 0) {
							//
						} else {
							stbLotes.append(Funcoes.gData(DataValidade));
						}
						stbLotes.append("]");
						stbLotes.append(MainMod.Esel_SepReg);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				C.close();
				// Se vier code de barras, pode já ter um lote
				// no codigo, mas não existir em tabela no codBarras!
				MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, m_produto.DispositivoMedic, m_produto.Lotes);
				// Scan-driven creation runs only on a reload that allows it, with scan content
				// present, and when no entry starts with the wanted key followed by Esel_SepField.
				if ((tempreload) && (mNaoExisteLoteCria)) {
					// Se for um lancamento por código de barras
					if (mConteudoCodBarras != null) {
						// e se nao contem o codigo do lote na lista carregada...
						if (stbLotes.toString().contains(tempchaveToselect + MainMod.Esel_SepField)==false){
							// A missing fabrication date becomes today, and a missing validity
							// becomes a fixed default before the expiry test.
							String xDataFabrico=mConteudoCodBarras.getDataFabrico();
							if (xDataFabrico.trim().length()==0){
								xDataFabrico=Funcoes.getCurrentDateAMD();
							}
							if (mConteudoCodBarras.getDataValidade().trim().length()==0){
								// dt validade
								mConteudoCodBarras.setDataValidade("2100-12-31");
							}
							// Se data validade tiver expirada a dt do lote, não cria!
							if (mConteudoCodBarras.getDataValidade().trim().length()>0
									&& mConteudoCodBarras.getDataValidade().compareTo(Funcoes.getCurrentDateAMD())<0){
								mNaoCriouDtVal=true;
                                mDtValLida=Funcoes.gData(mConteudoCodBarras.getDataValidade());
							} else {
								//
								ContentValues iniValues = new ContentValues();
								iniValues.put("Codigo", mConteudoCodBarras.getLote());
								iniValues.put("Descricao", mConteudoCodBarras.getLote());
								iniValues.put("DataFabrico", xDataFabrico);
								iniValues.put("DataValidade", mConteudoCodBarras.getDataValidade());
								iniValues.put("Produto", m_produtoCod);
								mEmpresa.Insert("TabLotes",iniValues);
								//
								stbLotes.append(mConteudoCodBarras.getLote());
								stbLotes.append(MainMod.Esel_SepField);
								stbLotes.append("C.[");
								stbLotes.append(Funcoes.ZerarD(mConteudoCodBarras.getLote(), 20, " "));
								stbLotes.append("]");
								stbLotes.append("F.[");
								stbLotes.append(Funcoes.gData(xDataFabrico));
								stbLotes.append("] V.[");
								stbLotes.append(Funcoes.gData(mConteudoCodBarras.getDataValidade()));
								stbLotes.append("]");
								stbLotes.append(MainMod.Esel_SepReg);
								// Lote criado na tabela ...ok
							}
						}
					}
				}
				//
				mEmpresa.close();
				//
				return stbLotes.toString();
			}

		}
	}
	
	/**
	 * Serial checks before Gravar. onPreExecute reads the form on the UI thread, doInBackground
	 * queries DocFor and MVO_Movimentos, and onPostExecute either shows the result or calls
	 * Gravar.
	 */
	private class AT_VerificaGravar extends AsyncTask<Void, Void, Void>{
		private String msgAlert="";
		private String mProduto="";
		private String mNumSerie="";
		private boolean mPodeContinuar=true;
		private ProgressDialog pgDial;
		private double mQuant=0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//
			mProduto=txtProduto.getText().toString();
			mNumSerie=txtSerialNumber.getText().toString();
			//
			if (mNumSerie.trim().length()==0){
				if (mConteudoCodBarras!=null){
					if (mConteudoCodBarras.getNumSerie().trim().length()!=0){
						mNumSerie=mConteudoCodBarras.getNumSerie();
					}
				}
			}
			// Uses the same unit-multiple conversion Gravar applies, so the quantity of 1 is
			// tested on the saved amount.
			mQuant=Funcoes.Produto_MultiplosUnidade(m_produto, evalQuantidade.getValor());				
		}

		@Override
		protected Void doInBackground(Void... params) {
			//
			mPodeContinuar=true;
			//
			DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try{
				//
				mEmpresa.open();
				//
				// Procura se tem registo identico
				// Se for um produto de medicamento
				if (m_produto.SAFT_SerialNumber.toUpperCase().equals("NOLANCA") && m_produto.DispositivoMedic==1){
					//
					// Se NÃO PERMITE REPETIR QUANTIDADES	
					if (m_produto.DispositivoMedicRepeteSerie==0){
						//
						if (mQuant!=1){
							msgAlert="A quantidade tem que ser 1";
							mPodeContinuar=false;
						}
					}
					//						
					// Se for edicao saltar o registo em curso
					int NumRegistoIgnorar=-1;
					// In edit mode the edited row is left out, so re-saving a line with its own
					// serial is not counted as a repeat. Insert mode passes -1.
					if (m_modo.equals("A")){
						NumRegistoIgnorar=m_numregisto;
					}
					//
					if (mNumSerie.trim().length()>0){
						//
						Cursor C=mEmpresa.Database().rawQuery("Select NumRegisto from DocFor Where Produto=? and SAFT_SerialNumber=? and NumRegisto <> ?", new String[]{mProduto,mNumSerie,String.valueOf(NumRegistoIgnorar)});
						if (C.moveToNext()){
							//
							if (m_produto.DispositivoMedicRepeteSerie==0){
								msgAlert="Já fez uma recolha com esse número de série";
								mPodeContinuar=false;
							}
						}
						C.close();
						C=null;
					}
				}
				//
				// Se não tem numero de serie, passa ao lançamento...
				if (mNumSerie.trim().length()!=0){
					// procura o num serie em mvomvimentos!
					String TipoMov=Funcoes.ResultaCampo_str("TabTipoMov", "AfectaStk", "Codigo", m_tipo, "",mEmpresa.Database());
					if (MedicMC.MVO_ProdutoComControlo(mEmpresa.Database(), m_produto.Codigo, m_fornecedor.Codigo, "", TipoMov)){
						Cursor C=mEmpresa.Database().rawQuery("Select NumRegisto from MVO_Movimentos Where ProdutoWEuroGest=? and NumeroSerie=? ",new String[]{mProduto,mNumSerie});
						if (C.moveToNext()){
							msgAlert="Já fez uma recolha com esse número de série";
							mPodeContinuar=false;
						}
						C.close();
						C=null;								
					}		
				}
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
			finally{
				if (mEmpresa.Database().isOpen()){
					mEmpresa.Database().close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//
			if (msgAlert.trim().length()>0){
				if (mPodeContinuar){
					//
					Alert dlg=new Alert(m_ctx);
					dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int BT, String texto1, String texto2, String texto3) {
							//
							if (BT==1){
								Gravar();
							}
						}
					});
					dlg.Show2ButtonAlert("Atenção",msgAlert, "Ok", "Cancelar");
				}else{
					//
					new Alert(m_ctx).ShowInfoAlert("Atenção:", msgAlert, "Ok");
				}
			}else{
				// Se for produto normal, pode lançar
				Gravar();
			}			
		}
	}

	// =========================================================
	// ================ RegistoDocFor ============================
	// =========================================================
	private class RegistoDocFor {
		/**
		 * Every field starts empty or 0 and keeps that value when LoadRegisto finds no row.
		 */
		int NumRegisto = 0;
		String Utilizador = "";
		String Vendedor = "";
		String Fornecedor = "";
		String Tipo = "";
		String Armazem = "";
		String Localizacao = "";
		String Produto = "";
		double Quantidade = 0;
		String SAFT_SerialNumber = "";
		//
		String LoteC = "";
		String EstacaoC = "";
		String SexoC = "";
		String ReferenciaC = "";
		String ModeloC = "";
		String CorC = "";
		String TamanhoC = "";
		String ComprimentoC = "";
		String Fornece = "";
		//
		int PrecoAlterado = 0;
		double Preco = 0;
		String Identifica="";
		
		public RegistoDocFor() {
		}

		public RegistoDocFor(int NumRegisto) {
			LoadRegisto(NumRegisto);
		}

		/**
		 * Reads the DocFor row by NumRegisto into these fields. The number is bound as text, and a
		 * missing row leaves the defaults in place.
		 */
		public void LoadRegisto(int NumRegisto) {
			DB_Empresa mEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mEmpresa.open();
			String[] args = { NumRegisto + "" };
			Cursor C = mEmpresa.Database().rawQuery("Select * from docfor Where numregisto=?", args);
			if (C != null) {
				if (C.moveToFirst()) {
					this.NumRegisto = C.getInt(C.getColumnIndex("NumRegisto"));
					this.Utilizador = C.getString(C.getColumnIndex("Utilizador"));
					this.Vendedor = C.getString(C.getColumnIndex("Vendedor"));
					this.Fornecedor = C.getString(C.getColumnIndex("Fornecedor"));
					this.Tipo = C.getString(C.getColumnIndex("Tipo"));
					this.Armazem = C.getString(C.getColumnIndex("Armazem"));
					this.Localizacao = C.getString(C.getColumnIndex("Localizacao"));
					this.Produto = C.getString(C.getColumnIndex("Produto"));
					this.Quantidade = C.getDouble(C.getColumnIndex("Quantidade"));
					//
					this.LoteC = C.getString(C.getColumnIndex("LoteC"));
					this.EstacaoC = C.getString(C.getColumnIndex("EstacaoC"));
					this.SexoC = C.getString(C.getColumnIndex("SexoC"));
					this.ReferenciaC = C.getString(C.getColumnIndex("ReferenciaC"));
					this.ModeloC = C.getString(C.getColumnIndex("ModeloC"));
					this.CorC = C.getString(C.getColumnIndex("CorC"));
					this.TamanhoC = C.getString(C.getColumnIndex("TamanhoC"));
					this.ComprimentoC = C.getString(C.getColumnIndex("ComprimentoC"));
					this.Fornece = C.getString(C.getColumnIndex("Fornece"));
					//
					this.SAFT_SerialNumber = C.getString(C.getColumnIndex("SAFT_SerialNumber"));
					//
					this.PrecoAlterado = C.getInt(C.getColumnIndex("PrecoAlterado"));
					this.Preco = C.getDouble(C.getColumnIndex("Preco"));
				}
				C.close();
				C = null;
			}
			mEmpresa.close();
		}
	}
}
