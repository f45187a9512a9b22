/*
 * Parses a binary CDX stream into a tree of CDXObject nodes rooted at root, then hands that tree
 * to CDXObjectReader to fill a Molecule or an MDocument. processCDX checks the 28-byte header and
 * then reads a flat tag stream. A tag of 32768 or more opens a nested object followed by its
 * 4-byte ID, a smaller nonzero tag is a property with a length field and data, and tag 0 closes
 * the current object. Each processX method reads one object kind, recursing into the children it
 * knows and handing the rest to skipObject. All reading shares the stream mis, and the root font
 * table must be read before any styled string that uses it.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance holds the stream and the tree from the latest parse, so processCDX must finish
 * before readMol or readDocument converts root, and each new parse replaces root.
 */
public class CDXImport extends MolImportModule implements CDXConstants {
	/**
	 * Set by initMolImport; every reader consumes it in sequence. A method that reads too few or
	 * too many bytes shifts every later tag, so each property's data must be consumed in full even
	 * when it is ignored.
	 */
	MolInputStream mis;
	StringBuffer output = new StringBuffer();
	
	int pageNum = 0;
	boolean firstAtomInFragment;

	//the root CDX object node
	CDXObject root;

	/**
	 * Reads the fixed 28-byte header. Returns false unless the first eight bytes match the
	 * expected signature and bytes 8 to 11 hold 4, 3, 2, 1. Bytes 12 to 27 are read only to move
	 * the stream past the header, so the first tag read afterwards starts at byte 28.
	 */
	private boolean checkHeader() throws IOException {
		byte[] header = new byte[28];
		mis.read(header, 0, 28);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			// Each byte is cast straight to char, so only single-byte characters can match the
			// signature.
			s.append((char) header[i]);
		}
		if (!s.toString().equals("VjCD0100"))
			return false;
		if (header[8] != 4 || header[9] != 3 || header[10] != 2
				|| header[11] != 1)
			return false;
		// the reserved bytes are not checked
		for (int i = 12; i < 28; i++) {
			if (header[i] != 0) {
			}
		}
		return true;
	}

	/**
	 * Both helpers delegate to ConversionUtil. This form is called with a byte count, such as 4
	 * for an ID or the full data length sc for a property value, while the range form below picks
	 * a field out of a tag's data.
	 */
	private int joinToInt(byte[] arr, int byteNum) {
		return ConversionUtil.joinToInt(arr, byteNum);
	}

	private int joinToInt(byte[] a, int from, int to) {
		return ConversionUtil.joinToInt(a, from, to);
	}

	/**
	 * Decodes the 8 bytes starting at from as a double, least significant byte first: byte from+k
	 * is shifted left by 8k bits before the bits are reinterpreted. For example, bytes 00 00 00 00
	 * 00 00 F0 3F give 0x3FF0000000000000, which is 1.0. The array must hold at least from+8
	 * bytes.
	 */
	private double arr2double(byte[] arr, int from) {
		byte[] b = new byte[8];
		int j = 0;
		for (int i = from; i < from + 8; i++) {
			b[j++] = arr[i];
		}
		long l = 0;
		int k = 0;
		for (int i = 0; i < 64; i += 8) {
			// Masking with 255 stops the sign extension of negative bytes; without it a byte such
			// as F0 would fill every higher bit of l with ones.
			l |= (long) (b[k++] & 255) << i;
		}
		return Double.longBitsToDouble(l);
	}

	/**
	 * Reads one bond object after its type tag has been consumed: first its 4-byte ID, then tags
	 * until a 0 tag. Known property codes become string properties on bond, with B and E holding
	 * the begin and end node IDs. Nested objects are linked as children, with object tags parsed
	 * and all others skipped.
	 */
	private void processBond(CDXObject bond) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		bond.setID(joinToInt(scoff, 4));
		int tag = -1;

		int aidx = 0, bidx = 0;
		// act is the spare object that the next nested object fills. When an object tag arrives,
		// act gets its type and parent, and a fresh spare is chained after it as next. Every child
		// list therefore ends with an empty, untyped object after the last real child.
		CDXObject act = new CDXObject();

		while (tag != 0) {
			zero(scoff);
			// The value returned by read, the number of bytes it delivered, is passed on as the
			// byte count, so the tag is joined from just those bytes.
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			// Codes of 32768 and above open nested objects. Below that, a nonzero code is a
			// property with its own length field.
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(bond);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				// Only the first nested object becomes the first child; the later ones are reached
				// through the next links set above.
				if (!bond.hasChild())
					bond.setFirstChild(act);

				switch (tag) {
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				// The property length takes two bytes. The escape value 0xffff means the real
				// length follows in four bytes, which lets data exceed 65534 bytes.
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				// The data is read in full even for codes the switch ignores, which keeps the
				// stream aligned on the next tag.
				byte[] tagData = readTagData(sc);
				int num = -1;

				switch (tag) {
				case 10:
					bond.setProperty("Z", Integer.toString(joinToInt(tagData,
							sc)));
					break;
				case 15:
					bond.setProperty("IgnoreWarnings", "True");
					break;
				case 17:
					num = joinToInt(tagData, sc);
					// A zero-length visibility tag counts as visible. Only a nonempty value of 0
					// hides the bond: sc=1 with data 00 gives False, and sc=0 gives True.
					if (num == 0 && sc != 0)
						bond.setProperty("Visible", "False");
					else
						bond.setProperty("Visible", "True");
					break;
				// The order value is a bit set. A single bit maps to one order, 3 (bits 1 and 2)
				// gives the alternatives "1 2", and 129 and 130 pair 1 or 2 with 1.5. Any other
				// combination, such as 5, is stored as "any".
				case 1536: // bond order bit flags
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
					case 2:
						bond.setProperty("Order", Integer.toString(num));
						break;
					case 3:
						bond.setProperty("Order", "1 2");
						break;
					case 4:
						bond.setProperty("Order", "3");
						break;
					case 8:
						bond.setProperty("Order", "4");
						break;
					case 16:
						bond.setProperty("Order", "5");
						break;
					case 32:
						bond.setProperty("Order", "6");
						break;
					case 64:
						bond.setProperty("Order", "0.5");
						break;
					case 128:
						bond.setProperty("Order", "1.5");
						break;
					case 129:
						bond.setProperty("Order", "1 1.5");
						break;
					case 130:
						bond.setProperty("Order", "2 1.5");
						break;
					case 256:
						bond.setProperty("Order", "2.5");
						break;
					case 512:
						bond.setProperty("Order", "3.5");
						break;
					case 1024:
						bond.setProperty("Order", "4.5");
						break;
					case 2048:
						bond.setProperty("Order", "5.5");
						break;
					case 4096:
						bond.setProperty("Order", "dative");
						break;
					case 8192:
						bond.setProperty("Order", "ionic");
						break;
					case 16384:
						bond.setProperty("Order", "hydrogen");
						break;
					case 32768:
						bond.setProperty("Order", "threecenter");
						break;
					default:
						bond.setProperty("Order", "any");
					}
					break;
				case 1537: // display
					num = joinToInt(tagData, sc);
					switch (num) {
					// {0=Solid 1=Dash 2=Hash 3=WedgedHashBegin 4=WedgedHashEnd
					// 5=Bold 6=WedgeBegin 7=WedgeEnd 8 = Wavy 9=HollowWedgeBegin
					// 10=HollowWedgeEnd 11=WavyWedgeBegin 12=WavyWedgeEnd
					// 13=Dot 14=DashDot }
					default:
					// The default label shares this branch, so any value outside 0 to 14 is stored
					// as Solid.
					case 0:
						bond.setProperty("Display", "Solid");
						break;
					case 1:
						bond.setProperty("Display", "Dash");
						break;
					case 2:
						bond.setProperty("Display", "Hash");
						break;
					case 3:
						bond.setProperty("Display", "WedgedHashBegin");
						break;
					case 4:
						bond.setProperty("Display", "WedgedHashEnd");
						break;
					case 5:
						bond.setProperty("Display", "Bold");
						break;
					case 6:
						bond.setProperty("Display", "WedgeBegin");
						break;
					case 7:
						bond.setProperty("Display", "WedgeEnd");
						break;
					case 8:
						bond.setProperty("Display", "Wavy");
						break;
					case 9:
						bond.setProperty("Display", "HollowWedgeBegin");
						break;
					case 10:
						bond.setProperty("Display", "HollowWedgeEnd");
						break;
					case 11:
						bond.setProperty("Display", "WawyWedgeBegin");
						break;
					case 12:
						bond.setProperty("Display", "WavyWedgeEnd");
						break;
					case 13:
						bond.setProperty("Display", "Dot");
						break;
					case 14:
						bond.setProperty("Display", "DashDot");
						break;
					}
					break;

				case 1538: // display 2
					num = joinToInt(tagData, sc);
				    switch (num) {
				    case 0:
				      bond.setProperty("Display2","Solid");
				      break;
				    case 1:
				      bond.setProperty("Display2","Dash");
				      break;
				    case 2:
				      bond.setProperty("Display2","Hash");
				      break;
				    case 3:
				      bond.setProperty("Display2","WedgedHashBegin");
				      break;
				    case 4:
				      bond.setProperty("Display2","WedgedHashEnd");
				      break;
				    case 5:
				      bond.setProperty("Display2","Bold");
				      break;
				    case 6:
				      bond.setProperty("Display2","WedgeBegin");
				      break;
				    case 7:
				      bond.setProperty("Display2","WedgeEnd");
				      break;
				    case 8:
				      bond.setProperty("Display2","Wavy");
				      break;
				    case 9:
				      bond.setProperty("Display2","HollowWedgeBegin");
				      break;
				    case 10:
				      bond.setProperty("Display2","HollowWedgeEnd");
				      break;
				    case 11:
				      bond.setProperty("Display2","WawyWedgeBegin");
				      break;
				    case 12:
				      bond.setProperty("Display2","WavyWedgeEnd");
				      break;
				    case 13:
				      bond.setProperty("Display2","Dot");
				      break;
				    case 14:
				      bond.setProperty("Display2","DashDot");
				      break;
				    default:
				      bond.setProperty("Display2","Solid");
				    }
				    break;
				case 1540: // begin node
					bidx = joinToInt(tagData, sc);
					bond.setProperty("B", Integer.toString(bidx));
					break;
				case 1541: // end node
					aidx = joinToInt(tagData, sc);
					bond.setProperty("E", Integer.toString(aidx));
					break;
				case 1542: // topology
					num = joinToInt(tagData, sc);
					switch (num) { //{0=Unspecified 1=Ring 2=Chain 3=RingOrChain}
					case 1:
						bond.setProperty("Topology", "Ring");
						break;
					case 2:
						bond.setProperty("Topology", "Chain");
						break;
					case 3:
						bond.setProperty("Topology", "RingOrChain");
						break;
					default:
						bond.setProperty("Topology", "Unspecified");
						break;
					}
					break;

				case 1543: // reaction participation
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
						bond.setProperty("RxnParticipation", "ReactionCenter");
						break;
					case 2:
						bond.setProperty("RxnParticipation", "MakeOrBreak");
						break;
					case 3:
						bond.setProperty("RxnParticipation", "ChangeType");
						break;
					case 4:
						bond.setProperty("RxnParticipation", "MakeAndChange");
						break;
					case 5:
						bond.setProperty("RxnParticipation",
								"NotReactionCenter");
						break;
					case 6:
						bond.setProperty("RxnParticipation", "NoChange");
						break;
					case 7:
						bond.setProperty("RxnParticipation", "Unmapped");
						break;
					default:
						bond.setProperty("RxnParticipation", "Unspecified");
						break;
					}
					break;
				case 1546: // bond stereo
					// Only the first data byte is examined, whatever the stated length; values
					// other than 1 to 3 give U.
					switch (tagData[0]) {
					case 1:
						bond.setProperty("BS", "N");
						break;
					case 2:
						bond.setProperty("BS", "E");
						break;
					case 3:
						bond.setProperty("BS", "Z");
						break;
					default:
						bond.setProperty("BS", "U");
						break;
					}
					break;
				case 1547: // bond circular ordering
					// Stored as a space-separated list of 4-byte object IDs; see readObjIdArr.
					bond.setProperty("BondCircularOrder", readObjIdArr(tagData));
					break;
				}
			}
		}

	}

	/**
	 * Reads a fragment object: its ID, then nodes, bonds, graphics and object tags as children in
	 * stream order, plus the bounding box and connection order properties. When the stream gives
	 * no bounding box, one is derived from the 2D positions of the child nodes after the closing
	 * tag.
	 */
	private void processFragment(CDXObject fragment) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		fragment.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			zero(scoff);
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(fragment);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!fragment.hasChild())
					fragment.setFirstChild(act);

				switch (tag) {
				case 32772: // node
					processNode(act);
					act = tmp;
					break;
				case 32773: // bond
					processBond(act);
					act = tmp;
					break;
				case 32775: // graphic
					processGraphic(act);
					act = tmp;
					break;
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				switch (tag) {
				// The four 4-byte values are top, left, bottom and right, and they are stored as
				// "left top right bottom". For example, values 10, 20, 110, 220 give "20 10 220
				// 110". The same layout recurs in every BoundingBox reader below.
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					fragment.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;

				case 1285: // connection order
					fragment.setProperty("ConnectionOrder", readObjIdArr(tagData));
					break;
				}
			}
		}

		// The box spans every node child that has a p property, widened by 2 units on each side.
		// Nodes at 10,5 and 30,15 give left 8, top 3, right 32 and bottom 17, stored as "8.0 3.0
		// 32.0 17.0". A fragment without positioned nodes gets all zeros.
		if (!fragment.hasProp("BoundingBox")) { // compute it from the node positions
			CDXObject node = fragment.firstChild();
			double xleft = 0;
			double yup = 0;
			double xup = 0;
			double yleft = 0;
			boolean first = true;
			for (; node != null; node = node.Next()) {
				String p = (String) node.getProperty("p");
				// The type check keeps only node children, so the empty trailing object and other
				// kinds are passed over. tok[0] is the first value in p, which processNode takes
				// from bytes 4 to 7 of the position.
				if (node.Type() == 32772) {
					if (p != null) {
						String[] tok = p.split(" ");
						double x = Double.parseDouble(tok[0]);
						double y = Double.parseDouble(tok[1]);
						if (first || x < xleft)
							xleft = x - 2;
						if (first || x > xup)
							xup = x + 2;
						if (first || y < yup)
							yup = y - 2;
						if (first || y > yleft)
							yleft = y + 2;
						first = false;
					}
				}
			}
			fragment.setProperty("BoundingBox", xleft + " " + yup + " " + xup
					+ " " + yleft);
		}

	}

	/**
	 * Reads an atom-like node: its ID, then its position, element, charge, hydrogens, query and
	 * stereo properties, plus nested fragments, text labels and object tags. Enumerated codes are
	 * turned into names, and most numeric values are stored as decimal strings of the joined data.
	 */
	private void processNode(CDXObject node) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		node.setID(joinToInt(scoff, 4));
		int num;

		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			zero(scoff);
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(node);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!node.hasChild())
					node.setFirstChild(act);

				switch (tag) {
				case 32771: // fragment
					processFragment(act);
					act = tmp;
					break;
				case 32774: // text
					processText(act);
					act = tmp;
					break;
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				case 0:
					return;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 10:
					node.setProperty("Z", Integer.toString(joinToInt(tagData,
							sc)));
					break;
				case 15:
					node.setProperty("IgnoreWarnings", "True");
					break;
				case 17:
					num = joinToInt(tagData, sc);
					if (num == 0 && sc != 0)
						node.setProperty("Visible", "False");
					else
						node.setProperty("Visible", "True");
					break;
				case 512: // 2D position
					int x = joinToInt(tagData, 0, 4);
					int y = joinToInt(tagData, 4, 8);
					// p holds the value from bytes 4 to 7 first, then the value from bytes 0 to 3.
					// Data values 100 and then 250 give p = "250 100", and processFragment parses
					// these as x and y.
					node.setProperty("p", y + " " + x);
					break;
				case 513: // 3D position
					x = joinToInt(tagData, 0, 4);
					y = joinToInt(tagData, 4, 8);
					int z = joinToInt(tagData, 8, 12);
					// The 3D position keeps the stream order x, y, z, unlike the 2D one.
					node.setProperty("xyz", x + " " + y + " " + z);
					break;
				case 1026:
					node.setProperty("Element", Integer.toString(joinToInt(
							tagData, sc)));
					break;
				case 1056:
					node.setProperty("Isotope", Integer.toString(joinToInt(
							tagData, sc)));
					break;
				case 1057:
					// The charge is the first data byte taken as a signed value, so FF gives -1
					// and 02 gives 2.
					node.setProperty("Charge", Integer.toString((int) (tagData[0])));
					break;
				case 1058:
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
						node.setProperty("Radical", "Singlet");
						break;
					case 2:
						node.setProperty("Radical", "Doublet");
						break;
					case 3:
						node.setProperty("Radical", "Triplet");
						break;
					default:
						node.setProperty("Radical", "None");
						break;
					}
					break;
				case 1059: //1 byte
					node.setProperty("FreeSites", Integer.toString((int) tagData[0]));
					break;
				case 1060:
					node.setProperty("ImplicitHydrogens", "True");
					break;
				case 1067:
					node.setProperty("NumHydrogens", Integer.toString(joinToInt(
							tagData, sc)));
					break;
				case 1070:
					node.setProperty("HDot", "True");
					break;
				case 1071:
					node.setProperty("HDash", "True");
					break;
				case 1072: // geometry
					num = joinToInt(tagData, sc);
					switch (num) {
					// {1=1 2=Linear 3=Bent 4=TrigonalPlanar 5=TrigonalPyramidal
					// 6=SquarePlanar 7=Tetrahedral 8=TrigonalBipyramidal
					// 9=SquarePyramidal 10=5 11=Octahedral 12=6 13=7 14=8
					// 15=9 16=10}
					default:
						// Codes outside 1 to 16, including 0, become Unknown.
						node.setProperty("Geometry", "Unknown");
						break;
					case 1:
						node.setProperty("Geometry", "1");
						break;
					case 2:
						node.setProperty("Geometry", "Linear");
						break;
					case 3:
						node.setProperty("Geometry", "Bent");
						break;
					case 4:
						node.setProperty("Geometry", "TrigonalPlanar");
						break;
					case 5:
						node.setProperty("Geometry", "TrigonalPyramidal");
						break;
					case 6:
						node.setProperty("Geometry", "SquarePlanar");
						break;
					case 7:
						node.setProperty("Geometry", "Tetrahedral");
						break;
					case 8:
						node.setProperty("Geometry", "TrigonalBipyramidal");
						break;
					case 9:
						node.setProperty("Geometry", "SquarePyramidal");
						break;
					case 10:
						node.setProperty("Geometry", "5");
						break;
					case 11:
						node.setProperty("Geometry", "Octahedral");
						break;
					case 12:
						node.setProperty("Geometry", "6");
						break;
					case 13:
						node.setProperty("Geometry", "7");
						break;
					case 14:
						node.setProperty("Geometry", "8");
						break;
					case 15:
						node.setProperty("Geometry", "9");
						break;
					case 16:
						node.setProperty("Geometry", "10");
						break;
					}
					break;
				case 1024: // node type
					num = joinToInt(tagData, sc);
					switch (num) {
					// {0=Unspecified 1=Element 2=ElementList
					// 3=ElementListNickname 4=Nickname 5=Fragment 6=Formula
					// 7=GenericNickname 8=AnonymousAlternativeGroup
					// 9=NamedAlternativeGroup 10=MultiAttachment
					// 11=VariableAttachment 12=ExternalConnectionPoint
					// 13=LinkNode}
					default:
					// The shared default label sends values outside 0 to 13 to Unspecified.
					case 0:
						node.setProperty("NodeType", "Unspecified");
						break;
					case 1:
						node.setProperty("NodeType", "Element");
						break;
					case 2:
						node.setProperty("NodeType", "ElementList");
						break;
					case 3:
						node.setProperty("NodeType", "ElementListNickname");
						break;
					case 4:
						node.setProperty("NodeType", "Nickname");
						break;
					case 5:
						node.setProperty("NodeType", "Fragment");
						break;
					case 6:
						node.setProperty("NodeType", "Formula");
						break;
					case 7:
						node.setProperty("NodeType", "GenericNickname");
						break;
					case 8:
						node.setProperty("NodeType",
								"AnonymousAlternativeGroup");
						break;
					case 9:
						node.setProperty("NodeType", "NamedAlternativeGroup");
						break;
					case 10:
						node.setProperty("NodeType", "MultiAttachment");
						break;
					case 11:
						node.setProperty("NodeType", "VariableAttachment");
						break;
					case 12:
						node.setProperty("NodeType", "ExternalConnectionPoint");
						break;
					case 13:
						node.setProperty("NodeType", "LinkNode");
						break;
					}
					break;
				case 1025: // label display
					num = joinToInt(tagData, sc);
					switch (num) { //{0=Auto 1=Left 2=Center 3=Right 4=Above 5=Below}
					default:
					// Unlisted values share the Auto branch through the default label.
					case 0:
						node.setProperty("LabelDisplay", "Auto");
						break;
					case 1:
						node.setProperty("LabelDisplay", "Left");
						break;
					case 2:
						node.setProperty("LabelDisplay", "Center");
						break;
					case 3:
						node.setProperty("LabelDisplay", "Right");
						break;
					case 4:
						node.setProperty("LabelDisplay", "Above");
						break;
					case 5:
						node.setProperty("LabelDisplay", "Below");
						break;

					}
					break;

				case 1027: // element list, a negative count means NOT

					// A negative first byte marks an excluded list: byte 1 is cleared and byte 0
					// is negated before the count is joined, and the text starts with NOT. The
					// count is capped by the room for 2-byte entries, so 8 bytes of data allow at
					// most 3 elements even if the count says 10. Each element number is followed
					// by a space.
					StringBuffer el = new StringBuffer();
					if (tagData[0] < 0) {
						tagData[1] = 0;
						tagData[0] = (byte) -tagData[0];
						el.append("NOT ");
					}
					int num2 = Math.max(0, Math.min(joinToInt(tagData, 2), (tagData.length - 2) / 2));
					int[] elements = new int[num2];

					for (int i = 0; i < elements.length; i++) {
						elements[i] = joinToInt(tagData, 2 * i + 2, 2 * i + 4);
						el.append(elements[i]+" ");
					}
					
					node.setProperty("ElementList", el.toString());
					break;
				case 1085:
					node.setProperty("LinkCountLow", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 1086:
					node.setProperty("LinkCountHigh", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 1073: // bond ordering
					node.setProperty("BondOrdering", readObjIdArr(tagData));
					break;
				case 1074: // count-prefixed id list
					// The data is a 2-byte count followed by 4-byte IDs; see readObjIdArrWithC.
					node.setProperty("Attachments", readObjIdArrWithC(tagData));
					break;
				case 1075: // styled text
					// The styled text is decoded run by run with each run's font charset, so the
					// root font table must already be present; see readCDXString.
					readCDXString(node, tagData, "GenericNickname");
					break;
				case 1076:
					node.setProperty("AltGroupID", Integer.toString(joinToInt(tagData, sc)));
					break;
				//Query properties of node
				case 1077: //1 byte
					node.setProperty("SubstituentsUpTo", Integer.toString((int)tagData[0]));
					break;
				case 1078: //1 byte
					node.setProperty("SubstituentsExactly", Integer.toString((int)tagData[0]));
					break;
				case 1061: // ring bond count
					num = joinToInt(tagData, sc);
					switch (num) { //{0=NoRingBonds, 1=AsDrawn, 2=SimpleRing, 3=Fusion, 4=SpiroOrHigher}
					case 0:
						node.setProperty("RingBondCount", "NoRingBonds");
						break;
					case 1:
						node.setProperty("RingBondCount", "AsDrawn");
						break;
					case 2:
						node.setProperty("RingBondCount", "SimpleRing");
						break;
					case 3:
						node.setProperty("RingBondCount", "Fusion");
						break;
					case 4:
						node.setProperty("RingBondCount", "SpiroOrHigher");
						break;
					default:
						node.setProperty("RingBondCount", "Unspecified");
					}
					break;
				case 1062: // unsaturated bonds
					num = joinToInt(tagData, sc);
					switch (num) { //{1=MustBeAbsent, 2=MustBePresent}
					case 1:
						node.setProperty("UnsaturatedBonds", "MustBeAbsent");
						break;
					case 2:
						node.setProperty("UnsaturatedBonds", "MustBePresent");
						break;
					default:
						node.setProperty("UnsaturatedBonds", "Unspecified");
					}
					break;
				case 1064: // reaction stereo
					num = joinToInt(tagData, sc);
					switch (num) { //{1=Inversion, 2=Retension}
					case 1:
						node.setProperty("RxnStereo", "Inversion");
						break;
					case 2:
						node.setProperty("RxnStereo", "Retension");
						break;
					default:
						node.setProperty("RxnStereo", "Unspecified");
					}
					break;
				case 16641:
					node.setProperty("CXN_Query_NumberOfHydrogens", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 16642:
					node.setProperty("CXN_Query_Valence", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 16643:
					node.setProperty("CXN_Query_NumberOfConnections", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 16644:
					node.setProperty("CXN_Query_NumberOfRings", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 16645:
					node.setProperty("CXN_Query_SmallestRingSize", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 1079: // atom stereo
					// Codes 1 to 6 map to N, R, S, r, s, u; anything else, including 0, gives U.
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
						node.setProperty("AS", "N");
						break;
					case 2:
						node.setProperty("AS", "R");
						break;
					case 3:
						node.setProperty("AS", "S");
						break;
					case 4:
						node.setProperty("AS", "r");
						break;
					case 5:
						node.setProperty("AS", "s");
						break;
					case 6:
						node.setProperty("AS", "u");
						break;
					default:
						node.setProperty("AS", "U");
						break;
					}
					break;

				case 1080: // translation
					num = joinToInt(tagData, sc);
					switch (num) { //{1=Broad 2=Narrow 3=Any}
					case 1:
						node.setProperty("Translation", "Broad");
						break;
					case 2:
						node.setProperty("Translation", "Narrow");
						break;
					case 3:
						node.setProperty("Translation", "Any");
						break;
					default:
						// Codes other than 1 to 3, including 0, map to Equal.
						node.setProperty("Translation", "Equal");
						break;
					}
					break;

				case 1093:
					num = joinToInt(tagData, sc);
					// Follows the visibility rule: an empty value counts as true, and only a
					// nonempty zero gives false.
					if (num == 0 && sc != 0)
						node.setProperty("ShowAtomEnhancedStereo", "false");
					else
						node.setProperty("ShowAtomEnhancedStereo", "true");
					break;
				case 1094:
					// {1=None 2=Absolute 3=Or 4=And 0=Unspecified}
					num = joinToInt(tagData, sc);
					switch (num) { 
					case 1:
						node.setProperty("EnhancedStereoType", "None");
						break;
					case 2:
						node.setProperty("EnhancedStereoType", "Absolute");
						break;
					case 3:
						node.setProperty("EnhancedStereoType", "Or");
						break;
					case 4:
						node.setProperty("EnhancedStereoType", "And");
						break;
					default:
						node.setProperty("EnhancedStereoType", "Unspecified");
						break;
					}
					break;
				case 1095:
					node.setProperty("EnhancedStereoGroupNum", Integer.toString(joinToInt(tagData, sc)));
					break;
				}
			}
		}
	}

	/**
	 * Reads a page object, the only kind that processCDX accepts at the top level. Child objects
	 * of the listed kinds go to their own readers and the rest are skipped. The page properties
	 * kept are the bounding box, the bounds in the parent, and the width and height.
	 */
	private void processPage(CDXObject page) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		page.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(page);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!page.hasChild())
					page.setFirstChild(act);

				switch (tag) {
				case 32770: // group
					processGroup(act);
					act = tmp;
					break;
				case 32771: // fragment
					processFragment(act);
					act = tmp;
					break;
				case 32774: // text
					processText(act);
					act = tmp;
					break;
				case 32775: // graphic
					processGraphic(act);
					act = tmp;
					break;
				case 32778: // alternative group
					processAltGroup(act);
					act = tmp;
					break;
				case 32781: // reaction scheme
					processScheme(act);
					act = tmp;
					break;
				case 32782: // reaction step
					processStep(act);
					act = tmp;
					break;
				case 32790: // table
					processTable(act);
					act = tmp;
					break;
				case 32791: // bracketed group
					processBracketedGroup(act);
					act = tmp;
					break;
				case 32797: // TLC plate
					processTLCPlate(act);
					act = tmp;
					break;
				case 32800: // chemical property
					processChemicalProperty(act);
					act = tmp;
					break;
				case 32809: // R-logic
					processRLogic(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					page.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;
				// The bounds in the parent use the same top, left, bottom, right layout as the
				// bounding box and are stored in the same reordered form.
				case 518: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					yup = joinToInt(tagData, 0, 4); 
					xleft = joinToInt(tagData, 4, 8); 
					yleft = joinToInt(tagData, 8, 12); 
					xup = joinToInt(tagData, 12, 16); 
					page.setProperty("BoundsInParent", xleft+" "+yup+" "+xup+" "+yleft);
					break;
				case 2067:
					page.setProperty("Height",
							 joinToInt(tagData, sc));
					break;
				case 2066:
					page.setProperty("Width",
							 joinToInt(tagData, sc));
					break;
				}
			}
		}
	}

	/**
	 * Reads a table object. Its children can be whole pages as well as groups, text and object
	 * tags, so processPage can recurse through tables; only the bounding box property is kept.
	 */
	private void processTable(CDXObject table) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		table.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(table);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!table.hasChild())
					table.setFirstChild(act);

				switch (tag) {
				case 32769: // page
					processPage(act);
					act = tmp;
					break;
				case 32770: // group
					processGroup(act);
					act = tmp;
					break;
				case 32774: // text
					processText(act);
					act = tmp;
					break;
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					table.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;

				}
			}
		}
		
	}

	/**
	 * Reads a reaction step. All nested objects are skipped, and each kept property is a list of
	 * 4-byte object IDs naming reactants, products, arrows, plus signs, the objects above and
	 * below the arrow, or atom maps, stored as space-separated strings.
	 */
	private void processStep(CDXObject step) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		step.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(step);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!step.hasChild())
					step.setFirstChild(act);

				switch (tag) {
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 3072:
					step.setProperty("ReactionStepAtomMap", readObjIdArr(tagData));
					break;
				case 3073:
					step.setProperty("ReactionStepReactants", readObjIdArr(tagData));
					break;
				case 3074:
					step.setProperty("ReactionStepProducts", readObjIdArr(tagData));
					break;
				case 3075:
					step.setProperty("ReactionStepPlusses", readObjIdArr(tagData));
					break;
				case 3076:
					step.setProperty("ReactionStepArrows", readObjIdArr(tagData));
					break;
				case 3077:
					step.setProperty("ReactionStepAboveArrow", readObjIdArr(tagData));
					break;
				case 3078:
					step.setProperty("ReactionStepBelowArrow", readObjIdArr(tagData));
					break;
				case 3079:
					step.setProperty("ReactionStepAtomMapManual", readObjIdArr(tagData));
					break;
				case 3080:
					step.setProperty("ReactionStepAtomMapAuto", readObjIdArr(tagData));
					break;
				}
			}
		}
		
	}

	/**
	 * Turns consecutive 4-byte IDs into a string with a space after each; bytes beyond a multiple
	 * of 4 are ignored. Eight bytes holding 5 and 9 give "5 9 ", and empty data gives an empty
	 * string.
	 */
	private String readObjIdArr(byte[] tagData) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < tagData.length / 4; i++) {
			int id = joinToInt(tagData, i * 4, i * 4 + 4);
			str.append(id);
			str.append(" ");
		}
		return str.toString();
	}

	/**
	 * Like readObjIdArr, but the IDs follow a 2-byte count. The count is clamped to at least 0 and
	 * at most the number of whole 4-byte IDs after it, so 10 bytes that claim 5 IDs yield only 2,
	 * read from bytes 2 to 5 and 6 to 9.
	 */
	private String readObjIdArrWithC(byte[] tagData) {
		StringBuffer str = new StringBuffer();
		int num = Math.max(0, Math.min(joinToInt(tagData, 2), (tagData.length - 2) / 4));
		for (int i = 0; i < num; i++) {
			int id = joinToInt(tagData, i * 4 + 2, i * 4 + 6);
			str.append(id);
			str.append(" ");
		}
		return str.toString();
	}

	/**
	 * Reads a reaction scheme. Nested steps are parsed, other objects are skipped, and every
	 * scheme property is read and discarded to keep the stream aligned.
	 */
	private void processScheme(CDXObject scheme) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		scheme.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(scheme);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!scheme.hasChild())
					scheme.setFirstChild(act);

				switch (tag) {
				case 32782: // reaction step
					processStep(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				// scheme properties are skipped
				byte[] tagData = readTagData(sc);
			}
		}
		
	}

	/**
	 * Reads an alternative group: its bounding box, text frame, group frame and valence, plus
	 * nested groups, fragments, text and object tags. Both frames use the bounding box's top,
	 * left, bottom, right layout and are stored in the same left-top-right-bottom order.
	 */
	private void processAltGroup(CDXObject altGroup) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		altGroup.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(altGroup);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!altGroup.hasChild())
					altGroup.setFirstChild(act);

				switch (tag) {
				case 32770: // group
					processGroup(act);
					act = tmp;
					break;
				case 32771: // fragment
					processFragment(act);
					act = tmp;
					break;
				case 32774: // text
					processText(act);
					act = tmp;
					break;
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					altGroup.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;

				case 2818: // valence
					altGroup.setProperty("Valence", Integer.toString(joinToInt(tagData,
							sc)));
					break;
				case 2816: // text frame
					int yup2 = joinToInt(tagData, 0, 4); 
					int xleft2 = joinToInt(tagData, 4, 8); 
					int yleft2 = joinToInt(tagData, 8, 12); 
					int xup2 = joinToInt(tagData, 12, 16); 
					altGroup.setProperty("TextFrame", xleft2+" "+yup2+" "+xup2+" "+yleft2);
					break;
				case 2817: // group frame
					int yup3 = joinToInt(tagData, 0, 4); 
					int xleft3= joinToInt(tagData, 4, 8); 
					int yleft3 = joinToInt(tagData, 8, 12); 
					int xup3 = joinToInt(tagData, 12, 16); 
					altGroup.setProperty("GroupFrame", xleft3+" "+yup3+" "+xup3+" "+yleft3);
					break;
				}
			}
		}
		
		
	}

	/**
	 * Reads a group, which can nest further groups recursively, along with fragments, text,
	 * graphics, alternative groups, reaction steps and object tags. Code 2818 becomes the Integral
	 * flag here, while processAltGroup reads the same code as a valence.
	 */
	private void processGroup(CDXObject group) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		group.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(group);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!group.hasChild())
					group.setFirstChild(act);

				switch (tag) {
				case 32782: // reaction step
					processStep(act);
					act = tmp;
					break;
				case 32770: // group
					processGroup(act);
					act = tmp;
					break;
				case 32771: // fragment
					processFragment(act);
					act = tmp;
					break;
				case 32774: // text
					processText(act);
					act = tmp;
					break;
				case 32775: // graphic
					processGraphic(act);
					act = tmp;
					break;
				case 32778: // alternative group
					processAltGroup(act);
					act = tmp;
					break;
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				int num = -1;

				switch (tag) {
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					group.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;

				case 2818: // integral
					num = joinToInt(tagData, sc);
					// As with bond visibility, an empty value gives True and only a nonempty zero
					// gives False.
					if (num == 0 && sc != 0)
						group.setProperty("Integral", "False");
					else
						group.setProperty("Integral", "True");
					break;
				}
			}
		}
	}

	/**
	 * Reads a text object: its position, bounding box, rotation, justification and caption
	 * justification, and the styled text and warning strings decoded by readCDXString.
	 */
	private void processText(CDXObject text) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		text.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(text);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!text.hasChild())
					text.setFirstChild(act);

				switch (tag) {
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				int num = -1;

				switch (tag) {
				case 512: // 2D position
					int x = joinToInt(tagData, 0, 4);
					int y = joinToInt(tagData, 4, 8);
					text.setProperty("p", y + " " + x);
					break;
				case 513: // 3D position
					x = joinToInt(tagData, 0, 4);
					y = joinToInt(tagData, 4, 8);
					int z = joinToInt(tagData, 8, 12);
					// This 3D position is stored in reverse order, z, y, x, unlike the node
					// version.
					text.setProperty("xyz", z + " " + y + " " + x);
					break;
				case 1793: // justification
					num = joinToInt(tagData, sc);
					// The switch covers -1 to 6; any other value leaves Justification unset.
					switch (num) {//{Right = -1, Left = 0, Center = 1, Full = 2, Above = 3, Below = 4, Auto =5, Best = 6
					// }
					case -1:
						text.setProperty("Justification", "Right");
						break;
					case 0:
						text.setProperty("Justification", "Left");
						break;
					case 1:
						text.setProperty("Justification", "Center");
						break;
					case 2:
						text.setProperty("Justification", "Full");
						break;
					case 3:
						text.setProperty("Justification", "Above");
						break;
					case 4:
						text.setProperty("Justification", "Below");
						break;
					case 5:
						text.setProperty("Justification", "Auto");
						break;
					case 6:
						text.setProperty("Justification", "Best");
						break;

					}
					break;

				case 2060: // caption justification
					num = joinToInt(tagData, sc);
					switch (num) {//{Right = -1, Left = 0, Center = 1, Full = 2, Above = 3, Below = 4, Auto =5, Best = 6
					// }
					case -1:
						text.setProperty("CaptionJustification", "Right");
						break;
					case 0:
						text.setProperty("CaptionJustification", "Left");
						break;
					case 1:
						text.setProperty("CaptionJustification", "Center");
						break;
					case 2:
						text.setProperty("CaptionJustification", "Full");
						break;
					case 3:
						text.setProperty("CaptionJustification", "Above");
						break;
					case 4:
						text.setProperty("CaptionJustification", "Below");
						break;
					case 5:
						text.setProperty("CaptionJustification", "Auto");
						break;
					case 6:
						text.setProperty("CaptionJustification", "Best");
						break;

					}
					break;
				case 1792: // text
					readCDXString(text, tagData, "Text");
					break;
				case 16: // warning
					readCDXString(text, tagData, "Warning");
					break;
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					text.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;
				case 517: // rotation angle
					text.setProperty("RotationAngle", Integer.toString(joinToInt(tagData, sc)));
					break;
				}
			}
		}
	}

	/**
	 * Decodes a styled string: a 2-byte run count, then 10 bytes per run (first-character offset,
	 * font, face, size and colour, two bytes each), then the text bytes. Each run becomes a child
	 * of type 258 under obj, and its bytes are decoded with its font's charset. The root font
	 * table, code 256, must therefore be read first and must hold every font number used. The text
	 * is stored under label and the run count under label_styleRunCount.
	 */
	private void readCDXString(CDXObject obj, byte[] tagData, String label) {
		// The count is clamped to the whole 10-byte run records that fit after the 2-byte count,
		// so 25 bytes allow at most 2 runs.
		int num = Math.max(0, Math.min(joinToInt(tagData, 2), (tagData.length - 2) / 10));
		CDXObject[] ch = new CDXObject[num];
		int[] charStartArr = new int[num];
		obj.setProperty(label+"_styleRunCount", Integer.toString(num));
		for (int i = 0; i < num; i++) {
			int charstart = joinToInt(tagData, 10 * i + 2, 10 * i + 4);
			int font = joinToInt(tagData, 10 * i + 4, 10 * i + 6);
			int face = joinToInt(tagData, 10 * i + 6, 10 * i + 8);
			int size = joinToInt(tagData, 10 * i + 8, 10 * i + 10);
			int color = joinToInt(tagData, 10 * i + 10, 10 * i + 12);
			charStartArr[i] = charstart;
			ch[i] = new CDXObject(258);
			ch[i].setParent(obj);
			if (i != 0) {
				ch[i].setPrev(ch[i - 1]);
				ch[i - 1].setNext(ch[i]);
			} else {
				// The first run becomes obj's first child, and the runs are chained with prev and
				// next links.
				obj.setFirstChild(ch[i]);
			}
			ch[i].setProperty("charstart", Integer.toString(charstart));
			ch[i].setProperty("font", Integer.toString(font));
			ch[i].setProperty("face", Integer.toString(face));
			ch[i].setProperty("size", Integer.toString(size));
			ch[i].setProperty("color", Integer.toString(color));
			CDXObject ft = (CDXObject) ((CDXObject) root.getProperty("fonttable")).getProperty(Integer.toString(font));
			String cset = (String) ft.getProperty("charset");
			ch[i].setProperty("charset", cset);
		}
		StringBuffer dataStr = new StringBuffer();
		if (num > 0) {
			// The text starts just after the last run record, at byte 10*num+2.
			byte[] cst = new byte[tagData.length - (10 * num + 2)];
			int cnt2 = 0;
			for (int i = 10 * num + 2; i < tagData.length; i++) {
				cst[cnt2] = tagData[i];
				cnt2++;
			}

			// decode each style run with the charset of its font
			for (int i = 0; i < num; i++) {
				int cnt = 0;
				int len = 0;
				// Each run covers bytes from its own start to the next run's start, or to the end
				// for the last run, clamped inside the text. With starts 0 and 3 and 5 text bytes,
				// run 0 decodes bytes 0 to 2 and run 1 decodes bytes 3 and 4. A start beyond the
				// text gives an empty run.
				int start = Math.max(0, Math.min(charStartArr[i], cst.length));
				if (i < num - 1) {
					len = charStartArr[i + 1] - start;
				} else {
					len = cst.length - start;
				}
				len = Math.max(0, Math.min(len, cst.length - start));
				byte[] bb2 = new byte[len];
				String cset = (String) ch[i].getProperty("charset");
				for (int j = start; j < start + len; j++) {
					bb2[cnt] = cst[j];
					cnt++;
				}
				try {
					dataStr.append(new String(bb2, cset));
				} catch (UnsupportedEncodingException ue) {
					// A charset name the platform does not support falls back to the platform's
					// default charset.
					dataStr.append(new String(bb2));
				}
			}
		} else {
			// Without runs, the text is read byte by byte and only positive bytes are kept, so
			// zero padding and any byte of 128 or more are dropped.
			for (int i = 10 * num + 2; i < tagData.length; i++) {
				if (tagData[i] > 0)
					dataStr.append((char)tagData[i]);
			}
		}
		obj.setProperty(label, dataStr.toString());
	}

	/**
	 * Reads a bracketed group: its usage, repeat pattern, flip type, bracketed object IDs, repeat
	 * count, component order and label. Nested bracketed groups and bracket attachments are
	 * parsed, and other objects are skipped.
	 */
	private void processBracketedGroup(CDXObject brGr) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		brGr.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(brGr);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!brGr.hasChild())
					brGr.setFirstChild(act);

				switch (tag) {
				case 32791: // bracketed group
					processBracketedGroup(act);
					act = tmp;
					break;
				case 32792: // bracket attachment
					processBracketAttachment(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				int num = -1;

				switch (tag) {
				case 2596: // bracket usage
					num = joinToInt(tagData, sc);
					// Codes 3 to 18 have names; other values leave BracketUsage unset.
					switch (num) {
					case 3:
						brGr.setProperty("BracketUsage", "SRU");
						break;
					case 4:
						brGr.setProperty("BracketUsage", "Monomer");
						break;
					case 5:
						brGr.setProperty("BracketUsage", "Mer");
						break;
					case 6:
						brGr.setProperty("BracketUsage", "Copolymer");
						break;
					case 7:
						brGr.setProperty("BracketUsage", "CopolymerAlternating");
						break;
					case 8:
						brGr.setProperty("BracketUsage", "CopolymerRandom");
						break;
					case 9:
						brGr.setProperty("BracketUsage", "CopolymerBlock");
						break;
					case 10:
						brGr.setProperty("BracketUsage", "Crosslink");
						break;
					case 11:
						brGr.setProperty("BracketUsage", "Graft");
						break;
					case 12:
						brGr.setProperty("BracketUsage", "Modification");
						break;
					case 13:
						brGr.setProperty("BracketUsage", "Component");
						break;
					case 14:
						brGr.setProperty("BracketUsage", "MixtureUnordered");
						break;
					case 15:
						brGr.setProperty("BracketUsage", "MixtureOrdered");
						break;
					case 16:
						brGr.setProperty("BracketUsage", "MultipleGroup");
						break;
					case 17:
						brGr.setProperty("BracketUsage", "Generic");
						break;
					case 18:
						brGr.setProperty("BracketUsage", "Anypolymer");
						break;
					}
					break;
				case 2597: // polymer repeat pattern
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
						brGr.setProperty("PolymerRepeatPattern", "HeadToHead");
						break;
					case 2:
						brGr.setProperty("PolymerRepeatPattern", "EitherUnknown");
						break;
					default:
						brGr.setProperty("PolymerRepeatPattern", "HeadToTail");
						break;
					}
					break;
				case 2598: // polymer flip type
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
						brGr.setProperty("PolymerFlipType", "NoFlip");
						break;
					case 2:
						brGr.setProperty("PolymerFlipType", "Flip");
						break;
					default:
						brGr.setProperty("PolymerFlipType", "Unspecified");
						break;
					}
					break;
				case 2599: // bracketed object ids
					brGr.setProperty("BracketedObjectIDs", readObjIdArr(tagData));
					break;
				case 2600: // repeat count
					// The repeat count is an 8-byte double decoded by arr2double.
					brGr.setProperty("RepeatCount", Double.toString(arr2double(tagData, 0)));
					break;
				case 2601: // component order
					brGr.setProperty("ComponentOrder", Integer.toString((int)joinToInt(tagData, sc)));
					break;
				case 2602: // SRU label
					StringBuffer labStr = new StringBuffer();
					// Zero bytes are dropped, so a zero-terminated label loses its terminator.
					for (int i = 0; i < tagData.length; i++) {
						if (tagData[i] != 0)
							labStr.append((char)tagData[i]);
					}
					brGr.setProperty("SRULabel", labStr.toString());
					break;
				}
			}
		}
		
	}

	/**
	 * Reads a bracket attachment, keeping its graphic ID and parsing its crossing-bond children.
	 */
	private void processBracketAttachment(CDXObject attc) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		attc.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);


			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(attc);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!attc.hasChild())
					attc.setFirstChild(act);

				switch (tag) {
				case 32793: // crossing bond
					processCrossingBond(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 2603: // graphic id
					attc.setProperty("GraphicID", Integer.toString((int)joinToInt(tagData, sc)));
					break;
				}
			}
		}
		
	}

	/**
	 * Reads a crossing bond, keeping the bond ID and the inner atom ID; any nested objects are
	 * skipped.
	 */
	private void processCrossingBond(CDXObject crBond) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		crBond.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			

			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(crBond);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!crBond.hasChild())
					crBond.setFirstChild(act);

				switch (tag) {
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 2604: // bond id
					crBond.setProperty("BondID", Integer.toString((int)joinToInt(tagData, sc)));
					break;
				case 2605: // NodeID
					crBond.setProperty("InnerAtomID", Integer.toString((int)joinToInt(tagData, sc)));
					break;
				}
			}
		}
		
	}

	/**
	 * Reads a graphic object such as a line, arrow, rectangle, oval, bracket or symbol. Type codes
	 * become names, flag sets become space-separated word lists, and geometry fields keep their
	 * integer values.
	 */
	private void processGraphic(CDXObject grph) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		grph.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(grph);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!grph.hasChild())
					grph.setFirstChild(act);

				switch (tag) {
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				int num = -1;

				switch (tag) {
				case 14: // represented object and attribute
					// The represented item is a 4-byte object ID and a 2-byte attribute code. They
					// are held in a separate CDXObject of type 14 that is stored as the represent
					// property, not linked as a child.
					int objId = joinToInt(tagData, 0, 4);
					int attr = joinToInt(tagData, 4, 6);
					CDXObject rep = new CDXObject(14);
					rep.setProperty("object", Integer.toString(objId));
					rep.setProperty("attribute", Integer.toString(attr));
					rep.setParent(grph);
					grph.setProperty("represent", rep);
					break;
				case 769:
					num = joinToInt(tagData, sc);
					grph.setProperty("color", Integer.toString(num));
					break;
				case 770:
					num = joinToInt(tagData, sc);
					grph.setProperty("bgcolor", Integer.toString(num));
					break;
				case 18:
					num = joinToInt(tagData, sc);
					grph.setProperty("SupersededBy", Integer.toString(num));
					break;
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					grph.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;
				case 2560: // graphic type
					num = joinToInt(tagData, sc);
					switch (num) { //{Undefined = 0, Line = 1, Arc = 2, Rectangle = 3, Oval = 4, Orbital = 5, Bracket = 6, Symbol = 7
					// }
					case 1:
						grph.setProperty("GraphicType", "Line");
						break;
					case 2:
						grph.setProperty("GraphicType", "Arc");
						break;
					case 3:
						grph.setProperty("GraphicType", "Rectangle");
						break;
					case 4:
						grph.setProperty("GraphicType", "Oval");
						break;
					case 5:
						grph.setProperty("GraphicType", "Orbital");
						break;
					case 6:
						grph.setProperty("GraphicType", "Bracket");
						break;
					case 7:
						grph.setProperty("GraphicType", "Symbol");
						break;
					default:
					// The shared default label turns unknown graphic types into Undefined.
					case 0:
						grph.setProperty("GraphicType", "Undefined");
						break;
					}
					break;
				case 2561: // line type
					num = joinToInt(tagData, sc);
					// Code 3 and any other unlisted value fall back to Solid.
					switch (num) { //{Solid = 0, Dashed = 1, Bold = 2, Wavy = 4 }
					case 0:
						grph.setProperty("LineType", "Solid");
						break;
					case 1:
						grph.setProperty("LineType", "Dashed");
						break;
					case 2:
						grph.setProperty("LineType", "Bold");
						break;
					case 4:
						grph.setProperty("LineType", "Wavy");
						break;
					default:
						grph.setProperty("LineType", "Solid");
						break;
					}
					break;
				case 2562: // arrow type
					num = joinToInt(tagData, sc);
					// Arrow codes are single bits, so a combination such as 3 matches no case and
					// becomes NoHead.
					switch (num) { //{NoHead = 0, HalfHead = 1, FullHead = 2, Resonance = 4, Equilibrium = 8, Hollow = 16,
								   // RetroSynthetic = 32 }
					case 0:
						grph.setProperty("ArrowType", "NoHead");
						break;
					case 1:
						grph.setProperty("ArrowType", "HalfHead");
						break;
					case 2:
						grph.setProperty("ArrowType", "FullHead");
						break;
					case 4:
						grph.setProperty("ArrowType", "Resonance");
						break;
					case 8:
						grph.setProperty("ArrowType", "Equilibrium");
						break;
					case 16:
						grph.setProperty("ArrowType", "Hollow");
						break;
					case 32:
						grph.setProperty("ArrowType", "RetroSynthetic");
						break;
					default:
						grph.setProperty("ArrowType", "NoHead");
						break;
					}
					break;
				case 2563: // rectangle type
					num = joinToInt(tagData, sc);
					// bit positions:
					int fl = 1;
					// Zero means no flags. Otherwise each set bit from 0 to 5 appends one word, so
					// 5 (bits 0 and 2) gives "RoundEdge Shaded " with a trailing space, and bits
					// above 5 are ignored.
					if (num == 0) {
						grph.setProperty("RectangleType", "Plain");
						break;
					}
					int pos = 0;
					StringBuffer rtype = new StringBuffer();
					if ((num & fl << pos) != 0)
						rtype.append("RoundEdge ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Shadow ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Shaded ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Filled ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Dashed ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Bold ");

					grph.setProperty("RectangleType", rtype.toString());
					break;
				case 2564: // oval type
					num = joinToInt(tagData, sc);
					// bit positions:
					fl = 1;
					pos = 0;
					rtype = new StringBuffer();
					// Uses the rectangle's scheme without a Plain case: 3 gives "Circle Shaded ",
					// and 0 gives an empty string.
					if ((num & fl << pos) != 0)
						rtype.append("Circle ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Shaded ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Filled ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Dashed ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Bold ");
					pos++;
					if ((num & fl << pos) != 0)
						rtype.append("Shadowed ");

					grph.setProperty("OvalType", rtype.toString());
					break;
				case 2566: // bracket type
					num = joinToInt(tagData, sc);
					switch (num) { //{RoundPair = 0, SquarePair = 1, CurlyPair = 2, Square = 3, Curly = 4, Round = 5
					// }
					case 1:
						grph.setProperty("BracketType", "SquarePair");
						break;
					case 2:
						grph.setProperty("BracketType", "CurlyPair");
						break;
					case 3:
						grph.setProperty("BracketType", "Square");
						break;
					case 4:
						grph.setProperty("BracketType", "Curly");
						break;
					case 5:
						grph.setProperty("BracketType", "Round");
						break;
					default:
					case 0:
						grph.setProperty("BracketType", "RoundPair");
						break;
					}
					break;
				case 2567: // symbol type
					num = joinToInt(tagData, sc);
					switch (num) {
					case 1:
						grph.setProperty("SymbolType", "Electron");
						break;
					case 2:
						grph.setProperty("SymbolType", "RadicalCaltion");
						break;
					case 3:
						grph.setProperty("SymbolType", "RadicalAnion");
						break;
					case 4:
						grph.setProperty("SymbolType", "CirclePlus");
						break;
					case 5:
						grph.setProperty("SymbolType", "CircleMinus");
						break;
					case 6:
						grph.setProperty("SymbolType", "Dagger");
						break;
					case 7:
						grph.setProperty("SymbolType", "DoubleDagger");
						break;
					case 8:
						grph.setProperty("SymbolType", "Plus");
						break;
					case 9:
						grph.setProperty("SymbolType", "Minus");
						break;
					case 10:
						grph.setProperty("SymbolType", "Racemic");
						break;
					case 11:
						grph.setProperty("SymbolType", "Absolute");
						break;
					case 12:
						grph.setProperty("SymbolType", "Relative");
						break;
					default:
					// The shared default label turns unknown symbol codes into LonePair.
					case 0:
						grph.setProperty("SymbolType", "LonePair");
						break;
					}
					break;
				case 2593: //in 0.1 degrees
					int angle = (joinToInt(tagData, sc));
					// Values above 32767 are treated as wrapped 16-bit negatives and replaced by
					// their magnitude, and tenths of a degree are then truncated to whole degrees.
					// 65086 becomes 450 and then 45, and 905 gives 90.
					if (angle > 32767) {
						angle = 65536 - angle;
					}
					grph.setProperty("AngularSize", Integer.toString(angle/10));
					break;
				case 526: // major axis end 3D
					int x = joinToInt(tagData, 0, 4);
					int y = joinToInt(tagData, 4, 8);
					int z = joinToInt(tagData, 8, 12);
					grph.setProperty("MajorAxisEnd3D", x + " " + y + " " + z);
					break;
				case 527: // minor axis end 3D
					x = joinToInt(tagData, 0, 4);
					y = joinToInt(tagData, 4, 8);
					z = joinToInt(tagData, 8, 12);
					grph.setProperty("MinorAxisEnd3D", x + " " + y + " " + z);
					break;
				case 2596: // bracket usage
					num = joinToInt(tagData, sc);
					switch (num) {
					case 3:
						grph.setProperty("BracketUsage", "SRU");
						break;
					case 4:
						grph.setProperty("BracketUsage", "Monomer");
						break;
					case 5:
						grph.setProperty("BracketUsage", "Mer");
						break;
					case 6:
						grph.setProperty("BracketUsage", "Copolymer");
						break;
					case 7:
						grph.setProperty("BracketUsage", "CopolymerAlternating");
						break;
					case 8:
						grph.setProperty("BracketUsage", "CopolymerRandom");
						break;
					case 9:
						grph.setProperty("BracketUsage", "CopolymerBlock");
						break;
					case 10:
						grph.setProperty("BracketUsage", "Crosslink");
						break;
					case 11:
						grph.setProperty("BracketUsage", "Graft");
						break;
					case 12:
						grph.setProperty("BracketUsage", "Modification");
						break;
					case 13:
						grph.setProperty("BracketUsage", "Component");
						break;
					case 14:
						grph.setProperty("BracketUsage", "MixtureUnordered");
						break;
					case 15:
						grph.setProperty("BracketUsage", "MixtureOrdered");
						break;
					case 16:
						grph.setProperty("BracketUsage", "MultipleGroup");
						break;
					case 17:
						grph.setProperty("BracketUsage", "Generic");
						break;
					case 18:
						grph.setProperty("BracketUsage", "Anypolymer");
						break;
					}
					break;
				case 2599: // bracketed object ids
					grph.setProperty("BracketedObjectIDs", readObjIdArr(tagData));
					break;
				}
			}
		}
		
	}

	/**
	 * Reads an object tag: its name, its tag type and any nested text objects. Unlike the root
	 * name, every name byte is kept, zeros included.
	 */
	private void processObjectTag(CDXObject objtag) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		objtag.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(objtag);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!objtag.hasChild())
					objtag.setFirstChild(act);

				switch (tag) {
				case 32774: // text
					processText(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 8: // name
					StringBuffer str2 = new StringBuffer();
					for (int i = 0; i < tagData.length; i++) {
						str2.append((char) tagData[i]);
					}
					objtag.setProperty("Name", str2.toString());
					break;
				case 3328: // tag type
					objtag.setProperty("TagType", Integer.toString(joinToInt(tagData,
							sc)));
					break;
				}
			}
		}
		
	}

	/**
	 * Consumes an object that its caller does not interpret. The ID is kept, and nested objects
	 * are recursed into so their structure and IDs still appear in the tree, but all property data
	 * is read and discarded. It returns after the matching 0 tag, leaving the stream at the
	 * sibling that follows.
	 */
	private void skipObject(CDXObject object) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		object.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(object);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!object.hasChild())
					object.setFirstChild(act);

				skipObject(act);
				act = tmp;
			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
			}
		}
		
	}

	/**
	 * Builds a fresh root of type 32768, marked FromCDX, and reads the top-level stream after the
	 * header. Only page objects are accepted as children; any other object is skipped and then
	 * rejected with MolFormatException. Document-wide properties are stored on root: names, dates,
	 * the font and colour tables, margins and display flags.
	 */
	private void processCDX() throws MolFormatException {
		try {
			int tag = -1;
			if (!checkHeader())
				throw new MolFormatException("Not CDX file! Header error.");
			root = new CDXObject(32768);
			root.setProperty("FromCDX","True");
			CDXObject act = new CDXObject();
			byte[] scoff = new byte[4];

			while (tag != 0) {
				tag = mis.read(scoff, 0, 2);
				tag = joinToInt(scoff, tag);
				if (tag >= 32768) { //SUBOBJECT

					act.setType(tag);
					act.setParent(root);
					CDXObject tmp = new CDXObject();
					tmp.setPrev(act);
					act.setNext(tmp);
					if (!root.hasChild())
						root.setFirstChild(act);

					switch (tag) {
					case 32769: // page
						processPage(act);
						act = tmp;
						break;

					default:
						skipObject(act);
						act = tmp;
						throw new MolFormatException("illegal subobject: "+tag);
					}
				} else {
					// A 0 tag ends the document: continue returns to the loop test, which then
					// stops.
					if (tag == 0)
						continue;
					int sc = mis.read(scoff, 0, 2);
					sc = joinToInt(scoff, sc);
					if (sc == 0xffff) { //0xffff (long tag length)
						sc = mis.read(scoff, 0, 4);
						sc = joinToInt(scoff, sc);
					}

					byte[] tagData = readTagData(sc);
					int num;

					switch (tag) {
					case 8: // name
						StringBuffer str2 = new StringBuffer();
						for (int i = 0; i < tagData.length; i++) {
							if (tagData[i] != 0)
								str2.append((char) tagData[i]);
						}
						root.setProperty("Name", str2.toString());
						break;
					case 1: // creation user name
						str2 = new StringBuffer();
						// These text fields loop up to sc, which equals the data length, and drop
						// zero bytes.
						for (int i = 0; i < sc; i++) {
							if (tagData[i] != 0)
								str2.append((char) tagData[i]);
						}
						root.setProperty("CreationUserName", str2.toString());
						break;
					case 9: // comment
						str2 = new StringBuffer();
						for (int i = 0; i < sc; i++) {
							if (tagData[i] != 0)
								str2.append((char) tagData[i]);
						}
						root.setProperty("Comment", str2.toString());
						break;
					case 2: // creation date
						str2 = new StringBuffer();
						for (int i = 0; i < sc; i++) {
							if (tagData[i] != 0)
								str2.append((char) tagData[i]);
						}
						root.setProperty("CreationDate", str2.toString());
						break;
					case 3: // creation program
						str2 = new StringBuffer();
						for (int i = 0; i < sc; i++) {
							if (tagData[i] != 0)
								str2.append((char) tagData[i]);
						}
						root.setProperty("CreationProgram", str2.toString());
						break;
					case 4: // modification user name
						str2 = new StringBuffer();
						for (int i = 0; i < sc; i++) {
							if (tagData[i] != 0)
								str2.append((char) tagData[i]);
						}
						root.setProperty("ModificationUserName", str2.toString());
						break;
					case 256: // font table
						// The data holds a 2-byte environment value and then font records, which
						// readFont reads from offset 4 until the data is used up. Each font is
						// stored on the table under its ID, which readCDXString uses to find a
						// run's charset, and chained to the next; the chain ends with an empty
						// font.
						int env = joinToInt(tagData, 2);
						CDXObject fontTable = new CDXObject(256);
						fontTable.setProperty("env", Integer.toString(env));
						fontTable.setParent(root);
						root.setProperty("fonttable", fontTable);
						CDXObject font = new CDXObject(257);
						fontTable.setFirstChild(font);
						font.setParent(fontTable);
						int offs = 4;
						// Each record moves offs forward by at least 6 bytes, so this loop always
						// ends.
						while (offs < tagData.length) {
							offs = readFont(font, offs, tagData);
							CDXObject next = new CDXObject(257);
							fontTable.setProperty(font.ID(), font);
							font.setNext(next);
							next.setPrev(font);
							next.setParent(fontTable);
							font = next;
						}
						break;
					case 2053: // bond length
						// Only the first 4 bytes of the value are joined, whatever its stated
						// length.
						num = joinToInt(tagData, 4);
						root.setProperty("BondLength", Integer.toString(num));
						break;
					case 2054: // bold width
						num = joinToInt(tagData, sc);
						root.setProperty("BoldWidth", Integer.toString(num));
						break;
					case 2055: // line width
						num = joinToInt(tagData, sc);
						root.setProperty("LineWidth", Integer.toString(num));
						break;
					case 2062: // magnification
						root.setProperty("Magnification",  Integer.toString(joinToInt(tagData,
								sc)));
						break;
					case 768: // color table, black and white are implicit
						// The count is clamped to the whole 6-byte entries present. Each entry
						// holds three 2-byte components scaled from 0..65535 to 0..1, stored from
						// index 2 because black and white take indexes 0 and 1. An entry of 65535,
						// 0, 0 becomes pure red at index 2.
						num = Math.max(0, Math.min(joinToInt(tagData, 2), (tagData.length - 2) / 6));
						int rb, gb, bb;
						byte[] colb = new byte[2];
						Color[] colarr = new Color[num + 2];
						colarr[0] = Color.BLACK;
						colarr[1] = Color.WHITE;
						for (int i = 0; i < num; i++) {
							colb[0] = tagData[2 + 6 * i];
							colb[1] = tagData[3 + 6 * i];
							rb = joinToInt(colb, 2);
							colb[0] = tagData[4 + 6 * i];
							colb[1] = tagData[5 + 6 * i];
							gb = joinToInt(colb, 2);
							colb[0] = tagData[6 + 6 * i];
							colb[1] = tagData[7 + 6 * i];
							bb = joinToInt(colb, 2);
							colarr[i + 2] = new Color((float) rb / 65535f,
									(float) gb / 65535f, (float) bb / 65535f);
						}
						root.setProperty("colors", colarr);
						break;
					case 2050: // print margins
						int top, left, bottom, right;
						// Four 4-byte values in top, left, bottom, right order, stored as left,
						// top, right, bottom.
						top = joinToInt(tagData, 0, 4);
						left = joinToInt(tagData, 4, 8);
						bottom = joinToInt(tagData, 8, 12);
						right = joinToInt(tagData, 12, 16);
						root.setProperty("PrintMargins", left +" "+top+" "+right+" "+bottom);
						break;
					case 1082:
						num = joinToInt(tagData, sc);
						// Each display flag follows the visibility rule: an empty value gives
						// true, and only a nonempty zero gives false.
						if (num == 0 && sc != 0)
							root.setProperty("ShowAtomQuery", "false");
						else
							root.setProperty("ShowAtomQuery", "true");
					    break;
					case 1083:
						num = joinToInt(tagData, sc);
						if (num == 0 && sc != 0)
							root.setProperty("ShowAtomStereo", "false");
						else
							root.setProperty("ShowAtomStereo", "true");
					    break;
					case 1084:
						num = joinToInt(tagData, sc);
						if (num == 0 && sc != 0)
							root.setProperty("ShowAtomNumber", "false");
						else
							root.setProperty("ShowAtomNumber", "true");
					    break;
					case 1548:
						num = joinToInt(tagData, sc);
						if (num == 0 && sc != 0)
							root.setProperty("ShowBondQuery", "false");
						else
							root.setProperty("ShowBondQuery", "true");
					    break;
					case 1549:
						num = joinToInt(tagData, sc);
						if (num == 0 && sc != 0)
							root.setProperty("ShowBondStereo", "false");
						else
							root.setProperty("ShowBondStereo", "true");
					    break;
					case 1551:
						num = joinToInt(tagData, sc);
						if (num == 0 && sc != 0)
							root.setProperty("ShowBondRxn", "false");
						else
							root.setProperty("ShowBondRxn", "true");
					    break;
					}
				}

			}
		} catch (FileNotFoundException ex) {
			// A FileNotFoundException is logged, and parsing stops with root as built so far.
			Logger.getLogger(CDXImport.class.getName()).log(Level.SEVERE, null,
					ex);
		} catch (IOException ex) {
			// A MolFormatException is rethrown wrapped in a new one. Any other I/O error,
			// including the early end of data reported by readTagData, ends parsing quietly and
			// leaves the partial tree in root.
			if (ex instanceof MolFormatException)
				throw new MolFormatException(ex);
		}
	}

	/**
	 * Reads one font record at offs: a 2-byte ID, then a 2-byte charset code mapped to a name
	 * through the charsetCodes and charsetNames arrays, then a name length and the name bytes.
	 * Returns the offset just past the name. An unknown charset code leaves charset null.
	 */
	private int readFont(CDXObject font, int offs, byte[] tagData) {
		int pos = offs;
		font.ID(joinToInt(tagData, pos, pos + 2));
		pos += 2;
		int charsetId = joinToInt(tagData, pos, pos + 2);
		pos += 2;
		String charset = null;
		for (int i = 0; i < charsetCodes.length; i++) {
			if (charsetCodes[i] == charsetId) {
				charset = charsetNames[i];
				break;
			}
		}
		font.setProperty("charset", charset);
		// The name length is joined from the byte at pos, the cursor skips the whole two-byte
		// field, and the length is then capped to the bytes left. With offs 4, the ID is at bytes
		// 4 and 5, the charset at 6 and 7, the length at 8, and the name starts at 10.
		int size = joinToInt(tagData, pos, pos + 1);
		pos += 2;
		size = Math.max(0, Math.min(size, tagData.length - pos));
		StringBuffer str = new StringBuffer();
		for (int i = pos; i < pos + size; i++) {
			str.append((char) tagData[i]);
		}
		font.setProperty("name", str.toString());
		pos += size;
		return pos;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, looping because one read may return
	 * fewer bytes than asked. A negative length raises MolFormatException, a zero length returns
	 * an empty array, and running out of data raises EOFException. Growing the output as data
	 * arrives means a huge declared length does not allocate its full size up front.
	 */
	private byte[] readTagData(int length) throws IOException {
		if (length < 0)
			throw new MolFormatException("Invalid tag length: " + length);
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = mis.read(buf, 0, Math.min(buf.length, remaining));
			if (n <= 0)
				throw new EOFException("Unexpected end of CDX data");
			data.write(buf, 0, n);
			remaining -= n;
		}
		return data.toByteArray();
	}

	/**
	 * Clears the scratch buffer before a tag is read in the bond, fragment and node readers.
	 */
	private void zero(byte[] arr) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = 0;
		}
	}

	private void zero(byte[] arr, int num) {
		for (int i = 0; i < num; i++) {
			arr[i] = 0;
		}
	}

	/**
	 * Parses the whole stream into root and converts it into mol through CDXObjectReader. The
	 * stream positions before and after are recorded so the molecule knows its byte span, and the
	 * reader's result is returned.
	 */
	public boolean readMol(Molecule mol) throws MolFormatException, IOException {
		mol.clearForImport("cdx");
		mol.setStartPosition(mis.getFilePointer());
		processCDX();
		CDXObjectReader cdxi = new CDXObjectReader();
		boolean ret = cdxi.readMol(root, mol);
		mol.setEndPosition(mis.getFilePointer());

		if (ret)
			return true;
		return false;
	}

	/**
	 * Parses the stream and lets CDXObjectReader fill doc from the tree; unlike readMol, it
	 * neither clears anything nor records positions.
	 */
	public MDocument readDocument(MDocument doc) throws IOException {
		processCDX();
		CDXObjectReader cdxi = new CDXObjectReader();
		return cdxi.readDocument(root, doc);
	}

	/**
	 * Reports that whole documents can be read, which readDocument provides.
	 */
	public boolean isDocumentImporter() {
		return true;
	}

	/**
	 * Both init forms only store the stream, and param is ignored; one of them must be called
	 * before any read.
	 */
	public void initMolImport(MolInputStream mif) throws MolFormatException,
			IOException {
		mis = mif;
	}

	public void initMolImport(MolInputStream mif, String param) {
		mis = mif;
	}

	/**
	 * Molecules created for this import are RgMolecule instances.
	 */
	public Molecule createMol() {
		return new RgMolecule();
	}

	/**
	 * Reads a chemical property object: its styled name, type, basis object IDs, display ID,
	 * active flag and positioning. All nested objects are skipped.
	 */
	private void processChemicalProperty(CDXObject chemProp) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		chemProp.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(chemProp);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!chemProp.hasChild())
					chemProp.setFirstChild(act);

				switch (tag) {
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 8: // name
					// prepend an empty style run count when it is missing
					if (tagData[0] != 0 && tagData[1] != 0) {
						byte[] bb2 = new byte[sc + 2];
						bb2[0] = 0;
						bb2[1] = 0;
						for (int i = 0; i < tagData.length; i++) {
							bb2[i + 2] = tagData[i];
						}
						tagData = bb2;
					}
					readCDXString(chemProp, tagData, "Name");
					break;
				case 2992:
					chemProp.setProperty("ChemicalPropertyType", readObjIdArr(tagData));
					break;
				case 2946:
					chemProp.setProperty("BasisObjects", readObjIdArr(tagData));
					break;
				case 2993:
					chemProp.setProperty("ChemicalPropertyDisplayID", joinToInt(tagData, sc));
					break;
				case 2994:
					chemProp.setProperty("ChemicalPropertyActive", "True");
					break;
				case 3334: // positioning type
					String str2 = null;
					// Only the first data byte is examined; values other than 1 to 3 give auto.
					switch (tagData[0]) {
						case 1: str2 = "angle"; break;
						case 2: str2 = "offset"; break;
						case 3: str2 = "absolute"; break;
						default: str2 = "auto"; break;
					}
					chemProp.setProperty("PositionintType", str2);
					break;
				case 3335: // positioning angle
					chemProp.setProperty("PositionintAngle", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 3336: // positioning offset
					// Stored as the second value and then the first, the same y-first layout used
					// for positions.
					int y = joinToInt(tagData, 0, 4);
					int x = joinToInt(tagData, 4, 8);
					chemProp.setProperty("PositionintOffset", x + " " + y);
					break;
				}
			}
		}
		
	}

	/**
	 * Reads an R-logic object: its z order, colour, justification, bounding box and position.
	 * R-logic items are parsed as children.
	 */
	private void processRLogic(CDXObject rlogic) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		rlogic.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(rlogic);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!rlogic.hasChild())
					rlogic.setFirstChild(act);

				switch (tag) {
				case 32810: // R-logic item
					processRLogicItem(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 10:
					rlogic.setProperty("Z", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 769:
					rlogic.setProperty("color", Integer.toString(joinToInt(
							tagData, sc)));
					break;
				case 1793: // justification
					int num = joinToInt(tagData, sc);
					switch (num) {//{Right = -1, Left = 0, Center = 1, Full = 2, Above = 3, Below = 4, Auto =5, Best = 6
					// }
					case -1:
						rlogic.setProperty("Justification", "Right");
						break;
					case 0:
						rlogic.setProperty("Justification", "Left");
						break;
					case 1:
						rlogic.setProperty("Justification", "Center");
						break;
					case 2:
						rlogic.setProperty("Justification", "Full");
						break;
					case 3:
						rlogic.setProperty("Justification", "Above");
						break;
					case 4:
						rlogic.setProperty("Justification", "Below");
						break;
					case 5:
						rlogic.setProperty("Justification", "Auto");
						break;
					case 6:
						rlogic.setProperty("Justification", "Best");
						break;

					}
					break;
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int yup = joinToInt(tagData, 0, 4); 
					int xleft = joinToInt(tagData, 4, 8); 
					int yleft = joinToInt(tagData, 8, 12); 
					int xup = joinToInt(tagData, 12, 16); 
					rlogic.setProperty("BoundingBox", xleft+" "+yup+" "+xup+" "+yleft);
					break;
				case 512: // 2D position
					int x = joinToInt(tagData, 0, 4);
					int y = joinToInt(tagData, 4, 8);
					rlogic.setProperty("p", y + " " + x);
					break;
				}
			}
		}
		
	}

	/**
	 * Reads one R-logic item: the group, occurrence and if-then group as raw byte strings, a
	 * rest-H flag set by the tag's mere presence, and nested items, recursively.
	 */
	private void processRLogicItem(CDXObject rlogic) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		rlogic.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(rlogic);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!rlogic.hasChild())
					rlogic.setFirstChild(act);

				switch (tag) {
				case 32810: // R-logic item
					processRLogicItem(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);

				switch (tag) {
				case 5120: // R-logic group
					StringBuilder str2 = new StringBuilder();
					// Every byte is cast to char, zeros included.
					for (int i = 0; i < sc; i++) {
						str2.append(new Character((char) tagData[i]));
					}
					rlogic.setProperty("RLogicGroup", str2.toString());
					break;
				case 5122: // rest H
					rlogic.setProperty("RLogicRestH", "true");
					break;
				case 5121: // occurrence
					str2 = new StringBuilder();
					for (int i = 0; i < sc; i++) {
						str2.append(new Character((char) tagData[i]));
					}
					rlogic.setProperty("RLogicOccurrence", str2.toString());
					break;
				case 5123: // if-then group
					str2 = new StringBuilder();
					for (int i = 0; i < sc; i++) {
						str2.append(new Character((char) tagData[i]));
					}
					rlogic.setProperty("RLogicIfThenGroup", str2.toString());
					break;
				}
			}
		}
		
	}

	/**
	 * Reads a TLC plate: its bounding box, size, origin and solvent fractions as doubles, show
	 * flags, colours and four corner points. Lanes and object tags are parsed as children.
	 */
	private void processTLCPlate(CDXObject plate) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		plate.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(plate);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!plate.hasChild())
					plate.setFirstChild(act);

				switch (tag) {
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				case 32798: // TLC lane
					processTLCLane(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				String str = "";
				int tmp = 0;

				switch (tag) {
				case 516: //PointXY[0]: y, PointXY[1]: x - x,y bottom right
					int top = joinToInt(tagData, 0, 4);
					int left = joinToInt(tagData, 4, 8);
					int bottom = joinToInt(tagData, 8, 12);
					int right = joinToInt(tagData, 12, 16);
					plate.setProperty("BoundingBox", left + " " + top
							 + " " + right + " " + bottom);
					break;
				case 2066:
					plate.setProperty("Width",  (joinToInt(tagData, sc)));
					break;
				case 2067:
					plate.setProperty("Height", (joinToInt(tagData, sc)));
					break;
				case 2720:
					plate.setProperty("OriginFraction", Double.toString(arr2double(tagData, 0)));
					break;
				case 2721:
					plate.setProperty("SolventFraction", Double.toString(arr2double(tagData, 0)));
					break;
				case 2722:
					tmp = joinToInt(tagData, sc);
					if (tmp == 0 && sc != 0) {
						plate.setProperty("ShowOrigin", "False");
					} else {
						plate.setProperty("ShowOrigin", "True");
					}
					break;
				case 2724:
					tmp = joinToInt(tagData, sc);
					if (tmp == 0 && sc != 0) {
						plate.setProperty("ShowBorders", "False");
					} else {
						plate.setProperty("ShowBorders", "True");
					}
					break;
				case 2723:
					tmp = joinToInt(tagData, sc);
					if (tmp == 0 && sc != 0) {
						plate.setProperty("ShowSolventFront", "False");
					} else {
						plate.setProperty("ShowSolventFront", "True");
					}
					break;
				case 769:
					tmp = joinToInt(tagData, sc);
					plate.setProperty("color", Integer.toString(tmp));
					break;
				case 770:
					tmp = joinToInt(tagData, sc);
					plate.setProperty("bgcolor", Integer.toString(tmp));
					break;
				// corner points fall through to the shared reading code
				case 521:
					// The corner cases fall through into one shared reader. str starts empty, the
					// first case reached names the corner, and later checks keep that name. Tag
					// 523 skips 521 and 522, sets BottomLeft, passes through 524 unchanged and
					// reads the point, which is stored as the second value and then the first.
					str = "TopLeft";
				case 522:
					if (str == "") {
						str = "TopRight";
					}
				case 523:
					if (str == "") {
						str = "BottomLeft";
					}
				case 524:
					if (str == "") {
						str = "BottomRight";
					}
					int y = joinToInt(tagData, 0, 4);
					int x = joinToInt(tagData, 4, 8);
					plate.setProperty(str, x + " " + y);
					break;
				}
			}
		}
		
	}

	/**
	 * Reads a TLC lane. Only visibility is kept as a property, and spots and object tags are
	 * parsed as children.
	 */
	private void processTLCLane(CDXObject lane) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		lane.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(lane);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!lane.hasChild())
					lane.setFirstChild(act);

				switch (tag) {
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				case 32799: // TLC spot
					processTLCSpot(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				int tmp = 0;

				switch (tag) {
				case 17:
					tmp = joinToInt(tagData, sc);
					if (tmp == 0 && sc != 0) {
						lane.setProperty("Visible", "False");
					} else {
						lane.setProperty("Visible", "True");
					}
					break;
				}
			}
		}
		
	}

	/**
	 * Reads a TLC spot: its visibility, size, Rf as an 8-byte double, colours, ShowRf flag, tail
	 * and curve type. Object tags are parsed as children, and other nested objects are skipped.
	 */
	private void processTLCSpot(CDXObject spot) throws IOException {
		byte[] scoff = new byte[4];
		mis.read(scoff, 0, 4);
		spot.setID(joinToInt(scoff, 4));
		int tag = -1;

		CDXObject act = new CDXObject();

		while (tag != 0) {
			tag = mis.read(scoff, 0, 2);
			tag = joinToInt(scoff, tag);
			
			if (tag >= 32768) {
				act.setType(tag);
				act.setParent(spot);
				CDXObject tmp = new CDXObject();
				tmp.setPrev(act);
				act.setNext(tmp);
				if (!spot.hasChild())
					spot.setFirstChild(act);

				switch (tag) {
				case 32785: // object tag
					processObjectTag(act);
					act = tmp;
					break;
				default:
					skipObject(act);
					act = tmp;
				}

			} else {
				if (tag == 0)
					break;
				int sc = mis.read(scoff, 0, 2);
				sc = joinToInt(scoff, sc);
				if (sc == 0xffff) { //0xffff (long tag length)
					sc = mis.read(scoff, 0, 4);
					sc = joinToInt(scoff, sc);
				}

				byte[] tagData = readTagData(sc);
				int tmp = 0;

				switch (tag) {
				case 17:
					tmp = joinToInt(tagData, sc);
					if (tmp == 0 && sc != 0) {
						spot.setProperty("Visible", "False");
					} else {
						spot.setProperty("Visible", "True");
					}
					break;
				case 2066:
					spot.setProperty("Width", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 2067:
					spot.setProperty("Height", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 2736:
					spot.setProperty("Rf", Double.toString(arr2double(tagData, 0)));
					break;
				case 769:
					spot.setProperty("color", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 770:
					spot.setProperty("bgcolor", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 2738:
					tmp = joinToInt(tagData, sc);
					if (tmp == 0 && sc != 0) {
						spot.setProperty("ShowRf", "False");
					} else {
						spot.setProperty("ShowRf", "True");
					}
					break;
				case 2737:
					spot.setProperty("Tail", Integer.toString(joinToInt(tagData, sc)));
					break;
				case 2568: {
					spot.setProperty("CurveType", Integer.toString(joinToInt(tagData, sc)));
					break;
				}
				}
			}
		}
		
	}

}
