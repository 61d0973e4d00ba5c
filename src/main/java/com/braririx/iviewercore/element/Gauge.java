/*
 * Element on an analog join ("a") with an orientation taken from its frame and an "invert" flag.
 * Orientation is fixed at construction: wider than tall means horizontal, so a 300x40 frame is
 * horizontal and a square frame is vertical. collectJoins adds resources from both the inactive
 * (0) and active (1) variants of the element's theme.
 */
package com.braririx.iviewercore.element;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

import java.util.Set;

import org.xml.sax.Attributes;

public class Gauge extends Element2 {

    protected final boolean horizontal;
    protected final boolean inverted;

    public Gauge(Attributes attributes, Project page, boolean devMode) {
        super(attributes, page, "a", devMode);
        horizontal = geometry.frame.width() > geometry.frame.height();
        inverted = AttributeUtils.getBooleanAttribute(attributes, "invert", false);
    }

    /**
     * The copy keeps the original's orientation instead of working it out from its own frame.
     */
    public Gauge(Gauge other) {
        super(other);
        horizontal = other.horizontal;
        inverted = other.inverted;
    }

    @Override
    public void collectJoins(Set<String> digitalJoins, Set<String> analogJoins, Set<String> serialJoins) {
        super.collectJoins(digitalJoins, analogJoins, serialJoins);
        // Both variants are looked up by the current theme's name, and a variant that does not
        // exist is skipped.
        if (geometry.theme != null) {
            Theme inactive = project.getThemeByName(geometry.theme.getName(), 0);
            if (inactive != null)
                inactive.collectResources(digitalJoins);
            Theme active = project.getThemeByName(geometry.theme.getName(), 1);
            if (active != null)
                active.collectResources(digitalJoins);
        }
    }

    @Override
    public Element2 copy() {
        return new Gauge(this);
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isInverted() {
        return inverted;
    }

    @Override
    public String getElementType() {
        return "Gauge";
    }

    @Override
    public String toString() {
        if (DEBUG)
            return String.format("<Gauge a%d frame=%s horizontal=%b inverted=%b value=%s>", joinNumber, geometry.frame.toString(), horizontal, inverted, Strings.describe(value));
        else
            return super.toString();
    }
}
