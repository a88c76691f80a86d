/*
 * Shows an alarm screen over the lock screen, with position and time text taken from the starting
 * intent's extras and a spinning image. onCreate wakes the device, holds a wake lock and starts a
 * looping ringtone on the alarm stream. Touching the image or the dismiss button calls confirm,
 * which brings the main screen forward and finishes this one. onStop stops the sound and releases
 * the wake lock. onWindowFocusChanged decodes the image again at each focus change, and the bitmap
 * is recycled there, in onStop and in onDestroy.
 */
package net.cydevex.android.anchorwatch;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import android.app.Activity;
import app.widget.BitmapHelper;

public class AlarmReceiverActivity extends Activity {

	/**
	 * Set only when playSound gets past its window check, and reset to null by stopSound after
	 * release.
	 */
	private MediaPlayer player;

	/**
	 * Created and acquired in onCreate and released in onStop.
	 */
	private PowerManager.WakeLock wakeLock;

	private ImageView alarmImage;

	private TextView latitudeView;
	private TextView longitudeView;
	private TextView timeView;

	private Button dismissButton;

	/**
	 * These stay null when the intent has no extras or lacks a key.
	 */
	private String	latitudeText;
	private String	longitudeText;
	private String	timeText;
	/**
	 * When null, no sound is played at all.
	 */
	private String ringtoneUri;

	private Bitmap	bitmap;

	/**
	 * Confirm alarm and go to main screen.
	 * 
	 */
	private void confirm() {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "confirm()");
		}
		// The target class is built from the package name, so a package "a.b" gives
		// "a.b.MainActivity" or "a.b.MainAdActivity".
		Intent intent = new Intent();
		/* The activity to start differs between the full and the ad-supported version */
		if (isFullVersion()) {
			intent.setClassName(this, getPackageName() + ".MainActivity");
		} else {
			intent.setClassName(this, getPackageName() + ".MainAdActivity");
		}
		// Brings an existing instance of the target activity forward instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		// The boolean extra marks this start as an alarm confirmation.
		bundle.putBoolean("confirmAlarm", true);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing leads to onStop, which stops the sound and releases the wake lock.
		finish();
	}

	/**
	 * Play alarm sound if the window is active. Add some delay until the window
	 * will be visible.
	 */
	private void playSound(final Context context, final Uri alert) {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "playSound(context: " + context + ", alert: " + alert + ")");
		}
		// Sound starts only once the window is active; until then it retries every 200 ms, until
		// the activity finishes or is destroyed.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		if (!getWindow().isActive()) {
			// The handler is bound to the calling thread's looper, so the retry runs on the UI
			// thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					playSound(context, alert);
				}
			}, 200);
			return;
		}
		// A new player is made on each call that gets this far.
		player = new MediaPlayer();
		try {
			player.setDataSource(context, alert);

			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// When the alarm stream volume is zero, the player keeps its data source but is never
			// prepared or started.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				// The stream type must be set before prepare for the alarm stream to be used.
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.prepare();
				// Looping keeps the sound going until stopSound.
				player.setLooping(true);
				player.start();
			}
		} catch (IOException e) {
			Log.e("AlarmReceiverActivity", "Could not play sound", e);
		}
	}

	/**
	 * Stop playing alarm sound.
	 * 
	 */
	private void stopSound() {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "stopSound()");
		}
		// Player is null when no ringtone was given, the window never became active before
		// stopping, or an earlier stop has released it.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public boolean isFullVersion() {
		String pakageName = getPackageName();
		// Returns true only for these two package names and false for any other.
		if ("net.fs.android.anchorwatchfull".equals(pakageName) || "net.fs.android.anchorwatch".equals(pakageName)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "onCreate(savedInstanceState: " + savedInstanceState + ")");
		}

		// Window features must be requested before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(false);
		}

		// From API 27 the activity methods replace the window flags used on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			// The null callback means the result of the dismiss request is not reported.
			km.requestDismissKeyguard(this, null);
		} else {
			final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			// Because the mask equals the bits, all four flags are switched on.
			getWindow().setFlags(bits, bits);
		}

		setContentView(R.layout.alarm_receiver);

		latitudeView = findViewById(R.id.latitude);
		longitudeView = findViewById(R.id.longitude);
		timeView = findViewById(R.id.time);

		alarmImage = findViewById(R.id.alarm_image);

		dismissButton = findViewById(R.id.DismissButton);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			latitudeText = bundle.getString("latitudePositionString");
			longitudeText = bundle.getString("longitudePositionString");
			timeText = bundle.getString("timeString");
			ringtoneUri = bundle.getString("ringtoneUri");
		}

		latitudeView.setText(latitudeText);
		longitudeView.setText(longitudeText);

		timeView.setText(timeText);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_clock_wise_infinite);
		alarmImage.startAnimation(animation);

		// Any touch event on the image, including a move, confirms the alarm; returning false
		// leaves the event unconsumed.
		alarmImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				confirm();
				v.performClick();
				return false;
			}
		});

		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		if (Log.isLoggable("AlarmReceiverActivity", Log.VERBOSE)) {
			Log.v("AlarmReceiverActivity", "onCreate(... ) Window is active: " + getWindow().isActive());
		}

		// These flags are added on every API level, and KEEP_SCREEN_ON keeps the display on while
		// the window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

		// Wake the device and keep it awake while the alarm is shown.
		if (wakeLock == null) {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the tag is the class name.
			wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP), getClass().getName());
		}

		// Wake locks are reference counted by default, so a second acquire would need a second
		// release.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		if (ringtoneUri != null) {
			playSound(this, Uri.parse(ringtoneUri));
		}
		// The toast is shown whether or not a sound plays.
		Toast.makeText(this, R.string.uwatchowasl_capitalized, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "onDestroy()");
		}
		super.onDestroy();

		if (bitmap != null) {
			bitmap.recycle();
		}
		// Clears the view's reference so it no longer draws the bitmap.
		alarmImage.setImageBitmap(null);
	}

	@Override
	protected void onStop() {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "onStop()");
		}
		// Stopping here ends the alarm sound as soon as the screen is no longer visible, not only
		// on confirm.
		stopSound();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onStop();
		if (bitmap != null) {
			bitmap.recycle();
		}
		alarmImage.setImageBitmap(null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (Log.isLoggable("AlarmReceiverActivity", Log.INFO)) {
			Log.i("AlarmReceiverActivity", "onWindowFocusChanged(hasFocus: " + hasFocus + ")");
		}
		super.onWindowFocusChanged(hasFocus);

		if (Log.isLoggable("AlarmReceiverActivity", Log.VERBOSE)) {
			// A view measured at 600 by 400 asks for a bitmap of 300 by 200.
			Log.v("AlarmReceiverActivity", "decodeSampledBitmapFromResource(rid: " + R.drawable.alarm + ", width: "
					+ alarmImage.getMeasuredWidth() + ", height: "
					+ alarmImage.getMeasuredHeight() + ")");
		}

		if (bitmap != null) {
			// The old bitmap is recycled before every decode because focus can change many times;
			// the view lets go of it first.
			alarmImage.setImageBitmap(null);
			bitmap.recycle();
		}
		// Decode the image at half the measured view size.
		bitmap = BitmapHelper.decodeSampledBitmapFromResource(getResources(), R.drawable.alarm, alarmImage.getMeasuredWidth() / 2,
				alarmImage.getMeasuredHeight() / 2);
		// Decoding can yield null, for example while the view is unmeasured at 0x0, so the image
		// is then left empty.
		if (bitmap != null) {
			alarmImage.setImageBitmap(bitmap);
		}
	}
}
