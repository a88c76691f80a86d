/*
 * Checks that the debug-log menu action creates app.log in the app's external files directory and
 * tries to start logcat. On the test host that start fails. The test therefore looks for the error
 * that AnchorService logs and checks that no toast was shown.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void createLogStartsLogcat() {
        // Starting through AppHost grants permissions and binds the service; the error checked
        // below carries that service's log tag.
        MainAdActivity activity = AppHost.start(MainAdActivity.class).get();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.createLog, 0);
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getExternalFilesDir(null), "app.log");
        // The file exists even though logcat never ran.
        assertTrue(log.isFile());
        // No logcat binary on the host: the exec attempt is reported, no toast is shown.
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("AnchorService").stream()
                .filter(item -> item.type == Log.ERROR).findFirst().get();
        assertEquals("Error activating debug log", error.msg);
        assertTrue(error.throwable.getMessage().startsWith("Cannot run program \"logcat\""));
        assertNull(ShadowToast.getLatestToast());
    }
}
