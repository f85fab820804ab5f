package com.calnevio.taointegratormonitor.queue.to;

import java.io.Serializable;

/**
 * An input or output queue of the engine.
 */
public class QueueTO implements Serializable {

	private static final long serialVersionUID = 5385218452001716163L;

	private String queueName;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
