/*
 * Exercises MonitorEJB directly against the test database, with its DataSource injected into a
 * field instead of supplied by a container. Each test starts from the rows that setUp seeds: two
 * input queues, one output queue and four messages. Results are checked through the queue names
 * and message ids that come back. Status changes are read back through listMessages itself, so a
 * listing fault would also show up in the update tests.
 */
package com.calnevio.taointegratormonitor.business.monitor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnevio.taointegratormonitor.TestDatabase;
import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.message.to.MessageTO;
import com.calnevio.taointegratormonitor.monitorfilter.to.MonitorFilterTO;
import com.calnevio.taointegratormonitor.queue.to.QueueTO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MonitorEJBTest {

	private final MonitorEJB ejb = new MonitorEJB();

	@Before
	public void setUp() throws Exception {
		// IN.B is inserted before IN.A so that the listing test can show listQueues sorting by
		// name. Messages 1 to 3 are on input queue IN.A with statuses 0, 2 and 0, and message 4 is
		// the only output message.
		TestDatabase.reset("INSERT INTO monitor_queue VALUES ('IN.B', true), ('IN.A', true), ('OUT.A', false)",
				"INSERT INTO monitor_message VALUES ('1', 'IN.A', true, 0, '2026-01-01 10:00', '<a/>'),"
						+ " ('2', 'IN.A', true, 2, '2026-01-02 10:00', '<b/>'),"
						+ " ('3', 'IN.A', true, 0, '2026-01-03 10:00', NULL),"
						+ " ('4', 'OUT.A', false, 0, '2026-01-02 10:00', NULL)");
		// This has to follow the reset so that the EJB reads the freshly seeded rows.
		TestDatabase.inject(ejb, "dataSource", TestDatabase.dataSource());
	}

	@Test
	public void listsTheQueuesOfOneSide() throws Exception {
		List<String> names = new ArrayList<String>();
		// The argument true selects the input side, and only IN.A and IN.B are inputs; the
		// expected order shows they come back sorted by name.
		for (QueueTO queue : ejb.listQueues(true)) {
			names.add(queue.getQueueName());
		}
		assertEquals("[IN.A, IN.B]", names.toString());
		assertEquals("OUT.A", ejb.listQueues(false).get(0).getQueueName());
	}

	@Test
	public void everyFilterConditionNarrowsAndNullSetsNone() throws Exception {
		MonitorFilterTO filter = new MonitorFilterTO();
		// An empty filter sets no condition. The order 1, 2, 4, 3 follows the message times, with
		// messages 2 and 4 sharing a time.
		assertEquals("[1, 2, 4, 3]", ids(filter));
		filter.setInputMessage(false);
		// Setting the flag to false keeps only output messages, which leaves message 4 alone.
		assertEquals("[4]", ids(filter));
		filter.setInputMessage(true);
		filter.setQueueName("IN.A");
		filter.setStatus(0);
		// IN.A with status 0 drops message 2 (status 2) and the output message.
		assertEquals("[1, 3]", ids(filter));
		filter.setStatus(null);
		// Resetting status to null removes that condition again. The two bounds are exactly the
		// times of messages 2 and 3, so getting both back shows that each bound is inclusive.
		filter.setDateFrom(Timestamp.valueOf("2026-01-02 10:00:00"));
		filter.setDateUntil(Timestamp.valueOf("2026-01-03 10:00:00"));
		assertEquals("bounds included", "[2, 3]", ids(filter));
		filter.setQueueName("IN.B");
		// IN.B holds no messages, so the result is an empty list rather than an error.
		assertEquals("[]", ids(filter));
	}

	@Test
	public void reprocessSetsPendingAndCancelSetsCancelled() throws Exception {
		// The first row of an unfiltered listing is message 1, with status 0.
		MessageTO message = ejb.listMessages(new MonitorFilterTO()).get(0);
		ejb.reprocessMessage(message, true);
		assertEquals(MonitorEJB.STATUS_PENDING, statusInDatabase("1"));
		// The MessageTO passed in is updated as well as the database row.
		assertEquals(MonitorEJB.STATUS_PENDING, message.getStatus());
		ejb.cancelMessage(message, true);
		assertEquals(MonitorEJB.STATUS_CANCELLED, statusInDatabase("1"));
	}

	@Test
	public void aMessageNotOnThatSideFails() throws Exception {
		// Message 4 is on the output side, so both actions called with true (input side) must fail
		// with the resource key as the message and leave its status at 0.
		MessageTO output = new MessageTO();
		output.setMessageId("4");
		try {
			ejb.reprocessMessage(output, true);
			fail();
		} catch (MonitorException e) {
			assertEquals("monitor.error.cantReprocessMessage", e.getMessage());
		}
		try {
			ejb.cancelMessage(output, true);
			fail();
		} catch (MonitorException e) {
			assertEquals("monitor.error.cantCancelMessage", e.getMessage());
		}
		assertEquals(0, statusInDatabase("4"));
	}

	private String ids(MonitorFilterTO filter) throws MonitorException {
		List<String> ids = new ArrayList<String>();
		for (MessageTO message : ejb.listMessages(filter)) {
			ids.add(message.getMessageId());
		}
		return ids.toString();
	}

	/**
	 * Reads a status back through an unfiltered listing; an unknown id fails the test with that
	 * id.
	 */
	private int statusInDatabase(String id) throws MonitorException {
		for (MessageTO message : ejb.listMessages(new MonitorFilterTO())) {
			if (message.getMessageId().equals(id)) {
				return message.getStatus();
			}
		}
		throw new AssertionError(id);
	}
}
