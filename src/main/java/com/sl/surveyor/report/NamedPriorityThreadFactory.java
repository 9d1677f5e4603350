/*
 * Thread factory that lets NamedThreadFactory create each thread, then gives that thread a fixed
 * priority.
 */
package com.sl.surveyor.report;

public class NamedPriorityThreadFactory extends NamedThreadFactory {
	
	final int threadPriority;
	
	public NamedPriorityThreadFactory(String namePrefix, int threadPriority) {
		super(namePrefix);
		this.threadPriority = threadPriority;
	}
	
	/**
	 * extends NamedThreadFactory to set priority
	 */
    @Override
    public Thread newThread(Runnable r) {
    	Thread t = super.newThread(r);
    	// Throws IllegalArgumentException if the priority lies outside Thread.MIN_PRIORITY to
    	// Thread.MAX_PRIORITY.
    	t.setPriority(threadPriority);
    	return t;
    }
}
