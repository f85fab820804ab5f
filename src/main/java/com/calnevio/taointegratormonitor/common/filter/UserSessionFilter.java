package com.calnevio.taointegratormonitor.common.filter;

import com.calnevio.taointegratormonitor.commons.constants.GlobalConstants;
import com.calnevio.cl.odyssey.util.ValidatorSession;
import com.calnevio.taointegratormonitor.exception.NoSessionException;
import com.calnevio.taointegratormonitor.login.mb.LoginSessionMB;
import com.calnevio.taointegratormonitor.user.to.UserTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet filter that applies its own inactivity timeout from a last-access time kept in the
 * session. Any NoSessionException thrown in the checks ends in a redirect to the configured error
 * page.
 */
public class UserSessionFilter implements Filter {
	
	/**
	 * log
	 */
    private static Logger log = Logger.getLogger(UserSessionFilter.class);
	/**
	 * Constant to get the configuration parameter SESSION_LENGTH.
	 * example:  &lt;init-param&gt;
     *        		&lt;param-name&gt;com.calnevio.taointegratormonitor.common.filter.UserSessionFilter.SESSION_LENGHT&lt;/param-name&gt;
     *        		&lt;param-value&gt;1500&lt;/param-value&gt;
     *   	&lt;/init-param
	 */
	public static final String SESSION_LENGTH_KEY = "com.calnevio.taointegratormonitor.common.filter.UserSessionFilter.SESSION_LENGHT";
	/**
	 * Constant to get the configuration parameter REFRESH_EXCEPTIONS.
	 * example:  &lt;init-param&gt;
     *        		&lt;param-name&gt;com.calnevio.taointegratormonitor.common.filter.UserSessionFilter.REFRESH_EXCEPTIONS&lt;/param-name&gt;
     *        		&lt;param-value&gt;/html/ExcelWriter.action&lt;/param-value&gt;
     *   	&lt;/init-param
	 */
	public static final String REFRESH_EXCEPTIONS_KEY = "com.calnevio.taointegratormonitor.common.filter.UserSessionFilter.REFRESH_EXCEPTIONS";
	/**
	 * Constant to get the configuration parameter ERROR_PAGE.
	 */
	public static final String ERROR_PAGE_KEY = "com.calnevio.taointegratormonitor.common.filter.UserSessionFilter.ERROR_PAGE";
    /** 
     * This constant is the key used to store the last access to the user session.
     */
    public static final String LAST_ACCESS_KEY = "com.calnevio.taointegrator.common.filter.UserSessionFilter.LAST_ACCESS";
    /**
     * Milliseconds in a second.
     */
    private static final int MILLIS = 1000; 
	/**
	 * Holds the length of the session.
	 */
	private long sessionLenght;
	/**
	 * Holds the paths that should not have the session refreshed.
	 */
	private Map<String, String> refreshException;
	/**
	 * Holds the error page.
	 */
	private String errorPage;
	/**
	 * Constructor de la class.
	 */
	public UserSessionFilter() {
		
	}
	/**
	 * Method destroy.
	 */
	public void destroy() {
	}
	
	/**
     * check if there has been a change on the user's permissions that requires him to
     * login again, on which case, it renders a error page, presenting a dialog about
     * the forced logout from the application.
     * @param servletRequest request
     * @param servletResponse response
     * @param chain chain
     */	
	public void doFilter(final ServletRequest servletRequest,
			final ServletResponse servletResponse, final FilterChain chain)
			throws IOException, ServletException {
		try {
			
			if (servletRequest instanceof HttpServletRequest) {
				HttpServletRequest request = (HttpServletRequest) servletRequest;
				HttpSession session = obtainSession(request);
				// sessionLenght is in milliseconds but the container interval is in seconds.
				// Integer division truncates, so 1800000 gives 1800 and 1500 gives 1. The cast
				// applies before the division, which holds because the value was parsed as an int.
				if ((sessionLenght / MILLIS) != session.getMaxInactiveInterval()) {
					session.setMaxInactiveInterval((int) sessionLenght / MILLIS);
				}
				// A session without LAST_ACCESS_KEY counts as last accessed at time 0, so it
				// always fails this check. Only refresh-exception paths get through, which is why
				// the error page must be listed there or the redirect is rejected again.
				if (!validateSession(session, sessionLenght)) {
					// validate refresh exception limit
					if (!isRefreshException(request)) {
						// invalidate session
						session.invalidate();
						// throw exception
						throw new NoSessionException();
					}
				} else {
					// A live session must also hold the login bean unless the path is a refresh
					// exception.
					if (!isRefreshException(request) && session.getAttribute("loginSessionMB") == null) {
						throw new NoSessionException();
					}
				}
				// Validation runs before the refresh, so a session rejected here is never stamped
				// with a new access time.
				validateUserSession(session, request);
				refreshSession(session);
				// "sessionClose" is the parameter the catch block appends for the popup redirect.
				if (request.getParameter("sessionClose") != null) {
					session.setAttribute("sessionclose", true);
				}
			}//end if
			// Non-HTTP requests skip every check and go straight down the chain.
			chain.doFilter(servletRequest, servletResponse);
			
		} catch (NoSessionException sse) {
			
			// The session may have been invalidated, so a fresh one is created for the attribute
			// below and for the error page.
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			request.getSession(true);
			log.debug("Redirecting to login page.");
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			// closeSession is set on this request only when its control-session check fails.
			if (request.getAttribute("closeSession") != null) {
				request.getSession().setAttribute("login", "N");
				response.sendRedirect(request.getContextPath() + errorPage + "?sessionClose=yes");
			} else {
				response.sendRedirect(request.getContextPath() + errorPage);
			}
		}
	}
    /**
     * This method returns true if the request path is in the exceptions list.
     * @param request HttpServletRequest
     * @return boolean
     */
    private boolean isRefreshException(final HttpServletRequest request) {
    	 // Every occurrence of the context path is removed, then the rest must match exactly.
    	 // getRequestURI carries no query string, so "/html/ExcelWriter.action?x=1" still matches.
    	 String requestURI = request.getRequestURI().replace(request.getContextPath(), "");
        return refreshException.containsKey(requestURI);
    }
	/**
	 * This method validates if the session hasn't expired comparing the time of
	 * the last access with the time specified in <code>sesionLenght</code>.
	 * @param session
	 *            HttpSession
	 * @param sesionLenght
	 *            long
	 * @return boolean
	 */
	public static boolean validateSession(final HttpSession session, final long sesionLenght) {
		if (session == null) {
			throw new NoSessionException();
		}
		Long ultimoAcceso = (Long) session.getAttribute(UserSessionFilter.LAST_ACCESS_KEY);

		if (ultimoAcceso == null) {
			ultimoAcceso = 0L;
		}

		// The bound is inclusive: a gap exactly equal to the length still passes.
		return ((System.currentTimeMillis() - ultimoAcceso) <= sesionLenght);
	}
    /**
     * This method refreshes the session. This must be called when a request to the
     * server is done.
     * 
     * @param session HttpSession
     */
    public static void refreshSession(final HttpSession session) {
        if (session == null) {
            throw new NoSessionException();
        }
        session.setAttribute(LAST_ACCESS_KEY, System.currentTimeMillis());
    }
    /**
     * This method returns the session from the request.
     * @param request HttpServletRequest
     * @return HttpSession
     */
    private HttpSession obtainSession(final HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new NoSessionException();
        }
        return session;
    }
	/**
	 * This method initializes the configuration parameters.
	 * 
	 * @param filterConfig
	 *            FilterConfig
	 * @throws ServletException
	 *             ServletException
	 */
	public void init(final FilterConfig filterConfig) throws ServletException {
		// A missing or non-numeric length makes parseInt throw, so the filter fails to start.
		sessionLenght = Integer.parseInt(filterConfig
				.getInitParameter(SESSION_LENGTH_KEY));
		// Entries split on a comma plus optional following whitespace, so "/a.action, /b.action"
		// gives two paths. A missing parameter throws here. ERROR_PAGE is appended to the context
		// path, so it needs a leading "/".
		String[] exceptions = filterConfig
				.getInitParameter(REFRESH_EXCEPTIONS_KEY).split(",\\s*");
		Map<String, String> exceptionsMap = new HashMap<String, String>();
		for (int i = 0; i < exceptions.length; i++) {
			exceptionsMap.put(exceptions[i], exceptions[i]);
		}
		refreshException = exceptionsMap;
		errorPage = filterConfig.getInitParameter(ERROR_PAGE_KEY);
	}
	/**
	 * @param session HttpSession
	 * @param request HttpServletRequest
	 */
	/* Validacion de sesion en inhouse */
	private void validateUserSession(final HttpSession session, final HttpServletRequest request) {
		// Checks run only when VALIDATE_SESSION is "Y". A session whose "login" is not "Y" is
		// marked "N" and passes without a lookup. With IPS_ALLOWED "Y" the lookup gets only the
		// session id; otherwise it also gets the client IP.
		String allowIPS = GlobalConstants.IPS_ALLOWED;
		String allowvalidate = GlobalConstants.VALIDATE_SESSION;
		if (allowvalidate != null && allowvalidate.equalsIgnoreCase("Y")) {
			String validate = (String) session.getAttribute("login");
			if (validate != null && validate.equalsIgnoreCase("Y")) {
				if (allowIPS != null && allowIPS.equalsIgnoreCase("Y")) {
					validateWithoutIP(session, request);
				} else {
					validateWithIP(session, request);
				}
			} else {
				session.setAttribute("login", "N");
			}
		}
	}
	/**
	 * @param session HttpSession
	 * @param request HttpServletRequest
	 */
	private void validateWithIP(final HttpSession session, final HttpServletRequest request) {
		
		LoginSessionMB loginSessionMB =  (LoginSessionMB) session.getAttribute("loginSessionMB");
		if (loginSessionMB != null) {
			UserTO usuario = loginSessionMB.getUser();

		if (null != usuario) {
			if (null != usuario.getApplicationCode()
					&& null != usuario.getUserName()) {
				String userName = usuario.getUserName();
				String appCode = usuario.getApplicationCode();
				String ip = request.getRemoteAddr();
				String idSession = session.getId();
				try {
					// An active row for this IP and session is used first. Failing that, a closed
					// row is reclaimed by writing this IP, session id and "Y". The row id is kept
					// as "rowIdSession".
					ArrayList list =
					ValidatorSession.getListControlSession(userName, appCode);
					HashMap<String, String> sessionActive =
					ValidatorSession.getSessionActivate(list, ip, idSession);
					if (null == sessionActive) {
					sessionActive = ValidatorSession.obtenerSesionCerrada(list);
					if (null == sessionActive) {
						// NoSessionException is unchecked, so this one is also caught below and
						// ends in invalidation and the popup.
						throw new NoSessionException();
					} else {
						ValidatorSession.updateControlSession(
						sessionActive.get("controlSession>id"), ip,
						idSession, "Y");
						request.getSession().setAttribute("rowIdSession",
						sessionActive.get("controlSession>id"));
					}
					} else {
						request.getSession().setAttribute("rowIdSession",
						sessionActive.get("controlSession>id"));
					}
				} catch (Exception e) {
					// Any failure, including one from ValidatorSession, invalidates the session
					// and flags the popup for the redirect in doFilter.
					request.setAttribute("closeSession", "true");
					session.invalidate();
					throw new NoSessionException();
				}
			}
		}
	} 
	}
	/**
	 * @param session HttpSession
	 * @param request HttpServletRequest
	 */
	private void validateWithoutIP(final HttpSession session, final HttpServletRequest request) {
			
		LoginSessionMB loginSessionMB =  (LoginSessionMB) session.getAttribute("loginSessionMB");
			if (loginSessionMB != null) {
				UserTO usuario = loginSessionMB.getUser();
			
			if (null != usuario) {
				if (null != usuario.getApplicationCode()
				&& null != usuario.getUserName()) {
					String userName = usuario.getUserName();
					String appCode = usuario.getApplicationCode();
					String ip = request.getRemoteAddr();
					String idSession = session.getId();
					try {
						ArrayList list =
						ValidatorSession.getListControlSession(userName, appCode);
						HashMap<String, String> sessionActive =
						ValidatorSession.getSessionActivate(list, idSession);
						if (null == sessionActive) {
							sessionActive = ValidatorSession.obtenerSesionCerrada(list);
							if (null == sessionActive) {
								throw new NoSessionException();
							} else {
								ValidatorSession.updateControlSession(
								sessionActive.get("controlSession>id"), ip,
								idSession, "Y");
								request.getSession().setAttribute("rowIdSession",
								sessionActive.get("controlSession>id"));
							}
						} else {
							request.getSession().setAttribute("rowIdSession",
							sessionActive.get("controlSession>id"));
						}
					} catch (Exception e) {
						session.invalidate();
						request.setAttribute("closeSession", "true");
						throw new NoSessionException();
					}
				}
			}
		}
	}
}
