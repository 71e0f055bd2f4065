/*
 * Holds session details as public string fields: admin host, session token, server, session id and
 * username, all shown by toString.
 */
package com.fenrano.rest.api.pojo;

public class TM1WebReplyBody {

	public String adminHost;
	public String sessionToken;
	public String tm1Server;
	public String tm1SessionId;
	public String username;

	@Override
	public String toString() {
		return "TM1WebReplyBody [adminHost=" + adminHost + ", sessionToken=" + sessionToken + ", tm1Server="
				+ tm1Server + ", tm1SessionId=" + tm1SessionId + ", username=" + username + "]";
	}

}
