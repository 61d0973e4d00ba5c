/*
 * Holds one parsed press or release action: a command string, a macro name and a script snippet,
 * each possibly null, plus hold, repeat and delay counts that default to 0. It is immutable and is
 * built either from XML attributes or directly from values, and ActionRunner reads its fields to
 * carry it out.
 */
package com.braririx.iviewercore.feedback;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

import org.xml.sax.Attributes;

public final class Action {
    public enum EventType { Press, Release }
    public final EventType type;
    public final String command, macro, js;
    public final long hold, repeat, delay;

    public Action(String type, Attributes attributes) {
        // Only the exact lower-case string release maps to Release; every other type string,
        // including press or an unknown one, yields Press.
        this.type = type.equals("release") ? EventType.Release : EventType.Press;
        // Command and macro keep their raw text while js is trimmed; a missing attribute leaves
        // the field null, which ActionRunner treats as nothing to do.
        this.command = AttributeUtils.getRawAttribute(attributes, "command", null);
        this.macro = AttributeUtils.getRawAttribute(attributes, "macro", null);
        this.js = AttributeUtils.getTrimmedAttribute(attributes, "js", null);
        this.hold = AttributeUtils.getLongAttribute(attributes, "hold", 0);
        this.repeat = AttributeUtils.getLongAttribute(attributes, "repeat", 0);
        this.delay = AttributeUtils.getLongAttribute(attributes, "delay", 0);
    }

    public Action(EventType type, String command, String macro, String js, long hold, long repeat, long delay) {
        this.type = type;
        this.command = command;
        this.macro = macro;
        this.js = js;
        this.hold = hold;
        this.repeat = repeat;
        this.delay = delay;
    }

    @Override
    public String toString() {
        if (DebugUtils.DEBUG)
            return String.format("<Action type=%s hold=%d repeat=%d command=%s macro=%s js=%s>", Strings.describe(type), hold, repeat, Strings.describe(command), Strings.describe(macro), Strings.describe(js));
        else
        return super.toString();
    }
}
