// Stand-in for SystemClock under Robolectric: sleep passes real time (the reader code waits on it
// while a real thread answers), then moves Robolectric's clock on by the same amount.
package stubs;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            // An interrupt ends this wait early; Android's SystemClock.sleep waits the full time
            // regardless.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        advanceBy(Duration.ofMillis(millis));
    }
}
