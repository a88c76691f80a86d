/*
 * Drives MainAdActivity with its AnchorService through AppHost and checks AnchorView by touch,
 * drawn pixels, menu actions, sensors and the map beneath it. Tests set up state with start() or
 * anchored() and send touches straight to the view. They then render it into a bitmap and look for
 * colours near fixed pixel positions with has(). The map tests reach the ScalableMapView inside
 * the MapView frame and read its zoom, orientation, centre and tile source. Shared preferences
 * steer recording, Wi-Fi-only use and offline mode. The pixel positions are hard-coded for the
 * laid-out view size.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.widget.ScalableMapView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnchorViewTest {

    /**
     * Set by start() and used by the touch and drawing helpers.
     */
    private ActivityController<MainAdActivity> controller;
    private MainAdActivity activity;
    private AnchorView view;

    private AnchorModel start() {
        // Permissions are granted and a fresh service is bound before the activity is set up. One
        // fix at 54.32, 10.14 then gives the boat a location. The method returns the service's
        // model, which is the one the view shows.
        controller = AppHost.start(MainAdActivity.class);
        activity = controller.get();
        view = activity.findViewById(R.id.anchorView);
        AppHost.fix(54.32, 10.14, 5);
        return AppHost.service.getAnchor();
    }

    /** Boat 32.5 m west of the dropped anchor, two older fixes south-west, alarm radius 22 m. */
    private AnchorModel anchored() {
        AnchorModel model = start();
        // Two fixes move the boat. The anchor at 10.1405 then lies 0.0005° of longitude, about
        // 32.5 m, east of the last fix. Idling the looper afterwards lets the new settings be
        // processed before the test reads anything.
        AppHost.fix(54.3201, 10.1401, 5);
        AppHost.fix(54.3202, 10.14, 5);
        model.setAnchorLocation(new GeoLocation(54.3202, 10.1405));
        model.setDrop(true);
        model.setDriftRadius(22);
        model.setAlarmEnabled(true);
        ShadowLooper.idleMainLooper();
        return model;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same instant, and the event goes to the view directly
        // rather than through the activity.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The 100 ms idle lets anything posted on the tap run before the next assertion.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // A midpoint move splits the drag into two move steps. No looper idle follows, so the
        // tests read a drag's effect from the model.
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private Bitmap draw() {
        // This needs a laid-out view, because the bitmap takes the view's current width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** True when a drawn pixel within 2 px of (x, y) has the given RGB (antialiasing tolerated). */
    private static boolean has(Bitmap bitmap, int x, int y, int rgb) {
        // The 5 × 5 window reaches two pixels past (x, y) on each side. So (x, y) must lie at
        // least 2 pixels inside the bitmap, or getPixel throws.
        for (int i = x - 2; i <= x + 2; i++) {
            for (int j = y - 2; j <= y + 2; j++) {
                int p = bitmap.getPixel(i, j);
                // A pixel counts when it is not fully transparent and each of red, green and blue
                // is within 12 of the target. For example, 0x8DC24B matches 0x8BC34A.
                if (p >>> 24 > 0 && Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 13
                        && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 13 && Math.abs((p & 255) - (rgb & 255)) < 13) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void advancedDriftRadiusHandlesAreDraggedInTheMaximizedView() {
        AnchorModel model = anchored();
        // Choosing the drift-radius menu item in this anchored setup turns on the advanced mode.
        // It fills in an arc from 129 to 49 with an 11 m small radius.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.driftRadius, 0);
        assertEquals(129, model.getDriftFrom());
        assertEquals(49, model.getDriftTo());
        assertEquals(11, model.getDriftRadiusSmall(), 0);
        assertTrue(view.isAdvancedDriftRadius());
        assertTrue(has(draw(), 208, 174, 0x00897B));

        // This maximizes the view. The drags below aim at handle positions in the maximized
        // layout, which is drawn once before dragging.
        tap(302, 252);
        draw();
        // Dragging a handle 14 px to the right widens the small radius from 11 to 15 m. The next
        // two drags turn the arc ends to 180 and 90.
        drag(196, 182, 210, 182);
        assertEquals(15, model.getDriftRadiusSmall(), 0.01);
        drag(217, 228, 160, 250);
        assertEquals(180, model.getDriftFrom());
        drag(215, 134, 230, 182);
        assertEquals(90, model.getDriftTo());
        // The advanced mode ends on its own after 5000 ms of idling: it is still on at 4900 ms and
        // off 100 ms later.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertTrue(view.isAdvancedDriftRadius());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(view.isAdvancedDriftRadius());
    }

    @Test
    public void drawsGridDriftCircleTrackAnchorBoatAlarmFrameAndButtons() {
        // anchored() leaves the boat 32.5 m west of the anchor, drawn green at x 68.
        anchored();
        Bitmap b = draw();
        assertTrue(has(b, 160, 135, 0xFF9800));
        assertTrue(has(b, 68, 137, 0x8BC34A));
        assertTrue(has(b, 250, 135, 0x505050));
        assertTrue(has(b, 160, 12, 0x000000));
        assertTrue(has(b, 185, 150, 0x33B5E5));
        assertFalse(has(b, 215, 190, 0x33B5E5));
        assertTrue(has(b, 204, 179, 0xCC0000));
        assertTrue(has(b, 81, 177, 0xAA66CC));
        assertTrue(has(b, 100, 2, 0xCC0000));
        // Each entry is the x, y and colour of one button. The same positions are tapped in the
        // other tests: 17,17 for the sea map, 17,217 and 17,252 for zoom, 302,217 for centering
        // and 302,252 for maximizing.
        int[][] buttons = { { 17, 17, 0x607D8B }, { 302, 17, 0x00BCD4 }, { 17, 217, 0x1565C0 },
                { 17, 252, 0x424242 }, { 302, 217, 0x795548 }, { 302, 252, 0x607D8B } };
        for (int[] button : buttons) {
            assertTrue(has(b, button[0], button[1], button[2]));
        }

        // With recording off a new fix still moves the boat, 19.5 m west of the anchor.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("recordingService", false).commit();
        // 0.0002° of longitude is about 13 m east. The boat's dot moves 37 px, from x 68 to 105,
        // which is about 2.85 px per metre.
        AppHost.fix(54.3202, 10.1402, 5);
        b = draw();
        assertTrue(has(b, 105, 137, 0x8BC34A));
        assertFalse(has(b, 68, 137, 0x8BC34A));
    }

    @Test
    public void zoomButtonsStepThroughZoomLevelsAndTheWidthIsKept() {
        start();
        // Each zoom button steps the map width: one tap at 17,217 gives 50, and two taps at 17,252
        // then give 100.
        tap(17, 217);
        assertEquals(50, view.getMapWidth());
        tap(17, 252);
        tap(17, 252);
        assertEquals(100, view.getMapWidth());
        // Pausing stores the width as a string preference, and a newly built activity starts with
        // that width.
        controller.pause();
        assertEquals("100", PreferenceManager.getDefaultSharedPreferences(activity).getString("mapWidth", null));
        MainAdActivity again = Robolectric.buildActivity(MainAdActivity.class).setup().get();
        assertEquals(100, ((AnchorView) again.findViewById(R.id.anchorView)).getMapWidth());
    }

    @Test
    public void maximizeMinimizeScrollTheMapAndCenter() {
        AnchorModel model = start();
        // Maximizing grows the view from 270 to 364 px. In that layout the restore button is
        // reached at 300,350.
        tap(302, 252);
        assertTrue(view.isMaximized());
        assertEquals(364, view.getHeight());
        tap(300, 350);
        assertFalse(view.isMaximized());
        assertEquals(270, view.getHeight());

        // With the sea map on, a 50 px drag to the right turns centering off. It moves the focus
        // 17.8 m west of the boat, about 2.8 px per metre, and the map's centre follows the focus.
        tap(17, 17);
        draw();
        drag(100, 200, 150, 200);
        assertFalse(model.isCentered());
        float[] result = new float[3];
        Location.distanceBetween(54.32, 10.14, model.getFocusLocation().getLatitude(),
                model.getFocusLocation().getLongitude(), result);
        assertEquals(17.8, result[0], 0.1);
        assertEquals(-90, result[1], 0.1);
        ScalableMapView map = (ScalableMapView) ((MapView) activity.findViewById(R.id.map0)).getChildAt(0);
        assertEquals(model.getFocusLocation().getLongitude(), map.getMapCenter().getLongitude(), 1e-5);

        // The centering button returns the model to centered.
        tap(302, 217);
        assertTrue(model.isCentered());
    }

    @Test
    public void compassRotatesViewAndMapTiltMovesPitchDotAndSetsAnchorBearing() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the activity starts, so they already exist when the
        // activity looks them up.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        AnchorModel model = start();
        // The taps at 17,17 and 302,17 turn on the sea map and then the compass.
        tap(17, 17);
        tap(302, 17);
        // Heading 125, pitch -30, roll 30.
        SensorEventBuilder gravity = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { -4.25f, 4.91f, 7.36f });
        SensorEventBuilder field = SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[] { -8.26f, -34.9f, -34.84f });
        shadowOf(sensors).sendSensorEventToListeners(gravity.build());
        shadowOf(sensors).sendSensorEventToListeners(field.build());
        // A heading of 125° turns the map orientation to 360 − 125 = 235.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ScalableMapView map = (ScalableMapView) ((MapView) activity.findViewById(R.id.map0)).getChildAt(0);
        assertEquals(235, map.getMapOrientation(), 0.1);

        // The same readings arrive while the anchor dialog is open, and its bearing picker then
        // shows 120° for the 125° heading.
        activity.findViewById(R.id.anchorButton).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(sensors).sendSensorEventToListeners(gravity.build());
        shadowOf(sensors).sendSensorEventToListeners(field.build());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        NumberPicker bearing = dialog.findViewById(R.id.anchorBearing);
        assertEquals("120°", bearing.getDisplayedValues()[bearing.getValue()]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the dialog stores 120 as the start of the drift arc.
        assertEquals(120, model.getBearingFrom(), 0.5);

        Bitmap b = draw();
        assertTrue(has(b, 166, 204, 0x8BC34A));
        assertTrue(has(b, 53, 28, 0x505050));
        // Destroying the activity must leave no sensor listener registered.
        controller.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void seaMapShowsSeamarkTilesScaledToTheViewAndGoesOffline() {
        start();
        // One tap shows the sea map, and 200 ms of idling follows before the frame is checked.
        tap(17, 17);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        MapView frame = activity.findViewById(R.id.map0);
        ScalableMapView map = (ScalableMapView) frame.getChildAt(0);
        assertTrue(frame.isActivated());
        assertEquals(MapView.VISIBLE, map.getVisibility());
        // The first overlay's tile provider is read by reflection. Its source must be the seamark
        // layer at the base URL below.
        MapTileProviderBase tiles = ReflectionHelpers.getField(map.getOverlays().get(0), "mTileProvider");
        assertEquals("seamarks", tiles.getTileSource().name());
        assertEquals("http://tiles.openseamap.org/seamark/", ((OnlineTileSourceBase) tiles.getTileSource()).getBaseUrl());
        // At zoom 17.97, the map's visible box, divided by the frame's X scale, has a diagonal of
        // √2 × 96 m, which is that of a 96 m square.
        assertEquals(17.97, map.getZoomLevelDouble(), 0.01);
        assertEquals(Math.sqrt(2) * 96, map.getBoundingBox().getDiagonalLengthInMeters() / frame.getScaleX(), 1);
        assertTrue(map.useDataConnection());
        // The map's scale applies to its own drawing only.
        map.setScaleFactor(2);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        map.onDraw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());

        // With wifiOnly set, refresh turns the data connection off. It comes back only once a
        // connected Wi-Fi network is active.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifiOnly", true).commit();
        frame.refresh();
        assertFalse(map.useDataConnection());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        frame.refresh();
        assertTrue(map.useDataConnection());

        // The offline preference takes effect on the next fix. That fix also turns off the tile
        // overlay's connection and shows the disconnected-map toast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("offline", true).commit();
        AppHost.fix(54.3201, 10.14, 5);
        assertFalse(map.useDataConnection());
        assertFalse(((TilesOverlay) map.getOverlays().get(0)).useDataConnection());
        assertEquals(activity.getString(R.string.toast_disconnectedMap), ShadowToast.getTextOfLatestToast());

        // A second tap at 17,17 deactivates and hides the map frame.
        tap(17, 17);
        assertFalse(frame.isActivated());
        assertEquals(MapView.INVISIBLE, frame.getVisibility());
    }
}
