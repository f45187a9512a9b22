package beldetia.marvin.paint;

/**
 * Names of the display option values. The index of a name in its array is the value stored in
 * the bits of the display option flags (see MolPainterCommon), so the order is fixed.
 */
public interface DispOptConsts {
    /** Implicit hydrogen display levels, bits 0-1. */
    String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};

    /** Navigation (mouse drag) modes, bits 3-5: 0 translation, 8 zoom, 16 rotZ, 24 rot3d, 32 zoom and rotation. */
    String[] MM_MODES = {"transl", "zoom", "rotZ", "rot3d", "zoomRotate", "pick", "rotX", "rotY"};

    /** Atom color schemes, bits 6-7. */
    String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group"};

    /** Chirality (R/S) label display options, bits 14-15. */
    String[] RS_OPTIONS = {"off", "selected", "all"};

    /** Rendering styles, bits 17-19. */
    String[] RENDERING_STYLES = {"wireframe", "wireknobs", "sticks", "ballstick", "spacefill"};

    /** Down wedge bond conventions, bit 20. */
    String[] DOWNWEDGE_MODES = {"mdl", "daylight"};

    /** Display styles of the "any" bond, bits 21-22. */
    String[] ANYBOND_STYLES = {"auto", "dashed", "solid"};

    /** Carbon atom label visibility, bits 28-29. */
    String[] CARBON_VIS_STYLES = {"off", "inChain", "on"};

    /** Ligand order label visibility, bits 0-1 of the extended options. */
    String[] LIGAND_ORDER_STYLES = {"off", "on", "showOnlyWithDefinition"};
}
