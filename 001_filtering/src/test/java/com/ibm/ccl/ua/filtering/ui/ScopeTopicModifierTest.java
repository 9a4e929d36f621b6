/*
 * Calls buildRescopeURL on a proxy request for a topic page under /help/topic. The expected URL
 * points at /help/advanced/nav.jsp, drops the old scope parameter, keeps the other parameters in
 * order, appends re=1, and then appends scope from the filters cookie.
 */
package com.ibm.ccl.ua.filtering.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

import com.ibm.ccl.ua.filtering.Requests;

class ScopeTopicModifierTest {
	static String rescopeURL(String query, Cookie... cookies) {
		Map<String, Object> answers = new HashMap<>();
		answers.put("getRequestURL", new StringBuffer("http://host:1/help/topic/b/page.html"));
		answers.put("getServletPath", "/topic");
		answers.put("getQueryString", query);
		answers.put("getCookies", cookies);
		return new ScopeTopicModifier().buildRescopeURL(Requests.with(answers));
	}

	@Test
	void scopeParameterIsReplacedByTheCookieAfterReOne() {
		assertEquals("http://host:1/help/advanced/nav.jsp?a=1&b=2&re=1&scope=linux",
				rescopeURL("a=1&scope=old&b=2", new Cookie("filters", "linux")));
	}

	@Test
	void noQueryAndNoCookieGiveOnlyReOne() {
		assertEquals("http://host:1/help/advanced/nav.jsp?re=1", rescopeURL(null));
		// When scope is the only parameter, dropping it leaves an empty query. Without a cookie no
		// scope is appended, so re=1 stands alone.
		assertEquals("http://host:1/help/advanced/nav.jsp?re=1", rescopeURL("scope=old"));
	}
}
