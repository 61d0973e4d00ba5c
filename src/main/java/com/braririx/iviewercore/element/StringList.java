/*
 * A list of strings held in an array, where null stands for empty. Each add and remove builds a
 * new array and swaps it into the volatile field, so readers see a complete array. toArray returns
 * the stored array itself, or a shared empty array.
 */
package com.braririx.iviewercore.element;

public class StringList {
    protected static final String[] EMPTY = {};
    // null stands for an empty list
    private volatile String[] values;

    public StringList(String firstValue) {
        values = new String[1];
        values[0] = firstValue;
    }

    /**
     * The caller's array is stored without copying, and a null array makes an empty list.
     */
    public StringList(String[] serialValues) {
        values = serialValues;
    }

    public StringList(StringList v) {
        String[] s = v.values;
        if (s == null) {
            values = null;
            return;
        }
        values = new String[s.length];
        System.arraycopy(s, 0, values, 0, s.length);
    }

    /**
     * Each add copies the whole array into a new one that is one element longer.
     */
    public void add(String s) {
        String[] newValues;

        if (values == null) {
            newValues = new String[1];
            newValues[0] = s;
        } else {
            int l = values.length;
            newValues = new String[l + 1];
            System.arraycopy(values, 0, newValues, 0, l);
            newValues[l] = s;
        }

        values = newValues;
    }

    public String[] toArray() {
        return values == null ? EMPTY : values;
    }

    public boolean remove(String s) {
        int index = indexOf(s);
        if (index == -1) return false;

        // Removing the only element returns the list to the null, empty state.
        if (values.length == 1) {
            values = null;
        } else {
            String[] newValues = new String[values.length - 1];
            // Example: removing "b" from [a, b, c] at index 1 copies "a", then copies "c" into
            // index 1 of the new two-element array.
            if (index > 0)
                System.arraycopy(values, 0, newValues, 0, index);
            if (index < newValues.length)
                System.arraycopy(values, index + 1, newValues, index, newValues.length - index);
            values = newValues;
        }

        return true;
    }

    public int indexOf(String s) {
        if (values == null)
            return -1;

        int i = 0;
        for (int l = values.length; i < l; ++i) {
            // Matches by compareTo equality and returns the first occurrence; a null s throws
            // NullPointerException.
            if (s.compareTo(values[i]) == 0)
                return i;
        }

        return -1;
    }
}
