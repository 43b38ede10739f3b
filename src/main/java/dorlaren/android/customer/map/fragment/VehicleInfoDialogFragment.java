/*
 * Builds a plain text dialog describing one vehicle from string values passed in the arguments, or
 * from saved state when there are no arguments. A boolean resource picks between two layouts: a
 * "Bus No." title with an "Updated:" line, or a "Vehicle Info" title with labelled fields. Trip,
 * next stop and next stop time lines are added only when non-null and non-empty. The host activity
 * must implement VehicleInfoDialogListener, which is told of both the Cancel button and a cancel
 * of the dialog.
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

public class VehicleInfoDialogFragment extends DialogFragment {

    private VehicleInfoDialogListener mListener;
    private String routeName;
    private String assetName;
    private String nextStopTime;
    private String nextStopName;
    private String tripName;
    private String asOfTime;


    public interface VehicleInfoDialogListener {
        void onVehicleInfoCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (VehicleInfoDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement VehicleInfoDialogListener");
        }
    }

    @Override
    public void onCancel (DialogInterface dialog) {
        mListener.onVehicleInfoCanceled();

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Saved state is consulted only when no arguments were set.
        if(args != null) {
            routeName = args.getString("routeName");
            tripName = args.getString("tripName");
            assetName = args.getString("assetName");
            nextStopTime = args.getString("nextStopTime");
            nextStopName = args.getString("nextStopName");
            asOfTime = args.getString("asOfTime");
        } else if (savedInstanceState != null) {
            routeName = savedInstanceState.getString("routeName");
            tripName = savedInstanceState.getString("tripName");
            assetName = savedInstanceState.getString("assetName");
            nextStopTime = savedInstanceState.getString("nextStopTime");
            nextStopName = savedInstanceState.getString("nextStopName");
            asOfTime = savedInstanceState.getString("asOfTime");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        String labelText = "";
        // A null time becomes one space, so the "Updated:" line shows blank instead of "null"; the
        // space is also what gets saved later.
        if(asOfTime == null) {
            asOfTime = " ";
        }
        if(getResources().getBoolean(R.bool.show_updated)) {
            // Unlike the optional fields, assetName and routeName are concatenated without checks,
            // so a null shows as "null".
            builder.setTitle("Bus No. " + assetName);
            labelText = routeName;

            if(getResources().getBoolean(R.bool.displayTripInfo)) {
                // Both branches skip the trip line when the displayTripInfo resource is false,
                // even if a trip name is present.
                if (tripName != null && !tripName.equals("")) {
                    labelText = labelText + "\n\nTrip: " + tripName;
                }
            }
            if (nextStopName != null && !nextStopName.equals("")) {
                // Example: routeName "R", nextStopName "Main", empty nextStopTime and null
                // asOfTime give "R\n\nNext Stop\nMain\n\nUpdated:  ".
                labelText = labelText + "\n\nNext Stop" + "\n" + nextStopName;
            }
            if (nextStopTime != null && !nextStopTime.equals("")) {
                labelText = labelText + "\n\nat " + nextStopTime;
            }
            labelText = labelText + "\n\nUpdated: " + asOfTime;

        } else {
            builder.setTitle("Vehicle Info");
            // The route label text comes from a string resource, not a literal, unlike the other
            // labels here.
            labelText = "Name: " + assetName + "\n\n" + getResources().getString(R.string.route_label) + " " + routeName;
            if(getResources().getBoolean(R.bool.displayTripInfo)) {
                if (tripName != null && !tripName.equals("")) {
                    labelText = labelText + "\n\nTrip: " + tripName;
                }
            }
            if (nextStopName != null && !nextStopName.equals("")) {
                labelText = labelText + "\n\nNext Stop: " + nextStopName;
            }
            if (nextStopTime != null && !nextStopTime.equals("")) {
                labelText = labelText + "\n\nNext Stop Time: " + nextStopTime;
            }
        }


        // Set the dialog message
        builder.setMessage(labelText);

        // Add action buttons
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A button dismiss does not pass through onCancel, so the listener is
                        // called here too.
                        mListener.onVehicleInfoCanceled();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys mirror those read in onCreateDialog.
        savedInstanceState.putString("routeName", routeName);
        savedInstanceState.putString("tripName", tripName);
        savedInstanceState.putString("assetName", assetName);
        savedInstanceState.putString("nextStopTime", nextStopTime);
        savedInstanceState.putString("nextStopName", nextStopName);
        savedInstanceState.putString("asOfTime", asOfTime);
    }
}
