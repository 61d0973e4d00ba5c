/*
 * Static text helpers: null-tolerant tests, lenient number parsing that falls back to a leading
 * numeric prefix, backslash unescaping, bracket token substitution and {{ }} arithmetic through a
 * small recursive-descent parser, path joining, charset conversion and JSON output. parseDouble is
 * the common fallback: toInt and parseLong use it when strict parsing fails, and Expression uses
 * it to turn global token values into numbers. replaceTokens and Expression both look names up in
 * the project's global tokens when a project is given.
 */
package com.braririx.iviewercore.util;

import com.braririx.iviewercore.element.Project;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Map;

/**
 * String helpers: null-safe tests, number parsing, escapes, tokens and {{ }} expressions, paths,
 * byte conversions and JSON literals.
 */
public final class Strings
{
	public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/** Text (UTF-8). */
	public static final Charset CHARSET = StandardCharsets.UTF_8;
	public static final Charset ASCII = StandardCharsets.US_ASCII;
	/** One char per byte, so binary data survives a round trip through a String. */
	public static final Charset BINARY_CHARSET = StandardCharsets.ISO_8859_1;

	private Strings() {}

	/** For log output: "(null)", arrays by their contents, anything else by toString(). */
	public static String describe(Object o)
	{
		if (o == null)
			return "(null)";
		if (o instanceof Object[])
			return Arrays.deepToString((Object[]) o);
		// byte[] needs its own test because a primitive array is not an Object[]; other primitive
		// arrays such as int[] fall through to toString().
		if (o instanceof byte[])
			return Arrays.toString((byte[]) o);
		return o.toString();
	}

	public static String nullToEmpty(String s)
	{
		return s == null ? "" : s;
	}

	public static String quote(String s)
	{
		if (s == null)
			return "null";
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a"b becomes "a\"b".
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	public static boolean startsWith(String s, String prefix)
	{
		return s != null && s.startsWith(prefix);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix)
	{
		return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean contains(String s, String part)
	{
		return s != null && s.contains(part);
	}

	/** Characters of a join key such as d12 or l3:2:s5 (the colon is tested apart). */
	public static boolean isKeyChar(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	public static boolean isWhitespace(char c)
	{
		return Character.isWhitespace(c);
	}

	public static int hexDigitValue(char c)
	{
		return Character.digit(c, 16);
	}

	/**
	 * Decimal, "0x" hex, or plain hex digits (an IPv6 group); otherwise the leading decimal digits,
	 * or 0.
	 */
	public static int toInt(String s)
	{
		if (s == null)
			return 0;
		s = s.trim();
		try
		{
			// The 0x branch parses as a long so eight hex digits fit, then narrows to int:
			// 0xffffffff gives -1.
			if (startsWithIgnoreCase(s, "0x"))
				return (int) Long.parseLong(s.substring(2), 16);
			// Plain decimal is tried before bare hex, so "10" gives 10, not 16.
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// Bare hex of one to eight digits, so "ff" gives 255; anything else, such as "12px",
			// goes through parseDouble and is truncated toward zero, giving 12.
			if (!s.isEmpty() && s.length() <= 8 && s.chars().allMatch(c -> Character.digit(c, 16) >= 0))
				return (int) Long.parseLong(s, 16);
			return (int) parseDouble(s);
		}
	}

	public static long parseLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (RuntimeException e)
		{
			// Any failure, including the NullPointerException that trim() throws on null, falls
			// back to parseDouble, which gives 0 for null and the leading number otherwise.
			return (long) parseDouble(s);
		}
	}

	/** The number at the start of s ("12.5px" gives 12.5), or 0. */
	public static double parseDouble(String s)
	{
		if (s == null)
			return 0;
		s = s.trim();
		int end = 0;
		// Collects the longest run of characters that can occur in a number; the run may still be
		// invalid, as in "1.2.3" or "5e".
		while (end < s.length() && "+-.0123456789eE".indexOf(s.charAt(end)) >= 0)
			end++;
		// Shrinks the prefix one char at a time until it parses: "1.2.3" fails, "1.2." fails,
		// "1.2" gives 1.2; a run that never parses, such as "-.", gives 0.
		for (; end > 0; end--)
		{
			try
			{
				return Double.parseDouble(s.substring(0, end));
			}
			catch (NumberFormatException e)
			{
				// try a shorter prefix
			}
		}
		return 0;
	}

	/** "true", "yes", "on" or a non-zero number. */
	public static boolean parseBoolean(String s)
	{
		if (s == null)
			return false;
		s = s.trim();
		// Any other word parses to 0 and so is false, as with "no" or "off"; "0.5" is true.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || parseDouble(s) != 0;
	}

	/** Resolves \n, \r, \t, \0, \\, \", \', \xHH and \\uHHHH; other backslashes stay. */
	public static String unescape(String s)
	{
		if (s == null || s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash as the last char has nothing to escape and is kept as it is.
			if (c != '\\' || i + 1 == s.length())
			{
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			int digits = n == 'x' ? 2 : n == 'u' ? 4 : 0;
			if (digits > 0 && isHex(s, i + 1, digits))
			{
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 1 + digits), 16));
				i += digits;
				continue;
			}
			switch (n)
			{
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case '0': sb.append('\0'); break;
				case '\\': case '"': case '\'': sb.append(n); break;
				// Unknown escapes keep both the backslash and the char, so "\d" stays "\d".
				default: sb.append('\\').append(n);
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int count)
	{
		if (from + count > s.length())
			return false;
		for (int i = from; i < from + count; i++)
			if (hexDigitValue(s.charAt(i)) < 0)
				return false;
		return true;
	}

	/**
	 * Replaces each token key of the map (keys carry their brackets, e.g. "[join]") by its value,
	 * and each "[@name]" by the project's global token of that name.
	 */
	public static String replaceTokens(String text, Map<String, ?> tokens, Project project)
	{
		if (text == null || text.indexOf('[') < 0)
			return text;
		if (tokens != null)
		{
			for (Map.Entry<String, ?> e : tokens.entrySet())
			{
				// Keys are applied in the map's iteration order, each replacing every occurrence;
				// a null value becomes the text "null" through String.valueOf, and later keys also
				// match text that earlier ones inserted.
				if (e.getKey() != null && !e.getKey().isEmpty() && text.contains(e.getKey()))
					text = text.replace(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		int at;
		// Each pass rescans from the start, so text a global token inserts is itself scanned for
		// [@ tokens; an unknown name becomes empty text.
		while (project != null && (at = text.indexOf("[@")) >= 0)
		{
			int end = text.indexOf(']', at);
			// An unterminated [@ ends the scan and stays in the text.
			if (end < 0)
				break;
			text = text.substring(0, at) + nullToEmpty(project.getTokenValue(text.substring(at + 2, end))) + text.substring(end + 1);
		}
		return text;
	}

	/**
	 * Replaces each {{expression}} in text by its value. Expressions take numbers, + - * / %,
	 * parentheses and names, looked up in vars and then in the project's global tokens.
	 */
	public static String expandValues(String text, Map<String, Double> vars, Project project)
	{
		int start;
		// Expressions are replaced left to right; a {{ without a closing }} stops expansion and
		// stays as is. A malformed expression throws IllegalArgumentException out of this method.
		while (text != null && (start = text.indexOf("{{")) >= 0)
		{
			int end = text.indexOf("}}", start);
			if (end < 0)
				break;
			double v = new Expression(text.substring(start + 2, end), vars, project).evaluate();
			// Whole results print without a fraction: {{10/4*2}} gives "5", {{3/2}} gives "1.5";
			// infinities and NaN keep Double's text, such as "Infinity".
			String value = v == Math.rint(v) && !Double.isInfinite(v) ? Long.toString((long) v) : Double.toString(v);
			text = text.substring(0, start) + value + text.substring(end + 2);
		}
		return text;
	}

	/**
	 * Recursive-descent evaluator over one expression: sum handles + and -, product handles * / %,
	 * and unary handles signs, parentheses, numbers and names. This gives * / % precedence over +
	 * and -, with left associativity, so 10-2-3 is 5. pos is the cursor that all the methods
	 * share.
	 */
	private static final class Expression
	{
		private final String s;
		private final Map<String, Double> vars;
		private final Project project;
		private int pos;

		Expression(String s, Map<String, Double> vars, Project project)
		{
			this.s = s;
			this.vars = vars;
			this.project = project;
		}

		double evaluate()
		{
			double v = sum();
			skip();
			// Leftover input means the grammar stopped early: "2 3" stops after 2 and throws here.
			if (pos < s.length())
				throw new IllegalArgumentException("Unexpected '" + s.charAt(pos) + "' in " + s);
			return v;
		}

		private void skip()
		{
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		private boolean take(char c)
		{
			skip();
			if (pos < s.length() && s.charAt(pos) == c)
			{
				pos++;
				return true;
			}
			return false;
		}

		private double sum()
		{
			double v = product();
			while (true)
			{
				if (take('+')) v += product();
				else if (take('-')) v -= product();
				else return v;
			}
		}

		private double product()
		{
			double v = unary();
			while (true)
			{
				if (take('*')) v *= unary();
				else if (take('/')) v /= unary();
				else if (take('%')) v %= unary();
				else return v;
			}
		}

		private double unary()
		{
			if (take('-'))
				return -unary();
			if (take('+'))
				return unary();
			if (take('('))
			{
				double v = sum();
				if (!take(')'))
					throw new IllegalArgumentException("Missing ')' in " + s);
				return v;
			}
			skip();
			int begin = pos;
			// A number is any run of digits and dots, and Double.parseDouble decides its validity,
			// so "1.2.3" throws NumberFormatException.
			if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
			{
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
					pos++;
				return Double.parseDouble(s.substring(begin, pos));
			}
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'))
				pos++;
			String name = s.substring(begin, pos);
			// An empty name means an operator or the end came where a value was due, as in "2+".
			if (name.isEmpty())
				throw new IllegalArgumentException("Missing value in " + s);
			// Names in vars shadow global tokens; an unknown name, or any name when there is no
			// project, evaluates to 0 through parseDouble(null).
			if (vars != null && vars.containsKey(name))
				return vars.get(name);
			return parseDouble(project == null ? null : project.getTokenValue(name));
		}
	}

	public static String joinPath(String base, String name)
	{
		if (base == null || base.isEmpty())
			return name;
		// Exactly one slash ends up between the parts: ("a/", "/b") and ("a", "b") both give
		// "a/b"; an empty base returns name unchanged.
		boolean slash = base.endsWith("/"), leading = name.startsWith("/");
		return slash && leading ? base + name.substring(1) : slash || leading ? base + name : base + "/" + name;
	}

	/** The last path component, without query or fragment. */
	public static String fileName(String path)
	{
		if (path == null)
			return null;
		int cut = path.length();
		// Cuts at whichever of ? or # comes first, so "x/a.png#t?q" gives "a.png"; with no slash
		// the whole remaining path is returned.
		for (char c : new char[] {'?', '#'})
		{
			int i = path.indexOf(c);
			if (i >= 0 && i < cut)
				cut = i;
		}
		path = path.substring(0, cut);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Unicode NFC form. */
	public static String normalize(String s)
	{
		return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
	}

	/** A long path shortened to its end, for logs. */
	public static String shortenPath(String path)
	{
		// 48 is "..." plus the last 45 chars, so a shortened path is never longer than one left
		// alone.
		return path == null || path.length() <= 48 ? path : "..." + path.substring(path.length() - 45);
	}

	/** The text in the named encoding; ISO-8859-1 when the encoding is unknown. */
	public static byte[] encode(String text, String encoding)
	{
		try
		{
			return text.getBytes(Charset.forName(encoding));
		}
		catch (RuntimeException e)
		{
			// Charset.forName throws an unchecked exception for an unknown or malformed name; the
			// fallback maps each char to one byte, and chars above U+00FF become '?'.
			return toBytes(text);
		}
	}

	/** The bytes in the named encoding, or null when the encoding is unknown. */
	public static String decode(byte[] data, int offset, int length, String encoding)
	{
		try
		{
			return new String(data, offset, length, Charset.forName(encoding));
		}
		catch (RuntimeException e)
		{
			// Callers must handle null; an offset or length out of range also ends here, since
			// that exception is unchecked as well.
			return null;
		}
	}

	public static byte[] toBytes(String binary)
	{
		// Inverse of toBinaryString for chars up to U+00FF: each char maps to the byte with the
		// same value.
		return binary.getBytes(BINARY_CHARSET);
	}

	public static String toBinaryString(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, BINARY_CHARSET);
	}

	/** A JSON text, or "null" when the value can't be written. */
	public static String toJson(Object value, ObjectMapper mapper)
	{
		try
		{
			return mapper.writeValueAsString(value);
		}
		catch (Exception e)
		{
			// Any serialization failure is swallowed, so callers cannot tell a failed write from a
			// null value.
			return "null";
		}
	}
}
