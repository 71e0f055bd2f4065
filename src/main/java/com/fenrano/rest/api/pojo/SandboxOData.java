/*
 * Wraps a list of Sandbox objects in the field value; the list is stored and returned by reference
 * and is null until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class SandboxOData {

    private List<Sandbox> value;

    public List<Sandbox> getValue() {
        return value;
    }

    public void setValue(List<Sandbox> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "SandboxOData [value=" + value + "]";
    }
}
