/*
 * Records one stock line for the entity in m_fornece. A product is looked up on a SOAP service,
 * the user picks one of its lot or reference entries, and the line is posted back. Startup runs a
 * chain: GetData_OL_RecolhaDevGuias_Ins_0 downloads DB_Online_Init, then TipoMov is loaded, then
 * LoadEselArmLoc and LoadSettings run. Every lookup, whether typed, scanned, searched or replayed
 * in edit mode, goes through the butVerProduto click, then GetData_OL_DevGuiasFor_Ins_1 (which
 * downloads DB_Online_Transf), then LoadDadosProduto, which fills m_referenciaslotes. GravaLinha
 * validates the selection and GravaLinha1 sends it; these steps share m_referenciaslotes,
 * m_produto, mConteudoCodBarras and lastErrorMsg.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * The Modo extra drives two behaviours. "A" edits the line passed as Linha and closes the screen
 * after a successful save. Any other value keeps the screen open so lines can be inserted one
 * after another; some branches test for "N" explicitly.
 */
public class frmRecolha_OL_DevGuiasFor1_Ins extends AppBaseActivity  {
	
	// Parâmetros
	String m_tipo;
	/**
	 * Movement type read from DB_Online_Init once the startup download succeeds. Its AfectaStk
	 * value decides whether an entry's CtrlExistencia is kept ("NA" forces it to 0) and whether
	 * GravaLinha caps the quantity at stock ("S+"). It stays null until that download has
	 * finished.
	 */
	TipoMov m_tipoobj;
	/**
	 * Its Codigo is sent in both the _1 lookup and the _GravaLinha call, under the property name
	 * held in m_entidade rather than a fixed name.
	 */
	RegistoTabela_OL m_fornece;
	/**
	 * Line being edited in mode "A". It replaces the selector values for lookups, filters the
	 * downloaded rows by its Armazem, marks the matching entry as selected and fills the form
	 * after loading.
	 */
	LinhaProduto m_linha_altera;
	Utilizador m_utilizador;
	String m_vendedor;
	// Nomes que frmRecolha_OL_DocCli_Ins muda para o lado dos clientes
	String m_op = "AUtil_OL_RecolhaDevGuiasFor_Ins";
	/**
	 * Used as the property name, not the value, for the entity code in the _1 and _GravaLinha
	 * requests.
	 */
	String m_entidade = "fornece";
	String m_titulo = "Recolha Dev. Guias Remessa Fornecedores";
	private boolean m_isLoading=false;
	ArrayList<Composicao> 	m_Composicao;
	
	/**
	 * Each SOAP task clears this at its start and fills it on failure. The onPostExecute that
	 * follows shows it through MainMod.FiltraMsgExcep, so an alert always reflects the most recent
	 * request.
	 */
	String lastErrorMsg="";
	Context mctx;
	
	TextView tv_cabEstacao,tv_cabReferencia,tv_cabModelo,tv_cabCor,tv_cabTamanho,tv_cabComprimento,tv_cabSexo;
	
	/**
	 * Set once in onCreate. Chooses the tablet or phone layout both for the screen and for each
	 * row inflated by LotesReferenciasAdapter.
	 */
	boolean bigscr;
	/**
	 * Wraps m_referenciaslotes itself rather than a copy, so edits to that list appear after
	 * notifyDataSetChanged. LimpaTudo drops and detaches it, and LoadDadosProduto creates a new
	 * one after each successful lookup.
	 */
	private LotesReferenciasAdapter m_adapter;
	
	// Controles
	EditText txtObservacoes;
	EditText txtProduto;
	ImageButton butPesquisaProduto;
	ImageButton butVerProduto;	
	ImageButton butMais;
	ImageButton butMenos;
	ImageButton butGravar;
	TextView lblDescProduto, lblUnidade;
	/**
	 * When checked, a lookup that leaves a single selected entry saves at once, and a row
	 * selection saves immediately. LimpaTudo also resets the quantity to 1 instead of 0.
	 */
	EToggleButton chkLancaScanner;
	Esel eselArmazem;
	Esel eselLocalizacao;
	ListView m_lvwComposicao;	
	ListView m_lvwReferencias;
	Valor evalQuantidade;
	int esel_item_layout;
	LinearLayout lo_SerialNumber;
	EditText txtSerialNumber;
	
	private ZebraScanner mZebraScanner;
	
	/**
	 * One entry per distinct lot/reference combination of the current product, with summed stock.
	 * The entry whose Selecionado is 1 is the one GravaLinha saves. LoadDadosProduto rebuilds it
	 * and LimpaTudo empties it.
	 */
	ArrayList<Produto_OL> m_referenciaslotes;
	
	/**
	 * The bundle keys here are the ones onCreate reads back, so renaming one side breaks the
	 * other. Linha and Fornece travel as Serializable objects; for inserts Linha can be null.
	 */
	public static Intent GetBaseIntent(Context context, String modo, LinhaProduto linha_altera, Utilizador utilizador, String vendedor, String tipo, RegistoTabela_OL fornece) {
		Intent i = new Intent(context, frmRecolha_OL_DevGuiasFor1_Ins.class);
		Bundle b = new Bundle();
		b.putString("Modo", modo);
		b.putSerializable("Linha", linha_altera);
		b.putSerializable("Utilizador", utilizador);
		b.putString("Vendedor", vendedor);
		b.putString("Tipo", tipo);		
		b.putSerializable("Fornece", fornece);		
		i.putExtras(b);
		return i;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		if (resultCode == RESULT_OK) {
			try {
				// A camera scan puts its code in the product field and reuses the Ver produto
				// click. This path does not fill mConteudoCodBarras, so no lot or serial data is
				// taken from that barcode.
				if (requestCode==MainMod.FRMSCANNER) {				
					String contents = data.getExtras().getString("barcode");
					
					txtProduto.setText(contents);
			    	txtProduto.requestFocus();
			    	butVerProduto.performClick();		    
				}
			} catch (Exception ex) {
				Log.e("Scan", ex.getMessage(), ex);
			}
		}
		// A search result first empties the entry list and refreshes the current adapter so old
		// lots disappear while the new lookup runs. The chosen record's Codigo then drives the
		// same lookup as a typed code.
		if (requestCode == MainMod.FRMPESQUISA_OL && resultCode == RESULT_OK) {
			if (data!=null) {
				Bundle b = data.getExtras();
				if (b!=null) {
					if (m_adapter!=null) { // Limpar listview
						if (m_referenciaslotes!=null) {
							m_referenciaslotes.clear();
						}						
						m_adapter.notifyDataSetChanged();
					}					
					
					RegistoTabela_OL item = (RegistoTabela_OL) b.getSerializable("RegistoSel");
					
					txtProduto.setText(item.Codigo);
					butVerProduto.performClick();
				}
			}
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Both receivers registered in onCreate are released here: the base activity receiver and
		// the Zebra scan receiver.
		this.unRegisterBaseActivityReceiver();
    	mZebraScanner.UnregisterReceiver();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mctx = this;
		
		// Obter o objecto de parâmetro
    	Bundle b = getIntent().getExtras();  	
    	m_modo = b.getString("Modo");
    	m_linha_altera = (LinhaProduto) b.getSerializable("Linha");
    	// Only "A" gives the edit title. Every other Modo value is titled as an insert.
    	if (m_modo.equals("A")) {
	    	setTitle(m_titulo + " (Editar)");
    	} else {
	    	setTitle(m_titulo + " (Inserir)");
    	}
		this.registerBaseActivityReceiver();
		
    	m_utilizador = (Utilizador) b.getSerializable("Utilizador");
    	m_vendedor = b.getString("Vendedor");
		m_tipo = b.getString("Tipo");
		m_fornece =  (RegistoTabela_OL) b.getSerializable("Fornece");	
    	        	        	    		
		// Large displays get the tablet layout. Both layouts must define every view id looked up
		// below, because nothing checks for null.
		bigscr = false;
		if (Funcoes.IsBigDisplay(this)) {
			bigscr = true;
			esel_item_layout=0;
	    	setContentView(R.layout.frmrecolha_ol_devguiasfor1_tab);
		} else {
			esel_item_layout=R.layout.eselcustomitem_15;
	    	setContentView(R.layout.frmrecolha_ol_devguiasfor1);
		}
		
		// Controles
		lo_SerialNumber = (LinearLayout) findViewById(R.id.loSerialNumber);
		txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);		
		m_lvwReferencias = (ListView) findViewById(R.id.lvwLotesReferencias);
		
		tv_cabEstacao = (TextView) findViewById(R.id.cabEstacao);
		tv_cabSexo = (TextView) findViewById(R.id.cabSexo);
		tv_cabReferencia = (TextView) findViewById(R.id.cabReferencia);
		tv_cabModelo = (TextView) findViewById(R.id.cabModelo);
		tv_cabCor = (TextView) findViewById(R.id.cabCor);
		tv_cabTamanho = (TextView) findViewById(R.id.cabTamanho);
		tv_cabComprimento = (TextView) findViewById(R.id.cabComprimento);
		
		evalQuantidade = (Valor) findViewById(R.id.evalQuantidade);
		lblDescProduto = (TextView) findViewById(R.id.txtDescricaoProduto);
		lblUnidade = (TextView) findViewById(R.id.txtUnidade);
		butPesquisaProduto = (ImageButton) findViewById(R.id.butPesqProd);
		this.butVerProduto = (ImageButton) findViewById(R.id.butVerProduto);
		txtProduto = (EditText) findViewById(R.id.txtProduto);
		txtObservacoes = (EditText) findViewById(R.id.txtObservacoes);
		butMais = (ImageButton) findViewById(R.id.butMais);
		butMenos = (ImageButton) findViewById(R.id.butMenos);
		butGravar = (ImageButton) findViewById(R.id.butGravar);
		chkLancaScanner = (EToggleButton) findViewById(R.id.chkLancaScanner);

		eselArmazem = (Esel) findViewById(R.id.eselArmazem);
		eselLocalizacao = (Esel) findViewById(R.id.eselLocalizacao);
		
		// Saving stays off until LoadDadosProduto finishes a lookup and enables the button.
		butGravar.setEnabled(false);
		
		// The toggle starts from the stored chkLancaRapido setting, where 1 means checked. The
		// listener below writes changes back only in insert mode, so edits never alter the stored
		// preference.
		int checkLancaRapido = Funcoes.GetSettings_Int(mctx, "chkLancaRapido");
		chkLancaScanner.setChecked(checkLancaRapido==1,true);
		chkLancaScanner.setBigSize(false);
		
		chkLancaScanner.setOnClicouListener(new EToggleButton.onClicouListener() {
			@Override
			public void onClicou() {				
				if (m_modo.equals("N")){
					int chkLancaRapido =0;
					chkLancaRapido = chkLancaScanner.isChecked()?1:0;
					Funcoes.SaveSetting_Int(mctx, "chkLancaRapido",chkLancaRapido);	
				}											
			}
		});
		
		// Any touch on the product field resets the whole line: code, quantity, barcode content
		// and entry list. So a newly typed code never inherits the previous product. Returning
		// false lets the field still take focus and open the keyboard.
		this.txtProduto.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {							
				LimpaTudo(true);
				return false;
			}
		});
		
		// The keyboard action keeps the typed code but clears the fields tied to the old entry,
		// then starts the same lookup as the Ver produto button. Returning false leaves the
		// default action handling in place.
		this.txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
            	mValidadandoPro=true;
            	LimpaTudo(false);
            	
               	txtProduto.setText(v.getText());	    	
            	butVerProduto.performClick();
            	txtProduto.requestFocus();

				return false;
            }
        });
		
		this.txtProduto.setOnLongClickListener(new View.OnLongClickListener() {				
			@Override
			public boolean onLongClick(View v) {
				
				// Only an empty field opens the camera scanner on long press. Its result comes
				// back in onActivityResult under FRMSCANNER.
				if (txtProduto.getText().toString().trim().length()==0) {
					Intent intent = frmScanner.GetBaseIntent(mctx, "Scan");
					startActivityForResult(intent,MainMod.FRMSCANNER);
				}
				
				return false;
			}
		});
		
		butPesquisaProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Codes queued in mCodigosTeste are replayed one per press through the scanner
				// simulation, taking the first and removing it. With an empty queue the product
				// search screen opens instead.
				if (mCodigosTeste.size()>0) {
					mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
					mCodigosTeste.remove(0);
				} else {
					Intent intent = frmPesquisa_OL.GetBaseIntent(mctx,"Produtos");
					startActivityForResult(intent,MainMod.FRMPESQUISA_OL);
				}
			}
		});
	
		// Gravar Linha
		this.butGravar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				if (evalQuantidade.hasFocus()) {
					evalQuantidade.clearFocus();
				}				
				GravaLinha();
			}
		});
		
		// Ver produto
		this.butVerProduto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				
				// Special characters are stripped first, and a code that is blank after that
				// starts no lookup.
				String kk = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				if (kk.trim().length()==0) {
					return;
				}
				
				// With EMP_ZerarProduto set to 1, the code passes through Funcoes.Zerar with
				// length 15 and is written back before the cut check below reads the field.
				if (MainMod.EMP_ZerarProduto==1) {
					kk = Funcoes.Zerar(kk, 15);
					txtProduto.setText(kk);
				}
				
				// In edit mode the stored line's warehouse, location and Identifica replace the
				// selector values, so a lookup for an edited line ignores what the selectors show.
				String provArm = eselArmazem.GetChave();
				String provLoc = eselLocalizacao.GetChave();
				String provIdentifica = "";
				if (m_linha_altera!=null) {
					provIdentifica = m_linha_altera.Identifica;	
					provArm = m_linha_altera.Armazem;
					provLoc = m_linha_altera.Localizacao;
				}									
				
				// When CheckCorte splits the text, only CodigoProduto is looked up. The stored
				// result is read again by LoadDadosProduto to take a quantity from the cut, so it
				// must be assigned before the task starts.
				mCortesCodigoProduto = new CortesCodigoProduto().CheckCorte(txtProduto.getText().toString());
				if (mCortesCodigoProduto.Cortou) {
					kk = mCortesCodigoProduto.CodigoProduto;
					txtProduto.setText(kk);
				}
				
				mValidadandoPro=true;
				// The task reads params[0] to params[3] as product, warehouse, location and
				// Identifica, so the order here must match.
				new GetData_OL_DevGuiasFor_Ins_1().execute(kk,provArm,provLoc,provIdentifica);
			}
		});
		
		this.butMais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus adds exactly 1 to the shown value, so 2.5 becomes 3.5.
				double vNovaQuant = evalQuantidade.getValor() + 1.0;
				evalQuantidade.setValor(vNovaQuant);
			}				
		});
		
		this.butMenos.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				 // Minus subtracts 1 only when the value is above zero; at 0 the value stays
				 // unchanged. GravaLinha rejects any negative quantity.
				 double vNovaQuantAtual = evalQuantidade.getValor();
				 if(vNovaQuantAtual > 0)
					 evalQuantidade.setValor(vNovaQuantAtual - 1);		
				 else
				 {
					 evalQuantidade.setValor(evalQuantidade.getValor());
				 }
			}
		});
			
		// Choosing another warehouse clears the whole line, since the loaded entries came from a
		// lookup made with the previous warehouse.
		eselArmazem.setOnSelClickListener(new Esel.OnSelClickListener() {				
			@Override
			public void onSelClick() {
			LimpaTudo(true);
			}
		});
		
		
		this.m_lvwReferencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The first entry is tested for the whole list. Row taps select only when that
				// entry has no lot or its FormulaLote is 3. For example, a lot entry with
				// FormulaLote 1 ignores row taps, and selection then goes through the row's radio
				// button.
				if (!(m_referenciaslotes.get(0).Lote.trim().length()>0 && m_referenciaslotes.get(0).FormulaLote!=3)) { // Lote
					for(Produto_OL comp : m_referenciaslotes)					
					{
					 comp.Selecionado = 0;
					}
					
					// Every flag is cleared before the tapped entry is set, so exactly one entry
					// ends up with Selecionado 1.
					m_referenciaslotes.get(position).Selecionado = 1;
					
					m_adapter.notifyDataSetChanged();
					
					if (chkLancaScanner.isChecked()) {
						butGravar.performClick();
					}	
				}
			}
		});
		
		// Initial quantity before any lookup. LimpaTudo later resets it to 1 or 0 depending on the
		// fast-launch toggle.
		evalQuantidade.setValor(1);		
				
		mZebraScanner = new ZebraScanner(this);
  		
  			mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {				
  				@Override
  				public void ScanReceived(String cod_barras, ArrayList<byte[]> intentBytesArrarList) {
  					
  					
  					// While mInibirLanca is true, Zebra scans are dropped before any parsing.
  					if (mInibirLanca) { return; }
  					ConteudoCodBarras conteudo;
  					// When the scanner delivers raw byte payloads, ConteudoCodBarras is built from
  					// them; otherwise the decoded string is used.
  					if (intentBytesArrarList!=null) {
  						conteudo = new ConteudoCodBarras(intentBytesArrarList);
  					} else {
  						conteudo = new ConteudoCodBarras(cod_barras);
  					}
  					
  					// A scan with a blank product code also forgets any earlier barcode content,
  					// so later lookups and saves carry no stale lot or serial data.
  					if (conteudo.getCodProduto().trim().length()==0) {
  						mConteudoCodBarras = null;
  						return;
  					}
  					
  					// Guardar dados do objecto de leitura do código de barras						
					mConteudoCodBarras = conteudo;
  					
  					// Preencher o campo de texto com o codigo da peça
  					txtProduto.setText(mConteudoCodBarras.getCodProduto());
					// The parsed content must be stored before this click. The lookup chain reads
					// it in LoadDadosProduto for lot filtering and serial prefill, and GravaLinha1
					// reads it for the codbarras properties.
					butVerProduto.performClick();			
  					
  				}
  			});
  			
  		// The receiver is registered after its listener is set. After it, onCreate starts the
  		// startup chain, whose first task downloads DB_Online_Init.
  		mZebraScanner.RegisterReceiver();
		

		// Obter os dados iniciais (Armazens, Localizações, Parametros)
		new GetData_OL_RecolhaDevGuias_Ins_0().execute();	          
		
	}
	
	private ArrayList<CTabDescProQuant> mDescProQuant = new ArrayList<CTabDescProQuant>();
	
	public CTabDescProQuant GetDescProQuant(double quant) {		
		CTabDescProQuant Ret = new CTabDescProQuant();		
		for (CTabDescProQuant i : mDescProQuant) {
			if (i.QuantIni<=quant && i.QuantFim>=quant) {
				Ret = i;
				break;
			}
		}
		return Ret;
	}
	
	/**
	 * Result of the cut check made by the last Ver produto click. It is null before the first
	 * lookup, and LoadDadosProduto reads its Cortou flag.
	 */
	private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
	
	//-- Limpa os campos de acordo com os parametros de leitura
	private void LimpaTudo(boolean bLimpaArtigo) {
		
		//-- Limpa as variaveis de leitura do cod_barras
		if(bLimpaArtigo){
			// A full reset forgets the product, code, description and barcode content. The
			// quantity returns to 1 with fast launch on and to 0 with it off; for example,
			// touching the field with the toggle off leaves quantity 0.
			m_produto = null;
			
			txtProduto.setText("");
			lblDescProduto.setText("");
			
			if (chkLancaScanner.isChecked()) {
				evalQuantidade.setValor(1.0);
			} else {
				evalQuantidade.setValor(0.0);
			}
			
			mConteudoCodBarras = null;
			if (chkLancaScanner.isChecked()) {
				// Saving is disabled here only in fast-launch mode. With the toggle off, the
				// button keeps its current state until the next lookup finishes.
				butGravar.setEnabled(false);
			}
		}
		// Observations, unit, serial number and the entry list belong to the loaded entry, so they
		// clear in both modes, including when the typed code is kept.
		txtObservacoes.setText("");
		
		// Lotes
		lblUnidade.setText("");		
		txtSerialNumber.setText("");
		lo_SerialNumber.setVisibility(View.GONE);
		// The list is emptied in place, then the adapter is dropped and detached from the
		// ListView. LoadDadosProduto attaches a fresh adapter after the next successful lookup.
		if (m_referenciaslotes!=null) {
			m_referenciaslotes.clear();	
			if (m_adapter!=null) {
				m_adapter = null;
				m_lvwReferencias.setAdapter(null);
			}
		}
		
		// Hides the keyboard opened for the product field.
		new HideTecladoAsync(mctx,txtProduto); // Oculta o teclado
	}
	
			
		
	/**
	 * Checks run in order and stop at the first failure with an alert, so only a line that passes
	 * every check reaches GravaLinha0. The line is built from the entry flagged Selecionado 1, not
	 * from m_produto.
	 */
	private void GravaLinha() {
		Produto_OL selecionado = null;
		// A list that was never loaded and a list with nothing selected both show the same
		// message.
		if (m_referenciaslotes == null) {
			new Alert(mctx).ShowInfoAlert("Atenção", "Tem que selecionar o produto!", "Ok");
			return;
		} else {
			for (Produto_OL prod : m_referenciaslotes) {
		      	  if (prod.Selecionado == 1) {
		      		  selecionado = prod;
		      		  break;
		      	  }
		      }
		}
		
		if (selecionado == null) {
			new Alert(mctx).ShowInfoAlert("Atenção", "Tem que selecionar o produto!", "Ok");
			return;
		}
		
		// ProdutoReferencias comes from the first row of the lookup and is the same for every
		// entry. For such products, an entry whose seven reference fields are all blank after
		// trimming is refused.
		if (selecionado.ProdutoReferencias == 1) {			
			if (selecionado.Estacao.trim().length() + 
				selecionado.Sexo.trim().length() +
				selecionado.Referencia.trim().length() +
				selecionado.Modelo.trim().length() +
				selecionado.Cor.trim().length() +
				selecionado.Tamanho.trim().length() +
				selecionado.Comprimento.trim().length() == 0) {
				new Alert(mctx).ShowInfoAlert("Atenção", "Produto com tratamento de referências sem histórico no armazém selecionado!", "Ok");
				return;
			}			
		}
		
		LinhaDoc linha;		
		linha = new LinhaDoc();
		
		linha.produto_ol = selecionado;
		
		linha.tipomov = m_tipo;
		// The warehouse is read from the selector at save time. The location, lot and reference
		// values travel inside produto_ol instead.
		linha.fornece = m_fornece.Codigo;		
		linha.armazem = eselArmazem.GetChave();
		// In edit mode the shown quantity is sent unchanged. In insert mode it is passed through
		// Funcoes.Produto_MultiplosUnidade with m_produto.MultiplosUnidade. m_produto is the entry
		// chosen when the list loaded, which can differ from the row selected since.
		if (m_modo.equals("A")){
			linha.quantidade = evalQuantidade.getValor();
		}else{
			linha.quantidade = Funcoes.Produto_MultiplosUnidade(m_produto.MultiplosUnidade,evalQuantidade.getValor());			
		}
		
		linha.observacoes = txtObservacoes.getText().toString();
		
		linha.SAFT_SerialNumber = txtSerialNumber.getText().toString();
		
		// A UDI is attached only for medical-device products whose barcode content came from the
		// Zebra scanner. Typed or camera-scanned codes leave UDI as the LinhaDoc constructor set
		// it.
		if (m_produto.DispositivoMedic == 1 && mConteudoCodBarras != null) {
			linha.UDI = mConteudoCodBarras.getUDI();
		}
		
		if (linha.produto_ol == null) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Não selecionou nenhum produto!", "OK").show();
			return;
		}
		// Zero passes this check; only values below 0 are refused.
		if (linha.quantidade < 0) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Não pode lançar quantidades negativas!", "OK").show();
			return;
		}
		
		if (linha.preco < 0) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Não pode lançar preços negativos!", "OK").show();
			return;
		}
		if (linha.d1 < 0 || linha.d2 < 0 || linha.d3 < 0) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Não pode lançar descontos negativos!", "OK").show();
			return;
		}
		if (linha.d1 > 100 || linha.d2 > 100 || linha.d3 > 100) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Não pode lançar descontos superiores a 100%!", "OK").show();
			return;
		}
		
		if (linha.d1 > linha.produto_ol.MaxDesconto1) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Desconto 1 superior ao permitido ("+ linha.produto_ol.MaxDesconto1 + "%)!", "OK").show();
			return;
		}
		if (linha.d2 > linha.produto_ol.MaxDesconto2) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Desconto 2 superior ao permitido ("+ linha.produto_ol.MaxDesconto2 + "%)!", "OK").show();
			return;
		}
		if (linha.d3 > linha.produto_ol.MaxDesconto3) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Desconto 3 superior ao permitido ("+ linha.produto_ol.MaxDesconto3 + "%)!", "OK").show();
			return;
		}
		
		// Stock is enforced only when all three hold: the entry controls stock, the movement
		// type's AfectaStk is "S+", and the quantity exceeds the summed Existencia. For example,
		// Existencia 5 with quantity 6 is refused, while quantity 5 passes.
		if (linha.produto_ol.CtrlExistencia == 1 && 
			m_tipoobj.AfectaStk.equals("S+") &&
			    linha.quantidade > linha.produto_ol.Existencia) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("ATENÇÃO", "Não pode lançar mais do que a existência disponível!", "OK").show();
			return;
		}
		
		
		// Only a fully validated line gets here. Saving then continues off the UI thread.
		GravaLinha0(linha);
	}
	
		
	/**
	 * Holder for one line to save. The constructor gives every field a neutral value, so fields
	 * GravaLinha leaves untouched still serialize in the request.
	 */
	private class LinhaDoc {
		LinhaDoc() {
			produto_ol = null;
			quantidade = 0;
			preco = 0;
			d1 = 0;
			d2 = 0;
			d3 = 0;
			armazem = "";
			fornece = "";
			tipomov = "";
			observacoes = "";
			eselPrecoChave = "";
			SAFT_SerialNumber = ""; 
			
			OutUniCod="";
			OutUniQuant=0D;
			
			PCusto=0D;
			PCompra=0D;

			ActualizaCustosPDiversos=0;
			
			UDI="";
		}
		
		Produto_OL produto_ol;
		double quantidade;
		double preco;
		double d1,d2,d3;
		String armazem;
		String fornece;
		String tipomov;
		String observacoes;
		String eselPrecoChave;
		String SAFT_SerialNumber;
		
		String OutUniCod;
		double OutUniQuant;

		
		double PCusto;
		double PCompra;
		
		int ActualizaCustosPDiversos;
		
		String UDI;
	}
	
	/**
	 * Single entry point from validation to the network save. Each call starts a new GravaLinha1
	 * task.
	 */
	private void GravaLinha0(LinhaDoc linha) {		
		new GravaLinha1(linha).execute();
	}
	
	/**
	 * Sends the line through the _GravaLinha SOAP call. doInBackground returns true only when the
	 * call completes and the reply does not start with exp_; onPostExecute reacts on the UI
	 * thread.
	 */
	private class GravaLinha1 extends AsyncTask <Void,Void,Boolean> {
		LinhaDoc linha;
		
		public GravaLinha1(LinhaDoc linha){
			this.linha = linha;
		}
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A missing barcode object is replaced with an empty ConteudoCodBarras so the
			// codbarras getters below can be called. LimpaTudo(true) after a successful save sets
			// the field back to null.
			if (mConteudoCodBarras == null) {
				mConteudoCodBarras = new ConteudoCodBarras();
			}
			String urlLocation = MainMod.WS_AUtilService_ServerAddress;
			boolean bTudoCerto = false;
			String provPreco1 = "S";
			String provPreco2 = "";			
			
			if ((linha.produto_ol.PrecoEmPromocao.equals("S") && linha.produto_ol.DescontoEmPromocao.equals("S")) || linha.produto_ol.DescontoEmPromocao.equals("S")) {
				provPreco1 = "NS";
				provPreco2 = "";
			} else if (linha.produto_ol.PrecoEmPromocao.equals("S")) { // Preço em Promoção
				provPreco1="NS";
				provPreco2 = "";
			} else if (!(
					linha.produto_ol.PrecoVenda1==linha.preco ||
					linha.produto_ol.PrecoVenda2==linha.preco ||
					linha.produto_ol.PrecoVenda3==linha.preco ||
					linha.produto_ol.PrecoVenda4==linha.preco ||
					linha.produto_ol.PrecoVenda5==linha.preco ||
					linha.produto_ol.PrecoVenda6==linha.preco ||
					linha.produto_ol.PrecoVenda7==linha.preco 
				)) {
				provPreco1="NS";
				provPreco2="PREÇO";
			}
				
	        // Each addProperty appends one named child element to the request. Names and values
	        // here are what the service binds, so renaming one changes what the server receives.
	        SoapObject request = new SoapObject("http://tempuri.org/",m_op + "_GravaLinha");
	     
	        PropertyInfo _pp = new PropertyInfo();
	        _pp.setName("pp");
	        _pp.setValue(123456);
	        _pp.setType(Integer.class);
	        request.addProperty(_pp);
	        
	        // This and the following six properties pass the server, database and login settings
	        // held in MainMod, including the LIC variants. The other two calls send only the first
	        // four.
	        PropertyInfo _sqlServer = new PropertyInfo();
	        _sqlServer.setName("sqlServer");
	        _sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
	        _sqlServer.setType(String.class);
	        request.addProperty(_sqlServer);
	        
	        
	        PropertyInfo _dbName = new PropertyInfo();
	        _dbName.setName("dbName");
	        _dbName.setType(String.class);
	        _dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
	        request.addProperty(_dbName);
	        
	        PropertyInfo _uid = new PropertyInfo();
	        _uid.setName("uid");
	        _uid.setType(String.class);
	        _uid.setValue(MainMod.WS_AUtilService_SQLLogin);
	        request.addProperty(_uid);
	        
	        PropertyInfo _pwd = new PropertyInfo();
	        _pwd.setName("pwd");
	        _pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
	        _pwd.setType(String.class);
	        request.addProperty(_pwd);
	        
	        PropertyInfo _sl = new PropertyInfo();
	        _sl.setName("sl");
	        _sl.setValue(MainMod.WS_AUtilService_SQLServerLIC);
	        _sl.setType(String.class);
	        request.addProperty(_sl);
	        
	        PropertyInfo _ul = new PropertyInfo();
	        _ul.setName("ul");
	        _ul.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
	        _ul.setType(String.class);
	        request.addProperty(_ul);

	        PropertyInfo _pl = new PropertyInfo();
	        _pl.setName("pl");
	        _pl.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
	        _pl.setType(String.class);
	        request.addProperty(_pl);
	        
	        // Identifica ties the save to the edited line; inserts send it blank.
	        String prop_identifica = "";
	        if(m_linha_altera != null)
	        {
	        	prop_identifica = m_linha_altera.Identifica;
	        }
	        
	        PropertyInfo _identifica = new PropertyInfo();
	        _identifica.setName("identifica");
	        _identifica.setValue(prop_identifica);
	        _identifica.setType(String.class);
	        request.addProperty(_identifica);
	        
	        PropertyInfo _tipomov = new PropertyInfo();
	        _tipomov.setName("tipomov");
	        _tipomov.setValue(linha.tipomov);
	        _tipomov.setType(String.class);
	        request.addProperty(_tipomov);

	        PropertyInfo _fornece = new PropertyInfo();
	        // The element name comes from m_entidade, so the same code works for any entity name
	        // set in that field.
	        _fornece.setName(m_entidade);
	        _fornece.setValue(linha.fornece);
	        _fornece.setType(String.class);
	        request.addProperty(_fornece);
	        
	        // The code sent is the selected entry's Codigo, not the text in the product field.
	        // That field may still show the uncut barcode text.
	        PropertyInfo _produto = new PropertyInfo();
	        _produto.setName("produto");
	        _produto.setValue(linha.produto_ol.Codigo);
	        _produto.setType(String.class);
	        request.addProperty(_produto);
	        
	        PropertyInfo _armazem = new PropertyInfo();
	        _armazem.setName("armazem");
	        _armazem.setValue(linha.armazem);
	        _armazem.setType(String.class);
	        request.addProperty(_armazem);	        
	        	        
	        PropertyInfo _quantidade = new PropertyInfo();
	        _quantidade.setName("quantidade");
	        _quantidade.setValue(linha.quantidade);
	        _quantidade.setType(Double.class);
	        request.addProperty(_quantidade);

	        // Location, lot, lot dates and the reference fields all come from the selected entry.
	        // The location selector only influenced the lookup.
	        PropertyInfo _localizacao = new PropertyInfo();
	        _localizacao.setName("localizacao");
	        _localizacao.setValue(linha.produto_ol.Localizacao);
	        _localizacao.setType(String.class);
	        request.addProperty(_localizacao);
	        
	        PropertyInfo _lote = new PropertyInfo();
	        _lote.setName("lote");
	        _lote.setValue(linha.produto_ol.Lote);
	        _lote.setType(String.class);
	        request.addProperty(_lote);
	        
	        PropertyInfo _loteDataValidade = new PropertyInfo();
	        _loteDataValidade.setName("loteDataValidade");
	        _loteDataValidade.setValue(linha.produto_ol.LoteDataValidade);
	        _loteDataValidade.setType(String.class);
	        request.addProperty(_loteDataValidade);
			
	        PropertyInfo _loteDataFabrico = new PropertyInfo();
	        _loteDataFabrico.setName("loteDataFabrico");
	        _loteDataFabrico.setValue(linha.produto_ol.LoteDataFabrico);
	        _loteDataFabrico.setType(String.class);
	        request.addProperty(_loteDataFabrico);
	        
	        PropertyInfo _estacao = new PropertyInfo();
	        _estacao.setName("estacao");
	        _estacao.setValue(linha.produto_ol.Estacao);
	        _estacao.setType(String.class);
	        request.addProperty(_estacao);
	        
	        PropertyInfo _sexo = new PropertyInfo();
	        _sexo.setName("sexo");
	        _sexo.setValue(linha.produto_ol.Sexo);
	        _sexo.setType(String.class);
	        request.addProperty(_sexo);

	        PropertyInfo _referencia = new PropertyInfo();
	        _referencia.setName("referencia");
	        _referencia.setValue(linha.produto_ol.Referencia);
	        _referencia.setType(String.class);
	        request.addProperty(_referencia);
	        
	        PropertyInfo _modelo = new PropertyInfo();
	        _modelo.setName("modelo");
	        _modelo.setValue(linha.produto_ol.Modelo);
	        _modelo.setType(String.class);
	        request.addProperty(_modelo);
	        
	        PropertyInfo _cor = new PropertyInfo();
	        _cor.setName("cor");
	        _cor.setValue(linha.produto_ol.Cor);
	        _cor.setType(String.class);
	        request.addProperty(_cor);
	        
	        PropertyInfo _tamanho = new PropertyInfo();
	        _tamanho.setName("tamanho");
	        _tamanho.setValue(linha.produto_ol.Tamanho);
	        _tamanho.setType(String.class);
	        request.addProperty(_tamanho);

	        PropertyInfo _comprimento = new PropertyInfo();
	        _comprimento.setName("comprimento");
	        _comprimento.setValue(linha.produto_ol.Comprimento);
	        _comprimento.setType(String.class);
	        request.addProperty(_comprimento);
	        
	        PropertyInfo _ref_fornecedor = new PropertyInfo();
	        _ref_fornecedor.setName("ref_fornecedor");
	        _ref_fornecedor.setValue(linha.produto_ol.Fornecedor);
	        _ref_fornecedor.setType(String.class);
	        request.addProperty(_ref_fornecedor);
	        	               	
	        // The user comes from the Utilizador extra. The value of m_vendedor goes under
	        // "vendedor" here, while the _1 lookup sends it as "vendedor_pda".
	        PropertyInfo _utilizador = new PropertyInfo();
	        _utilizador.setName("utilizador");
	        _utilizador.setValue(m_utilizador.Utilizador);
	        _utilizador.setType(String.class);
	        request.addProperty(_utilizador);
	        
	        PropertyInfo _vendedor = new PropertyInfo();
	        _vendedor.setName("vendedor");
	        _vendedor.setValue(m_vendedor);
	        _vendedor.setType(String.class);
	        request.addProperty(_vendedor);
	        	        
	        PropertyInfo _outUniCod = new PropertyInfo();
	        _outUniCod.setName("outunicod");
	        _outUniCod.setValue(linha.OutUniCod);
	        _outUniCod.setType(String.class);
	        request.addProperty(_outUniCod);
	        
	        PropertyInfo _outUniQuant = new PropertyInfo();
	        _outUniQuant.setName("outuniquant");
	        _outUniQuant.setValue(linha.OutUniQuant);
	        _outUniQuant.setType(Double.class);
	        request.addProperty(_outUniQuant);	        
	        
	        PropertyInfo _SAFT_SerialNumber = new PropertyInfo();
	        _SAFT_SerialNumber.setName("saft_serialnumber");
	        _SAFT_SerialNumber.setValue(linha.SAFT_SerialNumber);
	        _SAFT_SerialNumber.setType(String.class);
	        request.addProperty(_SAFT_SerialNumber);
	        
	        PropertyInfo _UDI = new PropertyInfo();
	        _UDI.setName("udi");
	        _UDI.setValue(linha.UDI);
	        _UDI.setType(String.class);
	        request.addProperty(_UDI);
	        
	        
	        // These values are read from the barcode object, which the first step of this method
	        // guarantees is not null. A save without a Zebra scan sends whatever an empty
	        // ConteudoCodBarras returns.
	        PropertyInfo _codBarras_Tipo = new PropertyInfo();
	        _codBarras_Tipo.setName("codbarras_tipo");
	        _codBarras_Tipo.setValue(mConteudoCodBarras.getTipoCodigo());
	        _codBarras_Tipo.setType(String.class);
	        request.addProperty(_codBarras_Tipo);
	        
	        PropertyInfo _codBarras_Produto = new PropertyInfo();
	        _codBarras_Produto.setName("codbarras_produto");
	        _codBarras_Produto.setValue(mConteudoCodBarras.getCodProduto());
	        _codBarras_Produto.setType(String.class);
	        request.addProperty(_codBarras_Produto);
	        
	        PropertyInfo _codBarras_NumSerie = new PropertyInfo();
	        _codBarras_NumSerie.setName("codbarras_numserie");
	        _codBarras_NumSerie.setValue(mConteudoCodBarras.getNumSerie());
	        _codBarras_NumSerie.setType(String.class);
	        request.addProperty(_codBarras_NumSerie);
	        
	        PropertyInfo _codBarras_DataValidade = new PropertyInfo();
	        _codBarras_DataValidade.setName("codbarras_datavalidade");
	        _codBarras_DataValidade.setValue(mConteudoCodBarras.getDataValidadeOriginal());
	        _codBarras_DataValidade.setType(String.class);
	        request.addProperty(_codBarras_DataValidade);
	        
	        PropertyInfo _codBarras_NumeroNacional = new PropertyInfo();
	        _codBarras_NumeroNacional.setName("codbarras_numeronacional");
	        _codBarras_NumeroNacional.setValue(mConteudoCodBarras.getNumeroNacional());
	        _codBarras_NumeroNacional.setType(String.class);
	        request.addProperty(_codBarras_NumeroNacional);
	        
	        // Cleared just before the call so a success leaves no old message behind.
	        lastErrorMsg = "";
	      
	        // Desativar Keep-Alive
	        System.setProperty("http.keepAlive", "false");	      
	        
	        // dotNet makes ksoap2 encode the request the way a .NET SOAP service expects.
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);	        
	        
	        // Needed to process double (wcf .net compatibility)
	        MarshalDouble md = new MarshalDouble();
	        md.register(envelope);
	        
	        envelope.dotNet = true;
	        	        
	        envelope.setOutputSoapObject(request);
        
	        // Timeout of 600000 ms, that is 10 minutes, for the HTTP exchange.
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(urlLocation,600000);
	        try
	        {
	        	String action = "http://tempuri.org/IAndroidImport/" + m_op + "_GravaLinha";
	        	
	        	//this is the actual part that will call the webservice
	        	androidHttpTransport.call(action, envelope);
	      
	        	// Get the SoapResult from the envelope body.
	        	Object response = envelope.getResponse();
	        	String  resultsRequestSOAP = response.toString();
	        	
	        		// The server reports its own errors as a normal reply starting with exp_, in
	        		// any letter case, and that text is kept for the alert. Any other reply counts
	        		// as success, and its content is not read further.
	        		if (resultsRequestSOAP.toLowerCase().startsWith("exp_")) {
	        			lastErrorMsg = resultsRequestSOAP;
	        			bTudoCerto = false;
	        			return bTudoCerto;	
	        		}
	        		
	        		bTudoCerto = true;                  
	        }
	        catch (ConnectException cex) {
	        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	        	bTudoCerto = false;
	        }
	        catch (Exception ex) {
	        	lastErrorMsg = ex.getMessage();
	        	bTudoCerto = false;
	        }
	        
	        return bTudoCerto;	
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {			
			super.onPostExecute(result);
			// After a successful save the whole line is reset. Insert mode stays open for the next
			// product with focus on the code field, while edit mode closes the screen.
			if (result) {
				LimpaTudo(true);
				if (m_modo.equals("N")) {
					Toast.makeText(mctx, "Lançamento registado com sucesso!", Toast.LENGTH_LONG).show();
					txtProduto.requestFocus();			
				} else {					
					Toast.makeText(mctx, "Lançamento alterado com sucesso!", Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// A failure plays the fail sound and shows the server or exception text filtered
				// by MainMod.FiltraMsgExcep, keeping the entered line so it can be retried.
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("ATENÇÃO", MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();				
			}
		}		
	}

	private boolean mValidadandoPro = false;
	private boolean mEvalQuantExec = false;
	
	/**
	 * When true, the Zebra listener ignores scans; nothing in this class sets it.
	 */
	private boolean mInibirLanca = false;
	
	/**
	 * Filled from the Modo extra in onCreate; many branches compare it with "A" or "N".
	 */
	String m_modo ="";
	/**
	 * Parsed content of the last Zebra scan. It is set by the scan listener and cleared by
	 * LimpaTudo(true) or a blank scan. LoadDadosProduto and GravaLinha1 read it.
	 */
	private ConteudoCodBarras mConteudoCodBarras = null;
		
	/**
	 * Reads the first ParamGeral row of DB_Online_Init into the static Settings. When the query
	 * returns no row, the previous static values remain: the class defaults on first use, or the
	 * values left by an earlier screen.
	 */
	private class LoadSettings extends AsyncTask<Void,Void,Void> {		
		@Override
		protected Void doInBackground(Void... params) {
			DB_Transf db = new DB_Transf(mctx,MainMod.DB_Online_Init);
			db.open();
			Cursor c = db.Database().rawQuery("Select * from ParamGeral", null);		
			
			if (c!=null) {
				if (c.moveToFirst()) {
					Settings.ZerarProduto = c.getInt(c.getColumnIndex("ZerarProduto"));
					
					Settings.CasaDec = c.getInt(c.getColumnIndex("CasaDec"));
					Settings.CasaDecPreco = c.getInt(c.getColumnIndex("CasaDecPreco"));
					Settings.CasaDecQuant = c.getInt(c.getColumnIndex("CasaDecQuant"));
					
					Settings.NomeEstacao = c.getString(c.getColumnIndex("NomeEstacao"));
					Settings.NomeSexo = c.getString(c.getColumnIndex("NomeSexo"));
					Settings.NomeReferencia = c.getString(c.getColumnIndex("NomeReferencia"));
					Settings.NomeModelo = c.getString(c.getColumnIndex("NomeModelo"));
					Settings.NomeReferencia = c.getString(c.getColumnIndex("NomeReferencia"));
					Settings.NomeCor = c.getString(c.getColumnIndex("NomeCor"));
					Settings.NomeTamanho = c.getString(c.getColumnIndex("NomeTamanho"));
					Settings.NomeComprimento = c.getString(c.getColumnIndex("NomeComprimento"));					
					Settings.ArmazemDef = c.getString(c.getColumnIndex("ArmazemDef"));
					Settings.QuantDef = c.getDouble(c.getColumnIndex("QuantDef"));
					Settings.AltArmazem = c.getInt(c.getColumnIndex("AltArmazem"));
					
					Settings.ParaQuant = c.getInt(c.getColumnIndex("ParaQuant"));
					Settings.ParaPreco = c.getInt(c.getColumnIndex("ParaPreco"));
					Settings.ParaDesc1 = c.getInt(c.getColumnIndex("ParaDesc1"));
					Settings.ParaDesc2 = c.getInt(c.getColumnIndex("ParaDesc2"));
					Settings.ParaDesc3 = c.getInt(c.getColumnIndex("ParaDesc3"));
					Settings.ParaObsLin = c.getInt(c.getColumnIndex("ParaObsLin"));								
				}
				c.close();
			}
			db.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// This runs last in the startup chain, after both selectors have their lists. The
			// quantity field takes its number of decimals from CasaDecQuant.
			evalQuantidade.setNumDec(Settings.CasaDecQuant);
			
			// An AltArmazem of 0 locks the warehouse selector; any other value unlocks it.
			if (Settings.AltArmazem == 0) {
				eselArmazem.setEnabled(false);
			} else {
				eselArmazem.setEnabled(true);
			}
			
			if(m_modo.equals("A")) {
				// Carregar dados
				if(m_linha_altera!=null){
					// Armazem primeiro
					eselArmazem.SetChave(m_linha_altera.Armazem);	
					// Dados do Produto
					txtProduto.setText(m_linha_altera.Codigo);
					// In edit mode the stored warehouse is selected first, because GravaLinha
					// reads the warehouse from the selector when saving. The stored code is then
					// looked up again through the normal Ver produto path.
					butVerProduto.performClick();						
				}
			
			} else {						
				// In insert mode the default warehouse from ParamGeral is selected. This SetChave
				// call runs after LoadEselArmLoc's own call for ArmazemOrigem.
				eselArmazem.SetChave(Settings.ArmazemDef);
			}
			
			// The list header captions take the names configured in ParamGeral, so the columns
			// match the reference fields shown in each row.
			tv_cabEstacao.setText(Settings.NomeEstacao);
			tv_cabSexo.setText(Settings.NomeSexo);
			tv_cabReferencia.setText(Settings.NomeReferencia);
			tv_cabModelo.setText(Settings.NomeModelo);
			tv_cabCor.setText(Settings.NomeCor);
			tv_cabTamanho.setText(Settings.NomeTamanho);
			tv_cabComprimento.setText(Settings.NomeComprimento);				
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Builds the warehouse and location lists from DB_Online_Init in the background, fills both
	 * selectors on the UI thread, and then starts LoadSettings.
	 */
	private class LoadEselArmLoc extends AsyncTask <Void,Void,String> {
		private StringBuilder mListaLoc;
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Init);
			db.open();
			// Records have the form key, field separator, label, record separator. The first
			// record has no key, only the heading text. For example, code A1 described as Central
			// adds A1, separator, "[A1] Central", record separator.
			StringBuilder lista = new StringBuilder();
			lista.append(MainMod.Esel_SepField);
			lista.append("ARMAZÉM");
			lista.append(MainMod.Esel_SepReg);
			
			Cursor c = db.Database().rawQuery(
					" Select Codigo,Descricao from Armazens order by Codigo " , null);			
			while (c.moveToNext()) {
				lista.append(c.getString(c.getColumnIndex("Codigo")));
				lista.append(MainMod.Esel_SepField);
				lista.append("[" + c.getString(c.getColumnIndex("Codigo")) + "] ");			
				lista.append(c.getString(c.getColumnIndex("Descricao")));
				lista.append(MainMod.Esel_SepReg);
			}			
			c.close();
			
			// Locations use the same record form but without a heading record. The list is kept in
			// a field so onPostExecute can hand it to eselLocalizacao.
			mListaLoc = new StringBuilder();			
			c = db.Database().rawQuery("Select Codigo, Descricao from Localizacao Order by Codigo", null);
			while (c.moveToNext()) {				
				mListaLoc.append(c.getString(c.getColumnIndex("Codigo")));
				mListaLoc.append(MainMod.Esel_SepField);
				mListaLoc.append("[" + c.getString(c.getColumnIndex("Codigo")) + "] ");			
				mListaLoc.append(c.getString(c.getColumnIndex("Descricao")));
				mListaLoc.append(MainMod.Esel_SepReg);				
			}
			c.close();
			
			db.close();
			
			
			return lista.toString();
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			eselArmazem.SetLista(result, MainMod.Esel_SepField,MainMod.Esel_SepReg);
			
			// A non-blank ArmazemOrigem on the user preselects that warehouse. LoadSettings then
			// calls SetChave again.
			if(m_utilizador.ArmazemOrigem.trim().length() > 0)
				eselArmazem.SetChave(m_utilizador.ArmazemOrigem);
			eselLocalizacao.SetLista(mListaLoc.toString(), MainMod.Esel_SepField,MainMod.Esel_SepReg);
			// Starting LoadSettings here rather than in parallel guarantees the selectors already
			// hold their lists when it sets keys.
			new LoadSettings().execute();			
		}
	};
	
	/**
	 * Turns the downloaded Produto rows into m_referenciaslotes. It first reads the lot-ordering
	 * settings, then builds the ordered query, merges duplicate combinations and picks a default
	 * entry. onPostExecute then filters by scanned lot, runs the block checks, builds the adapter
	 * and may save automatically.
	 */
	private class LoadDadosProduto extends AsyncTask <Void,Void,Produto_OL> {
				
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();			
		}
		
		@Override
		protected Produto_OL doInBackground(Void... params) {
			Produto_OL rp = null;
			// A new list object replaces the field on each run, so the adapter created at the end
			// always wraps the list built by this run.
			m_referenciaslotes = new ArrayList<Produto_OL>();
			mDescProQuant = new ArrayList<CTabDescProQuant>();
								
			int xFormulaLote = 0;
			int xControlaDataValidade_Fabrico = 0;
			int xProdutoReferencias = 0;
			
			DB_Transf dbt = new DB_Transf(mctx,MainMod.DB_Online_Transf);
			// The first query below reads ProdutoReferencias, FormulaLote and
			// ControlaDataValidade_Fabrico from the single row with the highest Existencia, with
			// ties broken by Localizacao descending.
			dbt.open();
			
			// Query Produto
			Cursor c= dbt.Database().rawQuery("Select ProdutoReferencias, FormulaLote,ControlaDataValidade_Fabrico" 
					+ " from Produto order by Existencia Desc, Localizacao Desc Limit 1 ",null);
			
			if (c!=null) {
				if (c.moveToFirst()) {
					xFormulaLote = c.getInt(c.getColumnIndex("FormulaLote"));
					xControlaDataValidade_Fabrico = c.getInt(c.getColumnIndex("ControlaDataValidade_Fabrico"));
					xProdutoReferencias = c.getInt(c.getColumnIndex("ProdutoReferencias"));
				} else {
					// With no row, or a null cursor in the branch below, the defaults are
					// FormulaLote 3 (order by Lote), ControlaDataValidade_Fabrico 1 and
					// ProdutoReferencias 0.
					xFormulaLote = 3;
					xControlaDataValidade_Fabrico = 1;
					xProdutoReferencias = 0;
				}
				c.close();
			} else {
				xFormulaLote = 3;
				xControlaDataValidade_Fabrico = 1;
				xProdutoReferencias = 0;
			}
			
			// FormulaLote 1 sorts by date ascending and 2 by date descending, with Lote ascending
			// to break ties; 3 sorts by Lote; any other value sorts by stock then location. The
			// date is LoteDataFabrico when ControlaDataValidade_Fabrico is 1 and LoteDataValidade
			// when it is 2, and any other value adds no ORDER BY. For example, FormulaLote 2 with
			// 2 lists the latest validity first.
			StringBuilder qProduto = new StringBuilder("Select * from Produto ");		
			
			if (xFormulaLote==1) { // Asc
				if (xControlaDataValidade_Fabrico==1) { // Fabrico
					qProduto.append(" Order By LoteDataFabrico,Lote ");
				} 
				if (xControlaDataValidade_Fabrico==2) { // Validade
					qProduto.append(" Order By LoteDataValidade,Lote ");
				}
			} else if (xFormulaLote==2) { // Desc
				if (xControlaDataValidade_Fabrico==1) { // Fabrico
					qProduto.append(" Order By LoteDataFabrico desc,Lote asc");
				} 
				if (xControlaDataValidade_Fabrico==2) { // Validade
					qProduto.append(" Order By LoteDataValidade desc,Lote asc");
				}
			} else if (xFormulaLote==3) { // Alfabetico
				qProduto.append(" Order By Lote ");
			} else {
				qProduto.append(" Order by Existencia Desc, Localizacao Desc");
			}
			
			// No WHERE clause: every row of the Produto table in the file just written by
			// GetData_OL_DevGuiasFor_Ins_1 is read.
			c = dbt.Database().rawQuery(qProduto.toString(),null);
			if (c!=null) {
				// Counts distinct entries only, so kk is 1 exactly while the first new entry is
				// being built.
				int kk=0; // Nº Lotes/Referências
				while (c.moveToNext()) {	
					int quebra=0;
					// In edit mode, rows from any warehouse other than the edited line's are
					// skipped before merging.
					if (m_modo.equals("A")) {
						if (!c.getString(c.getColumnIndex("Armazem")).equals(m_linha_altera.Armazem)) {
							quebra=1; // Saltar para o próximo...
						}
					}	
					if (quebra==0) {
						Produto_OL itemprod = new Produto_OL();		
													
						itemprod.Codigo = c.getString(c.getColumnIndex("Codigo"));
						String currCodigo = itemprod.Codigo;		
						
						
						// The merge key is code, lot, the seven reference fields and supplier;
						// Armazem and Localizacao are not part of it. For example, two rows for
						// lot L1 with Existencia 3 and 2 become one entry with 5, keeping the
						// first row's location.
						boolean found=false;  // agregar itens repetidos
						for(Produto_OL prod : m_referenciaslotes) {
				      	  if (prod.Codigo.equals(currCodigo) &&
				      		  prod.Lote.equals(c.getString(c.getColumnIndex("Lote"))) &&
				      		  prod.Estacao.equals(c.getString(c.getColumnIndex("Estacao"))) &&
				      		  prod.Sexo.equals(c.getString(c.getColumnIndex("Sexo"))) &&
				      		  prod.Referencia.equals(c.getString(c.getColumnIndex("Referencia"))) &&
				      		  prod.Modelo.equals(c.getString(c.getColumnIndex("Modelo"))) &&
				      		  prod.Cor.equals(c.getString(c.getColumnIndex("Cor"))) &&
				      		  prod.Tamanho.equals(c.getString(c.getColumnIndex("Tamanho"))) &&
				      		  prod.Comprimento.equals(c.getString(c.getColumnIndex("Comprimento"))) &&
				      		  prod.Fornecedor.equals(c.getString(c.getColumnIndex("Fornecedor"))))	{		      		  
				      			found=true;
				      			prod.Existencia=prod.Existencia+c.getDouble(c.getColumnIndex("Existencia"));
				      			break;
				      	  }
				      }
						
						// Only a new combination copies the full row; later duplicates only add
						// their Existencia to the entry already in the list.
						if (!found) {
							kk++;
							itemprod.Descricao = c.getString(c.getColumnIndex("Descricao"));
							itemprod.IvaTabVenda = c.getString(c.getColumnIndex("IvaTabVenda"));
							itemprod.IvaTaxaVenda = c.getDouble(c.getColumnIndex("IvaTaxaVenda"));
							itemprod.IvaIncluido = c.getInt(c.getColumnIndex("IvaIncluido"));
							itemprod.TipoProduto = c.getString(c.getColumnIndex("TipoProduto"));
							itemprod.Armazem = c.getString(c.getColumnIndex("Armazem"));
							itemprod.Localizacao = c.getString(c.getColumnIndex("Localizacao"));
							itemprod.Lote = c.getString(c.getColumnIndex("Lote"));
							itemprod.Estacao = c.getString(c.getColumnIndex("Estacao"));
							itemprod.Sexo = c.getString(c.getColumnIndex("Sexo"));
							itemprod.Referencia = c.getString(c.getColumnIndex("Referencia"));
							itemprod.Modelo = c.getString(c.getColumnIndex("Modelo"));
							itemprod.Cor = c.getString(c.getColumnIndex("Cor"));
							itemprod.Tamanho = c.getString(c.getColumnIndex("Tamanho"));
							itemprod.Comprimento = c.getString(c.getColumnIndex("Comprimento"));
							itemprod.Fornecedor = c.getString(c.getColumnIndex("Fornecedor"));
							itemprod.Existencia =  c.getDouble(c.getColumnIndex("Existencia"));
							itemprod.PrecoVenda = c.getDouble(c.getColumnIndex("PrecoVenda"));
							itemprod.PrecoVendaSemIva = c.getDouble(c.getColumnIndex("PrecoVendaSemIva"));				
							itemprod.PrecoVenda1 = c.getDouble(c.getColumnIndex("PrecoVenda1"));
							itemprod.PrecoVenda2 = c.getDouble(c.getColumnIndex("PrecoVenda2"));
							itemprod.PrecoVenda3 = c.getDouble(c.getColumnIndex("PrecoVenda3"));
							itemprod.PrecoVenda4 = c.getDouble(c.getColumnIndex("PrecoVenda4"));
							itemprod.PrecoVenda5 = c.getDouble(c.getColumnIndex("PrecoVenda5"));
							itemprod.PrecoVenda6 = c.getDouble(c.getColumnIndex("PrecoVenda6"));
							itemprod.PrecoVenda7 = c.getDouble(c.getColumnIndex("PrecoVenda7"));
							itemprod.PrecoLote = c.getDouble(c.getColumnIndex("PrecoLote"));
							itemprod.PrecoEmPromocao = c.getString(c.getColumnIndex("PrecoEmPromocao"));
							itemprod.DescontoEmPromocao = c.getString(c.getColumnIndex("DescontoEmPromocao"));
							itemprod.Desconto1 = c.getDouble(c.getColumnIndex("Desconto1"));
							itemprod.Desconto2 = c.getDouble(c.getColumnIndex("Desconto2"));
							itemprod.Desconto3 = c.getDouble(c.getColumnIndex("Desconto3"));
							itemprod.MaxDesconto1 = c.getDouble(c.getColumnIndex("MaxDesconto1"));
							itemprod.MaxDesconto2 = c.getDouble(c.getColumnIndex("MaxDesconto2"));
							itemprod.MaxDesconto3 = c.getDouble(c.getColumnIndex("MaxDesconto3"));
							itemprod.UnidadeVenda = c.getString(c.getColumnIndex("UnidadeVenda"));
							itemprod.Vendedor = c.getString(c.getColumnIndex("Vendedor"));
							itemprod.SAFT_SerialNumber = c.getString(c.getColumnIndex("SAFT_SerialNumber"));
							itemprod.SAFT_SerialNumberT = c.getString(c.getColumnIndex("SAFT_SerialNumberT"));
							
							// Movement types with AfectaStk "NA" never control stock, whatever the
							// row says, so GravaLinha's stock check cannot apply to them.
							if (m_tipoobj.AfectaStk.equals("NA")) {
								itemprod.CtrlExistencia = 0;
							} else {
								itemprod.CtrlExistencia = c.getInt(c.getColumnIndex("CtrlExistencia"));
							}
							itemprod.LoteDataFabrico = c.getString(c.getColumnIndex("LoteDataFabrico"));
							itemprod.LoteDataValidade = c.getString(c.getColumnIndex("LoteDataValidade"));
							itemprod.ProdutoDiversos = c.getInt(c.getColumnIndex("ProdutoDiversos"));
							itemprod.ProdutoOutUni = c.getInt(c.getColumnIndex("ProdutoOutUni"));		
							itemprod.OutUniDefault = c.getString(c.getColumnIndex("OutUniDefault"));
							itemprod.ProdutoServicos = c.getInt(c.getColumnIndex("ProdutoServicos"));
							itemprod.ClienteIRS = c.getInt(c.getColumnIndex("ClienteIRS"));
							itemprod.ClienteIRSTaxa = c.getInt(c.getColumnIndex("ClienteIRSTaxa"));
							itemprod.PrecoCompra = c.getInt(c.getColumnIndex("PrecoCompra"));			
							itemprod.PrecoCusto = c.getInt(c.getColumnIndex("PrecoCusto"));
							itemprod.DescontoPromocaoValor = c.getInt(c.getColumnIndex("DescontoPromocaoValor"));
							itemprod.ProdutoComposicao = c.getInt(c.getColumnIndex("ProdutoComposicao"));
							itemprod.ProdutoPreco = c.getInt(c.getColumnIndex("ProdutoPreco"));	
							itemprod.InibirMensagemAviso = c.getInt(c.getColumnIndex("InibirMensagemAviso"));
							
							itemprod.FormulaLote = c.getInt(c.getColumnIndex("FormulaLote"));
							itemprod.ControlaDataValidade_Fabrico = c.getInt(c.getColumnIndex("ControlaDataValidade_Fabrico"));
							
							itemprod.Movimenta = c.getInt(c.getColumnIndex("Movimenta"));		
							 itemprod.Movimenta_ClienteProdutos = c.getInt(c.getColumnIndex("Movimenta_ClienteProdutos"));
							 
							 itemprod.CodBarras_ActivaQuant = c.getInt(c.getColumnIndex("CodBarras_ActivaQuant"));
							 itemprod.CodBarras_Quant = c.getDouble(c.getColumnIndex("CodBarras_Quant"));
							 
								itemprod.Medic = c.getInt(c.getColumnIndex("Medic"));
								itemprod.DispositivoMedic = c.getInt(c.getColumnIndex("DispositivoMedic"));			
								itemprod.DispositivoMedicRepeteSerie = c.getInt(c.getColumnIndex("DispositivoMedicRepeteSerie"));								
							 
							 // Copied from the first query onto every entry, so all entries of one
							 // lookup share the same value.
							 itemprod.ProdutoReferencias = xProdutoReferencias;
							 
							 itemprod.MultiplosUnidade = c.getDouble(c.getColumnIndex("MultiplosUnidade"));			
														

							// Modo N: seleciona o primeiro item; modo A: o item da linha a alterar
							if (m_modo.equals("N")) {
								// In insert mode the first distinct entry in query order is
								// preselected. The sort therefore decides the default lot; for
								// example, FormulaLote 1 with validity dates preselects the
								// earliest validity.
								if (kk==1) {
									itemprod.Selecionado=1;
								}
							} else {
								// In edit mode only entries equal to the edited line are
								// preselected.
								if (IsSelecionado_Altera(itemprod)) {
									itemprod.Selecionado=1;
								};
							};
							
							m_referenciaslotes.add(itemprod);
						}
					}
				}
				c.close();
			}
					
			dbt.close();
			
			// The returned entry is the first one flagged as selected, or else the first in the
			// list. The result is null only when no entry was built.
			if (m_referenciaslotes.size()>0) {
				for (Produto_OL item : m_referenciaslotes) {
					if (item.Selecionado==1) {
						rp = item;
						break;
					}
				}					
				// For example, in edit mode with no entry matching the stored line, the first
				// entry is returned but none is flagged, so GravaLinha asks for a selection.
				if (rp==null) {
					rp = m_referenciaslotes.get(0);
				}
			}
			
			return rp;
		}
		
		/**
		 * Compares the trimmed code, lot, location, the seven reference fields and supplier with
		 * the edited line, and any difference gives false. Unlike the merge key, this includes
		 * Localizacao.
		 */
		private boolean IsSelecionado_Altera(Produto_OL item) {
			boolean Ret = item.Codigo.trim().equals(m_linha_altera.Codigo.trim());
							
			if (!item.Lote.trim().equals(m_linha_altera.Lote.trim())) {Ret = false;}
			if (!item.Localizacao.trim().equals(m_linha_altera.Localizacao.trim())) {Ret = false;}
			if (!item.Estacao.trim().equals(m_linha_altera.Estacao.trim())) {Ret = false;}
			if (!item.Sexo.trim().equals(m_linha_altera.Sexo.trim())) {Ret = false;}
			if (!item.Referencia.trim().equals(m_linha_altera.Referencia.trim())) {Ret = false;}
			if (!item.Modelo.trim().equals(m_linha_altera.Modelo.trim())) {Ret = false;}
			if (!item.Cor.trim().equals(m_linha_altera.Cor.trim())) {Ret = false;}
			if (!item.Tamanho.trim().equals(m_linha_altera.Tamanho.trim())) {Ret = false;}
			if (!item.Comprimento.trim().equals(m_linha_altera.Comprimento.trim())) {Ret = false;}
			if (!item.Fornecedor.trim().equals(m_linha_altera.Fornecedor.trim())) {Ret = false;}			
			
			return Ret;
		}
						
		@Override
		protected void onPostExecute(Produto_OL result) {
			super.onPostExecute(result);
		
			// Set before the null check, so a failed lookup also clears m_produto.
			m_produto = result;
			 
			if (result!=null) {
				lblDescProduto.setText(result.Descricao);
				lblUnidade.setText(result.UnidadeVenda);
			
				// valLote is 1 only for TipoProduto "L". It is passed with DispositivoMedic to
				// MainMod.SetLoteNS_CodBarras together with the scanned content.
				int valLote = m_produto.TipoProduto.equals("L") ? 1 : 0;
				MainMod.SetLoteNS_CodBarras(mConteudoCodBarras, m_produto.DispositivoMedic, valLote);
				
				// Entries marked "NoLanca" show the serial number field. It is filled from the
				// scanned serial when there is one; otherwise it takes focus so the user types
				// one.
				if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
					if (mConteudoCodBarras!=null){
						if (mConteudoCodBarras.getNumSerie().trim().length()>0) {
							txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
						} else {
							txtSerialNumber.requestFocus();
						}
					} else {
						txtSerialNumber.requestFocus();
					}
					lo_SerialNumber.setVisibility(View.VISIBLE);			
				} else {					
					lo_SerialNumber.setVisibility(View.GONE);			
				}
				
			
					if (mConteudoCodBarras!=null) {
					// Filtrar pelo lote lido no código de barras
					if (mConteudoCodBarras.getLote().trim().length()>0 && m_referenciaslotes.size()>0) {
						// After every flag is cleared, entries whose lot differs from the scanned
						// lot are removed. The walk runs backwards so removals do not shift the
						// indexes still to visit, and the first match met, which is the last in
						// list order, becomes selected.
						boolean mudou = false;
						boolean passoUnico = true;
						
						for (int i=0;i<m_referenciaslotes.size();i++) {
							m_referenciaslotes.get(i).Selecionado=0;
						}
					
						for (int i = m_referenciaslotes.size()-1; i>=0; i--) {
							if (!m_referenciaslotes.get(i).Lote.equals(mConteudoCodBarras.getLote()) ) {
								m_referenciaslotes.remove(i);
							} else {
								if (passoUnico) {
									passoUnico = false;
									m_referenciaslotes.get(i).Selecionado=1;									
								}
							}
							mudou=true;
						}
					
						// When Funcoes.LancaProd_UmLote_Auto rejects the scan, the filtered list
						// is kept but nothing stays selected, so the user must choose.
						if(!Funcoes.LancaProd_UmLote_Auto(mConteudoCodBarras,m_produto.Codigo)) {
							for(Produto_OL prod : m_referenciaslotes) {
								prod.Selecionado=0;
								mudou=true;
							}
						}
						if (mudou) {							
							if (m_adapter!=null) {
								m_adapter.notifyDataSetChanged();
							}
						}
					}
				}
				
				// A cut code sets the quantity: Corte2 when tipoCorteQ_P is "Q", otherwise 0. For
				// example, a "Q" cut with Corte2 3 gives quantity 3. The CodBarras_ActivaQuant
				// override below runs later and wins when both apply.
				if (mCortesCodigoProduto.Cortou) {
					double codBarras_Quant=0;
					if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q")) {
						codBarras_Quant = mCortesCodigoProduto.Corte2;						
					}					
					evalQuantidade.setValor(codBarras_Quant);
				}
				
				// The product's own barcode quantity applies only when both the product flag and
				// MainMod.UsaQuantCodBarras are 1.
				if (result.CodBarras_ActivaQuant==1 && MainMod.UsaQuantCodBarras==1) {
					evalQuantidade.setValor(result.CodBarras_Quant);
				}
			
				double vNovaQuantAtual = evalQuantidade.getValor();
				
				// A non-null result means entries existed, so an empty list here comes only from
				// the scanned lot filter removing all of them. Closing the alert clears the line.
				if(m_referenciaslotes.size() == 0) // Nenhum lote/referência no armazém indicado
				{
					m_isLoading = false;
					VibraSounds.Play_Fail(mctx);
					
					Alert al = new Alert(mctx);					
					al.setOnRetAlertListener(new Alert.RetAlertListener() {					
						@Override
						public void RetAlert(Context context, int status, String msg_resposta, String msg_original, String msg_adicional) {
		  					LimpaTudo(true);
		  					txtProduto.requestFocus();
						}
					});
					al.ShowInfoAlert("Atenção", "Produto Inexistente ou sem movimento no armazem selecionado!\n"+ MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
					
				} else {
					// A Movimenta of 0 blocks the product entirely. A Movimenta_ClienteProdutos of
					// 0 blocks it for this entity. Both clear the line and stop before any list is
					// shown.
					if(m_produto.Movimenta==0){
						
						m_isLoading = false;
						VibraSounds.Play_Fail(mctx);
						new Alert(mctx).ShowInfoAlert("Atenção", "Produto bloqueado!\n", "OK").show();
						LimpaTudo(true);
						txtProduto.requestFocus();
						return; 
					}
					
					
					if(m_produto.Movimenta_ClienteProdutos==0){
						
						m_isLoading = false;
						VibraSounds.Play_Fail(mctx);
						new Alert(mctx).ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!\n", "OK").show();
						LimpaTudo(true);
						txtProduto.requestFocus();
						return; 
					}
					
					if (mConteudoCodBarras !=null) {					
						if (mConteudoCodBarras.getLote().trim().length()>0 && m_referenciaslotes.size()>0) {
							boolean passouScans = false;
							boolean verificaLote = true;
							
							// passouScans is true when the lot filter left a selected entry. A
							// rejection by Funcoes.LancaProd_UmLote_Auto clears the flags and
							// skips the check below.
							for (int i=0;i<m_referenciaslotes.size();i++) {
								if (m_referenciaslotes.get(i).Selecionado==1) {
									passouScans = true;
									break;
								}
							}
							if(!Funcoes.LancaProd_UmLote_Auto(mConteudoCodBarras, m_produto.Codigo)) {
								for(Produto_OL prod : m_referenciaslotes) {
									prod.Selecionado=0;
									verificaLote = false;
								}
							}
							
							// With a scanned lot accepted but no entry selected, the lot is
							// reported as missing in this warehouse and the line is cleared.
							if (verificaLote) {
								if (!passouScans) {									
									m_isLoading = false;
									VibraSounds.Play_Fail(mctx);
									new Alert(mctx).ShowInfoAlert("Atenção", "Produto / Lote inexistente no armazém selecionado!", "OK").show();
									LimpaTudo(true);
									txtProduto.requestFocus();
									return;
								}
							}
						}
					}
					
					
					// A fresh adapter wraps the list built by this run. The ListView is resized to
					// its rows because it sits inside a layout that does not let it scroll on its
					// own.
					m_adapter = new LotesReferenciasAdapter(mctx,m_referenciaslotes);
					m_lvwReferencias.setAdapter(m_adapter);				
					Funcoes.void_setListViewHeightBasedOnChildren(m_lvwReferencias);					
										
				}
								
				// Carregar dados (caso de alteração)
				if(m_modo.equals("A")){					
					// In edit mode the stored line's quantity, unit, observations and serial
					// replace whatever the cut or barcode set above.
					if(m_linha_altera!=null){
						// Dados do Produto					
						txtProduto.setText(m_linha_altera.Codigo);
						lblUnidade.setText(m_linha_altera.UnidadeVenda);					
						evalQuantidade.setValor(m_linha_altera.Quantidade);
						
						txtObservacoes.setText(m_linha_altera.Observacoes);
						txtSerialNumber.setText(m_linha_altera.SAFT_SerialNumber);
						
						txtObservacoes.requestFocus();
					}
				}				
				
				// Reached with at least one entry shown and no block found. The keyboard is closed
				// and saving is enabled.
				m_isLoading = false;
				MainMod.FechaTeclado(mctx, txtProduto);
							
				butGravar.setEnabled(true);
				
				// Edit mode never saves automatically; the user must confirm with the save button.
				if (m_modo.equals("A")) {
					return;
				}
				if (chkLancaScanner.isChecked()) {	
														
					// With fast launch on and a single entry, Funcoes.LancaProd_UmLote_Auto
					// decides whether to save at once. With several entries, a Zebra scan saves
					// only when the lot filter left one selected, so typed codes with several
					// entries wait for a choice.
					if (m_referenciaslotes.size()==1) {
						boolean doit = Funcoes.LancaProd_UmLote_Auto(mConteudoCodBarras, txtProduto.getText().toString());
						if (doit) {
							butGravar.performClick();
						}
						return;
					} else if (mConteudoCodBarras!=null) {
						if (mConteudoCodBarras.getCodProduto().trim().length()>0) {
							boolean doit = false;
							for (int i=0;i<m_referenciaslotes.size();i++) {
								if (m_referenciaslotes.get(i).Selecionado==1) {
									doit = true;
									break;
								}
							}
							if (doit) {									
								butGravar.performClick();
							}						
						}
						return;
					}
				}			
				
				return;				
			}
			
			// A null result means the downloaded file held no usable row. Closing the alert clears
			// the line and returns focus to the code field.
			m_isLoading = false;
			VibraSounds.Play_Fail(mctx);
			Alert al = new Alert(mctx);
			al.setOnRetAlertListener(new Alert.RetAlertListener() {					
				@Override
				public void RetAlert(Context context, int status, String msg_resposta, String msg_original, String msg_adicional) {
  					LimpaTudo(true);
  					txtProduto.requestFocus();
				}
			});
			al.ShowInfoAlert("Atenção", "Produto Inexistente ou sem movimento no armazem selecionado!\n"+ MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
			
		}
						
	}
		
	/**
	 * Downloads the product file for one code through the _1 call, writes it over
	 * DB_Online_Transf, and on success starts LoadDadosProduto.
	 */
	private class GetData_OL_DevGuiasFor_Ins_1 extends AsyncTask <String,Void,Boolean> {
        private ProgressDialog pgdial;
        
        @Override
        protected void onPreExecute() {
        	m_isLoading = true;
        	// Indeterminate dialog that cannot be cancelled, so the screen cannot be used until
        	// onPostExecute dismisses it.
        	pgdial = ProgressDialog.show(mctx, "Aguarde por favor", "Importando dados", true, false); 
        	super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
        	boolean bTudoCerto=false;   
        	
        	String prodref = params[0];
            String armazem = params[1];
            String localiz = params[2];
            String identifica = params[3];
            
        	lastErrorMsg = "";    	
        	String urlLocation = MainMod.WS_AUtilService_ServerAddress;
        	 	    	
	        // Unlike the save call, this request sends only the four connection properties and
	        // sets no property types. Every value is text.
	        SoapObject request = new SoapObject("http://tempuri.org/", m_op + "_1");
	        
	        PropertyInfo sqlServer = new PropertyInfo();
	        sqlServer.setName("sqlServer");
	        sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
	        request.addProperty(sqlServer);
	        
	        PropertyInfo dbName = new PropertyInfo();
	        dbName.setName("dbName");
	        dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
	        request.addProperty(dbName);
	        
	        PropertyInfo uid = new PropertyInfo();
	        uid.setName("uid");
	        uid.setValue(MainMod.WS_AUtilService_SQLLogin);
	        request.addProperty(uid);
	        
	        PropertyInfo pwd = new PropertyInfo();
	        pwd.setName("pwd");
	        pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
	        request.addProperty(pwd);	   
	        
	        PropertyInfo tipomov = new PropertyInfo();
	        tipomov.setName("tipomov");
	        tipomov.setValue(m_tipo);
	        request.addProperty(tipomov);
	        
	        PropertyInfo fornece = new PropertyInfo();
	        fornece.setName(m_entidade);
	        fornece.setValue(m_fornece.Codigo);
	        request.addProperty(fornece);
	        
	        PropertyInfo produto = new PropertyInfo();
	        produto.setName("produto");
	        produto.setValue(prodref);
	        request.addProperty(produto);
	        
	        PropertyInfo PropArmazem = new PropertyInfo();
	        PropArmazem.setName("armazem");
	        PropArmazem.setValue(armazem);	        
	        request.addProperty(PropArmazem);

	        PropertyInfo PropLocalizacao = new PropertyInfo();
	        PropLocalizacao.setName("localizacao");
	        PropLocalizacao.setValue(localiz);	        
	        request.addProperty(PropLocalizacao);
	        
	        PropertyInfo PropUtilizador = new PropertyInfo();
	        PropUtilizador.setName("utilizador");
	        PropUtilizador.setValue(m_utilizador.Utilizador);
	        request.addProperty(PropUtilizador);
	        
	        PropertyInfo PropVendedor = new PropertyInfo();
	        PropVendedor.setName("vendedor_pda");
	        PropVendedor.setValue(m_vendedor);
	        request.addProperty(PropVendedor);
	        
	        PropertyInfo PropIdentifica = new PropertyInfo();
	        PropIdentifica.setName("identifica");
	        PropIdentifica.setValue(identifica);
	        request.addProperty(PropIdentifica);
	                
	        
	        // Desativar Keep-Alive
	        System.setProperty("http.keepAlive", "false");	      
	        
	        // No MarshalDouble is registered here because none of this request's properties is a
	        // double.
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);	        
	        envelope.dotNet = true;
	        
	        envelope.setOutputSoapObject(request);
        
	        // Timeout of 600000 ms, the same as the other two calls.
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(urlLocation,600000);
	        try
	        {
	        	String action = "http://tempuri.org/IAndroidImport/" + m_op + "_1";
	        	
	        	// this is the actual part that will call the webservice
	        	androidHttpTransport.call(action, envelope);
	      
	        	// Get the SoapResult from the envelope body.
	        	Object response = envelope.getResponse();
	        	
	        	String resposta = response.toString();
	        	
	        	// A reply starting with exp_, in any letter case, is a server error message and is
	        	// kept for the alert.
	        	if (resposta.toLowerCase().startsWith("exp_")) {
	        			lastErrorMsg = resposta;
	        			bTudoCerto = false;
	        			return false;	
	        	}
	        			        		
	        	// Estrutura do ficheiro em binário convertido para base64 
	        	byte[] bin =  Base64.decode(resposta);            	
            	// The reply is a complete database file in base64. It overwrites DB_Online_Transf
            	// in the app's databases folder, which LoadDadosProduto opens next. A write
            	// failure therefore returns false, so the load never runs on a partial file.
            	try {
        	        FileOutputStream out;
        	        File file = new File("//data/data/" + mctx.getPackageName() + "/databases/"+MainMod.DB_Online_Transf);
        	        out = new FileOutputStream(file);
        	        
        	        try {
        	        	out.write(bin);
        	        } finally {
        	        	out.close();
        	        }
        	        
        	        bTudoCerto = true;                  
        	    } catch (Exception e) {
        	    	lastErrorMsg = e.getMessage();
        	    	bTudoCerto = false;
        	    }            		        		
	        }
	        catch (ConnectException cex) {
	        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	        	bTudoCerto = false;
	
	        }
	        catch (Exception ex) {
	        	lastErrorMsg = ex.getMessage();
	        	bTudoCerto = false;
	        }
	        
	        return bTudoCerto;	
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgdial.dismiss();           
            // Only a written file starts LoadDadosProduto; the dialog is dismissed first in both
            // cases.
            if (result==true) {
            	new LoadDadosProduto().execute();           	           
            } else {
            	m_isLoading = false;
            	VibraSounds.Play_Fail(mctx);
            	Alert al = new Alert(mctx);
            	al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
            	
            	// Closing the error alert closes the screen, unless the message contains "existe
            	// quantidade pendente". In that case only the line is cleared and the user stays
            	// to try another code.
            	al.setOnRetAlertListener(new Alert.RetAlertListener() {
                	@Override
                	public void RetAlert(Context context, int status, String msg_resposta, String msg_original, String msg_adicional) {
                		boolean bNaoSaiDoFrm=false;
						if (lastErrorMsg.trim().toLowerCase().contains("existe quantidade pendente")) {
							bNaoSaiDoFrm = true;
						}
						if (!bNaoSaiDoFrm) {
							finish();
						} else {
							
		  					LimpaTudo(true);
						}
					}
				});
            }
            
            mValidadandoPro=false;
        }
	}
	
	/**
	 * First step of the startup chain. It downloads the base file through the _0 call and writes
	 * it over DB_Online_Init, where TipoMov, the selector lists and ParamGeral are then read.
	 */
	private class GetData_OL_RecolhaDevGuias_Ins_0 extends AsyncTask <Void,Void,Boolean> {
        private ProgressDialog pgDial;
        
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          
      	  pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Importando dados", true, false);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
        	boolean bTudoCerto = false;       	
        	        	
        	lastErrorMsg = "";
        	
        	String urlLocation = MainMod.WS_AUtilService_ServerAddress;
	    	        	        	        	        
	        // This request sends only the four connection properties and the user name.
	        SoapObject request = new SoapObject("http://tempuri.org/", m_op + "_0");
	        
	        PropertyInfo sqlServer = new PropertyInfo();
	        sqlServer.setName("sqlServer");
	        sqlServer.setValue(MainMod.WS_AUtilService_SQLServer);
	        request.addProperty(sqlServer);
	        
	        PropertyInfo dbName = new PropertyInfo();
	        dbName.setName("dbName");
	        dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
	        request.addProperty(dbName);
	        
	        PropertyInfo uid = new PropertyInfo();
	        uid.setName("uid");
	        uid.setValue(MainMod.WS_AUtilService_SQLLogin);
	        request.addProperty(uid);
	        
	        PropertyInfo pwd = new PropertyInfo();
	        pwd.setName("pwd");
	        pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
	        request.addProperty(pwd);	        

	        PropertyInfo utilizador = new PropertyInfo();
	        utilizador.setName("utilizador");
	        utilizador.setValue(m_utilizador.Utilizador);
	        request.addProperty(utilizador);	        	               	        	        
	        
	        // Desativar Keep-Alive
	        System.setProperty("http.keepAlive", "false");
	      
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);	        
	        
	        envelope.dotNet = true;
	        	        
	        envelope.setOutputSoapObject(request);
	        
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(urlLocation,600000);
	        try
	        {
	        	String action = "http://tempuri.org/IAndroidImport/" + m_op + "_0";
	        	
	        	// this is the actual part that will call the webservice
	        	androidHttpTransport.call(action, envelope);
	      
	        	// Get the SoapResult from the envelope body.
	        	Object response = envelope.getResponse();

	        	String resposta = response.toString();
	        	
	        	// A reply starting with exp_ is returned as an error, with its text in
	        	// lastErrorMsg.
	        	if (resposta.toLowerCase().startsWith("exp_")) {
	        			lastErrorMsg = resposta;	            		
	        			return false;
	        	}
	        			        		
	        	// Estrutura do ficheiro em binário convertido para base64 
	        	byte[] bin = Base64.decode(resposta);
	            	
            	// Same write as in the product task, but to DB_Online_Init. Everything later in
            	// the startup chain reads this file, so a write failure ends the chain here.
            	try {
        	        FileOutputStream out;
        	        File file = new File("//data/data/" + mctx.getPackageName() + "/databases/"+MainMod.DB_Online_Init);
        	        out = new FileOutputStream(file);
        	        
        	        try {
        	        	out.write(bin);
        	        } finally {
        	        	out.close();
        	        }
        	        
        	        bTudoCerto = true;                  
        	    } catch (Exception e) {
        	    	lastErrorMsg = e.getMessage();
        	    	bTudoCerto = false;
        	    }            		        		
	        }
	        catch (ConnectException cex) {
	        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	        	bTudoCerto = false;
	        }
	        catch (Exception ex) {
	        	lastErrorMsg = ex.getMessage();
	        	bTudoCerto = false;
	        }
	        
	        return bTudoCerto;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
          super.onPostExecute(result);
            
          pgDial.dismiss();
          if (result == true) {
        	  // Obter Tipo de Movimento...
        	  m_tipoobj = new TipoMov();
        	  // TipoMov is loaded on the UI thread before the selectors are filled, so m_tipoobj
        	  // exists before any lookup or save can read it.
        	  m_tipoobj.LoadDB(mctx, m_tipo, MainMod.DB_Online_Init);
        	  
        	  // Preencher Eseis
        	  new LoadEselArmLoc().execute();
          } else {        	  
        	  // Without the base file the screen cannot work, so closing this alert always closes
        	  // the screen.
        	  VibraSounds.Play_Fail(mctx);
        	  Alert al = new Alert(mctx);
        	  al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();        	  
        	  al.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context context, int status, String msg_resposta, String msg_original, String msg_adicional) {
					finish();			
				}
			});
          }
        }
	}
	
	/**
	 * Queue consumed by the search button; each press replays and removes its first code.
	 */
	private ArrayList<String> mCodigosTeste=new ArrayList<String>();
	
	@SuppressWarnings("unused")
	private static class Settings {
		public static int CasaDec = 2;
		public static int CasaDecQuant = 2;		
		public static int CasaDecPreco = 2;
		public static String NomeEstacao = "";
		public static String NomeSexo = "";
		public static String NomeReferencia = "";
		public static String NomeModelo = "";
		public static String NomeCor = "";
		public static String NomeTamanho = "";
		public static String NomeComprimento = "";
		public static String ArmazemDef = "";
		public static double QuantDef = 0;
		public static int AltArmazem = 1;
		public static int ZerarProduto = 1;		
		
		public static int ParaQuant = 1;
		public static int ParaPreco = 1;
		public static int ParaDesc1 = 1;
		public static int ParaDesc2 = 1;
		public static int ParaDesc3 = 1;
		public static int ParaObsLin = 1;
	}
	
	
	/**
	 * Entry returned by the last LoadDadosProduto, or null after LimpaTudo(true) or a failed
	 * lookup. GravaLinha takes MultiplosUnidade and DispositivoMedic from it.
	 */
	Produto_OL m_produto=null;
	
	/**
	 * Shows the entries of m_referenciaslotes as selectable rows. It holds the same list object,
	 * so flag changes made elsewhere show after notifyDataSetChanged.
	 */
	public class LotesReferenciasAdapter extends BaseAdapter {

		private ArrayList<Produto_OL> elements;		
		private Context context;
		
		public LotesReferenciasAdapter(Context context, ArrayList<Produto_OL> elements) {
			super();
			this.elements = elements;
			this.context = context;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int index) {
			return elements.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void Remove(int position){			
			notifyDataSetChanged();
		}				
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row from convertView is reused. Every text, check state, gravity and
			// listener below is set on each call so nothing from the row's previous entry remains.
			View rowView = convertView;
			
			Produto_OL item = elements.get(position);
			// Inflate row view
			if(rowView == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) {
					rowView = inflater.inflate(R.layout.frmrecolha_ol_devguiasfor1_row_tab, null);
				} else {
					rowView = inflater.inflate(R.layout.frmrecolha_ol_devguiasfor1_row, null);
					
				}
			}			
			
			// Controles
			RadioButton checkbox = (RadioButton) rowView.findViewById(R.id.radioSelect);
			// The entry is stored in the tag so the click handler acts on the entry this row shows
			// now, even after the row view is recycled.
			checkbox.setTag(item);
			if (item.Selecionado==1) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
			TextView tvLocalizacao = (TextView) rowView.findViewById(R.id.tvLocalizacao);
			TextView tvLote= (TextView) rowView.findViewById(R.id.tvLote);
			TextView tvEstacao= (TextView) rowView.findViewById(R.id.tvEstacao);
			TextView tvSexo= (TextView) rowView.findViewById(R.id.tvSexo);
			TextView tvReferencia= (TextView) rowView.findViewById(R.id.tvReferencia);
			TextView tvModelo= (TextView) rowView.findViewById(R.id.tvModelo);				
			TextView tvCor= (TextView) rowView.findViewById(R.id.tvCor);
			TextView tvTamanho= (TextView) rowView.findViewById(R.id.tvTamanho);
			TextView tvComprimento= (TextView) rowView.findViewById(R.id.tvComprimento);
			TextView tvFornecedor= (TextView) rowView.findViewById(R.id.tvFornecedor);				
			TextView tvExistencia= (TextView) rowView.findViewById(R.id.tvExistencia);
			
			// A new listener replaces the old one on each call. Clicking clears all flags, marks
			// this row's entry and refreshes the list. With fast launch on it saves at once,
			// unlike the row tap, which has the lot and FormulaLote restriction.
			checkbox.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Desmarcar outros itens da lista e marcar o corrente
					RadioButton raddioSelecionar = (RadioButton) v;
					Produto_OL t = (Produto_OL) v.getTag();
					String lote = "";
					
					for (Produto_OL map : m_referenciaslotes) {
		 	      	  if (map.Selecionado == 1) {
		 	      		  lote = map.Lote;					
		 	      	  }
		 	      	  map.Selecionado=0;		 	      				 	      											 	  
					}
			 	    t.Selecionado=1;					
					notifyDataSetChanged();
					
					if (chkLancaScanner.isChecked()) {
						butGravar.performClick();
					}	
				}
			});
			
			tvLocalizacao.setText(item.Localizacao);
			tvLote.setText(item.Lote);
			tvEstacao.setText(item.Estacao);
			tvSexo.setText(item.Sexo);
			tvReferencia.setText(item.Referencia);
			tvModelo.setText(item.Modelo);				
			tvCor.setText(item.Cor);
			tvTamanho.setText(item.Tamanho);
			tvComprimento.setText(item.Comprimento);
			tvFornecedor.setText(item.Fornecedor);
				
			// A lot entry reuses the Estacao, Sexo, Referencia and Modelo columns for validity and
			// manufacture labels and dates formatted by Funcoes.gData. For example, a lot row
			// shows " Validade:" and its date where Estacao and Sexo would appear.
			if (item.Lote.trim().length()>0) {
				tvEstacao.setText(" Validade:");
				tvEstacao.setGravity(Gravity.RIGHT);
				tvSexo.setText(Funcoes.gData(item.LoteDataValidade));
				tvReferencia.setText("Fabrico:");
				tvReferencia.setGravity(Gravity.RIGHT);
				tvModelo.setText(Funcoes.gData(item.LoteDataFabrico));				
			} else {
				// Gravity is reset for reference rows because a recycled view may still carry the
				// right alignment set for a lot row. Their texts were already written above.
				tvEstacao.setGravity(Gravity.LEFT);
				tvReferencia.setGravity(Gravity.LEFT);
				String kk = item.Lote;
			}
			
			// Stock is shown with the quantity decimals from MainMod.Config_CasaDecQuant, not from
			// Settings.CasaDecQuant.
			tvExistencia.setText(Funcoes.FDNum(item.Existencia, MainMod.Config_CasaDecQuant));			
			return rowView;
		}
	}

}
