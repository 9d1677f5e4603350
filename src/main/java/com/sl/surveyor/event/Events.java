package com.sl.surveyor.event;

import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.ui.DesktopRemovedEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.EventListener;

/**
 * Dispatches events to basic and desktop-bound observers.
 */
public class Events {
  private static final Logger logger = Logger.getLogger(Events.class);

  /**
   * Both executors stay null until initialize() runs. An asynchronous throw made before then has
   * no executor to run on.
   */
  private static ExecutorService singleThreadExec;
  private static ExecutorService eventExec;

  /**
   * This map contains all listeners to particular events. Each key in the map
   * is the event class itself. Each value is an ObserverContainer holding the
   * basic observers and the observers grouped by desktop.
   */
  // note that this only works if the objects added as listeners and removed as listeners are the same object -
  //   if you're using anoymous classes, it will never remove them so intelligently hold onto the reference.
  private static ConcurrentMap<Class<?>, ObserverContainer> observers = new ConcurrentHashMap<Class<?>, ObserverContainer>();

  /**
   * Must be called before using Events.
   */
  public static void initialize() {
    // The single-thread executor runs tasks one at a time in submission order, which keeps ordered
    // events in sequence. The cached pool gives no ordering.
    singleThreadExec = Executors.newSingleThreadExecutor(new NamedThreadFactory("event-svc-single-"));
    eventExec = Executors.newCachedThreadPool(new NamedThreadFactory("event-svc-"));
  }

  /**
   * Shutdown should be called when we are completely finished with Events.
   * Shutdown kills the services.
   */
  public static Map<String, ExecutorService> shutdown() {
    // Returns the executors so the caller can await termination. shutdown() lets queued tasks
    // finish but refuses new ones, and an executor that was never created is left out of the map.
    Map<String, ExecutorService> services = new HashMap<String, ExecutorService>(2);
    if (singleThreadExec != null) {
      singleThreadExec.shutdown();
      services.put("orderedEventService", singleThreadExec);
    }
    if (eventExec != null) {
      eventExec.shutdown();
      services.put("eventService", eventExec);
    }
    return services;
  }

  /**
   * synch throwing of event.
   */
  public static void throwEvent(Event e) {
    throwEvent(e, eventExec);
  }

  /**
   * synch throwing of event where we must maintain order.
   */
  public static void throwOrderedEvent(Event e) {
    throwEvent(e, singleThreadExec);
  }

  // notifies all listeners of the event
  private static void throwEvent(Event e, Executor exec) {
    // Observers are looked up by the exact event class, so observers registered for a superclass
    // are not notified.
    Class<?> c = e.getClass();
    final ObserverContainer container = observers.get(c);
    if (container != null) {
      // One failing basic observer stops delivery to the remaining basic observers, but desktop
      // observers are still tried.
      try {
        for (Observer o : container.basicObservers) {
          logger.debug("Throw event notify basic observer " + o);
          o.update(null, e);
        }
      } catch (Exception ex) {
        logger.info("Problem notifying basic observers of " +c.getSimpleName());
        logger.debug(e, ex);
      }
      try {
        // The iterator of a ConcurrentHashMap tolerates registrations made while it runs, and
        // entryIter.remove() drops entries safely.
        final Iterator<Map.Entry<Desktop, Set<Observer>>> entryIter = container.desktopObservers.entrySet().iterator();
        while (entryIter.hasNext()) {
          final Map.Entry<Desktop, Set<Observer>> entry = entryIter.next();
          final Desktop desktop = entry.getKey();
          logger.debug("Throw event notify desktop " + desktop);
          if (entry.getValue().size() > 0) {
            logger.debug("Throw event desktop.isAlive() " + desktop.isAlive());
            logger.debug("Throw event desktop.isServerPushEnabled() " + desktop.isServerPushEnabled());
            // The observers run in the desktop's own event processing, at its next request. The
            // thrower does not wait for that desktop: a blocking activation would wait forever on
            // the thread that already holds the desktop, and up to 150 s, holding up every other
            // desktop, on one whose browser has left without unloading. A desktop without server
            // push loses its observers for this event class.
            if (desktop.isAlive() && desktop.isServerPushEnabled()) {
              final AtomicBoolean taken = new AtomicBoolean();
              Executions.schedule(desktop, new EventListener<org.zkoss.zk.ui.event.Event>() {
                public void onEvent(org.zkoss.zk.ui.event.Event zkEvent) {
                  taken.set(true);
                  try {
                    for (Observer obs : entry.getValue()) {
                      logger.debug("Throw event " + e + " is notifying desktop observer " + obs);
                      obs.update(null, e);
                    }
                  } catch (Exception ex) {
                    logger.info("Problem notifying desktop observers of a " + c.getSimpleName());
                    logger.debug(e, ex);
                  }
                }
              }, new org.zkoss.zk.ui.event.Event("onSurveyorEvent"));
              // A desktop whose browser has gone never takes the event. On another thread, while it
              // has not, the desktop is activated up to 15 times for 10000 ms each; one that never
              // answers is dropped and its removal thrown, so its windows clean up (view locks).
              eventExec.execute(new Runnable() {
                public void run() {
                  try {
                    for (int i = 1; i <= 15 && !taken.get(); i++) {
                      if (Executions.activate(desktop, 10000)) {
                        Executions.deactivate(desktop);
                        return;
                      }
                    }
                    if (taken.get()) return;
                    logger.warn("Couldn't activate desktop within timeout.");
                  } catch (DesktopUnavailableException due) {
                    logger.warn("Desktop became unavailable. Removing...");
                  } catch (InterruptedException ie) {
                    return;
                  }
                  if (container.desktopObservers.remove(desktop, entry.getValue())) {
                    Events.throwEventAsynch(new DesktopRemovedEvent(desktop));
                  }
                }
              });
            } else {
              logger.warn("Inactive desktop found - incompatible browser?");
              entryIter.remove();
              Events.throwEventAsynch(new DesktopRemovedEvent(desktop));
            }
          } else {
            logger.trace("no desktop listeners - skipping");
          }
        }
      } catch (Exception ex) {
        logger.info("Problem notifying desktop observers of a " +c.getSimpleName());
        logger.debug(e, ex);
      }
    }
  }

  /**
   * asynch throwing of event.
   */
  public static void throwEventAsynch(Event e) {
    throwEventAsynch(e, eventExec);
  }

  public static void throwOrderedEventAsynch(Event e) {
    throwEventAsynch(e, singleThreadExec);
  }
  
  private static void throwEventAsynch(Event e, final Executor exec) {
    final Runnable task = new Runnable() {
      public void run() {
        // Runs the synchronous delivery path on the executor's thread.
        throwEvent(e, exec);
      }
    };
    exec.execute(task);
  }

  /**
   * Add a listener for the supplied event class. Multiple listeners can be
   * entered for the same class. Listeners are looked up by the exact class
   * of the thrown event.
   */
  public static void addEventListener(Class<?> eventClass, Observer listener) {
    // The get followed by putIfAbsent lets concurrent first registrations for one class settle on
    // a single container. The losing thread's container is discarded.
    ObserverContainer container = observers.get(eventClass);
    if (container == null) {
      ObserverContainer newContainer = new ObserverContainer();
      container = observers.putIfAbsent(eventClass, newContainer);
      if (container == null) container = newContainer;
    }

    // Set membership follows the observer's equals and hashCode, so registering the same observer
    // twice keeps one entry.
    if (listener instanceof DesktopObserver) {
      final DesktopObserver dObs = (DesktopObserver)listener;
      Set<Observer> desktopSet = container.desktopObservers.get(dObs.getDesktop());
      if (desktopSet == null) {
        Set<Observer> newSet = Collections.newSetFromMap(new ConcurrentHashMap<Observer, Boolean>());
        desktopSet = container.desktopObservers.putIfAbsent(dObs.getDesktop(), newSet);
        if (desktopSet == null) desktopSet = newSet;
      }
      desktopSet.add(listener);
      
    } else {
      container.basicObservers.add(listener);
    }
  }

  /**
   * Removes a listener from all classes.
   * 
   * @param observer
   */
  public static void removeEventListener(Observer observer) {
    // Removes the observer from every event class. A desktop observer is removed only from its own
    // desktop's set, and empty sets stay in the map.
    Desktop desktop = null;
    if (observer instanceof DesktopObserver) desktop =  ((DesktopObserver)observer).getDesktop();
    for (ObserverContainer container : observers.values()) {
      if (desktop == null) {
        container.basicObservers.remove(observer);
      } else {
        Set<Observer> desktopSet = container.desktopObservers.get(desktop);
        if (desktopSet != null) desktopSet.remove(observer);
      }
    }
  }
  
  // must be called when a desktop is removed
  public static void removeEventListeners(Desktop desktop) {
    // Drops the desktop's whole entry under every event class.
    for (ObserverContainer container : observers.values()) {
      container.desktopObservers.remove(desktop);
    }
  }

  /**
   * Removes a listener from a particular class.
   * @return true if it was removed, false if listener was not found.
   */
  public static boolean removeEventListener(Class<?> eventClass, Observer observer) {
    // Returns false when the class has no container or the desktop has no set.
    ObserverContainer container = observers.get(eventClass);
    if (container != null) {
      if (!(observer instanceof DesktopObserver)) {
        return container.basicObservers.remove(observer);
      } else {
        Set<Observer> desktopSet = container.desktopObservers.get(((DesktopObserver)observer).getDesktop());
        if (desktopSet != null) {
          return desktopSet.remove(observer);
        }
      }
    }
    return false;
  }
  
  /**
   * Both collections are concurrent so that registration and removal can run while events are
   * being delivered.
   */
  private static class ObserverContainer {
    public Set<Observer> basicObservers = Collections.newSetFromMap(new ConcurrentHashMap<Observer, Boolean>());
    public ConcurrentMap<Desktop, Set<Observer>> desktopObservers = new ConcurrentHashMap<Desktop, Set<Observer>>();  
  }


  // Prints all registered listeners to standard output.
  public static void printEventListeners() {
    for (Map.Entry<Class<?>, ObserverContainer> entry : observers.entrySet()) {
      final ObserverContainer container = entry.getValue();
      System.out.println(entry.getKey().getSimpleName());
      for (Observer o : container.basicObservers) {
        System.out.println("  " + o);
      }

      for (Map.Entry<Desktop, Set<Observer>> desktopEntry : container.desktopObservers.entrySet()) {
        System.out.println("  " + desktopEntry.getKey());
        for (Observer obs : desktopEntry.getValue()) {
          System.out.println("    " + obs);
        }
      }
    }
  }
}
