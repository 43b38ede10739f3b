package dorlaren.android.customer.map.animation;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dorlaren.android.customer.map.shared.MapDisplayVehicle;

/**
 *  Animates a vehicle's pair of markers (up and down icons) to a new position and course.
 */
public class MarkerAnimation
{
    /**
     * Moves both markers of the vehicle from their current position to finalPosition and turns
     * them from the vehicle's current course to finalCourse, using the Honeycomb animator API.
     * The up marker is shown while the course is below 180 degrees, the down marker otherwise.
     */
    public static void animateMarkerToHC(final MapDisplayVehicle vehicle, final LatLng finalPosition,
            final LatLngInterpolator latLngInterpolator, final double finalCourse,
            final RotationInterpolator rotationInterpolator, long durationMillis)
    {
        final Marker upMarker = vehicle.getUpMarker();
        final Marker downMarker = vehicle.getDownMarker();
        final LatLng startPosition = upMarker.getPosition();
        final float startCourse = (float) vehicle.getCourse();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(durationMillis);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float fraction = animation.getAnimatedFraction();
                LatLng position = latLngInterpolator.interpolate(fraction, startPosition, finalPosition);
                float course = rotationInterpolator.interpolate(fraction, startCourse, (float) finalCourse);
                upMarker.setPosition(position);
                downMarker.setPosition(position);
                upMarker.setRotation(course);
                downMarker.setRotation(course - 180f);
                upMarker.setVisible(course < 180f);
                downMarker.setVisible(course >= 180f);
            }
        });
        valueAnimator.start();
    }
}
