/*
 * An in-out Axis2 operation that also carries the Java Method it was created from, so that later
 * code can reach that method.
 */
package org.eclipse.corona.soa.common.axis2;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.apache.axis2.description.InOutAxisOperation;

public class ReflectiveInOutOperation extends InOutAxisOperation {		
					
	private Method reflectionMethod;
	
	public Method getReflectionMethod () {
		return reflectionMethod;		
	}
	
	public ReflectiveInOutOperation (Method method, QName name) {
		super (name);
		reflectionMethod = method;
	}	
}
