package com.calnevio.taointegratormonitor.business.monitor.ejb;

import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.message.to.MessageTO;
import com.calnevio.taointegratormonitor.monitorfilter.to.MonitorFilterTO;
import com.calnevio.taointegratormonitor.queue.to.QueueTO;

import java.util.List;

import javax.ejb.Local;

/**
 * The engine's message store: its queues and their messages.
 */
@Local
public interface IMonitorEJB {

	/**
	 * @param input true for the input queues, false for the output queues
	 */
	List<QueueTO> listQueues(boolean input) throws MonitorException;

	/**
	 * Messages matching every non-null condition of the filter, oldest first.
	 */
	List<MessageTO> listMessages(MonitorFilterTO filter) throws MonitorException;

	/**
	 * Sets the message back to the status from which the engine takes it again.
	 */
	void reprocessMessage(MessageTO message, boolean input) throws MonitorException;

	/**
	 * Marks the message cancelled.
	 */
	void cancelMessage(MessageTO message, boolean input) throws MonitorException;
}
