/*
 * Event raised when a schedule category is created, carrying that category.
 */
package com.sl.surveyor.publisher;

public class ScheduleCategoryCreateEvent extends ScheduleCategoryEvent
{
  public ScheduleCategoryCreateEvent( ScheduleCategory cat )
  {
    super( cat );
  }
}
