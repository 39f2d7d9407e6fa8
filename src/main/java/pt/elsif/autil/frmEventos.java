/*
 * Lists events from the local table TabEventos, filtered by customer or supplier, work, executed
 * state, subject, user and an upper date, and deletes events through a SOAP web service.
 * SetImportaTab decides from dtUpdate whether to first pull fresh rows from the server into the
 * local database via OL_GetTabelasLista, and it loads the user selector once. DepoisGetTabelas
 * then starts LoadListView, which queries the local database and replaces mRecs, the list shared
 * with EventosAdapter, the click handlers and DeleteEvento. While mEventosIns is set the screen
 * survives opening child activities; otherwise onPause closes it.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmEventos  extends Activity {

	private Context mctx;
	/**
	 * Picks the tablet layouts for both the screen and the list rows.
	 */
	private boolean bigscr = false;

	private Button butSetEnt_Cli;
	private Button butSetEnt_For;
	
	private Button butSelEntidade;
	
	/**
	 * Stays 0 on big screens; small screens use a compact item layout, which is passed to every
	 * Esel list filled here.
	 */
	private int esel_item_layout = 0;
	
	private Button butSelObra;
	private String mTextoObraDefault = "Clique para selecionar obra";
	
	/**
	 * The selected customer and supplier: at most one is non-null, because SetEntiCliFor and
	 * onActivityResult clear the other side whenever one is chosen.
	 */
	private RegistoTabela_OL mCli;
	private RegistoTabela_OL mFor;
	
	/**
	 * Record which search screen is pending, so a cancelled search clears the right selection;
	 * onActivityResult resets all three after each result.
	 */
	private boolean mOnPesqProdutos = false;
	private boolean mOnPesqClientes = false;
	private boolean mOnPesqFornece = false;
	
	/**
	 * Its adapter is replaced on every reload, and each click handler reads mRecs by row position.
	 */
	private ListView lvwEventos;
	
	private Esel eselTipoReg;
	
	private Esel eselUtilizador;
	private EditText txtAssunto;
	private Button butPesquisar;
	private Button butNovoEvento;
	
	/**
	 * Time of the last server import, compared with MainMod.OL_SegundosValidade in SetImportaTab;
	 * moving it back forces the next search to import again.
	 */
	private GregorianCalendar dtUpdate;
	
	/**
	 * Selected work code; an empty value means no work filter, both in the server filter and in
	 * the local query.
	 */
	private String mObra = "";
	private CarregaEsel cEsel;
	private Edata edatEventoAte;
	
	/**
	 * Appended to MainMod.DB_Online_Transf to name the local database used by the import, the user
	 * selector, the work search and LoadListView.
	 */
	private String mDbSuffix = "_app";
	
	/**
	 * Replaced as a whole by LoadListView, read by EventosAdapter and the item listeners by
	 * position, and shrunk by DeleteEvento.
	 */
	private ArrayList<RecEvento> mRecs = new ArrayList<frmEventos.RecEvento>();
	private EventosAdapter mAdapter = null;
	/**
	 * Set on a long press so the plain click that can follow does not open the editor; cleared on
	 * cancel or when DeleteEvento finishes.
	 */
	private boolean mOnLong = false;
	/**
	 * "C" or "F", deciding which table the entity button searches and which caption
	 * setTextoBotoesPesq shows.
	 */
	private String mCliFor = "C";
	
	/**
	 * Must be true before any child activity starts, or onPause finishes this screen;
	 * onActivityResult clears it.
	 */
	private boolean mEventosIns = false;
	private boolean mFromService = false;
	
	/**
	 * Builds the launch intent with the "Service" flag that onCreate reads from the extras bundle.
	 */
	static public Intent GetBaseIntent(Context context, boolean fromService) {
		Intent itnt = new Intent(context, frmEventos.class);
		Bundle b = new Bundle();
		b.putBoolean("Service", fromService);
		itnt.putExtras(b);
		return itnt;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bigscr = Funcoes.IsBigDisplay(this);
		// Starting 15 minutes in the past makes the first SetImportaTab import from the server
		// whenever the validity window is shorter than that.
		dtUpdate = new GregorianCalendar();
		dtUpdate.add(GregorianCalendar.MINUTE, -15);
		
		// On big screens esel_item_layout stays 0.
		if (bigscr) {
			setContentView(R.layout.frmeventos0_tab);
		} else { 
			setContentView(R.layout.frmeventos0);
			esel_item_layout = R.layout.eselcustomitem_15;
		}
		
		mctx = this;
		
		Bundle b = this.getIntent().getExtras();
		if (b.containsKey("Service")) {
			mFromService = b.getBoolean("Service");
		}
		// When opened from the service, CEventosSync loads its data before the screen is built.
		if (mFromService == true) {
			CEventosSync.LoadDados(mctx);
		}
		
		this.setTitle("Eventos");
		
		butSetEnt_Cli = (Button)findViewById(R.id.butSetEnt_Cli);
		butSetEnt_Cli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetEntiCliFor("C");
			}
		});
			
		butSetEnt_For = (Button)findViewById(R.id.butSetEnt_For);
		butSetEnt_For.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetEntiCliFor("F");
			}
		});
		
		butSelObra = (Button)findViewById(R.id.butSelObra);
		
		eselTipoReg = (Esel)findViewById(R.id.eselTipoReg);
		// Each entry is key, field separator, label, record separator; the key "T" turns the
		// Executado filter off in both SetImportaTab and LoadListView.
		String strLista = "N"+MainMod.Esel_SepField+"N - Apenas eventos não executados"+MainMod.Esel_SepReg+
				 "S" + MainMod.Esel_SepField+"S - Apenas eventos executados"+MainMod.Esel_SepReg+
				 "T" + MainMod.Esel_SepField+"T - Visualizar todos os eventos"+MainMod.Esel_SepReg;
		
		eselTipoReg.SetLista(strLista, MainMod.Esel_SepField, MainMod.Esel_SepReg, esel_item_layout);
		
		eselUtilizador = (Esel)findViewById(R.id.eselUtilizador);
		
		txtAssunto = (EditText)findViewById(R.id.txtAssunto);
		butPesquisar = (Button)findViewById(R.id.butPesquisar);

		butNovoEvento = (Button)findViewById(R.id.butNovoEvento);
		butNovoEvento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the screen alive through onPause while the editor is open; record number 0
				// opens it for a new event.
				mEventosIns = true;
				Intent itnt = frmEventosIns.GetBaseIntent(mctx, 0);
				startActivityForResult(itnt, MainMod.FRMEVENTOSINS);
			}
		});
		
		lvwEventos = (ListView)findViewById(R.id.lvwEventos);
		lvwEventos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Ignores the click that can follow a long press.
				if (mOnLong == true) {
					return;
				}
				mEventosIns = true;
				RecEvento re = mRecs.get(position);
				// NumRegOri identifies the event for the editor, just as DeleteEvento uses it for
				// the server.
				Intent itnt = frmEventosIns.GetBaseIntent(mctx, re.NumRegOri);
				startActivityForResult(itnt, MainMod.FRMEVENTOSINS);
			}
		});
		lvwEventos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Returning false leaves the event unconsumed, so a click may follow; mOnLong
				// stays true until the dialog is answered or the deletion ends.
				mOnLong  = true;
				final RecEvento rec = mRecs.get(position);
				Alert alt = new Alert(mctx);
				alt.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int retval, String retchave, String reason, String tag) {
						// Only a return value of 1 starts the deletion; any other answer simply
						// re-enables clicks.
						if (retval == 1) {
							new DeleteEvento(rec).execute();
						} else {
							mOnLong = false;
						}
					} 
				});
				alt.Show2ButtonAlert("Eliminação de evento", "Confirma a eliminação do evento?", "Ok", "Cancelar");					
				return false;
			}
		});
		
		butPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetImportaTab("");
            }
        });

		butSelEntidade = (Button)findViewById(R.id.butSelEntidade);
		butSelEntidade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent itnt;
				mEventosIns = true;
				// The pending flag tells onActivityResult which selection to clear if the search
				// is cancelled.
				if (mCliFor.equals("C")) {
					mOnPesqClientes = true;
					itnt = frmPesquisa_OL.GetBaseIntent(mctx, "clientes");
					startActivityForResult(itnt, MainMod.FRMPESQUISA_OL);						
				} else {
					mOnPesqFornece = true;
					itnt = frmPesquisa_OL.GetBaseIntent(mctx, "fornece");
					startActivityForResult(itnt, MainMod.FRMPESQUISA_OL);						
				}
			}
		});
		
		butSelObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(
					mctx,
					"Pesquisa de Obras",
					"Obras",
					"",
					120, 220,
					"Descricao", "Descrição"
				);
				// With a customer selected, only that customer's works are offered; single quotes
				// are doubled, so O'Neil becomes O''Neil inside the SQL literal.
				String strsql = "Select distinct Obras.Codigo, Obras.Descricao, Obras.DataFim from Obras Where Obras.NumRegisto > 0 ";
				if (mCli != null) {strsql += " and Obras.Cliente='"+mCli.Codigo.replace("'", "''")+"' ";}
				dlg.setSQL(strsql);
				dlg.setDBName(MainMod.DB_Online_Transf + mDbSuffix);
				dlg.setOnPesqTabelasResultCodDescListener(new Dlg_PesqTabelas.OnPesqTabelasResultCodDescListener() {
					@Override
					public void OnPesqTabelas(Boolean resultok, CodDesc codigodesc) {
						// A cancelled search clears the work filter instead of keeping the
						// previous one.
						if (resultok == true) {
							mObra = codigodesc.Codigo;
						} else {
							mObra = "";
						}
						setTextoBotoesPesq();
					}
				});
				dlg.show();
			}
		});
		
		edatEventoAte = (Edata)findViewById(R.id.edatEventoAte);
		
		// Defaults the upper event date to today, so later events are hidden until the date
		// changes.
		edatEventoAte.setDataAMD(Funcoes.getCurrentDateAMD());

		// Starts in customer mode with nothing selected, then loads the list.
		SetEntiCliFor("C");

		SetImportaTab("");
	} //  ONCREATE 
	
	/**
	 * Rebuilds both captions from the current state: the selected entity as "code - description"
	 * or a prompt for the active type, and the work number or a prompt.
	 */
	private void setTextoBotoesPesq() {
		if (mCliFor.equals("C")) {
			if (mCli != null) {
				butSelEntidade.setText(mCli.Codigo+" - "+mCli.Descricao);
			} else {
				butSelEntidade.setText("Sel. Cliente");
			}
		} else if (mCliFor.equals("F")) {
			if (mFor != null) {
				butSelEntidade.setText(mFor.Codigo+" - "+mFor.Descricao);
			} else {
				butSelEntidade.setText("Sel. Fornecedor");
			}
		}
		
        if (mObra.trim().length()>0) {
        	butSelObra.setText("Obra Nº."+mObra);
        } else {
        	butSelObra.setText("Sel. Obra");
        }
	}
	
	/**
	 * Switches between customer and supplier mode, drops the other side's selection so only one
	 * entity ever filters, and bolds the active button.
	 */
	private void SetEntiCliFor(String pCliFor) {
		mCliFor = pCliFor;
		if (mCliFor.equals("C")) {
			mFor = null;
			butSetEnt_Cli.setTypeface(Typeface.DEFAULT_BOLD);
			butSetEnt_For.setTypeface(Typeface.DEFAULT);
		} else if (mCliFor.equals("F")) {
			mCli = null;
			butSetEnt_For.setTypeface(Typeface.DEFAULT_BOLD);
			butSetEnt_Cli.setTypeface(Typeface.DEFAULT);
		}
		setTextoBotoesPesq();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every child result moves dtUpdate 20 minutes back, so the next SetImportaTab imports
		// from the server again unless the validity window is longer.
		dtUpdate = new GregorianCalendar();
		dtUpdate.add(GregorianCalendar.MINUTE, -20);
		
		if (requestCode == MainMod.FRMPESQUISA_OL) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				Bundle b = data.getExtras();
				// The search screen returns the record under "RegistoSel" and its table under
				// "TipoReg", compared in lower case.
				RegistoTabela_OL reg = (RegistoTabela_OL) b.getSerializable("RegistoSel");
				String tiporeg = b.getSerializable("TipoReg").toString().toLowerCase();
				if (tiporeg.equals("clientes")) {
					mCli = reg;
					mFor = null;
				} else if (tiporeg.equals("fornece")) {
					mFor = reg;
					mCli = null;
				}
			} else {
				// A cancelled search clears only the selection whose search was pending.
				if (mOnPesqClientes == true) {
					mCli = null;
				} else if (mOnPesqFornece == true) {
					mFor = null;
				}
			}
			setTextoBotoesPesq();
		} else {
			// Any other child, such as the event editor, may have changed data, so the list is
			// reloaded.
			SetImportaTab("");	
		}
		// Reset after every result so the next cancellation is judged afresh.
		mOnPesqClientes = false;
		mOnPesqFornece = false;
		mOnPesqProdutos = false;
		mEventosIns = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		// Leaving the screen for anything other than a child it started closes it.
		if (mEventosIns == false) {
			this.finish();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	/**
	 * Opens another screen for the given record; its result lands in the reload branch of
	 * onActivityResult.
	 */
	private void showConferenciaEncFor(String pNumReg) {
		Intent itnt;
		itnt = frmConferenciaEncFor_2_Ins.GetBaseIntent(mctx, pNumReg);
		startActivityForResult(itnt, MainMod.FRMCONFERENCIAENCFOR_2_INS);
	}
	
	/** INICIO IMPORTAÇÃO DE DADOS **/
	private void SetImportaTab(final String pNumReg) {
		boolean bdepois = false;
		
		GregorianCalendar dttag = new GregorianCalendar();
		
		if (Funcoes.int_DateDiff("s", dtUpdate, dttag) < MainMod.OL_SegundosValidade) {
			bdepois = true;
		}

		if (bdepois) {
			DepoisGetTabelas(true, "", pNumReg);
			return;
		}
		
		// CONSTRUIR A STRSQL
		StringBuilder strSql = new StringBuilder("");
		String tabela = "TabEventos";
		
		// The customer wins over the supplier, though only one can be set at a time.
		if (mCli != null) {
			strSql.append(" and "+tabela+".CliFor='C' and "+tabela+".Entidade='"+mCli.Codigo.replace("'", "''")+"'");	
		} else {
			if (mFor != null) {
				strSql.append(" and "+tabela+".CliFor='F' and "+tabela+".Entidade='"+mFor.Codigo.replace("'", "''")+"'");				
			}
		}
		if (mObra.trim().length() > 0) {
			strSql.append(" and "+tabela+".NumObra='"+mObra.replace("'", "''")+"'");
		}
		if (eselTipoReg.GetChave().equals("T") == false) {
			strSql.append(" and "+tabela+".Executado='"+eselTipoReg.GetChave().toString().replace("'", "''")+"'");
		}
		String strassunto = txtAssunto.getText().toString().trim().replace("'", "''");
		if (strassunto.length() > 0) {
			strSql.append(" and "+tabela+".Assunto like '%"+strassunto+"%'");
		}
		String strut = eselUtilizador.GetChave().trim().replace("'", "''");
		if (strut.length() > 0) {
			// Matches events with no user, or whose user list contains the key; here strings are
			// joined with +, while the local SQLite query in LoadListView uses ||.
			strSql.append(" and ("+tabela+".UtilizadorAviso='' or Lower("+tabela+".UtilizadorAviso) like '%"+strut+"%' or Lower("+tabela+".UtilizadorAviso + ';') like '%"+strut+"%;' ) ");
		}
		String strAte = edatEventoAte.getDataAMD().trim().replace("'", "''");
		if (strAte.length() > 0) {
			strSql.append(" and "+tabela+".DataEvento <= '"+strAte+"'");
		}
		if (strSql.length() > 0) {
			strSql.insert(0, "tabeventos:");
		}
		strSql.append("<@>");

		// Fetches the matching events into the local database through the "synceventosapp"
		// operation, with a zipped transfer.
		OL_GetTabelasLista gtl = new OL_GetTabelasLista(mctx, "synceventosapp", strSql.toString(), "", MainMod.DB_Online_Transf + mDbSuffix);
		gtl.setZipFile("zip");
		gtl.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
			
			@Override
			public void onFinished(final boolean resultok, final String retstr) {
				if (resultok == true) {
					// A successful import restarts the validity clock before the steps below.
					dtUpdate = new GregorianCalendar();
					if (resultok == true) {
						
						String strut = SaveSettings.getStringSetting(mctx, "Menu_Utilizador","");

						if (eselUtilizador.GetLista().trim().length() == 0) {
    						cEsel = new CarregaEsel(
	    						mctx, 
	    						eselUtilizador,
	    						"Select Distinct Codigo as Codigo, Login as Login from Utilizador Order by Codigo",
	    						"Codigo", "Login", "", "",
	    						esel_item_layout
    						);
    						cEsel.setIsTransf(true);
    						cEsel.setDBTransfName(MainMod.DB_Online_Transf + mDbSuffix);
    						cEsel.AddPreItems("", "Todos", "");
    						cEsel.setOnFinishedListener(new CarregaEsel.onFinishedListener() {
								
								@Override
								public void onFinished() {
									// On the first load the list is shown from the selector's
									// completion callback, so the user filter is ready before
									// LoadListView reads it.
									DepoisGetTabelas(resultok, retstr, pNumReg);
								}
							});
    						cEsel.setDBTransfName(MainMod.DB_Online_Transf + mDbSuffix);
    						cEsel.Load_e_Seleciona(strut);
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
    					} 
						
						CEventosSync.DoSyncEventos(
								mctx, 
								mDbSuffix, 
								false, 
								strut, 
								false, 
								false
						);
						
						// Moving dtUpdate back by the full validity window makes the next
						// SetImportaTab import again; with 300 seconds, dtUpdate becomes now minus
						// 300 and the elapsed time is no longer below the window.
						dtUpdate.add(GregorianCalendar.SECOND, MainMod.OL_SegundosValidade * -1);						
					}
					
					// When the selector was already filled before this import, the list is
					// reloaded here.
					if (eselUtilizador.GetLista().trim().length() > 0) {
						DepoisGetTabelas(resultok, retstr, pNumReg);
					}
				} else {
					// A failed import shows the returned message and leaves the current list
					// untouched.
					Toast.makeText(mctx, retstr, Toast.LENGTH_LONG).show();
				}
			}
		});
		gtl.doWork();
	}
	
	/**
	 * Reports a failed import in an alert, or reloads the list from the local database.
	 */
	private void DepoisGetTabelas(boolean ok, String msgerro, String pNumReg) {			
		if (ok == false) {
			new Alert(mctx).ShowInfoAlert("Falha ao importar os dados", msgerro, "Ok");			
		} else {
			new LoadListView().execute();						
		}
	}
	/** FIM IMPORTAÇÃO DE DADOS **/
	
	public class RecEvento {
		public int NumRegisto = 0;
		/**
		 * Origin record number, used to open the editor and to delete on the server.
		 */
		public int NumRegOri = 0;
		public String DataAviso = "";
		public String HoraAviso = "";
		public String Assunto = "";
		public String CliFor = "";
		public String Entidade = "";
		public String EntidadeDesc = "";
		public String NumObra = "";
		public String DescObra = "";
		
		public String DescEvento = "";
		public String DataEvento = "";
		public String HoraEvento = "";		
	}
	
	/**
	 * Reads the filters on the UI thread in onPreExecute, queries the local database in the
	 * background and swaps the list in onPostExecute; mCli, mFor and mObra are read straight from
	 * the activity.
	 */
	private class LoadListView extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pgDial;
		
		private String mAssunto = "";
		private String mTipoEvento = "";
		private String mUtilizador = "";
		private String mDataAte = "";
		private ArrayList<RecEvento> mLista = new ArrayList<frmEventos.RecEvento>();
		private String mErro = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mAssunto = txtAssunto.getText().toString();
			mTipoEvento = eselTipoReg.GetChave();
			mUtilizador = eselUtilizador.GetChave();
			mDataAte = edatEventoAte.getDataAMD();
			
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando registos", true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A fresh list is built so mRecs is replaced only after the query ends.
			mLista = new ArrayList<frmEventos.RecEvento>();

			ArrayList<String> arrParam = new ArrayList<String>();			
			// The entity description comes from Clientes or Fornecedores depending on CliFor,
			// through the join conditions; IfNull turns missing values into empty strings, which
			// the adapter trims.
			StringBuilder strSql = new StringBuilder("Select distinct TabEventos.NumRegOri, TabEventos.NumRegisto, TabEventos.DataAviso, TabEventos.HoraAviso, TabEventos.Assunto, TabEventos.DataEvento, TabEventos.HoraEvento, IfNull(TabEventos.CliFor,'') as CliFor, TabEventos.Entidade, IfNull(TabEventos.CliFor,'') as CliFor, TabEventos.Entidade, IfNull(IfNull(Clientes.Descricao,IfNull(Fornecedores.Descricao,'')),'') as EntidadeDesc, IfNull(Obras.Codigo,'') as NumObra, IfNull(Obras.Descricao,'') as ObraDesc, TabEventos.Descricao from TabEventos ");
			strSql.append("Left Outer Join Fornecedores on Fornecedores.Codigo = TabEventos.Entidade and TabEventos.CliFor='F' ");
			strSql.append("Left Outer Join Clientes on Clientes.Codigo = TabEventos.Entidade and TabEventos.CliFor='C' ");
			strSql.append("Left Outer Join Obras on Obras.Codigo = TabEventos.NumObra ");
			strSql.append("Where TabEventos.NumRegisto > 0 ");
			
			// Each value is added to arrParam in the same order as its ? placeholder, so the two
			// must stay aligned.
			if (mCli != null) {
				strSql.append(" and TabEventos.CliFor='C' and TabEventos.Entidade=?");
				arrParam.add(mCli.Codigo);
			} else {
				if (mFor != null) {
					strSql.append(" and TabEventos.CliFor='F' and TabEventos.Entidade=?");
					arrParam.add(mFor.Codigo);
				}
			}
			if (mObra.trim().length() > 0) {
				strSql.append(" and TabEventos.NumObra=? ");
				arrParam.add(mObra);
			}
			if (mTipoEvento.trim().equals("T") == false) {
				strSql.append(" and TabEventos.Executado=?");
				arrParam.add(mTipoEvento);
			}
			if (mAssunto.trim().length() > 0) {
				strSql.append(" and TabEventos.Assunto like ?");
				arrParam.add("%"+mAssunto+"%");
			}
			if (mUtilizador.trim().length() > 0) {
				// Both placeholders get the same lower-cased pattern; for example "Ana" becomes
				// "%ana%".
				strSql.append(" and (TabEventos.UtilizadorAviso='' or Lower(TabEventos.UtilizadorAviso) like ? or Lower(TabEventos.UtilizadorAviso || ';') like ? ) ");
				arrParam.add("%"+mUtilizador.toLowerCase()+"%");
				arrParam.add("%"+mUtilizador.toLowerCase()+"%");
			}
			if (mDataAte.trim().length() > 0) {
				strSql.append(" and TabEventos.DataEvento <= ?");
				arrParam.add(mDataAte);
			}
			
			// Sorts by the joined date and time text, which is chronological only while both are
			// stored in a fixed-width, year-first form.
			strSql.append("Order by TabEventos.DataEvento || TabEventos.HoraEvento ");
			
    		DB_Transf dbtransf = new DB_Transf(mctx,  MainMod.DB_Online_Transf + mDbSuffix);
    		try {
				dbtransf.open();
	    		// Bound parameters are used here, so values need no quote doubling, unlike the
	    		// server filter.
	    		Cursor cur = dbtransf.Database().rawQuery(strSql.toString(), arrParam.toArray(new String[arrParam.size()]));
				while (cur.moveToNext()) {
					RecEvento record = new RecEvento();
					record.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
					record.NumRegOri = cur.getInt(cur.getColumnIndex("NumRegOri"));
					record.DataAviso = cur.getString(cur.getColumnIndex("DataAviso"));
					record.HoraAviso = cur.getString(cur.getColumnIndex("HoraAviso"));
					record.Assunto = cur.getString(cur.getColumnIndex("Assunto"));
					record.CliFor = cur.getString(cur.getColumnIndex("CliFor"));
					record.Entidade = cur.getString(cur.getColumnIndex("Entidade"));
					record.EntidadeDesc = cur.getString(cur.getColumnIndex("EntidadeDesc"));
					record.NumObra = cur.getString(cur.getColumnIndex("NumObra"));
					record.DescObra = cur.getString(cur.getColumnIndex("ObraDesc"));
					record.DescEvento = cur.getString(cur.getColumnIndex("Descricao"));
					record.DataEvento = cur.getString(cur.getColumnIndex("DataEvento"));
					record.HoraEvento = cur.getString(cur.getColumnIndex("HoraEvento"));
					mLista.add(record);
				}
				cur.close();
    		} catch (Exception e) {
    			Log.e("Eventos", e.getMessage(), e);
    			mErro = (e.getMessage() != null) ? e.getMessage() : e.toString();
    		}finally {
    			// Closes the database only if it is still open, including after a failed open or
    			// query.
    			if (dbtransf.Database().isOpen() == true) {
    				dbtransf.close();
    			}
    		}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			pgDial.dismiss();

			// Replaces the shared list first, then binds a new adapter that reads it.
			mRecs = mLista;
			if (mAdapter != null) {mAdapter = null;}
			mAdapter = new EventosAdapter();
			lvwEventos.setAdapter(mAdapter);
			// Hides the keyboard left open by the subject field.
			new HideTecladoAsync(mctx, txtAssunto).execute();			
			if (mErro != null) {
				new Alert(mctx).ShowInfoAlert("Falha ao carregar os registos", mErro, "Ok");
			}
		}
	}
	
	/**
	 * Reads mRecs on every call, so swapping or shrinking the list followed by a refresh of the
	 * view is enough to update it; item ids are the positions.
	 */
	public class EventosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRecs.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup vg) {
			RecEvento regEvento = mRecs.get(position);
			
			View row = v;
			LayoutInflater inflater;
			// A new row is inflated only when there is no recycled one; a recycled row keeps its
			// old texts and visibility, so each one is set again below.
			if (row == null) {
				inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr == true) {
					row = inflater.inflate(R.layout.frmeventos0_row_tab, null);
				} else {
					row = inflater.inflate(R.layout.frmeventos0_row, null);
				}
			}
			
			TextView tvw = (TextView) row.findViewById(R.id.tvDataEvento);
			tvw.setText(Funcoes.gData(regEvento.DataEvento));
			tvw = (TextView) row.findViewById(R.id.tvAssunto);
			tvw.setText(regEvento.HoraEvento+"   "+regEvento.Assunto);

			LinearLayout lo = (LinearLayout) row.findViewById(R.id.loEntidade);
			// Events with no entity hide the whole entity block.
			if (regEvento.Entidade.trim().length() == 0) {
				lo.setVisibility(View.GONE);
			} else {
				// a reused row may have been hidden before
				lo.setVisibility(View.VISIBLE);
				tvw = (TextView) row.findViewById(R.id.tvCliFor);
				// Maps the key through the "key:label;" list, so "C" shows "Cliente" and "F" shows
				// "Fornecedor".
				tvw.setText( Funcoes.eselChave(regEvento.CliFor, "C:Cliente;F:Fornecedor;"));

				tvw = (TextView) row.findViewById(R.id.tvEntidade);
				tvw.setText("("+regEvento.Entidade+") "+regEvento.EntidadeDesc);				
			}
			
			lo = (LinearLayout) row.findViewById(R.id.loObras);
			
			if (regEvento.NumObra.trim().length() == 0) {
				lo.setVisibility(View.GONE);
			} else {
				lo.setVisibility(View.VISIBLE);
				tvw = (TextView) row.findViewById(R.id.tvObra);
				tvw.setText("("+regEvento.NumObra+") "+regEvento.DescObra);
			}
			
			tvw = (TextView) row.findViewById(R.id.tvDescricao);
			tvw.setText(regEvento.DescEvento);
			
			row.setId(position);
			
			return row;
		}
	}
	
	/**
	 * Deletes one event on the server by its NumRegOri, then removes it from mRecs and refreshes
	 * the list without reloading.
	 */
	private class DeleteEvento extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;
		private String mRetMsg = "";
		private RecEvento mRecEvento;
		
		public DeleteEvento(RecEvento pEvento) {
			mRecEvento = pEvento;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde", "Eliminado evento", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			// Create the envelope
			
			SoapSerializationEnvelope envelope = null;
			// Create a new HttpTransport and call the SOAP service
			String URL = MainMod.WS_AUtilService_ServerAddress;
			SoapObject request = null;
			
			request = new SoapObject("http://tempuri.org/", "AUTIL_DeleteEvento");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("pp");
			pi.setValue("000000");
			pi.setType(Integer.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("utilizador");
			pi.setValue(MainMod.Utilizador);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("numRegisto");
			pi.setValue(mRecEvento.NumRegOri);
			pi.setType(Integer.class);
			request.addProperty(pi);

			// Turns off persistent HTTP connections for the whole process before the call.
			System.setProperty("http.keepAlive", "false");

			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Uses SOAP 1.1 with .NET-style encoding.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport = null;
			try {
				// Integer.MAX_VALUE as the timeout means the call waits practically without limit.
				httpTransport = new HttpTransportSE(URL, Integer.MAX_VALUE);	
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			
			try {
				String strref;
				strref =  "http://tempuri.org/IAndroidImport/AUTIL_DeleteEvento";

				// AQUI É A CHAMADA AO WEB SERVICE
				httpTransport.call(strref, envelope);
				// A reply starting with "exp_", in any case, is an error message; substring(4)
				// strips the prefix, so "EXP_Not found" becomes "Not found".
				String sretval = envelope.getResponse().toString();
				if (sretval.toLowerCase().startsWith("exp_")==true) {
					mRetMsg = sretval.substring(4);
					ret = false;
				} else {
					ret = true;
				}
			} catch (ConnectException e) {
				ret = false;
				mRetMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				ret = false;
				mRetMsg = e.getMessage();
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgDial.dismiss();
			
			// Clicks are enabled again whether or not the deletion succeeded.
			mOnLong = false;
			
			if (result) {
				// Removes the very object the long press captured, then moves dtUpdate back so the
				// next search imports again.
				mRecs.remove(mRecEvento);
				mAdapter.notifyDataSetChanged();
				dtUpdate.add(GregorianCalendar.MINUTE, -15);
			} else {
				new Alert(mctx).ShowInfoAlert("Falha na eliminação do registo", mRetMsg, "Ok");
			}
		}
	}
	
}
