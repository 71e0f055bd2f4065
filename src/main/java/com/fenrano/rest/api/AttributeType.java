/*
 * Three kinds of attribute value: string, number or alias.
 */
package com.fenrano.rest.api;

public enum AttributeType {
    STRING,
    NUMBER,
    ALIAS
}
