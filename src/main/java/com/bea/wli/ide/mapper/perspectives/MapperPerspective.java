/*
 * Builds the initial layout of the mapper perspective: a left column beside the editor area split
 * into three stacked folders (project explorer, functions palette, data palette), and a folder
 * below the editor holding the target expression, constraints and problems views. It then
 * registers view, perspective and new-wizard shortcuts. Each later folder is placed relative to an
 * earlier folder's id, so the folders must be created in this order.
 */
package com.bea.wli.ide.mapper.perspectives;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.internal.Workbench;

/**
 * Mapper open perspective factory. Defines view arrangement and allows open
 * perspective on user.
 */
public class MapperPerspective implements IPerspectiveFactory {

	private static final String EXPRESSION_FUNCTIONS_ID = "com.bea.alsb.common.xquery.ui.views.FunctionsPalette";
	private static final String EXPRESSION_VARIABLES_ID = "com.bea.alsb.common.mapper.views.DataPalette";
	private static final String TARGET_EXPRESSION_ID = "com.bea.alsb.common.mapper.views.TargetExpression";
	private static final String CONSTRAINTS_ID = "com.bea.alsb.common.mapper.views.ConstraintsView";

	/**
	 * The perspective id is the fully qualified name of this class.
	 */
	public static final String ID = MapperPerspective.class.getName();

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		{
			IFolderLayout folder = layout.createFolder("topLeft", IPageLayout.LEFT, 0.2f, editorArea);
			folder.addView(IPageLayout.ID_PROJECT_EXPLORER);
		}
		{
			// "topLeft" must already exist for this split, and "middleLeft" must exist before
			// "bottomLeft" is created below.
			IFolderLayout folder = layout.createFolder("middleLeft", IPageLayout.BOTTOM, 0.33f, "topLeft");
			folder.addView(EXPRESSION_FUNCTIONS_ID);
		}
		{
			IFolderLayout folder = layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.50f, "middleLeft");
			folder.addView(EXPRESSION_VARIABLES_ID);
		}
		{
			// Adjust the split for screens smaller than 1280x1024.
			float height = 0.61f;
			// Reads the bounds of the whole display, not of the workbench window.
			Display display = Workbench.getInstance().getDisplay();
			Rectangle screenSize = display.getBounds();
			
			// Both sides must be smaller: 1024x768 gets 0.56, while 1280x800 keeps 0.61 because
			// its width is not below 1280.
			if (screenSize.width < 1280 && screenSize.height < 1024) {
				height = 0.56f;
			}
			
			IFolderLayout folder = layout.createFolder("bottomFrame", IPageLayout.BOTTOM, height, editorArea);
			folder.addView(TARGET_EXPRESSION_ID);
			folder.addView(CONSTRAINTS_ID);
			folder.addView(IPageLayout.ID_PROBLEM_VIEW);
			// The property sheet only gets a reserved slot in this folder; it is not opened with
			// the perspective.
			folder.addPlaceholder(IPageLayout.ID_PROP_SHEET);
		}

		layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut(EXPRESSION_FUNCTIONS_ID);
		layout.addShowViewShortcut(EXPRESSION_VARIABLES_ID);
		layout.addShowViewShortcut(TARGET_EXPRESSION_ID);
		layout.addShowViewShortcut(CONSTRAINTS_ID);
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		
		layout.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
		
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("com.bea.alsb.common.mapper.wizards.MapperNewWizard");
		layout.addNewWizardShortcut("com.bea.alsb.common.formatbuilder.wizards.MFLNewWizard");
	}

}
