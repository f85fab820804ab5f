package com.calnevio.taointegratormonitor.commons.constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings read once from CONFIG_PATH/monitor.properties. A missing file or key leaves the value
 * null.
 */
public class GlobalConstants {

	private static Logger log = Logger.getLogger(GlobalConstants.class);
	private static final Properties SETTINGS = load();
	private static final GlobalConstants INSTANCE = new GlobalConstants();

	/** "Y" to control the sessions of each user. */
	public static final String VALIDATE_SESSION = SETTINGS.getProperty("VALIDATE_SESSION");
	/** "Y" to match a control-session row by session id alone, otherwise by IP too. */
	public static final String IPS_ALLOWED = SETTINGS.getProperty("IPS_ALLOWED");
	/** Sessions a user may hold at once. */
	public static final String SESSION_QTY = SETTINGS.getProperty("SESSION_QTY");
	public static final String BANNER = SETTINGS.getProperty("BANNER");
	public static final String BANNER_FLAG = SETTINGS.getProperty("BANNER_FLAG");

	public static GlobalConstants singleton() {
		return INSTANCE;
	}

	private static Properties load() {
		Properties settings = new Properties();
		String file = System.getenv("CONFIG_PATH") + "/monitor.properties";
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		} catch (IOException e) {
			log.error("Cannot read " + file, e);
		}
		return settings;
	}
}
