/*
 * Reads MDL molfile records one after another from an in-memory byte buffer, filling one Molecule
 * per readMol call. initMolImport must come first: it sets the buffer and resets offset. offset is
 * the shared cursor that readMol, the block readers and rdcount each advance, so successive calls
 * read successive records. readMol reads the name line, detects the line terminator, skips two
 * header lines, parses the counts line, then passes over the atom and bond lines.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

/**
 * A class specialized for importing a large number of molecules that originate
 * from the same file and known to be in MDL format. Data must be supplied as a
 * byte[] buffer in memory.
 */
public class FastMdlImport {
    private byte[] moldata; // the whole data
    private StringBuffer mysbuf = new StringBuffer();
    /**
     * Index of the next unread byte; it persists between readMol calls.
     */
    private int offset; // offset within moldata
    private int eolen; // the number of EOL characters in this data (2 if the delimiter is \r\n)

    /**
     * Holds the same instance lock as readMol, so a reset cannot interleave with a read in
     * progress.
     */
    public synchronized void initMolImport(byte[] moldata) {
        this.moldata = moldata;
        offset = 0;
    }

    public synchronized boolean readMol(Molecule mol) {
        byte[] ad = moldata;
        int si = offset;
        int n, ec;
        mol.clearForImport("mol");
        // The terminator length is detected again for each record, from the end of its name line.
        eolen = 1;
        synchronized (ad) {
            // read name
            for (; (si < ad.length) && (ad[si] != '\n') && (ad[si] != '\r');
                              ++si);
            if (si >= ad.length) {
                return false;
            }
            ec = ad[si];
            // With "\r\n", ec is '\r' and the next byte is '\n', so eolen becomes 2; with "\n\n"
            // (an empty second line) the bytes match and eolen stays 1.
            if (((ad[si + 1] == '\n') || (ad[si + 1] == '\r')) &&
                ad[si + 1] != ec) {
                ++eolen;
            }
            // Takes the bytes from offset up to si, widening each byte to a char whose high byte
            // is zero.
            mol.setName(new String(ad, 0, offset, si - offset));
            // skip line 2
            for (si += eolen; (si < ad.length) && (ad[si] != ec); ++si);
            if (si >= ad.length) {
                return false;
            }
            // skip comment
            for (si += eolen; (si < ad.length) && (ad[si] != ec); ++si);
            if (si >= ad.length) {
                return false;
            }
            offset = si + eolen;
            // Reads three adjacent 3-character fields; the first gives the atom count and the
            // second the bond count.
            n = rdcount();
            int bn = rdcount();
            int p = rdcount();
            if ((n < 0) || (bn < 0) || (p < 0)) {
                return false;
            }
            // read line 4
            for (si = offset; ad[si] != ec; ++si);
            offset = si + eolen;
            // Each block reader moves offset past its n lines in turn, so this order must follow
            // the file layout.
            atomblock(mol, n, ec);
            bondblock(mol, bn, ec);
            propsblock(mol, ec);
            return true;
        }
    }

    private void atomblock(Molecule mol, int n, int ec) {
        byte[] ad = moldata;
        for (int i = 0, e; i < n; ++i) {
            for (e = offset; ad[e] != ec; ++e);
            int pos = e - offset;
            e += eolen;
            offset = e;
        }
    }

    private void bondblock(Molecule mol, int n, int ec) {
        byte[] ad = moldata;
        for (int i = 0, e; i < n; ++i) {
            for (e = offset; ad[e] != ec; ++e);
            e += eolen;
            if (e == offset + 5) {
                int t = offset;
            } else {
                int t = offset;
            }
            offset = e;
        }
    }

    private void propsblock(Molecule mol, int ec) {
        byte[] ad = moldata;
    }

    private int rdcount() {
        byte[] ad = moldata;
        int n = 0;
        int si = offset;

        // read count
        if (si >= ad.length) {
            return -1;
        }
        // A field is right-justified: "  5" gives 5 and " 12" gives 12, but "12 " fails because
        // the last byte must be a digit.
        if (ad[si] >= '0' && ad[si] < ':') {
            n += (ad[si] - '0') * 100;
        } else if (ad[si] != ' ') {
            // Returns before offset is updated, so a failed read leaves the cursor where it was.
            return -1;
        }
        ++si;
        if (si >= ad.length) {
            return -1;
        }
        if (ad[si] >= '0' && ad[si] < ':') {
            n += (ad[si] - '0') * 10;
        } else if (ad[si] != ' ') {
            return -1;
        }
        ++si;
        if (si >= ad.length || ad[si] < '0' || ad[si] >= ':') {
            return -1;
        }
        n += ad[si] - '0';
        offset = si + 1;
        return n;
    }

    private int rdint() {
        byte[] ad = moldata;
        int n = 0;
        int si = offset;
        // A byte below '0', such as a space, adds nothing to that digit place.
        if (ad[si] >= '0') {
            n += (ad[si] - '0') * 100;
        }
        ++si;
        if (ad[si] >= '0') {
            n += (ad[si] - '0') * 10;
        }
        offset = ++si; // skip space;
        ++si;
        n += ad[si] - '0';
        return n;
    }
}
