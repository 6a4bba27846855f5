/*
 * Pairs a schema QName path with a flag marking it as a target or source path; equals and hashCode
 * both use the pair, so equal instances hash alike.
 */
package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;

public class MapPath
{
  public MapPath(final IQNamePath qNamePath, final boolean isTarget)
  {
    setQNamePath(qNamePath);
    setTarget(isTarget);
  }

  public IQNamePath getQNamePath()
  {
    return _qNamePath;
  }

  public void setQNamePath(final IQNamePath qNamePath)
  {
    _qNamePath = qNamePath;
  }

  public boolean isTarget()
  {
    return _target;
  }

  public void setTarget(final boolean target)
  {
    _target = target;
  }

  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof MapPath)) return false;
    final MapPath mapPath = (MapPath) obj;
    if (_target != mapPath._target) return false;
    if (!_qNamePath.equals(mapPath._qNamePath)) return false;
    return true;
  }

  public int hashCode()
  {
    // XOR with the flag changes only the lowest bit, so the same path as source and as target gets
    // two different hashes.
    return _qNamePath.hashCode() ^ (_target ? 1 : 0);
  }

  private IQNamePath _qNamePath;

  private boolean _target;
}
