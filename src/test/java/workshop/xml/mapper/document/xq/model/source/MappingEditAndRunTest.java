package workshop.xml.mapper.document.xq.model.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.views.MapLink;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/** The sample mapping edited through MapModel/MapLinkModel, and run through XqDataModel.executeXQuery; F1 in the
    Target Expression view. */
class MappingEditAndRunTest {

	static final String BILL_TO = "data($purchaseOrder1/ns0:Customer)";

	@BeforeAll
	static void createProject() throws Exception {
		XqXQueryParserTest.createProject();
	}

	@Test
	void linkRemovedAndAddedThroughMapModelLeavesAndReachesTheXQuery() {
		XqDataModel model = XqXQueryParserTest.load(XqXQueryParserTest.sample);
		MapLink link = customerToBillTo(model);
		List<String> events = new ArrayList<String>();
		model.getLinkModel().addLinkModificationListener(new TreeMapModificationListener() {
			public void linkAdded(TreeMapEvent e) { events.add("added"); }
			public void linkRemoved(TreeMapEvent e) { events.add("removed"); }
			public void linkSelected(TreeMapEvent e) { }
		});
		TreePath source = link.getNodePeerSourcePath(), target = link.getNodePeerTargetPath();

		model.getMapModel().removeLinks(Collections.singletonList(link));
		assertNull(customerToBillTo(model));
		assertFalse(model.getXQuery().contains(BILL_TO), model.getXQuery());
		assertTrue(events.contains("removed"), events.toString());

		assertEquals(MapModelInfo.OK, model.getMapModel().onAddLink(new MapLink(source, target), null)._resultType);
		assertTrue(customerToBillTo(model).isSelected());
		assertTrue(model.getXQuery().contains("<ns1:BillTo>{ " + BILL_TO + " }</ns1:BillTo>"), model.getXQuery());
		assertTrue(events.contains("added"), events.toString());
		assertEquals(XqXQueryParserTest.mappings(XqXQueryParserTest.load(XqXQueryParserTest.sample)),
			XqXQueryParserTest.mappings(XqXQueryParserTest.load(model.getXQuery())));
	}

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
		try (InputStream in = XqDataModel.class.getClassLoader().getResourceAsStream("samples/XML/PurchaseOrder.xml")) {
			input = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<Object> results = new ArrayList<Object>();
		// executeXQuery hands its result to the listener through the workbench's display: run one for it
		PlatformUI.createAndRunWorkbench(Display.getDefault(), new WorkbenchAdvisor() {
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			public void postStartup() {
				model.getUnboundVariables()[0].setInstanceData(input);
				model.executeXQuery(results::add);
				model.getUnboundVariables()[0].setInstanceData("");
				model.executeXQuery(results::add);
				Display.getCurrent().asyncExec(() -> PlatformUI.getWorkbench().close());
			}
		});
		assertEquals(2, results.size(), results.toString());
		String invoice = (String) results.get(0);
		assertTrue(invoice.contains("orderRef=\"PO-1001\"") && invoice.contains("<ns1:BillTo>Acme Corporation</ns1:BillTo>")
			&& invoice.contains("<ns1:Line sku=\"NUT-100\">") && invoice.contains("<ns1:UnitPrice>0.05</ns1:UnitPrice>"), invoice);
		assertEquals("<error>The query has an unbound variable. Provide data for every source variable.</error>", results.get(1));
	}

	@Test
	void f1InTheTargetExpressionViewOpensTheHelpView() {
		List<Object> shown = new ArrayList<Object>();
		PlatformUI.createAndRunWorkbench(Display.getDefault(), new WorkbenchAdvisor() {
			public String getInitialWindowPerspectiveId() {
				return "com.bea.wli.ide.mapper.perspectives.MapperPerspective";
			}

			public void postStartup() {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
				try {
					page.activate(page.showView("com.bea.alsb.common.mapper.views.TargetExpression"));
					// F1 (under GTK bound to this command)
					workbench.getService(IHandlerService.class).executeCommand("com.bea.alsb.common.mapper.contextHelp", null);
					shown.add(page.findView("org.eclipse.help.ui.HelpView"));
				} catch (Exception e) {
					shown.add(e);
				}
				Display.getCurrent().asyncExec(() -> workbench.close());
			}
		});
		assertTrue(shown.get(0) instanceof IViewPart, shown.toString());
	}
}
