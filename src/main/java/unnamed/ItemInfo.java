package unnamed;

/**
 * What the track-info dialog shows of a stream or a file: a text shown after the title, a flag
 * that picks the first line, and five numbers, one pair and three single ones. A stream lookup
 * fills them from the server's statistics; a file lookup from the file's own bytes, which has no
 * listeners, so the last three numbers mean one thing for a stream and another for a file.
 */
public final class ItemInfo {
    private static final ItemInfo EMPTY = new ItemInfo("", 0, 0, 0, 0, 0, 0);

    /** The shared "no info" instance; callers compare with it by identity. */
    public static ItemInfo empty() {
        return EMPTY;
    }

    private final String summary;
    /** 1 when the info is of a stream whose source is on the air, 0 for a file or a silent stream. */
    public final int live;
    /** In kbit/s. */
    public final int bitrate;
    /** In Hz; 0 when unknown. */
    public final int sampleRate;
    /** A stream's listeners now, or a file's channels. */
    public final int listenersOrChannels;
    /** A stream's peak of listeners, or a file's duration in seconds. */
    public final int peakListenersOrSeconds;
    /** A stream's maximum of listeners, or a file's size in bytes. */
    public final int maxListenersOrBytes;

    ItemInfo(String summary, int live, int bitrate, int sampleRate, int listenersOrChannels,
            int peakListenersOrSeconds, int maxListenersOrBytes) {
        this.summary = summary;
        this.live = live;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.listenersOrChannels = listenersOrChannels;
        this.peakListenersOrSeconds = peakListenersOrSeconds;
        this.maxListenersOrBytes = maxListenersOrBytes;
    }

    /** The stream's current title or the file's own title; empty, never null, when there is none. */
    public String getSummary() {
        return summary;
    }
}
