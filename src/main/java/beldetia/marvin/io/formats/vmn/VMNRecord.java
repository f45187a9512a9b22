/*
 * Parses one binary VMN structure record into nested holder objects and prints it back as text.
 * The constructor reads a fixed header and then five count-prefixed lists, some nesting further
 * counted lists, through readInt and readString. When the molecule is kept, every consumed byte is
 * also copied into mbytes, which becomes the record's molecule bytes. An AMN text block of
 * key=value entries is then read from a sibling file or from the stream and wrapped in VMNData.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ByteVector;
import beldetia.util.ConfigUtils;
import beldetia.util.ConversionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class VMNRecord extends MRecord {

  private static final String NL = "\n";
  private static final String TAB = "\t";
  /**
   * Strings up to this length are read straight into the shared buffer; longer ones take the
   * chunked path in readString.
   */
  private static final int BUFFER_SIZE = 128;

  /**
   * Scratch buffer reused by every read, so its contents are only valid until the next read call.
   */
  private byte[] bytes = new byte[BUFFER_SIZE];
  /**
   * Null when the molecule is skipped, which turns off recording in readString and readInt;
   * otherwise it collects the bytes read, in stream order.
   */
  private ByteVector mbytes = null;

  VMNData data = null;

  int elementCount = 0;
  String userID = null;
  String molID = null;
  String molFormula = null;
  String fileSegment = null;
  /**
   * Only formula type 2 is followed in the stream by an associated structure count; for other
   * types that field stays 0.
   */
  int formulaType = 0;
  int associatedStructureCount = 0;
  char replacementFlag = ' ';
  int groupCount = 0;
  Group[] groups = null;
  GroupConnection[] groupConnections = null;
  PositionVariation[] positionVariations = null;
  Moiety[] moieties = null;
  AtomAttribute[] atomAttributes = null;

  public VMNRecord() {
  }

  /**
   * Parsing runs before readAMN because an inline AMN block follows the structure in the stream,
   * and its bytes must land in mbytes after the structure bytes. With skipMol set, no AMN is read
   * and data stays null.
   */
  public VMNRecord(MolInputStream in, boolean skipMol) throws MRecordParseException, IOException {
    fileStartPosition = in.getFilePointer();
    if (!skipMol) {
      properties = new MPropertyContainer();
      mbytes = new ByteVector();
    }

    DataInputStream dis = new DataInputStream(in);

    parse(dis);
    if (!skipMol) {
      String amn = readAMN(dis, in.getPath());
      if (amn != null) {
        data = new VMNData(amn);
      }
      // The molecule bytes include the AMN tag, length and text, whether these came from the
      // stream or the sibling file.
      setMolBytes(mbytes.toArray());
    }
    fileEndPosition = in.getFilePointer();
  }

  /**
   * With a known path only the sibling file is consulted; the stream is checked for an inline
   * block only when the path is null. Returns null when neither yields text.
   */
  private String readAMN(DataInputStream din, String path) throws IOException {
    String amn = null;
    if (path != null) {
      // The last four characters are replaced as an extension: "mol.VMN" becomes "mol.AMN", and
      // any other name, such as "mol.vmn", gets ".amn".
      path = path.endsWith(".VMN") ? path.substring(0, path.length() - 4) + ".AMN" : path.substring(0, path.length() - 4) + ".amn";
      File file = new File(path);
      if (file.exists()) { // handle AMN in external file
        BufferedReader r = new BufferedReader(new FileReader(path));
        amn = ConfigUtils.getContent(r);
        // The file text is recorded in the layout that an inline block has: the tag, four length
        // bytes, then the text.
        mbytes.addElements("AMN:".getBytes("ASCII"));
        // joinToBytes fills at most four bytes, and the loop zeroes the rest so the length field
        // is always four bytes wide.
        int count = ConversionUtil.joinToBytes(bytes, amn.length());
        assert 0 <= count && count <= 4;
        for (; count < 4;) {
          bytes[count++] = 0;
        }
        mbytes.addElements(bytes, 0, 4);
        mbytes.addElements(amn.getBytes("ASCII"));
      }
    } else if (din.available() > 8 && "AMN:".equals(readCharString(din, 4))) { // handle AMN in binary file
      // The else branch needs more than 8 bytes to remain, room for the 4-byte tag and the 4-byte
      // length; a tag that does not match is still consumed and recorded. These length bytes
      // bypass readString, so they are copied into mbytes by hand.
      din.readFully(bytes, 0, 4);
      if (mbytes != null) {
        mbytes.addElements(bytes, 0, 4);
      }
      amn = readCharString(din, ConversionUtil.joinToInt(bytes, 4));
    }
    return amn;
  }

  /**
   * Nothing in the stream is delimited, so the order and widths here must match the layout
   * exactly: each integer is two bytes, and the header strings are 8, 12, 64 and 32 bytes wide. A
   * negative list count makes the array allocation throw NegativeArraySizeException.
   */
  private void parse(DataInputStream dis) throws MRecordParseException, IOException {
    elementCount = readInt(dis);
    userID = readString(dis, 8);
    molID = readString(dis, 12);
    molFormula = readString(dis, 64);
    fileSegment = readString(dis, 32);
    formulaType = readInt(dis);
    if (formulaType == 2) {
      associatedStructureCount = readInt(dis);
    }
    replacementFlag = readCharString(dis, 1).charAt(0);

    groupCount = readInt(dis);
    groups = new Group[groupCount];
    for (int j = 0; j < groupCount; j++) {
      groups[j] = new Group();
      parse(groups[j], dis);
    }

    int groupConnectionCount = readInt(dis);
    groupConnections = new GroupConnection[groupConnectionCount];
    for (int j = 0; j < groupConnectionCount; j++) {
      groupConnections[j] = new GroupConnection();
      parse(groupConnections[j], dis);
    }

    int positionVariationCount = readInt(dis);
    positionVariations = new PositionVariation[positionVariationCount];
    for (int j = 0; j < positionVariationCount; j++) {
      positionVariations[j] = new PositionVariation();
      parse(positionVariations[j], dis);
    }

    int moietyCount = readInt(dis);
    moieties = new Moiety[moietyCount];
    for (int j = 0; j < moietyCount; j++) {
      moieties[j] = new Moiety();
      parse(moieties[j], dis);
    }

    int atomAttributeCount = readInt(dis);
    atomAttributes = new AtomAttribute[atomAttributeCount];
    for (int j = 0; j < atomAttributeCount; j++) {
      atomAttributes[j] = new AtomAttribute();
      parse(atomAttributes[j], dis);
    }
  }

  /**
   * A group is its ID, the undocData integer, an atom count and that many atoms.
   */
  private void parse(Group g, DataInputStream dis) throws MRecordParseException, IOException {
    g.ID = readInt(dis);
    g.undocData = readInt(dis);
    int atomCount = readInt(dis);
    g.atoms = new Atom[atomCount];
    for (int j = 0; j < atomCount; j++) {
      g.atoms[j] = new Atom();
      parse(g.atoms[j], dis);
    }
  }

  /**
   * The atom type is a four-byte field trimmed of padding, and the atom's own bond list follows
   * its coordinates directly.
   */
  private void parse(Atom a, DataInputStream dis) throws MRecordParseException, IOException {
    a.type = readString(dis, 4).trim();
    a.charge = readInt(dis);
    a.implHCount = readInt(dis);
    a.X = readInt(dis);
    a.Y = readInt(dis);
    int bondCount = readInt(dis);
    a.bonds = new Bond[bondCount];
    for (int j = 0; j < bondCount; j++) {
      a.bonds[j] = new Bond();
      parse(a.bonds[j], dis);
    }
  }

  private void parse(Bond b, DataInputStream dis) throws MRecordParseException, IOException {
    b.ligand = readInt(dis);
    b.type = readInt(dis);
    b.stereo = readInt(dis);
  }

  private void parse(GroupConnection gc, DataInputStream dis) throws MRecordParseException, IOException {
    gc.child = readInt(dis);
    gc.childAtom = readInt(dis);
    gc.parent = readInt(dis);
    gc.parentAtom = readInt(dis);
  }

  private void parse(PositionVariation pv, DataInputStream dis) throws MRecordParseException, IOException {
    int count = readInt(dis);
    pv.atoms = new int[count];
    for (int j = 0; j < count; j++) {
      pv.atoms[j] = readInt(dis);
    }

    count = readInt(dis);
    pv.groups = new int[count];
    for (int j = 0; j < count; j++) {
      pv.groups[j] = readInt(dis);
    }
  }

  private void parse(Moiety m, DataInputStream dis) throws MRecordParseException, IOException {
    m.firstAtom = readInt(dis);
    m.minCoefficient = readInt(dis);
    m.maxCoefficient = readInt(dis);
  }

  /**
   * Unlike most text fields, the attribute type is decoded as ASCII.
   */
  private void parse(AtomAttribute aa, DataInputStream dis) throws MRecordParseException, IOException {
    aa.type = readCharString(dis, 2);
    aa.group = readInt(dis);
    aa.atom = readInt(dis);
    aa.value = readInt(dis);
  }

  /**
   * A null charset selects the String constructor without one, so the text is decoded with the
   * platform default charset.
   */
  private String readString(DataInputStream dis, int length) throws IOException {
    return readString(dis, length, null);
  }

  private String readCharString(DataInputStream dis, int length) throws IOException {
    return readString(dis, length, "ASCII");
  }

  /**
   * Exactly length bytes are consumed, or readFully throws EOFException. Reading in chunks of at
   * most 8192 bytes keeps memory in step with the bytes actually present, not with a large
   * declared length.
   */
  private String readString(DataInputStream dis, int length, String charset) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid string length: " + length);
    }
    byte[] data;
    if (length <= bytes.length) {
      dis.readFully(bytes, 0, length);
      data = bytes;
    } else {
      byte[] chunk = new byte[Math.min(length, 8192)];
      ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
      int remaining = length;
      while (remaining > 0) {
        int n = Math.min(remaining, chunk.length);
        dis.readFully(chunk, 0, n);
        out.write(chunk, 0, n);
        remaining -= n;
      }
      data = out.toByteArray();
    }
    // The raw bytes are recorded before decoding, so the molecule bytes keep any padding.
    if (mbytes != null) {
      mbytes.addElements(data, 0, length);
    }
    return charset == null ? new String(data, 0, length) : new String(data, 0, length, charset);
  }

  private int readInt(DataInputStream dis) throws IOException {
    dis.readFully(bytes, 0, 2);
    if (mbytes != null) {
      mbytes.addElements(bytes, 0, 2);
    }
    int value = ConversionUtil.joinToInt(bytes, 2);
    // The second byte is treated as the high byte: if its top bit is set, 65536 is subtracted, so
    // the 16-bit pattern reads as a negative two's-complement number.
    if ((bytes[1] & 0x80) != 0) {
      value -= 65536;
    }
    return value;
  }

  /**
   * The unlabelled form gives one value per line in a fixed order, so a field is known only by its
   * position.
   */
  public String getString() {
    return getAsString(false);
  }

  @Override
  public String toString() {
    return getAsString(true);
  }

  /**
   * Needs a parsed record: after the no-argument constructor the list arrays are null and the
   * loops would throw. associatedStructureCount is printed even when the stream held none, showing
   * 0.
   */
  private String getAsString(boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "elementCount: " : "") + elementCount + NL);
    sb.append((verbose ? "userID: " : "") + userID + NL);
    sb.append((verbose ? "molID: " : "") + molID + NL);
    sb.append((verbose ? "molFormula: " : "") + molFormula + NL);
    sb.append((verbose ? "fileSegment: " : "") + fileSegment + NL);
    sb.append((verbose ? "formulaType: " : "") + formulaType + NL);
    sb.append((verbose ? "associatedStructureCount: " : "") + associatedStructureCount + NL);
    sb.append((verbose ? "replacementFlag: " : "") + replacementFlag + NL);
    sb.append((verbose ? "groupCount: " : "") + groupCount + NL);
    sb.append(NL);

    if (verbose) {
      sb.append("Groups:" + NL);
    }
    for (Group g : groups) {
      sb.append(getAsString(g, verbose) + NL);
    }
    sb.append(NL);

    // Each connection prints as one tab-separated row in both modes; verbose only adds the header
    // row.
    sb.append((verbose ? "groupConnectionCount: " : "") + groupConnections.length + NL);
    if (verbose) {
      sb.append("Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode" + NL);
    }
    for (GroupConnection gc : groupConnections) {
      sb.append("" + gc.child + TAB + gc.childAtom + TAB + gc.parent + TAB + gc.parentAtom + NL);
    }
    sb.append(NL);

    sb.append((verbose ? "posvarCount: " : "") + positionVariations.length + NL);
    if (verbose) {
      sb.append("Position variations:" + NL);
    }
    for (PositionVariation pv : positionVariations) {
      sb.append(getAsString(pv, verbose) + NL);
    }
    sb.append(NL);

    sb.append((verbose ? "moietyCount: " : "") + moieties.length + NL);
    if (verbose) {
      sb.append("Moieties:" + NL);
    }
    for (Moiety m : moieties) {
      sb.append(getAsString(m, verbose) + NL);
    }
    sb.append(NL);

    sb.append((verbose ? "attributeCount: " : "") + atomAttributes.length + NL);
    if (verbose) {
      sb.append("Attributes:" + NL);
    }
    for (AtomAttribute aa : atomAttributes) {
      sb.append(getAsString(aa, verbose) + NL);
    }
    sb.append(NL);

    return new String(sb);
  }

  private String getAsString(Group g, boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "ID: " : "") + g.ID + NL);
    sb.append((verbose ? "undocData: " : "") + g.undocData + NL);
    sb.append((verbose ? "atomCount: " : "") + g.atoms.length + NL);
    sb.append(NL);

    // In verbose headers, atom numbers count from 1 within each group.
    int i = 0;
    for (Atom a : g.atoms) {
      if (verbose) {
        sb.append("Atom: " + ++i + " in group: " + g.ID + NL);
      }
      sb.append(getAsString(a, verbose) + NL);
    }

    return new String(sb);
  }

  private String getAsString(Atom a, boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "type: " : "") + a.type + NL);
    sb.append((verbose ? "charge: " : "") + a.charge + NL);
    sb.append((verbose ? "implHCount: " : "") + a.implHCount + NL);
    sb.append((verbose ? "X: " : "") + a.X + NL);
    sb.append((verbose ? "Y: " : "") + a.Y + NL);
    sb.append((verbose ? "bondCount: " : "") + a.bonds.length + NL);
    sb.append(NL);

    for (Bond b : a.bonds) {
      sb.append(getAsString(b, verbose) + NL);
    }

    return new String(sb);
  }

  private String getAsString(Bond b, boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "ligand: " : "") + b.ligand + NL);
    sb.append((verbose ? "type: " : "") + b.type + NL);
    sb.append((verbose ? "stereo: " : "") + b.stereo + NL);

    return new String(sb);
  }

  private String getAsString(PositionVariation pv, boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "atomCount: " : "") + pv.atoms.length + NL);
    sb.append((verbose ? "atoms: " : "") + NL);
    for (int j : pv.atoms) {
      sb.append(j + " ");
    }

    sb.append((verbose ? "groupCount: " : "") + pv.groups.length + NL);
    sb.append((verbose ? "groups: " : "") + NL);
    for (int j : pv.groups) {
      sb.append(j + " ");
    }

    return new String(sb);
  }

  private String getAsString(Moiety m, boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "firstAtom: " : "") + m.firstAtom + NL);
    sb.append((verbose ? "minCoefficient: " : "") + m.minCoefficient + NL);
    sb.append((verbose ? "maxCoefficient: " : "") + m.maxCoefficient + NL);

    return new String(sb);
  }

  /**
   * Declared static so that the nested AtomAttribute class, which has no outer instance, can call
   * it from toString.
   */
  private static String getAsString(AtomAttribute aa, boolean verbose) {
    StringBuffer sb = new StringBuffer();

    sb.append((verbose ? "type: " : "") + aa.type + NL);
    sb.append((verbose ? "group: " : "") + aa.group + NL);
    sb.append((verbose ? "atom: " : "") + aa.atom + NL);
    sb.append((verbose ? "value: " : "") + aa.value + NL);

    return new String(sb);
  }

  static class AtomAttribute {
    String type = null;
    int group = 0;
    int atom = 0;
    int value = 0;

    @Override
    public String toString() {
      return getAsString(this, true);
    }
  }

  static class Moiety {
    int firstAtom = 0;
    int minCoefficient = 0;
    int maxCoefficient = 0;
  }

  /**
   * Both arrays stay null until parse sizes them from their counts, and they may then be empty.
   */
  static class PositionVariation {
    int[] atoms = null;
    int[] groups = null;
  }

  static class GroupConnection {
    int child = 0;
    int childAtom = 0;
    int parent = 0;
    int parentAtom = 0;

    @Override
    public String toString() {
      return "child: " + child + " childAtom: " + childAtom + " parent: " + parent + " parentAtom: " + parentAtom;
    }
  }

  static class Bond {
    /**
     * Holds -1 until parse overwrites it with the stream value.
     */
    int ligand = -1;
    int type = 0;
    int stereo = 0;
  }

  static class Atom {
    String type = null;
    int charge = 0;
    int implHCount = 0;
    int X = 0;
    int Y = 0;
    Bond[] bonds = null;
    ArrayList<Attribute> attributes = null;

    /**
     * The list is created on first use; a duplicate type is appended rather than replaced.
     */
    void addAttribute(String type, int value) {
      if (attributes == null) {
        attributes = new ArrayList<Attribute>();
      }
      attributes.add(new Attribute(type, value));
    }

    /**
     * Returns the first attribute whose type matches, so among duplicates the earliest added wins,
     * or -1 when the atom has none.
     */
    int getAttributeValue(String type) {
      if (attributes == null) return -1;
      for (Attribute a : attributes) {
        if (a.type.equals(type)) {
          return a.value;
        }
      }
      return -1;
    }

    static class Attribute {
      String type = null;
      int value;

      Attribute(String type, int value) {
        this.type = type;
        this.value = value;
      }
    }
  }

  static class Group {
    int ID = 0;
    int undocData = 0;
    Atom[] atoms = null;
  }
}
