/*
 * Runs the anchor alarm end to end. The anchor is set, the alarm is enabled, and a position fix
 * outside the drift radius raises the alarm notification, starts the alarm screen and, when SMS is
 * configured, sends a message. The tests then check confirming from the alarm screen or from the
 * notification, the SMS limit, an empty SMS number, and switching the alarm off from the menu.
 * anchorWithAlarm runs first in each test because it fills main and service; smsTo, when used, is
 * called before it.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnchorAlarmTest {

    private AnchorService service;
    private ActivityController<MainAdActivity> main;

    /**
     * Sets the anchor at a first fix and accepts both the anchor dialog and the alarm dialog with
     * their default values.
     */
    private void anchorWithAlarm() {
        main = AppHost.start(MainAdActivity.class);
        service = AppHost.service;
        AppHost.fix(54.32, 10.14, 5);
        main.get().findViewById(R.id.anchorButton).performClick();
        ok();
        shadowOf(main.get()).getOptionsMenu().performIdentifierAction(R.id.alarm, 0);
        ok();
    }

    /**
     * Idles before the click so the dialog is showing, and again after it so the positive button's
     * work has run.
     */
    private static void ok() {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends a fix at a new latitude, lets 30 s of looper time pass, and returns the next activity
     * the application started: the alarm screen after a drift, or null when none was started.
     */
    private static Intent drift(double latitude) {
        AppHost.fix(latitude, 10.14, 5);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void driftRaisesAlarmAndAlarmScreenConfirms() {
        anchorWithAlarm();
        // 54.323 is 0.003° north of the anchor, about 334 m, which takes the boat outside the
        // drift radius.
        Intent alarm = drift(54.323);
        assertEquals("Anchor alarm: outside the drift radius",
                shadowOf(notifications()).getNotification(13).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content://settings/system/alarm_alert", alarm.getStringExtra("ringtoneUri"));
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Robolectric's MediaPlayer only accepts a data source that has registered media info, so
        // the alarm tone is given a 1000 ms duration before the screen starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(alarm.getStringExtra("ringtoneUri"))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<AlarmReceiverActivity> alarmScreen = Robolectric.buildActivity(AlarmReceiverActivity.class, alarm).setup();
        AlarmReceiverActivity screen = alarmScreen.get();
        MediaPlayer player = ReflectionHelpers.getField(screen, "player");
        assertTrue(player.isPlaying());
        // 54.323° is 54° plus 0.323 × 60 = 19.38′, that is 19′ plus 0.38 × 60 = 22.80″; the
        // longitude 10.14° gives 8.4′, so 08′ 24.00″, padded to three degree digits.
        assertEquals("54° 19′ 22.80″ N", ((TextView) screen.findViewById(R.id.latitude)).getText().toString());
        assertEquals("010° 08′ 24.00″ E", ((TextView) screen.findViewById(R.id.longitude)).getText().toString());
        String time = ((TextView) screen.findViewById(R.id.time)).getText().toString();
        assertTrue(time.matches("\\d\\d:\\d\\d:\\d\\d") && time.equals(alarm.getStringExtra("timeString")));
        // The main activity is stopped first, so coming back to it goes through the newIntent and
        // restart calls below.
        main.pause().stop();
        screen.findViewById(R.id.DismissButton).performClick();
        assertTrue(screen.isFinishing());
        alarmScreen.pause().stop();
        // Stopping the alarm screen must end its player, which the shadow reports as state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainAdActivity.class.getName(), back.getComponent().getClassName());
        main.newIntent(back).restart().start().resume();
        ShadowLooper.idleMainLooper();
        // Bringing the main activity back with the dismiss intent clears the alarm notification.
        assertNull(shadowOf(notifications()).getNotification(13));
    }

    @Test
    public void alarmNotificationOpensMainActivityAndConfirms() {
        anchorWithAlarm();
        drift(54.323);
        // Takes the intent saved in the notification's PendingIntent, which opens MainActivity
        // rather than MainAdActivity.
        Intent open = shadowOf(shadowOf(notifications()).getNotification(13).contentIntent).getSavedIntent();
        main.pause().stop();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications()).getNotification(13));
    }

    private static void smsTo(String number) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("alarmSmsEnabled", true).putString("alarmSmsPhoneNumber", number).commit();
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
    }

    /**
     * Returns the last SMS as number and text, then clears it, so each call sees only a message
     * sent since the call before; returns null when none was sent.
     */
    private static String sent() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        return params == null ? null : params.getDestinationAddress() + " " + params.getText();
    }

    @Test
    public void driftAlarmSendsAtMostThreeSms15MinutesApart() {
        smsTo("+4917012345");
        anchorWithAlarm();
        drift(54.323);
        String first = sent();
        assertTrue(first, first.startsWith("+4917012345 Anchor alarm at ")
                && first.endsWith(": the boat has left the drift radius. Position: 54* 19' 22.80\" N 010* 08' 24.00\" E"));
        // A second drift within 15 minutes sends nothing; after each further 15 minutes one more
        // message goes out, and the fourth drift, past three messages, sends none.
        drift(54.3231);
        assertNull(sent());
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        drift(54.3232);
        assertNotNull(sent());
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        drift(54.3233);
        assertNotNull(sent());
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        drift(54.3234);
        assertNull(sent());
    }

    @Test
    public void emptySmsNumberSendsNoSms() {
        smsTo("");
        anchorWithAlarm();
        drift(54.323);
        // SMS stays enabled in the model and the alarm is still raised; only the sending is
        // skipped for the empty number.
        assertTrue(service.getAnchor().isSmsEnabled());
        assertNotNull(shadowOf(notifications()).getNotification(13));
        assertNull(sent());
    }

    @Test
    public void menuDisableAlarmSwitchesAlarmOff() {
        anchorWithAlarm();
        Menu menu = shadowOf(main.get()).getOptionsMenu();
        assertEquals(service.getString(R.string.notification_title_alarm_enabled), shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // A service created again shows the stored alarm state.
        assertEquals(service.getString(R.string.notification_title_alarm_enabled),
                shadowOf(AppHost.createService().get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        menu.performIdentifierAction(R.id.disableAlarm, 0);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.notification_title_alarm_disabled), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_alarm_disabled, n.getSmallIcon().getResId());
        assertFalse(service.getAnchor().isAlarmEnabled());
        assertTrue(menu.findItem(R.id.alarm).isVisible());
        assertFalse(menu.findItem(R.id.cancelAlarm).isVisible());
        // The disabled state also reaches the database: the AnchorModel row read back holds 0 in
        // alarmEnabled.
        assertEquals(0, DatabaseUtils.longForQuery(new AnchorDatabaseHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "SELECT alarmEnabled FROM AnchorModel", null));
    }
}
