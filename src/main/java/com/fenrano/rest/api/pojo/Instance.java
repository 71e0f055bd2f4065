/*
 * Keeps the settings of one configured server instance in public fields and turns its restUri into
 * OkHttp URLs. Every login and SSO flag starts false except useSSOWithRedirect, which starts true.
 * Both URL builders join restUri, a fixed API prefix and the caller's path by plain concatenation,
 * so the path needs a leading slash to form its own segment.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

import okhttp3.HttpUrl;

public class Instance {
    public Instance() {
    }

    public Instance(String name, String restUri) {
        super();
        this.name = name;
        this.restUri = restUri;
    }

    public String name;
    public String restUri;
    public String tm1WebUri;
    public boolean applyParenthesisFormatting = false;
    public String[] chartColorScheme;
    public int elementRequestWait = 0;
    public String[] camNamespaces;
    public String clientCAMURI;
    public String dispatcherURI;
    public boolean tm1WebLoginAtServer = false;
    public boolean useOIDCROPGLogin=false;
    public boolean useSSOWithOIDC = false;
    public boolean useSSOWithCAM = false;
    public boolean useSSOWithWindowsAuthentication = false;
    public boolean useSSOviaJS = false;
    
    /**
     * The only SSO flag that starts true.
     */
    public boolean useSSOWithRedirect = true;
    public boolean useSSORedirecWithBaseURL = false;
    
    public String[] loginInstances;
    public String baseApp = "";
    public String pulseAddress;
    

    // Appends a timestamp parameter so responses are not served from cache
    public HttpUrl restUrl(String path) {
        // A path that already has a query gets the timestamp after an ampersand, any other after a
        // question mark: "/Cubes" becomes "/Cubes?_t=123", but "/Cubes?$top=5" becomes
        // "/Cubes?$top=5&_t=123". A null path throws here.
        if (path.contains("?")){
            path = path + "&_t="+System.currentTimeMillis();
        }else{
            path = path + "?_t="+System.currentTimeMillis();
        }
        // HttpUrl.parse returns null instead of throwing when the joined string is not an http or
        // https URL, such as when restUri is unset.
        return HttpUrl.parse(restUri + "/api/v1" + path);
    }
    public HttpUrl restLogoutUrl(String path) {
        return HttpUrl.parse(restUri + "/api" + path);
    }

    @Override
	public String toString() {
		// Arrays.toString prints each array's elements, or "null" for an unset array.
		return "Instance [name=" + name + ", restUri=" + restUri + ", tm1WebUri=" + tm1WebUri
				+ ", applyParenthesisFormatting=" + applyParenthesisFormatting + ", chartColorScheme="
				+ Arrays.toString(chartColorScheme) + ", elementRequestWait=" + elementRequestWait
				+ ", camNamespaces=" + Arrays.toString(camNamespaces) + ", clientCAMURI=" + clientCAMURI
				+ ", dispatcherURI=" + dispatcherURI + ", tm1WebLoginAtServer=" + tm1WebLoginAtServer
				+ ", useOIDCROPGLogin=" + useOIDCROPGLogin + ", useSSOWithOIDC=" + useSSOWithOIDC + ", useSSOWithCAM="
				+ useSSOWithCAM + ", useSSOWithWindowsAuthentication=" + useSSOWithWindowsAuthentication
				+ ", useSSOviaJS=" + useSSOviaJS + ", useSSOWithRedirect=" + useSSOWithRedirect
				+ ", useSSORedirecWithBaseURL=" + useSSORedirecWithBaseURL + ", loginInstances="
				+ Arrays.toString(loginInstances) + ", baseApp=" + baseApp + ", pulseAddress=" + pulseAddress + "]";
	}

}
