// Stand-in for the Nokia UI API's DeviceControl, a phone's device API that no registry serves:
// there are no lights to drive, so it only keeps the level last set.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel = 100;

    /**
     * num is ignored here; in the Nokia API it picks the light.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
