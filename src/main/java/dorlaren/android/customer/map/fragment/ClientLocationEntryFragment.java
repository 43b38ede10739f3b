/*
 * Shows a screen where the user types a client name and submits it with the OK button or the
 * keyboard's Done action, and forwards every user action to the host activity through
 * ClientLocationEntryListener. The host is cast to that listener in onAttach, and onCreateView
 * wires each button to one listener method. Three extra buttons (website, tickets, phone number)
 * are wired only when their string resource is non-empty, and are hidden otherwise. The
 * hasPublicClients flag, set by newInstance and carried across recreation by onSaveInstanceState
 * and onCreate, decides two things: whether the public-clients button exists at all, and whether
 * the soft keyboard is shown on start and hidden after Done.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorlaren.android.customer.map.R;

public class ClientLocationEntryFragment extends Fragment implements TextView.OnEditorActionListener {

    private Button mPublicClients;
    private ClientLocationEntryListener mListener;
    private EditText mEditText;
    private Button mOk;
    private TextView mMessage;
    private Button ticketsButton;
    private Button websiteButton;
    private Button phoneNumberButton;
    /**
     * Boxed flag that is read in onCreateView, onStart and onEditorAction; it must be set by
     * newInstance or restored from saved state before any of those run.
     */
    private Boolean hasPublicClients;
    /**
     * Stores the flag directly on the new instance instead of in fragment arguments, so a fragment
     * recreated by the system gets it back only through the onSaveInstanceState/onCreate pair.
     */
    public static ClientLocationEntryFragment newInstance(Boolean publicClients)
    {
        ClientLocationEntryFragment tab = new ClientLocationEntryFragment();
        tab.hasPublicClients = publicClients;
        return tab;
    }


    /**
     * Called when a fragment is first attached
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            mListener = (ClientLocationEntryListener) activity;
        }
        catch (ClassCastException e) {
            // The calling activity must implement this fragment's callback interface to pass events back to the activity
            throw new ClassCastException(activity.toString() + " must implement ClientLocationEntryListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the fragment is being recreated; in that case
        // newInstance was not called and the field would otherwise be empty.
        if(savedInstanceState != null)
        {
            hasPublicClients = savedInstanceState.getBoolean("hasPublicClients");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout that contains the editing text, messaging area and ok button
        View view = inflater.inflate(R.layout.client_location_entry, container, false);
        mEditText = (EditText) view.findViewById(R.id.client_name);
        mMessage = (TextView) view.findViewById(R.id.message);
        mOk = (Button) view.findViewById(R.id.ok);

        // Get and set the message area
        mMessage.setText(R.string.client_name_entry_prompt);


        // Each of the three optional buttons follows the same pattern: a non-empty string resource
        // turns the button on and wires it to its listener method, while an empty one hides the
        // button's surrounding layout.
        if(! getResources().getString(R.string.client_entry_website_button_value).equals(""))
        {
            websiteButton = (Button) view.findViewById(R.id.clientEntryWebsite);
            websiteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                        mListener.websiteClicked();
                }
            });  
        }
        else
        {
             View wLayout = view.findViewById(R.id.clientEntryWebsiteLayout); 
             // INVISIBLE hides the layout but keeps its space, so the other controls stay where
             // they are.
             wLayout.setVisibility(View.INVISIBLE);
        }
        
        if(! getResources().getString(R.string.client_entry_tickets_button_value).equals(""))
        {
            ticketsButton = (Button) view.findViewById(R.id.clientEntryTickets);
            ticketsButton.setOnClickListener(new View.OnClickListener() {
 
                @Override
                public void onClick(View view)
                {
                        mListener.ticketsClicked();
                }
            });
        }
        else
        {
             View tLayout = view.findViewById(R.id.clientEntryTicketsLayout); 
             tLayout.setVisibility(View.INVISIBLE);
        }

        if(! getResources().getString(R.string.client_entry_phone_number_button_value).equals(""))
        {
            phoneNumberButton = (Button) view.findViewById(R.id.clientEntryPhoneNumber);
            phoneNumberButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                        mListener.phoneNumberClicked();
                }
            });
        }
        else
        {
             View pLayout = view.findViewById(R.id.clientEntryPhoneNumberLayout); 
             pLayout.setVisibility(View.INVISIBLE);
        }
        
        // Set the textview, the editor action, and the button on click listener
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);
        // The OK button and the keyboard's Done action (see onEditorAction) both send the current
        // text unchanged, which may be empty; any checking of the name is left to the listener.
        mOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                 mListener.onClientNameEntered(mEditText.getText().toString());
            }
        });

        // When the flag is false, the holder is removed from its parent instead of being hidden,
        // so it takes no space and mPublicClients stays null.
        if(hasPublicClients)
        {
            mPublicClients = (Button) view.findViewById(R.id.public_clients);
            mPublicClients.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    mListener.onPublicClientButtonPressed();
                }
            });
        }
        else
        {
            // Remove the public clients button
            ViewGroup publicClientHolder = (ViewGroup) view.findViewById(R.id.public_client_holder);
            ViewGroup removeFrom = (ViewGroup) publicClientHolder.getParent();
            removeFrom.removeView(publicClientHolder);
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The keyboard is offered only when there is no public-clients button, so in that case the
        // user can type straight into the focused name field.
        if (! hasPublicClients )
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onEditorAction(TextView view,
            int actionId,
            KeyEvent event)
    {
        boolean handled = false;
        // Only the Done action submits; every other action id returns false so the default editor
        // handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId)
        {
            mListener.onClientNameEntered(mEditText.getText().toString());
            // The keyboard is closed only in the same case in which onStart opened it.
            if (! hasPublicClients )
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Replaces the prompt set in onCreateView; mMessage is assigned there, so this may only be
     * called once the view exists.
     */
    public void setMessage(CharSequence message)
    {
        mMessage.setText(message);
    }

    /**
     * Saves whether public clients are available
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the flag survives the fragment being recreated.
        outState.putBoolean("hasPublicClients", hasPublicClients);
    }

    /*
    * A callback interface that all activities containing this fragment must implement
    * Enables the fragment to pass events to its calling activity
    */
    public interface ClientLocationEntryListener {
        /**
         * Callback for when an event has been triggered by the fragment
         */
        public void onClientNameEntered(String clientName);
        
        public void onPublicClientButtonPressed(); 
        
        public void ticketsClicked();
        
        public void websiteClicked();
        
        public void phoneNumberClicked();

          }
}
