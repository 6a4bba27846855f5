package workshop.xml.mapper.common.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import workshop.xml.mapper.common.model.api.SourcePath;

/**
 * The Class FunctionFactoryUtils.
 */
public class FunctionFactoryUtils {  

  /** The Constant FUNCTION_PATTERN. */
  public static final Pattern FUNCTION_PATTERN = Pattern.compile("\\s*([\\S&&[^\\(]]*)\\((.*)\\)\\s*");

  /**
   * Match function.
   * 
   * @param source the source
   * @return the function name and its trimmed arguments, or null if the source is not a function call
   */ 
  public static String[] matchFunction(String source) {
    // The whole string must match. The name is the text before the first '(' and cannot contain
    // whitespace. The arguments run greedily to the last ')'; for example " concat(a, b) " gives
    // {"concat", "a, b"}.
    Matcher matcher = FUNCTION_PATTERN.matcher(source);
    if (!matcher.matches()) {
      return null;
    }

    return new String[] { matcher.group(1), matcher.group(2).trim() };
  }

  /**
   * Gets the source paths.
   * 
   * @param source the source
   * @param fMap the f map
   * @param idMap the id map
   * 
   * @return the source paths
   */
  public static List getSourcePaths(String source, Map fMap, Map idMap) {
    List result = new ArrayList();
    // Each '$' starts a path that ends at whichever comes first: the next ',', the next ')', or
    // the end of the string.
    int startIndex = source.indexOf("$");
    int endIndex = 0;
    String sourceString;
    while (startIndex != -1) {
      int endShow = source.indexOf(',', startIndex);
      int endFun = source.indexOf(')', startIndex);
      if (endShow != -1 && endFun != -1) {
        if (endShow < endFun) {
          endIndex = endShow;
        } else {
          endIndex = endFun;
        }
      } else if (endShow == -1 && endFun != -1) {
        endIndex = endFun;
      } else if (endShow != -1 && endFun == -1) {
        endIndex = endShow;
      } else {
        endIndex = source.length();
      }
      sourceString = source.substring(startIndex, endIndex).trim();
      // Cutting at ')' strips the closing parenthesis of "text()", so it is put back; "$a/text()"
      // is cut to "$a/text(" and becomes "$a/text()" again.
      if (sourceString.endsWith("text(")) {
        sourceString += ")";
      }
      SourcePath path = SourcePath.parse(sourceString, fMap, idMap, false, true);
      // Parsing stops at the first path that cannot be parsed, and any later '$' paths are
      // ignored.
      if (path == null) {
        break;
      }
      // Paths already collected, by equals(), are skipped, so each distinct path is returned once.
      if (!result.contains(path)) {
        path.setVirtual(true);
        result.add(path);
      }

      startIndex = source.indexOf("$", endIndex);
    }
    return result;

  }

  /**
   * Gets the function parameters.
   * 
   * @param source the function string
   * 
   * @return the function parameters
   */
  public static String[] getFunctionParameters(String source) {
    List result = new ArrayList();
    // Without a '(' the loop never runs and an empty array is returned.
    int startIndex = source.indexOf("(");
    if (startIndex != -1) {
      startIndex++;
    }

    int endIndex = 0;
    String sourceString;
    while (startIndex != -1) {
      int endShow = source.indexOf(',', startIndex);
      int endFun = source.indexOf(')', startIndex);
      if (endShow != -1 && endFun != -1) {
        if (endShow < endFun) {
          endIndex = endShow;
        } else {
          endIndex = endFun;
        }
      } else if (endShow == -1 && endFun != -1) {
        endIndex = endFun;
      } else if (endShow != -1 && endFun == -1) {
        endIndex = endShow;
      } else {
        endIndex = source.length();
      }
      sourceString = source.substring(startIndex, endIndex).trim();
      if (sourceString.endsWith("text(")) {
        sourceString += ")";
      }
      result.add(sourceString);

      // Only a comma leads to another parameter; for example "f(a, b)" gives {"a", "b"}.
      if (endShow != -1) {
        startIndex = endShow + 1;
      } else {
        startIndex = -1;
      }
    }
    String[] retVal = new String[result.size()];
    retVal = (String[]) result.toArray(retVal);
    return retVal;
  }

}
