/*
 * A supplier filter screen that lets the user pick a group, family and subfamily and type a code
 * and description, then hands these back to the caller as result extras, but only when at least
 * one supplier matches. Starting values come from the launching Intent's extras and are then
 * overridden by saved instance state, and onSaveInstanceState writes the same five keys back. The
 * three selector lists are filled by chained background tasks: groups first, whose onPostExecute
 * starts the family load, which in turn starts the subfamily load. Each task reapplies its own
 * starting key once its list exists.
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

public class frmFornecedoresPesquisaFiltros extends Activity {
	
	/**
	 * Holds the activity itself so the anonymous listeners and inner tasks can pass it wherever a
	 * Context is needed.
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
	 * Kept so the load tasks can reapply saved keys in onPostExecute, which runs long after
	 * onCreate has returned.
	 */
	private Bundle mSavedState;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mctx=this;
		mSavedState=savedInstanceState;
		
		isBigDisplay = Funcoes.IsBigDisplay(this);
		
		// Both layouts must define the same view ids, because the lookups below use one set of ids
		// for either layout.
		if(isBigDisplay){
			setContentView(R.layout.frmpesquisafornecedoresfiltros_tab);
		}else{
			setContentView(R.layout.frmpesquisafornecedoresfiltros);
		}
										
		setTitle("Filtros para Fornecedores");
		
		eselGrupo=(Esel)findViewById(R.id.frmpesquisafornecedoresfiltros_eselGrupo);
		eselFamilia=(Esel)findViewById(R.id.frmpesquisafornecedoresfiltros_eselFamilia);
		eselSubFamilia=(Esel)findViewById(R.id.frmpesquisafornecedoresfiltros_eselSubFamilia);
		txtCodigo=(EditText)findViewById(R.id.frmpesquisafornecedoresfiltros_txtCodigo);
		txtDescricao=(EditText)findViewById(R.id.frmpesquisafornecedoresfiltros_txtDescricao);
		butSeleccionar=(ImageButton)findViewById(R.id.frmpesquisafornecedoresfiltros_butSeleccionar);
		
		// Any editor action triggers the select button, whatever actionId is and even when event
		// is null; returning false lets the default handling run as well.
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
				// Results are returned only when the count query finds a match; otherwise the
				// screen stays open with a fail sound and an alert.
				if(ExistemRegistos()){
					Intent i =new Intent();
					Bundle b=new Bundle();

					b.putString("grupo", eselGrupo.GetChave());
					b.putString("familia", eselFamilia.GetChave());
					b.putString("subfamilia", eselSubFamilia.GetChave());
					// The returned text goes through LimpaStringsChrEsp untrimmed, while
					// ExistemRegistos counts using the raw text trimmed.
					b.putString("codigo", Funcoes.LimpaStringsChrEsp( txtCodigo.getText().toString()));
					b.putString("descricao", Funcoes.LimpaStringsChrEsp( txtDescricao.getText().toString()));
					
					i.putExtras(b);
						
					setResult(Activity.RESULT_OK, i);
					finish();
				}else{
					Alert myalert=new Alert(mctx);
					
					VibraSounds.Play_Fail(mctx);
					myalert.ShowInfoAlert("Atenção!", "Não existem fornecedores nestas condições!", "Ok").show();
				}

			}
		});

		// Returning false leaves the long press unconsumed, so the platform may still deliver the
		// ordinary click on release.
		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Aplicar os filtros selecionados", Toast.LENGTH_LONG).show();
				return false;
			}
		});

        //inicializar Variaveis
    	Bundle extras = getIntent().getExtras();
    	// Intent extras are applied first and saved state second, so after a recreation the user's
    	// edits win over the caller's values. Selector keys set here land before any list is
    	// loaded, which is why each load task sets them again.
    	if(extras!=null){
    		if(extras.containsKey("grupo")){eselGrupo.SetChave(extras.getString("grupo"));}
    		if(extras.containsKey("familia")){eselFamilia.SetChave(extras.getString("familia"));}
    		if(extras.containsKey("subfamilia")){eselSubFamilia.SetChave(extras.getString("subfamilia"));}
    		if(extras.containsKey("codigo")){txtCodigo.setText(extras.getString("codigo"));}
    		if(extras.containsKey("descricao")){txtDescricao.setText(extras.getString("descricao"));}
    	}
        if(savedInstanceState!=null){
        	if(savedInstanceState.containsKey("grupo")){eselGrupo.SetChave(savedInstanceState.getString("grupo"));}
        	if(savedInstanceState.containsKey("familia")){eselFamilia.SetChave(savedInstanceState.getString("familia"));}
        	if(savedInstanceState.containsKey("subfamilia")){eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));}
        	if(savedInstanceState.containsKey("codigo")){txtCodigo.setText(savedInstanceState.getString("codigo"));}
        	if(savedInstanceState.containsKey("descricao")){txtDescricao.setText(savedInstanceState.getString("descricao"));}
        }
      
        // Starts the group, then family, then subfamily load chain.
        new LoadEselGrupos().execute();
	}

	/**
	 * Counts suppliers with NumRegisto>0 on the calling thread; each non-empty filter appends one
	 * AND clause and one bound argument. For example, code " ab " and group "G1" give "...
	 * NumRegisto>0 and Codigo like ? and Grupo=?" with arguments "%ab%" and "G1". With every
	 * filter empty it counts all suppliers with NumRegisto>0.
	 */
	private boolean ExistemRegistos(){
		int res=0;
		
		DB_Empresa my_Db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		my_Db.open();

		StringBuilder mQuery=new StringBuilder();
		mQuery.append("Select ");
		mQuery.append(" Count(*) as Conta ");
		mQuery.append(" from Fornecedores ");
		mQuery.append(" Where NumRegisto>0 ");

        ArrayList<String> aWhereFields=new ArrayList<String>();

        if(!txtCodigo.getText().toString().trim().equals("")){
	        mQuery.append(" and Codigo like ? ");
	        // Contains-match: the trimmed text is wrapped in %, and any % or _ the user types
	        // keeps its LIKE meaning since the text is not escaped.
	        aWhereFields.add(new String("%" + txtCodigo.getText().toString().trim()+ "%"));
		}
        if(!txtDescricao.getText().toString().trim().equals("")){
	        mQuery.append(" and Descricao like ? ");
	        aWhereFields.add(new String("%" + txtDescricao.getText().toString().trim() + "%"));
        }

       	if(!eselGrupo.GetChave().equals("")){
       		mQuery.append(" and Grupo=? ");
       		aWhereFields.add(new String(eselGrupo.GetChave()));
       	}
       	if(!eselFamilia.GetChave().equals("")){
       		mQuery.append(" and Familia=? ");
       		aWhereFields.add(new String(eselFamilia.GetChave()));
       	}
       	if(!eselSubFamilia.GetChave().equals("")){
       		mQuery.append(" and SubFamilia=? ");
       		aWhereFields.add(new String(eselSubFamilia.GetChave()));
       	}
       	// aWhereFields must stay in the same order as the ? placeholders appended above, since
       	// arguments bind by position.
       	Cursor DBCursor = my_Db.Database().rawQuery(mQuery.toString(), Funcoes.ArrayList2Array(aWhereFields));
        if (DBCursor != null) {
			// With no row returned, res stays 0 and the method reports no matches.
			if(DBCursor.moveToNext()){
				res=DBCursor.getInt(DBCursor.getColumnIndex("Conta"));
			}
			DBCursor.close();
	    	DBCursor=null;
        }

		my_Db.close();
		my_Db=null;
		
		return (res>0);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
       	// The raw text is saved, not the cleaned form, so restoring shows exactly what the user
       	// typed.
       	outState.putString("grupo", eselGrupo.GetChave());
       	outState.putString("familia", eselFamilia.GetChave());
       	outState.putString("subfamilia", eselSubFamilia.GetChave());
       	outState.putString("codigo", txtCodigo.getText().toString());
      	outState.putString("descricao", txtDescricao.getText().toString());
	}

	/**
	 * Last task in the load chain; it starts no further task.
	 */
	private class LoadEselSubFamilia extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			// SetLista replaces the list, so the keys from the Intent and the saved state are applied again afterwards.
			// The key set in onCreate may not have matched the list while it was still empty.
			eselSubFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			//inicializar Variaveis
	    	Bundle extras = getIntent().getExtras();
	    	if(extras!=null){
	    		if(extras.containsKey("subfamilia")){eselSubFamilia.SetChave(extras.getString("subfamilia"));}
	    	}
	    	if(mSavedState!=null && mSavedState.containsKey("subfamilia")){eselSubFamilia.SetChave(mSavedState.getString("subfamilia"));}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String res="";
			
			DB_Empresa my_Db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			my_Db.open();
			StringBuilder mQuery=new StringBuilder();
			mQuery.append(" Select distinct Fornecedores.SubFamilia, ProdutosInventarioTabelas.Descricao ");
			mQuery.append(" from Fornecedores ");
			// Only subfamily codes used by at least one supplier and having a description row with
			// Tabela 'SubFamFor' are listed; distinct drops repeats of the same code and
			// description pair.
			mQuery.append(" Inner Join ProdutosInventarioTabelas on Fornecedores.SubFamilia=ProdutosInventarioTabelas.Codigo and Tabela='SubFamFor' ");
			mQuery.append(" order by ProdutosInventarioTabelas.Descricao");

			StringBuilder mRes=new StringBuilder();
			mRes.append(MainMod.Esel_SepField);
			mRes.append("Todas");
			mRes.append(MainMod.Esel_SepReg);

	
			// The query has no placeholders, so null is passed as the argument array.
			Cursor myCursor=my_Db.Database().rawQuery(mQuery.toString(), null);
			while(myCursor.moveToNext()){
				mRes.append(myCursor.getString(myCursor.getColumnIndex("SubFamilia")));
				mRes.append(MainMod.Esel_SepField);
				mRes.append(myCursor.getString(myCursor.getColumnIndex("Descricao")));
				mRes.append(MainMod.Esel_SepReg);
			}
			myCursor.close();
			myCursor=null;
			my_Db.close();
			my_Db=null;

			res=mRes.toString();
			mRes=null;

			return res;
		}
		
	}
	/**
	 * Middle task of the chain: fills the family list, reapplies its key and then starts the
	 * subfamily load.
	 */
	private class LoadEselFamilia extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			//inicializar Variaveis
	    	Bundle extras = getIntent().getExtras();
	    	if(extras!=null){
	    		if(extras.containsKey("familia")){eselFamilia.SetChave(extras.getString("familia"));}
	    	}
	    	if(mSavedState!=null && mSavedState.containsKey("familia")){eselFamilia.SetChave(mSavedState.getString("familia"));}
			
        	// Started only after this list is set, so the loads run one after another, never in
        	// parallel.
        	new LoadEselSubFamilia().execute();

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String res="";
			
			DB_Empresa my_Db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			my_Db.open();
			StringBuilder mQuery=new StringBuilder();
			mQuery.append(" Select distinct Fornecedores.Familia, ProdutosInventarioTabelas.Descricao ");
			mQuery.append(" from Fornecedores ");
			// Same join as the other loads, but over Familia codes and rows with Tabela 'FamFor'.
			mQuery.append(" Inner Join ProdutosInventarioTabelas on Fornecedores.Familia=ProdutosInventarioTabelas.Codigo and Tabela='FamFor' ");
			mQuery.append(" order by ProdutosInventarioTabelas.Descricao");

			StringBuilder mRes=new StringBuilder();
			mRes.append(MainMod.Esel_SepField);
			mRes.append("Todas");
			mRes.append(MainMod.Esel_SepReg);

	
			Cursor myCursor=my_Db.Database().rawQuery(mQuery.toString(), null);
			while(myCursor.moveToNext()){
				mRes.append(myCursor.getString(myCursor.getColumnIndex("Familia")));
				mRes.append(MainMod.Esel_SepField);
				mRes.append(myCursor.getString(myCursor.getColumnIndex("Descricao")));
				mRes.append(MainMod.Esel_SepReg);
			}
			myCursor.close();
			myCursor=null;
			my_Db.close();
			my_Db=null;

			res=mRes.toString();
			mRes=null;

			return res;
		}
		
	}
	/**
	 * First task of the chain, started from onCreate; fills the group list and then starts the
	 * family load.
	 */
	private class LoadEselGrupos extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			eselGrupo.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
			//inicializar Variaveis
	    	Bundle extras = getIntent().getExtras();
	    	if(extras!=null){
	    		if(extras.containsKey("grupo")){eselGrupo.SetChave(extras.getString("grupo"));}
	    	}
	    	// Saved state is checked after the extras, keeping the same precedence as in onCreate.
	    	if(mSavedState!=null && mSavedState.containsKey("grupo")){eselGrupo.SetChave(mSavedState.getString("grupo"));}
			
        	new LoadEselFamilia().execute();

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String res="";
			
			DB_Empresa my_Db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			my_Db.open();
			StringBuilder mQuery=new StringBuilder();
			mQuery.append(" Select distinct Fornecedores.Grupo, ProdutosInventarioTabelas.Descricao ");
			mQuery.append(" from Fornecedores ");
			// Lists only group codes used by suppliers that have a description row with Tabela
			// 'GrupoFor'.
			mQuery.append(" Inner Join ProdutosInventarioTabelas on Fornecedores.Grupo=ProdutosInventarioTabelas.Codigo and Tabela='GrupoFor' ");
			mQuery.append(" order by ProdutosInventarioTabelas.Descricao");

			StringBuilder mRes=new StringBuilder();
			mRes.append(MainMod.Esel_SepField);
			mRes.append("Todos");
			mRes.append(MainMod.Esel_SepReg);

	
			Cursor myCursor=my_Db.Database().rawQuery(mQuery.toString(), null);
			while(myCursor.moveToNext()){
				mRes.append(myCursor.getString(myCursor.getColumnIndex("Grupo")));
				mRes.append(MainMod.Esel_SepField);
				mRes.append(myCursor.getString(myCursor.getColumnIndex("Descricao")));
				mRes.append(MainMod.Esel_SepReg);
			}
			myCursor.close();
			myCursor=null;
			my_Db.close();
			my_Db=null;

			res=mRes.toString();
			mRes=null;

			return res;
		}
		
	}

}
