package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The <code>MView</code> class is a <code>java.io.Externalizable</code>
 * wrapper of the {@link MViewPane} class.
 * In this class you cannot modify but you can get the encapsulated MViewPane with the
 * {@link #getMViewPane} method.
 */
public class MView implements Externalizable {
    /**
     * Externalized state is written by the wrapped pane, so this constant stays fixed.
     */
    private static final long serialVersionUID = 0L;
    
    private MViewPane viewPane;

    /**
     * Needed by Externalizable so that readExternal has a pane to fill.
     */
    public MView() {
        viewPane = new MViewPane();
    }
    /**
     * The given pane is used as is; passing null makes readExternal and writeExternal throw.
     */
    public MView(MViewPane p) {
        viewPane = p;
    }

    public MViewPane getMViewPane() {
        return viewPane;
    }

    public void readExternal(ObjectInput in) throws IOException, 
                                                    ClassNotFoundException {
        viewPane.readExternal(in);
    }// readExternal
  
    public void writeExternal(ObjectOutput out) throws IOException {
        viewPane.writeExternal(out);
    }// writeExternal
}
