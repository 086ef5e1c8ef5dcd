package host;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.tt.inovanex.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the app, set up in Robolectric, the host here: the stub server behind the
 * app's https addresses, a decoder for its streams (Robolectric's MediaPlayer plays what it is told
 * about) and PlayerService behind bindService.
 */
public class Host {

    public static StubServer boot() throws IOException {
        // start gives the process's one server, so boot may run in every test.
        StubServer server = StubServer.start();
        for (String path : new String[]{"/stream", "/plain"}) {
            // A duration of Integer.MAX_VALUE ms keeps the stream from ending; preparing takes 300
            // ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + path),
                    new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 300));
        }
        // Frames at the display's 60 per second.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.setupService(PlayerService.class);
        // bindService for PlayerService then connects to this one service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        return server;
    }

    /** Runs the main looper for about millis of real time, its clock keeping pace. */
    public static void run(long millis) throws InterruptedException {
        // Steps of 50 ms round up: millis 120 runs 150 ms; 0 runs nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Sleeping lets threads on real time, like the server's stream, keep pace.
            Thread.sleep(50);
        }
    }
}
