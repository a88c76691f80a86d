/*
 * Tests BitmapHelper's choice of sample size on raw dimensions, and its scaling of a decoded
 * drawable resource.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.cydevex.android.anchorwatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {

    /**
     * Builds options that hold only the source size, as a bounds-only decode would leave them.
     */
    private static int sample(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return BitmapHelper.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSidesAboveTheRequest() {
        // Worked cases: 400x300 for 50x50 gives 4, since 100x75 still covers the request and
        // 50x37.5 would not; 1000x300 for 100x100 stops at 2, because 300/4 = 75 is below 100; a
        // source no larger than the request, such as 40x40 for 50x50, keeps 1.
        assertEquals(1, sample(40, 40, 50, 50));
        assertEquals(1, sample(48, 48, 35, 35));
        assertEquals(4, sample(400, 300, 50, 50));
        assertEquals(8, sample(1000, 1000, 100, 100));
        assertEquals(2, sample(1000, 300, 100, 100));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scalingToTheDecodedSizeKeepsTheBitmapUsable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Bitmap decoded = BitmapFactory.decodeResource(res, R.drawable.ic_play);
        Bitmap scaled = BitmapHelper.loadScaledBitmap(res, R.drawable.ic_play, decoded.getWidth(), decoded.getHeight());
        assertFalse(scaled.isRecycled());
    }
}
