/*
 * Walks the app screen by screen: run builds each activity from the intent the previous one
 * started, hands its decor view to show, acts for the user where a state is set, then asks
 * waitForNextScreen for the next intent until that gives null. show and printTexts share one
 * counter, so a screen's console heading and its PNG carry the same number. The chooser step sets
 * chosen, and the notice step on a later start screen needs it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;

import backend.BackendServer;
import de.dravafen.lottoapp.ChooseFedStateActivity;
import de.dravafen.lottoapp.StartScreenActivity;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.customviews.CustomSpinner;

/**
 * The app as a user opens it, on Robolectric as its host: with the backend stand-in on the port
 * the bundled settings name, the launcher's activity starts, time passes as a user waits, and each
 * screen the app opens is printed with what it shows and saved as a screenshot in target/screens.
 * It stops where the app waits for the user; with -Dstart.state=NAME the user chooses that state
 * in the chooser (and closes the notice that the host has no Google Play services).
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final File screens = new File("target/screens");
    /**
     * Raised by show before printing, so numbering starts at 1 and every file named Dialog gets
     * its own number.
     */
    private int count = 0;

    @Test
    public void run() throws Exception {
        // Stays null when the port is taken, so the finally block stops only a server this run
        // started.
        BackendServer server = null;
        try {
            server = new BackendServer(BackendServer.DEFAULT_PORT, new File("stubs/backend/files"));
            server.start();
            System.out.println("backend stand-in started on " + server.address());
        } catch (BindException e) {
            System.out.println("backend stand-in already running on port " + BackendServer.DEFAULT_PORT);
        }
        // Fixed before the first activity starts, so every run has the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        screens.mkdirs();
        String state = System.getProperty("start.state");
        boolean chosen = false;
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            while (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                show(activity.getWindow().getDecorView(), screen.getSimpleName());
                Dialog notice = ShadowDialog.getLatestDialog();
                // Only after the choice; with no state given, a showing notice instead ends the
                // run in waitForNextScreen.
                if (activity instanceof StartScreenActivity && chosen && notice != null && notice.isShowing()) {
                    show(notice.getWindow().getDecorView(), "Dialog");
                    System.out.println("  the user closes the notice");
                    // Left showing, the notice would make waitForNextScreen stop the run.
                    notice.cancel();
                }
                if (activity instanceof ChooseFedStateActivity && state != null) {
                    System.out.println("  the user chooses " + state);
                    ((CustomSpinner) activity.findViewById(R.id.fedStateSpinner)).setSelection(state);
                    activity.findViewById(R.id.confirmButton).performClick();
                    // Cleared so the choice is made once; a chooser that opens again waits for the
                    // user.
                    state = null;
                    chosen = true;
                }
                intent = waitForNextScreen(activity);
            }
        } finally {
            if (server != null) server.stop();
        }
        System.out.println("the app waits for the user; screenshots in " + screens);
    }

    /**
     * At most 150 rounds of 200 ms app time and 50 ms real sleep: 30 s for the app, 7.5 s or more
     * of wall time. A started activity wins over a showing dialog, and null means the app waits
     * for the user.
     */
    private Intent waitForNextScreen(Activity activity) throws Exception {
        for (int i = 0; i < 150; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(dialog.getWindow().getDecorView(), "Dialog");
                return null;
            }
            if (activity.isFinishing()) return null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        return null;
    }

    private void show(View root, String name) throws IOException {
        // Runs pending main-thread work first, so layout has sized the views before their width
        // and height are read.
        shadowOf(Looper.getMainLooper()).idle();
        count++;
        System.out.println("screen " + count + ": " + name);
        printTexts(root, "  ");
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Count 3 and StartScreenActivity give 03-StartScreenActivity.png.
            File file = new File(screens, String.format("%02d-%s.png", count, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot " + file);
        }
    }

    private void printTexts(View view, String indent) {
        // Skips INVISIBLE and GONE views and everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getSelectedItem() != null) {
            System.out.println(indent + "chosen: " + ((android.widget.AdapterView<?>) view).getSelectedItem());
        }
        // An AdapterView's item views are not walked, since its selected item was printed above;
        // the indent never grows, so the output stays flat at every depth.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
