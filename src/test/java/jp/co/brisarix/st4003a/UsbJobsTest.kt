/*
 * Covers the job paths other than plain success. A device lacking USB permission ends the first
 * tap in state 1, and only a granted permission broadcast then runs the job. Cancel is tried with
 * no job and during the minute countdown. A radio that ignores the broadcast CI-V address needs
 * the address picked in CivAddressDialogFragment; the address is then stored under the radio's
 * serial and used on the next run.
 */
package jp.co.brisarix.st4003a

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.Button
import android.app.AlertDialog
import app.dialogs.CivAddressDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** USB permission, cancel and the CI-V address dialog. */
@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    /**
     * Builds the intent that the activity's permission receiver listens for, carrying the device
     * and the grant flag, so no system permission request is needed.
     */
    private fun permissionBroadcast(device: android.hardware.usb.UsbDevice, granted: Boolean) =
        app.activity.sendBroadcast(Intent("co.jp.icom.usb_permission")
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))

    @Test
    fun permissionIsAskedAndItsGrantStartsTheSetting() {
        val radio = AppDriver.ic7300()
        val device = app.attach(radio, hasPermission = false)
        assertEquals(app.message(1), app.result { app.tap() })

        // A refusal starts nothing: the broadcast is delivered, and a job it started would show its
        // result dialog within the wait.
        val shown = app.activity.alertDialog
        permissionBroadcast(device, false)
        // The 2 s cap ends the wait when, as expected, no new dialog appears.
        val end = System.currentTimeMillis() + 2_000
        app.idleUntil { app.activity.alertDialog !== shown || System.currentTimeMillis() > end }
        assertSame(shown, app.activity.alertDialog)
        assertFalse(app.activity.isAliveJob)
        assertEquals(1, app.activity.state)

        radio.grantPermission()
        assertEquals(app.message(2), app.result { permissionBroadcast(device, true) })
    }

    @Test
    fun cancelStopsTheRunningJobAndDoesNothingWithoutOne() {
        // With no job running, the cancel callback must leave the state at 1.
        app.activity.progressDialog.cancelCallback.invoke()
        assertEquals(1, app.activity.state)

        app.attach(AppDriver.ic7300(acceptsSeconds = false))
        assertEquals(app.message(3), app.result {
            app.tap()
            // The countdown to the minute boundary is running when the user cancels.
            app.idleUntil { app.activity.progressDialog.progressView?.findViewById<android.widget.TextView>(R.id.progress_text)?.text?.isNotEmpty() == true }
            app.activity.progressDialog.progressView!!.findViewById<Button>(R.id.dismiss_button).performClick()
        })
        // Pausing and stopping must already release the serial adapter; destroy is left to the
        // @After step.
        app.controller.pause().stop()
        assertNull(app.activity.serialAdapter)
    }

    @Test
    fun addressEnteredInTheDialogIsStoredAndTriedFirstNextTime() {
        // The radio answers only at 0x70, which is entered as the digits 7 and 0 in the left and
        // right pickers; with no broadcast reply, the flow must fall back to the dialog.
        val radio = AppDriver.ic7300().apply { address = 0x70; answersBroadcast = false }
        app.attach(radio)
        var dialog: CivAddressDialogFragment? = null
        assertEquals(app.message(2), app.result(60_000) {
            app.tap()
            app.idleUntil { app.activity.supportFragmentManager.findFragmentByTag("CivAddressDialog")?.isResumed == true }
            dialog = app.activity.supportFragmentManager.findFragmentByTag("CivAddressDialog") as CivAddressDialogFragment
            val ok = (dialog!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

            // 00 is refused: the error shows, nothing is stored and the dialog stays.
            dialog!!.leftPicker.value = 0
            dialog!!.rightPicker.value = 0
            ok.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(dialog!!.isAdded)
            assertNull(CivAddressType.store.findCivAddress("IC-7300 12345"))
            ShadowDialog.getLatestDialog().dismiss()

            // The pickers are back at the default address 94.
            assertEquals(9, dialog!!.leftPicker.value)
            dialog!!.leftPicker.value = 7
            dialog!!.rightPicker.value = 0
            ok.performClick()
        })
        assertEquals(0x70.toByte(), CivAddressType.store.findCivAddress("IC-7300 12345"))

        // Next time the stored address answers at once, without the dialog.
        assertEquals(app.message(2), app.result(5_000) { app.tap() })
    }
}
