/*
 * Checks the main map for one agency: polylines in their route colours with their points, stop
 * markers without duplicates, the fitted camera, and how the routes dialog, the route selection
 * page and the options menu change what is shown. start chooses the agency through AppTestBase.
 * restart destroys the controller, clears the static mapId and waits for all six polylines, so
 * choices and map options can be checked after a new process. The helpers read the map through
 * AppTestBase.map and find dialogs by their fragment tag.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import dorlaren.android.customer.map.art.ColorPicker;

/** J2 the map's routes and stops, J3 route choice, J12 map options. */
public class MapRoutesTest extends AppTestBase {
    /**
     * Built with Color.argb at full alpha, so they compare equal to the ints that
     * Polyline.getColor returns.
     */
    static final int RED = Color.argb(255, 200, 30, 40), BLUE = Color.argb(255, 30, 80, 200);
    /**
     * Stops and vehicles that only the red route serves; none may stay visible once red is
     * unchecked.
     */
    static final List<String> RED_ONLY = Arrays.asList("Harbor Station", "Pier Street", "Lantern Avenue", "Downtown Terminal", "Bus 12", "Bus 15");
    /**
     * Shared by start and restart, so restart needs start to have run first, or the controller is
     * null.
     */
    ActivityController<OnTimeActivity> controller;

    OnTimeActivity start() {
        controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        return chooseAgency(controller, "Harbor Transit");
    }

    /** Closes the app and starts it again in a new process; the agency is kept. */
    OnTimeActivity restart() {
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(OnTimeActivity.class, "mapId", null);
        controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
        OnTimeActivity a = controller.get();
        // Six polylines means the map is complete: two per route, as the colour list in the first
        // test shows.
        waitFor(() -> map(a) != null && map(a).getPolylines().size() == 6);
        return a;
    }

    /** The options menu, made as Android makes it. */
    static Menu menu(OnTimeActivity a) {
        // RoboMenu gives real MenuItems, so findItem and isChecked work, and building it again
        // reflects the current option state.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    static Set<String> shown(OnTimeActivity a) {
        Set<String> s = new HashSet<>();
        // Only visible markers count here; hidden ones are still on the map.
        visibleMarkers(a).forEach(m -> s.add(m.getTitle()));
        return s;
    }

    static void assertCamera(OnTimeActivity a, double lat, double lon) {
        assertEquals(lat, map(a).getCameraPosition().target.latitude, 1e-9);
        assertEquals(lon, map(a).getCameraPosition().target.longitude, 1e-9);
    }

    /** Only the lines of the given colours are shown. */
    static void assertLines(OnTimeActivity a, Integer... colours) {
        for (Polyline p : map(a).getPolylines()) {
            // Each line must be visible exactly when its colour is listed, so assertLines(a, RED)
            // needs both red lines shown and the other four hidden.
            assertEquals(Arrays.asList(colours).contains(p.getColor()), p.isVisible());
        }
    }

    static ListView list(OnTimeActivity a, String tag) {
        return ((AlertDialog) dialog(a, tag).getDialog()).getListView();
    }

    static void chooseInRoutesMenu(OnTimeActivity a, int... toggle) {
        shadowOf(a).clickMenuItem(R.id.route_menu);
        ListView l = list(a, "routeListDialog");
        // Each item click flips that route's check, so toggling 0 and 1 while only the second
        // route is checked leaves only the first checked.
        for (int i : toggle) l.performItemClick(null, i, i);
        ((AlertDialog) dialog(a, "routeListDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the choice to the map before the caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapDrawsEachRouteInItsColourWithItsStopsAndFitsTheCamera() {
        OnTimeActivity a = start();
        // The last two lines use ColorPicker.getColor(2, 3), which the asserts require to differ
        // from both RED and BLUE.
        int loop = ColorPicker.getColor(2, 3);
        List<Integer> colours = new ArrayList<>();
        map(a).getPolylines().forEach(p -> colours.add(p.getColor()));
        assertEquals(Arrays.asList(RED, RED, BLUE, BLUE, loop, loop), colours);
        assertNotEquals(RED, loop);
        assertNotEquals(BLUE, loop);
        assertLines(a, RED, BLUE, loop);
        assertEquals(Arrays.asList(new LatLng(44.94, -93.12), new LatLng(44.945, -93.112), new LatLng(44.95, -93.105)),
                map(a).getPolylines().get(0).getPoints());
        assertTrue(shown(a).containsAll(Arrays.asList("Harbor Station", "Market Square", "Northgate", "Customs House")));
        // Market Square is on more than one route yet must have a single marker.
        assertEquals(1, map(a).getMarkers().stream().filter(m -> m.getTitle().equals("Market Square")).count());
        assertCamera(a, 44.9485, -93.099);
    }

    @Test
    public void routesMenuUnchecksARouteAndTheStopsVehiclesAndChoiceFollow() {
        OnTimeActivity a = start();
        // Waits for a red vehicle before unchecking, then for a vehicle from another route once
        // the change applies.
        waitFor(() -> shown(a).contains("Bus 12"));
        chooseInRoutesMenu(a, 0);
        waitFor(() -> shown(a).contains("Bus 21"));
        assertLines(a, BLUE, ColorPicker.getColor(2, 3));
        assertTrue(Collections.disjoint(shown(a), RED_ONLY));
        shadowOf(a).clickMenuItem(R.id.stop_menu);
        ListView stops = list(a, "stopListDialog");
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < stops.getAdapter().getCount(); i++) names.add(stops.getAdapter().getItem(i));
        // The stop list is alphabetical and holds only the stops of the routes still checked.
        assertEquals(Arrays.asList("Boatyard", "Cedar Hill", "Customs House", "Ferry Dock", "Lighthouse Point",
                "Market Square", "Northgate", "Old Mill", "Southport"), names);
        // Position 5 in that list is Market Square, and picking it opens its stop times dialog.
        stops.performItemClick(null, 5, 5);
        TextView stop = dialog(a, "stopTimesDialogFragment").getDialog().findViewById(R.id.stopTimeStopName);
        assertEquals("Market Square", stop.getText().toString());

        OnTimeActivity b = restart();
        waitFor(() -> shown(b).contains("Bus 21"));
        // The unchecked route stays hidden after a new process.
        assertLines(b, BLUE, ColorPicker.getColor(2, 3));
        assertTrue(Collections.disjoint(shown(b), RED_ONLY));
    }

    @Test
    public void routeSelectionRules() {
        OnTimeActivity a = start();
        // The route selector page (show_route_selector_page): the same intent as the Change route menu
        shadowOf(a).clickMenuItem(5);
        RouteSelectionActivity page = startNext(a, RouteSelectionActivity.class);
        LinearLayout buttons = page.findViewById(R.id.main_layout);
        // One button per route; the second is the blue route, labelled with its number and name.
        assertEquals(3, buttons.getChildCount());
        Button blue = (Button) buttons.getChildAt(1);
        assertEquals("2 - Blue Line", blue.getText().toString());
        blue.performClick();
        handBack(a, page);
        assertLines(a, BLUE);
        // Choosing a route on the page also sets the action bar title and fits the camera to that
        // route's stops.
        assertEquals("2 - Blue Line", a.getActionBar().getTitle());
        assertTrue(shown(a).containsAll(Arrays.asList("Southport", "Market Square")));
        assertFalse(shown(a).contains("Harbor Station") || shown(a).contains("Ferry Dock"));
        assertCamera(a, 44.9465, -93.1075);
        // Red back: Market Square stays when Blue goes, as Red still serves it
        chooseInRoutesMenu(a, 0, 1);
        assertLines(a, RED);
        assertTrue(shown(a).containsAll(Arrays.asList("Harbor Station", "Market Square")));
        assertFalse(shown(a).contains("Southport"));
        assertCamera(a, 44.951, -93.105);
        // Cancel changes nothing
        shadowOf(a).clickMenuItem(R.id.route_menu);
        list(a, "routeListDialog").performItemClick(null, 2, 2);
        ((AlertDialog) dialog(a, "routeListDialog").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLines(a, RED);
        // The routes timer reloads them (here: its time is up when the app comes back), keeping the choice
        Polyline old = map(a).getPolylines().get(0);
        // A last run time of 0 makes the routes timer overdue, so the pause and resume triggers a
        // reload; the old polyline being removed signals it.
        ReflectionHelpers.setField(a, "lastRouteTimerRun", 0L);
        controller.pause().resume();
        waitFor(old::isRemoved);
        assertEquals(6, map(a).getPolylines().size());
        assertLines(a, RED);
        // After the reload each stop has a single marker, so lines and markers are replaced rather
        // than added, and Southport stays hidden.
        assertEquals(1, map(a).getMarkers().stream().filter(m -> m.getTitle().equals("Harbor Station")).count());
        assertEquals(1, map(a).getMarkers().stream().filter(m -> m.getTitle().equals("Southport")).count());
        assertFalse(shown(a).contains("Southport"));
    }

    @Test
    public void mapOptionsActOnTheMapAndAreKeptAcrossARestart() {
        OnTimeActivity a = start();
        Menu menu = menu(a);
        // Item 4 toggles traffic on and then off again.
        a.onOptionsItemSelected(menu.findItem(4));
        assertTrue(map(a).isTrafficEnabled());
        a.onOptionsItemSelected(menu.findItem(4));
        assertFalse(map(a).isTrafficEnabled());
        a.onOptionsItemSelected(menu.findItem(7));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(a).getMapType());
        // Item 8 asks for fine location; a denial leaves my-location off, and the rebuilt menu
        // shows it unchecked.
        a.onOptionsItemSelected(menu.findItem(8));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(map(a).isMyLocationEnabled());
        menu = menu(a);
        assertFalse(menu.findItem(8).isChecked());
        a.onOptionsItemSelected(menu.findItem(8));
        asked = shadowOf(a).getLastRequestedPermission();
        // The permission is granted in the shadow application as well as in the result array.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(map(a).isMyLocationEnabled());
        assertTrue(menu.findItem(8).isChecked());
        // The user moves the map
        map(a).moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(44.94, -93.09), new LatLng(44.95, -93.08)), 0));
        CameraPosition moved = map(a).getCameraPosition();

        OnTimeActivity b = restart();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(b).getMapType());
        assertTrue(map(b).isMyLocationEnabled());
        // The restored target is the centre of the moved bounds: (44.94 + 44.95) / 2 = 44.945 and
        // (-93.09 + -93.08) / 2 = -93.085.
        assertCamera(b, 44.945, -93.085);
        assertEquals(moved.zoom, map(b).getCameraPosition().zoom, 1e-6);
        Menu again = menu(b);
        assertTrue(again.findItem(7).isChecked() && again.findItem(8).isChecked());
        // After the restart, item 8 is checked, so selecting it turns my-location off.
        b.onOptionsItemSelected(again.findItem(8));
        assertFalse(map(b).isMyLocationEnabled());
    }
}
