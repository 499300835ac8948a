/* Stand-in for the Baidu location SDK, which no registry serves: it answers with the last location Android knows. */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	/**
	 * Ignored here; Baidu repeats the fix at this interval.
	 */
	public void setScanSpan(int scanSpan) {
	}
}
