package com.sl.surveyor.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.WindowLock;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.DesktopCtrl;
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

	/**
	 * A lock request reaches the holder's desktop at its next request, without waiting on another
	 * editor's desktop whose browser has left (its server push never activates).
	 */
	@Test
	public void lockEventsReachTheHoldersDesktopAtOnce() throws Exception {
		List<EventListener<org.zkoss.zk.ui.event.Event>> scheduled = new ArrayList<>();
		List<Object> received = new ArrayList<>();
		DesktopObserver gone = new DesktopObserver(desktop(scheduled), (o, arg) -> {});
		DesktopObserver holder = new DesktopObserver(desktop(scheduled), (o, arg) -> received.add(arg));
		Events.addEventListener(LockEvent.class, gone);
		Events.addEventListener(LockEvent.class, holder);
		try {
			LockEvent request = LockEvent.getRequest(new Window(), new Window(), "may I?", new ViewInfo("Locked"));
			long start = System.currentTimeMillis();
			Events.throwEvent(request);
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertEquals(2, scheduled.size());
			// each desktop runs its scheduled listener at its next request
			for (EventListener<org.zkoss.zk.ui.event.Event> l : scheduled) {
				l.onEvent(null);
			}
			assertEquals(Arrays.asList(request), received);
		} finally {
			Events.removeEventListener(gone);
			Events.removeEventListener(holder);
		}
	}

	/** A live desktop with server push, whose browser no longer polls. */
	@SuppressWarnings("unchecked")
	private static Desktop desktop(List<EventListener<org.zkoss.zk.ui.event.Event>> scheduled) {
		return (Desktop) Proxy.newProxyInstance(ViewLockTest.class.getClassLoader(),
				new Class<?>[] { Desktop.class, DesktopCtrl.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "isAlive":
					case "isServerPushEnabled":
						return true;
					case "activateServerPush":
					case "deactivateServerPush":
						return false;
					case "scheduleServerPush":
						scheduled.add((EventListener<org.zkoss.zk.ui.event.Event>) args[0]);
						return null;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
	}
}
