/*
 * A modal picker dialog that lists every row of TabTipoObra and passes the tapped one to a
 * registered listener. On Clear it passes a blank TipoObra instead. The constructors record the
 * context and database name, which defaults to MainMod.DB_EmpresaName. onCreate sizes the window
 * against the host Activity, wires the list and buttons, then starts LoadTabela. LoadTabela reads
 * the table on a background thread into m_tabela, and onPostExecute binds it to the ListView
 * through TabelaAdapter. Each row shows only Codigo and Descricao, yet every TipoObra handed to
 * the listener also carries Precario, TipoSaida, TipoDev and TipoPrevisto.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PesqTipoObras extends Dialog
{
    Context m_ctx;
    /**
     * Self-reference used by the anonymous handlers to reach onSelecionou; it is the same object
     * as PesqTipoObras.this.
     */
    PesqTipoObras thisInstance=null;
    private onSelecionouListener onSelecionou=null;
    /**
     * Compared case-insensitively with MainMod.DB_Online_Transf to choose the connection class,
     * both when opening and when closing.
     */
    private String m_empresaname="";

    /**
     * Null until doInBackground replaces it with a new list; the adapter and the click handler
     * both use this same list object.
     */
    ArrayList<TipoObra> m_tabela;
    TabelaAdapter m_adapter;

    ListView m_listview;
    ImageButton butClose;
    ImageButton butClear;

    /**
     * Set once in onCreate and read by getView to choose the row layout, so it must be set before
     * the adapter is attached.
     */
    boolean isBigDisplay=false;

    public PesqTipoObras(Context ctx)
    {
        super(ctx);
        // The default is the main company database, which opens through DB_Empresa unless its name
        // equals MainMod.DB_Online_Transf.
        m_empresaname=MainMod.DB_EmpresaName;
        m_ctx=ctx;
        thisInstance=this;
    }
    public PesqTipoObras(Context ctx,String empresaname)
    {
        super(ctx);
        m_empresaname=empresaname;
        m_ctx=ctx;
        thisInstance=this;
    }

    public void setOnSelecionouListener(onSelecionouListener eventListener) {
        onSelecionou = eventListener;
    }

    //region onCreate

    protected void onCreate(Bundle savedInstanceState)
    {

        setTitle("Pesquisa de Tipos de Obra");
        this.setContentView(R.layout.frmpesqtipoobra);

        // Throws ClassCastException unless the dialog was built with an Activity context.
        Activity a = ((Activity) m_ctx);

        //region IsBigDisplay

        isBigDisplay = Funcoes.IsBigDisplay(a);

        //endregion

        //region ajustar o tamanho do form, baseados no tamanho do ecran

        Rect visibleFrameRecta = new Rect();
        a.getWindow().getDecorView().getDrawingRect(visibleFrameRecta);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // The dialog takes 70% of the activity's height and 90% of its width, e.g. 1280x800 gives
        // 1152 wide and 560 tall.
        params.height = (int) (((float) visibleFrameRecta.height()) * 0.7f);
        params.width = (int) (((float) visibleFrameRecta.width()) * 0.9f);
        this.getWindow().setAttributes(params);

        //endregion

        //region m_listview

        m_listview = (ListView) findViewById(R.id.frmpesqtipoobra_lvwTabela);
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position maps straight into m_tabela, because the adapter shows that list
                // unfiltered and in order.
                if (thisInstance.onSelecionou != null) {
                    thisInstance.onSelecionou.onSelecionou(m_tabela.get(position));
                }
                // The dialog dismisses whether or not a listener is set.
                PesqTipoObras.this.dismiss();
            }
        });
        //endregion

        //region Close

        butClose = (ImageButton) findViewById(R.id.frmpesqtipoobra_close);
        butClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PesqTipoObras.this.dismiss();
            }
        });

        //endregion

        //region Clear

        butClear = (ImageButton) findViewById(R.id.frmpesqtipoobra_clear);
        butClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PesqTipoObras.this.thisInstance.onSelecionou!=null)
                {
                    // A freshly constructed TipoObra stands for "cleared", so the listener gets
                    // that class's default field values rather than null.
                    PesqTipoObras.this.thisInstance.onSelecionou.onSelecionou(new TipoObra());
                }
                PesqTipoObras.this.dismiss();
            }
        });

        //endregion

        LoadTabela lTabela=new LoadTabela();
        // Started last, once m_listview exists, because onPostExecute sets the adapter on it.
        lTabela.execute();

        super.onCreate(savedInstanceState);
    }

    //endregion

    public interface onSelecionouListener {
        /**
         * Invoked on the UI thread by the list-item and Clear handlers, just before dismiss.
         */
        void onSelecionou(TipoObra item);
    }

    //region LoadTabela

    private class LoadTabela extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Assigned on the background thread.
            m_tabela=new ArrayList<TipoObra>();

            DB_Empresa connE = null;
            DB_Transf connT = null;
            Cursor c=null;

            // This test is the reverse of PesqTabCodDesc's: only the DB_Online_Transf name opens
            // DB_Transf, and every other name, including the default, opens DB_Empresa.
            if(m_empresaname.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
                connT = new DB_Transf(m_ctx, m_empresaname);
                connT.open();

                // There is no ORDER BY, so rows appear in whatever order the database returns
                // them, not sorted by Descricao.
                c = connT.Database().rawQuery("Select * " +
                        "from TabTipoObra " ,
                        null);
            }else {
                connE= new DB_Empresa(m_ctx, m_empresaname);
                connE.open();

                c = connE.Database().rawQuery("Select * " +
                                "from TabTipoObra " ,
                        null);
            }

            if (c!=null)
            {
                while (c.moveToNext()) {

                    TipoObra row= new TipoObra();

                    // All six columns must exist in TabTipoObra, because each is looked up by name
                    // on every row.
                    row.Codigo =c.getString(c.getColumnIndex("Codigo"));
                    row.Descricao=c.getString(c.getColumnIndex("Descricao"));
                    row.Precario=c.getString(c.getColumnIndex("Precario"));
                    row.TipoSaida=c.getString(c.getColumnIndex("TipoSaida"));
                    row.TipoDev=c.getString(c.getColumnIndex("TipoDev"));
                    row.TipoPrevisto=c.getString(c.getColumnIndex("TipoPrevisto"));

                    m_tabela.add(row);
                }
                c.close();
            }

            // Repeats the open-time test so that the connection closed is the one that was opened;
            // the other variable is still null here.
            if(m_empresaname.toLowerCase().equals( MainMod.DB_Online_Transf.toLowerCase())) {
                connT.close();
            }else {
                connE.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background read finishes, so the list is complete
            // when bound.
            m_adapter = new TabelaAdapter(m_ctx, m_tabela);
            m_listview.setAdapter(m_adapter);
            super.onPostExecute(result);
        }

    }

    //endregion

    //region TabelaAdapter

    public class TabelaAdapter extends BaseAdapter {
        private ArrayList<TipoObra> elements;
        private Context c;

        public TabelaAdapter(Context c, ArrayList<TipoObra> t) {
            elements = t;
            this.c=c;
        }
        public int getCount() {
            return elements.size();
        }
        public Object getItem(int position) {
            return elements.get(position);
        }
        public long getItemId(int position) {
            // The id is the position itself, consistent with the position-based lookup in the
            // click handler.
            return position;
        }
        public void Remove(int position) {
            this.notifyDataSetChanged();
        }
        public View getView(int position, View convertView, ViewGroup parent) {

            final TipoObra dRow=elements.get(position);
            // Only new rows are inflated. A recycled row keeps the layout chosen when it was first
            // built.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (isBigDisplay) {
                    convertView = inflater.inflate(R.layout.frmpesqtipoobra_row_tab, null);
                }else {
                    convertView = inflater.inflate(R.layout.frmpesqtipoobra_row, null);
                }
            }

            TextView tvg;

            //region Codigo

            tvg=(TextView) convertView.findViewById(R.id.frmpesqtipoobra_row_Codigo);
            tvg.setText(dRow.Codigo);
            //endregion

            //region Descricao

            tvg=(TextView) convertView.findViewById(R.id.frmpesqtipoobra_row_Descricao);
            tvg.setText(dRow.Descricao);
            //endregion

            return convertView;
        }
    }

    //endregion

}
