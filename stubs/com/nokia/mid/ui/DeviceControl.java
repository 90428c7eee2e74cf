// Stand-in for the phone maker's device API, which no registry serves: the emulator has no
// backlight, so there is nothing for setLights to act on.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
