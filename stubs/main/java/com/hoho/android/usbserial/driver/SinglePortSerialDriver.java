// Stand-in for usb-serial-for-android's shared driver/port code: a driver that is its own single port.
// open finds and claims the interface with bulk IN and OUT endpoints; read and write are bulk
// transfers on them; subclasses send the chip's line settings by control requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

abstract class SinglePortSerialDriver implements UsbSerialDriver, UsbSerialPort {
    private final UsbDevice device;
    private volatile UsbDeviceConnection connection;
    UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    SinglePortSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(this);
    }

    /** Called once the data interface is claimed. */
    abstract void onOpen() throws IOException;

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("already open");
        dataInterface = null;
        for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in != null && out != null) {
                dataInterface = intf;
                readEndpoint = in;
                writeEndpoint = out;
            }
        }
        if (dataInterface == null) throw new IOException("no interface with bulk IN and OUT");
        if (!connection.claimInterface(dataInterface, true)) throw new IOException("interface not claimed");
        this.connection = connection;
        try {
            onOpen();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection c = openConnection();
        connection = null;
        c.releaseInterface(dataInterface);
        c.close();
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        return Math.max(0, openConnection().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis));
    }

    @Override
    public void write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = openConnection();
        for (int done = 0; done < src.length; ) {
            int n = c.bulkTransfer(writeEndpoint, src, done, src.length - done, timeoutMillis);
            if (n <= 0) throw new IOException("write failed after " + done + " of " + src.length + " bytes");
            done += n;
        }
    }

    /** Sends a control request; data (may be null) is the OUT data stage. */
    void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (openConnection().controlTransfer(requestType, request, value, index, data, length, 5000) < length) {
            throw new IOException(String.format("control request %02X failed", request));
        }
    }

    /** The line's stop bits as CP210x and CDC encode them: 0 = 1 bit, 2 = 2 bits. */
    static int stopBitsCode(int stopBits) {
        if (stopBits != 1 && stopBits != 2) throw new IllegalArgumentException("stop bits " + stopBits);
        return stopBits == 1 ? 0 : 2;
    }

    /** size bytes, the first four the baud rate little-endian. */
    static byte[] rateBytes(int baudRate, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < 4; i++) bytes[i] = (byte) (baudRate >> 8 * i);
        return bytes;
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("port not open");
        return c;
    }
}
