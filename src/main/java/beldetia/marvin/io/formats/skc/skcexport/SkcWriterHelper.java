/*
 * Encodes primitive values and tagged blocks into an skc byte stream. A block starts with a tag
 * from outputSpecialFlag, usually followed by a short length equal to the payload byte count plus
 * 2, then the payload. outputShortData and outputIntData emit the unshifted low-order part of a
 * value first. Text blocks are written as head, per-style body, then per-character tail, and the
 * head's length must match what the body and tail write. Every write failure surfaces as a
 * RuntimeException wrapping the IOException.
 */
package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.text.TextStyleMark;
import beldetia.marvin.io.formats.skc.utils.text.TextUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class SkcWriterHelper {
    private static final byte PZ_BYTE_VALUE = (byte) 0;
    private static final byte PO_BYTE_VALUE = (byte) 1;
    private static final byte PT_BYTE_VALUE = (byte) 2;
    /**
     * Serves both as the tag in outputFeatureFlagData and as a length base: a one-byte payload
     * plus 2 gives 3.
     */
    private static final byte BASIC_BYTE_VALUE = (byte) 3;
    private static final byte PF_BYTE_VALUE = (byte) 4;
    private static final byte PFV_BYTE_VALUE = (byte) 5;

    private OutputStream os;

    public SkcWriterHelper(OutputStream os) {
        this.os = os;
    }

    /**
     * 将类型为 byte 的数据写到输出流中
     */
    protected final void outputByteData(byte value) {
        baseOutput(value);
    }

    /**
     * 将类型为 boolean 的数据写到输出流中
     */
    protected final void outputBooleanData(boolean b) {
        try {
            // One byte, 1 or 0, matching the size 1 that getIntValueByType counts for Boolean.
            os.write(b ? 1 : 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将类型为 char 的数据写到输出流中
     */
    protected final void outputCharArrayData(char[] data) {
        int baseShiftValue = ChemUtil.getFactorValue(2);
        for (char c : data) {
            // Each char becomes two bytes: first the char masked as is, then the char shifted
            // right by getFactorValue(2) and masked.
            baseOutput(getFinalIntValue(c >>> 0));
            baseOutput(getFinalIntValue(c >>> baseShiftValue));
        }
    }

    /**
     * 将类型为 float 的数据写到输出流中
     */
    protected final void outputFloatData(float value) {
        outputIntData(Float.floatToIntBits(value));
    }

    /**
     * 将类型为 byte[] 的数据写到输出流中
     */
    protected final void outputByteArrayData(byte[] bytes) {
        try {
            os.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 输出标号，大于 254 时以两个字节表示
     */
    protected final void outputSpecialFlag(int value) {
        // Values up to 254 take one byte, so 21 is written as the byte 21. Larger values such as
        // 300 take a lead byte from getFactorValue(7, 1), then the value minus getFactorValue(7,
        // 2), narrowed to a byte.
        if (value > 254) {
            int factorIndex = 7;
            outputByteData(convertIntToByte(ChemUtil.getFactorValue(factorIndex, 1)));
            outputByteData(convertIntToByte(value - ChemUtil.getFactorValue(factorIndex, 2)));
        } else {
            outputByteData(convertIntToByte(value));
        }
    }

    /**
     * 输出标号及其 UTF-8 编码的文本
     */
    protected final void outputSymbolData(int value, String text) {
        outputSpecialFlag(value);

        byte[] bytes = null;
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        // The length is 3 plus the UTF-8 byte count, i.e. the payload (a count byte and the text)
        // plus 2. For "Cl" this writes 5, then the byte 2, then the two text bytes.
        outputShortData(getShortValue((short) BASIC_BYTE_VALUE, convertIntToShort(bytes.length)));
        outputByteData(convertIntToByte(bytes.length));
        outputByteArrayData(bytes);
    }

    /**
     * 输出标号及 short 列表
     */
    protected final void outputShortArrayData(int value, List<Short> list) {
        outputSpecialFlag(value);
        // Each Short takes two bytes, so a list of 3 values gets the length 2 + 6 = 8.
        outputShortData(getAndShortValue(2 * list.size()));
        if (list != null) {
            for (Short shortValue : list) {
                outputShortData(shortValue);
            }
        }
    }

    /**
     * 将类型为 int 的数据写到输出流中
     */
    protected final void outputIntData(int value) {
        int factor = ChemUtil.getFactorValue(2);
        baseOutput(getFinalIntValue(value >>> 0));
        baseOutput(getFinalIntValue(value >>> factor));
        baseOutput(getFinalIntValue(value >>> ChemUtil.getFactorValue(3)));
        // Because + binds tighter than >>>, the shift amount is getMinContrastValue(1, 0) plus
        // factor.
        baseOutput(getFinalIntValue(value >>> ChemUtil.getMinContrastValue(1, 0) + factor));
    }

    /**
     * 输出标号及一个 short 值
     */
    protected final void outputShortAndFlagData(int value, short sValue) {
        outputSpecialFlag(value);
        outputShortData(convertIntToShort(PF_BYTE_VALUE));
        outputShortData(sValue);
    }

    /**
     * 输出标号、长度头及属性数据
     */
    protected final void outputPropertyArrayData(int value, Object[] property) {
        outputPropertyArrayData(value, property, true);
    }

    /**
     * 输出标号及属性数据，flag 为 true 时输出长度头
     */
    protected final void outputPropertyArrayData(int value, Object[] property, boolean flag) {
        outputSpecialFlag(value);
        // The header sums the same per-type sizes that outputCorrespondingPropertyData writes, so
        // a type added to one must be added to the other.
        outputHeadShortData(property, flag);
        outputCorrespondingPropertyData(property);
    }

    /**
     * 用于 Text 特殊模块的标注
     */
    protected final void outputTextContentData(String textContent, int value, float magicNumber) {
        TextUtil textUtil = new TextUtil();
        textUtil.parseTextContent(textContent);

        // Head, body and tail must go in this order, since the head announces the character and
        // style counts that the body and tail then fill.
        outputTextHeadData(value, textUtil);
        outputTextBodyData(magicNumber, textUtil);
        outputTextTailData(textUtil);
    }

    /**
     * 以标号 3 输出一个字节的特征值
     */
    protected final void outputFeatureFlagData(int value) {
        // The tag is always 3 and the argument becomes the one-byte payload: 7 writes tag 3,
        // length 3, byte 7.
        outputFlagAndShortAndByteData(BASIC_BYTE_VALUE, convertIntToByte(value));
    }

    /**
     * 输出标号及一个字节值
     */
    protected final void outputFlagAndShortAndByteData(int value, byte flagValue) {
        outputSpecialFlag(value);
        outputShortData((short) BASIC_BYTE_VALUE);
        outputByteData(flagValue);
    }

    /**
     * 将类型为 short 的数据写到输出流中
     */
    protected final void outputShortData(short value) {
        int byteValue = ChemUtil.getFactorValue(2);
        baseOutput(getFinalIntValue(value >>> 0));
        baseOutput(getFinalIntValue(value >>> byteValue));
    }

    /**
     * 仅对特定标号输出其对应的字节值
     */
    protected final void outputFlagAndFeatureData(int value, Object chargeValue) {
        // Only tags 40 to 44 and 84 produce output; other tags write nothing. chargeValue's string
        // form must parse as a byte in -128..127, otherwise Byte.parseByte throws
        // NumberFormatException.
        switch (value) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 84:
                outputFlagAndShortAndByteData(value, Byte.parseByte(chargeValue.toString()));
                break;
        }
    }

    /**
     * 输出标号及长度 2
     */
    protected final void outputFlagAndShortData(int value) {
        outputSpecialFlag(value);
        outputShortData(convertIntToShort(PT_BYTE_VALUE));
    }

    /**
     * 输出标号及颜色的 RGB 分量
     */
    protected final void outputFlagAndColorData(int value, Color color) {
        // A null color writes nothing, not even the tag. Each 0..255 component is narrowed to a
        // byte, so 200 keeps its bit pattern as -56.
        if (color != null) {
            outputSpecialFlag(value);
            outputShortData(getAndShortValue(BASIC_BYTE_VALUE));
            outputByteData(convertIntToByte(color.getRed()));
            outputByteData(convertIntToByte(color.getGreen()));
            outputByteData(convertIntToByte(color.getBlue()));
        }
    }

    /**
     * 用于 Coordinate 特殊模块的标注
     */
    protected final void outputCoordinateData(int value, Coordinate coordinate) {
        if (coordinate != null) {
            outputSpecialFlag(value);
            // Length 6 covers the two coordinate shorts plus 2. Coordinates truncate toward zero,
            // so 12.9 becomes 12 and -3.7 becomes -3.
            outputShortData(convertIntToShort(PFV_BYTE_VALUE + 1));
            outputShortData(convertDoubleToShort(coordinate.getX()));
            outputShortData(convertDoubleToShort(coordinate.getY()));
        }
    }

    /**
     * 输出标号及字节数组
     */
    protected final void outputFlagAndByteArrayData(int value, byte[] bytes) {
        outputSpecialFlag(value);
        outputShortData(getAndShortValue(bytes.length));
        outputByteArrayData(bytes);
    }

    /**
     * 输出 Text 模块信息的边界数据
     */
    private void outputTextTailData(TextUtil textUtil) {
        Short[] data = textUtil.getCharacterList();
        int factor = (ChemUtil.getFactorValue(3) - ChemUtil.getFactorValue(0));
        int finalInt = getBaseFactorValue();
        int finalBaseValue = ChemUtil.getFactorValue(2) + 2;
        int finalShifIntValue = ChemUtil.getFactorValue(factor);
        for (int i = 0; i < data.length; i++) {
            short newShort = data[i];
            // finalShifIntValue is OR-ed in only when a character's bits under the base mask equal
            // getFactorValue(2) + 2; other characters are written unchanged.
            outputShortData(convertIntToShort(((newShort & finalInt) == finalBaseValue ? convertIntToShort(finalShifIntValue) : convertIntToShort(0)) | newShort));
        }
        outputByteArrayData(getNewByteArray(factor));
    }

    /**
     * 获取基本掩码值
     */
    private int getBaseFactorValue() {
        // getFinalIntValue applies this mask to every byte-sized piece; os.write keeps only the
        // low eight bits of its argument in any case.
        return ChemUtil.getMinContrastValue(5, 1);
    }

    /**
     * 输出 Text 模块信息的主体数据
     */
    private void outputTextBodyData(float magicNumber, TextUtil textUtil) {
        int finalValue = ChemUtil.getFactorValue(4);
        int textStyleLength = textUtil.getTextStyleMarkList().length;
        for (int i = 0; i < textStyleLength; i++) {
            TextStyleMark[] textStyleMarks = textUtil.getTextStyleMarkList();
            byte[] b = textStyleMarks[i].getFontNameByteArray();
            // The font name is copied up to finalValue bytes and zero-padded to exactly that
            // width, so a null or short name fills the same space and a long name is cut off.
            int outputLength = 0;
            if (b != null) {
                outputLength = outputByteHeadData(finalValue, b, outputLength);
            }
            outputByteTailData(finalValue, outputLength);
            outputByteData(textStyleMarks[i].getFontCoefficient());
            // The font size is scaled and truncated: a size of 10.5 with magicNumber 2 gives 21.
            outputShortData(convertFloatToShort(textStyleMarks[i].getFontSize() * magicNumber));
        }
    }

    /**
     * 输出 Text 模块信息的头部数据
     */
    private void outputTextHeadData(int value, TextUtil textUtil) {
        int charLength = textUtil.getCharacterList().length;
        int styleLength = textUtil.getTextStyleMarkList().length;
        short blockHeadLength = convertIntToShort(ChemUtil.getFactorValue(3) + 1);
        int styleBlockLength = ChemUtil.getFactorValue(4) + 3;
        int headLength = ChemUtil.getFactorValue(3) - ChemUtil.getFactorValue(1);
        int charBlockLength = ChemUtil.getFactorValue(4) + ChemUtil.getFactorValue(2);
        // A value of 0 selects blockHeadLength instead of the caller's value.
        short finalSValue = value == 0 ? blockHeadLength : convertIntToShort(value);
        // Each style mark adds styleBlockLength bytes, matching the body's name of
        // getFactorValue(4) bytes, one coefficient byte and two size bytes. Each character adds
        // two bytes for its tail short.
        short blockLength = convertIntToShort(charBlockLength + styleLength * styleBlockLength + charLength * 2);
        outputSpecialFlag(21);
        outputShortData(convertIntToShort(PFV_BYTE_VALUE - 1 + blockLength));
        outputShortData(blockLength);
        outputByteArrayData(getNewByteArray(headLength));
        outputIntData(charLength);
        outputIntData(styleLength);
        outputIntData(ChemUtil.getFactorValue(headLength + 2) + ChemUtil.getFactorValue(headLength + 1));
        outputShortData(finalSValue);
    }

    /**
     * 输出 Text 模块信息尾部空白数据
     */
    private void outputByteTailData(int finalValue, int outputLength) {
        for (int j = outputLength; j < finalValue; j++) {
            outputByteData(convertIntToByte(0));
        }
    }

    /**
     * 输出字体名字节，返回已输出的长度
     */
    private int outputByteHeadData(int finalValue, byte[] b, int outputLength) {
        for (; outputLength < b.length && outputLength < finalValue; outputLength++) {
            outputByteData(b[outputLength]);
        }

        return outputLength;
    }

    /**
     * String 类型时返回该字符串，否则返回 null
     */
    private String convertObjectToString(Object value) {
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * 向输出流写入一个字节
     */
    private void baseOutput(int value) {
        try {
            os.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取 short 值
     */
    private short getAndShortValue(int andValue) {
        // Adds 2 to the payload size, the offset every length field uses, so 6 gives 8.
        return (short) (BASIC_BYTE_VALUE - 1 + andValue);
    }

    /**
     * 将 double 类型数据转为 short 类型
     */
    protected final short convertDoubleToShort(double num) {
        // Casting through int truncates toward zero and then keeps the low 16 bits, so
        // out-of-range values wrap.
        return (short) (int) num;
    }

    /**
     * 将 double 类型数据转为 int 类型
     */
    protected final int convertDoubleToInt(double num) {
        return (int) num;
    }

    /**
     * 将 int 数值转为 short 值
     */
    protected final short convertIntToShort(int s) {
        return (short) s;
    }

    /**
     * 创建指定长度的字节数组
     */
    private byte[] getNewByteArray(int dataIndex) {
        return new byte[dataIndex];
    }

    /**
     * 获取最终所需 short 值
     */
    private short getShortValue(short firstValue, short secondValue) {
        return (short) (firstValue + secondValue);
    }

    /**
     * 将 float 数值转为 short 值
     */
    protected final short convertFloatToShort(float num) {
        return (short) (int) num;
    }

    /**
     * 将 int 数值转为 byte 值
     */
    protected final byte convertIntToByte(int num) {
        return (byte) num;
    }

    /**
     * 将 double 数值转为 float 值
     */
    protected final float convertDoubleToFloat(double num) {
        return (float) num;
    }

    /**
     * 将 char 数据转为 byte 值
     */
    private byte convertCharToBtye(char s) {
        return (byte) s;
    }

    /**
     * 将数值与基本掩码值按位与
     */
    private int getFinalIntValue(int value) {
        return value & getBaseFactorValue();
    }

    /**
     * 根据数据类型确定其所占字节数
     */
    private int getIntValueByType(Object value) {
        // Unsupported types count 0 and are also skipped when written, so the header stays
        // consistent with the bytes.
        int number = 0;
        if (value instanceof Boolean) {
            number = 1;
        } else if (value instanceof Integer) {
            number = 4;
        } else if (value instanceof Short) {
            number = 2;
        } else if (value instanceof Float) {
            number = 4;
        } else if (value instanceof Byte) {
            number = 1;
        }

        return number;
    }

    /**
     * 根据具体的数据类型具体地写入到输出流中
     */
    private void outputCorrespondingPropertyData(Object[] property) {
        for (Object ele : property) {
            if (ele instanceof Boolean) {
                outputBooleanData((Boolean) ele);
            } else if (ele instanceof Short) {
                outputShortData((Short) ele);
            } else if (ele instanceof Integer) {
                outputIntData((Integer) ele);
            } else if (ele instanceof Float) {
                outputFloatData((Float) ele);
            } else if (ele instanceof Byte) {
                outputByteData((Byte) ele);
            } else if (ele instanceof String) {
                String s = (String) ele;
                // A string is written as a count byte and then one byte per char, keeping only
                // each char's low eight bits, hence the header's 1 + length.
                outputByteData(convertIntToByte(s.length()));
                for (int j = 0; j < s.length(); j++) {
                    outputByteData(convertCharToBtye(s.charAt(j)));
                }
            }
        }
    }

    /**
     * 输出模块信息的头部数据
     */
    private void outputHeadShortData(Object[] property, boolean flag) {
        // With flag false no length field is written at all.
        if (flag) {
            short finalShort = 0;
            for (Object ele : property) {
                String text = convertObjectToString(ele);
                if (text != null) {
                    finalShort += (convertIntToShort(1 + text.length()));
                } else {
                    int byteLength = getIntValueByType(ele);
                    finalShort = convertIntToShort(finalShort + byteLength);
                }
            }

            // For {true, 5, "ab"} the sizes are 1 + 4 + 3 = 8, so the header written is 10.
            outputShortData(convertIntToShort(BASIC_BYTE_VALUE - 1 + finalShort));
        }
    }
}
