package pt.elsif.autil;

import static pt.elsif.autil.VibraSounds.Play_Fail;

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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.MarshalDouble;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolhaObras_Mov_Ins_OL extends AppBaseActivity{
	
	// Código de permissões do serviço (valor a definir)
	private static final int WS_PERMISSOES_PP = 0;
	
	Utilizador m_utilizador;
	Obra m_obra;
	String m_vendedor;
	Cliente m_cliente;
	/**
	 * "A" opens an existing record for editing. The stock checks treat every value other than "N"
	 * like "A", while the local insert, the auto-launch and the quick-launch setting act only for
	 * "N".
	 */
	String m_modo = "";
	/**
	 * Identifier of the record being edited; it is passed to RegistoMovObra and to every SOAP call
	 * as "identifica"/"idaltera".
	 */
	String m_identifica = "";
	/**
	 * Assigned only in mode "A" after the init download succeeds; the stock limits add its
	 * Quantidade back to the available stock when the mode is not "N".
	 */
	RegistoMovObra m_regMovObra;
	/**
	 * Picks the tablet layouts; when false, the reference list height is recomputed from its
	 * children after each load.
	 */
	boolean bigscr;
	
	TextView txtCodigo,txtDescricao,txtCliente,txtNomeCliente,txtData,txtDescricaoProduto,txtVendedor;
	ImageButton butGravar;
	EToggleButton chkLancaRapido;
	Valor evalQuantidade;
	Edata edatData;
	ListView m_lvwReferencias;
	TextView txtObservacoes,lblDescProduto,tv_Existencia;
	EditText txtProduto,txtObservacoesLinha; 
	ImageButton butVerProduto,butPesquisaProduto,butMais,butMenos;
	Button butFaseObra,butSeccaoObra,butAutoObra,butArmazem;
	Esel eselTipo,eselExtra;
	EditText txtSerialNumber;
	LinearLayout lo_SerialNumber;
	
	Context m_ctx;
	Produto m_produto;
	/**
	 * Written by the background SOAP tasks and shown, after MainMod.FiltraMsgExcep, in the error
	 * alert of the init task.
	 */
	String lastErrorMsg = "";
	/**
	 * The pdiversos, poutuni and prequisitados flags are 0/1 and are recomputed by
	 * InsertUpdateMovObra for every save; the dialog listeners read them later, so they must not
	 * be changed while that dialog is open.
	 */
	int pdiversos =0;
	int poutuni  =0;
	int prequisitados = 0;
	
	cPesqDescricao m_pesqdescpro;
	
	TextView tv_cabEstacao,
			tv_cabSexo,
			tv_cabReferencia,
			tv_cabModelo,
			tv_cabCor,
			tv_cabTamanho,
			tv_cabComprimento;
	
	
	/**
	 * Filled on a background thread by SetCabCaptions from ParamGeral and copied into the tv_cab*
	 * header labels in its onPostExecute.
	 */
	String 	cabEstacao="",
			cabSexo="",
			cabReferencia="",
			cabModelo="",
			cabCor="",
			cabTamanho="",
			cabComprimento="";
	
	/**
	 * Created only in LoadReferenciasLotes.onPostExecute, so it stays null until the first product
	 * lookup; every clear-and-refresh site checks it for null.
	 */
	private LotesReferenciasAdapter m_adapter;
	/**
	 * Replaced by a new list on every lookup; the adapter keeps the list it was built with, so
	 * clear() followed by notifyDataSetChanged empties the visible table.
	 */
	ArrayList<Inventario> m_referenciaslotes;
	/**
	 * The single stock row remembered when a lookup qualifies for auto-launch but quick launch is
	 * off; butGravar falls back to it when no row is marked selected.
	 */
	Inventario item_umso = null;
	
	/**
	 * Item layout passed to eselTipo.SetLista: 0 on big displays, a custom layout otherwise.
	 */
	int esel_item_layout;
	
	/**
	 * Packs the extras under the keys that onCreate reads back; the work goes under the lower-case
	 * key "obra", and any change here must be matched there.
	 */
	public static Intent GetBaseIntent(Context p_ctx,String p_modo,String p_identifica,Utilizador p_utilizador,String p_vendedor,Obra p_obra){
		Intent intent = new Intent(p_ctx, frmRecolhaObras_Mov_Ins_OL.class);
		 Bundle bundle = new Bundle();
		 bundle.putString("Modo", p_modo);
		 bundle.putString("Identifica", p_identifica);
		 bundle.putSerializable("Utilizador", p_utilizador);
		 bundle.putString("Vendedor", p_vendedor);
		 bundle.putSerializable("obra", p_obra);
		 intent.putExtras(bundle);
		return intent;
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, before the base class tears the
		// activity down.
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		// Requires the extras from GetBaseIntent: m_modo, m_obra and m_utilizador are dereferenced
		// below without null checks.
		Bundle bundle = this.getIntent().getExtras();
		m_modo = bundle.getString("Modo");
		m_identifica = bundle.getString("Identifica");
		m_utilizador = (Utilizador) bundle.getSerializable("Utilizador");
		m_vendedor = bundle.getString("Vendedor");
		m_obra = (Obra) bundle.getSerializable("obra");
		registerBaseActivityReceiver();
		
		if(m_modo.equals("A"))
			setTitle("Lançamento em Obras (Editar)");
		else
			setTitle("Lançamento em Obras (Inserir)");
		
		m_utilizador = (Utilizador) bundle.getSerializable("Utilizador");
		m_vendedor = bundle.getString("Vendedor");

		// Builds the client object from the work's client code; the work fields fill the read-only
		// header below.
		m_cliente = new Cliente(m_ctx, m_obra.Cliente);
		
		bigscr = Funcoes.IsBigDisplay(this);
		
		// Big displays use the tablet layout with the default Esel item layout (0); small ones use
		// the phone layout with the smaller item layout.
		if(bigscr){
			setContentView(R.layout.frmrecolha_obras_mov_ins_tab);
			esel_item_layout = 0;
		}else{
			esel_item_layout = R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolha_obras_mov_ins);
		}
		
		VerticalScrollView v= (VerticalScrollView)findViewById(R.id.frmrecolha_obras_mov_ins_vsv);
		// On phones, the scroll view is told not to hand scrolling to nested lists; instead the
		// list is sized to its rows after each load.
		if(!bigscr)
			v._setScrollableListviews(false);
		
		m_pesqdescpro = (cPesqDescricao)findViewById(R.id.frmRecolha_obras_mov_ins_PesqProDesc);
		m_pesqdescpro.setVisibility(View.GONE);
		
		lo_SerialNumber = (LinearLayout)findViewById(R.id.frmRecolha_obras_mov_ins_LOSerialNumber);
		txtSerialNumber = (EditText)findViewById(R.id.frmRecolha_obras_mov_ins_txtNumeroSerie);
		
		
		txtCodigo = (TextView)findViewById(R.id.frmrecolha_obras_mov_ins_txtCodigo);
		txtCodigo.setText(m_obra.Codigo);
		txtDescricao = (TextView)findViewById(R.id.frmrecolha_obras_mov_ins_txtDescricao);
		txtDescricao.setText(m_obra.Descricao);
		txtCliente = (TextView)findViewById(R.id.frmrecolha_obras_mov_ins_txtCliente);
		txtCliente.setText(m_obra.Cliente);
		txtNomeCliente = (TextView)findViewById(R.id.frmrecolha_obras_mov_ins_txtNomeCliente);
		txtNomeCliente.setText(m_obra.NomeCliente);
		
		txtData  = (TextView)findViewById(R.id.frmrecolha_obras_mov_ins_txtData);
		// Shows the work's start date; the movement date that gets saved comes from edatData
		// instead.
		txtData.setText(Funcoes.gData(m_obra.DataInicio));
		
		txtObservacoesLinha = (EditText)findViewById(R.id.frmrecolha_obras_mov_ins_txtObservacoesLinha);
		
		m_lvwReferencias = (ListView)findViewById(R.id.frmRecolha_obras_mov_ins_lvwLotesReferencias);
		
		tv_cabEstacao = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabEstacao);
		tv_cabSexo = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabSexo);
		tv_cabReferencia = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabReferencia);
		tv_cabModelo = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabModelo);
		tv_cabCor = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabCor);
		tv_cabTamanho = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabTamanho);
		tv_cabComprimento = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_cabComprimento);
		
		
		txtProduto = (EditText)findViewById(R.id.frmRecolha_obras_mov_ins_txtProduto);
		evalQuantidade	= (Valor)findViewById(R.id.frmRecolha_obras_mov_ins_evalQuantidade);
		lblDescProduto = (TextView)findViewById(R.id.frmRecolha_obras_mov_ins_txtDescricaoProduto);
		chkLancaRapido = (EToggleButton)findViewById(R.id.frmRecolha_obras_mov_ins_chkLancaScanner);
		edatData = (Edata)findViewById(R.id.frmrecolha_obras_mov_ins_edatData);
		txtProduto.setHint("Código do Produto");
		
		evalQuantidade.setHint("Quantidade");
		// Typing is off; the quantity changes through butMais/butMenos or by code, for example the
		// barcode quantity or the loaded record.
		evalQuantidade.setEnabled(false);
		
		evalQuantidade.setEditOnAlert(true);
		
		butGravar = (ImageButton)findViewById(R.id.frmRecolha_obras_mov_ins_butGravar);
		
		eselExtra = (Esel)findViewById(R.id.frmRecolha_obras_mov_ins_eselExtra);		
		// The extra choices come from the work's Extra text, split with ' between fields and ;
		// between entries; when the trimmed text is exactly two characters long, the selector is
		// disabled.
		eselExtra.SetLista(m_obra.Extra,"'",";");
		if(m_obra.Extra.trim().length()==2)
			eselExtra.setEnabled(false);
		
		eselTipo = (Esel)findViewById(R.id.frmRecolha_obras_mov_ins_eselTipo);
		// Two fixed choices keyed "S" (output) and "D" (return); GetChave returns the key that is
		// saved as TipoLancamento.
		eselTipo.SetLista("S:Saida;D:Devolução;",":",";",esel_item_layout);
		
		eselTipo.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				// Returns cannot be quick-launched, so the toggle is forced off and disabled and
				// Save is re-enabled (quick mode disables it). Picking "S" again only re-enables
				// the toggle and leaves it off.
				if(eselTipo.GetChave().equals("D")==true){
					chkLancaRapido.setChecked(false, false);
					chkLancaRapido.setEnabled(false);
					butGravar.setEnabled(true);
				}else{
					chkLancaRapido.setEnabled(true);
				}
			}
		});
		
		m_lvwReferencias.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// For outputs of a lot-tracked product whose FormulaLote is not 3, the selection
				// stays on the first row, which onPostExecute picks in mode "N"; clicks are
				// ignored. The list is non-empty whenever a row exists to be clicked.
				if((eselTipo.GetChave().equals("S")==true)&&(m_referenciaslotes.get(0).Lote.trim().length()>0)&&(m_referenciaslotes.get(0).FormulaLote != 3)){
				}else{
					// Single-selection: every row is cleared and only the clicked one is marked.
					// In quick mode Save runs at once with that row.
					for (Inventario row : m_referenciaslotes)
						row.Selecionado = 0;
					
					m_referenciaslotes.get(arg2).Selecionado = 1;
					m_adapter.notifyDataSetChanged();
					
					if(chkLancaRapido.isChecked()==true){
						butGravar.performClick();
					}
				}
			}
		});
		
		butArmazem = (Button)findViewById(R.id.frmrecolha_obras_mov_ins_butArmazem);
		butArmazem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Lists the Armazens table of the downloaded init database (DB_Online_Init).
				PesqTabCodDesc tag = new PesqTabCodDesc(m_ctx,"Armazens","Armazéns",MainMod.DB_Online_Init);
				tag.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc cd) {
						butArmazem.setText(cd.Codigo+ " - "+cd.Descricao);
						butArmazem.setTag(cd);
						
						// An empty selection shows the prompt text, but the tag still holds an
						// empty CodDesc, so the "warehouse required" checks (tag == null) let it
						// through.
						if(cd.Codigo.trim().length() == 0 )
							butArmazem.setText("Clique para selecionar o Armazém");
						
						// Loaded stock rows belong to the previous warehouse, so they are dropped;
						// the product must be looked up again.
						if(m_referenciaslotes != null)
							m_referenciaslotes.clear();
						
						if(m_adapter != null)
							m_adapter.notifyDataSetChanged();
					}
				});
				tag.show();
			}
		});
		
		
		butFaseObra = (Button)findViewById(R.id.frmrecolha_obras_mov_ins_butFase);
		butFaseObra.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PesqTabCodDesc tag = new PesqTabCodDesc(m_ctx,"TabFasesObra","Fases da Obra",MainMod.DB_Online_Init);
				tag.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc cd) {
						// The selected CodDesc is kept as the button tag; the save paths read it
						// back and use an empty CodDesc when it was never set.
						butFaseObra.setText(cd.Codigo+ " - "+cd.Descricao);
						if(cd.Codigo.trim().length() == 0 )
							butFaseObra.setText("Clique para selecionar a Fase");
						
						
						butFaseObra.setTag(cd);
						
					}
				});
				tag.show();
			}
		});
		
		butAutoObra = (Button)findViewById(R.id.frmrecolha_obras_mov_ins_butAuto);
		butAutoObra.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PesqTabCodDesc tag = new PesqTabCodDesc(m_ctx,"TabAutos","Autos da Obra",MainMod.DB_Online_Init);
				tag.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc cd) {
						// Same pattern as the phase selector: the tag carries the chosen auto, and
						// a blank code shows the prompt.
						butAutoObra.setText(cd.Codigo+ " - "+cd.Descricao);
						if(cd.Codigo.trim().length() == 0 )
							butAutoObra.setText("Clique para selecionar o Auto");
						
						butAutoObra.setTag(cd);
					}
				});
				tag.show();
			}
		});
		
		
		butSeccaoObra = (Button)findViewById(R.id.frmrecolha_obras_mov_ins_butSeccao);
		butSeccaoObra.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PesqTabCodDesc tag = new PesqTabCodDesc(m_ctx,"TabSeccoesObra","Secções da Obra",MainMod.DB_Online_Init);
				tag.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc cd) {
						// The section tag is mandatory at save time when
						// MainMod.Config_SeccaoObrigatorio is 1.
						butSeccaoObra.setText(cd.Codigo+ " - "+cd.Descricao);
						if(cd.Codigo.trim().length() == 0 )
							butSeccaoObra.setText("Clique para selecionar a Secção");
						
						butSeccaoObra.setTag(cd);
					}
				});
				tag.show();
			}
		});
		
		// When AltArmazem is 0 the warehouse stays at the value set after the init download: the
		// user's ArmazemDestino in mode "N" or the record's warehouse in mode "A".
		if(m_utilizador.AltArmazem == 0)
			butArmazem.setEnabled(false);
		else
			butArmazem.setEnabled(true);
		
		// Editing never quick-launches. Inserting restores the saved "chkLancaRapido" setting (1 =
		// on), starts the quantity at 1 and focuses the product field for scanning.
		if(m_modo.equals("A")==true){
			chkLancaRapido.setChecked(false, true);
			chkLancaRapido.setEnabled(false);
		}else{
			chkLancaRapido.setEnabled(true);
			
			int flag_lancarapido= Funcoes.GetSettings_Int(m_ctx, "chkLancaRapido");
			chkLancaRapido.setChecked((flag_lancarapido==1),true);
			evalQuantidade.setValor(1);
			txtProduto.requestFocus();
		}
		
		
		butVerProduto = (ImageButton)findViewById(R.id.frmRecolha_obras_mov_ins_butVerProduto);
		butVerProduto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The code is cleaned by Funcoes.LimpaStringsChrEsp; a blank result ends the
				// lookup silently.
				String produto = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				
				if(produto.trim().length()==0)
					return;
				
				// A warehouse is needed before the lookup because the stock rows are queried per
				// warehouse. In quick mode the field is emptied so the next scan starts clean.
				final CodDesc tagArmazem = (CodDesc)butArmazem.getTag();
				if(tagArmazem == null){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!","Tem que preencher o armazém !", "OK").show();
					if(chkLancaRapido.isChecked()){
						txtProduto.setText("");
					}
					txtProduto.requestFocus();
					return;
				}
				
				// With EMP_ZerarProduto set to 1, the code is normalised by Funcoes.Zerar to
				// length 15 and written back, so the lookups below use the normalised form.
				if(MainMod.EMP_ZerarProduto == 1){
					produto = Funcoes.Zerar(produto, 15);
					txtProduto.setText(produto);
				}
				
				if((m_modo.equals("A")!=true)&&(butArmazem.getTag() == null)){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!","Tem que preencher o armazém !", "OK");
					alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
						@Override
						public void RetAlertWithTag(Context ctx, int iRes,
								String title, String msg, String button,
								Object tag) {
							if(chkLancaRapido.isChecked()){
								txtProduto.setText("");
							}
							txtProduto.requestFocus();
						}
					});
					return;
				}
				
				// Quick mode saves without pressing Save, so a negative quantity is rejected
				// before any lookup starts.
				if((chkLancaRapido.isChecked()==true)&&(evalQuantidade.getValor()<0)){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					txtProduto.setText("");
					alert.ShowInfoAlert("Atenção!","Não pode lançar quantidades negativas !", "OK");
					return;
				}

				
				// Resolves the entered text into a product code and reports it through onTerminou;
				// an empty code there means the lookup was abandoned, and the field is reset.
				final PreparaProduto_Obras_OL prepProduto = new PreparaProduto_Obras_OL(m_ctx, produto, m_obra.Codigo, m_utilizador.Utilizador, m_vendedor, edatData.getDataAMD(), tagArmazem.Codigo, m_identifica);
				prepProduto.setOnTerminouListener(new PreparaProduto_Obras_OL.onTerminouListener() {
					@Override
					public void onTerminou(String codProduto,String codBarrasOrigem) {
						Inventario i;
						
						if(codProduto.trim().length() == 0){
							txtProduto.setText("");
							txtProduto.requestFocus();
							return;
						}
						
						txtProduto.setText(codProduto);
						
						DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
						db.open();
						
						// A Produtos row with Movimenta <= 0 marks the product as blocked. A
						// missing row leaves pfound true, and the later query reports it as
						// nonexistent.
						Cursor cursor = db.Database().rawQuery("Select Movimenta from Produtos Where Codigo=?", new String[] { codProduto });
						boolean pfound = true;
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								int movimenta = cursor.getInt(cursor.getColumnIndex("Movimenta"));
								if(movimenta<=0)
									pfound = false;
							}
							cursor.close();
							
							// A blocked product clears the serial-number input and any loaded
							// stock rows, so nothing from the previous product can be saved.
							if(pfound == false){
								db.close();
								Alert alert = new Alert(m_ctx);
								Play_Fail(m_ctx);
								txtProduto.setText("");
								lo_SerialNumber.setVisibility(View.GONE);
								txtSerialNumber.setText("");
								alert.ShowInfoAlert("Atenção!","Produto bloqueado !", "OK").show();
								txtProduto.requestFocus();
								
								if(m_adapter != null){
									if(m_referenciaslotes != null)
										m_referenciaslotes.clear();
									m_adapter.notifyDataSetChanged();
								}
								return;
							}
						}
						
						
						i = new Inventario();
						i.Produto = codProduto;
						
						// In edit mode the record's own warehouse is the fallback when the button
						// has no tag; insert mode already returned above when the tag was null.
						final CodDesc tagArmazem = (CodDesc)butArmazem.getTag();
						if(m_modo.equals("A")==true){
							if(tagArmazem!=null)
								i.Armazem = tagArmazem.Codigo;
							else
								i.Armazem = m_regMovObra.Armazem;
						}else{
							i.Armazem = tagArmazem.Codigo;
						}
						
						// Código de barras de inventário: procura o produto pelo código de barras no armazém
						if(codProduto.startsWith("654321")==true){
							// Codes with this prefix are matched against
							// ProdutosInventario.CodigoBarras in the chosen warehouse, ordered by
							// Localizacao. Each row overwrites i and the product field, so after
							// the loop i holds the last row's values.
							cursor = db.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? and Armazem=? Order By  Localizacao", new String[] { codProduto,tagArmazem.Codigo });
							if (cursor != null) {
								
								if(cursor.getCount()>0){
									while (cursor.moveToNext()) {
										codProduto = cursor.getString(cursor.getColumnIndex("Codigo"));
										txtProduto.setText(codProduto);
										i.Produto = cursor.getString(cursor.getColumnIndex("Codigo"));
										i.ProdutoDescricao = cursor.getString(cursor.getColumnIndex("Descricao"));
										i.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
										i.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
										i.Fornecedor = cursor.getString(cursor.getColumnIndex("Fornecedor"));
										i.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
										i.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
										i.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
										i.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
										i.Sexo= cursor.getString(cursor.getColumnIndex("Sexo"));
										i.Tamanho =cursor.getString(cursor.getColumnIndex("Tamanho"));
										i.Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
										double m_existenciaCtrl = 0;
										m_existenciaCtrl = cursor.getDouble(cursor.getColumnIndex("Existencia"));
										if (m_existenciaCtrl > 0)
											m_existenciaCtrl -= 0;
										
										
											// In quick mode the first row whose stock covers the
											// quantity is saved directly, and the lookup ends.
											// Example: stock 5 and quantity 3 saves; stock 2 moves
											// on to the next row.
											if(	(m_existenciaCtrl >= evalQuantidade.getValor() )&&
												(chkLancaRapido.isChecked() == true)){
												cursor.close();
												db.close();
												
												// gravar linha
												ContentValues cv = new ContentValues();
												cv.put("id", m_obra.ID);
												cv.put("obra", m_obra.Codigo);
												cv.put("Armazem", tagArmazem.Codigo);
												cv.put("Localizacao", i.Localizacao);
												cv.put("TipoLancamento", eselTipo.GetChave());
												cv.put("Produto",i.Produto);
												cv.put("Lote", i.Lote);
												cv.put("Estacao", i.Estacao);
												cv.put("Sexo", i.Sexo);
												cv.put("Referencia", i.Referencia);
												cv.put("Modelo", i.Modelo);
												cv.put("Cor", i.Cor);
												cv.put("Tamanho", i.Tamanho);
												cv.put("Comprimento", i.Comprimento);
												cv.put("Fornecedor", i.Fornecedor);
												cv.put("Quantidade",evalQuantidade.getValor());
												CodDesc cd = (CodDesc)butFaseObra.getTag();
												if(cd == null)
													cd = new CodDesc();
												cv.put("Fase", cd.Codigo);
												cd = (CodDesc)butAutoObra.getTag();
												if(cd == null)
													cd = new CodDesc();
												cv.put("Auto", cd.Codigo);
												cd = (CodDesc)butSeccaoObra.getTag();
												if(cd == null)
													cd = new CodDesc();
												cv.put("Seccao", cd.Codigo);
												cv.put("Data", edatData.getDataAMD());
												cv.put("Observacoes", txtObservacoesLinha.getText().toString());
												cv.put("Extra",eselExtra.GetChave());
												cv.put("SyncStatus", "");
												cv.put("Utilizador", m_utilizador.Utilizador);
												cv.put("Vendedor", m_vendedor);
												
												InsertUpdateMovObra(cv);

												return;
											}
										}
									}
								cursor.close();
								}
						}
						
						db.close();
						
						db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
						db.open();
						// Products with Medic = 1 are treated as absent; ifnull counts a NULL
						// Medic as 0, so such products pass.
						cursor = db.Database().rawQuery("Select * from Produtos Where Codigo=? and ifnull(Medic,0)<>1 " ,new String[] { codProduto });
						if(cursor != null){
							if(cursor.moveToFirst()){
								m_produto = new Produto();
								
								m_produto.Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
								m_produto.Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
								// The Referencia and Lote columns are read as integers into the
								// Referencias and Lotes fields of the product.
								m_produto.Referencias = cursor.getInt(cursor.getColumnIndex("Referencia"));
								m_produto.Lotes = cursor.getInt(cursor.getColumnIndex("Lote"));
								m_produto.SAFT_SerialNumber = cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber"));
								
								String Um = cursor.getString(cursor.getColumnIndex("UnidadeVenda"));
								
								// The label shows the description plus the sale unit in brackets
								// when UnidadeVenda is not blank, e.g. "Cimento [KG]"; yellow
								// marks a validated product.
								StringBuilder sb =  new StringBuilder();
								sb.append(m_produto.Descricao);
								if(Um.trim().length()>0)
									sb.append(" ["+Um+"]");
								lblDescProduto.setText(sb.toString());
								lblDescProduto.setTextColor(Color.YELLOW);
								
								// The literal "NoLanca" in SAFT_SerialNumber reveals the
								// serial-number input and moves focus to it; Gravar0 saves its
								// text.
								if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
									lo_SerialNumber.setVisibility(View.VISIBLE);
									txtSerialNumber.requestFocus();
								}else {
									lo_SerialNumber.setVisibility(View.GONE);
								}
								
								
								// When MainMod.UsaQuantCodBarras is 1 and the product has
								// CodBarras_ActivaQuant = 1, the quantity is preset from
								// CodBarras_Quant.
								if (MainMod.UsaQuantCodBarras == 1) 
									if (cursor.getInt(cursor.getColumnIndex("CodBarras_ActivaQuant")) == 1) 
										evalQuantidade.setValor(cursor.getDouble(cursor.getColumnIndex("CodBarras_Quant")));
								
								
								// i carries the product, the warehouse and, for prefixed barcodes,
								// the lot and variant values; LoadReferenciasLotes turns each
								// non-empty one into a filter.
								LoadReferenciasLotes lotesreferencias = new LoadReferenciasLotes();
								lotesreferencias.execute(i);
								MainMod.FechaTeclado(m_ctx, txtProduto);
							}else{
								// Clearing m_produto makes butGravar refuse to save until a
								// product is validated again.
								m_produto = null;
								lblDescProduto.setText("");
								Alert alert = new Alert(m_ctx);
								Play_Fail(m_ctx);
								txtProduto.setText("");
								lo_SerialNumber.setVisibility(View.GONE);
								txtSerialNumber.setText("");
								alert.ShowInfoAlert("Atenção!", "Produto Inexistente !"+"\n"+"("+codProduto+")", "OK").show();
								txtProduto.requestFocus();
							}
						}
						
						db.close();
					}
				});
				prepProduto.Prepara();
			}
		});
		
		
		butGravar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order: warehouse, section (when it is mandatory), product
				// text, validated product, non-negative quantity, a selected row, positive
				// quantity, stock limit. The first failure alerts and stops.
				final CodDesc tagArmazem = (CodDesc)butArmazem.getTag();
				if(tagArmazem == null){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK").show();
					
					if(chkLancaRapido.isChecked()){
						txtProduto.setText("");
					}
					txtProduto.requestFocus();
					return;
				}
				
				final CodDesc tagSeccao= (CodDesc)butSeccaoObra.getTag();
				if((MainMod.Config_SeccaoObrigatorio == 1)&&(tagSeccao == null)){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher a secção !", "OK").show();
					return;
				}
				
								
				if(txtProduto.getText().toString().trim().length()==0){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o produto !", "OK").show();

					if(chkLancaRapido.isChecked()){
						txtProduto.setText("");
					}
					txtProduto.requestFocus();
					return;
				}

				if(m_produto == null){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Ainda não validou o produto !", "OK").show();
					if(chkLancaRapido.isChecked()){
						txtProduto.setText("");
					}
					txtProduto.requestFocus();
					return;
				}
				
				if(evalQuantidade.getValor()<0){
					Alert alert = new Alert(m_ctx);
					Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Não pode lançar quantidades negativas !", "OK");
					if(chkLancaRapido.isChecked()){
						txtProduto.setText("");
					}
					return;
				}
				
					
				// Takes the first row marked Selecionado = 1; at most one is marked because each
				// selection path clears all rows first.
				Inventario l = null;
				if(m_referenciaslotes != null){
					for(Inventario row : m_referenciaslotes){
						if(row.Selecionado == 1){
							l = row;
							break;
						}
					}
				}
				
				if((l == null) && (item_umso == null)){
					Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", "Tem que selecionar o Localização/Lote/Referência!", "Ok").show();
					return;
				}
				
				// Quando não selecciona nem lote
				if(l == null){
					// Keeps the product, description and location of item_umso and blanks every
					// variant field, so the saved line carries no lot, season or size.
					l = new Inventario();
					l.Produto = item_umso.Produto;
					l.ProdutoDescricao = item_umso.ProdutoDescricao;
					l.Localizacao = item_umso.Localizacao;
					l.Lote= "";
					l.Estacao= "";
					l.Sexo= "";
					l.Referencia= "";
					l.Modelo= "";
					l.Cor= "";
					l.Tamanho= "";
					l.Comprimento="";
					l.Fornecedor= "";
				}
				
				// Zero is rejected here; negative values were already stopped above, but without a
				// way back to the product field.
				if(evalQuantidade.getValor()<=0){
					Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok").show();
					return;
				}
				
				if((l.CtrlExistencia == 1)&&(eselTipo.GetChave().equals("S")==true)){
					// For outputs from rows that control stock, the limit is Existencia in mode
					// "N", and Existencia plus the edited record's quantity otherwise, because
					// that quantity is already out. Example: stock 4 with record 3 allows up to 7.
					if(evalQuantidade.getValor() >(m_modo.equals("N")?l.Existencia:(l.Existencia + m_regMovObra.Quantidade))){
						Play_Fail(m_ctx);
						Alert alert = new Alert(m_ctx);
						alert.ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente ("+
								"ex:"+l.Existencia+")"
							+" !", "Ok").show();
						return;
					}
				}
				
				
				
				// Outputs are first checked by the server in AUTIL_Obras_OL_ValidaProdutoProducao,
				// which calls Gravar0 when they pass; returns are saved straight away.
				if(eselTipo.GetChave().equals("S")==true){
					AUTIL_Obras_OL_ValidaProdutoProducao mtask = new AUTIL_Obras_OL_ValidaProdutoProducao(tagArmazem, l);
					mtask.execute();
				}else
					Gravar0(tagArmazem, l);
			}
		});
		
		
		butPesquisaProduto = (ImageButton)findViewById(R.id.frmRecolha_obras_mov_ins_butPesqProd);
		butPesquisaProduto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// The picked record comes back in onActivityResult under FRMPESQUISA_OL and
				// triggers a new lookup.
				intent = frmPesquisa_OL.GetBaseIntent(m_ctx,"Produtos");
				startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
			}
		});
		
		
		butMais = (ImageButton)findViewById(R.id.frmRecolha_obras_mov_ins_butMais);
		butMais.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				double valor = evalQuantidade.getValor();
				valor++;
				evalQuantidade.setValor(valor);
			}
		});
		butMenos = (ImageButton)findViewById(R.id.frmRecolha_obras_mov_ins_butMenos);
		
		butMenos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				double valor = evalQuantidade.getValor();
				// The quantity never drops below zero with this button; at zero the value is just
				// written back unchanged.
				if(valor>0){
					valor--;
					evalQuantidade.setValor(valor);
				}else
					evalQuantidade.setValor(evalQuantidade.getValor());
			}
		});
		
		
		evalQuantidade = (Valor)findViewById(R.id.frmRecolha_obras_mov_ins_evalQuantidade);
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			@Override
			public void onValorAlert(double p_quant_valor) {
			}
		});
		
		
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        	// The editor action (Enter or the IME "done" key) runs the lookup; returning
		        	// false lets the default action handling go on.
		        	txtProduto.setText(v.getText());
	            	butVerProduto.performClick();
	            	txtProduto.requestFocus();
		            return false;
		        }
		    });
		
		txtProduto.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// A long press on an empty field opens the scanner; the barcode returns in
				// onActivityResult under FRMSCANNER.
				if(txtProduto.getText().toString().trim().length()==0){
					Intent intent = frmScanner.GetBaseIntent(m_ctx, "Scan");
		            startActivityForResult(intent, MainMod.FRMSCANNER);
				}
				return false;
			}
		});

		chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
			@Override
			public void onClicou() {
				// Only insert mode reacts. The choice is saved as 1/0 under "chkLancaRapido", the
				// product and rows are cleared, and Save is disabled in quick mode because saving
				// happens on lookup or on a row click.
				if(m_modo.equals("N")){
					Funcoes.SaveSetting_Int(m_ctx,"chkLancaRapido",(chkLancaRapido.isChecked()==true?1:0));
					txtProduto.setText("");
					
					if(m_referenciaslotes != null)
						m_referenciaslotes.clear();
					
					if(m_adapter != null)
						m_adapter.notifyDataSetChanged();
									
					if(chkLancaRapido.isChecked()){
						butGravar.setEnabled(false);
					}else{
						butGravar.setEnabled(true);
					}
					txtProduto.requestFocus();
				}
			}
		});
		
		
		// The init database download starts here, before super.onCreate, and every lookup depends
		// on its data.
		AUTIL_Obras_Mov_Ins_OL utiltask = new AUTIL_Obras_Mov_Ins_OL();
		utiltask.execute();
		super.onCreate(savedInstanceState);
	}
	 

	
	/**
	 * Final save for butGravar and for a passed server validation. VerProdutonoOrcamento returning
	 * false abandons the save; otherwise a full row is built, including SAFT_SerialNumber, and
	 * handed to InsertUpdateMovObra.
	 */
	private void Gravar0(CodDesc tagArmazem,Inventario p_refLotes){
		if(m_obra.VerProdutonoOrcamento(m_ctx, p_refLotes.Produto, evalQuantidade.getValor(), eselTipo.GetChave())==false){
			return;
		}
		
		// gravar linha
		ContentValues cv = new ContentValues();
		cv.put("id", m_obra.ID);
		cv.put("obra", m_obra.Codigo);
		cv.put("Armazem", tagArmazem.Codigo);
		cv.put("Localizacao", p_refLotes.Localizacao);
		cv.put("TipoLancamento", eselTipo.GetChave());
		cv.put("Produto",p_refLotes.Produto);
		cv.put("Lote", p_refLotes.Lote);
		cv.put("Estacao", p_refLotes.Estacao);
		cv.put("Sexo", p_refLotes.Sexo);
		cv.put("Referencia", p_refLotes.Referencia);
		cv.put("Modelo", p_refLotes.Modelo);
		cv.put("Cor", p_refLotes.Cor);
		cv.put("Tamanho", p_refLotes.Tamanho);
		cv.put("Comprimento", p_refLotes.Comprimento);
		cv.put("Fornecedor", p_refLotes.Fornecedor);
		cv.put("Quantidade",evalQuantidade.getValor());
		cv.put("Data", edatData.getDataAMD());
		// Phase, auto and section fall back to an empty code when not chosen; InsertUpdateMovObra
		// then turns an empty phase and auto into "0000", while the section stays empty.
		CodDesc cd = (CodDesc)butFaseObra.getTag();
		if(cd == null)
			cd = new CodDesc();
		cv.put("Fase", cd.Codigo);
		cd = (CodDesc)butAutoObra.getTag();
		if(cd == null)
			cd = new CodDesc();
		cv.put("Auto", cd.Codigo);
		cd = (CodDesc)butSeccaoObra.getTag();
		if(cd == null)
			cd = new CodDesc();
		cv.put("Seccao", cd.Codigo);
		cv.put("Observacoes", txtObservacoesLinha.getText().toString());
		cv.put("SyncStatus", "");
		cv.put("Utilizador", m_utilizador.Utilizador);
		cv.put("Vendedor", m_vendedor);
		cv.put("SAFT_SerialNumber", txtSerialNumber.getText().toString());
		cv.put("Extra",eselExtra.GetChave());
		
		InsertUpdateMovObra(cv);
	}
	
	
	private void InsertUpdateMovObra(ContentValues cv){
		// Works on a copy, so the dialog listeners below can add keys without touching the
		// caller's row. The flags are reset so that no earlier product's values carry over.
		final ContentValues cv1 = new ContentValues();
		cv1.putAll(cv);
		
		poutuni  =0;
		pdiversos =0;
		prequisitados =0;
		
		// Every caller puts "Fase" and "Auto", so getAsString returns a string; blank values
		// become "0000".
		if(cv1.getAsString("Fase").trim().length()==0){
			cv1.remove("Fase");
			cv1.put("Fase", "0000");
		}
		
		if(cv1.getAsString("Auto").trim().length()==0){
			cv1.remove("Auto");
			cv1.put("Auto", "0000");
		}
		
		String codigo = cv1.getAsString("Produto");
		cv1.getAsString("Armazem");
		String m_outunicod="";
		
		DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
		db.open();
		// The product uses other units when some ProdutosInventario row has OutUnidades = 1; that
		// row's OutUniCod becomes the default choice in the dialog.
		Cursor c = db.Database().rawQuery("Select OutUnidades, OutUniCod from ProdutosInventario Where Codigo=? and OutUnidades=1", new String[] { codigo });
		if (c != null) {
			if (c.moveToFirst()) {
				m_outunicod = c.getString(c.getColumnIndex("OutUniCod"));
				poutuni = c.getInt(c.getColumnIndex("OutUnidades"));
			}
			c.close();
		}
		db.close();
		

		// A product counts as "diversos" or "requisitado" only when its code equals one of the two
		// configured codes for each kind.
		if(codigo.equals(MainMod.Config_ProdutoDiversos1)||codigo.equals(MainMod.Config_ProdutoDiversos2)){pdiversos=1;} else {pdiversos=0;}
		if(codigo.equals(MainMod.Config_ProdutoRequisitado1)||codigo.equals(MainMod.Config_ProdutoRequisitado2)){prequisitados=1;} else {prequisitados=0;}
		
		// Any flag opens a dialog: the price panel (sale, cost and purchase price) only for
		// diversos/requisitados, and the other-units panel only when poutuni is 1. Otherwise the
		// row goes straight on.
		if((pdiversos ==1)||(poutuni==1)||(prequisitados==1)){
			final Dialog d = new Dialog(m_ctx);
			d.setContentView(R.layout.frmrecolha_movobras_ins_outuni_pmcdiv_tab);
			
			final Esel eseloutuni = (Esel)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_eselOutUni);			
			final Valor vquant	= (Valor)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalQuantidade);
			vquant.setAlertValue(false);
			vquant.setNumDec(MainMod.Config_CasaDecQuant);
			vquant.setValor(0);
			
			final Valor pvenda	= (Valor)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalPVenda);
			pvenda.setNumDec(MainMod.Config_CasaDecPreco);
			pvenda.setValor(0);
					
			final Valor pcusto	= (Valor)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalPCusto);
			pcusto.setNumDec(MainMod.Config_CasaDecPreco);
			pcusto.setValor(0);
			
			final Valor pcompra	= (Valor)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_evalPCompra);
			pcompra.setNumDec(MainMod.Config_CasaDecPreco);
			pcusto.setValor(0);
			
			LinearLayout lo1 = (LinearLayout)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_layPMC);
			if((pdiversos+prequisitados)==0)
				lo1.setVisibility(View.GONE);
		
			final LinearLayout lo_ou = (LinearLayout)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_layOutUni);
			if(poutuni==0)
				lo_ou.setVisibility(View.GONE);
			
			LinearLayout lo = (LinearLayout)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_layOutMain);
			// The main layout stays disabled until LoadEselOutUni has filled the units selector,
			// which re-enables it.
			lo.setEnabled(false);
		
			LoadEselOutUni lous=new LoadEselOutUni(lo,eseloutuni,m_outunicod);
			lous.execute();
			
			eseloutuni.requestFocus();
			
			ImageButton butcontinuar = (ImageButton)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_butContinuar);
			butcontinuar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					double quant = vquant.getValor();
					String m_outunicod = eseloutuni.GetChave();
					double m_pcusto = pcusto.getValor();
					double m_pcompra = pcompra.getValor();
					double m_pvenda = pvenda.getValor();
					
					// With other units, both a unit code and a quantity above zero are required;
					// the dialog stays open until they are given or cancelled.
					if(poutuni==1){
						if(m_outunicod.trim().length()==0){
							Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("ATENÇÃO","Tem que preencher as outras unidades!", "OK").show();
							return;
						}
						
						
						if(quant<=0){
							Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("ATENÇÃO","A quantidade não pode ser igual ou inferior a Zero!", "OK").show();
							return;
						}
					}
					
					// Adds the unit, the prices and the flags, and ActualizaCustosDiversos = 1
					// asks for the entered prices to be applied.
					cv1.put("OutUniCod", m_outunicod);
					cv1.put("OutUniQuant", quant);
					cv1.put("UPCusto", m_pcusto);
					cv1.put("UPCompra", m_pcompra);
					cv1.put("PVendaDiv",m_pvenda);
					cv1.put("ActualizaCustosDiversos", 1);
					cv1.put("PDiversos", pdiversos);
					cv1.put("PRequisitado", prequisitados);
					cv1.put("POutUni", poutuni);
					InsertUpdateMovObra1(cv1);
					
					d.dismiss();
				}
			});
			
			ImageButton butcancelar = (ImageButton)d.findViewById(R.id.frmRecolha_movobras_ins_outuni_pmcdiv_butCancelar);
			butcancelar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					// When the other-units panel is shown, cancelling drops the movement;
					// otherwise the row is still saved, with ActualizaCustosDiversos = 0 and no
					// price fields.
					if(lo_ou.getVisibility()==View.VISIBLE)
						return;
					
					cv1.put("ActualizaCustosDiversos", 0);
					InsertUpdateMovObra1(cv1);
				}
			});
			
			d.show();

		}else{
			InsertUpdateMovObra1(cv1);
		}
	}

	 /**
	  * In insert mode the row is first stored locally in MovObras with a new braced upper-case
	  * UUID as recid, Enviado 0 and RegistoLocal 1. Produto is taken from m_produto, so m_produto
	  * must be set.
	  */
	 private void InsertUpdateMovObra1(ContentValues cv1){   
		 DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
		 db.open();
		 if (m_modo.equals("N")) {
			cv1.put("recid", "{" +UUID.randomUUID().toString().toUpperCase() + "}");
			cv1.put("Enviado", 0);
			cv1.put("RegistoLocal", 1);
			cv1.put("Produto",m_produto.Codigo);
			 
			db.Insert("MovObras", cv1);
		}

		db.close();
		
		// The same ContentValues, with the insert-mode keys added, goes to the upload task, so the
		// server receives the recid created here.
		AUTIL_RecolhaObras_Mov_Ins_OL_Grava gravarregisto = new AUTIL_RecolhaObras_Mov_Ins_OL_Grava(cv1);
	    gravarregisto.execute();
	}
	
	
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			try {
	            // A scan result fills the field and runs the lookup; a missing extra or other
	            // failure is only logged under "Scan".
	            if (resultCode == RESULT_OK) {
	                if (requestCode == MainMod.FRMSCANNER) {
	                    Bundle bundle = data.getExtras();
	                    String scanResult = bundle.getString("barcode");
	                    txtProduto.setText(scanResult);
	                    txtProduto.requestFocus();
                    	butVerProduto.performClick();
	                }
	            }
	        } catch (Exception e) {
	            Log.e("Scan", e.getMessage(), e);
	        }
			
			  // A picked product replaces any loaded rows and triggers the lookup, returning
			  // without calling the base class; other request codes fall through to super.
			  if (requestCode == MainMod.FRMPESQUISA_OL) {
		            if (resultCode == RESULT_OK) {
		                if (data != null) {
		                    Bundle bundle = data.getExtras();
		                    
		                    if (bundle != null) {
		                    	
		                    	if(m_adapter != null){
		                    		if(m_referenciaslotes != null)
		                    			m_referenciaslotes.clear();
		                    		m_adapter.notifyDataSetChanged();
		                    	}
		                    	
		                    	RegistoTabela_OL reg = (RegistoTabela_OL) bundle.getSerializable("RegistoSel");
		                    	txtProduto.setText(reg.Codigo);
		                    	butVerProduto.performClick();
		                    	return;
		                    }
		                }
		            }
		        }
			super.onActivityResult(requestCode, resultCode, data);
		}
	
	/**
	 * Net quantity of a product issued to this work in the company database: the outputs ("S")
	 * minus the returns ("D") for the work id. Example: outputs of 10 and 4 with a return of 3
	 * give 11.
	 */
	private double SaldoProdutoObra(String p_produto){
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		String args[] = { m_obra.ID, p_produto };
		double saldo = 0;
		
		Cursor c = db.Database().rawQuery("Select sum(Quantidade) as soma from MovObras Where TipoLancamento='S' and id=? and Produto=?", args);
		if(c != null){
			if(c.moveToFirst())
				saldo = c.getDouble(c.getColumnIndex("soma"));
			c.close();
		}
		
		c = db.Database().rawQuery("Select sum(Quantidade) as soma from MovObras Where TipoLancamento='D' and id=? and Produto=?", args);
		if(c != null){
			if(c.moveToFirst())
				saldo -= c.getDouble(c.getColumnIndex("soma"));
			c.close();
		}
		db.close();
		return saldo;
	}

	/**
	 * Loads the stock rows (location, lot, variants, existence) of a product in one warehouse and
	 * then decides whether to show them, to save the only or first row at once, or to report an
	 * error.
	 */
	private class LoadReferenciasLotes extends AsyncTask<Inventario, Void, Void>{
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins_OL.this);
		@Override
		protected void onPreExecute() {
			// Quick launch is turned off for returns before loading, as the type selector also
			// does.
			if(eselTipo.GetChave().equals("D")==true){
				chkLancaRapido.setChecked(false, false);
			}
			dialog.setMessage("Carregando Lotes e Referências");
		    dialog.show();
		    super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Inventario... args) {
			Inventario pa = args[0];
			
			DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
			db.open();		
				
			StringBuilder sb = new StringBuilder();
			
			// TabLotes is joined only to order by fabrication and validity dates; a row without a
			// matching lot still appears thanks to the outer join.
			sb.append("Select ProdutosInventario.TipoProduto,ProdutosInventario.Armazem, ProdutosInventario.Codigo, ProdutosInventario.Descricao, ProdutosInventario.Estacao,ProdutosInventario.Sexo,ProdutosInventario.Modelo,ProdutosInventario.Comprimento,ProdutosInventario.Tamanho,ProdutosInventario.Cor,ProdutosInventario.Referencia,ProdutosInventario.Fornecedor,ProdutosInventario.Lote,ProdutosInventario.Localizacao,ProdutosInventario.Existencia, ProdutosInventario.CtrlExist from ProdutosInventario ");
			sb.append(" left outer join TabLotes on TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=ProdutosInventario.Codigo ");

			sb.append(" Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=?  ");
			
			ArrayList<String> al = new ArrayList<String>();
			
			Produto pp  =new Produto();
			pp.LoadProduto(m_ctx, pa.Produto);
			
			al.add(pa.Produto);
			al.add(pa.Armazem);
			
			// Each non-empty field of the probe row adds one equality filter and one bound value,
			// in the same order, so placeholders and arguments stay aligned.
			if(pa.Lote != null && pa.Lote.length()>0){
				sb.append("and ProdutosInventario.Lote=?");
				al.add(pa.Lote);
			}
			
			if(pa.Estacao != null && pa.Estacao.length()>0){
				sb.append("and ProdutosInventario.Estacao=?");
				al.add(pa.Estacao);
 			}
			
			if(pa.Sexo != null && pa.Sexo.length()>0){
				sb.append("and ProdutosInventario.Sexo=?");
				al.add(pa.Sexo);
			}
			
			if(pa.Referencia != null && pa.Referencia.length()>0){
				sb.append("and ProdutosInventario.Referencia=?");
				al.add(pa.Referencia);
			}
			
			if(pa.Modelo != null && pa.Modelo.length()>0){
				sb.append("and ProdutosInventario.Modelo=?");
				al.add(pa.Modelo);
			}
			
			if(pa.Cor != null && pa.Cor.length()>0){
				sb.append("and ProdutosInventario.Cor=?");
				al.add(pa.Cor);
			}
			
			if(pa.Tamanho != null && pa.Tamanho.length()>0){
				sb.append("and ProdutosInventario.Tamanho=?");
				al.add(pa.Tamanho);	
			}

			if(pa.Comprimento != null && pa.Comprimento.length()>0){
				sb.append("and ProdutosInventario.Comprimento=?");
				al.add(pa.Comprimento);	
			}
			
			if(pa.Fornecedor != null && pa.Fornecedor.length()>0){
				sb.append("and ProdutosInventario.Fornecedor=?");
				al.add(pa.Fornecedor);	
			}
			
			// Copies the collected values into a String[] for rawQuery, keeping the order of the
			// placeholders.
			String bind_args[] = Arrays.copyOf(al.toArray(), al.toArray().length,String[].class);

         // FormulaLote 1 puts the oldest fabrication or validity date first, 2 the newest first, 3
         // orders by lot code, and any other value orders by stock descending, then location and
         // the variant columns. With 1 or 2 and a date mode other than 1/2, no order is added.
         if (pp.FormulaLote == 1) {
               if (pp.ControlaDataValidade_Fabrico == 1) 
            	   sb.append(" Order By TabLotes.DataFabrico,ProdutosInventario.Lote ");
           
               if (pp.ControlaDataValidade_Fabrico == 2) 
            		sb.append(" Order By TabLotes.DataValidade,ProdutosInventario.Lote ");
               
   			} else if (pp.FormulaLote == 2) {
   				
   				if (pp.ControlaDataValidade_Fabrico == 1) 
   	                sb.append(" Order By TabLotes.DataFabrico desc,ProdutosInventario.Lote asc");
                
                if (pp.ControlaDataValidade_Fabrico == 2) 
                	sb.append(" Order By TabLotes.DataValidade desc,ProdutosInventario.Lote asc");

   			} else if (pp.FormulaLote == 3) {
   				
   				sb.append(" Order By ProdutosInventario.Lote ");

   			}else
				sb.append("order by ProdutosInventario.Existencia desc, ProdutosInventario.Localizacao,ProdutosInventario.Lote,ProdutosInventario.Estacao,ProdutosInventario.Sexo,ProdutosInventario.Referencia,ProdutosInventario.Modelo,ProdutosInventario.Cor,ProdutosInventario.Tamanho,ProdutosInventario.Comprimento,ProdutosInventario.Fornecedor");
		
			// The shared list is replaced on this background thread; the adapter is only rebuilt
			// with it in onPostExecute.
			m_referenciaslotes = new ArrayList<Inventario>();
			String sql = sb.toString();
			Cursor cursor = db.Database().rawQuery(sql,bind_args);
			if(cursor != null){
				if(cursor.getCount()>0)
					while(cursor.moveToNext())
				{
					Inventario pi = new Inventario();
					pi.Produto = cursor.getString(cursor.getColumnIndex("Codigo"));
					pi.ProdutoDescricao = cursor.getString(cursor.getColumnIndex("Descricao"));
					pi.Armazem = cursor.getString(cursor.getColumnIndex("Armazem"));
					pi.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
					pi.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
					pi.Fornecedor = cursor.getString(cursor.getColumnIndex("Fornecedor"));
					pi.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
					pi.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
					pi.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
					pi.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
					pi.Sexo= cursor.getString(cursor.getColumnIndex("Sexo"));
					pi.Tamanho =cursor.getString(cursor.getColumnIndex("Tamanho"));
					pi.Comprimento =cursor.getString(cursor.getColumnIndex("Comprimento"));
					pi.CtrlExistencia = cursor.getInt(cursor.getColumnIndex("CtrlExist"));
					pi.FormulaLote = pp.FormulaLote;
					
					double m_existenciaCtrl = 0;
					
					m_existenciaCtrl = cursor.getDouble(cursor.getColumnIndex("Existencia"));
					if (m_existenciaCtrl > 0)
						m_existenciaCtrl -= 0;
					pi.Existencia = m_existenciaCtrl ;
					
					// In edit mode the row that matches every key field of the record being edited
					// starts selected.
					if((m_modo.equals("A"))&&(pi.Produto.equals(m_regMovObra.Produto)==true)
							&&(pi.Armazem.equals(m_regMovObra.Armazem)==true)
							&&(pi.Cor.equals(m_regMovObra.Cor)==true)
							&&(pi.Estacao.equals(m_regMovObra.Estacao)==true)
							&&(pi.Fornecedor.equals(m_regMovObra.Fornecedor)==true)
							&&(pi.Localizacao.equals(m_regMovObra.Localizacao)==true)
							&&(pi.Lote.equals(m_regMovObra.Lote)==true)
							&&(pi.Modelo.equals(m_regMovObra.Modelo)==true)
							&&(pi.Referencia.equals(m_regMovObra.Referencia)==true)
							&&(pi.Sexo.equals(m_regMovObra.Sexo)==true)
							&&(pi.Tamanho.equals(m_regMovObra.Tamanho)==true)
							&&(pi.Comprimento.equals(m_regMovObra.Comprimento)==true)){
						pi.Selecionado = 1;
					}


					// For outputs, lot rows with no positive stock are dropped; returns keep every
					// row, and rows without a lot are always kept.
					if(pi.Lote.trim().length()>0){
						
							if(eselTipo.GetChave().equals("S")){
								if(pi.Existencia>0)
									m_referenciaslotes.add(pi);
							}else{
								m_referenciaslotes.add(pi);
							}
						
					}else{
						m_referenciaslotes.add(pi);	
					}
				}
				cursor.close();
			}
			db.close();
			
			
			// When nothing matched and the product does not control stock in this warehouse, one
			// placeholder row with zero stock is added, so the product can still be moved.
			if((m_referenciaslotes.size()==0)&&(pp.CtrlExistencia(pa.Armazem)==false)	){
				Inventario i = new Inventario();
				i.Produto = pa.Produto;
				i.ProdutoDescricao = pa.ProdutoDescricao;
				i.Armazem = pa.Armazem;
				
				i.Existencia = 0;
				
				m_referenciaslotes.add(i);	
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			
			// No rows means the product cannot be moved from this warehouse; dismissing the alert
			// clears the product field and label.
			if(m_referenciaslotes.size()==0){
				dialog.dismiss();
				Play_Fail(m_ctx);
				
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("Atenção", "Produto não existe no armazém selecionado!", "Ok");
				alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {

					@Override
					public void RetAlertWithTag(Context ctx, int iRes, String title, String msg, String button,
							Object tag) {
						txtProduto.setText("");
						lblDescProduto.setText("");
						txtProduto.requestFocus();
					}
				});
	            return;
			}
			
			
			Inventario rf = m_referenciaslotes.get(0);
			
			
			// Selecionar a unica combinaçao quando estiver a lançar
			if(m_modo.equals("N"))
				rf.Selecionado = 1;
			
			boolean lancar = false;
			boolean erro = false;
			
			// Auto-launch is tried only in insert mode, when there is a single row or the first
			// row is lot-tracked with FormulaLote other than 3, so the ordered first lot is used.
			if(((m_referenciaslotes.size()==1)||((rf.FormulaLote!=3)&&(rf.Lote.trim().length()>0)))&&(m_modo.equals("N"))){
				
				boolean quantok = true;
				
				// A zero or negative quantity marks an error, and both alerts below are shown for
				// it.
				if(evalQuantidade.getValor()<=0){
					erro = true;
					quantok = false;
					Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "A Quantidade não pode ser Zero!!", "Ok").show();
				}
				
				if(evalQuantidade.getValor()<=0){
					erro = true;
					quantok = false;
					Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade Inválida !","Ok").show();
					}
				
					// Only outputs of stock-controlled rows are limited; inside this branch the
					// mode is "N", so the limit is rf.Existencia. Example: stock 2 and quantity 3
					// give the alert and erro.
					if (rf.CtrlExistencia == 1) {
						if (eselTipo.GetChave().equals("S")==false) {
							erro = false;
						} else {
							double Quantidade=0;
							Quantidade = evalQuantidade.getValor();
							double regqt = 0;
							if (m_modo.equals("N")) 
								regqt = rf.Existencia;
							else 
								regqt = rf.Existencia + m_regMovObra.Quantidade;
							
							if (Quantidade > regqt) {
								Play_Fail(m_ctx);
								android.app.AlertDialog mtet = new Alert(m_ctx).ShowInfoAlert("Atenção",
								"Não pode lançar mais do que o stock existente ("+
								"ex:"+rf.Existencia+")"
										+" !", "Ok");
								mtet.show();
								erro = true;
							}else{
								lancar = quantok;
							}
						}
					}else{
						lancar = quantok;
					}
			}
			
			// Outcomes: no launch and no error shows the list; an error clears the product and
			// m_produto; a launch in quick mode saves rf at once; a launch without quick mode
			// shows the list and keeps rf in item_umso.
			if(lancar == false){
				if(erro == false){
					m_adapter = new LotesReferenciasAdapter(m_ctx,m_referenciaslotes);
					m_lvwReferencias.setAdapter(m_adapter);
					
					if(bigscr==false)
						MainMod.setListViewHeightBasedOnChildren(m_lvwReferencias);
				}else{
					txtProduto.setText("");
					m_produto = null;
				}
			}else if(chkLancaRapido.isChecked()==true){
				// Autoselecionar qd só tem 1
				CodDesc tagArmazem = (CodDesc)butArmazem.getTag();
				ContentValues cv = new ContentValues();
				cv.put("id", m_obra.ID);
				cv.put("obra", m_obra.Codigo);
				cv.put("Armazem", tagArmazem.Codigo);
				cv.put("TipoLancamento", eselTipo.GetChave());
				cv.put("Produto",rf.Produto);
				cv.put("Localizacao", rf.Localizacao);
				cv.put("Lote", rf.Lote);
				cv.put("Estacao", rf.Estacao);
				cv.put("Sexo", rf.Sexo);
				cv.put("Referencia", rf.Referencia);
				cv.put("Modelo", rf.Modelo);
				cv.put("Cor", rf.Cor);
				cv.put("Tamanho", rf.Tamanho);
				cv.put("Comprimento", rf.Comprimento);
				cv.put("Fornecedor", rf.Fornecedor);
				
				cv.put("Data", edatData.getDataAMD());
				cv.put("Quantidade",evalQuantidade.getValor());
				CodDesc cd = (CodDesc)butFaseObra.getTag();
				if(cd == null)
					cd = new CodDesc();
				cv.put("Fase", cd.Codigo);
				cd = (CodDesc)butAutoObra.getTag();
				if(cd == null)
					cd = new CodDesc();
				cv.put("Auto", cd.Codigo);
				cd = (CodDesc)butSeccaoObra.getTag();
				if(cd == null)
					cd = new CodDesc();
				cv.put("Seccao", cd.Codigo);
				cv.put("Observacoes", txtObservacoesLinha.getText().toString());
				cv.put("SyncStatus", "");
				cv.put("Utilizador", m_utilizador.Utilizador);
				cv.put("Vendedor", m_vendedor);
				cv.put("Extra",eselExtra.GetChave());
				
                InsertUpdateMovObra(cv);
			}else{
				m_adapter = new LotesReferenciasAdapter(m_ctx,m_referenciaslotes);
				m_lvwReferencias.setAdapter(m_adapter);
				if(bigscr ==false)
					MainMod.setListViewHeightBasedOnChildren(m_lvwReferencias);
				
				item_umso = new Inventario();
				// item_umso ends up as the same object as the first list row, not a copy.
				item_umso = rf;
			}
			
			
			
			// The progress dialog closes here on every path except the empty-list one, which
			// closes it earlier.
			dialog.dismiss();
		}
		
	}
	  /**
	   * Binds each stock row to a radio button and its text fields; selection lives in
	   * Inventario.Selecionado, not in the radio state.
	   */
	  public class LotesReferenciasAdapter extends BaseAdapter {

	        private ArrayList<Inventario> elements;
	        private Context c;

	        public LotesReferenciasAdapter(Context c, ArrayList<Inventario> elements) {
	            this.elements = elements;
	            this.c = c;
	        }
	        
	        public int getCount() {
	            return elements.size();
	        }

	        public Object getItem(int position) {
	            return elements.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	        public void Remove(int position){
	        	notifyDataSetChanged();
	        }
	        
	        public View getView(int position, View convertView, ViewGroup parent) {

	            final Inventario row = elements.get(position);
	            // Views are recycled, so the tag, the checked state and the click listener are set
	            // again on every bind.
	            if (convertView == null) {

	                LayoutInflater inflater = (LayoutInflater) c.getSystemService(
	                        Context.LAYOUT_INFLATER_SERVICE);
	                		if(bigscr==true)
	                			convertView = inflater.inflate(R.layout.frmrecolha_obras_mov_ins_row_tab, null);
		            			else
	                			convertView = inflater.inflate(R.layout.frmrecolha_obras_mov_ins_row, null);
	            }
	            

	            	RadioButton cbSelect = (RadioButton) convertView.findViewById(R.id.frmrecolha_obras_mov_row_radioSelect);
	            	cbSelect.setTag(row);
	            	
	            	if(row.Selecionado == 1)
	            		cbSelect.setChecked(true);
	            	else
	            		cbSelect.setChecked(false);
	            	
	            	TextView tvLocalizacao = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Localizacao);
	            	TextView tvLote = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Lote);
	            	TextView tvEstacao = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Estacao);
	            	TextView tvSexo = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Sexo);
            		TextView tvReferencia =(TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Referencia);
            		TextView tvModelo =(TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Modelo);
            		TextView tvCor =(TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Cor);
            		TextView tvTamanho = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Tamanho);
            		TextView tvComprimento = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Comprimento);
	            	
            		TextView tvFornecedor = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Fornecedor);
            		TextView tvExistencia = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Existencia);
            		
            		
            		cbSelect.setOnClickListener(new OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				RadioButton rb = (RadioButton)v;
	        				Inventario rf = (Inventario)v.getTag();
	        				for (Inventario row : m_referenciaslotes)
	        					row.Selecionado = 0;
	        				
	        				// Nas saídas com lote, seleciona sempre o primeiro
	        				if((eselTipo.GetChave().equals("S")==true)&&(m_referenciaslotes.get(0).Lote.trim().length()>0)&&(m_referenciaslotes.get(0).FormulaLote!=3)){
	        					m_referenciaslotes.get(0).Selecionado = 1;
								notifyDataSetChanged();
			        					if(chkLancaRapido.isChecked()==true)
			        						butGravar.performClick();
			        				return;
	        				}
	        				
	        				// In quick mode the clicked row is checked and saved directly instead
	        				// of being selected; a failed check unchecks the radio so the display
	        				// matches the cleared rows.
	        				if(chkLancaRapido.isChecked()==true ){
	        					double Quantidade=0;

	        					Quantidade = evalQuantidade.getValor();						
	        					
	        					if(Quantidade<=0){
	        						Play_Fail(m_ctx);
	        						Toast.makeText(m_ctx, "A Quantidade não pode ser Zero!", Toast.LENGTH_SHORT).show();
	        						rb.setChecked(false);
	        						return;
	        					}
	        					
	        					// The stock limit matches butGravar: Existencia in mode "N", and
	        					// Existencia plus the edited record's quantity otherwise.
	        					if(rf.CtrlExistencia == 1)
	        						if(Quantidade> (m_modo.equals("N")?rf.Existencia:(rf.Existencia+m_regMovObra.Quantidade))){
		        						Play_Fail(m_ctx);
		        						android.app.AlertDialog mtet = new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente!","Ok");
		        						mtet.show();
		        						rb.setChecked(false);
		        						return;
		        					}
	        					
	        					// This direct save skips the budget check and the server
	        					// validation that butGravar runs through Gravar0.
	        					CodDesc tagArmazem = (CodDesc)butArmazem.getTag();
	        					ContentValues cv = new ContentValues();
	    	        			cv.put("id", m_obra.ID);
	    	        			cv.put("obra", m_obra.Codigo);
	    	        			cv.put("Armazem", tagArmazem.Codigo);
	    	        			cv.put("Localizacao", rf.Localizacao);
	    	        			cv.put("TipoLancamento", eselTipo.GetChave());
	    	        			cv.put("Produto",rf.Produto);
	    	        			cv.put("Lote", rf.Lote);
	    				    	cv.put("Estacao", rf.Estacao);
	    				    	cv.put("Sexo", rf.Sexo);
	    				    	cv.put("Referencia", rf.Referencia);
	    				    	cv.put("Modelo", rf.Modelo);
	    				    	cv.put("Cor", rf.Cor);
	    				    	cv.put("Tamanho", rf.Tamanho);
	    				    	cv.put("Comprimento", rf.Comprimento);
	    				    	cv.put("Fornecedor", rf.Fornecedor);
	    	        			
	    	        			cv.put("Quantidade",evalQuantidade.getValor());
	    	        			CodDesc cd = (CodDesc)butFaseObra.getTag();
	    						if(cd == null)
	    							cd = new CodDesc();
	    						cv.put("Fase", cd.Codigo);
	    						cd = (CodDesc)butAutoObra.getTag();
	    						if(cd == null)
	    							cd = new CodDesc();
	    						cv.put("Auto", cd.Codigo);
	    						cd = (CodDesc)butSeccaoObra.getTag();
	    						if(cd == null)
	    							cd = new CodDesc();
	    						cv.put("Seccao", cd.Codigo);
	    						cv.put("Data", edatData.getDataAMD());
	    	        			cv.put("Observacoes", txtObservacoesLinha.getText().toString());
	    	        			cv.put("SyncStatus", "");
	    	        			cv.put("Utilizador", m_utilizador.Utilizador);
	    	        			cv.put("Vendedor", m_vendedor);
	    	        			cv.put("Extra",eselExtra.GetChave());
	    	        			InsertUpdateMovObra(cv);
	                        }else{
	                        	rf.Selecionado = 1;
	                        	notifyDataSetChanged();
	                        }
	        			}
	        		});
	            	
	            	tvLocalizacao.setText(row.Localizacao);
            		tvLote.setText(row.Lote);
            		tvEstacao.setText(row.Estacao);
            		tvSexo.setText(row.Sexo);
            		tvReferencia.setText(row.Referencia);
            		tvModelo.setText(row.Modelo);
            		tvCor.setText(row.Cor);
            		tvTamanho.setText(row.Tamanho);
            		tvComprimento.setText(row.Comprimento);
            		tvFornecedor.setText(row.Fornecedor);
            		tvExistencia.setText(Funcoes.FDNum(row.Existencia, MainMod.Config_CasaDecQuant));
            		
            		// For lot rows, the season, sex, reference and model cells are reused to show
            		// the validity and fabrication dates loaded through Lote.LoadLote.
            		if(row.Lote.trim().length()>0){
            			Lote loteja = new Lote();
            			loteja.LoadLote(m_ctx, row.Lote,row.Produto );
            			tvEstacao.setText(" Validade:");
            			tvEstacao.setGravity(Gravity.RIGHT);
            			tvSexo.setText(Funcoes.gData(loteja.DataValidade));
            			tvReferencia.setText("Fabrico:");
            			tvReferencia.setGravity(Gravity.RIGHT);
            			tvModelo.setText(Funcoes.gData(loteja.DataFabrico));
            		}else{
            			String m_codigoean=row.Lote;
            			
            		}
            		
	            return convertView;
	        }

	        
	    }
	
	
	/**
	 * Loads the record named by m_identifica for edit mode; an exception is printed and the record
	 * returned as loaded, so the form fills with whatever it holds.
	 */
	private class LoadLancamento extends AsyncTask<String, Void, RegistoMovObra>{
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins_OL.this);
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected RegistoMovObra doInBackground(String... args) {
			RegistoMovObra rmo = new RegistoMovObra();
			try{
				rmo.LoadRegisto_OL(m_ctx, m_identifica);
			}catch(Exception e){
				e.printStackTrace();
			}
			return rmo;
		}
		@Override
		protected void onPostExecute(RegistoMovObra result) {
			super.onPostExecute(result);
			CodDesc cd;
			
			
			txtDescricao.setText(m_obra.Descricao);

			cd = new CodDesc();
			// Each selector gets a CodDesc loaded by the record's code; a blank code shows the
			// prompt text, as in the pickers.
			cd.LoadDB(m_ctx, "Armazens", result.Armazem);
			butArmazem.setTag(cd);
			butArmazem.setText(cd.Codigo+ " - "+ cd.Descricao);
			if(cd.Codigo.trim().length() == 0 )
				butArmazem.setText("Clique para selecionar o Armazém");

			cd = new CodDesc();
			cd.LoadDB(m_ctx, "TabFasesObra", result.Fase);
			butFaseObra.setTag(cd);
			butFaseObra.setText(cd.Codigo+ " - "+cd.Descricao);
			if(cd.Codigo.trim().length() == 0 )
				butFaseObra.setText("Clique para selecionar a Fase");

			cd = new CodDesc();
			cd.LoadDB(m_ctx, "TabAutos", result.Auto);
			butAutoObra.setTag(cd);
			butAutoObra.setText(cd.Codigo+ " - "+cd.Descricao);
			if(cd.Codigo.trim().length() == 0 )
				butAutoObra.setText("Clique para selecionar o Auto");

			cd = new CodDesc();
			cd.LoadDB(m_ctx, "TabSeccoesObra", result.Seccao);
			butSeccaoObra.setTag(cd);
			butSeccaoObra.setText(cd.Codigo+ " - "+cd.Descricao);
			if(cd.Codigo.trim().length() == 0 )
				butSeccaoObra.setText("Clique para selecionar a Secção");			

			txtObservacoesLinha.setText(result.Observacoes);
			evalQuantidade.setValor(result.Quantidade);
			eselTipo.SetChave(result.TipoLancamento);
			txtProduto.setText(result.Produto);
			edatData.setDataAMD(result.Data);
			eselExtra.SetChave(result.Extra);
			txtSerialNumber.setText(result.SAFT_SerialNumber);
			dialog.dismiss();
			
			// Runs the product lookup again, so the stock rows are rebuilt with the record's row
			// preselected; the warehouse tag was set just above, which that lookup requires.
			butVerProduto.performClick();
		}
		
		
	}
	
	/**
	 * Fills the other-units selector from OutUnidades in the background, then applies the default
	 * unit and re-enables the dialog layout it was given.
	 */
	private class LoadEselOutUni extends AsyncTask<Void, Void, String>{
		String m_chave;
		Esel m_esel;
		LinearLayout m_lo;
		
		public LoadEselOutUni(LinearLayout lo,Esel esel,String chave){
			m_chave= chave;
			m_esel = esel;
			m_lo = lo;
		}

		@Override
		protected void onPostExecute(String lista) {
			m_esel.SetLista(lista, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			// The default key is applied only when it is non-null and not blank; otherwise the
			// selector keeps its own initial choice.
			if(m_chave!=null)
				if(m_chave.trim().length()>0)
					if(m_chave!=null)
						m_esel.SetChave(m_chave);

			m_lo.setEnabled(true);
			
			super.onPostExecute(lista);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
			db.open();
			StringBuilder sb = new StringBuilder();
			// Builds "code<field sep>description<record sep>" for each unit, ordered by
			// description, using the Esel separators from MainMod.
			Cursor c = db.Database().rawQuery(" Select Codigo,Descricao from OutUnidades order by descricao", null);
			while(c.moveToNext()){
				sb.append(c.getString(c.getColumnIndex("Codigo")));
				sb.append(MainMod.Esel_SepField);
				sb.append(c.getString(c.getColumnIndex("Descricao")));
				sb.append(MainMod.Esel_SepReg);
			}
			c.close();
			db.close();
			
			return sb.toString();
		}
	}
	
	/**
	 * Expands a product into its components: for each composition rule valid on the date, it works
	 * out the component need and spreads it over the component's stock rows in lot order.
	 */
	private class LoadComposicao extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog m_dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins_OL.this);
		private ComposicaoAdapterOFFL m_adapterComposicao;
		
		ArrayList<Composicao> m_Composicao;
		ListView m_lvwComposicao;
		
		int m_inibirmsgaviso = 0;
		String m_produto = "";
		String m_armazem = "";
		double m_quantidade = 0;
		String m_data = "";
		String m_pbase_recid ="";
		
		public LoadComposicao(String pProduto,String pArmazem,double pQuantidade, String pDataDocumento,String pbase_recid){
			m_produto = pProduto;
			m_armazem = pArmazem;
			m_quantidade = pQuantidade;
			m_data = pDataDocumento;
			m_pbase_recid = pbase_recid;
		}
		
		@Override
		protected void onPreExecute() {
			m_dialog.setMessage("Aguarde por Favor");
			m_dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... p) {
			
			m_Composicao = new ArrayList<Composicao>();
			
			DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
			db.open();
			// A rule applies when the date lies between DataInicial and Datafinal (compared as
			// text), or when both dates are empty.
			Cursor c = db.Database().rawQuery("select * from composicao "
											+ " where produto=? and ((DataInicial<=? and Datafinal>=?) or (DataInicial='' and Datafinal=''))", new String[] { m_produto,m_data,m_data });
			boolean encontrou = false; 
				
			while(c!=null&&c.moveToNext()){
                m_inibirmsgaviso = c.getInt(c.getColumnIndex("InibirMensagemAviso"));

                double qtyctrl  = c.getDouble(c.getColumnIndex("QtyCtrl"));
				// A rule whose QtyCtrl exceeds the quantity, or whose ArmazensConsiderar list does
				// not contain the warehouse, ends the loop, and later rules are not read.
				if(qtyctrl>0)
					if(qtyctrl>m_quantidade)
						break;
				
				String ArmaxensConside = c.getString(c.getColumnIndex("ArmazensConsiderar"));
				if((ArmaxensConside.trim().length()>0)&&(ArmaxensConside.contains(m_armazem)==false))
					break;
					
				double multiplicador;
				// Example: quantity 10 with QtyCtrl 4 gives floor(10/4) = 2; with QtyCtrl 0 the
				// multiplier is 10. A rule Quantidade of 3 then needs 6 or 30.
				if((qtyctrl>0)&&(m_quantidade >=qtyctrl))
					multiplicador = Math.floor(m_quantidade/qtyctrl);
				else
					multiplicador = m_quantidade;
				
				double necessidade = c.getDouble(c.getColumnIndex("Quantidade"));
				necessidade *=multiplicador;
				
				int formulalote = c.getInt(c.getColumnIndex("FormulaLote"));
				int controladatas = c.getInt(c.getColumnIndex("ControlaDataValidade_Fabrico"));
				
				String produtocomp = c.getString(c.getColumnIndex("ProdutoComp"));
				String armazemcomp = c.getString(c.getColumnIndex("Armazem"));
				// A rule without a warehouse takes its component from the main product's
				// warehouse.
				if(armazemcomp.trim().length()==0)
					armazemcomp = m_armazem;
				
				String orderby = "";
				if (formulalote == 1) {
					if (controladatas == 1) 
						orderby= "Order by TabLotes.DataFabrico,ProdutosInventario.Lote,TabLotes.DataValidade";
			   
					if (controladatas == 2) 
						orderby="Order by TabLotes.DataValidade,ProdutosInventario.Lote,TabLotes.DataFabrico";
					
				}
				if (formulalote == 2) {
				
					if (controladatas == 1)
						orderby="Order by TabLotes.DataFabrico Desc,ProdutosInventario.Lote,TabLotes.DataValidade";
		        
					if (controladatas == 2) 
						orderby="Order by TabLotes.DataValidade Desc,ProdutosInventario.Lote,TabLotes.DataFabrico";
				}
				if (formulalote == 3) {
					if (controladatas == 1) 
						orderby="Order by TabLotes.DataFabrico ,TabLotes.DataValidade, ProdutosInventario.Lote";
		      
					if (controladatas == 2) 
						orderby="Order by TabLotes.DataValidade ,TabLotes.DataFabrico, ProdutosInventario.Lote";
				}
				
				String args[]={produtocomp,armazemcomp};
				
				String sql = "select ProdutosInventario.NumRegisto,ProdutosInventario.Codigo,ProdutosInventario.Descricao,ProdutosInventario.Localizacao,ProdutosInventario.Armazem,ProdutosInventario.Lote,ProdutosInventario.Existencia,"+
							    "  TabLotes.DataFabrico, TabLotes.DataValidade  "+
							    "from ProdutosInventario "+
							    " left outer join TabLotes on TabLotes.Codigo=produtosinventario.Lote and TabLotes.Produto=produtosinventario.Codigo "+
							    " Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=? "+orderby;
				
				
				Cursor cursor_localiza = db.Database().rawQuery(sql, args);
				
				if(cursor_localiza != null){
					while(cursor_localiza.moveToNext()){
						
						Inventario i = new Inventario();
						i.LoadDBRegisto(db, cursor_localiza.getInt(cursor_localiza.getColumnIndex("NumRegisto")));
						
						double exist_produto = 0;
						
						exist_produto = cursor_localiza.getDouble(cursor_localiza.getColumnIndex("Existencia"));
						if (exist_produto > 0)
							exist_produto -= 0;
						
						int preco = c.getInt(c.getColumnIndex("PrecoVigora_Comp"));
						
							// Each stock row with positive stock takes min(stock, remaining need).
							// Example: a need of 6 over rows of 4 and 5 allocates 4 and then 2,
							// and the loop stops.
							if(exist_produto>0){
								Composicao comp = new Composicao();
								comp.Produto_Relacionado = i;
		
								comp.Selecionado = 1;
								comp.Codigo = cursor_localiza.getString(cursor_localiza.getColumnIndex("Codigo"));
								comp.Descricao= cursor_localiza.getString(cursor_localiza.getColumnIndex("Descricao"));
								comp.Existencia = exist_produto;
								comp.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"))*multiplicador;
								comp.Armazem = armazemcomp;
								comp.Lote = cursor_localiza.getString(cursor_localiza.getColumnIndex("Lote"));
								comp.Localizacao = cursor_localiza.getString(cursor_localiza.getColumnIndex("Localizacao"));
								comp.DataFabrico = cursor_localiza.getString(cursor_localiza.getColumnIndex("DataFabrico"));
								comp.DataValidade= cursor_localiza.getString(cursor_localiza.getColumnIndex("DataValidade"));
								
								// Preço Vigora Comp
								if(preco==1){
									comp.TipoPrecoAplicar  = "PrecoVenda"+c.getString(c.getColumnIndex("Preco"));
									comp.Preco = 0;
								}
								else{
									comp.TipoPrecoAplicar  = "PrecoComp";
									comp.Preco = c.getDouble(c.getColumnIndex("PrecoValor"));
								}
								
								if(comp.Existencia>=necessidade)
									comp.Quantidade = necessidade;
								else
									comp.Quantidade = comp.Existencia; 
								
								m_Composicao.add(comp);
								
								encontrou = true;
								necessidade = necessidade - comp.Quantidade;
								
								if(necessidade<=0)
									break;
							}
						
						
					}
					cursor_localiza.close();
				}
				
			}
			if(c != null)
				c.close();
			db.close();
			
			return encontrou;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			m_dialog.dismiss();
			// Nothing happens unless some component was allocated. InibirMensagemAviso, as read
			// from the last rule, decides whether to save at once or to show the list for review.
			if(result){
                // Sem mensagem de aviso: grava logo a composição
                if(m_inibirmsgaviso==1){
                    GravaComposicao();
                    return;
                }
                // COMPOSICAO POR PRODUTO
                final Dialog d = new Dialog(m_ctx);
                d.setContentView(R.layout.frmrecolha_ol_adicionar_composicao);

                d.setTitle("Composição do Produto");

                m_lvwComposicao = (ListView)d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_lvwTabela);
                m_adapterComposicao = new ComposicaoAdapterOFFL(m_ctx,m_Composicao);
                m_lvwComposicao.setAdapter(m_adapterComposicao);

                Button butCancelar=(Button)d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butCancelar);
                butCancelar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        d.dismiss();
                    }
                });

                Button butcontinuar=(Button)d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butContinuar);
                butcontinuar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        GravaComposicao();
                        d.dismiss();
                    }
                });
                d.show();
			}
		}
		private class ComposicaoAdapterOFFL extends BaseAdapter {
			
			private ArrayList<Composicao> elements;
			private Context c;
			
			public ComposicaoAdapterOFFL(Context c, ArrayList<Composicao> elements) {
				this.elements = elements;
				this.c = c;
			}
			
			public int getCount() {
				return elements.size();
			}

			public Object getItem(int position) {
				return elements.get(position);
			}

			public long getItemId(int position) {
				return position;
			}
			public void Remove(int position){
				notifyDataSetChanged();
			}

			/**
			 * Both layout branches inflate the same row; the price column is hidden and the
			 * checkbox writes Selecionado straight into the element.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				final Composicao row = elements.get(position);
				
				
				View v = convertView;
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) c.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					if(bigscr==true)
						v = inflater.inflate(R.layout.frmrecolha_ol_adicionar_composicao_row, null);
					else
						v = inflater.inflate(R.layout.frmrecolha_ol_adicionar_composicao_row, null);
				}
				
				
				CheckBox cbSelect = (CheckBox) v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_Sel);
				if(row.Selecionado == 1)
					cbSelect.setChecked(true);
				else
					cbSelect.setChecked(false);
				
				cbSelect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						if(cb.isChecked())
							row.Selecionado = 1;
						else
							row.Selecionado = 0;
					}
				});
				
				
				TextView tvCodigo = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtCodigo);
				TextView tvQuantidade = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtQuantidade);
				TextView tvPreco = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtPreco);
				TextView tvArmazem = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtArmazem);
				TextView tvLocalizacao = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtLocalizacao);
				TextView tvLote = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtLote);
				TextView tvCtrlLote = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtCtrlLote);
				TextView tvExistencia = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtExistencia);
				TextView tvDataFabrico = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtDataFabrico);
				TextView tvDataValidade = (TextView)v.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtDataValidade);
				
				
				tvCodigo.setText(row.Codigo);
				tvQuantidade.setText(Funcoes.FDNum(row.Quantidade, MainMod.Config_CasaDecQuant));
				tvPreco.setVisibility(View.INVISIBLE);
				tvArmazem.setText(row.Armazem);
				tvLocalizacao.setText(row.Localizacao);
				tvLote.setText(row.Lote);
				tvCtrlLote.setText(row.CtrlLote);
				tvExistencia.setText(Funcoes.FDNum(row.Existencia, MainMod.Config_CasaDecQuant));
				tvDataFabrico.setText(Funcoes.gData(row.DataFabrico));
				tvDataValidade.setText(Funcoes.gData(row.DataValidade));
				
				return v;
			}
		}
		
		/**
		 * Saves each checked component through InsertUpdateMovObra1, skipping the extra-units
		 * dialog; RComposicao 1 and pbase_recid tie the line to the base record, and each call
		 * starts its own upload.
		 */
		private void GravaComposicao(){
			for (final Composicao ci : m_Composicao) {
				if(ci.Selecionado!=1) continue;
				final ContentValues complinha = new ContentValues();
				
	        			complinha.put("id", m_obra.ID);
	        			complinha.put("obra", m_obra.Codigo);
	        			complinha.put("Armazem", ci.Armazem);
	        			complinha.put("Localizacao", ci.Localizacao);
	        			complinha.put("TipoLancamento", eselTipo.GetChave());
	        			complinha.put("Produto",ci.Codigo);
	        			complinha.put("Lote", ci.Lote);
	    				complinha.put("Estacao", ci.Produto_Relacionado.Estacao);
	    				complinha.put("Sexo", ci.Produto_Relacionado.Sexo);
	    				complinha.put("Referencia", ci.Produto_Relacionado.Referencia);
	    				complinha.put("Modelo", ci.Produto_Relacionado.Modelo);
	    				complinha.put("Cor", ci.Produto_Relacionado.Cor);
	    				complinha.put("Tamanho", ci.Produto_Relacionado.Tamanho);
	    				complinha.put("Comprimento", ci.Produto_Relacionado.Comprimento);
	    				complinha.put("Fornecedor", ci.Produto_Relacionado.Fornecedor);
	    				complinha.put("Quantidade",ci.Quantidade);
	        			complinha.put("Data", edatData.getDataAMD());
						CodDesc cd = (CodDesc)butFaseObra.getTag();
						if(cd == null)
							cd = new CodDesc();
						complinha.put("Fase", cd.Codigo);
						cd = (CodDesc)butAutoObra.getTag();
						if(cd == null)
							cd = new CodDesc();
						complinha.put("Auto", cd.Codigo);
						cd = (CodDesc)butSeccaoObra.getTag();
						if(cd == null)
							cd = new CodDesc();
						complinha.put("Seccao", cd.Codigo);
						complinha.put("Observacoes", "");
						complinha.put("SyncStatus", "");
						complinha.put("Utilizador", m_utilizador.Utilizador);
						
						complinha.put("RComposicao", 1);
						complinha.put("TipoPrecoAplicar", ci.TipoPrecoAplicar);
						complinha.put("Preco", ci.Preco);
	        			complinha.put("Vendedor", m_vendedor);
	        			complinha.put("pbase_recid", m_pbase_recid);
	        			
	        			InsertUpdateMovObra1(complinha);
			}
		}
	}
	
	/**
	 * Asks the server whether the output may go ahead. An empty reply saves through Gravar0, a
	 * reply starting with "exp_" is an error, and any other text is a warning the user can accept.
	 */
	private class AUTIL_Obras_OL_ValidaProdutoProducao extends AsyncTask<Void, Void, String> {

		private ProgressDialog pgDial;
		private double tempQuantidade = 0;
		private CodDesc mArm;
		private Inventario mI;
		
		
		public AUTIL_Obras_OL_ValidaProdutoProducao(CodDesc tagArmazem, Inventario l) {
			this.mArm = tagArmazem;
			this.mI = l;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The quantity is read here on the UI thread because doInBackground must not touch
			// views.
			tempQuantidade = evalQuantidade.getValor();
			pgDial = ProgressDialog.show(m_ctx, "Aguarde por favor", "Validação em curso", true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String m_retorno = "";
			String URL = MainMod.WS_AUtilService_ServerAddress;
			final String NAMESPACE = "http://tempuri.org/";
			final String METHOD_NAME = "AUTIL_Obras_OL_ValidaProdutoProducao";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo pi;
			
			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			pi.setType(String.class);

			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			pi.setType(String.class);

			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			pi.setType(String.class);

			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			pi.setType(String.class);

			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pp");
			pi.setValue(WS_PERMISSOES_PP);
			pi.setType(Integer.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("numobra");
			pi.setValue(m_obra.Codigo);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("produto");
			pi.setValue(m_produto.Codigo);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("quantlancar");
			pi.setValue(tempQuantidade);
			pi.setType(Double.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("idaltera");
			pi.setValue(m_identifica);
			pi.setType(String.class);
			request.addProperty(pi);
			
			
			// Turns off HTTP keep-alive for this process before the call.
			System.setProperty("http.keepAlive", "false");
			final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// ksoap2 cannot write a double property unless MarshalDouble is registered on the
			// envelope.
			new MarshalDouble().register(envelope);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The timeout is in milliseconds: 1000 * 60 * 10 = 600000, i.e. ten minutes.
			final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 1000 * 60 * 10);
			try {
                    // The SOAP action is the namespace plus "IAndroidImport/" plus the method
                    // name, the same pattern as the other calls here.
                    androidHttpTransport.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
					m_retorno = envelope.getResponse().toString();
				} catch (ConnectException e) {
					lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
					m_retorno = "exp_"+ e.getMessage();
					
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					m_retorno = "exp_"+ e.getMessage();
				}
			return m_retorno;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pgDial.dismiss();
			// The prefix test ignores case; substring(4) drops the four characters "exp_" before
			// showing the message.
			if (result.toLowerCase().startsWith("exp_")) {
				// exceção.
				new Alert(m_ctx).ShowInfoAlert("Ocorreu uma falha:", result.substring(4), "Ok");
				return;
			}
			if(result.trim().length()==0){
				Gravar0(mArm, mI);
				return;
			}
			

			Alert alert = new Alert(m_ctx);
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int iRes, String title, String msg,String button) {
					// Only a reply of 1 from the two-button alert saves the movement; any other
					// answer drops it.
					if(iRes == 1){
						Gravar0(mArm, mI);
					}
					return;
				}
			});
			alert.Show2ButtonAlert("Atenção", result, "Ok", "Cancelar");
		}
	}
	
	/**
	 * Stores one row in the transfer database, uploads that file to the service and then either
	 * closes the edit screen or resets the form for the next entry.
	 */
	private class AUTIL_RecolhaObras_Mov_Ins_OL_Grava extends AsyncTask<Void, Void, String> {
		public AUTIL_RecolhaObras_Mov_Ins_OL_Grava(ContentValues cv1) {
			m_cv = new ContentValues();
			// The field ends up referring to the caller's ContentValues; the empty one created
			// first is discarded.
			m_cv = cv1;
		}
		
		private ProgressDialog dialog = new ProgressDialog(m_ctx);
		String lasterror = "";
		ContentValues m_cv ;
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Gravando Registo");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_TransfMovObras_OL);
			db.open();
			// The table is emptied first, so each uploaded file holds exactly this one row.
			db.Database().execSQL("Delete from MovObras");
			db.Insert("MovObras", m_cv);
			
			db.close();

			return EnviaRegistoMovObra();
		}

		@Override
		protected void onPostExecute(String p_resultado) {
			super.onPostExecute(p_resultado);
			if(p_resultado.startsWith("exp_")){
				dialog.dismiss();
				Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção!", MainMod.FiltraMsgExcep(p_resultado), "OK").show();
				
			}else{
				// In edit mode a successful save closes the screen with RESULT_OK; in insert mode
				// the form is cleared and the quantity goes back to 1.
				if(m_modo.equals("A")){
					setResult(RESULT_OK);
					finish();
					return;
				}
				
				if(m_referenciaslotes != null)
					m_referenciaslotes.clear();
				
				if(m_adapter != null)
					m_adapter.notifyDataSetChanged();
				
				txtProduto.setText("");
				lblDescProduto.setText("");
				
				if(chkLancaRapido.isChecked()){
					evalQuantidade.setValor(1);
				}else{
					evalQuantidade.setValor(1);
				}
				txtSerialNumber.setText("");
				txtProduto.requestFocus();

			dialog.dismiss();
			Toast.makeText(m_ctx, "Registo gravado com sucesso!", Toast.LENGTH_SHORT).show();
			}
		}
		
		private String EnviaRegistoMovObra(){
			String m_retorno = "";
			
			// Create request
			String URL = MainMod.WS_AUtilService_ServerAddress;
			final String NAMESPACE = "http://tempuri.org/";
			final String METHOD_NAME = "AUtil_Obras_Mov_Ins_OL_Grava";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo pi;
			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			
			String UtilzadoresFicheiroTemp = "";
	        byte[] ficheirotransf = new byte[1];
	        try {
	            // The path is built from the Java package of this class plus the transfer database
	            // name; the whole file goes into one byte array.
	            File f = new File("//data/data/"
	                  + this.getClass().getPackage().getName() + "/databases/"
	                  + MainMod.DB_TransfMovObras_OL);
	            ficheirotransf = new byte[(int) f.length()];
	            FileInputStream din = new FileInputStream(f);
	            din.read(ficheirotransf);
	            din.close();
	      
	        } catch (Exception e) {
	            Play_Fail(m_ctx);
	            Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_LONG).show();
	        }
	        
	        try {
	            // A temp file is created only to get a unique name and then deleted; the name
	            // makes the uploaded file name distinct, e.g. "<db>_AUTLTrans123.tmp".
	            File tempFile = File.createTempFile("AUTLTrans", null);
	            UtilzadoresFicheiroTemp  = tempFile.getName();
	            tempFile.delete();
	        } catch (IOException e) {
				e.printStackTrace();
	        }
	                                            	                                                                  	        
	        pi = new PropertyInfo();
	        pi.setName("db_filename");
	        pi.setValue(MainMod.DB_TransfMovObras_OL+"_"+UtilzadoresFicheiroTemp);
			request.addProperty(pi);
			 
			pi = new PropertyInfo();
	        pi.setName("db_data");
	        // The raw bytes are sent as a property; MarshalBase64, registered below, writes them
	        // as base64.
	        pi.setValue(ficheirotransf);
			request.addProperty(pi);
			
			
			pi = new PropertyInfo();
			pi.setName("sl");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador.Utilizador);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("identifica");
			pi.setValue(m_identifica);
			request.addProperty(pi);

			final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// Integer.MAX_VALUE as timeout lets a large upload run without a time limit.
			final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Integer.MAX_VALUE);
			try {
				new MarshalBase64().register(envelope);
				androidHttpTransport.call(	NAMESPACE + "IAndroidImport/" + METHOD_NAME,envelope);
					m_retorno = envelope.getResponse().toString();
				} catch (final Exception e) {
					// Failures are shown on the UI thread, and the method then returns the empty
					// string it started with.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
						}
					});

				}
				return m_retorno;
			}
		}
	
	/**
	 * Downloads the init database for this work, user and seller. The reply is base64 text, or an
	 * "exp_" error, and is written over DB_Online_Init, which the pickers, captions and warehouse
	 * lookups read.
	 */
	private class AUTIL_Obras_Mov_Ins_OL extends AsyncTask<Void, Void, Boolean> {
		
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins_OL.this);
		@Override
		protected Boolean doInBackground(Void... params) {
			lastErrorMsg = "";
			String URL = MainMod.WS_AUtilService_ServerAddress;
			final String NAMESPACE = "http://tempuri.org/";
			final String METHOD_NAME = "AUTIL_Obras_Mov_Ins_OL";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			String m_retorno = "";
			boolean m_return = true;
			PropertyInfo pi;
			
			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pi);
			
			
			pi = new PropertyInfo();
			pi.setName("sl");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("numobra");
			pi.setValue(m_obra.Codigo);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(m_utilizador.Utilizador);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("vendedor");
			pi.setValue(m_vendedor);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("identifica");
			pi.setValue(m_identifica);
			request.addProperty(pi);
			
			System.setProperty("http.keepAlive", "false");
			final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 1000 * 60 * 10);

			final String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;
	
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				m_retorno = envelope.getResponse().toString();
				// An "exp_" reply is kept whole in lastErrorMsg; FiltraMsgExcep handles it when
				// the alert is built.
				if (m_retorno.toLowerCase().startsWith("exp_")) {
					// exceção.
					lastErrorMsg = m_retorno;
					return false;
				}
				// The decoded bytes replace the whole database file; a write failure is reported
				// like a connection failure.
				byte[] ficheirobytes = Base64.decode(m_retorno);
				
				try {
		            File bdTemp = new File("//data/data/"
		                  + m_ctx.getPackageName() + "/databases/"
		                  + MainMod.DB_Online_Init);
		            FileOutputStream fos = new FileOutputStream(bdTemp);
		            try {
		            	fos.write(ficheirobytes);
		            } finally {
		            	fos.close();
		            }
		        } catch (Exception e) {
		        	lastErrorMsg = e.getMessage();
		        	m_return = false;
				}
		        
			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				m_return = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				m_return = false;
			}
			return m_return;

		}
		
		@Override
		protected void onPostExecute(Boolean p_retorno) {
			if (p_retorno) {
				dialog.dismiss();
				
				SetCabCaptions setcalcs = new SetCabCaptions();
        		setcalcs.execute();
        		
        		final CodDesc cd1;
				// In edit mode the record is loaded only after the new init database is in place,
				// because its CodDesc lookups read from it.
				if(m_modo.equals("A")){
					m_regMovObra = new RegistoMovObra(m_ctx, m_identifica);
					final LoadLancamento load_reg = new LoadLancamento();
					load_reg.execute();
				}
					
				
				if(m_modo.equals("N")){
					cd1 = new CodDesc();
					// New entries start in the user's ArmazemDestino warehouse with today's date.
					cd1.LoadDB(m_ctx, "Armazens", m_utilizador.ArmazemDestino,MainMod.DB_Online_Init);
					butArmazem.setText(cd1.Codigo+ " - "+cd1.Descricao);
					butArmazem.setTag(cd1);
					
					edatData.SetDataNow();
				}
			} else {
				dialog.dismiss();
				Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"+ MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
				// On failure, dismissing the alert closes the activity, since nothing here works
				// without the init data.
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int iRes, String title, String msg, String button) {
						finish();
					}
				});
			}
			super.onPostExecute(p_retorno);
		}
		
		@Override
		protected void onPreExecute() {
		    dialog.setMessage("Aguarde por Favor");
		    dialog.show();
		    super.onPreExecute();
		}
	}
	
	/**
	 * Reads the first ParamGeral row of the init database into the cab* fields in the background
	 * and copies them into the header labels; with no row they stay empty.
	 */
	private class SetCabCaptions extends AsyncTask<Void, Void, Void>{
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_Ins_OL.this);
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DB_Transf db = new DB_Transf(m_ctx,MainMod.DB_Online_Init);
			db.open();
			Cursor cursorinit = db.Database().rawQuery("Select * from ParamGeral ", null);
			if((cursorinit != null)&&(cursorinit.getCount()>0)){
				if(cursorinit.moveToFirst()){
					cabEstacao = cursorinit.getString(cursorinit.getColumnIndex("NomeEstacao"));
					cabSexo = cursorinit.getString(cursorinit.getColumnIndex("NomeSexo"));
					cabReferencia = cursorinit.getString(cursorinit.getColumnIndex("NomeReferencia"));
					cabModelo = cursorinit.getString(cursorinit.getColumnIndex("NomeModelo"));
					cabCor = cursorinit.getString(cursorinit.getColumnIndex("NomeCor"));
					cabTamanho = cursorinit.getString(cursorinit.getColumnIndex("NomeTamanho"));
					cabComprimento = cursorinit.getString(cursorinit.getColumnIndex("NomeComprimento"));
				}	
			}
			cursorinit.close();
			db.close();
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
}
