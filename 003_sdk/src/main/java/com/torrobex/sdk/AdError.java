package com.torrobex.sdk;

public class AdError {

	/**
	 * Each constructor call makes a new object and equals is not overridden, so compare
	 * getErrorCode values, not references.
	 */
	public static final AdError NETWORK_ERROR = new AdError(100, "Network Error");
	public static final AdError SERVER_ERROR = new AdError(101, "Server Error");
	public static final AdError INTERNAL_ERROR = new AdError(102, "Internal Error");
	public static final AdError NO_FILL_ERROR = new AdError(103, "No Fill Error");
	public static final AdError SDK_INIT_NOT_READY_ERROR = new AdError(104, "SDK Init Not Ready Error");

	final int errorCode;
	final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String toString() {
		// Formats as code in brackets then message, e.g. "[103] No Fill Error".
		return String.format("[%d] %s", errorCode, errorMessage);
	}
}
