package dorlaren.android.customer.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J10: the weekly sign-in dialog, opened as OnTimeActivity opens it (handler message 8). */
public class OAuthSignInTest extends AppTestBase {

    @Test
    public void signInGoesOnOnSuccessAndClosesTheAppOnErrorOrCancel() throws Exception {
        // An error from the sign-in page closes the app
        OnTimeActivity a = firstStart(Robolectric.buildActivity(OnTimeActivity.class));
        redirect(a, open(a), "stranger");
        assertClosed(a);

        // Back steps back within the page; cancelling the dialog closes the app
        a = firstStart(Robolectric.buildActivity(OnTimeActivity.class));
        DialogFragment d = open(a);
        WebView w = ReflectionHelpers.getField(d, "webView");
        shadowOf(w).pushEntryToHistory(shadowOf(w).getLastLoadedUrl());
        shadowOf(w).pushEntryToHistory("http://localhost/oauth/forgot");
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(w.canGoBack());
        d.getDialog().cancel();
        assertClosed(a);

        // Success: the time is recorded and the start goes on (first start: agency screen, then the map)
        ActivityController<OnTimeActivity> c = Robolectric.buildActivity(OnTimeActivity.class);
        a = firstStart(c);
        long before = System.currentTimeMillis();
        redirect(a, open(a), "rider-app");
        long checked = a.getSharedPreferences("OnTimePrefs", 0).getLong("oAuthLastChecked", 0);
        assertTrue(checked >= before && checked <= System.currentTimeMillis());
        assertFalse(a.isFinishing());
        chooseAgency(c, "Harbor Transit");
    }

    /** A first start, up to its request for the agency screen (taken off the queue). */
    private static OnTimeActivity firstStart(ActivityController<OnTimeActivity> c) {
        OnTimeActivity a = c.setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static DialogFragment open(OnTimeActivity a) {
        Handler handler = ReflectionHelpers.getField(a, "handler");
        handler.sendEmptyMessage(8);
        return dialog(a, "oAuthWebViewDialogFragment");
    }

    /** Does the browser's part: asks the sign-in page the dialog loaded and hands its redirect to the dialog. */
    private void redirect(OnTimeActivity a, DialogFragment d, String clientId) throws Exception {
        WebView w = ReflectionHelpers.getField(d, "webView");
        String url = shadowOf(w).getLastLoadedUrl().replace(":8089", ":" + server.getPort()).replace("rider-app", clientId);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, con.getHeaderField("Location")));
        waitFor(() -> a.getFragmentManager().findFragmentByTag("oAuthWebViewDialogFragment") == null);
    }

    private static void assertClosed(OnTimeActivity a) {
        waitFor(a::isFinishing);
        // Started activities are one list for the whole app: a late request of an earlier start may stand before
        Intent next;
        do {
            next = shadowOf(a).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(FinActivity.class.getName()));
        assertNotNull(next);
        assertEquals(0, a.getSharedPreferences("OnTimePrefs", 0).getLong("oAuthLastChecked", 0));
    }
}
