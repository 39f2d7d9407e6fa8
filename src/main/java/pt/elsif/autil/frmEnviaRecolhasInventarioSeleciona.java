/*
 * Lists the warehouses that have counted inventory items, lets the user tick which ones to send,
 * and sends them for a chosen date. onCreate picks a layout, reads the user and seller extras, and
 * wires the context menu and the send button. It then starts CarregaRegistos, which fills m_tabela
 * in the background and binds a new adapter to that list. The send button first checks the
 * service, then passes the codes of the ticked rows to EnvioRecolhaInventario, and on success
 * drops the sent rows. The context menu changes selections in place, or clears one warehouse's
 * count in the database and reloads.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class frmEnviaRecolhasInventarioSeleciona extends Activity {

	//class Registo
	private class Registo
	{
		/**
		 * Only rows with Sel set have their Armazem included in a send; the loader starts every
		 * row as selected.
		 */
		boolean Sel=false;
		/**
		 * The warehouse code is the row key: it is sent, matched on removal after a send, and used
		 * in the delete statements.
		 */
		String Armazem = "";
		String Descricao = "";
		String Observacoes = "";		
	}

	//variables
	Context m_ctx;
	/**
	 * Chooses the tablet variants of both the activity layout and the row layout.
	 */
	private boolean bigscr=false;
	ListView m_listview;
	ArrayList<Registo> m_tabela;
	InventarioRecolhidoAdapter m_adapter;
	/**
	 * Set when the context menu opens, so the delete option knows which warehouse to clear.
	 */
	Registo m_lastSelectedReg;
	Utilizador m_utilizador;
	Button butEnviar;
	EditText txtObservacoes;
	Edata edatDataEnvio;
	String m_Vendedor;
	
	/**
	 * The extra keys "utilizador" and "vendedor" must match the ones onCreate reads back; the user
	 * travels as a Serializable.
	 */
	public static Intent GetBaseIntent(Context context, String Vendedor, Utilizador utilizador) {
		Intent it = new Intent(context, frmEnviaRecolhasInventarioSeleciona.class);
        Bundle bnd = new Bundle();
        bnd.putSerializable("utilizador", utilizador);
        bnd.putString("vendedor",Vendedor);
        it.putExtras(bnd);
        return it;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept so the anonymous listeners below can reach a Context.
		m_ctx = this;
		bigscr = Funcoes.IsBigDisplay(this);
		
		if (bigscr == true) 
			setContentView(R.layout.frmenviarecolhasinventarioseleciona_tab);
		else
			setContentView(R.layout.frmenviarecolhasinventarioseleciona);
		
		//Carrega dados do Extra
		Bundle extra_bundle = getIntent().getExtras();
		// With no extras, m_utilizador and m_Vendedor stay null.
		if (extra_bundle != null) {
			if (extra_bundle.containsKey("utilizador"))
				m_utilizador = (Utilizador) extra_bundle.getSerializable("utilizador");
			if (extra_bundle.containsKey("vendedor"))
				m_Vendedor = extra_bundle.getString("vendedor");
		}		
		
		setTitle("Envio de Recolhas de Inventário");
		//Configura Listview
		m_listview = (ListView) this.findViewById(R.id.EnviaRecolhasInventarioSelecionar_lvwTabela);

		//Configura eventos listagem
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
    		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The cast holds because the listener is registered on a ListView, which supplies
				// adapter position info.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				//Regista linha selecionada
			    int clickedPos = info.position;
			    m_lastSelectedReg = m_tabela.get(clickedPos);
				
				// Items are built on the system menu, then shown through ContextMenuDialog, which
				// routes the chosen item to onContextItemSelected.
				menu = CriaMenuContexto(menu,v,menuInfo);
				
			    ContextMenuDialog cmd = new ContextMenuDialog(m_ctx,"Opções diversas");
				cmd.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
					}
				});
				cmd.PrepareDialog(menu);

			}
        });	
		
		edatDataEnvio = (Edata) findViewById(R.id.EnviaRecolhasInventarioSelecionar_edatEnvio);
		// The send date defaults to today and can be edited before sending.
		edatDataEnvio.setDataAMD(Funcoes.getCurrentDateAMD());
		
		butEnviar = (Button) findViewById(R.id.EnviaRecolhasInventarioSelecionar_butEnviar);
		butEnviar.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				// Verification is asynchronous; all the send logic runs in onVerified, which is
				// triggered by Verifica() at the end of onClick.
				VerificaServico vrfServico = new VerificaServico(m_ctx);
				vrfServico.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
					public void onVerified(boolean VerificaStatus) {
						if (VerificaStatus == false) {
							new Alert(m_ctx).ShowInfoAlert("Atenção!","Não é possivel estabelecer ligação ao serviço !","OK").show();
							return;
						}
						
						if (m_tabela.size() == 0) {
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção","Não tem Recolhas para enviar!","Ok").show();
							return;
						}
						
						//Conta numero de Selecionados
						final String DataEnvio = edatDataEnvio.getDataAMD();
						int SelRegs=0;
						// For rows A (ticked), B (unticked) and C (ticked), listaArm becomes [A,
						// C] and SelRegs becomes 2.
						final ArrayList<String> listaArm=new ArrayList<String>();
						for (Registo reg : m_tabela) {
							if (reg.Sel) {
								listaArm.add(reg.Armazem);
								SelRegs++;
							}
						}

						if (SelRegs == 0) {
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção","Não tem selecionou recolhas para enviar!","Ok").show();
							return;
						}
						
						// Sends the chosen date, the user's Utilizador field, the seller and the
						// ticked warehouse codes.
						EnvioRecolhaInventario envrinv = new EnvioRecolhaInventario(m_ctx, DataEnvio, m_utilizador.Utilizador,m_Vendedor, listaArm);
						envrinv.setOnFinishedListener(new EnvioRecolhaInventario.onFinishedListener() {
							public void onFinished(boolean Success, String Mensagem) {
								if (Success) {
									Alert alrt = new Alert(m_ctx);
									
									//Alerta de Sucesso
									if (Mensagem.trim().length() > 0)
										alrt.ShowInfoAlert("Envio",Mensagem,"Ok").show();
									else
										alrt.ShowInfoAlert("Envio","Registos enviados com sucesso!","Ok").show();
									
									//Percorre recolhas e elimina recolhas enviadas
									Iterator<Registo> itRegs = m_tabela.iterator();
									// Removing through the iterator avoids a
									// ConcurrentModificationException. With listaArm [A, C] and
									// rows A, B, C, only B remains.
									while (itRegs.hasNext()) {
										Registo regAux = itRegs.next();
										for (String strAux : listaArm) {
											if (strAux.equals(regAux.Armazem)) {
												itRegs.remove();
												break;
											}
										}
									}
									
									//Refresca Adaptador
									m_adapter.notifyDataSetChanged();
									
									//Regista evento pos alerta
									alrt.setOnRetAlertListener(new Alert.RetAlertListener() {
										// Runs when the success alert is dismissed, and closes the
										// screen once every row has been sent.
										public void RetAlert(Context arg0, int Resultado,String ID, String Texto, String Botao) {
											//Fecha atividade se tabela ficou vazia
											if (m_tabela.size() == 0)
												finish();
										}
									});
								} else {
									// On failure no rows are removed, so the same selection can be
									// sent again.
									new Alert(m_ctx).ShowInfoAlert("Envio","Ocorreram falhas no envio das recolhas!\n" + Mensagem,"Ok").show();
								}
							}
						});
						envrinv.EnviaTransferencia();
					}
				});
				// Starts the check whose callback performs the send.
				vrfServico.Verifica();				
			}
		});
		

		//Carrega Dados
		new CarregaRegistos().execute();
		
		// The base onCreate is called only after all the setup above.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The first three options change Sel on every row in place, then refresh the list so the
		// checkboxes redraw.
		if (item.getItemId() == MainMod.cmnuInverte) {
			Iterator<Registo> itRegs = m_tabela.iterator();
			while (itRegs.hasNext()) {
				Registo regAux = itRegs.next();
				// XOR with true flips each flag: ticked rows become unticked and the reverse.
				regAux.Sel ^= true;
			}
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == MainMod.cmnuLigaTodos) {
			Iterator<Registo> itRegs = m_tabela.iterator();
			while (itRegs.hasNext()) {
				Registo regAux = itRegs.next();
				regAux.Sel = true;
			}
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == MainMod.cmnuDesligaTodos) {
			Iterator<Registo> itRegs = m_tabela.iterator();
			while (itRegs.hasNext()) {
				Registo regAux = itRegs.next();
				regAux.Sel = false;
			}
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == 4) {//Elimina recolha
			Alert alert = new Alert(m_ctx);
			alert.Show2ButtonAlert("Atenção", "Confirma a eliminação de toda a recolha para o armazém selecionado?", "Eliminar", "Cancelar");
			alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
				
				public void RetAlertWithTag(Context context, int Result, String Id, String Text, String Button, Object rTag) {
					// Only a result of 1 proceeds; the dialog offers "Eliminar" and "Cancelar".
					if (Result == 1) {
						DB_Empresa dbempresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						dbempresa.open();
						
						Object[] args={m_lastSelectedReg.Armazem};
						// Resets the counted items of this warehouse. The loader lists only
						// warehouses with inventariado=1, so the reload drops this row.
						dbempresa.Database().execSQL("Update ProdutosInventario Set Quantidade=0, Inventariado=0 Where Armazem=? and ifnull(Inventariado,0)=1 ",args);
						// Also removes the warehouse's serial number records.
						dbempresa.Database().execSQL("Delete from SacoNumSerie Where Armazem=?",new String[]{m_lastSelectedReg.Armazem});
						dbempresa.close();
						
						// Reloading builds a new list and a new adapter instead of editing the
						// current rows.
						new CarregaRegistos().execute();
					}
				}
			});
		}
		return super.onContextItemSelected(item);
	}		
	
	/**
	 * Every item is in group 0, ordered 1 to 4, and the ids match the branches in
	 * onContextItemSelected.
	 */
	private ContextMenu CriaMenuContexto(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Opções diversas");
		menu.add(0, MainMod.cmnuInverte, 1, "Inverte");
		menu.add(0, MainMod.cmnuLigaTodos, 2, "Liga Todos");
		menu.add(0, MainMod.cmnuDesligaTodos, 3, "Desliga Todos");
		menu.add(0, 4, 4, "Eliminar Toda a Recolha");

		return menu;
	}
	

	/**
	 * The adapter keeps a reference to the activity's list, so in-place edits show after
	 * notifyDataSetChanged.
	 */
	public class InventarioRecolhidoAdapter extends BaseAdapter {
		private ArrayList<Registo> elements;
		private Context ctx;

		public InventarioRecolhidoAdapter(Context ctx, ArrayList<Registo> elements) {
			this.elements = elements;
			this.ctx = ctx;
		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id because rows have no numeric key.
			return position;
		}

		public void Remove(int Posicao) {
			this.notifyDataSetChanged();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			//Alimenta dados da linha
			Registo reg = elements.get(position);
			// setup UI if needed
			if (convertView == null) {
				// A row view is inflated only when there is no recycled view to reuse.
				LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr == true) {
					convertView = mInflater.inflate(R.layout.frmenviarecolhasinventarioseleciona_row_tab, null);
				} else {
					convertView = mInflater.inflate(R.layout.frmenviarecolhasinventarioseleciona_row, null);
				}
			}
			//Seleccionado?
			CheckBox chksel = (CheckBox) convertView.findViewById(R.id.EnviaRecolhasInventarioSelecionar_row_chkSel);
			chksel.setChecked(reg.Sel);
			// Recycled views can move between rows, so the current position is stored on the
			// checkbox and read when it is clicked.
			chksel.setTag(Integer.valueOf(position));
			chksel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View clickedView) {
					Integer pos = (Integer) clickedView.getTag();
					CheckBox chkBS = (CheckBox) clickedView;
					// The click writes straight into the model; no refresh is needed because the
					// checkbox already shows the new state.
					elements.get(pos).Sel = chkBS.isChecked();
				}
			});

			//Seta dados no Listview
			TextView txtarmazem = (TextView) convertView.findViewById(R.id.EnviaRecolhasInventarioSelecionar_row_txtArmazem);
			txtarmazem.setText(reg.Armazem);

			TextView txtDescricao = (TextView) convertView.findViewById(R.id.EnviaRecolhasInventarioSelecionar_row_txtDescricao);
			txtDescricao.setText(reg.Descricao);

			return convertView;

		}
	}

	/**
	 * The progress dialog is shown on the UI thread, the query runs in the background, and the
	 * list is bound back on the UI thread.
	 */
	private class CarregaRegistos extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(frmEnviaRecolhasInventarioSeleciona.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			LoadTabela();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			this.dialog.dismiss();
			// A new adapter is needed because LoadTabela replaces m_tabela with a new list.
			m_adapter = new InventarioRecolhidoAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
		}

		private void LoadTabela() {
			Registo reg;
			Cursor cur;
			
			try {
				//Instancia tabela
				m_tabela = new ArrayList<Registo>();
				//abre empresa
				final DB_Empresa dbempresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				dbempresa.open();

				// Returns each warehouse with at least one counted item once, with its description
				// from the table's 'Armazens' entries, ordered by code.
				String query = "select distinct Armazem, Produtosinventariotabelas.descricao from produtosinventario"
							 + " inner join ProdutosInventarioTabelas on ProdutosinventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens'"
							 + " Where inventariado=1 Order by Armazem ";
				cur = dbempresa.Database().rawQuery(query, null);
				// A null or empty cursor leaves m_tabela empty, so the list shows no rows.
				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					do {
						reg = new Registo();
						// New rows start ticked, so sending right after loading sends every
						// warehouse.
						reg.Sel = true;
						reg.Armazem = cur.getString(cur.getColumnIndex("Armazem"));
						reg.Descricao = cur.getString(cur.getColumnIndex("Descricao"));
						m_tabela.add(reg);
					} while (cur.moveToNext());
				}
				if (cur != null)
					cur.close();
				//Fecha db empresa
				dbempresa.close();

			} catch (Exception ex) {
				// Errors are only printed; m_tabela keeps the rows added before the failure and is
				// still bound afterwards.
				ex.printStackTrace();
			}
		}
	}
}
