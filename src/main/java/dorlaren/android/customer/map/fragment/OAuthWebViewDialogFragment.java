/*
 * Shows an OAuth authorization-code login page in a WebView inside an AlertDialog and reports the
 * outcome to the host activity. onAttach keeps the activity as the listener, and onCreateDialog
 * restores the request URL, redirect URI, client id and scope, loads the authorization URL, and
 * routes every navigation through handleRedirect. When a navigation URL starts with the redirect
 * URI, the dialog is dismissed and the listener gets either the code query parameter or a failure
 * call. onSaveInstanceState writes the four strings under the same keys onCreateDialog reads them
 * from.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OAuthWebViewDialogFragment extends DialogFragment {
    private OAuthDialogListener mListener;
    private String requestURL;
    private String redirectURI;
    private String clientId;
    private String scope;
    private WebView webView;

    public interface OAuthDialogListener {
        public void oAuthDialogWebViewOpen(WebView webView);
        public void oAuthAuthenticationSuccess(String successCode);
        public void oAuthAuthenticationFailed();
        public void oAuthAuthenticationCancelled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (OAuthDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OAuthDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.oAuthAuthenticationCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments win whenever they exist; saved state is read only when the fragment has no
        // arguments, so both sources must use the same four keys.
        Bundle args = getArguments();
        if (args != null) {
            requestURL = args.getString("oAuthRequestURL");
            redirectURI = args.getString("oAuthRedirectURI");
            clientId = args.getString("oAuthClientId");
            scope = args.getString("oAuthScope");
        } else if (savedInstanceState != null) {
            requestURL = savedInstanceState.getString("oAuthRequestURL");
            redirectURI = savedInstanceState.getString("oAuthRedirectURI");
            clientId = savedInstanceState.getString("oAuthClientId");
            scope = savedInstanceState.getString("oAuthScope");
        }

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true from shouldOverrideUrlLoading stops the WebView from loading that URL, so
        // the redirect target itself is never fetched.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        webView.loadUrl(requestURL
                + "?response_type=code&client_id=" + encode(clientId)
                + "&redirect_uri=" + encode(redirectURI)
                + "&scope=" + encode(scope));
        // The listener receives the WebView after the load has started and before the dialog wraps
        // it.
        mListener.oAuthDialogWebViewOpen(webView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(webView);
        AlertDialog dialog = builder.create();
        // The Back key first steps back through the login pages, and only cancels on the first page
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed on both key-down and key-up while there is history, but goBack
                // runs only on ACTION_UP, so one press steps back exactly one page. With no
                // history, returning false lets the dialog handle Back as a cancel, which ends in
                // onCancel.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        webView.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        // Create the AlertDialog object and return it
        return dialog;
    }

    /*
     * Returns true when url is the redirect URI, after reporting its result; false lets the page load.
     */
    private boolean handleRedirect(String url) {
        // A prefix match: any URL beginning with redirectURI counts, including ones with extra
        // path segments or query parameters.
        if (!url.startsWith(redirectURI)) {
            return false;
        }
        // A redirect such as redirectURI?error=access_denied has no code parameter, so code is
        // null and the failure callback runs.
        String code = Uri.parse(url).getQueryParameter("code");
        // The dialog is dismissed before the listener is told. The state-loss variant does not
        // throw if the activity has already saved its state.
        dismissAllowingStateLoss();
        if (code != null) {
            mListener.oAuthAuthenticationSuccess(code);
        } else {
            mListener.oAuthAuthenticationFailed();
        }
        return true;
    }

    /**
     * Encodes as application/x-www-form-urlencoded, so spaces become '+' and '&' becomes %26.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read in onCreateDialog, or a recreated dialog built without
        // arguments would get null values.
        savedInstanceState.putString("oAuthRequestURL", requestURL);
        savedInstanceState.putString("oAuthRedirectURI", redirectURI);
        savedInstanceState.putString("oAuthClientId", clientId);
        savedInstanceState.putString("oAuthScope", scope);
    }
}
