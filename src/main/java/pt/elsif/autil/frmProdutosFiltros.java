/*
 * An Android screen that lets the user narrow a product list by warehouse, location, group,
 * family, subfamily, code text and description text, and then returns the chosen filters to the
 * caller. onCreate picks a layout, starts a background load of the warehouse list and wires the
 * selectors. Choosing a warehouse reloads the locations, and choosing a location reloads the
 * groups, families and subfamilies. Each list comes from its own AsyncTask, which builds a
 * separator-delimited string of code/description pairs for one selector. Starting values come from
 * the launching Intent's extras and then from saved state, and each loader applies its Intent
 * value again once its list is filled. The apply button counts matching rows with ExistemRegistos
 * and returns RESULT_OK with the filters only when that count is above zero.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosFiltros extends Activity {

	private EditText txtCodigo;
	private EditText txtDescricao;
	/**
	 * Set once in onCreate and used only there, to choose between the two layouts.
	 */
	private boolean isBigDisplay;
	private Esel eselArmazem;
	private Esel eselLocalizacao;
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	ImageButton butSeleccionar;
	/**
	 * One progress dialog shared by all loaders; LoadEselArmazens creates it, the other loaders
	 * reuse it and only change its message, and only LoadEselSubFamilia dismisses it.
	 */
	ProgressDialog dialog;
	/**
	 * Holds the activity itself so anonymous listeners and inner tasks can pass it as a Context.
	 */
	private Context mctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		isBigDisplay = Funcoes.IsBigDisplay(this);
		if (isBigDisplay) {
			setContentView(R.layout.frmprodutosfiltros_tab);
		} else {
			setContentView(R.layout.frmprodutosfiltros);
		}

		this.setTitle("Filtros para Produtos");

		eselArmazem = (Esel) findViewById(R.id.invsel_eselArmazem);
		eselLocalizacao = (Esel) findViewById(R.id.invsel_eselLocalizacao);
		eselGrupo = (Esel) findViewById(R.id.invsel_eselGrupo);
		eselFamilia = (Esel) findViewById(R.id.invsel_eselFamilia);
		eselSubFamilia = (Esel) findViewById(R.id.invsel_eselSubFamilia);

		txtCodigo = (EditText) findViewById(R.id.invsel_txtCodigo);
		txtDescricao = (EditText) findViewById(R.id.invsel_txtDescricao);
		butSeleccionar = (ImageButton) findViewById(R.id.invsel_butSeleccionar);

		// The warehouse load runs asynchronously, so it finishes after the extras below are
		// applied; its onPostExecute applies the "armazem" extra again to the filled list.
		new LoadEselArmazens().execute();

		// Any editor action in the code field, such as pressing done on the keyboard, runs the
		// apply button's click handler; returning false leaves the event unconsumed.
		txtCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				butSeleccionar.performClick();
				return false;
			}
		});

		txtDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				butSeleccionar.performClick();
				return false;
			}
		});

		eselArmazem.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				String Chave = eselArmazem.GetChave();
				new LoadEselLocalizacoes().execute(Chave);
			}
		});

		eselLocalizacao.setOnSelClickListener(new Esel.OnSelClickListener() {

			@Override
			public void onSelClick() {
				String Chave = eselLocalizacao.GetChave();
				String Armazem=eselArmazem.GetChave();
				// The three loaders get the same warehouse and location keys and each refills its
				// own selector; each one also changes the shared dialog's message.
				new LoadEselGrupos().execute(Armazem,Chave);
				new LoadEselFamilia().execute(Armazem,Chave);
				new LoadEselSubFamilia().execute(Armazem,Chave);
			}
		});

		butSeleccionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Refuses to close the screen when the filters match no rows, so the caller never
				// receives an empty selection; the user hears a fail sound and sees an alert.
				if (ExistemRegistos() == false) {
					
					Alert alert = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					alert.ShowInfoAlert("Atenção!", "Não existem produtos nestas condições!", "Ok").show();
					return;
				}

				Intent data = new Intent();
				Bundle extras = new Bundle();

				// These extras use the same keys that onCreate reads from the Intent, so a caller
				// can pass the result back unchanged the next time it opens this screen.
				extras.putString("armazem", eselArmazem.GetChave());
				extras.putString("localizacao", eselLocalizacao.GetChave());
				extras.putString("grupo", eselGrupo.GetChave());
				extras.putString("familia", eselFamilia.GetChave());
				extras.putString("subfamilia", eselSubFamilia.GetChave());
				// Only the returned code and description are cleaned with LimpaStringsChrEsp;
				// ExistemRegistos and onSaveInstanceState use the raw trimmed or untrimmed text.
				extras.putString("codigo", Funcoes.LimpaStringsChrEsp(txtCodigo.getText().toString()));
				extras.putString("descricao", Funcoes.LimpaStringsChrEsp(txtDescricao.getText().toString()));

				data.putExtras(extras);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Returning false leaves the long press unconsumed, so on Android lifting the finger after
		// the toast still runs the click handler and applies the filters.
		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				Toast.makeText(mctx, "Aplicar os filtros selecionados", Toast.LENGTH_LONG).show();
				return false;
			}
		});

		Bundle extras = getIntent().getExtras();
		// Se vier parâmetros
		if (extras != null) {
			// A warehouse passed in by the caller is fixed: the selector is disabled so the user
			// cannot change it.
			if (extras.containsKey("armazem")) {
				eselArmazem.SetChave(extras.getString("armazem"));
				eselArmazem.setEnabled(false);
			}

			if (extras.containsKey("localizacao")) {
				eselLocalizacao.SetChave(extras.getString("localizacao"));
			}

			if (extras.containsKey("grupo")) {
				eselGrupo.SetChave(extras.getString("grupo"));
			}

			if (extras.containsKey("familia")) {
				eselFamilia.SetChave(extras.getString("familia"));
			}

			if (extras.containsKey("subfamilia")) {
				eselSubFamilia.SetChave(extras.getString("subfamilia"));
			}

			if (extras.containsKey("codigo")) {
				txtCodigo.setText(extras.getString("codigo"));
			}
			if (extras.containsKey("descricao")) {
				txtDescricao.setText(extras.getString("descricao"));
			}

		}

		// Saved state is applied after the Intent extras, so on re-creation it overrides them; the
		// loaders' onPostExecute methods still apply only the Intent values.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("armazem")) {
				eselArmazem.SetChave(savedInstanceState.getString("armazem"));
			}

			if (savedInstanceState.containsKey("localizacao")) {
				eselLocalizacao.SetChave(savedInstanceState.getString("localizacao"));
			}

			if (savedInstanceState.containsKey("grupo")) {
				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
			}

			if (savedInstanceState.containsKey("familia")) {
				eselFamilia.SetChave(savedInstanceState.getString("familia"));
			}
			
			if (savedInstanceState.containsKey("subfamilia")) {
				eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));
			}

			if (savedInstanceState.containsKey("codigo")) {
				txtCodigo.setText(savedInstanceState.getString("codigo"));
			}
			if (savedInstanceState.containsKey("descricao")) {
				txtDescricao.setText(savedInstanceState.getString("descricao"));
			}
		}

	}

	/**
	 * Builds a COUNT query from every non-empty filter and runs it on the calling (UI) thread.
	 * Example: code "ab" and warehouse "01" add " and ProdutosInventario.Codigo like ?" and " and
	 * ProdutosInventario.Armazem=?", with arguments ["%ab%", "01"]; the arguments must be added in
	 * the same order as their placeholders appear. It returns true only when the count is greater
	 * than zero.
	 */
	private boolean ExistemRegistos() {

		boolean existem;
		DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		db_empresa.open();

		StringBuilder sb = new StringBuilder();
		// Although the join is LEFT OUTER, the Produtos.Movimenta=1 condition drops inventory rows
		// with no matching Produtos row, because their Movimenta is NULL.
		sb.append("Select Count(*) as Conta from ProdutosInventario Left outer Join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
		sb.append("Where ProdutosInventario.NumRegisto>0 and Produtos.Movimenta=1 ");

		ArrayList params = new ArrayList();

		// Code text is trimmed and matched as a substring; whitespace-only input adds no
		// condition.
		if (!txtCodigo.getText().toString().trim().equals("")) {
			sb.append(" and ProdutosInventario.Codigo like ?");
			params.add("%" + txtCodigo.getText().toString().trim() + "%");
		}
		if (!txtDescricao.getText().toString().trim().equals("")) {
			// The description text is tested against two columns, so the same pattern is added
			// twice, once for each placeholder.
			sb.append(" and (ProdutosInventario.Descricao like ? or Produtos.DescricaoAgeMar like ?) ");
			params.add("%" + txtDescricao.getText().toString().trim() + "%");
			params.add("%" + txtDescricao.getText().toString().trim() + "%");
		}
		if (!eselArmazem.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Armazem=?");
			params.add(eselArmazem.GetChave());
		}
		if (!eselLocalizacao.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Localizacao=?");
			params.add(eselLocalizacao.GetChave());
		}
		if (!eselGrupo.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Grupo=?");
			params.add(eselGrupo.GetChave());
		}
		if (!eselFamilia.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Familia=?");
			params.add(eselFamilia.GetChave());
		}
		if (!eselSubFamilia.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.SubFamilia=?");
			params.add(eselSubFamilia.GetChave());
		}

		Cursor cursor;
		int registos=0;
		// With no filters the list is empty, and the query runs with only the two fixed
		// conditions.
		String[] argSelec = Funcoes.ArrayList2Array(params);
		cursor = db_empresa.Database().rawQuery(sb.toString(), argSelec);
		if (cursor != null) {

			// COUNT(*) yields one row; if no row is read, registos stays 0 and the result is
			// false.
			if (cursor.moveToNext()) {
				registos=cursor.getInt(cursor.getColumnIndex("Conta"));
			}
			cursor.close();
		}

		db_empresa.close();

		if (registos > 0) {
			existem = true;
		} else {
			existem = false;
		}

		return existem;

	}

	/**
	 * Stores the current selector keys and the raw text of both fields under the same keys that
	 * onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putString("armazem", eselArmazem.GetChave());
		outState.putString("localizacao", eselLocalizacao.GetChave());
		outState.putString("grupo", eselGrupo.GetChave());
		outState.putString("familia", eselFamilia.GetChave());
		outState.putString("subfamilia", eselSubFamilia.GetChave());

		outState.putString("codigo", txtCodigo.getText().toString());
		outState.putString("descricao", txtDescricao.getText().toString());
	}

	private class LoadEselArmazens extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder sbResult = new StringBuilder();
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todos");
			sbResult.append(MainMod.Esel_SepReg);

			// The inner join keeps only warehouses that have a description row in table
			// 'Armazens', and DISTINCT collapses duplicate warehouse/description pairs; results
			// are ordered by description.
			Cursor cursor = db_empresa.Database()
					.rawQuery(
							"select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
									+ "from produtosinventario inner join ProdutosInventarioTabelas on "
									+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' "
									+ "Order by ProdutosInventarioTabelas.Descricao ", null);

			while (cursor.moveToNext()) {
				sbResult.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return sbResult.toString();
		}

		@Override
		protected void onPreExecute() {
			// Creates the shared dialog; the other loaders call setMessage on it and depend on
			// this task having run first.
			dialog = new ProgressDialog(frmProdutosFiltros.this);
			dialog.setMessage("Carregando Armazéns");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is filled before the Intent's warehouse key is set and the selector
			// disabled again, so the key is chosen from the loaded entries.
			eselArmazem.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			{
				Bundle extras = getIntent().getExtras();
				// Se vier parâmetros
				if (extras != null) {

					if (extras.containsKey("armazem")) {
						eselArmazem.SetChave(extras.getString("armazem"));
						eselArmazem.setEnabled(false);
					}

				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Loads locations, limited to the warehouse passed as params[0]; an empty key lists locations
	 * from every warehouse.
	 */
	private class LoadEselLocalizacoes extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder sbResult = new StringBuilder();
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todas");
			sbResult.append(MainMod.Esel_SepReg);

			StringBuilder sb = new StringBuilder();
			String[] argSelec = null;

			sb
					.append("select distinct ProdutosInventario.Localizacao as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Localizacao and ProdutosInventarioTabelas.Tabela='Localizacao'");
			// Without a warehouse there is no WHERE clause and argSelec stays null, so rawQuery
			// gets no arguments.
			if (strArmazem.length() > 0) {

				sb.append(" where ProdutosInventario.Armazem=?");
				argSelec = new String[] { strArmazem };

			}

			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");
			Cursor cursor = db_empresa.Database().rawQuery(sb.toString(), argSelec);

			while (cursor.moveToNext()) {
				sbResult.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return sbResult.toString();
		}

		@Override
		protected void onPreExecute() {
			// Reuses the shared dialog and shows it again; this task never dismisses it.
			dialog.setMessage("Carregando Localizações");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			eselLocalizacao.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			// Only the Intent's "localizacao" extra is reapplied here; a value restored from saved
			// state is not set again after the list is replaced.
			Bundle extras = getIntent().getExtras();
			// Se vier parâmetros
			if (extras != null) {

				if (extras.containsKey("localizacao")) {
					eselLocalizacao.SetChave(extras.getString("localizacao"));
				}

			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Loads product groups (table 'GrupoPro') for the given warehouse in params[0] and location in
	 * params[1]; either may be empty to skip that condition.
	 */
	private class LoadEselGrupos extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			String strLocalizacao = params[1];

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder sbResult = new StringBuilder();
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todos");
			sbResult.append(MainMod.Esel_SepReg);

			StringBuilder sb = new StringBuilder();
			ArrayList<String> argSelec = new ArrayList<String>();

			sb
					.append("select distinct ProdutosInventario.Grupo as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
							+ "from produtosinventario inner join ProdutosInventarioTabelas on "
							+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.Grupo and ProdutosInventarioTabelas.Tabela='GrupoPro' ");
			// "Where 1=1" is always true, so each optional condition can be appended with a
			// leading "and" whether or not an earlier one was added. Example: warehouse "01" with
			// an empty location adds one condition and one argument.
			sb.append("Where 1=1 ");
			if (strArmazem.length() > 0) {
				sb.append(" and ProdutosInventario.Armazem=?");
				argSelec.add(strArmazem);
			}
			if (strLocalizacao.length() > 0) {
				sb.append(" and ProdutosInventario.Localizacao=?");
				argSelec.add(strLocalizacao);
			}

			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");
			// The argument list is converted to an array whose order matches the placeholders, and
			// it is empty when both keys are empty.
			Cursor cursor = db_empresa.Database().rawQuery(sb.toString(), argSelec.toArray(new String[0]));

			while (cursor.moveToNext()) {
				sbResult.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return sbResult.toString();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Grupos");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			eselGrupo.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle extras = getIntent().getExtras();
			// Se vier parâmetros
			if (extras != null) {

				if (extras.containsKey("grupo")) {
					eselGrupo.SetChave(extras.getString("grupo"));
				}

			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Same query shape as LoadEselGrupos, but over the Familia column and the 'FamPro' description
	 * table.
	 */
	private class LoadEselFamilia extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			String strLocalizacao = params[1];

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder sbResult = new StringBuilder();
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todas");
			sbResult.append(MainMod.Esel_SepReg);

			StringBuilder sb = new StringBuilder();
			ArrayList<String> argSelec = new ArrayList<String>();

			sb
					.append("select distinct ProdutosInventario.Familia as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
							+ "from produtosinventario inner join ProdutosInventarioTabelas on "
							+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.Familia and ProdutosInventarioTabelas.Tabela='FamPro' ");
			sb.append("Where 1=1 ");
			if (strArmazem.length() > 0) {
				sb.append(" and ProdutosInventario.Armazem=?");
				argSelec.add(strArmazem);
			}
			if (strLocalizacao.length() > 0) {
				sb.append(" and ProdutosInventario.Localizacao=?");
				argSelec.add(strLocalizacao);
			}

			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");
			Cursor cursor = db_empresa.Database().rawQuery(sb.toString(), argSelec.toArray(new String[0]));

			while (cursor.moveToNext()) {
				sbResult.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return sbResult.toString();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Famílias");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is filled first, then the Intent's "familia" key is selected from it when
			// present.
			eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle extras = getIntent().getExtras();
			// Se vier parâmetros
			if (extras != null) {

				if (extras.containsKey("familia")) {
					eselFamilia.SetChave(extras.getString("familia"));
				}

			}

			super.onPostExecute(result);
		}

	}
	
	/**
	 * Same query shape as LoadEselGrupos, over the subfamily column and the 'SubFamPro'
	 * description table; its onPostExecute also closes the shared dialog.
	 */
	private class LoadEselSubFamilia extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			String strLocalizacao = params[1];

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder sbResult = new StringBuilder();
			sbResult.append(MainMod.Esel_SepField);
			sbResult.append("Todas");
			sbResult.append(MainMod.Esel_SepReg);

			StringBuilder sb = new StringBuilder();
			ArrayList<String> argSelec = new ArrayList<String>();

			sb
					.append("select distinct ProdutosInventario.Subfamilia as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
							+ "from produtosinventario inner join ProdutosInventarioTabelas on "
							+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.SubFamilia and ProdutosInventarioTabelas.Tabela='SubFamPro' ");
			sb.append("Where 1=1 ");
			if (strArmazem.length() > 0) {
				sb.append(" and ProdutosInventario.Armazem=?");
				argSelec.add(strArmazem);
			}
			if (strLocalizacao.length() > 0) {
				sb.append(" and ProdutosInventario.Localizacao=?");
				argSelec.add(strLocalizacao);
			}

			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");
			// Arguments follow the order warehouse, then location, matching the order in which the
			// conditions were appended.
			Cursor cursor = db_empresa.Database().rawQuery(sb.toString(), argSelec.toArray(new String[0]));

			while (cursor.moveToNext()) {
				sbResult.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				sbResult.append(MainMod.Esel_SepField);
				sbResult.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				sbResult.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return sbResult.toString();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Subfamílias");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			eselSubFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle extras = getIntent().getExtras();
			// Se vier parâmetros
			if (extras != null) {

				if (extras.containsKey("subfamilia")) {
					eselSubFamilia.SetChave(extras.getString("subfamilia"));
				}

			}

			// This is the only dismiss of the shared dialog, so the dialog stays visible until a
			// subfamily load has completed.
			dialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
