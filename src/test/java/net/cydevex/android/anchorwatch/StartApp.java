package net.cydevex.android.anchorwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (mvn -B test -Pstart): runs the app in Robolectric as a user starts it and
 * prints what the main screen shows. It asserts nothing and is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainAdActivity> controller = Robolectric.buildActivity(MainAdActivity.class).setup();
        MainAdActivity activity = controller.get();

        // First launch: the dialog offers to request the permissions, the user grants them.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Permissions are granted after the click, as the user would grant them.
        AppHost.grantPermissions();

        // The host hands the bound service to the activity when it binds; the user comes back.
        AppHost.createService();
        // Resuming makes the activity bind again, now with permissions granted.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        // A few GPS fixes from the location provider.
        AppHost.fix(54.3200, 10.1400, 5);
        AppHost.fix(54.3202, 10.1403, 5);
        AppHost.fix(54.3203, 10.1401, 5);

        // The anchor button opens the anchor dialog; OK drops the anchor from the last fix.
        activity.findViewById(R.id.anchorButton).performClick();
        // The anchor dialog is a fragment shown through a transaction, so the looper runs before
        // the dialog is fetched.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A fix after the drop gives distance and bearing from the latest position.
        AppHost.fix(54.3204, 10.1402, 5);

        print(activity, "GPS status", R.id.gpsStatus);
        print(activity, "Position", R.id.lastLocation);
        print(activity, "Anchor", R.id.anchorLocation);
        print(activity, "Distance", R.id.distance);
        print(activity, "Bearing", R.id.bearing);

        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly the bitmap's 480×800, so the whole screen is drawn into
        // it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels.
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, the module directory under Maven.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void print(MainAdActivity activity, String label, int id) {
        System.out.println(label + ": " + ((TextView) activity.findViewById(id)).getText());
    }
}
