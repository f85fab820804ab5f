/*
 * Holds the values granted at sign-in for the logged user. Most fields can only be set here, and
 * userName is the one property with a getter.
 */
package com.calnevio.taointegratormonitor.user.to;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the sign-in service granted the logged user: permissions, language, country and banner.
 */
public class SessionParameterTO implements Serializable {

	private static final long serialVersionUID = 6404385215930913866L;

	/**
	 * Raw collection types, so the compiler checks no element types.
	 */
	private ArrayList permissionsServ;
	private HashMap hAreaPermissions;
	private String languaje;
	private String userId;
	private String countryId;
	private String banner;
	private String bannerFlag;
	private String userName;

	/**
	 * The caller's list itself is stored, not a copy, so later changes to that list show through
	 * here.
	 */
	public void setPermissionsServ(ArrayList permissionsServ) {
		this.permissionsServ = permissionsServ;
	}

	/**
	 * Same as the list: the map is kept by reference.
	 */
	public void sethAreaPermissions(HashMap hAreaPermissions) {
		this.hAreaPermissions = hAreaPermissions;
	}

	public void setLanguaje(String languaje) {
		this.languaje = languaje;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public void setBannerFlag(String bannerFlag) {
		this.bannerFlag = bannerFlag;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
