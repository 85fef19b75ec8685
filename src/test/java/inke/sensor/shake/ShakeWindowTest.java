/*
 * Tests ShakeWindow alone, with samples stamped in nanoseconds; the assertions read its size,
 * shakeCount and head fields directly.
 */
package inke.sensor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShakeWindowTest {
    private static final long MS = 1_000_000L;

    @Test
    public void threeQuartersOfTheSamplesMustBeAboveTheThreshold() {
        ShakeDetector.ShakeWindow window = new ShakeDetector.ShakeWindow();
        // Eight samples 40 ms apart: five above the threshold (i from 3) are not shaking, while
        // six of eight (i from 2), exactly three quarters, are.
        for (int i = 0; i < 8; i++) {
            window.add(i * 40 * MS, i >= 3);
        }
        assertFalse(window.isShaking());
        window.clear();
        for (int i = 0; i < 8; i++) {
            window.add(i * 40 * MS, i >= 2);
        }
        assertTrue(window.isShaking());
    }

    @Test
    public void samplesOlderThan500MsAreDroppedWhileFourRemain() {
        ShakeDetector.ShakeWindow window = new ShakeDetector.ShakeWindow();
        window.add(0, true);
        window.add(100 * MS, true);
        window.add(200 * MS, false);
        window.add(300 * MS, false);
        // This sample drops only the one at 0, though those at 100 to 300 ms are also over 500 ms
        // old, because four must remain. shakeCount falls to 1 since the dropped sample was above
        // the threshold.
        window.add(2000 * MS, false);
        assertEquals(4, window.size);
        assertEquals(1, window.shakeCount);
        assertEquals(100 * MS, window.head.timestamp);
    }
}
