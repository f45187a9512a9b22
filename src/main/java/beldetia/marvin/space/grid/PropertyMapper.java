/*
 * Colors surface vertices from the per-vertex values in a WeightedValues by passing each value to
 * a reflected color method, called on colorObject when one is set and otherwise on the palette
 * field. The built-in setup methods create that palette and select Palette.getByteColor. doMapping
 * stretches the palette to the data's minimum and maximum unless a range was set by hand. Progress
 * goes to an optional bar over a span fixed by setProgressBar.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;

import java.lang.reflect.Method;

/**
 * Colors the vertices of a surface according to {@link WeightedValues} entries, using a color mapper method
 * invoked either on a given color object or on the built-in palette.
 */
public class PropertyMapper {
    Method colorMapperMethod = null;
    Object colorObject = null;
    Palette palette = null;
    private boolean builtInPaletteInUse = false;
    private boolean rangeIsSetManually = false;

    protected void finalize() throws Throwable {
        colorMapperMethod = null;
        colorObject = null;
        palette = null;
    }

    private ProgressBarInterface progressBar;
    private int startProgress, progressLength;

    /**
     * p2 is an end position, not a length: p1 20 and p2 60 give progressLength 40.
     */
    public void setProgressBar(ProgressBarInterface pb, int p1, int p2) {
        progressBar = pb;
        startProgress = p1;
        progressLength = p2 - startProgress;
    }

    public void reset() {
        colorMapperMethod = null;
        colorObject = null;
        palette = null;
        builtInPaletteInUse = false;
        rangeIsSetManually = false;
    }

    public void setPropertyColorMapperMethod(Method mtd) throws Exception {
        colorMapperMethod = mtd;
    }

    public void setPropertyColorObject(Object obj) {
        colorObject = obj;
    }

    /**
     * Needs a palette from one of the built-in setup methods, since palette starts null; setting
     * any bound marks the range as manual so doMapping keeps it.
     */
    public void setPropertyColorMapperRange(double min, double max) {
        palette.setMin(min);
        palette.setMax(max);
        rangeIsSetManually = true;
    }

    public void setMinimumValue(double min) {
        palette.setMin(min);
        rangeIsSetManually = true;
    }

    public void setMaximumValue(double max) {
        palette.setMax(max);
        rangeIsSetManually = true;
    }

    /**
     * Each row of ba becomes one palette color over 0..1; mapped values must unwrap to a double
     * for getByteColor.
     */
    public void setHomogeneousPaletteColors(byte[][] ba) {
        builtInPaletteInUse = true;
        palette = new Palette(0.0, 1.0);
        palette.clear();
        for (int i = 0; i < ba.length; i++) {
            palette.putColor(ba[i]);
        }
        try {
            setPropertyColorMapperMethod(Palette.class.getMethod("getByteColor", double.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changePaletteColors(int tp) {
        if (palette == null) {
            return;
        }
        palette.clear();
        palette.putColors(ColorPaletteUtil.getBuiltInPalette(tp));
    }

    /**
     * sym selects the -0.5..0.5 palette built with a third argument 0.0 instead of 0..1; doMapping
     * still replaces both bounds with the data range unless they were set by hand.
     */
    public void setBuiltInPropertyColorMapperMethod(int tp, boolean sym) {
        builtInPaletteInUse = true;

        if (sym) {
            palette = new Palette(-0.5, 0.5, 0.0);
        } else {
            palette = new Palette(0.0, 1.0);
        }
        changePaletteColors(tp);
        try {
            setPropertyColorMapperMethod(Palette.class.getMethod("getByteColor", double.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the property onto the surface
     *
     * @param sc      the molecular surface
     * @param weiVals the values per vertex; multiple entries are stored as value and weight pairs
     */
    public void doMapping(SurfaceComponent sc, WeightedValues weiVals) throws Exception {
        setProgress(startProgress);

        Object value;
        // Vertices per progress step: 4000 vertices over 40 steps give 100, so with start 20
        // progress rises by one every 100 vertices, reaching 59 at i 3900; fewer vertices than
        // steps give 0 and no updates after the start.
        int step1 = sc.getVertexCount() / progressLength;

        sc.coloring(true);
        if (builtInPaletteInUse && !rangeIsSetManually) {
            palette.setMin(weiVals.getMinimumValue());
            palette.setMax(weiVals.getMaximumValue());
        }

        for (int i = 0; i < sc.getVertexCount(); i++) {
            byte[] color = new byte[3];

            if (weiVals.singleAtomEntries()) {
                value = weiVals.sValues[i];
                // Vertices without a value keep the surface's getColor3 and skip the progress
                // update.
                if (value == null) {
                    sc.putColor(sc.getColor3());
                    continue;
                }

                color = invoke(value);
            } else {
                Object[] aoa = weiVals.mValues[i];
                if (aoa == null) {
                    sc.putColor(sc.getColor3());
                    continue;
                }

                // aoa holds value and Float weight pairs; each channel adds the mapped color times
                // its weight, and a trailing unpaired element is ignored.
                for (int k = 0; k < aoa.length / 2; k++) {
                    byte[] tmp = invoke(aoa[k * 2]);
                    float w = ((Float)aoa[k * 2 + 1]).floatValue();
                    color[0] += tmp[0] * w;
                    color[1] += tmp[1] * w;
                    color[2] += tmp[2] * w;
                }
            }

            sc.putColor(color);

            if (step1 > 0 && i % step1 == 0) {
                setProgress(startProgress + i / step1);
            }
        }
    }

    private void setProgress(int p) {
        if (progressBar != null) {
            progressBar.setProgress(p);
        }
    }

    public Palette getBuiltInPalette() {
        return palette;
    }

    /**
     * colorObject takes precedence; without it the method runs on palette, so a custom method must
     * then be callable on a Palette.
     */
    private byte[] invoke(Object o) throws Exception {
        if (colorObject != null) {
            return (byte[])colorMapperMethod.invoke(colorObject, o);
        }
        return (byte[])colorMapperMethod.invoke(palette, o);
    }
}
