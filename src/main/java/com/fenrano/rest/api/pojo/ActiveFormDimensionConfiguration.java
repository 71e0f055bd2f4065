/*
 * Holds the settings for one dimension as four plain strings (dimension name, MDX expression,
 * subset name and attribute name), with no validation or defaults.
 */
package com.fenrano.rest.api.pojo;

public class ActiveFormDimensionConfiguration {

    private String dimension;
    private String mdx;
    private String subset;
    private String attribute;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getMdx() {
        return mdx;
    }

    public void setMdx(String mdx) {
        this.mdx = mdx;
    }

    public String getSubset() {
        return subset;
    }

    public void setSubset(String subset) {
        this.subset = subset;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    @Override
    public String toString() {
        return "ActiveFormDimensionConfiguration [dimension=" + dimension + ", mdx=" + mdx + ", subset=" + subset
                + ", attribute=" + attribute + "]";
    }

}
