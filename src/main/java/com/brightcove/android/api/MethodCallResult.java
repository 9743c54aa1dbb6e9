/*
 * Pairs a Status with an optional JSON payload as the outcome of a plugin call, assembled through
 * a fluent Builder.
 */
package com.brightcove.android.api;

import org.json.JSONObject;

public class MethodCallResult {
	private final Status status;
	private JSONObject result;

	public enum Status {
		SUCCESS, ERROR, INVALID_METHOD, NO_RESULT
	}

	private MethodCallResult(Status status, JSONObject result) {
		this.status = status;
		this.result = result;
	}

	public Status getStatus() {
		return status;
	}

	public JSONObject getResult() {
		return result;
	}
	
	/**
	 * Start a builder
	 * @return The builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Method call result Builder.
	 */
	public static class Builder {
		private Status status;
		private JSONObject result;

		public Builder setStatus(Status status) {
			this.status = status;
			return this;
		}

		public Builder setResult(JSONObject result) {
			this.result = result;
			return this;
		}

		/**
		 * Build it.
		 * 
		 * @return An instance of MethodCallResult
		 */
		public MethodCallResult build() {
			// Unset fields stay null and nothing is checked, so a Builder with no status yields a
			// result whose getStatus() is null.
			return new MethodCallResult(status, result);
		}
	}
}
