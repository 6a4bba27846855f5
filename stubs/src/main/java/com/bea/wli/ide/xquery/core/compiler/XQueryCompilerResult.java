/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.compiler): the outcome of
   compiling an XQuery document, its syntax tree (XQAstUnit), diagnostics and (:: pragma ::) comments. */
package com.bea.wli.ide.xquery.core.compiler;

import java.util.ArrayList;
import java.util.List;

import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerResult;
import com.bea.wli.ide.xquery.core.ast.XQAstUnit;

public class XQueryCompilerResult implements ICompilerResult
{
	private final XQAstUnit dom;
	private final List pragmas;
	private final List<ICompilerDiagnostic> diagnostics = new ArrayList<ICompilerDiagnostic>();

	public XQueryCompilerResult(XQAstUnit dom, List pragmas)
	{
		this.dom = dom;
		this.pragmas = new ArrayList(pragmas);
	}

	public Object getDOM()
	{
		return dom;
	}

	/** The TokenArchive.Pragma list in document order; callers may add to it. */
	public List getPragmas()
	{
		return pragmas;
	}

	public boolean hasErrors()
	{
		for (ICompilerDiagnostic d : diagnostics)
			if (Integer.valueOf(ICompilerDiagnostic.ERROR).equals(d.getAttribute(ICompilerDiagnostic.TYPE)))
				return true;
		return false;
	}

	public void addDiagnostic(ICompilerDiagnostic diagnostic)
	{
		diagnostics.add(diagnostic);
	}

	public List<ICompilerDiagnostic> getDiagnostics()
	{
		return diagnostics;
	}
}
