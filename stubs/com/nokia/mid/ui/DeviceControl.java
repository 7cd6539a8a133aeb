/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulator has no
 * vibration motor, so it prints what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void startVibra(int length, int intensity) {
    System.out.println("vibra " + length + " " + intensity);
  }
}
