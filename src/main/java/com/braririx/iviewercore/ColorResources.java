/*
 * Gives each of sixteen colour names an Android colour resource id. The field names are the keys
 * that styles look up, so renaming a field changes the name a style must use.
 */
package com.braririx.iviewercore;

/**
 * The named colours that GUI styles may use, by lower-case name (read by reflection in
 * util/StyleParser); each is a colour resource of the app.
 */
public final class ColorResources
{
    /**
     * The values are resource ids, not colour values; they must be resolved through the app's
     * Resources to get a colour.
     */
    public static final int black = R.color.black;
    public static final int silver = R.color.silver;
    public static final int gray = R.color.gray;
    public static final int white = R.color.white;
    public static final int maroon = R.color.maroon;
    public static final int red = R.color.red;
    public static final int purple = R.color.purple;
    public static final int fuchsia = R.color.fuchsia;
    public static final int green = R.color.green;
    public static final int lime = R.color.lime;
    public static final int olive = R.color.olive;
    public static final int yellow = R.color.yellow;
    public static final int navy = R.color.navy;
    public static final int blue = R.color.blue;
    public static final int teal = R.color.teal;
    public static final int aqua = R.color.aqua;
}
