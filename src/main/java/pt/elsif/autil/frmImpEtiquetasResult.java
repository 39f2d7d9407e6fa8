/*
 * Builds a screen where the user picks how many labels to print for each product, then queues
 * those labels and starts printing. In offline mode the list is loaded from the company database.
 * In online mode a SOAP service first builds a transfer database on the server, which is
 * downloaded in Base64 chunks over the local transfer file and then loaded the same way. mRecs is
 * the shared state: the load task fills it, the adapter, the row buttons and the "assign to all"
 * button edit each row's NumEtiq, and the insert task reads it. Printing runs in order: the print
 * button checks the counts, a printer dialog creates mPrint, InsertRecordsImprimir writes the
 * queued rows through mPrint, and then it calls mPrint.InitPrintEtiq.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmImpEtiquetasResult extends Activity
{
	private Context mctx;
	
	/**
	 * Set once in onCreate and read again by the adapter, so the screen and its rows use matching
	 * tablet or phone layouts.
	 */
	private boolean mBigDisplay = false;
	/**
	 * Chooses the transfer database over the company database in both background tasks, and makes
	 * onCreate import from the server before loading.
	 */
	private boolean mOnLine = false;
	/**
	 * Product filter; when non-empty it replaces the group, family and subfamily filters in the
	 * local query. It can be rewritten in place by Funcoes.Zerar.
	 */
	private String mProduto = "";
	private String mArmazem = "";
	private String mLocalizacao = "";
	private String mGrupo = "";
	private String mFamilia = "";
	private String mSubFamilia = "";
	/**
	 * When true, the query adds inventory columns, keeps only rows with stock above zero, and sets
	 * each row's label count to its stock.
	 */
	private boolean mContaInventario = false;
	
	// DECLARAÇÕES DE VARIAIS E DE CONTROLOS
	private Button butImprimir;
	private ListView lvwEtiquetasImprimir;
	private ImageButton butMais;
	private ImageButton butMenos;
	private ImageButton butAtribTodos;
	/**
	 * Default count that butAtribTodos copies into every row; butMais and butMenos change it.
	 */
	private Inteiro eintNumeroEtiq;
	/**
	 * Recreated on each confirmed printer choice. InsertRecordsImprimir uses it, so that task is
	 * only started after this is assigned.
	 */
	private PrintEtiquetas mPrint;
	
	private EtiquetasImprimirAdapter mAdapter;
	/**
	 * Rows shown by the adapter. Only the UI thread changes the list itself; the load task
	 * collects rows separately and adds them here in onPostExecute.
	 */
	private ArrayList<ProdItem> mRecs;
	
	private boolean disableAdapterEdit = false;
	
	/**
	 * Packs the launch options under keys that setLocalVars reads back, so the key strings in both
	 * places must stay identical.
	 */
	public static Intent getBaseIntent(Context ctx, boolean POnLine, String pProduto, String pArmazem, String pLocalizacao, String pGrupo, String pFamilia, String pSubFamilia, boolean pContaInventario)
	{
		Intent it = new Intent(ctx, frmImpEtiquetasResult.class);
	    
	    Bundle b = new Bundle();
	    b.putBoolean("online", POnLine);
	    b.putString("produto", pProduto);
	    b.putString("armazem", pArmazem);
	    b.putString("localizacao", pLocalizacao);
	    b.putString("grupo", pGrupo);
	    b.putString("familia", pFamilia);
	    b.putString("subfamilia", pSubFamilia);
	    b.putBoolean("containventario", pContaInventario);
	    
	    it.putExtras(b);
	    
	    return it;
	}
	
	// -----------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mctx = this;
		
		// The wide layout also sets mBigDisplay, which later selects the matching row layout in
		// getView.
		if ( Funcoes.IsBigDisplay(frmImpEtiquetasResult.this) ) {
			mBigDisplay = true;
			setContentView(R.layout.frmimpetiquetasresult_tab);
		}else {
			setContentView(R.layout.frmimpetiquetasresult);
		}
		
		setTitle("AUtil - Impressão de Etiquetas");
		
		// Must run before the tasks started at the end of onCreate, because they read the filter
		// fields it sets.
		setLocalVars();
		
		lvwEtiquetasImprimir = (ListView)findViewById(R.id.lvwEtiquetasImprimir);
		butImprimir = (Button)findViewById(R.id.butImprimir);
		eintNumeroEtiq = (Inteiro)findViewById(R.id.eintNumeroEtiq);
		butMais = (ImageButton)findViewById(R.id.butMais);
		butMenos = (ImageButton)findViewById(R.id.butMenos);
		butAtribTodos = (ImageButton)findViewById(R.id.butAtribTodos);
		

		butImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {	
            	// VERIFICA SE USA EXISTEM REGISTOS A IMPRIMIR
            	if ( mRecs.size() == 0 ) {
            		Toast.makeText(mctx, "Não existem registos a imprimir", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
            	// CONFIRMA QUE EXISTEM ETIQUETAS A IMPRIMIR
            	int mNumEtiquetas = 0;
        		for (ProdItem oprodit : mRecs) {
        			mNumEtiquetas += oprodit.NumEtiq;
        		}
            	if ( mNumEtiquetas == 0 ) {
            		Toast.makeText(mctx, "Não indicou registos a imprimir", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
            	// PEGAR NA IMPRESSORA
            	int iModelo =  Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
            	boolean mRecibo = false;
            	boolean mTermico = false;
            	
            	if ( iModelo == 2 ) {
            		int mPapelCont = SaveSettings.getIntSetting(mctx, "PapelCont", 0);
            		mRecibo = mPapelCont == 0;
            	}else if ( iModelo == 3 ) {
					mTermico = true;
				}
			
            	
            	// INICIA A DLESELEÇÃO DO TIPO DE ETIQUETA A IMPRIMIR
            	Dlg_SelEtiqueta mDlgSelEtiq = new Dlg_SelEtiqueta(mctx, mOnLine, mRecibo, mTermico, iModelo);
            	mDlgSelEtiq.setonSelPrintListenerListener(new Dlg_SelEtiqueta.onSelPrintListener() {
					
					@Override
					public void onSelPrint(boolean Confirmado, String PrinterID, String PrinterName, final int PageHeight, final int PageWidth, final int FontHeightPT, final int FontPitch, final int LineSeparation) {
						// The model is read again when the dialog returns, because the user may
						// have changed the setting while choosing the printer.
						int iModelo =  Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
						// INICIAR IMPRESSÃO
						boolean mBluetoothEnabled = true;
						// Bluetooth is only checked for models other than 2; for model 2 it is
						// assumed to be available.
						if ( iModelo != 2 ) {
							mBluetoothEnabled = Funcoes.CheckBluetoothEnabled( (Activity)mctx );
						}
						// A cancelled dialog does nothing, even if the Bluetooth check above ran.
						if ( Confirmado ) {
							if ( mBluetoothEnabled ) {
								
								mPrint = new PrintEtiquetas(mctx, PrinterID, PrinterName, mOnLine, false, PageHeight, PageWidth, FontHeightPT, FontPitch, LineSeparation);
								mPrint.setOnImprimiuListener(new PrintEtiquetas.onImprimiuListener() {
									
									@Override
									public void onImprimiu(String ErroImprimir, String iPDFFile) {
										// A non-empty error text wins; without an error, a
										// non-empty PDF path is handed to an external app through
										// Funcoes.void_SendPDF2App. With both empty nothing is
										// shown.
										if ( ErroImprimir.trim().length() != 0 ) {
											new Alert(mctx).ShowInfoAlert("Ocorreu uma falha na Impressão", ErroImprimir, "Ok");
										}else{
											if ( iPDFFile.length() != 0 ) {
												Funcoes.void_SendPDF2App((Activity)mctx, "com.happy2print.premium", iPDFFile);
											}
										}
									}
								});
								
								// Writes the selected rows through mPrint. Only after that does it
								// call InitPrintEtiq, so onImprimiu fires after the insert
								// finishes.
								new InsertRecordsImprimir().execute();
								
							}else {
								Funcoes.TostaBluetooth(mctx, null);	
							}
						}
					}
				});
            	mDlgSelEtiq.show();
            }
		});
		
		butMais.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {
            	// There is no upper limit here; butMenos below keeps the value at 0 or more.
            	disableAdapterEdit = true;
            	eintNumeroEtiq.setValor( eintNumeroEtiq.getValor() + 1 );
            	disableAdapterEdit = false;
            	eintNumeroEtiq.requestFocus();
            }
        });
		
		butMenos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {
            	eintNumeroEtiq.requestFocus();
            	int iNovoNumero = eintNumeroEtiq.getValor() - 1;
            	if ( iNovoNumero >= 0 ) {
            		eintNumeroEtiq.setValor( iNovoNumero );	
            	}
            }
        });
		
		
		butAtribTodos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {
            	disableAdapterEdit = true;
            	// Copies the default into every row, so a default of 0 clears all counts at once.
            	// notifyDataSetChanged then redraws the rows.
            	int iVolumePadrao = eintNumeroEtiq.getValor();
            	int i=0 ; while (i < mRecs.size()) { 
            		ProdItem oprodit = mRecs.get(i);
            		oprodit.NumEtiq = iVolumePadrao;
            		i++;	
	      	    }
            	mAdapter.notifyDataSetChanged();
            	disableAdapterEdit = false;
            }
        });
		
		eintNumeroEtiq.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting the whole value on focus makes typed digits replace the old number
				// instead of being appended to it.
				if ( hasFocus ) {
					((Inteiro)v).selectAll();
				}
			}
		});
		
		// The list and the adapter must exist before the task starts, because
		// LoadEtiquetasImprimir.onPreExecute clears mRecs and notifies mAdapter.
		mRecs = new ArrayList<ProdItem>();
		mAdapter=new EtiquetasImprimirAdapter();
		lvwEtiquetasImprimir.setAdapter(mAdapter);
		
		// Online mode imports first; ImportaEtiquetasTempTransf starts LoadEtiquetasImprimir only
		// after a successful download.
		if ( !mOnLine ) {
			new LoadEtiquetasImprimir().execute();	
		}else {
			new ImportaEtiquetasTempTransf().execute();
		}
	}
	
	
	/**
	 * Each field keeps its default ("" or false) when its key is absent or there are no extras.
	 */
	private void setLocalVars() {
		Intent it = this.getIntent(); 
        // get the Intent activation and fetch Bundle
	    Bundle b = it.getExtras();
	    // sub-fetch Bundel value    
	    if (b != null) {
	    	if ( it.hasExtra("online") ) {
	    		mOnLine = b.getBoolean("online");
	        }
	        if ( it.hasExtra("produto") ) {
	        	mProduto = b.getString("produto");
	        }
	        if ( it.hasExtra("armazem") ) {
	        	mArmazem = b.getString("armazem");
	        }
	        if ( it.hasExtra("localizacao") ) {
	        	mLocalizacao = b.getString("localizacao");
	        }
	        if ( it.hasExtra("grupo") ) {
	        	mGrupo = b.getString("grupo");
	        }
	        if ( it.hasExtra("familia") ) {
	        	mFamilia = b.getString("familia");
	        }
	        if ( it.hasExtra("subfamilia") ) {
	        	mSubFamilia = b.getString("subfamilia");
	        }
	        if ( it.hasExtra("containventario") ) {
	        	mContaInventario = b.getBoolean("containventario");
	        }
	        
		}	
	}


	
	
	//
	//
	// AMBIENTE GRÁFICO 
	// ----------------------------------------------------------------------------------------------------------------------------------
	//
	//
	
	
	
	
	
	private class EtiquetasImprimirAdapter extends BaseAdapter {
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
	        // Uses the position as the id, since the rows have no stable key of their own.
	        return position;
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	// Recycled rows are reused; every call rebinds the listeners and the values, so stale
	    	// data from an earlier position is overwritten.
	    	View vi=convertView;
	        if (convertView == null) {
	            LayoutInflater inflater=(LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if ( mBigDisplay ) {
	            	vi=inflater.inflate(R.layout.frmimpetiquetasresult_row_tab, null);
	            }else {
	            	vi=inflater.inflate(R.layout.frmimpetiquetasresult_row, null);
	            }
	        }
	        
	        ProdItem oprodit = (ProdItem) getItem(position);
	        
	        TextView tvCodPro = (TextView) vi.findViewById(R.id.tvRowCodPro);
	        TextView tvDescPro = (TextView) vi.findViewById(R.id.tvRowDescPro);
	        final Inteiro eintNumero = (Inteiro) vi.findViewById(R.id.eintRowNumeroEtiq);
	        ImageButton butMais = (ImageButton) vi.findViewById(R.id.butRowMais);
	        ImageButton butMenos = (ImageButton) vi.findViewById(R.id.butRowMenos);
	        
	        LinearLayout loRef = (LinearLayout) vi.findViewById(R.id.loRowRef);
	        TextView tvRefLinha1 = (TextView) vi.findViewById(R.id.tvRowRefLinha1);
	        TextView tvRefLinha2 = (TextView) vi.findViewById(R.id.tvRowRefLinha2);
	        
	        // The position is stored as a string tag, and the listeners read the tag back to find
	        // their row. This keeps a recycled view pointed at the row it is currently showing.
	        eintNumero.setTag(String.valueOf(position));
			eintNumero._setEditOnAlert(true);
			// Typed counts cannot go below 0, matching the row minus button, which refuses
			// negative values.
			eintNumero.setMinimo(0);
			eintNumero.SetInputTypeToNull();
			
	        eintNumero.setOnInteiroAlertWithTagListener(new Inteiro.onInteiroAlertWithTagListener() {	
				
				@Override
				public void onInteiroAlertWithTag(int oValor, Object oTag) {
					final int iNumEtiq = Integer.valueOf(oTag.toString());
					// Writes the entered value into the tagged row and redraws, so the list stays
					// the single source for the counts.
					mRecs.get(iNumEtiq).NumEtiq = oValor;
					notifyDataSetChanged();
				}
			});
	        
	        butMais.setTag(String.valueOf(position));
	        butMais.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View vi) {
	            	final int iNumEtiq = Integer.valueOf(vi.getTag().toString());
	            	// AUMENTA O NUMERO DE ETIQUETAS
	            	mRecs.get(iNumEtiq).NumEtiq = mRecs.get(iNumEtiq).NumEtiq + 1;
	            	notifyDataSetChanged();
	            }
	        });
	        
	        butMenos.setTag(String.valueOf(position));
	        butMenos.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View vi) {
	            	final int iNumEtiq = Integer.valueOf(vi.getTag().toString());
	            	// DIMINUI O NUMERO DE ETIQUETAS
	            	int iNovoNumero = mRecs.get(iNumEtiq).NumEtiq - 1;
	            	if ( iNovoNumero >= 0 ) {
	            		mRecs.get(iNumEtiq).NumEtiq = iNovoNumero;
	            		notifyDataSetChanged();	
	            	}
	            }
	        });
	        
	        
	        // ATRIBUI DADOS AOS CONTROLOS
	        tvCodPro.setText(oprodit.CodProduto);
	        tvDescPro.setText(oprodit.DescProduto);
	        
	        // Hidden by default so a recycled row does not show a reference from another product.
	        // If both lot and reference control are on, the reference block below overwrites both
	        // text lines.
	        loRef.setVisibility(View.GONE);
	        if ( oprodit.CtrlLote == 1 ) {
	        	loRef.setVisibility(View.VISIBLE);
	        	tvRefLinha1.setText(oprodit.Lote);
	        	tvRefLinha2.setText("Fab.: " + Funcoes.gData(oprodit.DataFabrico) + " Val.: " + Funcoes.gData(oprodit.DataValidade));
	        }
	        
	        if ( oprodit.CtrlReferencia.equals("1") ) {
	        	loRef.setVisibility(View.VISIBLE);
	        	tvRefLinha1.setText("Arm.: " + oprodit.Armazem + " Loc.: " + oprodit.Localizacao);
	        	// Joins the non-empty parts with "/", skipping blanks. Example: Estacao "V", Sexo
	        	// "", Referencia "R1", all others empty gives "V/R1".
	        	StringBuilder sb = new StringBuilder();
	        	if (oprodit.Estacao.length() > 0) {
	        		sb.append(oprodit.Estacao);	
	        	}
	        	if (oprodit.Sexo.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Sexo);	
	        	}
	        	if (oprodit.Referencia.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Referencia);	
	        	}
	        	if (oprodit.Modelo.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Modelo);	
	        	}
	        	if (oprodit.Cor.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Cor);	
	        	}
	        	if (oprodit.Tamanho.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Tamanho);	
	        	}
	        	if (oprodit.Comprimento.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Comprimento);	
	        	}
	        	if (oprodit.Fornece.length() > 0) {
	        		if ( sb.length() > 0 ) {
	            		sb.append("/");
	            	}
	        		sb.append(oprodit.Fornece);	
	        	}
	        	
	        	tvRefLinha2.setText(sb.toString());
	        }
	        
	        // Set last, after the listener is attached, so the displayed count matches the row.
	        eintNumero.setValor(oprodit.NumEtiq);
	        return vi;
	    }
	}
	
	/**
	 * One product row. Lot control is tested as int 1, while reference control is a string
	 * compared with "1". NumEtiq is the number of labels to print for the row.
	 */
	private class ProdItem {
    	String CodProduto = "";
    	String CodigoBarras = "";
    	String DescProduto = "";
    	String Localizacao = "";
    	String Armazem = "";
    	
    	String CtrlReferencia = "";
    	int CtrlLote = 0;
    	
    	String Lote = "";
    	String DataFabrico = "";
    	String DataValidade = "";
    	
    	String Estacao = "";
		String Sexo = "";
		String Referencia = "";
		String Modelo = "";
		String Cor = "";
		String Tamanho = "";
		String Comprimento = "";
		String Fornece = "";
    	
		
		
    	int NumEtiq = 0;
    }
	
	
	private class LoadEtiquetasImprimir extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pgDial;
		/**
		 * Number of label configurations in the etiq table; when it is 0 the product query is
		 * skipped and the screen closes with its own message.
		 */
		private int mContaEtiq = 0;
		/**
		 * Filled on the background thread and only added to mRecs in onPostExecute.
		 */
		private ArrayList<ProdItem> mLoaded = new ArrayList<ProdItem>();
		/**
		 * Stays null unless the query throws; onPostExecute uses it to choose its message.
		 */
		private String mErro = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			pgDial = new ProgressDialog(mctx);
			pgDial.setTitle("Aguarde por favor!");
			pgDial.setMessage("Carregando Produtos");
			pgDial.setCancelable(false);
			pgDial.setIndeterminate(true);
			pgDial.show();
			// Clears the old rows before loading, so a reload after an import does not duplicate
			// them.
			mRecs.clear();
			mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
        
        	DB_Empresa DBEmp = null;
        	DB_Transf DBTrans = null;
        	
			if ( !mOnLine ) {
				DBEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				DBEmp.open();	
			}else {
				DBTrans = new DB_Transf(mctx, MainMod.DB_EtiquetasTransfName);
				DBTrans.open();
			}
			
			try {
				StringBuilder sBuilder = new StringBuilder();
	        	ArrayList<String> alParams = new ArrayList<String>();
	        	// distinct, because the joins with the inventory and lot tables can repeat a
	        	// product.
	        	sBuilder.append("Select distinct EtiqProdutos.Codigo, EtiqProdutos.Descricao, EtiqProdutos.Referencia as CtrlReferencia, EtiqProdutos.Lote as CtrlLote ");
	        	
	        	Cursor mCursor = null;
				/**
				 * CONTAR MODELOS DE ETIQUETAS
				 */
				if ( !mOnLine ) {
					// Only the last row is kept in the loop; a count query returns one row.
					mCursor = DBEmp.Database().rawQuery("Select count(numregisto) as Contagem from etiq", null);
	        		while (mCursor.moveToNext()) {
	        			mContaEtiq = mCursor.getInt( mCursor.getColumnIndex("Contagem") );
	        		}
	        		mCursor.close();	
				}else {
					mCursor = DBTrans.Database().rawQuery("Select count(numregisto) as Contagem from etiq", null);
	        		while (mCursor.moveToNext()) {
	        			mContaEtiq = mCursor.getInt( mCursor.getColumnIndex("Contagem") );
	        		}
	        		mCursor.close();
				}
				
				if ( mContaEtiq > 0 ) {
					
					// Both branches select the same column names, blank when inventory is off.
					// This lets the cursor reads below find every column either way.
					if ( mContaInventario ) {
						sBuilder.append(", IfNull(ProdutosInventario.CodigoBarras,'') as CodigoBarras ");
						sBuilder.append(", IfNull(ProdutosInventario.Armazem,'') as Armazem ");
						sBuilder.append(", IfNull(ProdutosInventario.Localizacao,'') as Localizacao ");
						sBuilder.append(", IfNull(ProdutosInventario.Estacao,'') as Estacao, IfNull(ProdutosInventario.Sexo,'') as Sexo, IfNull(ProdutosInventario.Referencia,'') as Referencia, IfNull(ProdutosInventario.Modelo,'') as Modelo, IfNull(ProdutosInventario.Cor,'') as Cor, IfNull(ProdutosInventario.Tamanho,'') as Tamanho, IfNull(ProdutosInventario.Comprimento,'') as Comprimento, IfNull(ProdutosInventario.Fornecedor,'') as Fornece");
						sBuilder.append(", IfNull(ProdutosInventario.Lote, '') as Lote, IfNull(TabLotes.DataFabrico, '') as DataFabrico, IfNull(TabLotes.DataValidade, '') as DataValidade ");
						sBuilder.append(", IfNull(ProdutosInventario.Existencia,0) as Existencia ");
					}else{
						sBuilder.append(", '' as CodigoBarras ");
						sBuilder.append(", '' as Armazem ");
						sBuilder.append(", '' as Localizacao ");
						sBuilder.append(", '' as Estacao, '' as Sexo, '' as Referencia, '' as Modelo, '' as Cor, '' as Tamanho, '' as Comprimento, '' as Fornece");
						sBuilder.append(", '' as Lote, '' as DataFabrico, '' as DataValidade ");
						sBuilder.append(", 0 as Existencia ");
					}
					
					sBuilder.append("from EtiqProdutos ");
					sBuilder.append("Left Outer Join ProdutosInventario on ProdutosInventario.Codigo = EtiqProdutos.Codigo ");
					sBuilder.append("Left Outer Join TabLotes on TabLotes.Produto = ProdutosInventario.Codigo and TabLotes.Codigo = ProdutosInventario.Lote ");
					sBuilder.append("Where EtiqProdutos.NumRegisto > 0 ");
					
					// Each ? is added together with its value in the same order, so the parameter
					// array lines up with the placeholders.
					if ( mArmazem.trim().length() != 0 ) {
						sBuilder.append(" and ProdutosInventario.Armazem=? ");
						alParams.add(mArmazem);
					}
					if ( mLocalizacao.trim().length() != 0 ) {
						sBuilder.append(" and ProdutosInventario.Localizacao=? ");
						alParams.add(mLocalizacao);
					}
					
					// A product code takes priority: the group, family and subfamily filters are
					// ignored when it is set. With EMP_ZerarProduto 1 the code is passed through
					// Funcoes.Zerar with length 15, and the field itself is updated.
					if ( mProduto.trim().length() != 0 ) {
						if ( MainMod.EMP_ZerarProduto == 1 ) {
							mProduto = Funcoes.Zerar(mProduto, 15);
						}
						
						sBuilder.append(" and EtiqProdutos.Codigo=?");
						alParams.add(mProduto);
					
					}else {
						if ( mGrupo.trim().length() != 0 ) {
							sBuilder.append(" and EtiqProdutos.Grupo=? ");
							alParams.add(mGrupo);
						}
						if ( mFamilia.trim().length() != 0 ) {
							sBuilder.append(" and EtiqProdutos.Familia=? ");
							alParams.add(mFamilia);
						}
						if ( mSubFamilia.trim().length() != 0 ) {
							sBuilder.append(" and EtiqProdutos.SubFamilia=? ");
							alParams.add(mSubFamilia);
						}
					}
					
					// Keeps only products with stock above zero, which pairs with using Existencia
					// as the default label count below.
					if ( mContaInventario ) {
						sBuilder.append(" and IfNull(ProdutosInventario.Existencia,0) > 0 ");
					}
					
					sBuilder.append(" Order By EtiqProdutos.Codigo ");
					
					if ( !mOnLine ) {
						mCursor = DBEmp.Database().rawQuery(sBuilder.toString(), alParams.toArray( new String[alParams.size()] ));
					}else {
						mCursor = DBTrans.Database().rawQuery(sBuilder.toString(), alParams.toArray( new String[alParams.size()] ));
					}
					
					
					while (mCursor.moveToNext()) {
		
						ProdItem oprodit = new ProdItem();
						oprodit.CodProduto = mCursor.getString( mCursor.getColumnIndex("Codigo") );
						oprodit.CodigoBarras = mCursor.getString( mCursor.getColumnIndex("CodigoBarras") );
						oprodit.DescProduto = mCursor.getString( mCursor.getColumnIndex("Descricao") );
						oprodit.Localizacao = mCursor.getString( mCursor.getColumnIndex("Localizacao") );
						oprodit.Armazem = mCursor.getString( mCursor.getColumnIndex("Armazem") );
						
						oprodit.CtrlReferencia = mCursor.getString(mCursor.getColumnIndex("CtrlReferencia"));
						oprodit.CtrlLote = mCursor.getInt(mCursor.getColumnIndex("CtrlLote"));
						
						// Reference and lot columns are only copied when the product has that
						// control on; otherwise the fields keep their empty defaults.
						if ( oprodit.CtrlReferencia.equals("1") ) {
		    	        	oprodit.Estacao = mCursor.getString(mCursor.getColumnIndex("Estacao"));
		    	        	oprodit.Sexo = mCursor.getString(mCursor.getColumnIndex("Sexo"));
		    	        	oprodit.Referencia = mCursor.getString(mCursor.getColumnIndex("Referencia"));
		    	        	oprodit.Modelo = mCursor.getString(mCursor.getColumnIndex("Modelo"));
		    	        	oprodit.Cor = mCursor.getString(mCursor.getColumnIndex("Cor"));
		    	        	oprodit.Tamanho = mCursor.getString(mCursor.getColumnIndex("Tamanho"));
		    	        	oprodit.Comprimento = mCursor.getString(mCursor.getColumnIndex("Comprimento"));
		    	        	oprodit.Fornece = mCursor.getString(mCursor.getColumnIndex("Fornece"));
		    	        }
						
						if ( oprodit.CtrlLote == 1 ) {
							oprodit.Lote = mCursor.getString(mCursor.getColumnIndex("Lote"));
							oprodit.DataFabrico = mCursor.getString(mCursor.getColumnIndex("DataFabrico"));
							oprodit.DataValidade = mCursor.getString(mCursor.getColumnIndex("DataValidade"));
		    	        }
	    	        	
	    	        	// In inventory mode each row starts with one label per unit in stock, for
	    	        	// example stock 12 gives NumEtiq 12.
	    	        	if ( mContaInventario ) {
	    	        		oprodit.NumEtiq = mCursor.getInt(mCursor.getColumnIndex("Existencia"));	
	    	        	}else {
	    	        		oprodit.NumEtiq = 0;
						}

		    	        
						mLoaded.add(oprodit);
					}
					mCursor.close();
				}
			}catch (Exception err) {
				// String.valueOf keeps a null message from leaving mErro null, so an exception is
				// still reported as an error.
				mErro = String.valueOf(err.getMessage());
				Log.println(Log.ERROR, "erro_loca", mErro);
			}finally{
				// Closes only the database opened for the current mode, and only if it is still
				// open.
				if ( DBEmp != null ) {
					if ( DBEmp.Database().isOpen() )  {
						DBEmp.close();
					}
				}
				if ( DBTrans != null ) {
					if ( DBTrans.Database().isOpen() )  {
						DBTrans.close();
					}
				}
			}
			return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	pgDial.dismiss();
        	
        	mRecs.addAll(mLoaded);
        	// An empty result closes the screen. The message shown, in order of priority, is the
        	// load error, then no label configurations, then no products matching the filters.
        	if ( mRecs.size() == 0 )
        	{
        		// NÃO EXISTEM DADOS PARA APRESENTAR
        		if ( mErro != null ) {
        			Toast.makeText(mctx, "Ocorreu um erro ao carregar os produtos: " + mErro, Toast.LENGTH_LONG).show();
        		}else if ( this.mContaEtiq == 0 ) {
        			Toast.makeText(mctx, "Não existem configurações de etiquetas disponíveis!", Toast.LENGTH_SHORT).show();
        		}else {
        			Toast.makeText(mctx, "Não existem registos na sua condição de pesquisa.", Toast.LENGTH_SHORT).show();
        		}
        		
        		frmImpEtiquetasResult.this.finish();
        		
        	}else {
        		// NOTIFICAR ADAPTADOR
        		mAdapter.notifyDataSetChanged();
        	}
        }
	}
	
	
	/**
	 * Replaces the queued print rows with the current counts, then starts printing. The Boolean
	 * result says whether any row had a count above zero.
	 */
	private class InsertRecordsImprimir extends AsyncTask<Void,  Void, Boolean>
	{
		ProgressDialog pgdial;
		private int mPrinterModel = 0;
		/**
		 * Set when at least one count was cut to 100, so the user can be told after the insert.
		 */
		private boolean mUltrapassou = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
    		pgdial = new ProgressDialog(frmImpEtiquetasResult.this.mctx);
    		pgdial.setIndeterminate(true);
    		pgdial.setCancelable(false);
    		pgdial.setTitle("Aguarde por Favor");
    		pgdial.setMessage("Inserindo registos...");
    		pgdial.show();
    	}
		
        @Override
        protected Boolean doInBackground(Void... arg0) {
        	DB_Empresa oDBEmp = null;
        	DB_Transf DBTrans = null;
        	mPrinterModel = Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
        	
        	boolean mEliminouRegisto = false;
        	
        	if ( !mOnLine ) {
        		oDBEmp = new DB_Empresa(frmImpEtiquetasResult.this.mctx, MainMod.DB_EmpresaName);
				oDBEmp.open();
				// APAGAR TODOS OS REGISTOS PARA INICIAR UMA NOVA IMPRESSÃO
				mPrint.DeleteChavesEtiquetas(oDBEmp);
			}else {
				DBTrans = new DB_Transf(frmImpEtiquetasResult.this.mctx, MainMod.DB_EtiquetasTransfName);
				DBTrans.open();
				// APAGAR TODOS OS REGISTOS PARA INICIAR UMA NOVA IMPRESSÃO
				mPrint.DeleteChavesEtiquetas(DBTrans);
			}
        	
        	try {
        		ProdItem mProdItem;
            	int i=0 ; while (i < frmImpEtiquetasResult.this.mRecs.size()) { 
            		mProdItem = frmImpEtiquetasResult.this.mRecs.get(i);
            		// Rows with a count of 0 are skipped. Any row above 0 marks the run as having
            		// something to print.
            		if ( mProdItem.NumEtiq > 0 ) {
            			mEliminouRegisto = true;
            			
            			int iNumEtiq = mProdItem.NumEtiq;
            			// Model 2 caps each row at 100, for example a count of 150 is queued as
            			// 100 and triggers the warning toast. Other models queue the full count.
            			if ((iNumEtiq > 100) && (mPrinterModel == 2)) {
            				mUltrapassou = true;
            				iNumEtiq = 100;
            			}
            			
            			if ( iNumEtiq > 0 ) {
            				if ( !mOnLine )
                    		{
                				mPrint.AppendRecImprimir(oDBEmp, mProdItem.CodProduto, mProdItem.CodigoBarras, mProdItem.Armazem, mProdItem.Localizacao, mProdItem.Estacao, mProdItem.Sexo, mProdItem.Referencia, mProdItem.Modelo, mProdItem.Cor, mProdItem.Tamanho, mProdItem.Comprimento, mProdItem.Fornece, mProdItem.Lote, iNumEtiq);
                    		}else {
                    			mPrint.AppendRecImprimir(DBTrans, mProdItem.CodProduto, mProdItem.CodigoBarras, mProdItem.Armazem, mProdItem.Localizacao, mProdItem.Estacao, mProdItem.Sexo, mProdItem.Referencia, mProdItem.Modelo, mProdItem.Cor, mProdItem.Tamanho, mProdItem.Comprimento, mProdItem.Fornece, mProdItem.Lote, iNumEtiq);
                    		}
            			}
            		}
            		i++;	
      	      }
        	}catch (Exception err) {
        		// An exception stops the loop. The result still reflects the rows flagged before
        		// it, so printing can start with a partial queue.
        		err.printStackTrace();
        	}finally{
        		if ( oDBEmp != null ) {
    	        	if ( oDBEmp.Database().isOpen() )  {
    	        		oDBEmp.close();
    	        	}	
    	        }
    	        if ( DBTrans != null ) {
    	        	if ( DBTrans.Database().isOpen() )  {
    	        		DBTrans.close();
    	        	}	
    	        }
        	}
        	return mEliminouRegisto;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
    		pgdial.dismiss();
    		// Printing only starts when at least one row had a positive count; the cap warning is
    		// shown first.
    		if ( result ) {
    			if ( mUltrapassou ) {
    				Toast.makeText(frmImpEtiquetasResult.this.mctx, "Não serão impressas mais do que 100 etiquetas!", Toast.LENGTH_LONG).show();
    			}
    			mPrint.InitPrintEtiq();
    		}else {
    			Toast.makeText(frmImpEtiquetasResult.this.mctx, "Não foram indicados registos para imprimir!", Toast.LENGTH_SHORT).show();
    		}
        }
	}
	
	
	
	//  
	// BUSCA A INFORMAÇÃO DO SERVIDOR PARA DENTRO DE UM FICHEIRO EXISTENTE NA BASE DE DADOS DE TRANSFERENCIAS
	//
	private class ImportaEtiquetasTempTransf extends AsyncTask<Void,  Void, Boolean>
	{
		/**
		 * Public, but doInBackground and the callbacks use the activity's mctx instead.
		 */
		public Context Ctx;
		private ProgressDialog pgdial;
		/**
		 * Reset at the start of each run. It holds a server reply starting with "exp_", an
		 * exception message, or a connection hint, and is shown in the alert on failure.
		 */
		private String lastErrorMsg = "";
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
    		pgdial = ProgressDialog.show(frmImpEtiquetasResult.this.mctx, "Aguarde por Favor!", "Importando Dados Adicionais...", true);		
        }

        @Override
        protected void onPostExecute(Boolean result) {	
            super.onPostExecute(result);
			pgdial.dismiss();
			
			// A failed import plays the fail sound and shows an alert, and the list is not loaded.
			// A successful import loads the list from the transfer database just written.
			if (!result) {
				VibraSounds.Play_Fail(frmImpEtiquetasResult.this.mctx);
				new Alert(frmImpEtiquetasResult.this.mctx).ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
			}else {
				new LoadEtiquetasImprimir().execute();	
			}
        }
        

    	@Override
    	protected Boolean doInBackground(Void... arg0) {
    		boolean mOk = false;
    		lastErrorMsg = "";

			String METHOD_NAME = "SQLToSQLite_AUtil_Etiquetas_OL";
    		String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
	 		String URL = MainMod.WS_AUtilService_ServerAddress;
	 		long data_chunk = 0;
	 		
	 		int iTotalFileSize = 0;
			
			// The properties are sent in this order: server access settings from MainMod, then the
			// activity's filters, then the licence connection settings.
			SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
			
			PropertyInfo pi=new PropertyInfo(); 
			pi.setName("i_pp"); 
			pi.setValue("<SERVICE_KEY>");
			request.addProperty(pi); 
			
			pi=new PropertyInfo(); 
			pi.setName("i_ser"); 
			pi.setValue(MainMod.WS_AUtilService_SQLServer);
	        request.addProperty(pi);
	        
	        pi=new PropertyInfo(); 
			pi.setName("i_db"); 
			pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
	        request.addProperty(pi);
	        
	        pi=new PropertyInfo(); 
			pi.setName("i_l"); 
			pi.setValue(MainMod.WS_AUtilService_SQLLogin);
	        request.addProperty(pi);
	        
	        pi=new PropertyInfo(); 
			pi.setName("i_p"); 
			pi.setValue(MainMod.WS_AUtilService_SQLPassword);
	        request.addProperty(pi);
			
	        pi=new PropertyInfo(); 
			pi.setName("armazem"); 
			pi.setValue(frmImpEtiquetasResult.this.mArmazem);
			request.addProperty(pi); 
			
			pi=new PropertyInfo(); 
			pi.setName("localizacao"); 
			pi.setValue(frmImpEtiquetasResult.this.mLocalizacao);
			request.addProperty(pi); 
	        
			pi=new PropertyInfo(); 
			pi.setName("grupo"); 
			pi.setValue(frmImpEtiquetasResult.this.mGrupo);
			request.addProperty(pi); 
			
			pi=new PropertyInfo(); 
			pi.setName("familia"); 
			pi.setValue(frmImpEtiquetasResult.this.mFamilia);
			request.addProperty(pi); 
			
			pi=new PropertyInfo(); 
			pi.setName("subfamilia"); 
			pi.setValue(frmImpEtiquetasResult.this.mSubFamilia);
			request.addProperty(pi); 
			
			pi=new PropertyInfo(); 
			pi.setName("produto"); 
			// Same product-code change as in the local query, written back to mProduto so the
			// filter sent matches the one used later.
			if ( MainMod.EMP_ZerarProduto == 1 && frmImpEtiquetasResult.this.mProduto.trim().length() > 0 ) {
				mProduto = Funcoes.Zerar(frmImpEtiquetasResult.this.mProduto, 15);
			}
			pi.setValue(frmImpEtiquetasResult.this.mProduto);
			request.addProperty(pi); 
			
	        pi=new PropertyInfo(); 
			pi.setName("clientearred"); 
			pi.setValue("div");
			request.addProperty(pi);
			
			pi=new PropertyInfo(); 
			pi.setName("sl");
			pi.setValue(MainMod.WS_AUtilService_SQLServerLIC);
	        request.addProperty(pi);
			
			pi=new PropertyInfo(); 
			pi.setName("ul");
			pi.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
	        request.addProperty(pi);
			
			pi=new PropertyInfo(); 
			pi.setName("pl");
			pi.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
	        request.addProperty(pi);
			// ---------------------------------------------  
	        
			System.setProperty("http.keepAlive", "false");
			// SOAP 1.1 envelope with dotNet set, which ksoap2 uses to serialise for a .NET-style
			// service.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transport = null;
			
			try {
				// The timeout is the largest int value, so a slow server-side export is waited for
				// instead of timing out.
				transport = new HttpTransportSE(URL, Integer.MAX_VALUE);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			String Response = "";
			try {
				transport.call(SOAP_ACTION, envelope);
				Response = envelope.getResponse().toString();
				// A reply starting with "exp_" (in any case) is a server error; it is shown to the
				// user as is and nothing is downloaded.
				if ( Response.toLowerCase().startsWith("exp_") ) {
					lastErrorMsg = Response;
					return mOk;
				}
				
				// The reply has the form "name|size": for "tmp1|2500" the server file is "tmp1"
				// and the size is 2500 bytes. A reply without "|" makes substring throw, which the
				// outer catch reports.
				String mFileNameServer = Response.substring(0, Response.indexOf("|"));
				iTotalFileSize = Funcoes.ParseInt( Response.substring(Response.indexOf("|") + 1) );
				
				try {
					// Overwrites the local transfer database file with the downloaded bytes, which
					// LoadEtiquetasImprimir then opens in online mode.
					File mFile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EtiquetasTransfName);
					FileOutputStream mFStream = new FileOutputStream(mFile);
					try {
					
			    	int mFileSize = iTotalFileSize;
			    	
			    	data_chunk = MainMod.FileGet_ChunkSize; //Tamanho de cada bocadito do ficheiro a ser transferido
					
					long sended = 0;
					// Bytes still to download; it becomes the size of the final chunk.
					long discted = mFileSize;
					int tries = 0;
					
					// With size 2500 and chunk 1000, the offsets requested are 0, 1000 and 2000.
					// At the last one 2000+1000 exceeds 2500, so the chunk becomes the remaining
					// 500 and the loop ends at 2500.
					while ( sended < mFileSize ) {
						if( (sended+data_chunk) > mFileSize ){
							data_chunk = discted;
						}
						String file_b64 = WS_FuncoesComuns.GetFileChuk(mFileNameServer, sended, data_chunk);
						// A failed chunk is requested again at the same offset. tries is never
						// reset, so the fourth failure during the whole download stops it.
						if ( file_b64.trim().startsWith("exp_") ) {
							tries++;
							if ( tries > 3 ) {
								lastErrorMsg = file_b64;	
								break;
							}
						}else {
							sended += data_chunk;
							discted -= data_chunk;
							// Advances only after a successful chunk, and each chunk is
							// Base64-decoded before being appended.
							mFStream.write( Base64.decode(file_b64) );	
						}
					}
					
					mFStream.close();
					
					// APAGAR FICHEIRO DE ONLINE TRANSF.
					WS_FuncoesComuns.KillFile(mFileNameServer);
					// Success only when the loop ended without reaching the retry limit.
					mOk = tries <= 3;
					} finally {
						mFStream.close();
					}
					
				} catch (Exception err) {
					// File and decoding errors leave mOk false, and their message is shown in the
					// alert.
					lastErrorMsg = err.getMessage();
				}
				
				
			} catch (ConnectException ce) {
				// A refused connection gets a fixed hint to check the server settings and the
				// import service; other failures report their own message.
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
	    	return mOk;
    	}
	}
	
	
}
