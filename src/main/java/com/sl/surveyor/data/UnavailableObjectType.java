/*
 * Parentless ObjectType implementing Unavailable whose getPath returns its name instead of the
 * inherited path.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.Unavailable;

public class UnavailableObjectType extends ObjectType implements Unavailable
{
  private static final long serialVersionUID = 1L;

  public UnavailableObjectType( String path )
  {
    super(path, null);
  }

  
  public String getPath()
  {
    return getName();
  }
}
