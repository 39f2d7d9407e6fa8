/*
 * Lets the user review and edit the lines of one client document stored in the local company
 * database, where a document is all DocCli rows sharing a client code and a movement type.
 * onCreate reads the document, user and sent flag from the intent extras, fills the header labels,
 * loads a filtered movement-type selector and starts LoadTabela. LoadTabela queries DocCli on a
 * background thread and hands the rows to TabelaAdapter on the UI thread. Changing the client or
 * the movement type rewrites every matching DocCli row and marks it unsent. The context menu opens
 * a line for editing in another activity or deletes it.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmRecolhaDocCliEditar extends Activity
{

    /**
     * Activity context kept for the anonymous listeners and the background task, which cannot use
     * this directly.
     */
    Context m_ctx;

    /**
     * Current rows, replaced as a whole by each LoadTabela run; indexes match ListView positions,
     * so the click and menu handlers look rows up by position.
     */
    ArrayList<Registo> m_tabela;
    ListView m_lvwTabela;
    private TabelaAdapter m_adapter;

    DocCli m_doc;
    Utilizador m_utilizador;
    /**
     * Chooses whether the list shows rows with Enviado=1 or Enviado=0; getBoolean yields false
     * when the extra is absent.
     */
    boolean m_verenviados = false;

    Esel m_eselTipoMov;

    Button m_butCliente;

    Cliente m_cliente;

    /**
     * Set by a row click and by opening the context menu on a row, then read by the edit and
     * delete actions; stays null until a row is touched.
     */
    Registo m_lastRegistoSelected;


    /**
     * Item ids compared in onContextItemSelected, so the two values must stay distinct.
     */
    private static int mnuEditar = 1;
    private static int mnuEliminar = 2;

    /**
     * Decided once in onCreate; it picks both the screen layout and the row layout used by
     * TabelaAdapter.
     */
    boolean bigscr;

    /**
     * Item layout handed to CarregaEsel: 0 on big screens, a fixed custom item layout otherwise.
     */
    int esel_item_layout;

    CarregaEsel ceselTipoMov;


    /**
     * The extra keys written here must match the ones onCreate reads, so callers should launch
     * this screen through this method.
     */
    public static Intent GetBaseIntent(Context contextPai, Utilizador utilizador, DocCli doc, boolean verenviados)
    {
        Intent i = new Intent(contextPai, frmRecolhaDocCliEditar.class);
        Bundle b = new Bundle();
        b.putSerializable("DocCli", doc);
        b.putSerializable("Utilizador", utilizador);
        b.putBoolean("verenviados", verenviados);
        i.putExtras(b);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_ctx = this;

        // getExtras returns null when the intent carries no extras, and the next line would then
        // throw, so an intent without these extras cannot start the screen.
        Bundle extras = getIntent().getExtras();
        m_doc = (DocCli) extras.getSerializable("DocCli");
        m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
        m_verenviados = extras.getBoolean("verenviados");


        bigscr = Funcoes.IsBigDisplay(m_ctx);

        // Both layouts must declare every view id looked up below, since the same findViewById
        // calls run for either one.
        if(bigscr)
        {
            esel_item_layout = 0;
            setContentView(R.layout.frmrecolhadoccli_editar_tab);
        }
        else
        {
            esel_item_layout = R.layout.eselcustomitem_13;
            setContentView(R.layout.frmrecolhadoccli_editar);
        }



        setTitle("Recolha de Doc. Clientes (Editar)");



        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabEstacao)).setText(MainMod.EMP_NomeEstacao);
        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabSexo)).setText(MainMod.EMP_NomeSexo);
        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabReferencia)).setText(MainMod.EMP_NomeReferencia);
        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabModelo)).setText(MainMod.EMP_NomeModelo);
        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabCor)).setText(MainMod.EMP_NomeCor);
        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabTamanho)).setText(MainMod.EMP_NomeTamanho);
        ((TextView) findViewById(R.id.frmrecolhadocclieditar_cabComprimento)).setText(MainMod.EMP_NomeComprimento);



        m_eselTipoMov = (Esel) findViewById(R.id.frmrecolhadocclieditar_eselTipoMov);


        m_lvwTabela = (ListView) findViewById(R.id.frmrecolhadocclieditar_lvwTabela);

        m_butCliente = (Button) findViewById(R.id.frmrecolhadocclieditar_butFornecedor);
        // Asks for confirmation before opening the client search; the chosen client comes back
        // through onActivityResult under FRMCLIENTESPESQUISA.
        m_butCliente.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Alert alert = new Alert(m_ctx);
                alert.Show2ButtonAlert("Atenção!",
                        "Pretende alterar o Cliente desde documento?", "Sim", "Não").show();

                alert.setOnRetAlertListener(new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert(Context caller, int value, String text1, String text2, String text3)
                    {
                        // A value of 1 is taken as confirmation; any other value just closes the
                        // dialog.
                        if (value == 1)
                        {
                            Intent i = frmClientesPesquisa.GetBaseIntent(m_ctx);
                            startActivityForResult(i, MainMod.FRMCLIENTESPESQUISA);
                        }
                    }
                });


            }
        });


        String clausula = "";

        // The full client record is loaded from the document's client code, and its TipoCli picks
        // which movement types may be offered.
        m_cliente = new Cliente(m_ctx, m_doc.Cliente);
        // For example, a client with TipoCli "D" is offered only types whose AfectaCli is S+, S-
        // or NA, while any other client also gets D+ and D- but not S-.
        if (m_cliente.TipoCli.equals("D"))
            clausula = "and ( AfectaCli='S+' or AfectaCli='S-' or AfectaCli='NA') and (AfectaStk='S+' or AfectaStk='S-' or AfectaStk='NA')";
        else
            clausula = "and (AfectaCli='D+' or AfectaCli='D-' or AfectaCli='S+' or AfectaCli='NA') and (AfectaStk='S+' or AfectaStk='S-' or AfectaStk='NA')";


        // Besides the client filter, every offered type must have Modulo 'FC' and ControloHash=1;
        // Codigo is the stored key and Descricao the shown text, ordered by description.
        ceselTipoMov = new CarregaEsel(m_ctx, m_eselTipoMov,
                "Select Codigo,Descricao,Modulo,AfectaFor,AfectaStk from TabTipoMov " +
                        "Where Modulo='FC' " + clausula + " and ControloHash=1 Order by Descricao ",
                "Codigo",
                "Descricao",
                "[]",
                "",
                esel_item_layout);
        // Preselects the document's current type, so the selection listener can compare a new
        // choice against m_doc.Tipo.
        ceselTipoMov.Load_e_Seleciona(m_doc.Tipo);


        // The tag keeps the Cliente currently shown, letting onActivityResult recover the previous
        // code when a new client replaces it.
        m_butCliente.setTag(m_cliente);
        m_butCliente.setText(m_cliente.Codigo + " - " + m_cliente.Descricao);


        m_eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener()
        {
            @Override
            public void onSelClick()
            {
                // Reselecting the type already in use raises no dialog and writes nothing.
                if (!m_doc.Tipo.equals(m_eselTipoMov.GetChave()))
                {
                    Alert alert = new Alert(m_ctx);
                    alert.Show2ButtonAlert("Atenção!",
                            "Pretende alterar o Tipo de Movimento desde documento?", "Sim", "Não").show();

                    alert.setOnRetAlertListener(new Alert.RetAlertListener()
                    {
                        @Override
                        public void RetAlert(Context caller, int value, String text1, String text2, String text3)
                        {
                            if (value == 1)
                            {
                                DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                                dbemp.open();
                                // Rewrites every row of this client under the old type, sent or
                                // not, to the new type and resets Enviado to 0; single quotes are
                                // doubled so a code such as O'B stays inside its literal as
                                // 'O''B'.
                                dbemp.ExecSQL("Update DocCli Set Enviado=0, Tipo='" +
                                        String.valueOf(m_eselTipoMov.GetChave()).replace("'", "''") + "' " +
                                        "Where Cliente='" + String.valueOf(m_doc.Cliente).replace("'", "''") +
                                        "' and Tipo='" + String.valueOf(m_doc.Tipo).replace("'", "''") + "'");
                                dbemp.close();

                                // Must follow the update, whose WHERE clause still needs the old
                                // type; afterwards reloads and later comparisons use the new one.
                                m_doc.Tipo = m_eselTipoMov.GetChave();
                            } else
                            {
                                // On refusal the selector goes back to the stored type so screen
                                // and database agree.
                                m_eselTipoMov.SetChave(m_doc.Tipo);
                            }
                        }
                    });
                }
            }
        });


        m_lvwTabela.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {
                m_lastRegistoSelected = m_tabela.get(pos);
            }
        });


        m_lvwTabela.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The cast holds because the listener sits on a ListView, whose context menus
                // carry AdapterContextMenuInfo.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int idx = info.position;

                //aqui guarda se o objectto q have selecionado da lista
                m_lastRegistoSelected = m_tabela.get(idx);


                menu.setHeaderTitle("Opções diversas");
                menu.add(Menu.NONE, mnuEditar, 1, "Editar Lançamento");
                menu.add(Menu.NONE, mnuEliminar, 2, "Eliminar Lançamento");

                // Selections from this dialog are routed to onContextItemSelected, so both menu
                // actions are handled in one place.
                ContextMenuDialog cmp = new ContextMenuDialog(m_ctx, "Opções diversas");
                cmp.setonMenuListener(new ContextMenuDialog.onMenuSel()
                {
                    @Override
                    public void onMenu(MenuItem menu)
                    {
                        onContextItemSelected(menu);
                    }
                });
                cmp.PrepareDialog(menu);

            }
        });


        // The first load uses the type and client the document arrived with.
        new LoadTabela().execute(m_doc.Tipo, m_doc.Cliente);


        super.onCreate(savedInstanceState);
    }

    /**
     * Both item checks run independently; editing hands the selected row number to
     * frmRecolhaDocCli_Ins in mode "A", and deleting asks first and then updates the list in
     * place.
     */
    public boolean onContextItemSelected(MenuItem item)
    {

        if (item.getItemId() == mnuEditar)
        {
            // The type passed is the selector's key and the client is the full m_cliente record,
            // so the edit screen sees the document's current header.
            Intent i = frmRecolhaDocCli_Ins.GetBaseIntent(m_ctx, "A", m_lastRegistoSelected.NumRegisto, m_utilizador,
                    MainMod.Vendedor, m_eselTipoMov.GetChave(), m_cliente);
            // A RESULT_OK reply under this request code makes onActivityResult reload the list.
            startActivityForResult(i, MainMod.FRMRECOLHADOCCLIADICIONAR);
        }


        if (item.getItemId() == mnuEliminar)
        {
            Alert alert = new Alert(m_ctx);
            alert.Show2ButtonAlert("ELIMINAR DOCUMENTO",
                    "Confirma a eliminação do lançamento selecionado?", "Sim", "Não").show();

            alert.setOnRetAlertListener(new Alert.RetAlertListener()
            {
                @Override
                public void RetAlert(Context caller, int value, String text1, String text2, String text3)
                {
                    if (value == 1)
                    {
                        DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                        dbemp.open();
                        // Deletes a single line by its NumRegisto; other lines of the document
                        // stay.
                        dbemp.ExecSQL("delete from doccli where Numregisto=" + m_lastRegistoSelected.NumRegisto);
                        dbemp.close();


                        // Registo does not override equals, so remove matches by reference; this
                        // works because m_lastRegistoSelected was taken from m_tabela, and it
                        // avoids a reload after the delete.
                        m_tabela.remove(m_lastRegistoSelected);
                        m_adapter.notifyDataSetChanged();
                    }
                }
            });


        }


        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a confirmed add or edit reloads; a cancelled edit screen leaves the list untouched.
        if (requestCode == MainMod.FRMRECOLHADOCCLIADICIONAR && resultCode == RESULT_OK)
        {
            new LoadTabela().execute(m_doc.Tipo, m_doc.Cliente);
        }

        if (requestCode == MainMod.FRMCLIENTESPESQUISA && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                {
                    // The previous client must be read from the tag before setTag below overwrites
                    // it, because its code drives the WHERE clause.
                    Cliente clioriginal = (Cliente) m_butCliente.getTag();

                    Cliente cli = (Cliente) extras.getSerializable("ClienteSel");
                    m_butCliente.setTag(cli);
                    m_butCliente.setText(cli.Codigo + " - " + cli.Descricao);
                    // Rebuilt from the code so later edit calls pass a fully loaded client rather
                    // than the search result.
                    m_cliente = new Cliente(m_ctx, cli.Codigo);
                    m_doc.Cliente = cli.Codigo;
                    m_doc.NomeCliente = cli.Descricao;


                    DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                    dbemp.open();
                    // Moves every row of the old client under the current type to the new client
                    // and marks it unsent, so the document keeps its lines under the new code.
                    dbemp.ExecSQL("Update DocCli Set Enviado=0, Cliente='" +
                            String.valueOf(cli.Codigo).replace("'", "''") + "' " +
                            "Where Cliente='" + String.valueOf(clioriginal.Codigo).replace("'", "''") +
                            "' and Tipo='" + String.valueOf(m_doc.Tipo).replace("'", "''") + "'");
                    dbemp.close();
                }
            }
        }



        super.onActivityResult(requestCode, resultCode, data);
        return;
    }


    /**
     * Wraps the list it is given by reference, so removing from m_tabela and calling
     * notifyDataSetChanged updates the display; an item's id is simply its position.
     */
    public class TabelaAdapter extends BaseAdapter
    {
        private ArrayList<Registo> elements;
        private Context c;

        public TabelaAdapter(Context context, ArrayList<Registo> elements)
        {
            this.elements = elements;
            c = context;
        }

        public int getCount()
        {
            return elements.size();
        }

        public Object getItem(int position)
        {
            return elements.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public void Remove(int position)
        {
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            Registo obj = elements.get(position);

            // Only freshly inflated rows reach this block; recycled views skip it and keep their
            // stored tags.
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)
                        c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (bigscr)
                    v = vi.inflate(R.layout.frmrecolhadoccli_editar_row_tab, null);
                else
                    v = vi.inflate(R.layout.frmrecolhadoccli_editar_row, null);

                TextView tvg = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtEstacao);
                // The layout's own gravity for Estacao and Referencia is kept in each view's tag,
                // because lot rows right-align these views and a recycled view must get the
                // original back.
                tvg.setTag(tvg.getGravity());
                tvg = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtReferencia);
                tvg.setTag(tvg.getGravity());
            }


            TextView tv;


            // Every field is set on every call, so a recycled row never shows text left over from
            // the row it last displayed.
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtProduto);
            tv.setText(obj.Produto);

            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtDescricao);
            tv.setText(obj.Descricao);


            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtArmazem);
            tv.setText(obj.Armazem);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtLocalizacao);
            tv.setText(obj.Localizacao);

            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtEstacao);
            tv.setText(obj.Estacao);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtSexo);
            tv.setText(obj.Sexo);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtReferencia);
            tv.setText(obj.Referencia);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtModelo);
            tv.setText(obj.Modelo);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtCor);
            tv.setText(obj.Cor);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtTamanho);
            tv.setText(obj.Tamanho);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtComprimento);
            tv.setText(obj.Comprimento);


            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtLote);
            tv.setText(obj.Lote);
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtQuantidade);
            // Quantity is formatted with the configured number of decimal places for quantities.
            tv.setText(Funcoes.FDNum(obj.Quantidade, MainMod.Config_CasaDecQuant));
            tv = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtNumSerie);
            tv.setText(obj.SAFT_SerialNumber);


            // Rows with a lot reuse the Estacao, Sexo, Referencia and Modelo views as labelled
            // dates from the Lote record; for example lot "L1" shows " Validade:" followed by its
            // expiry date, and "Fabrico:" followed by its manufacture date.
            if (obj.Lote.trim().length() > 0)
            {
                Lote lot = new Lote();
                lot.LoadLote(m_ctx, obj.Lote, obj.Produto);

                TextView tv1 = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtEstacao);
                tv1.setText(" Validade:");
                tv1.setGravity(Gravity.RIGHT);

                TextView tv2 = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtSexo);
                tv2.setText(Funcoes.gData(lot.DataValidade));

                TextView tv3 = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtReferencia);
                tv3.setText("Fabrico:");
                tv3.setGravity(Gravity.RIGHT);
                TextView tv4 = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtModelo);
                tv4.setText(Funcoes.gData(lot.DataFabrico));
            } else
            {
                String lotedf = obj.Lote;
                TextView tv1 = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtEstacao);
                // Restores the gravity saved at inflation, since this view may last have shown a
                // lot row with right alignment; the texts were already reset above.
                tv1.setGravity((Integer) tv1.getTag());
                TextView tv3 = (TextView) v.findViewById(R.id.frmrecolhadoccli_editar_row_txtReferencia);
                tv3.setGravity((Integer) tv3.getTag());
            }


            return v;
        }
    }

    /**
     * One DocCli line plus the product description from the join; fields start as empty strings,
     * but the cursor may still store nulls in them.
     */
    private class Registo
    {
        int NumRegisto = 0;
        String Produto = "";
        String Descricao = "";
        double Quantidade = 0;
        String Armazem = "";
        String Localizacao = "";
        String Lote = "";

        String LoteDataFabrico = "";
        String LoteDataValidade = "";

        String Estacao = "";
        String Sexo = "";
        String Referencia = "";
        String Modelo = "";
        String Cor = "";
        String Tamanho = "";
        String Comprimento = "";

        String SAFT_SerialNumber = "";
    }


    /**
     * Runs with two arguments, type then client; it fills its own list off the UI thread and only
     * swaps it into m_tabela in onPostExecute.
     */
    private class LoadTabela extends AsyncTask<String, Void, String>
    {
        /**
         * Created with the activity, shown before the query and dismissed when the results are
         * applied.
         */
        private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocCliEditar.this);
        private ArrayList<Registo> tabela;

        @Override
        protected void onPreExecute()
        {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... args)
        {
            // Argument order matches both execute calls: m_doc.Tipo first, m_doc.Cliente second.
            Load(args[0], args[1]);
            return null;
        }

        @Override
        protected void onPostExecute(final String success)
        {
            super.onPostExecute(success);

            dialog.dismiss();
            // A new adapter is built over the freshly loaded list, which replaces m_tabela here on
            // the UI thread; the old adapter still holds the previous list.
            m_tabela = tabela;
            m_adapter = new TabelaAdapter(m_ctx, m_tabela);
            m_lvwTabela.setAdapter(m_adapter);
            MainMod.setListViewHeightBasedOnChildren(m_lvwTabela);
        }

        /**
         * Any exception is printed and swallowed, so the list keeps the rows read before the
         * failure and onPostExecute still displays it.
         */
        private void Load(String tipo, String cliente)
        {
            try
            {
                tabela = new ArrayList<Registo>();

                DB_Empresa dbemp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                dbemp.open();

                // The inner join supplies the product description and leaves out lines whose
                // product code has no Produtos row.
                StringBuilder sb = new StringBuilder(" Select Produtos.Descricao,doccli.* from DocCli ");
                sb.append(" inner join Produtos on Produtos.Codigo=DocCli.Produto ");

                // Type and client are bound through the placeholders rather than joined into the
                // SQL text.
                if (m_verenviados)
                    sb.append(" Where DocCli.Tipo=? and DocCli.Cliente=? and Enviado=1 ");
                else
                    sb.append(" Where DocCli.Tipo=? and DocCli.Cliente=? and Enviado=0 ");

                // Ordering by NumRegisto keeps lines in the order they were recorded, so reloads
                // show a stable sequence.
                sb.append(" order by DocCli.NumRegisto ");


                Cursor cr = dbemp.Database().rawQuery(sb.toString(),
                        new String[]{tipo, cliente});
                // An empty or null result leaves the list empty, which shows an empty table.
                if (cr != null && cr.getCount() > 0)
                {
                    cr.moveToFirst();

                    do
                    {
                        Registo obj = new Registo();

                        obj.NumRegisto = cr.getInt(cr.getColumnIndex("NumRegisto"));
                        obj.Produto = cr.getString(cr.getColumnIndex("Produto"));
                        obj.Descricao = cr.getString(cr.getColumnIndex("Descricao"));

                        obj.Armazem = cr.getString(cr.getColumnIndex("Armazem"));
                        obj.Localizacao = cr.getString(cr.getColumnIndex("Localizacao"));
                        obj.Lote = cr.getString(cr.getColumnIndex("LoteC"));


                        obj.LoteDataFabrico = cr.getString(cr.getColumnIndex("LoteDataFabrico"));
                        obj.LoteDataValidade = cr.getString(cr.getColumnIndex("LoteDataValidade"));

                        // Null lot dates become empty strings, so later string handling of these
                        // two fields needs no null check.
                        String temp = obj.LoteDataFabrico;
                        if (temp == null)
                            temp = "";
                        obj.LoteDataFabrico = temp;

                        temp = obj.LoteDataValidade;
                        if (temp == null)
                            temp = "";
                        obj.LoteDataValidade = temp;


                        obj.Estacao = cr.getString(cr.getColumnIndex("EstacaoC"));
                        obj.Sexo = cr.getString(cr.getColumnIndex("SexoC"));
                        obj.Referencia = cr.getString(cr.getColumnIndex("ReferenciaC"));
                        obj.Modelo = cr.getString(cr.getColumnIndex("ModeloC"));
                        obj.Cor = cr.getString(cr.getColumnIndex("CorC"));
                        obj.Tamanho = cr.getString(cr.getColumnIndex("TamanhoC"));
                        obj.Comprimento = cr.getString(cr.getColumnIndex("ComprimentoC"));


                        obj.Quantidade = cr.getDouble(cr.getColumnIndex("Quantidade"));
                        obj.SAFT_SerialNumber = cr.getString(cr.getColumnIndex("SAFT_SerialNumber"));

                        tabela.add(obj);
                    }
                    while (cr.moveToNext());
                }

                // The cursor and the database are closed on the normal path after all rows are
                // copied.
                if (cr != null)
                    cr.close();

                dbemp.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
