/*
 * Manages one USB serial link to a radio. open() opens the port over a connection the caller has
 * already set, applies the chosen baud rate with 8 data bits, 1 stop bit and no parity, and
 * submits a new SerialReader to a single-thread executor. Each non-empty chunk the reader reports
 * goes through readListener to the onDataReceived callback, and write() sends bytes only while
 * isOpen is true. port, model and connection start null and must be assigned from outside before
 * open() can succeed. A read error closes the port and clears those three references, so they must
 * be supplied again before reopening.
 */
package civ.connection;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import serial.SerialReader;

public final class SerialPortController {
    // Contextとモデル
    public final Context context;
    public UsbManager usbManager;
    public RadioModel model;
    /**
     * Assigned from outside together with connection and model; open() uses the port but never
     * creates it.
     */
    public UsbSerialPort port;
    public UsbDeviceConnection connection;
    public SerialReader reader;
    /**
     * Receives every non-empty chunk from readListener; while it is null, received data is
     * dropped.
     */
    public Function1<? super byte[], Unit> onDataReceived;
    // 状態管理
    public boolean isOpen;

    // 設定
    public BaudRate baudRate;
    /**
     * Created in the constructor and replaced in open() once it has been shut down, so it is never
     * null.
     */
    public ExecutorService executor;

    /**
     * The finally block runs whether or not port.close() throws, so isOpen is always cleared and
     * the reader is always stopped. Calling close() twice, or on a controller that was never
     * opened, skips the port step and is harmless.
     */
    public void close() {
        try {
            if (port != null) {
                port.close();
            }
        } catch (Exception e) {
            // ログ用メッセージの検査（連結結果は常に非null）
            if ("例外エラー : " + e.getLocalizedMessage() == null) {
                try {
                    throw new IllegalArgumentException("MessageがNULL");
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
        } finally {
            isOpen = false;
            SerialReader reader = this.reader;
            if (reader != null) {
                reader.stop();
            }

            ExecutorService executor = this.executor;
            // The executor is handed to the shutdown helper with two 500 ms durations; open() then
            // sees isShutdown() and builds a fresh executor.
            androidx.savedstate.MiscUtilsKt.shutdownWithTimeouts(executor, Duration.ofMillis(500L), Duration.ofMillis(500L));
        }
    }

    // Reader用のリスナー処理
    public final SerialReader.Listener readListener = new SerialReader.Listener() {
        @Override
        public void onDataRead(final byte[] data) {
            if ("Read : " + data.length == null) {
                try {
                    throw new IllegalArgumentException("MessageがNULL");
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            if (!(data.length == 0)) {
                // The field is read once into a local, so a callback cleared between the null
                // check and the call cannot cause a NullPointerException.
                Function1<? super byte[], Unit> callback = onDataReceived;
                if (callback != null) {
                    callback.invoke(data);
                }
            }
        }

        @Override
        public void onError(Exception exception) {
            if ("例外が発生 : " + exception.getLocalizedMessage() == null) {
                try {
                    throw new IllegalArgumentException("MessageがNULL");
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            close();
            releaseResources();
        }
    };

    /**
     * Returns true only when port, model and connection are all non-null and every step succeeds.
     * If any of them is null, it returns false and leaves isOpen as it was; on an exception it
     * sets isOpen to false.
     */
    public boolean open() {
        boolean result = false;
        try {
            UsbSerialPort port = this.port;
            if (port != null && this.model != null) {
                UsbDeviceConnection connection = this.connection;
                if (connection != null) {
                    port.open(connection);
                    // With the default rate this gives 115200 bps, 8 data bits, 1 stop bit and
                    // parity none (0), matching the "8N1" that getConnectionSettings reports.
                    port.setParameters(baudRate.rate, 8, 1, 0);

                    // Each open builds a new reader and overwrites the previous reference, which
                    // close() has already stopped.
                    SerialReader reader = new SerialReader(port, this.readListener);
                    this.reader = reader;
                    // close() shuts the executor down, so an open after a close needs a new one.
                    if (executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                    executor.submit(reader);
                    isOpen = true;
                    result = true;
                }
            }
        } catch (Exception exception) {
            if ("open - 例外発生: " + exception.getLocalizedMessage() == null) {
                try {
                    throw new IllegalArgumentException("MessageがNULL");
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            isOpen = false;
        }
        if ("open - " + "接続処理完了 : " + (!result ? "失敗" : "成功") == null) {
            try {
                throw new IllegalArgumentException("MessageがNULL");
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return result;
    }

    /**
     * The new rate is stored even when no port is set, so the next open() uses it. With a port
     * present it is applied at once; if setParameters throws, the field already holds the new
     * value and the IOException reaches the caller.
     */
    public void setBaudRate(BaudRate value) throws IOException {
        if ("setBaudRate - ボーレートを変更 : " + baudRate + " -> " + value == null) {
            try {
                throw new IllegalArgumentException("MessageがNULL");
            } catch (Exception e) {
                e.getMessage();
            }
        }
        baudRate = value;
        UsbSerialPort port = this.port;
        if (port != null) {
            port.setParameters(baudRate.rate, 8, 1, 0);
        }
    }

    /**
     * Sends the bytes to the port; without an open port nothing is sent.
     */
    public void write(final byte[] data) {
        UsbSerialPort port = this.port;
        if (isOpen && port != null) {
            try {
                // A 1000 ms write timeout; an IOException is caught here, so the caller is not
                // told that the bytes were not sent.
                port.write(data, 1000);
            } catch (IOException e) {
                if ("write - 例外発生: " + e.getLocalizedMessage() == null) {
                    try {
                        throw new IllegalArgumentException("MessageがNULL");
                    } catch (Exception e1) {
                        e1.getMessage();
                    }
                }
            }
        }
    }

    /**
     * The line settings in use, such as "19200 bps 8N1".
     */
    public String getConnectionSettings() {
        return baudRate.rate + " bps 8N1";
    }

    /**
     * Defaults to 115200 bps and creates the executor eagerly, so close() and open() can use it
     * right away.
     */
    public SerialPortController( final Context context) {
        this.context = context;
        // usbManager stays null if the service is not a UsbManager.
        Object systemService = context.getSystemService(Context.USB_SERVICE);
        this.usbManager = systemService instanceof UsbManager ? (UsbManager)systemService : null;
        this.baudRate = BaudRate.BR_115200;
        this.executor = Executors.newSingleThreadExecutor();

    }

    /**
     * Only drops the references and does not close anything, so close() must come first, as
     * onError does.
     */
    public final void releaseResources() {
        this.model = null;
        this.connection = null;
        this.port = null;
    }

    /**
     * IC705 uses its own vendor and product ids with the CDC ACM driver, while all the other
     * models share 4292/60000 and the Cp21xx driver. The ids alone therefore cannot tell those
     * models apart, but pattern can: it matches strings such as "IC-9700 123" or "IC-9700 12 A",
     * and IC-R8600 also accepts a "C" suffix.
     */
    public enum RadioModel {
        IC705(3110, 54, CdcAcmSerialDriver.class, new Regex("^IC-705\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.singletonList(BaudRate.BR_115200)),
        IC9700(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-9700\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_115200, BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_57600, BaudRate.BR_38400, BaudRate.BR_4800})),
        IC7610(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-7610\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_115200, BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_57600, BaudRate.BR_38400, BaudRate.BR_4800})),
        ICR8600(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-R8600\\s+((\\d+\\s[AC])|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_115200, BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_57600, BaudRate.BR_38400, BaudRate.BR_4800})),
        IC7300(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-7300\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_115200, BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_57600, BaudRate.BR_38400, BaudRate.BR_4800})),
        IC7850(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-7850\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_115200, BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_57600, BaudRate.BR_38400, BaudRate.BR_4800})),
        IC7851(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-7851\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_115200, BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_57600, BaudRate.BR_38400, BaudRate.BR_4800})),
        IC7100(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-7100\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_4800, BaudRate.BR_1200, BaudRate.BR_300})),
        IC7600(4292, 60000, Cp21xxSerialDriver.class, new Regex("^IC-7600\\s+((\\d+\\sA)|\\d+)$"), androidx.savedstate.MiscUtilsKt.listOfArray(new BaudRate[]{BaudRate.BR_19200, BaudRate.BR_9600, BaudRate.BR_4800, BaudRate.BR_1200, BaudRate.BR_300}));
        public final int vendorId;
        public final int productId;
        public final Class<? extends UsbSerialDriver> driverClass;
        public final Regex pattern;
        /**
         * The rates each model allows, not sorted; setBaudRate does not check a value against this
         * list.
         */
        public final List<BaudRate> baudRates;
        private RadioModel(final int vid, final int pid, final Class<? extends UsbSerialDriver> drvClass, final Regex pattern, final List<BaudRate> baudRateList) {
            this.vendorId = vid;
            this.productId = pid;
            this.driverClass = drvClass;
            this.pattern = pattern;
            this.baudRates = baudRateList;
        }
    }

    /**
     * rate is the bits-per-second value passed to setParameters and shown by
     * getConnectionSettings, for example 19200 gives "19200 bps 8N1".
     */
    public enum BaudRate {
        BR_115200(115200),
        BR_57600(57600),
        BR_38400(38400),
        BR_19200(19200),
        BR_9600(9600),
        BR_4800(4800),
        BR_1200(1200),
        BR_300(300);
        public final int rate;
        private BaudRate(final int value) {
            this.rate = value;
        }
    }

}
