/*
 * Checks, under Robolectric and with the map stub, how the app draws and animates vehicles. Each
 * vehicle has two markers with its title: an up one for courses below 180, and a down one rotated
 * 180 less. Only one of the two is shown at a time. The first test loads changed schedule data,
 * checks placement and the info dialog, then edits the served vehicles, refreshes and steps the
 * clock to follow a bus as it moves. The second test drives RotationInterpolator and
 * MarkerAnimation directly, and both tests pause the Choreographer so animation advances only as
 * idle steps the main looper's clock.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.*;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import dorlaren.android.customer.map.animation.*;
import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.server.ScheduleServer;
import dorlaren.android.customer.map.shared.MapDisplayVehicle;

/** J4 vehicles on the map. */
public class VehiclesTest extends AppTestBase {

    static List<Marker> markers(OnTimeActivity a, String title) {
        return map(a).getMarkers().stream().filter(m -> title.equals(m.getTitle())).collect(Collectors.toList());
    }

    /** The vehicle's up marker: it is turned 180° further than the down one. */
    static Marker up(List<Marker> pair) {
        // Needs at least two markers; when both rotations are equal, the second one is taken as
        // up.
        return pair.get(0).getRotation() > pair.get(1).getRotation() ? pair.get(0) : pair.get(1);
    }

    static Marker down(List<Marker> pair) {
        return pair.get(0) == up(pair) ? pair.get(1) : pair.get(0);
    }

    /** Lets the given time pass, a frame each 20 ms (frames come only as the clock moves). */
    static void idle(long millis) {
        ShadowChoreographer.setPaused(true);
        // The clock moves in 20 ms steps, so a time that is not a multiple of 20 rounds up:
        // idle(30) advances 40 ms.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** As waitFor, with the clock moving a frame at a time. */
    static void waitMoving(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s of wall time. The condition is tested before each 20 ms step, and
        // the real 20 ms sleep gives other threads time between steps.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    @Test
    public void vehiclesShowMoveOnRefreshAndTellTheirInfo() throws Exception {
        // A one-second cycle keeps each vehicle at its route's start, so every load is known;
        // the Harbor Loop starts due south (course 180).
        server.stop();
        JsonNode data = ScheduleServer.defaultData();
        ObjectNode harbor = (ObjectNode) data.at("/companyLocations/0/maps/0");
        harbor.get("routes").forEach(r -> ((ObjectNode) r).put("cycleMinutes", 0));
        ((ObjectNode) harbor.at("/routes/2")).set("links", new ObjectMapper().readTree("[[44.952,-93.08,44.945,-93.08]]"));
        server = new ScheduleServer(0, data);
        server.start();
        ScheduleData.setBaseUrl(server.getBaseUrl());

        OnTimeActivity a = chooseAgency(Robolectric.buildActivity(OnTimeActivity.class).setup(), "Harbor Transit");
        waitFor(() -> markers(a, "Trolley 3").size() == 2);
        List<Marker> bus = markers(a, "Bus 12");
        assertEquals(2, bus.size());
        assertTrue(up(bus).isVisible() && !down(bus).isVisible());
        assertEquals(new LatLng(44.94, -93.12), up(bus).getPosition());
        assertTrue(up(bus).getSnippet(), up(bus).getSnippet().startsWith("Next Stop:Harbor Station - "));
        List<Marker> trolley = markers(a, "Trolley 3");
        // Course 180 is not below 180, so the trolley shows its down marker.
        assertTrue(down(trolley).isVisible() && !up(trolley).isVisible());

        assertTrue(map(a).clickMarker(up(bus)));
        ShadowAlertDialog info = shadowOf((AlertDialog) dialog(a, "vehicleInfoDialogFragment").getDialog());
        assertEquals("Bus No. Bus 12", info.getTitle().toString());
        String text = info.getMessage().toString();
        // matches needs the whole text to fit, and each .* stops at a line break, so it only takes
        // up the rest of its own line.
        assertTrue(text, text.matches("Red Line\n\nNext Stop\nHarbor Station\n\nat \\d+:\\d\\d.*\n\nUpdated: \\d+:\\d\\d:\\d\\d.*"));

        // Bus 12 now reports from the Blue Line's start, the others no more
        ObjectNode moved = ((ObjectNode) harbor.at("/vehicles/0")).deepCopy().put("routeId", 12);
        // harbor is a node of the tree handed to the ScheduleServer above, and the refresh is
        // checked against this list: only the moved Bus 12 remains.
        harbor.set("vehicles", new ObjectMapper().createArrayNode().add(moved));
        ShadowChoreographer.setPaused(true);
        shadowOf(a).clickMenuItem(R.id.mail_refresh);
        // noneMatch is also true for an empty list, so this passes as well if Bus 15's markers are
        // removed rather than hidden.
        waitMoving(() -> markers(a, "Bus 15").stream().noneMatch(Marker::isVisible));
        assertTrue(markers(a, "Trolley 3").stream().noneMatch(Marker::isVisible));
        // The stub Marker keeps Object identity for equals, so this shows Bus 12 keeps the same
        // two markers, in the same order, moved rather than replaced.
        assertEquals(bus, markers(a, "Bus 12"));
        idle(1000);
        LatLng halfway = up(bus).getPosition();
        // After one second the bus lies strictly between the Red Line start (44.94, -93.12) and
        // the end checked below (44.935, -93.095): it is moving but has not arrived.
        assertTrue(halfway.toString(), halfway.latitude < 44.94 && halfway.latitude > 44.935 && halfway.longitude > -93.12 && halfway.longitude < -93.095);
        assertTrue(up(bus).isVisible());
        // The up marker is still shown, so the course is under 180; being under 44.7 means it is
        // turning through 0 toward 333.2, the short way.
        assertTrue("turns through 0", up(bus).getRotation() < 44.7f);
        idle(1500);
        assertEquals(44.935, up(bus).getPosition().latitude, 1e-9);
        assertEquals(-93.095, down(bus).getPosition().longitude, 1e-9);
        assertEquals(333.2, up(bus).getRotation(), 0.1);
        assertTrue(down(bus).isVisible() && !up(bus).isVisible());
    }

    @Test
    public void markerAnimationTurnsTheShortWayAndEndsAtTheNewPlaceAndHeading() {
        RotationInterpolator c = new RotationInterpolator.CourseLinear();
        // Going from 350 to 10 the short way is +20 through 0: a quarter of the way gives 355,
        // half gives 360, reported as 0, and the end gives 10.
        assertEquals(355f, c.interpolate(0.25f, 350, 10), 1e-3);
        assertEquals(0f, c.interpolate(0.5f, 350, 10), 1e-3);
        assertEquals(10f, c.interpolate(1f, 350, 10), 1e-3);
        assertEquals(355f, c.interpolate(0.75f, 10, 350), 1e-3);
        assertEquals(45f, c.interpolate(0.5f, 0, 90), 1e-3);

        ShadowChoreographer.setPaused(true);
        GoogleMap map = new MapFragment().getMap();
        MapDisplayVehicle v = new MapDisplayVehicle();
        v.setUpMarker(map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).rotation(350)));
        v.setDownMarker(map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).rotation(170).visible(true)));
        v.setCourse(350);
        MarkerAnimation.animateMarkerToHC(v, new LatLng(1, 2), new LatLngInterpolator.Linear(), 10, c, 1000);
        // Twelve steps of 100 ms run past the 1000 ms animation, so the final checks see where it
        // ends.
        for (int t = 0; t < 12; t++) {
            idle(100);
            float course = v.getUpMarker().getRotation();
            assertTrue("short way: " + course, course >= 350 || course <= 10);
            // The down marker follows course - 180 without wrapping: at course 5 it is at -175.
            assertEquals(course - 180, v.getDownMarker().getRotation(), 1e-3);
            assertEquals(course < 180, v.getUpMarker().isVisible());
            assertEquals(course >= 180, v.getDownMarker().isVisible());
        }
        assertEquals(new LatLng(1, 2), v.getUpMarker().getPosition());
        assertEquals(new LatLng(1, 2), v.getDownMarker().getPosition());
        assertEquals(10f, v.getUpMarker().getRotation(), 1e-3);

        // Heading 180 shows the down marker
        v.setCourse(10);
        MarkerAnimation.animateMarkerToHC(v, new LatLng(1, 2), new LatLngInterpolator.Linear(), 180, c, 100);
        idle(300);
        assertEquals(180f, v.getUpMarker().getRotation(), 1e-3);
        assertTrue(v.getDownMarker().isVisible() && !v.getUpMarker().isVisible());
    }
}
