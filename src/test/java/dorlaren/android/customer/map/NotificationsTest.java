/*
 * Drives the rider-facing message features through Robolectric: the menu's list of current
 * messages, push alerts handed to the messaging service while the activity is in front or paused,
 * and the list fragment fed directly with parcelled arguments. The helpers read a dialog's message
 * text only once the dialog is showing, after checking that its arguments hold no file
 * descriptors. Every check therefore runs on rendered text and not on fragment fields. The second
 * test gives the list a map id of 101 and checks which messages are kept and in what order they
 * appear.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import dorlaren.android.customer.map.fragment.NotificationsDialogFragment;
import dorlaren.android.customer.map.shared.NotificationMessage;

public class NotificationsTest extends AppTestBase {
    /**
     * Expected to lead the menu's list, ahead of the map-specific message below.
     */
    private static final String ALL = "Holiday service: all routes run every 20 minutes.";
    private static final String MAP_101 = "Detour on Red Line: Pier Street stop moved one block north.";

    @Test
    public void messagesMenuAndPushedAlertsInFrontAndBehind() {
        // Clearing the singleton makes getInstance build a fresh one, so the topic check below
        // sees only subscriptions made during this start.
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "instance", null);
        ActivityController<OnTimeActivity> controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        OnTimeActivity activity = chooseAgency(controller, "Harbor Transit");
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("7_101"));

        // Menu item 2 opens the full list, where each message is followed by a "From" line and
        // messages are separated by a blank line.
        shadowOf(activity).clickMenuItem(2);
        String list = message(activity, "notificationsDialog");
        assertTrue(list, list.startsWith(ALL + "\nFrom ") && list.contains("\n\n" + MAP_101 + "\nFrom "));
        // Messages for another map or another agency must be filtered out of this agency's list.
        assertFalse(list, list.contains("Lake Express") || list.contains("Weekend track work"));
        // The list is closed first, because the pushed alert is looked up below under a different
        // tag.
        closeList(activity);

        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // While the activity is in front, the push becomes a single-message dialog and not a
        // system notification.
        push.onMessageReceived(new RemoteMessage(Map.of("message", "Blue Line delayed 10 minutes")));
        assertEquals("Blue Line delayed 10 minutes", message(activity, "notificationDialog"));

        // Once the activity is paused, the next push must go to the notification manager instead.
        controller.pause();
        push.onMessageReceived(new RemoteMessage(Map.of("message", "Ferry Dock closed")));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the second push produced a notification; the first one went to the dialog.
        assertEquals(1, shown.size());
        assertEquals("Ferry Dock closed", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Delivering the notification's saved intent stands in for the rider tapping it, which
        // must open the full list and clear the notification.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        controller.newIntent(open).resume();
        assertTrue(message(activity, "notificationsDialog").startsWith(ALL));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void onlyThisMapsMessagesAreListed() {
        Activity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        // With map id 101: the 101 message is kept, the 102 message is dropped, and the app-wide
        // one (null id) is kept after the map one.
        String text = listed(activity, msg("Harbor only", "MAP", 101L), msg("Lakeside only", "map", 102L),
                msg("Every map", "APP", null));
        assertTrue(text, text.startsWith("Harbor only\nFrom May 1, 8:00 AM to May 2, 8:00 PM\n\nEvery map\nFrom "));
        assertFalse(text, text.contains("Lakeside"));
        // A map message for another map is dropped, which leaves the list empty and shows the
        // empty-state text.
        assertEquals("There are no current notifications.", listed(activity, msg("Lakeside only", "MAP", 102L)));
    }

    private static String listed(Activity activity, NotificationMessage... messages) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("messages", new ArrayList<>(List.of(messages)));
        args.putLong("mapId", 101L);
        // Parcelled, as Android keeps them while the app is away
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(args);
        // Rewinds the parcel to its start; otherwise readBundle would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        // The class loader lets the NotificationMessage entries be recreated when the bundle is
        // unparcelled.
        args = parcel.readBundle(NotificationMessage.class.getClassLoader());
        NotificationsDialogFragment fragment = new NotificationsDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "list");
        String text = message(activity, "list");
        fragment.dismiss();
        // Waiting for removal lets the next call reuse the "list" tag without finding this
        // fragment.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("list") == null);
        return text;
    }

    private static NotificationMessage msg(String text, String specifier, Long dataId) {
        // The same dataId fills both id slots; start and end times are fixed, so the "From ... to
        // ..." line is predictable.
        return new NotificationMessage(0L, 0L, text, dataId, 0L, "false", "May 1, 8:00 AM", "May 2, 8:00 PM", specifier, dataId);
    }

    private static String message(Activity activity, String tag) {
        // Android refuses to keep a saved state that holds file descriptors
        assertFalse(dialog(activity, tag).getArguments().hasFileDescriptors());
        AlertDialog shown = (AlertDialog) dialog(activity, tag).getDialog();
        // Dialog fragments show through the looper after their commit, so the text is read only
        // once the dialog is up.
        waitFor(shown::isShowing);
        return ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
    }

    private static void closeList(Activity activity) {
        ((AlertDialog) dialog(activity, "notificationsDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button dismisses the list; waiting for the tag to clear keeps later lookups
        // from finding the old fragment.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("notificationsDialog") == null);
    }
}
