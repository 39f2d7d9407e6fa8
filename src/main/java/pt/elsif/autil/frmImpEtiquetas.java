/*
 * Runs the label-printing filter screen: the user picks a product code and filters (warehouse,
 * location, group, family, sub-family, inventory flag), then opens frmImpEtiquetasResult with
 * them. The "online" intent extra chooses between the local company database and a SOAP web
 * service that returns a whole SQLite file as Base64. At startup, LoadEsels builds a delimited
 * list for each Esel selector in the background. Product lookups run through verProduto (local) or
 * GetData_Produto (online). Both pickers feed their result back through onActivityResult, which
 * fills the code field and clicks the lookup button.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmImpEtiquetas extends Activity {
	
	private EditText txtProduto;
	private ImageButton butVerProduto;
	private ImageButton butPesqProduto;
	private TextView  tvDescProd;  
	/**
	 * Activity context kept for the listeners and the inner AsyncTasks, which build dialogs,
	 * databases and intents from it.
	 */
	private Context mctx;
	/**
	 * These five Esel views are filled in LoadEsels.onPostExecute, and their GetChave values are
	 * passed to the results screen.
	 */
	private Esel eselArmazem;
	private Esel eselLocalizacao;
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	private CheckBox chkInventario;
	private Button butPesquisar; 
	/**
	 * Set only from the "online" extra. It selects local queries or web-service calls in every
	 * lookup and in the filter loading.
	 */
	private boolean mOnLine = false;
	/**
	 * Chooses between the tablet layout and the normal layout in onCreate.
	 */
	private boolean mBigDisplay = false;
	
	/**
	 * Builds the only intent shape onCreate expects: a bundle whose "online" boolean becomes
	 * mOnLine.
	 */
	public static Intent GetBaseIntent(Context ctx, boolean onLine){
		final Intent mIntent = new Intent(ctx, frmImpEtiquetas.class);
		 Bundle bundle = new Bundle();
    	 bundle.putBoolean("online", onLine);
    	 mIntent.putExtras(bundle);
		 return mIntent;
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		mBigDisplay = Funcoes.IsBigDisplay(this);
		 setTitle("Impressão de Etiquetas");
		 if(mBigDisplay){
			setContentView(R.layout.frmimpetiquetas_tab);
		} else {
			setContentView(R.layout.frmimpetiquetas);
		}
		 
		 Bundle bundle = getIntent().getExtras();
	    	// When the key is absent, mOnLine keeps its default of false and the screen works
	    	// against the local database.
	    	if(bundle.containsKey("online")){
	    		mOnLine = bundle.getBoolean("online");
	    	}
	    	
	    	txtProduto = (EditText)findViewById(R.id.txtProduto);
	    	// Pressing the keyboard action key runs the same lookup as the view button. Returning
	    	// false lets the editor still apply its default action.
	    	txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					butVerProduto.performClick();								
					return false;
				}
			});  
			// Clears the product description as soon as the field holds only blanks. Returning
			// false keeps the key event flowing to the EditText.
			txtProduto.setOnKeyListener(new View.OnKeyListener(){
		
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(txtProduto.getText().toString().trim().length()==0){
						tvDescProd.setText("");
					}
					
					return false;
				}
			});
			// Clears the description on losing focus as well, for edits that did not come from key
			// events.
			txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(txtProduto.getText().toString().trim().length()==0){
							tvDescProd.setText("");
						}
					}					
				}
				
			} );
			
			// The single entry point for a product lookup: the keyboard action and both picker
			// results call performClick on it.
			butVerProduto =(ImageButton)findViewById(R.id.butVerProduto);
		    butVerProduto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!mOnLine){
						verProduto();
					} else {
						verProduto_OL();
					}
					
				}
			});
		    butPesqProduto =(ImageButton)findViewById(R.id.butPesqProd);
		    
		    tvDescProd = (TextView)findViewById(R.id.tvDescProd);
		    tvDescProd.setText("");
		     
		    eselArmazem = (Esel)findViewById(R.id.eselArmazem);
			eselLocalizacao= (Esel)findViewById(R.id.eselLocalizacao);
			eselGrupo= (Esel)findViewById(R.id.eselGrupo);
			eselFamilia= (Esel)findViewById(R.id.eselFamilia);
			eselSubFamilia= (Esel)findViewById(R.id.eselSubFamilia);
			chkInventario = (CheckBox)findViewById(R.id.chkInventario);
			butPesquisar =(Button)findViewById(R.id.butPesquisar);
	          
			// Opens the local product search or the online generic search on the "Produtos" table.
			// The chosen record comes back in onActivityResult.
			butPesqProduto.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View v) {
					
					if(!mOnLine){
						Intent mIntent = frmProdBasePesquisa.GetBaseIntent(mctx, "", false); 
						startActivityForResult(mIntent, MainMod.FRMPRODBASEPESQUISA);
					}else{
						final Intent mIntent = frmPesquisa_OL.GetBaseIntent(mctx, "Produtos");
						startActivityForResult(mIntent, MainMod.FRMPESQUISA_OL);
					}
					
				}
			
			});
			
			// With a typed code, the code is padded and converted first, and the results screen is
			// launched only from the conversion callback. With an empty code, the screen is
			// launched at once with an empty product filter.
			butPesquisar.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View v) { 
					
					if(txtProduto.getText().toString().trim().length()!= 0){
						
						// When EMP_ZerarProduto is 1, the code goes through Funcoes.Zerar with
						// width 15 before conversion, the same as in the lookup methods.
						if(MainMod.EMP_ZerarProduto == 1){
			    	    	txtProduto.setText(Funcoes.Zerar(txtProduto.getText().toString(), 15));
			    	    }
						// The conversion finishes asynchronously through onTerminou. Code placed
						// after Converte would run before the converted code is available, so the
						// launch lives inside the callback.
						ConverteCodigoProduto convCod = new ConverteCodigoProduto(mctx,  txtProduto.getText().toString(),true);
						convCod.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
							
							@Override
							public void onTerminou(String codigo, boolean codigoUsado,double peso ) { 
								txtProduto.setText( codigo);
								// The group key is lower-cased before it is passed on. The other
								// keys are passed as GetChave returns them.
								final Intent Intent = frmImpEtiquetasResult.getBaseIntent(mctx, mOnLine, txtProduto.getText().toString(), eselArmazem.GetChave(), eselLocalizacao.GetChave(), eselGrupo.GetChave().toLowerCase().toString(), eselFamilia.GetChave().toString(), eselSubFamilia.GetChave().toString(), chkInventario.isChecked());
								startActivityForResult(Intent, MainMod.FRMIMPETIQUETASRESULT);
							}
						});
						convCod.Converte();
					}else{
					
						final Intent Intent = frmImpEtiquetasResult.getBaseIntent(mctx, mOnLine, txtProduto.getText().toString(), eselArmazem.GetChave(), eselLocalizacao.GetChave(), eselGrupo.GetChave().toLowerCase().toString(), eselFamilia.GetChave().toString(), eselSubFamilia.GetChave().toString(), chkInventario.isChecked());
						startActivityForResult(Intent, MainMod.FRMIMPETIQUETASRESULT);
					}
				}
			});
			
			// Fills the five selectors. It must run after every findViewById above has been done.
			LoadEsels objLoadEsels = new LoadEsels();
	    	objLoadEsels.execute();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == MainMod.FRMPRODBASEPESQUISA ){
			
					if ( data != null) {
						Bundle bundle = data.getExtras();
						if(bundle!=null){
							Produto produto=(Produto)bundle.getSerializable("ProdutoSel");
							txtProduto.setText(produto.Codigo);
							// Reuses the button's routing, so the chosen code is padded, converted
							// and described exactly as a typed one would be.
							butVerProduto.performClick(); 
						}
					}
				
			}
			else if (requestCode == MainMod.FRMPESQUISA_OL){
				if (resultCode == Activity.RESULT_OK) {
					if ( data != null) {
						Bundle b = data.getExtras();
						if(b!=null){
							final RegistoTabela_OL registo = (RegistoTabela_OL)b.getSerializable("RegistoSel");
							txtProduto.setText(registo.Codigo);
							butVerProduto.performClick(); 
						}
					}
				}
			}
		} 
	}
	
	private void verProduto_OL(){
		// Special characters are stripped through Funcoes.LimpaStringsChrEsp before the emptiness
		// test. An empty code returns without clearing the description, unlike verProduto.
		String codigo = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
	
		if(codigo.trim().length()==0) return;
		
		if(MainMod.EMP_ZerarProduto == 1){
			codigo = Funcoes.Zerar(codigo, 15);
			txtProduto.setText(codigo);
		}
			
		// The task reads txtProduto again in onPreExecute, so the padded text written just above
		// is what gets sent.
		new GetData_Produto().execute();
		
	}
	
	/**
	 * Local lookup. It cleans and optionally pads the code, converts it through
	 * ConverteCodigoProduto, and in the callback reads the description from the Produtos table.
	 */
	private void verProduto(){ 
		String codigo = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
		
		if(codigo.trim().length()==0){
			tvDescProd.setText("");
			return;
		}
		
		if(MainMod.EMP_ZerarProduto == 1){
			codigo = Funcoes.Zerar(codigo, 15);
			txtProduto.setText(codigo);
		}
		
		// The query and the UI update happen in onTerminou, after conversion, so they see the
		// converted code rather than the typed one.
		ConverteCodigoProduto convCod = new ConverteCodigoProduto(mctx, codigo,true );
		convCod.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
			
			@Override
			public void onTerminou(String codigo, boolean codigoUsado, double peso) { 
				
				txtProduto.setText(codigo);
				Cursor mCur;
				// The code is bound as a parameter, so its characters are not parsed as SQL.
				String Query = "Select Codigo,Descricao from Produtos Where Codigo=?  ";
				String[] args = new String[1];
				args[0] = codigo;
				DB_Empresa DB_Emp = null;
				DB_Transf DB_Transf = null; 
				// Opens the company database or the online transfer database according to mOnLine.
				// The matching close at the end must follow the same test, since the other
				// variable stays null.
				if(!mOnLine){
					DB_Emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					DB_Emp.open();
					mCur = DB_Emp.Database().rawQuery(Query, args);
				}else{
					DB_Transf = new DB_Transf(mctx, MainMod.DB_Online_Transf);
					DB_Transf.open();
					mCur = DB_Transf.Database().rawQuery(Query, args);
				}  
				if(mCur!=null){
					
					// A found row shows its description. A missing row clears both fields, plays
					// the fail sound, shows an alert with the code and refocuses the input for the
					// next entry.
					if(mCur.moveToFirst()){
						tvDescProd.setText(mCur.getString(mCur.getColumnIndex("Descricao")));
						mCur.close();
					}
					else{ 
						mCur.close();
						tvDescProd.setText("");
						
						Alert msgb = new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						txtProduto.setText("");
						msgb.ShowInfoAlert("Atenção!", "Produto Inexistente !\n("+codigo+")", "OK").show();
						txtProduto.requestFocus();
					}
				}
				// Closes whichever database was opened above. This also runs when the cursor was
				// null.
				if(!mOnLine){
					DB_Emp.close();
				}else{
					DB_Transf.close();
				}
				
			}
		});
		convCod.Converte();
	}
	
	/**
	 * Builds the five selector lists off the UI thread. Each builder holds records of the form key
	 * SepField label SepReg, and onPostExecute hands the builders to the Esel views.
	 */
	private class LoadEsels extends AsyncTask<Void, Void, Boolean>{
		
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";
		private StringBuilder sbGrupo;
		private StringBuilder sbArm;
		private StringBuilder sbLoc;
		private StringBuilder sbFamilia;
		private StringBuilder sbSubFamilia;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// Not cancelable, so the user cannot act on the selectors until onPostExecute
			// dismisses the dialog.
			pgdial = new ProgressDialog(mctx);
	    	pgdial.setCancelable(false);
	    	pgdial.setIndeterminate(true);
	    	pgdial.setTitle("Aguarde por Favor");
	    	pgdial.setMessage("Carregando Filtros...");
	    	pgdial.show();
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			 
			 // Builders are created here, not in onPreExecute, and are only read in onPostExecute
			 // after this method has finished.
			 sbArm = new StringBuilder();
		     sbGrupo= new StringBuilder();
		     sbLoc= new StringBuilder();
		     sbFamilia= new StringBuilder();
		     sbSubFamilia= new StringBuilder();
			    
		     sbArm.append("");
	    	 sbArm.append(MainMod.Esel_SepField);
	    	 sbArm.append("Todos"); 
	    	 sbArm.append(MainMod.Esel_SepReg);
	    	 
	    	 sbLoc.append("");
	    	 sbLoc.append(MainMod.Esel_SepField);
	    	 sbLoc.append("Todas"); 
	    	 sbLoc.append(MainMod.Esel_SepReg);
	    	 
	    	 sbGrupo.append("");
	    	 sbGrupo.append(MainMod.Esel_SepField);
	    	 sbGrupo.append("Todos"); 
	    	 sbGrupo.append(MainMod.Esel_SepReg);
	    	 
	    	 sbFamilia.append("");
	    	 sbFamilia.append(MainMod.Esel_SepField);
	    	 sbFamilia.append("Todas"); 
	    	 sbFamilia.append(MainMod.Esel_SepReg);
	    	 
	    	 sbSubFamilia.append("");
	    	 sbSubFamilia.append(MainMod.Esel_SepField);
	    	 sbSubFamilia.append("Todas"); 
	    	 sbSubFamilia.append(MainMod.Esel_SepReg);
		
			// The online path asks the service for the filter tables of "produtos", receives a
			// SQLite file, writes it to disk and reads the five tables from it.
			if(mOnLine){
				 lastErrorMsg = "";
	        	 
	     		String URL = MainMod.WS_AUtilService_ServerAddress;
	     		  
	     		String SOAP_ACTION =  "http://tempuri.org/IAndroidImport/" + "AUtil_OL_PesquisaFiltros";
	     		SoapObject request = new SoapObject("http://tempuri.org/", "AUtil_OL_PesquisaFiltros");
	 
	     		PropertyInfo pi = new PropertyInfo();
	      		pi.setName("sqlServer");
	      		pi.setValue(MainMod.WS_AUtilService_SQLServer);
	      		request.addProperty(pi); 
	      		
	      		pi = new PropertyInfo();
	    		pi.setName("dbName");
	    		pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
	    		request.addProperty(pi); 
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("uid");
	    		pi.setValue(MainMod.WS_AUtilService_SQLLogin);
	    		request.addProperty(pi); 
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("pwd");
	    		pi.setValue(MainMod.WS_AUtilService_SQLPassword);
	    		request.addProperty(pi); 
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("tabela");
	    		pi.setValue("produtos");
	    		request.addProperty(pi);  
	    		 
	    		// Disables HTTP keep-alive process-wide before the SOAP call.
	    		System.setProperty("http.keepAlive", "false");
	   	     	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	   	     	envelope.dotNet = true;
	   	     	envelope.setOutputSoapObject(request);
	   	     	
	   	     	// The timeout is 600000 ms, which is ten minutes.
	   	     	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);
	   	     	try {

		    	    androidHttpTransport.call(SOAP_ACTION, envelope);
		    	    String ResultBase64 = envelope.getResponse().toString();
		    	    // The service reports failures as a string starting with "exp_", in any letter
		    	    // case. That text becomes the message shown by onPostExecute.
		    	    if(ResultBase64.toLowerCase().startsWith("exp_")){
		    			lastErrorMsg = ResultBase64;
		    			return false;
		    		}
		    	  
		    	    // The decoded bytes overwrite the DB_Online_Transf_Pesq database file
		    	    // wholesale. Its previous contents are not kept.
		    	    byte[] decode = Base64.decode(ResultBase64);
		    	    DB_Transf dbTransfTemp;
		    	    try { 
		    	        // The service returns a database file with the filter tables
		    	        File file = new File(("//data/data/" + mctx.getPackageName() + "/databases/"+ MainMod.DB_Online_Transf_Pesq));
		    	        FileOutputStream fos = new FileOutputStream(file);
		    	        try {
		    	        	fos.write(decode);
		    	        } finally {
		    	        	fos.close();
		    	        }
		    	        dbTransfTemp = new DB_Transf(mctx, MainMod.DB_Online_Transf_Pesq);
		    	        
						
					} catch (Exception e) {
						lastErrorMsg = e.getMessage();
		    			return false;
					}
		    	   
		    	    try {
		    	    	
		    	    	dbTransfTemp.open();
				        Cursor mCur;
				        
				        // Warehouse and location labels get the code in brackets. For example,
				        // code 01 with description Central becomes the record 01 SepField [01]
				        // Central SepReg. Group, family and sub-family labels show only the
				        // description.
				        mCur = dbTransfTemp.Database().rawQuery("Select * from Armazens Order By Codigo", null);
				       
				        while(mCur.moveToNext()){
					    	   sbArm.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	   sbArm.append(MainMod.Esel_SepField);
					    	   sbArm.append("[" +mCur.getString(mCur.getColumnIndex("Codigo")) +"] "); 
					    	   sbArm.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	   sbArm.append(MainMod.Esel_SepReg); 
					    }
					    mCur.close();
					    
					    mCur = dbTransfTemp.Database().rawQuery("Select * from Localizacao Order By Codigo", null);
					    while(mCur.moveToNext()){
					    	sbLoc.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	sbLoc.append(MainMod.Esel_SepField);
					    	sbLoc.append("[" +mCur.getString(mCur.getColumnIndex("Codigo")) +"] "); 
					    	sbLoc.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	sbLoc.append(MainMod.Esel_SepReg); 
					    }
					    mCur.close();
					    
					    mCur = dbTransfTemp.Database().rawQuery("Select * from Grupos Order By Codigo", null);
					    while(mCur.moveToNext()){
					    	sbGrupo.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	sbGrupo.append(MainMod.Esel_SepField);
					    	sbGrupo.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	sbGrupo.append(MainMod.Esel_SepReg); 
					    }
					    mCur.close();
					    
					    mCur = dbTransfTemp.Database().rawQuery("Select * from Familias Order By Codigo", null);
					    while(mCur.moveToNext()){
					    	sbFamilia.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	sbFamilia.append(MainMod.Esel_SepField);
					    	sbFamilia.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	sbFamilia.append(MainMod.Esel_SepReg); 
					    }
					    mCur.close();
					    
					    mCur = dbTransfTemp.Database().rawQuery("Select * from SubFamilias Order By Codigo", null);
					    while(mCur.moveToNext()){
					    	sbSubFamilia.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	sbSubFamilia.append(MainMod.Esel_SepField);
					    	sbSubFamilia.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	sbSubFamilia.append(MainMod.Esel_SepReg); 
					    }
					    mCur.close();
					         	  
					} catch (Exception e) { 
						e.printStackTrace();
						lastErrorMsg = String.valueOf(e.getMessage());
						return false;
					} finally{
					    // Runs on success and on failure, so the downloaded database is closed
					    // before the task returns.
					    if (dbTransfTemp.Database().isOpen()) {
					    	dbTransfTemp.close();
						} 
					}
				    
		    				    
	   	     	} catch (ConnectException e) { 
	    			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	    			return false;
	    		} catch (Exception e) { 
	    			lastErrorMsg = e.getMessage();
	    			return false;
	    		}
			} else {
				
				// The offline path reads warehouses from Armazens and every other filter from the
				// single ProdutosInventarioTabelas table.
				DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				try{
					
					dbEmpresa.open();
					 
					Cursor mCur; 
					mCur = dbEmpresa.Database().rawQuery("Select * from Armazens Order By Codigo", null);
					while(mCur.moveToNext()){
						// Offline only the warehouses in the user's list are offered
						if( mOnLine || MainMod.ListaArmazens.contains(mCur.getString(mCur.getColumnIndex("Codigo")) + ";")){
							sbArm.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	sbArm.append(MainMod.Esel_SepField);
					    	sbArm.append("[" +mCur.getString(mCur.getColumnIndex("Codigo")) +"] "); 
					    	sbArm.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	sbArm.append(MainMod.Esel_SepReg); 
						}
					   					    	  
				    }
				    mCur.close();
				    
					// Each row is routed by its lower-cased Tabela value: localizacao, grupopro,
					// fampro or subfampro. Rows with any other value are skipped. Location labels
					// here carry no bracketed code.
					mCur = dbEmpresa.Database().rawQuery("Select * from ProdutosInventarioTabelas Order By Tabela,  Codigo", null);
					while(mCur.moveToNext()){
						String Tabela = mCur.getString(mCur.getColumnIndex("Tabela")).toLowerCase();
						if(Tabela.equals("localizacao")){
							sbLoc.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
					    	sbLoc.append(MainMod.Esel_SepField);
					    	sbLoc.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
					    	sbLoc.append(MainMod.Esel_SepReg); 
						}
						else
							if(Tabela.equals("grupopro")){
								sbGrupo.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
								sbGrupo.append(MainMod.Esel_SepField);
								sbGrupo.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
								sbGrupo.append(MainMod.Esel_SepReg); 
							}
							else
								if(Tabela.equals("fampro")){
									sbFamilia.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
									sbFamilia.append(MainMod.Esel_SepField);
									sbFamilia.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
									sbFamilia.append(MainMod.Esel_SepReg); 
								}
								else
									if(Tabela.equals("subfampro")){
										sbSubFamilia.append(mCur.getString(mCur.getColumnIndex("Codigo"))); 
										sbSubFamilia.append(MainMod.Esel_SepField);
										sbSubFamilia.append(mCur.getString(mCur.getColumnIndex("Descricao"))); 
										sbSubFamilia.append(MainMod.Esel_SepReg); 
									}
						
				    	
					    	  
				    }
				    mCur.close();
					
				} catch (Exception e) {
					e.printStackTrace();
					// Offline failures set no message. onPostExecute toasts only when online with
					// a non-empty message, so this failure is silent.
					return false;
				} finally {
					if (dbEmpresa.Database().isOpen()) {
						dbEmpresa.close();
					} 
				}
				
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) { 
			super.onPostExecute(result);
			if(!result){
				if(mOnLine && (lastErrorMsg.trim().length()!=0)){
	    			Toast.makeText(mctx, lastErrorMsg, Toast.LENGTH_SHORT).show();
	    		}
			}
			 eselArmazem.SetLista(sbArm.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg); 
			 eselLocalizacao.SetLista(sbLoc.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg); 
			 eselGrupo.SetLista(sbGrupo.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg); 
			 eselFamilia.SetLista(sbFamilia.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg); 
			 eselSubFamilia.SetLista(sbSubFamilia.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg); 
			pgdial.dismiss();
		}
	}
	
	/**
	 * Online product lookup. It sends the code to the service, receives a SQLite file under
	 * DB_TransfName, and reads the description from its Produto table.
	 */
	private class GetData_Produto extends AsyncTask<Void, Void, Boolean>{

		private String mProduto = "";
		private String lastErrorMsg = "";
		private String mProdutoDesc = "";
		private boolean prodOk = false;
		/**
		 * Built when the task is constructed, on the UI thread, from the activity context.
		 */
		private final ProgressDialog dialog = new ProgressDialog( mctx);	
		
		@Override
		protected void onPreExecute() { 

			if(MainMod.EMP_ZerarProduto == 1){
		    	txtProduto.setText(Funcoes.Zerar(txtProduto.getText().toString(), 15));
		    }
			
			// The code is captured here on the UI thread, because doInBackground reads only
			// mProduto and never the views.
			mProduto = txtProduto.getText().toString();  
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) { 
			// Returned as the task result. It becomes true only after the file is written, and it
			// turns false again if the query throws.
			boolean rec = false;
			lastErrorMsg = "";
           
       		String URL = MainMod.WS_AUtilService_ServerAddress;
       		  
       		String SOAP_ACTION =  "http://tempuri.org/IAndroidImport/" + "GetAUtilDadosProduto";
       		SoapObject request = new SoapObject("http://tempuri.org/", "GetAUtilDadosProduto");
   
       		PropertyInfo pi = new PropertyInfo();
        	pi.setName("sqlServer");
        	pi.setValue(MainMod.WS_AUtilService_SQLServer);
        	request.addProperty(pi); 
        		
        	pi = new PropertyInfo();
        	pi.setName("dbName");
        	pi.setValue(MainMod.WS_AUtilService_SQLDataBase);
        	request.addProperty(pi); 
        		
        	pi = new PropertyInfo();
        	pi.setName("uid");
        	pi.setValue(MainMod.WS_AUtilService_SQLLogin);
        	request.addProperty(pi); 
        		
        	pi = new PropertyInfo();
        	pi.setName("pwd");
        	pi.setValue(MainMod.WS_AUtilService_SQLPassword);
        	request.addProperty(pi); 
       		
        	pi = new PropertyInfo();
      		pi.setName("Produto");
      		pi.setValue(mProduto);
      		request.addProperty(pi);  
      		
      		// Besides the database credentials, the request carries the three LIC values under the
      		// names sl, ul and pl.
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
      		
      		 
       		System.setProperty("http.keepAlive", "false");
      	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      	    envelope.dotNet = true;
      	    envelope.setOutputSoapObject(request);
      	    
      	    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);
      	    try {

       	    androidHttpTransport.call(SOAP_ACTION, envelope);
       	    
       	    String ResultBase64 = envelope.getResponse().toString();
       	    // An "exp_" reply, in any case, is passed on as the error text and returns false
       	    // without writing any file.
       	    if(ResultBase64.toLowerCase().startsWith("exp_")){
       			lastErrorMsg = ResultBase64;
       			return false;
       		}
       	  
       	    byte[] decode = Base64.decode(ResultBase64);
       	    
 
           	    try { 
           	        // Overwrites the DB_TransfName database file with the decoded reply.
           	        File file = new File(("//data/data/" + mctx.getPackageName() + "/databases/"+ MainMod.DB_TransfName));
           	        FileOutputStream fos = new FileOutputStream(file);
           	        try {
           	        	fos.write(decode);
           	        } finally {
           	        	fos.close();
           	        }
           	        rec = true; 					
   				} catch (Exception e) {
   					lastErrorMsg = e.getMessage();
   				}
           	   
           	    if(rec){
           	    	DB_Transf db_Transf = new DB_Transf(mctx, MainMod.DB_TransfName);
	       			try {
	    				db_Transf.open();
	    				String Query = "Select Descricao from Produto Where Codigo=?";
	    				Cursor mCur;
						mCur = db_Transf.Database().rawQuery(Query, new String[]{mProduto});
						// A written file with no matching row leaves rec true and prodOk false.
						// onPostExecute treats that as "not found" rather than as an error.
						if(mCur.moveToNext()){
							mProdutoDesc = mCur.getString(mCur.getColumnIndex("Descricao"));
							prodOk = true;
						}
						mCur.close();
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				lastErrorMsg = e.getMessage();
	    				rec = false;
	    			} finally {
	    				if (db_Transf.Database().isOpen()) {
	    					db_Transf.close();
						}
	    			}
           	    } 
       	    	
       	    	

 
       	     	} catch (ConnectException e) { 
       			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
       		} catch (Exception e) { 
       			lastErrorMsg = e.getMessage();
       			rec = false;
       		}
       	    return rec;
		}

		@Override
		protected void onPostExecute(Boolean result) { 
			dialog.dismiss();
			if(result){
				if(prodOk){
					tvDescProd.setText(mProdutoDesc);
				} else {
					tvDescProd.setText("");
					txtProduto.setText(""); 
					Toast.makeText(mctx, "Produto não encontrado!", Toast.LENGTH_SHORT).show();
				}
			} else {
				dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				final Alert alert = new Alert(mctx); 
				// MainMod.FiltraMsgExcep processes lastErrorMsg before it is appended to the alert
				// text.
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show(); 
				// Any answer to the error alert calls finish(), closing this screen.
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int iresult, String msg, String View, String ButName) {
		 
						finish(); 
					}
				});
			}
			super.onPostExecute(result);
		}
		
		
	}

}
