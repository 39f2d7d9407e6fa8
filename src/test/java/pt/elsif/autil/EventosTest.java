/*
 * Walks the online events list and its edit screen through six steps: listing the events not yet
 * done, creating one after a collision warning, marking one done, reopening one whose warned user
 * lacks the trailing separator, deleting one by a long press, and picking a client. It ends by
 * opening the list from the notification intent. The screens run under ActivityController,
 * obtained through ObrasOfflineTest.open, so the list can be paused while an edit screen covers it
 * and resumed afterwards. Each edit returns a cancelled result to the list through its shadow, and
 * the list then shows fresh data. The checks read the back office, the local company copy, and the
 * subjects in the list's adapter.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Events and agenda (frmEventos, frmEventosIns), online, on the stand-in's events. */
@RunWith(RobolectricTestRunner.class)
public class EventosTest {

    /**
     * JUnit runs this before every test and tearDown after it, so each run starts from
     * Fixture.fresh and ends with Fixture.stop.
     */
    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void eventsAreListedCreatedWithCollisionConfirmationEditedAndDeleted() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        Intent i = Fixture.pressMenu(menu, "Eventos (Online)");
        ActivityController<frmEventos> ec = ObrasOfflineTest.open(frmEventos.class, i);
        frmEventos ev = ec.get();
        assertEquals("Entrega tintas|Visita a obra", assuntos(ev)); // not yet done, up to today

        ev.findViewById(R.id.butNovoEvento).performClick();
        // Only the intent is taken from the started-for-result record; the edit screen is then run
        // by its own controller.
        Intent ni = shadowOf(ev).getNextStartedActivityForResult().intent;
        ec.pause(); // the new-event screen covers the list, which stays
        ActivityController<frmEventosIns> c = ObrasOfflineTest.open(frmEventosIns.class, ni);
        frmEventosIns ins = c.get();
        Fixture.type(ins, R.id.txtAssunto, "Medições na obra");
        ins.findViewById(R.id.butGravar).performClick();
        // Saving without a warning date is refused, and the alert is dismissed before the missing
        // fields are filled.
        assertEquals("Não pode gravar sem indicar a data de aviso!", ObrasOfflineTest.alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);

        // Choosing Cliente first makes the entity search a client search, and C001 is picked from
        // it.
        ins.findViewById(R.id.radCli).performClick();
        ins.findViewById(R.id.butEntidade).performClick();
        Fixture.pick(ins, shadowOf(ins).getNextStartedActivityForResult().intent, "C001");
        ((Edata) ins.findViewById(R.id.edatDataEvento)).setDataAMD("2024-06-03");
        ((Edata) ins.findViewById(R.id.edatDataAviso)).setDataAMD("2024-06-03");
        ((Ehora) ins.findViewById(R.id.ehorHoraEvento))._setHoraHH_MM("10:30");
        tickUser(ins, "ADMIN");
        ins.findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        // The alert names the existing event at the same time for ADMIN, and nothing is written
        // until Continuar is pressed.
        assertTrue(ObrasOfflineTest.alertMessage().contains("Visita a obra")); // ADMIN is busy then
        assertEquals("0", Fixture.backOffice("Select count(*) from TabEventos Where Assunto='Medições na obra'"));
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // "Continuar"
        assertTrue(ins.isFinishing());
        ObrasOfflineTest.close(c);
        assertEquals("C|C001|2024-06-03|10:30|ADMIN;|N", Fixture.backOffice("Select CliFor||'|'||Entidade||'|'||DataEvento||'|'||HoraEvento||'|'||UtilizadorAviso||'|'||Executado from TabEventos Where Assunto='Medições na obra'"));

        ec.resume();
        // A cancelled result with no data is enough: the list afterwards includes the new event,
        // so its refresh does not depend on an OK result.
        shadowOf(ev).receiveResult(ni, Activity.RESULT_CANCELED, null);
        Fixture.idle();
        assertEquals("Entrega tintas|Medições na obra|Visita a obra", assuntos(ev));
        // the list's download is also merged into the company's copy
        assertEquals("C001", ObrasOfflineTest.local("Select Entidade from TabEventos Where Assunto='Medições na obra'"));

        // a tap edits an event: marked done, it leaves the list of those not yet done
        ListView lv = ev.findViewById(R.id.lvwEventos);
        // Rows are found by subject because the test does not rely on the list's order.
        int pos = position(ev, "Entrega tintas");
        lv.performItemClick(null, pos, pos);
        Intent ei = shadowOf(ev).getNextStartedActivityForResult().intent;
        ec.pause();
        c = ObrasOfflineTest.open(frmEventosIns.class, ei);
        assertEquals("Entrega tintas", ((EditText) c.get().findViewById(R.id.txtAssunto)).getText().toString());
        ((CheckBox) c.get().findViewById(R.id.chkExecutado)).setChecked(true);
        c.get().findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        ObrasOfflineTest.close(c);
        // Executado turns to S, while the entity the event already had, F002, is kept.
        assertEquals("S|F002", Fixture.backOffice("Select Executado||'|'||Entidade from TabEventos Where Assunto='Entrega tintas'"));
        ec.resume();
        shadowOf(ev).receiveResult(ei, Activity.RESULT_CANCELED, null);
        Fixture.idle();
        assertEquals("Medições na obra|Visita a obra", assuntos(ev));

        // the seed's "Visita a obra" warns 'ADMIN' (no trailing ";"): it opens with ADMIN ticked
        pos = position(ev, "Visita a obra");
        lv.performItemClick(null, pos, pos);
        ei = shadowOf(ev).getNextStartedActivityForResult().intent;
        ec.pause();
        c = ObrasOfflineTest.open(frmEventosIns.class, ei);
        ListViewManager users = c.get().findViewById(R.id.lvwUtilizadores);
        // The ticked users come back joined with ";" after each code, so the seed's 'ADMIN' is
        // read as ADMIN ticked.
        assertEquals("ADMIN;", users._getListaFromCheckedRecords("Codigo", ";", ""));
        ObrasOfflineTest.close(c);
        ec.resume();
        shadowOf(ev).receiveResult(ei, Activity.RESULT_CANCELED, null);
        Fixture.idle();

        pos = position(ev, "Visita a obra");
        // The long-click listener is called directly with no view, as only the position is used to
        // pick the event.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // "Ok"
        assertEquals("0", Fixture.backOffice("Select count(*) from TabEventos Where Assunto='Visita a obra'"));
        assertEquals("Medições na obra", assuntos(ev));

        // "Sel. Cliente": the search covers the list, which stays to receive the pick
        ev.findViewById(R.id.butSelEntidade).performClick();
        Intent pi = shadowOf(ev).getNextStartedActivityForResult().intent;
        ec.pause();
        // The list stays open under the search, so the pick returns to it and fills the Sel.
        // Cliente button.
        assertFalse(ev.isFinishing());
        Fixture.pick(ev, pi, "C001");
        assertTrue(((Button) ev.findViewById(R.id.butSelEntidade)).getText().toString().startsWith("C001 - "));
        ec.resume();

        // the events sync's notification opens the list with the service's intent
        ec.pause().stop().destroy();
        // The list is started afresh from the intent GetBaseIntent builds and still shows the
        // remaining event.
        frmEventos fromNotice = Fixture.start(frmEventos.class, frmEventos.GetBaseIntent(menu, true));
        assertEquals("Medições na obra", assuntos(fromNotice));
    }

    // ---- helpers ----

    /** The subjects the list shows, sorted. */
    static String assuntos(frmEventos ev) {
        ListView lv = ev.findViewById(R.id.lvwEventos);
        java.util.List<String> l = new java.util.ArrayList<>();
        // A list with no adapter yet yields "" instead of failing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            l.add(((frmEventos.RecEvento) lv.getAdapter().getItem(i)).Assunto);
        // Sorting makes the comparison independent of the order the list shows.
        java.util.Collections.sort(l);
        return String.join("|", l);
    }

    static int position(frmEventos ev, String assunto) {
        ListView lv = ev.findViewById(R.id.lvwEventos);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((frmEventos.RecEvento) lv.getAdapter().getItem(i)).Assunto.equals(assunto)) return i;
        // -1 means the subject is not in the list.
        return -1;
    }

    /** Ticks a user to warn in the event's user list, by its check button. */
    static void tickUser(frmEventosIns ins, String code) {
        ListViewManager users = ins.findViewById(R.id.lvwUtilizadores);
        ListView lv = users._getListView();
        // Records are matched by their Codigo column, and the check button is clicked in a row
        // view built anew from the adapter.
        for (int i = 0; i < users._getRecordCount(); i++)
            if (users._getStringColumnValue(i, "Codigo").equals(code))
                button(lv.getAdapter().getView(i, null, lv)).performClick();
        Fixture.idle();
    }

    static ImageButton button(View v) {
        // The search is depth-first and stops at the first ImageButton in child order; it returns
        // null when the row has none.
        if (v instanceof ImageButton) return (ImageButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageButton b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }
}
