package com.bea.wli.ide.mapper.util;

import com.bea.ide.common.util.URIUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.parse.XQueryParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.document.xq.model.prolog.MainFunctionDecl;
import workshop.xml.mapper.document.xq.model.source.XqXQueryBuilder;

/**
 * Helpers for building the initial content of a new XQuery file.
 */
public class XQueryUtil
{
  // PRIVATE

  private static final String XQ_FILE_URI_PREFIX = "http://tempuri.org";
  private static final String XQ_FILE_NS_PREFIX = "xf";

  /**
   * Optional method to help to create an XQFunction skeleton
   * from formal parameters and the return type for a function.
   * It is used to create the initial content of a new XQuery
   * file.
   *
   * @param parameters
   *             formal parameters for the function
   * @param xformType
   * @param functionName
   * @param namespaceMap
   * @param prologText
   *             contents of prolog, or null
   * @param declText
   *             text for function decl, or null to construct the declaration
   * @param encoding
   * @return a two element array containing the file contents and the encoding;
   *   the first element is a string containing the text of the query file,
   *   comprising the prolog, declare namespace statements, et al
   * @see XQueryParser#parsePrologue(String)
   * @see MainFunctionDecl
   */
  public static String[] getInitialFileConents(IProject project, String defaultName,
      String dtfClassName, Parameter[] parameters,
      TransformType xformType, String functionName, NamespaceMap namespaceMap,
      String prologText, String declText, String encoding, IFile file)
  {
      return getInitialFileConents(project, defaultName,dtfClassName, parameters,
          xformType, functionName, namespaceMap, prologText,
          declText, encoding,file,null);
  }
  /**
   * Optional method to help to create an XQFunction skeleton
   * from formal parameters and the return type for a function.
   * It is used to create the initial content of a new XQuery
   * file.
   *
   * @param parameters
   *             formal parameters for the function
   * @param xformType
   * @param functionName
   * @param namespaceMap
   * @param prologText
   *             contents of prolog, or null
   * @param declText
   *             text for function decl, or null to construct the declaration
   * @param encoding
   * @return a two element array containing the file contents and the encoding;
   *   the first element is a string containing the text of the query file,
   *   comprising the prolog, declare namespace statements, et al
   * @see XQueryParser#parsePrologue(String)
   * @see MainFunctionDecl
   */
  public static String[] getInitialFileConents(IProject project, String defaultName,
      String dtfClassName, Parameter[] parameters,
      TransformType xformType, String functionName, NamespaceMap namespaceMap,
      String prologText, String declText, String encoding, IFile file,
      XQAstNode prologNode)
  {
    // The name is cut at its first '.' and each invalid character becomes '_'. The result is then
    // prefixed, so "a b.xq" becomes "xf:a_b". ':' is in the invalid list, so a prefix inside the
    // given name is not kept. functionName must not be null.
    functionName = functionNameFor(functionName);

    // Namespaces must be collected and assigned prefixes before the function declaration is built
    // from the same parameter and return types.
    namespaceMap = assignNamespaces(project, parameters, xformType
        , namespaceMap);

    // build function
    MainFunctionDecl functionDecl = createFunction(dtfClassName, parameters, xformType, functionName);

    // build xquery
    XQuerySourceWriter source = new XQuerySourceWriter(4);
    XqXQueryBuilder.buildPragmas(source, functionDecl, project, file);

    source.newline();
    writeNamespaceDecls(defaultName, namespaceMap, source,
        nsPrefixSet(prologText, prologNode));
    source.newline();
    String result = source.toString();

    if (prologText != null) {
      result += prologText + "\n";
    }

    result += (declText == null ? functionDecl.toString()
        : functionDecl.toString(declText));

    // The encoding is chosen from the full body text before the version declaration is added in
    // front.
    if (encoding == null) {
      encoding = computeEncoding(result);
    }
    return new String[] { makeXQueryDecl(encoding) + result, encoding };
  }

  private static Set nsPrefixSet(String prologText, XQAstNode prologNode)
  {
    // A parsed prolog node takes precedence over the prolog text. With neither, no prefixes are
    // excluded.
    if (prologNode != null)
    {
      return XQueryParser.parsePrologue(prologNode).namespacePrefixSet();
    }
    else if (prologText != null)
    {
      return XQueryParser.parsePrologue(prologText).namespacePrefixSet();
    }
    return Collections.emptySet();
  }

  /**
   * Falls back to utf-8 if the workspace charset cannot encode the text or is not supported.
   */
  private static String computeEncoding(String str)
  {
    String encoding = ResourcesPlugin.getEncoding();
    try
    {
      if( !Charset.forName(encoding).newEncoder().canEncode(str) )
        encoding = "utf-8";
    }
    catch(Exception e)
    {
      encoding = "utf-8";
    }
    return encoding;
  }

  private static String makeXQueryDecl(String encoding)
  {
    return "xquery version \"1.0\" encoding \"" + encoding + "\";\n";
  }

  private static String functionNameFor(String functionName)
  {
    int idx = functionName.indexOf('.');
    if (idx != -1)
      functionName = functionName.substring(0, idx);
    for (char c: invalidXQParamChars)
        functionName = functionName.replace(c, '_');
    return "" + XQ_FILE_NS_PREFIX + ':' + functionName;
  }

  private static NamespaceMap assignNamespaces(IProject project, Parameter[] parameters,
      TransformType xformType, NamespaceMap namespaceMap)
  {
    // update must run before assignNamespacePrefix so that every collected namespace already has a
    // prefix to take.
    Set nsSet = new HashSet();
    for (Parameter parameter : parameters)
    {
      parameter.getParameterType().collectNamespaces(nsSet, project);
    }
    xformType.collectNamespaces(nsSet, project);
    if (namespaceMap == null)
    {
      namespaceMap = new NamespaceMap();
    }
    namespaceMap.update(nsSet);
    for (Parameter parameter : parameters)
    {
      parameter.getParameterType().assignNamespacePrefix(namespaceMap);
    }
    xformType.assignNamespacePrefix(namespaceMap);
    return namespaceMap;
  }

  private static MainFunctionDecl createFunction(String dtfClassName,
      Parameter[] parameters, TransformType xformType, String functionName)
  {
    MainFunctionDecl functionDecl = new MainFunctionDecl(functionName);
    functionDecl.setParameters(parameters);
    functionDecl.setReturnType(xformType);
    functionDecl.setDtfClassName(dtfClassName);
    return functionDecl;
  }

  private static void writeNamespaceDecls(String defaultName,
      NamespaceMap nsMap, XQuerySourceWriter source, Set prologNs)
  {
    String uriPath = defaultName.substring(0, defaultName.length() - 3) +
        "/";
    URI uri;
    try
    {
      uri = new URI(null, null, uriPath, null);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException("cannot construct URI for path: " + uriPath);
    }

    String nsURI = XQ_FILE_URI_PREFIX + uri.toString();
    source.printlnI("declare namespace " + XQ_FILE_NS_PREFIX + " = \""
        + nsURI + "\";");

    for (Iterator iter = nsMap.userDefinedPrefixSet().iterator(); iter.hasNext();)
    {
      String prefix = (String)iter.next();
      // Prefixes already declared in the prolog are skipped, so the same prefix is not declared
      // twice.
      if (prologNs.contains(prefix))
        continue;
      String nsName = nsMap.getNamespace(prefix);
      source.printlnI("declare namespace " + prefix + " = \""
          + URIUtil.encode(nsName) + "\";");
    }
  }

  @SuppressWarnings("nls")
  public static final char[] invalidXQParamChars =
  {
      ' ', ',', '<', '>', '(', ')', '{', '}', '`', '~',
      '!', '@', '#', '$', '%', '^', '&', '*', '=', '+',
      '[', ']', '|', '\\', ':', ';', '\'', '"', '/', '?'
  };
}
