/*
 * Default prefix letters in public strings: each string and numeric pair for variables, parameters
 * and constants shares one letter.
 */
package com.fenrano.rest.api.pojo;

public class InstanceProcessPrefix {

	public String variableString = "v";
	public String variableNumeric = "v";
	public String parameterString = "p";
	public String parameterNumeri = "p";
	public String constantString = "c";
	public String constantNumeric = "c";
	public String string = "s";
	public String numeric = "n";
}
