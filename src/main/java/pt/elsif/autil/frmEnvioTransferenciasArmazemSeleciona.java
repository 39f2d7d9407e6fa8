/*
 * Lists pending warehouse transfers from the local company database as one selectable row per
 * origin/destination warehouse pair, filtered by the option type passed in the launching intent. A
 * background task fills the list, and a long press opens a dialog menu to select rows, delete a
 * pair or edit its notes. The send button first checks the service, then hands the selected pairs
 * and chosen date to EnvioTransferenciasArmazem. Its finish callback turns the returned status
 * into per-row error messages, moves stock in ProdutosInventario for each pair sent without error,
 * and deletes those pending rows. The list, the adapter and the last long-pressed row are shared
 * fields that every handler reads and changes.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.UUID;

public class frmEnvioTransferenciasArmazemSeleciona extends Activity {

	/**
	 * Chosen once in onCreate; the adapter reads it again to pick the matching row layout, so
	 * screen and rows always use the same size variant.
	 */
	private boolean bigscr;// Display Grande?
	/**
	 * One entry per distinct ArmOri/ArmDest pair; it is reassigned on the background thread in
	 * LoadTabela and stays null until that runs.
	 */
	ArrayList<RegistoTransferenciaArmazem> m_tabela;
	ListView m_listview;
	/**
	 * Created only in onPostExecute, so it is null until the first load finishes.
	 */
	private ArmazensLancadosAdapter m_adapter;
	/**
	 * Set when a row is long-pressed; the delete and notes menu items act on this pair, not on the
	 * checked rows.
	 */
	RegistoTransferenciaArmazem m_lastSelectedReg;
	private int m_TipoOpcao = 0;// 1-Lançar para Vendedores , 2-Lançar para
								// outros armazens
	private Utilizador m_utilizador;
	Context m_ctx;
	EditText txtObservacoes;
	Button butEnviar;
	Edata edatDataEnvio;

	/**
	 * The extra keys written here must match the ones onCreate reads; a missing key leaves the
	 * option at 0 and the user null.
	 */
	public static Intent GetBaseIntent(Context ctx, int piTipoOpcao,
			Utilizador putilizador) {
		Intent mIntent = new Intent(ctx,
				frmEnvioTransferenciasArmazemSeleciona.class);
		Bundle b = new Bundle();
		b.putInt("TipoOpcao", piTipoOpcao);
		b.putSerializable("utilizador", putilizador);
		mIntent.putExtras(b);
		return mIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr)
			setContentView(R.layout.frmenviotransferenciasarmazensseleciona_tab);
		else
			setContentView(R.layout.frmenviotransferenciasarmazensseleciona);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("TipoOpcao"))
				m_TipoOpcao = b.getInt("TipoOpcao");

			if (b.containsKey("utilizador"))
				m_utilizador = (Utilizador) b.getSerializable("utilizador");
		}

		// Any option other than 1 or 2 keeps the default title, yet the list still loads with that
		// value as the TipoOpcao filter.
		if (m_TipoOpcao == 1)
			setTitle("Envio de Transferências Para Vendedores");
		else if (m_TipoOpcao == 2)
			setTitle("Envio de Transferências entre Armazens");

		m_listview = (ListView) findViewById(R.id.EnvioTransferenciasSelecionar_lvwTabela);
		// The standard context menu is built but not shown as is; it is handed to
		// ContextMenuDialog, whose choice is routed back into onContextItemSelected.
		m_listview
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						int p = info.position;
						// Stores the pressed row before building the menu so the later item
						// handlers know which pair to act on.
						m_lastSelectedReg = m_tabela.get(p);
						menu = CriaMenuContexto(menu, v, menuInfo);
						ContextMenuDialog cd = new ContextMenuDialog(m_ctx,
								"Opções diversas");
						cd.setonMenuListener(new ContextMenuDialog.onMenuSel() {
							@Override
							public void onMenu(MenuItem item) {
								onContextItemSelected(item);
							}
						});
						cd.PrepareDialog(menu);
					}
				});

		edatDataEnvio = (Edata) findViewById(R.id.EnvioTransferenciasSelecionar_edatEnvio);
		// Defaults the send date to today in year-month-day form; the send step rejects an empty
		// value.
		edatDataEnvio.setDataAMD(Funcoes.getCurrentDateAMD());

		butEnviar = (Button) findViewById(R.id.EnvioTransferenciasSelecionar_butEnviar);
		butEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every check below runs only after the service answers, inside the asynchronous
				// onVerified callback.
				VerificaServico vf = new VerificaServico(m_ctx);
				vf.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
					@Override
					public void onVerified(boolean Ok) {
						if (!Ok) {
							Alert mal = new Alert(m_ctx);
							mal.ShowInfoAlert("Atenção!",
									"Não é possivel estabelecer ligação ao serviço !",
									"OK").show();
						} else {

							if (m_tabela.size() == 0) {
								VibraSounds.Play_Fail(m_ctx);
								Alert alerta = new Alert(m_ctx);
								alerta.ShowInfoAlert("Atenção",
										"Não tem transferências para enviar!",
										"Ok").show();
								return;
							}
							if (edatDataEnvio.getDataAMD().trim().length() == 0) {
								VibraSounds.Play_Fail(m_ctx);
								Alert alerta = new Alert(m_ctx);
								alerta.ShowInfoAlert("Atenção",
										"Tem que selecionar a data de envio!",
										"Ok").show();
								return;
							}
							// Collects only checked rows; the unchecked ones stay in the list
							// untouched and are not sent.
							ArrayList<RegistoTransferenciaArmazem> elements = new ArrayList<RegistoTransferenciaArmazem>();
							boolean existesel = false;
							for (RegistoTransferenciaArmazem reg : m_tabela) {
								if (reg.Sel) {
									elements.add(reg);
									existesel = true;
								}
							}
							if (!existesel) {
								VibraSounds.Play_Fail(m_ctx);
								Alert alerta = new Alert(m_ctx);
								alerta.ShowInfoAlert(
										"Atenção",
										"Tem que selecionar pelo menos uma transferência para enviar!",
										"Ok").show();
								return;
							}

							// Passes the option, the date and the user's code with the selected
							// pairs; the result arrives later through onFinished.
							EnvioTransferenciasArmazem en = new EnvioTransferenciasArmazem(
									m_ctx, m_TipoOpcao, edatDataEnvio
											.getDataAMD(), m_utilizador.Utilizador,
									elements);
							en.setOnFinishedListener(new EnvioTransferenciasArmazem.onFinishedListener() {
								@Override
								public void onFinished(String status) {
									// A non-empty status first clears old messages on the selected
									// rows, so a pair that failed on an earlier send can be
									// removed now if no new error names it; an empty status leaves
									// old messages in place.
									for (RegistoTransferenciaArmazem reg : m_tabela) {
										if (reg.Sel && status.length() > 0)
											reg.MsgErro = "";
									}
									// Erro geral: aplica a mensagem a todas
									if (status.startsWith("exx_")) {
										for (RegistoTransferenciaArmazem reg : m_tabela) {
											reg.MsgErro = status
													.substring("exx_".length());
										}
										m_adapter.notifyDataSetChanged();
									}

									// Erros por armazém origem/destino
									if (status.startsWith("exp_")) {
										StringTokenizer st = new StringTokenizer(
												status, "<#@#>");
										st.nextToken();
										while (st.hasMoreTokens()) {
											String t = st.nextToken();
											String ArmOri = t.substring(0, 3);
											String ArmDest = t.substring(3, 6);
											String errmsg = t.substring(6);
											// A message that itself repeats the exp_ prefix has it
											// stripped before being shown on the row.
											if (errmsg.startsWith("exp_"))
												errmsg = errmsg.substring("exp_"
														.length());
											// Rows are matched on the exact three-character codes,
											// so a message reaches only the pair it names.
											for (RegistoTransferenciaArmazem reg : m_tabela) {
												if (reg.ArmOri.equals(ArmOri)
														&& reg.ArmDest
																.equals(ArmDest)) {
													reg.MsgErro = errmsg;
													m_adapter
															.notifyDataSetChanged();
												}
											}
										}

									}
									// Remove da Tabela os enviados sem mensagem de
									// erro
									for (Iterator<RegistoTransferenciaArmazem> it = m_tabela
											.iterator(); it.hasNext();) {
										RegistoTransferenciaArmazem reg = it
												.next();
										// A row is committed only if it was sent and no error was
										// applied to it during this callback.
										if (reg.Sel && reg.MsgErro.length() == 0) {
											DB_Empresa empresa = new DB_Empresa(
													m_ctx, MainMod.DB_EmpresaName);
											empresa.open();
											String[] where = new String[] {
													"" + m_TipoOpcao, reg.ArmOri,
													reg.ArmDest };
											// Reads every pending line of this pair; each line
											// moves its Quantidade from the source inventory row
											// to the destination one.
											Cursor c1 = empresa.Database()
													.rawQuery(
															"Select * from TransferenciasArmazens "
																	+ "Where TipoOpcao=? and ArmOri=? and ArmDest=?",
															where);
											if (c1 != null) {
												while (c1.moveToNext()) {
													double qtd = c1
															.getDouble(c1
																	.getColumnIndex("Quantidade"));

													// Atualiza Inventario
													// (incrementa valor)
													String[] where1 = new String[] {
															c1.getString(c1
																	.getColumnIndex("Produto")),
															reg.ArmDest,
															c1.getString(c1
																	.getColumnIndex("LocalizacaoDestino")),
															c1.getString(c1
																	.getColumnIndex("Lote")),
															c1.getString(c1
																	.getColumnIndex("Estacao")),
															c1.getString(c1
																	.getColumnIndex("Sexo")),
															c1.getString(c1
																	.getColumnIndex("Referencia")),
															c1.getString(c1
																	.getColumnIndex("Modelo")),
															c1.getString(c1
																	.getColumnIndex("Cor")),
															c1.getString(c1
																	.getColumnIndex("Tamanho")),
															c1.getString(c1
																	.getColumnIndex("Comprimento")),
															c1.getString(c1
																	.getColumnIndex("Fornecedor")) };

													//Actualiza a quantidade do armazem origem
													double existenciaactual=0;
													double existenciadestino=0;
													// NumRegistoPI points at the exact source inventory
													// row the line was taken from.
													String[] wpi = new String[] {"" + c1.getInt(c1.getColumnIndex("NumRegistoPI"))};
													ContentValues cvpi = new ContentValues();
													Cursor curexp = empresa.Database().rawQuery("Select * from ProdutosInventario Where NumRegisto=? ",wpi);
													if(curexp!=null)
													{
														// Copies the source row's descriptive columns into
														// cvpi, retargeted to the destination warehouse and
														// location, so a new destination row can be inserted
														// later without another read.
														if(curexp.moveToNext())
														{
															existenciaactual= curexp.getDouble(curexp.getColumnIndex("Existencia"));
															cvpi.put("Codigo", curexp.getString(curexp.getColumnIndex("Codigo")));
															cvpi.put("CodigoBarras", curexp.getString(curexp.getColumnIndex("CodigoBarras")));
															cvpi.put("IvaTabVenda", curexp.getString(curexp.getColumnIndex("IvaTabVenda")));
															cvpi.put("IvaTabCompra", curexp.getString(curexp.getColumnIndex("IvaTabCompra")));
															cvpi.put("Descricao", curexp.getString(curexp.getColumnIndex("Descricao")));
															cvpi.put("TipoProduto", curexp.getString(curexp.getColumnIndex("TipoProduto")));
															cvpi.put("Grupo", curexp.getString(curexp.getColumnIndex("Grupo")));
															cvpi.put("Familia", curexp.getString(curexp.getColumnIndex("Familia")));
															cvpi.put("Subfamilia", curexp.getString(curexp.getColumnIndex("Subfamilia")));
															cvpi.put("Armazem", reg.ArmDest);
															cvpi.put("Localizacao",c1.getString(c1.getColumnIndex("LocalizacaoDestino")));
															cvpi.put("Lote", curexp.getString(curexp.getColumnIndex("Lote")));
															cvpi.put("Estacao", curexp.getString(curexp.getColumnIndex("Estacao")));
															cvpi.put("Sexo", curexp.getString(curexp.getColumnIndex("Sexo")));
															cvpi.put("Referencia", curexp.getString(curexp.getColumnIndex("Referencia")));
															cvpi.put("Modelo", curexp.getString(curexp.getColumnIndex("Modelo")));
															cvpi.put("Cor", curexp.getString(curexp.getColumnIndex("Cor")));
															cvpi.put("Tamanho", curexp.getString(curexp.getColumnIndex("Tamanho")));
															cvpi.put("Comprimento", curexp.getString(curexp.getColumnIndex("Comprimento")));
															cvpi.put("Fornecedor", curexp.getString(curexp.getColumnIndex("Fornecedor")));
															cvpi.put("Quantidade", 0);
															cvpi.put("Inventariado", 0);
															// Each inserted inventory row gets a new upper-case
															// GUID in braces as its Identifica value.
															cvpi.put("Identifica", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
														}
														curexp.close();
													}

													Cursor c = empresa.Database().rawQuery("Select NumRegisto,Existencia from ProdutosInventario Where Codigo=? and Armazem=?  and Localizacao=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? ",where1);
													int id_reg = 0;
													String existe = "";
													// existe becomes "A" when a destination row matches
													// and "N" when none does; if the cursor is null it
													// stays empty and the destination is left unchanged.
													if (c != null) {
														if (c.moveToNext()) {
															id_reg = c.getInt(c.getColumnIndex("NumRegisto"));
															existenciadestino = c.getDouble(c.getColumnIndex("Existencia"));
															existe = "A";
														} else
															existe = "N";
														c.close();
													}

													ContentValues cv1 = new ContentValues();
													// Example: source existence 10 and quantity 3 set
													// the source row to 7.
													cv1.put("Existencia", existenciaactual - qtd);
													empresa.Update("ProdutosInventario",cv1, "NumRegisto=?",wpi);

													// Continuing the example, a destination row holding
													// 5 is raised to 8.
													if (existe.equals("A")) {// Soma
														ContentValues cv = new ContentValues();
														cv.put("Existencia", existenciadestino + qtd);
														empresa.Update("ProdutosInventario",cv, "NumRegisto=?","" + id_reg);
													} else if (existe.equals("N")) {// Insere
														cvpi.put("Existencia", qtd);
														empresa.Insert("ProdutosInventario",cvpi);
													}
												}
												c1.close();
											}

											// Apaga as transferências enviadas
											empresa.Database()
													.execSQL(
															"Delete from  TransferenciasArmazens "
																	+ "Where TipoOpcao=? and ArmOri=? and ArmDest=? ",
															where);
											// Clears the serial-number entries of the origin
											// warehouse as a whole, not only those of this
											// destination.
											empresa.Database()
													.execSQL(
															"Delete from SacoNumSerie Where Armazem=?",
															new String[] { reg.ArmOri });
											
											empresa.close();
											it.remove();
											m_adapter.notifyDataSetChanged();
										}
									}
									// The whole temporary transfer table is emptied after every
									// send result, whether or not any pair was committed.
									DB_Transf trans = new DB_Transf(
											m_ctx, MainMod.DB_EmpresaNameTempTransf);
									trans.open();
									trans.Database()
											.execSQL("delete from  TransferenciasArmazens ");
									trans.close();
									// The screen closes only when every pair has been committed
									// and removed.
									if (m_tabela.size() == 0)
										finish();
								}
							});
							// Starts the send; all bookkeeping above waits for its callback.
							en.EnviaTransferencia();
						}
					}
				});
				vf.Verifica();
			}
		});

		new CarregaRegistos().execute();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the items the dialog shows; ids 4 and 5 are plain numbers that onContextItemSelected
	 * tests for delete and edit notes.
	 */
	private ContextMenu CriaMenuContexto(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Opções diversas");

		int order = 1;

		menu.add(0, MainMod.cmnuInverte, order++, "Inverte");
		menu.add(0, MainMod.cmnuLigaTodos, order++, "Liga Todos");
		menu.add(0, MainMod.cmnuDesligaTodos, order++, "Desliga Todos");
		menu.add(0, 4, order++, "Eliminar Transferência");
		menu.add(0, 5, order++, "Editar Observações");
		return menu;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The three selection items change only the in-memory Sel flags, then redraw the list.
		if (item.getItemId() == MainMod.cmnuInverte) {
			for (RegistoTransferenciaArmazem e : m_tabela)
				e.Sel = !e.Sel;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == MainMod.cmnuLigaTodos) {
			for (RegistoTransferenciaArmazem e : m_tabela)
				e.Sel = true;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == MainMod.cmnuDesligaTodos) {
			for (RegistoTransferenciaArmazem e : m_tabela)
				e.Sel = false;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == 4) {
			// Copied to a final local because the confirmation callback runs later, after
			// m_lastSelectedReg may have changed.
			final RegistoTransferenciaArmazem reg = m_lastSelectedReg;
			Alert al = new Alert(m_ctx);
			al.Show2ButtonAlert(
					"Atenção!",
					"Confirma a eliminação da transferência?\nArmazém Origem:"
							+ reg.ArmOri + "\nArmazém Destino:" + reg.ArmDest,
					"Sim", "Não").show();
			al.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
				@Override
				public void RetAlertWithTag(Context ctx, int but, String value,
						String value1, String value2, Object data) {
					// Button 1 is "Sim"; only that button removes the pair from the list and from
					// the database.
					if (but == 1) {
						// Pairs are distinct after loading, so this normally removes a single row.
						for (Iterator<RegistoTransferenciaArmazem> it = m_tabela
								.iterator(); it.hasNext();) {
							RegistoTransferenciaArmazem e = it.next();
							if (e.ArmOri.equals(reg.ArmOri)
									&& e.ArmDest.equals(reg.ArmDest)) {
								it.remove();
								m_adapter.notifyDataSetChanged();
							}
						}
						DB_Empresa empresa = new DB_Empresa(m_ctx,
								MainMod.DB_EmpresaName);
						empresa.open();
						String[] where = new String[] { "" + m_TipoOpcao,
								reg.ArmOri, reg.ArmDest };
						// Deletes the pair's pending lines and the origin's serial-number entries
						// without touching inventory, unlike a successful send.
						empresa.Database()
								.execSQL(
										"Delete from  TransferenciasArmazens "
												+ "Where TipoOpcao=? and ArmOri=? and ArmDest=? ",
										where);
						empresa.Database()
								.execSQL(
										"Delete from SacoNumSerie Where Armazem=?",
										new String[] { reg.ArmOri });
						empresa.close();
					}
				}
			});
		} else if (item.getItemId() == 5) {
			AlertDialog.Builder alert = new AlertDialog.Builder(m_ctx);
			alert.setMessage("Observações");
			alert.setTitle("");
			final EditText tb = new EditText(m_ctx);
			tb.setSingleLine(true);
			tb.setText(m_lastSelectedReg.Observacoes);
			alert.setView(tb);
			alert.setPositiveButton("Gravar",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							DB_Empresa empresa = new DB_Empresa(m_ctx,
									MainMod.DB_EmpresaName);
							empresa.open();
							ContentValues cv = new ContentValues();
							cv.put("Observacoes", tb.getText().toString());
							// Updates the notes on every pending line of the pair, since the list
							// shows one row per pair.
							empresa.Update("TransferenciasArmazens", cv,
									"TipoOpcao=? and ArmOri=? and ArmDest=?",
									"" + m_TipoOpcao,
									m_lastSelectedReg.ArmOri,
									m_lastSelectedReg.ArmDest);
							empresa.close();
							// The in-memory copy is updated after the database write so the row
							// shows the new text without a reload.
							m_lastSelectedReg.Observacoes = tb.getText()
									.toString();
							Toast.makeText(m_ctx, "Observação Gravada!",
									Toast.LENGTH_SHORT).show();
							if (m_adapter != null)
								m_adapter.notifyDataSetChanged();
						}
					});
			alert.setNegativeButton("Cancelar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alert.create().show();
		}
		// Always defers to the base class, whichever item was handled.
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs the database read off the UI thread, with a progress dialog shown from before the read
	 * until the adapter is attached.
	 */
	private class CarregaRegistos extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				frmEnvioTransferenciasArmazemSeleciona.this);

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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.dialog.dismiss();
			// The adapter holds the same list object, so later changes to m_tabela show after
			// notifyDataSetChanged.
			m_adapter = new ArmazensLancadosAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
		}

		private void LoadTabela() {
			try {
				// A fresh list is created before the query; if an exception occurs it keeps the
				// rows loaded so far and the error is only printed.
				m_tabela = new ArrayList<RegistoTransferenciaArmazem>();
				DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				empresa.open();
				String[] where = new String[] { "" + m_TipoOpcao };
				// Ordering by origin then destination fixes the row order on screen.
				Cursor c1 = empresa
						.Database()
						.rawQuery(
								"Select distinct ArmOri,ArmDest from TransferenciasArmazens Where TipoOpcao=? "
										+ "Order by ArmOri,ArmDest ", where);
				if (c1 != null)
					if (c1.getCount() > 0) {
						c1.moveToFirst();
						do {
							RegistoTransferenciaArmazem reg = new RegistoTransferenciaArmazem();
							// Every loaded pair starts unchecked and with the default error
							// message.
							reg.Sel = false;
							reg.ArmOri = c1.getString(c1.getColumnIndex("ArmOri"));
							reg.ArmDest = c1
									.getString(c1.getColumnIndex("ArmDest"));
							// Opens a separate query per pair to fetch its notes.
							reg.Observacoes = GetObservacao(reg.ArmOri,
									reg.ArmDest);
							m_tabela.add(reg);
						} while (c1.moveToNext());
					}
				if (c1 != null)
					c1.close();
				empresa.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the notes of the first pending line of the pair, or an empty string when none
		 * matches.
		 */
		private String GetObservacao(String ArmOri, String ArmDest) {
			String obs = "";
			DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			empresa.open();
			String[] where = new String[] { m_TipoOpcao + "", ArmOri, ArmDest };
			Cursor c = empresa
					.Database()
					.rawQuery(
							"Select Observacoes from TransferenciasArmazens Where TipoOpcao=? "
									+ "and ArmOri=? and ArmDest=?", where);
			if (c != null)
				if (c.getCount() > 0 && c.moveToNext())
					obs = c.getString(c.getColumnIndex("Observacoes"));
			c.close();
			empresa.close();
			return obs;
		}
	}

	/**
	 * Binds each pair to a row: checkbox, origin, destination, notes and an error line.
	 */
	public class ArmazensLancadosAdapter extends BaseAdapter {
		private ArrayList<RegistoTransferenciaArmazem> elements;
		private Context context;

		/**
		 * Keeps a reference to the activity's list rather than a copy, so removals made there
		 * change what getCount reports.
		 */
		public ArmazensLancadosAdapter(Context ctx,
				ArrayList<RegistoTransferenciaArmazem> lst) {
			elements = lst;
			context = ctx;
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
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view is rebound below, even when convertView is reused.
			final RegistoTransferenciaArmazem elemento = elements.get(position);
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr)
					row = inflater
							.inflate(
									R.layout.frmenviotransferenciasarmazensseleciona_row_tab,
									null);
				else
					row = inflater
							.inflate(
									R.layout.frmenviotransferenciasarmazensseleciona_row,
									null);
			}

			CheckBox chk = (CheckBox) row
					.findViewById(R.id.EnvioTransferenciasSelecionar_row_chkSel);
			chk.setChecked(elemento.Sel);
			// The position is stored on the checkbox because a recycled view may later show
			// another row; the click handler reads the current tag rather than the position
			// captured here.
			chk.setTag(position);
			chk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;
					RegistoTransferenciaArmazem elemento = elements.get((Integer) v
							.getTag());
					// Only the Sel flag changes; the list is not redrawn because the checkbox
					// already shows the new state.
					elemento.Sel = chk.isChecked();
				}
			});

			TextView tv = (TextView) row
					.findViewById(R.id.EnvioTransferenciasSelecionar_row_txtArmOri);
			tv.setText(elemento.ArmOri);

			tv = (TextView) row
					.findViewById(R.id.EnvioTransferenciasSelecionar_row_txtArmDest);
			tv.setText(elemento.ArmDest);

			tv = (TextView) row
					.findViewById(R.id.EnvioTransferenciasSelecionar_row_txtObservacoes);
			tv.setText(elemento.Observacoes);

			tv = (TextView) row
					.findViewById(R.id.EnvioTransferenciasSelecionar_row_msgerro);
			tv.setText(elemento.MsgErro);
			tv.setTextColor(Color.RED);
			// GONE collapses the error line so rows without a message take no extra space.
			if (elemento.MsgErro.length() > 0)
				tv.setVisibility(View.VISIBLE);
			else
				tv.setVisibility(View.GONE);
			return row;
		}
	}

}
