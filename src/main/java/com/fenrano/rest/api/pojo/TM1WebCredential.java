/*
 * Holds a session token and a CAMPassport as public fields, both printed by toString.
 */
package com.fenrano.rest.api.pojo;

public class TM1WebCredential {

	public String SessionToken;
	public String CAMPassport;

	@Override
	public String toString() {
		return "TM1WebCredential [SessionToken=" + SessionToken + ", CAMPassport=" + CAMPassport + "]";
	}

}
