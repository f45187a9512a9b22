/*
 * Exports a molecule as SMILES or SMARTS text followed by a CXSMILES extension block, " |...|",
 * which carries what plain SMILES cannot: enhanced stereo groups, wiggly and wedge bonds, aliases,
 * atom values, reaction fragment grouping, ring cis/trans, lone pairs, local parities, radicals,
 * multicenter and coordinate bonds, link nodes, coordinates and data sgroups. parseOption switches
 * these sections on and off. preconvert runs first and works on a copy: it turns attachment-point
 * atoms into "_AP" aliases or deletes them, and it strips explicit lone pair atoms after recording
 * their carrying atoms and parities in fields that convert reads later. convert writes the SMILES
 * string and then calls one writer per enabled section. Each writer either appends its section
 * ending in ',' or rolls the buffer back and returns false, and the last ',' becomes the closing
 * '|'. Static checks report whether a molecule has features the format cannot express.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Instances keep state between calls: option flags set while options are parsed, and lone pair
 * data computed in preconvert that describes the molecule most recently preconverted and is read
 * by the following convert.
 */
public class CxsmilesExport extends SmilesExport implements StereoConstants
{
  private boolean writeEnhancedStereo = true; //Enhanced Stereo Information: For r|a|o|&: r is magic word for relative parities
  private boolean writeLabels = true; //Atom aliases and atom values: $...$ and $_AV:...$
  private boolean writeWigglybonds = true; //Wiggly bond: w: or wU: or wD:
  private boolean writeFragments = true; //Molecule Fragments: f:
  private boolean writeCT = true; //e/z double bond: c: or t: (list of bond indices)
  private boolean writeLocalP = true; //local chirality: @: and @@: (list of atom indices)
  private boolean writeRadical = true; //radical: ^X: (list of atom indices)
  private boolean writeLonePair = true; //lone pairs: LP: (explicit) and lp: (implicit)
  /**
   * Set by preconvert for the current molecule; convert writes the LP: section only while it is
   * true.
   */
  private boolean hasExplicitLonePair = false;
  
  private boolean writeCoordinates = false; //not written by default
  /**
   * Maximum number of fraction digits for written coordinates. A 'c' option followed by digits
   * replaces it, so "c3" gives 3, while a bare "c" keeps the current value.
   */
  private int coordinatePrecision = 2;
  private boolean writeCoordAndMultiCenter = true; //multicenter atoms and coordinate bonds: m: and C:
  private boolean writeLinkNode = true; //link nodes: LN:
  
  /**
   * Allocated in preconvert only when lone pairs and coordinates are both written. Slots are
   * grouped per carrying atom in the same order as originalLPIdxAndParity, and writeCoordinates
   * appends them after the atom slots.
   */
  private double[][] lpCoordinates = null; //[num of lp][x,y,z]
  
  private boolean writeDataSgroup = true; //data group
  private boolean writeAttachmentPoint = true; //R-group attachment points are exported as _AP aliases
  
  /**
   * Each entry packs, in the low 16 bits, the post-removal index of the atom carrying one lone
   * pair, plus that atom's local parity as PARITY_O or PARITY_E. An atom with two lone pairs gets
   * two entries, and only the last one carries the parity bits.
   */
  private int[] originalLPIdxAndParity = null; //store the index and original parity of LP before the removeExplicitLonePairs preprocess
	/**
	 * LP_MASK recovers the atom index from a packed entry, so an index must be at most 65535 to
	 * survive the packing; LOCAL_PARITY_MASK recovers the two parity bits just above it.
	 */
	private final static int LP_MASK         = 0x0000FFFF;
	private final static int PARITY_O	     = 0x00010000;	
	private final static int PARITY_E	     = 0x00020000;	
	private final static int  LOCAL_PARITY_MASK  = 0x00030000;
	
  /**
   * Passes the format to the superclass with a name starting with "cxsmiles" changed to "smiles"
   * and one starting with "cxsmarts" changed to "smarts", so the base SMILES or SMARTS options are
   * listed. It then adds this class's own descriptors from its resource bundle.
   */
  protected void getOptionDescriptors(String format, String lang, List ret)
  {
    super.getOptionDescriptors(format.startsWith("cxsmiles")?"smiles":format.startsWith("cxsmarts")?"smarts":format, null, ret);
    getOptionDescriptors(LocaleUtil.getResourceBundle(CxsmilesExport.class.getName(),
                                                      (ClassLoader) null),
                         format, null, ret);
  }
	
  /**
   * After the base open, CxSMARTS output forces the inherited querySmarts flag on; the |= keeps
   * the flag on if it was already set.
   */
  public Object open(String output) throws MolExportException {
    Object o = super.open(output);
		querySmarts |= isCxSMARTS();
    return o;
  }	

  protected String getSMILESColumnName() {
    return isCxSMARTS() ? "CxSMARTS" : "CxSMILES";
  }


	/**
	 * Only an export that writes coordinates reports itself as cleanable.
	 */
	public boolean isCleanable() {
		return writeCoordinates;
	}
	
	
  /**
   * Matches the whole format name "cxsmarts" regardless of case, while getOptionDescriptors tests
   * only a prefix.
   */
  private boolean isCxSMARTS() {
    String format = getFormat();
    return format != null && format.toLowerCase().equals("cxsmarts");
  }
	
  
  /**
   * Parses one option at pos and returns the position after it. Base options are tried first, and
   * an unchanged position means the option was not one of them. A non-negative sign from
   * getOptionSign switches the named feature on and a negative one switches it off. A sign of zero
   * first clears the default feature set, so only features that are named explicitly get written.
   * An unknown character is not consumed.
   */
  protected int parseOption(String options, int pos) throws IllegalArgumentException
  {
    int p = super.parseOption(options, pos);
    if(p != pos) return p;
    pos = parseCharIfOptionSign(options, pos);
    int sign = getOptionSign();
    if(sign == 0) removeDefaultCxExportOptions();
    
    char opt = options.charAt(pos);
    if(opt == 'e'){
      writeEnhancedStereo = sign >= 0; pos++;
    } else if(opt == 'l'){
      writeLabels = sign >= 0; pos++;
    } else if(opt == 'w'){
      writeWigglybonds = sign >= 0; pos++;
    } else if(opt == 'f'){
      writeFragments = sign >= 0; pos++;
    } else if(opt == 'd'){
      writeCT = sign >= 0; pos++;
    } else if(opt == 'p'){
      writeLocalP = sign >= 0; pos++;
    } else if(opt == 'R'){
      writeRadical = sign >= 0; pos++;
    } else if(opt == 'L'){
      writeLonePair = sign >= 0; pos++;
    } else if(opt == 'm'){
      writeCoordAndMultiCenter = sign >= 0; pos++;
    } else if(opt == 'N'){
      writeLinkNode = sign >= 0; pos++;
    } else if(opt == 'D'){
      writeDataSgroup = sign >= 0; pos++;
    } else if(opt == 'c'){
      writeCoordinates = sign >= 0; pos++;
      char c;
      int precision = 0; 
      // Reads the digits after 'c': for "c12", precision goes 1, then 1*10+2 = 12; subtracting 48
      // turns each character code into its digit value.
      while(pos < options.length() && (c=options.charAt(pos)) >= '0' && c <= '9') {
        precision = precision * 10 + (int) c-48;
        pos++;
      }
      // A precision of zero, from no digits or from "c0", keeps the previous value.
      coordinatePrecision = precision > 0 ?  precision : coordinatePrecision; 
    }
    return pos;
  }	
	
  /*
   * If all features are still switched on when an explicit option arrives,
   * every feature is turned off so that only the explicitly given ones are written.
   */
	void removeDefaultCxExportOptions()
	{
	  // The guard tests every default-on flag except writeFragments, which is still cleared with
	  // the rest. After the first clearing several flags are false, so later zero-sign options no
	  // longer reset anything and only add their own feature.
	  if( (writeEnhancedStereo && writeLabels && writeWigglybonds && 
	      writeCT && writeLocalP && writeRadical && 
	      writeLonePair && writeCoordAndMultiCenter && writeLinkNode &&
	      writeDataSgroup && writeAttachmentPoint ) == false) return;
    writeEnhancedStereo = false;
    writeLabels = false;
    writeWigglybonds = false;
    writeFragments = false;
    writeCT = false;
    writeLocalP = false;
    writeRadical = false;
    writeLonePair = false;
    writeCoordAndMultiCenter = false;
    writeLinkNode = false;
    writeDataSgroup = false;
    writeAttachmentPoint = false;
	}


  /**
   * Tells whether the molecule has no feature that cannot be written in CXSMILES.
   */
  public static final boolean canBeDescribedByCxsmiles(Molecule mol) 
  {
    // Molecule-level features are checked first, then each atom in turn; the first unsupported
    // atom ends the scan.
    if(hasNonSupportedCxsmilesMolecularFeature(mol)) return false;
    else{
      for(int atom = 0, atomNum = mol.getAtomCount(); atom < atomNum; atom++){
       if(hasNonSupportedCxsmilesAtomFeature(mol.getAtom(atom))){
         return false;
       }
      }
    }
    return true;
  }

  public static final boolean canBeDescribedByCxsmarts(Molecule mol) 
  {
    // Same two-stage scan as the CXSMILES check but with the looser SMARTS tests, so atoms with
    // query strings or SMARTS properties pass.
    if(hasNonSupportedCxsmartsMolecularFeature(mol)) return false;
    else{
      for(int atom = 0, atomNum = mol.getAtomCount(); atom < atomNum; atom++){
        if(hasNonSupportedCxsmartsAtomFeature(mol.getAtom(atom))){
          return false;
        }
      }
    }
    return true;
  }

  static final boolean hasNonSupportedCxsmilesMolecularFeature(Molecule mol) 
  {
    // CXSMILES rejects everything CXSMARTS rejects, and also any RgMolecule that defines at least
    // one R-group.
    if(hasNonSupportedCxsmartsMolecularFeature(mol)) return true;
    else{
      if(mol instanceof RgMolecule){
        if(((RgMolecule) mol).getRgroupCount() > 0) return true;
      }
    }    
    return false;
  }
	
  static final boolean hasNonSupportedCxsmartsMolecularFeature(Molecule mol) 
  {
    // At molecule level, only the sgroups decide CXSMARTS support.
    return hasNonsupportedSgroup(mol) ? true : false;
  }
  
  private static final boolean hasNonsupportedSgroup(Molecule mol)
  {
    for(int i = 0, s = mol.getSgroupCount(); i < s; i++){
      Sgroup sgroup = mol.getSgroup(i);
      int type = sgroup.getType(); 
      // Sgroup types 0, 1, 14 and 10 are accepted. The first sgroup of any other type settles the
      // result for the whole molecule.
      if(type != 0 && type != 1 && type != 14 && type != 10){
        //a data sgroup without atoms ends the check as supported
        if(sgroup instanceof DataSgroup){
          SelectionMolecule sgroupGraph = ((DataSgroup) sgroup).getSgroupGraph();
          if(sgroupGraph == null || sgroupGraph.getAtomCount() == 0) return false;
        }
        return true;
      }
    }
    return false;
  }
  
	/*
	 * This method enumerates all non supported CXSMILES features
	 */
	static final boolean hasNonSupportedCxsmilesAtomFeature(MolAtom atom)
	{
	  // On top of the CXSMARTS atom test, this rejects atomic numbers 128, 129 and 132 (which the
	  // SMARTS test lets through), any SMARTS property other than "av", a non-empty query string,
	  // flag bit 4 and query aromaticity 3.
	  int atno = atom.getAtno();
	  int qArom = atom.getQueryAromaticity();
	  
		return ( (hasNonSupportedCxsmartsAtomFeature(atom) ||
		 atno == 128 || 
		 atno == 129 ||
		 atno == 132 ||
		 atom.hasSMARTSPropsExcluding("av") ||
		 (atom.getQuerystr() != null && !atom.getQuerystr().equals("")) ||
		 (atom.getFlags() & 4) != 0 ||
		 qArom == 3 ) ? true : false ); 
	}
	
	/*
	 * Special atoms above atomic number 109 are supported only from a fixed set
	 */
	static final boolean hasNonSupportedCxsmartsAtomFeature(MolAtom atom)
	{
		// Every atomic number up to 109 passes. Above 109, only 128, 129, 131, 132, 134, 136 and
		// 137 are accepted, so 110 or 138 is reported as unsupported.
		int atno = atom.getAtno(); 
		return atno > 109 && atno != 131 && 
		                    atno != 134 &&
                        atno != 136 && 
                        atno != 128 && 
                        atno != 129 &&
                        atno != 132 &&
                        atno != 137;
	}

  /**
   * Returns a graph the export may modify. The base preconvert runs first. If it handed back the
   * caller's own graph, the document's main graph (or the graph itself when it has no document) is
   * cloned, so the attachment atom and lone pair edits below never touch the input.
   */
  protected MoleculeGraph preconvert(MoleculeGraph mol) {
    MoleculeGraph ret = preconvert(mol, true, 1, false);
    if(ret==mol) {
      MDocument parent = ret.getDocument();
      ret = parent!=null ? parent.cloneMainMoleculeGraph() : (MoleculeGraph) ret.clone();
    }
    
    // Attachment atoms become "_AP" aliases when attachment points are written, and are deleted
    // otherwise.
    if(ret instanceof Molecule){
      if(writeAttachmentPoint){
        convertRGAttachmentAtoms((Molecule) ret);
      }else{
        removeAttachmentAtoms(ret);
      }
    }
    
    // The assignment inside the condition leaves the flag in the field for convert to use.
    if((hasExplicitLonePair = ret.hasExplicitLonePairs())){
      if(ret == mol) {
        MDocument parent = ret.getDocument();
        ret = parent!=null ? parent.cloneMainMoleculeGraph() : (MoleculeGraph) ret.clone();
      }
      
      // The bookkeeping runs only when lone pairs are written, but the lone pair atoms are removed
      // further down in either case.
      if(writeLonePair){
        int atomNum = ret.getAtomCount();
        int lpNum = 0;
        // Atoms with atomic number 130 are the ones this bookkeeping treats as lone pairs;
        // counting them sizes the index array and the coordinate array.
        for(int atom = 0; atom < atomNum; atom++){
          if(ret.getAtom(atom).getAtno() == 130) lpNum++;
        }
        int[] lpIdxAndParity = new int[lpNum];
        if(writeCoordinates){
          lpCoordinates = new double[lpNum][3];
        }
        
        // Example: with atoms [C0, lp1, O2, lp3] and both lp atoms bonded to O, lpShiftNum is 1
        // when O is reached, so O gets two entries of 2-1 = 1, its index once both lp atoms are
        // gone.
        int lpShiftNum = 0; //number of lp atoms which are before the atom
        int lpIdx = 0;
        for(int atom = 0; atom < atomNum; atom++){
          MolAtom mAtom = ret.getAtom(atom);
          if(mAtom.getAtno() == 130){
            lpShiftNum++;
            continue;
          }
          
          int imBondNum;
          // The bond count minus the real bond count gives the number of entries this atom
          // contributes. The array was sized from the atomic number 130 count, so the two tallies
          // have to agree.
          if((imBondNum =  mAtom.getBondCount() - mAtom.getRealBondCount()) > 0){
            // Keeps this atom's first slot, so its lone pair coordinates land in the same slots as
            // its index entries.
            int lpCoordinateNumber = lpIdx;
            //index of the carrying atom once the lone pair atoms are removed
            for (int i = 0; i < imBondNum; i++) {
              lpIdxAndParity[lpIdx++] = atom - lpShiftNum; 
            }
            //lp parity
            int localParity;
            // Only a local parity of parity type 1 is kept. Local parity 1 becomes PARITY_O and 2
            // becomes PARITY_E, and the bits go on this atom's last entry only; any other value
            // adds no bits.
            if ((localParity = ret.getLocalParity(atom)) > 0) {
              int parityType = ret.getParityType(atom);
              if(parityType != 1){
                localParity = 0; //this parity is not allowed
              }
              int pt = localParity == 1 ? PARITY_O : localParity == 2 ? PARITY_E : 0;
              lpIdxAndParity[lpIdx - 1] |= pt;
            }
            
            // Walks the ligands from the last one back, copying the coordinates of atomic number
            // 130 ligands. The writeCoordinates test in the loop condition skips the walk whenever
            // lpCoordinates was not allocated.
            for(int linkAtom = mAtom.getBondCount() - 1; writeCoordinates && linkAtom >= 0 ; linkAtom--){
              MolAtom ringAtom = mAtom.getLigand(linkAtom);
              if(ringAtom.getAtno() == 130){
                lpCoordinates[lpCoordinateNumber][0] = ringAtom.getX();
                lpCoordinates[lpCoordinateNumber][1] = ringAtom.getY();
                lpCoordinates[lpCoordinateNumber++][2] = ringAtom.getZ();
              }
            }
          }
        }
        originalLPIdxAndParity = lpIdxAndParity;
      }
      // Removal comes after the recording, and the recorded indexes already refer to positions
      // after removal.
      ret.removeExplicitLonePairs();
    }
    return ret;
  }
	
  /**
   * For an RgMolecule, attachment atoms (atomic number 138) are deleted from every R-group member,
   * and only the root's are kept and converted. Each becomes atomic number 131 with alias "_AP"
   * plus its attachment order, so order 2 gives "_AP2". A plain Molecule acts as its own root.
   */
  static final void convertRGAttachmentAtoms(Molecule mol)
  {
    Molecule root = mol;
    if(mol instanceof RgMolecule){
      RgMolecule rgMol = (RgMolecule) mol;
      for(int rgroup = 0, rgroupNum = rgMol.getRgroupCount(); rgroup < rgroupNum; rgroup++){
        for(int rmem = 0, rMemNum = rgMol.getRgroupMemberCount(rgroup); rmem < rMemNum; rmem++){
          removeAttachmentAtoms(rgMol.getRgroupMember(rgroup, rmem));
      }
      }
      root = rgMol.getRoot();
    }
    for(MolAtom atom: root.getAtomArray()){
      if(atom.getAtno() == 138){
        int order = atom.getRgroupAttachmentPointOrder();
        atom.setAtno(131);
        atom.setAliasstr("_AP" + order);
      }
    }
  }


  static final void removeAttachmentAtoms(MoleculeGraph mol) 
  {
    // Walking from the last index down means each removal only shifts atoms that were already
    // visited.
    for(int atom = mol.getAtomArray().length - 1; atom >= 0 ; atom--){
      MolAtom mAtom = mol.getAtom(atom);
      if(mAtom.getAtno() == 138){
        mol.removeAtom(mAtom);
      }
    }
  }

  /**
   * Returns idx unchanged, or Integer.MAX_VALUE when the atom at idx has atomic number 130.
   */
  static final int convertedIdx(int idx, MoleculeGraph mol) 
  {
    if(mol.getAtom(idx).getAtno() == 130) return Integer.MAX_VALUE;
    return idx;
  }

  /**
   * Builds the whole output line: SMILES text, extension block, optional compression, SDF fields
   * and a newline. smilesBondIdx is cleared so the bond index mapping is rebuilt for this
   * molecule, and cx is set before any SMILES is generated.
   */
  public Object convert(Molecule mol) throws MolExportException{
    smilesBondIdx = null;
		cx = true;
    // In unique mode, molecules accepted by needDoubleExport are written twice, as given and as
    // createMirrorImage, and the string that compares lower is kept. The buffer is then reset to
    // hold only that string.
    if(uniqueFormat && needDoubleExport(mol))
    {
      String smi1 = null;
      smi1 = toSMILES(mol);
      Molecule mirror = createMirrorImage(mol);
      String smi2 = toSMILES(mirror);
      int cmp = smi1.compareTo(smi2);
      if(cmp > 0) {
        smi1 = smi2;
        mol = mirror;
      } else if(cmp == 0){
        smi1 = smi2; //in this case mol remains the same
      }
      stringBuffer.setLength(0);
      stringBuffer.append(smi1);
    } else {
      toSMILES(mol);
    }
		
		// The reaction, whether passed in directly or found as the root of an RgMolecule, is used
		// only for the f: fragment section.
		RxnMolecule rmol = null;
		if(mol instanceof RxnMolecule){
			rmol = (RxnMolecule) mol;
		} else if(mol instanceof RgMolecule){
			Molecule root = ((RgMolecule) mol).getRoot(); 
			if(root instanceof RxnMolecule){
				rmol = (RxnMolecule) root;
			}
		}
		
    // The US locale keeps '.' as the decimal separator, since ',' separates values inside the
    // block. With precision 2, 1.256 prints as "1.26" and 2.0 as "2", and because the minimum
    // integer digits are zero, 0.5 prints as ".5".
    NumberFormat np = null;
    if(writeCoordinates){
      np = NumberFormat.getInstance(Locale.US);
      np.setMaximumFractionDigits(coordinatePrecision);
      np.setMinimumFractionDigits(0);
      np.setMinimumIntegerDigits(0);
    }
    
    // When coordinates are written, a bond with any non-zero stereo1 value starts the wiggly
    // writer, which then also writes wU: and wD:. Without coordinates, only bonds with stereo
    // value 48 do.
    boolean wedgeFound = writeWigglybonds ? (writeCoordinates ? hasWedgeBond(molecule) : hasWigglyBond(molecule)): false;  
    boolean ok = false;
    
		// len marks where the block starts, so the whole " |" can be cut off when no section
		// writes anything.
		int len = stringBuffer.length();
    stringBuffer.append(" |");
		
		
	  // Each writer appends its section ending in ',' and reports whether it wrote anything; ok
	  // collects these results.
	  if(writeEnhancedStereo){
	    ok |= writeEnhancedStereoFeatures(molecule, smilesAtoms);
	  }
	  
	  if(wedgeFound)
		{
		  // SMILES bond indexes are built at most once per call and shared by the wiggly,
		  // cis/trans and coordinate bond sections.
		  if(smilesBondIdx == null) smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
	    ok |= writeWigglyBond(molecule, smilesBondIdx, ctab2smi, writeCoordinates);
		}	  
		
		if(writeLabels){
	    ok |= writeAliasStrings(molecule, smilesAtoms);
	    ok |= writeAtomValue(molecule, smilesAtoms);
		}
		
		if(writeFragments){
      if(rmol != null){
        ok |= writeMolFragments(rmol);
      }
		}
		
		if(writeCT){
	    if(smilesBondIdx == null) smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
	    ok |= writeCTinRings(molecule, smilesBondIdx, ctab2smi);
		}
		
	  if(writeLonePair){
	    if(hasExplicitLonePair){
	      ok |= writeExplicitLonePair(molecule, ctab2smi);
	    }
	    ok |= writeImplicitLonePair(molecule, smilesAtoms);
	  }
	  

	  if (writeLocalP) {
	    // Local parities are written only while the inherited wrparinfo flag is set. In unique
	    // non-SMARTS mode they are standardized first.
	    if(wrparinfo){
	      int[] standardizedLocalParities = null;
	      if(!querySmarts && uniqueFormat){
	        standardizedLocalParities = standardizeLocalParity(molecule);
	      }
	      ok |= writeLocalParity(molecule, smilesAtoms, ctab2smi, standardizedLocalParities);
	    }
	  }
	  
		if(writeRadical){
	    ok |= writeRadicals(molecule, smilesAtoms);
		}
		
	  if(writeCoordAndMultiCenter){
      if(smilesBondIdx == null) smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
      ok |= writeCoordAndMultiCenter(molecule, smilesAtoms, ctab2smi, smilesBondIdx);
	  }
	  
	  if(writeLinkNode){
      ok |= writeLinkNodes(molecule, smilesAtoms, ctab2smi);
	  }
	  
	  if(writeCoordinates){
      ok |= writeCoordinates(molecule, smilesAtoms, np);
	  }
	  
    if(writeDataSgroup){
      ok |= writeDataSgroup(molecule, ctab2smi, np);
    }
	  
	  // Example: if only enhanced stereo wrote "a:0,2,", the buffer ends in " |a:0,2," and its
	  // last comma becomes '|', giving " |a:0,2|". If nothing was written, the buffer is cut back
	  // to the plain SMILES.
	  int newLen = stringBuffer.length();
	  if(ok){
	    //replace the last , to |
	    stringBuffer.setCharAt(newLen-1, '|');
	  }else{
		  stringBuffer.setLength(len);
	  }
		
    // Compression runs after the extension block is complete, so the block is included in the
    // compressed text.
    if(compress)
    {
      CompressAndBase64Encode();
    }

    // SDF fields and the molecule name are appended after the block and after any compression.
    if(incFields != null || writeMolName) {
      writeSDFFields(molecule, incFields, stringBuffer, writeMolName);
    }
    
		stringBuffer.append('\n');
    return stringBuffer.toString();
  }


  
  /*
   * tells whether mol has wiggly bond
   */
  static final boolean hasWigglyBond(MoleculeGraph mol) {
		// Stops at the first bond whose stereo1 value is 48.
		for (int i=0, n=mol.getBondCount(); i<n; i++) {
			MolBond bond = mol.getBond(i);
			if(bond.getStereo1(null) == 48) return true;
		}
		return false;
	}
  
  /*
   * tells whether mol has any stereo bond
   */
  static final boolean hasWedgeBond(MoleculeGraph mol) {
    // Stops at the first bond with any non-zero stereo1 value.
    for (int i=0, n=mol.getBondCount(); i<n; i++) {
      MolBond bond = mol.getBond(i);
      if(bond.getStereo1(null) != 0) return true;
    }
    return false;
  }
  

  /*
   * r,a:,o[digit]:,&[digit]:
   */
  final boolean writeEnhancedStereoFeatures(MoleculeGraph mol, int[] atomIndices) {
    // Positions written are indexes into atomIndices, that is, SMILES atom order. Absolute atoms
    // go to "a:", OR groups to "o<n>:" and AND groups to "&<n>:", each atom followed by ','. With
    // no stereo groups, no absolute stereo flag and at least one parity other than 0 or 3, "r,"
    // marks relative stereo. The method returns false only when it appended nothing.
    int atomNum = atomIndices.length;
    boolean stereoGroupFound = false;
    boolean parInfoBasedStereoGroupFound = false;
    // The extra last slot counts the absolute atoms; after atoms at positions 3 and 5 the array
    // reads [3, 5, 0, ..., 2].
    int[] absAtoms = new int[atomNum + 1]; //the last element holds the number of abs atoms
    int[][] orAtomGroups = new int[atomNum][];
    int[][] andAtomGroups = new int[atomNum][];
    
    for(int a = 0; a < atomNum; a++){
      MolAtom atom = mol.getAtom(atomIndices[a]);
      if(atom.getStereoGroupType() == 1){
        int pos = absAtoms[absAtoms.length - 1];
        absAtoms[pos++] = a;
        absAtoms[absAtoms.length - 1] = pos;
        stereoGroupFound = true;
      } else if(atom.getStereoGroupType() == 2){
        int stereoGroupNum = atom.getStereoGroupNumber();
        // The group table grows when a group number reaches its length, and each group array grows
        // by one slot per atom, so groups keep the atoms in SMILES order.
        if(stereoGroupNum >= orAtomGroups.length){
          int[][] newOrAtomGroups = new int[stereoGroupNum + 1][];
          System.arraycopy(orAtomGroups, 0, newOrAtomGroups, 0, orAtomGroups.length);
          orAtomGroups = newOrAtomGroups;
        }
        
        
        if(orAtomGroups[stereoGroupNum] == null){
          orAtomGroups[stereoGroupNum] = new int[1];
        }else{
          int[] newArray = new int[orAtomGroups[stereoGroupNum].length + 1];
          System.arraycopy(orAtomGroups[stereoGroupNum], 0, newArray, 0, orAtomGroups[stereoGroupNum].length);
          orAtomGroups[stereoGroupNum] = newArray;
        }
        orAtomGroups[stereoGroupNum][orAtomGroups[stereoGroupNum].length - 1] = a; 
        stereoGroupFound = true;
      } else if(atom.getStereoGroupType() == 3){
        int stereoGroupNum = atom.getStereoGroupNumber();
        if(stereoGroupNum >= andAtomGroups.length){
          int[][] newAndAtomGroups = new int[stereoGroupNum + 1][];
          System.arraycopy(andAtomGroups, 0, newAndAtomGroups, 0, andAtomGroups.length);
          andAtomGroups = newAndAtomGroups;
        }

        if(andAtomGroups[stereoGroupNum] == null){
          andAtomGroups[stereoGroupNum] = new int[1];
        }else{
          int[] newArray = new int[andAtomGroups[stereoGroupNum].length + 1];
          System.arraycopy(andAtomGroups[stereoGroupNum], 0, newArray, 0, andAtomGroups[stereoGroupNum].length);
          andAtomGroups[stereoGroupNum] = newArray;
        }
        andAtomGroups[stereoGroupNum][andAtomGroups[stereoGroupNum].length - 1] = a; 
        stereoGroupFound = true;
      }

      
      //one parity should be enough to write out something if stereo is not abs
      if(!parInfoBasedStereoGroupFound){
        // Parities count toward relative stereo only while wrparinfo is set.
        int parity = wrparinfo ? mol.getParity(a) : 0;
        if(parity != 0 && parity != 3){
          parInfoBasedStereoGroupFound = true;
        }
      }
    }

    // In unique mode, each group is sorted and the groups are renumbered from 1 in order of their
    // smallest member.
    if(uniqueFormat){
      orAtomGroups = rearrangeBasedOnAtomIndexes(orAtomGroups);
      andAtomGroups = rearrangeBasedOnAtomIndexes(andAtomGroups);
    }
    
    int absAtomNum = absAtoms[absAtoms.length - 1];
    // A molecule carrying its absolute flag never gets "r,", even when it has parities.
    if(!stereoGroupFound && !mol.isAbsStereo() && parInfoBasedStereoGroupFound){
      //Pure rel stereo case
      stringBuffer.append("r,");
    }
    if(absAtomNum > 0) stringBuffer.append("a:");
    for(int i = 0; i < absAtomNum; i++){
      stringBuffer.append(absAtoms[i]+",");
    }
    
    
    for(int i = 0; i < orAtomGroups.length; i++){
      if(orAtomGroups[i] != null){
        stringBuffer.append("o" + i + ":");
        for(int j = 0; j < orAtomGroups[i].length; j++){
          stringBuffer.append(orAtomGroups[i][j]+",");
        }
      }        
    }

    for(int i = 0; i < andAtomGroups.length; i++){
      if(andAtomGroups[i] != null){
        stringBuffer.append("&" + i + ":");
        for(int j = 0; andAtomGroups[i] != null && j < andAtomGroups[i].length; j++){
          stringBuffer.append(andAtomGroups[i][j]+",");
        }
      }        
    }
    
    if(!stereoGroupFound){
      if(mol.isAbsStereo() || !parInfoBasedStereoGroupFound){
        return false;
      }
    }
    return true;
  }
  
  /*
   * Rearrange the atom orders in groups ascending based on the atom indicies
   */
  static final int[][] rearrangeBasedOnAtomIndexes(int[][] atomGroups)
  {
    // Sorts each group ascending and returns the groups ordered by their smallest atom index,
    // placed from slot 1 with slot 0 left null, so the writers number them 1, 2 and so on.
    // Example: {null, [5,2], null, [3]} becomes {null, [2,5], [3]}, which is written as
    // "o1:2,5,o2:3,". Absent groups are marked -1 in firstIndexes.
    int[] firstIndexes = new int[atomGroups.length];
    int nonNullGroups = 0;
    for(int i = 0; i < atomGroups.length; i++){
      if(atomGroups[i] != null){
        sortAscending(atomGroups[i]);
        firstIndexes[i] = atomGroups[i][0];
        nonNullGroups++;
      }else {
        firstIndexes[i] = -1;
      }
    }
    int[][] result = new int[nonNullGroups + 1][];
    for(int i = 0; i < nonNullGroups; i++){
      int smallestPositiveIndex = smallestPositiveIndex(firstIndexes);
      if(smallestPositiveIndex >= 0){
        firstIndexes[smallestPositiveIndex] = -1; //remove it 
        result[i + 1] =  atomGroups[smallestPositiveIndex];
      } else System.err.println("Some unaccepted error during enhanced stereo information sort");
    }
    return result;
  }
  
  static final void sortAscending(int[] array)
  {
    // Sorts descending and then reverses in place: [3,1,2] sorts to [3,2,1], and swapping across
    // the first half gives [1,2,3]. The middle element of an odd-length array stays where it is.
    ArrayTools.sortDescending(array);
    int len = array.length;
    for(int i = 0; i < len/2; i++){
      int temp = array[i];
      array[i] = array[len - 1 - i];
      array[len - i - 1] = temp; 
    }
  }
  
  static final int smallestPositiveIndex(int[] indexes) 
  {
    // Returns the slot holding the smallest non-negative value, so 0 counts as a candidate. A tie
    // keeps the first such slot, and -1 is returned when every value is negative.
    int smallestValue = Integer.MAX_VALUE;
    int index = -1;
    for(int i = 0, len = indexes.length; i < len; i++){
      if(indexes[i] >= 0 && indexes[i] < smallestValue){
        smallestValue = indexes[i];
        index = i;
      } 
    }
    return index;
  }

  
  /*
   * w:[#e0].[#e1],
   * wU:[#e0].[#e1],
   * wD:[#e0].[#e1],
   * ctab2smi: ctab to smiles atom index
   */
  final boolean writeWigglyBond(MoleculeGraph mol, int[] e2s, int[] ctab2smi, boolean chiralFlag)
  {
    // Each entry reads "<SMILES position of the bond's first atom>.<SMILES bond index>,". e2s maps
    // ctab bond index to SMILES bond index, and its length is used as the bond count. Stereo value
    // 48 goes to w:; only when chiralFlag is set do 16 go to wU: and 32 go to wD:. Example: bond 4
    // with value 48, whose first atom maps to SMILES position 1, with e2s[4] = 3, gives "w:1.3,".
    int e = e2s.length;
    boolean ok = false;
    boolean okWiggly = false;
    int len = stringBuffer.length();
    stringBuffer.append("w:");
    for(int i = 0; i < e; i++){
      MolBond bond = mol.getBond(i);
      long stereo = bond.getStereo1(null);
      if(stereo == 48){
        int endAtPos = mol.indexOf(bond.getAtom1());
        stringBuffer.append(ctab2smi[endAtPos] +"." +e2s[i]+",");
        ok |= true;
        okWiggly = true;
      }
    }
    // A header whose section matched no bond is cut off again, so only non-empty sections remain.
    if(!okWiggly){
      stringBuffer.setLength(len);
    } else ok = true;
    
    if(chiralFlag)
    {
      okWiggly = false;
      len = stringBuffer.length();
      stringBuffer.append("wU:");
      for(int i = 0; i < e; i++){
        MolBond bond = mol.getBond(i);
        long stereo = bond.getStereo1(null);
        if(stereo == 16){
          int endAtPos = mol.indexOf(bond.getAtom1());
          stringBuffer.append(ctab2smi[endAtPos] +"." +e2s[i]+",");
          ok |= true;
          okWiggly = true;
        }
      }
      if(!okWiggly){
        stringBuffer.setLength(len);
      } else ok = true;

      okWiggly = false;
      len = stringBuffer.length();
      stringBuffer.append("wD:");
      for(int i = 0; i < e; i++){
        MolBond bond = mol.getBond(i);
        long stereo = bond.getStereo1(null);
        if(stereo == 32){
          int endAtPos = mol.indexOf(bond.getAtom1());
          stringBuffer.append(ctab2smi[endAtPos] +"." +e2s[i]+",");
          ok |= true;
          okWiggly = true;
        }
      }
      if(!okWiggly){
        stringBuffer.setLength(len);
      } else ok = true;
    }
    
    return ok;
  }
  
  /**
   * Writes one slot per SMILES atom separated by ';', leaves the slot empty for atoms without a
   * label, and closes the last slot with '$'. The alias "X" is left out. Atomic number 134 adds
   * "_R" plus the R-group number. Atomic number 136 adds "_p", but that alone does not make the
   * section count. Example: three atoms with only the second aliased "Boc" build "$;Boc;;", which
   * becomes "$;Boc;$,".
   */
  final boolean writeAliasStrings(MoleculeGraph mol, int[] atomIndices){
    int alisNum = atomIndices.length;
    boolean ok = false;
    int len = stringBuffer.length();
    stringBuffer.append("$");
    for(int i = 0; i < alisNum; i++){
      MolAtom atom = mol.getAtom(atomIndices[i]);
      String alias = atom.getAliasstr();
      if(alias != null && !alias.equals("X")){
        stringBuffer.append(alias);
        ok |= true;
      }
      int atno = atom.getAtno();
      if(atno == 136) {
        stringBuffer.append("_p");
      } else if(atno == 134) {
        int label = atom.getRgroup();
        stringBuffer.append("_R" + label);
        ok |= true;
      }
      stringBuffer.append(";");
    }
    int newLen = stringBuffer.length();
    if(!ok){
      stringBuffer.setLength(len);
      return ok;
    }
    //replace the last ; to $
    stringBuffer.setCharAt(newLen-1, '$');
    stringBuffer.append(","); //This must be the end
    return ok;
  }
  
  /**
   * Uses the same slot layout as the aliases, under "$_AV:", with each atom's extra label. Any
   * non-null label, even an empty one, makes the section count. Example: two atoms with label "7"
   * only on the second give "$_AV:;7;", written as "$_AV:;7$,".
   */
  final boolean writeAtomValue(MoleculeGraph mol, int[] atomIndices){
    int alisNum = atomIndices.length;
    boolean ok = false;
    int len = stringBuffer.length();
    stringBuffer.append("$_AV:");
    for(int i = 0; i < alisNum; i++){
      MolAtom atom = mol.getAtom(atomIndices[i]);
      String insideValue = atom.getExtraLabel();
      if(insideValue != null){
        stringBuffer.append(insideValue);
        ok = true;
      }
      stringBuffer.append(";");
    }
    int newLen = stringBuffer.length();
    if(!ok){
      stringBuffer.setLength(len);
      return ok;
    }
    //replace the last ; to $
    stringBuffer.setCharAt(newLen-1, '$');
    stringBuffer.append(","); //This must be the end
    return ok;
  }  
  
  /**
   * Fragments are numbered consecutively through the reactants, then the agents, then the
   * products. Each component with more than one fragment is listed as its fragment numbers joined
   * by '.', and single-fragment components still advance the offset. Example: reactant 0 with one
   * fragment and reactant 1 with two gives an offset of 1 for the second, so the output is
   * "f:1.2,".
   */
  final boolean writeMolFragments(RxnMolecule rmol)
	{
		//f:1.2,
		boolean ok = false;
    int len = stringBuffer.length();
    stringBuffer.append("f:");
	    int offset = 0;
	    int rcnum = rmol.getReactantCount();
	    for(int i = 0; i < rcnum; i++){
	      Molecule react = rmol.getReactant(i);
	      int fratgnum = react.getFragCount();
	      if(fratgnum > 1){
	        for(int r = 0; r < fratgnum; r++){
	          if(r + 1 < fratgnum){
	            stringBuffer.append(offset + r + ".");
	          } else stringBuffer.append(offset + r + ",");
	        }
	        ok |= true;
	      }
	      offset += fratgnum;
	    }
	    
	    int acnum = rmol.getAgentCount();
	    for(int i = 0; i < acnum; i++){
        Molecule agent = rmol.getAgent(i);
        int fratgnum = agent.getFragCount();
        if(fratgnum > 1){
          for(int r = 0; r < fratgnum; r++){
            if(r + 1 < fratgnum){
              stringBuffer.append(offset + r + ".");
            } else stringBuffer.append(offset + r + ",");
          }
          ok |= true;
        }
        offset += fratgnum;
	    }
	    
	    int pcnum = rmol.getProductCount();
	    for(int i = 0; i < pcnum; i++){
	      Molecule product = rmol.getProduct(i);
	      int fratgnum = product.getFragCount();
	      if(fratgnum > 1){
	        for(int r = 0; r < fratgnum; r++){
	          if(r + 1 < fratgnum){
	            stringBuffer.append(offset + r + ".");
	          } else stringBuffer.append(offset + r + ",");
	        }
	        ok |= true;
	      }
	      offset += fratgnum;
	    }
	    if(!ok){
	      stringBuffer.setLength(len);
	    }
	    return ok;
	}  

	/**
	 * Reads the inherited dbsActiveBonds table, indexed by SMILES bond index. Column 0 holds flag
	 * bits and columns 1 and 2 hold the two bond atoms. Bonds flagged 0x20000 are listed under c:
	 * and bonds flagged 0x40000 under t:. The method returns false without output when the table
	 * is null.
	 */
	final boolean writeCTinRings(MoleculeGraph mol, int[] e2s, int[] ctab2smi)
	{
	  int[][] ctab = mol.getCtab();
	  
		int[][] activeRingBonds = dbsActiveBonds;
		if(activeRingBonds == null) return false;
		boolean ok = false;
		int bondNum = mol.getBondCount();
		
		//recompute the flags of double bonds having exactly one of the two flags set
		final int MASK = 0x40000 | 0x20000;
		for(int i = 0; i < bondNum; i++){
      MolBond bond = mol.getBond(i);
      int type = bond.getType();
      int ringIdx = e2s[i];
      int val = activeRingBonds[ringIdx][0];
      // A double bond with exactly one of the two bits set is re-derived against the reference
      // neighbours chosen here. At each end, that is the neighbour, other than the partner atom,
      // with the lowest SMILES position; for neighbours at positions 4 and 1, the one at 1 is
      // chosen.
      if(type == 2 && (val & MASK) != 0 && (val & MASK) != MASK ){
        int atom1 = activeRingBonds[ringIdx][1];
        int atom2 = activeRingBonds[ringIdx][2];
        int powEndAt1 = 0;
        int powEndAt2 = 0;
        int mSmiEndAt1 = Integer.MAX_VALUE;
        int mSmiEndAt2 = Integer.MAX_VALUE;
        int[] conn = ctab[atom1];
        for(int j = 0; j < conn.length; j++){
          int connAtom = conn[j];
          int smiPos = ctab2smi[connAtom];
          if(connAtom != atom2 && smiPos < mSmiEndAt1 ){
            powEndAt1 = connAtom;
            mSmiEndAt1 = smiPos; 
          }
        }
        conn = ctab[atom2];
        for(int j = 0; j < conn.length; j++){
          int connAtom = conn[j];
          int smiPos = ctab2smi[connAtom];
          if(connAtom != atom1 && smiPos < mSmiEndAt2 ){
            powEndAt2 = connAtom;
            mSmiEndAt2 = smiPos; 
          }
        }
        // The current bit is passed to transformCT as 64 for 0x40000 or 128 for 0x20000. A result
        // of 128 sets 0x20000 and any other result sets 0x40000, replacing the old bit.
        int currentValue = (val & 0x40000) != 0 ? 64 : (val & 0x20000) != 0 ? 128 : 0;
        int conf = bond.transformCT(mol.getAtom(powEndAt1), mol.getAtom(powEndAt2),  currentValue);
        int tmp = val & ~MASK;
        if(conf == 128) {
          tmp |= 0x20000;
        } else{
          tmp |= 0x40000;
        }
        activeRingBonds[ringIdx][0] = tmp;
      }
		}
		boolean haz = false; 
		int len = stringBuffer.length();
		stringBuffer.append("c:");
		// The loop index is the SMILES bond index itself, which is what c: and t: list.
		for(int i = 0; i < bondNum; i++){
		  if((activeRingBonds[i][0] & 0x20000) != 0 ){
		    stringBuffer.append(i +",");
		    haz = true;
		    ok = true;
		  }
		}
		if(!haz) stringBuffer.setLength(len);
		
    int len1 = stringBuffer.length();
    boolean hat = false;
    stringBuffer.append("t:");
    for(int i = 0; i < bondNum; i++){
      if((activeRingBonds[i][0] & 0x40000) != 0 ){
        stringBuffer.append(i +",");
        hat = true;
        ok = true;
      }
    }
    if(!hat){
      stringBuffer.setLength(len1);
    }
		return ok;
	}
	
	
  
	/**
	 * Returns the local parity of every ctab atom. An atom's value is changed to 1 where its local
	 * parity is set, differs from its parity (which counts only for parity type 1), and two of its
	 * neighbours outside every SSSR ring share a graph invariant from getGrinv with option 3. The
	 * connection table, rings and invariants are computed once, at the first atom that needs them.
	 */
	final int[] standardizeLocalParity(MoleculeGraph mol) 
	{
		int[][] connTab = null;
		
		int atomNum = mol.getAtomCount();
		int[] lp = new int[atomNum];
		int[][] rings = null;
		int[] invAtom = null;
		
    boolean[] atIsInRing = null;
		for(int atom = 0; atom < atomNum; atom++){
			lp[atom] =  mol.getLocalParity(atom);
			int pair = mol.getParity(atom);
      if(pair != 0 && mol.getParityType(atom) != 1){
        pair = 0;
      }
      if(lp[atom] != 0 && 
            lp[atom] != pair){
        //This is the case what should be corrected
        if(rings == null) {
          connTab = mol.getCtab();
          rings = mol.getSSSR();
          invAtom = new int[atomNum];
          mol.getGrinv(invAtom, 3);
          
          
          atIsInRing = new boolean[atomNum];
          for(int i = 0; i < rings.length; i++){
            int[] ringAtoms = rings[i];
            for(int r = 0; r < ringAtoms.length; r++){
              atIsInRing[ringAtoms[r]] = true;
            }
          }
        }
            
        //looks for two non-ring neighbours with the same graph invariant
        boolean isThereNonStereogenicHydrogen = false;
        
        int[] conn = connTab[atom];
        int connNum = conn.length;
        // Both loops stop as soon as one matching pair of neighbours is found.
        for(int connIdx = 0, n = connNum; connIdx < n && !isThereNonStereogenicHydrogen ;connIdx++){
          int connAtomIdx = conn[connIdx];
          long smirkLabel = invAtom[connAtomIdx];
          if(!atIsInRing[connAtomIdx]){
            for(int connIdx2 = connIdx + 1, n2 = connNum; connIdx2 < n2 && !isThereNonStereogenicHydrogen ;connIdx2++){
              int connAtomIdx2 = conn[connIdx2];
              if(!atIsInRing[connAtomIdx2] && smirkLabel == invAtom[connAtomIdx2]){
                isThereNonStereogenicHydrogen = true;
              }
            }  
          }
        }

        if(isThereNonStereogenicHydrogen){
          if(lp[atom] != 1){
            lp[atom] = 1;
          }
        }
      }
    }
    return lp;
	}
	
  /*
   * @: and @@: local parities
   */
	final boolean writeLocalParity(MoleculeGraph mol, int[] atomIndices, int[] ctab2smi, int[] customizedLocalParity) 
	{
		// Writes "@:" and then "@@:", listing SMILES positions. A local parity, or the
		// standardized one when given, counts only for parity type 1. Because a parity depends on
		// neighbour order, paritySign is compared over the neighbours' ctab indexes and over their
		// SMILES positions; if the two disagree, the parity flips with ^3. Carriers of removed
		// lone pairs follow each pass, using the parity recorded in preconvert.
		int[][] connTab = mol.getCtab();
		//@:0,1,2,
		int atomNum = atomIndices.length;
		boolean ok = false;
		int len = stringBuffer.length();
    stringBuffer.append("@:");
		for(int i = 0; i < atomNum; i++){
			int atomPos = atomIndices[i];
			int localParity = customizedLocalParity == null ? mol.getLocalParity(atomPos) : customizedLocalParity[atomPos];
			if(localParity != 0 && mol.getParityType(atomPos) != 1){
			  localParity = 0;
			}
			if(localParity != 0 && localParity != 3){
				boolean sequenceIsChanged = false;
				
				int[] conn = connTab[atomPos] ;
				if(conn.length == 4){
            int valA = ctab2smi[conn[0]];
            int valB = ctab2smi[conn[1]];
            int valC = ctab2smi[conn[2]];
            int valD = ctab2smi[conn[3]];
            sequenceIsChanged = (MolAtom.paritySign(conn[0], conn[1], conn[2], conn[3]) != MolAtom.paritySign(valA, valB, valC, valD));
				}else{
				  int valA = ctab2smi[conn[0]];
				  int valB = ctab2smi[conn[1]];
				  int valC = ctab2smi[conn[2]];
				  
				  // With three neighbours, Integer.MAX_VALUE is passed as the fourth argument of
				  // both calls, so only the order of the three real neighbours can make them
				  // differ.
				  sequenceIsChanged = (MolAtom.paritySign(conn[0], conn[1], conn[2], Integer.MAX_VALUE) != MolAtom.paritySign(valA, valB, valC, Integer.MAX_VALUE));
				}
				
				// A flip turns 1 into 2 and 2 into 1; for example, local parity 1 with a changed
				// neighbour order is written as "@@".
				int smiParity = sequenceIsChanged ? localParity ^ 3 : localParity;
				// An atom whose local parity equals the low two bits of its ordinary parity is not
				// listed.
				if(smiParity == 1 && localParity != (mol.getParity(atomPos) & 3)){
					stringBuffer.append(i +",");
					ok = true;
				}
			}
		}
		
    int lpNum = originalLPIdxAndParity == null ? 0 : originalLPIdxAndParity.length;
    for(int i = 0; i < lpNum; i++){
      int idxLPAndParity = originalLPIdxAndParity[i];
      int localParityLP = idxLPAndParity & LOCAL_PARITY_MASK;
      if(localParityLP != 0){
        localParityLP = localParityLP == PARITY_O ? 1 : localParityLP == PARITY_E ? 2 : 0;
        // The unpacked index is the carrying atom's index after lone pair removal, which is its
        // index in this graph. Its three remaining neighbours are compared the same way as for
        // other atoms.
        int atomPos = idxLPAndParity & LP_MASK;

        
        int[] conn = connTab[atomPos] ;
        int valA = ctab2smi[conn[0]];
        int valB = ctab2smi[conn[1]];
        int valC = ctab2smi[conn[2]];

        //the atom carrying the lone pair has 3 other neighbours
        boolean sequenceIsChanged = (MolAtom.paritySign(conn[0], conn[1], conn[2], Integer.MAX_VALUE  ) != MolAtom.paritySign(valA, valB, valC, Integer.MAX_VALUE));
        localParityLP = sequenceIsChanged ? localParityLP ^ 3 : localParityLP;
        
        if(localParityLP == 1){
          stringBuffer.append(ctab2smi[atomPos] +",");
          ok = true;
        }
      }
    }
		
		if(!ok) {
			stringBuffer.setLength(len); //cleaning @: sign
		}
		
    len = stringBuffer.length();
    boolean haz = false; 
    stringBuffer.append("@@:");
		for(int i = 0; i < atomNum; i++){
			int atomPos = atomIndices[i];
			int localParity = customizedLocalParity == null ? mol.getLocalParity(atomPos) : customizedLocalParity[atomPos];
			if(localParity != 0 && mol.getParityType(atomPos) != 1){
				localParity = 0;
			}
			// The "@@" pass masks the local parity to its two low bits before testing it, which
			// the "@" pass does not do.
			localParity &= 3;
			if(localParity != 0 && localParity != 3){
				boolean sequenceIsChanged = false;
				int[] conn = connTab[atomPos] ;
				if(conn.length == 4){
            int valA = ctab2smi[conn[0]];
            int valB = ctab2smi[conn[1]];
            int valC = ctab2smi[conn[2]];
            int valD = ctab2smi[conn[3]];
            sequenceIsChanged = (MolAtom.paritySign(conn[0], conn[1], conn[2], conn[3]  ) != MolAtom.paritySign(valA, valB, valC, valD));
				}else{
            int valA = ctab2smi[conn[0]];
            int valB = ctab2smi[conn[1]];
            int valC = ctab2smi[conn[2]];
				  sequenceIsChanged = (MolAtom.paritySign(conn[0], conn[1], conn[2], Integer.MAX_VALUE  ) != MolAtom.paritySign(valA, valB, valC, Integer.MAX_VALUE));
				}
				int smiParity = sequenceIsChanged ? localParity ^ 3 : localParity;
				if(smiParity == 2 && localParity != (mol.getParity(atomPos) & 3)){
					stringBuffer.append(i +",");
					haz = true;
				}
			}
		}
		
    for(int i = 0; i < lpNum; i++){
      int idxLPAndParity = originalLPIdxAndParity[i];
      int localParityLP = idxLPAndParity & LOCAL_PARITY_MASK;
      if(localParityLP != 0){
        int atomPos = idxLPAndParity & LP_MASK;
        localParityLP = localParityLP == PARITY_O ? 1 : localParityLP == PARITY_E ? 2 : 0;

        int[] conn = connTab[atomPos] ;
        int valA = ctab2smi[conn[0]];
        int valB = ctab2smi[conn[1]];
        int valC = ctab2smi[conn[2]];

        //the atom carrying the lone pair has 3 other neighbours
        boolean sequenceIsChanged = (MolAtom.paritySign(conn[0], conn[1], conn[2], Integer.MAX_VALUE  ) != MolAtom.paritySign(valA, valB, valC, Integer.MAX_VALUE));
        localParityLP = sequenceIsChanged ? localParityLP ^ 3 : localParityLP;
        
        if(localParityLP == 2){
          stringBuffer.append(ctab2smi[atomPos] +",");
          haz = true;
        }
      }
    }
    
		if(!haz) {
			stringBuffer.setLength(len); //cleaning @@: sign
		}
		
        
		// Reports success when either section was written.
		return ok || haz;
	}
	
	
	/**
	 * Radical values 1, 2, 6, 10 and 3 go to sections ^1: through ^5: in that order, each listing
	 * SMILES positions; a section with no atom is removed. Example: a single atom at position 2
	 * with radical value 6 gives "^3:2,".
	 */
	final boolean writeRadicals(MoleculeGraph mol, int[] atomIndices)
	{
		int atomNum = atomIndices.length;
		
    int len = stringBuffer.length();
    boolean ok1 = false;
    stringBuffer.append("^1:");
		for(int i = 0; i < atomNum; i++){
			MolAtom atom = mol.getAtom(atomIndices[i]);

			if(atom.getRadical() == 1){
				stringBuffer.append(i +",");
				ok1 = true;
			}
		}
		if(!ok1) {
			stringBuffer.setLength(len);
		}
		
    int len2 = stringBuffer.length();
    boolean ok2 = false;
    stringBuffer.append("^2:");
		for(int i = 0; i < atomNum; i++){
			MolAtom atom = mol.getAtom(atomIndices[i]);

			if(atom.getRadical() == 2){
				stringBuffer.append(i +",");
				ok2 = true;
			}
		}
		if(!ok2) {
			stringBuffer.setLength(len2);
		}
		
    int len3 = stringBuffer.length();
    boolean ok3 = false;
    stringBuffer.append("^3:");
		for(int i = 0; i < atomNum; i++){
			MolAtom atom = mol.getAtom(atomIndices[i]);

			if(atom.getRadical() == 6){
				stringBuffer.append(i +",");
				ok3 = true;
			}
		}
		if(!ok3) {
			stringBuffer.setLength(len3);
		}
		
    int len4 = stringBuffer.length();
    boolean ok4 = false;
    stringBuffer.append("^4:");
		for(int i = 0; i < atomNum; i++){
			MolAtom atom = mol.getAtom(atomIndices[i]);

			if(atom.getRadical() == 10){
				stringBuffer.append(i +",");
				ok4 = true;
			}
		}
		if(!ok4) {
			stringBuffer.setLength(len4);
		}
		
    int len5 = stringBuffer.length();
    boolean ok5 = false;
    stringBuffer.append("^5:");
		for(int i = 0; i < atomNum; i++){
			MolAtom atom = mol.getAtom(atomIndices[i]);

			if(atom.getRadical() == 3){
				stringBuffer.append(i +",");
				ok5 = true;
			}
		}
		if(!ok5) {
			stringBuffer.setLength(len5);
		}
		
		return ok1 || ok2 || ok3 || ok4 || ok5;
	}
	
	/**
	 * Writes the smiles index of the atom carrying each explicit lone pair.
	 */
	final boolean writeExplicitLonePair(MoleculeGraph mol, int[] ctab2smi)
	{
		//LP:1,4,
		boolean ok = false;
		// Needs originalLPIdxAndParity from preconvert; convert calls this only when preconvert
		// found explicit lone pairs. The parity bits are masked off before the ctab index is
		// mapped, and an atom with two lone pairs is listed twice, as in "LP:1,1,".
		int lpNum = originalLPIdxAndParity.length;
	  int len = stringBuffer.length();
    stringBuffer.append("LP:");
		for(int i = 0; i < lpNum; i++){
			int pos = ctab2smi[originalLPIdxAndParity[i] & LP_MASK];
			stringBuffer.append((pos)+",");
			ok = true;
		}
		if(!ok){
		  stringBuffer.setLength(len);
		}
		return ok;
	}
	
	final boolean writeImplicitLonePair(MoleculeGraph mol, int[] atomIndices)
	{
		//lp:1:1,
		boolean ok = false;
		// Lists "<SMILES position>:<electron property>" for every atom whose electron property is
		// above zero; an atom at position 2 with value 2 gives "lp:2:2,".
		int atomNum = atomIndices.length;
	
  int len = stringBuffer.length();
  stringBuffer.append("lp:");
		for(int i = 0; i < atomNum; i++){
			MolAtom atom = mol.getAtom(atomIndices[i]);
			int lpNum = atom.getElectronProp();
			if(lpNum > 0){
				stringBuffer.append(i + ":" + (atom.getElectronProp())+",");
				ok = true;
			}
		}
		if(!ok){
		  stringBuffer.setLength(len);
		}
		return ok;
	}
	
	/**
	 * Writes multicenter atoms (m:) and coordinate bonds (C:)
	 */
	final boolean writeCoordAndMultiCenter(MoleculeGraph mol, int[] atomIndices, int[] ctab2smi, int[] e2s)
	{
		int atomNum = atomIndices.length;
    // m:
		boolean ok = false;
		
    int beforeLen = stringBuffer.length();
    stringBuffer.append("m:");
    
    for(int i = 0; i < atomNum; i++){
      MolAtom atom = mol.getAtom(atomIndices[i]);

      // Each atom of atomic number 137 writes "<position>:" followed by the SMILES positions of
      // every atom in its containing multicenter sgroup, joined by '.' with the last '.' turned
      // into ','. For example, "m:5:1.2.3,". The graph must be a Molecule because of the cast.
      if(atom.getAtno() == 137){
        stringBuffer.append(i+":");
        Molecule m = (Molecule) mol;
        MulticenterSgroup multiSg = m.findContainingMulticenterSgroup(atom);
        if(multiSg != null){
          //write out according all atom
          int num = multiSg.getAtomCount();
          for(int a = 0; a < num; a++){
            MolAtom sgatom = multiSg.getAtom(a);
            int at = mol.indexOf(sgatom); 
            at = ctab2smi[at];
            stringBuffer.append(at +".");
          }
          stringBuffer.setCharAt(stringBuffer.length() - 1, ','); // "," instead of last '.'
          ok = true;
        }
      }
    }
    if(!ok){
      stringBuffer.setLength(beforeLen);
    }
    
    //EndAt1.bondIdx : grammar definition
    int beforeBondLen = stringBuffer.length(); //only this is kept
    boolean okBond = false;
    
	  int bondNum = mol.getBondCount();
    stringBuffer.append("C:");
  	for(int i = 0; i < bondNum; i++){
  		MolBond bond = mol.getBond(i);
  		
      // A coordinate bond is written as "<SMILES position of its first atom>.<SMILES bond
      // index>,", for example "C:4.3,".
      if(bond.isCoordinate()){ //code: coord bond writing
  			int ord = mol.indexOf(bond.getAtom1());
  			ord = ctab2smi[ord];
  			stringBuffer.append(ord+"." + e2s[i]+",");
  			
  			okBond = true;
  		}
  	}
  	if(!okBond){
      stringBuffer.setLength(beforeBondLen); //the beginning should be removed only
  	}
  	
    // Returns true when either the m: or the C: section was written.
    return ok |= okBond;
	}		
	
	
  /*
   * grammar: LN:[pos]:minRep.maxRep.outerAtom1.outerAtom2,
   */
  final boolean writeLinkNodes(MoleculeGraph mol, int[] atomIndices, int[] ctab2smi)
  {
    boolean ok = false;
    int len = stringBuffer.length();
    stringBuffer.append("LN:");
    int atomNum = atomIndices.length;
    for(int i = 0; i < atomNum; i++){
      MolAtom atom = mol.getAtom(atomIndices[i]);
      if(atom.isLinkNode()){
        stringBuffer.append(i + ":" + atom.getMinRepetitions() +
            "." + atom.getMaxRepetitions());
        
        //grammar:
        if(atom.getBondCount() == 2){
          stringBuffer.append(",");
        }else{
          int st1 = atom.getLinkNodeOuterAtom(0);
          // getLinkNodeOuterAtom gives a ligand index, which is turned into the ligand's ctab
          // index and then into its SMILES position.
          st1 = st1 >= 0 ? ctab2smi[mol.indexOf(atom.getLigand(st1))] : st1;
          int st2 = atom.getLinkNodeOuterAtom(1);
          st2 = st2 >= 0 ? ctab2smi[mol.indexOf(atom.getLigand(st2))] : st2;
          //one of atom2 or atom3 can be -1
          stringBuffer.append("."+ (st1 >= 0 ? "" + st1 : "") +
                                          "." + (st2 >= 0 ? "" + st2 : "") + ","
                                          );
        }
        ok = true;
      }
    }
    if(!ok){
      stringBuffer.setLength(len);
    }
    return ok;
  }	
	
  /*
   * Coordinate export
   */
  final boolean writeCoordinates(MoleculeGraph mol, int[] atomIndices, NumberFormat np){
    // Writes one "x,y,z" slot per SMILES atom, separated by ';'. A zero component is left empty
    // and an all-zero atom leaves an empty slot; only atoms, not lone pairs, make the section
    // count. Example: atoms at (1.5,0,0) and (0,0,0) build "(1.5,,;;", which becomes "(1.5,,;),".
    int alisNum = atomIndices.length;
    boolean ok = false;
    //(x0,y0,z0;x1,y1,z1;x2,y2,z2;x3,y3,z3;x4,y4,z4;),
    int len = stringBuffer.length();
    stringBuffer.append("(");
    for(int i = 0; i < alisNum; i++){
      MolAtom atom = mol.getAtom(atomIndices[i]);
      
      double x = atom.getX();
      double y = atom.getY();
      double z = atom.getZ();
      if(!isZero(x,y,z)){
        stringBuffer.append((x == 0.0 ? "" : np.format(x)) + ","
            + (y == 0.0 ? "" : np.format(y)) + ","
                + (z == 0.0 ? "" : np.format(z)) );
        ok = true;
      }
      stringBuffer.append(";");
    }
    // Lone pair coordinates take slots after all atom slots, in the order recorded by preconvert.
    if(writeLonePair && lpCoordinates != null){
      for(int i = 0; i < lpCoordinates.length; i++){
          double x = lpCoordinates[i][0];
          double y = lpCoordinates[i][1];
          double z = lpCoordinates[i][2];
          if(!isZero(x,y,z)){
            stringBuffer.append((x == 0.0 ? "" : np.format(x)) + ","
                + (y == 0.0 ? "" : np.format(y)) + ","
                    + (z == 0.0 ? "" : np.format(z)) );
          }
          stringBuffer.append(";");
      }        
    }
    int newLen = stringBuffer.length();
    if(!ok){
      stringBuffer.setLength(len);
      return ok;
    }

    //replace the last ; to )
    stringBuffer.setCharAt(newLen-1, ')');
    stringBuffer.append(","); //This must be the end
    return ok;
  }	

  /*
   * Data Sgroup 
   */
  final boolean writeDataSgroup(MoleculeGraph m, int[] atomIndices, NumberFormat np){
    // Only a Molecule carries sgroups here. convert passes ctab2smi as atomIndices, so in this
    // method the array maps ctab index to SMILES position, the reverse of the other writers. Each
    // type 10 sgroup adds "SgD:atoms:field:data:operator:units:tag:", an optional coordinate
    // field, and then ','.
    Molecule mol = null;
    if(m instanceof Molecule) mol = (Molecule) m;
    else return false;
    
    boolean ok = false;
    //grammar: SgD:atoms:field name:data:query operator:units:tag:(x,y),
    int len = stringBuffer.length();
    for(int sgIdx = 0, sgNum = mol.getSgroupCount(); sgIdx < sgNum; sgIdx++){
      Sgroup sgroup = mol.getSgroup(sgIdx);
      //SgD:24:NAME::::(8.16,-0.46)
      if(sgroup.getType() == 10){
        stringBuffer.append("SgD:");
        DataSgroup dataSg = (DataSgroup) sgroup;
        
        SelectionMolecule atoms = dataSg.getSgroupGraph();
        for(int atomIdx = 0, atomNum = atoms.getAtomCount(); atomIdx < atomNum; atomIdx++){
          int pos = mol.indexOf(atoms.getAtom(atomIdx));
          stringBuffer.append(atomIndices[pos]);
          if(atomIdx < atomNum-1) stringBuffer.append(",");
          else stringBuffer.append(":");
        }
        
        // The field name and data lines are escaped so that separators inside them cannot end a
        // field early.
        appendEscapedString(stringBuffer, dataSg.getFieldName());
        stringBuffer.append(":");
        // A line break between data lines is written as the entity "&#10;", the same form
        // appendEscapedChar uses, so multi-line data stays inside a single field.
        String newlineEntity =  "&#" + Integer.toString(10) + ';';
        for(int dataIdx = 0, dataNum = dataSg.getDataLineCount(); dataIdx < dataNum; dataIdx++){
          appendEscapedString(stringBuffer, dataSg.getDataLine(dataIdx));
          if(dataIdx < dataNum-1) {
            stringBuffer.append(newlineEntity);
          }
        }
        stringBuffer.append(":");

        String queryCode = dataSg.getQueryOp();
        if(queryCode != null) stringBuffer.append(queryCode);
        stringBuffer.append(":");
        String fieldDisplayUnits = dataSg.getUnits();
        if(fieldDisplayUnits != null) stringBuffer.append(fieldDisplayUnits);
        
        stringBuffer.append(":");
        // A space tag means no tag is written, leaving the field empty.
        char placementCode = dataSg.getTag();
        if(placementCode != ' ') stringBuffer.append(placementCode);
        
        stringBuffer.append(":");
        // The coordinate field appears only when coordinates are written. An attached sgroup
        // writes "(-1)", a detached one writes its absolute "(x,y)", and both zero gives "()".
        if(writeCoordinates){
            stringBuffer.append("(");
            if(!dataSg.isDataDetached()) stringBuffer.append("-1");
            else{
              DPoint3 coord = dataSg.getAbsoluteXY();
              double x = coord.x;
              double y = coord.y;
              if(!isZero(x,y, 0) && np != null){
                stringBuffer.append((x == 0.0 ? "" : np.format(x)) + ","
                                  + (y == 0.0 ? "" : np.format(y)) ); 
              }
            }
            stringBuffer.append(")");
        }
        
        stringBuffer.append(",");
        ok |= true;
      } 
    }
    if(!ok){
      stringBuffer.setLength(len);
    }
    return ok;
  }	  
  
	/**
	 * Shifts entries by position, assuming positions are ordered reactants, agents, products. The
	 * agentBondNum entries after the reactant bonds gain productBondNum, and later entries lose
	 * agentBondNum. If entry b starts as b, the values then follow reactant, product, agent order.
	 */
	static final void correctSmiBondIdx(int[] smiBondIdx, RxnMolecule rxn)
	{
		int reactantBondNum = 0;
		int productBondNum = 0;
		int agentBondNum = 0;
		for(int i = 0, rnum = rxn.getReactantCount(); i < rnum; i++){
			reactantBondNum += rxn.getReactant(i).getBondCount();
		}
		
		for(int i = 0, pnum = rxn.getProductCount(); i < pnum; i++){
			productBondNum += rxn.getProduct(i).getBondCount();
		}		
		
		for(int i = 0, anum = rxn.getAgentCount(); i < anum; i++){
			agentBondNum += rxn.getAgent(i).getBondCount();
		}
		
		for(int b = 0; b < smiBondIdx.length; b++){
			if(b >= reactantBondNum){
				if(b < (reactantBondNum + agentBondNum)){
					smiBondIdx[b] += productBondNum;
				} else{
					smiBondIdx[b] -= agentBondNum;
				}
			}
		}
	}
	
	
	/**
	 * The same block shift as correctSmiBondIdx, applied to atom counts.
	 */
	static final void correctSmiAtomIdx(int[] smiAtomIdx, RxnMolecule rxn)
	{
		int reactantAtomNum = 0;
		int productAtomNum = 0;
		int agentAtomNum = 0;
		
		for(int i = 0, rnum = rxn.getReactantCount(); i < rnum; i++){
			reactantAtomNum += rxn.getReactant(i).getAtomCount();
		}
		
		for(int i = 0, pnum = rxn.getProductCount(); i < pnum; i++){
			productAtomNum += rxn.getProduct(i).getAtomCount();
		}		
		
		for(int i = 0, anum = rxn.getAgentCount(); i < anum; i++){
			agentAtomNum += rxn.getAgent(i).getAtomCount();
		}
		
		for(int a = 0; a < smiAtomIdx.length; a++){
			if(a >= reactantAtomNum){
				if(a < (reactantAtomNum + agentAtomNum)){
					smiAtomIdx[a] += productAtomNum;
				} else{
					smiAtomIdx[a] -= agentAtomNum;
				}
			}
		}
	}
	
	
	/**
	 * Builds the shift from scratch, mapping reactant, agent, product atom order to reactant,
	 * product, agent order. Example: 2 reactant, 1 agent and 3 product atoms give [0, 1, 5, 2, 3,
	 * 4].
	 */
	static final int[] smiAtomIdxConv(RxnMolecule rxn)
	{
		int atomNum = rxn.getAtomCount();
		int[] smiAtomIdx = new int[atomNum];
		int reactantAtomNum = 0;
		int productAtomNum = 0;
		int agentAtomNum = 0;
		
		for(int i = 0, rnum = rxn.getReactantCount(); i < rnum; i++){
			reactantAtomNum += rxn.getReactant(i).getAtomCount();
		}
		
		for(int i = 0, pnum = rxn.getProductCount(); i < pnum; i++){
			productAtomNum += rxn.getProduct(i).getAtomCount();
		}		
		
		for(int i = 0, anum = rxn.getAgentCount(); i < anum; i++){
			agentAtomNum += rxn.getAgent(i).getAtomCount();
		}
		
		for(int a = 0; a < atomNum; a++){
			if(a < reactantAtomNum){
			  smiAtomIdx[a] = a;
			}else{
				if(a < (reactantAtomNum + agentAtomNum)){
				  smiAtomIdx[a] = a + productAtomNum;
				} else{
				  smiAtomIdx[a] =a - agentAtomNum;
				}
			}
		}
		return smiAtomIdx;
	}
	
  /**
   * An exact comparison, under which -0.0 also counts as zero.
   */
  private static final boolean isZero(double x, double y, double z) {
    return x == 0 && y == 0 && z == 0 ? true : false;
  }
  
  static final void throwMolExportExceptionSMILES(MoleculeGraph mol) throws MolExportException
  {
    // The message shows the structure rendered with toFormat("smarts:S"), so mol has to be a
    // Molecule.
    throw new MolExportException( 
        "\nSome features of "+ 
                  ((Molecule) mol).toFormat("smarts:S")+
                  " cannot be converted to cxsmiles."+
                  " Try cxsmarts format.");
  }  
  
  /**
   * Data values are escaped so separators such as ':', ',', ';' and '|' cannot end a field early;
   * letters, digits and the listed punctuation pass through, any other char becomes a decimal
   * entity, so ':' is written as "&#58;". A null string appends nothing.
   */
  static final void appendEscapedString(StringBuffer buffer, String str)
  {
    if(str == null) return;
    for(int i = 0; i < str.length(); i++){
      appendEscapedChar(buffer, str.charAt(i));
    }
  }
  
  /**
   * Characters outside the allowed set become "&#" plus the decimal char value plus ';', so ';'
   * gives "&#59;" and '&' itself gives "&#38;". Each UTF-16 char is handled on its own, so a
   * character outside the Basic Multilingual Plane becomes two entities.
   */
  private static final void appendEscapedChar(StringBuffer buffer, char ch)
  {
    if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
        || (ch >= '0' && ch <= '9')
        || " ><\"!@#$%()[]{}./\\?-+*^_~=".indexOf(ch)>=0)  {
      buffer.append(ch);
    } else {
      buffer.append("&#");
      buffer.append(Integer.toString(ch));
      buffer.append(';');
    }
  }
  
  /*
   * Needs double export if all stereo atoms are in the same OR group, or there are
   * no stereo groups and the stereo is not absolute
   */
  static final private boolean needDoubleExport(MoleculeGraph mol){
    // Only atoms with parity 1 or 2 are examined. Each must be ungrouped (type 0) or in an OR
    // group (type 2) with a positive number, and every OR atom must share one number; anything
    // else returns false at once. The result is true when such an OR group exists, or when no atom
    // is grouped but parities exist and the molecule is not flagged absolute.
    int atomNum = mol.getAtomCount();
    int orGroupNum = -1;
    boolean parInfoAvailable = false; 
    
    for(int i = 0; i < atomNum; i++){
      int chirFlag = mol.getParity(i);
      if(chirFlag == 1 || chirFlag == 2){
        parInfoAvailable = true;
        MolAtom atom = mol.getAtom(i);
        int stereoGroupType = atom.getStereoGroupType();
        if(stereoGroupType == 2){
          int stereoGroupNum = atom.getStereoGroupNumber();
          if(stereoGroupNum <= 0) {
            return false;
          }else if(orGroupNum == -1){
            orGroupNum = stereoGroupNum;
          } else if(orGroupNum != stereoGroupNum){
            return false;
          }
          if(atom.getStereoGroupType() != 2) return false;
        } else if(stereoGroupType != 0){
          return false;
        }
      }
    }
    if(orGroupNum > 0) return true;
    else if(!mol.isAbsStereo() && parInfoAvailable){
      return true;
    }
    return false;
  }
  
  static final private Molecule createMirrorImage(Molecule m) 
  {
    // Works on a clone, so the input is unchanged. For dimension 0 it flips flag values 1 and 2
    // (via ^3 within mask 7); otherwise it applies a CTransform3D whose m00 and m22 entries are
    // -1.
    Molecule mol = (Molecule) m.clone();
    int dim = mol.getDim();
    if(dim == 0){
      int atomNum = mol.getAtomCount();
      for(int i = 0; i < atomNum; i++){
        MolAtom atom = mol.getAtom(i);
        int flags = atom.getFlags() & 7;
        if(flags == 1 || flags == 2){
          atom.setFlags(flags ^ 3, 7);
        }
      }
    }else{
      CTransform3D mir = new CTransform3D();
      mir.m00 = -1.0;
      mir.m22 = -1.0;
      mol.transform(mir);
    }
    return mol;
  }
}
