/*
 * Robolectric tests that drive frmConfig and check what its save stores. Each test starts from
 * Fixture.fresh() and ends with Fixture.stop(). The first test feeds a scanned configuration back
 * into the screen, picks a paired printer, unticks one agenda day and saves. It then reads the
 * Configura row and the saved settings, and reopens the company to see them shown again. The
 * second test checks that a company with no licence server, or one already saved, is refused, and
 * that a barcode which is no configuration leaves the fields unchanged.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A company's configuration in frmConfig, with its QR, printer and agenda parts. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * The Robolectric application context, used both for the configuration database and for
     * SaveSettings.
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
     * Builds a shadow Bluetooth device named "BT " plus its address, with the given class; the
     * printers dialog filters bonded devices by this class.
     */
    private static BluetoothDevice bonded(String address, int btClass) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName("BT " + address);
        shadowOf(d).setBluetoothClass(new BluetoothClass(btClass));
        return d;
    }

    /**
     * Reads an EditText's current text; the cast fails if the id names any other kind of view.
     */
    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the configuration database named by MainMod.DB_ConfigName and returns the first column
     * of the first row, or "" when the query yields no rows.
     */
    private String config(String sql) {
        DB_Config db = new DB_Config(app, MainMod.DB_ConfigName);
        db.open();
        Cursor c = db.Query(sql);
        String r = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return r;
    }

    /**
     * Clicks, lets pending work run, and returns the latest dialog; if the click opened none, this
     * is an earlier dialog.
     */
    private static Dialog click(Activity a, int id) {
        a.findViewById(id).performClick();
        Fixture.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void qrPrinterAndAgendaGoIntoTheSavedCompany() throws Exception {
        String address = Fixture.service();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled for its bonded devices to be offered.
        shadowOf(bt).setEnabled(true);
        // a paired printer (imaging) and a paired phone, which is no printer
        shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(bonded("00:22:58:3C:1A:01", 0x0680), bonded("00:22:58:3C:1A:02", 0x020C))));
        // Mode "N" with record 0 opens an empty company for creation.
        frmConfig f = Fixture.start(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0));

        f.findViewById(R.id.butQRConfig).performClick();
        // The QR button only starts frmScanner for a result; the test delivers that result itself
        // below.
        Intent scan = shadowOf(f).getNextStartedActivityForResult().intent;
        assertEquals(frmScanner.class.getName(), scan.getComponent().getClassName());
        // Every field is marked enc="0", and the port is the test service's own, so the saved
        // company points at it.
        String xml = "<cfg><WEuroGest><WS_Address enc=\"0\">127.0.0.1</WS_Address><WS_Port enc=\"0\">" + Fixture.service.port()
                + "</WS_Port><WS_SQLServer enc=\"0\">srv</WS_SQLServer><WS_SQLDB enc=\"0\">EMPRESA</WS_SQLDB>"
                + "<WS_SQLLogin enc=\"0\">sa</WS_SQLLogin><WS_SQLServerLIC enc=\"0\">lic</WS_SQLServerLIC>"
                + "<WS_SQLLoginLIC enc=\"0\">sa</WS_SQLLoginLIC></WEuroGest></cfg>";
        // The screen receives the XML Base64-encoded under the "barcode" extra, as a scanner
        // result.
        shadowOf(f).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", Base64.encodeToString(xml.getBytes("UTF-8"), Base64.DEFAULT)));
        assertEquals(address, text(f, R.id.conf_txtServerAddress));

        Dialog printers = click(f, R.id.butPrintersDialog);
        ListView lv = printers.findViewById(R.id.lvwDevices);
        // Only one of the two bonded devices is listed: the imaging-class one, not the phone.
        assertEquals(1, lv.getAdapter().getCount());
        ((RadioButton) lv.getAdapter().getView(0, null, lv).findViewById(R.id.radDevice)).setChecked(true);
        printers.findViewById(R.id.butSeleccionar).performClick();
        ((Esel) f.findViewById(R.id.conf_eselModeloImpressora)).SetChave("4");

        Dialog agenda = click(f, R.id.butAgenda_sync_obras);
        ((CheckBox) agenda.findViewById(R.id.chk_dom)).setChecked(false); // no works sync on Sundays
        agenda.findViewById(R.id.btGravar).performClick();

        // Saving needs the idle call before checking, because the save finishes in pending work.
        f.findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        assertTrue(f.isFinishing());
        // With Sunday unticked and Monday left ticked, Sync_Obras_7_lig is 0 and Sync_Obras_1_lig
        // is 1, next to Activo 1.
        assertEquals(address + "|srv|EMPRESA|sa|lic|1|1|0", config("Select ServerAddress||'|'||SQLServer||'|'||SQLDatabase||'|'||SQLLogin||'|'"
                + "||SQLServerLic||'|'||Activo||'|'||Sync_Obras_1_lig||'|'||Sync_Obras_7_lig from Configura"));
        // The printer model and address go to SaveSettings, not to the Configura row.
        assertEquals("4", SaveSettings.getStringSetting(app, "ModeloImp", ""));
        assertEquals("00:22:58:3C:1A:01", SaveSettings.getStringSetting(app, "BluAddr", ""));

        // altering the company shows what was saved
        frmConfig g = Fixture.start(frmConfig.class, frmConfig.GetBaseIntent(app, "A", Integer.parseInt(config("Select NumRegisto from Configura"))));
        assertEquals("00:22:58:3C:1A:01", text(g, R.id.conf_txtBlueAddr));
        agenda = click(g, R.id.butAgenda_sync_obras);
        assertTrue(((CheckBox) agenda.findViewById(R.id.chk_seg)).isChecked());
        assertFalse(((CheckBox) agenda.findViewById(R.id.chk_dom)).isChecked());
    }

    @Test
    public void aCompanyWithoutLicenceServerOrAlreadyThereIsRefused() throws Exception {
        String address = Fixture.service();
        frmConfig f = Fixture.typeCompany(address);
        // An empty licence server must block the save.
        Fixture.type(f, R.id.conf_txtSQLServerLic, "");
        f.findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        // The refusal is a toast, the screen stays open and no row is written.
        assertEquals("Não pode gravar sem indicar o SQL Server de Licenciamento!", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        assertEquals("0", config("Select count(*) from Configura"));
        Fixture.type(f, R.id.conf_txtSQLServerLic, "lic");
        f.findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        assertTrue(f.isFinishing());

        // A second company with the same server and database is refused by an alert naming both,
        // and the row count stays 1.
        frmConfig g = Fixture.typeCompany(address); // the same server and database again
        g.findViewById(R.id.butGravar).performClick();
        Fixture.idle();
        assertEquals("Já existe a empresa EMPRESA para o servidor srv!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(g.isFinishing());
        assertEquals("1", config("Select count(*) from Configura"));

        // a Zebra scan of a product's barcode is no configuration: the fields stay
        Fixture.scan("5601234567890");
        // A barcode that does not decode as a configuration raises a toast, and the fields keep
        // "srv".
        assertEquals("Não foi possível ler o conteúdo do QRCode", ShadowToast.getTextOfLatestToast());
        assertEquals("srv", text(g, R.id.conf_txtSQLServer));
    }
}
