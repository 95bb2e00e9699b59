// Plain stand-in for the Nokia UI API's DeviceControl: the phone's vibrator, which the host does
// not have. Both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int frequency, long duration)
  {
  }

  public static void stopVibra()
  {
  }
}
