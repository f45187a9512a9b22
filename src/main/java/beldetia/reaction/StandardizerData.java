package beldetia.reaction;

import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.Molecule;
import java.io.Serializable;
import java.util.HashSet;

/**
 * One configured standardizer task, as read by <tt>StandardizerConfiguration</tt> and run by
 * <tt>Standardizer</tt>. The type selects the task: 0 reaction, 1 action (aromatize, dearomatize, add explicit H), 2 removal,
 * 3 clean, 4 implicit H, 5 sgroups, 6 clear stereo, 7 absolute stereo, 8 expand, 9 tautomerize,
 * 10 mesomerize, 11 map reaction, 12 map, 13 unmap, 14 convert double bonds, 15 wedge clean,
 * 16 convert wedge interpretation, 17 neutralize, 18 clear isotopes, 19 alias to group,
 * 20 alias to atom, 21 remove R-group definitions, 22 convert to enhanced stereo,
 * 23 remove atom values, 24 remove attached data.
 * Tasks are equal when their IDs are equal, so that tasks of another configuration select them.
 */
class StandardizerData implements Serializable {

    /** task type */
    int type;

    /** task ID */
    String id;

    /** groups the task belongs to, null if none */
    HashSet groups;

    /**
     * action code (type 1): 1 basic, 2 general, 3 loose aromatization, 4 dearomatization,
     * 5 adding explicit hydrogens; 0 for an unknown action string
     */
    int data;

    /** attached data field description (type 8) */
    String datafield;

    /** removal method and measure (type 2) */
    int rmethod;
    int rmeasure;

    /** clean dimension and clean type (type 3) */
    int dim;
    int cleantype;

    /** templates of the template based clean (type 3) */
    Molecule[] cleanTemplates;

    /** flags of the task (types 4, 5, 6, 7, 14, 22) */
    int flags;

    /** sgroup names excluded from the sgroup action (type 5) */
    HashSet sgroups;

    /** reaction performer (type 0) */
    ReactionPerformer performer;

    private transient TemplateBasedClean tbCleaner;

    StandardizerData(int type, String id, HashSet groups) {
        this.type = type;
        this.id = id;
        this.groups = groups;
    }

    StandardizerData(int type, String id, int flags, HashSet groups) {
        this(type, id, groups);
        this.flags = flags;
    }

    StandardizerData(int type, String id, String str, HashSet groups) {
        this(type, id, groups);
        if (type == 8) {
            datafield = str;
        } else {
            data = getActionCode(str);
        }
    }

    /**
     * Returns the code of an action string, in any case: "aromatize" (or "aromatize:g"), "aromatize:b",
     * "aromatize:l", "dearomatize", "hydrogenize" or "addExplicitH".
     */
    static int getActionCode(String action) {
        String act = action == null ? "" : action.toLowerCase();
        if (act.equals("aromatize") || act.equals("aromatize:g")) {
            return Molecule.AROM_GENERAL;
        } else if (act.equals("aromatize:b")) {
            return Molecule.AROM_BASIC;
        } else if (act.equals("aromatize:l")) {
            return Molecule.AROM_LOOSE;
        } else if (act.equals("dearomatize")) {
            return 4;
        } else if (act.equals("hydrogenize") || act.equals("addexplicith")) {
            return 5;
        }
        return 0;
    }

    StandardizerData(int type, String id, int a, int b, HashSet groups) {
        this(type, id, groups);
        if (type == 3) {
            dim = a;
            cleantype = b;
        } else {
            rmethod = a;
            rmeasure = b;
        }
    }

    StandardizerData(int type, String id, int dim, int cleantype, Molecule[] cleanTemplates, HashSet groups) {
        this(type, id, groups);
        this.dim = dim;
        this.cleantype = cleantype;
        this.cleanTemplates = cleanTemplates;
    }

    StandardizerData(int type, String id, int flags, HashSet sgroups, HashSet groups) {
        this(type, id, groups);
        this.flags = flags;
        this.sgroups = sgroups;
    }

    StandardizerData(int type, String id, ReactionPerformer performer, HashSet groups) {
        this(type, id, groups);
        this.performer = performer;
    }

    /**
     * Returns the template based cleaner of the task's own templates, built on first use,
     * or null if the task has no templates.
     */
    TemplateBasedClean getTBCleaner() {
        if (tbCleaner == null && cleanTemplates != null) {
            tbCleaner = new TemplateBasedClean(cleanTemplates);
        }
        return tbCleaner;
    }

    public boolean equals(Object o) {
        if (!(o instanceof StandardizerData)) {
            return false;
        }
        String oid = ((StandardizerData)o).id;
        return id == null ? oid == null : id.equals(oid);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
