/*
 * Tests MemoryManager's static listener registry. Its state outlives each test, so clear removes
 * every listener and empties told. told is the shared log that listeners fill with their name
 * followed by the severity they were given.
 */
package org.eclipse.equinox.memory;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MemoryManagerTest {

	static final List<String> told = new ArrayList<>();

	/**
	 * Equality by name lets a new Listener("a") stand for one already registered. The duplicate
	 * test and the removal test rely on this.
	 */
	static class Listener extends LowMemoryListener {
		final String name;

		Listener(String name) {
			this.name = name;
		}

		public int getCount() {
			return 0;
		}

		public long getSize() {
			return 0;
		}

		public String getDescription() {
			return name;
		}

		public void memoryIsLow(int severity) {
			told.add(name + severity);
		}

		public boolean equals(Object o) {
			return o instanceof Listener && ((Listener) o).name.equals(name);
		}

		public int hashCode() {
			return name.hashCode();
		}
	}

	@AfterEach
	void clear() {
		// getListeners returns a copy, so removing listeners while iterating over it does not
		// disturb the loop.
		for (Object l : MemoryManager.getListeners())
			MemoryManager.removeListener((LowMemoryListener) l);
		told.clear();
	}

	@Test
	void newestListenerIsToldFirstAndEqualOnesAreAddedOnce() {
		MemoryManager.addLowMemoryListener(new Listener("a"));
		MemoryManager.addLowMemoryListener(new Listener("b"));
		MemoryManager.addLowMemoryListener(new Listener("a"));
		MemoryManager.broadcastLowMemory(MemoryManager.SERIOUS);
		// The second "a" is equal to the first and is not added. Newest is told first, so the
		// order is b then a. Each entry ends in 2, the severity SERIOUS gives.
		assertEquals(List.of("b2", "a2"), told);
	}

	@Test
	void removedListenerIsNotTold() {
		MemoryManager.addLowMemoryListener(new Listener("a"));
		MemoryManager.removeListener(new Listener("a"));
		MemoryManager.broadcastLowMemory(MemoryManager.LOW);
		assertTrue(told.isEmpty());
	}

	@Test
	void severityOutsideOneToThreeIsRejectedBeforeAnyListener() {
		MemoryManager.addLowMemoryListener(new Listener("a"));
		assertThrows(IllegalArgumentException.class, () -> MemoryManager.broadcastLowMemory(0));
		assertThrows(IllegalArgumentException.class, () -> MemoryManager.broadcastLowMemory(4));
		assertTrue(told.isEmpty());
	}

	@Test
	void anAddFromAnotherThreadWaitsForTheBroadcast() throws Exception {
		// The listener starts this thread during the broadcast and waits up to 500 ms for it.
		// Recording isAlive as true shows the add blocks until broadcastLowMemory returns.
		Thread adder = new Thread(() -> MemoryManager.addLowMemoryListener(new Listener("b")));
		MemoryManager.addLowMemoryListener(new Listener("a") {
			public void memoryIsLow(int severity) {
				adder.start();
				try {
					adder.join(500);
				} catch (InterruptedException e) {
				}
				told.add("adding " + adder.isAlive());
			}
		});
		MemoryManager.broadcastLowMemory(MemoryManager.LOW);
		adder.join();
		// b was added only after the broadcast ended, so only the blocking listener's entry is
		// logged. Afterwards both listeners are registered.
		assertEquals(List.of("adding true"), told);
		assertEquals(2, MemoryManager.getListeners().size());
	}

	@Test
	void getListenersIsACopy() {
		MemoryManager.addLowMemoryListener(new Listener("a"));
		// Clearing the returned collection leaves the registry untouched.
		MemoryManager.getListeners().clear();
		assertEquals(1, MemoryManager.getListeners().size());
	}
}
