/*
 * A named macro completable holding a name, macro text and description, with no parameters and
 * type USER_DEFINED unless setType changes it. Ordering uses the natural String order of the
 * names. Equality and hash code also depend only on the name, so two macros with the same name
 * count as equal in lists and hash-based collections.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * Completable with no formal parameters.
 */
public class UserDefinedCompletable implements Completable, Comparable<Completable> {

    private String name;

    private String description;

    private String macro;

    private CompletableType type;

    /**
     * Uses the fixed text "No Description" when no description is given.
     */
    public UserDefinedCompletable(String name, String macro) {
        this(name, macro, "No Description");
    }

    public UserDefinedCompletable(String name, String macro, String description) {
        this.name = name;
        this.description = description;
        this.macro = macro;
        type = CompletableType.USER_DEFINED;
    }

    public String getDescription() {
        return description;
    }

    public String getExample() {
        return "No Examples";
    }

    public String getName() {
        return name;
    }

    /**
     * Return an empty array
     */
    public UserParam[] getParameters() {
        return new UserParam[0];
    }

    public CompletableType getType() {
        return type;
    }

    public void setType(CompletableType type) {
        this.type = type;
    }

    public String getMacro() {
        return macro;
    }

    public String toString() {
        return name;
    }

    /**
     * Compares against any Completable by name alone, which is what the panel's sort relies on.
     */
    public int compareTo(Completable completable) {
        return getName().compareTo(completable.getName());
    }

    public boolean equals(Object obj) {
        if (obj instanceof UserDefinedCompletable) {
            return name.equals(((UserDefinedCompletable) obj).name);
        }
        // Objects that are not UserDefinedCompletable fall back to identity comparison.
        return super.equals(obj);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
