/*
 * Lists the current alerts for one map, read from the "messages" and "mapId" arguments or
 * otherwise from saved state. The host activity must implement NotificationsListener, and onAttach
 * checks this. Both OK and cancelling with back or a tap outside call onNotificationsCanceled, so
 * the host sees the same event however the dialog closes.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import dorlaren.android.customer.map.shared.NotificationMessage;

public class NotificationsDialogFragment extends DialogFragment {
    private NotificationsListener mListener;
    private ArrayList<NotificationMessage> messages;
    private long mapId;

    public interface NotificationsListener {
        public void onNotificationsCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (NotificationsListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NotificationsListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called for back or a tap outside; the OK button path below reports the same event.
        mListener.onNotificationsCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            // getLong gives 0 when mapId is missing.
            messages = args.getParcelableArrayList("messages");
            mapId = args.getLong("mapId");
        } else if (savedInstanceState != null) {
            messages = savedInstanceState.getParcelableArrayList("messages");
            mapId = savedInstanceState.getLong("mapId");
        }

        // Only messages for this map, or for no particular map, are shown
        StringBuilder text = new StringBuilder();
        // Each shown message becomes its text plus a From/To line, separated by blank lines.
        for (NotificationMessage message : messages) {
            if (appliesToMap(message)) {
                text.append(message.getMessage()).append("\nFrom ").append(message.getEffectiveTimeFormatted())
                        .append(" to ").append(message.getExpirationTimeFormatted()).append("\n\n");
            }
        }
        // When no message applies to this map, a fixed sentence appears instead of an empty
        // dialog.
        if (text.length() == 0) {
            text.append("There are no current notifications.");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Notifications");
        builder.setMessage(text.toString());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onNotificationsCanceled();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private boolean appliesToMap(NotificationMessage message) {
        // Only a "MAP" specifier, in any letter case, restricts a message; then its dataId must
        // equal mapId. A message with specifier "map" and dataId 12 is hidden on map 7. Any other
        // or null specifier is shown on every map.
        if ("MAP".equalsIgnoreCase(message.getDataSpecifier())) {
            return message.getDataId() == mapId;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("messages", messages);
        // Both values are saved so the same filtered list is rebuilt when the fragment is
        // recreated without arguments.
        savedInstanceState.putLong("mapId", mapId);
    }
}
