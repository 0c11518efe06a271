package com.mivorio.dev455392.app978224;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so that two pending intents for the same
 * component never match and replace each other.
 */
final class RequestCodes {
    /**
     * Codes start at 1001 and stay distinct until the counter wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
