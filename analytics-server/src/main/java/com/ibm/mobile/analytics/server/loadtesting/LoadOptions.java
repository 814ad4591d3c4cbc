/*
 * Mutable settings for a load run: four fields with defaults, each read and written only through
 * its getter and setter, with no validation.
 */
package com.ibm.mobile.analytics.server.loadtesting;

public class LoadOptions {
  
  private long duration = 0;
  
  /**
   * Starts at -1, and the setter rejects no negative or zero value, so callers must decide what an
   * unset rate means.
   */
  private int deviceSessionsPerSecond = -1;
  
  private int numDevices = 0;
  
  private String tenant = "ralsalor";
  
  public int getDeviceSessionsPerSecond() {
    return deviceSessionsPerSecond;
  }
  
  public void setDeviceSessionsPerSecond(int deviceSessionsPerSecond) {
    this.deviceSessionsPerSecond = deviceSessionsPerSecond;
  }
  
  public int getNumDevices() {
    return numDevices;
  }
  
  public void setNumDevices(int numDevices) {
    this.numDevices = numDevices;
  }
  
  public String getTenant() {
    return tenant;
  }
  
  public void setTenant(String tenant) {
    this.tenant = tenant;
  }
  
  public long getDuration() {
    return duration;
  }
  
  public void setDuration(long durationInMilliseconds) {
    this.duration = durationInMilliseconds;
  }

}
