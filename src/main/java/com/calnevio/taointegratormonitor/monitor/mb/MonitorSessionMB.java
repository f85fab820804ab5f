/*
 * View-scoped bean that gives the navigation outcomes for the input, output and MDB monitor pages
 * and holds the injected login session bean. The constructor sets inactiveTabs to "true" and the
 * register mode inherited from TargetUtil to "view". Each goTo method returns a fixed view id with
 * faces-redirect=true, so JSF answers with a redirect rather than a forward.
 */
package com.calnevio.taointegratormonitor.monitor.mb;

import com.calnevio.taointegratormonitor.login.mb.LoginSessionMB;
import com.calnevio.taointegratormonitor.util.TargetUtil;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;

import org.apache.log4j.Logger;

@ManagedBean
@ViewScoped
public class MonitorSessionMB extends TargetUtil implements Serializable {

	private static final long serialVersionUID = 1076478392869997874L;
	private static Logger log = Logger.getLogger(MonitorSessionMB.class);

	/**
	 * JSF fills this from the EL expression #{loginSessionMB} through setLoginSessionMB, so that
	 * setter must stay public.
	 */
	@ManagedProperty(value = "#{loginSessionMB}", name = "loginSessionMB")
	private LoginSessionMB loginSessionMB;
	private String inactiveTabs;

	public MonitorSessionMB() {
		log.debug("Creating MonitorSessionMB");
		inactiveTabs = "true";
		this.setRegisterMode("view");
	}

	public String goToInputQueues() {
		log.debug("[goToInputQueues] init.");
		String xhtml;
		log.debug("[goToInputQueues] Redirecting to monitorInput.jsf.");
		// With the redirect the browser asks for the new page itself, so that page gets its own
		// view-scoped beans.
		xhtml = "/modules/monitor/monitorInput?faces-redirect=true";
		log.debug("[goToInputQueues] End.");
		return xhtml;
	}

	public String goToOutputQueues() {
		log.debug("[goToOutputQueues] Init.");
		String xhtml;
		log.debug("[goToOutputQueues] Redirecting to monitorOutput.jsf.");
		xhtml = "/modules/monitor/monitorOutput?faces-redirect=true";
		log.debug("[goToOutputQueues] End.");
		return xhtml;
	}

	public String goToMonitorMDB() {
		log.debug("[goToMonitorMDB] Init.");
		String xhtml;
		log.debug("[goToMonitorMDB] Redirecting to monitorMDB.jsf.");
		xhtml = "/modules/monitor/monitorMDB?faces-redirect=true";
		log.debug("[goToMonitorMDB] End.");
		return xhtml;
	}

	public LoginSessionMB getLoginSessionMB() {
		return loginSessionMB;
	}

	public void setLoginSessionMB(LoginSessionMB loginSessionMB) {
		this.loginSessionMB = loginSessionMB;
	}

	public String getInactiveTabs() {
		return inactiveTabs;
	}

	public void setInactiveTabs(String inactiveTabs) {
		this.inactiveTabs = inactiveTabs;
	}

}
