/*
 * A modal picker dialog that lists the Codigo/Descricao rows of a table named by the caller,
 * sorted by Descricao, and hands the tapped row to a registered listener. The constructors only
 * store the table, title, context and database name. onCreate builds and sizes the window, wires
 * the list and both buttons, then starts LoadTabela. LoadTabela fills m_tabela on a background
 * thread and, in onPostExecute, binds it to the ListView through TabelaAdapter; the item-click
 * handler indexes that same list by position. The context passed in must be an Activity, because
 * onCreate casts it.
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

public class PesqTabCodDesc extends Dialog
{
    Context m_ctx;
    /**
     * Points at the dialog itself; the anonymous listeners reach onSelecionou through it, and
     * PesqTabCodDesc.this is the same object.
     */
    PesqTabCodDesc thisinstance=null;
    private onSelecionouListener onSelecionou=null;
    String m_Titulo="";
    String m_Tabela="";
    boolean IsBigDisplay=false;
    /**
     * Compared case-insensitively with MainMod.DB_EmpresaName in doInBackground to choose between
     * DB_Empresa and DB_Transf.
     */
    String m_DB_EmpresaName="";

    /**
     * Null until doInBackground assigns a new list; the adapter wraps this same list object, and
     * the click handler reads it by position.
     */
    ArrayList<CodDesc> m_tabela;
    TabelaAdapter m_adapter;

    ListView m_listview;
    ImageButton butClose;
    ImageButton butClear;

    public PesqTabCodDesc(Context ctx,String Tabela,String Titulo)
    {
        super(ctx);
        // This form passes MainMod.DB_EmpresaName, so the load always takes the DB_Empresa branch.
        PesqTabCodDesc0(ctx,Tabela,Titulo,MainMod.DB_EmpresaName);
    }

    public PesqTabCodDesc(Context ctx,String Tabela,String Titulo,String DB_EmpresaName)
    {
        super(ctx);
        PesqTabCodDesc0(ctx,Tabela,Titulo,DB_EmpresaName);
    }

    public void setOnSelecionouListener(onSelecionouListener eventListener) {
        onSelecionou = eventListener;
    }

    /**
     * Shared setup for both constructors, each of which must call super(ctx) before reaching it.
     */
    private void PesqTabCodDesc0(Context ctx,String Tabela,String Titulo,String DB_EmpresaName)
    {
        m_Tabela=Tabela;
        m_Titulo=Titulo;
        m_ctx=ctx;
        thisinstance=this;
        m_DB_EmpresaName=DB_EmpresaName;
    }

    //region onCreate

    protected void onCreate(Bundle savedInstanceState)
    {
        setTitle(m_Titulo);
        this.setContentView(R.layout.frmpesqcoddesc);

        // Throws ClassCastException if the dialog was built with a Context that is not an
        // Activity.
        Activity a=((Activity)m_ctx);

        //region IsBigDisplay

        IsBigDisplay=Funcoes.IsBigDisplay(a);

        //endregion

        //region ajustar o tamanho do form, baseados no tamanho do ecran

        Rect visibleFrameRecta = new Rect();
        a.getWindow().getDecorView().getDrawingRect(visibleFrameRecta);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // The size is a share of the host activity's decor view: for a 1080x1920 view the dialog
        // gets 972 wide (0.9) and 1344 tall (0.7).
        params.height = (int)( ((float) visibleFrameRecta.height()) * 0.7f);
        params.width = (int)( ((float)visibleFrameRecta.width()) * 0.9f);
        this.getWindow().setAttributes(params);

        //endregion

        //region m_listview
        m_listview = (ListView) findViewById(R.id.frmpesqcoddesc_lvwTabela);
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                // The position is used directly on m_tabela, which works because the adapter shows
                // that list unfiltered and in the same order.
                if (PesqTabCodDesc.this.thisinstance.onSelecionou!=null)
                {
                    PesqTabCodDesc.this.thisinstance.onSelecionou.onSelecionou(PesqTabCodDesc.this.m_tabela.get(position));
                }
                // The listener runs before the dismiss, while the dialog is still showing.
                PesqTabCodDesc.this.dismiss();
            }
        });
        //endregion

        //region Close

        butClose=(ImageButton) findViewById(R.id.frmpesqcoddesc_close);
        butClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PesqTabCodDesc.this.dismiss();
            }
        });

        //endregion

        //region Clear

        butClear=(ImageButton) findViewById(R.id.frmpesqcoddesc_clear);
        butClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PesqTabCodDesc.this.thisinstance.onSelecionou!=null)
                {
                    // Clear reports a newly constructed CodDesc rather than null, so the listener
                    // gets CodDesc's default field values.
                    PesqTabCodDesc.this.thisinstance.onSelecionou.onSelecionou(new CodDesc());
                }
                PesqTabCodDesc.this.dismiss();
            }
        });

        //endregion

        LoadTabela lTabela=new LoadTabela();
        // Started after the ListView is found, because onPostExecute calls setAdapter on
        // m_listview.
        lTabela.execute();

        super.onCreate(savedInstanceState);
    }

    //endregion

    public interface onSelecionouListener {
        /**
         * Invoked on the UI thread by the list-item and Clear handlers, just before the dialog
         * dismisses.
         */
        void onSelecionou(CodDesc item);
    }

    //region LoadTabela

    private class LoadTabela extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            m_tabela=new ArrayList<CodDesc>();

            // The named table must have Codigo and Descricao columns, which are read by name
            // below.
            String Query="Select * " +
                         "from "+m_Tabela+" "+
                         "order by Descricao ";

            Cursor c=null;
            DB_Empresa connE=null;
            DB_Transf connT=null;

            // Only an exact, case-insensitive match with the main company database opens
            // DB_Empresa. Any other name is opened through DB_Transf.
            if(m_DB_EmpresaName.toLowerCase().equals( MainMod.DB_EmpresaName.toLowerCase()) ) {
                connE = new DB_Empresa(m_ctx, m_DB_EmpresaName);
                connE.open();
                c=connE.Database().rawQuery(Query,null);
            }else {
                connT = new DB_Transf(m_ctx, m_DB_EmpresaName);
                connT.open();
                c=connT.Database().rawQuery(Query,null);
            }
                // A null cursor leaves m_tabela empty, so the dialog shows an empty list.
                if (c!=null)
                {
                    while (c.moveToNext()) {

                        CodDesc row= new CodDesc();

                        row.Codigo =c.getString(c.getColumnIndex("Codigo"));
                        row.Descricao=c.getString(c.getColumnIndex("Descricao"));

                        m_tabela.add(row);
                    }
                    c.close();
                }
            // Only one of the two connections was created, and the null checks close whichever one
            // was opened.
            if(connE!=null) connE.close();
            if(connT!=null) connT.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, so the adapter receives the
            // fully built list.
            m_adapter = new TabelaAdapter(m_ctx, m_tabela);
            m_listview.setAdapter(m_adapter);
            super.onPostExecute(result);
        }

    }

    //endregion

    //region TabelaAdapter

    public class TabelaAdapter extends BaseAdapter {
        private ArrayList<CodDesc> elements;
        private Context c;

        public TabelaAdapter(Context c, ArrayList<CodDesc> t) {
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
            // The id is the position, which matches how the click handler indexes m_tabela.
            return position;
        }
        public void Remove(int position) {
            this.notifyDataSetChanged();
        }
        public View getView(int position, View convertView, ViewGroup parent) {

            final CodDesc dRow=elements.get(position);
            // Only new rows are inflated. Recycled rows keep their layout and just get their text
            // reset below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // IsBigDisplay was set in onCreate. Both row layouts must contain the Codigo and
                // Descricao view ids used below.
                if (IsBigDisplay) convertView = inflater.inflate(R.layout.frmpesqcoddesc_row_tab, null);
                else convertView = inflater.inflate(R.layout.frmpesqcoddesc_row, null);
            }

            TextView tvg;

            //region Codigo

            tvg=(TextView) convertView.findViewById(R.id.frmpesqcoddesc_row_Codigo);
            tvg.setText(dRow.Codigo);
            //endregion

            //region Descricao

            tvg=(TextView) convertView.findViewById(R.id.frmpesqcoddesc_row_Descricao);
            tvg.setText(dRow.Descricao);
            //endregion

            return convertView;
        }
    }

    //endregion

}
