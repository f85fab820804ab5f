/*
 * Lists the engine's MDB groups and MDBs from the database, and reads or changes each MDB's
 * delivery through its MBean in the platform MBeanServer. getListMDB joins each MDB to its group
 * and filters by an optional group id and a case-insensitive name fragment. For each row it reads
 * the MBean's DeliveryActive attribute, and when that read fails it logs the error and leaves the
 * status null. stopMDB, startMDB and statusMDB all go through invoke, which may run one MBean
 * operation and then may read the status back. Database failures become MonitorException keys,
 * while JMX failures in invoke come out as EJBException.
 */
package com.calnevio.taointegratormonitor.business.monitormdb.ejb;

import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.mdbmonitor.to.GroupMdbTO;
import com.calnevio.taointegratormonitor.mdbmonitor.to.MdbTO;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Lists the MDBs of tables monitor_mdb_group and monitor_mdb, and acts on the MBean of each one
 * in the platform MBeanServer (operations stopDelivery and startDelivery, attribute
 * DeliveryActive).
 */
@Stateless(name = "MonitorMdbEJB")
public class MonitorMdbEJB implements IMonitorMdbEJB {

	private static Logger log = Logger.getLogger(MonitorMdbEJB.class);

	@Resource(name = "jdbc/MonitorDS")
	private DataSource dataSource;

	public List<GroupMdbTO> getListGroup() throws MonitorException {
		List<GroupMdbTO> groups = new ArrayList<GroupMdbTO>();
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement(
						"SELECT group_id, group_name FROM monitor_mdb_group ORDER BY group_name");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				GroupMdbTO group = new GroupMdbTO();
				group.setIdGroup(rs.getInt(1));
				group.setNameGroup(rs.getString(2));
				groups.add(group);
			}
		} catch (SQLException e) {
			log.error("[getListGroup] " + e.getMessage(), e);
			throw new MonitorException("monitor.error.cantObtainGroups", e);
		}
		return groups;
	}

	public List<MdbTO> getListMDB(MdbTO filter) throws MonitorException {
		StringBuilder sql = new StringBuilder("SELECT g.group_id, g.group_name, m.mdb_name, m.path_mdb"
				+ " FROM monitor_mdb m JOIN monitor_mdb_group g ON g.group_id = m.group_id WHERE 1 = 1");
		if (filter.getIdGroup() != null) {
			sql.append(" AND g.group_id = ?");
		}
		// An empty name counts as no name, so an empty search box adds no condition.
		boolean byName = filter.getMdbName() != null && !filter.getMdbName().isEmpty();
		if (byName) {
			sql.append(" AND m.mdb_name ILIKE ?");
		}
		sql.append(" ORDER BY g.group_name, m.mdb_name");

		List<MdbTO> mdbs = new ArrayList<MdbTO>();
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement(sql.toString())) {
			// Parameter indexes follow the conditions actually appended. With no group id the name
			// pattern goes to index 1; with both, the group id takes 1 and the name takes 2.
			int index = 1;
			if (filter.getIdGroup() != null) {
				ps.setInt(index++, filter.getIdGroup());
			}
			if (byName) {
				// The % on each side makes the search a substring match, so "order" becomes
				// "%order%" and matches OrdersIn and OrdersOut.
				ps.setString(index, "%" + filter.getMdbName() + "%");
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					MdbTO mdb = new MdbTO();
					mdb.setIdGroup(rs.getInt(1));
					mdb.setGroupName(rs.getString(2));
					mdb.setMdbName(rs.getString(3));
					mdb.setPathMdb(rs.getString(4));
					// A failed status read must not drop the row: the MDB is still listed with a
					// null status, and the rest of the list carries on.
					try {
						mdb.setStatus(readDeliveryActive(mdb.getPathMdb()));
					} catch (JMException e) {
						log.error("[getListMDB] No status for " + mdb.getPathMdb() + ": " + e.getMessage());
					}
					mdbs.add(mdb);
				}
			}
		} catch (SQLException e) {
			log.error("[getListMDB] " + e.getMessage(), e);
			throw new MonitorException("monitor.error.cantObtainMdbs", e);
		}
		return mdbs;
	}

	public Boolean stopMDB(String pathMdb, boolean readStatus) {
		return invoke(pathMdb, "stopDelivery", readStatus);
	}

	public Boolean startMDB(String pathMdb, boolean readStatus) {
		return invoke(pathMdb, "startDelivery", readStatus);
	}

	public Boolean statusMDB(String pathMdb, boolean readStatus) {
		// A null operation makes invoke skip the MBean call, so this only reads the status, or
		// returns null when readStatus is false.
		return invoke(pathMdb, null, readStatus);
	}

	/**
	 * Runs the operation (none when null) on the MDB's MBean, then reads its status if asked.
	 */
	private Boolean invoke(String pathMdb, String operation, boolean readStatus) {
		try {
			if (operation != null) {
				log.info("[invoke] " + operation + " on " + pathMdb);
				// Null params and signature invoke the operation with no arguments.
				mBeanServer().invoke(new ObjectName(pathMdb), operation, null, null);
			}
			// The status is read after the operation, so it is the state the MBean reports right
			// after stopDelivery or startDelivery returned.
			return readStatus ? readDeliveryActive(pathMdb) : null;
		} catch (JMException e) {
			log.error("[invoke] " + pathMdb + ": " + e.getMessage(), e);
			// Wrapped in the unchecked EJBException because these methods declare no checked
			// exception; a pathMdb that is not a valid ObjectName also ends up here, as a
			// MalformedObjectNameException.
			throw new EJBException(e);
		}
	}

	private static Boolean readDeliveryActive(String pathMdb) throws JMException {
		// pathMdb must parse as an ObjectName such as "it:type=MDB,name=OrdersIn"; the attribute
		// value is cast straight to Boolean.
		return (Boolean) mBeanServer().getAttribute(new ObjectName(pathMdb), "DeliveryActive");
	}

	private static MBeanServer mBeanServer() {
		// Looked up on each call; the JVM hands back the same platform server every time.
		return ManagementFactory.getPlatformMBeanServer();
	}
}
