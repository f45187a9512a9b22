package beldetia.marvin.uif.builder.parser;

import org.xml.sax.InputSource;

/**
 * Input source carrying the object that {@link ObjectReader} turns into SAX events.
 */
public class ObjectInputSource extends InputSource {

    private final Object object;

    public ObjectInputSource(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
