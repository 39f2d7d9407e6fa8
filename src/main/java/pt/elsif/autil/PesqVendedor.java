/*
 * A modal picker dialog that lists sellers and reports the tapped one to a registered listener, or
 * a blank Vendedor on Clear. The sellers are the Codigo/Descricao rows of
 * ProdutosInventarioTabelas whose Tabela column is 'Vendedores'. It reuses the frmpesqtipoobra
 * layout and view ids that PesqTipoObras uses, so changes there affect both dialogs. onCreate
 * sizes the window and wires the handlers before starting LoadTabela, which fills m_tabela on a
 * background thread and binds it to the ListView in onPostExecute. The context must be an
 * Activity, because it is cast in onCreate and again in getView.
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

public class PesqVendedor extends Dialog {
    Context m_ctx;
    /**
     * Self-reference through which the anonymous handlers reach onSelecionou; it is the same
     * object as PesqVendedor.this.
     */
    PesqVendedor thisInstance=null;
    private onSelecionouListener onSelecionou=null;
    /**
     * Compared case-insensitively with MainMod.DB_Online_Transf to choose DB_Transf or DB_Empresa.
     */
    private String m_empresaname="";

    /**
     * Null until doInBackground assigns a new list; the adapter wraps this same object, and the
     * click handler reads it by position.
     */
    ArrayList<Vendedor> m_tabela;
    TabelaAdapter m_adapter;

    ListView m_listview;
    ImageButton butClose;
    ImageButton butClear;

    public PesqVendedor(Context ctx)
    {
        super(ctx);
        m_ctx=ctx;
        thisInstance=this;
        // Defaults to the main company database, which is read through DB_Empresa unless its name
        // matches MainMod.DB_Online_Transf.
        m_empresaname= MainMod.DB_EmpresaName;
    }

    public PesqVendedor(Context ctx, String empresaname)
    {
        super(ctx);
        m_ctx=ctx;
        thisInstance=this;
        m_empresaname=empresaname;
    }

    public void setOnSelecionouListener(onSelecionouListener eventListener) {
        onSelecionou = eventListener;
    }

    //region onCreate

    protected void onCreate(Bundle savedInstanceState)
    {

        setTitle("Pesquisa de Vendedores");
        // Shares the frmpesqtipoobra layout, so every view id below is one of that layout's ids.
        this.setContentView(R.layout.frmpesqtipoobra);

        Activity a = ((Activity) m_ctx);

        //region ajustar o tamanho do form, baseados no tamanho do ecran

        Rect visibleFrameRecta = new Rect();
        a.getWindow().getDecorView().getDrawingRect(visibleFrameRecta);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // For a 720x1280 activity view this yields 648 wide and 896 tall.
        params.height = (int) (((float) visibleFrameRecta.height()) * 0.7f);
        params.width = (int) (((float) visibleFrameRecta.width()) * 0.9f);
        this.getWindow().setAttributes(params);

        //endregion

        //region m_listview
        m_listview = (ListView) findViewById(R.id.frmpesqtipoobra_lvwTabela);
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (thisInstance.onSelecionou != null) {
                    // The position indexes m_tabela directly, because the adapter shows that list
                    // in order with no filtering.
                    thisInstance.onSelecionou.onSelecionou(m_tabela.get(position));
                }
                PesqVendedor.this.dismiss();
            }
        });
        //endregion

        //region Close

        butClose = (ImageButton) findViewById(R.id.frmpesqtipoobra_close);
        butClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PesqVendedor.this.dismiss();
            }
        });

        //endregion

        //region Clear

        butClear = (ImageButton) findViewById(R.id.frmpesqtipoobra_clear);
        butClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PesqVendedor.this.thisInstance.onSelecionou!=null)
                {
                    // Clear sends a newly constructed Vendedor, not null, so the listener sees
                    // Vendedor's default fields.
                    PesqVendedor.this.thisInstance.onSelecionou.onSelecionou(new Vendedor());
                }
                PesqVendedor.this.dismiss();
            }
        });

        //endregion

        LoadTabela lTabela=new LoadTabela();
        // Started after m_listview is assigned, because onPostExecute sets its adapter.
        lTabela.execute();

        super.onCreate(savedInstanceState);
    }

    //endregion

    public interface onSelecionouListener {
        /**
         * Called on the UI thread from the list-item and Clear handlers, just before the dialog
         * dismisses.
         */
        void onSelecionou(Vendedor item);
    }

    //region LoadTabela

    private class LoadTabela extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            m_tabela=new ArrayList<Vendedor>();

            // Sellers are the rows of the shared lookup table tagged 'Vendedores', returned sorted
            // by Descricao.
            String Query= "select Codigo,Descricao "+
                          "from ProdutosInventarioTabelas " +
                          "Where Tabela='Vendedores' " +
                          " Order by Descricao ";

            DB_Empresa connE = null;
            DB_Transf connT = null;
            Cursor c=null;

            // An exact, case-insensitive match with DB_Online_Transf reads through DB_Transf;
            // every other name reads through DB_Empresa.
            if(m_empresaname.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
                connT = new DB_Transf(m_ctx, m_empresaname);
                connT.open();

                c = connT.Database().rawQuery(Query,null);

            }else {
                connE= new DB_Empresa(m_ctx, m_empresaname);
                connE.open();

                c = connE.Database().rawQuery(Query,null);
            }

            // A null cursor leaves m_tabela empty, so the list shows nothing.
            if (c!=null)
            {
                while (c.moveToNext()) {

                    Vendedor row= new Vendedor();

                    row.Codigo =c.getString(c.getColumnIndex("Codigo"));
                    row.Descricao=c.getString(c.getColumnIndex("Descricao"));

                    m_tabela.add(row);
                }
                c.close();
            }

            // Closing is guarded by isOpen, and only the connection created above is non-null. The
            // DB_Transf branch closes its database object rather than the wrapper.
            if(connE!=null && connE.Database().isOpen()) connE.close();
            if(connT!=null && connT.Database().isOpen()) connT.Database().close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the read finishes, so the adapter gets the complete
            // list.
            m_adapter = new TabelaAdapter(m_ctx, m_tabela);
            m_listview.setAdapter(m_adapter);
            super.onPostExecute(result);
        }

    }

    //endregion

    //region TabelaAdapter

    public class TabelaAdapter extends BaseAdapter {
        private ArrayList<Vendedor> elements;
        private Context c;

        public TabelaAdapter(Context c, ArrayList<Vendedor> t) {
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
            // The id is the position, which matches the click handler's lookup.
            return position;
        }
        public void Remove(int position) {
            this.notifyDataSetChanged();
        }
        public View getView(int position, View convertView, ViewGroup parent) {

            final Vendedor dRow=elements.get(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Unlike the other pickers, this asks Funcoes.IsBigDisplay for every newly
                // inflated row rather than caching the answer in onCreate.
                if (Funcoes.IsBigDisplay((Activity) PesqVendedor.this.m_ctx)) {
                    // Both row layouts must contain the frmpesqtipoobra_row Codigo and Descricao
                    // ids that are filled below.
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
