/*
 * Integration tests that drive the started WAR over HTTP through WebClient. Each instance acts as
 * one browser, keeping its own cookies, last page and URL. The tests cover the login page's lists,
 * logging in and out, denied passwords, the concurrent-session limit with its takeover, and
 * opening a page without logging in. Logins use admin/monitor123. Where a logged-in client is
 * simply needed, logInTakingOver provides it and goes through the takeover if the limit has
 * already been reached.
 */
package com.calnevio.taointegratormonitor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calnevio.taointegratormonitor.WebClient;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log in, session control, log out and the principal page, over HTTP against the started WAR.
 */
public class LoginIT {

	@BeforeClass
	public static void start() throws Exception {
		// Every test in the class shares the started application and its control-session rows.
		WebClient.start();
	}

	@Test
	public void theLoginPageListsCountriesAndLanguages() throws Exception {
		String page = new WebClient().get("/");
		// Countries and languages are expected in exactly this order.
		assertTrue(page, page.contains("<option value=\"CL\">Chile</option><option value=\"PE\">Peru</option>"));
		assertTrue(page.contains("<option value=\"EN\">English</option><option value=\"ES\">Espanol</option>"));
	}

	@Test
	public void aGoodLoginOpensThePrincipalPageAndLogoutClosesItsRow() throws Exception {
		WebClient first = new WebClient().logInTakingOver();
		assertTrue(first.page, first.page.contains("Welcome, Monitor Administrator"));
		// Logging out returns the client to the login page and frees this user's control-session
		// row.
		first.submit("menuForm", "menuForm:logout");
		assertTrue(first.url, first.url.endsWith("/modules/login/login.jsf"));

		// the closed row is free again: the next login needs no takeover, and gets a new session id
		WebClient second = new WebClient();
		second.get("/");
		String sessionId = second.cookie("JSESSIONID");
		// With the row free, the JSON answer reports popup true with no session prompt, whereas a
		// denied login reports false.
		assertTrue(second.logIn("admin", "monitor123").contains("\"popup\":true"));
		// Logging in replaces the session id that the client held before.
		assertNotEquals(sessionId, second.cookie("JSESSIONID"));
		// A successful login stores the country and the language in cookies, CL and EN when the
		// form was left as it was.
		assertEquals("CL", second.cookie("countryId"));
		assertEquals("EN", second.cookie("languageId"));
		assertTrue(second.get("/modules/principal/principal.jsf").contains("Monitor Administrator"));
	}

	@Test
	public void aWrongOrEmptyPasswordIsDenied() throws Exception {
		WebClient client = new WebClient();
		for (String password : new String[] {"wrong", ""}) {
			// Each password first goes through logIn, whose answer says popup false, and then
			// through the button, whose partial response carries the denial text. The empty
			// password is treated the same as the wrong one.
			assertTrue(client.logIn("admin", password).contains("\"popup\":false"));
			String partial = client.ajax("loginForm", "loginButton", "userName", "admin", "password", password);
			assertTrue(partial, partial.contains("Access denied: wrong user name or password."));
		}
	}

	@Test
	public void aLoginPastTheLimitMayTakeTheSessionOver() throws Exception {
		WebClient first = new WebClient().logInTakingOver();
		WebClient second = new WebClient();
		// The first client holds the session, so the second login is answered with "session":true,
		// which offers the takeover.
		assertTrue(second.logIn("admin", "monitor123").contains("\"session\":true"));
		// keepSession declines the takeover, and the answer only closes the dialog.
		assertTrue(second.ajax("loginForm", "keepSession").contains("\"close\":true"));
		String sessionId = second.cookie("JSESSIONID");
		// takeOver opens the principal page for the second client, under a new session id.
		assertTrue(second.ajax("loginForm", "takeOver").contains("principal.jsf"));
		assertNotEquals(sessionId, second.cookie("JSESSIONID"));

		first.get("/modules/principal/principal.jsf");
		// The first client's next request lands on the login page with sessionClose=yes, showing
		// the closed-session notice until sessionCloseOk dismisses it.
		assertTrue(first.url, first.url.endsWith("/modules/login/login.jsf?sessionClose=yes"));
		assertTrue(first.page.contains("Your session was closed"));
		assertFalse(first.ajax("loginForm", "sessionCloseOk").contains("Your session was closed"));
		second.get("/modules/principal/principal.jsf");
		assertTrue(second.page.contains("Welcome"));
	}

	@Test
	public void aPageOpenedWithoutLoggingInShowsTheLoginPage() throws Exception {
		WebClient client = new WebClient();
		client.get("/modules/principal/principal.jsf");
		assertTrue(client.url, client.url.endsWith("/modules/login/login.jsf"));
		// After a failed login, the principal page answers with the expired-session message on the
		// login form instead of the plain redirect seen above.
		client.logIn("admin", "wrong");
		client.get("/modules/principal/principal.jsf");
		assertTrue(client.page, client.page.contains("Your session has expired, please log in again."));
		assertTrue(client.page.contains("id=\"loginButton\""));
	}
}
