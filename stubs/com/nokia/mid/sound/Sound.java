/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the emulator plays no tones,
 * so play prints what it was asked to play.
 */
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;

  private final byte[] data;

  public Sound(byte[] data, int type) {
    this.data = data;
  }

  public void play(int loops) {
    System.out.println("sound " + data.length + " bytes x" + loops);
  }
}
