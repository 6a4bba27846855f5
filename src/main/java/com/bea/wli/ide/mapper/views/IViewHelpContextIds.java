package com.bea.wli.ide.mapper.views;

/**
 * Contains ids for context help
 */
public interface IViewHelpContextIds {
	
    /** Prefix used for all context help */
	public static final String PREFIX = "com.bea.alsb.common.mapper.";

    //////////////////////
    // CVM_ConstraintsView ids
    //////////////////////
    /** CVM_ConstraintsView - default */
	public static final String CONSTRAINTSVIEW_DEFAULT = PREFIX + "constraintsView_default";	
    /** CVM_ConstraintsView - repeatability */
    public static final String CONSTRAINTSVIEW_REPEATIBILITY = PREFIX + "constraintsView_Repeatability";
    /** CVM_ConstraintsView - union */
    public static final String CONSTRAINTSVIEW_UNION = PREFIX + "constraintsView_Union";
    /** CVM_ConstraintsView - group */
    public static final String CONSTRAINTSVIEW_GROUP = PREFIX + "constraintsView_Group";

    //////////////////////
    // CVM_ExpressionView ids
    //////////////////////
    /** CVM_ExpressionView - default */
    public static final String EXPRESSIONVIEW_DEFAULT = PREFIX + "expressionView_default";
    /** CVM_ExpressionView - if-then-else */
    public static final String EXPRESSIONVIEW_IFTHENELSE = PREFIX + "expressionView_ifThenElse";
    /** CVM_ExpressionView - for then let where order by */
    public static final String EXPRESSIONVIEW_FLOWER = PREFIX + "expressionView_forLetOrderWhereReturn";
    /** CVM_ExpressionView - type switch */
    public static final String EXPRESSIONVIEW_TYPESWITCH = PREFIX + "expressionView_typeSwitch";
    
    //////////////////////
    // CVM_DataPaletteView ids
    //////////////////////
    /** CVM_DataPaletteView - default */
	public static final String DATAPALETTE_DEFAULT 	= PREFIX + "dataPalette_default";
	
    //////////////////////
    // CVM_PropertyEditorView ids
    //////////////////////
    /** CVM_PropertyEditorView - default */
	public static final String PROPERTYEDITOR_DEFAULT = PREFIX + "propertyEditor_default";
	
    //////////////////////
    // CVM_TestView ids
    //////////////////////
    /** CVM_TestView - default */
	public static final String TESTVIEW_DEFAULT = PREFIX + "testView_default";	
    /** CVM_TestView - source */	
	public static final String TESTVIEW_SOURCE 	= PREFIX + "testView_source";	
    /** CVM_TestView - result */	
	public static final String TESTVIEW_RESULT 	= PREFIX + "testView_result";
		
    //////////////////////
    // CVM_DesignView ids
    //////////////////////
    /** CVM_DesignView - default */	
	public static final String DESIGNVIEW_DEFAULT = PREFIX + "designView_default";
    /** Design view source pane */	
	public static final String DESIGNVIEW_SOURCEXSDPANE = PREFIX + "designView_sourceXSDPane";
    /** Design view target pane */    
	public static final String DESIGNVIEW_TARGETXSDPANE = PREFIX + "designView_targetXSDPane";
    /** Design view map link */
	public static final String DESIGNVIEW_MAPLINK = PREFIX + "designView_mapLink";
	
    //////////////////////
    // CVM_FunctionsPaletteView
    //////////////////////
    /** CVM_FunctionsPaletteView - default */
    public static final String FUNCTIONSPALETTE_DEFAULT = PREFIX + "functionsPalette_default";
	
    //////////////////////
    // CVM_SourceView
    //////////////////////
    /** CVM_SourceView - default */
    public static final String SOURCEVIEW_DEFAULT = PREFIX + "sourceView_default";
}
