/*
 * Holds login credentials: user name, password, instance, a CAM namespace and a useCAM flag, each
 * through a plain getter and setter with no checks.
 */
package com.fenrano.rest.api.pojo;

public class TM1Credential {

    private String camNamespace;
    private String instance;
    private String password;
    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing it into a boolean throws
     * when it is null.
     */
    private Boolean useCAM;
    private String username;

    public String getCamNamespace() {
        return camNamespace;
    }

    public void setCamNamespace(String camNamespace) {
        this.camNamespace = camNamespace;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getUseCAM() {
        return useCAM;
    }

    public void setUseCAM(Boolean useCAM) {
        this.useCAM = useCAM;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "TM1Credential [camNamespace=" + camNamespace + ", instance=" + instance + ", password=" + password
                + ", useCAM=" + useCAM + ", username=" + username + "]";
    }
}
