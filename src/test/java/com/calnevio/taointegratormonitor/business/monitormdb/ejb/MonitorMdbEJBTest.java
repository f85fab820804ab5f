/*
 * Tests MonitorMdbEJB against the test database and against real MBeans in the platform
 * MBeanServer. setUp seeds two groups and three MDBs, then MdbHost registers one Delivery MBean
 * for each monitor_mdb path, each with delivery active. tearDown unregisters them so that the next
 * setUp registers a fresh set. The status shown in a listing comes from those MBeans.
 */
package com.calnevio.taointegratormonitor.business.monitormdb.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calnevio.taointegrator.host.MdbHost;
import com.calnevio.taointegratormonitor.TestDatabase;
import com.calnevio.taointegratormonitor.mdbmonitor.to.MdbTO;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MonitorMdbEJBTest {

	/**
	 * This must equal the path_mdb seeded for OrdersIn, so that start, stop and status reach that
	 * MBean.
	 */
	private static final String ORDERS_IN = "test:type=MDB,name=OrdersIn";

	private final MonitorMdbEJB ejb = new MonitorMdbEJB();
	private final MdbHost host = new MdbHost();

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset("INSERT INTO monitor_mdb_group VALUES (1, 'Orders'), (2, 'Invoices')",
				"INSERT INTO monitor_mdb VALUES ('OrdersIn', 1, '" + ORDERS_IN + "'),"
						+ " ('OrdersOut', 1, 'test:type=MDB,name=OrdersOut'),"
						+ " ('InvoicesIn', 2, 'test:type=MDB,name=InvoicesIn')");
		TestDatabase.inject(ejb, "dataSource", TestDatabase.dataSource());
		TestDatabase.inject(host, "dataSource", TestDatabase.dataSource());
		// Runs after the reset and the injection because it reads path_mdb from the seeded table;
		// the event argument is not used.
		host.contextInitialized(null);
	}

	@After
	public void tearDown() {
		// Without this, the MBeans would stay in the JVM-wide server with their state, and MdbHost
		// skips names that are already registered.
		host.contextDestroyed(null);
	}

	@Test
	public void listsGroupsAndTheMdbsTheFilterSelects() throws Exception {
		// Invoices comes first although its id is 2, so groups are sorted by name.
		assertEquals("Invoices", ejb.getListGroup().get(0).getNameGroup());
		MdbTO filter = new MdbTO();
		// Each entry is group/name/status, ordered by group name and then by MDB name.
		assertEquals("[Invoices/InvoicesIn/true, Orders/OrdersIn/true, Orders/OrdersOut/true]", names(filter));
		filter.setIdGroup(1);
		assertEquals("[Orders/OrdersIn/true, Orders/OrdersOut/true]", names(filter));
		// "sin" matches only OrdersIn (which contains "sIn"), so the name filter is a
		// case-insensitive substring match.
		filter.setMdbName("sin");
		assertEquals("[Orders/OrdersIn/true]", names(filter));
	}

	@Test
	public void stopAndStartActOnTheMBeanAndStatusReadsIt() {
		// The expected values are FALSE from stop with the flag true and null from start with the
		// flag false; each time, statusMDB confirms the MBean's state.
		assertEquals(Boolean.FALSE, ejb.stopMDB(ORDERS_IN, true));
		assertEquals(Boolean.FALSE, ejb.statusMDB(ORDERS_IN, true));
		assertNull(ejb.startMDB(ORDERS_IN, false));
		assertEquals(Boolean.TRUE, ejb.statusMDB(ORDERS_IN, true));
	}

	@Test
	public void anMdbWithNoMBeanIsListedWithoutStatusAndCannotBeStopped() throws Exception {
		// This row is inserted after setUp, so MdbHost never registered an MBean for Late.
		TestDatabase.execute("INSERT INTO monitor_mdb VALUES ('Late', 2, 'test:type=MDB,name=Late')");
		// Late is still listed, with a null status because there is no MBean to read.
		assertEquals("[Invoices/InvoicesIn/true, Invoices/Late/null]", names(groupFilter(2)));
		try {
			ejb.stopMDB("test:type=MDB,name=Late", true);
			fail();
		} catch (EJBException e) {
			// The JMX InstanceNotFoundException arrives wrapped as the cause of the EJBException.
			assertEquals("javax.management.InstanceNotFoundException", e.getCause().getClass().getName());
		}
	}

	private static MdbTO groupFilter(int idGroup) {
		MdbTO filter = new MdbTO();
		filter.setIdGroup(idGroup);
		return filter;
	}

	private String names(MdbTO filter) throws Exception {
		List<String> names = new ArrayList<String>();
		for (MdbTO mdb : ejb.getListMDB(filter)) {
			names.add(mdb.getGroupName() + "/" + mdb.getMdbName() + "/" + mdb.getStatus());
		}
		return names.toString();
	}
}
