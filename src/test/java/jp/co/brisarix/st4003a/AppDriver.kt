package jp.co.brisarix.st4003a

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import civ.command.CivCommand
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInRadio
import java.time.Duration

/** Drives the app as the launcher and a user do: launch, attach a radio, tap, read the result. */
class AppDriver {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
    val activity: MainActivity = controller.get()
    val usbManager: UsbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)

    fun attach(radio: StandInRadio, hasPermission: Boolean = true) = radio.attach(usbManager, hasPermission)

    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits for the next result dialog after [start] and returns its message. */
    fun result(timeoutMs: Long = 30_000, start: () -> Unit): String {
        val before = activity.alertDialog
        start()
        idleUntil(timeoutMs) { activity.alertDialog.let { it !== before && it?.isShowing == true } && !activity.isAliveJob }
        return activity.alertDialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    fun tap() = activity.findViewById<Button>(R.id.button).performClick()

    fun message(state: Int): String = activity.resources.getStringArray(R.array.connect_result)[state - 1]

    /** Ends the activity and the receive worker, which would otherwise keep running after the test. */
    fun close() {
        controller.pause().stop().destroy()
        (activity.civCommand.readWorker?.task as? CivCommand.ReceiveWorker)?.cancel()
    }

    companion object {
        fun ic7300(offset: Duration = Duration.ofMinutes(-7), baud: Int = 115200, acceptsSeconds: Boolean = true) =
            StandInRadio(RadioModel.IC7300, "IC-7300 12345", baud, acceptsSeconds, offset)
    }
}
