/*
 * Wraps a single reply body object behind a getter and setter and includes it in toString.
 */
package com.fenrano.rest.api.pojo;

public class TM1WebReply {

	private TM1WebReplyBody reply;

	public TM1WebReplyBody getReply() {
		return reply;
	}

	public void setReply(TM1WebReplyBody reply) {
		this.reply = reply;
	}

	@Override
	public String toString() {
		return "TM1WebReply [reply=" + reply + "]";
	}
}
