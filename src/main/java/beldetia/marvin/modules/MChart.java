/*
 * Wraps a line chart that callers drive by string-named commands sent through modfunc. Labels,
 * values, legends, colors and the value range are each set by their own command, and the chart,
 * its image, the stored legend data or a sample's series index can be read back. Some state is
 * shared between commands: setSampleLabels stores the decimal precision that a later
 * setSampleValues applies, and setSeriesColors only affects the setSampleValues and
 * setLegendImages calls that come after it. So labels and colors should be sent before the values.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import com.objectplanet.chart.ChartSample;
import com.objectplanet.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

public class MChart extends MarvinModule {

    /**
     * Default series palette, indexed modulo its length, so with these ten colors series 12 gets
     * the color at index 2.
     */
    private static Color[] SERIES_COLORS = {
        new Color(255, 102, 0),
        new Color(80, 160, 124),
        new Color(80, 100, 155),
        new Color(168, 24, 42),
        new Color(135, 42, 130),
        new Color(248, 28, 244),
        new Color(144, 118, 200),
        new Color(168, 86, 26),
        new Color(72, 214, 184),
        new Color(100, 100, 100),
    };

    
    private Color[] colors = SERIES_COLORS;
    
    /**
     * Smallest span setRange accepts before it widens a range that has collapsed.
     */
    private static double EPSILON = 0.01;
    private static Font LEGEND_FONT = new Font("Arial", Font.BOLD, 24);
    private static Font SMALL_LEGEND_FONT = new Font("Arial", Font.BOLD, 14);
    private static Color BG_COLOR = new Color(164, 174, 204);
    
    private static int IMG_SIZE = 100;
    /**
     * Legend image width shrinks as the molecule count grows: 3 molecules give 100, 10 give
     * 500/10-3 = 47, and 60 give 10.
     */
    private static int calcImageSize(int num) {
        if (num <= 5) return IMG_SIZE;                
        else 
        if (num <= 50) return 500/num -3;
        else return 10;    
    }
    
    private LineChart chart = null;
    private int precision = 2;

    private Molecule[] legendMols = null;
    private String[] legendTexts = null;
    
    /**
     * Sets the chart's fixed defaults once, so commands only need to change what varies.
     */
    public MChart() {
        chart = new LineChart();
        chart.setValueLabelStyle(3);
        chart.setSampleDecimalCount(2);
        chart.setRangeDecimalCount(1);
        chart.setSampleLabelsOn(true);
        chart.setSampleLabelStyle(4);
        chart.setAutomaticRepaintOn(true);
        chart.setAutoLabelSpacingOn(true);
        chart.setBackground(BG_COLOR);
        chart.setTitleOn(true);
        chart.setFont("legendFont", LEGEND_FONT);
        chart.setSeriesLabelStyle(3);
        chart.setLegendPosition(0);                 
        chart.setFloatingOnLegendOn(true);
        chart.setSampleHighlightOn(true);

    }
    
    /**
     * parO[0] is the command name, compared ignoring case, and parO[1] is its argument, or null
     * for a one-element array. Unknown commands and setters return null.
     */
    public Object modfunc(Object par){
        Object[] parO = (Object[]) par;
        String method = (String) parO[0];
        Object param = (parO.length > 1) ? parO[1] : null;

        if (method.equalsIgnoreCase("setTitle")) {
            chart.setTitle((String) param);
        } else if (method.equalsIgnoreCase("setSampleLabels")) {
            String[] labels = (String[]) param;
            // The sample count equals the label count, and all samples are made visible.
            int drawIndex = labels.length;
            chart.setSampleCount(drawIndex);
            chart.setVisibleSamples(0, drawIndex);
            for (int i = 0; i < labels.length; i++) {
                chart.appendSampleLabel(stripEndingZeros(labels[i]), true);
            }
            chart.setLabel("SampleAxisLabel", "pH");
            // Precision comes from the raw labels, not from the stripped ones appended above.
            precision = getDecimalCount(labels);
            chart.setRangeDecimalCount(precision);

        } else if (method.equalsIgnoreCase("setSampleValues")) {
            double[][] values = (double[][]) param;
            int drawIndex = values.length;
            // Each row of values becomes one series, so the series count equals the row count.
            chart.setSeriesCount(drawIndex);
            chart.setSampleColors(colors);
            
            for (int i = 0; i < values.length; i++) {
                double[] line = values[i];
                chart.setSampleDecimalCount(i, precision);
                chart.setSeriesLabelColor(i, colors[i % colors.length]);                
                chart.setLineWidth(i, 2);
                
                for (int j = 0; j < line.length; j++) {
                    chart.appendSampleValue(i, line[j], true);
                }
                chart.setSampleHighlightStyle(i, 7, 8);
                chart.setValueLabelsOn(i, true);
            }
        } else if (method.equalsIgnoreCase("setLegendImages")) {
            legendMols = (Molecule[]) param;
            int drawIndex = legendMols.length;
            
            int imageSize = calcImageSize(drawIndex);
            for (int i = 0; i < drawIndex; i++) {
                Molecule m = legendMols[i];
                if (m != null) {
                    byte[] image;
                    
                    // Each non-null molecule is rendered as a JPEG at the computed width and
                    // registered under its index as a string, which then names series i's legend
                    // image. A null molecule gets no image but still gets the label i+1.
                    image = m.toBinFormat("jpeg:w"+imageSize);                    
                    ImageIcon myIcon = new ImageIcon(image);                    
                    chart.addImage("" + i, myIcon.getImage());
                    chart.setLegendImage(i, "" + i);
                }
                chart.setSeriesLabel(i, "" + (i + 1));
                chart.setSeriesLabelColor(i, colors[i % colors.length]);                
            }
            chart.setLegendOn(true);
            chart.setSeriesLabelsOn(true);
        }  else if (method.equalsIgnoreCase("setLegendTexts")) {
            legendTexts = (String[]) param;
        } else if (method.equalsIgnoreCase("setLegendLabels")) {
            String[] labels = (String[])param;
            chart.setSeriesLabels(labels);
            chart.setFont("legendFont", SMALL_LEGEND_FONT);
            chart.setLegendPosition(3);
            chart.setLegendOn(true);
            chart.setSeriesLabelsOn(true);
        } else if (method.equalsIgnoreCase("setSampleHighlightOn")) {
            Boolean highlight = (Boolean) param;
            chart.setSampleHighlightOn(highlight);
        } else if (method.equalsIgnoreCase("setSeriesColors")) {
            colors = (Color[])param;            
        } else if (method.equalsIgnoreCase("setRange")) {
            // The new bounds only widen the chart's own minimum and maximum. If the span is still
            // under EPSILON, for example 3.2 to 3.205, the bounds are rounded out to 3 and 4.
            // Equal integer bounds such as 3.0 and 3.0 stay 3 after rounding and are then pushed
            // to 2 and 4.
            double valueMin = Math.min(chart.getMinValue(-1),((double[])param)[0]);
            double valueMax = Math.max(chart.getMaxValue(-1),((double[])param)[1]);
            
            if (valueMax-valueMin < EPSILON) {
                valueMin = Math.floor(valueMin);
                valueMax = Math.ceil(valueMax);
                if (valueMax-valueMin < EPSILON) {
                    valueMin -= 1.0;
                    valueMax += 1.0;
                }
            }
            chart.setLowerRange(0, valueMin);
            chart.setRange(0, valueMax);
            chart.setCurrentLowerRange(0, valueMin);
            chart.setCurrentRange(0, valueMax);
        } else if (method.equalsIgnoreCase("setRangeDecimalCount")) {
            chart.setRangeDecimalCount(((Integer) param).intValue()); 
        } else if (method.equalsIgnoreCase("addItemListener")) {
            chart.addItemListener((ItemListener) param);
        } else if (method.equalsIgnoreCase("removeItemListener")) {
            chart.removeItemListener((ItemListener) param);
        } else if (method.equalsIgnoreCase("getSeries")) {
            // Gives the series of a ChartSample passed in, for example one taken from an item
            // event.
            return new Integer(((ChartSample) param).getSeries());
        } else if (method.equalsIgnoreCase("getLegendMols")) {
            return legendMols;
        } else if (method.equalsIgnoreCase("getLegendTexts")) {
            return legendTexts;
        } else if (method.equalsIgnoreCase("getChartComponent")) {
            return chart;
        } else if (method.equalsIgnoreCase("getChartImage")) {
            // Width and height are read from parO[1] and parO[2], so this command needs a
            // three-element array.
            int width = ((Integer) parO[1]).intValue();
            int height = ((Integer) parO[2]).intValue();
            return chart.getImage(width, height);
        }

        return null;
    }
    
    /**
     * Only the first string is checked to be a number. Then the longest run of characters after
     * the last dot wins, so {"7.25", "8.5", "9"} gives 2. An empty array or a non-numeric first
     * entry also gives 2.
     */
    private int getDecimalCount (String[] numberstr) {
        int ret = 0;
        if (numberstr.length>0 ) {
            String number0 = numberstr[0];
            try {
                Double.parseDouble(number0);
                for (int i=0; i<numberstr.length; i++) {
                    int q = numberstr[i].lastIndexOf(".");
                    if (q>=0)  ret = Math.max(numberstr[i].length()-1-q,ret);
                }
            } catch (NumberFormatException ex) {
                ret = 2;
            }
        } else ret = 2;
        return ret;
    }

    /**
     * Reprints a numeric label through double parsing, so "7.50" becomes "7.5" and "7" becomes
     * "7.0". Text that is not a number is returned unchanged.
     */
    private String stripEndingZeros(String num) {
        try {
            double d = Double.parseDouble(num);
            return String.valueOf(d);
        } catch(NumberFormatException ex) {
            // does nothing
        }
        return num;
    }
}
