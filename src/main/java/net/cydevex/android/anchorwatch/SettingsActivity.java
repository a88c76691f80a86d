/*
 * Shows the preferences in a fragment and rebuilds three list preferences (map width, chain length
 * and freeboard) so that their labels and defaults follow the chosen units. SettingsFragment loads
 * the XML preferences, then handleLists reads the distance and depth unit settings and fills each
 * list from a resource array. Labels are formatted with DistanceUnits, while the raw numbers
 * become the stored values. Between onStart and onStop the activity listens for preference changes
 * and reruns handleLists when either unit key changes, so the lists update while the screen is
 * open.
 */
package net.cydevex.android.anchorwatch;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import app.widget.PreferenceUtils;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "SettingsActivity";
	
	/**
	 * Static, as the framework requires to recreate a fragment from its class; it keeps the three
	 * list preferences found after inflation.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		private ListPreference mapWidthPref;
		private ListPreference shipChainLengthPref;
		private ListPreference freeboardPref;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			if(Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "onCreate(savedInstanceState: " + savedInstanceState + ")");
				
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings);
			
			// Looked up by key; a key missing from the XML gives null, which handleLists checks
			// before each use.
			mapWidthPref = (ListPreference)findPreference(getString(R.string.preference_mapWidthValue_key));
	        shipChainLengthPref = (ListPreference)findPreference(getString(R.string.preference_shipChainLengthValue_key));
	        freeboardPref = (ListPreference)findPreference(getString(R.string.preference_freeboardValue_key));

	        // Runs once at creation; later runs come from the activity's preference listener.
	        handleLists();
		}
		
		private void handleLists() {
			if(Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "handleLists()");
				        
	        Resources res = getActivity().getResources();
	        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			
			// Map width follows the distance unit, while chain length and freeboard below follow
			// the depth unit.
			DistanceUnits.DistanceUnit distanceUnit = DistanceUnits.DistanceUnit.fromLabel(
	        		PreferenceUtils.getString(prefs, getActivity(), R.string.preference_distanceUnitId_key, R.string.preference_distanceUnitId_default));
	        String mapWidthDefault;
	        {
		        // The default is chosen per unit: nautical miles, imperial, or metric for any
		        // other unit.
		        if(distanceUnit == DistanceUnits.DistanceUnit.NM) {
		        	mapWidthDefault = res.getString(R.string.preference_mapWidthValue_default_nm);
		        } else if(distanceUnit == DistanceUnits.DistanceUnit.IMPERIAL) {
		        	mapWidthDefault = res.getString(R.string.preference_mapWidthValue_default_imperial);
		        } else {
		        	mapWidthDefault = res.getString(R.string.preference_mapWidthValue_default_metric);
		        }
		        
		        // One array serves every distance unit: a value of 500 always gets the key "500",
		        // and only its label changes with the unit.
		        TypedArray mapWidthEntries = res.obtainTypedArray(R.array.listPreference_mapWidthValues);
		        
		        String[] mapWidthValues = new String[mapWidthEntries.length()];
		        String[] mapWidthKeys = new String[mapWidthEntries.length()];
		        for(int i = 0; i < mapWidthEntries.length(); ++i) {
		        	int value = mapWidthEntries.getInt(i, 0);
		        	mapWidthValues[i] = DistanceUnits.formatDistance(value, distanceUnit);
		        	mapWidthKeys[i] = String.valueOf(value);
		        }
		        
		        // The values are already copied into plain arrays, so the TypedArray can be
		        // released.
		        mapWidthEntries.recycle();
		        
		        if(Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "handleLists() mapWidthValuePref defaultValue: " + mapWidthDefault);
		        
		        // setDefaultValue applies only while the preference has no stored value.
		        if(mapWidthPref != null) {
		        	mapWidthPref.setDefaultValue(mapWidthDefault);
		        	mapWidthPref.setEntries(mapWidthValues);
		        	mapWidthPref.setEntryValues(mapWidthKeys);
	    	    }
	        }
	        DistanceUnits.DistanceUnit depthUnit = DistanceUnits.DistanceUnit.fromLabel(
	        		PreferenceUtils.getString(prefs, getActivity(), R.string.preference_depthUnitId_key, R.string.preference_depthUnitId_default));
	        {
		        TypedArray chainLengthEntries;
		        String chainLengthDefault;
			        
		        // Chain length has separate imperial and metric arrays, and any unit other than
		        // imperial uses the metric set, so the keys differ between the two.
		        if(depthUnit == DistanceUnits.DistanceUnit.IMPERIAL) {
			        chainLengthEntries = res.obtainTypedArray(R.array.listPreference_shipChainLengthValues_imperial);
		        	chainLengthDefault = res.getString(R.string.preference_shipChainLengthValue_default_imperial);
		        } else {
			        chainLengthEntries = res.obtainTypedArray(R.array.listPreference_shipChainLengthValues_metric);
		        	chainLengthDefault = res.getString(R.string.preference_shipChainLengthValue_default_metric);
		        }
		        	
		        String[] chainLengthValues = new String[chainLengthEntries.length()];
		        String[] chainLengthKeys = new String[chainLengthEntries.length()];
		        for(int i = 0; i < chainLengthEntries.length(); ++i) {
		        	int value = chainLengthEntries.getInt(i, 0);
		        	chainLengthValues[i] = DistanceUnits.formatDistance(value, depthUnit);
		        	chainLengthKeys[i] = String.valueOf(value);
		        }
		        
		        chainLengthEntries.recycle();
		        
		        if(Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "handleLists() shipChainLengthPref defaultValue: " + chainLengthDefault);
		        
		        if(shipChainLengthPref != null) {
		        	shipChainLengthPref.setDefaultValue(chainLengthDefault);
		        	shipChainLengthPref.setEntries(chainLengthValues);
		        	shipChainLengthPref.setEntryValues(chainLengthKeys);
	    	    }
	        }
	        {
		        TypedArray freeboardEntries;
		        String freeboardDefault;
		        
		        // Chosen by depthUnit in the same way as chain length.
		        if(depthUnit == DistanceUnits.DistanceUnit.IMPERIAL) {
		        	freeboardEntries = res.obtainTypedArray(R.array.listPreference_freeboardValues_imperial);
		        	freeboardDefault = res.getString(R.string.preference_freeboardValue_default_imperial);
		        } else {
			        freeboardEntries = res.obtainTypedArray(R.array.listPreference_freeboardValues_metric);
		        	freeboardDefault = res.getString(R.string.preference_freeboardValue_default_metric);
		        }
		        
		        String[] freeboardValues = new String[freeboardEntries.length()];
		        String[] freeboardKeys = new String[freeboardEntries.length()];
		        
		        for(int i = 0; i < freeboardEntries.length(); ++i) {
		        	// Freeboard entries are read as strings and parsed as doubles, which allows
		        	// fractional heights; a non-numeric entry throws NumberFormatException and
		        	// ends handleLists.
		        	String value = freeboardEntries.getString(i);
		        	
		        	double fbValue = Double.parseDouble(value);
		        	
		        	freeboardValues[i] = DistanceUnits.formatDistance(fbValue, depthUnit);
		        	// The key is the parsed double's text, so an entry of "1" becomes the key
		        	// "1.0".
		        	freeboardKeys[i] = String.valueOf(fbValue);
		        }

		        freeboardEntries.recycle();
		        
		        if(Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "handleLists() freeboardPref defaultValue: " + freeboardDefault);
		        
		        if(freeboardPref != null) {
		        	freeboardPref.setDefaultValue(freeboardDefault);
		        	freeboardPref.setEntries(freeboardValues);
		        	freeboardPref.setEntryValues(freeboardKeys);
	    	    }
	        }
		}
        
	}

	/**
	 * Set in onCreate and used by the preference listener to rebuild the lists.
	 */
	SettingsFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onCreate(savedInstanceState: " + savedInstanceState + ")");

        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        // Enables the up arrow in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        fragment = new SettingsFragment();
        // The fragment replaces the activity's content; commit only schedules the transaction, so
        // the fragment's onCreate runs later.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onSharedPreferenceChanged(prefs: " + prefs + ", key: " + key + ")");

		// Only the two unit keys rebuild the lists; all other keys, including the list preferences
		// themselves, are ignored.
		if(key.equals(getString(R.string.preference_distanceUnitId_key))
			|| key.equals(getString(R.string.preference_depthUnitId_key))) {
			fragment.handleLists();
		}
	}

	@Override
	protected void onStart() {
    	if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onStart()");
		super.onStart();
		// Registered in onStart and removed in onStop, so a restart receives changes again.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
    	if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onStop()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered before super.onStop, matching the registration in onStart.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
	}

}
