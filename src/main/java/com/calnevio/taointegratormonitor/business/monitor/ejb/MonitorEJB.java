/*
 * Serves the monitor's queue and message screens from a JDBC data source. listQueues and
 * listMessages each open a connection, run one prepared query and copy every row into a new
 * transfer object. reprocessMessage and cancelMessage both go through updateStatus, which rewrites
 * the status of one message. listMessages builds its WHERE clause from the filter's non-null
 * fields, and addCondition keeps the placeholders and the bound values in the same order. Each
 * SQLException is logged and rethrown as a MonitorException carrying a bundle key, and the bean
 * keeps no state between calls beyond the injected data source.
 */
package com.calnevio.taointegratormonitor.business.monitor.ejb;

import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.message.to.MessageTO;
import com.calnevio.taointegratormonitor.monitorfilter.to.MonitorFilterTO;
import com.calnevio.taointegratormonitor.queue.to.QueueTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Reads and changes the engine's message store (tables monitor_queue and monitor_message).
 */
@Stateless
public class MonitorEJB implements IMonitorEJB {

	/** A message whose processing failed. */
	public static final int STATUS_ERROR = 0;
	/** A message waiting to be taken by the engine. */
	public static final int STATUS_PENDING = 1;
	/** A message the engine processed. */
	public static final int STATUS_PROCESSED = 2;
	/** A message an operator cancelled. */
	public static final int STATUS_CANCELLED = 3;

	private static Logger log = Logger.getLogger(MonitorEJB.class);

	/**
	 * Each method opens and closes its own connection from this source, so no connection outlives
	 * a call.
	 */
	@Resource(name = "jdbc/MonitorDS")
	private DataSource dataSource;

	public List<QueueTO> listQueues(boolean input) throws MonitorException {
		List<QueueTO> queues = new ArrayList<QueueTO>();
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement(
						"SELECT queue_name FROM monitor_queue WHERE input_queue = ? ORDER BY queue_name")) {
			// True lists rows flagged as input queues and false the output ones; a side with no
			// rows gives an empty list, not an error.
			ps.setBoolean(1, input);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					QueueTO queue = new QueueTO();
					queue.setQueueName(rs.getString(1));
					queues.add(queue);
				}
			}
		} catch (SQLException e) {
			log.error("[listQueues] " + e.getMessage(), e);
			throw new MonitorException("monitor.error.cantObtainQueues", e);
		}
		return queues;
	}

	public List<MessageTO> listMessages(MonitorFilterTO filter) throws MonitorException {
		StringBuilder sql = new StringBuilder(
				"SELECT message_id, queue_name, status, message_date, xml FROM monitor_message WHERE 1 = 1");
		// The bound values, kept in the same order as the placeholders appended to sql; each is
		// bound at index i + 1 below.
		List<Object> values = new ArrayList<Object>();
		addCondition(sql, values, " AND queue_name = ?", filter.getQueueName());
		addCondition(sql, values, " AND input_message = ?", filter.getInputMessage());
		addCondition(sql, values, " AND status = ?", filter.getStatus());
		// The null check must come before the conversion, since getTime on a null date would
		// throw; a Timestamp keeps the time of day in the bound value.
		if (filter.getDateFrom() != null) {
			addCondition(sql, values, " AND message_date >= ?", new Timestamp(filter.getDateFrom().getTime()));
		}
		if (filter.getDateUntil() != null) {
			addCondition(sql, values, " AND message_date <= ?", new Timestamp(filter.getDateUntil().getTime()));
		}
		// message_id breaks ties between messages with the same date, so the order is the same
		// from call to call.
		sql.append(" ORDER BY message_date, message_id");

		List<MessageTO> messages = new ArrayList<MessageTO>();
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement(sql.toString())) {
			// For a filter holding only a queue name and a status, sql gets " AND queue_name = ?"
			// then " AND status = ?", and values holds [name, status], bound at indexes 1 and 2.
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					MessageTO message = new MessageTO();
					message.setMessageId(rs.getString(1));
					message.setQueueName(rs.getString(2));
					// getInt gives 0 for a SQL NULL, which reads as STATUS_ERROR.
					message.setStatus(rs.getInt(3));
					message.setDate(rs.getTimestamp(4));
					message.setXml(rs.getString(5));
					messages.add(message);
				}
			}
		} catch (SQLException e) {
			log.error("[listMessages] " + e.getMessage(), e);
			throw new MonitorException("monitor.error.cantObtainMessages", e);
		}
		return messages;
	}

	/**
	 * Appends the condition and records its value only when the value is non-null, so a null
	 * filter field adds neither SQL nor a parameter and the two stay aligned.
	 */
	private static void addCondition(StringBuilder sql, List<Object> values, String condition, Object value) {
		if (value != null) {
			sql.append(condition);
			values.add(value);
		}
	}

	/**
	 * Both actions share updateStatus and differ only in the target status and the error key
	 * reported.
	 */
	public void reprocessMessage(MessageTO message, boolean input) throws MonitorException {
		updateStatus(message, input, STATUS_PENDING, "monitor.error.cantReprocessMessage");
	}

	public void cancelMessage(MessageTO message, boolean input) throws MonitorException {
		updateStatus(message, input, STATUS_CANCELLED, "monitor.error.cantCancelMessage");
	}

	/**
	 * Sets the status of the message on the given side; a message that is not there fails with
	 * errorKey.
	 */
	private void updateStatus(MessageTO message, boolean input, int status, String errorKey)
			throws MonitorException {
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement(
						"UPDATE monitor_message SET status = ? WHERE message_id = ? AND input_message = ?")) {
			ps.setInt(1, status);
			ps.setString(2, message.getMessageId());
			ps.setBoolean(3, input);
			// Zero updated rows means there is no message with that id on that side. This
			// MonitorException is not an SQLException, so it passes the catch below and leaves the
			// transfer object unchanged.
			if (ps.executeUpdate() == 0) {
				throw new MonitorException(errorKey);
			}
			// The caller's object is updated only after the row has changed, so it shows the new
			// status without a reload.
			message.setStatus(status);
		} catch (SQLException e) {
			log.error("[updateStatus] " + e.getMessage(), e);
			throw new MonitorException(errorKey, e);
		}
	}
}
