/*
 * Callback for receiving an XqXQueryParserException through giveException.
 */
package workshop.xml.mapper.document.xq.model.source;

import java.util.EventListener;

public interface IXqXQueryParserExceptionListener
     extends EventListener
{
     public void giveException(XqXQueryParserException e);
}
