package net.cydevex.android.anchorwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment for editing anchorage parameters.
 * 
 */
public class AnchorDialogFragment 
extends DialogFragment 
implements Compass.CompassListener {
	
	/**
	 * Interface to be implemented by Activity to handle interacting with the 
	 * anchor dialog.
	 *
	 */
	public interface AnchorDialogListener {
		void onSave(AnchorDialogFragment dialog);
		void onCancel(AnchorDialogFragment dialog);
	}
	
    private static final String TAG = "AnchorDialogFragment";
    
    /*
     * State
     */
	private AnchorDialogListener listener;
    private Compass compass;
	private boolean activateCompass;
    
	/*
	 * UI components
	 */
	private NumberPicker chainLengthPicker;
	private NumberPicker waterDepthPicker;
	private NumberPicker bearingPicker;
	private NumberPicker freeboardPicker;

	/*
	 * Dialog parameters
	 */
	private DistanceUnits.DistanceUnit measureLength;
	private float chainLength;
	private float waterDepth;
	private int bearing;
	private float freeboard;
	
	/**
	 * Compass activation
	 */
	private void activateCompass() {
		if( Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "activateCompass()");
		if (compass == null) {
			SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			compass = new Compass(sensorManager, getActivity().getWindowManager(), this);
			compass.start();
		}
	}
	
	/**
	 * Compass deactivation.
	 */
	private void deactivateCompass() {
		if( Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "deactivateCompass()");
		if (compass != null) {
			compass.stop();
			compass = null;
		}
	}
	
	/**
	 * Apply the selected values back to the anchor dialog parameters to
	 * transfer them to the caller.
	 */
	private void applyValues() {
		int chainLengthIndex = chainLengthPicker.getValue();
		int waterDepthIndex = waterDepthPicker.getValue();
		int bearingIndex = bearingPicker.getValue();
		int freeboardIndex = freeboardPicker.getValue();
		float chainLengthMeters;
		float waterDepthMeters;
		float freeboardMeters;
		
		// Each picker holds an index into a resource array whose entries are in the selected unit;
		// the entry is read back and converted to meters. The TypedArray must be recycled after
		// use.
		TypedArray lengthValues = getResources().obtainTypedArray(
				measureLength == DistanceUnits.DistanceUnit.IMPERIAL ? 
						R.array.anchor_length_imperial : 
							R.array.anchor_length_metric);
		chainLengthMeters = getConvertedValue(lengthValues, chainLengthIndex);
		lengthValues.recycle();

		TypedArray depthValues = getResources().obtainTypedArray(
				measureLength == DistanceUnits.DistanceUnit.IMPERIAL ? 
						R.array.water_depth_imperial : 
							R.array.water_depth_metric);
		waterDepthMeters = getConvertedValue(depthValues, waterDepthIndex);
		depthValues.recycle();

		TypedArray freeboardValues = getResources().obtainTypedArray(
				measureLength == DistanceUnits.DistanceUnit.IMPERIAL ? 
						R.array.anchor_freeboard_imperial : 
							R.array.anchor_freeboard_metric);
		freeboardMeters = getConvertedValue(freeboardValues, freeboardIndex);
		freeboardValues.recycle();
		
		setChainLength(chainLengthMeters);
		setWaterDepth(waterDepthMeters);
		// The bearing picker holds an index into 10-degree steps, so index 27 is stored as 270
		// degrees.
		setBearing(bearingIndex * 10);
		setFreeboard(freeboardMeters);
	}
	
	/**
	 * Create a list of strings covering the given range with the given increment.
	 * 
	 * @param from beginning of the range
	 * @param to end of the range
	 * @param increment size of the range increment
	 * @param suffix string appended to each value (e.g. unit)
	 * @return an ordered array of number strings covering the requested range with the given increment and the selected unit
	 */
	private String[] createRangeStrings(int from, int to, int increment, String suffix) {
		// The array size counts both ends of the range: 0 to 350 in steps of 10 gives 350 / 10 + 1
		// = 36 entries. A zero increment would divide by zero.
		String[] result = new String[(to - from) / increment + 1];
		
		for(int i = from; i <= to; i += increment) {
			result[(i - from) / increment] = String.valueOf(i) + suffix;
		}
		
		return result;
	}
	
	/**
	 * Creates readable strings from a resource array of distances
	 * given in the preferred unit of measure.
	 * 
	 * @param values array of distance values
	 * @return the formatted distance strings
	 */
	private String[] createUnitStrings(TypedArray values) {
		String[] result = new String[values.length()];
		
		for(int i = 0; i < values.length(); i++) {
			// A null or empty resource entry is shown as a zero distance instead of failing to
			// parse.
			Float distance = 0f;
			String value = values.getString(i);
			if(value != null && value.length() > 0) {
				distance = Float.parseFloat(value);
			}
			result[i] = DistanceUnits.formatDistance(distance, measureLength);
		}
		
		return result;
	}
	
	/**
	 * Returns the distance value at the given index, converted to SI (meters) from the 
	 * given unit of measure.
	 * 
	 * @param values array of distance entries from the resources
	 * @param index index of the selected value
	 * @return the converted distance in meters
	 */
	private float getConvertedValue(TypedArray values, int index) {
		// An index past the end of the array yields 0 meters rather than throwing.
		if(values.length() > index) {
			return (float) DistanceUnits.toMeters(Float.parseFloat(values.getString(index)), measureLength);
		} else {
			return 0;
		}
	}
	
	/**
	 * Finds the matching index in the resource array for the given value.
	 * 
	 * @param values resource array
	 * @param value value to look for (in default metric unit)
	 * @return index of the first entry matching or exceeding the value, 0 if none does
	 */
	private int findIndex(TypedArray values, float value) {
		// The stored value is in meters; it is converted to the display unit before comparing
		// against the resource entries.
		float distance = (float) DistanceUnits.fromMeters(value, measureLength);
		int result = 0;
		for (int i = 0; i < values.length(); i++) {
			String data = values.getString(i);
			// Entries within 0.01 of the value count as a match to absorb rounding from unit
			// conversion; otherwise the first larger entry is taken. A value above every entry
			// falls back to index 0.
			if(Math.abs(distance - Float.parseFloat(data)) <= 0.01) {
				result = i;
				break;
			} else if(distance <= Float.parseFloat(data)) {
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onAttach(Activity activity) {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onAttach(activity: " + activity + ")");
		super.onAttach(activity);
        // The hosting activity must implement AnchorDialogListener; otherwise attaching fails with
        // a message naming the required interface.
        try {
            listener = (AnchorDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + AnchorDialogListener.class.getName());
        }
	}

	@Override
	public void onBearingChanged(float adjustedBearing) {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onBearingChanged(bearing: " + adjustedBearing + ")");
    	// The compass bearing is mapped to a picker index in 10-degree steps and clamped to the
    	// last entry; for example 347.5 gives 34, and 355 would give 35 but is clamped to 35 only
    	// if the list has 36 entries (0..350).
    	int value = (int) Math.min(adjustedBearing / 10, bearingPicker.getDisplayedValues().length - 1);
    	Log.i(TAG, "setValue(bearing: " + value + ")");
    	bearingPicker.setValue(value);
	}

	@Override
	public void onPitchRollChanged(float pitch, float roll) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	if( Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onCreateDialog(savedInstanceState: " + savedInstanceState + ")");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.anchor_dialog, (ViewGroup) getView(), false);

		builder.setView(root);
		builder.setTitle(R.string.dialog_anchor_title)
				.setPositiveButton(R.string.dialog_anchor_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						applyValues();
						if(listener != null) listener.onSave(AnchorDialogFragment.this);
					}
				}).setNegativeButton(R.string.dialog_anchor_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(listener != null) listener.onCancel(AnchorDialogFragment.this);
			}
		});
		
		// Create the AlertDialog object and return it
		Bundle args = getArguments();
		AlertDialog dialog = builder.create();
		// Every argument is optional; a missing key keeps the field's current value, so a default
		// unit or zero length may remain.
		if(args.containsKey("measureLength")) {
			measureLength = DistanceUnits.DistanceUnit.fromLabel(args.getString("measureLength"));
		}
		if(args.containsKey("waterDepth")) {
			waterDepth = args.getFloat("waterDepth");
		}
		if(args.containsKey("chainLength")) {
			chainLength = args.getFloat("chainLength");
		}
		if(args.containsKey("bearing")) {
			bearing = args.getInt("bearing");
		}
		if(args.containsKey("freeboard")) {
			freeboard = args.getFloat("freeboard");
		}
		if(args.containsKey("activateCompass")) {
			activateCompass = args.getBoolean("activateCompass");
		}
    	if( Log.isLoggable(TAG, Log.VERBOSE)) { 
    		Log.v(TAG, "onCreateDialog() args measureLength: " + measureLength);
    		Log.v(TAG, "onCreateDialog() args waterDepth: " + waterDepth);
    		Log.v(TAG, "onCreateDialog() args chainLength: " + chainLength);
    		Log.v(TAG, "onCreateDialog() args bearing: " + bearing);
    		Log.v(TAG, "onCreateDialog() args freeboard: " + freeboard);
    		Log.v(TAG, "onCreateDialog() args activateCompass: " + activateCompass);
    	}
    	
    	chainLengthPicker = root.findViewById(R.id.anchorChainLength);
    	waterDepthPicker = root.findViewById(R.id.waterDepth);
    	bearingPicker = root.findViewById(R.id.anchorBearing);
    	freeboardPicker = root.findViewById(R.id.freeboard);

		TypedArray anchorLengthValues = getResources().obtainTypedArray(
				measureLength == DistanceUnits.DistanceUnit.IMPERIAL ? 
						R.array.anchor_length_imperial : 
							R.array.anchor_length_metric);
    	String[] anchorLengthStrings = createUnitStrings(anchorLengthValues);
		int anchorLengthIndex = findIndex(anchorLengthValues, chainLength);
    	anchorLengthValues.recycle();
    	// Displayed values must be set before the max value, because the picker checks that its
    	// range fits the displayed array.
    	chainLengthPicker.setDisplayedValues(anchorLengthStrings);
    	chainLengthPicker.setMinValue(0);
    	chainLengthPicker.setMaxValue(anchorLengthStrings.length - 1);
    	chainLengthPicker.setValue(anchorLengthIndex);

		TypedArray depthValues = getResources().obtainTypedArray(
				measureLength == DistanceUnits.DistanceUnit.IMPERIAL ? 
						R.array.water_depth_imperial : 
							R.array.water_depth_metric);
    	String[] depthStrings = createUnitStrings(depthValues);
		int depthIndex = findIndex(depthValues, waterDepth);
    	depthValues.recycle();
    	waterDepthPicker.setDisplayedValues(depthStrings);
    	waterDepthPicker.setMinValue(0);
    	waterDepthPicker.setMaxValue(depthStrings.length - 1);
    	waterDepthPicker.setValue(depthIndex);
    	
		String[] bearingStrings = createRangeStrings(0, 350, 10, "\u00b0");
    	bearingPicker.setDisplayedValues(bearingStrings);
    	bearingPicker.setMinValue(0);
    	bearingPicker.setMaxValue(bearingStrings.length - 1);
    	// The stored bearing is in degrees and is reduced to a 10-degree index, clamped to the
    	// last entry.
    	bearingPicker.setValue(Math.min(bearing / 10, (bearingStrings.length - 1)));
    	// While the compass drives the bearing, the picker is disabled so manual input does not
    	// fight the sensor updates.
    	if(activateCompass) bearingPicker.setEnabled(false);
    	
		TypedArray freeboardValues = getResources().obtainTypedArray(
				measureLength == DistanceUnits.DistanceUnit.IMPERIAL ? 
						R.array.anchor_freeboard_imperial : 
							R.array.anchor_freeboard_metric);
    	String[] freeboardStrings = createUnitStrings(freeboardValues);
		int freeboardIndex = findIndex(freeboardValues, freeboard);
    	freeboardValues.recycle();
    	freeboardPicker.setDisplayedValues(freeboardStrings);
    	freeboardPicker.setMinValue(0);
    	freeboardPicker.setMaxValue(freeboardStrings.length - 1);
    	freeboardPicker.setValue(freeboardIndex);
    	
    	// The compass is started only after the bearing picker exists, since its callback writes
    	// to that picker.
    	if(activateCompass) activateCompass();

    	Toast.makeText(dialog.getContext(), R.string.compass_key_hint, Toast.LENGTH_SHORT).show();
    	
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		// The compass sensor listener is stopped before the superclass call so no updates reach a
		// dismissed dialog.
		if (compass != null) {
			deactivateCompass();
		}
		super.onDestroyView();
	}

	/**
	 * Get the selected bearing.
	 * 
	 * @return the bearing
	 */
	public int getBearing() {
		return bearing;
	}
	
	/**
	 * Get the selected chain length.
	 * 
	 * @return the chain length
	 */
	public float getChainLength() {
		return chainLength;
	}
	
	/**
	 * Get the selected freeboard.
	 * 
	 * @return the freeboard
	 */
	public float getFreeboard() {
		return freeboard;
	}
	
	/**
	 * Get the selected water depth;
	 * 
	 * @return the water depth
	 */
	public float getWaterDepth() {
		return waterDepth;
	}
	
	/**
	 * Set the bearing to preset.
	 * 
	 * @param bearing the bearing
	 */
	public void setBearing(int bearing) {
		this.bearing = bearing;
	}
	
	/**
	 * Set the chain length to preset.
	 * 
	 * @param chainLength the chain length
	 */
	public void setChainLength(float chainLength) {
		this.chainLength = chainLength;
	}
	
	/**
	 * Set the freeboard to preset.
	 * 
	 * @param freeboard the freeboard
	 */
	public void setFreeboard(float freeboard) {
		this.freeboard = freeboard;
	}
	
	/**
	 * Set the water depth to preset.
	 * 
	 * @param waterDepth the water depth
	 */
	public void setWaterDepth(float waterDepth) {
		this.waterDepth = waterDepth;
	}
}
