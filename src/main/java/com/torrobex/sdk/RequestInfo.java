package com.torrobex.sdk;

/**
 * One stream ad request: the placement that serves a list position, its serving frequency, the
 * position asked for, whether the request blocks, the token of the tracked request, and the tag
 * rule that tells where the tag's ads may go.
 */
public class RequestInfo {

	/**
	 * The tag's serving range, 1-based and inclusive like StreamPositionManager's limits: with
	 * min 2 and max 20, list positions 1 through 19 are valid.
	 */
	public static class AdTagRule {
		private int minPosition = 0;
		private int maxPosition = 0;

		public AdTagRule(int minPosition, int maxPosition) {
			this.minPosition = minPosition;
			this.maxPosition = maxPosition;
		}

		public boolean isValidPosition(int position) {
			return position + 1 >= minPosition && position + 1 <= maxPosition;
		}
	}

	private String placement = null;
	private int servingFrequency = 0;
	private int positionIndex = 0;
	private boolean blocking = false;
	private String token = null;
	private AdTagRule tagRule = null;

	public RequestInfo(String placement, int servingFrequency, int positionIndex, boolean blocking, AdTagRule tagRule) {
		this.placement = placement;
		this.servingFrequency = servingFrequency;
		this.positionIndex = positionIndex;
		this.blocking = blocking;
		this.tagRule = tagRule;
	}

	public String getPlacement() {
		return placement;
	}

	public int getPlacementServingFrequency() {
		return servingFrequency;
	}

	public int getRequestPositionIndex() {
		return positionIndex;
	}

	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public AdTagRule getAdTagRule() {
		return tagRule;
	}

	@Override
	public String toString() {
		return "[" + placement + "]pos[" + positionIndex + "]freq[" + servingFrequency + "]block[" + blocking + "]";
	}
}
