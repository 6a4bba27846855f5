/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.util), which can't be had:
   a text writer that indents the lines it prints. */
package com.bea.ide.common.util;

import java.io.PrintWriter;
import java.io.Writer;

public class SourceWriter {
	private final PrintWriter out;
	private final String indentUnit;
	private int level;

	public SourceWriter(Writer out) {
		this(out, "\t");
	}

	public SourceWriter(Writer out, String indentUnit) {
		this.out = new PrintWriter(out);
		this.indentUnit = indentUnit;
	}

	public void indent() {
		level++;
	}

	public void outdent() {
		if (level > 0)
			level--;
	}

	public void printIndent() {
		for (int i = 0; i < level; i++)
			out.print(indentUnit);
	}

	public void print(String text) {
		out.print(text);
	}

	public void println(String text) {
		printIndent();
		out.println(text);
	}

	public void println() {
		out.println();
	}

	public void flush() {
		out.flush();
	}
}
