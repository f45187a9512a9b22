/*
 * Stores styled text as an ordered array of Sections, each a run of characters with a start offset
 * and one MTextAttributes. Alongside the sections it keeps three derived pieces of state: a
 * per-character table giving each offset's section index, a per-section vertical shift for sub-
 * and superscripts, and a cached plain-text string that is rebuilt on demand. The public edits
 * (insert, append, remove, replace, setAttributes) work through private helpers. These resize the
 * sections array, move later section offsets, rebuild the index table, merge neighbours whose
 * attributes continue each other and recompute the shifts. Portion measures the width, ascent and
 * descent of an offset range with AWT font metrics. The document serialises to an escaped string
 * with brace-delimited attribute blocks, which readFromString parses back and Externalizable uses.
 */
package beldetia.struc.graphics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

/**
 * The document passes itself to attribute methods such as createCompatible, decode and
 * getCompatibleAttributes, so that they can resolve fonts through getAttrFont and reuseFont.
 */
public class MTextDocument implements Externalizable, MTextAttributes.MFontCreator {
    private static final long serialVersionUID = 6305880304790247656L;

    /**
     * Section indices are stored in the short entries of charIndexToSectionIndex, so the section
     * count has to stay within short range; readFromString checks this limit before each
     * addSection it makes.
     */
    private static final int MAX_SECTIONS = Short.MAX_VALUE - 1;

    /**
     * toString compares defaultFont with this instance by identity, so only a document still using
     * this exact object omits the {D ...} header.
     */
    private static final MFont FONT_DEFAULT = new MFont("SansSerif", Font.PLAIN, 10.0);

    private static final int FONT_DEFAULT_SIZE = 10;

    private MFont defaultFont;

    /**
     * Total character count; every helper that resizes charIndexToSectionIndex changes this by the
     * same amount, so the two stay equal.
     */
    private int docLength;

    /**
     * Cached concatenation of all section texts; null means stale, and getPlainText rebuilds it.
     */
    private String docText;

    /**
     * Sections in document order; each position is the document offset of the section's first
     * character, so it equals the summed lengths of the sections before it.
     */
    private Section[] sections;

    /**
     * One entry per character holding the index of the section that contains it, e.g. sections
     * "ab" and "cde" give [0,0,1,1,1]; offsets at or past the end are not covered, which is why
     * getSectionIndexOfCharAt special-cases the document length.
     */
    private short[] charIndexToSectionIndex;

    /**
     * Vertical offset per section from updateShiftY; Portion adds it to ascent and subtracts it
     * from descent, so a positive value raises the text.
     */
    private double[] sectionShiftY;

    public MTextDocument() {
        this("");
    }

    public MTextDocument(String text) {
        setPlainText(text);
        defaultFont = FONT_DEFAULT;
    }

    /**
     * Deep enough copy for independent editing: the helpers mutate Section position, text and
     * attributes in place, so each Section is copied rather than shared, and the index and shift
     * arrays are copied too.
     */
    public MTextDocument(MTextDocument content) {
        docLength = content.docLength;
        docText = content.docText;
        defaultFont = content.defaultFont;
        sections = new Section[content.sections.length];
        System.arraycopy(content.sections, 0, sections, 0, sections.length);
        for (int i = 0; i < sections.length; ++i) {
            // Section(Section) copies the field references, so the attributes object and cached
            // font metrics are shared with the source.
            sections[i] = new Section(content.sections[i]);
        }
        charIndexToSectionIndex = new short[content.charIndexToSectionIndex.length];
        System.arraycopy(content.charIndexToSectionIndex, 0, charIndexToSectionIndex,
                         0, charIndexToSectionIndex.length);
        sectionShiftY = new double[content.sectionShiftY.length];
        System.arraycopy(content.sectionShiftY, 0, sectionShiftY, 0, sectionShiftY.length);
    }

    /**
     * Rebuilds the cache only after an edit has set docText to null; repeated calls between edits
     * return the same string.
     */
    public final String getPlainText() {
        if (docText == null) {
            // compute only if needed
            StringBuffer str = new StringBuffer();
            for (int i = 0; i < sections.length; ++i) {
                str.append(sections[i].getString());
            }
            docText = str.toString();
        }
        return docText;
    }

    /**
     * Resets the document to a single section at offset 0 holding all of text with the default
     * attributes, with every character mapped to section 0; defaultFont is left unchanged.
     */
    public void setPlainText(String text) {
        docText = text;
        sections = new Section[1];
        sections[0] = new Section(0, text);
        charIndexToSectionIndex = new short[text.length()];
        for (int i = 0; i < charIndexToSectionIndex.length; ++i) {
            charIndexToSectionIndex[i] = 0;
        }
        sectionShiftY = new double[1];

        docLength = text.length();
    }

    public final int length() {
        return docLength;
    }

    /**
     * The table lookup gives the section, and the section start is subtracted to index into its
     * text. Example: with "ab" at 0 and "cde" at 2, charAt(3) uses section 1, offset 1, and
     * returns 'd'. pos must be below length().
     */
    public final char charAt(int pos) {
        short i = charIndexToSectionIndex[pos];
        return sections[i].getString().charAt(pos - sections[i].getPosition());
    }

    public boolean endsWith(char c) {
        return (docLength != 0) && (charAt(docLength - 1) == c);
    }

    /**
     * Returns the tail of the section holding beginIndex, followed by every later section in full.
     */
    public final String substring(int beginIndex) {
        // The table has no entry for the end offset, so this case must be answered before the
        // lookup.
        if (beginIndex == length()) {
            return "";
        }
        short i = charIndexToSectionIndex[beginIndex];
        int pos = sections[i].getPosition();
        StringBuffer str = new StringBuffer();
        str.append(sections[i].substring(beginIndex - pos));
        for (int j = i + 1; j < sections.length; ++j) {
            str.append(sections[j].getString());
        }
        return str.toString();
    }

    /**
     * Both ends are mapped to sections. endIndex equal to the length maps to getSectionCount(),
     * and getSectionPos maps that back to the length, so the end of the document acts as a section
     * boundary.
     */
    public final String substring(int beginIndex, int endIndex) {
        if (beginIndex < length()) {
            int beginSection = getSectionIndexOfCharAt(beginIndex);
            int endSection = getSectionIndexOfCharAt(endIndex);

            int beginPos = getSectionPos(beginSection);
            int endPos = getSectionPos(endSection);

            StringBuffer str = new StringBuffer();

            // Both ends lie inside one section, so a single substring of it gives the whole
            // result.
            if (beginSection == endSection) {
                str.append(sections[beginSection].getString().substring(
                        beginIndex - beginPos, endIndex - beginPos));
            } else if ((beginSection == endSection - 1) && (endPos == 0)) {
                str.append(sections[beginSection].getString().substring(
                        beginIndex - beginPos));
            } else if (endSection > beginSection) {
                // The general case is the tail of the first section, then the middle sections in
                // full, then the head of the end section. Example: with "ab"@0, "cde"@2 and "f"@5,
                // substring(1,4) gives "b" plus "cd", which is "bcd".
                str.append(sections[beginSection].getString().substring(
                        beginIndex - beginPos));
                for (int i = beginSection + 1; i < endSection; ++i) {
                    str.append(sections[i].getString());
                }
                // When endIndex is the document length, endSection equals the section count, the
                // loop above has already taken the last section, and no head is added.
                if (endSection < sections.length) {
                    str.append(sections[endSection].getString().substring(
                            0, endIndex - sections[endSection].getPosition()));
                }
            }

            return str.toString();
        } else if ((beginIndex == length()) && (endIndex == beginIndex)) {
            return "";
        }
        throw new ArrayIndexOutOfBoundsException(
                "invalid substring(" + beginIndex + ", " + endIndex + ") call, text length is " +
                length());
    }

    /**
     * Removes [offset, offset+length). The start and end are each turned into a section index plus
     * an offset relative to that section's start, and the case is chosen from how the two relate.
     */
    public final void remove(int offset, int length) {
        int end = offset + length;

        // An end equal to the document length maps to the section count with a relative offset of
        // 0, which the second and third branches rely on.
        int startSectionIdx = getSectionIndexOfCharAt(offset);
        int endSectionIdx = getSectionIndexOfCharAt(offset + length);
        int beginRmndrOffset = offset - getSectionPos(startSectionIdx);
        int endRmndrOffset = end - getSectionPos(endSectionIdx);

        if (startSectionIdx == endSectionIdx) {
            // both start and end in the same section, just delete substring
            deleteSubstringFromSection(startSectionIdx, beginRmndrOffset, endRmndrOffset);
        } else if ((startSectionIdx == endSectionIdx - 1) && (endRmndrOffset == 0)) {
            // end section is next, but end offset is 0, so we don't care about that
            if (beginRmndrOffset == 0) {
                // The whole start section is covered, so it is deleted outright, and the section
                // now before the gap is tried for a merge with the one after it.
                deleteSections(startSectionIdx, startSectionIdx + 1);
                joinSectionsIfPossible(startSectionIdx - 1);
            } else {
                // Only the tail of the start section is covered, because the end falls exactly on
                // the next section's start.
                deleteSubstringFromSection(startSectionIdx, beginRmndrOffset,
                                           getSection(startSectionIdx).length());
            }
        } else {
            // By default the merge is tried between the trimmed start section and the section
            // after it.
            int joinIdx = startSectionIdx;
            // The end section is trimmed first, while its index is still valid; deleteSections
            // below would shift it. When the end is the document end this index equals the section
            // count, and deleteSubstringFromSection returns immediately for that empty range.
            deleteSubstringFromSection(endSectionIdx, 0, endRmndrOffset);
            if (beginRmndrOffset == 0) {
                // The removal begins at the start section's first character, so that section is
                // deleted along with the middle ones, and the merge point moves to the section
                // before it.
                deleteSections(startSectionIdx, endSectionIdx);
                joinIdx = startSectionIdx - 1;
            } else {
                // The start section survives: only the sections strictly between start and end are
                // dropped, then the start section's tail is cut.
                deleteSections(startSectionIdx + 1, endSectionIdx);
                deleteSubstringFromSection(startSectionIdx, beginRmndrOffset,
                                           getSection(startSectionIdx).length());
            }
            joinSectionsIfPossible(joinIdx);
        }

        // If every section was deleted, the document is reset to a single empty section so that
        // later lookups still find section 0.
        if (sections.length == 0) {
            setPlainText("");
        }
        // The cache is cleared here because deleteSubstringFromSection does not clear it itself.
        docText = null;
    }

    /**
     * Appends text to the document.
     *
     * @param substr        text to append, nothing happens if it is empty
     * @param attrs         this will be set for appended section if that's empty
     *                      or if attributes are different from the existing ones
     */
    public final void append(String substr, MTextAttributes attrs) {
        // The last section is extended in place when it is empty, when attrs is null, or when its
        // attributes continue into attrs by equalsNext; otherwise a new section is added.
        if (substr.length() == 0) {
            return;
        }
        int lastSectionIdx = sections.length - 1;
        Section lastSection = sections[lastSectionIdx];
        // A null attrs therefore always extends the last section with that section's own style.
        if ((lastSection.length() == 0) || (attrs == null) ||
            lastSection.getAttributes().equalsNext(attrs)) {
            // An empty last section takes the new attributes, so the appended text carries attrs
            // instead of the style left on the empty section.
            if ((lastSection.length() == 0) && (attrs != null)) {
                lastSection.setAttributes(attrs);
            }
            replaceSectionContent(lastSectionIdx, lastSection.getString() + substr);
            docText = null;
        } else {
            addSection(substr, attrs);
        }
    }

    /**
     * Inserts new text and style.
     *
     * @param pos          insert position
     * @param substr       substring to insert
     * @param attrs        attributes for the inserted substring
     */
    public final void insert(int pos, String substr, MTextAttributes attrs) {
        if (substr.length() == 0) {
            return;
        }

        // Inserting at the end needs no split; append decides whether to extend the last section
        // or add a new one.
        if (pos == length()) {
            append(substr, attrs);
        } else {

            int i = getSectionIndexOfCharAt(pos);   // index of section we're in
            int j = pos - getSectionPos(i); // offs wrt. beg. of section
            Section section = getSection(i);    // we're in this section
            MTextAttributes sectionAttr = section.getAttributes();
            String substrL = section.substring(0, j);
            String substrR = section.substring(j);

            // The inserted text joins the current section when no attributes are given or when
            // they match. At a section start the test is equals; inside a section it is
            // equalsNext.
            if ((attrs == null) ||
                ((j == 0) ? sectionAttr.equals(attrs) : sectionAttr.equalsNext(attrs))) {
                // new section is not needed
                replaceSectionContent(i, substrL + substr + substrR);
            } else if (i == sections.length - 1) {
                // last section, we don't care about the next one
                if (j != 0) {
                    // Inside the last section: the section keeps the left part, the new text
                    // becomes a new last section, and the right part is appended after it with the
                    // original attributes.
                    replaceSectionContent(i, substrL);
                    addSection(substr, attrs);
                } else {
                    // At the start of the last section, the section itself is reused for the new
                    // text and style, then merged with the previous section if their attributes
                    // allow it.
                    replaceSectionContent(i, substr);
                    section.setAttributes(attrs);
                    joinSectionsIfPossible(i - 1);
                }

                if (substrR.length() != 0) {
                    addSection(substrR, sectionAttr);
                }
            } else {
                byte slA;   // sublevel #1
                byte slB;   // sublevel #2
                // this is a normal section, we need a new section to insert

                if (j != 0) {
                    // Inside a middle section, the text becomes three sections: the left part, the
                    // inserted text, and the right part with sectionAttr.createNext().
                    replaceSectionContent(i, substrL);
                    insertSection(i + 1, substr, attrs);
                    if (substrR.length() != 0) {
                        insertSection(i + 2, substrR, sectionAttr.createNext());
                    }
                    slA = attrs.getSubLevel();
                    slB = sectionAttr.getSubLevel();
                    // A sub-level exactly opposite to the surrounding one (for example 1 inserted
                    // into -1) makes invertScript flip the rest of that script run to the inserted
                    // side; the inserted section is then merged with the flipped right part if
                    // possible.
                    if (slA == -slB) {
                        // new text inserted into the middle of the opposite script
                        invertScript(i + 2, sectionAttr.getSubLevel());
                        joinSectionsIfPossible(i + 1);
                    }
                } else {
                    // At the start of a middle section, the section is reused for the inserted
                    // text and style, and its old text is re-inserted after it unchanged.
                    replaceSectionContent(i, substr);
                    section.setAttributes(attrs);
                    if (substrR.length() != 0) {
                        insertSection(i + 1, substrR, sectionAttr);
                    }
                    slA = attrs.getSubLevel();
                    slB = sectionAttr.getSubLevel();
                    if (slA == -slB) {
                        // new text inserted to the beginning of the opposite script
                        invertScript(i + 1, sectionAttr.getSubLevel());
                        joinSectionsIfPossible(i);
                    }
                    // After any inversion, a merge with the previous section is attempted as well.
                    joinSectionsIfPossible(i - 1);
                }
            }

            docText = null;
        }
    }

    /**
     * Flips the sign of the sub-level for every section at exactly `level` from startSectionId to
     * the end of the script run found by findScriptLastSectionIndex. Deeper nested sections inside
     * the run are left unchanged, and each flipped section gets a new attributes object with the
     * other fields copied.
     */
    private void invertScript(int startSectionId, int level) {
       int sl = -level;
       int endSectionId = findScriptLastSectionIndex(startSectionId, level);
       for (int i = startSectionId; i <= endSectionId; i++) {
           Section s = this.getSection(i);
           MTextAttributes attr = s.getAttributes();
           if (attr.getSubLevel() == level) {
               s.setAttributes(new MTextAttributes(attr.getSet(), sl,
                                                   attr.getForeground(),
                                                   attr.getBaseFont(),
                                                   attr.getScale(), attr.getDx(),
                                                   attr.getDy()));
           }
       }
   }

   //This method is designed to substitute successive remove and insert operations.
   public final void replace(int pos, int len, String txt) {
       if (txt.length() == 0) {
           remove(pos, len);
       } else {
           // The cases mirror remove, except that the start section also receives txt, so the new
           // text takes the start section's attributes.
           int beginIdx = getSectionIndexOfCharAt(pos);
           int endIdx = getSectionIndexOfCharAt(pos + len);
           int beginRmndrOffset = pos-getSectionPos(beginIdx);
           int endRmndrOffset = (pos+len)-getSectionPos(endIdx);
           Section s = getSection(beginIdx);    // we're in this section
           String substrL = s.substring(0, beginRmndrOffset);
           // The replaced range lies within one section, so that section's text is rebuilt as left
           // + txt + right.
           if (beginIdx == endIdx) {
               String substrR = s.substring(endRmndrOffset);
               replaceSectionContent(beginIdx, substrL + txt + substrR);
           } else if ((beginIdx == endIdx-1) && (endRmndrOffset == 0)) {
               // The range ends exactly at the next section's start, so only the start section's
               // tail is swapped for txt.
               replaceSectionContent(beginIdx, substrL+txt);
           } else {
               // The end section is trimmed and the middle sections dropped before the start
               // section is rewritten, so beginIdx stays valid throughout; a merge with the next
               // section is then tried.
               deleteSubstringFromSection(endIdx, 0, endRmndrOffset);
               deleteSections(beginIdx+1, endIdx);
               replaceSectionContent(beginIdx, substrL+txt);
               joinSectionsIfPossible(beginIdx);
           }

           docText = null;
       }
   }

    /**
     * Folds the attributes of every section that holds at least one character of [pos, pos+len)
     * into one MTextAttributes through getCompatibleAttributes. The first section is folded with
     * itself, and after each later step the result's set becomes the ignoreSet for the next step.
     */
    public final MTextAttributes getAttributes(int pos, int len, int ignoreSet) {
        int i = getSectionIndexOfCharAt(pos);
        int j = getSectionIndexOfCharAt(pos + len);

        // j is moved back when the range ends at the document end or exactly at a section start,
        // so the section that only begins at the end offset is not counted. Example: with sections
        // at 0, 2 and 5, pos 2 and len 3 give j = 1, not 2.
        if ((pos + len == docLength) ||
            (j < getSectionCount()) && (getSection(j).getPosition() == pos + len)) {
            --j;
        }

        MTextAttributes compAttr = getSection(i).getAttributes();
        compAttr = compAttr.getCompatibleAttributes(compAttr, defaultFont, this, ignoreSet);
        for (int k = i + 1; k <= j; ++k) {
            compAttr = compAttr.getCompatibleAttributes(
                    getSection(k).getAttributes(), defaultFont, this, ignoreSet);
            ignoreSet = compAttr.getSet();
        }

        return compAttr;
    }

    /**
     * Uses the same end adjustment as getAttributes. An empty range at a section start leaves j
     * below i, and the result is true.
     */
    public final boolean isFontDefaultInRange(int startPos, int len) {
        int i = getSectionIndexOfCharAt(startPos);
        int j = getSectionIndexOfCharAt(startPos + len);

        if ((startPos + len == docLength) ||
            (j < getSectionCount()) && (getSection(j).getPosition() == startPos + len)) {
            --j;
        }

        // Returns false at the first section whose attributes do not report the document default
        // font.
        for (int k = i; k <= j; ++k) {
            if (!getSection(k).getAttributes().isFontDefault(getDefaultFont())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same range rule as isFontDefaultInRange, but tests each section's isFontRegular instead.
     */
    public final boolean isFontRegularInRange(int startPos, int len) {
        int i = getSectionIndexOfCharAt(startPos);
        int j = getSectionIndexOfCharAt(startPos + len);

        if ((startPos + len == docLength) ||
            (j < getSectionCount()) && (getSection(j).getPosition() == startPos + len)) {
            --j;
        }

        for (int k = i; k <= j; ++k) {
            if (!getSection(k).getAttributes().isFontRegular()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies attr to [pos, pos+len) in three steps: the partial start section, the whole middle
     * sections, then the partial end section. Sections are split so that the range edges fall on
     * section boundaries, then neighbours are merged and shifts recomputed.
     */
    public final void setAttributes(int pos, int len, MTextAttributes attr) {
        if (len == 0) {
            return;
        }

        int endPos = pos + len;

        // Computed once before any split, so every later compatibility check compares against the
        // attributes of the range as it was.
        MTextAttributes compAttr = getAttributes(pos, len, 0);

        int startSectionId = getSectionIndexOfCharAt(pos);
        int endSectionId = getSectionIndexOfCharAt(pos + len);

        Section startSection = getSection(startSectionId);
        MTextAttributes startAttr = startSection.getAttributes();
        int startPos = startSection.getPosition();

        // The start section is only changed when its current attributes are not compatible with
        // attr.
        if (!startAttr.isCompatible(attr, compAttr, defaultFont)) {
            startAttr = startAttr.createCompatible(attr, compAttr, defaultFont, this);
            // When the range lies inside one section and starts at its start, one split at the
            // range end suffices, and the left piece takes the new attributes.
            if (startSectionId == endSectionId) {
                if (startPos == pos) {
                    // clone it to the right, shrink this one and set
                    splitSection(startSectionId, endPos - startPos);
                    startSection = getSection(startSectionId);
                    startSection.attributes = startAttr;
                    return;
                } else {
                    // split it twice
                    splitSection(startSectionId, pos - startPos);
                    splitSection(startSectionId + 1, len);
                    startSection = getSection(startSectionId + 1);
                    // createNext is applied to the new attributes only when bit 0x200 of attr's
                    // set is clear.
                    if ((attr.getSet() & 0x200) == 0) {
                        startAttr = startAttr.createNext();
                    }
                    startSection.attributes = startAttr;
                    updateShiftY();
                    return;
                }
            } else if (startPos == pos) {
                // re-set attributes
                startSection.attributes = startAttr;
            } else {
                // clone and set
                splitSection(startSectionId, pos - startPos);
                if ((attr.getSet() & 0x200) == 0) {
                    startAttr = startAttr.createNext();
                }
                startSection = getSection(startSectionId + 1);
                startSection.attributes = startAttr;
                startSectionId++;
                endSectionId++;
            }
        }

        // starts with a new section
        startAttr = attr.createNext();

        // Whole sections strictly between start and end are converted only if they are
        // incompatible, using attr.createNext() as the source.
        for (int i = startSectionId + 1; i < endSectionId; ++i) {
            Section s = getSection(i);
            MTextAttributes sAttr = s.getAttributes();
            if (!sAttr.isCompatible(attr, compAttr, defaultFont)) {
                s.attributes = sAttr.createCompatible(startAttr, compAttr, defaultFont, this);
            }
        }

        // When the range ends at the document end, endSectionId equals the section count and there
        // is no end section to split.
        if (endSectionId < getSectionCount()) {
            startSection = getSection(endSectionId);
            startPos = startSection.getPosition();
            // The range covers only a head of the end section, so that head is split off and gets
            // the converted attributes through createNext.
            if (startPos < endPos) {
                MTextAttributes endAttr = startSection.getAttributes();
                splitSection(endSectionId, endPos - startPos);
                endAttr = endAttr.createCompatible(startAttr, compAttr, defaultFont, this);
                startSection = getSection(endSectionId);
                startSection.attributes = endAttr.createNext();
            }
        }
        // Merges between the touched sections and with the section before the range, walking
        // backwards so that merging does not shift indices not yet visited.
        joinSectionsIfPossible(startSectionId, endSectionId);

        //update sectionShiftY
        updateShiftY();
    }

    /**
     * The Portion stores plain offsets, so it does not follow later edits to the document.
     */
    public final Portion getPortion(int posStart, int posEnd) {
        return new Portion(posStart, posEnd);
    }

    /**
     * A half-open range [startPosition, endPosition) of this document that answers layout
     * questions through the enclosing document's sections and shifts.
     */
    public class Portion {

        private int startPosition;

        private int endPosition;

        private Portion(int posStart, int posEnd) {
            startPosition = posStart;
            endPosition = posEnd;
        }

        public final int getStartPos() {
            return startPosition;
        }

        public final int getEndPos() {
            return endPosition;
        }

        public final int length() {
            return endPosition - startPosition;
        }

        /**
         * Width of the range itself; the dx of a section that starts exactly at the end is not
         * counted.
         */
        public final double portionWidth(Graphics g, FontMetrics defaultFontMtr) {
            return portionXAdvance(g, defaultFontMtr, false);
        }
        /**
         * Advance up to where the next character would go, which includes the dx of a section
         * starting exactly at the end.
         */
        public final double portionXAdvance(Graphics g, FontMetrics defaultFontMtr) {
            return portionXAdvance(g, defaultFontMtr, true);
        }
        /**
         * Sums section string widths across the range and keeps, through updateSubLevel, the
         * advance reached at each absolute sub-level. When the script flips sign, the advance
         * restarts from the level below, so a superscript after a subscript is stacked over it.
         */
        public final double portionXAdvance(Graphics g, FontMetrics defaultFontMtr,
                                      boolean countLastDx) {
            double xAdv = 0;

            // An empty range at the document end has no section to measure.
            if ((startPosition == endPosition) && (startPosition == docLength)) {
                return xAdv;
            }

            // in case it's a superscript over a subscript, need their respective widths
            double[] subWidths = new double[256];

            int startSectionIndex = getSectionIndexOfCharAt(startPosition);
            int endSectionIndex = getSectionIndexOfCharAt(endPosition);
            int startRmndrOffset = startPosition - getSectionPos(startSectionIndex);
            // Range inside one section: measure the substring and add that section's dx.
            if (startSectionIndex == endSectionIndex) {
                int endRmndrOffset = endPosition - getSectionPos(endSectionIndex);
                Section s = getSection(startSectionIndex);
                String str = s.substring(startRmndrOffset, endRmndrOffset);
                xAdv = s.doubleStringWidth(str, defaultFontMtr, g) +
                       s.getAttributes().getDx();
            } else {
                Section s = getSection(startSectionIndex);
                MTextAttributes sAttr = s.getAttributes();
                String str = s.substring(startRmndrOffset);
                byte subLevelPrev = sAttr.getSubLevel();
                xAdv += s.doubleStringWidth(str, defaultFontMtr, g);
                // Records the advance for the first section's sub-level so that a later flip has a
                // starting point.
                updateSubLevel(subWidths, xAdv, startSectionIndex);
                for (int i = startSectionIndex + 1; i < endSectionIndex; ++i) {
                    s = getSection(i);
                    byte subLevel = s.getAttributes().getSubLevel();
                    // script flips to the opposite side: continue from the width before it
                    if ((subLevel != 0) && (subLevel == -subLevelPrev)) {
                        // Example: base "x" reaches 5 and subscript "2" reaches 8. A following
                        // superscript resets to subWidths[0] = 5 and, if it is 3 wide, ends at 8,
                        // directly above the subscript.
                        xAdv = subWidths[Math.abs(subLevelPrev) - 1];
                    }

                    subLevelPrev = subLevel;
                    xAdv += s.doubleStringWidth(s.getString(), defaultFontMtr, g);
                    xAdv += s.getAttributes().getDx();
                    updateSubLevel(subWidths, xAdv, i);
                }
                // The end section is absent when the range ends at the document end.
                if (endSectionIndex < getSectionCount()) {
                    s = getSection(endSectionIndex);
                    sAttr = s.getAttributes();
                    int endRmndrOffset = endPosition - getSectionPos(endSectionIndex);
                    byte subLevel = sAttr.getSubLevel();
                    // The end section is taken into account when the range covers part of it or
                    // when countLastDx asks for its dx at a zero-length head.
                    if ((subLevel != 0) && (subLevel == -subLevelPrev) &&
                        ((endRmndrOffset != 0) || (countLastDx))) {
                        xAdv = subWidths[Math.abs(subLevelPrev) - 1];
                    }
                    if ((endRmndrOffset != 0) || (countLastDx)) {
                        xAdv = xAdv + s.doubleStringWidth(
                            s.substring(0, endRmndrOffset), defaultFontMtr, g) +
                            s.getAttributes().getDx();
                        updateSubLevel(subWidths, xAdv, endSectionIndex);
                    }
                }
            }

            return xAdv;
        }

        /**
         * dx of the section that begins exactly at endPosition, or 0 when the end is inside a
         * section or at the document end.
         */
        public final double getEndDx() {
            int endIndex = getSectionIndexOfCharAt(endPosition);

            if (endIndex < getSectionCount()) {
                int sectionPos = getSectionPos(endIndex);
                if (endPosition == sectionPos) {
                    Section section = getSection(endIndex);
                    MTextAttributes sa = section.getAttributes();
                    return sa.getDx();
                }
            }

            return 0;
        }

        /**
         * Maximum over the covered sections of font ascent plus vertical shift. Example: an ascent
         * of 10 with a shift of 4 gives 14. An empty range at the document end uses the default
         * metrics.
         */
        public final double getAscent(Graphics g, FontMetrics defaultFontMtr) {
            if ((startPosition == endPosition) && (startPosition == docLength)) {
                return defaultFontMtr.getAscent();
            }

            int startSectionIndex = getSectionIndexOfCharAt(startPosition);
            int endSectionIndex = getSectionIndexOfCharAt(endPosition);

            Section s = getSection(startSectionIndex);
            FontMetrics fmtr = getFontMetrics(startSectionIndex, g, defaultFontMtr);
            MTextAttributes attr = s.getAttributes();
            double ascent = fmtr.getAscent();
            // The start section always takes part; in the single-section case it is the only one.
            ascent += sectionShiftY[startSectionIndex];

            if (startSectionIndex < endSectionIndex) {
                for (int i = startSectionIndex + 1; i < endSectionIndex; ++i) {
                    s = getSection(i);
                    fmtr = getFontMetrics(i, g, defaultFontMtr);
                    attr = s.getAttributes();
                    double y = fmtr.getAscent();
                    y += sectionShiftY[i];
                    if (y > ascent) {
                        ascent = y;
                    }
                }
                if (endSectionIndex < getSectionCount()) {
                    int endRmndrOffset = getSectionPos(endSectionIndex);
                    // The end section counts only if the range extends past its first character.
                    if (endPosition > endRmndrOffset) {
                        fmtr = getFontMetrics(endSectionIndex, g, defaultFontMtr);
                        s = getSection(endSectionIndex);
                        attr = s.getAttributes();
                        double y = fmtr.getAscent();
                        y += sectionShiftY[endSectionIndex];
                        if (y > ascent) {
                            ascent = y;
                        }
                    }
                }
            }

            return ascent;
        }

        /**
         * Mirror of getAscent: the shift is subtracted, so raised text lowers the descent and
         * lowered text increases it, and the maximum is kept.
         */
        public final double getDescent(Graphics g, FontMetrics defaultFontMtr) {
            if ((startPosition == endPosition) && (startPosition == docLength)) {
                return defaultFontMtr.getDescent();
            }

            int startSectionIndex = getSectionIndexOfCharAt(startPosition);
            int endSectionIndex = getSectionIndexOfCharAt(endPosition);

            Section s = getSection(startSectionIndex);
            FontMetrics fmtr = getFontMetrics(startSectionIndex, g, defaultFontMtr);
            MTextAttributes attr = s.getAttributes();

            double descent = fmtr.getDescent();
            descent -= sectionShiftY[startSectionIndex];

            if (startSectionIndex < endSectionIndex) {
                for (int i = startSectionIndex + 1; i < endSectionIndex; ++i) {
                    s = getSection(i);
                    fmtr = getFontMetrics(i, g, defaultFontMtr);
                    attr = s.getAttributes();
                    double y = fmtr.getDescent();
                    y -= sectionShiftY[i];
                    if (y > descent) {
                        descent = y;
                    }
                }
                if (endSectionIndex < getSectionCount()) {
                    int endRmndrOffset = getSectionPos(endSectionIndex);
                    if (endPosition > endRmndrOffset) {
                        fmtr = getFontMetrics(endSectionIndex, g, defaultFontMtr);
                        s = getSection(endSectionIndex);
                        attr = s.getAttributes();
                        double y = fmtr.getDescent();
                        y -= sectionShiftY[endSectionIndex];
                        if (y > descent) {
                            descent = y;
                        }
                    }
                }
            }

            return descent;
        }

        /**
         * Offsets are relative to this portion. Example: for [5,10), getPortion(1,3) gives [6,8).
         */
        public final Portion getPortion(int posStart, int posEnd) {
            return new Portion(startPosition + posStart, startPosition + posEnd);
        }

        public final String getPlainText() {
            return substring(startPosition, endPosition);
        }

        /**
         * Shows the inclusive last offset: [5,10) prints as "[5..9]", a single character as "[5]",
         * and an empty range as "[]".
         */
        public final String toString() {
            int sp = getStartPos();
            int ep = getEndPos();

            StringBuffer str = new StringBuffer("MTextDocument$Portion[");

            if (ep == sp + 1) {
                str.append(sp);
            } else if (ep > sp + 1) {
                str.append(sp).append("..").append(ep - 1);
            }
            str.append(']');

            return str.toString();
        }

        /**
         * Falls back to the caller's default metrics when the section has none, which happens when
         * g is null and nothing was cached.
         */
        private FontMetrics getFontMetrics(int id, Graphics g, FontMetrics defaultFontMtr) {
            FontMetrics fmtr = getSection(id).getFontMetrics(g, getDefaultFont());
            if (fmtr == null) {
                fmtr = defaultFontMtr;
            }

            return fmtr;
        }

        /**
         * An empty portion never ends with any character.
         */
        public boolean endsWith(char c) {
            return (endPosition > startPosition) && (charAt(endPosition - 1) == c);
        }
    }

    public MFont getDefaultFont() {
        return defaultFont;
    }

    /**
     * Sections that carry a base font are re-resolved against the new default through getAttrFont,
     * because fields not selected by their set come from the default. Sections without a base font
     * are not touched, since they follow defaultFont directly.
     */
    public void setDefaultFont(MFont newDefaultFont) {
        defaultFont = newDefaultFont;
        // update scaled fonts
        for (int i = 0; i < getSectionCount(); ++i) {
            Section s = getSection(i);
            MTextAttributes attr = s.getAttributes();
            MFont attrFont = attr.getBaseFont();
            if (attrFont != null) {
                attrFont = getAttrFont(attr);
                // Attributes are replaced only when the resolved font differs, so unaffected
                // sections keep their attribute objects.
                if (!attrFont.equals(attr.getBaseFont())) {
                    s.setAttributes(new MTextAttributes(attr.getSet(),
                                                        attr.getSubLevel(),
                                                        attr.getForeground(),
                                                        attrFont,
                                                        attr.getScale(),
                                                        attr.getDx(),
                                                        attr.getDy()));
                }
            }
        }
    }

    public final int getSectionCount() {
        return sections.length;
    }

    /**
     * The document length maps to one past the last section, so it can serve as an end boundary;
     * an empty document maps to 0 instead. Any other offset must be below the length.
     */
    public final int getSectionIndexOfCharAt(int charIndex) {
        return (charIndex == length()) ? ((charIndex != 0) ? getSectionCount() : 0)
                                               : charIndexToSectionIndex[charIndex];
    }

    public final Section getSection(int index) {
        return sections[index];
    }

    public final double getSectionShiftY(int secitonIndex) {
        return sectionShiftY[secitonIndex];
    }

    // returns the index of the last section that has a sub/superscript of the same level
    public final int findScriptLastSectionIndex(int index, int insideScript) {
        int sl;
        index--;
        // Walks forward while the section is at the same sub-level or nested deeper, and stops at
        // the last section. Example: sub-levels [0,1,2,1,0] from index 1 with level 1 visit 1 to
        // 4, stop on the 0 at index 4, and return 3. If the start section is outside the script,
        // the result is index - 1.
        do {
            index++;
            sl = getSection(index).getAttributes().getSubLevel();
        } while (((sl == insideScript) || (Math.abs(sl) > Math.abs(insideScript))) &&
                 (index < getSectionCount() - 1));
        // step back if the loop stopped on a section outside the script
        if ((sl != insideScript) && (Math.abs(sl) <= Math.abs(insideScript))) {
            index--;
        }
        return index;
    }

    // Counts the scripts of the given level in the script group around the caret position.
    public final int getScriptCount(int caretDocPos, int insideScript) {
        // section indexes
        int endIdx, startIdx, sectionIdx;
        byte sl;
        // A caret at the document end has no table entry, so the last section is used.
        if (caretDocPos == this.charIndexToSectionIndex.length) {
            endIdx = sectionIdx = this.getSectionCount() - 1;
            sl = getSection(sectionIdx).getAttributes().getSubLevel();
        } else {
            endIdx = sectionIdx = this.charIndexToSectionIndex[caretDocPos];
            sl = this.getSection(sectionIdx).getAttributes().getSubLevel();
            // If the caret's section is shallower than the requested level, the search starts one
            // section back, so that a caret just after a script still finds it.
            if (sectionIdx >= 0 && Math.abs(sl) < Math.abs(insideScript) && endIdx > 0) {
                endIdx--;
            }
        }

        // A caret inside shallower text, or at a boundary between two shallower sections, is not
        // next to any script of this level.
        if (Math.abs(sl) < Math.abs(insideScript)) {
            if (caretDocPos != this.getSection(sectionIdx).getPosition()) {
                return 0;
            } else {
                if (sectionIdx > 0) {
                    // check whether the previous section is a sub/superscript
                    sl = this.getSection(sectionIdx - 1).getAttributes().getSubLevel();
                    if (Math.abs(sl) < Math.abs(insideScript)) {
                        return 0;
                    }
                }
            }
        }

        // move back to the beginning of the script group
        startIdx = endIdx;
        // Walks back over all sections at least as deep as the level, to the section before the
        // script group.
        while (startIdx >= 0 && Math.abs(this.getSection(startIdx).getAttributes().getSubLevel()) >= Math.abs(insideScript)) {
            startIdx--;
        }

        // count the scripts of the requested level going forward
        int scCount = 0;

        // Counts separate runs whose sub-level equals insideScript exactly, sign included.
        // Example: [0,1,-1,1,0] with level 1 counts 2, because the -1 run is only stepped over.
        int k = startIdx + 1;
        while (k < this.getSectionCount()) {
            sl = (byte) this.getSection(k).getAttributes().getSubLevel();
            if (sl == insideScript) {
                scCount++;
                // A whole run, including deeper nested sections, is skipped so that it counts
                // once.
                k = findScriptLastSectionIndex(k, sl) + 1;
            } else if (Math.abs(sl) < Math.abs(insideScript)) {
                return scCount;
            } else {
                k++;
            }
        }
        return scCount;
    }

    /**
     * Treats the section count as the document end, matching getSectionIndexOfCharAt.
     */
    private final int getSectionPos(int index) {
        return (index == getSectionCount()) ? length() : sections[index].getPosition();
    }

    /**
     * Removes sections [index1, index2). Later sections move back by the removed text length,
     * their table entries drop by the removed count, and shifts are recomputed. Example: deleting
     * "cde" from "ab","cde","f" moves "f" from 5 to 2, and the table [0,0,1,1,1,2] becomes
     * [0,0,1].
     */
    private void deleteSections(int index1, int index2) {
        // delete from index1 to index2
        int count = index2 - index1;
        if (count > 0) {
            int startPos = getSectionPos(index1);
            // index2 may equal the section count; getSectionPos then returns the document length.
            int endPos = getSectionPos(index2);
            int dx = endPos - startPos;

            Section[] newSections = new Section[sections.length - count];
            System.arraycopy(sections, 0, newSections, 0, index1);
            System.arraycopy(sections, index2, newSections, index1,
                             newSections.length - index1);
            for (int i = index1; i < newSections.length; ++i) {
                newSections[i].position -= dx;
            }
            sections = newSections;

            short[] newIndexes = new short[charIndexToSectionIndex.length - dx];
            System.arraycopy(charIndexToSectionIndex, 0, newIndexes, 0, startPos);
            for (int i = startPos; i < newIndexes.length; ++i) {
                newIndexes[i] = (short) (charIndexToSectionIndex[i + dx] - count);
            }
            charIndexToSectionIndex = newIndexes;

            docLength -= dx;
            docText = null;

            //update sectionShiftY
            updateShiftY();
        }
    }

    /**
     * An empty replacement deletes the section and, if none remain, resets the document; otherwise
     * the text is swapped and the table and later positions are adjusted by the length change.
     * Callers clear docText.
     */
    private void replaceSectionContent(int index, String substr) {
        if (substr.length() == 0) {
            deleteSections(index, index + 1);
            if (sections.length == 0) {
                setPlainText("");
            }
        } else {
            Section section = sections[index];
            int pos = section.getPosition();
            String oldSubstr = section.getString();
            int d = substr.length() - oldSubstr.length();
            section.text = substr;

            short[] newIndexes = new short[charIndexToSectionIndex.length + d];
            // Entries before the section and for the shared prefix length are kept. The entries
            // after the old end are moved to follow the new end. Example: "cde" at 2 becoming
            // "cdexy" copies 5 entries, moves the rest by 2, and fills offsets 5 and 6 with this
            // index.
            int newIndexesLen1 = pos + Math.min(substr.length(), oldSubstr.length());
            System.arraycopy(charIndexToSectionIndex, 0, newIndexes, 0, newIndexesLen1);
            System.arraycopy(charIndexToSectionIndex, pos + oldSubstr.length(), newIndexes,
                             pos + substr.length(),
                             newIndexes.length - pos - substr.length());
            if (substr.length() > oldSubstr.length()) {
                for (int i = oldSubstr.length(); i < substr.length(); ++i) {
                    newIndexes[pos + i] = (short) index;
                }
            }
            charIndexToSectionIndex = newIndexes;

            // Later sections shift by d, which is negative when the text shrank.
            for (int i = index + 1; i < sections.length; ++i) {
                sections[i].position += d;
            }
            docLength += d;
        }
    }

    /**
     * Cuts [beginIndex, endIndex) relative to the section start, removes the matching table
     * entries, and moves later sections back; docText and the shifts are left to the caller.
     */
    private void deleteSubstringFromSection(int sectionIndex, int beginIndex, int endIndex) {
        // remove and replace pass the section count with an empty range when their range ends at
        // the document end, and there is nothing to cut then.
        if ((sectionIndex == sections.length) && (beginIndex == 0) && (beginIndex == endIndex)) {
            return;
        }
        Section section = sections[sectionIndex];
        String rmndrText = section.getString();
        int startPos = section.getPosition();
        int beginRmndrPos = startPos + beginIndex;
        int endRmndrPos = startPos + endIndex;
        int delLen = endIndex - beginIndex;

        section.text = rmndrText.substring(0, beginIndex) +
                       rmndrText.substring(endIndex);

        short[] newIdxToSectIdx = new short[charIndexToSectionIndex.length - delLen];

        System.arraycopy(charIndexToSectionIndex, 0, newIdxToSectIdx, 0, beginRmndrPos);
        System.arraycopy(charIndexToSectionIndex, endRmndrPos, newIdxToSectIdx, beginRmndrPos,
                         newIdxToSectIdx.length - beginRmndrPos);
        charIndexToSectionIndex = newIdxToSectIdx;

        for (int i = sectionIndex + 1; i < sections.length; ++i) {
            sections[i].position -= delLen;
        }

        docLength -= delLen;
    }

    /**
     * Runs from endSectionIdx - 1 down to beginSectionIdx - 1, so each merge only shifts sections
     * already visited.
     */
    private void joinSectionsIfPossible(int beginSectionIdx, int endSectionIdx) {
        for (int i = endSectionIdx - 1; i >= beginSectionIdx - 1; --i) {
            joinSectionsIfPossible(i);
        }
    }

    /**
     * Merges section index + 1 into section index when equalsNext holds, keeping the first
     * section's attributes and position. Indices outside 0..count-2 are ignored, so callers can
     * pass i - 1 at the first section.
     */
    private void joinSectionsIfPossible(int index) {
        if ((index < 0) || (index >= sections.length - 1)) {
            return;
        }
        Section section1 = sections[index];
        Section section2 = sections[index + 1];
        MTextAttributes attr1 = section1.getAttributes();
        MTextAttributes attr2 = section2.getAttributes();
        if (attr1.equalsNext(attr2)) {
            int len1 = section1.text.length();
            int len2 = section2.text.length();
            int boundPos = getSectionPos(index) + len1;
            // join
            section1.text += section2.text;

            Section[] newSections = new Section[sections.length - 1];
            System.arraycopy(sections, 0, newSections, 0, index + 1);
            System.arraycopy(sections, index + 2, newSections, index + 1,
                             newSections.length - index - 1);
            sections = newSections;

            // Every entry from the join point on belongs to the merged section or to a later one,
            // and all of them move down by one index.
            for (int i = boundPos; i < charIndexToSectionIndex.length; ++i) {
                --charIndexToSectionIndex[i];
            }
            //update shiftY
            updateShiftY();
        }
    }

    /**
     * Replaces one section with two new Section objects, split at offs: the left keeps the
     * attributes, and the right gets attr.createNext(). The old cached metrics are dropped.
     * Example: "cde" at 2, index 1, split at 1 gives "c" at 2 and "de" at 3.
     */
    private void splitSection(int sectionIndex, int offs) {
        Section section = sections[sectionIndex];
        int startPos = section.getPosition();
        MTextAttributes attr = section.getAttributes();

        Section[] newSections = new Section[sections.length + 1];
        System.arraycopy(sections, 0, newSections, 0, sectionIndex);
        System.arraycopy(sections, sectionIndex + 1, newSections, sectionIndex + 2,
                         newSections.length - sectionIndex - 2);

        newSections[sectionIndex] = new Section(startPos, section.substring(0, offs), attr);
        MTextAttributes attr2 = attr.createNext();
        newSections[sectionIndex + 1] = new Section(startPos + offs, section.substring(offs),
                                    attr2);

        sections = newSections;

        // update idx to sect index
        for (int i = startPos + offs; i < charIndexToSectionIndex.length; ++i) {
            // Entries from the split point on now refer to one index higher.
            ++charIndexToSectionIndex[i];
        }
        //update sectionShiftY
        updateShiftY();
    }

    /**
     * Note: if the last section is empty, its text and attributes are replaced instead of
     * adding a new section. So be careful when calling this method, because its behaviour
     * depends on the contents of the last section.
     */
    private void addSection(String substr, MTextAttributes attr) {
        // The table is extended by the new text length, and every new entry points to the last
        // section, whether it was reused or newly added.
        int sectionIndex = sections.length - 1;
        int d = substr.length();

        // if current section length == 0, just replace content and set attrs
        if (sections[sectionIndex].length() == 0) {
            Section section = sections[sectionIndex];
            section.text = substr;
            section.setAttributes(attr);
        } else {
            // add new section
            sectionIndex++;
            Section[] newSections = new Section[sections.length + 1];
            System.arraycopy(sections, 0, newSections, 0, sections.length);
            sections = newSections;

            // The new section starts at the current document length because it follows all
            // existing text.
            sections[sectionIndex] = new Section(docLength, substr, attr);
        }

        short[] newIndexes = new short[charIndexToSectionIndex.length + d];
        System.arraycopy(charIndexToSectionIndex, 0, newIndexes, 0, charIndexToSectionIndex.length);
        for (int i = charIndexToSectionIndex.length; i < newIndexes.length; ++i) {
            newIndexes[i] = (short) sectionIndex;
        }
        charIndexToSectionIndex = newIndexes;

        docLength += d;

        docText = null;
        //update sectionShiftY
        updateShiftY();
    }

    /**
     * Puts a section before the one now at sectionIndex, taking its start offset, so sectionIndex
     * must refer to an existing section.
     */
    private void insertSection(int sectionIndex, String substr, MTextAttributes attr) {
        int startPos = sections[sectionIndex].getPosition();
        int d = substr.length();

        // add new section
        Section[] newSections = new Section[sections.length + 1];
        System.arraycopy(sections, 0, newSections, 0, sectionIndex);
        System.arraycopy(sections, sectionIndex, newSections, sectionIndex + 1,
                         newSections.length - sectionIndex - 1);

        newSections[sectionIndex] = new Section(startPos, substr, attr);

        // shift position of the remaining sections
        for (int i = sectionIndex + 1; i < newSections.length; ++i) {
            newSections[i].position += d;
        }

        sections = newSections;

        // update idx to sect array
        short[] newIndexes = new short[charIndexToSectionIndex.length + d];
        // Entries before the insert point stay. The new characters point to sectionIndex, and the
        // old entries move right by d with their index raised by one.
        System.arraycopy(charIndexToSectionIndex, 0, newIndexes, 0, startPos);
        for (int i = startPos; i < startPos + d; ++i) {
            newIndexes[i] = (short) sectionIndex;
        }
        for (int i = startPos + d; i < newIndexes.length; ++i) {
            newIndexes[i] = (short) (charIndexToSectionIndex[i - d] + 1);
        }
        charIndexToSectionIndex = newIndexes;

        docLength += d;
        docText = null;
        //update sectionShiftY
        updateShiftY();
    }

    /**
     * Resolves the concrete font for an attribute. A null attribute or a null base font gives the
     * default. With bit 4 the base font is used unchanged. Otherwise each property comes from the
     * base font when its bit is set and from the default when it is clear.
     */
    public MFont getAttrFont(MTextAttributes attr) {
        MFont defaultFont = this.defaultFont;
        if (attr == null) {
            return defaultFont;
        }

        int set = attr.getSet();
        MFont attrFont = attr.getBaseFont();

        if (attrFont == null) {
            return defaultFont;
        }

        // full base font specified, use it as it is
        if ((set & 4) != 0) {
            return attrFont;
        }

        String name;
        int style;
        double size;

        // Bit 8 picks the family source and bit 0x10 the size source. Example: set 0x10 with a
        // 14pt base font over a 10pt plain SansSerif default gives plain SansSerif 14.
        name = (((set & 8) != 0) ? attrFont : defaultFont).getFamily();
        size = (((set & 0x10) != 0) ? attrFont : defaultFont).getSizeDouble();

        style = ((((set & 0x20) != 0) ? attrFont : defaultFont).isBold() ?
                 Font.BOLD : Font.PLAIN);

        style |= ((((set & 0x40) != 0) ? attrFont : defaultFont).isItalic() ?
                  Font.ITALIC : Font.PLAIN);

        // reuseFont returns an existing section font with the same family, style and size, so
        // sections share instances.
        return reuseFont(name, style, size);
    }

    /**
     * Recomputes every section's vertical offset in one pass, keeping a running shift for each
     * sub-level in 256 slots indexed by subLevel & 0xff, so -1 uses slot 255. lastPosIdx records
     * the last section seen at each level.
     */
    private void updateShiftY() {
        // The array is reallocated only when the section count changed; every entry is rewritten
        // below anyway.
        if (sectionShiftY.length != sections.length) {
            sectionShiftY = new double[sections.length];
        }

        double[] shiftY = new double[256]; // indexed by (subLevel & 0xff)
        int[] lastPosIdx = new int[256]; // last section index for each sublevel

        for (int i = 0; i < lastPosIdx.length; i++) {
            lastPosIdx[i] = -1;
        }

        byte lastSubLevel = 0;
        for (int i = 0; i < sections.length; ++i) {
            MTextAttributes sAttr = sections[i].getAttributes();
            MFont sAttrFont = sAttr.getBaseFont();
            if (sAttrFont == null) {
                sAttrFont = defaultFont;
            }
            byte subLevel = sAttr.getSubLevel();
            int absIdx = subLevel & 0xff; // negative sublevels are mapped to the upper half

            // dy scales with the effective size. Example: size 10 at scale 0.5 with dy 0.6 gives
            // 3.
            double fontSize = sAttrFont.getSizeDouble() * sAttr.getScale();
            double dy = sAttr.getDy() * fontSize;
            // Going deeper starts from the shift of the level just left. Example: base shift 0
            // plus 3 gives 3 for level 1.
            if (Math.abs(subLevel) > Math.abs(lastSubLevel)) {
                shiftY[absIdx] = shiftY[lastSubLevel & 0xff] + dy;
            } else if (subLevel != 0 && subLevel == -lastSubLevel) {
                int lastIdx;
                if (subLevel > 0) {
                    lastIdx = subLevel - 1;
                } else {
                    lastIdx = -subLevel - 1;
                }

                // On a sign flip at the same depth, the starting shift is taken from the positive
                // or negative level one step shallower, whichever occurred more recently. At depth
                // 1 both slots are slot 0.
                if (lastPosIdx[lastIdx] > lastPosIdx[(-lastIdx) & 0xff]) {
                    shiftY[absIdx] = shiftY[lastIdx & 0xff] + dy;
                } else {
                    shiftY[absIdx] = shiftY[(-lastIdx) & 0xff] + dy;
                }
            } else {
                // At the same or a shallower level the dy is added onto that level's running
                // shift, so consecutive sections at one level accumulate.
                shiftY[absIdx] += dy;
            }

            sectionShiftY[i] = shiftY[absIdx];
            lastSubLevel = subLevel;
            lastPosIdx[subLevel & 0xff] = i;
        }
    }

    /**
     * Stores the width for the sublevel of the given section, filling the intermediate
     * levels after the previous section's sublevel with that section's width.
     */
    public void updateSubLevel(double[] subWidths, double width, int sectionIdx) {
        // Slots are indexed by absolute sub-level, so a subscript and a superscript of the same
        // depth share one. portionXAdvance reads slot |level| - 1 to restart after a flip.
        Section s = getSection(sectionIdx);
        Section sPrev = (sectionIdx > 0) ? getSection(sectionIdx - 1) : null;
        byte subLevel = s.getAttributes().getSubLevel();
        if (sPrev != null) {
            byte subLevelPrev = sPrev.getAttributes().getSubLevel();
            // Example: a previous level of 0 recorded at 5 and a current level of 2 set
            // subWidths[1] to 5 and subWidths[2] to width.
            double wdthPrev = subWidths[Math.abs(subLevelPrev)];
            for (int k = Math.abs(subLevelPrev) + 1; k < Math.abs(subLevel); k++) {
                subWidths[k] = wdthPrev;
            }
        }

        subWidths[Math.abs(subLevel)] = width;
    }

    /**
     * One styled run of text. Its position and text are changed in place by the document's private
     * helpers.
     */
    public static class Section {

        private int position;

        private String text;

        private MTextAttributes attributes;

        /**
         * Metrics cache: set by getFontMetrics, filled with the caller's defaults by
         * doubleStringWidth when empty, and cleared by setAttributes.
         */
        private FontMetrics fontMetrics;

        public Section(int pos, String str) {
            this(pos, str, null);
        }

        /**
         * Note: attributes == null means MTextAttributes.DEFAULT will be used
         */
        public Section(int pos, String str, MTextAttributes attrs) {
            // A null attrs is replaced by MTextAttributes.DEFAULT, so getAttributes is never null
            // for sections built here.
            position = pos;
            text = str;
            fontMetrics = null;

            attributes = (attrs != null) ? attrs : MTextAttributes.DEFAULT;
        }

        /**
         * Copies references only; the text and attributes objects are shared with the source
         * section.
         */
        public Section(Section section) {
            position = section.position;
            text = section.text;
            fontMetrics = section.fontMetrics;
            attributes = section.attributes;
        }

        public int getPosition() {
            return position;
        }

        public String getString() {
            return text;
        }

        public String substring(int offset1) {
            return text.substring(offset1);
        }

        public String substring(int offset1, int offset2) {
            return text.substring(offset1, offset2);
        }

        public int length() {
            return text.length();
        }

        public MTextAttributes getAttributes() {
            return attributes;
        }

        /**
         * With a Graphics, recomputes metrics from the base font (or the given default) scaled by
         * the attribute scale, and caches them. Without one, returns whatever was cached, which
         * may be null.
         */
        public FontMetrics getFontMetrics(Graphics g, MFont defaultFont) {
            if (g != null) {
                MTextAttributes attr = getAttributes();
                MFont attrFont = attr.getBaseFont();
                if (attrFont == null) {
                    attrFont = defaultFont;
                }
                fontMetrics = g.getFontMetrics(attrFont.getScaledAWTFont(
                                        Float.valueOf((float) attr.getScale())));
            }
            return fontMetrics;
        }

        /**
         * Clearing the cache forces the metrics to be recomputed for the new font or scale.
         */
        private void setAttributes(MTextAttributes newAttributes) {
            attributes = newAttributes;
            fontMetrics = null;
        }

        /**
         * Measures s with getStringBounds, called through reflection, to get a fractional width.
         * Any exception falls back to the integer stringWidth of the default metrics.
         */
        public double doubleStringWidth(String s, FontMetrics defaultFontMtr, Graphics g) {
            try {
                // When this section has no metrics, the caller's defaults are cached into it and
                // reused until they are replaced or cleared.
                fontMetrics = (fontMetrics != null) ? fontMetrics : defaultFontMtr;
                return ((Rectangle2D) FontMetrics.class.getMethod(
                        "getStringBounds", new Class[] {String.class, Graphics.class})
                            .invoke(fontMetrics, new Object[] {s, g})).getWidth();
            } catch (Exception ex) {
                return defaultFontMtr.stringWidth(s);
            }
        }
    }

    /**
     * Linear search over section base fonts with exact size equality; a new MFont is created only
     * when none matches.
     */
    public MFont reuseFont(String fontName, int style, double size) {
        MFont prevFont = null;
        for (int i = 0; i < sections.length; ++i) {
            prevFont = sections[i].getAttributes().getBaseFont();
            if (prevFont != null) {
                if ((prevFont.getStyle() == style) &&
                    (prevFont.getSizeDouble() == size) &&
                    prevFont.getFamily().equals(fontName)) {
                    return prevFont;
                }
            }
        }
        return new MFont(fontName, style, size);
    }

    /**
     * Writes an optional {D font=...,size=...[,bold][,italic]} header, then each section's text,
     * preceded by an encoded attribute block whenever its attributes differ from the previous
     * section's. The first section's block is written only if it is non-default.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        MTextAttributes currAttr = null;

        if (defaultFont != FONT_DEFAULT) {
            result.append("{D font="+ defaultFont.getFamily() +",size="+
                          MFont.sizeToString(defaultFont.getSizeDouble()));
            if (defaultFont.isBold()) {
                result.append(",bold");
            }
            if (defaultFont.isItalic()) {
                result.append(",italic");
            }
            result.append("}");
        }

        for (int i = 0; i < sections.length; ++i) {
            Section section = sections[i];
            MTextAttributes prevAttr = currAttr;
            currAttr = section.getAttributes();
            if (((prevAttr == null) && !currAttr.isDefault()) ||
                ((prevAttr != null) && !currAttr.equals(prevAttr))) {
                result.append(currAttr.encode(defaultFont, prevAttr));
            }
            String text = section.getString();
            for (int j = 0; j < text.length(); ++j) {
                char ch = text.charAt(j);
                // Backslash and '{' are escaped because readFromString treats an unescaped '{' as
                // the start of an attribute block.
                if (ch == '\\') {
                    result.append("\\\\");
                } else if (ch == '{') {
                    result.append("\\{");
                } else if (ch != (ch & 127)) {
                    result.append("\\u");
                    String hexStr = "000"+ Integer.toString((int) ch, 16);
                    result.append(hexStr.substring(hexStr.length() - 4));
                } else {
                    result.append(ch);
                }
            }
        }

        return result.toString();
    }

    /**
     * Parses the toString format, starting from an empty single-section document and the default
     * font. Text is buffered and flushed as a section with the current attributes whenever an
     * attribute block starts and at the end.
     */
    public void readFromString(String str) throws IllegalArgumentException {
        // also called from deserialization
        setPlainText("");
        StringBuffer cBuf = new StringBuffer();
        MTextAttributes currAttr = MTextAttributes.DEFAULT;
        int i = 0;
        // The default font is reset before any attribute block is decoded, because decode receives
        // it.
        defaultFont = FONT_DEFAULT;

        // Header tokens are comma-separated; unknown tokens are ignored, and a missing family or
        // size is taken from FONT_DEFAULT.
        if (str.startsWith("{D ")) {
            int brClPos = str.indexOf('}');
            StringTokenizer stok =
                    new StringTokenizer(str.substring(3, brClPos), ",");

            String fontName = null;
            double size = 0;
            int style = Font.PLAIN;
            while (stok.hasMoreTokens()) {
                String token = stok.nextToken();
                if (token.startsWith("font=")) {
                    fontName = token.substring(5);
                } else if (token.startsWith("size=")) {
                    try {
                        size = Double.valueOf(token.substring(5)).doubleValue();
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Cannot read font size: " + token);
                    }
                } else if (token.equals("bold")) {
                    style |= Font.BOLD;
                } else if (token.equals("italic")) {
                    style |= Font.ITALIC;
                }
            }
            // If no usable token is found, FONT_DEFAULT itself stays as the default font.
            if ((fontName != null) || (size != 0) || (style != Font.PLAIN)) {
                if (fontName == null) {
                    fontName = FONT_DEFAULT.getFamily();
                }
                if (size == 0) {
                    size = FONT_DEFAULT.getSizeDouble();
                }
                defaultFont = new MFont(fontName, style, size);
            }

            // Parsing continues after the header's closing '}'.
            i = brClPos + 1;
        }

        while (i < str.length()) {
            char ch = str.charAt(i);
            // The character after a backslash is taken literally, except for 'u', which reads
            // exactly four hex digits.
            if (ch == '\\') {
                char chNext = str.charAt(++i);
                if (chNext == 'u') {
                    String chCodeStr = str.substring(i + 1, i + 5);
                    try {
                        chNext = (char) Integer.parseInt(chCodeStr, 16);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException(
                                "Unicode escape is in bad format: \""+ chCodeStr +"\"");
                    }
                    i += 4;
                }
                cBuf.append(chNext);
            } else if (ch == '{') {
                // The first flush fills the empty section left by setPlainText, because addSection
                // reuses an empty last section.
                if (cBuf.length() != 0) {
                    if (sections.length == MAX_SECTIONS) {
                        throw new IllegalArgumentException("Cannot add more than "+ MAX_SECTIONS +
                                                           " sections");
                    }

                    addSection(cBuf.toString(), currAttr);
                    cBuf.setLength(0);
                }

                // The block runs from this '{' to the next '}', and it is decoded relative to the
                // current attributes.
                int brClPos = str.indexOf('}', i + 1);
                String attrStr = str.substring(i, brClPos + 1);
                currAttr = currAttr.decode(attrStr, defaultFont, this);
                // i is left on the '}', and the ++i below moves past it.
                i = brClPos;
            } else {
                cBuf.append(ch);
            }
            ++i;
        }

        // Text after the last attribute block is flushed with the same section limit check.
        if (cBuf.length() != 0) {
            if (sections.length == MAX_SECTIONS) {
                throw new IllegalArgumentException("Cannot add more than "+ MAX_SECTIONS +
                                                   " sections");
            }

            addSection(cBuf.toString(), currAttr);
        }
    }

    /**
     * The serialised form is the single string from toString; parse errors are wrapped as
     * IOException.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String str = (String) in.readObject();
        try {
            readFromString(str);
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Writes the toString form, which readExternal parses back with readFromString.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(toString());
    }
}
