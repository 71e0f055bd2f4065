/*
 * Lower-case, singular view regions: column, row and title, unlike NativeViewAxis.
 */
package com.fenrano.rest.api;

public enum ViewRegion {
    column,
    row,
    title
}
