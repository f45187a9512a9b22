/*
 * Builds a read-only dialog that lists a macromolecule's header fields and then one summary line
 * per component. The summary varies by component type: polymers, proteins, ligands and water each
 * show different counts. The constructor builds the text, packs the dialog and centres it on the
 * given component. Text is always appended at the end of the document, so the order of the insert
 * calls is the order of the text.
 */
package beldetia.marvin.space.gui;

import beldetia.struc.MacroMolecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Class for displaying the contents of a PDB file.
 */
public class PDBInfo extends MSpaceDialog {
	private static final String NL = System.getProperty("line.separator");

	JButton close;

	MacroMolecule mm = null;

	Document doc = null;

	/**
	 * Index 0 holds the plain style and index 1 the bold style; the bold set starts as a copy of
	 * the plain one.
	 */
	SimpleAttributeSet[] attrs = null;

	/**
	 * The owner is the nearest Frame above supp, or null if there is none. Throws if the text
	 * pane's document cannot be used or an insertion fails.
	 */
	public PDBInfo(Component supp, MacroMolecule pdb) throws Exception {
		super((Frame) SwingUtilities
				.getAncestorOfClass(Frame.class, supp),
				"Macromolecule Information");
		mm = pdb;
		createGUI();
		pack();
		setLocationRelativeTo(supp);
	}

	private void insert(String txt) throws Exception {
		doc.insertString(doc.getLength(), txt, attrs[0]);
	}

	private void insertBold(String txt) throws Exception {
		doc.insertString(doc.getLength(), txt, attrs[1]);
	}

	private void createGUI() throws Exception {
		JLabel name = new JLabel(mm.getName());
		name.setFont(name.getFont().deriveFont(Font.BOLD));
		name.setHorizontalAlignment(SwingConstants.CENTER);

		JTextPane tp = new JTextPane();
		StyledDocument abDoc = tp.getStyledDocument();
		// Everything below depends on this document type; if the cast is not possible, the method
		// throws instead of showing an empty dialog.
		if (abDoc instanceof AbstractDocument) {
			doc = (AbstractDocument) abDoc;
			attrs = new SimpleAttributeSet[2];
			attrs[0] = new SimpleAttributeSet();
			attrs[1] = new SimpleAttributeSet(attrs[0]);
			StyleConstants.setBold(attrs[1], true);
			insertBold("Header: ");
			insert(mm.getHeader() + NL);
			insertBold("Title: ");
			insert(mm.getTitle() + NL);
			insertBold("Source: ");
			insert(mm.getSource() + NL);
			insertBold("Keywords: ");
			insert(mm.getKeywords() + NL);
			insertBold("Exp. data: ");
			insert(mm.getExpData() + NL);
			insertBold("Author: ");
			insert(mm.getAuthor() + NL);

			// Each component starts with its name in bold, followed by counts that depend on its
			// type.
			for (MacroMolecule.ComponentIterator ci = mm.getIterator(); ci
					.hasNext();) {
				MacroMolecule.Component comp = ci.next();
				insertBold(comp.getName());
				if (comp instanceof MacroMolecule.Polymer) {
					insert(": " + comp.getAtomCount() + " atom(s)");
					// Bond and hydrogen counts are added only when they are greater than zero.
					if (comp.getBondIterator(true).getCount() > 0) {
						insert(", " + comp.getBondIterator(true).getCount()
								+ " bond(s)");
					}
					if (comp.getHydrogenCount() > 0) {
						insert(", " + comp.getHydrogenCount() + " hydrogens");
					}
					MacroMolecule.Polymer poly = (MacroMolecule.Polymer) comp;
					insert(NL + "   " + poly.getResidueCount() + " residues, ");
					insert(poly.getSequenceResidueCount()
							+ " sequence residues");
					if (comp instanceof MacroMolecule.Protein) {
						MacroMolecule.Protein prot = (MacroMolecule.Protein) comp;
						// Helices, sheets and turns are counted by walking each iterator to its
						// end. This gives a line such as "   3 helices, 2 sheets, 0 turns".
						int cnt = 0;
						for (MacroMolecule.Protein.HelixIterator hi = prot
								.getHelixIterator(); hi.hasNext();) {
							hi.next();
							cnt++;
						}
						insert(NL + "   " + cnt + " helices, ");
						cnt = 0;
						for (MacroMolecule.Protein.SheetIterator si = prot
								.getSheetIterator(); si.hasNext();) {
							si.next();
							cnt++;
						}
						insert(cnt + " sheets, ");
						cnt = 0;
						for (MacroMolecule.Protein.TurnIterator ti = prot
								.getTurnIterator(); ti.hasNext();) {
							ti.next();
							cnt++;
						}
						insert(cnt + " turns");
					}
				} else if (comp instanceof MacroMolecule.HeteroComponent) {
					MacroMolecule.HeteroComponent hcomp = (MacroMolecule.HeteroComponent) comp;
					// Ligands get atom, bond and hydrogen counts; water reports its atom count
					// labelled as molecules; any other hetero component shows only its name.
					if (hcomp.isLigand()) {
						insert(": " + comp.getAtomCount() + " atom(s)");
						if (comp.getBondIterator(true).getCount() > 0) {
							insert(", " + comp.getBondIterator(true).getCount()
									+ " bond(s)");
						}
						if (comp.getHydrogenCount() > 0) {
							insert(", " + comp.getHydrogenCount()
									+ " hydrogens");
						}
					} else if (hcomp instanceof MacroMolecule.Water) {
						insert(": " + comp.getAtomCount() + " molecule(s)");
					}
				}
				insert(NL);
			}
			// Moves the caret back to the start, so the scroll view opens at the top rather than
			// at the end of the inserted text.
			tp.setCaretPosition(0);
			tp.setEditable(false);
			JScrollPane sp = new JScrollPane(tp);
			sp.setPreferredSize(new Dimension(500, 400));

			close = new JButton("Close");
			close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					PDBInfo.this.setVisible(false);
					PDBInfo.this.dispose();
				}
			});

			JPanel cp = new JPanel();
			// Stacks the name label, the scrolling text and the Close button vertically.
			cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
			cp.add(name);
			cp.add(sp);
			cp.add(close);
			setContentPane(cp);
		} else {
			throw new Exception("Error creating abstract document");
		}
	}
}
