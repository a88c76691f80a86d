/*
 * Draws an anchor-watch plot as a custom Android view: range rings with compass labels, the drift
 * or alarm zone, the recorded trail, and the anchor and current-position markers, all on a canvas
 * that may be rotated. Above that it draws a tilt dot and a set of edge icons, both unrotated. Map
 * coordinates from an AnchorProjection become pixels by scaling with projectionFactor and
 * offsetting from viewCenter, which onDraw recomputes each frame from the projection's focus
 * location. onSizeChanged rescales the paints, reloads the icon bitmaps, sets the icon hit
 * rectangles and then recalculates the factor. setProjection alone leaves projectionFactor
 * unchanged, so the factor follows a new projection only after a size change or a call to
 * recalculateProjection. Touches pass through a GestureDetectorCompat, and icon hits and map
 * gestures are forwarded to a MapTouchListener in map coordinates.
 */
package net.cydevex.android.anchorwatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.renderscript.Double2;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import app.widget.BitmapHelper;
import app.widget.HoloColors;
import app.widget.MapPoint;
import app.widget.ViewPoint;

public class AnchorView extends View implements GestureDetector.OnGestureListener {

	/**
	 * Receives gestures from the view in map coordinates produced by toMapCoords. Only the results
	 * of the corner tap callbacks and onScrollMap are used, because they become the gesture
	 * detector's return value; the results of the touch and long-press callbacks are ignored.
	 */
	public interface MapTouchListener {
		public boolean onScrollMap(MapPoint mapCoords);

		public boolean onTouchDown(MapPoint mapCoords);

		public boolean onTouchUp(MapPoint mapCoords);

		public boolean onTouchMove(MapPoint mapCoords);

		public boolean onLongPressMap(MapPoint mapCoords);

		public boolean onTopLeftTap();

		public boolean onTopRightTap();

		public boolean onBottomRightTap();

		public boolean onBottomRightMaximizedTap();

		public boolean onRightTap();

		public boolean onBottomLeftTap();

		public boolean onLowerLeftTap();
	}

	private static final String TAG = "AnchorView";

	/**
	 * Eight labels; drawGrid rotates the canvas by index times 45 degrees for each, so index 2
	 * ("E") lands at 90 degrees.
	 */
	private static final String[] compassPoints = new String[] { "N", "NE",
			"E", "SE", "S", "SW", "W", "NW" };

	private AnchorProjection projection;
	private Paint gridPaint, compassLabelPaint, gridLabelPaint, iconPaint,
			trackPaint, warningPaint, scalePaint, pitchDotPaint,
			driftFillPaint, routePaint;

	private MapTouchListener listener;

	private ViewPoint viewSize;
	/**
	 * Pixel position of the map origin. onDraw recomputes it from the focus location, so changes
	 * made to it by onScroll last only until the next frame.
	 */
	private ViewPoint viewCenter;

	/**
	 * Canvas rotation in degrees. It is applied only when positive, and rotate() never stores a
	 * negative value.
	 */
	private float rotation;
	/**
	 * Scratch matrix and point buffer shared by drawPitchDot, toMapCoords and onScroll; each
	 * caller resets the matrix and refills the buffer before use.
	 */
	private Matrix rotationMatrix;
	private float[] matrixPoints;

	private Rect textBounds;

	private ViewPoint directionStart;
	private ViewPoint directionEnd;
	private ViewPoint driftStart;
	private ViewPoint driftEnd;
	private ViewPoint driftInnerStart;
	private ViewPoint driftInnerEnd;
	private ViewPoint driftCenter;
	private RectF arcBounds;
	private Path driftPath;

	private boolean maximized;
	private int mapHeightCorrection;
	private int mapWidthCorrection;
	/**
	 * Diameter of the outermost grid ring in measureUnit; drawGrid uses half of it as the outer
	 * radius.
	 */
	private int mapWidth;

	private GestureDetectorCompat gestureDetector;
	private boolean scrollEnabled;
	private float pitch;
	private float roll;
	/**
	 * Pixels per map unit, set by recalculateProjection; it stays 0 until the first size change.
	 */
	private double projectionFactor;
	/**
	 * When set, grid distances are converted to meters before scaling, so map units are treated as
	 * meters.
	 */
	private DistanceUnits.DistanceUnit measureUnit;

	private Bitmap markerActiveIconA = null, markerIconA = null;
	private Bitmap markerActiveIconB = null, markerIconB = null;
	private Bitmap anchorActiveIcon = null, anchorIcon = null;
	private Bitmap driftIcon = null, driftActiveIcon = null;

	private boolean mapActivated;

	private Bitmap topLeftIcon;
	private RectF topLeftBounds;
	private Bitmap topRightIcon;
	private RectF topRightBounds;
	private Bitmap bottomRightIcon;
	private RectF bottomRightBounds;
	private Bitmap bottomRightActiveIcon;
	private Bitmap rightIcon;
	private RectF rightBounds;
	private Bitmap bottomLeftIcon;
	private RectF bottomLeftBounds;
	private Bitmap lowerLeftIcon;
	private RectF lowerLeftBounds;

	private boolean moveAnchor;

	private boolean moveDriftToBearing;
	private boolean moveDriftFromBearing;
	private boolean moveDriftRadiusSmall;

	private boolean advancedDriftRadius;

	private boolean compassActivated;

	public AnchorView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	/**
	 * Converts a compass bearing (clockwise from north) and a pixel radius to a point around
	 * viewCenter. The y term is negated because screen y grows downward: bearing 0 with radius 10
	 * gives (0, -10) and bearing 90 gives (10, 0) before the offset.
	 */
	private void computePolarPoint(int bearing, float radius, ViewPoint out) {
		out.x = (float) Math.sin(Math.toRadians(bearing)) * radius;
		out.y = (float) Math.cos(Math.toRadians(bearing)) * radius * -1;

		out.x += viewCenter.x;
		out.y += viewCenter.y;
	}

	/**
	 * Draws a line between the current position and the anchor, then the anchor icon on top of it.
	 * Both ends are pulled in along the anchor watch's bearing so the line stops near the icon
	 * edges.
	 */
	private void drawAnchor(Canvas canvas) {
		if (projection != null) {
			MapPoint anchorLoc = projection.getAnchorLocation();
			if (anchorLoc != null && projection.getAnchorWatch() != null) {
				ViewPoint anchorPoint = toViewCoords(anchorLoc);
				ViewPoint currentPoint = toViewCoords(projection.getLastLocation());

				Bitmap anchorIcon;
				// The local icon shadows the field; the active variant is chosen while the anchor
				// is dropped.
				if (projection.getAnchorWatch().isDrop()) {
					anchorIcon = anchorActiveIcon;
				} else {
					anchorIcon = this.anchorIcon;
				}

				float bearing = projection.getAnchorWatch().getBearingFrom();
				directionStart.x = currentPoint.x;
				directionStart.y = currentPoint.y;
				directionEnd.x = anchorPoint.x;
				directionEnd.y = anchorPoint.y;

				// Shifts the start 45% of the icon width along the bearing; the halving is integer
				// division, so width 100 gives 50 - 5 = 45 px and width 101 gives 44.95 px.
				if (anchorIcon != null) {
					directionStart.x += (anchorIcon.getWidth() / 2 - anchorIcon
							.getWidth() * 0.05)
							* Math.sin(Math.toRadians(bearing));
					directionStart.y += (anchorIcon.getWidth() / 2 - anchorIcon
							.getWidth() * 0.05)
							* Math.cos(Math.toRadians(bearing)) * -1;
				}

				// Reverses the bearing so the end point moves the opposite way, for example 200
				// becomes 20.
				bearing += 180.0f;
				bearing %= 360.0f;

				if (anchorIcon != null) {
					directionEnd.x += (anchorIcon.getWidth() / 2 - anchorIcon
							.getWidth() * 0.05)
							* Math.sin(Math.toRadians(bearing));
					directionEnd.y += (anchorIcon.getWidth() / 2 - anchorIcon
							.getWidth() * 0.05)
							* Math.cos(Math.toRadians(bearing)) * -1;
				}

				canvas.drawLine(directionStart.x, directionStart.y,
						directionEnd.x, directionEnd.y, trackPaint);

				drawCenteredBitmap(canvas, anchorIcon, anchorPoint.x,
						anchorPoint.y, trackPaint);
			}
		}

		// Layout preview: draws the field icon at a fixed spot because no projection exists in the
		// editor.
		if (isInEditMode()) {
			drawCenteredBitmap(canvas, anchorIcon, 150, 150, trackPaint);
		}
	}

	/**
	 * Draws a bitmap centred on (x, y). While the canvas is rotated it counter-rotates about that
	 * point, so icons stay upright on screen.
	 */
	private void drawCenteredBitmap(Canvas canvas, Bitmap bitmap, float x,
			float y, Paint paint) {
		if (bitmap != null) {
			if (rotation > 0) {
				canvas.save();
				canvas.rotate(-1 * rotation, x, y);
			}
			canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y
					- bitmap.getHeight() / 2, paint);
			if (rotation > 0) {
				canvas.restore();
			}
		}
	}

	private void drawCornerIcons(Canvas canvas) {
		// Left top corner
		if (topLeftIcon != null) {
			canvas.drawBitmap(topLeftIcon, topLeftBounds.left,
					topLeftBounds.top, iconPaint);
		}

		// Right top corner
		if (topRightIcon != null) {
			canvas.drawBitmap(topRightIcon, topRightBounds.left,
					topRightBounds.top, iconPaint);
		}

		// right
		if (rightIcon != null) {
			canvas.drawBitmap(rightIcon, rightBounds.left, rightBounds.top,
					iconPaint);
		}

		// Right bottom corner
		if (isMaximized()) {
			if (bottomRightActiveIcon != null) {
				canvas.drawBitmap(bottomRightActiveIcon, bottomRightBounds.left,
						bottomRightBounds.top, iconPaint);
			}
		} else if (bottomRightIcon != null) {
			canvas.drawBitmap(bottomRightIcon, bottomRightBounds.left,
					bottomRightBounds.top, iconPaint);
		}

		// Bottom left corner
		if (bottomLeftIcon != null) {
			canvas.drawBitmap(bottomLeftIcon, bottomLeftBounds.left,
					bottomLeftBounds.top, iconPaint);
		}

		// Lower left corner
		if (lowerLeftIcon != null) {
			canvas.drawBitmap(lowerLeftIcon, lowerLeftBounds.left,
					lowerLeftBounds.top, iconPaint);
		}

		// The label's x position depends on topLeftIcon's width, so it is placed only after
		// onSizeChanged has loaded the icons.
		if (mapActivated) {
			String text = getResources().getString(R.string.anchor_replay_play);
			scalePaint.getTextBounds(text, 0, text.length(), textBounds);
			canvas.drawText(
					text,
					viewSize.x
							- (textBounds.width() + topLeftIcon.getWidth()),
					viewSize.y - textBounds.height() / 2, scalePaint);
		}
	}

	/**
	 * Draws the current position. With a GPS status it first draws an accuracy circle and uses the
	 * A markers; without one it uses the B markers. In both cases the active variant is used while
	 * the anchor is dropped.
	 */
	private void drawCurrent(Canvas canvas) {
		if (projection != null) {
			MapPoint currentLoc = projection.getLastLocation();
			if (currentLoc != null && projection.getAnchorWatch() != null) {

				ViewPoint currentCoord = toViewCoords(currentLoc);
				GeoLocation currentPos = projection.getAnchorWatch().getLastLocation();
				// A missing fix counts as accuracy 0, which the clamp below raises to 5.
				float currentAcc = currentPos != null ? currentPos.getAccuracy() : 0.0f;

				// Clamps accuracy to between 5 and 100 before scaling, so 250 draws as 100 and 2
				// draws as 5.
				currentAcc = Math.max(Math.min(currentAcc, 100), 5);
				currentAcc *= projectionFactor;

				Bitmap currentIcon = null;

				if (projection.getAnchorWatch().isGpsStatus()) {
					canvas.drawCircle(currentCoord.x, currentCoord.y,
							currentAcc, iconPaint);

					if (projection.getAnchorWatch().isDrop()) {
						currentIcon = markerActiveIconA;
					} else {
						currentIcon = markerIconA;
					}
				} else {
					if (projection.getAnchorWatch().isDrop()) {
						currentIcon = markerActiveIconB;
					} else {
						currentIcon = markerIconB;
					}
				}

				drawCenteredBitmap(canvas, currentIcon, currentCoord.x,
						currentCoord.y, iconPaint);
			}
		}
	}

	/**
	 * Draws range rings, their distance labels, compass labels, the two axes and four diagonal
	 * ticks, all centred on viewCenter.
	 */
	private void drawGrid(Canvas canvas) {
		int optimalDistance = mapWidth / 2;

		if (isInEditMode()) {
			optimalDistance = 50;
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "drawGrid() mapWidth: " + optimalDistance);
		}

		// Ring spacing is about a fifth of a fifth of the outer radius, rounded to the nearest
		// multiple of 5 and never below 5. For mapWidth 200: 100/25 = 4, plus 0.5 gives 4.5,
		// truncated to 4, times 5 gives 20.
		int r = Math.max(((int) (optimalDistance / 5.0 / 5 + 0.5)) * 5, 5);
		// Number of rings. With the example above, 100/20 gives 5 rings labelled 20 to 100. With
		// mapWidth 0, r is 5 and no rings are drawn.
		int x = optimalDistance / r;

		float opt;
		float outer;

		// outer is the pixel radius of the full half-width, and opt is the pixel spacing between
		// rings.
		if (measureUnit != null) {
			outer = (float) (DistanceUnits
					.toMeters(optimalDistance, measureUnit) * projectionFactor);
			opt = (float) (DistanceUnits.toMeters(r, measureUnit) * projectionFactor);
		} else {
			outer = (float) (optimalDistance * projectionFactor);
			opt = (float) (r * projectionFactor);
		}

		for (int i = 1; i <= x; i++) {
			canvas.drawCircle(viewCenter.x, viewCenter.y, i * opt, gridPaint);
			String radiusText = DistanceUnits.formatDistance(i * r,
					measureUnit);
			canvas.drawText(radiusText, viewCenter.x + 3, viewCenter.y
					- (i * opt) - 1, gridLabelPaint);
		}

		// Each label is drawn above the centre, at outer plus a third of the ring spacing, after
		// rotating the canvas to its bearing.
		for (int i = 0; i < compassPoints.length; i++) {
			compassLabelPaint.getTextBounds(compassPoints[i], 0,
					compassPoints[i].length(), textBounds);
			canvas.save();
			canvas.rotate(i * 45, viewCenter.x, viewCenter.y);
			canvas.drawText(compassPoints[i], viewCenter.x - textBounds.centerX(),
					viewCenter.y - (outer) - (opt / 3), compassLabelPaint);
			canvas.restore();
		}

		// X-axis
		canvas.drawLine(viewCenter.x - (outer) - (opt / 4), viewCenter.y,
				viewCenter.x + (outer) + (opt / 4), viewCenter.y, gridPaint);

		// Y-axis
		canvas.drawLine(viewCenter.x, viewCenter.y - (outer) - (opt / 4),
				viewCenter.x, viewCenter.y + (outer) + (opt / 4), gridPaint);

		// The diagonals run from the last ring outward. inner can be smaller than outer when the
		// spacing does not divide the radius: mapWidth 130 gives radius 65, r 15, 4 rings, so
		// inner is 60 and outer is 65.
		ViewPoint innerPos = new ViewPoint();
		ViewPoint outerPos = new ViewPoint();

		float inner = opt * x;

		// 45°
		computePolarPoint(45, inner, innerPos);
		computePolarPoint(45, outer + (opt / 4), outerPos);
		canvas.drawLine(innerPos.x, innerPos.y, outerPos.x, outerPos.y,
				gridPaint);

		// 135°
		computePolarPoint(135, inner, innerPos);
		computePolarPoint(135, outer + (opt / 4), outerPos);
		canvas.drawLine(innerPos.x, innerPos.y, outerPos.x, outerPos.y,
				gridPaint);

		// 225°
		computePolarPoint(225, inner, innerPos);
		computePolarPoint(225, outer + (opt / 4), outerPos);
		canvas.drawLine(innerPos.x, innerPos.y, outerPos.x, outerPos.y,
				gridPaint);

		// 315°
		computePolarPoint(315, inner, innerPos);
		computePolarPoint(315, outer + (opt / 4), outerPos);
		canvas.drawLine(innerPos.x, innerPos.y, outerPos.x, outerPos.y,
				gridPaint);
	}

	/**
	 * Draws a tilt indicator once pitch or roll exceeds half a degree. It is called after the
	 * canvas is restored, so the rotation is applied to the offset here by hand.
	 */
	private void drawPitchDot(Canvas canvas) {
		if (Math.abs(pitch) > 0.5f || Math.abs(roll) > 0.5f) {
			// A 45 degree tilt gives ratio 0.5, doubled to 1.0, which moves the dot a full
			// half-width from the middle. Pitch 9 moves it 0.1 of the width. Both axes are scaled
			// by the view width.
			float pitchRatio = pitch / 90.0f;
			float rollRatio = roll / 90.0f * -1.0f;

			float xPos = rollRatio * 2.0f;
			float yPos = pitchRatio * 2.0f;

			// Offset of the map origin from the view middle, rotated so the dot follows the map
			// when it is rotated.
			float x = viewCenter.x - viewSize.x / 2;
			float y = viewCenter.y - viewSize.y / 2;

			if (rotation > 0) {
				rotationMatrix.reset();
				rotationMatrix.setRotate(rotation);

				matrixPoints[0] = x;
				matrixPoints[1] = y;

				rotationMatrix.mapPoints(matrixPoints);

				x = matrixPoints[0];
				y = matrixPoints[1];
			}

			canvas.drawCircle(x + viewSize.x / 2 + (xPos * viewSize.x / 2),
					y + viewSize.y / 2 + (yPos * viewSize.x / 2),
					viewSize.x / 20.0f, pitchDotPaint);
		}
	}

	/**
	 * Draws the trail from the current position back through the trail points, last element first.
	 * Null entries are skipped, so the line bridges any gaps.
	 */
	private void drawTrack(Canvas canvas) {
		if (projection == null || projection.getAnchorWatch() == null) {
			return;
		}

		MapPoint[] track = projection.getTrail();

		if (track == null) {
			return;
		}

		ViewPoint start = toViewCoords(projection.getLastLocation());

		for (int i = track.length - 1; i >= 0; i--) {
			if (track[i] == null) {
				continue;
			}

			ViewPoint stop = toViewCoords(track[i]);

			canvas.drawLine(start.x, start.y, stop.x, stop.y, routePaint);

			start = stop;
		}
	}

	/**
	 * Draws the alarm zone when the alarm is enabled and the drift radius is positive. Bearings
	 * both 0 mean a full circle; otherwise the zone is a ring sector between the two bearings.
	 * Every frame with an active alarm also gets a fading red border.
	 */
	private void drawWarning(Canvas canvas) {
		if (projection == null || projection.getAnchorWatch() == null) {
			return;
		}

		if (projection.getAnchorWatch().isAlarmEnabled()) {
			double radius = projection.getAnchorWatch().getDriftRadius();

			if (radius > 0) {
				int startBearing = projection.getAnchorWatch().getDriftFrom();
				int endBearing = projection.getAnchorWatch().getDriftTo();

				// Outline first, then the translucent fill, for the full-circle case.
				if (startBearing == 0 && endBearing == 0) {
					canvas.drawCircle(viewCenter.x, viewCenter.y,
							(float) (radius * projectionFactor), warningPaint);

					canvas.drawCircle(viewCenter.x, viewCenter.y,
							(float) (radius * projectionFactor), driftFillPaint);
				} else {
					// Inner radius of the sector, plus the bearing toward the swing point; these
					// place the third drag handle.
					double drift = projection.getAnchorWatch().getDriftRadiusSmall();
					int pointBearing = (int) projection
							.computeBearing(projection.getSwingPoint());

					computePolarPoint(startBearing, (float) (radius * projectionFactor), driftStart);
					computePolarPoint(endBearing, (float) (radius * projectionFactor), driftEnd);
					computePolarPoint(startBearing, (float) (drift * projectionFactor), driftInnerStart);
					computePolarPoint(endBearing, (float) (drift * projectionFactor), driftInnerEnd);
					computePolarPoint(pointBearing, (float) (drift * projectionFactor), driftCenter);

					// Draws three handles: at the outer start, at the outer end, and on the inner
					// radius toward the swing point. Each uses the active icon while its move flag
					// is set.
					if (isAdvancedDriftRadius()) {
						Bitmap driftIcon;
						if (isMoveDriftFromBearing()) {
							driftIcon = this.driftActiveIcon;
						} else {
							driftIcon = this.driftIcon;
						}

						canvas.drawBitmap(driftIcon, driftStart.x - driftIcon.getWidth() / 2,
								driftStart.y - driftIcon.getWidth() / 2, iconPaint);

						if (isMoveDriftToBearing()) {
							driftIcon = this.driftActiveIcon;
						} else {
							driftIcon = this.driftIcon;
						}

						canvas.drawBitmap(driftIcon, driftEnd.x - driftIcon.getWidth() / 2,
								driftEnd.y - driftIcon.getWidth() / 2, iconPaint);

						if (isMoveDriftRadiusSmall()) {
							driftIcon = this.driftActiveIcon;
						} else {
							driftIcon = this.driftIcon;
						}

						canvas.drawBitmap(driftIcon, driftCenter.x - driftIcon.getWidth() / 2,
								driftCenter.y - driftIcon.getWidth() / 2, iconPaint);
					}

					// Drift area
					arcBounds.set(viewCenter.x
							- (float) (radius * projectionFactor), viewCenter.y
							- (float) (radius * projectionFactor), viewCenter.x
							+ (float) (radius * projectionFactor), viewCenter.y
							+ (float) (radius * projectionFactor));
					driftPath.reset();
					// Path arcs measure from 3 o'clock while bearings measure from north, hence
					// the minus 90. The sweep wraps past north: start 300 and end 60 give 420 -
					// 300 = 120 degrees clockwise.
					driftPath.addArc(arcBounds, (float) (startBearing - 90),
							(float) ((endBearing < startBearing ? endBearing + 360
									: endBearing) - startBearing));
					// Joins the outer arc's end to the inner radius at the end bearing.
					driftPath.lineTo(driftInnerEnd.x, driftInnerEnd.y);
					arcBounds.set(viewCenter.x
							- (float) (drift * projectionFactor), viewCenter.y
							- (float) (drift * projectionFactor), viewCenter.x
							+ (float) (drift * projectionFactor), viewCenter.y
							+ (float) (drift * projectionFactor));
					// The inner arc starts at the end bearing and sweeps the complement: a 120
					// degree sector gives 360 - 120 = 240 degrees, which comes back around to the
					// start bearing.
					driftPath.addArc(arcBounds, (float) (endBearing - 90),
							(float) (360 - ((endBearing < startBearing ? endBearing + 360
									: endBearing) - startBearing) % 360));
					driftPath.lineTo(driftStart.x, driftStart.y);
					canvas.drawPath(driftPath, warningPaint);
					canvas.drawPath(driftPath, driftFillPaint);
				}
			}

			// Draws seven nested rectangles inset 0 to 6 px. The alpha is lowered after each one,
			// so the insets fade as 255, 127, 85 and so on.
			if (projection.getAnchorWatch().hasAlarm()) {
				for (int i = 0; i < 7; i++) {
					canvas.drawLine(i, i, viewSize.x - i, i, warningPaint);
					canvas.drawLine(i, i, i, viewSize.y - i, warningPaint);
					canvas.drawLine(viewSize.x - i, i, viewSize.x - i,
							viewSize.y - i, warningPaint);
					canvas.drawLine(i, viewSize.y - i, viewSize.x - i,
							viewSize.y - i, warningPaint);

					warningPaint.setAlpha(255 / (i + 1));
				}

				// Restores full alpha; warningPaint is shared, and without this the next frame's
				// zone outline would be drawn faded.
				warningPaint.setAlpha(255);
			}
		}
	}

	/**
	 * Creates the scratch points, paths and paints that later frames reuse. The sizes here are
	 * defaults that onSizeChanged overwrites in proportion to the view.
	 */
	private void init() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "init()");
		}

		viewSize = new ViewPoint();
		viewCenter = new ViewPoint();
		rotation = 0.0f;
		rotationMatrix = new Matrix();
		matrixPoints = new float[2];
		textBounds = new Rect();

		directionStart = new ViewPoint();
		directionEnd = new ViewPoint();

		driftStart = new ViewPoint();
		driftEnd = new ViewPoint();
		driftInnerStart = new ViewPoint();
		driftInnerEnd = new ViewPoint();
		driftCenter = new ViewPoint();
		arcBounds = new RectF();
		driftPath = new Path();

		gridPaint = new Paint();
		gridPaint.setColor(Color.argb(255, 80, 80, 80));
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setStrokeWidth(2);
		gridPaint.setAntiAlias(true);

		pitchDotPaint = new Paint();
		pitchDotPaint.setColor(Color.argb(255, 80, 80, 80));
		pitchDotPaint.setStyle(Style.FILL);
		pitchDotPaint.setAlpha(42);
		pitchDotPaint.setAntiAlias(true);

		compassLabelPaint = new Paint();
		compassLabelPaint.setTextSize(22);
		compassLabelPaint.setColor(Color.BLACK);
		compassLabelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
				Typeface.BOLD));
		compassLabelPaint.setStyle(Style.FILL);
		compassLabelPaint.setAntiAlias(true);

		gridLabelPaint = new Paint();
		gridLabelPaint.setTextSize(18);
		gridLabelPaint.setColor(Color.BLACK);
		gridLabelPaint.setTypeface(Typeface.SANS_SERIF);
		gridLabelPaint.setStyle(Style.FILL);
		gridLabelPaint.setAntiAlias(true);

		iconPaint = new Paint();
		iconPaint.setColor(HoloColors.HOLO_ORANGE_LIGHT);
		iconPaint.setStyle(Style.STROKE);
		iconPaint.setStrokeWidth(1);
		iconPaint.setAntiAlias(true);
		iconPaint.setFilterBitmap(true);
		iconPaint.setDither(true);

		trackPaint = new Paint();
		trackPaint.setColor(HoloColors.HOLO_BLUE_LIGHT);
		trackPaint.setStyle(Style.FILL);
		trackPaint.setStrokeWidth(4);
		trackPaint.setAntiAlias(true);
		trackPaint.setFilterBitmap(true);
		trackPaint.setDither(true);

		warningPaint = new Paint();
		warningPaint.setColor(HoloColors.HOLO_RED_DARK);
		warningPaint.setStyle(Style.STROKE);
		warningPaint.setStrokeWidth(1.5f);
		warningPaint.setAntiAlias(true);

		routePaint = new Paint();
		routePaint.setColor(HoloColors.HOLO_PURPLE);
		routePaint.setStyle(Style.STROKE);
		routePaint.setStrokeWidth(1);
		routePaint.setAntiAlias(true);

		driftFillPaint = new Paint();
		driftFillPaint.setColor(HoloColors.HOLO_BLUE_LIGHT);
		driftFillPaint.setStyle(Style.FILL);
		driftFillPaint.setAlpha(21);
		driftFillPaint.setAntiAlias(true);

		scalePaint = new Paint();
		scalePaint.setTextSize(11);
		scalePaint.setColor(Color.BLACK);
		scalePaint.setTypeface(Typeface.SANS_SERIF);
		scalePaint.setStyle(Style.FILL);
		scalePaint.setAntiAlias(true);

		topLeftBounds = new RectF();
		topRightBounds = new RectF();
		bottomRightBounds = new RectF();
		rightBounds = new RectF();
		bottomLeftBounds = new RectF();
		lowerLeftBounds = new RectF();

		// In the layout editor no gesture detector is created.
		if (!isInEditMode()) {
			this.gestureDetector = new GestureDetectorCompat(getContext(), this);
		}
	}

	@Override
	public void invalidate() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "invalidate()");
		}

		super.invalidate();
	}

	public boolean isMaximized() {
		return maximized;
	}

	public boolean isMoveAnchor() {
		return moveAnchor;
	}

	public boolean isMoveDriftFromBearing() {
		return moveDriftFromBearing;
	}

	public boolean isMoveDriftRadiusSmall() {
		return moveDriftRadiusSmall;
	}

	public boolean isMoveDriftToBearing() {
		return moveDriftToBearing;
	}

	/**
	 * Inverse of toViewCoords: undoes the canvas rotation about the view middle, then the offset
	 * and scale. Must stay in step with the rotate call in onDraw and with toViewCoords.
	 */
	private MapPoint toMapCoords(ViewPoint coords) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "toMapCoords(coords: " + coords + ")");
		}

		MapPoint mapCoords = new MapPoint(coords.x, coords.y);

		// The canvas is rotated about the view middle, so the point is shifted to be relative to
		// the middle, rotated back by the negative angle, then shifted back. At 90 degrees in a
		// 200x200 view, touch (150,100) becomes offset (50,0), then (0,-50), then (100,50).
		if (rotation > 0) {
			rotationMatrix.reset();
			rotationMatrix.setRotate(-1 * rotation);

			matrixPoints[0] = coords.x - viewSize.x / 2;
			matrixPoints[1] = coords.y - viewSize.y / 2;

			rotationMatrix.mapPoints(matrixPoints);

			mapCoords.x = matrixPoints[0] + viewSize.x / 2;
			mapCoords.y = matrixPoints[1] + viewSize.y / 2;

			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "toMapCoords(...) coords rotated: " + mapCoords);
			}
		}

		// Removes the origin offset and the scale. A factor of 0, as before the first size change,
		// yields infinite or NaN values.
		mapCoords.x = (mapCoords.x - viewCenter.x) / projectionFactor;
		mapCoords.y = (mapCoords.y - viewCenter.y) / projectionFactor;

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "toMapCoords(...) map coords: " + mapCoords);
		}

		return mapCoords;
	}

	/**
	 * Tests the icon rectangles in a fixed order and reports the first hit. Its return value
	 * becomes the gesture detector's result, which decides whether onTouchEvent also forwards the
	 * raw down event.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if (topLeftBounds.contains(x, y)) {
			return this.listener.onTopLeftTap();
		} else if (topRightBounds.contains(x, y)) {
			return this.listener.onTopRightTap();
		} else if (bottomLeftBounds.contains(x, y)) {
			return this.listener.onBottomLeftTap();
		} else if (lowerLeftBounds.contains(x, y)) {
			return this.listener.onLowerLeftTap();
		} else if (rightBounds.contains(x, y)) {
			return this.listener.onRightTap();
		} else if (bottomRightBounds.contains(x, y)) {
			// The same rectangle reports a different callback depending on the maximized state,
			// matching the icon drawDornerIcons shows there.
			if (maximized) {
				return this.listener.onBottomRightMaximizedTap();
			} else {
				return this.listener.onBottomRightTap();
			}
		}

		return false;
	}

	/**
	 * Recentres the map on the focus, draws the map layers under the rotation (later layers on
	 * top), then restores and draws the unrotated tilt dot and icons. Timings are logged only at
	 * verbose level.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw(canvas: " + canvas + ")");
		}

		Double2 focusLocation;
		if (projection != null) {
			focusLocation = projection.getFocusLocation();
		} else {
			// Placeholder focus when no projection is set, as in the layout editor.
			focusLocation = new MapPoint(50, 50);
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw(...) focusLocation: " + focusLocation);
		}

		// Puts the focus point at the view middle. With a 400x400 view, factor 2 and focus
		// (10,-5), the centre is (180, 210), and the focus maps back to (200, 200).
		viewCenter.x = (float) ((viewSize.x / 2) - focusLocation.x
				* projectionFactor);
		viewCenter.y = (float) ((viewSize.y / 2) - focusLocation.y
				* projectionFactor);

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw(...) center: " + viewCenter);
		}

		canvas.save();

		long t0 = SystemClock.elapsedRealtime();

		// Rotation
		if (rotation > 0.0f) {
			// Positive angles rotate the canvas clockwise about the view middle; toMapCoords and
			// drawCenteredBitmap undo this.
			canvas.rotate(rotation, viewSize.x / 2, viewSize.y / 2);
		}

		long t1 = SystemClock.elapsedRealtime();

		// Draw Items
		drawGrid(canvas);

		long t2 = SystemClock.elapsedRealtime();

		drawWarning(canvas);

		long t3 = SystemClock.elapsedRealtime();

		drawTrack(canvas);

		long t4 = SystemClock.elapsedRealtime();

		drawAnchor(canvas);

		long t5 = SystemClock.elapsedRealtime();

		drawCurrent(canvas);

		long t6 = SystemClock.elapsedRealtime();

		// Drawing after restore keeps the tilt dot and corner icons fixed to the screen regardless
		// of rotation.
		canvas.restore();

		// Rotation unregarded items

		drawPitchDot(canvas);

		// Draw icons
		drawCornerIcons(canvas);

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw(...) rotate      : " + (t1 - t0));
			Log.v(TAG, "onDraw(...) drawGrid    : " + (t2 - t1));
			Log.v(TAG, "onDraw(...) drawWarning : " + (t3 - t2));
			Log.v(TAG, "onDraw(...) drawTrack   : " + (t4 - t3));
			Log.v(TAG, "onDraw(...) drawAnchor  : " + (t5 - t4));
			Log.v(TAG, "onDraw(...) drawCurrent : " + (t6 - t5));
			Log.v(TAG, "onDraw(...) end");
		}
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Converts the press position to map coordinates and passes it on only when a listener is set.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onLongPress(...) x: " + x + ", y: " + y);
		}

		MapPoint coords = toMapCoords(new ViewPoint(x, y));

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onLongPress(...) coords: " + coords);
		}

		if (listener != null) {
			this.listener.onLongPressMap(coords);
		}
	}

	/**
	 * Takes the parent's offered sizes as exact, whatever the spec mode, so the view fills the
	 * space it is given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onMeasure(widthMeasureSpec: " + widthMeasureSpec
					+ ", heightMeasureSpec: " + heightMeasureSpec + ")");
		}

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onMeasure(...) width: " + width + " height: "
					+ height);
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onMeasure(...) final width: " + width + " height: "
					+ height);
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Pans by moving viewCenter, then reports the map position now under the view middle. The pan
	 * is undone on the next onDraw unless the projection's focus changes.
	 */
	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onScroll(distanceX: " + distanceX + ", distanceY: "
					+ distanceY + ")");
		}

		if (!scrollEnabled) {
			return false;
		}

		// Screen drag distances are turned back into canvas axes so the map moves with the finger
		// while rotated.
		if (rotation > 0) {
			rotationMatrix.reset();
			rotationMatrix.setRotate(-1 * rotation);

			matrixPoints[0] = distanceX;
			matrixPoints[1] = distanceY;

			rotationMatrix.mapPoints(matrixPoints);

			distanceX = matrixPoints[0];
			distanceY = matrixPoints[1];
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onScroll(...) center: " + viewCenter);
		}

		ViewPoint focus = new ViewPoint();
		focus.x = viewSize.x / 2;
		focus.y = viewSize.y / 2;

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onScroll(...) start mapCoords: "
					+ toMapCoords(focus));
		}

		// The detector's distances are previous position minus current, so a 10 px drag to the
		// right gives -10 and moves the centre 10 px right.
		viewCenter.x -= distanceX;
		viewCenter.y -= distanceY;

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onScroll(...) focus: " + focus);
		}

		if (listener != null) {
			MapPoint mapCoords = toMapCoords(focus);
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "onScroll(...) end mapCoords: " + mapCoords);
			}

			return this.listener
					.onScrollMap(mapCoords);
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * Rebuilds everything that depends on size. Paints scale with the shorter side by a factor of
	 * 0.0018 per pixel, so a 1000 px side draws compass text at 22 x 1.8 = 39.6.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onSizeChanged(w: " + w + ", h: " + h + ", oldw: "
					+ oldw + ", oldh: " + oldh + ")");
		}

		super.onSizeChanged(w, h, oldw, oldh);

		viewSize.x = w;
		viewSize.y = h;
		int dimension = Math.min(w, h);

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onSizeChanged() view width: " + viewSize.x);
			Log.v(TAG, "onSizeChanged() view height: " + viewSize.y);
		}

		compassLabelPaint.setTextSize(22 * dimension * 0.0018f);
		gridLabelPaint.setTextSize(18 * dimension * 0.0018f);
		scalePaint.setTextSize(11 * dimension * 0.0018f);
		gridPaint.setStrokeWidth(2 * dimension * 0.0018f);
		iconPaint.setStrokeWidth(1 * dimension * 0.0018f);
		trackPaint.setStrokeWidth(4 * dimension * 0.0018f);
		warningPaint.setStrokeWidth(1.5f * dimension * 0.0018f);
		routePaint.setStrokeWidth(1 * dimension * 0.0018f);

		// Clean old bitmaps
		if (topLeftIcon != null) {
			// Old bitmaps are recycled before the reload replaces the references.
			topLeftIcon.recycle();
		}

		if (topRightIcon != null) {
			topRightIcon.recycle();
		}

		if (bottomRightIcon != null) {
			bottomRightIcon.recycle();
		}

		if (bottomRightActiveIcon != null) {
			bottomRightActiveIcon.recycle();
		}

		if (rightIcon != null) {
			rightIcon.recycle();
		}

		if (bottomLeftIcon != null) {
			bottomLeftIcon.recycle();
		}

		if (lowerLeftIcon != null) {
			lowerLeftIcon.recycle();
		}

		if (markerActiveIconA != null) {
			markerActiveIconA.recycle();
		}

		if (markerIconA != null) {
			markerIconA.recycle();
		}

		if (markerActiveIconB != null) {
			markerActiveIconB.recycle();
		}

		if (markerIconB != null) {
			markerIconB.recycle();
		}

		if (anchorActiveIcon != null) {
			anchorActiveIcon.recycle();
		}

		if (anchorIcon != null) {
			anchorIcon.recycle();
		}

		if (driftIcon != null) {
			driftIcon.recycle();
		}

		if (driftActiveIcon != null) {
			driftActiveIcon.recycle();
		}

		// Load new bitmaps
		final int size = (int) (dimension * 0.13f);

		// Each icon is loaded at 13% of the shorter side, for example 140 px for a 1080 px side.
		topLeftIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.ic_anchor_camera, size, size);
		topRightIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.ic_anchor_camera_active, size, size);
		bottomRightIcon = BitmapHelper
				.loadScaledBitmap(getResources(), R.drawable.ic_compass,
						size, size);
		bottomRightActiveIcon = BitmapHelper
				.loadScaledBitmap(getResources(),
						R.drawable.ic_compass_active, size, size);
		rightIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.ic_anchor_log, size, size);
		bottomLeftIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.ic_set_anchor, size, size);
		lowerLeftIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.ic_play, size, size);

		markerActiveIconA = BitmapHelper
				.loadScaledBitmap(getResources(),
						R.drawable.map_marker_a_active, size, size);
		markerIconA = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.map_marker_a, size, size);
		markerActiveIconB = BitmapHelper
				.loadScaledBitmap(getResources(),
						R.drawable.map_marker_b_active, size, size);
		markerIconB = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.map_marker_b, size, size);

		anchorActiveIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.map_anchor_active, size, size);
		anchorIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.map_anchor, size, size);

		driftIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.map_drift, size, size);
		driftActiveIcon = BitmapHelper.loadScaledBitmap(getResources(),
				R.drawable.map_drift_active, size, size);

		// The rectangles below are the touch targets used by onDown. They assume all icons share
		// one size, since several rectangles use another icon's width.
		if (topLeftIcon != null) {
			topLeftBounds.set(0, 0, topLeftIcon.getWidth(),
					topLeftIcon.getHeight());
		}
		if (topRightIcon != null) {
			// Top-right corner, flush with the right edge.
			this.topRightBounds = new RectF((float) viewSize.x
					- topLeftIcon.getWidth(), 0.0f, (float) viewSize.x
					- topLeftIcon.getWidth() + topRightIcon.getWidth(), 0.0f
					+ topRightIcon.getHeight());
		}

		if (bottomLeftIcon != null) {
			// Left edge, two icon widths above the bottom.
			bottomLeftBounds = new RectF(0.0f, (float) viewSize.y
					- bottomLeftIcon.getWidth() * 2, bottomLeftIcon.getWidth(),
					(float) viewSize.y - bottomLeftIcon.getWidth() * 2
							+ bottomLeftIcon.getHeight());
		}

		if (lowerLeftIcon != null) {
			// Left edge, one icon width above the bottom, directly under the bottom-left icon.
			lowerLeftBounds = new RectF(0, viewSize.y - bottomLeftIcon.getWidth(),
					lowerLeftIcon.getWidth(), viewSize.y
							- bottomLeftIcon.getWidth()
							+ lowerLeftIcon.getHeight());
		}

		if (bottomLeftIcon != null) {
			// Right edge, on the same row as the bottom-left icon.
			rightBounds = new RectF(viewSize.x - bottomLeftIcon.getWidth(),
					viewSize.y - bottomLeftIcon.getWidth() * 2, viewSize.x
							- bottomLeftIcon.getWidth()
							+ bottomLeftIcon.getWidth(), viewSize.y
							- bottomLeftIcon.getWidth() * 2
							+ bottomLeftIcon.getHeight());
		}

		if (lowerLeftIcon != null) {
			// Bottom-right corner.
			bottomRightBounds = new RectF(viewSize.x - lowerLeftIcon.getWidth(),
					viewSize.y - lowerLeftIcon.getWidth(), viewSize.x
							- lowerLeftIcon.getWidth()
							+ lowerLeftIcon.getWidth(), viewSize.y
							- lowerLeftIcon.getWidth()
							+ lowerLeftIcon.getHeight());
		}

		// Recomputed last so the factor uses the new viewSize; this also triggers a redraw.
		recalculateProjection();
	}

	/**
	 * Gives every event to the gesture detector first. Raw down, move and up events reach the
	 * listener only when the detector did not handle them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onTouchEvent(event: " + event + ")");
		}

		float x = event.getX();
		float y = event.getY();
		boolean isDone = this.gestureDetector.onTouchEvent(event);

		if (listener != null) {
			ViewPoint touchPoint = new ViewPoint(x, y);
			MapPoint coords = toMapCoords(touchPoint);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isDone) {
					this.listener.onTouchDown(coords);
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (!isDone) {
					this.listener.onTouchMove(coords);
				}

				break;

			case MotionEvent.ACTION_UP:
				if (!isDone) {
					this.listener.onTouchUp(coords);
				}

				break;
			}
		}

		// Always claiming the event keeps the following move and up events coming to this view.
		return true;
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public boolean isAdvancedDriftRadius() {
		return advancedDriftRadius;
	}

	public int getMapHeightCorrection() {
		return mapHeightCorrection;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapWidthCorrection() {
		return mapWidthCorrection;
	}

	public DistanceUnits.DistanceUnit getMeasureUnit() {
		return measureUnit;
	}

	/**
	 * No redraw here; the new tilt shows on the next frame.
	 */
	public void setOrientation(float pitch, float roll) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "orientation(pitch: " + pitch + ", roll: " + roll + ")");
		}

		this.pitch = pitch;
		this.roll = roll;
	}

	/**
	 * Map units become pixels by scaling and offsetting from the current viewCenter. The rotation
	 * is not applied here because the canvas itself is rotated.
	 */
	private ViewPoint toViewCoords(MapPoint mapCoords) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "toViewCoords(mapCoords: " + mapCoords + ")");
		}

		ViewPoint viewCoords = new ViewPoint();
		viewCoords.x = (float) (viewCenter.x + mapCoords.x * projectionFactor);
		viewCoords.y = (float) (viewCenter.y + mapCoords.y * projectionFactor);

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "toViewCoords(...) viewCoords: " + viewCoords);
		}

		return viewCoords;
	}

	/**
	 * Fits the projection's x bound to the shorter view side, and redraws.
	 */
	public void recalculateProjection() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "recalulateProjection()");
		}

		if (projection != null) {
			// For example, a 1080x1920 view with a bound of 120 gives 9 px per map unit.
			projectionFactor = (float) (Math.min(viewSize.x, viewSize.y) / projection
					.getBounds().x);
		} else {
			// Without a projection, 120 map units span the shorter side.
			projectionFactor = Math.min(viewSize.x, viewSize.y) / 120.0f;
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "recalulateProjection() view projection factor: "
					+ projectionFactor);
		}

		invalidate();
	}

	public void setCompassActivated(boolean compassActivated) {
		if (this.compassActivated != compassActivated) {
			this.compassActivated = compassActivated;

			invalidate();
		}
	}

	public void setListener(MapTouchListener listener) {
		this.listener = listener;
	}

	public void setMapActivated(boolean mapActivated) {
		if (this.mapActivated != mapActivated) {
			this.mapActivated = mapActivated;

			invalidate();
		}
	}

	public void setMapHeightCorrection(int mapHeightCorrection) {
		this.mapHeightCorrection = mapHeightCorrection;

		invalidate();
	}

	/**
	 * No redraw here; drawGrid reads the value on the next frame.
	 */
	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public void setMapWidthCorrection(int mapWidthCorrection) {
		this.mapWidthCorrection = mapWidthCorrection;

		invalidate();
	}

	public void setMaximized(boolean maximized) {
		if (this.maximized != maximized) {
			this.maximized = maximized;

			invalidate();
		}
	}

	public void setMeasureUnit(DistanceUnits.DistanceUnit measureUnit) {
		this.measureUnit = measureUnit;
	}

	public void setMoveAnchor(boolean moveAnchor) {
		this.moveAnchor = moveAnchor;
	}

	public void setMoveDriftFromBearing(boolean moveDriftFromBearing) {
		if (moveDriftFromBearing != this.moveDriftFromBearing) {
			this.moveDriftFromBearing = moveDriftFromBearing;
			invalidate();
		}
	}

	public void setMoveDriftRadiusSmall(boolean moveDriftRadiusSmall) {
		if (moveDriftRadiusSmall != this.moveDriftRadiusSmall) {
			this.moveDriftRadiusSmall = moveDriftRadiusSmall;
			invalidate();
		}
	}

	public void setMoveDriftToBearing(boolean moveDriftToBearing) {
		if (moveDriftToBearing != this.moveDriftToBearing) {
			this.moveDriftToBearing = moveDriftToBearing;
			invalidate();
		}
	}

	/**
	 * Does not recompute projectionFactor; see recalculateProjection.
	 */
	public void setProjection(AnchorProjection projection) {
		this.projection = projection;
	}

	/**
	 * No redraw, since scrolling has no visible state; the flag is read in onScroll.
	 */
	public void setScrollEnabled(boolean scrollEnabled) {
		if (this.scrollEnabled != scrollEnabled) {
			this.scrollEnabled = scrollEnabled;
		}
	}

	public void setAdvancedDriftRadius(boolean advancedDriftRadius) {
		if (advancedDriftRadius != this.advancedDriftRadius) {
			this.advancedDriftRadius = advancedDriftRadius;
			invalidate();
		}
	}

	/**
	 * Updates the rotation and redraws when the new angle qualifies. Negative angles are never
	 * stored.
	 */
	public void rotate(float rotate) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "rotate(rotate: " + rotate + ")");
		}

		// A positive angle is accepted when the difference check passes. A zero angle is accepted
		// only when the view is currently rotated, so repeated zeros do not cause redraws.
		if ((rotate > 0 && Math.abs(Compass.angleDifference(rotation, rotate)) >= 0.0)
				|| (Math.abs(rotation) > 0 && rotate == 0)) {
			rotation = rotate;
			invalidate();
		}
	}
}
