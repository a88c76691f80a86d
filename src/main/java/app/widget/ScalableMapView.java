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
        // Scale about the centre before the map draws so its content is zoomed.
        canvas.scale(scaleFactor, scaleFactor, canvas.getWidth() / 2,
                canvas.getHeight() / 2);
        super.onDraw(canvas);
        // The second call scales again in the same direction; it does not undo the first.
        canvas.scale(scaleFactor, scaleFactor, canvas.getWidth() / 2,
                canvas.getHeight() / 2);
    }

    public void setScaleFactor(final float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

}
