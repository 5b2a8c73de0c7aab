/*
 * Holds one MediaPlayer at a time for the current track of a playlist and drives it through the
 * PLAY, PAUSE and STOP start commands and the bound methods. play picks its source in this order:
 * the cached copy from AudioCacheService.running, then an asset descriptor, then the uri itself,
 * and prepares asynchronously; onPrepared then applies any pending seek and starts. Every state
 * change goes through setState, which copies it into the playlist and the cache's record and
 * broadcasts it locally with the player type and current item. releasePlayer runs before each new
 * player is made and resets prepared, which guards every call on mediaPlayer.
 */
package com.ixlerel.dev5820.app63058;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app63058.CacheItem.CacheItemState;

import java.io.IOException;

/**
 * Plays a playlist's episodes with MediaPlayer: the downloaded copy when the cache holds one,
 * else the stream. Screens bind to it, and send it PLAY, PAUSE and STOP.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * -1 until a playlist with a current track is set.
     */
    public int trackIndex = -1;
    /**
     * Which kind of screen drives the player; screens ignore state broadcasts of other types.
     */
    public int playerType;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next releasePlayer; getDuration, seekTo and
     * getCurrentPosition depend on it.
     */
    private boolean prepared;
    private boolean playingLocalFile;
    private boolean continuousPlayback;
    /**
     * A seek asked for before preparation ends; onPrepared applies it, skipping values of 0 or
     * less.
     */
    private int seekOnPrepare;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action does nothing.
        final String action = intent == null ? null : intent.getAction();
        if ("com.ixlerel.dev5820.app63058.audio.action.PLAY".equals(action)) {
            // A PLAY without a playlist set (a PendingIntent, a start without a bind) plays
            // from the list screen's playlist.
            if (playlist == null) {
                setPlaylist(Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist());
            }
            // Missing extras keep the current player type and track, and the seek defaults to 0,
            // so a bare PLAY on a prepared track starts it over.
            playerType = intent.getIntExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", trackIndex),
                    intent.getIntExtra("com.ixlerel.dev5820.app63058.extra.SEEK_TO", 0));
        } else if ("com.ixlerel.dev5820.app63058.audio.action.PAUSE".equals(action)) {
            // Acts only while Playing, and sends the position before the Paused state.
            if (isPlaying()) {
                mediaPlayer.pause();
                broadcastPosition();
                setState(PlaybackState.Paused);
            }
        } else if ("com.ixlerel.dev5820.app63058.audio.action.STOP".equals(action)) {
            if (mediaPlayer != null) {
                // The position is read only from a prepared player.
                if (prepared) {
                    broadcastPosition();
                }
                releasePlayer();
                setState(PlaybackState.Stopped);
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another playlist stops what plays; its current track is taken from the list.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        // Setting the same instance again does nothing, so it does not interrupt playback.
        if (newPlaylist != playlist) {
            releasePlayer();
            // Set directly rather than through setState, so no broadcast goes out for this stop.
            playbackState = PlaybackState.Stopped;
            playlist = newPlaylist;
            trackIndex = newPlaylist == null ? -1 : newPlaylist.getCurrentIndex();
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * With it, a finished track moves on to the next one in the playlist.
     */
    public void setContinuousPlayback(final boolean continuousPlayback) {
        this.continuousPlayback = continuousPlayback;
    }

    public void seekTo(final int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            seekOnPrepare = position;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Never null: an empty item when none is current.
     */
    public AudioItem getCurrentItem() {
        final AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
        // Callers can read uri and title without a null check; on the empty item they are null.
        return item == null ? new AudioItem() : item;
    }

    public boolean isStreaming() {
        return mediaPlayer != null && !playingLocalFile;
    }

    public boolean isPlayingLocalFile() {
        return mediaPlayer != null && playingLocalFile;
    }

    private void play(final int index, final int seekTo) {
        // With no playlist or an invalid index the call is ignored and the state does not change.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The same index without a prepared player, whether still preparing or released, falls
        // through and rebuilds the player.
        if (index == trackIndex && prepared) {
            // The track in the player resumes from where the screen's bar stands.
            mediaPlayer.seekTo(seekTo);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        trackIndex = index;
        // Kept in step with trackIndex; setPlaylist reads it back when this list is set again.
        playlist.setCurrentIndex(index);
        seekOnPrepare = seekTo;
        final AudioItem item = playlist.getItem(index);
        final AudioCacheService cache = AudioCacheService.running;
        // The cache is consulted only if its service is running; otherwise a remote episode
        // streams.
        final String cachedFile = cache == null ? null : cache.getCachedFile(item.uri);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Counts as local whenever no network is needed: a cached copy, an asset, or any uri that
        // is not http or https.
        playingLocalFile = cachedFile != null || !item.isRemote();
        try {
            if (cachedFile != null) {
                mediaPlayer.setDataSource(cachedFile);
            } else if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(item.uri.substring("file:///android_asset/".length()));
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor by the time it returns, so the descriptor
                // can be closed here.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            // A setup failure is reported the same way as a player error: the player is released,
            // the state becomes Stopped and ERROR is broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        prepared = true;
        // 0 or a negative value starts from the beginning.
        if (seekOnPrepare > 0) {
            player.seekTo(seekOnPrepare);
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        // Read before releasePlayer. For example, when track 2 finishes, track 3 plays if it
        // exists and continuous playback is on; otherwise the player stops.
        final int next = trackIndex + 1;
        releasePlayer();
        if (continuousPlayback && playlist != null && playlist.isValidIndex(next)) {
            // play sets the Preparing state itself; TRACK_CHANGED then carries the new index.
            play(next, 0);
            final Intent intent = new Intent("com.ixlerel.dev5820.app63058.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", next);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = new Intent("com.ixlerel.dev5820.app63058.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FILE", getCurrentItem().uri);
        localBroadcastManager.sendBroadcast(intent);
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // prepared is reset even when there is no player, so the flag never outlives one.
        prepared = false;
    }

    private void setState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        final AudioCacheService cache = AudioCacheService.running;
        final String uri = getCurrentItem().uri;
        // Preparing leaves the cache record alone. Otherwise Paused comes first, then a cached
        // copy, then Stopped; for example, an uncached remote episode that is playing becomes
        // STREAMING.
        if (cache != null && uri != null && state != PlaybackState.Preparing) {
            // The cache's record tells the screens what the episode is doing; a downloaded copy
            // stays DOWNLOADED while it plays.
            if (state == PlaybackState.Paused) {
                cache.setStatus(uri, CacheItemState.PAUSED);
            } else if (cache.isCached(uri)) {
                cache.setStatus(uri, CacheItemState.DOWNLOADED);
            } else if (state == PlaybackState.Stopped) {
                cache.setStatus(uri, CacheItemState.STOPPED);
            } else {
                cache.setStatus(uri, playingLocalFile ? CacheItemState.PLAYING : CacheItemState.STREAMING);
            }
        }
        final Intent intent = new Intent("com.ixlerel.dev5820.app63058.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.STATE", state.name());
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", playerType);
        // The current item goes as a Parcelable, which is an empty AudioItem when there is none.
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.CURRENT_ITEM", getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        final Intent intent = new Intent("com.ixlerel.dev5820.app63058.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FILE", getCurrentItem().uri);
        // Both callers reach this only with a prepared player, so mediaPlayer is set here.
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
        localBroadcastManager.sendBroadcast(intent);
    }
}
