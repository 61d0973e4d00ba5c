/*
 * A track or thumb image that belongs to a Slider, parsed with the join prefix "_". It records a
 * pixel offset, a state that Slider uses to tell track from thumb, zoom as a fraction, and image
 * size. Its URL, set by initialize or assignUrl, also counts as an analog join name, and frameRead
 * tells Slider whether the indicator supplied its own frame.
 */
package com.braririx.iviewercore.element;

import android.graphics.Point;

import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;

public class SliderIndicator extends Element2 {
    protected final Point offset;
    protected final int state;
    protected final float zoom;
    protected final Size imageSize;


    protected String url;
    protected boolean frameRead;


    public SliderIndicator(Attributes att, Project project, boolean lazy) {
        super(att, project, "_", false);

        // Only the presence of "x" is checked; without it, Slider copies the track's bounds into
        // this indicator.
        if (att.getValue("x") != null)
            frameRead = true;

        int offsetX = AttributeUtils.getIntAttribute(att, "offsetX", 0);
        int offsetY = AttributeUtils.getIntAttribute(att, "offsetY", 0);

        offset = new Point(offsetX, offsetY);
        state = AttributeUtils.getIntAttribute(att, "state", 0);
        float zoom = AttributeUtils.getFloatAttribute(att, "zoom", 100);

        // Zoom is given in percent, so 100 becomes 1.0 and 150 becomes 1.5; when the attribute is
        // missing the zoom is 1.
        this.zoom = zoom / 100;

        int imgW = AttributeUtils.getIntAttribute(att, "imgW", 0);
        int imgH = AttributeUtils.getIntAttribute(att, "imgH", 0);

        imageSize = new Size(imgW, imgH);
    }


    @Override
    public void initialize(String attribute) {
        url = attribute;
    }


    @Override
    public void collectJoins(Set<String> analogJoins, Set<String> digitalJoins, Set<String> serialJoins) {
        super.collectJoins(analogJoins, digitalJoins, serialJoins);

        // A non-empty URL is registered as an analog join name.
        if (url != null && !url.isEmpty())
            analogJoins.add(url);
    }


    @Override
    public String getElementType() {
        return "SliderIndicator";
    }


    public Size getImageSize() {
        return imageSize;
    }


    /**
     * Fills the caller's Point with the offset values, so the caller gets its own copy and the
     * internal offset stays untouched.
     */
    public void copyOffset(Point p) {
        p.x = offset.x;
        p.y = offset.y;
    }


    public int getState() {
        return state;
    }


    public String getUrl() {
        return url;
    }


    public float getZoom() {
        return zoom;
    }


    public boolean isFrameRead() {
        return frameRead;
    }


    public void assignUrl(String url) {
        this.url = url;
    }


    @Override
    public String toString() {
        if (!DebugUtils.DEBUG)
            return super.toString();

        return String.format("<SliderIndicator offset=%s url=%s zoom=%.2f state=%d frameRead=%b>",
                Strings.describe(offset), Strings.describe(url), zoom, state, frameRead);
    }
}
