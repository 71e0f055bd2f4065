/*
 * Describes one node of a calculation tree; Components holds child nodes of the same type, so
 * trees can nest to any depth.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonPrimitive;

import java.util.List;

public class CalculationComponent {
	
	
	/**
	 * Capitalised names are the JSON keys under Gson's default naming; the fields Type and Cube
	 * share spellings with types but are fields here.
	 */
	private String Type;   
	
	private List<String> Statements;	
	
	/**
	 * JsonPrimitive limits the value to a number, string or boolean and keeps its JSON kind
	 * without fixing a Java type.
	 */
	private JsonPrimitive Value;
	
	private List<Element> Tuple;
	
	private List<CalculationComponent> Components;	

	private Cube Cube;
	

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public List<String> getStatements() {
		return Statements;
	}

	public void setStatements(List<String> statements) {
		Statements = statements;
	}

	public JsonPrimitive getValue() {
		return Value;
	}

	public void setValue(JsonPrimitive value) {
		Value = value;
	}

	public List<Element> getTuple() {
		return Tuple;
	}

	public void setTuple(List<Element> tuple) {
		Tuple = tuple;
	}

	public List<CalculationComponent> getComponents() {
		return Components;
	}

	public void setComponents(List<CalculationComponent> components) {
		Components = components;
	}

	public Cube getCube() {
		return Cube;
	}
	
	public void setCube(Cube cube) {
		Cube = cube;
	}

	
	/**
	 * Prints the child Components recursively through their own toString.
	 */
	@Override
	public String toString() {
		return "CalculationComponent [Type=" + Type + ", Statements=" + Statements + ", Value=" + Value + ", Tuple=" + Tuple
				+ ", Components=" + Components + ", Cube=" + Cube + "]";
	}
	

}
