/*
 * Shows a search dialog that lists rows from the company database and returns the values of the
 * chosen row. Callers first set parallel lists with setFields, setSizes, setCaptions and
 * setVisibles, then call Show with a base query and an extra condition. Show fills the header
 * captions, then starts LoadEselCaptions to fill the Esel column chooser and LoadRegistos to run
 * the query. LoadRegistos reads rows on a worker thread, then on the UI thread swaps in a new
 * AlertAdapter, which draws one row view per record using the same lists. The filter button reruns
 * the load with the chosen column and typed text, and tapping a row sends its values to the
 * onSelecionou listener and closes the dialog.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlertPesq {

    ListView m_listview;
    Esel m_esel_Filtro;
    TextView m_txtFiltro;
    ImageButton m_butFiltra;
    AlertAdapter m_adapter;
    /**
     * Rows shown by the current adapter; each finished load replaces the whole list.
     */
    ArrayList<Registo> m_tabela;
    Context m_ctx;
    /**
     * Base query and extra condition kept from Show and used again by every later reload.
     */
    String m_SQL = "",m_AndWhere = "";
    Activity m_atv;

    /**
     * The four lists are matched by index: column p of a row reads database column listaFields[p],
     * and the same p indexes listaSize, listaCaptions and listaVisibles. listaSize and
     * listaVisibles must be at least as long as listaFields and listaCaptions, and listaFields at
     * least as long as listaCaptions, or the loops below go past their end; all four must be set
     * before Show.
     */
    private ArrayList<String> listaFields;
    private ArrayList<Integer> listaSize;
    private ArrayList<String> listaCaptions;
    private ArrayList<Boolean> listaVisibles;

    private boolean bigscr = false;
    final Dialog dialog;

    private onSelecionouListener onSelecionou = null;
    public void setOnSelecionouListener(onSelecionouListener oncb) {
            onSelecionou = oncb;
    }

    // region onSelecionouListener - Callback
    public interface onSelecionouListener {
        /**
         * fields holds the tapped row's values in the order given to setFields.
         */
        public void onSelecionou (ArrayList<String> fields);
    }
    // endregion



    // region setSizes
    public void setSizes(Integer ... sizes) {
        // Widths are in pixels and are applied to the layout params without scaling.
        listaSize = new ArrayList<Integer>();
        for (int p=0;p<sizes.length;p++) {
            listaSize.add(sizes[p]);
        }
    }
    // endregion

    // region setField
    public void setFields(String ... fields) {
        listaFields = new ArrayList<String>();
        for (int p=0;p<fields.length;p++) {
            listaFields.add(fields[p]);
        }
    }
    // endregion

    // region setCaption
    public void setCaptions(String ... captions) {
        listaCaptions = new ArrayList<String>();
        for (int p=0;p<captions.length;p++) {
            listaCaptions.add(captions[p]);
        }
    }
    // endregion

    // region setVisible
    public void setVisibles(Boolean ... visibles) {
        listaVisibles = new ArrayList<Boolean>();
        for (int p=0;p<visibles.length;p++) {
            listaVisibles.add(visibles[p]);
        }
    }
    // endregion


    protected AlertPesq(Context ctx){
        // ctx must be an Activity, since it is cast here for the display check, the package name
        // and the resources.
        m_ctx = ctx;
        dialog = new Dialog(m_ctx);

        bigscr = Funcoes.IsBigDisplay((Activity) m_ctx);

        m_atv = (Activity) m_ctx;
        // The package name and resources are kept to look up view ids by name in setColumnCaptions
        // and getView.
        m_pn = m_atv.getPackageName();
        m_res = m_atv.getResources();
    }

    String m_pn;
    Resources m_res;
    /**
     * Lets the anonymous listeners in Show reach this instance's listener field.
     */
    AlertPesq thisInstance = this;

    // region Show
    public void Show(String Titulo,String SQL_DB, String AndWhere) {
        dialog.setContentView(R.layout.alertpesq);
        dialog.setTitle(Titulo);

        dialog.show();

        m_SQL = SQL_DB;
        m_AndWhere = AndWhere;

        m_listview = (ListView) dialog.findViewById(R.id.alertpesq_lvwTabela);
        m_esel_Filtro = (Esel) dialog.findViewById(R.id.alertpesq_eselCaptions);
        m_txtFiltro = (EditText) dialog.findViewById(R.id.alertpesq_txtFiltro);
        m_butFiltra = (ImageButton) dialog.findViewById(R.id.alertpesq_butFiltra);

        // Headers are set right away, before the async loads, from the lists already set.
        setColumnCaptions();

        // Esel Load
        LoadEselCaptions loadesel = new LoadEselCaptions();
        loadesel.execute();

        LoadRegistos t = new LoadRegistos();
        // GetChave is read before the Esel is filled, because the caption task's onPostExecute
        // runs on the UI thread only after Show returns; if the filter text is empty, the key is
        // not used in the query.
        t.execute(m_esel_Filtro.GetChave(),m_txtFiltro.getText().toString());

        m_butFiltra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Carrega Tabela
                LoadRegistos t = new LoadRegistos();
                // Each press starts a new task with the column key and text current at that
                // moment.
                t.execute(m_esel_Filtro.GetChave(),m_txtFiltro.getText().toString());
            }
        });

        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes m_tabela, the same list that backs the current adapter, so the
                // values match the tapped row.
                Registo reg = m_tabela.get(position);

                if (thisInstance.onSelecionou != null) {
                    thisInstance.onSelecionou.onSelecionou(reg.Fields);
                }

                // Dismissed after the callback, whether or not a listener is set.
                dialog.dismiss();
            }
        });
    }
    // endregion

    // region setColumnCaptions
    private void setColumnCaptions() {
        View vcaption;

        for (int p=0;p<listaCaptions.size();p++) {
            // Header views are found by name, so caption p goes to the view with id
            // alertpesq_cabCaption followed by p; getIdentifier returns 0 for a missing name, and
            // a caption with no matching view is skipped.
            int viewID = m_res.getIdentifier("alertpesq_cabCaption" + p, "id", m_pn);

            TextView txtLabel = (TextView)dialog.findViewById(viewID);
            if (txtLabel != null) {
                txtLabel.setText(listaCaptions.get(p));

                if (listaVisibles.get(p) == false) {
                    txtLabel.setVisibility(View.GONE);
                } else {
                    txtLabel.setVisibility(View.VISIBLE);
                }
            }

            vcaption = dialog.findViewById(viewID);
            if (vcaption != null) {
                // Width in pixels, taken from listaSize at the same index.
                int aw = listaSize.get(p) *1;
                vcaption.getLayoutParams().width = aw;
            }

        }
    }
    // endregion

    private class Registo {
        ArrayList<String> Fields = new ArrayList<String>();
        boolean Visible = true;
    }

    // region Load from Table Database
    private class LoadRegistos extends AsyncTask<String, Void, String> {
        private final ProgressDialog dg = new ProgressDialog(m_ctx);
        private ArrayList<Registo> tabela;

        @Override
        protected void onPreExecute() {
            dg.setMessage("Aguarde por Favor");
            dg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params hold the column key and the filter text, in that order, as passed by Show and
            // the filter button.
            LoadTabela(params[0],params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dg.dismiss();
            // A new adapter over the freshly built list replaces the previous one on each load.
            m_tabela = tabela;
            m_adapter = new AlertAdapter(m_ctx, m_tabela);
            m_listview.setAdapter(m_adapter);
            dialog.show();
        }

        private void LoadTabela(String Campo,String TTF) {
            // Any failure is printed and the rows read so far are kept; the finally block closes
            // the cursor and the database.
            DB_Empresa db = null;
            Cursor cur = null;
            try {
                tabela = new ArrayList<Registo>();

                db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                db.open();

                StringBuilder SQL = new StringBuilder();
                ArrayList<String> vars = new ArrayList<String>();

                SQL.append(m_SQL);

                // " Where 1=1 " lets each optional condition follow with a leading "and", so m_SQL
                // must carry no Where of its own and m_AndWhere must start with its own connector.
                SQL.append(" Where 1=1 ");

                if (m_AndWhere.trim().length()>0) {
                    SQL.append(" " + m_AndWhere + " ");
                }

                // Example: m_SQL "Select * from T", m_AndWhere "and A=1", Campo "Nome" and TTF
                // "sil" give "Select * from T Where 1=1  and A=1  and Nome Like ?" bound to
                // "%sil%"; only TTF is a bound parameter, while Campo and m_AndWhere become SQL
                // text.
                if (TTF.trim().length() > 0) {
                    SQL.append(" and " + Campo + " Like ?");
                    vars.add("%" + TTF + "%");
                }

                cur = db.Database().rawQuery(SQL.toString(), Funcoes.ArrayList2Array(vars));

                // An empty result leaves tabela empty, so the adapter shows no rows.
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    do {
                        Registo reg = new Registo();

                        for (String p : listaFields) {
                            // Values are read by column name in setFields order; getColumnIndex
                            // gives -1 for a name missing from the result.
                            reg.Fields.add(cur.getString(cur.getColumnIndex(p)));
                        }

                        tabela.add(reg);
                    } while (cur.moveToNext());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) cur.close();
                if (db != null) db.close();
            }
        }
    }
    // endregion

    // region LoadEselCaptions
    private class LoadEselCaptions extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread and hands the built string to the Esel, together with the
            // separators used to build it.
            m_esel_Filtro.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Builds one entry per caption: a field name, the field separator, the caption and the
            // record separator, so each entry pairs a column name with its caption.
            StringBuilder strlista = new StringBuilder();

            for (int p=0;p<listaCaptions.size();p++) {
                strlista.append(listaFields.get(p));
                strlista.append(MainMod.Esel_SepField);
                strlista.append(listaCaptions.get(p));
                strlista.append(MainMod.Esel_SepReg);
            }

            return strlista.toString();
        }
    }
    // endregion

    // region AlertAdapter
    public class AlertAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Registo> elements;

        public AlertAdapter(Context ctx, ArrayList<Registo> list) {
            this.elements = list;
            context = ctx;
        }
        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int i) {
            return elements.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id.
            return i;
        }

        public void Remove(int itempos) {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Registo entry = elements.get(position);
            TextView txtFieldX;
            View vrow;

            // A row is inflated only when no recycled view is given; the loop below sets every
            // cell on each call, because a recycled view still shows the row it held before.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr == true)
                    convertView = inflater.inflate(R.layout.alertpesq_row, null);
                else
                    convertView = inflater.inflate(R.layout.alertpesq_row, null);
            }

            for (int p=0;p<listaFields.size();p++) {
                // Row cells are found by the name alertpesq_row_Field followed by p, matching
                // column p of entry.Fields.
                int viewID = m_res.getIdentifier("alertpesq_row_Field" + p, "id", m_pn);

                vrow = convertView.findViewById(viewID);
                if (vrow != null) {
                    int aw = listaSize.get(p) *1;
                    vrow.getLayoutParams().width = aw;
                }

                txtFieldX = (TextView)convertView.findViewById(viewID);
                if (txtFieldX != null) {
                    if (listaVisibles.get(p) == false) {
                        txtFieldX.setVisibility(View.GONE);
                    } else {
                        txtFieldX.setVisibility(View.VISIBLE);
                    }
                    txtFieldX.setText(entry.Fields.get(p));
                }
            }

            return convertView;
        }
    }
    // endregion

}
