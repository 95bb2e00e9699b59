// Plain stand-in for the Nokia UI API's Sound: the phone's tone player, which the host does not
// have. Nothing is played.
package com.nokia.mid.sound;

public class Sound
{
  public Sound(byte[] data, int type)
  {
  }

  public void setGain(int gain)
  {
  }

  public void play(int loop)
  {
  }

  public void stop()
  {
  }

  public void release()
  {
  }
}
