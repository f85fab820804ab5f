/*
 * Action listener that clears this application's managed beans out of the HTTP session while
 * keeping the login bean. The FacesContext is captured once, in the constructor. Each action calls
 * clean(), which collects the matching session keys and then removes them one by one through
 * removeFromSession().
 */
package com.calnevio.taointegratormonitor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;

import org.apache.log4j.Logger;

public class ManagedBeanAdministratorListener implements ActionListener {

    private static final String LOGINSESSION = "loginSessionMB";
    private static final String SESSIONIDENT = "SessionMB";
    private static Logger log = Logger.getLogger(ManagedBeanAdministratorListener.class);
    /**
     * This is set from the current request when the listener is constructed. If no FacesContext
     * exists at that time, it is null and clean() removes nothing.
     */
    private FacesContext context;

    public ManagedBeanAdministratorListener() {
        this.context = FacesContext.getCurrentInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.faces.event.ActionListener#processAction(javax.faces .event.ActionEvent)
     */
    public void processAction(ActionEvent event) throws AbortProcessingException {
        clean();
    }

    public void clean() {
        log.debug("Buscar objetos en session a eliminar...");
        List<String> remove = new ArrayList<String>();
        if (this.context != null) {
            Map<String, Object> sessionMap = this.context.getExternalContext().getSessionMap();
            // The keys are only collected during iteration and removed after the loop ends.
            // Removing entries from the session map while iterating over it could throw
            // ConcurrentModificationException.
            Iterator it = sessionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> e = (Map.Entry<String, Object>) it.next();
                String sessionKey = e.getKey();

                if (sessionKey != null) {
                    //Eliminamos todos los objetos, menos el MB del login.
                    if (!LOGINSESSION.equals(sessionKey)) {
                        //Eliminamos nuestros mbs que terminan con el identificador
                        if (sessionKey.endsWith(SESSIONIDENT)) {
                            // For example, "orderSessionMB" is removed, while "loginSessionMB" and
                            // "userMB" stay in the session.
                            remove.add(sessionKey);
                        }
                    }
                }
            }
        }
        //Eliminamos objetos en la sesion.
        for (String sessionName : remove) {
            removeFromSession(sessionName);
        }
        log.debug("Objetos eliminados");
    }

    /**
     * This is only reached with keys gathered while context was non-null, so context is not null
     * here.
     */
    private void removeFromSession(String sessionkey) {
        log.debug("Deleting: " + sessionkey);
        this.context.getExternalContext().getSessionMap().remove(sessionkey);
    }
}
