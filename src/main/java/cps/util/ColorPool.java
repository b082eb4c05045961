/*
 * Caches java.awt.Color objects by packed 24-bit RGB, rounding each channel down to a grid so that
 * nearby colors share one instance. Averages and per-channel minimums go through the same cache,
 * while luminance returns one of its own inputs.
 */
package cps.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ColorPool
{
    private final int resolution;
    private Map<Integer, Color> pool = new HashMap<>();

    public ColorPool(int res)
    {
        // Step between kept channel values. res must be from 1 to 256, or scale divides by zero;
        // for example, res 16 gives step 16, so scale(200) yields 192.
        resolution = 256 / res;
    }

    // round down to a multiple of resolution, keeping 255 as is
    private int scale(int n)
    { return n == 255? n: (n / resolution) * resolution; }

    /**
     * Returns the cached Color for a packed RGB value, creating and storing it on first request,
     * so equal values always yield the same instance.
     */
    private Color get(int rgb)
    {
        Color color = pool.get(rgb);
        if (color == null) {
            color = new Color(rgb);
            pool.put(rgb, color);
        }
        return color;
    }

    public Color get(int r, int g, int b)
    {
        int rgb = (scale(r) << 16) | (scale(g) << 8) | scale(b);
        return get(rgb);
    }

    public Color average(Color c1, Color c2)
    {
        int r = scale((c1.getRed()   + c2.getRed())   / 2);
        int g = scale((c1.getGreen() + c2.getGreen()) / 2);
        int b = scale((c1.getBlue()  + c2.getBlue())  / 2);
        return get((r << 16) | (g << 8) | b);
    }

    public Color blend(Color c1, Color c2)
    {
        int r = scale(Math.min(c1.getRed(),   c2.getRed()));
        int g = scale(Math.min(c1.getGreen(), c2.getGreen()));
        int b = scale(Math.min(c1.getBlue(),  c2.getBlue()));
        return get((r << 16) | (g << 8) | b);
    }

    /**
     * Picks the darker color by weighted luma and returns c1 on ties; the result comes straight
     * from the arguments, not from the pool.
     */
    public Color luminance(Color c1, Color c2)
    {
        double y1 = 0.2126 * c1.getRed() +
                    0.7152 * c1.getGreen() +
                    0.0722 * c1.getBlue();
        double y2 = 0.2126 * c2.getRed() +
                    0.7152 * c2.getGreen() +
                    0.0722 * c2.getBlue();
        return (y1 <= y2)? c1: c2;
    }
}
