/*
 * Shows one stop's upcoming times from the bundle stored under the intent's "args" extra, then
 * appends navigation buttons through ADAStopSelectionActivity.addButton. Each button finishes this
 * screen with RESULT_OK and a boolean extra that names the action the caller should take.
 */
package dorlaren.android.customer.map;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import dorlaren.android.customer.map.fragment.StopTimeAdapter;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;

/**
 * Accessible stop times screen: the same content as StopTimesDialogFragment shown as a full
 * activity, followed by Back, Map, Notifications, Refresh and (when Google navigation is
 * installed) Directions buttons.
 */
public class ADAStopTimesActivity extends Activity
{
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String stopName = null;
        String[] routeNames = null;
        FormattedStopSchedule[] stopSchedules = null;
        boolean googleNavigationInstalled = false;

        // The values arrive nested in one bundle, so an intent without "args" leaves every value
        // at null or false.
        Bundle args = getIntent().getBundleExtra("args");
        if (args != null)
        {
            stopName = args.getString("stopName");
            routeNames = args.getStringArray("routeNames");
            googleNavigationInstalled = args.getBoolean("googleNavigationInstalled");
            Parcelable[] parcelables = args.getParcelableArray("stopSchedules");
            if (parcelables != null)
            {
                // getParcelableArray returns Parcelable[], which cannot be cast to the subtype
                // array, so the elements are copied into a FormattedStopSchedule[]. An element of
                // another type would throw ArrayStoreException.
                stopSchedules = Arrays.copyOf(parcelables, parcelables.length, FormattedStopSchedule[].class);
            }
        }

        setContentView(R.layout.stop_times);

        TextView stopNameView = (TextView) findViewById(R.id.stopTimeStopName);
        // String.valueOf shows the text "null" when no stop name was passed.
        stopNameView.setText(String.valueOf(stopName));

        ListView tripListView = (ListView) findViewById(R.id.trip_list);
        // The adapter's display options come from boolean resources, so they vary with the app's
        // configuration rather than with the intent.
        StopTimeAdapter stopTimeAdapter = new StopTimeAdapter(this, android.R.layout.simple_list_item_1,
                routeNames, stopSchedules, getResources().getBoolean(R.bool.displayTripInfo), getResources().getBoolean(R.bool.show_arrivals),
                getResources().getBoolean(R.bool.show_updated), getResources().getBoolean(R.bool.hideDepartingTowards));
        tripListView.setAdapter(stopTimeAdapter);

        // The buttons are added to the list's parent, so they appear after the list.
        ViewGroup layout = (ViewGroup) tripListView.getParent();
        ADAStopSelectionActivity.addButton(this, layout, "Back", "goBack", true);
        ADAStopSelectionActivity.addButton(this, layout, "Map", "showMap", true);
        ADAStopSelectionActivity.addButton(this, layout, "Notifications", "showNotifications", true);
        ADAStopSelectionActivity.addButton(this, layout, "Refresh", "refresh", true);
        // Directions is offered only when the caller reported Google navigation installed.
        if (googleNavigationInstalled)
        {
            ADAStopSelectionActivity.addButton(this, layout, "Directions", "getDirections", true);
        }
    }
}
