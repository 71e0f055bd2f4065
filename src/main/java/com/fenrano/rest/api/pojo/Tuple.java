/*
 * Pairs an ordinal with a list of members, stored in capitalized private fields.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class Tuple {

	private int Ordinal;
	private List<Member> Members;

	public int getOrdinal() {
		return Ordinal;
	}

	public void setOrdinal(int ordinal) {
		Ordinal = ordinal;
	}

	public List<Member> getMembers() {
		return Members;
	}

	public void setMembers(List<Member> members) {
		Members = members;
	}

	@Override
	public String toString() {
		// Shows only the ordinal and leaves out the member list.
		return "Tuple [Ordinal=" + Ordinal + "]";
	}

}
