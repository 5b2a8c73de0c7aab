/*
 * A preference screen inflated from podcast_preferences, plus a static reader that turns the
 * stored playback_mode string back into a PlaybackMode.
 */
package com.ixlerel.dev5820.app63058;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's settings: how Play gets an episode.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression
        // above.
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * STREAM until the user picks another mode.
     */
    public static PlaybackMode getPlaybackMode(final Context context) {
        final String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // The stored string must be an exact constant name such as STREAM, because valueOf matches
        // names exactly.
        return PlaybackMode.valueOf(mode);
    }
}
