package beldetia.clustering.tools.simplexml.parse;

/**
 * This class represents an XML node.
 */
public class SimpleNodeImpl implements SimpleNode {
  StringBuffer data = null;
  String name = null;
  boolean pendingSpace = false;

  public SimpleNodeImpl(String name) {
    this.name = name;
  }

  @Override
  public String getData() {
    // Null means no character was ever appended, which differs from an empty string (whitespace
    // only).
    if (data == null) {
      return null;
    } else {
      return data.toString();
    }
  }

  /**
   * Collapses each run of whitespace to one space; leading and trailing whitespace never reaches
   * the data. Example: "  a \n b  " gives "a b".
   */
  public void appendDataChar(char c) {
    if (data == null) {
      data = new StringBuffer();
    }
    if (Character.isWhitespace(c)) {
      if (data.length() == 0) {
        /* leading spaces are dropped */
      } else {
        /* a space at the end is emitted when the first non-space is found */
        pendingSpace = true;
      }
    } else {
      if (pendingSpace) {
        data.append(' ');
        pendingSpace = false;
      }
      data.append(c);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getAttribute(String name) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
