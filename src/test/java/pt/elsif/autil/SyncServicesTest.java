package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The services WMenu starts for a company whose settings ask for them, the
 *  product sync (SyncProdService, CSyncProd, CSyncProdReceiver) and the new-events watcher
 *  (CEventosSync, CNotification), each built from the intent WMenu started. Their timers' first
 *  tick comes 15 s and 10 s after the start: the tests run the timer's own task at once. */
@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fixture.fresh();
        Field last = CEventosSync.class.getDeclaredField("lastRunDate"); // a new process: no check run yet
        last.setAccessible(true);
        last.set(null, null);
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void productSyncBringsTheBackOfficeChangesIntoTheCompany() throws Exception {
        WMenu menu = company(true, 1);
        String imported = query(menu, "Select LastSync from ParamGeral");
        long start = System.currentTimeMillis();
        ServiceController<SyncProdService> sync = Robolectric.buildService(SyncProdService.class, started(SyncProdService.class)).create().startCommand(0, 1);
        assertTrue(System.currentTimeMillis() - start < 5000); // the start does not hold the main thread

        tick(sync.get(), "pt.elsif.autil.SyncProdService$1"); // nothing changed since the import
        assertEquals(imported, query(menu, "Select LastSync from ParamGeral"));

        Fixture.service.update("Update Produtos set Descricao=?, LastSync=? Where Codigo='P001'", "Martelo de carpinteiro 600g", now());
        tick(sync.get(), "pt.elsif.autil.SyncProdService$1");
        sync.destroy();
        assertEquals("Martelo de carpinteiro 600g", query(menu, "Select Descricao from Produtos Where Codigo='P001'"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals(MainMod.ServiceBroadcast_UpdateParamGeral, done.getAction());
        assertEquals(app.getPackageName(), done.getPackage()); // a manifest receiver gets only broadcasts sent to its app
        // the date CSyncProdReceiver writes
        assertEquals(Funcoes.getCalendarDate((GregorianCalendar) done.getSerializableExtra("DateUpdate")), query(menu, "Select LastSync from ParamGeral"));

        menu.onBackPressed(); // leaving the menu stops the sync
        assertEquals(SyncProdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void eventsWatcherNotifiesNewEventsAndTheNotificationOpensThem() throws Exception {
        WMenu menu = company(true, 1);
        Fixture.signIn(menu, "ADMIN", "V01");
        String when = now();
        Fixture.service.update("Insert into TabEventos (NumRegOri, Codigo, Assunto, UtilizadorAviso, DataSys) values (3, '3', 'Reunião de obra', 'ADMIN', ?)", when);
        watch();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Existem novos eventos\nClique para consultar", shadowOf(n).getContentText().toString());
        assertEquals(when, query(menu, "Select LastDataCheck from Eventos_Check"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent(); // the app is on screen
        assertEquals(frmEventos.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void withTheAppClosedTheNotificationOpensTheMenuWhichOpensTheEvents() throws Exception {
        company(false, 1); // nothing imported: every event of the service is new
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        watch();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        WMenu menu = Fixture.start(WMenu.class, open);
        assertEquals(frmEventos.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventsWatcherLeftOffChecksNothing() throws Exception {
        company(false, 0); // "Sincronização Desligada"
        watch();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** A company with the product sync and the events watcher every given minutes and the
     *  events schedule confirmed; imported for warehouse 001 when asked. */
    private WMenu company(boolean imported, int minutes) throws Exception {
        return Fixture.companyMenu(imported ? "001;" : null, f -> {
            ((SeekBar) f.findViewById(R.id.conf_seekBarSyncProdutos)).setProgress(minutes);
            ((SeekBar) f.findViewById(R.id.conf_seekBarSyncEventos)).setProgress(minutes);
            Fixture.schedule(f, R.id.butAgenda_sync_eventos);
        });
    }

    /** The events watcher from WMenu's intent, one tick of its timer, then stopped. */
    private void watch() throws Exception {
        ServiceController<CEventosSync> w = Robolectric.buildService(CEventosSync.class, started(CEventosSync.class)).create().startCommand(0, 1);
        tick(w.get(), "pt.elsif.autil.CEventosSync$tmrTask");
        w.destroy();
    }

    /** The last intent WMenu started this service with. */
    private Intent started(Class<?> service) {
        Intent last = null;
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getComponent().getClassName().equals(service.getName())) last = i;
        return last;
    }

    /** What the service's timer runs at each tick, run now. */
    private static void tick(Object service, String task) throws Exception {
        Constructor<?> c = Class.forName(task).getDeclaredConstructor(service.getClass());
        c.setAccessible(true);
        ((TimerTask) c.newInstance(service)).run();
        Fixture.idle();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String query(WMenu menu, String sql) {
        DB_Empresa db = new DB_Empresa(menu, MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery(sql, null);
        String s = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        c.close();
        db.close();
        return s;
    }
}
