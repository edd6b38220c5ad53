package com.velneto.lounesmatoub;

import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationUtils {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationUtils() {
    }

    /** Returns a fresh id on each call, for notifications and PendingIntent request codes. */
    public static int generateId() {
        return lastId.incrementAndGet();
    }
}
