/*
 * Launches the app by hand, outside the test suite, to look at its first screen. The stub update
 * server is started on the port taken from the server_base_url string. The first launcher activity
 * the package manager resolves is built, and the main looper is advanced 500 ms. The visible texts
 * of the window and of any showing dialog are printed, and both are drawn into one bitmap saved as
 * a PNG. The server is stopped in a finally block even when launching or drawing fails.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.List;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import sytiantong.server.SYUpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the manifest's launcher activity under Robolectric, with the
 * update/report server stand-in running. Prints the visible texts and writes target/start-screen.png.
 * Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // 首页的动画不停地请求新帧: 帧只在时钟前进时运行
        ShadowChoreographer.setPaused(true);
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
        // The port is the text after the last colon of the base URL, so a value ending in ":8080"
        // gives 8080; a URL without an explicit port makes parseInt throw.
        SYUpdateServer server = new SYUpdateServer(new File("stubs/server/data"), Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        server.start();
        try {
            // Limiting the intent to this package resolves only the app's own launcher activity.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            // Only the first match is used; with no launcher activity, get(0) throws.
            Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
            // setup drives create, start, postCreate, resume and visible, so the window has a
            // laid-out decor view.
            Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
            // Advancing the clock 500 ms runs posted work, and the paused choreographer's frames,
            // due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either size
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            System.out.println("== " + launcher.getSimpleName());
            printTexts(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is considered, and only while it is still showing.
            if (dialog != null && dialog.isShowing()) {
                View top = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(top);
                // Shifts the canvas by half the size difference, centring the dialog over the
                // screen before drawing it.
                canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screen: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first, skipping GONE and INVISIBLE views together with all their
     * children, and prints each non-empty TextView, which includes buttons and edit fields.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
