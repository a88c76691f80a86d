/*
 * Robolectric tests of the track filter and of clearing recorded positions, driven through the
 * options menu, seek bars and touch events of the main activity. Each test first calls start,
 * which launches the activity, keeps the service and menu, and records one fix per given accuracy.
 * The checks then compare the filter texts, the map trail, the recorder's fixes, the anchor's
 * locations and the LocationEntry row count.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackFilterTest {
    private static final long T0 = 1700000000000L;
    private AnchorService service;
    private MainAdActivity activity;
    private Menu menu;

    @Test
    public void filterClearAndClose() {
        start(new float[] {5, 5, 30, 5, 5});
        menu.performIdentifierAction(R.id.search, 0);
        // Runs the work posted to the main thread so the count text is up to date before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("5 positions", text(R.id.filterCountText));
        ((SeekBar) activity.findViewById(R.id.filterValue)).setProgress(1);
        ViewGroup layout = activity.findViewById(R.id.layoutSeekBar);
        RangeSeekBar bar = (RangeSeekBar) layout.getChildAt(0);
        // Thumbs from the ends of the bar (range T0 to T0 + 240 s) to a half and three quarters.
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        float length = bar.getWidth() - 2 * radius;
        drag(bar, 0, radius + length / 2);
        drag(bar, bar.getWidth(), radius + length * 3 / 4);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        assertEquals("From " + format.format(T0 + 120000) + " to " + format.format(T0 + 180000),
                text(R.id.filterTimeText));
        assertEquals("Accuracy: 10.00 m or better", text(R.id.filterValueText));
        // Of the fixes at T0+120 s (30 m) and T0+180 s (5 m), only the second passes the 10 m
        // accuracy limit, so one remains.
        assertEquals("1 positions", text(R.id.filterCountText));
        // The one fix left is the newest, which has no trail point: no removed fix stays drawn.
        for (Object point : ((MapView) activity.findViewById(R.id.map0)).getProjection().getTrail()) {
            assertNull(point);
        }

        ((ViewGroup) layout.getParent()).getChildAt(5).performClick();
        List<?> kept = service.getLocationRecorder().getFixes();
        assertEquals(1, kept.size());
        assertEquals(T0 + 180000, ((GeoLocation) kept.get(0)).getTime());
        assertEquals(1, rows());
        AppHost.fix(54.3205, 10.14, 5, T0 + 300000);
        menu.performIdentifierAction(R.id.search, 0);
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.moreInfo)).getDisplayedChild());
        // The anchor holds the kept fix plus the one recorded after the filter.
        assertEquals(2, service.getAnchor().getLocations().size());
    }

    @Test
    public void clearLocations() {
        start(new float[] {5, 5});
        menu.performIdentifierAction(R.id.clearLocations, 0);
        assertEquals(0, service.getLocationRecorder().getFixes().size());
        assertEquals(0, service.getAnchor().getLocations().size());
        assertEquals(0, rows());
    }

    private void start(float[] accuracies) {
        activity = AppHost.start(MainAdActivity.class).get();
        service = AppHost.service;
        menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < accuracies.length; i++) {
            // Fixes are 0.0001° of latitude and 60 s apart, so five span 240 s.
            AppHost.fix(54.32 + i * 0.0001, 10.14, accuracies[i], T0 + i * 60000);
        }
        assertEquals(accuracies.length, rows());
    }

    private static void drag(RangeSeekBar bar, float from, float to) {
        // A full gesture at a fixed height of 10 px: down at the start, one move, up at the
        // target.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private static long rows() {
        // A new helper reads the stored rows, so the count reflects what was written to the
        // database, not memory.
        return DatabaseUtils.queryNumEntries(new AnchorDatabaseHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "LocationEntry");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
