/*
 * Session-scoped JSF bean that runs login, re-login and logout for the web application. The
 * constructor fills a UserTO from the countryId/languageId cookies and removes every attribute of
 * the current HTTP session. logIn sets the view locale and calls validateUser, which does several
 * things in turn: it resolves the country's domain from country.xml, calls the checkLogin and
 * getUserByUserName services, builds the area-to-section permission map into sessionParameterTO,
 * and registers the session in the control-session store through validateSession. Outcomes reach
 * the PrimeFaces client as callback params (popup, reload, redirect, session, close), not through
 * JSF navigation. The "rowIdSession" and "login" session attributes link validateSession, relogin
 * and closeSession, and relogin acts only once an earlier validateSession has stored rowIdSession.
 */
package com.calnevio.taointegratormonitor.login.mb;

import com.calnevio.cl.odyssey.util.ValidatorSession;
import com.calnevio.taointegratormonitor.commons.constants.GlobalConstants;
import com.calnevio.taointegratormonitor.systemapplication.mb.SystemApplicationMB;
import com.calnevio.taointegratormonitor.user.to.SessionParameterTO;
import com.calnevio.taointegratormonitor.user.to.UserTO;
import com.tinet.comun.util.security.AESEncrypter;
import com.tinet.comun.xml.XmlServices;
import com.tinet.exceptionframework.exceptions.CatchedException;
import com.tinet.integrationframework.ServiceExecuterDelegate;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.application.NavigationHandler;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.SessionScoped;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.primefaces.context.RequestContext;

@ManagedBean
@SessionScoped
public class LoginSessionMB implements Serializable {

	private static final long serialVersionUID = -3271251044448368328L;
	private static Logger log = Logger.getLogger(LoginSessionMB.class);

	/**
	 * Both paths are appended to the request context path to build the URLs sent back in the
	 * reload/redirect callback params.
	 */
	private static final String PATH_TO_LOGIN = "/modules/login/login.jsf";
	private static final String PATH_TO_PRINCIPAL = "/modules/principal/principal.jsf";

	private UserTO user;
	private Locale locale;
	private SessionParameterTO sessionParameterTO = new SessionParameterTO();
	/**
	 * Static holder filled in init and read in createSessionParameters for the banner values.
	 */
	private static GlobalConstants oGlobalConstants;

	/**
	 * Injected by JSF; validateUser takes the application code sent to the login services from
	 * this bean.
	 */
	@ManagedProperty(value = "#{systemApplicationMB}", name = "systemApplicationMB")
	private SystemApplicationMB systemApplicationMB;

	/**
	 * True only when the request that created this bean carried a sessionClose parameter;
	 * resetSession clears it.
	 */
	private boolean sessionClose;

	/**
	 * Set from the view through its setter; relogin takes over the stored control-session row only
	 * while this is true.
	 */
	private boolean sessionBoolean;

	/**
	 * Holds the typed username, set in validateUser before any service call, so it is filled even
	 * when the login then fails.
	 */
	private String nameUser;

	/**
	 * Runs when JSF first creates the bean for an HTTP session. A missing cookie leaves the
	 * matching user field as an empty string.
	 */
	public LoginSessionMB() {
		log.debug("Creating LoginSessionMB.");
		HttpServletRequest request = (HttpServletRequest) FacesContext
				.getCurrentInstance().getExternalContext().getRequest();
		user = new UserTO();
		Cookie[] cookies = request.getCookies();
		String countryId = "";
		String languageId = "";
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals("countryId")) {
					countryId = cookies[i].getValue();
				}
				if (cookies[i].getName().equals("languageId")) {
					languageId = cookies[i].getValue();
				}
			}
		}
		// Every attribute already in the HTTP session is removed, so session values such as
		// rowIdSession, login or userLogged do not carry over into the new bean.
		Enumeration enumeration = request.getSession().getAttributeNames();
		while (enumeration.hasMoreElements()) {
			String values = (String) enumeration.nextElement();
			request.getSession().removeAttribute(values);
		}
		// English is the default until logIn or reIngresar sets a locale from the chosen language.
		locale = new Locale("EN");
		user.setCountryId(countryId);
		user.setLanguage(languageId);
		// Only the parameter's presence counts; its value is ignored.
		sessionClose = request.getParameter("sessionClose") != null;
	}

	/**
	 * Runs after injection and sets the static constants holder through singleton().
	 */
	@PostConstruct
	private void init() {
		oGlobalConstants = oGlobalConstants.singleton();
	}

	/**
	 * Called from the login form by AJAX. On success the target is the principal page and popup is
	 * true; on any failure the target is the login page and popup stays false.
	 */
	public void logIn() {
		log.debug("[logIn] Init.");
		String redireccion = "", reload = PATH_TO_LOGIN;
		boolean popup = false;
		try {
			UIViewRoot viewRoot = FacesContext.getCurrentInstance()
					.getViewRoot();
			// The language is lowercased and the country is fixed to "US", so "ES" gives es_US. A
			// null language throws here and ends in the generic Exception branch.
			Locale newLocale = new Locale(user.getLanguage().toLowerCase(),
					"US");

			viewRoot.setLocale(newLocale);
			setLocale(viewRoot.getLocale());
			// validateUser throws before the cookies and the userLogged flag are written, so those
			// only persist after a successful check.
			validateUser();
			redireccion = PATH_TO_PRINCIPAL;

			HttpServletResponse response = (HttpServletResponse) FacesContext
					.getCurrentInstance().getExternalContext().getResponse();

			Cookie cookieCountryId = new Cookie("countryId",
					user.getCountryId());
			Cookie cookieLanguageId = new Cookie("languageId",
					user.getLanguage());
			// 90 days × 24 × 60 × 60 = 7,776,000 seconds of cookie lifetime.
			cookieCountryId.setMaxAge(90 * 24 * 60 * 60);
			cookieLanguageId.setMaxAge(90 * 24 * 60 * 60);

			response.addCookie(cookieCountryId);
			response.addCookie(cookieLanguageId);
			FacesContext.getCurrentInstance().getExternalContext()
					.getSessionMap().put("userLogged", true);
			popup = true;
		} catch (CatchedException ex) {
			redireccion = reload;
			FacesContext fc = FacesContext.getCurrentInstance();
			ResourceBundle mesages = fc.getApplication().getResourceBundle(fc,
					"msgs");
			String codigo = "";
			// EXC_DENIED_ACCESS puts the denied-access text under the "incorrectPass" client id.
			// EXC_SESSION_ACTIVE adds no message and only sends "session"=true so the client can
			// offer a re-login. Any other code shows the general error.
			if (ex.getExceptionCode().equals("EXC_DENIED_ACCESS")) {
				codigo = "error.loginCheckAction.DeniedAccess";
				String detail = MessageFormat.format(
						mesages.getString(codigo), "");
				fc.addMessage("incorrectPass", new FacesMessage(
						FacesMessage.SEVERITY_ERROR, "Problem:", detail));
			} else if (ex.getExceptionCode().equalsIgnoreCase("EXC_SESSION_ACTIVE")) {
				RequestContext.getCurrentInstance().addCallbackParam(
						"session", true);				
			} else {
				codigo = "application.general.error";
				String detail = MessageFormat.format(
						mesages.getString(codigo), "");
				fc.addMessage("generalError", new FacesMessage(
						FacesMessage.SEVERITY_ERROR, "Problem:", detail));
			}
		} catch (Exception e) {
			log.info(e.getClass());
			log.error(e);
			redireccion = reload;
			FacesContext fc = FacesContext.getCurrentInstance();
			ResourceBundle mesages = fc.getApplication().getResourceBundle(fc,
					"msgs");
			String codigo = "error.loginCheckAction.DeniedAccess";
			String detail = MessageFormat.format(mesages.getString(codigo), "");
			fc.addMessage("errorGeneral", new FacesMessage(
					FacesMessage.SEVERITY_ERROR, "Problem:", detail));
			
		}
		// These params are sent on every path. With context "/app" and a failed login, reload and
		// redirect are both "/app/modules/login/login.jsf".
		String contextPath = FacesContext.getCurrentInstance()
				.getExternalContext().getRequestContextPath();
		RequestContext.getCurrentInstance().addCallbackParam("popup", popup);
		RequestContext.getCurrentInstance().addCallbackParam("reload",
				contextPath + redireccion);
		RequestContext.getCurrentInstance().addCallbackParam("redirect",
				contextPath + redireccion);
	}

	/**
	 * The order matters: checkLogin runs first, and its exceptions abort before anything is
	 * stored. Then come the user lookup, the permission map, the session parameters,
	 * control-session registration and the session-id change.
	 */
	private void validateUser() throws Exception {
		XmlServices oXmlServices = new XmlServices();
		HashMap hParameters = new HashMap(), hLoginOutputData = new HashMap();

		String domain = "";
		String countryCode = null;
		// If the country code matches no entry, domain stays empty. If CONFIG_PATH is unset, the
		// path becomes "null/country.xml".
		String configPath = System.getenv("CONFIG_PATH");
		String country = configPath + "/country.xml";
		oXmlServices.loadXMLfromFile(country);
		Vector xmlCountry = oXmlServices
				.getSubElementsSelectedWithAttributes("/root/country");
		for (int i = 0; i < xmlCountry.size(); i++) {
			Hashtable hmCountry = (Hashtable) xmlCountry.get(i);
			countryCode = (String) hmCountry.get("code");
			if (countryCode.equals(user.getCountryId())) {
				domain = (String) hmCountry.get("domain");
				break;
			}
		}
		// The plain password in user is replaced by its encrypted form, and that same value is
		// sent to both services.
		String userPassword = AESEncrypter.encrypt(user.getPassword());
		user.setPassword(userPassword);
		user.setApplicationCode(systemApplicationMB.getApplicationCode());
		setNameUser(user.getUserName());
		hParameters.put("userName", user.getUserName());
		hParameters.put("applicationCode", user.getApplicationCode());
		hParameters.put("password", user.getPassword());
		hParameters.put("domain", domain);
		ServiceExecuterDelegate oServices = new ServiceExecuterDelegate();
		hLoginOutputData = (HashMap) oServices.executeServiceByName("checkLogin", hParameters);
		HashMap hCredentials = new HashMap();
		hCredentials.put("user_username", user.getUserName());
		hCredentials.put("applicationCode", user.getApplicationCode());
		hCredentials.put("password", user.getPassword());
		// The credentials map is nested into the same hParameters, so getUserByUserName receives
		// userName, applicationCode, password and domain as well.
		hParameters.put("credentials", hCredentials);
		HashMap hUser = (HashMap) oServices.executeServiceByName("getUserByUserName", hParameters);
		hUser.put("user_username", user.getUserName());
		HashMap hAreas = new HashMap();
		HashMap hAreasPermissions = new HashMap();
		HashMap hSections = new HashMap();
		// For each area, the sec_code of every section whose are_id_fk equals the area's are_id_pk
		// is mapped to "0", and the result is keyed by are_code. Example: area {are_id_pk:1,
		// are_code:"MON"} with sections {are_id_fk:1, sec_code:"LOG"} and {are_id_fk:2,
		// sec_code:"X"} gives {"MON":{"LOG":"0"}}. An area with no sections gets an empty map, and
		// a repeated are_code overwrites the earlier one.
		ArrayList aAreas = (ArrayList) hLoginOutputData.get("aAreaPermissions");
		ArrayList aSections = (ArrayList) hLoginOutputData.get("aSectionPermissions");
		for (int i = 0; i < aAreas.size(); i++) {
			hAreas = (HashMap) aAreas.get(i);
			HashMap hSectionsPermissions = new HashMap();
			for (int j = 0; j < aSections.size(); j++) {
				hSections = (HashMap) aSections.get(j);
				if (hAreas.get("are_id_pk").equals(hSections.get("are_id_fk"))) {
					hSectionsPermissions.put(hSections.get("sec_code"), "0");
				}
			}
			hAreasPermissions.put(hAreas.get("are_code"),hSectionsPermissions);
		}
		// sessionParameterTO is already replaced when validateSession throws EXC_SESSION_ACTIVE.
		// relogin depends on this because it does not rebuild the parameters.
		createSessionParameters(hLoginOutputData, hUser, hAreasPermissions);
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		validateSession(user.getUserName(), user.getApplicationCode(), request.getRemoteAddr(), request.getSession().getId(),
		        request);
		// A new session id once authenticated, so an id known before the login is worth nothing;
		// the control-session row follows it.
		request.changeSessionId();
		// Skipped when validateSession stored no rowIdSession, as happens when VALIDATE_SESSION is
		// not "Y".
		if (request.getSession().getAttribute("rowIdSession") != null) {
			ValidatorSession.updateControlSession((String) request.getSession().getAttribute("rowIdSession"),
					request.getRemoteAddr(), request.getSession().getId(), "Y");
		}
	       // closeSession sets this flag back to "N".
	       request.getSession().setAttribute("login", "Y");
	}

	/**
	 * Builds a fresh TO each call. userId comes from hUser's user_username, which validateUser
	 * overwrote with the typed username.
	 */
	private void createSessionParameters(HashMap hLoginOutputData,HashMap hUser, HashMap hAreasPermissions){
		sessionParameterTO = new SessionParameterTO();
		sessionParameterTO.setPermissionsServ((ArrayList) hLoginOutputData.get("aServicePermissions"));
		sessionParameterTO.sethAreaPermissions(hAreasPermissions);
		sessionParameterTO.setLanguaje(user.getLanguage());
		sessionParameterTO.setUserId((String) hUser.get("user_username"));
		sessionParameterTO.setCountryId(user.getCountryId());
		sessionParameterTO.setBanner(oGlobalConstants.BANNER);
		sessionParameterTO.setBannerFlag(oGlobalConstants.BANNER_FLAG);
		sessionParameterTO.setUserName((String) hUser.get("user_name"));
	}
	
	/**
	 * closeSession errors are logged and swallowed, so invalidation and the redirect to the login
	 * page still happen.
	 */
	public void logOut() {
		try {
			this.closeSession();
		} catch (Exception e) {
		  log.error("Error with close session", e);	
		}
		log.debug("Deleting user session.");
		FacesContext facesCtx = FacesContext.getCurrentInstance();
		// getSession(false) avoids creating a session just to invalidate it.
		HttpSession session = (HttpSession) facesCtx
				.getExternalContext().getSession(false);
		if (session != null) {
			session.invalidate();
		}
		log.debug("Session deleted.");
		FacesContext facesContext = FacesContext.getCurrentInstance();
		String viewId = PATH_TO_LOGIN;
		NavigationHandler parent = facesContext.getApplication()
				.getNavigationHandler();
		// faces-redirect=true makes the browser request the login page anew. responseComplete then
		// stops the rest of the JSF lifecycle for this request.
		parent.handleNavigation(facesContext, null, viewId
				+ "?faces-redirect=true");
		facesContext.responseComplete();
	}
	
	/**
	 * Enforces a per-user, per-application quota of control-session rows and stores the matching
	 * row's id as "rowIdSession". It does nothing unless VALIDATE_SESSION is "Y".
	 */
	private void validateSession(String userName, String app, String ip, String idSession, HttpServletRequest request) throws Exception{
		log.info("[validateSession] Start");

		String sessionString    = GlobalConstants.SESSION_QTY;
		String allowIPS         = GlobalConstants.IPS_ALLOWED;
		String allowvalidate    = GlobalConstants.VALIDATE_SESSION;
		int sessionQty          = 0;
		HashMap<String, String> session = null;
		// A null or empty SESSION_QTY leaves the quota at 0, so no row can be added and every
		// login goes to the reuse-or-reject path. A non-numeric value throws.
		if(sessionString!=null && !sessionString.isEmpty()){
			sessionQty = Integer.valueOf(sessionString);
		}
		
		if(allowvalidate!=null && allowvalidate.equalsIgnoreCase("Y")){

			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> list = ValidatorSession.getListControlSession(userName, app);
			
			// With IPS_ALLOWED "Y", an existing row is matched by session id alone. Otherwise the
			// IP must match as well.
			if(allowIPS!=null && allowIPS.equalsIgnoreCase("Y")){
				session = ValidatorSession.getSessionActivate(list, idSession);
					if(session == null){
						// Example with a quota of 2: one row for this user means a new row is
						// inserted. Two rows means an inactive one is reused if there is one; if
						// not, the login is rejected.
						if(list.size() < sessionQty){
							ValidatorSession.addControlSession(ip, idSession, userName, app);
							// The new row's id is not returned by the add, so the list is read
							// again and the row's "controlSession>id" is taken from it.
							request.getSession().setAttribute("rowIdSession", ValidatorSession.getSessionActivate(ValidatorSession.getListControlSession(userName, app), idSession).get("controlSession>id"));
						}else{
							session = ValidatorSession.getSessionInactive(list);
							if(session == null){
								session = ValidatorSession.getLastSession(list);
								request.getSession().setAttribute("rowIdSession", session.get("controlSession>id"));
								// rowIdSession is stored before throwing, so relogin can later
								// take over the last listed row.
								throw new CatchedException( new Exception(), "EXC_SESSION_ACTIVE");
							}else{
								// The inactive row is reactivated with the current IP and session
								// id.
								ValidatorSession.updateControlSession(session.get("controlSession>id"), request.getRemoteAddr(), request.getSession().getId(), "Y");
								request.getSession().setAttribute("rowIdSession", session.get("controlSession>id"));
							}
						}
					}else{
						request.getSession().setAttribute("rowIdSession", session.get("controlSession>id"));
					}

			}else{
				session = ValidatorSession.getSessionActivate(list, ip, idSession);
					if(session == null){
						if(list.size() < sessionQty){
							ValidatorSession.addControlSession(ip, idSession, userName, app);
							request.getSession().setAttribute("rowIdSession", ValidatorSession.getSessionActivate(ValidatorSession.getListControlSession(userName, app), ip, idSession).get("controlSession>id"));
						}else{
							session = ValidatorSession.getSessionInactive(list);
							if(session == null){
								session = ValidatorSession.getLastSession(list);
								request.getSession().setAttribute("rowIdSession", session.get("controlSession>id"));
								throw new CatchedException( new Exception(), "EXC_SESSION_ACTIVE");
							}else{
								ValidatorSession.updateControlSession(session.get("controlSession>id"), request.getRemoteAddr(), request.getSession().getId(), "Y");
								request.getSession().setAttribute("rowIdSession", session.get("controlSession>id"));
							}
						}
					}else{
						request.getSession().setAttribute("rowIdSession", session.get("controlSession>id"));
					}
			}
			
		}
	    
	    log.info("[validateSession] END");
	}
	
	/**
	 * Used after the client received "session"=true. It needs sessionBoolean set true and a
	 * rowIdSession stored by validateSession. It changes the session id, moves the row to the
	 * current IP and new id as active, then completes the login.
	 */
	public void relogin() throws Exception{
		
		 HttpServletRequest request =
		   (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		  String rowIdSession = (String) request.getSession().getAttribute("rowIdSession");
		  if(this.sessionBoolean && rowIdSession != null){
		   request.changeSessionId();
		   ValidatorSession.updateControlSession(rowIdSession, 
		     request.getRemoteAddr(), request.getSession().getId(), "Y");
		   
		   request.getSession().setAttribute("login", "Y");
		   
		   reIngresar();
		  }else{
		   // Without both conditions, the client only receives "close"=true.
		   RequestContext.getCurrentInstance().addCallbackParam("close", true);
		  }
		   
	}

	
	/**
	 * Sends the same success params as logIn. The locale here has no country part, and only the
	 * languageId cookie is rewritten.
	 */
	private void reIngresar() {
		String redireccion = PATH_TO_PRINCIPAL;
		boolean popup = true;
		
		UIViewRoot viewRoot = FacesContext.getCurrentInstance()
		  .getViewRoot();
		 Locale localeUser = new Locale(user.getLanguage().toLowerCase());
		 viewRoot.setLocale(localeUser);
		 setLocale(viewRoot.getLocale());

		 HttpServletResponse response = (HttpServletResponse) FacesContext
		   .getCurrentInstance().getExternalContext().getResponse();
		 
		 Cookie cookieLanguageId = new Cookie("languageId", user.getLanguage());
		 cookieLanguageId.setMaxAge(90 * 24 * 60 * 60);

		 response.addCookie(cookieLanguageId);
		 FacesContext.getCurrentInstance().getExternalContext()
		   .getSessionMap().put("userLogged", true);
		 popup = true;
		 
		 String contextPath = FacesContext.getCurrentInstance()
		   .getExternalContext().getRequestContextPath();
		 RequestContext.getCurrentInstance().addCallbackParam("popup", popup);
		 RequestContext.getCurrentInstance().addCallbackParam("reload",
		   contextPath + redireccion);
		 RequestContext.getCurrentInstance().addCallbackParam("redirect",
		   contextPath + redireccion);
	}

	public void resetSession(){
		this.sessionClose = false;
	}
		
	/**
	 * Marks the stored row inactive ("N") when validation is on. A null VALIDATE_SESSION throws
	 * here, which logOut catches.
	 */
	public void closeSession() throws Exception{
		  HttpServletRequest request =
		    (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		  String allowvalidate    = GlobalConstants.VALIDATE_SESSION;
		  
		  if(allowvalidate.equalsIgnoreCase("Y")){
		   ValidatorSession.updateControlSession((String)request.getSession().getAttribute("rowIdSession"), 
		     request.getRemoteAddr(), request.getSession().getId(), "N");
		  }

		  request.getSession().setAttribute("login", "N");
		}	
	
	public UserTO getUser() {
		return user;
	}

	public void setUser(UserTO user) {
		this.user = user;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public SessionParameterTO getSessionParameterTO() {
		return sessionParameterTO;
	}

	public void setSessionParameterTO(SessionParameterTO sessionParameterTO) {
		this.sessionParameterTO = sessionParameterTO;
	}

	public SystemApplicationMB getSystemApplicationMB() {
		return systemApplicationMB;
	}

	public void setSystemApplicationMB(
			SystemApplicationMB systemApplicationMB) {
		this.systemApplicationMB = systemApplicationMB;
	}

	/**
	 * Returns the name from the user service (user_name), not the typed username held in nameUser.
	 */
	public String getUserName() {
		return sessionParameterTO.getUserName();
	}

	/**
	 * Gives the current time on each call.
	 */
	public Date getCurrentDate() {
		return new GregorianCalendar().getTime();
	}

	public boolean isSessionClose() {
		return sessionClose;
	}

	public void setSessionClose(boolean sessionClose) {
		this.sessionClose = sessionClose;
	}

	public boolean isSessionBoolean() {
		return sessionBoolean;
	}

	public void setSessionBoolean(boolean sessionBoolean) {
		this.sessionBoolean = sessionBoolean;
	}

	public String getNameUser() {
		return nameUser;
	}

	public void setNameUser(String nameUser) {
		this.nameUser = nameUser;
	}
}
