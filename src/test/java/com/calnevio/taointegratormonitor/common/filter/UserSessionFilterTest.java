/*
 * Drives UserSessionFilter with Mockito mocks. setUp configures a session length of 60000 ms, two
 * refresh exceptions and the login page as the error page. Every getSession variant returns one
 * session whose last access was 120 s ago, which is past that length. Each test then picks a
 * request URI and verifies what the filter did to the session, the response and the chain.
 */
package com.calnevio.taointegratormonitor.common.filter;

import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

public class UserSessionFilterTest {

	private final UserSessionFilter filter = new UserSessionFilter();
	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final HttpSession session = mock(HttpSession.class);
	private final FilterChain chain = mock(FilterChain.class);

	@Before
	public void setUp() throws Exception {
		FilterConfig config = mock(FilterConfig.class);
		// The length is given in milliseconds; the first test expects setMaxInactiveInterval(60),
		// which is the same length in seconds.
		when(config.getInitParameter(UserSessionFilter.SESSION_LENGTH_KEY)).thenReturn("60000");
		when(config.getInitParameter(UserSessionFilter.REFRESH_EXCEPTIONS_KEY))
				.thenReturn("/modules/login/login.jsf, /modules/open.jsf");
		when(config.getInitParameter(UserSessionFilter.ERROR_PAGE_KEY)).thenReturn("/modules/login/login.jsf");
		filter.init(config);
		// Request URIs carry the /app context path, and every expected redirect is prefixed with
		// it.
		when(request.getContextPath()).thenReturn("/app");
		when(request.getSession(false)).thenReturn(session);
		when(request.getSession()).thenReturn(session);
		when(request.getSession(true)).thenReturn(session);
		// This is twice the session length ago, so by default the session counts as inactive.
		when(session.getAttribute(UserSessionFilter.LAST_ACCESS_KEY))
				.thenReturn(System.currentTimeMillis() - 120000);
	}

	@Test
	public void anInactiveSessionIsInvalidatedAndSentToTheErrorPage() throws Exception {
		when(request.getRequestURI()).thenReturn("/app/modules/principal/principal.jsf");
		filter.doFilter(request, response, chain);
		verify(session).setMaxInactiveInterval(60);
		verify(session).invalidate();
		verify(response).sendRedirect("/app/modules/login/login.jsf");
		// An expired session must not reach the rest of the chain.
		verify(chain, never()).doFilter(request, response);
	}

	@Test
	public void aRefreshExceptionPassesAndIsStamped() throws Exception {
		// The open page is a refresh exception. Even with a stale timestamp the session is kept,
		// the last-access time is rewritten and the request passes on.
		when(request.getRequestURI()).thenReturn("/app/modules/open.jsf");
		filter.doFilter(request, response, chain);
		verify(session, never()).invalidate();
		verify(session).setAttribute(eq(UserSessionFilter.LAST_ACCESS_KEY), anyLong());
		verify(chain).doFilter(request, response);
	}

	@Test
	public void aLiveSessionWithoutTheLoginBeanIsSentToTheErrorPage() throws Exception {
		// A last access of just now makes the session live, so this redirect is not caused by
		// expiry. The session is kept, and the login bean is missing because the mock returns null
		// for every other attribute.
		when(session.getAttribute(UserSessionFilter.LAST_ACCESS_KEY)).thenReturn(System.currentTimeMillis());
		when(request.getRequestURI()).thenReturn("/app/modules/principal/principal.jsf");
		filter.doFilter(request, response, chain);
		verify(session, never()).invalidate();
		verify(response).sendRedirect("/app/modules/login/login.jsf");
	}
}
