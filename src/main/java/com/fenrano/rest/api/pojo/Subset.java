package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Subset {

    /**
     * Name and Alias share one declaration but are separate fields with their own accessors.
     */
    private String Name, Alias;

    private String UniqueName;
    private String Expression;

    private Hierarchy Hierarchy;

    /**
     * Null until set; stored and returned by reference.
     */
    private List<Element> Elements;

    /**
     * Boxed Integer so an absent count stays null, distinct from an explicit 0; it is set
     * independently of Elements and need not equal that list's size.
     */
    @SerializedName("Elements@odata.count")
    private Integer ElementCount;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getUniqueName() {
        return UniqueName;
    }

    public void setUniqueName(String uniqueName) {
        UniqueName = uniqueName;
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

    public List<Element> getElements() {
        return Elements;
    }

    public void setElements(List<Element> elements) {
        Elements = elements;
    }

    public String getAlias() {
        return Alias;
    }

    public void setAlias(String alias) {
        Alias = alias;
    }

    public Integer getElementCount() {
        return ElementCount;
    }

    public void setElementCount(Integer elementCount) {
        ElementCount = elementCount;
    }

    @Override
    public String toString() {
        return "Subset [Name=" + Name + ", Alias=" + Alias + ", UniqueName=" + UniqueName + ", Expression=" + Expression
                + ", Hierarchy=" + Hierarchy + ", Elements=" + Elements + ", ElementCount=" + ElementCount + "]";
    }

}
