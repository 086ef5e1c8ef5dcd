/*
 * Drives the home screen by chaining three steps. start fetches the station's config from the
 * backend and stores it in the default shared preferences; onGetConfigReady then builds a Config,
 * starts an 8-second schedule timer and asks the view to start the player. The view's player
 * callbacks start or stop a 20-second poll of the stream's ICY metadata: each new title becomes
 * latestSong, and its cover comes from the programme on air or from an iTunes search by artist.
 * Both timers run off the main thread and hand view work to runOnUiThread. stop must be called
 * when the screen closes.
 */
package com.tt.inovanex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.utils.IcyStreamMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * HomeActivity's logic: the station's config and schedule, the stream's metadata and the cover
 * art, handed to the view through its methods.
 */
public class HomePresenter {

    private final String TAG = getClass().getSimpleName();
    private final HomeActivity view;
    private final SharedPreferences sharedPref;
    private final RequestQueue queue;
    /**
     * Stays null until onGetConfigReady sets it; onMetaDataReceived reads config.showMeta, so
     * metadata handling relies on the config having been loaded first.
     */
    private Config config;
    private Song latestSong;
    /**
     * p is the programme found on the latest schedule tick and lastP the one from the tick before;
     * comparing their ids lets the task set a cover only when the programme changes. Both are
     * written on the main thread only.
     */
    private Programation p, lastP;
    /**
     * Artist of the last iTunes lookup the schedule task started, so a programme without its own
     * image does not search the same artist on every 8-second tick.
     */
    private String searchedArtist;
    private Timer programmationTimer, metadataTimer;
    private IcyStreamMeta streamMeta;
    /**
     * The last raw stream title. It starts empty, so the first title a poll gets counts as new; it
     * is written from the metadata timer's thread and cleared by onPlayerPause.
     */
    private String lastSong = "";

    public HomePresenter(HomeActivity view) {
        this.view = view;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(view);
        queue = Volley.newRequestQueue(view);
    }

    public void start() {
        getConfig();
    }

    public void stop() {
        // Answers still on their way reach no closed screen, and the queue's threads end.
        queue.cancelAll(request -> true);
        // Stops the queue's dispatch threads after the pending requests were cancelled above.
        queue.stop();
        stopMetadataListener();
        // Null when no config ever became ready, since only onGetConfigReady creates the schedule
        // timer.
        if (programmationTimer != null) {
            programmationTimer.cancel();
        }
    }

    public Song getLatestSong() {
        return latestSong;
    }

    public void onPlayerStartPlaying() {
        startMetadataListener();
    }

    public void onPlayerPause() {
        // A cleared title makes the next poll show the song again.
        lastSong = "";
        stopMetadataListener();
    }

    public void onPlayerStop() {
        onPlayerPause();
    }

    /**
     * Unlike pause, lastSong is kept, so once playback starts again the same title is not handed
     * to the view a second time.
     */
    public void onPlayerError() {
        stopMetadataListener();
    }

    private String key(int id) {
        return view.getString(id);
    }

    /**
     * Stores the station's config and schedule, as MainActivity.getConfig does; every value is read
     * before anything is stored, so bad JSON leaves nothing stored.
     */
    private void getConfig() {
        String url = "https://app.instream.audio/api/config/" + key(R.string.radio_id);
        queue.add(new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONArray jsonArray = new JSONArray(response);
                // An empty array stores nothing and shows the message in the artist field; the
                // player is not started.
                if (jsonArray.length() == 0) {
                    view.showArtist("Configuracion incompleta");
                    return;
                }
                JSONObject meta = jsonArray.getJSONObject(0);
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString(key(R.string.radioName), meta.getString("name"));
                edit.putString(key(R.string.streamUrl), meta.getString("stream_url"));
                edit.putString(key(R.string.twitter), meta.getString("twitter"));
                edit.putString(key(R.string.face), meta.getString("face"));
                edit.putString(key(R.string.google), meta.getString("google"));
                edit.putString(key(R.string.instagram), meta.getString("instagram"));
                // "web" is optional and is stored as an empty string when absent; every other
                // getString here throws when its key is missing.
                edit.putString(key(R.string.web), meta.has("web") ? meta.getString("web") : "");
                // The stored id is parsed from the same string resource that built the request
                // url.
                edit.putInt(key(R.string.radioId), Integer.valueOf(key(R.string.radio_id)));
                // The flags arrive as integers, and only 1 means true; 0 or any other number
                // stores false.
                edit.putBoolean(key(R.string.fixedColor), meta.getInt("fixed_color") == 1);
                edit.putBoolean(key(R.string.metadata), meta.getInt("metadata") == 1);
                // Stored under a literal key rather than a resource string; a config without
                // "show_prog" stores false.
                edit.putBoolean("show_prog", meta.has("show_prog") && meta.getInt("show_prog") == 1);
                edit.putBoolean(key(R.string.show_image), meta.getInt("show_image") == 1);
                // Without a "programation" array the schedule stored by an earlier config stays in
                // place.
                if (meta.has("programation")) {
                    Programation.storeProgramation(meta.getJSONArray("programation"));
                }
                // apply updates the in-memory preferences at once and writes to disk later, so
                // onGetConfigReady already reads the new values.
                edit.apply();
                onGetConfigReady();
            } catch (JSONException e) {
                Log.e(TAG, "config", e);
                Toast.makeText(view, "Datos incorrectos", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // With a stream url stored by an earlier config the radio starts anyway.
            if (!sharedPref.getString(key(R.string.streamUrl), "").equals("")) {
                onGetConfigReady();
            }
        }));
    }

    private void onGetConfigReady() {
        // Both flags default to true when no config has ever been stored.
        config = new Config(sharedPref.getBoolean(key(R.string.metadata), true),
                sharedPref.getBoolean(key(R.string.show_image), true));
        view.onGetConfigReady(config);
        // The timer is created once, so a second config answer does not add another schedule task;
        // the first run comes at once (delay 0).
        if (programmationTimer == null) {
            programmationTimer = new Timer();
            programmationTimer.scheduleAtFixedRate(new ProgramationTask(), 0, 8 * 1000);
        }
        view.startRadioPlayer();
    }

    /**
     * Every 8 s: the programme on air names the radio and gives the cover once per programme, its
     * own or, where it shows none, the song's, looked up again when its artist changes; without a
     * programme the station's name is shown.
     */
    private class ProgramationTask extends TimerTask {
        @Override
        public void run() {
            view.runOnUiThread(() -> {
                p = Programation.getProgrammation();
                if (p != null) {
                    view.showRadioName(p.getName());
                    if (p.showImage()) {
                        // For example, with lastP id 3 and p id 3 nothing is reloaded; when p
                        // becomes id 4 the new programme's image is shown.
                        if (lastP == null || !lastP.getId().equals(p.getId())) {
                            view.onImageUrlFound("https://app.instream.audio/image/" + p.getImage());
                        }
                    } else if (latestSong != null && (lastP == null || !lastP.getId().equals(p.getId())
                            || !latestSong.artist.equals(searchedArtist))) {
                        searchedArtist = latestSong.artist;
                        getImage(latestSong.artist);
                    }
                } else {
                    view.showRadioName(sharedPref.getString(key(R.string.radioName), "Desconocido"));
                }
                // lastP is set even when nothing is on air, so a programme that starts after a gap
                // counts as new.
                lastP = p;
            });
        }
    }

    /**
     * The url is checked before the old timer is cancelled, so a malformed url leaves any running
     * poll untouched and starts none.
     */
    private void startMetadataListener() {
        String streamUrl = sharedPref.getString(key(R.string.streamUrl), "");
        streamMeta = new IcyStreamMeta();
        try {
            streamMeta.setStreamUrl(new URL(streamUrl));
        } catch (MalformedURLException e) {
            Log.e(TAG, "mal url:" + streamUrl);
            return;
        }
        stopMetadataListener();
        metadataTimer = new Timer();
        // The first poll comes after 100 ms, and each later one 20 s after the previous one ended,
        // since schedule uses a fixed delay.
        metadataTimer.schedule(new MetadataTask(streamMeta), 100, 20000);
    }

    private void stopMetadataListener() {
        if (metadataTimer != null) {
            // A cancelled Timer cannot take new tasks, which is why startMetadataListener always
            // builds a new one; a poll already running is not interrupted.
            metadataTimer.cancel();
        }
    }

    /**
     * Polls the stream's metadata; a new title reaches the view, and a first poll without
     * metadata shows the unavailable error.
     */
    private class MetadataTask extends TimerTask {
        private final IcyStreamMeta meta;
        private boolean first = true;

        MetadataTask(IcyStreamMeta meta) {
            this.meta = meta;
        }

        @Override
        public void run() {
            try {
                // Runs on the timer's thread, so the network read never blocks the screen.
                meta.refreshMeta();
                // The whole raw title is compared, so a change of either artist or song alone
                // counts as a new song.
                if (!lastSong.equals(meta.getStreamTitle())) {
                    lastSong = meta.getStreamTitle();
                    onMetaDataReceived(utf8(meta.getArtist()), utf8(meta.getTitle()));
                }
            } catch (IOException e) {
                Log.e(TAG, "metadata", e);
            }
            // The check also runs after an IOException, so a first poll that threw shows the error
            // whenever no metadata was got.
            if (first && !meta.isMetadataGot()) {
                view.runOnUiThread(view::showUnavailableError);
            }
            first = false;
        }
    }

    /** The stream's text holds UTF-8 bytes read as ISO-8859-1. */
    private static String utf8(String text) {
        // For example, the UTF-8 bytes C3 A9 read as ISO-8859-1 give the two characters "Ã©";
        // taking the same bytes back and decoding them as UTF-8 gives "é".
        return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private void onMetaDataReceived(String artist, String song) {
        // Set on the timer's thread and read by the schedule task on the main thread.
        latestSong = new Song(artist, song);
        view.runOnUiThread(() -> {
            view.hideErrorView();
            // When the config hides metadata, a fixed live-streaming text replaces the artist and
            // the song.
            if (!config.showMeta) {
                view.showDefaultLiveStreaming24hs();
            } else {
                view.showArtist(artist);
                view.showSong(song);
            }
            // A programme on air gives the cover itself.
            if (p == null) {
                getImage(artist);
            }
        });
    }

    /**
     * The first iTunes result's art for the artist, asked for at 700x700; none gives null.
     */
    private void getImage(String artist) {
        // The artist is URL-encoded so that spaces and accents survive in the query; "Los Lobos"
        // becomes "Los+Lobos".
        String url = "https://itunes.apple.com/search?term=" + URLEncoder.encode(artist);
        queue.add(new StringRequest(Request.Method.GET, url, response -> {
            String art = null;
            try {
                // A body without "results" throws and leaves art null, so the view gets null just
                // as it does for an empty result list.
                JSONArray results = new JSONObject(response).getJSONArray("results");
                if (results.length() > 0) {
                    // The size inside the 100-pixel art url is swapped, so ".../100x100bb.jpg"
                    // becomes ".../700x700bb.jpg"; a url without "100x100" is passed on unchanged.
                    art = results.getJSONObject(0).getString("artworkUrl100").replace("100x100", "700x700");
                }
            } catch (JSONException e) {
                Log.d(TAG, "El json dio error cuando buscaba imagenes");
            }
            // A network error never reaches this line, so the view keeps its current cover in that
            // case.
            view.onImageUrlFound(art);
        }, error -> Log.e(TAG, "itunes", error)));
    }
}
