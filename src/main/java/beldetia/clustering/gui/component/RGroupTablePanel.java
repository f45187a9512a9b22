/*
 * Shows how each member of a cluster breaks down into R-groups, in a Swing table. Each row holds a
 * member molecule, the scaffold it shares with its selected parent cluster (with attachment atoms
 * added), and one column per ligand found. setNode runs a two-pass substructure decomposition and
 * writes the results into a flat row-major table model. setMolecule then gives each scaffold and
 * ligand atom a colour set number, decoded from the molecule's DMAP property. The renderer maps
 * set numbers to colours built from colorTable and shades each row by its stored flag, and
 * hovering a row reports its node to the cluster viewer. Storage must exist before rows are
 * written, so clear() and then setMolCount() have to run before any setNode().
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.marvin.MolPrinter;
import beldetia.sss.search.Decomposition;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class RGroupTablePanel extends JPanel{
    public static final int STRUCTURE_COLUMN = 0;
    public static final int RELATION_2_COLUMN = 1;
    public static final int DEFAULT_COLUMN_COUNT = 2;

    /**
     * Reused for every row; decomposition() replaces its query and target on each pass.
     */
    private RGroupDecomposition decompositor = new RGroupDecomposition();

    protected RGroupTableModel model;
    protected JTable rGroupTable;
    protected int molCount = 0;
    protected int molSet = 0;
    protected int rowCount = DEFAULT_COLUMN_COUNT;
    protected int columnCount = DEFAULT_COLUMN_COUNT;
    /**
     * Per-row integer flags, kept in the same order as nodes, which the renderer reads to pick
     * each row's background.
     */
    protected ArrayList molFlag = new ArrayList();
    /**
     * Cluster nodes in row order; the mouse listener maps a hovered row back to its node through
     * this list.
     */
    protected ArrayList nodes = new ArrayList();

    /**
     * Colour keys in the order MolRenderer gave them colour slots: index k here matches slot k+1
     * of the renderer's RGB table, which is why colorMolecule stores k+1 as an atom's set number.
     */
    private ArrayList colorKeys = new ArrayList();
    /**
     * Maps a DMAP token to a colour; the keys "empty" and "other" are reserved for slots 0 and 63
     * of the renderer.
     */
    Hashtable colorTable = new Hashtable();

    private ClusterViewer clusterViewer;
    
    private MouseMotionListener mml = null;
    /**
     * Last hovered row, so the viewer is notified only when the pointer enters a different row.
     */
    private int activeRow = -1;

    /**
     * One flag per R-group column (column index minus two), set once any row puts a ligand other
     * than a lone hydrogen there; null until the first R column is created.
     */
    private boolean[] enabledRGroups = null;

	public RGroupTablePanel(ClusterViewer clusterViewer) {
		super();
		// Must run before the MolRenderer below is built, because the renderer reads colorTable to
		// fill both its slots and colorKeys.
		initColorTable();
        this.clusterViewer = clusterViewer;
        model = new RGroupTableModel();
        rGroupTable = new JTable(model);
        rGroupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        createMouseMotionListener();
        rGroupTable.addMouseMotionListener(mml);
        rGroupTable.setRowHeight(150);
        rGroupTable.setRowSelectionAllowed(false);
        MolRenderer molRenderer = new MolRenderer();
        // Every column reports Molecule.class, so this one renderer draws all cells.
        rGroupTable.setDefaultRenderer(Molecule.class,molRenderer);
        JScrollPane scrollPane = new JScrollPane(rGroupTable);
        setLayout(new BorderLayout());
        add(scrollPane,BorderLayout.CENTER);
	}

    public void onRemove() {
        rGroupTable.removeMouseMotionListener(mml);
        rGroupTable.setModel(null);
        clusterViewer = null;
        rGroupTable = null;
        // clear() still calls into the model, so it has to run before model is set to null.
        clear();
        model = null;
    }

	private void initColorTable() {
		colorTable.put("0", Color.blue);
		colorTable.put("-",Color.lightGray);
		colorTable.put("1",new Color(255,178,0));
		colorTable.put("2",Color.green);
		colorTable.put("3",new Color(42,181,193));
		colorTable.put("4",Color.magenta);
		colorTable.put("5",new Color(39,143,36));
		colorTable.put("6",new Color(155,144,239));
		colorTable.put("7",new Color(155,144,7));
		colorTable.put("8",new Color(177,45,193));
		colorTable.put("9",new Color(222,198,56));
		colorTable.put("10",new Color(218,148,130));
		colorTable.put("11",new Color(204,72,76));
		colorTable.put("12",new Color(76,76,76));
		colorTable.put("empty",Color.red);
		colorTable.put("other",new Color(128,128,128));
	}

	public void clear() {
        columnCount = DEFAULT_COLUMN_COUNT;
        enabledRGroups = null;  // enabled R group column selection changed

        nodes.clear();
        molFlag.clear();
        model.clear();
	}

    /**
     * Row count equals molecule count. model.set only allocates storage when clear() has left it
     * null, so clear() must come first.
     */
    public void setMolCount(int i) {
        molCount = i;
        rowCount = molCount;
        columnCount = getColumnCount();
        model.set(rowCount,columnCount);
        setColumnWidths();
    }

    public void setColumnVisible(int c, boolean b) {
    }

    private int getColumnCount() {
        return columnCount;
    }

	/**
	 * Inserts at index i into nodes and molFlag, so rows are expected in ascending order. The
	 * structure cell is written first, then decomposition fills the scaffold and R columns; its
	 * result is ignored, so a failed row just keeps those cells empty.
	 */
	public void setNode(int i, MBaseNode node,int flag) {
        nodes.add(i,node);
    	Molecule m = node.getMolecule();
    	Molecule pm = getSelectedParentOfNode(node).getMolecule();
		model.setValueAt(m,i,STRUCTURE_COLUMN);
        decomposition(i,pm,m);
        molFlag.add(i,new Integer(flag));
	}

  private MBaseNode getSelectedParentOfNode(MBaseNode n) {
    MBaseNode pn = n.getGraph().getUppermostSelectedCluster(n);
    // When the uppermost selected cluster is the node itself there is no distinct parent, so the
    // top-level cluster serves as the query instead.
    return (pn == n) ? n.getGraph().getTopLevelCluster(n) : pn;
  }


    /**
     * Returns true only when both passes succeed; any exception is printed and reported as false.
     */
    private boolean decomposition(int i, Molecule q, Molecule t) {
        try {
      decompositor.setQuery(q);
      decompositor.setTarget(t);
      // scaffold
      Decomposition d = decompositor.findDecomposition();
      // The parent structure does not match this molecule, so the scaffold and R cells stay empty.
      if (d == null) return false;
      d.color();
      Molecule m = d.getTarget();

      // add R-groups to the query
      Molecule rgMol = q.cloneMolecule();
      // Works on a clone, because q itself is still needed later for its atom count.
      RGroupDecomposition.addRGroups(rgMol,0);

      // set modified query
      decompositor.setQuery(rgMol);

      // hydrogenize target
      Molecule tt = t.cloneMolecule();
      // The target clone gets explicit hydrogens, so hydrogen substituents can come back as
      // ligands; a lone-hydrogen ligand is handled below.
      tt.valenceCheck();
      tt.hydrogenize(true);

      // set grouped target
      decompositor.setTarget(tt);

      d = decompositor.findDecomposition();
      // If the R-group pass fails, the scaffold column still shows the target as coloured by the
      // first pass.
      if (d == null) {
        setRGroupedTarget(i,m);
        return false;
      }
      d.color();
      tt = d.getTarget();

      // scaffold with R-groups
      setRGroupedTarget(i,tt);

      // ligands
      Molecule[] lig = d.getLigands();
      // R columns this row needs: ligand count minus the parent's atom count. For example, 7
      // ligands against a 5-atom parent gives 2.
      int extraColumns = lig.length - q.getAtomCount();

      // Columns only grow, so a row that needs fewer keeps the wider table. The enabled flags move
      // into a larger array so that earlier rows' flags survive.
      if (columnCount < DEFAULT_COLUMN_COUNT+extraColumns) {
        columnCount = DEFAULT_COLUMN_COUNT+extraColumns;
        model.setColumnCount(columnCount);

        boolean[] enabledRs = new boolean[extraColumns];
        if (enabledRGroups != null) System.arraycopy(enabledRGroups,0,enabledRs,0,enabledRGroups.length);
        enabledRGroups = enabledRs;
      }

      // Non-null ligands fill consecutive columns from 2 onward, so null entries leave no gaps
      // between R columns.
      for (int j = DEFAULT_COLUMN_COUNT, k = 0; k < lig.length; ++k) {
        if (lig[k] != null) {
          // a ligand that is a single hydrogen atom does not enable its R-group column
          if (lig[k].getAtomCount() > 1 || lig[k].getAtom(0).getAtno() != 1) enabledRGroups[j - DEFAULT_COLUMN_COUNT] = true;
          setMolecule(i,j++,lig[k]);
        }
      }

          setColumnWidths();
          return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a molecule from the scaffold atoms (set number 0 in the coloured target). It adds one
     * attachment atom (atomic number 134) for each bond from a scaffold atom to a non-hydrogen,
     * non-scaffold atom, and places the result in the scaffold column.
     */
    private void setRGroupedTarget(int row, Molecule tt) {
      Molecule rgMol = new Molecule();
      ArrayList rgaAtoms = new ArrayList();
      ArrayList rgbAtoms = new ArrayList();

      for (int j = 0; j < tt.getAtomCount(); ++j) {
        // Collects (scaffold atom, neighbour) pairs; hydrogens are skipped, so an H substituent
        // gets no attachment atom.
        if (tt.getAtom(j).getSetSeq() == 0) {
          int[][] ctab = tt.getCtab();

          for (int k = 0; k < ctab[j].length; ++k) {
            int n = ctab[j][k];
            if (tt.getAtom(n).getAtno() != 1 && tt.getAtom(n).getSetSeq() != 0) {
              rgaAtoms.add(new Integer(j));
              rgbAtoms.add(new Integer(n));
            }
          }
        }
			}

      // ma is indexed like tt, so entries for non-scaffold atoms stay null; the bond and
      // attachment loops only read scaffold indices.
      MolAtom[] ma = new MolAtom[tt.getAtomCount()];
      for (int i=0;i<tt.getAtomCount();i++) {
        MolAtom at = tt.getAtom(i);
        if (at.getSetSeq() == 0) {
          ma[i] = new MolAtom(at.getAtno(),at.getX(),at.getY(),at.getZ());
          rgMol.add(ma[i]);
        } // only scaffold atoms are copied
      }

      BondTable btab = tt.getBondTable();
      for (int i=0;i<tt.getAtomCount();i++) {
        if (tt.getAtom(i).getSetSeq() == 0) {
          // Limiting j to below i visits each atom pair once, so each scaffold bond is copied a
          // single time with its original flags.
          for (int j=0;j<i;j++) {
            if (tt.getAtom(j).getSetSeq() == 0 && btab.getBondIndex(i,j) != -1) {
              rgMol.add(new MolBond(ma[i],ma[j],tt.getBond(btab.getBondIndex(i,j)).getFlags()));
            }
          }
        }
      }

      // One "0" per scaffold atom, in the order they were added; three scaffold atoms give
      // "0;0;0".
      String rgString = "";

      for (int i=0;i<rgMol.getAtomCount();i++) {
        rgString += (i > 0) ? ";0" : "0";
      } // the same numbers as in SetSeq

      for (int i=0;i<rgaAtoms.size();i++) {
        int atomIndex = ((Integer) rgbAtoms.get(i)).intValue();
        MolAtom oN = tt.getAtom(atomIndex);
        // The attachment atom sits at the neighbour's coordinates and takes the neighbour's set
        // number minus one as both its R-group number and its DMAP token. A neighbour with set
        // number 3 gives R-group 2 and token "2".
        MolAtom a = new MolAtom(134,oN.getX(),oN.getY(),oN.getZ());
        int seq = tt.getAtom(atomIndex).getSetSeq();
        a.setRgroup((seq == 0) ? 0 : seq-1);
        rgString += ";" + ((seq == 0) ? "-" : Integer.toString(seq-1));
        rgMol.add(a);
        MolAtom scA = ma[((Integer) rgaAtoms.get(i)).intValue()];
        rgMol.add(new MolBond(scA,a,MolBond.SINGLE));
      }

      // The DMAP string now has exactly one token per atom of rgMol, which colorMolecule requires
      // before it will colour anything.
      rgMol.setProperty("DMAP",rgString);
	  setMolecule(row,RELATION_2_COLUMN,rgMol);
    }

    /**
     * R columns never filled by a non-hydrogen ligand are narrowed to 25 pixels, and all others
     * get 100. This relies on enabledRGroups holding a flag for every column past the second,
     * which decomposition keeps in step when it adds columns.
     */
    private void setColumnWidths() {
        for (int i = 0; i < getColumnCount(); ++i)
        {
          if (i >= DEFAULT_COLUMN_COUNT && !enabledRGroups[i-DEFAULT_COLUMN_COUNT])
            rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(25);
          else
            rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(100);
        }
    }

  /**
   * Stores the molecule, then turns its DMAP property, if present, into per-atom set numbers for
   * colouring.
   */
  public void setMolecule(int r, int c, Molecule m) {
    model.setValueAt(m,r,c);
	  colorMolecule(m,m.getProperty("DMAP"));
  }

    /**
     * Splits on ';' while keeping the delimiters, so empty fields survive: "0;;1" gives "0", "",
     * "1", and a leading or trailing ';' adds an empty field too. Returns true if any atom's set
     * number was written.
     */
    private boolean colorMolecule(Molecule mol, String symbols) {
		boolean changed = false;
        if (symbols == null) return changed;
        StringTokenizer st = new StringTokenizer(symbols,";",true);
        ArrayList atoms = new ArrayList();
		boolean lastWasDelim = true;
        while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals(";")) {
				if (lastWasDelim) atoms.add("");
				lastWasDelim = true;
				continue;
			}
			lastWasDelim=false;
			atoms.add(token);
        }
		if (lastWasDelim) atoms.add("");
		// If the token count differs from the atom count, only a warning is printed and no atom is
		// coloured.
		if (atoms.size() != mol.getAtomCount()) {
            System.err.println("Warning : Property count (" + atoms.size() + ") and " +
                               "molecule atom count (" + mol.getAtomCount() + ") mismatch.");
        } else {
			for (int x=0;x<atoms.size();x++) {
                String atomSt = (String) atoms.get(x);
				// Empty tokens leave the atom's set number untouched. Other tokens are normalised
				// by sorting their '/' parts, so "2/1" and "1/2" find the same key.
				if (atomSt.length() > 0) {
					String newAtomSt = orderTokens(atomSt,"/");
					atoms.set(x,newAtomSt);
					int num;
					if ((num = colorKeys.indexOf(newAtomSt)) != -1) {
                        // Key index k becomes set k+1, because slot 0 holds the "empty" colour;
                        // tokens that match no key get 63, the "other" colour.
                        mol.getAtom(x).setSetSeq(num+1);
					} else {
                        mol.getAtom(x).setSetSeq(63);
                    }
					changed = true;
				}
			}
        }
		return changed;
 	}

    /**
     * Splits on the first character of delim, sorts the parts as strings, and rejoins them with
     * the full delim, so "3/10/2" becomes "10/2/3". A null or empty delimiter returns null.
     */
    private static String orderTokens(String s, String delim) {
		if (delim == null) return null;
		if (delim.length() == 0) return null;
		StringTokenizer st = new StringTokenizer(s,delim.substring(0,1));
		ArrayList list = new ArrayList();
		while (st.hasMoreTokens()) list.add(st.nextToken());

		Collections.sort(list);
		String newSt = "";
		for (int y=0;y<list.size();y++) {
			if (y > 0) newSt+=delim;
			newSt+=((String) list.get(y));
		}
		return newSt;
    }
  
  	private void createMouseMotionListener() {
        mml = new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
            }
            // Only a change of hovered row notifies the viewer, which then receives the node shown
            // in that row.
            public void mouseMoved(MouseEvent e) {
            	if (clusterViewer == null) return;
                int r = rGroupTable.rowAtPoint(e.getPoint());
                if (r != activeRow) {
                	activeRow = r;
                	MBaseNode node = (MBaseNode) nodes.get(activeRow);
                	clusterViewer.setActiveNode(node);
                }
            }
        };
    }
  
    /**
     * Keeps cells in one flat row-major array, with cell (row, col) at row*cc+col; rc and cc hold
     * the current row and column counts.
     */
    class RGroupTableModel extends AbstractTableModel {
        Object[] data;
        int rc,cc;

        public RGroupTableModel() {
            super();
            data = new Object[0];
            rc = 0;
            cc = 0;
        }

        public void setColumnCount(int c)
        {
          // Re-lays the existing cells for the new width. With cc 2 and c 3, the cell at row 1,
          // column 1 moves from index 3 to index 4.
          Object[] newData = new Object[rc*c];

          for (int i = 0; i < rc; ++i)
            for (int j = 0; j < cc; ++j)
              newData[i*c+j] = data[i*cc+j];

          data = newData;
          cc = c;
          fireTableStructureChanged();
        }

        public int getColumnCount() {
            return cc;
        }

        public int getRowCount() {
            return rc;
        }

        public String getColumnName(int col) {
            String s = "";

            switch (col) {
              case STRUCTURE_COLUMN:
                s += "Structure";
                break;
              case RELATION_2_COLUMN:
                s += "Scaffold";
                break;
              default:
                // R columns are numbered from 1, so column 2 is titled "R1".
                s += "R"+(col - DEFAULT_COLUMN_COUNT + 1);
                break;
            }
            return s;
        }

        /**
         * Drops the storage but leaves rc and cc as they are; set() reallocates because data is
         * now null.
         */
        public void clear() {
            data = null;
            fireTableStructureChanged();
        }

        public void set(int rc, int cc) {
            this.rc = rc;
            this.cc = cc;
            // Allocates only when data is null; otherwise the existing array is kept, whatever its
            // size.
            if (data == null) data = new Object[rc*cc];
            fireTableStructureChanged();
        }

        public Object getValueAt(int rowIndex,int columnIndex) {
            // Any flat index outside the array yields null instead of throwing.
            if ((rowIndex*cc + columnIndex) < 0) return null;
            if ((rowIndex*cc + columnIndex) >= data.length) return null;
            return data[rowIndex*cc + columnIndex];
        }

        public Class getColumnClass(int c){
            return Molecule.class;
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public void setValueAt(Object value, int row, int col) {
            data[row*cc + col] = value;
            fireTableCellUpdated(row,col);
        }

        public void setValueAt(Object value, int idx) {
            setValueAt(value,idx,STRUCTURE_COLUMN);
        }
    }

    //Renderers
    class MolRenderer extends JPanel implements TableCellRenderer {
        private MolPrinter printer = new MolPrinter();
        private Dimension size = new Dimension();
        private Rectangle bounds = new Rectangle();

        /**
         * Colour for each atom set number: slot 0 is "empty", slot 63 is "other", and the
         * remaining keys take slots from 1 upward.
         */
        private int[] setColorRGB;

        public MolRenderer() {
            printer.setImplicitH("off");
            setColorRGB = new int[64];

            // Slots follow the hashtable's enumeration order, and colorKeys receives the same keys
            // in the same order; this is what keeps colorMolecule's set numbers aligned with these
            // colours.
            Enumeration e = colorTable.keys();
            int i = 1;
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                Color color = (Color) colorTable.get(key);

                if (key.equals("other"))
                  setColorRGB[63] = color.getRGB();
                else if (key.equals("empty"))
                  setColorRGB[0] = color.getRGB();
                else {
                  setColorRGB[i++] = color.getRGB();
                  colorKeys.add(orderTokens(key,"/"));
                }
            }
        }

        public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus, int row,int column) {
            Molecule m = (Molecule) value;
            if (m == null || m.getAtomCount() == 0) return null;

            // Set colouring is off for the structure column, which holds the plain member
            // molecule. Other columns are drawn through a document that carries all 64 set
            // colours.
            boolean setColoringEnabled = column != STRUCTURE_COLUMN;
            if (setColoringEnabled) {
                MDocument doc = m.getDocument();
                if (doc == null) doc = new MDocument(m);
                for (int i=0;i<setColorRGB.length;i++) {
                    doc.setAtomSetRGB(i,setColorRGB[i]);
                }
                printer.setDoc(doc);
            } else {
                printer.setMol(m);
            }

            printer.setSetColoringEnabled(setColoringEnabled);

            // Row flag 0 or 1 picks one of the two level colours; any other value gives white.
            int f = ((Integer) molFlag.get(row)).intValue();
            try {
            	if (f==0) printer.setBackgroundColor(MViewTablePanel.topLevelColor);
            	else if (f==1) printer.setBackgroundColor(MViewTablePanel.innerLevelColor);
            	else printer.setBackgroundColor(Color.WHITE);
			} catch (IndexOutOfBoundsException ie) {
				printer.setBackgroundColor(Color.WHITE);
            }
            return this;
        }

        protected void paintComponent(Graphics g) {
            bounds.setSize(getSize(size));
            // Fits the drawing to the cell but caps the scale at 28, so small molecules are not
            // blown up.
            double scale = printer.maxScale(size);
            if (scale > 28) scale = 28;
            printer.setScale(scale);
            printer.paint(g, bounds);
        }
    }

    
}
