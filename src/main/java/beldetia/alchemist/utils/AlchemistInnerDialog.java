package beldetia.alchemist.utils;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Internal frame handling for Alchemist.
 */
public class AlchemistInnerDialog extends JPanel implements Accessible {
    private static final long serialVersionUID = -7275682665161277138L;

    public static final String
            PROPERTY_KEY_MAXIMIZED = "AlchemistInnerFrame_Maximized",
            PROPERTY_KEY_MINIMIZED = "AlchemistInnerFrame_Minimized",
            PROPERTY_KEY_DETACHED = "AlchemistInnerFrame_Detached";

    /**
     * Custom JComponent to handle close, maximize, minimize, restore, unpin
     * buttons. Displays 2 images: one in normal state and another
     * when mouse is hovering over it.
     * When the <code>ControlComponent</code> is clicked, the
     * associated action object will be performed.
     */
    private class ControlComponent extends JComponent {
        private static final long serialVersionUID = 8045932701971381862L;

        private final Image normalImage, hoverImage;
        private Action action;
        private boolean hovered = false;

        private ControlComponent(String normal, String hover, Action action) {
            this.normalImage = AlchemistIconFactory.getImage(normal);
            this.hoverImage = AlchemistIconFactory.getImage(hover);
            this.action = action;

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(final MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(final MouseEvent e) {
                    hovered = false;
                    repaint();
                }

                @Override
                public void mouseClicked(final MouseEvent e) {
                    if (ControlComponent.this.action != null && ControlComponent.this.action.isEnabled()) {
                        ControlComponent.this.action.actionPerformed(new ActionEvent(
                                AlchemistInnerDialog.this, 0, null));
                    }
                }
            });
        }

        @Override
        protected void paintComponent(final Graphics g) {
            if (action != null) {
                final Graphics2D g2 = (Graphics2D) g.create();
                g2.drawImage((hovered && action.isEnabled() ? hoverImage : normalImage),
                        0, 0, null);
                g2.dispose();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(18, 16);
        }
    }

    /**
     * State of the <code>AlchemistInnerDialog</code> relative to
     * the parent in which the dialog is added.
     */
    private enum ComponentState {
        MINIMIZED,
        NORMAL,
        MAXIMIZED
    }

    // Keeps track of the minimized frames per parent to arrange them when the parent is resized
    private static final Map<Component, List<AlchemistInnerDialog>>
            minimizedComponents = new WeakHashMap<Component, List<AlchemistInnerDialog>>();

    private static final int DEFAULT_RESIZABLE_ZONE_SIZE = 4;

    /**
     * Default action if user clicks on the close control.
     * Simply hides the whole frame.
     */
    public static final Action DEFAULT_CLOSE_ACTION = new AbstractAction("Close") {
        private static final long serialVersionUID = 3196130043890561602L;

        public void actionPerformed(final ActionEvent e) {
            handleFrameHideAction(this, e);
        }
    };

    // Content pane of the frame
    private JPanel content = null;

    // Caption label to display title and icon
    private JLabel frameCaptionLabel = null;

    // Container for the control components
    private JPanel controlPanel = null;

    private JPanel northPanel = null;
    private JPanel southPanel = null;
    private JPanel northSeparator = null;

    // Contains 4 JPanels for the 4 borders that can be used for resizing
    private JComponent[] borders = null;

    private Container parent = null;
    // References of the moving/resizing point and the original bounds
    private Point pressPoint = null;
    private Rectangle oldRect = null;

    private int resizableZoneSize = DEFAULT_RESIZABLE_ZONE_SIZE;
    private boolean resizable = true;
    private boolean movable = true;
    private Action closeAction = null;
    private boolean maximizable = false;
    private boolean detachable = false;
    private boolean minimizable = false;
    private boolean detached = false;
    private boolean modal = false;
    private boolean closeOnDetach = true;

    // Control components
    private ControlComponent closeMark = null;
    private ControlComponent maximizeMark = null;
    private ControlComponent minimizeMark = null;
    private ControlComponent restoreMark = null;
    private ControlComponent detachMark = null;

    // Defaults to normal
    private ComponentState state = ComponentState.NORMAL;

    // Keeps the bounds, flags and title of the last normal state
    private Rectangle restoreRect = null;
    private boolean oldMovable = true;
    private boolean oldResizable = true;
    private String oldTitle = "";

    MouseListener focusMouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(final MouseEvent e) {
            parent.setComponentZOrder(AlchemistInnerDialog.this, 0);
            parent.repaint();
        }
    };

    MouseListener moveAndResizeStartStopListener =
            new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    final int resmode = e.getComponent().getCursor().getType();
                    if (resmode != Cursor.DEFAULT_CURSOR) {
                        pressPoint = e.getPoint();
                        SwingUtilities.convertPointToScreen(pressPoint, e.getComponent());
                        oldRect = getBounds();
                    } else {
                        pressPoint = null;
                        oldRect = null;
                    }
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    pressPoint = null;
                    oldRect = null;
                }
            };

    private MouseMotionListener moveAndResizeMotionListener = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(final MouseEvent e) {
            final Component c = e.getComponent();
            final int type = c.getCursor().getType();
            if (c == getBorders()[0]) {
                if (isResizable() && e.getX() <= resizableZoneSize) {
                    if (type != Cursor.NW_RESIZE_CURSOR) {
                        c.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                    }
                } else if (isResizable() && e.getX() >= c.getWidth() - resizableZoneSize) {
                    if (type != Cursor.NE_RESIZE_CURSOR) {
                        c.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                    }
                } else if (isResizable() && type != Cursor.N_RESIZE_CURSOR) {
                    c.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                } else if (!isResizable() && type != Cursor.DEFAULT_CURSOR) {
                    c.setCursor(Cursor.getDefaultCursor());
                }
            } else if (c == getBorders()[1]) {
                if (isResizable() && type != Cursor.E_RESIZE_CURSOR) {
                    c.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
            } else if (c == getBorders()[2]) {
                if (isResizable() && e.getX() <= resizableZoneSize) {
                    if (type != Cursor.SW_RESIZE_CURSOR) {
                        c.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                    }
                } else if (isResizable() && e.getX() >= c.getWidth() - resizableZoneSize) {
                    if (type != Cursor.SE_RESIZE_CURSOR) {
                        c.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                    }
                } else if (isResizable() && type != Cursor.S_RESIZE_CURSOR) {
                    c.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                } else if (!isResizable() && type != Cursor.DEFAULT_CURSOR) {
                    c.setCursor(Cursor.getDefaultCursor());
                }
            } else if (c == getBorders()[3]) {
                if (isResizable() && type != Cursor.W_RESIZE_CURSOR) {
                    c.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                }
            } else if (c == getFrameCaptionLabel()) {
                if (isMovable() && type != Cursor.MOVE_CURSOR) {
                    c.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                } else if (!isMovable() && type != Cursor.DEFAULT_CURSOR) {
                    c.setCursor(Cursor.getDefaultCursor());
                }
            }
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            final int resmode = e.getComponent().getCursor().getType();
            if (pressPoint != null && oldRect != null) {
                final Dimension minimum = getMinimumSize();
                final Dimension maximum = getMaximumSize();

                final Rectangle rect = new Rectangle(oldRect);
                final Point point = e.getPoint();
                SwingUtilities.convertPointToScreen(point, e.getComponent());

                switch (resmode) {
                    case Cursor.NW_RESIZE_CURSOR:
                        rect.x += point.getX() - pressPoint.x;
                        rect.width += pressPoint.x - point.getX();
                        rect.y += point.getY() - pressPoint.y;
                        rect.height += pressPoint.y - point.getY();
                        break;
                    case Cursor.N_RESIZE_CURSOR:
                        rect.y += point.getY() - pressPoint.y;
                        rect.height += pressPoint.y - point.getY();
                        break;
                    case Cursor.NE_RESIZE_CURSOR:
                        rect.y += point.getY() - pressPoint.y;
                        rect.height += pressPoint.y - point.getY();
                        rect.width += point.getX() - pressPoint.x;
                        break;
                    case Cursor.E_RESIZE_CURSOR:
                        rect.width += point.getX() - pressPoint.x;
                        break;
                    case Cursor.SE_RESIZE_CURSOR:
                        rect.height += point.getY() - pressPoint.y;
                        rect.width += point.getX() - pressPoint.x;
                        break;
                    case Cursor.S_RESIZE_CURSOR:
                        rect.height += point.getY() - pressPoint.y;
                        break;
                    case Cursor.SW_RESIZE_CURSOR:
                        rect.x += point.getX() - pressPoint.x;
                        rect.width += pressPoint.x - point.getX();
                        rect.height += point.getY() - pressPoint.y;
                        break;
                    case Cursor.W_RESIZE_CURSOR:
                        rect.x += point.getX() - pressPoint.x;
                        rect.width += pressPoint.x - point.getX();
                        break;
                    case Cursor.MOVE_CURSOR:
                        rect.x += point.getX() - pressPoint.x;
                        rect.y += point.getY() - pressPoint.y;
                        break;
                    default:
                        break;
                }

                if (maximum != null) {
                    rect.width = Math.min(rect.width, maximum.width);
                    rect.height = Math.min(rect.height, maximum.height);
                }
                if (minimum != null) {
                    rect.width = Math.max(rect.width, minimum.width);
                    rect.height = Math.max(rect.height, minimum.height);
                }

                final int maxX = getParent() != null ?
                        getParent().getWidth() - 3 * resizableZoneSize : rect.x;
                final int maxY = getParent() != null ?
                        getParent().getHeight() - 3 * resizableZoneSize : rect.y;

                rect.x = Math.max(-rect.width + 3 * resizableZoneSize, Math.min(maxX, rect.x));
                rect.y = Math.max(0, Math.min(maxY, rect.y));

                setBounds(rect);
                validate();
            }
        }
    };

    private ComponentListener parentResizedListener = new ComponentAdapter() {
        @Override
        public void componentResized(final ComponentEvent e) {
            final Rectangle rect = getBounds();
            if (isMaximized()) {
                rect.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                AlchemistInnerDialog.this.setBounds(0, 0,
                        parent.getWidth(), parent.getHeight());
            } else if (isMinimized()) {
                arrangeMinimizedFrames(parent);
            } else {
                final int maxX = getParent() != null ?
                        getParent().getWidth() - 3 * resizableZoneSize : rect.x;
                final int maxY = getParent() != null ?
                        getParent().getHeight() - 3 * resizableZoneSize : rect.y;

                rect.x = Math.max(-rect.width + 3 * resizableZoneSize, Math.min(maxX, rect.x));
                rect.y = Math.max(0, Math.min(maxY, rect.y));

                setBounds(rect);
            }
        }
    };

    /**
     * Constructs a <code>AlchemistInnerDialog</code> with no title,
     * and FlowLayout as the layout manager.
     */
    public AlchemistInnerDialog() {
        this((String) null);
    }

    /**
     * Constructs a <code>AlchemistInnerDialog</code> with the given title,
     * and FlowLayout as the layout manager.
     *
     * @param title the title of the frame; if <code>null</code>, no title
     */
    public AlchemistInnerDialog(final String title) {
        this(title, new FlowLayout());
    }

    /**
     * Constructs a <code>AlchemistInnerDialog</code> with the given title,
     * the given action as bottom button and FlowLayout as the layout manager.
     *
     * @param title the title of the frame; if <code>null</code>, no title
     */
    public AlchemistInnerDialog(final String title, final Action closeAction) {
        this(title, new Action[]{closeAction}, new FlowLayout());
    }

    /**
     * Constructs a <code>AlchemistInnerDialog</code> with no title,
     * and with the given layout manager.
     *
     * @param layout the LayoutManager to set
     */
    public AlchemistInnerDialog(final LayoutManager layout) {
        this(null, null, layout);
    }

    /**
     * Constructs a <code>AlchemistInnerDialog</code> with the given title,
     * and with the given layout manager.
     *
     * @param title  the title of the frame; if <code>null</code>, no title
     * @param layout the LayoutManager to set
     */
    public AlchemistInnerDialog(final String title, final LayoutManager layout) {
        this(title, null, layout);
    }

    /**
     * Constructs a <code>AlchemistInnerDialog</code> with the given title, bottom actions
     * and layout manager.
     *
     * @param title   the title of the frame; if <code>null</code>, no title
     * @param layout  the LayoutManager to set
     * @param actions the actions to be installed as bottom buttons; if null, default close
     */
    public AlchemistInnerDialog(final String title, final Action[] actions, final LayoutManager layout) {
        super(new BorderLayout(), true);

        // Sets the given layout on the content pane
        getContentPane().setLayout(layout);

        closeAction = actions == null ? DEFAULT_CLOSE_ACTION : null;
        getFrameCaptionLabel().setText(title == null ? "" : title);
        setTitlebarVisible(title != null);

        // Layout explanation in a nutshell (top-down):
        // - north:
        //      (north border container)
        //      (caption label+titlebar controls)
        //      (north separator)
        // - east:
        //      (east border container for resizing)
        // - south:
        //      (action buttons if any)
        //      (south border container to provide resizability)
        // - west:
        //      (west border container for resizing)
        add(getNorthPanel(), BorderLayout.NORTH);
        add(getBorders()[1], BorderLayout.EAST);
        add(getSouthPanel(actions), BorderLayout.SOUTH);
        add(getBorders()[3], BorderLayout.WEST);
        add(getContentPane(), BorderLayout.CENTER);

        // Occupies the preferred size
        setSize(getPreferredSize());

        // Shadow line combined with a raised bevel border
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createRaisedBevelBorder()));

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                doLayout();
                validate();
            }
        });

        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(final HierarchyEvent e) {
                if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED &&
                        (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                    if (parent != null) {
                        parent.removeComponentListener(parentResizedListener);
                    }
                    parent = getParent();
                    if (parent != null) {
                        parent.addComponentListener(parentResizedListener);
                    }
                }
            }
        });

        addMouseListener(focusMouseListener);
    }

    // Creates the separator below the titlebar
    private JPanel getNorthSeparator() {
        if (northSeparator == null) {
            northSeparator = new JPanel(null, false);
            northSeparator.setPreferredSize(new Dimension(4, 4));
        }
        return northSeparator;
    }

    private JLabel getFrameCaptionLabel() {
        if (frameCaptionLabel == null) {
            frameCaptionLabel = new JLabel();

            frameCaptionLabel.addMouseMotionListener(moveAndResizeMotionListener);
            frameCaptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 0));
            frameCaptionLabel.addMouseListener(moveAndResizeStartStopListener);
            frameCaptionLabel.addMouseListener(focusMouseListener);

            // Transparent so the titlebar background shows through
            frameCaptionLabel.setOpaque(false);
        }
        return frameCaptionLabel;
    }

    private JPanel getNorthPanel() {
        if (northPanel == null) {
            final CellConstraints cc = new CellConstraints();
            final FormLayout layout = new FormLayout("fill:pref:grow, pref",
                    "pref, pref, pref");

            northPanel = new JPanel(layout, true);
            northPanel.add(getBorders()[0], cc.xyw(1, 1, 2));
            northPanel.add(getFrameCaptionLabel(), cc.xy(1, 2));
            northPanel.add(getControlPanel(), cc.xy(2, 2));
            northPanel.add(getNorthSeparator(), cc.xyw(1, 3, 2));

            if (UIManager.get("activeCaption") instanceof Color) {
                northPanel.setBackground((Color) UIManager.get("activeCaption"));
            }
        }
        return northPanel;
    }

    // Returns south panel container with buttons if any
    private JPanel getSouthPanel(Action[] actions) {
        if (southPanel == null) {
            southPanel = new JPanel();
            southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
            if (actions != null && actions.length > 0) {
                final JPanel panel = new JPanel();
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                panel.add(Box.createHorizontalGlue());
                panel.add(new JButton(actions[0]));
                for (int i = 1; i < actions.length; i++) {
                    panel.add(Box.createHorizontalStrut(5));
                    panel.add(new JButton(actions[i]));
                }
                panel.add(Box.createHorizontalGlue());
                southPanel.add(panel);
            }
            southPanel.add(getBorders()[2]);
        }
        return southPanel;
    }

    public void setActions(Action[] actions) {
        if (southPanel != null) {
            remove(southPanel);
            southPanel = null;
        }
        add(getSouthPanel(actions), BorderLayout.SOUTH);
    }

    private JPanel getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 5));
            
            controlPanel.setOpaque(false);
            
            //  Buttons are aligned right
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.add(Box.createHorizontalStrut(5));
            controlPanel.add(getDetachMark());
            controlPanel.add(getMinimizeMark());
            controlPanel.add(getRestoreMark());
            controlPanel.add(getMaximizeMark());
            controlPanel.add(getCloseMark());
        }
        return controlPanel;
    }

    // Creates the close action component
    private ControlComponent getCloseMark() {
        if (closeMark == null) {
            closeMark = new ControlComponent("/beldetia/alchemist/images/frame_close.gif",
                    "/beldetia/alchemist/images/frame_close_w.gif", closeAction);
            closeMark.setVisible(closeAction != null);
        }
        return closeMark;
    }

    // Creates the maximize action component
    private ControlComponent getMaximizeMark() {
        if (maximizeMark == null) {
            maximizeMark = new ControlComponent(
                    "/beldetia/alchemist/images/frame_maximize.gif",
                    "/beldetia/alchemist/images/frame_maximize_w.gif",
                    new AbstractAction() {
                        private static final long serialVersionUID = 6453572534317707782L;

                        public void actionPerformed(ActionEvent e) {
                            setMaximized();
                        }
                    });
            maximizeMark.setVisible(isMaximizable() && !isMaximized());
        }
        return maximizeMark;
    }

    // Creates the restore action component
    private ControlComponent getRestoreMark() {
        if (restoreMark == null) {
            restoreMark = new ControlComponent(
                    "/beldetia/alchemist/images/frame_restore.gif",
                    "/beldetia/alchemist/images/frame_restore_w.gif",
                    new AbstractAction() {
                        private static final long serialVersionUID = 6442646598072864130L;

                        public void actionPerformed(ActionEvent e) {
                            setNormal();
                        }
                    });
            restoreMark.setVisible(isMaximized() || isMinimized());
        }
        return restoreMark;
    }

    // Creates the detach action component
    private ControlComponent getDetachMark() {
        if (detachMark == null) {
            detachMark = new ControlComponent(
                    "/beldetia/alchemist/images/frame_unpin.gif",
                    "/beldetia/alchemist/images/frame_unpin_w.gif",
                    new AbstractAction() {
                        private static final long serialVersionUID = -5467721635114065568L;

                        public void actionPerformed(ActionEvent e) {
                            setDetached(true);
                        }
                    });
            detachMark.setVisible(isDetachable());
        }
        return detachMark;
    }

    // Creates the minimize action component
    private ControlComponent getMinimizeMark() {
        if (minimizeMark == null) {
            minimizeMark = new ControlComponent(
                    "/beldetia/alchemist/images/frame_minimize.gif",
                    "/beldetia/alchemist/images/frame_minimize_w.gif",
                    new AbstractAction() {
                        private static final long serialVersionUID = -5467721635114065568L;

                        public void actionPerformed(ActionEvent e) {
                            setMinimized();
                        }
                    });
            minimizeMark.setVisible(isMinimizable() && !isMinimized());
        }
        return minimizeMark;
    }

    /**
     * Returns the array of border components. The order of the array is:
     * north, east, south, west.
     *
     * @return array of border components
     */
    private JComponent[] getBorders() {
        if (borders == null) {
            borders = new JPanel[4];
            for (int i = 0; i < borders.length; i++) {
                borders[i] = new JPanel(null, false);
                borders[i].setPreferredSize(new Dimension(resizableZoneSize, resizableZoneSize));
                borders[i].addMouseListener(moveAndResizeStartStopListener);
                borders[i].addMouseMotionListener(moveAndResizeMotionListener);
            }
        }
        return borders;
    }

    private static void arrangeMinimizedFrames(final Container parent) {
        List<AlchemistInnerDialog> list = minimizedComponents.get(parent);

        if (list != null && !list.isEmpty()) {
            Point p = new Point(5, parent.getHeight() - 10);
            int preWidth = 0;
            for (int i = 0; i < list.size(); i++) {
                final AlchemistInnerDialog frame = list.get(i);
                p.x += preWidth + 5;
                if (p.x + 10 + frame.getWidth() > parent.getWidth() && p.x > 10) {
                    p.x = 10;
                    p.y -= 5 + frame.getHeight();
                }
                frame.setLocation(p.x, p.y - frame.getHeight());
                preWidth = frame.getWidth();
            }
        }
    }

    /**
     * Returns the size of the zone where resizable mouse cursor shows up.
     *
     * @return size of the zone
     */
    public int getResizableZoneSize() {
        return resizableZoneSize;
    }

    /**
     * Sets the size of the zone where resizable mouse cursor shows up.
     *
     * @param size size of the zone
     */
    public void setResizableZoneSize(final int size) {
        resizableZoneSize = size;
        for (int i = 0; i < getBorders().length; i++) {
            getBorders()[i].setPreferredSize(new Dimension(resizableZoneSize, resizableZoneSize));
        }
        getFrameCaptionLabel().setBorder(BorderFactory.createEmptyBorder(0, size, size, 0));
    }

    /**
     * Returns whether this component is resizable.
     *
     * @return <code>true</code> when resizable, <code>false</code> otherwise
     */
    public boolean isResizable() {
        return resizable;
    }

    /**
     * Sets whether this component is resizable or not.
     *
     * @param resizable <code>true</code> when resizable, <code>false</code> otherwise
     */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        if (!resizable) {
            // So no confusing resizable cursor be displayed
            for (int i = 0; i < getBorders().length; i++) {
                getBorders()[i].setCursor(Cursor.getDefaultCursor());
                pressPoint = null;
                oldRect = null;
            }
        }
    }

    public Container getContentPane() {
        if (content == null) {
            content = new JPanel();
        }
        return content;
    }

    /**
     * Sets the icon to display.
     *
     * @param icon to display
     */
    public void setIcon(final Icon icon) {
        getFrameCaptionLabel().setIcon(icon);
    }

    /**
     * Gets the displayed icon.
     *
     * @return icon
     */
    public Icon getIcon() {
        return getFrameCaptionLabel().getIcon();
    }

    /**
     * Sets the title text.
     *
     * @param text to display
     */
    public void setText(final String text) {
        if (isMinimized()) {
            oldTitle = text;
            if (oldTitle.length() > 10) {
                getFrameCaptionLabel().setText(
                        text.substring(0, 7) + "...");
            } else {
                getFrameCaptionLabel().setText(text);
            }
        } else {
            getFrameCaptionLabel().setText(text);
        }
    }

    /**
     * Returns the title text.
     *
     * @return title text
     */
    public String getText() {
        return getFrameCaptionLabel().getText();
    }

    /**
     * Shows or hides the titlebar. The buttons are in the titlebar, so they also become invisible.
     *
     * @param visible <code>true</code> when visible, <code>false</code> otherwise
     */
    public void setTitlebarVisible(final boolean visible) {
        getFrameCaptionLabel().setVisible(visible);
        getControlPanel().setVisible(visible);
        getBorders()[0].setOpaque(!visible);
        getNorthSeparator().setVisible(visible);
    }

    /**
     * Returns whether titlebar is visible or not.
     *
     * @return <code>true</code> when visible, <code>false</code> otherwise
     */
    public boolean isTitlebarVisible() {
        return getFrameCaptionLabel().isVisible();
    }

    /**
     * Sets the foreground color.
     *
     * @param color to display
     */
    public void setTitlebarForeground(final Color color) {
        getFrameCaptionLabel().setForeground(color);
    }

    /**
     * Gets the foreground color.
     *
     * @return color of the titlebar text
     */
    public Color getTitlebarForeground() {
        return getFrameCaptionLabel().getForeground();
    }

    /**
     * Sets the background color.
     *
     * @param color set the newly displayed titlebar background color.
     */
    public void setTitlebarBackground(final Color color) {
        getNorthPanel().setBackground(color);
    }

    /**
     * Gets the background color.
     *
     * @return color of the displayed titlebar background color.
     */
    public Color getTitlebarBackground() {
        return getNorthPanel().getBackground();
    }

    /**
     * Sets whether the component is movable or not.
     *
     * @param movable <code>true</code> if movability is on, <code>false</code> otherwise
     */
    public void setMovable(final boolean movable) {
        this.movable = movable;
        if (!isResizable()) {
            getFrameCaptionLabel().setCursor(Cursor.getDefaultCursor());
            // So no confusing resizable cursor be displayed
            for (int i = 0; i < getBorders().length; i++) {
                getBorders()[i].setCursor(Cursor.getDefaultCursor());
                pressPoint = null;
                oldRect = null;
            }
        }
    }

    /**
     * Returns whether the component is movable or not.
     *
     * @return <code>true</code> if movability is on, <code>false</code> otherwise
     */
    public boolean isMovable() {
        return movable;
    }

    /**
     * Sets the close action of the frame. When the close button is clicked, the
     * specified action will be performed.
     *
     * @param closeAction to perform on close
     */
    public void setCloseAction(final Action closeAction) {
        this.closeAction = closeAction;
        getCloseMark().action = closeAction;
        getCloseMark().setVisible(closeAction != null);
    }

    /**
     * Gets the close action of the frame. When the close button is clicked, the
     * returned action will be performed.
     *
     * @return close action
     */
    public Action getCloseAction() {
        return closeAction;
    }

    /**
     * Sets whether this frame is maximizable or not.
     *
     * @param maximizable <code>true</code> when maximizable, <code>false</code> otherwise
     */
    public void setMaximizable(final boolean maximizable) {
        this.maximizable = maximizable;
        getRestoreMark().setVisible(maximizable && isMaximized());
        getMaximizeMark().setVisible(maximizable && !isMaximized());
    }

    /**
     * Returns whether this frame is maximizable or not.
     *
     * @return Returns whether the frame is maximizable or not.
     */
    public boolean isMaximizable() {
        return maximizable;
    }

    /**
     * Sets whether this frame is minimizable or not.
     *
     * @param minimizable <code>true</code> when minimizable, <code>false</code> otherwise
     */
    public void setMinimizable(final boolean minimizable) {
        this.minimizable = minimizable;
        getRestoreMark().setVisible(minimizable && isMinimized());
        getMinimizeMark().setVisible(minimizable && !isMinimized());
    }

    /**
     * Returns whether this frame is minimizable or not.
     *
     * @return Returns whether this frame is minimizable or not.
     */
    public boolean isMinimizable() {
        return minimizable;
    }

    /**
     * Maximizes this component if it is maximizable and not detached.
     */
    public void setMaximized() {
        if (!isMaximizable() || isMaximized() || isDetached()) {
            return;
        }

        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // If it's normal previously, then keep the
        // bounds, if it's minimized, restore
        // the shortened title
        if (state == ComponentState.NORMAL) {
            restoreRect = getBounds();
            oldMovable = isMovable();
            oldResizable = isResizable();
        } else {
            getFrameCaptionLabel().setText(oldTitle);
        }

        setMovable(false);
        setResizable(false);

        // Set to maximized while remembering
        // the previous state temporarily
        final ComponentState oldState = state;
        state = ComponentState.MAXIMIZED;

        // Update the control images
        getRestoreMark().setVisible(true);
        getMaximizeMark().setVisible(false);
        getMinimizeMark().setVisible(isMinimizable());

        if (parent != null) {
            setBounds(0, 0, parent.getWidth(), parent.getHeight());
        }

        // Clean up if previously is minimized
        // and notify the listeners
        if (oldState == ComponentState.MINIMIZED) {
            if (parent != null) {
                final List<AlchemistInnerDialog> list = minimizedComponents.get(parent);
                if (list != null) {
                    list.remove(this);
                }
                arrangeMinimizedFrames(parent);
            }
            firePropertyChange(PROPERTY_KEY_MINIMIZED, true, false);
        }

        firePropertyChange(PROPERTY_KEY_MAXIMIZED, false, true);
    }

    /**
     * Returns whether this component is maximized.
     *
     * @return <code>true</code> when maximized, <code>false</code> otherwise
     */
    public boolean isMaximized() {
        return state == ComponentState.MAXIMIZED;
    }

    /**
     * Minimizes this frame if it is minimizable and not detached.
     */
    public void setMinimized() {
        if (!isMinimizable() || isMinimized() || isDetached()) {
            return;
        }

        // Stores the previous bounds, if it
        // is in normal state previously
        if (state == ComponentState.NORMAL) {
            restoreRect = getBounds();
            oldMovable = isMovable();
            oldResizable = isResizable();
        }

        oldTitle = getText();
        if (oldTitle.length() > 10) {
            getFrameCaptionLabel().setText(
                    oldTitle.substring(0, 7) + "...");
        }

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createRaisedBevelBorder()));

        setMovable(false);
        setResizable(false);

        // Set to minimized while remembering
        // the previous state temporarily
        final ComponentState oldState = state;
        state = ComponentState.MINIMIZED;

        // Update the control images
        getRestoreMark().setVisible(true);
        getMinimizeMark().setVisible(false);
        getMaximizeMark().setVisible(isMaximizable());

        // Hide content pane and north separator
        getContentPane().setVisible(false);
        final Insets insets = getInsets();
        getNorthSeparator().setVisible(false);

        // We have to resize it to
        // the needed minimal size now
        setSize((int) getFrameCaptionLabel().getPreferredSize().getWidth() +
                        getControlPanel().getWidth() + insets.left + insets.right,
                getFrameCaptionLabel().getHeight() +
                        getResizableZoneSize() + insets.top + insets.bottom);

        // Register among the minimized frames
        // of the parent and rearrange them
        if (parent != null) {
            List<AlchemistInnerDialog> list = minimizedComponents.get(parent);
            if (list == null) {
                list = new ArrayList<AlchemistInnerDialog>();
            }

            list.add(this);
            minimizedComponents.put(parent, list);
            arrangeMinimizedFrames(parent);
        }

        if (oldState == ComponentState.MAXIMIZED) {
            firePropertyChange(PROPERTY_KEY_MAXIMIZED, true, false);
        }
        firePropertyChange(PROPERTY_KEY_MINIMIZED, false, true);
    }

    /**
     * Returns whether this component is minimized.
     *
     * @return <code>true</code> when minimized, <code>false</code> otherwise
     */
    public boolean isMinimized() {
        return state == ComponentState.MINIMIZED;
    }

    /**
     * Sets this component to be in normal state.
     */
    public void setNormal() {
        if (state == ComponentState.NORMAL || isDetached()) {
            return;
        }

        setMovable(oldMovable);
        setResizable(oldResizable);

        // Set to normal while remembering
        // the previous state temporarily
        final ComponentState oldState = state;
        state = ComponentState.NORMAL;

        // Update the control images
        getRestoreMark().setVisible(false);
        getMaximizeMark().setVisible(isMaximizable());
        getMinimizeMark().setVisible(isMinimizable());

        // Show the content panel and north separator
        getContentPane().setVisible(true);
        getNorthSeparator().setVisible(isTitlebarVisible());

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createRaisedBevelBorder()));

        // Restore bounds that the component has
        // when it was not maximized or minimized
        final Rectangle rect = restoreRect == null ?
                new Rectangle(getPreferredSize()) : restoreRect;

        final int maxX = getParent() != null ?
                getParent().getWidth() - 3 * resizableZoneSize : rect.x;
        final int maxY = getParent() != null ?
                getParent().getHeight() - 3 * resizableZoneSize : rect.y;

        rect.x = Math.max(-rect.width + 3 * resizableZoneSize,
                Math.min(maxX, rect.x));
        rect.y = Math.max(0, Math.min(maxY, rect.y));

        setBounds(rect);

        // Fire a state change property event
        // according to the previous state
        if (oldState == ComponentState.MAXIMIZED) {
            firePropertyChange(PROPERTY_KEY_MAXIMIZED, true, false);
        } else if (oldState == ComponentState.MINIMIZED) {
            getFrameCaptionLabel().setText(oldTitle);

            if (parent != null) {
                List<AlchemistInnerDialog> list = minimizedComponents.get(parent);
                if (list != null) {
                    list.remove(this);
                }
                arrangeMinimizedFrames(parent);
            }
            firePropertyChange(PROPERTY_KEY_MINIMIZED, true, false);
        }
    }

    /**
     * Returns whether this component is in normal state.
     *
     * @return <code>true</code> when in normal state, <code>false</code> otherwise
     */
    public boolean isNormal() {
        return state == ComponentState.NORMAL;
    }

    /**
     * Sets this component to be free-detachable.
     *
     * @param detachable <code>true</code> when detachable, <code>false</code> otherwise
     */
    public void setDetachable(final boolean detachable) {
        this.detachable = detachable;
        getDetachMark().setVisible(detachable);
    }

    /**
     * Returns whether this component is free-detachable.
     *
     * @return <code>true</code> when free-detachable, <code>false</code> otherwise
     */
    public boolean isDetachable() {
        return detachable;
    }

    /**
     * Sets whether this component is detached or not.
     *
     * @param detached <code>true</code> when detached, <code>false</code> otherwise
     */
    public void setDetached(final boolean detached) {
        if (!isDetachable() || isDetached() == detached) {
            return;
        }

        if (!isDetached()) {
            final Point p = new Point(getX(), getY());
            setVisible(false);

            final JDialog dialog;

            // Find the parent window to create an appropriate dialog
            final Window root = SwingUtilities.getWindowAncestor(this);
            if (root != null && root instanceof JFrame) {
                dialog = new JDialog((JFrame) root);
            } else if (root != null && root instanceof JDialog) {
                dialog = new JDialog((JDialog) root);
            } else {
                dialog = new JDialog();
            }
            dialog.setContentPane(getContentPane());
            dialog.setTitle(getText());
            dialog.setResizable(isResizable());

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Get the contentpane back to
                    // the inner frame and fire an event
                    add(dialog.getContentPane(), BorderLayout.CENTER);
                    setVisible(true);
                    firePropertyChange(PROPERTY_KEY_DETACHED, true, false);

                    // Perform the close action if requested
                    if (isCloseOnDetach() && closeAction != null) {
                        closeAction.actionPerformed(new ActionEvent(
                                AlchemistInnerDialog.this, 0, null));
                    }
                }
            });

            SwingUtilities.convertPointToScreen(p, parent);
            dialog.setLocation(p);
            dialog.setSize(getSize());
            dialog.setModal(isModal());
            firePropertyChange(PROPERTY_KEY_DETACHED, false, true);
            dialog.setVisible(true);
        } else {
            // Find the parent window to close it appropriately
            final Window root = SwingUtilities.getWindowAncestor(this);
            if (root != null && root instanceof JDialog) {
                final JDialog dialog = (JDialog) root;
                dialog.dispose();
            }
        }
    }

    /**
     * Returns whether this component is detached or not.
     *
     * @return <code>true</code> when detached, <code>false</code> otherwise
     */
    public boolean isDetached() {
        return detached;
    }

    /**
     * Sets whether the detached dialog is modal or not.
     *
     * @param modal <code>true</code> when modal, <code>false</code> otherwise
     */
    public void setModal(final boolean modal) {
        this.modal = modal;
    }

    /**
     * Returns whether the detached dialog is modal or not.
     *
     * @return <code>true</code> when modal, <code>false</code> otherwise
     */
    public boolean isModal() {
        return modal;
    }

    /**
     * Sets whether the close action is performed when the detached dialog is closed.
     *
     * @param close <code>true</code> when close, <code>false</code> otherwise
     */
    public void setCloseOnDetach(final boolean close) {
        closeOnDetach = close;
    }

    /**
     * Returns whether the close action is performed when the detached dialog is closed.
     *
     * @return <code>true</code> when close, <code>false</code> otherwise
     */
    public boolean isCloseOnDetach() {
        return closeOnDetach;
    }

    /**
     * Re-attaches this frame if it is detached and removes it from the parent.
     */
    public void dispose() {
        if (isDetached()) {
            setDetached(false);
        }
        parent.remove(this);
    }

    /**
     * Convenience method to resize this component to best-fit it preferred size.
     */
    public void pack() {
        if (!isNormal()) {
            return;
        }

        final Dimension minimum = getMinimumSize();
        final Dimension maximum = getMaximumSize();

        final Rectangle rect = new Rectangle();
        rect.x = getX();
        rect.y = getY();
        rect.width = getPreferredSize().width;
        rect.height = getPreferredSize().height;

        if (maximum != null) {
            rect.width = Math.min(rect.width, maximum.width);
            rect.height = Math.min(rect.height, maximum.height);
        }
        if (minimum != null) {
            rect.width = Math.max(rect.width, minimum.width);
            rect.height = Math.max(rect.height, minimum.height);
        }

        final int maxX = getParent() != null ?
                getParent().getWidth() - 3 * resizableZoneSize : rect.x;
        final int maxY = getParent() != null ?
                getParent().getHeight() - 3 * resizableZoneSize : rect.y;

        rect.x = Math.max(-rect.width + 3 * resizableZoneSize, Math.min(maxX, rect.x));
        rect.y = Math.max(0, Math.min(maxY, rect.y));

        setBounds(rect);
    }

    /**
     * Creates a <code>Frame</code> message box.
     *
     * @param title   of the message box
     * @param message to display in message box
     * @return constructed message box <code>Frame</code>
     */
    public static AlchemistInnerDialog createMessageBox(
            final String title, final String message) {
        return createCustomBox(title, message, new Action[]{DEFAULT_CLOSE_ACTION});
    }

    /**
     * Creates a <code>Frame</code> message box.
     *
     * @param title   of the message box
     * @param message to display in message box
     * @return constructed message box <code>Frame</code>
     */
    public static AlchemistInnerDialog createMessageBox(
            final String title, final Component message) {
        return createCustomBox(title, message, new Action[]{DEFAULT_CLOSE_ACTION});
    }

    /**
     * Constructs a custom message box.
     *
     * @param title        of the message box
     * @param message      to display in message box
     * @param extraActions action(s) to be installed
     * @return constructed message box <code>Frame</code>
     */
    public static AlchemistInnerDialog createCustomBox(final String title,
                                                       final String message, final Action[] extraActions) {

        final JTextArea text = new JTextArea(message);
        text.setBorder(null);
        text.setEditable(false);
        text.setOpaque(false);

        return createCustomBox(title, text, extraActions);
    }

    /**
     * Constructs a custom message box.
     *
     * @param title        of the message box
     * @param message      to display in message box
     * @param extraActions action(s) to be installed
     * @return constructed message box <code>Frame</code>
     */
    public static AlchemistInnerDialog createCustomBox(final String title,
                                                       final Component message, final Action[] extraActions) {

        AlchemistInnerDialog frame;
        frame = new AlchemistInnerDialog(title, extraActions, new BorderLayout());
        frame.setCloseAction(DEFAULT_CLOSE_ACTION);

        frame.getContentPane().add(message, BorderLayout.CENTER);
        return frame;
    }

    /**
     * Handles actions that hide an <code>AlchemistInnerDialog</code>. This method
     * navigates up from the component source (indicated in <code>e</code>),
     * and hides the first <code>AlchemistInnerDialog</code> found.
     *
     * @param action that makes the frame-ancestor disappear on perform
     * @param e      action event from which source is used to find frame to hide
     */
    private static void handleFrameHideAction(final Action action, final ActionEvent e) {
        if (e.getSource() instanceof Component) {
            for (
                    Component c = (Component) e.getSource();
                    c != null; c = c.getParent()) {
                if (c instanceof AlchemistInnerDialog) {
                    final AlchemistInnerDialog frame = (AlchemistInnerDialog) c;

                    if (frame.isDetached()) frame.setDetached(false);
                    frame.setVisible(false);
                    return;
                }
            }
        }
    }

    /**
     * Utility method to put the frame inside the center of the parent view.
     *
     * @param dialog to be centered
     */
    public static void setCentered(final AlchemistInnerDialog dialog) {
        if (!dialog.isDetached()) {
            dialog.setLocation(
                    (dialog.getParent().getWidth() - dialog.getWidth()) / 2,
                    (dialog.getParent().getHeight() - dialog.getHeight()) / 2);
        }
    }
}
