package net.cydevex.android.anchorwatch;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles location recording.
 * 
 * Use cases:
 *   - Startup: Initialize GPS listener and satellite status listener.
 *   - Start recording: Start adding fixes to the list.
 *   - Record fix: Record current location only when moved more than the
 *                 minimum distance.
 *   - Stop recording: Stop adding fixes to the list.
 *   - Shutdown/Destroy: Remove listeners.
 */
public class LocationRecorder
    extends GnssStatus.Callback
    implements LocationListener
{
    /**
     * States in the order they are declared; STARTED is set on every location update and is the
     * only state checkFixTimeout turns into FIX_LOST.
     */
    public static enum FixState {
        FIX_ACQUIRED, FIX_LOST, FIRST_FIX, STARTED, STOPPED
    };
    
    private static final String LOG_TAG = "LocationRecorder";
    
    /**
     * Most recent accepted position, kept even when not recording; it may be updated in place, so
     * a fix already in the list can change its accuracy.
     */
    private GeoLocation lastFix;
    
    /**
     * Elapsed-realtime millis of the last update, 0 until the first one; compared against
     * SystemClock.elapsedRealtime(), not against fix times.
     */
    private long lastLocationTime;
 
    private LocationManager locationManager;
    
    private RecorderListener listener;
    
    private int maxFixes;
    
    private long updateIntervalMs = 1000;
    
    private float minDistanceMeters = 1.0f;
    
    private float maxAccuracyMeters = 50;
    
    private GnssStatus satelliteStatus;
    
    private List fixes;
    
    private boolean recording;
    
    private FixState state;
    
    private boolean hasFix;
    
    private Handler handler;
    
    
    public LocationRecorder(LocationManager locationManager, 
            RecorderListener listener) {
        this.state = FixState.STOPPED;
        this.locationManager = locationManager;
        this.listener = listener;
        this.satelliteStatus = null;
        this.fixes = new ArrayList();
        this.recording = false;
        // -1 means no size limit; only values above 0 trim the list.
        this.maxFixes = -1;
        // The Handler binds to the looper of the constructing thread, so the recorder must be
        // built on a thread that has one.
        this.handler = new Handler();
    }
    
    /**
     * Called after each location update, delayed by the update interval
     * plus 5 seconds, to check for GPS timeout.
     */
    private void checkFixTimeout() {
        // There is a fix in the past
        if (lastLocationTime > 0) {
            // Waited longer than the update interval plus 5 seconds
            // and there are no further updates
            if (SystemClock.elapsedRealtime() - lastLocationTime  >
                updateIntervalMs + 5000) {
                // Only a recorder still in STARTED times out; with the default 1000 ms interval
                // that is after more than 6000 ms without an update.
                if (this.state == FixState.STARTED) {
                    this.state = FixState.FIX_LOST;
                    listener.onStateChanged(this);
                }
            }
        }
    }
    
    /**
     * Request location updates, on failure log the error.
     * 
     * @return true on success, otherwise false
     */
    private boolean requestLocationUpdates() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "requestLocationUpdates()");
        }
        try {
            // Minimum distance 0 here so every update arrives; distance filtering happens in
            // onLocationChanged against minDistanceMeters.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, updateIntervalMs, 0,  this);
            return true;
        } catch(SecurityException e) {
           Log.e(LOG_TAG, "No permission to request location updates", e);
        } catch(IllegalArgumentException e) {
            Log.e(LOG_TAG, "Illegal argument during request location updates", 
                    e);
        }
        return false;
    }
    
    /**
     * Delete all recorded fixes.
     */
    public void clear() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "clear()");
        }
        // Listeners are told about each removal before the list is emptied, so they can still read
        // the fixes.
        for (int i = 0; i < fixes.size(); i++) {
            listener.onFixRemoved(this, (GeoLocation)fixes.get(i));
        }
        fixes.clear();
        listener.onStateChanged(this);
    }
    
    /**
     * Remove fixes that are not within the filter.
     * 
     * @param filter filter for the fixes to be kept
     */
    public void clear(FixFilter filter) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "clear(filter: " + filter + ")");
        }
        // contains() relies on GeoLocation equality; the new list holds the same instances, so
        // removal is reported only for fixes the filter dropped.
        List newFixes = getFilteredFixes(filter);
        for (int i = 0; i < fixes.size(); i++) {
            if (!newFixes.contains(fixes.get(i))) {
                listener.onFixRemoved(this, (GeoLocation)fixes.get(i));
            }
        }
        // The field is replaced, not mutated, so a list from an earlier getFixes() keeps the old
        // contents.
        this.fixes = newFixes;
        listener.onStateChanged(this);
    }
    
    /**
     * @return new filter
     */
    public FixFilter createFilter() {
        return new FixFilter();
    }

    /**
     * @return time of the first fix in the list. If list is empty,
     * time of the last fix. -1 if no fix available.
     */
    public long getFirstFixTime() {
        // Example: an empty list with lastFix at time 1000 returns 1000; with neither present, -1.
        GeoLocation first = null;
        if (fixes != null && fixes.size() > 0) {
            first = (GeoLocation)fixes.get(0);
        }
        if (first == null) {
            first = lastFix;
        }
        if (first != null) {
            return first.getTime();
        }
        return -1;
    }
    
    /**
     * @return state of GPS 
     */
    public FixState getState() {
        return state;
    }
    
    /**
     * Get last fix from the GPS location provider.
     * 
     * @return the lastFix
     */
    public GeoLocation getLastFix() {
        return lastFix;
    }
 
    public long getLastFixTime() {
        if (lastFix != null) {
            return lastFix.getTime();
        }
        return -1;
    }
    
    /**
     * @return the fixes list
     */
    public List getFixes() {
        // The live list, not a copy; changes by the caller affect recording and trimming.
        return fixes;
    }
    
    /**
     * Get all fixes that comply to the filter.
     * 
     * @param filter filter for the fixes to be added
     * 
     * @return a filtered list
     */
    public List getFilteredFixes(FixFilter filter) {
        List newFixes = new ArrayList();
        for (Iterator iterator = fixes.iterator(); iterator.hasNext();) {
            GeoLocation location = (GeoLocation) iterator.next();
            // A filter bound of 0 disables that bound, so a fresh filter keeps every non-null fix.
            if (location != null 
                    && (filter.getMinTime() == 0 
                        || location.getTime() >= filter.getMinTime())
                    && (filter.getMaxTime() == 0 
                        || location.getTime() <= filter.getMaxTime())
                    && (filter.getMaxAccuracy() == 0 
                        || location.getAccuracy() <= filter.getMaxAccuracy())) 
            {
                newFixes.add(location);
            }
        }
        return newFixes;
    }
    
    /**
     * Initialize the location update listener.
     * 
     * @return true for success, otherwise false
     */
    public boolean init() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "init()");
        }
        
        // Removing earlier registrations first keeps repeated init() calls from registering this
        // object twice.
        shutdown();

        try {
            locationManager.registerGnssStatusCallback(this);
        }catch(SecurityException e) {
            Log.e(LOG_TAG, "No permission to add GPS Status listener", e);
        }
        boolean success = requestLocationUpdates();
        // Set even when the update request failed; the return value is the only failure signal.
        state = FixState.FIX_ACQUIRED;
        return success;
    }
    
    /**
     * Pause recording.
     * 
     * GPS information still updated.
     */
    public void pause() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "pause()");
        }
        this.recording = false;
    }

    /**
     * Replace the recorded fixes with the list.
     *
     * @param fixes The fixes to set.
     */
    public void setFixes(List fixes) {
        if (fixes != null) {
            // The given list is used directly, not copied; lastFix becomes its last entry so the
            // next distance check measures from it.
            this.fixes = fixes;
            if (this.fixes.size() > 0) {
                this.lastFix = (GeoLocation)this.fixes.get(
                        this.fixes.size() - 1);
            }
        }
    }
    
    @Override
    public void onFirstFix(int ttffMillis) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onFirstFix(ttffMillis: " + ttffMillis + ")");
        }
        FixState localState = FixState.FIRST_FIX;
        
        hasFix = true;
        
        Log.i("GPS", "First Fix / Refix");
        
        if (localState != null) {
            if (!localState.equals(state)) {
                state = localState;
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onFirstFix(" +
                            "ttffMillis: " + ttffMillis + ") " +
                            "gpsStatusFlag: " + state);
                }
                listener.onStateChanged(this);
            }
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onLocationChanged(location: " + location + ")");
        }
        
        state = FixState.STARTED;

        lastLocationTime = SystemClock.elapsedRealtime();
        // One delayed check is posted per update; each check tests the newest time, so only the
        // last one can report a loss.
        handler.postDelayed(new Runnable() { 
            public void run() { 
                // Recheck timeout after location update interval + 5 seconds
                checkFixTimeout();
            }
        }, updateIntervalMs + 5000);

        // The first fix is always accepted regardless of accuracy; later ones must have accuracy
        // no worse than maxAccuracyMeters.
        if (lastFix == null 
         || location.getAccuracy() <= maxAccuracyMeters) 
        {
            float distanceToLastLocation = Float.MAX_VALUE;
            if (lastFix != null && lastFix.getLocation() != null) {
                distanceToLastLocation = location.distanceTo(lastFix.getLocation());
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, 
                            "onLocationChanged(... ) distanceToLastLocation: " +
                            distanceToLastLocation);
                }
            }
            
            // The 1 m threshold for replacing lastFix is fixed and separate from
            // minDistanceMeters; Float.MAX_VALUE when no previous position makes the first fix
            // always count.
            if (distanceToLastLocation > 1) {
                lastFix = new GeoLocation(location);
            } else if (lastFix != null) {
                // Within 1 m the position stays but its accuracy is refreshed, which alters the
                // stored object if it is already recorded.
                lastFix.setAccuracy(location.getAccuracy());
            }
            
            // With minDistanceMeters below 1, a move between it and 1 m adds the unchanged lastFix
            // again, giving the same instance twice in the list.
            if (recording && distanceToLastLocation > minDistanceMeters) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onLocationChanged(... ) add location: " + 
                            lastFix);
                }
                fixes.add(lastFix);

                listener.onFixAdded(this, lastFix);
                
                // The list is allowed to exceed maxFixes by one, then the oldest entry is dropped;
                // e.g. maxFixes 100 trims on the 101st add.
                if (maxFixes > 0 && fixes.size() > maxFixes) {
                    GeoLocation oldLocation = 
                            (GeoLocation)fixes.remove(0);
                    listener.onFixRemoved(this, oldLocation);
                }
            }
            
        }
       
        // Sent on every update, even rejected or unrecorded ones, so listeners can refresh state
        // and accuracy.
        listener.onStateChanged(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onProviderDisabled(provider: " + provider + ")");
        }
        state = FixState.STOPPED;
        listener.onStateChanged(this);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onProviderEnabled(arg0: " + provider +  ")");
        }
        listener.onStateChanged(this);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onSatelliteStatusChanged(status: " + status +  ")");
        }
        
        FixState localState = null;

        satelliteStatus = status;
        
        if (lastFix != null) {
          // Still receiving periodic updates
          if ((SystemClock.elapsedRealtime() - lastLocationTime) < 20000
            ) {
              if (!hasFix) {
                  localState = FixState.FIX_ACQUIRED;
              }
              hasFix = true;
          } else {
              // Updates are re-requested once per loss, on the transition from having a fix to not
              // having one.
              if (hasFix) {
                  localState = FixState.FIX_LOST;
                  
                  // restart location updates
                  requestLocationUpdates();
              }
              hasFix = false;
          } 
        }
        
        if (localState != null) {
            if (!localState.equals(state)) {
                state = localState;
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onSatelliteStatusChanged(status: " + 
                        status +  ") gpsStatusFlag: " + state);
                }
                listener.onStateChanged(this);
            }
        }
    }
    
    @Override
    public void onStarted() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStarted()");
        }
        FixState localState = FixState.STARTED;
        if (localState != null) {
            if (!localState.equals(state)) {
                state = localState;
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onStarted() gpsStatusFlag: " + state);
                }
                listener.onStateChanged(this);
            }
        }
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStatusChanged(" + provider + ", " + status + 
                ", " + extras + ")");
        }
        listener.onStateChanged(this);
    }
    
    @Override
    public void onStopped() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStopped()");
        }
        FixState localState = FixState.STOPPED;  
        hasFix = false;
        if (localState != null) {
            if (!localState.equals(state)) {
                state = localState;
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onStopped() gpsStatusFlag: " + state);
                }
                listener.onStateChanged(this);
            }
        }
    }
    
    /**
     * Set the size limit for saved fixes. Set to -1 or 0 for unlimited size.
     * 
     * @param maxFixes the maxFixes to set
     */
    public void setMaxFixes(int maxFixes) {
        this.maxFixes = maxFixes;
    }

    /**
     * @param maxAccuracy the maximal accepted accuracy in meters
     */
    public void setMaxAccuracy(float maxAccuracy) {
        // Zero or negative restores the 50 m default.
        if (maxAccuracy > 0) {
            this.maxAccuracyMeters = maxAccuracy;
        } else {
            this.maxAccuracyMeters = 50;
        }
    }

    /**
     * @param minDistance the minimum distance between fixes in meters
     */
    public void setMinDistance(float minDistance) {
        // Zero is accepted and means any movement over the 1 m replacement threshold is recorded;
        // negative restores 1 m.
        if (minDistance >= 0) {
            this.minDistanceMeters = minDistance;
        } else {
            this.minDistanceMeters = 1;
        }
    }

    /**
     * @param updateIntervalMs the minimum time between location updates in ms
     */
    public void setUpdateInterval(long updateIntervalMs) {
        // Takes effect for location updates only after the next init(), since the request is made
        // there; the timeout checks use it immediately.
        if (updateIntervalMs > 0) {
            this.updateIntervalMs = updateIntervalMs;
        } else {
            this.updateIntervalMs = 1000;
        }
    }

    /**
     * Remove location listeners.
     */
    public void shutdown() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "shutdown()");
        }
        
        try {
            locationManager.unregisterGnssStatusCallback(this);
            locationManager.removeUpdates(this);
        } catch(SecurityException e) {
            Log.e(LOG_TAG, "No permission to remove listeners", e);
        }
        // Set after removal so state reflects the stop even when removal threw a
        // SecurityException.
        state = FixState.STOPPED;
    }
    
    /**
     * Start merely adds fixes to the list.
     */
    public void start() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "start()");
        }
        this.recording = true;
    }
    
    /**
     * Stop merely means the same as pause.
     */
    public void stop() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "stop()");
        }
        pause();
    }


    /**
     * Listen to callbacks defined by the
     * <code>LocationRecorder</code> class.
     */
    public interface RecorderListener
    {
        /**
         * Triggered after a fix was removed from the recorded fixes.
         * 
         * @param recorder recorder that triggered the event
         * @param fix       the removed fix
         */
        void onFixRemoved(LocationRecorder recorder, GeoLocation fix);

        /**
         * Triggered after each successful recording.
         *
         * @param recorder recorder that triggered the event
         * @param fix       the recorded fix
         */
        void onFixAdded(LocationRecorder recorder, GeoLocation fix);


        /**
         * Triggered after status changes.
         *
         * @param recorder recorder that triggered the event
         */
        void onStateChanged(LocationRecorder recorder);
    }

    /**
     * Filter fixes by time and accuracy.
     * 
     */
    public class FixFilter {
        private long minTime;
        private long maxTime;
        private float maxAccuracy;

        /**
         * Private, so filters come only from createFilter(); all bounds start at 0, meaning
         * unbounded.
         */
        private FixFilter() {}
        
        /**
         * @return the maxTime
         */
        public long getMaxTime() {
            return maxTime;
        }
        
        /**
         * @return the maxAccuracy
         */
        public float getMaxAccuracy() {
            return maxAccuracy;
        }

        /**
         * @return the minTime
         */
        public long getMinTime() {
            return minTime;
        }

        /**
         * @param maxTime value to set into filter field
         */
        public void setMaxTime(long maxTime) {
            this.maxTime = maxTime;
        }

        /**
         * @param maxAccuracy value to set into filter field
         */
        public void setMaxAccuracy(float maxAccuracy) {
            this.maxAccuracy = maxAccuracy;
        }
        
        /**
         * @param minTime value to set into filter field
         */
        public void setMinTime(long minTime) {
            this.minTime = minTime;
        }
    }
}
