/*
 * Checks login state after the restore-view phase of each request. Unless the restored view is a
 * login or error view, a session without a true "userLogged" flag gets an expired-session error
 * message under client id "incorrectPass" and is navigated to the login view.
 */
package com.calnevio.taointegratormonitor.common.listener;

import com.calnevio.taointegratormonitor.util.MessageUtil;

import javax.faces.application.FacesMessage;
import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * Login Check Phase Listener.
 */
public class LoginCheckPhaseListener implements PhaseListener {
	
	/**
	 * Serial ID.
	 */
	private static final long serialVersionUID = -6083973328577708983L;

	@Override
	public void afterPhase(final PhaseEvent event) {

		final FacesContext fc = event.getFacesContext();
		boolean loginPage = false;
		boolean errorPage = false;

		// This matches "login" anywhere in the view id, for example "/modules/login/login.xhtml".
		if (fc.getViewRoot().getViewId().lastIndexOf("login") > -1) {
			loginPage = true;
		}
		// Only the exact id "/error.xhtml" counts, so other error views are still checked.
		if (fc.getViewRoot().getViewId().equals("/error.xhtml")) {
			errorPage = true;
		}

		if (!errorPage) {
			if (!loginPage) {
				if (!loggedIn()) {
					final String problem = getMessage("application.general.error", "");
					final String detail = getMessage("application.error.expiredSession", "");
					fc.addMessage("incorrectPass", new FacesMessage(FacesMessage.SEVERITY_ERROR, problem, detail));
					final NavigationHandler nh = fc.getApplication().getNavigationHandler();
					// The null from-action leaves the outcome string alone to choose the target
					// view.
					nh.handleNavigation(fc, null, "/modules/login/login");
				}
			}
		}
	}

	@Override
	public void beforePhase(final PhaseEvent event) { 
		
	}

	/**
	 * get PhaseId.
	 * @return PhaseId
	 */
	public PhaseId getPhaseId() {
		// Running after RESTORE_VIEW means the view root is already set when afterPhase reads its
		// id.
		return PhaseId.RESTORE_VIEW;
	}

	/**
	 * Validate Session State.
	 * @return true (Logged In) - false (Not logged In).
	 */
	private boolean loggedIn() {
		final Boolean userLogged = (Boolean) FacesContext.getCurrentInstance().getExternalContext()
				.getSessionMap().get("userLogged");
		// A missing attribute counts as not logged in, so a new session is always sent to login.
		if (userLogged == null) {
			return false;
		}
		return userLogged;
	}

	/**
	 * Retrive message from a message source.
	 * @param msgKey
	 *            String - key.
	 * @param msgParam
	 *            String - parameter.
	 * @return mesage - the message.
	 */
	private String getMessage(final String msgKey, final String msgParam) {
		// Both callers pass "", so only the final call runs, with "" as the argument.
		if (!msgParam.equals("")) {
			final String param = MessageUtil.getLabel(msgParam, MessageUtil.DEFAULT_SOURCE_ALIAS);
			if (param != msgParam) {
				return MessageUtil.getLabel(msgKey, new Object[] {param}, MessageUtil.DEFAULT_SOURCE_ALIAS);
			}
		}
		return MessageUtil.getLabel(msgKey, new Object[] {msgParam}, MessageUtil.DEFAULT_SOURCE_ALIAS);
	}

}
