package unnamed;

/** How the station screens play their tracks; kept by PodcastPreferences. */
public enum PlaybackMode {
    STREAM
}
