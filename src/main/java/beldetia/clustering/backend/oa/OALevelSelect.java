package beldetia.clustering.backend.oa;

/**
 * Selects a level of a hierarchical clustering for an output. The level is resolved against the
 * level count of the clustering ({@link #getLevel(int)}); level 1 is the level of the groups
 * holding the leaves, levelCount-1 the top level.
 * <p>
 * Statements ({@link #parseStatement}):
 * <ul>
 * <li><b>lowest</b>: level 1</li>
 * <li><b>highest</b>: the top level</li>
 * <li><b>finest-N</b>: N levels above the leaves (the leaves being the finest partition), so
 * finest-1 is level 1</li>
 * <li><b>coarsest+N</b>: N levels below the top level (coarsest alone is the top level)</li>
 * <li><b>N</b>: level N</li>
 * </ul>
 * A level outside 1..levelCount-1 is brought to the nearest of these.
 */
public class OALevelSelect {

    public static final OALevelSelect LOWEST = new OALevelSelect("lowest", false, 1);

    private final String statement;
    /** counted down from the top level (true) or up from the leaves (false) */
    private final boolean fromTop;
    private final int offset;

    private OALevelSelect(String statement, boolean fromTop, int offset) {
        this.statement = statement;
        this.fromTop = fromTop;
        this.offset = offset;
    }

    /**
     * Parses a level statement.
     *
     * @return the selection, null if the statement is not a level statement
     */
    public static OALevelSelect parseStatement(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim().toLowerCase();
        try {
            if (t.equals("lowest")) {
                return new OALevelSelect(s, false, 1);
            }
            if (t.equals("highest")) {
                return new OALevelSelect(s, true, 0);
            }
            if (t.startsWith("finest-")) {
                return new OALevelSelect(s, false, nonNegative(t.substring(7)));
            }
            if (t.equals("coarsest")) {
                return new OALevelSelect(s, true, 0);
            }
            if (t.startsWith("coarsest+")) {
                return new OALevelSelect(s, true, nonNegative(t.substring(9)));
            }
            return new OALevelSelect(s, false, nonNegative(t));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int nonNegative(String n) {
        int i = Integer.parseInt(n);
        if (i < 0) {
            throw new NumberFormatException(n);
        }
        return i;
    }

    /**
     * Returns the selected level of a clustering of levelCount levels (leaves included).
     */
    public int getLevel(int levelCount) {
        int top = levelCount - 1;
        int level = fromTop ? top - offset : offset;
        if (level > top) {
            level = top;
        }
        if (level < 1) {
            level = 1;
        }
        return level;
    }

    @Override
    public String toString() {
        return statement;
    }
}
