/*
 * Wraps a list of CubeAnnotation under a field named value, so JSON shaped like {"value": [...]}
 * maps straight onto it.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class AnnotationOData {

    private List<CubeAnnotation> value;

    public List<CubeAnnotation> getValue() {
        return value;
    }

    public void setValue(List<CubeAnnotation> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AnnotationOData [value=" + value + "]";
    }

}
