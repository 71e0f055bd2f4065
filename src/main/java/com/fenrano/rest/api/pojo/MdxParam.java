package com.fenrano.rest.api.pojo;

/**
 * A parameter sent with an MDX request; the server code reads none of its keys.
 */
public class MdxParam {

}
