/*
 * Small string routines built on indexOf scans. split and replace drive format, which fills
 * numbered placeholders from tab-separated fields, and readLines, which turns an archive entry
 * into non-empty lines.
 */
package ralrarex.android.resource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/** String helpers: splitting, replacing, padding, templates and text lines from an archive. */
public final class StringUtils {
	private StringUtils() {
	}

	/** Splits s at every sep, keeping empty fields: "a,,b" gives {"a", "", "b"}. Null gives no fields. */
	public static String[] split(String s, String sep) {
		return split(s, sep, true);
	}

	/** Splits s at every sep; keepEmpty false drops the empty fields. */
	public static String[] split(String s, String sep, boolean keepEmpty) {
		ArrayList<String> fields = new ArrayList<String>();
		if (s == null) return new String[0];
		int start = 0;
		// A multi-character sep is skipped whole, so "a::b" split at "::" gives {"a", "b"}. The
		// text after the last sep is always one more field, so "a," gives {"a", ""} when empty
		// fields are kept.
		for (;;) {
			int end = s.indexOf(sep, start);
			String field = end == -1 ? s.substring(start) : s.substring(start, end);
			if (keepEmpty || field.length() != 0) fields.add(field);
			if (end == -1) break;
			start = end + sep.length();
		}
		return fields.toArray(new String[fields.size()]);
	}

	/** Replaces every occurrence of from with to. */
	public static String replace(String s, String from, String to) {
		// An empty from would match at every position without advancing, so s is returned
		// unchanged instead.
		if (s == null || from.length() == 0) return s;
		StringBuilder b = new StringBuilder();
		int start = 0;
		// Matches are taken left to right without overlap: replace("aaa", "aa", "b") gives "ba".
		for (int i; (i = s.indexOf(from, start)) != -1; start = i + from.length()) {
			b.append(s, start, i).append(to);
		}
		return b.append(s.substring(start)).toString();
	}

	/** Pads s on the left with c up to width characters. */
	public static String padLeft(String s, int width, char c) {
		StringBuilder b = new StringBuilder();
		// A string already width long or longer is returned unchanged; padLeft("7", 3, '0') gives
		// "007".
		for (int i = s.length(); i < width; i++) b.append(c);
		return b.append(s).toString();
	}

	/** Fills &lt;0&gt;, &lt;1&gt;, ... in template with the tab-separated fields of args. */
	public static String format(String template, String args) {
		String[] values = split(args, "\t");
		for (int i = 0; i < values.length; i++) {
			// Placeholders are filled in index order, so "<0> vs <1>" with "A\tB" gives "A vs B".
			// A value that itself holds <n> for a later n is filled too, and placeholders past the
			// last field stay in the result.
			template = replace(template, "<" + i + ">", values[i]);
		}
		return template;
	}

	/** Writes the digits of s as full-width digits in a Japanese locale; otherwise s is unchanged. */
	public static String localizeDigits(String s) {
		if (!Localizer.isJapanese()) return s;
		StringBuilder b = new StringBuilder(s);
		for (int i = 0; i < b.length(); i++) {
			char c = b.charAt(i);
			// U+FF10 is the full-width zero, so '7' becomes U+FF17.
			if (c >= '0' && c <= '9') b.setCharAt(i, (char) ('\uff10' + (c - '0')));
		}
		return b.toString();
	}

	/**
	 * The lines of a UTF-8 text entry of the archive, one table row each. Line ends may be LF or
	 * CRLF; empty lines are left out. A missing entry gives no lines.
	 */
	public static String[] readLines(DatArchive archive, String name) {
		byte[] bytes = archive.readBytes(name);
		if (bytes == null) return new String[0];
		String text;
		try {
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
		// CRs are removed everywhere before splitting on LF with empty fields dropped, so
		// "a\r\n\r\nb\n" gives {"a", "b"}.
		return split(replace(text, "\r", ""), "\n", false);
	}
}
