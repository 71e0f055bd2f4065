/*
 * Extends Instance with the state of one login: a session token, a logged-in flag, a TM1 session
 * id, the user name, two CAM fields and the last login URL. Each field is a plain getter and
 * setter pair with no checks and no links between them, so nothing here keeps isLoggedIn in step
 * with the token or session id.
 */
package com.fenrano.rest.api.pojo;

public class Session extends Instance {

    private String sessionToken;
    /**
     * Primitive, so a new Session reads as logged out until setLoggedIn(true) is called.
     */
    private boolean isLoggedIn;
    private String tm1SessionId;
    private String userName;
    private String cam;
    private String camPassport;
    private String lastLoginUrl;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public String getTm1SessionId() {
        return tm1SessionId;
    }

    public void setTm1SessionId(String tm1SessionId) {
        this.tm1SessionId = tm1SessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCam() {
        return cam;
    }

    public void setCam(String cam) {
        this.cam = cam;
    }

    public String getCamPassport() {
        return camPassport;
    }

    public void setCamPassport(String camPassport) {
        this.camPassport = camPassport;
    }

    public String getLastLoginUrl() {
        return lastLoginUrl;
    }

    public void setLastLoginUrl(String lastLoginUrl) {
        this.lastLoginUrl = lastLoginUrl;
    }

    /**
     * Reports only the fields declared in this class, not any inherited from Instance.
     */
    @Override
    public String toString() {
        return "Session [sessionToken=" + sessionToken + ", isLoggedIn=" + isLoggedIn + ", tm1SessionId=" + tm1SessionId
                + ", userName=" + userName + ", cam=" + cam + ", camPassport=" + camPassport + ", lastLoginUrl="
                + lastLoginUrl + "]";
    }
}
