/*
 * Holds a raw prolog text that toString returns unchanged, and reports its kind as Prolog.UNKNOWN.
 */
package workshop.xml.mapper.common.model.prolog;

import workshop.xml.mapper.common.model.api.Prolog;

public class PrologDefinition extends Prolog
{
  private String _value;

  public PrologDefinition( String value )
  {
    _value = value;
  }

  @Override
  public int getType()
  {
    return Prolog.UNKNOWN;
  }

  @Override
  public String toString()
  {
    return _value;
  }
}
