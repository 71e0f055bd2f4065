/*
 * Describes a user: name, friendly name, type, an active flag, a default display string and the
 * groups the user belongs to. Every field is a plain getter and setter pair, and the TM1Group list
 * is kept by reference.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class TM1User {

    private String Name;
    private String FriendlyName;
    private String Type;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean IsActive;
    /**
     * Named in lower camel case unlike the other fields, so any name-based mapping sees
     * defaultDisplay, not DefaultDisplay.
     */
    private String defaultDisplay;

    private List<TM1Group> Groups;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getFriendlyName() {
        return FriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        FriendlyName = friendlyName;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public boolean isIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }

    public String getDefaultDisplay() {
        return defaultDisplay;
    }

    public void setDefaultDisplay(String defaultDisplay) {
        this.defaultDisplay = defaultDisplay;
    }

    public List<TM1Group> getGroups() {
        return Groups;
    }

    public void setGroups(List<TM1Group> groups) {
        Groups = groups;
    }

    @Override
    public String toString() {
        return "TM1User [Name=" + Name + ", FriendlyName=" + FriendlyName + ", Type=" + Type + ", IsActive="
                + IsActive + ", defaultDisplay=" + defaultDisplay + ", Groups=" + Groups + "]";
    }
}
