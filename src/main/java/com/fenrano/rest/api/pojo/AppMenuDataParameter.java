/*
 * The target of a menu entry: the instance, type, path, url, cube and view it opens, each set one
 * by one. Any value not set stays null, and toString prints them in brackets without a class name.
 */
package com.fenrano.rest.api.pojo;

public class AppMenuDataParameter {

  private String instance;
  private String type;
  private String path;
  private String url;
  private String cube;
  private String view;

  public void setInstance(String instance) {
    this.instance = instance;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setCube(String cube) {
    this.cube = cube;
  }

  public void setView(String view) {
    this.view = view;
  }

  @Override
  public String toString() {
    return "[instance=" + instance + ", type=" + type + ", path=" + path + ", url=" + url + ", cube=" + cube
        + ", view=" + view + "]";
  }

}
