package dorlaren.android.customer.map.loaders;

import android.content.Context;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.CustomerMapInitializationData;

public class CustomerMapInitializationAsyncLoader extends ExceptionHandlingAsyncLoader {
    private CustomerMapInitializationData mCustomerMapInitializationData;
    private Throwable error = null;

    private final Long companyLocationId;
    private final Long mapId;

    public CustomerMapInitializationAsyncLoader(Context context, Long companyLocationId, Long mapId) {
        super(context);
        this.companyLocationId = companyLocationId;
        this.mapId = mapId;

    }

    @Override
    public CustomerMapInitializationData loadInBackground() {
        CustomerMapInitializationData customerMapInitializationData = null;
        try {
            customerMapInitializationData = ScheduleData.getCustomerMapInitializationData(companyLocationId,mapId);
            error = null;
        } catch (Exception e) {
            error = e;
        }
        return customerMapInitializationData;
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
        mCustomerMapInitializationData = (CustomerMapInitializationData) data;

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
        if (mCustomerMapInitializationData  != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mCustomerMapInitializationData);
        }

        if (takeContentChanged() || mCustomerMapInitializationData == null) {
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

        if (mCustomerMapInitializationData  != null) {
            mCustomerMapInitializationData  = null;
        }


    }

    @Override
    public boolean hasFatalException() {
        if(error != null && error instanceof JSONException) {
            return true;
        } else {
            return false ;
        }
    }

    @Override
    public boolean hasAuthorizationException() {
        if(error != null && error instanceof HTTPForbiddenAccessException) {
            return true;
        } else {
            return false ;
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
