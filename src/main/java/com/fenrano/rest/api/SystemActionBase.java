/*
 * Collects servlet container, application and Java details into a map of JSON primitives for
 * reporting. getSystemInfo creates the map on its first call and rewrites the same keys on later
 * calls. On Windows, it also starts a separate java process against the container's catalina.jar
 * and records that output.
 */
package com.fenrano.rest.api;

import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.util.ServerInfo;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SystemActionBase extends ActionBase {
    private final Logger                logger = LogManager.getLogger("SystemActionBase");

    /**
     * Kept across calls on the same object, so each call overwrites the entries instead of
     * building a new map, and the same map is returned every time.
     */
    private Map<String, JsonPrimitive>  systemInfo;

    /**
     * To obtain System and environment settings.
     *
     * @return Returns the system and environment settings
     */
    protected Map<String, JsonPrimitive> getSystemInfo() {
        logger.debug("Retrieving System Info");
        if (null==systemInfo) {
            systemInfo = new HashMap<>();
        }
        systemInfo.put("Server-Info", new JsonPrimitive(ServerInfo.getServerInfo()));
        systemInfo.put("Server-Number", new JsonPrimitive(ServerInfo.getServerNumber()));
        systemInfo.put("Server-JSP", new JsonPrimitive(request.getServletContext().getMajorVersion() + "." +
                request.getServletContext().getMinorVersion()));
        systemInfo.put("Server-JSP (Effective)", new JsonPrimitive(request.getServletContext().getEffectiveMajorVersion() + "." +
                request.getServletContext().getEffectiveMinorVersion()));
        systemInfo.put("Application-Context", new JsonPrimitive(request.getServletContext().getContextPath()));
        String applicationPath = request.getServletContext().getRealPath("/");
        systemInfo.put("Application-Path", new JsonPrimitive(applicationPath));
        systemInfo.put("Application-Server-API", new JsonPrimitive(MdxQueries.version));
        try {
            String javaHome = System.getenv("JAVA_HOME");
            systemInfo.put("Java-Home", new JsonPrimitive(javaHome));
            if (SystemUtils.IS_OS_WINDOWS) {
                // Ask the container's catalina.jar for its server info
                String runCommand = "cmd /c java -cp \"" + applicationPath +
                        "..\\..\\lib\\catalina.jar\" org.apache.catalina.util.ServerInfo";
                // The command runs through cmd and finds catalina.jar two directories above the
                // application's real path, under lib; the method waits for the process to exit
                // before reading its output.
                Process process = Runtime.getRuntime().exec(runCommand);
                process.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // join the output lines with commas
                String line;
                String results="";
                while( (line=reader.readLine()) != null ) {
                    results=results+line+",";
                }
                // Drops the trailing comma, so the output lines a and b become a,b. With no output
                // the string is empty and substring(0, -1) throws, which the catch below logs.
                results=results.substring(0,results.length()-1);
                systemInfo.put("Catalina", new JsonPrimitive(results));
            }

        } catch (Exception error) {
            // A failure here is only logged; the entries already put stay in the returned map.
            logger.error("Unable to obtain system property", error);
        }
        return systemInfo;
    }

}
