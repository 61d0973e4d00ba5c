/*
 * Models a web view element whose address comes from a url attribute and can later be replaced
 * through setValue, which turns the text into an http or https address and falls back to the
 * parsed address when given blank input. Four optional triggers (back, forward, refresh and stop)
 * are created at parse time from nonzero join numbers. toJoinMap publishes each trigger's join
 * name and marks it dirty, so the navigation joins travel with the element's own state. The copy
 * constructor builds a new WebTrigger from each of the source's triggers, and copy relies on it to
 * produce a separate element.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class WebElement extends Element2 {

    /**
     * Current address; setValue replaces it, so unlike the other fields it is not final.
     */
    protected String url;
    /**
     * Address as first parsed from the url attribute; a blank setValue restores url to this.
     */
    protected final String originalUrl;
    /**
     * Each trigger is null when its attribute was absent or zero, and toJoinMap then publishes an
     * empty join name for it.
     */
    protected final WebTrigger backTrigger;
    protected final WebTrigger forwardTrigger;
    protected final WebTrigger refreshTrigger;
    protected final WebTrigger stopTrigger;
    /**
     * Raw integer from the title attribute, 0 when absent.
     */
    protected final int title;
    /**
     * Flags read from the bgupdates and debuglog attributes, both false when absent.
     */
    protected final boolean bgUpdates;
    protected final boolean debugLog;

    public WebElement(WebElement other) {
        super(other);

        this.url = other.url;
        this.originalUrl = other.originalUrl;

        // Each non-null trigger is rebuilt with the WebTrigger copy constructor, so the copy does
        // not hold the source's trigger objects; a null trigger stays null.
        if (other.backTrigger != null)
            this.backTrigger = new WebTrigger(other.backTrigger);
        else
            this.backTrigger = null;

        if (other.forwardTrigger != null)
            this.forwardTrigger = new WebTrigger(other.forwardTrigger);
        else
            this.forwardTrigger = null;

        if (other.refreshTrigger != null)
            this.refreshTrigger = new WebTrigger(other.refreshTrigger);
        else
            this.refreshTrigger = null;

        if (other.stopTrigger != null)
            this.stopTrigger = new WebTrigger(other.stopTrigger);
        else
            this.stopTrigger = null;

        this.title = other.title;
        this.bgUpdates = other.bgUpdates;
		this.debugLog = other.debugLog;
	}

    @Override
    public void setValue(String value) {
        if (value == null)
            value = "";
        else
            value = value.trim();

        if (value.isEmpty())
            this.url = originalUrl;
        else {
            // Remove leading slashes if one or more
            String path = value.replace('\\', '/');

            int lead = 0;
            for (; path.length() > lead; lead++)
                if (path.charAt(lead) != '/')
                    break;

            if (lead > 0) {
                path = path.substring(lead);
            }

            if (!path.startsWith("http://") && !path.startsWith("https://"))
                path = "http://" + path;

            this.url = path;

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logWebview(0, "New URL for web element s%d: %s", joinNumber, Strings.describe(url));
            }
        }

        super.setValue(value);
    }

    @Override
    public Element2 copy() {
        return new WebElement(this);
    }

    public WebTrigger getBackTrigger() { return backTrigger; }
    public WebTrigger getForwardTrigger() { return forwardTrigger; }
    public WebTrigger getRefreshTrigger() { return refreshTrigger; }
    public WebTrigger getStopTrigger() { return stopTrigger; }

    public int getTitle() { return title; }
    public String getUrl() { return url; }
    public boolean isDebugLog() { return debugLog; }
    public boolean isBgUpdates() { return bgUpdates; }

    /**
     * Adds the four trigger join names under fixed keys on top of the superclass map and records
     * each present one in joinsDirty, which the caller passes in and this method mutates; absent
     * triggers map to an empty string and are not marked.
     */
    @Override
    public Map<String, Object> toJoinMap(Set<String> joinsDirty) {
        Map<String, Object> map = super.toJoinMap(joinsDirty);

        if (backTrigger != null) {
            final String js = backTrigger.getJoinName();
            map.put("backTriggerJoin", js);
            joinsDirty.add(js);
        } else {
            map.put("backTriggerJoin", "");
        }

        if (forwardTrigger != null) {
            final String js = forwardTrigger.getJoinName();
            map.put("forwardTriggerJoin", js);
            joinsDirty.add(js);
        } else {
            map.put("forwardTriggerJoin", "");
        }

        if (refreshTrigger != null) {
            final String js = refreshTrigger.getJoinName();
            map.put("refreshTriggerJoin", js);
            joinsDirty.add(js);
        } else {
            map.put("refreshTriggerJoin", "");
        }

        if (stopTrigger != null) {
            final String js = stopTrigger.getJoinName();
            map.put("stopTriggerJoin", js);
            joinsDirty.add(js);
        } else {
            map.put("stopTriggerJoin", "");
        }

        return map;
    }

    @Override
    public String toString() {
        if (DebugUtils.DEBUG)
            return String.format("<Web s%d onscreen=%b url=%s originalURL=%s back=%s forward=%s refresh=%s stop=%s>", joinNumber, visible, Strings.describe(url), Strings.describe(originalUrl), Strings.describe(backTrigger), Strings.describe(forwardTrigger), Strings.describe(refreshTrigger), Strings.describe(stopTrigger));
        else 
            return super.toString();
    }

    /**
     * Parses the element from XML attributes with join prefix s. setValue runs first so that url
     * is normalized, and originalUrl then takes that normalized url, so a later blank setValue
     * restores the normalized form rather than the raw attribute.
     */
    public WebElement(Attributes attributes, Project page, boolean lazyCreation) {
        super(attributes, page, "s", lazyCreation);

        this.setValue(AttributeUtils.getTrimmedAttribute(attributes, "url", ""));
        this.originalUrl = url;

        // A trigger attribute of 0, which is also the default when it is missing, means the
        // element has no such trigger.
        int backJoin = AttributeUtils.getIntAttribute(attributes, "back", 0);
        if (backJoin != 0) {
            backTrigger = new WebTrigger(page, backJoin);
        }
        else
            backTrigger = null;

        int forwardJoin = AttributeUtils.getIntAttribute(attributes, "forward", 0);
        if (forwardJoin != 0) {
            forwardTrigger = new WebTrigger(page, forwardJoin);
        }
        else
            forwardTrigger = null;

        int refreshJoin = AttributeUtils.getIntAttribute(attributes, "refresh", 0);
        if (refreshJoin != 0) {
            refreshTrigger = new WebTrigger(page, refreshJoin);
        }
        else
            refreshTrigger = null;

        int stopJoin = AttributeUtils.getIntAttribute(attributes, "stop", 0);
        if (stopJoin != 0) {
            stopTrigger = new WebTrigger(page, stopJoin);
        }
        else
            stopTrigger = null;

        title = AttributeUtils.getIntAttribute(attributes, "title", 0);
        bgUpdates = AttributeUtils.getBooleanAttribute(attributes, "bgupdates", false);
		debugLog = AttributeUtils.getBooleanAttribute(attributes, "debuglog", false);
	}

    @Override
    public String getElementType() {
        return "Webview";
    }
}
