/*
 * Wraps an array of ItemOData in a field named value.
 */
package com.fenrano.rest.api.pojo;

public class ItemResultOData {

    public ItemOData[] value;
 }
