/*
 * Loads the sample transformation into the mapper model and checks the links, functions and
 * constraints it reads. The model then writes the query back, and reading that text again must
 * give the same mappings. The project and the sample are set up once in static fields that
 * MappingEditAndRunTest also uses. load runs the full path from text to a ready model, and
 * mappings flattens a model to strings, so two models can be compared with assertEquals. Variants
 * of the sample cover a where clause, debug, nullable and if-then-else cases, compile errors with
 * their lines, and source reconfiguration.
 */
package workshop.xml.mapper.document.xq.model.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;
import com.bea.wli.ide.xquery.core.compiler.XQueryCompilerResult;
import com.bea.wli.ide.xquery.core.parse.XQueryParser;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.views.MapLink;
import workshop.xml.mapper.common.views.MapperNodePeerFactory;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;

/**
 * The sample transformation, compiled and read by XqXQueryParser into the mapper model, gives its links,
 * functions and constraints; written back by XqXQueryBuilder (with a debugged node) it reads back to the
 * same mappings.
 */
class XqXQueryParserTest {

	/**
	 * Shared with MappingEditAndRunTest and set only by createProject.
	 */
	static IProject project;
	static IFile xq;
	static String sample;

	@BeforeAll
	static void createProject() throws Exception {
		// IProject.create fails on an existing project, so the second caller returns here instead
		// of building the project again.
		if (project != null)
			return;
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("XqParserTest");
		project.create(null);
		project.open(null);
		// Copies the two schemas and the sample query from the class path into the project,
		// creating each path's first folder (for example "Schemas") when it is missing.
		for (String path : new String[] { "Schemas/PurchaseOrder.xsd", "Schemas/Invoice.xsd",
			"XQueryTransformations/PurchaseOrderToInvoice.xq" }) {
			IFolder folder = project.getFolder(path.substring(0, path.indexOf('/')));
			if (!folder.exists())
				folder.create(true, true, null);
			try (InputStream in = XqDataModel.class.getClassLoader().getResourceAsStream("samples/" + path)) {
				project.getFile(path).create(in, true, null);
			}
		}
		// sample holds the text of the copied .xq file, which the tests vary with string
		// replacements.
		xq = project.getFile("XQueryTransformations/PurchaseOrderToInvoice.xq");
		try (InputStream in = xq.getContents()) {
			sample = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The steps run in this order: attach the text, compile and check it, then initModel, which
	 * must succeed or the status message is reported. Next come the source trees, one per
	 * main-function parameter, and the target tree from the return type, and only then
	 * initXQueryModel maps the query onto those trees.
	 */
	static XqDataModel load(String text) {
		XqDataModel model = new XqDataModel(xq, new MapperEditor());
		model.setDocument(new Document(text));
		model.check(XQueryParser.compile(text));
		assertTrue(model.initModel(), model.getStatusMessage());
		TypeSystemContentProvider content = new TypeSystemContentProvider(new MapperNodePeerFactory(model));
		Parameter[] params = model.getMainFunction().getParameters();
		MapperNodePeer[] sources = new MapperNodePeer[params.length];
		for (int i = 0; i < params.length; i++)
			sources[i] = root(content, params[i].getParameterType());
		model.setSourceNodes(sources, null);
		model.setTargetNode(root(content, model.getMainFunction().getReturnType()));
		assertTrue(model.initXQueryModel());
		return model;
	}

	/**
	 * Resolves the type's schema component, lets the content provider wrap it in one type-system
	 * node, and takes that node's peer. The peer is then given the transform type.
	 */
	static MapperNodePeer root(TypeSystemContentProvider content, TransformType type) {
		Object component = TransformTypeFactory.getSchemaComponentForType(type, project);
		ITypeSystemNode node = (ITypeSystemNode) content.getElements(Collections.singletonList(component))[0];
		MapperNodePeer peer = (MapperNodePeer) node.getNodePeer();
		peer.setTransformType(type);
		return peer;
	}

	/** Links "source path -> target path", then per target node its function and constraint. */
	static List<String> mappings(XqDataModel model) {
		List<String> out = new ArrayList<String>();
		for (Object o : model.getLinkModel().getMapLinks()) {
			MapLink link = (MapLink) o;
			out.add(names(link.getNodePeerSourcePath()) + " -> " + names(link.getNodePeerTargetPath()));
		}
		// The link lines are sorted, so link order does not matter. The function and constraint
		// lines follow in tree order, parent before children.
		Collections.sort(out);
		describe(model.getTargetNode(), "", out);
		return out;
	}

	/**
	 * Joins node names with "/", for example "$purchaseOrder1/Item/sku".
	 */
	static String names(TreePath path) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < path.getPathCount(); i++)
			b.append(i > 0 ? "/" : "").append(((MapperNodePeer) path.getPathComponent(i)).getNodeName());
		return b.toString();
	}

	/**
	 * The path starts with "/" and the root's name, for example "/Invoice/Line". A constraint line
	 * lists the last node name of each source path, and a where part is added only when the
	 * constraint has an expression.
	 */
	static void describe(MapperNodePeer node, String parent, List<String> out) {
		String path = parent + "/" + node.getNodeName();
		if (node.getFunction() != null)
			out.add(path + " = " + node.getFunction());
		Constraint c = node.getConstraint();
		if (c != null) {
			String over = "";
			for (Object p : c.getSourcePaths())
				over += " " + ((SourcePath) p).getLastNode().getNodeName();
			out.add(path + " for" + over + (c.getExpression() == null ? "" : " where " + c.getExpression()));
		}
		for (Object child : node.getChildren())
			describe((MapperNodePeer) child, path, out);
	}

	@Test
	void sampleReadsIntoMappingsAndWritesBackToTheSame() {
		// Adds a where clause to the Line loop, so that its constraint carries an expression.
		String text = sample.replace("for $Item in $purchaseOrder1/ns0:Item",
			"for $Item in $purchaseOrder1/ns0:Item\n                where $Item/ns0:Quantity > 0");
		XqDataModel model = load(text);
		List<String> mappings = mappings(model);
		String all = String.join("\n", mappings);
		assertEquals(String.join("\n", "$purchaseOrder1/Customer -> Invoice/BillTo",
			"$purchaseOrder1/Item -> Invoice/Line", "$purchaseOrder1/Item/Description -> Invoice/Line/Description",
			"$purchaseOrder1/Item/Quantity -> Invoice/Line/Quantity",
			"$purchaseOrder1/Item/UnitPrice -> Invoice/Line/UnitPrice", "$purchaseOrder1/Item/sku -> Invoice/Line/sku",
			"$purchaseOrder1/orderDate -> Invoice/invoiceDate", "$purchaseOrder1/orderId -> Invoice/orderRef",
			"/Invoice/orderRef = data($purchaseOrder1/@orderId)",
			"/Invoice/invoiceDate = data($purchaseOrder1/@orderDate)",
			"/Invoice/BillTo = data($purchaseOrder1/ns0:Customer)",
			"/Invoice/Line for Item where $Item/ns0:Quantity > 0", "/Invoice/Line/sku = data($Item/@sku)",
			"/Invoice/Line/Description = data($Item/ns0:Description)",
			"/Invoice/Line/Quantity = data($Item/ns0:Quantity)",
			"/Invoice/Line/UnitPrice = data($Item/ns0:UnitPrice)"), all);

		// A debugged node makes the builder write a $__debug marker, and the flag must survive the
		// round trip.
		line(model).setDebugged(true);
		String written = model.buildXQuery();
		assertTrue(written.contains("where") && written.contains("$__debug"), written);
		XqDataModel reread = load(written);
		assertEquals(mappings, mappings(reread), written);
		assertTrue(line(reread).isDebugged(), written);
	}

	static MapperNodePeer line(XqDataModel model) {
		return child(model, "Line");
	}

	/**
	 * Looks only at direct children of the target root, and returns null when no child has that
	 * name.
	 */
	static MapperNodePeer child(XqDataModel model, String name) {
		for (Object o : model.getTargetNode().getChildren())
			if (((MapperNodePeer) o).getNodeName().equals(name))
				return (MapperNodePeer) o;
		return null;
	}

	@Test
	void errorsAreReportedAtTheirLine() {
		// The misspelled keyword makes compiling fail, so check leaves no AST, and the first
		// diagnostic must point at the misspelled line.
		String bad = sample.replaceFirst("return\n", "retrun\n");
		XQueryCompilerResult result = XQueryParser.compile(bad);
		XqDataModel model = new XqDataModel(xq, new MapperEditor());
		model.setDocument(new Document(bad));
		model.check(result);
		assertNull(model.getAstRoot());
		assertTrue(result.hasErrors());
		assertEquals(lineOf(bad, "retrun"), result.getDiagnostics().get(0).getAttribute(ICompilerDiagnostic.LINE));

		// The Remark element is not part of the invoice, yet the model still loads. The compiler's
		// first diagnostic must point at that line.
		String odd = sample.replace("<ns1:Description>{ data($Item/ns0:Description) }</ns1:Description>",
			"<ns1:Remark>{ data($Item/ns0:Description) }</ns1:Remark>");
		model = load(odd);
		result = XQueryParser.compile(odd);
		model.check(result);
		assertEquals(lineOf(odd, "<ns1:Remark>"), result.getDiagnostics().get(0).getAttribute(ICompilerDiagnostic.LINE));
	}

	@Test
	void reconfiguredSourcesKeepTheFunctionNamespace() {
		// A separate Document is attached after load, so reconfigureSource edits this instance,
		// and its text is read back.
		Document document = new Document(sample);
		XqDataModel model = load(sample);
		model.setDocument(document);
		Parameter order = model.getMainFunction().getParameters()[0];
		// Renames the single parameter to $po with the same type; the xf namespace declaration
		// must stay the sample's.
		model.reconfigureSource(new Parameter[] { new XqParameter("$po", order.getParameterType()) });
		String text = document.get();
		assertTrue(text.contains("declare namespace xf = \"http://tempuri.org/Samples/XQueryTransformations/PurchaseOrderToInvoice/\";")
			&& text.contains("xf:PurchaseOrderToInvoice($po as element(ns0:PurchaseOrder))"), text);
	}

	@Test
	void flworNestedInThenReadsBackAfterTheBuilderParenthesizesIt() {
		// Puts a FLWOR inside the then branch. The builder writes it in parentheses, and building
		// the reread model again must give the identical text.
		XqDataModel model = load(sample.replace("<ns1:BillTo>{ data($purchaseOrder1/ns0:Customer) }</ns1:BillTo>",
			"<ns1:BillTo>{ if (fn:true()) then for $i in $purchaseOrder1/ns0:Item return data($i/ns0:Description) else () }</ns1:BillTo>"));
		String written = model.buildXQuery();
		XqDataModel reread = load(written);
		assertEquals(mappings(model), mappings(reread), written);
		assertEquals(written, reread.buildXQuery());
		assertTrue(((IfThenElseFunction) child(reread, "BillTo").getFunction()).getThenExpression() instanceof FlowerFunction);
	}

	@Test
	void nullableRepeatingElementWithAWhereJoinAndNullableAttributeReadBack() {
		// The where clause compares with a value from the outer source. The nullable flags of the
		// repeating Line and of the invoiceDate attribute must read back.
		XqDataModel model = load(sample.replace("for $Item in $purchaseOrder1/ns0:Item",
			"for $Item in $purchaseOrder1/ns0:Item\n                where $Item/ns0:Quantity > data($purchaseOrder1/@orderId)"));
		line(model).setNullable(true);
		child(model, "invoiceDate").setNullable(true);
		String written = model.buildXQuery();
		XqDataModel reread = load(written);
		assertEquals(mappings(model), mappings(reread), written);
		assertEquals(written, reread.buildXQuery());
		assertTrue(line(reread).isNullable() && child(reread, "invoiceDate").isNullable(), written);
	}

	static Integer lineOf(String text, String part) {
		// Counts the newlines before the first occurrence, giving a 0-based line: a part on the
		// third line gives 2. The part must occur, since indexOf would otherwise return -1.
		return text.substring(0, text.indexOf(part)).split("\n", -1).length - 1;
	}
}
