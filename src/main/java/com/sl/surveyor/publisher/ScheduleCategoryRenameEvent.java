/*
 * Event raised when a schedule category is renamed, carrying that category.
 */
package com.sl.surveyor.publisher;

public class ScheduleCategoryRenameEvent extends ScheduleCategoryEvent
{
  public ScheduleCategoryRenameEvent( ScheduleCategory cat )
  {
    super( cat );
  }
}
