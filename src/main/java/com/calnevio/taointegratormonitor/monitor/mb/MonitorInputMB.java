/*
 * View-scoped JSF bean behind the screen that lists messages of the input queues. On creation it
 * asks the injected monitor EJB for the input queues. It then sets a default filter spanning the
 * previous day with status 0 and selects the first queue. Filtering, tab changes and the reprocess
 * and cancel actions reload inMessageList through the EJB using that one shared filter. Reprocess
 * and cancel act on the rows the view binds into selectedMessages and then empty that selection.
 * EJB failures are never rethrown; they become error FacesMessages whose text comes from the
 * "msgs" bundle.
 */
package com.calnevio.taointegratormonitor.monitor.mb;

import com.calnevio.taointegratormonitor.business.monitor.ejb.IMonitorEJB;
import com.calnevio.taointegratormonitor.exception.MonitorException;
import com.calnevio.taointegratormonitor.message.to.MessageTO;
import com.calnevio.taointegratormonitor.monitorfilter.to.MonitorFilterTO;
import com.calnevio.taointegratormonitor.queue.to.QueueTO;
import com.calnevio.taointegratormonitor.util.MessageUtil;
import com.calnevio.taointegratormonitor.util.XmlUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.TreeNode;

@ManagedBean
@ViewScoped
public class MonitorInputMB implements Serializable {

	private static final long serialVersionUID = 2114332425842050883L;
	private static Logger log = Logger.getLogger(MonitorInputMB.class);

	private List<QueueTO> inputQueueList;
	private List<MessageTO> inMessageList;
	private List<MessageTO> selectedMessages;
	/**
	 * Filter read by every message reload. It is created at field initialisation so init() can
	 * fill it in place before the view first reads it. clean() or the view, through
	 * setInputFilter, replaces it wholesale.
	 */
	private MonitorFilterTO inputFilter = new MonitorFilterTO();
	@EJB(name = "ejb/MonitorEJB")
	private IMonitorEJB monitorEJB;

	/**
	 * Tree built by getXmlTree() from selecteMessage's XML; it holds the last built tree until the
	 * next call.
	 */
	private TreeNode xml;
	private MessageTO selecteMessage;


	/**
	 * Runs once per view, after injection. It loads queues and sets the default filter but loads
	 * no messages, so inMessageList stays null until filter() or a tab change.
	 */
	@PostConstruct
	private void init() {
		log.debug("Initializing MonitorInputMB.");

		inputQueueList = obtainInputQueueList();

		// Truncating to midnight and then stepping back one day gives a window of the whole
		// previous day. Opened at 15:30, dateUntil is today 00:00:00.000 and dateFrom is yesterday
		// 00:00:00.000.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		inputFilter.setDateUntil(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		inputFilter.setDateFrom(calendar.getTime());
		// The input flag is set to true here; the output bean builds the same filter with it set
		// to false.
		inputFilter.setStatus(0);
		inputFilter.setInputMessage(true);

		// A null list (queue lookup failed) and an empty one are handled alike: the queue name
		// becomes an empty string rather than null.
		if (inputQueueList != null && !inputQueueList.isEmpty()) {
			inputFilter.setQueueName(inputQueueList.get(0).getQueueName());
		} else {
			inputFilter.setQueueName("");
		}
	}

	/**
	 * Clearing the selection after the reload keeps reprocess or cancel from acting on rows picked
	 * from the list that was just replaced.
	 */
	public void filter() {
		obtainInMessageList();
		if (selectedMessages != null) {
			selectedMessages.clear();
		}
	}

	/**
	 * Keeps the chosen queue and rebuilds the same previous-day window as init(). Status and the
	 * input flag are not set again, so they hold whatever a new MonitorFilterTO holds. The message
	 * list is not reloaded.
	 */
	public void clean() {
		String qname = inputFilter.getQueueName();
		inputFilter = new MonitorFilterTO();
		inputFilter.setQueueName(qname);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		inputFilter.setDateUntil(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		inputFilter.setDateFrom(calendar.getTime());
	}

	/**
	 * Handles the selected messages one at a time; a failure on one adds an error message and the
	 * loop goes on with the next.
	 */
	public void reprocessMessages() {
		log.debug("[reprocessMessages] Init.");

		if (selectedMessages != null) {
			for (MessageTO msg : selectedMessages) {
				try {
					// A message with a null or empty id is never sent to the EJB; the user gets
					// the noHaveMessage error for it instead.
					if (msg.getMessageId()!=null && !msg.getMessageId().isEmpty()) {
						log.debug("[reprocessMessages] Re-processing message "
								+ msg.getMessageId());
						// The true flag goes with this bean's input side; the output bean passes
						// false.
						monitorEJB.reprocessMessage(msg, true);
					} else {
						String mesage = MessageUtil.getLabel("monitor.error.noHaveMessage", "msgs" );
						FacesMessage fmsg = new FacesMessage(
								FacesMessage.SEVERITY_ERROR,
								FacesMessage.SEVERITY_ERROR.toString(), mesage);
						FacesContext.getCurrentInstance().addMessage(null, fmsg);
					}
				} catch (MonitorException e) {
					String mesage = MessageUtil.getLabel(
							"monitor.error.cantReprocessMessage", "msgs" );
					FacesMessage fmsg = new FacesMessage(
							FacesMessage.SEVERITY_ERROR,
							FacesMessage.SEVERITY_ERROR.toString(), mesage);
					FacesContext.getCurrentInstance().addMessage(null, fmsg);
				}

			}
			// The reload after the loop shows the rows in the state the EJB left them, and the
			// selection is emptied because those rows are being replaced.
			log.debug("[reprocessMessages] Updating message list");
			selectedMessages.clear();
			obtainInMessageList();
		}

		log.debug("[reprocessMessages] end.");
	}

	/**
	 * Unlike reprocessMessages, no id check is made here: every selected message goes to the EJB,
	 * and each failure adds its own error message.
	 */
	public void cancelMessages() {
		log.debug("[cancelMessages] Init.");

		if (selectedMessages != null) {
			for (MessageTO msg : selectedMessages) {
				try {
					log.debug("[cancelMessages] Canceling message "
							+ msg.getMessageId());
					monitorEJB.cancelMessage(msg, true);
				} catch (MonitorException e) {
					String mesage = MessageUtil.getLabel(
							"monitor.error.cantCancelMessage", "msgs" );
					FacesMessage fmsg = new FacesMessage(
							FacesMessage.SEVERITY_ERROR,
							FacesMessage.SEVERITY_ERROR.toString(), mesage);
					FacesContext.getCurrentInstance().addMessage(null, fmsg);
				}

			}
			log.debug("[cancelMessages] Updating message list");
			selectedMessages.clear();
			obtainInMessageList();
		}
		log.debug("[cancelMessages] End.");
	}



	/**
	 * Returns null when the EJB throws, after adding an error message; init() treats that like an
	 * empty list.
	 */
	private List<QueueTO> obtainInputQueueList() {
		log.debug("[obtainInputQueueList] Init.");
		List<QueueTO> list = null;
		try {
			log.debug("[obtainInputQueueList] Before obtain queues list.");
			list = monitorEJB.listQueues(true);
		} catch (MonitorException e) {
			String mesage = MessageUtil.getLabel("monitor.error.cantObtainQueues", "msgs" );
			FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,
					FacesMessage.SEVERITY_ERROR.toString(), mesage);
			FacesContext.getCurrentInstance().addMessage(null, fmsg);
		}

		log.debug("[obtainInputQueueList] End.");
		return list;
	}
	
	/**
	 * Method to give the tree structure of the selected row
	 */
	public void getXmlTree() {
		try {
			// Needs selecteMessage to have been set by the view first. Only MonitorException is
			// caught, and it is reported with the cantObtainMessages label.
			xml = XmlUtil.getTreeNode(this.selecteMessage.getXml());
			// Expanding the root makes the tree render opened.
			xml.setExpanded(true);
		} catch (MonitorException e) {
			String mesage = MessageUtil.getLabel("monitor.error.cantObtainMessages", "msgs" );
			log.error(mesage);
			FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,
					FacesMessage.SEVERITY_ERROR.toString(), mesage);
			FacesContext.getCurrentInstance().addMessage(null, fmsg);
		}
	}

	private void obtainInMessageList() {
		log.debug("[obtainInMessageList] Int.");
		try {
			log.debug("[obtainInMessageList] Before obtain messages list.");
			// If the call throws, inMessageList keeps its previous value and only an error message
			// is added.
			inMessageList = monitorEJB.listMessages(inputFilter);
		} catch (MonitorException e) {
			String mesage = MessageUtil.getLabel("monitor.error.cantObtainMessages", "msgs" );
			FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,
					FacesMessage.SEVERITY_ERROR.toString(), mesage);
			FacesContext.getCurrentInstance().addMessage(null, fmsg);
		}

		log.debug("[obtainInMessageList] End.");
	}

	/**
	 * The tab's data is cast straight to QueueTO. Only the queue name in the shared filter changes
	 * before the reload, and the current selection is left as it is.
	 */
	public void onInputQueueChange(TabChangeEvent event) {
		log.debug("[onInputQueueChange] Init.");
		String queue = ((QueueTO) event.getData()).getQueueName();
		inputFilter.setQueueName(queue);
		obtainInMessageList();
		log.debug("[onInputQueueChange] End.");
	}

	public List<QueueTO> getInputQueueList() {
		return inputQueueList;
	}

	public void setInputQueueList(List<QueueTO> inputQueueList) {
		this.inputQueueList = inputQueueList;
	}

	public List<MessageTO> getInMessageList() {
		return inMessageList;
	}

	public void setInMessageList(List<MessageTO> inMessageList) {
		this.inMessageList = inMessageList;
	}

	public MonitorFilterTO getInputFilter() {
		return inputFilter;
	}

	public void setInputFilter(MonitorFilterTO inputFilter) {
		this.inputFilter = inputFilter;
	}

	public List<MessageTO> getSelectedMessages() {
		return selectedMessages;
	}

	public void setSelectedMessages(List<MessageTO> selectedMessages) {
		this.selectedMessages = selectedMessages;
	}

	public TreeNode getXml() {
		return xml;
	}

	public void setXml(TreeNode xml) {
		this.xml = xml;
	}

	public MessageTO getSelecteMessage() {
		return selecteMessage;
	}

	public void setSelecteMessage(MessageTO selecteMessage) {
		this.selecteMessage = selecteMessage;
	}


}
