/*
 * Robolectric tests of signing in on the menu. Each test starts from Fixture.fresh, opens WMenu on
 * an imported company, chooses a user and vendor with Fixture.signIn, and then presses menu
 * buttons. It checks the password dialog, the alerts, the activity started and MainMod's static
 * fields Utilizador, Vendedor and Util_ValidouPass. The password is asked for on the first
 * protected screen and is valid for that user until another user is chosen. The chosen pair is
 * stored and selected again at the next launch. Vendor transfers or uncounted inventory lock the
 * selectors.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The operator picks user and vendor on the menu and passes the password once. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The Robolectric application, used here only to get the package's launcher intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    /**
     * Starts WMenu from the same intent the launcher uses, so the menu reloads whatever earlier
     * steps saved.
     */
    private WMenu launch() {
        return Fixture.start(WMenu.class, app.getPackageManager().getLaunchIntentForPackage("pt.elsif.autil"));
    }

    /**
     * Counts the password dialogs among the dialogs Robolectric has recorded as shown, so a count
     * that stays at 1 shows that a later screen did not ask again.
     */
    private static int passwordDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Dlg_ValidaPassword) n++;
        return n;
    }

    /**
     * Runs one statement straight on the company database, so the menu reads the change at its
     * next start or return; the database is not closed here.
     */
    private static void companyDb(String sql) {
        DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
        db.open();
        db.Database().execSQL(sql);
    }

    /** The key Fixture stores decrypts the seed's passwords (ADMIN 1234, JOAO 4321); a wrong one
     *  opens nothing, the right one the screen. */
    @Test
    public void userAndVendorAreKeptAndThePasswordIsAskedOnce() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        assertEquals("ADMIN", MainMod.Utilizador);
        assertEquals("V01", MainMod.Vendedor);

        // The first protected screen shows the password dialog, which is then the latest dialog.
        Fixture.find(menu.findViewById(R.id.loBotoes), "Consultas de Produtos (Offline)").performClick();
        Fixture.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText password = d.findViewById(R.id.txtPassword);
        password.setText("4321"); // JOAO's
        d.findViewById(R.id.butValidar).performClick();
        Fixture.idle();
        // A wrong password gives an alert and starts no screen.
        assertEquals("Password Inválida!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(menu).getNextStartedActivity());
        password.setText("1234");
        d.findViewById(R.id.butValidar).performClick();
        Fixture.idle();
        // The right password opens the product search screen that was pressed.
        Intent io = shadowOf(menu).getNextStartedActivity();
        assertEquals(frmPesqProdutos.class.getName(), io.getComponent().getClassName());
        assertEquals(1, passwordDialogs());
        assertTrue(MainMod.Util_ValidouPass);
        // A second protected screen opens without another password dialog because the validated
        // flag is still set.
        Fixture.pressMenu(menu, "Recolha de Inventário");
        assertEquals(1, passwordDialogs());

        Fixture.signIn(menu, "JOAO", "V02"); // another user must give his own password
        assertFalse(MainMod.Util_ValidouPass);
        menu = launch(); // the next start picks them again
        assertEquals("JOAO", ((Esel) menu.findViewById(R.id.eselUtilizadores)).GetChave());
        assertEquals("V02", ((Esel) menu.findViewById(R.id.eselVendedores)).GetChave());
    }

    @Test
    public void vendorAndUnsentWorkRuleTheSelectors() throws Exception {
        // The seed has one user with vendor-transfer settings; the steps below lock the selectors
        // and then free them.
        WMenu menu = Fixture.importedMenu("001;");
        DB_Config cfg = new DB_Config(menu, MainMod.DB_ConfigName);
        cfg.open();
        cfg.ExecSQL("Update Configura Set UsaTransferencias=0"); // vendor transfers stay on
        // Marks one inventory line as counted, which is unsent work; at the next launch both
        // selectors come up disabled.
        companyDb("Update ProdutosInventario Set Inventariado=1 Where rowid=(Select min(rowid) from ProdutosInventario)");
        menu = launch();
        Esel users = (Esel) menu.findViewById(R.id.eselUtilizadores);
        assertFalse(users.isEnabled() || ((Esel) menu.findViewById(R.id.eselVendedores)).isEnabled());

        Button vend = Fixture.find(menu.findViewById(R.id.loBotoes), "Transferências entre Armazéns de Vendedores");
        Button inv = Fixture.find(menu.findViewById(R.id.loBotoes), "Recolha de Inventário");
        // Signing in with vendor V01 enables both buttons.
        Fixture.signIn(menu, "ADMIN", "V01");
        assertTrue(vend.isEnabled() && inv.isEnabled());
        assertEquals("", SaveSettings.getStringSetting(menu, "Menu_Utilizador", "")); // locked: not kept
        // An empty vendor disables both buttons again.
        Fixture.signIn(menu, "ADMIN", "");
        assertFalse(vend.isEnabled() || inv.isEnabled());

        companyDb("Update ProdutosInventario Set Inventariado=0");
        // With nothing counted, a result coming back from a screen opened by the menu makes the
        // menu check again; receiveResult finds the request code from the intent that pressMenu
        // returned.
        shadowOf(menu).receiveResult(Fixture.pressMenu(menu, "Consultas de Produtos (Offline)"), 0, null);
        assertTrue(users.isEnabled()); // the count was sent: free again when a screen returns
    }

    @Test
    public void noUserOrNoStoredPasswordOpensNothing() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "", "V01"); // [Log Off]
        // pressMenu returns null when no screen was started.
        assertNull(Fixture.pressMenu(menu, "Consultas de Produtos (Offline)"));
        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Não indicou o utilizador!", alert.getMessage().toString());

        DB_Config cfg = new DB_Config(menu, MainMod.DB_ConfigName); // no key on the device: the
        cfg.open(); // stored password can't be decrypted, so the typed one does not pass
        cfg.ExecSQL("Delete from NK_CRY");
        // Clears the keys CEncripta keeps in memory, so only the now empty NK_CRY table is left to
        // supply one.
        CEncripta.ClearKeys();
        Fixture.signIn(menu, "ADMIN", "V01");
        assertNull(Fixture.pressMenu(menu, "Consultas de Produtos (Offline)"));
        assertEquals("Password Inválida!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(MainMod.Util_ValidouPass);

        // An empty stored password is also refused, even though the key problem above is still in
        // place.
        companyDb("Update UtilConfGeral Set Password='' Where Utilizador='ADMIN'");
        Fixture.signIn(menu, "ADMIN", "V01");
        assertNull(Fixture.pressMenu(menu, "Consultas de Produtos (Offline)"));
        alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Password Inválida!", alert.getMessage().toString());
        assertFalse(MainMod.Util_ValidouPass);
    }
}
