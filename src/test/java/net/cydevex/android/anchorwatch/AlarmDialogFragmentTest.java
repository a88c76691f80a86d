/*
 * Drives the alarm dialog opened from MainAdActivity's menu and checks what it writes into the
 * service's AnchorModel: drift radius, alarm ringtone, SMS settings and the enabled alarm, as well
 * as the menu items that swap afterwards. The second test shows the radius in feet under the
 * imperial unit setting and converts it back to metres. The helpers go in order: open once the
 * activity has started, then picker and ok on the dialog that open returned.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmDialogFragmentTest {

    private MainAdActivity activity;

    /**
     * Idles the main looper after the menu action so the dialog is actually showing before the
     * latest one is taken.
     */
    private AlertDialog open(int menuItem) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(menuItem, 0);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static NumberPicker picker(AlertDialog dialog) {
        return dialog.findViewById(R.id.drift_radius_picker);
    }

    /**
     * Idling after the click lets work posted by the positive button run before the model is
     * checked.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuAlarmDialogEnablesAlarm() {
        activity = AppHost.start(MainAdActivity.class).get();
        AppHost.fix(54.32, 10.14, 5);
        AlertDialog dialog = open(R.id.alarm);
        assertEquals(10, picker(dialog).getValue());
        picker(dialog).setValue(40);
        dialog.findViewById(R.id.ringtone_button).performClick();
        // receiveResult delivers the chosen tone as the picker's answer, and the dialog then shows
        // that tone's URI as its title.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, pick.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ((TextView) dialog.findViewById(R.id.ringtone_title)).getText().toString());
        dialog.findViewById(R.id.sms_button_on).performClick();
        ((EditText) dialog.findViewById(R.id.sms_number)).setText("+4917012345");
        ok(dialog);
        AnchorModel model = AppHost.service.getAnchor();
        assertEquals(40.0, model.getDriftRadius(), 0);
        assertEquals(tone.toString(), model.getAlarmRingtone());
        assertTrue(model.isSmsEnabled());
        assertEquals("+4917012345", model.getSmsNumber());
        assertTrue(model.isAlarmEnabled());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.cancelAlarm).isVisible());
        assertFalse(menu.findItem(R.id.alarm).isVisible());
    }

    @Test
    public void driftRadiusPickerShowsFeetAndStoresMetres() {
        // The unit is stored before the activity starts, so the dialog uses feet from its first
        // open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("unitLength", "imperial").commit();
        activity = AppHost.start(MainAdActivity.class).get();
        AppHost.fix(54.32, 10.14, 5);
        assertEquals(30, picker(open(R.id.alarm)).getValue());
        AppHost.service.getAnchor().setDriftRadius(30);
        AlertDialog dialog = open(R.id.alarm);
        // 30 m is 98.4 ft, shown as 98; pressing OK on that value stores 30.0 again, because 98 ft
        // is 29.87 m and the assertion expects the whole number 30.
        assertEquals(98, picker(dialog).getValue());
        ok(dialog);
        assertEquals(30.0, AppHost.service.getAnchor().getDriftRadius(), 0);
        // 120 m is 394 ft, past the picker's range: it shows the largest value.
        AppHost.service.getAnchor().setDriftRadius(120);
        dialog = open(R.id.alarm);
        assertEquals(300, picker(dialog).getValue());
        ok(dialog);
        // The largest value, 300 ft, is 91.44 m, and the stored radius is expected as 91.0.
        assertEquals(91.0, AppHost.service.getAnchor().getDriftRadius(), 0);
    }
}
