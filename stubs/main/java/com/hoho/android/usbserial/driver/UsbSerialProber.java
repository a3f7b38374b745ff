// Stand-in for usb-serial-for-android's UsbSerialProber: finds the attached devices a ProbeTable names.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** One driver, built by its (UsbDevice) constructor, for each listed device in the table. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> found = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = table.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass == null) continue;
            try {
                found.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("driver " + driverClass.getName() + " not usable", e);
            }
        }
        return found;
    }
}
