package beldetia.marvin.space;

/**
 * Unique object identifier of an object shown in the GraphicScene: the index of its cell,
 * the index of its graphic component in the cell and, for a part of a component (a
 * visualizer of a macromolecule component), the index of that part. A part index of -1
 * stands for the whole component.
 */
public class UOID {

    private int cellIndex;
    private int componentIndex;
    private int componentPartIndex;

    public UOID(int cellIndex, int componentIndex) {
        this(cellIndex, componentIndex, -1);
    }

    public UOID(int cellIndex, int componentIndex, int componentPartIndex) {
        this.cellIndex = cellIndex;
        this.componentIndex = componentIndex;
        this.componentPartIndex = componentPartIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public int getComponentIndex() {
        return componentIndex;
    }

    public void setComponentIndex(int componentIndex) {
        this.componentIndex = componentIndex;
    }

    public int getComponentPartIndex() {
        return componentPartIndex;
    }
}
