package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.server.ScheduleServer;

/**
 * Runs the app as Android would, against the stand-in schedule server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ScheduleServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScheduleServer(0);
        server.start();
        ScheduleData.setBaseUrl(server.getBaseUrl());
        // A new process: the map id the activity keeps statically is not there yet
        ReflectionHelpers.setStaticField(OnTimeActivity.class, "mapId", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper, the loaders' threads and the timers run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static GoogleMap map(Activity activity) {
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
        return mapFragment == null ? null : mapFragment.getMap();
    }

    public static List<Marker> visibleMarkers(Activity activity) {
        List<Marker> visible = new ArrayList<>();
        for (Marker marker : map(activity).getMarkers()) {
            if (marker.isVisible()) {
                visible.add(marker);
            }
        }
        return visible;
    }

    public static DialogFragment dialog(Activity activity, String tag) {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent intent = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public static void handBack(Activity from, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** First start: types the agency's name on the agency screen and waits for its routes on the map. */
    public static OnTimeActivity chooseAgency(ActivityController<OnTimeActivity> controller, String name) {
        OnTimeActivity activity = controller.get();
        ClientLocationActivity clientLocation = startNext(activity, ClientLocationActivity.class);
        ((EditText) clientLocation.findViewById(R.id.client_name)).setText(name);
        clientLocation.findViewById(R.id.ok).performClick();
        handBack(activity, clientLocation);
        waitFor(() -> map(activity) != null && !map(activity).getPolylines().isEmpty());
        assertNotNull(map(activity));
        return activity;
    }
}
