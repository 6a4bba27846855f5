/*
 * Edits the sample purchase-order-to-invoice mapping through the map and link models and checks
 * the rewritten XQuery. The edits remove and re-add a link, add constants, drop a for-each, and
 * add and remove a group key from the GroupByKeysPage. The file also runs the query on sample
 * input, saves it under a new name from a live editor, and presses F1 in a view. Most tests check
 * a round trip: the XQuery the model writes is loaded again and must give the same mappings. Tests
 * that need the workbench run their work inside inWorkbench, which starts a workbench, runs the
 * work after startup and then closes it.
 */
package workshop.xml.mapper.document.xq.model.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.tree.TreePath;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.MapperEditor;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.views.MapLink;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.designview.GroupByKeysPage;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/** The sample mapping edited through MapModel/MapLinkModel, run through XqDataModel.executeXQuery, and saved as a new file by the editor;
    F1 in the Target Expression view. */
class MappingEditAndRunTest {

	/**
	 * The text the sample puts inside BillTo; the tests look for it in the written XQuery.
	 */
	static final String BILL_TO = "data($purchaseOrder1/ns0:Customer)";

	@BeforeAll
	static void createProject() throws Exception {
		// Reuses the project of XqXQueryParserTest, whose setup returns early once the project
		// exists, so both classes can run in one JVM.
		XqXQueryParserTest.createProject();
	}

	@Test
	void linkRemovedAndAddedThroughMapModelLeavesAndReachesTheXQuery() {
		XqDataModel model = XqXQueryParserTest.load(XqXQueryParserTest.sample);
		MapLink link = customerToBillTo(model);
		List<String> events = new ArrayList<String>();
		// Records the events in the order they arrive, so the test can check that both removal and
		// addition were announced.
		model.getLinkModel().addLinkModificationListener(new TreeMapModificationListener() {
			public void linkAdded(TreeMapEvent e) { events.add("added"); }
			public void linkRemoved(TreeMapEvent e) { events.add("removed"); }
			public void linkSelected(TreeMapEvent e) { }
		});
		// The paths are kept before removal so that the same link can be added again afterwards.
		TreePath source = link.getNodePeerSourcePath(), target = link.getNodePeerTargetPath();

		model.getMapModel().removeLinks(Collections.singletonList(link));
		assertNull(customerToBillTo(model));
		assertFalse(model.getXQuery().contains(BILL_TO), model.getXQuery());
		assertTrue(events.contains("removed"), events.toString());

		// A null second argument is accepted here, and the result's _resultType must be OK.
		assertEquals(MapModelInfo.OK, model.getMapModel().onAddLink(new MapLink(source, target), null)._resultType);
		assertTrue(customerToBillTo(model).isSelected());
		assertTrue(model.getXQuery().contains("<ns1:BillTo>{ " + BILL_TO + " }</ns1:BillTo>"), model.getXQuery());
		assertTrue(events.contains("added"), events.toString());
		// The rebuilt XQuery must read back to the same mappings as the untouched sample.
		assertEquals(XqXQueryParserTest.mappings(XqXQueryParserTest.load(XqXQueryParserTest.sample)),
			XqXQueryParserTest.mappings(XqXQueryParserTest.load(model.getXQuery())));
	}

	@Test
	void constantsWithMarkupCharactersAreEscapedInTheXQuery() {
		XqDataModel model = XqXQueryParserTest.load(XqXQueryParserTest.sample);
		// Both constants hold "&", braces and, in the first, angle brackets. They must be escaped
		// in the written XQuery, or it would not read back to the same mappings.
		model.getMapModel().onCreateConstant(XqXQueryParserTest.child(model, "BillTo"), "Fish & {Chips} <Ltd>");
		model.getMapModel().onCreateConstant(XqXQueryParserTest.child(model, "orderRef"), "A&B {1}");
		String written = model.buildXQuery();
		assertEquals(XqXQueryParserTest.mappings(model), XqXQueryParserTest.mappings(XqXQueryParserTest.load(written)), written);
	}

	@Test
	void forEachOfANullableTargetRemovedWithItsChildrenStillMapped() {
		XqDataModel model = XqXQueryParserTest.load(XqXQueryParserTest.sample);
		MapperNodePeer line = XqXQueryParserTest.line(model);
		// With Line made nullable, removing its for-each link must also clear its constraint and
		// drop the "for $Item" loop, while its children stay mapped.
		model.getMapModel().onSetNodeNullable(line, true);
		List<Object> forEach = new ArrayList<Object>();
		// Collects every link whose target path ends at the Line node itself, not at its children.
		for (Object o : model.getLinkModel().getMapLinks())
			if (((MapLink) o).getNodePeerTargetPath().getLastPathComponent() == line)
				forEach.add(o);
		model.getMapModel().removeLinks(forEach);
		assertNull(line.getConstraint());
		assertFalse(model.getXQuery().contains("for $Item"), model.getXQuery());
		assertEquals(XqXQueryParserTest.mappings(model), XqXQueryParserTest.mappings(XqXQueryParserTest.load(model.getXQuery())),
			model.getXQuery());
	}

	@Test
	void groupKeyPickedOnScreenIsAddedAndRemovedInTheXQuery() throws Exception {
		// Writes a small schema in which Report holds repeating Group elements that hold repeating
		// Line elements with an int attribute n.
		XqXQueryParserTest.project.getFile("Schemas/Report.xsd").create(new ByteArrayInputStream(("<xs:schema xmlns:xs="
			+ "'http://www.w3.org/2001/XMLSchema' targetNamespace='urn:report' elementFormDefault='qualified'><xs:element name='Report'>"
			+ "<xs:complexType><xs:sequence><xs:element name='Group' maxOccurs='unbounded'><xs:complexType><xs:sequence><xs:element "
			+ "name='Line' maxOccurs='unbounded'><xs:complexType><xs:attribute name='n' type='xs:int'/></xs:complexType></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>").getBytes()), true, null);
		// Rewrites the sample to return a Report and replaces the Invoice body with a group-by
		// over distinct-values with an empty group-key. quoteReplacement is needed because the
		// replacement holds "$" characters, which replaceAll would read as group references.
		XqDataModel model = XqXQueryParserTest.load(XqXQueryParserTest.sample
			.replace("ns1:Invoice\" location=\"../Schemas/Invoice.xsd", "ns1:Report\" location=\"../Schemas/Report.xsd")
			.replace("http://www.example.org/Invoice", "urn:report").replace("as element(ns1:Invoice)", "as element(ns1:Report)")
			.replaceAll("(?s)<ns1:Invoice .*</ns1:Invoice>", Matcher.quoteReplacement("<ns1:Report>{ for $Item in distinct-values( for $Item in "
				+ "$purchaseOrder1/ns0:Item return <group-key></group-key> ) return <ns1:Group>{ for $Item0 in "
				+ "$purchaseOrder1/ns0:Item return <ns1:Line/> }</ns1:Group> }</ns1:Report>")));
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			GroupByKeysPage page = new GroupByKeysPage();
			page.createControl(shell);
			page.setModel(model);
			// The first child of the target root is the Group element, the node whose keys the
			// page edits.
			page.setTargetNode((MapperNodePeer) model.getTargetNode().getChildren().get(0));
			shell.setSize(700, 300);
			shell.open();
			Tree tree = page.getGroupKeySelector().getTree().getTree();
			// The second child of the first root item; selecting it later adds the Description
			// key.
			TreeItem description = tree.getItem(0).getItem(1);
			// Row bounds are mapped to display coordinates because the GC created on the display
			// copies from the screen.
			Rectangle row = shell.getDisplay().map(tree, null, description.getBounds());
			Image shot = new Image(shell.getDisplay(), row.width, row.height);
			Set<Integer> colours = new HashSet<Integer>();
			// Samples the middle pixel row up to 50 times, dispatching events and waiting 20 ms
			// between tries, and stops once 3 colours are seen. A blank row gives at most a
			// background and one other colour, so more than 2 means the row was drawn.
			for (int i = 0; i < 50 && colours.size() < 3; i++) {
				while (shell.getDisplay().readAndDispatch()) { }
				GC gc = new GC(shell.getDisplay());
				gc.copyArea(shot, row.x, row.y);
				gc.dispose();
				ImageData pixels = shot.getImageData();
				for (int x = 0; x < row.width; x++)
					colours.add(pixels.getPixel(x, row.height / 2));
				Thread.sleep(20);
			}
			shot.dispose();
			assertTrue(colours.size() > 2, "the key tree shows no row on the screen: " + colours);

			page.getGroupKeySelector().getTree().setSelection(new StructuredSelection(description.getData()));
			while (shell.getDisplay().readAndDispatch()) { }
			// The first toolbar under the shell is the page's key toolbar; item 0 adds the
			// selected key and item 1 removes it.
			ToolBar buttons = (ToolBar) find(shell, ToolBar.class, null);
			buttons.getItem(0).notifyListeners(SWT.Selection, null);
			assertTrue(model.getXQuery().contains("<key0>{ data($Item/ns0:Description) }</key0>"), model.getXQuery());
			buttons.getItem(1).notifyListeners(SWT.Selection, null);
			assertFalse(model.getXQuery().contains("key0"), model.getXQuery());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Returns the first link whose target ends at a node named BillTo, or null when none does.
	 */
	static MapLink customerToBillTo(XqDataModel model) {
		for (Object o : model.getLinkModel().getMapLinks()) {
			MapLink link = (MapLink) o;
			if (((MapperNodePeer) link.getNodePeerTargetPath().getLastPathComponent()).getNodeName().equals("BillTo"))
				return link;
		}
		return null;
	}

	@Test
	void sampleInputRunsToTheInvoiceAndAnEmptyInputIsUnbound() throws Exception {
		XqDataModel model = XqXQueryParserTest.load(XqXQueryParserTest.sample);
		String input;
		// The sample input is read through XqDataModel's class loader.
		try (InputStream in = XqDataModel.class.getClassLoader().getResourceAsStream("samples/XML/PurchaseOrder.xml")) {
			input = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<Object> results = new ArrayList<Object>();
		// executeXQuery hands its result to the listener through the workbench's display: run one for it
		inWorkbench(() -> {
			// The first run binds the sample purchase order. The second binds an empty string,
			// which must produce the unbound-variable error element instead of an invoice.
			model.getUnboundVariables()[0].setInstanceData(input);
			model.executeXQuery(results::add);
			model.getUnboundVariables()[0].setInstanceData("");
			model.executeXQuery(results::add);
		});
		assertEquals(2, results.size(), results.toString());
		String invoice = (String) results.get(0);
		assertTrue(invoice.contains("orderRef=\"PO-1001\"") && invoice.contains("<ns1:BillTo>Acme Corporation</ns1:BillTo>")
			&& invoice.contains("<ns1:Line sku=\"NUT-100\">") && invoice.contains("<ns1:UnitPrice>0.05</ns1:UnitPrice>"), invoice);
		assertEquals("<error>The query has an unbound variable. Provide data for every source variable.</error>", results.get(1));
	}

	@Test
	void saveAsToANewNameRenamesTheMainFunctionAndKeepsItsPrefix() throws Exception {
		IFile copy = XqXQueryParserTest.project.getFile("XQueryTransformations/OrderCopy.xq");
		// The expected file name is OrderCopy.xq, so the main function should become xf:OrderCopy
		// while the "xf" prefix stays.
		inWorkbench(() -> {
			Display display = Display.getCurrent();
			// the Save As dialog is answered from its own event loop: the new name, then OK
			display.asyncExec(new Runnable() {
				public void run() {
					// If the dialog is not open yet, the runnable posts itself again and runs on
					// the next pass of the event loop, so it keeps polling until doSaveAs opens
					// the dialog. The file name field is found by its prefilled current name.
					for (Shell shell : display.getShells()) {
						if (shell.getData() instanceof SaveAsDialog) {
							((Text) find(shell, Text.class, "PurchaseOrderToInvoice.xq")).setText(copy.getName());
							shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
					display.asyncExec(this);
				}
			});
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				MapperEditor editor = (MapperEditor) IDE.openEditor(page, XqXQueryParserTest.xq, MapperPlugin.MAPPER_EDITOR_ID);
				// the design view loads the model in the background
				for (long end = System.currentTimeMillis() + 60000; editor.getDataModel().getXQuery() == null
					&& System.currentTimeMillis() < end;)
					display.readAndDispatch();
				// doSaveAs blocks in the dialog's event loop, which is where the queued runnable
				// fills in the name and presses OK.
				editor.doSaveAs();
			} catch (PartInitException e) {
				throw new RuntimeException(e);
			}
		});
		String text;
		try (InputStream in = copy.getContents()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(text.contains("declare function xf:OrderCopy("), text);
	}

	@Test
	void f1InTheTargetExpressionViewOpensTheHelpView() {
		List<Object> shown = new ArrayList<Object>();
		inWorkbench(() -> {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
			try {
				// The view is activated so the command runs against it.
				page.activate(page.showView("com.bea.alsb.common.mapper.views.TargetExpression"));
				// F1 (under GTK bound to this command)
				workbench.getService(IHandlerService.class).executeCommand("com.bea.alsb.common.mapper.contextHelp", null);
				// findView returns null if the help view did not open, and any exception is
				// recorded instead, so the assertion outside the workbench can print it.
				shown.add(page.findView("org.eclipse.help.ui.HelpView"));
			} catch (Exception e) {
				shown.add(e);
			}
		});
		assertTrue(shown.get(0) instanceof IViewPart, shown.toString());
	}

	/** The first control of that type (and that text, unless null) under parent. */
	static Control find(Composite parent, Class<?> type, String text) {
		// The search is depth-first, and a child is tested before its own descendants. A non-null
		// text is only valid with type Text, since the match casts to Text.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Text) child).getText())))
				return child;
			Control found = child instanceof Composite ? find((Composite) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs a workbench with the mapper perspective, runs work in it once it is up, then closes it. */
	static void inWorkbench(Runnable work) {
		// createAndRunWorkbench blocks until the workbench closes. postStartup runs the work on
		// the UI thread and then queues a close, so the call returns once the work is done.
		PlatformUI.createAndRunWorkbench(Display.getDefault(), new WorkbenchAdvisor() {
			public String getInitialWindowPerspectiveId() {
				return "com.bea.wli.ide.mapper.perspectives.MapperPerspective";
			}

			public void postStartup() {
				work.run();
				Display.getCurrent().asyncExec(() -> PlatformUI.getWorkbench().close());
			}
		});
	}
}
