package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The <code>MSketch</code> class is a <code>java.io.Externalizable</code>
 * wrapper of the {@link MSketchPane} class.
 * In this class you cannot modify but you can get the encapsulated MSketchPane with the
 * {@link #getMSketchPane} method.
 *
 * <h3>Visual properties</h3>
 * <dl>
 *   <dt>scale</dt>        <dd>magnification</dd>
 *   <dt>stickdst</dt>     <dd>sticking distance</dd>
 *   <dt>mergedst</dt>     <dd>merge distance</dd>
 *   <dt>undo</dt>         <dd>undo depth</dd>
 *   <dt>reactionSupport</dt> <dd>reaction editing</dd>
 *   <dt>bondDraggedAlong</dt> <dd>bond in hand is hidden if value is false</dd>
 *   <dt>debug</dt>      <dd>print debugging messages</dd>
 *   <dt>valenceErrorVisible</dt>      <dd>underline valence errors</dd>
 * </dl>
 */
public class MSketch implements Externalizable {
    /**
     * Externalized state is written by the pane itself, so this constant stays fixed.
     */
    private static final long serialVersionUID = 0L;
    
    private MSketchPane sketchPane;
    
    /**
     * The no-argument constructor is required by Externalizable; it supplies the pane that
     * readExternal then fills.
     */
    public MSketch() {
        sketchPane = new MSketchPane();
    }
    /**
     * The given pane is used as is; passing null makes readExternal and writeExternal throw.
     */
    public MSketch(MSketchPane p) {
        sketchPane = p;
    }

    public MSketchPane getMSketchPane() {
        return sketchPane;
    }

    public void readExternal(ObjectInput in) throws IOException, 
                                                    ClassNotFoundException {
        // Only the pane's state is read and written; the wrapper adds no data of its own.
        sketchPane.readExternal(in);
    }// readExternal
  
    public void writeExternal(ObjectOutput out) throws IOException {
        sketchPane.writeExternal(out);
    }// writeExternal
}
