package workshop.xml.mapper.util.swing.treemap;

import java.awt.Point;

import javax.swing.tree.TreePath;

/**
 * A link from a node of the source tree to a node of the target tree
 * (or, for a source-to-source link, to another node of the source tree).
 * The end points are in map coordinates; the getters return the live points.
 */
public class TreeMapLink
{
	private TreePath _sourceTreePath;
	private TreePath _targetTreePath;
	private Point _sourcePoint = new Point();
	private Point _targetPoint = new Point();
	private boolean _sourceToSourceLink;

	public TreeMapLink() {
	}

	public TreeMapLink(TreeMapLink link) {
		this(link.getSourceTreePath(), link.getTargetTreePath());
		_sourceToSourceLink = link.getSourceToSourceLink();
		_sourcePoint.setLocation(link.getSourcePoint());
		_targetPoint.setLocation(link.getTargetPoint());
	}

	public TreeMapLink(TreePath sourceTreePath, TreePath targetTreePath) {
		_sourceTreePath = sourceTreePath;
		_targetTreePath = targetTreePath;
	}

	public TreePath getSourceTreePath() {
		return _sourceTreePath;
	}

	public TreePath getTargetTreePath() {
		return _targetTreePath;
	}

	public boolean getSourceToSourceLink() {
		return _sourceToSourceLink;
	}

	public void setSourceToSourceLink(boolean sourceToSource) {
		_sourceToSourceLink = sourceToSource;
	}

	public Point getSourcePoint() {
		return _sourcePoint;
	}

	public void setSourcePoint(Point p) {
		_sourcePoint = (p != null) ? p : new Point();
	}

	public Point getTargetPoint() {
		return _targetPoint;
	}

	public void setTargetPoint(Point p) {
		_targetPoint = (p != null) ? p : new Point();
	}
}
