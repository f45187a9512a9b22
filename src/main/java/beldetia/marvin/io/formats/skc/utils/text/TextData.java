package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of parsing an RTF text: the font table, the current style and the runs of text
 * read so far.
 */
public class TextData {

    private final Map<String, TextFont> fontMap = new HashMap<String, TextFont>();
    private TextStyleMark textStyleMark = new TextStyleMark();
    private final List<TextBaseData> textBaseDataList = new ArrayList<TextBaseData>();
    private String fontName;

    /** Sets the default font (the key of the font table, e.g. "f0"). */
    public void setFontName(String name) {
        fontName = name;
        TextFont f = fontMap.get(name);
        if (f != null && textStyleMark.getTextFont() == null) {
            textStyleMark.setTextFont(f);
        }
    }

    public String getFontName() {
        return fontName;
    }

    /** The current style, changed by the control words. */
    public TextStyleMark getTextStyleMark() {
        return textStyleMark;
    }

    /** The font table: "f0", "f1" ... to fonts. */
    public Map<String, TextFont> getFextFontMap() {
        return fontMap;
    }

    /**
     * Adds text in the current style: to the last run if it has the same style, otherwise to a
     * new run.
     * @return true
     */
    public boolean isCanAddTextBaseData(String text) {
        if (text == null || text.length() == 0) {
            return true;
        }
        if (textStyleMark.getTextFont() == null && fontName != null) {
            textStyleMark.setTextFont(fontMap.get(fontName));
        }
        TextBaseData last = textBaseDataList.isEmpty() ? null
                : textBaseDataList.get(textBaseDataList.size() - 1);
        if (last == null || !last.getTextStyleMark().sameStyle(textStyleMark)) {
            last = new TextBaseData(textStyleMark.copy());
            textBaseDataList.add(last);
        }
        last.append(text);
        return true;
    }

    public List<TextBaseData> getTextBaseDataList() {
        return textBaseDataList;
    }
}
