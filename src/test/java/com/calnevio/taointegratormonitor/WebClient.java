/*
 * Drives the deployed monitor application over HTTP for integration tests. start deploys the WAR
 * only once, over freshly reset fixture data. Each instance then keeps its own cookies, the last
 * page and URL, and the JSF view state taken from each response. get and submit replace the page
 * and the view state. ajax builds a PrimeFaces partial request from the source's process setting,
 * posts it with all page fields, and takes the new view state from the partial response, while
 * logIn and logInTakingOver chain these calls through the login page.
 */
package com.calnevio.taointegratormonitor;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;

/**
 * A browser over the WAR deployed in TomEE embedded: keeps cookies, follows redirects, and posts
 * forms and PrimeFaces ajax requests with the page's view state.
 */
public class WebClient {

	/**
	 * Matches the view state both in a full page's hidden input value and in a partial response's
	 * CDATA block; group 1 is the token, which stops at a quote or a ].
	 */
	private static final Pattern VIEW_STATE = Pattern
			.compile("javax.faces.ViewState[^>]*?(?:value=\"|<!\\[CDATA\\[)([^\"\\]]+)");
	/**
	 * Static, so all clients share one server.
	 */
	private static Container container;
	private static String base;

	/**
	 * Held per instance, so two clients keep separate sessions against the same server.
	 */
	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
			.followRedirects(HttpClient.Redirect.NORMAL).build();
	/**
	 * post sends forms to this address, and tests can read where redirects ended.
	 */
	public String url;
	public String page;
	private String viewState;

	/** Starts the server once, over the test database with its fixture rows. */
	public static synchronized Container start() throws Exception {
		// The method is synchronized, so concurrent callers share one container and load the
		// fixture only once.
		if (container == null) {
			// Message dates are relative to current_date: I1, I4 and O1 fall 12 hours and I2 10
			// hours before today's midnight, and I3 falls three days before, so date-range tests
			// hold on whatever day they run.
			TestDatabase.reset("INSERT INTO monitor_queue VALUES ('IN.ORDERS', true), ('IN.INVOICES', true),"
					+ " ('OUT.ACKS', false)",
					"INSERT INTO monitor_message VALUES"
							+ " ('I1', 'IN.ORDERS', true, 0, current_date - interval '12 hours', '<order><id>42</id></order>'),"
							+ " ('I2', 'IN.ORDERS', true, 2, current_date - interval '10 hours', '<order/>'),"
							+ " ('I3', 'IN.ORDERS', true, 0, current_date - interval '3 days', '<order/>'),"
							+ " ('I4', 'IN.INVOICES', true, 0, current_date - interval '12 hours', '<invoice/>'),"
							+ " ('O1', 'OUT.ACKS', false, 0, current_date - interval '12 hours', '<ack/>')",
					"INSERT INTO monitor_mdb_group VALUES (1, 'Orders'), (2, 'Invoices')",
					"INSERT INTO monitor_mdb VALUES ('OrdersIn', 1, 'it:type=MDB,name=OrdersIn'),"
							+ " ('OrdersOut', 1, 'it:type=MDB,name=OrdersOut'),"
							+ " ('InvoicesIn', 2, 'it:type=MDB,name=InvoicesIn')");
			// A random port avoids clashes; the chosen port is read back from the configuration to
			// build base.
			Configuration configuration = new Configuration().randomHttpPort();
			container = new Container(configuration);
			// Expects the packaged WAR to be present under target.
			container.deploy("TAOIntegratorMonitor", new File("target/TAOIntegratorMonitor.war"), true);
			base = "http://localhost:" + configuration.getHttpPort() + "/TAOIntegratorMonitor";
		}
		return container;
	}

	public String get(String path) throws Exception {
		// Redirects are followed, so url ends as the final address.
		return keep(http.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofString()));
	}

	/** Submits the form of the last page as a plain post; fields are name, value pairs. */
	public String submit(String form, String source, String... fields) throws Exception {
		// keep makes the response the new page, as a full navigation does.
		return keep(post(form, source, new StringBuilder(), fields));
	}

	/**
	 * Sends source's ajax request as the page's script does: every field of the page, the fields
	 * given over them, and what source processes. The whole view comes back and becomes the page.
	 */
	public String ajax(String form, String source, String... fields) throws Exception {
		// Finds source's options in the page script: s is the source id, e an optional event and p
		// the ids it processes. The quote may be literal or &quot;, and \1 forces the same one
		// throughout. For s:"loginButton",p:"loginForm" group 3 is loginForm; with no match, @all
		// is executed.
		Matcher process = Pattern.compile("s:(&quot;|\")" + Pattern.quote(source) + "\\1(,e:\\1\\w+\\1)?,p:\\1(.+?)\\1")
				.matcher(page);
		// render=@all asks for the whole view back, which is what lets this method replace page
		// below.
		StringBuilder body = new StringBuilder("javax.faces.partial.ajax=true&javax.faces.partial.render=%40all"
				+ "&javax.faces.partial.execute=" + encode(process.find() ? process.group(3) : "@all")
				+ "&javax.faces.source=" + encode(source) + "&");
		String partial = post(form, source, body, fields).body();
		Matcher state = VIEW_STATE.matcher(partial);
		// The view state is taken from the partial response when it holds one and kept as it was
		// otherwise.
		if (state.find()) {
			viewState = state.group(1);
		}
		// Only a response that updates the whole view root becomes the page. Any other answer
		// leaves page as it was, so later requests read their fields from the last full view.
		if (partial.contains("<update id=\"javax.faces.ViewRoot\">")) {
			page = partial;
		}
		return partial;
	}

	/** The fields of the page as a browser submits them, without other forms' markers. */
	private Map<String, String> pageFields() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// A regex scan of raw HTML taken in page order; a later input with the same name replaces
		// an earlier one in the map.
		Matcher input = Pattern.compile("<input ([^>]*)>").matcher(page);
		while (input.find()) {
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(input.group(1));
			Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group(1));
			// Checkboxes are left out, as a browser sends them only when checked. The _SUBMIT
			// markers and the view state are left out too, because post adds the submitted form's
			// marker and the current state itself.
			if (name.find() && !input.group(1).contains("checkbox") && !name.group(1).endsWith("_SUBMIT")
					&& !name.group(1).equals("javax.faces.ViewState")) {
				// A missing value attribute gives an empty string, and &amp; is turned back into &
				// before encoding.
				values.put(name.group(1), value.find() ? value.group(1).replace("&amp;", "&") : "");
			}
		}
		Matcher select = Pattern.compile("<select [^>]*name=\"([^\"]*)\"[^>]*>(.*?)</select>").matcher(page);
		while (select.find()) {
			Matcher option = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
			Matcher first = Pattern.compile("<option value=\"([^\"]*)\"").matcher(select.group(2));
			// A select sends its selected option, or else its first option, or else an empty
			// string.
			values.put(select.group(1), option.find() ? option.group(1) : first.find() ? first.group(1) : "");
		}
		return values;
	}

	private HttpResponse<String> post(String form, String source, StringBuilder body, String... fields)
			throws Exception {
		// The source's own name=value pair tells JSF which command fired, and form_SUBMIT=1 marks
		// the submitted form.
		body.append(encode(source)).append('=').append(encode(source)).append('&').append(form)
				.append("_SUBMIT=1&javax.faces.ViewState=").append(encode(viewState));
		Map<String, String> values = pageFields();
		// fields must come in name, value pairs, since an odd count reads past the end. A given
		// field replaces the page field of the same name, and new names are added.
		for (int i = 0; i < fields.length; i += 2) {
			values.put(fields[i], fields[i + 1]);
		}
		for (Map.Entry<String, String> field : values.entrySet()) {
			body.append('&').append(encode(field.getKey())).append('=').append(encode(field.getValue()));
		}
		// The post goes to url, the last page's address, not to a form action parsed from the
		// page.
		return http.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Every full response resets viewState, to null when the page has none.
	 */
	private String keep(HttpResponse<String> response) {
		url = response.uri().toString();
		page = response.body();
		Matcher state = VIEW_STATE.matcher(page);
		viewState = state.find() ? state.group(1) : null;
		return page;
	}

	/** Logs in with the login page's form; returns the callback params of the answer. */
	public String logIn(String userName, String password) throws Exception {
		get("/modules/login/login.jsf");
		// Country and language are sent as the fixed values CL and EN under their _input field
		// names.
		String partial = ajax("loginForm", "loginButton", "userName", userName, "password", password,
				"country_input", "CL", "language_input", "EN");
		// Takes the text of the callback params element; when there is none, the whole partial
		// response is returned so the test can see what came back.
		Matcher args = Pattern.compile("type=\"args\">([^<]*)").matcher(partial);
		return args.find() ? args.group(1) : partial;
	}

	/** Logs admin in, taking over the session when the limit asks, and opens the principal page. */
	public WebClient logInTakingOver() throws Exception {
		// A "session":true callback param makes the client fire takeOver from the login page,
		// which is still the current page.
		if (logIn("admin", "monitor123").contains("\"session\":true")) {
			ajax("loginForm", "takeOver");
		}
		get("/modules/principal/principal.jsf");
		return this;
	}

	public String cookie(String name) {
		// Searches every stored cookie, whatever its domain or path. The first one with the name
		// wins, and null comes back when none matches.
		for (java.net.HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	private static String encode(String value) throws Exception {
		// Form encoding, so spaces become + as in a browser's form post.
		return URLEncoder.encode(value, "UTF-8");
	}
}
