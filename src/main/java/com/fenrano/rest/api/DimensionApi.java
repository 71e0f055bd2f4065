/*
 * Reads and writes dimension metadata on a remote OData server by building request paths, query
 * strings and MDX, then turns the JSON replies into Element arrays, attribute lists, hierarchies
 * and subsets. getElementsByElementRequest chooses one of three request shapes: a set-expression
 * MDX POST, a cellset MDX POST, or an OData GET on Elements. It then post-processes the rows with
 * addTopLevel, filterElements and constructHierarchy. Attribute, hierarchy and subset lookups are
 * kept in the shared global cache, keyed by instance and normalised names. formulateMdx rewrites
 * drill MDX using parameter splitters that all rely on the bracket counting in updateMdxCharCount.
 */
package com.fenrano.rest.api;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Axis;
import com.fenrano.rest.api.pojo.CubeOData;
import com.fenrano.rest.api.pojo.Dimension;
import com.fenrano.rest.api.pojo.DimensionHierarchyCombinedSubsetsOData;
import com.fenrano.rest.api.pojo.DimensionMdxRequest;
import com.fenrano.rest.api.pojo.DimensionRequest;
import com.fenrano.rest.api.pojo.DimensionSubsetRequest;
import com.fenrano.rest.api.pojo.DimensionsOData;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementAttributeOData;
import com.fenrano.rest.api.pojo.ElementOData;
import com.fenrano.rest.api.pojo.ElementRequest;
import com.fenrano.rest.api.pojo.HierarchiesOData;
import com.fenrano.rest.api.pojo.Hierarchy;
import com.fenrano.rest.api.pojo.MdxCounter;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.QueryOData;
import com.fenrano.rest.api.pojo.Subset;
import com.fenrano.rest.api.pojo.SubsetCreateOrUpdateRequest;
import com.fenrano.rest.api.pojo.SubsetCreateOrUpdateRequestOData;
import com.fenrano.rest.api.pojo.Tuple;
import com.google.common.cache.Cache;
import com.google.gson.JsonElement;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DimensionApi extends TokenActionBase {
	/**
	 * Removes every run of whitespace and lowercases the rest, so "Sales Region" and "salesregion"
	 * compare equal; the MDX filter branch uses it to match requested attribute names to server
	 * attribute names. A null name throws.
	 */
	public static String getCaseAndSpaceInsensitive(String name) {
		return name.replaceAll("\\s+", "").toLowerCase();
	}

	private final Logger logger = LogManager.getLogger("DimensionActionBase");
	/**
	 * Appended to every element GET; attributesSelect is added directly after it, so that value
	 * must be empty or begin with a comma.
	 */
	private final String ELEMENT_SELECT_ESSENTIALS = "$select=UniqueName,Name,Type,Index,Level";
	/**
	 * The two drill function names; formulateMdx maps each one to the other to find an opposite
	 * drill already present in the MDX.
	 */
	private final String DRILL_COLLAPSE = "DRILLUPMEMBER";
	private final String DRILL_EXPAND = "DRILLDOWNMEMBER";

	/**
	 * Returns the elements a request describes. The request's fields select either a direct OData
	 * read of Elements or an MDX query. MDX results are mapped back to Element objects, and
	 * attribute values are read from the returned cells. Every path then computes topLevel, and
	 * may filter in memory and nest the elements into a tree. A failed server reply becomes an
	 * ApiException carrying the server's status and body. An empty or missing result gives an
	 * empty array, never null.
	 */
	@SneakyThrows
	protected Element[] getElementsByElementRequest(ElementRequest elementRequest) {
		Element[] returnValue = null;

		String[] attributes = null;
		boolean useAttributes = false;
		boolean allAttributes = false;

		String attributesSelect = "";
		String elementsPath = "";

		// Together these flags pick the endpoint: useMdxOnSet posts to ExecuteMDXSetExpression,
		// useMdxResponse posts to ExecuteMDX, and with neither set a GET is issued on the built
		// path.
		boolean useMdxOnSet = false;
		boolean filterAfterQuery = false;
		boolean singleElement = false;
		boolean useMdxResponse = false;

		QueryOData queryBody = null;
		String cubeName = null;

		boolean hasAttribute = false;
		// The attribute list is always fetched (usually from cache). A non-empty list means MDX
		// can be run against the dimension's element-attributes cube, so no data cube has to be
		// looked up.
		List<Map<String, JsonElement>> elemAttributes = getDimensionAttributes(elementRequest.getInstance(),
				elementRequest.getDimension(), elementRequest.getHierarchy());

		if (elemAttributes != null && !elemAttributes.isEmpty())

			hasAttribute = true;

		// An explicit attribute list takes priority. Without one, a subset's alias, if it has one,
		// becomes the single attribute to return.
		if (!StringUtils.isEmpty(elementRequest.getAttribute()))
			attributes = CanvasSecurityUtils.parseElements(elementRequest.getAttribute());
		else if (!StringUtils.isEmpty(elementRequest.getSubset())) {
			String subsetAlias = getSubsetAlias(elementRequest.getInstance(), elementRequest.getDimension(),
					elementRequest.getSubset());
			if (!StringUtils.isEmpty(subsetAlias))
				attributes = new String[] { subsetAlias };
		}

		if (attributes != null && attributes.length > 0) {
			useAttributes = true;
			// "*" means every attribute: the Attributes property is selected and the array is
			// replaced by all attribute names from the server. If the server lists none, the array
			// stays {"*"}.
			if (attributes[0].equals("*")) {
				allAttributes = true;
				attributesSelect = ",Attributes";
				if (elemAttributes != null && elemAttributes.size() > 0) {
					attributes = new String[elemAttributes.size()];
					int i = 0;
					for (Map<String, JsonElement> entry : elemAttributes) {
						attributes[i++] = entry.get("Name").getAsString();
					}
				}
			}
		}

		// MDX Overrides element drilling and attribute/metadata drilling
		if (StringUtils.isNotEmpty(elementRequest.getMdx()) && !hasAttribute) {
			// Request MDX is used as given only when the dimension has no attributes. Newer
			// servers can evaluate the set directly. Older ones need the MDX run inside a cube, so
			// the first cube using the dimension is taken, and a 400 is raised if there is none.
			if (isAtLeastPA_2_0_3(elementRequest.getInstance())) {
				// PA 2.0.3 onwards supports ExecuteMDXSetExpression
				useMdxOnSet = true;
			} else {
				// Get Cube attached to dimension
				List<CubeOData> cubes = getCubesUsedWithDimension(elementRequest.getInstance(),
						elementRequest.getDimension());
				if (cubes != null && !cubes.isEmpty()) {
					cubeName = cubes.get(0).getName();
				} else {
					throw new ApiException(JsonResult
							.error(HttpURLConnection.HTTP_BAD_REQUEST,
									"Unable to execute MDX. Missing cubes that is using '" + elementRequest.getDimension()
											+ "'."));
				}
			}
		}

		String sequence = null;

		// The set-expression reply carries only tuples, so member name, level, weight, element
		// type and the parent's unique name are all requested through nested $expand clauses.
		if (useMdxOnSet) {
			sequence = "$expand=Tuples($select=Members;$expand=Members($select=Name,UniqueName,Parent,Weight;$expand=Level($select=Number);$expand=Element($select=Type,Index,Level);$expand=Parent($select=UniqueName;$expand=Element($select=Name,UniqueName))))";
			queryBody = new QueryOData(elementRequest.getMdx());
		} else if ((!hasAttribute && StringUtils.isEmpty(cubeName)) || (StringUtils.isEmpty(elementRequest.getMdx())
				&& !elementRequest.isShowHierarchy() && (!useAttributes || allAttributes))

		) // getting element nodes
		{

			// The OData branch runs when no cube or attribute cube exists for MDX, or for a plain
			// listing that has no MDX, no tree and either no attributes or all of them. Single
			// quotes are doubled for OData literals, so O'Neil becomes O''Neil.
			String initialHierarchyPath = "/Dimensions('" + escapeQuotes(elementRequest.getDimension()) + "')/Hierarchies('"
					+ escapeQuotes(elementRequest.getHierarchy()) + "')";
			if (!StringUtils.isEmpty(elementRequest.getSubset()))
				initialHierarchyPath = initialHierarchyPath + "/Subsets('" + escapeQuotes(elementRequest.getSubset().trim()) + "')";

			// elementsPath is kept apart from sequence. It is the GET that appendDefaultElement
			// uses to fetch a default element missing from the result, and it only addresses one
			// element when a default element is given.
			elementsPath = initialHierarchyPath + "/Elements";
			sequence = elementsPath;
			if (!StringUtils.isEmpty(elementRequest.getDefaultElement())) {
				elementsPath = elementsPath + "('" + escapeQuotes(elementRequest.getDefaultElement().trim()) + "')";
				elementsPath = elementsPath + "?" + ELEMENT_SELECT_ESSENTIALS + attributesSelect;
			}
			// Addressing one element by key makes the server return a single entity rather than a
			// value collection, so the reply is parsed differently further down.
			if (!StringUtils.isEmpty(elementRequest.getElement())) {
				sequence = sequence + "('" + escapeQuotes(elementRequest.getElement().trim()) + "')";
				singleElement = true;
			}

			// Parents are expanded unless a flat elements-only list is asked for, because
			// addTopLevel and constructHierarchy work from each element's parent links.
			if (elementRequest.isElementsOnly() && !elementRequest.isShowHierarchy())
				sequence = sequence + "?" + ELEMENT_SELECT_ESSENTIALS + attributesSelect;
			else
				sequence = sequence + "?" + ELEMENT_SELECT_ESSENTIALS + attributesSelect + "&$expand=Parents($select=Name,UniqueName)";

			// With every attribute selected, no server-side filter is built; the name and
			// attribute match is applied afterwards by filterElements over the returned attribute
			// values.
			if (!allAttributes) {
				sequence = sequence + getODataFilter(elementRequest, attributes);
				elementsPath = elementsPath + getODataFilter(elementRequest, attributes);
			} else
				filterAfterQuery = true;

			// A batch size of 0 or 1 means no limit; larger values cap the row count with $top.
			if (elementRequest != null && elementRequest.getBatchSize() > 1) {
				sequence = sequence + "&$top=" + elementRequest.getBatchSize();
				elementsPath = elementsPath + "&$top=" + elementRequest.getBatchSize();
			}

		} else // MDX
		{
			useMdxResponse = true;

			// The hierarchy qualifier is added only when the hierarchy differs from the dimension,
			// ignoring case. Dimension Region with hierarchy Region yields "[Region]", while
			// hierarchy Alt yields "[Region].[Alt]".
			String hierarchy = "";
			if (!StringUtils.isEmpty(elementRequest.getHierarchy()) && !elementRequest.getHierarchy()
					.equalsIgnoreCase(elementRequest.getDimension()))
				hierarchy = ".[" + escapeName(elementRequest.getHierarchy()) + "]";

			String mdx = "";

			// The source set is chosen in this order: explicit MDX, then a single element, then a
			// named subset, then all members of the hierarchy (when the server supports
			// hierarchies and one is named), and finally all members of the dimension.
			if (!StringUtils.isEmpty(elementRequest.getMdx()))
				mdx = elementRequest.getMdx().trim();
			else if (StringUtils.isNotEmpty(elementRequest.getElement()))
				mdx = "{[" + escapeName(elementRequest.getDimension()) + "]" + hierarchy + ".["
						+ escapeName(elementRequest.getElement()) + "]}";
			else if (!StringUtils.isEmpty(elementRequest.getSubset()))
				mdx = "{TM1SubsetToSet([" + escapeName(elementRequest.getDimension()) + "]" + hierarchy + ", '"
						+ escapeName(elementRequest.getSubset()) + "')}";
			else if (isAtLeastPA(elementRequest.getInstance()) && StringUtils.isNotEmpty(elementRequest.getHierarchy()))
				mdx = "{TM1SubsetAll([" + escapeName(elementRequest.getDimension()) + "]" + hierarchy + ")}";
			else
				mdx = "{TM1SubsetAll([" + escapeName(elementRequest.getDimension()) + "])}";

			// Keeps members whose lowercased name contains the lowercased filter text. Each
			// requested non-numeric attribute adds an OR clause on that attribute's value. Numeric
			// attributes count as found but add no clause. A name matching no server attribute
			// raises a 400.
			if (!StringUtils.isEmpty(elementRequest.getFilter())) {
				StringBuilder filter = new StringBuilder();
				filter.append(
						"InStr(LCase([" + escapeName(elementRequest.getDimension()) + "]" + hierarchy + ".CurrentMember.Name), '"
								+ escapeQuotes(elementRequest.getFilter().toLowerCase()) + "') > 0");
				if (attributes != null && attributes.length > 0) {
					for (String attribute : attributes) {
						boolean found = false;
						for (Map<String, JsonElement> elemAtt : elemAttributes) {
							String elemAttName = elemAtt.get("Name").getAsString();
							if (getCaseAndSpaceInsensitive(elemAttName).equals(getCaseAndSpaceInsensitive(attribute))) {
								String elemAttType = elemAtt.get("Type").getAsString();
								if (!elemAttType.equalsIgnoreCase("Numeric"))
									filter.append(" OR InStr(LCase([" + escapeName(elementRequest.getDimension())
											+ "]" + hierarchy + ".[" + escapeName(attribute) + "]), '"
											+ escapeQuotes(elementRequest.getFilter().toLowerCase()) + "') > 0");
								found = true;
							}
						}
						if (!found)
							throw new ApiException(JsonResult.error(HttpURLConnection.HTTP_BAD_REQUEST,
									"Could not find attribute " + attribute + " in dimension "
											+ elementRequest.getDimension()));
					}
				}
				mdx = "{FILTER(" + mdx + ", " + filter.toString() + ")}";
			}

			// HEAD keeps the first batchSize members of the set, the MDX counterpart of $top in
			// the OData branch.
			if (elementRequest != null && elementRequest.getBatchSize() > 1) {
				mdx = "{HEAD(" + mdx + ", " + elementRequest.getBatchSize() + ")}";
			}

			// Elements go on columns and requested attributes go on rows. With no attributes, or
			// with all of them, the rows set is "{}" and the cellset has no values to read.
			mdx = "SELECT " + mdx + " ON COLUMNS, ";

			StringBuilder aliasBody = new StringBuilder();
			// For attributes Alias and Code on dimension Region, the rows become
			// "{[}ElementAttributes_Region].[Alias], [}ElementAttributes_Region].[Code]} ON ROWS
			// ".
			if (useAttributes && !allAttributes) {
				boolean topLevel = false;
				for (String attr : attributes) {
					if (topLevel)
						aliasBody.append(", ");
					aliasBody.append("[}ElementAttributes_" + escapeName(elementRequest.getDimension()) + "].[" + escapeName(attr) + "]");
					topLevel = true;
				}
			}
			String mdxAlias = "{" + aliasBody.toString() + "} ON ROWS ";
			String mdxOnDimension = "";
			// cubeName is always set when hasAttribute is false here, because that case with no
			// cube was already sent to the OData branch.
			if(hasAttribute) {
				mdxOnDimension = " FROM [}ElementAttributes_" + escapeName(elementRequest.getDimension()) + "]";
			} else {
				mdxOnDimension = " FROM [" + escapeName(cubeName) + "]";
			}
			
			mdx = mdx + mdxAlias + mdxOnDimension;
			queryBody = new QueryOData(mdx);

			// Attributes are expanded inside each element only when all of them are wanted;
			// otherwise only the cell values are fetched and read later by position.
			if (allAttributes)
				sequence = "$expand=Axes($select=Tuples;$expand=Tuples($select=Members;$expand=Members($select=Name,UniqueName,Parent,Weight;$expand=Level($select=Number);$expand=Element($select=Type,Index,Level,Attributes);$expand=Parent($select=UniqueName;$expand=Element($select=Name,UniqueName))))),Cells($select=Value)";
			else
				sequence = "$expand=Axes($select=Tuples;$expand=Tuples($select=Members;$expand=Members($select=Name,UniqueName,Parent,Weight;$expand=Level($select=Number);$expand=Element($select=Type,Index,Level);$expand=Parent($select=UniqueName;$expand=Element($select=Name,UniqueName))))),Cells($select=Value)";
		}

		Response response = null;

		if (useMdxOnSet)
			response = executePost(elementRequest.getInstance(), "/ExecuteMDXSetExpression?" + sequence, queryBody);
		else if (useMdxResponse)
			response = executePost(elementRequest.getInstance(), "/ExecuteMDX?" + sequence, queryBody);
		else
			response = executeGet(elementRequest.getInstance(), sequence);

		if (response.isSuccessful()) {
			if (!useMdxOnSet && !useMdxResponse)  {
				if (singleElement)
					returnValue = new Element[] {
							Helper.fromJson(response.body().bytes(), Element.class)
					};
				else {
					ElementOData resultSet = Helper.fromJson(response.body().bytes(), ElementOData.class);
					returnValue = appendDefaultElement(elementRequest, resultSet.getValue(), elementsPath);
				}
			}
			else // MDXSet
			{
				MdxResponseOData mdxResponse = null;

				Axis axes;
				// The set endpoint returns one axis body directly. A full cellset is deleted on
				// the server right after it is parsed, and its first axis holds the element
				// members.
				if (useMdxOnSet)
					axes = Helper.fromJson(response.body().bytes(), Axis.class);
				else {
					mdxResponse = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
					deleteCellsets(elementRequest.getInstance(), mdxResponse);
					axes = mdxResponse.getAxes()[0];
				}

				if (axes.getTuples() != null) {
					returnValue = new Element[axes.getTuples().length];
					int i = 0;
					// Only the first member of each tuple is used. Its element takes the member's
					// name, unique name, level and weight, and the member's parent, if any,
					// becomes the element's only parent.
					for (Tuple elem : axes.getTuples()) {
						Element newElem = elem.getMembers().get(0).getElement();
						newElem.setName(elem.getMembers().get(0).getName());
						newElem.setUniqueName(elem.getMembers().get(0).getUniqueName());
						newElem.setMemberLevel(elem.getMembers().get(0).getLevel());
						newElem.setWeight(elem.getMembers().get(0).getWeight());
						returnValue[i] = newElem;
						if (elem.getMembers().get(0).getParent() != null) {
							ArrayList<Element> parents = new ArrayList<Element>();
							parents.add(elem.getMembers().get(0).getParent().getElement());
							returnValue[i].setParents(parents);
						}
						i++;
					}
				}

				// Cells are ordered with columns varying fastest, so attributes form the outer
				// loop and elements the inner one. With 2 attributes and 3 elements, cells 0 to 2
				// hold the first attribute of each element and cells 3 to 5 the second.
				if (useMdxResponse && useAttributes && !allAttributes) {
					int cellIndex = 0;

					// populate attributes
					for (String attr : attributes) {
						for (Element elem : returnValue) {
							if (elem.getAttributes() == null)
								elem.setAttributes(new LinkedHashMap<String, JsonElement>());

							elem.getAttributes().put(attr, mdxResponse.getCells()[cellIndex].getValue());
							cellIndex++;
						}
					}
				}
			}
		} else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}

		// topLevel is computed over the full result before filtering, so filtered elements keep
		// the depth they had in the unfiltered set.
		if (returnValue != null && returnValue.length > 0) {
			addTopLevel(returnValue);

			if (filterAfterQuery && elementRequest.getFilter() != null
					&& elementRequest.getFilter().trim().length() > 0)
				returnValue = filterElements(returnValue, elementRequest.getFilter().trim());

			if (elementRequest.isShowHierarchy())
				returnValue = constructHierarchy(elementRequest.getInstance(), elementRequest.getDimension(),
						returnValue);
		} else
			returnValue = new Element[0];

		return returnValue;
	}

	/**
	 * Returns the element attribute definitions (maps holding at least Name and Type) for a
	 * dimension, caching the list in the global cache. A missing hierarchy defaults to the
	 * dimension name. The key holds only the instance and the normalised dimension, so all
	 * hierarchies of a dimension share one cached entry.
	 */
	@SneakyThrows
	protected List<Map<String, JsonElement>> getDimensionAttributes(String instance,
			String dimension, String hierarchy) {
		if (StringUtils.isEmpty(hierarchy))
			hierarchy = dimension;

		Cache<Object, Object> cache = getCacheGlobal();

		String sequence = "/Dimensions('" + escapeQuotes(dimension) + "')/Hierarchies('" + escapeQuotes(hierarchy)
				+ "')/ElementAttributes";
		String key = "ATTRIBUTES-" + instance.toLowerCase() + "-" + caseAndSpaceInsensitive(dimension);

		List<Map<String, JsonElement>> attributes = (List<Map<String, JsonElement>>) cache.getIfPresent(key);

		if (attributes != null) {
			return attributes;
		}

		Response response = executeGet(instance, sequence);

		if (response.isSuccessful()) {
			ElementAttributeOData attrOData = Helper.fromJson(response.body().bytes(), ElementAttributeOData.class);
			cache.put(key, attrOData.getValue());

			return attrOData.getValue();
		} else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}
	}

	/**
	 * Returns one hierarchy and caches it. Its key adds the hierarchy segment to the same
	 * "HIERARCHIES-" prefix that getDimensionHierarchies uses for whole lists. The name is trimmed
	 * in the URL but not in the key.
	 */
	@SneakyThrows
	protected Hierarchy getDimensionHierarchy(String instance, String dimension,String hierarchy) {
		Cache<Object, Object> cache = getCacheGlobal();

		String key = "HIERARCHIES-" + instance.toLowerCase() + "-" + caseAndSpaceInsensitive(dimension) + "-"
				+ caseAndSpaceInsensitive(hierarchy);

		Hierarchy returnValue = (Hierarchy) cache.getIfPresent(key);

		if (returnValue != null) {
			return returnValue;
		}

		String sequence = "/Dimensions('" + escapeQuotes(dimension) + "')/Hierarchies('" + escapeQuotes(hierarchy.trim())
				+ "')";
		Response response = executeGet(instance, sequence);
		if (response.isSuccessful()) {
			Hierarchy ret = Helper.fromJson(response.body().bytes(), Hierarchy.class);
			cache.put(key, ret);
			return ret;
		} else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}
	}

	/**
	 * Returns the public subsets of a hierarchy, followed by its private ones when requested, each
	 * with a count of its elements. The private flag is part of the cache key. forceUpdateCache
	 * skips only the cache read; the fresh list still replaces the cached one.
	 */
	@SneakyThrows
	protected List<Subset> getDimensionSubsets(DimensionSubsetRequest dimensionSubsetRequest) {
		Cache<Object, Object> cache = getCacheGlobal();

		String key = "SUBSETS-" + dimensionSubsetRequest.getInstance().toLowerCase() + "-"
				+ caseAndSpaceInsensitive(dimensionSubsetRequest.getDimension()) + "-"
				+ caseAndSpaceInsensitive(dimensionSubsetRequest.getHierarchy()) + "-"
				+ dimensionSubsetRequest.isIncludePrivateObjects();

		if (!dimensionSubsetRequest.isForceUpdateCache()) {
			List<Subset> subsets = (List<Subset>) cache.getIfPresent(key);

			if (subsets != null) {
				return subsets;
			}
		}

		String sequence = "/Dimensions('" + escapeQuotes(StringUtils.trim(dimensionSubsetRequest.getDimension()))
				+ "')/Hierarchies('" + escapeQuotes(StringUtils.trim(dimensionSubsetRequest.getHierarchy()))
				+ "')?$expand=Subsets($select=Name,Alias,UniqueName,Expression,Hierarchy,Elements;$expand=Elements/$count)";
		if (dimensionSubsetRequest.isIncludePrivateObjects())
			sequence += ",PrivateSubsets($select=Name,Alias,UniqueName,Expression,Hierarchy,Elements;$expand=Elements/$count)";
		Response response = executeGet(dimensionSubsetRequest.getInstance(), sequence);

		if (response.isSuccessful()) {
			DimensionHierarchyCombinedSubsetsOData subsetOdata = Helper.fromJson(response.body().bytes(),
					DimensionHierarchyCombinedSubsetsOData.class);
			List<Subset> subsetList = new ArrayList<Subset>();
			if (subsetOdata.getSubsets() != null && !subsetOdata.getSubsets().isEmpty())
				subsetList.addAll(subsetOdata.getSubsets());
			if (subsetOdata.getPrivateSubsets() != null && !subsetOdata.getPrivateSubsets().isEmpty()) {
				subsetList.addAll(subsetOdata.getPrivateSubsets());
			}
			cache.put(key, subsetList);
			return subsetList;
		}
		String error = response.body().string();
		throw new ApiException(JsonResult.error(response.code(), error));
	}

	/**
	 * Returns every hierarchy of a dimension and caches the list under a key made from the
	 * instance and the normalised dimension only.
	 */
	@SneakyThrows
	protected List<Hierarchy> getDimensionHierarchies(String instance, String dimension) {
		Cache<Object, Object> cache = getCacheGlobal();

		String key = "HIERARCHIES-" + instance.toLowerCase() + "-" + caseAndSpaceInsensitive(dimension);

		List<Hierarchy> hierarchyList = (List<Hierarchy>) cache.getIfPresent(key);

		if (hierarchyList != null) {
			return hierarchyList;
		}

		String sequence = "/Dimensions('" + escapeQuotes(dimension) + "')/Hierarchies";
		Response response = executeGet(instance, sequence);
		if (response.isSuccessful()) {
			HierarchiesOData ret = Helper.fromJson(response.body().bytes(), HierarchiesOData.class);
			hierarchyList = ret.getValue();
			cache.put(key, hierarchyList);
			return hierarchyList;
		} else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}
	}

	/**
	 * Creates or replaces a subset. A non-empty element list makes a static subset of element
	 * references; otherwise the MDX becomes the subset's expression. The alias is set in both
	 * cases. An existing subset is patched and a new one is posted to the Subsets collection.
	 */
	protected JsonResult createOrUpdateSubset(SubsetCreateOrUpdateRequest subsetCreateOrUpdateRequest)
			throws ApiException {
		SubsetCreateOrUpdateRequestOData subset = new SubsetCreateOrUpdateRequestOData(
				subsetCreateOrUpdateRequest.getName());
		if (subsetCreateOrUpdateRequest.getElementsOrAliases() != null
				&& !subsetCreateOrUpdateRequest.getElementsOrAliases().isEmpty()) {
			subset.setElementReferences(new ArrayList<String>());
			for (String elem : subsetCreateOrUpdateRequest.getElementsOrAliases())
				subset.getElementReferences()
						.add("Dimensions('" + escapeJson(subsetCreateOrUpdateRequest.getDimension())
								+ "')/Hierarchies('" + escapeJson(subsetCreateOrUpdateRequest.getHierarchy())
								+ "')/Elements('" + escapeJson(elem) + "')");
		} else {
			subset.setExpression(subsetCreateOrUpdateRequest.getMdx());
		}

		subset.setAlias(subsetCreateOrUpdateRequest.getAlias());

		Response response = null;

		if (subsetExists(subsetCreateOrUpdateRequest.getInstance(), subsetCreateOrUpdateRequest.getDimension(),
				subsetCreateOrUpdateRequest.getHierarchy(), subsetCreateOrUpdateRequest.getName())) {
			// An existing subset receiving element references is first patched to the empty
			// expression "{}", and only after that succeeds is it patched with the references. A
			// failed clear stops the update with the server's error.
			if (subsetCreateOrUpdateRequest.getElementsOrAliases() != null
					&& !subsetCreateOrUpdateRequest.getElementsOrAliases().isEmpty()) {
				SubsetCreateOrUpdateRequestOData clearSubset = new SubsetCreateOrUpdateRequestOData(
						subsetCreateOrUpdateRequest.getName());
				clearSubset.setExpression("{}");
				Response clearResponse = executePatch(subsetCreateOrUpdateRequest.getInstance(), "/Dimensions('"
						+ escapeQuotes(subsetCreateOrUpdateRequest.getDimension()) + "')/Hierarchies('"
						+ escapeQuotes(subsetCreateOrUpdateRequest.getHierarchy()) + "')/Subsets('"
						+ escapeQuotes(subsetCreateOrUpdateRequest.getName()) + "')", clearSubset);
				if (clearResponse.isSuccessful()) {
					response = executePatch(subsetCreateOrUpdateRequest.getInstance(), "/Dimensions('"
							+ escapeQuotes(subsetCreateOrUpdateRequest.getDimension()) + "')/Hierarchies('"
							+ escapeQuotes(subsetCreateOrUpdateRequest.getHierarchy()) + "')/Subsets('"
							+ escapeQuotes(subsetCreateOrUpdateRequest.getName()) + "')", subset);
				} else {
					throw new ApiException(JsonResult.error(clearResponse.code(), clearResponse.body().string()));
				}
			} else {
				response = executePatch(subsetCreateOrUpdateRequest.getInstance(), "/Dimensions('"
						+ escapeQuotes(subsetCreateOrUpdateRequest.getDimension()) + "')/Hierarchies('"
						+ escapeQuotes(subsetCreateOrUpdateRequest.getHierarchy()) + "')/Subsets('"
						+ escapeQuotes(subsetCreateOrUpdateRequest.getName()) + "')", subset);
			}
		} else {
			response = executePost(subsetCreateOrUpdateRequest.getInstance(), "/Dimensions('"
					+ escapeQuotes(subsetCreateOrUpdateRequest.getDimension()) + "')/Hierarchies('"
					+ escapeQuotes(subsetCreateOrUpdateRequest.getHierarchy()) + "')/Subsets", subset);
		}

		if (response.isSuccessful())
			return JsonResult.success(response.code());
		else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}

	}

	/**
	 * Checks that the subset exists before deleting it, so an absent subset gives a 404 with a
	 * readable message rather than the server's own reply.
	 */
	protected JsonResult deleteSubset(String instance, String dimension, String hierarchy, String subset)
			throws ApiException {
		if (subsetExists(instance, dimension, hierarchy, subset)) {
			Response response = executeDelete(instance, "/Dimensions('" + escapeQuotes(dimension) + "')/Hierarchies('"
					+ escapeQuotes(hierarchy) + "')/Subsets('" + escapeQuotes(subset) + "')");
			if (response.isSuccessful())
				return JsonResult.success(response.code());
			else {
				String error = response.body().string();
				throw new ApiException(JsonResult.error(response.code(), error));
			}
		} else
			throw new ApiException(JsonResult.error(HttpURLConnection.HTTP_NOT_FOUND, "Subset[" + subset + "] does not exist."));
	}

	/**
	 * Builds the query string for the Dimensions collection. nameOnly keeps just names and
	 * hierarchy names. A caller-supplied OData query replaces the whole string, select and expand
	 * included. Otherwise the name filter and the control-dimension exclusion (names starting with
	 * "}") are joined with "and".
	 */
	private String getDimensionServerQuery(DimensionRequest dimensionRequest) {
		String sequence;

		if (dimensionRequest.isNameOnly())
			sequence = "$select=Name,DefaultHierarchy,Hierarchies&$expand=DefaultHierarchy($select=Name),Hierarchies($select=Name)";
		else
			sequence = "$select=Name,UniqueName,Attributes,DefaultHierarchy,Hierarchies&$expand=DefaultHierarchy,Hierarchies";

		if (StringUtils.isNotEmpty(dimensionRequest.getOdataQuery()))
			sequence = dimensionRequest.getOdataQuery();
		else if (StringUtils.isNotEmpty(dimensionRequest.getDimensionFilter())) {
			sequence += "&$filter=contains(tolower(Name), '"
					+ escapeQuotes(dimensionRequest.getDimensionFilter().trim().toLowerCase()) + "')";
			if (dimensionRequest.isExcludeControlDimensions())
				sequence += " and (startswith(Name,'}') eq false)";
		} else if (dimensionRequest.isExcludeControlDimensions())
			sequence += "&$filter=(startswith(Name,'}') eq false)";

		return sequence;
	}

	/**
	 * Returns the raw JSON body unparsed, for callers that pass the server reply through as it is.
	 */
	protected byte[] getServerDimensionsByCustomQuery(DimensionRequest dimensionRequest) throws ApiException {

		String sequence = "/Dimensions?" + getDimensionServerQuery(dimensionRequest);

		Response response = executeGet(dimensionRequest.getInstance(), sequence);

		if (response.isSuccessful()) {
			return response.body().bytes();
		} else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}
	}

	@SneakyThrows
	protected List<Dimension> getServerDimensions(DimensionRequest dimensionRequest) throws ApiException {
		String sequence = "/Dimensions?" + getDimensionServerQuery(dimensionRequest);

		Response response = executeGet(dimensionRequest.getInstance(), sequence);

		if (response.isSuccessful()) {
			DimensionsOData returnValue = Helper.fromJson(response.body().bytes(), DimensionsOData.class);
			return returnValue.getValue();
		} else {
			String error = response.body().string();
			throw new ApiException(JsonResult.error(response.code(), error));
		}
	}

	/**
	 * Advances bracket state for the character at index i. Square-bracket depth is capped at 1,
	 * and a "]" next to another "]" leaves it unchanged, so "]]" inside a name does not close it.
	 * Braces and parentheses inside square brackets are ignored. A comma marks a new parameter
	 * only when no square or curly bracket is open; parenthesis depth is not checked.
	 */
	private void updateMdxCharCount(MdxCounter mdxCounter, int i) {
		if (mdxCounter.Mdx.charAt(i) == '[') {
			mdxCounter.SquareBracketCounter++;
			if (mdxCounter.SquareBracketCounter == 2)
				mdxCounter.SquareBracketCounter--;
		} else if (mdxCounter.Mdx.charAt(i) == ']') {
			mdxCounter.SquareBracketCounter--;
			if (i - 1 >= 0 && mdxCounter.Mdx.charAt(i - 1) == ']'
					|| i + 1 < mdxCounter.Mdx.length() && mdxCounter.Mdx.charAt(i + 1) == ']')
				mdxCounter.SquareBracketCounter++;
		} else if (mdxCounter.Mdx.charAt(i) == '{') {
			mdxCounter.CurlyBracketCounter++;
			if (mdxCounter.SquareBracketCounter > 0)
				mdxCounter.CurlyBracketCounter--;
		} else if (mdxCounter.Mdx.charAt(i) == '}') {
			mdxCounter.CurlyBracketCounter--;
			if (mdxCounter.SquareBracketCounter > 0)
				mdxCounter.CurlyBracketCounter++;
		} else if (mdxCounter.Mdx.charAt(i) == '(') {
			mdxCounter.ParenthesisCounter++;
			if (mdxCounter.SquareBracketCounter > 0)
				mdxCounter.ParenthesisCounter--;
		} else if (mdxCounter.Mdx.charAt(i) == ')') {
			mdxCounter.ParenthesisCounter--;
			if (mdxCounter.SquareBracketCounter > 0)
				mdxCounter.ParenthesisCounter++;
		} else if (mdxCounter.Mdx.charAt(i) == ',') {
			if (mdxCounter.SquareBracketCounter == 0 && mdxCounter.CurlyBracketCounter == 0)
				mdxCounter.NewParameterStart = true;
		}
	}

	/**
	 * Copies from the first "(" after drillActionStartIndex up to, but not including, the matching
	 * ")", drops the opening "(", then splits at top-level commas. "{DRILLDOWNMEMBER({[D].[A]},
	 * {[D].[B]})}" gives "{[D].[A]}" and " {[D].[B]}", keeping the leading space.
	 */
	private List<String> extractDrillActionParameterSet(String mdx, String drillAction, int drillActionStartIndex) {
		// Extract MDX Parameters
		MdxCounter mdxActionCounter = new MdxCounter(mdx);
		StringBuffer actionBuf = new StringBuffer();
		int startingParam = mdx.indexOf('(', drillActionStartIndex);

		int i;

		for (i = startingParam; i < mdx.length(); i++) {
			updateMdxCharCount(mdxActionCounter, i);
			if (mdxActionCounter.ParenthesisCounter == 0)
				break;
			actionBuf.append(mdx.charAt(i));
		}

		// Delete First Parenthesis for Loop usage below in each parameter extraction
		actionBuf.deleteCharAt(0);

		List<String> parameters = new ArrayList<String>();
		StringBuilder parameter = new StringBuilder();

		// Reset counter for parameter extraction
		mdxActionCounter.resetCounter();
		mdxActionCounter.Mdx = actionBuf.toString();
		mdxActionCounter.NewParameterStart = false;

		// extract Parameters of Expand or Collapse
		for (i = 0; i < actionBuf.length(); i++) {
			updateMdxCharCount(mdxActionCounter, i);
			if (mdxActionCounter.NewParameterStart) {
				// Parameter extracted
				parameters.add(parameter.toString());
				// Reset parameter builder and counters
				parameter.delete(0, parameter.length());
				mdxActionCounter.NewParameterStart = false;
			} else {
				parameter.append(actionBuf.charAt(i));
			}
		}

		if (parameter.length() > 0) {
			// Last parameter
			parameters.add(parameter.toString());
		}

		return parameters;
	}

	/**
	 * Strips the first and last characters (the braces), then returns the text before the
	 * position-th top-level comma. "{[D].[A],[D].[B]}" with position 1 gives "[D].[A]". When the
	 * set has fewer commas than that, the last member is returned.
	 */
	private String extractNthElementFromSet(String mdxSet, int position) // starts with 1
	{
		mdxSet = mdxSet.substring(1, mdxSet.length() - 1); // Remove Curly Braces
		MdxCounter mdxActionCounter = new MdxCounter(mdxSet);

		mdxActionCounter.NewParameterStart = false;
		mdxActionCounter.Mdx = mdxSet;

		StringBuilder parameter = new StringBuilder();
		int counter = 0;

		for (int i = 0; i < mdxSet.length(); i++) {
			updateMdxCharCount(mdxActionCounter, i);
			if (mdxActionCounter.NewParameterStart) {
				// Parameter extracted
				counter++;

				if (counter == position) {
					break;
				} else
					parameter.delete(0, parameter.length());
			} else {
				parameter.append(mdxSet.charAt(i));
			}
		}

		return parameter.toString();
	}

	/**
	 * Splits the contents of a braced set at top-level commas, using the same bracket rules as the
	 * drill extractor, and adds the trailing member after the loop.
	 */
	private List<String> extractParametersOfSet(String mdxSet)
	{
		mdxSet = mdxSet.substring(1, mdxSet.length() - 1); // Remove Curly Braces
		List<String> parameters = new ArrayList<String>();

		MdxCounter mdxActionCounter = new MdxCounter(mdxSet);

		mdxActionCounter.NewParameterStart = false;
		mdxActionCounter.Mdx = mdxSet;

		StringBuilder parameter = new StringBuilder();

		for (int i = 0; i < mdxSet.length(); i++) {
			updateMdxCharCount(mdxActionCounter, i);
			if (mdxActionCounter.NewParameterStart) {
				// Parameter extracted
				parameters.add(parameter.toString());
				parameter.delete(0, parameter.length());
			} else
				parameter.append(mdxSet.charAt(i));
		}

		if (parameter.length() > 0)
			parameters.add(parameter.toString());

		return parameters;
	}

	/**
	 * By default wraps the current MDX in the requested drill on the clicked member: "{[D].[A]}"
	 * with DRILLDOWNMEMBER on "[D].[B]" gives "{DRILLDOWNMEMBER({[D].[A]},{[D].[B]})}". The two
	 * scenarios below may replace this with an in-place edit of the existing drill instead.
	 */
	protected String formulateMdx(DimensionMdxRequest dimensionMdxRequest) {
		String finalMdx = "{" + dimensionMdxRequest.getDrillAction() + "(" + dimensionMdxRequest.getMdx() + ",{"
				+ dimensionMdxRequest.getUniqueName() + "})}";
		String lowermdx = dimensionMdxRequest.getMdx().toLowerCase();
		String nospacemdx = lowermdx.replace(" ", "");
		String lowerAction = dimensionMdxRequest.getDrillAction().toLowerCase();
		String otherAction = null;

		// The drill action must be one of the two constants; any other value leaves otherAction
		// null and the next line throws.
		if (StringUtils.equalsIgnoreCase(lowerAction, DRILL_COLLAPSE)) {
			otherAction = DRILL_EXPAND;
		} else if (StringUtils.equalsIgnoreCase(lowerAction, DRILL_EXPAND)) {
			otherAction = DRILL_COLLAPSE;
		}

		String lowerActionOther = otherAction.toLowerCase();

		// SCENARIO EXPANDING
		if (StringUtils.contains(nospacemdx, lowerAction) && nospacemdx.startsWith(lowerAction, 1)) {
			// Extract MDX Parameters
			List<String> parameters = extractDrillActionParameterSet(dimensionMdxRequest.getMdx(),
					dimensionMdxRequest.getDrillAction(), lowermdx.indexOf(lowerAction));

			// The first member of the drilled set and the clicked member are fetched together and
			// compared by topLevel. Those levels are computed only within this small set, so a
			// member whose parent is in it ranks one deeper. When the levels match, the clicked
			// member is added to the existing set: "{DRILLDOWNMEMBER({[D].[A]},{[D].[B]})}"
			// clicked on "[D].[C]" becomes "{DRILLDOWNMEMBER({[D].[A]},{[D].[B],[D].[C]})}".
			if (parameters != null && parameters.size() > 1) {
				// Updating finalMDX only when expanding branch
				// Get Element branch of Expanding Element
				ElementRequest elementRequest = new ElementRequest(dimensionMdxRequest.getId(),
						dimensionMdxRequest.getInstance(), dimensionMdxRequest.getDimension());
				elementRequest.setHierarchy(dimensionMdxRequest.getHierarchy());
				elementRequest.setElementsOnly(true);
				elementRequest.setMdx("{" + parameters.get(1) + ",{" + dimensionMdxRequest.getUniqueName() + "}}");

				// Get all elements and roll up
				Element[] elements = getElementsByElementRequest(elementRequest);
				// Get first element on set
				Element firstElement = getElementFromArray(elements, extractNthElementFromSet(parameters.get(1), 1));

				Element clickedElement = getElementFromArray(elements, dimensionMdxRequest.getUniqueName());

				if (firstElement.getTopLevel() == clickedElement.getTopLevel()) {
					// Modify finalMDX
					String expandedSet = "{" + parameters.get(1).substring(1, parameters.get(1).length() - 1) + ","
							+ dimensionMdxRequest.getUniqueName() + "}";

					finalMdx = dimensionMdxRequest.getMdx().replace(parameters.get(1), expandedSet);
				}
			}
		}

		// SCENARIO COLLAPSING
		if (StringUtils.contains(nospacemdx, lowerActionOther) && nospacemdx.startsWith(lowerActionOther, 1)) {
			List<String> parameters = extractDrillActionParameterSet(dimensionMdxRequest.getMdx(),
					dimensionMdxRequest.getDrillAction(), lowermdx.indexOf(lowerActionOther));

			if (parameters != null && parameters.size() == 2) {
				List<String> setParameters = extractParametersOfSet(parameters.get(1));
				logger.debug("Sets Extracted: " + setParameters);

				if (setParameters.size() == 1 && StringUtils.contains(setParameters.get(0), dimensionMdxRequest.getUniqueName()))
					finalMdx = dimensionMdxRequest.getMdx().substring(0, lowermdx.indexOf(lowerActionOther)) + dimensionMdxRequest.getDrillAction()
							+ dimensionMdxRequest.getMdx().substring(lowermdx.indexOf(lowerActionOther) + lowerActionOther.length());
			}
		}

		logger.debug("FinalDrillMDX: " + finalMdx);

		return finalMdx;
	}

	/**
	 * Captures each bracketed name with a non-greedy match. When there are exactly three names and
	 * the first two are equal, ignoring case and spaces, the hierarchy part is dropped:
	 * "[Region].[Region].[North]" becomes "[Region].[North]", while "[Region].[Alt].[North]" is
	 * returned as it is.
	 */
	private String getNonHierarchyUniqueName(String elementUniqueName) {
		String finalMdx = elementUniqueName;

		if (StringUtils.isNotEmpty(elementUniqueName)) {
			Pattern dNamePattern = Pattern.compile("\\[(.*?)\\]");

			Matcher matcher = dNamePattern.matcher(elementUniqueName);
			int counter = 0;

			String[] dimensionNames = new String[3];

			while (matcher.find()) {
				if (counter < 3) {
					dimensionNames[counter] = matcher.group(1);
				}
				counter++;
			}

			// Drop the hierarchy part when it repeats the dimension name
			if (counter == 3 && StringUtils.equalsIgnoreCase(dimensionNames[0].trim(), dimensionNames[1].trim())) {
				finalMdx = "[" + dimensionNames[0].trim() + "].[" + dimensionNames[2].trim() + "]";
			}
		}

		return finalMdx;
	}

	/**
	 * Returns the first element whose unique name equals the given name or its short form without
	 * the repeated hierarchy, or null when none matches.
	 */
	private Element getElementFromArray(Element[] elements, String elementUniqueName) {
		Element elementFound = null;

		for (Element element : elements) {
			if (StringUtils.equals(element.getUniqueName(), elementUniqueName)
					|| StringUtils.equals(element.getUniqueName(), getNonHierarchyUniqueName(elementUniqueName))) {
				elementFound = element;
				break;
			}
		}

		return elementFound;
	}

	/**
	 * A filter of " Nor " yields "&$filter=contains(tolower(Name), 'nor')". Attribute clauses are
	 * ORed in only when every attribute name is alphanumeric once spaces are removed, since each
	 * name is used as the property path Attributes/Name with its spaces stripped. The leading "&"
	 * requires a query string to already be open.
	 */
	private String getODataFilter(ElementRequest elementRequest, String[] attributes) {
		String filterUrl = "";
		if (!StringUtils.isEmpty(elementRequest.getFilter())) {
			filterUrl += "&$filter=contains(tolower(Name), '" + escapeQuotes(elementRequest.getFilter().trim().toLowerCase())
					+ "')";
			if (attributes != null && attributes.length > 0 && hasNonAlphaNumericChars(attributes) == false) {
				for (String attr : attributes) {
					filterUrl += " or contains(tolower(Attributes/" + attr.trim().replace(" ", "") + "),'"
							+ escapeQuotes(elementRequest.getFilter().trim().toLowerCase()) + "')";
				}
			}
		}
		return filterUrl;
	}

	/**
	 * Runs only for a non-empty, unfiltered result when a default element is named. If no returned
	 * name matches it (ignoring case), the element is fetched separately and overwrites the last
	 * slot, so the array length, and any $top cap, is kept. A 404 is logged and ignored, and other
	 * errors are thrown.
	 */
	@SneakyThrows
	private Element[] appendDefaultElement(ElementRequest elementRequest, Element[] values, String elementsPath) {
		Response response = null;

		if (values != null && values.length > 0 && StringUtils.isEmpty(elementRequest.getFilter())
				&& !StringUtils.isEmpty(elementRequest.getDefaultElement())) {
			boolean found = false;
			for (Element elem : values) {
				if (elem.getName().equalsIgnoreCase(elementRequest.getDefaultElement().trim())) {
					found = true;
					break;
				}
			}

			if (!found) {
				// Default element not found, check if element actually exists
				response = executeGet(elementRequest.getInstance(), elementsPath);
				if (response.isSuccessful()) {
					Element elem = Helper.fromJson(response.body().bytes(), Element.class);
					values[values.length - 1] = elem;
				} else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					logger.warn("Default element [" + elementRequest.getDefaultElement()
							+ "] not found. Ignoring request.");
				} else {
					String error = response.body().string();
					throw new ApiException(JsonResult.error(response.code(), error));
				}

			}
		}
		return values;
	}

	/**
	 * Sets topLevel to depth measured from elements whose parents are all outside this array.
	 * Elements are keyed by unique name, so duplicates collapse to the last one. For A with child
	 * B and grandchild C, A gets 0, B 1 and C 2. Children are filled in over repeated passes until
	 * every element has a level, or for at most 499 passes.
	 */
	private void addTopLevel(Element[] elements) {
		Map<String, Element> map = new HashMap<String, Element>();
		for (Element elem : elements) {
			map.put(elem.getUniqueName(), elem);
		}

		List<Element> doneList = new LinkedList<Element>(); // elements whose level has been set

		boolean notDone = true;
		for (Map.Entry<String, Element> entry : map.entrySet()) {
			notDone = true;
			if (entry.getValue().getParents() != null) {
				for (Element parentLink : entry.getValue().getParents()) {
					if (map.containsKey(parentLink.getUniqueName())) {
						notDone = false;
						break;
					}
				}
			}

			if (notDone) {
				entry.getValue().setTopLevel(0);
				doneList.add(entry.getValue());
			}
		}

		notDone = true;
		for (int level = 1; level < 500; level++) {
			for (Map.Entry<String, Element> entry : map.entrySet()) {
				// Only elements still at -1 are considered, and one parent that already has a
				// level is enough to fix the element's depth.
				if ((entry.getValue().getTopLevel() == -1) && (entry.getValue().getParents() != null)) {
					for (Element parentLink : entry.getValue().getParents()) {
						Element parentElement = map.get(parentLink.getUniqueName());
						if ((parentElement != null) && (parentElement.getTopLevel() >= 0)) {
							entry.getValue().setTopLevel(parentElement.getTopLevel() + 1);
							doneList.add(entry.getValue());
							break;
						}
					}
				}

				if (doneList.size() == elements.length) {
					notDone = false;
					break;
				}
			}

			if (notDone == false || doneList.size() == elements.length)
				break;
		}
	}

	/**
	 * Nests a flat, ordered array into a tree and returns its roots. Only each element's first
	 * parent is used, and it must appear earlier in the array. For [A, B(parent A), C(parent B)]
	 * the result is [A], with B under A and C under B. Parent links are cleared afterwards.
	 */
	private Element[] constructHierarchy(String instance, String dimension, Element[] hierarchyElements) {
		List<Element> Components = new ArrayList<Element>();

		if (hierarchyElements != null && hierarchyElements.length > 0) {
			logger.debug("Create the map of elements");
			Map<String, List<Element>> mapElements = new LinkedHashMap<String, List<Element>>();

			logger.debug("Check parent exists and then add as component");
			for (int i = 0; i < hierarchyElements.length; i++) {
				Element hierarchyElement = hierarchyElements[i];
				if (hierarchyElement.getParents() != null) {
					ArrayList<Element> children = new ArrayList<Element>();
					for (Element element : hierarchyElement.getParents()) { // only the first parent is used
						// The child is attached to every earlier element with the parent's name. A
						// parent that sits directly before its child is marked expanded; a child
						// whose parent has not appeared yet is marked collapsed and becomes a
						// root.
						if (mapElements.containsKey(element.getName())) {
							for (Element elem : mapElements.get(element.getName())) {
								if (elem.getComponents() == null)
									elem.setComponents(new ArrayList<Element>());

								// add child element [hierarchyElement] to parent
								elem.getComponents().add(hierarchyElement);
								children.add(elem);
							}

							if (i > 0 && hierarchyElements[i - 1].getName().equalsIgnoreCase(element.getName()))
								hierarchyElements[i - 1].setCollapse(false);
						}
						else
							hierarchyElement.setCollapse(true);

						break;
					}
					hierarchyElement.getParents().clear();
					if (children.size() == 0)
						Components.add(hierarchyElement);
				} else {
					Components.add(hierarchyElement);
				}
				// Names map to every instance seen so far, because the same element can appear
				// more than once under different parents.
				if (!mapElements.containsKey(hierarchyElement.getName())) {
					List<Element> element = new ArrayList<Element>();
					mapElements.put(hierarchyElement.getName(), element);
					element.add(hierarchyElement);
				} else {
					mapElements.get(hierarchyElement.getName()).add(hierarchyElement);
				}
			}
		} else {
			logger.debug("No filtering done [" + hierarchyElements + "]");
			return new Element[0];
		}

		return Components.toArray(new Element[Components.size()]);
	}

	/**
	 * Keeps elements whose name, or the string form of any attribute value, contains the query,
	 * ignoring case and surrounding spaces, and preserves their order. A null or blank query
	 * returns the input unchanged.
	 */
	private Element[] filterElements(Element[] elements, String query) {
		if (elements != null && elements.length > 0 && query != null && query.trim().length() > 0) {
			List<Element> filterElements = new ArrayList<Element>();
			for (Element elem : elements) {
				// check element names
				if (elem.getName().toLowerCase().indexOf(query.trim().toLowerCase()) != -1) {
					filterElements.add(elem);
				} else {
					// check element attributes
					if (elem.getAttributes() != null && elem.getAttributes().size() > 0) {
						for (Object attrKey : elem.getAttributes().keySet()) {
							String value = elem.getAttributes().get(attrKey).getAsString();
							if (value.toLowerCase().indexOf(query.trim().toLowerCase()) != -1) {
								filterElements.add(elem);
								break;
							}
						}
					}
				}
			}

			Element[] filter = new Element[filterElements.size()];
			for (int i = 0; i < filterElements.size(); i++)
				filter[i] = filterElements.get(i);
			logger.debug("after filtering [" + filter + "]");
			return filter;
		} else {
			logger.debug("no filtering done [" + elements + "]");
			return elements;
		}
	}

	/**
	 * Doubles single quotes for OData string literals, for example "O'Neil" becomes "O''Neil";
	 * null passes through.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns true at the first attribute name that is not alphanumeric once its spaces are
	 * removed: "Short Name" passes, "Code-1" does not.
	 */
	private boolean hasNonAlphaNumericChars(String[] attributes) {
		logger.debug("Attributes: " + attributes);
		boolean hasSpecialChar = false;

		if (attributes != null && attributes.length > 0) {
			for (String attribute : attributes) {
				attribute = attribute.replace(" ", "").trim();

				if (StringUtils.isAlphanumeric(attribute) == false) {
					hasSpecialChar = true;
					break;
				}
			}
		}

		return hasSpecialChar;
	}
}
