/*
 * Dialog that lets the user pick which predefined inventory locations for one warehouse and seller
 * to count. The constructor builds a check-box list and starts a background load from the company
 * database; when it ends, the dialog shows itself only if locations were found, and otherwise
 * reports success with an empty list without ever appearing. Ok passes the checked locations,
 * joined by ';', to the listener and closes; Cancel closes without calling it. The listener must
 * be set right after construction on the main thread, before the load completes.
 */
package pt.elsif.autil;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Dlg_Inv_ArmLoc extends Dialog {

    /**
     * sucesso is true on every call made here; Localizacoes is the ';'-joined list, or empty when
     * none are predefined.
     */
    public interface onSelecionouListener { void onSelecionou(Boolean sucesso, String Localizacoes); }
    private onSelecionouListener onSelecionou=null;

    Context mctx;
    String m_armazem;
    String m_vendedor;
    ListViewManager m_lvwLocalizacoes;
    Dlg_Inv_ArmLoc thisInstance;

    public Dlg_Inv_ArmLoc(Context context, String Armazem, String Vendedor) {

        super(context);

        mctx=context;
        m_armazem=Armazem;
        m_vendedor=Vendedor;
        thisInstance=this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_inv_armloc);

        Button btn = (Button) findViewById(R.id.dlg_inv_armloc_butInverte);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Flips every row, e.g. A checked and B unchecked become A unchecked and B
                // checked; the adapter is refreshed once after the loop.
                for (int i=0;i<m_lvwLocalizacoes._getRecordCount();i++)
                {
                    Boolean estado=m_lvwLocalizacoes._getItemChecked(i);
                    m_lvwLocalizacoes._setItemChecked(i,!estado);
                }
                m_lvwLocalizacoes._notifyAdapter();
            }
        });

        btn = (Button) findViewById(R.id.dlg_inv_armloc_butOk);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // At least one location must be checked; otherwise a warning appears and the
                // dialog stays open.
                if (m_lvwLocalizacoes._getCheckedCount()==0) {
                    new Alert(mctx).ShowInfoAlert("Atenção", "Tem de selecionar pelo menos uma localização !", "Ok").show();
                    return;
                }

                if (onSelecionou != null) {
                    // Joins the Localizacao column of the checked rows with ';', e.g. A1 and B2
                    // give A1;B2.
                    onSelecionou.onSelecionou(true,m_lvwLocalizacoes._getListaFromCheckedRecords("Localizacao", ";", ""));
                }

                dismiss();
            }
        });

        btn = (Button) findViewById(R.id.dlg_inv_armloc_butCancelar);
        btn.setOnClickListener(new OneShotClickListener() {
            public void onClicked(View v) {

                dismiss();
            }
        });

        m_lvwLocalizacoes=(ListViewManager)findViewById(R.id.dlg_inv_armloc_lvwLocalizacoes);
        m_lvwLocalizacoes.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int position, long id) {
                // A tap anywhere on a row toggles its check.
                m_lvwLocalizacoes._setItemChecked(position,!m_lvwLocalizacoes._getItemChecked(position));
            }
        });
        m_lvwLocalizacoes._setPermanentSelector(false);
        m_lvwLocalizacoes._setCabHeight(40);
        m_lvwLocalizacoes._setTextSize(18);
        m_lvwLocalizacoes._setCheckBoxes(true);

        m_lvwLocalizacoes._addColumn(new ListViewColumn("Localizacao","Localização",200,0, 0,"",0,false,true));

        // The caller does not show the dialog; onPostExecute decides whether it appears.
        new LoadLocalizacoesTask().execute();


    }

    public void setOnSelecionouListener(onSelecionouListener lst){

        onSelecionou=lst;

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        double width = dm.widthPixels;
        double height = dm.heightPixels;
        // The window takes 70% of screen width and 60% of height; e.g. 1080x1920 pixels gives
        // 756x1152.
        int dialogWindowWidth = (int) (width * 0.7);
        int dialogWindowHeight = (int) (height * 0.6);
        getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);

        TextView tv=(TextView)findViewById(R.id.dlg_inv_armloc_tv_titulo);
        tv.setTextSize(16);
        tv.setText("Existem localizações predefinidas para esta combinação de armazém / vendedor\n"+
                   "Seleciona as localizações que pretende inventariar.");

    }

    private class LoadLocalizacoesTask extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... arg0) {

            return LoadLocalizacoes();
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            m_lvwLocalizacoes._notifyAdapter();

            // No location was added, so the caller is told to go on with an empty list and the
            // dialog is never shown.
            if (!result) {

                // Não existem localizações predefinidas para a combinação armazem / vendedor
                if (onSelecionou != null) {
                    onSelecionou.onSelecionou(true,"");
                }

                return;
            }

            // Existem localizações predefinidas para a combinação armazem / vendedor
            show();

        }
    }

    /**
     * Runs on the background thread: reads InventarioArmLoc rows for this warehouse and seller
     * that are not processed (a NULL Processado counts as 'N'), splits each Localizacoes value on
     * ';', skips blank parts and adds each location once, already checked. Returns true if any row
     * was added; e.g. rows "A1;;B2" and "A1" add A1 and B2.
     */
    private boolean LoadLocalizacoes() {

        Boolean tem=false;


        DB_Empresa dbEmp = new DB_Empresa(getContext(), MainMod.DB_EmpresaName);
        dbEmp.open();

        try {

            SQLiteDatabase db=dbEmp.Database();

            String sql="Select * from  InventarioArmLoc "+
                       "Where InventarioArmLoc.NumRegisto>0 and "+
                       "InventarioArmLoc.Armazem=? and InventarioArmLoc.Vendedor=? and "+
                       "IFNULL(InventarioArmLoc.Processado,'N')='N' ";

            Cursor dbCursor = db.rawQuery(sql, new String[]{m_armazem,m_vendedor});
            if (dbCursor!=null)
            {
                try {
                while (dbCursor.moveToNext()) {

                    String vlcs=dbCursor.getString(dbCursor.getColumnIndex("Localizacoes"));
                    String[] vSes=vlcs.split(";");
                    for (String lz : vSes){
                        if (lz.trim().length()>0){
                            // A result below 0 means the location is not yet listed, which keeps
                            // duplicates across rows out.
                            if (m_lvwLocalizacoes._FindRecords("Localizacao",lz)<0) {
                                tem=true;
                                int rec=m_lvwLocalizacoes._addItem(false);
                                m_lvwLocalizacoes._setColumnValue(rec,"Localizacao",lz,false);
                                m_lvwLocalizacoes._setItemChecked(rec,true,false);
                            }

                        }

                    }
                }
                } finally {
                    dbCursor.close();
                }
            }

        }catch (Exception e){

        }finally {
            // Any error ends the loop silently and the method returns what was found so far; the
            // database is closed either way.
            dbEmp.close();
        }

        return tem;
    }
}
