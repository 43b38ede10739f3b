package dorlaren.android.customer.map;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dorlaren.android.customer.map.data.ScheduleData;

/**
 * The application: points the schedule client at the agency's server and keeps the
 * analytics tracker.
 */
public class MyApp extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ScheduleData.setBaseUrl(getString(R.string.schedule_server_url));
    }

    /**
     * Gets the default tracker for this application, made on first use.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
