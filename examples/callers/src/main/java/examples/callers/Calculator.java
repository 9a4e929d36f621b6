package examples.callers;

/** An RPC service: its requests are in the namespace http://callers.examples/xsd. */
public class Calculator {
	public int add(int a, int b) {
		return a + b;
	}

	public String echo(String text) {
		return text;
	}
}
