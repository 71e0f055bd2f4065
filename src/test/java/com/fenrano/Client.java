/*
 * Wraps java.net.http so tests call the server's routes with JSON bodies under one cookie session.
 * get and post both go through send, which builds the URL with TestServer.url, adds the headers
 * and returns the body as text. bytes uses the same CookieManager in a client that follows
 * redirects, and json parses a text body with Gson.
 */
package com.fenrano;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Calls the routes over HTTP as the front end does: JSON bodies, and one session kept by its
 * cookie.
 */
public final class Client {

	private final HttpClient http;
	/**
	 * Shared by http and by every client bytes builds, so a session cookie set by any request goes
	 * with all later requests from this Client.
	 */
	private final CookieManager cookies = new CookieManager();

	public Client() {
		// CookieManager's default policy keeps only cookies from the original server; ACCEPT_ALL
		// stores every cookie the server sets.
		cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		http = HttpClient.newBuilder().cookieHandler(cookies).connectTimeout(Duration.ofSeconds(10)).build();
	}

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		return send("GET", path, null, headers);
	}

	public HttpResponse<String> post(String path, String json, String... headers) throws Exception {
		return send("POST", path, json, headers);
	}

	/**
	 * A null json sends no body and no Content-Type. headers are read as name, value pairs, so an
	 * odd count throws ArrayIndexOutOfBoundsException.
	 */
	public HttpResponse<String> send(String method, String path, String json, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.url(path)))
				.timeout(Duration.ofSeconds(120))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		if (json != null) {
			request.header("Content-Type", "application/json");
		}
		for (int i = 0; i < headers.length; i += 2) {
			// setHeader replaces any earlier value, so a Content-Type pair given here overrides
			// the JSON one.
			request.setHeader(headers[i], headers[i + 1]);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A GET whose body is a file, following the redirects that hand it on. */
	public HttpResponse<byte[]> bytes(String path) throws Exception {
		// NORMAL follows each redirect except one from https to http.
		HttpClient files = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
		return files.send(HttpRequest.newBuilder(URI.create(TestServer.url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public static JsonElement json(HttpResponse<String> response) {
		return JsonParser.parseString(response.body());
	}
}
