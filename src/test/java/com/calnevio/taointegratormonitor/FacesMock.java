/*
 * Test helper that installs a Mockito deep-stub FacesContext as the current instance and reads
 * back the messages the code under test added to it. It extends FacesContext only to reach the
 * protected static setCurrentInstance; the class is abstract and never instantiated.
 */
package com.calnevio.taointegratormonitor;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * A mocked FacesContext set as the current one, with the application's msgs bundle.
 */
public abstract class FacesMock extends FacesContext {

	public static FacesContext install() {
		FacesContext context = mock(FacesContext.class, RETURNS_DEEP_STUBS);
		// Deep stubs let the getApplication() chain be stubbed in one statement; the bundle is
		// loaded from the classpath by base name with the default locale.
		when(context.getApplication().getResourceBundle(context, "msgs"))
				.thenReturn(ResourceBundle.getBundle("com.calnevio.taointegratormonitor.messages"));
		// Must run before the code under test calls FacesContext.getCurrentInstance().
		setCurrentInstance(context);
		return context;
	}

	/** The details of the messages added to the context. */
	public static List<String> messages(FacesContext context) {
		ArgumentCaptor<FacesMessage> captor = ArgumentCaptor.forClass(FacesMessage.class);
		// atLeast(0) lets the verification pass when no message was added, so the result is an
		// empty list instead of a failure.
		Mockito.verify(context, Mockito.atLeast(0)).addMessage(Mockito.any(), captor.capture());
		List<String> details = new ArrayList<String>();
		for (FacesMessage message : captor.getAllValues()) {
			// Only the detail is collected; summary and severity are dropped.
			details.add(message.getDetail());
		}
		return details;
	}
}
