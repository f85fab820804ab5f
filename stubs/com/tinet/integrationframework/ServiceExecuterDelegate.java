/*
 * Stand-in for the maker's sign-in service, which can't be had here. It serves "checkLogin" and
 * "getUserByUserName" from the users file users.properties beside it (see the README).
 */
package com.tinet.integrationframework;

import com.tinet.exceptionframework.exceptions.CatchedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceExecuterDelegate {

	private static final String USERS_FILE = "/users.properties";

	public Object executeServiceByName(String serviceName, Map parameters) throws CatchedException {
		Properties users = loadUsers();
		String userName = (String) parameters.get("userName");
		if (users.getProperty(userName + ".password") == null) {
			throw new CatchedException(new Exception("Unknown user " + userName), "EXC_DENIED_ACCESS");
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		if ("checkLogin".equals(serviceName)) {
			if (!users.getProperty(userName + ".password").equals(parameters.get("password"))) {
				throw new CatchedException(new Exception("Wrong password for " + userName), "EXC_DENIED_ACCESS");
			}
			ArrayList<HashMap<String, String>> areas = new ArrayList<HashMap<String, String>>();
			for (String area : list(users, userName + ".areas")) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("are_id_pk", area);
				row.put("are_code", area);
				areas.add(row);
			}
			ArrayList<HashMap<String, String>> sections = new ArrayList<HashMap<String, String>>();
			for (String section : list(users, userName + ".sections")) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("are_id_fk", section.substring(0, section.indexOf('.')));
				row.put("sec_code", section.substring(section.indexOf('.') + 1));
				sections.add(row);
			}
			result.put("aAreaPermissions", areas);
			result.put("aSectionPermissions", sections);
			result.put("aServicePermissions", list(users, userName + ".services"));
		} else if ("getUserByUserName".equals(serviceName)) {
			result.put("user_name", users.getProperty(userName + ".name"));
		} else {
			throw new CatchedException(new Exception("Unknown service " + serviceName), "EXC_UNKNOWN_SERVICE");
		}
		return result;
	}

	private static ArrayList<String> list(Properties users, String key) {
		ArrayList<String> values = new ArrayList<String>();
		for (String value : users.getProperty(key, "").split(",")) {
			if (!value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	private static Properties loadUsers() throws CatchedException {
		Properties users = new Properties();
		try (InputStream in = ServiceExecuterDelegate.class.getResourceAsStream(USERS_FILE)) {
			users.load(in);
		} catch (IOException | NullPointerException e) {
			throw new CatchedException(e, "EXC_SERVICE_UNAVAILABLE");
		}
		return users;
	}
}
