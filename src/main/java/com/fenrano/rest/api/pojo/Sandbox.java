/*
 * Describes a sandbox by name and three state flags: loaded, active and queued. The flags are
 * primitives, so they read false until set, and the name constructor sets only the name.
 */
package com.fenrano.rest.api.pojo;

public class Sandbox {

    private String Name;
    private boolean IsLoaded;
    private boolean IsActive;
    private boolean IsQueued;

    /**
     * The explicit no-argument constructor keeps a default constructor available beside the name
     * constructor; it leaves every field at its default.
     */
    public Sandbox() {
        super();
    }

    public Sandbox(String name) {
        this.Name = name;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isIsLoaded() {
        return IsLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        IsLoaded = isLoaded;
    }

    public boolean isIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }

    public boolean isIsQueued() {
        return IsQueued;
    }

    public void setIsQueued(boolean isQueued) {
        IsQueued = isQueued;
    }

    @Override
    public String toString() {
        return "Sandbox [Name=" + Name + ", IsLoaded=" + IsLoaded + ", IsActive=" + IsActive + ", IsQueued=" + IsQueued + "]";
    }
}
