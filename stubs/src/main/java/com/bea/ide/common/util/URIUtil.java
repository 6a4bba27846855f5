/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.util), which can't be had:
   percent-encoding of namespace URIs (UTF-8). */
package com.bea.ide.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class URIUtil {
	// characters legal in a URI reference besides letters and digits; '%' stays as is
	private static final String LEGAL = "-_.!~*'();/?:@&=+$,#[]%";

	private URIUtil() {
	}

	/** Percent-encodes every character that may not appear in a URI. */
	public static String encode(String uri) {
		if (uri == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : uri.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c < 0x80 && (Character.isLetterOrDigit(c) || LEGAL.indexOf(c) >= 0))
				sb.append((char) c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	/** Decodes %XX escapes (UTF-8); malformed escapes are kept as they are. */
	public static String decode(String uri) {
		if (uri == null || uri.indexOf('%') < 0)
			return uri;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			int hi, lo;
			if (c == '%' && i + 2 < uri.length() && (hi = Character.digit(uri.charAt(i + 1), 16)) >= 0
					&& (lo = Character.digit(uri.charAt(i + 2), 16)) >= 0) {
				bytes.write(hi << 4 | lo);
				i += 2;
			} else {
				bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
