/*
 * Holds a named call with its target and argument list, plus an error message that setError
 * prefixes with the call name.
 */
package com.braririx.iviewercore.element;

import java.util.List;

import com.braririx.iviewercore.monitor.CommandSocket;

public class FunctionCall {
    protected final String name;
    protected final List arguments;
    protected final String target;
    private String error;
    private boolean failed;

    public FunctionCall(List parts) {
        // The first two entries hold the name and target; the rest are arguments
        this.name = (String) parts.get(0);
        this.target = (String) parts.get(1);
        // Removing index 0 twice drops the name and target from the caller's own list, and that
        // same list then becomes the argument list; for example ["play", "panel", "a"] leaves
        // arguments ["a"]. The list needs at least two entries, and the first two must be Strings.
        parts.remove(0);
        parts.remove(0);
        this.arguments = parts;
    }

    public List getArguments() {
        return this.arguments;
    }

    public String getName() {
        return this.name;
    }

    public String getError() {
        return this.error;
    }

    public boolean hasError() {
        return this.error != null;
    }

    public void setError(String message) {
        // For example, name "play" with message "bad index" gives "play(): bad index", and
        // hasError returns true from then on.
        this.error = String.format("%s(): %s", this.name, message);
    }

    public boolean isFailed() {
        return this.failed;
    }

    public FunctionCall(CommandSocket monitor, String name, List arguments, String target) {
        this.name = name;
        this.arguments = arguments;
        this.target = target;
    }
}
