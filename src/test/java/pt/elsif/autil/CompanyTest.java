/*
 * Robolectric tests of company maintenance in frmSelEmpresa and of exporting a company database.
 * Each test starts after Fixture.fresh() and ends with Fixture.stop(). Companies are created by
 * filling the frmConfig form and pressing Gravar. The tests reach frmSelEmpresa either from
 * WMenu's options menu or by starting it directly, then act on its list through the long-press
 * menu and its confirmation dialogs. They check the results in the list text, in WMenu's company
 * label, in the Configura and Settings tables of the config database, and in files on disk.
 * selIntent links maintenance() to back(): the intent recorded when the screen opens is the one
 * whose result is later handed back to WMenu.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Company maintenance (frmSelEmpresa) and the export of a company's database. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by maintenance() and read by back(); back() is only meaningful after maintenance()
     * has run on the same menu.
     */
    private Intent selIntent;

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    private static void save(frmConfig f, String database) {
        // Only the database name is typed here; the other form fields come from whatever the form
        // already holds, for example from Fixture.typeCompany.
        Fixture.type(f, R.id.conf_txtSQLDatabase, database);
        f.findViewById(R.id.butGravar).performClick();
        Fixture.idle();
    }

    private WMenu launch() {
        // Grants every permission MainMod.checkPermissions reports for the app before the launcher
        // intent starts, so no permission prompt stands in the way of WMenu.
        shadowOf(app).grantPermissions(MainMod.checkPermissions(app));
        return Fixture.start(WMenu.class, app.getPackageManager().getLaunchIntentForPackage("pt.elsif.autil"));
    }

    /** Picks an item of the activity's options menu by its text. */
    private static void option(Activity a, String title) {
        // A RoboMenu is filled by the activity's own onCreateOptionsMenu, so titles are matched
        // against the real menu. A title with no match selects nothing and does not fail.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++)
            if (title.equals(m.getItem(i).getTitle().toString())) a.onOptionsItemSelected(m.getItem(i));
        Fixture.idle();
    }

    private frmSelEmpresa maintenance(WMenu menu) {
        option(menu, "Manutenção de Empresas");
        // The started intent is kept so the same request can be answered later in back().
        selIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
        return Fixture.start(frmSelEmpresa.class, selIntent);
    }

    private void back(WMenu menu) {
        // WMenu receives RESULT_OK with no data for the maintenance request; the asserts on the
        // company label show that the menu reloads on this.
        shadowOf(menu).receiveResult(selIntent, Activity.RESULT_OK, null);
        Fixture.idle();
    }

    /** Long-presses a company of the list and picks an option of its menu. */
    private static void choose(frmSelEmpresa sel, int row, String option) {
        ListView lv = sel.findViewById(R.id.selempresas_lvwEmpresas);
        // getChildAt needs the row to be laid out as a child view; the row index is a position on
        // screen.
        lv.getChildAt(row).performLongClick();
        Fixture.idle();
        // The option is found by its text in the latest dialog, which is the context menu the long
        // press opened.
        Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option).performClick();
        Fixture.idle();
    }

    private static String rows(frmSelEmpresa sel) {
        ListView lv = sel.findViewById(R.id.selempresas_lvwEmpresas);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            b.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.toptext)).getText()).append(";");
        return b.toString();
    }

    private String config(String sql) {
        DB_Config db = new DB_Config(app, MainMod.DB_ConfigName);
        db.open();
        Cursor c = db.Query(sql);
        // Returns the first column of the first row, or "" when the query returns no rows.
        String r = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return r;
    }

    private static String menuCompany(WMenu menu) {
        return ((TextView) menu.findViewById(R.id.txtEmpresa)).getText().toString();
    }

    @Test
    public void companiesAreCreatedAndSelectedAndTheMenuReloads() throws Exception {
        String address = Fixture.service();
        save(Fixture.typeCompany(address), "EMPRESA");
        WMenu menu = launch();
        // The label joins the server and the database name, for example "srv" and "EMPRESA" give
        // "srv.EMPRESA".
        assertEquals("srv.EMPRESA", menuCompany(menu));

        frmSelEmpresa sel = maintenance(menu);
        assertEquals("Empresa: srv.EMPRESA;", rows(sel));
        option(sel, "Criar Nova Empresa");
        Intent novo = shadowOf(sel).getNextStartedActivityForResult().intent;
        // The create option opens frmConfig with modo "N", for new.
        assertEquals("N", novo.getStringExtra("modo"));
        save(Fixture.typeCompany(address), "LOJA2");
        // The form is saved first and its result delivered afterwards, so the list refreshes with
        // the saved LOJA2 row.
        shadowOf(sel).receiveResult(novo, Activity.RESULT_OK, null);
        Fixture.idle();
        assertEquals("Empresa: srv.EMPRESA;Empresa: srv.LOJA2;", rows(sel));
        back(menu);
        assertEquals("srv.LOJA2", menuCompany(menu)); // the new company is the active one

        sel = maintenance(menu);
        choose(sel, 0, "Selecionar Empresa");
        back(menu);
        assertEquals("srv.EMPRESA", menuCompany(menu));
        // Selecting a company makes MainMod.DB_EmpresaName the file name stored in its Configura
        // row.
        assertEquals(config("Select FileName from Configura Where SQLDatabase='EMPRESA'"), MainMod.DB_EmpresaName);
    }

    @Test
    public void aCompanyIsAlteredDeletedAndItsPreferencesCleared() throws Exception {
        String address = Fixture.service();
        save(Fixture.typeCompany(address), "EMPRESA");
        save(Fixture.typeCompany(address), "LOJA2");
        File empresaDb = app.getDatabasePath(config("Select FileName from Configura Where SQLDatabase='EMPRESA'"));
        // An empty file at the company's database path lets the test check below that deleting the
        // company removes it.
        assertTrue(empresaDb.createNewFile());
        Funcoes.SaveSetting_String(app, "eselVendedores", "V01");
        frmSelEmpresa sel = Fixture.start(frmSelEmpresa.class, new Intent(app, frmSelEmpresa.class));

        choose(sel, 0, "Alterar Config. Empresa");
        Intent alt = shadowOf(sel).getNextStartedActivityForResult().intent;
        frmConfig f = Fixture.start(frmConfig.class, alt);
        // When a company is altered its database name field is disabled, so only the server is
        // changed.
        assertFalse(f.findViewById(R.id.conf_txtSQLDatabase).isEnabled());
        Fixture.type(f, R.id.conf_txtSQLServer, "srv2");
        save(f, "EMPRESA");
        shadowOf(sel).receiveResult(alt, Activity.RESULT_OK, null);
        Fixture.idle();
        // Row 0 now shows the new server while the order of the rows is unchanged.
        assertEquals("Empresa: srv2.EMPRESA;Empresa: srv.LOJA2;", rows(sel));

        choose(sel, 0, "Eliminar Empresa");
        Fixture.press(AlertDialog.BUTTON_NEGATIVE); // "Não": nothing goes
        assertEquals("Empresa: srv2.EMPRESA;Empresa: srv.LOJA2;", rows(sel));
        choose(sel, 0, "Eliminar Empresa");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Empresa: srv.LOJA2;", rows(sel));
        // Only one company remains, so the only Activo value left must read "1".
        assertEquals("1", config("Select Activo from Configura")); // the one active before takes over
        assertFalse(empresaDb.exists());

        choose(sel, 0, "Limpar Preferências");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // Clearing preferences empties Settings, including the eselVendedores value saved above.
        assertEquals("0", config("Select count(*) from Settings"));
    }

    @Test
    public void exportSendsTheCompanyDatabaseToTheService() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        frmSelEmpresa sel = maintenance(menu);
        choose(sel, 0, "Exportar Base de Dados Local");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);

        String name = MainMod.DB_EmpresaName;
        // The export is read back from the service in a single chunk, from offset 0 to the full
        // size, then Base64-decoded into a temporary file.
        long size = WS_FuncoesComuns.GetFileSize(name);
        File copy = File.createTempFile("export", ".db");
        Files.write(copy.toPath(), Base64.decode(WS_FuncoesComuns.GetFileChuk(name, 0, size), Base64.DEFAULT));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("Select NomeEmpresa from ParamGeral", null);
        assertTrue(c.moveToFirst());
        // Opening the copy as SQLite and finding the company name shows that the whole database
        // arrived intact.
        assertEquals("Empresa Demonstração, Lda", c.getString(0));
        c.close();
        db.close();
        // A "_seg" file next to the company database must not be left behind after the export.
        assertFalse(new File(app.getDatabasePath(name).getPath() + "_seg").exists());
    }

    @Test
    public void exportWithoutTheServiceSaysWhy() throws Exception {
        save(Fixture.typeCompany(Fixture.service()), "EMPRESA");
        launch();
        // Fixture.stop(), the same call tearDown makes, runs before the export, so the export has
        // no service to reach.
        Fixture.stop();
        frmSelEmpresa sel = Fixture.start(frmSelEmpresa.class, new Intent(app, frmSelEmpresa.class));
        choose(sel, 0, "Exportar Base de Dados Local");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);

        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("ERRO", alert.getTitle().toString());
        // Only the title and the start of the message are compared.
        assertTrue(alert.getMessage().toString().startsWith("exp_Verifique os parâmetros de Ligação"));
        // A failed export must not leave a "_seg" file either.
        assertFalse(new File(app.getDatabasePath(MainMod.DB_EmpresaName).getPath() + "_seg").exists());
    }
}
