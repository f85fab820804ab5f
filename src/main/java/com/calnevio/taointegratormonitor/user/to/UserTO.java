/*
 * Carries the login form's input and the application code to the sign-in step; a mutable bean that
 * validates none of its fields.
 */
package com.calnevio.taointegratormonitor.user.to;

import java.io.Serializable;

/**
 * The user that logs in: the login form's fields and the application code.
 */
public class UserTO implements Serializable {

	private static final long serialVersionUID = -1938513092530718420L;

	private String userName;
	private String password;
	private String countryId;
	private String language;
	/**
	 * None of the other fields sets this, so it stays null until it is assigned separately.
	 */
	private String applicationCode;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	public void setApplicationCode(String applicationCode) {
		this.applicationCode = applicationCode;
	}
}
