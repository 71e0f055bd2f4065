package com.fenrano.rest.api.pojo;

/**
 * A page to generate from a view: the same view, page name, states and menu item as a page
 * creation request.
 */
public class SliceOptions extends PageCreateAdvanceRequest {

}
