package com.calnevio.taointegratormonitor.mdbmonitor.to;

import java.io.Serializable;

/**
 * A message-driven bean of the engine, or the MDB filter (a null field sets no condition). The
 * status is the MBean's DeliveryActive attribute: true while the MDB takes messages, null when it
 * could not be read.
 */
public class MdbTO implements Serializable {

	private static final long serialVersionUID = -3129548016283658231L;

	private Integer idGroup;
	private String groupName;
	private String mdbName;
	private String pathMdb;
	private Boolean status;

	public Integer getIdGroup() {
		return idGroup;
	}

	public void setIdGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getMdbName() {
		return mdbName;
	}

	public void setMdbName(String mdbName) {
		this.mdbName = mdbName;
	}

	public String getPathMdb() {
		return pathMdb;
	}

	public void setPathMdb(String pathMdb) {
		this.pathMdb = pathMdb;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}
}
