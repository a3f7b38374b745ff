// Stand-in for usb-serial-for-android's ProbeTable: VID/PID pairs mapped to driver classes.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(vendorId << 16 | productId, driverClass);
        return this;
    }

    /**
     * Package-private here; the library declares findDriver public.
     */
    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(vendorId << 16 | productId);
    }
}
