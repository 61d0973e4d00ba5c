/*
 * Digital-join element with no attributes of its own: it is built from a page and a join number,
 * and its constructor sets that number and then registers the element with the project.
 */
package com.braririx.iviewercore.element;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

public class WebTrigger extends Element2 {

    public WebTrigger(Project page, int joinNumber) {
        super(page, "d");
        this.joinNumber = joinNumber;
        register();
    }

    public WebTrigger(WebTrigger other) {
        super(other);
    }

    @Override
    public Element2 copy() {
        return new WebTrigger(this);
    }

    @Override
    public String toString() {
        if (DEBUG)
            return String.format("<WebTrigger d%d>", joinNumber);
        else
            return super.toString();
    }

    @Override
    public String getElementType() {
        return "Webview Trigger";
    }

}
