package beldetia.marvin.uif.model;

/**
 * Model of a tool bar: an item group with a button style and a place at the frame: the anchor
 * ("north", "south", "east" or "west"), the row on that edge and the index within the row. A row
 * or index of -1 means not set.
 */
public interface ToolBarGroup extends ItemGroup, Styled {

    String getAnchor();

    void setAnchor(String anchor);

    int getRow();

    void setRow(int row);

    int getIndex();

    void setIndex(int index);
}
