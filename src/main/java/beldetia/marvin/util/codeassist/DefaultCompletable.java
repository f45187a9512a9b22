package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Completable of a Chemical Terms function, plug-in function or constant: name, type, formal
 * parameters, description and the categories the item is listed under. Two items are equal when
 * their names are equal, since a name identifies a function of the evaluator.
 */
public class DefaultCompletable implements Completable {

    private final String name;

    private final CompletableType type;

    private final UserParam[] parameters;

    private final String description;

    private final Set<String> categories = new TreeSet<String>();

    /**
     * @param name the name as written in an expression
     * @param type the kind of item
     * @param parameters the formal parameters, <code>null</code> if there are none
     * @param description the description
     */
    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters,
            String description) {
        this(name, type, parameters, description, null);
    }

    /**
     * @param categories the categories the item is listed under, may be <code>null</code>
     */
    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters,
            String description, Set<String> categories) {
        this.name = name;
        this.type = type;
        this.parameters = parameters != null ? parameters : new UserParam[0];
        this.description = description != null ? description : "";
        if (categories != null) {
            this.categories.addAll(categories);
        }
    }

    public String getName() {
        return name;
    }

    public CompletableType getType() {
        return type;
    }

    public UserParam[] getParameters() {
        return parameters;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the categories of this item (read-only)
     */
    public Set<String> getCategories() {
        return Collections.unmodifiableSet(categories);
    }

    /**
     * @return <code>true</code> if the item is listed under the given category
     */
    public boolean matchCategory(String category) {
        return category != null && categories.contains(category);
    }

    /**
     * The call form with the parameter names in quotes, e.g. <code>match("query")</code>;
     * a constant is written by its name alone.
     */
    public String getExample() {
        if (type == CompletableType.CONSTANT) {
            return "<b>Usage:</b> " + name;
        }
        StringBuffer sb = new StringBuffer("<b>Usage:</b> ");
        sb.append(name).append("(");
        for (int i = 0; i < parameters.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            if (!parameters[i].isMandatory()) {
                sb.append("[");
            }
            sb.append("\"").append(parameters[i].getName()).append("\"");
            if (parameters[i].isMultiple()) {
                sb.append(", ...");
            }
            if (!parameters[i].isMandatory()) {
                sb.append("]");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * One html line per parameter: name, type, whether it is optional or repeatable, and its
     * default value; "none" if the item has no parameters.
     */
    public String getParameterDescription() {
        if (parameters.length == 0) {
            return "none";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parameters.length; i++) {
            UserParam p = parameters[i];
            if (i > 0) {
                sb.append("<br>");
            }
            sb.append("<i>").append(p.getName()).append("</i>");
            if (p.getType() != null && p.getType().length() > 0) {
                sb.append(": ").append(p.getType().replace("/", " or "));
            }
            if (!p.isMandatory()) {
                sb.append(" (optional");
                if (p.getDefaultValue() != null && p.getDefaultValue().length() > 0) {
                    sb.append(", default: ").append(p.getDefaultValue());
                }
                sb.append(")");
            }
            if (p.isMultiple()) {
                sb.append(" (may be repeated)");
            }
        }
        return sb.toString();
    }

    public int compareTo(Completable completable) {
        return getName().compareTo(completable.getName());
    }

    public boolean equals(Object obj) {
        if (obj instanceof DefaultCompletable) {
            return name.equals(((DefaultCompletable) obj).name);
        }
        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
