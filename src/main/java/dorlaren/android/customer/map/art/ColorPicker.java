package dorlaren.android.customer.map.art;

import android.graphics.Color;

/**
 *  Picks colours for routes that come without their own colour.
 */
public class ColorPicker
{
    /**
     * Returns a distinct opaque colour for route index of count routes, spreading the hues
     * evenly round the colour wheel.
     */
    public static int getColor(int index, int count)
    {
        return Color.HSVToColor(new float[]{360f * index / count, 0.85f, 0.8f});
    }
}
