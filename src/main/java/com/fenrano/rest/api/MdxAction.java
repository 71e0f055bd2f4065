/*
 * Executes MDX against an instance and returns the OData result. The two POST endpoints read an
 * MdxRequest body and hand it to the inherited processMdxRequest; one takes the instance from the
 * path, the other from the body. The GET endpoint looks up a named MDX template in the servlet
 * context, fills in its placeholders, posts it to ExecuteMDX and, if settings ask for it, deletes
 * the resulting cellsets before returning the raw response bytes. ApiExceptions pass through
 * unchanged, and any other exception is logged and wrapped in a new error response.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.MdxRequest;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.NamedMdx;
import com.fenrano.rest.api.pojo.NamedMdxParam;
import com.fenrano.rest.api.pojo.QueryOData;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * RESTful call to execute MDX provided in POST data. 
 * The response is the OData result set, see {@link MdxResponseOData}
 */
@MadvocAction("/api/mdx")
public class MdxAction extends ActiveFormMdxService {
	
private final Logger logger = LogManager.getLogger("MdxAction");
	
	@RestAction(value = "#", method = "GET")
	public JsonResult info(){
		// The bare endpoint only returns usage text as a 400, so callers see the supported URL
		// shapes.
		return JsonResult.error(400, "url: POST /api/mdx/<instance> data:<mdx> | GET /api/mdx/<instance>/mdxid[?param1=value1&paramN=valueN]");
	}
    
    @RestAction(value = "${instance}", method = "POST")
    public JsonResult deprecatedPost(@In String instance){
        
        try{
        	
        	MdxRequest mdx = body(MdxRequest.class);
			// The path instance overrides any instance in the body. A null body is still passed on
			// to processMdxRequest.
			if(mdx != null)
				mdx.setInstance(instance);
            return processMdxRequest(mdx);
            
        }catch(ApiException apiError){
        	// ApiExceptions are rethrown as they are, so their own status survives instead of
        	// being replaced by the generic 400 below.
        	throw apiError;
        }catch(Exception e){
        	logger.error("Error executing MDX [" + e.getLocalizedMessage() + "]", e);
        	throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "MDXEXECUTEERROR") + e.getLocalizedMessage()));
        }
    }
    
    @RestAction(value = "#", method = "POST")
    public JsonResult post(){
        
        try{
        	MdxRequest mdx = body(MdxRequest.class);
            return processMdxRequest(mdx);
            
        }catch(ApiException apiError){
        	throw apiError;
        }catch(Exception e){
        	logger.error("Error executing MDX [" + e.getLocalizedMessage() + "]", e);
        	throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "MDXEXECUTEERROR") + e.getLocalizedMessage()));
        }
    }
    
    @RestAction(value = "${instance}/${mdxId}", method = "GET")
    public JsonResult get(@In String instance, @In String mdxId){
    	logger.debug("processing named MDX request on instance: " + instance + ", mdxId: " + mdxId);
        String mdx = null;
        NamedMdx namedMdx = null;
        Response cwResp;
        
        try{
	        	// parseBoolean yields true only for "true" in any case, so a missing show-empty
	        	// parameter means false.
	        	Boolean showEmpty = Boolean.parseBoolean(request.getParameter("show-empty"));
	        	
		        // load mdx
            NamedMdx[] mdxList = NamedMdx.load(request.getServletContext());
		        
        	// find mdx by id
        	for(NamedMdx m: mdxList) {
        		// Ids match case-insensitively, and the first match in the loaded list wins.
        		if(m.getId().equalsIgnoreCase(mdxId)) {
        			namedMdx = m;
        			break;
        		}
        	}
		        
        	if(namedMdx != null){
        		// build final MDX
        		if(namedMdx.getMdxParams() == null || namedMdx.getMdxParams().length <= 0){
        			mdx = namedMdx.getMdxTemplate();
        		}else{
        			mdx = namedMdx.getMdxTemplate();
        			String paramValue;
        			// Each {{name}} placeholder is replaced literally at every occurrence, using
        			// the query value or else the parameter's default. For example, a template
        			// "[Year].[{{y}}]" with ?y=FY1 becomes "[Year].[FY1]".
        			for(NamedMdxParam param: namedMdx.getMdxParams()){
        				paramValue = getQueryParameter(param.getName());
        				if(StringUtils.isEmpty(paramValue)){
        					paramValue = param.getValue();
        				}
        				// Escaped parameters double every closing bracket, e.g. a]b becomes a]]b,
        				// so the value stays inside a bracketed MDX identifier.
        				if(param.isEscaped() && paramValue.contains("]"))
        					paramValue = paramValue.replace("]", "]]");
        				mdx = mdx.replace("{{" + param.getName() + "}}", paramValue);
        			}
        		}
        		if(showEmpty) {
        			// Removes NON EMPTY case-insensitively with any whitespace between the words,
        			// including none. Each match is replaced with a space so the neighbouring
        			// tokens stay apart.
        			mdx = mdx.replaceAll("(?i)NON\\s*EMPTY", " ");
        		}
		            
        		QueryOData mdxData = new QueryOData(mdx);
        		// MdxQueries.mdxAxesParentsNoDrill is the default ExecuteMDX query string, used
        		// unless the named MDX supplies its own URL parameters.
        		String additionalUrl = MdxQueries.mdxAxesParentsNoDrill;
        		if(!StringUtils.isEmpty(namedMdx.getUrlParameters()))
        			additionalUrl = namedMdx.getUrlParameters();
        		// execute and return the result
        		cwResp = executePost(instance, "/ExecuteMDX?" + additionalUrl, mdxData);
        		if(cwResp.isSuccessful()){	        		    
        		    // Settings are reopened on every request, so changing the cellset-deletion
        		    // flag takes effect without a restart.
        		    if(AppSetting.open(request.getServletContext()).getDeleteCellsets()){
        		        // delete cellset based on the response
        		        MdxResponseOData odata = Helper.fromJson(cwResp.body().bytes(), MdxResponseOData.class);
        		        deleteCellsets(instance, odata);
        		    }
        		    return JsonResult.success(cwResp.body().bytes());
        		}
        		// On failure the upstream status code and body are passed through to the caller
        		// unchanged.
        		return JsonResult.error(cwResp.code(), cwResp.body().bytes());
        	}else{
        		// An id that matches no loaded named MDX gives a 404 with a localized message.
        		return JsonResult.error(404, MessageBundle.getMessage(request.getServletContext(), "MDXUNKNOWNIDERROR"));
        	}
        }catch(ApiException apiError){
        	throw apiError;
        }catch(Exception e){
        	logger.error("error executing named MDX [" + e.getLocalizedMessage() + "]", e);
        	throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MDXNAMEDEXECUTEERROR") + e.getLocalizedMessage()));
        }
    }
    
}
