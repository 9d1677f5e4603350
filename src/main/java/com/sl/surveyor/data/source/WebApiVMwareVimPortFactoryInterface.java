package com.sl.surveyor.data.source;

/**
 * Factory interface for creating the VMware vSphere VIM port type object.
 */
public interface WebApiVMwareVimPortFactoryInterface {

  /**
   * Returns the VIM port type object.
   * @return the vimPort Object.
   */
   public Object createVimPortType();
}
