/*
 * View-scoped JSF bean behind the screen that lists messages of the output queues, working like
 * the input bean but with false as the side flag in every EJB call and in the filter. init() loads
 * the output queues and builds a previous-day filter on the first queue. filter(), tab changes and
 * the reprocess and cancel actions reload outMessageList through the EJB with that shared filter.
 * Reprocess and cancel walk the rows bound into selectedMessages and then empty them. EJB failures
 * become error FacesMessages rather than exceptions.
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
public class MonitorOutputMB implements Serializable {

	private static final long serialVersionUID = 3710077075869594828L;
	private static Logger log = Logger.getLogger(MonitorOutputMB.class);
	
	private List <MessageTO> outMessageList;
	private List<QueueTO> outputQueueList;
	/**
	 * Read by every reload; clean() and setOutputFilter replace it rather than editing it.
	 */
	private MonitorFilterTO outputFilter= new MonitorFilterTO();
	private List<MessageTO> selectedMessages;
	@EJB(name="ejb/MonitorEJB")
	private IMonitorEJB monitorEJB;
	
	private TreeNode xml;
	private MessageTO selecteMessage;


	/**
	 * Runs once per view after the EJB is injected. It loads no messages, so outMessageList stays
	 * null until filter() or a tab change.
	 */
	@PostConstruct
	private void init() {
		log.debug("[MonitorMB] Initializing.");
		
		outputQueueList = obtainOutputQueueList();
		
		// Opened at 15:30, this yields dateUntil today 00:00:00.000 and dateFrom yesterday
		// 00:00:00.000, the whole previous day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		outputFilter.setDateUntil(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		outputFilter.setDateFrom(calendar.getTime());
		outputFilter.setStatus(0);
		// False marks the output side, the only filter field that differs from the input bean's
		// defaults.
		outputFilter.setInputMessage(false);
		
		if (outputQueueList!=null && !outputQueueList.isEmpty()) {
			outputFilter.setQueueName(outputQueueList.get(0).getQueueName());
		} else {
			outputFilter.setQueueName("");
		}
	}
	
	/**
	 * The selection is cleared after the reload so later actions cannot use rows from the replaced
	 * list.
	 */
	public void filter() {
		this.obtainOutMessageList();
		if (selectedMessages!=null) {
			selectedMessages.clear();
		}
	}
	
	/**
	 * Unlike the input bean, only the queue name survives here. Dates, status and the side flag
	 * hold whatever a new MonitorFilterTO holds, and no reload happens.
	 */
	public void clean() {
		String qname = outputFilter.getQueueName();
		outputFilter= new MonitorFilterTO();
		outputFilter.setQueueName(qname);
	}
	
	public void reprocessMessages() {
		log.debug("[reprocessMessages] Init.");
		
		if (selectedMessages!=null) {
			for (MessageTO msg : selectedMessages) {
				try {
					// The id is logged before it is checked, so a missing id logs as "null" or as
					// empty text.
					log.debug("[reprocessMessages] Re-processing message "+msg.getMessageId());
					if (msg.getMessageId()!=null && !msg.getMessageId().isEmpty()) {
						// The false flag goes with this bean's output side.
						monitorEJB.reprocessMessage(msg, false);
					} else {
						// A missing id is thrown and caught just below, so it reports the same
						// cantReprocessMessage error as an EJB failure and the loop continues.
						throw new MonitorException("monitor.error.cantReprocessMessage");
					}
				} catch (MonitorException e) {
					String mesage = MessageUtil.getLabel("monitor.error.cantReprocessMessage", "msgs" );
					FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,FacesMessage.SEVERITY_ERROR.toString(), mesage);
					FacesContext.getCurrentInstance().addMessage(null, fmsg);
				}
				
			}
			// The selection is emptied and the list reloaded so the table shows the states the EJB
			// left.
			log.debug("[reprocessMessages] Updating message list");
			selectedMessages.clear();
			this.obtainOutMessageList();
		}
		
		log.debug("[reprocessMessages] end.");
	}
	
	
	/**
	 * No id check is made here; each selected message goes to the EJB and each failure adds its
	 * own error message.
	 */
	public void cancelMessages() {
		log.debug("[cancelMessages] Init.");
		
		if (selectedMessages!=null) {
			for (MessageTO msg : selectedMessages) {
				try {
					log.debug("[cancelMessages] Canceling message "+msg.getMessageId());
					monitorEJB.cancelMessage(msg, false);
				} catch (MonitorException e) {
					String mesage = MessageUtil.getLabel("monitor.error.cantCancelMessage", "msgs" );
					FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,FacesMessage.SEVERITY_ERROR.toString(), mesage);
					FacesContext.getCurrentInstance().addMessage(null, fmsg);
				}
				
			}
			log.debug("[cancelMessages] Updating message list");
			selectedMessages.clear();
			this.obtainOutMessageList();
		}
		log.debug("[cancelMessages] End.");
	}
	

	private void obtainOutMessageList() {
		log.debug("[obtainOutMessageList] Int.");
		try {
			log.debug("[obtainOutMessageList] Before obtain messages list.");
			// On failure outMessageList keeps its previous value; the label is also written to the
			// error log.
			outMessageList = monitorEJB.listMessages(outputFilter);	
		} catch (MonitorException e){
			String mesage = MessageUtil.getLabel("monitor.error.cantObtainMessages", "msgs" );
			log.error(mesage);
			FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,FacesMessage.SEVERITY_ERROR.toString(), mesage);
			FacesContext.getCurrentInstance().addMessage(null, fmsg);
		}
		
		log.debug("[obtainOutMessageList] End.");
	}
	
	/**
	 * Method to give the tree structure of the selected row
	 */
	public void getXmlTree() {
		try {
			// Needs selecteMessage to have been set by the view; the root is expanded so the tree
			// renders opened.
			xml = XmlUtil.getTreeNode(this.selecteMessage.getXml());
			xml.setExpanded(true);
		} catch (MonitorException e) {
			String mesage = MessageUtil.getLabel("monitor.error.cantObtainMessages", "msgs" );
			log.error(mesage);
			FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,
					FacesMessage.SEVERITY_ERROR.toString(), mesage);
			FacesContext.getCurrentInstance().addMessage(null, fmsg);
		}
	}
	
	/**
	 * Returns null when the EJB throws; init() then falls back to an empty queue name.
	 */
	private List <QueueTO> obtainOutputQueueList() {
		log.debug("[obtainOutputQueueList] Init.");
		List<QueueTO> list = null;
		try {
			log.debug("[obtainOutputQueueList] Before obtain queues list.");
			list = monitorEJB.listQueues(false);	
		} catch (MonitorException e){
			String mesage = MessageUtil.getLabel("monitor.error.cantObtainQueues", "msgs" );
			FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,FacesMessage.SEVERITY_ERROR.toString(), mesage);
			FacesContext.getCurrentInstance().addMessage(null, fmsg);
		}
		
		log.debug("[obtainOutputQueueList] End.");
		return list;
	}
	
	/**
	 * The tab's data is cast straight to QueueTO; only the queue name in the filter changes before
	 * the reload.
	 */
	public void onOutputQueueChange(TabChangeEvent event) {
		log.debug("[onOutputQueueChange] Init.");
		String queue = ((QueueTO) event.getData()).getQueueName();
		outputFilter.setQueueName(queue);
		this.obtainOutMessageList();
		log.debug("[onOutputQueueChange] End.");
	}

	public List<MessageTO> getOutMessageList() {
		return outMessageList;
	}

	public void setOutMessageList(List<MessageTO> outMessageList) {
		this.outMessageList = outMessageList;
	}

	public List<QueueTO> getOutputQueueList() {
		return outputQueueList;
	}

	public void setOutputQueueList(List<QueueTO> outputQueueList) {
		this.outputQueueList = outputQueueList;
	}

	public MonitorFilterTO getOutputFilter() {
		return outputFilter;
	}

	public void setOutputFilter(MonitorFilterTO outputFilter) {
		this.outputFilter = outputFilter;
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
