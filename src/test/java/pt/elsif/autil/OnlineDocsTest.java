/*
 * Tests the online client invoicing screens and the return of supplier consignment notes. Each
 * test lets CheckReg refuse the menu option, then runs WMenu's private lock task by reflection to
 * get the intent of the screen WMenu would open. It starts that screen and keeps the screen's
 * check-in Timer in timer so tearDown cancels it. Lines saved by the insert screens are read from
 * the back office's Srv_DocLinhas through lines, and the edit and delete paths are checked against
 * the same table. One test holds the lock with one screen to show that a second lock is refused,
 * and that the check-in closes the screen once the lock is released.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Client invoicing online and the return of supplier consignment notes: both open
 *  from behind the registration check, with the user lock WMenu takes once it passes, and keep
 *  the lock with a check-in timer. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDocsTest {

    /**
     * The check-in Timer of the screen opened last. It is cancelled after each test so its thread
     * does not keep firing into later tests.
     */
    Timer timer;

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        // timer is null when a test fails before any screen has opened.
        if (timer != null) timer.cancel();
        Fixture.stop();
    }

    /** The menu, user ADMIN, after the option's button: CheckReg refuses it. */
    static WMenu menu(String button) throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        assertNull(Fixture.pressMenu(menu, button));
        assertEquals("Dispositivo 020000000000 sem registo válido para esta aplicação.", message());
        return menu;
    }

    /** WMenu's lock task for option "F" or "DGF", as WMenu runs it once CheckReg passes; returns
     *  the screen it starts (null when the lock is refused). */
    static Intent lock(WMenu menu, String opcao) throws Exception {
        // The lock task is a private inner class, so it is reached by reflection. Its constructor
        // takes the enclosing WMenu before the option string.
        Constructor<?> c = Class.forName("pt.elsif.autil.WMenu$AUtil_OL_LockUser").getDeclaredConstructor(WMenu.class, String.class);
        c.setAccessible(true);
        ((AsyncTask<Void, Void, Boolean>) c.newInstance(menu, opcao)).execute();
        Fixture.idle();
        // This is null when the task started no screen, which is how a refused lock shows.
        return shadowOf(menu).getNextStartedActivity();
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" unless the latest dialog is a showing AlertDialog, so an alert already
        // dismissed is not read again.
        return d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getMessage().toString() : "";
    }

    /** Long-presses a row of the list and picks the option with this text in its menu. */
    static void menuOption(ListView list, int row, String option) {
        // getChildAt counts laid-out children, so row is an index among the rows on screen.
        list.getChildAt(row).performLongClick();
        Fixture.idle();
        Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option).performClick();
        Fixture.idle();
    }

    static String lines(String entidade) throws Exception {
        // Each line becomes Tipo/Terceiro/Produto/Quantidade and lines are joined by commas. For
        // example, two of P001 on an FT document of C001 read FT/C001/P001/2.
        return Fixture.backOffice("Select group_concat(Tipo || '/' || Terceiro || '/' || Produto || '/' || Quantidade) From Srv_DocLinhas Where Entidade=?", entidade);
    }

    @Test
    public void addsALineToAClientDocumentAndDeletesIt() throws Exception {
        WMenu menu = menu("Faturação Clientes (Online)");
        frmRecolha_OL_DocCli list = Fixture.start(frmRecolha_OL_DocCli.class, lock(menu, "F"));
        timer = list.tmrUserLockCheckIn;
        list.butCliente.performClick();
        Fixture.idle();
        Fixture.pick(list, shadowOf(list).getNextStartedActivity(), "C001");
        assertEquals("C001 - Construções Silva, Lda", list.butCliente.getText().toString());
        // SetChave picks the movement type directly instead of through its selector.
        list.eselTipoMov.SetChave("FT");
        list.butAdicionar.performClick();
        Fixture.idle();
        Intent add = shadowOf(list).getNextStartedActivity();
        frmRecolha_OL_DocCli_Ins ins = Fixture.start(frmRecolha_OL_DocCli_Ins.class, add);
        ins.txtProduto.setText("P001");
        ins.butVerProduto.performClick();
        Fixture.idle();
        assertEquals("Martelo de carpinteiro 500g", ins.lblDescProduto.getText().toString());
        ins.butMais.performClick();
        // After these two presses the saved quantity must be 2, as the lines check expects.
        ins.butMais.performClick();
        ins.butGravar.performClick();
        Fixture.idle();
        assertEquals("Lançamento registado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("FT/C001/P001/2", lines("C"));
        ins.finish();
        // Cancelling back from the insert screen makes the list open the document just written.
        shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, null); // back: the document opens
        Fixture.idle();
        frmRecolha_OL_DocCli_Editar doc = Fixture.start(frmRecolha_OL_DocCli_Editar.class, shadowOf(list).getNextStartedActivity());
        assertEquals(1, doc.m_listview.getCount());
        menuOption(doc.m_listview, 0, "Eliminar Registo");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", lines("C"));
        // Deleting the only line leaves an empty document, and its screen finishes.
        assertTrue(doc.isFinishing()); // no lines left
    }

    @Test
    public void theUserLockLetsOneOnlineScreenOpenAndItsCheckInClosesItOnceTheLockIsGone() throws Exception {
        WMenu menu = menu("Faturação Clientes (Online)");
        Intent open = lock(menu, "F");
        frmRecolha_OL_DocCli list = Fixture.start(frmRecolha_OL_DocCli.class, open);
        timer = list.tmrUserLockCheckIn;
        list.butAdicionar.performClick(); // no client chosen
        assertEquals("Tem que selecionar um cliente!", message());
        // The lock already held by the open invoicing screen makes a second lock refuse, with the
        // message checked next.
        assertNull(lock(menu, "DGF")); // the open screen holds the user
        assertEquals("O utilizador ADMIN já está ligado noutro terminal.", message());
        shadowOf(menu).receiveResult(open, Activity.RESULT_CANCELED, null); // WMenu unlocks on the screen's return
        // Up to 40 waits of 200 ms, about 8 s, give the check-in time to find the lock gone and
        // finish the screen.
        for (int i = 0; i < 40 && !list.isFinishing(); i++) {
            Thread.sleep(200); // the next check-in, at most 5 s away
            Fixture.idle();
        }
        assertTrue(list.isFinishing());
        // Once the first screen's lock is released, the return-of-notes lock succeeds.
        frmRecolha_OL_DevGuiasFor0 guias = Fixture.start(frmRecolha_OL_DevGuiasFor0.class, lock(menu, "DGF"));
        timer = guias.tmrUserLockCheckIn;
        guias.butAdicionar.performClick(); // no supplier chosen
        assertEquals("Tem que selecionar um fornecedor!", message());
    }

    @Test
    public void returnsAScannedProductOnAConsignmentNoteEditsItAndDeletesTheDocument() throws Exception {
        WMenu menu = menu("Devolução Guias Fornecedores");
        frmRecolha_OL_DevGuiasFor0 list = Fixture.start(frmRecolha_OL_DevGuiasFor0.class, lock(menu, "DGF"));
        timer = list.tmrUserLockCheckIn;
        list.butFornece.performClick();
        Fixture.idle();
        Fixture.pick(list, shadowOf(list).getNextStartedActivity(), "F001");
        list.eselTipoMov.SetChave("DGF");
        list.butAdicionar.performClick();
        Fixture.idle();
        Intent add = shadowOf(list).getNextStartedActivity();
        frmRecolha_OL_DevGuiasFor1_Ins ins = Fixture.start(frmRecolha_OL_DevGuiasFor1_Ins.class, add);
        // The scanned code is resolved to P001, whose description the label must show.
        Fixture.scan("5601234000011");
        assertEquals("Martelo de carpinteiro 500g", ins.lblDescProduto.getText().toString());
        ins.butMais.performClick();
        ins.butMais.performClick();
        ins.butGravar.performClick();
        Fixture.idle();
        assertEquals("DGF/F001/P001/2", lines("F"));
        ins.finish();
        shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, null); // back: the document opens
        Fixture.idle();
        Intent open = shadowOf(list).getNextStartedActivity();
        frmRecolha_OL_DevGuiasFor_Editar doc = Fixture.start(frmRecolha_OL_DevGuiasFor_Editar.class, open);
        menuOption(doc.m_listview, 0, "Editar Registo");
        frmRecolha_OL_DevGuiasFor1_Ins edit = Fixture.start(frmRecolha_OL_DevGuiasFor1_Ins.class, shadowOf(doc).getNextStartedActivity());
        // The edit screen loads the saved quantity 2, and one Mais then makes it 3.
        assertEquals(2.0, edit.evalQuantidade.getValor(), 0);
        edit.butMais.performClick();
        edit.butGravar.performClick();
        Fixture.idle();
        assertEquals("DGF/F001/P001/3", lines("F"));
        assertTrue(edit.isFinishing());
        doc.finish();
        // Cancelling back from the document makes the list reload, showing the one document.
        shadowOf(list).receiveResult(open, Activity.RESULT_CANCELED, null);
        Fixture.idle();
        assertEquals(1, list.m_listview.getCount());
        menuOption(list.m_listview, 0, "Eliminar Documento");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", lines("F"));
        // Deleting the document removes all of its lines and empties the list.
        assertEquals(0, list.m_listview.getCount());
    }
}
