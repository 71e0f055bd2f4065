/*
 * Holds one Name string; ItemResultOData keeps an array of these.
 */
package com.fenrano.rest.api.pojo;

public class ItemOData {
    public String Name;

}
