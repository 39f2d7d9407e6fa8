/*
 * An Android form for creating or editing one row of the Obras table in the company database.
 * GetBaseIntent packs the mode, id, user and vendor code, and onCreate reads them back, picks a
 * layout and wires the buttons. Picker dialogs and the client search screen store the chosen
 * entity objects in their buttons' tags. Those tags are the shared state read by the save checks,
 * by GravaObra and by LoadEstadoObra. In mode "A", LoadObra fills the widgets and then chains
 * LoadEstadoObra; any other mode runs LoadEstadoObra directly, and GravaObra inserts or updates
 * the row before closing the screen.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

/**
 * Selections are not held in fields: butCliente, butVendedor, butTipoObra, butMaquina, butEstado
 * and butResponsavel each carry their chosen object as the view tag, and a null tag means nothing
 * has been chosen yet.
 */
public class frmRecolhaObras_Adicionar extends Activity {	
	/**
	 * Set in onCreate from Funcoes.IsBigDisplay; true selects the tab layout
	 * frmrecolha_obras_criar_tab.
	 */
	boolean		bigscr = false;
	/**
	 * Set by screen size in onCreate: 0 on big displays, R.layout.eselcustomitem_15 otherwise.
	 */
	int 		esel_item_layout = 0;	
	Context 	m_ctx;
	Utilizador 	m_utilizador; 
	Vendedor 	m_vendedor;
	/**
	 * Static, so it is shared by every instance. It is set in onStart and cleared only in
	 * onDestroy, so it stays true while the screen sits stopped in the back stack.
	 */
	private static  boolean m_iswindowopen = false;
	
	public static boolean	IsWindowOpen(){
		return m_iswindowopen;
	}
	
	/**
	 * The mode decides the flow: "N" gives a new record with a generated id. Any other value shows
	 * the edit title and saves with an update on id, but only "A" loads the existing row first.
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, String id, Utilizador utilizador, String VendedorCodigo) {
		Intent it = new Intent(ctx, frmRecolhaObras_Adicionar.class);
		Bundle params = new Bundle();		
		params.putString("Modo", modo);
		params.putString("Id", id);
		params.putSerializable("Utilizador", utilizador);
		params.putString("Vendedor", VendedorCodigo);
		it.putExtras(params);
		return it;
	}	
	@Override
    protected void onStart(){
		m_iswindowopen=true;
    	super.onStart();
    }
    @Override
	protected void onDestroy() { 
    	m_iswindowopen=false;
        super.onDestroy();
    }
    TextView	txtTitulo;
    EditText	txtDescricao;
    Edata		edatDataInicio;
    Ehora		ehoraInicio;
    TextView	tvTipoCliente;
    Button		butCliente;
    Button		butVendedor;
    Button		butTipoObra;
    Button		butResponsavel;
    Button		butMaquina;
    Edata		edatDataPrevista;
    Ehora		ehoraPrevista;
    CheckBox	chkAguardaRequisicao;
    EditText	txtObservacoes;
    EditText	txtNumRequisicao;
    Button		butGravar;
    Button		butCancelar;
    Button		butEstado;
    LinearLayout loCliDiv;
    EditText	txtNomeCli;
       
    /**
     * Both are replaced in onCreate from the extras, and m_modo.equals is then called directly, so
     * callers are expected to build the intent with GetBaseIntent.
     */
    String 		m_modo = "";
    String 		m_id = "";
    
    @Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
		m_ctx = frmRecolhaObras_Adicionar.this;
		
		Bundle params = getIntent().getExtras();
		m_utilizador = (Utilizador)params.getSerializable("Utilizador");
		m_vendedor = new Vendedor();
		// The vendor whose code came in the extras becomes the initial butVendedor selection
		// further down.
		m_vendedor.LoadVendedor(m_ctx, params.getString("Vendedor"));
		m_modo = params.getString("Modo");
		m_id   = params.getString("Id");
		
		setTitle("Obras");	   	
	   	// The two layouts must both define every view id looked up below, because the findViewById
	   	// casts run whichever layout was chosen.
	   	this.bigscr = Funcoes.IsBigDisplay(this); 
	   	if(this.bigscr){
	   		this.esel_item_layout = 0;
	   		setContentView(R.layout.frmrecolha_obras_criar_tab);
	   	}
	   	else{
	   		this.esel_item_layout = R.layout.eselcustomitem_15;
	   		setContentView(R.layout.frmrecolha_obras_criar);
	   	}
	    	   	
	   	txtTitulo = (TextView) findViewById(R.id.frmrecolha_obras_adicionar_txtTitulo);
	   	if(m_modo.equals("N"))
	   		txtTitulo.setText("Criação de Nova Obra");
	   	else
	   		txtTitulo.setText("Editar Obra");
	
	   	loCliDiv = (LinearLayout) findViewById(R.id.frmrecolha_obras_adicionar_loCliDiv);
	   	txtNomeCli = (EditText) findViewById(R.id.frmrecolha_obras_adicionar_txtNomeCli);
	   	
	   	edatDataInicio = (Edata) findViewById(R.id.frmrecolha_obras_adicionar_edatDataInicio);
	   	// Both dates start at today, so the rule that the expected date must not be earlier than
	   	// the start date holds until the user changes one of them.
	   	edatDataInicio.SetDataNow();
	   	edatDataPrevista = (Edata) findViewById(R.id.frmrecolha_obras_adicionar_edatDataPrevista);
	   	edatDataPrevista.SetDataNow();
	   	
	    ehoraInicio = (Ehora)findViewById(R.id.frmrecolha_obras_adicionar_edatHoraInicio);
	    ehoraPrevista = (Ehora)findViewById(R.id.frmrecolha_obras_adicionar_eHoraPrevista);
	   	txtDescricao = (EditText) findViewById(R.id.frmrecolha_obras_adicionar_txtDescricao);
	   	
	   	txtObservacoes = (EditText) findViewById(R.id.frmrecolha_obras_adicionar_txtObservacoes);
	   	chkAguardaRequisicao = (CheckBox) findViewById(R.id.frmrecolha_obras_adicionar_chkAguardaReguisicao);
	   	txtNumRequisicao = (EditText) findViewById(R.id.frmrecolha_obras_adicionar_txtNumRequisicao);
	 
	   	tvTipoCliente = (TextView) findViewById(R.id.tvTipoCliente);
	   	
       	//////////////////////////Cancelar////////////////////////////
	   	butCancelar = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butCancelar);
	   	butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without writing anything; GravaObra is the only path that touches the
				// database.
				finish();	
			}
		});
	   	
	   	butVendedor = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butVendedor);
	   	butVendedor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a vendor is picked, the tag is set even when its Codigo is blank. In that
				// case only the button text goes back to the prompt, so the null check in Gravar
				// still passes.
				PesqVendedor win = new PesqVendedor(m_ctx);
			   	win.setOnSelecionouListener(new PesqVendedor.onSelecionouListener() {
					@Override	
					public void onSelecionou(Vendedor vendedor) { 
						butVendedor.setText(vendedor.Codigo+" - "+vendedor.Descricao);
						if(vendedor.Codigo.trim().length()==0){
							butVendedor.setText("Clique para selecionar o vendedor");	
						}
						butVendedor.setTag(vendedor);						
					}	
			   	});
			   	win.show();		
			}
	   	});
    	// The tag is set here unconditionally to the vendor loaded from the extras, including one
    	// with an empty code.
    	butVendedor.setText(m_vendedor.Codigo+" - "+m_vendedor.Descricao);
    	if(m_vendedor.Codigo.trim().length()==0){
    		butVendedor.setText("Clique para selecionar o vendedor");
    	}
    	butVendedor.setTag(m_vendedor);
    	
    	butResponsavel = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butResponsavel);
	   	butResponsavel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking a responsible person is optional: GravaObra substitutes an empty
				// Responsavel when the tag is null.
				PesqResponsavel win = new PesqResponsavel(m_ctx);
			   	win.setOnSelecionouListener(new PesqResponsavel.onSelecionouListener() {
					@Override	
					public void onSelecionou(Responsavel resp) { 
						butResponsavel.setText(resp.Codigo+" - "+resp.Descricao); 

						if(resp.Codigo.trim().length()==0){
							butResponsavel.setText("Clique para selecionar o responsavel");	
						}
						butResponsavel.setTag(resp);
						
					}	
			   	});
			   	win.show();		
			}
	   	});
	   	
	   	/////////////////////////////////Gravar//////////////////////////						
	   	butGravar = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butGravar);
	   	// The checks run in a fixed order and stop at the first failure with an alert and the fail
	   	// sound: client, typed name for a generic client, vendor, machine when
	   	// MainMod.Config_MaquinaObrigatorio is 1, start date, expected date, date order,
	   	// description. Only when all pass does GravaObra start.
	   	butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cliente cli = (Cliente)butCliente.getTag();
				if(cli==null){					
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
			    	VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar o Cliente !", "OK").show();
					return;
				}
				// A client with Diversos 1 is generic, so the typed name in txtNomeCli is
				// required; it is saved as DesCliente.
				if(cli.Diversos==1&&txtNomeCli.getText().toString().trim().length()==0){
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
			    	VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que introduzir o nome do cliente !", "OK").show();
					return;
				}
				Vendedor vend = (Vendedor)butVendedor.getTag();
				if(vend==null){					
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
					VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar o vendedor !", "OK").show();
					 return;
				}				
				// These locals only serve the checks here; GravaObra rereads the tags and applies
				// its own empty defaults.
				TipoObra to = (TipoObra)butTipoObra.getTag();
				if(to==null){	
					to = new 	TipoObra();
				}
				Maquina maq = (Maquina)butMaquina.getTag();
				if(MainMod.Config_MaquinaObrigatorio==1){
					if(maq==null){						
						Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
						VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
						alert.ShowInfoAlert("Atenção!", "Tem que selecionar a Máquina !", "OK").show();
						return;
					}
				}
				if(maq==null){
					maq = new Maquina();
				}
				// The date-order check below is a plain String compareTo, so it orders dates
				// correctly only when getDataAMD returns fixed-width text with the largest unit
				// first.
				if(edatDataInicio.getDataAMD().trim().length()==0){
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
					VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar a Data !", "OK").show();
					 return;
				}else if(edatDataPrevista.getDataAMD().trim().length()==0){
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
					VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que selecionar a Data Prevista de Encerramento !", "OK").show();
					 return;
				}
				else if(edatDataPrevista.getDataAMD().compareTo(edatDataInicio.getDataAMD())<0){
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
					VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "A data de abertura não pode ser superior à de encerramento !", "OK").show();
					 return;
				}
				else if(txtDescricao.getText().toString().trim().length()==0){
					Alert alert = new Alert(frmRecolhaObras_Adicionar.this.m_ctx);
					VibraSounds.Play_Fail(frmRecolhaObras_Adicionar.this.m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que introduzir a descrição da obra !", "OK").show();
					return;
				}
					
					// A new task is created per click because an AsyncTask instance can be
					// executed only once.
					GravaObra go = new GravaObra();
					go.execute();
			}
	
	   	});
	   	
	
	   	//Cliente
	   	butCliente = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butCliente);
		 // Client choice goes through a separate activity; its result arrives in onActivityResult
		 // under the request code MainMod.FRMCLIENTESPESQUISA.
		 butCliente.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = frmClientesPesquisa.GetBaseIntent(m_ctx);	
					startActivityForResult(it, MainMod.FRMCLIENTESPESQUISA); 	
				}
		 });
		 
		 butTipoObra = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butTipoObra);
		 butTipoObra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type of work is optional; a blank pick resets the text but still stores the
					// object, whose Codigo is saved as TipoObra.
					PesqTipoObras win = new PesqTipoObras(m_ctx);
				   	win.setOnSelecionouListener(new PesqTipoObras.onSelecionouListener() {
						@Override	
						public void onSelecionou(TipoObra to) { 
							butTipoObra.setText(to.Codigo+" - "+to.Descricao); 

							if(to.Codigo.trim().length()==0){
								butTipoObra.setText("Clique para selecionar o tipo de obra");	
							}
							butTipoObra.setTag(to);
							
						}	
				   	});
				   	win.show();					
					
			}
		 });
		 butMaquina = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butMaquina);
		 butMaquina.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The machine's Ano is shown and later saved as MaquinaAno together with its
					// Codigo.
					PesqMaquinas win = new PesqMaquinas(m_ctx);
				   	win.setOnSelecionouListener(new PesqMaquinas.onSelecionouListener() {
						@Override	
						public void onSelecionou(Maquina maq) { 
							butMaquina.setText(maq.Codigo+" - "+maq.Descricao+" - "+maq.Ano);
							if(maq.Codigo.trim().length()==0){
								butMaquina.setText("Clique para selecionar a máquina");	
							}
							butMaquina.setTag(maq);
						}	
				   	});
				   	win.show();		
				}
				});
				 
			 butEstado = (Button) findViewById(R.id.frmrecolha_obras_adicionar_butEstado);
			 butEstado.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Lists the codes of table TabEstadosObras from the company database; the
						// chosen CodDesc replaces the default state set by LoadEstadoObra.
						PesqTabCodDesc ptcd = new PesqTabCodDesc(m_ctx, "TabEstadosObras", "Estado da Obra", MainMod.DB_EmpresaName);
						ptcd.setOnSelecionouListener(new PesqTabCodDesc.onSelecionouListener() {									
							@Override
							public void onSelecionou(CodDesc codDesc) {
								butEstado.setText(codDesc.Codigo+" - "+codDesc.Descricao);
								if(codDesc.Codigo.trim().length()==0){
									butEstado.setText("Clique para selecionar o estado da obra");	
								}
								butEstado.setTag(codDesc);
							}
						});
						ptcd.show();	
					}
			 });
			 
			 // LoadObra starts LoadEstadoObra itself after it has put the stored state code in
			 // butEstado's tag. In new mode the tag is still null, so LoadEstadoObra falls back to
			 // the opening state.
			 if(m_modo.equals("A")){
				 LoadObra lp = new LoadObra();
				 lp.execute();				 
			 }
			 else{
				 LoadEstadoObra led = new LoadEstadoObra();
				 led.execute();
			 }
	   		  
		}
    			
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        	
		// Only the client search result is handled here; other request codes go straight to the
		// superclass.
		if(requestCode==MainMod.FRMCLIENTESPESQUISA){
			if(resultCode==Activity.RESULT_OK){
        		if(data != null){
        			Bundle bundle = data.getExtras();
        			if(bundle != null){ 
        				Cliente cliente = (Cliente)bundle.getSerializable("ClienteSel");
        					// A client with Movimenta 0 is rejected: the previous selection stays,
        					// and the early return also skips the superclass call.
        					if (cliente.Movimenta==0)
            				{
            					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Cliente Bloqueado!\nNão pode fazer lançamentos!", "OK");
            					return;
            				}
							butCliente.setTag(cliente);
							butCliente.setText(cliente.Codigo+" - "+cliente.Descricao);
							
							// Must follow setTag, since setTvTipoCliente reads the client back
							// from butCliente's tag.
							setTvTipoCliente();
							
							// loCliDiv holds the typed name field needed for generic clients; it
							// is hidden otherwise.
							if(cliente.Diversos==1){
								loCliDiv.setVisibility(View.VISIBLE);
							}
							else{
								loCliDiv.setVisibility(View.GONE);
							}
							
							// When MainMod.Config_ObrasVerObservaCliente is 1 and the client has
							// notes, they are shown with its code and name.
							if(MainMod.Config_ObrasVerObservaCliente==1&&cliente.Observa.trim().length()>0){
								new Alert(m_ctx).ShowInfoAlert("Atenção!", cliente.Codigo + " - " + cliente.Descricao + "\n\n" + cliente.Observa, "OK");
							}        			    
        			}
        		}
    		}
        }
		
		super.onActivityResult(requestCode, resultCode, data);
	}
		
    //--------------------------------FUNÇÕES AUXILIARES-----------------------------
    
    private class LoadObra extends AsyncTask<String, Void, Obra>{
		
		/**
		 * Built with the activity as its window owner when the task is constructed, shown in
		 * onPreExecute and dismissed at the end of onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaObras_Adicionar.this);
		private String DesCliente = "";
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();			
			super.onPreExecute();
		}
		
		@Override
		protected Obra doInBackground(String... params) {
			Obra obr = new Obra();
			try{
				DB_Empresa mes4DB;

				mes4DB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				mes4DB.open();
				

				// The inner join on Clientes means an obra whose client code has no Clientes row
				// yields no row at all.
				Cursor c = mes4DB.Database().rawQuery("Select Obras.*, Clientes.Descricao as NomeCli from Obras " +
						" inner join Clientes on Obras.cliente=Clientes.codigo" +
						"  where id=? ", new String[] {m_id});
				// When no row matches, the Obra is returned with its default field values and the
				// widgets are filled from those.
				if(c != null){
					if(c.getCount()>0){
						if(c.moveToFirst())
						{
							DesCliente = c.getString(c.getColumnIndex("DesCliente"));						
							obr.Codigo = c.getString(c.getColumnIndex("Codigo"));
							obr.ID = c.getString(c.getColumnIndex("id"));
							obr.Descricao = c.getString(c.getColumnIndex("Descricao"));
							obr.Cliente = c.getString(c.getColumnIndex("Cliente"));
							obr.TipoObra = c.getString(c.getColumnIndex("TipoObra"));
							obr.DataInicio = c.getString(c.getColumnIndex("DataInicio"));
							obr.HoraInicio = c.getString(c.getColumnIndex("HoraInicio"));
							obr.DataPrevista = c.getString(c.getColumnIndex("DataPrevista"));
							obr.HoraPrevista = c.getString(c.getColumnIndex("HoraPrevista"));
							obr.Maquina = c.getString(c.getColumnIndex("Maquina"));
							obr.MaquinaAno = c.getString(c.getColumnIndex("MaquinaAno"));
							obr.Observacoes = c.getString(c.getColumnIndex("Observacoes"));
							obr.NumRequisicao = c.getString(c.getColumnIndex("NumRequisicao"));					
							obr.AguardarRequisicao = c.getInt(c.getColumnIndex("AguardarRequisicao"));					
							obr.Estado = c.getString(c.getColumnIndex("Estado"));		
							obr.Responsavel = c.getString(c.getColumnIndex("Responsavel"));
						}
					}
					c.close();
					c=null;					
				}
				mes4DB.close();
				mes4DB=null;	
			  }
			  catch(Exception ex){
 	  	    		ex.printStackTrace();
			 }
			return obr;
		}

		@Override
		protected void onPostExecute(Obra result) {
			// Runs on the UI thread: each related entity is reloaded by its code through its own
			// Load method and stored as a tag, as the pickers would do.
			super.onPostExecute(result);
			txtDescricao.setText(result.Descricao);
			Cliente cl = new Cliente();
			cl.LoadDBCliente(m_ctx, result.Cliente);
			butCliente.setTag(cl);
			butCliente.setText(cl.Codigo+" - "+cl.Descricao);
			// The saved free-text name is restored only for generic clients; others keep the name
			// field hidden.
			if(cl.Diversos==1){
				loCliDiv.setVisibility(View.VISIBLE);
				txtNomeCli.setText(DesCliente);
			}
			else{
				loCliDiv.setVisibility(View.GONE);
			}
			
			setTvTipoCliente();
			
			TipoObra to = new TipoObra();
			to.LoadTipoObra(m_ctx, result.TipoObra);
			butTipoObra.setTag(to);
			butTipoObra.setText(to.Codigo+" - "+to.Descricao);
			edatDataInicio.setDataAMD(result.DataInicio);
			ehoraInicio._setHoraHH_MM(result.HoraInicio);
			edatDataPrevista.setDataAMD(result.DataPrevista);
			ehoraPrevista._setHoraHH_MM(result.HoraPrevista);
			Maquina maq = new Maquina();
			maq.LoadMaquina(m_ctx, result.Maquina, result.MaquinaAno);
			butMaquina.setTag(maq);
			if(maq.Codigo.trim().length()>0){
				butMaquina.setText(maq.Codigo + " - " + maq.Descricao+" - "+maq.Ano);
			}
			else{
				butMaquina.setText("Clique para selecionar a máquina");
			}
			chkAguardaRequisicao.setChecked(result.AguardarRequisicao==1?true:false);
			txtNumRequisicao.setText(result.NumRequisicao);
			txtObservacoes.setText(result.Observacoes);
			
			// Only the state code is known here; LoadEstadoObra looks up its description and
			// replaces this tag with the full record.
			CodDesc cd;
			cd = new CodDesc();
			cd.Codigo = result.Estado;
			butEstado.setTag(cd);
						
			Responsavel rp;
			rp = new Responsavel();
			rp.LoadResponsavel(m_ctx, result.Responsavel);			
			butResponsavel.setTag(rp);
			
			
			if(rp.Codigo.trim().length()>0){
				butResponsavel.setText(rp.Codigo + " - " + rp.Descricao);
			}
			else{
				butResponsavel.setText("Clique para selecionar o responsável");
			}						
			
			// The state lookup is chained only after the tag above is set, so it resolves the
			// stored code instead of the default.
			dialog.dismiss();
			LoadEstadoObra led = new LoadEstadoObra();
			led.execute();
		}
    	
    }
    
    /**
     * Resolves butEstado to a full code and description: the stored code when the tag has one, or
     * else the row whose Aplicacao is "AB".
     */
    private class LoadEstadoObra extends AsyncTask<Void, Void, Void>{
    	private CodDesc mRet = new CodDesc();   	
    	private String mCodigo = "";
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();   	
    		try{
    			// Read in onPreExecute because it runs on the UI thread, before doInBackground on
    			// the worker.
    			CodDesc cd = (CodDesc)butEstado.getTag();
    			if(cd!=null){
    				mCodigo = cd.Codigo;
    			}    				
    		}
    		catch(Exception ex){ }			
    	}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor c = null;
			DB_Empresa mes4DB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try{	    		
				mes4DB.open(); 
				// Sem estado definido, usa o estado de abertura
				if(mCodigo.trim().length()==0){
					// Queries are bound with parameters, so the state code is passed as a value
					// and not joined into the SQL text.
					c = mes4DB.Database().rawQuery("Select Codigo, Descricao from TabEstadosObras Where Aplicacao=?", new String[] {"AB"}); 	
				}
				else{
					c = mes4DB.Database().rawQuery("Select Codigo, Descricao from TabEstadosObras Where Codigo=?", new String[] {mCodigo});
				}
				// Only the first matching row is used; if several states carry Aplicacao "AB",
				// whichever the cursor returns first wins.
				if(c.moveToNext()){
					mRet.Codigo = c.getString(c.getColumnIndex("Codigo"));
					mRet.Descricao = c.getString(c.getColumnIndex("Descricao"));					
				}
				c.close();
			}
			catch (Exception ex) { }
			finally{
				// Errors in the lookup are swallowed, leaving mRet as an empty CodDesc, which
				// onPostExecute treats as not found.
				if(mes4DB.Database().isOpen()){
					mes4DB.close();	         			
        		}  
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);  
			// When nothing was found, the tag is reset to an empty CodDesc and the button text is
			// left unchanged.
			if(mRet.Codigo.length()>0){
				butEstado.setText(mRet.Codigo+" - "+mRet.Descricao);
				butEstado.setTag(mRet);
			}
			else{
				butEstado.setTag(new CodDesc());
			}
		}
    	
    }
  
  /**
   * Shows the label "Cliente apenas a pronto" only for a client with TipoCli "D" when
   * MainMod.Config_MostraTipoCli is 1. With no client the label is hidden, and with the setting
   * off its visibility is left as it was.
   */
  private void setTvTipoCliente(){
	Cliente cli = null;
	try{
		cli = (Cliente)butCliente.getTag(); 
	}
	catch(Exception ex){
			
	}
	  
	if (cli != null) {
		if(MainMod.Config_MostraTipoCli==1){
			if(cli.TipoCli.equals("D")){
				tvTipoCliente.setVisibility(View.VISIBLE);
				tvTipoCliente.setText("Cliente apenas a pronto");
			}
			else{
				tvTipoCliente.setVisibility(View.GONE);
			}			
		}

	}
	else{
		tvTipoCliente.setVisibility(View.GONE);			
	}
	  
  }
  
  /**
   * Saves the form: onPreExecute copies every widget value into these fields on the UI thread, so
   * doInBackground works only on the copies.
   */
  private class GravaObra extends AsyncTask<Void, Void, Boolean>{

      private String mDescricao = "" ;
      private String mDataInicio = "";
      private String mHoraInicio = "";
      private String mDataPrevista = "";
      private String mHoraPrevista = "";
      private String mVendedor = "";
      private String mTipoObra = "";
      private String mMaq = "";
      private String mMaqAno = "";
      private String mRequisicao = "";
      private int    mAguardaRequisicao = 0;
      private String mObservacoes = "";
      private String mCliente = "";
      private String mDescCliente = "";
      private String mEstado = "";
      private String mException = "";
      private String mResponsavel = "";
	
      
      @Override
      protected void onPreExecute() {
    	  super.onPreExecute();
    	  // Client and vendor are used without null defaults; the Gravar checks guarantee both
    	  // tags are set before this task is executed.
    	  Cliente c = (Cliente)butCliente.getTag();
	  	  Vendedor v = (Vendedor)butVendedor.getTag();
	  	  
	  	  TipoObra to = (TipoObra)butTipoObra.getTag();
	  	  if(to==null){
	  		  to = new TipoObra();
	  	  }
	  	  Maquina m = (Maquina)butMaquina.getTag();
	  	  if(m==null){
	  		  m = new Maquina();
	  	  }
	  	  
	  	  CodDesc cd = (CodDesc)butEstado.getTag();
	  	  if(cd==null){
	  		  cd = new CodDesc();
	  	  }
	  	  mEstado = cd.Codigo;
	  	
	  	  mDescricao = txtDescricao.getText().toString();
	  	  mDataInicio = edatDataInicio.getDataAMD();
	  	  mHoraInicio = ehoraInicio._getHoraHH_MM();
		  mHoraPrevista = ehoraPrevista._getHoraHH_MM();
	  	  mDataPrevista = edatDataPrevista.getDataAMD();
	  	  mVendedor = v.Codigo;
	  	  mTipoObra = to.Codigo;
	  	  mMaq = m.Codigo;
	  	  mMaqAno = m.Ano;
	  	  mRequisicao = txtNumRequisicao.getText().toString();
	  	  // The checkbox is stored as an integer, read back in LoadObra where 1 means checked.
	  	  mAguardaRequisicao = Funcoes.BoolToInt(chkAguardaRequisicao.isChecked());
	  	  mObservacoes = txtObservacoes.getText().toString();
		  mCliente = c.Codigo;
		  mDescCliente = txtNomeCli.getText().toString();
	  	  
		  Responsavel rp = (Responsavel)butResponsavel.getTag();
		  if(rp==null){
			  rp = new Responsavel();
		  }
		  mResponsavel = rp.Codigo;
      }
      
      
	@Override
	protected Boolean doInBackground(Void... params) {
		DB_Empresa mEsTablet = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		Boolean mSucess = false;
		
		try{
			mEsTablet.open();	

			ContentValues cv = new ContentValues();
			// Only a new record gets an id, an upper-case random UUID wrapped in braces; an update
			// keeps the existing id and matches it in the where clause.
			if(m_modo.equals("N")){
				cv.put("id", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
			}
	    			    	
	    	// Codigo, SyncStatus, NumeroDoc and AnoDoc are written as empty strings on insert and
	    	// on update alike, so saving an edit clears them too.
	    	cv.put("Codigo", "");
	    	cv.put("Descricao", mDescricao);
	    	cv.put("DataInicio", mDataInicio);
	    	// A blank hour is stored as "00:00" so both hour columns always get a value.
	    	if(mHoraInicio.trim().length()==0){
	    		mHoraInicio = "00:00";
	    	}
	    	if(mHoraPrevista.trim().length()==0){
	    		mHoraPrevista = "00:00";
	    	}
	    	cv.put("HoraInicio", mHoraInicio);
	    	cv.put("DataPrevista", mDataPrevista);
	    	cv.put("HoraPrevista", mHoraPrevista);
	    	cv.put("Vendedor", mVendedor);
	    	cv.put("TipoObra", mTipoObra);
	    	cv.put("Maquina", mMaq);
	    	cv.put("MaquinaAno", mMaqAno);
	    	cv.put("NumRequisicao", mRequisicao);
	    	cv.put("AguardarRequisicao", mAguardaRequisicao);
	    	cv.put("Observacoes", mObservacoes);
	    		    		
	    	//Meter Cliente nos parametros
	    	cv.put("Cliente", mCliente);
	    	cv.put("DesCliente", mDescCliente);
			    			    	
	    	cv.put("SyncStatus", "");
	    	cv.put("NumeroDoc", "");
	    	cv.put("AnoDoc", "");
	    	
	    	cv.put("Estado", mEstado);
	    	
	    	cv.put("Responsavel", mResponsavel);
	    	
	    	if(m_modo.equals("N")){
	    		// insertOrThrow raises on failure instead of returning -1, so a rejected insert
	    		// reaches the catch and its message is shown.
	    		mEsTablet.Database().insertOrThrow("Obras", "", cv);
	    	}
	    	else{
	    		// DB_Empresa.Update applies the values to the row whose id is m_id.
	    		mEsTablet.Update("Obras", cv, "id=?", m_id);
	    	}
	    	
	    	mSucess = true;		       		
		}
		catch(Exception ex){     	 
			// Kept so onPostExecute can show the failure in a toast; mSucess stays false.
			mException = ex.getMessage();			
		}
		finally{
			// Closed in finally so the database is released on both success and failure.
			if(mEsTablet.Database().isOpen()){
				mEsTablet.Database().close();				
			}
		}
		
		return mSucess;		
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
    	super.onPostExecute(result);
    	// On success the screen closes without setting a result; on failure it stays open with the
    	// entered data intact.
    	if(result){
    		finish();
    	}
    	else{
    		Toast.makeText(m_ctx, mException, Toast.LENGTH_LONG).show();
    	}
	}
  }
}
