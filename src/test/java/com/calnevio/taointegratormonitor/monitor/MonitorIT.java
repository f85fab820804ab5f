/*
 * Integration tests of the input, output and MDB monitors in the started WAR. Each test logs in,
 * opens a monitor from the principal page's menu and drives it with JSF Ajax requests, checking
 * the partial responses. Effects are also checked outside the UI. Message statuses are read from
 * monitor_message, and MDB delivery is read from the platform MBeanServer of this JVM, where the
 * page's MBeans are found. The message ids and queue names come from the database the WAR runs on.
 */
package com.calnevio.taointegratormonitor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnevio.taointegratormonitor.TestDatabase;
import com.calnevio.taointegratormonitor.WebClient;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three monitors, opened from the principal page's menu, over HTTP against the started WAR.
 */
public class MonitorIT {

	@BeforeClass
	public static void start() throws Exception {
		WebClient.start();
	}

	private static String status(String messageId) throws Exception {
		// The status column is returned as text, so statuses are compared as strings such as "1"
		// and "3".
		return TestDatabase.query("SELECT status FROM monitor_message WHERE message_id = '" + messageId + "'");
	}

	@Test
	public void theInputMonitorFiltersReprocessesCancelsAndShowsXml() throws Exception {
		WebClient client = new WebClient().logInTakingOver();
		client.submit("menuForm", "menuForm:inputQueues");
		assertTrue(client.url, client.url.endsWith("/modules/monitor/monitorInput.jsf"));
		// The queue tabs appear in name order, IN.INVOICES before IN.ORDERS.
		assertTrue(client.page.indexOf("IN.INVOICES") < client.page.indexOf("IN.ORDERS"));

		// The first filter runs on the first tab with the filter's initial values, so I4 shows and
		// I1 does not.
		String partial = client.ajax("monitorForm", "monitorForm:filterButton");
		assertTrue(partial, partial.contains(">I4<") && !partial.contains(">I1<"));
		// Posts the PrimeFaces tabChange event to switch to the tab at index 1, where I1 shows and
		// neither I2 nor I4 does.
		partial = client.ajax("monitorForm", "monitorForm:queues", "javax.faces.behavior.event", "tabChange",
				"javax.faces.partial.event", "tabChange", "monitorForm:queues_tabindex", "1",
				"monitorForm:queues_newTab", "monitorForm:queues:1");
		assertTrue(partial, partial.contains(">I1<") && !partial.contains(">I2<") && !partial.contains(">I4<"));
		// After clean resets the filter, the next filter shows both I1 and I2 but still not I3.
		client.ajax("monitorForm", "monitorForm:cleanButton");
		partial = client.ajax("monitorForm", "monitorForm:filterButton");
		assertTrue(partial, partial.contains(">I1<") && partial.contains(">I2<") && !partial.contains(">I3<"));

		// The selection is posted by message id. Reprocessing sets I1 to 1 and cancelling sets I2
		// to 3, and the refreshed table labels them Pending and Cancelled.
		client.ajax("monitorForm", "monitorForm:messages:reprocessButton", "monitorForm:messages_selection", "I1");
		partial = client.ajax("monitorForm", "monitorForm:messages:cancelButton", "monitorForm:messages_selection", "I2");
		assertEquals("1", status("I1"));
		assertEquals("3", status("I2"));
		assertTrue(partial.contains("Pending") && partial.contains("Cancelled"));

		// The showXml button of row 0 answers with that message's content, which must contain
		// these strings.
		partial = client.ajax("monitorForm", "monitorForm:messages:0:showXml");
		assertTrue(partial, partial.contains("order") && partial.contains("id: 42"));
	}

	@Test
	public void theOutputMonitorCancelsOnTheOutputSide() throws Exception {
		WebClient client = new WebClient().logInTakingOver();
		client.submit("menuForm", "menuForm:outputQueues");
		// The output monitor lists output queues only.
		assertTrue(client.page.contains("OUT.ACKS") && !client.page.contains("IN.ORDERS"));
		assertTrue(client.ajax("monitorForm", "monitorForm:filterButton").contains(">O1<"));
		client.ajax("monitorForm", "monitorForm:messages:cancelButton", "monitorForm:messages_selection", "O1");
		// Cancelling on the output side updates the row too, to status 3.
		assertEquals("3", status("O1"));
	}

	@Test
	public void theMdbMonitorGroupsFiltersStopsAndStarts() throws Exception {
		// This test and the WAR share the JVM, so the MBeans read here are the ones the page stops
		// and starts.
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName ordersIn = new ObjectName("it:type=MDB,name=OrdersIn");
		WebClient client = new WebClient().logInTakingOver();
		client.submit("menuForm", "menuForm:monitorMdb");
		// one panel a group, each open
		String page = client.page;
		// Each group header carries the triangle-1-s icon, meaning an expanded panel. The index
		// checks put Invoices before Orders, with each group followed by its own MDBs.
		int invoices = page.indexOf("triangle-1-s\"></span>Invoices<");
		int orders = page.indexOf("triangle-1-s\"></span>Orders<");
		assertTrue(page, invoices > 0 && invoices < page.indexOf("InvoicesIn") && page.indexOf("InvoicesIn") < orders
				&& orders < page.indexOf("OrdersIn"));

		// Selecting group 1 leaves Orders only.
		String partial = client.ajax("mdbForm", "mdbForm:filterButton", "mdbForm:group_input", "1");
		assertTrue(partial.contains("OrdersOut") && !partial.contains("InvoicesIn"));
		client.ajax("mdbForm", "mdbForm:cleanButton");
		assertTrue(client.ajax("mdbForm", "mdbForm:filterButton").contains("InvoicesIn"));

		// groups:1:mdbs:0 addresses the first MDB of the second panel, OrdersIn.
		assertTrue(client.ajax("mdbForm", "mdbForm:groups:1:mdbs:0:stop").contains("Stopped"));
		assertEquals(false, server.getAttribute(ordersIn, "DeliveryActive"));
		client.ajax("mdbForm", "mdbForm:groups:1:mdbs:0:start");
		assertEquals(true, server.getAttribute(ordersIn, "DeliveryActive"));
		// A stop made outside the UI shows only after updateStatusButton rereads the MBeans.
		// Delivery is started again at the end so that the MBean is left active.
		server.invoke(ordersIn, "stopDelivery", null, null);
		partial = client.ajax("mdbForm", "mdbForm:updateStatusButton");
		assertTrue(partial, partial.contains("Stopped"));
		server.invoke(ordersIn, "startDelivery", null, null);
	}

	@Test
	public void anExceptionInAnActionShowsThePopupError() throws Exception {
		// ON CONFLICT DO NOTHING lets the insert repeat on the same database. Late is added after
		// the WAR registered its MBeans, so it has none, and it is the second MDB in the Invoices
		// panel (groups:0:mdbs:1).
		TestDatabase.execute("INSERT INTO monitor_mdb VALUES ('Late', 2, 'it:type=MDB,name=Late')"
				+ " ON CONFLICT DO NOTHING");
		WebClient client = new WebClient().logInTakingOver();
		client.submit("menuForm", "menuForm:monitorMdb");
		String partial = client.ajax("mdbForm", "mdbForm:groups:0:mdbs:1:stop");
		// The failing stop produces the generic error popup in the partial response, and no
		// <error> element is reported to JSF.
		assertTrue(partial, partial.contains("f_popupError") && partial.contains("The operation could not be completed."));
		assertFalse(partial.contains("<error>"));
	}
}
