package net.cydevex.android.anchorwatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Test helper: the host's side of a start (grants, the bound service, GPS fixes). */
final class AppHost {

    /** The service that the host created last: the one that an activity started after it binds. */
    static AnchorService service;

    private AppHost() {
    }

    /** Grants what the first-launch dialog asks for, as the user would. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.SEND_SMS);
        // Drawing over other apps is a settings check rather than a runtime permission, so it is
        // set on its own.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Creates AnchorService and hands its binder to whoever binds it. */
    static ServiceController<AnchorService> createService() {
        Application app = RuntimeEnvironment.getApplication();
        // Created but not started. Its binder is registered so that bindService from an activity
        // connects to this same instance.
        ServiceController<AnchorService> controller = Robolectric.buildService(AnchorService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnchorService.class),
                service.onBind(new Intent(app, AnchorService.class)));
        return controller;
    }

    /** Starts an activity with the permissions granted and the service bound. */
    static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
        grantPermissions();
        createService();
        // setup() runs create, start, resume and makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        // Delivers the service connection, so the activity holds the bound service on return.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** A GPS fix from the location provider, two seconds after the previous one. */
    static void fix(double latitude, double longitude, float accuracy) {
        fix(latitude, longitude, accuracy, System.currentTimeMillis());
    }

    /** A GPS fix as above, with the given fix time. */
    static void fix(double latitude, double longitude, float accuracy, long time) {
        // Each fix advances the looper clock by 2 s, and that time counts toward timed thresholds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Elapsed time comes from the clock that the looper has just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Delivers the fix to the registered listeners before returning.
        ShadowLooper.idleMainLooper();
    }
}
