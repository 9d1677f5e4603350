/*
 * Lets one window at a time hold a single lock and records the user name given with it. The holder
 * is stored in owner and compared by identity. tryLock succeeds for a free lock or for the current
 * owner. unlock frees the lock for everyone, and all methods synchronize on the instance.
 */
package com.sl.surveyor.ui;

import java.util.concurrent.locks.ReentrantLock;

import org.zkoss.zul.Window;

/**
 * This class locks a window. It can be used to synchronize two windows - it can ensure that one
 * does not open until the other closes.
 *
 */
public class WindowLock {
	private ReentrantLock lock = new ReentrantLock();
	private Window owner;
	private String user;
	
	/**
	 * Returns true if the lock is open, in which case it closes it, or if the holder already owns it.
	 * False otherwise.
	 * @param holder The window asking for the lock
	 * @param name The current user name
	 * @return True if the lock could be obtained; false otherwise.
	 */
	public synchronized boolean tryLock(Window holder, String name) {
    boolean ret=false;
    if (lock.isLocked()) {
      // If the window that already holds the lock asks again, it succeeds and its user name is
      // updated; any other window gets false.
      if (holder==owner) {
        user=name;
      	return true;
      }
    } else {
      owner=holder;
      ret= lock.tryLock();
      if (ret) user=name;
    }
		return ret;
	}
	
	/**
	 * Opens the lock. 
	 */
	public synchronized void unlock() {
	  // Swapping in a fresh unheld lock, instead of unlocking the old one, means this works from
	  // any thread and whether or not the lock is held.
	  lock=new ReentrantLock();
    owner=null;
    user=null;
	}
	
	public synchronized boolean isLockedByMe(Window obj) {
	  return lock.isLocked() && obj==owner;
	}
		
	@SuppressWarnings("unused")
  public synchronized boolean isLockedByAnother(Window obj) {
	  return lock.isLocked() && obj!=owner;
	}

  public synchronized Window getOwner() {
    return owner;
  }
  
  public synchronized String getUser() {
  	return user;
  }
}
