/*
 * Builds HttpServletRequest proxies backed by mutable fields, so tests can change a request
 * between checks. Each get() makes a new proxy, but every proxy reads the same fields when called.
 * Headers are multi-valued and looked up without regard to case. Sessions are simulated with ids
 * drawn from a static counter.
 */
package org.apache.juneau.rest.server.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A servlet request made with a proxy; its fields may change between calls. */
class TestRequest {

	/**
	 * The counter is shared by all instances and never reset, giving session ids s1, s2 and so on.
	 */
	static int sessions;

	/**
	 * The case-insensitive order makes "origin" and "Origin" the same key.
	 */
	final Map<String,List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	String method, query, scheme = "https", protocol = "HTTP/1.1", serverName = "example.com", remoteAddr = "127.0.0.1", sessionId;
	int serverPort = 443;

	TestRequest(String method, String host) {
		this.method = method;
		// A null host is stored as one null value, so getHeader gives null while the header is
		// still present; tests call h("Host") to remove it.
		h("Host", host);
	}

	/** Adds header values; no values removes the header. */
	TestRequest h(String name, String...values) {
		// Any other call appends, so repeated calls build several values under one name.
		if (values.length == 0)
			headers.remove(name);
		for (var v : values)
			headers.computeIfAbsent(name, k -> new ArrayList<>()).add(v);
		return this;
	}

	HttpServletRequest get() {
		return (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
			case "getMethod" -> method;
			case "getQueryString" -> query;
			case "getScheme" -> scheme;
			case "getProtocol" -> protocol;
			case "getServerName" -> serverName;
			case "getServerPort" -> serverPort;
			case "getRemoteAddr" -> remoteAddr;
			// Only the first value is returned, or null when the header is absent.
			case "getHeader" -> headers.containsKey(a[0]) ? headers.get(a[0]).get(0) : null;
			case "getHeaders" -> Collections.enumeration(headers.getOrDefault(a[0], List.of()));
			case "getSession" -> session((Boolean)a[0]);
			// Every other method, getContentType included, yields null.
			default -> null;
		});
	}

	private HttpSession session(boolean create) {
		// A session is created only when none exists and the caller asks for one.
		if (sessionId == null && create)
			sessionId = "s" + ++sessions;
		// The session proxy captures the id now, so it keeps that id even if sessionId is changed
		// later.
		var id = sessionId;
		return id == null ? null : (HttpSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, a) -> "getId".equals(m.getName()) ? id : null);
	}
}
