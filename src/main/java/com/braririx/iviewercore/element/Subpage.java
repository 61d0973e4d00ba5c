/*
 * A container element that holds child elements. It registers itself in project.subpages under its
 * name when parsed and takes an index from a static counter. Children arrive through setProperty,
 * which adopts any Element2 other than the subpage itself and points the child's screen at this
 * subpage. show, hide, attachToList, collectJoins and toJoinMap pass through to each child, and a
 * copy deep-copies the children while keeping the original's index.
 */
package com.braririx.iviewercore.element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

public final class Subpage extends Element2 {
    /**
     * Counts only subpages built from XML, because copies reuse the source's index.
     */
    private static int instanceCount = 0;
    protected final String name;
    protected final ArrayList<Element2> elements;
    protected final boolean clip;
    protected final int index;

    public Subpage(Attributes att, Project project, boolean lazy) {
        super(att, project, "d", lazy);

        elements = new ArrayList<Element2>(8);
        name = AttributeUtils.getRawAttribute(att, "name", "");
        // Clipping is on unless the "clip" attribute says otherwise.
        this.clip = AttributeUtils.getBooleanAttribute(att, "clip", true);
        index = instanceCount++;
        // Registration happens in the constructor, before any children have been added.
        project.subpages.put(name, this);
    }

    public Subpage(Subpage s) {
        super(s);

        name = s.name;

        elements = new ArrayList<Element2>(s.elements.size());
        for (Element2 e : s.elements) {
            // Each child is copied and re-parented, so the copies point at the new subpage and not
            // at the original.
            Element2 e2 = e.copy();
            e2.screen = this;
            elements.add(e2);
        }

        this.clip = s.clip;
        index = s.index;
    }

    @Override
    public void setProperty(String propertyName, Object property) {
        // The subpage itself and any property that is not an element fall through to Element2.
        if (property != this && (property instanceof Element2)) {
            Element2 child = (Element2) property;
            child.screen = this;
            elements.add(child);
        } else {
            super.setProperty(propertyName, property);
        }
    }

    @Override
    public void collectJoins(Set<String> analogJoins, Set<String> digitalJoins, Set<String> serialJoins) {
        super.collectJoins(analogJoins, digitalJoins, serialJoins);

        for (Element2 e : elements)
            e.collectJoins(analogJoins, digitalJoins, serialJoins);
    }

    @Override
    public String getElementType() {
        return "Subpage";
    }

    @Override
    public Element2 copy() {
        return new Subpage(this);
    }

    @Override
    public void attachToList(ListComponent list, ListItem item, int joinOffset) {
        // Only the children are attached; Element2's own attachToList is not called for the
        // subpage.
        for (Element2 e : elements) {
            e.attachToList(list, item, joinOffset);
        }
    }

    @Override
    public void show() {
        super.show();
        for (Element2 e : elements) {
            e.show();
        }
    }

    @Override
    public void hide() {
        super.hide();
        for (Element2 e : elements) {
            e.hide();
        }
    }

    public boolean containsChild(Element2 e) {
        return elements.contains(e);
    }

    /**
     * Returns the live list, so changes made to it change the subpage.
     */
    public List<Element2> getChildren() {
        return elements;
    }

    public String getSubpageName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isClip() {
        return clip;
    }

    @Override
    public Map<String, Object> toJoinMap(Set<String> knownJoins) {
        Map<String, Object> map = super.toJoinMap(knownJoins);

        map.put("name", name);

        // Each child's join map is nested under "objects", in the order the children were added.
        List<Object> objects = new ArrayList<Object>(elements.size());
        for (Element2 o : elements) {
            objects.add(o.toJoinMap(knownJoins));
        }

        map.put("objects", objects);

        return map;
    }

    @Override
    public String toString() {
        if (!DebugUtils.DEBUG)
            return super.toString();

        return String.format("<Subpage name=%s elements=%s>",
                Strings.describe(name), Strings.describe(elements));
    }
}
