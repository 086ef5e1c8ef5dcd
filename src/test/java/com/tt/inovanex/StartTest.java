package com.tt.inovanex;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ScreenTestBase {

    @Test
    public void theScreenSubscribesBindsTheServiceAsksForTheBatteryExemptionAndLoads() {
        server.config("85", "[]");
        for (Class<? extends Activity> screen : SCREENS) {
            // The log is cleared for each screen, so a subscription logged by an earlier screen
            // cannot satisfy the check for this one.
            ShadowLog.clear();
            Activity activity = open(screen);
            assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                    .anyMatch(log -> log.msg.equals("subscribeToTopic " + app.getString(R.string.radio_id))));
            assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
            // The battery request must be the first activity this screen started, because
            // getNextStartedActivity takes from the front of the queue.
            Intent battery = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
            assertEquals(app.getString(R.string.state_loading), text(activity, R.id.state));
        }
    }

    @Test
    public void withoutTheBatterySettingsASnackbarTellsWhatToDo() {
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that no registered activity resolves, so the battery settings request
        // fails.
        shadowOf(app).checkActivities(true);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            TextView snackbar = activity.findViewById(R.id.snackbar_text);
            assertTrue(snackbar.getText().toString().startsWith("Para permitir funcionar en 2do plano"));
        }
    }
}
