/*
 * Collects the settings for a login: an authorization header string, an integrated-security mode
 * number and a silently-fail flag, each with a plain getter and setter.
 */
package com.fenrano.rest.api.pojo;

public class SessionLogin {

    private String authorizationHeader;
    /**
     * Defaults to 1 and silentlyFail to false, so a fresh object carries these values unless the
     * setters change them; the header starts null.
     */
    private int integratedSecurityMode = 1;
    private boolean silentlyFail = false;

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }

    public int getIntegratedSecurityMode() {
        return integratedSecurityMode;
    }

    public void setIntegratedSecurityMode(int integratedSecurityMode) {
        this.integratedSecurityMode = integratedSecurityMode;
    }

    public boolean isSilentlyFail() {
        return silentlyFail;
    }

    public void setSilentlyFail(boolean silentlyFail) {
        this.silentlyFail = silentlyFail;
    }

    @Override
    public String toString() {
        return "SessionLogin [authorizationHeader=" + authorizationHeader + ", integratedSecurityMode="
                + integratedSecurityMode + ", silentlyFail=" + silentlyFail + "]";
    }
}
