/*
 * Lets the user create a work order (mode "N") or edit the one passed in, and sends it to a remote
 * SOAP service. On start, AUTIL_Obras_Adicionar_OL0 downloads a database file from the service and
 * writes it into the app's databases directory under the name MainMod.DB_Online_Transf. Most
 * pickers, plus LoadObra and LoadEstadoObra, are given that database name, so they depend on the
 * download having run first. Each selection is stored as the tag of its button. The save handler
 * reads those tags back, validates them and passes the values to AUTIL_Obras_Adicionar_OL_Gravar,
 * which closes the screen once the service accepts the data.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolhaObras_Adicionar_OL extends AppBaseActivity {
	/**
	 * The activity itself, kept so that anonymous listeners and inner tasks can use it as a
	 * Context.
	 */
	Context                  m_ctx;
	Utilizador               m_utilizador;
	Vendedor                 m_vendedor;
	/**
	 * Shared by both SOAP tasks. Each one clears it at the start of doInBackground and fills it on
	 * failure, and its onPostExecute shows it in the error alert.
	 */
	String                   lastErrorMsg    = "";
	/**
	 * Taken from the "Modo" extra. "N" selects the creation title, and only "A" loads an existing
	 * work order into the form. The value is also sent unchanged as the "modo" parameter on save.
	 */
	String                   m_modo          = "";
	/**
	 * Work order from the intent. In any mode other than "A" it is replaced by an empty Obra after
	 * the download. Its Codigo is always sent as "numobra" on save.
	 */
	Obra                     m_obra_altera;

	TextView                 txtTitulo;
	Button                   butCliente;
	Button                   butVendedor;
	Button                   butGravar;
	Button                   butCancelar;
	LinearLayout             loCliDiv;
	LinearLayout             loNumObra;
	TextView                 tvTipoCliente;
	EditText                 txtNomeCli;
	EditText                 txtNumObra;
	EditText                 txtDescricao;
	EditText                 txtObservacoes;
	Edata                    edatDataInicio;
	Ehora                    ehorInicio;
	Edata                    edatDataPrevista;
	Ehora                    ehorPrevista;
	Button                   butTipoObra;
	Button                   butMaquina;
	CheckBox                 chkAguardaRequisicao;
	EditText                 txtNumRequisicao;
	Button                   butEstado;
	Button                   butResponsavel;

	// Controlos de Ecra
	boolean                  bigscr           = false;
	/**
	 * 0 on big displays, otherwise a compact list-item layout, chosen in onCreate together with
	 * the screen layout.
	 */
	int                      esel_item_layout = 0;

	/**
	 * Packs the extras under the same keys that onCreate reads back. The seller is passed as a
	 * code only, and onCreate loads the full Vendedor from it.
	 */
	public static Intent GetBaseIntent(Context pContext, String pModo, Obra pObra, 
			Utilizador pUtilizador, String pCodVendedor) {
		Intent it = new Intent(pContext, frmRecolhaObras_Adicionar_OL.class);
		Bundle bund = new Bundle();
		bund.putString("Modo", pModo);
		bund.putSerializable("Obra", pObra);
		bund.putSerializable("Utilizador", pUtilizador);
		bund.putString("Vendedor", pCodVendedor);
		it.putExtras(bund);
		return (it);
	}


	@Override
	protected void onDestroy() {  
		// Pairs with registerBaseActivityReceiver in onCreate, so the receiver is released before
		// the activity goes away.
		unRegisterBaseActivityReceiver();  
		super.onDestroy();  
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		Bundle bd = getIntent().getExtras();
		m_utilizador = (Utilizador) bd.getSerializable("Utilizador");
		m_obra_altera = (Obra) bd.getSerializable("Obra");
		m_vendedor = new Vendedor();
		// The seller is looked up by the code from the intent, and the result prefills the seller
		// button further down.
		m_vendedor.LoadVendedor(m_ctx, bd.getString("Vendedor"));
		m_modo = bd.getString("Modo");
		registerBaseActivityReceiver();  
		setTitle("Obras (Online)");

		bigscr = Funcoes.IsBigDisplay(this);
		// The big-display check picks both the item layout here and the content view below, so
		// every findViewById call that follows must match IDs present in both layouts.
		if (bigscr) esel_item_layout = 0; else esel_item_layout = R.layout.eselcustomitem_15;

		if (bigscr) setContentView(R.layout.frmrecolha_obras_criar_tab);
		else setContentView(R.layout.frmrecolha_obras_criar);

		txtTitulo       = (TextView)findViewById(R.id.frmrecolha_obras_adicionar_txtTitulo);
		// Any mode other than "N" gets the edit title, even though only "A" loads data into the
		// form.
		if (m_modo.equals("N")) {
			txtTitulo.setText("Criação de Nova Obra (Online)");
		} else {
			txtTitulo.setText("Editar Obra (Online)");
		}
		loCliDiv        = (LinearLayout)findViewById(R.id.frmrecolha_obras_adicionar_loCliDiv);
		loNumObra       = (LinearLayout) findViewById(R.id.frmrecolha_obras_adicionar_loNumObra);
		txtNomeCli      = (EditText)findViewById(R.id.frmrecolha_obras_adicionar_txtNomeCli);
		txtNumObra      = (EditText)findViewById(R.id.frmrecolha_obras_adicionar_txtNumObra);
		edatDataInicio  = (Edata)findViewById(R.id.frmrecolha_obras_adicionar_edatDataInicio);
		// Both dates start as today, so the empty-date checks in the save handler fail only if the
		// user clears a field.
		edatDataInicio.SetDataNow();
		edatDataPrevista= (Edata)findViewById(R.id.frmrecolha_obras_adicionar_edatDataPrevista);
		edatDataPrevista.SetDataNow();
		ehorInicio      = (Ehora)findViewById(R.id.frmrecolha_obras_adicionar_edatHoraInicio);
		ehorPrevista    = (Ehora)findViewById(R.id.frmrecolha_obras_adicionar_eHoraPrevista);
		chkAguardaRequisicao = (CheckBox)findViewById(R.id.frmrecolha_obras_adicionar_chkAguardaReguisicao);
		txtNumRequisicao= (EditText)findViewById(R.id.frmrecolha_obras_adicionar_txtNumRequisicao);
		txtDescricao    = (EditText)findViewById(R.id.frmrecolha_obras_adicionar_txtDescricao);
		txtObservacoes  = (EditText)findViewById(R.id.frmrecolha_obras_adicionar_txtObservacoes);
		tvTipoCliente   = (TextView) findViewById(R.id.tvTipoCliente);

		butCancelar = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butCancelar);   
		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});           

		// The seller picker reads from the downloaded database. An empty code resets the label,
		// but the tag is still set, so the save handler has to check the code as well as null.
		butVendedor = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butVendedor);   
		butVendedor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PesqVendedor pv = new PesqVendedor(m_ctx, MainMod.DB_Online_Transf);
				pv.setOnSelecionouListener(new PesqVendedor.onSelecionouListener() {
					@Override
					public void onSelecionou(Vendedor pVendedor) {
						butVendedor.setText(pVendedor.Codigo + " - " + pVendedor.Descricao);
						if (pVendedor.Codigo.trim().length() == 0) butVendedor.setText("Clique para selecionar o Vendedor");
						butVendedor.setTag(pVendedor);
					}
				});
				pv.show();
			}
		});          
		// The seller from the intent is shown straight away and becomes the default tag, so saving
		// works without opening the picker.
		butVendedor.setText(m_vendedor.Codigo + " - " + m_vendedor.Descricao);
		if (m_vendedor.Codigo.trim().length() == 0) butVendedor.setText("Clique para selecionar o Vendedor");
		butVendedor.setTag(m_vendedor); 

		butResponsavel = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butResponsavel);   
		butResponsavel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PesqResponsavel pr = new PesqResponsavel(m_ctx);
				pr.setOnSelecionouListener(new PesqResponsavel.onSelecionouListener() {
					@Override
					public void onSelecionou(Responsavel pResponsavel) {
						butResponsavel.setText(pResponsavel.Codigo + " - " + pResponsavel.Descricao);
						if (pResponsavel.Codigo.trim().length() == 0) butResponsavel.setText("Clique para selecionar o responsavel");
						butResponsavel.setTag(pResponsavel);
					}
				});
				pr.show();
			}
		});          

		butEstado = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butEstado);   
		butEstado.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The state picker lists the TabEstadosObras table of the downloaded database.
				// LoadEstadoObra fills the same button with a default state.
				PesqTabCodDesc pt = new PesqTabCodDesc(m_ctx, "TabEstadosObras", "Estado da Obra", MainMod.DB_Online_Transf);
				pt.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {
					@Override
					public void onSelecionou(CodDesc pCodDesc) {
						butEstado.setText(pCodDesc.Codigo + " - " + pCodDesc.Descricao);
						if (pCodDesc.Codigo.trim().length() == 0) butEstado.setText("Clique para selecionar o estado da obra");
						butEstado.setTag(pCodDesc);
					}
				});
				pt.show();
			}
		});          

		butGravar   = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butGravar);   
		butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Verificar se o cliente foi preenchido
				RegistoTabela_OL pCliente = (RegistoTabela_OL)butCliente.getTag();
				if (pCliente == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar o Cliente !", "OK").show();
					return;
				}
				// Clients flagged Diversos == 1 have no fixed name, so the free-text name field
				// becomes mandatory for them.
				if (pCliente.Diversos == 1) {
					if (txtNomeCli.getText().toString().trim().length() == 0) {
						Alert alert = new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						alert.ShowInfoAlert("Atenção!", "Tem que introduzir o nome do cliente !", "OK").show();
						return;
					}
				}
				// Verificar se o Vendedor foi preenchido
				Vendedor pVendedor = (Vendedor)butVendedor.getTag();
				if (pVendedor == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar o vendedor !", "OK").show();
					return;
				}
				// A seller with a blank code counts as not selected. The picker can store such a
				// seller as a tag.
				if (pVendedor.Codigo.trim().length() == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar o vendedor !", "OK").show();
					return;
				}
				// Tipo de obra opcional
				TipoObra pTipoObra = (TipoObra)butTipoObra.getTag();
				// The work type is optional. An empty TipoObra supplies whatever default Codigo
				// that class holds.
				if (pTipoObra == null) pTipoObra = new TipoObra();
				// Verificar se a máquina foi preenchida
				Maquina pMaquina = (Maquina)butMaquina.getTag();
				// The machine is mandatory only when Config_MaquinaObrigatorio is 1. Otherwise a
				// missing one is replaced by an empty Maquina, so its Codigo and Ano can still be
				// read.
				if (MainMod.Config_MaquinaObrigatorio == 1) {
					if (pMaquina == null) {
						Alert alert = new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						alert.ShowInfoAlert("Atenção!", "Tem que selecionar a Máquina !", "OK").show();
						return;
					}
				}
				if (pMaquina == null) {
					pMaquina = new Maquina();
				}
				// Verificar se a Data foi preenchida
				if (edatDataInicio.getDataAMD().trim().length() == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar a Data !", "OK").show();
					return;
				}
				// The ordering check below compares the two date strings with String.compareTo. It
				// matches calendar order only if getDataAMD returns both dates in the same
				// fixed-width layout. An end date earlier than the start date blocks the save, and
				// equal dates are allowed.
				if (edatDataPrevista.getDataAMD().trim().length() == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar a Data Prevista de Encerramento !", "OK").show();
					return;
				}
				// Verificar se a data de início é inferior à de fim
				if (edatDataPrevista.getDataAMD().compareTo(edatDataInicio.getDataAMD()) < 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "A data de abertura não pode ser superior à de encerramento !", "OK").show();
					return;
				}
				// Verificar a descrição
				if (txtDescricao.getText().toString().trim().length() == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que introduzir a descrição da obra !", "OK").show();
					return;
				}
				// For Diversos clients the typed name is sent. For all other clients the catalogue
				// description is sent instead.
				String pdesccliente = "";
				if (pCliente.Diversos == 1) pdesccliente = txtNomeCli.getText().toString();
				else pdesccliente = pCliente.Descricao;
				// A tag of the wrong type falls back to an empty CodDesc. The value normally comes
				// from LoadEstadoObra or the state picker.
				CodDesc estadoSel = null;
				try {
					estadoSel = (CodDesc)butEstado.getTag();
				} catch (Exception e) {
					estadoSel = new CodDesc();
				}
				Responsavel responsavel = null;
				try {
					responsavel = (Responsavel)butResponsavel.getTag();
				} catch (Exception e) {
					responsavel = new Responsavel();
				}
				// When no responsible person has been chosen, an empty Responsavel stands in, so
				// its Codigo can still be passed to the save task.
				if (responsavel == null) {
					responsavel = new Responsavel();
				}
				// Finalmente pode gravar utilizando um task assincrono
				new AUTIL_Obras_Adicionar_OL_Gravar(
						m_obra_altera.Codigo,
						txtDescricao.getText().toString(),
						edatDataInicio.getDataAMD(),
						ehorInicio._getHoraHH_MM(),
						edatDataPrevista.getDataAMD(),
						ehorPrevista._getHoraHH_MM(),
						pVendedor.Codigo,
						pTipoObra.Codigo,
						pMaquina.Codigo,
						pMaquina.Ano,
						txtObservacoes.getText().toString(),
						pCliente.Codigo,
						pdesccliente,
						m_utilizador.Utilizador,
						txtNumRequisicao.getText().toString(),
						Funcoes.BoolToInt(chkAguardaRequisicao.isChecked()),
						estadoSel.Codigo,
						responsavel.Codigo
						).execute();
			}
		});          

		// Client search runs as a separate activity. Its result comes back in onActivityResult
		// under the request code MainMod.FRMPESQUISA_OL.
		butCliente = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butCliente);
		butCliente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent it = null;
				it = frmPesquisa_OL.GetBaseIntent(m_ctx, "clientes");
				startActivityForResult(it, MainMod.FRMPESQUISA_OL);
			}
		});
		butTipoObra = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butTipoObra);
		butTipoObra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PesqTipoObras pt = new PesqTipoObras(m_ctx,MainMod.DB_Online_Transf);
				pt.setOnSelecionouListener(new PesqTipoObras.onSelecionouListener() {
					@Override
					public void onSelecionou(TipoObra pTipoObra) {
						butTipoObra.setText(pTipoObra.Codigo + " - " + pTipoObra.Descricao);
						if (pTipoObra.Codigo.trim().length() == 0) butTipoObra.setText("Clique para selecionar o tipo de obra");
						butTipoObra.setTag(pTipoObra);
					}
				});
				pt.show();
			}
		});
		butMaquina = (Button)findViewById(R.id.frmrecolha_obras_adicionar_butMaquina);
		butMaquina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PesqMaquinas pm = new PesqMaquinas(m_ctx, MainMod.DB_Online_Transf);
				pm.setOnSelecionouListener(new PesqMaquinas.onSelecionouListener() {
					@Override
					public void onSelecionou(Maquina pMaquina) {
						butMaquina.setText(pMaquina.Codigo + " - " + pMaquina.Descricao + " - " + pMaquina.Ano);
						if (pMaquina.Codigo.trim().length() == 0) {
							butMaquina.setText("Clique para selecionar a máquina");
						}
						butMaquina.setTag(pMaquina);
					}
				});
				pm.show();
			}
		});
		
		// Starts the database download. LoadObra (in mode "A") and LoadEstadoObra are started only
		// from this task's onPostExecute, because they need the downloaded data.
		new AUTIL_Obras_Adicionar_OL0().execute();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the client search with a non-null extras bundle changes the form.
		// Any other result leaves the current client as it is.
		if (requestCode == MainMod.FRMPESQUISA_OL) {
			if (resultCode == RESULT_OK) {
				if (data != null)   {
					Bundle bd = data.getExtras();
					if (bd != null) {
						RegistoTabela_OL regsel = (RegistoTabela_OL) bd.getSerializable("RegistoSel");
						// A client with Movimenta == 0 is rejected. The button tag and text stay
						// as they were, and the method returns before super.onActivityResult is
						// called.
						if (regsel.Movimenta == 0) {
							new Alert(m_ctx).ShowInfoAlert("Atenção!", "Cliente Bloqueado!\nNão pode fazer lançamentos!", "OK");
							return;
						}
						butCliente.setTag(regsel);
						butCliente.setText(regsel.Codigo + " - " + regsel.Descricao);
						// This must run after setTag, because setTvTipoCliente reads the client
						// back from the button tag.
						setTvTipoCliente();
						if (regsel.Diversos == 1) {
							loCliDiv.setVisibility(View.VISIBLE);
						} else {
							loCliDiv.setVisibility(View.GONE);
						}
						// When Config_ObrasVerObservaCliente is 1, the client's observations are
						// shown, but only if they are not blank after trimming.
						if (MainMod.Config_ObrasVerObservaCliente == 1) {
							if (regsel.Observa.trim().length() > 0) {
								new Alert(m_ctx).ShowInfoAlert("Atenção!", regsel.Codigo + " - " + regsel.Descricao + "\n\n" + regsel.Observa, "OK");
							}
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------
	// - Routines                                                                                                                             -
	// ----------------------------------------------------------------------------------------------------------------------------------------
	private void setTvTipoCliente() {
		// Reads the current client from the button tag. A tag of the wrong type counts as no
		// client, and then the label is hidden.
		RegistoTabela_OL cliente = null;
		try {
			cliente = (RegistoTabela_OL) butCliente.getTag();
		} catch ( Exception e ) {
			cliente = null;
		}
		if ( cliente != null ) {
			// With Config_MostraTipoCli off and a client selected, the label's visibility is left
			// untouched. When the option is on, a TipoCli of "D" shows the cash-only notice and
			// any other value hides it.
			if ( MainMod.Config_MostraTipoCli == 1 ) {
				if ( cliente.TipoCli.equals("D") ) {
					tvTipoCliente.setVisibility(View.VISIBLE);
					tvTipoCliente.setText("Cliente apenas a pronto");
				} else {
					tvTipoCliente.setVisibility(View.GONE);
				}
			}
		} else {
			tvTipoCliente.setVisibility(View.GONE);
		}
	}
	// ----------------------------------------------------------------------------------------------------------------------------------------
	// - Tasks                                                                                                                                -
	// ----------------------------------------------------------------------------------------------------------------------------------------
	// Task que carrega a obra a ser alterada numa thread separada
	private class LoadObra extends AsyncTask<String, Void, Obra> {
		/**
		 * Fills the form from m_obra_altera. doInBackground just returns that field, so all the
		 * lookups and view updates run in onPostExecute on the UI thread while the progress dialog
		 * is showing.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Adicionar_OL.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Obra doInBackground(String... params) {
			return m_obra_altera;
		}

		@Override
		protected void onPostExecute(Obra result) {
			super.onPostExecute(result);
			txtDescricao.setText(result.Descricao);
			txtNumObra.setText(result.Codigo);
			// Cliente
			Cliente cli = new Cliente();
			// The client is loaded with LoadDBCliente, which is given no database name. It is then
			// copied into a RegistoTabela_OL, so the save handler finds the same type of tag that
			// the client search returns.
			cli.LoadDBCliente(m_ctx, result.Cliente);
			RegistoTabela_OL regTabCli = new RegistoTabela_OL();
			regTabCli.Codigo = cli.Codigo;
			regTabCli.Contribuinte = cli.Contribuinte;
			regTabCli.Descricao = cli.Descricao;
			regTabCli.Diversos = cli.Diversos;
			regTabCli.TipoCli = cli.TipoCli;
			if (cli.Diversos == 1) {
				loCliDiv.setVisibility(View.VISIBLE);
			} else {
				loCliDiv.setVisibility(View.GONE);
			}
			txtNomeCli.setText(result.NomeCliente);
			butCliente.setTag(regTabCli);
			butCliente.setText(regTabCli.Codigo + " - " + regTabCli.Descricao);
			// In edit mode the client cannot be changed. The button is disabled after its tag is
			// set, so the save handler still reads this client.
			butCliente.setEnabled(false);
			// Tipo Obra
			TipoObra to = new TipoObra();
			// Work type, machine and responsible person are each looked up by their stored codes
			// in the downloaded database, and the result becomes that button's tag.
			to.LoadTipoObra(m_ctx, result.TipoObra, MainMod.DB_Online_Transf);
			butTipoObra.setTag(to);
			butTipoObra.setText(to.Codigo + " - " + to.Descricao);
			// Datas
			edatDataInicio.setDataAMD(result.DataInicio);
			ehorInicio._setHoraHH_MM(result.HoraInicio);
			edatDataPrevista.setDataAMD(result.DataPrevista);
			ehorPrevista._setHoraHH_MM(result.HoraPrevista);
			// Máquina
			Maquina maquina = new Maquina();
			// A machine is identified by its code together with its year. A blank code after
			// loading shows the picker prompt, but the empty Maquina is still stored as the tag.
			maquina.LoadMaquina(m_ctx, result.Maquina, result.MaquinaAno, MainMod.DB_Online_Transf);
			butMaquina.setTag(maquina);
			if (maquina.Codigo.trim().length() > 0) {
				butMaquina.setText(maquina.Codigo + " - " + maquina.Descricao + " - " + maquina.Ano);
			} else {
				butMaquina.setText("Clique para selecionar a máquina");
			}
			txtObservacoes.setText(result.Observacoes);
			txtNumRequisicao.setText(result.NumRequisicao);
			// The stored integer becomes the checkbox state. Only 1 means checked.
			chkAguardaRequisicao.setChecked(result.AguardarRequisicao == 1 ? true : false);
			Responsavel resp = new Responsavel();
			resp.LoadResponsavel(m_ctx, result.Responsavel, MainMod.DB_Online_Transf);
			butResponsavel.setTag(resp);
			if (resp.Codigo.trim().length() > 0) {
				butResponsavel.setText(resp.Codigo + " - " + resp.Descricao);
			} else {
				butResponsavel.setText("Clique para selecionar o Responsável");
			}
			// Runs after the client tag is set, so the cash-only label reflects the loaded client.
			setTvTipoCliente();
			this.dialog.dismiss();
		}
	}


	// Task que carrega o estado da obra da tabela TabEstadosObras
	private class LoadEstadoObra extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the result row. It stays a default CodDesc when the query finds nothing or fails.
		 */
		private CodDesc mRet = new CodDesc();
		private String mCodigo = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Procura o tag se tiver algo
			try {
				// The tag is read in onPreExecute on the UI thread, so doInBackground never
				// touches the view. A missing tag or a tag of the wrong type leaves mCodigo empty.
				CodDesc cd = (CodDesc) butEstado.getTag();
				if (cd != null) mCodigo = cd.Codigo;
			} catch(Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor cs = null;
			DB_Transf db_tfrcs = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
			try {
				db_tfrcs.open();
				// With no state chosen, the default is the first TabEstadosObras row whose
				// Aplicacao is "AB". Otherwise the chosen code is looked up again to refresh its
				// description. Only the first row is read in either case.
				if (mCodigo.trim().length() == 0) { // Não tem estado
					cs = db_tfrcs.Database().rawQuery("Select Codigo, Descricao from TabEstadosObras Where Aplicacao=?",
							new String[] {"AB"});
				} else {
					cs = db_tfrcs.Database().rawQuery("Select Codigo, Descricao from TabEstadosObras Where Codigo=?",
							new String[] {mCodigo});
				}
				if (cs.moveToNext()) {
					mRet.Codigo = cs.getString(cs.getColumnIndex("Codigo"));
					mRet.Descricao = cs.getString(cs.getColumnIndex("Descricao"));
				}
				cs.close();
			} catch (Exception e) {
			} finally {
				// The database is closed only if its handle is open. Any exception from the query
				// is swallowed, and mRet stays at its default.
				if (db_tfrcs.Database().isOpen()) db_tfrcs.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When no row is found, the tag becomes a new CodDesc, so the save handler reads a
			// non-null state.
			if (mRet.Codigo.length() > 0) {
				butEstado.setText(mRet.Codigo + " - " + mRet.Descricao);
				butEstado.setTag(mRet);
			} else {
				butEstado.setTag(new CodDesc());
			}
		}
	}

	private class AUTIL_Obras_Adicionar_OL_Gravar extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created with the activity as context and shown for the whole upload.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Adicionar_OL.this);
		/**
		 * The constructor takes a snapshot of every form value, so doInBackground reads no views
		 * while it runs on the background thread.
		 */
		String           m_numobra;
		String           m_descricao;
		String           m_datainicio;
		String           m_horainicio;
		String           m_dataprevista;
		String           m_horaprevista;
		String           m_vendedor;
		String           m_tipoobra;
		String           m_maquina;
		String           m_maquinaano;
		String           m_observacoes;
		String           m_cliente;
		String           m_desccliente;
		String           m_utilizador;
		int              m_aguardarrequisicao;
		String           m_numrequisicao;
		String           m_estado;
		String           m_responsavel;

		public AUTIL_Obras_Adicionar_OL_Gravar(
				String pNumObra, String pDescricao, String pDataInicio, String pHoraInicio, 
				String pDataPrevista, String pHoraPrevista, String pVendedor, String pTipoObra,
				String pMaquina, String pMaquinaAno, String pObservacoes, String pCliente,
				String pDescCliente, String pUtilizador, String pNumRequisicao,
				int pAguardarRequisicao, String pEstado, String pResponsavel ) {
			m_numobra = pNumObra;
			m_descricao = pDescricao;
			m_datainicio = pDataInicio;
			m_horainicio = pHoraInicio;
			m_dataprevista = pDataPrevista;
			m_horaprevista = pHoraPrevista;
			m_vendedor = pVendedor;
			m_tipoobra = pTipoObra;
			m_maquina = pMaquina;
			m_maquinaano = pMaquinaAno;
			m_observacoes = pObservacoes;
			m_cliente = pCliente;
			m_desccliente = pDescCliente;
			m_utilizador = pUtilizador;
			m_aguardarrequisicao = pAguardarRequisicao;
			m_numrequisicao = pNumRequisicao;
			m_estado = pEstado;
			m_responsavel = pResponsavel;
			// Blank hours are sent as "00:00". For example, an empty start hour with a filled end
			// hour sends "00:00" plus the end hour.
			if (m_horainicio.trim().length() == 0) m_horainicio = "00:00"; 
			if (m_horaprevista.trim().length() == 0) m_horaprevista = "00:00";
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The error message is cleared first, so an earlier failure cannot leak into this
			// result.
			lastErrorMsg = "";
			boolean ok = true;
			String uri = MainMod.WS_AUtilService_ServerAddress;
			// The method name given here must match the last segment of the SOAP action in the
			// ht.call below.
			SoapObject request = new SoapObject("http://tempuri.org/","AUTIL_Obras_Adicionar_OL_Gravar");
			PropertyInfo param1;


			param1 = new PropertyInfo();
			// The first seven parameters carry connection settings taken from MainMod, in the same
			// order the download task uses. The parameters specific to the work order follow.
			param1.setName("s"); param1.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("db"); param1.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("u"); param1.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("p"); param1.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("sl"); param1.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("ul"); param1.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("pl"); param1.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(param1);
			// Parâmetros específicos
			param1 = new PropertyInfo();
			param1.setName("modo"); param1.setValue(m_modo);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("numobra"); param1.setValue(m_numobra);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("descricao"); param1.setValue(m_descricao);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("datainicio"); param1.setValue(m_datainicio);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("horainicio"); param1.setValue(m_horainicio);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("dataprevista"); param1.setValue(m_dataprevista);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("horaprevista"); param1.setValue(m_horaprevista);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("vendedor"); param1.setValue(m_vendedor);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("tipoobra"); param1.setValue(m_tipoobra);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("maquina"); param1.setValue(m_maquina);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("maquinaano"); param1.setValue(m_maquinaano);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("observacoes"); param1.setValue(m_observacoes);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("cliente"); param1.setValue(m_cliente);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("desccliente"); param1.setValue(m_desccliente);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("utilizador"); param1.setValue(m_utilizador);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("numrequisicao"); param1.setValue(m_numrequisicao);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			// Sent as an int built by Funcoes.BoolToInt from the checkbox. All other work-order
			// parameters are strings.
			param1.setName("aguardarrequisicao"); param1.setValue(m_aguardarrequisicao);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("estadoobra"); param1.setValue(m_estado);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("responsavel"); param1.setValue(m_responsavel);
			request.addProperty(param1);
			// Turns off persistent HTTP connections for the whole process before the call, so each
			// request opens a new connection.
			System.setProperty("http.keepAlive", "false");            
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// This ksoap2 flag makes the envelope serialize parameters in the style .NET services
			// expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// The transport timeout is given in milliseconds, so 600000 allows up to ten minutes
			// for the service to answer.
			HttpTransportSE ht       = new HttpTransportSE(uri, 600000);
			try
			{
				ht.call("http://tempuri.org/IAndroidImport/AUTIL_Obras_Adicionar_OL_Gravar", envelope);
				String retorno = envelope.getResponse().toString();
				// The service reports failures in its reply text. Any reply that starts with
				// "exp_", in any letter case, is treated as an error, and the whole reply becomes
				// the error message.
				if (retorno.toLowerCase().startsWith("exp_")) {
					ok = false;
					lastErrorMsg = retorno;
				}
			}
			catch(ConnectException e)
			{
				// A refused connection is caught before the general handler and replaced with a
				// fixed hint about the server settings. Other exceptions pass on their own
				// message.
				ok = false;
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			}
			catch(Exception e)
			{
				ok = false;
				lastErrorMsg = e.getMessage();
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the screen closes. On failure it closes after the user dismisses the
			// error alert, so the form is not kept for a second try.
			if (result) {
				this.dialog.dismiss();
				finish();
			} else {
				this.dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				// The listener is attached after show(). It calls finish whenever the alert
				// reports back, whichever button was used.
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context pContext, int pBase, String pTitulo, String pTexto, String pData) {
						finish();
					}
				});
			}
			super.onPostExecute(result);
		}
	}

	private class AUTIL_Obras_Adicionar_OL0 extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Shown while the database file downloads. Both branches of onPostExecute dismiss it.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Adicionar_OL.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			lastErrorMsg = "";
			boolean ok = true;
			String uri = MainMod.WS_AUtilService_ServerAddress;
			// Calls the download operation. On success the service returns the database file as a
			// Base64 string.
			SoapObject request = new SoapObject("http://tempuri.org/","AUTIL_Obras_Adicionar_OL0");
			PropertyInfo param1;

			File dbfile = null;

			param1 = new PropertyInfo();
			param1.setName("s"); param1.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("db"); param1.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("u"); param1.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("p"); param1.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("sl"); param1.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("ul"); param1.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("pl"); param1.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(param1);
			// Parâmetros específicos
			param1 = new PropertyInfo();
			// Only the user and the seller from the intent identify what to download. These values
			// come from onCreate and are not taken from the seller button.
			param1.setName("utilizador"); param1.setValue(m_utilizador.Utilizador);
			request.addProperty(param1);
			param1 = new PropertyInfo();
			param1.setName("vendedor"); param1.setValue(m_vendedor.Codigo);
			request.addProperty(param1);
			System.setProperty("http.keepAlive", "false");            
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE ht       = new HttpTransportSE(uri, 600000);
			try
			{
				ht.call("http://tempuri.org/IAndroidImport/AUTIL_Obras_Adicionar_OL0", envelope);
				String retorno = envelope.getResponse().toString();
				if (retorno.toLowerCase().startsWith("exp_")) {
					ok = false;
					lastErrorMsg = retorno;
				} else {
					// Constroi um array de bytes com o ficheiro recebido
					byte[] filebytes = Base64.decode(retorno);
					// Grava o ficheiro localmente
					try {
						// The decoded bytes overwrite the local database file with this name.
						// FileOutputStream truncates any existing file, so each time the screen
						// opens it starts from the server copy.
						dbfile = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf);
						FileOutputStream fos = new FileOutputStream(dbfile);
						try {
							// The stream is closed in finally, even when the write fails. The
							// write error still reaches the outer catch and is reported as a
							// failure.
							fos.write(filebytes);
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						// A file error marks the task as failed with its message, just like a
						// service error.
						ok = false;
						lastErrorMsg = e.getMessage();
					}
				}
			}
			catch(ConnectException e)
			{
				ok = false;
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			}
			catch(Exception e)
			{
				ok = false;
				lastErrorMsg = e.getMessage();
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Whatever the result, LoadEstadoObra is started at the end of this method, so the
			// state button gets a default even after a failed download.
			super.onPostExecute(result);
			if (result) {
				// Only mode "A" shows the number field and loads the existing work order. Every
				// other mode hides the field and uses an empty Obra, whose Codigo is sent as
				// "numobra" on save.
				if (m_modo.equals("A")) {
					loNumObra.setVisibility(View.VISIBLE);
					new LoadObra().execute();
				} else {
					loNumObra.setVisibility(View.GONE);
					m_obra_altera = new Obra();
				}
				this.dialog.dismiss();
			} else {
				// A failed download closes the screen once the user dismisses the alert, because
				// the pickers depend on the downloaded database.
				this.dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context pContext, int pBase, String pTitulo, String pTexto, String pData) {
						finish();
					}
				});
			}
			// Load dados estado da obra
			new LoadEstadoObra().execute();
		}

	}
}
