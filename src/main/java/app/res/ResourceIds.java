/*
 * Exposes three view ids from the generated R class as constants under neutral names.
 */
package app.res;

import net.cydevex.android.anchorwatch.R;

/**
 * Resource ids.
 */
public abstract class ResourceIds {

    public static final int ID_PRIMARY =  R.id.space;

    public static final int ID_SECONDARY =  R.id.so_secondary;

    public static final int ID_TERTIARY =  R.id.ve_third;

}
