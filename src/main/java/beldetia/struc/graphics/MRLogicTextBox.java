package beldetia.struc.graphics;

/*
 * Text box intended for logic expressions, based on MNameTextBox.
 */

public class MRLogicTextBox extends MNameTextBox {


    public MRLogicTextBox() {
        // The alignment and auto-size values are applied on top of the defaults of MNameTextBox.
        setHorizontalAlignment(2);
        setVerticalAlignment(2);
        setAutoSize(true);
    }

    protected MRLogicTextBox(MRLogicTextBox other) {
        super(other);
    }

    // for documentation see MObject
    public Object clone() {
        return new MRLogicTextBox(this);
    }

}
