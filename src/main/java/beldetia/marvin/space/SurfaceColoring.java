/*
 * Colors a molecular surface from the atoms of a list of molecules in three stages. An AtomEntries
 * assigns atoms to the surface, optionally with a grid step. A WeightedValues then turns an atom
 * property into one value per surface point. Finally a PropertyMapper turns those values into
 * colors on the surface. The class only wires these three objects together and forwards settings
 * to them, so every coloring run must call the stages in that order. The constant groups below are
 * the mode codes handed on to those objects.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.grid.AtomEntries;
import beldetia.marvin.space.grid.PropertyMapper;
import beldetia.marvin.space.grid.WeightedValues;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MoleculeIterators;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SurfaceColoring {

   /**
    * Atom radius modes used for entry assignment; they share the codes 1 to 3 with the
    * DISTANCE_FROM modes, so setEnrtyRadiusMode can pass one value to both entries and values.
    */
   public static final int RADIUS_VDW                 = 1;
   public static final int RADIUS_VDW_EXTENDED        = 2;
   public static final int RADIUS_CONSTANT            = 3;

   /**
    * Ways to combine several atom values at one surface point; every built-in mapping in
    * doColoring(int) uses DISTANCE_WEIGHTED.
    */
   public static final int NEAREST_VALUE              = 0;
   public static final int SUM_OF_VALUES              = 1;
   public static final int MEAN_VALUE                 = 2;
   public static final int DISTANCE_WEIGHTED          = 3;

   public static final int DISTANCE_FROM_VDW          = 1;
   public static final int DISTANCE_FROM_VDW_EXTENDED = 2;
   public static final int DISTANCE_CONSTANT          = 3;

   /**
    * Mode codes for doColoring(int); each one also picks the matching built-in property method in
    * WeightedValues.
    */
   public static final int BUILT_IN_CPK_MAPPING                = 2;
   public static final int BUILT_IN_RESIDUE_MAPPING            = 3;
   public static final int BUILT_IN_CHAIN_MAPPING              = 4;
   public static final int BUILT_IN_SECONDARY_STRUCTURE_MAPPING= 5;
   public static final int BUILT_IN_RAINBOW_MAPPING            = 6;

   public static final int ATOM_PROPERTY_MAPPING      = 1;
   public static final int GRID_MAPPING               = 0;

   /**
    * Property decrease modes are distinct powers of two (1, 2, 4, 8).
    */
   public static final int NO_DECREASE                = 1;
   public static final int DECREASE_LINEAR            = 2;
   public static final int DECREASE_SQUARE            = 4;
   public static final int DECREASE_RECIPROCAL_SQUARE = 8;


   public static final int COLOR_MAPPER_RAINBOW               = 2;
   public static final int COLOR_MAPPER_REVERSE_RAINBOW       = 3;
   public static final int COLOR_MAPPER_RED_TO_BLUE           = 0;
   public static final int COLOR_MAPPER_BLUE_TO_RED           = 1;
   public static final int COLOR_MAPPER_GREEN_TO_BLUE         = 5;
   public static final int COLOR_MAPPER_BLUE_TO_GREEN         = 4;
   public static final int COLOR_MAPPER_FIRE                  = 6;

   private ArrayList molecules;
   private SurfaceComponent surface;
   /**
    * Grid step for entry assignment; the default of -1, or any value up to zero, makes doColoring
    * call setEntries without a step.
    */
   private float step = -1;
   AtomEntries entries;
   WeightedValues values;
   PropertyMapper pm = new PropertyMapper();


  // boolean recompute which is set true if recomputing entries necessary,
  // that is if atomRadius related modes changed by user
  private boolean recomputeEntriesIsNecessary = true;

  // boolean which is true if some property value set for weights
  // (for example B-factor ,occupancy, etc.)
  private boolean propertyObjectIsSet = false;


    /**
     * Creates no AtomEntries and sets no molecules, so only the calls that reach values or pm are
     * usable on this instance; setProgressBar checks for the missing entries.
     */
    public SurfaceColoring(SurfaceComponent surf) {
	surface = surf;
	values = new WeightedValues();
    }



    public SurfaceColoring(ArrayList mols, SurfaceComponent surf) {
	molecules = mols;
	surface = surf;
	entries = new AtomEntries();
	values = new WeightedValues();
    }





    /**
     * A positive stepgrid is passed to AtomEntries.setEntries on every coloring run.
     */
    public SurfaceColoring(ArrayList mols, SurfaceComponent surf, float stepgrid) {
	molecules = mols;
	surface = surf;
	step = stepgrid;
	entries = new AtomEntries();
	values = new WeightedValues();
    }



    protected void finalize() throws Throwable {
	molecules = null;
	surface = null;
	entries = null;
	values = null;
	pm = null;
    }



    /**
     * Splits one progress bar over the three stages: entry assignment reports from 0 to 50, value
     * computation from 50 to 80, and color mapping from 80 to 100.
     */
    public void setProgressBar(ProgressBarInterface pb) {
	if (entries != null) {
	    entries.setProgressBar(pb, 0, 50);
	}
	if (values != null) {
	    values.setProgressBar(pb, 50, 80);
	}
	if (pm != null) {
	    pm.setProgressBar(pb, 80, 100);
	}
    }


    public void setSurface(SurfaceComponent surf) {
	surface = surf;
    }


    public void reset() {
	entries.reset();
	values.reset();
	pm.reset();
    }


    /**
     * Marks that a custom property object is in use and passes the offset on to WeightedValues
     * unchanged.
     */
    public void setPropertyObject(Object propertyObject, int offset) {
      propertyObjectIsSet = true;
      values.setPropertyObject(propertyObject, offset);
    }


    public void setPropertyMethod(Method propertyMethod) throws Exception {
      values.setPropertyMethod(propertyMethod);
    }


    public void setBuiltInColorMapperMethod(int mode) throws Exception {
        pm.setBuiltInPropertyColorMapperMethod(mode, false);
    }

    public void setBuiltInColorMapperMethod(int mode, boolean reverse) throws Exception {
      // modes 7, 8 and 9 are never reversed
      if (mode == 7 || mode == 8 || mode == 9) {
        reverse = false;
      }
      pm.setBuiltInPropertyColorMapperMethod(mode, reverse);
    }

    public void changeColorMapperColors(int colorMode) {
        pm.changePaletteColors(colorMode);
    }


    public void setPropertyColorMapperRange(double min, double max) {
      pm.setPropertyColorMapperRange(min, max);
    }


    public void setPropertyColorMapperMethod(Method propertyColorMapperMethod) throws Exception {
      pm.setPropertyColorMapperMethod(propertyColorMapperMethod);
    }


    public void setPropertyColorObject(Object propertyColorObject) {
      pm.setPropertyColorObject(propertyColorObject);
    }




    /**
     * Always recomputes entries, values and colors from scratch with the current settings,
     * whatever recomputeEntriesIsNecessary says, and leaves that flag unchanged.
     */
    public void doColoring() throws Exception {
	if (step > 0) {
	    entries.setEntries(molecules, surface, step);
	} else {
	    entries.setEntries(molecules, surface);
	}
	values.setAtomEntries(molecules, surface, entries);
	pm.doMapping(surface, values);
    }


    /**
     * Reuses the atom entries from the last run unless a radius setter has marked them stale, then
     * rebuilds the values and colors for the chosen built-in mode.
     */
    public void doColoring(int mode) throws Exception {
        if (recomputeEntriesIsNecessary) {
	   if (step > 0) {
	      entries.setEntries(molecules, surface, step);
           } else {
	      entries.setEntries(molecules, surface);
           }
      recomputeEntriesIsNecessary = false;
    }
    // Any mode code not listed here refreshes the entries if needed but computes and maps nothing.
    switch (mode) {
	case BUILT_IN_CPK_MAPPING:
	  values.setBuiltInPropertyMethod(BUILT_IN_CPK_MAPPING);
	  values.setWeightMode(DISTANCE_WEIGHTED);
      	  values.setAtomEntries(molecules, surface, entries);
          // Each built-in case looks up a static method on Colors that takes an int by reflection,
          // so renaming it there makes getMethod throw NoSuchMethodException.
          pm.setPropertyColorMapperMethod(Colors.class.getMethod("getCPKByteColor", new Class[] {Integer.TYPE}));
      	  pm.doMapping(surface, values);
    	  break;

          case BUILT_IN_RESIDUE_MAPPING:
	  values.setBuiltInPropertyMethod(BUILT_IN_RESIDUE_MAPPING);
	  values.setWeightMode(DISTANCE_WEIGHTED);
      	  values.setAtomEntries(molecules, surface, entries);
          pm.setPropertyColorMapperMethod(Colors.class.getMethod("getResidueByteColor", new Class[] {Integer.TYPE}));
      	  pm.doMapping(surface, values);
    	  break;

        case BUILT_IN_CHAIN_MAPPING:
	  values.setBuiltInPropertyMethod(BUILT_IN_CHAIN_MAPPING);
	  values.setWeightMode(DISTANCE_WEIGHTED);
      	  values.setAtomEntries(molecules, surface, entries);
          pm.setPropertyColorMapperMethod(Colors.class.getMethod("getChainColor", new Class[] {Integer.TYPE}));
      	  pm.doMapping(surface, values);
    	  break;

       case BUILT_IN_SECONDARY_STRUCTURE_MAPPING:
          values.setBuiltInPropertyMethod(BUILT_IN_SECONDARY_STRUCTURE_MAPPING);
	  values.setWeightMode(DISTANCE_WEIGHTED);
      	  values.setAtomEntries(molecules, surface, entries);
          pm.setPropertyColorMapperMethod(Colors.class.getMethod("getSecondaryTypeColor", new Class[] {Integer.TYPE}));
      	  pm.doMapping(surface, values);
    	  break;

        case BUILT_IN_RAINBOW_MAPPING:

	  values.setBuiltInPropertyMethod(BUILT_IN_RAINBOW_MAPPING);
	  values.setWeightMode(DISTANCE_WEIGHTED);
      	  values.setAtomEntries(molecules, surface, entries);

          // getting color palette from PolymerVisualizer
          int found = 0;
          PolymerVisualizer pv = null;
          for (int i = 0; i < molecules.size(); i++) {
             MoleculeIterators.MoleculeInterface mol = (MoleculeIterators.MoleculeInterface)molecules.get(i);
             if (mol instanceof PolymerVisualizer) {
                pv = (PolymerVisualizer)mol;
                pm.setPropertyColorObject(pv.getRainbowPalette());
                found = 1;
                break;
             }
           }
           // When no PolymerVisualizer is present the values have already been recomputed, but the
           // surface colors are left as they were.
           if (found == 0) {
              System.out.println("Rainbow palette not found.");
              break;
           }
           // Unlike the other modes, the rainbow mapper takes a double and is called on the
           // palette object set just above.
           pm.setPropertyColorMapperMethod(Palette.class.getMethod("getByteColor", new Class[] {Double.TYPE}));
      	   pm.doMapping(surface, values);
    	   break;
          }
    }


    /**
     * Changes the radius used both for assigning atoms to the surface and for distance weighting,
     * so the cached entries are marked stale for the next doColoring(int).
     */
    public void setEnrtyRadiusMode(int mode) {
        entries.setEnrtyRadiusMode(mode);
        values.setDistanceRadiusMode(mode);
        recomputeEntriesIsNecessary = true;
     }


    public void setAtomRadiusExtension(float ext) {
        entries.setAtomRadiusExtension(ext);
        values.setDistanceRadiusExtension(ext);
        recomputeEntriesIsNecessary = true;
    }


    public void setConstantAtomRadius(float radius) {
        entries.setConstantAtomRadius(radius);
        values.setConstantDistanceRadius(radius);
        recomputeEntriesIsNecessary = true;
    }


    /**
     * Affects only distance weighting, not atom assignment, so the cached entries stay valid and
     * the flag is not set.
     */
    public void setDistanceRadiusMode(int mode) {
      values.setDistanceRadiusMode(mode);
    }


    public void setDistanceRadiusExtension(float ext) {
      values.setDistanceRadiusExtension(ext);
    }



    public void setConstantDistanceRadius(float radius) {
      values.setConstantDistanceRadius(radius);
    }


    public void setPropertyValueDecreasement(int decreasement) {
      values.setPropertyValueDecreasement(decreasement);
    }


    public void setReciprocalConstant(double constant) {
      values.setReciprocalConstant(constant);
    }


    public void setWeightMode(int mode) {
      values.setWeightMode(mode);
    }


    public void setHomogeneousPaletteColors(byte[][] colors) {
      pm.setHomogeneousPaletteColors(colors);
    }



    public static String[] getBuiltInPalettes() {
        return ColorPaletteUtil.getBuiltInPalettes();
    }


    public static byte[][] getBuiltInPalette(int index) {
        return ColorPaletteUtil.getBuiltInPalette(index);
    }


    public static byte[][] getBuiltInPalette(Object propertyObject) {
        return ColorPaletteUtil.getBuiltInPalette(propertyObject);
    }


    /**
     * The minimum and maximum are read from the values computed in the last run, while the setters
     * below change the range used by the color mapper.
     */
    public double  getMinimumValue() {
        return values.getMinimumValue();
    }


    public double getMaximumValue() {
        return values.getMaximumValue();
    }


    public void setMinimumValue(double min) {
        pm.setMinimumValue(min);
    }


    public void setMaximumValue(double max) {
        pm.setMaximumValue(max);
    }


    public void setLowerCutoffValue(double cutoff) {
        pm.getBuiltInPalette().setLowerCutoff(cutoff);
    }


    public void setUpperCutoffValue(double cutoff) {
        pm.getBuiltInPalette().setUpperCutoff(cutoff);
    }


    /**
     * Does nothing when the mapper has no built-in palette.
     */
    public void setSmoothColoringToCutoffValues(boolean flag) {
        if (pm.getBuiltInPalette() == null) {
            return;
        }
        pm.getBuiltInPalette().smoothColorToCutoffValues(flag);
    }


    /**
     * Repeats only the mapping stage with the values from the last run, so palette, range or
     * cutoff changes take effect without recomputing entries or values.
     */
    public void updateColors() throws Exception {
       pm.doMapping(surface, values);
    }


}
