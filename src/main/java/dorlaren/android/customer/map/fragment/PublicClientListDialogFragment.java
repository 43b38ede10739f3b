/*
 * Shows a pick list of public client names and tells the host activity which name was chosen or
 * that the choice was cancelled. onAttach requires the activity to implement
 * PublicClientListListListener and keeps it as the listener. onCreateDialog takes the names from
 * the arguments, or from saved state when there are no arguments, and onSaveInstanceState stores
 * them again under the same key.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class PublicClientListDialogFragment extends DialogFragment {
    private PublicClientListListListener mListener;
    private String[] publicClientNames;

    public interface PublicClientListListListener {
        public void onPublicClientSelected(String name);
        public void onPublicClientListCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (PublicClientListListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PublicClientListListListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onPublicClientListCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments take priority; saved state is consulted only when no arguments were set.
        Bundle args = getArguments();
        if (args != null) {
            publicClientNames = args.getStringArray("publicClientNames");
        } else if (savedInstanceState != null) {
            publicClientNames = savedInstanceState.getStringArray("publicClientNames");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose your agency");
        // The tapped row index is used to look up the same array that fills the list, so the name
        // reported is the one shown on that row.
        builder.setItems(publicClientNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onPublicClientSelected(publicClientNames[which]);
            }
        });
        // Cancellation reaches the listener by two routes: this button's handler, or onCancel for
        // a Back press or an outside tap.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onPublicClientListCanceled();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArray("publicClientNames", publicClientNames);
    }
}
