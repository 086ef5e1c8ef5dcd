/*
 * Records the stream's raw bytes into a timestamped .mp3 file on external storage. startRecord
 * reads the url and starts a thread that copies the stream until stopRecord clears the flag, the
 * stream ends or an error occurs. Listener calls are posted to the main looper: start once the
 * connection opens, progress once per elapsed second, finish at the end; a failure deletes the
 * file and resets the button instead.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the station's stream, as the config stored its url, into a new file on external
 * storage, off the main thread; the listener hears of it on the main thread.
 */
public class AudioRecorder {

    public interface RecorderListener {
        void onStartRecord(TextView textView);

        void onProgressRecord(int recordTime);

        /** fileName is relative to the external storage directory. */
        void onFinishRecord(TextView textView, String fileName);
    }

    private final Context context;
    private final RecorderListener listener;
    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by stopRecord on the calling thread and read by the recording thread on each loop,
     * hence volatile.
     */
    private volatile boolean recording = false;

    public AudioRecorder(Context context, RecorderListener listener, TextView textView) {
        this.context = context;
        this.listener = listener;
        this.textView = textView;
    }

    public void startRecord() {
        final String streamUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.streamUrl), "");
        // Year, month, day, an underscore, then hour, minute and second; Locale.US keeps the
        // digits ASCII on any device.
        final String fileName = "grabacion_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp3";
        // Set before the thread starts, so a stopRecord called right afterwards is not
        // overwritten.
        recording = true;
        new Thread(() -> record(streamUrl, fileName)).start();
    }

    public void stopRecord() {
        recording = false;
    }

    private void record(String streamUrl, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(streamUrl).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                handler.post(() -> listener.onStartRecord(textView));
                long start = System.currentTimeMillis();
                int seconds = 0;
                byte[] buffer = new byte[8192];
                int n;
                // A stop takes effect once the current read returns; the 10-second read timeout
                // bounds how long a stalled stream can delay that.
                while (recording && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Whole seconds since the copy began; progress is posted only when this number
                    // changes, so at most once a second.
                    int recorded = (int) ((System.currentTimeMillis() - start) / 1000);
                    if (recorded != seconds) {
                        seconds = recorded;
                        handler.post(() -> listener.onProgressRecord(recorded));
                    }
                }
            } finally {
                // By this point try-with-resources has already closed both streams.
                con.disconnect();
            }
            // Reached both when stopRecord was called and when the server ended the stream.
            handler.post(() -> listener.onFinishRecord(textView, fileName));
        } catch (IOException e) {
            Log.e("AudioRecorder", "No se pudo grabar " + streamUrl, e);
            // A failed open, read or write deletes the partial file.
            file.delete();
            // The button is given back, ready to try again.
            handler.post(() -> {
                textView.setTag(0);
                textView.setClickable(true);
                textView.setText("Grabar");
                Toast.makeText(context, "No se pudo grabar", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
