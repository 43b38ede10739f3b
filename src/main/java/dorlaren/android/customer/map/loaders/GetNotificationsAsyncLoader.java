package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.NotificationMessage;

public class GetNotificationsAsyncLoader extends ExceptionHandlingAsyncLoader {
    private List<NotificationMessage> mNotifications;
    private Throwable error = null;
    private final Long appId;
    private final String tdsUser;


    public GetNotificationsAsyncLoader(Context context, Long appId, String tdsUser) {
        super(context);
        this.appId = appId;
        this.tdsUser = tdsUser;
    }


    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public List<NotificationMessage> loadInBackground() {

        List<NotificationMessage> notifications = null;
        try {
            notifications = ScheduleData.getNotifications(appId, tdsUser);
            error = null;
        } catch (Exception e) {
            error = e;
        }

        return notifications;
    }


    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            return;
        }
        mNotifications = (List<NotificationMessage>) data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(data);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mNotifications != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mNotifications);
        }

        if (takeContentChanged() || mNotifications == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        onStopLoading();

        if (mNotifications != null) {
            mNotifications = null;
        }


    }

// Handles a request to cancel a load.
    @Override
    public void onCanceled(Object data) {
        super.onCanceled(data);
    }

    @Override
    public boolean hasFatalException() {
        if (error != null && error instanceof JSONException) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasAuthorizationException() {
        if (error != null && error instanceof HTTPForbiddenAccessException) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

}
