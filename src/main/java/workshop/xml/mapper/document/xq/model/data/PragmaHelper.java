package workshop.xml.mapper.document.xq.model.data;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.xquery.core.engine.compiler.TokenArchive;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.document.xq.model.source.XqXQueryBuilder;

public class PragmaHelper {

	/**
	 * Returns null when locations is null, empty or holds more than one file, since only a single
	 * file gives one path.
	 */
	static String getURIString(Collection<IFile> locations, IFile current) {

		if (locations == null || locations.size() != 1) {
			return null;
		}
		String relPath = XqXQueryBuilder.relativize(current.getFullPath(),
				locations.iterator().next().getFullPath());
		URI uri;
		try {
			// Only the path component is given, so the constructor quotes characters not legal in
			// a path; for example, "my dir/a.xsd" becomes "my%20dir/a.xsd".
			uri = new URI(null, null, relPath, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(
					"cannot construct URI for path: " + relPath);
		}
		return uri.toString();
	}

	static Collection<IFile> getLocationsForType(TransformType type, IFile file) {
		Collection<IFile> results = null;
		IXSDTypeSystem xsdTypeSystem = TypeSystemCore.getXSDTypeSystem(file
				.getProject(), "xsd");
		// The result stays null for any origin not listed here and whenever the chosen lookup
		// finds nothing.
		switch (type.getTypeOrigin()) {
		case TransformType.LOCAL_ELEMENT_OF_ELEMENT:
			// local element
			results = xsdTypeSystem.findLocationsOfLocalElement(type
					.getQNamePath());
			break;
		case TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE:
			// complex type element
			results = xsdTypeSystem.findLocationsOfComplexTypeElement(type
					.getQNamePath());
			break;
		case TransformType.GLOBAL_ELEMENT:
			// global element
			results = xsdTypeSystem.findLocationsOfGlobalElement(type
					.getQName());
			// A global element not found in the XSD type system is looked up in the MFL type
			// system by local name only, so {urn:a}Order can match an MFL element named Order.
			if (results == null) {
				// check in mfl, by local name only
				results = TypeSystemCore.getMFLTypeSystem(file.getProject())
						.findLocationsOfGlobalElement(new QName(type
								.getQName().getLocalPart()));
			}

			break;
		case TransformType.GLOBAL_TYPE:
			// global type
			results = xsdTypeSystem.findLocationsOfGlobalType(type.getQName());
			break;
		case TransformType.MFL_ELEMENT:
			// MFL element, looked up by local name only
			results = TypeSystemCore.getMFLTypeSystem(file.getProject())
					.findLocationsOfGlobalElement(new QName(type.getQName()
							.getLocalPart()));
			break;
		}
		return results;

	}

	static boolean checkForLocationInReturnPragma(List pragmaList,
			IFile currentFile) {
		String typeToken = "type=\"";
		String elementToken = "element=\"";
		String locToken = "location=\"";
		boolean result = false;
		String contents;

		for (int i = 0; i < pragmaList.size(); i++) {
			TokenArchive.Pragma pragmaObj = (TokenArchive.Pragma) pragmaList.get(i);
			String qName = pragmaObj.getQName();
			if (qName.endsWith("-return")) {
				contents = pragmaObj.getContents();

				// The tokens include the opening quote, so type="x" matches while type = "x" does
				// not.
				if (contents.indexOf(typeToken) != -1
						|| contents.indexOf(elementToken) != -1) {
					if (contents.indexOf(locToken) != -1) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	static boolean checkForLocationInParameterPragma(String parameterName,
			List pragmaList, IFile currentFile) {
		String typeToken = "type=\"";
		String elementToken = "element=\"";
		String locToken = "location=\"";
		boolean result = false;
		String contents;

		for (int i = 0; i < pragmaList.size(); i++) {
			TokenArchive.Pragma pragmaObj = (TokenArchive.Pragma) pragmaList.get(i);
			String qName = pragmaObj.getQName();
			if (qName.endsWith("-parameter")) {
				contents = pragmaObj.getContents();
				String parameterToken = "parameter=\"";
				int parameterTokenIndex = contents.indexOf(parameterToken);
				if (parameterTokenIndex != -1) {
					int startParamName = parameterTokenIndex
							+ parameterToken.length();
					// The name runs up to the next quote, so parameter="in" gives "in".
					int lastQuote = contents.indexOf("\"", startParamName);
					String currentNameParam = contents.substring(
							startParamName, lastQuote);
					if (!currentNameParam.equals(parameterName)) {
						continue;
					}
					if (contents.indexOf(typeToken) != -1
							|| contents.indexOf(elementToken) != -1) {
						if (contents.indexOf(locToken) != -1) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Searches the pragma list for the first parameter pragma of the given
	 * parameter that declares a type or an element.
	 * 
	 * @param xqParamName
	 *            the name of the parameter
	 * @param pragmaList
	 *            the pragmas to search
	 * @return the matching pragma or <code>null</code>
	 */
	static TokenArchive.Pragma parsePragmaForParameter(String xqParamName, List pragmaList) {
		String typeToken = "type=\"";
		String elementToken = "element=\"";

		for (int i = 0; i < pragmaList.size(); i++) {
			TokenArchive.Pragma pragmaObj = (TokenArchive.Pragma) pragmaList.get(i);
			String qName = pragmaObj.getQName();
			// Matches the parameter name the same way as checkForLocationInParameterPragma, but
			// does not require a location attribute.
			if (qName.endsWith("-parameter")) {
				String contents = pragmaObj.getContents();
				String parameterToken = "parameter=\"";
				int parameterTokenIndex = contents.indexOf(parameterToken);
				if (parameterTokenIndex != -1) {
					int startParamName = parameterTokenIndex
							+ parameterToken.length();
					int lastQuote = contents.indexOf("\"", startParamName);
					String currentNameParam = contents.substring(
							startParamName, lastQuote);
					if (!currentNameParam.equals(xqParamName)) {
						continue;
					}
					if (contents.indexOf(typeToken) != -1) {
						return pragmaObj;
					}
					if (contents.indexOf(elementToken) != -1) {
						return pragmaObj;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches the pragma list for the first return pragma that declares a
	 * type or an element.
	 * 
	 * @param pragmaList
	 *            the pragmas to search
	 * @return the matching pragma or <code>null</code>
	 */
	static TokenArchive.Pragma parsePragmaForReturnType(List pragmaList) {
		String typeToken = "type=\"";
		String elementToken = "element=\"";

		for (int i = 0; i < pragmaList.size(); i++) {
			TokenArchive.Pragma pragmaObj = (TokenArchive.Pragma) pragmaList.get(i);
			String qName = pragmaObj.getQName();
			if (qName.endsWith("-return")) {
				String contents = pragmaObj.getContents();
				if (contents.indexOf(typeToken) != -1) {
					return pragmaObj;
				}
				if (contents.indexOf(elementToken) != -1) {
					return pragmaObj;
				}
			}
		}
		return null;
	}

}
