/*
 * Holds a shared palette of atom, residue, chain and secondary-structure colours in two encodings:
 * byte arrays with components from 0 to 127, and float arrays with components from 0 to 1. Most
 * arrays carry a fourth alpha entry. Lookup methods turn an atomic number, a chain index, a
 * residue index or name, or a secondary-structure type into one of these static arrays, and they
 * return the array itself rather than a copy. The public static flag setorColors switches the byte
 * index lookup and both name lookups over to a second residue scheme. Small helpers brighten,
 * darken, clamp and compare colours, either into new arrays or in place, and format an AWT Color
 * as a hex string.
 */
package beldetia.marvin.space;

import java.awt.Color;

public class Colors {

/**
 * CPK colouring method for atoms	
 */
public static final int CPK_MODE          = 1;
/**
 * Constant colouring method for atoms (use same colour for all atoms)
 */	
public static final int CONSTANT_MODE     = 2;
/**
 * Colouring method for residues. Amino acid residues get colour according to their nature, 
 * nucleic acid residues are coloured individually.
 */	
public static final int RESIDUE_MODE      = 3;

/**
 * Colouring method for chains.
 */	
public static final int CHAIN_MODE        = 4;

/**
 * Colouring method for secondary structure elements (helix, sheet... etc.)
 * for polymers.
 */	
public static final int SS_MODE        = 5;





/**
 * Byte colours use 0..127 per component because 127 is the largest value a Java byte can hold, and
 * the fourth entry is alpha at 127. The final modifier fixes only the reference. Any caller
 * holding one of these arrays can still change its components, and that change is seen by every
 * other user of the palette.
 */
public static final byte[] white         = {(byte) 127, (byte) 127, (byte) 127, (byte) 127};
public static final byte[] black         = {(byte) 0, (byte) 0, (byte) 0, (byte) 127};
public static final byte[] blue          = {(byte) 0, (byte) 0, (byte) 127, (byte) 127};
public static final byte[] green         = {(byte) 0, (byte) 127, (byte) 0, (byte) 127};
public static final byte[] red           = {(byte) 127, (byte) 0, (byte) 0, (byte) 127};
public static final byte[] yellow        = {(byte) 127, (byte) 127, (byte) 0, (byte) 127};
public static final byte[] lightyellow   = {(byte) 127, (byte) 127, (byte) 100, (byte) 127};
public static final byte[] orange        = {(byte) 127, (byte) 74 , (byte) 13, (byte) 127};
public static final byte[] gray          = {(byte) 38, (byte) 38, (byte) 38, (byte) 127};
public static final byte[] brown         = {(byte) 102, (byte) 38, (byte) 38, (byte) 127};
public static final byte[] pink          = {(byte) 127, (byte) 38, (byte) 102, (byte) 127};
public static final byte[] silver        = {(byte) 95, (byte) 95, (byte) 95, (byte) 127};
public static final byte[] lightgray     = {(byte) 89, (byte) 89, (byte) 89, (byte) 127};
public static final byte[] pink2         = {(byte) 110, (byte) 22, (byte) 77, (byte) 127};
public static final byte[] darkgreen     = {(byte) 38, (byte) 63, (byte) 38, (byte) 127};
public static final byte[] lightblue     = {(byte) 63, (byte) 97, (byte) 114, (byte) 127};
public static final byte[] iron          = {(byte) 68, (byte) 45, (byte) 0, (byte) 127};
public static final byte[] ochre         = {(byte) 111, (byte) 99, (byte) 28, (byte) 127};
public static final byte[] darkpurple    = {(byte) 67 , (byte) 15, (byte) 103, (byte) 127};
public static final byte[] darkblue      = {(byte) 13, (byte) 26, (byte) 83, (byte) 127};
public static final byte[] mauve         = {(byte) 80, (byte) 62, (byte) 89, (byte) 127};
public static final byte[] cyan          = {(byte) 0, (byte) 109, (byte) 109, (byte) 127};
public static final byte[] greenishblue  = {(byte) 38, (byte) 63, (byte) 79, (byte) 127};

/**
 * Has only three components and no alpha entry. getCPKByteColor returns this array for atomic
 * number 30. The byte brighter and darker helpers supply alpha 127 when they are given three-entry
 * input like this.
 */
public static final byte[] metalish = {(byte) 74, (byte) 76, (byte) 77};


     /**
      * Float colours run 0..1 per component, with alpha as the fourth entry. Several arrays below
      * have only three entries, such as pinkF, cyanF, silverF and ochreF. For those,
      * brighter(float[]) fills in alpha 1.
      */
     public static final float[] whiteF   = {(float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0};
     public static final float[] blackF   = {(float) 0.0, (float) 0.0, (float) 0.0, (float) 1.0};
     public static final float[] blueF    = {(float) 0.0, (float) 0.0, (float) 1.0, (float) 1.0};
     public static final float[] greenF   = {(float) 0.0, (float) 1.0, (float) 0.0, (float) 1.0};
     public static final float[] redF     = {(float) 1.0, (float) 0.0, (float) 0.0, (float) 1.0};
     public static final float[] yellowF  = {(float) 1.0, (float) 1.0, (float) 0.0, (float) 1.0};
     public static final float[] orangeF  = {(float) 1.0, (float) 0.58f, (float) 0.1, (float) 1.0};
     public static final float[] lightorange  = {(float) 1.0, (float) 0.9, (float) 0.0, (float) 1.0};
     public static final float[] grayF    = {(float) 0.3, (float) 0.3, (float) 0.3, (float) 1.0};
     public static final float[] brownF   = {(float) 0.8, (float) 0.3, (float) 0.3, (float) 1.0};
     public static final float[] pinkF    = {(float) 1.0, (float) 0.3, (float) 0.8};
     public static final float[] pink2F   = {(float) 0.867, (float) 0.176, (float) 0.604};
     public static final float[] cyanF    = {(float) 0.0, (float) 0.86f, (float) 0.86f};
     public static final float[] darkgreenF = {(float) 0.3, (float) 0.5, (float) 0.3,(float) 1.0};
     public static final float[] lightblueF = {(float) 0.561, (float) 0.62, (float) 0.733,(float) 1.0};
     public static final float[] lightgrayF = {(float) 0.7,(float) 0.7, (float) 0.7,(float) 1.0};
     public static final float[] silverF   = {(float) 0.75,(float) 0.75, (float) 0.75};
     public static final float[] ironF     = {(float) 0.533,(float) 0.35,(float) 0.0,(float) 1.0};
     public static final float[] ochreF    = {(float) 0.874,(float) 0.78, (float) 0.22};
     public static final float[] darkpurpleF  = {(float) 0.528,(float) 0.118, (float) 0.811};
     public static final float[] darkblueF  = {(float) 0.102,(float) 0.205, (float) 0.6535};
     public static final float[] mauveF  = {(float) 0.63,(float) 0.488, (float) 0.7};


    // create some res color implementations
    public static final float[] resred = {(float) 0.9,(float) 0.04,(float) 0.04,(float) 1.0};
    public static final float[] resredbrown = {(float) 0.45,(float) 0.0,(float) 0.0,(float) 1.0};
    public static final float[] resyellow = {(float) 0.9,(float) 0.9,(float) 0.3,(float) 1.0};
    public static final float[] resdarkyellow = {(float) 0.72,(float) 0.63,(float) 0.26,(float) 1.0};
    public static final float[] resorange = {(float) 1.0,(float) 0.58,(float) 0.1,(float) 1.0};
    public static final float[] resdarkorange = {(float) 0.72,(float) 0.55,(float) 0.04,(float) 1.0};
    public static final float[] reslightblue = {(float) 0.5,(float) 0.76,(float) 0.9,(float) 1.0};
    public static final float[] resmidblue = {(float) 0.16,(float) 0.57,(float) 0.79,(float) 1.0};
    public static final float[] resdarkblue = {(float) 0.1,(float) 0.06,(float) 0.55,(float) 1.0};
    public static final float[] rescyan = {(float) 0.0,(float) 0.86,(float) 0.86};
    public static final float[] resdarkcyan = {(float) 0.0,(float) 0.65,(float) 0.63};
    public static final float[] respink = {(float) 0.7,(float) 0.35,(float) 0.7};
    public static final float[] respaleblue = {(float) 0.5,(float) 0.5,(float) 0.82,(float) 1.0};
    public static final float[] resflesh = {(float) 0.86,(float) 0.58,(float) 0.51,(float) 1.0};
    public static final float[] resgreen = {(float) 0.06,(float) 0.51,(float) 0.2,(float) 1.0};
    public static final float[] reslightgreen = {(float) 0.35,(float) 0.77,(float) 0.47,(float) 1.0};
    public static final float[] resgraygreen = {(float) 0.25,(float) 0.44,(float) 0.22,(float) 1.0};

    /**
     * Float colours for the SETOR residue scheme, returned by getSETORResidueColor(String). The
     * byte counterparts used by SETORResidueColors are declared further down.
     */
    public static final float[] magentaF  = {(float) 1.0,(float) 0.0,(float) 1.0,(float) 1.0};
    public static final float[] setorcyanF  = {(float) 0.0,(float) 1.0,(float) 1.0,(float) 1.0};
    public static final float[] setorblueF  = {(float) 0.23,(float) 0.23,(float) 1.0,(float) 1.0};
    public static final float[] setorfleshF  = {(float) 1.0,(float) 0.47,(float) 0.415,(float) 1.0};
    public static final float[] setormagentaF  = {(float) 1.0,(float) 0.16,(float) 1.0,(float) 1.0};


    /**
     * Nucleotide colours with three entries and no alpha. They fill residue indices 22, 23, 24, 26
     * and 27, and they are returned by getResidueColor(String) for A, C, G, T and U.
     */
    public static final float[] adenosine = {(float) 0.67,(float) 0.84,(float) 0.957};
    public static final float[] cytosine= {(float) 0.24,(float) 0.588,(float) 0.835};
    public static final float[] guanosine= {(float) 0.035,(float) 0.302,(float) 0.486};
    public static final float[] thymidine = {(float) 0.455,(float) 0.427,(float) 0.55};
    public static final float[] uridine = {(float) 0.086,(float) 0.478,(float) 0.663};



    // and the byte variants
    public static final byte[] resredB = {(byte) 114,(byte) 5,(byte) 5,(byte) 127};
    /**
     * Each res...B array matches its float twin on the 0..127 scale. For example, resredbrown's
     * 0.45 becomes 57 here. The byte and float residue tables are indexed alike, so a colour
     * edited in one should be edited in the other to keep the two modes consistent.
     */
    public static final byte[] resredbrownB = {(byte) 57,(byte) 0,(byte) 0,(byte) 127};
    public static final byte[] resyellowB = {(byte) 114,(byte) 114,(byte) 38,(byte) 127};
    public static final byte[] resdarkyellowB = {(byte) 91,(byte) 80,(byte) 33,(byte) 127};
    public static final byte[] resorangeB = {(byte) 127,(byte) 74,(byte) 13,(byte) 127};
    public static final byte[] resdarkorangeB = {(byte) 91,(byte) 70,(byte) 5,(byte) 127};
    public static final byte[] reslightblueB = {(byte) 63,(byte) 97,(byte) 114,(byte) 127};
    public static final byte[] resmidblueB = {(byte) 20,(byte) 72,(byte) 100,(byte) 127};
    public static final byte[] resdarkblueB = {(byte) 13,(byte) 7,(byte) 70,(byte) 127};
    public static final byte[] rescyanB = {(byte) 0,(byte) 109,(byte) 109,(byte) 127};
    public static final byte[] resdarkcyanB = {(byte) 0,(byte) 83,(byte) 80,(byte) 127};
    public static final byte[] respinkB = {(byte) 89,(byte) 44,(byte) 89,(byte) 127};
    public static final byte[] respaleblueB = {(byte) 63,(byte) 63,(byte) 104,(byte) 127};
    public static final byte[] resfleshB = {(byte) 109,(byte) 74,(byte) 65,(byte) 127};
    public static final byte[] resgreenB = {(byte) 8,(byte) 65,(byte) 25,(byte) 127};
    public static final byte[] reslightgreenB = {(byte) 44,(byte) 98,(byte) 60,(byte) 127};
    public static final byte[] resgraygreenB = {(byte) 32,(byte) 56,(byte) 28,(byte) 127};

    public static final byte[] magenta  = {(byte) 127, (byte) 0, (byte) 127, (byte) 127};
    public static final byte[] setorcyan   = {(byte) 0, (byte) 127, (byte) 127, (byte) 127};
    public static final byte[] setorblue   = {(byte) 30, (byte) 30, (byte) 127, (byte) 127};
    public static final byte[] setorflesh  = {(byte) 127, (byte) 60, (byte) 53, (byte) 1};
    public static final byte[] setormagenta = {(byte) 127,(byte) 20, (byte) 127, (byte) 127};


    public static final byte[] adenosineB = {(byte) 85,(byte) 107,(byte) 122,(byte) 127};
    public static final byte[] cytosineB = {(byte) 30,(byte) 75,(byte) 106,(byte) 127};
    public static final byte[] guanosineB = {(byte) 4,(byte) 38,(byte) 62,(byte) 127};
    public static final byte[] thymidineB = {(byte) 58,(byte) 54,(byte) 70,(byte) 127};
    public static final byte[] uridineB = {(byte) 11,(byte) 61,(byte) 84,(byte) 127};
    /**
     * Fallback used by getResidueByteColor for indices outside 0..27. The float unknown below is
     * its twin, and that float is what the name lookup returns for UNK and for unrecognised names.
     */
    public static final byte[] unknownB = {(byte) 1,(byte) 40,(byte) 63,(byte) 127};
    public static final float[] unknown =  {(float) 0.008,(float)0.314,(float)0.494};




	/**
	 * Material settings for specular type OpenGL lighting. (ambient color) 
	 */	
    public static final float[] ambient  = {(float) 0.2, (float) 0.2, (float) 0.2, (float) 1.0};
	/**
	 * Material settings for specular type OpenGL lighting. (diffuse color) 
	 */	
    public static final float[] diffuse  = {(float) 0.8, (float) 0.8, (float) 0.8, (float) 1.0};
	/**
	 * Material settings for specular type OpenGL lighting. (specular color) 
	 */	
    public static final float[] specular = {(float) 0.0, (float) 0.0, (float) 0.0, (float) 1.0};
	/**
	 * Material settings for specular type OpenGL lighting. (emission color) 
	 */	    
     public static final float[] emission = {(float) 0.0, (float) 0.0, (float) 0.0, (float) 1.0};
     
     /**
      * Parallel lists of four carbon colours: index i of the float list corresponds to index i of
      * the byte list. Both are built from fields declared above, because a static initializer
      * cannot use a later field by its simple name.
      */
     public static final float[][] carbonColorsF = { lightgrayF, grayF, greenF, cyanF };
     public static final byte[][] carbonColors = { lightgray, gray, green, cyan };

     

     // get the hex representation (web color code...)
     public static String toHexString(Color c) {
         // Each component below 16 gets a leading zero, so every component takes two hex digits
         // and the result is always seven characters long. For example, Color(10, 255, 0) gives
         // "#0aff00", with lowercase digits from Integer.toHexString. Alpha is not included, and a
         // null Color throws NullPointerException.
         String string = "#";
         if (c.getRed() < 16) {string += "0";}
         string += Integer.toHexString(c.getRed());
         if (c.getGreen() < 16) {string += "0";}
         string += Integer.toHexString(c.getGreen());
         if (c.getBlue() < 16) {string += "0";}
         string += Integer.toHexString(c.getBlue());
         return string;        
     }


    /**
     * Returns a "brighter" float[4] color value based on the input value.
     * for RGB float values(0..1)
     * @param color the input color values.
     * @return a brighter version of the input color.
     */
    public static float[] brighter(float[] color) {
        // Adds 0.4 to each RGB component and caps it at 1.0. For example, 0.7 becomes 1.0 (since
        // 1.1 is capped) and 0.3 becomes 0.7. The result is always a new four-entry array, and the
        // input needs at least three entries.
        float[] brighter_color = new float[4];
        brighter_color[0] =  (color[0] + 0.4f > 1.0f) ? 1.0f : color[0] + 0.4f;
        brighter_color[1] =  (color[1] + 0.4f > 1.0f) ? 1.0f : color[1] + 0.4f;
        brighter_color[2] =  (color[2] + 0.4f > 1.0f) ? 1.0f : color[2] + 0.4f;
        brighter_color[3] =  color.length == 4 ? color[3] : 1.f;        
	    return brighter_color;
}


    /**
     * Returns a "brighter" byte[4] color value based on the input value.
     * for RGB byte values(0..127)
     * @param color the input color values.
     * @return a brighter version of the input color.
     */
    public static byte[] brighter(byte[] color) {
        // The sum is computed as an int, so 100 + 50 = 150 is compared against 127 before
        // narrowing; without the cap, casting 150 to byte would wrap to -106. For example, 89
        // becomes 127 and 38 becomes 88. The input is never modified.
        byte[] brighter_color = new byte[4];
        brighter_color[0] = (color[0] + 50 > 127) ? (byte) 127 : (byte) (color[0] + 50);
        brighter_color[1] = (color[1] + 50 > 127) ? (byte) 127 : (byte) (color[1] + 50);
        brighter_color[2] = (color[2] + 50 > 127) ? (byte) 127 : (byte) (color[2] + 50);
        brighter_color[3] = color.length == 4 ? color[3] : (byte) 127;
	    return brighter_color;
}
    
    /**
     * Same arithmetic as brighter(byte[]), but written into a caller-supplied array. out needs at
     * least four entries. It may be the same array as color, because each index is read before it
     * is written.
     */
    public static void brighter(byte[] out, byte[] color) {
        out[0] = (color[0] + 50 > 127) ? (byte) 127 : (byte) (color[0] + 50);
        out[1] = (color[1] + 50 > 127) ? (byte) 127 : (byte) (color[1] + 50);
        out[2] = (color[2] + 50 > 127) ? (byte) 127 : (byte) (color[2] + 50);
        out[3] = color.length == 4 ? color[3] : (byte) 127;
}    

    /**
     * Like brighter(byte[]) but with a caller-chosen step. Only the upper limit of 127 is
     * enforced, so a negative amount can produce negative components. checkRange(byte[]) sets
     * those back to 0.
     */
    public static  byte[] brighter(byte[] color, byte amount) {
        byte[] brighter_color = new byte[4];
        brighter_color[0] = (color[0] + amount > 127) ? (byte) 127 : (byte) (color[0] + amount);
        brighter_color[1] = (color[1] + amount > 127) ? (byte) 127 : (byte) (color[1] + amount);
        brighter_color[2] = (color[2] + amount > 127) ? (byte) 127 : (byte) (color[2] + amount);
        brighter_color[3] = color.length == 4 ? color[3] : (byte) 127;
	    return brighter_color;
}




    /**
     * Subtracts 50 from each RGB component and floors it at 0. For example, 89 becomes 39 and 38
     * becomes 0. Alpha is copied, or set to 127 for three-entry input, and the result is a new
     * four-entry array.
     */
    public static byte[] darker(byte[] color) {
        byte[] darker_color = new byte[4];
        darker_color[0] = (color[0] - 50 < 0) ? (byte) 0 : (byte) (color[0] - 50);
        darker_color[1] = (color[1] - 50 < 0) ? (byte) 0 : (byte) (color[1] - 50);
        darker_color[2] = (color[2] - 50 < 0) ? (byte) 0 : (byte) (color[2] - 50);
        darker_color[3] = color.length == 4 ? color[3] : (byte) 127;
	    return darker_color;
}

/**
 * In-place counterpart of darker(byte[]), mirroring brighter(byte[], byte[]). out needs four
 * entries and may be the same array as color.
 */
public static void darker(byte[] out, byte[] color) {
    out[0] = (color[0] - 50 < 0) ? (byte) 0 : (byte) (color[0] - 50);
    out[1] = (color[1] - 50 < 0) ? (byte) 0 : (byte) (color[1] - 50);
    out[2] = (color[2] - 50 < 0) ? (byte) 0 : (byte) (color[2] - 50);
    out[3] = color.length == 4 ? color[3] : (byte) 127;
    }

/**
 * Compares only the first three components; alpha and array length are ignored. For example,
 * pColor, orange and resorangeB all compare equal even though they are distinct arrays. Both
 * inputs need at least three entries.
 */
public static boolean equals(byte[] color1, byte[] color2) {
 return (color1[0] == color2[0] && color1[1] == color2[1] && color1[2] == color2[2]);
}

/**
 * Modifies the array in place and leaves alpha untouched. A Java byte already holds at most 127,
 * so in effect this only changes negative components, setting them to 0. Passing a shared palette
 * array here changes it for every user.
 */
public static void checkRange(byte[] color) {
 color[0] = (color[0] < 0) ? (byte) 0 : ((color[0] > 127) ? (byte) 127 : color[0]);
 color[1] = (color[1] < 0) ? (byte) 0 : ((color[1] > 127) ? (byte) 127 : color[1]);
 color[2] = (color[2] < 0) ? (byte) 0 : ((color[2] > 127) ? (byte) 127 : color[2]);
}


/**
 * Clamps each RGB component to 0..1 in place; for example, 1.3 becomes 1 and -0.2 becomes 0. Alpha
 * is untouched. NaN fails both comparisons, so it is left as NaN.
 */
public static void checkRange(float[] color) {
 color[0] = (color[0] < 0) ? (float) 0 : ((color[0] > 1) ? (float) 1 : color[0]);
 color[1] = (color[1] < 0) ? (float) 0 : ((color[1] > 1) ? (float) 1 : color[1]);
 color[2] = (color[2] < 0) ? (float) 0 : ((color[2] > 1) ? (float) 1 : color[2]);
}




/**
 * Returns an OpenGL default material ambient color.
 * @return float matrix.
 */
     public static float[] getOpenGLDefaultAmbient() {
	      // These OpenGL default getters return the static material arrays themselves. A caller
	      // that writes into a returned array changes the default for all later callers.
	      return ambient;
 }

/**
 * Returns an OpenGL default material diffuse color.
 * @return float matrix.
 */
     public static float[] getOpenGLDefaultDiffuse() {
	      return diffuse;
 }

/**
 * Returns an OpenGL default material emission color.
 * @return float matrix.
 */
     public static float[] getOpenGLDefaultEmission() {
	      return emission;
 }

/**
 * Returns an OpenGL default material specular color.
 * @return float matrix.
 */
     public static float[] getOpenGLDefaultSpecular() {
	      return specular;
 }

/**
 * Returns an OpenGL default material shininess value.
 * @return 0.
 */
     public static float getOpenGLDefaultShininess() {
	      return (float) 0.0;
 }

/**
 * Returns the default ambient color.
 * @return float array.
 */
 public static float[] getDefaultAmbient() {
  // Returns the palette colour grayF itself. Altering the returned array therefore also changes
  // what getCPKColor gives for Ca and Zn, and what residueColors shows for ALA.
  return grayF;
 }

 /**
  * Returns the default specular color.
  * @return float array.
  */
  public static float[] getDefaultSpecular() {
   // Returns the shared whiteF, which is also the standard float colour for VAL, so the same
   // caution applies.
   return whiteF;
  }

  /**
   * Returns the default shininess value.
   * @return 100.
   */
  public static float getDefaultShininess() {
   return (float) 100.0;
  }





/**
 * Returns the CPK color to the input atomic number.
 * @param af atom (atom number)
 * @return byte array
 **/

public static byte[] getCPKByteColor(int af){

  // Only the listed atomic numbers have their own colour; 0 and every other number fall back to
  // unknownAtom. Most answers are palette arrays shared with other lookups. The Zn entry,
  // metalish, has only three components.
  switch(af) {
        case 0: // Any unknown atom
        return unknownAtom;
        case 1:// H
        return hColor;
        case 6: // C
        return cColor;
        case 7: // N
        return nColor;
        case 8: // O
        return oColor;

        case 9:// F
        return lightblue;

        case 11: // Na
        return ochre;

        case 12: // Mg
        return darkgreen;

        case 15:// P
        return pColor;

        case 16:// S
        return sColor;

        case 17: // Cl
        return green;

        case 19: // K
        return darkpurple;
        case 20: // Ca
        return greenishblue;

        case 26: // Fe
        return iron;

        case 29: // Cu
        return darkblue;

        case 30: // Zn
        return metalish;

        case 35: // Br
        return brown;

        case 53: // I
        return mauve;

        default:
        return unknownAtom;
  }





    
}


public static float[] getCPKColor(int af){

 // Float twin of getCPKByteColor, but not an exact mirror. F gets reslightblue, and Ca and Zn both
 // get grayF, whereas the byte version uses greenishblue for Ca and metalish for Zn. The fallback
 // unknownAtomF has three entries.
 switch(af) {
       case 0: // Any unknown atom
       return unknownAtomF;
       case 1:// H
       return hColorF;
       case 6: // C
       return cColorF;
       case 7: // N
       return nColorF;
       case 8: // O
       return oColorF;

       case 9:// F
       return reslightblue;

       case 11: // Na
       return ochreF;

       case 12: // Mg
       return darkgreenF;

       case 15:// P
       return pColorF;

       case 16:// S
       return sColorF;

       case 17: // Cl
       return greenF;

       case 19: // K
       return darkpurpleF;

       case 20: // Ca
       return grayF;

       case 26: // Fe
       return ironF;

       case 29: // Cu
       return darkblueF;

       case 30: // Zn
       return grayF;

       case 35: // Br
       return brownF;

       case 53: // I
       return mauveF;

       default:
       return unknownAtomF;
 }
}


// chain colouring: picks one of a fixed set of colours by chain index,
// indices outside 0..20 get pink.

public static byte[] getChainColor(int n) {
    // mauve is used at both 4 and 11, so those two chains look the same. An index such as 21 or -1
    // falls through to the default.
    switch(n){
	    case 0: return white;
	    case 1: return orange;
	    case 2: return green;
	    case 3: return lightblue;
	    case 4: return mauve;
	    case 5: return brown;
	    case 6: return darkblue;
	    case 7: return yellow;
	    case 8: return gray;
	    case 9: return ochre;
	    case 10: return greenishblue;
	    case 11: return mauve;
	    case 12: return resredB;
	    case 13: return darkpurple;
	    case 14: return lightgray;
	    case 15: return darkgreen;
	    case 16: return resfleshB;
	    case 17: return blue;
	    case 18: return resgraygreenB;
	    case 19: return resredbrownB;
	    case 20: return resdarkorangeB;
	    default: return pink;
}
}





// below are the residue modes.

public static boolean setorColors = false;

/**
 * Index layout: 0 to 21 are the amino acids in the order ALA, ARG, ASN, ASP, ASX, CYS, GLN, GLU,
 * GLX, GLY, HIS, ILE, LEU, LYS, MET, PHE, PRO, SER, THR, TRP, TYR, VAL. Then 22 to 27 are A, C, G,
 * I, T, U, and 28 is unknown. Each colour matches what getResidueColor(String) returns for that
 * name. The list is mutable and not final.
 */
public static float[][] residueColors = {grayF,resmidblue,rescyan,
	   		          resred,resred,
			          resyellow,resdarkcyan,
			          resredbrown,resredbrown,lightgrayF,
			          respaleblue,resgraygreen,
			          reslightgreen,reslightblue,
			          resdarkyellow,resdarkblue,
			          resflesh,resorange,resdarkorange,
			          respink,resgreen,whiteF, 
			          adenosine,cytosine, guanosine,
			          blueF,thymidine, uridine,
			          unknown};



 
 /**
  * Byte counterpart of residueColors with the same 29-entry layout, so index 25 (I) is blue here
  * and blueF there.
  */
 public static byte[][] residueColorsB = {gray,resmidblueB,rescyanB,
	   		          resredB,resredB,
			          resyellowB,resdarkcyanB,
			          resredbrownB,resredbrownB,lightgray,
			          respaleblueB,resgraygreenB,
			          reslightgreenB,reslightblueB,
			          resdarkyellowB,resdarkblueB,
			          resfleshB,resorangeB,resdarkorangeB,
			          respinkB,resgreenB,white, 
			          adenosineB,cytosineB, guanosineB,
			          blue,thymidineB, uridineB,
			          unknownB};

 
 /**
  * Same index layout as residueColors. Each entry matches the colour that
  * getSETORResidueColor(String) returns for that residue, in byte form.
  */
 public static byte[][] SETORResidueColors = {setorflesh,blue,setorcyan,
		          red,white,
		          yellow,setorcyan,
		          red,white,white,
		          setorblue,setorflesh,
		          setorflesh,blue,
		          yellow,setormagenta,
		          setorflesh,setorcyan,setorcyan,
		          setormagenta,setormagenta,setorflesh, 
		          red,blue, green,
		          white,yellow,magenta, white};
 
 
 public static byte[] getResidueByteColor(int res) {
     // The shared setorColors flag is tested first. When it is set, the SETOR table and its white
     // fallback replace the standard colours entirely.
     if(setorColors) return getSETORResidueColor(res);
     
     // Entry 28 of residueColorsB is never reached through this method, because 28 fails the range
     // check. Both paths give the same unknownB array anyway.
     if(res < 0 || res > 27)
         return unknownB;
     else
         return residueColorsB[res];
      
     
 }
 
 
 public static byte[] getSETORResidueColor(int res) {
     
     // An index outside 0..27 gives white rather than the unknown colour used by the standard
     // scheme.
     if(res < 0 || res > 27)
         return white;
     else
         return SETORResidueColors[res];
      
     
 }


public static float[] getResidueColor(int res) {
       // Unlike the byte index lookup and the name lookup, this method does not consult
       // setorColors. With the flag on, it still answers from the standard float table.
       if(res < 0 || res > 27)
       	return unknown;
       else
	return residueColors[res];
}


public static float[] getResidueColor(String name) {
   
      // When setorColors is set, the whole standard name chain below is skipped.
      if (setorColors)
            return getSETORResidueColor(name);
      
      // Matching ignores case, and a "+" prefix maps to the same colour as the bare nucleotide
      // letter. Names are distinct, so the first match is the only match. A null name throws
      // NullPointerException on the first comparison.
      if (name.equalsIgnoreCase("A")) return adenosine;
 	  else if (name.equalsIgnoreCase("+A")) return adenosine;
 	  else if (name.equalsIgnoreCase("C")) return cytosine;
 	  else if (name.equalsIgnoreCase("+C")) return cytosine;
 	  else if (name.equalsIgnoreCase("G")) return guanosine;
 	  else if (name.equalsIgnoreCase("+G")) return guanosine;
 	  else if (name.equalsIgnoreCase("T")) return thymidine;
 	  else if (name.equalsIgnoreCase("+T")) return thymidine;
 	  else if (name.equalsIgnoreCase("I")) return blueF;
 	  else if (name.equalsIgnoreCase("+I")) return blueF;
	  else if (name.equalsIgnoreCase("U")) return uridine;
 	  else if (name.equalsIgnoreCase("+U")) return uridine;
 	  else if (name.equalsIgnoreCase("ALA")) return grayF;
 	  else if (name.equalsIgnoreCase("ARG")) return resmidblue;
 	  else if (name.equalsIgnoreCase("ASN")) return rescyan;
 	  else if (name.equalsIgnoreCase("ASP")) return resred;
 	  else if (name.equalsIgnoreCase("ASX")) return resred;
 	  else if (name.equalsIgnoreCase("CYS")) return resyellow;
 	  else if (name.equalsIgnoreCase("GLN")) return resdarkcyan;
 	  else if (name.equalsIgnoreCase("GLU")) return resredbrown;
 	  else if (name.equalsIgnoreCase("GLX")) return resredbrown;
 	  else if (name.equalsIgnoreCase("GLY")) return lightgrayF;
 	  else if (name.equalsIgnoreCase("HIS")) return respaleblue;
 	  else if (name.equalsIgnoreCase("ILE")) return resgraygreen;
 	  else if (name.equalsIgnoreCase("LEU")) return reslightgreen;
 	  else if (name.equalsIgnoreCase("LYS")) return reslightblue;
 	  else if (name.equalsIgnoreCase("MET")) return resdarkyellow;
 	  else if (name.equalsIgnoreCase("PHE")) return resdarkblue;
 	  else if (name.equalsIgnoreCase("PRO")) return resflesh;
 	  else if (name.equalsIgnoreCase("SER")) return resorange;
 	  else if (name.equalsIgnoreCase("THR")) return resdarkorange;
 	  else if (name.equalsIgnoreCase("TRP")) return respink;
 	  else if (name.equalsIgnoreCase("TYR")) return resgreen;
 	  else if (name.equalsIgnoreCase("VAL")) return whiteF;
	  else if (!name.equalsIgnoreCase("UNK")) System.out.println( "no color for residue: " + name);
 
 // Reached silently for UNK, and after a message on standard output for any other unmatched name.
 // For example, "HOH" prints "no color for residue: HOH" and returns unknown.
 return unknown;
}



 public static float[] getSETORResidueColor(String name) {

 if (name.equalsIgnoreCase("A")) return redF;
 else if (name.equalsIgnoreCase("+A")) return redF;
 else if (name.equalsIgnoreCase("C")) return blueF;
 else if (name.equalsIgnoreCase("+C")) return blueF;
 else if (name.equalsIgnoreCase("G")) return greenF;
 else if (name.equalsIgnoreCase("+G")) return greenF;
 else if (name.equalsIgnoreCase("T")) return yellowF;
 else if (name.equalsIgnoreCase("+T")) return yellowF;
 else if (name.equalsIgnoreCase("I")) return whiteF;
 else if (name.equalsIgnoreCase("+I")) return whiteF;
 else if (name.equalsIgnoreCase("U")) return magentaF;
 else if (name.equalsIgnoreCase("+U")) return magentaF;
 else if (name.equalsIgnoreCase("ALA")) return setorfleshF;
 else if (name.equalsIgnoreCase("ARG")) return blueF;
 else if (name.equalsIgnoreCase("ASN")) return setorcyanF;
 else if (name.equalsIgnoreCase("ASP")) return redF;
 else if (name.equalsIgnoreCase("ASX")) return whiteF;
 else if (name.equalsIgnoreCase("CYS")) return yellowF;
 else if (name.equalsIgnoreCase("GLN")) return setorcyanF;
 else if (name.equalsIgnoreCase("GLU")) return redF;
 else if (name.equalsIgnoreCase("GLX")) return whiteF;
 else if (name.equalsIgnoreCase("GLY")) return whiteF;
 else if (name.equalsIgnoreCase("HIS")) return setorblueF;
 else if (name.equalsIgnoreCase("ILE")) return setorfleshF;
 else if (name.equalsIgnoreCase("LEU")) return setorfleshF;
 else if (name.equalsIgnoreCase("LYS")) return blueF;
 else if (name.equalsIgnoreCase("MET")) return yellowF;
 else if (name.equalsIgnoreCase("PHE")) return setormagentaF;
 else if (name.equalsIgnoreCase("PRO")) return setorfleshF;
 else if (name.equalsIgnoreCase("SER")) return setorcyanF;
 else if (name.equalsIgnoreCase("THR")) return setorcyanF;
 else if (name.equalsIgnoreCase("TRP")) return setormagentaF;
 else if (name.equalsIgnoreCase("TYR")) return setormagentaF;
 else if (name.equalsIgnoreCase("VAL")) return setorfleshF;
 else if (!name.equalsIgnoreCase("UNK")) System.out.println( "no color for residue: " + name);
 
 // Unmatched names get whiteF in this scheme, matching the white fallback of
 // getSETORResidueColor(int).
 return whiteF;
}





// secondary structure and atom colors
  public static byte[] helixColor     = {(byte) 127, (byte) 0, (byte) 0, (byte) 127};
  public static byte[] sheetColor     = {(byte) 0, (byte) 127, (byte) 0, (byte) 127};
  public static byte[] turnColor       = {(byte) 00, (byte) 109, (byte) 109, (byte) 127};
  public static byte[] coilColor    = {(byte) 127, (byte) 127, (byte) 127, (byte) 127};

  /**
   * Per-element CPK colours returned by getCPKByteColor and getCPKColor. These fields are not
   * final, so reassigning one changes what the lookups return from then on.
   */
  public static byte[] hColor       = {(byte) 127, (byte) 127, (byte) 127,(byte) 127};
  public static float[] hColorF     = {(float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0};

  public static byte[] cColor       = {(byte) 89, (byte) 89, (byte) 89,(byte) 127};
  public static float[] cColorF     = {(float) 0.7, (float) 0.7, (float) 0.7, (float) 1.0};

  public static byte[] nColor       = {(byte) 0, (byte) 0, (byte) 127,(byte) 127};
  public static float[] nColorF     = {(float) 0.0, (float) 0.0, (float) 1.0, (float) 1.0};

  public static byte[] oColor       = {(byte) 127, (byte) 0, (byte) 0,(byte) 127};
  public static float[] oColorF     = {(float) 1.0, (float) 0.0, (float) 0.0, (float) 1.0};

  public static byte[] sColor       = {(byte) 127, (byte) 127,(byte) 0, (byte) 127};
  public static float[] sColorF     = {(float) 1.0, (float) 1.0, (float) 0.0, (float) 1.0};

  public static byte[] pColor     = {(byte) 127, (byte) 74 , (byte) 13, (byte) 127};
  public static float[] pColorF = {(float) 1.0, (float) 0.58f, (float) 0.1, (float) 1.0};

  /**
   * Fallback for atomic number 0 and every unlisted element. Its float twin has only three
   * entries.
   */
  public static byte[] unknownAtom = {(byte) 110, (byte) 22, (byte) 77, (byte) 127};
  public static float[] unknownAtomF = {(float) 0.867, (float) 0.176, (float) 0.604};

  public static byte[] selected     = {(byte) 127, (byte) 38, (byte) 102, (byte) 127};
  public static float[] selectedF   = {(float) 1.0, (float) 0.3, (float) 0.8};


  public static byte[] getSecondaryTypeColor(int type){
  // Types 3 and 4 both map to the sheet colour. Type 0, negative values and anything above 4 all
  // get the coil colour, so an unexpected code is drawn as coil.
  switch(type)
  {
    case 0:
      return coilColor;
    case 1:
      return turnColor;
    case 2:
      return helixColor;
    case 3:
    case 4:
      return sheetColor;
    default:
    return coilColor;
  }
 }
}
