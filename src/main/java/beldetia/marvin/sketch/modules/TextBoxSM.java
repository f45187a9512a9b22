/*
 * Sketch mode for text boxes that reuses the rectangle mode. A press on a text box places its
 * cursor, a drag extends a text selection, and a plain click on empty space creates an auto-sized
 * box that then receives focus. The selectingText flag links a press to the drag and release that
 * follow it; when the flag is unset or no text position is hit, events fall through to the
 * rectangle behaviour.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextBoxSM extends RectangleSM {
    private static final long serialVersionUID = 7100978795783445200L;

    /**
     * Typed copy of the object held by the rectangle mode; initMObject and readObject refresh it.
     */
    private transient MTextBox textBox = (MTextBox) getMObject();
    private boolean selectingText;


    public TextBoxSM() {
        super(new MTextBox());
        // By this point the field initializer has already taken the new box from getMObject.
        textBox.setTOption(1);
    }


    public TextBoxSM(final TextBoxSM template) {
        // The copy's textBox comes from the field initializer reading the object stored by the
        // rectangle copy constructor; selectingText starts as false.
        super(template);
    }


    public void initMObject(MObject mobj) {
        super.initMObject(mobj);
        textBox = (MTextBox) mobj;
    }


    public MTextBox getTextBox() {
        return textBox;
    }


    public Object clone() {
        return new TextBoxSM(this);
    }


    public int buttonDown(final boolean shiftDown, final int clicks) {
        MolEditor   medit = getEditor();
        MTextBox    fboxObj = medit.getFocusedMTextBox();

        // A press on a text position in the focused box moves the cursor there without extending
        // it and starts a text selection.
        if (fboxObj != null) {
            int tix = fboxObj.determinePosition(medit.getPointerPos(), false);
            if (tix >= 0) {
                fboxObj.setCursorPos(tix, false);
                selectingText = true;
                return 1;
            }
        }
        DPoint3 pp = medit.getScreenPointerPos();
        MObject obj = medit.findObjectAt(pp.x, pp.y, new double[1]);
        // Otherwise, a press on another text box focuses it first and places the cursor there.
        if (fboxObj != obj && obj != null && (obj instanceof MTextBox)) {
            MTextBox tbox = (MTextBox) obj;
            medit.setFocus(tbox);
            int tix = tbox.determinePosition(medit.getPointerPos(), false);
            if (tix >= 0) {
                tbox.setCursorPos(tix, false);
                selectingText = true;
                return 1;
            }
        }
        return super.buttonDown(shiftDown, clicks);
    }


    public int buttonUp(final int clicks, final boolean appMode) {
        MolEditor   medit = getEditor();
        MTextBox    fboxObj = medit.getFocusedMTextBox();

        // Ends a selection started by buttonDown by extending the cursor to the release position.
        if (fboxObj != null && selectingText) {
            int tix = fboxObj.determinePosition(medit.getPointerPos(), false);
            if (tix >= 0) {
                fboxObj.setCursorPos(tix, true);
                selectingText = false;
                return 1;
            }
        }
        int ret = super.buttonUp(clicks, appMode);
        // If the rectangle mode did not handle the release and the pointer is still at the press
        // point, a zero-size box with auto-size on is created at that point.
        if (ret == 0) {
            MPoint up = medit.getMPointerPos(false);
            if (startPoint != null && clickPoint != null &&
                    up.equals(clickPoint)) {
                // If simple click
                startPoint = null;
                clickPoint = null;
                setCorners(up, up);
                MTextBox newBox = (MTextBox) newRectangle();
                newBox.setAutoSize(true);
                addObject(newBox);
                return 2;
            }
        }
        return ret;
    }


    public boolean pointerMove(final int pointRound) {
// Disable rectangle move-event
        return true;
    }


    public boolean pointerDrag(final int pointRound) {
        MolEditor   medit = getEditor();
        MTextBox    fboxObj = medit.getFocusedMTextBox();

        if (fboxObj != null && selectingText) {
            // During a selection, the drag position is resolved with true as the second argument
            // and the cursor is extended to it.
            int tix = fboxObj.determinePosition(medit.getPointerPos(), true);
            if (tix >= 0) {
                fboxObj.setCursorPos(tix, true);
                return true;
            }
        }
        return super.pointerDrag(pointRound);

    }


    public boolean pointerCopyDrag(final int pointRound) {
        // Copy-dragging is consumed and does nothing.
        return true;
    }


    protected void addObject(MObject mobj) {
        // Each added box is focused right away.
        super.addObject(mobj);
        getEditor().setFocus(mobj);
    }


    //
    // Serialization:
    //


    private void writeObject(final ObjectOutputStream out) 
        throws IOException {
        // Only a version byte of 0 is written, so selectingText is not stored and reads back as
        // false.
        out.writeByte(0);
    }


    private void readObject(final ObjectInputStream in) 
        throws ClassNotFoundException, IOException {
        byte v = in.readByte();
        // Any version above 0 is rejected.
        if (v > 0) {
            throw new IOException("Cannot deserialize sketcher object " + 
                                  "with future version (" + v + ")");
        }
        // Re-derives the transient textBox from the restored object.
        textBox = (MTextBox) getMObject();
    }

}
