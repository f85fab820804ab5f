package com.calnevio.taointegratormonitor.monitor.mb;

import com.calnevio.taointegratormonitor.business.monitormdb.ejb.IMonitorMdbEJB;
import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.mdbmonitor.to.GroupMdbTO;
import com.calnevio.taointegratormonitor.mdbmonitor.to.MdbTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

/**
 * View-scoped bean that lists the MDBs matching filterMDB and groups them into panels by group
 * name.
 */
@ManagedBean
@ViewScoped
public class MonitorMdbMB implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(MonitorMdbMB.class);
	private MdbTO filterMDB = new MdbTO();
	private List<GroupMdbTO> listGroupFilter;
	private List<GroupMdbTO> listGroup;
	private List<MdbTO> listMDB;
	private String index;
	@Transient
	private IMonitorMdbEJB monitorMdbEJB;

	/**
	 * The EJB is looked up by JNDI, not injected. If the lookup fails, only an error is logged.
	 * monitorMdbEJB then stays null, and filter() is never called, so listGroup stays null too.
	 */
	@PostConstruct
	private void init() {
		/* Lookup EJB by JNDI */
		try {
			InitialContext initContext = new InitialContext();
			monitorMdbEJB = (IMonitorMdbEJB) initContext
					.lookup("TAOIntegratorMonitor-app/MonitorMdbEJB/remote");
			listGroupFilter = this.getListGroupDao();
			this.filter();
		} catch (NamingException e) {
			log.error("ERROR", e);
		}
	}

	/**
	 * Obtains the list of registered groups.
	 * @return List of the groups, or null if they could not be obtained
	 */
	private List<GroupMdbTO> getListGroupDao() {
		// Null on failure; the caller stores it as listGroupFilter as it is.
		List<GroupMdbTO> listGroupResult = null;
		try {
			listGroupResult = monitorMdbEJB.getListGroup();
		} catch (MonitorException e) {
			log.error(e);
		}
		return listGroupResult;
	}

	/**
	 * Obtains the applications matching the filter and groups them into panels
	 */
	public void filter() {
		// Obtain the information of the application and the status of the application
		this.listMDB = this.getListMDBDao();
		// Group the applications into panels
		this.orderList();
		// Create the dinamic expresion to control the number of the panels
		this.updateIndex();
	}

	/**
	 * Function create the index of the panels     
	 */
	private void updateIndex() {
		// Comma-separated panel indexes starting at "0". With no groups or a single group, it
		// stays "0".
		index ="0";
		if (this.listGroup!=null) {
			int tope = this.listGroup.size();
			if (tope>1) {
				for(int count=1;count<tope;count++) {
					index= index+","+count;
				}
			}
		}
	}
	
	public void clean() {
		this.filterMDB = new MdbTO();
	}

	/**
	 * Groups the list of applications by group name, keeping the order in which groups first appear
	 */
	private void orderList() {
		// The HashMap is only used for lookup. listGroup keeps the order in which each group first
		// appears in listMDB. The first MDB of a group supplies the group id.
		this.listGroup = new ArrayList<GroupMdbTO>();
		HashMap<String, GroupMdbTO> listOrderByGroup = new HashMap<String, GroupMdbTO>();
		String group = "";
		GroupMdbTO groupObject;
		// listMDB must be set first. getListMDBDao() gives an empty list on failure.
		for (MdbTO mdb : this.listMDB) {
			group = mdb.getGroupName();
			if (!listOrderByGroup.containsKey(group)) {
				groupObject = new GroupMdbTO();
				groupObject.setIdGroup(mdb.getIdGroup());
				groupObject.setNameGroup(group);
				groupObject.setListMdb(new ArrayList<MdbTO>());
				listOrderByGroup.put(group, groupObject);
				this.listGroup.add(groupObject);
			}
			listOrderByGroup.get(group).getListMdb().add(mdb);
		}
		listOrderByGroup.clear();
		listOrderByGroup = null;
	}

	/**
	 * Stores the result in listMDB and also returns it.
	 */
	private List<MdbTO> getListMDBDao() {
		try {
			this.listMDB = monitorMdbEJB.getListMDB(this.filterMDB);
		} catch (MonitorException e) {
			log.error(e);
			this.listMDB = new ArrayList<MdbTO>();
		}
		return this.listMDB;
	}

	/**
	 * Function stop Application
	 * @param mdb 
	 */
	public void stopMDB(MdbTO mdb) {
		// The status is replaced by whatever the EJB returns for this path.
		mdb.setStatus(monitorMdbEJB.stopMDB(mdb.getPathMdb(), true));
	}

	/**
	 * function start Application
	 * @param mdb 
	 */
	public void startMDB(MdbTO mdb) {
		mdb.setStatus(monitorMdbEJB.startMDB(mdb.getPathMdb(), true));
	}
	
	/**
	 * function that update the status of the aplication
	 */
	public void updateStatus() {
		// Needs listGroup from a previous filter(). Makes one remote status call per MDB.
		for (GroupMdbTO group : this.listGroup) {
			for (MdbTO mdb : group.getListMdb()) {
				mdb.setStatus(monitorMdbEJB.statusMDB(mdb.getPathMdb(), true));
			}
		}
		
	}

	public MdbTO getFilterMDB() {
		return filterMDB;
	}

	public void setFilterMDB(MdbTO filterMDB) {
		this.filterMDB = filterMDB;
	}

	public void setListGroup(List<GroupMdbTO> listGroup) {
		this.listGroup = listGroup;
	}

	public void setListMDB(List<MdbTO> listMDB) {
		this.listMDB = listMDB;
	}

	public List<GroupMdbTO> getListGroup() {
		return listGroup;
	}

	public List<MdbTO> getListMDB() {
		return listMDB;
	}

	public List<GroupMdbTO> getListGroupFilter() {
		return listGroupFilter;
	}

	public void setListGroupFilter(List<GroupMdbTO> listGroupFilter) {
		this.listGroupFilter = listGroupFilter;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

}
