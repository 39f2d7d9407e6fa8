/*
 * Robolectric tests of what happens when the launcher opens WMenu. Before launching, each test
 * sets up the service and company through Fixture. The tests check the menu's company name,
 * selectors, buttons, the DeviceID row and the services the menu starts and stops. They also cover
 * the welcome alert when there is no company and the registration alert for a company that was
 * never imported. The last test follows the permission screen through both refusal and grant.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start-up and menu load, as the launcher opens the app. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    private WMenu launch() {
        return Fixture.start(WMenu.class, app.getPackageManager().getLaunchIntentForPackage("pt.elsif.autil"));
    }

    /**
     * Joins the latest alert's title and message, so a test checks both in one string such as
     * "Atenção!: Dispositivo …".
     */
    private static String alertText() {
        ShadowAlertDialog a = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        return a.getTitle() + ": " + a.getMessage();
    }

    @Test
    public void launcherLoadsTheImportedCompanyIntoTheMenu() throws Exception {
        Fixture.importedMenu("001;");
        // Clears the services recorded during the import, so the list below holds only what this
        // launch started.
        shadowOf(app).clearStartedServices();
        WMenu menu = launch();

        assertEquals("Empresa Demonstração, Lda", ((TextView) menu.findViewById(R.id.txtEmpresa)).getText().toString());
        assertTrue(((Esel) menu.findViewById(R.id.eselUtilizadores)).chaves.contains("ADMIN"));
        assertTrue(((Esel) menu.findViewById(R.id.eselVendedores)).chaves.contains("V01"));
        assertNotNull(Fixture.find(menu.findViewById(R.id.loBotoes), "Consultas de Produtos (Offline)"));
        DB_DeviceID did = new DB_DeviceID(menu);
        Cursor c = did.Database().rawQuery("Select DeviceID from DeviceID", null);
        // The device id stored in the database must be non-empty and equal to the one MainMod
        // holds in memory.
        assertTrue(c.moveToFirst() && c.getString(0).length() > 0 && c.getString(0).equals(MainMod.Device_ID));
        c.close();
        did.close();
        List<String> services = new ArrayList<>();
        for (Intent s : shadowOf(app).getAllStartedServices()) services.add(s.getComponent().getClassName());
        assertTrue(services.contains(SyncProdService.class.getName()));
        assertTrue(services.contains(CEventosSync.class.getName()));
        // labels are on and the printer is not a PDF: Bluetooth is asked for
        assertTrue(ShadowToast.showedToast("O Bluetooth está desligado. Ligue o Bluetooth para usar a impressora."));

        // Leaving the menu stops the product sync service.
        menu.onBackPressed();
        assertEquals(SyncProdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withNoCompanyTheWelcomeLeadsToANewCompany() throws Exception {
        Fixture.service();
        // With every permission granted, the menu opens instead of sending the user to
        // CheckPermissions.
        shadowOf(app).grantPermissions(MainMod.checkPermissions(app));
        WMenu menu = launch();
        assertEquals("Bem Vindo ao AUtil Android: Para começar a trabalhar, crie uma empresa.", alertText());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);

        // The welcome's OK button starts company selection for a result; that screen then opens
        // the configuration screen in mode "N".
        Intent io = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(frmSelEmpresa.class.getName(), io.getComponent().getClassName());
        frmSelEmpresa sel = Fixture.start(frmSelEmpresa.class, io);
        Intent cfg = shadowOf(sel).getNextStartedActivityForResult().intent;
        assertEquals(frmConfig.class.getName(), cfg.getComponent().getClassName());
        assertEquals("N", cfg.getStringExtra("modo"));
    }

    @Test
    public void aCompanyNeverImportedMeetsTheRegistrationCheck() throws Exception {
        // Creates the company from the service's data and saves it without importing anything.
        Fixture.typeCompany(Fixture.service()).findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        shadowOf(app).grantPermissions(MainMod.checkPermissions(app));
        WMenu menu = launch();
        // the import offer waits behind CheckReg, which the stand-in refuses: the licence stays in force
        assertTrue(alertText(), alertText().startsWith("Atenção!: Dispositivo " + MainMod.Device_ID + " sem registo válido"));
        // The menu still shows the company and its buttons behind the alert.
        assertEquals("srv.EMPRESA", ((TextView) menu.findViewById(R.id.txtEmpresa)).getText().toString());
        assertNotNull(Fixture.find(menu.findViewById(R.id.loBotoes), "Recolha de Inventário"));
    }

    @Test
    public void missingPermissionsAreAskedForBeforeTheMenu() throws Exception {
        Fixture.service();
        WMenu menu = launch();
        // Without the permissions, the menu finishes itself and starts CheckPermissions.
        assertTrue(menu.isFinishing());
        Intent io = shadowOf(menu).getNextStartedActivity();
        CheckPermissions cp = Fixture.start(CheckPermissions.class, io);
        assertTrue(shadowOf(cp).getLastRequestedPermission().requestedPermissions.length > 0);

        // refused three times: the app says why and closes
        for (int i = 0; i < 3; i++) {
            ReflectionHelpers.setField(cp, "mHasCurrentPermissionsRequest", false); // as Android does before it answers
            // Request code 10 with empty arrays counts as a refusal; the loop gives three of them.
            cp.onRequestPermissionsResult(10, new String[0], new int[0]);
        }
        assertTrue(alertText().startsWith("Atenção: Não concedeu todas as permissões"));
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cp.isFinishing());

        // granted: the menu opens
        cp = Fixture.start(CheckPermissions.class, io);
        shadowOf(app).grantPermissions(MainMod.checkPermissions(app));
        // The grant is made on the application before the callback, so the permission checks
        // succeed even though the arrays name only the camera.
        cp.onRequestPermissionsResult(10, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
        assertEquals(WMenu.class.getName(), shadowOf(cp).getNextStartedActivity().getComponent().getClassName());
    }
}
