/*
 * Native view axes, named like the Columns, Rows and Titles segments in nativeViewQuery.
 */
package com.fenrano.rest.api;

public enum NativeViewAxis {
    Columns,
    Rows,
    Titles
}
