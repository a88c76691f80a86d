/*
 * Checks that MainAdActivity shows its banner again at most every two minutes. Once the first
 * banner is hidden, a driftRadius menu action inside the interval leaves it hidden. After two more
 * minutes, the first tap-and-menu round still leaves it hidden, and only the second one shows it.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** MainAdActivity reads System.currentTimeMillis, instrumented here to follow the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.cydevex.android.anchorwatch.MainAdActivity")
public class AdBannerTest {

    @Test
    public void bannerAtMostEveryTwoMinutes() {
        // The looper's clock starts near 0, and the first banner waits for 2 minutes on it.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        MainAdActivity activity = AppHost.start(MainAdActivity.class).get();
        View adView = activity.findViewById(R.id.adView);
        View anchorView = activity.findViewById(R.id.anchorView);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(View.VISIBLE, adView.getVisibility());
        // Hiding the view by hand lets the following asserts tell whether the activity made it
        // visible again.
        adView.setVisibility(View.GONE);
        menu.performIdentifierAction(R.id.driftRadius, 0);
        assertEquals(View.GONE, adView.getVisibility());

        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        tapBottomRight(anchorView);
        menu.performIdentifierAction(R.id.driftRadius, 0);
        assertEquals(View.GONE, adView.getVisibility());
        tapBottomRight(anchorView);
        menu.performIdentifierAction(R.id.driftRadius, 0);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    /**
     * Taps 5 pixels in from the view's bottom-right corner, with a down and an up at the same
     * place and time so the pair reads as a tap, not a drag.
     */
    private static void tapBottomRight(View view) {
        float x = view.getWidth() - 5;
        float y = view.getHeight() - 5;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
