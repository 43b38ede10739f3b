// Stand-in for Google Play services' analytics Tracker: keeps the screen name and hits it is given.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    /** Keeps a copy of the hit, as given. */
    public synchronized void send(Map<String, String> hit) {
        sentHits.add(new HashMap<String, String>(hit));
    }

    /** The hits sent so far (a copy). */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}
