/*
 * Marker event with an untyped Object source; it adds nothing beyond what the base Event already
 * carries.
 */
package com.sl.surveyor.event;

/**
 * Fired when the state of the data service (broker connection, leadership, election) changes.
 */
public class DataServiceStatusEvent extends Event<Object> {

  public DataServiceStatusEvent() {
  }

  public DataServiceStatusEvent(Object source) {
    super(source);
  }
}
