/*
 * Carries a cube name and its elements, given either as an array or as a string that is parsed on
 * demand.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;

import java.util.Arrays;

public class AnnotationRequest extends BaseRequest{

    private String cube;
    private String elements;
    private String[] cubeElements = null;
    
    private String[] elementsArray = null;

    public String[] getCubeElements() {
        return cubeElements;
    }


    public void setCubeElements(String[] cubeElements) {
        this.cubeElements = cubeElements;
    }

    
    /**
     * A set cubeElements wins and replaces the cached array on each call; otherwise the elements
     * string is parsed once through CanvasSecurityUtils.parseElements and that result is reused,
     * so later changes to elements are not seen.
     */
    public String[] getElementsArray() {

        if (cubeElements != null) {
            elementsArray = cubeElements;
        }

        // Parse elements if needed
        if (elementsArray == null) {
            elementsArray = CanvasSecurityUtils.parseElements(elements);
        }
        return elementsArray;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public String getElements() {
        return elements;
    }

    public void setElements(String elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        return "AnnotationRequest [cube=" + cube + ", elements=" + elements + ", cubeElements="
                + Arrays.toString(cubeElements) + ", elementsArray=" + Arrays.toString(elementsArray) + "]";
    }

}
