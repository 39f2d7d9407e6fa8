/*
 * Robolectric tests of offline client invoicing on frmRecolhaDocCli. Lines are collected through
 * the client search screens and the line screen, then sent with EnviaDocumentos. The tests check
 * the local DocCli table through company() and the back office through Fixture.backOffice. Each
 * child screen is started from the intent its parent issued, and its result is handed back by
 * back() or closeLines(). The send button stops at the registration check, so the tests call
 * EnviaDocumentos directly for the part that follows it.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.elsif.autil.DocForTest.alert;
import static pt.elsif.autil.DocForTest.back;
import static pt.elsif.autil.DocForTest.closeLines;
import static pt.elsif.autil.DocForTest.company;
import static pt.elsif.autil.DocForTest.next;
import static pt.elsif.autil.DocForTest.tick;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Client invoicing offline, collected and sent. */
@RunWith(RobolectricTestRunner.class)
public class DocCliTest {

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    /**
     * Imports warehouse 001, signs in as ADMIN, and starts the screen from the intent the menu
     * button returns.
     */
    static frmRecolhaDocCli screen() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        return Fixture.start(frmRecolhaDocCli.class, Fixture.pressMenu(menu, "Faturação Clientes Simplificada (Offline)"));
    }

    @Test
    public void collectsAnInvoiceAndSendsItFromBehindTheCheck() throws Exception {
        frmRecolhaDocCli f = screen();
        f.butAdicionar.performClick();
        // Adding a line before a client is chosen is refused.
        assertEquals("Tem que selecionar um cliente!", alert());

        // client: filters (description), then letter and two letters
        f.butCliente.performClick();
        Intent pi = next(f);
        frmClientesPesquisa p = Fixture.start(frmClientesPesquisa.class, pi);
        p.butFiltros.performClick();
        Intent fi = next(p);
        frmClientesPesquisaFiltros fl = Fixture.start(frmClientesPesquisaFiltros.class, fi);
        ((EditText) fl.findViewById(R.id.frmpesquisaclientesfiltros_txtDescricao)).setText("Silva");
        fl.findViewById(R.id.frmpesquisaclientesfiltros_butSeleccionar).performClick();
        // Results are handed back from the innermost screen outward, so each screen holds its
        // child's choice before returning to its own parent.
        back(p, fi, fl);
        Intent ai = next(p);
        frmClientesAZ az = Fixture.start(frmClientesAZ.class, ai);
        Fixture.find(az.getWindow().getDecorView(), "C").performClick();
        Intent aai = next(az);
        frmClientesAAZZ aazz = Fixture.start(frmClientesAAZZ.class, aai);
        Fixture.find(aazz.getWindow().getDecorView(), "CO").performClick();
        back(az, aai, aazz);
        back(p, ai, az);
        back(f, pi, p);
        // The "Silva" filter combined with the letters "CO" leaves C001.
        assertEquals("C001 - Construções Silva, Lda", f.butCliente.getText().toString());

        f.eselTipoMov.SetChave("FT");
        f.butAdicionar.performClick();
        Intent ii = next(f);
        frmRecolhaDocCli_Ins ins = Fixture.start(frmRecolhaDocCli_Ins.class, ii);
        ins.eselArmazens.SetChave("001");
        Fixture.scan("5601234000011"); // P001, one stock row in 001
        ins.evalQuantidade.setValor(3);
        ins.butGravar.performClick();
        Fixture.idle();
        closeLines(f, ii, ins);
        // The location A01 comes from P001's single stock row in 001, and the line stays unsent
        // (Enviado=0).
        assertEquals("3", company(f, "Select cast(Quantidade as int) from DocCli Where Tipo='FT' and Cliente='C001' and Produto='P001' and Localizacao='A01' and Enviado=0"));
        assertEquals(1, f.m_listview.getAdapter().getCount());

        tick(f.m_listview, 0, R.id.frmrecolhadoccli_row_chkSel);
        f.butEnviar.performClick();
        // The confirmed send then fails the registration check, so nothing reaches the back
        // office.
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // "Confirma o envio dos documentos ?"; the check refuses
        assertTrue(alert().contains("sem registo válido"));
        assertEquals("0", Fixture.backOffice("Select count(*) from DocCli"));

        f.EnviaDocumentos(); // what the screen runs once the check has passed
        Fixture.idle();
        assertEquals("3", Fixture.backOffice("Select cast(Quantidade as int) from DocCli Where Tipo='FT' and Cliente='C001' and Produto='P001'"));
        // Stock in 001 drops by the 3 sold, from 40 to 37.
        assertEquals("37", Fixture.backOffice("Select cast(Existencia as int) from ProdutosInventario Where Armazem='001' and Codigo='P001'"));
        assertEquals("1", company(f, "Select Enviado from DocCli Where Cliente='C001'"));
        // Once sent, the document is marked Enviado=1 and leaves the list.
        assertEquals(0, f.m_listview.getAdapter().getCount());
    }

    /** A line for the client picked by its code, typed in and saved, the line screen closed. */
    static void line(frmRecolhaDocCli f, String cliente, String produto, double quant) {
        f.butCliente.performClick();
        Intent pi = next(f);
        frmClientesPesquisa p = Fixture.start(frmClientesPesquisa.class, pi);
        ((EditText) p.findViewById(R.id.txtPesqCodigo)).setText(cliente);
        p.findViewById(R.id.butPesquisaCodDesc).performClick();
        Fixture.idle();
        back(f, pi, p);
        f.eselTipoMov.SetChave("FT");
        f.butAdicionar.performClick();
        Intent ii = next(f);
        frmRecolhaDocCli_Ins ins = Fixture.start(frmRecolhaDocCli_Ins.class, ii);
        ins.eselArmazens.SetChave("001");
        ins.txtProduto.setText(produto);
        ins.butVerProduto.performClick();
        Fixture.idle();
        ins.evalQuantidade.setValor(quant);
        ins.butGravar.performClick();
        Fixture.idle();
        closeLines(f, ii, ins);
    }

    /** Identical unsent lines merge; lines are edited and deleted in frmRecolhaDocCliEditar;
     *  a document is deleted; a send that fails leaves the documents unsent. */
    @Test
    public void linesMergeAreEditedOrDeletedAndAFailedSendKeepsThem() throws Exception {
        frmRecolhaDocCli f = screen();
        // The two unsent C002/P001 lines merge into quantity 3, while P004 and client C001 stay
        // separate.
        line(f, "C002", "P001", 2);
        line(f, "C002", "P001", 1);
        line(f, "C002", "P004", 4);
        line(f, "C001", "P004", 1);
        assertEquals("C002P001:3,C002P004:4,C001P004:1", company(f, "Select group_concat(Cliente||Produto||':'||cast(Quantidade as int)) from DocCli"));

        // Position 1 is C002's document; the ids passed to onContextItemSelected select the
        // context menu entries.
        f.m_listview.performItemClick(null, 1, 1); // FT of C002
        f.onContextItemSelected(new RoboMenuItem(10)); // "Editar Documento"
        Intent ei = next(f);
        frmRecolhaDocCliEditar e = Fixture.start(frmRecolhaDocCliEditar.class, ei);
        e.m_lvwTabela.performItemClick(null, 0, 0);
        e.onContextItemSelected(new RoboMenuItem(1)); // "Editar Lançamento"
        Intent ai = next(e);
        frmRecolhaDocCli_Ins ins = Fixture.start(frmRecolhaDocCli_Ins.class, ai);
        // The warehouse list's first selection empties the stock rows; on a device it comes before
        // they load, here (tasks run at once) after them: the product is validated once more.
        ins.butVerProduto.performClick();
        Fixture.idle();
        // The first line, P001, is changed from 3 to 6.
        ins.evalQuantidade.setValor(6);
        ins.butGravar.performClick();
        Fixture.idle();
        back(e, ai, ins);
        // The second line, P004, is deleted, leaving one line.
        e.m_lvwTabela.performItemClick(null, 1, 1);
        e.onContextItemSelected(new RoboMenuItem(2)); // "Eliminar Lançamento"
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, e.m_lvwTabela.getAdapter().getCount());
        closeLines(f, ei, e);
        assertEquals("C002P001:6,C001P004:1", company(f, "Select group_concat(Cliente||Produto||':'||cast(Quantidade as int)) from DocCli"));

        // Position 0 is now C001's document, deleted whole.
        f.m_listview.performItemClick(null, 0, 0); // FT of C001
        f.onContextItemSelected(new RoboMenuItem(20)); // "Eliminar Documento"
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("C002", company(f, "Select group_concat(Cliente) from DocCli"));

        tick(f.m_listview, 0, R.id.frmrecolhadoccli_row_chkSel);
        // Stopping the fixture takes the service away, so the send fails with "Connection refused"
        // and the document stays unsent and listed.
        Fixture.stop(); // the service goes away
        f.EnviaDocumentos();
        Fixture.idle();
        assertEquals("Connection refused", alert());
        assertEquals("0", company(f, "Select Enviado from DocCli"));
        assertEquals(1, f.m_listview.getAdapter().getCount());
    }

    /** P006 is under serial (MVO) control: its sale writes a movement, which goes with its own
     *  send only; a later send of another document does not carry it again. */
    @Test
    public void aSendCarriesOnlyItsOwnSerialMovements() throws Exception {
        frmRecolhaDocCli f = screen();
        line(f, "C001", "P006", 1);
        tick(f.m_listview, 0, R.id.frmrecolhadoccli_row_chkSel);
        f.EnviaDocumentos();
        Fixture.idle();
        // Selling P006 writes one serial movement, sent with its own document.
        assertEquals("P006", Fixture.backOffice("Select group_concat(ProdutoWEuroGest) from MVO_Movimentos"));

        line(f, "C002", "P001", 1);
        tick(f.m_listview, 0, R.id.frmrecolhadoccli_row_chkSel);
        f.EnviaDocumentos();
        Fixture.idle();
        // The second send adds a second document, while MVO_Movimentos still holds only P006's
        // single movement.
        assertEquals("2", Fixture.backOffice("Select count(*) from DocCli"));
        assertEquals("P006", Fixture.backOffice("Select group_concat(ProdutoWEuroGest) from MVO_Movimentos"));
    }
}
