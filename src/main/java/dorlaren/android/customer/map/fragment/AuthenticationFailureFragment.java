package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AuthenticationFailureFragment extends DialogFragment {
    private AuthenticationFailureOKSelectedListener mListener;

    public interface AuthenticationFailureOKSelectedListener {
        public void onAuthenticationFailureOKSelected();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (AuthenticationFailureOKSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationFailureOKSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Access denied")
                .setMessage("Access to the schedule service was refused.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onAuthenticationFailureOKSelected();
                    }
                })
                .create();
        // Neither the back key nor a tap outside closes the dialog; only OK does
        setCancelable(false);
        return alertDialog;
    }
}
