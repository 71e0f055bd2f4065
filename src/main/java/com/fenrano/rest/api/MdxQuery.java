/*
 * Builds one MDX statement that reads many cells at once: one column element on COLUMNS, one tuple
 * per DbrRequest on ROWS, and the elements shared by all requests in the WHERE slicer. Callers set
 * columnElement, fill commonElementsInRequests and rowRequests, then call toMdx. toMdx appends
 * split parts of the column element to commonElementsInRequests, so it changes that list. Element
 * text may join several elements with MdxQueries.doubleAmpersand and put a hierarchy before an
 * element with MdxQueries.doubleColon; both are expanded into [dimension].[hierarchy].[element]
 * names.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.DbrRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class MdxQuery {

	private final Logger logger = LogManager.getLogger("MdxQuery");
	private Cube cube;
	public MdxItem columnElement;
	public List<MdxItem> commonElementsInRequests = new ArrayList<MdxItem>();
	public List<DbrRequest> rowRequests = new ArrayList<DbrRequest>();

	public MdxQuery(Cube cube) {
		this.cube = cube;
	}

	public final Cube getCube() {
		return cube;
	}

	private static boolean hasElementSeparator(MdxItem item) {

		if (StringUtils.contains(item.element, MdxQueries.doubleAmpersand)
				|| StringUtils.contains(item.element, MdxQueries.doubleColon)) {
			return true;
		}

		return false;
	}

	/**
	 * Expands one item into its parts. With the ampersand separator, each part becomes its own
	 * item, and a part holding the colon separator takes the text before it as hierarchy and the
	 * text after it as element. Text X, ampersand separator, H, colon separator, Y yields X under
	 * the dimension's own hierarchy and Y under H. An item with no separator is returned as the
	 * only entry.
	 */
	private static List<MdxItem> splitElement(MdxItem item) {

		List<MdxItem> items = new ArrayList<MdxItem>();

		if (StringUtils.contains(item.element, MdxQueries.doubleAmpersand)) {
			String[] split = StringUtils.splitByWholeSeparator(item.element, MdxQueries.doubleAmpersand);

			for (String value : split) {
				MdxItem newItem;

				if (StringUtils.contains(value, MdxQueries.doubleColon)) {
					// StringUtils.split treats each character of the separator as a delimiter.
					// Reassigning split here does not disturb the loop, which iterates the array
					// taken when the loop began.
					split = StringUtils.split(value, MdxQueries.doubleColon);

					newItem = new MdxItem(item.dimensionIndex, item.dimension, split[1]);
					newItem.hierarchy = split[0];
				} else
					newItem = new MdxItem(item.dimensionIndex, item.dimension, value);

				items.add(newItem);
			}

		} else if (StringUtils.contains(item.element, MdxQueries.doubleColon)) {

			String[] split = StringUtils.split(item.element, MdxQueries.doubleColon);

			MdxItem newItem = new MdxItem(item.dimensionIndex, item.dimension, split[1]);
			newItem.hierarchy = split[0];
			items.add(newItem);
		} else
			items.add(item);

		return items;
	}

	private boolean isCommonDimension(int dimensionIndex) {

		for (MdxItem commonElement : this.commonElementsInRequests) {
			if (commonElement.dimensionIndex == dimensionIndex)
				return true;
		}

		return false;
	}

	/**
	 * Throws an ApiException with status 400 when no column element is set, using the localized
	 * MDXUNIQUECOLUMNERROR text when a context is given.
	 */
	@SneakyThrows
	public final String toMdx(ServletContext context) {
		final StringBuilder builder = new StringBuilder();

		if (columnElement == null) {
			throw new ApiException(JsonResult.error(400, context != null ? MessageBundle.getMessage(context, "MDXUNIQUECOLUMNERROR") : "A unique column element has not been set"));
		}

		// True when the common elements plus the column element cover every dimension; for
		// example, a 4-dimension cube with 3 common elements. Each row tuple then takes all
		// non-column dimensions from its own identifiers, and no WHERE clause is written. It is
		// computed before the split below adds items.
		boolean exceptComparison = commonElementsInRequests.size() + 1 == cube.getDimensions().size();

		// flatten and prepare the columnelement
		if (hasElementSeparator(columnElement)) {
			// The first part of a compound column element goes on COLUMNS as
			// [dimension].[hierarchy].[element]; the remaining parts join commonElementsInRequests
			// and so reach the WHERE clause.
			List<MdxItem> splitElements = splitElement(columnElement);

			builder.append("SELECT {[" + escapeMdxName(splitElements.get(0).dimension) + "].["
					+ escapeMdxName(splitElements.get(0).hierarchy) + "].["
					+ escapeMdxName(splitElements.get(0).element) + "]} ON COLUMNS, ");

			if (splitElements.size() > 1) {
				// the remaining elements go into the WHERE clause
				for (int index = 1; index < splitElements.size(); ++index)
					commonElementsInRequests.add(splitElements.get(index));
			}
		} else {
			builder.append("SELECT {[" + escapeMdxName(columnElement.dimension) + "].["
					+ escapeMdxName(columnElement.hierarchy) + "].[" + escapeMdxName(columnElement.element)
					+ "]} ON COLUMNS, ");
		}

		StringBuilder mdxRows = new StringBuilder();
		mdxRows.append(" { ");
		String rowSeparator = "";

		// Create mdx for each DbrRequest
		for (DbrRequest dbrRequest : rowRequests) {

			// Indexed by dimension position, so it needs an entry for every dimension index the
			// loop visits.
			String[] identifiers = dbrRequest.getElementArray();

			StringBuilder row = new StringBuilder();
			row.append("(");

			String memberSeparator = "";

			// Iterate through the cube's dimensions
			for (int j = 0; j < cube.getDimensions().size(); j++) {

				// Skip iteration for common dimension - will be added in the
				// where clause
				if (columnElement.dimensionIndex == j || (!exceptComparison && isCommonDimension(j)))
					continue;

				// is the element listed with a hierarchy or several elements?
				boolean hasSeparator = (StringUtils.contains((identifiers[j]), MdxQueries.doubleAmpersand)
						|| StringUtils.contains((identifiers[j]), MdxQueries.doubleColon));

				// the element contains an ampersand (first level) or colon
				// (second level) separator
				if (hasSeparator) {

					// handle exploding elements
					if (StringUtils.contains((identifiers[j]), MdxQueries.doubleAmpersand)) {

						// split elements joined by the ampersand separator
						String[] elements = identifiers[j].split(MdxQueries.doubleAmpersand);

						// Several elements for one dimension are written comma-separated inside
						// the same tuple. Here String.split treats the separator as a regular
						// expression, unlike the StringUtils calls in splitElement. A part without
						// a hierarchy reuses the dimension name, so Region with parts North and
						// Alt-colon-South gives [Region].[Region].[North], [Region].[Alt].[South].
						row.append(memberSeparator);

						String elementSeparator = "";

						for (String element : elements) {

							// split hierarchy and element joined by the colon separator
							if (StringUtils.contains(element, MdxQueries.doubleColon)) {
								String[] hierarchyAndElement = element.split(MdxQueries.doubleColon);

								// format: MDX: [dimension].[hierarchy].[element]
								row.append(elementSeparator + " [" + escapeMdxName(cube.getDimensions().get(j).getName()) + "].["
										+ escapeMdxName(hierarchyAndElement[0]) + "].[" + escapeMdxName(hierarchyAndElement[1]) + "]");
							} else
								row.append(elementSeparator + " [" + escapeMdxName(cube.getDimensions().get(j).getName()) + "].["
										+ escapeMdxName(cube.getDimensions().get(j).getName()) + "].[" + escapeMdxName(element) + "]");

							elementSeparator = ",";
						}

					} else if (StringUtils.contains((identifiers[j]), MdxQueries.doubleColon)) {

						row.append(memberSeparator);

						// split hierarchy and element joined by the colon separator
						String[] hierarchyAndElement = identifiers[j].split(MdxQueries.doubleColon);

						// format: MDX: [dimension].[hierarchy].[element]
						row.append(" [" + escapeMdxName(cube.getDimensions().get(j).getName()) + "].[" + escapeMdxName(hierarchyAndElement[0]) + "].["
								+ escapeMdxName(hierarchyAndElement[1]) + "]");

					} else {
						row.append(memberSeparator);
						row.append(" [" + escapeMdxName(cube.getDimensions().get(j).getName()) + "].["
								+ escapeMdxName(identifiers[j]) + "]");
					}

					// new element format: e.g. [dim].[element]
				} else {
					// A plain element is written as [dimension].[element] with no hierarchy part.
					row.append(memberSeparator);
					row.append(" [" + escapeMdxName(cube.getDimensions().get(j).getName()) + "].["
							+ escapeMdxName(identifiers[j]) + "]");
				}

				// Set only after a member is written, so skipped dimensions leave no stray comma.
				memberSeparator = ",";
			}

			row.append(")");

			// Tuples are joined by commas inside one set; two requests give " { (
			// [Region].[North], [Product].[Bikes]),( ... ) } ON ROWS ".
			mdxRows.append(rowSeparator);
			rowSeparator = ",";

			mdxRows.append(row);

		}

		mdxRows.append(" } ON ROWS ");

		builder.append(mdxRows);

		// add the cube name to format like FROM [cube]
		builder.append(" FROM [" + escapeMdxName(cube.getName()) + "] ");

		// Add the where clauses to the mdx if common targets exists
		if (commonElementsInRequests.size() > 0 && !exceptComparison) {
			// The slicer lists every common element as [dimension].[hierarchy].[element],
			// expanding compound ones. It is left out when exceptComparison is set, because those
			// dimensions are then already in each row tuple.
			StringBuilder mdxWhere = new StringBuilder();

			mdxWhere.append(" WHERE ( ");

			String whereSeparator = "";

			for (MdxItem commonElement : commonElementsInRequests) {

				if (hasElementSeparator(commonElement)) {
					List<MdxItem> splitElements = splitElement(commonElement);

					for (MdxItem splitElement : splitElements) {
						mdxWhere.append(whereSeparator);
						mdxWhere.append(" [" + escapeMdxName(splitElement.dimension) + "].[" + escapeMdxName(splitElement.hierarchy) + "].["
								+ escapeMdxName(splitElement.element) + "] ");
						whereSeparator = ",";
					}
				} else {
					mdxWhere.append(whereSeparator);
					mdxWhere.append(" [" + escapeMdxName(commonElement.dimension) + "].[" + escapeMdxName(commonElement.hierarchy) + "].["
							+ escapeMdxName(commonElement.element) + "] ");
				}

				whereSeparator = ",";
			}

			mdxWhere.append(")");

			builder.append(mdxWhere);
		}

		String mdx = builder.toString();
		logger.debug(mdx);
		return mdx;
	}

	private static String escapeMdxName(String name) {
		// Doubles closing brackets so names fit inside [...]; a null name throws
		// NullPointerException.
		return name.replace("]", "]]");
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MdxQuery [cube=").append(cube).append(", columnElement=").append(columnElement)
				.append(", commonElementsInRequests=").append(commonElementsInRequests).append(" ]");
		return builder.toString();
	}
}
