package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

/** Prints some simple geometric shapes
 * in the MView document format which starts <i>&lt;?xml version=&quot;1.0&quot; ?&gt;
 * &lt;cml&gt;&lt;MDocument&gt;</i> . It is used for debugging purposes.<BR><BR>
 *
 * Like:<BR><BR>
 * <PRE>
 * Drawer d = new Drawer();
 * d.addSmallCross( new double[]{100.0,100.0,100.0} );
 * d.addArrow( new double[]{100.0,100.0,100.0},
 *             new double[]{110.0,200.0,120.0}, 
 *             "Hello world!" );
 * d.placeApplet( testapplets, "test 31" );
 * </PRE>
 *
 * @see #placeApplet( debugPrintout, String )
*/
public class Drawer
{
   /** Creates the internal StringBuffer and appends &lt;?xml version=&quot;1.0&quot; ?&gt;
    * &lt;cml&gt;&lt;MDocument&gt; to begin.
    */
   public Drawer()
   {
      // The document header is written first, and close appends the matching footer exactly once.
      this.out = new StringBuffer(1000);
      this.closed = false;
      this.out.append("<?xml version=\"1.0\" ?><cml><MDocument>\n");
      this.id = 1;
   }

   /** Adds a simple line in absolute coordinate frame.
    */
   public void addLine(double[] a,double[] b)
   {
      // The id is used and then incremented, so every shape gets a distinct "oN" id, starting at
      // o1.
      this.out.append("    <MPolyline id=\"o"+this.id++ +"\">\n");
      appendMPoint(a);
      appendMPoint(b);
      this.out.append("    </MPolyline>\n");
   }

   /** Adds marks in absolute coordinate frame for the given points 
    * in space.
    */
   public void addPoints(double[][] a)
   {
      for(int i=0; i < a.length; i++)
         addPoint( a[i] );
   }

   /** Adds a zero length polyline in absolute coordinate frame to mark a point in space.
    * Method addSmallCross is preferred. 
    */
   public void addPoint(double[] a){
      // Both points are the same, so the line has zero length and appears only as a dot.
      this.out.append("    <MPolyline id=\"o"+this.id++ +"\">\n");
      appendMPoint(a);
      appendMPoint(a);
      this.out.append("    </MPolyline>\n");
   }

   /** Adds a cross sign of three axis-parallel lines in absolute coordinate frame
    * to mark a point in space.
    *
    * @param eps half length of the lines
    */
   private void addCross(double[] a,double eps)
   {
      // One line is drawn per axis, each running from a-eps to a+eps, so the cross spans 2*eps.
      // Each end is cloned so that a itself is not changed.
      for(int i=0; i < 3; i++)
      {
         double[] ca = U.clone(a);
         double[] cb = U.clone(a);
         ca[i] += eps;
         cb[i] -= eps;
         addLine(ca,cb);
      }
   }

   /** Adds a simple cross sign in absolute coordinate frame to mark a point in space.
    */
   public void addSmallCross(double[] a){ addCross(a,0.2); }


   /** Appends a point of coordinates to the actual list of points.
    *
    * @param x a vector from (x,y,z)
    */
   private void appendMPoint(double[] x)
   {
      this.out.append("        <MPoint x=\""+x[0]+"\""+
                      " y=\""+x[1]+"\""+
                      " z=\""+x[2]+"\" "+
                      "/>\n");
   }

   /** Appends the vertices of a surrounding rectangle to the actual list of points.
    *
    * @param a center point in absolute coordinates
    * @param length length of the sides
    * @param x the 'x' axis coordinate between the x side of the surroding rectangle
    * will be located.
    * @param y the 'y' axis coordinate between the y side of the surroding rectangle
    * @param xcoord the coordinate index [0,1,2] where the x is located in the point
    * coordinates
    * @param ycoord the coordinate index [0,1,2] where the y is located in the point
    * coordinates
    */
   private void appendSurroundingRectanglePoints(double[] a,double length,double x,double y,int xcoord,int ycoord)
   {
      // The corner is offset by (x+dir)*length. With x=y=0 and length 0.1, the corners lie at ±0.1
      // around a. The y axis is subtracted, so the order runs clockwise on screen.
      int xdir = -1, ydir = -1;
      // vertices (-1,-1) (1,-1) (1,1) (-1,1) of the rectangle are appended
      for(;;)
      {
         double[] p = U.clone(a);
         p[xcoord] += (x+xdir)*length;
         p[ycoord] -= (y+ydir)*length;
         appendMPoint(p);
         if(xdir == -1 &&
            ydir == -1)
         {
            xdir = 1; ydir = -1;
            continue;
         }
         else if(xdir == 1 &&
                 ydir == -1)
         {
            xdir =  1; ydir = 1;
            continue;
         }
         else if(xdir == 1 &&
                 ydir == 1)
         {
            xdir = -1; ydir = 1;
            continue;
         }
         return;
      }
   }

   /** Adds a small rectangle in absolute coordinate frame to mark a point in space.
    */
   public void addPointSmallr(double[] a)
   {
      this.out.append("    <MRectangle id=\"o"+this.id++ +"\">\n");
      appendSurroundingRectanglePoints(a,0.1,0.0,0.0,0,1);
      this.out.append("    </MRectangle>\n");
   }

   /** Adds a text in absolute coordinate frame to this point in space.
    *
    * @param text the text to be placed near the point
    */
   private void addText(String text,double[] a,int x, int y)
   {
      // Text box ids carry no "o" prefix, unlike the shape ids, but they share the same counter.
      this.out.append("    <MTextBox id=\""+
                      this.id++ +"\""+
                      " toption=\"NOROT\""+
                      " fontScale=\"5.0\">\n");
      this.out.append("        <Field name=\"text\">"+text+"</Field>\n");
      // With x=y=1 and length 2 the box lies at offsets 0 to 4 on xcoord and -4 to 0 on ycoord, so
      // the text sits beside the point rather than on it.
      appendSurroundingRectanglePoints(a,2.0,1.0,1.0,x,y);
      this.out.append("    </MTextBox>\n");
   }

   /** Adds a simple rectangle in absolute coordinate frame to mark a point in space.
    */
   public void addPointMedr(double[] a,String label)
   {
      this.out.append("    <MRectangle id=\"o"+this.id++ +"\">\n");
      appendSurroundingRectanglePoints(a,0.2,0.0,0.0,0,2);
      this.out.append("    </MRectangle>\n");
      if(label != null) addText(label,a,0,1);
   }

   /** Adds a big rectangle in absolute coordinate frame to mark a point in space,
    * with an optional label.
    */
   public void addPointBigR(double[] a,String label)
   {
      this.out.append("    <MRectangle id=\"o"+this.id++ +"\">\n");
      appendSurroundingRectanglePoints(a,0.4,0.0,0.0,0,2);
      this.out.append("    </MRectangle>\n");
      if(label != null) addText(label,a,0,1);
   }

   /** Adds a vector at the given relative coordinate frame of a given coordinate origin
    * in space. Relative coordinate frame will be visualized with start coordinate
    * at given coordinates.
    */
   public void addVector(double len,double[] vect,double[] coordinateframestart,String text)
   {
      // The arrow ends at start+len*vect, so vect is scaled and is not required to be unit length.
      double[] end = V.plus(coordinateframestart,V.dot(len,vect));
      addArrow(coordinateframestart,end,text);
   }

   /** Adds a simple arrow in absolute coordinate frame.
    */
   public void addArrow(double[] a,double[] b,String text)
   {
      this.out.append("    <MPolyline id=\"o"+this.id++ +"\" "+
                      "headLength=\"0.8\" "+
                      "headWidth=\"0.5\">\n");
      appendMPoint(a);
      appendMPoint(b);
      this.out.append("    </MPolyline>\n");
      if(text != null) addText(text,b,0,1);
   }

   /** Adds &lt;/MDocument&gt;&lt;/cml&gt; at the end.
    */
   private void close()
   {
      // The guard makes close idempotent, so toString may be called repeatedly without adding a
      // second footer.
      if(this.closed) return;
      this.closed = true;
      this.out.append("</MDocument></cml>\n");
   }

   /** Places the content of this object onto an applet. 
    *
    * @param p printout object to be used for output
    * @param title title of the appearing 3d applet
    */
   public void placeApplet(debugPrintout p,String title)
   {
      // The document must be closed before it is stored, or the stored XML would be unterminated.
      close();
      String MOLFILENAME = Printouts.storeStructure(toString(),null,".mrv");
      Printouts.placeApplet( new String[]{MOLFILENAME},"msg",null,null,null,1,title,p );
   }


   /** Returns the content of this object in string format. 
    */
   @Override
   public String toString(){ if(!this.closed) close(); return this.out.toString(); }

   /** StringBuffer for the contents of the 3D picture.
    */
   private StringBuffer out = null;
   /** True if the <code>close()</code> function was called or <code>toString()</code>
    * is already called.
    */
   private boolean closed = false;
   /** Used for generating object ids.
    */
   private int id = 1;
}
