package com.fenrano.rest.api.pojo;

/**
 * A target listed by the browser's /json/list: its id and the websocket that drives it.
 */
public class ChromiumPage {
	public String id;
	public String webSocketDebuggerUrl;

	@Override
	public String toString() {
		return "ChromiumPage [id=" + id + ", webSocketDebuggerUrl=" + webSocketDebuggerUrl + "]";
	}

}
