/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.engine.compiler): the
   (:: pragma QName contents ::) comments of a document. */
package com.bea.wli.ide.xquery.core.engine.compiler;

import com.bea.wli.ide.xquery.core.compiler.XQueryToken;

public class TokenArchive
{
	public static Pragma newPragma(String pragmaText)
	{
		return new Pragma(new XQueryToken(pragmaText));
	}

	public static class Pragma
	{
		private final XQueryToken token;

		public Pragma(XQueryToken token)
		{
			this.token = token;
		}

		public XQueryToken getToken()
		{
			return token;
		}

		public String getQName()
		{
			String b = body();
			int i = 0;
			while (i < b.length() && !Character.isWhitespace(b.charAt(i)))
				i++;
			return b.substring(0, i);
		}

		public String getContents()
		{
			return body().substring(getQName().length()).trim();
		}

		private String body()
		{
			String t = token.getText();
			t = t.substring(t.startsWith("(::") ? 3 : 0, t.endsWith("::)") ? t.length() - 3 : t.length()).trim();
			return t.startsWith("pragma") ? t.substring(6).trim() : t;
		}
	}
}
