/*
 * Holds one named process parameter whose value is a Gson JsonPrimitive, so the same field can
 * carry either a string or a number. The constructors and setValue overloads wrap plain strings
 * and doubles, and getValueString and getValueNumber convert back.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonPrimitive;

public class ProcessParameter {

    private String Name;
    /**
     * No constructor sets Prompt; it stays null until setPrompt is called.
     */
    private String Prompt;

    private JsonPrimitive Value;

    public ProcessParameter(String Name, JsonPrimitive Value) {
        this.Name = Name;
        this.Value = Value;
    }

    public ProcessParameter(String Name, String Value) {
        this.Name = Name;
        this.Value = new JsonPrimitive(Value);
    }

    public ProcessParameter(String Name, double Value) {
        this.Name = Name;
        this.Value = new JsonPrimitive(Value);
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPrompt() {
        return Prompt;
    }

    public void setPrompt(String prompt) {
        Prompt = prompt;
    }

    public void setValue(JsonPrimitive value) {
        Value = value;
    }

    public void setValue(Double value) {
        Value = new JsonPrimitive(value);
    }

    public void setValue(String value) {
        Value = new JsonPrimitive(value);
    }

    public JsonPrimitive getValue() {
        return Value;
    }

    /**
     * Throws NullPointerException when Value is null; a numeric value comes back as its text, so
     * new ProcessParameter("p", 3.0) yields "3.0".
     */
    public String getValueString() {
        return Value.getAsString();
    }

    /**
     * A string value is parsed, so "2.5" yields 2.5, and text that is not a number throws
     * NumberFormatException.
     */
    public double getValueNumber() {
        return Value.getAsDouble();
    }

    @Override
    public String toString() {
        return "ProcessParam [Name=" + Name + ", Prompt=" + Prompt + ", Value=" + Value + "]";
    }
}
