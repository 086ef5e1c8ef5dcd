/*
 * Boots the host and its stub server before each test. Each test starts with onAir at 0 and a
 * station config with metadata on and no schedule. Screens opened through open and live are
 * tracked so that closeAll and the teardown can close them. until runs the host in 50 ms steps
 * until a condition holds or 20 seconds pass. controls inflates the controls notification so tests
 * can read and click its views.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the host for each test, opens the screens as the app does and closes them after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /**
     * Most tests run their steps once on each of these screens.
     */
    static final List<Class<? extends Activity>> SCREENS = List.of(MainActivity.class, HomeActivity.class);

    StubServer server;
    Application app;
    /**
     * Controllers of the screens still open; closeAll takes them through pause, stop and destroy,
     * in that order.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        server = Host.boot();
        server.onAir = 0;
        // Every test starts with metadata on and an empty programation array.
        server.config("85", station("\"metadata\":1", ""));
        app = RuntimeEnvironment.getApplication();
    }

    /** A station's config with the given metadata flag and schedule entries. */
    static String station(String metadata, String programation) {
        // {stub} stands for the stub server's base address. google is empty and instagram is the
        // text "null", so neither item appears in the drawer.
        return "[{\"name\":\"Radio Test\",\"stream_url\":\"{stub}/stream\",\"twitter\":\"twitter.com/test\","
                + "\"face\":\"facebook.com/test\",\"google\":\"\",\"instagram\":\"null\",\"web\":\"www.test.example\","
                + "\"show_prog\":1,\"fixed_color\":0," + metadata + ",\"show_image\":1,\"programation\":[" + programation + "]}]";
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void close() {
        closeAll();
        // Clears the config and sets onAir to -1 after the screens are closed.
        server.config("85", null);
        server.onAir = -1;
    }

    void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Clearing the list keeps a later closeAll from destroying the same controllers again.
        opened.clear();
    }

    /** Opens the screen, as the only one open. */
    <T extends Activity> T open(Class<T> screen) {
        // Earlier screens are closed first, so only one screen plays the stream at a time.
        closeAll();
        // setup runs the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the screen and waits until it plays the stream. */
    <T extends Activity> T live(Class<T> screen) throws InterruptedException {
        T activity = open(screen);
        until(() -> "EN VIVO".equals(text(activity, R.id.state)));
        return activity;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // 20,000,000,000 ns is 20 seconds. nanoTime is used because it is not affected by changes
        // to the wall clock.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Host.run(50);
        }
        // Checking once more makes a timeout fail with an assertion, while a condition that turned
        // true on the last step still passes.
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The controls notification, its collapsed view as the status bar shows it. */
    View controls() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // Returns null when no notification with id 1 is posted; otherwise the collapsed
        // RemoteViews are inflated into a detached frame.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }
}
