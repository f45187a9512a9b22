/*
 * Stand-in for the line chart of an outside charting library that no Maven registry serves. Only
 * the members that MChart calls. It draws its series as lines over the sample axis, with a title,
 * sample labels, the range axis, value labels and a legend, and tells item listeners which sample a
 * mouse click picked (the ItemEvent's item is a ChartSample).
 */
package com.objectplanet.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class LineChart extends JComponent implements ItemSelectable {

    private static final int MARGIN = 40;

    private String title;
    private boolean titleOn;
    private int sampleCount;
    private int firstVisible;
    private int visibleCount = -1;
    private final List<String> sampleLabels = new ArrayList<String>();
    private boolean sampleLabelsOn;
    private final Map<String, String> labels = new HashMap<String, String>();
    private final Map<String, Font> fonts = new HashMap<String, Font>();
    private final List<List<Double>> series = new ArrayList<List<Double>>();
    private Color[] sampleColors = {Color.BLUE, Color.RED, Color.GREEN.darker(), Color.MAGENTA};
    private final Map<Integer, Color> seriesLabelColors = new HashMap<Integer, Color>();
    private final Map<Integer, Integer> lineWidths = new HashMap<Integer, Integer>();
    private final Map<Integer, Boolean> valueLabelsOn = new HashMap<Integer, Boolean>();
    private final Map<Integer, Integer> sampleDecimals = new HashMap<Integer, Integer>();
    private final Map<String, Image> images = new HashMap<String, Image>();
    private final Map<Integer, String> legendImages = new HashMap<Integer, String>();
    private String[] seriesLabels = new String[0];
    private boolean legendOn;
    private boolean seriesLabelsOn;
    private int legendPosition;
    private int rangeDecimals = 1;
    private int defaultSampleDecimals = 2;
    private Double lowerRange;
    private Double upperRange;
    private boolean sampleHighlightOn;
    private ChartSample highlighted;

    public LineChart() {
        setPreferredSize(new Dimension(400, 300));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                ChartSample s = sampleAt(e.getX(), e.getY(), getWidth(), getHeight());
                if (s == null) {
                    return;
                }
                highlighted = sampleHighlightOn ? s : null;
                repaint();
                ItemEvent evt = new ItemEvent(LineChart.this, ItemEvent.ITEM_STATE_CHANGED, s,
                        ItemEvent.SELECTED);
                for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
                    l.itemStateChanged(evt);
                }
            }
        });
    }

    public void setTitle(String title) { this.title = title; repaint(); }
    public void setTitleOn(boolean on) { titleOn = on; }
    public void setSampleCount(int count) { sampleCount = count; }
    public void setVisibleSamples(int first, int count) { firstVisible = first; visibleCount = count; }
    public void setSampleLabelsOn(boolean on) { sampleLabelsOn = on; }
    public void setLabel(String key, String label) { labels.put(key, label); }
    public void setFont(String key, Font font) { fonts.put(key, font); }
    public void setSampleColors(Color[] colors) { sampleColors = colors; }
    public void setSeriesLabelColor(int s, Color c) { seriesLabelColors.put(s, c); }
    public void setLineWidth(int s, int width) { lineWidths.put(s, width); }
    public void setValueLabelsOn(int s, boolean on) { valueLabelsOn.put(s, on); }
    public void setSampleDecimalCount(int decimals) { defaultSampleDecimals = decimals; }
    public void setSampleDecimalCount(int s, int decimals) { sampleDecimals.put(s, decimals); }
    public void setRangeDecimalCount(int decimals) { rangeDecimals = decimals; }
    public void addImage(String key, Image image) { images.put(key, image); }
    public void setLegendImage(int s, String key) { legendImages.put(s, key); }
    public void setSeriesLabels(String[] labels) { seriesLabels = labels.clone(); }
    public void setLegendOn(boolean on) { legendOn = on; repaint(); }
    public void setSeriesLabelsOn(boolean on) { seriesLabelsOn = on; }
    public void setLegendPosition(int position) { legendPosition = position; }
    public void setSampleHighlightOn(boolean on) { sampleHighlightOn = on; }
    public void setLowerRange(int axis, double v) { lowerRange = v; }
    public void setRange(int axis, double v) { upperRange = v; }
    public void setCurrentLowerRange(int axis, double v) { lowerRange = v; repaint(); }
    public void setCurrentRange(int axis, double v) { upperRange = v; repaint(); }

    // Display styles of the original library that this stand-in draws one way only.
    public void setValueLabelStyle(int style) { }
    public void setSampleLabelStyle(int style) { }
    public void setAutomaticRepaintOn(boolean on) { }
    public void setAutoLabelSpacingOn(boolean on) { }
    public void setSeriesLabelStyle(int style) { }
    public void setFloatingOnLegendOn(boolean on) { }
    public void setSampleHighlightStyle(int s, int style, int size) { }

    public void appendSampleLabel(String label, boolean repaint) {
        sampleLabels.add(label);
    }

    public void setSeriesCount(int count) {
        while (series.size() < count) {
            series.add(new ArrayList<Double>());
        }
        while (series.size() > count) {
            series.remove(series.size() - 1);
        }
    }

    public void appendSampleValue(int s, double value, boolean repaint) {
        setSeriesCount(Math.max(series.size(), s + 1));
        series.get(s).add(value);
        if (repaint) {
            repaint();
        }
    }

    public void setSeriesLabel(int s, String label) {
        if (seriesLabels.length <= s) {
            String[] l = new String[s + 1];
            System.arraycopy(seriesLabels, 0, l, 0, seriesLabels.length);
            seriesLabels = l;
        }
        seriesLabels[s] = label;
    }

    /** The smallest value of a series, or of all series for -1; 0 where there is none. */
    public double getMinValue(int s) {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < series.size(); i++) {
            if (s < 0 || s == i) {
                for (double v : series.get(i)) {
                    min = Math.min(min, v);
                }
            }
        }
        return min == Double.POSITIVE_INFINITY ? 0 : min;
    }

    /** The largest value of a series, or of all series for -1; 0 where there is none. */
    public double getMaxValue(int s) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < series.size(); i++) {
            if (s < 0 || s == i) {
                for (double v : series.get(i)) {
                    max = Math.max(max, v);
                }
            }
        }
        return max == Double.NEGATIVE_INFINITY ? 0 : max;
    }

    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    public Object[] getSelectedObjects() {
        return highlighted == null ? null : new Object[] {highlighted};
    }

    /** The chart drawn into an image of the given size. */
    public Image getImage(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        draw(g, width, height);
        g.dispose();
        return img;
    }

    protected void paintComponent(Graphics g) {
        draw((Graphics2D) g, getWidth(), getHeight());
    }

    private int samples() {
        int n = visibleCount >= 0 ? visibleCount : sampleCount;
        for (List<Double> s : series) {
            n = Math.max(n, s.size() - firstVisible);
        }
        return Math.max(n, sampleLabels.size() - firstVisible);
    }

    private double low() {
        return lowerRange != null ? lowerRange : getMinValue(-1);
    }

    private double high() {
        double h = upperRange != null ? upperRange : getMaxValue(-1);
        return h > low() ? h : low() + 1;
    }

    private int legendWidth() {
        return legendOn ? 90 : 0;
    }

    private int xOf(int i, int w) {
        int n = Math.max(1, samples() - 1);
        return MARGIN + (i - firstVisible) * (w - 2 * MARGIN - legendWidth()) / n;
    }

    private int yOf(double v, int h) {
        return (int) Math.round(h - MARGIN - (v - low()) * (h - 2 * MARGIN) / (high() - low()));
    }

    private ChartSample sampleAt(int x, int y, int w, int h) {
        for (int s = 0; s < series.size(); s++) {
            List<Double> values = series.get(s);
            for (int i = firstVisible; i < values.size(); i++) {
                if (Math.abs(xOf(i, w) - x) <= 4 && Math.abs(yOf(values.get(i), h) - y) <= 4) {
                    return new ChartSample(s, i, values.get(i));
                }
            }
        }
        return null;
    }

    private Color colorOf(int s) {
        if (seriesLabelColors.containsKey(s)) {
            return seriesLabelColors.get(s);
        }
        return sampleColors[s % sampleColors.length];
    }

    private String format(double v, int decimals) {
        return String.format("%." + decimals + "f", v);
    }

    private void draw(Graphics2D g, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getBackground() != null ? getBackground() : Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        if (titleOn && title != null) {
            g.drawString(title, (w - fm.stringWidth(title)) / 2, fm.getAscent() + 4);
        }
        int right = w - MARGIN - legendWidth();
        g.drawLine(MARGIN, h - MARGIN, right, h - MARGIN);
        g.drawLine(MARGIN, MARGIN, MARGIN, h - MARGIN);
        g.drawString(format(high(), rangeDecimals), 2, MARGIN + fm.getAscent() / 2);
        g.drawString(format(low(), rangeDecimals), 2, h - MARGIN);
        if (sampleLabelsOn) {
            for (int i = firstVisible; i < sampleLabels.size(); i++) {
                String l = sampleLabels.get(i);
                g.drawString(l, xOf(i, w) - fm.stringWidth(l) / 2, h - MARGIN + fm.getHeight());
            }
        }
        String axis = labels.get("SampleAxisLabel");
        if (axis != null) {
            g.drawString(axis, (MARGIN + right - fm.stringWidth(axis)) / 2, h - 4);
        }
        for (int s = 0; s < series.size(); s++) {
            List<Double> values = series.get(s);
            g.setColor(colorOf(s));
            Integer lw = lineWidths.get(s);
            g.setStroke(new BasicStroke(lw == null ? 1 : lw));
            for (int i = firstVisible + 1; i < values.size(); i++) {
                g.drawLine(xOf(i - 1, w), yOf(values.get(i - 1), h), xOf(i, w), yOf(values.get(i), h));
            }
            if (Boolean.TRUE.equals(valueLabelsOn.get(s)) && highlighted != null
                    && highlighted.getSeries() == s) {
                Integer d = sampleDecimals.get(s);
                int i = highlighted.getIndex();
                g.drawString(format(values.get(i), d == null ? defaultSampleDecimals : d),
                        xOf(i, w) + 4, yOf(values.get(i), h) - 4);
            }
        }
        g.setStroke(new BasicStroke(1));
        if (legendOn) {
            Font f = fonts.get("legendFont");
            if (f != null) {
                g.setFont(f);
                fm = g.getFontMetrics();
            }
            int y = MARGIN;
            for (int s = 0; s < series.size(); s++) {
                g.setColor(colorOf(s));
                int x = w - MARGIN - legendWidth() + 10;
                Image img = images.get(legendImages.get(s));
                if (img != null) {
                    g.drawImage(img, x, y, 24, 24, null);
                    x += 28;
                }
                if (seriesLabelsOn && s < seriesLabels.length && seriesLabels[s] != null) {
                    g.drawString(seriesLabels[s], x, y + fm.getAscent());
                }
                y += Math.max(26, fm.getHeight());
            }
        }
    }
}
