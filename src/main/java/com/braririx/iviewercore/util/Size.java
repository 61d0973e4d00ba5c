/*
 * Holds a mutable width and height pair in public fields that callers read and write directly; the
 * copy constructor takes a snapshot of another Size.
 */
package com.braririx.iviewercore.util;

import java.util.Locale;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

public final class Size {
    public int width;
    public int height;

    public Size() {
    }

    /**
     * A size such as (0, 5) is not empty, because both dimensions must be zero.
     */
    public boolean isEmpty() {
        return width == 0 && height == 0;
    }

    @Override
    public String toString() {
        // The numbers are shown only when DEBUG is set; otherwise Object's default text is
        // returned.
        if (DEBUG) {
            return String.format((Locale) null, "Size(%d,%d)", width, height);
        } else {
            return super.toString();
        }
    }

    public Size(Size r) {
        this.width = r.width;
        this.height = r.height;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
