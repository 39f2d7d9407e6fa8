/*
 * Lists pending conference and separation documents from the database named by
 * MainMod.DB_Online_Transf, filtered by client, address and separation zone, and opens the second
 * conference form for the chosen document. A row can be chosen by tapping it or by scanning a
 * label; the scanner listener parses the document key, finds the matching row and selects it, and
 * mReadScanner ignores further readings until one is handled. Before the list or a search dialog
 * is shown, SetImportaTab refreshes the tables through OL_GetTabelasLista, but only once the time
 * in dtUpdate is older than MainMod.OL_SegundosValidade seconds. Opening a document first requests
 * a "ConfSepCli" lock keyed on its PreFac fields. A timer then checks that lock in every 5 seconds
 * until the second form returns or the activity is destroyed.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class frmConferenciaSepCli_1_SelDoc extends Activity {

	// Objetos de UI
	private Button butSelCliente, butSelMorada, butPesquisar, butResetFiltros, butSelZonaSep;
	private ListViewManager lvwDocsPendentes;
	private EditText txtSelZonaSep;
	
	// Variaveis de trabalho
	private Context mctx;
	private GregorianCalendar dtUpdate;
	private boolean bigscr = false;
	/**
	 * Button captions restored whenever the client or address selection is cleared.
	 */
	private String mTextoClienteDefault = "Clique para selecionar cliente";
	private String mTextoMoradaDefault = "Clique para selecionar morada";
	/**
	 * Selected client and address codes. An empty string means no filter, both in LoadListView and
	 * in the address search, which passes mCliente as its parameter.
	 */
	private String mCliente = "";
	private String mClienteMorada = "";
	/**
	 * Timer that keeps the lock on the opened document alive. It is replaced on each new lock and
	 * cancelled when the second form returns or the activity is destroyed.
	 */
	private Timer tmrLockCheckIn;
	/**
	 * Queue of readings the reset button feeds one at a time to SimulaScanner, in list order.
	 */
	private ArrayList<String> mCodigosTeste = new ArrayList<String>();
	/**
	 * Gate for scanner readings. It is set false as soon as a reading is accepted, and any reading
	 * that arrives while it is false is dropped.
	 */
	private boolean mReadScanner = true;
	/**
	 * Key of the document whose lock TimerExec checks in. It is set only after a lock succeeds and
	 * before the timer starts.
	 */
	private String mTmrTipo = "", mTmrNumero = "", mTmrAno = "";
	
	private ZebraScanner mZebraScanner;
	
	/**
	 * Builds the launch intent with an empty extras bundle, because this screen reads no
	 * parameters.
	 */
	public static Intent GetBaseIntent(Context ctx){
		Intent i = new Intent(ctx, frmConferenciaSepCli_1_SelDoc.class);
		Bundle b = new Bundle();	
		i.putExtras(b);
		return i;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		//Verifica resolução de ecrâ
		bigscr = Funcoes.IsBigDisplay(this);
    	
		//Variavél de controlo de atualização de tabelas
		dtUpdate = new GregorianCalendar();
		// Backdated by 15 minutes so that, whenever MainMod.OL_SegundosValidade is under 900
		// seconds, the first SetImportaTab call refreshes the tables instead of reusing them.
		dtUpdate.add(GregorianCalendar.MINUTE, -15);
		
		// Larger screens get a separate layout. Both layouts must define every view id looked up
		// below.
		if (bigscr)
		{
        	setContentView(R.layout.frmconferenciasepcli_1_seldoc_tab);
        }
        else
        {
        	setContentView(R.layout.frmconferenciasepcli_1_seldoc);
        }
        mctx = this;
		
		setTitle("Conferência e Separação de Mercadoria");
		
        //Liga aos objetos da UI
        butSelCliente = (Button) findViewById(R.id.butSelCliente);
        butSelMorada = (Button) findViewById(R.id.butSelMorada);
        butSelZonaSep = (Button) findViewById(R.id.butSelZonaSep);
        butPesquisar = (Button) findViewById(R.id.butPesquisar);
        butResetFiltros = (Button) findViewById(R.id.butResetFiltros);
        txtSelZonaSep = (EditText) findViewById(R.id.txtSelZonaSep);
        
        //Cria as colunas do ListView
		lvwDocsPendentes = (ListViewManager) findViewById(R.id.lvwDocsPendentes);
		// Column names match the aliases selected in LoadListView. The click handler, the scanner
		// listener and onLoadFinished read values back by these names, so renaming one side breaks
		// the lookups.
		lvwDocsPendentes._addColumn(new ListViewColumn("ZonaSeparacao", "Zona Sep", 100, 0, 0, "", 0));		
		lvwDocsPendentes._addColumn(new ListViewColumn("Cliente", "Cliente", 200, 0, 0, "", 0));
		lvwDocsPendentes._addColumn(new ListViewColumn("MoradaDesc", "Morada", 200, 0, 0, "", 0));
		lvwDocsPendentes._addColumn(new ListViewColumn("Data", "Data", 90, 2, 1, "", 0));
		lvwDocsPendentes._addColumn(new ListViewColumn("UtilizadorDestino", "Util. Destino", 200, 0, 0, "", 0));
		lvwDocsPendentes._addColumn(new ListViewColumn("Documento", "Documento", 150, 2, 0, "", 0, false));		
		lvwDocsPendentes._addColumn(new ListViewColumn("ArmazemComp", "Armazém", 200, 0, 0, "", 0));	
		lvwDocsPendentes._addColumn(new ListViewColumn("Prioritario", "Prioritário", 100, 2, 3, "0:Não;1:Sim;", 0));
		lvwDocsPendentes._addColumn(new ListViewColumn("CodigoCliente", "CodigoCliente", 0, 2, 1, "", 0, true));
		
		lvwDocsPendentes._addColumn(new ListViewColumn("PreFac_Tipo", "Tipo", 100, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("PreFac_Numero", "Numero", 120, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("PreFac_Ano", "Ano", 100, 2, 0, "", 0, true));
		
		lvwDocsPendentes._addColumn(new ListViewColumn("Neg_Tipo", "Neg_Tipo", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("Neg_Numero", "Neg_Numero", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("Neg_Ano", "Neg_Ano", 0, 2, 0, "", 0, true));
		
		lvwDocsPendentes._addColumn(new ListViewColumn("Pos_Tipo", "Pos_Tipo", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("Pos_Numero", "Pos_Numero", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("Pos_Ano", "Pos_Ano", 0, 2, 0, "", 0, true));
		
		lvwDocsPendentes._addColumn(new ListViewColumn("Armazem", "Armazem", 0, 2, 0, "", 0, true));
		
		lvwDocsPendentes._addColumn(new ListViewColumn("UtilDestinoCod", "UtilDestinoCod", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("UtilizadorAUtil", "UtilizadorAUtil", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("UtilizadorAUtilDesc", "UtilizadorAUtilDesc", 0, 2, 0, "", 0, true));
		lvwDocsPendentes._addColumn(new ListViewColumn("Estado", "Estado", 0, 2, 0, "", 0, true));
		
		lvwDocsPendentes.setOnListClickListener(new ListViewManager.onListClickListener() {				
			public void onListClick(int idx, long rowid) {
                // All keys are captured as finals before any dialog opens, so the Alert callback
                // can still use them after the list changes.
                final String codCli = lvwDocsPendentes._getStringColumnValue(idx, "CodigoCliente");
                final String armazem = lvwDocsPendentes._getStringColumnValue(idx,"Armazem");
                final String preFac_Tipo = lvwDocsPendentes._getStringColumnValue(idx,"PreFac_Tipo");
                final String preFac_Numero = lvwDocsPendentes._getStringColumnValue(idx,"PreFac_Numero");
                final String preFac_Ano = lvwDocsPendentes._getStringColumnValue(idx,"PreFac_Ano");
                final String neg_Tipo = lvwDocsPendentes._getStringColumnValue(idx,"Neg_Tipo");
                final String neg_Numero = lvwDocsPendentes._getStringColumnValue(idx,"Neg_Numero");
                final String neg_Ano = lvwDocsPendentes._getStringColumnValue(idx,"Neg_Ano");
                final String pos_Tipo = lvwDocsPendentes._getStringColumnValue(idx,"Pos_Tipo");
                final String pos_Numero = lvwDocsPendentes._getStringColumnValue(idx,"Pos_Numero");
                final String pos_Ano = lvwDocsPendentes._getStringColumnValue(idx,"Pos_Ano");

				String strAviso = "";

                // First warning: the document was already started by another user. Example:
                // UtilizadorAUtil "U2" while MainMod.Utilizador is "U1" gives this warning. A
                // blank UtilizadorAUtil gives none.
                if (!"".equals(lvwDocsPendentes._getStringColumnValue(idx, "UtilizadorAUtil").trim()) && !lvwDocsPendentes._getStringColumnValue(idx, "UtilizadorAUtil").equals(MainMod.Utilizador)) {
                    strAviso = "A conferência deste documento já foi inicada pelo utilizador " +
                            lvwDocsPendentes._getStringColumnValue(idx, "UtilizadorAUtilDesc") + "!";
                }
				
				// Checked only when there is no first warning. It applies when a destination user
				// is set and the current user is neither that destination nor the one already
				// working on the document. Example: UtilDestinoCod "U3", UtilizadorAUtil "",
				// current user "U1" gives this warning.
				if(strAviso.length() == 0 && lvwDocsPendentes._getStringColumnValue(idx, "UtilDestinoCod").trim().length() != 0 &&
                        !lvwDocsPendentes._getStringColumnValue(idx, "UtilizadorAUtil").equals(MainMod.Utilizador) &&
                        !lvwDocsPendentes._getStringColumnValue(idx, "UtilDestinoCod").equals(MainMod.Utilizador)){
						strAviso = "O documento selecionado é destinado ao utilizador " + lvwDocsPendentes._getStringColumnValue(idx, "UtilizadorDestino") + "!";
				}
		
				if(strAviso.length() == 0){
                    showConferenciaSelCli2(codCli, armazem, preFac_Tipo, preFac_Numero, preFac_Ano, neg_Tipo, neg_Numero, neg_Ano, pos_Tipo, pos_Numero, pos_Ano);
                    // Reopens the scanner gate, which a scan that selected a row left closed.
                    mReadScanner = true;
				}
				else{
					// Either warning only asks for confirmation. Button 1 ("Continuar") opens the
					// document anyway. Both buttons reopen the scanner gate.
					Alert oAlert = new Alert(mctx);
					oAlert.setOnRetAlertListener(new Alert.RetAlertListener() {						
						public void RetAlert(Context ctx, int iBotao, String Tag, String ValorDevolvido1, String ValorDevolvido2) {
							if(iBotao == 1) {
                                showConferenciaSelCli2(codCli, armazem, preFac_Tipo, preFac_Numero, preFac_Ano, neg_Tipo, neg_Numero, neg_Ano, pos_Tipo, pos_Numero, pos_Ano);
                            }
                            mReadScanner = true;
						}
					});
					oAlert.Show2ButtonAlert("Atenção", strAviso, "Continuar", "Cancelar");
				}			
			}
		});
	
		lvwDocsPendentes.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			public void onLoadFinished(int TotalRegistos) {
				// Runs after every load. The red check comes after the yellow one, so a row that
				// is both prioritised and in state "Z" ends up red. The adapter is notified once,
				// after all rows are coloured.
				for(int iRow=0; iRow<TotalRegistos; iRow++){
					//Coloca a amarelo os registos prioritarios
					if(lvwDocsPendentes._getStringColumnValue(iRow, "Prioritario").equals("1")){
						lvwDocsPendentes._setItemForeColor(mctx.getResources().getColor(R.color.amarelo), iRow);
					}
					//Coloca a vermelho os registos com estado Z
					if(lvwDocsPendentes._getStringColumnValue(iRow, "Estado").equals("Z")){
						lvwDocsPendentes._setItemForeColor(mctx.getResources().getColor(R.color.red), iRow);
					}
				}
				lvwDocsPendentes._notifyAdapter();
			}
		});
	
		//Listener para o botão de pesquisa
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty option skips every search dialog and only reloads the list with the
				// current filters.
				SetImportaTab("");
			}
		});
		
		//Listener para o botão para resetar os filtros
		butResetFiltros.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//Testes
				if(mCodigosTeste.size() > 0){
					mZebraScanner.SimulaScanner(mCodigosTeste.get(0));
					mCodigosTeste.remove(0);
				}
				
				// Clears all three filters, both on screen and in the fields LoadListView reads,
				// and then reloads. The address button is not disabled here.
				butSelCliente.setText(mTextoClienteDefault);
				butSelMorada.setText(mTextoMoradaDefault);
				txtSelZonaSep.setText("");
				mCliente = "";
				mClienteMorada = "";
				SetImportaTab("");
			}
		});	
		
		//Listener para selecionar o cliente
		butSelCliente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each search button passes an option string that DepoisGetTabelas maps to a
				// dialog, after the tables are refreshed if they are stale.
				SetImportaTab("pesqclientes");
			}
		});
		
		//Listener para selecionar a morada
		butSelMorada.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetImportaTab("pesqmoradas");
			}
		});
	
		//Listener para ao ganhar o foco selecionar o conteudo do campo
		txtSelZonaSep.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					txtSelZonaSep.selectAll();
				}
			}
		});
		
		//Listener para ao receber um click selecionar o conteudo do campo
		txtSelZonaSep.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Selects the whole text only when the caret sits at the start and the field holds
				// more than one character, so clicking within existing text still places the caret
				// normally.
				if(txtSelZonaSep.getSelectionEnd()==0 && txtSelZonaSep.getText().length() > 1)
				{
					txtSelZonaSep.selectAll();
				}
			}
		});
		
		//Listener para o botão para selecionar a zona de separação
		butSelZonaSep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetImportaTab("pesqzonasep");
			}
		});
				
		//Cria o scanner
		mZebraScanner = new ZebraScanner(this);
		mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
			public void ScanReceived(String strLeitura, ArrayList<byte[]> Dados) {
				// Closing the gate first keeps a second reading from being processed while this
				// one opens a dialog or selects a row.
				if(mReadScanner){
					mReadScanner = false;
					// Readings containing '*' are treated as document labels split on '*'. Any
					// other reading is taken as a separation zone code.
					if(strLeitura.contains("*")){
						String strCodigos[] = strLeitura.split("\\*");

						// The document key is expected in the seventh field. Labels with fewer
						// fields give "" and are ignored.
						String strTipoAno = strCodigos.length > 6 ? strCodigos[6] : "";
						if(strTipoAno.contains("/")){

                            //Formato esperado: "... TTTAAAA/Numero"
                            int pos1 = strTipoAno.indexOf(" ");
                            // Example "X FAT2023/57": pos1 = 1 and pos2 = 5, so Tipo = "FAT"
                            // (chars 2–4), Ano = "2023" (chars 5–8) and Numero = "57" (after '/').
                            // The type is always three characters and the year four.
                            int pos2 = pos1 + 4;
                            String Tipo = strTipoAno.substring(pos1 + 1, pos2);

                            String Ano = strTipoAno.substring(pos2, pos1 + 8);
                            String Numero = strTipoAno.substring(strTipoAno.indexOf("/") + 1);

							// Linear search over the loaded rows. Only rows that passed the
							// current filters can match.
							for(int iRow=0; iRow<lvwDocsPendentes._getRecordCount(); iRow++){
								if(lvwDocsPendentes._getStringColumnValue(iRow, "PreFac_Tipo").equals(Tipo) &&
										lvwDocsPendentes._getStringColumnValue(iRow, "PreFac_Numero").equals(Numero)&&
										lvwDocsPendentes._getStringColumnValue(iRow, "PreFac_Ano").equals(Ano)){
									lvwDocsPendentes._setSelectedItemIndex(iRow);
									// Returns with mReadScanner still false; only the list click
									// path, onActivityResult, the not-found toast, a label without
									// a document key or a zone reading sets it back to true.
									return;
								}
							}

							// The document is not among the loaded rows, so the user is told and
							// the gate reopens for the next scan.
							Toast.makeText(mctx, "Documento não encontrado", Toast.LENGTH_SHORT).show();
							mReadScanner = true;
						}
						else{
							// A label whose seventh field has no '/' is ignored and scanning
							// resumes.
							mReadScanner = true;
						}
					}
					else{
						// A zone reading only fills the filter field. The list is filtered by it
						// on the next search.
						txtSelZonaSep.setText(strLeitura);
						txtSelZonaSep.selectAll();
						mReadScanner = true;
					}
				}							
			}
		});
		// Registration here pairs with the unregister calls in onPause and onDestroy. onResume
		// registers the receiver again.
		mZebraScanner.RegisterReceiver();
		
		//Preenche o ListView com os registos na base de dados
		SetImportaTab("");
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any return from a child activity backdates dtUpdate, so the next SetImportaTab refreshes
		// the tables again, under the same condition as in onCreate.
		dtUpdate = new GregorianCalendar();
		dtUpdate.add(GregorianCalendar.MINUTE, -15);
		mReadScanner = true;
		// Only a return from the second conference form stops the lock check-ins and reloads the
		// list.
		if(requestCode == MainMod.FRMCONFERENCIASEPCLI_2_INS ){
            if(tmrLockCheckIn != null){
                tmrLockCheckIn.cancel();
            }
			SetImportaTab("");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops receiving scans while the activity is not in the foreground. onResume registers
		// the receiver again.
		mZebraScanner.UnregisterReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mZebraScanner.RegisterReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mZebraScanner.UnregisterReceiver();
		if(tmrLockCheckIn != null){
			tmrLockCheckIn.cancel();
		}
	}
	
    //Função de chama o form onde se faz a conferencia do cliente selecionado
    private void showConferenciaSelCli2(final String codCli, final String armazem, final String preFac_Tipo, final String preFac_Numero, final String preFac_Ano, final String neg_Tipo, final String neg_Numero, final String neg_Ano, final String pos_Tipo, final String pos_Numero, final String pos_Ano) {
        // Key with no separators, e.g. "FAT" + "57" + "2023" gives "FAT572023". TimerExec builds
        // the same key in the same order from mTmr*, so the two must stay in sync.
        String chaveProc = preFac_Tipo + preFac_Numero + preFac_Ano;

        // The lock call is asynchronous. The form opens only from its callback, and only when the
        // lock succeeds.
        OL_LockUnlockProcesso lockTarefa = new OL_LockUnlockProcesso(mctx, "ConfSepCli", chaveProc, false);
        lockTarefa.setonLockUnlockCompletedListener(new WS_FuncoesComuns.onLockUnlockCompletedListener() {
            @Override
            public void onLockUnlockCompleted(boolean sucess, String erro) {
                if(sucess) {
                    mTmrTipo = preFac_Tipo;
                    mTmrNumero = preFac_Numero;
                    mTmrAno = preFac_Ano;
                    // A cancelled Timer cannot be rescheduled, so a new one is created for each
                    // document. true makes it a daemon thread. The first check-in runs after 100
                    // ms and then every 5 s until onActivityResult or onDestroy cancels it.
                    if(tmrLockCheckIn != null){
                        tmrLockCheckIn.cancel();
                    }
                    tmrLockCheckIn = new Timer(true);
                    tmrLockCheckIn.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    TimerExec();
                                                }
                                            },
                            100, 5000);

                    // The request code must be MainMod.FRMCONFERENCIASEPCLI_2_INS so that
                    // onActivityResult cancels the timer and reloads.
                    Intent i = frmConferenciaSepCli_2_Ins.GetBaseIntent(mctx, codCli, armazem, preFac_Tipo, preFac_Numero, preFac_Ano, neg_Tipo, neg_Numero, neg_Ano, pos_Tipo, pos_Numero, pos_Ano);
                    startActivityForResult(i, MainMod.FRMCONFERENCIASEPCLI_2_INS);
                } else{
                    // A failed lock is reported as the document being held by another user,
                    // whatever the error text says.
                    Alert oAlert = new Alert(mctx);
                    oAlert.ShowInfoAlert("Atenção", "O documento selecionado encontra-se em conferência por outro utilizador!", "Ok");
                }
            }
        });
        lockTarefa.execute();
    }

    /**
     * Runs on the timer thread every 5 seconds. It reads mTmr*, which was set before the timer was
     * scheduled. The check-in result is only logged and does not change the screen.
     */
    private void TimerExec(){
        OL_LockUnlockProcesso_CheckIn chkin = new OL_LockUnlockProcesso_CheckIn(mctx, "ConfSepCli", mTmrTipo + mTmrNumero + mTmrAno);
        chkin.setonLockUnlockCompletedListener(new WS_FuncoesComuns.onLockUnlockCompletedListener() {
            @Override
            public void onLockUnlockCompleted(boolean sucess, String erro) {
                if(!sucess){
                    Log.i("LockProc", "Timer CheckIn(1) Not OK ");
                } else {
                    Log.i("LockProc", "Timer CheckIn(1) OK ");
                }
            }
        });
        chkin.execute();
    }

    //Função que coloca os dados nas tabelas
	private void SetImportaTab(final String Opcao)
	{
		//Variaveis de controlo de tempo
		GregorianCalendar dtAgora = new GregorianCalendar();
		
		//Só sincroniza as tabelas se a última atualização já expirou
		if (Funcoes.int_DateDiff("s", dtUpdate, dtAgora) < MainMod.OL_SegundosValidade) {
            // The tables are still fresh, so the refresh is skipped and the flow carries on as a
            // success. Example: with a validity of 60 s and a last update 30 s ago, no import
            // runs.
            DepoisGetTabelas(true, "", Opcao);
        } else{
            OL_GetTabelasLista tblLista = new OL_GetTabelasLista(mctx, "conferenciasepcli_1");
            tblLista.setOnFinishedLisner(new OL_GetTabelasLista.onFinishedListener() {
                @Override
                public void onFinished(boolean sucess, String erro) {
                    // A failed import backdates dtUpdate by one full validity period, so the next
                    // call tries the import again. Example: with a validity of 60 s, the stamp
                    // becomes now minus 60 s.
                    dtUpdate = new GregorianCalendar();
                    if (!sucess) dtUpdate.add(GregorianCalendar.SECOND, -1 * MainMod.OL_SegundosValidade);

                    // Success or failure, the option is passed on, so a failure still reaches the
                    // error alert below.
                    DepoisGetTabelas(sucess, erro, Opcao);
                }
            });
            tblLista.doWork();
        }
	}

	//Depois de obter as tabelas decide o que fazer de acordo com as tabelas importadas
	private void DepoisGetTabelas(boolean sucesso, String erro, final String Opcao){
        // On failure only the error is shown. Neither the list nor any search dialog is loaded.
        if(!sucesso) {
            Alert a = new Alert(mctx);
            a.ShowInfoAlert("Falha ao importar os dados", erro, "Ok");
        } else {
            // A blank option reloads the list. The other options open a search dialog, and
            // choosing an entry there updates only the filters, not the list.
            if (Opcao.trim().length() == 0){
                LoadListView();
            } else if (Opcao.toLowerCase().equals("pesqclientes")) {
                // Client search over the Clientes table. The "0 as NumRegisto" column gives every
                // result row the same record id.
                Dlg_PesqTabelas dlgPesq = new Dlg_PesqTabelas(mctx, "Pesquisa de Clientes", "Clientes", "");
                String strSQL = "Select distinct 0 as NumRegisto, Codigo, Descricao from Clientes Where NumRegisto > 0 ";
                dlgPesq.setSQL(strSQL);
                dlgPesq.setDBName(MainMod.DB_Online_Transf);
                dlgPesq.setOnPesqTabelasResultCodDescListener(new Dlg_PesqTabelas.OnPesqTabelasResultCodDescListener() {
                    @Override
                    public void OnPesqTabelas(Boolean Encontrado, CodDesc Retorno) {
                        if (Opcao.equals("pesqclientes")) {
                            // Picking a client enables the address button. Cancelling, or finding
                            // nothing, clears both client and address and disables the address
                            // button, since addresses depend on the client.
                            if (Encontrado) {
                                mCliente = Retorno.Codigo;
                                butSelCliente.setText(Retorno.Codigo + " - " + Retorno.Descricao);
                                butSelMorada.setEnabled(true);
                            } else{
                                mCliente = "";
                                mClienteMorada = "";
                                butSelCliente.setText(mTextoClienteDefault);
                                butSelMorada.setText(mTextoMoradaDefault);
                                butSelMorada.setEnabled(false);
                            }
                        }else if (Opcao.equals("pesqmoradas")) {
                            if (Encontrado) {
                                mClienteMorada = Retorno.Codigo;
                                butSelMorada.setText(Retorno.Codigo + " - " + Retorno.Descricao);
                            } else{
                                mClienteMorada = "";
                                butSelMorada.setText(mTextoMoradaDefault);
                            }
                        }else if (Opcao.equals("pesqzonasep")) {
							if(Encontrado){
								txtSelZonaSep.setText(Retorno.Codigo);
                            } else{
								txtSelZonaSep.setText("");
                            }
                        }
                    }
                });
                dlgPesq.show();
            } else if (Opcao.toLowerCase().equals("pesqmoradas")) {
                // Addresses are restricted to mCliente through a bound parameter. With no client
                // chosen, the parameter is "".
                Dlg_PesqTabelas dlgPesq = new Dlg_PesqTabelas(mctx,"Pesquisa de Moradas" , "ClientesMoradas", "");
                ArrayList<String> oPars = new ArrayList<String>();
                oPars.add(mCliente);
                dlgPesq.setWhereAdic(" and ClientesMoradas.Cliente=?");
                dlgPesq.setWhereAdicPars(oPars);
                dlgPesq.setDBName(MainMod.DB_Online_Transf);
                dlgPesq.setOnPesqTabelasResultCodDescListener(new Dlg_PesqTabelas.OnPesqTabelasResultCodDescListener() {
                    @Override
                    public void OnPesqTabelas(Boolean Encontrado, CodDesc Retorno) {
                        if (Opcao.equals("pesqmoradas")) {
                            if (Encontrado) {
                                mClienteMorada = Retorno.Codigo;
                                butSelMorada.setText(Retorno.Codigo + " - " + Retorno.Descricao);
                            } else {
                                mClienteMorada = "";
                                butSelMorada.setText(mTextoMoradaDefault);
                            }
                        }
                    }
                });
                dlgPesq.show();
			} else if (Opcao.toLowerCase().equals("pesqzonasep")) {
				Dlg_PesqTabelas dlgPesq = new Dlg_PesqTabelas(mctx, "Pesquisa de Zonas de Separação", "MovConferencia", "");
				// Lists only the distinct non-empty zones found in conference records, each paired
				// with its document's client description.
				String strSQL = "Select distinct ZonaSeparacao as Codigo, MovCliente.Descricao as Descricao from MovConferencia Inner Join MovCliente on MovCliente.Tipo = MovConferencia.PreFac_Tipo  and MovCliente.Numero = MovConferencia.PreFac_Numero and MovCliente.Ano = MovConferencia.PreFac_Ano Where MovConferencia.ZonaSeparacao<>'' ";
				dlgPesq.setSQL(strSQL);
				dlgPesq.setDBName(MainMod.DB_Online_Transf);
				dlgPesq.setOnPesqTabelasResultCodDescListener(new Dlg_PesqTabelas.OnPesqTabelasResultCodDescListener() {
					@Override
					public void OnPesqTabelas(Boolean Encontrado, CodDesc Retorno) {
						if (Opcao.equals("pesqzonasep")) {
							if (Encontrado) {
								txtSelZonaSep.setText(Retorno.Codigo);
							} else{
								txtSelZonaSep.setText("");
							}
						}
					}
				});
				dlgPesq.show();
			}
        }

		//Close soft keyboard
		HideTecladoAsync ocloseTeclado = new HideTecladoAsync(mctx, txtSelZonaSep);
		// Runs on every path, including an import failure, so the soft keyboard opened by the zone
		// field is hidden.
		ocloseTeclado.execute();
	}

	//Preenche a ListView com os registos encontrados com os filtros definidos
	private void LoadListView()
	{	
		// Filters are appended in a fixed order, and each one adds its '?' placeholder and its
		// parameter together, so the placeholders and parameters stay aligned. Blank filters add
		// neither.
		ArrayList<String> oPars = new ArrayList<String>();
		StringBuilder strSQL = new StringBuilder();
		
		// Every alias here must have a column of the same name defined in onCreate. Utilizador is
		// joined twice, once for the destination user and once, as UtilAUtil, for the user already
		// working on the document.
		strSQL.append("Select MovCliente.NumRegisto, MovCliente.Codigo  || ' - ' || MovCliente.Descricao as Cliente, MovCliente.Tipo || ' ' || MovCliente.Ano || '/' || MovCliente.Numero as Documento, MovCliente.Codigo as CodigoCliente, ClientesMoradas.Descricao as MoradaDesc, Armazens.Descricao as ArmazemComp, MovCliente.Data, MovConferencia.ZonaSeparacao, MovConferencia.Prioritario, IfNull(Utilizador.Login,'') as UtilizadorDestino, MovConferencia.UtilizadorDestino as UtilDestinoCod, MovConferencia.PreFac_Tipo, MovConferencia.PreFac_Numero, MovConferencia.PreFac_Ano, MovConferencia.Neg_Tipo, MovConferencia.Neg_Numero, MovConferencia.Neg_Ano, MovConferencia.Pos_Tipo, MovConferencia.Pos_Numero, MovConferencia.Pos_Ano, MovCliente.Armazem, MovConferencia.UtilizadorAUtil, UtilAUtil.Login as UtilizadorAUtilDesc, MovConferencia.Estado ");
		strSQL.append("From MovCliente ");
		strSQL.append("Inner Join MovConferencia on MovConferencia.PreFac_Tipo = MovCliente.Tipo and MovConferencia.PreFac_Numero = MovCliente.Numero and MovConferencia.PreFac_Ano = MovCliente.Ano ");
		strSQL.append("Inner Join Armazens on Armazens.Codigo = MovCliente.Armazem ");
		strSQL.append("Left Outer Join ClientesMoradas on ClientesMoradas.Cliente = MovCliente.Codigo and ClientesMoradas.Codigo = MovCliente.CodigoMorada ");
		strSQL.append("Left Outer Join Utilizador on Utilizador.Codigo = MovConferencia.UtilizadorDestino ");
		strSQL.append("Left Outer Join Utilizador as UtilAUtil on UtilAUtil.Codigo = MovConferencia.UtilizadorAUtil ");
		strSQL.append("Where MovConferencia.NumRegisto > 0 ");
		
		if(mCliente.trim().length() > 0)
		{
			strSQL.append(" and MovCliente.Codigo=?");
			oPars.add(mCliente);
		}
		if(mClienteMorada.trim().length() > 0)
		{
			strSQL.append(" and MovCliente.CodigoMorada=?");
			oPars.add(mClienteMorada);
		}
		if(txtSelZonaSep.getText().toString().trim().length() > 0)
		{
			strSQL.append(" and MovConferencia.ZonaSeparacao=?");
			oPars.add(txtSelZonaSep.getText().toString());
		}
		
		// Prioritised documents come first, then the rest by ascending document date.
		strSQL.append(" Order By MovConferencia.Prioritario Desc, MovCliente.Data ");
		
		
		// NumRegisto is the row id the list passes to the click listener as rowid.
		lvwDocsPendentes._setFieldForRecordID("NumRegisto");
		lvwDocsPendentes._setSQLStatement(strSQL.toString());
		lvwDocsPendentes._setSQLWherePars(oPars.toArray(new String[oPars.size()]));
		lvwDocsPendentes._setDbName(MainMod.DB_Online_Transf);
		// When loading finishes, the onLoadFinished listener set in onCreate colours the rows.
		lvwDocsPendentes._Load();
	}
}
