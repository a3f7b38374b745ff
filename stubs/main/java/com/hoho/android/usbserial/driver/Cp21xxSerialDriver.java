// Stand-in for usb-serial-for-android's Cp21xxSerialDriver: one port on a CP210x bridge, set up by
// the chip's vendor requests (IFC_ENABLE, SET_BAUDRATE, SET_LINE_CTL).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class Cp21xxSerialDriver extends SinglePortSerialDriver {
    private static final int REQTYPE_VENDOR_OUT = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BAUDRATE = 0x1E;

    public Cp21xxSerialDriver(UsbDevice device) {
        super(device);
    }

    @Override
    void onOpen() throws IOException {
        control(REQTYPE_VENDOR_OUT, IFC_ENABLE, 1, dataInterface.getId(), null);
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int index = dataInterface.getId();
        control(REQTYPE_VENDOR_OUT, SET_BAUDRATE, 0, index, rateBytes(baudRate, 4));
        // Data bits go in unchecked here; the library's driver throws IllegalArgumentException for
        // values outside 5 to 8.
        control(REQTYPE_VENDOR_OUT, SET_LINE_CTL, dataBits << 8 | parity << 4 | stopBitsCode(stopBits), index, null);
    }
}
