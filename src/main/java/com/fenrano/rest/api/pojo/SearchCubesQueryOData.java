/*
 * Wraps a list of CubeOData results in the field value; the list is stored and returned by
 * reference and is null until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class SearchCubesQueryOData {

    private List<CubeOData> value;

    public List<CubeOData> getValue() {
        return value;
    }

    public void setValue(List<CubeOData> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "SearchCubeWithDimensionQueryOData [value=" + value + "]";
    }
}
