package com.melrovo.sholawatremik.albumremikterpoular;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents whose intents
 * differ only in extras are never matched to one another.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
