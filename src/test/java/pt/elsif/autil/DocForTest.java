/*
 * Drives the supplier-document collection screens under Robolectric and checks the results in the
 * device's company database and, after a send, in the back office through Fixture. Screens are
 * chained by hand: next takes the intent a screen started, Fixture.start runs it, and back
 * finishes it and hands its result to the screen that started it. The screen and lines helpers
 * sign in, open the collection screen, pick a supplier and a type, and open a line screen. The
 * product and save helpers fill that screen, and line and closeLines take a whole line through,
 * including the browse screen that opens after it.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Supplier documents collected offline, then sent from behind the registration check. */
@RunWith(RobolectricTestRunner.class)
public class DocForTest {

    /**
     * JUnit runs this before every test method and tearDown after it, so Fixture.fresh and
     * Fixture.stop bracket each test on its own.
     */
    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    static Intent next(Activity a) {
        // The shadow hands out started intents one at a time, so each call consumes one, and it
        // returns null once none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The started screen closes: its result goes back to the one that started it. */
    static void back(Activity parent, Intent started, Activity child) {
        // A screen that set its result has usually called finish itself already, so finish is
        // called only when it has not.
        if (!child.isFinishing()) child.finish();
        // The started intent lets the parent's shadow find the request it answers, and the child's
        // result code and data reach the parent's onActivityResult as if Android had returned
        // them.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling here means whatever the parent does on that result has run before the caller goes
        // on.
        Fixture.idle();
    }

    /** The line screen closes; the browse of what was launched opens (its setting is ticked), then closes. */
    static void closeLines(Activity f, Intent ii, Activity ins) {
        back(f, ii, ins);
        // Closing the line screen makes the collection screen start the browse, so this must be
        // the only intent left unread on f, or the wrong screen would be started as the browse.
        Intent bi = next(f);
        back(f, bi, Fixture.start(frmBrowseLancamentos.class, bi));
    }


    /** The device's company database: first column of the first row. */
    static String company(Activity a, String sql) {
        // The database is opened by the name MainMod holds, which is the same one the screens
        // write, so the queries see their rows.
        DB_Empresa db = new DB_Empresa(a, MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery(sql, null);
        // An empty result gives "" rather than failing, so the assertions can compare it against a
        // string; a NULL first column still comes back as null.
        String r = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return r;
    }

    /** The message of the last alert shown (progress dialogs left aside). */
    static String alert() {
        String m = "";
        // Every shown dialog is scanned and the last matching one wins. ProgressDialog extends
        // AlertDialog, which is why it has to be excluded by name. When no alert has been shown,
        // the method returns "".
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) m = "" + shadowOf((AlertDialog) d).getMessage();
        return m;
    }

    static void tick(ListView lv, int row, int chk) {
        // The row view is built anew from the adapter rather than taken from the list on screen,
        // so the click counts only through the listener the adapter attaches to that view.
        lv.getAdapter().getView(row, null, lv).findViewById(chk).performClick();
    }

    static frmRecolhaDocFor screen() throws Exception {
        // The menu is imported, and ADMIN signs in before the menu entry is pressed; the entry's
        // intent then starts the collection screen.
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        return Fixture.start(frmRecolhaDocFor.class, Fixture.pressMenu(menu, "Recolha de Documentos de Fornecedores"));
    }

    /** The line screen of a new document line: the supplier picked by its code, then the type. */
    static frmRecolhaDocFor_Ins lines(frmRecolhaDocFor f, String fornecedor, String tipo) {
        // The supplier is picked through its search screen: the code is typed, the code search is
        // run, and back returns the pick to f.
        f.butFornecedor.performClick();
        Intent pi = next(f);
        frmFornecedoresPesquisa p = Fixture.start(frmFornecedoresPesquisa.class, pi);
        ((EditText) p.findViewById(R.id.txtPesqCodigo)).setText(fornecedor);
        p.findViewById(R.id.butPesquisaCodDesc).performClick();
        Fixture.idle();
        back(f, pi, p);
        // The type is set once the supplier is known, because Adicionar refuses to open a line
        // without a supplier, as the third test shows.
        f.eselTipoMov.SetChave(tipo);
        f.butAdicionar.performClick();
        frmRecolhaDocFor_Ins ins = Fixture.start(frmRecolhaDocFor_Ins.class, next(f));
        // A warehouse and a location are filled in ahead of time; the third test clears the
        // location to see the save refused.
        ins.eselArmazens.SetChave("001");
        ins.eselLocalizacoes.SetChave("A01");
        return ins;
    }

    static void product(frmRecolhaDocFor_Ins ins, String produto) {
        ins.txtProduto.setText(produto);
        // Ver Produto looks the typed code up, and idling lets that lookup finish before the
        // quantity is set.
        ins.butVerProduto.performClick();
        Fixture.idle();
    }

    static void save(frmRecolhaDocFor_Ins ins, double quant) {
        ins.evalQuantidade.setValor(quant);
        ins.butGravar.performClick();
        Fixture.idle();
    }

    /** One line typed in, and the line screen closed. */
    static void line(frmRecolhaDocFor f, String fornecedor, String tipo, String produto, double quant) {
        frmRecolhaDocFor_Ins ins = lines(f, fornecedor, tipo);
        product(ins, produto);
        save(ins, quant);
        // getIntent is the same intent lines took with next(f), so back can match it to the
        // request.
        closeLines(f, ins.getIntent(), ins);
    }

    @Test
    public void collectsASupplierDocument() throws Exception {
        // A GRF line for a lot product, with a lot created on the spot and a changed price, stored
        // locally as one unsent document.
        frmRecolhaDocFor f = screen();

        // the supplier: filters (group), then its first letter and first two letters
        f.butFornecedor.performClick();
        Intent pi = next(f);
        frmFornecedoresPesquisa p = Fixture.start(frmFornecedoresPesquisa.class, pi);
        // Filters is opened from the supplier search, and the group is chosen and applied.
        p.butFiltros.performClick();
        Intent fi = next(p);
        frmFornecedoresPesquisaFiltros fl = Fixture.start(frmFornecedoresPesquisaFiltros.class, fi);
        ((Esel) fl.findViewById(R.id.frmpesquisafornecedoresfiltros_eselGrupo)).SetChave("EST");
        fl.findViewById(R.id.frmpesquisafornecedoresfiltros_butSeleccionar).performClick();
        back(p, fi, fl);
        // Once the filter result comes back, the search starts the letter screen, and the letter
        // screen starts the two-letter screen.
        Intent ai = next(p);
        frmFornecedoresAZ az = Fixture.start(frmFornecedoresAZ.class, ai);
        Fixture.find(az.getWindow().getDecorView(), "T").performClick();
        Intent aai = next(az);
        frmFornecedoresAAZZ aazz = Fixture.start(frmFornecedoresAAZZ.class, aai);
        Fixture.find(aazz.getWindow().getDecorView(), "TI").performClick();
        // The screens close innermost first, so each result reaches the screen that started it,
        // ending at f.
        back(az, aai, aazz);
        back(p, ai, az);
        back(f, pi, p);
        // The supplier button shows the code, a dash and the supplier's name.
        assertEquals("F002 - Tintas Ibéricas, SL", f.butFornecedor.getText().toString());

        f.eselTipoMov.SetChave("GRF");
        f.butAdicionar.performClick();
        Intent ii = next(f);
        frmRecolhaDocFor_Ins ins = Fixture.start(frmRecolhaDocFor_Ins.class, ii);
        ins.eselArmazens.SetChave("001");
        ins.eselLocalizacoes.SetChave("B01");
        Fixture.scan("5601234000035"); // P003, a lot product
        ins.eselLotes.SetChave("ADICIONAR"); // a new lot, created on the spot
        Fixture.idle();
        // The latest dialog is the lot-creation dialog opened by ADICIONAR; its code and dates are
        // stored with the lot.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.criaregistotabelalotes_txtCodigo)).setText("T300");
        ((Edata) d.findViewById(R.id.criaregistotabelalotes_edatFabrico)).setDataAMD("2024-06-01");
        ((Edata) d.findViewById(R.id.criaregistotabelalotes_edatValidade)).setDataAMD("2027-06-01");
        d.findViewById(R.id.criaregistotabelalotes_butGravar).performClick();
        Fixture.idle();
        // With the price change ticked, the typed 18.5 is the price the stored line carries, as
        // the query below reads back.
        ins.chkAltPreco.setChecked(true);
        ins.evalPreco.setValor(18.5);
        save(ins, 5);
        closeLines(f, ii, ins);

        // Casting the quantity to real renders 5 as "5.0". The expiry comes from the new lot, and
        // Enviado=0 marks the line unsent.
        assertEquals("5.0|18.5|2027-06-01", company(f, "Select cast(Quantidade as real)||'|'||Preco||'|'||LoteDataValidade from DocFor"
                + " Where Tipo='GRF' and Fornecedor='F002' and Produto='P003' and LoteC='T300' and Enviado=0"));
        // The manufacture date is stored only in the lots table, not on the line.
        assertEquals("2024-06-01", company(f, "Select DataFabrico from TabLotes Where Produto='P003' and Codigo='T300'"));
        assertEquals(1, f.m_listview.getAdapter().getCount());
    }

    @Test
    public void sendsTheTickedDocumentsFromBehindTheCheck() throws Exception {
        frmRecolhaDocFor f = screen();
        // Two lines with different suppliers and types make two documents.
        line(f, "F001", "GRF", "P001", 4);
        line(f, "F002", "VFA", "P004", 2);
        assertEquals(2, f.m_listview.getAdapter().getCount());
        f.butEnviar.performClick();
        // Before any document is ticked, Enviar only alerts and sends nothing.
        assertEquals("Não selecionou nenhum documento para enviar !", alert());
        tick(f.m_listview, 0, R.id.frmrecolhadocfor_row_chkSel); // GRF of F001

        f.butEnviar.performClick(); // the service answers, the registration check refuses
        Fixture.idle();
        assertTrue(alert().contains("sem registo válido"));
        // The refused check leaves the back office with no documents.
        assertEquals("0", Fixture.backOffice("Select count(*) from DocFor"));

        // Calling EnviaDocumentos directly skips the check, which is the step this test cannot
        // pass.
        f.EnviaDocumentos(); // what the screen runs once the check has passed
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // "Confirma o envio dos documentos ?"
        assertEquals("Registos enviados com sucesso!", alert());
        // Only the ticked document reaches the back office. Its local line turns Enviado=1 while
        // the other stays at 0, and the list keeps only the unsent one.
        assertEquals("4", Fixture.backOffice("Select cast(Quantidade as int) from DocFor Where Fornecedor='F001' and Tipo='GRF' and Produto='P001'"));
        assertEquals("0", Fixture.backOffice("Select count(*) from DocFor Where Fornecedor='F002'"));
        assertEquals("1", company(f, "Select Enviado from DocFor Where Fornecedor='F001'"));
        assertEquals("0", company(f, "Select Enviado from DocFor Where Fornecedor='F002'"));
        assertEquals(1, f.m_listview.getAdapter().getCount());

        f.chkVerEnviados.performClick(); // "Ver enviados": the sent one shows too, sending is off
        Fixture.idle();
        assertEquals(2, f.m_listview.getAdapter().getCount());
        assertFalse(f.butEnviar.isEnabled());
    }

    /** What the line screen creates on the spot (a product with references, a colour, a
     *  medicine's new prices) and what it refuses; the prices go out with the next send. */
    @Test
    public void createsOnTheSpotRefusesWhatIsMissingAndSendsNewPrices() throws Exception {
        frmRecolhaDocFor f = screen();
        f.butAdicionar.performClick();
        // Adicionar with no supplier chosen stops at this alert.
        assertEquals("Tem que selecionar um fornecedor!", alert());

        frmRecolhaDocFor_Ins ins = lines(f, "F002", "VFA");
        // The location is cleared so that the save is refused; once it is given again, P005 is
        // refused as blocked.
        ins.eselLocalizacoes.SetChave("");
        product(ins, "P004");
        save(ins, 2);
        assertEquals("Tem que preencher a Localização!", alert());
        ins.eselLocalizacoes.SetChave("A02");
        product(ins, "P005");
        assertEquals("Produto bloqueado!", alert());

        // A new product, N100 with references ticked, is created from the line screen, and the
        // colour VD is then added through the colour selector.
        ins.butAddProd.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.criaregistotabelaprodutos_txtCodigo)).setText("N100");
        ((EditText) d.findViewById(R.id.criaregistotabelaprodutos_txtDescricao)).setText("Tinta nova");
        ((RadioButton) d.findViewById(R.id.criaregistotabelaprodutos_Referencias)).setChecked(true);
        d.findViewById(R.id.criaregistotabelaprodutos_butGravar).performClick();
        Fixture.idle();
        ins.eselCor.SetChave("ADICIONAR");
        Fixture.idle();
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.criaregistotabelacomum_txtCodigo)).setText("VD");
        ((EditText) d.findViewById(R.id.criaregistotabelacomum_txtDescricao)).setText("Verde");
        d.findViewById(R.id.criaregistotabelacomum_butGravar).performClick();
        Fixture.idle();
        save(ins, 1);
        // The line keeps the new product's description, the new colour's code and description, and
        // the chosen supplier.
        assertEquals("Tinta nova|VD|Verde|F002", company(f, "Select Descricao||'|'||CorC||'|'||CorD||'|'||Fornece from DocFor Where Produto='N100'"));
        assertEquals("Verde", company(f, "Select Descricao from ProdutosInventarioTabelas Where Tabela='Cores' and Codigo='VD'"));

        new DB_Empresa(f, MainMod.DB_EmpresaName).open().ExecSQL("Update Produtos set Medic=1 Where Codigo='P004'"); // the seed has no medicine
        product(ins, "P004");
        ins.chkAltPreco.setChecked(true);
        ins.evalPreco.setValor(10);
        // A medicine's price dialog opens only once the product is marked a medicine, which is why
        // the update above comes first.
        ins.findViewById(R.id.frmRecolhaDocFor_butMedicamentos).performClick();
        Fixture.idle();
        d = ShadowDialog.getLatestDialog(); // frmMargemComercial_Edit: sale price 1 of the product and of its lot
        ((CheckBox) d.findViewById(R.id.chkActPV1)).setChecked(true);
        ((Valor) d.findViewById(R.id.evalPV1_Novo)).setValor(13.9);
        // Updating the price and then the lot price table are separate actions, and both are
        // pressed before Continuar returns to the line.
        d.findViewById(R.id.butActualizaPV).performClick();
        Fixture.idle();
        d.findViewById(R.id.butActualizaTabPrecoLote).performClick();
        Fixture.idle();
        d.findViewById(R.id.butContinuar).performClick();
        save(ins, 3);
        // The new sale price waits in MedicAlteraPrecos, unsent, until the next send.
        assertEquals("13.9|0", company(f, "Select PrecoAlt||'|'||Enviado from MedicAlteraPrecos Where Produto='P004' and Campo='PrecoVenda1'"));
        closeLines(f, ins.getIntent(), ins);

        // Row 0 is the only document here, the VFA of F002.
        tick(f.m_listview, 0, R.id.frmrecolhadocfor_row_chkSel);
        f.EnviaDocumentos();
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // The send carries the price to the product and to its lot price row in the back office.
        // Locally the pending change is marked sent, and the lot row's Act_Activa reads 0.
        assertEquals("13.9", Fixture.backOffice("Select PrecoVenda1 from Produtos Where Codigo='P004'"));
        assertEquals("13.9", Fixture.backOffice("Select Act_PVP1 from TabProdutoLotePreco Where Produto='P004'"));
        assertEquals("1|0", company(f, "Select (Select Enviado from MedicAlteraPrecos)||'|'||(Select Act_Activa from TabProdutoLotePreco)"));
    }

    /** Identical unsent lines merge; a document's lines are edited and deleted in
     *  frmRecolhaDocForEditar; deleting a document leaves the others. */
    @Test
    public void linesMergeAndAreEditedOrDeleted() throws Exception {
        frmRecolhaDocFor f = screen();
        // The first two lines share supplier, type and product, so they merge into one line of
        // 2+3=5. The other two lines stay separate because of a different product or supplier.
        line(f, "F002", "VFA", "P004", 2);
        line(f, "F002", "VFA", "P004", 3);
        line(f, "F002", "VFA", "P001", 1);
        line(f, "F001", "GRF", "P001", 5);
        assertEquals("F002P004:5,F002P001:1,F001P001:5", company(f, "Select group_concat(Fornecedor||Produto||':'||cast(Quantidade as int)) from DocFor"));
        new DB_Empresa(f, MainMod.DB_EmpresaName).open().ExecSQL("Update DocFor set Preco=7.25, PrecoAlterado=1 Where Produto='P004'"); // a manual price

        f.m_listview.performItemClick(null, 1, 1); // VFA of F002
        f.onContextItemSelected(new RoboMenuItem(10)); // "Editar Documento"
        Intent ei = next(f);
        frmRecolhaDocForEditar e = Fixture.start(frmRecolhaDocForEditar.class, ei);
        // The VFA document of F002 holds two lines: P004 merged, and P001.
        assertEquals(2, e.m_lvwTabela.getAdapter().getCount());
        e.m_lvwTabela.performItemClick(null, 0, 0);
        e.onContextItemSelected(new RoboMenuItem(Menu.FIRST)); // "Editar Lançamento"
        Intent ai = next(e);
        frmRecolhaDocFor_Ins ins = Fixture.start(frmRecolhaDocFor_Ins.class, ai);
        // The editor opens on the merged line, so it shows 5.
        assertEquals(5, ins.evalQuantidade.getValor(), 0);
        // Saving 7 replaces the quantity rather than adding to it, as the later query shows P004
        // at 7.
        save(ins, 7);
        assertEquals("7.25", company(f, "Select Preco from DocFor Where Produto='P004'")); // the line keeps its price
        back(e, ai, ins);
        e.m_lvwTabela.performItemClick(null, 1, 1);
        e.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1)); // "Eliminar Lançamento"
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the P001 line leaves one line in the editor, and the other document is
        // untouched.
        assertEquals(1, e.m_lvwTabela.getAdapter().getCount());
        assertEquals("F002P004:7,F001P001:5", company(f, "Select group_concat(Fornecedor||Produto||':'||cast(Quantidade as int)) from DocFor"));
        // Closing the editor also starts the browse, so it is closed through closeLines like a
        // line screen.
        closeLines(f, ei, e);

        f.m_listview.performItemClick(null, 0, 0); // GRF of F001
        f.onContextItemSelected(new RoboMenuItem(20)); // "Eliminar Documento"
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the GRF document of F001 leaves only the VFA document and its single line.
        assertEquals(1, f.m_listview.getAdapter().getCount());
        assertEquals("F002P004:7", company(f, "Select group_concat(Fornecedor||Produto||':'||cast(Quantidade as int)) from DocFor"));
    }
}
