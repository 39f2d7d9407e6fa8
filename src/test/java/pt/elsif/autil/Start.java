/*
 * Follows the app's launch path as Android's launcher does, after granting every permission the
 * app asks for. It builds each activity from the intent the previous one started and stops when an
 * activity starts nothing, or after ten activities. It then draws the last window, with any dialog
 * still showing centred on top, into a bitmap saved as target/start.png. Finally it prints the
 * screen's class and title and every visible non-empty text.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: launches the app as Android's launcher does, follows the screens it opens,
 *  saves the last one as target/start.png and prints its texts. Run: mvn -B -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainMod.checkPermissions(app)); // the user accepts what the app asks for
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("pt.elsif.autil");
        Activity activity = null;
        // The loop ends when an activity starts no further screen; the limit of 10 stops a chain
        // that keeps starting activities.
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(c, intent).setup().get();
            // Running the main looper lets posted work finish, so a screen started from a posted
            // task is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what makes draw produce real pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog(); // an alert over the screen, drawn in its middle
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (top != null) {
            // Centres the dialog on the screen: a 320×470 screen with a 280×200 dialog shifts the
            // canvas by (20, 135).
            canvas.translate((b.getWidth() - top.getWidth()) / 2f, (b.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printTexts(root);
        if (top != null) printTexts(top);
    }

    /**
     * A depth-first walk that prints each shown TextView with text. Buttons and EditTexts are
     * TextViews, so their labels and contents are printed as well.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
