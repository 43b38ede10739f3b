/*
 * Shows one button per route name passed in the intent and returns the route the user taps. It
 * reads the route names and a parallel array of selection flags from the extras, or from saved
 * state after recreation. It then inflates a button layout for each route into the main layout. A
 * tap returns the chosen name, the original selection flags unchanged, and a new flag array in
 * which only the tapped route is true, then finishes with RESULT_OK.
 */
package dorlaren.android.customer.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import dorlaren.android.customer.map.fragment.RouteSelectionEntryFragment;

public class RouteSelectionActivity extends Activity implements RouteSelectionEntryFragment.RouteSelectionEntryListener
{
    //---------------------------------------------------------------------------
    // private member variables
    //---------------------------------------------------------------------------
    private String[]         routeNames;
    /**
     * Parallel to routeNames; this activity never changes it and only sends it back in the result.
     */
    private boolean[]        routeSelections;


    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //
        // process input parms - this will provide the route names and selections
        //
        if( savedInstanceState != null )
        {
            // restore data
            routeNames = savedInstanceState.getStringArray("routeNames");
            routeSelections = savedInstanceState.getBooleanArray("routeSelections");
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            // Without extras both arrays stay null.
            if (extras != null)
            {
                // extract data
                routeNames = extras.getStringArray("routeNames");
                routeSelections = extras.getBooleanArray("routeSelections");
            }
        }

        //
        // load layout and add a button per route
        //
        setContentView(R.layout.route_selection_entry);

        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);

        // instantiate the layout xml into real View objects
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each route inflates its own copy of the button layout without a parent, then adds it to
        // main_layout, so buttons appear in array order.
        if(routeNames.length > 0){
            Button btnTag;
            for( int i=0; i<routeNames.length; i++ )
            {
                View viewStore = inflater.inflate(R.layout.fragment_route_selection,null);
                btnTag = (Button) viewStore.findViewById(R.id.route_selection);
                // The listener captures this final per-iteration copy, so each button reports its
                // own route name.
                final String routeName;
                routeName = routeNames[i];
                btnTag.setText(routeName);
                btnTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRouteButtonPressed(routeName);
                    }
                });
                layout.addView(viewStore);
            }
        }
    }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any dialog id yields a cancelable progress dialog whose cancel finishes the activity
        // without a result.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.ui_activity_authenticating));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        return progressDialog;
    }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate and onRestoreInstanceState.
        outState.putStringArray("routeNames", routeNames);
        outState.putBooleanArray("routeSelections", routeSelections);
     }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        routeNames = savedInstanceState.getStringArray("routeNames");
        routeSelections = savedInstanceState.getBooleanArray("routeSelections");
    }

    @Override
    public void onRouteButtonPressed(String routeName)
    {
        boolean[] updatedRouteSelections;

        // first get our updated list of routes - this will only have the
        // button selected
        updatedRouteSelections = new boolean[routeNames.length];
        for( int i=0; i<routeNames.length; i++ )
        {
            // Compares references; it matches because the button listener passes the very String
            // object stored in routeNames.
            if( routeNames[i] == routeName )
            {
                updatedRouteSelections[i] = true;
            }
            else
            {
                updatedRouteSelections[i] = false;
            }
        }

        // return user choice to calling activity -we are finished with this activity
        Intent returnIntent = new Intent();
        // The caller reads the name under the key in the prefs_route_name string resource, and the
        // two flag arrays under "routeSelections" and "updatedRouteSelections".
        returnIntent.putExtra(getResources().getString(R.string.prefs_route_name), routeName);
        returnIntent.putExtra("routeSelections", routeSelections);
        returnIntent.putExtra("updatedRouteSelections", updatedRouteSelections);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
