/*
 * A gauge that maps an analog value in 0..65535 onto a configured min..max range and formats the
 * result for the "[sliderval]" token, as decimal text, a single character or a hex string. Parsing
 * reads the range, a digital press join and the press, drag and release command strings. Indicator
 * children arrive through setProperty under the name "indicator": state 0 becomes the track and
 * any other state becomes the thumb. A later setProperty call that passes the slider itself fills
 * the thumb's missing frame, theme and URL from the track, so it has to come after both indicators
 * are set.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

public final class Slider extends Gauge {
    /**
     * Chosen from the "unit" attribute, and it selects the output of formatValue.
     */
    public static enum Unit {
        Decimal,
        Hex,
        HexString
    }


    protected SliderIndicator thumbIndicator;
    protected SliderIndicator trackIndicator;

    protected final float minValue;
    protected final float maxValue;
    protected final int pressJoin;
    protected final int decimals;
    protected final boolean simulated;
    protected final String pressCommand;
    protected final String dragCommand;
    protected final String releaseCommand;
    protected final Unit unit;


    public Slider(Attributes att, Project project, boolean lazy) {
        super(att, project, lazy);

        // A pressJoin of 0 means no press join, and toJoinMap then writes an empty "pressedJoin".
        pressJoin = AttributeUtils.getIntAttribute(att, "d", 0);

        float f1 = AttributeUtils.getFloatAttribute(att, "min", 0);
        float f2 = AttributeUtils.getFloatAttribute(att, "max", 0);
        decimals = AttributeUtils.getIntAttribute(att, "decimals", 0);
        pressCommand = AttributeUtils.getRawAttribute(att, "pressCmd", "");
        dragCommand = AttributeUtils.getRawAttribute(att, "dragCmd", "");
        releaseCommand = AttributeUtils.getRawAttribute(att, "releaseCmd", "");

        // Matching ignores case, and any other text, including a missing attribute, gives Decimal.
        String units = AttributeUtils.getTrimmedAttribute(att, "unit", "");
        if (units.equalsIgnoreCase("hex"))
            unit = Unit.Hex;
        else if (units.equalsIgnoreCase("hexstring"))
            unit = Unit.HexString;
        else
            unit = Unit.Decimal;

        // equal bounds fall back to the full 16-bit analog range
        if (f1 == f2) {
            minValue = 0;
            maxValue = 0xFFFF;
        } else if (f2 < f1) {
            // Reversed bounds are swapped so that minValue is below maxValue; for example, min=100
            // and max=10 give the range 10..100.
            minValue = f2;
            maxValue = f1;
        } else {
            minValue = f1;
            maxValue = f2;
        }

        simulated = AttributeUtils.getBooleanAttribute(att, "sim", false);
    }


    public Slider(Slider b) {
        super(b);

        // The copy shares the same indicator objects as b rather than copies of them.
        thumbIndicator = b.thumbIndicator;
        trackIndicator = b.trackIndicator;

        minValue = b.minValue;
        maxValue = b.maxValue;
        pressJoin = b.pressJoin;
        decimals = b.decimals;
        simulated = b.simulated;
        pressCommand = b.pressCommand;
        dragCommand = b.dragCommand;
        releaseCommand = b.releaseCommand;
        unit = b.unit;
    }


    @Override
    public void setProperty(String propertyName, Object property) {
        // Passing the slider itself signals that parsing of its children is done, so the thumb can
        // inherit the track's settings.
        if (property == this) {
            if (thumbIndicator != null && trackIndicator != null) {
                // The track's bounds are copied only when the thumb's XML had no "x" attribute.
                if (!thumbIndicator.isFrameRead()) {
                    Rect frame = trackIndicator.getBounds();
                    thumbIndicator.setFrame(frame);
                }

                if (thumbIndicator.getTheme() == null) {
                    Theme theme = trackIndicator.getTheme();
                    thumbIndicator.setTheme(theme);
                }

                // Because && binds tighter than ||, the track URL is copied when the thumb URL is
                // null, or when it is empty and its zoom is not 1.
                if (thumbIndicator.getUrl() == null || thumbIndicator.getUrl().isEmpty() && thumbIndicator.getZoom() != 1) {
                    thumbIndicator.assignUrl(trackIndicator.getUrl());
                }
            }
        } else if (propertyName.equals("indicator")) {
            SliderIndicator subObject = (SliderIndicator) property;
            // The indicator takes the slider's join number in place of its own.
            subObject.joinNumber = joinNumber;

            // A later indicator with the same kind of state replaces the earlier one.
            if (subObject.getState() == 0) {
                trackIndicator = subObject;
            } else {
                thumbIndicator = subObject;
            }

        } else {
            super.setProperty(propertyName, property);
        }
    }


    @Override
    public void collectJoins(Set<String> analogJoins, Set<String> digitalJoins, Set<String> serialJoins) {
        super.collectJoins(analogJoins, digitalJoins, serialJoins);

        // Indicators add their URLs to the analog joins, so those URLs are collected with the
        // slider's own joins.
        if (thumbIndicator != null)
            thumbIndicator.collectJoins(analogJoins, digitalJoins, serialJoins);
        if (trackIndicator != null)
            trackIndicator.collectJoins(analogJoins, digitalJoins, serialJoins);
    }


    @Override
    public String getElementType() {
        return "Slider";
    }


    @Override
    public Element2 copy() {
        return new Slider(this);
    }


    // maps a 0..65535 analog value onto the slider's min..max range
    public float toRangeValue(int value) {
        // Worked example with min 0 and max 100: a value of 32768 gives vRange ≈ 0.500008 and r ≈
        // 50.5008, which floors to 50; a value of 65535 gives r = 101, which the clamp reduces to
        // 100.
        float vRange = (float) value / 0xFFFF;
        float r = minValue + vRange * (maxValue - minValue + 1);
        return Math.min((float) Math.floor(r), maxValue);
    }


    public String formatValue(int value) {
        float r = toRangeValue(value);

        switch (unit) {
            case Decimal:
                // The inner format builds a pattern such as "%.2f" from decimals; a null Locale
                // means no localization is applied.
                return String.format((Locale) null, String.format((Locale) null, "%%.%df", decimals), r);
            case Hex: {
                // Hex returns the one character whose code is the rounded value; for example, 65
                // gives "A".
                char[] c = new char[1];
                c[0] = (char) Math.round(r);
                return new String(c);
            }
            case HexString:
                // HexString gives lowercase hex without padding; for example, 255 gives "ff".
                return String.format((Locale) null, "%x", Math.round(r));
            default:
                return String.format((Locale) null, "%d", (int) r);
        }
    }


    @Override
    public Map<String, String> getTokenSnapshot() {
        Map<String, String> tokens = super.getTokenSnapshot();
        // The stored value is parsed as an int before it is mapped onto the range.
        int ivalue = Strings.toInt(this.value);
        tokens.put("[sliderval]", formatValue(ivalue));
        return tokens;
    }


    @Override
    public Map<String, String> getAllTokens() {
        Map<String, String> tokens = super.getAllTokens();
        int ivalue = Strings.toInt(this.value);
        tokens.put("[sliderval]", formatValue(ivalue));
        return tokens;
    }


    public SliderIndicator getTrackIndicator() {
        return trackIndicator;
    }


    public SliderIndicator getThumbIndicator() {
        return thumbIndicator;
    }


    public String getPressCommand() {
        return pressCommand;
    }


    public String getDragCommand() {
        return dragCommand;
    }


    public int getPressJoin() {
        return pressJoin;
    }


    public String getReleaseCommand() {
        return releaseCommand;
    }


    @Override
    public Map<String, Object> toJoinMap(Set<String> knownJoins) {
        Map<String, Object> map = super.toJoinMap(knownJoins);

        String tmp;
        if (pressJoin != 0) {
            // The join is named with a "d" prefix and also recorded in knownJoins.
            tmp = String.format((Locale) null, "d%d", pressJoin);
            map.put("pressedJoin", tmp);
            knownJoins.add(tmp);
        } else {
            map.put("pressedJoin", "");
        }

        return map;
    }


    public boolean isSimulated() {
        return simulated;
    }


    @Override
    public String toString() {
        if (!DebugUtils.DEBUG)
            return super.toString();

        return String.format("<Slider a%d frame=%s value=%s min=%.2f max=%.2f decimals=%d pressedJoin=d%d " +
                        "sim=%b inverted=%b pressCmd=%s dragCmd=%s releaseCmd=%s>",
                joinNumber, geometry.frame.toString(), Strings.describe(value), minValue, maxValue, decimals, pressJoin,
                simulated, inverted, Strings.describe(pressCommand), Strings.describe(dragCommand), Strings.describe(releaseCommand));
    }
}
