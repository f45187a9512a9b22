package beldetia.marvin.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * This tool compares two image files and shows them as a file
 * 
 * Usage: ImageCompare image1 image2
 * 
 */
public class ImageCompare {
	public static void main(String[] args) {

		// Check if the arguments are correct
		if (args.length < 2 || args[0].equals("--help")) {
			// With bad arguments the tool only prints a message; it does not exit with an error
			// code.
			System.out.println("Bad arguments, 2 image file name is required with full path.");
			return;
		}

		File fileOne = new File(args[0]);
		File fileTwo = new File(args[1]);

		// A missing file is only reported here; the later read then fails and its stack trace is
		// printed.
		if (!fileOne.exists()) {
			System.out.println("First image file does not exist: " + fileOne.getPath());
		}

		if (!fileTwo.exists()) {
			System.out.println("Second image file does not exist: " + fileTwo.getPath());
		}

		// Do the comparison
		try {
            compareAndMaskWithDifference(fileOne, fileTwo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Compares two image files and if there are differences it saves the difference of the two as
     * a file in picture format. The file name can be passed as method argument.
     * Returns true if images are same.
	 */
	public static boolean compareAndSaveDifference(File fileOne, File fileTwo, String fromname, String ext) throws Exception {
		
		// Get difference of two files
        BufferedImage img = compare(fileOne, fileTwo);

		// Save image showing the difference
		if (img != null) {

			boolean saved = false;
			int i = 1;
			// Probes name1, name2 and so on, and writes to the first name that does not exist, so
			// older outputs are never overwritten. The file is always PNG, whatever ext says.
			while (!saved) {
				File newFile = new File(fromname + i + ext);
				if (!newFile.exists()) {
					saved = true;
					//Save image to a new file
					ImageIO.write(img, "png", newFile);
					System.out.println("Image file showing differences is saved as " + newFile.getPath());
				}
				i++;
			}
		}
        // return true if images are same
        return (img == null);
	}

    /**
	 * Compares two image files and if there are differences it saves the difference of the two as
     * a file in picture format
     * Returns true if images are same.
	 */
	public static boolean compareAndSaveDifference(File fileOne, File fileTwo) throws Exception {
		// The output sits beside fileOne, named "diff" plus the extension of fileOne. A path with
		// no '.' makes substring(-1) throw.
		return compareAndSaveDifference(fileOne, fileTwo, fileOne.getParent() + System.getProperty("file.separator")
                + "diff", fileOne.getPath().substring(fileOne.getPath().lastIndexOf(".")));
	}


	/**
	 * Compares two image files and if there are differences it saves the difference of the two as
     * a file in picture format by masking. Only difference is shown and other the image is colored
     * black on that image file. The file name can be passed as method argument.
     * Returns true if images are same.
	 */
	public static boolean compareAndMaskWithDifference(File fileOne, File fileTwo, String fromname, String ext) throws Exception {

		// Get difference of two files
        BufferedImage img = compare(fileOne, fileTwo);

		// Save image showing the difference
		if (img == null) {
            return true;
        } else {
            // Only pixels that differ keep the colours of fileOne; all other pixels become black.
            BufferedImage retImg = maskFile(fileOne, img);

			boolean saved = false;
			int i = 1;
			while (!saved) {
				File newFile = new File(fromname + i + ext);
				if (!newFile.exists()) {
					saved = true;
					//Save image to a new file
					ImageIO.write(retImg, "png", newFile);
					System.out.println("Image file showing differences is saved as " + newFile.getPath());
				}
				i++;
			}
        }
        return false;

	}

    /**
	 * Compares two image files and if there are differences it saves the difference of the two as
     * a file in picture format by masking. Only difference is shown and other the image is colored
     * black on that image file.
     * Returns true if images are same.
	 */
	public static boolean compareAndMaskWithDifference(File fileOne, File fileTwo) throws Exception {
		return compareAndMaskWithDifference(fileOne, fileTwo, fileOne.getParent() + System.getProperty("file.separator")
                + "mask", fileOne.getPath().substring(fileOne.getPath().lastIndexOf(".")));
	}


	/**
	 * Compares two image files and returns them as a file in picture format
	 */
	public static BufferedImage compare(File fileOne, File fileTwo) throws Exception {

		// Load images
		BufferedImage img1 = ImageIO.read(fileOne);
		BufferedImage img2 = ImageIO.read(fileTwo);

		// Only a warning is printed; a null image then fails in compare with a
		// NullPointerException.
		if (img1 == null || img2 == null) {
			System.out.println("Image read failed, unrecognized image format.");
		}

        return compare(img1, img2);
    }

    public static BufferedImage compare(BufferedImage img1, BufferedImage img2) {

		// Determine dimension of each image to check compatibility
		int width = img1.getWidth();
		int height = img1.getHeight();
		// The sizes are only warned about. The pixels of img1 set the bounds, so a smaller img2
		// makes getRGB throw.
		if (width != img2.getWidth() || height != img2.getHeight()) {
			System.out.println("Warning: Images are not the same size.");
		}

		// Generate arry of values of each pixel of img1
		System.out.print("Comparing images...");
		int[] one = new int[width * height];
		img1.getRGB(0, 0, width, height, one, 0, width);

		// Generate arry of values of each pixel of img2
		int[] two = new int[width * height];
		img2.getRGB(0, 0, width, height, two, 0, width);

		// Count differences between the two images
        int count = 0;
		// The comparison is of exact ARGB values, so alpha-only differences count as differences.
		for (int x = 0; x < width * height; x++) {
			if (one[x] != two[x]) {
				count++;
			}
		}
		System.out.println("done.");

		//Save parameters of 3rd image showing differences
		if (count == 0) {
			System.out.println("Images are completely the same.");
			return null;
		}
		else {
			// The result is a percentage of all pixels, for example 50 differing pixels in 100x100
			// gives 0.5%.
			System.out.println("Difference: " + (float)count / (width * height * 0.01) + "%");
		} 

		System.out.print("Writing difference to image file...");
		int[] difference_info = new int[width * height];
		for (int x = 0; x < width * height; x++) {
			if (one[x] != two[x]) {
				difference_info[x] = 0xFFFFFFFF; // white (with full alpha)
			} else {
				difference_info[x] = 0xFF000000; // black
			}
		}

		// Write differences to the new image
		BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		newImage.setRGB(0, 0, width, height, difference_info, 0, width);
		System.out.println("done.");

		return(newImage);
	}

    public static BufferedImage maskFile(File fileOne, BufferedImage mask) throws Exception {
        // Load images
		BufferedImage img1 = ImageIO.read(fileOne);

		if (img1 == null) {
			System.out.println("Image read failed, unrecognized image format.");
		}
        
        return maskFile(img1, mask);
    }

    public static BufferedImage maskFile(BufferedImage img1, BufferedImage mask) {

		// Determine dimension of each image to check compatibility
		int width = img1.getWidth();
		int height = img1.getHeight();

		System.out.print("Masking image...");
		int[] one = new int[width * height];
		img1.getRGB(0, 0, width, height, one, 0, width);

		// Generate arry of values of each pixel of mask
		int[] two = new int[width * height];
		mask.getRGB(0, 0, width, height, two, 0, width);

		int[] retarr = new int[width * height];
		for (int x = 0; x < width * height; x++) {
			// Only pure opaque white in the mask, as compare writes it, lets the source pixel
			// through.
			if (two[x] == 0xFFFFFFFF) {
				retarr[x] = one[x];
			} else {
				retarr[x] = 0xFF000000; // black
			}
		}

		// Write differences to the new image
		BufferedImage retImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		retImage.setRGB(0, 0, width, height, retarr, 0, width);
		System.out.println("done.");
        
        return retImage;
    }

}
