package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

public class SubsetOnViewOData {

    @SerializedName("Subset@odata.bind")
    private String subsetReference;

    @SerializedName("Selected@odata.bind")
    private String elementSelectedReference;

    public SubsetOnViewOData(String dimension, String hierarchy, String subset) {
        // StringUtils.isEmpty is true for null or "", and then the dimension name fills the
        // hierarchy slot: ("Region", null, "Top") gives
        // Dimensions('Region')/Hierarchies('Region')/Subsets('Top').
        if (StringUtils.isEmpty(hierarchy)) {
            this.subsetReference = "Dimensions('" + dimension + "')/Hierarchies('" + dimension + "')/Subsets('" + subset + "')";
        } else {
            this.subsetReference = "Dimensions('" + dimension + "')/Hierarchies('" + hierarchy + "')/Subsets('" + subset + "')";
        }
    }

    /**
     * Always uses the dimension as the hierarchy name, the same path the three-argument form
     * builds for an empty hierarchy.
     */
    public SubsetOnViewOData(String dimension, String subset) {
        this.subsetReference = "Dimensions('" + dimension + "')/Hierarchies('" + dimension + "')/Subsets('" + subset + "')";
    }

    public String getElementSelectedReference() {
        return elementSelectedReference;
    }

    /**
     * Takes three names rather than a finished value and builds the path the same way as the
     * constructor, ending in Elements('...'); the selected reference stays null until this is
     * called.
     */
    public void setElementSelectedReference(String dimension, String hierarchy, String elementSelectedReference) {
        if (StringUtils.isEmpty(hierarchy)) {
            this.elementSelectedReference = "Dimensions('" + dimension + "')/Hierarchies('" + dimension + "')/Elements('" + elementSelectedReference + "')";
        } else {
            this.elementSelectedReference = "Dimensions('" + dimension + "')/Hierarchies('" + hierarchy + "')/Elements('" + elementSelectedReference + "')";
        }
    }

    public String getSubsetReference() {
        return subsetReference;
    }

    public void setSubsetReference(String subsetReference) {
        this.subsetReference = subsetReference;
    }

    @Override
    public String toString() {
        return "SubsetOnViewOData [subsetReference=" + subsetReference + ", elementSelectedReference="
                + elementSelectedReference + "]";
    }
}
