/*
 * Drives the offline works screens through Robolectric as a user would. A button is clicked, the
 * intent each screen starts for a result is taken from its shadow, the next screen is built from
 * that intent, and the outcome is handed back with receiveResult so the calling screen reloads.
 * Assertions read the local company database through local and the back office through
 * Fixture.backOffice, so each test checks both what the screens show and what was written. The
 * helpers are static and keep no fields, and they call Fixture.idle after each action before
 * anything is read.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Works offline, their material movements and their synchronisation. */
@RunWith(RobolectricTestRunner.class)
public class ObrasOfflineTest {

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void newWorkIsWrittenWithEmptyCodeAndCanBeEdited() throws Exception {
        // The data in place before anything is added gives three works in the list.
        frmRecolhaObras list = openWorks(Fixture.importedMenu("001;002;"));
        assertEquals(3, list.m_tabela.size());

        // Adicionar starts the add form for a result. Its intent is used both to build the form
        // and later to return the result to the list.
        list.findViewById(R.id.frmrecolha_obras_butAdicionar).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<frmRecolhaObras_Adicionar> c = open(frmRecolhaObras_Adicionar.class, add);
        // Saving before a client is chosen must stop at an alert and leave the form open. The
        // alert is dismissed before the real fill.
        c.get().findViewById(R.id.frmrecolha_obras_adicionar_butGravar).performClick();
        assertEquals("Tem que selecionar o Cliente !", alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        fillAndSave(c, "C002", "Pintura armazém");
        // One concatenated string checks every picked field at once. The first row of type,
        // machine and responsible gives MAN, M01 and R1, the vendor is the signed-in V01, and the
        // trailing empty field shows Codigo stays blank until a sync gives one.
        assertEquals("C002|MAN|M01|R1|V01|", local("Select Cliente||'|'||TipoObra||'|'||Maquina||'|'||Responsavel||'|'||Vendedor||'|'||Codigo from Obras Where Descricao='Pintura armazém'"));

        // the list shows it first; its context menu edits it
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        // After the result comes back the list reloads, and the new work sits at index 0.
        Fixture.idle();
        assertEquals("Pintura armazém", list.m_tabela.get(0).Descricao);
        contextMenu(list, R.id.frmrecolha_obras_lvwObras, 0, "Editar Obra");
        c = open(frmRecolhaObras_Adicionar.class, shadowOf(list).getNextStartedActivityForResult().intent);
        // The edit form reloads the saved client into its button as code and name.
        assertEquals("C002 - Maria Fernandes", ((Button) c.get().findViewById(R.id.frmrecolha_obras_adicionar_butCliente)).getText().toString());
        Fixture.type(c.get(), R.id.frmrecolha_obras_adicionar_txtDescricao, "Pintura armazém sul");
        c.get().findViewById(R.id.frmrecolha_obras_adicionar_butVendedor).performClick();
        // pick(1) takes the second vendor, so the saved vendor changes from V01 to V02 while
        // TipoObra stays MAN.
        pick(1);
        c.get().findViewById(R.id.frmrecolha_obras_adicionar_butGravar).performClick();
        Fixture.idle();
        // A count of 1 shows the edit updated the same row rather than adding one, and Codigo is
        // still empty.
        assertEquals("1|MAN|V02", local("Select count(*)||'|'||TipoObra||'|'||Vendedor from Obras Where Descricao='Pintura armazém sul' and Codigo=''"));
    }

    @Test
    public void materialMovementIsWrittenUnsentAfterTheClientNote() throws Exception {
        frmRecolhaObras list = openWorks(Fixture.importedMenu("001;002;"));
        // Clearing Movimenta for C002 blocks that client, so tapping work 2 must raise an alert
        // instead of opening its movements.
        new DB_Empresa(list, MainMod.DB_EmpresaName).Database().execSQL("Update Clientes set Movimenta=0 Where Codigo='C002'"); // blocked since
        tapWork(list, "2");
        assertEquals("Cliente bloqueado !", alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // peek, not get, inspects what is queued next without consuming it, and that must not be
        // the movements screen.
        assertFalse(shadowOf(list).peekNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("_Mov"));

        tapWork(list, "1");
        assertTrue(alertMessage().contains("Pagamento a 30 dias")); // C001's note comes first
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        Intent mi = shadowOf(list).getNextStartedActivityForResult().intent;
        frmRecolhaObras_Mov mov = Fixture.start(frmRecolhaObras_Mov.class, mi);
        // The list starts with the single imported movement.
        assertEquals(1, mov.m_tabela.size()); // the movement the import brought

        mov.findViewById(R.id.frmrecolha_obras_mov_butAdicionar).performClick();
        Intent ii = shadowOf(mov).getNextStartedActivityForResult().intent;
        ActivityController<frmRecolhaObras_Mov_Ins> c = open(frmRecolhaObras_Mov_Ins.class, ii);
        c.get().findViewById(R.id.frmRecolha_obras_mov_ins_butGravar).performClick();
        assertEquals("Tem que preencher o produto !", alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        c.get().findViewById(R.id.frmRecolha_obras_mov_ins_butPesqProd).performClick();
        pickProduct(c.get(), "C", "Chave de fendas 6mm"); // P004, found by the initial of its description
        // A null product keeps the one already picked. One Mais raises the quantity from 1 to 2,
        // and the expected row is work 1, warehouse 002, location A01, type S, quantity 2, section
        // S1, Enviado 0.
        launch(c, null, 1);
        assertEquals("1|002|A01|S|2|S1|0", local("Select Obra||'|'||Armazem||'|'||Localizacao||'|'||TipoLancamento||'|'||Quantidade||'|'||Seccao||'|'||Enviado from MovObras Where id='1' and Produto='P004'"));

        // from 4 on, P004 brings 10 of its component P002 (lot L2401 of warehouse 001) once confirmed
        c.get().findViewById(R.id.frmrecolha_obras_mov_ins_butArmazem).performClick();
        // pick(0) switches the warehouse to 001 for the second line.
        pick(0);
        // Three Mais presses take the quantity from 1 to 4, the amount from which the inline note
        // says the component is brought.
        launch(c, "P004", 3);
        // Continuing in the composition dialog writes the component lines.
        ShadowDialog.getLatestDialog().findViewById(R.id.frmrecolha_ol_adicionar_composicao_butContinuar).performClick();
        Fixture.idle();
        String recid = local("Select recid from MovObras Where Produto='P004' and Armazem='001'");
        assertEquals("4", local("Select Quantidade from MovObras Where recid=?", recid));
        // The component row is tied to its parent by pbase_recid, with quantity 10, RComposicao 1
        // and still unsent.
        assertEquals("001|L2401|10|1|0", local("Select Armazem||'|'||Lote||'|'||Quantidade||'|'||RComposicao||'|'||Enviado from MovObras Where pbase_recid=? and Produto='P002'", recid));

        shadowOf(mov).receiveResult(ii, Activity.RESULT_OK, null);
        Fixture.idle();
        // Four rows: the imported one, the first P004 of 2, the P004 of 4 and its P002 component.
        assertEquals(4, mov.m_tabela.size());
    }

    @Test
    public void timerSendsNewWorksAndMovementsAndTakesBackTheirCodes() throws Exception {
        frmRecolhaObras list = openWorks(Fixture.companyMenu("001;002;", f -> Fixture.schedule(f, R.id.butAgenda_sync_obras)));
        newWork(list, "C002", "Pintura armazém");
        newMovement(list, "1", "P004");
        String id = local("Select id from Obras Where Descricao='Pintura armazém'");

        // while a work is being written the timer leaves everything where it is
        list.findViewById(R.id.frmrecolha_obras_butAdicionar).performClick();
        ActivityController<frmRecolhaObras_Adicionar> form = open(frmRecolhaObras_Adicionar.class, shadowOf(list).getNextStartedActivityForResult().intent);
        // sincronizacao is an inner class, so it is built on the list instance and run on the test
        // thread. With the add form still open, the count of 0 shows nothing was sent.
        list.new sincronizacao().run(); // what the timer runs every TempoSyncObrasMin minutes
        Fixture.idle();
        assertEquals("0", Fixture.backOffice("Select count(*) from Obras Where id=?", id));
        close(form);
        // The registration check refuses here too, so after the alert the back office still has no
        // such work.
        list.findViewById(R.id.frmrecolha_obras_butSync).performClick(); // the button asks the registration check first
        Fixture.idle();
        assertFalse(alertMessage().isEmpty());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", Fixture.backOffice("Select count(*) from Obras Where id=?", id));

        // With no form open, the same run sends the new work and the movement.
        list.new sincronizacao().run();
        Fixture.idle();
        // The back office assigns the Codigo, and the next lines check it was copied into the
        // local row and into the list's first entry.
        String codigo = Fixture.backOffice("Select Codigo from Obras Where id=?", id);
        assertFalse(codigo.isEmpty());
        assertEquals(codigo, local("Select Codigo from Obras Where id=?", id));
        assertEquals("2", Fixture.backOffice("Select Quantidade from MovObras Where Obra='1' and Produto='P004'"));
        // Enviado goes from 0 to 1 once the movement is in the back office.
        assertEquals("1", local("Select Enviado from MovObras Where Produto='P004'"));
        assertEquals(codigo, list.m_tabela.get(0).Codigo);
        // The run must clear the shared running flag, or later syncs would see one still in
        // progress.
        assertFalse(MainMod.m_sync_running);
    }

    @Test
    public void worksScheduleAllowsTheDaysItsDialogSwitchesOn() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] box = { R.id.chk_dom, R.id.chk_seg, R.id.chk_ter, R.id.chk_qua, R.id.chk_qui, R.id.chk_sex, R.id.chk_sab };
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so minus one indexes box, which starts
        // at chk_dom. On a Monday, 2 becomes index 1, which is chk_seg.
        int today = box[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        assertTrue(schedule(a, box, today, true)); // only today on
        assertFalse(schedule(a, box, today, false)); // every day but today
    }

    /** The works schedule as dlgConfigAgendaSync saves it, with today's box as given and the
     *  other days the other way; then whether the timer may synchronise now. */
    static boolean schedule(Activity a, int[] boxes, int today, boolean todayOn) {
        // The third argument is passed as null.
        dlgConfigAgendaSync d = new dlgConfigAgendaSync(a, "Horário sincr. de obras", null);
        // Gravar hands the chosen agenda to this listener, which stores it in
        // MainMod.lista_agenda_obras.
        d.setOnSelecionouListener((ok, agenda) -> MainMod.lista_agenda_obras = agenda);
        // Today's box takes todayOn and every other box the opposite, so the result depends on
        // today alone.
        for (int id : boxes) ((CheckBox) d.findViewById(id)).setChecked(id == today ? todayOn : !todayOn);
        d.findViewById(R.id.btGravar).performClick();
        return MainMod.PodeSincronizar("O");
    }

    @Test
    public void oneWorkIsSynchronisedFromItsMenu() throws Exception {
        frmRecolhaObras list = openWorks(Fixture.importedMenu("001;002;"));
        newWork(list, "C002", "Pintura armazém");
        newWork(list, "C001", "Muro do logradouro");
        String id = local("Select id from Obras Where Descricao='Muro do logradouro'");
        // Row 0 is the newest work, "Muro do logradouro", because new works list first.
        contextMenu(list, R.id.frmrecolha_obras_lvwObras, 0, "Sincronizar Obra");
        assertFalse(alertMessage().isEmpty()); // the registration check refuses
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(MainMod.m_sync_running); // the screen is not left waiting for a sync
        // what "Sincronizar Obra" runs once the service and registration checks pass
        final boolean[] ok = { false };
        // This is built straight from the work id and the list's user, so the checks that refused
        // the menu option are not run.
        ObrasSyncUma sync = new ObrasSyncUma(list, id, list.m_utilizador);
        // The sync counts as good only when it reports done with an empty error.
        sync.setOnFinishedListener((done, erro) -> ok[0] = done && erro.isEmpty());
        sync.Sincroniza();
        Fixture.idle();
        assertTrue(ok[0]);
        assertFalse(local("Select Codigo from Obras Where id=?", id).isEmpty());
        // The other new work keeps its empty code and never reaches the back office, so only the
        // chosen work was sent.
        assertEquals("", local("Select Codigo from Obras Where Descricao='Pintura armazém'"));
        assertEquals("0", Fixture.backOffice("Select count(*) from Obras Where Descricao='Pintura armazém'"));
    }

    // ---- helpers ----

    /** The works screen as WMenu's button opens it, for ADMIN and vendor V01. */
    static frmRecolhaObras openWorks(WMenu menu) throws Exception {
        Fixture.signIn(menu, "ADMIN", "V01");
        // pressMenu gives the intent the menu button started, and the list is built from it.
        Intent i = Fixture.pressMenu(menu, "Recolha de Obras (Offline)");
        return Fixture.start(frmRecolhaObras.class, i);
    }

    /** "Adicionar": a new work for this client and description, then back to the list. */
    static void newWork(frmRecolhaObras list, String client, String descricao) {
        list.findViewById(R.id.frmrecolha_obras_butAdicionar).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        fillAndSave(open(frmRecolhaObras_Adicionar.class, add), client, descricao);
        // Handing the result back makes the list reload, so the new work is at index 0 for the
        // caller.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        Fixture.idle();
    }

    /** Client, type, machine and responsible picked, description typed, saved; the screen closes. */
    static void fillAndSave(ActivityController<frmRecolhaObras_Adicionar> c, String client, String descricao) {
        frmRecolhaObras_Adicionar form = c.get();
        pickClient(form, client);
        form.findViewById(R.id.frmrecolha_obras_adicionar_butTipoObra).performClick();
        // Each pick(0) takes the first row of the dialog that the preceding button opened.
        pick(0);
        form.findViewById(R.id.frmrecolha_obras_adicionar_butMaquina).performClick();
        pick(0);
        form.findViewById(R.id.frmrecolha_obras_adicionar_butResponsavel).performClick();
        pick(0);
        Fixture.type(form, R.id.frmrecolha_obras_adicionar_txtDescricao, descricao);
        form.findViewById(R.id.frmrecolha_obras_adicionar_butGravar).performClick();
        Fixture.idle();
        // The form finishes only when the save went through. close then takes it through the rest
        // of its lifecycle.
        assertTrue(form.isFinishing());
        close(c);
    }

    /** A movement of 2 of this product on the work, through its movements screen. */
    static void newMovement(frmRecolhaObras list, String work, String product) {
        tapWork(list, work);
        // This dismisses the alert that tapping the work raises (for work 1, the client's note)
        // before the movements screen is started.
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        Intent mi = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<frmRecolhaObras_Mov> mov = open(frmRecolhaObras_Mov.class, mi);
        mov.get().findViewById(R.id.frmrecolha_obras_mov_butAdicionar).performClick();
        ActivityController<frmRecolhaObras_Mov_Ins> c = open(frmRecolhaObras_Mov_Ins.class, shadowOf(mov.get()).getNextStartedActivityForResult().intent);
        // One Mais makes the quantity 2.
        launch(c, product, 1);
        close(c);
        close(mov);
        // Returning RESULT_OK lets the list reload once both screens are gone.
        shadowOf(list).receiveResult(mi, Activity.RESULT_OK, null);
        Fixture.idle();
    }

    /** Product typed and checked (unless already picked), quantity raised from 1 by `more`,
     *  section picked, saved. */
    static void launch(ActivityController<frmRecolhaObras_Mov_Ins> c, String product, int more) {
        frmRecolhaObras_Mov_Ins ins = c.get();
        if (product != null) {
            Fixture.type(ins, R.id.frmRecolha_obras_mov_ins_txtProduto, product);
            ins.findViewById(R.id.frmRecolha_obras_mov_ins_butVerProduto).performClick();
            Fixture.idle();
        }
        // Each press adds one, so more = 3 turns the starting 1 into 4.
        for (int i = 0; i < more; i++) ins.findViewById(R.id.frmRecolha_obras_mov_ins_butMais).performClick();
        ins.findViewById(R.id.frmrecolha_obras_mov_ins_butSeccao).performClick();
        // pick(1) takes the second section, which in these tests is S1.
        pick(1);
        ins.findViewById(R.id.frmRecolha_obras_mov_ins_butGravar).performClick();
        Fixture.idle();
    }

    /** frmProdBasePesquisa, which screen `from` has just started: its letter screens narrow the
     *  products to those whose description starts with `letter`, then the product is tapped. */
    static void pickProduct(Activity from, String letter, String descricao) {
        Intent pi = shadowOf(from).getNextStartedActivityForResult().intent;
        frmProdBasePesquisa pesq = Fixture.start(frmProdBasePesquisa.class, pi);
        // The search screen starts the letter screen as soon as it opens, so the intent is already
        // queued.
        Intent azi = shadowOf(pesq).getNextStartedActivityForResult().intent; // it opens the letters at once
        frmProdBaseAZ az = Fixture.start(frmProdBaseAZ.class, azi);
        Fixture.find(az.getWindow().getDecorView(), letter).performClick();
        Intent aazzi = shadowOf(az).getNextStartedActivityForResult().intent;
        frmProdBaseAAZZ aazz = Fixture.start(frmProdBaseAAZZ.class, aazzi);
        Fixture.find(aazz.getWindow().getDecorView(), letter).performClick(); // every product of that letter
        // Results are handed back by hand, innermost screen first, so each screen receives the
        // choice of the screen it started.
        shadowOf(az).receiveResult(aazzi, shadowOf(aazz).getResultCode(), shadowOf(aazz).getResultIntent());
        shadowOf(pesq).receiveResult(azi, shadowOf(az).getResultCode(), shadowOf(az).getResultIntent());
        Fixture.idle();
        ListView lv = pesq.findViewById(R.id.frmpesquisaprodutosbase_lvwProdutos);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Produto) lv.getAdapter().getItem(i)).Descricao.equals(descricao)) lv.performItemClick(null, i, i);
        shadowOf(from).receiveResult(pi, shadowOf(pesq).getResultCode(), shadowOf(pesq).getResultIntent());
        Fixture.idle();
    }

    static void tapWork(frmRecolhaObras list, String codigo) {
        // pos ends at the last row whose Codigo matches, so the tap needs such a row to exist.
        int pos = -1;
        for (int i = 0; i < list.m_tabela.size(); i++)
            if (list.m_tabela.get(i).Codigo.equals(codigo)) pos = i;
        ListView lv = list.findViewById(R.id.frmrecolha_obras_lvwObras);
        // A real row view is passed so the click listener gets the same arguments as a user's tap.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        Fixture.idle();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
        Fixture.idle();
        return a;
    }

    /** The screen goes away as Android ends a finished one. */
    static void close(ActivityController<?> c) {
        // Pause, stop and destroy, in lifecycle order, so the finished screen's teardown code
        // runs.
        c.pause().stop().destroy();
        Fixture.idle();
    }

    /** Picks a client in frmClientesPesquisa by its code, as a user types it. */
    static void pickClient(Activity form, String code) {
        form.findViewById(R.id.frmrecolha_obras_adicionar_butCliente).performClick();
        Intent pi = shadowOf(form).getNextStartedActivityForResult().intent;
        frmClientesPesquisa picker = Fixture.start(frmClientesPesquisa.class, pi);
        Fixture.type(picker, R.id.txtPesqCodigo, code);
        picker.findViewById(R.id.butPesquisaCodDesc).performClick();
        Fixture.idle();
        // RESULT_OK is sent whatever code the picker set, together with the picker's result
        // intent.
        shadowOf(form).receiveResult(pi, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Fixture.idle();
    }

    /** Taps a row of the list in the picker dialog on top. */
    static void pick(int pos) {
        Fixture.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's list is found by searching its views, because its id is not known here.
        ListView lv = listIn(d.getWindow().getDecorView());
        assertNotNull(lv);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        Fixture.idle();
    }

    /**
     * Depth-first search in child order. It returns the first ListView found, or null when the
     * tree has none.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Long-presses a row of a list and picks an option of the menu dialog the screen opens. */
    static void contextMenu(Activity a, int listId, int pos, String option) {
        ListView lv = a.findViewById(listId);
        Fixture.idle();
        // Measuring and laying out at 800 by 2000 makes the rows real children, which
        // showContextMenuForChild needs.
        lv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 800, 2000); // every row on screen
        // Child indexes count from the first visible row, so the position is shifted by it.
        lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
        Fixture.idle();
        Button b = Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
        // On failure the message is the option text that was not found.
        assertNotNull(option, b);
        b.performClick();
        Fixture.idle();
    }

    static String alertMessage() {
        // String.valueOf turns a missing message into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** First column of the first row of a query on the company database. */
    static String local(String sql, String... args) {
        // The args fill the ? placeholders in order. The database is opened with a null context.
        Cursor c = new DB_Empresa(null, MainMod.DB_EmpresaName).Database().rawQuery(sql, args);
        // An empty result set gives "", so callers can compare it with the empty string.
        String r = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return r;
    }
}
