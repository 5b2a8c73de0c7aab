/*
 * Hands out 1, 2, 3 and so on from one process-wide counter. getAndIncrement is atomic, so two
 * concurrent callers get different numbers.
 */
package com.ixlerel.dev5820.app63058;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * A number not handed out before in this process.
     */
    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
