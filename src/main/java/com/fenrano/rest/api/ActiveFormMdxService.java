/*
 * Builds MDX for an active form, posts it through the inherited executePost to the instance's
 * ExecuteMDX endpoint, and turns the returned cellset into an ActiveFormResponse. The response
 * holds column, row and title coordinates plus a grid of cells. generateMdxForActiveForm writes
 * SELECT ... ON COLUMNS, ... ON ROWS FROM [cube] WHERE (...) from the request's maps.
 * getActiveFormResponse and getActiveFormElementsForRowDimension decode the JSON into
 * MdxResponseOData, map axes through getAxisData, and call deleteCellsets after the data has been
 * copied out. generateRestUrlPath builds a separate, richer expand string, and processMdxRequest
 * passes raw MDX through and returns the server body as it is.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.ActiveFormDimensionConfiguration;
import com.fenrano.rest.api.pojo.ActiveFormElement;
import com.fenrano.rest.api.pojo.ActiveFormRequest;
import com.fenrano.rest.api.pojo.ActiveFormResponse;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.Cell;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.MdxRequest;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.QueryOData;
import com.fenrano.rest.api.pojo.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ActiveFormMdxService extends TokenActionBase {
	/**
	 * Logs under the name MdxActionBase rather than this class name, so log configuration must use
	 * that name.
	 */
	private final Logger logger = LogManager.getLogger("MdxActionBase");
	private final String MEMBER_SELECT_ESSENTIALS = "$select=Name";
	private final String ELEMENT_SELECT_ESSENTIALS = "$select=Name,UniqueName,Type,Level,Index";
	/**
	 * ExecuteMDX path whose $expand returns hierarchy names, tuple members with Element Name,
	 * UniqueName, Type, Level and Index, and only cell Values; getActiveFormElement reads Type,
	 * Index and Level, so those must stay in ELEMENT_SELECT_ESSENTIALS.
	 */
	private final String ODATA_QUERY = "/ExecuteMDX?" + "$expand=Axes(" + "$expand=Hierarchies(" + MEMBER_SELECT_ESSENTIALS
			+ "),Tuples($expand=Members(" + "$select=Name;" + "$expand=Element("
			+ ELEMENT_SELECT_ESSENTIALS + "))))," + "Cells($select=Value)";

	/**
	 * Returns the OData query part for an active form. When isAtLeast1022FP5 holds and at least
	 * one dimension configuration exists, it is built here and starts at $expand= with no path
	 * prefix. Otherwise one of two MdxQueries strings is chosen by isAtLeast1022FP6.
	 */
	protected String generateRestUrlPath(final String instance, final ActiveFormRequest activeFormRequest) {
		String subsetAlias = "";
		String restUrlPath = null;
		final boolean isTM1v102FP5 = isAtLeast1022FP5(instance);
		final boolean isTM1v102FP6 = isAtLeast1022FP6(instance);
		if (isTM1v102FP5 && activeFormRequest.getDimensionConfigurations() != null
				&& activeFormRequest.getDimensionConfigurations().size() > 0) {
			final StringBuffer combinedExpandValue = new StringBuffer();
			boolean validAttributeExist = true;
			List<String> validAttributeNames = null;
			int attributeValidCount = 0;

			combinedExpandValue.append("$expand=");
			combinedExpandValue.append("Axes(");
			combinedExpandValue.append("$expand=");
			combinedExpandValue.append("Hierarchies(");
			combinedExpandValue.append("$select=Name;$expand=Dimension($select=Name)");
			combinedExpandValue.append(")");
			combinedExpandValue.append(",");
			combinedExpandValue.append("Tuples(");
			combinedExpandValue.append("$expand=");
			combinedExpandValue.append("Members(");
			combinedExpandValue.append("$select=Name,UniqueName,Ordinal,");
			for (final ActiveFormDimensionConfiguration activeFormDimensionConfiguration : activeFormRequest
					.getDimensionConfigurations()) {
				// A configuration with a subset but no attribute takes the subset's alias from
				// getSubsetAlias; setAttribute writes it back into the caller's request object, so
				// later readers of the request see it as the attribute.
				if (activeFormDimensionConfiguration.getSubset() != null) {
					if (activeFormDimensionConfiguration.getAttribute() == null
							|| activeFormDimensionConfiguration.getAttribute().trim().length() <= 0) {
						subsetAlias = getSubsetAlias(instance, activeFormDimensionConfiguration.getDimension().trim(),
								activeFormDimensionConfiguration.getSubset().trim());
						if (subsetAlias != null && subsetAlias.length() > 0) {
							activeFormDimensionConfiguration.setAttribute(subsetAlias);
						}
					}
				}
				if (activeFormDimensionConfiguration.getAttribute() != null
						&& activeFormDimensionConfiguration.getAttribute().trim().length() > 0) {
					attributeValidCount++;
					// An attribute containing anything other than letters, digits or spaces ends
					// the scan, and validAttributeExist then makes the select fall back to all
					// Attributes instead of named ones.
					if (!StringUtils.isAlphanumericSpace(activeFormDimensionConfiguration.getAttribute())) {
						validAttributeExist = false;
						break;
					} else {
						if (validAttributeNames == null) {
							validAttributeNames = new ArrayList<>();
						}
						// Spaces are removed, so an attribute "Short Name" is requested as
						// Attributes/ShortName.
						validAttributeNames
								.add(activeFormDimensionConfiguration.getAttribute().trim().replace(" ", ""));
					}
				}
			}

			// Example: attributes Code and "Short Name" give
			// Members($select=Name,UniqueName,Ordinal,Attributes/Code,Attributes/ShortName; with
			// none set, or one rejected, the select ends with Attributes instead.
			if (validAttributeExist && attributeValidCount > 0) {
				if (validAttributeNames != null) {
					for (final String attributeName : validAttributeNames) {
						combinedExpandValue.append("Attributes/" + attributeName + ",");
					}
					// Drops the comma left after the last Attributes/ entry.
					combinedExpandValue.deleteCharAt(combinedExpandValue.length() - 1);
				}
			} else {
				combinedExpandValue.append("Attributes");
			}
			// The two branches share the Parent and Element expands on members; only the FP6
			// branch also selects HasDrillthrough on cells.
			if (isTM1v102FP6) {
				combinedExpandValue.append(";$expand=Parent($select=Name,UniqueName);$expand=Element($select=Name,Type,Level))))");
				combinedExpandValue
						.append(",Cells($select=Value,Updateable,Consolidated,RuleDerived,HasPicklist,HasDrillthrough)");

			} else {
				combinedExpandValue.append(";$expand=Parent($select=Name,UniqueName);$expand=Element($select=Name,Type,Level))))");
				combinedExpandValue.append(",Cells($select=Value,Updateable,Consolidated,RuleDerived,HasPicklist)");
			}

			restUrlPath = combinedExpandValue.toString();
			combinedExpandValue.delete(0, combinedExpandValue.length() - 1);
		} else {
			if (isTM1v102FP6) {
				restUrlPath = MdxQueries.mdxAxesParentsExpand;
			} else {
				restUrlPath = MdxQueries.mdxAxesParentsNoDrill;
			}

		}
		logger.debug("MDX Used for Active Form: " + restUrlPath);
		return restUrlPath;
	}

	/**
	 * Builds the form MDX and wraps it in a QueryOData. Any exception while building, such as from
	 * a null axis map, is logged and the method returns null, which both callers pass straight to
	 * executePost.
	 */
	protected QueryOData generateMdxForActiveForm(final String instance, final ActiveFormRequest activeFormRequest) {
		logger.debug("generating MDX for Active form on instance: " + instance + ", activeFormRequest: "
				+ activeFormRequest);
		QueryOData queryOData = null;
		String mdx = "";
		try {
			// One buffer serves columns, rows and the WHERE clause;
			// populateStringBufferWithCrossJoinExpression clears it on entry, and the WHERE branch
			// clears it explicitly.
			final StringBuffer tempBuffer = new StringBuffer();
			mdx = "SELECT ";
			populateStringBufferWithCrossJoinExpression(tempBuffer, activeFormRequest.getColumn(), "COLUMNS");
			// NON EMPTY goes in front of the axis set only when suppression is requested; a column
			// map {Period: Q1} with suppression gives "SELECT  NON EMPTY  {[Period].[Q1]}  ON
			// COLUMNS".
			mdx += (activeFormRequest.isColumnSuppressZero() ? " NON EMPTY " : "") + tempBuffer.toString();
			populateStringBufferWithCrossJoinExpression(tempBuffer, activeFormRequest.getRow(), "ROWS");
			mdx += ", " + (activeFormRequest.isRowSuppressZero() ? " NON EMPTY " : "") + tempBuffer.toString();
			mdx += " FROM [" + escapeMdxName(activeFormRequest.getCube()) + "]";
			// Titles form the slicer: a value of DefaultMember in any case becomes
			// [dim].DefaultMember, any other value [dim].[value], so {Region: North} adds " WHERE
			// ([Region].[North])".
			if (activeFormRequest.getTitle() != null && activeFormRequest.getTitle().size() > 0) {
				tempBuffer.delete(0, tempBuffer.length());
				tempBuffer.append(" WHERE (");
				Entry<String, String> eachTitle;
				for (final Iterator<Entry<String, String>> it = activeFormRequest.getTitle().entrySet()
						.iterator(); it.hasNext();) {
					eachTitle = it.next();
					if (eachTitle.getValue().equalsIgnoreCase("DefaultMember")) {
						tempBuffer.append("[" + escapeMdxName(eachTitle.getKey()) + "].DefaultMember,");
					} else {
						tempBuffer.append("[" + escapeMdxName(eachTitle.getKey()) + "].["
								+ escapeMdxName(eachTitle.getValue()) + "],");
					}
				}
				// Removes the comma after the last title before closing the tuple.
				tempBuffer.deleteCharAt(tempBuffer.length() - 1);
				tempBuffer.append(")");
				mdx += tempBuffer.toString();
			}
			queryOData = new QueryOData(mdx);
		} catch (final Exception exception) {
			logger.error("Error for MDX: " + mdx + ", for request: " + activeFormRequest, exception);
		}
		return queryOData;
	}

	@SneakyThrows
	protected ActiveFormResponse getActiveFormResponse(final String instance,
			final ActiveFormRequest activeFormRequest) {
		logger.debug("getting active form response for instance: " + instance + ", activeFormRequest: "
				+ activeFormRequest);
		final Response mdxQueryResponse = executePost(instance,
				ODATA_QUERY, generateMdxForActiveForm(instance, activeFormRequest));
		if (mdxQueryResponse.isSuccessful()) {
			MdxResponseOData mdxResponseOData = Helper.fromJson(mdxQueryResponse.body().bytes(),
					MdxResponseOData.class);

			logger.debug("mdxResponseOData: " + mdxResponseOData);

			final ActiveFormResponse activeFormResponse = new ActiveFormResponse();
			activeFormResponse.setCube(activeFormRequest.getCube());
			// getAxisData returns null for an axis the response lacks, so columns, rows or titles
			// can each be null.
			activeFormResponse.setColumns(getAxisData(mdxResponseOData, 0));
			activeFormResponse.setRows(getAxisData(mdxResponseOData, 1));
			activeFormResponse.setTitles(getAxisData(mdxResponseOData, 2));
			// Must run after setColumns and setRows, because populateCellData cuts rows by the
			// column count and does nothing when either list is empty.
			populateCellData(activeFormResponse, mdxResponseOData);

			// Deleting the cellset comes last, after every axis and cell value has been copied out
			// of mdxResponseOData.
			deleteCellsets(instance, mdxResponseOData);

			logger.debug("activeFormResponse: " + activeFormResponse);
			return activeFormResponse;
		}
		throw new ApiException(JsonResult.error(mdxQueryResponse.code(), mdxQueryResponse.body().bytes()));
	}

	@SneakyThrows
	protected ActiveFormResponse getActiveFormElementsForRowDimension(final String instance,
	                                                                  final ActiveFormRequest activeFormRequest,
	                                                                  String rowDimension) {
		logger.debug("get ActiveForm Elements For Row Dimension on instance: " + instance + ", activeFormRequest: " + activeFormRequest);
		final Response mdxQueryResponse = executePost(instance, ODATA_QUERY, generateMdxForActiveForm(instance, activeFormRequest));
		if (mdxQueryResponse.isSuccessful()) {
			MdxResponseOData mdxResponseOData = Helper.fromJson(mdxQueryResponse.body().bytes(), MdxResponseOData.class);
			logger.debug("mdxResponseOData: " + mdxResponseOData);

			final ActiveFormResponse activeFormResponse = new ActiveFormResponse();
			activeFormResponse.setCube(activeFormRequest.getCube());
			// Only the row axis is mapped; columns, titles and cell data stay unset, though the
			// full cellset is still fetched and then deleted.
			activeFormResponse.setRows(getAxisData(mdxResponseOData, 1));

			deleteCellsets(instance, mdxResponseOData);

			logger.debug("activeFormResponse: " + activeFormResponse);
			return activeFormResponse;
		}
		throw new ApiException(JsonResult.error(mdxQueryResponse.code(), mdxQueryResponse.body().bytes()));
	}

	/**
	 * Sends caller-supplied MDX unchanged. With no restPath it uses
	 * MdxQueries.mdxAxesMembersCells, otherwise "/ExecuteMDX?" plus the trimmed restPath. The
	 * server body is wrapped in a JsonResult on both success and failure.
	 */
	@SneakyThrows
	protected JsonResult processMdxRequest(final MdxRequest mdxRequest) {
		JsonResult jsonResult = null;
		// A null or empty instance yields a 404 whose text is the localized INSTANCENOTFOUND
		// message followed by the instance value.
		if (mdxRequest.getInstance() != null && mdxRequest.getInstance().length() > 0) {
			final QueryOData queryOData = new QueryOData(mdxRequest.getMdx());
			final Response responseEntity = executePost(mdxRequest.getInstance(), 
					StringUtils.isEmpty(mdxRequest.getRestPath()) ? MdxQueries.mdxAxesMembersCells :
					 "/ExecuteMDX?" + mdxRequest.getRestPath().trim(), queryOData);
			if (responseEntity.isSuccessful()) {
				final AppSetting appSetting = AppSetting.open(request.getServletContext());
				// The body is parsed here only to find the cellset to delete, and only when the
				// application setting asks for deletion.
				if (appSetting.getDeleteCellsets()) {
					final MdxResponseOData mdxResponseOData = Helper.fromJson(responseEntity.body().bytes(),
							MdxResponseOData.class);
					deleteCellsets(mdxRequest.getInstance(), mdxResponseOData);
				}
				jsonResult = JsonResult.success(responseEntity.body().bytes());
			} else {
				jsonResult = JsonResult.error(responseEntity.code(), responseEntity.body().bytes());
			}
		} else {
			jsonResult = JsonResult.error(404,
					MessageBundle.getMessage(request.getServletContext(), "INSTANCENOTFOUND")
							+ mdxRequest.getInstance());
		}
		return jsonResult;
	}

	/**
	 * Splits the flat cell array into rows of columnCount cells in the server's order. With 3
	 * columns and 6 cells, cells 0-2 form the first row and 3-5 the second. Nothing is set when
	 * either axis is null or empty.
	 */
	private void populateCellData(final ActiveFormResponse activeFormResponse,
			final MdxResponseOData mdxResponseOData) {
		if (activeFormResponse.getColumns() == null || activeFormResponse.getColumns().size() <= 0
				|| activeFormResponse.getRows() == null || activeFormResponse.getRows().size() <= 0) {
			return;
		}
		final int columnCount = activeFormResponse.getColumns().size();
		final int rowCount = activeFormResponse.getRows().size();
		logger.debug("table size is " + rowCount + " by " + columnCount);
		List<Cell> eachRow = null;
		final List<List<Cell>> cellRows = new ArrayList<>();
		for (int i = 0; i < mdxResponseOData.getCells().length; i++) {
			if (i == 0 || i % activeFormResponse.getColumns().size() == 0) {
				eachRow = new ArrayList<>();
				cellRows.add(eachRow);
			}
			eachRow.add(mdxResponseOData.getCells()[i]);
		}
		activeFormResponse.setData(cellRows);
	}

	/**
	 * Turns each tuple of one axis into a map from hierarchy name to element, pairing members with
	 * hierarchies by position. Hierarchies [Region, Product] and tuple (North, Bikes) give
	 * {Region: North, Product: Bikes}. Returns null when the response has fewer than axisIndex+1
	 * axes or the axis has no hierarchies.
	 */
	private List<Map<String, ActiveFormElement>> getAxisData(final MdxResponseOData mdxResponseOData,
			int axisIndex) {
		List<Map<String, ActiveFormElement>> axisData = null;
		if (mdxResponseOData.getAxes().length < (axisIndex + 1) || mdxResponseOData.getAxes()[axisIndex].getHierarchies() == null
				|| mdxResponseOData.getAxes()[axisIndex].getHierarchies().length <= 0) {
			return axisData;
		}

		axisData = new ArrayList<>();
		Map<String, ActiveFormElement> axisCoordinate;
		for (final Tuple eachTuple : mdxResponseOData.getAxes()[axisIndex].getTuples()) {
			axisCoordinate = new HashMap<>();
			for (int i = 0; i < eachTuple.getMembers().size(); i++) {
				axisCoordinate.put(mdxResponseOData.getAxes()[axisIndex].getHierarchies()[i].getName(),
						getActiveFormElement(eachTuple.getMembers().get(i).getElement()));
			}
			axisData.add(axisCoordinate);
		}
		return axisData;
	}

	private ActiveFormElement getActiveFormElement(final Element element) {
		final ActiveFormElement activeFormElement = new ActiveFormElement();
		activeFormElement.setKey(element.getName());
		// Keeps only the first letter of the type, so Consolidated becomes C, while the full type
		// string still decides the consolidated flag below.
		activeFormElement.setType(element.getType().substring(0, 1));
		activeFormElement.setIndex(element.getIndex());
		activeFormElement.setLevel(element.getLevel());
		if (element.getType().equalsIgnoreCase(ElementType.Consolidated.toString())) {
			activeFormElement.setConsolidated(true);
		}
		return activeFormElement;
	}

	/**
	 * populate the string buffer with MDX
	 * 
	 * @param tempBuffer
	 * @param dimensionElementConfiguration
	 * @param axis,
	 *            ROWS or COLUMNS
	 */
	private void populateStringBufferWithCrossJoinExpression(final StringBuffer tempBuffer,
			final Map<String, String> dimensionElementConfiguration, final String axis) {
		// Cleared first because the caller reuses one buffer for every axis.
		tempBuffer.delete(0, tempBuffer.length());
		Entry<String, String> eachDimensionConfig;
		for (final Iterator<Entry<String, String>> it = dimensionElementConfiguration.entrySet()
				.iterator(); it.hasNext();) {
			eachDimensionConfig = it.next();
			// Entries with a null or empty value are skipped; each kept entry adds a set followed
			// by "*". For example {Region: North} adds " {[Region].[North]} *", and a value of
			// {[Product].Members} is added as given.
			if (!StringUtils.isEmpty(eachDimensionConfig.getValue())) {
				// a value starting with '{' is used as a set expression as is
				if (eachDimensionConfig.getValue().trim().charAt(0) == '{') {
					tempBuffer.append(" " + eachDimensionConfig.getValue() + " *");
				} else {
					tempBuffer.append(" {[" + escapeMdxName(eachDimensionConfig.getKey()) + "].["
							+ escapeMdxName(eachDimensionConfig.getValue()) + "]} *");
				}
			}
		}
		// Drops the final "*" so the sets read as a crossjoin. With no kept entry the buffer is
		// empty and deleteCharAt throws, which generateMdxForActiveForm catches and logs.
		tempBuffer.deleteCharAt(tempBuffer.length() - 1);
		tempBuffer.append(" ON " + axis);
	}

	/**
	 * Doubles each closing bracket so a name can sit inside [...]; a]b is written as [a]]b]. A
	 * null name is returned as null.
	 */
	private static String escapeMdxName(final String name) {
		return name == null ? null : name.replace("]", "]]");
	}
}
