/*
 * Coerces script and GUI values into numbers and booleans, with null counting as zero or false and
 * strings passed to Strings for parsing; parseValue goes the other way, turning text into a Long
 * or Double where it can.
 */
package com.braririx.iviewercore.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conversions of the loosely typed values that scripts and GUI files hand over (numbers, strings,
 * booleans) to numbers.
 */
public final class NumberUtil
{
	private NumberUtil() {}

	/** A mutable list of the values. */
	public static List<Object> listOf(Object... values)
	{
		// Copied into an ArrayList because Arrays.asList alone is fixed-size, so callers can add
		// or remove elements.
		return new ArrayList<>(Arrays.asList(values));
	}

	public static double toDouble(Object value)
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return value == null ? 0 : Strings.parseDouble(value.toString());
	}

	public static int toInt(Object value)
	{
		if (value instanceof Number || value instanceof Boolean || value == null)
			return (int) toDouble(value);
		return Strings.toInt(value.toString());
	}

	public static float toFloat(Object value)
	{
		return (float) toDouble(value);
	}

	public static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		return value != null && Strings.parseBoolean(value.toString());
	}

	public static boolean isEmptyValue(Object value)
	{
		return value == null || value.toString().isEmpty();
	}

	/** A Long or Double for numeric text, else the text itself. */
	public static Object parseValue(String text)
	{
		try
		{
			// Long is tried first so that "42" stays integral, while "4.2" or "1e3" fails and
			// becomes a Double. Surrounding whitespace is ignored. A null text throws in both
			// attempts and comes back as null.
			return Long.valueOf(text.trim());
		}
		catch (RuntimeException e)
		{
			try
			{
				return Double.valueOf(text.trim());
			}
			catch (RuntimeException e2)
			{
				return text;
			}
		}
	}
}
