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

/**
 * Filter screen for products. It returns the chosen armazém, localização, grupo, família,
 * subfamília, código and descrição to the caller, but only when at least one product matches the
 * filters.
 */
public class frmProdutosFiltros extends Activity {

	private EditText txtCodigo;
	private EditText txtDescricao;
	private boolean isBigDisplay;
	private Esel eselArmazem;
	private Esel eselLocalizacao;
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	ImageButton butSeleccionar;
	ProgressDialog dialog;
	private Context mctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		// The layout depends on display size. Both layouts must define every id looked up below,
		// or the casts and listeners fail.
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

		// Only the armazéns list is loaded up front. The other lists are filled as the user picks:
		// an armazém loads the localizações, and a localização loads grupos, famílias and
		// subfamílias.
		new LoadEselArmazens().execute();

		// The keyboard action on either text field acts as a tap on the select button. Returning
		// false leaves the default editor handling in place.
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
				// All three lists are filtered by the same armazém and localização pair. An empty
				// key in either drops that condition.
				new LoadEselGrupos().execute(Armazem,Chave);
				new LoadEselFamilia().execute(Armazem,Chave);
				new LoadEselSubFamilia().execute(Armazem,Chave);
			}
		});

		butSeleccionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// With no matching products, the screen stays open with an alert and the fail
				// sound, and no result is set.
				if (ExistemRegistos() == false) {
					
					Alert alert = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					alert.ShowInfoAlert("Atenção!", "Não existem produtos nestas condições!", "Ok").show();
					return;
				}

				Intent localIntent = new Intent();
				Bundle localBundle = new Bundle();

				localBundle.putString("armazem", eselArmazem.GetChave());
				localBundle.putString("localizacao", eselLocalizacao.GetChave());
				localBundle.putString("grupo", eselGrupo.GetChave());
				localBundle.putString("familia", eselFamilia.GetChave());
				localBundle.putString("subfamilia", eselSubFamilia.GetChave());
				// Code and description are passed through LimpaStringsChrEsp before being
				// returned. The saved instance state keeps the raw text.
				localBundle.putString("codigo", Funcoes.LimpaStringsChrEsp(txtCodigo.getText().toString()));
				localBundle.putString("descricao", Funcoes.LimpaStringsChrEsp(txtDescricao.getText().toString()));

				localIntent.putExtras(localBundle);
				// -1 is Activity.RESULT_OK.
				setResult(RESULT_OK, localIntent);
				finish();
			}
		});

		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Returning false does not consume the long press, so releasing it also fires the
				// click and applies the filters.
				Toast.makeText(mctx, "Aplicar os filtros selecionados", Toast.LENGTH_LONG).show();
				return false;
			}
		});

		Bundle localBundle1 = getIntent().getExtras();
		// Se vier parâmetros
		if (localBundle1 != null) {
			// An armazém supplied by the caller is fixed: the selector is disabled so the user
			// cannot change it.
			if (localBundle1.containsKey("armazem")) {
				eselArmazem.SetChave(localBundle1.getString("armazem"));
				eselArmazem.setEnabled(false);
			}

			if (localBundle1.containsKey("localizacao")) {
				eselLocalizacao.SetChave(localBundle1.getString("localizacao"));
			}

			if (localBundle1.containsKey("grupo")) {
				eselGrupo.SetChave(localBundle1.getString("grupo"));
			}

			if (localBundle1.containsKey("familia")) {
				eselFamilia.SetChave(localBundle1.getString("familia"));
			}

			if (localBundle1.containsKey("subfamilia")) {
				eselSubFamilia.SetChave(localBundle1.getString("subfamilia"));
			}

			if (localBundle1.containsKey("codigo")) {
				txtCodigo.setText(localBundle1.getString("codigo"));
			}
			if (localBundle1.containsKey("descricao")) {
				txtDescricao.setText(localBundle1.getString("descricao"));
			}

		}

		// Saved state is applied after the intent extras, so on recreation the user's last values
		// override the caller's.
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
	 * Counts the matching products synchronously on the UI thread, opening and closing its own
	 * database connection.
	 */
	private boolean ExistemRegistos() {

		boolean existem;
		DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		db_empresa.open();

		StringBuilder localStringBuilder2 = new StringBuilder();
		// Since Produtos.Movimenta=1 is tested in WHERE, inventory rows with no matching Produtos
		// row compare NULL and are left out.
		localStringBuilder2.append("Select Count(*) as Conta from ProdutosInventario Left outer Join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
		localStringBuilder2.append("Where ProdutosInventario.NumRegisto>0 and Produtos.Movimenta=1 ");

		ArrayList localArrayList2 = new ArrayList();

		StringBuilder localStringBuilder1 = localStringBuilder2;
		// Conditions and arguments are appended in the same order, so each ? binds to the right
		// value. Blank text adds no condition.
		if (!txtCodigo.getText().toString().trim().equals("")) {
			localStringBuilder1.append(" and ProdutosInventario.Codigo like ?");
			// The trimmed code is matched as a substring: " AB1 " becomes "%AB1%".
			localArrayList2.add("%" + txtCodigo.getText().toString().trim() + "%");
		}
		if (!txtDescricao.getText().toString().trim().equals("")) {
			// The description is matched against two columns, so the same pattern is added twice,
			// once for each ?.
			localStringBuilder1.append(" and (ProdutosInventario.Descricao like ? or Produtos.DescricaoAgeMar like ?) ");
			localArrayList2.add("%" + txtDescricao.getText().toString().trim() + "%");
			localArrayList2.add("%" + txtDescricao.getText().toString().trim() + "%");
		}
		if (!eselGrupo.GetChave().equals("")) {
			localStringBuilder1.append(" and ProdutosInventario.Grupo=?");
			localArrayList2.add(eselGrupo.GetChave());
		}
		if (!eselFamilia.GetChave().equals("")) {
			localStringBuilder1.append(" and ProdutosInventario.Familia=?");
			localArrayList2.add(eselFamilia.GetChave());
		}
		if (!eselSubFamilia.GetChave().equals("")) {
			localStringBuilder1.append(" and ProdutosInventario.SubFamilia=?");
			localArrayList2.add(eselSubFamilia.GetChave());
		}

		Cursor cursor;
		int registos=0;
		String[] argSelec = Funcoes.ArrayList2Array(localArrayList2);
		cursor = db_empresa.Database().rawQuery(localStringBuilder1.toString(), argSelec);
		if (cursor != null) {

			// Count(*) always returns exactly one row, so a single moveToNext reads the total.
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Uses the same keys as the intent extras, so both sources are restored by the same key
		// names.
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

			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(MainMod.Esel_SepField);
			localStringBuilder.append("Todos");
			localStringBuilder.append(MainMod.Esel_SepReg);

			Cursor cursor = db_empresa.Database()
					.rawQuery(
							"select distinct ProdutosInventario.Armazem as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
									+ "from produtosinventario inner join ProdutosInventarioTabelas on "
									+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.Armazem and ProdutosInventarioTabelas.Tabela='Armazens' "
									+ "Order by ProdutosInventarioTabelas.Descricao ", null);

			while (cursor.moveToNext()) {
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				localStringBuilder.append(MainMod.Esel_SepField);
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				localStringBuilder.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return localStringBuilder.toString();
		}

		@Override
		protected void onPreExecute() {
			// This onPreExecute runs synchronously inside execute() in onCreate. So the shared
			// dialog exists before any selector listener can start the other load tasks, which
			// reuse it without creating one.
			dialog = new ProgressDialog(frmProdutosFiltros.this);
			dialog.setMessage("Carregando Armazéns");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// onCreate set the armazém key before any list entries existed. The intent value is
			// applied again here, now that the entries are loaded, and stays locked.
			eselArmazem.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			{
				Bundle localBundle1 = getIntent().getExtras();
				// Se vier parâmetros
				if (localBundle1 != null) {

					if (localBundle1.containsKey("armazem")) {
						eselArmazem.SetChave(localBundle1.getString("armazem"));
						eselArmazem.setEnabled(false);
					}

				}
			}
			super.onPostExecute(result);
		}

	}

	private class LoadEselLocalizacoes extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(MainMod.Esel_SepField);
			localStringBuilder.append("Todas");
			localStringBuilder.append(MainMod.Esel_SepReg);

			StringBuilder localStringSQL = new StringBuilder();
			String[] argSelec = null;

			localStringSQL
					.append("select distinct ProdutosInventario.Localizacao as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Localizacao and ProdutosInventarioTabelas.Tabela='Localizacao'");
			// An empty armazém gives no WHERE clause, and argSelec stays null, so every
			// localização is listed.
			if (strArmazem.length() > 0) {

				localStringSQL.append(" where ProdutosInventario.Armazem=?");
				argSelec = new String[] { strArmazem };

			}

			localStringSQL.append(" Order by ProdutosInventarioTabelas.Descricao ");
			Cursor cursor = db_empresa.Database().rawQuery(localStringSQL.toString(), argSelec);

			while (cursor.moveToNext()) {
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				localStringBuilder.append(MainMod.Esel_SepField);
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				localStringBuilder.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return localStringBuilder.toString();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Localizações");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// The localização from the intent is applied again once its list arrives, as with the
			// armazém.
			eselLocalizacao.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle localBundle1 = getIntent().getExtras();
			// Se vier parâmetros
			if (localBundle1 != null) {

				if (localBundle1.containsKey("localizacao")) {
					eselLocalizacao.SetChave(localBundle1.getString("localizacao"));
				}

			}

			super.onPostExecute(result);
		}

	}

	private class LoadEselGrupos extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			String strLocalizacao = params[1];

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(MainMod.Esel_SepField);
			localStringBuilder.append("Todos");
			localStringBuilder.append(MainMod.Esel_SepReg);

			StringBuilder localStringSQL = new StringBuilder();
			ArrayList<String> argSelec = new ArrayList<String>();

			localStringSQL
					.append("select distinct ProdutosInventario.Grupo as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
							+ "from produtosinventario inner join ProdutosInventarioTabelas on "
							+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.Grupo and ProdutosInventarioTabelas.Tabela='GrupoPro' ");
			// "Where 1=1" lets each optional filter be appended as " and ..." whether or not an
			// earlier one was added.
			localStringSQL.append("Where 1=1 ");
			if (strArmazem.length() > 0) {
				localStringSQL.append(" and ProdutosInventario.Armazem=?");
				argSelec.add(strArmazem);
			}
			if (strLocalizacao.length() > 0) {
				localStringSQL.append(" and ProdutosInventario.Localizacao=?");
				argSelec.add(strLocalizacao);
			}

			localStringSQL.append(" Order by ProdutosInventarioTabelas.Descricao ");
			Cursor cursor = db_empresa.Database().rawQuery(localStringSQL.toString(), argSelec.toArray(new String[0]));

			while (cursor.moveToNext()) {
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				localStringBuilder.append(MainMod.Esel_SepField);
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				localStringBuilder.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return localStringBuilder.toString();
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

			Bundle localBundle1 = getIntent().getExtras();
			// Se vier parâmetros
			if (localBundle1 != null) {

				if (localBundle1.containsKey("grupo")) {
					eselGrupo.SetChave(localBundle1.getString("grupo"));
				}

			}
			super.onPostExecute(result);
		}

	}

	private class LoadEselFamilia extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			String strLocalizacao = params[1];

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(MainMod.Esel_SepField);
			localStringBuilder.append("Todas");
			localStringBuilder.append(MainMod.Esel_SepReg);

			StringBuilder localStringSQL = new StringBuilder();
			ArrayList<String> argSelec = new ArrayList<String>();

			localStringSQL
					.append("select distinct ProdutosInventario.Familia as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
							+ "from produtosinventario inner join ProdutosInventarioTabelas on "
							+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.Familia and ProdutosInventarioTabelas.Tabela='FamPro' ");
			localStringSQL.append("Where 1=1 ");
			if (strArmazem.length() > 0) {
				localStringSQL.append(" and ProdutosInventario.Armazem=?");
				argSelec.add(strArmazem);
			}
			if (strLocalizacao.length() > 0) {
				localStringSQL.append(" and ProdutosInventario.Localizacao=?");
				argSelec.add(strLocalizacao);
			}

			localStringSQL.append(" Order by ProdutosInventarioTabelas.Descricao ");
			Cursor cursor = db_empresa.Database().rawQuery(localStringSQL.toString(), argSelec.toArray(new String[0]));

			while (cursor.moveToNext()) {
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				localStringBuilder.append(MainMod.Esel_SepField);
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				localStringBuilder.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return localStringBuilder.toString();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando Famílias");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

			Bundle localBundle1 = getIntent().getExtras();
			// Se vier parâmetros
			if (localBundle1 != null) {

				if (localBundle1.containsKey("familia")) {
					eselFamilia.SetChave(localBundle1.getString("familia"));
				}

			}

			super.onPostExecute(result);
		}

	}
	
	private class LoadEselSubFamilia extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String strArmazem = params[0];
			String strLocalizacao = params[1];

			DB_Empresa db_empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			db_empresa.open();

			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(MainMod.Esel_SepField);
			localStringBuilder.append("Todas");
			localStringBuilder.append(MainMod.Esel_SepReg);

			StringBuilder localStringSQL = new StringBuilder();
			ArrayList<String> argSelec = new ArrayList<String>();

			localStringSQL
					.append("select distinct ProdutosInventario.Subfamilia as Codigo, ProdutosInventarioTabelas.Descricao as Descricao "
							+ "from produtosinventario inner join ProdutosInventarioTabelas on "
							+ "ProdutosInventarioTabelas.Codigo=ProdutosInventario.SubFamilia and ProdutosInventarioTabelas.Tabela='SubFamPro' ");
			localStringSQL.append("Where 1=1 ");
			if (strArmazem.length() > 0) {
				localStringSQL.append(" and ProdutosInventario.Armazem=?");
				argSelec.add(strArmazem);
			}
			if (strLocalizacao.length() > 0) {
				localStringSQL.append(" and ProdutosInventario.Localizacao=?");
				argSelec.add(strLocalizacao);
			}

			localStringSQL.append(" Order by ProdutosInventarioTabelas.Descricao ");
			Cursor cursor = db_empresa.Database().rawQuery(localStringSQL.toString(), argSelec.toArray(new String[0]));

			while (cursor.moveToNext()) {
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				localStringBuilder.append(MainMod.Esel_SepField);
				localStringBuilder.append(cursor.getString(cursor.getColumnIndex("Descricao")));
				localStringBuilder.append(MainMod.Esel_SepReg);
			}
			cursor.close();
			db_empresa.close();
			return localStringBuilder.toString();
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

			Bundle localBundle1 = getIntent().getExtras();
			// Se vier parâmetros
			if (localBundle1 != null) {

				if (localBundle1.containsKey("subfamilia")) {
					eselSubFamilia.SetChave(localBundle1.getString("subfamilia"));
				}

			}

			// Only this task dismisses the shared progress dialog. The armazém and localização
			// loads leave it showing until a localização pick runs this task.
			dialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
