/*
 * Runs the anchor watch's main screen: it starts and binds the tracking service, shows the
 * service's anchor model as text, an anchor view and a tile map, and turns taps, drags and dialog
 * results into changes on that model. onCreate builds the views, one shared projection and the
 * unit and zoom state from preferences. onResume binds the service only once the permission check
 * passes, and attachService then registers this activity as the model's listener so onChanged can
 * redraw on each update. Most handlers reach the model through anchorService, which stays null
 * until the connection arrives. Drags, the delayed drop and drift-radius tasks and the compass
 * work through flags on the anchor view, one Handler and one rotation animator.
 */
package net.cydevex.android.anchorwatch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import net.cydevex.android.anchorwatch.AlarmDialogFragment.AlarmDialogListener;
import net.cydevex.android.anchorwatch.AnchorDialogFragment.AnchorDialogListener;
import net.cydevex.android.anchorwatch.AnchorModel.ModelListener;
import net.cydevex.android.anchorwatch.AnchorModel.ModelListener.ModelChange;
import net.cydevex.android.anchorwatch.AnchorView.MapTouchListener;
import net.cydevex.android.anchorwatch.Compass.CompassListener;
import net.cydevex.android.anchorwatch.DistanceUnits.DistanceUnit;
import net.cydevex.android.anchorwatch.DropDialogFragment.DropDialogListener;
import net.cydevex.android.anchorwatch.GeoLocation.CoordinateFormat;
import net.cydevex.android.anchorwatch.LocationRecorder.FixFilter;
import net.cydevex.android.anchorwatch.LocationRecorder.FixState;
import net.cydevex.android.anchorwatch.RangeSeekBar.RangeSeekBarListener;
import net.cydevex.android.anchorwatch.RotateAnimation.OnRotateListener;

import app.widget.HoloColors;
import app.widget.MapPoint;
import app.widget.PreferenceUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main screen of the anchor watch.
 */
public class MainActivity extends FragmentActivity implements ModelListener,
        ViewTreeObserver.OnGlobalLayoutListener, AnchorDialogListener, AlarmDialogListener,
        DropDialogListener, MapTouchListener, SharedPreferences.OnSharedPreferenceChangeListener,
        RangeSeekBarListener, SeekBar.OnSeekBarChangeListener, OnRotateListener, CompassListener {
	/** Label for logging. */
    private static final String TAG = "MainActivity";
    /** Permission request id for saving debug log. */
    private static final int PERMISSION_DEBUG_LOG_ID = 3;
    /** Permission request id for getting fine location. */
    private static final int PERMISSION_FINE_LOCATION_ID = 4;
    /** Permission request id for showing map view. */
    private static final int PERMISSION_MAP_ID = 5;
    /** Permission request id for showing notifaction. */
    private static final int PERMISSION_NOTIFICATION_ID = 8;
    /** Delay of second back press. */
    private static final int BACK_PRESS_DELAY = 2000;
    /** Delay before showing the drop dialog. */
    private static final int DROP_DELAY = 2000;
    /** Delay before leaving the advanced drift radius mode. */
    private static final int ADV_DRIFT_DELAY = 5000;
    /** Duration of bearing animation. */
    private static final int ANIM_DURATION = 500;
    /** Bearing animation decay. */
    private static final int ANIM_DECAY = 30;
    /** Half circle. */
    private static final int HALF_CIRCLE = 180;
    /** Full circle in degrees. */
    private static final int THREE_HUNDRED_SIXTY = 360;
    /** Minimum buffer for advanced drift calculation. */
    private static final double MIN_DRIFT_BUFFER = 5.0D;

    /** Latest back-pressed-once information. */
    private boolean backPressedOnce;
    /** The root view for tasks. */
    private View contentView;
    /** Service for tracking. */
    private AnchorService anchorService;
    /** A flag indicating if the service is bound. */
    private boolean serviceBound;
    /** Connection object to service. */
    private ServiceConnection serviceConnection;
    /** Compass sensor object. */
    private Compass compassSensor;
    /** Handler object for delayed processing. */
    private Handler handler;
    /** Script for delayed processing. */
    private Runnable dropTask;
    /** Script for delayed processing. */
    private Runnable advDriftTask;
    /** Object for device vibration. */
    private Vibrator vibrator;
    /** Menu item for setting alarm. */
    private MenuItem alarmMenuItem;
    /** Menu item for cancelling alarm. */
    private MenuItem cancelAlarmMenuItem;
    /** Menu item for disabling alarm. */
    private MenuItem disableAlarmMenuItem;
    /** Menu item for anchor button. */
    private MenuItem anchorMenuItem;
    /** Menu item for advanced drift. */
    private MenuItem driftMenuItem;
    /** Menu item for anchoring options. */
    private MenuItem anchorDialogMenuItem;
    /** Menu item for switching to search view. */
    private MenuItem searchMenuItem;
    /** Menu item for starting help activity. */
    private MenuItem helpMenuItem;
    /** Menu item for starting settings activity. */
    private MenuItem settingsMenuItem;
    /** Menu item for exiting application. */
    private MenuItem exitMenuItem;
    /** Menu item for stopping service application from the menu. */
    private MenuItem shutdownMenuItem;
    /** Menu item for clearing location recorder. */
    private MenuItem clearRecorderMenuItem;
    /** Debug log menu item. */
    private MenuItem debugLogMenuItem;
    /** Tile map view object. */
    private MapView mapView;
    /** Anchor view and compass view. */
    private AnchorView anchorView;
    /** Inner view switcher for main and search form. */
    private ViewSwitcher viewSwitcher;
    /** A flag indicating if the search view is visible. */
    private boolean searchVisible;
    /** A flag indicating if the view is in maximized mode. */
    private boolean maximized;
    /** GPS status text. */
    private TextView gpsStatusText;
    /** Progress container. */
    private LinearLayout progressContainer;
    /** Displayed last location. */
    private TextView lastLocationText;
    /** Anchor button image. */
    private ImageView anchorButtonImage;
    /** Displayed anchor location. */
    private TextView anchorLocationText;
    /** Displayed distance. */
    private TextView distanceText;
    /** Displayed bearing. */
    private TextView bearingText;
    /** Displayed filter time. */
    private TextView filterTimeText;
    /** Seek bar object for choosing time range of location data points to use. */
    private RangeSeekBar rangeSeekBar;
    /** Displayed filter accuracy. */
    private TextView filterValueText;
    /** Seek bar object for choosing minmal accuracy of location data points to use. */
    private SeekBar seekBar;
    /** Displayed filter count. */
    private TextView filterCountText;
    /** Measure unit for displaying map width. */
    private DistanceUnit measureMap;
    /** Measure unit for displaying length values. */
    private DistanceUnit measureLength;
    /** Coordinate format. */
    private CoordinateFormat locationFormat;
    /** Map width in meters. */
    private double mapWidthMetric;
    /** Map width in chosen unit. */
    private int mapWidth;
    /** Currently shown alarm dialog. */
    private AlarmDialogFragment alarmDialog;
    /** Currently shown anchor dialog. */
    private AnchorDialogFragment anchorDialog;
    /** Pending anchor location to set after drop dialog. */
    private GeoLocation pendingAnchorLocation;
    /** Levels of zoom in preferences. */
    private int[] zoomLevels;
    /** Projection for map and view. */
    private AnchorProjection mapProjection;
    /** A flag indicating if the warning for no set anchor had been shown. */
    private boolean noAnchorWarned;
    /** Progress bar view. */
    private LinearLayout progressBar;
    /** Animator for bearing rotation. */
    private RotateAnimation bearingAnimator;
    
    /**
     * Sets orientation of sensor data.
     * 
     * @param pitch the pitch
     * @param roll the roll
     */
    private void applyOrientation(float pitch, float roll) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "oriantation(pitch: " + pitch + ", roll: " + roll
                    + ")");
        }
        
        // Both angles are clamped to the range -90 to 90 before reaching the view, so a pitch of
        // 120 becomes 90 and a roll of -135 becomes -90; the view is then invalidated so it
        // redraws with the new tilt.
        pitch = Math.max(Math.min(pitch, 90.0f), -90.0f);
        roll = Math.max(Math.min(roll, 90.0f), -90.0f);
        
        anchorView.setOrientation(pitch, roll);
        anchorView.invalidate();
    }

	/**
	 * Asks for each missing runtime permission in its own request and returns true only when none
	 * of those checks failed. Notification and fine location use ids that
	 * onRequestPermissionsResult handles. On API 30 and later it also opens the overlay settings
	 * screen when overlays are not allowed, which does not change the result. The requests run
	 * asynchronously, so the result only tells what was already granted at the time of the call.
	 */
	private boolean requestPermissions() {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "requestPermissions()");
		}
		boolean allGranted = true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.i(TAG, "We do not have permission to post notifications");
		}
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION_NOTIFICATION_ID);
		allGranted = false;
	}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.i(TAG, "We do not have permission to access fine location");
		}
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_FINE_LOCATION_ID);
		allGranted = false;
	}

		// On API 30 and later overlay drawing is granted on a system settings screen rather than
		// through a runtime request, so an intent carrying this package's URI opens that screen.
		if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
		if (!Settings.canDrawOverlays(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 7);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.DISABLE_KEYGUARD) != PackageManager.PERMISSION_GRANTED) {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.i(TAG, "We do not have permission for DISABLE_KEYGUARD");
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.DISABLE_KEYGUARD }, 7);
			allGranted = false;
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.i(TAG, "We do not have permission for FOREGROUND_SERVICE");
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.FOREGROUND_SERVICE }, 7);
			allGranted = false;
		}

	}

		return allGranted;
	}

    /**
     * Rotates pointer view and map on rotation of sensor.
     * 
     * @param bearing the bearing from the compass sensor
     */
    private void rotate(float bearing) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "rotate(bearing: " + bearing + ")");
        }
        
        // The animator turns the views, not this method: it animates toward the given bearing and
        // calls back through onRotate, which rotates the anchor view and the map together.
        bearingAnimator.start(bearing);
    }

    /**
     * Shows alarm dialog.
     */
    private void showAlarmDialog() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "showAlarmDialog()");
        }
        
        // Without a known boat location the dialog is not shown; checkForLocation has already
        // shown a toast explaining why.
        if (!checkForLocation()) {
            return;
        }
        
        // At most one alarm dialog is kept: an earlier one still referenced is dismissed before a
        // new fragment replaces the field, and onAlarmConfirmed and onAlarmCancelled clear the
        // reference when a dialog closes.
        if (alarmDialog != null) {
            alarmDialog.dismiss();
        }
        
        alarmDialog = new AlarmDialogFragment();
        Bundle arguments = new Bundle();
        AnchorModel anchor = anchorService.getAnchor();
        
        // An existing drift radius is converted from meters into the length unit and rounded to
        // the nearest whole number by adding 0.5 and truncating, so 37.6 becomes 38.
        if (anchor.getDriftRadius() > 0) {
            arguments.putInt("driftRadius",
                    (int) (DistanceUnits.fromMeters(
                            anchor.getDriftRadius(), measureLength) + 0.5));
        } else {
            // Without a radius, the suggestion is the current distance to the anchor plus a
            // minimum taken from the auto-distance preference; the default for that preference
            // depends on whether lengths are imperial.
            final int defaultMin = Integer.parseInt(measureLength == DistanceUnit.IMPERIAL ? 
                    getString(R.string.defaultDistanceItemImperial) : 
                    getString(R.string.defaultDistanceItemMetric));
            final int minMeters = (int) (DistanceUnits.toMeters(
                    PreferenceUtils.getInt(
                            PreferenceManager.getDefaultSharedPreferences(this),
                            this, R.string.key_auto_distance, defaultMin),
                    measureLength)
                    + 0.5);
            // A preference that converts to fewer than 5 meters is replaced by the unit default,
            // while a larger value is kept; for example a converted minimum of 12 with a distance
            // of 20.7 makes the dialog start at 20 + 12 = 32.
            final int initialMin = minMeters < MIN_DRIFT_BUFFER ? defaultMin : minMeters;
            
            arguments.putInt("driftRadius", (int) anchor.getDistance() + initialMin);
        }
        
        // The remaining arguments copy the model's alarm settings; the ringtone and SMS number are
        // put into the bundle only when the model holds them.
        arguments.putBoolean("alarmEnabled", anchor.isAlarmRingtoneEnabled());
        
        if (anchor.getAlarmRingtone() != null) {
            arguments.putString("alarmNumber", anchor.getAlarmRingtone());
        }
        
        arguments.putBoolean("smsEnabled", anchor.isSmsEnabled());
        
        if (anchor.getSmsNumber() != null) {
            arguments.putString("smsNumber", anchor.getSmsNumber());
        }
        
        // Showing a fragment can fail, for example with an IllegalStateException once the
        // activity's state has been saved; the exception is logged and the dialog is not shown.
        try {
            alarmDialog.setArguments(arguments);
            alarmDialog.show(getSupportFragmentManager(), "AnchorAlarm");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Shows anchor dialog.
     */
    private void showAnchorDialog() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "showAnchorDialog()");
        }
        
        if (!checkForLocation()) {
            return;
        }
        
        // As with the alarm dialog, at most one anchor dialog is kept; onSave and onCancel clear
        // the reference when the dialog closes.
        if (anchorDialog != null) {
            anchorDialog.dismiss();
        }
        
        anchorDialog = new AnchorDialogFragment();
        Bundle arguments = new Bundle();
        AnchorModel anchor = anchorService.getAnchor();
        arguments.putString("measureLength", measureLength.getLabel());
        // Each value falls back to a start value when the model holds none above zero: 40 for
        // chain length, 5 for water depth and 0.9 for freeboard, read by the dialog together with
        // the length unit label.
        arguments.putFloat("chainLength", anchor.getChainLength() > 0 ? anchor.getChainLength() : 40);
        arguments.putFloat("waterDepth", anchor.getWaterDepth() > 0 ? anchor.getWaterDepth() : 5);
        // With an anchor set, the start bearing is the model's bearingFrom truncated to a whole
        // number and rounded down to a multiple of ten, so 127.6 becomes 120; without an anchor it
        // starts at 90.
        final int alignedStartBearing = anchor.getAnchorLocation() != null ? (int) anchor.getBearingFrom() / 10 * 10 : 90;
        arguments.putInt("bearing", alignedStartBearing);
        arguments.putFloat("freeboard", anchor.getFreeboard() > 0 ? anchor.getFreeboard() : 0.9f);
        // The dialog learns whether the compass runs, which isCompassActivated derives from the
        // compassSensor field.
        arguments.putBoolean("activateCompass", isCompassActivated());
        
        try {
            anchorDialog.setArguments(arguments);
            anchorDialog.show(getSupportFragmentManager(), "AnchorDialog");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Show map view.
     */
    private void showMapView() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "showMapView()");
        }
        // The map is activated before the layout pass so handleLayout sizes it together with the
        // anchor view; scrolling is enabled only while the map is shown, and onScrollMap checks
        // that flag.
        mapView.activate();
        handleLayout();
        anchorView.setScrollEnabled(true);
        anchorView.setMapActivated(true);
    }

    /**
     * Shows progressbar.
     */
    private void showProgressBar() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "showProgressBar()");
        }
        
        // A zero-length animation from 0.35 to 0.35 alpha with fill-after holds the container
        // dimmed at 35 percent opacity while the progress bar shows; hideProgressBar replaces it
        // with a fade back to full opacity.
        Animation alpha = new AlphaAnimation(0.35f, 0.35f);
        alpha.setDuration(0);
        alpha.setFillAfter(true);
        progressContainer.startAnimation(alpha);
        
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shutdowns the app.
     */
    private void shutdown() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "shutdown()");
        }
        // Unlike exit, which only moves the task to the back, this stops the compass sensor, stops
        // the started service so tracking ends, and finishes the activity.
        if (compassSensor != null) {
            compassSensor.stop();
        }
        stopService();
        finish();
    }

    /**
     * Stops the advanced drift radius task.
     */
    private void stopAdvDriftRadiusTask() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "stopAdvDriftRadiusTask()");
        }
        
        // The null check covers the case where no drift task was ever scheduled; removing the
        // callbacks of the last created runnable cancels a pending exit from the advanced drift
        // radius mode.
        if (advDriftTask != null) {
            handler.removeCallbacks(advDriftTask);
        }
    }

    /**
     * Stops the drop task.
     */
    private void stopDropTask() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "stopDropTask()");
        }
        
        // Cancels the drop dialog scheduled by executeDropTask; onTouchDown and onTouchMove call
        // this when the anchor is touched or dragged again before the delay has passed.
        if (dropTask != null) {
            handler.removeCallbacks(dropTask);
        }
    }

    /**
     * Stops the service.
     */
    private void stopService() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "stopService()");
        }
        // Stopping the started service lets it end once no client remains bound with
        // BIND_AUTO_CREATE; shutdown then finishes the activity, and its onStop unbinds.
        Intent serviceIntent = new Intent(this, AnchorService.class);
        stopService(serviceIntent);
    }

    /**
     * Switches view between map and search view.
     */
    private void switchView() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "switchView()");
        }
        
        // The search view works on recorder data, so without a known location the view stays as it
        // is.
        if (!checkForLocation()) {
            return;
        }
        
        if (searchVisible) {
            disableSearchView();
        } else {
            enableSearchView();
        }
    }

    /**
     * Activates the compass for sensor data.
     */
    private void activateCompass() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "activateCompass()");
        }
        
        // The null check makes repeated calls harmless, which matters because onCreate, the
        // top-right tap and the preference listener can all call this; center() puts the map focus
        // back on the boat when the compass starts.
        if (compassSensor == null) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            compassSensor = new Compass(sensorManager, getWindowManager(), this);
            compassSensor.start();
            center();
            anchorView.setCompassActivated(true);
        }
    }

    /**
     * Centers the associated view.
     */
    private void center() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "center()");
        }
        // Without a connected service there is no model to update, so the call does nothing;
        // otherwise the model is flagged as centered, a flag onScrollMap clears again.
        if (anchorService != null) {
            anchorService.getAnchor().setCentered(true);
        }
    }

    /**
     * Confirms the alarm if the current intent asks for it.
     */
    private void checkForAlarmConfirmation() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "checkForAlarmConfirmation()");
        }
        
        // The intent is the one that started the activity or, after onNewIntent, the latest one
        // delivered; a missing confirmAlarm extra reads as false. The confirmation is forwarded
        // only when the service is connected, and since attachService calls this method it runs on
        // each connection.
        Intent intent = getIntent();
        
        if (intent != null) {
            Bundle extras = intent.getExtras();
            
            if (extras != null) {
                boolean confirm = extras.getBoolean("confirmAlarm");
                
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "checkForAlarmConfirmation() confirm: " + confirm);
                }
                
                if (confirm && anchorService != null) {
                    anchorService.confirmAlarm();
                }
            }
        }
    }

    /**
     * Clears the location recorder.
     */
    private void clearRecorder() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "clearRecorder()");
        }
        
        // Assumes a connected service; the whole recorder is cleared, unlike
        // clearRecorderForFilter, which passes the current recorder filter.
        LocationRecorder recorder = anchorService.getLocationRecorder();
        recorder.clear();
    }

    /**
     * Creates connection to the service.
     */
    private void createServiceConnection() {
        // The binder is cast to the service's LocalBinder, so the service has to run in this
        // process. Connecting hands the service to attachService; a lost connection only clears
        // the reference through detachService.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                    IBinder binder) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "onServiceConnected(className: " + className + ", service: " + binder + ")");
                }
                AnchorService service = ((AnchorService.LocalBinder) binder).getService();
                
                attachService(service);
            }
            
            public void onServiceDisconnected(ComponentName className) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "onServiceDisconnected(className: " + className + ")");
                }
                detachService(null);
            }
        };
    }

    /**
     * Creates a debug log.
     */
    private void createDebugLog() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "createDebugLog()");
        }
        
        // Does nothing until the service is connected; onRequestPermissionsResult also calls this
        // when the debug log permission is granted.
        if (anchorService != null) {
            anchorService.createDebugLog();
        }
    }

    /**
     * Deactivates the compass.
     */
    private void deactivateCompass() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "deactivateCompass()");
        }
        
        // Before the sensor field is cleared, the views are turned back to a bearing of 0 and
        // levelled, so no rotation or tilt from the last sensor reading remains on screen.
        if (compassSensor != null) {
            compassSensor.stop();
            rotate(0.0f);
            applyOrientation(0.0f, 0.0f);
            center();
            // Setting the field to null is what makes isCompassActivated report false afterwards.
            compassSensor = null;
            anchorView.setCompassActivated(false);
        }
    }

    /**
     * Disables the alarm.
     */
    private void disableAlarm() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "disableAlarm()");
        }
        
        // Turns off the model's alarm and swaps the menu back to the set-alarm item with its plain
        // icon; enableAlarm does the reverse.
        anchorService.getAnchor().setAlarmEnabled(false);
        alarmMenuItem.setVisible(true);
        cancelAlarmMenuItem.setVisible(false);
        alarmMenuItem.setIcon(R.drawable.ic_alarm);
    }

    /**
     * Disables the search view.
     */
    private void disableSearchView() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "disableSearchView()");
        }
        
        // The recorder filter is cleared even when the search view is already hidden, while the
        // switcher flips only when searchVisible says the search view is showing, so a second call
        // does not flip back to it.
        searchMenuItem.setIcon(R.drawable.ic_search);
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        anchorService.clearRecorderConfig();
        
        if (searchVisible) {
            viewSwitcher.showNext();
            searchVisible = false;
        }
    }

    /**
     * Displays values of the filter.
     */
    private void displayFilterValues() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "displayFilterValues()");
        }
        
        // Assumes a connected service. Times come from the filter, with bounds of zero or below
        // replaced by the recorder's first and last fix; if those are not above zero either, the
        // unknown text is shown.
        LocationRecorder recorder = anchorService.getLocationRecorder();
        List<GeoLocation> locations = anchorService.getAnchor().getLocations();
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        NumberFormat resultFormat = NumberFormat.getInstance();
        resultFormat.setMaximumFractionDigits(2);
        resultFormat.setMinimumFractionDigits(2);
        String timeLabel = getString(R.string.filterTimeLabel);
        FixFilter filter = anchorService.getRecorderConfig();
        long minTime = filter.getMinTime();
        long maxTime = filter.getMaxTime();
        String unknown = getString(R.string.unknown);
        minTime = minTime > 0 ? minTime : recorder.getFirstFixTime();
        maxTime = maxTime > 0 ? maxTime : recorder.getLastFixTime();
        String time1 = minTime > 0 ? timeFormat.format(new Date(minTime)) : unknown;
        String time2 = maxTime > 0 ? timeFormat.format(new Date(maxTime)) : unknown;
        filterTimeText.setText(MessageFormat.format(timeLabel, time1, time2));
        String accuracyResult = getString(R.string.filterAccuracyResult);
        float maxAccuracy = filter.getMaxAccuracy();
        // A maximum accuracy of zero or below is shown as 20.00; values are always formatted with
        // exactly two fraction digits.
        Object[] accuracyParams = new Object[] { resultFormat.format(maxAccuracy > 0.0f ? maxAccuracy : 20.0f) };
        filterValueText.setText(MessageFormat.format(accuracyResult, accuracyParams));
        // The count is the number of locations in the anchor model, or 0 when the model has no
        // list.
        final int size = locations != null ? locations.size() : 0;
        filterCountText.setText(MessageFormat.format(getString(R.string.filterCountResult), size));
    }

    /**
     * Displays current GPS status.
     */
    private void displayGpsStatus() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "displayGPSStatus()");
        }
        
        // displayValues calls this first, so the null check leaves the status text untouched
        // before the service connects.
        if (anchorService == null) {
            return;
        }
        
        LocationRecorder recorder = anchorService.getLocationRecorder();
        FixState gpsStatus = recorder.getState();
        GeoLocation lastFix = recorder.getLastFix();
        StringBuilder text = new StringBuilder();
        // Color 0 and empty text remain only when the state matches none of the cases below.
        int color = 0;
        
        switch (gpsStatus) {
            case STOPPED:
                text.append(getString(R.string.gpsStatusStopped));
                color = HoloColors.HOLO_RED_LIGHT;
                break;
            case STARTED:
                text.append(getString(R.string.gpsStatusStarted));
                
                // Only the STARTED state appends the accuracy of the last fix, converted from
                // meters into the length unit and formatted by DistanceUnits.
                if (lastFix != null) {
                    float accuracy = lastFix.getAccuracy();
                    
                    text.append(' ');
                    text.append(MessageFormat.format(getString(R.string.gpsStatusAccuracy), 
                            DistanceUnits.formatDistance(
                                    DistanceUnits.fromMeters(accuracy, measureLength), measureLength)));
                }
                
                color = HoloColors.HOLO_GREEN_LIGHT;
                break;
            case FIRST_FIX:
                text.append(getString(R.string.gpsFirstFixAcquired));
                color = HoloColors.HOLO_GREEN_LIGHT;
                break;
            case FIX_ACQUIRED:
                text.append(getString(R.string.gpsStatusAcquired));
                color = HoloColors.HOLO_GREEN_LIGHT;
                break;
            case FIX_LOST:
                text.append(getString(R.string.gpsStatusLost));
                color = HoloColors.HOLO_RED_LIGHT;
                break;
            default:
                break;
        }
        
        gpsStatusText.setTextColor(color);
        gpsStatusText.setText(text);
    }

    /**
     * Displays values to the respective text views.
     */
    private void displayValues() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "displayValues()");
        }
        
        displayGpsStatus();
        
        // The GPS status is handled before this return, so it can still show while the model is
        // missing.
        if (anchorService == null || anchorService.getAnchor() == null) {
            return;
        }
        
        AnchorModel anchor = anchorService.getAnchor();
        GeoLocation lastLocation = anchor.getLastLocation();
        GeoLocation anchorLocation = anchor.getAnchorLocation();
        double distance = anchor.getDistance();
        double bearing = anchor.getBearingFrom();
        // In landscape, latitude and longitude go on two lines; in portrait they share a line
        // separated by a space.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // display values
        if (lastLocation != null) {
            StringBuilder value = new StringBuilder();
            value.append(lastLocation.toLatitudeString(locationFormat));
            
            if (landscape) {
                value.append('\n');
            } else {
                value.append(' ');
            }
            
            value.append(lastLocation.toLongitudeString(locationFormat));
            lastLocationText.setText(value);
        } else {
            lastLocationText.setText(R.string.unknown);
        }
        
        if (anchorLocation != null) {
            StringBuilder value = new StringBuilder();
            value.append(anchorLocation.toLatitudeString(locationFormat));
            
            if (landscape) {
                value.append('\n');
            } else {
                value.append(' ');
            }
            
            value.append(anchorLocation.toLongitudeString(locationFormat));
            anchorLocationText.setText(value);
        } else {
            anchorLocationText.setText(R.string.unknown);
        }
        
        // A distance of zero or below shows the unknown text; a positive distance in meters is
        // converted into the length unit before formatting.
        if (distance > 0) {
            StringBuilder value = new StringBuilder();
            value.append(DistanceUnits.formatDistance(
                    DistanceUnits.fromMeters(distance, measureLength), measureLength));
            distanceText.setText(value);
        } else {
            distanceText.setText(R.string.unknown);
        }
        
        // Only a positive bearing is displayed, rounded to whole degrees with a degree sign, so
        // 127.6 shows as 128 degrees; a bearing of zero or below shows the unknown text.
        if (bearing > 0) {
            StringBuilder value = new StringBuilder();
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
            
            value.append(nf.format(bearing));
            
            value.append('\u00B0');
            
            bearingText.setText(value);
        } else {
            bearingText.setText(R.string.unknown);
        }
    }

    /**
     * Do service binding.
     */
    private void doBindService() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "doBindService()");
        }
        
        // Starting the service before binding keeps it running after onStop unbinds, so tracking
        // continues until stopService. serviceBound is set at once although the connection arrives
        // later through onServiceConnected, so anchorService can still be null right after this
        // call.
        if (!serviceBound) {
            Intent serviceIntent = new Intent(this, AnchorService.class);
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            
            serviceBound = true;
        }
    }

    /**
     * Do service unbind.
     */
    private void doUnbindService() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "doUnbindService()");
        }
        
        if (serviceBound) {
            // The listener is removed first so the service stops calling onChanged on a stopped
            // activity. Unbinding does not clear anchorService; only detachService does, when
            // onServiceDisconnected is called.
            if (anchorService != null) {
                anchorService.removeListener(this);
            }
            
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Enables the search view.
     */
    private void enableSearchView() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "enableSearchView()");
        }
        
        // Assumes a connected service. The range bar's absolute limits are set to the recorder's
        // first and last fix times, narrowing the full long range it was created with in onCreate.
        searchMenuItem.setIcon(R.drawable.ic_search_dis);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        displayFilterValues();
        LocationRecorder locationRecorder = anchorService.getLocationRecorder();
        rangeSeekBar.setAbsoluteMinValue(locationRecorder.getFirstFixTime());
        rangeSeekBar.setAbsoluteMaxValue(locationRecorder.getLastFixTime());
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "enableSearchView() first time " + new Date(locationRecorder.getFirstFixTime()));
            Log.v(TAG, "enableSearchView() last time " + new Date(locationRecorder.getLastFixTime()));
        }
        
        // Opening the search applies the filter to the recorder, and disableSearchView clears it
        // on close.
        anchorService.applyRecorderConfig();
        
        if (!searchVisible) {
            viewSwitcher.showNext();
            searchVisible = true;
        }
    }

    /**
     * Executes the advanced drift radius task.
     */
    private void executeAdvDriftRadiusTask() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "executeAdvDriftRadiusTask()");
        }
        
        // Any earlier pending task is cancelled first, so only the latest call counts and the
        // advanced drift radius mode ends 5000 ms after it. onTouchMove cancels the timer while a
        // drift handle is dragged, and onTouchUp schedules it again.
        stopAdvDriftRadiusTask();
        
        advDriftTask = new Runnable() {
            public void run() {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "executeAdvDriftRadiusTask() exec");
                }
                
                anchorView.setAdvancedDriftRadius(false);
            }
        };
        
        handler.postDelayed(advDriftTask, ADV_DRIFT_DELAY);
    }

    /**
     * Executes the drop task.
     */
    private void executeDropTask() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "executeDropTask()");
        }
        
        // Restarting the timer on each call makes the drop dialog appear 2000 ms after the last
        // anchor release or long press; the answer arrives in onDropConfirmed or onDropCancelled.
        stopDropTask();
        
        dropTask = new Runnable() {
            public void run() {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "executeDropTask() exec");
                }
                
                // Showing a fragment after the activity's state is saved throws
                // IllegalStateException; it is logged and no dialog appears.
                try {
                    DialogFragment dialog = new DropDialogFragment();
                    dialog.show(getSupportFragmentManager(), "DropAnchor");
                } catch (IllegalStateException ex) {
                    Log.e(TAG, "Error during showing drop dialog", ex);
                }
            }
        };
        
        handler.postDelayed(dropTask, DROP_DELAY);
    }

    /**
     * Exits the application by moving task to back.
     */
    private void exit() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "exit()");
        }
        
        // moveTaskToBack leaves the activity and the service running; shutdown is the path that
        // stops them.
        moveTaskToBack(true);
    }

    /**
     * Gets current map width.
     * 
     * @return the map width in the current distance unit
     */
    private int getMapWidth() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getMapWidth()");
        }
        
        // The width is in the map unit, not meters; mapWidthMetric holds the value converted to
        // meters.
        return mapWidth;
    }

    /**
     * Handles layout of views depending on their dimensions.
     */
    private void handleLayout() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "handleLayout()");
        }
        
        // Re-applies whichever mode the maximized flag records, so a new layout pass keeps the
        // current mode.
        if (maximized) {
            maximizeView();
        } else {
            minimizeView();
        }
    }

    /**
     * Handles metrics for map and other views and calculates some required
     * values for other views.
     * 
     * @param localWidth
     *                the map width in current unit
     * @param localMeasureMap
     *                the measure unit for the map
     * @param localMeasureLength
     *                the measure unit for distances
     * @param refresh
     *                a flag indicating to refresh map view and label values
     */
    private void handleMeasure(int localWidth, DistanceUnit localMeasureMap,
            DistanceUnit localMeasureLength, boolean refresh) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "handleMeasure(mapWidth: " + localWidth
                    + ", measureMap: " + localMeasureMap + ", measureLength: "
                    + localMeasureLength + ", refresh: " + refresh + ")");
        }
        
        // The zoom array is loaded only on the first call or when the map unit changes; METRIC, NM
        // and any other unit share the metric levels, and only IMPERIAL has its own.
        int zoomArray;
        
        if (measureMap == null || !measureMap.equals(localMeasureMap)) {
            // load the zoom levels of the map unit
            switch (localMeasureMap) {
                case IMPERIAL:
                    zoomArray = R.array.imperialZoomLevels;
                    break;
                case METRIC:
                case NM:
                default:
                    zoomArray = R.array.metricZoomLevels;
                    break;
            }
            
            // Each entry is read as an int with 0 as fallback, and the TypedArray is recycled once
            // copied, as the resource API requires.
            TypedArray zoomLevelsArray = getResources().obtainTypedArray(zoomArray);
            zoomLevels = new int[zoomLevelsArray.length()];
            
            for (int i = 0; i < zoomLevelsArray.length(); i++) {
                int value = zoomLevelsArray.getInt(i, 0);
                zoomLevels[i] = value;
            }
            
            zoomLevelsArray.recycle();
        }
        
        // The projection bounds become a square whose side is the map width converted to meters;
        // isTouched derives its touch radius from this side.
        measureMap = localMeasureMap;
        measureLength = localMeasureLength;
        mapWidth = localWidth;
        mapWidthMetric = DistanceUnits.toMeters(mapWidth, measureMap);
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "handleMeasure(...) mapWidthMetric: " + mapWidthMetric);
        }
        
        mapProjection.setBounds(new MapPoint(mapWidthMetric, mapWidthMetric));

        anchorView.setMapWidth(mapWidth);
        anchorView.setMeasureUnit(localMeasureMap);
        
        // onCreate passes false, and preference changes pass true to recompute the anchor view's
        // projection, refresh the map and redraw the text values.
        if (refresh) {
            anchorView.recalculateProjection();
            mapView.refresh();
            displayValues();
        }
    }

	/**
     * Haptic feedback.
     */
    private void hapticFeedback() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "hapticFeedback()");
        }
        
        // Vibrates for 25 ms when a vibrator service was obtained in onCreate.
        if (vibrator != null) {
            vibrator.vibrate(25);
        }
    }

    /**
     * Checks state of requiredPermissions and returns true if all requiredPermissions have
     * been granted
     *
     * @return boolean if permissions are granted
     */
    private boolean hasRequiredPermissions() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "hasRequiredPermissions()");
        }

        boolean granted = true;

        // Notifications are checked only on API 33 and later. Fine location is always required.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }

        // From API 30 on, the overlay setting and the keyguard and foreground service permissions
        // are required as well, as requestPermissions asks for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            granted = granted && Settings.canDrawOverlays(this)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.DISABLE_KEYGUARD) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
        }

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "hasRequiredPermissions(): " + granted);
        }

        return granted;
    }

    /**
     * Hides map view.
     */
    private void hideMapView() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "hideMapView()");
        }
        
        // Scrolling is switched off together with the map, and center() drops any focus left by
        // earlier scrolling, which onScrollMap can no longer change while scrolling is off.
        mapView.deactivate();
        anchorView.setScrollEnabled(false);
        anchorView.setMapActivated(false);
        center();
    }

    /**
     * Hides progressbar.
     */
    private void hideProgressBar() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "hideProgressBar()");
        }
        
        // The visibility check stops the fade from restarting on every model update, since
        // onChanged calls this for each change once a location exists; the container fades from
        // half to full opacity over 300 ms.
        if (progressBar.getVisibility() == View.VISIBLE) {
            Animation alpha = new AlphaAnimation(0.5f, 1f);
            alpha.setDuration(300);
            alpha.setFillAfter(true);
            progressContainer.startAnimation(alpha);
            
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Checks if compass is active.
     * 
     * @return true, if compass is currently active
     */
    private boolean isCompassActivated() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "isCompassActivated()");
        }
        
        // The compass counts as active exactly while the sensor object exists; activateCompass
        // creates it and deactivateCompass clears it.
        boolean activated = (compassSensor != null);
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "isCompassActivated() result: " + activated);
        }
        return activated;
    }

    /**
     * Checks if the map is activated.
     * 
     * @return true, if map is active
     */
    private boolean isMapActivated() {
        // Reads the map view's own state; onPause stores this value under the show-map preference.
        return mapView.isActivated();
    }

    /**
     * Checks if the touch event was near the check coordinates.
     * 
     * @param touchedCoords
     *                the touched coords
     * @param coordsToCheck
     *                the coords to check
     * @return true, if point was touched
     */
    private boolean isTouched(MapPoint touchedCoords, MapPoint coordsToCheck) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "isTouched(touchedCoords: " + touchedCoords
                    + ", coordsToCheck: " + coordsToCheck + ")");
        }
        
        // Uses the larger of the horizontal and vertical offsets, so the hit area is a square; the
        // limit is 7.5 percent of the projection's x bound, which handleMeasure sets to the map
        // width in meters. With a bound of 80, a touch hits when both offsets are under 6.
        return Math.max(Math.abs(touchedCoords.x - coordsToCheck.x), 
                Math.abs(touchedCoords.y - coordsToCheck.y)) < 
                mapProjection.getBounds().x * 0.075;
    }

    /**
     * Maximizes the map and anchor views over the header and info area.
     */
    private void maximizeView() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "maximizeView()");
        }
        
        // The flag is set first so later layout passes through handleLayout stay maximized. Both
        // views take the header's width and the combined height of header and info area, so they
        // cover both.
        maximized = true;
        View headerView = contentView.findViewById(R.id.header);
        View moreInfoView = contentView.findViewById(R.id.moreInfo);
        int width = headerView.getWidth();
        int height = headerView.getHeight() + moreInfoView.getHeight();
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "maximizeView() width: " + width + " height: " + height);
        }
        
        ViewGroup.LayoutParams anchorViewLp = anchorView.getLayoutParams();
        ViewGroup.LayoutParams mapViewLp = mapView.getLayoutParams();
        anchorViewLp.width = width;
        anchorViewLp.height = height;
        mapViewLp.width = width;
        mapViewLp.height = height;
        anchorView.setMaximized(true);
        anchorView.setLayoutParams(anchorViewLp);
        anchorView.requestLayout();
        mapView.setLayoutParams(mapViewLp);
        mapView.requestLayout();
    }

    /**
     * Minimizes the map and anchor views.
     */
    private void minimizeView() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "minimizeView()");
        }
        
        // The views are made square from the content view's size, with a height correction applied
        // only outside the full edition: -32 for heights up to 400 pixels, -50 up to 720,
        // otherwise -90.
        maximized = false;
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        int heightCorrection = 0;
        
        if (!isFullEdition()) {
            if (height <= 400) {
                heightCorrection = -32;
            } else if (height <= 720) {
                heightCorrection = -50;
            } else {
                heightCorrection = -90;
            }
        }
        
        // When wider than tall, the width shrinks to the height and the correction does not change
        // the size; otherwise the height becomes the width plus the correction. Outside the full
        // edition, 720 by 1280 gets -90 and becomes 720 by 630, while 1280 by 720 becomes 720 by
        // 720.
        if (width > height) {
            width = height;
        } else {
            height = width + heightCorrection;
        }
        
        ViewGroup.LayoutParams anchorViewLp = anchorView.getLayoutParams();
        ViewGroup.LayoutParams mapViewLp = mapView != null ? mapView.getLayoutParams() : null;
        anchorViewLp.width = width;
        anchorViewLp.height = height;
        mapViewLp.width = width;
        mapViewLp.height = height;
        anchorView.setMaximized(false);
        anchorView.setLayoutParams(anchorViewLp);
        anchorView.requestLayout();
        // The anchor view receives the correction in both orientations, including when it did not
        // change the size.
        anchorView.setMapHeightCorrection(heightCorrection);
        mapView.setLayoutParams(mapViewLp);
        mapView.requestLayout();
    }

    /**
	 * Do necessary tasks for service attach.
	 * 
	 * @param service the attached service object
	 */
	private void attachService(AnchorService service) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "onServiceConnected(service: " + service + ")");
		}
		
		// The listener is added before the first redraw, so model changes from now on reach
		// onChanged; the projection gets the same model object that the anchor view and map draw
		// through it.
		anchorService = service;

		anchorService.addListener(this);
		
		AnchorModel anchorModel = service.getAnchor();
		mapProjection.setAnchorWatch(anchorModel);

		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "onServiceConnected(...) lastLocation: " + anchorModel.getLastLocation());
			Log.i(TAG, "onServiceConnected(...) anchorLocation: " + anchorModel.getAnchorLocation());
			Log.i(TAG, "onServiceConnected(...) alarmEnabled: " + anchorModel.isAlarmEnabled());
			Log.i(TAG, "onServiceConnected(...) dropped: " + anchorModel.isDrop());
			Log.i(TAG, "onServiceConnected(...) focus: " + anchorModel.getFocusLocation());
			Log.i(TAG, "onServiceConnected(...) gpsStatus: " + anchorModel.isGpsStatus());
			Log.i(TAG, "onServiceConnected(...) chainLength: " + anchorModel.getChainLength());
			Log.i(TAG, "onServiceConnected(...) waterDepth: " + anchorModel.getWaterDepth());
			Log.i(TAG, "onServiceConnected(...) freeboard: " + anchorModel.getFreeboard());
			Log.i(TAG, "onServiceConnected(...) initialBearing: " + anchorModel.getBearingFrom());
			Log.i(TAG, "onServiceConnected(...) finalBearing: " + anchorModel.getBearingTo());
			Log.i(TAG, "onServiceConnected(...) distance: " + anchorModel.getDistance());
			Log.i(TAG, "onServiceConnected(...) driftRadius: " + anchorModel.getDriftRadius());
			Log.i(TAG, "onServiceConnected(...) driftRadiusSmall: " + anchorModel.getDriftRadiusSmall());
			Log.i(TAG, "onServiceConnected(...) driftFrom: " + anchorModel.getDriftFrom());
			Log.i(TAG, "onServiceConnected(...) driftTo: " + anchorModel.getDriftTo());
		}
		
		// The menu may not exist yet when the service connects; onCreateOptionsMenu makes the same
		// check from its side, so the alarm items end up right in either order.
		if (anchorModel.isAlarmEnabled() && alarmMenuItem != null && cancelAlarmMenuItem != null) {
			alarmMenuItem.setVisible(false);
			cancelAlarmMenuItem.setVisible(true);
		}

		// Because this runs on each connection, an alarm confirmation carried by the starting
		// intent is forwarded as soon as the service is available.
		checkForAlarmConfirmation();
		displayValues();
		anchorView.invalidate();
		
		// The progress bar stays until a first location exists; onChanged hides it when one
		// arrives.
		if (anchorModel.getLastLocation() == null) {
			showProgressBar();
		} else {
			hideProgressBar();
		}
	}

	/**
	 * Do necessary tasks for service detach.
	 * 
	 * @param service the detached service object
	 */
	private void detachService(AnchorService service) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "onServiceDisonnected(service: " + service + ")");
		}
		
		// The argument is not used and callers pass null. Clearing the field makes the handlers
		// that check anchorService skip their work until the next connection.
		anchorService = null;
	}

    /**
     * Tilt from the compass goes straight to applyOrientation, which clamps it before the anchor
     * view draws it.
     */
    @Override
    public void onPitchRollChanged(float pitch, float roll) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onPitchRollChanged(pitch: " + pitch + ", roll: " + roll + ")");
        }
        
        applyOrientation(pitch, roll);
    }

    /**
     * The anchor is placed only when a boat location exists: the projection computes it from the
     * last location, chain length, water depth, freeboard and bearing from the dialog, and it is
     * marked dropped at once, so no drop dialog follows. The dialog's chain, depth and freeboard
     * are stored in the model as well.
     */
    @Override
    public void onSave(AnchorDialogFragment dialog) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onAnchorDialogPositiveClick(dialog: " + dialog + ")");
        }
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onAnchorDialogPositiveClick(...) chainLength: " + dialog.getChainLength());
            Log.v(TAG, "onAnchorDialogPositiveClick(...) waterDepth: " + dialog.getWaterDepth());
            Log.v(TAG, "onAnchorDialogPositiveClick(...) freeBoard: " + dialog.getFreeboard());
            Log.v(TAG, "onAnchorDialogPositiveClick(...) bearing: " + dialog.getBearing());
        }
        
        AnchorModel anchor = anchorService.getAnchor();
        
        if (anchor != null && anchor.getLastLocation() != null) {
            anchor.setChainLength(dialog.getChainLength());
            anchor.setWaterDepth(dialog.getWaterDepth());
            anchor.setFreeboard(dialog.getFreeboard());
            anchor.setAnchorLocation(mapProjection.toAnchorGeoLocation(anchor.getLastLocation(), 
                    dialog.getChainLength(), dialog.getWaterDepth(), dialog.getFreeboard(), dialog.getBearing()));
            anchor.setDrop(true);
        }
        
        // The reference is dropped so the next showAnchorDialog does not dismiss a dialog that is
        // already closed.
        anchorDialog = null;
    }

    /**
     * Ends any drag that onTouchDown started by clearing all four drag flags; the release counts
     * as consumed only when the anchor was being dragged. In maximized mode the release restarts
     * the timer that leaves the advanced drift radius mode, and after an anchor drag the drop
     * dialog is scheduled.
     */
    @Override
    public boolean onTouchUp(MapPoint coords) {
        boolean consumed = false;
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onUp(coords: " + coords + ")");
        }
        
        if (anchorView.isMaximized()) {
            executeAdvDriftRadiusTask();
        }
        
        anchorView.setMoveDriftFromBearing(false);
        anchorView.setMoveDriftToBearing(false);
        anchorView.setMoveDriftRadiusSmall(false);
        
        if (anchorView.isMoveAnchor()) {
            consumed = true;
            executeDropTask();
        }
        
        anchorView.setMoveAnchor(false);
        
        return consumed;
    }

    /**
     * Used by the zoom taps: the map unit stays the same, so unlike handleMeasure the zoom levels
     * are not reloaded and the text values are not redrawn, while the projection bounds, anchor
     * view and map are updated at once. The width reaches preferences only in onPause.
     */
    public void setMapWidth(int width) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "setMapWidth(width: " + width + ")");
        }
        
        mapWidth = width;
        mapWidthMetric = DistanceUnits.toMeters(mapWidth, measureMap);
        mapProjection.setBounds(new MapPoint(mapWidthMetric, mapWidthMetric));
        anchorView.setMapWidth(mapWidth);
        anchorView.recalculateProjection();
        mapView.refresh();
    }

    /**
     * Applies the drag selected by onTouchDown or onLongPressMap, checking the flags in a fixed
     * order so only one handle moves per event; each drift handle drag cancels the pending exit
     * from the advanced drift radius mode.
     */
    @Override
    public boolean onTouchMove(MapPoint coords) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onMove(coords: " + coords + ")");
        }
        
        if (anchorService == null) {
            return false;
        }
        
        AnchorModel anchor = anchorService.getAnchor();
        
        if (anchorView.isMoveDriftFromBearing()) {
            stopAdvDriftRadiusTask();
            anchor.setDriftFrom((int) mapProjection.toBearing(coords));
            return true;
        } else if (anchorView.isMoveDriftToBearing()) {
            stopAdvDriftRadiusTask();
            anchor.setDriftTo((int) mapProjection.toBearing(coords));
            return true;
        } else if (anchorView.isMoveDriftRadiusSmall()) {
            stopAdvDriftRadiusTask();
            // The small drift radius follows the touch distance but never exceeds the full drift
            // radius; with a radius of 50, a drag to 70 stores 50.
            anchor.setDriftRadiusSmall(Math.min(mapProjection.toDistance(coords), anchor.getDriftRadius()));
            return true;
        } else if (anchorView.isMoveAnchor() && !anchor.isDrop() && anchor.getLastLocation() != null) {
                stopDropTask();
                anchor.setAnchorLocation(
                        mapProjection.toGeoLocation(anchor.getLastLocation(), coords));
                return true;
        } else {
            return false;
        }
    }

    /**
     * Scrolling moves the map focus only when the anchor view allows scrolling, no handle or
     * anchor drag is in progress and the model has a tracked location to measure from.
     */
    @Override
    public boolean onScrollMap(MapPoint coords) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onScroll(coords: " + coords + ")");
        }
        
        boolean consumed = false;
        
        if (anchorView.isScrollEnabled() && !anchorView.isMoveAnchor() &&
                !anchorView.isMoveDriftFromBearing() && !anchorView.isMoveDriftRadiusSmall() && 
                !anchorView.isMoveDriftToBearing() && anchorService != null) {
            AnchorModel model = anchorService.getAnchor();
            
            if (model != null && model.getTrackedLocation() != null) {
                consumed = true;
                
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "onScroll(...) old focus coords: " + mapProjection.getFocusLocation());
                    Log.v(TAG, "onScroll(...) old focus location: " + model.getFocusLocation());
                }
                
                // Once scrolled, the map stops following the boat until center() sets it centered
                // again.
                model.setCentered(false);
                // The new focus is computed from the tracked location and the scroll coordinates,
                // and the projection is then reset with the same coordinates.
                model.setFocusLocation(mapProjection.toGeoLocation(model.getTrackedLocation(), coords));
                mapProjection.resetPoint(coords);
                
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "onScroll(...) new focus coords: " + mapProjection.getFocusLocation());
                    Log.v(TAG, "onScroll(...) new focus location: " + model.getFocusLocation());
                }
            }
        }
        
        return consumed;
    }

    /**
     * Marks the anchor proposed by a long press or drag as dropped, which ends anchor dragging in
     * onTouchDown and onTouchMove; without a boat location nothing changes.
     */
    @Override
    public void onDropConfirmed(DialogFragment dialog) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDropDialogPositiveClick(dialog: " + dialog + ")");
        }
        
        AnchorModel anchor = anchorService.getAnchor();
        if (anchor.getLastLocation() != null) {
            anchor.setDrop(true);
        }
    }

    /**
     * The dialog's values are applied by enableAlarm before the reference is cleared, so
     * showAlarmDialog will not dismiss a dialog that has already closed.
     */
    @Override
    public void onAlarmConfirmed(AlarmDialogFragment dialog) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onAlarmDialogPositiveClick(dialog: " + dialog + ")");
        }
        
        enableAlarm(dialog);
        alarmDialog = null;
    }

    /**
     * Leaves maximized mode; onBottomRightTap is the counterpart that enters it.
     */
    @Override
    public boolean onBottomRightMaximizedTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onMinimize()");
        }
        
        hapticFeedback();
        minimizeView();
        
        return true;
    }

    /**
     * Toggles the compass on whether the sensor object exists; the choice is saved under the
     * show-compass preference in onPause.
     */
    @Override
    public boolean onTopRightTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCompass()");
        }
        
        hapticFeedback();
        
        if (isCompassActivated()) {
            deactivateCompass();
        } else {
            activateCompass();
        }
        
        return true;
    }

    /**
     * Starts advanced drift radius processing.
     */
    public void advancedDriftRadius() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "advancedDriftRadius()");
        }
        
        // Assumes a connected service; without an anchor location only a toast is shown.
        AnchorModel anchor = anchorService.getAnchor();
        
        if (anchor.getAnchorLocation() != null) {
            // A small drift radius below 5 meters is reset to half the full radius, so a radius of
            // 40 gives 20.
            if (anchor.getDriftRadiusSmall() < MIN_DRIFT_BUFFER) {
                anchor.setDriftRadiusSmall(anchor.getDriftRadius() / 2);
            }
            
            // Sector bounds are computed only while either bound is still 0, so bounds that were
            // already set or dragged are kept.
            if (anchor.getDriftFrom() == 0 || anchor.getDriftTo() == 0) {
                // sector of 140 degrees to each side of the opposite bearing
                int lookupBearing = (int) ((anchor.getBearingFrom() + HALF_CIRCLE) % THREE_HUNDRED_SIXTY);
                // For a bearing of 30 the opposite is 210, giving 70 to 350; for 300 the opposite
                // is 120, so from would be -20 and becomes 340, with to at 260; for 100 the
                // opposite is 280 and to wraps from 420 to 60.
                int from = lookupBearing - 140;
                int to = lookupBearing + 140;
                
                if (from < 0) {
                    from = lookupBearing + THREE_HUNDRED_SIXTY - 140;
                }
                
                if (to > THREE_HUNDRED_SIXTY) {
                    to = to % THREE_HUNDRED_SIXTY;
                }
                
                anchor.setDriftFrom(from);
                anchor.setDriftTo(to);
            }
            
            // The mode shows the drift handles and ends by itself through
            // executeAdvDriftRadiusTask unless onTouchMove cancels the timer.
            anchorView.setAdvancedDriftRadius(true);
            executeAdvDriftRadiusTask();
        } else {
            Toast.makeText(this, R.string.errorMsgAnchorLocationNotSet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bridges the generic listener to the Long overload below; the values have to be Long, as the
     * bar is built with long bounds in onCreate, or the cast throws ClassCastException.
     */
    @Override
    public void onRangeValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        onRangeValuesChanged(bar, (Long) minValue, (Long) maxValue);
    }

	/**
	 * Checks if location of the device is available.
	 * 
	 * @return boolean: true (if available) or false
	 */
	public boolean checkForLocation() {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "checkForLocation()");
		}
		
		// A location counts as known only when the service, its model and the model's last
		// location all exist; otherwise the toast is shown as part of the check, so callers only
		// need to return.
		boolean result = true;
		
		if (anchorService == null || anchorService.getAnchor() == null || anchorService.getAnchor().getLastLocation() == null) {
			result = false;
		}

		if (!result) {
	    	Toast.makeText(this, R.string.errorMsgUnknownLocation, Toast.LENGTH_SHORT).show();
		}
		
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "checkForLocation() result: " + result);
		}
		
		return result;
	}

    /**
     * Toggles the map; the result is saved under the show-map preference in onPause.
     */
    @Override
    public boolean onTopLeftTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onShowMap()");
        }
        
        hapticFeedback();
        
        if (!isMapActivated()) {
            showMapView();
        } else {
            hideMapView();
        }
        
        return true;
    }

	/**
	 * The View parameter matches the signature of a click handler set from a layout. Assumes a
	 * connected service and passes the current recorder filter to clear, unlike clearRecorder.
	 */
	public void clearRecorderForFilter(View view) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "clearRecorderForFilter(view: " + view + ")");
		}
		
		LocationRecorder locationRecorder = anchorService.getLocationRecorder();
		locationRecorder.clear(anchorService.getRecorderConfig());
	}

    /**
     * Recenters, with haptic feedback, only when a boat location is known; the tap is consumed
     * either way.
     */
    @Override
    public boolean onRightTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCenter()");
        }
        
        if (anchorService != null && anchorService.getAnchor().getLastLocation() != null) {
            hapticFeedback();
            center();
        }
        
        return true;
    }

	/**
	 * Enables alarm with values of the given dialog.
	 * 
	 * @param dialog the dialog to show for values
	 */
	public void enableAlarm(AlarmDialogFragment dialog) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "enableAlarm(dialog: " + dialog + ")");
		}
		
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "onAlarmDialogPositiveClick(...) driftRadius: " + dialog.getDriftRadius());
			Log.i(TAG, "onAlarmDialogPositiveClick(...) alarmEnabled: " + dialog.isAlarmEnabled());
			Log.i(TAG, "onAlarmDialogPositiveClick(...) alarmRingtone: " + dialog.getAlarmRingtone());
			Log.i(TAG, "onAlarmDialogPositiveClick(...) smsEnabled: " + dialog.isSmsEnabled());
			Log.i(TAG, "onAlarmDialogPositiveClick(...) smsNumber: " + dialog.getSmsNumber());
		}
		
		// The radius arrives in the length unit and is stored in meters, rounded by adding 0.5 and
		// truncating, so 45.6 m becomes 46; the alarm flag is set after the other settings.
		int driftRadius = (int) (DistanceUnits.toMeters(dialog.getDriftRadius(), measureLength) + 0.5);
		AnchorModel anchor = anchorService.getAnchor();
		anchor.setDriftRadius(driftRadius);
		anchor.setAlarmRingtoneEnabled(dialog.isAlarmEnabled());
		anchor.setAlarmRingtone(dialog.getAlarmRingtone());
		anchor.setSmsEnabled(dialog.isSmsEnabled());
		anchor.setSmsNumber(dialog.getSmsNumber());
		anchor.setAlarmEnabled(true);
		
		// Swaps the menu to the cancel item with the active icon; disableAlarm reverses this.
		alarmMenuItem.setIcon(R.drawable.ic_alarm_on);
		alarmMenuItem.setVisible(false);
		cancelAlarmMenuItem.setVisible(true);
	}

    /**
     * Called with each intermediate bearing of the animation, so the anchor view and the map turn
     * together.
     */
    @Override
    public void onRotate(float bearing) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onAnimation(bearing: " + bearing + ")");
        }
        
        anchorView.rotate(bearing);
        mapView.rotateMap(bearing);
    }

    /**
     * Decides which drag, if any, the following moves perform. In maximized mode the chain, bow
     * and swing points are tested in that order, and the first hit selects the from-bearing,
     * to-bearing or small radius handle.
     */
    @Override
    public boolean onTouchDown(MapPoint coords) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDown(coords: " + coords + ")");
        }
        
        boolean consumed = false;
        
        if (anchorService == null) {
            return false;
        }
        
        AnchorModel model = anchorService.getAnchor();
        
        // handle touch of drift sectors
        if (anchorView.isMaximized()) {
            if (isTouched(coords, mapProjection.getChainPoint())) {
                consumed = true;
                anchorView.setMoveDriftFromBearing(true);
            } else if (isTouched(coords, mapProjection.getBowPoint())) {
                consumed = true;
                anchorView.setMoveDriftToBearing(true);
            } else if (isTouched(coords, mapProjection.getSwingPoint())) {
                consumed = true;
                anchorView.setMoveDriftRadiusSmall(true);
            }
        } else if (!model.isDrop() && model.getLastLocation() != null) {
                if (isTouched(coords, mapProjection.getAnchorLocation())) {
                    stopDropTask();
                    anchorView.setMoveAnchor(true);
                }
                
                consumed = true;
        }
        
        return consumed;
    }

    /**
     * Undoes a drop proposal: when pendingAnchorLocation holds an earlier anchor, that anchor is
     * restored and marked dropped again and the field is cleared, otherwise the proposed anchor is
     * removed.
     */
    @Override
    public void onDropCancelled(DialogFragment dialog) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDropDialogNegativeClick(dialog: " + dialog + ")");
        }
        
        AnchorModel anchor = anchorService.getAnchor();
        
        if (pendingAnchorLocation != null) {
            anchor.setAnchorLocation(pendingAnchorLocation);
            pendingAnchorLocation = null;
            anchor.setDrop(true);
        } else {
            anchor.setAnchorLocation(null);
        }
    }

    /**
     * Forwards the model's alarm event to the shared projection.
     */
    @Override
    public void onAlarm(AnchorModel anchor) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onAlarm(model: " + anchor + ")");
        }
        
        mapProjection.onAlarm(anchor);
    }

    /**
     * Proposes a new anchor at the pressed point, outside maximized mode and only with a known
     * location. An existing anchor is kept in pendingAnchorLocation so onDropCancelled can restore
     * it; the new one stays undropped and can be dragged until the drop dialog, shown 2000 ms
     * later, is answered.
     */
    @Override
    public boolean onLongPressMap(MapPoint coords) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onLongPress(coords: " + coords + ")");
        }
        
        boolean consumed = false;
        final AnchorModel anchor = anchorService.getAnchor();
        
        if (!anchorView.isMaximized() && anchor.getLastLocation() != null) {
            consumed = true;
            hapticFeedback();
            
            if (anchor.getAnchorLocation() != null) {
                pendingAnchorLocation = anchor.getAnchorLocation();
            }
            
            anchor.setAnchorLocation(
                    mapProjection.toGeoLocation(anchor.getTrackedLocation(), coords));
            anchor.setDrop(false);
            executeDropTask();
        }
        
        return consumed;
    }

    /**
     * Zooms out by one level: the search runs from the top for the largest level not above the
     * current width and takes the next one. With levels 10, 20 and 50, a width of 20 moves to 50,
     * 15 moves to 20, and 50 stays at 50 through the clamp to the last index.
     */
    @Override
    public boolean onLowerLeftTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onZoomOut()");
        }
        
        int currentMapWidth = getMapWidth();
        int index = -1;
        
        for (int i = zoomLevels.length - 1; i >= 0; i--) {
            if (currentMapWidth >= zoomLevels[i]) {
                index = i + 1;
                break;
            }
        }
        
        // end of array
        setMapWidth(zoomLevels[Math.min(zoomLevels.length - 1, index)]);
        hapticFeedback();
        
        return true;
    }

    /**
     * Outside search, the first press shows a toast and arms a flag that a delayed task clears
     * after 2000 ms, and a second press within that time moves the task back through exit; while
     * the search view shows, back only closes it.
     */
    @Override
    public void onBackPressed() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onBackPressed()");
        }
        
        if (searchVisible) {
            disableSearchView();
        } else {
            if (backPressedOnce) {
                exit();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, R.string.confirmExit, Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        backPressedOnce = false;
                    }
                }, BACK_PRESS_DELAY);
            }
        }
    }

    /**
     * Order matters here: the projection must exist before handleMeasure sets its bounds, and the
     * compass and map states are restored only after the views have their projection and listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onCreate()");
        }
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
        handler = new Handler();
        contentView = findViewById(R.id.mainLayout);
        // Posting defers the first layout until the content view has been measured, since
        // minimizeView and maximizeView size the views from its current width and height.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                handleLayout();
            }
        });
        mapView = findViewById(R.id.map0);
        anchorView = findViewById(R.id.anchorView);
        viewSwitcher = findViewById(R.id.moreInfo);
        gpsStatusText = findViewById(R.id.gpsStatus);
        progressContainer = findViewById(R.id.progressContainer);
        lastLocationText = findViewById(R.id.lastLocation);
        anchorButtonImage = findViewById(R.id.anchorButton);
        anchorLocationText = findViewById(R.id.anchorLocation);
        distanceText = findViewById(R.id.distance);
        bearingText = findViewById(R.id.bearing);
        
        // One listener serves both the anchor button and the anchor location text, so tapping
        // either opens the anchor dialog.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                showAnchorDialog();
            }
        };
        
        anchorButtonImage.setOnClickListener(onClickListener);
        anchorLocationText.setOnClickListener(onClickListener);
        
        // Initialize time filter gui components
        filterTimeText = findViewById(R.id.filterTimeText);
        // The bar starts with the full long range. enableSearchView narrows it to the recorder's
        // first and last fix.
        rangeSeekBar = new RangeSeekBar(Long.MIN_VALUE, Long.MAX_VALUE, this);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);
        
        filterValueText = findViewById(R.id.filterValueText);
        seekBar = findViewById(R.id.filterValue);
        seekBar.setOnSeekBarChangeListener(this);
        
        filterCountText = findViewById(R.id.filterCountText);
        
        progressBar = findViewById(R.id.progressBar);
        
        ((ViewGroup) findViewById(R.id.layoutSeekBar)).addView(rangeSeekBar);
        
        // getSystemService can return null when no vibrator service exists, which hapticFeedback
        // checks.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        createServiceConnection();
        
        bearingAnimator = new RotateAnimation(ANIM_DURATION, ANIM_DECAY, this);
        
        // read preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With this registration, onSharedPreferenceChanged reacts to changes from the settings
        // screen and to the values onPause writes.
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Map<String, ?> all = prefs.getAll();
            
            for (String key : all.keySet()) {
                Log.v(TAG, "onCreate() prefs key: " + key + ", value: " + all.get(key));
            }
        }
        
        final DistanceUnit localMeasureMap = DistanceUnit.fromLabel(PreferenceUtils.getString(prefs, this, R.string.key_unit_map, R.string.defaultUnit));
        final DistanceUnit localMeasureLength = DistanceUnit.fromLabel(PreferenceUtils.getString(prefs, this, R.string.key_unit_length, R.string.defaultUnit2));
        locationFormat = CoordinateFormat.fromLabel(PreferenceUtils.getString(prefs, this,
                R.string.key_coordinate_format, R.string.defaultCoordinateFormat));
        
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCreate() measureMap: " + localMeasureMap + ", measureLength: " + localMeasureLength + 
                    ", locationFormat: " + locationFormat);
        }
        
        // The unit-specific width preference supplies the default, 300 for IMPERIAL, 80 for METRIC
        // and 50 for NM unless stored otherwise; a stored general map width overrides it.
        final int mapWidthPref;
        
        switch (localMeasureMap) {
            case IMPERIAL:
                mapWidthPref = PreferenceUtils.getInt(prefs, this, R.string.key_map_width_imperial, 
                        300);
                break;
            case METRIC:
                mapWidthPref = PreferenceUtils.getInt(prefs, this, R.string.key_map_width_metric, 
                        80);
                break;
            case NM:
                mapWidthPref = PreferenceUtils.getInt(prefs, this, R.string.key_map_width_nm, 
                        50);
                break;
            default:
                mapWidthPref = 80;
        }
        
        mapWidth = PreferenceUtils.getInt(prefs, this, R.string.key_map_width, mapWidthPref);
        
        mapProjection = new AnchorProjection();
        
        // Refresh stays off because the anchor view and the map receive the projection only after
        // this call.
        handleMeasure(mapWidth, localMeasureMap, localMeasureLength, false);
        
        anchorView.setMeasureUnit(localMeasureMap);
        anchorView.setMapWidth(mapWidth);
        anchorView.setProjection(mapProjection);
        anchorView.setListener(this);
        mapView.setProjection(mapProjection);
        
        // sync with preferences
        boolean compass = PreferenceUtils.getBoolean(prefs, this, R.string.key_show_compass);
        boolean map = PreferenceUtils.getBoolean(prefs, this, R.string.key_show_map);
        boolean offline = PreferenceUtils.getBoolean(prefs, this, R.string.key_offline);
        boolean wifiOnly = PreferenceUtils.getBoolean(prefs, this, R.string.key_wifi_only);
        
        // Restores the compass and map states that onPause saved.
        if (compass) {
            activateCompass();
        }
        
        if (map) {
            showMapView();
        }
        
        mapView.setOffline(offline);
        mapView.setWifiOnly(wifiOnly);
    }

    /**
     * Each item gets its own click listener, while help and settings start their activities
     * through attached intents. The item fields are kept for later visibility and icon changes by
     * attachService, enableAlarm, disableAlarm and the search view methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onCreateOptionsMenu(menu: " + menu + ")");
        }

        getMenuInflater().inflate(R.menu.main, menu);
        
        getActionBar().setDisplayShowTitleEnabled(false);
              
        // handle alarm menu item
        alarmMenuItem = menu.findItem(R.id.alarm);
        alarmMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showAlarmDialog();
                return true;
            }
        });
        
        cancelAlarmMenuItem = menu.findItem(R.id.cancelAlarm);
        
        // If the service connected before the menu was built, the alarm items are set here from
        // the model.
        if (anchorService != null) {
            AnchorModel model = anchorService.getAnchor();
            
            if (model != null && model.isAlarmEnabled()) {
                alarmMenuItem.setVisible(false);
                cancelAlarmMenuItem.setVisible(true);
            }
        }

        // handle show anchor menu item
        anchorMenuItem = menu.findItem(R.id.showAnchor);
        anchorMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showAnchorDialog();
                return true;
            }
        });

        // handle advanced drift radius menu item
        driftMenuItem = menu.findItem(R.id.driftRadius);
        driftMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                advancedDriftRadius();
                return true;
            }
        });
        
        // handle disable alarm menu item
        disableAlarmMenuItem = menu.findItem(R.id.disableAlarm);
        disableAlarmMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                disableAlarm();
                return true;
            }
        });
        
        // handle anchor dialog menu item
        anchorDialogMenuItem = menu.findItem(R.id.anchorDialog);
        anchorDialogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showAnchorDialog();
                return true;
            }
        });
        
        // handle search menu item
        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchView();
                return true;
            }
        });

        // handle help activity menu item.
        helpMenuItem = menu.findItem(R.id.help);
        Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
        helpMenuItem.setIntent(helpIntent);

        // handle preferences activity menu item.
        settingsMenuItem = menu.findItem(R.id.preference);
        Intent preferencesIntent = new Intent(MainActivity.this, SettingsActivity.class);
        settingsMenuItem.setIntent(preferencesIntent);
        
        // handle exit menu item
        exitMenuItem = menu.findItem(R.id.exit);
        exitMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                exit();
                return true;
            }
        });
        
        // handle shutdown menu item
        shutdownMenuItem = menu.findItem(R.id.shutdown);
        shutdownMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                shutdown();
                return true;
            }
        });
        
        // handle clear recorder menu item
        clearRecorderMenuItem = menu.findItem(R.id.clearLocations);
        clearRecorderMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                clearRecorder();
                return true;
            }
        });
        
        // handle debug log menu item
        debugLogMenuItem = menu.findItem(R.id.createLog);
        debugLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                createDebugLog();
                return true;
            }
        });
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onDestroy()");
        }
        // The sensor and the delayed tasks would otherwise outlive the activity.
        if (compassSensor != null) {
            compassSensor.stop();
        }
        // Passing null removes every pending callback and message, including the drop, drift and
        // back-press tasks.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Re-applies the current maximized or minimized sizing after a layout pass.
     */
    @Override
    public void onGlobalLayout() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onGlobalLayout()");
        }
        handleLayout();
    }

    /**
     * Choosing an options menu item while the search view shows closes it and clears its recorder
     * filter before the item is handled.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onMenuItemSelected(featureId: " + featureId + ", item: " + item + ")");
        }
        
        if (featureId == Window.FEATURE_OPTIONS_PANEL && searchVisible) {
            disableSearchView();
        }
        
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onNewIntent(intent: " + intent + ")");
        }
        
        super.onNewIntent(intent);
        // The new intent replaces the old one, so checkForAlarmConfirmation reads the extras of
        // the latest notification.
        setIntent(intent);
    }

    /**
     * Stores the map width and the compass and map states so onCreate restores them; the width is
     * written as a string through putIntAsString.
     */
    @Override
    protected void onPause() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onPause()");
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceUtils.putIntAsString(prefs, this, R.string.key_map_width, getMapWidth());
        PreferenceUtils.putBoolean(prefs, this, R.string.key_show_compass, isCompassActivated());
        PreferenceUtils.putBoolean(prefs, this, R.string.key_show_map, isMapActivated());
        
        super.onPause();
    }

    /**
     * Maps the bar position to a maximum accuracy in steps of five, so progress 0 gives 5 and
     * progress 3 gives 20. The filter is applied to the recorder at once and the texts are
     * redrawn; before the service connects nothing happens.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onProgressChanged(seekBar: " + seekBar + ", progress: " + progress + ", fromUser: " + fromUser);
        }
        
        float value = 5.0f * (progress + 1);
        
        if (anchorService != null) {
            FixFilter filter = anchorService.getRecorderConfig();
            
            if (filter != null) {
                filter.setMaxAccuracy(value);
                anchorService.applyRecorderConfig();
            }
            
            displayFilterValues();
        }
    }

    /**
     * Each request asks for a single permission, so only the first result is checked; an empty
     * result means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, 
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode) {
            case PERMISSION_DEBUG_LOG_ID:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    createDebugLog();
                }
                break;
            case PERMISSION_MAP_ID:
                if (grantResults.length > 0 && 
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMapView();
                }
                
                break;
            case PERMISSION_NOTIFICATION_ID:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED && anchorService != null) {
                    anchorService.showNotification();
                }

                break;
            case PERMISSION_FINE_LOCATION_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_DENIED && Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "We did not get location permission");
                    
                    Toast.makeText(this, R.string.errorMsgLocationPermission, Toast.LENGTH_SHORT).show();
                }
                
                break;
            default:
                break;
        }
    }

    /**
     * Binding waits for an onResume in which all required permissions are present; until then a
     * dialog offers to request them.
     */
    @Override
    protected void onResume() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onResume()");
        }
        
        if (!hasRequiredPermissions()) {
            // Create dialog to request permissions
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.firstLaunchHint).setTitle(R.string.firstLaunchTitle);
            builder.setPositiveButton(R.string.permissionsRequest, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestPermissions();
                }
            });
            
            builder.create();
            builder.show();
        } else {
            doBindService();
        }
        
        super.onResume();
    }

    /**
     * Reacts per key: unit and width changes go through handleMeasure with refresh, and the
     * compass and map keys call the same toggles as the corner taps.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onSharedPreferenceChanged(prefs: " + prefs + ", key: " + key + ")");
        }
        
        if (key.equals(getString(R.string.key_coordinate_format))) {
            locationFormat = CoordinateFormat.fromLabel(
                    PreferenceUtils.getString(prefs, this,
                            R.string.key_coordinate_format, R.string.defaultCoordinateFormat));
            displayValues();
        }
        
        // A unit change resets the width to the unit-specific width preference, with the same
        // defaults as onCreate, rather than reading the general map width key.
        if (key.equals(getString(R.string.key_unit_map)) || key.equals(getString(R.string.key_unit_length))) {
            final DistanceUnit localMeasureMap = DistanceUnit.fromLabel(
                    PreferenceUtils.getString(prefs, this, R.string.key_unit_map, R.string.defaultUnit));
            final DistanceUnit localMeasureLength = DistanceUnit.fromLabel(
                    PreferenceUtils.getString(prefs, this, R.string.key_unit_length, R.string.defaultUnit2));
            
            final int mapWidthPref;
            
            switch (localMeasureMap) {
                case IMPERIAL:
                    mapWidthPref = PreferenceUtils.getInt(prefs, this, R.string.key_map_width_imperial, 
                            300);
                    break;
                case METRIC:
                    mapWidthPref = PreferenceUtils.getInt(prefs, this, R.string.key_map_width_metric, 
                            80);
                    break;
                case NM:
                    mapWidthPref = PreferenceUtils.getInt(prefs, this, R.string.key_map_width_nm, 
                            50);
                    break;
                default:
                    mapWidthPref = 80;
            }
            
            mapWidth = mapWidthPref;
            
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onSharedPreferenceChanged(...) mapWidth: " + mapWidth);
            }
            
            handleMeasure(mapWidth, localMeasureMap, localMeasureLength, true);
        }
        
        if (key.equals(getString(R.string.key_map_width))) {
            final DistanceUnit localMeasureMap = DistanceUnit.fromLabel(
                    PreferenceUtils.getString(prefs, this, R.string.key_unit_map, R.string.defaultUnit));
            final DistanceUnit localMeasureLength = DistanceUnit.fromLabel(
                    PreferenceUtils.getString(prefs, this, R.string.key_unit_length, R.string.defaultUnit2));
            // The current width is the fallback when the key has no value.
            mapWidth = PreferenceUtils.getInt(prefs, this, R.string.key_map_width, mapWidth);
            
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onSharedPreferenceChanged(...) mapWidth 2: " + mapWidth);
            }
            
            handleMeasure(mapWidth, localMeasureMap, localMeasureLength, true);
        }
        
        // Chain and freeboard preferences change the model only before the anchor is dropped; they
        // are read in the length unit, with unit-dependent defaults, and stored in meters.
        if (key.equals(getString(R.string.key_chain)) || key.equals(getString(R.string.key_freeboard))) {
            if (anchorService != null) {
                AnchorModel model = anchorService.getAnchor();
                
                if (model != null && !model.isDrop()) {
                    DistanceUnit localMeasureLength = DistanceUnit.fromLabel(
                            PreferenceUtils.getString(prefs, this, R.string.key_unit_length, R.string.defaultUnit2));
                    
                    double chain = DistanceUnits.toMeters(
                            PreferenceUtils.getDouble(prefs, this, R.string.key_chain, 
                                    Double.parseDouble(localMeasureLength == DistanceUnit.IMPERIAL ? getString(R.string.defaultChainImperial) : 
                                    getString(R.string.defaultChainMetric))),
                            localMeasureLength);
                    double freeboard = DistanceUnits.toMeters(
                            PreferenceUtils.getDouble(prefs, this, R.string.key_freeboard, 
                                    Double.parseDouble(localMeasureLength == DistanceUnit.IMPERIAL ? getString(R.string.defaultFreeboardImperial) : 
                                    getString(R.string.defaultFreeboardMetric))),
                            localMeasureLength);
                    
                    model.setChainLength((float) chain);
                    model.setFreeboard((float) freeboard);
                }
            }
        }
        
        // activateCompass and deactivateCompass ignore calls that match the current state, so a
        // value written back by onPause changes nothing.
        if (key.equals(getString(R.string.key_show_compass))) {
            boolean showCompass = PreferenceUtils.getBoolean(prefs, this, R.string.key_show_compass);
            
            if (showCompass) {
                activateCompass();
            } else {
                deactivateCompass();
            }
        }
        
        if (key.equals(getString(R.string.key_show_map))) {
            boolean showMap = PreferenceUtils.getBoolean(prefs, this, R.string.key_show_map);
            
            if (showMap) {
                showMapView();
            } else {
                hideMapView();
            }
        }
        
        if (key.equals(getString(R.string.key_offline))) {
            boolean offline = PreferenceUtils.getBoolean(prefs, this, R.string.key_offline);
            
            mapView.setOffline(offline);
        }
        
        if (key.equals(getString(R.string.key_wifi_only))) {
            boolean wifiOnly = PreferenceUtils.getBoolean(prefs, this, R.string.key_wifi_only);
            
            mapView.setWifiOnly(wifiOnly);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onStart()");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Unbinding here pairs with binding in onResume; the started service keeps running.
     */
    @Override
    protected void onStop() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onStop()");
        }
        doUnbindService();
        
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The views turn opposite to the device heading: a heading of 90 rotates them to 270, and a
     * heading of 0 gives 360.
     */
    @Override
    public void onBearingChanged(float newBearing) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onBearingChanged(bearing: " + newBearing + ")");
        }
        
        rotate(THREE_HUNDRED_SIXTY - newBearing);
    }

    /**
     * Clears the reference only; the model's alarm settings stay as they were.
     */
    @Override
    public void onAlarmCancelled(AlarmDialogFragment dialog) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onAlarmDialogNegativeClick(dialog: " + dialog + ")");
        }
        
        alarmDialog = null;
    }

    /**
     * The full version can be identified by the package name.
     *
     * @return a flag indicating if it is the full version
     */
    public boolean isFullEdition() {
        // Compares the package name against two fixed names; minimizeView applies its height
        // correction only when neither matches.
        String packageName = getPackageName();
        
        return "net.fs.android.anchorwatchfull".equals(packageName)
                || "net.fs.android.anchorwatch".equals(packageName);
    }

    /**
     * Zooms in by one level: the first level not below the current width is found and the one
     * before it taken. With levels 10, 20 and 50, widths 20 and 15 both move to 10, and 10 stays
     * at 10 through the clamp to index 0.
     */
    @Override
    public boolean onBottomLeftTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onZoomIn()");
        }
        
        int currentMapWidth = getMapWidth();
        int index = zoomLevels.length;
        
        for (int i = 0; i < zoomLevels.length; i++) {
            if (currentMapWidth <= zoomLevels[i]) {
                index = i - 1;
                break;
            }
        }
        
        // beginning of array
        setMapWidth(zoomLevels[Math.max(0, index)]);
        hapticFeedback();
        
        return true;
    }

    /**
     * Gets the maximized flag.
     * 
     * @return the maximized
     */
    public boolean isMaximized() {
        // Mirrors the flag set by maximizeView and minimizeView; the anchor view keeps its own
        // maximized flag, which the touch handlers read.
        return maximized;
    }

    /**
     * Closing the anchor dialog without saving leaves the model unchanged.
     */
    @Override
    public void onCancel(AnchorDialogFragment dialog) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onAnchorDialogNegativeClick(dialog: " + dialog + ")");
        }
        
        anchorDialog = null;
    }


    /**
     * Enters maximized mode; onBottomRightMaximizedTap leaves it.
     */
    @Override
    public boolean onBottomRightTap() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onMaximize()");
        }
        
        hapticFeedback();
        maximizeView();
        
        return true;
    }

    /**
     * Called for each model change: the projection updates first, so the redraws below use its new
     * state. Once a location exists the progress bar is hidden, and the missing-anchor toast is
     * shown only once per activity instance.
     */
    @Override
    public void onChanged(AnchorModel model, ModelChange event) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onValueChange(model: " + model + ", event: " + event + ")");
        }
        
        mapProjection.onChanged(model, event);
        displayValues();
        anchorView.invalidate();
        mapView.refresh();
        
        if (model.getLastLocation() != null) {
            hideProgressBar();
            
            if (!noAnchorWarned && model.getAnchorLocation() == null) {
                Toast.makeText(getApplicationContext(), R.string.errorMsgAnchorLocationUnknown, Toast.LENGTH_LONG).show();
                noAnchorWarned = true;
            }
        }
    }

    /**
     * Also reached through the Object overload above; writes the chosen time range into the
     * recorder filter, applies it to the recorder and redraws the filter texts.
     */
    public void onRangeValuesChanged(RangeSeekBar bar, Long minValue, Long maxValue) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onRangeSeekBarValuesChanged(bar: " + bar + ", minValue: " + minValue +
                    ", maxValue: " + maxValue);
        }
        
        if (anchorService != null) {
            FixFilter filter = anchorService.getRecorderConfig();
            
            if (filter != null) {
                filter.setMinTime(minValue);
                filter.setMaxTime(maxValue);
            }
            
            anchorService.applyRecorderConfig();
        }
        
        displayFilterValues();
    }
}
