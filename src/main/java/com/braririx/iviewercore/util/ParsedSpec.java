/*
 * Splits a colon-separated spec into a name, a numeric index and a value, and classifies a string
 * as typed when it is s, d, a or l followed only by digits.
 */
package com.braririx.iviewercore.util;

/**
 * Parsed representation of a name:index:value tuple.
 * 
 * 
 */
public final class ParsedSpec {

	public final String name;
	public final String value;
	public final int index;
	
	/**
	 * In the form typeChar followed by digits, or ' ' if no type present.
	 * Allowed type chars: s, d, a, l (list)
	 */
	public final char type;
	
	/**
	 * @param spec of the form &lt;name&gt;:&lt;index&gt;:&lt;value&gt;
	 */
	public ParsedSpec(String spec) {
		if (spec == null || spec.isEmpty()) {
			this.name = null;
			this.value = null;
			this.index = -1;
			this.type = ' ';
			return;
		}
		
		final int p1 = spec.indexOf(':');
		// Without two colons the whole spec becomes the name, e.g. "d3" gives name "d3", type 'd',
		// index -1 and a null value.
		if (p1 == -1) {
			this.name = spec;
			type = typeOf(name);
			this.value = null;
			this.index = -1;
			return;
		}
		
		final int p2 = spec.indexOf(':', p1 + 1);
		if (p2 == -1) {
			this.name = spec;
			type = typeOf(name);
			this.value = null;
			this.index = -1;
			return;
		}
		
		this.name = spec.substring(0, p1);
		// An empty index field, as in "x::v", leaves the index at -1.
		if (p2 > (p1 + 1)) {
			this.index = Strings.toInt(spec.substring(p1 + 1, p2));
		} else {
			this.index = -1;
		}
		
		// A value ending at the second colon becomes the empty string with type ' ', since typeOf
		// reads the first character.
		if ((p2 + 1) < spec.length()) {
			this.value = spec.substring(p2 + 1);
			type = typeOf(this.value);
		} else {
			this.value = "";
			type = ' ';
		}
	}
	
	/**
	 * For example "l12" gives 'l', "l1x" gives ' ', and a lone "s" gives 's'.
	 */
	public static char typeOf(String str) {
		char c = str.charAt(0);
		if (c == 's' || c == 'd' || c == 'a' || c == 'l') {
			int len = str.length();
			char c2;
			for (int i = 1; i < len; i++) {
				c2 = str.charAt(i);
				if (c2 > '9' || c2 < '0') {
					return ' ';
				}
			}
			return c;
		}
		return ' ';
	}
	
	public boolean isListType() {
		return (name != null && value != null && typeOf(name) == 'l');
	}
	
	@Override
	public String toString() {
		if (value == null) {
			return Strings.quote(name);
		}
		return String.format("%s:%d:%s", name, index, Strings.quote(value));
	}
	
}
