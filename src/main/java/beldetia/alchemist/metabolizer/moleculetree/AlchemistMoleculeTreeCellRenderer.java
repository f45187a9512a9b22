/*
 * Renders each molecule tree node by reusing a single Swing panel. The panel has a north area that
 * switches between a caption image and a progress bar, a center molecule drawing and a south tool
 * strip. getTreeCellRendererComponent copies the display settings from the JTree's client
 * properties into instance fields, sizes the sub-panels, shows or hides them and picks a border,
 * then returns the same panel. The anonymous panels' paintComponent overrides read those fields
 * when Swing paints, so each paint shows the cell configured last. Border and meter colors come
 * from MetabolizerCalculator categories looked up in CATEGORY_COLOR.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistDashedBorder;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree cell renderer for molecule tree nodes.
 *
 */
public class AlchemistMoleculeTreeCellRenderer implements TreeCellRenderer {

    /**
     * Label component.
     */
    private static final String COMPONENT_LABEL = "Label";
    /**
     * ProgressBar component.
     */
    private static final String COMPONENT_PROGRESSBAR = "ProgressBar";
    /**
     * Default width.
     */
    private static final int DEFAULT_WIDTH = 100;
    /**
     * Height of label.
     */
    private static final int LABEL_HEIGHT = 20;
    /**
     * Empty height at smiles image.
     */
    private static final int EMPTY_HEIGHT = 20;
    /**
     * Height of image.
     */
    private static final int IMAGE_HEIGHT = 100;
    /**
     * Height of the tool panel.
     */
    private static final int TOOL_HEIGHT = 16;
    /**
     * Border between nodes.
     */
    private static final int DEFAULT_BORDER_WIDTH = 2;
    /**
     * Border width in case of selected molecule.
     */
    private static final int SELECTED_BORDER_WIDTH = 2;
    /**
     * RED, ORANGE, YELLOW, GREEN-YELLOW, GREEN.
     */
    public static final Color[] CATEGORY_COLOR = {
            new Color(255, 0, 0), new Color(255, 200, 0), new Color(255, 255, 0), new Color(200, 255, 0),
            new Color(0, 255, 0)};
    /**
     * Color mode of the node border.
     */
    private AlchemistTreeView.BorderType colorMode;
    /**
     * Progressbar component.
     */
    private JProgressBar progressBar;
    /**
     * Main panel. (Containing all visible node elements)
     */
    private JPanel panel;
    /**
     * North panel. (Containing label or progressbar.)
     */
    private JPanel northPanel;
    /**
     * Molecule panel.
     */
    private JPanel moleculePanel;
    /**
     * Label panel. (To show node caption.)
     */
    private JPanel labelPanel;
    /**
     * Tool panel.
     */
    private JPanel toolPanel;
    /**
     * Cell molecule.
     */
    private Molecule molecule;
    /**
     * Zoom factor. (Locally.)
     */
    private float zoomFactor = 1.0f;
    /**
     * Text label.
     */
    private BufferedImage labelImage;
    /**
     * Show molecule.
     */
    private boolean showMolecule;
    /**
     * Show node caption.
     */
    private boolean showNodeCaption;
    /**
     * Show tool panel.
     */
    private boolean showToolPanel;
    /**
     * If the node is selected or not.
     */
    private boolean selected;
    /**
     * Show border around nodes.
     */
    private boolean showBorder;
    /**
     * The node is excluded or not.
     */
    private boolean isExcluded = false;

    /**
     * The node belongs to the cell.
     */
    private AlchemistMoleculeTreeNode node = null;

    /**
     * Minimum range for color mode calculation.
     */
    private float minimumRange = 0;
    /**
     * Maximum range for color mode calculation.
     */
    private float maximumRange = 1;

    /**
     * Return with the color of the node.
     * @param tree tree
     * @param node node
     * @return color
     */
    public static Color getNodeColor(final JTree tree, final AlchemistMoleculeTreeNode node) {
        // Reads the same client properties the renderer uses. Both limit properties must hold
        // Float values, since unboxing a missing one throws. Selection is passed as false, so in
        // NONE mode the result is always black.
        final AlchemistTreeView.BorderType colorMode = (AlchemistTreeView.BorderType) tree
                .getClientProperty("AlchemistTreeView_BorderType");
        final float minimumRange = (Float) tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit");
        final float maximumRange = (Float) tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit");
        return getNodeColor(node, colorMode, false, minimumRange, maximumRange);
    }

    /**
     * Return with the border color of the node.
     * @param node node
     * @return color
     */
    private Color getNodeColor(final AlchemistMoleculeTreeNode node) {
        // Uses the mode, selection and ranges stored by the latest getTreeCellRendererComponent
        // call, not values from the tree.
        return getNodeColor(node, colorMode, selected, minimumRange, maximumRange);
    }

    /**
     * Return with the border color of the given node.
     * @param node node
     * @param colorMode color mode
     * @param selected selected or not
     * @param minimumRange minimum range
     * @param maximumRange maximum range
     * @return color
     */
    private static Color getNodeColor(final AlchemistMoleculeTreeNode node, final AlchemistTreeView.BorderType colorMode,
                               final boolean selected, final float minimumRange, final float maximumRange) {
        // Black is the result for NONE without selection and for any category outside 1 to 5.
        Color color = Color.BLACK;
        int value;
        // Categories 1 to 5 map to CATEGORY_COLOR indexes 0 to 4. For example, category 3 gives
        // yellow, and category 0 or 6 stays black.
        switch (colorMode) {
            case NONE:
                if (selected) {
                    color = Color.RED;
                }
                break;
            case ACCUMULATION:
                // Accumulation category is looked up by the root's synthesis code and this node's
                // unique ID within the given range.
                value = MetabolizerCalculator.getInstance().calculateAccumulationCategory(node.getTreeRootSynthesisCode(),
                        node.getUniqueID(), minimumRange, maximumRange);
                // The 1 to 5 check keeps value - 1 inside the five-entry color array.
                if (value > 0 && value < 6) {
                    color = CATEGORY_COLOR[value - 1];
                }
                break;
            case PRODUCTION:
                // Production category is computed from the node's own production value rather than
                // its ID.
                value = MetabolizerCalculator.getInstance().calculateProductionCategory(node.getProduction(),
                        node.getTreeRootSynthesisCode(), minimumRange, maximumRange);
                if (value > 0 && value < 6) {
                    color = CATEGORY_COLOR[value - 1];
                }
                break;
            case HIGHEST_ACCUMULATION:
                // This mode asks for the per-path accumulation category for the same code and ID
                // pair.
                value = MetabolizerCalculator.getInstance().calculateAccumulationByPathCategory(
                        node.getTreeRootSynthesisCode(), node.getUniqueID(), minimumRange, maximumRange);
                if (value > 0 && value < 6) {
                    color = CATEGORY_COLOR[value - 1];
                }
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * Draw the full textlabel (node caption) to an image.
     * @param node node
     * @param tree tree
     * @param zoomFactor zoom factor
     * @param selected selected or not
     * @param limitLength limit length or not
     * @return image
     */
    public static BufferedImage getFullTextLabelImage(final AlchemistMoleculeTreeNode node, final JTree tree, final float zoomFactor,
                                               final boolean selected, final boolean limitLength) {
        // Same as the full overload with the magnifier off.
        return getFullTextLabelImage(node, tree, zoomFactor, selected, limitLength, false);
    }


    /**
     * Draw the full textlabel (node caption) to an image.
     * @param node node
     * @param tree tree
     * @param zoomFactor zoom factor
     * @param selected selected or not
     * @param limitLength limit length or not
     * @param magnifier if the magnifier is used or not
     * @return image
     */
    public static BufferedImage getFullTextLabelImage(final AlchemistMoleculeTreeNode node, final JTree tree, final float zoomFactor,
                                               final boolean selected, final boolean limitLength, final boolean magnifier) {
        String text = "";
        // The caption text is chosen by the NodeCaptionData property: the EXACT_MASS property, the
        // molecule name, or the unique ID for any other value. A null property makes the switch
        // throw.
        switch ((AlchemistTreeView.NodeCaptionDataType) tree.getClientProperty("AlchemistTreeView_NodeCaptionData")) {
            case EXACTMASS:
                text = node.getProperty("EXACT_MASS");
                break;
            case MOLECULENAME:
                text = node.getMoleculeName();
                break;
            default:
                text = node.getUniqueID();
                break;
        }
        // A missing caption becomes empty, so the width measurement and drawString below always
        // get a string.
        if (text == null) {
            text = "";
        }
        // The magnifier forces a 1-pixel frame. Otherwise the selected and default widths apply,
        // and both are currently 2.
        final int borderWidth = magnifier ? 1 : selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
        float zFactor = zoomFactor;
        // The magnifier ignores the caller's zoom and always draws at 1.6.
        if (magnifier) {
            zFactor = 1.6f;
        }
        // The font is scaled by zoom and bolded before measuring, so the measured width matches
        // the drawn text.
        Font font = tree.getFont().deriveFont(tree.getFont().getSize2D() * zFactor);
        if (selected) {
            font = font.deriveFont(Font.BOLD);
        }
        final int countedWidth = SwingUtilities.computeStringWidth(tree.getFontMetrics(font), text);
        // The image is at least the zoomed default width plus both borders. Wider text gets its
        // width plus four borders. At zoom 1 with border 2, a text width of 80 gives 84 < 100, so
        // the width is 104. A text width of 120 gives 124, so the width is 128.
        int imgWidth = countedWidth + 2 * borderWidth < DEFAULT_WIDTH * zFactor ? (int) (DEFAULT_WIDTH * zFactor + 2 * borderWidth)
                : countedWidth + 4 * borderWidth;
        // In the magnifier the label is never narrower than 201 pixels.
        if (magnifier && imgWidth < 201) {
            imgWidth = 201;
        }
        // The height is LABEL_HEIGHT times zoom plus two borders, which is 24 at zoom 1. The BGR
        // type has no alpha, so every pixel is painted explicitly below.
        final BufferedImage image = new BufferedImage(imgWidth,
                (int) (LABEL_HEIGHT * zFactor + 2 * borderWidth), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2 = image.createGraphics();
        // With borders on, the frame color is light gray for excluded nodes or the category color.
        // That color comes from the tree's installed renderer, which must be this class. With
        // borders off, the frame uses the tree background and is invisible.
        if (getBooleanProperty(tree, "AlchemistTreeView_ShowBorder")) {
            if (node.isExcluded()) {
                g2.setColor(Color.LIGHT_GRAY);
            } else {
                g2.setColor(((AlchemistMoleculeTreeCellRenderer) tree.getCellRenderer()).getNodeColor(node));
            }
        } else {
            g2.setColor(tree.getBackground());
        }
        // Excluded nodes replace the frame with a background fill plus a dashed light-gray outline
        // two lines thick, drawn line by line.
        if (node.isExcluded()) {
            g2.setColor(tree.getBackground());
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
            g2.setColor(Color.LIGHT_GRAY);
            g2.setStroke(AlchemistGraphicsUtilities.dashedStroke);
            final int x = 0;
            final int y = 0;
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int thickness = 2;
            // Each pass draws the i-th inner line of the top, left, bottom and right edges.
            for (int i = 0; i < thickness; i++) {
                g2.drawLine(x, y + i, x + width - 1, y + i);
                g2.drawLine(x + i, y, x + i, y + height - 1);
                g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
                g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
            }
            g2.setStroke(AlchemistGraphicsUtilities.normalStroke);
        } else {
            // This fills the whole image with the frame color, then insets a background rectangle,
            // which leaves a ring borderWidth pixels thick.
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
            g2.setColor(tree.getBackground());
            g2.fillRect(borderWidth, borderWidth, image.getWidth() - (2 * borderWidth),
                    image.getHeight() - (2 * borderWidth));
        }
        g2.setFont(font);
        g2.setColor(tree.getForeground());
        final int height = image.getHeight();
        // diff is the vertical space not taken by the ascent; half of it is used to center the
        // baseline.
        final int diff = height - g2.getFontMetrics().getAscent();
        // Truncation happens only when requested and when the width came from the text rather than
        // the minimum. That holds whenever the text exceeded the default width, unless the
        // magnifier minimum widened the image further.
        if (limitLength && countedWidth + 4 * borderWidth >= image.getWidth()) {
            // The loop grows the prefix length from 2. It stops at the first length whose prefix
            // plus "... " is wider than the default width minus four borders, or at the full text
            // length.
            int i = 1;
            // find the longest prefix which still fits into the default width
            while (i < text.length()) {
                final FontMetrics fontMetrics = tree.getFontMetrics(font);
                i++;
                if (!(DEFAULT_WIDTH * zFactor - 4 * borderWidth >= SwingUtilities.computeStringWidth(fontMetrics,
                        new StringBuilder().append(text.substring(0, i)).append("... ").toString()))) {
                    break;
                }
            }
            // The stored caption becomes the prefix followed by "...".
            text = text.substring(0, i) + "...";
        }
        // The text starts two borders in from the left. The baseline is height - diff/2 - descent
        // + round(zoom). With height 24, ascent 12 and descent 3 at zoom 1, it lands at 24 - 6 - 3
        // + 1 = 16.
        g2.drawString(text, 2 * borderWidth, height - diff / 2 - g2.getFontMetrics().getDescent()
                + Math.round(zFactor));
        g2.dispose();
        return image;
    }


    /**
     * Custom painter to draw the loadmeter.
     * @param g2 graphics2d
     * @param width component width
     * @param height component height
     * @param pos current position
     * @param text text, which is drawn
     * @param bgColor background color
     * @param fgColor foreground color
     * @param font font
     * @param zoom zoom factor
     */
    private static void progressPainter(final Graphics2D g2, final int width, final int height, final int pos, final String text,
                                        final Color bgColor, final Color fgColor, final Font font, final float zoom) {
        // Fills the whole area with the background color, then fills the first pos pixels with the
        // foreground color as the filled part of the bar.
        g2.setColor(bgColor);
        g2.fillRect(0, 0, width, height);
        g2.setColor(fgColor);
        g2.fillRect(0, 0, pos, height);
        if (text != null) {
            // The text font is scaled by the zoom passed in.
            g2.setFont(font.deriveFont(font.getSize2D() * zoom));
            final int diff = height - g2.getFontMetrics().getAscent();
            final int countedWidth = SwingUtilities.computeStringWidth(g2.getFontMetrics(g2.getFont()), text);
            // Centers the text horizontally. The offset goes negative when the text is wider than
            // the bar.
            final int offs = (width - countedWidth) / 2;
            // In XOR mode against the background, the text appears in the foreground color over
            // the unfilled part and in the background color over the filled part, so it stays
            // readable across the boundary.
            g2.setXORMode(bgColor);
            g2.drawString(text, offs, height - diff / 2 - g2.getFontMetrics().getDescent() + Math.round(zoom));
        }
    }


    /**
     * Create the progressbar.
     * @return the progressbar component
     */
    private JProgressBar getProgressBar() {
        // Created lazily, and one instance serves every cell.
        if (progressBar == null) {
            progressBar = new JProgressBar(0, 100) {
                private static final long serialVersionUID = 432677796629946831L;

                @Override
                protected void paintComponent(final Graphics g) {
                    final Graphics2D g2 = (Graphics2D) g.create();
                    // The filled length is width × value / maximum. A width of 100 with value 40
                    // of 100 gives 40. It is 0 unless both value and maximum are positive.
                    AlchemistMoleculeTreeCellRenderer.progressPainter(g2, getWidth(), getHeight(),
                            getValue() > 0 && getMaximum() > 0 ?
                                    (int) (getWidth() * ((float) getValue() / (float) getMaximum()))
                                    : 0,
                            isStringPainted() ? getString() : null, getBackground(), getForeground(), getFont(), zoomFactor);
                    g2.dispose();
                }
            };
            // String painting makes paintComponent pass getString to the painter, which is where
            // the "Loading" text set per cell appears.
            progressBar.setStringPainted(true);
            progressBar.setBorder(null);
        }
        return progressBar;
    }

    /**
     * Get the label panel.
     * @return the label panel.
     */
    private JPanel getLabelPanel() {
        // Created lazily. The panel only draws the cached labelImage built for the current cell.
        if (labelPanel == null) {
            labelPanel = new JPanel() {
                private static final long serialVersionUID = -2789715029598345097L;

                @Override
                protected void paintComponent(final Graphics g) {
                    final Graphics g2 = g.create();
                    final int offs = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
                    // Shifts the image up and left by the current border width. With a 2-pixel
                    // border, image pixel (2,2) lands at the panel's (0,0).
                    g2.translate(-offs, -offs);
                    if (labelImage != null) {
                        g2.drawImage(labelImage, 0, 0, Color.BLACK, null);
                    }
                }
            };
        }
        return labelPanel;
    }

    /**
     * Returns with color beginning from red, yellow to green.
     * @param value float value (0-1)
     * @return color
     */
    private static Color getAccumulationColor(final float value) {
        // Maps 0 to red, 0.25 to orange (1, 0.5, 0), 0.5 to yellow, 0.75 to (0.5, 1, 0) and 1 to
        // green, all at half alpha. The float Color constructor rejects components outside 0 to 1,
        // so the value must stay in that range.
        final float r = value > 0.5 ? 2 * (1 - value) : 1;
        final float g = value < 0.5 ? 2 * value : 1;
        final float b = 0;
        return new Color(r, g, b, 0.5f);
    }

    /**
     * Paint the toolbar.
     * @param g graphics context
     * @param zoomFactor zoomfactor
     * @param node iteration node
     */
    public static void paintToolBar(final Graphics2D g, final float zoomFactor, final AlchemistMoleculeTreeNode node) {
        // The strip font is the context font scaled by zoom. left is the x cursor that each drawn
        // segment advances.
        final Font font = g.getFont().deriveFont(g.getFont().getSize2D() * zoomFactor);
        int left = 0;
        // Nothing is drawn for a null node or an excluded node.
        if (node != null && !node.isExcluded()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(font);
            g2.translate(left, 0);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Draws a small L-shaped connector with a triangular arrowhead in the inherited color.
            // At zoom 1, the line runs from (2,7) down to (2,12) and across to (11,12), and the
            // triangle is (9,9), (9,15), (14,12). Math.max keeps the x position at 2 or more when
            // zoom is below 1.
            g2.drawLine((int) Math.max(2, (2 * zoomFactor)), (int) (7 * zoomFactor), (int) Math.max(2, (2 * zoomFactor)),
                    (int) (12 * zoomFactor));
            g2.drawLine((int) Math.max(2, (2 * zoomFactor)), (int) (12 * zoomFactor), (int) (11 * zoomFactor),
                    (int) (12 * zoomFactor));
            g2.fillPolygon(new int[]{(int) (9 * zoomFactor), (int) (9 * zoomFactor), (int) (14 * zoomFactor)},
                    new int[]{(int) (9 * zoomFactor), (int) (15 * zoomFactor), (int) (12 * zoomFactor)}, 3);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            String text = "";
            // The depth label is a red "x" for -1, a blue "?" for 0, and otherwise the depth
            // number in the inherited color.
            switch (node.getChildrenDepth()) {
                case -1:
                    text = "x";
                    g2.setColor(Color.RED);
                    break;
                case 0:
                    text = "?";
                    g2.setColor(Color.BLUE);
                    break;
                default:
                    text = String.valueOf(node.getChildrenDepth());
                    break;
            }
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.drawString(text, 3 * zoomFactor + 1, 9 * zoomFactor);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g2.dispose();
            // The connector segment takes 20 × zoom pixels.
            left += 20 * zoomFactor;
            // The accumulation bar is drawn only when the two-argument production category is
            // positive.
            if (MetabolizerCalculator.getInstance().calculateProductionCategory(node.getProduction(),
                    node.getTreeRootSynthesisCode()) > 0) {
                g2 = (Graphics2D) g.create();
                g2.setFont(font);
                g2.translate(left, 0);
                // Shows the accumulation fraction as a percentage with two decimals, so 0.1234
                // becomes "12.34%".
                final String data = new DecimalFormat("0.00").format(node.getAccumulation() * 100) + "%";
                final int width = SwingUtilities.computeStringWidth(g2.getFontMetrics(), data);
                g2.setColor(getAccumulationColor(node.getAccumulation()));
                // The fill is ceil((textWidth + 10) × accumulation) + 1 wide. With a text width of
                // 40 and accumulation 0.5, that is 26. The gray outline spans textWidth + 10 ×
                // zoom.
                g2.fillRect(0, (int) Math.max(1, zoomFactor), (int) Math.ceil((width + 10) * node.getAccumulation()) + 1,
                        (int) (13 * zoomFactor));
                g2.setColor(Color.BLACK);
                g2.drawString(data, 5 * zoomFactor, 12 * zoomFactor);
                g2.setColor(Color.LIGHT_GRAY);
                g2.drawRect(0, (int) Math.max(1, zoomFactor), width + (int) (10 * zoomFactor), (int) (13 * zoomFactor));
                g2.dispose();
                // The cursor moves past the text plus 20 × zoom of padding.
                left += 20 * zoomFactor + width;
            }
            // The stability meter is drawn only for nodes without a parent ID.
            if (node.getParentID() == null) {
                // Level 0 is shown as level 1, and -1 hides the meter.
                int lvl = node.getStabilityLevel();
                if (lvl == 0) {
                    lvl = 1;
                }
                if (lvl != -1) {
                    g2 = (Graphics2D) g.create();
                    g2.translate(left, 0);
                    // Draws five bottom-aligned bars that grow in height (2 × (i + 1) × zoom,
                    // ending at 15 × zoom). Bars with an index above the level are gray, and the
                    // rest use CATEGORY_COLOR[lvl]. At zoom 1 and level 2, bars 0 to 2 are yellow
                    // and bars 3 and 4 are gray, at x = 0, 3, 6, 9, 12.
                    for (int i = 0; i < 5; i++) {
                        if (lvl < i) {
                            g2.setColor(Color.LIGHT_GRAY);
                        } else {
                            g2.setColor(CATEGORY_COLOR[lvl]);
                        }
                        g2.fillRect(i * (int) Math.max(2, (3 * zoomFactor)), (int) (15 * zoomFactor) - (int) Math.max(1, 2 * (i + 1) * zoomFactor),
                                (int) Math.max(1, (2 * zoomFactor)), (int) Math.max(1, 2 * (i + 1) * zoomFactor));
                    }
                    g2.dispose();
                    left += 20 * zoomFactor;
                }
            }
        }
    }


    /**
     * Creates the component for the tool panel.
     * @return  tool panel
     */
    private JPanel getToolPanel() {
        // Created lazily. Painting delegates to paintToolBar with the current node and zoom
        // fields.
        if (toolPanel == null) {
            toolPanel = new JPanel() {
                private static final long serialVersionUID = 3923336794931086306L;

                @Override
                protected void paintComponent(final Graphics g) {
                    super.paintComponent(g);
                    paintToolBar((Graphics2D) g, zoomFactor, node);
                }
            };
            toolPanel.setBackground(Color.WHITE);
        }
        // The height is reset on every call because zoom may change: 16 at zoom 1, 24 at 1.5. The
        // zero width is ignored because BorderLayout stretches the south component to the panel's
        // width.
        toolPanel.setPreferredSize(new Dimension(0, (int) (TOOL_HEIGHT * zoomFactor)));

        return toolPanel;

    }

    /**
     * Creates the container for the label and progressbar.
     * @return  panel
     */
    private JPanel getNorthPanel() {
        // A CardLayout holds the label and the progress bar so that only one shows;
        // setComponentVisible switches between them by name.
        if (northPanel == null) {
            northPanel = new JPanel();
            final CardLayout cl = new CardLayout();
            northPanel.setLayout(cl);
            // Non-opaque, so the main panel's background shows around whichever card is active.
            northPanel.setOpaque(false);
            northPanel.add(getLabelPanel(), COMPONENT_LABEL);
            northPanel.add(getProgressBar(), COMPONENT_PROGRESSBAR);
            northPanel.setBorder(null);
        }
        return northPanel;
    }

    /**
     * Creates the main panel.
     * @return  panel
     */
    private JPanel getPanel() {
        // The main panel stacks the north, molecule and tool panels. Its border is replaced for
        // every cell.
        if (panel == null) {
            panel = new JPanel() {
                private static final long serialVersionUID = 3923336794931086306L;

                @Override
                protected void paintComponent(final Graphics g) {
                    super.paintComponent(g);
                    // A selected cell gets blue marks at the four corners, sized from LABEL_HEIGHT
                    // times zoom and the selected border width.
                    if (selected) {
                        final int leftBegin = 0;
                        final int leftEnd = (int) (LABEL_HEIGHT * zoomFactor);
                        final int rightEnd = panel.getWidth() - (int) (LABEL_HEIGHT * zoomFactor);
                        final int rightBegin = panel.getWidth();
                        final int topBegin = 0;
                        final int topEnd = (int) (LABEL_HEIGHT * zoomFactor);
                        final int bottomBegin = panel.getHeight();
                        final int bottomEnd = panel.getHeight() - (int) (LABEL_HEIGHT * zoomFactor);
                        final Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.BLUE);
                        g2.fillRect(leftBegin, topBegin, leftEnd, (topBegin + SELECTED_BORDER_WIDTH));
                        g2.fillRect(leftBegin, topBegin, (leftBegin + SELECTED_BORDER_WIDTH), topEnd);
                        g2.fillRect(leftBegin, bottomEnd, (leftBegin + SELECTED_BORDER_WIDTH), bottomBegin);
                        g2.fillRect(leftBegin, (bottomBegin - SELECTED_BORDER_WIDTH), leftEnd, bottomBegin);
                        g2.fillRect(rightEnd, topBegin, rightBegin, (topBegin + SELECTED_BORDER_WIDTH));
                        g2.fillRect((rightBegin - SELECTED_BORDER_WIDTH), topBegin, rightBegin, topEnd);
                        g2.fillRect(rightEnd, (bottomBegin - SELECTED_BORDER_WIDTH), rightBegin, bottomBegin);
                        g2.fillRect((rightBegin - SELECTED_BORDER_WIDTH), bottomEnd, rightBegin, bottomBegin);
                        g2.dispose();
                    }
                }
            };
            panel.setLayout(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH,
                    DEFAULT_BORDER_WIDTH));
            // Non-opaque, so the tree background shows through behind the custom border.
            panel.setOpaque(false);
            panel.add(getNorthPanel(), BorderLayout.NORTH);
            panel.add(getMoleculePanel(), BorderLayout.CENTER);
            panel.add(getToolPanel(), BorderLayout.SOUTH);
        }
        return panel;
    }

    /**
     * Get the molecule panel.
     * @return the component
     */
    private JPanel getMoleculePanel() {
        // The molecule panel draws up to three layers in order: a top border strip, the molecule,
        // and a progress bar when the caption is hidden.
        if (moleculePanel == null) {
            moleculePanel = new JPanel() {
                private static final long serialVersionUID = -7549502558243732264L;

                @Override
                protected void paintComponent(final Graphics g) {
                    super.paintComponent(g);
                    // When the caption and border are both shown, a strip one border tall and 100
                    // × zoom wide is drawn at the top in the category color. Excluded nodes get a
                    // dashed light-gray outline instead.
                    if (showNodeCaption && showBorder) {
                        final Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(getNodeColor(node));
                        if (isExcluded) {
                            g2.setColor(Color.LIGHT_GRAY);
                            g2.setStroke(AlchemistGraphicsUtilities.dashedStroke);
                            final int x = selected ? -1 * SELECTED_BORDER_WIDTH : -1 * DEFAULT_BORDER_WIDTH;
                            final int y = 0;
                            final int width = (int) (100 * zoomFactor);
                            final int height = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
                            final int thickness = DEFAULT_BORDER_WIDTH;
                            for (int i = 0; i < thickness; i++) {
                                g2.drawLine(x, y + i, x + width - 1, y + i);
                                g2.drawLine(x + i, y, x + i, y + height - 1);
                                g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
                                g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
                            }
                        } else {
                            g2.fillRect(0, 0, (int) (100 * zoomFactor),
                                    selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH);
                        }
                        g2.dispose();
                    }
                    if (showMolecule) {
                        final Graphics g2 = g.create();
                        // The molecule is inset by the border and drawn in a square of 100 × zoom
                        // - 4 pixels, which is 96 at zoom 1.
                        g2.translate(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH);
                        AlchemistMoleculePainter.drawMolecule(molecule, g2,
                                (int) (100 * zoomFactor - 4), (int) (100 * zoomFactor - 4));
                        g2.dispose();
                    }
                    // With the caption hidden, the north panel holding the progress bar is hidden
                    // too, so loading progress is painted here from the progress bar's state. This
                    // branch needs a non-null node.
                    if (!showNodeCaption && node.isLoading()) {
                        final Graphics2D g2 = (Graphics2D) g.create();
                        AlchemistMoleculeTreeCellRenderer.progressPainter(g2, (int) getMoleculePanel().getPreferredSize().getWidth(),
                                (int) getProgressBar().getPreferredSize().getHeight(),
                                getProgressBar().getValue() > 0 && getProgressBar().getMaximum() > 0 ?
                                        (int) (getWidth() * ((float) getProgressBar().getValue() / (float) getProgressBar().getMaximum()))
                                        : 0,
                                getProgressBar().isStringPainted() ? getProgressBar().getString() : null, getProgressBar()
                                .getBackground(), getProgressBar().getForeground(), getProgressBar().getFont(), zoomFactor);
                        g2.dispose();
                    }
                }
            };
            // Non-opaque, so super.paintComponent does not fill a background behind the molecule.
            moleculePanel.setOpaque(false);
            moleculePanel.setBorder(null);
        }
        return moleculePanel;
    }

    /**
     * Set the visible component.
     * @param component component
     */
    private void setComponentVisible(final String component) {
        ((CardLayout) getNorthPanel().getLayout()).show(getNorthPanel(), component);
    }

    /**
     * Return with the boolean value of the given property.
     * @param tree tree
     * @param propertyKey key
     * @return boolean value
     */
    private static boolean getBooleanProperty(final JTree tree, final String propertyKey) {
        // Any missing or non-Boolean property counts as false.
        final Object prop = tree.getClientProperty(propertyKey);
        if (prop != null) {
            if (prop instanceof Boolean) {
                final Boolean bprop = (Boolean) prop;
                return bprop.booleanValue();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded,
                                                  final boolean leaf, final int row, final boolean hasFocus) {

        // The node is cleared first so that a value that is not a node does not reuse the previous
        // cell's node.
        node = null;

        this.selected = selected;
        // Zoom and both limits are unboxed from Float properties, and a missing one throws. All of
        // these fields are read later by the panels' paint code.
        zoomFactor = (Float) tree.getClientProperty("AlchemistTreeView_ZoomFactor");
        showMolecule = getBooleanProperty(tree, "AlchemistTreeView_ShowMolecule");
        showNodeCaption = getBooleanProperty(tree, "AlchemistTreeView_ShowNodeCaption");
        showToolPanel = getBooleanProperty(tree, "AlchemistTreeView_ShowStatusbar");
        showBorder = getBooleanProperty(tree, "AlchemistTreeView_ShowBorder");
        colorMode = (AlchemistTreeView.BorderType) tree.getClientProperty("AlchemistTreeView_BorderType");
        minimumRange = (Float) tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit");
        maximumRange = (Float) tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit");

        if (value instanceof AlchemistMoleculeTreeNode) {
            //get node
            node = (AlchemistMoleculeTreeNode) value;
        }

        // isExcluded is updated only when a node is present; otherwise it keeps the previous
        // cell's value.
        if (node != null) {
            isExcluded = node.isExcluded();
        }

        // The progress background follows the tree background, which the XOR text drawing relies
        // on.
        getProgressBar().setBackground(tree.getBackground());

        // Every branch wraps an empty outer inset around an inner frame, so the cell size stays
        // the same whichever frame is chosen. Category modes use the node color, NONE uses red
        // when selected and black otherwise, and borders off use the tree background.
        if (showBorder) {
            if (colorMode != AlchemistTreeView.BorderType.NONE) {
                getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH,
                        DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH),
                        isExcluded ? new AlchemistDashedBorder(Color.LIGHT_GRAY, DEFAULT_BORDER_WIDTH) : BorderFactory
                                .createLineBorder(getNodeColor(node), selected ? SELECTED_BORDER_WIDTH
                                        : DEFAULT_BORDER_WIDTH)));
            } else {
                getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH,
                        DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH),
                        isExcluded ? new AlchemistDashedBorder(Color.LIGHT_GRAY, DEFAULT_BORDER_WIDTH) : BorderFactory
                                .createLineBorder(selected ? Color.RED : Color.BLACK, DEFAULT_BORDER_WIDTH)));
            }
        } else {
            getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH,
                    DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH),
                    isExcluded ? new AlchemistDashedBorder(tree.getBackground(), DEFAULT_BORDER_WIDTH) : BorderFactory
                            .createLineBorder(tree.getBackground(), selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH)));
        }

        // Four layouts follow from the molecule and caption flags. At zoom 1, the panel is 108×28
        // with neither or caption only, 108×108 with molecule only, and 108×128 with both. The
        // molecule panel is 104×104 when shown.
        if (!showMolecule && !showNodeCaption) {
            getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * zoomFactor + (4 * DEFAULT_BORDER_WIDTH)),
                    (int) (LABEL_HEIGHT * zoomFactor + (4 * DEFAULT_BORDER_WIDTH))));
            getNorthPanel().setVisible(false);
            getMoleculePanel().setVisible(false);
        } else if (showMolecule && !showNodeCaption) {
            // Showing the molecule requires a node, because its molecule is read here for the
            // painter.
            molecule = node.getMolecule();
            getMoleculePanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * zoomFactor + (2 * DEFAULT_BORDER_WIDTH)),
                    (int) (IMAGE_HEIGHT * zoomFactor + (2 * DEFAULT_BORDER_WIDTH))));
            // Selected cells set a light-gray molecule panel background.
            if (selected) {
                getMoleculePanel().setBackground(Color.LIGHT_GRAY);
            }
            getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * zoomFactor + (4 * DEFAULT_BORDER_WIDTH)),
                    (int) (IMAGE_HEIGHT * zoomFactor + (4 * DEFAULT_BORDER_WIDTH))));
            getMoleculePanel().setVisible(true);
            getNorthPanel().setVisible(false);
        } else if (!showMolecule && showNodeCaption) {
            getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * zoomFactor + (4 * DEFAULT_BORDER_WIDTH)),
                    (int) (LABEL_HEIGHT * zoomFactor + 4 * DEFAULT_BORDER_WIDTH)));
            getMoleculePanel().setVisible(false);
            getNorthPanel().setVisible(true);
        } else {
            molecule = node.getMolecule();
            getMoleculePanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * zoomFactor + (2 * DEFAULT_BORDER_WIDTH)),
                    (int) (IMAGE_HEIGHT * zoomFactor + (2 * DEFAULT_BORDER_WIDTH))));
            if (selected) {
                getMoleculePanel().setBackground(Color.LIGHT_GRAY);
            }
            getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * zoomFactor + (4 * DEFAULT_BORDER_WIDTH)),
                    (int) ((IMAGE_HEIGHT + LABEL_HEIGHT) * zoomFactor + (4 * DEFAULT_BORDER_WIDTH))));
            getMoleculePanel().setVisible(true);
            getNorthPanel().setVisible(true);
        }

        // The tool strip adds TOOL_HEIGHT × zoom to whatever height was chosen above, so 128
        // becomes 144 at zoom 1.
        if (showToolPanel) {
            final Dimension dim = getPanel().getPreferredSize();
            dim.height += (int) (TOOL_HEIGHT * zoomFactor);
            getPanel().setPreferredSize(dim);
            getToolPanel().setVisible(true);
        } else {
            getToolPanel().setVisible(false);
        }

        //set preferredSize
        getNorthPanel().setPreferredSize(
                new Dimension((int) (DEFAULT_WIDTH * zoomFactor + 2 * DEFAULT_BORDER_WIDTH), (int) (LABEL_HEIGHT * zoomFactor)));

        //set label and progressbar
        if (node != null) {
            // A loading node shows the progress card. The bar's range is 0 to 100, so a load of 37
            // reads "Loading: 37%". Other nodes get a fresh truncated caption image and the label
            // card.
            if (node.isLoading()) {
                getProgressBar().setValue(node.getLoadPercentage());
                getProgressBar().setString("Loading: " + (int) (getProgressBar().getPercentComplete() * 100) + "%");
                setComponentVisible(COMPONENT_PROGRESSBAR);
            } else {
                labelImage = getFullTextLabelImage(node, tree, zoomFactor, selected, true);
                setComponentVisible(COMPONENT_LABEL);
            }
        }

        // The same panel is returned for every row; the tree paints it once per cell using the
        // state set above.
        return getPanel();
    }
}
