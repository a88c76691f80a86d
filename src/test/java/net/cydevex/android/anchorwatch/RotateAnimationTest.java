/*
 * Checks how RotateAnimation steps towards a target angle and reports each rotation to a listener
 * that here appends to a list. It crosses north when that is the shorter way. Small turns report
 * the target without intermediate angles, and a frame that runs late jumps straight to the target.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RotateAnimationTest {

    private final List<Float> rotations = new ArrayList<>();
    private final RotateAnimation animation = new RotateAnimation(500, 30, rotations::add);

    @Test
    public void stepsTowardTheTargetTheShortWayAcrossNorth() {
        animation.startWithCurrent(350, 10);
        // From 10° to 350° the short way is −20°, taken in steps of 20/15 ≈ 1.333°, so the first
        // report is 8.667°.
        assertEquals(Arrays.asList(8.666667f), rotations);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(16, rotations.size());
        // The seventh report is 10 − 7 × 1.333 ≈ 0.667°, and the eighth goes past north and wraps
        // to 359.333°.
        assertEquals(0.6666665f, rotations.get(6), 1e-4);
        assertEquals(359.33334f, rotations.get(7), 1e-4);
        // The last of the 16 reports is exactly 350°.
        assertEquals(350f, rotations.get(15), 0);
    }

    @Test
    public void smallStepsAreNotReportedNearTargetsSnapAndLateFramesJump() {
        animation.startWithCurrent(15, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A 5° turn reports 15° twice and no intermediate angles.
        assertEquals(Arrays.asList(15f, 15f), rotations);
        rotations.clear();
        animation.start(15.5f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A further 0.5° turn reports the target once.
        assertEquals(Arrays.asList(15.5f), rotations);

        animation.start(90);
        // Advancing the clock 1 s without running the looper, then calling run by hand, stands for
        // a late frame, which reports the 90° target at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        animation.run();
        assertEquals(90f, rotations.get(rotations.size() - 1), 0);
    }
}
