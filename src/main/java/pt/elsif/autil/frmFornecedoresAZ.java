/*
 * First step of supplier selection: shows one button per distinct first letter of the supplier
 * descriptions that pass the filters from the launching intent. Tapping a letter opens
 * frmFornecedoresAAZZ with the same filters and that letter. When that screen returns RESULT_OK,
 * onActivityResult forwards its "where" condition to this screen's own caller and finishes. If no
 * supplier matches, LoadAZ closes the screen at once with result code 1.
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

import java.util.ArrayList;

public class frmFornecedoresAZ extends Activity {

    Context ctx;
    private String mgrup;
    private String mfam;
    private String msubfam;
    private String mcodigo;
    private String mdescricao;
    private boolean bigscr;
    TableLayout m_grelha;

    /**
     * Creates the launch intent; filters are stored as string extras under the keys onCreate
     * reads, and a blank value turns its filter off.
     */
    public static Intent GetBaseIntent(Context ctx, String grupo, String fam, String subfam, String codigo, String descricao) {
        Intent i = new Intent(ctx, frmFornecedoresAZ.class);
        Bundle extras1 = new Bundle();
        extras1.putString("grupo", grupo);
        extras1.putString("familia", fam);
        extras1.putString("subfamilia", subfam);
        extras1.putString("codigo", codigo);
        extras1.putString("descricao", descricao);
        i.putExtras(extras1); // fica disponivel da proxima activity atraves de getintent().getextras()
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ctx is the activity itself, used by the database helper, the alert and the click
        // handlers.
        ctx = this;
        super.onCreate(savedInstanceState);

        bigscr = Funcoes.IsBigDisplay(this);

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

        this.setTitle("Seleção de Fornecedor");
        LinearLayout TotalLayoult = new LinearLayout(this);
        TotalLayoult.setOrientation(LinearLayout.VERTICAL);
        this.addContentView(TotalLayoult, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView SV = new ScrollView(ctx);
        SV.setVerticalScrollBarEnabled(true);
        SV.setHorizontalScrollBarEnabled(true);
        this.addContentView(SV, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        HorizontalScrollView HSV = new HorizontalScrollView(ctx);
        SV.addView(HSV, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        m_grelha = new TableLayout(ctx);
        m_grelha.setGravity(Gravity.CENTER);
        m_grelha.setPadding(0, 30, 0, 30);
        HSV.addView(m_grelha);


        LoadAZ();

        return;
    }

    private void LoadAZ() {

        m_grelha.removeAllViews();
        DB_Empresa DB = null;
        Cursor dbCursor = null;
        try {
            DB = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            DB.open();
            ArrayList<String> pos = new ArrayList<String>();
            // Distinct upper-cased first characters, e.g. "alfa" and "Beta" give "A" and "B".
            String sql = "select distinct upper(substr(descricao,1,1)) as letra from Fornecedores  ";
            // This fixed condition lets every filter below begin with "and"; it also leaves out
            // rows whose NumRegisto is zero or negative.
            sql += "where Fornecedores.NumRegisto>0 ";

            // Each filter counts only when non-blank, and its value is added to pos in the same
            // order as its ? marker.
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
            if (mcodigo.trim().length() != 0) {
                sql += "and Fornecedores.codigo like ? ";
                pos.add("%" + mcodigo + "%");
            }
            if (mdescricao.trim().length() != 0) {
                sql += "and Fornecedores.descricao like ? ";
                pos.add("%" + mdescricao + "%");
            }

            sql += MainMod.sqlSituacoesPesquisa(ctx, MainMod.Utilizador, "Fornecedores.Situacao"); // idSituacao

            sql += " Order by Fornecedores.Descricao";

            // The situation fragment is appended before ORDER BY, and all values are bound from
            // pos.
            dbCursor = DB.Database().rawQuery(sql, Funcoes.ArrayList2Array(pos));
            if (dbCursor == null) {
                DB.close();
                return;
            }

            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();

                TableRow tableRow = new TableRow(ctx);//inicia uma row
                m_grelha.addView(tableRow);//associa esta row à grelha

                // Same square button size as in the second screen.
                int w = MainMod.BAZ_Width;
                int h = MainMod.BAZ_Width;

                // The result is the number of letter buttons placed in one row.
                int max_columns_by_resolution = Funcoes.getTotBotoesPorCol((Activity)ctx, w);

                // These steps add only rows that never get buttons, leaving blank rows above the
                // letters: a limit of 1 adds two, a limit of 2 adds one, and 3 or more adds none,
                // besides the empty row above and the row created next.
                int max_columns = 2;
                int TotalCols = 2;

                if (max_columns > max_columns_by_resolution) {
                    TotalCols = 1;
                    tableRow = new TableRow(ctx);
                    m_grelha.addView(tableRow);
                }

                if (TotalCols + 1 > max_columns_by_resolution) {
                    tableRow = new TableRow(ctx);
                    m_grelha.addView(tableRow);
                }

                tableRow = new TableRow(ctx);//inicia uma row
                m_grelha.addView(tableRow);//associa esta row à grelha

                // The counter resets to 1 and a new row starts once it exceeds the limit, so each
                // row holds exactly the limit, e.g. with a limit of 5, letters 1 to 5 share a row
                // and the sixth starts the next.
                TotalCols = 1;
                String temp;
                do {
                    if (TotalCols > max_columns_by_resolution) {
                        TotalCols = 1;
                        tableRow = new TableRow(ctx);
                        m_grelha.addView(tableRow);
                    }
                    temp = dbCursor.getString(dbCursor.getColumnIndex("letra"));//obtem a primeira letra da descricao
                    final Button but = new Button(ctx);
                    but.setText(temp);
                    but.setHeight(h);
                    but.setWidth(w);
                    if (this.bigscr)
                        but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                    but.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String letraSeleccionada = ((Button) v).getText().toString();
                            // The tapped letter and the current filters go to the second screen;
                            // its answer arrives in onActivityResult under this request code.
                            Intent in = frmFornecedoresAAZZ.GetBaseIntentInv(ctx, mgrup, mfam, msubfam, mcodigo, mdescricao, letraSeleccionada);
                            startActivityForResult(in,MainMod.FRMFORNECEDORESAAZZ);
                        }

                    });
                    tableRow.addView(but);//associa este botao à tablerow
                    TotalCols++;
                }
                while (dbCursor.moveToNext());
            }
            else { // devolve automaticamente ao chamador
                // With nothing to choose, the screen closes itself with result code 1, Android's
                // RESULT_FIRST_USER, which is neither OK nor cancelled.
                setResult(1);
                finish();
            }
            dbCursor.close();
            DB.close();
        } catch (Exception ex) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK answer from the second screen closes this one; any other result, such as
        // going back, keeps the letter list open for another choice.
        if (requestCode == MainMod.FRMFORNECEDORESAAZZ){
            if (resultCode == RESULT_OK){
                Bundle loteDevolvido = intent.getExtras();
                Bundle extras1 = new Bundle();
                // Only the where condition is copied; if it is missing, the caller still gets
                // RESULT_OK with empty extras.
                if (loteDevolvido.containsKey("where"))
                    extras1.putString("where", loteDevolvido.getString("where"));
                Intent itt = new Intent();
                itt.putExtras(extras1);
                this.setResult(RESULT_OK,itt);
                finish();
            }
        }
    }
}
