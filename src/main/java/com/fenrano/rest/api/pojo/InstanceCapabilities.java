/*
 * Five capability flags kept private behind is/set accessors, each false until its setter is
 * called, with a toString that prints every flag by name.
 */
package com.fenrano.rest.api.pojo;

public class InstanceCapabilities {
	
	/**
	 * Fields keep capitalised names while the accessors use bean-style names, so code reading the
	 * fields by reflection sees other names than code going through the accessors.
	 */
	private boolean DrillThrough = false;
	private boolean AlternateHierarchies = false;
	private boolean TM1WebLoginWithTM1SessionId = false;
	private boolean MDXView = false;
	private boolean TraceCalculation = false;
	
	public boolean isDrillThrough() {
		return DrillThrough;
	}
	public void setDrillThrough(boolean drillThrough) {
		DrillThrough = drillThrough;
	}
	public boolean isAlternateHierarchies() {
		return AlternateHierarchies;
	}
	public void setAlternateHierarchies(boolean alternateHierarchies) {
		AlternateHierarchies = alternateHierarchies;
	}
	public boolean isTM1WebLoginWithTM1SessionId() {
		return TM1WebLoginWithTM1SessionId;
	}
	public void setTM1WebLoginWithTM1SessionId(boolean tM1WebLoginWithTM1SessionId) {
		TM1WebLoginWithTM1SessionId = tM1WebLoginWithTM1SessionId;
	}
	public boolean isMDXView() {
		return MDXView;
	}
	public void setMDXView(boolean mDXView) {
		MDXView = mDXView;
	}
	public boolean isTraceCalculation() {
		return TraceCalculation;
	}
	public void setTraceCalculation(boolean traceCalculation) {
		TraceCalculation = traceCalculation;
	}
	@Override
	public String toString() {
		// Reads the fields directly, so it always shows the values the setters last stored.
		return "InstanceCapabilities [DrillThrough=" + DrillThrough + ", AlternateHierarchies=" + AlternateHierarchies
				+ ", TM1WebLoginWithTM1SessionId=" + TM1WebLoginWithTM1SessionId + ", MDXView=" + MDXView
				+ ", TraceCalculation=" + TraceCalculation + "]";
	}

}
