package com.fenrano.rest.api.pojo;

/**
 * The protocol, host and port at which this application is reached.
 */
public class AppBaseUrl {

	private String protocol;
	private String host;
	/**
	 * The port is kept as text, and nothing here checks that it is a number.
	 */
	private String port;

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "AppBaseUrl [protocol=" + protocol + ", host=" + host + ", port=" + port + "]";
	}

}
