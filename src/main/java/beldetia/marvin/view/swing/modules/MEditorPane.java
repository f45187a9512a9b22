/*
 * A JEditorPane that can be shrunk to zero width and whose copy puts the selection on the
 * clipboard as plain text. For HTML documents the selected range is first written out as HTML,
 * passed through NameConverter and parsed into a fresh document, whose text without markup is what
 * gets copied.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.util.text.NameConverter;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class MEditorPane extends JEditorPane {
    private static final long serialVersionUID = 2577013607468382768L;

    @Override
    public Dimension getMinimumSize() {
    	Dimension dim = super.getMinimumSize();
    	// Only the width is zeroed, so a container may squeeze the pane horizontally while the
    	// height limit stays intact.
    	dim.width = 0;
    	return dim;
    }

    @Override
	public void copy() {
		try {
			int sel_start = -1;
			int sel_end = -1;
			String smpl_txt=null;
			String html_txt=null;
			
			Caret c = getCaret();
			int dot = c.getDot();
			int mark = c.getMark();
			// Dot and mark can come in either order; for dot 10 and mark 4 the range is 4 to 10,
			// length 6.
			sel_start = Math.min(dot, mark);
			sel_end = Math.max(dot, mark);
			// An empty selection copies nothing and leaves the clipboard as it was.
			if (sel_start != sel_end){
				Document doc = getDocument();
				
				/*get the selected part as HTML text:*/
				if (doc instanceof HTMLDocument){
					HTMLDocument hdoc = (HTMLDocument) doc;
					HTMLEditorKit hek = new HTMLEditorKit();
					StringWriter sw = new StringWriter();
					try{
						// Writes only the selected range as HTML; if that fails, the raw text of
						// the range is used instead.
						hek.write(sw, hdoc, sel_start, sel_end-sel_start);
						html_txt = sw.toString();
					}
					catch (IOException e){
						html_txt =
						doc.getText(sel_start, sel_end-sel_start);
					}
				}
				
				// Parsing the converted HTML into a new document and reading its text drops the
				// tags; if parsing fails, the HTML string itself is copied.
				try {
					StringReader sr = new StringReader(
						                          NameConverter.convertToSimpleText(html_txt));
					HTMLEditorKit hek = new HTMLEditorKit();
					HTMLDocument hdoc = (HTMLDocument)hek.createDefaultDocument();
					hek.read(sr, hdoc, 0);
						smpl_txt = hdoc.getText(0, hdoc.getLength());
				} catch (IOException e) {
					smpl_txt = html_txt;
				}
				ClipboardHandler.putStringToClipboard(smpl_txt);
			}
		} catch (BadLocationException e) {}
		
	}
}
