/*
 * Text input element whose user edits are pushed into the project. updateValueFromInput stores the
 * new text, runs the change command and the change macro, sends a string join update and notifies
 * the JS bridge. Firing the digital join runs the plain command and macro instead. Both paths pass
 * tokens that include the current text as "[inputval]". The element carries two numbers,
 * joinNumber for its string value and digitalJoin, which register announces as a "d<n>" tag and
 * detach removes again.
 */
package com.braririx.iviewercore.element;

import android.os.Handler;

import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.InputTypeFlags;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

public final class InputElement extends Element2 {
    protected String placeHolder = "";
    protected final boolean autoFocus;
    protected final String changeCommand;
    protected final String changeMacro;
    protected final boolean clearButton;
    protected final String command;
    protected final int inputType;
    protected final String macro;

    public InputElement(InputElement other) {
        super(other);
        this.autoFocus = other.autoFocus;
        this.changeCommand = other.changeCommand;
        this.changeMacro = other.changeMacro;
        this.clearButton = other.clearButton;
        this.command = other.command;
        this.inputType = other.inputType;
        this.macro = other.macro;
    }

    /**
     * Takes the token snapshot lazily and shares it between the two steps, so the command runs
     * before the macro and both see the same tokens. No snapshot is taken when neither is set.
     */
    private void applyCommandsAndMacros() {
        Map<String, String> tokens = null;

        if (this.command != null) {
            tokens = this.getTokenSnapshot();
            this.project.executeCommand(this.command, tokens);
        }

        if (this.macro != null) {
            if (tokens == null) tokens = this.getTokenSnapshot();

            this.project.performMacro(this.macro, tokens);
        }
    }

    @Override
    public Map<String, String> getAllTokens() {
        Map<String, String> tokens = super.getAllTokens();

        // Adds the current text under "[inputval]" to the tokens the superclass gathers;
        // getTokenSnapshot does the same for snapshots.
        tokens.put("[inputval]", this.value);

        return tokens;
    }

    @Override
    public void sendDigitalJoin() {
        super.sendDigitalJoin();
        this.applyCommandsAndMacros();
    }

    @Override
    public void register() {
        this.project.registerElement(this);

        // A digitalJoin of 0 registers only the element itself; for example, digitalJoin 12 also
        // registers the tag "d12".
        if (this.digitalJoin != 0) {
            final String joinStringAs = String.format("d%d", this.digitalJoin);
            this.project.registerTag(this, joinStringAs);
        }
    }

    @Override
    public void initialize(String placeHolder) {
        // A null placeholder is stored as an empty string.
        this.placeHolder = Strings.nullToEmpty(placeHolder);
    }

    @Override
    public void detach() {
        this.project.unregisterElement(this);

        // Mirrors register by removing the same "d<n>" tag.
        if (this.digitalJoin != 0) {
            final String joinStringAs = String.format("d%d", this.digitalJoin);
            this.project.removeElementRegistration(this, joinStringAs);
        }
    }

    @Override
    public Element2 copy() {
        return new InputElement(this);
    }

    public int getInputType() {
        return this.inputType;
    }

    public String getPlaceHolder() {
        return this.placeHolder;
    }

    /**
     * Re-fires the digital join, which also reruns the command and the macro.
     */
    public void reload() { this.sendDigitalJoin(); }

    public void updateValueFromInput(final String newValue) {
        if (this.project == null) return;

        // Hand the update over to the project's handler when called off its thread
        if (!this.project.isEnabled()) {
            final Handler handler = this.project.getHandler();
            // Without a handler, the update runs inline even though the project is not enabled.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        updateValueFromInput(newValue);
                    }
                });
                return;
            }
        }

        Object current = this.value;
        if (DebugUtils.DEBUG) DebugUtils.checkAssertion(current != null);
        if (current == null) current = "";

        // An unchanged value does nothing at all: no command, macro, join update or bridge event.
        if (!((String) current).equals(newValue)) {
            // Outside a parent list with a non-negative listIndex, every element found under the
            // same join name gets the new value; otherwise only this element does. The variable
            // current is reused here to hold the found set.
            if (this.parentList == null && this.listIndex >= 0) {
                if ((current = this.project.findElements(getJoinName())) != null) {
                    for (Element2 e : (Set<Element2>) current) {
                        e.setValue(newValue);
                    }
                }
            } else {
                this.setValue(newValue);
            }

            Map<String, String> tokens = null;

            // The snapshot is taken after the value has been set and is shared by the change
            // command and then the change macro.
            if (this.changeCommand != null || this.changeMacro != null) tokens = getTokenSnapshot();

            if (this.changeCommand != null) this.project.executeCommand(this.changeCommand, tokens);

            if (this.changeMacro != null) this.project.performMacro(this.changeMacro, tokens);

            // Skipped for joinNumber 0. The pooled map pairs each value with the key that follows
            // it, so the update carries the join name, the new text, type "s", sendupdate false
            // and this element as sender.
            if (this.joinNumber != 0) this.project.applyJoinUpdate(PooledMap.ofPairs(
                    this.getJoinName(), "key", newValue, "value", "s", "type", false, "sendupdate", this, "sender"));

            JsBridge bridge = this.project.getJsBridge();
            if (bridge != null) bridge.broadcastJoinChange(this, EventTypes.EventType.InputFieldEdited);
        }
    }

    @Override
    public Map<String, String> getTokenSnapshot() {
        final Map<String, String> map = super.getTokenSnapshot();
        map.put("[inputval]", this.value);
        return map;
    }

    @Override
    public String toString() {
        if (!DebugUtils.DEBUG) return super.toString();

        return String.format("<Input s%d frame=%s value=%s placeHolder=\"%s\" changeCommand=%s changeMacro=%s command=%s macro=%s clearButton=%d autofocus=%d inputType=%s",
                this.joinNumber, this.geometry.frame.toString(), this.value, Strings.describe(this.placeHolder), Strings.describe(this.changeCommand), Strings.describe(this.changeMacro), Strings.describe(this.command), Strings.describe(this.macro), this.clearButton ? 1 : 0, this.autoFocus ? 1 : 0, InputTypeFlags.describeInputType(this.inputType));
    }

    public InputElement(Attributes attributes, Project project, boolean shouldRegister) {
        // Registration is held back here with false so that register runs only after the fields
        // below are set. The number the superclass put in joinNumber moves to digitalJoin, and
        // joinNumber is then re-read from the "s" attribute, defaulting to 0.
        super(attributes, project, "s", false);
        this.digitalJoin = this.joinNumber;
        this.joinNumber = AttributeUtils.getIntAttribute(attributes, "s", 0);
        String flags = AttributeUtils.getTrimmedAttribute(attributes, "f", "0");
        boolean pass = AttributeUtils.getBooleanAttribute(attributes, "pass", false);
        // The "f" flags default to "0", and the pass flag also feeds into the input type.
        this.inputType = InputTypeFlags.inputTypeFlags(flags, pass);
        this.clearButton = AttributeUtils.getBooleanAttribute(attributes, "clear", false);
        this.autoFocus = AttributeUtils.getBooleanAttribute(attributes, "autoFocus", false);
        // Starts empty so updateValueFromInput always compares against a string.
        this.value = "";

        this.changeCommand = AttributeUtils.getRawAttribute(attributes, "changeCommand", null);
        this.changeMacro = AttributeUtils.getRawAttribute(attributes, "changeMacro", null);
        this.command = AttributeUtils.getRawAttribute(attributes, "command", null);
        this.macro = AttributeUtils.getRawAttribute(attributes, "macro", null);

        if (shouldRegister) this.register();
    }

    @Override
    public String getElementType() {
        return "Input";
    }
}
