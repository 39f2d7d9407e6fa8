/*
 * Drives the stock-count collection screen. onCreate reads the user and seller from the intent
 * extras, picks a layout by display size, wires three buttons and starts a background task that
 * fills the warehouse selector from the local company database. The send button counts the counted
 * rows and then runs a service check followed by a device-registration check before it opens the
 * send-selection screen. The search and scanner buttons each open a location dialog for the
 * selected warehouse and, when it reports back with voltar true, launch product entry or the
 * scanner screen. The warehouse choice is saved under the setting "eselArmazem", which is restored
 * on load unless a default warehouse is configured.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class frmRecolhaInventario extends Activity {
	
	Context m_ctx;
	
	Esel eselArmazem; 
	
	Utilizador m_utilizador;
	
	TextView txtbutEnviarRecolhasLabel;
	
	Button butEnviarRecolhas;
	
	Button butPesqProdutos; 
	
	Button butScanner;
	
	String m_vendedor;
	
	boolean bigscr = false; 
	
	/**
	 * The bundle keys "Utilizador" and "Vendedor" must match the keys read in onCreate, and
	 * putSerializable requires the user object to be Serializable.
	 */
	public static Intent GetBaseIntent(Context ctx,
   			Utilizador parm_utilizador,String parm_vendedor){		
    	
       	Intent i = new Intent(ctx, frmRecolhaInventario.class); 
       	Bundle bundle = new Bundle();
       	bundle.putSerializable("Utilizador", parm_utilizador);
       	bundle.putString("Vendedor", parm_vendedor);
       	i.putExtras(bundle);
    	
		return i;
    }
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 
		 m_ctx = this;
		 
		 Bundle extras = getIntent().getExtras();
		 
		 m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
		 
		 m_vendedor = extras.getString("Vendedor");
		 
		 setTitle("Recolha de Inventário");

	     // The assignment inside the condition stores the result in bigscr. Both layouts must
	     // define the same view ids, because the findViewById calls below do not branch on the
	     // layout.
	     if (( bigscr = Funcoes.IsBigDisplay(this) )){
 		 	setContentView(R.layout.frmrecolhainventario_tab);  	
 		}else{
 	 		setContentView(R.layout.frmrecolhainventario);  		 	
 		}
	     
	     eselArmazem = (Esel) findViewById(R.id.frmRecolhaInventario_eselArmazem);
	   
	 	 eselArmazem.setOnSelClickListener(new Esel.OnSelClickListener() {
			 public void onSelClick(){
				 // The pick is persisted only when no default warehouse is configured, since
				 // LoadEselArmazens otherwise replaces the selection with Conf_ArmazemDef.
				 if (MainMod.Conf_ArmazemDef.trim().length() == 0){ 
					 Funcoes.SaveSetting_String(m_ctx, "eselArmazem", eselArmazem.GetChave() );
				 }
			}
		 });
		 
	 	txtbutEnviarRecolhasLabel = (TextView)findViewById(R.id.frmRecolhaInventario_txtbutEnviaRecolhaInventarioLabel);
     		   
	 	butEnviarRecolhas = (Button) findViewById(R.id.frmRecolhaInventario_butEnviaRecolhaInventario);
	 	butEnviarRecolhas.setTag(1);
	 	butEnviarRecolhas.setOnClickListener(new View.OnClickListener() {
	 		    	
	 		public void onClick(View v) {

	    		  DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	    		  dbemp.open();
	  		  
	    		  // This counts only rows flagged Inventariado=1. For example, a database with no
	    		  // counted products yields nregs 0, which shows the info alert and makes no
	    		  // service call.
	    		  Cursor myCursor = dbemp.Database().rawQuery("Select Count(*) from ProdutosInventario where Inventariado=1",null);
	    		  int nregs = 0; 
	    		  if(myCursor != null){
	    		  	if (myCursor.moveToNext()){
	    		  		nregs = myCursor.getInt(0);
	    		  		
	    		  	}
	    		  	myCursor.close();
	    		  }
	    		  	
	    		  dbemp.close();	    		  
	    		  
	    		  if (nregs <= 0){
	    		  
	    			  new Alert(m_ctx).ShowInfoAlert("Atenção!","Não tem recolhas para enviar!","OK").show(); 
	    		  	
	    		  }else{
	    		  	
	    		  	//Verifica serviço...
	    		  	
	    		  	VerificaServico verificaservico = new VerificaServico(m_ctx);
	    			// The checks are nested: device registration runs only if the service is
	    			// reachable, and the send-selection screen opens only when both pass. Each
	    			// failure shows its own alert.
	    			VerificaServico.onVerifiedListener verificalistener = new VerificaServico.onVerifiedListener() {
	    		  		
	    		  		public void onVerified(boolean connected) {
	
	    		  			if (connected){
	    		  				
	    		  				//Verifica device registry...
	    					  	
	    					  	VerificaDeviceReg verificadevicereg = new VerificaDeviceReg(m_ctx);
	    		    			VerificaDeviceReg.onVerifiedListener deviceverifiedlistener = new VerificaDeviceReg.onVerifiedListener() {
	    		    				
	    		    				public void onVerified(boolean Verificado, String error) {
	    		    								
	    							 	  if(Verificado){    				  
	    							 		  Intent intent = frmEnviaRecolhasInventarioSeleciona.GetBaseIntent(m_ctx, 
	    							    				m_vendedor,m_utilizador);
	    							 	      // onActivityResult handles only the scanner request
	    							 	      // code, so the result of this screen falls through
	    							 	      // to super.
	    							 	      startActivityForResult(intent, MainMod.FRMENVIARECOLHASINVENTARIOSELECIONA);	      

	    							 	  }else{
	    							 	  	  new Alert(m_ctx).ShowInfoAlert("Atenção!",error,"OK").show(); 	    							 		  
	    							 	  }	    								
	    		    			}
	    		  	
	    		  				};
	    		  			
	    		    		verificadevicereg.setOnVerifiedListener(deviceverifiedlistener);			  			
	    		    		verificadevicereg.Verifica();		    		    			
	    								
	    		  			}else{
	    		    				
	    		  				new Alert(m_ctx).ShowInfoAlert("Atenção!","Não é possivel estabelecer ligação ao serviço !","OK").show();      		  				
	    		  			}
	    		  		}
	    		  			
	    		  	};

	    		  	verificaservico.setOnVerifiedListener(verificalistener);			  			
	    		  	verificaservico.Verifica();   		  	
	 		    	  		   		    	
	    		  }
	    		 

	 		}
	 	    
	 	});
	 	
		 butPesqProdutos = (Button) findViewById(R.id.frmRecolhaInventario_butPesqProdutos);		
		 butPesqProdutos.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
			
	 	 		 if (!MainMod.CheckLastVersion()){
	 	 		 	new Alert(m_ctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
	 	 		 }else{
		      
		  		  // The warehouse key is read when the button is clicked, so it reflects whatever
		  		  // the loader or the user last set. The listener launches product entry with the
		  		  // mode 3, which the code marks as inventory, plus that key and the chosen
		  		  // location.
		  		  Dlg_Inv_ArmLoc armloc = new Dlg_Inv_ArmLoc(m_ctx, 
		  				           eselArmazem.GetChave(), 
		  				           m_vendedor);
		  		  
		  		  Dlg_Inv_ArmLoc.onSelecionouListener selecionoulistener = new Dlg_Inv_ArmLoc.onSelecionouListener() {
		  			  public void onSelecionou(Boolean voltar, String Localizacao){
		  				  if (voltar){
		      			  
		      				Intent i = frmLancaProdutos.GetBaseIntent(m_ctx,3,eselArmazem.GetChave(),"",m_utilizador,Localizacao); //Inventário                	
		                    startActivityForResult(i, MainMod.FRMLANCAPRODUTOS); 
		                    
		  				  }
		  			  }
		  		  };
		  		  
		  		  armloc.setOnSelecionouListener(selecionoulistener);
		  		
		      }
		  		 
		      }
		    });
		
			  butScanner = (Button) findViewById(R.id.frmRecolhaInventario_butScanner);		
			  butScanner.setOnClickListener(new View.OnClickListener() {
		    	
			    	public void onClick(View v) {						    	    	
			    	    	
			 	 		 if (!MainMod.CheckLastVersion()){
			 	 		 	new Alert(m_ctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
			 	 		 }else{
			    	    	  		
			 	 			// Unlike the search button, the scanner path saves the selection even
			 	 			// when a default warehouse is configured.
			 	 			Funcoes.SaveSetting_String(m_ctx, "eselArmazem", eselArmazem.GetChave() );

				  			Dlg_Inv_ArmLoc armloc = new Dlg_Inv_ArmLoc(m_ctx, 
					  				           eselArmazem.GetChave(), 
					  				           m_vendedor);
					  		  
					  		  Dlg_Inv_ArmLoc.onSelecionouListener selecionoulistener = new Dlg_Inv_ArmLoc.onSelecionouListener() {
					  			  public void onSelecionou(Boolean voltar, String Localizacao){
					  				  if (voltar){
					      			  
					  					Intent i = frmRecolhaInventarioScanner.GetBaseIntent(m_ctx,m_utilizador, eselArmazem.GetChave().toString(), Localizacao);
					  	                startActivityForResult(i,MainMod.FRMRECOLHAINVENTARIOSCANNER);   	
					  	                
					  				  }
					  			  }
					  		  };
					  		  
					  		  armloc.setOnSelecionouListener(selecionoulistener);
 	 		 			
			 	 		 }			    	    	    	    	         
			    	    	         
			    	}
			    });				
		 
		// The query runs off the UI thread, and the selector is filled only in onPostExecute.
		new LoadEselArmazens().execute();
		
		super.onCreate(savedInstanceState);
	
	 }
		
	 private class LoadEselArmazens extends AsyncTask<Void, Void, String> {
			
		 /**
		  * The dialog is bound to the activity, shown in onPreExecute and dismissed as the last
		  * step of onPostExecute.
		  */
		 private final ProgressDialog dialog = new ProgressDialog(frmRecolhaInventario.this);	
		 
		 @Override
	     protected void onPostExecute(final String erro_retorno) {
		            // thread has ended
			 	super.onPostExecute(erro_retorno);

		        eselArmazem.SetLista(erro_retorno, MainMod.Esel_SepField, MainMod.Esel_SepReg);
				// An "armazem" extra locks the selector on that key. The block below still calls
				// SetChave with the default or saved warehouse, so the final key comes from there
				// whenever that call succeeds.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					if (extras.containsKey("armazem")) {
						eselArmazem.SetChave(extras.getString("armazem"));
						eselArmazem.setEnabled(false);
					}
				}
				try {
					// A configured default takes priority; otherwise the last saved pick is
					// restored. Any exception leaves the key as already set.
					if (MainMod.Conf_ArmazemDef.trim().length() == 0) {
						eselArmazem.SetChave(Funcoes.GetSettings_String(m_ctx,
								"eselArmazem"));
					} else {
						eselArmazem.SetChave(MainMod.Conf_ArmazemDef);
					}
				} catch (Exception e) {
					;
				}

		        dialog.dismiss();

		    }
		 
		    @Override
		    protected void onPreExecute() {
		    	dialog.setMessage("Carregando Armazéns");
		        dialog.show();
		    	super.onPreExecute();
		    }
		    
		    @Override
		    protected String doInBackground(final Void... args) {
		    	DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		    	dbemp.open();
		    	StringBuilder strlinhas = new StringBuilder();
		    	// Only warehouses that actually occur in ProdutosInventario are listed, each
		    	// joined with its description from the 'Armazens' rows and sorted by description.
		    	Cursor cur = dbemp
						.Database()
						.rawQuery(
								"select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' Order by ProdutosInventarioTabelas.Descricao ",
								null);
		    	while(cur.moveToNext()){
					
					// Each record is the key, a field separator, the display text "[key]
					// description" and a record separator. For example, key A1 with description
					// Main adds A1, separator, "[A1] Main", separator.
					strlinhas.append(cur.getString(cur.getColumnIndex("Codigo")));
					strlinhas.append(MainMod.Esel_SepField);
					strlinhas.append("["+cur.getString(cur.getColumnIndex("Codigo")) + "] ");
					strlinhas.append(cur.getString(cur.getColumnIndex("Descricao")));
					strlinhas.append(MainMod.Esel_SepReg);
					
				}
				cur.close();
				dbemp.close();
		    	return strlinhas.toString();
		    }

		
	 }
	 @Override
	  protected void onActivityResult(final int requestCode, final int resultCode,
	    final Intent data) {

	 		// When the scanner screen returns, the browse screen over produtosinventario opens
	 		// only if EMP_VerLancaRapidoVoltar is 1 and m_nregistos_browse holds entries.
	 		// resultCode is not checked.
	 		if (requestCode == MainMod.FRMRECOLHAINVENTARIOSCANNER){
	 			if (MainMod.EMP_VerLancaRapidoVoltar == 1){
		 			if (MainMod.m_nregistos_browse.size() > 0){
		 				startActivityForResult(frmBrowseLancamentos.GetBaseIntent(m_ctx,"produtosinventario",0), MainMod.FRMBROWSELANCAMENTOS);    					 					
		 			}			
	 			}
	 		}

	   super.onActivityResult(requestCode, resultCode, data);
	  } 	  
	 
}
