/*
 * Runs the app end to end under Robolectric against a local ScheduleServer, printing each screen
 * as a user would see it. The server is started first and stopped in the finally block, so it is
 * up before OnTimeActivity's loaders contact it and goes down on every exit path, including the
 * early returns. Control moves through the AppTestBase helpers: startNext collects the agency
 * screen that OnTimeActivity launches, handBack returns that screen's result, and waitFor polls
 * until the map holds routes and vehicles. printMap reads the map twice, before and after one
 * vehicle refresh, so the two prints show the markers' movement.
 */
package dorlaren.android.customer.map;

import static dorlaren.android.customer.map.AppTestBase.handBack;
import static dorlaren.android.customer.map.AppTestBase.map;
import static dorlaren.android.customer.map.AppTestBase.startNext;
import static dorlaren.android.customer.map.AppTestBase.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dorlaren.android.customer.map.server.ScheduleServer;

/**
 * The start example: runs the app under Robolectric (Android's part) against the stand-in
 * schedule server on the port of the app's schedule_server_url. It launches OnTimeActivity,
 * lets its loaders and timers run, starts the activities it asks for, hands their results back
 * and prints what the screen shows. With -Dagency="name" it types that name on the agency screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The server must listen on the port the app's client will call, so the port is read from
        // the same string resource the app uses. A URL with an explicit port 8089 yields 8089; a
        // URL without a port yields -1.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.schedule_server_url)).getPort();
        ScheduleServer server = new ScheduleServer(port);
        server.start();
        try {
            // setup() creates, starts and resumes the activity, which is when its loaders begin
            // calling the server that was just started.
            OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
            ClientLocationActivity agencyScreen = startNext(activity, ClientLocationActivity.class);
            System.out.println("Screen: agency (ClientLocationActivity)");
            System.out.println("  " + ((TextView) agencyScreen.findViewById(R.id.message)).getText());
            // Without the property the run ends after the agency screen; the finally block still
            // stops the server.
            String agency = System.getProperty("agency");
            if (agency == null || agency.isEmpty()) {
                System.out.println("  (give -Dagency=\"Harbor Transit\" to type an agency's name)");
                return;
            }
            System.out.println("  typed: " + agency + ", OK");
            ((EditText) agencyScreen.findViewById(R.id.client_name)).setText(agency);
            agencyScreen.findViewById(R.id.ok).performClick();
            // A screen that has not finished after OK did not accept the name, so its updated
            // message is printed instead of going on to the map.
            if (!agencyScreen.isFinishing()) {
                System.out.println("  " + ((TextView) agencyScreen.findViewById(R.id.message)).getText());
                return;
            }
            // Passing the agency screen's result back lets OnTimeActivity go on to load the chosen
            // agency's routes.
            handBack(activity, agencyScreen);
            // Routes are drawn before vehicles arrive, so the example waits for at least one
            // polyline and then, separately, for at least one vehicle marker.
            waitFor(() -> map(activity) != null && !map(activity).getPolylines().isEmpty());
            waitFor(() -> vehicles(map(activity)) > 0);
            printMap(activity);
            // Let the vehicle timer reload the vehicles, and their markers glide to the new places
            long until = System.currentTimeMillis() + activity.getResources().getInteger(R.integer.vehicleRefreshMilliseconds) + 2000;
            // The deadline is one vehicle refresh period plus a 2000 ms margin, in wall-clock
            // time; if the resource were 15000, the wait would end about 17 s from now.
            waitFor(() -> System.currentTimeMillis() > until);
            // Advances the main looper by one animation duration, so the marker animators started
            // by the refresh reach their final positions before the second print.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.getResources().getInteger(R.integer.animationDurationMillis)));
            System.out.println("... one vehicle refresh later:");
            printMap(activity);
        } finally {
            server.stop();
        }
    }

    /**
     * Vehicles are drawn as flat markers and stops as non-flat ones. Each vehicle has an up marker
     * and a down marker, and only one of the two is visible at a time, so counting the visible
     * flat markers counts each vehicle once.
     */
    private static int vehicles(GoogleMap map) {
        int count = 0;
        for (Marker marker : map.getMarkers()) {
            if (marker.isFlat() && marker.isVisible()) {
                count++;
            }
        }
        return count;
    }

    private static void printMap(OnTimeActivity activity) {
        GoogleMap map = map(activity);
        System.out.println("Screen: map (OnTimeActivity) " + activity.getActionBar().getTitle());
        // Any of these three dialog tags found in the fragment manager means a server, access or
        // alert dialog is covering the map.
        for (String tag : new String[] {"serverConnectionFailureFragment", "authenticationFailureFragment", "notificationDialog"}) {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                System.out.println("  open dialog: " + tag);
            }
        }
        // routeNames is a private field of OnTimeActivity, so it is read by reflection; the cast
        // requires it to be a String[].
        System.out.println("  routes: " + String.join(", ", (String[]) ReflectionHelpers.getField(activity, "routeNames")));
        for (Polyline line : map.getPolylines()) {
            if (line.isVisible()) {
                // Masking with 0xFFFFFF drops the alpha byte, so 0xFF1E88E5 prints as #1E88E5.
                System.out.printf("    line #%06X through %d points%n", line.getColor() & 0xFFFFFF, line.getPoints().size());
            }
        }
        System.out.println("  camera: " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible()) {
                // The same flat test as in vehicles() sorts the markers. Only vehicles get a
                // heading, rounded to whole degrees, and their snippet.
                System.out.println((marker.isFlat() ? "  vehicle " : "  stop ") + marker.getTitle() + " at " + marker.getPosition()
                        + (marker.isFlat() ? " heading " + Math.round(marker.getRotation()) + ", " + marker.getSnippet() : ""));
            }
        }
    }
}
