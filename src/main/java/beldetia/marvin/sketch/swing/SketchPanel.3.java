package beldetia.marvin.sketch.swing;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import beldetia.util.NetUtil;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
    private SketchCanvas sketchCanvas = null;
    /**
     * Cached group creation module, created on first use in doCreateGroup.
     */
    private CallbackIface groupCreationDialogHandler = null;

    public void doOpen() {
        beginHourglass();
        try {
            openMolfile(null, null);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Imports a structure from an image or document through OSRA. Rescales the view only when the
     * editor was empty before the import and the new drawing is larger than the canvas.
     */
    public void doOpenImage() {
        beginHourglass();
        try {
            MolEditor ed = getEditor();
            boolean wasempty = false;
            // With no editor, wasempty stays false, so ed is never dereferenced below.
            if (ed != null) {
                wasempty = ed.getMol() == null;
                if (!wasempty) {
                    wasempty = ed.getMol().isEmpty();
                }
            }
            openImageFileWithOsra();
            if (wasempty) {
                Rectangle rect = ed.getPainter().getBoundsFor(ed.getDocument(), 28.0);
                Dimension d = sketchCanvas.getSize();
                if ((rect.width > d.width) || (rect.height > d.height)) {
                    autoScale();
                }
            }
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Runs OSRA on the given file and loads its SDF output into the sketcher. Returns without
     * doing anything for a null or missing file, and shows a message instead of throwing when the
     * OSRA location cannot be resolved.
     */
    private final void callOsraExe(File file) throws IOException, InterruptedException {
        String osraPath = null;
        if (file == null || !file.exists()) {
            return;
        }
        String osName = System.getProperty("os.name");
        InputStreamReader isreader = null;
        BufferedReader br = null;
        String executeOsra = null;
        String osraExePath = null;
        // On Windows the OSRA variable is read by asking the shell to echo it. Windows 95, 98 and
        // ME get command.com and other versions get cmd.
        if (osName.startsWith("Windows")) {
            String echoOsra;
            if (osName.indexOf("95") >= 0 || osName.indexOf("98") >= 0 || osName.indexOf("ME") >= 0) {
                echoOsra = "command.com /C \"echo %OSRA%\"";
                executeOsra = "command.com /C osra.bat -f sdf \"" + file.getAbsolutePath() + "\"";
            } else {
                echoOsra = "cmd /C \"echo %OSRA%\"";
                executeOsra = "cmd /C osra.bat -f sdf \"" + file.getAbsolutePath() + "\"";
            }
            Process process = Runtime.getRuntime().exec(echoOsra);
            InputStream inputstream = process.getInputStream();
            isreader = new InputStreamReader(inputstream);
            br = new BufferedReader(isreader);
            String path = br.readLine();
            // An empty first line of the echo output is treated the same as no output.
            if (path == null || path.length() < 1) {
                path = null;
            }
            process.waitFor();
            try {
                br.close();
                isreader.close();
                inputstream.close();
            } catch (Exception ex) {
            }
            osraPath = path;
        } else if (Environment.LINUX || Environment.MACOS) {
            osraPath = System.getenv("OSRA");
            if (osraPath == null || osraPath.length() <= 0 || osraPath.equals("null")) {
                osraPath = null;
            }
            executeOsra = "bash -c \"./osra -f sdf " + file.getAbsolutePath() + "\"";
        }
        // A path shorter than 3 characters is rejected as not set.
        if (osraPath == null || osraPath.length() < 3) {
            JOptionPane.showMessageDialog(this, "OSRA environment variable is not set properly");
            return;
        }
        // A trailing separator is added so the executable name can be appended, e.g. "/opt/osra"
        // becomes "/opt/osra/osra".
        if (!osraPath.endsWith(System.getProperty("file.separator"))) {
            osraPath = osraPath + System.getProperty("file.separator");
        }
        if (Environment.MSWINDOWS) {
            osraExePath = osraPath + "osra.bat";
        } else {
            osraExePath = osraPath + "osra";
        }
        File f = new File(osraExePath);
        if (!f.exists()) {
            JOptionPane.showMessageDialog(this, "OSRA executable can not be found at\n" + osraExePath);
            return;
        }
        // executeOsra is only assigned in the Windows and Linux/macOS branches.
        if (executeOsra != null) {
            Runtime r = Runtime.getRuntime();
            Process process = null;
            if (Environment.MSWINDOWS) {
                // The process runs with the OSRA directory as its working directory. On Windows
                // osra.bat is started through cmd, elsewhere the executable is started directly.
                process = r.exec(new String[]{"cmd", "/c", "osra.bat -f sdf \"" + file.getAbsolutePath() + "\""}, null, new File(osraPath));
            } else {
                process = r.exec(new String[]{osraExePath, "-f", "sdf", file.getAbsolutePath()}, null, new File(osraPath));
            }
            final InputStream stderr = process.getErrorStream();
            InputStream inputstream = process.getInputStream();
            // drains the error output of OSRA in parallel, so the process does not block
            Thread errorGobbler = new Thread() {
                @Override
                public void run() {
                    try {
                        InputStreamReader esreader = new InputStreamReader(stderr);
                        BufferedReader ebr = new BufferedReader(esreader);
                        String errLine;
                        while ((errLine = ebr.readLine()) != null) {
                            System.err.println(errLine);
                        }
                        try {
                            ebr.close();
                            esreader.close();
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex2) {
                    }
                }
            };
            errorGobbler.start();
            // Output lines are joined with "\n" and no newline follows the last line.
            String sdf = "";
            InputStreamReader isreader2 = new InputStreamReader(inputstream);
            BufferedReader br2 = new BufferedReader(isreader2);
            String line = br2.readLine();
            while (line != null) {
                sdf = sdf + line;
                line = br2.readLine();
                if (line != null) {
                    sdf = sdf + "\n";
                }
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(sdf.getBytes());
            MolImporter importer = new MolImporter(bais, "sdf");
            // A one-element array because molLoaded takes an array. Every further SDF record is
            // fused into the first molecule, which is recleaned after each fuse.
            Molecule[] mols = {null};
            try {
                mols[0] = importer.read();
                if (mols[0] != null) {
                    Molecule openedmol;
                    while ((openedmol = importer.read()) != null) {
                        mols[0].fuse(openedmol);
                        mols[0].clean(2, null);
                    }
                }
            } catch (MolFormatException mex) {
            }
            // Waiting happens only after stdout has been read to the end. The error stream is
            // drained by the thread above, so neither pipe can fill up.
            process.waitFor();
            prepareMol(mols[0]);
            molLoaded(mols, 0L);
            sketchCanvas.getEditor().setDocumentEdited();
            try {
                stderr.close();
                br2.close();
                isreader2.close();
                inputstream.close();
            } catch (Exception ex3) {
            }
        }
    }

    /**
     * Lets the user pick a file and runs OSRA on it. Any Throwable, including IO and interrupt
     * failures, ends in a message dialog with hints rather than propagating.
     */
    public final void openImageFileWithOsra() {
        boolean isImageFileImported = true;
        try {
            JFileChooser fc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
            fc.addChoosableFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "PS and PDF files (*.ps, *.pdf)";
                }

                @Override
                public boolean accept(File file2) {
                    if (file2.isDirectory()) {
                        return true;
                    }
                    String name = file2.getName();
                    if (name.endsWith(".ps") || name.endsWith(".pdf")) {
                        return true;
                    }
                    return false;
                }
            });
            fc.addChoosableFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "Image files (*.bmp, *.png, *.jpg, *.gif)";
                }

                @Override
                public boolean accept(File file2) {
                    if (file2.isDirectory()) {
                        return true;
                    }
                    String name = file2.getName();
                    if (name.endsWith(".bmp") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
                        return true;
                    }
                    return false;
                }
            });
            int returnVal = fc.showOpenDialog(this);
            // 0 is JFileChooser.APPROVE_OPTION. Cancel and error do nothing.
            if (returnVal == 0) {
                if (fc.getSelectedFile().getName().endsWith(".ps") || fc.getSelectedFile().getName().endsWith(".pdf")) {
                    // This flag only chooses which hint the error message shows.
                    isImageFileImported = false;
                }
                callOsraExe(fc.getSelectedFile());
                // The working directory is stored only when callOsraExe returned without throwing.
                userSettings.setSketchLoadWorkingDir(fc.getSelectedFile().getAbsolutePath());
            }
        } catch (Throwable ex) {
            String errMsg = "An error occured in the OSRA software\nThe problem can be one of the following common problems:\n- OSRA can not open small images, and molecules (less than 6 atoms)\n";
            if (isImageFileImported) {
                errMsg = errMsg + "- OSRA can not open all image file types perfectly, in some cases conversion to png file format helps\n";
            } else {
                errMsg = errMsg + "- to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed\n";
            }
            JOptionPane.showMessageDialog(this, errMsg);
            ex.printStackTrace();
        }
    }

    public void doPasteImage() {
    }

    /**
     * Searches the current molecule on chemicalize.org. Does nothing when the panel has neither a
     * parent dialog nor a parent frame.
     */
    public void doOpenWithChemicalizeOrg() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in Chemicalize");
            return;
        }
        String searchURL = null;
        RadioChooserDialog dialog = null;
        List<String> buttons = new ArrayList<>();
        buttons.add("Exact search (with properties)");
        buttons.add("Substructure search");
        buttons.add("Similarity search (>50%)");
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(null, buttons, getParentDialog(), "Search in chemicalize.org", true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(null, buttons, getParentFrame(), "Search in chemicalize.org", true);
        }
        if (dialog == null) {
            return;
        }
        dialog.open();
        if (!dialog.isCanceled()) {
            int selectedButton = dialog.getSelectedIndex();
            // Index 0 is exact search and 1 is substructure search. Any other index falls through
            // to similarity search.
            if (selectedButton == 0) {
                searchURL = "http://www.chemicalize.org/?mol=" + getMol().toFormat("smiles") + "&source=marvin";
            } else if (selectedButton == 1) {
                searchURL = "http://www.chemicalize.org/search/#m=" + getMol().toFormat("smiles") + "/t=s/h=0";
            } else {
                searchURL = "http://www.chemicalize.org/search/#m=" + getMol().toFormat("smiles") + "/t=t/h=0";
            }
            try {
                NetUtil.openURL(searchURL);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Error during opening chemicalize.org in default browser");
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a PubChem search for the current molecule. The dialog choice selects the search type,
     * and unknown choices use the same type as choice 0.
     */
    public void doOpenWithPubChem() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in PubChem");
            return;
        }
        try {
            String searchURL = null;
            PubChemDialog dialog = null;
            if (getParentDialog() != null) {
                dialog = new PubChemDialog(getParentDialog(), "Search in PubChem", true);
            } else if (getParentFrame() != null) {
                dialog = new PubChemDialog(getParentFrame(), "Search in PubChem", true);
            }
            dialog.open();
            if (!dialog.isCanceled()) {
                switch (dialog.getChoice()) {
                    case 0:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=fs";
                        break;
                    case 1:
                        // For similarity search the percentage chosen in the dialog is sent as the
                        // search type value.
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=" + dialog.getPercentage();
                        break;
                    case 2:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=subsch";
                        break;
                    case 3:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=supsch";
                        break;
                    default:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=fs";
                        break;
                }
                NetUtil.openURL(searchURL);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
            e.printStackTrace();
        }
    }

    /**
     * Looks the SMILES up with a form POST over a plain socket on port 80, then opens the page of
     * the first ID returned.
     */
    public void doOpenWithChemSpider() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in ChemSpider");
            return;
        }
        try {
            String data = URLEncoder.encode("query", "UTF-8") + "=" + URLEncoder.encode(getMol().toFormat("smiles"), "UTF-8");
            String data2 = data + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode("YOUR_CHEMSPIDER_TOKEN", "UTF-8");
            String hostname = "www.chemspider.com";
            int port = 80;
            InetAddress addr = InetAddress.getByName(hostname);
            Socket sock = new Socket(addr, port);
            String path = "/Search.asmx/SimpleSearch";
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF8"));
            wr.write("POST " + path + " HTTP/1.0\r\n");
            // Content-Length uses the string length. This equals the byte count because
            // URL-encoded data is ASCII.
            wr.write("Content-Length: " + data2.length() + "\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            wr.write("\r\n");
            wr.write(data2);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            String line = null;
            boolean isFound = false;
            // Lines are skipped until the line that opens the ID array. The ID is read from the
            // line after it.
            while (!isFound && (line = rd.readLine()) != null) {
                if (line.startsWith("<ArrayOfInt")) {
                    isFound = true;
                }
            }
            if (isFound) {
                String line2 = rd.readLine();
                if (line2 != null && line2.startsWith("  <int>")) {
                    // Drops the 7-character prefix "  <int>" and the 6-character suffix "</int>",
                    // e.g. "  <int>2157</int>" gives 2157. A non-numeric value ends in the catch
                    // below.
                    int intId = Integer.parseInt(line2.substring(7, line2.length() - 6));
                    NetUtil.openURL("http://www.chemspider.com/Chemical-Structure." + intId + ".html");
                } else {
                    JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
                }
            } else {
                JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
            }
            wr.close();
            rd.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening ChemSpider in default browser");
            e.printStackTrace();
        }
    }

    /**
     * Closes the window when closing is enabled, otherwise transfers. The "transfer" event is
     * fired in both cases.
     */
    public void doTransfer() {
        if (isCloseEnabled()) {
            doCloseImpl(true);
        } else {
            transfer(true);
        }
        forwardEvent("transfer");
    }

    public void doClose() {
        doCloseImpl(false);
        forwardEvent("close");
    }

    /**
     * Window mode is only left when the exit is not canceled.
     */
    private void doCloseImpl(boolean allowDiscard) {
        beginHourglass();
        try {
            if (!isExitCanceled()) {
                setWinmode(false, allowDiscard);
            }
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Fires ACTION_PERFORMED (1001) with a fresh menu item named after the command, so listeners
     * see the same name as a menu action.
     */
    private void forwardEvent(String command) {
        JMenuItem item = new JMenuItem();
        item.setName(command);
        fireActionEvent(new ActionEvent(item, 1001, command));
    }

    public void doSave() {
        MolEditor ed = sketchCanvas.getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "save", ed.getMol(), ed.getPainter(), false);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doSaveAs() {
        MolEditor ed = getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "saveAs", ed.getMol(), ed.getPainter(), false);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Printing runs on its own thread so the UI is not blocked. endHourglass is not called in this
     * method.
     */
    public void doPrint() {
        beginHourglass();
        new Thread() {
            @Override
            public void run() {
                SketchPanel.this.startPrint();
            }
        }.start();
    }

    public void doUndo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    public void doRedo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    public void doCut() {
        beginHourglass();
        try {
            clipboardOp(3);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Reset and refit run under the same lock as the deletion, so they see its result.
     */
    public void doDeleteSelection() {
        beginHourglass();
        try {
            synchronized (getMolPanelLock()) {
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
        } catch (SecurityException cc) {
            cc.printStackTrace();
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Menus are updated after the lock is released.
     */
    public void doSelectAll() {
        synchronized (getMolPanelLock()) {
            pressButton(false);
            sketchCanvas.selectAll();
        }
        updateSketcherMenus();
    }

    public void doHflip() {
        doFlip(16);
    }

    public void doVflip() {
        doFlip(17);
    }

    public void doGroupFlip() {
        doFlip(30);
    }

    public void doCanvasFlip() {
        doFlip(31);
    }

    /**
     * The code is passed unchanged to MolEditor.edit, then the canvas is repainted and refit.
     */
    private void doFlip(int v) {
        MolEditor ed = getEditor();
        ed.edit(v);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doMirror(int v) {
        MolEditor ed = getEditor();
        ed.edit(v);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    /**
     * The selection 3D rotation mode is set only when the merge edit reports success.
     */
    public void doDirected3DMerge() {
        backToSketching(false);
        if (getEditor().edit(35)) {
            setSketchMode(getLastSelectSM(), false, false, false, true);
            doSetSelection3DRotationMode(5);
            repaint();
        }
    }

    public void doPlane3D() {
        backToSketching(false);
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    /**
     * The group creation module is loaded once and cached. The panel is handed over only on that
     * first load, and "show" is sent last so it sees the group type and mode already set.
     */
    public void doCreateGroup(int groupType) {
        MolEditor curEditor = getEditor();
        beginHourglass();
        try {
            CallbackIface groupCreationDialog = this.groupCreationDialogHandler;
            if (groupCreationDialog == null) {
                groupCreationDialog = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                groupCreationDialog.callback("setSketchPanel", this);
                this.groupCreationDialogHandler = groupCreationDialog;
            }
            groupCreationDialog.callback("groupType", groupType);
            groupCreationDialog.callback("mode", "create");
            groupCreationDialog.callback("show", curEditor.getMol());
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doEditSgroup(Object sgroup) {
        doSgroupAction("editSgroup", sgroup);
    }

    public void doMergeBrackets() {
        MolEditor curEditor = getEditor();
        curEditor.mergeBrackets();
        sketchCanvas.repaint();
    }

    public void doExpandSgroup(Object sgroup) {
        doSgroupAction("expandSgroup", sgroup);
    }

    public void doContractSgroup(Object sgroup) {
        doSgroupAction("contractSgroup", sgroup);
    }

    public void doUngroupSgroup(Object sgroup) {
        doSgroupAction("ungroupSgroup", sgroup);
    }

    public void doRemoveSgroup(Object sgroup) {
        doSgroupAction("removeSgroup", sgroup);
    }

}
