/*
 * Confirms an anchor drop with a two-button AlertDialog and passes the answer to the hosting
 * activity. onAttach casts the activity to DropDialogListener and stores it, and each button's
 * click handler then calls onDropConfirmed or onDropCancelled with this fragment.
 */
package net.cydevex.android.anchorwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

public class DropDialogFragment extends DialogFragment {
    private DropDialogListener listener;

    public interface DropDialogListener {
        void onDropCancelled(DialogFragment dialog);

        void onDropConfirmed(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Level 2 is Log.VERBOSE.
        if (Log.isLoggable("DropDialogFragment", 2))
            Log.v("DropDialogFragment", "onCreateDialog(savedInstanceState: " + savedInstanceState + ")");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title and button labels are resource IDs; the positive button confirms and the negative
        // one cancels.
        builder.setTitle(2131624218).setPositiveButton(2131624219, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A click does nothing when no listener was stored.
                if (DropDialogFragment.this.listener != null) {
                    DropDialogFragment.this.listener.onDropConfirmed(DropDialogFragment.this);
                }
            }
        }).setNegativeButton(2131624217, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (DropDialogFragment.this.listener != null) {
                    DropDialogFragment.this.listener.onDropCancelled(DropDialogFragment.this);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        if (Log.isLoggable("DropDialogFragment", 2))
            Log.v("DropDialogFragment", "onAttach(activity: " + activity + ")");
        super.onAttach(activity);
        // A host that does not implement the interface fails here at attach time, with a message
        // naming the activity and the interface, rather than at the first click.
        try {
            this.listener = (DropDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + DropDialogListener.class.getName());
        }
    }
}
