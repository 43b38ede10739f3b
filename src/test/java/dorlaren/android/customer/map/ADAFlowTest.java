/*
 * Drives the accessible route, stop and stop-times screens end to end under Robolectric. The test
 * sets OnTimeActivity's currentView field to "ada", starts each screen itself with the request
 * code the activity would use, and builds the requested screen with startNext. It presses a button
 * by its text and hands the finished screen's result back with handBack. Loaded stop times still
 * arrive as the stopTimesDialogFragment dialog, and timesLoaded takes that dialog's argument
 * bundle to feed the times screen.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J11: the accessible screens as OnTimeActivity starts them (the ada bool is off, so the test starts the first). */
public class ADAFlowTest extends AppTestBase {

    @Test
    public void routeStopAndTimesScreensLeadOnAndBack() {
        // Registers an activity for a view intent on a navigation URI, so the shadow package
        // manager finds a handler when such an intent is resolved.
        ResolveInfo nav = new ResolveInfo();
        nav.activityInfo = new ActivityInfo();
        nav.activityInfo.packageName = "nav.app";
        nav.activityInfo.name = "nav.app.Navigate";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=0.0,0.0")), nav);
        // chooseAgency returns only once polylines are on the map, so routeNames has been filled
        // by the time it is read below.
        OnTimeActivity a = chooseAgency(Robolectric.buildActivity(OnTimeActivity.class).setup(), "Harbor Transit");
        ReflectionHelpers.setField(a, "currentView", "ada");
        String[] routes = ReflectionHelpers.getField(a, "routeNames");
        // As buildRouteAndStopOverlays does once routes load with ada on
        a.startActivityForResult(new Intent(a, ADARouteSelectionActivity.class).putExtra("routeNames", routes), 64);
        Activity screen = startNext(a, ADARouteSelectionActivity.class);
        // The route screen lists every route name in order and then Map and Notifications,
        // counting only buttons with id route_selection.
        assertEquals(with(routes, "Map", "Notifications"), buttons(screen.findViewById(R.id.main_layout)));
        // The asserts below show that the second route serves Cedar Hill but not Pier Street.
        click(a, screen, routes[1]);

        String[] stops = ReflectionHelpers.getField(a, "stopNames");
        assertTrue(Arrays.asList(stops).contains("Cedar Hill"));
        assertFalse(Arrays.asList(stops).contains("Pier Street"));
        screen = startNext(a, ADAStopSelectionActivity.class);
        // The stop screen adds Back ahead of the Map and Notifications buttons that the route
        // screen has.
        assertEquals(with(stops, "Back", "Map", "Notifications"), buttons(screen.findViewById(R.id.main_layout)));
        click(a, screen, "Cedar Hill");

        // Handler message 3 opens the times screen only with ada on; it hands the screen the same bundle as the dialog
        Bundle args = timesLoaded(a);
        // A null button opens the times screen only for inspection and presses nothing.
        screen = times(a, args, null);
        assertEquals("Cedar Hill", ((TextView) screen.findViewById(R.id.stopTimeStopName)).getText().toString());
        assertTrue(((ListView) screen.findViewById(R.id.trip_list)).getAdapter().getCount() > 0);
        // The times screen's buttons are collected from the trip list's parent, not from
        // main_layout.
        assertEquals(Arrays.asList("Back", "Map", "Notifications", "Refresh", "Directions"),
                buttons((View) screen.findViewById(R.id.trip_list).getParent()));
        // Refresh finishes the screen, and the reload shows up as a new times dialog for the same
        // stop.
        click(a, screen, "Refresh");
        assertEquals("Cedar Hill", timesLoaded(a).getString("stopName"));

        // Directions finishes the screen and the activity shows a list with Walking first and
        // Driving second.
        times(a, args, "Directions");
        AlertDialog directions = (AlertDialog) dialog(a, "directionsListDialogFragment").getDialog();
        assertEquals("Walking", directions.getListView().getAdapter().getItem(0));
        assertEquals("Driving", directions.getListView().getAdapter().getItem(1));
        directions.dismiss();

        // Map starts no further screen; the back press that follows is expected to bring Cedar
        // Hill's times back.
        times(a, args, "Map");
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        a.onBackPressed();
        assertEquals("Cedar Hill", timesLoaded(a).getString("stopName"));

        times(a, args, "Notifications");
        AlertDialog messages = (AlertDialog) dialog(a, "notificationsDialog").getDialog();
        assertTrue(shadowOf(messages).getMessage().toString().contains("Detour on Red Line"));
        // Confirming the notifications dialog also leads back to a times reload for the same stop.
        messages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Cedar Hill", timesLoaded(a).getString("stopName"));

        // Back walks the chain in reverse: times screen, then the stop screen again, whose Back
        // reopens the route screen with the same buttons.
        times(a, args, "Back");
        click(a, startNext(a, ADAStopSelectionActivity.class), "Back");
        assertEquals(with(routes, "Map", "Notifications"),
                buttons(startNext(a, ADARouteSelectionActivity.class).findViewById(R.id.main_layout)));
    }

    /** Starts the times screen as handler message 3 does with ada on, and presses one of its buttons. */
    private static Activity times(OnTimeActivity a, Bundle args, String button) {
        a.startActivityForResult(new Intent(a, ADAStopTimesActivity.class).putExtra("args", args), 66);
        Activity screen = startNext(a, ADAStopTimesActivity.class);
        if (button != null) {
            click(a, screen, button);
        }
        return screen;
    }

    /** Waits for loaded stop times (shown as the dialog, ada being off), closes it and gives its bundle. */
    private static Bundle timesLoaded(OnTimeActivity a) {
        DialogFragment shown = dialog(a, "stopTimesDialogFragment");
        // The times screen gets this bundle in its intent, which Android refuses if it holds file descriptors
        assertFalse(shown.getArguments().hasFileDescriptors());
        // Dismissing and running the pending transactions removes the fragment, or the next dialog
        // call would find this old one by tag and return at once.
        shown.dismiss();
        a.getFragmentManager().executePendingTransactions();
        return shown.getArguments();
    }

    /**
     * Searches the whole decor view, presses the first route_selection button whose text matches
     * exactly, requires the screen to be finishing, and hands its result back; the test fails if
     * no button matches.
     */
    private static void click(OnTimeActivity a, Activity screen, String text) {
        for (Button b : buttonViews(screen.getWindow().getDecorView())) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
                assertTrue(screen.isFinishing());
                handBack(a, screen);
                return;
            }
        }
        fail("no button " + text);
    }

    /**
     * Depth-first walk in child order that keeps only Buttons with id route_selection, so a layout
     * holding three such buttons and one other button yields the three, in layout order.
     */
    private static List<Button> buttonViews(View v) {
        List<Button> out = new ArrayList<>();
        if (v instanceof Button && v.getId() == R.id.route_selection) {
            out.add((Button) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(buttonViews(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static List<String> buttons(View layout) {
        List<String> texts = new ArrayList<>();
        for (Button b : buttonViews(layout)) {
            texts.add(b.getText().toString());
        }
        return texts;
    }

    /**
     * Copies names into a new list before appending, so the array is untouched; with({"A", "B"},
     * "Map") gives [A, B, Map].
     */
    private static List<String> with(String[] names, String... more) {
        List<String> all = new ArrayList<>(Arrays.asList(names));
        all.addAll(Arrays.asList(more));
        return all;
    }
}
