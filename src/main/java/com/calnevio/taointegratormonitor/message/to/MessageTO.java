/*
 * Carries one row of monitor_message to the screens as listMessages fills it. updateStatus also
 * writes the new status back into it after a successful change, so the object keeps step with the
 * row.
 */
package com.calnevio.taointegratormonitor.message.to;

import java.io.Serializable;
import java.util.Date;

/**
 * A message of a queue, with its status (see MonitorEJB) and XML body.
 */
public class MessageTO implements Serializable {

	private static final long serialVersionUID = -7021468794381290342L;

	private String messageId;
	private String queueName;
	/**
	 * A primitive int, so it is never null; 0 is STATUS_ERROR.
	 */
	private int status;
	/**
	 * Filled from a SQL timestamp, so it carries the time of day.
	 */
	private Date date;
	private String xml;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}
}
