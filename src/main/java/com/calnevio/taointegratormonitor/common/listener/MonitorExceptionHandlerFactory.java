package com.calnevio.taointegratormonitor.common.listener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;

import org.apache.log4j.Logger;

/**
 * Makes the exceptions of a request on a view handled ones instead of an error response, so the
 * request goes on to render the view and ExceptionCheckPhaseListener shows them in f_popupError.
 */
public class MonitorExceptionHandlerFactory extends ExceptionHandlerFactory {

	private static Logger log = Logger.getLogger(MonitorExceptionHandlerFactory.class);
	private final ExceptionHandlerFactory parent;

	public MonitorExceptionHandlerFactory(ExceptionHandlerFactory parent) {
		this.parent = parent;
	}

	@Override
	public ExceptionHandler getExceptionHandler() {
		final ExceptionHandler wrapped = parent.getExceptionHandler();
		return new ExceptionHandlerWrapper() {
			private final List<ExceptionQueuedEvent> handled = new ArrayList<ExceptionQueuedEvent>();

			@Override
			public ExceptionHandler getWrapped() {
				return wrapped;
			}

			@Override
			public void handle() {
				if (FacesContext.getCurrentInstance().getViewRoot() == null) {
					// no view to show them in, such as an expired one: the default handling
					super.handle();
					return;
				}
				Iterator<ExceptionQueuedEvent> events = getUnhandledExceptionQueuedEvents().iterator();
				while (events.hasNext()) {
					ExceptionQueuedEvent event = events.next();
					log.error("[handle] Exception in the request", event.getContext().getException());
					handled.add(event);
					events.remove();
				}
			}

			@Override
			public Iterable<ExceptionQueuedEvent> getHandledExceptionQueuedEvents() {
				return handled;
			}
		};
	}
}
