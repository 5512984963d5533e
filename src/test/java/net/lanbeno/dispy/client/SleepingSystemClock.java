/*
 * Robolectric shadow for SystemClock that keeps the paused-clock behaviour but makes sleep block
 * the calling thread for the given milliseconds.
 */
package net.lanbeno.dispy.client;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Under Robolectric SystemClock.sleep returns at once; this makes it really sleep, so that the
 * app's own threads keep a device's timing.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class SleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that the sleeping thread's own code can still see
            // it was asked to stop.
            Thread.currentThread().interrupt();
        }
    }
}
