/*
 * Carries the fields for creating or updating a subset: name, expression, hierarchy, alias and a
 * list of element references. The constructor sets only the name; the rest stay null until their
 * setters are called.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubsetCreateOrUpdateRequestOData {

    /**
     * Name and Expression share one declaration but are independent fields.
     */
    private String Name, Expression;

    private Hierarchy Hierarchy;

    private String Alias;

    @SerializedName("Elements@odata.bind")
    private List<String> elementReferences;

    public SubsetCreateOrUpdateRequestOData(String Name) {
        this.Name = Name;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getExpression() {
        return Expression;
    }

    public void setExpression(String expression) {
        Expression = expression;
    }

    public Hierarchy getHierarchy() {
        return Hierarchy;
    }

    public void setHierarchy(Hierarchy hierarchy) {
        Hierarchy = hierarchy;
    }

    public List<String> getElementReferences() {
        return elementReferences;
    }

    public void setElementReferences(List<String> elementReferences) {
        this.elementReferences = elementReferences;
    }

    public String getAlias() {
        return Alias;
    }

    public void setAlias(String alias) {
        Alias = alias;
    }

    @Override
    public String toString() {
        return "SubsetCreateOrUpdateRequestOData [Name=" + Name + ", Expression=" + Expression + ", Hierarchy=" + Hierarchy + ", elementReferences=" + elementReferences + ", Alias=" + Alias + "]";
    }
}
