/*
 * Shows a filter screen for an online search, loads its pick lists from a server, and returns the
 * chosen filters to the calling activity as result extras. onCreate fills the fields from the
 * launch intent and then from saved state, shows or hides fields according to the "tabela" extra,
 * and starts GetTabelasPesq_OL. That task calls a SOAP service, decodes its Base64 reply and
 * writes it over a local database file. Only after that write succeeds are the group, family and
 * subfamily tasks started; each reads its table from that file and reapplies the pending key.
 * mSavedState, mtabela and lastErrorMsg are shared between the activity and these tasks.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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

public class frmPesquisa_OL_Filtros extends AppBaseActivity {

	/**
	 * Set once in onCreate from Funcoes.IsBigDisplay and used only to choose between the tablet
	 * layout and the normal layout.
	 */
	private boolean isBigDisplay;
	private Esel eselGrupo, eselFamilia, eselSubFamilia;
	private EditText txtCodigo, txtDescricao, txtContribuinte;
	LinearLayout loContribuinte;
	ImageButton butSeleccionar;
	private Context mctx;
	/**
	 * Written by the download task on its background thread and read in its onPostExecute to build
	 * the error alert; it is cleared at the start of every download.
	 */
	String lastErrorMsg = "";
	/**
	 * Comes only from the launch intent. It both chooses which fields are visible and is sent to
	 * the service as "tabela". If the value matches none of the four known tables, the layout is
	 * left as it is.
	 */
	private String mtabela="";
	/**
	 * Kept because the list tasks finish after onCreate has returned; they and ChaveAGuardar need
	 * the restored keys to reselect items once the lists exist.
	 */
	private Bundle mSavedState;
	private GetTabelasPesq_OL ttask_gettabelapesq;
	
	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt a doInBackground that is already running, but it stops
		// onPostExecute from running, so no list tasks or alerts follow. The dialog is dismissed
		// here because the task will no longer do it.
		if (ttask_gettabelapesq != null)
		{
			ttask_gettabelapesq.cancel(false);
			ttask_gettabelapesq.dialog.dismiss();
		}
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Paired with unRegisterBaseActivityReceiver in onDestroy.
		registerBaseActivityReceiver();
				
		mctx=this;
		mSavedState = savedInstanceState;
		
		isBigDisplay = Funcoes.IsBigDisplay(this);
		
		if (isBigDisplay)
			setContentView(R.layout.frmpesquisa_ol_filtros_tab);
		else
			setContentView(R.layout.frmpesquisa_ol_filtros);
		
		eselGrupo = (Esel) findViewById(R.id.frmpesquisa_ol_filtros_eselGrupo);
		eselFamilia = (Esel) findViewById(R.id.frmpesquisa_ol_filtros_eselFamilia);
		eselSubFamilia = (Esel) findViewById(R.id.frmpesquisa_ol_filtros_eselSubFamilia);
		txtCodigo = (EditText) findViewById(R.id.frmpesquisa_ol_filtros_txtCodigo);
		txtDescricao = (EditText) findViewById(R.id.frmpesquisa_ol_filtros_txtDescricao);
		txtContribuinte = (EditText) findViewById(R.id.frmpesquisa_ol_filtros_txtContribuinte);			
		butSeleccionar = (ImageButton) findViewById(R.id.frmpesquisa_ol_filtros_butSeleccionar);	
		loContribuinte=(LinearLayout)findViewById(R.id.frmpesquisa_ol_filtros_loContribuinte);
		
		// Qualquer accao do teclado aplica os filtros
		txtCodigo.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
				// Any editor action, such as Done or Enter, goes straight to the select button's
				// handler, which returns the result and closes the screen. Returning false leaves
				// the default editor handling in place.
				butSeleccionar.performClick();
					return false;
					
				}
		});
		txtDescricao.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
				butSeleccionar.performClick();
					return false;
					
				}
		});
		txtContribuinte.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
				butSeleccionar.performClick();
					return false;
					
				}
		});
		
		
		//Clique no Botao para Seleccionar
		butSeleccionar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {						
				
				// The extra keys match the ones read from the launch intent, so a caller can pass
				// this result back on its next launch to prefill the form. Text fields are passed
				// through Funcoes.LimpaStringsChrEsp before they are stored; the selector keys are
				// not.
				Intent mIntent = new Intent();
				
				Bundle bunpasspar=new Bundle();		
				bunpasspar.putString("grupo",  eselGrupo.GetChave());
				bunpasspar.putString("familia", eselFamilia.GetChave());
				bunpasspar.putString("subfamilia", eselSubFamilia.GetChave());
				bunpasspar.putString("codigo", Funcoes.LimpaStringsChrEsp(txtCodigo.getText().toString()));
				bunpasspar.putString("descricao", Funcoes.LimpaStringsChrEsp(txtDescricao.getText().toString()));	
				bunpasspar.putString("contribuinte",Funcoes.LimpaStringsChrEsp(txtContribuinte.getText().toString()));
								
				mIntent.putExtras(bunpasspar);				
				// Concluiu passagem dos dados para o RESULT
	            setResult(RESULT_OK, mIntent);
	            finish();
					
																			
			}
			
		});
		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
					// Because false is returned, the long press is not consumed. Releasing the
					// button still runs the click handler, which applies the filters.
					Toast.makeText(mctx, "Aplicar os filtros selecionados", Toast.LENGTH_LONG).show();					
								
				return false;
			}
		});

		
		//verifica se tem algo no Intent 
		Bundle bunget = getIntent().getExtras();
		// Intent values are applied first and saved state second, so after a rotation the user's
		// edits override what the caller passed. The selector lists are still empty at this point;
		// the load tasks reapply these keys once their lists arrive.
		if (bunget != null)
		{
			if (bunget.containsKey("grupo"))
				eselGrupo.SetChave(bunget.getString("grupo"));
			if (bunget.containsKey("familia"))
				eselFamilia.SetChave(bunget.getString("familia"));
			if (bunget.containsKey("subfamilia"))
				eselSubFamilia.SetChave(bunget.getString("subfamilia"));
			if (bunget.containsKey("codigo"))
				txtCodigo.setText(bunget.getString("codigo"));
			if (bunget.containsKey("descricao"))
				txtDescricao.setText(bunget.getString("descricao"));
			if (bunget.containsKey("contribuinte"))
				txtContribuinte.setText(bunget.getString("contribuinte"));
			// tabela is never put into saved state. After a rotation it is read again from the
			// intent, which the activity keeps.
			if (bunget.containsKey("tabela"))
				mtabela = bunget.getString("tabela");
		}
		
		//verifica para repor info anterior (ROTATE)
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("grupo"))
				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
			if (savedInstanceState.containsKey("familia"))
				eselFamilia.SetChave(savedInstanceState.getString("familia"));
			if (savedInstanceState.containsKey("subfamilia"))
				eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));
			if (savedInstanceState.containsKey("codigo"))
				txtCodigo.setText(savedInstanceState.getString("codigo"));
			if (savedInstanceState.containsKey("descricao"))
				txtDescricao.setText(savedInstanceState.getString("descricao"));
			if (savedInstanceState.containsKey("contribuinte"))
				txtContribuinte.setText(savedInstanceState.getString("contribuinte"));
		}
		
		// The comparison is case-insensitive, so "Clientes" and "CLIENTES" both take the customers
		// branch. Only customers and suppliers show the taxpayer field.
		if (mtabela.toLowerCase().equals("produtos"))
		{
			setTitle( "Filtros para Produtos");
			loContribuinte.setVisibility(View.GONE);
		}
		else if (mtabela.toLowerCase().equals("clientes"))
		{
			setTitle("Filtros para Clientes");	
			loContribuinte.setVisibility(View.VISIBLE);
		}
		else if (mtabela.toLowerCase().equals("fornecedores"))
		{
			setTitle("Filtros para Fornecedores");
			loContribuinte.setVisibility(View.VISIBLE);
		}
		else if  (mtabela.toLowerCase().equals("obras"))
		{
			//Campos nao aplicaveis a OBRAS
			((TextView)findViewById(R.id.frmpesquisa_ol_filtros_tvGrupo)).setVisibility(View.GONE);		
			// For "obras", the three selectors and their labels are hidden, but their lists are
			// still downloaded and loaded.
			eselGrupo.setVisibility(View.GONE);
			((TextView)findViewById(R.id.frmpesquisa_ol_filtros_tvFamilia)).setVisibility(View.GONE);		
			eselFamilia.setVisibility(View.GONE);
			((TextView)findViewById(R.id.frmpesquisa_ol_filtros_tvSubFamilia)).setVisibility(View.GONE);		
			eselSubFamilia.setVisibility(View.GONE);
			loContribuinte.setVisibility(View.GONE);
		}
		
		//Carrega Tabelas de Pesquisa from Online
		ttask_gettabelapesq = new GetTabelasPesq_OL();
		// Runs on every create, including after rotation, so the lists are downloaded again each
		// time.
		ttask_gettabelapesq.execute();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		// The selectors go through ChaveAGuardar, so a rotation during the download does not lose
		// the keys that are still waiting to be applied.
		outBundle.putString("grupo", ChaveAGuardar(eselGrupo, "grupo"));
		outBundle.putString("familia", ChaveAGuardar(eselFamilia, "familia"));
		outBundle.putString("subfamilia", ChaveAGuardar(eselSubFamilia, "subfamilia"));
		outBundle.putString("codigo", txtCodigo.getText().toString());
		outBundle.putString("descricao", txtDescricao.getText().toString());	
		outBundle.putString("contribuinte", txtContribuinte.getText().toString());	

	}
	
	//Enquanto a lista não chegou (download em curso), guarda a chave que ainda está por aplicar
	private String ChaveAGuardar(Esel esel, String chave) {
		// If the selector already holds its list, its current key is saved. Otherwise the key
		// still waiting to be applied is returned. For example, if the screen rotates while the
		// download is running, getCount is 0, so the "grupo" value from the earlier state or
		// intent is saved instead of reading the empty selector.
		if (esel.getCount() > 0)
			return esel.GetChave();
		// When saved state exists, the intent is not consulted at all, so a key that is missing
		// from saved state becomes an empty string.
		Bundle bunget = (mSavedState != null) ? mSavedState : getIntent().getExtras();
		return (bunget != null && bunget.containsKey(chave)) ? bunget.getString(chave) : "";
	}
	
//Classe Privada para obter/Descarregar o Esel para Grupos
	private class LoadEselGrupos extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String liscodesc) {
			// SetLista splits the string built by doInBackground into code and description pairs.
			// The key can only be reselected after this call, which is why it is set again right
			// afterwards.
			eselGrupo.SetLista(liscodesc, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			//verifica se tem algo no estado anterior ou no Intent para dar o Set
			Bundle bunget = (mSavedState != null) ? mSavedState : getIntent().getExtras();
			if (bunget != null)
			{
				if (bunget.containsKey("grupo"))
					eselGrupo.SetChave(bunget.getString("grupo"));
			}
			super.onPostExecute(liscodesc);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();		

		}

		@Override
		protected String doInBackground(Void... params) {

			String liscodesc = "";

			// Opens the database file that GetTabelasPesq_OL has just written. These tasks must
			// not start before that write finishes.
			DB_Transf mdb = new DB_Transf(mctx,MainMod.DB_Online_Transf_Pesq);
			mdb.open();		
			
			StringBuilder lis = new StringBuilder();
			lis.append(MainMod.Esel_SepField + "Todos" + MainMod.Esel_SepReg);

			String strquery = "";
			strquery = " Select Codigo,Descricao from grupos order by descricao";
			
			Cursor cursor = mdb.Database().rawQuery(strquery, null);		
			
			while (cursor.moveToNext()) {

				lis.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lis.append(MainMod.Esel_SepField);
				lis.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				lis.append(MainMod.Esel_SepReg);

			}
			cursor.close();

			mdb.close();

			liscodesc = lis.toString();

			return liscodesc;
		}
	}
	//Classe Privada para obter/Descarregar o Esel para Familias
	private class LoadEselFamilia extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String liscodesc) {
			// Same flow as the group list, applied to the family selector and the "familia" key.
			eselFamilia.SetLista(liscodesc, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			//verifica se tem algo no estado anterior ou no Intent para dar o Set
			Bundle bunget = (mSavedState != null) ? mSavedState : getIntent().getExtras();
			if (bunget != null)
			{
				if (bunget.containsKey("familia"))
					eselFamilia.SetChave(bunget.getString("familia"));
			}
			super.onPostExecute(liscodesc);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {

			String liscodesc = "";

			DB_Transf mdb = new DB_Transf(mctx,MainMod.DB_Online_Transf_Pesq);
			mdb.open();
			
			StringBuilder lis = new StringBuilder();
			// Same empty-code leading entry as the groups list, labelled "Todas".
			lis.append(MainMod.Esel_SepField + "Todas" + MainMod.Esel_SepReg);

			String strquery = "";
			strquery = " Select Codigo,Descricao from Familias order by Descricao ";
			
			Cursor cursor = mdb.Database().rawQuery(strquery, null);		
			
			while (cursor.moveToNext()) {

				lis.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lis.append(MainMod.Esel_SepField);
				lis.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				lis.append(MainMod.Esel_SepReg);

			}
			cursor.close();

			mdb.close();

			liscodesc = lis.toString();

			return liscodesc;
		}
	}
	//Classe Privada para obter/Descarregar o Esel para SubFamilias
	private class LoadEselSubFamilia extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String liscodesc) {
			// Same flow again, for the subfamily selector and the "subfamilia" key.
			eselSubFamilia.SetLista(liscodesc, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			//verifica se tem algo no estado anterior ou no Intent para dar o Set
			Bundle bunget = (mSavedState != null) ? mSavedState : getIntent().getExtras();
			if (bunget != null)
			{
				if (bunget.containsKey("subfamilia"))
					eselSubFamilia.SetChave(bunget.getString("subfamilia"));
			}
			super.onPostExecute(liscodesc);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {

			String liscodesc = "";

			DB_Transf mdb = new DB_Transf(mctx,MainMod.DB_Online_Transf_Pesq);
			mdb.open();
			
			StringBuilder lis = new StringBuilder();
			lis.append(MainMod.Esel_SepField + "Todas" + MainMod.Esel_SepReg);

			String strquery = "";
			// The rows come out ordered by description, after the leading entry.
			strquery = " Select Codigo,Descricao from SubFamilias order by Descricao ";
			
			Cursor cursor = mdb.Database().rawQuery(strquery, null);		
			
			while (cursor.moveToNext()) {

				lis.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lis.append(MainMod.Esel_SepField);
				lis.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				lis.append(MainMod.Esel_SepReg);

			}
			cursor.close();

			mdb.close();

			liscodesc = lis.toString();

			return liscodesc;
		}
	}
	//*****************************Utiliza WS criado para ANDROID "AutilService"
		//AUtil_OL_PesquisaFiltros - (Servidor/AutilService)

		private class GetTabelasPesq_OL extends AsyncTask<Void, Void, Boolean> {
			
			/**
			 * Built with the activity as its context. onDestroy dismisses it when the task is
			 * abandoned.
			 */
			@SuppressWarnings("deprecation")
			private final ProgressDialog dialog = new ProgressDialog(
					frmPesquisa_OL_Filtros.this);

			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean bret=false;
				
				lastErrorMsg ="";

				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_PesquisaFiltros";

				final String OPERATION_NAME = "AUtil_OL_PesquisaFiltros";

				final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";

				final String SOAP_ADDRESS = MainMod.WS_AUtilService_ServerAddress;

				SoapObject MRequest = new SoapObject(WSDL_TARGET_NAMESPACE,
						OPERATION_NAME);

				// The request carries five named parameters: server, database, login, password and
				// table. The names must match the parameters of the service operation.
				PropertyInfo mSql_Server = new PropertyInfo();
				mSql_Server.setName("sqlServer");
				mSql_Server.setValue(MainMod.WS_AUtilService_SQLServer);
				MRequest.addProperty(mSql_Server);

				PropertyInfo mSql_DbName = new PropertyInfo();
				mSql_DbName.setName("dbName");
				mSql_DbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
				MRequest.addProperty(mSql_DbName);

				PropertyInfo mSql_uid = new PropertyInfo();
				mSql_uid.setName("uid");
				mSql_uid.setValue(MainMod.WS_AUtilService_SQLLogin);
				MRequest.addProperty(mSql_uid);

				PropertyInfo mSql_pwd = new PropertyInfo();
				mSql_pwd.setName("pwd");
				mSql_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
				MRequest.addProperty(mSql_pwd);
				
				
				PropertyInfo mtab = new PropertyInfo();
				mtab.setName("tabela");
				// The table name decides which filter tables the server puts into the returned
				// file.
				mtab.setValue(mtabela);			
				MRequest.addProperty(mtab);
				
				// This is a system property, so it turns off HTTP keep-alive for the whole
				// process, not just for this call.
				System.setProperty("http.keepAlive", "false");

				SoapSerializationEnvelope MEnvelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Sets ksoap2's .NET compatibility mode, which changes how the request parameters
				// are namespaced in the envelope.
				MEnvelope.dotNet = true;
				MEnvelope.setOutputSoapObject(MRequest);

				  // The timeout is given in milliseconds: 600000 ms is 10 minutes.
				  final HttpTransportSE MHTTP = new HttpTransportSE(SOAP_ADDRESS,600000);

				try {

					 MHTTP.call(SOAP_ACTION, MEnvelope);
					  String enc = MEnvelope.getResponse().toString();	
					  
					  //Se iniciar com	 exp_trata como mensagem de ERRO vinda do Servidor	
					  if (enc.toLowerCase().startsWith("exp_"))
					  {
						  lastErrorMsg=enc;
						  bret=false;					  
					  }
					  else
					  {
						   byte[] decbytes =Base64.decode(enc);
							 			
							try {	//Gravar no Ficheiro a info vinda na mensagemRespos
								// Overwrites the search database in the app's databases folder
								// with the decoded bytes. The finally block closes the stream even
								// if the write throws.
								File fi = new File("//data/data/" + mctx.getPackageName() + "/databases/"+MainMod.DB_Online_Transf_Pesq);
								FileOutputStream mfout = new FileOutputStream(fi);
								
								try {
								mfout.write(decbytes);

								} finally {
								mfout.close();
								}

								// Success is reported only after the whole file has been written
								// and closed.
								bret = true;

							} catch (Exception e) {

								lastErrorMsg=e.getMessage();
								bret = false;
							}
					  }
					  
				}catch (ConnectException e1) {
					// bret is already false here, so a refused connection reaches onPostExecute as
					// a failure and shows this message instead of the exception text.
					lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
           	    
           	      }   catch (Exception e) {
					lastErrorMsg=e.getMessage();
					bret=false;
				}


				return bret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The three list tasks are started one after another. Each opens its own DB_Transf
				// on the file that has just been written.
				if (result)
				{
					
					//Carrega Esel Grupos
					LoadEselGrupos tasklegr = new LoadEselGrupos();
					tasklegr.execute();
					//Carrega Esel Familias
					LoadEselFamilia taskfam = new LoadEselFamilia();
					taskfam.execute();
					//Carrega Esel SubFamilias
					LoadEselSubFamilia tasksub = new LoadEselSubFamilia();
					tasksub.execute();
					//FecharProgress
					dialog.dismiss();
				}
				else
				{
					//Fecha Progress Bar
					dialog.dismiss();	
					//Toca um som  Falha/erro
					VibraSounds.Play_Fail(mctx);
					//Alerta msg para informar erro e mostra o alerta
					Alert msg = new Alert(mctx);
					// The message is passed through MainMod.FiltraMsgExcep before it is shown.
					// When the alert returns, the listener closes the screen, so filters cannot be
					// applied without the lists.
					msg.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n"+ MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();

					msg.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context context, int requestCode,
								String title, String desc, String stripcmd) {
							frmPesquisa_OL_Filtros.this.finish();
						}
					});	
					
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {

				
				// This runs on the UI thread before doInBackground starts, so the dialog is
				// visible for the whole download.
				this.dialog.setMessage("Aguarde por Favor");
				this.dialog.show();
				
				super.onPreExecute();
				
			}
						
		} 
}
