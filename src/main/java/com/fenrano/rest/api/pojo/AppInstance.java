/*
 * Holds an instance name, preset to "Canvas" until set, and the username of the current
 * administrator, with no checks on either.
 */
package com.fenrano.rest.api.pojo;

public class AppInstance {
    private String name = "Canvas";

    private String currentAdminUsername;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrentAdminUsername() {
        return currentAdminUsername;
    }

    public void setCurrentAdminUsername(String currentAdminUsername) {
        this.currentAdminUsername = currentAdminUsername;
    }

    @Override
    public String toString() {
        return "AppInstance [name=" + name + ", currentAdminUsername=" + currentAdminUsername + "]";
    }

}
