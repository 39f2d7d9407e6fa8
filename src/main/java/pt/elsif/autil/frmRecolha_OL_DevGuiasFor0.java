/*
 * Lists the user's open supplier guide-return documents and lets them start, continue, edit or
 * delete one for a chosen supplier and movement type. On creation it asks a SOAP web service for a
 * Base64 payload, writes the decoded bytes over the local transfer database, then loads the
 * movement types and the open documents from that database in background tasks. The list adapter
 * reads the shared m_tabela, and the menu handlers act on m_lastDocForSelected. A timer sends a
 * user check-in to the service every five seconds and closes all activities once a check-in fails.
 * Results from the insert, edit and search screens come back through onActivityResult, which
 * reloads data or opens the editor.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolha_OL_DevGuiasFor0 extends AppBaseActivity {
	Context        m_ctx;	
	Utilizador m_utilizador;
	String m_vendedor;
	/**
	 * Replaced as a whole by LoadDocAbertos after each successful read; it stays null until the
	 * first load ends, and the adapter, click handlers and menu handlers all index into it.
	 */
	ArrayList<DocFor> m_tabela;
	private DocsForAdapter m_adapter;
	ListView       m_listview;
	/**
	 * Set both by a plain item click and when a context menu opens, so edit, continue and delete
	 * act on the row last touched.
	 */
	DocFor         m_lastDocForSelected;
	Esel eselTipoMov;
	Button butAdicionar;
	Button butFornece;
	
	
	private static final int mnuEditar = 10;
	private static final int mnuEliminar = 20;
	private static final int mnuContinuarAdicionar = 30;
	
	// Placeholder for the passphrase expected by the web service
	private static final int WS_PASSPHRASE = 0;
	
	/**
	 * Decides which screen and row layouts are inflated; when true, esel_item_layout is 0 and the
	 * big-screen layouts are used.
	 */
	boolean bigscr;
	private int esel_item_layout;

	/**
	 * Runs the periodic check-in; cancelled in onDestroy and after a failed check-in.
	 */
	Timer    tmrUserLockCheckIn;
	/**
	 * Holds the error text from GetData_OL_RecolhaDevGuiasFor and AUtil_OL_RecolhaDevGuias_DelDoc
	 * for their failure alerts; the check-in task keeps its own field with the same name.
	 */
	String lastErrorMsg="";
	
	/**
	 * Packs the user as a Serializable under "Utilizador" and the seller under "Vendedor", the
	 * same keys that onCreate reads back.
	 */
	public static Intent GetBaseIntent(Context packageContext, Utilizador utilizador, String vendedor) {
		Intent intent = new Intent(packageContext, frmRecolha_OL_DevGuiasFor0.class);
		
		Bundle b = new Bundle();
		b.putSerializable("Utilizador", utilizador);
		b.putString("Vendedor", vendedor);

		intent.putExtras(b);
		return intent;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the check-in timer so no more check-ins are started once the screen is destroyed.
		if (tmrUserLockCheckIn != null) tmrUserLockCheckIn.cancel();
    	unRegisterBaseActivityReceiver(); 
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		m_ctx= this;
		// Expects the extras built by GetBaseIntent; an intent without extras would make b null
		// here.
		Bundle b = getIntent().getExtras();
		m_utilizador = (Utilizador) b.getSerializable("Utilizador");
		m_vendedor = b.getString("Vendedor");
		
        setTitle("Recolha Dev. Guias Fornecedores");
    	registerBaseActivityReceiver();   
    	
    	bigscr = Funcoes.IsBigDisplay(this);
    	if (bigscr) {esel_item_layout=0; setContentView(R.layout.frmrecolha_ol_devguiasfor0_tab);}
    	else {esel_item_layout=R.layout.eselcustomitem_15;  setContentView(R.layout.frmrecolha_ol_devguiasfor0);}
		
		butFornece = (Button) findViewById(R.id.butFornece);
		butAdicionar = (Button) findViewById(R.id.butAdicionar);
		eselTipoMov = (Esel) findViewById(R.id.eselTipoMov);
		
		m_listview = (ListView) findViewById(R.id.lvwDocumentos);
		m_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				m_lastDocForSelected = m_tabela.get(arg2);
			}
		});		
		// Builds the menu items, then shows them in a ContextMenuDialog instead of the system
		// menu, sending the picked item to onContextItemSelected.
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				m_lastDocForSelected = m_tabela.get(info.position);
				ContextMenu menu2 = CriaMenuContexto(menu, v, menuInfo);
				final ContextMenuDialog cmenu = new ContextMenuDialog(m_ctx, "Opções diversas");
				cmenu.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
					}
					
				});
				cmenu.PrepareDialog(menu2);
			}
		});
		
		
		
		butAdicionar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The chosen supplier is kept as the tag of the supplier button, set in
				// onActivityResult when the search screen returns.
				final RegistoTabela_OL fornecedor = (RegistoTabela_OL) butFornece.getTag();
				if (fornecedor!=null) {
					// First check: the supplier ("F" entity) must be allowed for the chosen
					// movement type; when BoolRet is false the insert is refused with the returned
					// message.
					Val_Msg_RET valMsgRet = MainMod.TipoEntidade_TipoMov_OL(m_ctx, "F", fornecedor, eselTipoMov.GetChave());
					if (!valMsgRet.BoolRet) { VibraSounds.Play_Fail(m_ctx);
											  new Alert(m_ctx).ShowInfoAlert("Atenção",valMsgRet.Msg,"Ok").show();
											  return;}
					
					// Second check returns a code: 0 refuses, -1 asks the user whether to go on,
					// and any other value continues straight to the insert screen below.
					Val_Msg_RET vRet = MainMod.IvaCaixa_ValidaIntervenientes(m_ctx, fornecedor.Codigo, eselTipoMov.GetChave(), "F");
					if (vRet.Val==0) {VibraSounds.Play_Fail(m_ctx);
									  new Alert(m_ctx).ShowInfoAlert("Atenção",vRet.Msg,"Ok").show();
									  return;}
					else if (vRet.Val==-1) {
						Alert alert = new Alert(m_ctx);
						alert.Show2ButtonAlert("Atenção", vRet.Msg + "\n\nContinuar?", "OK", "Cancelar");
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context context, int buttonPressed, String msg, String submsg, String tag2) {
								// Only buttonPressed 1 opens the insert screen; any other button
								// leaves the user here.
								if (buttonPressed==1) { 
									Intent intent = frmRecolha_OL_DevGuiasFor1_Ins.GetBaseIntent(m_ctx, "N", null, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(), fornecedor);
									startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins);
								}
							}
						});
						return;
					}
					
					Intent intent = frmRecolha_OL_DevGuiasFor1_Ins.GetBaseIntent(m_ctx, "N", null, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(), fornecedor);
					startActivityForResult(intent, MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins);
				} else {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar um fornecedor!", "OK").show();
				}
			}
		});
		
		butFornece.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = frmPesquisa_OL.GetBaseIntent(m_ctx, "fornece");
				startActivityForResult(intent, MainMod.FRMPESQUISA_OL);
			}
		});

		// Saves the chosen movement type key under the "eselTipoMov" setting so LoadTabTipoMov can
		// select it again after each reload.
		eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				Funcoes.SaveSetting_String(m_ctx, "eselTipoMov", eselTipoMov.GetChave());
			}
		});
		
		// Starts the download chain; the movement types and open documents are loaded only after
		// it succeeds.
		new GetData_OL_RecolhaDevGuiasFor().execute();
		
		tmrUserLockCheckIn = new Timer();
		TimerTask tmrUserLockCheckInTask = new TimerTask() {
			@Override
			public void run() {
				new AUtil_OL_UserCheckIn().execute();
			}
		};
		// First check-in after 1000 ms, then one every 5000 ms, on the timer's own thread.
		tmrUserLockCheckIn.schedule(tmrUserLockCheckInTask, 1000, 5000);
		
		
        super.onCreate(savedInstanceState);
	}
	
	
	
	
	/**
	 * The third argument of add sets the display order, so the items show as edit (10), delete
	 * (20), continue (30), not in the order they are added.
	 */
	private ContextMenu CriaMenuContexto(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Opções diversas");
		menu.add(0, mnuContinuarAdicionar, 30, "Continuar Documento");
		menu.add(0, mnuEditar, 10, "Ver/Alterar Documento");
		menu.add(0, mnuEliminar, 20, "Eliminar Documento");

		return menu;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful return carrying extras from the supplier search is handled; a
		// cancelled search leaves the current supplier unchanged.
		if (requestCode == MainMod.FRMPESQUISA_OL 
		&& resultCode == RESULT_OK
		&& intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				RegistoTabela_OL rcpit = (RegistoTabela_OL) b.getSerializable("RegistoSel");
				// A supplier with Movimenta 0 is refused and the button's tag and text keep the
				// earlier supplier.
				if (rcpit.Movimenta==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Fornecedor Bloqueado!\nNão pode fazer lançamentos!", "OK");
					return;
				}
				butFornece.setTag(rcpit);
				butFornece.setText(rcpit.Codigo + " - " + rcpit.Descricao);
				
				// Reloads the movement types, since the list depends on the supplier's TipoCli and
				// Diversos values.
				new LoadTabTipoMov().execute(rcpit.TipoCli, rcpit.Diversos+"");
			}
		}
		
		if (requestCode == MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins) {
            // Unless EMP_VerLancaRapidoVoltar is 1, returning from the insert screen just reloads
            // everything; with 1, the editor opens straight away for the current supplier and
            // type.
            if (MainMod.EMP_VerLancaRapidoVoltar!=1) {
                new GetData_OL_RecolhaDevGuiasFor().execute();
            } else {
            	
                RegistoTabela_OL rt = null;
                String tipo = null;
                try {
	            	// With no supplier chosen, the tag is null and reading rt.TipoCli throws; the
	            	// exception is caught, rt stays null, and the block below fills it from the
	            	// last selected document.
	            	rt = (RegistoTabela_OL) butFornece.getTag();
	                tipo = eselTipoMov.GetChave();
	                new LoadTabTipoMov().execute(rt.TipoCli, rt.Diversos+"");
                } catch (Exception e) {
                	e.getMessage();
                	System.out.println(e.getMessage());
                }
                if (rt==null)
                {
                    rt = new RegistoTabela_OL();
                    rt.Codigo = m_lastDocForSelected.Fornecedor;
                    rt.Descricao = m_lastDocForSelected.NomeFornecedor;
                    tipo = m_lastDocForSelected.Tipo;
                }
        
    			// The editor gets the movement type list already loaded in the selector, so it
    			// need not read it again.
    			startActivityForResult(frmRecolha_OL_DevGuiasFor_Editar.GetBaseIntent(m_ctx, m_utilizador, m_vendedor, tipo, rt, eselTipoMov.GetLista()), MainMod.FRMRECOLHA_OL_DEVGUIASFOR_EDITAR);
            }
        } else if (requestCode == MainMod.FRMRECOLHA_OL_DEVGUIASFOR_EDITAR ) {
        	// Returning from the editor always reloads, since documents may have changed on the
        	// server.
        	new GetData_OL_RecolhaDevGuiasFor().execute();
        } 
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Edit and continue both build a minimal supplier record from the selected row with only
		// Codigo and Descricao set; continue reuses the insert screen with the row's own type.
		if (item.getItemId() == mnuEditar) {
			RegistoTabela_OL rt = new RegistoTabela_OL();
			rt.Codigo = m_lastDocForSelected.Fornecedor;
			rt.Descricao = m_lastDocForSelected.NomeFornecedor;
	    	startActivityForResult(frmRecolha_OL_DevGuiasFor_Editar.GetBaseIntent(m_ctx, m_utilizador, m_vendedor, m_lastDocForSelected.Tipo , rt, eselTipoMov.GetLista()), MainMod.FRMRECOLHA_OL_DEVGUIASFOR_EDITAR);
		}else if (item.getItemId() == mnuContinuarAdicionar) {
			RegistoTabela_OL rt = new RegistoTabela_OL();
			rt.Codigo = m_lastDocForSelected.Fornecedor;
			rt.Descricao = m_lastDocForSelected.NomeFornecedor;
			startActivityForResult(frmRecolha_OL_DevGuiasFor1_Ins.GetBaseIntent(m_ctx, "N", null , m_utilizador, MainMod.Vendedor, m_lastDocForSelected.Tipo, rt), MainMod.FRMRECOLHA_OL_DEVGUIASFOR1_Ins);
		}else if (item.getItemId() == mnuEliminar) {
			Alert a = new Alert(m_ctx);
			// Deletion runs only after confirmation, and on success the list reloads from the
			// server.
			a.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do documento selecionado?", "Sim", "Não");
			a.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context context, int buttonPressed, String msg,
						String submsg, String tag2) {
					if (buttonPressed==1) { 
						new AUtil_OL_RecolhaDevGuias_DelDoc().execute(m_lastDocForSelected);
						
					}
				}
			});
	    } else if (item.getItemId() == MainMod.cmnuInverte) {
			// The last three branches invert, set or clear the Enviar flag on every loaded
			// document and redraw the list.
			for (DocFor d : m_tabela) d.Enviar = !d.Enviar;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == MainMod.cmnuLigaTodos) {
			for (DocFor d : m_tabela) d.Enviar = true;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == MainMod.cmnuDesligaTodos) {
			for (DocFor d : m_tabela) d.Enviar = false;
			m_adapter.notifyDataSetChanged();
		}
        return super.onContextItemSelected(item);
    }
		
	/**
	 * Shows one row per DocFor from the list passed in; it keeps that same list, so later changes
	 * to the list show up after notifyDataSetChanged.
	 */
	public class DocsForAdapter extends BaseAdapter {   
    	private Context context;
    	private ArrayList<DocFor> elements;
     
    	public DocsForAdapter(Context context, ArrayList<DocFor> elements) {
      		this.elements = elements;
	        this.context = context;
    	}
     
    	public int getCount() {
        	return elements.size();
    	}
     
    	public Object getItem(int position) {
    		return elements.get(position);
    	}
     
    	/**
    	 * Uses the position as the id, so ids are not stable across reloads.
    	 */
    	public long getItemId(int position) {
        	return position;
    	}

    	public void Remove(int index) {
    		notifyDataSetChanged(); 
    	}
    	
    	public View getView(final int position, View convertView, ViewGroup parent) {
        	DocFor element = elements.get(position);
        	View v = convertView;
        	// Inflates a row only when there is no recycled view to reuse; recycled rows are
        	// refilled below, so every field must be set on each call.
        	if (v == null) {
    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);					
				if (bigscr) v = inflater.inflate(R.layout.frmrecolha_ol_devguiasfor0_row_tab, null);
				else v = inflater.inflate(R.layout.frmrecolha_ol_devguiasfor0_row, null);
        	} 
        	((TextView) v.findViewById(R.id.txtTipo)).setText(element.Tipo);
        	((TextView) v.findViewById(R.id.txtFornece)).setText(element.Fornecedor);
        	((TextView) v.findViewById(R.id.txtForneceNome)).setText(element.NomeFornecedor);
        	((TextView) v.findViewById(R.id.txtTotMerc)).setText(Funcoes.FDNum(element.TotMerc, MainMod.Config_CasaDec));
        	((TextView) v.findViewById(R.id.txtTotDesc)).setText(Funcoes.FDNum(element.TotDesc, MainMod.Config_CasaDec));
        	((TextView) v.findViewById(R.id.txtTotIva)).setText(Funcoes.FDNum(element.TotIva, MainMod.Config_CasaDec));
        	((TextView) v.findViewById(R.id.txtTotDoc)).setText(Funcoes.FDNum(element.TotDoc, MainMod.Config_CasaDec));
        	
        	return v;      
    	}
	}
	
	/**
	 * Downloads the user's data and writes it as the local transfer database; on success it starts
	 * the movement type and open document loads, and on failure it shows the error and closes the
	 * screen.
	 */
	private class GetData_OL_RecolhaDevGuiasFor extends AsyncTask<Void, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DevGuiasFor0.this);
		
		@Override
		protected void onPreExecute(){
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Cleared before each call so a previous error message does not show up after a
			// success.
			lastErrorMsg = "";
			
			 final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_RecolhaDevGuiasFor_0";
			 final String OPERATION_NAME = "AUtil_OL_RecolhaDevGuiasFor_0";
			 final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			 final String SOAP_ADDRESS = MainMod.WS_AUtilService_ServerAddress;

			 final SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
			 PropertyInfo pSqlServidor = new PropertyInfo(); pSqlServidor.setName("sqlServer"); pSqlServidor.setValue(MainMod.WS_AUtilService_SQLServer); soapReq.addProperty(pSqlServidor);
			 PropertyInfo pSqlBaseDados = new PropertyInfo(); pSqlBaseDados.setName("dbName"); pSqlBaseDados.setValue(MainMod.WS_AUtilService_SQLDataBase); soapReq.addProperty(pSqlBaseDados);
			 PropertyInfo pSqlUser = new PropertyInfo(); pSqlUser.setName("uid"); pSqlUser.setValue(MainMod.WS_AUtilService_SQLLogin); soapReq.addProperty(pSqlUser);
			 PropertyInfo pSqlPass = new PropertyInfo(); pSqlPass.setName("pwd"); pSqlPass.setValue(MainMod.WS_AUtilService_SQLPassword); soapReq.addProperty(pSqlPass);
			 PropertyInfo pUtilizador = new PropertyInfo(); pUtilizador.setName("utilizador"); pUtilizador.setValue(m_utilizador.Utilizador); soapReq.addProperty(pUtilizador);
			 
			 // Turns off HTTP keep-alive for the whole process, so each SOAP call opens a new
			 // connection.
			 System.setProperty("http.keepAlive", "false");
			 final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			 // Sets the envelope to the encoding style expected by .NET SOAP services.
			 soapEnvelope.dotNet = true;
			 soapEnvelope.setOutputSoapObject(soapReq);			 

			 // Timeout of 600000 ms, that is ten minutes, because the response carries a whole
			 // database.
			 HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, 600000);
			 boolean Ret = true;
			 try {
				httpTransport.call(SOAP_ACTION, soapEnvelope);
				String SoapRespToStr = soapEnvelope.getResponse().toString();
				
				// A reply starting with "exp_", in any letter case, is an error text from the
				// server and is kept whole as the message.
				if (SoapRespToStr.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = SoapRespToStr;
					return false;
				}

				// Any other reply is Base64 text whose decoded bytes become the database file.
				byte[] b = Base64.decode(SoapRespToStr);
				
				try {
					// Overwrites the transfer database in the app's databases directory;
					// LoadTabTipoMov and LoadDocAbertos both open this file afterwards.
					File  _file = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf);
					FileOutputStream _output = new FileOutputStream(_file);					
					try {
						_output.write(b);
					} finally {
						_output.close();
					}
				} catch (Exception e) {
					 lastErrorMsg = e.getMessage();
					 Ret = false;
				}
				
			} catch (ConnectException cex) {
				lastErrorMsg= "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				Ret = false;
			} catch (Exception exc) {
				lastErrorMsg = exc.getMessage();
				Ret = false;
			}
			
			return Ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
                dialog.dismiss();
                // With a supplier chosen, types are filtered by its values; with none, reading
                // rt.TipoCli throws and types are loaded with empty arguments instead.
                try {
                    RegistoTabela_OL rt = (RegistoTabela_OL) butFornece.getTag();
                    eselTipoMov.GetChave();
                    new LoadTabTipoMov().execute(rt.TipoCli, rt.Diversos + "");
                } catch (Exception e) {
                    new LoadTabTipoMov().execute("", "");
                }
                new LoadDocAbertos().execute();
			 } else {
				dialog.dismiss();
				
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int buttonPressed, String msg, String submsg, String tag2) {
						// Whatever button closes the error alert, the screen finishes, since it
						// has no data to show.
						finish();
					}
				});
			 }
						
		}
	}
	
	/**
	 * Reads the open documents from the local transfer database on a background thread and, on the
	 * UI thread, swaps them into the list.
	 */
	private class LoadDocAbertos extends AsyncTask<String, Void, String> {
		ArrayList<DocFor> tabela = new ArrayList<DocFor>();
		boolean erro = false;
		String erroMsg = "";
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			LoadTabela();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On a read error the old table and adapter are kept and only an alert is shown.
			if (erro) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("ERRO", "Ocorreu um erro ao ler os documentos abertos!\n" + MainMod.FiltraMsgExcep(erroMsg), "OK");
				return;
			}
    		// A new adapter is created for each load rather than refreshing the old one, then the
    		// list height is set from its rows.
    		m_tabela = tabela;
    		m_adapter = new DocsForAdapter(m_ctx, m_tabela);
    		m_listview.setAdapter(m_adapter);
    		MainMod.setListViewHeightBasedOnChildren(m_listview);
			
		}
		
		/**
		 * Builds a fresh list from DocAbertos ordered by type then supplier; an empty table gives
		 * an empty list, not an error.
		 */
		private void LoadTabela() {
			DB_Transf dbabMan = null;
			Cursor c = null;
			try {
				tabela = new ArrayList<DocFor>();
				dbabMan = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
				dbabMan.open();
				
				c = dbabMan.Database().rawQuery("Select * from DocAbertos   order by Tipo,Fornece ", null);
				if (c!=null && c.getCount()>0) {
					c.moveToFirst();
					do {
						DocFor dc = new DocFor();
						dc.Tipo = c.getString(c.getColumnIndex("Tipo"));
						dc.Fornecedor = c.getString(c.getColumnIndex("Fornece"));
						dc.NomeFornecedor = c.getString(c.getColumnIndex("Descricao"));
						
						dc.TotMerc = c.getDouble(c.getColumnIndex("TotalMerc"));
						dc.TotDesc = c.getDouble(c.getColumnIndex("TotalDesc"));
						dc.TotIva  = c.getDouble(c.getColumnIndex("TotalIva"));
						dc.TotDoc  = c.getDouble(c.getColumnIndex("TotalDoc"));
						
						tabela.add(dc);
					} while (c.moveToNext());
				}
				if (c != null) c.close();
				dbabMan.close();
			} catch (Exception e) {
				erro = true;
				erroMsg = e.getMessage();
				e.printStackTrace();
			} finally {
				// Closes the cursor and database again only if an exception left them open.
				if (c != null && !c.isClosed()) c.close();
				if (dbabMan != null && dbabMan.Database().isOpen()) dbabMan.close();
			}
		}
	}
	
	/**
	 * Loads the movement types into the selector as one delimited string, then restores the saved
	 * selection.
	 */
	private class LoadTabTipoMov extends AsyncTask<String, Void, String> {
		ProgressDialog pgTipoMov;
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The string holds records split by Esel_SepReg, each a key and a label split by
			// Esel_SepField.
			eselTipoMov.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg, esel_item_layout);
			String tipoSel = Funcoes.GetSettings_String(m_ctx, "eselTipoMov");
	        // A non-empty saved key is selected again, so the last used type survives reloads.
	        if (tipoSel.length()>0) {
	        	eselTipoMov.SetChave(tipoSel);
	        }
			
			pgTipoMov.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Indeterminate and not cancelable, so the user waits until the types are loaded.
			pgTipoMov=ProgressDialog.show(m_ctx, "Aguarde por favor", "Carregando Tipos de Movimento", true, false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String tipoCli = params[0];
			// The second argument is Diversos sent as text and converted back to a number here.
			int diversos = Funcoes.drint(params[1]);
			StringBuilder s = new StringBuilder();
			
			DB_Transf dbMain;
	    	dbMain = null;
	    	try {
	    		dbMain = new DB_Transf(m_ctx, MainMod.DB_Online_Transf);
	    		dbMain.open();
	    		
        		int total =0;
		    	// Counts the type rows assigned to this user to decide whether the list is
		    	// restricted.
		    	Cursor c = dbMain.Database().rawQuery("Select count(*) as Conta from TabTipoMovUtilizador Where Util=?", new String [] { m_utilizador.Utilizador });
				if(c != null ) {
		        	if (c.moveToFirst()) {
		        		total = Funcoes.drint(c.getString(c.getColumnIndex("Conta")));
		        	}
		        	c.close();
				}
				
				StringBuilder sql = new StringBuilder();
				String[] sqlArgs = null;
				sql.append("Select Codigo,Descricao,Modulo,AfectaCli,AfectaStk, GuiaTransp  from TabTipoMov ");
				// When the user has assigned types, the join keeps only those; with none, every
				// type in TabTipoMov is offered.
				if (total>0) {					
					sql.append("inner Join TabTipoMovUtilizador on TabTipoMov.Codigo=TabTipoMovUtilizador.Tipo and TabTipoMovUtilizador.Util=? " );
					sqlArgs = new String [] { m_utilizador.Utilizador };
				}
				sql.append("  Order by Descricao ");
	    		Cursor cr = dbMain.Database().rawQuery(sql.toString(), sqlArgs);
        	 	while (cr.moveToNext()) {
        	 		// For a supplier with Diversos 1, types marked GuiaTransp 1 are left out.
        	 		if (!(diversos==1 && cr.getInt(cr.getColumnIndex("GuiaTransp"))==1)) {
        	 			// Example: code X with description Y gives "X" + Esel_SepField + " (X) Y"
        	 			// + Esel_SepReg, so the label shows the code before the description.
        	 			s.append(cr.getString(cr.getColumnIndex("Codigo")));
        	 			s.append(MainMod.Esel_SepField);
        	 			s.append(" (" + cr.getString(cr.getColumnIndex("Codigo")) +") ");
        	 			s.append(cr.getString(cr.getColumnIndex("Descricao")));
        	 			s.append(MainMod.Esel_SepReg);
        	 		}
        	 	}
        	 	cr.close();
        	 	dbMain.close();

        	} catch (Exception ex) {System.out.print(ex.getMessage());
	    	} finally {
	    		if (dbMain !=null && dbMain.Database().isOpen()) dbMain.close();
	    	}
	    	
			return s.toString();
		}
	}
	
	/**
	 * Sends the periodic check-in for the current user; a failed check-in stops the timer and
	 * closes every activity of the app.
	 */
	private class AUtil_OL_UserCheckIn extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Declared here, this field hides the activity's lastErrorMsg, so check-ins never
		 * overwrite the message used by the other tasks.
		 */
		String lastErrorMsg = "";

		@Override
		protected Boolean doInBackground(Void... params) {
			lastErrorMsg = "";
			
			 final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_UserCheckIn";
			 final String OPERATION_NAME = "AUtil_OL_UserCheckIn";
			 final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			 final String SOAP_ADDRESS = MainMod.WS_AUtilService_ServerAddress;

			 final SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
			 PropertyInfo pPp = new PropertyInfo(); pPp.setName("pp"); pPp.setValue(WS_PASSPHRASE); soapReq.addProperty(pPp);
			 PropertyInfo pSqlServidor = new PropertyInfo(); pSqlServidor.setName("sqlServer"); pSqlServidor.setValue(MainMod.WS_AUtilService_SQLServer); soapReq.addProperty(pSqlServidor);
			 PropertyInfo pSqlBaseDados = new PropertyInfo(); pSqlBaseDados.setName("dbName"); pSqlBaseDados.setValue(MainMod.WS_AUtilService_SQLDataBase); soapReq.addProperty(pSqlBaseDados);
			 PropertyInfo pSqlUser = new PropertyInfo(); pSqlUser.setName("uid"); pSqlUser.setValue(MainMod.WS_AUtilService_SQLLogin); soapReq.addProperty(pSqlUser);
			 PropertyInfo pSqlPass = new PropertyInfo(); pSqlPass.setName("pwd"); pSqlPass.setValue(MainMod.WS_AUtilService_SQLPassword); soapReq.addProperty(pSqlPass);
			 PropertyInfo pUtilizador = new PropertyInfo(); pUtilizador.setName("utilizador"); pUtilizador.setValue(m_utilizador.Utilizador); soapReq.addProperty(pUtilizador);
			 
			 System.setProperty("http.keepAlive", "false");
			 final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			 soapEnvelope.dotNet = true;
			 soapEnvelope.setOutputSoapObject(soapReq);			 

			 HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, 600000);
			 boolean Ret = true; 
			 try {
				httpTransport.call(SOAP_ACTION, soapEnvelope);
				
				String SoapRespToStr = soapEnvelope.getResponse().toString();
				if (SoapRespToStr.toLowerCase().startsWith("exp_")) {
					// Drops the four-character "exp_" prefix and keeps the server's text.
					lastErrorMsg = SoapRespToStr.substring(4);
					return false;
				}
				
			} catch (ConnectException cex) {
				lastErrorMsg= "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				Ret = false;
			} catch (Exception exc) {
				lastErrorMsg = exc.getMessage();
				Ret = false;
			}
			
			return Ret;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Any failure, including a network error, ends the session: the timer stops first so
			// no further check-ins start.
			if (!result) {
				tmrUserLockCheckIn.cancel();
				closeAllActivities();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Asks the server to delete the open document given, then reloads on success or shows the
	 * error and closes on failure.
	 */
	private class AUtil_OL_RecolhaDevGuias_DelDoc extends AsyncTask<DocFor, Void, Boolean> {
	
		private final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DevGuiasFor0.this);
		
		@Override
		protected void onPreExecute(){
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(DocFor... docs) {
			lastErrorMsg="";
			
			
			
			 final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_DevGuiasFor_DelDoc";
			 final String OPERATION_NAME = "AUtil_OL_DevGuiasFor_DelDoc";
			 final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			 final String SOAP_ADDRESS = MainMod.WS_AUtilService_ServerAddress;

			 final SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
			 PropertyInfo pPp = new PropertyInfo(); pPp.setName("pp"); pPp.setValue(WS_PASSPHRASE); soapReq.addProperty(pPp);
			 PropertyInfo pSqlServidor = new PropertyInfo(); pSqlServidor.setName("sqlServer"); pSqlServidor.setValue(MainMod.WS_AUtilService_SQLServer); soapReq.addProperty(pSqlServidor);
			 PropertyInfo pSqlBaseDados = new PropertyInfo(); pSqlBaseDados.setName("dbName"); pSqlBaseDados.setValue(MainMod.WS_AUtilService_SQLDataBase); soapReq.addProperty(pSqlBaseDados);
			 PropertyInfo pSqlUser = new PropertyInfo(); pSqlUser.setName("uid"); pSqlUser.setValue(MainMod.WS_AUtilService_SQLLogin); soapReq.addProperty(pSqlUser);
			 PropertyInfo pSqlPass = new PropertyInfo(); pSqlPass.setName("pwd"); pSqlPass.setValue(MainMod.WS_AUtilService_SQLPassword); soapReq.addProperty(pSqlPass);
			 // Unlike the download, this call also sends the license server and login values.
			 PropertyInfo pServidorLic = new PropertyInfo(); pServidorLic.setName("sl"); pServidorLic.setValue(MainMod.WS_AUtilService_SQLServerLIC); soapReq.addProperty(pServidorLic);
			 PropertyInfo pUserLic = new PropertyInfo(); pUserLic.setName("ul"); pUserLic.setValue(MainMod.WS_AUtilService_SQLLoginLIC); soapReq.addProperty(pUserLic);
			 PropertyInfo pPassLic = new PropertyInfo(); pPassLic.setName("pl"); pPassLic.setValue(MainMod.WS_AUtilService_SQLPasswordLIC); soapReq.addProperty(pPassLic);
			 PropertyInfo pUtilizador = new PropertyInfo(); pUtilizador.setName("utilizador"); pUtilizador.setValue(m_utilizador.Utilizador); soapReq.addProperty(pUtilizador);
			 // Only the first document passed is used; the document is identified by its supplier
			 // and type.
			 PropertyInfo pFornecedor = new PropertyInfo(); pFornecedor.setName("fornece"); pFornecedor.setValue(docs[0].Fornecedor) ;soapReq.addProperty(pFornecedor);
			 PropertyInfo pTipo = new PropertyInfo(); pTipo.setName("tipo"); pTipo.setValue(docs[0].Tipo) ;soapReq.addProperty(pTipo);
			 
			 System.setProperty("http.keepAlive", "false");
			 final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			 soapEnvelope.dotNet = true;
			 soapEnvelope.setOutputSoapObject(soapReq);			 

			 HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, 600000);
			 // Starts false and is set true only after a reply that is not an "exp_" error, so
			 // network errors return false without setting it.
			 boolean Ret = false;
			 try {
				httpTransport.call(SOAP_ACTION, soapEnvelope);
				String SoapRespToStr = soapEnvelope.getResponse().toString();
				if (SoapRespToStr.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = SoapRespToStr;
					return false;
				}
				Ret = true;
			} catch (ConnectException cex) {
				lastErrorMsg= "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception exc) {
				lastErrorMsg = exc.getMessage();
			}
			
			return Ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			if (result) {
				// The reload runs its own progress dialog, so this one can be dismissed right
				// after starting it.
				new GetData_OL_RecolhaDevGuiasFor().execute();
				dialog.dismiss();
			} else {
				dialog.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int buttonPressed, String msg, String submsg, String tag2) {
						finish();
					}
				});
			}
			
			super.onPostExecute(result);
		}
	}
	
}
