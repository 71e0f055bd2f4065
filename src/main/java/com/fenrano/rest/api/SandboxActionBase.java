/*
 * Wraps the sandbox endpoints of a named instance: listing, reading, creating, deleting,
 * publishing and discarding changes. Each method sends one request through the inherited
 * executeGet, executePost or executeDelete helpers. On success it either parses the reply or
 * returns its body bytes in a success result. On an unsuccessful reply it logs the status code and
 * body, then throws an ApiException carrying that code and the body bytes, so no method here
 * returns an error result.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Sandbox;
import com.fenrano.rest.api.pojo.SandboxActionRequest;
import com.fenrano.rest.api.pojo.SandboxOData;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Action for handling Sandbox request
 *
 */
public class SandboxActionBase extends ActionBase{

	private final Logger logger = LogManager.getLogger("SandboxActionBase");

    public SandboxActionBase() {
        super();
    }

    /**
     * Get all user sandboxes
     * @param instanceName
     * @return
     */
    @SneakyThrows
    protected List<Sandbox> getSandboxes(String instanceName) {
    	Response response;
    	SandboxOData sandboxOData;
    	List<Sandbox> sandboxes = null;
    	
    	// The reply is parsed as an OData wrapper, and its value list is returned as it stands.
    	if ((response = executeGet(instanceName, "/Sandboxes")).isSuccessful()) {
    		sandboxOData = Helper.fromJson(response.body().bytes(), SandboxOData.class);
    		sandboxes = sandboxOData.getValue();
        } else {
            //reply error
        	logger.error("Error retrieving sandboxes (code): " + response.code());
        	logger.error("Error retrieving sandboxes (message): " + response.body().string());
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
    	
    	return sandboxes;
    	
    }
    
    @SneakyThrows
    protected JsonResult createSandbox(SandboxActionRequest req){
    	Response response;
    	JsonResult jsonResults;
        // Only the name from the request is sent as the new sandbox. The target instance also
        // comes from the request body rather than from a separate parameter.
        Sandbox sandbox = new Sandbox(req.getName());
        
        if ((response = executePost(req.getInstance(), "/Sandboxes", sandbox)).isSuccessful()) {
        	jsonResults = JsonResult.success(response.body().bytes());
        } else {
            //reply error
        	logger.error("Error creating sandbox (code): " + response.code());
        	logger.error("Error creating sandbox (message): " + response.body().string());
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
        
    	return jsonResults;
    }
    
    /**
     * Retrieve sandbox definition
     * @param instanceName
     * @param sandboxName
     * @return
     */
    @SneakyThrows
    protected Sandbox getSandbox(String instanceName, String sandboxName){
    	Response response;
        Sandbox sandbox = null;

        // The sandbox name is placed inside quotes as an OData key; for example, "Plan" gives
        // "/Sandboxes('Plan')". The delete, publish and discard methods use the same path form.
        if ((response = executeGet(instanceName, "/Sandboxes('" + sandboxName + "')")).isSuccessful()) {
        	sandbox = Helper.fromJson(response.body().bytes(), Sandbox.class);
        } else {
        	logger.error("Error retrieving sandbox (code): " + response.code());
        	logger.error("Error retrieving sandbox (message): " + response.body().string());
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
        
        return sandbox;
    }
    
    /**
     * Delete sandbox
     * @param instanceName
     * @param sandboxName
     * @return
     */
    @SneakyThrows
    protected JsonResult deleteSandbox(String instanceName, String sandboxName){
    	Response response;
    	JsonResult jsonResults;
        
        // Deletion targets the same keyed path, and the success result holds whatever body the
        // instance returns.
        if ((response = executeDelete(instanceName, "/Sandboxes('" + sandboxName + "')")).isSuccessful()) {
        	jsonResults = JsonResult.success(response.body().bytes());
        } else {
            //reply error
        	logger.error("Error deleting sandbox (code): " + response.code());
        	logger.error("Error deleting sandbox (message): " + response.body().string());
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
        
    	return jsonResults;
    }
    
    @SneakyThrows
    protected JsonResult publishSandbox(String instanceName, String sandboxName){
    	Response response;
    	JsonResult jsonResults;
        
        // The action is called by POST on the keyed path without a body argument, unlike
        // createSandbox, which posts a Sandbox object.
        if ((response = executePost(instanceName, "/Sandboxes('" + sandboxName + "')/tm1.Publish")).isSuccessful()) {
        	jsonResults = JsonResult.success(response.body().bytes());
        } else {
            //reply error
        	logger.error("Error publishing changes on sandbox (code): " + response.code());
        	logger.error("Error publishing changes on sandbox (message): " + response.body().string());
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
        
    	return jsonResults;
    }
    
    @SneakyThrows
    protected JsonResult discardSandboxChanges(String instanceName, String sandboxName){
    	Response response;
    	JsonResult jsonResults;
        
        // This works the same way as publishSandbox; only the action segment differs.
        if ((response = executePost(instanceName, "/Sandboxes('" + sandboxName + "')/tm1.DiscardChanges")).isSuccessful()) {
        	jsonResults = JsonResult.success(response.body().bytes());
        } else {
            //reply error
        	logger.error("Error discarding changes on sandbox (code): " + response.code());
        	logger.error("Error discarding changes on sandbox (message): " + response.body().string());
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
        
    	return jsonResults;
    }
}
