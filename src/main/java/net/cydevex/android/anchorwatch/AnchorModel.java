package net.cydevex.android.anchorwatch;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the anchor view configuration.
 * 
 *
 */
public class AnchorModel {
	/*
	 * Listener
	 */
	private ModelListener listener;
	/*
	 * State values
	 */
	private boolean notifyEnabled = true;
	private boolean centered;
	float[] distances;
	/*
	 * Data values
	 */
	private boolean drop;
	private int driftFrom;
	private int driftTo;
	private GeoLocation anchorLocation;
	private GeoLocation lastLocation;
	private GeoLocation focusLocation;
	private List locations;
	private int locationsHash;
	private List filteredLocations;
	private boolean gpsStatus;
	private double driftRadius;
	private double driftRadiusSmall;
	/*
	 * Anchor options
	 */
	private float chainLength;
	private float waterDepth;
	private float freeboard;
	/*
	 * Alarm options
	 */
	private boolean alarmEnabled;
	private int alarmTimeThreshold;
	private boolean alarmRingtoneEnabled;
	private String alarmRingtone;
	private boolean smsEnabled;
	private String smsNumber;
	/*
	 * Location filter
	 */
	private LocationRecorder.FixFilter locationLogFilter;
	
	/**
	 * Interface to be implemented by observers of the model.
	 *
	 */
	public interface ModelListener {
		public enum ModelChange {DROP_CHANGED,
								 CENTERED_CHANGED,
								 ANCHOR_LOCATION_CHANGED,
								 FOCUS_LOCATION_CHANGED,
								 GPS_STATUS_CHANGED,
								 LAST_LOCATION_CHANGED,
								 DRIFT_RADIUS_CHANGED,
								 LOCATION_LOG_CHANGED,
								 ALARM_ENABLED,
								 ALARM_DISABLED,
								 ALARM_OPTIONS_CHANGED,
								 ANCHOR_OPTIONS_CHANGED,
								 }
		/**
		 * Models changed callback. All observers of the model itself are notified.
		 * 
		 * @param model reference to the changed model
		 * @param change description of the change
		 */
		public void onChanged(AnchorModel model, ModelChange change);
		/**
		 * Alarm condition callback. Model is in alert state.
		 * 
		 * @param model reference to the model in alert state
		 */
		public void onAlarm(AnchorModel model);
	}
	
    /*
     * Logging tag
     */
    private static final String TAG = "AnchorModel";

	/**
	 * Instantiate a new anchor model with the given listener.
	 * 
	 * @param listener
	 */
	public AnchorModel(ModelListener listener) {
		this.listener = listener;
		this.centered = true;
		this.distances = new float[3];
	}
	
	/**
	 * @return the alarmRingtoneEnabled
	 */
	public boolean isAlarmRingtoneEnabled() {
		return alarmRingtoneEnabled;
	}
	
	/**
	 * @return the centered
	 */
	public boolean isCentered() {
		return centered;
	}
	
	/**
	 * @return the drop
	 */
	public boolean isDrop() {
		return drop;
	}
	
	/**
	 * Calculate new distance values for the current positions.
	 */
	private void calculateDistanceValues() {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "calculateDistanceValues()");
		if(lastLocation != null && anchorLocation != null) {
			Location.distanceBetween(lastLocation.getLatitude(), lastLocation
					.getLongitude(), anchorLocation.getLatitude(), anchorLocation
					.getLongitude(), distances);
		} else {
			// Without both locations the distances reset to zero, which keeps the drift check from
			// reporting an excess.
			distances[0] = distances[1] = distances[2] = 0f;
		}
    	if( Log.isLoggable(TAG, Log.VERBOSE)) {
    		Log.v(TAG, "calculateDistanceValues() alarmEnabled: " + alarmEnabled);
    		Log.v(TAG, "calculateDistanceValues() driftRadiusExceeded: " + isDriftRadiusExceeded());
    	}
	}
	
	/**
	 * @return the notifyEnabled
	 */
	public boolean isNotifyEnabled() {
		return notifyEnabled;
	}
	
	/**
	 * @return the smsEnabled
	 */
	public boolean isSmsEnabled() {
		return smsEnabled;
	}
	
	/**
	 * @param alarmEnabled the alarmEnabled to set
	 */
	public void setAlarmEnabled(boolean alarmEnabled) {
		if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, alarmEnabled " + this.alarmEnabled + " -> " + alarmEnabled);
		// The listener is notified only on a real transition, with a separate change type for
		// enabling and disabling.
		if(!this.alarmEnabled && alarmEnabled) {
			this.alarmEnabled = true;
			if(listener != null) notifyListener(ModelListener.ModelChange.ALARM_ENABLED);
		} else if(this.alarmEnabled && !alarmEnabled) {
			this.alarmEnabled = false;
			if(listener != null) notifyListener(ModelListener.ModelChange.ALARM_DISABLED);
		}
	}
	
	/**
	 * @param alarmRingtone the alarmRingtone to set
	 */
	public void setAlarmRingtone(String alarmRingtone) {
		// Strings are compared by reference, so an equal but distinct string still counts as a
		// change and notifies.
		if(this.alarmRingtone != alarmRingtone) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, alarmRingtone " + this.alarmRingtone + " -> " + alarmRingtone);
			this.alarmRingtone = alarmRingtone;
			notifyListener(ModelListener.ModelChange.ALARM_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * @param alarmRingtoneEnabled the alarmRingtoneEnabled to set
	 */
	public void setAlarmRingtoneEnabled(boolean alarmRingtoneEnabled) {
		if(this.alarmRingtoneEnabled != alarmRingtoneEnabled) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, alarmRingtoneEnabled " + this.alarmRingtoneEnabled + " -> " + alarmRingtoneEnabled);
			this.alarmRingtoneEnabled = alarmRingtoneEnabled;
			notifyListener(ModelListener.ModelChange.ALARM_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * @param alarmTimeThreshold the alarmTimeThreshold to set
	 */
	public void setAlarmTimeThreshold(int alarmTimeThreshold) {
		if(this.alarmTimeThreshold != alarmTimeThreshold) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, alarmTimeThreshold " + this.alarmTimeThreshold + " -> " + alarmTimeThreshold);
			this.alarmTimeThreshold = alarmTimeThreshold;
			notifyListener(ModelListener.ModelChange.ALARM_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * @param anchorLocation the anchorLocation to set
	 */
	public void setAnchorLocation(GeoLocation anchorLocation) {
		// A null current value always counts as changed, so setting null twice notifies twice.
		if(this.anchorLocation == null || !this.anchorLocation.equals(anchorLocation)) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, anchorLocation " + this.anchorLocation + " -> " + anchorLocation);
			this.anchorLocation = anchorLocation;
			calculateDistanceValues();
			// The alarm is checked after distances are updated so it uses the new anchor position.
			checkAlarm();
			updateFocusLocation();
			notifyListener(ModelListener.ModelChange.ANCHOR_LOCATION_CHANGED);
		}
	}
	
	/**
	 * @param centered the centered to set
	 */
	public void setCentered(boolean centered) {
		if(centered != this.centered) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, centered " + this.centered + " -> " + centered);
			this.centered = centered;
			updateFocusLocation();
			notifyListener(ModelListener.ModelChange.CENTERED_CHANGED);
		}
	}
	
	/**
	 * @param chainLength the chainLength to set
	 */
	public void setChainLength(float chainLength) {
		if(this.chainLength != chainLength) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, chainLength " + this.chainLength + " -> " + chainLength);
			this.chainLength = chainLength;
			notifyListener(ModelListener.ModelChange.ANCHOR_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * Set the driftFrom to the new value.
	 * 
	 * @param driftFrom
	 */
	public void setDriftFrom(int driftFrom) {
		if(this.driftFrom != driftFrom) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, driftFrom " + this.driftFrom + " -> " + driftFrom);
			this.driftFrom = driftFrom;
			notifyListener(ModelListener.ModelChange.DRIFT_RADIUS_CHANGED);
		}
	}
	
	/**
	 * @param driftRadius the driftRadius to set
	 */
	public void setDriftRadius(double driftRadius) {
		if(this.driftRadius != driftRadius) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, driftRadius " + this.driftRadius + " -> " + driftRadius);
			this.driftRadius = driftRadius;
			notifyListener(ModelListener.ModelChange.DRIFT_RADIUS_CHANGED);
		}
	}
	
	/**
	 * @param driftRadiusSmall the driftRadiusSmall to set
	 */
	public void setDriftRadiusSmall(double driftRadiusSmall) {
		if(this.driftRadiusSmall != driftRadiusSmall) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, driftRadiusSmall " + this.driftRadiusSmall + " -> " + driftRadiusSmall);
			this.driftRadiusSmall = driftRadiusSmall;
			notifyListener(ModelListener.ModelChange.DRIFT_RADIUS_CHANGED);
		}
	}
	
	/**
	 * Set the driftTo to the new value.
	 * 
	 * @param driftTo
	 */
	public void setDriftTo(int driftTo) {
		if(this.driftTo != driftTo) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, driftTo " + this.driftTo + " -> " + driftTo);
			this.driftTo = driftTo;
			notifyListener(ModelListener.ModelChange.DRIFT_RADIUS_CHANGED);
		}
	}
	
	/**
	 * @param drop the drop to set
	 */
	public void setDrop(boolean drop) {
		if(drop != this.drop) {
			this.drop = drop;
			updateFocusLocation();
			notifyListener(ModelListener.ModelChange.DROP_CHANGED);
		}
	}
	
	/**
	 * Set the active location log filter.
	 * 
	 * @param logFilter a filter to filter the log with or null if no filter is to be applied
	 */
	public void setLocationLogFilter(LocationRecorder.FixFilter logFilter) {
		// The filtered list is computed here and again on each change passed to setLocations.
		locationLogFilter = logFilter;
		if(locationLogFilter != null) {
			filteredLocations = filterLocations(locationLogFilter);
		} else {
			filteredLocations = null;
		}
		notifyListener(ModelListener.ModelChange.LOCATION_LOG_CHANGED);
	}

	/**
	 * Set the focus location to the new value.
	 * 
	 * @param focusLocation
	 */
	public void setFocusLocation(GeoLocation focusLocation) {
		// The new focus is overwritten by the tracked location whenever the view is centered.
		if(this.focusLocation == null || !this.focusLocation.equals(focusLocation)) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, focus " + this.focusLocation + " -> " + focusLocation);
			this.focusLocation = focusLocation;
			updateFocusLocation();
			notifyListener(ModelListener.ModelChange.FOCUS_LOCATION_CHANGED);
		}
	}
	
	/**
	 * @param freeboard the freeboard to set
	 */
	public void setFreeboard(float freeboard) {
		if(this.freeboard != freeboard) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, freeboard " + this.freeboard + " -> " + freeboard);
			this.freeboard = freeboard;
			notifyListener(ModelListener.ModelChange.ANCHOR_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * Set the gpsStatus to the new value.
	 * 
	 * @param gpsStatus
	 */
	public void setGpsStatus(boolean gpsStatus) {
		if(gpsStatus != this.gpsStatus) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, gpsStatus " + this.gpsStatus + " -> " + gpsStatus);
			this.gpsStatus = gpsStatus;
			notifyListener(ModelListener.ModelChange.GPS_STATUS_CHANGED);
		}
	}
	
	/**
	 * Set the last location to the new value.
	 * 
	 * @param lastLocation
	 */
	public void setLastLocation(GeoLocation lastLocation) {
		// The first location is always accepted; later ones only when they differ from the
		// previous one.
		if(this.lastLocation == null || (this.lastLocation != null && !this.lastLocation.equals(lastLocation))) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, lastLocation " + this.lastLocation + " -> " + lastLocation
					+ (this.lastLocation != null && this.lastLocation.getLocation() != null ? ", distance: " + this.lastLocation.getLocation().distanceTo(lastLocation.getLocation()) : ""));
			this.lastLocation = lastLocation;
			// Distances are recalculated before the alarm check and focus update, which both read
			// the new values.
			calculateDistanceValues();
			checkAlarm();
			updateFocusLocation();
			notifyListener(ModelListener.ModelChange.LAST_LOCATION_CHANGED);
		}
	}
	
	/**
	 * Update the enabled status for listener notifications.
	 * 
	 * @param notifyEnabled
	 */
	public void setNotifyEnabled(boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}
	
	/**
	 * Set all locations to the new value.
	 * 
	 * @param locations
	 */
	public void setLocations(List locations) {
		// Change is detected by the list's hash code, not by identity, so a list mutated in place
		// and passed again is still detected; an equal hash from different content is treated as
		// no change.
		if(this.locations == null || this.locationsHash != locations.hashCode()) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, locations " + (this.locations != null ? this.locations.size() : "null") + " -> " + locations.size());
			locationsHash = locations.hashCode();
			this.locations = locations;
			if(locationLogFilter != null) filteredLocations = filterLocations(locationLogFilter);
			notifyListener(ModelListener.ModelChange.LOCATION_LOG_CHANGED);
		}
	}
	
	/**
	 * @param smsEnabled the smsEnabled to set
	 */
	public void setSmsEnabled(boolean smsEnabled) {
		if(this.smsEnabled != smsEnabled) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, smsEnabled " + this.smsEnabled + " -> " + smsEnabled);
			this.smsEnabled = smsEnabled;
			notifyListener(ModelListener.ModelChange.ALARM_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * @param smsNumber the smsNumber to set
	 */
	public void setSmsNumber(String smsNumber) {
		if(this.smsNumber != smsNumber) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, smsNumber " + this.smsNumber + " -> " + smsNumber);
			this.smsNumber = smsNumber;
			notifyListener(ModelListener.ModelChange.ALARM_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * @param waterDepth the waterDepth to set
	 */
	public void setWaterDepth(float waterDepth) {
		if(this.waterDepth != waterDepth) {
			if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Value changed, waterDepth " + this.waterDepth + " -> " + waterDepth);
			this.waterDepth = waterDepth;
			notifyListener(ModelListener.ModelChange.ANCHOR_OPTIONS_CHANGED);
		}
	}
	
	/**
	 * Call the listener to indicate an update in the model.
	 * 
	 * @param change the type of change that occurred
	 */
	private void notifyListener(ModelListener.ModelChange change) {
		// Notifications are dropped while disabled, which allows batch updates without a callback
		// per setter. The listener must not be null here.
		if(isNotifyEnabled()) listener.onChanged(this, change);
	}
	
	/**
	 * Check whether the anchor location is drifting beyond the allowed drift 
	 * radius in the allowed arc.
	 * 
	 * @return true if the distance exceeds the drift radius that applies to the 
	 * current bearing; false else
	 */
	public boolean isDriftRadiusExceeded() {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "driftRadiusExceeded()");
		// The bearing from the last fix to the anchor is turned by 180 degrees to give the
		// direction of the boat as seen from the anchor; for example 30 becomes 210.
		int bearing = ((int)getBearingFrom() + 180) % 360;
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "driftRadiusExceeded() bearing: " + bearing);
		int bearingFrom = getDriftFrom();
		int bearingTo = getDriftTo();
		// A 0 to 0 arc means no arc is configured, so the full circle is treated as the drift arc.
		if(bearingFrom == 0 && bearingTo == 0) bearingTo = 360;
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "driftRadiusExceeded() bearingFrom: " + bearingFrom + ", bearingTo: " + bearingTo);
		double driftRadius = this.driftRadius;
		float distance = getDistance();
		boolean exceeded = false;
		
		// Both offsets are measured clockwise from the arc start and wrapped to stay positive;
		// with an arc from 300 to 60 and a bearing of 20, arcSpan is 120 and bearingOffset is 80,
		// so the bearing lies inside.
		int arcSpan = bearingTo - bearingFrom;
		int bearingOffset = bearing - bearingFrom;
		if(bearing < bearingFrom) bearingOffset += 360;
		if(bearingTo < bearingFrom) arcSpan += 360;
		// outside the drift arc the small radius applies
		if(bearingOffset > arcSpan) {
			driftRadius = this.driftRadiusSmall;
		} 
		
		// A zero radius disables the check, and a zero distance means no distance is known, so
		// neither raises an alarm.
		exceeded = (driftRadius > 0 && distance > 0 && distance > driftRadius);
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "driftRadiusExceeded() result: " + exceeded);
		return exceeded;
	}

	/**
	 * @return the alarmRingtone
	 */
	public String getAlarmRingtone() {
		return alarmRingtone;
	}

	/**
	 * @return the alarmTimeThreshold
	 */
	public int getAlarmTimeThreshold() {
		return alarmTimeThreshold;
	}

	/**
	 * @return the anchorLocation
	 */
	public GeoLocation getAnchorLocation() {
		return anchorLocation;
	}


	/**
	 * Update the focus location to the tracked location if centered.
	 */
	private void updateFocusLocation() {
		if(centered) {
			focusLocation = getTrackedLocation();
		}
	}

	/**
	 * Get the location to record the focus on:
	 * 
	 * - if anchor has been dropped, the most recent anchor location is used
	 * - if anchor has not been dropped, the most recent position is used
	 * 
	 * @return the location that is to be tracked
	 */
	public GeoLocation getTrackedLocation() {
		if(drop) {
			return anchorLocation;
		} else {
			return lastLocation;
		}
	}

	/**
	 * @return the chainLength
	 */
	public float getChainLength() {
		return chainLength;
	}

	/**
	 * @return distance of last anchor location to the last location update
	 */
	public float getDistance() {
		return distances[0];
	}

	/**
	 * @return the driftFrom
	 */
	public int getDriftFrom() {
		return driftFrom;
	}

	/**
	 * @return the driftRadius
	 */
	public double getDriftRadius() {
		return driftRadius;
	}
	
	/**
	 * @return the driftRadiusSmall
	 */
	public double getDriftRadiusSmall() {
		return driftRadiusSmall;
	}
	
	/**
	 * @return the driftTo
	 */
	public int getDriftTo() {
		return driftTo;
	}
	
	/**
	 * @return final bearing of the path from the last location update to the anchor location
	 */
	public float getBearingTo() {
		// The result is kept in the 0 to 360 range; a bearing of -90 becomes 270.
		return (distances[2] + 360f) % 360f;
	}
	
	/**
	 * @return the current focus location
	 */
	public GeoLocation getFocusLocation() {
		return focusLocation;
	}

	/**
	 * @return the freeboard
	 */
	public float getFreeboard() {
		return freeboard;
	}
	
	/**
	 * @return the gpsStatus
	 */
	public boolean isGpsStatus() {
		return gpsStatus;
	}
	
	/**
	 * @return bearing from last location update to the anchor location
	 */
	public float getBearingFrom() {
		return (distances[1] + 360f) % 360f;
	}
	
	/**
	 * @return the lastLocation
	 */
	public GeoLocation getLastLocation() {
		return lastLocation;
	}
	
	/**
	 * @return the logged locations, filtered if a log filter is set
	 */
	public List getLocations() {
		if(locationLogFilter != null) {
			return filteredLocations;
		} else {
			return locations;
		}
	}
	
	/**
	 * Filter the list of locations according to the given filter.
	 * 
	 * @param filter filter to apply
	 * @return filtered list of locations
	 */
	public List filterLocations(LocationRecorder.FixFilter filter) {
		List result = new ArrayList();
		for (Object object : locations) {
			GeoLocation location = (GeoLocation) object;
			// A zero limit in the filter means that limit is not applied; null entries are
			// skipped.
			if(location != null &&
					(filter.getMinTime() == 0 || location.getTime() >= filter.getMinTime()) &&
					(filter.getMaxTime() == 0 || location.getTime() <= filter.getMaxTime()) &&
					(filter.getMaxAccuracy() == 0 || location.getAccuracy() <= filter.getMaxAccuracy())) {
				result.add(location);
			}
		}
		return result;
	}
	
	/**
	 * @return the smsNumber
	 */
	public String getSmsNumber() {
		return smsNumber;
	}
	
	/**
	 * @return the waterDepth
	 */
	public float getWaterDepth() {
		return waterDepth;
	}
	
	/**
	 * Check whether an alarm condition exists: alarm enabled, anchor dropped
	 * and drift radius exceeded.
	 * 
	 * @return true if an alarm condition exists, false else
	 */
	public boolean hasAlarm() {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "hasAlarm()");
		// An alarm needs all three conditions; the drift check runs only when alarm and drop are
		// both set.
		return (alarmEnabled && drop && isDriftRadiusExceeded());
	}

	/**
	 * @return the alarmEnabled
	 */
	public boolean isAlarmEnabled() {
		return alarmEnabled;
	}
	
	/**
	 * Check whether an alarm condition has been met and take appropriate actions to signal it.
	 */
	private void checkAlarm() {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "checkAlarm()");
		// The alarm callback fires on every location update while the condition holds, not only on
		// the first one.
		if(listener != null && hasAlarm()) {
			listener.onAlarm(this);
		}
	}

}
