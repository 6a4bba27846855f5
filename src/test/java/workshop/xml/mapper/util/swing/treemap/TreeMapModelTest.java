package workshop.xml.mapper.util.swing.treemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/** Links added, moved, selected and removed the way MapModel and MapLinkModel do it. */
class TreeMapModelTest {

	private final List<String> events = new ArrayList<String>();

	private final TreeMapModificationListener listener = new TreeMapModificationListener() {
		public void linkAdded(TreeMapEvent e) { record("added", e); }
		public void linkRemoved(TreeMapEvent e) { record("removed", e); }
		public void linkSelected(TreeMapEvent e) { record("selected", e); }
	};

	private void record(String what, TreeMapEvent e) {
		events.add(what + (e.getIsSignificant() ? "!" : "") + ":" + (e.getMapLink() == null ? "-" : e.getMapLink().getTargetTreePath().getLastPathComponent()));
	}

	private static TreeMapLink link(String source, String target) {
		return new TreeMapLink(new TreePath(new Object[] { "src", source }), new TreePath(new Object[] { "tgt", target }));
	}

	@Test
	void linksAddedMovedAndRemoved() {
		TreeMapModel model = new TreeMapModel();
		model.addLinkModificationListener(listener);
		TreeMapLink a = link("x", "a"), b = link("y", "b");
		model.addLink(a, false);
		model.addLink(b, true);
		assertEquals(Arrays.asList(a, b), model.getMapLinks());

		// MapModel brings the selected link on top: remove from the live list, add again
		model.getMapLinks().remove(a);
		model.addLink(a, true);
		assertEquals(Arrays.asList(b, a), model.getMapLinks());

		model.selectLink(null);
		model.removeLink(b, true);
		assertEquals(Arrays.asList(a), model.getMapLinks());
		assertEquals(Arrays.asList("added:a", "added!:b", "added!:a", "selected:-", "removed!:b"), events);

		// MapLinkModel.clear() empties the live list itself
		model.getMapLinks().clear();
		model.removeLinkModificationListener(listener);
		model.addLink(b, false);
		assertEquals(5, events.size());
		assertSame(b, model.getMapLinks().get(0));
	}

	@Test
	void copiedLinkKeepsPathsJoinFlagAndLivePoints() {
		TreeMapLink a = link("x", "a");
		a.setSourceToSourceLink(true);
		a.getTargetPoint().x = 40;
		TreeMapLink copy = new TreeMapLink(a);
		assertSame(a.getSourceTreePath(), copy.getSourceTreePath());
		assertSame(a.getTargetTreePath(), copy.getTargetTreePath());
		assertEquals(true, copy.getSourceToSourceLink());
		copy.getSourcePoint().y = 7;
		assertEquals(7, copy.getSourcePoint().y);
		assertEquals(40, copy.getTargetPoint().x);
		assertNull(new TreeMapLink().getSourceTreePath());
	}
}
