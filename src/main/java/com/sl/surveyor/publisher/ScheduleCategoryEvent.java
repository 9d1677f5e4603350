/*
 * Common event type whose payload is a schedule category; subclasses distinguish actions.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

public class ScheduleCategoryEvent extends Event<ScheduleCategory>
{
  public ScheduleCategoryEvent( ScheduleCategory cat )
  {
    super( cat );
  }
}
