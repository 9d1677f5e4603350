package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to hold in memory cached data. Cache instances are inserted into 
 * the context of the view by the evaluation engine.
 *
 */
public class Cache {
  public static final String CONTEXT_KEY = "__cache";
  
  private Map cache;
  
  public Cache() {
    cache = new HashMap();
  }
  
  public void put(String key, Data value) {
    // Stores value.copy() rather than value itself. A null value throws NullPointerException.
    cache.put(key, value.copy());
  }
  
  public Data get(String key) {
    // Returns the stored instance without copying it.
    return (Data) cache.get(key);
  }
  
  public Data remove(String key) {
    return (Data) cache.remove(key);
  }
  
  public void clear() {
    cache.clear();
  }
}
