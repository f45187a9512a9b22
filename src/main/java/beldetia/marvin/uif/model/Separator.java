package beldetia.marvin.uif.model;

/**
 * A separator between the items of a menu or tool bar. It has no display properties.
 */
public class Separator extends DefaultItem {

    private static final long serialVersionUID = 0L;

    public Separator() {
        this(null);
    }

    public Separator(String id) {
        super(id);
    }

    @Override
    protected DisplayProperties createDisplayProperties() {
        return null;
    }

    @Override
    public boolean isSeparator() {
        return true;
    }
}
