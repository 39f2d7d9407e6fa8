/*
 * Drives the menu's update button through three cases under Robolectric: no newer package, a newer
 * package while a product count is still unsent, and a newer package once nothing is pending. Each
 * test starts from a fresh fixture, and the temporary folder's path is set as a system property
 * before the package and version files are written into it. tearDown stops the fixture, clears the
 * property and puts back the chunk size the test changes.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's update from the menu's widget, once an imported company has loaded. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    /**
     * Captured when the instance is built, before the test changes the static field, so tearDown
     * can restore it for later tests.
     */
    private final int chunk = MainMod.FileGet_ChunkSize;

    @Before
    public void setUp() {
        Fixture.fresh();
        System.setProperty("standin.packages", packages.getRoot().getPath());
    }

    @After
    public void tearDown() {
        Fixture.stop();
        System.clearProperty("standin.packages");
        MainMod.FileGet_ChunkSize = chunk;
    }

    @Test
    public void updateWaitsForUnsentWorkThenHandsTheNewerPackageToTheInstaller() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Button update = Fixture.find(menu.findViewById(R.id.updClientMenu), "Actualizar");
        shadowOf(menu).clearNextStartedActivities();
        // With 10000 bytes and 4096-byte chunks the transfer takes three pieces: 4096 + 4096 +
        // 1808.
        MainMod.FileGet_ChunkSize = 4096; // the package comes in several chunks

        update.performClick(); // the service has no newer package
        Fixture.idle();
        assertEquals("Sem actualizações", message());

        // The fixed seed 7 makes the bytes repeatable, and assertArrayEquals compares the saved
        // output against this exact array.
        byte[] apk = new byte[10000];
        new Random(7).nextBytes(apk);
        Path dir = packages.getRoot().toPath();
        Files.write(dir.resolve("pt.elsif.autil.apk"), apk);
        Files.write(dir.resolve("pt.elsif.autil.version"), "1.1".getBytes("UTF-8"));
        // Inventariado=1 on P001 marks the pending count, so the click must show the refusal and
        // start no activity.
        counted(menu, 1); // a count not yet sent: the update waits
        update.performClick();
        Fixture.idle();
        assertTrue(message().startsWith("A actualização não é possível neste momento"));
        assertNull(shadowOf(menu).getNextStartedActivity());

        counted(menu, 0);
        // Output for Downloads item 1 is captured, so the checks can match both the installer
        // Intent's Uri and the written bytes.
        Uri download = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(menu.getContentResolver()).registerOutputStream(download, saved);
        update.performClick();
        Fixture.idle();
        Intent install = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(download, install.getData());
        assertArrayEquals(apk, saved.toByteArray());
    }

    /**
     * Writes the flag through its own connection with a bound argument, and closes it before the
     * next click.
     */
    private static void counted(WMenu menu, int inventariado) {
        DB_Empresa db = new DB_Empresa(menu, MainMod.DB_EmpresaName);
        db.open();
        db.Database().execSQL("Update ProdutosInventario set Inventariado=? Where Codigo='P001'", new Object[] { inventariado });
        db.close();
    }

    /**
     * Takes the latest dialog; the cast fails if that dialog is not an AlertDialog.
     */
    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
