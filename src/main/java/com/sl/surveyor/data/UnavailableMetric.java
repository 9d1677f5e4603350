/*
 * Metric with ObjectType.UNKNOWN whose getPath returns its name; importTypes uses it for metric
 * paths it cannot find.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.Unavailable;

public class UnavailableMetric extends Metric implements Unavailable
{
  private static final long serialVersionUID = 1L;

  public UnavailableMetric( String path )
  {
    super(path);
    setObjectType(ObjectType.UNKNOWN);
  }
  
  public String getPath()
  {
    return getName();
  }
}
