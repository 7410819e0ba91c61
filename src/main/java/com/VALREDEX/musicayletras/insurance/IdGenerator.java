/*
 * Issues increasing int codes starting at 1 from one counter that the whole process shares; it is
 * atomic, so concurrent callers get different values.
 */
package com.VALREDEX.musicayletras.insurance;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
