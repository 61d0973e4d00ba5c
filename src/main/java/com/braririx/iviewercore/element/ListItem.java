/*
 * Holds the data of one list entry: string values by key, optional per-key token maps and per-key
 * layout property maps, plus an id and the subpage it belongs to. Data arrives either as a map
 * through loadFromMap or as name=value strings through applyArguments, and single changes come
 * through setValue and setToken. Value changes are announced to the observers under the key
 * itself, token changes under key + "T" and property changes under key + "P", with the live inner
 * map as the new value. The token and property tables are created only when first needed, so their
 * getters return null until then.
 */
package com.braririx.iviewercore.element;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;

public final class ListItem {
    /**
     * Filled once in the static block with ten names; only these keys are copied from an incoming
     * "properties" map.
     */
    protected static final Set<String> layoutProperties = new HashSet<String>(10);
    protected HashMap<String, HashMap<String, String>> tokens;
    protected HashMap<String, HashMap<String, Object>> properties;
    /**
     * Never holds null: each path that stores a value turns null into "" or skips it.
     */
    protected final HashMap<String, String> values = new HashMap();
    private final PropertyChangeBroadcaster observers = new PropertyChangeBroadcaster(this);
    protected long itemId;
    protected final Subpage page;

    public void clearId() {
        this.itemId = 0L;
    }

    public int getEntryCount() {
        // Counts each value plus each token group, not each token; for example, three values and
        // token groups for two keys give 5. Property maps are not counted.
        int count = this.values.size();
        return this.tokens != null ? count + this.tokens.size() : count;
    }

    public PropertyChangeBroadcaster getObservers() {
        return this.observers;
    }

    public Map<String, Object> getPropertyMap(String key) {
        return this.properties == null ? null : (Map) this.properties.get(key);
    }

    public String resolveValue(String key, StringList fallbacks) {
        // The key itself wins over the fallbacks, which are then tried in order; the result is
        // null when none of them is present.
        if (this.values.containsKey(key)) return this.values.get(key);
        if (fallbacks == null) return null;

        for (String fallback : fallbacks.toArray()) {
            if (this.values.containsKey(fallback)) return this.values.get(fallback);
        }

        return null;
    }

    public Subpage getPage() {
        return this.page;
    }

    public Map<String, String> getTokenMap(String key) {
        return this.tokens == null ? null : (Map) this.tokens.get(key);
    }

    public String getValueOrEmpty(String prefix) {
        String val;
        // A missing key yields "".
        final String s = (val = values.get(prefix)) == null ? "" : val;
        return s;
    }

    public Map<String, String> getValues() {
        return this.values;
    }

    public void setToken(String group, String name, String value) {
        // A null value is stored as "", and no observer is told about token changes made here.
        if (this.tokens == null) this.tokens = new HashMap(1);

        HashMap map;
        if ((map = (HashMap) this.tokens.get(group)) == null) {
            map = new HashMap(1);
            this.tokens.put(group, map);
        }

        map.put(name, value == null ? "" : value);
    }

    public void setValue(String key, String value) {
        if (value == null) value = "";

        String old = this.values.get(key);

        // Nothing is stored or fired when nothing changes: a missing key set to "" and an existing
        // key set to its current value both return early. For example, a new key set to "5" is
        // stored and fires (key, null, "5").
        if (old == null) {
            if (value.isEmpty()) return;
        } else if (old.equals(value)) {
            return;
        }

        this.values.put(key, value);
        this.observers.firePropertyChange(key, old, value);
    }

    public void loadFromMap(PooledMap data) {
        for (String key : data.keySet()) {
            // These three keys are entry metadata and never become values.
            if (key.equals("title") || key.equals("index") || key.equals("subpage")) {
                continue;
            }

            Object item = data.get(key);

            Object nested;
            // A map entry may carry "tokens", "properties" and "value", and each part is applied
            // only when present, so a map without "value" leaves the stored value as it was.
            if (item instanceof Map) {
                Object entry = (Map) item;
                if ((nested = ((Map) entry).get("tokens")) instanceof Map && !((Map) nested).isEmpty()) {
                    if (this.tokens == null) {
                        this.tokens = new HashMap();
                    }

                    boolean tokensChanged = false;
                    HashMap tokenMap;
                    if ((tokenMap = (HashMap) this.tokens.get(key)) == null) {
                        tokenMap = new HashMap(1);
                        this.tokens.put(key, tokenMap);
                    }

                    for (String tokenKey : (Set<String>) ((Map) nested).keySet()) {
                        String tokenValue;
                        Object rawToken = ((Map) nested).get(tokenKey);
                        // Token keys with a null value are skipped.
                        if (rawToken != null && null != (tokenValue = rawToken.toString())) {
                            tokenMap.put(tokenKey, tokenValue);
                            tokensChanged = true;
                        }
                    }

                    // Fired only when at least one token was stored, with null as the old value.
                    if (tokensChanged) this.observers.firePropertyChange(key + "T", null, tokenMap);
                }

                if ((nested = ((Map) entry).get("properties")) instanceof Map && !((Map) nested).isEmpty()) {
                    if (this.properties == null) {
                        this.properties = new HashMap();
                    }

                    boolean propertiesChanged = false;
                    HashMap propertyMap;
                    if ((propertyMap = (HashMap) this.properties.get(key)) == null) {
                        propertyMap = new HashMap();
                        this.properties.put(key, propertyMap);
                    }

                    // Only known layout properties are taken over
                    for (String property : (Set<String>) ((Map) nested).keySet()) {
                        // Names outside layoutProperties, such as "color", are dropped without
                        // notice.
                        if (layoutProperties.contains(property)) {
                            propertyMap.put(property, ((Map) nested).get(property));
                            propertiesChanged = true;
                        }
                    }

                    if (propertiesChanged) {
                        this.observers.firePropertyChange(key + "P", null, propertyMap);
                    }
                }

                nested = ((Map) entry).get("value");
                if (nested != null) {
                    // Booleans become "1" or "0"; other objects become their toString.
                    if (nested instanceof Boolean) {
                        item = ((Boolean) nested) ? "1" : "0";
                    } else {
                        item = nested.toString();
                    }

                    if (item != null) {
                        nested = this.values.get(key);
                        this.values.put(key, (String) item);
                        // Unlike setValue, this fires even when the value is unchanged.
                        this.observers.firePropertyChange(key, (String) nested, (String) item);
                    }
                }
            } else {
                // For plain entries, null is stored as "", true as "1" and false as "0", and the
                // change fires even when the value is the same.
                if (item != null) {
                    if (item instanceof Boolean) {
                        if (!(Boolean) item) item = "0";
                        else item = "1";
                    } else {
                        item = item.toString();
                    }
                }

                if (item == null) item = "";

                nested = this.values.get(key);
                this.values.put(key, (String) item);
                this.observers.firePropertyChange(key, (String) nested, (String) item);
            }
        }
    }

    public void applyArguments(String[] arguments) {
        // The first argument is skipped because scanning starts at index 1.
        int index = 1;

        // Arguments after the first one have the form name=value
        for (int count = arguments.length; index < count; ++index) {
            String argument = arguments[index];
            int separator = argument.indexOf('=');

            // Requiring the separator at position 2 or later ignores names shorter than two
            // characters, such as "x=1", and arguments without "=". An argument like "ab=" stores
            // an empty string.
            if (separator >= 2) {
                String name = argument.substring(0, separator);
                String value;

                if (separator == argument.length() - 1) {
                    value = "";
                } else {
                    value = argument.substring(separator + 1);
                }

                String val = this.values.get(name);
                // Stored and fired even when the value is unchanged.
                this.values.put(name, value);
                this.observers.firePropertyChange(name, val, value);
            }
        }
    }

    public String toString() {
        return !DebugUtils.DEBUG ? super.toString() : String.format("<ListContentItem ID=%d with observers %s, joins=%s, tokens=%s, properties=%s>",
                this.itemId, this.observers.toString(), Strings.describe(this.values), Strings.describe(this.tokens), Strings.describe(this.properties));
    }

    public ListItem(Subpage page, PooledMap data, long itemId) {
        // itemId and page are set before the data is loaded, and observers already exists from its
        // field initializer, so the load can fire change events.
        this.itemId = itemId;
        this.page = page;
        this.loadFromMap(data);
    }

    public ListItem(Subpage page, String[] arguments, long itemId) {
        this.itemId = itemId;
        this.page = page;
        this.applyArguments(arguments);
    }

    static {
        layoutProperties.add("x");
        layoutProperties.add("y");
        layoutProperties.add("w");
        layoutProperties.add("h");
        layoutProperties.add("opacity");
        layoutProperties.add("scale");
        layoutProperties.add("theme");
        layoutProperties.add("xrotation");
        layoutProperties.add("yrotation");
        layoutProperties.add("zrotation");
    }
}
