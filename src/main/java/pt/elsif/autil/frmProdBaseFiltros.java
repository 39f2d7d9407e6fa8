/*
 * Shows a product filter form with group, family and subfamily selectors plus code and description
 * fields, and returns the chosen values to the calling activity. onCreate builds the form, applies
 * values from the launch intent and then from saved state, and starts LoadEselGrupos. Each
 * selector task fills its list, applies its key again, and starts the next task, so the lists load
 * in the order group, family, subfamily. On confirm, ExistemRegistos counts matching rows in the
 * Produtos table; only a non-zero count finishes the activity with RESULT_OK and the five values
 * under the keys grupo, familia, subfamilia, codigo and descricao.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdBaseFiltros extends Activity {
	/**
	 * Holds the activity itself, so the anonymous listeners and the background tasks can open the
	 * database and build dialogs and toasts.
	 */
	private Context mctx;
	private boolean isBigDisplay;
	
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	private EditText txtCodigo;
	private EditText txtDescricao;
	ImageButton butSeleccionar;
	/**
	 * Kept from onCreate so the list-loading tasks can apply the saved selector keys again once
	 * their lists exist; it is null on a fresh launch.
	 */
	private Bundle mEstadoGuardado;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mctx = this;
		mEstadoGuardado = savedInstanceState;
		
		// Both layouts must declare the same view ids, because every findViewById below uses one
		// set of ids whichever layout was chosen.
		isBigDisplay = Funcoes.IsBigDisplay(this);
		if (isBigDisplay == true) {
			setContentView(R.layout.frmpesquisaprodutosbasefiltros_tab);
		}
		else {
			setContentView(R.layout.frmpesquisaprodutosbasefiltros);
		}

		this.setTitle("Filtros para Produtos");

		eselGrupo = (Esel) findViewById(R.id.frmpesquisaprodutosbasefiltros_eselGrupo);
		eselFamilia = (Esel) findViewById(R.id.frmpesquisaprodutosbasefiltros_eselFamilia);
		eselSubFamilia = (Esel) findViewById(R.id.frmpesquisaprodutosbasefiltros_eselSubFamilia);
		
		txtCodigo = (EditText)findViewById(R.id.frmpesquisaprodutosbasefiltros_txtCodigo);
		txtDescricao = (EditText)findViewById(R.id.frmpesquisaprodutosbasefiltros_txtDescricao);
		butSeleccionar = (ImageButton)findViewById(R.id.frmpesquisaprodutosbasefiltros_butSeleccionar);
		
		// Any editor action in the code field, such as the keyboard's done key, runs the same
		// check-and-return path as pressing the select button; returning false leaves the event
		// unconsumed.
		txtCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				butSeleccionar.performClick();
				return false;
			}
		});
		
		txtDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				butSeleccionar.performClick();
				return false;
			}
		});
		
		butSeleccionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count query runs here on the UI thread; with no match the form stays open
				// and shows a warning, so the caller never gets an empty filter result.
				if (ExistemRegistos() == false) {
					Alert alert = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					alert.ShowInfoAlert("Atenção!", "Não existem produtos nestas condições!", "Ok").show();
				}
				else {
					Intent data = new Intent();
					
					Bundle extras = new Bundle();
					extras.putString("grupo", eselGrupo.GetChave());
					extras.putString("familia", eselFamilia.GetChave());
					extras.putString("subfamilia", eselSubFamilia.GetChave());
					// The returned text goes through Funcoes.LimpaStringsChrEsp, while
					// ExistemRegistos counted with the trimmed raw text of the same field.
					extras.putString("codigo", Funcoes.LimpaStringsChrEsp(txtCodigo.getText().toString()));
					extras.putString("descricao", Funcoes.LimpaStringsChrEsp(txtDescricao.getText().toString()));
					data.putExtras(extras);
								
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		
		// A long press only shows a hint toast; returning false leaves the event unconsumed.
		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Aplicar os filtros selecionados", Toast.LENGTH_LONG).show();
				return false;
			}
		});
		
		// Launch values are applied first and saved-state values after them, so after a recreation
		// the saved values win. Selector keys set here come before their lists are filled.
		Bundle extras = getIntent().getExtras();
		if (extras !=null) {
			if (extras.containsKey("grupo") == true) {
				eselGrupo.SetChave(extras.getString("grupo"));
			}
			if (extras.containsKey("familia") == true) {
				eselFamilia.SetChave(extras.getString("familia"));
			}
			if (extras.containsKey("subfamilia") == true) {
				eselSubFamilia.SetChave(extras.getString("subfamilia"));
			}
			if (extras.containsKey("codigo") == true) {
				txtCodigo.setText(extras.getString("codigo"));
			}
			if (extras.containsKey("descricao") == true) {
				txtDescricao.setText(extras.getString("descricao"));
			}
		}
		
		if (savedInstanceState != null) {
  			if (savedInstanceState.containsKey("grupo") == true) {
  				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
  			}
  			
  			if (savedInstanceState.containsKey("familia") == true) {
  				eselFamilia.SetChave(savedInstanceState.getString("familia"));
  			}
  			
  			if (savedInstanceState.containsKey("subfamilia") == true) {
  				eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));
  			}
  			
			if (savedInstanceState.containsKey("codigo") == true) {
				txtCodigo.setText(savedInstanceState.getString("codigo"));
			}
			
			if (savedInstanceState.containsKey("descricao") == true) {
				txtDescricao.setText(savedInstanceState.getString("descricao"));
			}
  		}
		
		// Both arguments are empty strings, so the group list is not narrowed by family or
		// subfamily; each task reads exactly two parameters.
		new LoadEselGrupos().execute("", "");
		
	}
	
	/**
	 * Counts products matching the current form values. Each non-empty filter adds one condition
	 * and its arguments in the same order as its placeholders. For example, code "12" and
	 * description "cabo" give "NumRegisto>0 and Codigo like ? and (Descricao like ? or
	 * DescricaoAgeMar like ? )" with arguments %12%, %cabo%, %cabo%. Returns true only when the
	 * count is above zero.
	 */
	private boolean ExistemRegistos() {
		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		db.open();
		Boolean existem = false;
		int qtd = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("Select Count(*) as Conta from Produtos Where ");
		// NumRegisto>0 is always present, so every optional condition can start with "and".
		sb.append("NumRegisto>0 ");
		
		ArrayList<String> params = new ArrayList<String>();
		if (txtCodigo.getText().toString().trim().equals("") == false) {
			sb.append(" and Codigo like ?");
			params.add("%" + txtCodigo.getText().toString().trim() + "%");
		}
		if (txtDescricao.getText().toString().trim().equals("") == false) {
			// The description text is added twice because it is matched against two columns, each
			// with its own placeholder.
			sb.append(" and (Descricao like ? or DescricaoAgeMar like ? )");
			params.add("%" + txtDescricao.getText().toString().trim() + "%");
			params.add("%" + txtDescricao.getText().toString().trim() + "%");
		}
		
		if (eselGrupo.GetChave().equals("") == false) {
			sb.append(" and Grupo=?");
			params.add(eselGrupo.GetChave());
		}
		
		if (eselFamilia.GetChave().equals("") == false) {
			sb.append(" and Familia=?");
			params.add(eselFamilia.GetChave());
		}
		
		if (eselSubFamilia.GetChave().equals("") == false) {
			sb.append(" and SubFamilia=?");
			params.add(eselSubFamilia.GetChave());
		}
		
		// A missing cursor or an empty result leaves qtd at 0, which returns false; the database
		// is closed on both paths.
		Cursor cProds = db.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(params));
		if (cProds != null) {
			if (cProds.moveToNext()) {
				qtd = cProds.getInt(cProds.getColumnIndex("Conta"));
			}
			cProds.close();
		}
		db.close();
		if (qtd > 0 ){
			existem = true;
		}
		return existem;
	}
	
	/**
	 * Saves raw field text and the current selector keys under the same keys the launch intent
	 * uses, so onCreate and the list tasks restore them with one code path.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("grupo", eselGrupo.GetChave());
		outState.putString("familia", eselFamilia.GetChave());
		outState.putString("subfamilia", eselSubFamilia.GetChave());
		outState.putString("codigo", txtCodigo.getText().toString());
		outState.putString("descricao", txtDescricao.getText().toString());
	}
	
	// ***********************************************************************************************************
	// * Eseletores
	// **********************************************************************************************************

	private class LoadEselGrupos extends AsyncTask<String, Void, String> {
		
		/**
		 * Runs on the UI thread after the query, so touching the selector and starting the next
		 * task here is allowed.
		 */
		@Override
		protected void onPostExecute(String result) {
			eselGrupo.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			
			// The launch key, then any saved key, is applied again now that this list has been
			// filled. The calls in onCreate ran before the list existed.
			Bundle extras = getIntent().getExtras();
			if (extras !=null) {
				if (extras.containsKey("grupo") == true) {
					eselGrupo.SetChave(extras.getString("grupo"));
				}
			}
			if (mEstadoGuardado != null && mEstadoGuardado.containsKey("grupo") == true) {
				eselGrupo.SetChave(mEstadoGuardado.getString("grupo"));
			}
			
			// The family task starts only after the group list is ready, so the three tasks never
			// overlap.
			new LoadEselFamilia().execute("", "");
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Empty strings skip the matching condition; with the arguments passed from onCreate,
			// both are empty.
			String familia = params[0];
			String subfamilia = params[1];
			
			DB_Empresa dbdadosbase = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbdadosbase.open();
			
			StringBuilder sbResult = new StringBuilder();
			
			// Opção sem filtro
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todos");
			sbResult.append(MainMod.Esel_SepReg);
			
			// Grupos
			StringBuilder sb = new StringBuilder( " Select distinct Produtos.Grupo, ProdutosInventarioTabelas.Descricao from Produtos Inner Join ProdutosInventarioTabelas on Produtos.Grupo=ProdutosInventarioTabelas.Codigo and Tabela='GrupoPro'");
			ArrayList<String> parms = new ArrayList<String>();
			
			if (familia.equals("") == false) {
				sb.append(" and Produtos.Familia=?");
				parms.add(familia);			
			}
			
			if (subfamilia.equals("") == false) {
				sb.append(" and Produtos.SubFamilia=?");
				parms.add(subfamilia);			
			}
			
			sb.append(" order by ProdutosInventarioTabelas.Descricao");
			
			Cursor cRegistos = dbdadosbase.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(parms));
				
			// Each row adds code, field separator, description and record separator, the format
			// Esel.SetLista is given in onPostExecute.
			while (cRegistos.moveToNext()) {
				sbResult.append(cRegistos.getString(cRegistos.getColumnIndex("Grupo")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cRegistos.getString(cRegistos.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cRegistos.close();
			
			dbdadosbase.close();
			
			return sbResult.toString();
		}
	}
	
	/**
	 * Loads the family list, applies the launch and then saved family key, and starts the
	 * subfamily task.
	 */
	private class LoadEselFamilia extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPostExecute(String result) {
			eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			
			Bundle extras = getIntent().getExtras();
			if (extras !=null) {
				if (extras.containsKey("familia") == true) {
					eselFamilia.SetChave(extras.getString("familia"));
				}
			}
			if (mEstadoGuardado != null && mEstadoGuardado.containsKey("familia") == true) {
				eselFamilia.SetChave(mEstadoGuardado.getString("familia"));
			}
			
			// The subfamily list is loaded only after the family list is set, keeping the loading
			// chain in order.
			new LoadEselSubFamilia().execute("", "");
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Started with two empty strings, so neither condition below is appended and the query
			// has no arguments.
			String grupo = params[0];
			String subfamilia = params[1];
			
			DB_Empresa dbdadosbase = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbdadosbase.open();
			
			StringBuilder sbResult = new StringBuilder();
			
			// Opção sem filtro
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todas");
			sbResult.append(MainMod.Esel_SepReg);
			
			// Familias
			StringBuilder sb = new StringBuilder( " Select distinct Produtos.Familia, ProdutosInventarioTabelas.Descricao from Produtos");
			ArrayList<String> parms = new ArrayList<String>();
			
			if (grupo.equals("") == false) {
				sb.append(" and Produtos.Grupo=?");
				parms.add(grupo);
			}
			
			if (subfamilia.equals("") == false) {
				sb.append(" and Produtos.SubFamilia=?");
				parms.add(subfamilia);
			}
			
			// Only families with a description row under Tabela='FamPro' appear, sorted by that
			// description.
			sb.append(" Inner Join ProdutosInventarioTabelas on Produtos.Familia=ProdutosInventarioTabelas.Codigo and Tabela='FamPro' order by ProdutosInventarioTabelas.Descricao");
			
			Cursor cRegistos = dbdadosbase.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(parms));
				
			while (cRegistos.moveToNext()) {
				sbResult.append(cRegistos.getString(cRegistos.getColumnIndex("Familia")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cRegistos.getString(cRegistos.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cRegistos.close();
			
			dbdadosbase.close();
			
			return sbResult.toString();
		}
	}
	
	/**
	 * Loads the subfamily list and applies the launch and then saved subfamily key; it is the last
	 * task in the chain and starts nothing further.
	 */
	private class LoadEselSubFamilia extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPostExecute(String result) {
			eselSubFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			
			Bundle extras = getIntent().getExtras();
			if (extras !=null) {
				if (extras.containsKey("subfamilia") == true) {
					eselSubFamilia.SetChave(extras.getString("subfamilia"));
				}
			}
			if (mEstadoGuardado != null && mEstadoGuardado.containsKey("subfamilia") == true) {
				eselSubFamilia.SetChave(mEstadoGuardado.getString("subfamilia"));
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Both values arrive empty from LoadEselFamilia, so no condition is added before the
			// join.
			String grupo = params[0];
			String familia = params[1];
			
			DB_Empresa dbdadosbase = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbdadosbase.open();
			
			StringBuilder sbResult = new StringBuilder();
			
			// Opção sem filtro
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todas");
			sbResult.append(MainMod.Esel_SepReg);
			
			// SubFamilias
			StringBuilder sb = new StringBuilder( " Select distinct Produtos.SubFamilia, ProdutosInventarioTabelas.Descricao from Produtos");
			ArrayList<String> parms = new ArrayList<String>();
			
			if (grupo.equals("") == false) {
				sb.append(" and Produtos.Grupo=?");
				parms.add(grupo);			
			}
			
			if (familia.equals("") == false) {
				sb.append(" and Produtos.SubFamilia=?");
				parms.add(familia);			
			}
			
			// Only subfamilies with a description row under Tabela='SubFamPro' are listed, sorted
			// by that description.
			sb.append(" Inner Join ProdutosInventarioTabelas on Produtos.SubFamilia=ProdutosInventarioTabelas.Codigo and Tabela='SubFamPro' order by ProdutosInventarioTabelas.Descricao");
			
			Cursor cRegistos = dbdadosbase.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(parms));
				
			// Builds the same code and description records as the other two tasks, ready for
			// eselSubFamilia.SetLista.
			while (cRegistos.moveToNext()) {
				sbResult.append(cRegistos.getString(cRegistos.getColumnIndex("SubFamilia")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cRegistos.getString(cRegistos.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cRegistos.close();
			
			dbdadosbase.close();
			
			return sbResult.toString();
		}
	}
	
}
