/*
 * Checks the required-version check that runs when the app starts, against a schedule server
 * restarted with a chosen required version and message. For a newer version, an update dialog
 * appears: its positive button opens the store page and finishes the activity, and its negative
 * button only finishes it. An equal or non-numeric version shows no dialog, and the agency map
 * loads. Each wait compares the latest alert dialog with the one seen before, so every start waits
 * for its own dialog.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.server.ScheduleServer;

/** J8: the required version check at start. */
public class RequiredVersionTest extends AppTestBase {

    /**
     * Edits only the first requiredVersions entry, then replaces the server with one on a free
     * port and points ScheduleData at it. This must happen before the activity is built, because
     * the check runs during setup.
     */
    private ActivityController<OnTimeActivity> startRequiring(String version) {
        JsonNode data = ScheduleServer.defaultData();
        ((ObjectNode) data.path("requiredVersions").get(0)).put("requiredVersion", version)
                .put("requiredMessage", "Version " + version + " is out.");
        server.stop();
        server = new ScheduleServer(0, data);
        server.start();
        ScheduleData.setBaseUrl(server.getBaseUrl());
        return Robolectric.buildActivity(OnTimeActivity.class).setup();
    }

    /** Waits for the update dialog (and the agency screen, so the store is the last activity started). */
    private static AlertDialog updateDialog(OnTimeActivity activity, AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(activity).peekNextStartedActivityForResult() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's posted work before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerRequiredVersionSendsToTheStoreOrClosesOtherwiseTheAppGoesOn() {
        OnTimeActivity activity = startRequiring("2").get();
        // Passing null accepts any dialog as new; the second start passes the first dialog so the
        // wait skips it.
        AlertDialog update = updateDialog(activity, null);
        assertEquals("Version 2 is out.", shadowOf(update).getMessage().toString());
        press(update, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=dorlaren.android.transbridge", market.getDataString());
        assertTrue(activity.isFinishing());

        OnTimeActivity second = startRequiring("3").get();
        AlertDialog cancel = updateDialog(second, update);
        assertEquals("Cancel", cancel.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(cancel, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());

        // equal, or not a number: no dialog, the agency's map loads
        for (String notNewer : new String[] {"1", "v2"}) {
            chooseAgency(startRequiring(notNewer), "Harbor Transit");
            // The latest dialog is still the Cancel one, which proves that neither start showed a
            // new dialog.
            assertSame(cancel, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
