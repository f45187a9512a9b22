/*
 * Reads a binary grid of single-precision values from a stream into a VolumetricData. The format
 * is a header of three integer dimensions, one step and three centre coordinates, then 48 skipped
 * bytes, then the float values, with integers before and after the header and the value block.
 * readVolumetricData drives the whole parse. It picks the byte order from the first integer, and
 * every later readInteger, readFloat and readDouble call decodes through that order and the shared
 * byte buffers. An optional progress object, attached through setProgressBar before reading,
 * receives percentages by reflection; the stream is closed after the last read, so each instance
 * parses once.
 */
package beldetia.marvin.space.util;

import beldetia.marvin.modules.mprop.VolumetricData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CharmmGridImport {
    public static final int INTEGER_BYTE_COUNT = 4;
    public static final int DOUBLE_BYTE_COUNT = 8;
    public static final int FLOAT_BYTE_COUNT  = 4;

    private static String integerS = "integer";
    private static String  longS = "long";
    private static String  floatS = "float";
    private static String   doubleS = "double";
    
    /**
     * Scratch buffers reused by every read helper: 4-byte values go through dataRecord4 and 8-byte
     * values through dataRecord8, so each helper decodes before the next call overwrites them.
     */
    byte[] dataRecord4 = new byte[4];
    byte[] dataRecord8 = new byte[8];
    
    /**
     * Starts little-endian; readVolumetricData switches it to big-endian for good when the first
     * integer is not 0x2C, and every decoding helper reads it.
     */
    ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    DataInputStream input;
    
    Object progressBar;
    Method progressMethod;
    
    public CharmmGridImport(InputStream in) {
        input = new DataInputStream(in);
    }
    
    /**
     * Counts by reading every remaining byte, so it consumes the stream; a later
     * readVolumetricData on the same instance would decode every header field as zero and fail the
     * grid size check.
     */
    public int getByteCount() throws IOException {
        int counter = 0;
        
        while(input.read() != -1) counter++;
        
        return counter;
    }

    /**
     * Looks up a public setProgress(int) on the given object's class; if the lookup fails for any
     * reason, including a null argument, progressBar is set to null and all progress reports are
     * skipped.
     */
    public void setProgressBar(Object pb) {
        try {
            Class barCls = pb.getClass();
            progressMethod = barCls.getMethod("setProgress", new Class[] {Integer.TYPE});
            progressBar = pb;
        } catch (Exception ex) {
            progressBar = null;
        }
    }
    /**
     * Forwards the percentage reflectively; if the call throws, progressBar is cleared so later
     * reports are dropped rather than failing the import.
     */
    private void setProgress(int percent) {
        try {
            if(progressBar != null) {
                progressMethod.invoke(progressBar, new Object[] {new Integer(percent)});
            }
        } catch (Exception ex) {
            progressBar = null;
        }        
    }
    
    /**
     * Fields must appear in the order read here. The header dimensions are stored reversed, NCLX
     * in size[2] and NCLZ in size[0], and grid is sized [size[0]][size[1]][size[2]] to match.
     * Throws IOException for a non-positive or oversized grid and for a stream ending inside the
     * 48 skipped bytes; elsewhere a short stream yields zeros from readByte.
     */
    public void readVolumetricData(VolumetricData vdata) 
        throws IOException {
        int i;
        int buflen;
        // 0x2C is 44, the byte count of the three integers and four doubles read next; any other
        // value makes every later read big-endian, with no further check.
        if(readInteger() != 0x2C) {
            byteOrder = ByteOrder.BIG_ENDIAN;
        }
        
        vdata.size[2] = readInteger();
        System.out.println("NCLX=" + vdata.size[2]);
        vdata.size[1] = readInteger();
        System.out.println("NCLY=" + vdata.size[1]);
        vdata.size[0] = readInteger();
        System.out.println("NCLZ=" + vdata.size[0]);
        // Checked before the header is used, so the size products below and the int gridBufLen
        // cannot overflow and the array allocation gets positive dimensions.
        checkGridSize(vdata.size[2], vdata.size[1], vdata.size[0]);
        double step = readDouble();
        System.out.println("DCEL=" + step);
        // One step is used on all three axes, narrowed to float.
        vdata.step[0] = (float) step;
        vdata.step[1] = (float) step;
        vdata.step[2] = (float) step;
        double origo = readDouble();
        // The file gives the grid centre, so the origin is moved back by half the span: with
        // size[2]=5, step 0.5 and centre 10, origo[0] = 10 - 0.5*4/2 = 9.
        vdata.origo[0] = (float) (origo - 
            step * (vdata.size[2] - 1) / 2f);
        System.out.println("XBCEN=" + origo);
        origo = readDouble();
        vdata.origo[1] = (float) (origo - 
            step * (vdata.size[1] - 1) / 2f);
        System.out.println("YBCEN=" + origo);
        origo = readDouble();
        vdata.origo[2] = (float) (origo - 
            step * (vdata.size[0] - 1) / 2f);
        System.out.println("ZBCEN=" + origo);
        // Integer closing the header; its value is not checked.
        readInteger();

        setProgress(5);
        
        int is = readInteger();
        
        // Skips 48 bytes; unlike the typed reads, a premature end here throws.
        for(i=0;i<48;i++) {
            if(input.read() == -1) throw new IOException("End of file reached.");
        }
        
        int dummy = readInteger();

        setProgress(10);
        
        // The declared byte size of the value block is only compared and reported; reading always
        // follows the header dimensions, so a mismatch prints a warning but does not stop the
        // import.
        buflen = readInteger();
        int gridBufLen = FLOAT_BYTE_COUNT * vdata.size[2] * 
            vdata.size[1] * vdata.size[0];
        
        if(buflen != gridBufLen) {
            System.out.println("Warning: grid size mismatch.");
            System.out.println("Required number of bytes is NCLX * NCLY * "
                    +"NCLZ * 4 = " + gridBufLen);
            System.out.println("Number of bytes given: " + buflen);
        }
        
        vdata.grid = new float[vdata.size[0]][vdata.size[1]][vdata.size[2]];
        
        int progrto = 90;

        // Integer division spreads 90 points over the frames: 30 frames give 3 per frame and
        // reports 10, 13, ... 97; more than 90 frames give 0, so progress stays at 10 until the
        // final 99.
        int progrPerFrame = progrto / vdata.size[2];
        // The first array index varies fastest in the file: for each frame along size[2] and each
        // row along size[1], size[0] values are read into grid[x][y][frame].
        for(int frame=0;frame<vdata.size[2];frame++) {
            for(int y=0;y<vdata.size[1];y++) {
                for(int x=0;x<vdata.size[0];x++) {
                    vdata.grid[x][y][frame] = readFloat();
                }
            }
            setProgress(10 + frame*progrPerFrame);
        }
        
        // Trailing integer of the value block, read before the stream is closed.
        dummy = readInteger();
        
        setProgress(99);
        input.close();
        
    }
    /**
     * Rejects any non-positive dimension and any grid whose float byte count exceeds
     * Integer.MAX_VALUE; the product is formed in long so the test itself cannot overflow, e.g.
     * 1024 x 1024 x 1024 gives 4294967296 and is rejected.
     */
    private static void checkGridSize(int nx, int ny, int nz) throws IOException {
        if(nx <= 0 || ny <= 0 || nz <= 0) {
            throw new IOException("Invalid grid size: " + nx + " x " + ny + " x " + nz);
        }
        long bytes = (long) FLOAT_BYTE_COUNT * nx * ny * nz;
        if(bytes > Integer.MAX_VALUE) {
            throw new IOException("Grid too large: " + nx + " x " + ny + " x " + nz);
        }
    }
    /**
     * Fills grid[frame][row][col] from the stream with bounds taken from vdata.size at frameDim,
     * dim1 and dim2. Each boolean picks ascending (true) or descending (false) order for its loop
     * level, so the eight branches cover every combination of directions. grid must already be
     * allocated with those sizes in that index order.
     */
    private void readGrid(VolumetricData vdata, int frameDim,
                          int dim1, int dim2, boolean order0, 
                          boolean order1, boolean order2) throws IOException {
        if(order0) {
            for(int frame=0;frame<vdata.size[frameDim];frame++) {
                if(order1) {
                    for(int row=0;row<vdata.size[dim1];row++) {
                        if(order2) {
                            for(int col=0;col<vdata.size[dim2];col++) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        } else {
                            for(int col=vdata.size[dim2]-1;col>=0;col--) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        }
                    }
                } else {
                    for(int row=vdata.size[dim1]-1;row>=0;row--) {
                        if(order2) {
                            for(int col=0;col<vdata.size[dim2];col++) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        } else {
                            for(int col=vdata.size[dim2]-1;col>=0;col--) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        }
                    }
                }
            }
        } else {
            for(int frame=vdata.size[frameDim]-1;frame>=0;frame--) {
                if(order1) {
                    for(int row=0;row<vdata.size[dim1];row++) {
                        if(order2) {
                            for(int col=0;col<vdata.size[dim2];col++) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        } else {
                            for(int col=vdata.size[dim2]-1;col>=0;col--) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        }
                    }
                } else {
                    for(int row=vdata.size[dim1]-1;row>=0;row--) {
                        if(order2) {
                            for(int col=0;col<vdata.size[dim2];col++) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        } else {
                            for(int col=vdata.size[dim2]-1;col>=0;col--) {
                                vdata.grid[frame][row][col] = readFloat();
                            }
                        }
                    }
                }
            }
        }        
    }
    /**
     * Assembles four bytes in the current byteOrder; bytes past end of stream come back as 0, so a
     * truncated integer decodes from zero-filled bytes rather than throwing.
     */
    private int readInteger() throws IOException {
        //read 4 bytes
        for(int i=0;i<INTEGER_BYTE_COUNT;i++) {
            dataRecord4[i] = readByte(integerS);
        }
        
        return ByteBuffer.wrap(dataRecord4).order(byteOrder).getInt();
    }
    /**
     * Same as readInteger over eight bytes through dataRecord8.
     */
    private long readLong() throws IOException {
        //read 8 bytes
        for(int i=0;i<DOUBLE_BYTE_COUNT;i++) {
            dataRecord8[i] = readByte(longS);
        }
        return ByteBuffer.wrap(dataRecord8).order(byteOrder).getLong();
    }
    /**
     * Decodes an IEEE 754 single from four bytes in byteOrder, sharing dataRecord4 with
     * readInteger.
     */
    private float readFloat() throws IOException {
        for(int i=0;i<FLOAT_BYTE_COUNT;i++) {
            dataRecord4[i] = readByte(floatS);
        }
        return ByteBuffer.wrap(dataRecord4).order(byteOrder).getFloat();
    }
    /**
     * Eight-byte IEEE 754 double, sharing dataRecord8 with readLong.
     */
    private double readDouble() throws IOException {
        //read 8 bytes
        for(int i=0;i<DOUBLE_BYTE_COUNT;i++) {
            dataRecord8[i] = readByte(doubleS);
        }
        return ByteBuffer.wrap(dataRecord8).order(byteOrder).getDouble();
    }
    /**
     * At end of stream it prints the wanted type name and returns 0 instead of throwing, so
     * callers never see end of file as an exception.
     */
    private byte readByte(String wanted) throws IOException {
        int readen = input.read();
        if(readen == -1) {
            System.out.println("Error reading " + wanted);
            return (byte) 0;
        } 
        return (byte) readen;
    }
}
