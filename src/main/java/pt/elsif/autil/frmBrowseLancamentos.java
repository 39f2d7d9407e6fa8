/*
 * Shows the records of one of four tables (DocCli, DocFor, ProdutosInventario or
 * TransferenciasArmazens) in a grid, chosen by the table name in the launching Intent. Callers
 * build that Intent with GetBaseIntent. onCreate reads the name, adds that table's columns to a
 * ListViewManager and hands it a SQL query plus parameters. The query is narrowed to the record
 * numbers held in the shared list MainMod.m_nregistos_browse: sqlNumReg writes one placeholder per
 * entry and args supplies the values in the same order. When loading finishes, setAltInsListview
 * marks each row Alt. or Ins. from that list and then empties it, so an empty list at opening
 * means no extra filter and every row with NumRegisto above zero is listed.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity whose fields are filled once in onCreate from the Intent extras and then read by the
 * helper methods below.
 */
public class frmBrowseLancamentos extends Activity {

    /**
     * Holds this activity as a Context, set at the start of onCreate.
     */
    Context m_ctx;

    //Guardar tabela e opção quando esta página é chamada, para na criação apenas se ler estes valores sem depois fazer alterações
    String m_tabela = "";
    int m_opcao = 0;

    /**
     * Grid bound to frmbrowselancamentos_lvwtabela in the layout. It runs the query, holds the
     * loaded rows and is read back by setAltInsListview.
     */
    ListViewManager m_listview;

    /**
     * Builds the Intent that opens this screen, putting the table name under "Tabela" and the
     * option under "TipoOP". onCreate reads back exactly these two keys, so they must stay in
     * step. Rows are loaded only when Tabela is doccli, docfor, produtosinventario or
     * transferenciasarmazens, in any letter case.
     */
    public static Intent GetBaseIntent(Context ctx, String Tabela, int Opcao)
	{
		Intent n = new Intent(ctx, frmBrowseLancamentos.class);
		Bundle extras = new Bundle();
		extras.putString("Tabela", Tabela);
		extras.putInt("TipoOP", Opcao);        
		n.putExtras(extras);
		return n;
	}
    // ao Iniciar o ecra
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Here you retrieve the values passed with the Intent
        m_ctx = this;

        // Extras are read before anything else because the table name decides which column set and
        // query are built below.
        Bundle extras = getIntent().getExtras();
        m_tabela = extras.getString("Tabela");
        m_opcao = extras.getInt("TipoOP");

        // The layout must be set before findViewById, or the lookup would find no view.
        setContentView(R.layout.frmbrowselancamentos);
        m_listview = (ListViewManager) findViewById(R.id.frmbrowselancamentos_lvwtabela);
        m_listview._setTextSize(18);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);
        m_listview._setPermanentSelector(false);

        // Modo is added ahead of every table branch, so it is the first column for each table. Its
        // cells start empty from the query's '' as Modo and are filled by setAltInsListview.
        ListViewColumn lvwcol;
        lvwcol = new ListViewColumn("Modo", "Modo", 100, 0, 0, "", 0);
        lvwcol.paddingLeft = 10;
        m_listview._addColumn(lvwcol);

        // The table name is compared in lower case, so "DocCli", "DOCCLI" and "doccli" all pick
        // this branch. A name matching none of the four branches leaves only the Modo column and
        // never calls _Load, so the grid stays empty.
        if (m_tabela.toLowerCase().equals("doccli")){
            // NumRegisto must be a column: it is the record ID and sort key set below, and
            // setAltInsListview matches its value against the shared list.
            lvwcol = new ListViewColumn("NumRegisto", "", 0, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Produto", "Produto", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DescProduto", "Descrição", 300, 0, 0, "", 0);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            // Quantity uses the quantity decimal count from MainMod configuration, while the Preco
            // column in the DocFor branch uses the price decimal count.
            lvwcol = new ListViewColumn("Quantidade", "Qty", 100, 1, 2, "", MainMod.Config_CasaDecQuant);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("UniVend", "Uni V.", 100, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Armazem", "Arm", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Localizacao", "Loc", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LoteC", "Lote", 120, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);

            // Headers for these attribute columns come from MainMod.EMP_Nome* values rather than
            // fixed text, so they change with those settings.
            lvwcol = new ListViewColumn("EstacaoC", MainMod.EMP_NomeEstacao, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("SexoC", MainMod.EMP_NomeSexo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ReferenciaC", MainMod.EMP_NomeReferencia, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ModeloC", MainMod.EMP_NomeModelo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("CorC", MainMod.EMP_NomeCor, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("TamanhoC", MainMod.EMP_NomeTamanho, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ComprimentoC", MainMod.EMP_NomeComprimento, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Fornecedor", "Fornecedor", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LoteDataFabrico", "Dt.Fabrico", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LoteDataValidade", "Dt.Validade", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);



            // Database, sort and record-ID settings are the same in all four branches; only the
            // table name inside the query and filter changes.
            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");
            // sqlNumReg and args both walk MainMod.m_nregistos_browse in the same order, so the
            // placeholders line up one-to-one with the parameter values. Both must run before
            // loading finishes, because setAltInsListview clears that list.
            String filternumreg = sqlNumReg("DocCli");
            // '' as Modo reserves an empty Modo field per row. The left outer join keeps DocCli
            // rows whose product has no Produtos entry, leaving UniVend and DescProduto empty.
            // NumRegisto>0 lets the optional filter be appended with "and". Example: entries 12
            // and 15 give the tail " and (DocCli.NumRegisto=?  or DocCli.NumRegisto=? ) " with
            // parameters "12" and "15".
            m_listview._setSQLStatement("Select '' as Modo, DocCli.*,  Produtos.UnidadeVenda as UniVend, Produtos.Descricao as DescProduto  from DocCli  Left Outer Join Produtos  On Produtos.Codigo=DocCli.Produto  Where DocCli.NumRegisto>0 "+filternumreg);
            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            // Rows are marked only after the load completes, since setAltInsListview reads the
            // loaded rows. The recordcount argument is not passed on; the row count is read again
            // from the grid.
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int recordcount) {
                    setAltInsListview();
                }
            });
            // _Load is called last, once columns, query, parameters and listener are all in place.
            m_listview._Load();
        }
        else if (m_tabela.toLowerCase().equals("docfor")){
            lvwcol = new ListViewColumn("NumRegisto", "", 0, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Produto", "Produto", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DescProduto", "Descrição", 300, 0, 0, "", 0);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Quantidade", "Qty", 100, 1, 2, "", MainMod.Config_CasaDecQuant);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("UniVend", "Uni V.", 100, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Armazem", "Arm", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Localizacao", "Loc", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LoteC", "Lote", 120, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("EstacaoC", MainMod.EMP_NomeEstacao, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("SexoC", MainMod.EMP_NomeSexo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ReferenciaC", MainMod.EMP_NomeReferencia, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ModeloC", MainMod.EMP_NomeModelo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("CorC", MainMod.EMP_NomeCor, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("TamanhoC", MainMod.EMP_NomeTamanho, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ComprimentoC", MainMod.EMP_NomeComprimento, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Fornece", "Fornecedor", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LoteDataFabrico", "Dt.Fabrico", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LoteDataValidade", "Dt.Validade", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            // "0:Não;1:Sim;" pairs the stored values 0 and 1 with the texts shown in the cell.
            lvwcol = new ListViewColumn("PrecoAlterado", "Preço Alt.", 180, 2, 3, "0:Não;1:Sim;", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Preco", "Preço", 180, 1, 2, "", MainMod.Config_CasaDecPreco);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");
            String filternumreg = sqlNumReg("DocFor");
            m_listview._setSQLStatement("Select '' as Modo, DocFor.*,  Produtos.UnidadeVenda as UniVend, Produtos.Descricao as DescProduto  from DocFor  Left Outer Join Produtos  On Produtos.Codigo=DocFor.Produto  Where DocFor.NumRegisto>0 "+filternumreg);
            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int recordcount) {
                    setAltInsListview();
                }
            });
            m_listview._Load();
        }
        else if (m_tabela.toLowerCase().equals("produtosinventario")){
            lvwcol = new ListViewColumn("NumRegisto", "", 0, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Codigo", "Produto", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Descricao", "Descrição", 300, 0, 0, "", 0);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Quantidade", "Qty", 100, 1, 2, "", MainMod.Config_CasaDecQuant);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("UniVend", "Uni V.", 100, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Armazem", "Arm", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Localizacao", "Loc", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Lote", "Lote", 120, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Estacao", MainMod.EMP_NomeEstacao, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Sexo", MainMod.EMP_NomeSexo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Referencia", MainMod.EMP_NomeReferencia, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Modelo", MainMod.EMP_NomeModelo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Cor", MainMod.EMP_NomeCor, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Tamanho", MainMod.EMP_NomeTamanho, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Comprimento", MainMod.EMP_NomeComprimento, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Fornecedor", "Fornecedor", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DataFabrico", "Dt.Fabrico", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DataValidade", "Dt.Validade", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("UDI", "UDI", 800, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");
            String filternumreg = sqlNumReg("ProdutosInventario");
            // Manufacture and expiry dates come from TabLotes, joined on both lot code and product
            // so that the same lot code under another product does not match. A row with no lot
            // match still appears, with empty dates.
            m_listview._setSQLStatement("Select '' as Modo, ProdutosInventario.*,  Produtos.UnidadeVenda as UniVend, Produtos.Descricao as DescProduto, "
                    + " TabLotes.DataFabrico, TabLotes.DataValidade "
                    + " from ProdutosInventario  "
                    + " Left Outer Join Produtos  On Produtos.Codigo=ProdutosInventario.Codigo "
                    + " Left Outer Join TabLotes  On TabLotes.Codigo=ProdutosInventario.Lote and TabLotes.Produto=ProdutosInventario.Codigo "
                    + " Where ProdutosInventario.NumRegisto>0 "+filternumreg);
            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int recordcount) {
                    setAltInsListview();
                }
            });
            m_listview._Load();
        }
        else if (m_tabela.toLowerCase().equals("transferenciasarmazens")){
            lvwcol = new ListViewColumn("NumRegisto", "", 0, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Produto", "Produto", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DescProduto", "Descrição", 300, 0, 0, "", 0);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Quantidade", "Qty", 100, 1, 2, "", MainMod.Config_CasaDecQuant);
            lvwcol.paddingLeft = 0;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("UniVend", "Uni V.", 100, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);

            // ArmOri and ArmDest come through TransferenciasArmazens.* in the query, as do both
            // location fields.
            lvwcol = new ListViewColumn("ArmOri", "Arm.O", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LocalizacaoOrigem", "Loc.O", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("ArmDest", "Arm.D", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("LocalizacaoDestino", "Loc.D", 80, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);

            lvwcol = new ListViewColumn("Lote", "Lote", 120, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Estacao", MainMod.EMP_NomeEstacao, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Sexo", MainMod.EMP_NomeSexo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Referencia", MainMod.EMP_NomeReferencia, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Modelo", MainMod.EMP_NomeModelo, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Cor", MainMod.EMP_NomeCor, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Tamanho", MainMod.EMP_NomeTamanho, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Comprimento", MainMod.EMP_NomeComprimento, 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("Fornecedor", "Fornecedor", 180, 0, 0, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DataFabrico", "Dt.Fabrico", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);
            lvwcol = new ListViewColumn("DataValidade", "Dt.Validade", 180, 0, 1, "", 0);
            lvwcol.paddingLeft = 10;
            m_listview._addColumn(lvwcol);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");
            String filternumreg = sqlNumReg("TransferenciasArmazens");
            // As in the inventory query, TabLotes is matched on lot and product together, here
            // through the Produto field.
            m_listview._setSQLStatement("Select '' as Modo, TransferenciasArmazens.*,  Produtos.UnidadeVenda as UniVend, Produtos.Descricao as DescProduto "
                    + ", TabLotes.DataFabrico, TabLotes.DataValidade "
                    + " From TransferenciasArmazens "
                    + "Left Outer Join Produtos  On Produtos.Codigo=TransferenciasArmazens.Produto "
                    + "Left Outer Join TabLotes  On TabLotes.Codigo=TransferenciasArmazens.Lote and TabLotes.Produto=TransferenciasArmazens.Produto "
                    + "Where TransferenciasArmazens.NumRegisto>0 "+filternumreg);
            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int recordcount) {
                    setAltInsListview();
                }
            });
            m_listview._Load();
        }

        super.onCreate(savedInstanceState);
    }



	
	/**
	 * Fills the Modo column after a load. For each loaded row it looks up the row's NumRegisto
	 * among MainMod.m_nregistos_browse by string comparison. It writes "Alt." when that entry's
	 * Modo is "A" and "Ins." for any other value, and rows with no matching entry keep an empty
	 * Modo. Example: entries {12, A} and {15, I} give row 12 "Alt." and row 15 "Ins.".
	 */
	private void setAltInsListview() {
        String numreg = "";
        // The cost is rows times entries, since every loaded row scans the whole shared list.
        for (int x = 0; x < m_listview._getRecordCount(); x++) {
            numreg = m_listview._getStringColumnValue(x,"NumRegisto");
            for(int i = 0; i < MainMod.m_nregistos_browse.size(); i++){
                // The entry's number is turned into text because the row value is read with
                // _getStringColumnValue.
                if (String.valueOf(MainMod.m_nregistos_browse.get(i).NumRegisto).equals(numreg)){
                    String modo="";
                    if (MainMod.m_nregistos_browse.get(i).Modo.equals("A")){
                        modo="Alt.";
                    }else{
                        modo="Ins.";
                    }
                    m_listview._setColumnValue(x, "Modo", modo, true);
                    // break keeps the first matching entry when the same record number appears
                    // more than once in the list.
                    break;
                }
            }
        }
        // The shared list is cleared even when no row matched, so each filled list serves only one
        // load. Creating the screen again without refilling it runs the query with no filter and
        // marks no rows.
        MainMod.m_nregistos_browse.clear();
    }

    /**
     * Returns each record number as a string, in list order, to be bound to the ? placeholders
     * written by sqlNumReg. An empty list gives no parameters, matching the empty filter.
     */
    private ArrayList<String> args() {
        ArrayList<String> args = new ArrayList<String>();
        for (CLancEfect nreg: MainMod.m_nregistos_browse){
            args.add(String.valueOf(nreg.NumRegisto));
        }
        return args;
    }

    /**
     * Builds the optional WHERE tail for tabela, with one NumRegisto=? per shared-list entry
     * joined by or. The terms are wrapped in parentheses so they do not mix with the preceding
     * NumRegisto>0 condition. With no entries it returns an empty string.
     */
    private String sqlNumReg(String tabela){
        StringBuilder sb = new StringBuilder();
        if(MainMod.m_nregistos_browse.size() > 0){
            for (CLancEfect nreg: MainMod.m_nregistos_browse){
                // " or " goes before every term but the first, so three entries yield
                // "T.NumRegisto=?  or T.NumRegisto=?  or T.NumRegisto=? ".
                if (sb.length() > 0) {
                    sb.append(" or ");
                }
                sb.append(tabela + ".NumRegisto=? ");
            }
        }
        String filternumreg = "";
        // Only a non-empty builder gets the leading " and (" and closing ") ", so the empty case
        // appends nothing to the query.
        if (sb.length() > 0) {
            filternumreg=" and ("+ sb.toString() + ") ";
        }
        return filternumreg;
    }


}
