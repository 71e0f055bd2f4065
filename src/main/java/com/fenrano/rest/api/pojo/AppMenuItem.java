package com.fenrano.rest.api.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the menu tree: a label, an icon class, an expanded flag, its data and its child items.
 * toString prints the whole subtree, since each child prints its own children.
 */
public class AppMenuItem {

  private String label;
  private String icon_class;
  private boolean expanded;
  private AppMenuData data;
  private List<AppMenuItem> children;

  public AppMenuItem(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public String getIcon_class() {
    return icon_class;
  }

  public void setIcon_class(String icon_class) {
    this.icon_class = icon_class;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  /**
   * Creates an empty AppMenuData on the first read, so callers can fill it without a null check.
   * setData(null) brings back that first-read behaviour.
   */
  public AppMenuData getData() {

    if (data == null) {
      data = new AppMenuData();
    }

    return data;
  }

  public void setData(AppMenuData data) {
    this.data = data;
  }

  /**
   * Creates the list on the first read and returns that same list each time, so children are added
   * through getChildren().add; until then toString shows children=null.
   */
  public List<AppMenuItem> getChildren() {

    if (children == null) {
      children = new ArrayList<AppMenuItem>();
    }

    return children;
  }

  @Override
  public String toString() {
    return "[label=" + label + ", icon_class=" + icon_class + ", expanded=" + expanded + ", data=" + data
        + ", children=" + children + "]";
  }

}
