/*
 * Covers the lock on a view, taken through ViewStore.getLock with a Window as owner and a user
 * name, and its handover through LockEvent requests and accepts. It also covers how
 * DesktopObserver delivers LockEvents to desktops through server push. Events are initialised once
 * for the class. The push tests build proxy desktops that either run a scheduled listener at once
 * or queue it in a list. Each test removes its listeners in finally, so later tests do not see
 * them.
 */
package com.sl.surveyor.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.DesktopRemovedEvent;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.WindowLock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zul.Label;
import org.zkoss.zul.Window;

/** Two editors of one view: the lock ManageViewsWindow takes, and its handover on a lock request. */
public class ViewLockTest {

	@BeforeClass
	public static void startEvents() {
		Events.initialize();
	}

	@Test
	public void theLockStaysWithOneEditorUntilHandedOver() throws Exception {
		ViewStore vs = new ViewStore(InternalDBTestSupport.start());
		ViewInfo vi = new ViewInfo("Locked");
		vi.setLastModified(new Date());
		vs.create(vi, vs.createCategory("Locks"));
		Window first = new Window();
		Window second = new Window();

		// tryLock returns true when the lock is taken, here by the first window for ann.
		assertTrue(vs.getLock(vi).tryLock(first, "ann"));
		// the second editor reads the view anew and finds it locked
		WindowLock lock = vs.getLock(vs.getView("Locks", "Locked"));
		assertFalse(lock.tryLock(second, "bob"));
		assertEquals("ann", lock.getUser());
		assertTrue(lock.isLockedByAnother(second));

		// The request names the current owner as recipient, so getTo gives the first window back.
		LockEvent request = LockEvent.getRequest(second, lock.getOwner(), "may I?", vi);
		assertEquals(first, request.getTo());
		// the holder accepts: the lock goes to the requestor
		lock.unlock();
		lock.tryLock(request.getFrom(), "bob");
		// After unlock and a new tryLock, the second window holds the lock and the first can no
		// longer take it.
		assertTrue(lock.isLockedByMe(second));
		assertFalse(lock.tryLock(first, "ann"));
	}

	/** A lock handed over to an editor that has gone on to another view is let go, not kept from everyone. */
	@Test
	public void aLockHandedOverWhileShowingAnotherViewIsReleased() throws Exception {
		ViewStore vs = new ViewStore(InternalDBTestSupport.start());
		ViewCategory cat = vs.createCategory("Handover");
		ViewInfo asked = new ViewInfo("Asked");
		asked.setLastModified(new Date());
		vs.create(asked, cat);
		ManageViewsWindow mvw = new ManageViewsWindow();
		Window requestor = new Window();
		// The array holds triples of declaring class, field name and value, set reflectively on
		// private fields; window is declared on SurveyorForwardComposer, not on ManageViewsWindow.
		Object[] fields = { SurveyorForwardComposer.class, "window", requestor,
				ManageViewsWindow.class, "currentView", new ViewInfo("Other"), ManageViewsWindow.class, "lockL", new Label() };
		for (int i = 0; i < fields.length; i += 3) {
			Field f = ((Class<?>) fields[i]).getDeclaredField((String) fields[i + 1]);
			f.setAccessible(true);
			f.set(mvw, fields[i + 2]);
		}
		// lockEvent is private, so it is called through reflection.
		Method lockEvent = ManageViewsWindow.class.getDeclaredMethod("lockEvent", LockEvent.class);
		lockEvent.setAccessible(true);
		// App's view store is swapped for the test store and restored in finally.
		ViewStore saved = App.getViews();
		App.setViews(vs);
		try {
			// the holder has handed the lock over, and the requestor's window shows another view by now
			assertTrue(vs.getLock(asked).tryLock(requestor, "bob"));
			// The accept goes to the requestor while currentView is "Other", not the view that was
			// asked for.
			lockEvent.invoke(mvw, LockEvent.getAccept(new Window(), requestor, null, asked));
			// Another window taking the lock shows that the handled accept released it.
			assertTrue(vs.getLock(asked).tryLock(new Window(), "carl"));
		} finally {
			App.setViews(saved);
		}
	}

	/**
	 * A lock request reaches the holder's desktop at its next request, without waiting on another
	 * editor's desktop whose browser has left (its server push never activates).
	 */
	@Test
	public void lockEventsReachTheHoldersDesktopAtOnce() throws Exception {
		List<EventListener<org.zkoss.zk.ui.event.Event>> scheduled = new ArrayList<>();
		List<Object> received = new ArrayList<>();
		// Both desktops queue their listeners; only the holder's observer records what arrives.
		DesktopObserver gone = new DesktopObserver(desktop(scheduled), (o, arg) -> {});
		DesktopObserver holder = new DesktopObserver(desktop(scheduled), (o, arg) -> received.add(arg));
		Events.addEventListener(LockEvent.class, gone);
		Events.addEventListener(LockEvent.class, holder);
		try {
			LockEvent request = LockEvent.getRequest(new Window(), new Window(), "may I?", new ViewInfo("Locked"));
			// Throwing the event must return within five seconds even though one desktop never
			// activates server push.
			long start = System.currentTimeMillis();
			Events.throwEvent(request);
			assertTrue(System.currentTimeMillis() - start < 5000);
			// Two entries means one listener was queued for each desktop.
			assertEquals(2, scheduled.size());
			// each desktop runs its scheduled listener at its next request
			for (EventListener<org.zkoss.zk.ui.event.Event> l : scheduled) {
				// The listeners are run with a null event, as each desktop would at its next
				// request.
				l.onEvent(null);
			}
			// Only the holder's observer records, so the request is expected exactly once.
			assertEquals(Arrays.asList(request), received);
		} finally {
			Events.removeEventListener(gone);
			Events.removeEventListener(holder);
		}
	}

	/**
	 * A desktop whose browser has gone (it takes no scheduled event and never activates) is dropped
	 * and its removal thrown, so that its windows clean up and release their view locks; a desktop
	 * that takes its events stays.
	 */
	@Test
	public void aDesktopWhoseBrowserHasGoneIsDropped() throws Exception {
		List<EventListener<org.zkoss.zk.ui.event.Event>> scheduled = new ArrayList<>();
		List<Object> received = Collections.synchronizedList(new ArrayList<>());
		List<Object> removed = Collections.synchronizedList(new ArrayList<>());
		// The gone desktop queues listeners and never runs them; the live one, given no list, runs
		// them at once.
		Desktop gone = desktop(scheduled);
		Desktop live = desktop(null);
		DesktopObserver goneObs = new DesktopObserver(gone, (o, arg) -> {});
		DesktopObserver liveObs = new DesktopObserver(live, (o, arg) -> received.add(arg));
		Observer removal = (o, arg) -> removed.add(((DesktopRemovedEvent) arg).getSource());
		Events.addEventListener(DesktopRemovedEvent.class, removal);
		Events.addEventListener(LockEvent.class, goneObs);
		Events.addEventListener(LockEvent.class, liveObs);
		try {
			LockEvent request = LockEvent.getRequest(new Window(), new Window(), "may I?", new ViewInfo("Locked"));
			Events.throwEvent(request);
			// The removal arrives asynchronously, so the test polls for it up to 50 times at 100
			// ms, about five seconds in all; this is also why the lists are synchronized.
			for (int i = 0; i < 50 && !removed.contains(gone); i++) {
				Thread.sleep(100);
			}
			assertTrue(removed.contains(gone));
			// After gone has been dropped, the second event queues nothing new and still reaches
			// the live desktop, giving two entries in received.
			Events.throwEvent(request);
			assertEquals(1, scheduled.size());
			assertEquals(Arrays.asList(request, request), received);
			assertFalse(removed.contains(live));
		} finally {
			Events.removeEventListener(removal);
			Events.removeEventListener(goneObs);
			Events.removeEventListener(liveObs);
		}
	}

	/**
	 * A live desktop with server push, whose browser no longer polls: its scheduled listeners wait in
	 * scheduled. Without that list, the browser polls: the listener runs at once.
	 */
	@SuppressWarnings("unchecked")
	private static Desktop desktop(List<EventListener<org.zkoss.zk.ui.event.Event>> scheduled) {
		return (Desktop) Proxy.newProxyInstance(ViewLockTest.class.getClassLoader(),
				new Class<?>[] { Desktop.class, DesktopCtrl.class }, (proxy, method, args) -> {
					// Both desktops report themselves alive with push enabled, while
					// activateServerPush always returns false, so a queued listener runs only when
					// the test runs it.
					switch (method.getName()) {
					case "isAlive":
					case "isServerPushEnabled":
						return true;
					case "activateServerPush":
					case "deactivateServerPush":
						return false;
					case "scheduleServerPush":
						if (scheduled == null) {
							((EventListener<org.zkoss.zk.ui.event.Event>) args[0]).onEvent(null);
						} else {
							scheduled.add((EventListener<org.zkoss.zk.ui.event.Event>) args[0]);
						}
						return null;
					// Identity hashCode and equals keep each proxy distinct, which
					// removed.contains(gone) and the observers' collections rely on.
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						// All other Desktop and DesktopCtrl methods return null.
						return null;
					}
				});
	}
}
