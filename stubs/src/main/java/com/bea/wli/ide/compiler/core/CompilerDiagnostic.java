/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.core), which can't be had. */
package com.bea.wli.ide.compiler.core;

import java.util.HashMap;
import java.util.Map;

public class CompilerDiagnostic implements ICompilerDiagnostic {
	private final Map<Integer, Object> attributes = new HashMap<Integer, Object>();

	public CompilerDiagnostic() {
	}

	/** An error or warning over [offset, offset+length); line and column are 0-based. */
	public CompilerDiagnostic(int type, String message, int offset, int length, int line, int column) {
		setAttribute(TYPE, type);
		setAttribute(MESSAGE, message);
		setAttribute(OFFSET, offset);
		setAttribute(LENGTH, length);
		setAttribute(LINE, line);
		setAttribute(COLUMN, column);
	}

	public Object getAttribute(int key) {
		return attributes.get(key);
	}

	public void setAttribute(int key, Object value) {
		attributes.put(key, value);
	}

	/** An int attribute, 0 when unset. */
	public static int intValue(ICompilerDiagnostic diagnostic, int key) {
		Object value = diagnostic.getAttribute(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public String toString() {
		return attributes.get(MESSAGE) + " @" + attributes.get(OFFSET);
	}
}
