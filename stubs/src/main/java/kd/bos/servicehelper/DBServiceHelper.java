// Stand-in for the platform's DBServiceHelper: new global ids.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(900000000L);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }
}
