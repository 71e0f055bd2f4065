/*
 * Carries a cube, its elements and a comment text, with the elements given as an array or as a
 * string that is parsed on demand.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;

public class AnnotationSaveRequest extends BaseRequest{

    private String cube;
    private String elements;
    private String[] cubeElements = null;
    private String comment;
    
    private String[] elementsArray = null;
    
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
    
    public String getComment() {
        return comment;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCubeElements(String[] cubeElements) {

        this.cubeElements = cubeElements;
    }
    
    /**
     * A set cubeElements overrides the cache on each call; otherwise elements is parsed once and
     * cached, so changing elements afterwards does not change the returned array.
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

    @Override
    public String toString() {
        // Leaves out both element arrays and shows only the raw elements string.
        return "AnnotationSaveRequest [cube=" + cube + ", elements=" + elements + ", comment=" + comment + "]";
    }
    
}
