/*
 * Builds and caches shaded sphere images for drawing atoms. modfunc must run first: it stores the
 * background colour, foreground colour, painter and magnification, clears the cache, and reads the
 * colouring scheme and set-colouring flag from the display options. getSomething then picks a
 * colour index from the atom's set, residue or element. On a cache miss it renders a disc into an
 * 8-bit indexed image whose palette blends the atom colour with the background or with white.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

public class Spacefill extends MarvinModule implements DispOptConsts {

    private Color bgcolor = null;
    private Color fgcolor = null;
    private MolPainter painter = null;
    private double mag = 1.0;

    /**
     * Images keyed by colour index; modfunc clears it because image size and palette depend on its
     * parameters.
     */
    private transient Image[] images = null;
    /**
     * Holds dispopts bits 0xc0, so it is 0, 64, 128 or 192.
     */
    private int colorScheme = 0;
    private boolean setColoringEnabled = true;
    
    public Spacefill() {
    }

    /**
     * Expects an array holding a MolAtom and a MoleculeGraph and returns null for any other
     * argument; also returns null when the radius rounds to zero.
     */
    public Object getSomething (Object par)  {
        
        if (par instanceof Object[] ) {
            Object[] pars = (Object[]) par;
            MolAtom matom = (MolAtom)pars[0];
            MoleculeGraph mol = (MoleculeGraph)pars[1];

            int setSeq = matom.getSetSeq();
            
            int cindex;
            if ((setSeq != 0) && setColoringEnabled) {
                // Set atoms use indices from 140 upward, so setSeq 1 gives 140, which lies past
                // the initial 139 slots and triggers growth.
                cindex = 140 + (setSeq - 1);
            } else {
                if (colorScheme == 192) {
                    // Masks the residue sequence to the range 0 to 127.
                    cindex = matom.getResidueSeq() & 0x7f;
                } else if (colorScheme == 128) {
                    cindex = matom.getResidueType();
                } else {
                    cindex = matom.getAtno();
                
                } 
            }

            if (images==null) {
                images = new Image[139];
            }
            
            if (cindex < 0) {
                cindex = 0;
            }
            // Grows by doubling once, for example from 139 to 278 slots for index 140.
            if (cindex >= images.length) {
                Image[] nimages = new Image[2*images.length];
                System.arraycopy(images, 0, nimages, 0, images.length);
                images = nimages;
            }
            if (images[cindex] == null) {
                Color ac = painter.getColor(matom, mol.getDocument());
                int mr=bgcolor.getRed(); 
                int mg=bgcolor.getGreen();
                int mb=bgcolor.getBlue();
                int l1=mr+mg+mb;

                int a1 = ac.getRed(); 
                int a2 = ac.getGreen();
                int a3 = ac.getBlue();
                int l2=a1+a2+a3;
                // palette fades from the atom colour towards the background or towards white
                boolean x = l1<l2;
                byte[] reds = new byte[256], greens = new byte[256], blues = new byte[256];
                for (int i=0; i<256; i++) {
                    // a runs from 0 to 255/256, so the last entry stops just short of the target
                    // colour.
                    double a=((double)i)/256;
                    if (x) {
                        reds[i] = (byte)(a1+(mr-a1)*a+0.5);
                        greens[i] = (byte)(a2+(mg-a2)*a+0.5);
                        blues[i] = (byte)(a3+(mb-a3)*a+0.5);
                    } else {
                        reds[i] = (byte)(255+(a1-255)*a+0.5);
                        greens[i] = (byte)(255+(a2-255)*a+0.5);
                        blues[i] = (byte)(255+(a3-255)*a+0.5);
                    }
                }

                // The last argument makes palette index 0 transparent, so pixels left at 0 outside
                // the disc are not drawn.
                IndexColorModel cmodel = new IndexColorModel(8, 256, reds, greens, blues, 0);
                
                

                double ar;
                // The residue schemes 128 and 192 use a fixed radius of 1.5; the other schemes use
                // the element's covalent radius.
                if (colorScheme > 64) {
                    ar = 1.5;
                } else {
                    ar = MolAtom.covalentRadiusOf(matom.getAtno(),1);
                }
                ar = mag * ar;
                // For example mag 10 and radius 1.5 give rad 15 and a 30 by 30 image.
                int rad = (int)(ar+0.5);
                int dim = 2*rad;
                if (dim==0)
                    return null;
                byte[] b8i = new byte[dim*dim];
                // highlight centre is shifted by a third of the radius
                int cx = rad/3, cy = cx;
                int r2 = rad*rad;
                for (int xx=(-rad+1); xx<=rad; xx++) {
                    int ma = (int)(Math.sqrt(r2-xx*xx)+0.5);
                    int off = dim*(rad+xx) + rad-ma;
                    for (int yy=(-ma); yy<ma; yy++) {
                        // br is the distance from a highlight point offset by a third of the
                        // radius; brightness index 175*br/rad rises away from it, and 0 is bumped
                        // to 1 to stay opaque.
                        int br = (int)(Math.sqrt((yy+cy)*(yy+cy)+(xx+cx)*(xx+cx)) + 0.5);
                        b8i[off++] = br<=0 ? (byte)1 : (byte)(175*br/rad);
                    }
                }
                Image mimg = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(dim, dim, cmodel, b8i, 0, dim));
                images[cindex] = mimg;
            }
            return images[cindex];
        }
        
        return null;
    }
    
    /**
     * Expects an array of background Color, foreground Color, MolPainter and a Double
     * magnification.
     */
    public Object modfunc(Object param) {
        Object[] pars = (Object[])param;
        this.bgcolor = (Color) pars[0];
        this.fgcolor = (Color) pars[1];
        this.painter = (MolPainter) pars[2];
        this.mag = ((Double)pars[3]).doubleValue();
        images = null;
        int dispopts = painter.getCommon().getDispopts();
        int rdisp = dispopts & 0xc0;
        colorScheme = rdisp;
        // Bit 0x100 of the display options turns on colouring by atom set.
        setColoringEnabled = ((dispopts & 0x100) != 0);

        return null;
    }
    
}
