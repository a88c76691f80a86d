package app.widget;

/**
 * Point in view pixels: x grows to the right, y downward.
 */
public class ViewPoint {
    public float x;
    public float y;

    /**
     * Leaves x and y at 0; callers may assign the public fields afterwards.
     */
    public ViewPoint() {
    }

    public ViewPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "ViewPoint(x: " + x + ", y: " + y + ")";
    }
}
