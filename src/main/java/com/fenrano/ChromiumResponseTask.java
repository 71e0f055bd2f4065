/*
 * Sends one request over a Chromium websocket endpoint and waits for the first incoming message
 * that contains a keyword, ignoring case, returning that message. The constructor registers the
 * task as a message handler at once, so a matching message that arrives before call() still
 * counts. call() sends the request, then polls the volatile found flag. handleMessage, run by the
 * endpoint on its own delivery thread, sets found after writing response, so the poller sees the
 * stored text once it sees the flag.
 */
package com.fenrano;

import com.fenrano.scheduler.pojo.ChromiumWebSocketEndpoint;
import com.fenrano.scheduler.pojo.ChromiumWebSocketEndpoint.MessageHandler;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class ChromiumResponseTask implements MessageHandler, Callable<String> {
	private final Logger logger = LogManager.getLogger("ChromiumResponseTask");
	private String keyword;
	private ChromiumWebSocketEndpoint endpoint;
	private String response;
	private String request;
	private volatile boolean found = false;
	private boolean waitForResponse = true;
	private int pollerInterval = 100;
	private int pollerIntervalMaxRetry = 1000;

	public ChromiumResponseTask(final ChromiumWebSocketEndpoint endpoint,  final String request, final String keyWord, final Map<String, Object> params) {
		this.keyword = keyWord;
		this.endpoint = endpoint;
		this.request = request;
		// The params map must be non-null. Each option present must hold a Boolean or an Integer
		// of the right type, or the cast throws.
		if(params.containsKey("waitForResponse")){
			this.waitForResponse = (Boolean) params.get("waitForResponse");
		}
		if(params.containsKey("pollerInterval")){
			this.pollerInterval = (Integer) params.get("pollerInterval");
		}
		if(params.containsKey("pollerIntervalMaxRetry")){
			this.pollerIntervalMaxRetry = (Integer) params.get("pollerIntervalMaxRetry");
		}
		
		logger.debug("Request: "  + request);

		endpoint.addMessageHandler(this);
	}

	@Override
	public void handleMessage(final String text) {
		if(this.logger.isDebugEnabled()) {
			this.logger.debug(text);	
		}
		
		// Only the first matching message is kept; later matches leave response unchanged.
		if (found == false) {
			if(StringUtils.containsIgnoreCase(text, keyword)){				
				this.response = text;
				found = true;
				logger.debug("Keyword [" + this.keyword + "] Found!");
			}
		}
	}

	@Override
	public String call() throws Exception {
		// Try send message
		endpoint.sendMessage(request);

		if (waitForResponse == true) {
			// Enters poll loop
			int count = 0;
			// With the defaults, the loop waits at most 1000 × 100 ms, about 100 seconds.
			while (found == false && count < pollerIntervalMaxRetry) {
				count++;
				logger.debug("Still Waiting for Keyword [" + keyword + "]...");
				TimeUnit.MILLISECONDS.sleep(pollerInterval);
			}
			// The method returns normally either way; response stays null unless a matching
			// message arrived.
			if (count >= pollerIntervalMaxRetry) {
				logger.error("Max Poller Retry Reached! Unable to wait for [" + this.keyword+ "]");
			}
		} else {
			logger.debug("Not Waiting for Any Response");
		}

		return this.response;
	}
}
