/*
 * Lets the user pick routes in one of two modes chosen by the single_route_selection boolean
 * resource. In single mode a tap reports the route index at once. In multi mode the check boxes
 * edit a copy of the incoming selections, and OK hands both the original and the edited array to
 * the host activity, which is attached in onAttach. Route names and original selections come from
 * the arguments, or from saved state without arguments, and are saved again in
 * onSaveInstanceState.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;


import dorlaren.android.customer.map.R;

public class RouteListDialogFragment extends DialogFragment {
    private RouteListListener mListener;
    private String[] routeNames;
    /**
     * The selections as passed in; never modified here, so they serve as the before-state for OK.
     */
    private boolean[] routeSelections;
    // Working copy of routeSelections, edited by the check boxes
    private boolean[] updatedSelections;

    public interface RouteListListener {
        public void onRouteSelectionOKButtonPressed(boolean[] currentSelections, boolean[] updatedSelections);
        public void onRouteSelectionPressed(int selected);
        public void onRouteSelectionCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (RouteListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RouteListListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onRouteSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments take priority; saved state is read only when the fragment has none.
        Bundle args = getArguments();
        if (args != null) {
            routeNames = args.getStringArray("routeNames");
            routeSelections = args.getBooleanArray("routeSelections");
        } else if (savedInstanceState != null) {
            routeNames = savedInstanceState.getStringArray("routeNames");
            routeSelections = savedInstanceState.getBooleanArray("routeSelections");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Routes");

        // The resource flag decides the mode, so the same fragment behaves differently per build
        // or resource configuration.
        if (getResources().getBoolean(R.bool.single_route_selection)) {
            builder.setItems(routeNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onRouteSelectionPressed(which);
                }
            });
        } else {
            // Cloning keeps routeSelections untouched while the boxes change. Example:
            // routeSelections {true,false}, the user ticks the second route, updatedSelections
            // becomes {true,true}, and OK reports ({true,false},{true,true}). In this mode
            // routeSelections must be non-null and as long as routeNames.
            updatedSelections = routeSelections.clone();
            builder.setMultiChoiceItems(routeNames, updatedSelections, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each toggle writes its state at the row index, so updatedSelections always
                    // mirrors the visible check boxes.
                    updatedSelections[which] = isChecked;
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Sends the untouched original next to the edited copy, so the listener can
                    // work out which routes changed.
                    mListener.onRouteSelectionOKButtonPressed(routeSelections, updatedSelections);
                }
            });
        }
        // Shown in both modes; a Back press or outside tap instead reaches the listener through
        // onCancel.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onRouteSelectionCanceled();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // updatedSelections is not saved, and onCreateDialog clones routeSelections again, so
        // unconfirmed check box edits are lost when the dialog is recreated.
        savedInstanceState.putStringArray("routeNames", routeNames);
        savedInstanceState.putBooleanArray("routeSelections", routeSelections);
    }
}
