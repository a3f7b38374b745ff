// Stand-in for usb-serial-for-android's UsbSerialPort: the port members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Returns the bytes read into dest, 0 when nothing came within the timeout. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    /** stopBits 1 or 2; parity 0 = none. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
