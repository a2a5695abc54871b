// Stand-in for the device's Nokia UI API: prints vibration calls instead of vibrating.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Accepts any freq or duration; Nokia's throws on out-of-range values.
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("vibra start " + freq + " " + duration);
    }

    public static void stopVibra() {
        System.out.println("vibra stop");
    }
}
