/*
 * Builds on the parent route list by appending Map and Notifications buttons, each of which
 * finishes the screen with a boolean extra.
 */
package dorlaren.android.customer.map;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Accessible route list: the route buttons of RouteSelectionActivity followed by
 * Map and Notifications buttons.
 */
public class ADARouteSelectionActivity extends RouteSelectionActivity
{
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The parent's onCreate runs first, so the two buttons are added after its route buttons
        // in main_layout and appear last.
        super.onCreate(savedInstanceState);

        ViewGroup layout = (ViewGroup) findViewById(R.id.main_layout);
        ADAStopSelectionActivity.addButton(this, layout, "Map", "showMap", true);
        ADAStopSelectionActivity.addButton(this, layout, "Notifications", "showNotifications", true);
    }
}
