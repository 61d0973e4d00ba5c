/*
 * Carries out an Action for an element, either directly through the static execute or later
 * through run, so the pair can be handed to anything that accepts a Runnable. Execution needs the
 * element's project and does nothing without one.
 */
package com.braririx.iviewercore.feedback;

import com.braririx.iviewercore.element.Button;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.util.Strings;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.Map;

public final class ActionRunner implements Runnable {
    private final Element2 element;
    private final Action action;

    public ActionRunner(Element2 element, Action action) {
        this.element = element;
        this.action = action;
    }

    /**
     * Runs the command, then the macro, then the script, all with the same token map taken once
     * from the element. The script part applies only when the project has a JS bridge and the
     * action has non-empty js, and in that case the element must be a Button because it is cast.
     */
    public static void execute(Element2 element, Action action) {
        Project project = element.getProject();
        if (project == null)
            return;

        Map<String, String> tokens = element.getAllTokens();
        if (action.command != null)
            project.executeCommand(action.command, tokens);

        if (action.macro != null)
            project.performMacro(action.macro, tokens);

        final JsBridge js = project.getJsBridge();
        if (js != null && action.js != null && !action.js.isEmpty()) {
            Button button = (Button)element;

            String list = "null";
            if (button.getParentList() != null)
                list = String.format((Locale) null, "\"l%d\"", button.getParentList().getJoinNumber());

            ObjectMapper jackson = project.getJsonMapper();
            // Prepends variables to the script: for button join 12 at list index 2 inside list 3
            // this gives var join="d12",tokens={...},list="l3",listIndex=2; followed by the
            // action's js, and list is the bare word null outside a list. The null locale keeps
            // number formatting unlocalized.
            js.evaluateScript(String.format((Locale) null, "var join=\"d%d\",tokens=%s,list=%s,listIndex=%d;%s", button.getJoinNumber(), Strings.toJson(tokens, jackson), list, button.getListIndex(), action.js));
        }
    }

    @Override
    public void run() {
        execute(element, action);
    }
}
