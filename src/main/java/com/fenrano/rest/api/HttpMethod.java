/*
 * Four HTTP request methods; name() yields the standard upper-case verb.
 */
package com.fenrano.rest.api;

public enum HttpMethod {
    GET,
    POST,
    PATCH,
    DELETE
}
