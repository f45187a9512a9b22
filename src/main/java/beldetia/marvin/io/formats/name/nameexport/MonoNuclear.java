/*
 * Builds the name of a part made of a single atom, always read as atom 0 of the part's molecule.
 * getName puts together an optional lambda valence prefix, a modifier prefix for atoms other than
 * hydrogen, and the body from mononuclearName. mononuclearName tries rules in a fixed order and
 * returns at the first match: hydrogen isotopes, a few cations, parent hydride names, halide
 * anions, generic "(n+) ion" names, and finally baseName. The shared static
 * SubmoleculeBuilder.globalMolecule decides whether the part counts as fragmented and whether the
 * whole molecule has several fragments.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Name generator for mononuclear parts.
 */
public class MonoNuclear extends Part
{
    MonoNuclear(Molecule m)
    {
        super(m);
    }

	/**
	 * Every query in this class goes through this atom, index 0 of the part's molecule.
	 */
	private MolAtom atom()
    {
	    return originalMolecule.getAtom(0);
    }

	int getCharge()
	{
		return atom().getCharge();
	}
	
    boolean isSalt()
    {
        // True for any element except carbon, for example nitrogen or chlorine.
        return atom().getAtno() != Element.C;
    }
    
    boolean isAminoAcid()
    {
	    return AminoAcid.isAminoAcid(atom());
    }
    
    @Override
    String getName()
    {
        MolAtom a = atom();
        int atno = a.getAtno();
        // Amino acid pseudo atoms are forced to one radical, so baseName later receives
        // substituent = true and returns AminoAcid.acylName.
        int radicals = Chem.radicalCount(a, true);
        if (AminoAcid.isAminoAcid(a))
            radicals = 1;

        StringBuffer sb = new StringBuffer();
        // A non-standard bonding number gives a lambda prefix, and that prefix also marks the part
        // as fragmented.
        if (Chem.hasNonStandardBondingNumber(a))
            HeteroAnalyser.printLambda(Chem.getRealValence(a), sb);
        boolean fragmented = false;
        if (sb.length() > 0)
        {
            sb.append('-');
            fragmented = true;
        }
        // This is a reference comparison: a part molecule other than the global molecule counts as
        // fragmented, so a neutral N becomes "amine" instead of "ammonia".
        if (SubmoleculeBuilder.globalMolecule != originalMolecule)
            fragmented = true;
        
        if (a.getAtno() != Element.H)
        {
            Modifiers modifiers = new Modifiers(this);
            SimplePart.analyseAtoms(originalMolecule, modifiers);
            modifiers.printPrefix(null, null, sb);
        }
        
        // The salt argument here is "the whole molecule has more than one fragment", not isSalt().
        String result = mononuclearName(a, radicals, a.getCharge(), 
        		fragmented, SubmoleculeBuilder.globalMolecule.getFragCount() > 1);
        if (sb.length() == 0)
            return result;
        
        sb.append(result);
        return sb.toString();
    }
    
    static String mononuclearName(MolAtom a, int radicals
    		, int charge, boolean fragmented, boolean salt)
    {
        int atno = a.getAtno();
        int group = PeriodicSystem.getColumn(atno);

        // hydrogen and isotopes        
        if (atno == Element.H)
        {
            // Mass number 0 means no isotope was given. Charges outside -1..1 leave these switches
            // and continue with the rules below.
            switch (a.getMassno()) 
            {
            case 1: // protium
                switch (charge) 
                {
                case -1: return "protide";
                case 1: return "proton";
                case 0: return "protium";
                }
                break;
            case 2: //deuterium
                switch (charge) 
                {
                case -1: return "deuteride";
                case 1: return "deuteron";
                case 0: return "deuterium";
                }
                break;
            case 3: // tritium
                switch (charge) 
                {
                case -1: return "tritide";
                case 1: return "triton";
                case 0: return "tritium";
                }
                break;
            case 0:
                if (charge == 0)
                    return "hydrogen";
                
                switch (charge)
                {
                case -1: return "hydride";
                case 1:
                	// A bare proton in a multi-fragment molecule is named "hydrogen"; otherwise it
                	// is named "hydron".
                	if (salt)
                	    return "hydrogen";
                    return "hydron";
                }
                break;
            default: throw new IUPACNamer.Failure("Unknown hydrogen isotope: "
                    + a.getMassno());
            }
        }
        
        // simple cations
        if (radicals == 0 && charge > 0)
        {
            // These names apply only to ions without radicals. N+ becomes "ammonium" only when
            // salt is set; otherwise it falls through to the hydride rules.
            if (charge == 1)
                switch (atno)
                {
                case Element.Na:
                    return "sodium";
                case Element.K:
                    return "potassium";
                case Element.N:
                    if (salt)
                        return "ammonium";
                    break;
                }
            
            if (charge == 2 && atno == Element.Ca)
                return "calcium";
        }

        // atomhydride names
        boolean charged = radicals != 0 || charge != 0;
        // For a neutral, unfragmented N the result is "ammonia". With charge +1, charged is true
        // and the result is "azane". If it is only fragmented, the result is "amine".
        boolean modified = fragmented || charged;
        String result = null;
        switch (atno)
        {
        case Element.C:
            // The stem "meth" needs radicals and a charge of 0 or 1; any other case keeps
            // "methane".
            result = radicals > 0 && charge >= 0 && charge <= 1 
                    ? "meth" : "methane"; 
            break;
        case Element.N:
            if (!modified)
                return "ammonia";
            
            result = !charged && a.getCharge() < 2 ? "amine" : "azane"; 
            break;
        case Element.O:
            // Neutral O without radicals in a multi-fragment molecule is named "hydrate".
            if (salt && radicals == 0 && charge == 0)
                return "hydrate";

            if (!modified)
                return "water";
            
            result = "oxidan";
            break;
        case Element.S:
            if (!modified)
                return "hydrogen sulfide";
            break;
        case Element.Se:
            if (!modified)
                return "hydrogen selenide";
            result = "selan";
            break;
        case Element.Te:
            if (!modified)
                return "hydrogen telluride";
            result = "tellane";
            break;
        case Element.F:
            if (!modified)
                return "hydrogen fluoride";
            break;
        case Element.Cl:
            if (!modified)
                return "hydrogen chloride";
            break;
        case Element.I:
            if (!modified)
                return "hydrogen iodide";
            break;
        case Element.Br:
            if (!modified)
                return "hydrogen bromide";
            break;
        case Element.Si:
        case Element.Ge:
        case Element.Sn:
        case Element.Pb:
            // A neutral radical of Si, Ge, Sn or Pb uses its prefix without the last letter. Other
            // cases stay null and end up in baseName.
            if (radicals != 0 && charge == 0) 
            {
                String prefix = Chem.aPrefixForAtom(atno);
                result = prefix.substring(0, prefix.length()-1);
            }
        }
            
            
            
        // halide anions
        if (result == null && group == 17
                && (salt || charge < 0))
        {
            result = Chem.aPrefixForAtom(atno);
            if (result != null)
            {
                result = result.substring(0, result.length() - 1);
                if (charge == 0)
                {
                    result = "hydro" + result;
                    charge = -1;
                    a.setCharge(-1);
                }
            }
        }
        
        // generic charged ions
    	if (result == null && charge > 0 
    			&& (charge > 1 || group < 13 || group > 17))
    	{
            String name = MolAtom.nameOf(atno).toLowerCase().intern();
            if (radicals == 1) 
                name = Chem.elementNameAsSubstituent(name);
    	    return name + "(" + charge + "+) ion";
    	}
    	
    	if (result == null)
    	{
    	    result = baseName(a, null, radicals == 1, modified, salt);
    	}
    	
        // If Chem.suffix gives null, the name is returned as is; otherwise the ending is joined on
        // with appendRemovingVowel.
        String ending = Chem.suffix(a, a, true, true);
        if (ending == null)
            return result;        
        
        StringBuffer sb = new StringBuffer(result);        
        Util.appendRemovingVowel(ending, sb);
        return sb.toString();        
    }
	
    /** Returns the parent hydride or element name of a single atom. */
    static String baseName(MolAtom a, Modifiers modifiers, boolean substituent
            , boolean appendAne, boolean salt)
    {
        int atno = a.getAtno();
        
        // Fixed parent hydride names win over the group-based rule below.
        switch (atno) {
        case Element.C:
            return "methane";
        case Element.O:
            return "oxidane";
        case Element.Al:
            return "alumane";
        case Element.In:
            return "indigane";
        case Element.S:
            return "sulfane";
        case Element.Se:
            return "selane";
        case Element.Te:
            return "tellane";
        case Element.Po:
            return "polane";
        case Element.Bi:
            return "bismuthane";
            
        case Element.N: 
            return a.getCharge() < 2 ? "amine" : "azane";
        case 135: { // amino acid or coenzyme A pseudo atom
            String result = AminoAcid.getAminoAcidName(a);
            if (result != null)
                return substituent ? AminoAcid.acylName(a) : result;
            if (Canonicalizer.isCoA(a))
                return "-CoA";
            break;
            }
        case 137:
            throw new IUPACNamer.UnsupportedError("multicenter");        
        }
        
        // Atom numbers above Mt are rejected only after the pseudo-atom cases have been checked.
        if (atno > Element.Mt)
            throw new IUPACNamer.UnsupportedError("unknown pseudo-atom #" + atno);

        String result = null;
        int group = PeriodicSystem.getColumn(atno);    
        
        // Groups 13 to 17 use the element prefix plus "ne". A null prefix falls through to the
        // element name.
        if (group >= 13 && group <= 17)
        {
            result = Chem.aPrefixForAtom(atno);
            if (result != null)
                result = result + "ne";
        }
            
        if (result == null)
        {
            result = MolAtom.nameOf(atno).toLowerCase().intern();
            
            // The substituent form also tells modifiers not to print an ending.
            if (substituent)
            {
                result = Chem.elementNameAsSubstituent(result);
                if (modifiers != null)
                    modifiers.noPrintedEnding();
            }
        }

        return result;
    }
}
