package com.sl.surveyor.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.WindowLock;

import java.util.Date;

import org.junit.Test;
import org.zkoss.zul.Window;

/** Two editors of one view: the lock ManageViewsWindow takes, and its handover on a lock request. */
public class ViewLockTest {

	@Test
	public void theLockStaysWithOneEditorUntilHandedOver() throws Exception {
		ViewStore vs = new ViewStore(InternalDBTestSupport.start());
		ViewInfo vi = new ViewInfo("Locked");
		vi.setLastModified(new Date());
		vs.create(vi, vs.createCategory("Locks"));
		Window first = new Window();
		Window second = new Window();

		assertTrue(vs.getLock(vi).tryLock(first, "ann"));
		// the second editor reads the view anew and finds it locked
		WindowLock lock = vs.getLock(vs.getView("Locks", "Locked"));
		assertFalse(lock.tryLock(second, "bob"));
		assertEquals("ann", lock.getUser());
		assertTrue(lock.isLockedByAnother(second));

		LockEvent request = LockEvent.getRequest(second, lock.getOwner(), "may I?", vi);
		assertEquals(first, request.getTo());
		// the holder accepts: the lock goes to the requestor
		lock.unlock();
		lock.tryLock(request.getFrom(), "bob");
		assertTrue(lock.isLockedByMe(second));
		assertFalse(lock.tryLock(first, "ann"));
	}
}
