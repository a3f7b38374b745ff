// Stand-in for the USB wire under Robolectric: a UsbDeviceConnection to a device that a StandInRadio
// was attached as carries its bytes, line settings and serial string to and from that radio.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowRadioConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private StandInRadio radio() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StandInRadio.on(device);
    }

    @Implementation
    protected String getSerial() {
        StandInRadio radio = radio();
        return radio == null ? null : radio.serial;
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInRadio radio = radio();
        if (radio == null) return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        radio.control(requestType, request, buffer, length);
        // Every request counts as fully done, whatever it asks, and the timeout goes unused; a
        // real connection returns a negative value when the transfer fails.
        return length;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInRadio radio = radio();
        if (radio == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            radio.receive(buffer, offset, length);
            // Writes likewise always report every byte as taken.
            return length;
        }
        try {
            return radio.send(buffer, offset, length, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
