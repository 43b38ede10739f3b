package dorlaren.android.customer.map.animation;

import com.google.android.gms.maps.model.LatLng;

/**
 *  This is an interface specification for a series of LatLng animation routines.
 */
public interface LatLngInterpolator
{
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Implements an interpolator that moves linearly between two points.  This is a simple
     * animation with no pauses at either end of the move.
     */
    class Linear implements LatLngInterpolator
    {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b)
        {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * This is a linear interpolator that takes the shortest path in longitude.
     */

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = fraction * (b.latitude - a.latitude) + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = fraction * (lngDelta) + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Implements an interpolator that moves along the great circle between two points.  The
     * latLng values passed into the algorithm are first converted to Spherical form and then
     * to Cartesian for manipulation.
     */
    class Spherical implements LatLngInterpolator
    {
        /* Spherical linear interpolation (Slerp)

         If t is the ratio with 0 <= t <= 1 and Ω is the angle between the two
         end points then the weights of the end points are:

         s_a = sin((1 - t)*Ω) / sin(Ω)
         s_b = sin(t*Ω) / sin(Ω)
         */

        /**
         * Interpolates between two LatLng's (converted to spherical) using the provided
         * ratio (fraction).
         *
         * @param ratio used for interpolation. Range: [0.0, 1.0]
         * @param a     starting point (latLng1)
         * @param b     ending point   (latLng2)
         * @return a new LatLng position based on interpolating between two others
         * using the ratio as a guide.
         * @throws NullPointerException if <code>a</code> or <code>b</code> are null
         */
        @Override
        public LatLng interpolate(float ratio, LatLng a, LatLng b)
        {
            // convert to radians
            double a_lat = Math.toRadians(a.latitude);
            double b_lat = Math.toRadians(b.latitude);
            double a_lng = Math.toRadians(a.longitude);
            double b_lng = Math.toRadians(b.longitude);

            // cosines of the latitudes
            double cos_a_lat = Math.cos(a_lat);
            double cos_b_lat = Math.cos(b_lat);

            // use the angle between to pick a path
            double angle = computeAngleBetween(a_lat, a_lng, b_lat, b_lng);
            double sinAngle = Math.sin(angle);

            // what to do if the distance is too small - return existing location
            if (sinAngle < 1E-6)
                return a;

            // The ratio value contains values between 0.0 for position "a" and 1.0 for
            // position "b".  These are the Slerp weights of the two end points; the atan2
            // calls convert the resulting Cartesian point back to latitude and longitude.
            double a_lat_mult = Math.sin((1 - ratio) * angle) / sinAngle;
            double b_lat_mult = Math.sin(ratio * angle) / sinAngle;
            double x = a_lat_mult * cos_a_lat * Math.cos(a_lng) + b_lat_mult * cos_b_lat * Math.cos(b_lng);
            double y = a_lat_mult * cos_a_lat * Math.sin(a_lng) + b_lat_mult * cos_b_lat * Math.sin(b_lng);
            double z = a_lat_mult * Math.sin(a_lat) + b_lat_mult * Math.sin(b_lat);

            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * compute the angular distance between two points (in radians) using the
         * Haversine formula
         */
        private double computeAngleBetween(double a_lat, double a_lng, double b_lat, double b_lng)
        {
            double dLat = a_lat - b_lat;
            double dLng = a_lng - b_lng;

            return 2.00 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2.00)
                    + Math.cos(a_lat) * Math.cos(b_lat) * Math.pow(Math.sin(dLng / 2), 2.00)));
        }
    }
}
