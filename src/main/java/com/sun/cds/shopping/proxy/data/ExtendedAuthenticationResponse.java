/*
 * Pairs an AuthenticationResponse with an untyped parameter array and reads typed values out of it
 * by position. Index 0 holds the root Category array, 1 a HistoryResponse, 2 a CategoryData and 3
 * a config-file string.
 */
package com.sun.cds.shopping.proxy.data;

public class ExtendedAuthenticationResponse {

    private AuthenticationResponse loginResponse;
	/**
	 * Each positional getter checks the length first, so a short or null array gives null; an
	 * element of the wrong type makes the cast throw ClassCastException.
	 */
	private Object[] additionalParameters;
	/**
	 * @return LoginResponse
	 */

	public AuthenticationResponse getLoginResponse() {
		return loginResponse;
	}

	/**
	 * @return AdditionalParameters
	 */
	public Object[] getAdditionalParameters() {
		return additionalParameters;
	}

	/**
	 * @param loginResponse
	 */
	public void setLoginResponse(AuthenticationResponse loginResponse) {
		this.loginResponse = loginResponse;
	}

	/**
	 * @param additionalParameters
	 */
	public void setAdditionalParameters(Object[] additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	/**
	 * @return CategoryData
	 */
	public CategoryData getBookmarks() {
		// Index 2 needs a length of at least 3, so a two-element array returns null here while
		// getHistory still works.
		if (additionalParameters != null && additionalParameters.length >= 3)
			return (CategoryData) additionalParameters[2];
		else
			return null;
	}

	/**
	 * @return HistoryResponse
	 */
	public HistoryResponse getHistory() {
		if (additionalParameters != null && additionalParameters.length >= 2)
			return (HistoryResponse) additionalParameters[1];
		else
			return null;
	}

	/**
	 * @return config file
	 */
	public String getConfigFile() {
		if (additionalParameters != null && additionalParameters.length >= 4)
			return (String) additionalParameters[3];
		else
			return null;
	}

	/**
	 * @return Category
	 */
	public Category[] getRoots() {
		if (additionalParameters != null && additionalParameters.length >= 1)
			return (Category[]) additionalParameters[0];
		else
			return null;
	}

	/**
	 * @return the auth key of the login response, or null without one
	 */
	public String getAuthKey() {
		// Returns null when there is no login response, where a direct
		// getLoginResponse().getAuthKey() call would throw.
		return loginResponse == null ? null : loginResponse.getAuthKey();
	}
}
