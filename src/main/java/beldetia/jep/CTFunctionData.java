package beldetia.jep;

import java.io.Serializable;

/**
 * What the evaluator configuration tells about one Chemical Terms function: its ID, the class
 * that computes it, its description and its parameters.
 */
public class CTFunctionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String className;
    private final String description;
    private final UserParam[] parameters;

    public CTFunctionData(String id, String className, String description,
            UserParam[] parameters) {
        this.id = id;
        this.className = className;
        this.description = description;
        this.parameters = parameters != null ? parameters : new UserParam[0];
    }

    public String getID() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public UserParam[] getParameters() {
        return parameters;
    }
}
