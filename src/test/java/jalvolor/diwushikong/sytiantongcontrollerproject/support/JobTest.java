package jalvolor.diwushikong.sytiantongcontrollerproject.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;

/**
 * Base of the job tests: the server stand-in runs where the app's setting points, every permission a
 * user would grant is granted, and screens are opened from the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Box.DeviceShadow.class)
public abstract class JobTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Tests use the Robolectric application for preferences, permissions and started intents.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void openTheApp() {
        // 首页的动画不停地请求新帧: 帧只在时钟前进时运行
        ShadowChoreographer.setPaused(true);
        // 铃声等 raw 资源: 媒体播放器按 1 秒的音频处理
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Run with -DshowLog to send Robolectric's log to standard output.
        if (System.getProperty("showLog") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user has agreed to the privacy policy on an earlier start. */
    protected void agreed() {
        app.getSharedPreferences("Jalvolor_STbox_isFast", 0).edit().putBoolean("isFast", true).commit();
    }

    protected ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // setup alone leaves posted work queued. idle lets the first 20 ms of it run.
        idle();
        return home;
    }

    /** Connects the box to a Home screen the way a user does: search screen, tap, bond. */
    protected ActivityController<HomeActivity> connectedHome(Box box) {
        agreed();
        ActivityController<HomeActivity> home = home();
        click(home.get(), jalvolor.diwushikong.sytiantongcontrollerproject.R.id.ll_apphome_701Id);
        ActivityController<? extends Activity> search = open(home.get());
        // Home is paused and stopped as it would be behind the search screen, then resumed below
        // once that screen finishes.
        home.pause().stop();
        await("box listed", () -> {
            // The box advertises again on every poll, so it is still heard if scanning starts
            // after the first one.
            box.advertise();
            return ((android.widget.ListView) search.get().findViewById(jalvolor.diwushikong.sytiantongcontrollerproject.R.id.listViewId)).getCount() > 0;
        });
        android.widget.ListView list = search.get().findViewById(jalvolor.diwushikong.sytiantongcontrollerproject.R.id.listViewId);
        list.performItemClick(list.getChildAt(0), 0, 0);
        box.bonded();
        await("search screen closes once connected", () -> search.get().isFinishing());
        search.pause().stop().destroy();
        home.restart().start().resume();
        idle();
        return home;
    }

    /** A connected box whose satellite link is up. */
    protected ActivityController<HomeActivity> linkedHome(Box box) {
        ActivityController<HomeActivity> home = connectedHome(box);
        box.push(box.status(3, true, 0, 60, 1));
        await("satellite linked", () -> SYSingleManger.sharedCenter().connectTT_flg);
        return home;
    }

    /** Opens the screen the activity just started. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> open(Activity from) {
        // Some screens are started from the application context rather than the activity, so that
        // queue is checked second.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("a screen was started", intent);
        try {
            // Only explicit intents work here: an intent without a component throws here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Dials a number on the dial pad in front. */
    protected static void dial(Activity activity, String number) {
        for (char c : number.toCharArray()) {
            // '*' maps to key 10 and '#' to key 11, and digits map to themselves. For example,
            // "1*" clicks linearlayout_1 then linearlayout_10. Any other character gives an id
            // that is not found, and click's assertion fails.
            int key = c == '*' ? 10 : c == '#' ? 11 : c - '0';
            click(activity, activity.getResources().getIdentifier("linearlayout_" + key, "id", activity.getPackageName()));
        }
    }

    /** The screen the app started next, from any activity or the application. */
    protected Intent started(Activity from) {
        // Unlike open, peeking leaves the intent in the queue.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent != null ? intent : shadowOf(app).peekNextStartedActivity();
    }

    /** The title of the latest alert the app showed, or "" when the latest dialog has none. */
    protected static String alertTitle() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View title = d == null ? null : d.findViewById(jalvolor.diwushikong.sytiantongcontrollerproject.R.id.tv_alertdialog_titleId);
        // Returns "" both when there is no dialog and when it lacks the title view.
        return title == null ? "" : ((TextView) title).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        v.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // The main looper's clock moves forward 20 ms, running what falls due. Choreographer
        // frames are paused, so they advance only with this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the app's threads and the main looper run until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        // The 15 s limit is wall-clock time. Each round moves the looper clock 20 ms and sleeps 5
        // ms so the app's own threads get to run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for: " + what);
    }

    /** From now on, what the app's threads throw is recorded here instead of reaching the app's handler. */
    protected static List<Throwable> recordCrashes() {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // This replaces the default handler for the whole process and is never restored here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /** A private field of the app's object, as the screen holds it. */
    protected static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, so fields inherited from a
            // superclass are not found.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static SYBleSingMangerUtils manager() {
        return SYBleSingMangerUtils.sharedCenter();
    }

    protected static boolean linked() {
        return SYSingleManger.sharedCenter().connectBLE_flg;
    }
}
