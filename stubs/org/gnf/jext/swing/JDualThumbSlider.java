/*
 * Stand-in for a two-thumb range slider of an outside Swing library that no Maven registry serves.
 * Only the members that the 3D viewer's tool bars call: a track from minimum to maximum with a lower
 * and an upper thumb that the mouse drags. Dragging fires change events; setting a thumb's value
 * fires a property change ("minValue" or "maxValue").
 */
package org.gnf.jext.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JDualThumbSlider extends JComponent {

    private static final int THUMB = 8;

    private int minimum = 0;
    private int maximum = 100;
    private int minValue = 0;
    private int maxValue = 100;
    private int dragged = -1; // 0: lower thumb, 1: upper thumb

    public JDualThumbSlider() {
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int lo = toX(minValue);
                int hi = toX(maxValue);
                dragged = Math.abs(e.getX() - lo) <= Math.abs(e.getX() - hi) ? 0 : 1;
                drag(e.getX());
            }
            public void mouseDragged(MouseEvent e) {
                drag(e.getX());
            }
            public void mouseReleased(MouseEvent e) {
                dragged = -1;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        setPreferredSize(new Dimension(120, 2 * THUMB + 4));
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
        repaint();
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        repaint();
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int value) {
        int old = minValue;
        minValue = Math.max(minimum, Math.min(value, maxValue));
        repaint();
        firePropertyChange("minValue", old, minValue);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int value) {
        int old = maxValue;
        maxValue = Math.min(maximum, Math.max(value, minValue));
        repaint();
        firePropertyChange("maxValue", old, maxValue);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    private void drag(int x) {
        int width = Math.max(1, getWidth() - 2 * THUMB);
        int value = minimum + Math.round((float) (x - THUMB) * (maximum - minimum) / width);
        value = Math.max(minimum, Math.min(maximum, value));
        if (dragged == 0) {
            minValue = Math.min(value, maxValue);
        } else if (dragged == 1) {
            maxValue = Math.max(value, minValue);
        }
        repaint();
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }

    private int toX(int value) {
        int width = Math.max(1, getWidth() - 2 * THUMB);
        int range = Math.max(1, maximum - minimum);
        return THUMB + (value - minimum) * width / range;
    }

    protected void paintComponent(Graphics g) {
        int y = getHeight() / 2;
        g.setColor(Color.GRAY);
        g.drawLine(THUMB, y, getWidth() - THUMB, y);
        int lo = toX(minValue);
        int hi = toX(maxValue);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(lo, y - 1, hi - lo, 3);
        g.fillRect(lo - THUMB / 2, y - THUMB, THUMB, 2 * THUMB);
        g.fillRect(hi - THUMB / 2, y - THUMB, THUMB, 2 * THUMB);
    }
}
