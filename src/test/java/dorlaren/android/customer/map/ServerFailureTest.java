/*
 * Exercises the failure dialogs the activity shows when the schedule server is down or refuses the
 * agency's key: at start, on a route refresh and on a stop-times request. Each test stops the
 * shared server, acts, brings the server back with serve and then presses a dialog button. A close
 * is recognised by a finishing activity whose next started-for-result activity is FinActivity. On
 * the failure dialog, BUTTON_POSITIVE is labelled Cancel and BUTTON_NEGATIVE Try again, so the
 * constants read opposite to their labels.
 */
package dorlaren.android.customer.map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.server.ScheduleServer;

/** J9: server failures and refused access. */
public class ServerFailureTest extends AppTestBase {
    private static final String FAILURE = "serverConnectionFailureFragment";

    /**
     * A stopped server is not restarted; a new one takes a free port, and the base URL follows it.
     * The access test edits data after serving it, so that edit must reach later replies.
     */
    private void serve(JsonNode data) {
        server.stop();
        server = new ScheduleServer(0, data);
        server.start();
        ScheduleData.setBaseUrl(server.getBaseUrl());
    }

    /** The dialog runs a button's click from the looper. */
    private static void press(Activity activity, String tag, int button) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(button).performClick();
        // The click's work is posted, so the looper is idled before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertClosed(Activity activity) {
        // popped from the (global) list that startNext reads
        assertEquals(FinActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownAtStartCancelClosesTheAppTryAgainOrComingBackGoesOn() {
        // The server is stopped before the build, so the very first load fails.
        server.stop();
        OnTimeActivity first = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        AlertDialog failure = (AlertDialog) dialog(first, FAILURE).getDialog();
        assertEquals("Cancel", failure.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Try again", failure.getButton(BUTTON_NEGATIVE).getText().toString());
        // Cancel on the start failure closes the app.
        press(first, FAILURE, BUTTON_POSITIVE);
        assertClosed(first);

        OnTimeActivity second = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        dialog(second, FAILURE);
        serve(ScheduleServer.defaultData());
        // The server is back before Try again, so the retry succeeds and the start goes on to the
        // agency screen.
        press(second, FAILURE, BUTTON_NEGATIVE);
        startNext(second, ClientLocationActivity.class);
        assertFalse(second.isFinishing());

        // The rider leaves the failure and comes back once the server is up
        shadowOf(second).clearNextStartedActivities();
        // The third start is not retried by a button; leaving and coming back with the server up
        // must resume it on its own.
        server.stop();
        ActivityController<OnTimeActivity> third = Robolectric.buildActivity(OnTimeActivity.class).setup();
        dialog(third.get(), FAILURE);
        serve(ScheduleServer.defaultData());
        third.pause().stop().restart().resume();
        startNext(third.get(), ClientLocationActivity.class);
    }

    @Test
    public void routesRefreshFailsThenTheNextRefreshRedrawsThem() {
        ActivityController<OnTimeActivity> controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        OnTimeActivity activity = chooseAgency(controller, "Harbor Transit");
        server.stop();
        // Zeroing the last run time makes the resume run the route refresh at once instead of
        // waiting for its interval.
        ReflectionHelpers.setField(activity, "lastRouteTimerRun", 0L);
        controller.pause().resume();
        dialog(activity, FAILURE);
        serve(ScheduleServer.defaultData());
        // A line drawn before the retry; its removal shows the refresh replaced the old polylines
        // rather than adding more.
        Polyline old = map(activity).getPolylines().get(0);
        ReflectionHelpers.setField(activity, "lastRouteTimerRun", 0L);
        controller.pause().resume();
        waitFor(old::isRemoved);
        // After the redraw, the default data yields six polylines, the same count as before the
        // failure.
        assertEquals(6, map(activity).getPolylines().size());
    }

    @Test
    public void serverDownForStopTimesCancelKeepsTheMapTryAgainShowsTheTimes() {
        ActivityController<OnTimeActivity> controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        // the route timer's first run passes before routes load (the next is minutes away)
        waitFor(() -> ReflectionHelpers.<Long>getField(controller.get(), "lastRouteTimerRun") != 0);
        OnTimeActivity activity = chooseAgency(controller, "Harbor Transit");
        Marker market = null;
        for (Marker m : visibleMarkers(activity)) {
            if (m.getTitle().equals("Market Square")) market = m;
        }
        // Cleared so that the check below sees only what the stop-times failure starts.
        shadowOf(activity).clearNextStartedActivities();
        server.stop();
        map(activity).clickMarker(market);
        // Cancel on a stop-times failure only drops the dialog: nothing starts, the activity stays
        // and the routes stay drawn.
        press(activity, FAILURE, BUTTON_POSITIVE);
        assertNull(activity.getFragmentManager().findFragmentByTag(FAILURE));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(6, map(activity).getPolylines().size());

        map(activity).clickMarker(market);
        dialog(activity, FAILURE);
        serve(ScheduleServer.defaultData());
        // With the server back, Try again repeats the request and opens the times for the same
        // stop.
        press(activity, FAILURE, BUTTON_NEGATIVE);
        TextView stopName = dialog(activity, "stopTimesDialogFragment").getDialog().findViewById(R.id.stopTimeStopName);
        assertEquals("Market Square", stopName.getText().toString());
    }

    @Test
    public void refusedKeyShowsAccessFailureAndOkClosesTheApp() {
        JsonNode data = ScheduleServer.defaultData();
        serve(data);
        OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        ClientLocationActivity screen = startNext(activity, ClientLocationActivity.class);
        ((ObjectNode) data.path("companyLocations").get(0)).put("publicKey", "pk-revoked");
        ((EditText) screen.findViewById(R.id.client_name)).setText("Harbor Transit");
        screen.findViewById(R.id.ok).performClick();
        handBack(activity, screen);
        // The positive button of the access-failure dialog closes the app.
        press(activity, "authenticationFailureFragment", BUTTON_POSITIVE);
        assertClosed(activity);
    }
}
