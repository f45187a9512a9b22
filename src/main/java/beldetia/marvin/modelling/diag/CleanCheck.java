/*
 * Records a fragment-assembly build as a directed acyclic graph and then analyses or dumps it.
 * BuildParamLog's record methods append conformer and final nodes to an LDAG, and link each new
 * node by a typed edge to the newest matching node of the previous or same step. evalParamLog
 * walks incoming edges back from conformer 0 of the highest step. Along that path a pstore
 * collects the largest RMSD, energy, list position and gap to each step's best value. LDAG keeps
 * every node and edge property in one shared flat list, builds adjacency tables and per-group
 * depth levels on demand, and drops them whenever a node or edge is added.
 */
package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.build.fafuse.FragmentAtomFuseItem;
import beldetia.marvin.modelling.build.fafuse.FragmentAtomFuseStore;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.myList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CleanCheck {
  /**
   * The record methods look up nodes that must already exist, so calls must follow build order.
   * initFromFragmentStore comes first. Then, per step, come the finalization calls, any
   * optimization steps, and last mergeSelASelC, which links to the previous step's conformers and
   * to this step's finals.
   */
  public static class BuildParamLog implements Serializable {
    static final long serialVersionUID = -582320810599834827L;
    public LDAG dagstore=null;
    /**
     * Node property slots: every record method reserves four with addNode(4) and fills them as
     * step, type, ID and energy; energy is always written as 0.
     */
    public static final int PROP_STEPNO=0;
    public static final int PROP_TYPE=1;
      public static final int PROP_TYPE_FRAGCONFID=0;
      public static final int PROP_TYPE_FINALID=1;
    public static final int PROP_ID=2;
    public static final int PROP_ENERGY=3;
    /**
     * Slot 0 of every edge holds one of the EPROP_TYPE_* values below; the remaining slots depend
     * on that type.
     */
    public static final int EPROP_TYPE=0;
      public static final int EPROP_TYPE_CONFCONFID=0;
      public static final int EPROP_TYPE_PLACETRIANGID=1;
      public static final int EPROP_TYPE_OPTIMIZATIONID=2;
      public static final int EPROP_TYPE_PLACERICTID=3;
      public static final int EPROP_TYPE_MERGETOSTOREID=4;
    /**
     * RICT edges keep their descriptor in slot 1, and optimization edges keep their before
     * descriptor in slot 1 and their after descriptor in slot 2, so two constants sharing the
     * value 1 is consistent: the edge type decides which one applies.
     */
    public static final int EPROP_RICT_DESCRIPTOR=1;
    public static final int EPROP_OPT_BEFORE=1;
    public static final int EPROP_OPT_AFTER=2;

  /**
   * These getters unbox the Integer in the slot; a slot never written holds null, so intValue
   * would throw a NullPointerException.
   */
  public int getNodeType(int node) {
    return ((Integer)dagstore.getNodeProperty(node,PROP_TYPE)).intValue();
  }
  public int getBondType(int bond) {
    return ((Integer)dagstore.getBondProperty(bond,EPROP_TYPE)).intValue();
  }
  public int getNodeID(int node) {
    return ((Integer)dagstore.getNodeProperty(node,PROP_ID)).intValue();
  }
  public int getNodeStep(int node) {
    return ((Integer)dagstore.getNodeProperty(node,PROP_STEPNO)).intValue();
  }
  public FragmentAtomFuseItem.RICTdescItem getBondRICTdesc(int bond) {
    return (FragmentAtomFuseItem.RICTdescItem)dagstore.getBondProperty(bond,EPROP_RICT_DESCRIPTOR);
  }


  /**
   * Result describes only the single path ending at the final conformer; other branches of the
   * graph are looked at only to find each step's best values.
   */
  public pstore evalParamLog() {
    pstore p=new pstore();
    int lastMSnode=0;
    {
      // Picks the type-conformer node with ID 0 and the largest step; the strict comparison keeps
      // the lowest node index among equal steps, and lastMSnode stays 0 if none matches.
      int bcstep=-1;

      for (int i=0;i<dagstore.getNodes();++i) {
        if (getNodeType(i)==PROP_TYPE_FRAGCONFID) {
          int nstep=getNodeStep(i);
          if (getNodeID(i)==0) {
            if (bcstep<nstep) {
              lastMSnode=i;
              bcstep=nstep;
            }
          }
        }
      }
    }
    int node=lastMSnode;
    // Each BCLIST row lists a node's incoming edge indices in ascending order, so for a conformer
    // made by mergeSelASelC the conf-conf edge precedes the merge-to-store edge.
    int[][] blist=dagstore.getBCLIST();
    // The walk stops at a node with no incoming edge other than conf-conf, such as the conformers
    // added by initFromFragmentStore.
    while (node!=-1) {
      int id=getNodeID(node);
      switch (getNodeType(node)) {
        case PROP_TYPE_FRAGCONFID:
          p.mergeConfNode(id);
          break;
        case PROP_TYPE_FINALID:
          // Finals reached through an optimization edge are skipped, so maxfinalid reflects only
          // finals produced by placement; this reads the first incoming edge, and every final
          // added by the record methods has exactly one.
          if (getBondType(blist[node][0])!=EPROP_TYPE_OPTIMIZATIONID) {
            p.mergeFinNode(id);
          }
          break;
      }
      // pidof becomes the path edge: merge-to-store for a step conformer, placement or
      // optimization for a final.
      int pidof=-1;
      for (int i=0;i<blist[node].length;++i) {
        int b=blist[node][i];
        if (getBondType(b)!=EPROP_TYPE_CONFCONFID) {
          pidof=b;
          break;
        }
      }
      if (pidof!=-1) {
        int mstep=getNodeStep(node);
        // Every node of this step is scanned so the step minima (lowest before-opt energy, lowest
        // RMSD0 and RMSD1) cover all its incoming optimization and RICT edges; initBest clears the
        // previous step's minima first, and because the path edge is among them the gaps computed
        // below are never negative.
        int[] alist=dagstore.queryAllNodes(new int[] {PROP_STEPNO},new Object[] {new Integer(mstep)});
        p.initBest();
        for (int j=0;j<alist.length;++j) {
          for (int i=0;i<blist[alist[j]].length;++i) {
            int b=blist[alist[j]][i];
            switch (getBondType(b)) {
              case EPROP_TYPE_OPTIMIZATIONID:
                p.mergeBestOPTedge((FragmentAtomFuseStore.FinalDescriptor)dagstore.getBondProperty(b,EPROP_OPT_BEFORE),null);
                break;
              case EPROP_TYPE_PLACERICTID:
                p.mergeBestRICTedge(getBondRICTdesc(b));
                break;
            }
          }
        }
      }
      // The path edge is then compared to those minima. For example, step RICT edges with RMSD0
      // 0.3, 0.5 and 0.8 and a path edge of 0.5 raise maxRICTRMSD0 to at least 0.5 and
      // maxDRICTRMSD0 to at least 0.2. A merge-to-store edge merges nothing and only moves the
      // walk to its final.
      node=-1;
      if (pidof!=-1) {
        switch (getBondType(pidof)) {
          case EPROP_TYPE_OPTIMIZATIONID:
            p.mergeOPTedge((FragmentAtomFuseStore.FinalDescriptor)dagstore.getBondProperty(pidof,EPROP_OPT_BEFORE),null);
            break;
          case EPROP_TYPE_PLACERICTID:
            p.mergeRICTedge(getBondRICTdesc(pidof));
            break;
        }
        node=dagstore.getBondSrc(pidof);
      }
    }
    return p;
  }
  public BuildParamLog(int maxatoms) {
    // With 10 atoms this passes 2000 as the size argument for the node, edge and property lists
    // alike.
    int maxle=maxatoms*200;
    dagstore=new LDAG(maxle,maxle,maxle);
  }
  /**
   * Clears the graph and adds one conformer node per stored conformer of fragment fId, with IDs 0
   * to count-1 and fId as step. No edges are added, so these nodes end evalParamLog's walk.
   */
  public void initFromFragmentStore(int fId,FragmentStore store) {
    dagstore.empty();
    int ccount=store.getConformerCount(fId);
    for (int i=0;i<ccount;++i) {
      int node=dagstore.addNode(4);
      dagstore.addNodeProperty(node,PROP_STEPNO,new Integer(fId));
      dagstore.addNodeProperty(node,PROP_TYPE,new Integer(PROP_TYPE_FRAGCONFID));
      dagstore.addNodeProperty(node,PROP_ID,new Integer(i));
      dagstore.addNodeProperty(node,PROP_ENERGY,new Double(0));
    }
  }
  /**
   * For each of the first sIdCount selected finals, adds a conformer at this step with ID i, fed
   * by a conf-conf edge and a merge-to-store edge.
   */
  public void mergeSelASelC(int step,FragmentAtomFuseStore astore,int sIdCount,int[] finsel,int[] cids) {
    for (int i=0;i<sIdCount;++i) {
      int node=dagstore.addNode(4);
        dagstore.addNodeProperty(node,PROP_STEPNO,new Integer(step));
        dagstore.addNodeProperty(node,PROP_TYPE,new Integer(PROP_TYPE_FRAGCONFID));
        dagstore.addNodeProperty(node,PROP_ID,new Integer(i));
        dagstore.addNodeProperty(node,PROP_ENERGY,new Double(0));
      {
        // The conf-conf source is the previous step's conformer whose ID is the target conformer
        // number of final finsel[i].
        int cntargno=astore.getTargetConfNo(astore.getFinal(finsel[i]));
        int src=dagstore.queryFirstNode(new int[] {PROP_STEPNO,PROP_TYPE,PROP_ID},new Object[] {new Integer(step-1),new Integer(PROP_TYPE_FRAGCONFID),new Integer(cntargno)});
        int bond=dagstore.addEdge(src,node,1);
          dagstore.addEdgeProperty(bond,EPROP_TYPE,new Integer(EPROP_TYPE_CONFCONFID));
      }
      {
        // The merge-to-store source is this step's newest final with ID finsel[i], so those finals
        // must be recorded before this call.
        int src=dagstore.queryFirstNode(new int[] {PROP_STEPNO,PROP_TYPE,PROP_ID},new Object[] {new Integer(step),new Integer(PROP_TYPE_FINALID),new Integer(finsel[i])});
        int bond=dagstore.addEdge(src,node,1);
          dagstore.addEdgeProperty(bond,EPROP_TYPE,new Integer(EPROP_TYPE_MERGETOSTOREID));
      }
    }
  }
  /**
   * Adds final fid at this step, fed from conformer cid of the previous step by a PLACETRIANG edge
   * carrying only its type.
   */
  public void mergeAtomPlaceTriangFinalization(int step,int cid,int fid) {
    int node=dagstore.addNode(4);
      dagstore.addNodeProperty(node,PROP_STEPNO,new Integer(step));
      dagstore.addNodeProperty(node,PROP_TYPE,new Integer(PROP_TYPE_FINALID));
      dagstore.addNodeProperty(node,PROP_ID,new Integer(fid));
      dagstore.addNodeProperty(node,PROP_ENERGY,new Double(0));
    int src=dagstore.queryFirstNode(new int[] {PROP_STEPNO,PROP_TYPE,PROP_ID},new Object[] {new Integer(step-1),new Integer(PROP_TYPE_FRAGCONFID),new Integer(cid)});
    int bond=dagstore.addEdge(src,node,1);
      dagstore.addEdgeProperty(bond,EPROP_TYPE,new Integer(EPROP_TYPE_PLACETRIANGID));
  }
  public void mergeAtomRICTFinalization(int step,int cid,int fid,FragmentAtomFuseItem.RICTdescItem descr) {
    int node=dagstore.addNode(4);
      dagstore.addNodeProperty(node,PROP_STEPNO,new Integer(step));
      dagstore.addNodeProperty(node,PROP_TYPE,new Integer(PROP_TYPE_FINALID));
      dagstore.addNodeProperty(node,PROP_ID,new Integer(fid));
      dagstore.addNodeProperty(node,PROP_ENERGY,new Double(0));
    int src=dagstore.queryFirstNode(new int[] {PROP_STEPNO,PROP_TYPE,PROP_ID},new Object[] {new Integer(step-1),new Integer(PROP_TYPE_FRAGCONFID),new Integer(cid)});
    // Two slots: type and the RICT descriptor read later by evalParamLog and renderToHTML.
    int bond=dagstore.addEdge(src,node,2);
      dagstore.addEdgeProperty(bond,EPROP_TYPE,new Integer(EPROP_TYPE_PLACERICTID));
      dagstore.addEdgeProperty(bond,EPROP_RICT_DESCRIPTOR,descr);
  }
  /**
   * cid is a final ID here: the source is this step's newest final with that ID, and the new final
   * ofid sits at the same step. The edge reserves three slots. The after slot stays null until
   * reportOptimizedFinalDescriptor gets the returned edge index, and renderToHTML prints it for
   * every optimization edge.
   */
  public int mergeOptimizationStep(int step,int cid,int ofid,FragmentAtomFuseStore.FinalDescriptor before) {
    int node=dagstore.addNode(4);
      dagstore.addNodeProperty(node,PROP_STEPNO,new Integer(step));
      dagstore.addNodeProperty(node,PROP_TYPE,new Integer(PROP_TYPE_FINALID));
      dagstore.addNodeProperty(node,PROP_ID,new Integer(ofid));
      dagstore.addNodeProperty(node,PROP_ENERGY,new Double(0));
    int src=dagstore.queryFirstNode(new int[] {PROP_STEPNO,PROP_TYPE,PROP_ID},new Object[] {new Integer(step),new Integer(PROP_TYPE_FINALID),new Integer(cid)});
    int bond=dagstore.addEdge(src,node,3);
      dagstore.addEdgeProperty(bond,EPROP_TYPE,new Integer(EPROP_TYPE_OPTIMIZATIONID));
      dagstore.addEdgeProperty(bond,EPROP_OPT_BEFORE,before);
    return bond;
  }
  public void reportOptimizedFinalDescriptor(int bond,FragmentAtomFuseStore.FinalDescriptor after) {
    // Writes slot 2 of the edge; for an edge with fewer than three reserved slots the write is
    // dropped.
    dagstore.addEdgeProperty(bond,EPROP_OPT_AFTER,after);
  }

  /**
   * Lays the nodes out as a table. Each ID gets two rows, and each step gets one slot per
   * sublevel, so a node's position is given by its step, its depth within the step and its ID.
   */
  public void renderToHTML(debugPrintout out) {
    int maxstep=0;
    int maxid=0;
    for (int i=0;i<dagstore.getNodes();++i) {
      int istep=getNodeStep(i);
      int iid=getNodeID(i);
      if (istep>maxstep) maxstep=istep;
      if (iid>maxid) maxid=iid;
    }

    // placelist[step][level][id] will hold a node index or -1; at first each innermost array has
    // one element, used to record the largest ID at that step and level.
    int[][][] placelist=new int[maxstep+1][][];
    // Levels are depths along edges within one step. Placed finals have only cross-step inputs and
    // sit at level 0, while optimized finals and merged conformers sit deeper.
    int[] slevel=dagstore.createSublevel(PROP_STEPNO);
    for (int i=0;i<=maxstep;++i) {
      int f=dagstore.queryFirstNode(PROP_STEPNO,new Integer(i));
      // getSublevelCount counts levels over all nodes sharing the step value, so any node of the
      // step gives the same count.
      int scnt=dagstore.getSublevelCount(f,PROP_STEPNO);
      placelist[i]=new int[scnt][1];
    }
    for (int i=0;i<dagstore.getNodes();++i) {
      int istep=getNodeStep(i);
      int iid=getNodeID(i);
      if (placelist[istep][slevel[i]][0]<iid) {
        placelist[istep][slevel[i]][0]=iid;
      }
    }
    for (int i=0;i<=maxstep;++i) {
      for (int j=0;j<placelist[i].length;++j) {
        // Each level's array is resized to largest ID plus one and filled with -1; a level holding
        // IDs 0 and 3 gets length 4 with slots 1 and 2 empty.
        placelist[i][j]=new int[placelist[i][j][0]+1];
        for (int k=0;k<placelist[i][j].length;++k) {
          placelist[i][j][k]=-1;
        }
      }
    }

    for (int i=0;i<dagstore.getNodes();++i) {
      int istep=getNodeStep(i);
      int iid=getNodeID(i);
      // A later node with the same step, level and ID overwrites an earlier one.
      placelist[istep][slevel[i]][iid]=i;
    }

    out.Tstart();
    out.Trow();
      out.TprintBC(1,1,"");
      for (int i=0;i<=maxstep;++i) {
        // Each step header spans two columns per level, matching the label and detail cells
        // printed per slot in the first row of each ID.
        out.TprintBC(1,2*placelist[i].length,"Step: "+i);
      }
    // builds CLIST, which is read directly below
    dagstore.getCTAB();
    // In the first row, each occupied slot shows the node index with C or f and then its outgoing
    // non-conf-conf edges; empty slots get blank cells.
    for (int i=0;i<=maxid;++i) {
      out.Trow();
        out.TprintBC(2,1,""+i);
        for (int j=0;j<=maxstep;++j) {
          for (int k=0;k<placelist[j].length;++k) {
            if (placelist[j][k].length>i&&placelist[j][k][i]!=-1) {
              int nid=placelist[j][k][i];
              int ntype=getNodeType(nid);
              String p="<B>"+nid+"</B> ";
              switch (ntype) {
                case PROP_TYPE_FRAGCONFID: p+="<B>C</B>"; break;
                case PROP_TYPE_FINALID: p+="<B>f</B>"; break;
              }
              out.TprintBC(2,1,p);
              out.print("<TD><CENTER>&nbsp;");
              // CLIST[nid] holds nid's outgoing edge indices in ascending order.
              for (int il=0;il<dagstore.CLIST[nid].length;++il) {
                int b=dagstore.CLIST[nid][il];
                int btype=getBondType(b);
                if (btype!=EPROP_TYPE_CONFCONFID) {
                  int ddest=dagstore.getBondDest(b);
                  switch (btype) {
                    case EPROP_TYPE_PLACETRIANGID: out.print("("+ddest+":T) "); break;
                    case EPROP_TYPE_OPTIMIZATIONID:
                      {
                        // Optimization edges open a nested level with a two-row table, row 0 for
                        // the before and row 1 for the after descriptor.
                        out.incLevel("("+ddest+":O) ");
                        FragmentAtomFuseStore.FinalDescriptor before=(FragmentAtomFuseStore.FinalDescriptor)dagstore.getBondProperty(b,EPROP_OPT_BEFORE);
                        FragmentAtomFuseStore.FinalDescriptor after=(FragmentAtomFuseStore.FinalDescriptor)dagstore.getBondProperty(b,EPROP_OPT_AFTER);
                        out.Tstart();
                        FragmentAtomFuseStore.FinalDescriptor.printoutHeaderRow(out);
                        before.printoutRow(0,out);
                        after.printoutRow(1,out);
                        out.Tstop();
                        out.decLevel();
                      }
                      break;
                    case EPROP_TYPE_PLACERICTID:
                      {
                        out.incLevel("("+ddest+":R) ");
                        out.println("RICT descriptor");
                        FragmentAtomFuseItem.RICTdescItem rict=getBondRICTdesc(b);
                        out.Tstart();
                        FragmentAtomFuseItem.RICTdescItem.printoutHeaderRow(out);
                        rict.printoutRow(0,out);
                        out.Tstop();
                        out.decLevel();
                      }
                      break;
                    case EPROP_TYPE_MERGETOSTOREID: out.print("("+ddest+":M) "); break;
                  }
                  p+=")";
                }
              }
              if (p=="") p="...";
              out.print("</CENTER></TD>");
            } else {
              out.TprintBC(2,1,"");
              out.Tprint("");
            }
          }
        }
      // The second row lists only conf-conf edges, as (dest:CC), which lead to the next step's
      // conformers; a node without any shows "...".
      out.Trow();
        for (int j=0;j<=maxstep;++j) {
          for (int k=0;k<placelist[j].length;++k) {
            if (placelist[j][k].length>i&&placelist[j][k][i]!=-1) {
              int nid=placelist[j][k][i];
              String p="";
              for (int il=0;il<dagstore.CLIST[nid].length;++il) {
                int b=dagstore.CLIST[nid][il];
                int btype=getBondType(b);
                if (btype==EPROP_TYPE_CONFCONFID) {
                  int ddest=dagstore.getBondDest(b);
                  p+="("+ddest+":";
                  switch (btype) {
                    case EPROP_TYPE_CONFCONFID: p+="CC"; break;
                  }
                  p+=") ";
                }
              }
              if (p=="") p="...";
              out.Tprint(p);
            } else {
              out.Tprint("");
            }
          }
        }
    }
    out.Tstop();
  }
  public void print() {
    // Writes every node and edge to standard error in index order.
    System.err.println("Nodes");
    for (int i=0;i<dagstore.getNodes();++i) {
      System.err.print("    "+i+"  ");
      System.err.print(" Step: "+((Integer)dagstore.getNodeProperty(i,PROP_STEPNO)).intValue());
      System.err.print(" Conf: "+((Integer)dagstore.getNodeProperty(i,PROP_ID)).intValue());
      System.err.print(" Type: ");
      switch (((Integer)dagstore.getNodeProperty(i,PROP_TYPE)).intValue()) {
        case PROP_TYPE_FRAGCONFID: System.err.print("FRAGC"); break;
        case PROP_TYPE_FINALID: System.err.print("Final"); break;
      }
      System.err.println();
    }
    System.err.println("Edges");
    for (int i=0;i<dagstore.getBonds();++i) {
      System.err.print("    "+i+"  ");
      System.err.print(" Src: "+dagstore.getBondSrc(i));
      System.err.print(" Dst: "+dagstore.getBondDest(i));
      System.err.print(" Type: ");
      switch (((Integer)dagstore.getBondProperty(i,EPROP_TYPE)).intValue()) {
        case EPROP_TYPE_CONFCONFID: System.err.print("CONF-CONF"); break;
        case EPROP_TYPE_PLACETRIANGID: System.err.print("TRIANG"); break;
        case EPROP_TYPE_OPTIMIZATIONID: System.err.print("optimizationF"); break;
        case EPROP_TYPE_PLACERICTID: System.err.print("RICT"); break;
        case EPROP_TYPE_MERGETOSTOREID: System.err.print("MERGE to store"); break;
      }
      System.err.println();
    }
  }

  /**
   * The max fields only grow from 0 as path edges are merged. The best fields hold one step's
   * minima; evalParamLog must feed the whole step to the mergeBest methods before calling a merge
   * method for that step's path edge.
   */
  public static class pstore implements Cloneable {
    public int maxconfno=0;
    public int maxfinalid=0;
    public double maxRICTRMSD0=0;
    public double maxRICTRMSD1=0;
    public double maxDEBefore=0;
    public double maxDRICTRMSD0=0;
    public double maxDRICTRMSD1=0;
    public double maxDDEBefore=0;
    /**
     * Starting at Double.MAX_VALUE lets the first mergeBest call always replace them.
     */
    double bestRICTRMSD0=Double.MAX_VALUE;
    double bestRICTRMSD1=Double.MAX_VALUE;
    double bestDEBefore=Double.MAX_VALUE;
    public int maxRICTRMSD0pos=0;
    public int maxRICTRMSD1pos=0;
    public int maxDEBeforepos=0;
    public void initBest() {
      bestRICTRMSD0=Double.MAX_VALUE;
      bestRICTRMSD1=Double.MAX_VALUE;
      bestDEBefore=Double.MAX_VALUE;
    }
    /**
     * Each maximum is tracked on its own, so RMSD0, RMSD1 and their list positions may come from
     * different edges.
     */
    public void mergeRICTedge(FragmentAtomFuseItem.RICTdescItem r) {
      if (maxRICTRMSD0<r.RMSD0) {
        maxRICTRMSD0=r.RMSD0;
      }
      if (maxRICTRMSD1<r.RMSD1) {
        maxRICTRMSD1=r.RMSD1;
      }
      if (maxRICTRMSD0pos<r.RMSD0p) {
        maxRICTRMSD0pos=r.RMSD0p;
      }
      if (maxRICTRMSD1pos<r.RMSD1p) {
        maxRICTRMSD1pos=r.RMSD1p;
      }
      // Gap between this edge and the step's best; it is 0 when the path edge is itself the best.
      if (maxDRICTRMSD0<r.RMSD0-bestRICTRMSD0) {
        maxDRICTRMSD0=r.RMSD0-bestRICTRMSD0;
      }
      if (maxDRICTRMSD1<r.RMSD1-bestRICTRMSD1) {
        maxDRICTRMSD1=r.RMSD1-bestRICTRMSD1;
      }
    }
    public void mergeBestRICTedge(FragmentAtomFuseItem.RICTdescItem r) {
      if (bestRICTRMSD0>r.RMSD0) {
        bestRICTRMSD0=r.RMSD0;
      }
      if (bestRICTRMSD1>r.RMSD1) {
        bestRICTRMSD1=r.RMSD1;
      }
    }
    /**
     * Only the before descriptor is read; a is unused and evalParamLog passes null.
     */
    public void mergeOPTedge(FragmentAtomFuseStore.FinalDescriptor b,FragmentAtomFuseStore.FinalDescriptor a) {
      if (maxDEBefore<b.denergy) {
        maxDEBefore=b.denergy;
      }
      if (maxDEBeforepos<b.listpos) {
        maxDEBeforepos=b.listpos;
      }
      // For example, a step best of 1.0 and a path edge with denergy 3.5 give a gap of 2.5.
      if (maxDDEBefore<b.denergy-bestDEBefore) {
        maxDDEBefore=b.denergy-bestDEBefore;
      }
    }
    public void mergeBestOPTedge(FragmentAtomFuseStore.FinalDescriptor b,FragmentAtomFuseStore.FinalDescriptor a) {
      if (bestDEBefore>b.denergy) {
        bestDEBefore=b.denergy;
      }
    }
    /**
     * Keeps the largest conformer ID met on the path; mergeFinNode does the same for final IDs.
     */
    public void mergeConfNode(int id) {
      if (maxconfno<id) maxconfno=id;
    }
    public void mergeFinNode(int id) {
      if (maxfinalid<id) maxfinalid=id;
    }
    public void printout() {
      System.err.println("Tightest limits to reach low-energy result:");
      System.err.println("   Conformers:      "+maxconfno);
      System.err.println("   Finals:          "+maxfinalid);
      System.err.println("  Absolute values:");
      System.err.println("   RMSD0:           "+maxRICTRMSD0);
      System.err.println("   RMSD1:           "+maxRICTRMSD1);
      System.err.println("   DE before opt.:  "+maxDEBefore);
      System.err.println("  Relative values:");
      System.err.println("   DRMSD0:          "+maxDRICTRMSD0);
      System.err.println("   DRMSD1:          "+maxDRICTRMSD1);
      System.err.println("   DDE before opt.: "+maxDDEBefore);
      System.err.println("  Max list positions:");
      System.err.println("   RMSD0:           "+maxRICTRMSD0pos);
      System.err.println("   RMSD1:           "+maxRICTRMSD1pos);
      System.err.println("   DE before opt.:  "+maxDEBeforepos);
    }
  }
  }
  /**
   * Nodes and edges are small int descriptors held in lists, and their index there is their ID.
   * Each owns a contiguous range of slots in the shared props list, reserved at creation. The
   * adjacency and level tables are transient caches derived from these lists.
   */
  public static class LDAG implements Serializable {
    static final long serialVersionUID = -582320810599834827L;
    /**
     * Node descriptor: index of first and of last reserved property slot, both -1 when none are
     * reserved.
     */
    static final int N_DESCCOUNT=2;
    static final int N_FIRSTPROP=0;
    static final int N_LASTAVAIL=1;
    /**
     * Edge descriptor: source node, destination node, first and last reserved property slot.
     */
    static final int E_DESCCOUNT=4;
    static final int E_SOURCE=0;
    static final int E_DESTINATION=1;
    static final int E_FIRSTPROP=2;
    static final int E_LASTAVAIL=3;
    transient myList nodes=null;
    transient myList edges=null;
    transient myList props=null;
    /**
     * sublevel is cached for the single group index in sublevelGroupIndex; addNode and addEdge
     * clear all of these through invalidateDeriveds.
     */
    transient int[] sublevel=null;
    transient int  sublevelGroupIndex=-1;
    transient int[][] CTAB=null;
    /**
     * CTAB/CLIST map a node to the destinations and indices of its outgoing edges; BCTAB/BCLIST do
     * the same for incoming edges with their sources.
     */
    transient int[][] CLIST=null;
    transient int[][] BCTAB=null;
    transient int[][] BCLIST=null;
    /**
     * Gives each node the length of the longest chain of edges reaching it that stays within one
     * value of property groupIndex, or within the whole graph when groupIndex is negative.
     */
    int[] createSublevel(int groupIndex) {
      if (sublevel!=null&&groupIndex==sublevelGroupIndex) {
        return sublevel;
      }
      sublevel=new int[getNodes()];
      sublevelGroupIndex=groupIndex;
      // relax levels along edges until no level changes
      for (boolean changes=false;!changes;) {
        changes=true;
        for (int i=0;i<getBonds();++i) {
          int src=getBondSrc(i);
          int dst=getBondDest(i);
          // Edges that cross between group values do not carry levels.
          if (groupIndex>=0&&!getNodeProperty(src,groupIndex).equals(getNodeProperty(dst,groupIndex))) continue;
          // Raises the destination to one above its source; changes stays true only after a pass
          // with no update, which needs the edges within a group to form no cycle. Edges a→b→c in
          // one step give levels 0, 1 and 2.
          if (sublevel[src]<sublevel[dst]) continue;
          sublevel[dst]=sublevel[src]+1;
          changes=false;
        }
      }
      return sublevel;
    }
    /**
     * Returns the highest level among nodes sharing node's value of groupIndex, plus one; a
     * negative groupIndex counts every node.
     */
    int getSublevelCount(int node,int groupIndex) {
      int[] slevel=createSublevel(groupIndex);
      Object gval=null;
      if (groupIndex>=0) {
        gval=getNodeProperty(node,groupIndex);
      }
      int maxlevel=0;
      for (int i=0;i<getNodes();++i) {
        if (gval==null||gval.equals(getNodeProperty(i,groupIndex))) {
          if (slevel[i]>maxlevel) maxlevel=slevel[i];
        }
      }
      return maxlevel+1;
    }
    int[][] getCLIST() {
      if (CLIST!=null) return CLIST;
      getCTAB();
      return CLIST;
    }
    int[][] getBCLIST() {
      if (BCLIST!=null) return BCLIST;
      getBCTAB();
      return BCLIST;
    }
    /**
     * Builds both incoming tables in three passes: count edges per destination, allocate
     * exact-size rows and reset the counters, then fill in edge order so every row ascends by edge
     * index.
     */
    int[][] getBCTAB() {
      if (BCTAB!=null) return BCTAB;
      BCTAB=new int[getNodes()][];
      BCLIST=new int[getNodes()][];
      int[] cnt=new int[getNodes()];
      for (int i=0;i<getBonds();++i) {
        ++cnt[getBondDest(i)];
      }
      for (int i=0;i<getNodes();++i) {
        BCTAB[i]=new int[cnt[i]];
        BCLIST[i]=new int[cnt[i]];
        cnt[i]=0;
      }
      for (int i=0;i<getBonds();++i) {
        BCTAB[getBondDest(i)][cnt[getBondDest(i)]]=getBondSrc(i);
        BCLIST[getBondDest(i)][cnt[getBondDest(i)]]=i;
        ++cnt[getBondDest(i)];
      }
      return BCTAB;
    }
    /**
     * Same counting construction as getBCTAB, keyed by source, filling CTAB and CLIST together.
     */
    int[][] getCTAB() {
      if (CTAB!=null) return CTAB;
      CTAB=new int[getNodes()][];
      CLIST=new int[getNodes()][];
      int[] cnt=new int[getNodes()];
      for (int i=0;i<getBonds();++i) {
        ++cnt[getBondSrc(i)];
      }
      for (int i=0;i<getNodes();++i) {
        CTAB[i]=new int[cnt[i]];
        CLIST[i]=new int[cnt[i]];
        cnt[i]=0;
      }
      for (int i=0;i<getBonds();++i) {
        CTAB[getBondSrc(i)][cnt[getBondSrc(i)]]=getBondDest(i);
        CLIST[getBondSrc(i)][cnt[getBondSrc(i)]]=i;
        ++cnt[getBondSrc(i)];
      }
      return CTAB;
    }
    private void invalidateDeriveds() {
      sublevel=null;
      sublevelGroupIndex=-1;
      CTAB=null;
      CLIST=null;
      BCTAB=null;
      BCLIST=null;
    }
    private void writeObject(ObjectOutputStream s) throws IOException {
      // Every instance field is transient, so this writes no field data; the three counts, node
      // descriptors, edge descriptors and property objects follow, and readObject reads them back
      // in that order. Every stored property must be Serializable.
      s.defaultWriteObject();
      s.writeInt(nodes.size());
      s.writeInt(edges.size());
      s.writeInt(props.size());
      for (int i=0;i<nodes.size();++i) {
        int[] d=(int[])nodes.get(i);
        for (int j=0;j<N_DESCCOUNT;++j) {
          s.writeInt(d[j]);
        }
      }
      for (int i=0;i<edges.size();++i) {
        int[] d=(int[])edges.get(i);
        for (int j=0;j<E_DESCCOUNT;++j) {
          s.writeInt(d[j]);
        }
      }
      for (int i=0;i<props.size();++i) {
        Object o=props.get(i);
        if (o!=null) {
          s.writeObject((java.io.Serializable)o);
        } else {
          s.writeObject(null);
        }
      }
    }
    private void readObject(ObjectInputStream s) throws IOException,ClassNotFoundException {
      // The caches stay null after reading, so each is rebuilt on first use; sublevel being null
      // defeats the cache check whatever sublevelGroupIndex holds.
      s.defaultReadObject();
      int ncnt=s.readInt();
      int bcnt=s.readInt();
      int pcnt=s.readInt();
      nodes=new myList(ncnt);
      edges=new myList(bcnt);
      props=new myList(pcnt);
      for (int i=0;i<ncnt;++i) {
        int[] d=new int[N_DESCCOUNT];
        for (int j=0;j<N_DESCCOUNT;++j) {
          d[j]=s.readInt();
        }
        nodes.add(d);
      }
      for (int i=0;i<bcnt;++i) {
        int[] d=new int[E_DESCCOUNT];
        for (int j=0;j<E_DESCCOUNT;++j) {
          d[j]=s.readInt();
        }
        edges.add(d);
      }
      for (int i=0;i<pcnt;++i) {
        props.add(s.readObject());
      }
    }
    public void addNodeProperty(int idx,int list,Serializable s) {
      int[] n=(int[])nodes.get(idx);
      // Writes past the end of the node's reserved range are dropped without error.
      if (n[N_FIRSTPROP]+list<=n[N_LASTAVAIL]) {
        props.replace(n[N_FIRSTPROP]+list,s);
      }
    }
    public Object getNodeProperty(int idx,int list) {
      // list must lie within the node's reserved slots for this to read the node's own property.
      int[] n=(int[])nodes.get(idx);
      return props.get(n[N_FIRSTPROP]+list);
    }
    public void addEdgeProperty(int idx,int list,Serializable s) {
      int[] n=(int[])edges.get(idx);
      if (n[E_FIRSTPROP]+list<=n[E_LASTAVAIL]) {
        props.replace(n[E_FIRSTPROP]+list,s);
      }
    }
    public Object getBondProperty(int idx,int list) {
      int[] n=(int[])edges.get(idx);
      return props.get(n[E_FIRSTPROP]+list);
    }
    public int addNode(int pcnt) {
      invalidateDeriveds();
      int[] n=new int[N_DESCCOUNT];
      // Reserves pcnt null slots at the end of props, so the new node's range always follows every
      // earlier range.
      if (pcnt>0) {
        n[N_FIRSTPROP]=props.size();
        for (int i=0;i<pcnt;++i) {
          props.add(null);
        }
        n[N_LASTAVAIL]=props.size()-1;
      } else {
        n[N_FIRSTPROP]=-1;
        n[N_LASTAVAIL]=-1;
      }
      int id=nodes.add(n);
      return id;
    }
    public int addEdge(int src,int dest,int pcnt) {
      invalidateDeriveds();
      int[] n=new int[E_DESCCOUNT];
      n[E_SOURCE]=src;
      n[E_DESTINATION]=dest;
      if (pcnt>0) {
        n[E_FIRSTPROP]=props.size();
        for (int i=0;i<pcnt;++i) {
          props.add(null);
        }
        n[E_LASTAVAIL]=props.size()-1;
      } else {
        n[E_FIRSTPROP]=-1;
        n[E_LASTAVAIL]=-1;
      }
      int id=edges.add(n);
      return id;
    }
    public int getBondSrc(int idx) {
      return ((int[])edges.get(idx))[E_SOURCE];
    }
    public int getBondDest(int idx) {
      return ((int[])edges.get(idx))[E_DESTINATION];
    }
    /**
     * Counts matches and then fills an exact-size array, giving ascending node indices or an empty
     * array.
     */
    public int[] queryAllNodes(int[] idx,Object[] val) {
      int cnt=0;
      for (int i=0;i<nodes.size();++i) {
        if (allmatch(i,idx,val)) ++cnt;
      }
      int[] rs=new int[cnt];
      cnt=0;
      for (int i=0;i<nodes.size();++i) {
        if (allmatch(i,idx,val)) rs[cnt++]=i;
      }
      return rs;
    }
    boolean allmatch(int idx,int[] p,Object[] v) {
      int[] n=(int[])nodes.get(idx);
      for (int i=0;i<p.length;++i) {
        // equals is called on the query value, so values must not be null; an unset (null)
        // property never matches.
        if (!v[i].equals(props.get(n[N_FIRSTPROP]+p[i]))) return false;
      }
      return true;
    }
    /**
     * Scans from the newest node down and returns the most recently added match, or -1 if none;
     * the record methods rely on this to pick the latest node with a given step, type and ID.
     */
    public int queryFirstNode(int[] idx,Object[] val) {
      for (int i=nodes.size()-1;i>=0;--i) {
        if (allmatch(i,idx,val)) return i;
      }
      return -1;
    }
    public int queryFirstNode(int idx,Object val) {
      return queryFirstNode(new int[] {idx},new Object[] {val});
    }
    public int queryFirstNode(int idx1,Object val1,int idx2,Object val2) {
      return queryFirstNode(new int[] {idx1,idx2},new Object[] {val1,val2});
    }
    public int queryFirstNode(int idx1,Object val1,int idx2,Object val2,int idx3,Object val3) {
      return queryFirstNode(new int[] {idx1,idx2,idx3},new Object[] {val1,val2,val3});
    }
    public LDAG(int maxnodes,int maxedges,int maxallprops) {
      nodes=new myList(maxnodes);
      edges=new myList(maxedges);
      props=new myList(maxallprops);
    }
    public void empty() {
      nodes.empty();
      edges.empty();
      props.empty();
    }
    public int getNodes() {
      return nodes.size();
    }
    public int getBonds() {
      return edges.size();
    }
  }
}
