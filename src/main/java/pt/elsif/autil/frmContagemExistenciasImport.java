/*
 * Lets the user pick a supplier and optional situation, group, family and subfamily filters, then
 * imports a stock count with those choices through ContagemExistenciasSendRec. The four filter
 * lists load one after another. LoadEselSituacao starts first, and each loader's onPostExecute
 * fills its Esel, preselects a key from the launching intent's extras and starts the next loader,
 * ending with LoadEselSubFamilia. Each loader reads the company database in the background and
 * returns a separator-joined list. The chosen supplier comes back from a search activity and is
 * kept in the supplier button's tag. A successful import returns RESULT_OK and closes the screen.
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

import java.util.ArrayList;

public class frmContagemExistenciasImport extends Activity {
	private Context m_ctx;
	private ProgressDialog dialog;
	/**
	 * Filter controls filled by the loaders below; their GetChave values are passed straight to
	 * the import.
	 */
	private Esel eselSituacao;
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	private Button butImportar;
	/**
	 * The tag holds the Fornecedor chosen in the search activity and stays null until one is
	 * picked, which blocks the import.
	 */
	private Button butFornecedor;
	
	/**
	 * Callers may add the extras "situacao", "grupo", "familia" and "subfamilia" to this intent so
	 * the loaders preselect those keys.
	 */
	public static Intent GetBaseIntent(Context pCtx) {Intent intent = new Intent(pCtx, frmContagemExistenciasImport.class); return intent;}
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		
		setTitle("Filtros para Importação");
		
        setContentView(R.layout.frmcontagemexistenciasimport);
        
        eselSituacao = (Esel)findViewById(R.id.frmcontagemexistenciasimport_eselSituacao);
        eselGrupo = (Esel)findViewById(R.id.frmcontagemexistenciasimport_eselGrupo);
        eselFamilia = (Esel)findViewById(R.id.frmcontagemexistenciasimport_eselFamilia);
        eselSubFamilia = (Esel)findViewById(R.id.frmcontagemexistenciasimport_eselSubFamilia);
        
        butImportar = (Button)findViewById(R.id.frmcontagemexistenciasimport_butSeleccionar);
        butImportar.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
        	// The supplier is read from the button tag rather than a field, so it reflects the
        	// last result handled in onActivityResult.
        	Fornecedor fornecedor = (Fornecedor)butFornecedor.getTag();
        	String situacao = eselSituacao.GetChave();
        	String grupo = eselGrupo.GetChave();
        	String familia = eselFamilia.GetChave();
        	String subfamilia = eselSubFamilia.GetChave();
        	// validações
        	if (fornecedor != null)	{
                // The import runs only with a supplier. The other filters may hold the key of the
                // leading "all" entry, which the loaders build with an empty code.
                ContagemExistenciasSendRec cxs = new ContagemExistenciasSendRec(m_ctx);
                // On success the caller gets RESULT_OK. On failure a message is shown only when
                // the error text is not blank, so a failure with an empty message leaves the
                // screen silently open.
                cxs.setOnTerminouListener(new ContagemExistenciasSendRec.onTerminouListener() {@Override public void onTerminou(boolean bSucesso, String erro) {
                	if (bSucesso) {
                	    	setResult(RESULT_OK);
                	    	finish();
                		}
                		else {
                			if (erro.trim().length()>0) {
                				Alert alert = new Alert(m_ctx);
	                			VibraSounds.Play_Fail(m_ctx);
	                			alert.ShowInfoAlert("Atenção!", erro, "OK").show();
                    		}
                		}
                	}});
            	// The user name is resolved from the current login, and only the supplier's code
            	// is sent, not the whole object.
            	cxs.Importa(MainMod.GetUtilizadorFromLogin(m_ctx, MainMod.Utilizador).Utilizador, fornecedor.Codigo, grupo, familia, subfamilia, situacao);
        	}
        	else {
        		// No supplier selected: play the failure sound and show a warning instead of
        		// importing.
        		Alert alert = new Alert(m_ctx);
    			VibraSounds.Play_Fail(m_ctx);
    			alert.ShowInfoAlert("Atenção!", "Tem que selecionar um fornecedor!", "OK").show();
        	}
        }});

        butFornecedor = (Button)findViewById(R.id.frmcontagemexistenciasimport_butFornecedor);
        butFornecedor.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
        	Intent intent = frmFornecedoresPesquisa.GetBaseIntent(m_ctx);
        	// The request code is what onActivityResult checks to recognise the supplier search
        	// result.
        	startActivityForResult(intent, MainMod.FRMFORNECEDORESPESQUISA);
        }});
        
        LoadEselSituacao loadEselSituacao = new LoadEselSituacao();
    	// Only the first loader is started here; the rest follow in sequence, so each list is
    	// filled before the next query begins. The two empty parameters mean no extra filtering.
    	loadEselSituacao.execute("","");
        
		super.onCreate(savedInstanceState);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request, or a cancelled search, leaves the current supplier unchanged.
		if (requestCode==MainMod.FRMFORNECEDORESPESQUISA&&resultCode==RESULT_OK) {
			if (data!=null)	{
				Bundle bundle = data.getExtras();
		        if (bundle!=null) {
		        	// "FornecedorSel" must match the key the search activity uses for its result.
		        	Fornecedor fornecedor = (Fornecedor)bundle.getSerializable("FornecedorSel");
		        	butFornecedor.setTag(fornecedor);
		        	// The label joins code and description; code 12 with description "Norte" shows
		        	// "12 - Norte".
		        	butFornecedor.setText(fornecedor.Codigo + " - " + fornecedor.Descricao);
		        }
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  LOADS
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class LoadEselGrupos extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			// Splits the loader's string into entries using the same field and record separators
			// used to build it.
			eselGrupo.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle extras = getIntent().getExtras();
		    if (extras!=null) {
		    	// The preselection from extras is applied after SetLista, once the list has just
		    	// been loaded.
		    	if (extras.containsKey("grupo"))
		    		eselGrupo.SetChave(extras.getString("grupo"));
		    }
		    
			// Inicia LoadEselFamilia
			LoadEselFamilia load = new LoadEselFamilia();
			// Continues the chain: groups are done, so families load next.
			load.execute("","");
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			// Both parameters arrive empty from the chain, so no family or subfamily condition is
			// added.
			String sFamilia = params[0];
			String sSubFamilia = params[1];
			
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();

	    	StringBuilder result = new StringBuilder();
	    	result.append(MainMod.Esel_SepField); result.append("Todos"); result.append(MainMod.Esel_SepReg);
			Cursor csr;
			
			// montar sql para seleccionar
			StringBuilder sql = new StringBuilder(" Select distinct Produtos.Grupo, ProdutosInventarioTabelas.Descricao from Produtos");
			// Only description rows of table 'GrupoPro' are joined. Distinct keeps one row per
			// group even when many products share it.
			sql.append(" Inner Join ProdutosInventarioTabelas on Produtos.Grupo=ProdutosInventarioTabelas.Codigo and Tabela='GrupoPro'");
			ArrayList<String> parameters = new ArrayList<String>();
			// Each placeholder is added together with its value, so the parameter order matches
			// the order of the "?" marks.
			if (!sFamilia.equals("")) {sql.append(" and Produtos.Familia=?"); parameters.add(sFamilia);}
			if (!sSubFamilia.equals("")) {sql.append(" and Produtos.SubFamilia=?"); parameters.add(sSubFamilia);}
			sql.append(" order by ProdutosInventarioTabelas.Descricao");
			// The parameter list is converted to the array form rawQuery takes; an empty list
			// means no bound arguments.
			csr = db.Database().rawQuery(sql.toString(),Funcoes.ArrayList2Array(parameters));
		   	
		   	while (csr.moveToNext()) {
		   		result.append(csr.getString(csr.getColumnIndex("Grupo")));
		   		result.append(MainMod.Esel_SepField);
		   		result.append(csr.getString(csr.getColumnIndex("Descricao")));
		   		result.append(MainMod.Esel_SepReg);
		   	}
		   	// The cursor is closed before the database, and a fresh connection is opened for every
		   	// load.
		   	csr.close();
		   	
		   	db.close();
		   	
			return result.toString();
		}
    }

    /**
     * First loader in the chain, started from onCreate; it ignores its parameters and always lists
     * every situation.
     */
    private class LoadEselSituacao extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			eselSituacao.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			
			Bundle extras = getIntent().getExtras();
		    if (extras!=null) {
		    	if (extras.containsKey("situacao"))
		    		eselSituacao.SetChave(extras.getString("situacao"));
		    }
		    
			// Inicia LoadEselGrupos
			LoadEselGrupos load = new LoadEselGrupos();
			load.execute("","");
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();

	    	StringBuilder result = new StringBuilder();
	    	// As with the other loaders, the leading entry has an empty key, here labelled
	    	// "Todas".
	    	result.append(MainMod.Esel_SepField); result.append("Todas"); result.append(MainMod.Esel_SepReg);
			Cursor csr;

			// montar sql para seleccionar
			ArrayList<String> parameters = new ArrayList<String>();
			// The parameter list stays empty, since this query has no placeholders.
			csr = db.Database().rawQuery(" Select distinct Produtos.Situacao, ProdutosInventarioTabelas.Descricao from Produtos"
		    							 + " Inner Join ProdutosInventarioTabelas on Produtos.Situacao=ProdutosInventarioTabelas.Codigo and Tabela='Situacao'"
		    							 + " order by ProdutosInventarioTabelas.Descricao",Funcoes.ArrayList2Array(parameters));
		   	
		   	while (csr.moveToNext()) {
		   		result.append(csr.getString(csr.getColumnIndex("Situacao")));
		   		result.append(MainMod.Esel_SepField);
		   		result.append(csr.getString(csr.getColumnIndex("Descricao")));
		   		result.append(MainMod.Esel_SepReg);
		   	}
		   	csr.close();
		   	
		   	db.close();
		   	
			return result.toString();
		}
    }
    
    /**
     * Third loader, started after the groups are loaded; it starts the subfamily loader when done.
     */
    private class LoadEselFamilia extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle extras = getIntent().getExtras();
		    if (extras!=null) {
		    	if (extras.containsKey("familia"))
		    		eselFamilia.SetChave(extras.getString("familia"));
		    }
		    
			// Inicia LoadEselSubFamilia
			LoadEselSubFamilia load = new LoadEselSubFamilia();
			load.execute("","");
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			// Like the group loader, this always receives two empty strings, so neither condition
			// below is appended.
			String sGrupo = params[0];
			String sSubFamilia = params[1];
			
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();

	    	StringBuilder result = new StringBuilder();
	    	result.append(MainMod.Esel_SepField); result.append("Todas"); result.append(MainMod.Esel_SepReg);
			Cursor csr;
			
			// montar sql para seleccionar
			StringBuilder sql = new StringBuilder(" Select distinct Produtos.Familia, ProdutosInventarioTabelas.Descricao from Produtos");
			ArrayList<String> parameters = new ArrayList<String>();
			if (!sGrupo.equals("")) {sql.append(" and Produtos.Grupo=?"); parameters.add(sGrupo);}
			if (!sSubFamilia.equals("")) {sql.append(" and Produtos.SubFamilia=?"); parameters.add(sSubFamilia);}
			// Descriptions come from rows of table 'FamPro', ordered by description, not by code.
			sql.append(" Inner Join ProdutosInventarioTabelas on Produtos.Familia=ProdutosInventarioTabelas.Codigo and Tabela='FamPro' order by ProdutosInventarioTabelas.Descricao");
			csr = db.Database().rawQuery(sql.toString(),Funcoes.ArrayList2Array(parameters));
		   	
		   	while (csr.moveToNext()) {
		   		result.append(csr.getString(csr.getColumnIndex("Familia")));
		   		result.append(MainMod.Esel_SepField);
		   		result.append(csr.getString(csr.getColumnIndex("Descricao")));
		   		result.append(MainMod.Esel_SepReg);
		   	}
		   	csr.close();
		   	
		   	db.close();
		   	
			return result.toString();
		}
    }

    /**
     * Last loader in the chain; its onPostExecute starts nothing further.
     */
    private class LoadEselSubFamilia extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			eselSubFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle extras = getIntent().getExtras();
		    if (extras!=null) {
		    	// Preselection uses the "subfamilia" extra.
		    	if (extras.containsKey("subfamilia"))
		    		eselSubFamilia.SetChave(extras.getString("subfamilia"));
		    }
		    
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			// Both values arrive empty from LoadEselFamilia, so the query carries no extra
			// conditions.
			String sGrupo = params[0];
			String sFamilia = params[1];
			
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();

	    	StringBuilder result = new StringBuilder();
	    	result.append(MainMod.Esel_SepField); result.append("Todas"); result.append(MainMod.Esel_SepReg);
			Cursor csr;
			
			// montar sql para seleccionar
			StringBuilder sql = new StringBuilder(" Select distinct Produtos.SubFamilia, ProdutosInventarioTabelas.Descricao from Produtos");
			ArrayList<String> parameters = new ArrayList<String>();
			if (!sGrupo.equals("")) {sql.append(" and Produtos.Grupo=?"); parameters.add(sGrupo);}
			if (!sFamilia.equals("")) {sql.append(" and Produtos.SubFamilia=?"); parameters.add(sFamilia);}
		    // Descriptions come from rows of table 'SubFamPro', ordered by description.
		    sql.append(" Inner Join ProdutosInventarioTabelas on Produtos.SubFamilia=ProdutosInventarioTabelas.Codigo and Tabela='SubFamPro' order by ProdutosInventarioTabelas.Descricao");
			csr = db.Database().rawQuery(sql.toString(),Funcoes.ArrayList2Array(parameters));
		   	
		   	while (csr.moveToNext()) {
		   		result.append(csr.getString(csr.getColumnIndex("SubFamilia")));
		   		result.append(MainMod.Esel_SepField);
		   		result.append(csr.getString(csr.getColumnIndex("Descricao")));
		   		result.append(MainMod.Esel_SepReg);
		   	}
		   	csr.close();
		   	
		   	db.close();
		   	
			return result.toString();
		}
    }
}
