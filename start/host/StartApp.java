/*
 * Drives one scripted session of the app on Robolectric. Host.boot readies the stub server, stream
 * media info and the bound PlayerService, then start opens a screen and alternates actions with
 * Host.run. Host.run advances the looper so that posted work and server replies land before show
 * reads the screen. show prints the visible state, notifications, latest toast and dialog, and
 * saves a PNG. It then opens and shows, recursively, every explicit activity the step started.
 * deliver feeds each push to the messaging service and prints the notification posted under id
 * 1243.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.MainActivity;
import com.tt.inovanex.R;
import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): opens HomeActivity, or MainActivity with -Dscreen=main, against the stub
 * server, lets it run for -Dseconds (25), then taps each view, controls notification button or
 * drawer entry named in -Dtap (comma-separated ids, 5 s each). After each step it prints what the
 * screen shows and writes a PNG of it under target/; a screen that a tap opens is shown and printed
 * too. Last it delivers the push messages of -Dpush ("key=value,key=value;..." each) and prints the
 * notification each posts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boot must come first, because it routes https to the stub server and registers
        // PlayerService for bindService before setup lets the activity bind.
        Host.boot();
        Class<? extends Activity> screen = "main".equals(System.getProperty("screen"))
                ? MainActivity.class : HomeActivity.class;
        // setup() runs the lifecycle through create, start and resume, so the screen is laid out
        // before time runs.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // With no -Dseconds this is 25000 ms, which Host.run spends as 500 steps of 50 ms.
        Host.run(Integer.getInteger("seconds", 25) * 1000L);
        show(activity, "start");
        // An unset -Dtap splits into one empty string, which the check below skips.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            // getIdentifier gives 0 when the name has no id resource in the app's package.
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            View view = activity.findViewById(id);
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The player's controls are looked up under notification id 1; this is null when none
            // is posted.
            Notification controls = shadowOf(manager).getNotification(1);
            // Only when the screen lacks the view are the controls' RemoteViews inflated into a
            // throwaway FrameLayout, so that a notification button with that id can be found and
            // clicked.
            if (view == null && controls != null) {
                view = controls.contentView.apply(activity.getApplicationContext(), new FrameLayout(activity)).findViewById(id);
            }
            if (view != null) {
                view.performClick();
            } else {
                ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
            }
            Host.run(5000);
            show(activity, tap);
        }
        for (String push : System.getProperty("push", "").split(";")) {
            if (!push.isEmpty()) {
                deliver(activity, push);
            }
        }
        // Finishing and then running the looper briefly lets work posted by the close run before
        // the test ends.
        activity.finish();
        Host.run(500);
    }

    /** Hands a push message, "key=value,key=value", to the app's messaging service, as Firebase would. */
    private static void deliver(Activity activity, String push) throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (String pair : push.split(",")) {
            // The split is at the first '=', so "url=a=b" gives key url and value a=b; a pair
            // without '=' makes substring(0, -1) throw.
            message.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // startCommand calls onStartCommand with flags 0 and startId 1, after create.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Host.run(3000);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service posted nothing under id 1243, posted is null and the print below throws.
        Notification posted = shadowOf(manager).getNotification(1243);
        System.out.println("== push " + push);
        System.out.println("  " + posted.extras.get(Notification.EXTRA_TITLE) + " / "
                + posted.extras.get(Notification.EXTRA_TEXT) + "; abre " + shadowOf(posted.contentIntent).getSavedIntent());
        // The expanded view is printed only when the notification has one, reporting whether its
        // image view is shown.
        if (posted.bigContentView != null) {
            View big = posted.bigContentView.apply(activity.getApplicationContext(), new FrameLayout(activity));
            System.out.println("  vista: " + texts(big) + "imagen "
                    + (big.findViewById(R.id.image).getVisibility() == View.VISIBLE ? "visible" : "oculta"));
        }
    }

    private static void show(Activity activity, String step) throws Exception {
        // isFinishing marks a screen that closed itself during the step.
        System.out.println("== " + activity.getClass().getSimpleName() + " after " + step
                + (activity.isFinishing() ? " (closed)" : ""));
        // Only the player layout has tv_artist and the fields below; any other screen prints all
        // its visible texts.
        if (activity.findViewById(R.id.tv_artist) != null) {
            for (int id : new int[]{R.id.radio_name_banner, R.id.tv_radio_name, R.id.tv_artist, R.id.tv_song,
                    R.id.state, R.id.action_record}) {
                System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                        + ((TextView) activity.findViewById(id)).getText());
            }
            View error = activity.findViewById(R.id.errorView);
            System.out.println("  errorView: " + (error.getVisibility() == View.VISIBLE
                    ? ((TextView) activity.findViewById(R.id.errorTitle)).getText() + " / "
                    + ((TextView) activity.findViewById(R.id.errorMessage)).getText() : "oculta"));
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            StringBuilder drawer = new StringBuilder();
            // Hidden menu items are skipped; each shown title ends with " | ".
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    drawer.append(menu.getItem(i).getTitle()).append(" | ");
                }
            }
            System.out.println("  drawer: " + drawer);
        } else {
            System.out.println("  " + texts(activity.getWindow().getDecorView()));
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications without a custom content view are not printed.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.contentView != null) {
                View content = notification.contentView.apply(activity.getApplicationContext(), new FrameLayout(activity));
                System.out.println("  notification: " + texts(content));
            }
        }
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        // The latest dialog may come from an earlier step, so only a dialog still showing is
        // printed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  diálogo: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the w400dp-h720dp qualifiers;
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name holds only class and step, so a step repeated in -Dtap overwrites its earlier
        // PNG; the target directory must already exist.
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + "-" + step + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + png);
        // This drains the started-activity queue. Each explicit intent is built as its activity,
        // run for 3 s and shown as step + "-opened", so a chain of screens is followed. Implicit
        // intents are only printed.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  abre: " + started + " " + started.getExtras());
            if (started.getComponent() != null) {
                Activity opened = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
                Host.run(3000);
                show(opened, step + "-opened");
                opened.finish();
            }
        }
    }

    /** The texts of the visible text views under view. */
    private static String texts(View view) {
        // INVISIBLE and GONE views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // For example, a layout holding a visible "A" and a gone "B" gives "A | ".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
