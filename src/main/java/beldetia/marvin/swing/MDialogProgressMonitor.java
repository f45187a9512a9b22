package beldetia.marvin.swing;

public class MDialogProgressMonitor implements beldetia.marvin.util.MProgressMonitor {
}
