package com.fenrano.rest.api;

import com.fenrano.ListValidator;
import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.ArcViewDataRequest;
import com.fenrano.rest.api.pojo.ArcViewDimensionConfiguration;
import com.fenrano.rest.api.pojo.ArcViewDimensionElement;
import com.fenrano.rest.api.pojo.CanvasViewBaseRequest;
import com.fenrano.rest.api.pojo.CanvasViewConversionRequest;
import com.fenrano.rest.api.pojo.CanvasViewDataRequest;
import com.fenrano.rest.api.pojo.CanvasViewDimensionConfiguration;
import com.fenrano.rest.api.pojo.CanvasViewSaveRequest;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.CubeOData;
import com.fenrano.rest.api.pojo.Dimension;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementRequest;
import com.fenrano.rest.api.pojo.GetCubeViewsRequest;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.Member;
import com.fenrano.rest.api.pojo.QueryOData;
import com.fenrano.rest.api.pojo.SubsetOnViewOData;
import com.fenrano.rest.api.pojo.TM1Group;
import com.fenrano.rest.api.pojo.TM1User;
import com.fenrano.rest.api.pojo.Tuple;
import com.fenrano.rest.api.pojo.ViewAxisElementsAliasAndSelection;
import com.fenrano.rest.api.pojo.ViewAxisOData;
import com.fenrano.rest.api.pojo.ViewDefinitionOData;
import com.fenrano.rest.api.pojo.ViewMDXCreateOrUpdateOData;
import com.fenrano.rest.api.pojo.ViewNativeCreateOrUpdateOData;
import com.fenrano.rest.api.pojo.ViewsOData;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Inherits executeGet, executePost and executePatch, the element, subset and cube lookups, the
 * name helpers and the servlet request used for settings and the session. Its own fields are just
 * a logger and the two marker strings, so an instance keeps no view state between calls.
 */
public class CubeViewActions extends DimensionApi
{

    /**
     * Logs under the fixed name CubeActionBase instead of this class's name, so logging
     * configuration has to target that name to change what these methods print.
     */
    private final Logger logger = LogManager.getLogger("CubeActionBase");

    /**
     * Opening marker of the JSON definition stored at the front of an MDX view's text. Its first
     * two characters open an MDX block comment, so the server skips the JSON when it runs the
     * query. convertMDXViewToCanvasView strips exactly five characters for it, so a marker of
     * another length needs that substring changed too.
     */
    private static String VIEW_DEFINITION_START = "/**>>";
    /**
     * Closing marker, whose last two characters end the block comment.
     * extractOriginalMDXFromCanvasView returns everything after its first occurrence, which is the
     * query part of a stored MDX view.
     */
    private static String VIEW_DEFINITION_END = "<<**/";

    /**
     * Returns up to elementsToRetrieve elements of an MDX set on one dimension by running the set
     * on the columns axis against a cube that holds the dimension. It uses the attributes cube
     * when the dimension has attributes, otherwise the first cube reported as using it, and gives
     * a 400 when there is neither. The result is null when the axis comes back without tuples, so
     * callers test for both null and length zero. A failed response becomes an ApiException with
     * the server's code and body.
     */
    @SneakyThrows
    private Element[] getDimensionFirstNElements(String instance, String dimension, String hierarchy, String mdx, int elementsToRetrieve)
    {
        List<?> dimAttributes = getDimensionAttributes(instance, dimension, hierarchy);

        String cubeForAttribute;
        if (dimAttributes != null && !dimAttributes.isEmpty())
        {
            // The query targets the dimension's element attributes cube, named by the fixed prefix
            // plus escapeName of the dimension; the code relies on the dimension having attributes
            // for that cube to be usable.
            cubeForAttribute = "}ElementAttributes_" + escapeName(dimension);
        }
        else
        {
            List<CubeOData> cubesUsingDimension = getCubesUsedWithDimension(instance, dimension);
            if (cubesUsingDimension != null && cubesUsingDimension.size() > 0)
            {
                // Without attributes, any cube containing the dimension can evaluate the set, and
                // the first one in the returned list is taken.
                cubeForAttribute = cubesUsingDimension.get(0).getName();
            }
            else
            {
                throw new ApiException(JsonResult.error(400, "Unable to process the MDX (no cube found): " + mdx));
            }
        }

        Element[] firstNElements = null;

        // Example: mdx {TM1SubsetToSet([Region],'Top')} against cube Sales gives SELECT
        // {TM1SubsetToSet([Region],'Top')} ON COLUMNS, {} ON ROWS FROM [Sales]. Only the columns
        // axis is read afterwards.
        String mdxQuery = "SELECT " + mdx + " ON COLUMNS, {} ON ROWS FROM [" + cubeForAttribute + "]";
        QueryOData queryOData = new QueryOData(mdxQuery);
        // The expand keeps only the first axis ($top=1), caps its tuples at elementsToRetrieve and
        // asks for each member's Name plus the element's Type, Index and Level. A large set is
        // therefore cut short by the server rather than in this loop.
        String uri = "/ExecuteMDX?$expand=Axes($select=Tuples;$top=1;$expand=Tuples($select=Members;$top=" + elementsToRetrieve + ";" +
            "$expand=Members($select=Name;$expand=Element($select=Type,Index,Level))))";

        Response response = executePost(instance, uri, queryOData);
        if (response.isSuccessful())
        {
            MdxResponseOData mdxResponse = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
            // The parsed response is passed to deleteCellsets before its tuples are read;
            // everything afterwards works on the in-memory copy.
            deleteCellsets(instance, mdxResponse);
            // A columns axis without tuples leaves the result null instead of an empty array.
            if (mdxResponse.getAxes()[0].getTuples() != null)
            {
                firstNElements = new Element[mdxResponse.getAxes()[0].getTuples().length];

                int counter = 0;
                for (Tuple member : mdxResponse.getAxes()[0].getTuples())
                {
                    // Each tuple holds one member because a single set sits on the axis. The
                    // member's Name and UniqueName are copied onto its Element so that callers can
                    // read the name from the element.
                    Element elementFound = member.getMembers().get(0).getElement();
                    elementFound.setName(member.getMembers().get(0).getName());
                    elementFound.setUniqueName(member.getMembers().get(0).getUniqueName());
                    firstNElements[counter] = elementFound;

                    counter++;
                }
            }
        }
        else
        {
            throw new ApiException(JsonResult.error(response.code(), response.body().string()));
        }

        return firstNElements;
    }

    /**
     * Builds the comma-separated member list for a WHERE tuple, choosing one member per title
     * dimension. The order of preference is the selected element, then the first element of the
     * subset, then the DefaultMember when there is no MDX, and otherwise a member from the MDX
     * result. Example: Region with North selected and Version with nothing set gives
     * [Region].[Region].[North],[Version].[Version].DefaultMember. An empty list gives an empty
     * string. The subset and MDX cases query the server through getDimensionFirstNElements.
     */
    private String getWhereClauseFromDimensions(
        final CanvasViewDataRequest viewDataRequest,
        final List<CanvasViewDimensionConfiguration> dimensionDataRequests)
    {
        // The separator is empty for the first dimension and becomes a comma at the end of each
        // pass, so the list never starts with a comma.
        String seperator = "";
        StringBuffer crossJoinMDX = new StringBuffer();

        for (CanvasViewDimensionConfiguration dimensionDataRequest : dimensionDataRequests)
        {
            if (StringUtils.isNotEmpty(dimensionDataRequest.getElementSelected()))
            {
                // A blank hierarchy falls back to the dimension name, the default used throughout
                // this class. Only the dimension part is trimmed; hierarchy and element are used
                // as given.
                String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();
                crossJoinMDX.append(seperator + "[" + dimensionDataRequest.getDimension().trim() + "].[" + hierarchy + "].[" + dimensionDataRequest.getElementSelected() + "]");
                logger.debug("For [" + dimensionDataRequest.getDimension() + "] with hierarchy [" + hierarchy + "], using Selected Member " + dimensionDataRequest.getElementSelected());
            }
            else if (StringUtils.isNotEmpty(dimensionDataRequest.getSubset()))
            {
                String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();

                // The subset set is written in the dimension-only form with the name in single
                // quotes, unlike the hierarchy-aware, double-quoted form built by
                // getCrossJoinOfDimensions.
                String mdxForSubset = "{TM1SubsetToSet([" + dimensionDataRequest.getDimension() + "],'" + dimensionDataRequest.getSubset() + "')}";
                // Two elements are fetched, but this branch uses only the first.
                Element[] elementsFound = getDimensionFirstNElements(viewDataRequest.getInstance(), dimensionDataRequest.getDimension(), hierarchy, mdxForSubset, 2);

                if (elementsFound != null && elementsFound.length > 0)
                {
                    logger.debug("For [" + dimensionDataRequest.getDimension() + "], MDX-Subset may return multiple elements [" + mdxForSubset + "], so the first element["
                        + elementsFound[0].getName() + "] will be used on this set.");
                    crossJoinMDX.append(seperator + "[" + dimensionDataRequest.getDimension().trim() + "].[" + hierarchy + "].[" + elementsFound[0].getName() + "]");
                }
                else
                {
                    logger.debug("For [" + dimensionDataRequest.getDimension() + "], MDX did not return an element [" + dimensionDataRequest.getMdx()
                        + "], so the actual subset itself will be appended");
                    // When the subset returns nothing, the subset name itself is placed after the
                    // dimension as a two-part reference instead of a member.
                    crossJoinMDX.append(seperator + "[" + dimensionDataRequest.getDimension().trim() + "].[" + dimensionDataRequest.getSubset() + "]");
                }
            }
            else if (StringUtils.isEmpty(dimensionDataRequest.getMdx()))
            {
                String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();

                // With no selection, no subset and no MDX, the hierarchy's default member stands
                // in for the slice.
                crossJoinMDX.append(seperator + "[" + dimensionDataRequest.getDimension().trim() + "].[" + hierarchy + "].DefaultMember");
                logger.debug("For [" + dimensionDataRequest.getDimension() + "] with hierarchy [" + hierarchy + "], using DefaultMember");
            }
            else
            {
                String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();

                // Asking for two elements is enough to tell an MDX that returns one member from
                // one that returns several.
                Element[] elementsFound = getDimensionFirstNElements(viewDataRequest.getInstance(), dimensionDataRequest.getDimension(), hierarchy,
                    dimensionDataRequest.getMdx(), 2);
                if (elementsFound != null && elementsFound.length > 0)
                {
                    // Several members cannot share one position in the WHERE tuple, so the first
                    // one returned is used.
                    if (elementsFound.length > 1)
                    {
                        logger.debug("For [" + dimensionDataRequest.getDimension() + "], MDX returned multiple elements [" + dimensionDataRequest.getMdx()
                            + "], so the first element[" + elementsFound[0].getName() + "] will be used on this set.");
                        crossJoinMDX.append(seperator + "[" + dimensionDataRequest.getDimension().trim() + "].[" + hierarchy + "].[" + elementsFound[0].getName() + "]");
                    }
                    else
                    {
                        // An MDX that returns one member is used as written minus its first and
                        // last characters, which assumes it is wrapped in one pair of braces. For
                        // example, {[Region].[Region].[North]} becomes [Region].[Region].[North].
                        String mdxCleaned = dimensionDataRequest.getMdx().trim();
                        crossJoinMDX.append(seperator + mdxCleaned.substring(1, mdxCleaned.length() - 1));
                        logger.debug("For [" + dimensionDataRequest.getDimension() + "], using MDX: " + dimensionDataRequest.getMdx());
                    }
                }
                else
                {
                    logger.debug("For [" + dimensionDataRequest.getDimension() + "], MDX did not return an element [" + dimensionDataRequest.getMdx()
                        + "], will be using DefaultMember");
                    // An MDX that returns no element falls back to the default member.
                    crossJoinMDX.append(seperator + "[" + dimensionDataRequest.getDimension().trim() + "].[" + hierarchy + "].DefaultMember");
                }
            }

            seperator = ",";
        }

        return crossJoinMDX.toString();
    }

    /**
     * Renders one axis as set expressions joined by the MDX crossjoin operator. For each dimension
     * it takes the first that applies: its own MDX as written, an explicit element list, a subset,
     * or a set holding the default member. Example: Year with MDX {[Year].[Year].[2020]} and
     * Measure with elements Sales and Cost give {[Year].[Year].[2020]} *
     * {[Measure].[Measure].[Sales],[Measure].[Measure].[Cost]}. An empty list yields an empty
     * string.
     */
    private String getCrossJoinOfDimensions(String instance, List<CanvasViewDimensionConfiguration> dimensionDataRequests)
    {
        String seperator = "";
        StringBuffer crossJoinMDX = new StringBuffer();

        // Read once per call. Whether the instance supports alternate hierarchies decides whether
        // subset expressions name the hierarchy as well as the dimension.
        boolean altHierSupported = getInstanceCapabilities(instance).isAlternateHierarchies();

        for (CanvasViewDimensionConfiguration dimensionDataRequest : dimensionDataRequests)
        {
            if (StringUtils.isNotEmpty(dimensionDataRequest.getMdx()))
            {
                crossJoinMDX.append(seperator + dimensionDataRequest.getMdx());
                logger.debug("For [" + dimensionDataRequest.getDimension() + "], using MDX: " + dimensionDataRequest.getMdx());
            }
            else if (dimensionDataRequest.getElements() != null && !dimensionDataRequest.getElements().isEmpty())
            {
                String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();

                // BUild MDX
                crossJoinMDX.append(seperator + "{");
                for (String element : dimensionDataRequest.getElements())
                {
                    // Every element is followed by a comma. The trailing one is removed after the
                    // loop, and the non-empty check above guarantees there is one to remove.
                    crossJoinMDX.append("[" + dimensionDataRequest.getDimension() + "].[" + hierarchy + "].[" + element + "],");
                }

                // Strip the last up to ","
                crossJoinMDX.deleteCharAt(crossJoinMDX.length() - 1);

                crossJoinMDX.append("}");

                logger.debug("For [" + dimensionDataRequest.getDimension() + "], On using specific Of elements: " + crossJoinMDX);

            }
            else if (StringUtils.isNotEmpty(dimensionDataRequest.getSubset()))
            {
                if (altHierSupported)
                {
                    String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();
                    // Example with alternate hierarchies: dimension Region, blank hierarchy and
                    // subset Top give {TM1SubsetToSet([Region].[Region], "Top")}.
                    crossJoinMDX.append(seperator + "{TM1SubsetToSet([" + dimensionDataRequest.getDimension() + "].[" + hierarchy + "], \"" + dimensionDataRequest.getSubset() + "\")}");
                }
                else
                {
                    // Without alternate hierarchy support the hierarchy is left out, giving
                    // {TM1SubsetToSet([Region], "Top")}.
                    crossJoinMDX.append(seperator + "{TM1SubsetToSet([" + dimensionDataRequest.getDimension() + "], \"" + dimensionDataRequest.getSubset() + "\")}");
                }
                logger.debug("For [" + dimensionDataRequest.getDimension() + "], using SubsetToSet: " + dimensionDataRequest.getSubset());
            }
            else
            {
                String hierarchy = (StringUtils.isEmpty(dimensionDataRequest.getHierarchy())) ? dimensionDataRequest.getDimension() : dimensionDataRequest.getHierarchy();
                // The default member is wrapped in braces so that it forms a set and can be
                // crossjoined like the results of the other branches.
                crossJoinMDX.append(seperator + "{[" + dimensionDataRequest.getDimension() + "].[" + hierarchy + "].DefaultMember}");
                logger.debug("For [" + dimensionDataRequest.getDimension() + "] with hierarchy [" + dimensionDataRequest.getHierarchy() + "], using DefaultMember");
            }

            // From the second dimension on, each expression is preceded by the crossjoin operator.
            seperator = " * ";
        }

        return crossJoinMDX.toString();
    }

    /**
     * Converts one axis of a fetched native view into CanvasViewDimensionConfiguration entries and
     * stores them on the matching axis of canvasView. A named subset is kept by name with its
     * alias, and on titles the selected element is looked up from the view. An unnamed subset
     * becomes an explicit member set built from the elements the view shows on that axis, plus any
     * selection and alias it reports. A null or empty axis leaves the canvas axis untouched. An
     * axis other than Columns, Rows or Titles gives a 400 only after the remote lookups have run.
     */
    @SneakyThrows
    private void formatDimensionDataDefinition(final CanvasViewConversionRequest viewConversionRequest, final CanvasViewDataRequest canvasView,
        final List<ViewAxisOData> axisOData, final NativeViewAxis axisToUse)
    {
        if (axisOData == null || axisOData.isEmpty())
        {
            return;
        }

        List<CanvasViewDimensionConfiguration> dimensionConfigurations = new ArrayList<>();
        for (ViewAxisOData viewAxisOData : axisOData)
        {
            CanvasViewDimensionConfiguration dataRequest = new CanvasViewDimensionConfiguration();
            dataRequest.setDimension(viewAxisOData.Subset.Hierarchy.getDimension().getName());
            dataRequest.setHierarchy(viewAxisOData.Subset.Hierarchy.getName());

            // isNoneEmpty with one argument acts as isNotEmpty, so any subset that has a name is
            // referenced as it is.
            if (StringUtils.isNoneEmpty(viewAxisOData.Subset.Name))
            {
                dataRequest.setSubset(viewAxisOData.Subset.Name);
                dataRequest.setAlias(viewAxisOData.Subset.Alias);
                if (axisToUse.equals(NativeViewAxis.Titles))
                {
                    // Titles also need the element chosen in the view, which is fetched per
                    // dimension using the request's instance, cube and view.
                    ViewAxisElementsAliasAndSelection aliasAndSelection = getViewDimensionTitleElementSelectedAndAlias(viewConversionRequest.getInstance()
                        , viewConversionRequest.getCube()
                        , viewConversionRequest.getView()
                        , viewAxisOData.Subset.Hierarchy.getDimension().getName());

                    dataRequest.setElementSelected(aliasAndSelection.getElementNameSelected());
                }
            }
            else
            {
                // The axis is passed by its enum name, so the lookup reads the elements of the
                // same axis that is being converted.
                ViewAxisElementsAliasAndSelection aliasElements = getViewDimensionElementsAndElementSelected(viewConversionRequest.getInstance()
                    , viewConversionRequest.getCube()
                    , viewConversionRequest.getView()
                    , axisToUse.toString()
                    , viewAxisOData.Subset.Hierarchy.getDimension().getName());
                List<Element> elementsOnView = aliasElements.getElements();
                logger.debug("elements-on-view: " + elementsOnView);
                if (elementsOnView != null && elementsOnView.size() > 0)
                {
                    // Example: elements A and B on dimension Region with hierarchy Region give
                    // {[Region].[Region].[A],[Region].[Region].[B]} as the configuration's MDX.
                    // With no elements no MDX is set, and getCrossJoinOfDimensions later falls
                    // back to the default member.
                    StringBuffer elementsMdx = new StringBuffer();
                    String seperator = "";
                    elementsMdx.append("{");

                    for (Element element : elementsOnView)
                    {
                        elementsMdx.append(seperator + "[" + viewAxisOData.Subset.Hierarchy.getDimension().getName() + "].[" + viewAxisOData.Subset.Hierarchy.getName() + "].[" + element.getName() + "]");
                        seperator = ",";
                    }

                    elementsMdx.append("}");
                    dataRequest.setMdx(elementsMdx.toString());
                }

                // Selection and alias are copied only when non-empty, so blank values from the
                // lookup are not stored.
                if (StringUtils.isNotEmpty(aliasElements.getElementNameSelected()))
                {
                    dataRequest.setElementSelected(aliasElements.getElementNameSelected());
                }

                if (StringUtils.isNotEmpty(aliasElements.getAliasSet()))
                {
                    dataRequest.setAlias(aliasElements.getAliasSet());
                }
            }

            dimensionConfigurations.add(dataRequest);
        }

        // The finished list replaces whatever the canvas view held for that axis.
        if (axisToUse.equals(NativeViewAxis.Columns))
        {
            canvasView.setColumns(dimensionConfigurations);
        }
        else if (axisToUse.equals(NativeViewAxis.Rows))
        {
            canvasView.setRows(dimensionConfigurations);
        }
        else if (axisToUse.equals(NativeViewAxis.Titles))
        {
            canvasView.setTitles(dimensionConfigurations);
        }
        else
        {
            throw new ApiException(JsonResult.error(400, "Unknown or unsupported axis processing: " + axisToUse));
        }
    }

    /**
     * Fetches a native view definition and rebuilds it as a CanvasViewDataRequest with its axes,
     * suppression flags and origin type. The view is read from PrivateViews or Views, expanded
     * either by the default nativeViewQuery or by the caller's restPath. Each axis then goes
     * through formatDimensionDataDefinition, which makes further server calls per dimension. A
     * failed fetch raises an ApiException with the server's code and body.
     */
    @SneakyThrows
    private CanvasViewDataRequest convertNativeViewToCanvasView(final CanvasViewConversionRequest viewConversionRequest)
    {
        // Example: cube Sales, public view Default and no restPath give
        // /Cubes('Sales')/Views('Default')? followed by nativeViewQuery.
        String uri = "/Cubes('" + viewConversionRequest.getCube() + "')" + "/" + (viewConversionRequest.isPrivate() ? "PrivateViews" : "Views") + "('"
                + viewConversionRequest.getView() + "')?" + (StringUtils.isEmpty(viewConversionRequest.getRestPath()) ? MdxQueries.nativeViewQuery : viewConversionRequest.getRestPath());
        Response response = executeGet(viewConversionRequest.getInstance(), uri);
        if (response.isSuccessful())
        {
            ViewDefinitionOData viewFound = Helper.fromJson(response.body().bytes(), ViewDefinitionOData.class);

            CanvasViewDataRequest canvasView = new CanvasViewDataRequest();
            // Identity fields come from the request, not from the fetched definition. restPath is
            // carried over, and getCubeDataViaCanvasView uses it in place of its own expand clause
            // when it is set.
            canvasView.setId(viewConversionRequest.getId());
            canvasView.setInstance(viewConversionRequest.getInstance());
            canvasView.setCube(viewConversionRequest.getCube());
            canvasView.setRestPath(viewConversionRequest.getRestPath());

            canvasView.setSuppressEmptyColumns(viewFound.isSuppressEmptyColumns());
            canvasView.setSuppressEmptyRows(viewFound.isSuppressEmptyRows());

            // Columns
            formatDimensionDataDefinition(viewConversionRequest, canvasView, viewFound.getColumns(), NativeViewAxis.Columns);

            // Rows
            formatDimensionDataDefinition(viewConversionRequest, canvasView, viewFound.getRows(), NativeViewAxis.Rows);

            // Titles
            formatDimensionDataDefinition(viewConversionRequest, canvasView, viewFound.getTitles(), NativeViewAxis.Titles);

            // Marks the result as having been built from a native view.
            canvasView.setOriginViewType(MdxQueries.nativeViewName);

            return canvasView;
        }
        else
        {
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
    }

    /**
     * Returns the first block delimited by the two markers, markers included, or null when the MDX
     * is empty or holds no such block. The non-greedy group stops at the first closing marker.
     * Without DOTALL the dot does not cross line breaks, so the JSON between the markers must sit
     * on one line to be found.
     */
    private String extractCanvasViewSection(final String mdxView)
    {
        String canvasViewSection = null;

        if (StringUtils.isNotEmpty(mdxView))
        {
            Pattern patternProject = Pattern.compile("(\\/\\*\\*>>)(.*?)(<<\\*\\*\\/)");
            Matcher matcherProject = patternProject.matcher(mdxView);

            if (matcherProject.find())
            {
                // group(0) is the whole match including both markers; convertMDXViewToCanvasView
                // strips them afterwards.
                canvasViewSection = matcherProject.group(0);
                logger.debug("CanvasViewSection: " + canvasViewSection);
            }
        }

        return canvasViewSection;
    }

    /**
     * Empties the explicit element list of every column configuration, while rows and titles keep
     * theirs. Null or columnless requests are left as they are. It mutates the object it is given,
     * which convertCanvasToArcView makes sure is a copy.
     */
    private void removeArcIncompatibleProperties(CanvasViewDataRequest canvasViewDataRequest)
    {
        if (canvasViewDataRequest == null || canvasViewDataRequest.getColumns() == null || canvasViewDataRequest.getColumns().isEmpty())
        {
            return;
        }

        // No longer needed on Arc
        for (CanvasViewDimensionConfiguration cvdc : canvasViewDataRequest.getColumns())
        {
            if (cvdc.getElements() != null)
            {
                cvdc.getElements().clear();
            }
        }
    }

    /**
     * Completes one ArcViewDimensionConfiguration from its canvas counterpart. A subset replaces
     * any expressions, an MDX is added as the expression, and titles get a selected element, with
     * its alias when an alias attribute is set. The element list is then loaded from the server,
     * driven by the subset, then the MDX, then the title selection; a non-title with neither
     * subset nor MDX gives a 400. When the MDX uses TM1SUBSETALL, elements and expressions end up
     * cleared and elementsLoaded null, but count still holds the number found.
     */
    @SneakyThrows
    private void updateArcViewDimensionConfigurationSpecifics(ArcViewDimensionConfiguration arcViewDimensionConfiguration, final CanvasViewDataRequest canvasViewDataRequest, final CanvasViewDimensionConfiguration canvasViewDimensionConfiguration,
        final boolean isTitle)
    {
        if (StringUtils.isNotEmpty(canvasViewDimensionConfiguration.getSubset()))
        {
            arcViewDimensionConfiguration.setSubset(canvasViewDimensionConfiguration.getSubset());
            arcViewDimensionConfiguration.setExpression("");
            // A subset takes precedence, so expression and expressions are emptied and the subset
            // is left as the only source.
            arcViewDimensionConfiguration.getExpressions().clear();
        }
        else if (StringUtils.isNotEmpty(canvasViewDimensionConfiguration.getMdx()))
        {
            // The MDX is appended to whatever the expressions list already holds from the JSON
            // copy, and is also set as the single expression.
            arcViewDimensionConfiguration.getExpressions().add(canvasViewDimensionConfiguration.getMdx());
            arcViewDimensionConfiguration.setExpression(canvasViewDimensionConfiguration.getMdx());
            arcViewDimensionConfiguration.setSubset("");
        }

        String aliasSet = canvasViewDimensionConfiguration.getAlias();
        if (isTitle)
        {
            // Need to change to "selected"

            ArcViewDimensionElement arcElement = new ArcViewDimensionElement(canvasViewDimensionConfiguration.getElementSelected());
            // The alias starts out as the element name, so the selection has a display value even
            // without an alias attribute.
            arcElement.setAlias(canvasViewDimensionConfiguration.getElementSelected());

            if (StringUtils.isNotEmpty(aliasSet))
            {
                // With an alias attribute, the selected element is looked up together with that
                // attribute. The lookup must return at least one element, and that first element's
                // name and attribute value replace the defaults.
                ElementRequest elementsRequest = new ElementRequest(canvasViewDataRequest.getId(), canvasViewDataRequest.getInstance(), arcViewDimensionConfiguration.getDimension());
                elementsRequest.setHierarchy(arcViewDimensionConfiguration.getHierarchy());
                elementsRequest.setElement(canvasViewDimensionConfiguration.getElementSelected());
                elementsRequest.setAttribute(aliasSet);

                Element[] elements = getElementsByElementRequest(elementsRequest);
                arcElement.setName(elements[0].getName());
                arcElement.setAlias(elements[0].getAttributes().get(aliasSet).getAsString());
            }

            arcViewDimensionConfiguration.setSelected(arcElement);
        }

        // Only non-title configurations are marked as loaded; titles keep whatever flag they
        // arrived with.
        if (!isTitle)
        {
            arcViewDimensionConfiguration.setElementsLoaded(true);
        }

        // A fresh request lists the elements for the configuration, reusing aliasSet below so that
        // each element comes back with its alias.
        ElementRequest elementsRequest = new ElementRequest(canvasViewDataRequest.getId(), canvasViewDataRequest.getInstance(), arcViewDimensionConfiguration.getDimension());
        elementsRequest.setHierarchy(arcViewDimensionConfiguration.getHierarchy());

        if (StringUtils.isNotEmpty(canvasViewDimensionConfiguration.getSubset()))
        {
            elementsRequest.setSubset(canvasViewDimensionConfiguration.getSubset());
        }
        else if (StringUtils.isNotEmpty(canvasViewDimensionConfiguration.getMdx()))
        {
            elementsRequest.setMdx(canvasViewDimensionConfiguration.getMdx());
        }
        else if (isTitle)
        {
            // A title with neither subset nor MDX looks up just the selected element that was set
            // above.
            elementsRequest.setElement(arcViewDimensionConfiguration.getSelected().getName());
        }
        else
        {
            // The error text is the key string itself, not a message resolved through
            // MessageBundle.
            throw new ApiException(JsonResult.error(400, "CUBEVIEWSAVEUKNOWNSUBSETORMDX"));
        }

        // include to return the alias of the element so then we set that into the mapping
        if (StringUtils.isNotEmpty(aliasSet))
        {
            elementsRequest.setAttribute(aliasSet);
        }

        // With no elements, the element list and count stay as they were and the TM1SUBSETALL
        // reset below is skipped.
        Element[] elements = getElementsByElementRequest(elementsRequest);
        if (elements == null || elements.length <= 0)
        {
            return;
        }

        for (Element element : elements)
        {
            ArcViewDimensionElement arcElement = new ArcViewDimensionElement(element.getName());
            // The alias is attached only when the attribute exists and holds a non-empty string;
            // otherwise the element is listed by name only.
            if (StringUtils.isNotEmpty(aliasSet) && element.getAttributes() != null && element.getAttributes().containsKey(aliasSet)
                    && StringUtils.isNotEmpty(element.getAttributes().get(aliasSet).getAsString()))
            {
                arcElement.setAlias(element.getAttributes().get(aliasSet).getAsString());
            }
            arcViewDimensionConfiguration.getElements().add(arcElement);
        }
        // Count equals the number of elements returned for this configuration.
        arcViewDimensionConfiguration.setCount(elements.length);

        // Expressions containing TM1SUBSETALL in any case do not keep their element list: the
        // list, expression and expressions are cleared and elementsLoaded is set to null. Example:
        // {TM1SUBSETALL([Region])} with 40 elements ends with no elements, an empty expression and
        // count 40. On load, updateCanvasViewDimensionConfigurationsFromArc rebuilds a
        // TM1SUBSETALL MDX for such entries.
        if (StringUtils.isNotEmpty(canvasViewDimensionConfiguration.getMdx()) && StringUtils.containsIgnoreCase(canvasViewDimensionConfiguration.getMdx(), "TM1SUBSETALL"))
        {
            arcViewDimensionConfiguration.getElements().clear();
            arcViewDimensionConfiguration.setExpression("");
            arcViewDimensionConfiguration.getExpressions().clear();
            arcViewDimensionConfiguration.setElementsLoaded(null);
        }
    }

    /**
     * Stamps each configuration of one region with an id of dimension::hierarchy, its index, the
     * region and the dimension as its name, then completes it from the canvas configuration at the
     * same index. That pairing relies on the list having been produced by JSON copy from the same
     * canvas lists, so order and size match. Example: Region with hierarchy Region at position 0
     * of rows gets id Region::Region, index 0 and location row.
     */
    private void updateArcViewDimensionConfiguration(final ViewRegion viewRegion, List<ArcViewDimensionConfiguration> arcViewDimensionConfigurations, final CanvasViewDataRequest canvasViewDataRequest)
    {
        if (arcViewDimensionConfigurations == null || arcViewDimensionConfigurations.isEmpty())
        {
            return;
        }

        for (int i = 0; i < arcViewDimensionConfigurations.size(); i++)
        {
            arcViewDimensionConfigurations.get(i).setId(arcViewDimensionConfigurations.get(i).getDimension() + "::" + arcViewDimensionConfigurations.get(i).getHierarchy());
            arcViewDimensionConfigurations.get(i).setIndex(i);
            arcViewDimensionConfigurations.get(i).setLocation(viewRegion);
            arcViewDimensionConfigurations.get(i).setName(arcViewDimensionConfigurations.get(i).getDimension());

            // Columns and rows are treated as non-titles; any other region is treated as titles.
            if (viewRegion.equals(ViewRegion.column))
            {
                updateArcViewDimensionConfigurationSpecifics(arcViewDimensionConfigurations.get(i), canvasViewDataRequest, canvasViewDataRequest.getColumns().get(i), false);
            }
            else if (viewRegion.equals(ViewRegion.row))
            {
                updateArcViewDimensionConfigurationSpecifics(arcViewDimensionConfigurations.get(i), canvasViewDataRequest, canvasViewDataRequest.getRows().get(i), false);
            }
            else
            {
                updateArcViewDimensionConfigurationSpecifics(arcViewDimensionConfigurations.get(i), canvasViewDataRequest, canvasViewDataRequest.getTitles().get(i), true);
            }
        }
    }

    /**
     * Builds an ArcViewDataRequest from a canvas view. A JSON round trip gives a deep copy, whose
     * column element lists are cleared. A second round trip reads that copy as ArcViewDataRequest,
     * so fields carry over by matching JSON names. Each region is then completed from the original
     * canvas view, which is only read, and the result is marked valid.
     */
    private ArcViewDataRequest convertCanvasToArcView(final CanvasViewDataRequest canvasViewDataRequest)
    {
        // Remove reference from original
        Gson gson = Helper.buildGson();
        CanvasViewDataRequest canvasClone = gson.fromJson(new StringBuilder(gson.toJson(canvasViewDataRequest)).toString(), CanvasViewDataRequest.class);

        // Removes things from the Canvas side which the Arc will NOT need (like elements, since it handles things natively on the Element level).
        removeArcIncompatibleProperties(canvasClone);

        // Convert to json then to ArcViewDataRequest
        ArcViewDataRequest arcViewDataRequest = gson.fromJson(new StringBuilder(gson.toJson(canvasClone)).toString(), ArcViewDataRequest.class);

        // The query text is left out of the stored JSON; saveCanvasViewIntoMdxView writes the MDX
        // after the closing marker instead.
        arcViewDataRequest.setMdx(null);

        // Update all the custom specifics of arc
        updateArcViewDimensionConfiguration(ViewRegion.column, arcViewDataRequest.getColumns(), canvasViewDataRequest);
        updateArcViewDimensionConfiguration(ViewRegion.row, arcViewDataRequest.getRows(), canvasViewDataRequest);
        updateArcViewDimensionConfiguration(ViewRegion.title, arcViewDataRequest.getTitles(), canvasViewDataRequest);

        // No longer needed
        arcViewDataRequest.setIsInvalid(false);
        arcViewDataRequest.setIsValid(true);

        return arcViewDataRequest;
    }

    /**
     * Copies settings from ArcViewDimensionConfiguration entries back onto the canvas
     * configurations, paired by index. For titles only the selected element's name is copied. For
     * other regions a non-empty expression becomes the MDX, and an entry with neither expression
     * nor subset gets a set of all elements, the shape that
     * updateArcViewDimensionConfigurationSpecifics cleared on save. Example: Region with hierarchy
     * Region gets {TM1SUBSETALL([Region].[Region])} with alternate hierarchies, and
     * {TM1SUBSETALL([Region])} without them.
     */
    private void updateCanvasViewDimensionConfigurationsFromArc(final String instance, final List<CanvasViewDimensionConfiguration> canvasViewDimensionConfigurations,
        final List<ArcViewDimensionConfiguration> arcViewDimensionConfigurations, final boolean isTitle)
    {
        if (arcViewDimensionConfigurations == null || arcViewDimensionConfigurations.isEmpty())
        {
            return;
        }

        if (isTitle)
        {
            for (int i = 0; i < arcViewDimensionConfigurations.size(); i++)
            {
                // Titles without a selection keep whatever the canvas copy already holds.
                if (arcViewDimensionConfigurations.get(i).getSelected() != null && arcViewDimensionConfigurations.get(i).getSelected() != null)
                {
                    canvasViewDimensionConfigurations.get(i).setElementSelected(arcViewDimensionConfigurations.get(i).getSelected().getName());
                }
            }

            return;
        }

        // Capabilities are read only for non-title regions, after the title case has already
        // returned.
        boolean altHierSupported = getInstanceCapabilities(instance).isAlternateHierarchies();

        for (int i = 0; i < arcViewDimensionConfigurations.size(); i++)
        {
            if (StringUtils.isNotEmpty(arcViewDimensionConfigurations.get(i).getExpression()))
            {
                canvasViewDimensionConfigurations.get(i).setMdx(arcViewDimensionConfigurations.get(i).getExpression());
            }

            if (StringUtils.isEmpty(arcViewDimensionConfigurations.get(i).getExpression()) && StringUtils.isEmpty(arcViewDimensionConfigurations.get(i).getSubset()))
            {
                if (altHierSupported)
                {
                    canvasViewDimensionConfigurations.get(i).setMdx("{TM1SUBSETALL([" + canvasViewDimensionConfigurations.get(i).getDimension() + "].[" + canvasViewDimensionConfigurations.get(i).getHierarchy() + "])}");
                }
                else
                {
                    canvasViewDimensionConfigurations.get(i).setMdx("{TM1SUBSETALL([" + canvasViewDimensionConfigurations.get(i).getDimension() + "])}");
                }
            }
        }
    }

    /**
     * Turns a stored ArcViewDataRequest back into a CanvasViewDataRequest. It copies the request
     * by JSON round trip, clears the element list of every configuration in all three regions, and
     * reads the copy as a canvas view. It then restores the MDX for columns and rows and the
     * selected element for titles, pairing entries by index. Each configuration on the copy must
     * have a non-null element list, because it is cleared without a check.
     */
    private CanvasViewDataRequest convertArcToCanvasView(String instance, final ArcViewDataRequest arcViewDataRequest)
    {
        // Remove reference from original
        Gson gson = Helper.buildGson();

        StringBuilder sb = new StringBuilder();
        sb.append(gson.toJson(arcViewDataRequest));
        ArcViewDataRequest arcClone = gson.fromJson(sb.toString(), ArcViewDataRequest.class);

        if (arcClone.getColumns() != null && !arcClone.getColumns().isEmpty())
        {
            // No longer needed on Canvas
            for (ArcViewDimensionConfiguration cvdc : arcClone.getColumns())
            {
                cvdc.getElements().clear();
            }
        }

        if (arcClone.getRows() != null && !arcClone.getRows().isEmpty())
        {
            // No longer needed on Canvas
            for (ArcViewDimensionConfiguration cvdc : arcClone.getRows())
            {
                cvdc.getElements().clear();
            }
        }

        if (arcClone.getTitles() != null && !arcClone.getTitles().isEmpty())
        {
            // No longer needed on Canvas
            for (ArcViewDimensionConfiguration cvdc : arcClone.getTitles())
            {
                cvdc.getElements().clear();
            }
        }

        // Convert to json then to CanvasViewDataRequest
        sb.delete(0, sb.length());
        sb.append(gson.toJson(arcClone));
        // Fields that share a JSON name with CanvasViewDataRequest carry over; the rest of the
        // copied data is dropped at this point.
        CanvasViewDataRequest canvasViewDataRequest = gson.fromJson(sb.toString(), CanvasViewDataRequest.class);

        // Update all the custom specifics of arc
        updateCanvasViewDimensionConfigurationsFromArc(instance, canvasViewDataRequest.getColumns(), arcClone.getColumns(), false);
        updateCanvasViewDimensionConfigurationsFromArc(instance, canvasViewDataRequest.getRows(), arcClone.getRows(), false);

        // For titles, the selected element's name becomes the canvas entry's elementSelected,
        // matched by position.
        if (arcClone.getTitles() != null && !arcClone.getTitles().isEmpty())
        {
            for (int i = 0; i < arcClone.getTitles().size(); i++)
            {
                if (arcClone.getTitles().get(i).getSelected() != null && arcClone.getTitles().get(i).getSelected() != null)
                {
                    canvasViewDataRequest.getTitles().get(i).setElementSelected(arcClone.getTitles().get(i).getSelected().getName());
                }
            }
        }

        return canvasViewDataRequest;
    }

    /**
     * Rebuilds an MDX view as a CanvasViewDataRequest. When the view's text holds a marker block,
     * the JSON inside is read as an ArcViewDataRequest and converted, or read as a canvas view if
     * that parse throws. The definition is kept only if the MDX it regenerates matches the query
     * after the closing marker. Otherwise the view is rebuilt from the query through
     * tryParseMDXForCanvasView and then tryGenerateCanvasViewFromMDXResult. A view without MDX
     * gives a 400, and the result is null when every route fails.
     */
    @SneakyThrows
    private CanvasViewDataRequest convertMDXViewToCanvasView(final CanvasViewConversionRequest viewConversionRequest)
    {
        String uri = "/Cubes('" + viewConversionRequest.getCube() + "')" + "/" + (viewConversionRequest.isPrivate() ? "PrivateViews" : "Views") + "('"
                + viewConversionRequest.getView() + "')";
        Response response = executeGet(viewConversionRequest.getInstance(), uri);
        if (response.isSuccessful())
        {
            ViewDefinitionOData viewFound = Helper.fromJson(response.body().bytes(), ViewDefinitionOData.class);

            CanvasViewDataRequest canvasView = null;
            if (StringUtils.isNotEmpty(viewFound.getMDX()))
            {
                String canvasViewSection = extractCanvasViewSection(viewFound.getMDX());
                if (StringUtils.isNotEmpty(canvasViewSection))
                {
                    String canvasViewSectionMinusImports = canvasViewSection.substring(5, canvasViewSection.indexOf(VIEW_DEFINITION_END));
                    logger.debug("ExtractedCanvasView: " + canvasViewSectionMinusImports);
                    ArcViewDataRequest arcCanvasView = null;
                    try
                    {
                        Gson gson = Helper.buildGson();
                        // The text is parsed as ArcViewDataRequest first; the catch block below
                        // handles text that cannot be read as that type.
                        arcCanvasView = gson.fromJson(canvasViewSectionMinusImports, ArcViewDataRequest.class);
                    }
                    catch (Throwable t)
                    {
                        if (arcCanvasView != null)
                        {
                            canvasView = convertArcToCanvasView(viewConversionRequest.getInstance(), arcCanvasView);
                            canvasView.setInstance(viewConversionRequest.getInstance());
                            canvasView.setCube(viewConversionRequest.getCube());
                        }
                        else
                        {
                            // After a failed parse, the same text is read as a
                            // CanvasViewDataRequest.
                            Gson gson = Helper.buildGson();
                            canvasView = gson.fromJson(canvasViewSectionMinusImports, CanvasViewDataRequest.class);
                        }

                        logger.debug("The stored definition is not an Arc view: " + t.getLocalizedMessage());
                    }

                    if (arcCanvasView != null)
                    {
                        // A successful parse goes through convertArcToCanvasView, which needs the
                        // instance for its capability check. Instance and cube are then taken from
                        // the request.
                        canvasView = convertArcToCanvasView(viewConversionRequest.getInstance(), arcCanvasView);
                        canvasView.setInstance(viewConversionRequest.getInstance());
                        canvasView.setCube(viewConversionRequest.getCube());
                    }
                    else
                    {
                        Gson gson = Helper.buildGson();
                        canvasView = gson.fromJson(canvasViewSectionMinusImports, CanvasViewDataRequest.class);
                    }
                    // Compare the actual view MDX vs. the MDX stored in the definition
                    if (canvasView != null)
                    {
                        // The regenerated MDX is compared with the query stored after the closing
                        // marker. Both sides drop spaces and newlines and are compared
                        // case-insensitively, so the indented form from extractCanvasViewMDX
                        // matches the single-line form from extractCanvasViewMDXForArc. Example:
                        // "SELECT \n    {x} on COLUMNS" and "SELECT {x} ON COLUMNS" both reduce to
                        // SELECT{x}ONCOLUMNS.
                        String mdxFromCanvasView = extractCanvasViewMDX(canvasView);
                        String expectedMDX = extractOriginalMDXFromCanvasView(viewFound.getMDX());
                        if (!StringUtils.equalsIgnoreCase(mdxFromCanvasView.replace(" ", "").replace("\n", ""), expectedMDX.replace(" ", "").replace("\n", "")))
                        {
                            logger.warn("MDX on the View is not the expected MDX in the definition. Re-creating the definition... ");
                            // On a mismatch the stored definition is dropped, and the branch below
                            // rebuilds the view from the MDX.
                            canvasView = null;
                        }
                    }
                }

                if (canvasView == null)
                {
                    // Could not extract the canvas view section. Parse the MDX and create the view
                    canvasView = tryParseMDXForCanvasView(viewFound.getMDX());
                    if (canvasView == null)
                    {
                        canvasView = tryGenerateCanvasViewFromMDXResult(viewConversionRequest, viewFound.getMDX());
                    }

                    if (canvasView != null)
                    {
                        // Only rebuilt views take the request id; a stored definition keeps the id
                        // from its JSON.
                        canvasView.setId(viewConversionRequest.getId());
                    }
                }

                if (canvasView != null)
                {
                    // The MDX set here is the view's complete text, marker block included.
                    canvasView.setMdx(viewFound.getMDX());
                    canvasView.setOriginViewType(MdxQueries.mdxViewName);
                }
            }
            else
            {
                // A view whose definition holds no MDX text is rejected with a 400.
                throw new ApiException(JsonResult.error(400, "No MDX found"));
            }

            return canvasView;
        }
        else
        {
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
    }

    /**
     * Lists the alias attribute names the view uses, columns first, then rows, then titles. There
     * is one entry per dimension whose alias is either set directly or found on its subset through
     * getSubsetAlias, and duplicates are kept. A request whose viewType is the native view name is
     * first converted with convertNativeViewToCanvasView, so its aliases come from the server's
     * definition. A null request gives an empty list.
     */
    private List<String> getViewAttributes(final CanvasViewDataRequest viewDataRequest)
    {
        List<String> viewAttributeList = new ArrayList<>();

        if (viewDataRequest == null)
        {
            return viewAttributeList;
        }

        CanvasViewDataRequest viewDataRequestToChecked = null;

        if(StringUtils.equalsIgnoreCase(viewDataRequest.getViewType(), MdxQueries.nativeViewName))
        {
             // Convert the viewDataRequest to a CANVAS VIEW converted object
            CanvasViewConversionRequest canvasViewConversionRequest = new CanvasViewConversionRequest();
            canvasViewConversionRequest.setInstance(viewDataRequest.getInstance());
            canvasViewConversionRequest.setCube(viewDataRequest.getCube());
            canvasViewConversionRequest.setView(viewDataRequest.getView());
            canvasViewConversionRequest.setSourceView(MdxQueries.nativeViewName);
            canvasViewConversionRequest.setTargetView(MdxQueries.canvasName);

            // No restPath is set on the conversion request, so the default nativeViewQuery is
            // used; the private flag is left at its default.
            viewDataRequestToChecked = convertNativeViewToCanvasView(canvasViewConversionRequest);
        }
        else
        {
            viewDataRequestToChecked = viewDataRequest;
        }

        // Columns First
        if (viewDataRequestToChecked.getColumns() != null)
        {
            for (CanvasViewDimensionConfiguration columnDimension : viewDataRequestToChecked.getColumns())
            {
                // An alias set on the configuration wins, and the subset's alias is looked up only
                // when none is set. Rows and titles below follow the same rule.
                if (StringUtils.isNotEmpty(columnDimension.getAlias()))
                {
                    viewAttributeList.add(columnDimension.getAlias());
                }
                else if (StringUtils.isNotEmpty(columnDimension.getSubset()))
                {
                    String aliasSet = getSubsetAlias(viewDataRequestToChecked.getInstance(), columnDimension.getDimension(), columnDimension.getSubset());
                    if (StringUtils.isNotEmpty(aliasSet))
                    {
                        viewAttributeList.add(aliasSet);
                    }
                }
            }
        }

        // Rows Second
        if (viewDataRequestToChecked.getRows() != null)
        {
            for (CanvasViewDimensionConfiguration rowDimension : viewDataRequestToChecked.getRows())
            {
                if (StringUtils.isNotEmpty(rowDimension.getAlias()))
                {
                    viewAttributeList.add(rowDimension.getAlias());
                }
                else if (StringUtils.isNotEmpty(rowDimension.getSubset()))
                {
                    String aliasSet = getSubsetAlias(viewDataRequestToChecked.getInstance(), rowDimension.getDimension(), rowDimension.getSubset());
                    if (StringUtils.isNotEmpty(aliasSet))
                    {
                        viewAttributeList.add(aliasSet);
                    }
                }
            }
        }

        // Titles Last
        if (viewDataRequestToChecked.getTitles() != null)
        {
            for (CanvasViewDimensionConfiguration titleDimension : viewDataRequestToChecked.getTitles())
            {
                if (StringUtils.isNotEmpty(titleDimension.getAlias()))
                {
                    viewAttributeList.add(titleDimension.getAlias());
                }
                else if (StringUtils.isNotEmpty(titleDimension.getSubset()))
                {
                    String aliasSet = getSubsetAlias(viewDataRequestToChecked.getInstance(), titleDimension.getDimension(), titleDimension.getSubset());
                    if (StringUtils.isNotEmpty(aliasSet))
                    {
                        viewAttributeList.add(aliasSet);
                    }
                }
            }
        }

        return viewAttributeList;
    }

    /**
     * Returns null for any input, which sends convertMDXViewToCanvasView on to
     * tryGenerateCanvasViewFromMDXResult.
     */
    private CanvasViewDataRequest tryParseMDXForCanvasView(final String mdx)
    {

        return null;
    }

    /**
     * Runs the MDX and derives a canvas view from the shape of the result: axis 0 fills columns,
     * axis 1 rows and axis 2 titles. Each hierarchy on an axis becomes one configuration whose MDX
     * lists that hierarchy's member from every tuple, in tuple order and with repeats. Example:
     * tuples (2020,Sales) and (2021,Sales) on Year and Measure give
     * {[Year].[Year].[2020],[Year].[Year].[2021]} and
     * {[Measure].[Measure].[Sales],[Measure].[Measure].[Sales]}. Dimension and hierarchy both take
     * the hierarchy's name, and a failed response returns null without throwing.
     */
    @SneakyThrows
    private CanvasViewDataRequest tryGenerateCanvasViewFromMDXResult(final CanvasViewConversionRequest viewDataRequest, final String mdx)
    {
        CanvasViewDataRequest canvasView = null;

        QueryOData queryOData = new QueryOData(mdx);
        String uri = MdxQueries.mdxAxesTuples;
        if (StringUtils.isNotEmpty(viewDataRequest.getSandbox()))
        {
            // The sandbox name is trimmed and URL-encoded before being added as the !sandbox
            // option.
            uri = uri + "&!sandbox=" + encodeURL(viewDataRequest.getSandbox().trim());
        }
        Response response = executePost(viewDataRequest.getInstance(), uri, queryOData);

        if (response.isSuccessful())
        {
            MdxResponseOData mdxResponse = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
            canvasView = new CanvasViewDataRequest();

            canvasView.setCube(viewDataRequest.getCube());

            CanvasViewDimensionConfiguration cvdConfiguration = null;

            // Lists are created on first use for each axis; configurations built for a fourth or
            // later axis are not stored anywhere.
            for (int x = 0; x < mdxResponse.getAxes().length; x++)
            {
                if (x == 0)
                {
                    if (canvasView.getColumns() == null || canvasView.getColumns().isEmpty())
                    {
                        canvasView.setColumns(new ArrayList<>());
                    }
                }
                else if (x == 1)
                {
                    if (canvasView.getRows() == null || canvasView.getRows().isEmpty())
                    {
                        canvasView.setRows(new ArrayList<>());
                    }
                }
                else if (x == 2)
                {
                    if (canvasView.getTitles() == null || canvasView.getTitles().isEmpty())
                    {
                        canvasView.setTitles(new ArrayList<>());
                    }
                }

                for (int y = 0; y < mdxResponse.getAxes()[x].getHierarchies().length; y++)
                {
                    cvdConfiguration = new CanvasViewDimensionConfiguration();

                    cvdConfiguration.setDimension(mdxResponse.getAxes()[x].getHierarchies()[y].getName());
                    cvdConfiguration.setHierarchy(cvdConfiguration.getDimension());

                    String membersString = "";
                    List<Member> members = null;
                    for (int z = 0; z < mdxResponse.getAxes()[x].getTuples().length; z++)
                    {
                        members = mdxResponse.getAxes()[x].getTuples()[z].getMembers();

                        // Member y of each tuple belongs to hierarchy y, since each tuple lists
                        // its members in hierarchy order.
                        String member = members.get(y).getName();
                        membersString = membersString + "," + "[" + cvdConfiguration.getDimension() + "].[" + cvdConfiguration.getHierarchy() + "].[" + member + "]";
                    }

                    // substring(1) drops the comma added before the first member. An axis with no
                    // tuples leaves an empty string here, and substring(1) then throws an
                    // exception.
                    cvdConfiguration.setMdx("{" + membersString.substring(1) + "}");

                if (x == 0)
                {
                    canvasView.getColumns().add(cvdConfiguration);
                }
                else if (x == 1)
                {
                    canvasView.getRows().add(cvdConfiguration);
                }
                else if (x == 2)
                {
                    canvasView.getTitles().add(cvdConfiguration);
                }
                }
            }
            logger.debug(mdxResponse);
        }

        return canvasView;
    }

    /**
     * Fills gaps in one axis's configurations in place. A subset without an alias gets the
     * subset's alias from the server. A blank hierarchy defaults to the dimension name or, when an
     * MDX is present, to the middle part of its first three-part member reference. On the titles
     * axis a missing selection becomes the first element of the MDX, else of the element list,
     * else of the subset. Null or empty lists are skipped.
     */
    private void updateCanvasViewDimensionProperties(final String instance, final List<CanvasViewDimensionConfiguration> dimensionConfigurations, final NativeViewAxis viewAxis)
    {
        if (dimensionConfigurations == null || dimensionConfigurations.isEmpty())
        {
            return;
        }

        for (CanvasViewDimensionConfiguration dimensionConfiguration : dimensionConfigurations)
        {
            // Alias
            if (StringUtils.isNotEmpty(dimensionConfiguration.getSubset()) && StringUtils.isEmpty(dimensionConfiguration.getAlias()))
            {
                // An alias already on the configuration is never replaced; only a blank one is
                // filled from the subset.
                dimensionConfiguration.setAlias(getSubsetAlias(instance, dimensionConfiguration.getDimension(), dimensionConfiguration.getSubset()));
            }

            // Hierarchy
            if (StringUtils.isEmpty(dimensionConfiguration.getHierarchy()))
            {
                // Default to Same as Dimension name
                dimensionConfiguration.setHierarchy(dimensionConfiguration.getDimension());

                // However, if an MDX is used, try to get the best name
                if (StringUtils.isNotEmpty(dimensionConfiguration.getMdx()))
                {
                    String[] elementsOfInterest = null;

                    // Should only have a single element on a view dimension mdx. But will loop regardless
                    String[] elements = dimensionConfiguration.getMdx().split(",");
                    // Splitting on commas inspects one member reference at a time. The first part
                    // with exactly two "]." separators, a dimension.hierarchy.member reference, is
                    // taken.
                    for (String element : elements)
                    {
                        // Inspect one level down
                        if (StringUtils.countMatches(element, "].") == 2)
                        {
                            // split takes a regex in which "." matches any character, so the
                            // closing "]}" also splits. For example, {[Region].[East].[North]}
                            // gives {[Region, [East and [North], and the middle part [East yields
                            // the hierarchy East.
                            elementsOfInterest = element.split("].");
                            break;
                        }
                    }

                    // Hopefully we have something as expected
                    if (elementsOfInterest != null)
                    {
                        // Any other number of parts leaves the hierarchy as the dimension name set
                        // above.
                        if (elementsOfInterest.length == 3)
                        {
                            String section = elementsOfInterest[1].trim();

                            if (section.startsWith("["))
                            {
                                // Could be a hierarchy (or the same as the dimension name). But let's use this as a nice default
                                section = section.substring(1, section.length());

                                dimensionConfiguration.setHierarchy(section);
                            }
                        }
                    }

                }
            }

            // Each lookup below keeps the first element the server returns. The requests carry the
            // fixed id 0 and no hierarchy, and an empty result leaves the selection empty.
            if (viewAxis.equals(NativeViewAxis.Titles) && StringUtils.isEmpty(dimensionConfiguration.getElementSelected()))
            {
                if (StringUtils.isNotEmpty(dimensionConfiguration.getMdx()))
                {
                    ElementRequest elementRequest = new ElementRequest("0", instance, dimensionConfiguration.getDimension());
                    elementRequest.setMdx(dimensionConfiguration.getMdx());
                    Element[] elementsByElementRequest = getElementsByElementRequest(elementRequest);
                    if (ArrayUtils.isNotEmpty(elementsByElementRequest))
                    {
                        dimensionConfiguration.setElementSelected(elementsByElementRequest[0].getName());
                    }
                }
                else
                {
                    if (dimensionConfiguration.getElements() != null && !dimensionConfiguration.getElements().isEmpty())
                    {
                        ElementRequest elementRequest = new ElementRequest("0", instance, dimensionConfiguration.getDimension());
                        // The first listed element is looked up rather than used directly, so the
                        // stored selection is the name the server returns for it.
                        elementRequest.setElement(dimensionConfiguration.getElements().get(0));
                        Element[] elementsByElementRequest = getElementsByElementRequest(elementRequest);
                        if (ArrayUtils.isNotEmpty(elementsByElementRequest))
                        {
                            dimensionConfiguration.setElementSelected(elementsByElementRequest[0].getName());
                        }
                    }
                    else if (StringUtils.isNotEmpty(dimensionConfiguration.getSubset()))
                    {
                        ElementRequest elementRequest = new ElementRequest("0", instance, dimensionConfiguration.getDimension());
                        elementRequest.setSubset(dimensionConfiguration.getSubset());
                        Element[] elementsByElementRequest = getElementsByElementRequest(elementRequest);
                        if (ArrayUtils.isNotEmpty(elementsByElementRequest))
                        {
                            dimensionConfiguration.setElementSelected(elementsByElementRequest[0].getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether any configuration in the list names the dimension, compared without regard
     * to case. A null or empty list gives false.
     */
    private boolean isDimensionInCanvasViewDimensionConfiguration(final String dimensionToLookFor, final List<CanvasViewDimensionConfiguration> canvasDimensionConfigurations)
    {
        boolean dimensionFound = false;
        if (canvasDimensionConfigurations == null || canvasDimensionConfigurations.isEmpty())
        {
            return dimensionFound;
        }

        for (CanvasViewDimensionConfiguration canvasViewDimensionConfiguration : canvasDimensionConfigurations)
        {
            if (StringUtils.equalsIgnoreCase(dimensionToLookFor, canvasViewDimensionConfiguration.getDimension()))
            {
                dimensionFound = true;
                break;
            }
        }

        return dimensionFound;
    }

    /**
     * Makes sure every dimension of the cube appears in the view, rejecting a request without
     * instance or cube with the localized CANVASVIEWDEFINITIONERROR text. Each cube dimension
     * found on no axis gets a configuration holding its default member. It goes on columns when
     * columns are empty, else on rows when rows are empty, else on neither. Dimensions are visited
     * from last to first, so with cube dimensions A, B, C, D and only A on titles, D goes to
     * columns, C to rows and B stays absent.
     */
    @SneakyThrows
    private void addMissingCanvasViewDimensionProperties(final CanvasViewDataRequest viewDataRequest)
    {
        if (viewDataRequest == null || StringUtils.isEmpty(viewDataRequest.getInstance()) || StringUtils
                .isEmpty(viewDataRequest.getCube()))
        {
            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CANVASVIEWDEFINITIONERROR")));
        }

        Cube cubeFound = getCubeWithDimensions(viewDataRequest.getInstance(), viewDataRequest.getCube());

        // Validate that all dimensions are accounted for before even trying
        boolean foundInView = false;
        for (int cubeDimensionCounter = cubeFound.getDimensions().size() - 1; cubeDimensionCounter >= 0; cubeDimensionCounter--)
        {
            Dimension cubeDimension = cubeFound.getDimensions().get(cubeDimensionCounter);

            if (isDimensionInCanvasViewDimensionConfiguration(cubeDimension.getName(), viewDataRequest.getColumns()))
            {
                foundInView = true;
            }
            else if (isDimensionInCanvasViewDimensionConfiguration(cubeDimension.getName(), viewDataRequest.getRows()))
            {
                foundInView = true;
            }
            else if (isDimensionInCanvasViewDimensionConfiguration(cubeDimension.getName(), viewDataRequest.getTitles()))
            {
                foundInView = true;
            }

            // Not found, need to add to View MDX
            if (!foundInView)
            {
                CanvasViewDimensionConfiguration cvdc = new CanvasViewDimensionConfiguration();
                cvdc.setDimension(cubeDimension.getName());
                cvdc.setHierarchy(cubeDimension.getName()); // Defaulting to be the same name as the Dimension
                // The MDX is a one-member set of the default member, e.g.
                // {[Region].[Region].DefaultMember}.
                cvdc.setMdx("{[" + cubeDimension.getName() + "].[" + cubeDimension.getName() + "].DefaultMember}");

                if (viewDataRequest.getColumns() == null || viewDataRequest.getColumns().isEmpty())
                {
                    // A new list replaces only an empty one, so at most one missing dimension can
                    // be added to columns and one to rows per call.
                    viewDataRequest.setColumns(new ArrayList<>());
                    viewDataRequest.getColumns().add(cvdc);
                }
                else if (viewDataRequest.getRows() == null || viewDataRequest.getRows().isEmpty())
                {
                    viewDataRequest.setRows(new ArrayList<>());
                    viewDataRequest.getRows().add(cvdc);
                }
            }
            else
            {
                // Reset and try again for others
                foundInView = false;
            }
        }
    }

    /**
     * Saves the canvas view as an MDX view whose text is the marker block holding the
     * ArcViewDataRequest JSON, a space, and the single-line MDX from extractCanvasViewMDXForArc.
     * An existing view is PATCHed at its own URI and a new one is POSTed to the Views or
     * PrivateViews collection; both report 201 on success. The request's MDX is overwritten with
     * the composed text. On failure the payload is logged and an ApiException carries the server's
     * code and body.
     */
    @SneakyThrows
    private JsonResult saveCanvasViewIntoMdxView(final CanvasViewSaveRequest canvasViewSaveRequest, final String instance, final String cube, final String view, final boolean isPrivate)
    {
        logger.debug("Saving as an MDX View");

        // Existence is checked first to choose between updating and creating.
        boolean updateViewValue = isExistingView(instance, cube, view, isPrivate);

        String collection = (isPrivate) ? "PrivateViews" : "Views";

        ArcViewDataRequest arcViewDataRequest = convertCanvasToArcView(canvasViewSaveRequest);

        // This single-line MDX is the text that convertMDXViewToCanvasView later compares against,
        // after both sides have spaces and line breaks removed.
        String originalMdxNoCanvasTag = extractCanvasViewMDXForArc(canvasViewSaveRequest);

        canvasViewSaveRequest.setMdx(VIEW_DEFINITION_START + Helper.buildGson().toJson(arcViewDataRequest) + VIEW_DEFINITION_END + " " + originalMdxNoCanvasTag);

        ViewMDXCreateOrUpdateOData odata = new ViewMDXCreateOrUpdateOData(view, canvasViewSaveRequest.getMdx());

        Response response;
        String uri;
        if (updateViewValue)
        {
            // An update goes to the view's own URI, e.g. /Cubes('Sales')/PrivateViews('Q1').
            uri = "/Cubes('" + cube + "')" + "/" + collection + "('" + view + "')";
            response = this.executePatch(instance, uri, odata);
        }
        else
        {
            uri = "/Cubes('" + cube + "')" + "/" + collection;
            response = this.executePost(instance, uri, odata);
        }

        if (response.isSuccessful())
        {
            return JsonResult.success(201);
        }
        else
        {
            // The rejected request body is logged between the two marker lines.
            logger.error("-----ERROR-DATA-START----");
            logger.error(Helper.buildGson().toJson(odata));
            logger.error("------ERROR-DATA-END-----");

            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
    }

    /**
     * Saves a view in one of three ways, checked in this order: as an MDX view through
     * saveCanvasViewIntoMdxView, as a JSON file under the views folder, or else as a native view
     * made of subset references. Public JSON files need a login with a group named admin, while
     * private ones go to a subfolder per user. Each path returns 201 on success, and server
     * failures raise an ApiException.
     */
    @SneakyThrows
    protected JsonResult saveCubeView(final CanvasViewSaveRequest canvasViewSaveRequest)
    {
        if (canvasViewSaveRequest.isSaveAsMdxView())
        {
            return saveCanvasViewIntoMdxView(canvasViewSaveRequest, canvasViewSaveRequest.getInstance(), canvasViewSaveRequest.getCube(), canvasViewSaveRequest.getView(), canvasViewSaveRequest.isPrivate());
        }
        else if (canvasViewSaveRequest.isSaveAsCanvasView())
        {
            // The path layout is shared with getCanvasView and getCubeViewsCombined: <views
            // folder>/<cube>/<view>.json for public files and <views
            // folder>/<cube>/<user>/<view>.json for private ones. Each name is passed through
            // cleanName and lower-cased.
            String cubeCleaned = cleanName(canvasViewSaveRequest.getCube()).toLowerCase();
            String viewCleaned = cleanName(canvasViewSaveRequest.getView()).toLowerCase();
            String sourceViewDirectory = AppSetting.open(request.getServletContext()).getCalculatedViewsSourceDirPath(request.getServletContext());

            String viewDirectoryDestinationPath = null;

            // The login for this instance comes from the session. The private branch reads its
            // name, so it requires such a login.
            TM1User userFound = HttpProxySession.getSession(request).getUserLogins().get(canvasViewSaveRequest.getInstance());
            if (!canvasViewSaveRequest.isPrivate())
            {
                // Admin user required to save as public
                boolean foundAdmin = false;
                // The group name is compared with admin ignoring case. No login, no groups or no
                // such group all give the CUBESAVEVIEWNONADMINERROR message with status 400.
                if (userFound != null && !userFound.getGroups().isEmpty())
                {
                    for (TM1Group tm1Group : userFound.getGroups())
                    {
                        if (StringUtils.equalsIgnoreCase(tm1Group.getName(), "admin"))
                        {
                            foundAdmin = true;
                            break;
                        }
                    }
                }

                if (!foundAdmin)
                {
                    throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CUBESAVEVIEWNONADMINERROR")));
                }

                // Public files sit directly in the cube folder, which getCubeViewsCombined lists
                // without descending into the user folders.
                viewDirectoryDestinationPath = sourceViewDirectory + "/" + cubeCleaned;
            }
            else
            {
                // anyone can create a private version
                String userNameCleaned = cleanName(userFound.getName()).toLowerCase();
                viewDirectoryDestinationPath = sourceViewDirectory + "/" + cubeCleaned + "/" + userNameCleaned;
            }

            File viewDirectoryToAccess = new File(viewDirectoryDestinationPath);
            if (!viewDirectoryToAccess.exists())
            {
                // Creates the cube folder and, for private views, the user folder beneath it when
                // missing.
                viewDirectoryToAccess.mkdirs();
            }

            viewDirectoryDestinationPath = viewDirectoryDestinationPath + "/" + viewCleaned + ".json";

            File viewToAccess = new File(viewDirectoryDestinationPath);
            if (!viewToAccess.exists())
            {
                viewToAccess.createNewFile();
            }

            // The whole save request is written as pretty-printed JSON in UTF-8, replacing any
            // earlier content of the file.
            FileUtils.writeStringToFile(viewToAccess, Helper.buildPrettyGson().toJson(canvasViewSaveRequest), StandardCharsets.UTF_8);

            logger.debug("Saved As: " + viewDirectoryDestinationPath);

            return JsonResult.success(201);
        }
        else
        {
            // For a native view, existence again decides between PATCH and POST, as in
            // saveCanvasViewIntoMdxView.
            boolean updateViewValue = isExistingView(canvasViewSaveRequest.getInstance(), canvasViewSaveRequest.getCube(), canvasViewSaveRequest.getView(), canvasViewSaveRequest.isPrivate());

            String collection = (canvasViewSaveRequest.isPrivate()) ? "PrivateViews" : "Views";

            ViewNativeCreateOrUpdateOData odata = new ViewNativeCreateOrUpdateOData(canvasViewSaveRequest.getView());

            // Columns
            if (canvasViewSaveRequest.getColumns() != null)
            {
                for (CanvasViewDimensionConfiguration cdc : canvasViewSaveRequest.getColumns())
                {
                    // Each configuration is sent as a reference to its subset by dimension,
                    // hierarchy and subset name. MDX and element lists on the configuration are
                    // not part of this payload.
                    SubsetOnViewOData subsetAllOData = new SubsetOnViewOData(cdc.getDimension(), cdc.getHierarchy(), cdc.getSubset());
                    odata.getColumns().add(subsetAllOData);
                }
            }

            // Rows
            if (canvasViewSaveRequest.getRows() != null)
            {
                for (CanvasViewDimensionConfiguration cdc : canvasViewSaveRequest.getRows())
                {
                    SubsetOnViewOData subsetAllOData = new SubsetOnViewOData(cdc.getDimension(), cdc.getHierarchy(), cdc.getSubset());
                    odata.getRows().add(subsetAllOData);
                }
            }

            // Titles
            if (canvasViewSaveRequest.getTitles() != null)
            {
                for (CanvasViewDimensionConfiguration cdc : canvasViewSaveRequest.getTitles())
                {
                    SubsetOnViewOData subsetAllOData = new SubsetOnViewOData(cdc.getDimension(), cdc.getHierarchy(), cdc.getSubset());

                    if (!StringUtils.isEmpty(cdc.getElementSelected()))
                    {
                        // Titles with a selection also send a reference to that element.
                        subsetAllOData.setElementSelectedReference(cdc.getDimension(), cdc.getHierarchy(), cdc.getElementSelected());
                    }

                    odata.getTitles().add(subsetAllOData);
                }
            }

            odata.setSuppressEmptyColumns(canvasViewSaveRequest.isSuppressEmptyColumns());
            odata.setSuppressEmptyRows(canvasViewSaveRequest.isSuppressEmptyRows());

            Response response;
            String uri;
            if (updateViewValue)
            {
                uri = "/Cubes('" + canvasViewSaveRequest.getCube() + "')" + "/" + collection + "('" + canvasViewSaveRequest.getView() + "')";
                response = this.executePatch(canvasViewSaveRequest.getInstance(), uri, odata);
            }
            else
            {
                uri = "/Cubes('" + canvasViewSaveRequest.getCube() + "')" + "/" + collection;
                response = this.executePost(canvasViewSaveRequest.getInstance(), uri, odata);
            }

            if (response.isSuccessful())
            {
                return JsonResult.success(201);
            }
            else
            {
                logger.error("--------------------");
                logger.error(Helper.buildPrettyGson().toJson(odata));
                logger.error("--------------------");
                throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
            }
        }
    }

    /**
     * Posts the request's own MDX to /ExecuteMDX and returns the server's body as a success or
     * error result without throwing; a null request gives null. The query options are
     * mdxAxesParentsNoDrill unless restPath replaces them, followed by an optional sandbox and a
     * $top=1 when only the first cell is wanted. Example: sandbox Plan with firstCellOnly gives
     * /ExecuteMDX?<options>&!sandbox=Plan&$top=1.
     */
    protected JsonResult getCubeDataViaMDXView(CanvasViewDataRequest viewDataRequest)
    {
        if (viewDataRequest != null)
        {
            QueryOData queryOData = new QueryOData(viewDataRequest.getMdx());
            // As this is a high-level view, always going to be the summary
            String uri = StringUtils.isEmpty(viewDataRequest.getRestPath()) ? MdxQueries.mdxAxesParentsNoDrill : viewDataRequest.getRestPath();
            if (StringUtils.isNotEmpty(viewDataRequest.getSandbox()))
            {
                uri = uri + "&!sandbox=" + encodeURL(viewDataRequest.getSandbox().trim());
            }

            if (viewDataRequest.isFirstCellOnly())
            {
                uri = uri + "&$top=1";
            }
            Response response = executePost(viewDataRequest.getInstance(), "/ExecuteMDX?" + uri, queryOData);
            if (response.isSuccessful())
            {
                return JsonResult.success(response.body().bytes());
            }
            else
            {
                return JsonResult.error(response.code(), response.body().bytes());
            }
        }
        return null;
    }

    /**
     * Executes a stored view through /Views(...)/tm1.Execute and returns the body as a success or
     * error result; a null request gives null. Unless restPath supplies the options, the expand
     * asks for each axis's hierarchies with dimension names, and for each tuple member's name,
     * unique name, ordinal, attributes, parent and element details. It also asks for each cell's
     * value and flags. The attributes part names the view's alias attributes when
     * ListValidator.isAlphanumericList accepts the list, and requests every attribute otherwise.
     */
    protected JsonResult getCubeDataViaNativeView(CanvasViewDataRequest viewDataRequest)
    {
        if (viewDataRequest != null)
        {
            // As this is a high-level view, always going to be the summary
            StringBuffer stringBufferUri = new StringBuffer();

            if (StringUtils.isNotEmpty(viewDataRequest.getRestPath()))
            {
                stringBufferUri.append(viewDataRequest.getRestPath());
            }
            else
            {
                stringBufferUri.append("$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),"
                        + "Tuples($expand=Members($select=Name,UniqueName,Ordinal");

                // This may itself call the server: a native view is converted first and subset
                // aliases are looked up.
                List<String> alphaNumericViewAttributes = getViewAttributes(viewDataRequest);

                if (ListValidator.isAlphanumericList(alphaNumericViewAttributes))
                {
                    // Example: aliases Long Name and Code add ,Attributes/LongName,Attributes/Code
                    // inside the member selection.
                    for (String viewAttribute : alphaNumericViewAttributes)
                    {
                        // Attribute names are requested with their spaces removed
                        stringBufferUri.append(",Attributes/" + viewAttribute.replace(" ", ""));
                    }
                }
                else
                {
                    stringBufferUri.append(",Attributes");
                }

                // Closes the member selection, adds the parent and element expansions, closes the
                // nested Tuples and Axes groups, then selects the cell properties.
                stringBufferUri.append(";" + "$expand=Parent($select=Name,UniqueName);" + "$expand=Element($select=Name,Type,Level)))),"
                        + "Cells($select=Value,Updateable,Consolidated,RuleDerived,HasPicklist)");
            }

            // Logged before the sandbox and $top options are appended.
            logger.debug("Final REST API query: " + stringBufferUri);

            if (StringUtils.isNotEmpty(viewDataRequest.getSandbox()))
            {
                stringBufferUri.append("&!sandbox=" + encodeURL(viewDataRequest.getSandbox().trim()));
            }

            if (viewDataRequest.isFirstCellOnly())
            {
                stringBufferUri.append("&$top=1");
            }
            // Example: cube Sales and view Q1 give
            // /Cubes('Sales')/Views('Q1')/tm1.Execute?<options>.
            String uri = "/Cubes('" + viewDataRequest.getCube() + "')/Views('" + viewDataRequest.getView() + "')/tm1.Execute?" + stringBufferUri.toString();
            Response response = executePost(viewDataRequest.getInstance(), uri);
            if (response.isSuccessful())
            {
                return JsonResult.success(response.body().bytes());
            }
            else
            {
                return JsonResult.error(response.code(), response.body().bytes());
            }
        }
        return null;
    }

    /**
     * Renders the canvas view as MDX with extractCanvasViewMDX and posts it to /ExecuteMDX. It
     * uses the same expand clause, sandbox and $top handling as getCubeDataViaNativeView. A null
     * request gives null, and server errors come back as an error result, while failures while
     * building the MDX propagate as exceptions.
     */
    protected JsonResult getCubeDataViaCanvasView(CanvasViewDataRequest viewDataRequest)
    {
        if (viewDataRequest != null)
        {

            // As this is a high-level view, always going to be the summary
            StringBuffer stringBufferUri = new StringBuffer();

            // The MDX is built first, which may query the server for capabilities and, for views
            // without columns, for the cube's dimensions.
            String mdx = extractCanvasViewMDX(viewDataRequest);

            if (StringUtils.isNotEmpty(viewDataRequest.getRestPath()))
            {
                stringBufferUri.append(viewDataRequest.getRestPath());
            }
            else
            {
                stringBufferUri.append("$expand=Axes($expand=Hierarchies($select=Name;$expand=Dimension($select=Name)),"
                        + "Tuples($expand=Members($select=Name,UniqueName,Ordinal");

                List<String> alphaNumericViewAttributes = getViewAttributes(viewDataRequest);

                if (ListValidator.isAlphanumericList(alphaNumericViewAttributes))
                {
                    for (String viewAttribute : alphaNumericViewAttributes)
                    {
                        // Attribute names are requested with their spaces removed
                        stringBufferUri.append(",Attributes/" + viewAttribute.replace(" ", ""));
                    }
                }
                else
                {
                    stringBufferUri.append(",Attributes");
                }

                stringBufferUri.append(";" + "$expand=Parent($select=Name,UniqueName);" + "$expand=Element($select=Name,Type,Level)))),"
                        + "Cells($select=Value,Updateable,Consolidated,RuleDerived,HasPicklist)");
            }

            logger.debug("Final REST API query: " + stringBufferUri);

            if (StringUtils.isNotEmpty(viewDataRequest.getSandbox()))
            {
                stringBufferUri.append("&!sandbox=" + encodeURL(viewDataRequest.getSandbox().trim()));
            }

            if (viewDataRequest.isFirstCellOnly())
            {
                stringBufferUri.append("&$top=1");
            }
            String uri = "/ExecuteMDX?" + stringBufferUri.toString();

            QueryOData queryOData = new QueryOData(mdx);
            Response response = executePost(viewDataRequest.getInstance(), uri, queryOData);
            if (response.isSuccessful())
            {
                return JsonResult.success(response.body().bytes());
            }
            else
            {
                return JsonResult.error(response.code(), response.body().bytes());
            }
        }
        return null;
    }

    /**
     * Dispatches a conversion by source and target names, compared ignoring case. A native view or
     * an MDX view can become a canvas view, returned as JSON bytes in UTF-8. A blank source or
     * target and every other pair give a 400.
     */
    @SneakyThrows
    protected JsonResult getViewConversion(final CanvasViewConversionRequest viewConversionRequest)
    {
        if (StringUtils.isEmpty(viewConversionRequest.getSourceView()))
        {
            throw new ApiException(JsonResult.error(400, "Source View cannot be blank!"));
        }
        else if (StringUtils.isEmpty(viewConversionRequest.getTargetView()))
        {
            throw new ApiException(JsonResult.error(400, "Target View cannot be blank!"));
        }
        else if (viewConversionRequest.getSourceView().equalsIgnoreCase(MdxQueries.nativeViewName) && viewConversionRequest.getTargetView()
                .equalsIgnoreCase(MdxQueries.canvasName))
        {
            return JsonResult.success(Helper.buildGson().toJson(convertNativeViewToCanvasView(viewConversionRequest)).getBytes(StandardCharsets.UTF_8));
        }
        else if (viewConversionRequest.getSourceView().equalsIgnoreCase(MdxQueries.mdxViewName) && viewConversionRequest.getTargetView()
                .equalsIgnoreCase(MdxQueries.canvasName))
        {
            return JsonResult.success(Helper.buildGson().toJson(convertMDXViewToCanvasView(viewConversionRequest)).getBytes(StandardCharsets.UTF_8));
        }

        throw new ApiException(JsonResult.error(400, "Conversion ([" + viewConversionRequest.getSourceView() + "] to [" + viewConversionRequest.getTargetView() + "]) not yet supported!"));
    }

    /**
     * Renders the canvas view as single-line MDX: columns as a crossjoin with optional NON EMPTY,
     * rows likewise when present, FROM the cube, and a WHERE tuple from the titles. A view without
     * columns puts the default member of the cube's last dimension on columns instead. Example:
     * columns Year from subset All with alternate hierarchies, no rows, title Version with Actual
     * selected and cube Sales give SELECT {TM1SubsetToSet([Year].[Year], "All")} ON COLUMNS  FROM
     * [Sales] WHERE ([Version].[Version].[Actual]).
     */
    @SneakyThrows
    protected String extractCanvasViewMDXForArc(final CanvasViewDataRequest viewDataRequest)
    {
        StringBuffer mdx = new StringBuffer();
        mdx.append("SELECT ");

        // Columns
        if (viewDataRequest.getColumns() != null && !viewDataRequest.getColumns().isEmpty())
        {
            if (viewDataRequest.isSuppressEmptyColumns())
            {
                mdx.append("NON EMPTY ");
            }

            mdx.append(getCrossJoinOfDimensions(viewDataRequest.getInstance(), viewDataRequest.getColumns()));
            mdx.append(" ON COLUMNS ");
        }
        else
        {
            // No columns found. May have other information to laid out
            if (viewDataRequest.getColumns() != null && !viewDataRequest.getColumns().isEmpty() && (viewDataRequest.getRows() != null && !viewDataRequest.getRows().isEmpty()))
            {
                throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CANVASVIEWMDXPARSINGERROR")));
            }

            // Use the last dimension as the defaultMember
            Cube cubeFound = getCubeWithDimensions(viewDataRequest.getInstance(), viewDataRequest.getCube());
            // The fallback names only the dimension, e.g. {[Period].DefaultMember} ON COLUMNS for
            // a cube whose last dimension is Period. It needs a cube with at least one dimension.
            mdx.append("{[" + cubeFound.getDimensions().get(cubeFound.getDimensions().size() - 1).getName() + "].DefaultMember} ON COLUMNS ");
        }

        // Rows
        if (viewDataRequest.getRows() != null && !viewDataRequest.getRows().isEmpty())
        {
            // Rows follow the columns axis after a comma, so a rows axis is always preceded by a
            // columns axis.
            mdx.append(", ");
            if (viewDataRequest.isSuppressEmptyRows())
            {
                mdx.append("NON EMPTY ");
            }

            mdx.append(getCrossJoinOfDimensions(viewDataRequest.getInstance(), viewDataRequest.getRows()));
            mdx.append(" ON ROWS ");
        }

        // From Cube
        mdx.append(" FROM [" + viewDataRequest.getCube() + "]");

        // Titles Last
        if (viewDataRequest.getTitles() != null && !viewDataRequest.getTitles().isEmpty())
        {
            // Titles become the slicer; with no titles the query ends at the FROM clause.
            mdx.append(" WHERE (" + getWhereClauseFromDimensions(viewDataRequest, viewDataRequest.getTitles()) + ")");
        }

        logger.debug("Final MDX for Arc: " + mdx);

        return mdx.toString();
    }

    protected String extractOriginalMDXFromCanvasView(final String canvasViewDefinition)
    {
        String modifiedMDX = null;
        if (canvasViewDefinition != null && canvasViewDefinition.indexOf(VIEW_DEFINITION_END) != -1)
        {
            modifiedMDX = canvasViewDefinition.substring(canvasViewDefinition.indexOf(VIEW_DEFINITION_END) + VIEW_DEFINITION_END.length());
            modifiedMDX = modifiedMDX.trim();
        }

        return modifiedMDX;
    }

    /**
     * Renders the same query as extractCanvasViewMDXForArc, laid out over several lines with
     * four-space indents and a lower-case "on" before COLUMNS and ROWS. convertMDXViewToCanvasView
     * compares the two forms after removing spaces and line breaks and ignoring case. Any change
     * to the tokens here must therefore be mirrored in extractCanvasViewMDXForArc, or stored
     * definitions stop matching.
     */
    @SneakyThrows
    protected String extractCanvasViewMDX(final CanvasViewDataRequest viewDataRequest)
    {
        StringBuffer mdx = new StringBuffer();
        mdx.append("SELECT \n");

        // Columns
        if (viewDataRequest.getColumns() != null && !viewDataRequest.getColumns().isEmpty())
        {
            // {tab} is an indentation placeholder, swapped for four spaces when the string is
            // returned.
            mdx.append("{tab}");
            if (viewDataRequest.isSuppressEmptyColumns())
            {
                mdx.append("NON EMPTY ");
            }

            mdx.append(getCrossJoinOfDimensions(viewDataRequest.getInstance(), viewDataRequest.getColumns()));
            mdx.append(" on COLUMNS ");
        }
        else
        {
            // No columns found. May have other information to laid out
            if (viewDataRequest.getColumns() != null && !viewDataRequest.getColumns().isEmpty() && (viewDataRequest.getRows() != null && !viewDataRequest.getRows().isEmpty()))
            {
                throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CANVASVIEWMDXPARSINGERROR")));
            }

            // Use the last dimension as the defaultMember
            Cube cubeFound = getCubeWithDimensions(viewDataRequest.getInstance(), viewDataRequest.getCube());

            mdx.append("{tab}");
            mdx.append("{[" + cubeFound.getDimensions().get(cubeFound.getDimensions().size() - 1).getName() + "].DefaultMember} on COLUMNS ");
        }

        // Rows
        if (viewDataRequest.getRows() != null && !viewDataRequest.getRows().isEmpty())
        {
            mdx.append(", ");
            mdx.append("\n{tab}");

            if (viewDataRequest.isSuppressEmptyRows())
            {
                mdx.append("NON EMPTY ");
            }

            mdx.append(getCrossJoinOfDimensions(viewDataRequest.getInstance(), viewDataRequest.getRows()));
            mdx.append(" on ROWS ");
        }

        mdx.append(" \n");

        // From Cube
        mdx.append("FROM [" + viewDataRequest.getCube() + "] ");

        // Titles Last
        if (viewDataRequest.getTitles() != null && !viewDataRequest.getTitles().isEmpty())
        {
            mdx.append(" \n");
            // Example after the placeholder is replaced: WHERE (, a line with
            // [Version].[Version].[Actual] indented four spaces, then a closing parenthesis on its
            // own line.
            mdx.append("WHERE (\n{tab}" + getWhereClauseFromDimensions(viewDataRequest, viewDataRequest.getTitles()) + "\n)");
        }

        logger.debug("Final MDX: " + mdx);

        return mdx.toString().replace("{tab}", "    ");
    }

    /**
     * Reads a canvas view saved by saveCubeView, from <views folder>/<cube>/<view>.json or from
     * the user's subfolder for private views, and parses it as a CanvasViewDataRequest. A missing
     * file gives a 404. The private branch takes the user from the session login for the instance
     * and needs one to exist.
     */
    @SneakyThrows
    protected CanvasViewDataRequest getCanvasView(String instance, String cube, String view, boolean isPrivate)
    {
        String cubeCleaned = cleanName(cube).toLowerCase();
        String viewCleaned = cleanName(view).toLowerCase();
        String sourceViewDirectory = AppSetting.open(request.getServletContext()).getCalculatedViewsSourceDirPath(request.getServletContext());

        String viewDirectoryDestinationPath = null;
        if (!isPrivate)
        {
            viewDirectoryDestinationPath = sourceViewDirectory + "/" + cubeCleaned;
        }
        else
        {
            // Private views live in the user's own folder
            TM1User userFound = HttpProxySession.getSession(request).getUserLogins().get(instance);

            String userNameCleaned = cleanName(userFound.getName()).toLowerCase();
            viewDirectoryDestinationPath = sourceViewDirectory + "/" + cubeCleaned + "/" + userNameCleaned;
        }

        viewDirectoryDestinationPath = viewDirectoryDestinationPath + "/" + viewCleaned + ".json";

        File viewToAccess = new File(viewDirectoryDestinationPath);
        if (!viewToAccess.exists())
        {
            throw new ApiException(JsonResult.error(404, "Canvas view '" + view + "' does not exist"));
        }

        Gson gson = Helper.buildGson();

        return gson.fromJson(FileUtils.readFileToString(viewToAccess, StandardCharsets.UTF_8), CanvasViewDataRequest.class);
    }

    /**
     * Gathers the cube's views into one list in this order: server views by name, server private
     * views flagged private, canvas files from the cube folder, then canvas files from the user's
     * folder flagged private. Server private views are fetched only when server views are
     * included, and any failed server response raises an ApiException. Canvas entries are
     * ViewDefinitionOData objects with type CanvasView. A null request falls back to a new
     * GetCubeViewsRequest with its own defaults.
     */
    @SneakyThrows
    protected List<ViewDefinitionOData> getCubeViewsCombined(String instance, String cube, GetCubeViewsRequest getCubeViewsRequest)
    {
        List<ViewDefinitionOData> combinedViewDefinitions = new ArrayList<>();

        if (getCubeViewsRequest == null)
        {
            getCubeViewsRequest = new GetCubeViewsRequest();
        }

        boolean includeTM1Views = getCubeViewsRequest.isIncludeTM1Views();
        boolean includeCanvasViews = getCubeViewsRequest.isIncludeCanvasViews();
        boolean includePrivateViews = getCubeViewsRequest.isIncludePrivateViews();

        if (includeTM1Views)
        {
            // MDX and Native Views
            String uri = "/Cubes('" + cube + "')" + "/Views?$select=Name";
            // Only names are selected, so these entries carry nothing but the view name.
            Response response = executeGet(instance, uri);
            if (response.isSuccessful())
            {
                ViewsOData views = Helper.fromJson(response.body().bytes(), ViewsOData.class);

                if (views.getValue() != null && !views.getValue().isEmpty())
                {
                    combinedViewDefinitions.addAll(views.getValue());
                }

                // Private if asked for it
                if (includePrivateViews)
                {
                    String uriPrivateViews = "/Cubes('" + cube + "')/PrivateViews?$select=Name";
                    Response responsePrivateViews = executeGet(instance, uriPrivateViews);
                    if (responsePrivateViews.isSuccessful())
                    {
                        ViewsOData privateViews = Helper.fromJson(responsePrivateViews.body().bytes(), ViewsOData.class);

                        if (privateViews.getValue() != null && !privateViews.getValue().isEmpty())
                        {
                            for (ViewDefinitionOData bulkPrivateViews : privateViews.getValue())
                            {
                                bulkPrivateViews.setPrivate(true);
                            }

                            combinedViewDefinitions.addAll(privateViews.getValue());
                        }
                    }
                    else
                    {
                        throw new ApiException(JsonResult.error(responsePrivateViews.code(), responsePrivateViews.body().bytes()));
                    }
                }
            }
            else
            {
                throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
            }
        }

        // Only if asked for it
        if (includeCanvasViews)
        {
            // Canvas Views
            String sourceViewDirectory = AppSetting.open(request.getServletContext()).getCalculatedViewsSourceDirPath(request.getServletContext());
            String viewDirectory = sourceViewDirectory + "/" + cleanName(cube).toLowerCase();

            Gson gson = null;

            File viewDirectoryAccess = new File(viewDirectory);
            if (viewDirectoryAccess.exists())
            {
                // Lists .json files without recursion, so the per-user subfolders holding private
                // views are not read here.
                Collection<File> viewFiles = FileUtils.listFiles(viewDirectoryAccess, new String[] { "json" }, false);
                for (File file : viewFiles)
                {
                    // One Gson is built on first use and shared by both loops.
                    gson = (gson == null) ? Helper.buildGson() : gson;
                    CanvasViewBaseRequest canvasViewDataRequest = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), CanvasViewBaseRequest.class);

                    // Only using some properties
                    ViewDefinitionOData odataView = new ViewDefinitionOData();
                    odataView.setOdataType("CanvasView");
                    // The name comes from the view field inside the file, not from the file name.
                    odataView.setName(canvasViewDataRequest.getView());

                    combinedViewDefinitions.add(odataView);
                }
            }

            // Check if asked for private
            if (includePrivateViews)
            {
                // This needs a session login for the instance; its cleaned, lower-cased name
                // selects the private folder.
                String userDirectory = cleanName(HttpProxySession.getSession(request).getUserLogins().get(instance).getName()).toLowerCase();
                viewDirectory = sourceViewDirectory + "/" + cleanName(cube).toLowerCase() + "/" + userDirectory;

                viewDirectoryAccess = new File(viewDirectory);
                if (viewDirectoryAccess.exists())
                {
                    Collection<File> viewFiles = FileUtils.listFiles(viewDirectoryAccess, new String[] { "json" }, false);
                    for (File file : viewFiles)
                    {
                        gson = (gson == null) ? Helper.buildGson() : gson;
                        CanvasViewBaseRequest canvasViewDataRequest = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), CanvasViewBaseRequest.class);

                        // Only using some properties
                        ViewDefinitionOData odataView = new ViewDefinitionOData();
                        odataView.setOdataType("CanvasView");
                        odataView.setName(canvasViewDataRequest.getView());
                        odataView.setPrivate(true);
                        combinedViewDefinitions.add(odataView);
                    }
                }
            }
        }

        return combinedViewDefinitions;
    }

    /**
     * Prepares a canvas view for rendering, in place. Missing cube dimensions are added first, so
     * the per-axis pass that follows also fills in aliases and title selections for them. Then
     * each axis is completed and the view type is set to the canvas name. A null request is
     * ignored.
     */
    protected void examineCanvasView(final CanvasViewDataRequest viewDataRequest)
    {
        if (viewDataRequest != null)
        {
            addMissingCanvasViewDimensionProperties(viewDataRequest);
            updateCanvasViewDimensionProperties(viewDataRequest.getInstance(), viewDataRequest.getColumns(), NativeViewAxis.Columns);
            updateCanvasViewDimensionProperties(viewDataRequest.getInstance(), viewDataRequest.getRows(), NativeViewAxis.Rows);
            updateCanvasViewDimensionProperties(viewDataRequest.getInstance(), viewDataRequest.getTitles(), NativeViewAxis.Titles);
            viewDataRequest.setViewType(MdxQueries.canvasName);
        }
    }

    /**
     * Runs examineCanvasView on the request and returns that same, now updated object serialised
     * as UTF-8 JSON.
     */
    protected JsonResult examineAndUpdateCanvasView(final CanvasViewDataRequest viewDataRequest)
    {
        logger.debug("Updating viewDataRequest: " + viewDataRequest);

        examineCanvasView(viewDataRequest);
        return JsonResult.success(Helper.buildGson().toJson(viewDataRequest).getBytes(StandardCharsets.UTF_8));
    }
}
