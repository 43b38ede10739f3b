/*
 * Lists stop names in a dialog and reports the position of the tapped stop, or a cancellation, to
 * the host activity, which onAttach requires to implement StopListListener. onCreateDialog reads
 * the names from the arguments, or from saved state when there are no arguments, and
 * onSaveInstanceState stores them again under the same key.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class StopListDialogFragment extends DialogFragment {
    private StopListListener mListener;
    private String[] stopNames;

    public interface StopListListener {
        public void onStopListStopSelected(int index);
        public void onStopListCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (StopListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement StopListListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onStopListCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments take priority; saved state is used only when no arguments exist.
        Bundle args = getArguments();
        if (args != null) {
            stopNames = args.getStringArray("stopNames");
        } else if (savedInstanceState != null) {
            stopNames = savedInstanceState.getStringArray("stopNames");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Stops");
        // The listener gets the row position rather than the name, so the caller must map it
        // against the same ordering of stops it passed in.
        builder.setItems(stopNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onStopListStopSelected(which);
            }
        });
        // Cancellation arrives either through this button or, for Back and outside taps, through
        // onCancel.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onStopListCanceled();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the key onCreateDialog reads back when no arguments are present.
        savedInstanceState.putStringArray("stopNames", stopNames);
    }
}
