/*
 * Carries the outcome of a mapping check: a result level (OK, WARNING or ERROR), the message code,
 * its text taken from a resource bundle and formatted with MessageFormat, an optional tooltip, and
 * a flag saying whether the operation may go on. Callers fill it with setWarning, setError or
 * addWarning, read the public fields directly, then show the text or ask for confirmation through
 * JFace dialogs. reset() returns the object to the OK state so it can be reused.
 */
package workshop.xml.mapper.common.model.map;

import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Class used to communicate message information and to halt processes that do not
 * allow any further procesing until a user prompt has proced or stoped the thread.
 * When using a result type of ERROR no further processing would proceed.
 * 
 */
public class MapModelInfo {
	
	/**
	 * Loaded once when the class initializes. Every code passed to the setters and every tooltip
	 * key below must exist in this bundle, or getString throws MissingResourceException.
	 */
	private static final ResourceBundle RSRC_PKG = 
					ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.outputmessages");

	//Message Property keys		
	public static final String DUPLICATE_LINK = "msgMapExists";
	public static final String PARENT_WITH_USER_FUNCTION = "msgParentUserFunction";
	public static final String PARENT_WITH_XML_FUNCTION = "msgParentXmlObject";
	public static final String NODE_WITH_USER_FUNCTION = "msgUserFunction";
	public static final String LINK_SIMPLE_CPLX = "msgMapNonComplexToComplex";
	public static final String LINK_CPLX_SIMPLE = "msgMapComplexToNonComplex";
	public static final String CPLX_WITH_CHILD = "msgCplxWithChild";
	public static final String NODE_WITH_ATTR = "msgNodeWithAttr";
	public static final String LINK_FROM_ANY = "msgMapFromAny";
	public static final String ANY_WITH_SIBLING= "msgAnyWithSibling";
	public static final String CAST_REQUIRED = "msgTypeConversionApplied";
	public static final String CAST_MISSING = "msgIncompatibleDatatype";
	public static final String JOIN_LINK_INVALID = "msgJoinLinkInvalid";
	public static final String REMOVE_USER_FUNCTION = "msgRemoveUserFunction";
	public static final String CHANGE_UNION_CONSTRAINT = "msgChangeUnionConstraint";
	public static final String CHANGE_GROUP_CONSTRAINT = "msgChangeGroupConstraint";
	public static final String SET_CONSTANT_FUNCTION = "msgConstantFunction";
	public static final String REMOVE_COMPLEX_CONDITION = "msgRemoveComplexCondition";
	public static final String PARSE_FAILED = "msgXQueryDefaultParseError";
	public static final String XML_TO_SIMPLE = "msgXmlObjectJavaPrimitive";
	public static final String XML_TO_ATTRIBUTE = "msgXmlObjectAttribute";
	public static final String REMOVE_USER_CONSTRAINT = "msgRemoveUserConstraint";
	public static final String MULTIPLE_LINKS_INVALID = "msgMultipleLinksInvalid";
	public static final String RECONFIGURE_SOURCE = "msgWarnSourceReconfigure";
	public static final String RECONFIGURE_TARGET = "msgWarnTargetReconfigure";
	public static final String CANNOT_EXECUTE_XQUERY = "msgCannotExecuteXQuery";
	public static final String WARN_EXECUTE_XQUERY = "msgWarnExecuteXQuery";
	
	
	//Tooltip keys for the messages that have a tooltip
	private static HashMap _mapToolTipCodes = new HashMap();
	static {
		// Only the codes listed here get a tooltip. For any other code, setWarning and setError
		// leave _messageToolTip as it was, so a tooltip from an earlier message stays until
		// reset().
		_mapToolTipCodes.put(DUPLICATE_LINK, "tipMapExists");
		_mapToolTipCodes.put(PARENT_WITH_USER_FUNCTION, "tipParentUserFunction");
		_mapToolTipCodes.put(PARENT_WITH_XML_FUNCTION, "tipParentXmlObject");
		_mapToolTipCodes.put(NODE_WITH_USER_FUNCTION, "tipUserFunction");
		_mapToolTipCodes.put(LINK_SIMPLE_CPLX, "tipMapNonComplexToComplex");
		_mapToolTipCodes.put(LINK_CPLX_SIMPLE, "tipMapComplexToNonComplex");
		_mapToolTipCodes.put(CPLX_WITH_CHILD, "tipCplxWithChild");
		_mapToolTipCodes.put(NODE_WITH_ATTR, "tipNodeWithAttr");
		_mapToolTipCodes.put(LINK_FROM_ANY, "tipMapFromAny");
		_mapToolTipCodes.put(ANY_WITH_SIBLING, "tipAnyWithSibling");
		_mapToolTipCodes.put(CAST_REQUIRED, "tipTypeConversionApplied");
		_mapToolTipCodes.put(CAST_MISSING, "tipIncompatibleDatatype");
		_mapToolTipCodes.put(JOIN_LINK_INVALID, "tipJoinLinkInvalid");
		_mapToolTipCodes.put(PARSE_FAILED, "tipParseFailed");
		_mapToolTipCodes.put(XML_TO_SIMPLE, "tipXmlObjectJavaPrimitive");
		_mapToolTipCodes.put(XML_TO_ATTRIBUTE, "tipXmlObjectAttribute");
		_mapToolTipCodes.put(MULTIPLE_LINKS_INVALID, "tipMultipleLinksInvalid");
	}

	//Used to indicate whether a link operation is in progress
	public boolean _linkInProgress = false;

	//Constants used to inicate type of message  
	public static final int OK = 0;
	/**
	 * The levels are ordered by severity, and addWarning never lowers ERROR back to WARNING.
	 */
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	
	public int _resultType = OK;
	
	//Fields to hold the message code and description
	public String _messageCode;
	public String _messageDescription;
	
	//Used to store a summary of the tool tip message,or null if no tip to display!
	public String _messageToolTip;
	
	
	//Boolean flag to allow continuing with link operation
	public boolean _proceed = true;
	
	/**
	 * Constructor for MapModelInfo.
	 * @param linkInProgress whether a link operation is in progress
	 */
	public MapModelInfo(boolean linkInProgress) {
		_linkInProgress = linkInProgress;
	}
	
	
	/**
	 * Replaces the previous code and description. With params, the bundle text is treated as a
	 * MessageFormat pattern: a pattern "{0} to {1}" with params {"a", "b"} yields "a to b". With
	 * null params, the text is used as it is, so MessageFormat quoting rules do not apply.
	 */
	public void setWarning(String code, Object[] params) {
		_messageCode = code;
		_messageDescription = params != null ? MessageFormat.format(RSRC_PKG.getString(code), params) 
							: RSRC_PKG.getString(code);
		// The tooltip is formatted with the same params as the description.
		if (_mapToolTipCodes.get(code) != null) {
		_messageToolTip = (params != null) ? MessageFormat.format(
				RSRC_PKG.getString((String) _mapToolTipCodes.get(code)), 
				params) :  RSRC_PKG.getString((String) _mapToolTipCodes.get(code));
		}
		_resultType = WARNING;
	}

	/**
	 * Works the same way as setWarning but sets ERROR, which makes showSWTMessageBox open an error
	 * dialog instead of a warning.
	 */
	public void setError(String code, Object[] params) {
		_messageCode = code;
		_messageDescription = params != null ? MessageFormat.format(
				RSRC_PKG.getString(code), params) : RSRC_PKG.getString(code);
		if (_mapToolTipCodes.get(code) != null) {
			_messageToolTip = (params != null) ? MessageFormat.format(
					RSRC_PKG.getString((String) _mapToolTipCodes.get(code)), 
					params) :  RSRC_PKG.getString((String) _mapToolTipCodes.get(code));
		}
		_resultType = ERROR;
	}

	/**
	 * Appends instead of replacing, with a blank line between the texts. After setError then
	 * addWarning, the description holds both texts and the level stays ERROR. The code is
	 * overwritten by the newest one, and the tooltip is not updated.
	 */
	public void addWarning(String code, Object[] params) {
		_messageCode = code;
		_messageDescription = (_messageDescription != null) ?
						_messageDescription + "\n\n" : "";
		_messageDescription += params != null ? MessageFormat.format(
						RSRC_PKG.getString(code), params) : RSRC_PKG.getString(code);
		if (_resultType != ERROR) {
			_resultType = WARNING;
		}
	}
	
	/**
	 * Appends the bundle's confirmation text to the description. On the Swing event dispatch
	 * thread no dialog opens, and the current _proceed is returned unchanged: true unless an
	 * earlier answer set it false. On any other thread, the user's answer is stored in _proceed.
	 */
	public boolean confirmMessageBox(MapperEditor editor) {
		String messageDescription = _messageDescription + 
							RSRC_PKG.getString("msgConfirm");

		//Only a thread other than the Swing event dispatch thread shows the
		// confirmation SWT Dialog.
		if (!SwingUtilities.isEventDispatchThread()) {
			// If there is no workbench window, the dialog opens with a null parent shell.
			IWorkbenchWindow window = editor.getSite().getPage().getWorkbenchWindow();
			_proceed = MessageDialog.openConfirm(((window != null) ? window.getShell() : null),   
					RSRC_PKG.getString("titleXqueryTransformation"), messageDescription);
		}
		return _proceed;
	}	

	/**
	 * Always opens the dialog with a null parent, whatever the thread. The answer is returned but
	 * not stored in _proceed.
	 */
	public boolean confirmSWTMessageBox() {
		String messageDescription = _messageDescription + 
							RSRC_PKG.getString("msgConfirm");

		return MessageDialog.openConfirm(null,   
				RSRC_PKG.getString("titleXqueryTransformation"), messageDescription);
	}	

	public void showSWTMessageBox() {
		// Both OK and WARNING fall through to the warning dialog.
		if (_resultType == ERROR) {
			MessageDialog.openError(null,   
					RSRC_PKG.getString("titleXqueryTransformation"), _messageDescription);
		} else {
			MessageDialog.openWarning(null,   
					RSRC_PKG.getString("titleXqueryTransformation"), _messageDescription);
		}
	}	
	
	/**
	 * _linkInProgress is left as it is. Only the message state and the proceed flag return to
	 * their initial values.
	 */
	public void reset() {
		_resultType = OK;
		_messageCode = null;
		_messageDescription = null;
		_messageToolTip = null;
		_proceed = true;
	}
}
