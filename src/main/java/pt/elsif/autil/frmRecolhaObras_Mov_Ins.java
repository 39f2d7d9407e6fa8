/*
 * Records one Saida (S) or Devolução (D) stock line for an Obra in the MovObras table, either as a
 * new line in mode N or by editing a stored record in mode A. A product code that is typed,
 * scanned or picked goes through butVerProduto, which validates it and starts LoadReferenciasLotes
 * to list the stock rows of the chosen warehouse. butGravar then checks the choice and calls
 * butGravar_click. Every save passes through InsertUpdateMovObra, which may ask for other units or
 * prices, and then InsertUpdateMovObra1, which writes the row and, for new lines, starts
 * LoadComposicao.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps all form state in instance fields declared further down. The anonymous listeners,
 * AsyncTask subclasses and adapters read and write those fields directly instead of passing
 * values. So the order in which the callbacks run decides what each save sees, including the row
 * list, the validated product and the CodDesc choices held in the button tags.
 */
public class frmRecolhaObras_Mov_Ins extends Activity {

	/**
	 * Set in onStart and cleared only in onDestroy, so IsWindowOpen stays true while the screen is
	 * stopped in the background. Being static, it is one flag shared by all instances of this
	 * screen.
	 */
	private static boolean m_iswindowopen = false;

	public static boolean IsWindowOpen() {
		return m_iswindowopen;
	}
	/**
	 * Flags for the product being saved. They are recomputed at the start of each
	 * InsertUpdateMovObra call and read later by its dialog buttons, which is why they are fields
	 * rather than locals.
	 */
	int pdiversos = 0;
	int poutuni = 0;
	int prequisitados = 0;

	/**
	 * Builds the launch intent with the exact extra keys that onCreate reads. modo is N to insert
	 * or A to edit; in mode A, numregisto identifies the MovObras record to load. obra must be
	 * set, because onCreate reads its fields unconditionally.
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, int numregisto, Utilizador utilizador, String vendedor, Obra obra) {
		Intent intent = new Intent(ctx, frmRecolhaObras_Mov_Ins.class);
		Bundle extras = new Bundle();
		extras.putString("Modo", modo);
		extras.putInt("NumRegisto", numregisto);
		extras.putSerializable("Utilizador", utilizador);
		extras.putString("Vendedor", vendedor);
		extras.putSerializable("obra", obra);
		intent.putExtras(extras);
		return intent;
	}

	/******************************************************************************************************
	 **** 																		                       *******
	 **** 					DEFINICAO BASICA DA JANELA                                             		   *******
	 **** 																		                       *******
	 ******************************************************************************************************/

	/********************* Definicao de Variaveis/Objectos de Acesso Global *******************************/
	Context m_ctx;

	/**
	 * Row layout passed to eselTipo.SetLista: R.layout.eselcustomitem_15 on small displays and 0
	 * on big ones.
	 */
	int esel_item_layout;
	/**
	 * Result of Funcoes.IsBigDisplay. It picks the tab layouts for the screen and the list rows.
	 * On small displays it also triggers the manual list height adjustment after each adapter is
	 * set.
	 */
	boolean bigscr;

	@Override
	protected void onStart() {
		m_iswindowopen = true;
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		m_iswindowopen = false;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stored first because every listener, dialog and AsyncTask created below uses m_ctx as
		// its context.
		m_ctx = this;

		// --------------------------------------
		// Instanciar os parametros da Activity
		// --------------------------------------
		Bundle extras = getIntent().getExtras();
		// Any mode other than A takes the insert title here, but later blocks test for N and A
		// explicitly, so only those two values give a fully set up screen.
		m_modo = extras.getString("Modo");
		m_numregisto = extras.getInt("NumRegisto");
		m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
		m_vendedor = extras.getString("Vendedor");
		m_obra = (Obra) extras.getSerializable("obra");

		if (m_modo.equals("A")) {
			// In edit mode the record is read synchronously here as well as in LoadLancamento. Its
			// Quantidade is kept in mQuantAlterar for ValidaProdutoProducao, and m_regMovObra is
			// used later to add the line's own quantity back when comparing with stock.
			m_regMovObra = new RegistoMovObra(m_ctx, m_numregisto);
			mQuantAlterar = m_regMovObra.Quantidade;
			setTitle("Lançamento em Obras (Editar)");
		} else {
			setTitle("Lançamento em Obras (Inserir)");
		}

		// ----------------------------------------
		// Instanciar variaveis importantes
		// ----------------------------------------
		m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
		m_vendedor = extras.getString("Vendedor");

		// m_cliente is used only by the MovimentaProdutoCliente check in the product lookup.
		m_cliente = new Cliente(m_ctx, m_obra.Cliente);

		// ----------------------------------------------
		// Instanciar a View e Aplicar o Scroll
		// ----------------------------------------------
		bigscr = Funcoes.IsBigDisplay(this);
		// On small displays the vertical scroll view is told not to scroll nested lists. Each list
		// height is later set from its children with setListViewHeightBasedOnChildren, so the
		// whole list shows inside the scroll.
		if (bigscr) {
			setContentView(R.layout.frmrecolha_obras_mov_ins_tab);
			esel_item_layout = 0;
		} else {
			esel_item_layout = R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolha_obras_mov_ins);
		}
		VerticalScrollView vsv = (VerticalScrollView) findViewById(R.id.frmrecolha_obras_mov_ins_vsv);
		if (!bigscr)
			vsv._setScrollableListviews(false);

		// -----------------------------------------------------------------
		// Associar as Variaveis as componentes da View
		// -----------------------------------------------------------------
		lo_SerialNumber = (LinearLayout) findViewById(R.id.frmRecolha_obras_mov_ins_LOSerialNumber);
		txtSerialNumber = (EditText) findViewById(R.id.frmRecolha_obras_mov_ins_txtNumeroSerie);

		txtCodigo = (TextView) findViewById(R.id.frmrecolha_obras_mov_ins_txtCodigo);
		txtCodigo.setText(m_obra.Codigo);
		txtDescricao = (TextView) findViewById(R.id.frmrecolha_obras_mov_ins_txtDescricao);
		txtDescricao.setText(m_obra.Descricao);
		txtCliente = (TextView) findViewById(R.id.frmrecolha_obras_mov_ins_txtCliente);
		txtCliente.setText(m_obra.Cliente);
		txtNomeCliente = (TextView) findViewById(R.id.frmrecolha_obras_mov_ins_txtNomeCliente);
		txtNomeCliente.setText(m_obra.NomeCliente);
		txtData = (TextView) findViewById(R.id.frmrecolha_obras_mov_ins_txtData);
		txtData.setText(Funcoes.gData(m_obra.DataInicio));
		txtObservacoesLinha = (EditText) findViewById(R.id.frmrecolha_obras_mov_ins_txtObservacoesLinha);

		m_lvwReferencias = (ListView) findViewById(R.id.frmRecolha_obras_mov_ins_lvwLotesReferencias);

		// Labels da Tabela
		tv_cabEstacao = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabEstacao);
		tv_cabSexo = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabSexo);
		tv_cabReferencia = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabReferencia);
		tv_cabModelo = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabModelo);
		tv_cabCor = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabCor);
		tv_cabTamanho = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabTamanho);
		tv_cabComprimento = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_cabComprimento);

		// Zona Produto
		txtProduto = (EditText) findViewById(R.id.frmRecolha_obras_mov_ins_txtProduto);
		evalQuantidade = (Valor) findViewById(R.id.frmRecolha_obras_mov_ins_evalQuantidade);
		lblDescProduto = (TextView) findViewById(R.id.frmRecolha_obras_mov_ins_txtDescricaoProduto);
		chkLancaRapido = (EToggleButton) findViewById(R.id.frmRecolha_obras_mov_ins_chkLancaScanner);

		edatData = (Edata) findViewById(R.id.frmrecolha_obras_mov_ins_edatData);

		txtProduto.setHint("Código do Produto");
		evalQuantidade.setHint("Quantidade");
		// The quantity cannot be typed while disabled. It changes through the plus and minus
		// buttons, through a barcode that carries a quantity, or through the value loaded in edit
		// mode.
		evalQuantidade.setEnabled(false);
		evalQuantidade.setEditOnAlert(true);
		m_pesqdescpro = (cPesqDescricao) findViewById(R.id.frmRecolha_obras_mov_ins_PesqProDesc);
		// Choosing a product by description feeds the code through the same validation as a typed
		// code. butVerProduto is assigned further down in onCreate; this works because the
		// callback only fires after onCreate has finished.
		m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
			@Override
			public void onClicou(String codigo) {
				txtProduto.setText(codigo);
				butVerProduto.performClick();
			}
		});

		// Linha - Zona Botoes, Fase
		eselExtra = (Esel) findViewById(R.id.frmRecolha_obras_mov_ins_eselExtra);
		// The selector's list comes from the Obra's Extra text, with a quote as field separator
		// and a semicolon as record separator. When that text trims to two characters, the
		// selector is disabled.
		eselExtra.SetLista(m_obra.Extra, "'", ";");
		if (m_obra.Extra.trim().length() == 2)
			eselExtra.setEnabled(false);

		eselTipo = (Esel) findViewById(R.id.frmRecolha_obras_mov_ins_eselTipo);
		eselTipo.SetLista("S:Saida;D:Devolução;", ":", ";", esel_item_layout);
		// Devolução lines do not quick-launch. Picking D unchecks and disables the toggle, and
		// LoadReferenciasLotes.onPreExecute unchecks it again for D in case the type was set
		// without a click. Picking S enables the toggle again.
		eselTipo.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				if (eselTipo.GetChave().equals("D")) {
					chkLancaRapido.setChecked(false, false);
					chkLancaRapido.setEnabled(false);
				} else {
					chkLancaRapido.setEnabled(true);
				}

			}
		});

		m_lvwReferencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For Saida, when the first row has a lot and the product's FormulaLote is not 3,
				// the row order chosen by the lot rules decides. Taps are then ignored and the
				// first row keeps its state. Clicks only come from shown rows, so the list has at
				// least one element for get(0).
				if (eselTipo.GetChave().equals("S") && m_referenciaslotes.get(0).Lote.trim().length() > 0 && m_referenciaslotes.get(0).FormulaLote != 3) {
					// nesta condicao nao deve ser possivel selecionar o registo
					// do listview.
				} else {
					for (Inventario item : m_referenciaslotes) {
						// Only one row may be selected, and butGravar_click takes the first row
						// with Selecionado 1. With quick launch on, the tap also saves at once.
						item.Selecionado = 0;
					}
					m_referenciaslotes.get(position).Selecionado = 1;
					m_adapter.notifyDataSetChanged();

					if (chkLancaRapido.isChecked())
						butGravar.performClick();

				}
			}
		});

		// Zona Botoes da Dimensao
		butArmazem = (Button) findViewById(R.id.frmrecolha_obras_mov_ins_butArmazem);
		// The chosen CodDesc is kept in the button tag, which the product lookup and every save
		// path read as the warehouse. An empty code only changes the caption; the tag still holds
		// the empty CodDesc, so later null checks pass.
		butArmazem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PesqTabCodDesc pesq = new PesqTabCodDesc(m_ctx, "Armazens", "Armazéns");
				pesq.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc codDesc) {
						butArmazem.setText(codDesc.Codigo + " - " + codDesc.Descricao);
						if (codDesc.Codigo.trim().length() == 0)
							butArmazem.setText("Clique para selecionar o armazém");
						butArmazem.setTag(codDesc);

						// Limpar os Referencias/Lotes jah registados por causa do
						// armazem em questao
						if (m_referenciaslotes != null)
							m_referenciaslotes.clear();
						// Rows already loaded belong to the previous warehouse, so they are
						// cleared and the list is refreshed.
						if (m_adapter != null)
							m_adapter.notifyDataSetChanged();
					}

				});
				pesq.show();
			}
		});

		butFaseObra = (Button) findViewById(R.id.frmrecolha_obras_mov_ins_butFase);
		butFaseObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fase, auto and secção work the same way. The tag holds the choice, and save
				// paths replace a null tag with an empty CodDesc. InsertUpdateMovObra then writes
				// 0000 for an empty Fase or Auto code.
				PesqTabCodDesc pesq = new PesqTabCodDesc(m_ctx, "TabFasesObra", "Fases da Obra");
				pesq.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc codDesc) {
						butFaseObra.setText(codDesc.Codigo + " - " + codDesc.Descricao);
						if (codDesc.Codigo.trim().length() == 0)
							butFaseObra.setText("Clique para selecionar a fase da obra");
						butFaseObra.setTag(codDesc);
					}
				});
				pesq.show();
			}
		});

		butAutoObra = (Button) findViewById(R.id.frmrecolha_obras_mov_ins_butAuto);
		butAutoObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The auto choice also drives the closed-auto check in the save button, which
				// looks up AutoFechado for this code, or for 0000 when the code is empty.
				PesqTabCodDesc pesq = new PesqTabCodDesc(m_ctx, "TabAutos", "Autos da Obra");
				pesq.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc codDesc) {
						butAutoObra.setText(codDesc.Codigo + " - " + codDesc.Descricao);
						if (codDesc.Codigo.trim().length() == 0)
							butAutoObra.setText("Clique para selecionar o Auto");
						butAutoObra.setTag(codDesc);
					}
				});
				pesq.show();
			}
		});

		butSeccaoObra = (Button) findViewById(R.id.frmrecolha_obras_mov_ins_butSeccao);
		butSeccaoObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When Config_SeccaoObrigatorio is 1, a null tag here blocks saving from the save
				// button. An empty CodDesc chosen in the search counts as filled.
				PesqTabCodDesc pesq = new PesqTabCodDesc(m_ctx, "TabSeccoesObra", "Secções da Obra");
				pesq.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc codDesc) {
						butSeccaoObra.setText(codDesc.Codigo + " - " + codDesc.Descricao);
						if (codDesc.Codigo.trim().length() == 0)
							butSeccaoObra.setText("Clique para selecionar a secção da obra");
						butSeccaoObra.setTag(codDesc);
					}
				});
				pesq.show();
			}
		});

		// -------------------------------------------------------------
		// Preencher os campos com os dados apropriados
		// -------------------------------------------------------------
		// Activar ou nao o botao do armazem
		if (m_utilizador.AltArmazem == 0)
			butArmazem.setEnabled(false);
		else
			butArmazem.setEnabled(true);

		// Se é modo novo coloque os dados pre-definidos a data e armazem
		if (m_modo.equals("N")) {
			// When AltArmazem is 0 the warehouse button is disabled, so the preset value stays.
			// New lines start with the user's ArmazemDestino already in the tag, so a scan can be
			// looked up at once, and with today's date.
			CodDesc cdArmazem = new CodDesc();
			cdArmazem.LoadDB(m_ctx, "Armazens", m_utilizador.ArmazemDestino);
			butArmazem.setText(cdArmazem.Codigo + " - " + cdArmazem.Descricao);
			butArmazem.setTag(cdArmazem);

			edatData.SetDataNow();
		}

		if (m_modo.equals("A")) {
			// Edit mode starts with quick launch off and disabled, so the update normally comes
			// from the save button. LoadLancamento fills the fields and then clicks butVerProduto,
			// which reloads the stock rows with the stored one preselected.
			chkLancaRapido.setChecked(false, true);
			chkLancaRapido.setEnabled(false);
			LoadLancamento load = new LoadLancamento();
			load.execute();
		} else {
			chkLancaRapido.setEnabled(true);
			// Insert mode restores the last quick-launch choice, saved under the key
			// chkLancaRapido where 1 means on. It starts with quantity 1 and focus on the product
			// code.
			int valor = Funcoes.GetSettings_Int(m_ctx, "chkLancaRapido");
			chkLancaRapido.setChecked(valor == 1 ? true : false, true);

			evalQuantidade.setValor(1);
			txtProduto.requestFocus();
		}
		// ----------------------------------
		// Definicao dos Botoes
		// ----------------------------------

		butVerProduto = (ImageButton) findViewById(R.id.frmRecolha_obras_mov_ins_butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validates the code in steps. First the code is cleaned and, when
				// EMP_ZerarProduto is 1, passed through Funcoes.Zerar with width 15. A warehouse
				// is required in insert mode, and the code is converted with
				// ConverteCodigoProduto. The callback then rejects blocked products, handles codes
				// starting with 654321, checks that the client may move the product, and finally
				// loads the stock rows.
				String strCodigo = txtProduto.getText().toString();
				strCodigo = Funcoes.LimpaStringsChrEsp(strCodigo);
				if (strCodigo.trim().length() == 0)
					return;
				if (MainMod.EMP_ZerarProduto == 1) {
					strCodigo = Funcoes.Zerar(strCodigo, 15);
					txtProduto.setText(strCodigo);
				}

				// Edit mode can skip this check, because the record's own warehouse is used when
				// the tag is empty.
				if (!m_modo.equals("A") && (butArmazem.getTag() == null)) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK");
					alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {

						@Override
						public void RetAlertWithTag(Context ctx, int ret, String tipoalert, String msg, String msg2, Object objecto) {
							if (chkLancaRapido.isChecked())
								txtProduto.setText("");
							txtProduto.requestFocus();
						}
					});
					return;
				}

				ConverteCodigoProduto conv = new ConverteCodigoProduto(m_ctx, strCodigo, false);
				conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
					@Override
					public void onTerminou(String cod, boolean usaquant, double quant) {
						// A quantity embedded in the barcode replaces the current quantity only
						// when UsaQuantCodBarras is 1.
						if (usaquant) {
							if (MainMod.UsaQuantCodBarras == 1) {
								evalQuantidade.setValor(quant);
							}
						}
						txtProduto.setText(cod);

						Produto aux = new Produto();
						aux.LoadProduto(m_ctx, cod);
						// A code that loads no product has an empty Codigo and passes this check;
						// the Produtos query rejects it later as Produto Inexistente. A known
						// product with Movimenta 0 or less is refused, and the row list is
						// cleared.
						if (aux.Codigo.trim().length() > 0 && aux.Movimenta <= 0) {
							MainMod.FechaTeclado(m_ctx, txtProduto);
							VibraSounds.Play_Fail(m_ctx);
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("Atenção", "Produto bloqueado !", "Ok").show();

							txtProduto.setText("");
							// Limpar Lista
							if (m_adapter != null) {
								if (m_referenciaslotes != null)
									m_referenciaslotes.clear();
								m_adapter.notifyDataSetChanged();
							}

							return;
						}

						DB_Empresa conEmp;

						conEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						conEmp.open();

						// item is the filter handed to LoadReferenciasLotes. In the normal path
						// only Produto and Armazem are filled. In the 654321 path every dimension
						// is copied from the matching barcode row.
						Inventario item = new Inventario();
						item.Produto = cod;
						CodDesc cdArmazem = (CodDesc) butArmazem.getTag();
						if (m_modo.equals("A")) {
							if (cdArmazem != null)
								item.Armazem = cdArmazem.Codigo;
							else
								item.Armazem = m_regMovObra.Armazem;
						} else {
							item.Armazem = cdArmazem.Codigo;
						}

						boolean is654321 = false;
						// verificar se o produto inicia pelo listing
						Cursor listings;
						// Codes starting with 654321 are searched by CodigoBarras in this
						// warehouse's stock rows, ordered by Localizacao. Each row overwrites
						// txtProduto and item. So when no row is saved here, item ends with the
						// last row's values, and the later list query is restricted to exactly
						// that row.
						if (cod.startsWith("654321")) {

							listings = conEmp.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By  Localizacao", new String[] { cod, cdArmazem.Codigo });
							if (listings != null) {
								if (listings.getCount() > 0) {
									is654321 = true;
									while (listings.moveToNext()) {

										// Passos:
										// 1 - Atualizar codigo com base na referencia do codigo de barras
										cod = listings.getString(listings.getColumnIndex("Codigo"));
										txtProduto.setText(cod);

										// 2 - Atualizar item
										item.Produto = listings.getString(listings.getColumnIndex("Codigo"));
										item.ProdutoDescricao = listings.getString(listings.getColumnIndex("Descricao"));
										item.Cor = listings.getString(listings.getColumnIndex("Cor"));
										item.Estacao = listings.getString(listings.getColumnIndex("Estacao"));
										item.Fornecedor = listings.getString(listings.getColumnIndex("Fornecedor"));
										item.Localizacao = listings.getString(listings.getColumnIndex("Localizacao"));
										item.Lote = listings.getString(listings.getColumnIndex("Lote"));
										item.Modelo = listings.getString(listings.getColumnIndex("Modelo"));
										item.Referencia = listings.getString(listings.getColumnIndex("Referencia"));
										item.Sexo = listings.getString(listings.getColumnIndex("Sexo"));
										item.Tamanho = listings.getString(listings.getColumnIndex("Tamanho"));
										item.Comprimento = listings.getString(listings.getColumnIndex("Comprimento"));

										// Available stock is the row's Existencia minus what
										// MainMod.getQuantidadeTotalLancada reports as already
										// launched. For example, 10 in stock and 4 launched gives
										// 6, which covers quantity 5 but not 7. With quick launch
										// on, the first row with enough stock is saved directly.
										double aux2 = MainMod.getQuantidadeTotalLancada(m_ctx, item, item.Armazem);
										double existActual = listings.getDouble(listings.getColumnIndex("Existencia"));
										double existencia = existActual - aux2;

										// Insercao dos dados
										if (existencia >= evalQuantidade.getValor() && (chkLancaRapido.isChecked())) {

											// Closed here because the return below skips the
											// closes at the end of this block.
											listings.close();
											conEmp.close();

											ContentValues cv = new ContentValues();
											cv.put("id", m_obra.ID);
											cv.put("obra", m_obra.Codigo);
											cv.put("Armazem", cdArmazem.Codigo);
											cv.put("Localizacao", item.Localizacao);
											cv.put("TipoLancamento", eselTipo.GetChave());
											cv.put("Produto", item.Produto);
											cv.put("Lote", item.Lote);
											cv.put("Estacao", item.Estacao);
											cv.put("Sexo", item.Sexo);
											cv.put("Referencia", item.Referencia);
											cv.put("Modelo", item.Modelo);
											cv.put("Cor", item.Cor);
											cv.put("Tamanho", item.Tamanho);
											cv.put("Comprimento", item.Comprimento);
											cv.put("Fornecedor", item.Fornecedor);
											cv.put("Quantidade", evalQuantidade.getValor());
											CodDesc cdFase = (CodDesc) butFaseObra.getTag();
											if (cdFase == null)
												cdFase = new CodDesc();
											cv.put("Fase", cdFase.Codigo);
											CodDesc cdAuto = (CodDesc) butAutoObra.getTag();
											if (cdAuto == null)
												cdAuto = new CodDesc();
											cv.put("Auto", cdAuto.Codigo);
											CodDesc cdSeccao = (CodDesc) butSeccaoObra.getTag();
											if (cdSeccao == null)
												cdSeccao = new CodDesc();
											cv.put("Seccao", cdSeccao.Codigo);
											cv.put("Data", edatData.getDataAMD());
											cv.put("Observacoes", txtObservacoesLinha.getText().toString());
											cv.put("Extra", eselExtra.GetChave());
											cv.put("SyncStatus", "");
											cv.put("Utilizador", m_utilizador.Utilizador);
											cv.put("Vendedor", m_vendedor);

											// InsertUpdate
											InsertUpdateMovObra(cv);
											// Returns without setting m_produto or loading rows,
											// because InsertUpdateMovObra has already taken over
											// the save.
											return;
										}
									}

								} // contador de registos
								listings.close();
							}
						}

						conEmp.close();

						// MovimentaProdutoCliente decides whether this Obra's client may move the
						// product. A refusal clears the code and shows a message.
						DB_Empresa conEmp2 = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						conEmp2.open();

						if (MainMod.MovimentaProdutoCliente(conEmp2, m_cliente.Codigo, cod) == true) {
							Cursor c1;
							// Rows with Medic equal to 1 are excluded, with a null Medic treated
							// as 0 by ifnull, so such products report Produto Inexistente.
							String where = "Select * from Produtos Where Codigo=? and ifnull(Medic,0)<>1 ";
							c1 = conEmp2.Database().rawQuery(where, new String[] { cod });
							if (c1 != null) {
								if (c1.moveToFirst()) {
									// m_produto is assigned only here and cleared on the failure
									// paths. The save button refuses to continue while it is null,
									// so a save through that button needs a successful lookup
									// first.
									m_produto = new Produto();
									m_produto.Codigo = c1.getString(c1.getColumnIndex("Codigo"));
									m_produto.Descricao = c1.getString(c1.getColumnIndex("Descricao"));
									m_produto.Referencias = c1.getInt(c1.getColumnIndex("Referencia"));
									m_produto.Lotes = c1.getInt(c1.getColumnIndex("Lote"));
									m_produto.SAFT_SerialNumber = c1.getString(c1.getColumnIndex("SAFT_SerialNumber"));

									// The caption is the description plus the sale unit in
									// brackets when the unit is not blank. For example,
									// description Parafuso with unit UN shows Parafuso [UN].
									String uniVenda = c1.getString(c1.getColumnIndex("UnidadeVenda"));
									StringBuilder sbUniVenda = new StringBuilder();
									sbUniVenda.append(m_produto.Descricao);
									if (uniVenda.trim().length() > 0)
										sbUniVenda.append(" [" + uniVenda + "]");

									lblDescProduto.setText(sbUniVenda.toString());
									lblDescProduto.setTextColor(Color.YELLOW);

									// The serial number entry is shown only for products whose
									// SAFT_SerialNumber is NoLanca. Its text is written only by
									// butGravar_click, not by the quick-launch saves.
									if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
										lo_SerialNumber.setVisibility(View.VISIBLE);
										txtSerialNumber.requestFocus();
									} else {
										lo_SerialNumber.setVisibility(View.GONE);
									}

									// The flag makes the row query match all nine dimensions of
									// the barcode row, instead of just product and warehouse.
									LoadReferenciasLotes load = new LoadReferenciasLotes(is654321);
									load.execute(item);

									MainMod.FechaTeclado(m_ctx, txtProduto);
								} else {
									m_produto = null; // limpar o produto
									lblDescProduto.setText("");

									Alert alert = new Alert(m_ctx);
									VibraSounds.Play_Fail(m_ctx);
									txtProduto.setText("");
									alert.ShowInfoAlert("Atenção!", "Produto Inexistente !\n(" + cod + ")", "OK").show();
									txtProduto.requestFocus();
								}
							}
						} else {
							m_produto = null; // limpar o produto
							lblDescProduto.setText("");

							Alert alert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							txtProduto.setText("");
							alert.ShowInfoAlert("Atenção!", "Não pode movimentar este produto para este cliente !", "OK").show();
							txtProduto.requestFocus();
						}
						conEmp2.close();
					}
				});
				conv.Converte();

			}
		});

		butGravar = (ImageButton) findViewById(R.id.frmRecolha_obras_mov_ins_butGravar);
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in a fixed order, and each failure stops the save with a message:
				// warehouse tag, secção when mandatory, product text, validated product, closed
				// auto. A production warning comes last, and the user may accept it.
				final CodDesc cd_armazem = (CodDesc) butArmazem.getTag();
				if (cd_armazem == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK").show();
					if (chkLancaRapido.isChecked())
						txtProduto.setText("");
					txtProduto.requestFocus();
					return;
				}

				final CodDesc cd_seccao = (CodDesc) butSeccaoObra.getTag();
				if (MainMod.Config_SeccaoObrigatorio == 1 && cd_seccao == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher a secção !", "OK").show();
					return;
				}

				if (txtProduto.getText().toString().trim().length() == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o produto !", "OK").show();
					if (chkLancaRapido.isChecked())
						txtProduto.setText("");
					txtProduto.requestFocus();

					return;
				}

				if (m_produto == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Ainda não validou o produto !", "OK").show();

					if (chkLancaRapido.isChecked())
						txtProduto.setText("");
					txtProduto.requestFocus();
					return;
				}

				DB_Empresa conEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				conEmp.open();

				// Nao permitir que se altere uma produto do auto se este estiver
				// fechado
				CodDesc cdAuto = (CodDesc) butAutoObra.getTag();
				if (cdAuto == null)
					cdAuto = new CodDesc();

				// Empty auto codes are stored as 0000, so the lookup uses the same value. Only the
				// first matching MovObras row is read.
				String argSel = "";
				String select = "Select AutoFechado from MovObras Where Obra=? and Auto=?";
				argSel = cdAuto.Codigo;
				if (cdAuto.Codigo.trim().length() == 0)
					argSel = "0000";

				// autoAberto starts at 1, so an Obra with no rows for this auto counts as open. If
				// the first row has AutoFechado 1, the value flips to 0 and the save is blocked; 0
				// or any other value gives 1.
				int autoAberto = 1;
				Cursor c1 = conEmp.Database().rawQuery(select, new String[] { m_obra.Codigo, argSel });
				if (c1 != null) {
					if (c1.moveToFirst()) {
						autoAberto = c1.getInt(c1.getColumnIndex("AutoFechado"));

						if (autoAberto == 1)
							autoAberto = 0;
						else
							autoAberto = 1;
					}
					c1.close();
				}

				// Validar Auto
				Val_Msg_RET vAuto = new Val_Msg_RET();
				// Only Saida lines are checked by ValidaProdutoProducao, which receives
				// mQuantAlterar so the edited line's old quantity is considered. A non-empty
				// message is shown with Ok and Cancel, and only Ok goes on to butGravar_click.
				if (eselTipo.GetChave().equals("S")) {
					vAuto = Funcoes.ValidaProdutoProducao(conEmp, m_obra.Codigo, txtProduto.getText().toString(), evalQuantidade.getValor(), mQuantAlterar);
				}
				conEmp.close();

				if (autoAberto == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Não pode efectuar lançamentos para este Auto porque este já se encontra encerrado !", "OK").show();
					return;
				} else {
					if (vAuto.Msg.trim().length() > 0) {
						Alert alert2 = new Alert(m_ctx);
						alert2.setOnRetAlertListener(new Alert.RetAlertListener() {

							@Override
							public void RetAlert(Context ctx, int ret, String tipoalert, String msg, String msg2) {
								if (ret == Alert.Button1) {
									butGravar_click(cd_armazem);
									return;
								}
							}

						});
						alert2.Show2ButtonAlert("Atenção", vAuto.Msg, "Ok", "Cancelar");
						return;
					}

				}

				butGravar_click(cd_armazem);
			}
		});

		butPesquisaProduto = (ImageButton) findViewById(R.id.frmRecolha_obras_mov_ins_butPesqProd);
		butPesquisaProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The product search is limited to the chosen warehouse, so one is required. The
				// chosen product comes back through onActivityResult.
				CodDesc cdArmazem = (CodDesc) butArmazem.getTag();
				if (cdArmazem == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK").show();
					return;
				}

				Intent i = frmProdBasePesquisa.GetBaseIntent(m_ctx, cdArmazem.Codigo, false);
				startActivityForResult(i, MainMod.FRMPRODBASEPESQUISA);
			}
		});

		butMais = (ImageButton) findViewById(R.id.frmRecolha_obras_mov_ins_butMais);
		butMais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quantity steps by 1. Minus only acts when the value is above 0: 3 becomes 2,
				// while 0 stays 0.
				double d = evalQuantidade.getValor();
				d += 1;
				evalQuantidade.setValor(d);
			}
		});

		butMenos = (ImageButton) findViewById(R.id.frmRecolha_obras_mov_ins_butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double d = evalQuantidade.getValor();
				if (d > 0) {
					d -= 1;
					evalQuantidade.setValor(d);
				} else {
					evalQuantidade.setValor(evalQuantidade.getValor());
				}
			}
		});

		// Definicao das acoes dos restantes componentes
		evalQuantidade = (Valor) findViewById(R.id.frmRecolha_obras_mov_ins_evalQuantidade);
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			@Override
			public void onValorAlert(double valor) {
			}
		});

		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An editor action, such as Enter from a keyboard or scanner, runs the same lookup
				// as the check button. Returning false lets the default action handling continue.
				txtProduto.setText(v.getText());
				butVerProduto.performClick();
				txtProduto.requestFocus();

				return false;
			}
		});

		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press opens the camera scanner only when the field is empty. The code
				// returns under the barcode extra and is handled in onActivityResult.
				String strCodigo = txtProduto.getText().toString();
				if (strCodigo.trim().length() == 0) {
					Intent i = frmScanner.GetBaseIntent(m_ctx, "Scan");
					startActivityForResult(i, MainMod.FRMSCANNER);
				}
				return false;
			}
		});

		chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
			@Override
			public void onClicou() {
				// In insert mode the choice is saved for the next visit, and the current product
				// and rows are cleared. With quick launch on, the save button is disabled, since
				// saves then happen from the lookup, the list or a row tap.
				if (m_modo.equals("N")) {
					// guardar esta opcao para quando se voltar a entrar aqui
					Funcoes.SaveSetting_Int(m_ctx, "chkLancaRapido", chkLancaRapido.isChecked() ? 1 : 0);

					txtProduto.setText("");
					// Limpar Lista
					if (m_referenciaslotes != null) {
						m_referenciaslotes.clear();
					}

					if (m_adapter != null) {
						m_adapter.notifyDataSetChanged();
					}

					// depois de clicado temos de decidir a habilitacao do botao
					// gravar
					if (chkLancaRapido.isChecked())
						butGravar.setEnabled(false);
					else
						butGravar.setEnabled(true);

					txtProduto.requestFocus();
				}
			}
		});

		// Carregar nomes das dimensoes
		SetCabCaptions setCab = new SetCabCaptions();
		// Header captions for the dimension columns are loaded in the background from ParamGeral.
		setCab.execute();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads the dimension names from the first ParamGeral row on a worker thread into the cab
	 * fields. onPostExecute then sets the header TextViews on the UI thread. When the table has no
	 * rows, the captions keep their empty defaults.
	 */
	private class SetCabCaptions extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			DB_Empresa conEmp;

			conEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			conEmp.open();

			Cursor cur_ParamGeral = conEmp.Database().rawQuery("Select * from ParamGeral ", null);
			if (cur_ParamGeral != null) {
				if (cur_ParamGeral.getCount() > 0) {
					if (cur_ParamGeral.moveToFirst()) {
						cabEstacao = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeEstacao"));
						cabSexo = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeSexo"));
						cabReferencia = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeReferencia"));
						cabModelo = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeModelo"));
						cabCor = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeCor"));
						cabTamanho = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeTamanho"));
						cabComprimento = cur_ParamGeral.getString(cur_ParamGeral.getColumnIndex("NomeComprimento"));
					}
				}
			}
			cur_ParamGeral.close();

			conEmp.close();

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			tv_cabEstacao.setText(cabEstacao);
			tv_cabSexo.setText(cabSexo);
			tv_cabReferencia.setText(cabReferencia);
			tv_cabModelo.setText(cabModelo);
			tv_cabCor.setText(cabCor);
			tv_cabTamanho.setText(cabTamanho);
			tv_cabComprimento.setText(cabComprimento);

			dialog.dismiss();
		}

	}

	/**
	 * Loads the edited MovObras record in the background. A failed load is printed and an empty
	 * RegistoMovObra is returned, so onPostExecute still runs with default values.
	 */
	private class LoadLancamento extends AsyncTask<String, Void, RegistoMovObra> {
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected RegistoMovObra doInBackground(String... arg0) {
			RegistoMovObra regs = new RegistoMovObra();

			try {
				regs.LoadRegisto(m_ctx, m_numregisto);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return regs;
		}

		@Override
		protected void onPostExecute(RegistoMovObra result) {
			super.onPostExecute(result);

			// Each lookup button gets a CodDesc loaded by code from its table, with a placeholder
			// caption when the loaded Codigo is blank. The final butVerProduto click reloads the
			// product and its rows, and LoadReferenciasLotes then preselects the stored row.
			RegistoMovObra regMovObras = result;

			// Campos do header
			txtDescricao.setText(m_obra.Descricao);
			CodDesc cd = new CodDesc();
			cd.LoadDB(m_ctx, "Armazens", regMovObras.Armazem);
			butArmazem.setTag(cd);
			butArmazem.setText(cd.Codigo + " - " + cd.Descricao);
			if (cd.Codigo.trim().length() == 0)
				butArmazem.setText("Clique para selecionar o Armazém");

			cd = new CodDesc();
			cd.LoadDB(m_ctx, "TabFasesObra", regMovObras.Fase);
			butFaseObra.setTag(cd);
			butFaseObra.setText(cd.Codigo + " - " + cd.Descricao);
			if (cd.Codigo.trim().length() == 0)
				butFaseObra.setText("Clique para selecionar a Fase");

			cd = new CodDesc();
			cd.LoadDB(m_ctx, "TabAutos", regMovObras.Auto);
			butAutoObra.setTag(cd);
			butAutoObra.setText(cd.Codigo + " - " + cd.Descricao);
			if (cd.Codigo.trim().length() == 0)
				butAutoObra.setText("Clique para selecionar o Auto");

			cd = new CodDesc();
			cd.LoadDB(m_ctx, "TabSeccoesObra", regMovObras.Seccao);
			butSeccaoObra.setTag(cd);
			butSeccaoObra.setText(cd.Codigo + " - " + cd.Descricao);
			if (cd.Codigo.trim().length() == 0)
				butSeccaoObra.setText("Clique para selecionar a Secção");

			txtObservacoesLinha.setText(regMovObras.Observacoes);

			evalQuantidade.setValor(regMovObras.Quantidade);
			eselTipo.SetChave(regMovObras.TipoLancamento);

			txtProduto.setText(regMovObras.Produto);
			edatData.setDataAMD(regMovObras.Data);

			txtSerialNumber.setText(regMovObras.SAFT_SerialNumber);

			eselExtra.SetChave(regMovObras.Extra);

			dialog.dismiss();

			butVerProduto.performClick();
		}

	}

	/**
	 * Loads the stock rows for the product in the chosen warehouse, net of quantities already
	 * launched, into a new m_referenciaslotes on a worker thread. onPostExecute then either saves
	 * at once, clears the product, or shows the rows in a new LotesReferenciasAdapter.
	 */
	private class LoadReferenciasLotes extends AsyncTask<Inventario, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins.this);
		boolean m_is654321;

		public LoadReferenciasLotes(boolean is654321) {
			m_is654321 = is654321;
		}

		@Override
		protected void onPreExecute() {
			if (eselTipo.GetChave().equals("D")) {
				chkLancaRapido.setChecked(false, false);
			}

			dialog.setMessage("Carregando Lotes e Referências");
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Inventario... prodescolhido) {
			Inventario item = prodescolhido[0];

			DB_Empresa conEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			conEmp.open();

			Cursor c1;
			// Carregar as combinacoes de lotes/referencias que existem para o
			// produto
			StringBuilder sb = new StringBuilder();
			// TabLotes is left-joined so rows without a lot still appear and lot dates are
			// available for the ordering below.
			sb.append("Select");
			sb.append(" ProdutosInventario.TipoProduto,");
			sb.append("ProdutosInventario.Armazem,");
			sb.append("ProdutosInventario.Codigo,");
			sb.append("ProdutosInventario.Descricao,");
			sb.append("ProdutosInventario.Estacao,");
			sb.append("ProdutosInventario.Sexo,");
			sb.append("ProdutosInventario.Modelo,");
			sb.append("ProdutosInventario.Comprimento,");
			sb.append("ProdutosInventario.Tamanho,");
			sb.append("ProdutosInventario.Cor,");
			sb.append("ProdutosInventario.Referencia,");
			sb.append("ProdutosInventario.Fornecedor,");
			sb.append("ProdutosInventario.Lote,");
			sb.append("ProdutosInventario.Localizacao,");
			sb.append("ProdutosInventario.Existencia,");
			sb.append("ProdutosInventario.CtrlExist");

			sb.append(" from ProdutosInventario");
			sb.append(" left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=ProdutosInventario.Codigo ");
			sb.append(" Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=? ");

			ArrayList<String> argSel = new ArrayList<String>();

			Produto aux = new Produto();
			aux.LoadProduto(m_ctx, item.Produto);

			argSel.add(item.Produto);
			argSel.add(item.Armazem);

			// Barcode rows must match all nine dimension columns exactly. Otherwise only the
			// item's non-null, non-empty fields add filters. Each appended placeholder adds its
			// argument to argSel in the same order.
			if (this.m_is654321) {
				sb.append(" and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?");
				argSel.add(item.Lote);
				argSel.add(item.Estacao);
				argSel.add(item.Sexo);
				argSel.add(item.Referencia);
				argSel.add(item.Modelo);
				argSel.add(item.Cor);
				argSel.add(item.Tamanho);
				argSel.add(item.Comprimento);
				argSel.add(item.Fornecedor);
			} else {
				if (item.Lote != null && item.Lote.length() > 0) {
					sb.append("and ProdutosInventario.Lote=?");
					argSel.add(item.Lote);
				}
				if (item.Estacao != null && item.Estacao.length() > 0) {
					sb.append("and ProdutosInventario.Estacao=?");
					argSel.add(item.Estacao);
				}

				if (item.Sexo != null && item.Sexo.length() > 0) {
					sb.append("and ProdutosInventario.Sexo=?");
					argSel.add(item.Sexo);
				}

				if (item.Referencia != null && item.Referencia.length() > 0) {
					sb.append("and ProdutosInventario.Referencia=?");
					argSel.add(item.Referencia);
				}

				if (item.Modelo != null && item.Modelo.length() > 0) {
					sb.append("and ProdutosInventario.Modelo=?");
					argSel.add(item.Modelo);
				}

				if (item.Cor != null && item.Cor.length() > 0) {
					sb.append("and ProdutosInventario.Cor=?");
					argSel.add(item.Cor);
				}

				if (item.Tamanho != null && item.Tamanho.length() > 0) {
					sb.append("and ProdutosInventario.Tamanho=?");
					argSel.add(item.Tamanho);
				}

				if (item.Comprimento != null && item.Comprimento.length() > 0) {
					sb.append("and ProdutosInventario.Comprimento=?");
					argSel.add(item.Comprimento);
				}

				if (item.Fornecedor != null && item.Fornecedor.length() > 0) {
					sb.append("and ProdutosInventario.Fornecedor=?");
					argSel.add(item.Fornecedor);
				}

			}
			// rawQuery needs a String array, so the list's Object array is copied into a String
			// array of the same length.
			String[] argumentos2 = Arrays.copyOf(argSel.toArray(), argSel.toArray().length, String[].class);

			// Ordenacao conforme a formula do lote e o controlo da data de
			// validade/fabrico
			if (aux.FormulaLote == 1) {
				// Row order decides which row comes first, and the first row is the one
				// auto-selected. FormulaLote 1 sorts by fabrico or validade date ascending
				// (ControlaDataValidade_Fabrico 1 or 2), and FormulaLote 2 by the same date
				// descending. FormulaLote 3 sorts by lot code; any other value sorts by Existencia
				// descending, then location and dimensions. With FormulaLote 1 or 2 and any other
				// ControlaDataValidade_Fabrico value, no ORDER BY is added.
				if (aux.ControlaDataValidade_Fabrico == 1)
					sb.append(" Order By TabLotes.DataFabrico,ProdutosInventario.Lote ");
				if (aux.ControlaDataValidade_Fabrico == 2)
					sb.append(" Order By TabLotes.DataValidade,ProdutosInventario.Lote ");
			} else if (aux.FormulaLote == 2) {
				if (aux.ControlaDataValidade_Fabrico == 1)
					sb.append(" Order By TabLotes.DataFabrico desc,ProdutosInventario.Lote asc");
				if (aux.ControlaDataValidade_Fabrico == 2)
					sb.append(" Order By TabLotes.DataValidade desc,ProdutosInventario.Lote asc");
			} else if (aux.FormulaLote == 3) {
				sb.append(" Order By ProdutosInventario.Lote ");
			} else {
				// A ser utilizado ordenacao sempre pela existencia!
				sb.append("order by ProdutosInventario.Existencia desc, ProdutosInventario.Localizacao,ProdutosInventario.Lote,ProdutosInventario.Estacao,ProdutosInventario.Sexo,ProdutosInventario.Referencia,ProdutosInventario.Modelo,ProdutosInventario.Cor,ProdutosInventario.Tamanho,ProdutosInventario.Comprimento,ProdutosInventario.Fornecedor");
			}

			// A new list is created rather than cleared, so an adapter still bound to the old list
			// keeps showing it until onPostExecute binds a new adapter.
			m_referenciaslotes = new ArrayList<Inventario>();

			c1 = conEmp.Database().rawQuery(sb.toString(), argumentos2);

			if (c1 != null) {
				if (c1.getCount() > 0) {
					while (c1.moveToNext()) {
						Inventario novo = new Inventario();
						novo.Produto = c1.getString(c1.getColumnIndex("Codigo"));
						novo.ProdutoDescricao = c1.getString(c1.getColumnIndex("Descricao"));
						novo.Armazem = c1.getString(c1.getColumnIndex("Armazem"));
						novo.Cor = c1.getString(c1.getColumnIndex("Cor"));
						novo.Estacao = c1.getString(c1.getColumnIndex("Estacao"));
						novo.Fornecedor = c1.getString(c1.getColumnIndex("Fornecedor"));
						novo.Localizacao = c1.getString(c1.getColumnIndex("Localizacao"));
						novo.Lote = c1.getString(c1.getColumnIndex("Lote"));
						novo.Modelo = c1.getString(c1.getColumnIndex("Modelo"));
						novo.Referencia = c1.getString(c1.getColumnIndex("Referencia"));
						novo.Sexo = c1.getString(c1.getColumnIndex("Sexo"));
						novo.Tamanho = c1.getString(c1.getColumnIndex("Tamanho"));
						novo.Comprimento = c1.getString(c1.getColumnIndex("Comprimento"));
						novo.CtrlExistencia = c1.getInt(c1.getColumnIndex("CtrlExist"));
						novo.FormulaLote = aux.FormulaLote;

						// Existencia descontando a quantidade ja lancada
						double aux1 = MainMod.getQuantidadeTotalLancada(m_ctx, novo, novo.Armazem);
						// Existencia is shown and checked net of the launched quantity. For
						// example, 12 in stock with 5 launched gives 7.
						double existActual = c1.getDouble(c1.getColumnIndex("Existencia"));
						double existencia = existActual - aux1;

						novo.Existencia = existencia;

						// Verificar se este registo é o que já tinha sido
						// lançado anteriormente.
						if (m_modo.equals("A")) {
							// In edit mode, the row equal to the stored record on product,
							// warehouse, location, lot and all dimensions starts selected.
							if ((novo.Produto.equals(m_regMovObra.Produto)) && (novo.Armazem.equals(m_regMovObra.Armazem)) && (novo.Cor.equals(m_regMovObra.Cor)) && (novo.Estacao.equals(m_regMovObra.Estacao)) && (novo.Fornecedor.equals(m_regMovObra.Fornecedor)) && (novo.Localizacao.equals(m_regMovObra.Localizacao)) && (novo.Lote.equals(m_regMovObra.Lote)) && (novo.Modelo.equals(m_regMovObra.Modelo)) && (novo.Referencia.equals(m_regMovObra.Referencia)) && (novo.Sexo.equals(m_regMovObra.Sexo)) && (novo.Tamanho.equals(m_regMovObra.Tamanho)) && (novo.Comprimento.equals(m_regMovObra.Comprimento))) {
								novo.Selecionado = 1;
							}
						}

						// Adicionar todos os Registos se nao tiver Lote
						// Nas saidas com Lote adicionar somente registos com
						// existencia>0
						if (novo.Lote.trim().length() > 0) {
							if (eselTipo.GetChave().equals("S")) {
								if (novo.Existencia > 0)
									m_referenciaslotes.add(novo);
							} else {
								m_referenciaslotes.add(novo);
							}

						} else {
							m_referenciaslotes.add(novo);
						}
					}
				}
				c1.close();
			}

			conEmp.close();

			// Somente dar opcao de adicionar um registo novo se o numero de
			// registos for zero e o produto nao controlar a existencia
			if (m_referenciaslotes.size() == 0 && !aux.CtrlExistencia(item.Armazem)) {
				// When no row matches and the product does not control stock in this warehouse,
				// one row is added so the line can still be saved. It carries only product,
				// description and warehouse, and its Existencia is the launched total negated: 3
				// launched gives -3.
				Inventario novo = new Inventario();
				novo.Produto = item.Produto;
				novo.ProdutoDescricao = item.ProdutoDescricao;
				novo.Armazem = item.Armazem;
				double aux1 = MainMod.getQuantidadeTotalLancada(m_ctx, novo, novo.Armazem);

				novo.Existencia = aux1*-1;
				m_referenciaslotes.add(novo);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Se a lista de referencias / lotes tiver somente um registo seleciona-lo automaticamente
			boolean executagrava = false;
			boolean limpaproduto = true;
			// With no rows, the user is told the product is not in the warehouse. On closing the
			// alert, the code and caption are cleared.
			if (m_referenciaslotes.size() == 0) {
				dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("Atenção", "Produto não existe no armazém selecionado!", "Ok");
				alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {

					@Override
					public void RetAlertWithTag(Context ctx, int ret, String tipoalert, String msg, String msg2, Object objecto) {
						txtProduto.setText("");
						lblDescProduto.setText("");
						txtProduto.requestFocus();
					}
				});

				return;
			}

			Inventario item = m_referenciaslotes.get(0);
			// In insert mode the first row is marked selected, so a plain save takes it.
			if (m_modo.equals("N"))
				item.Selecionado = 1;

			// The first row is taken automatically when it is the only one, or when it has a lot
			// and FormulaLote is not 3, so the lot order picks it. In insert mode executagrava
			// starts true, and any failed check turns it off. limpaproduto then says whether the
			// code is cleared instead of the rows being shown.
			if (m_referenciaslotes.size() == 1 || (item.FormulaLote != 3 && item.Lote.trim().length() > 0)) {
				if (m_modo.equals("N")) {
					boolean erro = false;
					executagrava = true;
					// Verificar se a quantidade é superior a 0
					if (evalQuantidade.getValor() <= 0) {
						// A quantity of 0 or less fails here. For rows without stock control it
						// also clears the product, because limpaproduto takes the value of erro.
						erro = true;
						executagrava = false;
						VibraSounds.Play_Fail(m_ctx);
						Alert alert = new Alert(m_ctx);
						alert.ShowInfoAlert("Atenção", "A Quantidade não pode ser Zero!!", "Ok").show();
					}

					if (evalQuantidade.getValor() <= 0) {
						erro = true;
						executagrava = false;
						VibraSounds.Play_Fail(m_ctx);
						Alert alert = new Alert(m_ctx);
						alert.ShowInfoAlert("Atenção", "Quantidade Inválida !", "Ok").show();
					}

					// With Config_ControlaDevol 1, a Devolução may not exceed the Obra's net Saida
					// for the product from SaldoProdutoObra. For example, 10 out and 4 returned
					// allows up to 6.
					if (MainMod.Config_ControlaDevol == 1) {
						if (eselTipo.GetChave().equals("D")) {
							// verificar o total lancado e se a quantidade a lancar eh superior(inferior a zero)
							double totalprod = SaldoProdutoObra(item.Produto);
							if (m_modo.equals("A"))
								totalprod += m_regMovObra.Quantidade;

							if (totalprod < evalQuantidade.getValor()) {
								erro = true;
								executagrava = false;
								VibraSounds.Play_Fail(m_ctx);
								Alert alert = new Alert(m_ctx);
								alert.ShowInfoAlert("Atenção", "Não pode lançar esta quantidade porque ultrapassou a quantidade lançada (" + totalprod + ") !", "Ok").show();
							}
						}
					}

					// For stock-controlled rows, a Saida above the row's net stock stops the
					// automatic save and clears the product. A Devolução on such a row shows the
					// list instead of saving. Rows without stock control depend only on erro.
					if (item.CtrlExistencia == 1) {
						if (eselTipo.GetChave().equals("S")) {
							double totalframe = evalQuantidade.getValor();
							double existencia = item.Existencia;
							if (!m_modo.equals("N"))
								existencia += m_regMovObra.Quantidade;

							if (totalframe > existencia) {
								executagrava = false;
								VibraSounds.Play_Fail(m_ctx);
								Alert alert = new Alert(m_ctx);
								alert.ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente (ex:" + item.Existencia + ") !", "Ok").show();
							} else {
								limpaproduto = erro;
							}
						} else {
							executagrava = false;
							limpaproduto = false;
						}
					} else {
						limpaproduto = erro;
					}
				} else {
					executagrava = false;
					limpaproduto = false;
				}
			} else {
				limpaproduto = false;
			}

			// There are four outcomes. No save and no clear shows the rows. No save with clear
			// resets the code and m_produto. A save with quick launch writes the first row at
			// once. A save without quick launch shows the rows and keeps the first in item_umso
			// for the save button.
			if (!executagrava) {
				if (!limpaproduto) {
					m_adapter = new LotesReferenciasAdapter(m_ctx, m_referenciaslotes);
					m_lvwReferencias.setAdapter(m_adapter);
					if (!bigscr)
						MainMod.setListViewHeightBasedOnChildren(m_lvwReferencias);
				} else {
					txtProduto.setText("");
					m_produto = null;
				}
			} else if (chkLancaRapido.isChecked()) {
				CodDesc cdArmazem = (CodDesc) butArmazem.getTag();

				// Same fields as butGravar_click except Extra and SAFT_SerialNumber, with the
				// warehouse taken from the button tag.
				ContentValues cv = new ContentValues();
				cv.put("id", m_obra.ID);
				cv.put("obra", m_obra.Codigo);
				cv.put("Armazem", cdArmazem.Codigo);
				cv.put("TipoLancamento", eselTipo.GetChave());
				cv.put("Produto", item.Produto);
				cv.put("Localizacao", item.Localizacao);
				cv.put("Lote", item.Lote);
				cv.put("Estacao", item.Estacao);
				cv.put("Sexo", item.Sexo);
				cv.put("Referencia", item.Referencia);
				cv.put("Modelo", item.Modelo);
				cv.put("Cor", item.Cor);
				cv.put("Tamanho", item.Tamanho);
				cv.put("Comprimento", item.Comprimento);
				cv.put("Fornecedor", item.Fornecedor);
				cv.put("Data", edatData.getDataAMD());
				cv.put("Quantidade", evalQuantidade.getValor());
				CodDesc cdFase = (CodDesc) butFaseObra.getTag();
				if (cdFase == null)
					cdFase = new CodDesc();
				cv.put("Fase", cdFase.Codigo);
				CodDesc cdAuto = (CodDesc) butAutoObra.getTag();
				if (cdAuto == null)
					cdAuto = new CodDesc();
				cv.put("Auto", cdAuto.Codigo);
				CodDesc cdSeccao = (CodDesc) butSeccaoObra.getTag();
				if (cdSeccao == null)
					cdSeccao = new CodDesc();
				cv.put("Seccao", cdSeccao.Codigo);
				cv.put("Observacoes", txtObservacoesLinha.getText().toString());
				cv.put("SyncStatus", "");
				cv.put("Utilizador", m_utilizador.Utilizador);
				cv.put("Vendedor", m_vendedor);

				// InsertUpdate
				InsertUpdateMovObra(cv);
			} else {
				m_adapter = new LotesReferenciasAdapter(m_ctx, m_referenciaslotes);
				m_lvwReferencias.setAdapter(m_adapter);
				if (!bigscr)
					MainMod.setListViewHeightBasedOnChildren(m_lvwReferencias);

				// item_umso lets butGravar_click save even when no row is marked selected.
				item_umso = new Inventario();
				item_umso = item;
			}

			dialog.dismiss();
		}
	}

	/**
	 * Runs after a new line is inserted. It reads the composicao rules for the product that are
	 * valid on the line date, or that have both dates empty. It works out each component's
	 * quantity, spreads it over the component's stock rows with positive net stock, then shows the
	 * result for confirmation or saves it straight away.
	 */
	private class LoadComposicao extends AsyncTask<String, Void, Boolean> {

		private final ProgressDialog m_dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins.this);
		ArrayList<Composicao> m_Composicao;
		private ComposicaoAdapterOFFL m_adapterComposicao;
		ListView m_lvwComposicao;
		int m_inibirmsgaviso = 0;

		String m_produto = "";
		String m_armazem = "";
		double m_quantidade = 0;
		String m_data = "";
		String m_pbase_recid = "";

		/**
		 * The values come from the just-inserted line. pbase_recid is that line's recid, so each
		 * component line written later points back to it.
		 */
		public LoadComposicao(String produto, String armazem, double quantidade, String data, String pbase_recid) {
			m_produto = produto;
			m_armazem = armazem;
			m_quantidade = quantidade;
			m_data = data;
			m_pbase_recid = pbase_recid;
		}

		@Override
		protected void onPreExecute() {
			m_dialog.setMessage("Aguarde por Favor");
			m_dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean haComposicao = false;

			m_Composicao = new ArrayList<Composicao>();

			DB_Empresa conEmp;
			Cursor cComposicao;

			conEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			conEmp.open();

			StringBuilder argumentosSql = new StringBuilder();
			argumentosSql.append("select * ");
			argumentosSql.append(" from composicao ");
			argumentosSql.append(" where produto=? and ((DataInicial<=? and Datafinal>=?) or (DataInicial='' and Datafinal=''))");

			cComposicao = conEmp.Database().rawQuery(argumentosSql.toString(), new String[] { m_produto, m_data, m_data });

			if (cComposicao != null) {
				while (cComposicao.moveToNext()) {
					// Overwritten for each rule read, so the last rule reached decides whether the
					// confirmation dialog is skipped.
					m_inibirmsgaviso = cComposicao.getInt(cComposicao.getColumnIndex("InibirMensagemAviso"));

					// A quantidade de controlo é superior a zero quer dizer que os produtos de composicao so aplicar a partir dessa quantidade. Se for igual entao é porque este campo nao é utilizado.
					double qtycontrol_init = cComposicao.getDouble(cComposicao.getColumnIndex("QtyCtrl"));
					// A positive QtyCtrl above the launched quantity ends the loop, so this rule
					// and any later ones are not applied. The same happens when ArmazensConsiderar
					// is set and does not contain the warehouse code as a substring.
					if (qtycontrol_init > 0) {
						if (qtycontrol_init > m_quantidade) {
							break;
						}
					}

					// Obter os armazens rastreiam a composicao dos produtos.
					String armazensrastreiamcompo = cComposicao.getString(cComposicao.getColumnIndex("ArmazensConsiderar"));
					if (armazensrastreiamcompo.trim().length() > 0) {
						if (!armazensrastreiamcompo.contains(m_armazem)) {
							break;
						}
					}

					// The multiplier is the launched quantity itself or, with a positive QtyCtrl,
					// the whole number of QtyCtrl units in it. For example, quantity 25 with
					// QtyCtrl 10 gives 2, so a component Quantidade of 3 needs 6; with QtyCtrl 0
					// it needs 75.
					double quantidadeMulticomp = m_quantidade;
					if (qtycontrol_init > 0) {
						if (quantidadeMulticomp >= qtycontrol_init) {
							quantidadeMulticomp = quantidadeMulticomp / qtycontrol_init;
							quantidadeMulticomp = Math.floor(quantidadeMulticomp);
						}
					}

					double quantidadeOrig = cComposicao.getDouble(cComposicao.getColumnIndex("Quantidade"));
					double Quantidade_Combinacao = quantidadeOrig;
					// Aqui é efetuado a mutiplicacao da quantidade original dos produtos da composicao pelo fator multiplicativo.
					Quantidade_Combinacao = Quantidade_Combinacao * quantidadeMulticomp;
					int formulaLote = cComposicao.getInt(cComposicao.getColumnIndex("FormulaLote"));
					int controlaDataValidade_Fabrico = cComposicao.getInt(cComposicao.getColumnIndex("ControlaDataValidade_Fabrico"));
					String codigoProduto = cComposicao.getString(cComposicao.getColumnIndex("ProdutoComp"));
					String ArmazemComp = cComposicao.getString(cComposicao.getColumnIndex("Armazem"));
					// A rule with no warehouse takes the components from the base line's
					// warehouse.
					if (ArmazemComp.trim().length() == 0) {
						ArmazemComp = m_armazem;
					}
					// Ordering follows the same lot rules as the main list, so the earliest or
					// latest lot is consumed first. Other combinations leave the rows without an
					// ORDER BY.
					String ordem = "";
					if (formulaLote == 1) {
						if (controlaDataValidade_Fabrico == 1)
							ordem = "Order by TabLotes.DataFabrico,ProdutosInventario.Lote,TabLotes.DataValidade";
						if (controlaDataValidade_Fabrico == 2)
							ordem = "Order by TabLotes.DataValidade,ProdutosInventario.Lote,TabLotes.DataFabrico";

					}
					if (formulaLote == 2) {
						if (controlaDataValidade_Fabrico == 1)
							ordem = "Order by TabLotes.DataFabrico Desc,ProdutosInventario.Lote,TabLotes.DataValidade";
						if (controlaDataValidade_Fabrico == 2)
							ordem = "Order by TabLotes.DataValidade Desc,ProdutosInventario.Lote,TabLotes.DataFabrico";
					}
					if (formulaLote == 3) {
						if (controlaDataValidade_Fabrico == 1)
							ordem = "Order by TabLotes.DataFabrico ,TabLotes.DataValidade, ProdutosInventario.Lote";
						if (controlaDataValidade_Fabrico == 2)
							ordem = "Order by TabLotes.DataValidade ,TabLotes.DataFabrico, ProdutosInventario.Lote";
					}
					Cursor inv = conEmp.Database().rawQuery("select ProdutosInventario.NumRegisto,ProdutosInventario.Codigo,ProdutosInventario.Descricao,ProdutosInventario.Localizacao,ProdutosInventario.Armazem,ProdutosInventario.Lote,ProdutosInventario.Existencia,  TabLotes.DataFabrico, TabLotes.DataValidade " + " from ProdutosInventario " + " left outer join TabLotes on TabLotes.Codigo=produtosinventario.Lote and TabLotes.Produto=produtosinventario.Codigo " + " Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=? " + ordem, new String[] { codigoProduto, ArmazemComp });
					if (inv != null) {
						while (inv.moveToNext()) {
							Inventario novo = new Inventario();
							novo.LoadDBRegisto(conEmp, inv.getInt(inv.getColumnIndex("NumRegisto")));

							// Existencia descontando a quantidade ja lancada
							double aux1 = MainMod.getQuantidadeTotalLancada(m_ctx, novo, novo.Armazem);
							double existActual = inv.getDouble(inv.getColumnIndex("Existencia"));
							double existencia_lancprod = existActual - aux1;

							// With PrecoVigora_Comp 1, the line stores a sale price type built
							// from PrecoVenda and the rule's Preco column, with price 0. Otherwise
							// the fixed PrecoValor is stored under the type PrecoComp.
							int tipoPrecoCalc = cComposicao.getInt(cComposicao.getColumnIndex("PrecoVigora_Comp"));

							// Somente criar o registo se houver existencia
							if (existencia_lancprod > 0) {
								Composicao item = new Composicao();
								item.Produto_Relacionado = novo;
								item.Selecionado = 1; // à partida esta selecionado
								item.Codigo = inv.getString(inv.getColumnIndex("Codigo"));
								item.Descricao = inv.getString(inv.getColumnIndex("Descricao"));
								item.Existencia = existencia_lancprod;

								// Quantidade...
								item.Quantidade = cComposicao.getDouble(cComposicao.getColumnIndex("Quantidade")) * quantidadeMulticomp;
								item.Armazem = ArmazemComp;
								item.Lote = inv.getString(inv.getColumnIndex("Lote"));
								item.Localizacao = inv.getString(inv.getColumnIndex("Localizacao"));
								item.DataFabrico = inv.getString(inv.getColumnIndex("DataFabrico"));
								item.DataValidade = inv.getString(inv.getColumnIndex("DataValidade"));
								if (tipoPrecoCalc == 1) { // Insercao de tipo de preco
									item.TipoPrecoAplicar = "PrecoVenda" + cComposicao.getString(cComposicao.getColumnIndex("Preco"));
									item.Preco = 0;
								} else {
									item.TipoPrecoAplicar = "PrecoComp";
									item.Preco = cComposicao.getDouble(cComposicao.getColumnIndex("PrecoValor"));
								}

								// A quantidade nao pode ultrapassar a existencia
								if (item.Existencia >= Quantidade_Combinacao)
									item.Quantidade = Quantidade_Combinacao;
								else
									item.Quantidade = item.Existencia;

								// Each stock row takes at most its net stock, and the remainder
								// moves on to the next row. For example, 6 needed over rows with 4
								// and 5 takes 4, then 2, and stops.
								m_Composicao.add(item);
								Quantidade_Combinacao -= item.Quantidade;
								haComposicao = true;
								if (Quantidade_Combinacao <= 0)
									break;
							}
						}
						inv.close();
					}
				}
				cComposicao.close();
			}
			conEmp.close();

			// True when at least one component row with positive net stock was allocated.
			return haComposicao;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			m_dialog.dismiss();

			// ----------------------
			// Mostrar a composicao
			// ----------------------
			if (result == true) {
				// With InibirMensagemAviso 1, every computed line is saved without asking.
				// Otherwise a dialog lists them all ticked, and Continuar saves the ones still
				// ticked.
				if (m_inibirmsgaviso == 1) {
					GravaComposicao();
					return;
				}

				final Dialog dialog = new Dialog(m_ctx);
				dialog.setContentView(R.layout.frmrecolha_ol_adicionar_composicao);
				dialog.setTitle("Composição do Produto");

				// ----------------------
				// Listview
				// ----------------------
				m_lvwComposicao = (ListView) dialog.findViewById(R.id.frmrecolha_ol_adicionar_composicao_lvwTabela);
				m_adapterComposicao = new ComposicaoAdapterOFFL(m_ctx, m_Composicao);
				m_lvwComposicao.setAdapter(m_adapterComposicao);

				Button butCancelar = (Button) dialog.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butCancelar);
				butCancelar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button butContinuar = (Button) dialog.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butContinuar);
				butContinuar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GravaComposicao();
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}

		/**
		 * Each ticked line is saved through InsertUpdateMovObra with RComposicao 1, its price type
		 * and price, and the base line's recid. Because the screen is in insert mode, each saved
		 * component also starts its own composicao lookup.
		 */
		private void GravaComposicao() {
			for (Composicao item : m_Composicao) {
				if (item.Selecionado == 1) {
					ContentValues cv = new ContentValues();

					cv.put("id", m_obra.ID);
					cv.put("obra", m_obra.Codigo);
					cv.put("Armazem", item.Armazem);
					cv.put("Localizacao", item.Localizacao);
					cv.put("TipoLancamento", eselTipo.GetChave());
					cv.put("Produto", item.Codigo);
					cv.put("Lote", item.Lote);
					cv.put("Estacao", item.Produto_Relacionado.Estacao);
					cv.put("Sexo", item.Produto_Relacionado.Sexo);
					cv.put("Referencia", item.Produto_Relacionado.Referencia);
					cv.put("Modelo", item.Produto_Relacionado.Modelo);
					cv.put("Cor", item.Produto_Relacionado.Cor);
					cv.put("Tamanho", item.Produto_Relacionado.Tamanho);
					cv.put("Comprimento", item.Produto_Relacionado.Comprimento);
					cv.put("Fornecedor", item.Produto_Relacionado.Fornecedor);
					cv.put("Quantidade", item.Quantidade);
					cv.put("Data", edatData.getDataAMD());
					CodDesc cdFase = (CodDesc) butFaseObra.getTag();
					if (cdFase == null)
						cdFase = new CodDesc();
					cv.put("Fase", cdFase.Codigo);
					CodDesc cdAuto = (CodDesc) butAutoObra.getTag();
					if (cdAuto == null)
						cdAuto = new CodDesc();
					cv.put("Auto", cdAuto.Codigo);
					CodDesc cdSeccao = (CodDesc) butSeccaoObra.getTag();
					if (cdSeccao == null)
						cdSeccao = new CodDesc();
					cv.put("Seccao", cdSeccao.Codigo);
					cv.put("Observacoes", "");
					cv.put("SyncStatus", "");
					cv.put("Utilizador", m_utilizador.Utilizador);

					cv.put("RComposicao", 1);
					cv.put("TipoPrecoAplicar", item.TipoPrecoAplicar);
					cv.put("Preco", item.Preco);

					cv.put("Vendedor", m_vendedor);
					cv.put("pbase_recid", m_pbase_recid);

					// InsertUpdate
					InsertUpdateMovObra(cv);
				}
			}
		}

		/**
		 * Binds the computed composicao lines to the dialog rows. The checkbox writes Selecionado
		 * straight into the item, which is what GravaComposicao reads.
		 */
		private class ComposicaoAdapterOFFL extends BaseAdapter {
			private Context context;
			private ArrayList<Composicao> elements;

			public ComposicaoAdapterOFFL(Context context, ArrayList<Composicao> elements) {
				super();

				this.elements = elements;
				this.context = context;
			}

			@Override
			public int getCount() {
				return elements.size();
			}

			@Override
			public Object getItem(int position) {
				return elements.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public void Remove(int position) {
				this.notifyDataSetChanged();
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				final Composicao item = elements.get(position);

				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (bigscr) {
						view = inflater.inflate(R.layout.frmrecolha_ol_adicionar_composicao_row, null);
					} else
						view = inflater.inflate(R.layout.frmrecolha_ol_adicionar_composicao_row, null);
				}

				CheckBox chk = (CheckBox) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_Sel);
				if (item.Selecionado == 1)
					chk.setChecked(true);
				else
					chk.setChecked(false);
				chk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox chk = (CheckBox) v;
						if (chk.isChecked()) {
							item.Selecionado = 1;
						} else {
							item.Selecionado = 0;
						}
					}
				});

				TextView txtCodigo = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtCodigo);
				TextView txtQuantidade = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtQuantidade);
				TextView txtPreco = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtPreco);

				TextView txtArmazem = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtArmazem);
				TextView txtLocalizacao = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtLocalizacao);
				TextView txtLote = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtLote);
				TextView txtCtrlLote = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtCtrlLote);
				TextView txtExistencia = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtExistencia);

				// Data de fabrico e de validade do lote
				TextView txtDataFabrico = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtDataFabrico);
				TextView txtDataValidade = (TextView) view.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtDataValidade);

				txtCodigo.setText(item.Codigo);
				txtQuantidade.setText(Funcoes.FDNum(item.Quantidade, MainMod.Config_CasaDecQuant));

				// Nao mostrar o preco
				txtPreco.setVisibility(View.INVISIBLE);

				txtArmazem.setText(item.Armazem);
				txtLocalizacao.setText(item.Localizacao);
				txtLote.setText(item.Lote);
				txtCtrlLote.setText(item.CtrlLote);
				txtExistencia.setText(Funcoes.FDNum(item.Existencia, MainMod.Config_CasaDecQuant));

				txtDataFabrico.setText(Funcoes.gData(item.DataFabrico));
				txtDataValidade.setText(Funcoes.gData(item.DataValidade));

				return view;
			}
		}
	}

	/**
	 * Shows the stock rows with a radio button each, plus the lot dates. The radio tag carries the
	 * row, so the click handler acts on the tapped row rather than on a recycled position.
	 */
	public class LotesReferenciasAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Inventario> elements;

		public LotesReferenciasAdapter(Context context, ArrayList<Inventario> elements) {
			super();

			this.elements = elements;
			this.context = context;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void Remove(int position) {
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Inventario item = elements.get(position);

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) {
					view = inflater.inflate(R.layout.frmrecolha_obras_mov_ins_row_tab, null);
				} else
					view = inflater.inflate(R.layout.frmrecolha_obras_mov_ins_row, null);
			}

			RadioButton optSel = (RadioButton) view.findViewById(R.id.frmrecolha_obras_mov_row_radioSelect);
			// The tag is reset on every bind, because a recycled view would otherwise keep the row
			// it showed before.
			optSel.setTag(item);
			if (item.Selecionado == 1)
				optSel.setChecked(true);
			else
				optSel.setChecked(false);
			optSel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioButton optSel;
					optSel = (RadioButton) v;

					Inventario item = (Inventario) optSel.getTag();

					// Selection is cleared first. Then the same lot rule as the list click forces
					// the first row for Saida with a lot and a FormulaLote other than 3, saving
					// through the save button when quick launch is on.
					for (Inventario rel : m_referenciaslotes) {
						rel.Selecionado = 0;
					}

					if (eselTipo.GetChave().equals("S") && m_referenciaslotes.get(0).Lote.trim().length() > 0 && m_referenciaslotes.get(0).FormulaLote != 3) {
						// nesta condicao nao deve ser possivel selecionar o registo
						// do listview.
						m_referenciaslotes.get(0).Selecionado = 1;
						notifyDataSetChanged();

						if (chkLancaRapido.isChecked()) {
							butGravar.performClick();
						}
					} else {
						// Without quick launch, the tap only selects. With it, the tap saves this
						// row directly after checking that the quantity is above 0 and, for
						// stock-controlled rows, that it fits the stock. A failure unticks the
						// radio.
						if (!chkLancaRapido.isChecked()) {
							item.Selecionado = 1;
							notifyDataSetChanged();
						} else {
							if (evalQuantidade.getValor() <= 0) {
								VibraSounds.Play_Fail(m_ctx);
								Toast.makeText(m_ctx, "A Quantidade não pode ser Zero!", Toast.LENGTH_SHORT).show();
								optSel.setChecked(false);
								return;
							}

							if (item.CtrlExistencia == 1) {
								double totalframe = evalQuantidade.getValor();
								// In edit mode the record's own quantity is added back, because it
								// is already counted in the launched total. For example, net stock
								// 2 plus an old quantity 3 allows 5.
								double existencia = (m_modo.equals("N") ? item.Existencia : item.Existencia + m_regMovObra.Quantidade);

								if (totalframe > existencia) {
									VibraSounds.Play_Fail(m_ctx);
									Alert alert = new Alert(m_ctx);
									alert.ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente!", "Ok").show();
									optSel.setChecked(false);
									return;
								}
							}

							CodDesc cdArmazem = (CodDesc) butArmazem.getTag();

							ContentValues cv = new ContentValues();
							cv.put("id", m_obra.ID);
							cv.put("obra", m_obra.Codigo);
							cv.put("Armazem", cdArmazem.Codigo);
							cv.put("TipoLancamento", eselTipo.GetChave());
							cv.put("Produto", item.Produto);
							cv.put("Localizacao", item.Localizacao);
							cv.put("Lote", item.Lote);
							cv.put("Estacao", item.Estacao);
							cv.put("Sexo", item.Sexo);
							cv.put("Referencia", item.Referencia);
							cv.put("Modelo", item.Modelo);
							cv.put("Cor", item.Cor);
							cv.put("Tamanho", item.Tamanho);
							cv.put("Comprimento", item.Comprimento);
							cv.put("Fornecedor", item.Fornecedor);
							cv.put("Data", edatData.getDataAMD());
							cv.put("Quantidade", evalQuantidade.getValor());
							CodDesc cdFase = (CodDesc) butFaseObra.getTag();
							if (cdFase == null)
								cdFase = new CodDesc();
							cv.put("Fase", cdFase.Codigo);
							CodDesc cdAuto = (CodDesc) butAutoObra.getTag();
							if (cdAuto == null)
								cdAuto = new CodDesc();
							cv.put("Auto", cdAuto.Codigo);
							CodDesc cdSeccao = (CodDesc) butSeccaoObra.getTag();
							if (cdSeccao == null)
								cdSeccao = new CodDesc();
							cv.put("Seccao", cdSeccao.Codigo);
							cv.put("Observacoes", txtObservacoesLinha.getText().toString());
							cv.put("SyncStatus", "");
							cv.put("Utilizador", m_utilizador.Utilizador);
							cv.put("Vendedor", m_vendedor);

							// InsertUpdate
							InsertUpdateMovObra(cv);
						}
					}
				}
			});

			TextView txtLocalizacao = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Localizacao);
			TextView txtLote = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Lote);
			TextView txtEstacao = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Estacao);
			TextView txtSexo = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Sexo);
			TextView txtReferencia = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Referencia);
			TextView txtModelo = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Modelo);
			TextView txtCor = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Cor);
			TextView txtTamanho = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Tamanho);
			TextView txtComprimento = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Comprimento);
			TextView txtFornecedor = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Fornecedor);
			TextView txtExistencia = (TextView) view.findViewById(R.id.frmrecolha_obras_mov_row_Existencia);

			txtLocalizacao.setText(item.Localizacao);
			txtLote.setText(item.Lote);
			txtEstacao.setText(item.Estacao);
			txtSexo.setText(item.Sexo);
			txtReferencia.setText(item.Referencia);
			txtModelo.setText(item.Modelo);
			txtCor.setText(item.Cor);
			txtTamanho.setText(item.Tamanho);
			txtComprimento.setText(item.Comprimento);
			txtFornecedor.setText(item.Fornecedor);
			txtExistencia.setText(Funcoes.FDNum(item.Existencia, MainMod.Config_CasaDecQuant));

			// For lot rows, the Estacao, Sexo, Referencia and Modelo cells are reused to show the
			// lot's validade and fabrico dates, loaded through Lote.LoadLote.
			if (item.Lote.trim().length() > 0) {
				Lote lote = new Lote();
				lote.LoadLote(m_ctx, item.Lote, item.Produto);

				txtEstacao.setText(" Validade:");
				txtEstacao.setGravity(Gravity.RIGHT);
				txtSexo.setText(Funcoes.gData(lote.DataValidade));

				txtReferencia.setText("Fabrico:");
				txtReferencia.setGravity(Gravity.RIGHT);
				txtModelo.setText(Funcoes.gData(lote.DataFabrico));
			} else {
				String ordem = item.Lote;
			}

			return view;
		}
	}

	/********************* Definicao de Variaveis/Objectos de Acesso Global *******************************/
	RegistoMovObra m_regMovObra;
	/**
	 * 0 in insert mode. In edit mode it holds the stored quantity, which is passed to
	 * ValidaProdutoProducao.
	 */
	double mQuantAlterar = 0;
	String m_modo = "";
	int m_numregisto = 0;
	/**
	 * The first row, kept by LoadReferenciasLotes when it was chosen automatically but not saved.
	 * butGravar_click falls back to it when no row is selected.
	 */
	Inventario item_umso = null;
	cPesqDescricao m_pesqdescpro;

	/**
	 * Set only by a successful product lookup. The save button refuses to save while it is null.
	 */
	Produto m_produto;
	/**
	 * Rows for the current product and warehouse. Each LoadReferenciasLotes run replaces the list,
	 * and it is cleared on a warehouse change, a quick-launch toggle, a search result and after a
	 * new line is saved.
	 */
	ArrayList<Inventario> m_referenciaslotes;
	Obra m_obra;
	Cliente m_cliente;
	Utilizador m_utilizador;
	String m_vendedor;

	TextView txtCodigo;
	TextView txtDescricao;
	TextView txtCliente;
	TextView txtNomeCliente;
	TextView txtVendedor;
	TextView txtData;
	TextView txtObservacoes;
	TextView txtDescricaoProduto;
	TextView tv_Existencia;
	Esel eselTipo;
	Edata edatData;
	Esel eselExtra;

	private LotesReferenciasAdapter m_adapter;
	EToggleButton chkLancaRapido;

	// Labels da Tabela
	TextView tv_cabEstacao;
	TextView tv_cabSexo;
	TextView tv_cabReferencia;
	TextView tv_cabModelo;
	TextView tv_cabCor;
	TextView tv_cabTamanho;
	TextView tv_cabComprimento;

	String cabEstacao = "";
	String cabSexo = "";
	String cabReferencia = "";
	String cabModelo = "";
	String cabCor = "";
	String cabTamanho = "";
	String cabComprimento = "";

	// Controlo dos numeros de serie
	LinearLayout lo_SerialNumber;
	EditText txtSerialNumber;

	// Zona Produto
	EditText txtProduto;
	Valor evalQuantidade;
	TextView lblDescProduto;
	EditText txtObservacoesLinha;

	ListView m_lvwReferencias;

	// Zona Botoes
	ImageButton butVerProduto;
	ImageButton butGravar;
	Button butArmazem;
	Button butFaseObra;
	Button butAutoObra;
	Button butSeccaoObra;
	ImageButton butPesquisaProduto;
	ImageButton butMais;
	ImageButton butMenos;

	//
	// Objectos Necessarios no Modo de Outras Unidades
	//
	private class LoadEselOutUni extends AsyncTask<Void, Void, String> {

		/**
		 * Fills the other-units selector in the background with Codigo and Descricao pairs from
		 * OutUnidades, ordered by description and joined with MainMod's separators. It then
		 * selects the product's default code when that code is not blank, and re-enables the
		 * layout that InsertUpdateMovObra disabled while loading.
		 */
		LinearLayout m_lo;
		Esel m_esel;
		String m_chave = null;

		public LoadEselOutUni(LinearLayout lo, Esel esel, String chave) {
			m_chave = chave;
			m_esel = esel;
			m_lo = lo;
		}

		@Override
		protected void onPostExecute(String result) {
			m_esel.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			try {
				if (m_chave.trim().length() > 0)
					m_esel.SetChave(m_chave);
			} catch (Exception e) {
				e.printStackTrace();
			}

			m_lo.setEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			DB_Empresa conEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			conEmp.open();

			StringBuilder builder = new StringBuilder();

			// Criar uma listagem das outras unidades
			Cursor cur_OutUni = conEmp.Database().rawQuery(" Select Codigo,Descricao from OutUnidades order by descricao", null);
			while (cur_OutUni.moveToNext()) {
				builder.append(cur_OutUni.getString(cur_OutUni.getColumnIndex("Codigo")));
				builder.append(MainMod.Esel_SepField);
				builder.append(cur_OutUni.getString(cur_OutUni.getColumnIndex("Descricao")));
				builder.append(MainMod.Esel_SepReg);
			}
			cur_OutUni.close();

			conEmp.close();

			return builder.toString();
		}
	}

	/**
	 * Every save goes through here. It copies the values, writes 0000 for an empty Fase or Auto,
	 * and checks whether the product uses other units or is a configured diversos or requisitado
	 * product. If any applies, a dialog asks for those values before InsertUpdateMovObra1 writes;
	 * otherwise it writes at once. The Fase and Auto keys must be present.
	 */
	private void InsertUpdateMovObra(ContentValues cv_in) {
		ContentValues cv = new ContentValues();

		cv.putAll(cv_in);

		poutuni = 0;
		pdiversos = 0;
		prequisitados = 0;

		// Forcar o registo da fase e do auto quando estejam vazios
		if (cv.getAsString("Fase").trim().length() == 0) {
			cv.remove("Fase");
			cv.put("Fase", "0000");
		}

		if (cv.getAsString("Auto").trim().length() == 0) {
			cv.remove("Auto");
			cv.put("Auto", "0000");
		}

		String produto = cv.getAsString("Produto");
		String armazem = cv.getAsString("Armazem");

		DB_Empresa con = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		con.open();

		String outunicod = "";
		String argSel = produto;
		// Only stock rows with OutUnidades 1 are read. The first one gives the default other-units
		// code and sets poutuni.
		Cursor cur = con.Database().rawQuery("Select OutUnidades, OutUniCod from ProdutosInventario Where Codigo=? and OutUnidades=1", new String[] { argSel });
		if (cur != null) {
			if (cur.moveToFirst()) {
				outunicod = cur.getString(cur.getColumnIndex("OutUniCod"));
				poutuni = cur.getInt(cur.getColumnIndex("OutUnidades"));
			}
			cur.close();
		}
		con.close();

		// Diversos and requisitado products are recognised by comparing the code with four
		// configured product codes.
		if ((produto.equals(MainMod.Config_ProdutoDiversos1)) || (produto.equals(MainMod.Config_ProdutoDiversos2))) {
			pdiversos = 1;
		} else {
			pdiversos = 0;
		}

		if ((produto.equals(MainMod.Config_ProdutoRequisitado1)) || (produto.equals(MainMod.Config_ProdutoRequisitado2))) {
			prequisitados = 1;
		} else {
			prequisitados = 0;
		}

		// Pedir outras unidades e precos quando necessario
		if (pdiversos == 1 || poutuni == 1 || prequisitados == 1) {
			final Dialog dialog = new Dialog(m_ctx);
			dialog.setContentView(R.layout.frmrecolha_movobras_ins_outuni_pmcdiv_tab);

			// Instanciar as componentes e consequentemente os eventos necessarios
			Esel eselOutUni = (Esel) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_eselOutUni);

			// This local quantity and the price fields belong to the dialog and shadow the
			// screen's quantity field.
			Valor evalQuantidade = (Valor) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalQuantidade);
			evalQuantidade.setAlertValue(false);
			evalQuantidade.setNumDec(MainMod.Config_CasaDecQuant);
			evalQuantidade.setValor(0);

			Valor evalPVenda = (Valor) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalPVenda);
			evalPVenda.setNumDec(MainMod.Config_CasaDecPreco);
			evalPVenda.setValor(0);

			Valor evalPCusto = (Valor) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalPCusto);
			evalPCusto.setNumDec(MainMod.Config_CasaDecPreco);
			evalPCusto.setValor(0);

			Valor evalPCompra = (Valor) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalPCompra);
			evalPCompra.setNumDec(MainMod.Config_CasaDecPreco);
			evalPCusto.setValor(0);

			LinearLayout lo_pmc = (LinearLayout) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_layPMC);
			// The price block is shown only for diversos or requisitado products, and the
			// other-units block only when poutuni is 1.
			if ((pdiversos + prequisitados) == 0) {
				lo_pmc.setVisibility(View.GONE);
			}

			LinearLayout lo_ou = (LinearLayout) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_layOutUni);
			if (poutuni == 0) {
				lo_ou.setVisibility(View.GONE);
			}

			LinearLayout lo_outuni = (LinearLayout) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_layOutMain);
			lo_outuni.setEnabled(false);
			LoadEselOutUni load = new LoadEselOutUni(lo_outuni, eselOutUni, outunicod);
			load.execute();

			eselOutUni.requestFocus();

			// Final copies let the dialog's click handlers reach these objects and the values
			// being saved.
			final Esel eselOutUni2 = eselOutUni;
			final ContentValues cv2 = cv;
			final Valor evalQuantidade2 = evalQuantidade;
			final Valor evalPCusto2 = evalPCusto;
			final Valor evalPCompra2 = evalPCompra;
			final Valor evalPVenda2 = evalPVenda;
			final LinearLayout lo_outuni2 = lo_ou;

			ImageButton butContinuar = (ImageButton) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_butContinuar);
			butContinuar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					double outunq = evalQuantidade2.getValor();
					String outunicod_final = eselOutUni2.GetChave();
					double pcusto = evalPCusto2.getValor();
					double pcompra = evalPCompra2.getValor();
					double pvenda = evalPVenda2.getValor();

					// When other units apply, a unit code and a quantity above 0 are required
					// before saving. The values and the three flags are then added, and
					// ActualizaCustosDiversos is set to 1.
					if (poutuni == 1) {
						if (outunicod_final.trim().length() == 0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("ATENÇÃO", "Tem que preencher as outras unidades!", "OK").show();

							return;
						}

						if (outunq <= 0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("ATENÇÃO", "A quantidade não pode ser igual ou inferior a Zero!", "OK").show();

							return;
						}
					}

					cv2.put("OutUniCod", outunicod_final);
					cv2.put("OutUniQuant", outunq);
					cv2.put("UPCusto", pcusto);
					cv2.put("UPCompra", pcompra);
					cv2.put("PVendaDiv", pvenda);

					cv2.put("ActualizaCustosDiversos", 1);
					cv2.put("PDiversos", pdiversos);
					cv2.put("PRequisitado", prequisitados);
					cv2.put("POutUni", poutuni);

					InsertUpdateMovObra1(cv2);
					dialog.dismiss();
				}
			});

			ImageButton butCancelar = (ImageButton) dialog.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_butCancelar);
			butCancelar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancelling with the other-units block visible discards the line. Otherwise
					// the line is saved without the dialog values and with ActualizaCustosDiversos
					// 0.
					dialog.dismiss();

					// Com as outras unidades visiveis o cancelar nao grava
					if (lo_outuni2.getVisibility() == View.VISIBLE) {
						return;
					}

					cv2.put("ActualizaCustosDiversos", 0);
					InsertUpdateMovObra1(cv2);
				}
			});

			dialog.show();
		} else {
			InsertUpdateMovObra1(cv);
		}
	}

	private void InsertUpdateMovObra1(ContentValues cv) {

		DB_Empresa con = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		con.open();

		// New lines get a recid made of an upper-case random UUID in braces, are marked unsent and
		// local, and are inserted. Edits update the row numbered m_numregisto.
		if (m_modo.equals("N")) {
			String guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			cv.put("recid", guid);
			cv.put("Enviado", 0);
			cv.put("RegistoLocal", 1); // indica que o registo foi criado localmente
			con.Insert("MovObras", cv);
		} else if (m_modo.equals("A")) {
			// Update
			con.Update("MovObras", cv, m_numregisto);
		}

		con.close();

		// Verificar se tem composicao
		if (m_modo.equals("N")) {
			// The new recid becomes pbase_recid, so the component lines saved by LoadComposicao
			// point to this line.
			String produtonew = cv.getAsString("Produto");
			String armazemnew = cv.getAsString("Armazem");
			double quantidadenew = cv.getAsDouble("Quantidade");
			String datanew = cv.getAsString("Data");
			String pbase_recidnew = cv.getAsString("recid");

			LoadComposicao loadComposicao = new LoadComposicao(produtonew, armazemnew, quantidadenew, datanew, pbase_recidnew);
			loadComposicao.execute();
		}

		// ----------------------
		// Janela de Edicao
		// ----------------------
		if (m_modo.equals("A")) {
			// Retornar
			setResult(RESULT_OK);
			// Edits end the screen with RESULT_OK. Inserts reset the product, rows, serial number
			// and quantity to 1, and the screen stays open for the next scan.
			finish();
		} else {
			// Limpar os campos
			if (m_referenciaslotes != null)
				m_referenciaslotes.clear();

			if (m_adapter != null)
				m_adapter.notifyDataSetChanged();

			txtProduto.setText("");
			lblDescProduto.setText("");
			txtSerialNumber.setText("");
			lo_SerialNumber.setVisibility(View.GONE);

			if (chkLancaRapido.isChecked())
				evalQuantidade.setValor(1);
			else
				evalQuantidade.setValor(1);

			// Colocar o foco no txtproduto
			txtProduto.requestFocus();
			Toast.makeText(m_ctx, "Registo gravado com sucesso!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String contents = "";
		// The scanner result goes through the same lookup as a typed code. Any exception while
		// reading it is logged instead of ending the screen.
		if (resultCode == RESULT_OK && requestCode == MainMod.FRMSCANNER) {
			try {
				Bundle retorno = intent.getExtras();
				contents = retorno.getString("barcode");

				txtProduto.setText(contents);
				txtProduto.requestFocus();
				butVerProduto.performClick();

			} catch (Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}

		}

		// A product picked in the search clears the old rows and is looked up by code. This branch
		// returns before super.onActivityResult.
		if (requestCode == MainMod.FRMPRODBASEPESQUISA && resultCode == RESULT_OK && intent != null) {

			Bundle extras = intent.getExtras();
			if (extras != null) {

				// Limpar Lista
				if (m_adapter != null) {
					if (m_referenciaslotes != null)
						m_referenciaslotes.clear();
					m_adapter.notifyDataSetChanged();
				}

				Produto pro = (Produto) extras.getSerializable("ProdutoSel");
				txtProduto.setText(pro.Codigo);
				butVerProduto.performClick();
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);

	}

	/**
	 * Saves from the save button. It takes the first selected row, or item_umso with blank
	 * dimensions. It then checks that the quantity is above 0, the stock for stock-controlled
	 * Saida rows, the Devolução limit and the Obra budget, before building the full record
	 * including serial number and Extra.
	 */
	private void butGravar_click(CodDesc cd_armazem) {
		Inventario selecionado = null;

		if (m_referenciaslotes != null) {
			for (Inventario item : m_referenciaslotes) {
				if (item.Selecionado == 1) {
					selecionado = item;
					break;
				}
			}
		}

		if (selecionado == null && item_umso == null) {
			VibraSounds.Play_Fail(m_ctx);
			Alert alert = new Alert(m_ctx);
			alert.ShowInfoAlert("Atenção", "Tem que selecionar o Localização/Lote/Referência!", "Ok").show();

			return;
		}

		// The fallback keeps product, description and location from item_umso and blanks the lot
		// and every dimension.
		if (selecionado == null) {
			selecionado = new Inventario();
			selecionado.Produto = item_umso.Produto;
			selecionado.ProdutoDescricao = item_umso.ProdutoDescricao;
			selecionado.Localizacao = item_umso.Localizacao;
			selecionado.Lote = "";
			selecionado.Estacao = "";
			selecionado.Sexo = "";
			selecionado.Referencia = "";
			selecionado.Modelo = "";
			selecionado.Cor = "";
			selecionado.Tamanho = "";
			selecionado.Comprimento = "";
			selecionado.Fornecedor = "";
		}

		if (evalQuantidade.getValor() <= 0) {
			VibraSounds.Play_Fail(m_ctx);
			Alert alert = new Alert(m_ctx);
			alert.ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok").show();

			return;
		}

		// Validar Quantidade com Existencia?
		if (selecionado.CtrlExistencia == 1) {
			if (eselTipo.GetChave().equals("S")) {
				double totalframe = evalQuantidade.getValor();
				double existencia = (m_modo.equals("N") ? selecionado.Existencia : selecionado.Existencia + m_regMovObra.Quantidade);

				if (totalframe > existencia) {
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente (ex:" + selecionado.Existencia + ") !", "Ok").show();

					return;
				}
			}

		}

		// Verificar se esta a lancar a mais!
		if (MainMod.Config_ControlaDevol == 1) {
			if (eselTipo.GetChave().equals("D")) {
				// verificar o total lancado e se a quantidade a lancar eh superior(inferior a zero)
				double totalprod = SaldoProdutoObra(selecionado.Produto);
				if (m_modo.equals("A"))
					totalprod += m_regMovObra.Quantidade;

				if (totalprod < evalQuantidade.getValor()) {
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", "Não pode lançar esta quantidade porque ultrapassou a quantidade lançada (" + totalprod + ") !", "Ok").show();

					return;
				}
			}
		}

		// When VerProdutonoOrcamento returns false, the save stops here without any message from
		// this method.
		boolean dentroOrcamento = m_obra.VerProdutonoOrcamento(m_ctx, selecionado.Produto, evalQuantidade.getValor(), eselTipo.GetChave());

		if (!dentroOrcamento)
			return;

		ContentValues cv = new ContentValues();
		cv.put("id", m_obra.ID);
		cv.put("obra", m_obra.Codigo);
		cv.put("Armazem", cd_armazem.Codigo);
		cv.put("Localizacao", selecionado.Localizacao);
		cv.put("TipoLancamento", eselTipo.GetChave());
		cv.put("Produto", selecionado.Produto);
		cv.put("Lote", selecionado.Lote);
		cv.put("Estacao", selecionado.Estacao);
		cv.put("Sexo", selecionado.Sexo);
		cv.put("Referencia", selecionado.Referencia);
		cv.put("Modelo", selecionado.Modelo);
		cv.put("Cor", selecionado.Cor);
		cv.put("Tamanho", selecionado.Tamanho);
		cv.put("Comprimento", selecionado.Comprimento);
		cv.put("Fornecedor", selecionado.Fornecedor);
		cv.put("Quantidade", evalQuantidade.getValor());
		cv.put("Data", edatData.getDataAMD());
		CodDesc cdFase = (CodDesc) butFaseObra.getTag();
		if (cdFase == null)
			cdFase = new CodDesc();
		cv.put("Fase", cdFase.Codigo);
		CodDesc cdAuto = (CodDesc) butAutoObra.getTag();
		if (cdAuto == null)
			cdAuto = new CodDesc();
		cv.put("Auto", cdAuto.Codigo);
		CodDesc cdSeccao = (CodDesc) butSeccaoObra.getTag();
		if (cdSeccao == null)
			cdSeccao = new CodDesc();
		cv.put("Seccao", cdSeccao.Codigo);
		cv.put("Observacoes", txtObservacoesLinha.getText().toString());
		cv.put("SyncStatus", "");
		cv.put("Utilizador", m_utilizador.Utilizador);
		cv.put("Vendedor", m_vendedor);
		cv.put("SAFT_SerialNumber", txtSerialNumber.getText().toString());

		cv.put("Extra", eselExtra.GetChave());

		// InsertUpdate
		InsertUpdateMovObra(cv);
	}

	/**
	 * Net quantity of the product sent to the Obra: the sum of S lines minus the sum of D lines
	 * for the Obra id. For example, 10 out and 4 returned gives 6.
	 */
	private double SaldoProdutoObra(String produto) {
		DB_Empresa con = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		con.open();

		double totalLancadoSaida = 0;
		double totalLancadoEntrada = 0;

		Cursor c1 = con.Database().rawQuery("Select sum(Quantidade) as soma from MovObras Where TipoLancamento='S' and id=? and Produto=?", new String[] { this.m_obra.ID, produto });
		if (c1 != null) {
			if (c1.moveToFirst()) {
				totalLancadoSaida = c1.getDouble(c1.getColumnIndex("soma"));
			}
			c1.close();
		}

		c1 = con.Database().rawQuery("Select sum(Quantidade) as soma from MovObras Where TipoLancamento='D' and id=? and Produto=?", new String[] { this.m_obra.ID, produto });
		if (c1 != null) {
			if (c1.moveToFirst()) {
				totalLancadoEntrada = c1.getDouble(c1.getColumnIndex("soma"));
			}
			c1.close();
		}

		totalLancadoSaida -= totalLancadoEntrada;

		con.close();

		return totalLancadoSaida;
	}

	/**
	 * Returns the warehouse of the MovObras row with the highest NumRegisto for the Obra code, or
	 * an empty string when the Obra has no rows.
	 */
	private String GetArmazem(String codigoobra) {
		DB_Empresa con = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		con.open();

		String armazem = "";

		Cursor c = con.Database().rawQuery("Select Armazem From MovObras  Where Obra=? Order By NumRegisto Desc", new String[] { codigoobra });
		if (c != null) {
			if (c.moveToFirst())
				armazem = c.getString(c.getColumnIndex("Armazem"));
			c.close();
		}
		con.close();

		return armazem;
	}

}
