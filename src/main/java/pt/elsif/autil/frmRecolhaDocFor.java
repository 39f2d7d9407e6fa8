/*
 * Android screen that lists supplier documents stored on the device, grouped by document type and
 * supplier, and lets the user add, continue, edit, delete, select and send them. A background task
 * reads the groups from the company database into m_tabela. The list adapter renders that same
 * list, so ticking a row's checkbox writes the Enviar flag straight into the shared DocFor
 * objects. Sending counts those flags, checks the service and then the device registration, asks
 * for confirmation and, on success, marks the sent groups as Enviado and reloads. The
 * movement-type selector is filled from TabTipoMov, filtered by the chosen supplier's TipoFor, and
 * is rebuilt whenever a supplier is picked; the add, edit and browse forms are started for results
 * that trigger a reload.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * State lives in fields shared by the listeners, the two AsyncTasks and the adapter rather than
 * being passed between them.
 */
public class frmRecolhaDocFor extends Activity {
	
	/**
	 * Groups currently shown; LoadTabela replaces this list as a whole on every reload, and the
	 * send, context-menu and toggle code all index or iterate it.
	 */
	ArrayList<DocFor> m_tabela;
	private DocsForAdapter m_adapter;    
	/**
	 * Set once in onCreate; it picks both the screen layout here and the row layout inflated by
	 * the adapter.
	 */
	boolean bigscr;
	Utilizador m_utilizador;	
	String m_vendedor;	
	Esel eselTipoMov;
	Button butFornecedor;
	Button butAdicionar;
	Button butEnviar;
	CheckBox chkVerEnviados;
	ListView m_listview;
	Context m_ctx;
	/**
	 * Item layout handed to the movement-type selector: 0 on big displays, a custom item layout
	 * otherwise.
	 */
	int item_layout_esel;
	/**
	 * Group the context-menu actions work on; set by a plain click and again when the context menu
	 * opens, so the actions use the long-pressed row.
	 */
	DocFor m_lastDocForSelected;
	TextView txtEnviaLabel;
	/**
	 * Written by LoadTabela on the background thread and read in LoadDocFor.onPostExecute to show
	 * the load error.
	 */
	boolean m_loadFalhou;


	 /**
	  * The extras keys Utilizador and Vendedor must match the ones onCreate reads back.
	  */
	 public static Intent GetBaseIntent(Context ctx,Utilizador utilizador,String vendedor)
	 {
	 	Intent it=new Intent(ctx,frmRecolhaDocFor.class);
	 	Bundle objbundle=new Bundle();
	 	objbundle.putSerializable("Utilizador", utilizador);
	 	objbundle.putString("Vendedor", vendedor);	 	
	 	it.putExtras(objbundle);  
	 	return it;
	 }
	 	 
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx=this;
		this.setTitle("Recolha de Doc. Fornecedores");
   		// Extras are expected to come from GetBaseIntent; without them b is null and the reads
   		// below throw.
   		Bundle b=getIntent().getExtras();
   		m_utilizador=(Utilizador) b.getSerializable("Utilizador");
   		m_vendedor=b.getString("Vendedor");   	
		// The assignment stores the display check in bigscr and branches on it in one step.
		if (this.bigscr=Funcoes.IsBigDisplay(m_ctx))
   		{
   			item_layout_esel=0;
   			setContentView(R.layout.frmrecolhadocfor_tab);
   		}
   		else
   		{
   			item_layout_esel=R.layout.eselcustomitem_15;
   			setContentView(R.layout.frmrecolhadocfor);
   		}		
	 	butFornecedor=(Button)findViewById(R.id.frmrecolhadocfor_butFornecedor);
	 	butAdicionar=(Button)findViewById(R.id.frmrecolhadocfor_butAdicionar);
	 	butEnviar=(Button)findViewById(R.id.frmrecolhadocfor_butEnviar);
	 	eselTipoMov=(Esel)findViewById(R.id.frmrecolhadocfor_eselTipoMov);
	 	txtEnviaLabel=(TextView)findViewById(R.id.frmrecolhadocfor_txtbutEnviaLabel);	 	
	 	chkVerEnviados=(CheckBox)findViewById(R.id.frmrecolhadocfor_chkVerEnviados);
	 	m_listview=(ListView)findViewById(R.id.frmrecolhadocfor_lvwDocumentos);
	 	
		butEnviar.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View arg0) {
				
				// Only rows whose checkbox is ticked count; with none ticked, neither the service
				// nor the registration is contacted.
				int count=0;
				for(DocFor doc : m_tabela)
					if (doc.Enviar)count++;
				
				if (count==0)			
				{//Não HÁ NENHUM DOCUMENTO SELECIONADO PARA ENVIO
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não selecionou nenhum documento para enviar !", "OK").show();
					return;
				}			

				// Two asynchronous checks run in sequence: the service callback starts the device
				// registration check, and only a successful registration check calls
				// EnviaDocumentos.
				final VerificaServico verifica=new VerificaServico(m_ctx);		
				
				verifica.setOnVerifiedListener(new  VerificaServico.onVerifiedListener() {					
					@Override
					public void onVerified(boolean bool) {
						
						if (bool==false)						
						{
							new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
							return;
						}
						
						final VerificaDeviceReg verificaRegisto= new VerificaDeviceReg(m_ctx);
						
						verificaRegisto.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
							
							@Override
							public void onVerified(boolean bool, String msg) {							
								
							if (bool)	
							{
								EnviaDocumentos();
							}
							else	
							{	
								new Alert(m_ctx).ShowInfoAlert("Atenção!", msg, "OK").show();
							}
							}
						});
						
						verificaRegisto.Verifica();
					}
				});
				
				verifica.Verifica();
			}
		});
		
	 	
	 	chkVerEnviados.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {		
				
					// Sending is disabled while sent documents are included, and the list is
					// reloaded because LoadTabela filters on this checkbox.
					if (chkVerEnviados.isChecked()){					
						butEnviar.setEnabled(false);
					}
					else	
					{
						butEnviar.setEnabled(true);
					}
					
					new LoadDocFor().execute("");					
				}
			});
			
	 	
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,long id) 
			{
				// The position indexes m_tabela directly, which matches the rows as long as the
				// adapter was built on the current list.
				m_lastDocForSelected=m_tabela.get(position);
			}
		});			  
		
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {		
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {		
					
				int itempos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				m_lastDocForSelected=m_tabela.get(itempos);
				 // The menu is filled here but shown through ContextMenuDialog, whose choice is
				 // routed to onContextItemSelected like a normal context item.
				 menu=CriaMenuContexto(menu,v,menuInfo);
				ContextMenuDialog conDialog= new ContextMenuDialog(m_ctx,"Opções diversas");
				conDialog.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);						
					}
				});
				conDialog.PrepareDialog(menu);			
			}
		});
		
		
	 	// The checks run in this order and each failure returns early: version, supplier present,
	 	// movement type, blocked supplier, IVA caixa.
	 	butAdicionar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
		   		 if (MainMod.CheckLastVersion()==false)
	            {
	                new Alert(m_ctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
	                return;
	            }
				
				// The chosen supplier travels as the button's tag, set by onActivityResult or by
				// Continuar Documento; no tag means no supplier yet.
				final Fornecedor tmpFornecedor=(Fornecedor)butFornecedor.getTag();
				
				if (tmpFornecedor!=null) {
				
					//ver tipo de movimento se/for valido
					Val_Msg_RET tipomovval=MainMod.TipoEntidade_TipoMov(m_ctx,"F",tmpFornecedor.Codigo,eselTipoMov.GetChave());			
					// The movement type must be valid for this supplier, passed with entity kind
					// F.
					if (tipomovval.BoolRet==false)
					{
						new Alert(m_ctx).ShowInfoAlert("Atenção!", tipomovval.Msg, "Ok");
						return;
					}
					
					// Movimenta 0 marks a blocked supplier; onActivityResult only warns, so the
					// refusal happens here.
					if (tmpFornecedor.Movimenta==0){
						new Alert(m_ctx).ShowInfoAlert("Atenção!", "Fornecedor Bloqueado!\nNão pode fazer lançamentos!", "OK");
						return;
					}
					
					// Val 0 refuses, Val -1 asks the user before continuing, and any other value
					// goes straight to insertion.
					Val_Msg_RET retValidaIvaCaixa=MainMod.IvaCaixa_ValidaIntervenientes(m_ctx, tmpFornecedor.Codigo, eselTipoMov.GetChave(), "F");
					
					if (retValidaIvaCaixa.Val==0)
					{
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", retValidaIvaCaixa.Msg, "Ok").show();
						return;
					}
					
					if (retValidaIvaCaixa.Val==-1)
					{
						Alert al=new Alert(m_ctx);
						al.Show2ButtonAlert("Atenção", retValidaIvaCaixa.Msg+"\n\nContinuar?", "OK", "Cancelar");
						al.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context ctx, int val,String retstring, String tag, String custommsg) {
								if (val==1){
									// val 1 is taken as the OK answer; this starts the same
									// insertion intent as the direct path below.
									Intent it=frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx, "N",0, m_utilizador, MainMod.Vendedor, eselTipoMov.GetChave(),tmpFornecedor);
									startActivityForResult(it,MainMod.FRMRECOLHADOCFORADICIONAR);	
								}
							}
						});
						// Return at once: insertion starts only from the dialog callback, if at
						// all.
						return;
					}
										
					Intent it=frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx, "N",0,m_utilizador,MainMod.Vendedor,eselTipoMov.GetChave(),tmpFornecedor);
					startActivityForResult(it,MainMod.FRMRECOLHADOCFORADICIONAR);
				}
				else
				{
					Alert al=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					al.ShowInfoAlert("Atenção!", "Tem que selecionar um fornecedor!", "OK").show();			
				}			
			}
		 });	

		butFornecedor.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
					
				if (MainMod.CheckLastVersion()==false)
		            {
		                new Alert(m_ctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
		                   return;
		            }
				
				// The chosen supplier arrives in onActivityResult under FRMFORNECEDORESPESQUISA.
				Intent it=frmFornecedoresPesquisa.GetBaseIntent(m_ctx);
				startActivityForResult(it,MainMod.FRMFORNECEDORESPESQUISA);				
			}
		});
	 	
		 	
		///grava o tipo de mov
		eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener() {					
			@Override
			public void onSelClick() {
				// The saved key is restored by LoadTabTipoMov after each rebuild of the list.
				Funcoes.SaveSetting_String(m_ctx, "eselTipoMov", eselTipoMov.GetChave());
			}
		});				
		
		//Carrega por definição o tipo de mov
		new LoadTabTipoMov().execute("");		
		// Both tasks start here and fill separate views: the selector and the document list.
		new LoadDocFor().execute("");
	 }
	 
	 /**
	  * The send itself, once the service and the device registration have been verified: the
	  * confirmation, EnvioRecolhaDocFor and the marking of the sent documents.
	  */
	 void EnviaDocumentos()
	 {
		//verifica se existem registos
		if (m_tabela.size()==0)
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não tem documentos para enviar!", "OK").show();
				return;	
			}
		
		// Confirmation is asynchronous, so EnviaDocumentos returns before anything is sent; the
		// send runs only in the listener after Sim.
		final Alert alerta=new Alert(m_ctx);
		alerta.Show2ButtonAlert("ENVIAR DOCUMENTOS", "Confirma o envio dos documentos ?", "Sim", "Não");
		alerta.setOnRetAlertListener(new Alert.RetAlertListener() {									
			@Override
			public void RetAlert(Context ctx, int val, String retstring,String tag,String custommsg) {
				
				switch (val)
				{
				case Alert.Button1:						
					
					//Envia agora
					final  EnvioRecolhaDocFor es=new EnvioRecolhaDocFor(m_ctx,"",m_tabela);												
																																
					// m_tabela is handed over whole; in the callback only entries of pTabFor with
					// Enviar set are marked as sent.
					es.setOnFinishedListener(new EnvioRecolhaDocFor.onFinishedListener() {

						@Override
						public void onFinished(boolean success,ArrayList<DocFor> pTabFor,String errorMsg) {
							Alert done= new Alert(m_ctx);
							
							// The message shown depends only on errorMsg, while the database
							// update below depends only on success.
							if (errorMsg.trim().length()>0)
								done.ShowInfoAlert("Envio", errorMsg, "Ok").show();
							else
								done.ShowInfoAlert("Envio", "Registos enviados com sucesso!", "Ok").show();												
							
							if (success){
								
								//Actualiza os documentos na BD
								DB_Empresa dbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
								dbe.open();														
						        															        														       														        													
								// Groups are marked one by one in this loop; the two price
								// statements after it have no Where clause, so every row of those
								// tables is flagged.
								for(DocFor docEnv : pTabFor)
								{
									if (docEnv.Enviar){
									
									// A group is keyed by Tipo and Fornecedor, so every DocFor
									// line of that pair becomes Enviado, the same grouping
									// LoadTabela uses.
									String[] stringArgs={docEnv.Tipo,docEnv.Fornecedor};
								
									ContentValues cv=new ContentValues();
										cv.put("Enviado", "1");	
								    	dbe.Update("DocFor", cv, "Tipo=? and Fornecedor=?", stringArgs);	
										
									}
								}
								//preços
								dbe.Database().execSQL("Update MedicAlteraPrecos Set Enviado=1");
								
								//preços de promoções
								dbe.Database().execSQL("Update TabProdutoLotePreco Set Act_Activa=0");
																				        													
								dbe.close();
								
								//actualiza o grid
								new LoadDocFor().execute("");										
							}
						}
					});
					
					es.EnviaDocumentos();
					break;										
				case 0: break;
				}
				
			}
		});
	 }
	 
	 
	 /**
	  * Fills the movement-type selector with the types allowed for the supplier tagged on the
	  * button, or for a blank Fornecedor when none is tagged.
	  */
	 private class LoadTabTipoMov extends AsyncTask<String, Void, String> {
		 	
		 
		 /**
		  * Replaced in onPreExecute on the UI thread, so doInBackground never reads the button
		  * itself.
		  */
		 private Fornecedor mFor=new Fornecedor();

			@Override
			protected void onPostExecute(String result) {
				//preenche a lista
				eselTipoMov.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg,item_layout_esel);
				
				
				//tenta colocar por definição o ultimo que colocou
				String lastTipoMov=Funcoes.GetSettings_String(m_ctx, "eselTipoMov");
				// Only a non-empty saved key is applied to the rebuilt list.
				if (lastTipoMov.length()>0)
				{
					eselTipoMov.SetChave(lastTipoMov);
				}
				super.onPostExecute(result);
			}
		 
			 @Override
			protected void onPreExecute() {
					super.onPreExecute();
					if (butFornecedor.getTag()!=null)
				    mFor=(Fornecedor)butFornecedor.getTag();
				}
			 
			 @Override
			 protected String doInBackground(String... arg0) {									
					String retString="";
					Cursor cur;					
					StringBuilder sbQuery=new StringBuilder();					
					DB_Empresa dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
					dbe.open();
					
					// Only Modulo FF types are read; the AfectaFor filter depends on TipoFor,
					// while the AfectaStk filter is fixed.
					sbQuery.append("Select Codigo,Descricao,Modulo,AfectaFor,AfectaStk, GuiaTransp from TabTipoMov Where Modulo='FF' ");
					
					// TipoFor C also allows the C+ and D+ types; any other value is limited to S+,
					// S- and NA.
					if (mFor.TipoFor.equals("C"))
						sbQuery.append(" and (AfectaFor='C+' or AfectaFor='D+' or AfectaFor='S+' or AfectaFor='S-' or AfectaFor='NA') ");
					else
						sbQuery.append(" and (AfectaFor='S+' or AfectaFor='S-' or AfectaFor='NA') ");
					
					sbQuery.append("and (AfectaStk='E+' or AfectaStk='E-' or AfectaStk='NA') Order by Descricao ");
									
					cur=dbe.Database().rawQuery(sbQuery.toString(), null);									
										
					while(cur.moveToNext())		
					{					
						// Kind D suppliers also drop types with GuiaTransp=1, a filter applied in
						// code rather than in the SQL.
						if (mFor.TipoFor.equals("D") && cur.getInt(cur.getColumnIndex("GuiaTransp"))==1)
							continue;
						
						// Each type becomes key, field separator, display text, record separator;
						// for example, Codigo FC with Descricao Fatura gives FC + sep + " (FC)
						// Fatura" + sep.
						retString=retString+cur.getString(cur.getColumnIndex("Codigo"))+MainMod.Esel_SepField + " ("+cur.getString(cur.getColumnIndex("Codigo"))+") "+cur.getString(cur.getColumnIndex("Descricao"))+ MainMod.Esel_SepReg;									
					}
					
					cur.close();									
					dbe.close();
					return retString;
			 }   
		}       
	 
	 /**
	  * The third argument of add is the order value: the selection toggles use 1 to 3 and the
	  * document actions reuse their ids 10 to 30.
	  */
	 private ContextMenu CriaMenuContexto(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo ){
			
		 menu.setHeaderTitle("Opções diversas");		
		 menu.add(0, mnuContinuarAdicionar,30, "Continuar Documento");			
		 menu.add(0, mnuEditar, 10, "Editar Documento");				
		 menu.add(0, mnuEliminar, 20, "Eliminar Documento");						 
		 menu.add(0,MainMod.cmnuInverte,1,"Inverte");		
		 menu.add(0,MainMod.cmnuLigaTodos,2,"Liga Todos");
		 menu.add(0,MainMod.cmnuDesligaTodos,3,"Desliga Todos");
		 	
		 return menu;			 
	}
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {     
			// A blocked supplier is only warned about here and is still
			// stored. Adicionar refuses it later through Movimenta. The type list is rebuilt
			// because it depends on TipoFor.
			if((requestCode==MainMod.FRMFORNECEDORESPESQUISA) && (resultCode==RESULT_OK) && data!=null )
			{		
				Bundle rescanBundle=data.getExtras();		
				if (rescanBundle!=null)
				{						
					Fornecedor ret_Fornecedor=(Fornecedor)rescanBundle.getSerializable("FornecedorSel");
					
					if (ret_Fornecedor.Movimenta==0)
						new Alert(m_ctx).ShowInfoAlert("Atenção!", "Fornecedor bloqueado!\nNão pode fazer lançamentos!","OK");
					
					// The tag is what Adicionar and the type reload read; the text is only for
					// display.
					butFornecedor.setTag(ret_Fornecedor);	
					butFornecedor.setText(ret_Fornecedor.Codigo+" - "+ret_Fornecedor.Descricao);
											
					//recarrega o esel
					new LoadTabTipoMov().execute("");							
				}													
			}
					
			
			// The add and edit forms trigger a reload on any result code, cancel included.
			if (requestCode==MainMod.FRMRECOLHADOCFORADICIONAR || requestCode==MainMod.FRMRECOLHADOCFOREDITAR)
			{			
				// With quick-entry return enabled and records pending in m_nregistos_browse, the
				// browse screen opens first, and the reload waits for its result below.
				if (MainMod.EMP_VerLancaRapidoVoltar==1)
				{
					if (MainMod.m_nregistos_browse.size()>0 )
					{
					Intent it =frmBrowseLancamentos.GetBaseIntent(m_ctx, "docfor",0);
					startActivityForResult(it, MainMod.FRMBROWSELANCAMENTOS);
					}
					else
						{
						new LoadDocFor().execute("");  //recarrega a tabela
						}
				}
				else 
					new LoadDocFor().execute("");				
			}
			
			if (requestCode==MainMod.FRMBROWSELANCAMENTOS)
			{
				new LoadDocFor().execute("");
			}
			
			super.onActivityResult(requestCode, resultCode, data);
	}
	 
	 /**
	  * Keeps the list reference it is given, so flag changes and removals in m_tabela show after
	  * notifyDataSetChanged until LoadDocFor replaces both the list and the adapter.
	  */
	 public class DocsForAdapter extends BaseAdapter
	    {
		    private ArrayList<DocFor> elements;
		    private Context c;
		    
		    public DocsForAdapter(Context c,ArrayList<DocFor> objects) {
		        this.elements=objects;
		        this.c=c;
		    }
		    	    
		    @Override
		    public int getCount() {  
		        return elements.size();  
		    }  
		    
		    @Override
		    public Object getItem(int position) {
		         return elements.get(position);
		    }
		    
		    public void Remove(int index)
		    {    	
		        notifyDataSetChanged();
		    }
		    
		 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {  
		       
		        final DocFor docfor= elements.get(position);  
		        View v=convertView;  
		        LayoutInflater vi;  
		        if (v==null)   
		        {  
		            vi=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		                        
		            // Recycled rows keep their inflated layout, so inflation happens only when
		            // convertView is null.
		            if (bigscr)
		            	v=vi.inflate(R.layout.frmrecolhadocfor_row_tab,null);
		            else
		            	v=vi.inflate(R.layout.frmrecolhadocfor_row,null);  
		        }  
		      
		        CheckBox chksel=(CheckBox)v.findViewById(R.id.frmrecolhadocfor_row_chkSel);
		        chksel.setChecked(docfor.Enviar);
		        // The tag carries the row's DocFor and the listener is set again on each bind, so
		        // a recycled checkbox writes into the object now shown, not a previous one.
		        chksel.setTag(docfor);
		        chksel.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {			
						CheckBox chk=(CheckBox)v;							
						DocFor ret_doc=(DocFor)v.getTag();	
						ret_doc.Enviar=chk.isChecked();							
					}
				});
		        
		        TextView txtTipo=(TextView)v.findViewById(R.id.frmrecolhadocfor_row_txtTipo);
		        txtTipo.setText(docfor.Tipo);  
		        
		        TextView txtFornecedor=(TextView)v.findViewById(R.id.frmrecolhadocfor_row_txtFornecedor);
		        txtFornecedor.setText(docfor.Fornecedor);		        

		        TextView txtFornecedorNome=(TextView)v.findViewById(R.id.frmrecolhadocfor_row_txtFornecedorNome);
		        txtFornecedorNome.setText(docfor.NomeFornecedor);	        		        		        		                      
		        		               		       
		        return v;  
		    } 
			@Override
			public long getItemId(int position) {
				// The position doubles as the id.
				return position;
			}
	    }  


	 

	/**
	 * Reload cycle: progress dialog on the UI thread, LoadTabela in the background, then a fresh
	 * adapter over the new m_tabela.
	 */
	private class LoadDocFor extends AsyncTask<String, Void, String> {    	 
	    	
	    @Override
	    protected String doInBackground(String... a) {
	    	LoadTabela();
	    	return null;
	    }     
	    
	    
		 @Override
	     protected void onPreExecute() {	    	    	 
	    	 	dialog.setMessage("Aguarde por Favor");		    	 	
		        dialog.show();		      
		        super.onPreExecute();
		 }
	     /**
	      * Built with the activity as context when the task object is created, so each reload has
	      * its own dialog.
	      */
	     private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocFor.this);
	     
	      
	     @Override
	     protected void onPostExecute(String retString) {
	    	super.onPostExecute(retString);
	   	 	dialog.dismiss();		        

	   	 	//Carrega o Adapter para a listview  

	    	m_adapter=new DocsForAdapter(m_ctx,m_tabela);            
             // A new adapter is needed because LoadTabela created a new list object, while the old
             // adapter still holds the previous one.
             m_listview.setAdapter(m_adapter);     
        	//altera o tamanho
        	MainMod.setListViewHeightBasedOnChildren(m_listview);
        	if (m_loadFalhou)
        		new Alert(m_ctx).ShowInfoAlert("Atenção!", "Erro ao carregar os documentos!", "OK").show();
	   	 	
    	}
	   	 
      }  
	 
	 ///preenche a tabela principal
	 private  void LoadTabela()
		{			
		 // Errors are printed and reported when loading ends. m_tabela has already been replaced,
		 // so the list shows whatever was read before the failure.
		 m_loadFalhou=false;
		 try{
			 m_tabela= new ArrayList<DocFor>();
			 DB_Empresa dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);        	 
		     dbe.open();       	  	        	    	 
		     Cursor cur; 	        	 	     			
			StringBuilder sbQuery=new StringBuilder();		
			
			// DISTINCT gives one entry per Tipo and Fornecedor pair: three DocFor lines of type FC
			// for supplier F001 produce a single row. Lines with a non-empty NumEnc are left out.
			sbQuery.append("Select distinct DocFor.Tipo, DocFor.Fornecedor,Fornecedores.Descricao  from DocFor   inner join Fornecedores on docfor.fornecedor=fornecedores.codigo  Where IfNull(DocFor.NumEnc,'')=''  ");
			
			// This checkbox is read from the background thread; unticked shows only lines not yet
			// sent.
			if (chkVerEnviados.isChecked()==false)
			{
				sbQuery.append(" and  DocFor.enviado=0 ");
			}
			
			sbQuery.append(" order by DocFor.Tipo,DocFor.Fornecedor ");

			cur=dbe.Database().rawQuery(sbQuery.toString(), null);
		    if (cur!=null)
		    	{
		    	 if (cur.getCount()>0)
		    	 {	        	        		 		        	    
		    		 cur.moveToFirst();
		    		 do{
		    			
		    		DocFor doc=new DocFor();
		    		doc.Tipo=cur.getString(cur.getColumnIndex("Tipo"));
		    		doc.Fornecedor=cur.getString(cur.getColumnIndex("Fornecedor"));
		    		doc.NomeFornecedor=cur.getString(cur.getColumnIndex("Descricao"));
		    		m_tabela.add(doc);
		    		 }while(cur.moveToNext());
		    			
		    	 }    	
		    	cur.close();				
		    	}
		   
		    dbe.close();
		}
		catch (Exception ex)
		{	    	
				ex.printStackTrace();		        
				m_loadFalhou=true;
		}
	}
	 
	 
	/**
	 * Menu ids, also used as order values in CriaMenuContexto.
	 */
	private static int mnuEditar=10;
	private static int mnuEliminar=20;
	private static int mnuContinuarAdicionar=30;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == mnuEditar)
		{
			// The editor also receives whether sent documents are currently shown.
			Intent it=frmRecolhaDocForEditar.GetBaseIntent(m_ctx, m_utilizador, m_lastDocForSelected,chkVerEnviados.isChecked());
			startActivityForResult(it,MainMod.FRMRECOLHADOCFOREDITAR);
		}	
		else if (item.getItemId() == mnuContinuarAdicionar)
		{
			// liga o fornecedor						
			Fornecedor tmpFornecedor=new Fornecedor(m_ctx,m_lastDocForSelected.Fornecedor);			
			// The row's supplier and type are selected as if chosen by hand, then insertion opens
			// for that pair; the supplier object is built from its code alone.
			butFornecedor.setTag(tmpFornecedor);						
			butFornecedor.setText(tmpFornecedor.Codigo+" - "+tmpFornecedor.Descricao);					
			//liga o tipo de movimento					
			eselTipoMov.SetChave(m_lastDocForSelected.Tipo);

			
			//chama o activity de adicionar
			Intent it=frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx,"N",0,m_utilizador,MainMod.Vendedor,eselTipoMov.GetChave(),tmpFornecedor);
			startActivityForResult(it,MainMod.FRMRECOLHADOCFORADICIONAR);
		}
		
		else if (item.getItemId() == mnuEliminar)
		{			
			Alert alerta=new Alert(m_ctx);
			alerta.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do documento selecionado?", "Sim", "Não");
			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx, int val,String retstring,String tag,String custommsg) {
					
					switch (val)
					{
					case Alert.Button1:							
						DB_Empresa dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
						dbe.open();							
						// Only unsent lines of the pair are deleted, so with sent documents shown,
						// a sent group keeps its lines even though it leaves the list.
						dbe.Database().execSQL("delete from docfor where Enviado=0 and tipo=? and fornecedor=?",
								new Object[]{m_lastDocForSelected.Tipo, m_lastDocForSelected.Fornecedor});
						// Then every movement whose IdentificaOrigem no longer matches any
						// DocFor.Identifica is removed across the whole table, not only this
						// document's.
						String deleteMov="Delete from MVO_Movimentos Where (Select count(NumRegisto) from DocFor Where DocFor.Identifica = MVO_Movimentos.IdentificaOrigem)=0";						 
						dbe.ExecSQL(deleteMov);
						dbe.close();
						
						// The removal works because m_lastDocForSelected is the same object taken
						// from m_tabela by the click and menu handlers.
						m_tabela.remove(m_lastDocForSelected);
						m_adapter.notifyDataSetChanged();
						
						break;									
					case 0: break;
					}
					
				}
			});											
		}
		else if (item.getItemId()==MainMod.cmnuInverte)
		{			
			// These three toggles only change the in-memory Enviar flags that the Enviar button
			// counts; nothing is written to the database.
			for(DocFor docfor : m_tabela)
			{
				docfor.Enviar=!docfor.Enviar;
			}
			m_adapter.notifyDataSetChanged();
		}		
		else if (item.getItemId()==MainMod.cmnuLigaTodos)
		{			
			for(DocFor docfor : m_tabela)
			{
				docfor.Enviar=true;
			}
			m_adapter.notifyDataSetChanged();
		}
		else if (item.getItemId()==MainMod.cmnuDesligaTodos)
		{			
			for(DocFor docfor : m_tabela)
			{
				docfor.Enviar=false;
			}
			m_adapter.notifyDataSetChanged();
		}
		
			// Every branch ends in the default handling.
			return super.onContextItemSelected(item);
	}	

	

}
