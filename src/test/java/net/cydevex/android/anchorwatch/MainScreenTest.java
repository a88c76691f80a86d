/*
 * Exercises MainAdActivity together with an AnchorService created through AppHost. It covers the
 * first-launch permission flow, showing and storing fixes, the anchor dialog, and long-press
 * placement and dragging of a provisional anchor in the anchor view. It also covers back-press and
 * menu exits, the missing-fix toast and imperial units. Fixes are injected with AppHost.fix, and
 * dialog fragments are found by tag after idling the main looper. Where AppHost.createService is
 * called again, the new service is checked for the stored fixes or anchor.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that uses the text, dialog or touch helpers, which read it.
     */
    private MainAdActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog(String tag) {
        // Idles first so that a dialog fragment shown by a click has been committed and can be
        // found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void startRequestsPermissionsThenBindsService() {
        ActivityController<MainAdActivity> controller = Robolectric.buildActivity(MainAdActivity.class).setup();
        // On first launch a hint dialog comes before any permission request.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.firstLaunchHint), shadowOf(dialog).getMessage().toString());
        // Accepting the hint requests FOREGROUND_SERVICE and opens the overlay-permission settings
        // screen. No service is started while permissions are missing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(controller.get());
        assertArrayEquals(new String[] {Manifest.permission.FOREGROUND_SERVICE},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadow.getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        AppHost.grantPermissions();
        AnchorService service = AppHost.createService().get();
        // Once permissions are granted and a service exists, a pause and resume makes the activity
        // start AnchorService and bind to it once.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(AnchorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service runs in the foreground under notification id 1, titled for the disabled
        // alarm.
        assertEquals(app.getString(R.string.notification_title_alarm_disabled),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(nm).getNotification(1));
        // With no fix yet, the last location shows the unknown string.
        assertEquals(app.getString(R.string.unknown), ((TextView) controller.get().findViewById(R.id.lastLocation)).getText().toString());
    }

    @Test
    public void belowApi30TheOverlayIsNotRequired() {
        // SDK_INT is forced to API 29 and put back in finally, so the other tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            AppHost.createService();
            Robolectric.buildActivity(MainAdActivity.class).setup();
            // On API 29 with only fine location granted, no hint dialog appears and the service is
            // bound straight away.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
    }

    @Test
    public void gpsFixesAreShownAndStored() {
        activity = AppHost.start(MainAdActivity.class).get();
        View progress = activity.findViewById(R.id.progressBar);
        // The progress bar shows until a fix arrives and is gone afterwards.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppHost.fix(54.32, 10.14, 5);
        AppHost.fix(54.3202, 10.1403, 4);
        // The status reports the accuracy of the latest fix, 4 m.
        assertEquals("GPS started (accuracy 4 m)", text(R.id.gpsStatus));
        // 54.3202° is 54° 19.212′, i.e. 19′ 12.72″; 10.1403° is 10° 8.418′, i.e. 08′ 25.08″.
        assertEquals("54° 19′ 12.72″ N 010° 08′ 25.08″ E", text(R.id.lastLocation));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(2, AppHost.service.getLocationRecorder().getFixes().size());

        // A newly created service restores both fixes, and the last one keeps its latitude,
        // longitude and accuracy.
        LocationRecorder restored = AppHost.createService().get().getLocationRecorder();
        assertEquals(2, restored.getFixes().size());
        GeoLocation last = restored.getLastFix();
        assertEquals(54.3202, last.getLatitude(), 1e-9);
        assertEquals(10.1403, last.getLongitude(), 1e-9);
        assertEquals(4f, last.getAccuracy(), 0);
    }

    @Test
    public void anchorDialogDropsAnchorFromLastFix() {
        activity = AppHost.start(MainAdActivity.class).get();
        AppHost.fix(54.32, 10.14, 5);
        // The anchor location text and the anchorDialog menu item each open the AnchorDialog. Both
        // are closed with the negative button before the anchor button opens it a third time.
        activity.findViewById(R.id.anchorLocation).performClick();
        dialog("AnchorDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.anchorDialog, 0);
        dialog("AnchorDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.anchorButton).performClick();
        AlertDialog d = dialog("AnchorDialog");
        // The chain picker starts on 30 m, and setting its value to 7 gives a chain length of 40
        // m.
        assertEquals("30 m", shown(d, R.id.anchorChainLength));
        ((NumberPicker) d.findViewById(R.id.anchorChainLength)).setValue(7);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AnchorModel model = AppHost.service.getAnchor();
        assertTrue(model.isDrop());
        assertEquals(40f, model.getChainLength(), 0);
        assertEquals(5f, model.getWaterDepth(), 0);
        // The anchor lies 34.57 m from the fix at a bearing of 90°, so only the longitude moves:
        // 25.91″ against the fix's 24.00″, with the latitude still 12.00″.
        assertEquals(34.57, model.getDistance(), 0.01);
        assertEquals("54° 19′ 12.00″ N 010° 08′ 25.91″ E", text(R.id.anchorLocation));
        assertEquals("34.57 m", text(R.id.distance));
        assertEquals("90°", text(R.id.bearing));

        // A second drop moves the anchor, and a service created again restores the new one.
        AppHost.fix(54.3201, 10.14, 5);
        // With the anchor already dropped, the dialog's positive button places it again from the
        // new fix.
        activity.findViewById(R.id.anchorButton).performClick();
        dialog("AnchorDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        GeoLocation moved = model.getAnchorLocation();
        assertEquals(54.3201, moved.getLatitude(), 1e-4);
        // A newly created service restores the moved anchor to within 1e-9 degrees.
        GeoLocation restored = AppHost.createService().get().getAnchor().getAnchorLocation();
        assertEquals(moved.getLatitude(), restored.getLatitude(), 1e-9);
        assertEquals(moved.getLongitude(), restored.getLongitude(), 1e-9);
    }

    /**
     * Sends one MotionEvent at view coordinates, using the current uptime as both down and event
     * time so the view times it by the shadow clock.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.anchorView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Holding for 600 ms of looper time makes it a long press: that is longer than the platform's
     * default long-press timeout.
     */
    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Waits two seconds first, because the DropAnchor dialog is absent right after the press is
     * lifted.
     */
    private void answerDrop(int button) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        dialog("DropAnchor").getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressPlacesAndDragsProvisionalAnchor() {
        activity = AppHost.start(MainAdActivity.class).get();
        AppHost.fix(54.32, 10.14, 5);
        AnchorModel model = AppHost.service.getAnchor();
        // Drawing once into a 320 × 270 bitmap gives the view its size; touches here are relative
        // to its centre (160, 135), and 60 px works out to about 21.4 m.
        activity.findViewById(R.id.anchorView).draw(new Canvas(Bitmap.createBitmap(320, 270, Bitmap.Config.ARGB_8888)));
        longPress(220, 135);
        // A long press only makes a provisional anchor: isDrop stays false, and the DropAnchor
        // dialog has not appeared yet.
        assertFalse(model.isDrop());
        // Pressed 60 px east of the centre, the anchor lands 1.18″ of longitude, about 21.4 m,
        // east of the fix at 24.00″.
        assertEquals("54° 19′ 12.00″ N 010° 08′ 25.18″ E", text(R.id.anchorLocation));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DropAnchor"));
        answerDrop(AlertDialog.BUTTON_NEGATIVE);
        // Declining leaves no anchor location.
        assertNull(model.getAnchorLocation());

        longPress(220, 135);
        answerDrop(AlertDialog.BUTTON_POSITIVE);
        assertTrue(model.isDrop());
        GeoLocation dropped = model.getAnchorLocation();

        // Pressed 60 px above the dropped anchor, the view's origin; the boat is then the origin.
        longPress(160, 75);
        // The new press makes a provisional anchor again: 0.69″ of latitude, about 21.4 m, north
        // of the dropped one, at the same longitude.
        assertFalse(model.isDrop());
        assertEquals("54° 19′ 12.69″ N 010° 08′ 25.18″ E", text(R.id.anchorLocation));
        touch(MotionEvent.ACTION_DOWN, 220, 75);
        touch(MotionEvent.ACTION_MOVE, 100, 135);
        touch(MotionEvent.ACTION_UP, 100, 135);
        // After the drag, the provisional anchor is at the fix's latitude and 1.18″ west of it:
        // 21.4 m at a bearing of 270°.
        assertEquals("54° 19′ 12.00″ N 010° 08′ 22.82″ E", text(R.id.anchorLocation));
        assertEquals("21.4 m", text(R.id.distance));
        assertEquals("270°", text(R.id.bearing));
        answerDrop(AlertDialog.BUTTON_NEGATIVE);
        // Declining restores the earlier dropped anchor, the same object, along with its drop
        // state.
        assertSame(dropped, model.getAnchorLocation());
        assertTrue(model.isDrop());
    }

    @Test
    public void backTwiceExitsAndShutdownStopsService() {
        activity = AppHost.start(MainAdActivity.class).get();
        // The first back press only shows the confirm-exit toast.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.confirmExit), ShadowToast.getTextOfLatestToast());
        // After 2.1 s the first press has expired, so the next press only arms the exit again; a
        // third press within the window moves the task to the back.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        MainAdActivity other = Robolectric.buildActivity(MainAdActivity.class).setup().get();
        // In a fresh activity the exit item moves the task to the back, while shutdown stops
        // AnchorService and finishes the activity.
        shadowOf(other).getOptionsMenu().performIdentifierAction(R.id.exit, 0);
        assertTrue(shadowOf(other).isTaskMovedToBack());
        shadowOf(other).getOptionsMenu().performIdentifierAction(R.id.shutdown, 0);
        assertEquals(AnchorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void anchorButtonWithoutFixShowsToast() {
        activity = AppHost.start(MainAdActivity.class).get();
        activity.findViewById(R.id.anchorButton).performClick();
        // Without a fix, the anchor button shows the unknown-location toast and opens no
        // AnchorDialog.
        assertEquals(app.getString(R.string.errorMsgUnknownLocation), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AnchorDialog"));
    }

    @Test
    public void anchorDialogConvertsImperialLengths() {
        // commit writes at once, so the activity already reads imperial units when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_unit_length), "imperial").commit();
        activity = AppHost.start(MainAdActivity.class).get();
        AppHost.fix(54.32, 10.14, 5);
        activity.findViewById(R.id.anchorButton).performClick();
        AlertDialog d = dialog("AnchorDialog");
        assertEquals("30 ft", shown(d, R.id.anchorChainLength));
        assertEquals("20 ft", shown(d, R.id.waterDepth));
        assertEquals("12 in", shown(d, R.id.freeboard));
        assertEquals("90°", shown(d, R.id.anchorBearing));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AnchorModel model = AppHost.service.getAnchor();
        // The model stores metric values: 30 ft is 9.144 m, 20 ft is 6.096 m and 12 in is 0.3048
        // m.
        assertEquals(9.144, model.getChainLength(), 1e-5);
        assertEquals(6.096, model.getWaterDepth(), 1e-5);
        assertEquals(0.3048, model.getFreeboard(), 1e-5);
    }

    private static String shown(AlertDialog d, int id) {
        // Returns the label the picker shows by indexing its displayed values with its current
        // value.
        NumberPicker p = d.findViewById(id);
        return p.getDisplayedValues()[p.getValue()];
    }
}
