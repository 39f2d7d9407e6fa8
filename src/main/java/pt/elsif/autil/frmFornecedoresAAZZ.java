/*
 * Screen that shows, as buttons, the distinct two-letter starts of supplier descriptions that
 * begin with a given letter, and returns an SQL condition for the button the user taps. onCreate
 * reads the filter values and the letter from the launching intent, builds a table that scrolls
 * both ways, and calls LoadAaZz, which queries the company database and fills the table. The click
 * handlers read the same filter fields later to build their condition. Each click puts a " and
 * ..." fragment under "where" in the result intent and finishes with RESULT_OK.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmFornecedoresAAZZ extends Activity {

    Context ctx;
    /**
     * Filter values from the intent; LoadAaZz binds them as query parameters, while the click
     * handlers embed them as quoted literals in the returned condition.
     */
    private String mgrup;
    private String mfam;
    private String msubfam;
    private String mcodigo;
    private String mdescricao;
    /**
     * True on large displays, where buttons get a larger text size.
     */
    private boolean bigscr;
    TableLayout m_grelha;

    /**
     * Builds the intent that opens this screen; each argument becomes a string extra under the key
     * onCreate reads back, with the letter under "letra". The loading code calls trim() on every
     * filter, so they are expected to be non-null, with empty strings for unused filters.
     */
    public static Intent GetBaseIntentInv(Context ctx, String grupo, String fam, String subfam, String codigo, String descricao,
                                          String letra) {
        Intent i = new Intent(ctx, frmFornecedoresAAZZ.class);
        Bundle extras1 = new Bundle();
        extras1.putString("grupo", grupo);
        extras1.putString("familia", fam);
        extras1.putString("subfamilia", subfam);
        extras1.putString("codigo", codigo);
        extras1.putString("descricao", descricao);
        extras1.putString("letra", letra);

        i.putExtras(extras1); // fica disponivel da proxima activity atraves de getintent().getextras()
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Seleção de Fornecedor");

        ctx = this;
        bigscr = Funcoes.IsBigDisplay(this);

        // Only keys present in the extras are copied; a missing key leaves its field null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("grupo"))
                mgrup = extras.getString("grupo");
            if (extras.containsKey("familia"))
                mfam = extras.getString("familia");
            if (extras.containsKey("subfamilia"))
                msubfam = extras.getString("subfamilia");
            if (extras.containsKey("codigo"))
                mcodigo = extras.getString("codigo");
            if (extras.containsKey("descricao"))
                mdescricao = extras.getString("descricao");
        }

        LinearLayout TotalLayoult = new LinearLayout(this);
        TotalLayoult.setOrientation(LinearLayout.VERTICAL);
        this.addContentView(TotalLayoult, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The vertical scroll view wraps a horizontal one so the button table can scroll in both
        // directions when it is larger than the screen.
        ScrollView SV = new ScrollView(ctx);
        SV.setVerticalScrollBarEnabled(true);
        SV.setHorizontalScrollBarEnabled(true);
        this.addContentView(SV, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        HorizontalScrollView HSV = new HorizontalScrollView(ctx);
        SV.addView(HSV, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        m_grelha = new TableLayout(ctx);
        m_grelha.setGravity(Gravity.CENTER);
        HSV.addView(m_grelha);
        // The letter is passed to LoadAaZz rather than kept in a field; it becomes both the LIKE
        // prefix and the caption of the first button.
        String m_letra =  getIntent().getExtras().getString("letra");

        m_grelha.setPadding(0, 30, 0, 30);
        LoadAaZz(m_letra);

        return;
    }

    /**
     * Carrega os botoes com as duas primeiras letras das descricoes dos fornecedores
     **/
    private void LoadAaZz(String letra) {

        // Clears the table first so a repeated call does not append a second set of buttons.
        m_grelha.removeAllViews();
        DB_Empresa DB = null;
        Cursor dbCursor = null;
        try {
            DB = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            DB.open();
            // Positional arguments for the ? markers; each filter appends its SQL fragment and its
            // value together, so the order of pos matches the order of the markers.
            ArrayList<String> pos = new ArrayList<String>();
            // Distinct upper-cased first two characters, e.g. "Alfa" and "ALMA" both give "AL", so
            // one button stands for both; LIKE with letra + "%" limits this to descriptions
            // starting with the letter, ignoring ASCII case as SQLite LIKE does by default.
            String sql = "select distinct upper(substr(descricao,1,2)) as letra1 from Fornecedores  ";
            sql += "where descricao like ? ";
            pos.add(letra + "%");

            // A filter counts only when it has non-whitespace content, but the untrimmed value is
            // what gets bound.
            if (mgrup.trim().length() != 0) {
                sql += "and Fornecedores.grupo=? ";
                pos.add(mgrup);
            }
            if (mfam.trim().length() != 0) {
                sql += "and Fornecedores.familia=? ";
                pos.add(mfam);
            }
            if (msubfam.trim().length() != 0) {
                sql += "and Fornecedores.subfamilia=? ";
                pos.add(msubfam);
            }
            // Code and description filters match anywhere in the column, e.g. "12" matches "A120".
            if (mcodigo.trim().length() != 0) {
                sql += "and Fornecedores.codigo like ? ";
                pos.add("%" + mcodigo + "%");
            }
            if (mdescricao.trim().length() != 0) {
                sql += "and Fornecedores.descricao like ? ";
                pos.add("%" + mdescricao + "%");
            }

            // The returned fragment is appended after the filters and before ORDER BY.
            sql += MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador, "Fornecedores.Situacao"); // idSituacao

            sql += " Order by Fornecedores.descricao";

            dbCursor = DB.Database().rawQuery(sql, Funcoes.ArrayList2Array(pos));
            // With no cursor the table stays empty and the screen stays open.
            if (dbCursor == null) {
                DB.close();
                return;
            }
            // An empty result also leaves the table empty, without even the single-letter button.
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();

                // Buttons are square: height and width share one value.
                int H = MainMod.BAZ_Width;
                int W = MainMod.BAZ_Width;

                // Used below as the number of buttons allowed in one table row before a new row
                // starts.
                int max_botoes_por_coluna = Funcoes.getTotBotoesPorCol((Activity)ctx, H);

                //logo mete o letra
                TableRow tableRow = new TableRow(ctx);//inicia uma row
                m_grelha.addView(tableRow);//associa esta row à grelha

                // The first button shows the letter itself and selects every supplier starting
                // with it, whatever the second character.
                String letraAux = letra;
                final Button but = new Button(ctx);
                but.setText(letraAux);
                but.setHeight(H);
                but.setWidth(W);
                if (this.bigscr)
                    but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                // Returning true consumes the long press, so it shows only the hint and no click
                // follows.
                but.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        String n = "Listar os fornecedores cujo a descrição comece pelas letras correspondentes";
                        Toast t = Toast.makeText(ctx, n, Toast.LENGTH_LONG);
                        t.show();
                        return true;
                    }
                });

                but.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The caption is read back from the button, so the condition uses exactly
                        // the text shown.
                        String letraSeleccionada = ((Button) v).getText().toString();
                        Intent in = new Intent();
                        Bundle extras = new Bundle();

                        // Each value is written as an SQL string literal with single quotes
                        // doubled, e.g. O'Neil becomes 'O''Neil'; the fragment starts with " and
                        // ", so it only extends an existing WHERE clause, and here it matches the
                        // first character only.
                        StringBuilder where = new StringBuilder();

                        where.append(" and upper(substr(Fornecedores.descricao,1,1)) like '" + letraSeleccionada.replace("'", "''") + "%'");
                        if (mgrup.trim().length() != 0)
                            where.append(" and Fornecedores.grupo='" + mgrup.replace("'", "''") + "'");
                        if (mfam.trim().length() != 0)
                            where.append(" and Fornecedores.familia='" + mfam.replace("'", "''") + "'");
                        if (msubfam.trim().length() != 0)
                            where.append(" and Fornecedores.subfamilia='" + msubfam.replace("'", "''") + "'");
                        if (mcodigo.trim().length() != 0)
                            where.append(" and Fornecedores.codigo like '%" + mcodigo.replace("'", "''") + "%'");
                        if (mdescricao.trim().length() != 0)
                            where.append(" and Fornecedores.descricao like '%" + mdescricao.replace("'", "''") + "%'");

                        extras.putString("where", where.toString());
                        in.putExtras(extras);
                        // setResult comes before finish so the launching activity receives
                        // RESULT_OK with the where extra.
                        setResult(RESULT_OK, in);
                        finish();
                    }
                });
                tableRow.addView(but);//associa este botao à tablerow

                // The letter button already fills one slot of the first row; when the count
                // reaches the limit it resets to 0 and a new row starts, e.g. with a limit of 4
                // the first row holds the letter and three pairs, and later rows hold four pairs.
                int TotalCols = 1;
                String temp;
                do {
                    if (TotalCols >= max_botoes_por_coluna) {
                        TotalCols = 0;
                        tableRow = new TableRow(ctx);
                        m_grelha.addView(tableRow);
                    }
                    // Read by the alias given in the select list.
                    temp = dbCursor.getString(dbCursor.getColumnIndex("letra1"));//obtem as duas primeiras letras da descricao
                    final Button but1 = new Button(ctx);
                    but1.setText(temp);
                    but1.setHeight(H);
                    but1.setWidth(W);
                    if (this.bigscr)
                        but1.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                    but1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String letraSeleccionada = ((Button) v).getText().toString();

                            Intent in = new Intent();
                            Bundle extras1 = new Bundle();
                            // Same filters as the single-letter button, but matched on the first
                            // two characters, e.g. "AL" gives like 'AL%'.
                            StringBuilder where = new StringBuilder();
                            where.append(" and upper(substr(Fornecedores.descricao,1,2)) like '" + letraSeleccionada.replace("'", "''") + "%'");
                            if (mgrup.trim().length() != 0)
                                where.append(" and Fornecedores.grupo='" + mgrup.replace("'", "''") + "'");
                            if (mfam.trim().length() != 0)
                                where.append(" and Fornecedores.familia='" + mfam.replace("'", "''") + "'");
                            if (msubfam.trim().length() != 0)
                                where.append(" and Fornecedores.subfamilia='" + msubfam.replace("'", "''") + "'");
                            if (mcodigo.trim().length() != 0)
                                where.append(" and Fornecedores.codigo like '%" + mcodigo.replace("'", "''") + "%'");
                            if (mdescricao.trim().length() != 0)
                                where.append(" and Fornecedores.descricao like '%" + mdescricao.replace("'", "''") + "%'");

                            extras1.putString("where", where.toString());
                            in.putExtras(extras1);
                            setResult(RESULT_OK, in);
                            finish();
                        }

                    });
                    tableRow.addView(but1);//associa este botao à tablerow
                    TotalCols++;
                }
                while (dbCursor.moveToNext());
            }
            // Closed here on the normal path and again in the catch block, since an exception
            // skips these lines.
            dbCursor.close();
            DB.close();
        } catch (Exception ex) {
            // Any failure, including while building the query, gives a fail sound and an alert
            // with the exception message; the screen stays open.
            if (dbCursor != null)
                dbCursor.close();
            if (DB != null)
                DB.close();
            VibraSounds.Play_Fail(ctx);
            Alert alert = new Alert(ctx);
            alert.ShowInfoAlert("ERRO", ex.getMessage(), "OK").show();
        }

        return;
    }

}
