/*
 * Polls a condition every 20 ms for up to 10 seconds. It drains the main looper before each check,
 * so callbacks that background work posted to the main thread get to run. On timeout it fails with
 * the given label.
 */
package com.evrenor.evrenor;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to background threads, running the main looper meanwhile. */
public final class Await {
    private Await() {}

    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
