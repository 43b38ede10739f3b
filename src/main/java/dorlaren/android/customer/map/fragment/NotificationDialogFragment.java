/*
 * Shows a single pushed alert text in a dialog whose OK button only closes it. The text comes from
 * the fragment arguments, and otherwise from the saved state, where onSaveInstanceState stores it.
 */
package dorlaren.android.customer.map.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class NotificationDialogFragment extends DialogFragment {
    private String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments survive fragment recreation, so saved state is consulted only when no
        // arguments were set.
        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
        } else if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Notification");
        builder.setMessage(message);
        // The button only closes the dialog
        builder.setPositiveButton("OK", null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that a fragment recreated without arguments can restore the text.
        savedInstanceState.putString("message", message);
    }
}
