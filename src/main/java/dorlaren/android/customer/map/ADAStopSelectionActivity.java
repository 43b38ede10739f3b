/*
 * Shows the stop names it is given as buttons and reports the choice back to the caller. The names
 * come from saved state on recreation and from the intent extras on first start, and they are
 * saved again in onSaveInstanceState. addButton is shared with the other accessible screens: every
 * button finishes its activity with RESULT_OK and one extra, and the caller tells the choices
 * apart by that extra's name.
 */
package dorlaren.android.customer.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Accessible stop list: one large button per stop of the selected route, followed by
 * Back, Map and Notifications buttons.  The choice is returned to the calling activity.
 */
public class ADAStopSelectionActivity extends Activity
{
    //---------------------------------------------------------------------------
    // private member variables
    //---------------------------------------------------------------------------
    private String[]         stopNames;


    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the saved array is used rather than the intent, matching what
        // onSaveInstanceState stored.
        if( savedInstanceState != null )
        {
            stopNames = savedInstanceState.getStringArray("stopNames");
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                stopNames = extras.getStringArray("stopNames");
            }
        }

        setContentView(R.layout.route_selection_entry);
        ViewGroup layout = (ViewGroup) findViewById(R.id.main_layout);

        // A stop's button sends its index as the int extra stopOffset; the third stop, for
        // example, returns stopOffset 2.
        for( int i=0; i<stopNames.length; i++ )
        {
            addButton(this, layout, stopNames[i], "stopOffset", i);
        }
        // These buttons come after every stop button and each returns a boolean extra instead of
        // an index.
        addButton(this, layout, "Back", "goBack", true);
        addButton(this, layout, "Map", "showMap", true);
        addButton(this, layout, "Notifications", "showNotifications", true);
    }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putStringArray("stopNames", stopNames);
    }

    //---------------------------------------------------------------------------
    // Adds a button (inflated from fragment_route_selection) to layout; pressing it
    // returns RESULT_OK with the given extra (a boolean or an int) and finishes.
    //---------------------------------------------------------------------------
    static Button addButton(final Activity activity, ViewGroup layout, String text, final String extra, final Object value)
    {
        // The view is inflated without a parent and then appended with addView, so each call adds
        // one row after the existing ones.
        View viewStore = activity.getLayoutInflater().inflate(R.layout.fragment_route_selection, null);
        Button btnTag = (Button) viewStore.findViewById(R.id.route_selection);
        btnTag.setText(text);
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // An Integer value is sent as an int extra. Any other value becomes a boolean that
                // is true only for Boolean.TRUE, so the String "true" would send false.
                if( value instanceof Integer )
                {
                    returnIntent.putExtra(extra, ((Integer) value).intValue());
                }
                else
                {
                    returnIntent.putExtra(extra, Boolean.TRUE.equals(value));
                }
                // The result is set before finish() so the caller receives it in onActivityResult.
                activity.setResult(RESULT_OK, returnIntent);
                activity.finish();
            }
        });
        layout.addView(viewStore);
        return btnTag;
    }
}
