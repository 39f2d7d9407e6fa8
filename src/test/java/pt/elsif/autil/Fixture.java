package pt.elsif.autil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the stand-in service on this machine, a company saved through
 *  frmConfig pointing at it, and WMenu's data import run from behind the licence check. */
final class Fixture {

    static standin.Server service;

    /** Starts the stand-in on a free port of 127.0.0.1; AsyncTasks run where they are started. */
    static String service() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the failure sound plays
        linkDataDir();
        service = standin.Server.start(0, Files.createTempDirectory("standin").toFile());
        return "http://127.0.0.1:" + service.port() + "/AndroidImportService";
    }

    /** Android keeps an app's files in /data/data/<package>, where the code looks for its
     *  databases; Robolectric keeps them in a temporary folder: link the one to the other. */
    static void linkDataDir() throws Exception {
        Path link = Paths.get("/data/data/pt.elsif.autil");
        Application app = RuntimeEnvironment.getApplication();
        app.getDatabasePath("x").getParentFile().mkdirs();
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, app.getDataDir().toPath());
    }

    /** The stand-in's store: the first column of the first row of a query ("" if none). */
    static String backOffice(String sql, Object... args) throws Exception {
        return service.query(sql, args);
    }

    static void stop() {
        if (service != null) service.close();
        service = null;
    }

    /** Robolectric keeps the app's static fields from one test to the next: forget the shared
     *  database connections, the device id and the password check, as a new start of the app. */
    static void fresh() {
        try { MainMod.dbConfig.close(); } catch (Exception e) { }
        try { MainMod.dbEmp.close(); } catch (Exception e) { }
        MainMod.dbConfig = null;
        MainMod.dbEmp = null;
        MainMod.SQLCipherLoadLibs = false;
        MainMod.DB_EmpresaName = "";
        MainMod.Util_ValidouPass = false;
        CEncripta.ClearKeys();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the alert on top (AlertDialog.BUTTON_POSITIVE is Alert's first). */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /** frmConfig for a new company, typed as a user types it: the stand-in's address, its SQL
     *  server and licence server, every feature ticked but stock counting, which turns the
     *  others off. */
    static frmConfig typeCompany(String address) {
        Application app = RuntimeEnvironment.getApplication();
        frmConfig f = start(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0));
        type(f, R.id.conf_txtServerAddress, address);
        type(f, R.id.conf_txtSQLServer, "srv");
        type(f, R.id.conf_txtSQLDatabase, "EMPRESA");
        type(f, R.id.conf_txtSQLLogin, "sa");
        type(f, R.id.conf_txtSQLPassword, "pw");
        type(f, R.id.conf_txtSQLServerLic, "lic");
        type(f, R.id.conf_txtSQLLoginLic, "sa");
        type(f, R.id.conf_txtSQLPasswordLic, "pw");
        tickAll(f.getWindow().getDecorView());
        return f;
    }

    /** Picks the user and vendor in WMenu's selectors, as a user does. */
    static void signIn(WMenu menu, String user, String vendor) {
        ((Esel) menu.findViewById(R.id.eselUtilizadores)).SetChave(user);
        ((Esel) menu.findViewById(R.id.eselVendedores)).SetChave(vendor);
        idle();
    }

    /** Presses the menu's button with this text; when the password dialog opens, types a
     *  password and validates it. Returns the screen the button starts, or null. */
    static Intent pressMenu(WMenu menu, String text) {
        Button b = find(menu.findViewById(R.id.loBotoes), text);
        b.performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof Dlg_ValidaPassword && d.isShowing()) {
            ((EditText) d.findViewById(R.id.txtPassword)).setText("1234");
            d.findViewById(R.id.butValidar).performClick();
            idle();
        }
        return shadowOf(menu).getNextStartedActivity();
    }

    static Button find(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /** A Zebra scan: the DataWedge broadcast that ZebraScanner listens for. */
    static void scan(String code) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app.getString(R.string.activity_intent_filter_action)).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(app.getString(R.string.datawedge_intent_key_data), code));
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The online search (frmPesquisa_OL) that screen `from` started with `pesq`: types the code
     *  of a client or supplier, searches (the single match is chosen) and returns to `from`. */
    static void pick(Activity from, Intent pesq, String code) {
        frmPesquisa_OL p = start(frmPesquisa_OL.class, pesq);
        type(p, R.id.txtPesqCodigo, code);
        p.findViewById(R.id.butPesquisaCodDesc).performClick();
        idle();
        shadowOf(from).receiveResult(pesq, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }

    static void tickAll(View v) {
        if (v instanceof CheckBox && v.getId() != R.id.conf_chkContaExistencias) ((CheckBox) v).setChecked(true);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tickAll(((ViewGroup) v).getChildAt(i));
    }

    /** importedMenu for a company whose options with these ids are clicked once more before it
     *  is saved (a ticked one is unticked; stock counting, left unticked, is ticked). */
    static WMenu importedMenu(String warehouses, int... clicked) throws Exception {
        return companyMenu(warehouses, f -> { for (int id : clicked) ((CheckBox) f.findViewById(id)).toggle(); });
    }

    /** A company typed in frmConfig, changed there by `edit` and saved, then WMenu as the launcher
     *  opens it, then (unless warehouses is null) the import WMenu starts once the service and
     *  registration checks have passed, for the given warehouses. */
    static WMenu companyMenu(String warehouses, Consumer<frmConfig> edit) throws Exception {
        frmConfig f = typeCompany(service());
        edit.accept(f);
        f.findViewById(R.id.butGravar).performClick();
        idle();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainMod.checkPermissions(app));
        WMenu menu = start(WMenu.class, app.getPackageManager().getLaunchIntentForPackage("pt.elsif.autil"));
        DB_Config cfg = new DB_Config(menu, MainMod.DB_ConfigName); // behind the licence check: the
        cfg.open(); // key that GetDevK_CRY stores as par1 from CRY_getPars decrypts the seed's passwords
        cfg.ExecSQL("Insert into NK_CRY (par1) Values ('TesteChave2026')");
        if (warehouses == null) return menu;
        menu.new ImportaDados().execute(warehouses);
        idle();
        press(AlertDialog.BUTTON_POSITIVE); // "Dados importados": the menu reloads
        return menu;
    }

    /** A schedule button of frmConfig, its dialog confirmed as it opens (every day, all day). */
    static void schedule(frmConfig f, int button) {
        f.findViewById(button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGravar).performClick();
    }
}
