/*
 * Stand-in for the engine's MDB containers, the host that this console watches and which is not
 * rebuilt here: when the web application starts it registers in the platform MBeanServer one
 * MBean per MDB of table monitor_mdb, named by its path_mdb, with the operations stopDelivery and
 * startDelivery and the attribute DeliveryActive.
 */
package com.calnevio.taointegrator.host;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@WebListener
public class MdbHost implements ServletContextListener {

	private static Logger log = Logger.getLogger(MdbHost.class);

	@Resource(name = "jdbc/MonitorDS")
	private DataSource dataSource;

	private final List<ObjectName> registered = new ArrayList<ObjectName>();

	public interface DeliveryMBean {
		void stopDelivery();

		void startDelivery();

		boolean isDeliveryActive();
	}

	/** The delivery switch of one MDB. */
	public static class Delivery implements DeliveryMBean {

		private volatile boolean active = true;

		public void stopDelivery() {
			active = false;
		}

		public void startDelivery() {
			active = true;
		}

		public boolean isDeliveryActive() {
			return active;
		}
	}

	public void contextInitialized(ServletContextEvent event) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try (Connection con = dataSource.getConnection();
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT path_mdb FROM monitor_mdb")) {
			while (rs.next()) {
				ObjectName name = new ObjectName(rs.getString(1));
				if (!server.isRegistered(name)) {
					server.registerMBean(new Delivery(), name);
					registered.add(name);
				}
			}
			log.info("MDB host stand-in registered " + registered.size() + " MDBs");
		} catch (Exception e) {
			log.error("MDB host stand-in could not register the MDBs", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for (ObjectName name : registered) {
			try {
				server.unregisterMBean(name);
			} catch (Exception e) {
				log.error("Cannot unregister " + name, e);
			}
		}
		registered.clear();
	}
}
