/*
 * Collects client search filters and returns them to the caller as result extras, but only after a
 * count query confirms that at least one client matches. The filters are group, family and
 * subfamily selectors plus code, description and taxpayer-number text fields. Initial values come
 * from the launch extras; saved instance state, written under the same six keys by
 * onSaveInstanceState, is applied after them. Selector lists load asynchronously one after
 * another: groups, then families, then subfamilies. After setting its list, each loader re-applies
 * its key from saved state or extras, and the group and family loaders then start the next load.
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

public class frmClientesPesquisaFiltros extends Activity {

    /**
     * Set once in onCreate from Funcoes.IsBigDisplay; it picks the _tab layout or the plain one,
     * and both must define the same view ids used below.
     */
    private boolean isBigDisplay;
    private Context mctx;
    private Esel eselGrupo, eselFamilia, eselSubFamilia;
    private EditText txtCodigo, txtDescricao, txtContribuinte;
    ImageButton butSeleccionar;
    /**
     * Kept so the async loaders can re-apply saved keys after onCreate has returned; null on a
     * first launch, in which case they fall back to the launch extras.
     */
    private Bundle mEstadoGuardado;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mctx = this;
        mEstadoGuardado = savedInstanceState;

        isBigDisplay = Funcoes.IsBigDisplay(this);

        if (isBigDisplay) {
            setContentView(R.layout.frmpesquisaclientesfiltros_tab);
        } else {
            setContentView(R.layout.frmpesquisaclientesfiltros);
        }
        setTitle("Filtros para Clientes");

        eselGrupo = (Esel) findViewById(R.id.frmpesquisaclientesfiltros_eselGrupo);
        eselFamilia = (Esel) findViewById(R.id.frmpesquisaclientesfiltros_eselFamilia);
        eselSubFamilia = (Esel) findViewById(R.id.frmpesquisaclientesfiltros_eselSubFamilia);
        txtCodigo = (EditText) findViewById(R.id.frmpesquisaclientesfiltros_txtCodigo);
        txtDescricao = (EditText) findViewById(R.id.frmpesquisaclientesfiltros_txtDescricao);
        txtContribuinte = (EditText) findViewById(R.id.frmpesquisaclientesfiltros_txtContribuinte);
        butSeleccionar = (ImageButton) findViewById(R.id.frmpesquisaclientesfiltros_butSeleccionar);

        // An editor action in any of the three text fields runs the same path as tapping the
        // button, including the match check. Returning false leaves the action unconsumed.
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

        txtContribuinte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                butSeleccionar.performClick();
                return false;
            }
        });


        butSeleccionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With zero matches the activity stays open, plays the fail feedback and shows an
                // alert, so the caller never receives a filter set that yields an empty list.
                if (!ExistemRegistos()) {
                    Alert myAlert = new Alert(mctx);
                    VibraSounds.Play_Fail(mctx);
                    myAlert.ShowInfoAlert("Atenção!", "Não existem clientes nestas condições!", "Ok").show();
                    return;
                }

                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();

                mBundle.putString("grupo", eselGrupo.GetChave());
                mBundle.putString("familia", eselFamilia.GetChave());
                mBundle.putString("subfamilia", eselSubFamilia.GetChave());

                // The returned text goes through Funcoes.LimpaStringsChrEsp, while the count query
                // used the trimmed raw text.
                mBundle.putString("codigo", Funcoes.LimpaStringsChrEsp(txtCodigo.getText().toString()));
                mBundle.putString("descricao", Funcoes.LimpaStringsChrEsp(txtDescricao.getText().toString()));
                mBundle.putString("contribuinte", Funcoes.LimpaStringsChrEsp(txtContribuinte.getText().toString()));

                mIntent.putExtras(mBundle);
                // The caller receives RESULT_OK and the six keys grupo, familia, subfamilia,
                // codigo, descricao and contribuinte, the same keys read back from extras on
                // launch.
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, "Aplicar os filtros selecionados", Toast.LENGTH_LONG).show();
                // Returning false leaves the long press unconsumed; the toast only describes the
                // button.
                return false;
            }
        });

        // Obter parametros
        Bundle b = getIntent().getExtras();

        // Each key is applied only if present, so a caller may pass any subset of the six filters.
        if (b != null) {
            if (b.containsKey("grupo"))
                eselGrupo.SetChave(b.getString("grupo"));
            if (b.containsKey("familia"))
                eselFamilia.SetChave(b.getString("familia"));
            if (b.containsKey("subfamilia"))
                eselSubFamilia.SetChave(b.getString("subfamilia"));
            if (b.containsKey("codigo"))
                txtCodigo.setText(b.getString("codigo"));
            if (b.containsKey("descricao"))
                txtDescricao.setText(b.getString("descricao"));
            if (b.containsKey("contribuinte"))
                txtContribuinte.setText(b.getString("contribuinte"));
        }
        // Restaurar estado
        if (savedInstanceState != null) {
            // These run after the extras, so after recreation the saved values override what the
            // caller passed.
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

        // Only the group load starts here; the family and subfamily loads are started from the
        // onPostExecute of the previous loader.
        new LoadEselGrupos().execute();

    } // onCreate

    /**
     * Counts matching clients synchronously on the calling thread by building a parameterised
     * query, one clause per filter in use. For example, code " 12 " and group key "A" give "...
     * NumRegisto>0 and Codigo like ? and Grupo=?" with arguments "%12%" and "A".
     */
    private boolean ExistemRegistos() {

        DB_Empresa dbemp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        dbemp.open();

        StringBuilder sql = new StringBuilder();

        int actReg = 0;
        Cursor c;
        ArrayList<String> arrArgs = new ArrayList();

        // The fixed NumRegisto>0 condition lets every optional clause simply start with "and".
        sql.append("Select Count(*) as Conta from Clientes Where NumRegisto>0 ");

        // Text filters are trimmed and wrapped in % so they match anywhere in the column; blank or
        // whitespace-only fields add no clause.
        if (!txtCodigo.getText().toString().trim().equals("")) {
            sql.append(" and Codigo like ?");
            arrArgs.add("%" + txtCodigo.getText().toString().trim() + "%");
        }
        if (!txtDescricao.getText().toString().trim().equals("")) {
            sql.append(" and Descricao like ?");
            arrArgs.add("%" + txtDescricao.getText().toString().trim() + "%");
        }
        if (!txtContribuinte.getText().toString().trim().equals("")) {
            sql.append(" and Contribuinte like ?");
            arrArgs.add("%" + txtContribuinte.getText().toString().trim() + "%");
        }
        // Selector filters are exact matches and are skipped when the key is empty.
        if (!eselGrupo.GetChave().equals("")) {
            sql.append(" and Grupo=?");
            arrArgs.add(eselGrupo.GetChave());
        }
        if (!eselFamilia.GetChave().equals("")) {
            sql.append(" and Familia=?");
            arrArgs.add(eselFamilia.GetChave());
        }
        if (!eselSubFamilia.GetChave().equals("")) {
            sql.append(" and SubFamilia=?");
            arrArgs.add(eselSubFamilia.GetChave());
        }

        // Placeholders and arguments are appended in the same branches, so their order always
        // lines up.
        c = dbemp.Database().rawQuery(sql.toString(), Funcoes.ArrayList2Array(arrArgs));

        // If the query yields no row, actReg stays 0 and the method returns false.
        if (c != null) {
            int posConta = c.getColumnIndex("Conta");
            if (c.moveToNext()) {
                actReg = c.getInt(posConta);
            }
            c.close();
            c = null;
        }

        dbemp.close();
        dbemp = null;

        return (actReg > 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("grupo", eselGrupo.GetChave());
        outState.putString("familia", eselFamilia.GetChave());
        outState.putString("subfamilia", eselSubFamilia.GetChave());
        outState.putString("codigo", txtCodigo.getText().toString());
        outState.putString("descricao", txtDescricao.getText().toString());
        outState.putString("contribuinte", txtContribuinte.getText().toString());
    }

    /************************************************************************************************************************************************/
    /* Asincronos */
    /************************************************************************************************************************************************/

    private class LoadEselSubFamilia extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            // The result string is split by SetLista into records on Esel_SepReg and fields on
            // Esel_SepField, in key then description order.
            eselSubFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            // Here saved state fully replaces the extras when present, unlike onCreate, which
            // applies both in turn.
            Bundle b = (mEstadoGuardado != null) ? mEstadoGuardado : getIntent().getExtras();
            if (b != null) {
                // Same as for groups and families: the saved or launch key is re-applied once the
                // subfamily list is loaded.
                if (b.containsKey("subfamilia"))
                    eselSubFamilia.SetChave(b.getString("subfamilia"));
            }

            // Subfamilies are the last step of the chain, so nothing further is started.
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread with its own connection, closed before returning. The
            // string holds the "Todas" entry followed by one record per distinct subfamily code
            // used by clients.
            DB_Empresa dbemp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            dbemp.open();

            StringBuilder sb = new StringBuilder();
            Cursor c;

            sb.append(MainMod.Esel_SepField).append("Todas").append(MainMod.Esel_SepReg);

            // The inner join on Tabela='SubFamCli' drops codes with no description row, and
            // sorting is by description, not code.
            c = dbemp.Database().rawQuery(" Select distinct Clientes.SubFamilia, ProdutosInventarioTabelas.Descricao from Clientes " +
                    "Inner Join ProdutosInventarioTabelas on Clientes.SubFamilia=ProdutosInventarioTabelas.Codigo and Tabela='SubFamCli' " +
                    "order by ProdutosInventarioTabelas.Descricao", null);

            // A client list with no matching subfamilies still yields the "Todas" entry.
            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndex("SubFamilia"))).append(MainMod.Esel_SepField);
                sb.append(c.getString(c.getColumnIndex("Descricao"))).append(MainMod.Esel_SepReg);
            }
            c.close();
            c = null;
            dbemp.close();
            dbemp = null;

            return sb.toString();
        }
    }

    private class LoadEselFamilia extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            // Families are set before subfamilies are requested, so the loads never overlap.
            eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            Bundle b = (mEstadoGuardado != null) ? mEstadoGuardado : getIntent().getExtras();
            if (b != null) {
                if (b.containsKey("familia"))
                    eselFamilia.SetChave(b.getString("familia"));
            }

            // The subfamily load starts only after the family key is restored, keeping the three
            // loads strictly one after another.
            new LoadEselSubFamilia().execute();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            DB_Empresa dbemp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            dbemp.open();

            StringBuilder sb = new StringBuilder();
            Cursor c;

            // Leading entry with an empty key, so choosing "Todas" removes the family filter.
            sb.append(MainMod.Esel_SepField).append("Todas").append(MainMod.Esel_SepReg);

            // Only families actually used by some client and described under Tabela='FamCli' are
            // listed, ordered by description.
            c = dbemp.Database().rawQuery(" Select distinct Clientes.Familia, ProdutosInventarioTabelas.Descricao from Clientes " +
                    "Inner Join ProdutosInventarioTabelas on Clientes.Familia=ProdutosInventarioTabelas.Codigo and Tabela='FamCli' " +
                    "order by ProdutosInventarioTabelas.Descricao", null);

            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndex("Familia"))).append(MainMod.Esel_SepField);
                sb.append(c.getString(c.getColumnIndex("Descricao"))).append(MainMod.Esel_SepReg);
            }
            c.close();
            c = null;
            dbemp.close();
            dbemp = null;

            return sb.toString();
        }
    }

    private class LoadEselGrupos extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            eselGrupo.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            Bundle b = (mEstadoGuardado != null) ? mEstadoGuardado : getIntent().getExtras();
            if (b != null) {
                // The key set in onCreate was applied before this list existed, so it is applied
                // again here. After recreation the saved instance state is used instead of the
                // launch extras.
                if (b.containsKey("grupo"))
                    eselGrupo.SetChave(b.getString("grupo"));
            }

            // Starting the family load here keeps at most one loader running at a time.
            new LoadEselFamilia().execute();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            DB_Empresa dbemp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            dbemp.open();

            StringBuilder sb = new StringBuilder();
            Cursor c;

            sb.append(MainMod.Esel_SepField).append("Todos").append(MainMod.Esel_SepReg);

            // Only groups actually used by some client and described under Tabela='GrupoCli' are
            // listed, with distinct removing duplicate code and description pairs.
            c = dbemp.Database().rawQuery(" Select distinct Clientes.Grupo, ProdutosInventarioTabelas.Descricao from Clientes " +
                    "Inner Join ProdutosInventarioTabelas on Clientes.Grupo=ProdutosInventarioTabelas.Codigo and Tabela='GrupoCli' " +
                    "order by ProdutosInventarioTabelas.Descricao", null);

            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndex("Grupo"))).append(MainMod.Esel_SepField);
                sb.append(c.getString(c.getColumnIndex("Descricao"))).append(MainMod.Esel_SepReg);
            }
            c.close();
            c = null;
            dbemp.close();
            dbemp = null;

            return sb.toString();
        }
    } // LoadEselGrupos

}
