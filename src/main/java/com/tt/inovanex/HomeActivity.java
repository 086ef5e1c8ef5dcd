/*
 * Main screen of a streaming radio app: it binds to PlayerService, turns the service's local
 * status broadcasts into play, pause, stop, loading and error views, and keeps a media
 * notification in step with them. HomePresenter is created last in onCreate and supplies the
 * artist, song, cover URL and Config through showArtist, showSong, onImageUrlFound and
 * onGetConfigReady. Cover bitmaps are loaded with Glide, blurred into the background and sampled
 * by Palette to recolour the bars. Connectivity changes pause or restart the stream. onDestroy
 * releases every receiver, the binding and the notification that onCreate and the player set up.
 */
package com.tt.inovanex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.ColorInt;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;
import com.tt.inovanex.image_process.BlurBuilder;
import com.tt.inovanex.interfaces.PlayerStatusListeners;
import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.utils.AudioRecorder;
import com.tt.inovanex.utils.NetworkUtils;
import com.tt.inovanex.utils.NotificationUtils;
import com.tt.inovanex.video.VideoActivity;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.File;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AudioRecorder.RecorderListener, PlayerStatusListeners {

    /**
     * Action strings handed to NotificationUtils for the notification's play/pause and close
     * buttons; notifReceiver below listens for the separate local actions "PLAY" and "CLOSE".
     */
    public static String NOTIFICATION_INTENT_CLOSE = "fmlauni.radio.notification.media.INTENT_CLOSE";
    public static String NOTIFICATION_INTENT_PLAY_PAUSE = "fmlauni.radio.notification.media.INTENT_PLAYPAUSE";

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Set by the first back press and cleared after 3000 ms; a second press while it is set closes
     * the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    private SeekBar volumeSeekbar;
    private CircularProgressView pb;
    private TextView tv_song, tv_artist, tv_radio_name;
    private ImageView btn_play, image_cover, image_cover_main, actionAddFavourite;
    private EqualizerView equalizer;
    private LinearLayout container_volume, container_actions;
    private NavigationView navigationView;
    private AudioManager audioManager;
    private SharedPreferences sharedPref;
    /**
     * Mirrors the player state as reported by broadcasts: true only after onMyPlayerStartPlaying,
     * false after loading, pause or stop.
     */
    private boolean isPlaying = false;
    /**
     * Set when the video screen is opened during playback so that onResume can restart the radio
     * once the user returns.
     */
    private boolean wasPlayingBeforeVideo = false;
    /**
     * Last bitmap handed to updateNotification; buildNotification falls back to the bundled icon
     * while it is null.
     */
    private Bitmap artImage;
    /**
     * song and artist hold the latest metadata for the notification and favourites; coverUrl is
     * saved with a new favourite.
     */
    private String song = "", artist = "", coverUrl;
    /**
     * True only while the shown cover came from a remote URL; it selects cover or bundled icon for
     * the notification.
     */
    private boolean foundImage = false;

    private AudioRecorder audioRecorder;

    /**
     * Listens on LocalBroadcastManager for the actions "PLAY" and "CLOSE", registered as two
     * filters in onCreate, and maps them to toggling playback or closing the screen.
     */
    private BroadcastReceiver notifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("notif_receiver", intent.getAction());
            if (intent.getAction().equals("PLAY")) {
                actionPlay();
            }
            if (intent.getAction().equals("CLOSE")) {
                finish();
            }
        }
    };

    // Declare Broadcast receiver variables
    private BroadcastReceiver myPlayerBroadCastReceiver;
    private BroadcastReceiver mInternetConnectivityChangeReceiver;

    /**
     * Set only between onServiceConnected and onServiceDisconnected; every player call checks it
     * for null first.
     */
    private PlayerService mService;
    private boolean mBound;

    HomePresenter presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order below matters: both receivers must be created before they are registered, the
        // views must exist before onImageUrlFound and the presenter touch them, and the presenter
        // starts last, once the UI can take its callbacks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseMessaging.getInstance().subscribeToTopic(
                getString(R.string.radio_id));
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.e("Firbase id login", "Refreshed token: " + (refreshedToken != null ? "received" : "none"));
        }catch (Exception e){
            e.printStackTrace();
        }

        initializePlayerBroadcastReceiver();
        netConnectionAvailabilityBroadCastReceiver();

        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed but does not start playback;
        // onServiceConnected only switches the UI to loading.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Register a broadcast receiver to receive messages from the player
        LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(myPlayerBroadCastReceiver, new IntentFilter("my_broad_cast_receiver"));
        // CONNECTIVITY_CHANGE is sticky, so this registration delivers the current state at once;
        // the receiver uses isInitialStickyBroadcast to tell that first delivery apart.
        registerReceiver(mInternetConnectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The recorder keeps the record button so its callbacks (onStartRecord, onFinishRecord)
        // can restyle it.
        audioRecorder = new AudioRecorder(this, this, findViewById(R.id.action_record));
        LocalBroadcastManager.getInstance(this).registerReceiver(notifReceiver,
                new IntentFilter("PLAY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notifReceiver,
                new IntentFilter("CLOSE"));
        initViews();
        // A null URL short-circuits the check in onImageUrlFound before config is read, so the
        // bundled background loads even though no Config has arrived yet.
        onImageUrlFound(null);
        configureVolumeBar();
        checkDozeMode();
        presenter = new HomePresenter(this);
        presenter.start();
    }

    private void initViews() {
        
        // The cache button is hidden; its handler clears Glide's memory cache on a new thread.
        findViewById(R.id.clearCacheButton).setVisibility(View.GONE);
        findViewById(R.id.clearCacheButton).setOnClickListener(clickedView -> {
            new Thread(() -> {
                Glide.get(HomeActivity.this).clearMemory();
            }).start();
        });
        // The string resource must be exactly "true" to show the drawer header banner; any other
        // value hides it.
        boolean muestraImagen = this.getResources().getString(R.string.muestraImagen).equals("true");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        pb = findViewById(R.id.pb);
        equalizer = findViewById(R.id.equalizer);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        image_cover = findViewById(R.id.cover);
        image_cover_main = findViewById(R.id.cover_main);
        container_volume = findViewById(R.id.container_volume);
        container_actions = findViewById(R.id.container_actions);
        tv_artist =  findViewById(R.id.tv_artist);
        tv_song =  findViewById(R.id.tv_song);
        btn_play = findViewById(R.id.btn_play);
        // Play button and favourite heart stay hidden until the first status callback shows them.
        btn_play.setVisibility(View.GONE);
        btn_play.setOnClickListener(clickedView -> actionPlay());
        actionAddFavourite = findViewById(R.id.actionAddFavourite);
        actionAddFavourite.setVisibility(View.GONE);
        actionAddFavourite.setOnClickListener(clickedView -> onAddFavourite());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);


        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        findViewById(R.id.actionSendMessage).setOnClickListener(clickedView ->
            startActivity(new Intent(this, MessageActivity.class))
        );

        // The tag holds the recording state read by actionRecord: 0 idle, 1 recording.
        findViewById(R.id.action_record).setTag(0);
        // Alpha 180 of 255 leaves the background about 70% opaque; setThemeColors uses the same
        // value.
        findViewById(R.id.action_record).getBackground().setAlpha(180);
        findViewById(R.id.action_record).setOnClickListener(clickedView ->
            actionRecord((TextView) clickedView)
        );

        pb.setVisibility(View.VISIBLE);
        View headerView = navigationView.getHeaderView(0);
        if(!muestraImagen){
            View imageBanner = headerView.findViewById(R.id.iv_image_banner);
            imageBanner.setVisibility(View.GONE);
        }else{
            View imageBanner = headerView.findViewById(R.id.iv_image_banner);
            imageBanner.setVisibility(View.VISIBLE);
        }
        EqualizerView equalizer2 = findViewById(R.id.equalizer2);
        equalizer2.animateBars();
        this.tv_radio_name =  findViewById(R.id.tv_radio_name);
        AlphaAnimation anima;
        // Fades the live indicator from 10% to full opacity over one second after a 50 ms offset
        // and repeats forever.
        anima = new AlphaAnimation(0.1f, 1.0f);
        anima.setDuration(1000);
        anima.setStartOffset(50);
        anima.setFillAfter(true);
        anima.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.tilt).startAnimation(anima);

        String urlVideo =getString(R.string.url_video);
        View btnVideo = findViewById(R.id.btn_video);
        // An empty video URL resource or a single "-" hides the video button.
        if (!urlVideo.isEmpty() && !urlVideo.equals("-")) {
            btnVideo.setVisibility(View.VISIBLE);
            btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before pausing, because pausing clears isPlaying through the
                    // pause broadcast.
                    if (isPlaying) {
                        wasPlayingBeforeVideo = true;
                    }
                    pauseRadioPlayer();
                    Intent intent = new Intent(HomeActivity.this, VideoActivity.class);
                    intent.putExtra("url_video", urlVideo);
                    startActivity(intent);
                }
            });
        } else {
            btnVideo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: receivers registered with LocalBroadcastManager are removed
        // there and the connectivity receiver from the context, since unregistering from the wrong
        // one throws IllegalArgumentException.
        presenter.stop();
        stopRadioPlayer();
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifReceiver);
        // Unregister the player broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myPlayerBroadCastReceiver);
        unregisterReceiver(mInternetConnectivityChangeReceiver);
        Glide.with(getApplicationContext()).pauseRequests();
        cancelNotification();
        super.onDestroy();
        // Runs after super.onDestroy so the watcher tracks the fully destroyed activity.
        InovanexApplication.getInstance().getRefWatcher().watch(this);
    }

    @Override
    public void finish() {
        // Overridden so every exit path, including the notification's close action and the double
        // back press, removes the notification first.
        cancelNotification();
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the heart icon, since favourites may have been removed in FavouriteList while
        // this screen was hidden.
        currentSongIsFavourite();
        // Restarts playback once after returning from the video screen; the flag is cleared first
        // so a later resume does not start it again.
        if (wasPlayingBeforeVideo && !isPlaying) {
            wasPlayingBeforeVideo = false;
            actionPlay();
        }
    }

    /**
     * On Android 6.0 and later, asks to exempt the hard-coded package "fmlauni.radio" from battery
     * optimisation so the stream can keep playing in the background.
     */
    private void checkDozeMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = "fmlauni.radio";
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!mgr.isIgnoringBatteryOptimizations(packageName)) { // the app is still subject to battery optimizations
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName)); // ask the user to exempt this package
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String message = "Para permitir funcionar en 2do plano a " + getString(R.string.app_name) +
                            ", desactiva la optimización de batería para esta app.";
                    Snackbar snackbar = Snackbar.make(
                            findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_INDEFINITE)
                            .setAction("ACEPTAR", view -> {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        try {
                            startActivity(settingsIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(HomeActivity.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                        }
                    });

                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(Color.parseColor("#DE0019"));
                    TextView snackBarText = sbView.findViewById(R.id.snackbar_text);
                    snackBarText.setTextColor(Color.parseColor("#FFFFFF"));
                    // Up to four lines so the long message is not cut off.
                    snackBarText.setMaxLines(4);
                    snackbar.show();
                }
            }
        }
    }


    private void initializePlayerBroadcastReceiver() {
        // Handles the local "my_broad_cast_receiver" broadcasts from the player, dispatching on
        // the "STATUS" extra.
        myPlayerBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ExoPlayerTesting", "MainActivity -> Broadcast Message  Received!");
                // Messages that arrive before the service is bound are dropped, so the UI only
                // follows a player it can also control.
                if (mBound) {
                    String status = intent.getStringExtra("STATUS");
                    switch (status) {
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

                        // Recording statuses are received but cause no UI change here; the button
                        // is restyled through the AudioRecorder callbacks.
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
     * Method to create a broadcast receiver when the net connection comes back
     */
    protected void netConnectionAvailabilityBroadCastReceiver() {
        mInternetConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status 0 from NetworkUtils means no connection; any other value counts as
                // available.
                String status = NetworkUtils.getConnectivityStatusInt(context) == 0 ? "Not Available" : "Available";
                if (status.equals("Not Available")) {
                    Log.d("NetConnectivityStatus", "Not Available");
                    // Losing the network pauses the player, shows the error panel with the
                    // reconnecting text and puts the UI in loading state so the spinner keeps
                    // showing.
                    pauseRadioPlayer();
                    findViewById(R.id.errorView).setVisibility(View.VISIBLE);
                    onMyPlayerLoading();
                    showErrorView(getString(R.string.no_connection), getString(R.string.reconectiong));
                } else {
                    findViewById(R.id.errorView).setVisibility(View.GONE);
                    // The first delivery right after registration only shows loading; playback is
                    // started by later changes, so opening the screen with a network present does
                    // not start the stream by itself.
                    if (isInitialStickyBroadcast()) {
                        onMyPlayerLoading();
                    } else {
                        Log.d("NetConnectivityStatus", "Available");
                        // On a real reconnect the service is first told to resume, then
                        // startRadioPlayer reloads the stream URL and starts playing.
                        resumeRadioPlayer();
                        startRadioPlayer();
                    }
                }
            }
        };
    }

    /**
     * Loading state: isPlaying is cleared and the spinner shown until the next status broadcast;
     * called when the service connects and when the network changes.
     */
    void onMyPlayerLoading() {
        isPlaying = false;

        tv_song.setText(R.string.load_buffer);
        ((TextView)findViewById(R.id.state)).setText(getString(R.string.state_loading));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        equalizer.stopBars();
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMyPlayerStartPlaying() {
        Log.d(TAG, "onMyPlayerStartPlaying");
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.state_live));
        // The state badge background switches between the play and stop drawables as playback
        // starts and stops.
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_play));
        findViewById(R.id.equalizer2).setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        isPlaying = true;
        btn_play.setClickable(true);
        btn_play.setActivated(true);
        // While playing, the play button shows the stop icon; pause and stop switch it back to the
        // play icon.
        btn_play.setBackgroundResource(R.mipmap.ic_stop);
        tv_artist.setVisibility(View.VISIBLE);
        tv_song.setVisibility(View.VISIBLE);
        equalizer.setVisibility(View.VISIBLE);
        equalizer.animateBars();
        actionAddFavourite.setVisibility(View.VISIBLE);
        // Pushes the current metadata and cover into the notification, now with isPlaying true.
        updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
        presenter.onPlayerStartPlaying();
    }

    @Override
    public void onMyPlayerPause() {
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.pause));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        isPlaying = false;
        btn_play.setBackgroundResource(R.mipmap.ic_play);
        // INVISIBLE rather than GONE keeps the space of the texts so the layout does not shift on
        // pause.
        tv_artist.setVisibility(View.INVISIBLE);
        tv_song.setVisibility(View.INVISIBLE);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        actionAddFavourite.setVisibility(View.GONE);
        updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_stop));
        presenter.onPlayerPause();
    }

    @Override
    public void onMyPlayerStop() {
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.pause));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        isPlaying = false;
        btn_play.setBackgroundResource(R.mipmap.ic_play);
        tv_artist.setVisibility(View.INVISIBLE);
        tv_song.setVisibility(View.INVISIBLE);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        actionAddFavourite.setVisibility(View.GONE);
        updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_stop));
        presenter.onPlayerStop();
    }

    @Override
    public void onMyPlayerError() {
        Log.d(TAG, "onMyPlayerError");
        // The notification is rebuilt first, with isPlaying as it was, before the error view
        // replaces the player UI.
        buildNotification();
        showUnavailableError();
        presenter.onPlayerError();
    }

    /**
     * Tells a station outage from a local network loss: with an active connection the stream
     * itself is reported as not transmitting, otherwise the no-connection message is shown.
     */
    void showUnavailableError() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        // isConnectedOrConnecting also counts a connection still being set up as available.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isAvailable = true;
        }
        if (isAvailable) {
            showUnavailableError("No estamos transmitiendo ahora","Intenta nuevamente más tarde");
        } else {
            showUnavailableError(getString(R.string.no_connection),getString(R.string.reconectiong));
        }
    }

    /**
     * Shows the error panel with the given texts and puts the player area in error state, with the
     * play button visible so the user can retry.
     */
    private void showUnavailableError(String title, String message) {
        findViewById(R.id.errorView).setVisibility(View.VISIBLE);
        showErrorView(title, message);
        pb.setVisibility(View.GONE);
        tv_song.setText("NO HAY TRANSMISIÓN");
        ((TextView)findViewById(R.id.state)).setText("ESTADO ERROR");
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        equalizer.stopBars();
    }

    private void showErrorView(String title, String message) {
        TextView tvErrorTitle = findViewById(R.id.errorTitle);
        tvErrorTitle.setText(title);
        TextView tvErrorMessage = findViewById(R.id.errorMessage);
        tvErrorMessage.setText(message);
    }

    /**
     * Called by the presenter with new metadata; storing the text lets notifications and
     * favourites reuse it, and setSelected starts the marquee scroll.
     */
    public void showArtist(String artist) {
        this.artist = artist;
        tv_artist.setText(artist);
        tv_artist.setSelected(true);
    }

    public void showRadioName(String name) {
        tv_radio_name.setText(name);
    }

    public void hideErrorView() {
        findViewById(R.id.errorView).setVisibility(View.GONE);
    }

    public void showSong(String song) {
        this.song = song;
        tv_song.setText(song);
        tv_song.setSelected(true);
    }

    /**
     * Called once the presenter has loaded the station Config; buildNotification and
     * onImageUrlFound read the stored config.
     */
    void onGetConfigReady(Config config) {
        this.config = config;
        ((TextView) findViewById(R.id.radio_name_banner)).setText(sharedPref.getString(getString(R.string.radioName), "Radio ONLINE"));
        hideItemsOnDrawer();

        // With metadata off, fixed live texts replace artist and song; with it on, the last stored
        // metadata is shown again.
        if (!config.showMeta) {
            showDefaultLiveStreaming24hs();
        } else {
            tv_artist.setText(artist);
            tv_song.setText(song);
        }
    }

    void showDefaultLiveStreaming24hs() {
        tv_artist.setText("EN VIVO | ON AIR");
        tv_song.setText("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
        tv_song.setSelected(true);
    }

    /**
     * Shows each social item only when its URL preference is set: an empty value or the literal
     * text "null" hides it. The programme item follows the "show_prog" flag, which defaults to
     * false.
     */
    private void hideItemsOnDrawer() {
        String faceUrl = sharedPref.getString(getString(R.string.face), "");
        String plusUrl = sharedPref.getString(getString(R.string.google), "");
        String twitUrl = sharedPref.getString(getString(R.string.twitter), "");
        String instaUrl = sharedPref.getString(getString(R.string.instagram), "");
        String webUrl = sharedPref.getString(getString(R.string.web), "");
        boolean showProg = sharedPref.getBoolean("show_prog", false);
        Menu nav_Menu = navigationView.getMenu();
        if (faceUrl.equals("") || faceUrl.equals("null")) {
            nav_Menu.findItem(R.id.nav_facebook).setVisible(false);
        } else {
            nav_Menu.findItem(R.id.nav_facebook).setVisible(true);
        }
        if (plusUrl.equals("") || plusUrl.equals("null")) {
            nav_Menu.findItem(R.id.nav_google_plus).setVisible(false);
        } else {
            nav_Menu.findItem(R.id.nav_google_plus).setVisible(true);
        }
        if (twitUrl.equals("") || twitUrl.equals("null")) {
            nav_Menu.findItem(R.id.nav_twitter).setVisible(false);
        } else {
            nav_Menu.findItem(R.id.nav_twitter).setVisible(true);
        }
        if (instaUrl.equals("") || instaUrl.equals("null")) {
            nav_Menu.findItem(R.id.nav_instagram).setVisible(false);
        } else {
            nav_Menu.findItem(R.id.nav_instagram).setVisible(true);
        }
        if (webUrl.equals("") || webUrl.equals("null")) {
            nav_Menu.findItem(R.id.nav_web).setVisible(false);
        } else {
            nav_Menu.findItem(R.id.nav_web).setVisible(true);
        }
        if (!showProg) {
            nav_Menu.findItem(R.id.nav_prog).setVisible(false);
        } else {
            nav_Menu.findItem(R.id.nav_prog).setVisible(true);
        }
    }

    private void actionRecord(TextView textView) {
        // From idle, the button is disabled and reads "Preparando" until onStartRecord enables it,
        // and the tag becomes 1 at once. A second click stops and resets the tag to 0.
        if ((int) textView.getTag() == 0) {
            textView.setClickable(false);
            textView.setText("Preparando");
            audioRecorder.startRecord();
            textView.setTag(1);
        } else {
            audioRecorder.stopRecord();
            textView.setTag(0);
        }
    }

    /**
     * Toggles the song shown on screen as a favourite, matched by exact song text; the artist is
     * only stored, not used in the lookup.
     */
    private void onAddFavourite() {
        String artist = tv_artist.getText().toString().trim(),
                song = tv_song.getText().toString().trim();
        // Nothing shown in the song field means nothing to save or remove.
        if (song.equals("")) return;
        Favourite f = Select.from(Favourite.class)
                .where(Condition.prop("song").eq(song)).first();
        // A found row is deleted and the empty heart shown; otherwise a new row with the current
        // cover URL is saved and the filled heart shown.
        if (f != null) {
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
            f.delete();
        } else {
            f = new Favourite(song, artist, coverUrl);
            f.save();
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));
        }
    }

    /**
     * The seek bar maps one to one onto the music stream's volume steps: with a maximum of 15,
     * progress 7 is step 7 of 15.
     */
    private void configureVolumeBar() {
        try {
            volumeSeekbar = findViewById(R.id.volume_control);

            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener
                    (new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Flags 0 change the volume without showing the system volume panel.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged and thrown again, so a failure here still aborts onCreate.
            throw e;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys move the seek bar one step instead of the system handling them; its listener
        // then sets the stream volume, and SeekBar clamps to 0..max, so at progress 15 of 15 a
        // further press stays at 15.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int p = volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(p + 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int p = volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(p - 1);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first and the exit logic does not run.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Presiona otra vez para cerrar la app", Toast.LENGTH_SHORT).show();
            // Example: a press at 0 ms sets the flag, a second press at 2000 ms finishes the
            // activity, while a press at 3500 ms only shows the toast again.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 3000);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.close) {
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
        // Every social item opens MyWebView with the URL from its preference; the second argument
        // is used only when the preference is missing.
        Intent intent = new Intent(HomeActivity.this, MyWebView.class);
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
            startActivity(new Intent(this, MessageActivity.class));
        } else if (id == R.id.nav_favourites) {
            startActivity(new Intent(this, FavouriteList.class));
        } else if (id == R.id.nav_prog) {
            startActivity(new Intent(this, DaysTabActivity.class));
        } else if (id == R.id.nav_share) {
            // Shares the shareUrl resource as plain text through the system chooser.
            String shareLink = getResources().getString(R.string.shareUrl);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
            sharingIntent.setType("text/plain");
            startActivity(sharingIntent);
        }
        // The drawer is closed after every item, including ones with no action.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The spinner is shown before the toggle; the next status broadcast hides it again.
     */
    public void actionPlay() {
        pb.setVisibility(View.VISIBLE);
        // The service's own state decides, not isPlaying, so the toggle follows the real player.
        if (mService != null && mService.isPlayerPlaying()) {
            pauseRadioPlayer();
        } else {
            startRadioPlayer();
        }
    }

    protected void startRadioPlayer() {
        // First check if internet connection is available
        int connStatusInt = NetworkUtils.getConnectivityStatusInt(this);
        // Status 0 means no network: only the error panel is shown and the service is not touched.
        if (connStatusInt == 0) {
            showNoConnectionErrorView();
        } else {
            // Do this only when the service has not been created and not started from any other activity
            if (mService == null && !mBound) {
                Intent intent = new Intent(this, PlayerService.class);
                startService(intent);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                if (mService != null && mBound) {
                    mService.setUrl(sharedPref.getString(getString(R.string.streamUrl), ""));
                    mService.startPlayer();
                }

            }
        }
    }

    /**
     * Uses stopPlayer on the service, so a pause stops the stream rather than holding it.
     */
    protected void pauseRadioPlayer() {
        if (mService != null) {
            mService.stopPlayer();
        }
    }

    protected void resumeRadioPlayer() {
        if (mService != null) {
            mService.resumePlayerWhenNetConnectionAvailable();
        }
    }

    /**
     * The activity is finished whether or not a service is connected.
     */
    protected void stopRadioPlayer() {
        if (mService != null) {
            mService.stopPlayer();
            finish();
        } else {
            finish();
        }
    }

    public void showNoConnectionErrorView() {
        findViewById(R.id.errorView).setVisibility(View.VISIBLE);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();

            mBound = true;
            // The player has not reported a state yet, so the UI shows loading until its first
            // broadcast.
            onMyPlayerLoading();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service process dies; clearing mService makes every player call skip
            // until it binds again.
            mBound = false;
            mService = null;
        }
    };

    /**
     * Compares against the song field, which showSong sets from the metadata. Database errors are
     * logged and leave the icon as it was.
     */
    private void currentSongIsFavourite() {
        Favourite f = null;
        try {
            f = Select.from(Favourite.class)
                    .where(Condition.prop("song").eq(song.trim())).first();
            if (f != null)
                actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));
            else actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
        } catch (Exception e) {
            Log.e(TAG, "TODO fix Sugar issue", e);
        }
    }

    private Config config;
    /**
     * coverUrl is stored even when the image is not loaded, so favourites keep it. A remote cover
     * loads only for a non-null, non-empty URL that is none of the five listed URLs and when
     * config.showImg is true; anything else loads the bundled background.
     */
    public void onImageUrlFound(String url) {
        coverUrl = url;
        if (url != null && !url.equals("") &&
                !url.equals("http://is3.mzstatic.com/image/thumb/Music/v4/13/98/33/13983315-bc47-cde5-3d86-009d9bc939de/source/700x700bb.jpg") &&
                !url.equals("http://is2.mzstatic.com/image/thumb/Music/v4/ef/7e/75/ef7e7501-ca3c-e5da-2c05-6402a72915a9/source/700x700bb.jpg") &&
                !url.equals("http://is2.mzstatic.com/image/thumb/Music6/v4/45/e4/a6/45e4a697-7edf-63f4-9bfc-fc5f952136bd/source/700x700bb.jpg") &&
                !url.equals("http://is3.mzstatic.com/image/thumb/Music71/v4/60/0c/3f/600c3fed-c99d-55d7-3926-34e1b16b7d24/source/700x700bb.jpg") &&
                !url.equals(" https://is1-ssl.mzstatic.com/image/thumb/Music62/v4/67/cb/79/67cb7902-6b7d-8e38-a32d-12381db6fa99/source/700x700bb.jpg") &&
                config.showImg) {
            // skipMemoryCacheOf(true) bypasses Glide's memory cache, so each call reloads the
            // bitmap from disk cache or the network.
            Glide.with(this)
                    .asBitmap()
                    .load(url).apply(RequestOptions.skipMemoryCacheOf(true))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // foundImage is set before the handlers run, so GlideResourceReady
                            // knows whether the bitmap is a real cover.
                            foundImage = false;
                            // Returning false lets Glide go on to the target's own failure
                            // handling.
                            return HomeActivity.this.GlideOnLoadFailed(url);
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            foundImage = true;
                            return HomeActivity.this.GlideResourceReady(resource);
                        }
                    })
                    .into(image_cover_main);
        } else {
            Glide.with(this)
                    .asBitmap()
                    .load(R.mipmap.fondo)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            foundImage = false;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The bundled background is never a cover, so the notification keeps
                            // the bundled icon.
                            foundImage = false;
                            return HomeActivity.this.GlideResourceReady(resource);
                        }
                    })
                    .into(image_cover_main);
        }
    }

    /**
     * Recolours the UI from the bitmap, sets a blurred copy as background, and while playing
     * refreshes the notification with either the cover or the bundled icon as foundImage says.
     * Returning false lets Glide still put the bitmap into the main cover view.
     */
    private boolean GlideResourceReady(Bitmap resource) {
                createPaletteAsync(resource);
                Bitmap blurredBitmap = BlurBuilder.blur( HomeActivity.this, resource );
                image_cover.setImageBitmap( blurredBitmap );

                if (isPlaying) {
                        if(!foundImage){
                                Bitmap icon = BitmapFactory.decodeResource(
                                        getResources(),
                                        R.drawable.iconobarra
                                );
                                updateNotification(artist, song, R.mipmap.ic_launcher, icon);
                        }else{
                                updateNotification(artist, song, R.mipmap.ic_launcher, resource);
                        }

                }
        return false;
    }

    private boolean GlideOnLoadFailed(String url) {
        return false;
    }

    /**
     * Palette analyses the bitmap off the main thread and calls back on it; a swatch missing from
     * the image falls back to colorPrimaryDark.
     */
    public void createPaletteAsync(Bitmap bitmap) {
        Palette.from(bitmap).generate(p -> {
                    int defaultColor = ContextCompat.getColor(HomeActivity.this, R.color.colorPrimaryDark);
                    int dominantColor = p.getDominantColor(defaultColor);
                    int vibrantColor = p.getVibrantColor(defaultColor);
                    int lightVibrantColor = p.getLightVibrantColor(defaultColor);
                    int darkVibrantColor = p.getDarkVibrantColor(defaultColor);
                    int mutedColor = p.getMutedColor(defaultColor);
                    int darkMutedColor = p.getDarkMutedColor(defaultColor);
                    setThemeColors(dominantColor, vibrantColor, lightVibrantColor, mutedColor, darkMutedColor, darkVibrantColor);
                });
    }

    private void setThemeColors(@ColorInt int dominantColor,
                                @ColorInt int vibrantColor,
                                @ColorInt int lightVibrantColor,
                                @ColorInt int mutedColor,
                                @ColorInt int darkMutedColor,
                                @ColorInt int darkVibrantColor) {
        // The toolbar, volume and action containers and, on Android 5.0 and later, the status and
        // navigation bars all take the dark vibrant colour; the bars' alpha 180 leaves the cover
        // partly visible.
        findViewById(R.id.toolbar).setBackgroundColor(darkVibrantColor);
        findViewById(R.id.toolbar).getBackground().setAlpha(180);
        container_volume.setBackgroundColor(darkVibrantColor);
        container_volume.getBackground().setAlpha(180);
        container_actions.setBackgroundColor(darkVibrantColor);
        container_actions.getBackground().setAlpha(180);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The translucent status flag has to be cleared and system bar drawing enabled for
            // setStatusBarColor to have an effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(darkVibrantColor);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(darkVibrantColor);
        }
    }

    @Override
    public void onStartRecord(TextView textView) {
        // Re-enables the button disabled in actionRecord, now that recording has actually begun.
        textView.setClickable(true);
        textView.setText("Grabando...");
        textView.setBackgroundColor(getResources().getColor(R.color.red));
        textView.getBackground().setAlpha(180);
    }

    @Override
    public void onProgressRecord(int duration) {

    }

    @Override
    public void onFinishRecord(TextView textView, String fileName) {
        textView.setText("Grabar");
        textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        textView.getBackground().setAlpha(180);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.choose))
                .setMessage(fileName);

        builder.setNegativeButton(getString(R.string.delete), (dialog, which) -> {
            // Delete removes the file at the root of external storage under the given name; the
            // toast only appears when File.delete reports success.
            File fd = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
            if (fd.delete()) {
                Toast.makeText(this, getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
            }
        });
        // Save only confirms with a toast; the file stays where the recorder wrote it.
        builder.setPositiveButton(getString(R.string.save), (dialog, which) ->
                Toast.makeText(this, getString(R.string.audio_saved), Toast.LENGTH_SHORT).show());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the notification texts from the presenter's latest Song when metadata is enabled,
     * otherwise from fixed live texts; it reads config, set in onGetConfigReady.
     */
    private void buildNotification() {
        Song latestSong = presenter.getLatestSong();
        String artistT, songT;
        if(latestSong!=null && config.showMeta){
            artistT = latestSong.artist;
            songT = latestSong.song;
        }else{
            artistT = "EN VIVO | ON AIR";
            songT = "En vivo las 24hs | Streaming HD LIVE | On Air 24hs";
        }
        // The bundled icon stands in until updateNotification hands over a cover.
        if (artImage == null) {
            artImage = BitmapFactory.decodeResource(getResources(), R.drawable.iconobarra);
        }
        // isPlaying is read at build time, so the notification's play/pause state follows the last
        // status callback.
        NotificationUtils.showControlsNotification(
                this,
                artImage,
                artistT, songT, isPlaying,
                NOTIFICATION_INTENT_PLAY_PAUSE, NOTIFICATION_INTENT_CLOSE);
    }

    /**
     * Only the bitmap is kept, in artImage; the texts are rebuilt from presenter state and config.
     */
    public void updateNotification(String artist, String song, int iconResId, Bitmap bitmap) {
        artImage = bitmap;
        buildNotification();
    }

    /**
     * Called from both finish and onDestroy so the notification is removed on any exit path.
     */
    public void cancelNotification() {
        NotificationUtils.cancelControlNotification(this);
    }
    private int smallImage = R.drawable.iconobarra;
}
