package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents: PendingIntents that differ only in their extras are
 * treated as one, so each one that carries its own extras gets its own code.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
