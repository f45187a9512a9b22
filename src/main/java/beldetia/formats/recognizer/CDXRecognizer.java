/*
 * Treats a line as CDX only when it starts with the CDX header and the next four characters equal
 * 4, 3, 2, 1; otherwise it removes cdx.
 */
package beldetia.formats.recognizer;

public class CDXRecognizer extends Recognizer {
	private boolean needsMore;
	
	public CDXRecognizer(String data) {
		needsMore = true;
	}
	
	@Override
	public void tryToRecognize(String line, int row, RecognizerList list) {
		if (!line.startsWith("VjCD0100")) {
			list.remove("cdx");
			needsMore = false;
		} else {
			char ac[] = line.toCharArray();
			// Position i must hold 12 - i, so positions 8 through 11 expect 4, 3, 2, 1.
			for (int i = 8; i < 12; i++)
				if ((byte) ac[i] != 12 - i) {
					list.remove("cdx");
					needsMore = false;
					return;
				}

			list.removeAllExcept("cdx");
			needsMore = false;
		}
	}

	@Override
	public boolean needsMore() {
		return needsMore;
	}
	
}
