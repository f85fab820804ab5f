/*
 * Unit tests of the monitor managed beans, with their EJBs replaced by Mockito mocks and
 * FacesContext by FacesMock, whose queued messages are read back as text. A bean is prepared by
 * injecting the mock into its private EJB field and then invoking its private init method by
 * reflection, the order a container would use. The tests cover reprocessing when ids are missing
 * or calls fail, keeping the old list when listing fails, clean, and grouping MDBs into panels.
 */
package com.calnevio.taointegratormonitor.monitor.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calnevio.taointegratormonitor.FacesMock;
import com.calnevio.taointegratormonitor.TestDatabase;
import com.calnevio.taointegratormonitor.business.monitor.ejb.IMonitorEJB;
import com.calnevio.taointegratormonitor.business.monitormdb.ejb.IMonitorMdbEJB;
import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.mdbmonitor.to.GroupMdbTO;
import com.calnevio.taointegratormonitor.mdbmonitor.to.MdbTO;
import com.calnevio.taointegratormonitor.message.to.MessageTO;
import com.calnevio.taointegratormonitor.monitorfilter.to.MonitorFilterTO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.faces.context.FacesContext;

import org.junit.Before;
import org.junit.Test;

/**
 * The branches of the monitor beans, over a mocked EJB.
 */
public class MonitorBeansTest {

	private final IMonitorEJB monitorEJB = mock(IMonitorEJB.class);
	/**
	 * setUp installs a fresh one before each test, so FacesMock.messages returns only the messages
	 * that test queued.
	 */
	private FacesContext context;

	@Before
	public void setUp() {
		context = FacesMock.install();
	}

	/**
	 * The injection comes before init in case init uses the EJB. getDeclaredMethod finds init only
	 * when the bean's own class declares it, not when a superclass does.
	 */
	private <T> T bean(T bean, String ejbField, Object ejb) throws Exception {
		TestDatabase.inject(bean, ejbField, ejb);
		Method init = bean.getClass().getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(bean);
		return bean;
	}

	private static MessageTO message(String id) {
		MessageTO message = new MessageTO();
		message.setMessageId(id);
		return message;
	}

	@Test
	public void inputReprocessSkipsAMessageWithNoIdAndReportsEachFailure() throws Exception {
		MonitorInputMB input = bean(new MonitorInputMB(), "monitorEJB", monitorEJB);
		MessageTO failing = message("2");
		// The stub matches this particular instance, so only message 2 fails.
		doThrow(new MonitorException("x")).when(monitorEJB).reprocessMessage(failing, true);
		// The empty id is skipped with its own message, message 2 is reported as failed and
		// message 3 goes through. That makes two EJB calls, with the messages in selection order
		// and the selection cleared afterwards.
		input.setSelectedMessages(new ArrayList<MessageTO>(Arrays.asList(message(""), failing, message("3"))));
		input.reprocessMessages();
		verify(monitorEJB, times(2)).reprocessMessage(any(MessageTO.class), anyBoolean());
		assertEquals(Arrays.asList("The selected message has no id.", "The message could not be reprocessed."),
				FacesMock.messages(context).subList(0, 2));
		assertTrue(input.getSelectedMessages().isEmpty());
	}

	@Test
	public void outputReprocessReportsAMessageWithNoIdAsNotReprocessed() throws Exception {
		MonitorOutputMB output = bean(new MonitorOutputMB(), "monitorEJB", monitorEJB);
		// On the output bean a null id gets the generic reprocess message instead of the no-id
		// one, and the EJB is not called.
		output.setSelectedMessages(new ArrayList<MessageTO>(Arrays.asList(message(null))));
		output.reprocessMessages();
		verify(monitorEJB, never()).reprocessMessage(any(MessageTO.class), anyBoolean());
		assertEquals(Arrays.asList("The message could not be reprocessed."), FacesMock.messages(context));
	}

	@Test
	public void aFailingListKeepsThePreviousOne() throws Exception {
		MonitorInputMB input = bean(new MonitorInputMB(), "monitorEJB", monitorEJB);
		List<MessageTO> previous = Arrays.asList(message("1"));
		// The first call returns previous and the second call throws.
		when(monitorEJB.listMessages(any(MonitorFilterTO.class))).thenReturn(previous)
				.thenThrow(new MonitorException("x"));
		input.filter();
		input.filter();
		// The same list instance is still held after the failing call, and exactly one error
		// message is queued.
		assertSame(previous, input.getInMessageList());
		assertEquals(Arrays.asList("The messages could not be obtained."), FacesMock.messages(context));
	}

	@Test
	public void cleanKeepsTheQueueAndResetsTheRest() throws Exception {
		MonitorInputMB input = bean(new MonitorInputMB(), "monitorEJB", monitorEJB);
		input.getInputFilter().setQueueName("IN.A");
		input.clean();
		// Builds today at 00:00:00.000 in the default time zone, which is the value clean is
		// expected to put in dateUntil.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// clean keeps the queue name and resets status to null, so no status condition applies.
		assertEquals("IN.A", input.getInputFilter().getQueueName());
		assertEquals(midnight.getTime(), input.getInputFilter().getDateUntil());
		assertNull(input.getInputFilter().getStatus());

		MonitorOutputMB output = bean(new MonitorOutputMB(), "monitorEJB", monitorEJB);
		output.getOutputFilter().setQueueName("OUT.A");
		output.clean();
		assertEquals("OUT.A", output.getOutputFilter().getQueueName());
		// On the output bean, clean leaves dateFrom and the input flag null.
		assertNull(output.getOutputFilter().getDateFrom());
		assertNull(output.getOutputFilter().getInputMessage());
	}

	@Test
	public void mdbsAreGroupedInPanelsInTheOrderGroupsFirstAppear() throws Exception {
		IMonitorMdbEJB mdbEJB = mock(IMonitorMdbEJB.class);
		// The EJB returns the groups interleaved: group 2, then group 1, then group 2 again.
		when(mdbEJB.getListMDB(any(MdbTO.class))).thenReturn(Arrays.asList(mdb(2, "B", "b1"), mdb(1, "A", "a1"),
				mdb(2, "B", "b2")));
		MonitorMdbMB mdbMB = new MonitorMdbMB();
		TestDatabase.inject(mdbMB, "monitorMdbEJB", mdbEJB);
		mdbMB.filter();
		List<String> panels = new ArrayList<String>();
		for (GroupMdbTO group : mdbMB.getListGroup()) {
			panels.add(group.getIdGroup() + group.getNameGroup() + group.getListMdb().size());
		}
		// Each entry is the group id, the group name and the MDB count. B comes first with both of
		// its MDBs and A follows, so panels follow the order in which groups first appear, not
		// their ids or names.
		assertEquals("[2B2, 1A1]", panels.toString());
		// The index is one panel position per group, joined by commas.
		assertEquals("0,1", mdbMB.getIndex());
	}

	private static MdbTO mdb(int idGroup, String group, String name) {
		MdbTO mdb = new MdbTO();
		mdb.setIdGroup(idGroup);
		mdb.setGroupName(group);
		mdb.setMdbName(name);
		return mdb;
	}
}
