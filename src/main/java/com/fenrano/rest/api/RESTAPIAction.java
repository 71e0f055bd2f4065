/*
 * Exposes a catch-all REST pass-through under /api/rest that accepts an instance segment followed
 * by one to five further path segments for GET, POST, PATCH and DELETE. Every handler forwards to
 * the inherited processRestRequest with the instance, the HTTP method, an optional payload and the
 * segments as varargs in URL order. POST and PATCH handlers pass body() as the payload, while GET
 * and DELETE pass null. A path with more than five segments after the instance matches none of the
 * routes declared here.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.JsonResult;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

/**
 * Route values below are relative to this prefix; for example GET /api/rest/prod/users/42 binds
 * instance "prod", urlPart1 "users" and urlPart2 "42", selecting the two-part get.
 */
@MadvocAction("/api/rest")
public class RESTAPIAction extends RestRequestHandler {

	@RestAction(value = "${instance}/${urlPart1}", method = "GET")
	public JsonResult get(@In String instance, @In String urlPart1) {
		// GET forwards no payload, so null is passed where POST and PATCH pass body().
		return processRestRequest(instance, HttpMethod.GET, null, urlPart1);
	}

	/**
	 * The overloads differ only in arity, and Madvoc picks one by how many segments the path has,
	 * so each depth needs its own route.
	 */
	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}", method = "GET")
	public JsonResult get(@In String instance, @In String urlPart1, @In String urlPart2) {
		return processRestRequest(instance, HttpMethod.GET, null, urlPart1, urlPart2);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}", method = "GET")
	public JsonResult get(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3) {
		// Segments stay in URL order, so processRestRequest receives users, 42, orders for a path
		// ending users/42/orders.
		return processRestRequest(instance, HttpMethod.GET, null, urlPart1, urlPart2, urlPart3);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}", method = "GET")
	public JsonResult get(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
						  @In String urlPart4) {
		// Same forwarding as the shallower overloads, with four segments after the instance.
		return processRestRequest(instance, HttpMethod.GET, null, urlPart1, urlPart2, urlPart3, urlPart4);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}/${urlPart5}", method = "GET")
	public JsonResult get(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
						  @In String urlPart4, @In String urlPart5) {
		// Five segments is the deepest GET route declared in this class.
		return processRestRequest(instance, HttpMethod.GET, null, urlPart1, urlPart2, urlPart3, urlPart4, urlPart5);
	}

	@RestAction(value = "${instance}/${urlPart1}", method = "POST")
	public JsonResult post(@In String instance, @In String urlPart1) {
		// body() is the only difference from the matching GET handler; it supplies the payload
		// that processRestRequest forwards with the POST.
		return processRestRequest(instance, HttpMethod.POST, body(), urlPart1);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}", method = "POST")
	public JsonResult post(@In String instance, @In String urlPart1, @In String urlPart2) {
		return processRestRequest(instance, HttpMethod.POST, body(), urlPart1, urlPart2);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}", method = "POST")
	public JsonResult post(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3) {
		// The three-segment POST keeps the same argument order as its GET counterpart: instance,
		// method, payload, then path parts.
		return processRestRequest(instance, HttpMethod.POST, body(), urlPart1, urlPart2, urlPart3);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}", method = "POST")
	public JsonResult post(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
						   @In String urlPart4) {
		return processRestRequest(instance, HttpMethod.POST, body(), urlPart1, urlPart2, urlPart3, urlPart4);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}/${urlPart5}", method = "POST")
	public JsonResult post(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
						   @In String urlPart4, @In String urlPart5) {
		// Deepest POST route, mirroring the five-segment GET.
		return processRestRequest(instance, HttpMethod.POST, body(), urlPart1, urlPart2, urlPart3, urlPart4, urlPart5);
	}

	@RestAction(value = "${instance}/${urlPart1}", method = "PATCH")
	public JsonResult patch(@In String instance, @In String urlPart1) {
		// PATCH, like POST, forwards body() as its payload.
		return processRestRequest(instance, HttpMethod.PATCH, body(), urlPart1);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}", method = "PATCH")
	public JsonResult patch(@In String instance, @In String urlPart1, @In String urlPart2) {
		return processRestRequest(instance, HttpMethod.PATCH, body(), urlPart1, urlPart2);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}", method = "PATCH")
	public JsonResult patch(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3) {
		// The three-segment PATCH passes its segments in URL order after the payload.
		return processRestRequest(instance, HttpMethod.PATCH, body(), urlPart1, urlPart2, urlPart3);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}", method = "PATCH")
	public JsonResult patch(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
							@In String urlPart4) {
		return processRestRequest(instance, HttpMethod.PATCH, body(), urlPart1, urlPart2, urlPart3, urlPart4);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}/${urlPart5}", method = "PATCH")
	public JsonResult patch(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
							@In String urlPart4, @In String urlPart5) {
		// Deepest PATCH route; the trailing segment is urlPart5.
		return processRestRequest(instance, HttpMethod.PATCH, body(), urlPart1, urlPart2, urlPart3, urlPart4,
				urlPart5);
	}

	@RestAction(value = "${instance}/${urlPart1}", method = "DELETE")
	public JsonResult delete(@In String instance, @In String urlPart1) {
		// DELETE forwards null as its payload, just as GET does.
		return processRestRequest(instance, HttpMethod.DELETE, null, urlPart1);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}", method = "DELETE")
	public JsonResult delete(@In String instance, @In String urlPart1, @In String urlPart2) {
		return processRestRequest(instance, HttpMethod.DELETE, null, urlPart1, urlPart2);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}", method = "DELETE")
	public JsonResult delete(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3) {
		// To add a deeper route for any method, add a matching overload with one more ${urlPartN}
		// placeholder and pass it last.
		return processRestRequest(instance, HttpMethod.DELETE, null, urlPart1, urlPart2, urlPart3);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}", method = "DELETE")
	public JsonResult delete(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
							 @In String urlPart4) {
		return processRestRequest(instance, HttpMethod.DELETE, null, urlPart1, urlPart2, urlPart3, urlPart4);
	}

	@RestAction(value = "${instance}/${urlPart1}/${urlPart2}/${urlPart3}/${urlPart4}/${urlPart5}", method = "DELETE")
	public JsonResult delete(@In String instance, @In String urlPart1, @In String urlPart2, @In String urlPart3,
							 @In String urlPart4, @In String urlPart5) {
		// Deepest DELETE route, which closes the five-segment limit shared by all four methods.
		return processRestRequest(instance, HttpMethod.DELETE, null, urlPart1, urlPart2, urlPart3, urlPart4,
				urlPart5);
	}

}
