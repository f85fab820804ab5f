/*
 * Transfer object for one MDB group: the id and name come from monitor_mdb_group, and the list of
 * its MDBs is held only when a caller fills it.
 */
package com.calnevio.taointegratormonitor.mdbmonitor.to;

import java.io.Serializable;
import java.util.List;

/**
 * A group of MDBs, shown as one panel.
 */
public class GroupMdbTO implements Serializable {

	private static final long serialVersionUID = 2290417418737405213L;

	private Integer idGroup;
	private String nameGroup;
	/**
	 * getListGroup does not set this, so it stays null until a caller assigns the group's MDBs.
	 */
	private List<MdbTO> listMdb;

	public Integer getIdGroup() {
		return idGroup;
	}

	public void setIdGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}

	public String getNameGroup() {
		return nameGroup;
	}

	public void setNameGroup(String nameGroup) {
		this.nameGroup = nameGroup;
	}

	public List<MdbTO> getListMdb() {
		return listMdb;
	}

	public void setListMdb(List<MdbTO> listMdb) {
		this.listMdb = listMdb;
	}
}
