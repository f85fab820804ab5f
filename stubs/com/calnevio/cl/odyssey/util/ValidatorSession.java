/*
 * Stand-in for the control-session store of the maker's framework, which no registry serves. The
 * rows are held in memory; each is a map with the keys "controlSession>id", ">ip", ">sessionId",
 * ">userName", ">application" and ">active" ("Y" or "N").
 */
package com.calnevio.cl.odyssey.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ValidatorSession {

	private static final String PREFIX = "controlSession>";
	private static final List<HashMap<String, String>> ROWS = new ArrayList<HashMap<String, String>>();
	private static int lastId;

	private ValidatorSession() {
	}

	/** The rows of a user in an application, oldest first. */
	public static synchronized ArrayList getListControlSession(String userName, String application) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> row : ROWS) {
			if (userName.equals(row.get(PREFIX + "userName")) && application.equals(row.get(PREFIX + "application"))) {
				list.add(new HashMap<String, String>(row));
			}
		}
		return list;
	}

	/** The active row of the session, or null. */
	public static HashMap<String, String> getSessionActivate(List<HashMap<String, String>> list, String idSession) {
		return getSessionActivate(list, null, idSession);
	}

	/** The active row of the session from that IP (any IP when ip is null), or null. */
	public static HashMap<String, String> getSessionActivate(List<HashMap<String, String>> list, String ip,
			String idSession) {
		for (HashMap<String, String> row : list) {
			if ("Y".equals(row.get(PREFIX + "active")) && idSession.equals(row.get(PREFIX + "sessionId"))
					&& (ip == null || ip.equals(row.get(PREFIX + "ip")))) {
				return row;
			}
		}
		return null;
	}

	/** The first row no longer active, or null. */
	public static HashMap<String, String> getSessionInactive(List<HashMap<String, String>> list) {
		for (HashMap<String, String> row : list) {
			if (!"Y".equals(row.get(PREFIX + "active"))) {
				return row;
			}
		}
		return null;
	}

	/** The first closed row, or null. */
	public static HashMap<String, String> obtenerSesionCerrada(List<HashMap<String, String>> list) {
		return getSessionInactive(list);
	}

	/** The newest row, or null. */
	public static HashMap<String, String> getLastSession(List<HashMap<String, String>> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public static synchronized void addControlSession(String ip, String idSession, String userName,
			String application) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put(PREFIX + "id", String.valueOf(++lastId));
		row.put(PREFIX + "userName", userName);
		row.put(PREFIX + "application", application);
		ROWS.add(row);
		updateControlSession(row.get(PREFIX + "id"), ip, idSession, "Y");
	}

	/** Writes the IP, the session id and the active flag of the row with that id. */
	public static synchronized void updateControlSession(String id, String ip, String idSession, String active) {
		for (HashMap<String, String> row : ROWS) {
			if (row.get(PREFIX + "id").equals(id)) {
				row.put(PREFIX + "ip", ip);
				row.put(PREFIX + "sessionId", idSession);
				row.put(PREFIX + "active", active);
			}
		}
	}
}
