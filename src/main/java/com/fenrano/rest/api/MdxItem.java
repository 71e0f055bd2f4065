/*
 * Holds one dimension element for building MDX: its position in the cube's dimension list, the
 * dimension name, the element text, and a hierarchy that the constructor sets to the dimension
 * name until a caller changes it.
 */
package com.fenrano.rest.api;

public final class MdxItem {
	public int dimensionIndex;
	public String dimension;
	public String hierarchy;
	public String element;

	public MdxItem(int dimensionIndex, String dimension, String element) {
		super();
		this.dimensionIndex = dimensionIndex;
		this.dimension = dimension;
		this.element = element;
		this.hierarchy = dimension;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MdxItem [dimensionIndex=").append(dimensionIndex).append(", dimension=").append(dimension)
				.append(", hierarchy=").append(hierarchy).append(", element=").append(element).append("]");
		return builder.toString();
	}
}
