package com.mivorio.dev241078.app227891;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.PlaybackMode;

/** The app's stored playback settings. */
public final class PodcastPreferences {
    /** The key of the stored playback mode in the app's default preferences. */
    private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

    /** The stored playback mode; STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
