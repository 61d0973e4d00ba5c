/*
 * Base element whose constructors, initialize, onEvent and setProperty all do nothing; subclasses
 * override only what they need.
 */
package com.braririx.iviewercore.element;

import org.xml.sax.Attributes;

public abstract class Element {

    public Element() {

    }

    public Element(Attributes attributes, Project page, boolean devMode) {
    }

    public void initialize(String value) {
    }

    public void onEvent(String event) {
    }

    public void setProperty(String key, Object value) {
    }
}
