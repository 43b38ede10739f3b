/*
 * Covers the stop-times dialog end to end and the row adapter on its own. The first test opens one
 * stop's times from its marker and again from the Stops menu, then follows the directions dialog
 * to a navigation intent, walking first and driving second. The other tests build a single
 * StopTimeAdapter row from a FormattedStopSchedule and check which labels are filled and which
 * sections are hidden. The row takes four flags: trips, arrivals only, updated time shown, and
 * headsign in place of next stop. A hidden section must be both INVISIBLE and zero height, and
 * assertHidden checks the two together.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dorlaren.android.customer.map.fragment.StopTimeAdapter;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;
import dorlaren.android.customer.map.shared.FormattedTrip;

public class StopTimesTest extends AppTestBase {

    @Test
    public void stopTimesThenWalkingAndDrivingDirections() {
        // Registers a navigation app for google.navigation view intents, so the directions step
        // has an activity to start.
        ResolveInfo nav = new ResolveInfo();
        nav.activityInfo = new ActivityInfo();
        nav.activityInfo.packageName = "nav.app";
        nav.activityInfo.name = "nav.app.Navigate";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=0.0,0.0")), nav);
        ActivityController<OnTimeActivity> controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        OnTimeActivity activity = chooseAgency(controller, "Harbor Transit");
        Marker market = null;
        // Markers are matched by title; the test does not assume the order of the visible markers.
        for (Marker m : visibleMarkers(activity)) {
            if ("Market Square".equals(m.getTitle())) {
                market = m;
            }
        }
        map(activity).clickMarker(market);

        AlertDialog times = (AlertDialog) dialog(activity, "stopTimesDialogFragment").getDialog();
        assertEquals("Market Square", text(times.findViewById(R.id.stopTimeStopName)));
        ListView list = times.findViewById(R.id.trip_list);
        // Two routes serve this stop, one row each.
        assertEquals(2, list.getAdapter().getCount());
        View red = row(list, 0);
        assertEquals("Red Line", text(red, R.id.stopTimeRouteName));
        String schedule = text(red, R.id.stopTimeDepartureTimes);
        // The full schedule must begin with the next departure, followed by a comma.
        assertTrue(schedule, schedule.startsWith(text(red, R.id.stopTimeNextDeparture) + ", "));
        // The countdown is either whole minutes or "--", depending on how close the next departure
        // is when the test runs.
        assertTrue(text(red, R.id.stopTimeNextDepartureIn).matches("\\d+ mins?|--"));
        assertEquals("Lantern Avenue (Downtown)", text(red, R.id.stopTimeDepartingTowards));
        // The live dialog shows the updated-time section.
        assertEquals(View.VISIBLE, red.findViewById(R.id.stopTimeUpdatedLL).getVisibility());
        // Blue Line's answer holds its own Market Square (another stop id), not this one
        View blue = row(list, 1);
        assertEquals("Blue Line", text(blue, R.id.stopTimeRouteName));
        assertEquals("No service currently dispatched for this stop", text(blue, R.id.stopTimeDepartureTimes));

        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Walking is choice 0 and appends "&mode=w" to the stop's coordinates.
        assertEquals("google.navigation:ll=44.95,-93.105&mode=w", chooseDirections(activity, 0));

        // Again from the Stops menu, driving this time
        shadowOf(activity).clickMenuItem(R.id.stop_menu);
        AlertDialog stops = (AlertDialog) dialog(activity, "stopListDialog").getDialog();
        int offset = 0;
        // The position of the stop in the menu list is found by name; the order of the list is not
        // assumed.
        while (!"Market Square".equals(stops.getListView().getAdapter().getItem(offset))) {
            offset++;
        }
        click(stops.getListView(), offset);
        ((AlertDialog) dialog(activity, "stopTimesDialogFragment").getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Driving is choice 1 and sends the bare coordinates without a mode.
        assertEquals("google.navigation:ll=44.95,-93.105", chooseDirections(activity, 1));
    }

    /**
     * Waits for the directions dialog to go away before reading the started intent, so the click's
     * work has run.
     */
    private static String chooseDirections(Activity activity, int choice) {
        AlertDialog directions = (AlertDialog) dialog(activity, "directionsListDialogFragment").getDialog();
        assertEquals("Driving", directions.getListView().getAdapter().getItem(1));
        click(directions.getListView(), choice);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("directionsListDialogFragment") == null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void arrivalsOnlyShowTheArrivalAndUpdatedTimeIsOptional() {
        FormattedStopSchedule fs = schedule();
        fs.setFormattedAsOfTime("3:01 PM");
        // Arrivals-only with updated on: the next time reads "at 3:15 PM", and every departure
        // section is hidden.
        View arrivals = build(false, true, true, false, fs);
        assertEquals("at 3:15 PM", text(arrivals, R.id.stopTimeNextArrival));
        assertShown(arrivals, R.id.stopTimeNextArrivalLL, R.id.stopTimeUpdatedLL);
        assertHidden(arrivals, R.id.stopTimeNextDepartureLL, R.id.stopTimeNextDepartureInLL,
                R.id.stopTimeDepartureTimesLL, R.id.tripTimeDepartureTimesLL, R.id.stopTimeDepartingTowardsLL);
        assertEquals("3:01 PM", text(arrivals, R.id.stopTimeUpdated));

        // All flags off: the updated section is hidden even though an as-of time is set, so the
        // flag alone decides.
        View departures = build(false, false, false, false, fs);
        assertEquals("Red Line", text(departures, R.id.stopTimeRouteName));
        assertEquals("3:15 PM", text(departures, R.id.stopTimeNextDeparture));
        assertShown(departures, R.id.stopTimeNextDepartureLL, R.id.stopTimeDepartureTimesLL);
        assertHidden(departures, R.id.stopTimeNextArrivalLL, R.id.stopTimeUpdatedLL);
    }

    @Test
    public void tripsReplaceTheSchedule() {
        FormattedStopSchedule fs = schedule();
        // The trip with a null name is skipped.
        fs.setFormattedTrips(new FormattedTrip[] {trip("Trip 4", "3:15 PM"), trip(null, "3:25 PM"), trip("Trip 5", "3:35 PM")});
        View trips = build(true, false, false, false, fs);
        // Each named trip becomes "name at time" plus a newline, giving two lines from three
        // trips.
        assertEquals("Trip 4 at 3:15 PM\nTrip 5 at 3:35 PM\n", text(trips, R.id.tripDepartureTimes));
        assertShown(trips, R.id.tripTimeDepartureTimesLL);
        assertHidden(trips, R.id.stopTimeDepartureTimesLL);

        View schedule = build(false, false, false, false, fs);
        // With the trips flag off, the formatted schedule string is shown and the trips are
        // ignored.
        assertEquals("3:15 PM, 3:35 PM", text(schedule, R.id.stopTimeDepartureTimes));
        assertHidden(schedule, R.id.tripTimeDepartureTimesLL);

        fs.setFormattedTrips(null);
        // With the trips flag on but no trips, both schedule sections are hidden.
        assertHidden(build(true, false, false, false, fs), R.id.tripTimeDepartureTimesLL, R.id.stopTimeDepartureTimesLL);
    }

    @Test
    public void directionFallsBackFromNextStopToHeadsign() {
        FormattedStopSchedule fs = schedule();
        View row = build(false, false, false, false, fs);
        assertEquals("Departing towards:", text(row, R.id.stopTimeDepartingTowardsLabel));
        // By default the row shows the next stop with its headsign in parentheses: "Lantern
        // Avenue" plus "(Downtown)".
        assertEquals("Lantern Avenue (Downtown)", text(row, R.id.stopTimeDepartingTowards));

        // A next-stop headsign of "ANY" drops the parenthesised part.
        fs.setNextStopHeadsign("ANY");
        assertEquals("Lantern Avenue", text(build(false, false, false, false, fs), R.id.stopTimeDepartingTowards));

        // The hideTowards flag switches the label to "Headsign:" and shows the route's headsign
        // instead.
        row = build(false, false, false, true, fs);
        assertEquals("Headsign:", text(row, R.id.stopTimeDepartingTowardsLabel));
        assertEquals("Northbound", text(row, R.id.stopTimeDepartingTowards));
        fs.setNextStopName(null);
        // Without a next stop name, the row falls back to the headsign even with the flag off.
        assertEquals("Northbound", text(build(false, false, false, false, fs), R.id.stopTimeDepartingTowards));

        fs.setHeadsign("ANY");
        // With no next stop name and the headsign also "ANY", the whole section is hidden.
        assertHidden(build(false, false, false, false, fs), R.id.stopTimeDepartingTowardsLL);
    }

    @Test
    public void countdownRanges() {
        // Partial minutes count up: 30 s reads 1 min, 270 s reads 5 mins, and 3750 s (62.5 min)
        // reads 1 hr and 3 mins. Past times show "--". 91800 s (25.5 h) is shown as "> 25 hours"
        // and 200000 s (about 55.6 h) as "> 2 days".
        assertEquals("--", countdown(-60));
        assertEquals("1 min", countdown(30));
        assertEquals("5 mins", countdown(270));
        assertEquals("1 hr and 3 mins", countdown(3750));
        assertEquals("> 25 hours", countdown(91800));
        assertEquals("> 2 days", countdown(200000));
        FormattedStopSchedule none = schedule();
        // With no next stop time, there is nothing to count down to, so the countdown section is
        // hidden.
        none.setNextStopTime(null);
        assertHidden(build(false, false, false, false, none), R.id.stopTimeNextDepartureInLL);
    }

    /**
     * Sets the next time that many seconds from now and requires the countdown section to be shown
     * before its text is returned.
     */
    private String countdown(long seconds) {
        FormattedStopSchedule fs = schedule();
        fs.setNextStopTime(new Date(System.currentTimeMillis() + seconds * 1000));
        View row = build(false, false, false, false, fs);
        assertShown(row, R.id.stopTimeNextDepartureInLL);
        return text(row, R.id.stopTimeNextDepartureIn);
    }

    /**
     * The baseline schedule has its next departure ten minutes ahead (600_000 ms) and both a next
     * stop and headsigns set.
     */
    private static FormattedStopSchedule schedule() {
        FormattedStopSchedule fs = new FormattedStopSchedule();
        fs.setHeadsign("Northbound");
        fs.setFormattedNextStopTime("3:15 PM");
        fs.setFormattedSchedule("3:15 PM, 3:35 PM");
        fs.setNextStopTime(new Date(System.currentTimeMillis() + 600_000));
        fs.setNextStopName("Lantern Avenue");
        fs.setNextStopHeadsign("Downtown");
        return fs;
    }

    private static FormattedTrip trip(String name, String time) {
        FormattedTrip trip = new FormattedTrip();
        trip.setTripName(name);
        trip.setTimeFormatted(time);
        return trip;
    }

    /**
     * The flags are passed in the adapter's order. Each call uses a fresh plain Activity and
     * inflates a new row for position 0 from one route name and one schedule.
     */
    private static View build(boolean trips, boolean arrivals, boolean updated, boolean hideTowards, FormattedStopSchedule fs) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(activity);
        return new StopTimeAdapter(activity, android.R.layout.simple_list_item_1, new String[] {"Red Line"},
                new FormattedStopSchedule[] {fs}, trips, arrivals, updated, hideTowards).getView(0, null, parent);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row instead of relying on the list's
        // laid-out children.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(ListView list, int position) {
        // The built row and its position, also used as the id, are passed so the list's item-click
        // listener receives them.
        list.performItemClick(row(list, position), position, position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static void assertShown(View row, int... ids) {
        for (int id : ids) {
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        }
    }

    /**
     * Hidden here means INVISIBLE with a layout height of 0, which takes no space without using
     * GONE.
     */
    private static void assertHidden(View row, int... ids) {
        for (int id : ids) {
            View view = row.findViewById(id);
            assertEquals(View.INVISIBLE, view.getVisibility());
            assertEquals(0, view.getLayoutParams().height);
        }
    }
}
