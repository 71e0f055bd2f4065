/*
 * Client WebSocket endpoint that connects to the given URI during construction and passes each
 * incoming text message to a single registered handler. The container calls onOpen to store the
 * session and onClose to clear it. sendMessage and closeSocket both use that stored session, so
 * they only work while the connection is open. pageInfo travels with the connection for callers
 * and is not read by any socket code here.
 */
package com.fenrano.scheduler.pojo;

import com.fenrano.rest.api.pojo.ChromiumPage;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Future;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@ClientEndpoint
public class ChromiumWebSocketEndpoint {

	private String endpoint;

	private ChromiumPage pageInfo;

	Session userSession = null;

	private MessageHandler messageHandler;

	public static interface MessageHandler {
		public void handleMessage(String message);
	}

	private final Logger logger = LogManager.getLogger(ChromiumWebSocketEndpoint.class.getSimpleName());

	/**
	 * The buffer limits are messageSizeInMB times 1,000,000 bytes, so 5 gives 5,000,000. Any value
	 * above 2147 overflows int. Any connection failure is rethrown as an unchecked
	 * RuntimeException.
	 */
	public ChromiumWebSocketEndpoint(final URI endpointURI, final int messageSizeInMB) {
		try {
			endpoint = endpointURI.toString();

			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			container.setDefaultMaxBinaryMessageBufferSize(1000000 * messageSizeInMB);
			container.setDefaultMaxTextMessageBufferSize(1000000 * messageSizeInMB);

			container.connectToServer(this, endpointURI);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@OnOpen
	public void onOpen(final Session userSession) {
		logger.debug("WebSocket OPENED - " + endpoint);
		this.userSession = userSession;
	}

	@OnClose
	public void onClose(final Session userSession, final CloseReason reason) {
		// Only a close code other than normal closure is logged as an error; a normal closure is
		// logged at debug level.
		if (reason.getCloseCode().getCode() != CloseCodes.NORMAL_CLOSURE.getCode()) {
			logger.error("WebSocket CLOSED - " + endpoint + ", due to: " + reason);
		} else {
			logger.debug("WebSocket CLOSED NORMALLY - " + endpoint);
		}
		this.userSession = null;
	}

	/**
	 * Messages that arrive before addMessageHandler is called are dropped.
	 */
	@OnMessage
	public void onMessage(final String message) {
		if (this.messageHandler != null) {
			this.messageHandler.handleMessage(message);
		}
	}

	@OnError
	public void error(final Session session, final Throwable t) {
		logger.error("WebSocket ERROR - " + endpoint, t);
	}

	/**
	 * Does nothing if the session never opened or has already been cleared by onClose.
	 */
	public void closeSocket() throws IOException {
		if (this.userSession != null) {
			logger.debug("WebSocket CLOSED - " + endpoint);
			this.userSession.close();
		}
	}

	public void addMessageHandler(final MessageHandler msgHandler) {
		this.messageHandler = msgHandler;
	}

	/**
	 * The send is asynchronous, and the returned future completes when it finishes. With no open
	 * session, userSession is null and this call throws NullPointerException.
	 */
	public Future<Void> sendMessage(final String message) {
		return this.userSession.getAsyncRemote().sendText(message);
	}

	public String getEndpoint() {
		return this.endpoint;
	}

	public ChromiumPage getPageInfo() {
		return this.pageInfo;
	}

	public void setPageInfo(final ChromiumPage pageInfo) {
		this.pageInfo = pageInfo;
	}

}
