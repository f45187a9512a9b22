package beldetia.marvin.common.swing;

/**
 * Paper sizes of the multipage documents: Letter, A0, A1, A2, A3, A4, A5 and B5, and a last
 * entry for a custom size. XPOS and YPOS are the paper width and height in points (1/72 inch);
 * MOL_XPOS and MOL_YPOS are the page width and height in molecule coordinates, at the default
 * scale of 28 points per coordinate unit.
 */
public interface DocumentSettingsConstants {
    /** Paper widths in points. */
    double[] XPOS = {612.0, 2384.0, 1684.0, 1191.0, 842.0, 595.0, 420.0, 499.0, 0.0};

    /** Paper heights in points. */
    double[] YPOS = {792.0, 3370.0, 2384.0, 1684.0, 1191.0, 842.0, 595.0, 709.0, 0.0};

    /** Page widths in molecule coordinates. */
    double[] MOL_XPOS = {21.86, 85.14, 60.14, 42.54, 30.07, 21.25, 15.0, 17.82, 0.0};

    /** Page heights in molecule coordinates. */
    double[] MOL_YPOS = {28.29, 120.36, 85.14, 60.14, 42.54, 30.07, 21.25, 25.32, 0.0};
}
