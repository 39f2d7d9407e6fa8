/*
 * Shows the movement lines of one work order fetched live from a SOAP service, and lets the user
 * add, edit or delete them. A refresh runs AUTIL_Obras_Mov_OL, which writes the service's Base64
 * reply as a database file, then chains AUTIL_Obras_Mov_OL1 to write a second file, and then
 * LoadMovObras reads the MovObra table into m_tabela and binds a new MovObraAdapter. Before it
 * opens the insert screen or calls the delete service, each action checks that the work order is
 * still open. Edit and delete also check first that the selected line still exists, and add checks
 * first that the client is accepted. The background tasks share the activity's lastErrorMsg,
 * m_obra and m_utilizador, and a failed download shows an alert and then closes the screen.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolhaObras_Mov_OL extends AppBaseActivity {
	
	Context m_ctx;
	TextView txtCodigo;
	TextView txtDescricao;
	TextView txtCliente;
	TextView txtNomeCliente;
	TextView txtData;
	TextView txtObservacoes;
	TextView txtVendedor;
	Utilizador m_utilizador;
	/**
	 * Written by whichever background task ran last: each doInBackground clears it, fills it from
	 * an "exp_" reply or an exception message, and onPostExecute shows it through
	 * MainMod.FiltraMsgExcep, so two tasks running at once overwrite each other's text.
	 */
	String lastErrorMsg = "";
	Button butAdicionar;	
	/**
	 * Replaced with a new list on every LoadMovObras run; the adapter is rebuilt around the new
	 * list instead of being notified of changes.
	 */
	ArrayList<RegistoMovObra> m_tabela;
	/**
	 * Row the context-menu actions work on; it is set on a tap and again when a long press opens
	 * the menu, and edit and delete read its recid only after their verification callbacks fire.
	 */
	RegistoMovObra m_lastRegistoMovObraSelected;
	/**
	 * Only the two download requests send this value as "vendedor"; the insert screen is given
	 * MainMod.Vendedor instead.
	 */
	String m_vendedor="";
	Obra  m_obra;
	ListView m_listview;
	MovObraAdapter m_adapter;
	/**
	 * Chosen once in onCreate by Funcoes.IsBigDisplay; when true, both the activity layout and the
	 * row layout use their _tab variants.
	 */
	boolean bigscr = false;
	ImageButton butRefresh;
	int esel_item_layout = 0;
	
	/**
	 * Item ids created in CriaMenuContexto and matched in onContextItemSelected; the same numbers
	 * also serve as the items' display order.
	 */
	private static int mnuEditar = 10;
	private static int mnuEliminar = 20;	
	
	public static Intent GetBaseIntent(Context ctx, Utilizador u, String v, Obra obra) {
		Intent it = new Intent(ctx, frmRecolhaObras_Mov_OL.class);
		Bundle bl = new Bundle();
		bl.putSerializable("Utilizador", u);
		bl.putString("Vendedor", v);
		bl.putSerializable("obra", obra);
		it.putExtras(bl);
		return it;
	}	


	
	@Override
	protected void onDestroy() {
		// Pairs with registerBaseActivityReceiver in onCreate.
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The extras must come from GetBaseIntent; without them getExtras returns null and the
		// reads below fail before any layout is set.
		m_ctx = this;
		Bundle bl = getIntent().getExtras();
		m_utilizador = (Utilizador) bl.getSerializable("Utilizador");
		m_vendedor = bl.getString("Vendedor");
		m_obra = (Obra) bl.getSerializable("obra");
		setTitle("Lançamento em Obras (Online)");		
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr) {
			esel_item_layout = 0;
			setContentView(R.layout.frmrecolha_obras_mov_tab);
		}
		else {
			// On small displays the item layout is eselcustomitem_15; on large ones it is left at
			// 0.
			esel_item_layout = R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolha_obras_mov);
		}
		
		registerBaseActivityReceiver();
		
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabEstacao)).setText(MainMod.EMP_NomeEstacao);
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabSexo)).setText(MainMod.EMP_NomeSexo);		
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabReferencia)).setText(MainMod.EMP_NomeReferencia);		
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabModelo)).setText(MainMod.EMP_NomeModelo);		
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabCor)).setText(MainMod.EMP_NomeCor);		
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabTamanho)).setText(MainMod.EMP_NomeTamanho);		
		((TextView)findViewById(R.id.frmrecolha_obras_mov_cabComprimento)).setText(MainMod.EMP_NomeComprimento);		

		// Refresh runs the full chain with a progress dialog (exec_timer false): first download,
		// second download, then reload of the list.
		butRefresh = (ImageButton)findViewById(R.id.frmrecolha_obras_mov_butRefresh);
		butRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AUTIL_Obras_Mov_OL(false).execute();				
			}
		});
				
		m_listview = (ListView)findViewById(R.id.frmrecolha_obras_mov_lvwObraMov);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {					
				// A plain tap only records the row; no action starts until the context menu is
				// used.
				m_lastRegistoMovObraSelected = (RegistoMovObra)m_adapter.getItem(position);				
			}
		});

		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
		    @Override
		    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		        
		    	// The long-press position indexes the adapter directly, which matches getItemId
		    	// returning the position.
		    	int i = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		    	
		    	// While MainMod.m_sync_running is set, no menu items are added and no dialog
		    	// opens, so no edit or delete can start during a sync.
		    	if (MainMod.m_sync_running) {
		    		Toast.makeText(m_ctx, "Sincronização de Movimentos em curso\nAguarde e tente novamente por favor!", Toast.LENGTH_LONG).show();
		    		return;
		    	}
		    	
		    	m_lastRegistoMovObraSelected = (RegistoMovObra)m_adapter.getItem(i);
		    	// The menu is filled by CriaMenuContexto and then passed to ContextMenuDialog; a
		    	// choice there is forwarded to onContextItemSelected as if it came from the system
		    	// menu.
		    	ContextMenu cm = CriaMenuContexto(menu, view, menuInfo);
				ContextMenuDialog td = new ContextMenuDialog(m_ctx, "Opções diversas");
				td.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);					
					}
				});
				td.PrepareDialog(cm);
				
		     }  		  
		    
		});
		
		// Header fields show the work order passed in the Intent and are not updated by later
		// downloads.
		txtCodigo = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtCodigo);
		txtCodigo.setText(m_obra.Codigo);		

		txtDescricao = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtDescricao);
		txtDescricao.setText(m_obra.Descricao);

		txtCliente = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtCliente);
		txtCliente.setText(m_obra.Cliente);

		txtNomeCliente = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtNomeCliente);
		txtNomeCliente.setText(m_obra.NomeCliente);

		txtData = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtData);
		txtData.setText(Funcoes.gData(m_obra.DataInicio));		
		
		txtObservacoes = (TextView)findViewById(R.id.frmrecolha_obras_mov_txtObservacoes);		
		txtObservacoes.setText(m_obra.Observacoes);		
		
		((Button)findViewById(R.id.frmrecolha_obras_mov_butAdicionar)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {					
					
					// Adding runs two checks in order: the work order must still be open, then
					// AUTIL_CheckCliente must accept the client; only then is the insert screen
					// opened in "N" mode.
					VerificaObraEncerrada vo = new VerificaObraEncerrada(m_ctx, m_obra.Codigo);					
					vo.setOnVerifiedListener(new VerificaObraEncerrada.onVerifiedListener() {							

						@Override
						public void onVerified(boolean encerrado) {
							
							// A closed or unknown work order ends this screen once the alert is
							// answered.
							if (encerrado) {
								Alert aviso = new Alert(m_ctx);
								aviso.ShowInfoAlert("Atenção", "Obra inexistente ou já encerrada!", "OK");
								aviso.setOnRetAlertListener(new Alert.RetAlertListener() {
									
									@Override
									public void RetAlert(Context ctx, int Ret, String Titulo, String Mensagem,
											String But) {
										finish();
									}
								});					
								return;
							}
							
							// The client code of the header work order is the single argument,
							// read by the task as Cliente[0].
							new AUTIL_CheckCliente().execute(m_obra.Cliente);							
						}
					});					
					vo.Verifica();						
			}
		});
		
		// First load uses the same download chain as the refresh button.
		new AUTIL_Obras_Mov_OL(false).execute();
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * The work for both items happens inside verification callbacks, so the value returned below
	 * is the superclass result and does not tell whether the edit or delete went ahead.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		
		if (item.getItemId() == mnuEditar) {		
			
			// Edit chain: the line must still exist, then the work order must still be open, then
			// the insert screen opens in "A" mode with the line's recid; each failed check ends in
			// an alert.
			VerificaRegistoExistente vem = new VerificaRegistoExistente(m_ctx, m_lastRegistoMovObraSelected.recid);
			vem.setOnVerifiedListener(new VerificaRegistoExistente.onVerifiedListener() {							

				@Override
				public void onVerified(boolean existe) {
					if (existe) {

						// verifica se obra encerrada
						VerificaObraEncerrada vo = new VerificaObraEncerrada(m_ctx, m_obra.Codigo);
						vo.setOnVerifiedListener(new VerificaObraEncerrada.onVerifiedListener() {							

							@Override
							public void onVerified(boolean encerrado) {
								
								if (encerrado) {
									Alert aviso = new Alert(m_ctx);
									aviso.ShowInfoAlert("Atenção", "Obra inexistente ou já encerrada!", "OK");
									aviso.setOnRetAlertListener(new Alert.RetAlertListener() {
										
										@Override
										public void RetAlert(Context ctx, int Ret, String Titulo, String Mensagem,
												String But) {
											finish();
										}
									});					
									return;
								}
								
								// Request code FRMRECOLHA_OBRAS_MOV_INS; onActivityResult reloads
								// whatever code comes back.
								Intent it = frmRecolhaObras_Mov_Ins_OL.GetBaseIntent(m_ctx, "A", m_lastRegistoMovObraSelected.recid, m_utilizador, MainMod.Vendedor, m_obra);
						    	startActivityForResult(it, MainMod.FRMRECOLHA_OBRAS_MOV_INS);							}
						});					
						vo.Verifica();						
						return;
						
					}
					else {
						// A line that no longer exists triggers a full reload once the alert is
						// answered, so the list is rebuilt from the server.
						Alert aviso = new Alert(m_ctx);
						aviso.ShowInfoAlert("Atenção", "Registo inexistente !", "OK");
						aviso.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context ctx, int Ret, String Titulo, String Mensagem,
									String But) {
								new AUTIL_Obras_Mov_OL(false).execute();
							}
						});					
					}
				}
			});					
			vem.Verifica();						
		
		} else if (item.getItemId() == mnuEliminar) {
			
			// Delete runs the same two checks as edit, then asks for confirmation before calling
			// the delete service.
			VerificaRegistoExistente vem = new VerificaRegistoExistente(m_ctx, m_lastRegistoMovObraSelected.recid);
			vem.setOnVerifiedListener(new VerificaRegistoExistente.onVerifiedListener() {							

				@Override
				public void onVerified(boolean existe) {
					if (existe) {
						
						// verifica se obra encerrada
						VerificaObraEncerrada vo = new VerificaObraEncerrada(m_ctx, m_obra.Codigo);
						vo.setOnVerifiedListener(new VerificaObraEncerrada.onVerifiedListener() {							

							@Override
							public void onVerified(boolean encerrado) {
								
								if (encerrado) {
									Alert aviso = new Alert(m_ctx);
									aviso.ShowInfoAlert("Atenção", "Obra inexistente ou já encerrada!", "OK");
									aviso.setOnRetAlertListener(new Alert.RetAlertListener() {
										
										@Override
										public void RetAlert(Context ctx, int Ret, String Titulo, String Mensagem,
												String But) {
											finish();
										}
									});					
									return;
								}

								Alert conf = new Alert(m_ctx);
								conf.Show2ButtonAlert("ELIMINAR LANÇAMENTO", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
								conf.setOnRetAlertListener(new Alert.RetAlertListener() {
									
									@Override
									public void RetAlert(Context ctx, int Ret, String Titulo,
											String Mensagem, String But) {
										// Only the first button ("Sim") deletes; any other answer
										// does nothing here.
										if (Ret == Alert.Button1) {									
											// elimina
											new AUTIL_Obras_Mov_DelLin_OL(m_lastRegistoMovObraSelected.recid, m_utilizador.Utilizador).execute();										
										}
									}
								});																
							}
						});					
						vo.Verifica();						
						return;						

					}
					else {
						Alert aviso = new Alert(m_ctx);
						aviso.ShowInfoAlert("Atenção", "Registo inexistente !", "OK");
						aviso.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context ctx, int Ret, String Titulo, String Mensagem,
									String But) {
								new AUTIL_Obras_Mov_OL(false).execute();
							}
						});					
						return;
					}
				}
			});					
			vem.Verifica();						
		}
	
		return super.onContextItemSelected(item);

	}	
	
	/**
	 * Every return from the insert screen, saved or not and whatever the request code, triggers a
	 * full reload from the server.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		new AUTIL_Obras_Mov_OL(false).execute();
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Fills the given menu in place and returns that same object.
	 */
	private ContextMenu CriaMenuContexto(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle("Opções diversas");
    	menu.add(0, mnuEditar, 10, "Editar Lançamento");
    	menu.add(0, mnuEliminar, 20, "Eliminar Lançamento");
    	
		return menu;
	}		
	
	
	/**
	 * Holds the list it is given by reference, so when LoadMovObras replaces m_tabela a new
	 * adapter is needed, and onPostExecute creates one.
	 */
	public class MovObraAdapter extends BaseAdapter {
	    private Context c;
	    private ArrayList<RegistoMovObra> elements;
	    
	    public MovObraAdapter(Context c, ArrayList<RegistoMovObra> array) {
	        this.elements = array;
	        this.c = c;
	    }

	    public int getCount() {
	        return elements.size();
	    }

	    public Object getItem(int position) {
	        return this.elements.get(position);
	    }

	    /**
	     * Row id equals position; the record key is read from the item's recid instead.
	     */
	    public long getItemId(int position) {
	        return position;
	    }
	    

	    public void Remove(int posicao) {
	        this.notifyDataSetChanged();
	    }

	    
	    /**
	     * Recycled convertViews carry values from an earlier row, so every field below is set on
	     * each call, including visibility and gravity.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	        RegistoMovObra e = elements.get(position);
	        
	        LayoutInflater li;

	        if (convertView == null)
	        {
	        	li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	if (bigscr)
	        		convertView = li.inflate(R.layout.frmrecolha_obras_mov_row_tab, null);
	        	else
	        		convertView = li.inflate(R.layout.frmrecolha_obras_mov_row, null);
	        }

	        // Colour marks send state: Enviado 1 draws green, any other value yellow; LoadTabela
	        // sets Enviado to 1 for every row it reads.
	        int txtColor = Color.YELLOW;
	        
	        if (e.Enviado == 1) {
	        	txtColor = Color.GREEN;
	        }
	        else
	        {
	        	txtColor = Color.YELLOW;	 	        	
	        }	    
	    
	        TextView tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtProduto);
	        tmp.setText(e.Produto);
	        tmp.setTextColor(txtColor);
	        
	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtDescricao);
	        tmp.setText(e.Descricao);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtQuantidade);
	        // Quantity is formatted by Funcoes.FDNum with MainMod.Config_CasaDecQuant decimals,
	        // followed by a space.
	        tmp.setText(Funcoes.FDNum(e.Quantidade, MainMod.Config_CasaDecQuant) + " ");
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtUnidadeVenda);
	        tmp.setText(e.UnidadeVenda);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtTipoLancamento);
	        tmp.setText(e.TipoLancamento);
	        tmp.setTextColor(txtColor);
	        
	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtArmazem);
	        tmp.setText(e.Armazem);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtFase);
	        tmp.setText(e.Fase);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtAuto);
	        tmp.setText(e.Auto);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtSeccao);
	        tmp.setText(e.Seccao);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Localizacao);
	        tmp.setText(e.Localizacao);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Lote);
	        tmp.setText(e.Lote);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Estacao);
	        tmp.setText(e.Estacao);
	        // Gravity is reset to LEFT on each bind because the lot branch below sets RIGHT on
	        // this same recycled view.
	        tmp.setGravity(Gravity.LEFT);
	        tmp.setTextColor(txtColor);
	        
	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Sexo);
	        tmp.setText(e.Sexo);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Referencia);
	        tmp.setTextColor(txtColor);
	        tmp.setText(e.Referencia);
	        tmp.setGravity(Gravity.LEFT);
	        
	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Modelo);
	        tmp.setText(e.Modelo);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Cor);
	        tmp.setText(e.Cor);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Tamanho);
	        tmp.setText(e.Tamanho);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Comprimento);
	        tmp.setText(e.Comprimento);
	        tmp.setTextColor(txtColor);

	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Fornecedor);
	        tmp.setText(e.Fornecedor);
	        tmp.setTextColor(txtColor);
	        
	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtObservacoes);
	        tmp.setText(e.Observacoes);
	        // The notes line is hidden (GONE) when blank or only spaces, so rows without notes
	        // take no extra height.
	        if (e.Observacoes.trim().length() == 0) {
	        	tmp.setVisibility(View.GONE);
	        }
	        else {
	        	tmp.setVisibility(View.VISIBLE);	        	
	        }

	        tmp.setTextColor(txtColor);

	        // Sync status shows only when non-blank, and in red, overriding the row colour.
	        tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_txtSyncStatus);
	        tmp.setText(e.SyncStatus);
	        if (e.SyncStatus.trim().length() == 0) {
	        	tmp.setVisibility(View.GONE);
	        }
	        else {
	        	tmp.setTextColor(Color.RED);	        	
	        	tmp.setVisibility(View.VISIBLE);	        	
	        }
	        
	        // com lote, as colunas Estacao/Sexo/Referencia/Modelo passam a mostrar as datas de validade e fabrico
	        if (e.Lote.trim().length() > 0) {
	        	// The four columns were first filled from the record above, so a recycled view
	        	// that showed dates for another row gets its own values back. Lote.LoadLote runs
	        	// each time a row with a lot is bound.
	        	Lote lt = new Lote();
	        	lt.LoadLote(m_ctx, e.Lote, e.Produto);
	        	
	        	tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Estacao);
	        	tmp.setText(" Validade:");
	        	tmp.setGravity(Gravity.RIGHT);
	        	
	        	tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Sexo);
	        	tmp.setText(Funcoes.gData(lt.DataValidade));
	        	
	        	tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Referencia);
	        	tmp.setText("Fabrico:");
	        	tmp.setGravity(Gravity.RIGHT);
	        	
	        	tmp = (TextView)convertView.findViewById(R.id.frmrecolha_obras_mov_row_Modelo);
	        	tmp.setText(Funcoes.gData(lt.DataFabrico));
	        	
	        }
	        
	        return convertView;
	    }

	}
	
	/**
	 * Loads the downloaded database into m_tabela off the UI thread, then binds it on the UI
	 * thread; it is started only after AUTIL_Obras_Mov_OL1 succeeds.
	 */
	@SuppressWarnings("deprecation")
	private class LoadMovObras extends AsyncTask<String, Void, String>  {

		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_OL.this);

		protected void onPreExecute()
		{
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();				
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {			
			
			LoadTabela();
			return null;
		}

		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			
			this.dialog.dismiss();
			// A new adapter on each load so it wraps the newly created m_tabela.
			m_adapter = new MovObraAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			
		}
		
		private void LoadTabela()
		{
			try
			{
				
				// The new list is made before the database is opened: if anything below throws,
				// the catch only logs, and the screen shows the rows read before the failure,
				// possibly none.
				m_tabela = new ArrayList<RegistoMovObra>();
				// Opens the file AUTIL_Obras_Mov_OL wrote as MainMod.DB_Online_Transf.
				DB_Transf mov = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);								
				mov.open();				
				// Ordering by NumRegisto sets the on-screen order of the lines.
				Cursor cur = mov.Database().rawQuery("Select * from MovObra order by MovObra.NumRegisto ", null);
                
    			RegistoMovObra e = null;
                
                // A null cursor or an empty table leaves the list empty, and the screen shows no
                // rows.
                if (cur != null && cur.getCount() > 0) {
                	cur.moveToFirst();
                	do {
                		
                		e = new RegistoMovObra();
                		
                		e.Produto = cur.getString(cur.getColumnIndex("Produto"));
                		e.Descricao = cur.getString(cur.getColumnIndex("Descricao"));
                		e.Quantidade = cur.getDouble(cur.getColumnIndex("Quantidade"));
                		e.Armazem = cur.getString(cur.getColumnIndex("Armazem"));
                		e.TipoLancamento = cur.getString(cur.getColumnIndex("TipoLancamento"));
                		e.Fase = cur.getString(cur.getColumnIndex("Fase"));
                		e.Auto = cur.getString(cur.getColumnIndex("Auto"));
                		e.Seccao = cur.getString(cur.getColumnIndex("Seccao"));
                		e.Observacoes = cur.getString(cur.getColumnIndex("Observacoes"));
                		e.Modelo = cur.getString(cur.getColumnIndex("Modelo"));                		
                		e.Lote = cur.getString(cur.getColumnIndex("Lote"));
                		e.Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));                		
                		
                		e.Estacao = cur.getString(cur.getColumnIndex("Estacao"));
                		e.Sexo = cur.getString(cur.getColumnIndex("Sexo"));
                		e.Referencia = cur.getString(cur.getColumnIndex("Referencia"));
                		e.Tamanho = cur.getString(cur.getColumnIndex("Tamanho"));                		
                		e.Comprimento = cur.getString(cur.getColumnIndex("Comprimento"));
                		e.Cor = cur.getString(cur.getColumnIndex("Cor"));
                		e.Fornecedor = cur.getString(cur.getColumnIndex("Fornecedor"));                		
                		// Every row read here is marked as sent, and RComposicao is fixed at 0.
                		e.Enviado = 1;
                		e.RComposicao = 0;
                		e.UnidadeVenda = cur.getString(cur.getColumnIndex("UnidadeVenda"));                		
                		// recid comes from the Identifica column; edit and delete send it to the
                		// server to name the line.
                		e.recid = cur.getString(cur.getColumnIndex("Identifica"));                		                		
                		
                		m_tabela.add(e);                		
                		
                	} while (cur.moveToNext());
                }
                
    			if (cur != null) cur.close();
    			mov.close();

			} catch (Exception ex)
			{	
				// Errors are only logged; onPostExecute still binds whatever m_tabela holds.
				ex.printStackTrace();
			}
		}
	}	
	
	/**
	 * Second download of the refresh chain: same parameters as AUTIL_Obras_Mov_OL but another
	 * service method, with the reply written to MainMod.DB_TransfMovObras_OL; on success it starts
	 * LoadMovObras.
	 */
	private class AUTIL_Obras_Mov_OL1 extends AsyncTask<Void, Void, Boolean> {

		/**
		 * When true no progress dialog is created, so dialog stays null and is not dismissed; the
		 * flag is passed on from AUTIL_Obras_Mov_OL.
		 */
		boolean m_timer;
		private ProgressDialog dialog;
		
		public AUTIL_Obras_Mov_OL1(boolean exec_timer) {
			m_timer = exec_timer;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {

			lastErrorMsg = "";
			
			String url = MainMod.WS_AUtilService_ServerAddress;				
			String METHOD_NAME = "AUTIL_Obras_Mov_OL1";
			String NAMESPACE ="http://tempuri.org/";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					 
			// s, db, u, p and sl, ul, pl carry the MainMod WS_AUtilService_SQL settings as they
			// stand, followed by work order code, user and salesperson; the names must match the
			// service method's parameter names.
			PropertyInfo pi = new PropertyInfo();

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
					        					        					        
			// Turns off HTTP keep-alive for the whole process before each call.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// ksoap2's dotNet mode serialises the request the way a .NET SOAP service expects.
			envelope.dotNet = true;
			
			envelope.setOutputSoapObject(request);
			 
			// A timeout of 600000 ms lets the call run up to ten minutes.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 600000);					
			
			boolean hasError = false;
			byte[] bb;
			try {
			    androidHttpTransport.call(SOAP_ACTION, envelope);
                String callResult = envelope.getResponse().toString();
                // A reply starting with "exp_" in any letter case is error text from the service:
                // it becomes lastErrorMsg and no file is written. Example: "EXP_login" lowercases
                // to "exp_login" and fails here.
                if (callResult.toLowerCase().startsWith("exp_")) {
                	hasError = true;
                	lastErrorMsg = callResult;
                	return false;
                }
                
                // Otherwise the whole reply is Base64; decoding errors fall through to the outer
                // catch.
                bb = Base64.decode(callResult);
                
                // grava num só ficheiro..
				try {
					
					// recria a nova base
					File F  = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_TransfMovObras_OL);
			        // FileOutputStream truncates an existing file, so the earlier copy is fully
			        // replaced; close runs in finally even if write throws.
			        FileOutputStream fis = new FileOutputStream(F);
			        try {
			        	fis.write(bb);
			        } finally {
			        	fis.close();
			        }
				}
				catch (Exception esrv) {
					// A write failure is reported the same way as a transport failure.
					hasError = true;
					lastErrorMsg = esrv.getMessage();				
				}

			} catch (ConnectException ce) {
				// A refused connection gets a fixed hint text; other exceptions pass their own
				// message, which may be null.
				hasError = true;
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {		        							
				hasError = true;
				lastErrorMsg = e.getMessage();				
			}
		
			return !hasError;			
		}				
		
		/**
		 * The dialog is dismissed only when onPreExecute created it.
		 */
		protected void onPostExecute(final Boolean success)	{
			
			if (success) {
				
				if (!m_timer)
					dialog.dismiss();
				
				new LoadMovObras().execute();
				
			} else {
				
				if (!m_timer)
					dialog.dismiss();			

				// A failure plays the fail sound, shows the filtered message and closes the
				// activity once the alert is answered.
				VibraSounds.Play_Fail(m_ctx);
				Alert avisoDadosInvalidos = new Alert(m_ctx);
				avisoDadosInvalidos.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				
				avisoDadosInvalidos.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int ret, String tit, String msg,
							String butname) {
						
						finish();
					}
				});				
			}
			
			super.onPostExecute(success);
		}
		
		@Override
		protected void onPreExecute() {
			
			
			if (!m_timer) {
				dialog = new ProgressDialog(frmRecolhaObras_Mov_OL.this);            
				dialog.setMessage("Aguarde por Favor");
				dialog.show();
			}				
			super.onPreExecute();
		}
	}		
	
	/**
	 * First step of every refresh: writes MainMod.DB_Online_Transf, the file LoadMovObras queries,
	 * then chains AUTIL_Obras_Mov_OL1 with the same exec_timer flag.
	 */
	private class AUTIL_Obras_Mov_OL extends AsyncTask<Void, Void, Boolean> {

		boolean m_timer;
		private ProgressDialog dialog;
		
		public AUTIL_Obras_Mov_OL(boolean exec_timer) {
			m_timer = exec_timer;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {

			lastErrorMsg = "";
			
			String url = MainMod.WS_AUtilService_ServerAddress;				
			String METHOD_NAME = "AUTIL_Obras_Mov_OL";
			String NAMESPACE ="http://tempuri.org/";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					 
			PropertyInfo pi = new PropertyInfo();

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
					        					        					        
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			
			envelope.setOutputSoapObject(request);
			 
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 600000);					
			
			boolean hasError = false;
			byte[] bb;
			try {
			    androidHttpTransport.call(SOAP_ACTION, envelope);
                String callResult = envelope.getResponse().toString();
                // Same "exp_" rule as the second download: error text, no file written, result
                // false.
                if (callResult.toLowerCase().startsWith("exp_")) {
                	hasError = true;
                	lastErrorMsg = callResult;
                	return false;
                }
                
                bb = Base64.decode(callResult);
                
                // grava num só ficheiro..
				try {
					
					// recria a nova base
					File F  = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf);
			        // This is the file whose MovObra table LoadMovObras reads once both downloads
			        // succeed.
			        FileOutputStream fis = new FileOutputStream(F);
			        try {
			        	fis.write(bb);
			        } finally {
			        	fis.close();
			        }
				}
				catch (Exception esrv) {
					hasError = true;
					lastErrorMsg = esrv.getMessage();				
				}

			} catch (ConnectException ce) {
				hasError = true;
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {		        							
				hasError = true;
				lastErrorMsg = e.getMessage();				
			}
		
			return !hasError;			
		}				
		
		protected void onPostExecute(final Boolean success)	{
			
			if (success) {
				
				if (!m_timer)
					dialog.dismiss();
				
				// The second download starts only after this one succeeds; execute is called here
				// on the UI thread, where onPostExecute runs.
				new AUTIL_Obras_Mov_OL1(m_timer).execute();
				
			} else {
				
				// On failure the chain stops here and the second download and the list load never
				// run.
				if (!m_timer)
					dialog.dismiss();			

				VibraSounds.Play_Fail(m_ctx);
				Alert avisoDadosInvalidos = new Alert(m_ctx);
				avisoDadosInvalidos.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				
				avisoDadosInvalidos.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int ret, String tit, String msg,
							String butname) {
						
						finish();
					}
				});				
			}
			
			super.onPostExecute(success);
		}
		
		@Override
		protected void onPreExecute() {
			
			
			if (!m_timer) {
				dialog = new ProgressDialog(frmRecolhaObras_Mov_OL.this);            
				dialog.setMessage("Aguarde por Favor");
				dialog.show();
			}				
			super.onPreExecute();
		}
	}
	
	
	/**
	 * Deletes one line on the server by its recid; it writes no file and, on success, refreshes
	 * through the full download chain.
	 */
	private class AUTIL_Obras_Mov_DelLin_OL extends AsyncTask<Void, Void, Boolean> {

		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Mov_OL.this);
		String m_id;
		/**
		 * Shadows the activity's Utilizador field: inside this task m_utilizador is the user name
		 * string passed in.
		 */
		String m_utilizador;
		
		public AUTIL_Obras_Mov_DelLin_OL(String id, String u) {
			m_utilizador = u;
			m_id = id;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {

			lastErrorMsg = "";
			
			String url = MainMod.WS_AUtilService_ServerAddress;				
			String METHOD_NAME = "AUTIL_Obras_Mov_DelLin_OL";
			String NAMESPACE ="http://tempuri.org/";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					 
			PropertyInfo pi = new PropertyInfo();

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
			pi.setValue(m_utilizador);			
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(m_id);			
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("pp");
			pi.setValue(451263);			
			request.addProperty(pi);
					        					        
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			
			envelope.setOutputSoapObject(request);
			 
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 600000);					
			
			boolean hasError = false;
			
			try {
			    androidHttpTransport.call(SOAP_ACTION, envelope);
                String callResult = envelope.getResponse().toString();
                // Any reply that does not start with "exp_" counts as success; its content is not
                // checked further.
                if (callResult.toLowerCase().startsWith("exp_")) {
                	hasError = true;
                	lastErrorMsg = callResult;
                	return false;
                }
                
			} catch (ConnectException ce) {
				hasError = true;
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {		        							
				hasError = true;
				lastErrorMsg = e.getMessage();				
			}
		
			return !hasError;			
		}				
		
		protected void onPostExecute(final Boolean success)	{
			
			// After a delete the list is rebuilt from the server, so the removed line disappears
			// only if the service removed it.
			if (success) {
				dialog.dismiss();
				new AUTIL_Obras_Mov_OL(false).execute();	
			} else {
				dialog.dismiss();			

				VibraSounds.Play_Fail(m_ctx);
				Alert avisoDadosInvalidos = new Alert(m_ctx);
				avisoDadosInvalidos.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				
				avisoDadosInvalidos.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int ret, String tit, String msg,
							String butname) {
						
						finish();
					}
				});				
			}
			
			super.onPostExecute(success);
		}
		
		@Override
		protected void onPreExecute() {
						
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();				
			super.onPreExecute();
		}
	}		
	
	/**
	 * Asks the service whether new lines may be posted for the client; only the exact reply "1"
	 * counts as yes.
	 */
	private class AUTIL_CheckCliente extends AsyncTask<String, Void, Boolean> {

		
		@Override
		protected Boolean doInBackground(String... Cliente) {
			
			// Stays false on every error path, so an error and a refusal both return false, and
			// onPostExecute tells them apart by lastErrorMsg.
			boolean result = false;

			lastErrorMsg = "";
			
			String url = MainMod.WS_AUtilService_ServerAddress;				
			String METHOD_NAME = "AUTIL_CheckCliente";
			String NAMESPACE ="http://tempuri.org/";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					 
			PropertyInfo pi = new PropertyInfo();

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
			pi.setName("cliente");
			pi.setValue(Cliente[0]);			
			request.addProperty(pi);

			
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			
			envelope.setOutputSoapObject(request);
			 
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 600000);					
			
			try {
			    androidHttpTransport.call(SOAP_ACTION, envelope);
                String callResult = envelope.getResponse().toString();
                if (callResult.toLowerCase().startsWith("exp_")) {
                	lastErrorMsg = callResult;
                } else {
                	// Example: "1" gives true; "0", " 1" or "true" give false.
                	result = (callResult.equals("1"));                	
                }
                
			} catch (ConnectException ce) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {		        							
				lastErrorMsg = e.getMessage();				
			}
		
			return result;			
		}				
		
		protected void onPostExecute(final Boolean Accept)	{
			
			// A non-empty lastErrorMsg means a failure rather than a refusal; a null exception
			// message also lands here, because "".equals(null) is false.
			if (!Accept && !"".equals(lastErrorMsg)) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK");
			}
			else if (!Accept) {
				// Empty message with false means the service answered something other than "1".
				new Alert(m_ctx).ShowInfoAlert("Atenção!", "Cliente Bloqueado!\nNão pode fazer lançamentos!", "OK");
			}
			else {
				
				// New line: mode "N" with an empty id; onActivityResult reloads the list when the
				// insert screen returns.
				Intent it = frmRecolhaObras_Mov_Ins_OL.GetBaseIntent(m_ctx, "N", "", m_utilizador, MainMod.Vendedor, m_obra);
				startActivityForResult(it, MainMod.FRMRECOLHA_OBRAS_MOV_INS_OL);		
				
			}
			super.onPostExecute(Accept);
		}
		
	}	
	
	
}
