/*
 * Reads values out of SAX attribute lists. Two methods copy every attribute into a PooledMap keyed
 * by qualified name, one of them upper-casing the keys. The typed getters look up one attribute by
 * name and fall back to a caller default when it is absent or blank. Numeric getters trim before
 * parsing, so padded values such as " 12 " still parse; the boolean getter does not trim.
 */
package com.braririx.iviewercore.util;

import org.xml.sax.Attributes;

public final class AttributeUtils {
    /**
     * A null attribute list yields an empty map rather than null, so callers can iterate without a
     * check; the map is sized to the attribute count up front.
     */
    public static PooledMap attributesToMap(Attributes attributes) {
        if (attributes == null) {
            return new PooledMap(0);
        }

        final int len = attributes.getLength();
        final PooledMap m = new PooledMap(len);
        for (int i = 0; i < len; ++i) {
            m.put(attributes.getQName(i), attributes.getValue(i));
        }

        return m;
    }

    /**
     * Converts the given attributes into a hash map, where the keys are converted to upper case.
     */
    public static PooledMap attributesToUpperCaseMap(Attributes attributes) {
        if (attributes == null) {
            return new PooledMap(0);
        }

        final int len = attributes.getLength();
        final PooledMap m = new PooledMap(len);
        for (int i = 0; i < len; ++i) {
            // Upper-casing uses toUpperCase() with the default locale, and two names that differ
            // only in case map to the same key.
            m.put(attributes.getQName(i).toUpperCase(), attributes.getValue(i));
        }

        return m;
    }

    public static boolean getBooleanAttribute(Attributes attributes, String attrName, boolean defVal) {
        String attrVal = attributes.getValue(attrName);
        // Only null or empty values fall back to defVal here; a whitespace-only value goes to
        // Strings.parseBoolean untrimmed.
        if (attrVal == null || attrVal.isEmpty()) {
            return defVal;
        }

        return Strings.parseBoolean(attrVal);
    }

    public static double getDoubleAttribute(Attributes attributes, String attrName, double defVal) {
        final String attrVal = attributes.getValue(attrName);
        if (attrVal == null) {
            return defVal;
        }

        String trimmed = attrVal.trim();
        if (trimmed.isEmpty()) {
            return defVal;
        }

        // Trimmed text that is not a number makes Double.valueOf throw NumberFormatException; only
        // absent or blank values get the default.
        return Double.valueOf(trimmed);
    }

    public static float getFloatAttribute(Attributes attributes, String attrName, float defVal) {
        final String attrVal = attributes.getValue(attrName);
        if (attrVal == null) {
            return defVal;
        }

        String trimmed = attrVal.trim();
        if (trimmed.isEmpty()) {
            return defVal;
        }

        return Float.valueOf(trimmed);
    }

    public static int getIntAttribute(Attributes attributes, String attrName, int defVal) {
        final String attrVal = attributes.getValue(attrName);
        if (attrVal == null) {
            return defVal;
        }

        String trimmed = attrVal.trim();
        if (trimmed.isEmpty()) {
            return defVal;
        }

        return Strings.toInt(trimmed);
    }

    /**
     * defVal is an int and is widened to long when it is returned.
     */
    public static long getLongAttribute(Attributes attributes, String attrName, int defVal) {
        final String attrVal = attributes.getValue(attrName);
        if (attrVal == null) {
            return defVal;
        }

        String trimmed = attrVal.trim();
        if (trimmed.isEmpty()) {
            return defVal;
        }

        return Strings.parseLong(trimmed);
    }

    public static String getTrimmedAttribute(Attributes attributes, String attrName, String defVal) {
        final String attrVal = attributes.getValue(attrName);
        if (attrVal == null) {
            return defVal;
        }
        // Unlike getRawAttribute, a present value is trimmed, so "  " returns an empty string, not
        // defVal.
        return attrVal.trim();
    }

    public static String getRawAttribute(Attributes attributes, String attrName, String defVal) {
        final String attrVal = attributes.getValue(attrName);
        return attrVal != null ? attrVal : defVal;
    }
}
