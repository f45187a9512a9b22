/*
 * Traces program execution as nested detail levels written to HTML log files through a
 * debugPrintout. Tracer keeps a stack (chain) of DetailDesc entries: incDetail pushes a level,
 * decDetail pops it, and changeTaskID re-evaluates the top level for a new task. Three Select
 * filters built by parseOptionParameters decide whether a level opens and whether messages and
 * visualisations are shown on it, and an optional fourth gives per-task visualisation levels. A
 * visible level opens an HTML table that arriveBack on its parent closes when the level is left,
 * so every incDetail must be matched by a decDetail. A static counter supplies the IDs used for
 * dumped files and task parameters, shared by all instances.
 */
package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/*
  Provides code offline trace. The code execution will
  be followed with HTML log files. In order to achieve efficient logging, several
  restrictive options can be used to alter logging. In general, code execution
  structured with detail expansions and checkpoint-like task switches. A task ID
  is assigned to the key points (see TIDS). Some keypoint can have
  nonnegative integer parameter, which can be interpreted as a slave-ID.

  Three area can be affected with the restrictive option parameters:
   - Detail expansion; implemented as a detailed hierarchical level
   - Messages, which are HTML textual printouts
   - Visualisations, which can be resource-consuming operations (like exporting
    a structure in .mol format and putting a viewer applet)

  Restrictive parameter format:
   {LVM<taskID>} or {LVM<taskID>-<taskParam>}
   {LVM<taskID>_<visLevel>} or {LVM<taskID>-<taskParam>_<visLevel>}
  where the presence the following characters affects
    character L for level open
    character V visualisation
    character M messages

  If no parameter given for an area (L,V, or M), all activities will be enabled.
  If at least one parameter given, only the given taskIDs will be enabled
  If no taskParam given, all task parameters enabled for that taskID
  If taskParam given, only task with matching taskID and taskParam enabled

  Visualisation levels can be handled using optional <visLevel> argument. If it
  presents, the execution with the preceding <taskID> and if present, <taskParam>
  parameters will use the given <visLevel> visualisation level. All other execution
  points will use the default visualisation level.

  Some dependency relations handled when using L level open restrictions.

*/

public class Tracer {
  /*
    Task identifiers
  */
  public static class TIDS {
    /**
     * Upper bound, exclusive, of the task IDs that getHelpString scans. getTaskLabel also reads
     * this public int field by reflection, so a lookup of 10000 would return "TIDLIMIT".
     */
    public final static int TIDLIMIT=10000;

    /**
     * Task IDs must stay distinct: getTaskLabel returns the name of the first public int field
     * with a matching value, and getTaskDesc and getDependency switch on them.
     */
    public final static int MODFUNC = 1;
    public final static int STARTCLEAN = 2;
    public final static int MAKECOORD = 3;
    public final static int MAKECOORDS_STEPDONE = 4;
    public final static int FUSESTEP = 5;
    public final static int FUSE_STARTPLACE = 6;
    public final static int FUSE_START_SELECTION = 7;
    public final static int FUSE_SEQ_GEN = 8;
    public final static int OPTIMIZATION = 9;
    public final static int FUSEBUILDER_INVOKECLEAN = 10;
    public final static int DREIDINGENERGY = 11;

    /**
     * Looks up the field name by reflection instead of a table, so a new constant gets a label
     * with no extra code; for example 5 gives "FUSESTEP". Returns null when no field matches.
     */
    public static String getTaskLabel(int taskID) {
      Field[] fs = TIDS.class.getFields();
      if (fs==null || fs.length==0) {
        return null;
      }
      for (int i=0;i<fs.length;i++) {
        try {
          // The fields are static, so getInt takes a null instance. A field that cannot be read as
          // an int throws, and the empty catch skips it.
          int v = fs[i].getInt(null);
          if (v==taskID) {
            return fs[i].getName();
          }
        } catch (Exception ee) {
        }
      }
      return null;
    }

    /**
     * Returns null for IDs without a description; every caller checks for null before appending
     * the result.
     */
    public static String getTaskDesc(int taskID)  {
      switch (taskID) {
      case MODFUNC:
        return "modfunc()";
      case STARTCLEAN:
        return "startClean()";
      case MAKECOORD:
        return "makeCoord()";
      case MAKECOORDS_STEPDONE:
        return "inside makeCoord() step done";
      case FUSESTEP:
        return "fuse step";
      case FUSE_STARTPLACE:
        return "start placement";
      case FUSE_START_SELECTION:
        return "start selection";
      case FUSE_SEQ_GEN:
        return "fuse sequence generation";
      case OPTIMIZATION:
        return "optimization";
      case FUSEBUILDER_INVOKECLEAN:
        return "Invoke clean";
      case DREIDINGENERGY:
        return "Calc Dreiding energy";
      default:
        break;
      }
      return null;
    }
    /*
      Dependency relations
    */
    public static int[] getDependency(int taskID)  {
      switch (taskID) {
        case STARTCLEAN: return new int[] {TIDS.MODFUNC};
        case MAKECOORD: return new int[] {TIDS.STARTCLEAN};
        case MAKECOORDS_STEPDONE: return new int[] {TIDS.MAKECOORD};
        case FUSE_STARTPLACE: return new int[] {TIDS.FUSESTEP};
        case FUSE_START_SELECTION: return new int[] {TIDS.FUSESTEP};
        case FUSE_SEQ_GEN: return new int[] {TIDS.MAKECOORD};
      }
      return null;
    }
  }

  /**
   * Stack of levels with chainp as the index of the current one. Entries above chainp are kept and
   * reused by touch rather than recreated.
   */
  DetailDesc[] chain=null;
  int chainp=-1;
  final static int INITIAL_CHAIN_ELEMENTS=20;
  /**
   * Gives every level, blind or not, a new node ID. getNodeID exposes it so decDetail(ID) can
   * unwind to that level.
   */
  int nextNodeID=0;
  static boolean showStackTraces=true;
  public static boolean isShowStackStraces() {
    return showStackTraces;
  }

  /**
   * These selectors stay null until parseOptionParameters runs, and incDetail and changeTaskID
   * treat null as "allow everything". maxVisLevels is created only when some option carries a '_'
   * visualisation level.
   */
  Select newLevelOpen=null;
  Select enablePrintouts=null;
  Select showVisualisations=null;
  Select maxVisLevels=null;
  /**
   * Visualisation level given to new levels while maxVisLevels is null.
   */
  int defVisLevel=0;

  debugPrintout legacyDebug=null;
  boolean doExtensiveDebug=false;

  /**
   * Hands out the printer only when the current level is visible and has its message bit set, and
   * returns null otherwise. Callers test for null, which is how messages get suppressed on blind
   * or muted levels.
   */
  public debugPrintout getDebug() {
    if (!chain[chainp].blind && chain[chainp].getMsgShowState())
      return legacyDebug;
    else
      return null;
  }

  public void setExtensiveDebug(boolean todo) {
    doExtensiveDebug=todo;
  }

  public boolean getExtensiveDebug() {
    return doExtensiveDebug;
  }

  public void close() {
    if (legacyDebug!=null)
      legacyDebug.close();
  }

   /**
    * Every preallocated entry starts blind with node ID -1. The root then gets node ID 0 and
    * becomes visible with only the message bit, so visualisations are off at the root until a
    * level enables them. The DEBUG subdirectories are created relative to the working directory.
    */
   public Tracer() {
     chain=new DetailDesc[INITIAL_CHAIN_ELEMENTS];
     for (int i=0;i<chain.length;i++) {
       chain[i]=new DetailDesc(-1);
     }
     chainp=0;
     chain[0].reset(nextNodeID++);
     chain[0].incLabel="Tracer root";
     chain[0].blind=false;
     chain[0].ms_show=DetailDesc.MS_SHOW_MSG;

     (new File("DEBUG"+File.separator+"htmls")).mkdirs();
     (new File("DEBUG"+File.separator+"frames")).mkdirs();
     (new File("DEBUG"+File.separator+"struc")).mkdirs();
     (new File("DEBUG"+File.separator+"popup")).mkdirs();

     legacyDebug=new debugPrintout();
     legacyDebug.setDebugLevel(999);
     legacyDebug.init();
     legacyDebug.println("Started in Tracer()");
  }

  /**
   * Prints the help to stderr once for each option array whose first element is "tracehelp",
   * ignoring case, so repeated options print it repeatedly.
   */
  public static void checkTracehelp(String[][] option_arrays) {
    for (int i=0;i<option_arrays.length;i++) {
      if (option_arrays[i].length>=1) {
        if (option_arrays[i][0].equalsIgnoreCase("tracehelp")) {
          System.err.println(Tracer.getHelpString());
        }
      }
    }
  }

  public static String getHelpString() {
    String s="";
    s+="\n\nDetailed help on [trace] feature for Clean3D invoked by [tracehelp].\n\n";
    s+="Code offline trace switched on by using option [trace]. The code execution will\n";
    s+="be followed with HTML log files. In order to achieve efficient logging, several\n";
    s+="restrictive options can be used to alter logging. In general, code execution\n";
    s+="structured with detail expansions and checkpoint-like task switches. A task ID\n";
    s+="is assigned to the key points (which are listed below). Some keypoint can have\n";
    s+="nonnegative integer parameter, which can be interpreted as a slave-ID.\n\n";

    s+="Three area can be affected with the restrictive option parameters:\n";
    s+="  - Detail expansion; implemented as a detailed hierarchical level\n";
    s+="  - Messages, which are HTML textual printouts\n";
    s+="  - Visualisations, which can be resource-consuming operations (like exporting\n";
    s+="    a structure in .mol format and putting a viewer applet)\n\n";
    s+="Restrictive parameter format:\n";
    s+="  {LVM<taskID>} or {LVM<taskID>-<taskParam>}\n";
    s+="  {LVM<taskID>_<visLevel>} or {LVM<taskID>-<taskParam>_<visLevel>}\n";
    s+="  where the presence the following characters affects\n";
    s+="    character L for level open\n";
    s+="    character V visualisation\n";
    s+="    character M messages\n\n";
    s+="If no parameter given for an area (L,V, or M), all activities will be enabled.\n";
    s+="If at least one parameter given, only the given taskIDs will be enabled\n";
    s+="If no taskParam given, all task parameters enabled for that taskID\n";
    s+="If taskParam given, only task with matching taskID and taskParam enabled\n\n";
    s+="Visualisation levels can be handled using optional <visLevel> argument. If it\n";
    s+="presents, the execution with the preceding <taskID> and if present, <taskParam>\n";
    s+="parameters will use the given <visLevel> visualisation level. All other execution\n";
    s+="points will use the default visualisation level.\n\n";
    s+="Some dependency relations handled when using L level open restrictions.\n\n";
    s+="Task IDs and their dependency relations:\n";
    // Scans every ID below TIDLIMIT and lists those that have a description or a dependency. For
    // example, ID 4 prints function "inside makeCoord() step done", label
    // Tracer.TIDS.MAKECOORDS_STEPDONE and "depends on: 3 (makeCoord())".
    for (int i=0;i<TIDS.TIDLIMIT;i++) {
      String td=TIDS.getTaskDesc(i);
      int[] ids=TIDS.getDependency(i);
      if (td!=null || ids!=null) {
        s+="  taskID="+i+"\n";
        if (td!=null) {
          s+="      function:   "+td+"\n";
        }
        s+="      label:      Tracer.TIDS."+TIDS.getTaskLabel(i)+"\n";
        if (ids!=null) {
          s+="      depends on: ";
          for (int j=0;j<ids.length;j++) {
            String td0= TIDS.getTaskDesc(ids[j]);
            if (j!=0) {
              s+=", ";
            }
            s+=ids[j];
            if (td0!=null) {
              s+=" ("+td0+")";
            }
          }
          s+="\n";
        }
        s+="\n";
      }
    }
    return s;
  }

  /**
   * Rebuilds the three selectors from scratch on each call, with maxDepth 999 because Select's
   * default of 0 would deny every level. Element 0 of the array is skipped.
   */
  public void parseOptionParameters(String[] option_array) {
    newLevelOpen=new Select(10);
    newLevelOpen.maxDepth=999;
    showVisualisations=new Select(10);
    showVisualisations.maxDepth=999;
    enablePrintouts=new Select(10);
    enablePrintouts.maxDepth=999;
    debugPrintout d=getDebug();
    if (d!=null)
      d.incLevel("Parse tracer settings");
    // Each element is read one character at a time. Trace of "LM5-2_3": L and M set their flags, 5
    // sets ID=5, '-' sets Param=0, 2 makes Param=2, '_' sets visLevel=0 and 3 makes visLevel=3.
    // The result adds (5,2) to newLevelOpen and enablePrintouts, and (5,2,3) to maxVisLevels.
    for (int i=1;i<option_array.length;i++)  {
      boolean l=false;
      boolean v=false;
      boolean m=false;
      int ID=-1;
      int Param=-1;
      int visLevel=-1;
      String args=option_array[i];
      for (int j=0;j<args.length();j++) {
        char c=args.charAt(j);
        if (c=='L') { //open level
          l=true;
        } else if (c=='V') { //visualisation
          v=true;
        } else if (c=='M') { //message
          m=true;
        } else if (c=='-') {
          Param=0;
        } else if (c=='_') {
          visLevel=0;
        } else {
          // Any character other than L, V, M, '-', '_' or a digit makes Integer.parseInt throw a
          // NumberFormatException, which is not caught here.
          int k=Integer.parseInt(String.valueOf(c));
          // Once '_' has been seen, every later digit goes to visLevel. So "_3" leaves ID at -1
          // and sets the default level instead of a per-task one.
          if (ID==-1 && visLevel==-1) {
            ID=k;
          } else if (Param==-1 && visLevel==-1) {
            ID=10*ID+k;
          } else if (Param!=-1 && visLevel==-1) {
            Param=10*Param+k;
          } else {
            visLevel=10*visLevel+k;
          }
        }
      }
      if (d!=null)
        d.println("Allow/Deny for "+(l ? "LEVEL " :"")+(v ? "VISUAL " : "")+(m ? "MSG " : "")+" taskID: "+ID+" taskParam: "+Param);
      // An element with flags but no digits adds task ID -1. That entry matches only calls made
      // without a task ID.
      if (l) {
        newLevelOpen.add(ID,Param);
      }
      if (v) {
        showVisualisations.add(ID,Param);
      }
      if (m) {
        enablePrintouts.add(ID,Param);
      }
      if (visLevel!=-1) {
        if (maxVisLevels==null) {
          maxVisLevels=new Select(10);
          maxVisLevels.maxDepth=999;
        }
        // Without a task ID, the visualisation level becomes the default for maxVisLevels. It is
        // also applied to the root at once, because the root never passes through incDetail.
        if (ID==-1) { //set default
          maxVisLevels.defIParam=visLevel;
          chain[0].vislevel=visLevel;
          if (d!=null)
            d.println("default visLevel : "+visLevel);
        } else {
          maxVisLevels.add(ID,Param, visLevel);
          if (d!=null)
            d.println("MaxVisLevels: for ID="+ID+" P="+Param+" : "+visLevel);
        }
      }
    }
    if (d!=null)
      d.decLevel();
  }

  /**
   * Makes slot ch usable for a new level. When ch is past the end, the array is enlarged to
   * ch+INITIAL_CHAIN_ELEMENTS, the old entries are copied and a fresh DetailDesc is made at ch.
   * Otherwise the existing entry is reset with the new node ID.
   */
  void touch(int ch, int ID) {
    if (chain.length<=ch) {
      DetailDesc[] d=new DetailDesc[ch+INITIAL_CHAIN_ELEMENTS];
      for (int i=0;i<chain.length;i++)
        d[i]=chain[i];
      chain=d;
      chain[ch]=new DetailDesc(ID);
    } else {
      chain[ch].reset(ID);
    }
  }

  /**
   * Reads the three selectors without null checks, so parseOptionParameters must have run first.
   */
  public void printout(debugPrintout d) {
    if (d!=null && d.getWillPrint()) {
      d.incLevel("State of tracer");
      d.println("Chainp="+chainp);
      d.printHR();
      for (int i=0;i<=chainp;i++) {
        d.printB("Chain element "+i);
        d.println("blind: "+chain[i].blind);
        d.println("ms_show: "+chain[i].ms_show);
        d.println("getMsgShowState: "+chain[i].getMsgShowState());
        d.println("getVisualisationsState: "+chain[i].getVisualisationsState());
      }
      d.printHR();
      d.printB("newLevelOpen selector");
      newLevelOpen.printout(d);
      d.printHR();
      d.printB("showVisualisations selector");
      showVisualisations.printout(d);
      d.printHR();
      d.printB("enablePrintouts selector");
      enablePrintouts.printout(d);
      d.decLevel();
    }
  }

  /**
   * Increases the detail level.
   * The new level is blind if the current level is blind or the level open selector
   * denies the task; otherwise it is visible and its message, visualisation and
   * stack trace flags are set from the selectors.
   * The level is entered in either case, so decDetail() has to be called even if false is returned.
   *
   * @param taskID task identifier, -1 if none
   * @param iParam task parameter, -1 if none
   * @return true if the new level is visible
   */
  public boolean incDetail(int taskID, int iParam) {
    // The slot is prepared and numbered before chainp moves. A fresh slot is blind, so the new
    // level is blind unless the branch below makes it visible.
    touch(chainp+1,nextNodeID++);
    // Blindness is inherited: under a blind parent the child stays blind, produces no output and
    // returns false.
    boolean prevBlind=chain[chainp].blind;
    chainp++;

    if (!prevBlind) {
      // chainp is passed as the depth, and Select.isAllowed compares it with maxDepth, which is
      // 999 after parsing.
      if (newLevelOpen==null || newLevelOpen.isAllowed(chain,chainp, taskID,iParam)) {
        DetailDesc d=chain[chainp];
        d.setNonBlind();
        // The bitmask is rebuilt from zero, so flags left in a reused slot do not carry over. The
        // error-report bit is set unconditionally.
        d.ms_show=0;
        d.ms_show|=(Tracer.isShowStackStraces() ? DetailDesc.MS_SHOW_STACKTRACE : 0);
        d.ms_show|=(showVisualisations==null || showVisualisations.isAllowed(chain,chainp, taskID,iParam) ? DetailDesc.MS_SHOW_VISUALISATION : 0);
        d.ms_show|=(enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp, taskID,iParam) ? DetailDesc.MS_SHOW_MSG : 0);
        d.ms_show|=DetailDesc.MS_SHOW_ERROR_REPORT; //always on

        // With option "L5_3", a level for task 5 gets vislevel 3 and other tasks get
        // maxVisLevels.defIParam.
        d.vislevel=(maxVisLevels==null ? defVisLevel : maxVisLevels.getIParam(taskID, iParam));
          if (legacyDebug!=null && legacyDebug.getWillPrint()) {
            String printedSt="incDetail";
            String hrString="";
            if (taskID!=-1) {
              printedSt+=" to ID "+taskID+" ";
              String td=TIDS.getTaskDesc(taskID);
              if (td!=null) {
                printedSt+="("+td+")";
                hrString+=td;
              }
              if (iParam!=-1) {
                printedSt+=" param: "+iParam;
                hrString+=" "+iParam;
              }
            }
            // The new level remembers the printer so closeLevel can undo the incLevel below. The
            // parent remembers it so arriveBack can close the table printed next. Both are used
            // when decDetail leaves this level.
            d.legacyDebugPrinterDEC=legacyDebug;
            chain[chainp-1].legacyDebugPrinterTAB=legacyDebug;
            // the table is closed by arriveBack() when the level is left
            legacyDebug.print(

                "<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"+
                "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail.gif\" title=\""+printedSt+"\">"+"</TD>\n"+
                "  <TD width=100%>");
            legacyDebug.incLevel(hrString);
        }
        return true;
      } else {
        //level not allowed: only a marker of the skipped detail is printed
        String printedSt="incDetail";
        // A denied level still becomes current but stays blind, and a closed table marks where the
        // skipped detail would have been.
        String hrString="";
        if (taskID!=-1) {
          printedSt+=" to ID "+taskID+" ";
          String td=TIDS.getTaskDesc(taskID);
          if (td!=null) {
            printedSt+="("+td+")";
            hrString+=td;
          }
          if (iParam!=-1) {
            printedSt+=" param: "+iParam;
            hrString+=" "+iParam;
          }
        }
        legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"+
                "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail-notFollow.gif\" title=\""+printedSt+"\">"+"</TD>\n"+
                "  <TD width=100%>"+hrString+ "</TD></TR>\n" +
                "</TABLE>");
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Switches the task of the current level without opening a new one. The message and
   * visualisation bits and vislevel are recomputed for the new task, but newLevelOpen is not
   * consulted. Nothing happens while the current level or its parent is blind.
   */
  public void changeTaskID(int taskID, int taskParam) {
    if  (chainp==0 || !chain[chainp-1].blind) {
      if (!chain[chainp].blind) {
        DetailDesc d=chain[chainp];
        {
          boolean isAllowedByVisSetting= showVisualisations==null || showVisualisations.isAllowed(chain,chainp, taskID,taskParam);
          boolean isAllowedByPrintSetting= (enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID, taskParam));
          d.ms_show=0; //cleared, then rebuilt from the current settings
          d.ms_show|=(Tracer.isShowStackStraces() ? DetailDesc.MS_SHOW_STACKTRACE : 0);
          d.ms_show|=(isAllowedByVisSetting ? DetailDesc.MS_SHOW_VISUALISATION : 0);
          d.ms_show|=(isAllowedByPrintSetting ? DetailDesc.MS_SHOW_MSG : 0);
          d.ms_show|=DetailDesc.MS_SHOW_ERROR_REPORT;
        }

        d.vislevel=(maxVisLevels==null ? defVisLevel : maxVisLevels.getIParam(taskID, taskParam));
        if (legacyDebug!=null && legacyDebug.getWillPrint()) {
          String printedSt="change task";
          String hrString="";
          if (taskID!=-1) {
            printedSt+=" to ID "+taskID+" ";
            String td=TIDS.getTaskDesc(taskID);
            if (td!=null) {
              printedSt+="("+td+")";
              hrString+=td;
            }
            if (taskParam!=-1) {
              printedSt+=" param: "+taskParam;
              hrString+=" "+taskParam;
            }
          }
          legacyDebug.print(

                "<TABLE border=0 width=100% BGCOLOR=#B0B0B0>\n"+
                "  <TR><TD><img border=1 width=30 height=15 src=\"img/switchTask.gif\" title=\""+printedSt+"\">"+"</TD>\n"+
                "  <TD width=100%>"+hrString+ "</TD></TR>\n" +
                "</TABLE>");
        }
      }
    }
  }

  public void changeTaskID(int taskID) {
    changeTaskID(taskID,-1);
  }
/**
 *
 * Decreases the detail level and closes the printouts of the levels left. Clients invoke this in any case!
 *
 * @param ID node ID of the level to return to, or -1 to leave one level
 */
  public void decDetail(int ID) {
    // Pops levels until the current one has the given node ID, so that level stays open. With node
    // IDs [0,3,7,9], decDetail(3) pops 9 and then 7, leaving chainp=1. Each pop closes the child's
    // indentation and the parent's table. An ID that is never found unwinds down to the root and
    // is reported as an error there.
    if (ID!=-1) {
      while (chainp>=0 && chain[chainp].nodeID!=ID) {
        if (chainp==0) {
          reportError(0,"Tried to close top level");
          return;
        }
        chain[chainp--].closeLevel();
        chain[chainp].arriveBack();
      }
    } else {
      if (chainp<=0) {
        reportError(0,"Tried to close top level");
        return;
      }
      // With a blind parent nothing was printed for this level, so only the index moves back.
      if (!chain[chainp-1].blind) {
        chain[chainp--].closeLevel();
        chain[chainp].arriveBack();
      } else {
        chainp--;
      }
    }
  }

  /**
   * Increases the detail level without a task ID.
   */
  public boolean incDetail() {
    return incDetail(-1,-1);
  }

  /**
   * Increases the detail level for the given task, with a new unique task parameter.
   * @param TaskID task identifier
   */
  public boolean incDetail(int TaskID) {
    // Every call gets a new parameter from the shared counter. An option naming a taskParam
    // therefore matches only the call that drew that particular number in run order.
    return incDetail(TaskID, getNewIntID());
  }

  /**
   * Leaves the current detail level.
   */
  public void decDetail() {
    decDetail(-1);
  }

  public int getNodeID() {
    return chain[chainp].nodeID;
  }

  /**
   * Picks the real printer while the current level shows messages, and the alternative printer
   * otherwise.
   */
  public debugPrintout switchDebug(debugPrintout dp, debugPrintout dpNull) {
    if (getMsgShowState()) {
      return dp;
    }
    return dpNull;
  }

  public boolean isBlind() {
    return chain[chainp].blind;
  }

  public boolean getVisualisationState() {
    return !chain[chainp].blind && chain[chainp].getVisualisationsState();
  }

  /**
   * A visualisation is done only when the level's vislevel is at least the requested level: with
   * vislevel 2, level 3 is refused and level 1 is accepted.
   */
  public boolean getVisualisationState(int level) {
    return !chain[chainp].blind && chain[chainp].getVisualisationState(level);
  }

  /**
   * The "no visualisation" marker is printed only when the current level is visible but the
   * request is refused. A blind level prints nothing.
   */
  public boolean getVisualisationStateWithNotification(int level) {
    if (chain[chainp].blind)
      return false;
    boolean ret=getVisualisationState(level);
    if (!ret) {
      if (legacyDebug!=null && legacyDebug.willPrint) {
        String printedSt="Visualisation not shown for level ID "+level+" (current="+chain[chainp].vislevel+")";
          legacyDebug.print(

                "<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"+
                "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-noinfovis.gif\" title=\""+printedSt+"\">"+"</TD>\n"+
                "  <TD width=100%>no visualisation</TD></TR>\n" +
                "</TABLE>");
      }
    }
    return ret;
  }

  /**
   * s is inserted into the HTML as is, so callers pass ready markup, as dumpObject does.
   */
  public void placeVisualisationContent(int level, String s) {
    if (chain[chainp].blind)
      return;

    if (legacyDebug!=null && legacyDebug.willPrint) {
      String printedSt="Visualisation shown for level ID "+level;
        legacyDebug.print(

              "<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"+
              "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-infovis.gif\" title=\""+printedSt+"\">"+"</TD>\n"+
              "  <TD width=100%>"+s+"</TD></TR>\n" +
              "</TABLE>");
    }

  }

  /**
   * Shared by getNewID and getNewIntID across all Tracer instances, so string and integer IDs
   * never repeat each other. getNewID returns for example "trid_5" and leaves the counter at 6.
   */
  static int IDcounter=0;
  public static String getNewID() {
    String s="trid_"+IDcounter;
    IDcounter++;
    return s;
  }

  public static int getNewIntID() {
    return IDcounter++;
  }


  /**
   * ID is used as the requested visualisation level, not as a task ID. When allowed, o is
   * serialized to "<id>.serbin" in the working directory, and a button whose script opens
   * "<id>.html" in a popup window is placed in the log. Only the .serbin file is written here. Any
   * failure is reported at severity 20 and its stack trace printed.
   */
  public void dumpObject(int ID, Serializable o, String label) {
    if (getVisualisationStateWithNotification(ID)) {
      String id=getNewID();
      String baseName=id;
      String filename=baseName+".serbin";

      try {
      ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(filename));
      os.writeObject(o);
      os.close();

      String st1="<script type=\"text/javascript\">\n<!--\n";
      st1+="function NewWindow_"+id+"( ){\n";
      st1+="xx=window.open(\""+id+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width=350,height=420\");\n";
      st1+="}\n";
      st1+="// -->\n";
      st1+="</script>\n";
      st1+="<FORM><input type=\"button\" value=\""+label+"\" OnClick=\"NewWindow_"+id+"()\")\"></FORM>\n";
      placeVisualisationContent(ID,label+": "+st1);
      } catch (Exception e) {
        reportError(20,"Failed dumpObject(): "+e.getMessage());
        e.printStackTrace();
      }
    }
  }

  public boolean getMsgShowState() {
    return chain[chainp].getMsgShowState();
  }

  /**
   * Labels only visible levels. A blind level keeps its old label.
   */
  public void detailLabel(String label) {
    if (!chain[chainp].blind) {
      chain[chainp].incLabel=label;
    }
  }

  public void println(String s) {
    chain[chainp].println(s);
  }

  /**
   * Always writes to stderr. The HTML entry appears only when the current level shows messages.
   * Severity is only displayed and changes nothing else.
   */
  public void reportError(int severity, String message) {
    System.err.println("Error message: "+message);
    debugPrintout d=getDebug();
    if (d!=null && d.getWillPrint()) {

      d.print("<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n"+
              "  <TR><TD><img border=1 width=30 height=15 src=\"img/reportError.gif\" title=\"Error reported: "+message+" Severity="+severity+"\">"+"</TD>\n"+
              "  <TD width=100%>("+severity+") "+message+ "</TD></TR>\n" +
              "</TABLE>");
    }
  }

  /**
   * The stack trace goes to stderr and is written twice into the log: once at the current level,
   * then again after d.setLevel(0). Errors raised while writing are caught and sent to stderr.
   */
  public void reportException(Exception e) {
    System.err.println("Exception reported. Message: "+e.getMessage());
    e.printStackTrace();

    debugPrintout d=getDebug();
    if (d!=null) {
    d.reportError("Exception");
    try {
      d.printHR();
      d.println("Runtime exception caught: ");
      d.println(e.getMessage());
      d.print("<PRE>");
      e.printStackTrace(d.getPrintWriter());
      d.println("</PRE>");
      d.setLevel(0);
      d.printHR();
      d.println("Runtime exception caught: ");
      d.println(e.getMessage());
      d.print("<PRE>");
      e.printStackTrace(d.getPrintWriter());
      d.println("</PRE>");
    } catch (Exception e2) {
      System.err.println(e2.getMessage());
      e2.printStackTrace();
    }
    }
  }

  /**
   * Filter held as parallel arrays of task ID, task parameter and an integer value, with
   * allowedTaskIDcount entries in use. A parameter of -1 matches any parameter, and an empty
   * selector allows every task. defIParam is returned when no entry supplies a value. maxDepth
   * denies every level at depth maxDepth or deeper, so its default of 0 denies all.
   */
  public static class Select {
    public int maxDepth=0;
    public int[] allowedTaskIDs=null;
    public int[] allowedTaskParams=null;
    public int allowedTaskIDcount=0;
    public int defIParam=0;
    public int[] iParams=null;

    public Select(int initialCount) {
      allowedTaskIDs=new int[initialCount];
      allowedTaskParams=new int[initialCount];
      iParams=new int[initialCount];
    }

    /**
     * Grows all three arrays to twice nbr when index nbr is out of range: with the initial size of
     * 10, adding the 11th entry (nbr=10) grows them to 20.
     */
    void touch(int nbr) {
      if (allowedTaskIDs.length<=nbr) {
        int[] d1=new int[nbr*2];
        int[] d2=new int[nbr*2];
        int[] d3=new int[nbr*2];
        for (int i=0;i<allowedTaskIDs.length;i++) {
          d1[i]=allowedTaskIDs[i];
          d2[i]=allowedTaskParams[i];
          d3[i]=iParams[i];
        }
        allowedTaskIDs=d1;
        allowedTaskParams=d2;
        iParams=d3;
      }
    }

    public void add(int ID, int Param,int iParam) {
      touch(allowedTaskIDcount);
      allowedTaskIDs[allowedTaskIDcount]=ID;
      allowedTaskParams[allowedTaskIDcount]=Param;
      iParams[allowedTaskIDcount]=iParam;
      allowedTaskIDcount++;
    }

    /**
     * Stores the value defIParam has at the time of the call, so later changes of defIParam do not
     * reach entries already added.
     */
    public void add(int ID, int Param) {
      add(ID,Param,defIParam);
    }

    public void add(int ID) {
      add(ID,-1);
    }

    /**
     * Needs at least one entry, and changes only the most recent one.
     */
    public void setLastIParam(int iParam) {
      iParams[allowedTaskIDcount-1]=iParam;
    }

    public int getIParam() {
      return defIParam;
    }

    /**
     * Only entries with parameter -1 match here. An entry tied to a specific parameter is ignored
     * when no parameter is given.
     */
    public int getIParam(int ID) {
      if (ID==-1)
        return defIParam;
      for (int i=0;i<allowedTaskIDcount;i++) {
        if (allowedTaskIDs[i]==ID && allowedTaskParams[i]==-1)
          return iParams[i];
      }
      return defIParam;
    }

    /**
     * An exact parameter match returns at once. Otherwise the last wildcard entry for the ID wins,
     * and failing that defIParam. With entries (5,-1,2) and (5,7,4): (5,7) gives 4, (5,8) gives 2
     * and (6,1) gives defIParam.
     */
    public int getIParam(int ID, int taskParam) {
      if (taskParam==-1)
        return getIParam(ID);
      int ret=defIParam;
      for (int i=0;i<allowedTaskIDcount;i++) {
        if (allowedTaskIDs[i]==ID) {
          if (allowedTaskParams[i]==taskParam)
            return iParams[i];
          if (allowedTaskParams[i]==-1)
            ret=iParams[i];
        }
      }
      return ret;
    }

    public void printout(debugPrintout d) {
      d.println("Max depth: "+maxDepth);
      d.println("Allowed id count: "+allowedTaskIDcount);
      for (int i=0;i<allowedTaskIDcount;i++) {
        String s="ID"+i+" "+allowedTaskIDs[i]+" ("+TIDS.getTaskDesc(allowedTaskIDs[i])+")";
        if (allowedTaskParams!=null) {
          d.println(s+" param: "+allowedTaskParams[i]);
        }
      }
    }

    /**
     * An empty selector counts every ID as present, consistent with isAllowed allowing all.
     */
    boolean isPresentTID(int ID) {
      if (allowedTaskIDcount>0) {
        for (int i=0;i<allowedTaskIDcount;i++) {
          if (allowedTaskIDs[i]==ID)
            return true;
        }
        return false;
      }
      else
        return true;
    }

    /**
     * Adds the tasks the allowed tasks depend on, until none is missing.
     */
    public void checkDependency(boolean doVerbose) {
      if (doVerbose) {
        System.err.println("Checking dependency");
      }
      // An empty selector already allows everything, so nothing is added. The loop bound is read
      // on each pass, so entries appended by add() are examined in the same pass: starting from 4
      // alone, it adds 3, then 2, then 1. Dependencies are added with parameter -1, so all their
      // parameters are allowed. The loop ends once a pass adds nothing.
      if (allowedTaskIDcount>0) {
        boolean addedElement=true;
        while (addedElement) {
          addedElement=false;
          for (int i=0;i<allowedTaskIDcount;i++) {
            int ID=allowedTaskIDs[i];
            int[] dep=TIDS.getDependency(ID);
            if (dep!=null) {
              for (int j=0;j<dep.length;j++) {
                if (!isPresentTID(dep[j])) {
                  if (doVerbose) {
                    System.err.println("  "+TIDS.getTaskDesc(ID)+" requires to add "+TIDS.getTaskDesc(dep[j]));
                  }
                  add(dep[j]);
                  addedElement=true;
                }
              }
            }
          }
        }
      }
    }

    /**
     * Denies any depth at or beyond maxDepth before looking at entries. With entry (5,2): task 5
     * with parameter 2 is allowed, task 5 with parameter 3 and task 6 with parameter 2 are denied.
     */
    boolean isAllowed(DetailDesc[] ch, int chp, int taskID, int taskParam) {
      if (maxDepth<=chp) {
        return false;
      }
      if (allowedTaskIDcount>0) {
        for (int i=0;i<allowedTaskIDcount;i++) {
          if (allowedTaskIDs[i]==taskID && (allowedTaskParams==null || allowedTaskParams[i]==-1 || allowedTaskParams[i]==taskParam))
            return true;
        }
        return false;
      }
      else
        return true;
    }
  }

  /**
   * One detail level. A blind level prints nothing, and its state getters return false whatever
   * ms_show holds. ms_show combines the MS_ flags, for example MSG|VISUALISATION = 9.
   */
  public static class DetailDesc {
    public int taskID=-1;
    public int nodeID=-1;
    public int iParam=-1;
    boolean blind=true;

    public final static int MS_SHOW_MSG=1;
    public final static int MS_SHOW_STACKTRACE=2;
    public final static int MS_SHOW_ERROR_REPORT=4;
    public final static int MS_SHOW_VISUALISATION=8;

    public int ms_show=0;
    public int vislevel=-1;

    /**
     * DEC is set on the level that was opened and undoes its incLevel. TAB is set on that level's
     * parent and closes the table opened by incDetail. reset clears both.
     */
    debugPrintout legacyDebugPrinterDEC=null;
    debugPrintout legacyDebugPrinterTAB=null;

    public String incLabel=null; //increase event label

    public DetailDesc(int nodeID) {
      this.blind=true;
      this.nodeID=nodeID;
    }

    public void println(String s) {
    }

    /**
     * Clears only blindness, the node ID and the printers. ms_show, vislevel and incLabel keep
     * their old values, which blind=true masks until incDetail rebuilds them.
     */
    public void reset(int ID) {
      blind=true;
      nodeID=ID;
      legacyDebugPrinterDEC=null;
      legacyDebugPrinterTAB=null;
    }

    public void setNonBlind() {
      this.blind=false;
    }

    /**
     * ORs flags in, so this can add bits but never clear them.
     */
    public void setMsgShowStatus(int s) {
      this.ms_show|=s;
    }

    public void closeLevel() {
      if (legacyDebugPrinterDEC!=null) {
        legacyDebugPrinterDEC.decLevel();
      }
    }

    public void arriveBack() {
      if (legacyDebugPrinterTAB!=null) {
        legacyDebugPrinterTAB.print("</TD></TR>\n</TABLE>");
      }
    }

    /**
     * Returns TRUE if visualisations are enabled on this visible level*/
    public boolean getVisualisationsState() {
      if (!blind)
        return (ms_show&DetailDesc.MS_SHOW_VISUALISATION)!=0;
      else
        return false;
    }
    /**
     * Returns TRUE if visualisation should be done with the given preference*/
    public boolean getVisualisationState(int p) {
      // The level must be visible with its visualisation bit set, and its vislevel must be at
      // least p.
      return getVisualisationsState() && vislevel>=p;
    }

    public boolean getMsgShowState() {
      if (!blind)
        return (ms_show&DetailDesc.MS_SHOW_MSG)!=0;
      else
        return false;
    }

  }
}
