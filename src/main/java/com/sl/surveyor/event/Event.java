/*
 * Holds one typed source, set only through the constructor; the no-argument constructor leaves it
 * null.
 */
package com.sl.surveyor.event;

/**
 * Base of every event thrown through {@link Events}. The source is the object the event is about
 * (a window, a datasource, a module, ...); subclasses add what else they carry.
 */
public class Event<T> {

  protected T source;

  public Event() {
  }

  public Event(T source) {
    this.source = source;
  }

  public T getSource() {
    return source;
  }

  @Override
  public String toString() {
    // Uses the runtime subclass name, so an unset source prints as, e.g., "DataServiceStatusEvent:
    // source=null".
    return getClass().getSimpleName() + ": source=" + source;
  }
}
