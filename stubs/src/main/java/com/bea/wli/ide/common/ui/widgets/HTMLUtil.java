/* Stand-in for the maker's common UI widgets (com.bea.wli.ide.common.ui.widgets), which can't be had:
   renders the few HTML tags of tool tips (<b>, <i>, <br>, <p>) into a StyledText. */
package com.bea.wli.ide.common.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

public final class HTMLUtil {

	private HTMLUtil() {
	}

	public static void setHTMLText(StyledText text, String html) {
		StringBuilder plain = new StringBuilder();
		List<StyleRange> ranges = new ArrayList<StyleRange>();
		int bold = 0, italic = 0;
		int i = 0;
		while (i < html.length()) {
			char c = html.charAt(i);
			int end = c == '<' ? html.indexOf('>', i) : -1;
			if (end < 0) {
				int next = html.indexOf('<', i + 1);
				if (next < 0)
					next = html.length();
				String chunk = decode(html.substring(i, next));
				if (chunk.length() > 0 && (bold > 0 || italic > 0)) {
					StyleRange r = new StyleRange();
					r.start = plain.length();
					r.length = chunk.length();
					r.fontStyle = (bold > 0 ? SWT.BOLD : 0) | (italic > 0 ? SWT.ITALIC : 0);
					ranges.add(r);
				}
				plain.append(chunk);
				i = next;
				continue;
			}
			String tag = html.substring(i + 1, end).trim().toLowerCase();
			if (tag.equals("b") || tag.equals("strong"))
				bold++;
			else if (tag.equals("/b") || tag.equals("/strong"))
				bold = Math.max(0, bold - 1);
			else if (tag.equals("i") || tag.equals("em"))
				italic++;
			else if (tag.equals("/i") || tag.equals("/em"))
				italic = Math.max(0, italic - 1);
			else if (tag.startsWith("br") || tag.equals("p") || tag.equals("/p") || tag.equals("/tr") || tag.equals("/li"))
				plain.append('\n');
			i = end + 1;
		}
		text.setText(plain.toString().trim().isEmpty() ? "" : plain.toString());
		text.setStyleRanges(ranges.toArray(new StyleRange[ranges.size()]));
	}

	public static String stripHTML(String html) {
		if (html == null)
			return null;
		return decode(html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", ""));
	}

	private static String decode(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&nbsp;", " ").replace("&amp;", "&");
	}
}
