/*
 * Listens to every JSF phase and acts on only two of them. Before the invoke-application phase it
 * asks PrimeFaces to re-render the "f_popupError" component. Before the render-response phase it
 * walks the exceptions the handler has already dealt with and adds one global error message for
 * each, so the popup has text to show.
 */
package com.calnevio.taointegratormonitor.common.listener;

import com.calnevio.taointegratormonitor.util.MessageUtil;

import java.util.Iterator;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.ExceptionQueuedEventContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.primefaces.context.RequestContext;

/**
 * Exception Check.
 *
 */
public class ExceptionCheckPhaseListener implements PhaseListener {
    
    /**
	 * serial id.
	 */
	private static final long serialVersionUID = 9175346881376681618L;
	/**
	 * Contructor de la clase.
	 */
	public ExceptionCheckPhaseListener() { }

	@Override
    public void afterPhase(final PhaseEvent event) {
    }

    
    public void beforePhase(final PhaseEvent evnt) {
    	if (evnt.getPhaseId() == PhaseId.INVOKE_APPLICATION) {
    		final RequestContext ctx = RequestContext.getCurrentInstance();
    	        // There may be no current PrimeFaces request context, in which case the update is
    	        // skipped.
    	        if (ctx != null) {
    	            ctx.update("f_popupError");
    	        }
    	}
        if (evnt.getPhaseId() == PhaseId.RENDER_RESPONSE) {
            final Iterator events = FacesContext.getCurrentInstance().getExceptionHandler()
                                                .getHandledExceptionQueuedEvents().iterator();

            // One message is added per handled event, so two queued exceptions give two identical
            // messages.
            while (events.hasNext()) {
                final ExceptionQueuedEvent event = (ExceptionQueuedEvent) events.next();
                final ExceptionQueuedEventContext context = 
                    (ExceptionQueuedEventContext) event.getSource();
                final Throwable t = context.getException();

                // Throwables that are not Exceptions, such as Errors, add no message.
                if (t instanceof Exception) {
                    final FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                            FacesMessage.SEVERITY_ERROR.toString(), 
                            getMessage("f_popupError", ""));
                    // A null client id makes this a global message that is not tied to any
                    // component.
                    FacesContext.getCurrentInstance().addMessage(null, msg);
                }
            }
        }
    }


    /**
     * Get phaseid.
     * @return phaseid
     */
    public PhaseId getPhaseId() {
        // ANY_PHASE is needed because beforePhase must see both INVOKE_APPLICATION and
        // RENDER_RESPONSE and filters by phase id itself.
        return PhaseId.ANY_PHASE;
    }
    
  
    /**
     * Method that returns message.
     * @param msgKey msgKey
     * @param msgParam msgParam
     * @return message
     */
    private String getMessage(final String msgKey, final String msgParam) {
        // With the empty parameter passed by this class, this branch is skipped and the key is
        // formatted with "" as its only argument.
        if (!msgParam.equals("")) {
            final String param = MessageUtil.getLabel(msgParam, MessageUtil.DEFAULT_SOURCE_ALIAS);
            if (param != msgParam) {
                return MessageUtil.getLabel(msgKey, new Object[] {param}, MessageUtil.DEFAULT_SOURCE_ALIAS);
            }
        }
        return MessageUtil.getLabel(msgKey, new Object[] {msgParam}, MessageUtil.DEFAULT_SOURCE_ALIAS);
    }

}
