/*
 * Runs the radio app's main screen: it loads the station config from a remote endpoint, stores it
 * in SharedPreferences, and drives a bound PlayerService that plays the stream URL read back from
 * those preferences. The service reports player state as local broadcasts with a STATUS extra, and
 * the screen mirrors that state in its labels, play button, equalizers and a controls
 * notification, while connectivity broadcasts pause, resume or restart playback. Two timers share
 * the activity's fields: one re-reads the stream's ICY metadata every 20 s and pushes changed
 * titles to the UI, and the other checks the programme entry every 8 s and chooses the cover. A
 * cover is either the entry's image or artwork found by searching for the current artist. Each
 * cover is blurred into the background, and its palette tints the toolbar, the control bars and
 * the system bars.
 */
package com.tt.inovanex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;
import com.tt.inovanex.image_process.BlurBuilder;
import com.tt.inovanex.interfaces.PlayerStatusListeners;
import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.utils.AudioRecorder;
import com.tt.inovanex.utils.IcyStreamMeta;
import com.tt.inovanex.utils.NetworkUtils;
import com.tt.inovanex.utils.NotificationUtils;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the drawer's item listener, the AudioRecorder's callback target and the player's
 * status listener; the status callbacks are reached through myBroadCastReceiver.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,AudioRecorder.RecorderListener,PlayerStatusListeners {

    ///*****VARIABLES*****/
    private TextView tv_artist, tv_song,tv_radio_name;
    private ImageView btn_play;
    /**
     * Mirrors the player state as reported by the status callbacks; GlideResourceReady reads it to
     * decide whether a new cover also refreshes the notification.
     */
    private boolean isPlaying=false;
    //Declaro el service
    private PlayerService mService;
    private CircularProgressView pb;
    private LinearLayout container_volume;
    private LinearLayout container_actions;
    private AudioRecorder audioRecorder;
    /**
     * Action names handed to NotificationUtils for the notification's close and play/pause
     * buttons.
     */
    public static String NOTIFICATION_INTENT_CLOSE= "fmlauni.radio.notification.media.INTENT_CLOSE";
    public static String NOTIFICATION_INTENT_PLAY_PAUSE = "fmlauni.radio.notification.media.INTENT_PLAYPAUSE";
    private ImageView image_cover;
    private ImageView image_cover_main;
    private ImageView actionAddFavourite;
    /**
     * Last URL passed to onImageFound, or null for the default background; it is stored with each
     * new favourite.
     */
    private String coverUrl;
    private SeekBar volumeSeekbar;
    private AudioManager audioManager;
    private BroadcastReceiver mInternetConnectivityChangeReceiver, myBroadCastReceiver;
    private NavigationView navigationView;
    private EqualizerView equalizer;
    /**
     * Loaded from preferences in onGetConfigReady (default true). When false, the artist and song
     * labels show fixed on-air text instead of stream metadata.
     */
    private boolean metadataActive;
    private MetadataTask metadataTask;
    /**
     * Set straight from the config response in getConfig. It stays false until a response is
     * parsed, so until then buildNotification always shows the fixed on-air text.
     */
    private boolean showMeta;
    private IcyStreamMeta streamMeta;
    /**
     * Loaded from preferences in onGetConfigReady (default true). When false, onImageFound always
     * uses the bundled background instead of a remote cover.
     */
    private boolean showImage;
    private SharedPreferences sharedPref;
    private boolean mDestroyed;
    private boolean mBound;
    // One queue for the screen's requests, stopped in onDestroy.
    private RequestQueue queue;
    /**
     * Receives the local "PLAY" and "CLOSE" broadcasts registered in onCreate: "PLAY" toggles
     * playback through actionPlay, and "CLOSE" finishes the screen.
     */
    private BroadcastReceiver notReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("pablo",intent.getAction());
            if (intent.getAction().equals("PLAY")) {
                actionPlay();
            }
            if (intent.getAction().equals("CLOSE")) {
                finish();
            }
        }
    };


    /**
     * Builds the screen, binds PlayerService and registers the receivers. Playback itself starts
     * later, either through getConfig in onStart or through a connectivity change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        queue = Volley.newRequestQueue(this);
        // onDestroy pauses the application's Glide requests; a screen opened again resumes them.
        Glide.with(getApplicationContext()).resumeRequests();

        //FCM
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.radio_id));
        try {
            // Only whether a token exists is logged, never its value; a failure here is caught so
            // that startup continues.
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.e("Firbase id login", "Refreshed token available: " + (token != null));
        }catch (Exception e){
            e.printStackTrace();
        }

        // BANNER //
        boolean showBanner = getResources().getString(R.string.muestraImagen).equals("true");
        // BANNER //
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so that the drawer toggle can attach to it; the empty
        // title keeps its text blank.
        setSupportActionBar(toolbar);
        setTitle("");

        /*** INICIALIZO VARIABLES ***/
        initializeBroadCastReceiver();
        // registerReceivers below needs both receiver fields, so initializeBroadCastReceiver and
        // this call must run before it.
        netConnectionAvailabilityBroadCastReceiver();
        // BIND_AUTO_CREATE creates the service if needed. mService and mBound are set only in
        // onServiceConnected, which then shows the loading state and starts the metadata listener.
        bindService(new Intent(this, PlayerService.class), mConnection, Context.BIND_AUTO_CREATE);

        /*** REGISTER RECEIVERS ***/
        registerReceivers(mInternetConnectivityChangeReceiver,myBroadCastReceiver);
        pb = findViewById(R.id.pb);
        equalizer = findViewById(R.id.equalizer);
        // Hidden and stopped until onMyPlayerStartPlaying shows it.
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        image_cover = findViewById(R.id.cover);
        image_cover_main = findViewById(R.id.cover_main);
        container_volume = findViewById(R.id.container_volume);
        container_actions = findViewById(R.id.container_actions);
        tv_artist = findViewById(R.id.tv_artist);
        tv_song = findViewById(R.id.tv_song);
        btn_play = findViewById(R.id.btn_play);
        // Stays hidden until the loading, playing or error state makes it visible.
        btn_play.setVisibility(View.GONE);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPlay();
            }
        });

        actionAddFavourite = findViewById(R.id.actionAddFavourite);
        // Shown only while playing; pause and stop hide it again.
        actionAddFavourite.setVisibility(View.GONE);
        actionAddFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddFavourite();
            }
        });

        /*** CONFIGURO NAV BAR  ***/
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Shows the bundled background and derives the theme colors from it before any cover is
        // known.
        onImageFound(null);
        configureVolumeBar();

        // Every config, drawer, favourite and metadata method reads this; the onImageFound call
        // above does not need it.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        /*** LISTENERS ***/
        findViewById(R.id.actionSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            }
        });

        // The tag holds the record state: 0 means idle and 1 means recording. actionRecord reads
        // it and flips it.
        findViewById(R.id.action_record).setTag(0);
        // An alpha of 180 out of 255 leaves the background about 70% opaque; the theme and record
        // callbacks reuse the same value.
        findViewById(R.id.action_record).getBackground().setAlpha(180);
        findViewById(R.id.action_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionRecord((TextView)view);
            }
        });
        // The recorder is given the record button so that its callbacks receive it as a TextView
        // to update.
        audioRecorder =new AudioRecorder(this,this,findViewById(R.id.action_record));

//BANNER/////
        pb.setVisibility(View.VISIBLE);
        View headerView = navigationView.getHeaderView(0);
        if(!showBanner) {
            headerView.findViewById(R.id.iv_image_banner).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.iv_image_banner).setVisibility(View.VISIBLE);
        }

        // One receiver is registered under two filters. The single unregisterReceiver call in
        // onDestroy removes it for both.
        LocalBroadcastManager.getInstance(this).registerReceiver(notReceiver,
                new IntentFilter("PLAY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notReceiver,
                new IntentFilter("CLOSE"));
        final EqualizerView equalizer2 = findViewById(R.id.equalizer2);
        equalizer2.animateBars();
        tv_radio_name= findViewById(R.id.tv_radio_name);

        if(true){ ////CAMBIAR PARA ANIMAR EL LOGO
            // Fades the logo from 10% to full opacity over 1000 ms after a 50 ms offset, repeating
            // forever; fillAfter keeps the last frame between runs.
            AlphaAnimation animation=new AlphaAnimation(0.1f, 1.0f);
            animation.setDuration(1000);
            animation.setStartOffset(50);
            animation.setFillAfter(true);
            animation.setRepeatCount(Animation.INFINITE);
            findViewById(R.id.tilt).startAnimation(animation);
        }


        // Runs on every creation, so the battery prompt appears again on each launch until the
        // exemption is granted.
        checkDozeMode();


    }

    /**
     * On API 23 and above, if the package is not exempt from battery optimizations, asks the
     * system to exempt it. If no activity handles that request, shows a persistent snackbar whose
     * button opens the general battery-optimization settings instead.
     */
    private void checkDozeMode(){
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName="fmlauni.radio";
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e){

                    String message ="Para permitir funcionar en 2do plano a "+getString(R.string.app_name)+", desactiva la optimización de batería para esta app.";
                    Snackbar snackbar = Snackbar
                            .make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_INDEFINITE)
                            .setAction("ACEPTAR", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException er){
                                        Toast.makeText(MainActivity.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                    // Changing message text color
                    View snackbarView = snackbar.getView();
                    // Red background with white text, up to 4 lines, so that the long message is
                    // not cut off.
                    snackbarView.setBackgroundColor(Color.parseColor("#DE0019"));
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                    textView.setMaxLines(4);
                    snackbar.show();
                }
            }
        }
    }

    /**
     * The connectivity action is a sticky broadcast, so the connectivity receiver also gets the
     * current state right after registering, with isInitialStickyBroadcast true.
     */
    protected void registerReceivers(BroadcastReceiver connectivityReceiver, final BroadcastReceiver myBroadCastReceiver){
        //LOCAL BROADCAST RECEIVER
        LocalBroadcastManager.getInstance(this).registerReceiver(
                myBroadCastReceiver,
                new IntentFilter("my_broad_cast_receiver")
        );

        //NETWORK CONNECTIVITY CHANGE RECEIVER
        registerReceiver(
                connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
    }

    /**
     * Must mirror registerReceivers: the player receiver is removed from LocalBroadcastManager and
     * the connectivity receiver from the context.
     */
    protected void unRegisterReceivers(BroadcastReceiver connectivityReceiver, final BroadcastReceiver myBroadCastReceiver){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myBroadCastReceiver);
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Creates the receiver for the service's local "my_broad_cast_receiver" broadcasts. It maps
     * the STATUS extra onto the matching player callback, so the UI follows the service's state.
     */
    private void initializeBroadCastReceiver() {
        // BROADCAST RECEIVER RECEIVES MESSAGE FROM SERVICE CLASS AND INVOKE CORRESPONDING CALLBACK
        myBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent playerIntent) {
                Log.d("ExoPlayerTesting", "MainActivity -> Broadcast Message  Received!");
                // Statuses are ignored until onServiceConnected sets mBound, and again once the
                // service disconnects or onDestroy unbinds.
                if (mBound == true) {
                    switch (playerIntent.getStringExtra("STATUS")) {
                        case "onStartPlaying":
                            onMyPlayerStartPlaying();
                            break;
                        case "onPlayerPause":
                            onMyPlayerPause();
                            break;
                        case "onPlayerStop":
                            onMyPlayerStop();
                            break;
                        case "onPlayerError":
                            onMyPlayerError();
                            break;
                        // The recording statuses are accepted but do nothing here; the recorder's
                        // own callbacks update the record button.
                        case "onStartRecording":
                            break;
                        case "onStopRecording":
                            break;
                        case "onRecordingError":
                            break;
                    }
                }
            }

        };

    }

    /**
     * Creates the connectivity receiver. Offline, it stops playback and shows the error view.
     * Online, it either only shows loading, for the first sticky delivery, or resumes and restarts
     * the player, for a real change.
     */
    protected void netConnectionAvailabilityBroadCastReceiver() {
        //NETWORK CONNECTIVITY CHANGE RECEIVER METHOD INVOCATION
        mInternetConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                int netStatus = NetworkUtils.getConnectivityStatusInt(context);
                // A status of 0 is handled as offline; any other value counts as connected.
                if (netStatus == 0) {
                    Log.d("NetConnectivityStatus", "Not Available");
                    pauseRadioPlayer();
                    findViewById(R.id.errorView).setVisibility(View.VISIBLE);
                    onMyPlayerLoading();
                    showErrorView(getString(R.string.no_connection),getString(R.string.reconectiong));
                } else {
                    // The first delivery after registering only shows the loading state, because
                    // playback is started by onGetConfigReady once the config arrives.
                    if (isInitialStickyBroadcast()) {
                        findViewById(R.id.errorView).setVisibility(View.GONE);
                        onMyPlayerLoading();
                    } else {
                        Log.d("NetConnectivityStatus", "Available");
                        // A real reconnect: the service resumes its player, and startRadioPlayer
                        // then sets the URL and starts it, or binds the service if it is not bound
                        // yet.
                        resumeRadioPlayer();
                        findViewById(R.id.errorView).setVisibility(View.GONE);
                        startRadioPlayer();
                    }
                }
            }
        };
    }

    /**
     * Fetches the config on every start. startServiceProgramation returns at once if the programme
     * timer is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getConfig();
        startServiceProgramation();
    }

    /**
     * Shows the buffering state and refreshes the notification with isPlaying still at its old
     * value, then clears it; the play button stays visible so the user can retry.
     */
    void onMyPlayerLoading(){
        buildNotification();
        isPlaying=false;
        tv_song.setText(R.string.load_buffer);
        ((TextView)findViewById(R.id.state)).setText(getString(R.string.state_loading));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        equalizer.stopBars();
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the UI to the live state and starts the metadata listener, which replaces any
     * metadata timer that is still running.
     */
    @Override
    public void onMyPlayerStartPlaying(){
        Log.d(TAG,"onMyPlayerStartPlaying");
        ((TextView)findViewById(R.id.state)).setText(getString(R.string.state_live));
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_play));
        findViewById(R.id.equalizer2).setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        isPlaying=true;
        btn_play.setClickable(true);
        btn_play.setActivated(true);
        btn_play.setBackgroundResource(R.mipmap.ic_stop);
        tv_artist.setVisibility(View.VISIBLE);
        tv_song.setVisibility(View.VISIBLE);
        equalizer.setVisibility(View.VISIBLE);
        equalizer.animateBars();
        actionAddFavourite.setVisibility(View.VISIBLE);
        // The notification reuses the last known artist, song and cover until new metadata or a
        // new cover arrives.
        updateNotification(artist,song,R.mipmap.ic_launcher,artImage);
        startMetadataListener();
    }

    /**
     * Pause and stop lead to the same UI. Clearing lastSong makes the next metadata reading count
     * as new, so the labels refill after a restart.
     */
    @Override
    public void onMyPlayerPause() {
        ((TextView)findViewById(R.id.state)).setText(getString(R.string.pause));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        isPlaying=false;
        btn_play.setBackgroundResource(R.mipmap.ic_play);
        tv_artist.setVisibility(View.INVISIBLE);
        tv_song.setVisibility(View.INVISIBLE);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        actionAddFavourite.setVisibility(View.GONE);
        lastSong="";
        updateNotification(artist,song,R.mipmap.ic_launcher,artImage);
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_stop));
        stopMetadataListener();
    }
    /**
     * Same steps as onMyPlayerPause: the play icon, hidden labels, stopped equalizer and no
     * metadata timer.
     */
    @Override
    public void onMyPlayerStop() {
        ((TextView)findViewById(R.id.state)).setText(getString(R.string.pause));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        isPlaying=false;
        btn_play.setBackgroundResource(R.mipmap.ic_play);
        tv_artist.setVisibility(View.INVISIBLE);
        tv_song.setVisibility(View.INVISIBLE);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        actionAddFavourite.setVisibility(View.GONE);
        lastSong="";
        updateNotification(artist,song,R.mipmap.ic_launcher,artImage);
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_stop));
        stopMetadataListener();
    }

    /**
     * Rebuilds the notification, shows the unavailable message chosen by the current connectivity
     * and stops metadata polling.
     */
    @Override
    public void onMyPlayerError() {
        Log.d(TAG,"onMyPlayerError");
        buildNotification();
        showUnavailableError();
        stopMetadataListener();
    }

    /**
     * Called from the metadata timer thread and from MetadataTask, so the UI work is posted to the
     * main thread. The song and artist fields are updated even when metadataActive hides them.
     */
    public void onMetaDataReceived(final String streamArtist,final String streamTitle){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fresh metadata means the stream is reachable, so any error banner goes away.
                findViewById(R.id.errorView).setVisibility(View.GONE);
                song = streamTitle.trim();
                artist = streamArtist.trim();
                try {
                    // The stream text is re-decoded on the assumption that it holds UTF-8
                    // bytes read as ISO-8859-1. Re-encoding as ISO-8859-1 recovers those
                    // bytes. It is decoded once here, for the labels, notifications,
                    // favourites and the art search alike.
                    song = new String(song.getBytes("ISO-8859-1"), "UTF-8");
                    // Example: "é" sent as the UTF-8 bytes C3 A9 but read as ISO-8859-1 arrives as
                    // "Ã©"; getBytes("ISO-8859-1") gives back C3 A9, and decoding those bytes as
                    // UTF-8 yields "é".
                    artist = new String(artist.getBytes("ISO-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    song = String.format(song, "UTF-8");
                    artist = String.format(artist, "UTF-8");
                }
                // With metadata off, the labels keep the fixed text even though the fields hold
                // the real values.
                if(!metadataActive) { //Muestro una firma
                    tv_artist.setText("EN VIVO | ON AIR");
                    tv_song.setText("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
                    tv_song.setSelected(true);
                }else {
                    tv_artist.setText(artist);
                    tv_song.setText(song);
                }
                tv_artist.setSelected(true);
                tv_song.setSelected(true);
                // Without an active programme entry, the cover follows the song: artwork is
                // searched by the new artist. With an entry, MyTimerTask chooses the cover.
                if(p==null) {
                    getImage(song, artist);
                }
            }
        });
    }

    private void onGetMetadataFail() {
        showUnavailableError();
    }

    /**
     * Checks the active network: with a connection the stream is reported as not broadcasting, and
     * without one the no-connection text is shown.
     */
    private void showUnavailableError(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo network = connMgr.getActiveNetworkInfo();
        // A null active network, which means no connection, counts as offline, as does a network
        // that is neither connected nor connecting.
        boolean haveConnection = (network != null && network.isConnectedOrConnecting())?true:false;
        if(haveConnection){
            showUnavailableError("No estamos transmitiendo ahora", "Intenta nuevamente más tarde");
        }else {
            showUnavailableError(getString(R.string.no_connection),getString(R.string.reconectiong));
        }
    }

    /**
     * Puts the screen into the error state: the banner with the given texts, the spinner and the
     * live equalizer hidden, and the play button shown for a retry.
     */
    private void showUnavailableError(String title,String message){
        findViewById(R.id.errorView).setVisibility(View.VISIBLE);
        showErrorView(title,message);
        pb.setVisibility(View.GONE);
        tv_song.setText("NO HAY TRANSMISIÓN");
        ((TextView)findViewById(R.id.state)).setText("ESTADO ERROR");
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        equalizer.stopBars();
    }
    /**
     * Only sets the banner texts; callers decide whether the banner is visible.
     */
    private void showErrorView(String title, String message) {
        ((TextView)findViewById(R.id.errorTitle)).setText(title);
        ((TextView)findViewById(R.id.errorMessage)).setText(message);
    }

    /**
     * Static counter that numbers MyTimerTask instances in the logs; being static, it keeps
     * counting across activity instances.
     */
    static int testId=0;
    /**
     * Starts the programme timer only once per activity, since the running flag is never cleared.
     * The first run happens immediately, then every 8000 ms.
     */
    private void startServiceProgramation(){
        if(running) return;
        running = true;
        programmationTimer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        programmationTimer.scheduleAtFixedRate(myTimerTask,0,8*1000);
    }


    /**
     * Each tick reads the active programme entry on the UI thread. It sets the radio name and
     * changes the cover only when the entry or, without an entry image, the artist has changed
     * since the last tick.
     */
    private class MyTimerTask extends TimerTask {
        /**
         * Takes the next static counter value, so each task logs its own number.
         */
        int i=testId++;

        @Override
        public void run() {
            Log.e("pablo","runing task "+i+"...");
            // The Timer thread must not touch views, so the whole check is posted to the main
            // thread, where p and lastP are also read by other methods.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored in the field p, so onMetaDataReceived can tell whether an entry is
                    // active.
                    p = Programation.getProgrammation();
                    if(p!=null) {
                        tv_radio_name.setText(p.getName());
                        if(p.showImage()){
                            // The entry's image name is appended to the image path of the config
                            // host.
                            String url = "https://app.instream.audio/image/"+p.getImage();
                            // The cover is reloaded only when the active entry changes. Every
                            // tick loads fresh objects from the database, so the entries are
                            // compared by id.
                            if(lastP==null || !lastP.getId().equals(p.getId())){
                                onImageFound(url);

                            }
                        }else if(lastP==null || !lastP.getId().equals(p.getId()) || !artist.equals(searchedArtist)){
                            // While the active entry shows no image, the cover follows the current
                            // song's artwork: it is looked up again when the entry or the artist
                            // changes.
                            searchedArtist = artist;
                            getImage(song,artist);
                        }
                    } else {
                        // Without an active entry, the station name saved from the config is
                        // shown, or "Desconocido" if none is saved.
                        tv_radio_name.setText(sharedPref.getString(getString(R.string.radioName), "Desconocido"));
                    }
                    // Remembered for the next tick's id comparison; a null here forces the next
                    // entry found to load its cover.
                    lastP=p;
                }
            });
        }
    }
    /***
     * Programation methods
     */
    Programation p=null;
    /**
     * Entry seen on the previous tick; compared by id with the current one.
     */
    Programation lastP=null;
    /**
     * Artist whose artwork was last requested by the timer. It starts as null, so the first
     * comparison always triggers a search.
     */
    String searchedArtist;
    /**
     * Guards startServiceProgramation, which onStart and onGetConfigReady both call, against
     * creating a second timer.
     */
    boolean running = false;
    /**
     * GETs the station config for this radio id and expects a JSON array whose first object holds
     * the settings. A good response is written to preferences and starts playback. A failed
     * request falls back to the stored config, but only if a stream URL was saved before.
     */
    private void getConfig(){
        String url = "https://app.instream.audio/api/config/"+getString(R.string.radio_id);
        Log.d(TAG, url);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // An empty array means the station has no config: a message is shown
                            // and playback is not started.
                            if(jsonArray.length()==0){
                                tv_artist.setText("Configuracion incompleta");
                                return;
                            }
                            // Only the first object is used; any further elements are ignored.
                            JSONObject meta = jsonArray.getJSONObject(0);
                            Log.e("asd",meta.toString());
                            //Guardo la programacion
                            if(meta.has("programation")){
                                // The programme list is handed to Programation, from which
                                // MyTimerTask reads the active entry.
                                Programation.storeProgramation(meta.getJSONArray("programation"));
                            }

                            //busco el resto de la info
                            int radioId = Integer.valueOf(getString(R.string.radio_id));
                            // getString throws JSONException when a key is missing, which the
                            // catch below turns into the "Datos incorrectos" toast; nothing is
                            // saved in that case.
                            String streamUrl = meta.getString("stream_url");
                            String radioName = meta.getString("name");
                            String twitter = meta.getString("twitter");
                            String face = meta.getString("face");
                            String google = meta.getString("google");
                            String instagram = meta.getString("instagram");
                            // show_prog and web are optional and default to false and an empty
                            // string; the integer flags below are required and count as true only
                            // when they equal 1.
                            Boolean showProg = meta.has("show_prog") ? (meta.getInt("show_prog")==1?true:false) : false;
                            String web = meta.has("web")?meta.getString("web"):"";
                            boolean fixedColor = meta.getInt("fixed_color")==1?true:false;
                            showMeta = meta.getInt("metadata")==1?true:false;
                            // This local only goes to preferences; the showImage field is
                            // refreshed from them in onGetConfigReady.
                            boolean showImage = meta.getInt("show_image")==1?true:false;
                            SharedPreferences.Editor edit=sharedPref.edit();
                            edit.putString(getString(R.string.radioName), radioName);
                            edit.putString(getString(R.string.streamUrl), streamUrl);
                            edit.putString(getString(R.string.twitter), twitter);
                            edit.putString(getString(R.string.face), face);
                            edit.putString(getString(R.string.google), google);
                            edit.putString(getString(R.string.instagram), instagram);
                            edit.putString(getString(R.string.web), web);
                            edit.putInt(getString(R.string.radioId), radioId);
                            edit.putBoolean(getString(R.string.fixedColor), fixedColor);
                            edit.putBoolean(getString(R.string.metadata), showMeta);
                            edit.putBoolean("show_prog",showProg);
                            edit.putBoolean(getString(R.string.show_image), showImage);
                            // apply writes asynchronously, but the in-memory values are visible at
                            // once, so onGetConfigReady can read them right away.
                            edit.apply();
                            onGetConfigReady();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Datos incorrectos", Toast.LENGTH_SHORT).show();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An empty saved stream URL means no config has ever loaded, and the screen stays
                // in its loading state.
                if(!sharedPref.getString(getString(R.string.streamUrl), "").equals("")) {
                    onGetConfigReady();
                }
            }
        });
// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Applies the saved config to the screen and then starts the programme timer and the player.
     * metadataActive must be loaded before the labels are filled.
     */
    private void onGetConfigReady(){
        ((TextView)findViewById(R.id.radio_name_banner)).setText(sharedPref.getString(getString(R.string.radioName), "Radio ONLINE"));
        // Both flags default to true when no config has been saved yet.
        metadataActive = sharedPref.getBoolean(getString(R.string.metadata), true);
        showImage = sharedPref.getBoolean(getString(R.string.show_image), true);
        if(p==null)
            tv_radio_name.setText(sharedPref.getString(getString(R.string.radioName), "Desconocido"));
        hideItemsOnDrawer();
        if(!metadataActive) { //Muestro una firma
            tv_artist.setText("EN VIVO | ON AIR");
            tv_song.setText("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
            tv_song.setSelected(true);
        }else{
            tv_artist.setText(artist);
            tv_song.setText(song);
        }
        startServiceProgramation();
        // Starts or binds the service; with the service bound, it passes in the stream URL just
        // saved.
        startRadioPlayer();
    }

    /**
     * Shows each social entry only when a link is stored and shows the programme entry only when
     * show_prog was 1.
     */
    private void hideItemsOnDrawer(){

        String face = sharedPref.getString(getString(R.string.face), "");
        String google = sharedPref.getString(getString(R.string.google), "");
        String twitter = sharedPref.getString(getString(R.string.twitter), "");
        String instagram = sharedPref.getString(getString(R.string.instagram), "");
        String web = sharedPref.getString(getString(R.string.web), "");
        boolean showProg = sharedPref.getBoolean("show_prog",false);
        Menu nav_Menu = navigationView.getMenu();
        // The literal text "null" is also treated as missing, which is what getString returns for
        // a JSON null value.
        if(face.equals("") || face.equals("null")){
            nav_Menu.findItem(R.id.nav_facebook).setVisible(false);
        }else{
            nav_Menu.findItem(R.id.nav_facebook).setVisible(true);
        }

        if(google.equals("") || google.equals("null")){
            nav_Menu.findItem(R.id.nav_google_plus).setVisible(false);
        }else{
            nav_Menu.findItem(R.id.nav_google_plus).setVisible(true);
        }

        if(twitter.equals("") || twitter.equals("null")){
            nav_Menu.findItem(R.id.nav_twitter).setVisible(false);
        }else{
            nav_Menu.findItem(R.id.nav_twitter).setVisible(true);
        }

        if(instagram.equals("") || instagram.equals("null")){
            nav_Menu.findItem(R.id.nav_instagram).setVisible(false);
        }else{
            nav_Menu.findItem(R.id.nav_instagram).setVisible(true);
        }

        if(web.equals("") || web.equals("null")){
            nav_Menu.findItem(R.id.nav_web).setVisible(false);
        }else{
            nav_Menu.findItem(R.id.nav_web).setVisible(true);
        }
        //Check programacion
        if(!showProg){
            nav_Menu.findItem(R.id.nav_prog).setVisible(false);
        }else{
            nav_Menu.findItem(R.id.nav_prog).setVisible(true);
        }
    }
    /**
     * Toggles recording from the tag state on the button: idle (0) starts and marks it 1, anything
     * else stops and marks it 0.
     */
    private void actionRecord(TextView v){
        int status= (int)v.getTag();
        if(status==0) {
            // Clicks stay off until onStartRecord re-enables them, so a second tap cannot stop a
            // recording that has not started yet.
            v.setClickable(false);
            v.setText("Preparando");
            audioRecorder.startRecord();
            v.setTag(1);
        }else {
            // onFinishRecord then resets the label and asks whether to keep the file.
            audioRecorder.stopRecord();
            v.setTag(0);
        }
    }


    /**
     * Searches for the artist's artwork and shows the first result's artwork in a larger size. No
     * results or unreadable JSON fall back to the default background; a network error leaves the
     * current cover.
     */
    private void getImage(final String song, String artist) {
        // The query uses only the artist, so every song by the same artist gets the same first
        // result.
        String url = "https://itunes.apple.com/search?term="+URLEncoder.encode(artist);
        Log.e(TAG,"Busca imagen como: "+url);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject meta = new JSONObject(response);
                            JSONArray jsonArray = meta.getJSONArray("results");
                            if(jsonArray.length()>0){
                                String art = jsonArray.getJSONObject(0).getString("artworkUrl100");
                                // Example: an artwork URL ending in "100x100bb.jpg" becomes
                                // "700x700bb.jpg", the larger rendition that onImageFound loads.
                                art = art.replace("100x100","700x700"); //busco imagen grande
                                Log.d(TAG,"Encontro portada url: "+art);
                                onImageFound(art);
                            }else{
                                onImageFound(null);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG,"El json dio error cuando buscaba imagenes");
                            onImageFound(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged; coverUrl and the cover stay as they were.
                error.printStackTrace();
            }
        });
// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Toggles the shown song as a favourite. It matches by the trimmed song label: an existing row
     * is deleted and the heart is emptied; otherwise a row with the artist, song and current cover
     * URL is saved and the heart is filled.
     */
    private void onAddFavourite() {
        String artist = tv_artist.getText().toString().trim();
        String song = tv_song.getText().toString().trim();
        // An empty song label, as while loading, adds nothing.
        if(song.equals("")) return;
        // Only the first row with this song text is read, so only one matching row is removed per
        // tap.
        Favourite favourite = Select.from(Favourite.class).where(Condition.prop("song").eq(song)).first();
        if(favourite!=null){
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
            favourite.delete();
        }else{
            favourite = new Favourite(song,artist,coverUrl);
            favourite.save();
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));
        }

    }


    ///**********VOLUME BAR METHOS**************///
    private void configureVolumeBar() {
        // Ties the seek bar to the music stream volume. Any failure is logged and leaves
        // volumeSeekbar in whatever state it reached.
        try {
            volumeSeekbar = findViewById(R.id.volume_control);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar's range equals the device's music volume steps, so one bar step is one
            // volume step.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(
                                                     new SeekBar.OnSeekBarChangeListener() {
                                                         @Override
                                                         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                             // fromUser is not checked, so changes made in code,
                                                             // such as those from onKeyDown, also set the volume.
                                                             // Flag 0 changes it without the system volume UI.
                                                             audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                                                         }
                                                         @Override
                                                         public void onStartTrackingTouch(SeekBar seekBar) {}
                                                         @Override
                                                         public void onStopTrackingTouch(SeekBar seekBar) {}
                                                     });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Routes the hardware volume keys through the seek bar and returns true so the system does not
     * adjust the volume a second time.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int progress=volumeSeekbar.getProgress();
            // Example: at progress 7 of 15, volume up sets 8 and the listener applies volume step
            // 8. SeekBar clamps values outside its 0 to max range.
            volumeSeekbar.setProgress(progress + 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int progress=volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(progress - 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    ///**********DRAWER MENU METHOS**************///
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the first press shows a toast and a second
        // press within 3000 ms finishes the screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else {
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Presiona otra vez para cerrar la app", Toast.LENGTH_SHORT).show();

            // Clears the flag after 3 s, so a later single press asks again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 3000);
        }

    }
    /**
     * Set by the first back press and cleared by the delayed runnable in onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // One intent is built up front; only the social entries use it, with the stored link or a
        // fallback site as the "url" extra.
        Intent intent = new Intent(MainActivity.this, MyWebView.class);
        if (id == R.id.nav_twitter) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.twitter), "www.twitter.com"));
            startActivity(intent);
        } else if (id == R.id.nav_facebook) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.face), "www.facebook.com"));
            startActivity(intent);
        } else if (id == R.id.nav_google_plus) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.google), "plus.google.com"));
            startActivity(intent);
        } else if (id == R.id.nav_web) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.web), "google.com"));
            startActivity(intent);
        } else if (id == R.id.nav_instagram) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.instagram), "www.instagram.com"));
            startActivity(intent);
        } else if (id == R.id.nav_message) {
            startActivity(new Intent(MainActivity.this, MessageActivity.class));
        } else if (id == R.id.nav_favourites) {
            startActivity(new Intent(MainActivity.this, FavouriteList.class));
        } else if (id == R.id.nav_prog) {
            startActivity(new Intent(MainActivity.this, DaysTabActivity.class));
        } else if (id == R.id.nav_share) {
            // Shares the share text from the resources as plain text through the system chooser.
            String shareText=getResources().getString(R.string.shareUrl);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
        // The drawer closes after every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    ///*****************Service methods*************///
    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder is a local one from the same process, so the service object is read from it
        // directly; the screen then shows loading and starts polling metadata.
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            onMyPlayerLoading();
            startMetadataListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only an unexpected loss of the service lands here; mService is cleared so later
            // calls skip the service.
            mBound = false;
            mService = null;
        }

    };

    //*********************************************************************************************//
    //***************** Metodos para play/pause/stop de player ************************************//
    //*********************************************************************************************//
    public void actionPlay(){ //Reutilizo el mismo botón
        // One button both starts and stops the player, depending on whether the bound service
        // reports playing; with no service it always tries to start.
        if(mService!=null && mService.isPlayerPlaying()){
            pauseRadioPlayer();
        }else{
            startRadioPlayer();
        }
    }

    /**
     * Offline, only the error view is shown. With neither service nor binding, the service is
     * started and bound, and onServiceConnected follows. With the service bound, the saved stream
     * URL is set and played. The other combinations do nothing.
     */
    protected void startRadioPlayer() {
        int netStatus = NetworkUtils.getConnectivityStatusInt(this);
        if (netStatus == 0) {
            showSnackBar();
        } else {
            if(mService==null && mBound==false) {
                Intent play=new Intent(this, PlayerService.class);
                startService(play);
                bindService(play, mConnection, Context.BIND_AUTO_CREATE);
            }else if(mService!=null && mBound==true){
                mService.setUrl(sharedPref.getString(getString(R.string.streamUrl), ""));
                mService.startPlayer();
            }
        }
    }

    /**
     * Stopping serves as pause; without a service nothing happens.
     */
    protected void pauseRadioPlayer() {
        if(mService!=null)
            mService.stopPlayer();
    }

    /**
     * Lets the bound service resume playback after connectivity returns; without a service nothing
     * happens.
     */
    protected void resumeRadioPlayer() {
        if(mService!=null)
            mService.resumePlayerWhenNetConnectionAvailable();
    }

    /**
     * Both branches finish the screen; the player is stopped first when a service is bound.
     */
    protected  void stopRadioPlayer(){
        if(mService!=null){
            mService.stopPlayer();
            finish();
        }else{
            finish();
        }
    }

    /**
     * Shows the error view only; the texts already in it stay.
     */
    public void showSnackBar() {
        findViewById(R.id.errorView).setVisibility(View.VISIBLE);
    }

    /**
     * Releases the screen's resources in order: the player, the binding, all three receivers,
     * Glide's image loads, the Volley queue and finally the notification.
     */
    @Override
    protected void onDestroy() {
        stopRadioPlayer();
        // Unbinding only when bound avoids unbinding a connection that never connected or was
        // already released.
        if(mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        unRegisterReceivers(mInternetConnectivityChangeReceiver,myBroadCastReceiver);
        // The "PLAY" and "CLOSE" receiver goes too, or a later screen's notification buttons would
        // also reach this closed one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notReceiver);
        // Pauses the application-wide Glide requests; onCreate of a new screen resumes them.
        Glide.with(getApplicationContext()).pauseRequests();
        queue.stop();
        cancelNotification();
        super.onDestroy();
    }


    /**
     * Removes the notification and stops both timers before the activity finishes, so no timer
     * task posts to a closed screen.
     */
    @Override
    public void finish() {
        cancelNotification();
        stopMetadataListener();
        cancelProgrammationTask();
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the heart icon on each return, so changes made in the favourites list show up
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentSongIsFavourite();
    }

    private void currentSongIsFavourite(){
        // Compares with the decoded song field rather than the label, and an empty song matches
        // only a row saved with an empty song.
        Favourite favourite = Select.from(Favourite.class).where(Condition.prop("song").eq(song.trim())).first();
        if(favourite!=null){
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));
        }else{
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
        }
    }


    ///*****UTILS*****///
    public void onImageFound(final String url) {
        // Loads a cover into the main image. A null or empty URL, one of the listed cover URLs, or
        // showImage off loads the bundled background instead. Both paths blur the bitmap into the
        // background and derive theme colors from it.
        coverUrl=url;
        if(url==null || url.equals("") || url.equals("http://is3.mzstatic.com/image/thumb/Music/v4/13/98/33/13983315-bc47-cde5-3d86-009d9bc939de/source/700x700bb.jpg")
                || url.equals("http://is2.mzstatic.com/image/thumb/Music/v4/ef/7e/75/ef7e7501-ca3c-e5da-2c05-6402a72915a9/source/700x700bb.jpg")
                || url.equals("http://is2.mzstatic.com/image/thumb/Music6/v4/45/e4/a6/45e4a697-7edf-63f4-9bfc-fc5f952136bd/source/700x700bb.jpg")
                || url.equals("http://is3.mzstatic.com/image/thumb/Music71/v4/60/0c/3f/600c3fed-c99d-55d7-3926-34e1b16b7d24/source/700x700bb.jpg")
                || url.equals(" https://is1-ssl.mzstatic.com/image/thumb/Music62/v4/67/cb/79/67cb7902-6b7d-8e38-a32d-12381db6fa99/source/700x700bb.jpg")
                || !showImage){ //Si la url es nula o es alguna de las imagenes default, seteo el fondo de la radio
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(R.mipmap.fondo)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            foundImage = false;
                            // Returning false lets Glide handle the failure as usual.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            foundImage=false;
                            createPaletteAsync(resource);
                            // False means not consumed, so Glide also puts the bitmap into
                            // image_cover_main.
                            return GlideResourceReady(resource);
                        }
                    })
                    .into(image_cover_main);
        }else {
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            foundImage = false;
                            // Always false, so the failure is handled by Glide as usual.
                            return GlideOnLoadFailed(url);
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            // Marks the cover as a real one, so GlideResourceReady puts it in the
                            // notification instead of the fallback icon.
                            foundImage=true;
                            createPaletteAsync(resource);
                            return GlideResourceReady(resource);
                        }
                    })
                    .into(image_cover_main);
        }

    }

    private boolean GlideOnLoadFailed(String url){
        return false;
    }

    /**
     * Puts a blurred copy of the loaded cover into the background image. While playing, it also
     * refreshes the notification, using the cover itself only when foundImage is true. Always
     * returns false so that Glide still shows the sharp image.
     */
    private boolean GlideResourceReady(Bitmap resource){
        Bitmap bitmapBlur = BlurBuilder.blur(this,resource);
        image_cover.setImageBitmap(bitmapBlur);
        if(isPlaying){
            if(!foundImage){
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.iconobarra);
                updateNotification(artist,song,R.mipmap.ic_launcher,bm);
            }else {
                updateNotification(artist, song, R.mipmap.ic_launcher, resource);
            }
        }
        return false;
    }

    /**
     * Resolves to "MainActivity" here; it is set when the object is built, so every method can use
     * it.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * The palette is computed in the background and its listener runs on the main thread, where it
     * may touch views.
     */
    public void createPaletteAsync(Bitmap bitmap) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            // The parameter p is the palette, which hides the programme entry field p inside this
            // listener.
            public void onGenerated(Palette p) {
                // Use generated palette
                int defaultColor = ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark);
                int dominantColor = p.getDominantColor(defaultColor);
                int vibrantColor = p.getVibrantColor(defaultColor);
                int mutedColor = p.getMutedColor(defaultColor);
                int darkMutedColor = p.getDarkMutedColor(defaultColor);
                int lightVibrantColor = p.getLightVibrantColor(defaultColor);
                int darkVibrantColor = p.getDarkVibrantColor(defaultColor);
                // darkVibrantColor is the only color that setThemeColors applies. Each swatch
                // falls back to colorPrimaryDark when the palette lacks it.
                setThemeColors(dominantColor,vibrantColor,lightVibrantColor,mutedColor,darkMutedColor,darkVibrantColor);
            }
        });
    }

    /**
     * Only darkVibrantColor is applied: to the toolbar and both control bars at alpha 180, and on
     * API 21 and above to the status and navigation bars.
     */
    private void setThemeColors(int dominantColor,int vibrantColor,int lightVibrantColor,int mutedColor,int darkMutedColor,int darkVibrantColor){
        findViewById(R.id.toolbar).setBackgroundColor(darkVibrantColor);
        findViewById(R.id.toolbar).getBackground().setAlpha(180);
        container_volume.setBackgroundColor(darkVibrantColor);
        container_volume.getBackground().setAlpha(180);
        container_actions.setBackgroundColor(darkVibrantColor);
        container_actions.getBackground().setAlpha(180);
        // The translucent flag must be cleared and the draw-bars flag set, or setStatusBarColor
        // has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(darkVibrantColor);
        }

        // Navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(darkVibrantColor);
        }
    }


    @Override
    public void onProgressRecord(int recordTime) {
    }
    /**
     * Resets the record button and asks whether to keep the recording. Delete removes the named
     * file from the root of external storage, and save only confirms, because the file already
     * exists.
     */
    @Override
    public void onFinishRecord(TextView textView,final String fileName) {

        textView.setText("Grabar");
        textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        textView.getBackground().setAlpha(180);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.choose))
                .setMessage(fileName);
        builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(Environment.getExternalStorageDirectory()+"/"+fileName);
                boolean deleted = file.delete();
                // The toast appears only when the file was really deleted; a failed delete is
                // silent.
                if(deleted)
                    Toast.makeText(MainActivity.this, getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainActivity.this, getString(R.string.audio_saved), Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Called once recording has started; it re-enables the button that actionRecord disabled, so
     * the next tap stops the recording.
     */
    @Override
    public void onStartRecord(TextView textView) {
        textView.setClickable(true);
        textView.setText("Grabando...");
        textView.setBackgroundColor(getResources().getColor(R.color.red));
        textView.getBackground().setAlpha(180);
    }

    /**
     * Cover shown in the notification; decoded from the bundled icon on first use if no cover was
     * set.
     */
    private Bitmap artImage;
    private String singerName="";
    private String songName="";
    private int smallImage=R.drawable.iconobarra;
    /**
     * Shows or refreshes the controls notification with the current names, cover and play state.
     * With no song or with showMeta off, both names are replaced by the fixed on-air text.
     */
    private void buildNotification(){
        // The replacement is stored in the fields, so it stays until updateNotification sets new
        // names.
        if(songName.equals("") || !showMeta) {
            singerName = "EN VIVO | ON AIR";
            songName="En vivo las 24hs | Streaming HD LIVE | On Air 24hs";
        }
        if(artImage==null){
            artImage = BitmapFactory.decodeResource(getResources(), R.drawable.iconobarra);
        }
        // Passes isPlaying so the notification can show the right control, along with the
        // play/pause and close action names.
        NotificationUtils.showControlsNotification(this,artImage,singerName,songName
                ,isPlaying,NOTIFICATION_INTENT_PLAY_PAUSE,NOTIFICATION_INTENT_CLOSE);
    }
    /**
     * Stores the given values and rebuilds the notification; callers pass the current artist, song
     * and cover.
     */
    public void updateNotification(String artist,String song,int smallImage,Bitmap artImage){
        singerName=artist;
        songName=song;
        this.smallImage=smallImage;
        this.artImage=artImage;
        buildNotification();
    }

    /**
     * Called from finish and from onDestroy, so the notification is removed however the screen
     * closes.
     */
    public void cancelNotification(){
        NotificationUtils.cancelControlNotification(this);
    }

    // Start a timer
    Timer timer;
    /**
     * Raw stream title of the last reading that reached the UI; compared with each new reading to
     * skip repeats and cleared on pause or stop.
     */
    private String lastSong="";
    /**
     * Decoded title from the latest metadata; starts empty and feeds the labels, notification,
     * favourites and artwork search.
     */
    private String song="";
    private String artist="";
    /**
     * True only while the cover comes from a URL that loaded.
     */
    private boolean foundImage=false;
    /**
     * Cancels the metadata timer and purges its queue; the timer object is kept, so
     * startMetadataListener cancels it again harmlessly.
     */
    private void stopMetadataListener(){
        Log.e(TAG,"stopMetadataListener");
        if(timer!=null){
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Timer for MyTimerTask, created in startServiceProgramation and cancelled in finish.
     */
    Timer programmationTimer;
    private void cancelProgrammationTask(){
        Log.e(TAG,"stopMetadataListener");
        if(programmationTimer!=null){
            programmationTimer.cancel();
            programmationTimer.purge();
        }
    }

    private void startMetadataListener(){
        // The stream url is read under the key that getConfig writes it with. An unparsable URL
        // aborts before any task or timer is created.
        String streamUrl = sharedPref.getString(getString(R.string.streamUrl),"");
        streamMeta = new IcyStreamMeta();
        try {
            streamMeta.setStreamUrl(new URL(streamUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(TAG,"mal url:"+streamUrl);
            return;
        }
        // A fresh task reads the first metadata at once, so the labels do not wait for the first
        // timer run.
        metadataTask = new MetadataTask();
        try {
            metadataTask.execute(new URL(streamUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Any earlier timer is cancelled first, so at most one metadata timer runs.
        if(timer!=null){
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        MetadataTimerTask metadataTimerTask = new MetadataTimerTask();
        // The first timer run is 100 ms after scheduling, then every 20000 ms.
        timer.schedule(metadataTimerTask, 100, 20000);

    }

    /**
     * Static counter that numbers MetadataTimerTask instances in the logs.
     */
    static int otroId=0;
    /**
     * Each run re-reads the metadata on the Timer thread and forwards it only when the stream
     * title differs from lastSong; onMetaDataReceived then moves the work to the UI thread.
     */
    class MetadataTimerTask extends TimerTask {
        int i=otroId++;

        @Override
        public void run() {
            try {
                Log.e("pablo","runing otro task "+i+"...");
                streamMeta.refreshMeta();
                // Example: two readings in a row with the same title update the UI once; a new
                // title updates it again.
                if(!lastSong.equals(streamMeta.getStreamTitle())) {
                    onMetaDataReceived(streamMeta.getArtist(), streamMeta.getTitle());
                    lastSong = streamMeta.getStreamTitle();
                }
            } catch (IOException e) {
                // A failed read is only logged and the next run tries again, without touching the
                // UI.
                e.printStackTrace();
            }
        }
    }

    /**
     * One-off background read whose result reaches the main thread in onPostExecute; the task and
     * the timer share one streamMeta object.
     */
    protected class MetadataTask extends AsyncTask<URL, Void, IcyStreamMeta> {

        @Override
        protected IcyStreamMeta doInBackground(URL... urls) {
            try {
                // This runs once off the main thread for the first result. Later refreshes come
                // from MetadataTimerTask.
                streamMeta.refreshMeta();
            } catch (IOException e) {
                // A failed read still returns streamMeta, so onPostExecute decides from
                // isMetadataGot whether to show the error.
                Log.e(MetadataTask.class.toString(), e.getMessage());
            }
            return streamMeta;
        }

        /**
         * Runs on the main thread. No metadata shows the unavailable error, and a new title fills
         * the labels as the timer task does.
         */
        @Override
        protected void onPostExecute(IcyStreamMeta radioStreamMeta) {
            Log.e("asd","nueva metadata");
            try {
                if ( !radioStreamMeta.isMetadataGot() ) {
                    onGetMetadataFail();
                } else {
                    if(!lastSong.equals(streamMeta.getStreamTitle())) {
                        onMetaDataReceived(streamMeta.getArtist(), streamMeta.getTitle());
                        lastSong = streamMeta.getStreamTitle();
                    }
                }
            } catch (IOException e) {
                Log.e(MetadataTask.class.toString(), e.getMessage());
            }
        }
    }
}
