package net.cydevex.android.anchorwatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.widget.HoloColors;

/**
 * Bar with two thumbs for choosing a range of long values (the time range of the track filter)
 * between an absolute minimum and maximum. A touch takes the nearer thumb and a drag moves it; when
 * the drag ends the listener gets the selected minimum and maximum as Long values. The selection
 * starts as the whole range.
 */
public class RangeSeekBar extends View {

    /**
     * Receives the selected range when a drag ends; both values are Long.
     */
    public interface RangeSeekBarListener {
        /**
         * Declared as Object; cast to Long before reading either value.
         */
        public void onRangeValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);
    }

    private static final String TAG = "RangeSeekBar";

    /** Width used when the parent leaves it open, in dp. */
    private static final float DEFAULT_WIDTH_DP = 200f;
    /** Radius of a thumb, in dp. */
    private static final float THUMB_RADIUS_DP = 12f;
    /** Height of the bar, in dp. */
    private static final float BAR_HEIGHT_DP = 4f;

    private long absoluteMinValue;
    private long absoluteMaxValue;

    /**
     * Selection as fractions of the absolute range, from 0 to 1, so that the selection keeps its
     * place however large the range is (Long.MIN_VALUE to Long.MAX_VALUE at first).
     */
    private double normalizedMinValue;
    private double normalizedMaxValue;

    /** Thumb being dragged. */
    private boolean draggingMin;
    /**
     * At most one of the two is true; both false means no drag, and moveThumb and endDrag then do
     * nothing.
     */
    private boolean draggingMax;

    private RangeSeekBarListener listener;

    private Paint barPaint, rangePaint, thumbPaint;
    /**
     * Pixels per dp, read once in init; for example, 12 dp at density 2 gives a 24 px thumb
     * radius.
     */
    private float density;
    private float thumbRadius;
    private float barHeight;

    public RangeSeekBar(long absoluteMinValue, long absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        init();
    }

    private void init() {
        // Starts with the whole range selected, the same state the absolute-value setters go back
        // to.
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;

        density = getResources().getDisplayMetrics().density;
        thumbRadius = THUMB_RADIUS_DP * density;
        barHeight = BAR_HEIGHT_DP * density;

        barPaint = new Paint();
        barPaint.setColor(Color.GRAY);
        barPaint.setStyle(Style.FILL);
        barPaint.setAntiAlias(true);

        rangePaint = new Paint();
        rangePaint.setColor(HoloColors.HOLO_BLUE_LIGHT);
        rangePaint.setStyle(Style.FILL);
        rangePaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setColor(HoloColors.HOLO_BLUE_DARK);
        thumbPaint.setStyle(Style.FILL);
        thumbPaint.setAntiAlias(true);
    }

    public void setOnRangeSeekBarChangeListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the lower end of the bar. The selection becomes the whole range again.
     */
    public void setAbsoluteMinValue(long absoluteMinValue) {
        this.absoluteMinValue = absoluteMinValue;
        // Fractions kept from the old range would map to other values on the new one, so the
        // selection is reset.
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        // Only redraws; the listener is not told of this reset.
        invalidate();
    }

    /**
     * Sets the upper end of the bar. The selection becomes the whole range again.
     */
    public void setAbsoluteMaxValue(long absoluteMaxValue) {
        this.absoluteMaxValue = absoluteMaxValue;
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        invalidate();
    }

    /**
     * Turns a fraction of the range into a value. The ends give the absolute values exactly; in
     * between it is worked out in doubles, so Long.MIN_VALUE to Long.MAX_VALUE does not overflow
     * (fix times in milliseconds stay exact to well below a millisecond). Example: 0.5 of 1000 to
     * 3000 gives 2000.
     */
    private long toValue(double normalized) {
        // The ends are returned exactly because a double holds only 53 bits, so extreme longs
        // could come back a few units off.
        if (normalized <= 0d) {
            return absoluteMinValue;
        }

        if (normalized >= 1d) {
            return absoluteMaxValue;
        }

        // Both ends are widened to double before subtracting, so max minus min cannot overflow a
        // long.
        return Math.round(absoluteMinValue + normalized * ((double) absoluteMaxValue - (double) absoluteMinValue));
    }

    /** Left end of the bar in view pixels; the thumb's radius keeps a thumb at 0 inside the view. */
    private float barLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    /** Right end of the bar in view pixels. */
    private float barRight() {
        // Depends on getWidth, which is 0 before layout, so the bar can have negative length.
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toScreenX(double normalized) {
        // Inverse of toNormalized: 0 gives barLeft and 1 gives barRight.
        return (float) (barLeft() + normalized * (barRight() - barLeft()));
    }

    /**
     * Turns a touch position into a fraction of the bar, kept between 0 and 1.
     */
    private double toNormalized(float x) {
        float width = barRight() - barLeft();

        // Before layout, or when padding fills the view, the bar has no length; returning 0 avoids
        // dividing by it.
        if (width <= 0) {
            return 0d;
        }

        double normalized = (x - barLeft()) / width;
        // Clamping stops a thumb dragged past either end at that end.
        return Math.min(1d, Math.max(0d, normalized));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes all the width offered; the height fits a thumb.
        int width = (int) (DEFAULT_WIDTH_DP * density);

        // AT_MOST and EXACTLY both take the offered size; only UNSPECIFIED falls back to 200 dp.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Two thumb radii (48 px at density 2) plus vertical padding; resolveSize then fits this
        // to the parent's limit.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Centre of the area inside the vertical padding, where the bar and thumbs line up.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float top = centerY - barHeight / 2;
        float bottom = centerY + barHeight / 2;
        float minX = toScreenX(normalizedMinValue);
        float maxX = toScreenX(normalizedMaxValue);

        // Drawing order matters: grey bar first, the selected part over it, thumbs on top.
        canvas.drawRect(barLeft(), top, barRight(), bottom, barPaint);
        canvas.drawRect(minX, top, maxX, bottom, rangePaint);
        canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The nearer thumb is taken; when both sit on one spot, a touch left of it takes the
            // minimum and any other the maximum, so the thumbs can always be parted.
            float minDistance = Math.abs(x - toScreenX(normalizedMinValue));
            float maxDistance = Math.abs(x - toScreenX(normalizedMaxValue));

            if (minDistance < maxDistance || (minDistance == maxDistance && x < toScreenX(normalizedMinValue))) {
                draggingMin = true;
            } else {
                draggingMax = true;
            }

            // Moving at once on touch down makes the chosen thumb jump to the finger.
            moveThumb(x);
            break;

        case MotionEvent.ACTION_MOVE:
            moveThumb(x);
            break;

        case MotionEvent.ACTION_UP:
            // The last position is applied before the listener hears the range.
            moveThumb(x);
            endDrag();
            break;

        case MotionEvent.ACTION_CANCEL:
            // Cancel keeps the position reached so far and still reports it.
            endDrag();
            break;
        }

        // Every event is consumed, so the MOVE and UP that follow a DOWN reach this view.
        return true;
    }

    /**
     * Moves the dragged thumb to x; a thumb cannot pass the other one.
     */
    private void moveThumb(float x) {
        double normalized = toNormalized(x);

        if (draggingMin) {
            // Clamping against the other thumb keeps min at or below max; the thumbs can meet but
            // never cross.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else if (draggingMax) {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        } else {
            // Without a drag, for example a MOVE after CANCEL, nothing changes or redraws.
            return;
        }

        invalidate();
    }

    /**
     * Ends a drag and tells the listener the selected range.
     */
    private void endDrag() {
        // Nothing to report when no drag was under way, such as on a second CANCEL.
        if (!draggingMin && !draggingMax) {
            return;
        }

        // Flags are cleared before the listener runs, so a listener that reads the bar sees no
        // drag in progress.
        draggingMin = false;
        draggingMax = false;
        invalidate();

        Long minValue = Long.valueOf(toValue(normalizedMinValue));
        Long maxValue = Long.valueOf(toValue(normalizedMaxValue));

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "endDrag() minValue: " + minValue + ", maxValue: " + maxValue);
        }

        if (listener != null) {
            listener.onRangeValuesChanged(this, minValue, maxValue);
        }
    }
}
