package net.cydevex.android.anchorwatch;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.widget.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Bound foreground service that owns the anchor model, the location recorder and the alarm timing.
 * It forwards model events to registered listeners and keeps the database copy of the model
 * current on relevant changes.
 */
public class AnchorService extends Service implements LocationRecorder.RecorderListener, AnchorModel.ModelListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String LOG_TAG = "AnchorService";

    public class LocalBinder extends Binder {
        AnchorService getService() {
            return AnchorService.this;
        }
    }

    /**
     * Delayed re-check of the alarm condition. The cancelled flag stops a run that the handler had
     * already dequeued before removeCallbacks took effect.
     */
    private class CheckAlarmTask implements Runnable {
        private boolean cancelled;

        @Override
        public void run() {
            if (!cancelled) {
                Log.v(LOG_TAG, "startCheckAlarmTask() exec");
                checkAlarm();
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private final IBinder binder = new LocalBinder();
    private AnchorDatabaseHelper databaseHelper;
    private ArrayList listeners;
    private LocationRecorder locationRecorder;
    private LocationRecorder.FixFilter recorderConfig;
    private AnchorModel anchor;
    private NotificationManager notificationManager;
    private long lastNotificationTime;
    private boolean alarmConfirmed;
    private long firstAlarmTime;
    private int alarmCount;
    private CheckAlarmTask checkAlarmTask;
    private Handler handler;
    private GeoLocation.CoordinateFormat coordinateFormat;
    private long lastSmsTime;
    private int smsCount;
    private Process debugProcess;

    public void addListener(AnchorModel.ModelListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(AnchorModel.ModelListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Bring up the user interface to enable GPS.
     *
     * @param locationManager {@link android.location.LocationManager}
     */
    private void activateGpsProvider(LocationManager locationManager) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "activateGPSProvider(locationManager: " + locationManager + ")");
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "We do not have permission to access fine location");
            }
            return;
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "Ask user to active GPS Provider");
            }
            Toast.makeText(getApplicationContext(), R.string.msgInitGpsProviderFailed, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Re-evaluates whether the alarm condition has lasted for the configured threshold. Any
     * pending check is cancelled first, so at most one CheckAlarmTask is ever scheduled. With a
     * threshold of 60 s and the first alarm 45 s ago, msDelay is 15000 and a new check is posted.
     * At 60 s or later the alarm fires and the timing state is reset.
     */
    private void checkAlarm() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "checkAlarm()");
        }

        stopCheckAlarmTask();

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "checkAlarm() firstAlarm: " + firstAlarmTime + "; alarmCountSinceFirstAlarm: " + alarmCount);
        }

        if (anchor.hasAlarm()) {
            // Handle new first alarm after alarm.
            if (firstAlarmTime <= 0) {
                // Alarm, first alarm since first alarm time reset.
                firstAlarmTime = SystemClock.elapsedRealtime();
                alarmCount = 0;
            }

            // Check if position is out of drop range for the alarm time threshold.
            long msSinceFirstAlarm = SystemClock.elapsedRealtime() - firstAlarmTime;
            // The threshold is in seconds. The product is computed in the type
            // getAlarmTimeThreshold returns before widening, so an int threshold overflows only
            // above about 24 days.
            long msDelay = anchor.getAlarmTimeThreshold()*1000 - msSinceFirstAlarm;
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "checkAlarm() msDelay: " + msDelay);
            }
            // Resetting firstAlarmTime to 0 after firing means a still-present alarm condition
            // starts a fresh threshold window on the next check.
            if (msDelay <= 0) {
                // Alarm was out of range for the alarm time threshold without anchor confirmation. Do alarm.
                doAlarm();
                firstAlarmTime = 0;
                alarmCount = 0;
            }
            else {
                // Handle next alarm before second time alarm.
                startCheckAlarmTask();
            }
        }
        else {
            // No alarm, reset first alarm time and alarm count.
            firstAlarmTime = 0;
            alarmCount = 0;
        }
    }

    /**
     * Called when the user acknowledges the alarm, or implicitly when the alarm is disabled. It
     * clears the alarm notification (id 13, the same id used in doNotificationAlarm) and the
     * timing state. Setting alarmConfirmed lets the next alarm start the full-screen activity at
     * once instead of waiting out the 2 minute gap.
     */
    public void confirmAlarm() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "confirmAlarm()");
        }

        // Remove notification.
        this.notificationManager.cancel(13);

        // Reset first alarm time and alarm count
        firstAlarmTime = 0;
        alarmCount = 0;
        stopCheckAlarmTask();

        // Set alarm confirmed to mute alarm also on alarm condition.
        this.alarmConfirmed = true;
    }

    /**
     * Starts a logcat child process that writes only the listed tags at debug level to app.log in
     * the app's external files dir. Any running instance is stopped first so that only one process
     * is tracked in debugProcess.
     */
    public void createDebugLog() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "createDebugLog()");
        }

        // First stop a running instance of logging process.
        stopDebugLog();

        // getExternalFilesDir can return null when external storage is unavailable, and this line
        // then throws.
        String outputFileName = getApplicationContext().getExternalFilesDir(null).getPath() + File.separator + "app.log";
        String commandLine = "logcat -f " + outputFileName + " -v time MainActivity:D " + LOG_TAG + ":D AlarmReceiverActivity:D AnchorModel:D AnchorDBHelper:D *:S";
        File outputFile = new File(outputFileName);

        try {
            outputFile.createNewFile();

            // Create a new log process, capture the process for destroy not later then on service shutdown.
            debugProcess = Runtime.getRuntime().exec(commandLine);

            Toast.makeText(this, "Debug Log written to: " + outputFileName, Toast.LENGTH_LONG).show();
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Error activating debug log", e);
        }
    }

    /**
     * Both channels run on every fired alarm. Each applies its own rate limit.
     */
    private void doAlarm() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "doAlarm()");
        }
        doNotificationAlarm();
        doSmsAlarm();
    }

    /**
     * Always re-posts the alarm notification under id 13. The full-screen AlarmReceiverActivity is
     * launched only when the alarm is enabled and either it was confirmed or more than 120000 ms
     * (2 min) passed since the last launch. lastNotificationTime starts at 0, so the first alarm
     * after boot-time elapsedRealtime above 2 min qualifies.
     */
    private void doNotificationAlarm() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "doNotificationAlarm()");
        }

        // Remember notification id for later use in update/delete notification.
        int notificationId = 13;

        // Delete old alarm notification if any.
        notificationManager.cancel(notificationId);

        // Default alarm sound URI.
        Uri alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // Use anchor model alarm sound URI.
        if (getAnchor().getAlarmRingtone() != null) {
            // A stored ringtone string replaces the system default alarm sound for both the
            // notification and the activity extras.
            alarmSoundUri = Uri.parse(getAnchor().getAlarmRingtone());
        }

        // Build alarm notification text.
        String alarmText = MessageFormat.format(
                getString(R.string.msgPositionOutOfDropRange),
                // Current position (geo position) as display coordinates.
                getAnchor().getLastLocation(),
                // Current system time string.
                (new SimpleDateFormat("HH:mm:ss", Locale.getDefault())).format(new Date(System.currentTimeMillis()))
        );

        // Create notification builder.
        Notification.Builder builder = new Notification.Builder(this, "ANCHOR_WATCH");

        // Set start activity for later resume notification pressed.
        // Use alarm intent to set alarmConfirmed on later press.
        builder.setContentIntent(createConfirmIntent())
                // Set icon for notification panel.
                .setSmallIcon(R.drawable.ic_alarm)
                // Set title for notification panel.
                .setContentTitle(getString(R.string.msgOutsideDropRange))
                // Clear notification on first notification panel access.
                .setAutoCancel(true)
                // Set alarm vibration pattern.
                .setVibrate(new long[] { 500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L });

        // Use big alarm text.
        builder.setStyle(new Notification.BigTextStyle().bigText(alarmText));

        // Set alarm notification small text.
        // Use alarm text (central position string as short text)
        builder.setContentText(alarmText);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "doNotificationAlarm() alarmConfirmed: " + alarmConfirmed);
            Log.v(LOG_TAG, "doNotificationAlarm() time threshold: 120000, time since last alarm: " +
                    (SystemClock.elapsedRealtime() - lastNotificationTime));
        }

        // Alarm only after successful confirmAlarm or after each threshold period (2 min)
        if (anchor.isAlarmEnabled() && (alarmConfirmed ||
                (SystemClock.elapsedRealtime() - lastNotificationTime > 120000L)))
        {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "doNotificationAlarm() start AlarmReceiverActivity activity");
            }

            // Reset
            lastNotificationTime = SystemClock.elapsedRealtime();
            alarmConfirmed = false;

            // Start full screen alarm activity also.
            Intent intent = new Intent(this, AlarmReceiverActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("latitudePositionString", getAnchor().getLastLocation().toLatitudeString(this.coordinateFormat));
            bundle.putString("longitudePositionString", getAnchor().getLastLocation().toLongitudeString(this.coordinateFormat));
            bundle.putString("timeString", (new SimpleDateFormat("HH:mm:ss", Locale.getDefault())).format(new Date(System.currentTimeMillis())));
            // The ringtone URI is passed only when sound is enabled. The receiving activity sees
            // no ringtoneUri key otherwise.
            if (anchor.isAlarmRingtoneEnabled())
                bundle.putString("ringtoneUri", alarmSoundUri.toString());
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // Create and show alarm notification.
        Notification newNotification = builder.build();
        notificationManager.notify(notificationId, newNotification);
    }

    /**
     * Sends at most 3 SMS per service lifetime, at least 15 minutes (900000 ms) apart. smsCount is
     * never reset here. lastSmsTime starts at 0, so the first SMS is allowed once elapsedRealtime
     * exceeds 15 min. Degree, minute and second signs are replaced by ASCII so the text stays in
     * plain SMS characters.
     */
    private void doSmsAlarm() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "doSMSALarm()");
        }

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "doSMSALarm() isSmsEnabled: " + anchor.isSmsEnabled());
        }
        if (anchor.isSmsEnabled()) {
            long timeSinceLastSms = SystemClock.elapsedRealtime()-lastSmsTime;
            if (smsCount < 3 && timeSinceLastSms >= 15 * 60000) {
                String number = anchor.getSmsNumber();
                String sms = MessageFormat.format(
                        getString(R.string.msgPositionOutOfDropSms),
                        // Current system time string.
                        (new SimpleDateFormat("HH:mm:ss", Locale.getDefault())).format(new Date(System.currentTimeMillis())),
                        // Convert current position (geo position) to display coordinates.
                        getAnchor().getLastLocation().toCoordinateString(this.coordinateFormat)
                ).replace('°', '*')
                        .replace('′', '\'')
                        .replace('″', '"');
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "doSMSALarm() smsNumber: " + number + ", message: " + sms);
                }

                // Sending message only if we have permission
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                    // A null or empty number skips sending without counting an attempt.
                    if (number != null && number.length() > 0 ) {
                        try {

                            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
                            PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);

                            SmsManager sms_manager = SmsManager.getDefault();
                            sms_manager.sendTextMessage(number, null, sms, sentPI, deliveredPI);
                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                Log.i(LOG_TAG, "doSMSALarm() Successfully sended");
                            }

                            // The time and the count are updated only after sendTextMessage
                            // returns without throwing. A failed send can therefore be retried on
                            // the next alarm.
                            lastSmsTime = SystemClock.elapsedRealtime();
                            smsCount++;

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error sending SMS", e);
                        }
                    }
                }
                else {
                    Log.w(LOG_TAG, "App does not have permission to send SMS");
                }
            }
        }
    }

    /**
     * Entry point for a model alarm event. It counts alarms inside a 5 minute (300000 ms) window
     * from the first alarm. Once that window has passed, the window restarts with this alarm as
     * count 1. The actual firing decision is left to the scheduled check.
     */
    private void handleAlarm() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "handleAlarm()");
        }

        // Handle new first alarm after alarm.
        if (firstAlarmTime <= 0) {
            // Alarm, first alarm since first alarm time reset.
            firstAlarmTime = SystemClock.elapsedRealtime();
            alarmCount = 0;
        }

        // Time passed since the first alarm.
        long msSinceFirstAlarm = SystemClock.elapsedRealtime() - firstAlarmTime;

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "handleAlarm() firstAlarm: " + firstAlarmTime + ", alarmCountSinceFirstAlarm: " + alarmCount);
        }

        // If within time threshold (5min) since first alarm, we can count this alarm for alarm criteria
        if (msSinceFirstAlarm <= 300000L) {
            // Count alarm for later criteria
            alarmCount++;
        }
        else {
            // Reset first alarm time and alarm count after first alarm time threshold (5 min)
            firstAlarmTime = SystemClock.elapsedRealtime();
            alarmCount = 1;
        }

        // Handle next alarm before second time alarm.
        startCheckAlarmTask();
    }

    /**
     * Content intent shared by the alarm and foreground notifications. The confirmAlarm extra
     * tells MainActivity to acknowledge the alarm. CLEAR_TOP|SINGLE_TOP reuse a running
     * MainActivity instead of stacking a new one.
     */
    private PendingIntent createConfirmIntent() {
        // Use alarm intent to set alarmConfirmed on later press.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("confirmAlarm", true);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent,
                PendingIntent.FLAG_MUTABLE);

        return pendingIntent;
    }

    /**
     * Does nothing while a check is already pending, so repeated alarms do not shorten or multiply
     * the wait. If the threshold has already elapsed it calls checkAlarm directly. checkAlarm in
     * turn calls this method again only while msDelay > 0, so the recursion ends.
     */
    private void startCheckAlarmTask() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "startCheckAlarmTask()");
        }

        if (checkAlarmTask != null)
            return;

        // Check alarm for next alarm in AlarmTimeThreshold seconds.
        long msSinceFirstAlarm = SystemClock.elapsedRealtime() - firstAlarmTime;
        long msDelay = anchor.getAlarmTimeThreshold()*1000 - msSinceFirstAlarm;
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "startCheckAlarmTask() msDelay: " + msDelay);
        }
        if (msDelay <= 0) {
            // Threshold already passed, check alarm now.
            checkAlarm();
        }
        else {
            // Check alarm again after the remaining delay.
            checkAlarmTask = new CheckAlarmTask();
            // Posting at least 100 ms later keeps a very small remaining delay from busy-looping.
            handler.postDelayed(checkAlarmTask, Math.max(msDelay, 100));
        }
    }

    private void stopCheckAlarmTask() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "stopCheckAlarmTask()");
        }

        if (checkAlarmTask != null) {
            checkAlarmTask.cancel();
            handler.removeCallbacks(checkAlarmTask);
            checkAlarmTask = null;
        }
    }

    public AnchorModel getAnchor() {
        return anchor;
    }

    public LocationRecorder getLocationRecorder() {
        return locationRecorder;
    }

    /**
     * Callback on a fix added to the {@link LocationRecorder}.
     *
     * @param recorder  {@link LocationRecorder}
     * @param location  {@link GeoLocation}
     */
    @Override
    public void onFixAdded(LocationRecorder recorder, GeoLocation location) {
        // Fix bookkeeping in the database. A failure is only logged, so the recorder state and the
        // database may diverge.
        try {
            databaseHelper.storeLocationEntry(location);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onFixRemoved(LocationRecorder recorder, GeoLocation location) {
        try {
            databaseHelper.deleteLocationEntry(location);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onStateChanged(LocationRecorder recorder) {
        // Update anchor service position for log
        List<GeoLocation> fixes = null;
        // The recorder's last fix becomes the model's display location. The fix list is pushed
        // only when a fix exists, so an empty recorder leaves the model's previous locations in
        // place.
        GeoLocation location = recorder.getLastFix();

        if (location != null) {
            // Update display fix.
            anchor.setLastLocation(location);
            // Return UI information (fixes).
            fixes = recorder.getFixes();

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "onLocationRecorderUpdate() locations: " + fixes);
            }
        }

        // GPS is reported active for STARTED, FIRST_FIX and FIX_ACQUIRED. Every other recorder
        // state reports it inactive.
        anchor.setGpsStatus(recorder.getState() == LocationRecorder.FixState.STARTED || recorder.getState() == LocationRecorder.FixState.FIX_ACQUIRED || recorder.getState() == LocationRecorder.FixState.FIRST_FIX);

        if (fixes != null)
            anchor.setLocations(fixes);
    }

    /**
     * Activity callback on activity bind to this service.
     *
     * @param intent {@link Intent}
     * @return  {@link AnchorService.LocalBinder}
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onBind(intent: " + intent + ")");
        }
        return this.binder;
    }

    @Override
    public void onCreate() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onCreate()");
        }

        this.databaseHelper = new AnchorDatabaseHelper(getApplicationContext());

        // Create model listener list.
        this.listeners = new ArrayList<>();

        // Initialize handler for timed tasks
        handler = new Handler();

        // Set alarm confirmed to mute alarm on start call.
        alarmConfirmed = true;

        // Create notification manager.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channel name and description. User name can be seen in the notification configuration settings.
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        // Notification importance.
        int importance = NotificationManager.IMPORTANCE_LOW;

        // Create a notification channel for this app.
        NotificationChannel channel = new NotificationChannel("ANCHOR_WATCH", name, importance);
        channel.setDescription(description);
        // No vibration. Vibration duration 0, on, off milliseconds, ...
        channel.setVibrationPattern(new long[]{0});
        channel.enableVibration(true);
        // This overrides the IMPORTANCE_LOW passed to the constructor. The channel is created with
        // high importance.
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // Register the notification channel.
        notificationManager.createNotificationChannel(channel);

        // Create an initial (user dependent) notification
        showNotification();

        // Initialize preferences (if not already done)
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Get shared preferences to configure anchor model.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Register callback for preference update changes.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Get length units is available in all cases to initialize switched preferences.
        DistanceUnits.DistanceUnit lengthUnit = DistanceUnits.DistanceUnit.fromLabel(
                PreferenceUtils.getString(preferences, this, R.string.preference_key_general_units, R.string.preference_value_general_units_default));

        // Initialize location service.
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCreate() lengthMeasureUnit: " + lengthUnit);
        }

        // Ask the user to activate the GPS provider if needed.
        try {
            activateGpsProvider(locationManager);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Error checking GPS state", e);
        }

        // Initialize anchor chain/freeboard preferences in meters.
        double chainLengthM = DistanceUnits.toMeters(
                PreferenceUtils.getDouble(preferences, this, R.string.preference_key_anchor_chain_length,
                        Double.parseDouble(lengthUnit == DistanceUnits.DistanceUnit.IMPERIAL ? getString(R.string.preference_value_general_anchor_chain_length_imperial_default) : getString(R.string.preference_value_general_anchor_chain_length_metric_default))),
                lengthUnit);
        double freeboardM = DistanceUnits.toMeters(
                PreferenceUtils.getDouble(preferences, this, R.string.preference_key_anchor_freeboard, Double.parseDouble(lengthUnit == DistanceUnits.DistanceUnit.IMPERIAL ? getString(R.string.preference_value_anchor_freeboard_imperial_default) : getString(R.string.preference_value_anchor_freeboard_metric_default))),
                lengthUnit);

        this.coordinateFormat = GeoLocation.CoordinateFormat.fromLabel(
                PreferenceUtils.getString(preferences, this, R.string.preference_key_general_format, R.string.preference_value_general_format_default));

        // Initialize anchor model.
        anchor = new AnchorModel(this);

        // Initialize notification state before value initialization to prevent save/load access on initialization.
        anchor.setNotifyEnabled(false);

        anchor.setChainLength((float)chainLengthM);
        anchor.setFreeboard((float)freeboardM);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCreate() driftRadius: " + anchor.getDriftRadius() + ", chainLength: " + anchor.getChainLength() + ", freeboard: " + anchor.getFreeboard());
        }

        // Initialize anchor alarm preferences.
        anchor.setAlarmTimeThreshold(PreferenceUtils.getInt(preferences, this, R.string.preference_key_alarm_time_threshold));

        anchor.setAlarmRingtoneEnabled(PreferenceUtils.getBoolean(preferences, this, R.string.preference_key_alarm_sound_enable));
        anchor.setAlarmRingtone(PreferenceUtils.getString(preferences, this, R.string.preference_key_alarm_sound));

        anchor.setSmsEnabled(PreferenceUtils.getBoolean(preferences, this, R.string.preference_key_alarm_sms_enable));
        anchor.setSmsNumber(PreferenceUtils.getString(preferences, this, R.string.preference_key_alarm_sms_phone_number));

        // Initialize alarm ringtone with first sound for missing configuration.
        if (anchor.getAlarmRingtone() == null) {
            Uri alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSoundUri == null) {
                alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (alarmSoundUri == null) {
                    alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
            }
            anchor.setAlarmRingtone(alarmSoundUri.toString());
        }

        // Initialize location recorder.
        locationRecorder = new LocationRecorder(locationManager, this);
        // Set configured filter parameters.
        locationRecorder.setUpdateInterval(PreferenceUtils.getInt(preferences, this, R.string.preference_key_gps_update_interval_time));
        locationRecorder.setMinDistance(PreferenceUtils.getInt(preferences, this, R.string.preference_key_gps_min_distance));
        locationRecorder.setMaxAccuracy(PreferenceUtils.getInt(preferences, this, R.string.preference_key_gps_max_accuracy));
        locationRecorder.setMaxFixes(PreferenceUtils.getInt(preferences, this, R.string.preference_key_gps_max_fixes));

        if (!locationRecorder.init()) {
            // Initialize location tracker failed.
            Toast.makeText(getApplicationContext(), R.string.msgInitGpsProviderFailed, Toast.LENGTH_LONG).show();
        }

        // Start location recording if the service preference is enabled.
        if (PreferenceUtils.getBoolean(preferences, this, R.string.preference_key_service)) {
            locationRecorder.start();
        }
        // The filter is captured once at creation. Later preference changes do not refresh
        // recorderConfig.
        recorderConfig = locationRecorder.createFilter();

        // Initialize anchor model locations from database (slow).
        try {
            // Fixes are restored into the recorder first, so the model's location list and the
            // stored model share the same recorder content.
            databaseHelper.readLocationEntries(locationRecorder);
            anchor.setLocations(locationRecorder.getFixes());
            databaseHelper.readAnchorModel(anchor);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        // Enable notification flag after first model load.
        anchor.setNotifyEnabled(true);

        // Show the stored alarm state in the notification.
        showNotification();
    }

    /**
     * Shuts down recording, notifications and the pending check. It then clears the persisted
     * model and locations, so state does not survive a destroy.
     */
    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onDestroy()");
        }

        if (locationRecorder != null) {
            locationRecorder.shutdown();
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        stopCheckAlarmTask();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        try {
            // Delete anchor model and location entries.
            databaseHelper.deleteAnchorModel();
            databaseHelper.deleteLocationEntries();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        stopDebugLog();
        super.onDestroy();
    }

    /**
     * Main activity rebind after unbind call.
     *
     * @param intent    {@link Intent}
     */
    @Override
    public void onRebind(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onRebind(intent: " + intent + ")");
        }
        super.onRebind(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onSharedPreferenceChanged(prefs: " + prefs + ", key: " + key + ")");
        }

        // Update location recorder configuration.
        if (key.equals(getString(R.string.preference_key_gps_update_interval_time)) ||
                key.equals(getString(R.string.preference_key_gps_min_distance)) ||
                key.equals(getString(R.string.preference_key_gps_max_accuracy)) ||
                key.equals(getString(R.string.preference_key_gps_max_fixes)))
        {
            // Set filter parameters stored in preferences.
            locationRecorder.setUpdateInterval(PreferenceUtils.getInt(prefs, this, R.string.preference_key_gps_update_interval_time));
            locationRecorder.setMinDistance(PreferenceUtils.getInt(prefs, this, R.string.preference_key_gps_min_distance));
            locationRecorder.setMaxAccuracy(PreferenceUtils.getInt(prefs, this, R.string.preference_key_gps_max_accuracy));
            locationRecorder.setMaxFixes(PreferenceUtils.getInt(prefs, this, R.string.preference_key_gps_max_fixes));

            // Reinitialize location service on configuration changes.
            locationRecorder.init();
        }

        // Update service state.
        if (key.equals(getString(R.string.preference_key_service))) {
            if (PreferenceUtils.getBoolean(prefs, this, R.string.preference_key_service))
                locationRecorder.start();
            else
                locationRecorder.stop();
        }

        // Update anchor alarm configuration.
        if (key.equals(getString(R.string.preference_key_alarm_time_threshold))) {
            anchor.setAlarmTimeThreshold(PreferenceUtils.getInt(prefs, this, R.string.preference_key_alarm_time_threshold));
        }

        // Update anchor sms configuration.
        if (key.equals(getString(R.string.preference_key_alarm_sms_enable)))
        {
            anchor.setSmsEnabled(PreferenceUtils.getBoolean(prefs, this, R.string.preference_key_alarm_sms_enable));
        }

        if (key.equals(getString(R.string.preference_key_alarm_sms_phone_number))) {
            final String smsNumber = PreferenceUtils.getString(prefs, this, R.string.preference_key_alarm_sms_phone_number);
            // Set number once only from preferences, later direct input is allowed only.
            if (anchor.getSmsNumber() == null) {
                anchor.setSmsNumber(smsNumber);
            }
        }

        // Update anchor coordinate format configuration.
        if (key.equals(getString(R.string.preference_key_general_format))) {
            this.coordinateFormat = GeoLocation.CoordinateFormat.fromLabel(
                    PreferenceUtils.getString(prefs, this, R.string.preference_key_general_format, R.string.preference_value_general_format_default));
        }
    }

    /**
     * Main activity start method call after onCreate()
     *
     * @param intent    {@link Intent}
     * @param flags     {@link int}
     * @param startId   {@link int}
     * @return          {@link int}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onStartCommand(intent: " + intent + ", flags: " + flags + ", startId: " + startId + ")");
        }

        // Restart service
        return START_STICKY;
    }

    /**
     * Activity callback on activity unbind from this service.
     *
     * @param intent    {@link Intent}
     * @return  {@code true} if {@link #onRebind(Intent)} should be called on a future connection
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onUnbind(intent: " + intent + ")");
        }

        return super.onUnbind(intent);
    }

    public LocationRecorder.FixFilter getRecorderConfig() {
        return recorderConfig;
    }

    public void applyRecorderConfig() {
        this.anchor.setLocationLogFilter(this.recorderConfig);
    }

    public void clearRecorderConfig() {
        this.anchor.setLocationLogFilter(null);
    }

    /**
     * Posts the ongoing foreground notification (id 1) on the ANCHOR_WATCH channel. Icon and title
     * reflect whether the alarm is enabled, and the text shows the last position if known. anchor
     * may still be null during onCreate.
     */
    public void showNotification() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "showNotification()");
        }

        // Create notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                // Set notification content intent.
                .setContentIntent(createConfirmIntent())
                // Ongoing notification.
                .setOngoing(true);

        boolean alarmEnabled = false;
        GeoLocation lastLocation = null;

        // Init with user dependent alarm state.
        if (this.anchor != null) {
            alarmEnabled = this.anchor.isAlarmEnabled();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "showNotification() alarmEnabled: " + alarmEnabled);
            }
            lastLocation = this.anchor.getLastLocation();
        }

        if (alarmEnabled) {
            notificationBuilder.setContentTitle(getString(R.string.notification_title_alarm_enabled));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_alarm);
        }
        else {
            notificationBuilder.setContentTitle(getString(R.string.notification_title_alarm_disabled));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_alarm_disabled);
        }
        notificationBuilder.setSound(null);

        // Set status text if any.
        if (lastLocation != null) {
            notificationBuilder.setContentText(MessageFormat.format(
                    getString(R.string.notification_text_position),
                    lastLocation.toString()));
        }

        // Use predefined notification channel.
        notificationBuilder.setChannelId("ANCHOR_WATCH");

        // Build the notification and start as a foreground service.
        startForeground(1, notificationBuilder.build());
    }

    /**
     * Anchor alarm event.
     *
     * @param model     {@link AnchorModel}
     */
    @Override
    public void onAlarm(AnchorModel model) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "onAlarm()");
        }

        // Notify chained listeners.
        for (int index = this.listeners.size() - 1; index >= 0; index--) {
            ((AnchorModel.ModelListener) this.listeners.get(index)).onAlarm(model);
        }

        handleAlarm();
    }

    /**
     * Anchor location update event.
     *
     * @param model     {@link AnchorModel}
     * @param event    {@link AnchorModel.ModelListener.ModelChange}
     */
    @Override
    public void onChanged(AnchorModel model, AnchorModel.ModelListener.ModelChange event) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onValueChange(event: " + event + ")");
        }

        // Notify chained listeners.
        for (int index = this.listeners.size() - 1; index >= 0; index--) {
            ((AnchorModel.ModelListener) this.listeners.get(index)).onChanged(model, event);
        }

        // Update notification with new model information.
        if (event == AnchorModel.ModelListener.ModelChange.ALARM_DISABLED ||
            event == AnchorModel.ModelListener.ModelChange.ALARM_ENABLED)
        {
            this.showNotification();
        }

        // On alarm disable, reset alarm confirmation. Disabling alarm has implicitly an anchor confirmation (just confirm again).
        if (event == AnchorModel.ModelListener.ModelChange.ALARM_DISABLED) {
            confirmAlarm();
        }

        // These events change persisted model settings, so the stored entry is replaced by the
        // current model.
        if (event == AnchorModel.ModelListener.ModelChange.DROP_CHANGED ||
            event == AnchorModel.ModelListener.ModelChange.ANCHOR_LOCATION_CHANGED ||
            event == AnchorModel.ModelListener.ModelChange.DRIFT_RADIUS_CHANGED ||
            event == AnchorModel.ModelListener.ModelChange.ALARM_ENABLED ||
            event == AnchorModel.ModelListener.ModelChange.ALARM_DISABLED ||
            event == AnchorModel.ModelListener.ModelChange.ALARM_OPTIONS_CHANGED ||
            event == AnchorModel.ModelListener.ModelChange.ANCHOR_OPTIONS_CHANGED)
        {
            try {
                // Delete old anchor model entry.
                databaseHelper.deleteAnchorModel();

                // Add new anchor model entry. Model can be null on empty anchor model.
                if (anchor != null)
                    databaseHelper.storeAnchorModel(anchor);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        // Every model change re-evaluates the alarm. Without an alarm this resets the timing
        // state.
        checkAlarm();
    }

    /**
     * destroy() ends the logcat child process. debugProcess is not cleared, so a second call
     * destroys the same process again.
     */
    public void stopDebugLog() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "stopDebugLog()");
        }

        if (debugProcess != null) {
            try {
                debugProcess.destroy();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error activating debug log", e);
            }
        }
    }

}
