/*
 * Checks how the station config served by the stub server is used: stored preferences, screen
 * captions and drawer items, handling of an empty or malformed config, falling back to the stored
 * stream when the config request fails, and choosing the programme on air and the per-day schedule
 * list. One test moves the default time zone so that its schedule entries stay within the day. The
 * zone is saved when each test instance is made and restored after every test.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.programation.Programation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigTest extends ScreenTestBase {

    /**
     * JUnit makes a new instance for each test, so this holds the zone as it was before that
     * test's body ran.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theConfigReachesThePreferencesTheNameAndTheDrawer() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            // The config gives the stream as {stub}/stream, and the stored value has the stub
            // server's base address in place of the placeholder.
            assertEquals(server.base() + "/stream", prefs().getString("streamUrl", ""));
            assertEquals("twitter.com/test", prefs().getString("twitter", ""));
            assertTrue(prefs().getBoolean("show_prog", false));
            assertEquals("Radio Test", text(activity, R.id.radio_name_banner));
            // The banner is asserted at once, but this caption is waited for because it is only
            // expected to match some time later.
            until(() -> "Radio Test".equals(text(activity, R.id.tv_radio_name)));
            Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            // The config sets face, web and show_prog, so these three items are visible; google is
            // "" and instagram is the text "null", so those two are hidden.
            assertTrue(drawer.findItem(R.id.nav_facebook).isVisible());
            assertTrue(drawer.findItem(R.id.nav_web).isVisible());
            assertTrue(drawer.findItem(R.id.nav_prog).isVisible());
            assertFalse(drawer.findItem(R.id.nav_google_plus).isVisible());
            assertFalse(drawer.findItem(R.id.nav_instagram).isVisible());
        }
    }

    @Test
    public void anEmptyConfigSaysSoAndBadJsonStoresNothing() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // An empty array gives the screen no station, which it reports in the artist line.
            server.config("85", "[]");
            Activity activity = open(screen);
            until(() -> "Configuracion incompleta".equals(text(activity, R.id.tv_artist)));
            // The JSON is cut off before its closing brace and bracket, so it cannot be parsed.
            server.config("85", "[{\"name\":\"Radio Test\"");
            open(screen);
            until(() -> "Datos incorrectos".equals(ShadowToast.getTextOfLatestToast()));
            // Nothing may be stored, either from the empty config or from the unparsable one.
            assertTrue(prefs().getAll().isEmpty());
        }
    }

    @Test
    public void aNetworkErrorGoesOnWithTheStoredStream() throws Exception {
        // The stream is stored first, so the screen has something to play once the config request
        // fails.
        prefs().edit().putString("streamUrl", server.base() + "/stream").apply();
        String base = System.getProperty("stub.base");
        // Nothing listens on port 1 of the local host, so every request built from this base
        // fails; the property is restored afterwards even if a screen fails.
        System.setProperty("stub.base", "http://127.0.0.1:1");
        try {
            for (Class<? extends Activity> screen : SCREENS) {
                live(screen);
            }
        } finally {
            System.setProperty("stub.base", base);
        }
    }

    /** A schedule entry of today (or of another day) from start to end minutes after now. */
    private static String entry(String name, int start, int end, boolean today) throws Exception {
        // Times are formatted in the default zone, which the on-air test shifts before it calls
        // this.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        JSONObject json = new JSONObject().put("name", name).put("image", "prog_noche.png").put("show_image", 1);
        json.put("start", hours.format(System.currentTimeMillis() + start * 60000L));
        json.put("end", hours.format(System.currentTimeMillis() + end * 60000L));
        String[] days = {"domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado"};
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes the array. For example,
        // Monday gives 2 and then 1, which is "lunes".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < days.length; i++) {
            // With today true, only today's flag is 1. With today false, every other day is 1 and
            // today is 0.
            json.put(days[i], (i == day) == today ? 1 : 0);
        }
        return json.toString();
    }

    @Test
    public void theProgrammeOnAirIsChosenByWeekdayAndTimeAndGivesNameAndCover() throws Exception {
        // Noon here, so that the entries stay within the day.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // For example, if the UTC hour is 15, the zone becomes GMT-03:00 and the local hour is 12,
        // so offsets of thirty minutes either side cannot cross midnight; %+03d writes the sign
        // and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        // The first entry ends exactly now, the second is scheduled on other days, and only the
        // third starts now on today, so only its name should show.
        server.config("85", station("\"metadata\":1", entry("Terminado", -30, 0, true) + ","
                + entry("Otro dia", -30, 30, false) + "," + entry("En el aire", 0, 30, true)));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            until(() -> "En el aire".equals(text(activity, R.id.tv_radio_name)));
            // The programme's image name is joined to this image base because show_image is 1.
            until(() -> "https://app.instream.audio/image/prog_noche.png".equals(
                    ReflectionHelpers.getField(activity, "coverUrl")));
        }
        // Without its own image the programme takes the song's cover, looked up once while the song
        // stays, through the one queue of the screen, which ends with it.
        server.config("85", station("\"metadata\":1",
                entry("Sin imagen", 0, 30, true).replace("\"show_image\":1", "\"show_image\":0")));
        for (Class<? extends Activity> screen : SCREENS) {
            // Waiting after closing lets the dispatcher threads of earlier screens end before the
            // baseline is counted.
            closeAll();
            Host.run(500);
            long threads = volleyThreads();
            Activity activity = live(screen);
            until(() -> String.valueOf((Object) ReflectionHelpers.getField(activity, "coverUrl")).contains("/art/700x700/"));
            // The search count must stay the same through nine seconds of host time, which shows
            // the cover is not looked up again while the song stays the same.
            int searches = server.searches.get();
            Host.run(9000);
            assertEquals(searches, server.searches.get());
            // A single Volley RequestQueue starts four network dispatchers by default, so at most
            // one new queue is allowed.
            assertTrue(volleyThreads() <= threads + 4);
            closeAll();
            // Once the screen is closed, its dispatchers must end.
            until(() -> volleyThreads() <= threads);
        }
    }

    /**
     * Counts the live threads that are Volley network dispatchers.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void theScheduleScreenListsEachDaysProgrammes() throws Exception {
        // The entries are saved straight to the database without any config: one runs on Monday
        // only, the other on Sunday only.
        new Programation(new JSONObject("{\"name\":\"Matinal\",\"start\":\"07:00\",\"end\":\"09:30\",\"lunes\":1,"
                + "\"martes\":0,\"miercoles\":0,\"jueves\":0,\"viernes\":0,\"sabado\":0,\"domingo\":0}")).save();
        new Programation(new JSONObject("{\"name\":\"Domingo\",\"start\":\"10:00\",\"end\":\"12:00\",\"lunes\":0,"
                + "\"martes\":0,\"miercoles\":0,\"jueves\":0,\"viernes\":0,\"sabado\":0,\"domingo\":1}")).save();
        DaysTabActivity days = Robolectric.buildActivity(DaysTabActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) days.findViewById(android.R.id.content)).getChildAt(0);
        TabLayout tabs = (TabLayout) root.getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // The tabs start on Monday. Monday (2) gives (2+5)%7 = 0, and Sunday (1) gives 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(today, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        assertEquals(1, list.getAdapter().getCount());
        // Each row is the start, " - ", the end, two spaces, then the name.
        assertEquals("07:00 - 09:30  Matinal", list.getAdapter().getItem(0));
        tabs.getTabAt(6).select();
        assertEquals("10:00 - 12:00  Domingo", list.getAdapter().getItem(0));
        // Tab 2 is Wednesday, and no entry runs on that day.
        tabs.getTabAt(2).select();
        assertEquals(0, list.getAdapter().getCount());
    }
}
