/*
 * Reads, runs and edits chores on a named server instance through OData requests built on the
 * inherited executeGet, executePost and executePatch helpers. The read methods throw ApiException
 * carrying the HTTP code and body when the server rejects a call. executeChore and updateChoreTask
 * instead report a rejected request as an error JsonResult. They turn thrown exceptions into
 * ApiException with a localized message prefix: 400 for ApiException and 500 for anything else.
 * getChoreDetail makes one extra request per linked task to resolve process names.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Chore;
import com.fenrano.rest.api.pojo.ChoreOData;
import com.fenrano.rest.api.pojo.ChoreTask;
import com.fenrano.rest.api.pojo.ProcessOdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

	public class ChoreActions extends TokenActionBase {
			
	    private final String className = ChoreActions.class.getSimpleName();
	    private final Logger logger = LogManager.getLogger(this.className);
	
	   
	    /**
	     * Returns the list from the response's value field, or null when the body parses to
	     * nothing or has no value list, so callers must handle null apart from an empty list.
	     */
	    @SneakyThrows
	    protected List<Chore> getChores(String instance) {
	    	
	        this.logger.debug("Retrieving Chores from instance " + instance);

	        ChoreOData chods = null;

	        Response response = this.executeGet(instance, "/Chores");
	        
	        if (response.isSuccessful()) {
	        	chods = Helper.fromJson(response.body().bytes(),ChoreOData.class);
	        	if(chods != null && chods.getValue() != null)
	    			return chods.getValue();
	    		else
	    			return null;            
	        } else {
	            throw new ApiException(JsonResult.error(response.code(), response.body().string()));
	        }
	    }
	 
	   /**
	    * Returns the raw response bytes wrapped in a success result without parsing them, unlike
	    * getChoreDetail.
	    */
	   @SneakyThrows
	   protected JsonResult getChore(String instance, String name) {
	        this.logger.debug("Retrieving Chore[" + name + "] from instance " + instance);
	        Response response = this.executeGet(instance, "/Chores('" + encodeURL(name) + "')" );

	        if (response.isSuccessful()) {
	        	return JsonResult.success(response.code(), response.body().bytes());
	        } else {
	            throw new ApiException(JsonResult.error(response.code(), response.body().string()));
	        }
	    }

	   /**
	    * Fetches the chore with its tasks expanded, then issues a GET on each task's non-empty
	    * process link to fill in the process name; a chore with n linked tasks costs n+1 requests.
	    */
	   @SneakyThrows
	   protected Chore getChoreDetail(String instance, String name) {
	        this.logger.debug("Retrieving Chore[" + name + "] details from instance " + instance);
	        Response response = this.executeGet(instance, "/Chores('" + encodeURL(name) + "')?$select=Name,StartTime,DSTSensitive,Active,ExecutionMode,Frequency&$expand=Tasks($select=Step,Parameters,Process,Chore)" );

	        if (response.isSuccessful()) {
	        	Chore chod = Helper.fromJson(response.body().bytes(),Chore.class);
	        	if(chod.getTasks() != null && chod.getTasks().size() > 0){
	        		Response process;
	        		for(ChoreTask task : chod.getTasks()){
	        			if(StringUtils.isNotEmpty(task.getProcessLink())){
	        				process = this.executeGet(instance, "/" + task.getProcessLink() + "?$select=Name" );
	        				// A failed lookup does not abort; the error body text is stored as the
	        				// process name instead.
	        				if (process.isSuccessful())
	        					task.setProcessName(Helper.<ProcessOdata>fromJson(process.body().bytes(),ProcessOdata.class).getName());
	        				else
	        					task.setProcessName(process.body().string());
	        			}
	        		}
	        	}
	        	return  chod;
	        	
	        } else {
	            throw new ApiException(JsonResult.error(response.code(), response.body().string()));
	        }
	    }
	   
	    /**
	     * A non-success reply is returned as an error result rather than thrown; only exceptions
	     * raised during the request become ApiException.
	     */
	    @SneakyThrows
	    protected JsonResult executeChore(String instance, String name) {
	        try {
	    				// Send execute command
	    	        	Response executeResponse = this.executePost(instance, "/Chores('" + encodeURL(name) + "')/tm1.Execute", null,true );
	
	        			if (executeResponse.isSuccessful()) {
	        				this.logger.debug("executing chore on instance: " + instance + ", name: " + name + " - SUCCESS");
	        				return JsonResult.success(executeResponse.code());
	        			}
	        			else{
	        				 this.logger.debug("executing chore on instance: " + instance + ", name: " + name + " - FAILED");
	     	                 return JsonResult.error(executeResponse.code(), executeResponse.body().bytes());
	        			            	
	        			}	        			
	            
	        } catch (ApiException e) {
	            this.logger.error("error executing chore [" + e.getLocalizedMessage()  + "]", e);
	            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CHOREEXECUTIONERROR") + e.getLocalizedMessage() ));
	        } catch (Exception e) {
	        	this.logger.error("error executing chore [" + e.getLocalizedMessage() + "]", e);
	        	throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "CHOREEXECUTIONERROR") + e.getLocalizedMessage() ));
	        }
	    }


	    /**
	     * PATCHes tasks one by one in list order, addressing each by its step number, and stops at
	     * the first rejection. Tasks patched before that stay changed, because nothing is rolled
	     * back. A null task list throws inside the try and ends as a 500.
	     */
	    @SneakyThrows
	    protected JsonResult updateChoreTask(String instance, String name, Chore chore) {
	        try {
				boolean allUpdated = true;
				
	        	// One map is reused for every task and cleared at the top of each pass, so no
	        	// field from the previous task leaks into the next PATCH body.
	        	Map<String, Object> choreTask = new HashMap<>();
	        

	    		for(ChoreTask task:chore.getTasks()){

	    			choreTask.clear();

	    			// Binds the task to its process by name, with quotes doubled, so a name like
	    			// Load'Data becomes Processes('Load''Data').
	    			choreTask.put("Process@odata.bind", "Processes('" + quoteLiteral(task.getProcessName()) + "')");
	    			choreTask.put("Parameters", task.getParameters());

					Response  updateResponse = this.executePatch(instance, "/Chores('" + encodeURL(name) + "')/Tasks(" + task.getStep() +")", choreTask);
					
					if (!updateResponse.isSuccessful()) {
						this.logger.debug("updating chore on instance: " + instance + ", name: " + name + " - FAILED");
						this.logger.error(updateResponse.code() + ": " + updateResponse.body().string());
						allUpdated = false;
						break;
					}
					else{
						this.logger.debug("updating chore on instance: " + instance + ", name: " + name + " - SUCCESS");
					}
	    		}

				if (allUpdated) {
					return JsonResult.success();
				}

                 return JsonResult.error(400, "Unable to update Chore. Check Logs.");
	        
	        } catch (ApiException e) {
	            this.logger.error("error updating chore [" + e.getLocalizedMessage() + "]", e);
	            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CHOREUPDATEERROR") + e.getLocalizedMessage() ));
	        } catch (Exception e) {
	        	this.logger.error("error updating chore [" + e.getLocalizedMessage() + "]", e);
	        	throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "CHOREUPDATEERROR") + e.getLocalizedMessage() ));
	        }
	    }

	    // OData string literals escape a single quote by doubling it
	    private static String quoteLiteral(String value) {
	        return value == null ? null : value.replace("'", "''");
	    }
	    
	    
}
