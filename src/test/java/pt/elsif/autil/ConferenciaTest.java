/*
 * Robolectric tests of three checking flows: a supplier order on arrival, picking and checking a
 * customer pre-invoice, and a transfer between warehouses. Each flow has a list screen, opened
 * through an ActivityController. The list is paused while the insert screen it started is on top,
 * then receives that screen's result and resumes, as Android would. Scans are sent through
 * Fixture.scan. The helpers at the end select a location, lot and quantity and press Lançar,
 * answer the top alert with its positive button, and read values from the back office or from the
 * device's company database. The asserts check both sides after each step.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Checking a supplier order as it arrives, picking and checking a customer
 *  order, checking a transfer between warehouses. Scans arrive as DataWedge broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class ConferenciaTest {

    @Before
    public void setUp() {
        // Runs before each test; each test then imports the company with "001;" and signs in as
        // ADMIN with seller V01.
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    // ---------------------------------------------------------------- a supplier order as it arrives

    @Test
    public void supplierOrderIsCheckedAndSent() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        ActivityController<frmConferenciaEncFor_1_SelDoc> list = open(frmConferenciaEncFor_1_SelDoc.class,
                Fixture.pressMenu(menu, "Conferência Encomendas a Fornecedores"));
        ListView orders = list.get().findViewById(R.id.lvwTransfPendentes);
        // Two open orders are listed; row 0 is the oldest.
        assertEquals(2, orders.getAdapter().getCount());

        orders.performItemClick(null, 0, 0); // ENC-2024-001, the oldest
        Intent order = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        frmConferenciaEncFor_2_Ins ins = child(list, frmConferenciaEncFor_2_Ins.class, order);
        ListView toCheck = ins.findViewById(R.id.lvwProdutosConferir);
        // One row for each product still to check; a row goes once its full quantity has been
        // entered.
        assertEquals(2, toCheck.getAdapter().getCount());

        launch(ins, "A01", "5601234000011", null, 20); // 20 hammers
        assertEquals(1, toCheck.getAdapter().getCount());
        launch(ins, "A02", "5601234000042", null, 50); // 50 screwdrivers: nothing left, Terminar asks
        // The prompt appears by itself after the last product; answer() confirms it, and that
        // sends the check.
        assertEquals("Confirma o envio da conferência?", answer());

        assertTrue(ins.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ins).getResultCode());
        assertEquals("F", Fixture.backOffice("Select Situacao From ForMovEnc Where NumEnc='ENC-2024-001'"));
        // 70 is the sum of the 20 hammers and the 50 screwdrivers entered above.
        assertEquals(70, num("Select Sum(Quantidade) From DocFor Where NumEnc='ENC-2024-001' and Fornecedor='F001'"), 0);
        // Once sent, the local DocFor rows are gone from the device.
        assertEquals(0, local(ins, "Select count(*) From DocFor"), 0);
        back(list, order, ins);
        assertEquals(1, orders.getAdapter().getCount());
        // The order that was sent leaves the list, so the only row left is the second order.
        assertEquals("ENC-2024-002", ((frmConferenciaEncFor_1_SelDoc.EncFor) orders.getAdapter().getItem(0)).NumEnc);
    }

    @Test
    public void supplierOrderCheckKeepsToTheOrder() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        ActivityController<frmConferenciaEncFor_1_SelDoc> list = open(frmConferenciaEncFor_1_SelDoc.class,
                frmConferenciaEncFor_1_SelDoc.GetBaseIntent(menu));
        ListView orders = list.get().findViewById(R.id.lvwTransfPendentes);
        // Typing "002" and pressing Pesquisar filters the list down to the one order that matches.
        Fixture.type(list.get(), R.id.txtNumEnc, "002");
        list.get().findViewById(R.id.butPesquisar).performClick();
        Fixture.idle();
        assertEquals(1, orders.getAdapter().getCount());
        orders.performItemClick(null, 0, 0); // ENC-2024-002: 24 cans of paint ordered, 4 received
        Intent order = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        frmConferenciaEncFor_2_Ins ins = child(list, frmConferenciaEncFor_2_Ins.class, order);

        Fixture.scan("5601234000011"); // hammer: not on this order
        assertEquals("O produto indicado não consta da encomenda original!", answer());
        launch(ins, "B01", "5601234000035", null, 1);
        assertEquals("Não indicou o lote!", answer());
        launch(ins, "B01", "5601234000035", "T245", 21);
        // 24 ordered and 4 already received leave 20, so 21 cannot fit the order and is refused.
        assertEquals("Não foi possível enquadrar o produto na encomenda original!", answer());
        launch(ins, "B01", "5601234000035", "T245", 1);
        launch(ins, "B01", "5601234000035", "T245", 1); // the same line again adds to it
        // Because of Having count(*)=1, a repeated lancamento stored as a second row would make
        // the query return no row, and local() would then give -1 instead of 2.
        assertEquals(2, local(ins, "Select Sum(Quantidade) From DocFor Where NumEnc='ENC-2024-002' and LoteC='T245'"
                + " and LoteDataValidade='2026-03-01' Group By NumEnc Having count(*)=1"), 0);
        ListView toCheck = ins.findViewById(R.id.lvwProdutosConferir);
        // The remaining quantity is 20 less the 2 just entered.
        assertEquals(18, ((frmConferenciaEncFor_2_Ins.CEncomendaConferencia) toCheck.getAdapter().getItem(0)).Quantidade, 0);

        ins.onBackPressed(); // left unsent: the list marks the order as holding local checks
        back(list, order, ins);
        assertTrue(((frmConferenciaEncFor_1_SelDoc.EncFor) orders.getAdapter().getItem(0)).RecsLocais);
        // Nothing reaches the back office while the check is only on the device.
        assertEquals("", Fixture.backOffice("Select NumEnc From DocFor"));
    }

    // ---------------------------------------------------------------- picking and checking a customer order

    @Test
    public void customerOrderIsPickedCheckedAndClosed() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        // pressMenu returns null because no screen was started, so the list is opened directly
        // with its base intent.
        assertNull(Fixture.pressMenu(menu, "Conferência e Separação de Mercadoria")); // the registration check refuses
        // from behind the check: the screen WMenu opens once it passes
        ActivityController<frmConferenciaSepCli_1_SelDoc> list = open(frmConferenciaSepCli_1_SelDoc.class,
                frmConferenciaSepCli_1_SelDoc.GetBaseIntent(menu));
        ListViewManager docs = list.get().findViewById(R.id.lvwDocsPendentes);
        assertEquals(2, docs._getRecordCount());
        // Records are read through ListViewManager, and the priority pre-invoice 101 comes before
        // 102.
        assertEquals("101", docs._getStringColumnValue(0, "PreFac_Numero")); // the priority one first

        Intent doc = tap(list.get(), 1);
        frmConferenciaSepCli_2_Ins ins = child(list, frmConferenciaSepCli_2_Ins.class, doc);
        // When a document has no picking zone, the first dialog on its screen asks for one.
        Dialog zone = ShadowDialog.getLatestDialog(); // no zone yet: it is asked for
        ((EditText) zone.findViewById(R.id.txtZonaSepNew)).setText("z1");
        zone.findViewById(R.id.butOk).performClick();
        Fixture.idle();
        // The zone is typed as "z1" and stored in upper case.
        assertEquals("Z1", Fixture.backOffice("Select ZonaSeparacao From MovConferencia Where PreFac_Numero='102'"));

        Fixture.scan("5601234000035"); // paint, lot T245
        ((Esel) ins.findViewById(R.id.eselLote)).SetChave("T245");
        ins.findViewById(R.id.butLancar).performClick();
        Fixture.idle();
        // No quantity was set, so a single unit is entered, at location B01.
        assertEquals(1, num("Select Sum(Quantidade) From Srv_ConfLinhas Where PreFac_Numero='102' and Produto='P003' and Lote='T245' and Localizacao='B01'"), 0);
        // The check is complete, so the close prompt comes up and is accepted here; the next alert
        // reports the result.
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // all checked: close the document ("Z")
        assertTrue(answer().startsWith("Conferência do documento terminada"));

        assertTrue(ins.isFinishing());
        assertEquals("Z", Fixture.backOffice("Select Estado From MovConferencia Where PreFac_Numero='102'"));
        back(list, doc, ins);
        // After the result the list reloads, and row 1, document 102, shows the new state and
        // zone.
        assertEquals("Z", docs._getStringColumnValue(1, "Estado"));
        assertEquals("Z1", docs._getStringColumnValue(1, "ZonaSeparacao"));
    }

    @Test
    public void customerOrderCheckIsLockedZonedAndClosedByZone() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        ActivityController<frmConferenciaSepCli_1_SelDoc> list = open(frmConferenciaSepCli_1_SelDoc.class,
                frmConferenciaSepCli_1_SelDoc.GetBaseIntent(menu));
        // The lock key is "PF" followed by the number and the year read from the back office, so
        // it matches the key the screen uses for document 102.
        lockElsewhere("ConfSepCli", "PF102" + Fixture.backOffice("Select PreFac_Ano From MovConferencia Where PreFac_Numero='102'"));
        // tap returns null when the locked document opens no screen.
        assertNull(tap(list.get(), 1));
        assertEquals("O documento selecionado encontra-se em conferência por outro utilizador!", answer());

        Intent doc = tap(list.get(), 0);
        frmConferenciaSepCli_2_Ins ins = child(list, frmConferenciaSepCli_2_Ins.class, doc);
        Dialog zone = ShadowDialog.getLatestDialog();
        // An empty zone is refused, and the dialog stays open for the second try below.
        zone.findViewById(R.id.butOk).performClick(); // no zone typed
        Fixture.idle();
        assertEquals("Não pode continuar sem indicar a Zona de separação!", answer());
        ((EditText) zone.findViewById(R.id.txtZonaSepNew)).setText("z2");
        zone.findViewById(R.id.butOk).performClick();
        Fixture.idle();

        Fixture.scan("5601234000042"); // screwdriver: not on this pre-invoice
        assertEquals("O produto indicado não existe ou não consta da pré-fatura!", answer());
        Fixture.scan("5601234000011");
        ((Valor) ins.findViewById(R.id.evalQuant)).setValor(4.0);
        ins.findViewById(R.id.butLancar).performClick();
        Fixture.idle();
        // A quantity of 4 gives four rows, one per unit.
        assertEquals(4, num("Select count(*) From Srv_ConfLinhas Where PreFac_Numero='101' and Produto='P001'"), 0); // one per unit

        ins.findViewById(R.id.butTerminar).performClick();
        Fixture.idle();
        // The Terminar choice list is answered with item 1 and then confirmed.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // "Encerrar conferência da zona"
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(answer().startsWith("Conferência da zona terminada"));
        assertEquals("F", Fixture.backOffice("Select Estado From MovConferencia Where PreFac_Numero='101'"));
        assertTrue(ins.isFinishing());
        back(list, doc, ins);
        EditText zoneFilter = list.get().findViewById(R.id.txtSelZonaSep);
        // The list paused under the insert screen and resumed afterwards, and it still receives
        // scans: they fill the zone filter.
        Fixture.scan("Z3"); // paused under the check and resumed: the list still reads
        assertEquals("Z3", zoneFilter.getText().toString());
        // A label without the document key leaves the filter at "Z3", and the "Z4" that follows
        // shows that the scanner is still active.
        Fixture.scan("PF*101"); // a label without the document key: ignored, the scanner stays on
        Fixture.scan("Z4");
        assertEquals("Z4", zoneFilter.getText().toString());
    }

    // ---------------------------------------------------------------- a transfer between warehouses

    @Test
    public void warehouseTransferIsCheckedAndClosed() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        // The transfer menu entry is refused in the same way, so this list is also opened
        // directly.
        assertNull(Fixture.pressMenu(menu, "Conferência de Transf. entre Armazéns")); // the registration check refuses
        ActivityController<frmConferenciaTransfArm_1_SelDoc> list = open(frmConferenciaTransfArm_1_SelDoc.class,
                frmConferenciaTransfArm_1_SelDoc.GetBaseIntent(menu));
        ListView groups = list.get().findViewById(R.id.lvwTransfPendentes);
        assertEquals(2, groups.getAdapter().getCount());
        // A scanned "TRA" label followed by the grouping opens that grouping's screen.
        Fixture.scan("TRATRF-0002");
        Intent other = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        frmConferenciaTransfArm_2_Ins ins2 = child(list, frmConferenciaTransfArm_2_Ins.class, other);
        launch(ins2, "A01", "5601234000028", "L2402", 100); // 100 screws of 300, at another location: a memo
        // A location that does not match the transfer is accepted with a memo; this alert explains
        // it.
        assertEquals("O Armazém / Localização indicados não constam da transferência original para o produto indicado!", answer());
        ins2.onBackPressed(); // left open, the checked line stays on the device
        back(list, other, ins2);

        Fixture.scan("TRATRF-0001"); // the grouping's label
        Intent transf = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        frmConferenciaTransfArm_2_Ins ins = child(list, frmConferenciaTransfArm_2_Ins.class, transf);
        // The destination warehouse is taken from the grouping.
        assertEquals("002", ((Esel) ins.findViewById(R.id.eselArmazemDestino)).GetChave());
        launch(ins, "A01", "5601234000011", null, 5);
        launch(ins, "A02", "5601234000042", null, 10); // all checked: closing asks
        assertEquals("Confirma o encerramento da conferência?", answer());

        assertTrue(ins.isFinishing());
        // When closed, the grouping's rows leave TransferenciasAbertas, so the query returns "".
        assertEquals("", Fixture.backOffice("Select Agrupamento From TransferenciasAbertas Where Agrupamento='TRF-0001'"));
        // Stock is moved: warehouse 002 holds 11 units of P001 and 001 holds 35.
        assertEquals(11, num("Select Existencia From ProdutosInventario Where Armazem='002' and Codigo='P001'"), 0);
        assertEquals(35, num("Select Existencia From ProdutosInventario Where Armazem='001' and Codigo='P001'"), 0);
        back(list, transf, ins);
        // Only TRF-0002 is left in the list.
        assertEquals(1, groups.getAdapter().getCount());
        Fixture.scan("TRATRF-0002"); // closing TRF-0001 kept the memo of TRF-0002's checked line
        ins2 = child(list, frmConferenciaTransfArm_2_Ins.class, shadowOf(list.get()).getNextStartedActivityForResult().intent);
        ins2.findViewById(R.id.butTerminar).performClick();
        Fixture.idle();
        assertEquals("Não conferiu todos os produtos!", answer());
        // The memo keeps the original quantity and the substituted location, separated by a CRLF.
        assertEquals("Quantidade original: 300.00\r\nLocalização não encontrada, substituída pela localização A01",
                Fixture.backOffice("Select AUtil_Memo From TransferenciasAbertas Where Identifica='TRF0002-1'"));
    }

    @Test
    public void warehouseTransferCheckIsLockedAndKeepsWhatRemains() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        ActivityController<frmConferenciaTransfArm_1_SelDoc> list = open(frmConferenciaTransfArm_1_SelDoc.class,
                frmConferenciaTransfArm_1_SelDoc.GetBaseIntent(menu));
        Fixture.scan("TRATRF-0009");
        // A grouping that does not exist only gives a toast; no screen is started.
        assertEquals("Documento não encontrado", ShadowToast.getTextOfLatestToast());
        // The option "TRA" and the grouping key lock TRF-0002, so scanning it is refused.
        lockElsewhere("TRA", "TRF-0002");
        Fixture.scan("TRATRF-0002");
        assertEquals("A transferência indicada encontra-se em conferência por outro utilizador!", answer());

        Fixture.scan("TRATRF-0001");
        Intent transf = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        frmConferenciaTransfArm_2_Ins ins = child(list, frmConferenciaTransfArm_2_Ins.class, transf);
        Fixture.scan("5601234000028"); // screws: not in this grouping
        assertEquals("O produto indicado não consta da transferência original!", answer());
        launch(ins, "A01", "5601234000011", null, 6); // 5 to move
        // Only 5 are to be moved, so 6 is refused and the line keeps 5.
        assertEquals("Não foi possível enquadrar o produto na transferência original!", answer());
        launch(ins, "A02", "5601234000042", null, 8); // of 10
        ins.findViewById(R.id.butTerminar).performClick();
        Fixture.idle();
        // One line is short, so Terminar refuses to close. The remainders checked below are still
        // in the back office.
        assertEquals("Não conferiu todos os produtos!", answer());

        // The line keeps 10 less the 8 checked, that is 2, and its memo records the original 10.
        assertEquals(2, num("Select Quantidade From TransferenciasAbertas Where Identifica='TRF0001-2'"), 0);
        assertEquals("Quantidade original: 10.00", Fixture.backOffice("Select AUtil_Memo From TransferenciasAbertas Where Identifica='TRF0001-2'"));
        assertEquals(5, num("Select Quantidade From TransferenciasAbertas Where Identifica='TRF0001-1'"), 0);
        assertEquals(33, num("Select Existencia From ProdutosInventario Where Armazem='002' and Codigo='P004'"), 0);
        back(list, transf, ins);
    }

    // ---------------------------------------------------------------- steps

    /** A list screen, kept by its controller so it can pause while the screen it opens is on top. */
    static <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
        // setup() creates, starts and resumes the activity, and the controller stays available so
        // pause and resume can be driven later.
        ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
        Fixture.idle();
        return a;
    }

    /** The screen the list started; the list pauses under it, as Android pauses it. */
    static <T extends Activity> T child(ActivityController<?> list, Class<T> c, Intent intent) {
        // Pausing first keeps the list's pause-time behaviour, for example its scanner state, in
        // the same order as on a device.
        list.pause();
        return Fixture.start(c, intent);
    }

    /** Back on the list with the result the screen set. */
    static void back(ActivityController<?> list, Intent intent, Activity child) {
        // The child's own result code is passed on with null data, then the list resumes and the
        // looper runs.
        shadowOf(list.get()).receiveResult(intent, shadowOf(child).getResultCode(), null);
        list.resume();
        Fixture.idle();
    }


    /** Picks the location, scans the product, picks the lot, types the quantity, presses Lançar. */
    static void launch(Activity screen, String location, String barcode, String lot, double quantity) {
        ((Esel) screen.findViewById(R.id.eselLocalizacao)).SetChave(location);
        Fixture.scan(barcode);
        // A null lot leaves the lot selector untouched.
        if (lot != null) ((Esel) screen.findViewById(R.id.eselLote)).SetChave(lot);
        ((Valor) screen.findViewById(R.id.evalQuant)).setValor(quantity);
        // Lançar reads whichever location, product, lot and quantity are on the screen at the
        // moment it is pressed.
        screen.findViewById(R.id.butLancar).performClick();
        Fixture.idle();
    }

    /** Taps a row of the pre-invoice list; returns the screen it opened, if any. */
    static Intent tap(frmConferenciaSepCli_1_SelDoc sel, int row) {
        // The row is clicked on the ListView found inside the ListViewManager; the row index is
        // used as both position and id.
        listIn(sel.findViewById(R.id.lvwDocsPendentes)).performItemClick(null, row, row);
        Fixture.idle();
        // peek comes first so that the started intent is only taken when one exists, and null
        // means the tap opened nothing.
        return shadowOf(sel).peekNextStartedActivityForResult() == null ? null : shadowOf(sel).getNextStartedActivityForResult().intent;
    }

    /** Another terminal takes the process lock. */
    static void lockElsewhere(String opcao, String chave) {
        // The last argument is passed as false; idle() runs the task to completion before the test
        // goes on.
        new OL_LockUnlockProcesso(RuntimeEnvironment.getApplication(), opcao, chave, false).execute();
        Fixture.idle();
    }

    static ListView listIn(View v) {
        // A depth-first search of the view tree returns the first ListView it finds, or null when
        // there is none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Answers the alert on top with its first button, as a user does; returns its message. */
    static String answer() {
        // String.valueOf makes a null message the text "null" rather than throwing; the message is
        // read before the button closes the dialog.
        String m = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        return m;
    }

    static double num(String sql) throws Exception {
        // Fixture.backOffice returns text; a result that is empty or not numeric makes parseDouble
        // throw.
        return Double.parseDouble(Fixture.backOffice(sql));
    }

    /** The first column of the first row of a query on the device's company database. */
    static double local(Activity a, String sql) {
        // Opens the company database named by MainMod.DB_EmpresaName, the database the screen
        // under test works on.
        DB_Empresa db = new DB_Empresa(a, MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery(sql, null);
        // Gives -1 when the query returns no row, so a count or sum can be told apart from "no
        // row".
        double n = c.moveToFirst() ? c.getDouble(0) : -1;
        c.close();
        return n;
    }
}
