/*
 * Swing action that, when performed, switches the sketch panel to a mode that places a copy of one
 * template's molecule. The copy is cached and rebuilt when the panel's template behavior no longer
 * matches the behavior it was prepared for. Preparation clones the template, cleans coordinates as
 * the behavior asks, drops S-group ligands, lets the panel prepare it, centres it and contracts
 * its S-groups. Icons are drawn on request by the shared icon factory, using the display options
 * set by whoever shows the action.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

public class TemplateAction extends AbstractSketchModeAction {

	private static final long serialVersionUID = 1L;

	private SketchPanel sketchPanel;

	private Template template;
	private Molecule mol = null;

	/**
	 * Template behavior the cached mol was built with; fixDimension sets it and getMol compares it
	 * with the panel's current value.
	 */
	private int behavior = 0;

	private TemplateDisplayOption displayOptions;

	public TemplateAction(Template template) {
		this(null, template);
	}

	public TemplateAction(SketchPanel sketchPanel, Template template) {
		super(sketchPanel);
		this.sketchPanel = sketchPanel;
		this.template = template;
		putValue(NAME, template.getLongName());
		initShortDescription(template);
	}

	public void setDisplayOptions(TemplateDisplayOption displayOptions) {
		this.displayOptions = displayOptions;
	}

	public void setName(String name) {
		template.setLongName(name);
		putValue(NAME, name);
		initShortDescription(template);
	}

	@Override
    public Object getValue(String key) {
        // Both icon keys are answered by rendering the template with the current displayOptions on
        // every request rather than from stored values.
        if (SMALL_ICON.equals(key)) {
            return TemplateIconFactory.getInstance().getIcon(getTemplate(), displayOptions);
        }
        if (LARGE_ICON_KEY.equals(key)) {
			return TemplateIconFactory.getInstance().getIcon(getTemplate(),
					displayOptions);
		}
        return super.getValue(key);
    }


	public Template getTemplate() {
		return template;
	}

	public Molecule getMol() {
		// A cached copy built for another behavior, e.g. cleaned in 2D when the panel now asks for
		// 3D, is dropped so that initMolecule rebuilds it.
		if (sketchPanel != null
				&& sketchPanel.getTemplateHandler().getTemplateBehavior() != behavior) {
			mol = null;
		}
		initMolecule();
		return mol;
	}

	private void initShortDescription(Template template) {
		String longName = template.getLongName();
		// An empty long name shows as "no name", and a left abbreviation, when present, is
		// appended in parentheses, e.g. "Phenyl (Ph)".
		String desc = "".equals(longName) ? "no name" : longName;

		String leftAbbr = template.getLeftAbbreviation();
		if (leftAbbr != null)
			desc += " (" + leftAbbr + ")";

		putValue(SHORT_DESCRIPTION, desc);
	}

	public void actionPerformed(SketchPanel source) {
		this.sketchPanel = source;
		source.setSketchMode(createSketchMode(), false, false, false, false);
	}

	private void initMolecule() {
		if (mol == null) {
			Molecule template = this.template.getMolecule();
			// Templates whose document holds more than a simple molecule are cloned together with
			// that document.
			if (template.getDocument() != null
					&& !template.getDocument().isSimpleMolecule()) {
				mol = template.cloneMoleculeWithDocument();
			} else {
				mol = template.cloneMolecule();
			}

			// Cleaning runs before panel preparation and centring, so those steps work on the
			// final coordinates.
			fixDimension();
			removeSgroupLigands(mol);

			if (sketchPanel != null)
				sketchPanel.prepareMol(mol);
			// calculate the center of mol and set it as its position
			DPoint3 center = new DPoint3();
			mol.calcCenter(center);
			mol.setLocation(center);
			mol.moveTo(mol.getLocation());

			// The property records the contracted state next to the actual contraction.
			mol.setProperty("sgroupState", "contract");
			mol.contractSgroups();
		}
	}

	private void fixDimension() {
		// Behavior 1 cleans in 2D and behavior 2 in 3D. Without a panel, or with any other value,
		// only molecules without coordinates (dimension 0) are cleaned, in 2D.
		behavior = sketchPanel == null ? 0
				: sketchPanel.getTemplateHandler().getTemplateBehavior();
		switch (behavior) {
		case 1:
			mol = mol.cloneMolecule();
			mol.clean(2, null);
			break;
		case 2:
			mol = mol.cloneMolecule();
			mol.clean(3, null);
			break;
		default:
			// only molecules without coordinates get cleaned
			if (mol.getDim() == 0) {
				mol = mol.cloneMolecule();
				mol.clean(2, null);
			}
		}
	}

	private static void removeSgroupLigands(Molecule mol) {
		MolAtom[] ligands = mol.getSgroupLigands();
		if (ligands == null) {
			return;
		}
		// Ligand atoms are removed only when the first S-group is not a data S-group; only index 0
		// is checked.
		if (mol.getSgroupCount() > 0
				&& !(mol.getSgroup(0) instanceof DataSgroup)) {
			for (int i = 0; i < ligands.length; i++) {
				mol.removeAtom(ligands[i]);
			}
		}
	}

	@Override
	protected SketchMode createSketchMode() {
		// Uses the panel given to the constructor or to the latest actionPerformed call.
		return new MoleculeSM(sketchPanel.getEditor(), getMol());
	}

}
