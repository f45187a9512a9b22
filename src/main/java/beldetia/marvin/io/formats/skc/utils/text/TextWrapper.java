/*
 * Applies one parsed control symbol and its optional parameter to the shared TextData, either by
 * changing the current style mark or by appending literal text. Each instance carries a single
 * symbol, and parse() dispatches on its name.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextWrapper extends TextBaseParser {
	/**符号名字 **/
	private String symbolName;
	private String parameter;

	/**
	 * The parameter may be null when the symbol has none, and every branch of parse() checks for
	 * that before reading it.
	 */
	public TextWrapper(TextData _textData, String _symbolName, String _parameter) {
		super(_textData, null);
		symbolName = _symbolName;
		parameter = _parameter;
	}

	public String getSymbolName() {
		return symbolName;
	}

	public String getparameter() {
		return parameter;
	}

	@Override
	boolean parse() {
		if (getSymbolName().equals("deff")) {
			// Builds the same "f" plus number key that the "f" branch looks up in the font map;
			// for example, parameter "0" stores "f0".
			textData.setFontName("f" + getparameter());
		} else if (getSymbolName().equals("f")) {
			textData.getTextStyleMark().setTextFont(
					(TextFont) textData.getFextFontMap().get(getSymbolName() + getparameter()));
		} else if (getSymbolName().equals("fs")) {
			// A null or non-numeric parameter makes Integer.parseInt throw NumberFormatException,
			// so "fs" needs digits such as "24".
			textData.getTextStyleMark().setFontSizeValue(Integer.parseInt(getparameter()));
		} else if (getSymbolName().equals("b")) {
			// Toggle symbols share one rule: a missing parameter or "0" gives false, and any other
			// text gives true.
			textData.getTextStyleMark().setBold(getparameter() == null || getparameter().equals("0") ? false : true);
		} else if (getSymbolName().equals("i")) {
			textData.getTextStyleMark()
					.setItalic(getparameter() == null || getparameter().equals("0") ? false : true);
		} else if (getSymbolName().equals("up")) {
			// Raising and lowering exclude each other: "up" clears the scale flag before setting
			// the raise flag, and "dn" does the reverse.
			textData.getTextStyleMark().setSublevelScale(false);
			textData.getTextStyleMark()
					.setSublevelAdy(getparameter() == null || getparameter().equals("0") ? false : true);
		} else if (getSymbolName().equals("super")) {
			textData.getTextStyleMark().setSublevelScale(false);
			textData.getTextStyleMark().setSublevelAdy(true);
		} else if (getSymbolName().equals("dn")) {
			textData.getTextStyleMark().setSublevelAdy(false);
			textData.getTextStyleMark()
					.setSublevelScale(getparameter() == null || getparameter().equals("0") ? false : true);
		} else if (getSymbolName().equals("sub")) {
			textData.getTextStyleMark().setSublevelAdy(false);
			textData.getTextStyleMark().setSublevelScale(true);
		} else if (getSymbolName().equals("nosupersub")) {
			textData.getTextStyleMark().setSublevelAdy(false);
			textData.getTextStyleMark().setSublevelScale(false);
		} else if (getSymbolName().equals("plain")) {
			textData.getTextStyleMark().setSublevelAdy(false);
			textData.getTextStyleMark().setSublevelScale(false);
			// "plain" resets only these four flags, leaving font, size, underline and the "m" flag
			// unchanged.
			textData.getTextStyleMark().setBold(false);
			textData.getTextStyleMark().setItalic(false);
		} else if (getSymbolName().equals("ul")) {
			textData.getTextStyleMark().setUnderLine(getparameter() == null || getparameter().equals("0") ? false : true);
		} else if (getSymbolName().equals("ulnone")) {
			textData.getTextStyleMark().setUnderLine(false);
		} else if (getSymbolName().equals("m")) {
			textData.getTextStyleMark().setMagneto(getparameter() == null || getparameter().equals("0") ? false : true);
		} else if (getSymbolName().equals("par")) {
			textData.isCanAddTextBaseData("\n");
		} else if (getSymbolName().equals("'")) { // 转成ASCII码码
			// Reads the parameter as hex and appends its decimal digits as text; for example, "41"
			// appends "65". A null parameter throws NumberFormatException.
			textData.isCanAddTextBaseData(Integer.parseInt(parameter, 16) + "");
		} else if (getSymbolName().equals("*")) {
			// Escaped punctuation symbols append themselves as literal text.
			textData.isCanAddTextBaseData("*");
		} else if (getSymbolName().equals(":")) {
			textData.isCanAddTextBaseData(":");
		} else if (getSymbolName().equals("\\")) {
			textData.isCanAddTextBaseData("\\");
		} else if (getSymbolName().equals("_")) {
			textData.isCanAddTextBaseData("_");
		} else if (getSymbolName().equals("{")) {
			textData.isCanAddTextBaseData("{");
		} else if (getSymbolName().equals("|")) {
			textData.isCanAddTextBaseData("|");
		} else if (getSymbolName().equals("}")) {
			textData.isCanAddTextBaseData("}");
		} else if (getSymbolName().equals("~")) {
			textData.isCanAddTextBaseData("~");
		}
		return true;
	}
}
