/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the request options.
 * Only the scan span changes what the stand-in does; the other settings are accepted and ignored.
 */
package com.baidu.location;

public class LocationClientOption {

	private int scanSpan;

	/** Milliseconds between fixes while started; below 1000 there is only the first fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void setProdName(String prodName) {
	}

	public void setOpenGps(boolean openGps) {
	}
}
