package com.torrobex.sdk;

/**
 * Codes 100 to 104 are the predefined errors; the public constructor accepts any code and message
 * without checks.
 */
public class AdError {

	/**
	 * Each constructor call makes a new object and equals is not overridden, so compare
	 * getErrorCode values, not references.
	 */
	/**
	 * A network error occurred while trying to load an ad.
	 */
	public static final AdError NETWORK_ERROR = new AdError(100, "Network Error");
	/**
	 * A server error occurred while trying to load an ad.
	 */
	public static final AdError SERVER_ERROR = new AdError(101, "Server Error");
	/**
	 * An internal error occurred.
	 */
	public static final AdError INTERNAL_ERROR = new AdError(102, "Internal Error");
	/**
	 * There are no ads to load.
	 */
	public static final AdError NO_FILL_ERROR = new AdError(103, "No Fill Error");
	public static final AdError SDK_INIT_NOT_READY_ERROR = new AdError(104, "SDK Init Not Ready Error");

	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	final int errorCode;
	final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Provides error message.
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Provides error code associated with error.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String toString() {
		// Formats as code in brackets then message, e.g. "[103] No Fill Error".
		return String.format("[%d] %s", errorCode, errorMessage);
	}
}
