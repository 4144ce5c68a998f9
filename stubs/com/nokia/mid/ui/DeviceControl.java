/*
 * Stand-in for the phone's Nokia UI backlight control (com.nokia.mid.ui.DeviceControl), for running
 * in MicroEmulator, which has no backlight to light. It keeps the last request so a run can see it.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lastNum = -1;
    public static int lastLevel = -1;

    public static void setLights(int num, int level) {
        lastNum = num;
        lastLevel = level;
    }
}
