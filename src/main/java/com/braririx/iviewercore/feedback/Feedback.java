/*
 * Turns an incoming text message into a list of token updates using one configured feedback item:
 * a regular expression, or a match-everything shortcut, selects capture groups, and each
 * configured group converts its capture into a keyed value. match drives the work and calls
 * buildToken for each group; buildToken decodes digital, analog or plain data and may run a
 * transform through evaluateMath. Both can pull other groups' values into expressions through
 * resolveReferences and $name$ references. A history list passed along that chain marks the groups
 * under evaluation, so a group that refers back to itself is reported instead of recursing. The
 * current match is kept in one MatchState field from when it is set until reset, so calls to match
 * on one instance must not overlap.
 */
package com.braririx.iviewercore.feedback;

import android.util.Pair;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Feedback {

    // Holds the state of the current pattern match
    private static class MatchState {
        private Matcher matcher;
        private String literal;

        public void reset() {
            matcher = null;
            literal = null;
        }

        public String group(int idx) {
            return matcher != null ? matcher.group(idx) : literal;
        }

        public int groupCount() {
            return matcher != null ? matcher.groupCount() : 1;
        }

        public void setLiteral(String literal) {
            this.matcher = null;
            this.literal = literal;
        }

        public void setMatcher(Matcher matcher) {
            this.matcher = matcher;
            this.literal = null;
        }
    }

    /**
     * Shared by every call to match and cleared at its end; the helpers read it through their
     * state argument.
     */
    private final MatchState state = new MatchState();

    private final String name, regex, listName;
    private final boolean matchAll, usesAttributeRef;
    private final Pattern pattern;
    private final List<PooledMap> groups;
    private final Project page;
    /**
     * Set once the invalid-regex warning has reached a monitor socket, so it is sent at most once
     * per instance; it stays false while no socket is available, which lets a later call try
     * again.
     */
    private boolean reported;

    public Feedback(Project page, PooledMap config) {
        this.page = page;

        name = config.getStringOrDefault("name", "");
        String regex = config.getStringOrDefault("regex", "");
        // A lone . or (.) is widened to .* or (.*), and all four of these forms skip regex
        // compilation: match then treats the whole message as capture 1.
        if (regex.equals(".")) {
            this.regex = ".*";
            matchAll = true;
        } else if (regex.equals("(.)")) {
            this.regex = "(.*)";
            matchAll = true;
        } else {
            this.regex = regex;
            matchAll = regex.equals(".*") || regex.equals("(.*)");
        }

        Pattern pattern = null;
        // A regex that fails to compile leaves pattern null; match then returns null for every
        // message and reports the problem through the monitor socket.
        if (!matchAll) {
            try {
                pattern = Pattern.compile(this.regex);
            } catch (Exception ex) {
                if (DebugUtils.DEBUG)
                    DebugUtils.logger.logException(ex);

                pattern = null;
            }
        }
        this.pattern = pattern;

        // May be null when the config has no groups; match checks for that before iterating.
        this.groups = (List<PooledMap>) config.getList("groups");

        // When set, token keys are placed inside this list, and expression tokens come from the
        // list element rather than the global element.
        this.listName = config.getStringOrDefault("list", null);

        // This can have attributes in the regex, i.e. "[@a](.*)" - if so, they are substituted on each match
        usesAttributeRef = this.regex.contains("[@");
    }

    /**
     * Builds the expression in a fixed order. First come $name$ group references (only when a
     * match state is given), then tokens from the list element l<listName> or, without a list,
     * from the global element. The result is wrapped in {{ }} unless it already starts that way,
     * and is expanded with value bound to captureValue. For example, transform $b$+value, where
     * group b gives 5, reads 5+value after resolution and is wrapped as {{5+value}}. Any exception
     * yields the string 0.
     */
    private String evaluateMath(List history, String expr, double captureValue, MatchState state, List tokens) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.logFeedbackEval(1, "mathExpr=%s capturedValue=%f", expr, captureValue);
            DebugUtils.checkAssertion(expr != null);
        }
        String output = "0";
        try {
            if (state != null)
                expr = resolveReferences(history, expr, state, tokens);

            if (listName != null) {
                Element2 listElement = page.findElement(String.format("l%s",listName));
                // If the list element is not found, list tokens are skipped and the global
                // element's tokens are not used in their place.
                if (listElement != null) expr = Strings.replaceTokens(expr,listElement.getAllTokens(),page);
            }
            else
                expr = Strings.replaceTokens(expr, page.getGlobalElement().getAllTokens(), page );

            if(expr!=null && !expr.startsWith("{{"))
                expr = "{{" + expr + "}}";

            Map<String, Double> tokenMap = new HashMap<>(1);
            tokenMap.put("value", captureValue);
            output = Strings.expandValues(expr,tokenMap,page);

            if (DebugUtils.DEBUG)
                DebugUtils.logger.logFeedbackEval(2, "Math expr. evaluation: expression '%s' yielded result '%s'", expr, output);
        } catch (Exception ex) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logFeedbackEval(0, "Exception caught during feedback capture group math evaluation of %s:", expr);
                DebugUtils.logger.logException(ex);
            }
        }
        return output;
    }

    /**
     * Returns the first named group that reads a capture; onmatch groups are never returned, so
     * $name$ cannot refer to them, and a name that matches nothing yields null.
     */
    private PooledMap findGroup(String name) {
        for (PooledMap group : groups) {
            if (!group.getBooleanOrDefault("onmatch", false)) {
                String g = group.getStringOrDefault("name", "");
                if (g.equals(name))
                    return group;
            }
        }
        return null;
    }

    /**
     * Converts one capture into a token map with key and value, plus settoken and token when the
     * group sets settoken to anything other than 0, paired with the list index used. Returns null
     * when the datatype is unknown or when a digital capture matches neither of two given states,
     * and then no token is produced.
     */
    private Pair<PooledMap, Integer> buildToken(PooledMap group, List history, String cap, MatchState state, List tokens, boolean allowModifyListIndex, int listIndex) {
        if (cap == null)
            cap = "";

        String value = cap;
        String node = group.getStringOrDefault("target", null);

        final String type = group.getStringOrDefault("datatype", "s");

        // Without a target the key is the datatype plus the join number, so datatype a with j 7
        // gives a7 and neither set gives s0; a target is used as given after dropping one leading
        // #.
        if (node == null || node.isEmpty()) {
            node = group.getStringOrDefault("j", "0");
            node = type + node;
        } else if (node.charAt(0) == '#')
            node = node.substring(1);

        char t = type.isEmpty() ? 's' : type.charAt(0);
        switch (t) {
            case 'd': // digital
                String onVal = group.getStringOrDefault("onVal", null);
                String offVal = group.getStringOrDefault("offVal", null);

                boolean hasOn = onVal != null && !onVal.isEmpty();
                boolean hasOff = offVal != null && !offVal.isEmpty();

                // With onVal ON and offVal OFF, ON gives 1, OFF gives 0 and anything else gives
                // null. With only one of them set, every other capture means the opposite state,
                // and with neither set the capture passes through unchanged. Both values are
                // unescaped before the exact comparison.
                if (hasOn && Strings.unescape(onVal).equals(cap)) {
                    value = "1";
                } else if (hasOff && Strings.unescape(offVal).equals(cap)) {
                    value = "0";
                } else if(!hasOn && !hasOff) {
                    break;
                }
                // Only one value given: anything else means the opposite state
                else if(hasOn && !hasOff) {
                    value = "0";
                }
                else if(!hasOn && hasOff) {
                    value = "1";
                }
                else {
                    value = null;
                }

                break;

            case 'a': // analog
                String max = group.getStringOrDefault("max", "");
                String min = group.getStringOrDefault("min", "");
                String unit = group.getStringOrDefault("unit", "");

                boolean hasMax = !max.isEmpty(),
                        hasMin = !min.isEmpty();

                // Range bounds default to 0 and 65535, so a group with only max set still scales
                // from 0.
                int maxValue = hasMax ? Strings.toInt(max) : 65535,
                        minValue = hasMin ? Strings.toInt(min) : 0;

                int output = 0;
                int length = cap.length();

                // hexb reads up to four characters as big-endian bytes using each char's low 8
                // bits, so two chars with codes 1 and 2 give 258.
                if (unit.equalsIgnoreCase("hexb")) {
                    // up to 4 bytes
                    if (length > 4)
                        length = 4;

                    for (int c = 0; c < length; c++) {
                        output = (output << 8 | (cap.charAt(c) & 0xff));
                    }
                } else if (unit.equalsIgnoreCase("hexs")) {
                    // hexs gathers hex digits in order, skipping any other character, and stops
                    // after eight, so 0A-FF gives 0x0AFF, which is 2815.
                    int c = 0;
                    for (int i = 0; i < length; i++) {
                        char ch = cap.charAt(i);

                        int nibble = Strings.hexDigitValue(ch);
                        if (nibble != -1) {
                            output = (output << 4 | nibble);
                            c++;

                            if (c == 8)
                                break;
                        }
                    }
                } else if (unit.equalsIgnoreCase("hex")) {
                    // hex takes a single character's code when it is at most 255, or two hex
                    // digits as one byte (1F gives 31); any other length, or a pair that is not
                    // both hex digits, leaves 0.
                    if (length == 1 && cap.charAt(0) <= 255) {
                        output = cap.charAt(0);
                    } else if (length == 2) {
                        char ch0 = cap.charAt(0),
                                ch1 = cap.charAt(1);

                        int nibble0 = Strings.hexDigitValue(ch0),
                                nibble1 = Strings.hexDigitValue(ch1);

                        if (nibble0 != -1 && nibble1 != -1) {
                            output = (nibble0 << 4 | nibble1);
                        }
                    } else {
                        output = 0;
                    }
                } else { // no unit or decimal unit - just parse string...
                    output = Strings.toInt(cap);
                }

                String transform = group.getStringOrDefault("transform", "");
                if (!transform.isEmpty()) {
                    // The group is on history only while its own transform runs, so a $name$
                    // reference back to this group inside that transform is reported as recursive
                    // rather than rebuilt.
                    history.add(group);

                    value = evaluateMath(history, transform, output, state, tokens);

                    history.remove(group);

                    // After a transform the result is clamped to min..max and scaled to 0..65535
                    // in double precision.
                    if (hasMin || hasMax) {
                        double ret = Math.max((double) minValue, Math.min((double) maxValue, Strings.parseDouble(value)));
                        double cal = ((ret - minValue) / ((double) maxValue - minValue)) * 65535;

                        if (ret == Math.floor(cal))
                            break;

                        value = Integer.toString((int) Math.floor(cal));
                    }
                } else if (hasMin || hasMax) {
                    // Scale from min-max range to 0-65535
                    float ret = Math.max(minValue, Math.min(maxValue, output));
                    // Without a transform, min 0, max 100 and a capture of 50 give 0.5 of 65535,
                    // which is floored to 32767; values outside the range are clamped first.
                    float cal = ((ret - minValue) / ((float) maxValue - minValue))
                            * 65535.0f;
                    value = Integer.toString((int) Math.floor(cal));
                } else {
                    value = Integer.toString(output);
                }

                break;

            case 's': // standard
                break;

            default:
                return null;
        }

        if (value == null)
            return null;

        // Only a top-level build from match places the key inside the list. A listindex expression
        // is evaluated with this token's value as its capture; without one, the index passed in is
        // kept, which is the previous group's index or -1 for the first group. For list menu,
        // index 2 and key s5, the key becomes lmenu:2:s5.
        if (allowModifyListIndex && listName != null) {
            String listIdx = group.getStringOrDefault("listindex", "");
            if (!listIdx.isEmpty()) {
                history.add(group);
                listIndex = Strings.toInt(evaluateMath(history, listIdx, Strings.parseDouble(value), state, tokens));
                history.remove(group);
            }

            node = String.format( "l%s:%d:%s", listName, listIndex, node);
        }

        PooledMap token = new PooledMap(4);
        token.put("key", node);
        token.put("value", value);

        final String settoken = group.getStringOrDefault("settoken", null);
        if (settoken != null && !settoken.equals("0")) {
            token.put("settoken", settoken);
            token.put("token", group.getStringOrDefault("name", ""));
        }

        return new Pair<>(token, listIndex);
    }

    /**
     * Replaces each $name$ that names a capture-reading group with that group's value. The value
     * comes from an already built token whose key equals the group's target, or its datatype plus
     * join number; failing that, from a token built now from the group's capture; and otherwise it
     * is 0. Text between dollar signs that is not a group name is left alone, and its closing $ is
     * treated as the next opening one, so in cost $5 $a$ only $a$ is replaced.
     */
    private String resolveReferences(List history, String str, MatchState state, List tokens) {
        int startRef = str.indexOf('$');
        // Created only on the first replacement, so a string with no resolvable references is
        // returned as the same object.
        StringBuilder output = null;
        final int cc = state.groupCount();
        while (startRef != -1 && startRef < (output == null ? str.length() : output.length())) {
            int endRef = output == null ? str.indexOf('$', startRef + 1) : output.indexOf("$", startRef + 1);
            if (endRef == -1) {
                break;
            }

            String groupName = output == null ? str.substring(startRef + 1, endRef) : output.substring(startRef + 1, endRef);
            PooledMap baseGroup = findGroup(groupName);
            if (baseGroup != null) {
                String refValue;
                // A group already on history is being evaluated higher up the chain, so an error
                // marker is inserted instead of recursing.
                if (!history.contains(baseGroup)) {
                    int capIdx = baseGroup.getIntOrDefault("index", 0);
                    String node = baseGroup.getStringOrDefault("target", "");
                    if (node.isEmpty()) {
                        node = baseGroup.getStringOrDefault("datatype", "");
                        node = node + baseGroup.getStringOrDefault("j", "");
                    }

                    // Find corresponding token
                    PooledMap corToken = null;
                    for (Object t : tokens) {
                        PooledMap ct = (PooledMap)t;
                        if (ct.getStringOrDefault("key", "").equals(node)) {
                            corToken = ct;
                            break;
                        }
                    }

                    // Capture indexes run from 1 to groupCount, as in match below.
                    if (corToken == null && capIdx >= 1 && capIdx <= cc) {
                        // No corresponding token match, so need to build one
                        String cap = state.group(capIdx);

                        // Built with list handling off, and only the value of this temporary token
                        // is used; it is not added to tokens.
                        Pair<PooledMap, Integer> builtToken = buildToken(baseGroup, history, cap, state, tokens, false, -1);
                        if (builtToken != null)
                            corToken = builtToken.first;
                    }

                    if (corToken != null) {
                        // There is a corresponding token
                        // Use that token's value for this value.
                        refValue = corToken.getStringOrDefault("value", "");
                    } else {
                        // No token found that matches.
                        // Use default value of 0
                        refValue = "0";
                    }

                    if (refValue == null)
                        refValue = "0";
                } else {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.logFeedbackEval(0, "Error: group reference recursion detected, group %s is being evaluated and reference from another group it itself references",
                                groupName);
                    }

                    refValue = String.format("#ERROR: group reference to %s is recursive!#", groupName);
                }

                if (DebugUtils.DEBUG)
                    DebugUtils.logger.logFeedbackEval(1, "Math expr. preparation: replacing %s with %s in expression: \"%s\" with cross reference group %s",
                        groupName, refValue, str, baseGroup.getStringOrDefault("name", ""));

                if (output == null)
                    output = new StringBuilder(str);

                output.replace(startRef, endRef + 1, refValue);
                // Scanning resumes after the inserted text, so a $ inside a substituted value is
                // not taken as a new reference.
                startRef = output.indexOf("$", startRef + refValue.length());
            } else {
                // Not a group name: continue searching from the closing '$'
                startRef = endRef;
            }
        }
        return output == null ? str : output.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for an empty message, an uncompiled regex or no match. Otherwise it returns a
     * list of token maps, which is empty when no group yields a token. find looks for the first
     * match anywhere in the message, not a match of the whole message.
     */
    public List<PooledMap> match(String message) {
        if (DebugUtils.DEBUG)
            DebugUtils.logger.logFeedbackMatch(1, "message=%s regex=%s", message, Strings.describe(pattern));

        if (message.isEmpty())
            return null;

        if (matchAll) {
            state.setLiteral(message);
        } else {
            Pattern pattern = this.pattern;
            if (pattern == null) {
                if (!reported) {
                    MonitorSocket socket = page.getMonitorSocket();
                    if (socket != null) {
                        socket.sendInfo("log", String.format((Locale) null, "Warning: feedback item '%s' has invalid regex: %s", name, regex));
                        reported = true;
                    }
                }
                return null;
            }

            Map<String, String> tokenMap = page.getGlobalElement().getAllTokens();
            // The regex is re-expanded against the global tokens on each call when it contains [@
            // or global tokens exist, and is recompiled only when that changed the text; the
            // result is local, so the stored pattern keeps the original.
            if (usesAttributeRef || tokenMap != null && !tokenMap.isEmpty()) {
                String newRegex = Strings.replaceTokens(regex, tokenMap, page);
                if (!newRegex.equals(regex))
                    pattern = Pattern.compile(newRegex);
            }

            Matcher matcher = pattern.matcher(message);
            if (!matcher.find())
                return null;

            state.setMatcher(matcher);
        }

        List<PooledMap> tokens = new ArrayList<>(),
                        history = new ArrayList<>();

        if (groups != null && !groups.isEmpty()) {
            final int cc = state.groupCount();
            int lastListIndex = -1;

            // Groups run in configured order and tokens accumulate, so a reference to an earlier
            // group reuses its token, while a reference to a later group builds a temporary value
            // from its capture.
            for (PooledMap group : groups) {
                Pair<PooledMap, Integer> builtToken;

                boolean onmatch = group.getBooleanOrDefault("onmatch", false);

                // An onmatch group becomes a token whenever the message matches: the group config
                // is copied, target is renamed to key without a leading #, and references in key
                // and value are resolved.
                if (onmatch) {
                    PooledMap token = new PooledMap(group);

                    String key = token.getStringOrDefault("target", "");
                    if (!key.isEmpty() && key.charAt(0) == '#')
                        key = key.substring(1);
                    key = resolveReferences(history, key, state, tokens);

                    token.put("key", key);
                    token.remove("target");

                    String value = token.getStringOrDefault("value", null);
                    if (value != null) {
                        value = resolveReferences(history, value, state, tokens);
                        token.put("value", value);
                    }

                    tokens.add(token);
                    continue;
                }

                // Groups whose capture index is outside 1..groupCount, including the default 0,
                // are skipped.
                int capIdx = group.getIntOrDefault("index", 0);
                if (capIdx >= 1 && capIdx <= cc) {
                    String cap = state.group(capIdx);

                    builtToken = buildToken(group, history, cap, state, tokens, true, lastListIndex);
                    if (builtToken != null) {
                        // A returned index other than -1 becomes the default for later groups that
                        // have no listindex expression of their own.
                        if (builtToken.second != -1)
                            lastListIndex = builtToken.second;

                        if (builtToken.first != null)
                            tokens.add(builtToken.first);
                    }
                }
            }
        }

        // The early returns above happen before this call sets the state, so only a call that set
        // it reaches this reset.
        state.reset();
        return tokens;
    }

    @Override
    public String toString() {
        if (DebugUtils.DEBUG)
            return String.format("<%s name=%s pattern=%s list=%s", 
                    Feedback.class.getName(),
                    name,
                    pattern,
                    Strings.describe(listName));
        else 
            return super.toString();
    }
}
