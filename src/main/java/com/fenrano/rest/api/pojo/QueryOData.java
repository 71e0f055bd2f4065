/*
 * Wraps a single MDX query string, set at construction or through setMDX and printed by toString.
 */
package com.fenrano.rest.api.pojo;

public class QueryOData {

    private String MDX;

    public QueryOData(String mdx) {
        this.MDX = mdx;
    }

    public String getMDX() {
        return MDX;
    }

    public void setMDX(String mDX) {
        MDX = mDX;
    }

    @Override
    public String toString() {
        return "QueryOData [MDX=" + MDX + "]";
    }
}
