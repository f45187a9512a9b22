/*
 * Reads frames of an XTC trajectory stored as big-endian 32-bit words and turns each frame's
 * coordinates into doubles. The words come from one of three sources: an int array given whole, a
 * stream copied into ibuffer up front, or a stream read one frame at a time when DirectFileRead is
 * set. XtcNextStep drives each frame. XtcCheckHeader parses the header at word offset frame,
 * XtcRead3DCoords decodes the coordinates into atomcoords, and in buffered mode frame then moves
 * past that frame. Callers construct the object, call XtcNextStep, and then read the atom count,
 * step, time and coordinates that it set.
 */
package beldetia.marvin.modelling.md;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The compressed case uses xtc_magicints, xtc_sizeofint and xtc_sizeofints from XtcTools. All
 * decoding state lives in instance fields, so one instance reads one trajectory, one frame at a
 * time.
 */
public class XtcImport extends XtcTools
{

    protected FileInputStream istream;
    protected DataInputStream distream;
    /**
     * When true, each frame is read from distream on demand and frame stays 0. When false, all
     * data is already in ibuffer and frame walks through it.
     */
    protected boolean DirectFileRead;
    /**
     * Set by XtcCheckHeader and by decoding. It is false after a bad header, a short buffer or
     * running out of compressed bytes.
     */
    protected boolean valid;
    /**
     * Header word 1, read as an unsigned 32-bit value; it sizes atomcoords.
     */
    long natoms;
    long step;
    double time;
    double[] x;
    double[] y;
    double[] z;
    /**
     * Header word 13 is the atom count used for decoding: 9 or fewer means raw floats, more means
     * compressed. Once it is non-zero, later frames must repeat it.
     */
    long size;
    /**
     * Filled by XtcNextStep with x, y, z per atom.
     */
    double[] atomcoords;
    
    // needed to read compressed coords
    int csize;
    /**
     * Per-axis integer bounds from header words 15-17 and 18-20; decoded large coordinates are
     * offsets above minint.
     */
    long[] minint;
    long[] maxint;

    
    // stored XTC file as 32 bit words 
    // used to read header info as well as compressed coordinates from direct file read
    int[] ibuffer;
    /**
     * Raw bytes after the 14-word header in buffered stream mode, before they are packed into
     * ibuffer.
     */
    byte[] cbuffer;
    // compressed coords as byte stream; converted on the fly from ibuffer to cbuf
    int[] cbuf;
    // actual frame pointer, i.e. ibuffer[frame+0] is the first element 
    //  of the current frame in the XTC block
    int frame;


    
    double A, B, C;
    double alpha, beta, gamma;
    
    /**
     * Scale from header word 14; integer coordinates are divided by it, e.g. 1234 at precision
     * 1000 gives 1.234.
     */
    double precision;
    
    /**
     * Takes a whole trajectory already split into 32-bit words. frame starts at 0, and the first
     * frame's header is checked before the rest is copied.
     */
    public XtcImport(int[] IntArray)
    {
        size = 0;
        frame = 0;
        istream = null;
        distream = null;
        DirectFileRead = false;
        
        // too short to hold a header
        if (IntArray.length<=13) {
            valid = false;
            return;
        }

        // ibuffer must exist before XtcCheckHeader, which reads it at offset frame.
        ibuffer = new int[IntArray.length];
        
        // copy header
        for (int i=0; i<=13; i++) {
            ibuffer[i] = IntArray[i];
        }
        
        // check header
        if (XtcCheckHeader()) {

            // copy remaining 32 bit words
            for (int i=13; i<IntArray.length; i++) {
                ibuffer[i] = IntArray[i];
            }
            
            valid = true;
            
        } else
            valid = false;

    }

    /**
     * Buffered mode: the whole stream is read into ibuffer before any frame is decoded.
     */
    public XtcImport(FileInputStream istream) throws IOException
    {
        XtcImportFile(istream, false);
    }

    /**
     * With directread true nothing is read here; each XtcNextStep pulls one frame from the stream.
     */
    public XtcImport(FileInputStream istream, boolean directread) throws IOException
    {
        XtcImportFile(istream, directread);
    }
    

    // get atom number in the actual frame
    public int XtcGetAtomNum()
    {
        return (int) natoms;
    }


    public int XtcGetStep()
    {
        return (int) step;
    }


    public float XtcGetTime()
    {
        return (float) time;
    }


    // reads the next frame; returns false if it could not be read
    public boolean XtcNextStep() throws IOException
    {
        boolean status=false;
        
        // get next XTC header
        if (DirectFileRead) {
            // Room for the 14 header words plus the 9 further header words, 14-22, that
            // XtcRead3DCoords reads in the compressed case.
            ibuffer = new int[24];
            try {
                // Hitting the end of the stream at the first word of a frame is the normal end of
                // the trajectory; an end inside the header still throws.
                ibuffer[0] = (int)distream.readInt();
            } catch (java.io.EOFException e) {
                return false; // no more frames
            }
            for (int i=1; i<=13; i++) {
                ibuffer[i] = (int)distream.readInt();
            }
        }
        
        // check header
        if (XtcCheckHeader()) {
            
            // Sized from header word 1, while decoding writes 3*size values taken from word 13.
            atomcoords = new double[(int)(natoms*3)];
            
            status = XtcRead3DCoords(atomcoords);

            // increase pointer to next step
            if (!DirectFileRead) {
                // Skip past this frame. Raw frames take 14 header words plus 3 per atom, e.g. 5
                // atoms give 29 words. Compressed frames take 23 words plus csize/4, with csize
                // already rounded up to whole words, e.g. 10 bytes give 23+3=26.
                if (size<=9)    frame += 14 + 3*(int)size;
                else            frame += 23 + (int)(csize/4);
            }
            
            return status;
        } else
            return false;        
    }


    // get 3D coordinates
    public boolean XtcGetCoordinates(double[] coords) throws IOException
    {
        // atomcoords is only set by XtcNextStep, so a frame must be read first. Returns false when
        // coords is too short for 3*natoms values.
        if ((valid) && (coords.length>=natoms*3)) {
            // copy data
            int cnt=0;
            for (int i=0; i<natoms; i++) {
                for (int j=0; j<3; j++) {
                    coords[cnt] = atomcoords[cnt];
                    cnt++;
                }
            }
        } else
            return false;
        
        return true;
    }

    

    /////////////////////////////////////////////////////////////////////////////
    // private methods
    /////////////////////////////////////////////////////////////////////////////


    // copy input stream to integer buffer
    private void XtcImportFile(FileInputStream istream, boolean directread) throws IOException
    {
        // Reset so that XtcCheckHeader takes the first frame's atom count as the reference.
        size = 0;
        frame = 0;
        
        this.istream = istream;

        distream = new DataInputStream(this.istream);
        
        DirectFileRead = directread;

        // In buffered mode the header is read first, so a bad magic number stops before the rest
        // of the stream is loaded.
        if (!DirectFileRead) {
            ibuffer = new int[14];
            // head keeps the header because ibuffer is reallocated below.
            int[] head = new int[14];
            for (int i=0; i<=13; i++) {
                ibuffer[i] = (int) distream.readInt();
                head[i] = ibuffer[i];
            }
            
            // continue importing XTC data if header is correct
            if (XtcCheckHeader()) {
                
                // Everything else is read in one read call sized by available(); l is the count of
                // bytes read.
                cbuffer = new byte[this.istream.available()];
                
                long l = this.istream.read(cbuffer);
                
                // allocate memory for integer array storing byte stream + header
                int tmpfilelen = (int)(l/4);
                // Round up to whole words, e.g. 10 bytes give 3 words.
                if ((int)(l%4) != 0)
                    tmpfilelen++;
                
                // The header goes in words 0-13 and the stream data from word 14 on.
                ibuffer = new int[tmpfilelen + 13 +1];

                // copy header
                for (int i=0; i<=13; i++) {
                    ibuffer[i] = head[i];
                }

                // copy remaining bytes
                for (int i=0; i<cbuffer.length; i+=4) {
                    // we create the corresponding 32 bit words (java imposes big endian byte ordering)
                    ibuffer[i/4 + 13 +1] = (int) (
                             ((((   (cbuffer[i  ]>=0) ?  (int)cbuffer[i  ] : (int)cbuffer[i  ]+256 ) * 256L) + 
                               (   (cbuffer[i+1]>=0) ?  (int)cbuffer[i+1] : (int)cbuffer[i+1]+256 )) * 256L + 
                               (   (cbuffer[i+2]>=0) ?  (int)cbuffer[i+2] : (int)cbuffer[i+2]+256 )) * 256L + 
                               (   (cbuffer[i+3]>=0) ?  (int)cbuffer[i+3] : (int)cbuffer[i+3]+256 ));
        
                }

  
                valid = true;

            } else
                valid = false;

        }
    }

    
    // convert integer ibuffer[x] to unsigned long (64 bit)
    private long XtcInt2Long (int inum)
    {
        long ulnum;

        ulnum = inum;
        
        // Adding 2*MAX_VALUE+2, which is 2^32, reads the bits as unsigned, e.g. -1 becomes
        // 4294967295.
        if (ulnum<0) ulnum += (long)Integer.MAX_VALUE + (long)Integer.MAX_VALUE +2;
        
        return ulnum;
    }
    
    
    private float XtcInt2Float (int inum)
    {
        // Reinterprets the bits as an IEEE float; no numeric conversion is done.
        return (float)Float.intBitsToFloat (inum);
    }
    
    

    // read at least csize bytes from ibuffer reading 4 bytes at a time
    // return: number of bytes actually read (same as input size length is multiple of 4 bytes)
    private long XtcReadCompressed(long[] ret, long size)
    {
        // Round the byte count up to whole words, e.g. 10 bytes give 3 words and a return value of
        // 12.
        int numofints = (int)(size / 4L);
        if (size % 4 != 0)
            numofints++;

          
        for (int i = 0; i < numofints; i++)
        {
            
            if (frame+23+i > ibuffer.length) return (i-1)*4;

            // Compressed data of the current frame starts at word frame+23, after the 23 header
            // words.
            long istring = ibuffer[frame+23+i];
                        
            if (istring<0)  istring += (long)Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2L;

            // Split the word into four bytes, most significant first. The top byte is shifted
            // after the int cast and can come out negative, hence the +256.
            cbuf[i*4  ] = (int) (istring & (long)0xff000000 ) >> 24;
            if (cbuf[i*4  ]<0) cbuf[i*4  ] += 256;
            
            cbuf[i*4+1] = (int) (istring & (long)0x00ff0000 ) >> 16;
            cbuf[i*4+2] = (int) (istring & (long)0x0000ff00 ) >> 8;
            cbuf[i*4+3] = (int) (istring & (long)0x000000ff ) >> 0;

            // The word is also stored in ret from index 3 on; the caller then resets ret[0..2] and
            // uses them as bit-reader state.
            ret[i+3] = istring;

        }
        return numofints * 4;
    }

    
    /**
     * Parses the 14 header words at ibuffer[frame] into natoms, step, time and the x, y, z box
     * rows, then sets valid and returns it. Every reject path sets valid to false.
     */
    private boolean XtcCheckHeader()
    {
    
        // wrong magic number
        if (ibuffer[frame+0] != 1995) {
            valid = false;
            return false;
        }
            
        // check buffer length; we need 14 32 bit words at this point
        if (frame+13 > ibuffer.length) {
            valid = false;
            return false;
        }
            
        // natoms
        if ((natoms = XtcInt2Long(ibuffer[frame+1])) < 0) {
            valid = false;
            return false;
        }
            
        // step
        if ((step = XtcInt2Long(ibuffer[frame+2])) < 0) {
            valid = false;
            return false;
        }

        // time
        if ((time = XtcInt2Long(ibuffer[frame+3])) < 0.0) {
            valid = false;
            return false;
        }

        // New box arrays are made for each header; any negative entry rejects the frame.
        x = new double[3];
        y = new double[3];
        z = new double[3];
            
        // box vectors
        //   currently not used
        // xx  xy  xz
        if ((x[0] = XtcInt2Float(ibuffer[frame+4])) < 0.0) {
            valid = false;
            return false;
        }
        if ((x[1] = XtcInt2Float(ibuffer[frame+5])) < 0.0) {
            valid = false;
            return false;
        }
        if ((x[2] = XtcInt2Float(ibuffer[frame+6])) < 0.0) {
            valid = false;
            return false;
        }
        // yx  yy  yz
        if ((y[0] = XtcInt2Float(ibuffer[frame+4])) < 0.0) {
            valid = false;
            return false;
        }
        if ((y[1] = XtcInt2Float(ibuffer[frame+8])) < 0.0) {
            valid = false;
            return false;
        }
        if ((y[2] = XtcInt2Float(ibuffer[frame+9])) < 0.0) {
            valid = false;
            return false;
        }
        // zx  zy  zz
        if ((z[0] = XtcInt2Float(ibuffer[frame+10])) < 0.0) {
            valid = false;
            return false;
        }
        if ((z[1] = XtcInt2Float(ibuffer[frame+11])) < 0.0) {
            valid = false;
            return false;
        }
        if ((z[2] = XtcInt2Float(ibuffer[frame+12])) < 0.0) {
            valid = false;
            return false;
        }
            
        // Word 13 holds the atom count that selects the raw or compressed layout.
        long Nxtc=XtcInt2Long(ibuffer[frame+13]);
            
        //  the atom count must be the same in every frame; otherwise datafile is damaged!
        if ((size != 0) && (size != Nxtc)) {
            valid = false;
            return false;
        }
            
        size = Nxtc;
        
        valid = true;
        return true;
    }


    /**
     * Bit reader over cbuf. buf[0] is the next byte index, buf[1] the number of unread bits at the
     * low end of buf[2], and buf[2] the accumulated bytes. Returns the next nbits bits, most
     * significant first, and writes the state back; past the end of cbuf it returns 0 and sets
     * valid to false.
     */
    private int xtc_receivebits(long[] buf, int nbits)
    {
        int num;

        // mask high bits;
        long mask = (1 << nbits) - 1;  

        int run = (int) buf[0];
        long lastbits = buf[1];
        long lastbyte = buf[2];
        
        num = 0;
  
       /* get the leading whole bytes */
        while (nbits >= 8)
        {
            if (run >= cbuf.length) {
                valid = false;
                return 0;
            }
            // Each new byte is appended, and the 8 bits just above the lastbits unread ones are
            // placed at their position in num.
            lastbyte = (lastbyte << 8) | cbuf[run++];
            num |= (int)((lastbyte >> (int) lastbits) << (nbits - 8));
            nbits -= 8;    }
        
        
        /* get the final (<8) bits */
        if (nbits > 0)
        {
            // Fetch another byte only when fewer unread bits remain than needed; e.g. 3 bits with
            // lastbits 5 take bits 4..2 and leave lastbits at 2.
            if (lastbits < nbits)
            {
                lastbits += 8;
                if (run >= cbuf.length) {
                    valid = false;
                    return 0;
                }
                lastbyte = (lastbyte << 8) | cbuf[run++];
            }
            
            lastbits -= nbits;
            num |= (int)((lastbyte >> (int) lastbits) & ((1 << nbits) - 1));
        }


        // Drops anything above nbits that the byte loop shifted in.
        num &= mask;
        
        buf[0] = run;
        buf[1] = lastbits; 
        buf[2] = lastbyte;
       
        return num;
    }
   
    /**
     * Reads nbits bits as a little-endian multi-byte number and splits it in mixed radix by sizes,
     * last index first. nums[i] is the remainder by sizes[i], and the quotient carries on to the
     * next index. E.g. sizes 10,10,10 and value 345 give nums 3,4,5.
     */
    private void xtc_receiveints(long[] buf, int nints, int nbits,
                                  long[] sizes, long[] nums)
    {
        int bytecnt;

        long[] bytes = new long[32];
        bytes[3] = bytes[2] = bytes[1] = 0;
       
        bytecnt = 0;

        // Bytes arrive least significant first; the last one may hold fewer than 8 bits.
        while (nbits > 8)
        {
            bytes[bytecnt++] = xtc_receivebits(buf, 8);
            nbits -= 8;
        }
        
        if (nbits > 0)
        {
            bytes[bytecnt++] = xtc_receivebits(buf, nbits);
        }

        for (int i = nints-1; i > 0; i--)
        {
            long num = 0;
            // Long division of the byte array by sizes[i], from the most significant byte down,
            // leaving the quotient in bytes and the remainder in num.
            for (int j = bytecnt-1; j >= 0; j--)
            {
                num = (num << 8) | bytes[j];
                long p = num / sizes[i];
                bytes[j] = p;
                num = num - p * sizes[i];
            }
            nums[i] = num;
        }
        // What is left after dividing out sizes[1..] becomes nums[0], taken from the low four
        // bytes.
        nums[0] = bytes[0] | (bytes[1] << 8) | (bytes[2] << 16) | (bytes[3] << 24);
    }
   
    /**
     * Decodes the current frame's coordinates into ret_array as x, y, z per atom, reading ibuffer
     * at frame or, in direct mode, distream. Returns false and clears valid when the data runs
     * short.
     */
    private boolean XtcRead3DCoords(double ret_array[]) throws IOException
    {

        long[] sizeint     = new long[3];
        long[] F          = new long[3];
        long[] itmp       = new long[3];
       
        int[] sizebit    = new int[3];
       
        long[] prevcoord  = new long[3];
        
        long tmpcoord[] = null;
        
        int numatoms = (int)size;
        
        int bitsize;
        
        // Nine atoms or fewer are stored uncompressed as 3*size raw floats after the 14 header
        // words.
        if (size <= 9)
        {       
            int cnt=0;
            csize=numatoms*3*4;
            for (int i=0; i<numatoms; i++) {
                if (DirectFileRead) {
                    float f1 = distream.readFloat();
                    float f2 = distream.readFloat();
                    float f3 = distream.readFloat();
                    ret_array[cnt++] = (double)(f1);        
                    ret_array[cnt++] = (double)(f2);        
                    ret_array[cnt++] = (double)(f3);        
                } else {
                    // In buffered mode the whole raw block must lie inside ibuffer.
                    if (frame+14+size*3 > ibuffer.length) { valid=false; return false; }
                    ret_array[cnt++] = (double)(Float.intBitsToFloat( ibuffer[frame+14+3*i] ));        
                    ret_array[cnt++] = (double)(Float.intBitsToFloat( ibuffer[frame+14+3*i+1] ));        
                    ret_array[cnt++] = (double)(Float.intBitsToFloat( ibuffer[frame+14+3*i+2] ));        
                }
            }
    
            return true;
        }
        
        
        // header words 14..22: precision, minint, maxint, smallidx and the number of compressed bytes
        if (DirectFileRead) {
            // Direct mode reads the 9 extra header words into slots 14-22 of the 24-word buffer
            // set up by XtcNextStep.
            for (int l=14; l<23; l++) {
                ibuffer[l] = (int) distream.readInt();
            }
        }

        if (frame+23 > ibuffer.length) { valid=false; return false; }

        // note: precision is double (64bit) while data is integer (32 bit) saved as float (32 bit)
        precision = Float.intBitsToFloat(ibuffer[frame+14]);
        // Multiplying by the inverse later gives the same result as dividing each coordinate by
        // precision.
        double inv_precision = (double)(1)/precision;

        minint = new long[3];
        maxint = new long[3]; 
        
        minint[0] = (long)(ibuffer[frame+15]);
        minint[1] = (long)(ibuffer[frame+16]);
        minint[2] = (long)(ibuffer[frame+17]);
       
        maxint[0] = (long)(ibuffer[frame+18]);
        maxint[1] = (long)(ibuffer[frame+19]);
        maxint[2] = (long)(ibuffer[frame+20]);
       
        // Number of integer values per axis, e.g. minint 0 and maxint 999 give 1000.
        sizeint[0] = (long) (maxint[0] - minint[0]+1);
        sizeint[1] = (long) (maxint[1] - minint[1]+1);
        sizeint[2] = (long) (maxint[2] - minint[2]+1);
        
       
        /* check if one of the sizes is to big to be multiplied */
        if ((sizeint[0] | sizeint[1] | sizeint[2]) > 0xffffffL)
         {
             // bitsize 0 means each axis is read with its own bit width; otherwise the three
             // values share one combined field of bitsize bits.
             bitsize = 0;
             sizebit[0] = xtc_sizeofint(sizeint[0]);
             sizebit[1] = xtc_sizeofint(sizeint[1]);
             sizebit[2] = xtc_sizeofint(sizeint[2]);
        }
        else
            bitsize = xtc_sizeofints(3,sizeint);
        
        int tmpint;       
        
        tmpint = (int) ibuffer[frame+21];
        int smallidx = tmpint;
        
        // tmpsmalls starts as half of xtc_magicints at smallidx-1, but never below index 9.
        // smallnum is half of the entry at smallidx, and F holds that entry as the radix for small
        // deltas.
        int ii = (9)>(smallidx-1)?(9) : (smallidx-1);
        int tmpsmalls = (int)xtc_magicints[ii] / 2;
        
        tmpint = (int)xtc_magicints[smallidx]/2;
        int smallnum = tmpint;


        tmpint = (int)xtc_magicints[smallidx];
        F[2] = F[1] = F[0] = (long)tmpint;
     
        /* buf[0] holds the length in bytes */ 
        tmpcoord = new long[(int)((size*3) * 1.3)];
        
        // The first three slots of buf are bit-reader state for xtc_receivebits; XtcReadCompressed
        // also writes words from index 3.
        long[] buf = new long[(int) ((size*3 ) * 1.3)];
        
        buf[2] = buf[1] = buf[0] = 0;
       

        // csize is the compressed byte count from word 22. buf[0] keeps the exact count while
        // csize is rounded up to whole words, e.g. 10 becomes 12.
        csize = ibuffer[frame+22];


        // number of compressed bytes
        buf[0] = csize;

        // round up to the next multiple of 4
        if (csize % 4 != 0)
            csize += 4 - csize % 4;

        // allocate byte array to hold compressed coords
        cbuf = new int[(int)(buf[0] * 4) + 8];
        
        if (DirectFileRead) {
            // read compressed coords (4byte integers, we read csize/4 32  bit words)
            ibuffer = new int[23 + csize/4 + 1];
            for (int l=23; l<23+csize/4; l++)
                ibuffer[l] = (int) distream.readInt();
        }
        
        // note: XtcReadCompressed returns # of bytes! size=The least number of bytes to read 
        if (XtcReadCompressed(buf, buf[0]) < csize) {
            // Getting fewer bytes than the rounded csize means the buffer ended early.
            valid=false;
            return false;
        }
      
        // run lives outside the atom loop: when an atom's flag bit is 0, the previous run length
        // is reused.
        int run = 0;
        // Reset the bit-reader state: start at byte 0 with no pending bits.
        buf[2] = buf[1] = buf[0] = 0;

        int lf = 0;
        int lastwrite = 0;
        int cpadd = 0; // cpadd=3*m, where m: current atom position
        while (lf < size)
        {
            cpadd = lf*3;

            // sizes too big to be multiplied: read each coordinate separately
            if (bitsize == 0)
            { 
                 // Each large atom is a full coordinate relative to minint.
                 tmpcoord[cpadd  ] = xtc_receivebits(buf, sizebit[0]);
                 tmpcoord[cpadd+1] = xtc_receivebits(buf, sizebit[1]);
                 tmpcoord[cpadd+2] = xtc_receivebits(buf, sizebit[2]);
            }
            else {
                xtc_receiveints(buf, 3, bitsize, sizeint, itmp);
                tmpcoord[cpadd  ] = itmp[0];
                tmpcoord[cpadd+1] = itmp[1];
                tmpcoord[cpadd+2] = itmp[2];
            }
            
            lf++;

            tmpcoord[cpadd  ] += minint[0];
            tmpcoord[cpadd+1] += minint[1];
            tmpcoord[cpadd+2] += minint[2];
           
            prevcoord[0] = tmpcoord[cpadd  ];
            prevcoord[1] = tmpcoord[cpadd+1];
            prevcoord[2] = tmpcoord[cpadd+2];
           
            // One flag bit says whether a new run length follows.
            int tmp = (int) xtc_receivebits(buf, 1);

            int ichg = 0;

            if (tmp == 1)
            {
                // The 5 bits hold run plus a change code in run%3: 7 gives run 6 (two small atoms)
                // and ichg 0, 8 gives run 6 and ichg +1, and 6 gives ichg -1.
                run = (int) xtc_receivebits(buf, 5);
                ichg = run % 3;
                run -= ichg;
                ichg--;
            }

            if (run > 0)
            {
                // Small atoms are decoded into the slot after the large one. Each overwrites the
                // last because its values are written out at once.
                cpadd += 3; 
                for (int k = 0; k < run; k += 3)
                {
                    
                    // Small deltas use radix F and are shifted by smallnum so that they can be
                    // negative.
                    xtc_receiveints(buf, 3, smallidx, F, itmp);
                    tmpcoord[cpadd  ] = itmp[0];
                    tmpcoord[cpadd+1] = itmp[1];
                    tmpcoord[cpadd+2] = itmp[2];
                    
                    lf++;

                    tmpcoord[cpadd  ] += prevcoord[0] - smallnum;
                    tmpcoord[cpadd+1] += prevcoord[1] - smallnum;
                    tmpcoord[cpadd+2] += prevcoord[2] - smallnum;

                    // first delta is relative to the previous atom
                    if (k == 0)
                    {
                       /* interchange first with second atom */
                       long fss;
                       // Swap so that the first small atom is written before the large atom and
                       // becomes the base for the next delta.
                       fss = tmpcoord[cpadd  ];
                       tmpcoord[cpadd  ] = prevcoord[0];
                       prevcoord[0] = fss;
                       
                       fss = tmpcoord[cpadd+1];
                       tmpcoord[cpadd+1] = prevcoord[1];
                       prevcoord[1] = fss;
                       
                       fss = tmpcoord[cpadd+2];
                       tmpcoord[cpadd+2] = prevcoord[2];
                       prevcoord[2] = fss;
                       
                       ret_array[lastwrite++] = (double)(prevcoord[0])*inv_precision;
                       ret_array[lastwrite++] = (double)(prevcoord[1])*inv_precision;
                       ret_array[lastwrite++] = (double)(prevcoord[2])*inv_precision;

                    }
                    // dela origo is the previous
                    else
                    {
                        // Later small atoms are deltas from the atom decoded just before them.
                        prevcoord[0] = tmpcoord[cpadd  ];
                        prevcoord[1] = tmpcoord[cpadd+1];
                        prevcoord[2] = tmpcoord[cpadd+2];
                    }
                    
                    ret_array[lastwrite++] = (double)(tmpcoord[cpadd  ])*inv_precision;
                    ret_array[lastwrite++] = (double)(tmpcoord[cpadd+1])*inv_precision;
                    ret_array[lastwrite++] = (double)(tmpcoord[cpadd+2])*inv_precision;
                }
            } 
            else
            {
                ret_array[lastwrite++] = (double)(tmpcoord[cpadd  ])*inv_precision;
                ret_array[lastwrite++] = (double)(tmpcoord[cpadd+1])*inv_precision;
                ret_array[lastwrite++] = (double)(tmpcoord[cpadd+2])*inv_precision;
            }

            // Adjust the small-delta width by ichg so that smallnum stays half of
            // xtc_magicints[smallidx] and tmpsmalls half of the entry below, or 0 at index 9 and
            // under.
            smallidx += ichg;

            if (ichg < 0) {
                smallnum = tmpsmalls;
                if (smallidx > (9))
                    tmpsmalls = (int)xtc_magicints[smallidx-1] / 2;
                else
                    tmpsmalls = 0;
            }
            else if (ichg > 0) {
                tmpsmalls = smallnum;
                smallnum = (int)xtc_magicints[smallidx] / 2;
            }
           
            // The radix for the next atom's small deltas follows the new smallidx.
            F[2] = F[1] = F[0] = (long)xtc_magicints[smallidx];

        }

        return true;
    }


}
