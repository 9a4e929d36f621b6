/*
 * Returns the request payload unchanged as the reply.
 */
package examples.callers;

import org.apache.axiom.om.OMElement;

/** A document-style service. */
public class Echo {
	public OMElement echo(OMElement payload) {
		return payload;
	}
}
