/*
 * Carries the source and target mapper nodes of a mapper selection, plus a context function and a
 * force flag. It presents them to JFace as a structured selection whose single element is a
 * MapperPropertySource wrapping both nodes. clearSelections saves the current pair before nulling
 * it, and restoreSelections puts that saved pair back. Calling restoreSelections without a
 * previous clearSelections sets both nodes to null.
 */
package workshop.xml.mapper.document.xq.views.designview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class MapperNodeSelection implements IStructuredSelection {

	MapperNodePeer nodePeerTarget;
	MapperNodePeer nodePeerSource;
	MapperNodePeer savedTargetNode;
	MapperNodePeer savedSourceNode;
	Function contextFunction;
	boolean forceSelection;

	public MapperNodePeer getTargetNode()
	{
		return nodePeerTarget;
	}

	public void setSourceNode( MapperNodePeer sourceNode)
	{
		nodePeerSource = sourceNode;
	}

	public void setTargetNode( MapperNodePeer targetNode)
	{
		nodePeerTarget = targetNode;
	}

	public void clearSelections()
	{
		savedTargetNode = nodePeerTarget;
		savedSourceNode = nodePeerSource;
		nodePeerSource = null;
		nodePeerTarget = null;
	}

	public void restoreSelections()
	{
		nodePeerSource = savedSourceNode;
		nodePeerTarget = savedTargetNode;
	}

	public void setForceSelection( boolean forceSelection)
	{
		this.forceSelection = forceSelection;
	}

	public boolean getForceSelection()
	{
		return this.forceSelection;
	}

	/**
	 * Empty only when both nodes are null, yet size and toList still report one element then.
	 */
	public boolean isEmpty()
	{
		if (nodePeerTarget == null && nodePeerSource == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A new wrapper is built on every call, even when the selection is empty.
	 */
	public Object getFirstElement()
	{
		return new MapperPropertySource(nodePeerSource, nodePeerTarget);
	}

	public Iterator iterator()
	{
		return toList().iterator();
	}

	public int size()
	{
		return toList().size();
	}

    public Object[] toArray()
	{
		return toList().toArray();
	}

	public List toList()
	{
		List list = new ArrayList();
		list.add( new MapperPropertySource(nodePeerSource, nodePeerTarget));
		return list;
	}

    public Function getContextFunction()
    {
        return contextFunction;
    }

    public void setContextFunction(Function contextFunction)
    {
        this.contextFunction = contextFunction;
    }
}
