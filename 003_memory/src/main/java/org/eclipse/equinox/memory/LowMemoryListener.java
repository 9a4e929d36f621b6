package org.eclipse.equinox.memory;

/**
 * Base class that low memory listeners must extend in order to be
 * registered with the memory manager.
 * 
 * @see MemoryManager
 */
public abstract class LowMemoryListener {

	/**
	 * Get a counter of this object
	 * 
	 * @return the count
	 */
	public abstract int getCount();
	
	/**
	 * Get a byte counter of this object
	 *
	 * @return the size in bytes
	 */
	public abstract long getSize();
	
	/**
	 * Get a short description for this object to aid in debugging
	 * 
	 * @return the description
	 */
	public abstract String getDescription();
	
	/**
	 * This method is called to notify the listener that
	 * low memory has occured.
	 * 
	 * @param severity
	 * 			Indicates the severity of the memory 
	 *            problem. One of {@link MemoryManager#LOW},
	 *            {@link MemoryManager#SERIOUS} or {@link MemoryManager#CRITICAL}.
	 */
	public abstract void memoryIsLow(int severity);
}
