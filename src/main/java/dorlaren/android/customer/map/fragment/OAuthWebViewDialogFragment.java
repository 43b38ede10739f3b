package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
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
    // Set once success or failure has been reported, so the dismissal is not also reported as a cancel
    private boolean finished = false;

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
        if (!finished) {
            finished = true;
            mListener.oAuthAuthenticationCancelled();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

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
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Covers a redirect that does not pass through shouldOverrideUrlLoading
                if (handleRedirect(url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.loadUrl(requestURL
                + "?response_type=code&client_id=" + encode(clientId)
                + "&redirect_uri=" + encode(redirectURI)
                + "&scope=" + encode(scope));
        mListener.oAuthDialogWebViewOpen(webView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(webView);
        AlertDialog dialog = builder.create();
        // The Back key first steps back through the login pages, and only cancels on the first page
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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

    @Override
    public void onStart() {
        super.onStart();
        // An AlertDialog whose view has no text field at creation blocks the soft keyboard;
        // the login page needs it
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /*
     * Returns true when url is the redirect URI, after reporting its result; false lets the page load.
     */
    private boolean handleRedirect(String url) {
        if (url == null || redirectURI == null || redirectURI.isEmpty() || !url.startsWith(redirectURI)) {
            return false;
        }
        if (finished) {
            return true;
        }
        finished = true;
        String code = queryParameter(url, "code");
        String error = queryParameter(url, "error");
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
        if (error == null && code != null && !code.isEmpty()) {
            mListener.oAuthAuthenticationSuccess(code);
        } else {
            mListener.oAuthAuthenticationFailed();
        }
        return true;
    }

    private static String queryParameter(String url, String name) {
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical()) {
            return uri.getQueryParameter(name);
        }
        // An opaque URI (such as urn:...) has no query of its own to Uri; read the part after '?'
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return null;
        }
        return Uri.parse("http://localhost/?" + url.substring(queryStart + 1)).getQueryParameter(name);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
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
        savedInstanceState.putString("oAuthRequestURL", requestURL);
        savedInstanceState.putString("oAuthRedirectURI", redirectURI);
        savedInstanceState.putString("oAuthClientId", clientId);
        savedInstanceState.putString("oAuthScope", scope);
    }
}
