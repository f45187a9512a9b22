package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The callback class for the operation of creating image in the plugin framework.
 */
public class CreateImage implements CallbackIface{

    public CreateImage(){
    }
    
/*------------------------------------------------------------------------------*/
/* Callback implementation                                                      */
/*------------------------------------------------------------------------------*/

   /**
    * Creates an image of the given size filled with the given background color.
    * @param call the String key of the operation
    * @param data the data for the operation: the size and the background color
    * @return the Image containing the drawing
    */
    public Object callback(String call, Object data){
        Object[] params = (Object[]) data;
        Dimension pref = (Dimension) params[0];
        int bg = ((Integer) params[1]).intValue();
        return createBackground(pref.width, pref.height, bg);
    }
    
   /**
    * Creates an ARGB image filled row by row with the background color
    * @param pictWidth the width of the drawing
    * @param pictHeight the height of the drawing
    * @param backgroundColor the color of the background
    * @return the Image containing the drawing
    */
    private Image createBackground(int pictWidth, int pictHeight, int backgroundColor){
        // One row is filled once and copied to every row, which is cheaper than setting each pixel
        // separately.
        int[] raster = new int[pictWidth];
        for(int i=0; i<raster.length; i++){
            raster[i]=backgroundColor;
        }
        // Any non-positive width or height makes the BufferedImage constructor throw
        // IllegalArgumentException.
        BufferedImage ret = new BufferedImage(pictWidth, pictHeight, BufferedImage.TYPE_INT_ARGB);
        for(int l=0; l<pictHeight; l++){
            ret.setRGB(0, l, pictWidth, 1, raster, 0 , pictWidth);
        }
        return ret;  
    }

}
