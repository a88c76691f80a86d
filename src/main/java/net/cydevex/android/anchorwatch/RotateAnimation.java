/*
 * Animates an angle toward a target in frames posted on a Handler and passes the visible steps to
 * a listener. Each start stores the target and current angle, resets the clock, cancels any
 * pending frame and runs the first frame at once. Each frame then reposts itself through run while
 * the remaining difference is at least one degree.
 */
package net.cydevex.android.anchorwatch;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

public class RotateAnimation implements Runnable {
	private final static String LOG_TAG = "RotateAnimation";
	private int duration;
	private int frameRate;
	private float rotateTo;
	private float rotateCurrent;
	private long startTime;
	private Handler handler;
	private OnRotateListener listener;

	public interface OnRotateListener {
		void onRotate(float rotation);
	}

	public RotateAnimation(int duration, int frameRate, OnRotateListener listener) {
		this.duration = duration;
		this.frameRate = frameRate;
		this.listener = listener;
		init();
	}

	private void init() {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "init()");
		}
		rotateCurrent = 0;
		// The Handler binds to the Looper of the constructing thread, so every frame runs there.
		handler = new Handler();
	}

	/**
	 * Advances the rotation by one frame and schedules the next frame
	 * while the target has not been reached.
	 */
	private void rotate() {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "rotate()");
		}
		int elapsed = (int) (SystemClock.elapsedRealtime() - startTime);
		float diff = Compass.angleDifference(rotateTo, rotateCurrent);
		// The frame interval uses integer division, so frameRate must be 1 to 1000; example:
		// duration 1000, frameRate 25 gives 40 ms frames and 25 steps, and at 400 ms elapsed
		// stepsLeft is 15, moving diff/15.
		int steps  = duration / (1000 / frameRate);
		int stepsLeft = steps - (int) (elapsed / (1000 / frameRate));
		float rotateNew = rotateCurrent;
		if (stepsLeft > 0) {
			rotateNew += diff / stepsLeft;
			// normalize between 0 and 360
			if (rotateNew < 0) {
				rotateNew += 360;
			} else if (rotateNew >= 360) {
				rotateNew -= 360;
			}
		} else {
			rotateNew = rotateTo;
		}
		// Within a degree of the target the angle snaps to it.
		if (Math.abs(diff) <= 1) {
			rotateNew = rotateTo;
		}
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "rotate() elapsed: " + elapsed);
			Log.v(LOG_TAG, "rotate() steps: " + steps);
			Log.v(LOG_TAG, "rotate() diff: " + diff);
			Log.v(LOG_TAG, "rotate() stepsLeft: " + stepsLeft);
			Log.v(LOG_TAG, "rotate() rotateNew: " + rotateNew);
			Log.v(LOG_TAG, "rotate() rotateTo: " + rotateTo);
		}
		if (listener != null) {
			// Moves under half a degree go unreported, except the final snap to the target.
			if (Math.abs(Compass.angleDifference(rotateNew, rotateCurrent)) >= 0.5 ||
					rotateNew == rotateTo) {
				listener.onRotate(rotateNew);
			}
		}
		rotateCurrent = rotateNew;
		if (Math.abs(diff) >= 1) {
			handler.postDelayed(this, (1000 / frameRate));
		}
	}

	public void start(float rotateTo) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "start(rotateTo: " + rotateTo + ")");
		}
		startWithCurrent(rotateTo, rotateCurrent);
	}
	
	public void startWithCurrent(float rotateTo, float rotateCurrent) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "start(rotateTo: " + rotateTo + ", rotateCurrent: " + rotateCurrent + ")");
		}
		this.rotateTo = rotateTo;
		this.rotateCurrent = rotateCurrent;
		// Each start restarts the step countdown and drops the frame still pending.
		startTime = SystemClock.elapsedRealtime();
		handler.removeCallbacks(this);
		rotate();
	}
	
	@Override
	public void run() {
		rotate();
	}
}
