package com.calnevio.taointegratormonitor.business.monitormdb.ejb;

import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.mdbmonitor.to.GroupMdbTO;
import com.calnevio.taointegratormonitor.mdbmonitor.to.MdbTO;

import java.util.List;

import javax.ejb.Remote;

/**
 * The engine's message-driven beans: their groups, and their delivery, stopped and started through
 * JMX. pathMdb is the object name of the MDB's MBean.
 */
@Remote
public interface IMonitorMdbEJB {

	List<GroupMdbTO> getListGroup() throws MonitorException;

	/**
	 * MDBs matching every non-null field of the filter (group id, and part of the name), each
	 * with its status.
	 */
	List<MdbTO> getListMDB(MdbTO filter) throws MonitorException;

	/**
	 * @param readStatus true to return the status read back from the MBean, false for null
	 */
	Boolean stopMDB(String pathMdb, boolean readStatus);

	/**
	 * @param readStatus true to return the status read back from the MBean, false for null
	 */
	Boolean startMDB(String pathMdb, boolean readStatus);

	/**
	 * @param readStatus true to read the status from the MBean, false for null
	 */
	Boolean statusMDB(String pathMdb, boolean readStatus);
}
