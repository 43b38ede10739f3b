package dorlaren.android.customer.map.animation;

/**
 *  This is an interface specification for a series of rotation (course) animation routines.
 *  Courses are compass headings in degrees.
 */
public interface RotationInterpolator
{
    float interpolate(float fraction, float a, float b);

    /**
     * Implements an interpolator that turns linearly from course a to course b, always taking
     * the short way round the compass (350 to 10 passes through 0).  The result is normalised
     * to the range [0, 360).
     */
    class CourseLinear implements RotationInterpolator
    {
        @Override
        public float interpolate(float fraction, float a, float b)
        {
            // signed difference in the range [-180, 180)
            float delta = (((b - a) % 360f) + 540f) % 360f - 180f;
            float course = ((a + fraction * delta) % 360f + 360f) % 360f;
            return course >= 360f ? course - 360f : course;
        }
    }
}
