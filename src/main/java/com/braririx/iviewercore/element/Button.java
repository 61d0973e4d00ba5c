/*
 * Button bound to a digital join ("d"), built from the flip, theme name, simulation mode, link,
 * macro, command, repeat delay and script attributes. Its two states arrive later through
 * setProperty. "active" and "inactive" ButtonStates are sized to the button's frame and given
 * theme variant 1 or 0, and "action" appends action groups. A call whose value is the button
 * itself builds a default Press action when none were given. register, detach, collectJoins,
 * attachToList and toJoinMap each forward to both states, so their labels and images follow the
 * button.
 */
package com.braririx.iviewercore.element;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

import android.graphics.Rect;

import com.braririx.iviewercore.feedback.Action;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class Button extends Element2 {

    /**
     * Trimmed "href" attribute; null when it is absent.
     */
    protected final String href;
    protected final String macro;
    protected final String command;
    /**
     * From "repeatdelay", 0 when absent; it is carried into the default Press action.
     */
    protected final long repeatDelay;

    protected final String script;

    /**
     * null when the attribute is missing or equals "none" in any letter case.
     */
    protected final String flip;
    /**
     * Decoded from "sim": 0 means not simulated, any nonzero value means simulated, and exactly 2
     * also means toggle. So sim=1 gives a simulated button that is not a toggle.
     */
    protected final boolean simulated;
    protected final boolean toggle;
    /**
     * Each inner list is one action group, filled from "action" properties or from the default
     * Press action.
     */
    protected final List<List<Action>> actions = new ArrayList<>();

    protected ButtonState activeState;
    protected ButtonState inactiveState;
    /**
     * Only the theme name; the Theme objects are looked up per state, with variant 1 for active
     * and 0 for inactive.
     */
    protected String theme;

    public Button(Attributes attributes, Project page, boolean devMode) {
        super(attributes, page, "d", devMode);
        String flip = AttributeUtils.getTrimmedAttribute(attributes, "flip", "none");
        this.flip = flip.equalsIgnoreCase("none") ? null : flip;
        theme = AttributeUtils.getTrimmedAttribute(attributes, "t", "");
        int sim = AttributeUtils.getIntAttribute(attributes, "sim", 0);
        simulated = sim != 0;
        toggle = sim == 2;
        href = AttributeUtils.getTrimmedAttribute(attributes, "href", null);
        macro = AttributeUtils.getRawAttribute(attributes, "macro", null);
        command = AttributeUtils.getRawAttribute(attributes, "cmd", null);
        repeatDelay = AttributeUtils.getLongAttribute(attributes, "repeatdelay", 0);
        script = AttributeUtils.getTrimmedAttribute(attributes, "js", null);
        // A non-empty script asks the project to enable preloading.
        if (script != null && !script.isEmpty()) {
            project.enablePreload();
        }
    }

    public Button(Button other) {
        super(other);
        // The action groups are shared with the original, while each state is duplicated through
        // the ButtonState copy constructor.
        actions.addAll(other.actions);
        activeState = other.activeState != null ? new ButtonState(other.activeState) : null;
        inactiveState = other.inactiveState != null ? new ButtonState(other.inactiveState) : null;
        flip = other.flip;
        theme = other.theme;
        href = other.href;
        macro = other.macro;
        command = other.command;
        repeatDelay = other.repeatDelay;
        script = other.script;
        simulated = other.simulated;
        toggle = other.toggle;
    }

    @Override
    public void register() {
        project.registerElement(this);
        // A state's label is registered only when it has a nonzero join number.
        if (activeState != null && activeState.view != null && activeState.view.getJoinNumber() != 0)
            project.registerElement(activeState.view);
        if (inactiveState != null && inactiveState.view != null && inactiveState.view.getJoinNumber() != 0)
            project.registerElement(inactiveState.view);
    }

    @Override
    public void setProperty(String key, Object value) {
        // Passing the button itself as the value creates the default action, but only when no
        // actions exist yet and at least one of macro, command or script is set. Such a call never
        // reaches the superclass.
        if (value == this) {
            if (actions.isEmpty() && (macro != null || command != null || script != null)) {
                List<Action> list = new ArrayList<>(1);
                list.add(new Action(Action.EventType.Press, command, macro, script, 0, repeatDelay, 0));
                actions.add(list);
                if (script != null && !script.isEmpty()) {
                    project.enablePreload();
                }
                return;
            }
        }
        else if (key.equals("active")) {
            activeState = (ButtonState) value;
            // The label is framed at the origin with the button's current size, so a 200x80 frame
            // gives Rect(0, 0, 200, 80).
            if (activeState.getView() != null)
                activeState.getView().setFrame(new Rect(0, 0, geometry.frame.width(), geometry.frame.height()));
            activeState.setTheme(project.getThemeByName(theme, 1));
        }
        else if (key.equals("inactive")) {
            inactiveState = (ButtonState) value;
            if (inactiveState.getView() != null)
                inactiveState.getView().setFrame(new Rect(0, 0, geometry.frame.width(), geometry.frame.height()));
            inactiveState.setTheme(project.getThemeByName(theme, 0));
        }
        else if (key.equals("action")) {
            // Raw cast: the value is taken to be one action group.
            actions.add((ArrayList)value);
        }
        else
            super.setProperty(key, value);
    }

    @Override
    public void collectJoins(Set<String> digitalJoins, Set<String> analogJoins, Set<String> serialJoins) {
        super.collectJoins(digitalJoins, analogJoins, serialJoins);
        if (activeState != null)
            activeState.collectJoins(digitalJoins, analogJoins, serialJoins);
        if (inactiveState != null)
            inactiveState.collectJoins(digitalJoins, analogJoins, serialJoins);
    }

    @Override
    public void detach() {
        // Mirrors register(): each state label is unregistered only if it has a nonzero join
        // number.
        project.unregisterElement(this);
        if (activeState != null && activeState.view != null && activeState.view.getJoinNumber() != 0)
            project.unregisterElement(activeState.view);
        if (inactiveState != null && inactiveState.view != null && inactiveState.view.getJoinNumber() != 0)
            project.unregisterElement(inactiveState.view);
    }

    @Override
    public Element2 copy() {
        return new Button(this);
    }

    @Override
    public String getElementType() {
        return "Button";
    }

    @Override
    public void attachToList(ListComponent listComponent, ListItem listItem, int nestingLevel) {
        // After the button itself is attached, each state's image and label are attached to the
        // same list item and nesting level.
        super.attachToList(listComponent, listItem, nestingLevel);

        if (activeState != null) {
            if (activeState.getImage() != null) {
                activeState.getImage().attachToList(listComponent, listItem, nestingLevel);
            }
            if (activeState.getView() != null)
                activeState.getView().attachToList(listComponent, listItem, nestingLevel);
        }
        if (inactiveState != null) {
            if (inactiveState.getImage() != null)
                inactiveState.getImage().attachToList(listComponent, listItem, nestingLevel);
            if (inactiveState.getView() != null)
                inactiveState.getView().attachToList(listComponent, listItem, nestingLevel);
        }
    }

    @Override
    protected void applyProperties(Map<String,Object> properties) {
        // A null map is ignored entirely, including by the superclass.
        if (properties == null)
            return;
        super.applyProperties(properties);
        String theme = (String)properties.get("theme");
        // Themes are looked up again only when the name changes; the new name is stored before
        // both states are re-themed.
        if (theme != null && !theme.equals(this.theme)) {
            this.theme = theme;
            if (activeState != null)
                activeState.setTheme(project.getThemeByName(theme, 1));
            if (inactiveState != null)
                inactiveState.setTheme(project.getThemeByName(theme, 0));
        }
    }

    // getters

    public List<List<Action>> getActions() {
        return actions;
    }

    public ButtonState getActiveState() {
        return activeState;
    }

    public String getFlip() {
        return flip;
    }

    public String getHref() {
        return href;
    }

    public ButtonState getInactiveState() {
        return inactiveState;
    }

    public boolean isSimulated() {
        return simulated;
    }

    public boolean isToggle() {
        return toggle;
    }

    @Override
    public Map<String,Object> toJoinMap(Set<String> resources) {
        Map<String,Object> map = super.toJoinMap(resources);
        if (activeState != null && activeState.getView() != null) {
            String text = activeState.getView().getJoinName();
            map.put("activeTextJoin", text);
            resources.add(text);
        }
        else
            map.put("activeTextJoin", "");
        if (inactiveState != null && inactiveState.getView() != null) {
            String text = inactiveState.getView().getJoinName();
            map.put("inactiveTextJoin", text);
            resources.add(text);
        }
        else
            map.put("inactiveTextJoin", "");
        return map;
    }

    @Override
    public String toString() {
        // The detailed description is built only in debug builds; otherwise the superclass's text
        // is used.
        if (DEBUG)
            return String.format("<Button s%d value=%s frame=%s theme=%s macro=%s command=%s repeatdelay=%d sim=%b toggle=%b activeState=%s inactiveState=%s>",
                    joinNumber, Strings.describe(value), geometry.frame.toString(), theme, Strings.describe(macro), Strings.describe(command), repeatDelay, simulated, toggle, Strings.describe(activeState), Strings.describe(inactiveState));
        else
            return super.toString();
    }
}
