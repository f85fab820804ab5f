/*
 * Holds the optional conditions of the message list; listMessages turns each non-null field into
 * one AND condition.
 */
package com.calnevio.taointegratormonitor.monitorfilter.to;

import java.io.Serializable;
import java.util.Date;

/**
 * Conditions of the message list. A null field sets no condition, so a new filter lists every
 * message.
 */
public class MonitorFilterTO implements Serializable {

	private static final long serialVersionUID = 8870497236307366338L;

	private String queueName;
	/**
	 * The bounds are inclusive: dateFrom maps to message_date >= and dateUntil to <=, and each
	 * applies only when set.
	 */
	private Date dateFrom;
	private Date dateUntil;
	/**
	 * An Integer rather than an int, so that null can mean any status; 0 would select only
	 * STATUS_ERROR messages.
	 */
	private Integer status;
	/**
	 * A Boolean for the same reason: null lists both sides, true only input messages and false
	 * only output ones.
	 */
	private Boolean inputMessage;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateUntil() {
		return dateUntil;
	}

	public void setDateUntil(Date dateUntil) {
		this.dateUntil = dateUntil;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Boolean getInputMessage() {
		return inputMessage;
	}

	public void setInputMessage(Boolean inputMessage) {
		this.inputMessage = inputMessage;
	}
}
