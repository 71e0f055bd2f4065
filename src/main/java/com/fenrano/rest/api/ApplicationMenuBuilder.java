/*
 * Turns a server-side tree of applications into a menu tree. processTypes keeps the first root
 * whose ID is "Applications", ignoring case, and applyType tags that root and each non-null node
 * beneath it with a type. parseToMenu then walks the typed tree and builds one AppMenuItem per
 * node, carrying the instance and the type. addMenuChildren reads the types that applyType sets,
 * so processTypes must run first, and each view node costs one extra GET to learn its cube.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.Helper;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AppMenuItem;
import com.fenrano.rest.api.pojo.Application;
import com.fenrano.rest.api.pojo.CubeOData;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApplicationMenuBuilder extends ActionBase{

	private final Logger logger = LogManager.getLogger("ApplicationActionBase");
	/**
	 * Type tags written by applyType and compared in addMenuChildren; both methods must use the
	 * same values.
	 */
	private final String APPLICATION_TYPE_FOLDER = "folder";
	private final String APPLICATION_TYPE_LINK = "link";
	private final String APPLICATION_TYPE_EXCEL = "excel";
	private final String APPLICATION_TYPE_DIMENSION = "dimension";
	private final String APPLICATION_TYPE_CHORE = "chore";
	private final String APPLICATION_TYPE_PROCESS = "process";
	private final String APPLICATION_TYPE_CUBE = "cube";
	private final String APPLICATION_TYPE_SUBSET = "subset";
	private final String APPLICATION_TYPE_VIEW = "view";
	private final String APPLICATION_TYPE_UNKNOWN = "unknown";
	
	protected Application[] processTypes(Application[] applications){
	
		this.logger.debug("Processing types for applications... " + applications);
	
		if (applications != null && applications.length > 0) {
			// Null or empty input comes back unchanged; otherwise the result has length one,
			// holding the matching root or null if none matches.
			Application[] finalApps = new Application[1];
			// start parsing applications by looking for roots
			for (Application application : applications)
				if(application.getID().equalsIgnoreCase("Applications")){
					finalApps[0] = application;
					break;
				}
				
			applyType(finalApps);
			applications = finalApps;
		}
		
		return applications;
	}

	/**
	 * Children decide first: a node with contents becomes a folder and is recursed into, whatever
	 * its ID. Otherwise the lower-cased ID is searched for markers in a fixed order and the first
	 * hit wins, so "Plan.extr.cube" becomes link.
	 */
	private void applyType(Application[] applications){
		if(applications != null && applications.length > 0){
			for (Application application : applications) {
				if(application == null){
					continue;
				}
				if(application.getContents() != null && application.getContents().length > 0){
					application.setType(this.APPLICATION_TYPE_FOLDER);
					applyType(application.getContents());
				} 
				else if (application.getID().toLowerCase().indexOf(".extr")!=-1) {
					application.setType(this.APPLICATION_TYPE_LINK);					
				}
				else if (application.getID().toLowerCase().indexOf(".blob")!=-1) {
					application.setType(this.APPLICATION_TYPE_EXCEL);					
				}
				else if (application.getID().toLowerCase().indexOf(".dimension")!=-1) {
					application.setType(this.APPLICATION_TYPE_DIMENSION);					
				}
				else if (application.getID().toLowerCase().indexOf(".chore")!=-1) {
					application.setType(this.APPLICATION_TYPE_CHORE);					
				}
				else if (application.getID().toLowerCase().indexOf(".process")!=-1) {
					application.setType(this.APPLICATION_TYPE_PROCESS);					
				}
				else if (application.getID().toLowerCase().indexOf(".cube")!=-1) {
					application.setType(this.APPLICATION_TYPE_CUBE);					
				}
				else if (application.getID().toLowerCase().indexOf(".subset")!=-1) {
					application.setType(this.APPLICATION_TYPE_SUBSET);					
				}
				else if (application.getID().toLowerCase().indexOf(".view")!=-1) {
					application.setType(this.APPLICATION_TYPE_VIEW);					
				}
				else{
					application.setType(this.APPLICATION_TYPE_UNKNOWN);					
				}
			}
		}
	}
	
	
	/**
	 * Returns null for null or empty apps; otherwise it returns a root item named after the
	 * instance, with only apps[0] expanded under it.
	 */
	protected AppMenuItem parseToMenu(String instance,Application[] apps){

		this.logger.debug("Parsing and converting for menu consumption on " + instance + ", for these applications: " + apps);
	
		AppMenuItem menu = null;
		if(apps != null && apps.length > 0){
			menu = new AppMenuItem(instance);
			menu.getData().setPage("application");

			// start parsing from the root application
			addMenuChildren(instance,menu,apps[0],"");
		}
		
		return menu;
	}
	
	/**
	 * currPath is the slash-joined names of the folders above app. For example, folder
	 * Applications holding folder Plans holding an excel node named Budget gives Budget the path
	 * Applications/Plans/Budget. Types other than folder, excel, link, cube and view get only the
	 * instance and type.
	 */
	@SneakyThrows
	protected void addMenuChildren(String instance,AppMenuItem parent,Application app,String currPath){
		AppMenuItem child = new AppMenuItem(app.getName());
		parent.getChildren().add(child);
		child.getData().setPage("application");
		child.getData().getParameters().setInstance(instance);
		child.getData().getParameters().setType(app.getType());
		if (app.getType().equals(this.APPLICATION_TYPE_FOLDER)){			
			//if folder and have children, cannot be a link
			if (app.getContents() != null && app.getContents().length > 0){				
				for (Application application : app.getContents()) {
					addMenuChildren(instance, child, application,currPath + (currPath == "" ? "" : "/") + app.getName());
				}
				return;
			}
		}
		if (app.getType().equals(this.APPLICATION_TYPE_EXCEL)){			
			child.getData().getParameters().setPath(currPath + (currPath == "" ? "" : "/") + app.getName());
			return;
		}
		if (app.getType().equals(this.APPLICATION_TYPE_LINK)){			
			child.getData().getParameters().setUrl(app.getURL());
			return;
		}
		if (app.getType().equals(this.APPLICATION_TYPE_CUBE)){			
			child.getData().getParameters().setCube(app.getName());
			return;
		}
		if (app.getType().equals(this.APPLICATION_TYPE_VIEW)){			
			
			child.getData().getParameters().setCube(app.getName());
			child.getData().getParameters().setView(app.getName());

			// Nests one Contents('…') segment per ancestor folder name, then the view's ID, then
			// asks for the cube's Name, e.g.
			// /Contents('Applications')/Contents('Plans')/Contents('<id>')/View/Cube?$select=Name.
			String path = "";
			String[] pathParts = currPath.split("/");

			//fetch the cube 
			//compute full path
			for(String pathPart: pathParts){
				path +=  "/Contents('" + pathPart + "')";				
			}  
			
			//add the app
			path += "/Contents('" + app.getID() + "')";
			
			//add cubeName
			path += "/View/Cube?$select=Name";
			
			Response response = this.executeGet(instance,path);
							
			// On failure the cube parameter keeps the view name set above.
			if(response.isSuccessful()){
				CubeOData cube = Helper.fromJson(response.body().bytes(), CubeOData.class);
				child.getData().getParameters().setCube(cube.getName());
			}
			
			return;
		}			
	}
}
