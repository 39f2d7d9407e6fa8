/*
 * Shows a grid of buttons, one for each distinct upper-cased three-character description prefix of
 * movable products that start with a given letter, and returns the chosen one to the caller as a
 * SQL where fragment. A caller builds the launch intent with GetBaseIntent. onCreate reads the
 * extras into fields and wraps a table in vertical and horizontal scrolling, then LoadAaZz queries
 * the chosen database and fills that table. The same filter fields drive both the bound query that
 * finds the prefixes and the literal text handed back in the result extra "where". Picking any
 * button sets RESULT_OK and finishes the activity.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class frmProdBaseAAAZZZ extends Activity {

    /**
     * Set to the activity itself in onCreate; the button listeners, the database helpers and the
     * cast to Activity for the column count all use it.
     */
    Context ctx;
    TableLayout m_grelha;

    /**
     * Filter values read from the extras. LoadAaZz and both click handlers call trim() on the
     * group, family, subfamily, code and description, so each must hold a string before the grid
     * loads; a blank string means no filter on that column.
     */
    private String marmazem;
    private String mgrup;
    private String mfam;
    private String msubfam;
    private String mcodigo;
    private String mdescricao;
    /**
     * False unless the caller passes allowmedic true. When false, products with Medic equal to 1
     * are left out of both the query and the returned fragment, and a null Medic counts as 0.
     */
    private boolean mAllowMedic = false;
    /**
     * Defaults to the company database name; any other value makes LoadAaZz open a DB_Transf on
     * that name instead.
     */
    private String mDbName =  MainMod.DB_EmpresaName;
    /**
     * Raw text placed between the from clause and the where clause, so it can add joins; it is
     * spliced in as text, not bound as a parameter.
     */
    private String mInnerAdic =  "";

    /**
     * Set from Funcoes.IsBigDisplay; when true, both kinds of button get the larger text size.
     */
    private boolean bigscr;

    /**
     * Packs every argument under its own extra key. onCreate reads the same keys back, so the key
     * strings in both places must stay in step.
     */
    public static Intent GetBaseIntent(Context ctx, String armazem, String grupo, String familia,
                                       String subfamilia, String codigo, String descricao,
                                       String letra, boolean allowMedic, String dbname
                                        , String inneradic
        ) {

        Intent it = new Intent(ctx, frmProdBaseAAAZZZ.class);
        Bundle bundle = new Bundle();
        bundle.putString("armazem", armazem);
        bundle.putString("grupo", grupo);
        bundle.putString("familia", familia);
        bundle.putString("subfamilia", subfamilia);
        bundle.putString("codigo", codigo);
        bundle.putString("descricao", descricao);
        bundle.putString("letra", letra);
        bundle.putBoolean("allowmedic", allowMedic);
        bundle.putString("dbname", dbname);
        bundle.putString("innerAdic", inneradic);

        it.putExtras(bundle);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Selecção de Produto");

        ctx = this;

        bigscr = Funcoes.IsBigDisplay(this);

        // Each key is read only when present, so a missing key keeps the field's default value;
        // innerAdic is read without that check.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("armazem")) {
                marmazem = extras.getString("armazem");
            }
            if(extras.containsKey("grupo")) {
                mgrup = extras.getString("grupo");
            }
            if(extras.containsKey("familia")) {
                mfam = extras.getString("familia");
            }
            if(extras.containsKey("subfamilia")) {
                msubfam = extras.getString("subfamilia");
            }
            if(extras.containsKey("codigo")) {
                mcodigo = extras.getString("codigo");
            }
            if(extras.containsKey("descricao")) {
                mdescricao = extras.getString("descricao");
            }
            if(extras.containsKey("allowmedic")) {
                mAllowMedic = extras.getBoolean("allowmedic");
            }
            if(extras.containsKey("dbname")) {
                mDbName = extras.getString("dbname");
            }

            mInnerAdic = extras.getString("innerAdic");
        }

        // Both the linear layout and the scroll view are added as content views that fill the
        // parent. The table sits inside the horizontal scroller, which sits inside the vertical
        // one, so both long rows and many rows can scroll.
        LinearLayout fullLayout = new LinearLayout(this);
        fullLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT ,
                LayoutParams.FILL_PARENT);
        addContentView(fullLayout, layoutParams);

        // Scroll vertical
        ScrollView scroller = new ScrollView(ctx);
        scroller.setVerticalScrollBarEnabled(true);
        scroller.setHorizontalScrollBarEnabled(true);
        addContentView(scroller, layoutParams);

        // Scroll horizontal dentro do vertical
        HorizontalScrollView hscroller = new HorizontalScrollView(ctx);
        scroller.addView(hscroller, layoutParams);

        // Initialize the grelha variable
        m_grelha = new TableLayout(ctx);
        m_grelha.setGravity(Gravity.CENTER);
        hscroller.addView(m_grelha);

        // The letter the caller passed decides which prefixes are listed and becomes the label of
        // the leading button.
        String letra = getIntent().getExtras().getString("letra");
        m_grelha.setPadding(0, 30, 0, 30);

        LoadAaZz(letra);
    }

    /**
     * Clears the grid, opens the selected database and runs a distinct-prefix query. It adds a
     * leading button for the whole letter, then one button for each prefix row. Any exception
     * plays the fail sound and shows its message in an alert.
     */
    private void LoadAaZz(String letra) {

        // Removes earlier buttons so that a repeat call does not append a second grid.
        m_grelha.removeAllViews();

        // INICIALIZAR A BD
        DB_Empresa db_emp = null;
        DB_Transf db_transf = null;
        Cursor c = null;

        try {


            // The same name comparison later picks which helper's database runs the query, so
            // exactly one of db_emp and db_transf is opened and used.
            if(mDbName.equals(MainMod.DB_EmpresaName)) {
                db_emp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);

                // Abrir a coneccao em modo de escrita/leitura
                db_emp.open();
            }
            else {
                db_transf = new DB_Transf(ctx, mDbName);
                db_transf.open();
            }

            // Excluir os Medicamentos caso não sejam permitidos
            String str_sql = "select distinct upper(substr(Produtos.descricao,1,3)) as letra1 from Produtos " +
                             " "+ mInnerAdic + " ";
            // Parameters are added in the same order as their ? placeholders are concatenated
            // below, which rawQuery needs to bind them correctly.
            List<String> paramsarray = new ArrayList<String>();
            str_sql = str_sql.concat("where Produtos.descricao like ? ");
            str_sql = str_sql.concat(" and Produtos.Movimenta=1 ");
            if(!mAllowMedic)
                str_sql = str_sql.concat(" and ifnull(Produtos.Medic,0)<>1 ");
            // Example: letra A gives the pattern A%, which matches descriptions starting with A.
            // upper(substr(...,1,3)) then groups them into prefixes such as ABC.
            paramsarray.add(letra + "%");
            if(mgrup.trim().length()!=0) {
                str_sql = str_sql.concat("and Produtos.grupo=? ");
                paramsarray.add(mgrup);
            }
            if(mfam.trim().length()!=0) {
                str_sql = str_sql.concat("and Produtos.familia=? ");
                paramsarray.add(mfam);
            }
            if(msubfam.trim().length()!=0) {
                str_sql = str_sql.concat("and Produtos.subfamilia=? ");
                paramsarray.add(msubfam);
            }
            if(mcodigo.trim().length()!=0) {
                str_sql = str_sql.concat("and Produtos.codigo like ? ");
                // The code is matched anywhere in the text: mcodigo 12 gives %12%, which matches a
                // code such as A120.
                paramsarray.add("%" + mcodigo + "%");
            }
            if(mdescricao.trim().length()!=0) {
                // There are two placeholders here, so the same description pattern is added twice.
                str_sql = str_sql.concat("and (Produtos.Descricao like ? or Produtos.DescricaoAgeMar like ?) ");
                paramsarray.add("%" + mdescricao + "%");
                paramsarray.add("%" + mdescricao + "%");
            }
            // Appends a condition on Produtos.Situacao that MainMod builds for the current user.
            // It follows the optional filters and comes before the order clause.
            str_sql = str_sql.concat(MainMod.sqlSituacoesPesquisa(ctx,MainMod.Utilizador,"Produtos.Situacao"));
            str_sql = str_sql.concat(" Order by Produtos.descricao");

            if(mDbName.equals(MainMod.DB_EmpresaName)) {
                c = db_emp.Database().rawQuery(str_sql, Funcoes.ArrayList2Array(paramsarray));
            }
            else {
                c = db_transf.Database().rawQuery(str_sql, Funcoes.ArrayList2Array(paramsarray));
            }

            // An empty result adds nothing, not even the letter button, so the grid stays blank.
            if(c!=null) {

                if(c.getCount() > 0) {

                    c.moveToFirst();

                    // Buttons are 15 units wider than they are tall. maxcol comes from
                    // Funcoes.getTotBotoesPorCol for that width and caps how many buttons go in a
                    // row.
                    int butwidth = MainMod.BAZ_Width + 15;
                    int butheight = MainMod.BAZ_Width;
                    int maxcol = Funcoes.getTotBotoesPorCol((Activity) ctx, butwidth);
                    // Starts at 1 because botao_letra already fills the first slot of the first
                    // row. With maxcol 5, the first row holds botao_letra plus 4 prefix buttons,
                    // and every later row holds 5.
                    int cocount = 1;

                    // Cada TableRow é uma linha de botões
                    TableRow trow = new TableRow(ctx);
                    m_grelha.addView(trow);

                    // Ao clicar no botão está a listar a letra completamente e não as 3 letras para fazer o InLine
                    Button botao_letra = new Button(ctx);
                    botao_letra.setText(letra);
                    botao_letra.setHeight(butheight);
                    botao_letra.setWidth(butwidth);
                    if(bigscr) botao_letra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                    botao_letra.setOnLongClickListener(new OnLongClickListener() {
                                                           public boolean onLongClick(View v) {
                                                               Toast.makeText(ctx, "Listar os produtos cujo a " +
                                                                                   "descrição começe pelas letras correspondentes",
                                                                               Toast.LENGTH_LONG).show();
                                                               // Returning true consumes the long press so no
                                                               // click follows on release.
                                                               return true;
                                                           }
                                                       });

                    botao_letra.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {

                            // The label is read back from the clicked button, so it is the letra
                            // passed in.
                            String str_letra = ((Button) v).getText().toString();

                            Intent it = new Intent();
                            Bundle bundle = new Bundle();

                            // The result is raw SQL text, not bound parameters. Each clause starts
                            // with " and " so the caller can append it to its own condition.
                            // Quotes are doubled in every value.
                            StringBuilder where = new StringBuilder();

                            // Construir a pesquisa tendo em conta o nº de carateres que pretendo e não a letra grande letra inicial + 3 carateres etc..
                            where.append(" and upper(substr(Produtos.descricao,1,2)) like \'" + str_letra.replace("'", "''") + "%\'");
                            if(!mAllowMedic) where.append(" and ifnull(Medic,0)<>1 ");

                            // Se foi passado o grupo
                            if(mgrup.trim().length()!=0) {
                                where.append(" and Produtos.grupo=\'" + mgrup.replace("'", "''") + "\'");
                            }
                            if (mfam.trim().length() != 0) {
                                where.append(" and Produtos.familia=\'" + mfam.replace("'", "''") + "\'");
                            }
                            if (msubfam.trim().length() != 0) {
                                where.append(" and Produtos.subfamilia=\'" + msubfam.replace("'", "''") + "\'");
                            }
                            if (mcodigo.trim().length() != 0) {
                                where.append(" and Produtos.codigo like \'%" + mcodigo.replace("'", "''")  + "%\'");
                            }
                            if (mdescricao.trim().length() != 0) {
                                where.append(" and (Produtos.descricao like \'%" + mdescricao.replace("'", "''") +
                                             "%\' or Produtos.DescricaoAgeMar like \'%" + mdescricao.replace("'", "''") +
                                             "%\') ");
                            }

                            // The caller gets the fragment under the extra key where; this handler
                            // sets no other extra.
                            bundle.putString("where", where.toString());
                            it.putExtras(bundle);

                            // The result must be set before finish so that the caller's result
                            // handler receives this intent.
                            setResult(Activity.RESULT_OK, it);
                            finish();
                        }
                    });
                    trow.addView(botao_letra);

                    do {

                        // The row wraps once cocount reaches maxcol, then counting restarts at 0
                        // for the new row.
                        if(cocount >= maxcol) {
                            // Example with maxcol 5: once the first row holds botao_letra and four
                            // prefixes, cocount is 5. The fifth prefix then opens a new row,
                            // cocount resets to 0, and it becomes 1 after that button is added.
                            cocount = 0;

                            trow = new TableRow(ctx);
                            m_grelha.addView(trow);
                        }

                        // The alias letra1 from the select clause names the column, and its value
                        // is already upper-cased by the query.
                        String letra1 = c.getString(c.getColumnIndex("letra1"));

                        // Título / Descrição do Botão
                        Button btn_letra = new Button(ctx);
                        btn_letra.setText(letra1);
                        btn_letra.setHeight(butheight);
                        btn_letra.setWidth(butwidth);
                        if(bigscr) btn_letra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);

                        btn_letra.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {

                                // The button's own label is the prefix from the query, so the
                                // fragment matches the same three characters the grid showed.
                                String str_letra = ((Button) v).getText().toString();

                                Intent it = new Intent();
                                Bundle bundle = new Bundle();

                                // Three characters, matching the substr grouping in the query, so
                                // each button selects exactly its own prefix.
                                StringBuilder where = new StringBuilder();
                                where.append(" and upper(substr(Produtos.descricao,1,3)) like \'" + str_letra.replace("'", "''") + "%\'");
                                if(!mAllowMedic) where.append(" and ifnull(Produtos.Medic,0)<>1 ");

                                // Se foi passado o grupo
                                if(mgrup.trim().length()!=0) {
                                    where.append(" and Produtos.grupo=\'" + mgrup.replace("'", "''") + "\'");
                                }
                                // Se foi passada a familia
                                if(mfam.trim().length()!=0) {
                                    where.append(" and Produtos.familia=\'" + mfam.replace("'", "''") + "\'");
                                }
                                if(msubfam.trim().length()!=0) {
                                    where.append(" and Produtos.subfamilia=\'" + msubfam.replace("'", "''") + "\'");
                                }
                                // Se foi passado o código
                                if(mcodigo.trim().length()!=0) {
                                    where.append(" and Produtos.codigo like \'%" +
                                                 mcodigo.replace("'", "''") + "%\'");
                                }
                                // These are the same description clauses as in the letter button's
                                // handler, only spaced differently, so the caller receives
                                // equivalent conditions.
                                if (mdescricao.trim().length() != 0) {
                                    where.append(" and  ( ");
                                    where.append(" Produtos.descricao like \'%" +
                                                 mdescricao.replace("'", "''") + "%\'");
                                    where.append(" or ");
                                    where.append(" Produtos.DescricaoAgeMar like \'%" +
                                                 mdescricao.replace("'", "''") + "%\'");
                                    where.append(" ) ");
                                }

                                bundle.putString("where", where.toString());
                                it.putExtras(bundle);

                                setResult(Activity.RESULT_OK, it);
                                finish();
                            }
                        });
                        trow.addView(btn_letra);
                        // The count is raised after the button is added, so the check at the top
                        // of the next pass sees how many buttons the current row holds.
                        cocount++;
                    } while (c.moveToNext());
                }
            }
        }
        catch(Exception e) {
            // Failures in opening, querying or building buttons all end here; buttons added before
            // the failure stay in the grid.
            VibraSounds.Play_Fail(ctx);
            new Alert(ctx).ShowInfoAlert("ERRO", e.getMessage(), "OK").show();
        }
        finally {
            // This runs on success and on failure alike. The null checks cover a failure that
            // happens before the cursor or a helper was created.
            if(c!=null) c.close();
            if(db_emp!=null) db_emp.close();
            if(db_transf!=null) db_transf.close();
        }
    }
}
