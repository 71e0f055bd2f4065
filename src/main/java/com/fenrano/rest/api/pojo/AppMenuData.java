/*
 * Pairs a menu page name with its parameters object.
 */
package com.fenrano.rest.api.pojo;

public class AppMenuData {
  
  private String page;
  private AppMenuDataParameter parameters;

  public AppMenuData() {}

  public AppMenuData(String page) {
    this.page = page;
  }

  public AppMenuDataParameter getParameters() {
    
    // Created on first access, so getParameters never returns null; the setter can still store
    // null, and the next get replaces it.
    if (parameters == null) {
      parameters = new AppMenuDataParameter();
    }
    
    return parameters;
  }

  public void setParameters(AppMenuDataParameter parameters) {
    this.parameters = parameters;
  }

  public String getPage() {
    return page;
  }

  public void setPage(String page) {
    this.page = page;
  }

  @Override
  public String toString() {
    return "[page=" + page + ", parameters=" + parameters + "]";
  }

}
