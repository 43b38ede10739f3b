/*
 * Lets the user choose a client map and returns that client's name and map id to the caller. On
 * first creation it reads a list of ClientMap objects from the intent extras and builds parallel
 * arrays of names and ids, plus a separate array of the names of public maps only. It then hosts a
 * ClientLocationEntryFragment. A typed name is matched case-insensitively against every client,
 * and a name picked from the public-list dialog goes through the same lookup; a match sets
 * RESULT_OK with the name and map id and finishes. The arrays are written to the saved-state
 * Bundle so they survive recreation, and the fragment callbacks also open the website, ticket page
 * or dialer.
 */
package dorlaren.android.customer.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import dorlaren.android.customer.map.fragment.ClientLocationEntryFragment;
import dorlaren.android.customer.map.fragment.PublicClientListDialogFragment;
import dorlaren.android.customer.map.shared.ClientMap;

/**
 * This is simply a wrapper on a ClientLocationEntryFragment to simplify launching
 * as a result.  On success it returns the selected client name and map id.
 *
 */
public class ClientLocationActivity extends Activity implements ClientLocationEntryFragment.ClientLocationEntryListener,
                                                                PublicClientListDialogFragment.PublicClientListListListener
{
    //---------------------------------------------------------------------------
    // private member variables
    //---------------------------------------------------------------------------
    private ArrayList<ClientMap> clientMaps = null;
    /**
     * Parallel to clientMaps: index i here and in mapIds describes the same entry as
     * clientMaps.get(i), which is what lets validateClientName turn a name index back into a
     * ClientMap.
     */
    private String[]             clientNames = null;
    private long[]               mapIds = null;
    /**
     * Names of public maps only, in list order; stays null (not empty) when no map is public, and
     * that null is the signal passed to the fragment in onCreate.
     */
    private String[]             visibleClientNames = null;


    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A recreated activity reloads the already derived arrays under the same keys
        // onSaveInstanceState writes, instead of recomputing them from the extras.
        if( savedInstanceState != null )
        {
            // restore data
            clientMaps = savedInstanceState.getParcelableArrayList("clientMaps");
            mapIds = savedInstanceState.getLongArray("mapIds");
            clientNames = savedInstanceState.getStringArray("clientNames");
            visibleClientNames = savedInstanceState.getStringArray("visibleClientNames");
        }
        else
        {
            // Without extras every field stays null.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                // extract data
                clientMaps = extras.getParcelableArrayList("clientMaps");
                // The first pass fills the parallel arrays and counts public maps so the second
                // pass can size visibleClientNames exactly; e.g. maps A (public), B (private), C
                // (public) give visibleCount 2 and visibleClientNames {"A", "C"}.
                mapIds = new long[clientMaps.size()];
                clientNames = new String[clientMaps.size()];
                int visibleCount = 0;
                for( int i=0; i<clientMaps.size(); ++i )
                {
                    mapIds[i] = clientMaps.get(i).getMapId();
                    clientNames[i] = clientMaps.get(i).getName();
                    if( clientMaps.get(i).isPublicMap() == true )
                    {
                        visibleCount += 1;
                    }
                }

                // With a count of zero the array is left null rather than allocated empty.
                if( visibleCount > 0 )
                {
                    visibleClientNames = new String[visibleCount];
                    int arrayIndex = 0;
                    for( ClientMap clientMap : clientMaps )
                    {
                        if( clientMap.isPublicMap() == true )
                        {
                            visibleClientNames[arrayIndex] = clientMap.getName();
                            arrayIndex += 1;
                        }
                    }
                }
            }
        }

        //
        // load fragment
        //
        setContentView(R.layout.activity_client_location);
        if (savedInstanceState == null)
        {
            // a recreated activity gets its fragment back from the saved state
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The flag is true only when at least one public map was found.
            ClientLocationEntryFragment fragment = ClientLocationEntryFragment.newInstance(visibleClientNames != null);
            // The "clientEntry" tag is how onClientNameEntered finds this fragment again to show a
            // failure message.
            ft.add(R.id.clientLocationEntryViewHolder, fragment, "clientEntry");
            ft.commit();
        }
    }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Every dialog id gets the same cancelable progress dialog; cancelling it finishes the
        // activity without calling setResult, so the caller receives RESULT_CANCELED.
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
        // These keys must match the ones read back in onCreate and onRestoreInstanceState.
        outState.putLongArray("mapIds", mapIds);
        outState.putParcelableArrayList("clientMaps", clientMaps);
        outState.putStringArray("clientNames", clientNames);
        outState.putStringArray("visibleClientNames", visibleClientNames);
    }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Reassigns the fields from the same Bundle onCreate already read; this runs after
        // onStart, so the values are identical.
        clientMaps = savedInstanceState.getParcelableArrayList("clientMaps");
        mapIds = savedInstanceState.getLongArray("mapIds");
        clientNames = savedInstanceState.getStringArray("clientNames");
        visibleClientNames = savedInstanceState.getStringArray("visibleClientNames");
    }

    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    @Override
    public void onClientNameEntered(String clientName)
    {
        // On no match the activity stays open with an error message so the user can try another
        // name.
        ClientMap clientMap = validateClientName(clientName);
        if (clientMap == null)
        {
            // failed
            ClientLocationEntryFragment fragment = (ClientLocationEntryFragment) getFragmentManager().findFragmentByTag("clientEntry");
            // The lookup by tag can return null, so the message is set only when the fragment is
            // present.
            if (fragment != null)
            {
                fragment.setMessage(getText(R.string.login_activity_loginfail_text_both));
            }
        }
        else
        {
            // success - use it to login
            Intent returnIntent = new Intent();
            // The caller must read the name under the key held in the prefs_client_name string
            // resource and the id as a long under "mapId".
            returnIntent.putExtra(getResources().getString(R.string.prefs_client_name), clientMap.getName());
            returnIntent.putExtra("mapId", clientMap.getMapId());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    //---------------------------------------------------------------------------
    // Takes a string and verifies that it is in our list of valid client names.
    // Returns a clientMap on success and null on failure.
    //---------------------------------------------------------------------------
    private ClientMap validateClientName(String clientName)
    {
        // search for clientName (ignoring case) in our private list of clientNames -
        // this includes all clients, public or not

        int matchIndex = -1;
        // The loop condition stops at the first match, so duplicate names resolve to the earliest
        // entry; e.g. clientNames {"Alpha", "beta"} and input "BETA" stop with matchIndex 1 and
        // return clientMaps.get(1).
        for( int i=0; i<clientNames.length && matchIndex == -1; ++i )
        {
            if( clientNames[i].equalsIgnoreCase(clientName) == true )
            {
                matchIndex = i;
            }
        }
        // matchIndex stays -1 when nothing matched, including when no name is in the list at all.
        if( matchIndex > -1 )
        {
            return clientMaps.get(matchIndex);
        }
        else
        {
            return null;
        }
    }

    //---------------------------------------------------------------------------
    // Display a popup window of the public client names
    //---------------------------------------------------------------------------
    @Override
    public void onPublicClientButtonPressed()
    {
        Bundle args = new Bundle();
        // The dialog gets only the public names; a null array here is passed through as is.
        args.putStringArray("publicClientNames", visibleClientNames);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        PublicClientListDialogFragment publicClientListDialogFragment = new PublicClientListDialogFragment();
        publicClientListDialogFragment.setArguments(args);
        publicClientListDialogFragment.show(ft, "publicClientListDialogFragment");
    }

    //---------------------------------------------------------------------------
    // Process a public client name selection - basically do the same as we
    // do on a user login.
    //---------------------------------------------------------------------------
    @Override
    public void onPublicClientSelected(String clientName)
    {
        // The picked name comes from visibleClientNames, which was filled from the same maps as
        // clientNames, so the lookup finds it.
        ClientMap clientMap = validateClientName(clientName);

        // always a success - use it to login
        Intent returnIntent = new Intent();
        // Uses the same result keys as a typed entry, so the caller handles both paths alike.
        returnIntent.putExtra(getResources().getString(R.string.prefs_client_name), clientMap.getName());
        returnIntent.putExtra("mapId", clientMap.getMapId());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    //---------------------------------------------------------------------------
    // Cancelling the client list does nothing
    //---------------------------------------------------------------------------
    @Override
    public void onPublicClientListCanceled()
    {
    }

    //---------------------------------------------------------------------------
    // start a web browser on the client's website.  Called from the fragment.
    //---------------------------------------------------------------------------
    @Override
    public void websiteClicked()
    {
        // The URL comes from a string resource; ACTION_VIEW lets the system pick an app that can
        // show it.
        String url = getResources().getString(R.string.client_entry_website_button_value);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    //---------------------------------------------------------------------------
    // display a web page for the client's ticketing site.  Called from the fragment.
    //---------------------------------------------------------------------------
    @Override
    public void ticketsClicked()
    {
        String url = getResources().getString(R.string.client_entry_tickets_button_value);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    //---------------------------------------------------------------------------
    // start a phone call for the client's main phone number.  Called from the fragment.
    //---------------------------------------------------------------------------
    @Override
    public void phoneNumberClicked()
    {
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getResources().getString(R.string.client_entry_phone_number_button_value), null)));
    }
}
