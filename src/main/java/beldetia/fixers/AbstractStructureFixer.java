package beldetia.fixers;

/**
 * Abstract implementation of {@link StructureFixer} which keeps the name and the description of
 * the fixer; subclasses implement {@link StructureFixer#fix}.
 */
public abstract class AbstractStructureFixer implements StructureFixer {

    private String name;
    private String description;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
}
