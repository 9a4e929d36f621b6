package com.ibm.ccl.ua.filtering;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** A request that answers each named method with the given value, and null otherwise. */
public class Requests {
	public static HttpServletRequest with(Map<String, Object> answers) {
		return (HttpServletRequest) Proxy.newProxyInstance(Requests.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> answers.get(method.getName()));
	}
}
