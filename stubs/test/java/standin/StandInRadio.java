// Stand-in for the radio: a plain device behind the USB connection (reached through
// ShadowRadioConnection). It keeps its own clock, listens at one baud rate, and answers CI-V frames
// FE FE <to> <from> cmd... FD addressed to it or to 00: model ID (19 00), date and time reads and
// writes with the model's command bytes (FB done, FA refused), FA for anything else.
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import civ.connection.SerialPortController;
import jp.co.brisarix.st4003a.RadioModel;

import static org.robolectric.Shadows.shadowOf;

public class StandInRadio {
    private static final Map<String, StandInRadio> ATTACHED = new ConcurrentHashMap<>();
    private static final byte[] MODEL_ID = {0x19, 0x00};
    private static final byte OK = (byte) 0xFB, NG = (byte) 0xFA;

    public final RadioModel model;
    public final String serial;
    public volatile byte address;
    public volatile int baudRate;
    public volatile boolean acceptsSeconds;
    /** Whether it also answers frames sent to the broadcast address 00. */
    public volatile boolean answersBroadcast = true;
    /** The baud rate the USB side last set on the line; 0 until set. */
    public volatile int lineBaud;
    private Duration offset;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private UsbDevice device;
    private UsbManager manager;

    /** A radio whose clock runs clockOffset ahead of this machine's (negative: behind). */
    public StandInRadio(RadioModel model, String serial, int baudRate, boolean acceptsSeconds, Duration clockOffset) {
        this.model = model;
        this.serial = serial;
        this.address = model.civAddress;
        this.baudRate = baudRate;
        this.acceptsSeconds = acceptsSeconds;
        this.offset = clockOffset;
    }

    public synchronized LocalDateTime clock() {
        return LocalDateTime.now().plus(offset);
    }

    private synchronized void setClock(LocalDate date, LocalTime time) {
        offset = Duration.between(LocalDateTime.now(), LocalDateTime.of(date, time));
    }

    /** Plugs the radio into the USB manager: CP210x (4292/60000), or CDC ACM (3110/54) for IC-705. */
    public UsbDevice attach(UsbManager manager, boolean hasPermission) {
        SerialPortController.RadioModel usb = SerialPortController.RadioModel.valueOf(model.name());
        boolean cdc = usb.vendorId == 3110;
        // For the IC-705, this builds only a CDC data interface with two bulk endpoints. A real
        // CDC ACM device also presents a communications interface with its own interrupt endpoint.
        UsbInterface data = new UsbInterface(0, 0, null,
                cdc ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[]{data});
        String name = "/dev/bus/usb/001/" + (ATTACHED.size() + 2);
        device = new UsbDevice.Builder(name, usb.vendorId, usb.productId, 0, 0, 0, null, model.modelName,
                "1.0", new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        ATTACHED.put(name, this);
        this.manager = manager;
        shadowOf(manager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    public void grantPermission() {
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    static StandInRadio on(UsbDevice device) {
        return ATTACHED.get(device.getDeviceName());
    }

    /** Line settings: CP210x SET_BAUDRATE or CDC SET_LINE_CODING carry the rate in 4 LE bytes. */
    synchronized void control(int requestType, int request, byte[] data, int length) {
        if ((requestType == 0x41 && request == 0x1E || requestType == 0x21 && request == 0x20) && length >= 4) {
            lineBaud = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    /** Bytes sent to the radio; at another baud rate they are noise and dropped. */
    synchronized void receive(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (lineBaud != baudRate) {
                frame.reset();
            } else if (buf[i] == (byte) 0xFD) {
                answer(frame.toByteArray());
                frame.reset();
            } else {
                frame.write(buf[i]);
            }
        }
    }

    /** Bytes the radio sends back, waiting up to timeoutMillis; 0 when none. */
    synchronized int send(byte[] buf, int off, int len, int timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; pending.size() == 0 && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        byte[] out = pending.toByteArray();
        int n = Math.min(len, out.length);
        System.arraycopy(out, 0, buf, off, n);
        pending.reset();
        pending.write(out, n, out.length - n);
        return n;
    }

    private void answer(byte[] f) {
        int s = 0;
        while (s < f.length && f[s] == (byte) 0xFE) s++;
        if (s < 2 || f.length - s < 3 || f[s] != address && (f[s] != 0 || !answersBroadcast)) return;
        byte[] reply = reply(Arrays.copyOfRange(f, s + 2, f.length));
        // The reply always goes to E0, and the sender address in f[s + 1] is ignored. A real CI-V
        // radio addresses its reply to the controller that sent the command.
        pending.write(new byte[]{(byte) 0xFE, (byte) 0xFE, (byte) 0xE0, address}, 0, 4);
        pending.write(reply, 0, reply.length);
        pending.write(0xFD);
        notifyAll();
    }

    private byte[] reply(byte[] cmd) {
        if (Arrays.equals(cmd, MODEL_ID)) return join(cmd, address);
        LocalDateTime now = clock();
        try {
            if (startsWith(cmd, model.dateCommandBytes)) {
                int k = model.dateCommandBytes.length;
                if (cmd.length == k) {
                    return join(cmd, bcd(now.getYear() / 100), bcd(now.getYear() % 100), bcd(now.getMonthValue()), bcd(now.getDayOfMonth()));
                }
                if (cmd.length == k + 4) {
                    setClock(LocalDate.of(num(cmd[k]) * 100 + num(cmd[k + 1]), num(cmd[k + 2]), num(cmd[k + 3])), now.toLocalTime());
                    return new byte[]{OK};
                }
            } else if (startsWith(cmd, model.timeCommandBytes)) {
                int k = model.timeCommandBytes.length;
                if (cmd.length == k) return join(cmd, bcd(now.getHour()), bcd(now.getMinute()));
                if (cmd.length == k + 2 || cmd.length == k + 3 && acceptsSeconds) {
                    setClock(now.toLocalDate(), LocalTime.of(num(cmd[k]), num(cmd[k + 1]), cmd.length == k + 3 ? num(cmd[k + 2]) : 0));
                    return new byte[]{OK};
                }
            }
        } catch (DateTimeException | IllegalArgumentException e) {
            // a field out of range is refused
        }
        return new byte[]{NG};
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }

    private static byte[] join(byte[] head, byte... tail) {
        byte[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    private static byte bcd(int value) {
        return (byte) (value / 10 << 4 | value % 10);
    }

    private static int num(byte bcd) {
        int high = bcd >> 4 & 0xF, low = bcd & 0xF;
        if (high > 9 || low > 9) throw new IllegalArgumentException("not BCD");
        return high * 10 + low;
    }
}
