package beldetia.marvin.swing;

public class ImageFileFilter extends javax.swing.filechooser.FileFilter {
}
