package com.braririx.iviewercore.util;

/*
 * A range within a string, given by its start index and length
 */
public class TextRange {
    public int start;
    public int length;

    public TextRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public TextRange() {
        // start of -1 marks an unset range; findChar treats such a search range as not found.
        this.start = -1;
        this.length = 0;
    }

    public final void setRange(int startNdx, int len) {
        start = startNdx;
        length = len;
    }

    /* Find a char 'c' within the given range, setting this range to it.
    * Parameters:
    *   text - the string to search into
    *   c - the character to search for
    *   fullrange - the range to search within
    * Returns:
    *   true if the character is found
    */
    public final boolean findChar(String text, char c, TextRange fullrange) {
        if (text == null) {
            start = -1;
            length = 0;
            return false;
        }
        if (fullrange.start == -1)
            start = -1;
        else
            start = text.indexOf(c, fullrange.start);
        // Hits past fullrange.start + fullrange.length are rejected. Range (2,3) accepts a hit
        // only at 2, 3 or 4.
        if (start != -1 && start < fullrange.start + fullrange.length) {
            length = 1;
            return true;
        }
        start = -1;
        length = 0;
        return false;
    }


    /* Find the string "s" within the text, setting this range to it
    * Parameters:
    * 	text - the string to search into
    * 	s - the string to find
    * Returns:
    * 	true if the string is found
    */
    public final boolean findString(String text, String s) {
        // text and s must be non-null. On success the range covers the first occurrence.
        start = text.indexOf(s);
        if (start == -1) {
            start = -1;
            length = 0;
            return false;
        }
        length = s.length();
        return true;
    }


    /* Shrink this range inwards by eliminating leading and trailing whitespace.
     * Returns true if anything was removed
     */
    public final boolean trimRange(String text) {

        // start and length must lie within text. Only space, tab, CR and LF are trimmed; " ab \n"
        // with range (0,5) becomes (1,2).
        if (text == null)
            return false;
        boolean removed = false;
        // Trim starting whitespace
        while (length > 0) {
            char c = text.charAt(start);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                ++start;
                --length;
                removed = true;
            } else {
                break;
            }
        }

        // Trim ending whitespace
        while (length > 0) {
            char c = text.charAt(start + length - 1);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                --length;
                removed = true;
            } else {
                break;
            }
        }

        return removed;
    }
}
