/*
 * Draws the map scaled by scaleFactor about the canvas centre. The factor starts at 1, which draws
 * unscaled.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;

public class ScalableMapView extends MapView {

    private float scaleFactor = 1f;

    public ScalableMapView(final Context context) {
        super(context);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        canvas.save();
        // With the pivot at the centre, the middle stays fixed: factor 2 on a 400x300 canvas grows
        // about (200,150).
        canvas.scale(scaleFactor, scaleFactor, canvas.getWidth() / 2,
                canvas.getHeight() / 2);
        super.onDraw(canvas);
        // Restore the canvas so later drawing is not scaled.
        canvas.restore();
    }

    public void setScaleFactor(final float scaleFactor) {
        // No redraw is requested, so the new factor takes effect on the next onDraw.
        this.scaleFactor = scaleFactor;
    }

}
