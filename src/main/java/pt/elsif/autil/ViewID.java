/*
 * Issues ids from one shared atomic counter, so the first call returns 1 and each later call
 * returns one more.
 */
package pt.elsif.autil;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID {
	private static ViewID INSTANCE = new ViewID();
	private AtomicInteger seq = new AtomicInteger(0);
	
	public int getUniqueId() {
		return seq.incrementAndGet();
	}
	
	public static ViewID getInstance() {
		return INSTANCE;
	}
}
