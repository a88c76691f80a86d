package app.widget;

import android.graphics.Color;

/**
 * <p>Standard colors for the Android Holo theme and its different styles.</p>
 *
 */
public abstract class HoloColors {

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #33B5E5; margin-right: 1em;"></div>
     *   <pre>
     *     #33B5E5
     *     Blue (light)</pre>
     */
    public static final int HOLO_BLUE_LIGHT = Color.argb(255, 51, 181, 229);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #AA66CC; margin-right: 1em;"></div>
     *   <pre>
     *     #AA66CC
     *     Purple</pre>
     */
    public static final int HOLO_PURPLE = Color.argb(255, 170, 102, 204);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #99CC00; margin-right: 1em;"></div>
     *   <pre>
     *     #99CC00
     *     Green (light)</pre>
     */
    public static final int HOLO_GREEN_LIGHT = Color.argb(255, 153, 204, 0);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #FFBB33; margin-right: 1em;"></div>
     *   <pre>
     *     #FFBB33
     *     Orange (light)</pre>
     */
    public static final int HOLO_ORANGE_LIGHT = Color.argb(255, 255, 187, 51);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #FF4444; margin-right: 1em;"></div>
     *   <pre>
     *     #FF4444
     *     Red (light)</pre>
     */
    public static final int HOLO_RED_LIGHT = Color.argb(255, 255, 68, 68);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #0099CC; margin-right: 1em;"></div>
     *   <pre>
     *     #0099CC
     *     Blue (dark)</pre>
     */
    public static final int HOLO_BLUE_DARK = Color.argb(255, 0, 153, 204);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #9933CC; margin-right: 1em;"></div>
     *   <pre>
     *     #9933CC
     *     Purple (dark)</pre>
     */
    public static final int HOLO_PURPLE_DARK = Color.argb(255, 153, 51, 204);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #669900; margin-right: 1em;"></div>
     *   <pre>
     *     #669900
     *     Green (dark)</pre>
     */
    public static final int HOLO_GREEN_DARK = Color.argb(255, 102, 153, 0);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #FF8800; margin-right: 1em;"></div>
     *   <pre>
     *     #FF8800
     *     Orange (dark)</pre>
     */
    public static final int HOLO_ORANGE_DARK = Color.argb(255, 255, 136, 0);

    /**
     * <div style="float: left; padding: 0.3em; width: 0.5em; height: 0.7em; background-color: #CC0000; margin-right: 1em;"></div>
     *   <pre>
     *     #CC0000
     *     Red (dark)</pre>
     */
    public static final int HOLO_RED_DARK = Color.argb(255, 204, 0, 0);


}
