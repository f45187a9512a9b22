package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.myList;

/** This class serves to be used in Marvin Clean3D debugging methods. 
 * <BR><BR>
 * This class can be used to generate unique
 * string ID's that can be used in web forms (form names), and HTML base names
 * that need to be read and set by several different member methods (for example
 * may be the id var to hold the name of a generated html file that is 
 * constructed successively throughout a method).
 * Prepares an applet on a web page.
 *
*/
public class CleanDebug
{

   /** Returns a unique string 
    * generated from the constant prefix "uid_" and a number that is incremented
    * in each call.
    */
   public static String getNewStringID()
   {
      // The ID uses the counter value before the increment, so the first call returns "uid_0", the
      // next "uid_1". The counter is static and unsynchronized, so IDs are unique only within one
      // class loader and when calls are not concurrent.
      String id = "uid_"+ASSIGNEDSTRIDCOUNT;
      ASSIGNEDSTRIDCOUNT++;
      return id;
   }

   /** Counter starting from 0, incremented on each ID request.
    * The content of this field is used by the {@link #getNewStringID()} method.
    */
   private static int ASSIGNEDSTRIDCOUNT = 0;


   /** Facilitates to record and build up a popup window with a series of molecules
    * in the Marvin Applet MView. Broken down to button and popup message, a popup
    * window creation is as follows:
    * <OL>
    *   <LI> <code>add</code> Builds up in memory the data structure holding
    *        molecules included in the applet
    *   <LI> <code>placeButtonApplet</code> places an HTML button on the 
    *        web page with a predefined message; clicking which will open up
    *        a new window with the collected molecules
    *   <LI> Optionally repeat the first two steps and collect molecules for
    *        other popup applets.
    * </OL>
    */
   public static class MolAppletRecorder
   {
      /** Constructor to set button and popup messages at once.
       */
      public MolAppletRecorder(String buttonmsg,String popupmsg)
      {
         // The three lists are kept parallel: entry i of each belongs to the same recorded
         // molecule, and items counts the entries.
         this.mfilenames = new myList(50);
         this.sels = new myList(50);
         this.labels = new myList(50);
         if(buttonmsg != null) this.btnmsg = buttonmsg;
         if(popupmsg != null) this.popupmsg = popupmsg;
      }
      /** Records a molecule file with its atom selection and label. Null file
       * names are ignored, null selections and labels are stored as empty strings.
       */
      public void    add(String mfilename, String sel, String label)
      {
         // A null file name records nothing, so the three lists and items stay the same length.
         if(mfilename != null){
            this.mfilenames.add(mfilename);
            if(sel != null) this.sels.add(sel);
            else            this.sels.add("");
            if(label != null) this.labels.add(label);
            else              this.labels.add("");
            this.items++;
         }
      }

      /** Places the HTML button in the HTML text and generates the javascript code for 
       * opening the popup window with the molecule applet.
       * <BR><BR>
       * This method calls {@link CleanDebug#getNewStringID()} 
       * for getting a unique ID for the javascript
       * function naming and the popup HTML file name.
       * <BR><BR>
       * The method also automatically estimates the size of the popup window.
       *
       * @param printout printout object where HTML mark-up has to be sent.
       */
      public void    placeButtonApplet(debugPrintout printout)
      {
         // The grid is at most 3 columns wide. With 7 items there are 3 rows, 2 visible rows and 3
         // columns; with 2 items there is 1 row, 1 visible row and 2 columns.
         int width = 3;
         int rows = 0;
         int visibleROWS = 0;
       
         // This is ceiling division of items by the column count, for example 7/3 gives 3 rows.
         if(this.items%width == 0) rows = this.items/width;
         else                      rows = this.items/width + 1;
         // At most two rows are shown at once; the applet scrolls through the rest.
         visibleROWS = 2;
         if(rows < visibleROWS) visibleROWS = rows;
         // With zero items width becomes 0 and the window is sized for an empty grid, and no cell
         // parameters are written.
         if(this.items < width) width = this.items;
         // The same uid names the javascript function, the popup file and the per-molecule names,
         // so several buttons on one page do not clash.
         String uid = CleanDebug.getNewStringID();
	 printout.print("<script type=\"text/javascript\">\n");
	 printout.print("<!--\n");
	 printout.print("function NewWindow_"+uid+"( ){\n");
         // The window is 300 pixels per column plus 50, and 300 per visible row plus 120; for 3
         // columns and 2 rows that is 950 by 720.
         printout.print("    MyExample=window.open(\""+
                        uid+".html\",\"xname\","+
                        "\"directories=no,location=no,menubar=no,"+
                        "resizable=yes,status=no,toolbar=no,"+
                        "scrollbars=yes,"+
                        "width=" + (300*width+50)+
                        ",height=" + (300*visibleROWS+120)+"\");\n");
         printout.print("}\n");
         printout.print("// -->\n");
         printout.print("</script>\n");
         printout.print("<FORM>");
         // The button text is inserted unescaped, so a quote in btnmsg ends the HTML attribute.
         printout.print("<input type=\"button\" value=\""+this.btnmsg+
                        "\" OnClick=\"NewWindow_"+uid+
                        "()\")\">");
         printout.print("</FORM>");

         //A new HTML file: uid.html
         debugPrintHTML printouthtml = new debugPrintHTML("DEBUG/"+uid+".html");
         printouthtml.print("<CENTER>"+this.popupmsg+"</CENTER><BR>");

         printouthtml.print("<CENTER><applet CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\"");
         // The applet area is 300 pixels per cell plus a fixed margin, which keeps it slightly
         // smaller than the popup window computed above.
         printouthtml.print(" CODE=\"MView\" WIDTH="+
                            (22+width*300)+" HEIGHT="+
                            (42+visibleROWS*300)+">\n");
	 printouthtml.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
	 printouthtml.print("<param NAME=\"border\" VALUE=\"1\">\n");
	 printouthtml.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
	 printouthtml.print("<param NAME=\"cols\" VALUE=\""+width+"\">\n");
	 printouthtml.print("<param NAME=\"visibleRows\" VALUE=\""+visibleROWS+"\">\n");
	 printouthtml.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
	 printouthtml.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
	 printouthtml.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
	 printouthtml.print("<param NAME=\"layout\" VALUE=\""+
                            ":2:1:M:1:0:1:1:L:0:0\">\n");
	 printouthtml.print("<param NAME=\"param\" VALUE=\""+
                            ":M:300:300:L:10\">\n");
         
	 for(int i=0; i < this.items; i++)
         {
	    String thistcmolname = uid+"_conf"+i+".mol";
            String label = (String)this.labels.get(i);
	    // The cell value has the form "|file|label"; cell indices follow the order of add.
	    printouthtml.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+
                               ((String)this.mfilenames.get(i))+"|"+label+"\">\n");
            String sel = (String)this.sels.get(i);
            // This compares references, not contents, so it skips only the "" literal stored by
            // add for a null selection.
            if(sel != "")
               printouthtml.print("<param NAME=\"selection"+i+"\" VALUE=\""+sel+"\">\n");
         }
	 printouthtml.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)"+
                            "</strong>\n");
	 printouthtml.print("</applet></CENTER>\n");
	 printouthtml.print("<CENTER><A HREF=\"javascript:self.close()\">"+
                            "Close this window</A></CENTER>");
	 printouthtml.close();
       } //void placeButtonApplet(...)
       int items = 0;       
   
       /** Collected molecule file names that will be displayed in the applet. (Strings)
        */
       myList mfilenames = null;
       /** Collected atom selections. (Strings)
        */
       myList sels = null;
       /** Collected cell labels. (Strings)
        */
       myList labels = null;
       /** Message to be printed on the button which opens the popup window.
        */
       String btnmsg = "";
       /** Message to be printed in the popup window.
        */
       String popupmsg = "";
   } //class MolAppletRecorder
}
