/*
 * Builds the application menu from a TM1 dimension whose name comes from the app settings. It
 * fetches the dimension's elements with their url and templateUrl attributes and maps slug keys to
 * menu parameters. The map is returned as UTF-8 JSON. ApiExceptions are rethrown, and other errors
 * become a 500 that names the dimension.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppMenuParam;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/menus")
public class MenuAction extends DimensionApi{
	private final Logger logger = LogManager.getLogger("MenuAction");
	
	@RestAction(value = "#", method = "GET")
	public JsonResult info(){
		return JsonResult.error(400, "url: /api/menus/<instance>");
	}
	
	/**
     * List the menu structure from TM1
     */
    @RestAction(value = "${instance}", method = "GET")
    public JsonResult list(@In String instance){
    	HashMap<String, AppMenuParam> menuStructure = null;
        String dimensionName = null;
        
        try {
        	dimensionName = AppSetting.open(request.getServletContext()).getTm1MenuDimension();
        	logger.debug("getting menu from TM1 on instance [" + instance + "] located in dimension [" + dimensionName + "]");
        	
        	ElementRequest elRequest = new ElementRequest("999", instance, dimensionName);
            // Attributes are requested as one comma-separated string, and both names are read back
            // from each element below.
            elRequest.setAttribute("url,templateUrl");
            Element[] elements = getElementsByElementRequest(elRequest);
            
            // When no elements come back, menuStructure stays null and Gson serializes it as the
            // JSON literal null.
            if(elements != null) {
            	menuStructure = new HashMap<String, AppMenuParam>();
            	
            	// build structure using element names as keys
            	String slug;
            	AppMenuParam menuParam;
            	for(Element el: elements) {
            		
            		menuParam = new AppMenuParam();
            		menuParam.setUrl(el.getAttributes().get("url").getAsString());
            		menuParam.setTemplateUrl(el.getAttributes().get("templateUrl").getAsString());
            		
            		// replace spaces with dashes
            		slug = el.getName().replace(" ", "-").toLowerCase();
            		
            		// A child is keyed as parentSlug.childSlug, e.g. "main-menu.sales-report". An
            		// element with several parents gets one entry per parent, all sharing the same
            		// AppMenuParam. Keys that repeat are overwritten by later elements.
            		if(el.getParents() != null && el.getParents().size() > 0) {
            			for(Element parent: el.getParents()) {
            				menuStructure.put(parent.getName().replace(" ", "-").toLowerCase() + "." + slug, menuParam);
            			}
            		}else {
            			menuStructure.put(slug, menuParam);
            		}
            	}
            }
            
        }catch(ApiException apiError){
        	throw apiError;
        } catch (Exception iEx) {
            logger.error("error retrieving menu from TM1 [" + iEx.getLocalizedMessage() + "]", iEx);
            // dimensionName is still null here if reading the settings failed, so the message then
            // shows "null".
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENURETRIEVALFROMTM1ERROR") + dimensionName + ":" + iEx.getLocalizedMessage()));
        }
        
        return JsonResult.success(Helper.buildGson().toJson(menuStructure).getBytes(StandardCharsets.UTF_8));
    }
}
