package serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads the port on the thread that runs it and hands each read to the listener until stop().
 */
public final class SerialReader implements Runnable {

    public interface Listener {
        void onDataRead(byte[] data);

        void onError(Exception exception);
    }

    public final UsbSerialPort port;
    public final Listener listener;
    public volatile boolean running = true;

    public SerialReader(final UsbSerialPort port, final Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        final byte[] buffer = new byte[4096];
        try {
            while (running) {
                // A read that times out gives 0 bytes, and the loop looks at running again.
                final int length = port.read(buffer, 100);
                listener.onDataRead(Arrays.copyOf(buffer, Math.max(length, 0)));
            }
        } catch (Exception e) {
            // A stopped reader reports nothing: close() may end the port under the read.
            if (running) {
                listener.onError(e);
            }
        }
    }
}
