/*
 * Gives a lone space-separated substituent a partner before the inherited preprocessing runs.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class ImplicitPolyAcid extends AcetateGroup {

	public ImplicitPolyAcid(String name, String rawName) {
		super(name, rawName);
	}
	
	@Override
	protected void preProcess() {
		// An explicit single gets a space-separated hydrogen as its partner; otherwise the
		// substituent is cloned, leaving two equal ones.
		if (substituentCount() == 1 && getSubstituent(0).isSpaceSeparated()) {
			if (getSubstituent(0).isExplicitSingle()) {
				Structure substit = new SimpleStructure("[H]", "hydrogen");	
				substit.setSpaceSeparated(true);
				addSubstituent(substit);
			} else {
				addSubstituent(getSubstituent(0).cloneStructure());
			}
		}
		
		super.preProcess();
	}

}
