/*
 * Per-user state for proxying calls to named instances, kept as one object in the servlet session
 * under PROXY_SESSION_KEY. Every map is keyed by instance name without regard to case.
 * executeStart and executeComplete serialize requests to the same instance and record each one's
 * last response. getCached and putCache keep recent responses for 30 seconds, keyed by request
 * URL, method and body.
 */
package com.fenrano.rest;

import com.fenrano.rest.api.pojo.AppUser;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.Session;
import com.fenrano.rest.api.pojo.TM1User;
import com.fenrano.rest.api.pojo.TM1Version;
import com.fenrano.rest.api.pojo.UrlApiToken;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import jodd.http.HttpConnection;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import okhttp3.Cookie;

public class HttpProxySession {

	/**
	 * Session attribute name under which getSession stores and finds this object.
	 */
	public static String PROXY_SESSION_KEY = "PROXY-SESSION";

	private AppUser appUser = null;
	/**
	 * CASE_INSENSITIVE_ORDER makes 'Prod' and 'PROD' address the same entry.
	 */
	private Map<String, Map<String, Cube>> instanceCubes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, UrlApiToken> userTokens = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, TM1User> userLogins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, Session> userSessions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, Cookie> cookies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, Credential> credentials = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, Boolean> executing = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, HttpConnection> connections = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, HttpResponse> responses = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, TM1Version> tm1Versions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Holds at most 500 responses, and each is evicted 30 seconds after it was put.
	 */
	private Cache<Long, HttpResponse> cache = CacheBuilder.newBuilder().maximumSize(500).expireAfterWrite(30, TimeUnit.SECONDS).build();

	/**
	 * Returns the object already in the session, or creates and stores a new one;
	 * request.getSession() creates the servlet session if there is none yet.
	 */
	public static HttpProxySession getSession(HttpServletRequest request) {
		HttpProxySession session = (HttpProxySession) request.getSession().getAttribute(PROXY_SESSION_KEY);
		if (session != null)
			return session;

		session = new HttpProxySession();
		request.getSession().setAttribute(PROXY_SESSION_KEY, session);
		return session;
	}

	public int getCookieCount() {
		return cookies.size();
	}

	public Cookie getCookie(String instanceName) {
		return cookies.get(instanceName);
	}

	public void addCookie(String instanceName, Cookie cookie) {
		cookies.put(instanceName, cookie);
	}

	public void clearCookie(String instanceName) {
		cookies.remove(instanceName);
	}

	/**
	 * Replaces any earlier credential for the instance. This form encrypts the password; the
	 * three-argument form below stores it as given.
	 */
	public void addCredential(String instanceName, String namespace, String userName, String password) {
		credentials.put(instanceName, new Credential(namespace, userName, password));
	}

	public void addCredential(String instanceName, String userName, String password) {
		credentials.put(instanceName, new Credential(userName, password));
	}

	public Credential getCredential(String instanceName) {
		return credentials.get(instanceName);
	}

	/**
	 * Lets only one request per instance run at a time. The loop polls every 100 ms, giving up this
	 * object's lock while it waits, and an interrupt is ignored.
	 */
	public synchronized void executeStart(String instanceName) {
		// Registers the instance on first use so the unboxing in the loop below never meets null.
		if (!executing.containsKey(instanceName))
			executing.put(instanceName, false);

		while (executing.get(instanceName)) {
			try {
				// executeComplete sends no notify, so a waiting caller sees the cleared flag only
				// when its timeout ends.
				wait(100);
			} catch (InterruptedException e) {
				// empty
			}
		}
		// Each executeStart must be followed by executeComplete for the same instance, or later
		// callers for that instance loop forever.
		executing.put(instanceName, true);
	}

	public synchronized void executeComplete(String instanceName, HttpResponse response) {
		// The response is stored before the flag is cleared, so the next caller that passes
		// executeStart can read it through getResponse.
		responses.put(instanceName, response);
		executing.put(instanceName, false);
	}

	@Override
	public String toString() {
		return "HttpProxySession [cookies=" + cookies + ", credentials=" + credentials + "]";
	}

	public HttpResponse getResponse(String instanceName) {
		return responses.get(instanceName);
	}

	public HttpResponse getCached(HttpRequest request) {
		// Requests whose URL contains 'Execute' always bypass the cache.
		if (request.url().contains("Execute")) {
			return null;
		}
		// The key is the sum of the URL, method and body hash codes: hashes 7, 3 and 5 give key
		// 15. putCache builds the key the same way, and the two must stay in step.
		long key = request.url().hashCode() + request.method().hashCode();
		if (request.bodyText() != null)
			key += request.bodyText().hashCode();

		HttpResponse response = cache.getIfPresent(key);
		return response;
	}

	/**
	 * Stores even 'Execute' requests, though getCached never reads them back.
	 */
	public void putCache(HttpRequest request, HttpResponse response) {
		long key = request.url().hashCode() + request.method().hashCode();
		if (request.bodyText() != null)
			key += request.bodyText().hashCode();

		cache.put(key, response);
	}

	public HttpConnection getConnection(String instanceName) {
		return connections.get(instanceName);
	}

	public void setConnection(String instanceName, HttpConnection connection) {
		connections.put(instanceName, connection);
	}

	/**
	 * Getters hand out the live maps. A setter replaces the map outright, so case handling then
	 * depends on the map supplied.
	 */
	public Map<String, Session> getUserSessions() {
		return userSessions;
	}

	public void setUserSessions(Map<String, Session> userSessions) {
		this.userSessions = userSessions;
	}

	public Map<String, TM1User> getUserLogins() {
		return userLogins;
	}

	public void setUserLogins(Map<String, TM1User> userLogins) {
		this.userLogins = userLogins;
	}

	public Map<String, UrlApiToken> getUserTokens() {
		return userTokens;
	}

	public void setUserTokens(Map<String, UrlApiToken> userTokens) {
		this.userTokens = userTokens;
	}

	public AppUser getAppUser() {
		return appUser;
	}

	public void setAppUser(AppUser appUser) {
		this.appUser = appUser;
	}

	public Map<String, Map<String, Cube>> getInstanceCubes() {
		return instanceCubes;
	}

	public void setInstanceCubes(Map<String, Map<String, Cube>> instanceCubes) {
		this.instanceCubes = instanceCubes;
	}

	public Map<String, TM1Version> getTm1Versions() {
		return tm1Versions;
	}

	public void setTm1Versions(Map<String, TM1Version> tm1Versions) {
		this.tm1Versions = tm1Versions;
	}
}
