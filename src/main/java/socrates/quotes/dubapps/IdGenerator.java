package socrates.quotes.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes and notification ids that are unique within the process.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
