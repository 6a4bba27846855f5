/*
 * Builds a new .xq transformation from the wizard model and compares the generated text with the
 * expected prolog, function and call. The model is filled through updateModel with a folder, a
 * file name, one order parameter and an invoice return type, all resolved from SchemaProject's
 * type names, and then getNewXQFileContents renders the file text.
 */
package com.bea.wli.ide.mapper.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.mapper.typesystem.SchemaProject;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;

/**
 * The contents MapperNewWizard writes into a new transformation: from the model of its pages (an order
 * parameter, an invoice return type) the prolog, the signature of xf:OrderToInvoice and its call.
 */
class NewXQFileModelTest {

	@Test
	void newFileContents() throws Exception {
		IProject project = SchemaProject.create();
		IFolder folder = project.getFolder("xq");
		// IFolder.create throws when the folder already exists, so the folder is only created when
		// it is missing.
		if (!folder.exists())
			folder.create(true, true, null);
		NewXQFileModel model = new NewXQFileModel();
		// The container is given as the folder's workspace-relative full path in string form, not
		// as a file-system location.
		model.updateModel(NewXQFileModel.PROP_containerName, folder.getFullPath().toString());
		model.updateModel(NewXQFileModel.PROP_fileName, "OrderToInvoice.xq");
		model.updateModel(NewXQFileModel.PROP_parameters, new Parameter[] {
				new XqParameter("$order", TransformTypeFactory.createTransformType("com.example.ts.order.OrderDocument", project)) });
		model.updateModel(NewXQFileModel.PROP_returnType,
				TransformTypeFactory.createTransformType("com.example.ts.order.InvoiceDocument", project));
		IFile file = folder.getFile("OrderToInvoice.xq");

		// The contents come back as a stream, which is decoded as UTF-8 before the comparison.
		String text = new String(model.getNewXQFileContents(file.getFullPath().toString(), file).readAllBytes(),
				StandardCharsets.UTF_8);

		// The declared encoding is the workspace default, so that part is built at run time. The
		// xf namespace ends with the folder and the file's base name. The parameter declares the
		// external variable, and the body holds only an empty invoice element.
		assertEquals("xquery version \"1.0\" encoding \"" + ResourcesPlugin.getEncoding() + "\";\n" + """

				declare namespace xf = "http://tempuri.org/ts-test/xq/OrderToInvoice/";
				declare namespace ns0 = "http://ts.example.com/order";

				declare function xf:OrderToInvoice($order as element(ns0:order))
				    as element(ns0:invoice) {
				        <ns0:invoice/>
				};

				declare variable $order as element(ns0:order) external;

				xf:OrderToInvoice($order)
				""", text);
	}
}
