// Stand-in for usb-serial-for-android's CdcAcmSerialDriver: one port on a USB CDC ACM device, set up
// by the class request SET_LINE_CODING.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class CdcAcmSerialDriver extends SinglePortSerialDriver {
    private static final int REQTYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private int controlIndex;

    public CdcAcmSerialDriver(UsbDevice device) {
        super(device);
    }

    /** Line coding goes to the communication interface before the data interface, else to the data one. */
    @Override
    void onOpen() {
        controlIndex = dataInterface.getId();
        for (int i = 0; i < getDevice().getInterfaceCount(); i++) {
            UsbInterface intf = getDevice().getInterface(i);
            if (intf.getId() == dataInterface.getId()) break;
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) controlIndex = intf.getId();
        }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = rateBytes(baudRate, 7);
        lineCoding[4] = (byte) stopBitsCode(stopBits);
        lineCoding[5] = (byte) parity;
        lineCoding[6] = (byte) dataBits;
        control(REQTYPE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex, lineCoding);
    }
}
