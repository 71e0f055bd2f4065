/*
 * Three element kinds; name() gives Consolidated, Numeric or String.
 */
package com.fenrano.rest.api;

public enum ElementType {
    Consolidated,
    Numeric,
    String
}
