/*
 * Collects shared constants: OData query fragments for ExecuteMDX, views and cubes, HTTP header
 * names, configuration folder paths under WEB-INF, and message texts. Every field is public and
 * static but not final, so any code can reassign one at run time. Fields initialized from another
 * field take that field's value once, at class initialization, and do not follow later changes to
 * it.
 */
package com.fenrano.rest.api;

public final class MdxQueries {

	public static String version = ApiVersion.version; 
	
	/**
	 * Full request paths with a leading slash and their own query string. They differ only in
	 * which cell properties and expansions they request; for example, mdxCellsDrillthrough is
	 * mdxCellsBasic plus HasDrillthrough.
	 */
	public static String mdxCellsBasic = "/ExecuteMDX?$expand=Cells($select=Ordinal,Status,Value,FormatString,FormattedValue,Updateable,RuleDerived,Annotated,Consolidated,Language,HasPicklist)";
	public static String mdxCellsDrillthrough = "/ExecuteMDX?$expand=Cells($select=Ordinal,Status,Value,FormatString,FormattedValue,Updateable,RuleDerived,Annotated,Consolidated,Language,HasPicklist,HasDrillthrough)";
	public static String mdxCellsPicklist = "/ExecuteMDX?$expand=Cells($select=PicklistValues)";
	public static String mdxAxesMembersCells = "/ExecuteMDX?$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),Tuples($expand=Members($select=Name,UniqueName,Ordinal,Attributes))),Cells($select=Value)";
	public static String mdxAxesTuples = "/ExecuteMDX?$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),Tuples($expand=Members($select=Name)))";
	public static String mdxCellValues = "/ExecuteMDX?$expand=Cells($select=Value)";
	public static String mdxCellFormatted = "/ExecuteMDX?$expand=Cells($select=Value,FormattedValue,Annotated,Updateable)";
	public static String mdxCellDrillthrough = "/ExecuteMDX?$expand=Cells($select=Value,FormattedValue,Annotated,HasDrillthrough,Updateable)";
	/**
	 * This and the other fragments that start with $expand have no leading slash or question mark,
	 * so the caller must supply the separator before appending one to a path.
	 */
	public static String mdxExpandAxesCells = "$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),Tuples($expand=Members($select=Name,UniqueName,Ordinal,Attributes))),Cells($select=Ordinal,Status,Value,FormatString,FormattedValue,Updateable,RuleDerived,Annotated,Consolidated,Language,PicklistValues)";

	public static String mdxExpandAxesWithDrill = "$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),Tuples($expand=Members($select=Name,UniqueName,Ordinal,Attributes))),Cells($select=Ordinal,Status,Value,FormatString,FormattedValue,Updateable,RuleDerived,Annotated,Consolidated,Language,PicklistValues,HasDrillthrough)";
	
	/**
	 * Expands each of the three native-view axes the same way, with subset name, alias,
	 * expression, element count and hierarchy with its dimension name, plus the selected element
	 * of each title.
	 */
	public static String nativeViewQuery = "$expand=tm1.NativeView/Columns/Subset($select=Name,Alias,Expression;$expand=Elements/$count;$expand=Hierarchy($select=Name;$expand=Dimension($select=Name))),"+
		                               "tm1.NativeView/Rows/Subset($select=Name,Alias,Expression;$expand=Elements/$count;$expand=Hierarchy($select=Name;$expand=Dimension($select=Name))),"+
		                               "tm1.NativeView/Titles/Subset($select=Name,Alias,Expression;$expand=Elements/$count;$expand=Hierarchy($select=Name;$expand=Dimension($select=Name))),"+
		                               "tm1.NativeView/Titles/Selected($select=Name)";	
	
	/**
	 * The filter is percent-encoded, with %20 a space and %27 a single quote, so it keeps only
	 * cubes whose names do not start with }.
	 */
	public static String cubeListQuery = "/Cubes?$select=Name&$expand=Dimensions($select=Name)&$filter=not%20startswith(Name,%27}%27)";
	
	
	/**
	 * These two differ only in HasDrillthrough in the cell selection; both also expand each
	 * member's parent and its element's type and level.
	 */
	public static String mdxAxesParentsExpand = "$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),Tuples($expand=Members($select=Name,UniqueName,Ordinal,Attributes;$expand=Parent($select=Name,UniqueName);$expand=Element($select=Name,Type,Level)))),Cells($select=Value,Updateable,Consolidated,RuleDerived,HasPicklist,HasDrillthrough)";
	public static String mdxAxesParentsNoDrill = "$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),Tuples($expand=Members($select=Name,UniqueName,Ordinal,Attributes;$expand=Parent($select=Name,UniqueName);$expand=Element($select=Name,Type,Level)))),Cells($select=Value,Updateable,Consolidated,RuleDerived,HasPicklist)";
	
	public static int connectionFlags = 268435713;
	public static int defaultFlags = 274;
	
	/**
	 * nativeViewType and mdxViewType below are this prefix without its leading #.
	 */
	public static String ibmTm1ApiPrefix = "#ibm.tm1.api.v1.";
	
	public static String cellsetsPath = "Cellsets";
	public static String drillthroughRow = "DrillthroughRow";
	
	public static String doubleColon = "::";
	public static String doubleAmpersand = "&&";
	
	public static String dbrNormalRequestsTag = "dbr-normal-requests";
	
	public static String originHeader = "Origin";
	public static String refererHeader = "Referer";
	public static String hostHeader = "Host";
	public static String forwardedHostHeader = "X-Forwarded-Host";
    public static String csrfTokenHeader = "X-CSRF-Token";
    
    public static String jsonContentType = "application/json";
    
    public static String doubleAt = "@@";
    public static String passwordPrefix = doubleAt;
    
    // DATE FORMAT
    public static String timestampPattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static int retryCount = 2;
    
    // CONFIGURATION
    public static String tasksConfigPath = "WEB-INF/config/tasks";
    /**
     * Relative paths with no leading slash, like the tasks and views config paths.
     */
    public static String oidcConfigPath = "WEB-INF/config/oidc";

    
    public static String basePlaceholder = "_____________BASE____________";
    
    // VIEWS
    public static String nativeViewType = "ibm.tm1.api.v1.NativeView";
    public static String mdxViewType = "ibm.tm1.api.v1.MDXView";
    public static String nativeViewName = "native";
    public static String mdxViewName = "mdx";
    public static String canvasName = "canvas";
    public static String viewsConfigPath = "WEB-INF/config/views";

    public static String fileScheme = "file:";
    
    public static String sandboxesFolder = "Sandboxes";
    
	public static String printingSessionMessage = "SessionInPrintingProcess";
	/**
	 * Holds the same text as printingSessionMessage, so a check against either name matches the
	 * same value.
	 */
	public static String PRINTING_ATTRIBUTE = printingSessionMessage;
	public static String completedSuccessfully = "CompletedSuccessfully";
	public static String printName = "print";	
	
	/**
	 * outsidePathMessage and errorPrefix below hold this same text, so a check against any of the
	 * three matches the same messages.
	 */
	public static String securityAlertMessage = "SecurityAlert: Path Used Is Outside of the WEB-INF";
	public static String outsidePathMessage = securityAlertMessage;
	public static String errorPrefix = securityAlertMessage;

	

}
