/*
 * Holds a response shape built around one cube: column, row and title lists whose entries each map
 * string keys to ActiveFormElement values, plus a data grid of Cell objects held as a list of
 * lists. All fields start null and are set through plain setters.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;
import java.util.Map;

public class ActiveFormResponse {

    private String cube;
    private List<Map<String,ActiveFormElement>> columns;
    private List<Map<String,ActiveFormElement>> rows;
    private List<Map<String,ActiveFormElement>> titles;
    /**
     * Nothing here ties the grid's size to the row and column lists, so keeping them consistent is
     * up to the code that fills them.
     */
    private List<List<Cell>> data;
    
    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public List<Map<String, ActiveFormElement>> getColumns() {
        return columns;
    }

    public void setColumns(List<Map<String, ActiveFormElement>> columns) {
        this.columns = columns;
    }

    public List<Map<String, ActiveFormElement>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, ActiveFormElement>> rows) {
        this.rows = rows;
    }

    public List<Map<String, ActiveFormElement>> getTitles() {
        return titles;
    }

    public void setTitles(List<Map<String, ActiveFormElement>> titles) {
        this.titles = titles;
    }

    public List<List<Cell>> getData() {
        return data;
    }

    public void setData(List<List<Cell>> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ActiveFormResponse [cube=" + cube + ", columns=" + columns + ", rows=" + rows + ", titles=" + titles
                + ", data=" + data + "]";
    }
    
    

}
