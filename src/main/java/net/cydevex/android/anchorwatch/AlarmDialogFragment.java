/*
 * Shows a modal dialog where the user edits the anchor alarm settings: drift radius, alarm on or
 * off with a ringtone, and SMS on or off with a phone number. onCreateDialog reads the starting
 * values from the fragment arguments, fills the widgets and wires the ringtone button to the
 * system ringtone picker. Results from that picker and from the contact picker come back through
 * onActivityResult and change only widgets or pickedRingtone. Pressing OK runs saveSettings and
 * then calls the host activity, which onAttach stored as the listener, so the host reads the
 * confirmed values through the getters; Cancel only calls the host.
 */
package net.cydevex.android.anchorwatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

public class AlarmDialogFragment extends DialogFragment
{
    // TAGs
    private static final String TAG = "AlarmDialogFragment";
    /**
     * Working copies of the settings, filled from the argument keys in onCreateDialog; a missing
     * key leaves 0, false or null.
     */
    private boolean smsEnabled;
    private boolean alarmEnabled;
    private TextView ringtoneTitleView;
    private String smsNumber;
    private int driftRadius;
    private String alarmRingtone;
    /**
     * Ringtone URI string returned by the system picker; it stays null until a pick succeeds, and
     * saveSettings then falls back to alarmRingtone.
     */
    private String pickedRingtone;
    /**
     * Host activity cast in onAttach; both button handlers check it for null before calling back.
     */
    private AlarmDialogListener listener;
    private NumberPicker driftRadiusPicker;
    private EditText smsNumberField;
    private ToggleButton smsToggle;
    private ToggleButton alarmToggle;
    private Button ringtoneButton;
    /**
     * Section shown only under one hard-coded package name; otherwise it is made invisible, which
     * keeps its space in the layout.
     */
    private RelativeLayout appOnlyLayout;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface AlarmDialogListener {
        /**
         * AlarmDialog button was pressed, the user confirmed the alarm settings.
         * @param dialog
         */
        public void onAlarmConfirmed(AlarmDialogFragment dialog);

        /**
         * AlarmDialog button was pressed, the user does not want to change the alarm settings.
         * @param dialog
         */
        public void onAlarmCancelled(AlarmDialogFragment dialog);
    }

    /**
     * Reads every widget and copies the values into the fields that the getters expose; called
     * only from the OK handler, before the listener is told.
     */
    private void saveSettings() {
        int radius = driftRadiusPicker.getValue();
        boolean alarmOn = alarmToggle.isChecked();
        boolean smsOn = smsToggle.isChecked();
        String number = smsNumberField.getText().toString();

        // make sure we have the permission to send SMS to this number
        if (smsOn && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Asks for SEND_SMS only when SMS is switched on and the permission is not yet
            // granted. The request returns at once, so the values below are stored whatever the
            // user answers.
            String[] permissions = new String[]{Manifest.permission.SEND_SMS};
            ActivityCompat.requestPermissions(getActivity(), permissions, 2);
        }
        // Fields are copied from the widgets only on OK, so the getters return the values loaded
        // from the arguments until the user confirms. The ringtone is the one that the picker
        // returned to onActivityResult, if any.
        setDriftRadius(radius);
        setAlarmEnabled(alarmOn);
        setAlarmRingtone(pickedRingtone != null ? pickedRingtone : alarmRingtone);
        setSmsEnabled(smsOn);
        setSmsNumber(number);
    }

    /**
     * Resolves a ringtone URI string to its display title through RingtoneManager; returns null
     * when the string is null or no ringtone is found for it, which leaves the title view empty.
     */
    private String getRingtoneTitle(String ringtoneUri) {
        if (ringtoneUri != null) {
            Uri uri = Uri.parse(ringtoneUri);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this.getActivity(), uri);
                if (ringtone != null) {
                    return ringtone.getTitle(this.getActivity());
                }
            }
        }
        return null;
    }

    /**
     * Starts the system contact picker limited to phone entries; the chosen contact comes back to
     * onActivityResult under request code 1001.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 1001);
    }

    private void setAlarmEnabled(boolean enabled) {
        this.alarmEnabled = enabled;
    }

    private void setAlarmRingtone(String ringtone) {
        this.alarmRingtone = ringtone;
    }

    private void setDriftRadius(int range) {
        this.driftRadius = range;
    }

    private void setSmsEnabled(boolean enabled) {
        this.smsEnabled = enabled;
    }

    private void setSmsNumber(String number) {
        this.smsNumber = number;
    }

    /**
     * Handles only request code 1: when its first permission is granted the contact picker opens,
     * and any other code falls through the switch with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                }
                break;
            }
        }
    }

    /**
     * Builds the AlertDialog around the inflated view, loads the settings from the arguments and
     * pushes them into the widgets. The widget lookups come after builder.create(), but on the
     * same view object, so they still reach the dialog's content. Arguments must be set before the
     * dialog is shown, because args is used without a null check.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCreateDialog(savedInstanceState: " + savedInstanceState + ")");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // Get the layout inflater
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // Inflated without attaching to a parent; the builder makes it the dialog's content.
        final View dialogView = inflater.inflate(R.layout.password_warning, (ViewGroup)this.getView(), false);
        builder.setView(dialogView);

        // Set the action buttons
        builder.setTitle(R.string.alarm_settings)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                saveSettings();
                // saveSettings runs first, so the getters already return the new values when
                // onAlarmConfirmed is called.
                if (listener != null) {
                    listener.onAlarmConfirmed(AlarmDialogFragment.this);
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel saves nothing; the getters keep returning the values loaded from the
            // arguments.
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                if (listener != null) {
                    listener.onAlarmCancelled(AlarmDialogFragment.this);
                }
            }
        });

        Bundle args = this.getArguments();
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        driftRadiusPicker = dialogView.findViewById(R.id.drift_radius_picker);
        alarmToggle = dialogView.findViewById(R.id.alarm_button_on);
        ringtoneTitleView = dialogView.findViewById(R.id.ringtone_title);
        ringtoneButton = dialogView.findViewById(R.id.ringtone_button);
        appOnlyLayout = dialogView.findViewById(R.id.app_only);
        // Hides the app-only section whenever the running package name differs from the hard-coded
        // one.
        if (!this.getContext().getPackageName().equals("net.fs.android.anchorwatch")) {
            appOnlyLayout.setVisibility(View.INVISIBLE);
        }
        smsToggle = dialogView.findViewById(R.id.sms_button_on);
        smsNumberField = dialogView.findViewById(R.id.sms_number);

        // Each key is optional. The ringtone URI is read from the "alarmNumber" key, so a caller
        // that wants a preset ringtone must put it there.
        if (args.containsKey("driftRadius")) {
            this.driftRadius = args.getInt("driftRadius");
        }
        if (args.containsKey("alarmEnabled")) {
            this.alarmEnabled = args.getBoolean("alarmEnabled");
        }
        if (args.containsKey("alarmNumber")) {
            this.alarmRingtone = args.getString("alarmNumber");
        }
        if (args.containsKey("smsEnabled")) {
            this.smsEnabled = args.getBoolean("smsEnabled");
        }
        if (args.containsKey("smsNumber")) {
            this.smsNumber = args.getString("smsNumber");
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCreateDialog() args driftRadius: " + this.driftRadius);
            Log.v(TAG, "onCreateDialog() args alarmEnabled: " + this.alarmEnabled);
            Log.v(TAG, "onCreateDialog() args alarmRingtone: " + this.alarmRingtone);
            Log.v(TAG, "onCreateDialog() args smsEnabled: " + this.smsEnabled);
            Log.v(TAG, "onCreateDialog() args smsNumber: " + this.smsNumber);
        }

        // The picker accepts only 5 to 300. A stored radius outside that range, such as the
        // default 0 when "driftRadius" is absent, is clamped here (NumberPicker would wrap it),
        // so saving returns the clamped value.
        driftRadiusPicker.setMinValue(5);
        driftRadiusPicker.setMaxValue(300);
        driftRadiusPicker.setValue(Math.max(5, Math.min(300, this.driftRadius)));

        alarmToggle.setChecked(this.alarmEnabled);
        // With no ringtone passed in, the title view keeps the layout's own text.
        if (this.alarmRingtone != null) {
            ringtoneTitleView.setText(getRingtoneTitle(this.alarmRingtone));
        }

        smsToggle.setChecked(this.smsEnabled);
        // A null smsNumber gives an empty field, so pressing OK then stores an empty string rather
        // than null.
        smsNumberField.setText(this.smsNumber);

        // Opens the system alarm ringtone picker with the silent entry hidden and the default
        // entry offered; the choice comes back to onActivityResult as request code 1002.
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                startActivityForResult(ringtonePickerIntent, 1002);
            }
        });

        return alertDialog;
    }

    public String getAlarmRingtone() {
        return this.alarmRingtone;
    }

    public int getDriftRadius() {
        return this.driftRadius;
    }

    public String getSmsNumber() {
        return this.smsNumber;
    }

    public boolean isAlarmEnabled() {
        return this.alarmEnabled;
    }

    public boolean isSmsEnabled() {
        return this.smsEnabled;
    }

    /**
     * Dispatches picker results by request code, ignoring any result other than RESULT_OK and any
     * other code. For a contact (1001) it looks up the picked contact and writes text into the SMS
     * field; for a ringtone (1002) it records the URI in pickedRingtone and shows its title.
     * Neither branch changes the saved settings; only OK does that.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG,
                "onActivityResult(requestCode: "
                + requestCode
                + ", resultCode: "
                + resultCode
                + ", data: "
                + data
                + ")");
        }
        // if from Contacts
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            Cursor cursor = null;
            Cursor phones = null;
            // The selection keeps only contacts that have a phone number, so picking one without a
            // number returns no rows and leaves the field unchanged.
            String[] projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER};
            try {
                String phoneNo = null;
                String name = null;

                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG,
                        "onActivityResult(...) data: "
                        + data.getDataString());
                }
                cursor = this.getActivity().getContentResolver().query(data.getData(), projection, "has_phone_number=1", null, null);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG,
                        "onActivityResult(...) cursor "
                        + cursor);
                }
                // For each row the display name is written first and then replaced by the number
                // if the phone query finds one; with several rows the last row decides the field's
                // text.
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG,
                            "onActivityResult(...) contactId "
                            + contactId);
                        Log.v(TAG,
                            "onActivityResult(...) name "
                            + name);
                    }

                    smsNumberField.setText(name);
                    // Looks up the phone table with the contact's id as the bound selection
                    // argument and uses only the first row it returns.
                    phones = this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[] {contactId},
                        null);
                    Log.v(TAG, "phones " + phones);
                    if (phones.moveToNext()) {
                        int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        Log.v(TAG, "phoneType " + type);
                        phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Strips all whitespace, so "12 34 56" becomes "123456".
                        phoneNo = phoneNo.replaceAll("\\s", "");
                        smsNumberField.setText(phoneNo);
                    }
                }

            } catch (NullPointerException e) {
                // A null met anywhere in the lookup, such as missing intent data or a null cursor,
                // ends up here; the field keeps whatever text was already written.
                Log.e(TAG, "Error trying to get Contacts.");
            } finally {
                // Both cursors are closed whether the lookup finished or threw.
                if (phones != null) {
                    phones.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            // A null URI leaves both pickedRingtone and the title untouched.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                pickedRingtone = uri.toString();
                // The raw URI is shown first so the title view is not left stale if the ringtone
                // can't be resolved; a resolved ringtone then replaces it with its title.
                ringtoneTitleView.setText(uri.toString());
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                if (ringtone != null) {
                    ringtoneTitleView.setText(ringtone.getTitle(getActivity()));
                }
            }
        }
    }

    /**
     * Stores the host activity as the listener. A host that does not implement AlarmDialogListener
     * fails here with a ClassCastException naming the host and the interface, instead of failing
     * later on a button press.
     */
    @Override
    public void onAttach(Activity activity) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG,
                "onAttach(activity: "
                + activity
                + ")");
        }
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AlarmDialogListener so we can send events to the host
            listener = (AlarmDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                + " must implement "
                + AlarmDialogListener.class.getName());
        }
    }
}
