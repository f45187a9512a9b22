/*
 * A Swing panel that shows a list of Molecule objects in one scrolling row or column. It can draw
 * labelled arrows between items, tracks a mouse-driven multi-selection that it reports to
 * ListSelectionListeners, and swaps to a waiting or disabled card. A CardLayout holds three cards,
 * and the normal card is a scroll pane around an item holder. initComponents rebuilds one
 * MoleculeViewPanel per molecule, each sized from the holder's visible rectangle and painted
 * through AlchemistMoleculePainter. The click handler and the public selection methods share the
 * selectionIndexes array; each selection change fires an event to every registered listener. Item
 * sizes follow the visible area, so redoLayout has to be called after that area changes.
 */
package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AlchemistLinearMoleculeView extends JPanel {

  /**
   * Card names passed to CardLayout.show; setWaiting and setEnabled choose among these three.
   */
  private static String NORMAL_PANEL = "normalPanel";

  private static String WAIT_PANEL = "waitPanel";

  private static String DISABLED_PANEL = "disabledPanel";
  
  private static final long serialVersionUID = -341731579595741305L;
  
  /**
   * Orientation values are compared with ==; only HORIZONTAL selects the row layout, and any other
   * value stacks items in a column.
   */
  public static int VERTICAL = 0;

  public static int HORIZONTAL = 1;
  
  /**
   * No setter exists, so the layout picked in getItemHolder and the scroll bar policies stay fixed
   * for the life of the view.
   */
  private int orientation = VERTICAL;

  private List<Molecule> moleculeList = null;
  
  private JScrollPane scroll = null;
  private JPanel itemHolder = null;
  private boolean showArrows = false;
  /**
   * When true, a scroll unit is 10 pixels; when false, it spans the view's full width or height.
   */
  private boolean smoothScroll = true; 

  /**
   * Snapshot painted by the disabled card; it is refreshed only while the view is displayable.
   */
  private BufferedImage disabledImage = null;
  
  /**
   * Entry i - 1 labels the arrow drawn before molecule i, and the same string is the key into
   * reactionNames for that arrow's tooltip text.
   */
  String[] reactionNamesArray = null;
  
  Map<String, String> reactionNames = null;
  
  private boolean isWaiting = false;
  
  /**
   * Copied into every ListSelectionEvent this view fires; nothing here changes it except
   * setAdjusting.
   */
  private boolean isAdjusting = false;
  
  private JPanel waitPanel = null;
  
  private JPanel disabledPanel = null;
  
  private JLabel waitLabel = null;
  
  private boolean selectable = false;
  
  /**
   * Never null, and an empty array means nothing is selected; mouse clicks keep it ascending,
   * while setSelectedIndexes stores the caller's order as given.
   */
  private int[] selectionIndexes = new int[0];
  
  /**
   * Held in a HashSet, so adding the same listener twice registers it once, and notification order
   * is unspecified.
   */
  private Set<ListSelectionListener> listSelectionListeners = null;
  
  /**
   * Creates an empty view laid out in the given <code>orientation</code>.
   */
  public AlchemistLinearMoleculeView(int orientation) {
    this(new ArrayList<Molecule>(), orientation);
  }

  AlchemistLinearMoleculeView(List<Molecule> molecules, int orientation) {
    this(molecules, orientation, null, null);
  }
  
  /**
   * Fields must be assigned before initialize, because initComponents reads the list, orientation
   * and names while it builds the item panels.
   */
  AlchemistLinearMoleculeView(List<Molecule> molecules, int orientation,
      HashMap<String, String> reactionNamesMap, String[] reactionNamesArray
      ) {
    moleculeList = molecules;
    this.orientation = orientation;
    reactionNames = reactionNamesMap;
    this.reactionNamesArray = reactionNamesArray;
    listSelectionListeners = new HashSet<ListSelectionListener>();
    initialize();
  }
  
  private void initialize() {
    // CardLayout initially shows the first card added, here the scroll pane; getScroll also
    // creates itemHolder, which initComponents then dereferences directly.
    CardLayout cl = new CardLayout();
    setLayout(cl);
    add(getScroll(), NORMAL_PANEL);
    add(getWaitPanel(), WAIT_PANEL);
    add(getDisabledPanel(), DISABLED_PANEL);
    initComponents();
  }
  
  private JPanel getWaitPanel() {
    if (waitPanel == null) {
      waitPanel = new JPanel();
      waitPanel.setLayout(new GridLayout());
      waitPanel.add(getWaitLabel(), new GridBagConstraints(
          0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, 
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    return waitPanel;
  }
  
  private JLabel getWaitLabel() {
    if (waitLabel == null) {
      // JLabel.CENTER keeps the text centered as the panel's single grid cell stretches.
      waitLabel = new JLabel("Loading...", JLabel.CENTER);
      waitLabel.setOpaque(false);
    }
    return waitLabel;
  }
  
  private JPanel getDisabledPanel() {
    if (disabledPanel == null) {
      // Paints the stored snapshot at the origin over the normal panel background, or only the
      // background when no snapshot exists yet.
      disabledPanel = new JPanel() {

        private static final long serialVersionUID = -7273575509832909063L;

        @Override
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          if (disabledImage != null) {
            // A copy is drawn on and disposed so the caller's Graphics state is left untouched.
            Graphics g2 = g.create();
            g2.drawImage(disabledImage, 0, 0, null);
            g2.dispose();
          }
        }
        
      };
    }
    return disabledPanel;
  }
  
  public List<Molecule> getMoleculeList() {
    return moleculeList;
  }

  /**
   * Shows the wait card when true and the scroll pane when false, without consulting the enabled
   * state; setEnabled is where the disabled card is chosen.
   */
  public void setWaiting(boolean value) {
    isWaiting = value;
    CardLayout cl = (CardLayout)getLayout();
    cl.show(this, isWaiting ? WAIT_PANEL : NORMAL_PANEL);
  }

  public boolean isWaiting() {
    return isWaiting;
  }

  public void setWaitText(String text) {
    getWaitLabel().setText(text);
  }

  public String getWaitText() {
    return getWaitLabel().getText();
  }

  public void setMoleculeList(List<Molecule> moleculeList) {
    setMoleculeList(moleculeList, null, null);
  }

  /**
   * Replaces data and names, clears the selection and fires a (-1, -1) event even if nothing was
   * selected, then rebuilds every item panel.
   */
  public void setMoleculeList(List<Molecule> moleculeList, 
      Map<String, String> reactionNamesMap, String[] reactionNamesArray) {
    this.reactionNames = reactionNamesMap;
    this.moleculeList = moleculeList;
    this.reactionNamesArray = reactionNamesArray; 
    selectionIndexes = new int[0];
    fireSelectionValueChanged(-1, -1, isAdjusting);
    initComponents();
  }
  
  public String[] getReactionNames() {
    // Returns the map's keys in the map's own iteration order.
    return reactionNames.keySet().toArray(new String[reactionNames.size()]);
  }
  
  private JScrollPane getScroll() {
    if (scroll == null) {
      scroll = new JScrollPane();
      scroll.setBorder(null);
      scroll.setOpaque(false);
      // The scroll bar along the main axis is always shown and the cross-axis one never is, so
      // items scroll in one direction only.
      scroll.setHorizontalScrollBarPolicy(
          orientation == HORIZONTAL ? 
          JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
          );
      scroll.setVerticalScrollBarPolicy(
          orientation == VERTICAL ? 
          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : JScrollPane.VERTICAL_SCROLLBAR_NEVER
          );
      scroll.setViewportView(getItemHolder());
      // On every resize, both unit increments are recomputed: 10 pixels when smooth, otherwise the
      // view's width (horizontal) or height. For example, a 300-pixel-wide horizontal view moves
      // 300 pixels per unit.
      scroll.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          scroll.getVerticalScrollBar().setUnitIncrement(
              !smoothScroll ? (orientation == HORIZONTAL ? getWidth() : getHeight()) : 10);
          scroll.getHorizontalScrollBar().setUnitIncrement(
              !smoothScroll ? (orientation == HORIZONTAL ? getWidth() : getHeight()) : 10);
        }
      });
    }
    return scroll;
  }

  /**
   * The resize listener overwrites both bars on the next resize, so a value set here lasts only
   * until then.
   */
  public void setUnitIncrement(int unitIncrement) {
    getScroll().getVerticalScrollBar().setUnitIncrement(unitIncrement);
    getScroll().getHorizontalScrollBar().setUnitIncrement(unitIncrement);
  }

  /**
   * Reports the bar along the orientation axis; both bars are set to the same value anyway.
   */
  public int getUnitIncrement() {
    return orientation == HORIZONTAL ? 
        getScroll().getHorizontalScrollBar().getUnitIncrement() : getScroll().getVerticalScrollBar().getUnitIncrement();
  }

  public void setBlockIncrement(int blockIncrement) {
    getScroll().getVerticalScrollBar().setBlockIncrement(blockIncrement);
    getScroll().getHorizontalScrollBar().setBlockIncrement(blockIncrement);
  }

  public int getBlockIncrement() {
    return orientation == HORIZONTAL ? 
        getScroll().getHorizontalScrollBar().getBlockIncrement() : getScroll().getVerticalScrollBar().getBlockIncrement();
  }
  
  private JPanel getItemHolder() {
    if (itemHolder == null) {
      itemHolder = new JPanel();
      if (orientation == HORIZONTAL) {
        // The 1-pixel vertical gap set here is what getHorizontalDimension subtracts twice from
        // item sizes.
        itemHolder.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
      } else {
        itemHolder.setLayout(new BoxLayout(itemHolder, BoxLayout.Y_AXIS));
      }
    }
    return itemHolder;
  }

  /**
   * Item cell for moleculeList.get(index); the list is read at paint time, so it must still hold
   * that index whenever the panel repaints.
   */
  private class MoleculeViewPanel extends JPanel {
    
    private static final long serialVersionUID = -310731578141317141L;
    
    private int index = -1;
    
    MoleculeViewPanel(int index) {
      this.index = index;
      setBackground(getItemHolder().getBackground());
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (isSelectable()) {
            int start = -1;
            int end = -1;
            if (e.isShiftDown()) {
              // The anchor is the lowest selected index because click paths keep the array sorted;
              // with nothing selected the range is just the clicked item.
              start = selectionIndexes.length > 0 ? selectionIndexes[0] : index;
              end = index;
              if (end < start) {
                int tmp = start;
                start = end;
                end = tmp;
              }
              if (start!= -1 && end != -1) {
                selectionIndexes = new int[end - start + 1];
                for (int i = 0; i < selectionIndexes.length; i++) { 
                  selectionIndexes[i] = i + start;
                }
              } else {
                selectionIndexes = new int[0];
              }
            } else if (e.isControlDown()) {
              // Control toggles membership; the reported range is only the clicked index.
              start = index;
              end = start;
              int remove = -1;
              for (int i = 0; i < selectionIndexes.length && remove == -1; i++) {
                if (selectionIndexes[i] == index) {
                  remove = i;
                }
              }
              if (remove == -1) {
                // Appends and re-sorts, so {1,4} with 3 control-clicked becomes {1,3,4}.
                int[] tmp = new int[selectionIndexes.length + 1];
                for (int i = 0; i < selectionIndexes.length; i++) {
                  tmp[i] = selectionIndexes[i];
                }
                tmp[tmp.length - 1] = index;
                Arrays.sort(tmp);
                selectionIndexes = tmp;
              } else {
                // Copies every element except the found position, shrinking the array by one.
                int[] tmp = new int[selectionIndexes.length - 1];
                int count = 0;
                for (int i = 0; i < selectionIndexes.length; i++) {
                  if (i != remove) {
                    tmp[count++] = selectionIndexes[i];
                  }
                }
                selectionIndexes = tmp;
              }
            } else {
              start = index;
              end = start;
              selectionIndexes = new int[]{index};
            }
            // Listeners hear the change before the repaint, with the span computed above.
            fireSelectionValueChanged(start, end, isAdjusting);
            // Repaints the whole view rather than this panel, so marks on previously selected
            // items are cleared as well.
            AlchemistLinearMoleculeView.this.repaint();
          }
        }
      });
    }
    
    /**
     * Molecule size comes from the holder's current visible rectangle, not from this panel's size;
     * in a row a reaction gets a double-width cell.
     */
    @Override
    public void paint(Graphics g) {
      super.paint(g);
      Molecule mol = moleculeList.get(index);
      Dimension dim = (orientation == HORIZONTAL) ? 
          getHorizontalDimension(mol.isReaction()) : getVerticalDimension();
      AlchemistMoleculePainter.drawMolecule(mol, g, dim);

      // Eight blue fills at the four corners mark a selected item over the drawn molecule.
      if (isSelectedIndex(index)) {
        int leftBegin = 0, leftEnd = 20;
        int rightEnd = this.getWidth() - 20, rightBegin = this.getWidth();
        int topBegin = 0, topEnd = 20;
        int bottomBegin = this.getHeight(), bottomEnd = this.getHeight() - 20;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.BLUE);
        g2.fillRect(leftBegin, topBegin, leftEnd, topBegin + 2);
        g2.fillRect(leftBegin, topBegin, leftBegin + 2, topEnd);
        g2.fillRect(leftBegin, bottomEnd, leftBegin + 2, bottomBegin);
        g2.fillRect(leftBegin, bottomBegin - 2, leftEnd, bottomBegin);
        g2.fillRect(rightEnd, topBegin, rightBegin, topBegin + 2);
        g2.fillRect(rightBegin - 2, topBegin, rightBegin, topEnd);
        g2.fillRect(rightEnd, bottomBegin - 2, rightBegin, bottomBegin);
        g2.fillRect(rightBegin - 2, bottomEnd, rightBegin, bottomBegin);
        g2.dispose();
      }
    }

  }
  
  /**
   * Rebuilds from scratch; removeAll prevents duplicates on repeated calls. In a row with arrows
   * shown, an arrow panel precedes every item but the first, so n molecules give 2n - 1 children.
   */
  private void initComponents() {
    itemHolder.removeAll();
    if (moleculeList != null) {
      for (int i = 0; i < moleculeList.size(); i++) {
        
        // Captured by the arrow panel below to find its label at index - 1.
        final int index = i;
        Molecule mol = moleculeList.get(i);
        MoleculeViewPanel panel = new MoleculeViewPanel(i);
        if (showArrows && orientation == HORIZONTAL) {
          if (i != 0) {
            
            JPanel pnl = new JPanel() {
              private static final long serialVersionUID = 5579023196979479628L;
              
              // xCor uses sin and yCor uses cos, an angle measured from the y axis that matches
              // the atan2(dx, dy) argument order below.
              private int yCor(int len, double dir) {
                return (int) (len * Math.cos(dir));
              }
              
              private int xCor(int len, double dir) {
                return (int) (len * Math.sin(dir));
              }
              
              private void drawArrow(Graphics2D g2d, 
                  int xCenter, int yCenter, 
                  int x, int y, 
                  float stroke) {
                // aDir points from the tip back toward the tail; the head's wings sit 0.5 radians
                // either side of it.
                double aDir = Math.atan2(xCenter-x, yCenter-y);
                g2d.drawLine(x, y, xCenter, yCenter);
                // The shaft is drawn with the incoming stroke, then the head with width 1; the
                // stroke argument only sizes the head.
                g2d.setStroke(new BasicStroke(1));
                Polygon tmpPoly = new Polygon();
                // With stroke 1.5, wingLen = 4 + 3 = 7 and tipLen = 4 + 1 = 5, so the shorter
                // middle point notches the head between the two wings.
                int wingLen = 4 + (int)(2*stroke);
                int tipLen = 4 + (int)(stroke);
                tmpPoly.addPoint(x, y);
                tmpPoly.addPoint(
                    x+xCor(wingLen, aDir+.5), 
                    y+yCor(wingLen, aDir+.5)
                    );
                tmpPoly.addPoint(
                    x+xCor(tipLen, aDir), 
                    y+yCor(tipLen, aDir)
                    );
                tmpPoly.addPoint(
                    x+xCor(wingLen, aDir-.5), 
                    y+yCor(wingLen, aDir-.5)
                    );
                tmpPoly.addPoint(x, y);
                
                g2d.drawPolygon(tmpPoly);
                g2d.fillPolygon(tmpPoly);
                
                // Centers the label across the panel, 10 pixels above the arrow line.
                if (reactionNamesArray != null && index > 0) {
                  int width = SwingUtilities.computeStringWidth(
                      getFontMetrics(getFont()), reactionNamesArray[index - 1]);
                  int left = (getWidth() - width) /  2;
                  g2d.drawString(reactionNamesArray[index - 1], left, y - 10);
                }
                
              }
              
              @Override
              public void paint(Graphics g) {
                super.paint(g);
                Graphics2D g2 = (Graphics2D)g;
                Dimension dim = getSize();
                // Runs from x = 10 to width - 10 at mid-height, with the head at the right end
                // pointing at the next molecule.
                drawArrow(g2, 10, dim.height / 2, dim.width - 10, dim.height / 2, 1.5f);
              }
            };
            pnl.setOpaque(false);
            // The arrow cell is half the following item's width. For example, a visible height of
            // 200 gives a 198-wide item and a 99-wide arrow, widened if the label needs more.
            Dimension dim = (orientation == HORIZONTAL) ? 
                getHorizontalDimension(mol.isReaction()) : getVerticalDimension();
            dim.width /= 2;
            if (reactionNamesArray != null && i > 0) {
              int prefWidth = SwingUtilities.computeStringWidth(
                  pnl.getFontMetrics(pnl.getFont()), reactionNamesArray[i - 1]);
              if (dim.width < prefWidth) {
                dim.width = prefWidth;
              }
              // Whenever the names array is supplied, the map must also be non-null, because the
              // tooltip is looked up by the arrow's label.
              pnl.setToolTipText(reactionNames.get(reactionNamesArray[i - 1]));
            }
            pnl.setPreferredSize(dim);
            itemHolder.add(pnl);
          }
        }
        panel.setPreferredSize(
            (orientation == HORIZONTAL) ? 
                getHorizontalDimension(mol.isReaction()) : getVerticalDimension());
        itemHolder.add(panel);
      }
    }
    
    // In a column, a filler pads the items out to the visible height. For example, with 500
    // visible and two 200-high items, it adds 100.
    if (orientation == VERTICAL) {
      int pref = itemHolder.getVisibleRect().height - 
          itemHolder.getComponentCount() * getVerticalDimension().height;
      if (pref > 0) {
        itemHolder.add(new Box.Filler(new Dimension(0, 0), 
            new Dimension(0, pref), new Dimension(0, pref)));
      }
    }
    // updateUI reinstalls this panel's UI delegate, which also revalidates and repaints so the
    // rebuilt children are laid out.
    updateUI();
  }
  
  /**
   * With a visible height of 200 and a vertical gap of 1, diff is 2. A plain molecule gets
   * 198x198; a reaction uses base 400, giving 398 wide and 198 high.
   */
  private Dimension getHorizontalDimension(boolean isReaction) {
    Dimension hdim = new Dimension();
    int base = isReaction ? itemHolder.getVisibleRect().height * 2 : 
      itemHolder.getVisibleRect().height;
    // The cast to FlowLayout is reached only for a row, where getItemHolder installed one.
    int diff = orientation == HORIZONTAL ? 
        (2 * ((FlowLayout)itemHolder.getLayout()).getVgap()) : 0;
    hdim.width = base - diff;
    hdim.height = isReaction ? (base / 2) - diff : hdim.width;
    return hdim;
  }
  
  /**
   * Uses the visible width, with the height equal to it but capped by the visible height: 300 wide
   * by 200 high gives 300x200.
   */
  private Dimension getVerticalDimension() {
    int w = itemHolder.getVisibleRect().width;
    int h = w;
    if (itemHolder.getVisibleRect().height < w) {
      h = itemHolder.getVisibleRect().height;
    }
    return new Dimension(w, h);
  }
  
  /**
   * Public way to rebuild items after resizing or after changing showArrows; the selection is left
   * as it is.
   */
  public void redoLayout() {
    initComponents();
  }
  
  @Override
  public void setBackground(Color bg) {
    // Colors the item holder and wait panel rather than this panel; items built later copy the
    // holder's color in their constructor.
    getItemHolder().setBackground(bg);
    getWaitPanel().setBackground(bg);
  }
  
  @Override
  public Color getBackground() {
    return getItemHolder().getBackground();
  }
  
  /**
   * Takes effect on the next rebuild through setMoleculeList or redoLayout.
   */
  public void setShowArrows(boolean value) {
    showArrows = value;
  }
  
  public boolean isShowArrows() {
    return showArrows;
  }
  
  public boolean isSelectable() {
    return selectable;
  }
  
  /**
   * Gates only mouse clicks; the current selection and the programmatic setters are unaffected.
   */
  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }
  
  public void addListSelectionListener(ListSelectionListener listener) {
    listSelectionListeners.add(listener);
  }
  
  public ListSelectionListener[] getListSelectionListeners() {
    return listSelectionListeners.toArray(
        new ListSelectionListener[listSelectionListeners.size()]);
  }
  
  public void removeListSelectionListener(ListSelectionListener listener) {
    listSelectionListeners.remove(listener);
  }
  
  /**
   * Builds one event with this view as source and delivers it synchronously to each registered
   * listener.
   */
  protected void fireSelectionValueChanged(int firstIndex, int lastIndex, 
      boolean isAdjusting) {
    ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, isAdjusting);
    Iterator<ListSelectionListener> iterator = listSelectionListeners.iterator();
    while (iterator.hasNext()) {
      ListSelectionListener listener = iterator.next();
      listener.valueChanged(event);
    }
  }
  
  public void clearSelection() {
    selectionIndexes = new int[0];
    fireSelectionValueChanged(-1, -1, isAdjusting);
    repaint();
  }
  
  /**
   * Returns the index of the (first) selected molecule, or -1 if none selected.
   * @see #getSelectedIndexes()
   * @deprecated use {@link #getSelectedIndexes()}
   */
  @Deprecated
  public int getSelectedIndex() {
    return selectionIndexes.length > 0 ? selectionIndexes[0] : -1;
  }
  
  /**
   * Returns the indexes of all selected molecules, or an empty array if none selected.
   * @see #getSelectedIndex()
   */
  public int[] getSelectedIndexes() {
    return selectionIndexes;
  }
  
  /**
   * Returns the first selected Molecule, or null if none selected.
   * @see #getSelectedValues()
   * @deprecated use {@link #getSelectedValues()}
   */
  @Deprecated
  public Object getSelectedValue() {
    if (selectionIndexes.length > 0) {
      return moleculeList.get(selectionIndexes[0]);
    }
    return null;
  }
  
  /**
   * Returns all selected Molecules. Returns an empty array if none selected.
   */
  public Molecule[] getSelectedValues() {
    Molecule[] selectedMolecules = new Molecule[selectionIndexes.length];
    for (int i = 0; i < selectionIndexes.length; i++) {
      selectedMolecules[i] = moleculeList.get(selectionIndexes[i]); 
    }
    return selectedMolecules;
  }
    
  /**
   * Linear scan that stops at the first match.
   */
  public boolean isSelectedIndex(int index) {
    boolean selected = false;
    for (int i = 0; i < selectionIndexes.length && !selected; i++) {
      selected = selectionIndexes[i] == index;
    }
    return selected;
  }
  
  public boolean isSelectionEmpty() {
    return selectionIndexes.length == 0;
  } 
  
  /**
   * Any negative index clears the selection; the index is not checked against the list size.
   */
  public void setSelectedIndex(int index) {
    if (index > -1) {
      selectionIndexes = new int[] {index};
    } else {
      selectionIndexes = new int[0];
    }
    fireSelectionValueChanged(index, index, isAdjusting);
    repaint();
  }
  
  /**
   * The event range spans the smallest and largest given indexes, so {4,1,6} reports 1..6 while
   * storing 4,1,6; an empty array reports (-1, -1).
   */
  public void setSelectedIndexes(int[] indexes) {
    int min = getMoleculeList().size();
    int max = -1;
    selectionIndexes = new int[indexes.length];
    for (int i = 0; i < indexes.length; i++) {
      if (indexes[i] < min) min = indexes[i];
      if (indexes[i] > max) max = indexes[i];
      selectionIndexes[i] = indexes[i];
    }
    fireSelectionValueChanged(max == -1 ? -1 : min, max, isAdjusting);
    repaint();
  }
  
  /**
   * An empty list yields an empty selection and an event range of (0, -1).
   */
  public void selectAll() {
    selectionIndexes = new int[getMoleculeList().size()];
    for (int i = 0; i < selectionIndexes.length; i++) {
      selectionIndexes[i] = i;
    }
    fireSelectionValueChanged(0, selectionIndexes.length - 1, isAdjusting);
    repaint();
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    CardLayout cl = (CardLayout)getLayout();
    // The snapshot is taken before the card switch, so it captures whichever card was showing
    // until now.
    refreshDisabledPanel();
    cl.show(this, enabled ? (isWaiting ? WAIT_PANEL : NORMAL_PANEL) : DISABLED_PANEL);
  }
  
  private void refreshDisabledPanel() {
    // Without a displayable peer no image is taken, and the previous snapshot, if any, stays.
    if (isDisplayable()) {
      disabledImage = AlchemistGraphicsUtilities.createDisabledImage(this);
    }
  }

  public void setAdjusting(boolean adjusting) {
    this.isAdjusting = adjusting; 
  }
  
  public boolean isAdjusting() {
    return isAdjusting;
  }

  /**
   * Applies the new increment at once instead of waiting for the next resize; scroll is always
   * built by the constructor, so it is never null here.
   */
  public void setSmoothScroll(boolean smoothScroll) {
    this.smoothScroll = smoothScroll;
    scroll.getVerticalScrollBar().setUnitIncrement(
         !smoothScroll ? (orientation == HORIZONTAL ? getHeight() : getWidth()) : 10);
    scroll.getHorizontalScrollBar().setUnitIncrement(
         !smoothScroll ? (orientation == HORIZONTAL ? getHeight() : getWidth()) : 10);
  }

  public boolean isSmoothScroll() {
    return smoothScroll;
  }
  
}
