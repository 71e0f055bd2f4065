/*
 * Fills the axes of an active-form page request with their elements from the OData REST service
 * and derives the page's table layout from them. populateAdditionalInformation drives the work: it
 * calls populateElements for every title, column and row axis, which sets each axis's element list
 * (and, for axes without a named subset, an MDX set). It then reads those lists back to build the
 * optional DBR element paths, the column header rows and the comma-joined key of every leaf
 * column. Requests go through the inherited executeGet, and a failed request becomes an
 * ApiException with status 400.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.TokenActionBase;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.Dimension;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementOData;
import com.fenrano.rest.api.pojo.HtmlTableHeaderData;
import com.fenrano.rest.api.pojo.PageCreateAdvanceRequest;
import com.fenrano.rest.api.pojo.SubsetElement;
import com.fenrano.rest.api.pojo.View;
import com.fenrano.rest.api.pojo.ViewAxis;
import com.fenrano.rest.api.pojo.ViewAxisSubsetElementOData;
import com.fenrano.rest.api.pojo.ViewAxisSubsetOData;
import com.fenrano.rest.api.pojo.ViewAxisType;
import com.fenrano.rest.api.pojo.ViewElementsOData;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PageActionBase extends TokenActionBase {

    private final Logger logger = LogManager.getLogger("PageActionBase");

    /**
     * Page type that enables population, compared after trimming and ignoring case; requests of
     * any other page type are left untouched.
     */
    private final String PAGETYPE_ACTIVEFORM = "active-form";

    //Get Elements for a specific dimension
    @SneakyThrows
    protected void populateElements(String server, View resultView, ViewAxis axis, ViewAxisType viewAxisType) {
		logger.debug("populate for instance: "+server+", view: "+resultView+", type: "+viewAxisType);
		// An axis without a named subset is read from the saved view itself: $skip with the axis
		// index and $top=1 pick that one axis of the given type, expanded down to its subset
		// elements and their attributes.
		if (StringUtils.isEmpty(axis.getSubset())) {
			String viewURL = "/Cubes('" + resultView.getCube() + "')/Views('" + resultView.getName() + "')/tm1.NativeView/" + viewAxisType + "?$expand=Subset($select=Alias,Elements;$expand=Elements($select=Name,Type,Level,Index,Attributes))&$skip=" + axis.getIndex() + "&$top=1";
			Response response = executeGet(server, viewURL);
			if (response.isSuccessful()) {
				axis.setElements(new ArrayList<>());
				StringBuilder elementMdx = new StringBuilder();
				ViewElementsOData elements = Helper.fromJson(response.body().bytes(), ViewElementsOData.class);
				ViewAxisSubsetOData subset = elements.value[0].Subset;
				for (ViewAxisSubsetElementOData element : subset.Elements) {
					SubsetElement subsetElement = new SubsetElement();
					subsetElement.key = element.Name;
					subsetElement.alias = element.Name; // default alias is the name
					subsetElement.level = element.Level;
					subsetElement.index = element.Index;
					// Only the first character of the element type string is kept here.
					subsetElement.type = element.Type.substring(0, 1);
					// The subset's Alias names an attribute; when an element carries that
					// attribute its value replaces the name as display alias, otherwise the name
					// stays.
					if (element.Attributes.containsKey(subset.Alias)) {
						subsetElement.alias = element.Attributes.get(subset.Alias).getAsString();
					}
					axis.getElements().add(subsetElement);
					// The MDX member uses the alias, not the element name.
					elementMdx.append(",[" + axis.getDimension() + "].[" + subsetElement.alias + "]");

				}
				// The leading comma is swapped for '{' and a '}' appended, so elements a and b in
				// dimension D give {[D].[a],[D].[b]}; with no elements the MDX stays an empty
				// string.
				if (elementMdx.length()>0) {
					elementMdx.replace(0, 1, "{");
					elementMdx.append("}");
				}
				axis.setElementMdx(elementMdx.toString());
				return;
			} else {
				throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "SLICETM1VIEWELEMENTPOPULATIONERROR") + axis.getDimension()));
			}
		} else if(viewAxisType.equals(ViewAxisType.Columns)) { //Only column axes are loaded from their subset
    		//Use the axis subset to retrieve the elements
			String dimensionURL = "/Dimensions('" + axis.getDimension() + "')/Hierarchies('" + axis.getDimension() + "')/Subsets('" + axis.getSubset() + "')/Elements?$select=Name,Type,Level,Index,Attributes";
			// A column axis with a named subset reads that subset from the hierarchy named like
			// the dimension, and no element MDX is set on this path. Title and row axes that name
			// a subset get no request, and their element lists stay as the request supplied them.
			Response response = executeGet(server, dimensionURL);
			if (response.isSuccessful()) {
				axis.setElements(new ArrayList<>());
				ElementOData elements = Helper.fromJson(response.body().bytes(), ElementOData.class);
				// An empty result leaves the axis with the empty list set above and ends the
				// method without error.
				if (elements.getValue()!=null && elements.getValue().length>0) {
					// The alias attribute is looked up once per subset, before the loop, and
					// applied only when it is non-empty and the element has a value for it.
					String alias = getSubsetAlias(server, axis.getDimension(), axis.getSubset());
					for (Element element : elements.getValue()) {
						SubsetElement subsetElement = new SubsetElement();
						subsetElement.key = element.getName();
						subsetElement.alias = element.getName(); // default alias is the name
						subsetElement.level = element.getLevel();
						subsetElement.index = element.getIndex();
						// Unlike the view path, the full type string is kept.
						subsetElement.type = element.getType();
						if (!StringUtils.isEmpty(alias) && element.getAttributes().get(alias)!=null) {
							subsetElement.alias = element.getAttributes().get(alias).getAsString();
						}
						axis.getElements().add(subsetElement);
					}
					return;
				}
			} else {
				throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "SLICETM1VIEWELEMENTPOPULATIONERROR") + axis.getDimension()));
			}
		}
    }

    /**
     * Does nothing unless the request is non-null and its page type is active-form. Axes are
     * populated first because every later step reads their element lists.
     */
    protected void populateAdditionalInformation(PageCreateAdvanceRequest pageCreateRequest) {
    	if (pageCreateRequest!= null && pageCreateRequest.getPageType()!=null && pageCreateRequest.getPageType().trim().equalsIgnoreCase(PAGETYPE_ACTIVEFORM)) {
			for(ViewAxis axis : pageCreateRequest.getView().getTitles()) {
				populateElements(pageCreateRequest.getInstance(), pageCreateRequest.getView(), axis, ViewAxisType.Titles);
			}
			for(ViewAxis axis : pageCreateRequest.getView().getColumns()) {
				populateElements(pageCreateRequest.getInstance(), pageCreateRequest.getView(), axis, ViewAxisType.Columns);
			}
			for(ViewAxis axis : pageCreateRequest.getView().getRows()) {
				populateElements(pageCreateRequest.getInstance(), pageCreateRequest.getView(), axis, ViewAxisType.Rows);
			}
			if(pageCreateRequest.getView().getColumns() != null && pageCreateRequest.getView().getColumns().size() > 0 ) {
				//Column headers
				List<List<HtmlTableHeaderData>> columnHeaders = new ArrayList<>();
				// The empty header list is attached to the request before it is filled, so the
				// rows added below end up in the request's table header data.
				pageCreateRequest.setTableHeaderData(columnHeaders);
				//Build the DBR element paths for the first row
				if (Boolean.TRUE.equals(pageCreateRequest.getUseDBRRows())) {
					// Paths follow the cube's own dimension order. A dimension becomes a row-data
					// placeholder if it is on a row axis, else a page-title placeholder if it is a
					// title, else a <Dim> marker; a dimension found on rows is not checked against
					// titles.
					Cube cube = getCubeWithDimensions(pageCreateRequest.getInstance(), pageCreateRequest.getView().getCube());
					StringBuilder drillDownPath = new StringBuilder();
					for(Dimension dimension : cube.getDimensions()) {
						boolean isRowDim = false;
						boolean isTitleDim = false;
						if (pageCreateRequest.getView().getRows() != null) {
							for(ViewAxis axis : pageCreateRequest.getView().getRows()) {
								if (axis.getDimension().equalsIgnoreCase(dimension.getName())) {
									isRowDim = true;
									break;
								}
							}
						}
						if (!isRowDim && pageCreateRequest.getView().getTitles() != null) {
							for(ViewAxis axis : pageCreateRequest.getView().getTitles()) {
								if (axis.getDimension().equalsIgnoreCase(dimension.getName())) {
									isTitleDim = true;
									break;
								}
							}
						}
						if (isRowDim) {
							drillDownPath.append(",{{rowData['"+dimension.getName()+"'].key}}");
						} else if(isTitleDim) {
							drillDownPath.append(",{{page.titles['"+dimension.getName()+"']}}");
						}else {
							drillDownPath.append(",<"+dimension.getName()+">");
						}
					}
					// Drops the comma added before the first dimension.
					drillDownPath.delete(0, 1);
					pageCreateRequest.setFirstRowDbrElements(new ArrayList<>());
					// One path per column element, not per column combination: only that axis's
					// marker is replaced by the alias. With A on rows, B on columns and C as
					// title, element b1 gives {{rowData['A'].key}},b1,{{page.titles['C']}};
					// markers of other column dimensions stay in place.
					for(ViewAxis axis : pageCreateRequest.getView().getColumns()) {
						for(SubsetElement element : axis.getElements()) {
							pageCreateRequest.getFirstRowDbrElements().add(drillDownPath.toString().replace("<"+axis.getDimension()+">", element.getAlias()));
						}
					}
				}
				//Calculate the  table header
				int colCombinations = 1;
				// The leaf column count is the product of the column axis sizes, so any empty
				// column axis makes it zero and yields no leaves.
				for(ViewAxis axis : pageCreateRequest.getView().getColumns()) {
					colCombinations *= axis.getElements().size();
				}
				// d walks the leaf columns, elementCombo holds the leaves under one header of the
				// previous level, and colLevel is the header row being filled.
				int d = 0;
				int elementCombo = colCombinations;
				int colLevel = 0;
				String leafElements[] = new String[colCombinations];
				for(ViewAxis axis : pageCreateRequest.getView().getColumns()) {
					// Each header spans the leaves beneath it, which is the remaining product
					// divided by this axis's size. With 2 and 3 elements, the first axis spans 3
					// and the second spans 1. An axis without elements leaves no columns at all.
					int colspan = axis.getElements().isEmpty() ? 0 : elementCombo / axis.getElements().size();
					int leafPosition = 1;
					columnHeaders.add(new ArrayList<>());
					// The axis's elements repeat in order until every leaf is covered; each claims
					// colspan consecutive leaves, appends its key to each, and adds one header
					// cell on its last leaf. Axes of (a1, a2) and (b1, b2, b3) give a1 a2 spanning
					// 3 each, then b1 b2 b3 b1 b2 b3 spanning 1, and leaves ',a1,b1' through
					// ',a2,b3'.
					while (d < colCombinations) {
						for(SubsetElement element : axis.getElements()) {
							while(leafPosition <= colspan) {
								String temp = leafElements[d] == null?"":leafElements[d];
								leafElements[d] = temp + ","+element.getKey();
								if (leafPosition == colspan) {
									HtmlTableHeaderData head = new HtmlTableHeaderData();
									head.setText(element.getAlias());
									// The span value is passed through setRowspan.
									head.setRowspan(colspan);
									columnHeaders.get(colLevel).add(head);
								}
								leafPosition++;
								d++;
							}
							leafPosition = 1;
						}
					}
					// The next axis splits each header of this level, so its span base is this
					// level's colspan.
					elementCombo = colspan;
					d = 0;
					colLevel++;
				}
				pageCreateRequest.setFirstRowColumnElements(new ArrayList<>());
				for(int a=0; a < leafElements.length;a++) {
					// substring(1) strips the leading comma, leaving keys such as 'a1,b1' in
					// column axis order.
					pageCreateRequest.getFirstRowColumnElements().add(leafElements[a].substring(1));
				}
			}
    	}
	}

}
