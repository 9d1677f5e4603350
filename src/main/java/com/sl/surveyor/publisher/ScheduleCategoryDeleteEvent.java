/*
 * Event raised when a schedule category is deleted, carrying that category.
 */
package com.sl.surveyor.publisher;

public class ScheduleCategoryDeleteEvent extends ScheduleCategoryEvent
{
  public ScheduleCategoryDeleteEvent( ScheduleCategory cat )
  {
    super( cat );
  }
}
