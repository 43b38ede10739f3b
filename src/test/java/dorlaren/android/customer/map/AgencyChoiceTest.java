/*
 * Tests choosing the agency on ClientLocationActivity, both on first start and from the main
 * activity's menu. Each test builds OnTimeActivity and builds the agency screen it asked for from
 * the started intent. It then acts on that screen, hands the result back and waits until the map
 * fills with polylines and markers. The checks cover the Firebase topic set, marker titles, a
 * camera kept across a new process (mapId cleared by reflection), and the agency screen's links,
 * public list and saved state.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J1: choosing the agency at first start and from Change location. */
public class AgencyChoiceTest extends AppTestBase {

    /**
     * Takes the titles of every marker, visible or not, as a set, so order and duplicate titles
     * don't matter.
     */
    private static Set<String> titles(Activity a) {
        Set<String> titles = new HashSet<>();
        for (Marker m : map(a).getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private static ActivityController<ClientLocationActivity> agencyScreen(Activity from) {
        // Peeks rather than pops, leaving the started entry for handBack to consume later; waitFor
        // covers a request that arrives only after the looper runs.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(ClientLocationActivity.class,
                shadowOf(from).peekNextStartedActivityForResult().intent).setup();
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getTopics();
    }

    private static void assertStarted(Activity a, String action, String uri) {
        // popped from the (global) list that handBack reads
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
    }

    @Test
    public void typedNameOpensThatAgencysMapAndALaterStartGoesStraightThere() {
        // FirebaseMessaging.getInstance() is shared, so topics left over from earlier would break
        // the exact one-topic checks below.
        topics().forEach(FirebaseMessaging.getInstance()::unsubscribeFromTopic);
        ActivityController<OnTimeActivity> controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        OnTimeActivity activity = controller.get();
        ClientLocationActivity screen = agencyScreen(activity).get();
        assertTrue(screen.findViewById(R.id.public_clients).isShown());
        EditText name = screen.findViewById(R.id.client_name);
        // A lower-case name sent with the keyboard's Done action instead of the OK button; the
        // test expects it to be accepted.
        name.setText("campus shuttle");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        handBack(activity, screen);
        // This agency is expected to draw exactly two polylines and to leave the single topic
        // asserted below.
        waitFor(() -> map(activity).getPolylines().size() == 2);
        assertTrue(titles(activity).containsAll(Set.of("Library", "Science Hall", "Stadium")));
        assertEquals(Set.of("7_103"), topics());
        // the rider moves the map, then leaves
        map(activity).moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(45, -94), new LatLng(45.5, -93.5)), 0));
        CameraPosition camera = map(activity).getCameraPosition();
        controller.pause().stop().destroy();

        // Clearing the static mapId makes the next build behave like a fresh process that must
        // restore everything from storage.
        ReflectionHelpers.setStaticField(OnTimeActivity.class, "mapId", null);
        OnTimeActivity later = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        waitFor(() -> map(later) != null && titles(later).contains("Stadium"));
        // No agency screen is requested on this start, and the camera target and zoom must match
        // the moved map exactly.
        assertNull(shadowOf(later).peekNextStartedActivityForResult());
        assertEquals(camera.target, map(later).getCameraPosition().target);
        assertEquals(camera.zoom, map(later).getCameraPosition().zoom, 0);
    }

    @Test
    public void agencyScreenRejectsWrongNameOpensLinksSurvivesRecreationAndClosesAppOnBack() {
        OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        ActivityController<ClientLocationActivity> controller = agencyScreen(activity);
        ClientLocationActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.client_name)).setText("Harbour Transit");
        screen.findViewById(R.id.ok).performClick();
        assertEquals(screen.getString(R.string.login_activity_loginfail_text_both),
                ((TextView) screen.findViewById(R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());

        // Each link press starts an intent; assertStarted pops it, so the next check reads the
        // next started intent.
        screen.findViewById(R.id.clientEntryWebsite).performClick();
        assertStarted(screen, Intent.ACTION_VIEW, "https://www.example.org/");
        screen.findViewById(R.id.clientEntryTickets).performClick();
        assertStarted(screen, Intent.ACTION_VIEW, "https://www.example.org/tickets");
        screen.findViewById(R.id.clientEntryPhoneNumber).performClick();
        assertStarted(screen, Intent.ACTION_DIAL, "tel:5550100");

        controller.recreate();
        screen = controller.get();
        // After recreation the entry holder has exactly one child, so nothing is added twice.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.clientLocationEntryViewHolder)).getChildCount());
        screen.findViewById(R.id.public_clients).performClick();
        ListView list = ((AlertDialog) dialog(screen, "publicClientListDialogFragment").getDialog()).getListView();
        assertEquals(2, list.getCount());
        assertEquals("Lakeside Lines", list.getItemAtPosition(1));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The saved state keeps the three map ids as a long array in this order.
        assertArrayEquals(new long[] {101, 102, 103}, saved.getLongArray("mapIds"));

        // Going back with no agency chosen starts FinActivity and finishes the main activity as
        // well.
        screen.onBackPressed();
        handBack(activity, screen);
        assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeLocationReplacesTheMapAndThePushTopic() {
        topics().forEach(FirebaseMessaging.getInstance()::unsubscribeFromTopic);
        Context app = RuntimeEnvironment.getApplication();
        // Storing an agency, its location id and a centre beforehand makes the activity open
        // straight on that agency's map at latitude 45.5.
        app.getSharedPreferences(app.getString(R.string.prefs_name), 0).edit()
                .putString(app.getString(R.string.prefs_client_name), "Harbor Transit")
                .putLong(app.getString(R.string.prefs_company_location_id), 1)
                .putString(app.getString(R.string.prefs_google_center_lat), "45.5")
                .putString(app.getString(R.string.prefs_google_center_lon), "-93.5").commit();
        OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        waitFor(() -> map(activity) != null && titles(activity).contains("Trolley 3"));
        assertEquals(45.5, map(activity).getCameraPosition().target.latitude, 0);
        assertEquals(Set.of("7_101"), topics());

        // Menu item 6 opens the agency screen; backing out of it keeps the current map and all six
        // of its polylines.
        shadowOf(activity).clickMenuItem(6);
        ClientLocationActivity screen = startNext(activity, ClientLocationActivity.class);
        screen.onBackPressed();
        handBack(activity, screen);
        assertFalse(activity.isFinishing());
        assertEquals(6, map(activity).getPolylines().size());

        shadowOf(activity).clickMenuItem(6);
        screen = startNext(activity, ClientLocationActivity.class);
        screen.findViewById(R.id.public_clients).performClick();
        ListView list = ((AlertDialog) dialog(screen, "publicClientListDialogFragment").getDialog()).getListView();
        // Choosing list position 1 replaces the map: only the new agency's four markers and two
        // polylines remain, the camera moves to its centre, and the topic switches.
        list.performItemClick(null, 1, 1);
        handBack(activity, screen);
        waitFor(() -> titles(activity).contains("Bus 40"));
        assertEquals(Set.of("Lakeside Park", "Boathouse", "North Shore", "Bus 40"), titles(activity));
        assertEquals(2, map(activity).getPolylines().size());
        assertEquals(44.975, map(activity).getCameraPosition().target.latitude, 1e-9);
        assertEquals(-93.124, map(activity).getCameraPosition().target.longitude, 1e-9);
        assertEquals(Set.of("7_102"), topics());
    }
}
