package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Huffman coder for ASCII SMILES text using three fixed frequency tables, switched by context: the
 * first table before the first space or tab, the second after it, and the third inside parentheses
 * following it.
 */
public final class SmilesCompressor {
    private static final int[][] probability1 = {
		 {67, 2278}, {99, 2228}, {40, 929}, {41, 929}, {78, 507}, {79, 447}, {61, 422}, {49, 339}
		, {50, 334}, {51, 297}, {52, 171}, {32, 169}, {9, 150}, {110, 133}, {91, 130}, {93, 130}, {108, 78}
		, {43, 65}, {45, 45}, {92,23}, {47, 21}, {64, 20}, {72, 19}, {70, 18}, {66, 17}, {62, 16}
		};
    private static final int[][] probability2 =
		{
		{124, 100}, {58,100}, {44, 100}, {114,50}, {97, 20}, {111, 20}, {38, 20}, {36, 20}, {59, 20}, {119, 20}
		};
    private static final int[][] probability3 =
		{
		{48,100}, {49,100}, {50,100}, {51,100}, {52,100}, {53,100}, {54,100}, {55,100}, {56,100}, {57,100},
		{45,100}, {46,100},  {44,100}, {59,100}, {41,100}
		};
	private static final int[][][] probability = {probability1, probability2, probability3};

    /**
     * Trees and code tables are shared static state built once in the static initializer;
     * instances only own the bit buffer.
     */
    private static Node[] root = new Node[3]; // root node of the Huffman tree
    private static byte[][][] codes = new byte[3][256][];

    /**
     * Holds one byte per bit, not packed bits.
     */
    private byte[] buffer = new byte[1600]; // temporarily used buffer

    private static void calculateCodes(Node node, byte[] code, byte bit, int dictionary) {
        byte[] newCode = new byte[code.length + 1];
        System.arraycopy(code, 0, newCode, 0, code.length);
        newCode[newCode.length - 1] = bit;

        if (node.left != null) {
            calculateCodes(node.left, newCode, (byte)0, dictionary);
            calculateCodes(node.right, newCode, (byte)1, dictionary);
        } else {
            codes[dictionary][node.code] = newCode; // save the code for this character
        }
    }

    private static void createTree(int dictionary) {
        // We start out with a list of leaf nodes, and keep processing the list.
        // The Huffman tree is growing bottom-up: at each step, we take the two
        // nodes with the smallest probabilities, and combine them into a single node,
        // the probability of this new node being the sum of the probabilities of the
        // two nodes.
        ArrayList list = new ArrayList();

        // Initialize the list with leaf nodes for all possible characters
        for (byte i = 30; i < 127; i++) {
            // Byte 30 is replaced by tab so tab gets a code; byte 31 stays in the alphabet as the
            // end-of-data marker.
            byte ch = (i == 30 ? (byte)9 : i); // we use Tab as a non-printable character (<32)
            // Characters missing from the table get weight 1 so every printable character stays
            // encodable.
            int freq = (ch == 31 ? 0 : 1);        // End-of-file char has frequency 0; other chars default to 1
            for (int j = 0; j < probability[dictionary].length; j++) {
                int[] pair = probability[dictionary][j];
                if (pair[0] == ch) {
                    freq = pair[1];
                    break;
                }
            }
            Node node = new Node(ch, freq);
            list.add(node);
        }
        // Ties in weight are resolved by list order, so encoder and decoder agree only because
        // both use these same static trees.
        Collections.sort(list);

        // Loop until only one node left which is the root node of the tree
        while (list.size() > 1) {
            // Combine two smallest nodes
            Node a = (Node)list.get(0);
            Node b = (Node)list.get(1);
            list.remove(0);
            list.remove(0);
            Node newNode = new Node(a, b); // this node becomes the parent of a and b
            list.add(newNode);
            Collections.sort(list);
        }
        root[dictionary] = (Node)list.get(0);
        // The root itself gets no bit; codes start at its children.
        calculateCodes(root[dictionary].left, new byte[0], (byte)0, dictionary);// generate Huffman codes for all leaf nodes
        calculateCodes(root[dictionary].right, new byte[0], (byte)1, dictionary);
    }

    private static final class Node implements Comparable {
        byte code; // character value, valid only for leaf nodes
        int frequency; // frequency of occurence
        int totalWeight; // sum of frequencies for all nodes in this subtree

        Node left = null;
        Node right = null;

        public Node(byte ch, int freq) {
            code = ch;
            frequency = freq;
            totalWeight = freq;
        }

        public Node(Node left, Node right) {
            this.left = left;
            this.right = right;
            this.totalWeight = left.totalWeight + right.totalWeight;
        }

        public int compareTo(Object o) {
            Node node = (Node)o;
            return totalWeight - node.totalWeight;
        }
    }

	static {
		createTree(0);
		createTree(1);
		createTree(2);
	}

	public SmilesCompressor() {
	}

	public byte[] compress(byte[] data) {
		int dictionary = 0;
		// Assumes no code is longer than 14 bits; 8 extra slots cover padding.
		if (buffer.length < 14 * data.length + 8)
			buffer = new byte[14 * data.length + 8];

		// write compressed data into a bit series
		int bitOffset = 0;
		for (int i = 0; i < data.length; i++) {
			byte ch = data[i];
			// Bytes outside the 30..126 range have no code, so a null code makes the loop below
			// fail.
			byte[] code = codes[dictionary][ch];
			for (int bit = 0; bit < code.length; bit++)
				buffer[bitOffset++] = code[bit];
			// The context switch happens after the character is written, mirroring decompress
			// exactly.
			if (ch == (byte)' ' || ch == (byte)9)
				dictionary = 1;
			if (ch == (byte)'(' && dictionary == 1)
				dictionary = 2;
			if (ch == (byte)')' && dictionary == 2)
				dictionary = 1;
		}

		// count bits that need to be added (but actually not needed) to have a whole number of bytes
		int rem = 8 - bitOffset % 8;
		if (rem == 8)
			rem = 0;
		// Padding uses repeated bits of the end-of-data code so the decoder stops there instead of
		// emitting a stray character. For example, 13 used bits leave rem=3.
		byte[] code = codes[dictionary][31];
		int codeLength = code.length;
		for (int bit = 0; bit < rem; bit++)
			buffer[bitOffset++] = code[bit % codeLength];

		// now pack the bits into bytes
		byte[] intArr = new byte[bitOffset / 8];
		for (int i = 0; i < intArr.length; i++) {
			byte n = 0;
			for (int bit = 0; bit < 8; bit++) { // create the next real byte from a sequence of 8 bits
				if (i * 8 + bit < bitOffset)
					n += buffer[i * 8 + bit] * (1 << 7 - bit);
			}
			intArr[i] = n;
		}
		return intArr;
	}

	public byte[] compress(String str) {
		try {
			return compress(str.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decompresses a character sequence given in bytes according to Huffman-coding.
	 * Uses the Huffman trees built when the class is initialized.
	 * @param arr Huffman-coded characters
	 * @return a decompressed byte array
	 */
	public byte[] decompress(byte[] arr) {
		int dictionary = 0;
		int bitlength = arr.length * 8;
		// Assumes at most 4 characters per input byte, i.e. an average code of at least 2 bits.
		byte[] decompressed = new byte[arr.length * 4];

		Node node = root[dictionary];
		int decompressedSize = 0;
		for (int i = 0; i < bitlength; i++) {
			if ((arr[i / 8] & (1 << (7 - i % 8))) == 0) // examine the original bits sequentially
				node = node.left;
			else
				node = node.right;
			if (node.left == null) { // we have reached a leaf node of the Huffman tree
				byte ch = node.code;
				if (ch == 31) // end-of-file char, stop processing
					break;
				decompressed[decompressedSize++] = ch;
				if (ch == (byte)' ' || ch == (byte)9)
					dictionary = 1;
				if (ch == (byte)'(' && dictionary == 1)
					dictionary = 2;
				if (ch == (byte)')' && dictionary == 2)
					dictionary = 1;
				node = root[dictionary]; // back to the root node
			}
		}
		byte[] retval = new byte[decompressedSize];
		System.arraycopy(decompressed, 0, retval, 0, decompressedSize);
		return retval;
	}
}
