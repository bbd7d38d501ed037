package com.mivorio.dev794332.app960094;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different from the ones before in this process, so that
 * PendingIntents built from equal intents stay separate.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
