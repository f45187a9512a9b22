/*
 * Draws a pharmacophore point as a translucent or solid sphere at (x, y, z) with a given radius,
 * and stores its chemical type as a bit set of the *_TYPE flags. Each type setter flips one bit,
 * recomputes the blended color and marks the display list dirty. Drawing is lazy: the first
 * drawComponent call allocates two GL display lists, one holding the sphere geometry (ballDlist)
 * and one (displaylist) that sets polygon and blend state, translates, colors and calls the sphere
 * list. Later draws rebuild only the lists whose dirty flag is set. setDrawProperty routes string
 * key/value settings into the same setters.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.util.GeomCalc;
import beldetia.util.ArrayTools;

import java.awt.Color;

public class PharmacophorePoint extends GraphicComponent implements UsableObject {

  public static final float DEFAULT_RADIUS = 1.0f;
  /**
   * Sphere precision handed to getUniformSphere for rendering quality 3, 2 and 1 respectively;
   * precision starts at the medium value.
   */
  private static final int DEFAULT_H_PRECISION = 5;
  private static final int DEFAULT_M_PRECISION = 4;
  private static final int DEFAULT_L_PRECISION = 3;

  private static final int DRAW_TYPE_DOTTED = 0;
  private static final int DRAW_TYPE_WIRE = 1;
  private static final int DRAW_TYPE_FILLED = 2;
  private static final int DRAW_TYPE_TRANSPARENT = 3;
  /**
   * getDrawType indexes this array directly with drawType, so each DRAW_TYPE_* constant must equal
   * its position here and in DRAW_TYPE_VALUES.
   */
  public static final String[] DRAW_TYPES = {"Dotted", "Mesh", "Solid", "Transparent"};
  private static final int[] DRAW_TYPE_VALUES = {
    DRAW_TYPE_DOTTED, DRAW_TYPE_WIRE, DRAW_TYPE_FILLED, DRAW_TYPE_TRANSPARENT
  };
  /**
   * Each flag is a distinct bit, so one point can carry several types at once; the unknown type is
   * zero, meaning no bit is set.
   */
  public static final int UNKONWN_TYPE = 0x0000;
  public static final int ACCEPTOR_TYPE = 0x0001;
  public static final int DONOR_TYPE = 0x0002;
  public static final int ANIONIC_TYPE = 0x0004;
  public static final int CATIONIC_TYPE = 0x0008;
  public static final int HYDROPHOBIC_TYPE = 0x0010;
  public static final int AROMATIC_TYPE = 0x0020;
  public static final int EXCLUDED_TYPE = 0x1000;

  private int pharmacophoreType = UNKONWN_TYPE; // bit set of the *_TYPE flags
  /**
   * Components on the signed-byte scale glColor4b reads, where 127 is full intensity; blur clamps
   * blended values at 127.
   */
  private byte[] color = new byte[3];
  private Color awtColor = Color.white;
  private double x = 0;
  private double y = 0;
  private double z = 0;
  private float radius = DEFAULT_RADIUS;
  private boolean highlighted = false;

  /**
   * GL lists are created on the first drawComponent call rather than in a constructor.
   */
  private boolean initialized = false;
  int precision = DEFAULT_M_PRECISION;
  /**
   * Both list ids stay -1 until setListIndices allocates them.
   */
  private int displaylist = -1;
  private int ballDlist = -1;
  /**
   * The ball flag covers sphere geometry (radius, precision); the display-list flag covers what is
   * compiled into the outer list: position, color, draw type and selection.
   */
  protected boolean needRecreateBall = true;
  protected boolean needRecreateDisplayList = true;

  private static byte[] unknownColor = {127, 127, 127};
  private static byte[] anionicColor = {102, 0, 0};
  private static byte[] cationicColor = {0, 0, 102};
  private static byte[] acceptorColor = {127, 0, 0};
  private static byte[] donorColor = {0, 0, 127};
  private static byte[] hydrophobicColor = {127, 127, 0};
  private static byte[] aromaticColor = {0, 127, 0};
  private static byte[] excludedColor = {38, 38, 38};


  public PharmacophorePoint () {
    drawType = DRAW_TYPE_TRANSPARENT;
    modifiesOrigin = false;
  }


  /**
   * Creates new pharmacophore point.
   */
  public PharmacophorePoint (ComponentElement element) {
    float[] coords = new float[3];
    element.getCoordinates(coords);
    this.x = coords[0];
    this.y = coords[1];
    this.z = coords[2];
    drawType = DRAW_TYPE_TRANSPARENT;
    modifiesOrigin = false;
    setBoundingBox();
  }


  public PharmacophorePoint (double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    drawType = DRAW_TYPE_TRANSPARENT;
    modifiesOrigin = false;
    setBoundingBox();
  }


  public void setPosition (double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    setBoundingBox();
  }


  /**
   * The element argument is ignored; the point's center is always returned.
   */
  public void getCoordinates (ComponentElement element, float[] ret) {
    ret[0] = (float)x;
    ret[1] = (float)y;
    ret[2] = (float)z;
  }


  public String getDescription () {
    return getTypeName() + "point";
  }


  public String getName () {
    return getTypeName() + "point";
  }


  /**
   * Names each set flag with a trailing space, in this fixed order, so getName yields e.g.
   * "Cationic Acceptor point" for a point with the cationic and acceptor bits set.
   */
  private String getTypeName () {
    if (pharmacophoreType == UNKONWN_TYPE) return "Unknown ";
    StringBuffer res = new StringBuffer();
    if (isAnionic()) res.append("Anionic ");
    if (isCationic()) res.append("Cationic ");
    if (isAromatic()) res.append("Aromatic ");
    if (isHydrophobic()) res.append("Hydrophobic ");
    if (isAcceptor()) res.append("Acceptor ");
    if (isDonor()) res.append("Donor ");
    if (isExcluded()) res.append("Excluded ");
    return res.toString();
  }


  public String toString () {
    return getName();
  }


  public double getRadius () {
    return radius;
  }


  public void setRadius (float radius) {
    this.radius = radius;
    needRecreateBall = true;
  }

  
  public Color getColor() {
    return awtColor;
  }
  

  /**
   * The outer list compiles in a color that depends on active, so it is marked for rebuilding on
   * the next draw.
   */
  public void select () {
    super.select();
    needRecreateDisplayList = true;
  }


  public void unSelect () {
    super.unSelect();
    needRecreateDisplayList = true;
  }


  public boolean isHighlighted () {
    return highlighted;
  }


  /**
   * No rebuild is needed because the highlight material is applied around glCallList at draw time,
   * not inside the list.
   */
  public void setHighlighted (boolean b) {
    highlighted = b;
  }


  /**
   * The translation is compiled into the display list, so moving the point marks it dirty.
   */
  public void translate (float[] point) {
    x += point[0];
    y += point[1];
    z += point[2];
    needRecreateDisplayList = true;
    this.notifyCoordinateChange();
  }


  /**
   * Only y is used, as a radius change of y/10; growth is allowed only below radius 10 and
   * shrinking only above 0.3. E.g. radius 1 with y = 5 becomes 1.5, while at radius 10.2 a
   * positive y is ignored.
   */
  public void resize (double x, double y, double z) {
    double d = y/10;
    if ((radius > 0.3 || d > 0) && (radius < 10f || d < 0))
      setRadius(radius+(float)d);
  }


  /**
   * Only shift and resize operations are accepted, and none while the point is not active.
   */
  public boolean isControllable (String op) {
    if (!active) return false;
    if (op.equalsIgnoreCase("Shift")) return true;
    if (op.equalsIgnoreCase("Resize")) return true;
    return false;
  }


  /**
   * Only the filled draw type is opaque and drawn in the normal pass; every other type is drawn
   * through drawTransparentPart.
   */
  public boolean hasTransparentPart () {
    return (drawType != DRAW_TYPE_FILLED);
  }


  public void drawTransparentPart () {
    drawComponent();
  }


  public void draw () {
    if (drawType != DRAW_TYPE_FILLED) return;
    drawComponent();
  }


  /**
   * Returns early when invisible, so no GL lists are allocated until the point is first drawn
   * while visible.
   */
  private void drawComponent () {
    if (!visible) return;
    if (!initialized) {
      initDraw();
      initialized = true;
    }
    generateNecessaryDisplayLists();
        
    // front face: ambient, specular, shininess
    if (highlighted) {
      gl.glMaterialfv(1028, 4608, Colors.whiteF, 0);
      gl.glMaterialfv(1028, 4610, Colors.whiteF,0);
      gl.glMaterialf(1028, 5633, 30f);
    }
        
    gl.glCallList(displaylist);
        
    // front and back faces: ambient, specular, shininess
    if (highlighted) {
      gl.glMaterialfv(1032, 4608, Colors.grayF, 0);
      gl.glMaterialfv(1032, 4610, Colors.grayF,0);
      gl.glMaterialf(1032, 5633, 100f);
    }
  }


  /**
   * Starts from black and blends in the color of each set flag in a fixed order, then the
   * selection color when active. E.g. acceptor plus donor: {127,0,0} is copied, then donor gives
   * (127+0)*0.6 = 76 and (0+127)*0.6 = 76, so color is {76,0,76} and awtColor is (152,0,152).
   */
  private void setColor() {
    color[0] = 0;
    color[1] = 0;
    color[2] = 0;
    if (pharmacophoreType == UNKONWN_TYPE) {
      color[0] = unknownColor[0];
      color[1] = unknownColor[1];
      color[2] = unknownColor[2];
    } else {
      if (isAcceptor()) blur(acceptorColor,color);
      if (isDonor()) blur(donorColor,color);
      if (isHydrophobic()) blur(hydrophobicColor,color);
      if (isAromatic()) blur(aromaticColor,color);
      if (isAnionic()) blur(anionicColor,color);
      if (isCationic()) blur(cationicColor,color);
      if (isExcluded()) blur(excludedColor,color);
      if (active) blur(Colors.selected,color);
    }
    // Doubling maps the 0..127 byte scale onto AWT's 0..255 range, e.g. 127 becomes 254.
    awtColor = new Color(color[0]*2,color[1]*2,color[2]*2);
  }


  private void blur(byte[] colorA, byte[] colorB) {
    // All-zero colorB counts as "nothing blended yet", so the first color is copied unchanged
    // instead of being scaled.
    if (colorB[0] == 0 && colorB[1] == 0 && colorB[2] == 0) {
      colorB[0] = colorA[0];
      colorB[1] = colorA[1];
      colorB[2] = colorA[2];
    } else {
      // Sum scaled by 0.6 and then clamped; e.g. hydrophobic {127,127,0} into {127,0,0} gives red
      // 152 clamped to 127, green 76 and blue 0.
      int r = (int) ((colorB[0] + colorA[0])*0.6);
      int g = (int) ((colorB[1] + colorA[1])*0.6);
      int b = (int) ((colorB[2] + colorA[2])*0.6);
      colorB[0] = (r > 127)?(byte)127:(byte)r;
      colorB[1] = (g > 127)?(byte)127:(byte)g;
      colorB[2] = (b > 127)?(byte)127:(byte)b;
    }
  }


  /**
   * Ids must exist before either list is compiled into them; both dirty flags are cleared so the
   * next generateNecessaryDisplayLists call does not compile them again.
   */
  private void initDraw () {
    setListIndices();
    generateBallDlist();
    needRecreateBall = false;
    setColor();
    generateDisplayList();
    needRecreateDisplayList = false;
  }


  private void generateNecessaryDisplayLists () {
    if (needRecreateDisplayList) {
      generateDisplayList();
      needRecreateDisplayList = false;
    }
    if (needRecreateBall) {
      generateBallDlist();
      needRecreateBall = false;
    }
  }


  private void setListIndices () {
    displaylist = gl.glGenLists(1); // displaylist for the whole point
    ballDlist = gl.glGenLists(1); // displaylist for balls
  }


  /**
   * Compiles the draw-type state, the translation to the center, the color and a call to the
   * sphere list; alpha 63 on the byte scale is about half opacity.
   */
  private void generateDisplayList () {
    gl.glNewList(displaylist, 4864); // GL_COMPILE
    gl.glPushMatrix();

    // 1032: GL_FRONT_AND_BACK; 6912/6913/6914: GL_POINT/GL_LINE/GL_FILL;
    // 2884: GL_CULL_FACE; 3042: GL_BLEND
    if (drawType == DRAW_TYPE_WIRE) {
      gl.glPolygonMode(1032, 6913);
      gl.glDisable(2884);
      gl.glEnable(3042);
    } else if (drawType == DRAW_TYPE_TRANSPARENT) {
      gl.glDisable(2884);
      gl.glEnable(3042);
      gl.glDepthMask(false);
    } else if (drawType == DRAW_TYPE_DOTTED) {
      gl.glDisable(2884);
      gl.glEnable(3042);
      gl.glPolygonMode(1032, 6912);
      gl.glPointSize(2f);
    }

    // Inside the push/pop pair, so the position is baked into this list and any move requires a
    // rebuild.
    gl.glTranslated(x,y,z);
    if (active) gl.glColor4b(Colors.selected[0],
                                Colors.selected[1],
                                Colors.selected[2],(byte)63);
    else gl.glColor4b(color[0], color[1], color[2], (byte)63);
    
    gl.glCallList(ballDlist);

    if (drawType == DRAW_TYPE_WIRE)  {
      gl.glPolygonMode(1032, 6914);
      gl.glDisable(3042);
      gl.glEnable(2884);
    } else if (drawType == DRAW_TYPE_TRANSPARENT) {
      gl.glEnable(2884);
      gl.glDisable(3042);
      gl.glDepthMask(true);
    } else if (drawType == DRAW_TYPE_DOTTED) {
      gl.glEnable(2884);
      gl.glPolygonMode(1032, 6914);
      gl.glDisable(3042);
    }
    
    gl.glPopMatrix();
    gl.glEndList();
  }



  /**
   * Compiles a sphere of the current precision and radius into ballDlist; the outer list supplies
   * its position and color.
   */
  private void generateBallDlist () {
    Renderer.spheres.getUniformSphere(precision,radius).
      generateRendererDisplayList(ballDlist,gl);
  }
  
  
  /**
   * The box has a fixed half-size of 2 around the center, whatever the radius; e.g. center (1,0,0)
   * gives x from -1 to 3.
   */
  private void setBoundingBox() {
    float rat = 2.0f;
    boundingBox.setMin((float)x - rat,
		       (float)y - rat,
		       (float)z - rat);
    boundingBox.setMax((float)x + rat,
		       (float)y + rat,
		       (float)z + rat);
    boundingBox.ready();
  }


  /**
   * Picks only visible points, transforms the center by transfMatrix and reports its z as the
   * depth; the vector from newVector is released with deleteVector once z is read.
   */
  protected void pickObject (int propertiesVal,
                             double[] depthOfTestedObject,
                             float[] transfMatrix) {
    if (isVisible()) {
      int t = GeomCalc.newVector((float)x,(float)y,(float)z);
      GeomCalc.multVectorWithMatrix(t,transfMatrix);
      pickedItem = new ComponentElement(this,1,
                                        selectBuf.get(propertiesVal));
      depthOfTestedObject[0] = GeomCalc.getZ(t);
      GeomCalc.deleteVector(t);
    }
  }


  public void setDrawType (String type) {
    // Names not found in DRAW_TYPES leave the draw type and the dirty flag unchanged.
    int ind = ArrayTools.indexInArray(DRAW_TYPES,type);
    if (ind != -1) {
      drawType = DRAW_TYPE_VALUES[ind];
      needRecreateDisplayList = true;
    }
  }


  public String getDrawType () {
    return DRAW_TYPES[drawType];
  }


  public boolean isAcceptor () {
    return ((pharmacophoreType & ACCEPTOR_TYPE) != 0);
  }


  public void setAcceptor (boolean b) {
    setType(ACCEPTOR_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isDonor () {
    return ((pharmacophoreType & DONOR_TYPE) != 0);
  }


  public void setDonor (boolean b) {
    setType(DONOR_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isHydrophobic () {
    return ((pharmacophoreType & HYDROPHOBIC_TYPE) != 0);
  }


  public void setHydrophobic (boolean b) {
    setType(HYDROPHOBIC_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isAromatic () {
    return ((pharmacophoreType & AROMATIC_TYPE) != 0);
  }


  public void setAromatic (boolean b) {
    setType(AROMATIC_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isAnionic () {
    return ((pharmacophoreType & ANIONIC_TYPE) != 0);
  }


  public void setAnionic (boolean b) {
    setType(ANIONIC_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isCationic () {
    return ((pharmacophoreType & CATIONIC_TYPE) != 0);
  }


  public void setCationic (boolean b) {
    setType(CATIONIC_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isExcluded () {
    return ((pharmacophoreType & EXCLUDED_TYPE) != 0);
  }


  public void setExcluded (boolean b) {
    setType(EXCLUDED_TYPE,b);
    setColor();
    needRecreateDisplayList = true;
  }


  /**
   * Sets or clears only the given bit; the other type bits are kept.
   */
  private void setType (int pharmacophoreTypeField, boolean ifSet) {
    if (ifSet) pharmacophoreType |= pharmacophoreTypeField;
    else pharmacophoreType &= ~pharmacophoreTypeField;
  }


  public void setRenderingQuality (String qual) {
    // Case-insensitive names map medium to 2, high to 3 and low to 1; any other string is ignored.
    if (qual.equalsIgnoreCase("medium") && renderingQuality != 2)
      setRenderingQuality(2);
    else if (qual.equalsIgnoreCase("high") && renderingQuality != 3)
    	setRenderingQuality(3);
    else if (qual.equalsIgnoreCase("low") && renderingQuality != 1)
      setRenderingQuality(1);
  }


  /**
   * An unrecognized number is still stored as renderingQuality but leaves precision unchanged; the
   * ball is marked dirty in either case.
   */
  public void setRenderingQuality (int qual) {
    if (renderingQuality == qual) return;
    renderingQuality = qual;
    if (qual == 3) precision = DEFAULT_H_PRECISION;
    else if (qual == 2) precision = DEFAULT_M_PRECISION;
    else if (qual == 1) precision = DEFAULT_L_PRECISION;
    needRecreateBall = true;
  }


  public void setDrawProperty(String key, String val) {
    // The bare "Quality" key is rewritten to the prefixed form and handled by the recursive call.
    if (key.equals("Quality")) {
      setDrawProperty("PharmacophorePoint.Quality", val);
      return;
    }
    // The prefix test is case-sensitive, although the key comparisons below ignore case; the value
    // is stored before it is applied.
    if (!key.startsWith("PharmacophorePoint")) return;
    storeDrawProperty(key,val);
    if (key.equalsIgnoreCase("PharmacophorePoint.DrawType")) setDrawType(val);
    else if (key.equalsIgnoreCase("PharmacophorePoint.Quality"))
      setRenderingQuality(val);
    else if (key.equalsIgnoreCase("PharmacophorePoint.Acceptor"))
      setAcceptor(Boolean.valueOf(val).booleanValue());
    else if (key.equalsIgnoreCase("PharmacophorePoint.Donor"))
      setDonor(Boolean.valueOf(val).booleanValue());
    else if (key.equalsIgnoreCase("PharmacophorePoint.Hydrophobic"))
      setHydrophobic(Boolean.valueOf(val).booleanValue());
    else if (key.equalsIgnoreCase("PharmacophorePoint.Aromatic"))
      setAromatic(Boolean.valueOf(val).booleanValue());
    else if (key.equalsIgnoreCase("PharmacophorePoint.Anionic"))
      setAnionic(Boolean.valueOf(val).booleanValue());
    else if (key.equalsIgnoreCase("PharmacophorePoint.Cationic"))
      setCationic(Boolean.valueOf(val).booleanValue());
    else if (key.equalsIgnoreCase("PharmacophorePoint.Excluded"))
      setExcluded(Boolean.valueOf(val).booleanValue());
  }


}
