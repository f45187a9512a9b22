package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  Graphical object that represents an ellipse.
 */
public class MEllipse extends MRectangle
{
	/** Creates an empty ellipse. */
	public MEllipse()
	{
		// Both corners are at the origin, so this empty ellipse has zero size.
		this(new MPoint(0, 0, 0), new MPoint(0, 0, 0), null);
	}


	/** Creates a new ellipse with two corners.
		@param p1 one corner
		@param p2 other corner
	*/
    public MEllipse(MPoint p1, MPoint p2)
    {
		this(p1, p2, null);
    }


	/** Creates a new ellipse with two corners.
		@param p1 one corner of bounding rectangle
		@param p2 other corner of bounding rectangle
		@param color color of ellipse
	*/
    public MEllipse(MPoint p1, MPoint p2, Color color)
    {
		super(p1, p2, color, null);
    }


	/** Creates an ellipse from an existing ellipse.
		@param source ellipse to copy
	*/
    protected MEllipse(MEllipse source)
    {
		super(source);
    }


 	/* Clones MEllipse object. */
    public Object clone()
    {
		return new MEllipse(this);
    }


	//------------------------
	// Serialization methods
	//------------------------

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// No fields of its own are written; the rectangle state comes from MRectangle
		// serialization. readObject accepts versions 0 and 1.
		out.writeByte(1);	// version number
	}


	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		int version = in.readByte();
		if (version > 1) {
			throw new IOException("Cannot deserialize bracket object with future version (" + version + ")");
		}
	}
}
