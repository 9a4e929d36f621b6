/*
 * Checks that getEnabledValues ignores cookies with other names, takes only the first cookie named
 * filters, and splits its value on commas, so linux,server gives two values and the later mac is
 * dropped.
 */
package com.ibm.ccl.ua.filtering.services.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

import com.ibm.ccl.ua.filtering.Requests;

class FilterExtensionHandlerTest {
	@Test
	void enabledValuesAreTheFirstFiltersCookieSplitOnCommas() {
		Cookie[] cookies = { new Cookie("other", "x"), new Cookie("filters", "linux,server"), new Cookie("filters", "mac") };
		assertEquals(List.of("linux", "server"), FilterExtensionHandler.getEnabledValues(Requests.with(Map.of("getCookies", cookies))));
	}
}
