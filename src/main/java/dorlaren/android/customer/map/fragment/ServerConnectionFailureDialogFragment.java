/*
 * Shows a dialog that the user cannot dismiss after a server request fails, offering Cancel or Try
 * again, and reports the choice to the host activity through
 * ServerConnectionFailureButtonListener. onCreateDialog fills the retry fields from the fragment
 * arguments, or from saved state when there are no arguments. The loader number decides what Try
 * again sends back: route, stop and offset, or the client name. onSaveInstanceState writes the
 * same five keys that onCreateDialog reads.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import dorlaren.android.customer.map.OnTimeActivity;
import dorlaren.android.customer.map.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {
    // If an error occurs with the server, this fragment allows the user to try to reconnect to the server or not
    private long[] routeId = null;
    /**
     * The defaults (no route ids, zero stop id, null name) remain only if neither the arguments nor the saved state
     * supply values.
     */
    private Long stopId = Long.valueOf(0);
    private int stopOffset = 0;
    private String clientName = null;
    private int loader = 0;
    private ServerConnectionFailureButtonListener mListener;
    /**
     * Called when a fragment is first attached
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            mListener = (ServerConnectionFailureButtonListener) activity;
        }
        catch (ClassCastException e) {
            // The calling activity must implement this fragment's callback interface to pass events back to the activity
            throw new ClassCastException(activity.toString() + " must implement ServerConnectionFailureButtonListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read the state from the arguments, or else from the saved state
        Bundle args = getArguments();
        // Arguments take priority, so the saved-state branch is used only when the fragment was
        // created without arguments.
        if(args != null) {
            this.routeId = args.getLongArray("routeId");
            this.stopId = args.getLong("stopId");
            this.stopOffset = args.getInt("stopOffset");
            this.loader = args.getInt("loader");
            this.clientName = args.getString("clientName");

        }
        else
        {
            if(savedInstanceState != null)
            {
                this.routeId = savedInstanceState.getLongArray("routeId");
                this.stopId = savedInstanceState.getLong("stopId");
                this.stopOffset = savedInstanceState.getInt("stopOffset");
                this.loader = savedInstanceState.getInt("loader");
                this.clientName = savedInstanceState.getString("clientName");
            }
        }

        // Cancel is put on the positive button and Try again on the negative one, so the labels,
        // not the button roles, tell the user which is which.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                // Set title, message, can not cancel properties
                .setTitle(getString(R.string.server_connection_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.server_connection_error_message))

                // Set up the cancel button click listener
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                            // Only the loader number goes back on cancel, so the listener must
                            // know from that value alone which request was abandoned.
                            mListener.onServerConnectionFailureCancelSelected(loader);
                    }

                })

                // Set up the try again button click listener
                .setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A fresh bundle is built for each retry and always carries "loader"; the
                        // other keys depend on the branch below, so the listener must check the
                        // loader before reading them.
                        Bundle args = new Bundle();
                        args.putInt("loader", loader);
                        // The stop-times loader retries by route and stop, the others by client name
                        if(loader == OnTimeActivity.FORECASTING_UPDATE_REQUEST_LOADER)
                        {
                            args.putLongArray("routeId", routeId);
                            args.putLong("stopId", stopId);
                            args.putInt("stopOffset", stopOffset);
                        }
                        else
                        {
                            args.putString("clientName", clientName);
                        }
                        mListener.onServerConnectionFailureTryAgainSelected(args);
                    }
                })
                .create();
        // Set on the fragment as well as on the builder, so neither the back key nor a tap outside
        // closes the dialog; only the two buttons do.
        setCancelable(false);
        return alertDialog;
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onCreateDialog reads, so a recreated dialog without arguments
        // retries the same request.
        outState.putLongArray("routeId", routeId);
        outState.putLong("stopId", stopId);
        outState.putInt("stopOffset", stopOffset);
        outState.putInt("loader", loader);
        outState.putString("clientName", clientName);
    }


    /*
    * A callback interface that all activities containing this fragment must implement
    * Enables the fragment to pass events to its calling activity
    */
    public interface ServerConnectionFailureButtonListener {
        /**
         * Callback for when an event has been triggered by the fragment
         */
        public void onServerConnectionFailureCancelSelected(int loader);

        /**
         * Callback for when an event has been triggered by the fragment
         */
        public void onServerConnectionFailureTryAgainSelected(Bundle args);
    }
}
