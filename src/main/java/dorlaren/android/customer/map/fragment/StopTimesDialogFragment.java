/*
 * Shows the schedule for one stop in a dialog: a stop name header, then a list of route times. The
 * dialog's data comes from the fragment arguments, or from saved state only when there are no
 * arguments, and onSaveInstanceState writes back the same five keys. The host activity must
 * implement StopTimesDialogListener; it receives the stop offset when directions are chosen, and a
 * cancel event from both the Cancel button and a cancel of the dialog.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import dorlaren.android.customer.map.R;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;

public class StopTimesDialogFragment extends DialogFragment {
    /**
     * Assigned in onAttach; the dialog callbacks use it without a null check, so they rely on the
     * fragment being attached.
     */
    private StopTimesDialogListener mListener;
    /**
     * Read from the bundle and handed back unchanged to onStopTimesNavigationSelected, so the host
     * can tell which stop the dialog was opened for.
     */
    private int stopOffset;
    private String stopName;
    private boolean googleNavigationInstalled;
    private String[] routeNames;
    private FormattedStopSchedule[] stopSchedules;



    public interface StopTimesDialogListener {
        public void onStopTimesNavigationSelected(int stopOffset);
        public void onStopTimesCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (StopTimesDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement StopTimesDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onStopTimesCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Arguments take precedence: if they exist, savedInstanceState is not read at all.
        if (args != null) {
            routeNames = args.getStringArray("routeNames");
            stopName = args.getString("stopName");
            stopOffset = args.getInt("stopOffset");
            googleNavigationInstalled = args.getBoolean("googleNavigationInstalled");
            Parcelable[] parcelables = args.getParcelableArray("stopSchedules");
            if (parcelables != null) {
                // getParcelableArray returns Parcelable[], so copyOf builds a
                // FormattedStopSchedule[] of the same length. An element of any other type throws
                // ArrayStoreException here.
                stopSchedules = Arrays.copyOf(parcelables, parcelables.length, FormattedStopSchedule[].class);
            }
        } else if (savedInstanceState != null) {
            stopOffset = savedInstanceState.getInt("stopOffset");
            stopName = savedInstanceState.getString("stopName");
            routeNames = savedInstanceState.getStringArray("routeNames");
            stopSchedules = (FormattedStopSchedule[]) savedInstanceState.getParcelableArray("stopSchedules");
            googleNavigationInstalled = savedInstanceState.getBoolean("googleNavigationInstalled");
        }
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();


        View currentView = inflater.inflate(R.layout.stop_times, null);

        TextView stopNameView = (TextView) currentView.findViewById(R.id.stopTimeStopName);
        // String.valueOf turns a missing stop name into the text "null" rather than failing.
        stopNameView.setText(String.valueOf(stopName));

        ListView tripListView = (ListView) currentView.findViewById(R.id.trip_list);


        // The adapter gets the raw route names and schedules plus four display flags read from
        // boolean resources; stopSchedules may still be null if the bundle had none.
        StopTimeAdapter stopTimeAdapter = new StopTimeAdapter(getActivity(), android.R.layout.simple_list_item_1,
                routeNames, stopSchedules, getResources().getBoolean(R.bool.displayTripInfo), getResources().getBoolean(R.bool.show_arrivals),
                getResources().getBoolean(R.bool.show_updated), getResources().getBoolean(R.bool.hideDepartingTowards));

        tripListView.setAdapter(stopTimeAdapter);



        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
        builder.setView(currentView);


        // Add action buttons
        if(googleNavigationInstalled) {
            // The directions button only exists when the caller reports navigation as installed;
            // otherwise only Cancel is shown.
            builder.setPositiveButton("Directions to Stop", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.onStopTimesNavigationSelected(stopOffset);
                        }
                    });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing through a button does not go through onCancel, so the cancel
                        // event is sent here as well.
                        mListener.onStopTimesCanceled();

                    }
                });


        // Create the AlertDialog object and return it
        return builder.create();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read in onCreateDialog's saved-state branch, or restored dialogs
        // come up empty.
        savedInstanceState.putStringArray("routeNames", routeNames);
        savedInstanceState.putParcelableArray("stopSchedules", stopSchedules);
        savedInstanceState.putString("stopName", stopName);
        savedInstanceState.putInt("stopOffset", stopOffset);
        savedInstanceState.putBoolean("googleNavigationInstalled", googleNavigationInstalled);
    }



}
