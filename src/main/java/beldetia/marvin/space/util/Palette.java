/*
 * Maps a double value to an RGB float triple by blending between an ordered list of color stops
 * spread over a value range. Stops are appended through putColor or putColors into a growable
 * array, with cp counting the filled slots, and clear empties the list. getColor picks one of
 * three paths: a single ramp from min to max, a two-pole split of the stops at cp/2 around a
 * cutoff band, or a rough variant used whenever smoothCutoff is false. Blended results are clamped
 * to [0,1], and getByteColor scales them to the 0..127 byte range.
 */
package beldetia.marvin.space.util;

/**
 * Class for keeping and calculating color ranges
 */
public class Palette {
    private double min = 0;
    private double max = 1;
    private boolean twoPolePalette = false;
    private double center = 0;
    private double lowerCutoff = 0;
    private double upperCutoff = 0;
    private boolean smoothCutoff = true;
    /**
     * The default is a two-stop ramp from black to white; cp counts filled slots, while colors may
     * hold more after growth.
     */
    private float[][] colors = new float[][]{{0,0,0},{1,1,1}};
    private int cp = 2;

    public Palette() {
        super();
    }

    public Palette(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Only this constructor turns on two-pole mode.
     */
    public Palette(double min, double max, double center) {
        this.min = min;
        this.max = max;
        this.center = center;
        this.twoPolePalette = true;
    }

    public void setMin (double min) {
        this.min = min;
    }

    public double getMin() {
        return min;
    }

    public void setMax (double max) {
        this.max = max;
    }

    public double getMax() {
        return max;
    }

    public void setLowerCutoff(double lowerCutoff) {
        this.lowerCutoff = lowerCutoff;
    }

    public void setUpperCutoff(double upperCutoff) {
        this.upperCutoff = upperCutoff;
    }

    public void smoothColorToCutoffValues(boolean smoothCutoff) {
        this.smoothCutoff = smoothCutoff;
    }

    /**
     * With cp at zero, getColor returns a new all-zero triple until a color is added again.
     */
    public void clear() {
        colors = new float[0][3];
        cp = 0;
    }

    public boolean inside(double value) {
        return value>=min&&value<=max;
    }

    public void putColor(float[] color) {
        checkSpace();
        colors[cp][0] = color[0];
        colors[cp][1] = color[1];
        colors[cp][2] = color[2];
        cp++;
    }

    /**
     * Components are divided by 127, the inverse of getByteColor, so 127 becomes 1.0.
     */
    public void putColor(byte[] color) {
        checkSpace();
        colors[cp][0] = color[0]/127f;
        colors[cp][1] = color[1]/127f;
        colors[cp][2] = color[2]/127f;
        cp++;
    }

    /**
     * Grows the array once for all incoming colors before adding them one at a time.
     */
    public void putColors(byte[][] colors) {
        checkSpace(colors.length);
        for (int i = 0; i< colors.length; i++) {
            putColor(colors[i]);
        }
    }

    public float[] getColor(double value) {
        if (cp==0) return new float[3];

        if (!smoothCutoff) return getRoughTwoPoleColor(value);
        if (twoPolePalette) return getTwoPoleColor(value);

        // Example: min 0, max 10, cp 3, value 7.5 gives pos 0.75*2 = 1.5, so index 1 with weight
        // 0.5, the midpoint of stops 1 and 2; when max equals min, pos is 0.
        float pos = max == min ? 0 : (float)((value - min)/(max - min))*(cp-1);
        int index = (int) pos;

        // End cases return the stored stop array itself, not a new triple.
        if (index < 0) return colors[0];
        if (index >= colors.length-1) return colors[cp-1];

        // pos now holds the fraction between stop index and index+1 and is used as the blend
        // weight.
        pos = pos - index;

        float[] color = new float[3];
        color[0] = (1-pos)*colors[index][0] + pos*colors[index+1][0];
        color[1] = (1-pos)*colors[index][1] + pos*colors[index+1][1];
        color[2] = (1-pos)*colors[index][2] + pos*colors[index+1][2];

        // Clamps each component into [0,1].
        checkColor(color);
        return color;
    }

    /**
     * The lower stops 0..cp/2 span min..lowerCutoff, stop cp/2 fills [lowerCutoff, upperCutoff),
     * and the upper stops span upperCutoff..max. Example: cp 5, upperCutoff 0, max 10, value 5
     * gives pos 0.5*2 = 1, which is shifted to index 3, so stop 3 is returned.
     */
    private float[] getTwoPoleColor(double value) {
        // behind the lower cutoff
        if (value < lowerCutoff) {
            //compute index
            float pos = lowerCutoff == min ? 0 : (float)((value - min)/(lowerCutoff - min))*(cp/2);
            int index = (int) pos;

            if (index < 0) return colors[0];
            if (index >= cp/2) return colors[cp/2];

            pos = pos - index;

            float[] color = new float[3];

            color[0] = (1-pos)*colors[index][0] + pos*colors[index+1][0];
            color[1] = (1-pos)*colors[index][1] + pos*colors[index+1][1];
            color[2] = (1-pos)*colors[index][2] + pos*colors[index+1][2];

            checkColor(color);
            return color;


        // within the cutoff range
        } else if (value < upperCutoff) {
            return colors[cp/2];

        // over the upper cutoff
        } else {
            //compute index
            float pos = max == upperCutoff ? 0 : (float)((value - upperCutoff)/(max - upperCutoff))*(cp/2);
            int index = (int) pos;

            if (index < 0) return colors[cp/2];
            if (index + cp/2 >= colors.length-1) return colors[colors.length-1];

            pos = pos - index;
            // Moves index into the upper half of the stops.
            index = index + cp/2;

            float[] color = new float[3];
            color[0] = (1-pos)*colors[index][0] + pos*colors[index+1][0];
            color[1] = (1-pos)*colors[index][1] + pos*colors[index+1][1];
            color[2] = (1-pos)*colors[index][2] + pos*colors[index+1][2];

            checkColor(color);
            return color;
        }
    }

    /**
     * Zero is the pivot here: the lower side scales against 0 - min and the upper side against
     * value/max, and a value equal to lowerCutoff counts as lower. Example: min -10, max 10, cp 5:
     * a value of -5 maps to stop 1 and a value of 5 maps to stop 3.
     */
    private float[] getRoughTwoPoleColor(double value) {
        // behind the lower cutoff
        if (value <= (lowerCutoff)) {

            //compute index
            float pos = (float)((value - min)/(0 - min))*(cp/2);

            if (pos < 0) return colors[0];
            if (pos >= cp/2) return colors[cp/2];

            int index = (int) pos;
            pos = pos - index;

            float[] color = new float[3];
            color[0] = (1-pos)*colors[index][0] + pos*colors[index+1][0];
            color[1] = (1-pos)*colors[index][1] + pos*colors[index+1][1];
            color[2] = (1-pos)*colors[index][2] + pos*colors[index+1][2];

            checkColor(color);
            return color;

        // within the cutoff range
        } else if (value < (upperCutoff)) {
            return colors[cp/2];

        // over the upper cutoff
        } else {

            //compute index
            float pos = (float) (value/max)*(cp/2);
            if (pos < 0) return colors[cp/2];
            // Values at or beyond max return the last filled stop, cp-1.
            if (pos >= cp/2) return colors[cp-1];

            int index = (int) pos;
            pos = pos - index;

            index = index + cp/2;

            float[] color = new float[3];
            color[0] = (1-pos)*colors[index][0] + pos*colors[index+1][0];
            color[1] = (1-pos)*colors[index][1] + pos*colors[index+1][1];
            color[2] = (1-pos)*colors[index][2] + pos*colors[index+1][2];

            checkColor(color);
            return color;
        }
    }

    /**
     * Truncates scaled components, so 0.5 becomes 63 and 1.0 becomes 127.
     */
    public byte[] getByteColor(double value) {
        float[] color = getColor(value);
        byte[] byteColor = new byte[3];

        byteColor[0] = (byte)(color[0] * 127);
        byteColor[1] = (byte)(color[1] * 127);
        byteColor[2] = (byte)(color[2] * 127);
        return byteColor;
    }


    /**
     * Grows by one slot, or to three slots when the array is empty, keeping the existing stops.
     */
    private void checkSpace() {
        if (cp<colors.length) return;

        float[][] newColors = new float[(colors.length>0?colors.length:2)+1][3];
        System.arraycopy(colors,0,newColors,0,colors.length);
        colors = newColors;
    }

    /**
     * Sizes the array to exactly cp plus the new count, so the following putColor calls never need
     * to grow it; for example, cp 2 plus 3 new colors gives five slots.
     */
    private void checkSpace(int newColorCount) {

        if (cp+newColorCount<colors.length) return;

        float[][] newColors = new float[cp+newColorCount][3];
        System.arraycopy(colors,0,newColors,0,colors.length);
        colors = newColors;
    }

    private void checkColor(float[] color) {
        color[0] = color[0] > 1 ? 1 : color[0] < 0 ? 0 : color[0];
        color[1] = color[1] > 1 ? 1 : color[1] < 0 ? 0 : color[1];
        color[2] = color[2] > 1 ? 1 : color[2] < 0 ? 0 : color[2];
    }

    public void printColor(float[] color) {
        System.out.println("[ "+ color[0] + ", "+ color[1] + ", "+ color[2]+"]");
    }

    public void printColor(int c) {
        System.out.println("[ "+colors[c][0] + ", "+ colors[c][1] + ", "+ colors[c][2]+"]");
    }

    @Override
    public String toString() {
        String palette =  "Palette [ " + "Min:" + min +", Max:"+max+" ]";
        palette+="\n";
        for (int i = 0; i < cp-1; i++) {
            palette += "[ "+colors[i][0] + ", "+ colors[i][1] + ", "+ colors[i][2]+"]";
            palette+="\n";
        }
        return palette;
    }
}
