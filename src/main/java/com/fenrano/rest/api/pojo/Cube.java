package com.fenrano.rest.api.pojo;

import java.util.List;

/**
 * A cube with its dimensions, in the cube's order.
 */
public class Cube extends CubeOData {
	/**
	 * Capitalised to match the JSON name. It stays null when the cube is built from a name alone.
	 */
	private List<Dimension> Dimensions;

	public Cube() {
	}

	public Cube(String name) {
		setName(name);
	}

	public List<Dimension> getDimensions() {
		return Dimensions;
	}

	@Override
	public String toString() {
		return "Cube [Name=" + getName() + ", Dimensions=" + Dimensions + "]";
	}

}
