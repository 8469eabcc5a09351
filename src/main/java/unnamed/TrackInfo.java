package unnamed;

/** Artist, album and year of one track, as the track-info dialog shows them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
