/*
 * An object used when a real one is not available, cached so that each pair of type name and
 * object name maps to one shared instance, including after deserialization.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.Unavailable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an unavailable object.
 *
 */
public class UnavailableAnObject extends AnObject implements Externalizable, Unavailable
{
  private static final long serialVersionUID = 1L;
  /**
   * Cache keyed by type name, a colon and object name, e.g. system:db1; access goes through the
   * synchronized getInstance methods.
   */
  private static final Map<String, UnavailableAnObject> instances = new HashMap<String, UnavailableAnObject>();
  
  public static synchronized UnavailableAnObject getInstance( String name )
  {
    return getInstance(name, ObjectType.SYSTEM);
  }

  public static synchronized UnavailableAnObject getInstance( String name, ObjectType ot )
  {
    assert (name != null);
    
    UnavailableAnObject ret = instances.get(ot.getName()+":"+name);
    
    if ( ret == null )
    {
      ret = new UnavailableAnObject(name, ot);
      ret.setPlatform(Platform.UNKNOWN);
      ret.setProperty("environment", "");
      instances.put(ot.getName()+":"+name, ret);
    }
    
    return ret;
  }

  
  /**
   * Public no-argument constructor needed by Externalizable; readExternal then fills in the name
   * and type.
   */
  public UnavailableAnObject()
  {
    super(null);
  }
  
  private UnavailableAnObject( String name, ObjectType objectType )
  {
    super(name, objectType);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
  {
    setName( in.readUTF() );
    setType(ObjectType.getType( in.readUTF() ));
  }

  /**
   * Returns the cached instance rather than a new object.
   */
  public AnObject copy()
  {
    return getInstance(name, type);
  }

  
  public void writeExternal(ObjectOutput out) throws IOException 
  {
    out.writeUTF( getName() );
    out.writeUTF( getType().getName() );
  }
  
  @Override
  protected Object readResolve() throws ObjectStreamException
  {
    // Replaces a deserialized object with the cached instance for the same name and type.
    return UnavailableAnObject.getInstance(getName(), getType());
  }

  
}
