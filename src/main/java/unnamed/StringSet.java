package unnamed;

import java.util.HashSet;

/** A plain hash set; AudioCacheService keeps the URLs of its queued downloads in one. */
public class StringSet<E> extends HashSet<E> {
}
