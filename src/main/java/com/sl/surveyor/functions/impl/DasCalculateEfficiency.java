package com.sl.surveyor.functions.impl;

public class DasCalculateEfficiency {
  // Default thresholds, as percentages in the range 0-100.
  public static  int DEFAULT_UPPER_THRESHOLD=80;
  public static  int DEFAULT_LOWER_THRESHOLD=50;
  
  /**
   * Piecewise score that peaks at 100 midway between the thresholds. With the defaults 50 and 80,
   * the midpoint is 65. Busy values of 25, 50, 65, 72.5, 80 and 100 score 27.5, 55, 100, 77.5, 55
   * and 45.
   */
  public static double getCPUScore(double percent_busy, double lower_threshold, double upper_threshold) {
    // No score for a missing value
    if (Double.isNaN(percent_busy)) {
      return Double.NaN;
    }
    
    // The thresholds may be passed in either order; they are swapped so that lower ≤ upper.
    if (lower_threshold > upper_threshold) {
      double t=upper_threshold;
      upper_threshold = lower_threshold;
      lower_threshold = t;
    }

    double EfficiencyScore = 0.0;
    double midpoint = ( upper_threshold - lower_threshold ) / 2.0 + lower_threshold;

    if (percent_busy < lower_threshold) {
      // lower third, from 0% to lower_threshold, scale linearly against a base of 0%
      EfficiencyScore= (percent_busy) * 55.0 / lower_threshold;
    } 
    else if (lower_threshold <= percent_busy && percent_busy < midpoint) { 
      // lower middle, rising from 55.0 at lower_threshold to 100.0 at the midpoint
      EfficiencyScore= (percent_busy - lower_threshold) * (45.0) / (midpoint - lower_threshold) + 55.0;
    }
    else if ( midpoint <= percent_busy && percent_busy < upper_threshold ) { 
      // upper middle, falling from 100.0 at the midpoint to 55.0 at upper_threshold
      EfficiencyScore= (percent_busy - midpoint ) * (45.0) / ( midpoint - upper_threshold ) + 100.0;
     }
     else if ( upper_threshold <= percent_busy ) { 
       // upper third, falling from 55.0 at upper_threshold to 45.0 at 100%
       EfficiencyScore= (percent_busy - upper_threshold) * ( 10.0 ) / (upper_threshold - 100.0) + 55.0;
     
     }
    
     // The clamp keeps negative busy values, which fall in the first branch, from giving a
     // negative score.
     return Math.max(0.0, EfficiencyScore);
   }
  
  
  
}
