package org.eclipse.equinox.memory;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which manages memory cleanup operations. This class allows
 * clients to register listeners which perform cleanup in response
 * to low memory conditions. A client may broadcast a notification
 * to all registered listeners when low memory is encountered.
 * 
 * @see LowMemoryListener
 */
public class MemoryManager {

	/** 
 	 * Constant denoting low severity for low memory.
 	 */
	public static final int LOW = 1;

	/** 
 	 * Constant denoting high severity for low memory.
 	 */
	public static final int SERIOUS = 2;
	
	/** 
 	 * Constant denoting critical severity for low memory.
 	 */
	public static final int CRITICAL = 3;
	
	private static List listeners = new ArrayList();
	
	/**
	 * Registers a listener which will be informed when low memory
	 * is encountered.  Has no effect if an identical listener is
	 * already registered.
	 * 
	 * @param listener
	 * 			Listener which wishes to receive low memory
	 *    		notification (not null).
	 */
	public static synchronized void addLowMemoryListener(LowMemoryListener listener) {
		if (listener == null) throw new NullPointerException();
		// The check uses equals, so a listener equal to one already registered is added only once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes a registered low memory listener.
	 * 
	 * @param listener
	 * 			Registered listener (not null).
	 */
	public static synchronized void removeListener(LowMemoryListener listener) {
		if (listener == null) throw new NullPointerException();
		// Removing a listener that is not registered leaves the list unchanged.
		listeners.remove(listener);
	}
	
	/**
	 * Sends a low memory broadcast to the registered listeners.
	 * 
	 * @param severity
	 * 			Indicates the severity of the memory 
	 *            problem. One of {@link #LOW},
	 *            {@link #SERIOUS} or {@link #CRITICAL}.
	 */
	public static void broadcastLowMemory(int severity) {
		// Values outside 1 to 3 are rejected before any listener is called.
		if (severity < LOW || severity > CRITICAL) 
			throw new IllegalArgumentException(Integer.toString(severity));
	
		// notify listeners in reverse order of registration
		LowMemoryListener listener;
		synchronized (MemoryManager.class) {
			// Walking from the last index down notifies the most recently registered listener
			// first; with A, B and C added in that order, C is told first and A last.
			for (int n = listeners.size() - 1; n >= 0; n--) {
				listener = (LowMemoryListener) listeners.get(n);
				if (listener != null) {					
					listener.memoryIsLow(severity);
				}
			}
		}
	}
	
	public static synchronized List getListeners() {
		// Returns a copy, so changes made by the caller do not affect the registered listeners.
		return new ArrayList(listeners);
	}
}
