/*
 * Hosts an osmdroid map of OpenSeaMap seamark tiles and keeps its extent matched to an
 * AnchorProjection. activate builds the map on first use and deactivate hides it. refresh centres
 * the map on the tracked or focus location, zooms to the box covered by the projection's bounds,
 * then scales this whole layout so the map's diagonal in metres lines up with the projection's
 * diagonal. setProjection must be called before refresh runs, because refresh reads the projection
 * before any other check. Data-connection use is recomputed on each refresh from the offline and
 * Wi-Fi-only flags.
 */
package net.cydevex.android.anchorwatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.renderscript.Double2;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import app.widget.MapPoint;
import app.widget.ScalableMapView;

public class MapView extends FrameLayout {

	private static final String TAG = "MapView";
	
	/**
	 * Set by activate and cleared by deactivate; refresh does nothing while it is false.
	 */
	private boolean activated;
	/**
	 * Read only when the connection state is recomputed, so a change takes effect on the next
	 * activate or refresh.
	 */
	private boolean offline;
	private AnchorProjection projection;
    private boolean wifiOnly;
	/**
	 * Created on the first activate and kept for every later activation.
	 */
	private ScalableMapView mapView;
	private TilesOverlay tilesOverlay;
	private Handler handler;
	/**
	 * Limits the offline toast to one showing per view instance.
	 */
	private boolean offlineWarningShown;
	/**
	 * Stored so that a rotation set before activate can be applied once the map exists.
	 */
	private float rotation;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void updateConnectionState() {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "handleConnectionState()");
        
        if(mapView != null) {

            // Tiles may be downloaded only when not offline and, if Wi-Fi-only is set, while Wi-Fi
            // is connected; for example, Wi-Fi-only on mobile data gives false.
            boolean connected = !offline && (!isWifiOnly() || isConnectedWifi());

            if(offline && !offlineWarningShown) {
                Toast.makeText(getContext(), R.string.toast_disconnectedMap, Toast.LENGTH_SHORT).show();
                offlineWarningShown = true;
            }
            
			if(Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "handleConnectionState() result: " + connected);

            // The map and the overlay each carry their own flag, so both are set.
            mapView.setUseDataConnection(connected);
            tilesOverlay.setUseDataConnection(connected);
        }
	}

	private boolean isConnectedWifi() {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "isConnectedWifi()");
        // Any exception from the connectivity lookup is logged and counts as not on Wi-Fi.
        boolean wifiConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if(activeNetworkInfo != null) {
                    if(activeNetworkInfo.isConnected()
                            && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiConnected = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error getting WIFI connection state", ex);
        }
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "isConnectedWifi() result: " + wifiConnected);
        return wifiConnected;
    }

    private void scheduleRefresh() {
        // Created lazily and bound to the looper of the thread making the first call.
        if(handler == null)
            handler = new Handler();
        // Refresh runs 100 ms later instead of inline; each call posts its own runnable, so
        // several calls give several refreshes.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refresh();
            }
        }, 100);
    }
    
    public void activate() {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "activate()");
        
        activated = true;
        setVisibility(VISIBLE);
        
        if(mapView == null) {
            // osmdroid sends this user agent with its tile downloads.
            Configuration.getInstance().setUserAgentValue("net.fs.android.anchorwatchfree");

            mapView = new ScalableMapView(getContext());
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(false);
            
            // 256-pixel PNG tiles for zoom 0 to 18; the upper limit is the same as the map's
            // maximum zoom set below.
            XYTileSource tileSource = new XYTileSource("seamarks", 0, 18, 256, ".png", new String[] {"http://tiles.openseamap.org/seamark/"});
            
            mapView.setMinZoomLevel(5.0);
            mapView.setMaxZoomLevel(18.0);

            MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext(), tileSource);
            
            tilesOverlay = new TilesOverlay(tileProvider, getContext());
            // Colour 0 is fully transparent, so tiles that are still loading show no placeholder.
            tilesOverlay.setLoadingBackgroundColor(0);

            mapView.getOverlays().add(tilesOverlay);
            
            // Called only after tilesOverlay exists, because updateConnectionState uses it
            // whenever mapView is non-null.
            updateConnectionState();

            // Initial zoom only; refresh replaces it through zoomToBoundingBox.
            mapView.getController().setZoom(12);

            // The map stays invisible until refresh has computed a positive diagonal and applied
            // scaling.
            mapView.setVisibility(INVISIBLE);

            // Only a positive stored rotation is applied here; otherwise the new map starts
            // unrotated.
            if(rotation > 0)
                rotateMap(rotation);
            
            addView(mapView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }
		// Runs on every activation, including when the map already exists, so a reactivated map is
		// recentred.
		scheduleRefresh();
    }

    public void deactivate() {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "deactivate()");
		activated = false;
		setVisibility(INVISIBLE);
		// The inner map is hidden too, so after reactivation it reappears only when refresh makes
		// it visible.
		if (mapView != null)
			mapView.setVisibility(INVISIBLE);
	}

    public boolean isWifiOnly() {
	    return wifiOnly;
	}
	
	public void refresh() {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "refresh()");
		
        // The projection is read before the activated check, so it must already be set.
        AnchorModel anchorWatch = projection.getAnchorWatch();
		if(!activated || mapView == null || anchorWatch == null)
			return;

        updateConnectionState();

        GeoLocation trackedLocation = anchorWatch.getTrackedLocation();

        // When the model is not centred, the map follows the focus location instead of the tracked
        // position.
        if(!anchorWatch.isCentered())
            trackedLocation = anchorWatch.getFocusLocation();
        
		if (trackedLocation == null)
			return;
		
		mapView.getController().setCenter(new GeoPoint(trackedLocation.getLatitude(), trackedLocation.getLongitude()));
		
		AnchorProjection projection = this.projection;
		// Half of the bounds is the offset from the centre to a corner of the shown area.
		Double2 bounds = projection.getBounds();
		
		MapPoint mapPoint = new MapPoint();
		mapPoint.x = bounds.x / 2;
		mapPoint.y = bounds.y / 2;
		
		// The positive offset is used as the south-east corner and its negation as the north-west
		// corner when building the box.
		GeoLocation southEastLocation = projection.toGeoLocation(trackedLocation, mapPoint);

        mapPoint.x *= -1;
        mapPoint.y *= -1;
		
		GeoLocation northWestLocation = projection.toGeoLocation(trackedLocation, mapPoint);
		
		// osmdroid's BoundingBox takes north, east, south and west in that order, so each value
		// comes from the matching corner.
		BoundingBox boundingBox = new BoundingBox(
			northWestLocation.getLatitude(), southEastLocation.getLongitude(), 
			southEastLocation.getLatitude(), northWestLocation.getLongitude());
		
        // Zooms without animation, so getBoundingBox below reads the new extent.
        mapView.zoomToBoundingBox(boundingBox, false);
        
		BoundingBox mapBoundingBox = mapView.getBoundingBox();
		
		// Truncated to whole metres; a diagonal that truncates to 0 skips scaling and leaves the
		// map's visibility unchanged.
		int diagonal = (int)mapBoundingBox.getDiagonalLengthInMeters();
		
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "refresh() diagonal: " + diagonal);
        
        if(diagonal > 0) {
        	double a = bounds.x;
        	double b = bounds.y;
        	// c is the projection's diagonal, in the same units as the bounds.
        	float c = (float)Math.sqrt(a * a + b * b);
        	if(diagonal > 0 && c > 0) {
            	// Metres divided by the bounds diagonal: a 1500 m map diagonal with bounds of 300
            	// by 400 (c = 500) gives a scale of 3.
            	float scaleFactor = diagonal / c;

        		if(Log.isLoggable(TAG, Log.VERBOSE))
        			Log.v(TAG, "refresh() scaleFactor: " + scaleFactor);
                // Scaling about the centre keeps the location that setCenter placed in the middle
                // in place.
                setPivotX(getWidth()/ 2);
                setPivotY(getHeight() / 2);
                setScaleX(scaleFactor);
            	setScaleY(scaleFactor);
        	}
        	// The first refresh with a positive diagonal shows the map that activate or deactivate
        	// left hidden.
        	if(mapView.getVisibility() == View.INVISIBLE)
                mapView.setVisibility(View.VISIBLE);
        }
	}
	
	public AnchorProjection getProjection() {
		return projection;
	}
	
	public void rotateMap(float rotation) {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "rotate(rotate: " + rotation + ")");
		this.rotation = rotation;
		if(mapView != null) {
			// Only the inner map is rotated, not this layout.
			mapView.setMapOrientation(rotation);
		}
	}
	
	@Override
	public boolean isActivated() {
		return activated;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onMeasure(widthMeasureSpec: " + widthMeasureSpec + ", heightMeasureSpec: " + heightMeasureSpec + ")");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onSizeChanged(w: " + w + ", h: " + h + ", oldw: " + oldw + ", oldh: " + oldh + ")");
		super.onSizeChanged(w, h, oldw, oldh);
        scheduleRefresh();
    }

    public void setOffline(boolean offline) {
	    this.offline = offline;
	}

	public void setProjection(AnchorProjection projection) {
		this.projection = projection;
	}

	public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }
}
