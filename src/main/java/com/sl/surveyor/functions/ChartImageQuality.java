/*
 * Two quality levels for chart images. toString lower-cases the constant name and passes it
 * through StringUtils.capitalize for display.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.utils.StringUtils;

public enum ChartImageQuality {

  STANDARD, HIGH;

  public String toString() {
    return StringUtils.capitalize(name().toLowerCase());
  }

}
