package beldetia.jep;

/**
 * A named functional group: its query structure (SMARTS or CXSMARTS) and the R-group form shown
 * to the user.
 */
public class FunctionalGroup {

    private final String name;
    private final String query;
    private final String rgroupRepresentation;

    public FunctionalGroup(String name, String query, String rgroupRepresentation) {
        this.name = name;
        this.query = query;
        this.rgroupRepresentation = rgroupRepresentation;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String getRgroupRepresentation() {
        return rgroupRepresentation;
    }
}
