/*
 * Asks whether the user wants walking or driving directions to a stop and reports the choice
 * together with that stop's offset. onAttach keeps the host activity as the
 * WalkingOrDrivingDirectionsListener. onCreateDialog restores stopOffset from the arguments, or
 * from saved state when there are no arguments, and onSaveInstanceState stores it under the same
 * key. Cancellation is reported both from the Cancel button and from onCancel.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class WalkingOrDrivingDirectionsListDialogFragment extends DialogFragment {
    private WalkingOrDrivingDirectionsListener mListener;
    /**
     * Stays 0 if neither arguments nor saved state are present; Bundle.getInt also returns 0 for a
     * missing key.
     */
    private int stopOffset;

    public interface WalkingOrDrivingDirectionsListener {
        // directionListenerType: 0 = walking, 1 = driving
        public void onDirectionsListenerTypeSelected(int stopOffset, int directionListenerType);
        public void onDirectionsListenerSelectionCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (WalkingOrDrivingDirectionsListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement WalkingOrDrivingDirectionsListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onDirectionsListenerSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            // Arguments take priority over saved state.
            stopOffset = args.getInt("stopOffset");
        } else if (savedInstanceState != null) {
            stopOffset = savedInstanceState.getInt("stopOffset");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Directions to Stop");
        // The row position is the direction type: "Walking" at 0 and "Driving" at 1 match the 0 =
        // walking, 1 = driving rule in the listener interface, so reordering these labels changes
        // the meaning of the values sent.
        builder.setItems(new String[] {"Walking", "Driving"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // stopOffset is passed back unchanged, so the host knows which stop the directions
                // are for.
                mListener.onDirectionsListenerTypeSelected(stopOffset, which);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDirectionsListenerSelectionCanceled();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the key onCreateDialog reads when the fragment has no arguments.
        savedInstanceState.putInt("stopOffset", stopOffset);
    }
}
