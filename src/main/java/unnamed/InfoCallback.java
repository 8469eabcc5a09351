package unnamed;

/** Receives the TrackInfo of a track whose details were looked up. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
