package beldetia.marvin.alignment;

import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.modelling.mm.Dreiding;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

/**
 * Abstract parent class for coloring class of {@link Node} classes.
 * Nodes can be labelled with shape type which can consist of more
 * than one atom type. Coloring is usualy corresponds to pharmacophore possition
 * or atom type of the first atom.
 */

public abstract class NodeColor implements Serializable {


	/**
	 * Created lazily by the first addWeight call, so null means no weights were ever added.
	 */
	private Vector<UserAdded> user;

	/**
	 * Defaults to scoring 1 only for pairs that isSameType accepts and 0 otherwise.
	 */
	private ColorNotSpecifiedCase notSpec=ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;

	private ColoringScheme scheme;

	/**
	 * Reserved for shape type labels. See {@link Pharmacophore3D}
	 */
	public final static int SHAPE=Pharmacophore3D.SHAPE;

	/**
	 * Factory method to create instance of subclasses of NodeColor.
	 * @param sch Used coloring scheme.
	 * @return Instance of subclass of NodeColor
	 */
	public static NodeColor create(ColoringScheme sch) {
		// Each scheme maps to exactly one subclass; any other value, null included, ends in the
		// exception below.
		if(sch == ColoringScheme.ATOM_TYPES)
			return new AtomTypeColoring(sch);
		if(sch == ColoringScheme.EXTENDED_ATOMTYPES)
			return new ExtendedAtomColoring(sch);
		if(sch == ColoringScheme.PHARMACOPHORE)
			return new PharmacophoreColoring(sch);
		if(sch == ColoringScheme.SAME)
			return new SameColoring(sch);
		throw new IllegalArgumentException("Invalid ColoringScheme.");
	}

	private NodeColor(ColoringScheme sch) {
		this.scheme=sch;

        // Extended atom types use codes up to 60, so ring-center and shape codes must lie above
        // that range or they would be read as atom types.
        if(Pharmacophore3D.AROMATIC_RINGCENTER<=60 || Pharmacophore3D.ALIPHATIC_RINGCENTER<=60 || Pharmacophore3D.SHAPE<=60)
				throw new UnsupportedOperationException("Extended atomtype conflicts with RingCenters or shape types");
	}

	public ColoringScheme getScheme() {
		return scheme;
	}

	/**
	 * Shape labelling adds SHAPE to a type, so it is reversible only while type is below SHAPE.
	 */
	int labelWithShape(int type) {
		return type+SHAPE;
	}

	public boolean isShapeLabelled(int type) {
		// Only values in [SHAPE, 2*SHAPE) count as shape labelled, which matches labelWithShape
		// for types in [0, SHAPE).
		if((type-SHAPE)>=0 && (type-SHAPE)<SHAPE)
			return true;
		return false;
	}

	/**
	 * Returns true of type is aromatic ring center.
	 * @param type Type to be tested.
	 * @return Returns true of type is aromatic ring center.
	 */
	public static boolean isAromaticRingCenter(int type) {
        return type==Pharmacophore3D.AROMATIC_RINGCENTER;
	}

	/**
	 * Returns true of type is aliphatic ring center.
	 * @param type Type to be tested.
	 * @return Returns true of type is aliphatic ring center.
	 */
	public static boolean isAliphaticRingCenter(int type) {
        return type==Pharmacophore3D.ALIPHATIC_RINGCENTER;
	}

	/**
	 * A value outside the shape range is returned as it is, so calling this twice does no harm.
	 */
	public int withoutShapeLabel(int type) {
		if(isShapeLabelled(type))
			return type-SHAPE;
		return type;
	}

	/**
	 * Defines the weight of interaction of two nodest against their type.
	 * @param first Type of first node.
	 * @param second Type of second node.
	 * @param weight Weight to be contributed to the contibution of total sum of
	 * weights to be multiplied as contribution of differences of vectors of nodes.
	 */

	public void addWeight(int first,int second,double weight) {
		// The pairs are kept in insertion order, and getWeight returns the first match, so an
		// earlier pair wins over a later duplicate.
		if(user==null)
			user=new Vector<UserAdded>();
		user.add(new UserAdded(first,second,weight));
	}

	public void setNotSpec(ColorNotSpecifiedCase notSpec) {
		this.notSpec=notSpec;
	}

	/**
	 * Returns the weight of interaction of two types.
	 * @param type1 Type of first atom.
	 * @param type2 Type of second atom
	 * @return Weight of interaction type1 and type2 atoms.
	 * @throws AlignmentException if notSpec is set DENY_IF_NOT_SPECIFIED and
	 * where the weights are not specified by function {@link NodeColor#addWeight}
	 */
	public double getWeight(int type1,int type2) throws AlignmentException {
		// With DENY_IF_NOT_SPECIFIED, throwing needs only that addWeight was never called; once
		// any weight exists, an unmatched pair falls through and gets 0.
		if(notSpec == ColorNotSpecifiedCase.DENY_IF_NOT_SPECIFIED && user==null)
			throw new AlignmentException();
		if(user!=null)
			for (UserAdded a : user)
				if(isSameType(a.type1, type1) && isSameType(a.type2, type2))
					return a.weight;
		// Under any setting other than ACCEPT_ONLY_SAME, a pair that no user weight covers gets 0
		// even when both types are the same.
		if(notSpec == ColorNotSpecifiedCase.ACCEPT_ONLY_SAME && isSameType(type1, type2))
				return 1;
		return 0;
	}

	/**
	 * Fill in specified bitset to mark atoms of same atom type as one used.
	 * @param b
	 * @param type
	 */
	abstract BitSet markSingleTypes(BitSet b,int type);

	/**
	 * Returns true of the specified atom type however it effects sign or type.
	 * Usefull when comparing nodes type, but we whant them be same type of not.
	 * @param type
	 * @return
	 */
	public abstract boolean isSelected(int type);

	/**
	 * Returns true of the two specified type represenst same things.
	 * @param first
	 * @param second
	 */
	public abstract boolean isSameType(int first,int second);

	/**
	 * Returns the name of coloring scheme
	 * @return name
	 */
	public abstract String getLabel();

	/**
	 * Returns true of the two specified type is same, or both them are shape type.
	 * @param first
	 * @param second
	 * @return
	 */
	public boolean isSameTypeOrBothShapeLabelled(int first,int second) {
		// Two shape-labelled nodes count as equal here even when their own types differ.
		if(isSameType(first, second))
			return true;
		if(isShapeLabelled(first) && isShapeLabelled(second))
			return true;
		return false;
	}

	public abstract String typeLabel(int type);

	private static class UserAdded {
		int type1,type2;
		double weight;

		public UserAdded(int type1, int type2, double weight) {
			super();
			this.type1 = type1;
			this.type2 = type2;
			this.weight = weight;
		}
	}

	public static class SameColoring extends NodeColor {

		public SameColoring(ColoringScheme sch) {
			super(sch);
		}

		@Override
		public boolean isSelected(int t) {
			if (isShapeLabelled(t) || NodeColor.isAliphaticRingCenter(t) || NodeColor.isAromaticRingCenter(t))
				return true;
			return false;
		}

		@Override
		public boolean isSameType(int first, int second) {
			// Every pair counts as the same type, so under this scheme only the shape, ring-center
			// and user weights tell nodes apart.
			return true;
		}

		@Override
		BitSet markSingleTypes(BitSet b, int type) {
			// The shape label is removed first, so a labelled and an unlabelled node of one type
			// set the same bit.
			if(isShapeLabelled(type))
				type=type-SHAPE;
			b.set(type,true);
			return b;
		}

		@Override
		public String typeLabel(int type) {
			String s1="";
			if(isShapeLabelled(type)) s1+=";SHAPE";
			return s1;
		}

		@Override
		public String getLabel() {
			return "same";
		}
	}

	/**
	 * Uses {@link Pharmacophore3D} nodes as coloring scheme.
	 */
	public static class PharmacophoreColoring extends NodeColor {

		public PharmacophoreColoring(ColoringScheme sch) {
			super(sch);
		}

		@Override
		int labelWithShape(int type) {
			return Pharmacophore3D.labelWithShape(type);
		}

		@Override
		public boolean isShapeLabelled(int type) {
			return Pharmacophore3D.isShape(type);
		}

		@Override
		public int withoutShapeLabel(int type) {
			return Pharmacophore3D.withoutType(type, SHAPE);
		}

		public boolean isSelected(int t) {
			// -1 is the value that marks a node as not selected.
			if(t==-1)
				return false;
			if (isShapeLabelled(t) || NodeColor.isAliphaticRingCenter(t) || NodeColor.isAromaticRingCenter(t))
				return true;
			// A type is selected when it holds all the bits of at least one of the donor,
			// acceptor, positive or negative flags.
			if((t & Pharmacophore3D.DONR) == Pharmacophore3D.DONR ||
			   (t & Pharmacophore3D.ACCP) == Pharmacophore3D.ACCP ||
               (t & Pharmacophore3D.POS) == Pharmacophore3D.POS ||
               (t & Pharmacophore3D.NEG) == Pharmacophore3D.NEG)
				return true;
			else return false;
		}

		@Override
		public boolean isSameType(int first, int second) {
			// Types match when, after the shape bit is removed, they share at least one flag bit;
			// a donor-acceptor and a plain acceptor therefore match.
			if((Pharmacophore3D.withoutType(first, SHAPE) & Pharmacophore3D.withoutType(second, SHAPE))>0)
				return true;
			else return false;
		}

		@Override
		BitSet markSingleTypes(BitSet b, int type) {
			// One bit is set per flag the type holds, indexed by the flag value itself, so a
			// combined type marks several bits.
			int type2=Pharmacophore3D.withoutType(type, SHAPE);
			mark(Pharmacophore3D.ACCP, type2, b);
			mark(Pharmacophore3D.AROMATIC_ATOM, type2, b);
			mark(Pharmacophore3D.DONR, type2, b);
			mark(Pharmacophore3D.H, type2, b);
			mark(Pharmacophore3D.HYDR, type2, b);
			mark(Pharmacophore3D.LP, type2, b);
			mark(Pharmacophore3D.NEG, type2, b);
			mark(Pharmacophore3D.POS, type2, b);
			return b;
		}

		private void mark(int itype,int type,BitSet b) {
			if((type&itype)==itype)
				b.set(itype,true);
		}

		@Override
		public String typeLabel(int type) {
			String s=Pharmacophore3D.typeLabel(type);
			if(isShapeLabelled(type)) s+=";SHAPE";
			return s;
		}

		@Override
		public String getLabel() {
			return "pharmacophore types";
		}
	}
	/**
	 * Coloring scheme by atomic number; selects only the atoms N, O, F, P, S and Cl.
	 */
	public static class AtomTypeColoring extends NodeColor {


		public AtomTypeColoring(ColoringScheme sch) {
			super(sch);
		}

		@Override
		public boolean isSelected(int t) {
			if(isShapeLabelled(t) || NodeColor.isAliphaticRingCenter(t) || NodeColor.isAromaticRingCenter(t))
				return true;
			switch(t) {
			// Atomic numbers of N, O, F, P, S and Cl.
			case 7 : return true;
			case 8 : return true;
			case 9 : return true;
			case 15 : return true;
			case 16 : return true;
			case 17 : return true;
			default : return false;
			}
		}

		@Override
		public boolean isSameType(int f, int s) {
			if(isShapeLabelled(f))
				f=f-SHAPE;
			if(isShapeLabelled(s))
				s=s-SHAPE;
			return f==s;
		}

		BitSet markSingleTypes(BitSet b,int type) {
			if(isShapeLabelled(type))
				type=type-SHAPE;
			b.set(type,true);
			return b;
		}

		@Override
		public String typeLabel(int type) {
			String s1="";
			// Only the selected elements get a name; any other atomic number gives an empty label
			// before the shape suffix.
			switch (type) {
			case 17 : s1= "Cl"; break;
			case 9 : s1= "F"; break;
			case 7 : s1= "N"; break;
			case 8 : s1= "O"; break;
			case 15 : s1= "P"; break;
			case 16 : s1= "S"; break;
			}
			// The switch sees the raw value, so a shape-labelled atom gets only ";SHAPE" with no
			// element name.
			if(isShapeLabelled(type)) s1+=";SHAPE";
			return s1;
		}

		@Override
		public String getLabel() {
			return "atom types";
		}
	}

	/**
	 * Use all caregories in Dreiding typing as an own colors. No real-valued
	 * counter is used as coloring member are some nonequivalent atoms.
	 */
	public static class ExtendedAtomColoring extends NodeColor {

		public ExtendedAtomColoring(ColoringScheme sch) {
			super(sch);
		}

		public boolean isSelected(int t) {
			if(t==-1)
				return false;
			if (isShapeLabelled(t) || NodeColor.isAliphaticRingCenter(t) || NodeColor.isAromaticRingCenter(t))
				return true;
			// The selected type codes are the ones that Dreiding.getDreidingAtomTypeLabel
			// interprets.
			switch(t) {
			case 12 : return true;
			case 11 : return true;
			case 9 : return true;
			case 10 : return true;
			case 16 : return true;
			case 15 : return true;
			case 13 : return true;
			case 14 : return true;
			case 59 : return true;
			case 20 : return true;
			case 56 : return true;
			case 21 : return true;
			case 43 : return true;
			case 17 : return true;
			case 22 : return true;
			default : return false;
			}
		}

		public boolean isSameType(int f, int s) {
			if(isShapeLabelled(f))
				f=f-SHAPE;
			if(isShapeLabelled(s))
				s=s-SHAPE;
			return f==s;
		}

		int getTypeWithoutShapeLabel(Node n) {
			int i=n.getType();
			if(isShapeLabelled(i))
				return i-SHAPE;
			return i;
		}

		public String typeLabel(int type) {
			// Ring centers are checked first because they are not Dreiding types.
			if(isAliphaticRingCenter(type)) return "ALIPHRINGC";
			if(isAromaticRingCenter(type)) return "AROMRINGC";
			String label = Dreiding.getDreidingAtomTypeLabel(withoutShapeLabel(type));
			if(isShapeLabelled(type)) label+=";SHAPE";
			return label;
		}

		BitSet markSingleTypes(BitSet b,int i) {
			if(isShapeLabelled(i))
				i=i-SHAPE;
			b.set(i,true);
			return b;
		}

		@Override
		public String getLabel() {
			return "extended atom types";
		}
	}
}
