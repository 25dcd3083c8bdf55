/*
 * Hands out ids from one shared atomic counter, starting at 1 and rising by one per call, with no
 * duplicates across threads.
 */
package pt.elsif.avvendedor;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID {
    private static ViewID INSTANCE = new ViewID();
    private AtomicInteger seq = new AtomicInteger(0);

    public int getUniqueId() {
        return seq.incrementAndGet();
    }

    public static ViewID getInstance() {
        return INSTANCE;
    }
}
