/*
 * Shows one podcast episode from the playlist held by
 * Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager. It drives playback through
 * AudioService and downloads through AudioCacheService. onStart fetches the playlist, loads the
 * shown track, binds both services and registers three local broadcast receivers; onStop saves
 * cache state and undoes all of that, so every service call here has to tolerate a null reference.
 * The shown episode is fixed by trackIndex, which getCurrentUri turns into the item's URI, and
 * each broadcast handler compares incoming URIs with it before touching the UI. Playback commands
 * always go to AudioService as startService intents. Cache commands use the bound service when
 * there is one and fall back to intents otherwise.
 */
package com.ixlerel.dev5820.app63058;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev5820.app63058.AudioService.PlaybackState;
import com.ixlerel.dev5820.app63058.CacheItem.CacheItemState;

import java.util.Date;

public class Podcast_1577998788_e97b5fef2b_6420e48fda_Episode extends AndromoActivity {
    // region Constants and Fields
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances. isParentReachable passes it this activity and the key "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Position of this screen's parent class name in R.array.activity_000_classes, found by the
     * search in onCreate. It stays -1 when no entry matches.
     */
    int parentClassIndex = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none is loaded yet. loadTrack
     * sets it only after the index resolves to a real item. onSaveInstanceState saves it under
     * "Track" so a recreated activity reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * While true, onCreateOptionsMenu promotes the share item to an always-visible action with an
     * icon; otherwise the item is removed.
     */
    private boolean showShareOption = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * It is therefore null before the first connection and while the activity is stopped.
     */
    private AudioService audioService;
    /**
     * Same lifecycle as audioService, but through cacheConnection. Menu, download and delete paths
     * check it and fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Replaced in onStart by the preference value. The play button and the PLAY context item use
     * it; the STREAM context item ignores it and always streams.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Created with the constructing thread's looper, so the delayed status restore posted after a
     * delete runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starting tint for controls and texts. applyColorScheme overwrites it from the toolbar theme
     * or from a toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn;
    /**
     * These menu item references are captured in onCreateOptionsMenu and stay null until the
     * options menu exists, so every updater checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Primary swatch color, painted behind the controls and the header.
     */
    private int toolbarColor;

    /**
     * serviceBound is set only once a non-null AudioService arrives. serviceBinding is set as soon
     * as bindService is called, which stops a second bind while the first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Set when the cache service is started and bound in onStart. onStop clears it so the next
     * onStart starts and binds again.
     */
    private boolean cacheStarted;

    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only the null ones.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The view fields below are looked up lazily by their setters. onStop nulls statusText and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View buttonsView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Single listener instances, so setPlayPauseVisible can swap which one the combined buttons
     * view triggers.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    // endregion

    @Override
    protected boolean isParentReachable() {
        // Consulted by the base activity to decide whether the parent screen can be navigated to.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches for this screen's parent index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type feed the base class's analytics.
        return getString(R.string.Podcast_1577998788_e97b5fef2b_6420e48fda_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to install the episode layout that every findViewById here
        // depends on.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the episode controls into their stub and wires the play, pause and buttons views
     * for clicks and long-press context menus. It then finds parentClassIndex, reads a saved
     * trackIndex, loads the ad and applies the default color scheme. No playlist is fetched here;
     * onStart fetches it and loads the saved or intent-supplied track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1577998788_e97b5fef2b_6420e48fda_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id set in episode_controls rather than
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Null checks keep references already resolved by setPlayPauseVisible; registering for a
        // context menu makes a long press open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Prefixes each array entry with the package name plus a dot and compares it with the
        // fixed full class name. For entries "X" and "Podcast_1577998788_e97b5fef2b_6420e48fda",
        // the second matches and the index becomes 1. The index stays -1 when nothing matches.
        if (parentClassIndex == -1) {
            final int[] items = {R.array.activity_000_classes};
            for (int item : items) {
                String[] activityNames = getResources().getStringArray(item);
                final String prefix = getPackageName() + ".";
                int len = activityNames.length;
                for (int i = 0; i < len; i++) {
                    String cn = prefix + activityNames[i];
                    if ("com.ixlerel.dev5820.app63058.Podcast_1577998788_e97b5fef2b_6420e48fda".equals(cn)) {
                        parentClassIndex = i;
                        break;
                    }
                }
            }
        }

        // Restore state.
        if (savedInstanceState != null) {
            // The saved value may itself be -1 when no episode had been loaded before the state
            // was saved.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Get track index from intent if not restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist();
                loadTrack(index);
            }
        }

        // The same layout is filled again by onDelayedAdLoad.
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyColorScheme to take the accent from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * A newColor of -1 means "derive from the toolbar theme": the theme's foreground color is
     * used, or accentColor is left unchanged when the toolbar_theme attribute resolves to 0. Any
     * other value is used directly, so an accent whose int value is exactly -1 is treated as the
     * theme request. The result tints the play and pause icons and five text views.
     */
    private void applyColorScheme(int newColor) {
        if (newColor == -1) {
            int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, tbTheme));
            }
        } else {
            accentColor = newColor;
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colors with the accent while keeping its alpha shape.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called by the base activity once toolbar colors are known. A primary of -1 leaves the
     * backgrounds alone. The accent is passed on unchanged, so an accent of -1 falls back to the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout buttonsLl = findViewById(R.id.music_controls);
            if (buttonsLl != null) {
                buttonsLl.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLl = findViewById(R.id.episode_header);
            if (headerLl != null) {
                headerLl.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(accent);
    }

    /**
     * Fetches the playlist if needed and loads the saved track, or the intent's TRACK_INDEX when
     * nothing was saved. It then reads the playback mode and binds AudioService and
     * AudioCacheService. Finally it registers the three receivers and refreshes the player UI. The
     * refresh returns early until AudioService is connected, and the connection callback refreshes
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get playlist from PlaylistManager if not present.
        if (playlist == null) {
            playlist = Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // Load track from saved state.
            if (trackIndex != -1) {
                // A saved index takes priority over the launch intent, so rotating the screen
                // keeps the episode the user moved to.
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user comes
        // back.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // onStop clears both flags, so each start binds once and never stacks a second bind on a
        // pending one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The same intent both names the service action and carries player type 2, which the
            // connection callback and the receivers later compare against.
            Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Starting as well as binding leaves the cache service started after onStop unbinds it,
        // until it stops itself or is stopped. BIND_IMPORTANT raises the bound service's priority.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadSharedCacheFile("audio_cache.dat");
            cacheService.loadCacheFile("Podcast_1577998788_e97b5fef2b_6420e48fda_cache.dat");
        }

        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach these receivers.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63058.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app63058.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        
        // Also attaches the seek bar listener; without a connected AudioService it does nothing
        // yet.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Adopts the manager's current playlist when it has one and shows the new TRACK_INDEX. An
     * intent without that extra keeps the episode already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist managerPlaylist = Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist();
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cache state is saved first, while cacheService still points at the bound service. Unbinding
     * clears the references and flags so onStart rebinds cleanly. The receivers are removed so no
     * UI updates arrive while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveState(this, cacheService);

        // A bind still pending, or one whose binder gave no service, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are found again by the lazy getters after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Repeats the ad load from onCreate when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Read back in onCreate and loaded once onStart has the playlist.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Option Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the goto, download, cancel and delete item references for the update methods
        // below. Their actual visibility is decided in onPrepareOptionsMenu and in updateGotoItem
        // and updateDownloadMenuItems.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            // Show share as an action item.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Recomputes item visibility every time the menu is shown. "Go to current track" appears only
     * when the service holds this playlist, the playlist has a current index and that index
     * differs from the shown one. For example, the service is on index 3 while the user views
     * index 5.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean servicePlaysPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(servicePlaysPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download items need downloads enabled, a bound cache service and a playlist.
        // Download and cancel additionally need a remote, uncached item: download requires
        // canDownload, and cancel requires a queued or downloading state. Delete shows only for a
        // cached URI.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem current = playlist.getItem(trackIndex);
            boolean showDownloads = (current != null && current.isRemote() && !cacheService.isCached(uri));

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(showDownloads && canDownload(uri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(showDownloads && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items. Download and delete go straight to the bound cache service
     * or, without one, become AudioCacheService intents carrying FROM_URI. Cancel has no intent
     * fallback and does nothing while unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.cancel_download: {

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.delete(getCurrentUri());
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }

                return true;
            }

            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", getCurrentUri());
                    // The intent fallback marks the request as not auto-playing.
                    cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                return true;
            }

            // Jumps to the playlist's current index, or shows a toast when the playlist has none
            // or there is no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            }

            // Acts only while the service holds this playlist. It seeks the service to 0 and
            // stores 0 for the playlist's current item. The seek bar is reset only when the shown
            // track is the one the service is on.
            case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setSeekPosition(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            // Builds "title (feed, album, date) uri", leaving out empty parts. With feed "F", no
            // album and no date the text is "T (F) U". A date that fails to parse is dropped but
            // the parentheses stay, so an item whose only extra is an unparsable date gives "T ()
            // U". The result goes inside R.string.listening_to.
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String itemText = current.title;
                        String feed = current.feed;
                        String album = current.album;
                        String publicationDate = current.publicationDate;
                        boolean hasFeed = (feed != null && feed.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (publicationDate != null && publicationDate.length() > 0);
                        if (hasFeed || hasAlbum || hasDate) {
                            itemText += " (";
                            if (hasFeed) {
                                itemText += feed;
                                if (hasAlbum) {
                                    itemText += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(publicationDate);
                                    if (pubDate != null) {
                                        int dateFlags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        itemText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), dateFlags);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemText += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(publicationDate);
                                    if (pubDate != null) {
                                        int dateFlags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        itemText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), dateFlags);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(publicationDate);
                                if (pubDate != null) {
                                    itemText += DateUtils.formatDateTime(this, pubDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            itemText += ")";
                        }

                        itemText += " ";
                        itemText += current.uri;

                        shareText = itemText;
                    }
                    // With a playlist present, an out-of-range trackIndex leaves shareText empty,
                    // so the shared text carries no title. Without a playlist the activity title
                    // is used.
                    title = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }

            // STOP is sent only when the service is on this playlist, so another screen's playback
            // is never stopped from here.
            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev5820.app63058.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // Context Menu
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        // The same id can be reached from more than one branch, and this check keeps it from
        // appearing twice.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Shared by the play, pause and buttons views. Nothing beyond the header is added unless both
     * the cache service and the playlist exist. The ids 11 to 19 added here are the cases handled
     * in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);

            // Remote, uncached episode: offers download choices, cancel while queued or
            // downloading, and streaming unless the cache already reports it as active or
            // downloaded.
            if (current != null && current.isRemote() && !cacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                boolean enabled = true;
                if (cacheService != null) {
                    CacheItemState cacheStatus = cacheService.getStatus(uri);
                    if (cacheStatus == CacheItemState.STREAMING
                            || cacheStatus == CacheItemState.DOWNLOADING
                            || cacheStatus == CacheItemState.DOWNLOADED
                            || cacheStatus == CacheItemState.PLAYING
                            || cacheStatus == CacheItemState.PAUSED) {
                        enabled = false;
                    }
                }
                if (enabled) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause appears only while the service plays this exact track; stop appears while
                // that track is playing or paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind is offered whenever the seek bar shows any progress, whichever branch ran.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the context menu choices, mirroring the options menu where the two overlap.
     * Handled ids return true; unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Builds a PendingIntent that reopens and plays this episode and hands it to the cache
            // service to fire when the download ends. A fresh IdGenerator request code keeps this
            // PendingIntent distinct from others built for the same screen.
            case 11: { // DOWNLOAD AND PLAY
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent intent = Podcast_1577998788_e97b5fef2b_6420e48fda.createPlayIntent(this, playlist, trackIndex, current.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, intent);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", getCurrentUri());
                            cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.AUTOPLAY_INTENT", intent);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 12: {
                // DOWNLOAD
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }
            case 13: {
                // CANCEL DOWNLOAD
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            }
            case 14: {
                // STREAM
                startPlayback(PlaybackMode.STREAM);
                break;
            }
            case 15: {
                // PLAY
                startPlayback(playbackMode);
                break;
            }
            case 16: {
                // PAUSE
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            }
            case 17: {
                // STOP
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev5820.app63058.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Same rewind as the options menu item.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setSeekPosition(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.delete(getCurrentUri());
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Lazy lookup, needed because onStop nulls the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares only the playlist's own current index with the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stricter than isServicePlayingPlaylist: the service must also be on the shown track. The
     * player's playing or paused state is not checked.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * False while the cache is unbound. It is true for every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR or STREAMING all allow a new download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItemState status = cacheService.getStatus(uri);
        return (status != CacheItemState.QUEUED
                && status != CacheItemState.DOWNLOADING
                && status != CacheItemState.DOWNLOADED
                && status != CacheItemState.PLAYING);
    }

    /**
     * Only DOWNLOADING counts here; updateDownloadMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItemState status = cacheService.getStatus(uri);
        return (status == CacheItemState.DOWNLOADING);
    }

    /**
     * Used by onPrepareOptionsMenu and the context menu, so a queued download can also be
     * cancelled there.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItemState status = cacheService.getStatus(uri);
        return (status == CacheItemState.QUEUED
                || status == CacheItemState.DOWNLOADING);
    }

    /**
     * Acts only when the service holds this playlist and is on the shown track. The cache status
     * is set to PAUSED before the PAUSE intent is sent, so cache status broadcasts already report
     * the paused state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItemState.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the seek bar progress, in the same milliseconds the service reports, or 0 without a
     * seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Needs a valid trackIndex. It hands the playlist to a bound service with continuous playback,
     * then dispatches by item kind: local files, assets, cached remote files and streamed remote
     * files get a PLAY intent starting at the seek bar position. An uncached remote file in a
     * non-STREAM mode is queued for download instead. Live streams and other kinds send nothing
     * beyond the playlist handoff.
     */
    private void startPlayback(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setContinuousPlayback(true);
            }

            // For every item kind that plays, the seek bar's value becomes SEEK_TO and is also
            // stored in the cache once it is bound. A position picked before pressing play is
            // therefore where playback begins.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile()) {
                    Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 2);
                    int currentPosition = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev5820.app63058.extra.SEEK_TO", currentPosition);
                    if (cacheService != null) {
                        cacheService.setSeekPosition(item.uri, currentPosition);
                    }
                    updateStatus(CacheItemState.PLAYING);
                    startAndBindService(intent);
                } else if (item.isAsset()) {
                    Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 2);
                    int currentPosition = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev5820.app63058.extra.SEEK_TO", currentPosition);
                    if (cacheService != null) {
                        cacheService.setSeekPosition(item.uri, currentPosition);
                    }
                    updateStatus(CacheItemState.PLAYING);
                    startAndBindService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        // Handle cached files.
                        if (cacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 2);
                            int currentPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev5820.app63058.extra.SEEK_TO", currentPosition);
                            cacheService.setSeekPosition(item.uri, currentPosition);
                            // The shown status says STREAMING if the service is already streaming
                            // this URI, and PLAYING otherwise.
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                updateStatus(CacheItemState.STREAMING);
                            } else {
                                updateStatus(CacheItemState.PLAYING);
                            }
                            startAndBindService(intent);
                        } else {
                            if (mode == PlaybackMode.STREAM) {
                                // Stream the file.
                                Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 2);
                                int currentPosition = getSeekPosition();
                                intent.putExtra("com.ixlerel.dev5820.app63058.extra.SEEK_TO", currentPosition);
                                cacheService.setSeekPosition(item.uri, currentPosition);
                                // The reverse of the cached case: PLAYING only if the service is
                                // already on a local copy of this URI.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    updateStatus(CacheItemState.PLAYING);
                                } else {
                                    updateStatus(CacheItemState.STREAMING);
                                }
                                startAndBindService(intent);
                            } else {
                                // Download and play.
                                if (!canDownload(item.uri)) {
                                    return;
                                }

                                // Download the file and play locally.
                                final String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // The download needs external storage. A false return from
                                    // download is shown as a toast rather than retried.
                                    boolean extMounted = StorageUtils.isExternalStorageAvailable();
                                    if (extMounted) {
                                        cacheService.setSeekPosition(item.uri, getSeekPosition());
                                        if (!cacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or trackIndex is not a valid item. Broadcast handlers
     * drop empty incoming URIs first, so an empty result never matches one.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null) {
                return current.uri;
            }
        }
        return "";
    }

    /**
     * Null or empty URIs never count as the shown episode.
     */
    private boolean isCurrentUri(String uriString) {
        return (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentUri()));
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void updateStatus(CacheItemState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItemState.STOPPED || status == CacheItemState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheItemState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        }
        return CacheItemState.NONE;
    }

    private void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * Lazy lookup of the download progress bar, which is also used by the downloader receiver.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index that resolves to no item changes nothing, not even trackIndex. Otherwise it fills
     * the title, a 1-based "x of y" counter (index 4 in 10 items shows 5 of 10), the relative date
     * and the description. It then refreshes cache status, seek bar range, menu items and
     * play/pause state for the new episode.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String relativeDate = "";

                if (item.publicationDate != null && item.publicationDate.length() > 0) {
                    Date parsedDate = DateParser.parse(item.publicationDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // Relative span with minute resolution and abbreviated words. A date that
                        // does not parse is shown as the raw string.
                        CharSequence relTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        relativeDate = relTime.toString();
                    } else {
                        relativeDate = item.publicationDate;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    String s = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(s);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.date_text);
                if (relativeDate != null && relativeDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(relativeDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View hLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // The progress bar stays only for a download in progress; FileDownloaderReceiver
                // shows it again on progress.
                CacheItemState status = getCacheStatus(item.uri);
                if (status != CacheItemState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Despite its name, this restores the cached seek position onto the seek bar.
                updateDownloadProgress(item.uri);

                // The item duration is in seconds while the seek bar works in milliseconds, so 90
                // seconds gives a maximum of 90000. Without a duration the range is left to
                // refreshPlayerUi.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem(); // Update goto menu item.
                updateDownloadMenuItems(); // Update download menu items.
                refreshPlaybackState();
            }
        }
    }

    /**
     * Computes whether the goto item should show and invalidates the menu only when that changes,
     * avoiding needless menu rebuilds.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack());
            boolean dirty = oldVisible != newVisible;
            if (dirty) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, except that cancel follows isDownloading. The dirty flag
     * collects any visibility change so the menu is invalidated at most once per call.
     */
    private void updateDownloadMenuItems() {
        boolean dirty = false;

        if (cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            AudioItem current = playlist.getItem(trackIndex);
            boolean showDownloads = (current != null && current.isRemote() && !cacheService.isCached(uri));

            if (downloadMenuItem != null) {
                boolean oldVisible = downloadMenuItem.isVisible();
                boolean newVisible = (showDownloads && canDownload(uri));

                dirty = (oldVisible != newVisible);
                if (dirty) {
                    downloadMenuItem.setVisible(newVisible);
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean oldVisible = cancelDownloadMenuItem.isVisible();
                boolean newVisible = (showDownloads && isDownloading(uri));

                if (oldVisible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    dirty = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean oldVisible = deleteMenuItem.isVisible();
                boolean newVisible = cacheService.isCached(getCurrentUri());

                if (oldVisible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    dirty = true;
                }
            }

        } else {

            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                dirty = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                dirty = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                dirty = true;
            }

        }

        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Bound to the play button and, while not playing, to the buttons view.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Adopts the bound AudioService and reconciles playlists. An empty service gets this playlist.
     * A matching one replaces ours, so both share one instance and its current index. A different
     * one is replaced only when it is not preparing, playing or paused, so another screen's active
     * playback continues. Without our own playlist, a type-2 service playlist owned by this screen
     * is adopted and its current track loaded.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                // Returning here leaves serviceBinding set, so onStop still unbinds this
                // connection.
                return;
            }

            serviceBound = true;
            refreshPlayerUi();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto item depends on the service's playlist, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Blinking stops when the service is paused on the same item that is shown.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameItem(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String screenClassName = getClass().getName();
                    // The owner counts as this screen when its class name matches exactly, or when
                    // this class name contains the playlist's ownerId.
                    if (screenClassName.equals(servicePlaylist.ownerClassName) || screenClassName.contains(servicePlaylist.ownerId)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.loadSharedCacheFile("audio_cache.dat");
                cacheService.loadCacheFile("Podcast_1577998788_e97b5fef2b_6420e48fda_cache.dat");

                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        updateCacheStatus(current.uri);

                        boolean shouldUpdateDownloadProgress = true;

                        // Only restore the cached position when the service
                        // is not already playing this track.
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                shouldUpdateDownloadProgress = false;
                            }
                        }

                        if (shouldUpdateDownloadProgress) {
                            updateDownloadProgress(current.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * This method starts a service using the provided intent and binds to it.
     */
    private void startAndBindService(Intent intent) {
        // When already bound, the UI is refreshed at once; otherwise the refresh waits for
        // onServiceConnected.
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Each tick shows or hides the current-time text and flips blinkOn, making it blink. Playing,
     * stopped and preparing states start it; a pause stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeText != null) {
                        if (blinkOn) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlink() {
        // Needs currentTimeText, which setCurrentTime resolves, and forces it visible so blinking
        // starts from a shown state.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position onto the seek bar only while the service is on the shown track.
     * It reposts itself every 1000 ms while playing and stops rescheduling when playback pauses,
     * the service goes away or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
                @Override
                public final void run() {
                    if (seekBar != null && audioService != null) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            boolean same = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                            if (same) {
                                int position = audioService.getCurrentPosition();
                                if (position > 0) {
                                    seekBar.setProgress(position);
                                    setCurrentTime(FormatUtils.formatMillis(position));
                                } else {
                                    seekBar.setProgress(0);
                                    setCurrentTime("0:00");
                                }
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Always re-finds the seek bar and needs a bound service. When the service is prepared on the
     * shown track, the bar takes the live duration and position and the updater starts. Otherwise
     * it shows the cache's stored position for the shown item, or 0. It then attaches the drag
     * listener and sets play/pause visibility.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean playlistSet = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

        if (audioService.isPrepared() && playlistSet) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(FormatUtils.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(FormatUtils.formatMillis(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (cacheService != null && item != null) {
                int seek = cacheService.getSeekPosition(item.uri);
                if (seek > 0) {
                    seekBar.setProgress(seek);
                    setCurrentTime(FormatUtils.formatMillis(seek));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only if it is on the shown track, but the
                // time text and the cache position always follow the drag. This is how a position
                // chosen before pressing play is kept.
                if (fromUser) {
                    if (audioService != null) {
                        boolean same = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (same) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setSeekPosition(getCurrentUri(), progress);
                        }
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only while the service is playing the shown track.
        setPlayPauseVisible(audioService.isPlaying() && playlistSet);
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItemState status = cacheService.getStatus(uri);
            updateStatus(status);
        }
    }

    /**
     * Only a positive stored position moves the seek bar, so a 0 leaves whatever is shown.
     */
    private void updateDownloadProgress(String uri) {
        if (cacheService != null) {
            int seek = cacheService.getSeekPosition(uri);
            if (seek > 0 && getSeekBar() != null) {
                seekBar.setProgress(seek);
                setCurrentTime(FormatUtils.formatMillis(seek));
            }
        }
    }

    /**
     * Resets both the bar and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the service's current state to the controls the same way the STATE_CHANGED broadcast
     * does. It does not check which track the service is on.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            PlaybackState status = audioService.getPlaybackState();
            if (status == PlaybackState.Playing) {
                refreshPlayerUi();
                startBlink();
                updateStatus(resolveCacheStatus(getCurrentUri(), CacheItemState.PLAYING));
            } else if (status == PlaybackState.Paused) {
                stopBlink();
                updateStatus(CacheItemState.PAUSED);
            } else if (status == PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                updateStatus(resolveCacheStatus(getCurrentUri(), CacheItemState.STOPPED));
            } else if (status == PlaybackState.Preparing) {
                // Buffering
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                        // "Buffering" appears only for a remote item with no cached copy.
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * A known cache state wins over the player state. For example, a DOWNLOADED file that is
     * playing shows DOWNLOADED, while NONE falls back to defaultState.
     */
    private CacheItemState resolveCacheStatus(String uri, CacheItemState defaultState) {
        CacheItemState cacheStatus;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(uri);
        } else {
            cacheStatus = CacheItemState.NONE;
        }
        if (cacheStatus != CacheItemState.NONE) {
            return cacheStatus;
        }
        return defaultState;
    }

    /**
     * true shows the pause button and makes a tap on the buttons view pause. false shows the play
     * button and makes that tap play.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Lazy lookup; startBlink and the blink timer depend on this field being resolved.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. Each branch acts only when the broadcast URI equals
     * the shown episode's URI, updating the status text and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1577998788_e97b5fef2b_6420e48fda_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev5820.app63058.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Besides clearing the progress bar and updating status and menus, it writes
                // DOWNLOADED back to the cache.
                final String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatus(CacheItemState.DOWNLOADED);
                        if (uri != null && cacheService != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null && uri.equals(audioService.getCurrentItem().uri)) {
                                currentPosition = audioService.getCurrentPosition();
                            }
                            // Unless the audio service is on this episode the position stays -1
                            // and only the status changes, keeping whatever seek position the
                            // cache already holds.
                            if (currentPosition != -1) {
                                cacheService.setSeekPositionAndStatus(uri, currentPosition, CacheItemState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri, CacheItemState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        // Temporarily display status
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            final long delay = 4500;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatus(CacheItemState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatus(CacheItemState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                updateStatus(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, delay);
                        }
                        Toast.makeText(Podcast_1577998788_e97b5fef2b_6420e48fda_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        updateStatus(CacheItemState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty message from the service is shown verbatim inside
                            // R.string.error_message; otherwise the generic ERROR label is used.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatus(CacheItemState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FILE");
                if (file != null && file.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (file.equals(currentUri)) {
                        String status = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be the exact name of a CacheItemState
                            // constant; valueOf throws IllegalArgumentException for any other
                            // string.
                            CacheItemState cacheStatus = CacheItemState.valueOf(status);
                            updateStatus(cacheStatus);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to file downloader progress, cancel and error broadcasts for the shown URI, updating
     * the status text, the progress bar and the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev5820.app63058.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app63058.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows "x of y" and the bar is scaled to
                        // kilobytes because ProgressBar takes int values. For example, 512 KB of
                        // 2048 KB shows a quarter-full bar, and the bar hides once downloaded
                        // reaches the total. With a total of 0 only the byte count is shown and
                        // the bar is left as it was.
                        if (totalBytes > 0) {
                            String downloadingBytes = context.getString(R.string.downloading_x_of_y_bytesize);
                            String formattedBytes = FormatUtils.formatByteProgress(context, progressBytes, totalBytes, downloadingBytes);

                            setStatusText(formattedBytes);

                            final int downloadedKbs = FormatUtils.toKilobytes(progressBytes);
                            final int totalKbs
                                    = FormatUtils.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKbs);
                                downloadProgress.setProgress(downloadedKbs);
                                downloadProgress.setVisibility(downloadedKbs < totalKbs ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String downloadingBytes = context.getString(R.string.downloading_x_bytesize);
                            String formattedBytes = FormatUtils.formatByteCount(context, progressBytes, downloadingBytes);
                            setStatusText(formattedBytes);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        updateStatus(CacheItemState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatus(CacheItemState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts. STATE_CHANGED drives the controls, POSITION_CHANGED moves
     * the seek bar and stores the position, TRACK_CHANGED loads the new index and ERROR shows the
     * error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63058.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ixlerel.dev5820.app63058.extra.CURRENT_ITEM");
                // The state applies only for player type 2, when the playlist's current index is
                // the shown track and the broadcast item is that same item. Any other state change
                // resets the seek bar, shows the play button and starts blinking.
                boolean similar = (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem()));
                if (similar) {
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    setPlayPauseVisible(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        refreshPlayerUi();
                        startBlink();
                        updateStatus(resolveCacheStatus(getCurrentUri(), CacheItemState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        updateStatus(CacheItemState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        updateStatus(resolveCacheStatus(getCurrentUri(), CacheItemState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(trackIndex);
                            if (shownItem != null && shownItem.isRemote() && (cacheService == null || !cacheService.isCached(shownItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Goto visibility is refreshed only when playback starts.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("com.ixlerel.dev5820.app63058.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FILE");
                // Positions for other episodes are ignored. A matching position is also saved to
                // the cache so reopening the episode resumes there.
                if (isCurrentUri(file)) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app63058.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setSeekPosition(file, position);
                    }
                }
            } else if ("com.ixlerel.dev5820.app63058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text.
            } else if ("com.ixlerel.dev5820.app63058.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", -1);
                // Skipped when the index is already shown, avoiding a redundant reload.
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("com.ixlerel.dev5820.app63058.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    updateStatus(CacheItemState.ERROR);
                }
            }
        }
    }

}
