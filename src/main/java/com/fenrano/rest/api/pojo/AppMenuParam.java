package com.fenrano.rest.api.pojo;

/**
 * The url and templateUrl of one menu element of the server's menu dimension.
 */
public class AppMenuParam {

  private String url;
  private String templateUrl;

  public void setUrl(String url) {
    this.url = url;
  }

  public void setTemplateUrl(String templateUrl) {
    this.templateUrl = templateUrl;
  }

  @Override
  public String toString() {
    return "[url=" + url + ", templateUrl=" + templateUrl + "]";
  }

}
