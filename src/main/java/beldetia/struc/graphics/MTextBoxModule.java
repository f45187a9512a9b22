/*
 * Static helpers that edit an MTextBox's document, move its cursor, and map a world point to a
 * character offset. Edits replace the selection when there is one, otherwise insert or delete at
 * cursorPosition, and set autoHeight so the height is recomputed. Cursor moves take the line start
 * to be cursorPosition minus cursorColumn and use row lengths from getLine, so cursorRow,
 * cursorColumn and cursorPosition must agree before a call. determinePosition turns the point into
 * box-local x and y, and determinePosition0 walks line heights and prefix widths to pick the
 * offset.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;

class MTextBoxModule {
    /**
     * alters the content of the label
     */
    static void addString(MTextBox textBox, String s) {        
        MTextDocument textDocument = textBox.getTextDocument();
        int cursorPosition = textBox.cursorPosition;
        int startPosition = textBox.getSelectionStartPos();
        int endPosition = textBox.getSelectionEndPos();
        if (textBox.hasSelection()) { // selection -> replace 
            textDocument.replace(startPosition, endPosition - startPosition, s); 
            // The cursor lands just after the new text: replacing offsets 2..5 with "xy" leaves it
            // at 4.
            textBox.setCursorPos0(startPosition + s.length());            
            textBox.unselectContents();
        } else { // insert                  
            MTextAttributes attr = textBox.getCurrentTextAttributes(0);
            if (cursorPosition == textDocument.length()) {                
                textDocument.append(s, attr);
            } else { 
                textDocument.insert(cursorPosition, s, attr);
            }
            // The field is advanced directly by the inserted length, so inserting "ab" at offset 3
            // leaves the cursor at 5.
            textBox.cursorPosition += s.length();
        }
        textBox.autoHeight = true; // Recalculate the height.
    }

    static void deleteCharBackwards(MTextBox textBox) {
        int cursorPosition = textBox.cursorPosition;
        if (textBox.hasSelection()) { // del selected
            deleteChar(textBox);
            textBox.autoHeight = true; // Recalculate the height.
        } else if (cursorPosition > 0) {
            // The character before the cursor is removed and the cursor steps back, e.g. from 4 to
            // 3; at offset 0 nothing changes.
            textBox.getTextDocument().remove(cursorPosition - 1, 1);
            textBox.setCursorPos0(cursorPosition - 1);
            textBox.autoHeight = true; // Recalculate the height.
        }
    }

    static void deleteChar(MTextBox textBox) {
        MTextDocument textDocument = textBox.getTextDocument();
        int cursorPosition = textBox.cursorPosition;
        
        int startPosition = textBox.getSelectionStartPos();
        int endPosition = textBox.getSelectionEndPos();
        if (textBox.hasSelection()) { // del selected
            textDocument.remove(startPosition, (endPosition - startPosition));
            textBox.setCursorPos0(textBox.getSelectionStartPos());
            textBox.unselectContents();
            textBox.autoHeight = true; // Recalculate the height.
        } else if (cursorPosition < textDocument.length()) {
            textDocument.remove(cursorPosition, 1);
            textBox.autoHeight = true; // Recalculate the height.
        }
    }

    /**
     * Subtracting the column gives the line start, e.g. position 12 at column 5 goes to 7.
     */
    static void cursowToRowStart(MTextBox textBox, boolean selecting) {
        int column = textBox.cursorColumn;
        textBox.cursorColumn = 0;
        textBox.setCursorPos(textBox.cursorPosition - column, selecting);
    }

    static void cursowToRowEnd(MTextBox textBox, boolean selecting) {
        int column = textBox.cursorColumn;
        MTextDocument.Portion portion = textBox.getLine(textBox.cursorRow);
        // A trailing newline is excluded so the cursor stops before it: for "abc\n" the end column
        // is 3, and from column 1 the position moves by 2.
        int length = (portion.endsWith('\n') ? portion.length() - 1: portion.length());
        textBox.cursorColumn = length;
        textBox.setCursorPos(textBox.cursorPosition + (length - column), selecting);
    }

    static void cursorUp(MTextBox textBox, boolean selecting) {
        int column = textBox.cursorColumn;
        if (textBox.cursorRow > 0) {
            textBox.cursorRow--;
            MTextDocument.Portion font = textBox.getLine(textBox.cursorRow);
            int distance = textBox.cursorPosition - column;
            int fontLength = font.length();
            if (font.endsWith('\n')) {
                fontLength--;
            } 
            // A shorter previous line clamps the cursor to its end, one before the current line
            // start: with "hello\n" above and column 7, the column becomes 5 and the cursor sits
            // on the newline.
            if (column > fontLength) {
                textBox.cursorColumn = fontLength;
                distance--;
            } else {
                // Otherwise subtracting the previous line's full length minus the column keeps the
                // column: start 6, length 6, column 2 gives 2.
                distance -= (font.length() - column);
            }
            textBox.setCursorPos(distance, selecting);
        }
    }
    
    static void cursorDown(MTextBox textBox, boolean selecting) {
        int column =  textBox.cursorColumn;
        if (textBox.cursorRow < textBox.getLineCount() - 1) {
            MTextDocument.Portion font = textBox.getLine(textBox.cursorRow);
            textBox.cursorRow++;            
            // Adding the current line's full length, newline included, reaches the next line's
            // start: cursor 1, column 1 on "ab\n" gives 3.
            int distance = textBox.cursorPosition + font.length() - column;
            MTextDocument.Portion portion = textBox.getLine(textBox.cursorRow);
            int fontLength = portion.length();
            if (portion.endsWith('\n')) {
                fontLength--;
            }
            // The column is kept if the next line is long enough, else clamped before any newline;
            // next line "xyz" with column 1 gives 4.
            if (column > fontLength) {
                distance += fontLength; 
                column = fontLength;
                textBox.cursorColumn = fontLength;
            } else {
                distance += column; 
            }
            textBox.setCursorPos(distance, selecting);
        }
    }
    
    //x and y are in 3d projected world coordinates
    //calculates the best cursor position with those coordinates
    static int determinePosition(MTextBox textBox, DPoint3 pw, boolean assumeInside) {
        double width = textBox.currentWidth;
        double heigth = textBox.currentHeight;
        //calculate relative coordinates between 0 and 1
        DPoint3 p1 = textBox.getPoint(0).getLocation();
        DPoint3 p2 = textBox.getPoint(1).getLocation();
        textBox.getPoint(2).getLocation();
        DPoint3 p4 = textBox.getPoint(3).getLocation();
        // p1 to p2 is the width edge and p1 to p4 the height edge; only x and y are used, and a
        // zero-length edge returns -1.
        double p21x = p2.x - p1.x;
        double p21y = p2.y - p1.y;
        double norm = Math.sqrt(p21x * p21x + p21y * p21y);
        if (norm == 0) {
            return -1;
        }
        double e1x = p21x / norm;
        double e1y = p21y / norm;
        double p41x = p4.x - p1.x;
        double p41y = p4.y - p1.y;
        double norm2 = Math.sqrt(p41x * p41x + p41y * p41y);
        if (norm2 == 0) {
            return -1;
        }
        double e2x = p41x / norm2;
        double e2y = p41y / norm2;
        double p1px = pw.x - p1.x;
        double p1py = pw.y - p1.y;
        // Dot products project the offset from p1 onto each unit edge; e1e2 is their cosine, zero
        // for a rectangle, where projX and projY reduce to e1p and e2p.
        double e1p = e1x * p1px + e1y * p1py;
        double e2p = e2x * p1px + e2y * p1py;
        double e1e2 = e1x * e2x + e1y * e2y;
        
        double projX = e1p - e1e2 * e2p;
        double projY = e2p - e1e2 * e1p;
        
        // Dividing by edge lengths gives fractions of the box: p1 (0,0), p2 (10,0), p4 (0,5) and
        // point (5,1) give 0.5 and 0.2.
        double relativeX = projX / norm;
        double relativeY = projY / norm2;
        
        //absolute coordinates on the label
        double x = width * relativeX;
        double y = heigth * relativeY;
        
        if (!assumeInside) {
            if ((x < 0) || (x >= width) || (y < 0) || (y >= heigth)) {
                return -1;
            }
        }

        return determinePosition0(textBox, x, y);
    }
    private static int determinePosition0(MTextBox textBox, double x, double y) {
        int lineCount = textBox.getLineCount();

        //which line is in the vicinity of y
        double linePosY = 0;
        int lineIndex = 0;
        FontMetrics defaultMetrics = textBox.currentDefaultFontMetrics;
        // Line heights are stacked until a bottom passes y; a y below every line leaves lineIndex
        // at lineCount, clamped to the last line.
        for (; lineIndex < lineCount; lineIndex++) {
            MTextDocument.Portion line = textBox.getLine(lineIndex);
            double lineBottom = linePosY + line.getAscent(null, defaultMetrics) + line.getDescent(null, defaultMetrics);
            if (lineBottom > y) {
                break;
            }
            linePosY = lineBottom;
        }
        if (lineCount == 0) {
            return -1;
        }
        if (lineIndex < 0) {
            lineIndex = 0;
        }
        if (lineIndex >= lineCount) {
            lineIndex = lineCount - 1;
        }
        
        MTextDocument textDocument = textBox.getTextDocument();
        
        //get the line
        MTextDocument.Portion line = textBox.getLine(lineIndex);
        // One trailing space or newline is dropped so a hit past the visible text lands before it.
        if (line.endsWith(' ') || line.endsWith('\n')) {
            line = line.getPortion(0, line.length() - 1);
        }
        int position = textBox.getLinePosition(lineIndex);
        if (x < 0) {
            return position;
        }

        //where is x in the line                
        double blockStart = 0;
        double lineAscent = line.getAscent(null, defaultMetrics);
        
        int intValue = -1;
        
        // blockStart is the previous prefix's advance and blockEnd this prefix's width, bounding
        // character blockIndex-1.
        for (int blockIndex = 1; blockIndex <= line.length(); blockIndex++) {
            MTextDocument.Portion font = line.getPortion(0, blockIndex);
            double xAdvance = font.portionXAdvance(null, defaultMetrics);
            double blockEnd = font.portionWidth(null, defaultMetrics);
            
            int actualPosition = position + blockIndex - 1;
            int sectionIndexOfCharAt = textDocument.getSectionIndexOfCharAt(Math.min(Math.max(actualPosition, 0), Math.max(textDocument.length() - 1, 0)));
            MTextDocument.Section section = textDocument.getSection(sectionIndexOfCharAt);
            
            //baseline of the character
            double baseline = lineAscent + linePosY - textDocument.getSectionShiftY(sectionIndexOfCharAt);
            
            //font height, if the fontMetrics is null, use the defaultFontMetrics
            FontMetrics currentFontMetrics = section.getFontMetrics(null, textDocument.getDefaultFont());
            currentFontMetrics = (currentFontMetrics == null ? defaultMetrics : currentFontMetrics);
            double ascent = currentFontMetrics.getAscent();
            double descent = currentFontMetrics.getDescent();

            // A hit picks the nearer side: a character spanning 10 to 20 with x 17 yields the
            // offset after it; later hits overwrite earlier ones.
            if ((x >= blockStart) && (x < blockEnd)
             && (y >= baseline - ascent) && (y < baseline + descent)) {
                double halfWidth = (blockStart + blockEnd) / 2.0;
                int middlePos = actualPosition;
                if (x > halfWidth) {
                    middlePos += 1;
                }
                intValue = middlePos;
            }            

            blockStart = xAdvance;
        }
        
        // With no hit, including a y outside every character's vertical span, the end of the
        // trimmed line is returned.
        return (intValue >= 0) ? intValue : position + line.length();
    }
}
