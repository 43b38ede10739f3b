package dorlaren.android.customer.map.loaders;

import android.content.Context;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;

public class ForecastingUpdateRequestInfoAsyncLoader extends ExceptionHandlingAsyncLoader {

    private ForecastingUpdateResponse[] mForecastingUpdateResponses = null;
    private Throwable error = null;
    private final Long stopId;
    private final long[] routeId;
    private final String tdsUser;
    private final Long companyLocationId;
    private final int stopOffset;
    private boolean displayScheduleAsMinutes = false;
    private boolean noPredictionsInDisplaySchedule = false;
    private final String preferredStopTime;
    private int displayScheduleLength = 3;


    /**
     * Performs an asynchronous load.
     *
     * @param context       calling context.
     * @param routeId       route ids
     * @param stopId        Long
     */
    public ForecastingUpdateRequestInfoAsyncLoader(Context context, long[] routeId, Long stopId, int stopOffset,
                                                   String tdsUser, Long companyLocationId,
                                                   boolean displayScheduleAsMinutes,
                                                   boolean noPredictionsInDisplaySchedule, int displayScheduleLength,
                                                   String preferredStopTime) {
        super(context);
        this.routeId = routeId;
        this.stopId = stopId;
        this.stopOffset = stopOffset;
        this.tdsUser = tdsUser;
        this.companyLocationId = companyLocationId;
        this.displayScheduleAsMinutes = displayScheduleAsMinutes;
        this.noPredictionsInDisplaySchedule = noPredictionsInDisplaySchedule;
        this.displayScheduleLength = displayScheduleLength;
        this.preferredStopTime = preferredStopTime;
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public ForecastingUpdateResponse[] loadInBackground() {

        ForecastingUpdateResponse[] forecastingUpdateResponse = null;
        try {
            forecastingUpdateResponse = ScheduleData.getForecastingUpdateResponse(routeId, noPredictionsInDisplaySchedule,
                    displayScheduleAsMinutes,displayScheduleLength,tdsUser, companyLocationId, preferredStopTime);
            error = null;
        } catch (Exception e) {
            error = e;
        }


        return forecastingUpdateResponse;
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
        mForecastingUpdateResponses = (ForecastingUpdateResponse[]) data;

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
        if (mForecastingUpdateResponses != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mForecastingUpdateResponses);
        }

        if (takeContentChanged() || mForecastingUpdateResponses == null) {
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

        if (mForecastingUpdateResponses != null) {
            mForecastingUpdateResponses = null;
        }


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

    public int getStopOffset() {
        return stopOffset;
    }

    public Long getStopId() {
        return stopId;
    }

    public long[] getRouteId() {
        return routeId;
    }

}
