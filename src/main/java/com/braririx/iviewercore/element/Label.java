/*
 * A text element that is never clickable, created from a bounds rectangle and theme, from parsed
 * XML attributes, or by copying another label. It passes the prefix "s" to Element2 and records
 * whether its text word-wraps.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.StyleParser;
import com.braririx.iviewercore.util.TextOverflow;

public class Label extends Element2 {
    protected final boolean wrapText;

    /**
     * Labels built from explicit bounds never wrap their text.
     */
    public Label(Rect bounds, int joinNumber, Theme theme, Project project) {
        super("s", bounds, joinNumber, theme, project);

        wrapText = false;
        clickable = false;
    }

    public Label(Attributes att, Project project, boolean lazy) {
        super(att, project, "s", lazy);

        // Wrapping is on only when the trimmed "wrap" attribute parses to TextOverflow.WordWrap; a
        // missing attribute hands null to the parser.
        wrapText = StyleParser.parseOverflow(AttributeUtils.getTrimmedAttribute(att, "wrap", null)) == TextOverflow.WordWrap;
        clickable = false;
    }

    public Label(Label e) {
        super(e);
        wrapText = e.wrapText;
    }

    @Override
    public void initialize(String value) {
        // A null value keeps the current text instead of clearing it.
        if (value != null)
            this.value = value;
    }

    @Override
    public String getElementType() {
        return "Label";
    }

    @Override
    public Element2 copy() {
        return new Label(this);
    }

    public boolean isWordWrap() {
        return wrapText;
    }

    @Override
    public String toString() {
        if (!DebugUtils.DEBUG)
            return super.toString();

        return String.format("<Text s%d wrap=%b text=%s>",
                joinNumber, wrapText, Strings.describe(value));
    }
}
